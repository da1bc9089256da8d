/*
 * Plays the field from the title onward: a new game, talk and story events, animated objects,
 * walking, exits and a chest. Each test starts where the one before stopped, since the methods run
 * in name order. boot only starts the phone and stops on the title, so a_ starts the game itself.
 * BattleTest also uses changeChapter. It calls the game's own stage change, then raises the
 * encounter threshold so that later walks meet no random battle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, loading, the opening scene, walking, talking, story events, exits and chests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest extends GameTest {
    private static final String GAME = "GameCanvas.instance.game";

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.toTitle();
    }

    /** Leaves the map through the game's own changeChapter, as an exit does, and waits for play. */
    static void changeChapter(int stage, int from) throws Exception {
        Phone.call(GAME, "changeChapter", (byte) stage, (byte) from);
        // Waiting for the loading state before the play state keeps the helper from returning
        // while the old map is still at state 7.
        Phone.waitState(1);
        Phone.waitState(7);
        // No random battle interrupts these walks.
        Phone.set(GAME + ".encounterThreshold", (short) 30000);
    }

    @Test
    public void a_newGamePlaysTheTentSceneThenStage1() throws Exception {
        Phone.startFromTitle();
        // The opening scene runs in chapter 0, and finishing it moves the game to chapter 1 with
        // flag 1 set.
        assertEquals(0, Phone.num(GAME + ".chapter"));
        Phone.waitFor("the opening scene", () -> (Boolean) Phone.get(GAME + ".eventRunning"));
        Phone.finishScene();
        assertEquals(1, Phone.num(GAME + ".chapter"));
        assertEquals(1, Phone.num("LevelScript.flags.1"));
    }

    @Test
    public void b_npcBlocksAndTalks() throws Exception {
        // Wandering villagers are moved off the map and stilled, so the walks below are not
        // blocked.
        Phone.moveWanderersAway();
        Phone.walk(1, 140);
        Phone.walk(0, 208);
        Phone.walk(1, 100);
        // The NPC stands at (208,120) and the hero stops 8 pixels below him at y 128. KEY5 then
        // opens the dialogue (10), and a second KEY5 returns to play.
        assertArrayEquals("李兵长 at (208,120) stops the hero below him", new int[] {208, 128}, Phone.leaderXY());
        Phone.press(Phone.KEY5);
        Phone.waitState(10);
        Phone.press(Phone.KEY5);
        Phone.waitState(7);
    }

    @Test
    public void c_talkingToSongJiangPlaysHisEvent() throws Exception {
        Phone.moveWanderersAway();
        Phone.walk(1, 140);
        Phone.walk(0, 136);
        Phone.walk(1, 100);
        Phone.press(Phone.KEY5);
        Phone.waitFor("event 2", () -> (Boolean) Phone.get(GAME + ".eventRunning"));
        assertEquals(1, Phone.num("LevelScript.flags.2"));
        List<Integer> lines = new ArrayList<>();
        Phone.waitFor("the scene to end", () -> {
            if (Phone.state() == 10) {
                // A line stays on screen for several polls, so a messageId is recorded only when
                // it differs from the last one recorded.
                if (lines.isEmpty() || lines.get(lines.size() - 1) != Phone.num("GameCanvas.messageId")) {
                    lines.add(Phone.num("GameCanvas.messageId"));
                }
                Phone.press(Phone.KEY5);
            }
            return Phone.state() == 7 && !((Boolean) Phone.get(GAME + ".eventRunning"));
        });
        assertEquals("every line of the scene is shown, the last one too", Arrays.asList(1, 2, 3), lines);
    }

    @Test
    public void ca_animatedObjectsKeepTurningAfterLongPlay() throws Exception {
        // Stage 1's objects 2 and 4 are of kinds 4 and 5; their frame counters near the top of a
        // short, as after some 32000 frames on the stage.
        Phone.onEventThread(() -> {
            // Set between frames on the event thread. 32765 is two below the largest short, so the
            // counters pass the top within the next frames.
            Phone.set("TileMap.stageObjects.2.4", (short) 32765);
            Phone.set("TileMap.stageObjects.4.4", (short) 32765);
            return true;
        });
        // Six frames later the game has to still be in state 7, with no exception logged.
        Phone.waitFrames(6);
        assertEquals(7, Phone.state());
    }

    @Test
    public void d_walkingMovesFourPixelsAFrameAndStopsOnRelease() throws Exception {
        changeChapter(3, 1);
        int cameraX = Phone.num("TileMap.cameraX");
        int[] start = Phone.leaderXY();
        Phone.walk(0, start[0] + 160);
        int[] end = Phone.leaderXY();
        // The end point is within 3 pixels of the target and a whole number of 4-pixel steps from
        // the start.
        assertEquals(start[0] + 160, end[0], 3);
        assertEquals(0, (end[0] - start[0]) % 4);
        assertTrue("the camera follows", Phone.num("TileMap.cameraX") > cameraX);
        // Four frames after the keys are released, the position is unchanged and the leader's
        // state is back at 0.
        Phone.waitFrames(4);
        assertArrayEquals("stopped", end, Phone.leaderXY());
        assertEquals(0, ((Number) Phone.get(GAME + ".actors.0.state")).intValue());
    }

    @Test
    public void e_exitLeadsToItsStageAndEntrance() throws Exception {
        changeChapter(3, 1);
        assertEquals("the loading step counter starts again for the next load", 0, Phone.num(GAME + ".loadStep"));
        // Entering stage 3 from stage 1 puts the leader at (120,160).
        assertArrayEquals("stage 3's entrance from stage 1", new int[] {120, 160}, Phone.leaderXY());
        // Walking down to y 200 takes the exit back to stage 1, which lands at (136,48) facing
        // direction 1.
        Phone.walk(1, 200);
        Phone.waitState(7);
        assertEquals(1, Phone.num(GAME + ".chapter"));
        assertArrayEquals("stage 1's north entrance", new int[] {136, 48}, Phone.leaderXY());
        assertEquals(1, ((Number) Phone.get(GAME + ".actors.0.direction")).intValue());
    }

    private static int filledRows(String table) throws Exception {
        int n = 0;
        for (byte[] row : (byte[][]) Phone.get(table)) {
            // A row counts as filled when its first byte is non-zero.
            n += row[0] != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void f_chestGivesItsLootOnce() throws Exception {
        changeChapter(4, 3);
        Phone.walk(0, 144);
        Phone.walk(1, 200);
        assertArrayEquals("the chest at (144,176) stops the hero above it", new int[] {144, 160}, Phone.leaderXY());
        int before = filledRows("ItemUtil.equipmentBag") + filledRows("ItemUtil.itemBag");
        Phone.press(Phone.KEY5);
        // Either state 50 or state 44 counts as the chest having opened.
        Phone.waitFor("the chest opened", () -> Phone.state() == 50 || Phone.state() == 44);
        Phone.waitState(7);
        // After the chest opens, its entry in GameData.chests has to read 1.
        assertEquals(1, ((Number) Phone.get("GameData.chests.4.2.2")).intValue());
        int after = filledRows("ItemUtil.equipmentBag") + filledRows("ItemUtil.itemBag");
        assertTrue("loot added", after > before);
        // A second KEY5 on the opened chest leaves the game in play and the bags unchanged.
        Phone.press(Phone.KEY5);
        Phone.waitFrames(4);
        assertEquals(7, Phone.state());
        assertEquals(after, filledRows("ItemUtil.equipmentBag") + filledRows("ItemUtil.itemBag"));
    }
}
