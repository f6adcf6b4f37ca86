import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, shows it and starts its frame loop
 */
public class GloftPUBM extends MIDlet
{
    static GloftPUBM midlet;
    static Display display;
    static GameCanvas canvas;

    protected void startApp()
    {
        // showNotify and hideNotify already resume and pause the game, so a later call only shows
        // the canvas again.
        if (canvas == null)
        {
            midlet = this;
            display = Display.getDisplay(this);
            // The null check makes this branch run only on the first start; canvas is set nowhere
            // else, so a second GameCanvas is never built.
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            // The frame loop starts only once the canvas is already the current displayable.
            canvas.start();
            return;
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
