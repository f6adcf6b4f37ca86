/*
 * Wins the first level of a new game to open stage 1, then buys that stage's item in the shop. It
 * checks the 5-point price and the cleared new marker, and that leaving the shop saved both the
 * purchase and the remaining points.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest
{
    @Test
    public void theShopSellsForPointsClearsTheNewMarkerAndSavesOnLeaving() throws Exception
    {
        Emu.toNewGame(0);
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(13, 5000);
        Emu.winLevel(13);
        assertEquals("the next stage opens", 1, Emu.getInt("worldIndex"));
        int money = Emu.getInt("totalMoney");
        // Five is the price of stage 1's item, as the money - 5 checks below show, so fewer points
        // would make the purchase fail.
        assertTrue("the level paid points", money >= 5);
        // The new stage's intro lines and its prompt come first.
        Emu.skipMapIntro();
        assertEquals("the shop entry is selected", 1, Emu.getInt("cursor"));
        Emu.press('5');
        Emu.waitState(12, 3000);
        // After '6', category 1 is the one checked for the new marker and bought from.
        Emu.press('6');
        assertTrue("stage 1's item is new in its category", ((boolean[]) Emu.get("categoryHasNew"))[1]);
        Emu.press('5');
        byte[][] owned = (byte[][]) Emu.get("upgradeLevels");
        assertEquals(1, owned[1][0]);
        assertEquals(money - 5, Emu.getInt("totalMoney"));
        assertFalse(((boolean[]) Emu.get("categoryHasNew"))[1]);
        Emu.press(-7);
        Emu.waitState(13, 3000);
        // What leaving saved is read back over changed values by the game's own record load.
        owned[1][0] = 0;
        Emu.set("totalMoney", 0);
        // The single false argument selects reading the store, as the restored values in the
        // asserts below show.
        Emu.call("GameCanvas", "accessRecordStore", false);
        assertEquals(1, ((byte[][]) Emu.get("upgradeLevels"))[1][0]);
        assertEquals(money - 5, Emu.getInt("totalMoney"));
    }
}
