import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stage 4's two customer types at a table for two groups, from the MIDlet's start: type 0 is strong against type 1
 * and likes the table's trait. Bringing a type-0 group to a type-1 group shows the reactions to come, and seating it
 * gives them: glad (matchup and trait) for the newcomer, cross for the group already there, which loses a heart.
 */
public class ReactionsTest
{
    static int icon(Object group) throws Exception
    {
        // -1 when the group's first sprite is hidden, else that sprite's anim.
        Object part = ((Object[]) Emu.cls("Actor").getField("sprites").get(group))[0];
        return Emu.cls("Sprite2").getField("visible").getBoolean(part) ? Emu.cls("Sprite2").getField("currentAnim").getInt(part) : -1;
    }

    /** At the line: key 5 until the group of the type follows (each press swaps the following group). */
    static Object take(int type) throws Throwable
    {
        Play.walkToObject(4);
        // At most 4 presses. data[3] is the group's type.
        for (int i = 0; i < 4 && (Play.following() == null || Play.data(Play.following())[3] != type); i++)
        {
            Play.act();
        }
        assertEquals(type, Play.data(Play.following())[3]);
        return Play.following();
    }

    @Test
    public void typesReactToEachOtherAndToTheTableTraitBeforeAndAfterSeating() throws Throwable
    {
        Emu.toStageMap(4);
        Play.startLevel();
        Play.waitFor("both groups in the line", 15000, () -> {
            // The arrival timer is zeroed on each poll until both groups stand in the line.
            if (Emu.getInt("arrivalTimer") > 0)
            {
                Emu.set("arrivalTimer", 0);
            }
            return Play.field(Play.unit(0), "state") == 1 && Play.field(Play.unit(1), "state") == 1;
        });
        // The weak group is seated first, so the strong one comes to a table already in use.
        Object weak = take(1);
        Play.walkToObject(0);
        Play.act();
        assertEquals(3, Play.field(weak, "state"));
        int[] w = Play.data(weak);
        // Its patience kept, so that only the reaction changes its hearts.
        w[1] = 0;

        final Object strong = take(0);
        Play.walkToObject(0);
        // This closes any popup before the icons are read.
        assertEquals("seat action", 0, LevelTest.action());
        // Icon anim 3 is glad and 0 cross.
        assertEquals("the newcomer would be glad", 3, icon(strong));
        assertEquals("the group there would be cross", 0, icon(weak));
        // data[5] is the group's heart count.
        int hearts = w[5];
        Play.act();
        assertEquals(3, Play.field(strong, "state"));
        assertEquals(2, Play.data(strong)[10]);
        assertEquals(-1, w[10]);
        assertEquals("a heart lost", hearts - 1, w[5]);
        assertEquals(8, Play.data(strong)[5]);
    }
}
