/*
 * Opens options (the third main-menu entry, state 14), toggles its two settings, then enters a
 * main-menu key combo that sets unlocks[1] and grows options to four entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void optionsToggleSoundAndMusicAndTheKeyComboAddsTwoEntries() throws Exception
    {
        Emu.toMenu();
        Emu.press('8');
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(14, 3000);
        assertEquals(2, ((int[][]) Emu.get("menuItems")).length);
        boolean[] on = (boolean[]) Emu.get("channelEnabled");
        assertFalse(on[0] || on[1]);
        Emu.press('5');
        assertTrue("the first entry toggles setting 0", on[0] && !on[1]);
        // Key 8 moves to the second entry, which toggles setting 1.
        Emu.press('8');
        Emu.press('5');
        assertTrue(on[1]);
        Emu.press(-7);
        Emu.waitState(11, 3000);
        // The first five keys of Emu.toStageMap's combo; that one goes on with 8, 8, 5 straight
        // into options.
        int[] combo = {'#', '9', '1', '3', '7'};
        for (int i = 0; i < combo.length; i++)
        {
            Emu.press(combo[i]);
        }
        assertTrue(((boolean[]) Emu.get("unlocks"))[1]);
        Emu.press('8');
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(14, 3000);
        assertEquals(4, ((int[][]) Emu.get("menuItems")).length);
    }
}
