import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stage 3's level requires the stage's item, from the MIDlet's start: without it the player starts at spawn 0 and
 * play begins after the briefing; bought, at spawn 1 in the second room, after the level's intro script.
 */
public class RequiredItemTest
{
    @Test
    public void theRequiredItemGivesTheLevelsSpawnAndIntroScript() throws Throwable
    {
        Emu.toStageMap(3);
        Play.toBriefing();
        // Without the item the player starts at spawn 0, at (120, 170).
        assertEquals(120, Play.px("x"));
        assertEquals(170, Play.px("y"));
        Emu.press('5');
        Emu.waitState(50, 2000);

        // Quit to the main menu, continue to the map, buy the item in the shop (category 3).
        PauseMenuTest.pause();
        PauseMenuTest.confirm(1, 11);
        Emu.press('5');
        Emu.waitState(13, 5000);
        Emu.skipMapIntro();
        Emu.buy(3);
        // Row 3 holds stage 3's items, and entry 0 at 1 means the item is owned.
        assertEquals(1, ((byte[][]) Emu.get("upgradeLevels"))[3][0]);

        Play.toBriefing();
        // Owning the item moves the start to spawn 1, at (360, 170), with the same y.
        assertEquals(360, Play.px("x"));
        assertEquals(170, Play.px("y"));
        Emu.press('5');
        Emu.waitState(56, 2000);
        // Packets take four ints each, and the int at offset 2 of the current packet holds the
        // speech checked here.
        assertEquals("the intro's speech", 561, ((int[]) Emu.get("packetBuf"))[(Emu.getInt("packetId") << 2) + 2]);
        Emu.press(-6);
        Emu.waitState(50, 3000);
        assertEquals(1, Emu.getInt("currentRoom"));
    }
}
