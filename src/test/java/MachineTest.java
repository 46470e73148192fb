/*
 * Plays rounds on the machine with reel stops set by Phone.scripted, whose nextInt gives the
 * listed values in a cycle in place of the game's random. Each test begins at a new career's
 * in-game menu; Phone.play sets the chips, enters the machine at state 61, ready to spin, and
 * installs the script, and Phone.spin waits through the turning reels, state 63, back to 61.
 * Results are read from chips in data[2][0], from the machine's fields such as held, nudges and
 * reelState, and from the players that ScoreStore holds for each sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The machine. Each round's reel rows come from a scripted random. */
public class MachineTest
{
    @Before
    public void start() throws Exception
    {
        Phone.start();
        Phone.toMachine();
    }

    /**
     * soundIds maps the game's own sound numbers to ScoreStore ids, so sound(4) indexes players.
     */
    private static int sound(int n)
    {
        return ((int[]) Phone.get("soundIds"))[n];
    }

    @Test
    public void spinTakesTheStakeAndPaysThreeOfAKind() throws Exception
    {
        // Script 5 stops every reel on row 5, three of a kind: the 250 stake takes chips from 1000
        // to 750 while the reels turn, and the $250 win brings them back to 1000.
        Phone.play(1000, 5);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the reels", () -> Phone.machineState() == 63);
        assertEquals(750, Phone.data()[2][0]);
        Phone.waitFor("the win", () -> "$250".equals(Phone.get("eventText")));
        Phone.waitFor("the next spin", () -> Phone.machineState() == 61);
        assertEquals(1000, Phone.data()[2][0]);

        Phone.set("random", Phone.scripted(1));
        Phone.spin();
        assertEquals("a losing spin pays nothing", 750, Phone.data()[2][0]);

        // 100 chips are below the 250 stake, so FIRE shows the game-over popup, state 76 with
        // eventType 9, and takes nothing.
        Phone.data()[2][0] = 100;
        Phone.key(Phone.FIRE);
        Phone.waitFor("the game-over popup", () -> Phone.machineState() == 76 && Phone.get("eventType").equals(9));
        Phone.inGameMenu();
        assertEquals(100, Phone.data()[2][0]);
    }

    @Test
    public void holdsKeepReelsAndClearDropsThem() throws Exception
    {
        Phone.play(1000, 1);
        Phone.spin();
        assertTrue("a roll under 40 grants holds", (Boolean) Phone.get("holdsGranted"));
        // Keys '1' and '2' hold reels 0 and 1; held is the game's live array, so the wait sees it
        // change.
        Phone.key('1', '2');
        boolean[] held = (boolean[]) Phone.get("held");
        Phone.waitFor("two holds", () -> held[0] && held[1]);
        assertFalse(held[2]);
        assertEquals("Clear", Phone.get("secondaryLabel"));
        // With holds set the right soft key reads Clear and drops them; with none it reads Exit.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("cleared holds", () -> !held[0] && !held[1]);
        assertEquals("Exit", Phone.get("secondaryLabel"));
        assertEquals("Clear leaves the player at the machine", 61, Phone.machineState());

        Phone.key('2');
        // Reel 1 is held again and its offset saved, to show that it stays put through a spin with
        // script 4.
        int[] offsets = ((int[]) Phone.get("reelOffset")).clone();
        Phone.set("random", Phone.scripted(4));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the reels", () -> Phone.machineState() == 63);
        int[] states = (int[]) Phone.get("reelState");
        // The held reel reads state 2 while reel 0 reads 0.
        assertEquals("the held reel does not spin", 2, states[1]);
        assertEquals(0, states[0]);
        Phone.waitFor("the next spin", () -> Phone.machineState() == 61);
        assertEquals(offsets[1], ((int[]) Phone.get("reelOffset"))[1]);
    }

    @Test
    public void nudgeMovesOneStoppedReelByARowAndCanWin() throws Exception
    {
        // Rows 6, 5, 5 lose by one symbol; the rolls then grant no holds and three nudges.
        Phone.play(1000, 6, 5, 5, 50, 5);
        Phone.spin();
        assertEquals(3, Phone.get("nudges"));
        assertEquals(750, Phone.data()[2][0]);
        // Key '1' nudges reel 0 one row, 6 to 5, making rows 5, 5, 5, which pays 250: chips 750 to
        // 1000.
        Phone.key('1');
        Phone.waitFor("the nudge", () -> Phone.machineState() == 70);
        Phone.waitFor("the next spin", () -> Phone.machineState() == 61);
        assertEquals(5, ((int[]) Phone.get("stopRow"))[0]);
        assertEquals("the nudged line pays", 1000, Phone.data()[2][0]);
    }

