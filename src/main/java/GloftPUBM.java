import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
public class GloftPUBM extends MIDlet {
    public static GloftPUBM midlet;
    public static Display display;
    public static GameCanvas canvas;
    protected void startApp() {}
    protected void pauseApp() {}
    public void destroyApp(boolean u) {}
}
