/*
 * Drives a newly started MIDlet through a new career and through each screen of the in-game menu,
 * pressing keys through Phone and reading or writing the game's fields by reflection. Most tests
 * reach the machine with Phone.toMachine, then go back to the in-game menu between steps with
 * Phone.inGameMenu, which waits for sub-state 4 and machine state 59. Money is checked in data:
 * the bank in data[1][1], chips in data[2][0], the loan in data[3][1] and spins left in
 * data[4][1], as the status screen shows. Screens are read from the game's text buffer or from the
 * ids of its menu lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A new career and the in-game menu's screens. */
public class CasinoTest
{
    /**
     * Each test gets its own MIDlet: Phone.start ends any MIDlet still running and waits for the
     * main menu, state 8.
     */
    @Before
    public void start() throws Exception
    {
        Phone.start();
    }

    /**
     * Only the first textLength chars of textBuffer are the screen's text, so the rest of the
     * array is left out.
     */
    private static String text()
    {
        return new String((char[]) Phone.get("textBuffer"), 0, ((Number) Phone.get("textLength")).intValue());
    }

    /**
     * The id of each line of the current menu, in order; tests compare the whole array to check
     * which options are offered.
     */
    private static int[] lineIds()
    {
        return (int[]) Phone.get("lineIdArray");
    }

