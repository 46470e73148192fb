import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds. Each is read once from /NAME.wav and kept by id; every play makes a fresh
 * Player from those bytes, since a player is spent once it stops. A sound whose player cannot be
 * made gets id -1, and playing -1 does nothing, so a machine with no audio still runs the game.
 */
public final class ScoreStore
{
    /**
     * Every player is made with this type, so whatever is in the bytes is handed over as WAV.
     */
    private static final String TYPE = "audio/x-wav";

    // The bytes of each loaded sound, by id
    private static Vector sounds = new Vector();

    // What each id is playing now, and whether it loops
    private static Vector players = new Vector();

    /**
     * The three vectors are indexed by id and always grow and shrink together under the sounds
     * lock, so an id is valid in all three at once.
     */
    private static Vector looping = new Vector();

    /**
     * Loads /name.wav and returns its id. An id that is already 0 or more is given back as it is.
     */
    public static int loadSound(String name, int id)
    {
        // A caller can pass its stored id every time: 0 or more skips the load, and -1 asks for
        // one.
        if (id >= 0)
            return id;

        try
        {
            // A missing resource gives null here, so the read below throws and the catch returns
            // -1.
            InputStream in = ScoreStore.class.getResourceAsStream("/" + name + ".wav");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;

            try
            {
                // Stops on -1 at the end of the stream, and also on a read of 0.
                while ((count = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, count);
            }
            finally
            {
                in.close();
            }

            byte[] sound = bytes.toByteArray();

            // Made once here so that a sound the device cannot play is found now, not mid-game.
            newPlayer(sound).close();

            synchronized (sounds)
            {
                sounds.addElement(sound);
                players.addElement(null);
                looping.addElement(Boolean.FALSE);
                // The new id is taken inside the lock, so a load on another thread cannot shift
                // it.
                return sounds.size() - 1;
            }
        }
        catch (Exception e)
        {
            System.out.println("NO SOUND " + name + " " + e);
            return -1;
        }
    }

    /**
     * Plays a sound loopCount times; -1 loops until it is stopped. A sound still playing under the
     * same id is stopped first.
     */
    public static void play(int id, int loopCount)
    {
        synchronized (sounds)
        {
            if (id < 0 || id >= sounds.size())
                return;

            stopPlayer(id);

            try
            {
                Player player = newPlayer((byte[]) sounds.elementAt(id));

                // 1 is the player's own default. -1 loops until stopped, and 0 makes setLoopCount
                // throw, which the catch turns into silence.
                if (loopCount != 1)
                    player.setLoopCount(loopCount);

                player.start();

                // The slot is set only after start succeeds, so a failure leaves it null and the
                // id counts as idle.
                players.setElementAt(player, id);
                looping.setElementAt(new Boolean(loopCount < 0), id);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Stops every sound. The bytes stay loaded, so every id still plays.
     */
    public static void stop()
    {
        synchronized (sounds)
        {
            for (int i = 0; i < players.size(); i++)
                stopPlayer(i);
        }
    }

    /**
     * Stops the looping sounds (the theme), so that the machine's own sounds take over.
     */
    public static void reset()
    {
        synchronized (sounds)
        {
            for (int i = 0; i < players.size(); i++)
                if (((Boolean) looping.elementAt(i)).booleanValue())
                    stopPlayer(i);
        }
    }

    /**
     * Drops every sound, so that each is loaded and made afresh.
     */
    public static void init()
    {
        synchronized (sounds)
        {
            // stop() takes this same lock again, which Java's reentrant monitors allow.
            stop();

            sounds.removeAllElements();
            players.removeAllElements();
            looping.removeAllElements();
        }
    }

    private static Player newPlayer(byte[] sound) throws Exception
    {
        Player player = Manager.createPlayer(new ByteArrayInputStream(sound), TYPE);
        // realize and prefetch are done here, so a sound the device cannot play fails at this
        // point and not at start().
        player.realize();
        player.prefetch();
        return player;
    }

    private static void stopPlayer(int id)
    {
        Player player = (Player) players.elementAt(id);

        if (player == null)
            return;

        // The slot is cleared before close, so the id reads as idle even if close throws.
        players.setElementAt(null, id);
        looping.setElementAt(Boolean.FALSE, id);

        // close() also stops it. A player that has already ended may have been closed by the host,
        // which some hosts answer with an exception.
        try
        {
            player.close();
        }
        catch (Exception e)
        {
        }
    }
}
