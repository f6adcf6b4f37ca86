import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stage 4's shop, from the MIDlet's start: its three items in their categories, each bought and seen in the level: a
 * second table (effect 0), more health a life (effect 2) and the special item (effect 4), taken from its stock, given to
 * a waiting group whose patience it fills, and what is left kept when the level is won.
 */
public class ShopEffectsTest
{
    @Test
    public void theSecondTableTheHealthAndTheSpecialItemShowInTheLevel() throws Throwable
    {
        Emu.toStageMap(4);
        // 100 points, so that each purchase below goes through.
        Emu.set("totalMoney", 100);
        Emu.toShop();
        int[][] categories = (int[][]) Emu.get("categoryItems");
        assertEquals(0, categories[0][0]);
        assertEquals(1, categories[1][0]);
        assertEquals(2, categories[2][0]);
        // '5' buys the selected item and '6' moves to the next category.
        Emu.press('5');
        Emu.press('6');
        Emu.press('5');
        Emu.press('6');
        Emu.press('5');
        // The second press buys the special item again, and its count of 2 is the stock checked in
        // the level.
        Emu.press('5');
        byte[] owned = ((byte[][]) Emu.get("upgradeLevels"))[4];
        assertEquals(1, owned[0]);
        assertEquals(1, owned[1]);
        assertEquals(2, owned[2]);
        Emu.press(-7);
        Emu.waitState(13, 3000);
        Play.startLevel();

        byte[] types = (byte[]) Emu.get("objectTypes");
        int tables = 0;
        for (int k = 0; k < types.length; k++)
        {
            tables += types[k] == 0 ? 1 : 0;
        }
        assertEquals("the second table is there", 2, tables);
        final int[] player = Play.data(Play.actor("player"));
        // Health has 12 fraction bits, so 12 << 12 = 49152 is 12.0.
        assertEquals("12.0 health a life", 12 << 12, Emu.getInt("maxHealth"));
        // The player starts the level at that maximum.
        assertEquals(12 << 12, player[9]);
        assertEquals("two special items in stock", 2, Emu.getInt("specialItemCount"));

        // A group seated and waiting to order, almost out of patience.
        Emu.set("arrivalTimer", 0);
        Play.waitFor("a group in the line", 3000, () -> Play.field(Play.unit(0), "state") == 1);
        final Object group = Play.seatFromLine();
        final int[] g = Play.data(group);
        g[6] = 1;
        Play.waitFor("its order", 2000, () -> Play.field(group, "state") == 4);
        // Patience is set to 3 of the 8 it is refilled to, so the refill shows.
        g[5] = 3;

        // One special item taken from the stock (type 6) and given to the group: full patience, a glad reaction.
        Play.walkToObject(6);
        assertEquals("take the special item", 13, LevelTest.action());
        Play.act();
        // player[8] is what the player carries: 5 after taking the item, 0 once it is given.
        assertEquals(5, player[8]);
        assertEquals(1, Emu.getInt("specialItemCount"));
        Play.walkToObject(0);
        assertEquals("give it", 14, LevelTest.action());
        Play.act();
        assertEquals(0, player[8]);
        assertEquals("patience full", 8, g[5]);
        assertEquals(2, g[10]);

        // The level won, the one left is what the stage keeps.
        Play.walkTo(150, 124);
        Emu.finishLevel(13);
        // One of the two bought was used, so 1 is written back as the stage's stock.
        assertEquals(1, ((byte[][]) Emu.get("upgradeLevels"))[4][2]);
    }
}
