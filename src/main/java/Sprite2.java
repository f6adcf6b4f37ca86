import javax.microedition.lcdui.Graphics;
public class Sprite2 {
    public boolean active, finished, visible;
    public static int[] bounds = new int[4];
    public static int volume;
    public int currentAnim, frame, flip, variant, time, x, y;
    public Sprite2 parent;
    public Sprite anim;
    public Sprite2() {}
    public void draw(Graphics g) {}
    public int[] getBounds() { return bounds; }
    public int getScreenX() { return 0; }
    public int getScreenY() { return 0; }
    public void setAnim(int a, int l) {}
    public void update(int dt) {}
}
