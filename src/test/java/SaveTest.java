/*
 * Drives the game through its in-game menu to check saving, loading, continuing from the title and
 * pausing, using Phone to press keys, wait for game states and read or set fields by dotted path.
 * The tests run in name order on one game booted once, so each starts where the previous one
 * stopped: b writes the save that c reloads, e deletes it, and f then fails to write a new one.
 * snapshot turns every saved field into text so a whole save compares with one assertEquals.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The in-game menu, save, continue and pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameTest {
    private static final String GAME = "GameCanvas.instance.game";
    /** What the save record holds, read back as text to compare. */
    private static final String[] SAVED = {GAME + ".chapter", "BattleScreen.partySize", "BattleScreen.savedX",
        "BattleScreen.savedY", "BattleScreen.savedDirection", "BattleScreen.money", "BattleScreen.equippedTreasure",
        "BattleScreen.partyOrder", "BattleScreen.heroRecords", "LevelScript.flags", "ItemUtil.itemBag",
        "ItemUtil.equipmentBag", "ItemUtil.treasureBag", "GameData.chests", GAME + ".savedEquipment", GAME + ".savedSkills"};

    @BeforeClass
    public static void boot() throws Exception {
        // Starts one fresh game and moves it to chapter 3 before any test; nothing resets between
        // tests.
        Phone.newGame();
        FieldTest.changeChapter(3, 1);
    }

    /**
     * Builds one line per saved path as path=value, such as BattleScreen.money=1234. Tables go
     * through deepToString so nested arrays compare by content, and byte[] needs its own branch
     * because a primitive array is not an Object[].
     */
    private static String snapshot() throws Exception {
        StringBuilder s = new StringBuilder();
        for (String path : SAVED) {
            Object v = Phone.get(path);
            s.append(path).append('=').append(v instanceof Object[] ? Arrays.deepToString((Object[]) v)
                    : v instanceof byte[] ? Arrays.toString((byte[]) v) : String.valueOf(v)).append('\n');
        }
        return s.toString();
    }

    /**
     * Opens the menu with the left soft key, waits for it in state 3, moves down to the given row
     * and selects it with key 5; the tests use row 0 to continue, row 1 to save and row 4, which
     * leads back to the title.
     */
    private static void menu(int item) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(3);
        Phone.menuTo(item, Phone.DOWN);
        Phone.press(Phone.KEY5);
    }

    @Test
    public void a_menuContinuesPlay() throws Exception {
        menu(0);
        Phone.waitState(7);
    }

    @Test
    public void b_saveThenContinueFromTheTitleRestoresTheGame() throws Exception {
        // Moves and turns before saving so the saved place and facing differ from the start; the
        // facing check below expects direction 1 after this down press.
        Phone.walk(0, 220);
        Phone.press(Phone.DOWN);
        int[] place = Phone.leaderXY();
        Phone.set("BattleScreen.money", 1234);
        menu(1);
        // Saving passes through state 11 and settles back in the menu, state 3.
        Phone.waitState(11);
        Phone.waitState(3);
        assertTrue((Boolean) Phone.get("GameCanvas.instance.hasSave"));
        // Taken after the save, so it holds exactly what was written.
        String saved = snapshot();
        Phone.press(Phone.KEY5);
        Phone.waitState(7);
        // Place and money change after saving; a correct load must undo both.
        Phone.walk(0, 150);
        Phone.set("BattleScreen.money", 7);

        // Leaves through row 4, confirms with the left soft key and reaches the title menu, state
        // 2, before continuing from it.
        menu(4);
        Phone.waitState(72);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(21);
        Phone.waitState(2);
        Phone.startFromTitle();
        assertEquals(saved, snapshot());
        assertArrayEquals("the hero's place", place, Phone.leaderXY());
        assertEquals("the hero faces down as saved", 1, ((Number) Phone.get(GAME + ".actors.0.direction")).intValue());
        assertEquals(1234, Phone.num("BattleScreen.money"));
    }

    @Test
    public void c_loadReadsEveryFieldTheSaveWrote() throws Exception {
        // Overwrites the live values, then calls loadGame directly; the snapshot only matches
        // again if load reads back every field the save wrote.
        String saved = snapshot();
        // Scramble every saved value, then read the record back.
        for (String path : SAVED) {
            Object v = Phone.get(path);
            // Each number gets 5 boxed in the field's own type: Byte for a byte field, Short for a
            // short field, otherwise Integer.
            if (v instanceof Number) {
                Phone.set(path, v instanceof Byte ? (Object) (byte) 5 : v instanceof Short ? (Object) (short) 5 : (Object) 5);
            }
        }
        // Every row of both bags is filled with 9 and every flag with 1 so their reloaded values
        // can be told apart.
        for (byte[][] table : new byte[][][] {(byte[][]) Phone.get("ItemUtil.equipmentBag"), (byte[][]) Phone.get("ItemUtil.itemBag")}) {
            for (byte[] row : table) {
                Arrays.fill(row, (byte) 9);
            }
        }
        Arrays.fill((byte[]) Phone.get("LevelScript.flags"), (byte) 1);
        ((short[][]) Phone.get("BattleScreen.heroRecords"))[0][2] = 33;
        // true is expected while the save from b exists; e expects false once the save is deleted.
        assertTrue((Boolean) Phone.call("GameCanvas.instance", "loadGame"));
        assertEquals(saved, snapshot());
    }

    @Test
    public void d_hidingTheGamePausesItUntilTheRightSoftKey() throws Exception {
        Phone.waitState(7);
        Phone.set(GAME + ".encounterThreshold", (short) 30000);
        // Shows another screen in place of the game, then the game screen again; the game must sit
        // in state 9, ignore key 5 and left, and resume state 7 only on the right soft key.
        Displayable game = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
        Phone.waitState(9);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(game);
        // Two frames let the game run again before keys are pressed.
        Phone.waitFrames(2);
        Phone.press(Phone.KEY5, Phone.LEFT);
        assertEquals("paused until the right soft key", 9, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.state());
    }

    @Test
    public void e_newGameAsksThenDeletesTheSave() throws Exception {
        // Title row 1 asks for confirmation in state 13: the right soft key backs out the first
        // time, the left soft key confirms the second.
        menu(4);
        Phone.waitState(72);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(2);
        Phone.menuTo(1, Phone.RIGHT);
        Phone.press(Phone.KEY5);
        Phone.waitState(13);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        Phone.menuTo(1, Phone.RIGHT);
        Phone.press(Phone.KEY5);
        Phone.waitState(13);
        Phone.press(Phone.SOFT_LEFT);
        // Accepts either state 7 or state 10 as the start of play.
        Phone.waitFor("play", () -> Phone.state() == 7 || Phone.state() == 10);
        assertEquals("the new game starts in the tent", 0, Phone.num(GAME + ".chapter"));
        assertEquals(false, Phone.call("GameCanvas.instance", "loadGame"));
    }

    @Test
    public void f_aSaveThatFailsSaysSoAndLeavesNothingToContinue() throws Exception {
        Phone.finishScene();
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = phone.getRecordStoreManager();
        // The phone's record store is full.
        phone.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        try {
            menu(1);
            Phone.waitState(11);
            Phone.waitState(3);
        } finally {
            phone.setRecordStoreManager(stores);
        }
        // The failed save leaves hasSave false and sets the failure notice text.
        assertEquals(false, Phone.get("GameCanvas.instance.hasSave"));
        assertEquals("保存失败", Phone.get("GameCanvas.instance.noticeText"));
    }
}
