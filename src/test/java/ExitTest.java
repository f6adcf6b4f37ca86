/*
 * Opens the exit prompt, backs out with key -7, then exits for real.
 */
import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        Emu.toMenu();
        Emu.press('2');
        Emu.press('5');
        Emu.waitState(15, 3000);
        Emu.press(-7);
        Emu.waitState(11, 3000);
        Emu.exitFromMenu();
    }
}
