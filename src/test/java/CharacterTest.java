/*
 * Works the character menu by keys from the status screen, state 25, which boot opens by pressing
 * KEY0 on the map. Through reflection it checks the data behind each panel. The tests run in name
 * order and share one game: each ends on the screen the next one starts from, and the last goes
 * back to the map. The bags are arrays of byte rows whose first byte marks a used row. The tests
 * write rows straight into them, use the menus, then compare rows and hero fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The character menu: status, equipment, items, skills and treasures. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterTest extends GameTest {
    private static final String HERO = "GameCanvas.instance.game.actors.0";

    @BeforeClass
    public static void boot() throws Exception {
        Phone.newGame();
        // KEY0 on the map opens the status screen.
        Phone.press(Phone.KEY0);
        Phone.waitState(25);
    }

    private static int hero(String field) throws Exception {
        return Phone.num(HERO + "." + field);
    }

    /** From the status screen (25) to row n of its menu, confirmed. */
    private static void open(int row, int state) throws Exception {
        // At most four DOWN presses, stopping when menuCursor reaches the row; if it never does,
        // the waitState below times out.
        for (int i = 0; i < 4 && Phone.num("GameCanvas.instance.menuCursor") != row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.KEY5);
        Phone.waitState(state);
    }

    /** Waits until the panel drawn last lets the confirm key act, or shows why it does not. */
    private static void waitEnabled(boolean enabled) throws Exception {
        // Both halves have to agree: a panel counts as enabled only with actionEnabled true and an
        // empty itemWarning, and as disabled only with actionEnabled false and some warning text.
        Phone.waitFor("the confirm key " + (enabled ? "enabled" : "disabled"),
                () -> (Boolean) Phone.get("GameCanvas.actionEnabled") == enabled
                        && enabled == "".equals(Phone.get("GameCanvas.instance.itemWarning")));
    }

    private static void back(int state) throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(state);
    }

    @Test
    public void a_statusShowsEveryHeroAtAnyLevel() throws Exception {
        Phone.set(HERO + ".level", (short) 30);
        Phone.set("BattleScreen.partySize", (byte) 3);
        // With three members, RIGHT goes 1, 2 and then wraps to 0, and LEFT from 0 wraps to 2.
        // Each selection is given two frames to be drawn at level 30.
        for (int expected : new int[] {1, 2, 0}) {
            Phone.press(Phone.RIGHT);
            assertEquals(expected, Phone.num("BattleScreen.selectedMember"));
            Phone.waitFrames(2);
        }
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.num("BattleScreen.selectedMember"));
        // RIGHT brings the selection back to 0, a member who still exists once the party shrinks
        // to one.
        Phone.press(Phone.RIGHT);
        Phone.set("BattleScreen.partySize", (byte) 1);
        assertEquals("drawn at level 30 without an exception", "", Phone.gameErrors());
    }

    @Test
    public void b_equipSwapsIntoTheSlotAndRecomputesStats() throws Exception {
        int weaponType = hero("weaponType");
        byte[] old = {1, (byte) weaponType, 10, 0, 0};
        Phone.set(HERO + ".equipment.0", old.clone());
        // Stats are recomputed with the old weapon, so the attack read below is the baseline for
        // the comparison.
        Phone.call(HERO, "recalcStats");
        Phone.set("ItemUtil.equipmentBag.0", new byte[] {1, (byte) weaponType, 40, 0, 0});
        // A weapon kind different from the hero's, taken mod 5: for example kind 4 gives kind 0.
        Phone.set("ItemUtil.equipmentBag.1", new byte[] {1, (byte) ((weaponType + 1) % 5), 40, 0, 0});
        int attack = hero("attack");
        // Equip screen (26), the bag list (27), and KEY5 equips the first bag row, which returns
        // to 26.
        open(0, 26);
        Phone.press(Phone.KEY5);
        Phone.waitState(27);
        Phone.press(Phone.KEY5);
        Phone.waitState(26);
        assertArrayEquals(new byte[] {1, (byte) weaponType, 40, 0, 0}, (byte[]) Phone.get(HERO + ".equipment.0"));
        assertArrayEquals("the old weapon takes its place", old, (byte[]) Phone.get("ItemUtil.equipmentBag.0"));
        assertTrue("attack recomputed", hero("attack") > attack);

        // A weapon of another hero's kind does not fit any slot.
        Phone.set("GameCanvas.instance.equipCursor", (byte) 1);
        // With equipCursor at 1, confirming the weapon of the other kind must not equip it. The
        // screen stays at 27 and slot 0 keeps the 40 weapon.
        Phone.press(Phone.KEY5);
        Phone.waitState(27);
        Phone.press(Phone.KEY5);
        Phone.waitState(27);
        assertArrayEquals(new byte[] {1, (byte) weaponType, 40, 0, 0}, (byte[]) Phone.get(HERO + ".equipment.0"));
        // Ends on 26, where the next test carries on.
        back(26);
    }

    @Test
    public void c_viewAndDiscardEquipment() throws Exception {
        // Copied before the discard; after it, this row has to sit at index 0.
        byte[] second = ((byte[]) Phone.get("ItemUtil.equipmentBag.1")).clone();
        Phone.set("GameCanvas.instance.equipCursor", (byte) 0);
        // First pass: view the row (28), back to 27, open the discard question (29), and cancel
        // with SOFT_RIGHT, which returns to 26. The second pass confirms the discard.
        Phone.press(Phone.KEY5);
        Phone.waitState(27);
        Phone.press(Phone.DOWN, Phone.KEY5);
        Phone.waitState(28);
        Phone.press(Phone.KEY5);
        Phone.waitState(27);
        Phone.press(Phone.DOWN, Phone.KEY5);
        Phone.waitState(29);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(26);
        Phone.press(Phone.KEY5);
        Phone.waitState(27);
        Phone.press(Phone.UP, Phone.KEY5);
        Phone.waitState(29);
        Phone.press(Phone.KEY5);
        Phone.waitState(26);
        assertArrayEquals("the rows below move up", second, (byte[]) Phone.get("ItemUtil.equipmentBag.0"));
        back(25);
    }

    @Test
    public void d_potionRestoresHpUpToTheMaximumOnly() throws Exception {
        Phone.set("ItemUtil.itemBag.0", new byte[] {1, 0, 2});
        // 10 below the maximum, so the potion's 75 is capped at maxHp.
        Phone.set(HERO + ".hp", (short) (hero("maxHp") - 10));
        open(1, 30);
        waitEnabled(true);
        Phone.press(Phone.KEY5);
        assertEquals(hero("maxHp"), hero("hp"));
        assertEquals(1, Phone.num("ItemUtil.itemBag.0.2"));
        // At full hit points the panel has to turn disabled and show a warning, and KEY5 then uses
        // nothing.
        waitEnabled(false);
        Phone.press(Phone.KEY5);
        assertEquals("not used at full HP", 1, Phone.num("ItemUtil.itemBag.0.2"));
        // 1 plus 75 gives the 76 checked below.
        Phone.set(HERO + ".hp", (short) 1);
        waitEnabled(true);
        Phone.press(Phone.KEY5);
        assertEquals(76, hero("hp"));
        // Using the last potion clears the row's used flag.
        assertEquals("the last one is removed", 0, Phone.num("ItemUtil.itemBag.0.0"));
        Phone.waitFrames(2);
        Phone.press(Phone.KEY5);
        assertEquals("the empty list uses nothing", 76, hero("hp"));
        assertEquals(0, Phone.num("ItemUtil.itemBag.0.2"));
        back(25);
    }

    @Test
    public void e_skillScrollTeachesOnlyTheRightRank() throws Exception {
        int combatType = hero("combatType");
        // The scroll that fits the hero's combat type is kind 13 for type 0, 14 for type 1 and 9
        // otherwise. The other scroll is 13, or 9 for type 2. The skill learnt is (kind - 9) << 2:
        // 13 gives 16, 14 gives 20 and 9 gives 0.
        int fits = combatType == 0 ? 13 : combatType == 1 ? 14 : 9;
        int other = combatType == 2 ? 13 : 9;
        Phone.set("ItemUtil.itemBag.0", new byte[] {1, (byte) other, 1});
        Phone.set("ItemUtil.itemBag.1", new byte[] {1, (byte) fits, 1});
        byte[][] before = ((byte[][]) Phone.get(HERO + ".skills"));
        int free = 0;
        // The first skill row with a zero first byte is where the new skill is expected.
        while (before[free][0] != 0) {
            free++;
        }
        open(1, 30);
        // The first bag row holds the wrong scroll, so the panel opens disabled.
        waitEnabled(false);
        Phone.press(Phone.KEY5);
        assertEquals("a scroll for another combat type stays", 1, Phone.num("ItemUtil.itemBag.0.2"));
        Phone.press(Phone.DOWN);
        waitEnabled(true);
        Phone.press(Phone.KEY5);
        assertEquals((fits - 9) << 2, Phone.num(HERO + ".skills." + free + ".1"));
        back(25);
    }

    @Test
    public void f_skillAdvancesWhenPracticedAndIsForgotten() throws Exception {
        int skill = Phone.num(HERO + ".skills.0.1");
        // Byte 2 starts at 0 with 120 practice in byte 3. Opening the skill panel has to raise it
        // to 1, and advancing has to raise it to 2.
        Phone.set(HERO + ".skills.0.2", (byte) 0);
        Phone.set(HERO + ".skills.0.3", (byte) 120);
        open(2, 31);
        Phone.waitFor("可以进阶 shown", () -> Phone.num(HERO + ".skills.0.2") == 1);
        Phone.press(Phone.KEY5);
        Phone.waitState(32);
        Phone.press(Phone.KEY5);
        Phone.waitState(31);
        byte[][] skills = (byte[][]) Phone.get(HERO + ".skills");
        int last = 0;
        // Finds the last filled skill row, where the skill that follows the practised one has to
        // appear.
        while (last + 1 < skills.length && skills[last + 1][0] != 0) {
            last++;
        }
        assertEquals("the next skill is learnt", skill + 1, skills[last][1]);
        assertEquals("the practiced one is full", 2, skills[0][2]);

        byte[] second = skills[1].clone();
        // Skill submenu (32), DOWN to the second choice, its question (33), and KEY5 forgets row
        // 0.
        Phone.press(Phone.KEY5);
        Phone.waitState(32);
        Phone.press(Phone.DOWN, Phone.KEY5);
        Phone.waitState(33);
        Phone.press(Phone.KEY5);
        Phone.waitState(31);
        assertArrayEquals("forgotten: the next row moves up", second, (byte[]) Phone.get(HERO + ".skills.0"));
        back(25);
    }

    @Test
    public void g_treasureSwapsWithTheWornOne() throws Exception {
        // Wears treasure 3 and stores treasure 5, so the swap can be seen in both places.
        Phone.set("BattleScreen.equippedTreasure", new byte[] {1, 3});
        Phone.set("ItemUtil.treasureBag.0", new byte[] {1, 5});
        open(3, 46);
        Phone.waitFor("the stored treasure listed", () -> Phone.num("GameCanvas.instance.treasureCount") == 1);
        Phone.press(Phone.KEY5);
        assertArrayEquals(new byte[] {1, 5}, (byte[]) Phone.get("BattleScreen.equippedTreasure"));
        assertArrayEquals(new byte[] {1, 3}, (byte[]) Phone.get("ItemUtil.treasureBag.0"));
        back(25);
        // Status screen, then back to the map.
        back(7);
    }
}
