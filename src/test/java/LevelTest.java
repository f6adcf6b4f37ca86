import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One level of stage 0 played with keys from the MIDlet's start: a customer group from its arrival to its leaving. */
public class LevelTest
{
    /** The action key 5 would take now (after any popup is closed). */
    static int action() throws Throwable
    {
        // Popups are closed first, and 2 frames let highlightIndex follow the player's spot.
        Play.closePopups();
        Emu.frames(2);
        return Play.actorStatic("highlightIndex");
    }

    @Test
    public void aGroupArrivesIsSeatedServedPaysAndLeaves() throws Throwable
    {
        Play.toLevel(false);
        // The first arrival waits 3.0 s; shortened.
        Emu.set("arrivalTimer", 0);
        Play.waitFor("a group in the line", 3000, () -> Play.field(Play.unit(0), "state") == 1);
        // Group states used here: 1 in the line, 2 follows, 3 seated, 4 orders, 5 waits, 6 eats, 7
        // pays, 0 gone.
        final Object group = Play.unit(0);
        int[] g = Play.data(group);

        // Walls hold the player back at its radius (5.25 px) from them: the room's left wall is at x 8.
        Play.walkToObject(4);
        // A hint popup that opens on the way stops the walk: closed, and the key held again.
        for (int x = -1, i = 0; i < 100 && (x != Play.px("x") || Play.state() != 50); i++)
        {
            Play.closePopups();
            x = Play.px("x");
            Emu.key('4', true);
            Emu.frames(10);
            Emu.key('4', false);
        }
        // 8 px wall plus the 5.25 px radius is 13.25, and the shift to whole pixels gives 13.
        assertEquals("stopped at the wall", 13, Play.px("x"));

        // To the line, take the group: it follows.
        Play.walkToObject(4);
        assertEquals("at the line", 10, action());
        Play.act();
        assertEquals("the group follows", 2, Play.field(group, "state"));

        // To the table, seat the group: it reads the menu.
        Play.walkToObject(0);
        assertEquals("seat action at the table", 0, action());
        Play.act();
        assertEquals("seated", 3, Play.field(group, "state"));
        // data[4] holds the seated group's table, an index into objectData.
        int table = g[4];
        assertTrue(table >= 0);
        g[6] = 1;
        Play.waitFor("the group to order", 2000, () -> Play.field(group, "state") == 4);

        // Take the order: the player carries a slip.
        assertEquals("take-order action", 1, action());
        Play.act();
        assertEquals(5, Play.field(group, "state"));
        int[] player = Play.data(Play.actor("player"));
        // player[8] is what the player carries: 3 a slip, 1 dishes, 0 nothing.
        assertEquals("carrying an order slip", 3, player[8]);

        // Hand it to the preparation point; the dishes come out on its counter.
        Play.walkToObject(2);
        assertEquals("hand-in action", 5, action());
        Play.act();
        assertEquals(0, player[8]);
        final int[] prep = Play.data(((Object[]) Emu.get("typeTwoActors"))[0]);
        final int[] counter = Play.data(((Object[]) Emu.get("typeOneActors"))[0]);
        // Only the first dish slot's flag is set, and one dish is enough for the wait.
        prep[22] = 1;
        Play.waitFor("dishes on the counter", 2000, () -> counter[10] >= 0);

        Play.walkToObject(1);
        assertEquals("pick-up action", 6, action());
        Play.act();
        assertEquals("carrying dishes", 1, player[8]);

        // Deliver: the group eats, then wants to pay.
        Play.walkToObject(0);
        assertEquals("deliver action", 2, action());
        Play.act();
        assertEquals("eating", 6, Play.field(group, "state"));
        assertEquals(0, player[8]);
        g[6] = 1;
        Play.waitFor("the bill", 2000, () -> Play.field(group, "state") == 7);

        // It pays and leaves its dishes on the seats.
        int points = Emu.getInt("score");
        assertEquals("pay action", 3, action());
        Play.act();
        assertEquals("gone", 0, Play.field(group, "state"));
        assertTrue("paid", Emu.getInt("score") > points);
        int[][] objects = (int[][]) Emu.get("objectData");
        // objectData[table][21] is 1 while dishes are left at that table.
        assertEquals("dishes left on its seat", 1, objects[table][21]);
        assertEquals("clear action", 4, action());
        Play.act();
        assertEquals(0, objects[table][21]);
        // Type 3 is where cleared dishes are dropped.
        Play.walkToObject(3);
        assertEquals("drop action", 7, action());
        Play.act();
        assertEquals("hands free", 0, player[8]);
    }
}
