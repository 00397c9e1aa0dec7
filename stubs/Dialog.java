import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside "more games" promotion (ad) service. That service is not part of the
 * game and is not rebuilt here: this plain screen only shows the caption it was opened with and
 * closes on select or back, so that the menu option and the screens that lead to it can run.
 */
public final class Dialog
{
    private static String text;
    private static boolean showing;
    private static int width, height;

    public static void init(MIDlet midlet, Display display, int w, int h)
    {
        width = w;
        height = h;
    }

    public static boolean isEnabled()
    {
        return true;
    }

    public static boolean isAvailable()
    {
        return true;
    }

    public static boolean isSecondaryEnabled()
    {
        return false;
    }

    public static void open(String caption, int lang)
    {
        text = caption;
        showing = true;
    }

    public static void showMessage(String caption, int lang)
    {
        open(caption, lang);
    }

    public static void paint(Graphics g)
    {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        if (text != null)
            g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** 25 = select, 26 = back: either closes the screen. */
    public static boolean handleKey(int key)
    {
        if (key == 25 || key == 26)
        {
            showing = false;
            return true;
        }
        return false;
    }

    public static boolean isShowing()
    {
        return showing;
    }

    public static void dismiss()
    {
        showing = false;
    }
}
