/*
 * Opens help, the fourth main-menu entry, and checks page turning and the sub-page counter before
 * key -7 returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void helpPagesTurnWithLeftRightAndSubPagesWithUpDown() throws Exception
    {
        Emu.toMenu();
        Emu.press('8');
        Emu.press('8');
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(24, 3000);
        Emu.press('4');
        assertEquals("left wraps to the last page", 10, Emu.getInt("cursor"));
        Emu.press('6');
        Emu.press('6');
        // From 10, two right presses give 1: pages wrap after 10, so there are eleven.
        assertEquals(1, Emu.getInt("cursor"));
        Emu.press('8');
        assertEquals(1, Emu.getInt("cycle3"));
        Emu.press(-7);
        Emu.waitState(11, 3000);
    }
}
