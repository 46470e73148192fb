/*
 * Drives the running game through the Phone helper. Each test calls game methods by name, reads
 * and writes its fields and the long[][] data table, scripts random values, presses keys and waits
 * on state numbers. Assertions pin down money formatting, the language strings, text wrapping, the
 * loan check, save fallback, repossession, reel tickets and the higher-or-lower bonus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the game rests on, through the running game's own code. */
public class RulesTest
{
    @Before
    public void start() throws Exception
    {
        // Runs before every test, so no test depends on the state an earlier one left behind.
        Phone.start();
    }

    private static String string(int i) throws Exception
    {
        return (String) Phone.call("getString", i);
    }

    /**
     * Writes loan to data[3][1], zero to data[4][0] and spins to data[4][1], then calls checkLoan
     * with roundWin and -1. The call's result can change the table: loan 100000 with 21 spins
     * leaves 100142 and 20 spins.
     */
    private static int checkLoan(long loan, long spins, int roundWin) throws Exception
    {
        long[][] data = Phone.data();
        data[3][1] = loan;
        data[4][0] = 0;
        data[4][1] = spins;
        // Cast through Number so any boxed integral result converts.
        return ((Number) Phone.call("checkLoan", roundWin, -1)).intValue();
    }

    @Test
    public void formatMoneyGroupsOnWideScreensAndShortensOnNarrowOnes() throws Exception
    {
        // Wide screens group thousands with commas, and both zero and a negative amount show as
        // $0.
        assertEquals("$1,234,567", Phone.call("formatMoney", 1234567L));
        assertEquals("$999", Phone.call("formatMoney", 999L));
        assertEquals("$0", Phone.call("formatMoney", 0L));
        assertEquals("$0", Phone.call("formatMoney", -5L));
        // From here the short form is used: 1234567 gives $1.2M and 1999 gives $1.9K, so the digit
        // is cut, not rounded. 2000 gives $2K with no ".0", and amounts under a thousand are
        // unchanged.
        Phone.set("screenWidth", 128);
        assertEquals("$1.2M", Phone.call("formatMoney", 1234567L));
        assertEquals("$1.9K", Phone.call("formatMoney", 1999L));
        assertEquals("$2K", Phone.call("formatMoney", 2000L));
        assertEquals("$999", Phone.call("formatMoney", 999L));
    }

    @Test
    public void getStringReadsEveryIndexOfTheLanguageFile() throws Exception
    {
        assertEquals("Loading...", string(7));
        assertEquals("Exit", string(10));
        assertEquals("Vintage wine", string(332));
        // Every index from 9 to 332 must resolve, and 100 to 106 must end with a colon.
        for (int i = 9; i <= 332; i++)
            assertNotNull("string " + i, string(i));
        for (int i = 100; i <= 106; i++)
            assertTrue(string(i).endsWith(":"));
        // handleInput tells the bar and chat lines apart by their starts.
        for (int[] range : new int[][] { { 77, 80 }, { 81, 86 } })
            for (int i = range[0]; i <= range[1]; i++)
                for (int j = range[0]; j <= range[1]; j++)
                    assertTrue(i + " starts with " + j, i == j || !string(i).startsWith(string(j)));
    }

