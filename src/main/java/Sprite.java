import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite sheet, image and font.
 *
 * The sprite format (one pack entry = one blob; little-endian, like GameCanvas's readers;
 * gen/PackGen.java writes it):
 *
 *   u8 'P', u8 'S', u8 version = 1
 *   u8  P palettes;  P x i32 colour ARGB        (alpha 0 = invisible; a module draws as a solid
 *                                                rectangle in the palette's colour)
 *   u16 M modules;   M x { u16 w, u16 h }                              (every w, h >= 1)
 *   u16 F frames;    F x { u8 n; n x { u16 module, s16 dx, s16 dy, u8 flags } }
 *                                                                      (flags: 1 mirror, 2 flip)
 *   u16 A anims;     A x { u16 n; n x { u16 frame, u8 duration, s8 dx, s8 dy } }
 *                    (duration in ticks of Sprite2.volume = 327/4096 s)
 *
 * Frame bounds are relative to the frame origin (the union of its modules at their offsets).
 * Draw flags (1 mirror, 2 flip) reflect a frame in place, within its bounds (GameCanvas's bubble
 * strips draw the mirrored right edge at the edge's own left x); an anim frame's dx/dy offset is
 * mirrored/flipped with them (x - dx, y - dy).
 * An image is a sprite with one palette, one module, and frame 0 = that module at (0,0), so its
 * origin is the top-left corner. A font is a sprite whose glyph k is frame k and anim 0 frame k.
 * Its glyph map (frameMap, text byte -> glyph) and metrics are attached by GameCanvas from misc
 * entries 3-6 (font 4: igp entry 2): u16 N glyphs, u16 M max code, 4 x s16 metrics, N x u16 code.
 * metrics: [0] char spacing px, [1] space width px, [2] line height px, [3] extra line gap px.
 * Text bytes: 10 breaks the line, 32 is a space (metrics[1] wide, nothing drawn).
 */
public class Sprite {
    // Graphics/game.Sprite transforms for draw flags 0..3: none, mirror, flip, both.
    private static final int[] TRANSFORM = {0, 2, 1, 3};

    public int palette, paletteCount;
    public byte[] frameMap;
    public short[] metrics;
    // The animation table: frames[a] is the number of frames of anim a (length = anim count).
    public short[] frames;
    public static int glyphCount, textStart = -1, textEnd = -1, textWidth, textHeight;
    public static byte[] glyphIds = new byte[64], textBuffer = new byte[16];
    public static int[] glyphX = new int[64], glyphY = new int[64];
    public static short[] pixels;

    // Raw data: palette colours (dropped by releaseData).
    private int[] colours;
    // Modules.
    private short[] moduleW, moduleH;
    // Frames: parts frameStart[f] .. frameStart[f+1]-1, and the bounds of each frame.
    private int[] frameStart;
    private short[] partModule, partX, partY;
    private byte[] partFlags;
    private int[] frameBox;
    // Anims: anim frames animStart[a] .. animStart[a]+frames[a]-1.
    private int[] animStart;
    private short[] animFrame;
    private byte[] animTicks, animX, animY;
    // Cache: cache[palette][module] (null palette = not built; null module = invisible).
    private Image[][] cache;

    // Scratch for cache building and text layout.
    private static int[] rgb;
    private static int[] lineStart = new int[16], lineEnd = new int[16], lineWidth = new int[16];
    private static int lineCount;
    private static final int[] box = new int[4];

    public Sprite() {}

    private static int u8(byte[] d, int p) {
        return d[p] & 0xff;
    }

    private static int u16(byte[] d, int p) {
        return d[p] & 0xff | (d[p + 1] & 0xff) << 8;
    }

    /**
     * Parses one blob starting at off. The palettes kept are firstPalette .. firstPalette +
     * palettes - 1 (palettes -1 = all the rest).
     */
    public void load(byte[] d, int off, int firstPalette, int palettes) {
        int p = off;
        // Any other magic or version is rejected before a single array is allocated.
        if (d[p] != 'P' || d[p + 1] != 'S' || d[p + 2] != 1) {
            throw new IllegalArgumentException("not a sprite blob");
        }
        p += 3;
        int n = u8(d, p++);
        // A count of -1, or a range past the end, is clipped to the rest: with 4 palettes, first 1
        // and -1 keeps 3.
        if (palettes < 0 || firstPalette + palettes > n) {
            palettes = n - firstPalette;
        }
        paletteCount = palettes;
        colours = new int[palettes];
        // Every palette is stepped over, kept or not, so p reaches the module table.
        for (int i = 0; i < n; i++, p += 4) {
            if (i >= firstPalette && i < firstPalette + palettes) {
                // The i32 is read as two little-endian u16 halves, the low half first.
                colours[i - firstPalette] = u16(d, p) | u16(d, p + 2) << 16;
            }
        }
        n = u16(d, p);
        p += 2;
        moduleW = new short[n];
        moduleH = new short[n];
        for (int i = 0; i < n; i++, p += 4) {
            moduleW[i] = (short) u16(d, p);
            moduleH[i] = (short) u16(d, p + 2);
        }
        n = u16(d, p);
        p += 2;
        frameStart = new int[n + 1];
        int parts = 0;
        // First pass: only counts the parts so each part array is allocated once at its exact
        // size. It walks q and leaves p at the first frame; a part is 7 bytes (u16, s16, s16, u8).
        for (int i = 0, q = p; i < n; i++) {
            int k = u8(d, q);
            parts += k;
            q += 1 + k * 7;
        }
        partModule = new short[parts];
        partX = new short[parts];
        partY = new short[parts];
        partFlags = new byte[parts];
        frameBox = new int[n * 4];
        parts = 0;
        for (int f = 0; f < n; f++) {
            int k = u8(d, p++);
            frameStart[f] = parts;
            // A frame with no parts keeps the box (0,0,0,0).
            int l = 0, t = 0, r = 0, b = 0;
            for (int j = 0; j < k; j++, parts++, p += 7) {
                int m = u16(d, p);
                // The short cast sign-extends the s16 offsets.
                int x = (short) u16(d, p + 2);
                int y = (short) u16(d, p + 4);
                partModule[parts] = (short) m;
                partX[parts] = (short) x;
                partY[parts] = (short) y;
                partFlags[parts] = d[p + 6];
                if (j == 0 || x < l) {
                    l = x;
                }
                if (j == 0 || y < t) {
                    t = y;
                }
                // The box uses the module sizes, so modules must be parsed before frames, and a
                // part's module index must be below M.
                if (j == 0 || x + moduleW[m] > r) {
                    r = x + moduleW[m];
                }
                if (j == 0 || y + moduleH[m] > b) {
                    b = y + moduleH[m];
                }
            }
            frameBox[f * 4] = l;
            frameBox[f * 4 + 1] = t;
            frameBox[f * 4 + 2] = r;
            frameBox[f * 4 + 3] = b;
        }
        // Sentinel: the last frame's parts also end at frameStart[f + 1].
        frameStart[n] = parts;
        n = u16(d, p);
        p += 2;
        frames = new short[n];
        animStart = new int[n];
        int total = 0;
        // The same two passes for anims; an anim frame is 5 bytes (u16, u8, s8, s8).
        for (int a = 0, q = p; a < n; a++) {
            int k = u16(d, q);
            total += k;
            q += 2 + k * 5;
        }
        animFrame = new short[total];
        animTicks = new byte[total];
        animX = new byte[total];
        animY = new byte[total];
        total = 0;
        for (int a = 0; a < n; a++) {
            int k = u16(d, p);
            p += 2;
            frames[a] = (short) k;
            animStart[a] = total;
            for (int j = 0; j < k; j++, total++, p += 5) {
                animFrame[total] = (short) u16(d, p);
                // Stored signed; ticks() masks it back to 0..255.
                animTicks[total] = d[p + 2];
                animX[total] = d[p + 3];
                animY[total] = d[p + 4];
            }
        }
        // Rows stay null until buildCache fills a palette.
        cache = new Image[palettes][];
    }

    /**
     * Renders modules first .. first + count - 1 (count -1 = all) of palette pal into Images, in
     * the colour of palette source (-1 = pal itself). The pixels pass through Sprite.pixels as
     * ARGB4444, the device's pixel format.
     */
    public void buildCache(int pal, int first, int count, int source) {
        // Palettes that were not kept are ignored.
        if (pal >= paletteCount) {
            return;
        }
        if (cache[pal] == null) {
            cache[pal] = new Image[moduleW.length];
        }
        if (count < 0 || first + count > moduleW.length) {
            count = moduleW.length - first;
        }
        // Reads colours, so this only works before releaseData.
        int c = colours[source < 0 ? pal : source];
        // Keeps the top nibble of each ARGB byte: 0xFF3366CC becomes 0xF36C.
        int c4 = (c >>> 28) << 12 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | (c >> 4 & 15);
        for (int m = first; m < first + count; m++) {
            // An alpha byte below 0x10 rounds to nibble 0, so the module stays null and draws
            // nothing.
            if (c4 >>> 12 == 0) {
                cache[pal][m] = null;
                continue;
            }
            int size = moduleW[m] * moduleH[m];
            // rgb only grows and is shared by all sprites until finishCache drops it.
            if (rgb == null || rgb.length < size) {
                rgb = new int[size];
            }
            short[] scratch = pixels;
            // With pixels set, the module is converted in pieces of its length; without it, in one
            // pass.
            int chunk = scratch == null ? size : scratch.length;
            for (int done = 0; done < size; done += chunk) {
                int n = size - done < chunk ? size - done : chunk;
                if (scratch != null) {
                    for (int i = 0; i < n; i++) {
                        scratch[i] = (short) c4;
                    }
                }
                for (int i = 0; i < n; i++) {
                    int s = scratch != null ? scratch[i] & 0xffff : c4;
                    // Multiplying each nibble by 0x11 widens it back to 8 bits: 0xF36C becomes
                    // 0xFF3366CC.
                    rgb[done + i] = (s >> 12 & 15) * 0x11000000 | (s >> 8 & 15) * 0x110000
                            | (s >> 4 & 15) * 0x1100 | (s & 15) * 0x11;
                }
            }
            // rgb can be reused for the next module because createRGBImage makes an immutable
            // image from the array.
            cache[pal][m] = Image.createRGBImage(rgb, moduleW[m], moduleH[m], true);
        }
    }

    /** Ends a round of buildCache calls: frees the conversion buffer. */
    public void finishCache() {
        rgb = null;
        System.gc();
    }

    /** Drops the raw data; palettes with a cache keep drawing, the others draw nothing. */
    public void releaseData() {
        colours = null;
        System.gc();
    }

    private void drawModule(Graphics g, int m, int x, int y, int flags) {
        // A palette out of range falls back to palette 0.
        int pal = palette < paletteCount ? palette : 0;
        Image[] images = cache[pal];
        if (images != null) {
            if (images[m] != null) {
                if ((flags & 3) == 0) {
                    // Anchor 20 is TOP | LEFT.
                    g.drawImage(images[m], x, y, 20);
                } else {
                    // Only the two low flag bits choose the transform.
                    g.drawRegion(images[m], 0, 0, moduleW[m], moduleH[m], TRANSFORM[flags & 3], x, y, 20);
                }
            }
        } else if (colours != null && colours[pal] >>> 24 != 0) {
            g.setColor(colours[pal]);
            g.fillRect(x, y, moduleW[m], moduleH[m]);
        }
    }

    /** Draws frame f with its origin at (x,y); flags 1/2 mirror/flip it in place, within its bounds. */
    public void drawFrame(Graphics g, int f, int x, int y, int fl) {
        // Mirroring maps x to l + r - x - w. With l 0 and r 10, a part at 2 that is 3 wide moves
        // to 5, covering 5..8 instead of 2..5.
        int lr = frameBox[f * 4] + frameBox[f * 4 + 2], tb = frameBox[f * 4 + 1] + frameBox[f * 4 + 3];
        for (int i = frameStart[f]; i < frameStart[f + 1]; i++) {
            int m = partModule[i];
            int px = (fl & 1) != 0 ? x + lr - partX[i] - moduleW[m] : x + partX[i];
            int py = (fl & 2) != 0 ? y + tb - partY[i] - moduleH[m] : y + partY[i];
            // XOR: a part already mirrored in the frame data shows unmirrored when the whole frame
            // is mirrored.
            drawModule(g, m, px, py, partFlags[i] ^ fl);
        }
    }

    /** Box {l,t,r,b} of frame f drawn at (x,y); mirroring in place leaves it as it is. */
    public void getBounds(int[] o, int f, int x, int y, int fl) {
        // fl is not used: reflecting in place keeps the box.
        o[0] = x + frameBox[f * 4];
        o[1] = y + frameBox[f * 4 + 1];
        o[2] = x + frameBox[f * 4 + 2];
        o[3] = y + frameBox[f * 4 + 3];
    }

    public int frameWidth(int f) {
        return frameBox[f * 4 + 2] - frameBox[f * 4];
    }

    public int frameHeight(int f) {
        return frameBox[f * 4 + 3] - frameBox[f * 4 + 1];
    }

    public void drawCell(Graphics g, int m, int x, int y, int fl) {
        drawModule(g, m, x, y, fl);
    }

    public int getCellWidth(int m) {
        return moduleW[m];
    }

    public int getFrameSize(int m) {
        return moduleH[m];
    }

    public int getAnimFrameCount(int a) {
        return frames[a];
    }

    /** Duration of frame f of anim a in ticks (read by Sprite2). */
    int ticks(int a, int f) {
        // Masked to read the duration as 0..255.
        return animTicks[animStart[a] + f] & 0xff;
    }

    /** Draws frame f of anim a at (x,y) plus its offset (the offset is mirrored/flipped with the flags). */
    public void drawAnim(Graphics g, int a, int f, int x, int y, int fl) {
        int i = animStart[a] + f;
        drawFrame(g, animFrame[i], (fl & 1) != 0 ? x - animX[i] : x + animX[i],
                (fl & 2) != 0 ? y - animY[i] : y + animY[i], fl);
    }

    public void getAnimBounds(int[] o, int a, int f, int x, int y, int fl) {
        int i = animStart[a] + f;
        getBounds(o, animFrame[i], (fl & 1) != 0 ? x - animX[i] : x + animX[i],
                (fl & 2) != 0 ? y - animY[i] : y + animY[i], fl);
    }

    // ---- fonts ----

    private int glyph(int code) {
        // Without a map, or for a code past its end, the byte itself is the glyph.
        return frameMap != null && code < frameMap.length ? frameMap[code] & 0xff : code;
    }

    /** Width of the glyph of one text byte in px; 0 for a space or an empty glyph. */
    private int glyphWidth(int code) {
        if (code == 32) {
            return 0;
        }
        getAnimBounds(box, 0, glyph(code), 0, 0, 0);
        // The right edge at origin 0 counts as the width, so blank space left of the glyph is
        // included; a negative edge gives 0.
        return box[2] > 0 ? box[2] : 0;
    }

    /** Advance of one text byte in px: glyph width + spacing, or the space width. */
    private int advance(int w) {
        return w > 0 ? w + metrics[0] : metrics[1];
    }

    private int width(byte[] t, int s, int e) {
        int w = 0, last = 0;
        for (int i = s; i < e; i++) {
            w += advance(last = glyphWidth(t[i] & 0xff));
        }
        // No spacing follows a last visible glyph. Two 5 px glyphs with spacing 1 give 6 + 6 - 1 =
        // 11. A trailing space keeps its full width.
        return last > 0 ? w - metrics[0] : w;
    }

    /**
     * Splits [s,e) into lines at byte 10 and, when wrap > 0, between words so that a line is at
     * most wrap px wide (a longer word keeps a line of its own). Sets textWidth (widest line) and
     * textHeight.
     */
    private void breakLines(byte[] t, int s, int e, int wrap) {
        lineCount = 0;
        textWidth = 0;
        int i = s;
        while (true) {
            int start = i, end = i, j = i;
            // Each step takes one word together with the spaces before it.
            while (j < e && t[j] != 10) {
                int m = j;
                while (m < e && t[m] == 32) {
                    m++;
                }
                while (m < e && t[m] != 32 && t[m] != 10) {
                    m++;
                }
                // The first word is always taken (end > start), so a word wider than wrap gets a
                // line of its own instead of looping.
                if (wrap > 0 && end > start && width(t, start, m) > wrap) {
                    break;
                }
                end = j = m;
            }
            // The line arrays double when full; they are static and shared by every font.
            if (lineCount == lineStart.length) {
                int[] a = new int[lineCount * 2], b = new int[lineCount * 2], c = new int[lineCount * 2];
                System.arraycopy(lineStart, 0, a, 0, lineCount);
                System.arraycopy(lineEnd, 0, b, 0, lineCount);
                System.arraycopy(lineWidth, 0, c, 0, lineCount);
                lineStart = a;
                lineEnd = b;
                lineWidth = c;
            }
            int w = width(t, start, end);
            lineStart[lineCount] = start;
            lineEnd[lineCount] = end;
            lineWidth[lineCount++] = w;
            if (w > textWidth) {
                textWidth = w;
            }
            // Empty text still yields one empty line. Text that ends in byte 10 yields a last
            // empty line.
            if (j >= e) {
                break;
            }
            i = j;
            if (t[j] == 10) {
                i++;
            } else {
                // Spaces at a wrap point start no line; they are dropped.
                while (i < e && t[i] == 32) {
                    i++;
                }
            }
        }
        // Gaps only between lines: 3 lines of height 10 with a gap of 2 give 34.
        textHeight = lineCount * metrics[2] + (lineCount - 1) * metrics[3];
    }

    /**
     * Places the glyphs of the lines found by breakLines, relative to the block's top-left; align
     * 0 = left, 1 = centred, 2 = right within the block. Sets glyphCount, glyphIds, glyphX, glyphY.
     */
    private void placeGlyphs(byte[] t, int align) {
        glyphCount = 0;
        for (int l = 0; l < lineCount; l++) {
            int x = align == 1 ? textWidth - lineWidth[l] >> 1 : align == 2 ? textWidth - lineWidth[l] : 0;
            int y = l * (metrics[2] + metrics[3]);
            for (int i = lineStart[l]; i < lineEnd[l]; i++) {
                int code = t[i] & 0xff;
                int w = glyphWidth(code);
                // Spaces and empty glyphs get no entry but still advance x.
                if (w > 0) {
                    if (glyphCount == glyphIds.length) {
                        byte[] ids = new byte[glyphCount * 2];
                        int[] gx = new int[glyphCount * 2], gy = new int[glyphCount * 2];
                        System.arraycopy(glyphIds, 0, ids, 0, glyphCount);
                        System.arraycopy(glyphX, 0, gx, 0, glyphCount);
                        System.arraycopy(glyphY, 0, gy, 0, glyphCount);
                        glyphIds = ids;
                        glyphX = gx;
                        glyphY = gy;
                    }
                    // Stored as a byte; drawBlock masks it back, so glyph ids reach 255.
                    glyphIds[glyphCount] = (byte) glyph(code);
                    glyphX[glyphCount] = x;
                    glyphY[glyphCount++] = y;
                }
                x += advance(w);
            }
        }
    }

    /** Lays out bytes [s,e) (e -1 = to the end), breaking lines at byte 10. */
    public void measureText(byte[] t, int s, int e) {
        // Ignores textStart/textEnd and never wraps.
        breakLines(t, s, e < 0 ? t.length : e, 0);
        placeGlyphs(t, 0);
    }

    /** Lays out the textStart/textEnd range of t, aligned, and draws it with the anchor. */
    private void drawBlock(Graphics g, byte[] t, int x, int y, int wrap, int align, int an) {
        // textStart/textEnd of -1 mean the whole array.
        breakLines(t, textStart < 0 ? 0 : textStart, textEnd < 0 ? t.length : textEnd, wrap);
        placeGlyphs(t, align);
        // Graphics anchor bits: HCENTER 1, RIGHT 8, VCENTER 2. BOTTOM 32 and BASELINE 64 are both
        // placed as bottom.
        if ((an & 1) != 0) {
            x -= textWidth >> 1;
        } else if ((an & 8) != 0) {
            x -= textWidth;
        }
        if ((an & 2) != 0) {
            y -= textHeight >> 1;
        } else if ((an & 0x60) != 0) {
            y -= textHeight;
        }
        for (int i = 0; i < glyphCount; i++) {
            // Drawn through anim 0, so each glyph's anim offset applies.
            drawAnim(g, 0, glyphIds[i] & 0xff, x + glyphX[i], y + glyphY[i], 0);
        }
    }

    public void drawText(Graphics g, byte[] t, int x, int y, int an) {
        drawBlock(g, t, x, y, 0, (an & 1) != 0 ? 1 : (an & 8) != 0 ? 2 : 0, an);
    }

    /** Draws a block of lines broken at byte 10, each line centred, the block placed by the anchor. */
    public void drawTextLine(Graphics g, byte[] t, int x, int y, int an) {
        drawBlock(g, t, x, y, 0, 1, an);
    }

    /** Word-wraps to w px and draws the block by the anchor (lines centred with HCENTER); returns its height. */
    public int drawWrapped(Graphics g, byte[] t, int x, int y, int w, int an) {
        drawBlock(g, t, x, y, w, (an & 1) != 0 ? 1 : (an & 8) != 0 ? 2 : 0, an);
        return textHeight;
    }

    /** Height of t word-wrapped to w px; also sets textWidth to the widest line. */
    public int getTextHeight(byte[] t, int w) {
        breakLines(t, textStart < 0 ? 0 : textStart, textEnd < 0 ? t.length : textEnd, w);
        return textHeight;
    }

    /** Writes the digits of v at the end of textBuffer; textStart = first digit, textEnd = end. */
    public static void formatNumber(int v) {
        // Digits are written backwards from the end: -42 fills 14..15 with "42", '-' at 13,
        // textStart 13, textEnd 16.
        int p = textEnd = textBuffer.length;
        int n = v < 0 ? -v : v;
        do {
            textBuffer[--p] = (byte) ('0' + n % 10);
            n /= 10;
        } while (n != 0);
        if (v < 0) {
            textBuffer[--p] = '-';
        }
        textStart = p;
    }

    public void drawNumber(Graphics g, int v, int x, int y, int an) {
        formatNumber(v);
        drawText(g, textBuffer, x, y, an);
        // Reset so that later text calls lay out their whole array.
        textStart = -1;
        textEnd = -1;
    }
}
