import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu of a level, from the MIDlet's start: resume, the two toggles, the controls page, restart and quit with their confirmation. */
public class PauseMenuTest
{
    static void pause() throws Throwable
    {
        // -6 in play opens the pause menu, state 53.
        Emu.press(-6);
        Emu.waitState(53, 2000);
    }

    /** Moves the pause menu's cursor down to entry i (it opens on entry 0). */
    static void down(int i) throws Throwable
    {
        // The menu opens on entry 0. Entries are reached with 8 only.
        while (Emu.getInt("cursor") != i)
        {
            Emu.press('8');
        }
    }

    /** Takes entry i of the pause menu and answers its confirmation "yes" (the second choice); waits for the state it leads to. */
    static void confirm(int i, int state) throws Throwable
    {
        down(i);
        Emu.press('5');
        Emu.waitState(59, 2000);
        // 8 moves to the second choice, "yes". 5 on the first is "no".
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(state, 5000);
    }

    @Test
    public void resumeTogglesControlsRestartAndQuit() throws Throwable
    {
        Play.toLevel(false);
        int spawnX = Play.px("x");
        int spawnY = Play.px("y");
        // Moves off the spawn so that the restart's return to it shows.
        Play.walkTo(spawnX - 20, spawnY - 20);

        // Resume: play goes on where it was.
        pause();
        Emu.press('5');
        Emu.waitState(50, 2000);
        // 3 px of slack for where the walk stops.
        assertEquals(spawnX - 20, Play.px("x"), 3);

        // The two toggles (entries 3 and 4) flip their settings and stay in the menu.
        pause();
        boolean[] flags = (boolean[]) Emu.get("channelEnabled");
        // Entry 3 flips flags[1] and entry 4 flags[0], the reverse of the options menu's order.
        boolean first = flags[1];
        boolean second = flags[0];
        down(3);
        Emu.press('5');
        assertNotEquals(first, flags[1]);
        down(4);
        Emu.press('5');
        assertNotEquals(second, flags[0]);
        assertEquals(53, Play.state());

        // The controls page (entry 5) and back.
        down(5);
        Emu.press('5');
        Emu.waitState(61, 2000);
        Emu.press(-7);
        Emu.waitState(53, 2000);

        // Restart (entry 2): "no" keeps the level, "yes" starts it again from the briefing, player at the spawn.
        down(2);
        Emu.press('5');
        Emu.waitState(59, 2000);
        // "No" leaves the level as it was, back in the pause menu.
        Emu.press('5');
        Emu.waitState(53, 2000);
        assertEquals(spawnX - 20, Play.px("x"), 3);
        // "Yes" leads to the briefing, state 51.
        confirm(2, 51);
        assertEquals(spawnX, Play.px("x"));
        assertEquals(spawnY, Play.px("y"));

        // Back in play, quit (entry 1) with its confirmation: to the main menu.
        for (int i = 0; i < 40 && Play.state() != 50; i++)
        {
            // State 56 takes the left soft key, any other 5, as in Play.toPlay.
            Emu.press(Play.state() == 56 ? -6 : '5');
        }
        Emu.waitState(50, 3000);
        pause();
        confirm(1, 11);
        assertTrue(Emu.getInt("state") == 11);
    }
}
