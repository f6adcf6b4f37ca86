/*
 * Checks the game's Sprite text layout, number formatting, cached drawing and Sprite2 animation by
 * reflection inside the running MIDlet. newFont builds a small sheet byte by byte with le, loads
 * it, and sets its frame map and metrics. Every test goes through call, which runs one method on
 * the display thread, applies a one-shot text range first and snapshots Sprite's text statics into
 * after, read back with stat. Drawing tests render into a fresh 40x30 image and read its pixels
 * once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite and Sprite2 inside the running MIDlet (its class loader, its display thread). The sheet is a small font blob
 * in the project's sprite format: glyph 1 = a 5x7 module (codes 'A' and '0'..'9'), glyph 0 = empty (space and the
 * other codes); metrics {spacing 1, space 3, line 8, gap 2}; anim 1 = glyph 1 twice, 1 then 2 ticks.
 */
public class SpriteTest
{
    /**
     * ARGB values as read back through pixel, which forces full alpha; WHITE is the colour every
     * pixel of a new mutable MIDP image starts with.
     */
    static final int RED = 0xffff0000, WHITE = 0xffffffff;
    /**
     * Shared by the tests that keep its data; built once after the MIDlet starts.
     */
    static Object font;

    @BeforeClass
    public static void start() throws Exception
    {
        // The MIDlet must run first: Sprite comes from its class loader and call posts work to its
        // display.
        Emu.start();
        font = newFont();
    }

    static Object newFont() throws Exception
    {
        // Header bytes 'P', 'S', 1 and 2, then two ARGB colours, of which red is the one the drawn
        // glyphs show.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('P');
        b.write('S');
        b.write(1);
        b.write(2);
        le(b, RED, 4);
        le(b, 0xff00ff00, 4);
        le(b, 2, 2); // modules 5x7, 2x3
        le(b, 5, 2);
        le(b, 7, 2);
        le(b, 2, 2);
        le(b, 3, 2);
        le(b, 3, 2); // frames: 0 empty, 1 = module 0 at (0,0), 2 = module 0 at (0,0) + module 1 at (5,0)
        // Each frame is a module count byte, then per module a 2-byte index, 2-byte x, 2-byte y
        // and one flag byte. Frame 0 has no modules; frame 1 has one all-zero entry.
        b.write(0);
        b.write(1);
        le(b, 0, 2);
        le(b, 0, 2);
        le(b, 0, 2);
        // Frame 2: its first entry is seven zero bytes (module 0 at 0,0), its second is module 1
        // at x 5, which makes the frame 7 px wide.
        b.write(0);
        b.write(2);
        le(b, 0, 7);
        le(b, 1, 2);
        le(b, 5, 2);
        le(b, 0, 3);
        le(b, 2, 2); // anims
        le(b, 2, 2); // anim 0: the glyphs
        // Each anim entry is a 2-byte frame index and 3 bytes of ticks; anim 0 shows frame 0, then
        // frame 1, one tick each.
        le(b, 0, 2);
        le(b, 1, 3);
        le(b, 1, 2);
        le(b, 1, 3);
        le(b, 2, 2); // anim 1: frame 1 for 1 tick, frame 1 for 2 ticks
        le(b, 1, 2);
        le(b, 1, 3);
        le(b, 1, 2);
        le(b, 2, 3);
        // Constructed through the MIDlet's class, so load and the fields set below are the ones
        // the game itself uses.
        Object font = Emu.cls("Sprite").getConstructor().newInstance();
        call(font, "load", b.toByteArray(), 0, 0, -1);
        byte[] map = new byte[256];
        map['A'] = 1;
        for (int c = '0'; c <= '9'; c++)
        {
            map[c] = 1;
        }
        Emu.cls("Sprite").getField("frameMap").set(font, map);
        Emu.cls("Sprite").getField("metrics").set(font, new short[] {1, 3, 8, 2});
        return font;
    }

    /**
     * Writes the n low bytes of v, least significant first. Widths above 4 are only used with 0,
     * which gives zero bytes whatever the shift.
     */
    static void le(ByteArrayOutputStream b, int v, int n)
    {
        for (int i = 0; i < n; i++)
        {
            b.write(v >> 8 * i);
        }
    }

    // Text range set just before the next call, and the Sprite statics just after it, both on the display thread so
    // that the game's own frames (which draw texts too) cannot come in between.
    static int[] range;
    /**
     * Refilled by each call; the arrays are cloned so that later game frames cannot change what
     * the asserts read.
     */
    static java.util.HashMap<String, Object> after = new java.util.HashMap<String, Object>();