    @Test
    public void appendTextWrapsAtSpacesNewlinesAndLongWords() throws Exception
    {
        Font font = (Font) Phone.get("mediumFont");
        Phone.call("showText", "title", null);
        // One pixel wider than "three four", so the first line breaks after "two " and "three
        // four" fits whole on the next.
        Phone.set("textWidth", font.stringWidth("three four") + 1);
        Phone.call("appendText", "one two three four");
        Phone.call("appendText", "\nx");
        Phone.call("appendText", "\nabcdefghijklmnopqrstuvwxyz");
        int count = ((Number) Phone.get("lineCount")).intValue();
        int[] lengths = (int[]) Phone.get("lineLengths");
        // Lines are rebuilt from the shared buffer: lineLengths are consecutive spans of
        // textBuffer up to textLength.
        String text = new String((char[]) Phone.get("textBuffer"), 0, ((Number) Phone.get("textLength")).intValue());
        String[] lines = new String[count];
        for (int i = 0, offset = 0; i < count; offset += lengths[i++])
            lines[i] = text.substring(offset, offset + lengths[i]);
        // The space before a break stays at the end of its line, as does a newline.
        assertEquals("one two ", lines[0]);
        assertEquals("three four\n", lines[1]);
        assertEquals("x\n", lines[2]);
        assertTrue("a word wider than the line is cut", lines[3].length() < 26 && lines[3].startsWith("abc"));
        // The 26-letter word is split over two or three lines that join back into the whole word.
        assertEquals("abcdefghijklmnopqrstuvwxyz", lines[3] + lines[4] + (count > 5 ? lines[5] : ""));

        Phone.call("showText", "title", null);
        Phone.set("textWidth", font.stringWidth("Chat"));
        Phone.call("appendText", "Chat");
        // The count of 1 depends on showText having cleared the previous lines.
        assertEquals("a text exactly as wide as the line fits", 1, ((Number) Phone.get("lineCount")).intValue());
        Phone.call("showText", "title", null);
        Phone.set("textWidth", font.stringWidth("Chat"));
        Phone.call("appendText", "Chats");
        assertEquals("one character more breaks", 2, ((Number) Phone.get("lineCount")).intValue());
    }

    @Test
    public void checkLoanChargesInterestAndRanksRepossessionOverTopWinOverWarning() throws Exception
    {
        // With no loan, 9999 gives -1 and 10000 gives 5.
        assertEquals(-1, checkLoan(0, 0, 9999));
        assertEquals(5, checkLoan(0, 0, 10000));
        // With loan 100000 and 21 spins the result is 25; loan 1000 with 22 spins gives -1.
        assertEquals(25, checkLoan(100000, 21, 0));
        assertEquals("a loan costs a spin and interest", 100000 + 142, Phone.data()[3][1]);
        assertEquals(20, Phone.data()[4][1]);
        assertEquals(-1, checkLoan(1000, 22, 0));
        // Ranking seen here: 24 beats 5 (1 spin with a 10000 win), and 5 beats 25 (21 spins with a
        // 10000 win).
        assertEquals(5, checkLoan(1000, 21, 10000));
        assertEquals(24, checkLoan(1000, 1, 10000));
        assertEquals(24, checkLoan(1000, 0, 0));
    }

    @Test
    public void damagedSaveFallsBackToAFreshCareer() throws Exception
    {
        long[][] data = Phone.data();
        // Round trip: 777 is saved, zeroed in memory and read back.
        data[0][0] = 2;
        data[1][1] = 777;
        Phone.call("saveGame");
        data[1][1] = 0;
        Phone.call("loadGame");
        assertEquals(777, Phone.data()[1][1]);

        byte[][] damaged = { { 1, 0, 0 }, { 9, 1, 2, 3 } };
        for (byte[] record : damaged)
        {
            RecordStore store = RecordStore.openRecordStore("scratchcity", true);
            // Each damaged array overwrites record 1 of the scratchcity store that loadGame reads.
            store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
            // Sound is switched off first, so the assertion below shows that a failed load also
            // resets it to true.
            Phone.set("sound", false);
            Phone.call("loadGame");
            assertEquals(-1, Phone.data()[0][0]);
            assertEquals(0, Phone.data()[1][1]);
            assertTrue((Boolean) Phone.get("sound"));
        }
    }

    private static void repossess(long bank, long loan) throws Exception
    {
        // The subState of 24 waited for is the same number checkLoan returns for the repossession
        // cases.
        Phone.play(250, 1);
        long[][] data = Phone.data();
        data[1][1] = bank;
        data[3][1] = loan;
        data[4][1] = 1;
        Phone.key(Phone.FIRE);
        Phone.waitFor("the repossession", () -> Phone.subState() == 24);
    }

