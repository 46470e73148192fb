/*
 * MIDlet entry point that builds one SlotMachineScreen on first start, makes it current, and asks
 * it to save the game when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet
{
    private static GameScreen canvas;

    public Gamelet()
    {
        canvas = null;
    }

    public final void startApp()
    {
        Display display = Display.getDisplay(this);

        // The static screen is built only once; later starts after a pause reuse it and only
        // re-register its listener.
        if (canvas == null) {
            canvas = new SlotMachineScreen(this);
            canvas.initScreen(display);
        }

        canvas.registerListener();
        display.setCurrent(canvas);
    }

    public final void destroyApp(boolean flag)
    {
        // There is nothing to save when destroyApp comes before startApp has built the screen.
        if (canvas != null)
            canvas.saveGame();
    }

    public final void pauseApp()
    {
    }
}
