/*
 * Plays stage 5's last level from the MIDlet's start to a win, then steps with key 5 through the
 * states after it until state 39.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest
{
    @Test
    public void theLastLevelWonShowsTheEpilogueEndingPagesCreditsAndTheMoreGamesTeaser() throws Exception
    {
        Emu.toStageMap(5);
        assertEquals(5, Emu.getInt("worldIndex"));
        // Key 2 moves the map menu's cursor up toward its start entry, as in Play.toBriefing.
        Emu.press('2');
        Emu.winLevel(62);
        Emu.press('5');
        Emu.waitState(34, 5000);
        Emu.press('5');
        Emu.press('5');
        assertEquals("the last ending page", 12, Emu.getInt("cursor"));
        Emu.press('5');
        Emu.waitState(25, 5000);
        Emu.press(-7);
        Emu.waitState(36, 3000);
        Emu.press('5');
        Emu.waitState(39, 20000);
    }
}