    /** Calls a method by name on target (a Class for statics) on the display thread, between game frames. */
    static Object call(final Object target, final String name, final Object... args) throws Exception
    {
        // r[0] holds the result and r[1] the completion mark: TRUE on success, the Throwable on
        // failure, null while pending.
        final Object[] r = new Object[2];
        // The range is taken and cleared here, so it applies to this call only.
        final int[] preset = range;
        range = null;
        final Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Runnable run = new Runnable()
        {
            public void run()
            {
                try
                {
                    Class<?> s = Emu.cls("Sprite");
                    if (preset != null)
                    {
                        s.getField("textStart").setInt(null, preset[0]);
                        s.getField("textEnd").setInt(null, preset[1]);
                    }
                    // Methods are matched by name and parameter count only, and invoke unboxes the
                    // boxed arguments. Each match is invoked, and r[0] keeps the last result.
                    for (Method m : c.getMethods())
                    {
                        if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                        {
                            r[0] = m.invoke(target instanceof Class ? null : target, args);
                        }
                    }
                    for (String f : new String[] {"textStart", "textEnd", "textWidth", "textHeight", "glyphCount"})
                    {
                        after.put(f, s.getField(f).get(null));
                    }
                    for (String f : new String[] {"glyphX", "glyphY"})
                    {
                        after.put(f, ((int[]) s.getField(f).get(null)).clone());
                    }
                    after.put("textBuffer", ((byte[]) s.getField("textBuffer").get(null)).clone());
                }
                catch (Throwable e)
                {
                    r[1] = e;
                }
                synchronized (r)
                {
                    r[1] = r[1] == null ? Boolean.TRUE : r[1];
                    r.notify();
                }
            }
        };
        synchronized (r)
        {
            Object display = Emu.get("GloftPUBM", "display");
            display.getClass().getMethod("callSerially", Runnable.class).invoke(display, run);
            // wait can return on its 5 s timeout or spuriously, so the loop keeps waiting until
            // the mark is set.
            while (r[1] == null)
            {
                r.wait(5000);
            }
        }
        if (r[1] instanceof Throwable)
        {
            // A failure on the display thread surfaces as an assertion error in the test.
            throw new AssertionError(r[1]);
        }
        return r[0];
    }

    static int stat(String name)
    {
        // Only fields captured by the last call are present in after.
        return ((Integer) after.get(name)).intValue();
    }

    static Object image() throws Exception
    {
        Class<?> img = Emu.cls("javax.microedition.lcdui.Image");
        // The 40x30 size matches what pixels and pixel index by.
        return img.getMethod("createImage", int.class, int.class).invoke(null, 40, 30);
    }

    static Object graphics(Object image) throws Exception
    {
        return image.getClass().getMethod("getGraphics").invoke(image);
    }

