import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

/** The career is kept in the record store between runs. */
public class CareerTest
{
    @Test
    public void careerIsKeptBetweenRuns() throws Exception
    {
        // Record stores in files under a home of this test's own, so that the second run finds them.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone.start("--rms", "file");
        Phone.toMachine();
        Phone.choose(5);
        Phone.waitFor("the loan menu", () -> Phone.subState() == 16);
        Phone.choose(5000);
        Phone.inGameMenu();
        Phone.choose(8);
        Phone.waitFor("the quit confirm", () -> Phone.subState() == 34);
        Phone.choose(1);
        Phone.waitFor("the main menu", () -> Phone.state() == 8);
        Phone.choose(4);
        Phone.waitFor("the exit confirm", () -> Phone.state() == 14);
        Phone.choose(1);
        Object first = Phone.canvas();
        // A new canvas shows the first MIDlet has ended and saved its record store before the
        // second run reads it.
        Phone.waitFor("the MIDlet to end", () -> Phone.canvas() != first);

        Phone.start("--rms", "file");
        Phone.key(Phone.FIRE);
        Phone.waitFor("the casino choice", () -> Phone.state() == 12 && Phone.subState() == 1);
        long[][] data = Phone.data();
        // The second run reads back the first career: 5000 bank plus the 5000 loan makes 10000,
        // and 70 goes with any loan.
        assertEquals(0, data[0][0]);
        assertEquals(10000, data[1][1]);
        assertEquals(5000, data[3][1]);
        assertEquals(70, data[4][1]);
        assertEquals(1, data[18][1]);
    }
}
