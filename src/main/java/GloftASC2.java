/*
 * MIDlet entry point. It keeps itself in a static field for the calls from GameScreen, starts
 * GameCanvas on a new thread on first start and resumes it later, flags pauses through
 * resumePending, and saves and stops sounds before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftASC2 extends MIDlet
{
    static GloftASC2 midlet;
    static GameCanvas canvas = null;
    static Display display = null;

    public GloftASC2()
    {
        midlet = this;
    }

    public void startApp()
    {
        if(display == null)
            display = Display.getDisplay(this);
        if(canvas == null)
        {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            (new Thread(canvas)).start();
        } else
        {
            display.setCurrent(canvas);
            // Later starts reuse the existing canvas and its thread.
            canvas.resumeCanvas();
        }
    }

    public void pauseApp()
    {
        GameCanvas.resumePending = true;
    }

    public void destroyApp(boolean unconditional)
    {
        if(canvas != null)
        {
            GameCanvas.saveGame(true);
            GameCanvas.stopAllSounds();
        }
        notifyDestroyed();
    }
}
