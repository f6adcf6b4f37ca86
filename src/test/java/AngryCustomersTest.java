import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Customers who wait too long, from the MIDlet's start: each group whose patience runs out at its table leaves with a
 * fine and a bite out of the player's life (two bites cost a life); the wave gone below the target, the results offer
 * to play the level again.
 */
public class AngryCustomersTest
{
    @Test
    public void impatientGroupsLeaveAngryCostALifeAndTheLevelIsOfferedAgain() throws Throwable
    {
        Play.toLevel(false);
        int wave = ((int[]) Emu.get("waveUnits")).length;
        int[] player = Play.data(Play.actor("player"));
        // With 3 lives, player[8 + lives] is player[11], the value of one full life.
        int health = player[11];
        for (int n = 0; n < wave; n++)
        {
            Play.waitFor("a group in the line", 8000, () -> {
                // Zeroing the timer brings the next group without waiting.
                if (Emu.getInt("arrivalTimer") > 0)
                {
                    Emu.set("arrivalTimer", 0);
                }
                for (int i = 0; i < 10; i++)
                {
                    if (Play.field(Play.unit(i), "state") == 1)
                    {
                        return true;
                    }
                }
                return false;
            });
            // Object 4 then act takes the waiting group; state 2 means it follows.
            Play.walkToObject(4);
            Play.act();
            Object group = null;
            for (int i = 0; i < 10; i++)
            {
                if (Play.field(Play.unit(i), "state") == 2)
                {
                    group = Play.unit(i);
                }
            }
            final Object seated = group;
            // Object 0 seats the following group.
            Play.walkToObject(0);
            int points = Emu.getInt("score");
            int lives = Play.actorStatic("lives");
            Play.act();
            // Reading the menu, then a heart lost every 1/64 s instead of every 20 s.
            int[] g = Play.data(seated);
            g[6] = 1;
            g[1] = 64;
            Play.waitFor("the group to leave", 3000, () -> Play.field(seated, "state") == 0);
            assertTrue("fined", Emu.getInt("score") < points);
            // Even groups take the first half of a life; odd ones the second, which costs the
            // life.
            if (n % 2 == 0)
            {
                assertEquals("half a life", health / 2, player[8 + lives]);
            }
            else
            {
                assertEquals("a life lost", lives - 1, Play.actorStatic("lives"));
            }
        }
        assertTrue(Emu.getInt("score") < Emu.getInt("targetScore"));

        // The level ends below its target: the results offer it again (first choice), from its briefing.
        Play.waitFor("the level end", 3000, () -> {
            // Keeps the hover on the first result choice.
            if (Emu.getInt("hoverSlot") > 1)
            {
                Emu.set("hoverSlot", 1);
            }
            return Play.state() == 60;
        });
        Object body = ((Object[]) Emu.cls("Actor").getField("sprites").get(Play.actor("player")))[0];
        assertEquals("lose anim", 27, Emu.cls("Sprite2").getField("currentAnim").getInt(body));
        Emu.pressUntil(52, '5', 10);
        // Bounded so the test fails at waitState instead of hanging.
        for (int i = 0; i < 12 && Play.state() == 52; i++)
        {
            Emu.press('5');
        }
        Emu.waitState(51, 3000);
        assertEquals("lives back", 3, Play.actorStatic("lives"));
        assertEquals("points back", 0, Emu.getInt("score"));
    }
}
