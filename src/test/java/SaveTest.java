/*
 * Starts a new game with the second character, reaches the map, exits and restarts the MIDlet. It
 * then checks that the reached level and the chosen character come back, that continue heads the
 * menu, and that a new game over saved progress resets the level to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest
{
    @Test
    public void progressAndTheChosenCharacterAreReadBackOnTheNextStart() throws Exception
    {
        Emu.toNewGame(1);
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(13, 5000);
        Emu.press(-7);
        Emu.waitState(11, 3000);
        Emu.exitFromMenu();
        Emu.restart();
        Emu.waitState(27, 20000);
        Emu.press('5');
        Emu.waitState(26, 20000);
        assertEquals(1, Emu.getInt("levelIndex"));
        assertEquals(1, Emu.getInt("selectedOption"));
        Emu.press('5');
        Emu.waitState(11, 3000);
        assertEquals("continue is offered", 13, ((int[][]) Emu.get("menuItems"))[0][1]);
        // A new game over saved progress asks first, then starts from the first level.
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(23, 3000);
        Emu.press(-6);
        Emu.waitState(20, 3000);
        assertEquals(0, Emu.getInt("levelIndex"));
    }
}