    @Test
    public void newCareerChoosesPlayerCasinoAndMachine() throws Exception
    {
        Phone.key(Phone.FIRE);
        Phone.waitFor("the player choice", () -> Phone.subState() == 0);
        // DOWN then FIRE picks the second player, which the asserts below read as data[0][0] = 1.
        Phone.key(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the casino choice", () -> Phone.subState() == 1);
        long[][] data = Phone.data();
        assertEquals(1, data[0][0]);
        assertEquals(5000, data[1][1]);
        // Player 1 starts with items 8, 13 and 14.
        assertEquals(3, data[25][1] + data[30][1] + data[31][1]);
        assertArrayEquals(new boolean[] { true, false, false }, (boolean[]) Phone.get("unlocked"));

        // The second casino is locked, so FIRE there must leave the sub-state at 1; the fixed
        // sleep gives any change of screen time to show before the check.
        Phone.key(Phone.DOWN, Phone.FIRE);
        Thread.sleep(300);
        assertEquals("a locked casino cannot be chosen", 1, Phone.subState());
        Phone.key(Phone.UP, Phone.FIRE);
        // The welcome gives way to the machine choice without a key.
        Phone.waitFor("the welcome", () -> Phone.subState() == 2);
        Phone.waitFor("the machine choice", () -> Phone.subState() == 3);
        // DOWN picks the second machine, so slotIndex reads 1.
        Phone.key(Phone.DOWN, Phone.FIRE);
        Phone.inGameMenu();
        assertEquals(1, Phone.get("slotIndex"));
        // No chips yet, so Play is not offered: Help, bar, Status, Bank, Loan shark, Options, Quit.
        assertArrayEquals(new int[] { -1, 2, 4, 3, 1, 5, 6, 8 }, lineIds());
    }

    @Test
    public void bankMovesMoneyBothWaysFasterWhenPressedQuickly() throws Exception
    {
        Phone.toMachine();
        Phone.choose(1);
        Phone.waitFor("the bank", () -> Phone.subState() == 20);
        // One DOWN moves 250 from bank to chips, 5000 to 4750 and 0 to 250; one UP moves it back.
        Phone.key(Phone.DOWN);
        Phone.waitFor("chips", () -> Phone.data()[2][0] == 250);
        assertEquals(4750, Phone.data()[1][1]);
        // The 800 ms pause keeps the next press apart from the ones before it.
        Thread.sleep(800);
        Phone.key(Phone.UP);
        Phone.waitFor("chips back", () -> Phone.data()[2][0] == 0);
        assertEquals(5000, Phone.data()[1][1]);
        Thread.sleep(800);
        // One press every 200 ms: a game tick apart, yet quick enough to count as a run.
        for (int i = 0; i < 8; i++)
        {
            Phone.key(Phone.DOWN);
            // Phone.key already sleeps 120 ms after each press, so this 80 ms brings the spacing
            // to 200 ms.
            Thread.sleep(80);
        }
        Thread.sleep(300);
        // Eight single steps would make 8 × 250 = 2000 chips; the run must beat that while bank
        // plus chips stays 5000.
        assertTrue("8 quick presses move more than 8 steps", Phone.data()[2][0] > 8 * 250);
        assertEquals(5000, Phone.data()[1][1] + Phone.data()[2][0]);
        Phone.key(Phone.FIRE);
        Phone.inGameMenu();
        // Id 0 is Play, now second on the menu.
        assertEquals("Play is offered once the chips cover the stake", 0, lineIds()[1]);
    }

    @Test
    public void statusShowsRankMoneyStatsItemsAndLoan() throws Exception
    {
        Phone.toMachine();
        // data is the game's own array, so values written here show on the status screen without
        // taking a loan.
        Phone.data()[3][1] = 1000;
        Phone.data()[4][1] = 70;
        Phone.choose(3);
        Phone.waitFor("the status", () -> Phone.subState() == 36);
        String text = text();
        // Amounts are shown with a dollar sign and thousands comma, 5000 as $5,000.
        for (String s : new String[] { "Status:Nobody", "Bank:$5,000", "Chips:$0", "Style:0", "Gold watch:1", "Oil painting:1", "Loan:$1,000", "Spins left:70" })
            assertTrue(s + " in " + text, text.contains(s));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.inGameMenu();
    }

    @Test
    public void inGameHelpShowsTwelveParagraphsByPage() throws Exception
    {
        Phone.toMachine();
        Phone.choose(2);
        Phone.waitFor("the help", () -> Phone.subState() == 37);
        assertTrue(text().startsWith("Spin costs"));
        assertTrue(text().endsWith("the heavies will call."));
        Phone.key(Phone.DOWN);
        // One DOWN moves scrollOffset on by a whole page, pageSize lines.
        Phone.waitFor("the next page", () -> ((Number) Phone.get("scrollOffset")).intValue() == ((Number) Phone.get("pageSize")).intValue());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.inGameMenu();
    }

    @Test
    public void barSellsADrinkAndChatNeedsRank() throws Exception
    {
        Phone.toMachine();
        // The drink is paid from chips: 1000 becomes 975.
        Phone.data()[2][0] = 1000;
        Phone.choose(4);
        Phone.waitFor("the bar list", () -> Phone.subState() == 8);
        assertEquals(4, ((String[]) Phone.get("menuItems")).length);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the drinks", () -> Phone.subState() == 9);
        assertEquals(6, lineIds().length);
        Phone.key(Phone.FIRE);
        Phone.waitFor("thanks", () -> Phone.subState() == 11);
        assertEquals(975, Phone.data()[2][0]);
        long[][] data = Phone.data();
        assertTrue(data[8][1] >= 1 && data[8][1] <= 2);
        Phone.inGameMenu();

        Phone.choose(4);
        Phone.waitFor("the bar list", () -> Phone.subState() == 8);
        // UP from where the bar list opens reaches the chat entry.
        Phone.key(Phone.UP, Phone.FIRE);
        Phone.waitFor("the chat lines", () -> Phone.subState() == 12);
        Phone.key(Phone.FIRE);
        Phone.waitFor("a failed chat at rank 0", () -> Phone.subState() == 14);
        Phone.inGameMenu();
        // With data[8..10][1] at 10 each and a bank of 100000 the rank is 1, and the same chat now
        // works at sub-state 13.
        data[8][1] = data[9][1] = data[10][1] = 10;
        data[1][1] = 100000;
        Phone.choose(4);
        Phone.waitFor("the bar list", () -> Phone.subState() == 8);
        Phone.key(Phone.UP, Phone.FIRE);
        Phone.waitFor("the chat lines", () -> Phone.subState() == 12);
        Phone.key(Phone.FIRE);
        Phone.waitFor("a chat that works at rank 1", () -> Phone.subState() == 13);
    }

    @Test
    public void loanSharkLendsBuysItemsAndIsRepaid() throws Exception
    {
        Phone.toMachine();
        Phone.choose(5);
        Phone.waitFor("the loan menu", () -> Phone.subState() == 16);
        // The loan menu's ids are the amounts lent, so choose can pick a loan by its size.
        assertArrayEquals(new int[] { -1, 1000, 5000, 10000, 50000, 100000, -1 }, lineIds());
        Phone.choose(1000);
        Phone.waitFor("the loan", () -> Phone.subState() == 35);
        // data is the live array, so later reads through it see the game's changes after each
        // step.
        long[][] data = Phone.data();
        assertEquals(6000, data[1][1]);
        assertEquals(1000, data[3][1]);
        assertEquals(70, data[4][1]);
        Phone.inGameMenu();

        Phone.choose(5);
        Phone.waitFor("the loan menu", () -> Phone.subState() == 16);
        assertArrayEquals("no more loans while one is open", new int[] { -1, -1, -2 }, lineIds());
        // Id -1 opens the sell list; selling the first item clears data[18][1] and adds 5000 to
        // the bank, 6000 to 11000.
        Phone.choose(-1);
        Phone.waitFor("the sell list", () -> Phone.subState() == 17);
        Phone.key(Phone.FIRE);
        Phone.waitFor("sold", () -> Phone.subState() == 30);
        assertEquals(0, data[18][1]);
        assertEquals(11000, data[1][1]);
        Phone.inGameMenu();

        Phone.choose(5);
        Phone.waitFor("the loan menu", () -> Phone.subState() == 16);
        // Id -2 opens repayment, which lists the 1000 owed; FIRE pays it, taking the bank from
        // 11000 to 10000 and clearing both halves of data[4].
        Phone.choose(-2);
        Phone.waitFor("the repay list", () -> Phone.subState() == 19);
        assertArrayEquals(new int[] { -1, 1000 }, lineIds());
        Phone.key(Phone.FIRE);
        Phone.inGameMenu();
        assertEquals(0, data[3][1]);
        assertEquals(10000, data[1][1]);
        assertEquals(0, data[4][0] + data[4][1]);
    }

    @Test
    public void inGameOptionsSwitchSoundAndQuitAsks() throws Exception
    {
        Phone.toMachine();
        Phone.choose(6);
        Phone.waitFor("the options", () -> Phone.subState() == 33);
        Phone.key(Phone.FIRE);
        Phone.waitFor("sound off", () -> !(Boolean) Phone.get("sound"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.inGameMenu();
        Phone.choose(8);
        Phone.waitFor("the quit confirm", () -> Phone.subState() == 34);
        // At the quit confirm id 0 stays in the game and id 1 quits to the main menu.
        Phone.choose(0);
        Phone.inGameMenu();
        Phone.choose(8);
        Phone.waitFor("the quit confirm", () -> Phone.subState() == 34);
        Phone.choose(1);
        Phone.waitFor("the main menu", () -> Phone.state() == 8);
        // The sound choice made in game is kept after quitting.
        assertFalse((Boolean) Phone.get("sound"));
    }
}
