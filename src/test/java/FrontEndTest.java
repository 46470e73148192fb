/*
 * Checks the screens reached from the main menu before a career is played: the menu lines, help
 * paging, about, the options for sound and a new career, the exit confirm, and the pause when
 * another screen takes the display. Each test starts a new MIDlet and reads its lines, text and
 * states through Phone's reflection; state 8 is the main menu throughout, and the theme's playing
 * is seen in ScoreStore's players by its sound id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The front end, from the opening screens to the exit. */
public class FrontEndTest
{
    @Before
    public void start() throws Exception
    {
        Phone.start();
    }

    private static String line(int i)
    {
        return new String(((char[][]) Phone.get("lines"))[i]);
    }

    private static String text()
    {
        return new String((char[]) Phone.get("textBuffer"), 0, ((Number) Phone.get("textLength")).intValue());
    }

    @Test
    public void startShowsTheMainMenu()
    {
        assertEquals(6, ((char[][]) Phone.get("lines")).length);
        assertEquals("Play", line(1));
        assertEquals("Options", line(2));
        assertEquals("Help", line(3));
        assertEquals("About", line(4));
        assertEquals("Exit", line(5));
    }

    @Test
    public void helpScrollsByPageAndGoesBack() throws Exception
    {
        Phone.choose(2);
        Phone.waitFor("help", () -> Phone.state() == 9);
        assertTrue(text().startsWith("Build a casino career"));
        int page = ((Number) Phone.get("pageSize")).intValue();
        Phone.key(Phone.DOWN);
        // One DOWN moves a whole page and one UP comes back to offset 0.
        Phone.waitFor("the next page", () -> ((Number) Phone.get("scrollOffset")).intValue() == page);
        Phone.key(Phone.UP);
        Phone.waitFor("the first page", () -> ((Number) Phone.get("scrollOffset")).intValue() == 0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.state() == 8);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception
    {
        Phone.choose(3);
        Phone.waitFor("about", () -> Phone.state() == 10);
        assertTrue(text(), text().contains("Version 1.0.0"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.state() == 8);
    }

    @Test
    public void optionsSwitchSoundAndStartANewCareer() throws Exception
    {
        // themeIndex is the theme's sound id; its entry in players is non-null while it plays.
        int theme = ((Number) Phone.get("themeIndex")).intValue();
        Phone.waitFor("the theme", () -> Phone.playing().elementAt(theme) != null);
        Phone.choose(1);
        Phone.waitFor("options", () -> Phone.state() == 11);
        assertEquals("Sound: On", line(1));

        // Id 0 flips sound: off closes the theme's player, leaving null, and on starts it again.
        Phone.choose(0);
        Phone.waitFor("sound off", () -> line(1).equals("Sound: Off"));
        assertFalse((Boolean) Phone.get("sound"));
        assertNull(Phone.playing().elementAt(theme));
        Phone.choose(0);
        Phone.waitFor("sound on", () -> line(1).equals("Sound: On"));
        assertNotNull(Phone.playing().elementAt(theme));

        // data[0][0] is set to 2 first so that the new career's reset to -1 can be seen.
        Phone.data()[0][0] = 2;
        Phone.choose(2);
        Phone.waitFor("the new career confirm", () -> Phone.state() == 15);
        assertEquals("Start a new career?", line(0));
        Phone.choose(1);
        Phone.waitFor("options", () -> Phone.state() == 11);
        assertEquals(-1, Phone.data()[0][0]);
    }

    @Test
    public void exitConfirmsThenEndsTheMidlet() throws Exception
    {
        Phone.choose(4);
        Phone.waitFor("the exit confirm", () -> Phone.state() == 14);
        Phone.choose(0);
        Phone.waitFor("the main menu", () -> Phone.state() == 8);
        Phone.choose(4);
        Phone.waitFor("the exit confirm", () -> Phone.state() == 14);
        Phone.choose(1);
        // State 6 is the exit screen; once the MIDlet ends the display's current screen is no
        // longer this canvas.
        Phone.waitFor("the exit screen", () -> Phone.state() == 6);
        Object game = Phone.canvas();
        Phone.waitFor("the MIDlet to end", () -> Phone.canvas() != game);
    }

    @Test
    public void pauseShowsThePauseScreenAndAKeyResumes() throws Exception
    {
        Object game = Phone.canvas();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // A Form taking the display pauses the game, screenMode 1.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> ((Number) Phone.get(game, "screenMode")).intValue() == 1);
        display.setCurrent((javax.microedition.lcdui.Displayable) game);
        Phone.waitFor("the canvas", () -> Phone.canvas() == game);
        // While paused the theme is off, or no sound has been loaded yet.
        assertTrue(Phone.playing().isEmpty() || Phone.playing().elementAt(((Number) Phone.get("themeIndex")).intValue()) == null);
        Thread.sleep(300);
        // The key goes straight to the display, without Phone.key's wait for canInput; it resumes
        // play at the main menu with the theme back on.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
        Phone.waitFor("play again", () -> ((Number) Phone.get("screenMode")).intValue() == 0);
        assertEquals(8, Phone.state());
        Phone.waitFor("the theme again", () -> Phone.playing().elementAt(((Number) Phone.get("themeIndex")).intValue()) != null);
    }
}
