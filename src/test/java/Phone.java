import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet jar headless in MicroEmulator and drives it with keys. The game's classes come
 * from the host's MIDlet class loader, so their state is read and set by reflection.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start(String... options) throws Exception
    {
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        // The jar path goes last, after any options.
        args[options.length] = System.getProperty("midlet.jar");
        // A MIDlet left by an earlier test is ended first, so that it saves into its own record store
        // and each test starts with none.
        if (MIDletBridge.getCurrentMIDlet() != null)
        {
            MIDletBridge.getMIDletAccess().destroyApp(true);
            MIDletBridge.notifyDestroyed();
        }
        Headless.main(args);
        waitFor("the main menu", () -> state() == 8);
    }

    static Object canvas()
    {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void key(int... codes) throws Exception
    {
        for (int code : codes)
        {
            // Input counts only once the screen that takes it has been drawn.
            waitFor("input", () -> (Boolean) get("canInput"));
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            // A press and a release are sent, so the game sees a whole keystroke.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            Thread.sleep(120);
        }
    }

    /** Moves the highlight down to the line with this id, then presses fire. */
    static void choose(int id) throws Exception
    {
        // At most 12 presses, more than any menu here has lines. If the id never comes up, the
        // test fails instead of pressing FIRE on the wrong line.
        for (int i = 0; i < 12 && ((Number) call("getSelectedId")).intValue() != id; i++)
            key(DOWN);
        if (((Number) call("getSelectedId")).intValue() != id)
            throw new AssertionError("no line " + id);
        key(FIRE);
    }

    /** From the main menu: a new career with player 0 at casino 0, machine 0, up to the in-game menu. */
    static void toMachine() throws Exception
    {
        key(FIRE);
        waitFor("the player choice", () -> state() == 12 && subState() == 0);
        key(FIRE);
        waitFor("the casino choice", () -> subState() == 1);
        key(FIRE);
        waitFor("the machine choice", () -> subState() == 3);
        key(FIRE);
        inGameMenu();
    }

    /** Puts chips on the table, then plays from the in-game menu with reels that stop as scripted. */
    static void play(long chips, int... script) throws Exception
    {
        data()[2][0] = chips;
        choose(3);
        waitFor("the status", () -> subState() == 36);
        key(SOFT_RIGHT);
        inGameMenu();
        choose(0);
        waitFor("the machine", () -> machineState() == 61);
        set("random", scripted(script));
    }

    static void spin() throws Exception
    {
        key(FIRE);
        waitFor("the reels", () -> machineState() == 63);
        waitFor("the next spin", () -> machineState() == 61);
    }

    /** Waits for the in-game menu, on which the machine waits between visits. */
    static void inGameMenu() throws Exception
    {
        waitFor("the in-game menu", () -> subState() == 4 && machineState() == 59);
    }

    /** A Random whose nextInt gives these values over and over, so that a round goes as a test needs. */
    static Random scripted(final int... values)
    {
        return new Random()
        {
            private int next;

            public int nextInt()
            {
                // The script cycles, and an empty one throws on % 0. Only nextInt() is scripted;
                // nextInt(int) and the other methods keep Random's own values.
                return values[next++ % values.length];
            }
        };
    }

    /** What ScoreStore is playing, by sound id: a Player or null. */
    static Vector playing() throws Exception
    {
        // Loaded through the MIDlet's class loader: the test's own ScoreStore would be a separate
        // class with its own statics.
        Field f = canvas().getClass().getClassLoader().loadClass("ScoreStore").getDeclaredField("players");
        f.setAccessible(true);
        return (Vector) f.get(null);
    }

    static int state() { return ((Number) get("state")).intValue(); }

    static int subState() { return ((Number) get("subState")).intValue(); }

    static int machineState() { return ((Number) get("machineState")).intValue(); }

    static long[][] data() { return (long[][]) get("data"); }

    static Object get(String name)
    {
        return get(canvas(), name);
    }

    static Object get(Object game, String name)
    {
        try
        {
            return field(game, name).get(game);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) throws Exception
    {
        field(canvas(), name).set(canvas(), value);
    }

    static Object call(String name, Object... args) throws Exception
    {
        // Superclasses are searched too, since getDeclaredMethods leaves out inherited ones. The
        // match is the first with this name and argument count, whatever the types.
        for (Class c = canvas().getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(canvas(), args);
                }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object game, String name) throws NoSuchFieldException
    {
        for (Class c = game.getClass(); c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        throw new NoSuchFieldException(name);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        // Any wait fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            try
            {
                if (condition.holds())
                    return;
            }
            catch (RuntimeException | AssertionError e)
            {
                // Not there yet: the canvas or the field may still be being built.
            }
            Thread.sleep(50);
        }
        // The message gives all three states, to show where the game stood when the wait ran out.
        throw new AssertionError("timed out waiting for " + what + " in state " + get("state") + "/" + get("subState") + "/" + get("machineState"));
    }
}
