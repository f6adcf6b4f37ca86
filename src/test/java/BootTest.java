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
    }
}
