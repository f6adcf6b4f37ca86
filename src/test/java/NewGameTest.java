/*
 * Walks new game from the main menu: key 6 picks the second character, key 5 turns story pages up
 * to the tutorial question (state 28), whose first answer leads to state 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void newGameChoosesACharacterShowsTheStoryAndAsksForTheTutorial() throws Exception
    {
        Emu.toMenu();
        Emu.press('5');
        Emu.waitState(20, 3000);
        Emu.press('6');
        Emu.press('5');
        Emu.waitState(22, 3000);
        assertEquals("the second character was chosen", 1, Emu.getInt("selectedOption"));
        Emu.press('5');
        assertEquals("story page 2", 1, Emu.getInt("cursor"));
        Emu.pressUntil(28, '5', 12);
        Emu.press('5');
        Emu.waitState(9, 3000);
    }
}
