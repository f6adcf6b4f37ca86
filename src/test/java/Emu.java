import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless device, through its own class loader and with the
 * JAD, and reaches the running game's statics by reflection. Surefire forks a JVM per test class.
 */
public class Emu
{
    /**
     * The game's class loader, taken from its running MIDlet. It is null until then, and reset on
     * restart because a restarted MIDlet gets a new loader with fresh statics.
     */
    static ClassLoader loader;

    /**
     * Runs only once per JVM. Later calls return at once, even after the MIDlet has ended.
     */
    static synchronized void start() throws Exception
    {
        if (loader != null)
        {
            return;
        }
        // The emulator runs on its own thread so that the loop below can poll while it starts.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                org.microemu.app.Headless.main(new String[] {"--propertiesjad", "GloftPUBM.jad", "GloftPUBM"});
            }
        });
        // Daemon, so the emulator's thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        // Both checks are needed: the MIDlet exists before its canvas static is set. get returns
        // null until the MIDlet is there.
        while (MIDletBridge.getCurrentMIDlet() == null || get("GloftPUBM", "canvas") == null)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
    }

    static Class<?> cls(String name) throws Exception
    {
        // The loader is taken only from the game's MIDlet. After the game ends, the current MIDlet
        // is the emulator's launcher, whose loader is not the game's.
        if (loader == null && MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftPUBM"))
        {
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        // With a null loader, Class.forName looks only in the bootstrap loader, which does not
        // hold the game's classes.
        return Class.forName(name, true, loader);
    }

    static Field field(String className, String name) throws Exception
    {
        Field f = cls(className).getDeclaredField(name);
        // The game's fields may be private.
        f.setAccessible(true);
        return f;
    }

    static Object get(String className, String name) throws Exception
    {
        // Null before any MIDlet exists, so the polling in start does not fail on a missing
        // loader.
        if (MIDletBridge.getCurrentMIDlet() == null)
        {
            return null;
        }
        return field(className, name).get(null);
    }

    static Object get(String name) throws Exception
    {
        return get("GameCanvas", name);
    }

    static int getInt(String name) throws Exception
    {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception
    {
        field("GameCanvas", name).set(null, value);
    }

    /** Presses or releases a key on the game canvas (a walk holds a direction key down). */
    static void key(int keyCode, boolean pressed) throws Exception
    {
        Object canvas = get("GloftPUBM", "canvas");
        cls("GameCanvas").getMethod(pressed ? "keyPressed" : "keyReleased", int.class).invoke(canvas, keyCode);
    }

    /** Presses and releases a key on the game canvas, a few frames apart, as a hand would. */
    static void press(int keyCode) throws Exception
    {
        key(keyCode, true);
        // Two frames held, so the game's loop sees the key down before the release.
        frames(2);
        key(keyCode, false);
        frames(2);
    }

    /** Presses the key every half second until the game is in the state; fails after max presses. */
    static void pressUntil(int state, int keyCode, int max) throws Exception
    {
        // At most max presses. The state is checked again after 8 frames, so no extra press runs
        // past the target state.
        for (int i = 0; i < max && getInt("state") != state; i++)
        {
            frames(8);
            if (getInt("state") != state)
            {
                press(keyCode);
            }
        }
        waitState(state, 2000);
    }

    /** From the MIDlet's start to the main menu: sound prompt answered with its first entry, splash, menu. */
    static void toMenu() throws Exception
    {
        start();
        // 27 is the sound prompt, 26 the splash and 11 the main menu. The first two take 20 s, as
        // they include the start-up.
        waitState(27, 20000);
        press('5');
        waitState(26, 20000);
        press('5');
        waitState(11, 3000);
    }

    /** From the MIDlet's start through new game, character choice (0 or 1) and story to the tutorial question. */
    static void toNewGame(int character) throws Exception
    {
        toMenu();
        press('5');
        waitState(20, 3000);
        if (character == 1)
        {
            press('6');
        }
        press('5');
        waitState(22, 3000);
        // 28 is the tutorial question. Each story page takes one key 5, at most 12.
        pressUntil(28, '5', 12);
    }

    /**
     * From the world map's start entry: plays into the level, wins it with the in-level key combo that sets the time
     * to the target, and confirms the results until the given state (13, the map) shows.
     */
    static void winLevel(int until) throws Exception
    {
        press('5');
        finishLevel(until);
    }

    /** In the level or on its way there: wins it with the key combo and confirms the results until the state shows. */
    static void finishLevel(int until) throws Exception
    {
        // The combo is pressed only in play (state 50), at most 10 times. Other listed states are
        // confirmed with 5. The loop is bounded at 300 rounds of at least 5 frames each.
        int[] combo = {'#', '5', '1', '7', '9'};
        for (int i = 0, tries = 0; i < 300 && getInt("state") != until; i++)
        {
            int s = getInt("state");
            if (s == 50 && tries++ < 10)
            {
                for (int k = 0; k < combo.length; k++)
                {
                    press(combo[k]);
                }
            }
            else if (s == 51 || s == 56 || s == 58 || s == 52 || s == 62)
            {
                press('5');
            }
            frames(5);
        }
        waitState(until, 1000);
    }

    /** After the MIDlet has ended, starts it again as the emulator's launcher does: a new class loader, new statics. */
    static void restart() throws Exception
    {
        // initMIDlet is called by reflection on the emulator object.
        Object common = MIDletBridge.getMicroEmulator();
        common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, true);
        loader = null;
        long end = System.currentTimeMillis() + 20000;
        // The launcher stays the current MIDlet until the game's class shows again, and its canvas
        // comes after that.
        while (!MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftPUBM") || get("GloftPUBM", "canvas") == null)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("the MIDlet did not start again");
            }
            // Cleared each round, so the next lookup takes the loader of whichever game MIDlet is
            // current then.
            loader = null;
            Thread.sleep(50);
        }
    }

    /** From the main menu: the last entry, exit, confirmed with the left soft key; waits until the MIDlet ends. */
    static void exitFromMenu() throws Exception
    {
        press('2');
        press('5');
        waitState(15, 3000);
        // -6 is the left soft key, which confirms the exit.
        press(-6);
        waitEnded();
    }

    /** On the world map: dismisses the stage's intro lines and prompt until its start menu shows. */
    static void skipMapIntro() throws Exception
    {
        // subState 0 is the start menu. At most 20 presses.
        for (int i = 0; i < 20 && getInt("subState") != 0; i++)
        {
            press(-6);
        }
    }

    /**
     * From the MIDlet's start to the world map of the given stage: the main menu's key combo unlocks the options'
     * stage select, which picks it, and continue opens its map.
     */
    static void toStageMap(int stage) throws Exception
    {
        toMenu();
        // The combo unlocks stage select. Its last two 8s and 5 open the options (state 14).
        int[] keys = {'#', '9', '1', '3', '7', '8', '8', '5'};
        for (int i = 0; i < keys.length; i++)
        {
            press(keys[i]);
        }
        waitState(14, 3000);
        press('8');
        press('8');
        press('5');
        // 18 is the stage select. Each 8 moves one stage down from stage 0.
        waitState(18, 3000);
        for (int i = 0; i < stage; i++)
        {
            press('8');
        }
        press('5');
        waitState(14, 3000);
        // -7 goes back to the main menu, where 5 continues to the map (13).
        press(-7);
        waitState(11, 3000);
        press('5');
        waitState(13, 3000);
        skipMapIntro();
    }

    /** On the world map's menu: its shop entry (the second), opened. */
    static void toShop() throws Exception
    {
        // Cursor 1 is the shop entry. At most 5 presses.
        for (int i = 0; i < 5 && getInt("cursor") != 1; i++)
        {
            press('8');
        }
        press('5');
        waitState(12, 3000);
    }

    /** On the world map, with money enough: buys the first item of a shop category and goes back to the map. */
    static void buy(int category) throws Exception
    {
        set("totalMoney", 100);
        toShop();
        for (int i = 0; i < category; i++)
        {
            press('6');
        }
        press('5');
        // -7 leaves the shop for the map.
        press(-7);
        waitState(13, 3000);
    }

    /** Waits until the game's MIDlet has ended: the emulator then shows its own launcher. */
    static void waitEnded() throws Exception
    {
        // At most 100 frames, about 4.5 s.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftPUBM"); i++)
        {
            frames(1);
        }
        if (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftPUBM"))
        {
            throw new AssertionError("the MIDlet did not end");
        }
    }

    /** Waits while the frame loop runs n frames of 40 ms. */
    static void frames(int n) throws Exception
    {
        // 45 ms each, 5 more than a 40 ms frame, so at least n frames have passed. For example,
        // frames(8) sleeps 360 ms.
        Thread.sleep(45L * n);
    }

    static void waitState(int state, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (getInt("state") != state)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("state " + getInt("state") + " did not become " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Calls a static method of the game on its display thread, between two frames, and returns its result. */
    static Object call(final String className, final String name, final Object... args) throws Exception
    {
        // Slot 0 holds the result and slot 1 any throwable from the call.
        final Object[] result = new Object[2];
        Runnable r = new Runnable()
        {
            public void run()
            {
                try
                {
                    for (Method m : cls(className).getDeclaredMethods())
                    {
                        // Methods are matched by name and argument count only.
                        if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                        {
                            m.setAccessible(true);
                            result[0] = m.invoke(null, args);
                        }
                    }
                }
                catch (Throwable e)
                {
                    result[1] = e;
                }
                // The caller holds this monitor from before callSerially until wait releases it,
                // so this notify cannot come before the wait.
                synchronized (result)
                {
                    result.notify();
                }
            }
        };
        synchronized (result)
        {
            Object display = get("GloftPUBM", "display");
            display.getClass().getMethod("callSerially", Runnable.class).invoke(display, r);
            // At most 5 s. On a timeout, slot 0 is still null and null is returned.
            result.wait(5000);
        }
        if (result[1] != null)
        {
            throw new AssertionError(result[1]);
        }
        return result[0];
    }
}
