/*
 * Answers the sound prompt with the second option and checks that both channels are on and that
 * music 0 plays on channel 1 on the splash. It then calls the canvas's hideNotify and showNotify
 * by reflection. Pausing must suspend the music and hold keys; resuming must restart it and move
 * the game time on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void soundOnPlaysMusicOnItsChannelSuspendedAndResumedWithTheCanvas() throws Exception
    {
        Emu.start();
        Emu.waitState(27, 20000);
        Emu.press('8');
        Emu.press('5');
        // Read right after the answer is confirmed, before the splash state is reached.
        boolean[] on = (boolean[]) Emu.get("channelEnabled");
        assertTrue("sound on sets both channels on", on[0] && on[1]);
        Emu.waitState(26, 20000);
        // Ten frames let the splash load its music before the sound fields are read.
        Emu.frames(10);
        assertEquals("the splash plays music 0", 0, Emu.getInt("loadedSound"));
        assertEquals("music is on channel 1", 1, Emu.getInt("currentChannel"));
        Object canvas = Emu.get("GloftPUBM", "canvas");
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertTrue((Boolean) Emu.get("paused"));
        assertEquals("the music is suspended", 3, Emu.getInt("soundState"));
        assertEquals(0, Emu.getInt("resumeSound"));
        long t = ((Long) Emu.get("gameTime")).longValue();
        Emu.press('5');
        assertEquals("keys wait while paused", 26, Emu.getInt("state"));
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        assertFalse((Boolean) Emu.get("paused"));
        assertEquals("and resumed", -1, Emu.getInt("resumeSound"));
        assertTrue(((Long) Emu.get("gameTime")).longValue() > t);
        Emu.press('5');
        Emu.waitState(11, 3000);
    }
}
