// Stand-in for the device's Nokia UI API (com.nokia.mid.ui), which no package registry serves: only the member the
// game calls. It turns 16-bit pixels into ARGB and draws them as a MIDP image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    // Draws width x height pixels of the given format; manipulation (flips, rotations) is not supported, the game
    // passes 0.
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format)
    {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                // Each 4-bit channel becomes 8 bits by repeating the nibble (0xf -> 0xff).
                int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) * 17 : 255;
                int r = (p >> 8 & 0xf) * 17;
                int g = (p >> 4 & 0xf) * 17;
                int b = (p & 0xf) * 17;
                argb[row * width + col] = a << 24 | r << 16 | g << 8 | b;
            }
        }
        // Drawn as an image, so the alpha blends with the screen and the clip applies, as on a device (MicroEmulator's
        // drawRGB neither blends nor clips).
        graphics.drawImage(Image.createRGBImage(argb, width, height, format == TYPE_USHORT_4444_ARGB && transparency),
                           x, y, Graphics.TOP | Graphics.LEFT);
    }
}
