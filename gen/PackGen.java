import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Writes the game's placeholder resource packs (misc, sprite, image, sound, level, igp, igp_img) into
 * the folder given as the first argument; run by the build: java gen/PackGen.java target/classes.
 *
 * A pack is NAME.fat (u8 entry count, that many i32 sizes, u8 part count = 1) and NAME.0, the entries
 * back to back; no entry is empty. Numbers are little-endian. Sprites and images use the project's
 * sprite format written down at the top of Sprite.java: every module is a plain box in the palette's
 * colour. Texts are placeholders that name their id ("T123"). The level pack holds six stages
 * sharing one small playable layout; stages 2 and 5 use it with a prop, a decoration and type-7 and
 * type-8 objects added, and stage 2's shop sells the bonus timer. Stage 3 has two rooms joined by
 * doors, and its level needs the stage's item for its second spawn and intro script; stage 4's shop
 * sells a second table, more health a life and the special item, and its level has two customer
 * types that react to each other and to a table trait. The packs are read back and checked before
 * the program ends.
 */
public class PackGen
{
    /** Little-endian writer of one pack entry */
    static class Out extends ByteArrayOutputStream
    {
        /**
         * write(int) keeps only the low 8 bits, so -1 is stored as 0xff; the layouts use u8(-1)
         * for "none".
         */
        Out u8(int v)
        {
            write(v);
            return this;
        }

        /**
         * Low byte first; negative values come out in two's complement, e.g. u16(-20) writes 0xec
         * 0xff.
         */
        Out u16(int v)
        {
            write(v);
            write(v >> 8);
            return this;
        }

        Out i32(int v)
        {
            // Two u16 halves, low half first: i32(0x01020304) writes 04 03 02 01.
            return u16(v).u16(v >> 16);
        }

        Out text(String s)
        {
            // The length takes one byte, so a text holds at most 255 characters, and each char
            // keeps only its low 8 bits.
            u8(s.length());
            for (int i = 0; i < s.length(); i++)
            {
                write(s.charAt(i));
            }
            return this;
        }

        Out bytes(byte[] b)
        {
            write(b, 0, b.length);
            return this;
        }
    }

    // Colours: backgrounds dark, panels mid, fonts light.
    static final int DARK = 0xff202838, MAP = 0xff203c24, PANEL = 0xff607090, LIGHT = 0xffffffff;

    public static void main(String[] args) throws Exception
    {
        // The output folder is the only argument and is required; existing packs in it are
        // overwritten.
        File dir = new File(args[0]);
        dir.mkdirs();
        pack(dir, "misc", misc());
        pack(dir, "sprite", sprites());
        pack(dir, "image", images());
        pack(dir, "sound", sounds());
        pack(dir, "level", levels());
        pack(dir, "igp", igp());
        pack(dir, "igp_img", igpImages());
        // Runs after every pack is on disk and reads the files back, so any size or layout
        // mismatch fails the build with an IllegalStateException.
        check(dir);
    }

    // ---------------------------------------------------------------- container

    static void pack(File dir, String name, byte[][] entries) throws Exception
    {
        // The entry count is one byte, so a pack holds at most 255 entries; the largest here has
        // 72.
        Out fat = new Out().u8(entries.length);
        Out part = new Out();
        for (int i = 0; i < entries.length; i++)
        {
            // Sizes are listed in entry order, so entry i starts at the sum of the sizes before
            // it; check relies on this.
            fat.i32(entries[i].length);
            part.bytes(entries[i]);
        }
        // The part count follows the sizes directly; check expects it at fat[1 + 4 * n].
        fat.u8(1);
        write(new File(dir, name + ".fat"), fat.toByteArray());
        write(new File(dir, name + ".0"), part.toByteArray());
    }

