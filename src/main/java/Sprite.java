import javax.microedition.lcdui.Graphics;
public class Sprite {
    public int palette, paletteCount;
    public byte[] frameMap;
    public short[] metrics;
    public short[] frames;
    public static int glyphCount, textStart = -1, textEnd = -1, textWidth, textHeight;
    public static byte[] glyphIds, textBuffer;
    public static int[] glyphX, glyphY;
    public static short[] pixels;
    public Sprite() {}
    public void load(byte[] d, int a, int b, int c) {}
    public void buildCache(int a, int b, int c, int d) {}
    public void finishCache() {}
    public void releaseData() {}
    public int getAnimFrameCount(int a) { return 0; }
    public void drawAnim(Graphics g, int a, int f, int x, int y, int fl) {}
    public void drawFrame(Graphics g, int f, int x, int y, int fl) {}
    public void drawCell(Graphics g, int m, int x, int y, int fl) {}
    public void drawNumber(Graphics g, int v, int x, int y, int an) {}
    public void drawText(Graphics g, byte[] t, int x, int y, int an) {}
    public void drawTextLine(Graphics g, byte[] t, int x, int y, int an) {}
    public int drawWrapped(Graphics g, byte[] t, int x, int y, int w, int an) { return 0; }
    public static void formatNumber(int v) {}
    public int frameHeight(int f) { return 0; }
    public int frameWidth(int f) { return 0; }
    public void getAnimBounds(int[] o, int a, int f, int x, int y, int fl) {}
    public void getBounds(int[] o, int f, int x, int y, int fl) {}
    public void measureText(byte[] t, int s, int e) {}
    public int getFrameSize(int m) { return 0; }
    public int getCellWidth(int m) { return 0; }
    public int getTextHeight(byte[] t, int w) { return 0; }
}
