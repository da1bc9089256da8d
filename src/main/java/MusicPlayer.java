/*
 * Loads bundled music into Media API players that loop, then starts and stops them through static
 * methods. The constructor builds one player per resource name. playMusic stops the others and
 * starts index 0 unless it is already playing, and stopAll stops each loaded player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {

    /**
     * Matched by index with mimeTypes and players.
     */
    private static String[] resourceNames =
            {
                "open.mid"
            };

    private static String[] mimeTypes =
            {
                "audio/midi"
            };

    /**
     * The array length sets how many resources the constructor loads.
     */
    private static Player[] players = new Player[1];
    private static int playerIndex = 0;

    /**
     * An entry stays null if its resource fails to load, and playMusic needs the constructor to
     * have run first.
     */
    public MusicPlayer() {
        for (int i = 0; i < players.length; i++) {
            InputStream resourceStream = getClass().getResourceAsStream(
                    "/" + resourceNames[i]);
            try {
                players[i] = Manager.createPlayer(resourceStream, mimeTypes[i]);
                players[i].realize();
                players[i].prefetch();
                // A loop count of -1 makes the track repeat without end.
                players[i].setLoopCount(-1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void playMusic(int track) {
    	// The player index is fixed at 0, whatever value track has.
    	int i = 0;
        // Stop every other player first
        for (int j = 0; j < players.length; j++) {
            if (j != i) {
                try {
                    players[j].stop();
                } catch (MediaException ex) {
                }
            }
        }

        try { // Play this track

            // A track that is already playing keeps going and is not restarted from the start.
            if (players[i].getState() == Player.STARTED) {
                // This player is already playing -- let it be
                return;
            }
            players[i].start();
        } catch (MediaException ex) {
        } catch (Exception e) {
        }
    }

    public final static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                // A track that failed to load has no player to stop.
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (MediaException ex) {
            }
        }
    }
}
