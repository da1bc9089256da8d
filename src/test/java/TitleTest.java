/*
 * Walks the boot screens and each title menu entry in name order on one emulator started once,
 * each test returning to the title menu, state 2, until f shuts the MIDlet down. The platform
 * request and the destroy call are detected by searching the text the emulator writes to
 * Phone.log. Music is checked through the first player in MusicPlayer.players.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The boot screens, the title menu, sound, help, about, the promo link and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * Shared stream; tests reset it before an action so earlier output cannot satisfy a later
     * wait.
     */
    private static final ByteArrayOutputStream log = Phone.log;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    private static Object music() throws Exception {
        return Phone.get("MusicPlayer.players.0");
    }

    @Test
    public void a_splashesThenSoundQuestionThenTitle() throws Exception {
        Phone.waitState(12);
        assertEquals("the sound question follows the second splash", -1, Phone.num("GameCanvas.backState"));
        // After the left soft key, states 20 and 0 pass before key 5 opens the title menu, where
        // the opening track must start.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("left soft key turns music on", (Boolean) Phone.get("GameCanvas.soundOn"));
        Phone.waitState(20);
        Phone.waitState(0);
        Phone.press(Phone.KEY5);
        Phone.waitState(2);
        Phone.waitFor("open.mid playing", () -> ((javax.microedition.media.Player) music()).getState()
                == javax.microedition.media.Player.STARTED);
    }

    @Test
    public void b_soundSettingsToggleMusic() throws Exception {
        // Title row 2 opens sound settings, state 4; left turns music off, right on.
        Phone.menuTo(2, Phone.RIGHT);
        Phone.press(Phone.KEY5);
        Phone.waitState(4);
        Phone.press(Phone.LEFT);
        assertEquals(false, Phone.get("GameCanvas.soundOn"));
        Phone.waitFor("music stopped", () -> ((javax.microedition.media.Player) music()).getState()
                != javax.microedition.media.Player.STARTED);
        // A phone that cannot play the track leaves no player; music off then stops nothing.
        Object track = music();
        // Restored in finally so later tests find the player even if the frame wait fails.
        Phone.set("MusicPlayer.players.0", null);
        try {
            Phone.waitFrames(2);
        } finally {
            Phone.set("MusicPlayer.players.0", track);
        }
        // An empty error log shows the two frames without a player raised nothing.
        assertEquals("", Phone.gameErrors());
        Phone.press(Phone.RIGHT);
        assertEquals(true, Phone.get("GameCanvas.soundOn"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(2);
    }

    @Test
    public void c_helpPagesStopAtBothEnds() throws Exception {
        // Row 4 opens help in state 5, where frame is the page index: left on page 0 stays at 0
        // and three rights stop at page 1.
        Phone.menuTo(4, Phone.RIGHT);
        Phone.press(Phone.KEY5);
        Phone.waitState(5);
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.num("GameCanvas.frame"));
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("24 help lines make two pages of 13", 1, Phone.num("GameCanvas.frame"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.num("GameCanvas.frame"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(2);
    }

    @Test
    public void d_aboutHasOnePage() throws Exception {
        // About opens in state 6; right leaves frame at 0 because there is no second page.
        Phone.menuTo(5, Phone.RIGHT);
        Phone.press(Phone.KEY5);
        Phone.waitState(6);
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.num("GameCanvas.frame"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(2);
    }

    @Test
    public void e_moreGamesOpensTheLink() throws Exception {
        // Reset so only a request made by this selection matches.
        log.reset();
        Phone.menuTo(3, Phone.RIGHT);
        Phone.press(Phone.KEY5);
        Phone.waitFor("the platform request", () -> log.toString("UTF-8").contains("http://portal.example/gamecms/go/jpgd"));
        assertEquals(2, Phone.state());
    }

    @Test
    public void f_exitConfirmPromoAndShutdown() throws Exception {
        // The first exit prompt, state 70, is cancelled with the right soft key; row 6 is then
        // reached by moving left and confirmed into state 71.
        Phone.menuTo(6, Phone.RIGHT);
        Phone.press(Phone.KEY5);
        Phone.waitState(70);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        Phone.menuTo(6, Phone.LEFT);
        Phone.press(Phone.KEY5);
        Phone.waitState(70);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(71);
        log.reset();
        // In state 71 the left soft key sends the promo request and the right soft key moves to
        // state 19, after which the MIDlet is destroyed and GameMIDlet.instance becomes null.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the promo link", () -> log.toString("UTF-8").contains("http://portal.example/gamecms/go/jpgd"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(19);
        Phone.waitFor("the MIDlet destroyed", () -> log.toString("UTF-8").contains("notifyDestroyed")
                && Phone.get("GameMIDlet.instance") == null);
    }
}
