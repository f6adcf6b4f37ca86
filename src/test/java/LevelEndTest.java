import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level end, from the MIDlet's start: the whole wave served with keys, the win anim, the results with their rating, the next level on the map. */
public class LevelEndTest
{
    /**
     * Returns the first of the 10 units in the status, or -1 if none is.
     */
    static int groupIn(int status) throws Throwable
    {
        for (int i = 0; i < 10; i++)
        {
            if (Play.field(Play.unit(i), "state") == status)
            {
                return i;
            }
        }
        return -1;
    }

    /** Takes a group from the line and serves it until it has paid (its dishes stay on the seats). */
    static void serveNext() throws Throwable
    {
        Play.waitFor("a group in the line", 8000, () -> {
            if (Emu.getInt("arrivalTimer") > 0)
            {
                // Zeroed so the next group arrives now instead of after its delay.
                Emu.set("arrivalTimer", 0);
            }
            return groupIn(1) >= 0;
        });
        final Object group = Play.seatFromLine();
        final int[] g = Play.data(group);
        // Set to 1 before each wait on the group's next state, as in LevelTest.
        g[6] = 1;
        Play.waitFor("the order", 3000, () -> Play.field(group, "state") == 4);
        Play.act();
        Play.walkToObject(2);
        Play.act();
        final int[] prep = Play.data(((Object[]) Emu.get("typeTwoActors"))[0]);
        final int[] counter = Play.data(((Object[]) Emu.get("typeOneActors"))[0]);
        // Every dish slot 4 to 12 that holds a dish (non-negative) gets its flag at 22 + i. All of
        // the order's dishes come out, not only the first.
        for (int i = 0; i < 9; i++)
        {
            if (prep[4 + i] >= 0)
            {
                prep[22 + i] = 1;
            }
        }
        // counter[10] is non-negative once a dish is on the counter.
        Play.waitFor("the dishes", 3000, () -> counter[10] >= 0);
        Play.walkToObject(1);
        Play.act();
        Play.walkToObject(0);
        Play.act();
        g[6] = 1;
        Play.waitFor("the bill", 3000, () -> Play.field(group, "state") == 7);
        Play.act();
        assertEquals("paid and gone", 0, Play.field(group, "state"));
    }

    @Test
    public void theWaveServedEndsTheLevelWithARatingAndOpensTheNext() throws Throwable
    {
        Play.toLevel(false);
        // The wave's length is the number of groups to serve.
        int wave = ((int[]) Emu.get("waveUnits")).length;
        for (int n = 0; n < wave; n++)
        {
            serveNext();
        }
        int target = Emu.getInt("targetScore");
        assertTrue("points " + Emu.getInt("score") + " reach the target " + target, Emu.getInt("score") >= target);

        // The last group gone starts the 3-s level end (shortened), then the win anim.
        Play.waitFor("the level end", 3000, () -> {
            // hoverSlot is capped at 1 each poll, which shortens the level end.
            if (Emu.getInt("hoverSlot") > 1)
            {
                Emu.set("hoverSlot", 1);
            }
            return Play.state() == 60;
        });
        Object body = ((Object[]) Emu.cls("Actor").getField("sprites").get(Play.actor("player")))[0];
        assertEquals("win anim", 26, Emu.cls("Sprite2").getField("currentAnim").getInt(body));
        // 52 is the results screen.
        Emu.pressUntil(52, '5', 10);

        // Results: each key 5 reveals the next row; the rating is kept as the level's best.
        for (int i = 0; i < 12 && Play.state() == 52; i++)
        {
            Emu.press('5');
        }
        Emu.waitState(13, 5000);
        byte[][] best = (byte[][]) Emu.get("bestTimes");
        // The level won is stage 0's first, whose best is row 0 of the table.
        assertTrue("a rating of 1 to 5 stars", best[0][1] >= 1 && best[0][1] <= 5);
        assertEquals("the next stage", 1, Emu.getInt("worldIndex"));
        assertEquals("its first level", 0, Emu.getInt("levelIndex"));
    }
}
