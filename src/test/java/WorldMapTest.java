/*
 * Skips the tutorial in a new game and returns to the main menu. Continue then opens the world map
 * on stage 0, whose first entry is the start menu, and confirming that entry leads to state 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldMapTest
{
    @Test
    public void continueOpensTheWorldMapOnTheReachedStageAndLevel() throws Exception
    {
        Emu.toNewGame(0);
        // The second answer skips the tutorial: level 1 is reached, shown on the map.
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(13, 5000);
        assertEquals(1, Emu.getInt("levelIndex"));
        Emu.press(-7);
        Emu.waitState(11, 3000);
        assertEquals("continue is the first entry now", 13, ((int[][]) Emu.get("menuItems"))[0][1]);
        Emu.press('5');
        Emu.waitState(13, 3000);
        assertEquals(0, Emu.getInt("worldIndex"));
        assertEquals("the start menu", 55, ((int[][]) Emu.get("menuItems"))[0][1]);
        Emu.press('5');
        Emu.waitState(9, 5000);
    }
}
