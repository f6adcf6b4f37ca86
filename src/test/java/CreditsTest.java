/*
 * From the menu, presses '8' four times and then '5' to reach state 25. It checks that
 * creditsOffset grows over ten frames, then key code -7 returns to state 11.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest
{
    @Test
    public void creditsScrollAndBackReturnsToTheMenu() throws Exception
    {
        Emu.toMenu();
        for (int i = 0; i < 4; i++)
        {
            Emu.press('8');
        }
        Emu.press('5');
        Emu.waitState(25, 5000);
        int offset = Emu.getInt("creditsOffset");
        Emu.frames(10);
        assertTrue("the credits scroll", Emu.getInt("creditsOffset") > offset);
        Emu.press(-7);
        Emu.waitState(11, 5000);
    }
}
