/**
 * Playing hands for the level tests: menus walked with keys to a level, the player walked to a map point by holding
 * a direction key (Emu.key), popups closed, actors read by reflection.
 */
class Play
{
    static int state() throws Exception
    {
        return Emu.getInt("state");
    }

    /** From the MIDlet's start through the menus to level play (state 50): the tutorial, or stage 0 level 1. */
    static void toLevel(boolean tutorial) throws Throwable
    {
        Emu.toNewGame(0);
        if (!tutorial)
        {
            // The second answer to the tutorial question: level 1, back on the level screen.
            Emu.frames(5);
            // 8 then 5 takes the second answer to the tutorial question.
            Emu.press('8');
            Emu.press('5');
            Emu.waitState(13, 3000);
        }
        toPlay();
    }

    /** From the world map's menu: its start entry, then the briefing (and any script, skipped) to play. */
    static void startLevel() throws Throwable
    {
        toBriefing();
        toPlay();
    }

    /** From the world map's menu: its start entry, through the level's loading to its briefing. */
    static void toBriefing() throws Throwable
    {
        // Cursor 0 is the start entry. At most 5 presses of 2.
        for (int i = 0; i < 5 && Emu.getInt("cursor") != 0; i++)
        {
            Emu.press('2');
        }
        Emu.press('5');
        // 20 s, as the level loads first.
        Emu.waitState(51, 20000);
    }

    static void toPlay() throws Throwable
    {
        // At most 80 rounds, 8 frames apart. State 56 takes the left soft key, any other 5.
        for (int i = 0; i < 80 && state() != 50; i++)
        {
            int s = state();
            Emu.press(s == 56 ? -6 : '5');
            Emu.frames(8);
        }
        Emu.waitState(50, 3000);
    }

    /** Takes the group highlighted in the line and seats it at the first table; returns it. */
    static Object seatFromLine() throws Throwable
    {
        walkToObject(4);
        act();
        // Read right after taking, while the group still follows.
        Object group = following();
        walkToObject(0);
        act();
        return group;
    }

    /** The group that follows the player, or null. */
    static Object following() throws Exception
    {
        // The level has 10 units. State 2 is the following group.
        for (int i = 0; i < 10; i++)
        {
            if (field(unit(i), "state") == 2)
            {
                return unit(i);
            }
        }
        return null;
    }

    /**
     * The actor is a static of GameCanvas, named by the field.
     */
    static Object actor(String field) throws Exception
    {
        return Emu.get(field);
    }

    static Object unit(int i) throws Exception
    {
        return ((Object[]) Emu.get("units"))[i];
    }

    static int field(Object actor, String name) throws Exception
    {
        return Emu.cls("Actor").getField(name).getInt(actor);
    }

    static int[] data(Object actor) throws Exception
    {
        return (int[]) Emu.cls("Actor").getField("data").get(actor);
    }

    static int actorStatic(String name) throws Exception
    {
        // A static of class Actor, not GameCanvas.
        return ((Number) Emu.get("Actor", name)).intValue();
    }

    /** Player position in map pixels (y without the HUD). */
    static int px(String axis) throws Exception
    {
        // Positions hold 9 fraction bits, 512 per pixel. For example, 6912 >> 9 is 13.
        return field(actor("player"), axis) >> 9;
    }

    /** Closes the tutorial or hint popups (state 58) with key 5 until play (state 50) goes on. */
    static void closePopups() throws Throwable
    {
        for (int i = 0; i < 20 && state() == 58; i++)
        {
            Emu.press('5');
            Emu.frames(5);
        }
        Emu.waitState(50, 3000);
    }

    /** Walks the player into the reach zone of the first object of a type (its centre, in map pixels). */
    static void walkToObject(int type) throws Throwable
    {
        // One type per object index. The tests use 0 table, 1 counter, 2 preparation point, 3 dish
        // drop, 4 line.
        byte[] types = (byte[]) Emu.get("objectTypes");
        for (int k = 0; k < types.length; k++)
        {
            if (types[k] == type)
            {
                walkToZone(k);
                return;
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    /** Walks the player to the centre of object k's reach zone. */
    static void walkToZone(int k) throws Throwable
    {
        int[] b = ((int[][]) Emu.get("objectBounds"))[k];
        // b holds x, y, width, height in the same fixed point. + binds before >>, so (10240 +
        // (8192 >> 1)) >> 9 is 28.
        walkTo(b[0] + (b[2] >> 1) >> 9, b[1] + (b[3] >> 1) >> 9);
    }

    /** Walks the player to map pixel (x, y): first along y, then along x, holding the direction keys. */
    static void walkTo(int x, int y) throws Throwable
    {
        walkAxis("y", y, '2', '8');
        walkAxis("x", x, '4', '6');
        closePopups();
    }

    static void walkAxis(String axis, int target, int less, int more) throws Throwable
    {
        long end = System.currentTimeMillis() + 10000;
        // Within 2 px counts as reached.
        while (Math.abs(px(axis) - target) > 2)
        {
            closePopups();
            // less is the key toward smaller values on the axis.
            int code = target < px(axis) ? less : more;
            Emu.key(code, true);
            try
            {
                // The key is held until the target is passed or play stops, for example when a
                // popup opens.
                while ((code == less ? px(axis) > target : px(axis) < target) && state() == 50)
                {
                    // 10 s per axis, counted across popups and retries.
                    if (System.currentTimeMillis() > end)
                    {
                        throw new AssertionError("the player did not reach " + axis + " " + target + " (at " + px(axis) + ")");
                    }
                    Thread.sleep(5);
                }
            }
            finally
            {
                // Released even on a timeout, so no held key keeps the player walking in later
                // steps.
                Emu.key(code, false);
            }
            // 3 frames let the release take effect before the state is read.
            Emu.frames(3);
            // Still in play means the walk ended by itself. It repeats only after a popup stopped
            // it.
            if (state() == 50)
            {
                break;
            }
        }
    }

    /** Presses key 5 in play, once no popup has opened for 4 frames (hints can follow each other a frame apart). */
    static void act() throws Throwable
    {
        // Closes popups and waits 4 frames again until no new hint has opened in between.
        do
        {
            closePopups();
            Emu.frames(4);
        }
        while (state() == 58);
        Emu.press('5');
    }

    static void waitFor(String what, long ms, Check check) throws Throwable
    {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok())
        {
            // Popups are closed while waiting, so the game goes on toward the check.
            if (state() == 58)
            {
                closePopups();
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    interface Check
    {
        boolean ok() throws Throwable;
    }
}
