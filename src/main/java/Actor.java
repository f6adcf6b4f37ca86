import javax.microedition.lcdui.Graphics;
public class Actor {
    public int[] data;
    public Sprite2[] sprites;
    public int state, x, y;
    public static int dirX, dirY, highlightIndex, selectedIndex, goalCount, idleTimer, lives, moveSpeed, pathIndex, pathLength, targetIndex, speed, targetX, targetY, velocityX, velocityY, waitTime;
    public static boolean moving;
    public Actor(int kind, int n, int p) {}
    public void applyFlags(int f, boolean b) {}
    public void close() {}
    public int depth() { return 0; }
    public void draw(Graphics g) {}
    public int[] hitBox(int a) { return null; }
    public void select(int o) {}
    public boolean intersects(int d, int[] b) { return false; }
    public boolean isVisible() { return false; }
    public void move(int dt) {}
    public static int reactionOf(int f) { return 0; }
    public void updateAnimation() {}
    public void initialize() {}
    public void updateState() {}
    public void updateFrame() {}
    public int getX() { return 0; }
    public int getY() { return 0; }
    public void setDirection(int d) {}
    public void setReaction(int r) {}
    public void setSelectionState(int s) {}
    public void showEffect(int e) {}
    public void stop() {}
    public void updateCursor(int dt) {}
    public void updateEffect(int dt) {}
    public static void updateFacing() {}
    public void advance(int dt, boolean in) {}
    public void updateDecal(int dt) {}
    public void updateEnemy(int dt) {}
    public void updatePickup(int dt) {}
    public void updateAirUnit(int dt) {}
    public void updateAlly(int dt) {}
    public void updateEntity(int dt) {}
    public void updateUnit(int dt) {}
}
