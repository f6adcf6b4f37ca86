/*
 * Checks the more-games screen (state 41), the second main-menu entry: a right press turns its
 * page, key -7 returns to the menu, and key 5 on an entry ends the MIDlet, leaving the entry's URL
 * in message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest
{
    @Test
    public void moreGamesPagesGoBackToTheMenuAndAnEntryHandsItsUrlOn() throws Exception
    {
        Emu.toMenu();
        // An empty value counts as missing; the next pair is not taken for it.
        assertNull(Emu.call("GameCanvas", "lookupValue", "WN=;BS=1", "WN"));
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(41, 20000);
        int page = Emu.getInt("currentPage");
        Emu.press('6');
        assertNotEquals("right turns the page", page, Emu.getInt("currentPage"));
        Emu.press(-7);
        Emu.waitState(11, 20000);
        Emu.press('8');
        Emu.press('5');
        Emu.waitState(41, 20000);
        // waitEnded comes first so that message is read only after the MIDlet has ended.
        Emu.press('5');
        Emu.waitEnded();
        String url = (String) Emu.get("message");
        assertTrue(url, url.startsWith("http://127.0.0.1/"));
        assertEquals("the JAD's game code replaces XXXX", -1, url.indexOf("XXXX"));
    }
}