    @Test
    public void eightTicketsOpenTheBonusAndCollectCreditsThePot() throws Exception
    {
        // Rows 3, 0, 3 hold three-ticket symbols; the same values then pick prize cells 3 and 18.
        Phone.play(1000, 3, 48, 3);
        Phone.key(Phone.FIRE);
        // The bonus is machine state 64 with roundPhase 10; FIRE picks a prize cell.
        Phone.waitFor("the bonus", () -> Phone.machineState() == 64 && Phone.get("roundPhase").equals(10));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the prize", () -> Phone.get("roundPhase").equals(10) && ((Number) Phone.get("winRoll")).intValue() == 0
                && ((Number) Phone.get("pendingWin")).intValue() > 0);
        int pot = ((Number) Phone.get("pendingWin")).intValue();
        // The pot is 7000 or 9000, whichever cell is picked; the right soft key adds it to the 750
        // left after the stake.
        assertTrue(pot == 7000 || pot == 9000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the machine", () -> Phone.machineState() == 61);
        assertEquals(750 + pot, Phone.data()[2][0]);

        // Rows 11, 7, 4 stop on three sevens, whose four tickets come on top of five kept by a streak.
        Phone.set("tickets", 5);
        Phone.set("streak", 1);
        Phone.set("random", Phone.scripted(11, 7, 4));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the rising banner", () -> Phone.machineState() == 69);
        // The canvas is locked while drawCount is reset and paint is called into an offscreen 176
        // by 208 image; the banner then gives way to the bonus.
        Graphics g = Image.createImage(176, 208).getGraphics();
        synchronized (Phone.canvas())
        {
            Phone.set("drawCount", 0);
            Phone.call("paint", g);
        }
        Phone.waitFor("the bonus", () -> Phone.machineState() == 64);
    }

    @Test
    public void topWinOpensTheTreats() throws Exception
    {
        Phone.play(1000, 1, 3, 7);
        long[][] data = Phone.data();
        // A loan of 1000 with 30 spins left is set up so that the charge for one spin can be seen:
        // 1000 to 1001 and 30 to 29.
        data[3][1] = 1000;
        data[4][1] = 30;
        Phone.key(Phone.FIRE);
        Phone.waitFor("the treats", () -> Phone.subState() == 5);
        // The top win gives 750 + 10000 = 10750 chips; the treat then costs 3500, leaving 7250,
        // and raises data[8..10][1] to 9, 6 and 2.
        assertEquals(10750, data[2][0]);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the treat", () -> Phone.subState() == 6);
        assertEquals(7250, data[2][0]);
        assertEquals(9, data[8][1]);
        assertEquals(6, data[9][1]);
        assertEquals(2, data[10][1]);
        Phone.waitFor("the machine", () -> Phone.subState() == 4 && Phone.machineState() == 61);
        assertEquals("the loan is charged once for the spin", 1001, data[3][1]);
        assertEquals(29, data[4][1]);
    }

    @Test
    public void soundsPlayOnlyWhileSoundIsOn() throws Exception
    {
        Phone.play(1000, 5);
        int theme = ((Number) Phone.get("themeIndex")).intValue();
        assertNull("the theme stops at the machine", Phone.playing().elementAt(theme));
        Phone.key(Phone.FIRE);
        // sound(4) starts playing with the win.
        Phone.waitFor("the win sound", () -> Phone.playing().elementAt(sound(4)) != null);

        Phone.waitFor("the next spin", () -> Phone.machineState() == 61);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.inGameMenu();
        // Back at the in-game menu the theme plays again.
        Phone.waitFor("the theme", () -> Phone.playing().elementAt(theme) != null);
        Phone.choose(6);
        Phone.waitFor("the options", () -> Phone.subState() == 33);
        Phone.key(Phone.FIRE);
        Phone.waitFor("sound off", () -> !(Boolean) Phone.get("sound"));
        // Turning sound off clears every player.
        Vector playing = Phone.playing();
        for (int i = 0; i < playing.size(); i++)
            assertNull(playing.elementAt(i));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.inGameMenu();
        Phone.choose(0);
        Phone.waitFor("the machine", () -> Phone.machineState() == 61);
        Phone.set("random", Phone.scripted(5));
        // A winning spin with sound off plays nothing, yet the loaded sounds are kept, so players
        // is not empty.
        Phone.spin();
        for (int i = 0; i < playing.size(); i++)
            assertNull(playing.elementAt(i));
        assertFalse(playing.isEmpty());
    }
}