    static void write(File f, byte[] data) throws Exception
    {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    // ---------------------------------------------------------------- sprites

    /**
     * A sheet of plain boxes: module k is modules[k] (w, h); frame k draws module frameModule[k],
     * with its top-left x px right of the origin, or centred on its bottom edge for figures; anim a
     * shows anims[a], one tick a frame
     */
    static byte[] sheet(int[] palettes, int[][] modules, int[] frameModule, boolean feet, int x, int[][] anims)
    {
        // Magic 'P' 'S', version 1, then a one-byte palette count; spriteEnd checks the first
        // three and skips 4 bytes per palette.
        Out o = new Out().u8('P').u8('S').u8(1).u8(palettes.length);
        for (int i = 0; i < palettes.length; i++)
        {
            o.i32(palettes[i]);
        }
        o.u16(modules.length);
        for (int i = 0; i < modules.length; i++)
        {
            o.u16(modules[i][0]).u16(modules[i][1]);
        }
        o.u16(frameModule.length);
        for (int i = 0; i < frameModule.length; i++)
        {
            int[] m = modules[frameModule[i]];
            // One part per frame, 7 bytes: count, module, x, y, flags. spriteEnd steps by 7 per
            // part. With feet, a 12x20 module is placed at (-6, -20), so its bottom centre sits on
            // the origin.
            o.u8(1).u16(frameModule[i]).u16(feet ? -m[0] / 2 : x).u16(feet ? -m[1] : 0).u8(0);
        }
        o.u16(anims.length);
        for (int i = 0; i < anims.length; i++)
        {
            o.u16(anims[i].length);
            for (int k = 0; k < anims[i].length; k++)
            {
                // Each anim frame record is 5 bytes (frame id, 1 tick, two zero bytes), matching
                // spriteEnd's 5 * k.
                o.u16(anims[i][k]).u8(1).u8(0).u8(0);
            }
        }
        return o.toByteArray();
    }

    static byte[] image(int colour, int w, int h)
    {
        // One palette, module, frame and anim; x 0 puts the box's top-left at the origin.
        return sheet(new int[] {colour}, new int[][] {{w, h}}, new int[1], false, 0, new int[][] {{0}});
    }

    /** Four palettes from one colour: as is, darker, grey, lighter */
    static int[] shades(int c)
    {
        // grey is the plain average, e.g. 0xe0, 0x80, 0x40 gives (224 + 128 + 64) / 3 = 138.
        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255, grey = (r + g + b) / 3;
        // Darker is 3/5 of each channel (224 becomes 134). grey * 0x10101 copies grey into red,
        // green and blue. Lighter adds 64, capped at 255.
        return new int[] {c, 0xff000000 | (r * 3 / 5) << 16 | (g * 3 / 5) << 8 | b * 3 / 5,
                0xff000000 | grey * 0x10101, 0xff000000 | Math.min(255, r + 64) << 16 | Math.min(255, g + 64) << 8
                        | Math.min(255, b + 64)};
    }

    /** n frames over m modules of one size; count anims of len frames, anim a starting at frame a */
    static byte[] uniform(int colour, int w, int h, boolean feet, int n, int count, int len)
    {
        // At most 8 distinct modules; frames cycle through them, so with n 72 frame k uses module
        // k % 8.
        int[][] modules = new int[Math.min(n, 8)][];
        for (int i = 0; i < modules.length; i++)
        {
            modules[i] = new int[] {w, h};
        }
        return sheet(shades(colour), modules, frames(n, modules.length), feet, 0, anims(count, len, n));
    }

    static int[] frames(int n, int m)
    {
        int[] f = new int[n];
        for (int i = 0; i < n; i++)
        {
            // Frame i uses module i % m, e.g. frames(10, 8) gives 0..7, 0, 1.
            f[i] = i % m;
        }
        return f;
    }

    static int[][] anims(int count, int len, int n)
    {
        int[][] a = new int[count][len];
        for (int i = 0; i < count; i++)
        {
            for (int k = 0; k < len; k++)
            {
                // Anim i shows frames i, i+1, ... and wraps at n. With count 32, len 12, n 72,
                // anim 31 shows frames 31..42; with n 8, len 4, anim 7 shows 7, 0, 1, 2.
                a[i][k] = (i + k) % n;
            }
        }
        return a;
    }

    /** A font sheet: 95 glyph boxes (codes 32..126), anim 0 = the glyphs, anim 1 = the first 10 */
    static byte[] font(int w, int h)
    {
        // new int[95] points every glyph frame at module 0, so all glyphs are the same box.
        int[][] a = {frames(95, 95), frames(10, 10)};
        return sheet(new int[] {LIGHT, 0xffb0b0b0, 0xff707070, 0xffffe040}, new int[][] {{w, h}}, new int[95],
                false, 0, a);
    }

    /** Glyph map of a font (misc 3-6, igp 2): codes 32..126 are glyphs 0..94 */
    static byte[] fontMap(int lineHeight)
    {
        // Six u16 header words, the fifth being the line height, then one character code per glyph
        // in glyph order.
        Out o = new Out().u16(95).u16(255).u16(1).u16(4).u16(lineHeight).u16(2);
        for (int c = 32; c < 127; c++)
        {
            o.u16(c);
        }
        return o.toByteArray();
    }

    static byte[][] sprites()
    {
        // Ids not named in the branches below, including 4 and 5, get the generic sheet of the
        // last branch.
        byte[][] s = new byte[72][];
        for (int id = 0; id < 72; id++)
        {
            if (id < 4)
            {
                // Fonts 0-2 are 5x8 and font 3 is 4x6, which is why fontMap gives misc entry 6 a
                // line height of 8.
                s[id] = font(id == 3 ? 4 : 5, id == 3 ? 6 : 8);
            }
            else if (id == 6 || id == 7)
            {
                s[id] = uniform(id == 6 ? 0xff4080ff : 0xffff60a0, 12, 20, true, 72, 32, 12);
            }
            else if (id >= 8 && id <= 26)
            {
                // customers (8-23), bonus timer, carried load, preparation point
                s[id] = uniform(id < 24 ? 0xffe08040 : 0xffc04040, id < 24 ? 10 : 12, id < 24 ? 16 : 10, true, 72,
                        32, 12);
            }
            else if (id == 28)
            {
                // UI sheet; anim 2 starts with the 176x31 HUD backdrop (frame 72)
                int[][] m = {{16, 16}, {16, 16}, {16, 16}, {16, 16}, {16, 16}, {16, 16}, {16, 16}, {16, 16}, {176, 31}};
                // Frames 0-71 cycle modules 0-7; frame 72 is the only one using module 8, the
                // backdrop.
                int[] f = new int[73];
                System.arraycopy(frames(72, 8), 0, f, 0, 72);
                f[72] = 8;
                int[][] a = anims(32, 12, 72);
                // Without this, anim 2 would start at frame 2 like the others.
                a[2][0] = 72;
                s[id] = sheet(shades(0xff506080), m, f, false, 0, a);
            }
            else if (id == 29)
            {
                // speech bubble: corner, side, top fill, centre
                s[id] = sheet(new int[] {0xff8090a0, 0xffa09050}, new int[][] {{8, 8}, {8, 4}, {4, 8}, {4, 4}},
                        frames(4, 4), false, 0, new int[][] {{0}});
            }
            else if (id == 30 || id == 31)
            {
                // objectAnim (counter, drop point, seats) and the table
                s[id] = uniform(id == 30 ? 0xffa07040 : 0xff806030, id == 30 ? 16 : 32, id == 30 ? 16 : 20, true, 72,
                        32, 12);
            }
            else if (id == 27)
            {
                // goal icons; cells 0, 1, 2 are the results' empty, blinking and full star: three sizes
                int[][] m = {{6, 6}, {10, 10}, {14, 14}, {14, 14}, {14, 14}, {14, 14}, {14, 14}, {14, 14}};
                // Frames 0, 1, 2 use modules 0, 1, 2, so the three star cells are 6, 10 and 14 px
                // boxes.
                s[id] = sheet(shades(0xffffd040), m, frames(72, 8), false, 0, anims(32, 12, 72));
            }
            else if (id >= 32 && id <= 37)
            {
                // the second layout's type-7 and type-8 objects (standing on their position) and its prop;
                // the special item's stock and the item carried; the door decor
                int[] colours = {0xff40c060, 0xffc060c0, 0xffb0a040, 0xff40c0c0, 0xff60e0e0, 0xff8a6a3a};
                // Only ids 32 and 33 stand on their feet; the rest have their top-left at the
                // origin.
                s[id] = uniform(colours[id - 32], 16, 16, id < 34, 72, 32, 12);
            }
            else if (id == 70)
            {
                // 8 frames over 8 modules, and 8 anims of 4 frames that wrap at 8.
                s[id] = uniform(0xffffe040, 4, 4, false, 8, 8, 4);
            }
            else
            {
                // every other sheet (loading bar, logo walker, icon and arrow sheets, ids no code loads):
                // 72 frames, 32 anims of 12 frames
                int size = id == 62 ? 8 : 16;
                // Id 62 is the only 8x8 sheet in this branch.
                s[id] = uniform(0xff70a0c0, size, size, false, 72, 32, 12);
            }
        }
        return s;
    }

    static byte[][] images()
    {
        byte[][] s = new byte[48][];
        for (int id = 0; id < 48; id++)
        {
            // Every image starts as a 16x16 panel box; the ids below are then replaced.
            s[id] = image(PANEL, 16, 16);
        }
        s[0] = image(DARK, 240, 200);
        // the second room of a two-region layout, drawn at (0, 0) like the first: its box starts at x 240
        s[3] = sheet(new int[] {0xff203a3a}, new int[][] {{240, 200}}, new int[1], false, 240, new int[][] {{0}});
        s[9] = image(PANEL, 32, 32);
        s[10] = image(0xff904040, 32, 32);
        s[43] = image(DARK, 176, 16);
        s[44] = image(MAP, 176, 100);
        s[45] = image(PANEL, 64, 16);
        s[46] = image(0xff806040, 128, 48);
        s[47] = image(0xff302040, 176, 208);
        return s;
    }

    // ---------------------------------------------------------------- misc: sound table, sqrt, fonts, texts

    static byte[][] misc()
    {
        byte[][] s = new byte[10][];
        // One flag byte per sound id, 1 for music, built from the same music() that sounds() uses,
        // so the table always matches the sound pack.
        s[0] = new byte[19];
        for (int i = 0; i < 19; i++)
        {
            s[0][i] = (byte) (music(i) ? 1 : 0);
        }
        s[1] = new byte[19];
        Out sqrt = new Out();
        for (int i = 0; i < 4096; i++)
        {
            // 4096 entries of round(64 * sqrt(i)), 8192 bytes; e.g. i 100 gives 640 and i 2 gives
            // 91. The largest value, 4095, fits a u16.
            sqrt.u16((int) Math.round(64 * Math.sqrt(i)));
        }
        s[2] = sqrt.toByteArray();
        for (int f = 0; f < 4; f++)
        {
            // Maps 3-6 match font sheets 0-3: only font 3 is 6 px tall, so only its map has line
            // height 8.
            s[3 + f] = fontMap(f == 3 ? 8 : 10);
        }
        s[7] = texts("T", 1);
        s[8] = texts("T", 613);
        // Both entries hold the same bytes, and both are written into the pack.
        s[9] = s[8];
        return s;
    }

    /**
     * Text table, one variant: u16 count, then u8 length + bytes each. Prefix texts keep one byte, text
     * 293 leaves room for a version of up to 8 characters
     */
    static byte[] texts(String prefix, int count)
    {
        Out o = new Out().u16(count);
        for (int i = 0; i < count; i++)
        {
            String t = prefix + i;
            if (prefix.equals("T"))
            {
                // The listed ids become single symbols or the padded version text; every other id
                // stays "T" + id, e.g. "T612".
                t = i == 36 || i == 393 ? "$" : i == 39 ? "x" : i == 394 ? "+" : i == 395 ? "-" : i == 293 ? "T293    " : t;
            }
            o.text(t);
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    static boolean music(int id)
    {
        // Seven of the 19 ids: 0 and 3-8. Stage music ids 3 + stage fall in this range.
        return id == 0 || id >= 3 && id <= 8;
    }

    static byte[][] sounds()
    {
        byte[][] s = new byte[19][];
        for (int id = 0; id < 19; id++)
        {
            Out o = new Out();
            if (music(id))
            {
                // one note: MThd (format 0, 1 track, 96 ticks a beat), MTrk note on, note off, end
                o.bytes("MThd".getBytes()).bytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
                // Track length 12 counts the bytes that follow: note on key 60 at delta 0, note
                // off after 48 ticks (half a beat at 96 a beat), end of track.
                o.bytes("MTrk".getBytes()).bytes(new byte[] {0, 0, 0, 12, 0, (byte) 0x90, 60, 64, 48, (byte) 0x80,
                        60, 0, 0, (byte) 0xff, 0x2f, 0});
            }
            else
            {
                // 50 ms of silence: PCM, mono, 8 bit, 8000 Hz
                o.bytes("RIFF".getBytes()).i32(36 + 400).bytes("WAVEfmt ".getBytes()).i32(16).u16(1).u16(1);
                // RIFF size 36 + 400 covers 'WAVE', the 24-byte fmt chunk and the 8-byte data
                // header, plus 400 samples (50 ms at 8000 Hz). The byte rate 8000 is one mono
                // 8-bit byte per sample.
                o.i32(8000).i32(8000).u16(1).u16(8).bytes("data".getBytes()).i32(400);
                for (int i = 0; i < 400; i++)
                {
                    // 0x80 is the zero level of unsigned 8-bit PCM.
                    o.u8(0x80);
                }
            }
            s[id] = o.toByteArray();
        }
        return s;
    }

    // ---------------------------------------------------------------- level pack

    static final int LAYOUT = 6, HEADER = 7, TUTORIAL = 8, UNITS = 9, LAYOUT_OBJECTS = 10, LAYOUT_ROOMS = 11,
            LAYOUT_SHOP = 12, HEADER_INTRO = 13, HEADER_PAIR = 14, UNITS_PAIR = 15, EPILOGUE = 22, PROPS = 56;

    static byte[][] levels()
    {
        // Entries 0-5 are the stages. Entries with no content get one zero byte, because check
        // rejects empty entries.
        byte[][] s = new byte[57][];
        for (int i = 0; i < 57; i++)
        {
            s[i] = new byte[1];
        }
        for (int stage = 0; stage < 6; stage++)
        {
            s[stage] = stage(stage);
        }
        s[LAYOUT] = layout(false);
        s[LAYOUT_OBJECTS] = layout(true);
        s[LAYOUT_ROOMS] = layoutRooms();
        s[LAYOUT_SHOP] = layoutShop();
        s[HEADER] = header(UNITS, new int[2], new int[0]);
        s[TUTORIAL] = header(UNITS, new int[1], new int[] {559, 560});
        s[HEADER_INTRO] = header(UNITS, new int[2], new int[] {561});
        s[HEADER_PAIR] = header(UNITS_PAIR, new int[] {0, 1}, new int[0]);
        // The epilogue header has the same bytes as the plain header.
        s[EPILOGUE] = s[HEADER];
        s[UNITS] = unitDefs(false);
        s[UNITS_PAIR] = unitDefs(true);
        // prop defs: objectAnim sheet 30, one placeholder record of 11 bytes
        s[PROPS] = new Out().u8(30).u8(1).bytes(new byte[11]).toByteArray();
        return s;
    }

    /**
     * Stage table: title, music, layout, carrying capacity, option table size, default options, shop
     * items, levels. Stage 0 has two levels (the tutorial question offers level 1), the others one.
     * Stages 2 and 5 use the layout with the extra objects, stages 3 and 4 their own. Stage 3's level
     * requires the stage's item: owned, the player starts at spawn 1 and the intro script plays.
     * Stage 4 has two options and three items, each in its own category, all offered in its level
     */
    static byte[] stage(int stage)
    {
        // Stages 0 and 1 share the plain layout, 2 and 5 the one with extras.
        int layout = stage < 2 ? LAYOUT : stage == 3 ? LAYOUT_ROOMS : stage == 4 ? LAYOUT_SHOP : LAYOUT_OBJECTS;
        // Title text 48 + stage and music 3 + stage, so stages 0-5 use music ids 3-8. Then layout
        // entry, carrying capacity 2, option table size, default options.
        Out o = new Out().i32(48 + stage).u8(3 + stage).u8(layout).u8(2).u8(stage == 4 ? 2 : 1).u8(0);
        if (stage == 4)
        {
            // type 0 enables option 1 (the second table), blocks none; type 2, 12.0 health a life;
            // type 4, the special item, up to 3
            o.u8(3).i32(66 + stage).i32(72 + stage).u16(0).i32(5).u8(1).u16(9).u8(0).u8(1).u16(-1);
            // A record's tail depends on its type: type 0 has two extra fields, type 2 one byte,
            // type 4 nothing. A reader must know each type's tail to find the next record.
            o.i32(78).i32(79).u16(1).i32(5).u8(1).u16(9).u8(2).u8(12);
            o.i32(80).i32(81).u16(2).i32(5).u8(3).u16(9).u8(4);
        }
        else
        {
            // one shop item: name, description, category, cost, max, image, type 1 = +1 capacity each;
            // stage 2's is type 3, the bonus timer, 10 s
            o.u8(1).i32(66 + stage).i32(72 + stage).u16(stage).i32(5).u8(2).u16(9).u8(stage == 2 ? 3 : 1);
            // The value of the item's type: +1 capacity per purchase for type 1, 10 s for stage
            // 2's bonus timer.
            o.u8(stage == 2 ? 10 : 1);
        }
        // Stage 0's first level uses the tutorial header and its second the plain one.
        int levels = stage == 0 ? 2 : 1;
        o.u8(levels);
        for (int l = 0; l < levels; l++)
        {
            int header = stage == 0 && l == 0 ? TUTORIAL : stage == 3 ? HEADER_INTRO : stage == 4 ? HEADER_PAIR
                    : stage == 5 ? EPILOGUE : HEADER;
            // title, prompt (s8), spawn, header entry, required item (s16), the options set (list 1)
            // and the items offered (list 2)
            o.i32(54 + 2 * stage + l).u8(stage == 1 ? 120 : -1).u8(stage == 3 ? 1 : 0).u8(header)
                    .u16(stage == 3 ? 0 : -1);
            // List 1: one entry, option 0.
            o.u8(1).u8(0);
            if (stage == 4)
            {
                // List 2: items 0, 1 and 2, all three shop items of stage 4.
                o.u8(3).u8(0).u8(1).u8(2);
            }
            else
            {
                o.u8(1).u8(0);
            }
        }
        return o.toByteArray();
    }

    /**
     * Level header: unit defs, queue size 3, arrival delay 3..6 s, target 20 points (a group pays 10-15),
     * rate, wave of unit types, script: with texts, one record for every character, a speech packet of
     * the player for each text, 2 s each. The tutorial's has two; the second one queues its customer
     */
    static byte[] header(int units, int[] wave, int[] texts)
    {
        // Queue 3, arrival delay 3..6 s, target 20, rate 1000, then the wave: one unit type per
        // byte.
        Out o = new Out().u8(units).u8(3).u8(3).u8(6).u16(20).u16(1000).u8(wave.length);
        for (int i = 0; i < wave.length; i++)
        {
            o.u8(wave[i]);
        }
        if (texts.length == 0)
        {
            // With no texts, one zero byte stands for "no script".
            return o.u8(0).toByteArray();
        }
        o.u8(1).u8(-1).u8(texts.length);
        for (int i = 0; i < texts.length; i++)
        {
            o.u8(0).u8(0).u16(texts[i]).u16(4);
        }
        return o.toByteArray();
    }

    /**
     * Layout (map 240x200 px): spawn, one region, a table template with two seats, then the objects
     * queue, table, dish counter (type 1), preparation point (type 2, target the counter) and drop point
     * (type 3), and four walls round the room. With extras: two type-7 objects (sheet 32, anim 0), a
     * type-8 object (sheet 33, anim 0 looping, its marker anchor, the 1-px hit box), a static prop
     * (sheet 34 frame 0, 16 px deep) and a decoration (sheet 68 anim 1 once, again every 2 s)
     */
    static byte[] layout(boolean extras)
    {
        // The first u16 holds the base flags; layoutShop sets flag 1 here.
        Out o = new Out().u16(0).u8(0).u8(0);
        o.u8(1).u16(120).u16(170).u8(2);
        // One region covering the whole 240x200 map.
        o.u8(1).u16(0).u16(0).u16(240).u16(200);
        // One table template: two seats, 20 px left and right of the table.
        o.u8(1).u8(2).u16(-20).u16(0).u8(0).u8(0).u16(20).u16(0).u8(1).u8(0);
        o.u8(31).u8(0).u8(1).u8(-1);
        // Object indices are referenced elsewhere: type 2's counter target and door targets.
        // Adding or reordering objects shifts those targets.
        int objects = extras ? 8 : 5;
        // Object count, then prop, decor and decoration counts, then one option byte per object,
        // where -1 means always present.
        o.u8(objects).u8(extras ? 1 : 0).u8(0).u8(extras ? 1 : 0);
        for (int i = 0; i < objects; i++)
        {
            o.u8(-1);
        }
        // type, zone x, y, w, h (where the player stands to use it), position x, y
        o.u8(4).u16(16).u16(120).u16(48).u16(72).u16(40).u16(180).u8(0).u8(-24);
        // Template 0 and no flag entries; layoutShop's first table fills both.
        o.u8(0).u16(88).u16(56).u16(64).u16(56).u16(120).u16(80).u16(120).u16(80).u8(0).u8(0);
        o.u8(1).u16(184).u16(16).u16(56).u16(48).u16(212).u16(40);
        // The last byte is the preparation point's counter: object 2.
        o.u8(2).u16(184).u16(80).u16(56).u16(48).u16(212).u16(104).u8(2);
        o.u8(3).u16(184).u16(144).u16(56).u16(56).u16(212).u16(172);
        if (extras)
        {
            // type 7: sprite, anim, three unused bytes, no shape
            o.u8(7).u16(16).u16(32).u16(32).u16(32).u16(32).u16(64).u8(32).u8(0).u8(0).u8(0).u8(0).u8(-1);
            // a second type 7, which keeps its slot but is not used
            o.u8(7).u16(56).u16(32).u16(32).u16(32).u16(72).u16(64).u8(32).u8(0).u8(0).u8(0).u8(0).u8(-1);
            // type 8: sprite, anim, loops, marker x, y, no shape, hit-box mode
            o.u8(8).u16(16).u16(64).u16(40).u16(40).u16(36).u16(100).u8(33).u8(0).u8(0).u16(36).u16(76).u8(-1)
                    .u8(1);
            // prop: option, then x, y, depth, sprite, frame
            o.u8(-1).u16(150).u16(140).u16(16).u8(34).u8(0);
            // decoration: option, x, y, depth offset, sprite, anim, loops, replay period (s), no shape, hit-box mode
            o.u8(-1).u16(60).u16(150).u16(0).u8(68).u8(1).u8(1).u8(2).u8(-1).u8(0);
        }
        // The byte before the walls; layoutShop writes it as well.
        o.u8(0);
        // own walls: one part of four points
        o.u8(1).u8(4);
        wall(o, 8, 8, 232, 192);
        return o.toByteArray();
    }

    /** One wall part: the four corners of a room, each with the unit direction to the next */
    static void wall(Out o, int x0, int y0, int x1, int y1)
    {
        // Corners run clockwise, each with the unit direction to the next corner (4096 = 1): along
        // the top +x, down the right +y, back along the bottom -x, up the left -y.
        o.u8(4).u16(x0).u16(y0).u16(4096).u16(0).u16(x1).u16(y0).u16(0).u16(4096);
        o.u16(x1).u16(y1).u16(-4096).u16(0).u16(x0).u16(y1).u16(0).u16(-4096);
    }

    /**
     * Two rooms side by side (map 480x200, image 3 the second), each a region with its walls, joined
     * by a door (type 5) in each one's top wall, whose target is the other door: going through puts
     * the player 24 px below it. Room 1 holds spawn 0, the line and the table, room 2 spawn 1, the
     * dish counter, the preparation point and the drop point. Two background decor boxes (sheet 37)
     * mark the doors
     */
    static byte[] layoutRooms()
    {
        Out o = new Out().u16(0).u8(0).u8(0);
        // Spawn 0 is in room 1 at (120, 170) and spawn 1 in room 2 at (360, 170).
        o.u8(2).u16(120).u16(170).u8(2).u16(360).u16(170).u8(2);
        // The second region starts at x 240 and matches image 3's offset box.
        o.u8(2).u16(0).u16(0).u16(240).u16(200).u16(240).u16(0).u16(240).u16(200);
        o.u8(1).u8(2).u16(-20).u16(0).u8(0).u8(0).u16(20).u16(0).u8(1).u8(0);
        o.u8(31).u8(0).u8(1).u8(-1);
        // Seven objects, no props, two decor boxes and no decorations, then seven "always present"
        // option bytes.
        o.u8(7).u8(0).u8(2).u8(0);
        for (int i = 0; i < 7; i++)
        {
            o.u8(-1);
        }
        o.u8(4).u16(16).u16(120).u16(48).u16(72).u16(40).u16(180).u8(0).u8(-24);
        o.u8(0).u16(88).u16(56).u16(64).u16(56).u16(120).u16(80).u16(120).u16(80).u8(0).u8(0);
        // doors: zone, position, target object, offset x, y
        o.u8(5).u16(192).u16(8).u16(32).u16(24).u16(208).u16(12).u8(3).u16(0).u16(24);
        // Object 3 leads back to object 2; the 24 px offset keeps the player out of the target
        // door's zone on arrival.
        o.u8(5).u16(248).u16(8).u16(32).u16(24).u16(264).u16(12).u8(2).u16(0).u16(24);
        o.u8(1).u16(424).u16(16).u16(48).u16(48).u16(452).u16(40);
        // The counter here is object 4, after the two doors.
        o.u8(2).u16(424).u16(80).u16(48).u16(48).u16(452).u16(104).u8(4);
        o.u8(3).u16(424).u16(144).u16(48).u16(48).u16(452).u16(172);
        // decor: options, then x, y, sprite, frame
        o.u8(-1).u8(-1).u16(200).u16(0).u8(37).u8(0).u16(256).u16(0).u8(37).u8(0);
        o.u8(0);
        // Two wall parts with 8 points in total; the point count must equal four per wall() call.
        o.u8(2).u8(8);
        wall(o, 8, 8, 232, 192);
        wall(o, 248, 8, 472, 192);
        return o.toByteArray();
    }

    /**
     * One room (map 240x200) for the shop's effects and the reactions. Flag 1 is a base flag. The
     * first table (template 1, 4 seats: room for two groups) has the flag entry 1 with value 1, which
     * customer type 0's trait matches; a second table (2 seats) is there only with option 1; a type-6
     * object hands out the special item (sheet 35, frames 0-2 by the count left; sheet 36 carried)
     */
    static byte[] layoutShop()
    {
        // Base flag 1 is set for this layout.
        Out o = new Out().u16(1).u8(0).u8(0);
        o.u8(1).u16(150).u16(124).u8(2);
        o.u8(1).u16(0).u16(0).u16(240).u16(200);
        // Two templates: 0 with two seats, 1 with four seats at -24, -8, 8 and 24 px.
        o.u8(2).u8(2).u16(-20).u16(0).u8(0).u8(0).u16(20).u16(0).u8(1).u8(0);
        o.u8(31).u8(0).u8(1).u8(-1);
        o.u8(4).u16(-24).u16(0).u8(0).u8(0).u16(-8).u16(0).u8(0).u8(0).u16(8).u16(0).u8(1).u8(0).u16(24).u16(0)
                .u8(1).u8(0);
        o.u8(31).u8(0).u8(1).u8(-1);
        o.u8(7).u8(0).u8(0).u8(0);
        // Object 5, the second table, is only present with option 1; all the others always are.
        o.u8(-1).u8(-1).u8(-1).u8(-1).u8(-1).u8(1).u8(-1);
        o.u8(4).u16(16).u16(120).u16(48).u16(72).u16(40).u16(180).u8(0).u8(-24);
        // Template 1, one flag entry: flag 1 with value 1.
        o.u8(0).u16(88).u16(56).u16(64).u16(56).u16(120).u16(80).u16(120).u16(80).u8(1).u8(1).u16(1).u8(1);
        o.u8(1).u16(184).u16(16).u16(56).u16(48).u16(212).u16(40);
        o.u8(2).u16(184).u16(80).u16(56).u16(48).u16(212).u16(104).u8(2);
        o.u8(3).u16(184).u16(144).u16(56).u16(56).u16(212).u16(172);
        // The second table uses the two-seat template 0 and has no flag entries.
        o.u8(0).u16(28).u16(16).u16(48).u16(48).u16(52).u16(40).u16(52).u16(40).u8(0).u8(0);
        o.u8(6).u16(96).u16(144).u16(48).u16(40).u16(120).u16(164).u8(35).u8(0).u8(1).u8(2).u8(36);
        o.u8(0).u8(1).u8(4);
        wall(o, 8, 8, 232, 192);
        return o.toByteArray();
    }

    /**
     * Unit defs: one customer type, a group of two on sheet 8. Bill 10 + tip 5, 20 s a heart, reads
     * the menu 3 s, eats 5 s, order icon = sheet 27 anim 0. With pair, type 0 has trait bit 1 and is
     * strong against a second type: the same group in sheet 8's grey and light palettes, order icon
     * anim 1, trait bit 2, weak against type 0
     */
    static byte[] unitDefs(boolean pair)
    {
        // Type count, then bill 10, tip 5, group size 2, sheet 8 with palette 0, order icon on
        // sheet 8 anim 1.
        Out o = new Out().u8(pair ? 2 : 1).i32(10).u16(5).u8(2).u8(8).u8(0).u8(8).u8(1);
        // 20 s a heart, reads 3 s, eats 5 s, order icon anim 0, trait bits (1 only with pair),
        // then 0.
        o.u8(20).u8(3).u8(5).u8(0).i32(pair ? 1 : 0).i32(0);
        if (!pair)
        {
            // One type: its matchup bytes stay 0, followed by 20 zero bytes.
            return o.u8(0).u8(0).bytes(new byte[20]).toByteArray();
        }
        o.u8(1).u8(1).u8(0).bytes(new byte[20]);
        // The second type: same bill, tip and size, palettes 2 and 3 of sheet 8.
        o.i32(10).u16(5).u8(2).u8(8).u8(2).u8(8).u8(3);
        o.u8(20).u8(3).u8(5).u8(1).i32(2).i32(0).u8(0).u8(1).u8(0);
        return o.bytes(new byte[20]).toByteArray();
    }

    // ---------------------------------------------------------------- more games

    static byte[][] igp()
    {
        // A sheet, a font, its map with line height 10, and texts "I0".."I20".
        return new byte[][] {uniform(LIGHT, 8, 8, false, 8, 1, 8), font(5, 8), fontMap(10), texts("I", 21)};
    }

    static byte[][] igpImages()
    {
        byte[][] s = new byte[17][];
        for (int id = 0; id < 17; id++)
        {
            s[id] = id >= 1 && id <= 3 || id == 16 ? image(PANEL, 100, 60) : image(0xff70a0c0, 16, 16);
        }
        return s;
    }

    // ---------------------------------------------------------------- self-check

    /** Reads every pack back: entry count, sizes against the part file, sprites and text tables parse */
    static void check(File dir) throws Exception
    {
        String[] names = {"misc", "sprite", "image", "sound", "level", "igp", "igp_img"};
        // These counts must follow the generators: changing an entry count in one place only fails
        // the build.
        int[] counts = {10, 72, 48, 19, 57, 4, 17};
        for (int p = 0; p < names.length; p++)
        {
            byte[] fat = read(new File(dir, names[p] + ".fat"));
            byte[] part = read(new File(dir, names[p] + ".0"));
            int n = fat[0] & 255, at = 0;
            // Checks the entry count and the single-part byte just after the sizes.
            need(n == counts[p] && fat[1 + 4 * n] == 1, names[p] + ".fat");
            for (int i = 0; i < n; i++)
            {
                int size = le(fat, 1 + 4 * i, 4);
                need(size > 0, names[p] + " entry " + i + " empty");
                // Sprite blobs are every entry of sprite, image and igp_img, and igp's first two;
                // other entries are only checked for size.
                boolean sprite = names[p].startsWith("sprite") || names[p].startsWith("image")
                        || names[p].equals("igp_img") || names[p].equals("igp") && i < 2;
                if (sprite)
                {
                    need(spriteEnd(part, at) == at + size, names[p] + " sprite " + i);
                }
                at += size;
            }
            // The sizes must add up to exactly the part file's length.
            need(at == part.length, names[p] + ".0 size");
        }
    }

    /** Walks one sprite blob; returns where it ends */
    static int spriteEnd(byte[] b, int at)
    {
        need(b[at] == 'P' && b[at + 1] == 'S' && b[at + 2] == 1, "sprite magic");
        at += 4 + 4 * (b[at + 3] & 255);
        int modules = le(b, at, 2);
        for (int i = 0; i < modules; i++)
        {
            // Every module must be at least 1x1 px.
            need(le(b, at + 2 + 4 * i, 2) > 0 && le(b, at + 4 + 4 * i, 2) > 0, "empty module");
        }
        at += 2 + 4 * modules;
        int frames = le(b, at, 2);
        at += 2;
        for (int i = 0; i < frames; i++)
        {
            int parts = b[at++] & 255;
            for (int k = 0; k < parts; k++, at += 7)
            {
                // The module id is the first field of each 7-byte part.
                need(le(b, at, 2) < modules, "module id");
            }
        }
        int anims = le(b, at, 2);
        at += 2;
        for (int i = 0; i < anims; i++)
        {
            int len = le(b, at, 2);
            for (int k = 0; k < len; k++)
            {
                // The frame id is the first field of each 5-byte anim frame record.
                need(le(b, at + 2 + 5 * k, 2) < frames, "frame id");
            }
            at += 2 + 5 * len;
        }
        return at;
    }

    static int le(byte[] b, int at, int n)
    {
        int v = 0;
        for (int i = n - 1; i >= 0; i--)
        {
            // Builds the value from the last byte down, so it is unsigned: a u16 of -20 reads back
            // as 65516.
            v = v << 8 | b[at + i] & 255;
        }
        return v;
    }

    static byte[] read(File f) throws Exception
    {
        byte[] b = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        in.readFully(b);
        in.close();
        return b;
    }

    static void need(boolean ok, String what)
    {
        if (!ok)
        {
            throw new IllegalStateException("pack check failed: " + what);
        }
    }
}
