import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial level, from the MIDlet's start: its script queues one group; each step's popup opens once the player has
 * done what the step before asked (follow, seat, order, prepare, carry, eat, dishes left, carry them); the group
 * served and gone, the tutorial ends on the level screen with the next level.
 */
public class TutorialTest
{
    static int step() throws Exception
    {
        return Emu.getInt("tutorialStep");
    }

    @Test
    public void theTutorialStepsFollowTheServiceToTheNextLevel() throws Throwable
    {
        Play.toLevel(true);
        assertTrue(((Boolean) Emu.get("tutorialActive")).booleanValue());
        // Unit 0 is the group the script queues.
        Play.waitFor("the script's group", 3000, () -> Play.field(Play.unit(0), "state") == 1);
        final Object group = Play.seatFromLine();
        final int[] g = Play.data(group);
        // Seating the group shows the popups up to 'seat it'.
        assertTrue("steps up to 'seat it' shown", step() >= 3);
        g[6] = 1;
        Play.waitFor("the order", 3000, () -> Play.field(group, "state") == 4);
        Play.act();
        Play.walkToObject(2);
        Play.act();
        final int[] prep = Play.data(((Object[]) Emu.get("typeTwoActors"))[0]);
        final int[] counter = Play.data(((Object[]) Emu.get("typeOneActors"))[0]);
        prep[22] = 1;
        // counter[10] stays negative until the dishes arrive.
        Play.waitFor("the dishes", 3000, () -> counter[10] >= 0);
        assertTrue("step 'collect the dishes' reached", step() >= 6);
        Play.walkToObject(1);
        Play.act();
        Play.walkToObject(0);
        Play.act();
        g[6] = 1;
        Play.waitFor("the bill", 3000, () -> Play.field(group, "state") == 7);
        Play.act();
        Play.act();
        assertTrue("step 'take the dirty dishes away' reached", step() >= 9);
        // The last group gone, step 10 follows step 9 and the tutorial ends.
        for (int i = 0; i < 30 && Play.state() != 13; i++)
        {
            if (Play.state() == 58)
            {
                Emu.press('5');
            }
            Emu.frames(5);
        }
        // This also fails the test if the loop ran out before state 13.
        Emu.waitState(13, 3000);
        // Level 0 was the tutorial, so the next level is 1.
        assertEquals("the next level", 1, Emu.getInt("levelIndex"));
    }
}