    /** The 40x30 image's pixels (read once: reflection in the MIDlet's loader breaks after ~15 calls of a method). */
    static int[] pixels(Object image) throws Exception
    {
        int[] p = new int[40 * 30];
        image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class,
            int.class).invoke(image, p, 0, 40, 0, 0, 40, 30);
        return p;
    }

    static int pixel(int[] p, int x, int y)
    {
        // Alpha is forced to 0xff so that comparisons depend on colour only.
        return p[y * 40 + x] | 0xff000000;
    }

    @Test
    public void textBreaksAtByte10WrapsWordsAndHonoursTheAnchor() throws Exception
    {
        // Byte 10 starts a new line: three glyphs, 5 + 1 + 5 = 11 px wide. The third glyph returns
        // to x 0, and its line starts at y 8 + 2 = 10.
        call(font, "measureText", "AA\nA".getBytes(), 0, -1);
        assertEquals(3, stat("glyphCount"));
        assertEquals("two glyphs of 5 px and 1 px spacing", 11, stat("textWidth"));
        assertEquals("two lines of 8 px and a 2 px gap", 18, stat("textHeight"));
        int[] gx = (int[]) after.get("glyphX");
        int[] gy = (int[]) after.get("glyphY");
        assertArrayEquals(new int[] {0, 6, 0}, new int[] {gx[0], gx[1], gx[2]});
        assertEquals(10, gy[2]);

        // Each 'AA' is 11 px and the space adds 4, so 'AA AA' is 26 px. At width 26 the lines are
        // 'AA AA' and 'AA', 18 px tall; at 25 each word gets its own line, 8 + 2 + 8 + 2 + 8 = 28.
        byte[] words = "AA AA AA".getBytes();
        assertEquals("'AA AA' is 26 px: two lines at 26", 18, call(font, "getTextHeight", words, 26));
        assertEquals(26, stat("textWidth"));
        assertEquals("three lines at 25", 28, call(font, "getTextHeight", words, 25));

        // Anchor 40 = RIGHT | BOTTOM: "AA" (11 x 8) ends just left of and above (30, 20).
        Object img = image();
        // MIDP's RIGHT is 8 and BOTTOM is 32: the 11x8 text spans x 19..29 and y 12..19, with
        // glyphs at x 19..23 and 25..29, 7 rows tall.
        call(font, "drawText", graphics(img), "AA".getBytes(), 30, 20, 40);
        int[] px = pixels(img);
        assertEquals(RED, pixel(px, 19, 12));
        assertEquals(RED, pixel(px, 29, 18));
        assertEquals(WHITE, pixel(px, 30, 18));
        assertEquals(WHITE, pixel(px, 18, 12));
        assertEquals("the 1 px spacing stays empty", WHITE, pixel(px, 24, 15));
    }

    @Test
    public void numbersLeaveRoomForPrefixesAndTheRangeLimitsDrawnText() throws Exception
    {
        Class<?> s = Emu.cls("Sprite");
        // formatNumber writes the digits into Sprite's text buffer and sets textStart and textEnd
        // around them.
        call(s, "formatNumber", 407);
        int start = stat("textStart");
        int end = stat("textEnd");
        byte[] buf = (byte[]) after.get("textBuffer");
        assertTrue("two free bytes before the digits", start >= 2);
        assertEquals("407", new String(buf, start, end - start));
        // buf is the cloned snapshot, passed back as the text. One 'A' before the digits plus the
        // range up to end gives four glyphs, 4 * 5 + 3 = 23 px; anchor 20 is TOP | LEFT.
        buf[--start] = 'A';
        range = new int[] {start, end};
        call(font, "drawText", graphics(image()), buf, 0, 0, 20);
        assertEquals("the prefix and 3 digits are drawn", 4, stat("glyphCount"));
        assertEquals(23, stat("textWidth"));

        // Range [1, 2) selects byte 1 of 'AAA' alone: one glyph, 5 px.
        range = new int[] {1, 2};
        call(font, "drawText", graphics(image()), "AAA".getBytes(), 0, 0, 20);
        assertEquals("only byte 1 is drawn", 5, stat("textWidth"));

        call(font, "drawNumber", graphics(image()), 12, 0, 0, 20);
        assertEquals("drawNumber frees the range", -1, stat("textStart"));
        assertEquals(-1, stat("textEnd"));
    }

    @Test
    public void cachedPalettesKeepDrawingAfterReleaseData() throws Exception
    {
        // A fresh font, because releaseData would leave the shared one without the data the other
        // tests need.
        Object font = newFont();
        // The cache covers palette 0 only, as the palette 1 check below shows, and the draws after
        // releaseData work from it.
        call(font, "buildCache", 0, 0, -1, -1);
        call(font, "finishCache");
        call(font, "releaseData");
        Object img = image();
        // Frame 2 (7 px wide) mirrored in place: the 2x3 module moves to its left end.
        call(font, "drawFrame", graphics(img), 2, 2, 3, 1);
        int[] px = pixels(img);
        // Drawn at (2, 3) with flag 1: module 1 covers x 2..3, y 3..5, and module 0 covers x 4..8,
        // y 3..9. So (2, 8) is empty and (9, 3) lies past the frame.
        assertEquals(WHITE, pixel(px, 2, 8));
        assertEquals(RED, pixel(px, 2, 3));
        assertEquals(RED, pixel(px, 8, 8));
        assertEquals(WHITE, pixel(px, 9, 3));
        // palette is an instance field; frame 1 drawn with palette 1 leaves (3, 4) white.
        Emu.cls("Sprite").getField("palette").setInt(font, 1);
        img = image();
        call(font, "drawFrame", graphics(img), 1, 2, 3, 0);
        px = pixels(img);
        assertEquals("palette 1 was not cached", WHITE, pixel(px, 3, 4));
    }

    @Test
    public void animationsLoopOrPlayOnceAndFinish() throws Exception
    {
        Class<?> c = Emu.cls("Sprite2");
        // With volume at 327, update(327) ends anim 1's 1-tick frame 0. update(654) then ends its
        // 2-tick frame 1 and wraps to 0, since -1 loops.
        c.getField("volume").setInt(null, 327);
        Object p = c.getConstructor().newInstance();
        c.getField("anim").set(p, font);
        call(p, "setAnim", 1, -1);
        call(p, "update", 327);
        assertEquals("the 1-tick frame is over", 1, c.getField("frame").getInt(p));
        call(p, "update", 654);
        assertEquals("looped back", 0, c.getField("frame").getInt(p));
        assertFalse(c.getField("finished").getBoolean(p));

        // Played once (1), 3 ticks plus 100 run past both frames, so the anim stops on frame 1
        // with finished set.
        call(p, "setAnim", 1, 1);
        call(p, "update", 327 * 3 + 100);
        assertTrue(c.getField("finished").getBoolean(p));
        assertEquals("stops on the last frame", 1, c.getField("frame").getInt(p));

        // Placed relative to the parent.
        Object parent = c.getConstructor().newInstance();
        c.getField("x").setInt(parent, 10);
        c.getField("y").setInt(parent, 20);
        c.getField("parent").set(p, parent);
        c.getField("x").setInt(p, 1);
        c.getField("y").setInt(p, 2);
        // Parent (10, 20) plus child (1, 2) gives (11, 22), and frame 1's 5x7 module adds the far
        // corner (16, 29).
        assertArrayEquals(new int[] {11, 22, 16, 29}, (int[]) call(p, "getBounds"));
    }
}
