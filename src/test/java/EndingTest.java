import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest
{
    @Test
    public void theLastLevelWonShowsTheEpilogueEndingPagesCreditsAndTheMoreGamesTeaser() throws Exception
    {
        Emu.toMenu();
        int[] combo = {'#', '9', '1', '3', '7'};
        for (int i = 0; i < combo.length; i++)
        {
            Emu.press(combo[i]);
        }
        Emu.press('8');
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(14, 3000);
        // The unlocked stage select picks the last stage.
        Emu.press('8');
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(18, 3000);
        for (int i = 0; i < 5; i++)
        {
            Emu.press('8');
        }
        Emu.press('5');
        Emu.waitState(14, 3000);
        assertEquals(5, Emu.getInt("worldIndex"));
        Emu.press(-7);
        Emu.waitState(11, 3000);
        Emu.press('5');
        Emu.waitState(13, 3000);
        for (int i = 0; i < 20 && Emu.getInt("subState") != 0; i++)
        {
            Emu.press(-6);
        }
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