    @Test
    public void repossessionTakesMoneyThenItemsAndEndsACareerWithNothingLeft() throws Exception
    {
        Phone.toMachine();
        long[][] data = Phone.data();
        // Clears entries 17 to 31 so the cases below own only the items they set.
        for (int i = 17; i < 32; i++)
            data[i][1] = 0;

        // The bank covers the debt; with no item to take, a share of what is left goes too.
        repossess(5000, 1000);
        assertEquals(0, data[3][1]);
        // The 1000 debt plus at least one more is taken, leaving under 3999, but not everything
        // goes.
        assertTrue(data[1][1] > 0 && data[1][1] < 5000 - 1001);
        Phone.inGameMenu();

        // With no money, items cover the debt, and the cheapest item left goes too.
        data[19][1] = 1;
        data[24][1] = 1;
        repossess(0, 1000);
        assertEquals(0, data[3][1]);
        assertEquals(0, data[19][1]);
        assertEquals(0, data[24][1]);
        // Checks that data[1][1] and data[2][0] add up to zero after the items cover the debt.
        assertEquals(0, data[1][1] + data[2][0]);
        Phone.inGameMenu();

        // Nothing left: the career ends and the game goes back to the main menu.
        repossess(0, 1000);
        Phone.waitFor("the main menu", () -> Phone.state() == 8);
        // Ends the same way as a damaged save: data[0][0] is -1.
        assertEquals(-1, Phone.data()[0][0]);
    }

    @Test
    public void stoppedReelsCountTicketsAndBonusSymbolsOpenTheBonus() throws Exception
    {
        Phone.toMachine();
        // Rows 0, 7 and 3 lose with one, two and three tickets; the same values then roll a streak.
        Phone.play(1000, 0, 7, 3);
        Phone.spin();
        // Six tickets is 1 + 2 + 3 from the three losing rows.
        assertEquals(6, Phone.get("tickets"));
        // Ends at 750 after this spin.
        assertEquals(750, Phone.data()[2][0]);

        // Three bonus symbols have no pay-table row: they pay nothing and open the bonus.
        Phone.set("random", Phone.scripted(9, 6, 1));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the bonus", () -> Phone.machineState() == 64);
        // A further 250 goes and nothing is paid back, taking 750 to 500.
        assertEquals(500, Phone.data()[2][0]);
    }

    @Test
    public void higherOrLowerCountsATieAsRightAndAWrongGuessLosesThePot() throws Exception
    {
        Phone.toMachine();
        Phone.play(1000, 3, 48, 3);
        Phone.key(Phone.FIRE);
        // Waits for both the bonus state and roundPhase 10 before scripting the wheel.
        Phone.waitFor("the bonus", () -> Phone.machineState() == 64 && Phone.get("roundPhase").equals(10));

        // As if a Spin again cell had restarted the wheel and it had stopped on index 4 (a 10).
        Phone.set("random", Phone.scripted(4));
        Phone.set("stopIndex", 4);
        Phone.set("roundPhase", 2);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the wheel", () -> Phone.get("roundPhase").equals(0));
        // From the waits that follow, labelState 1 is a lower guess and 0 a higher one.
        Phone.set("labelState", 1);
        Phone.waitFor("a right lower guess on a tie", () -> Phone.get("consecutiveWins").equals(1) && Phone.get("roundPhase").equals(2));
        // A tie guessed lower counts as right, giving one consecutive win and a pot of 100.
        Phone.waitFor("the pot", () -> Phone.get("pendingWin").equals(100));

        // Draws index 0 next, so the higher guess fails.
        Phone.set("random", Phone.scripted(0));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the wheel", () -> Phone.get("roundPhase").equals(0));
        Phone.set("labelState", 0);
        Phone.waitFor("a wrong higher guess", () -> Phone.machineState() == 73);
        Phone.waitFor("the machine", () -> Phone.machineState() == 61);
        // data[2][0] is back at 750 with none of the 100 pot added once the machine returns to
        // state 61.
        assertEquals("the pot is lost", 750, Phone.data()[2][0]);
    }
}
