import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest
{
    @Test
    public void midletStartsAndTheFrameLoopRuns() throws Exception
    {
        Emu.start();
        long t0 = ((Long) Emu.get("gameTime")).longValue();
        Emu.frames(10);
        assertTrue("game time advances frame by frame", ((Long) Emu.get("gameTime")).longValue() > t0 + 4 * 163);
    }
}
