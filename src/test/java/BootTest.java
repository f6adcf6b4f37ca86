/*
 * Starts the emulated MIDlet and steps it through the boot states 2, 27 and 26, pressing '5' at
 * each prompt, until it reaches the menu state 11. Then it checks the fixed-point square root.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest
{
    @Test
    public void bootLoadsThroughLogoSoundPromptAndSplashToTheMainMenu() throws Exception
    {
        Emu.start();
        Emu.waitState(2, 10000);
        assertNotNull("the logo walker", Emu.get("logoActor"));
        Emu.waitState(27, 20000);
        assertNotNull("texts are loaded for the prompt", Emu.get("texts"));
        Emu.press('5');
        Emu.waitState(26, 20000);
        Emu.press('5');
        Emu.waitState(11, 3000);
        assertTrue("the menu lists its entries", ((int[][]) Emu.get("menuItems")).length >= 5);
        // The loaded root table in 12-bit fixed point: 256.0 and 4096.0 go through the scaling.
        assertEquals(65536, Emu.call("GameCanvas", "sqrt", 1 << 20));
        // 1 << 24 is 4096.0, and its root 64.0 is 64 * 4096 = 262144.
        assertEquals(262144, Emu.call("GameCanvas", "sqrt", 1 << 24));
    }
}
