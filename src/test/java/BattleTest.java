/*
 * Drives whole battles on the emulated phone through Phone's reflection helpers, with the tests
 * run in name order so that each one carries on from the battle or map the one before left.
 * encounter lowers the encounter threshold on stage 3 and paces back and forth until the battle
 * state 22 begins. It then pads the hero's and first enemy's hit points, so the tests after it can
 * act for many turns without the battle ending. command and fightToTheEnd steer the command menu
 * by keys, starting from its leftmost slot. Some tests swap BattleScreen.random for fixed dice or
 * change shared fields, and put the earlier value back before they assert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Encounters, battle commands, victory, defeat, scripted battles and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameTest {
    /**
     * Paths for Phone.get and Phone.set. HERO is actors[0], which is the leader on the map only
     * while partyOrder starts with 0.
     */
    private static final String GAME = "GameCanvas.instance.game";
    private static final String HERO = GAME + ".actors.0";
    private static final String ENEMY = GAME + ".enemies.0";

    @BeforeClass
    public static void boot() throws Exception {
        // Phone.start returns at once if the phone is already up, so this class reuses the
        // emulator and the game state of any class that ran before it in the JVM.
        Phone.newGame();
    }

    private static int phase() throws Exception {
        return Phone.num(GAME + ".phase");
    }

    private static void waitPhase(int phase) throws Exception {
        // waitFor polls every 50 ms and gives up after 30 s, so a phase that never comes fails as
        // a timeout naming it.
        Phone.waitFor("battle phase " + phase, () -> phase() == phase);
    }

    /** Walks to and fro on stage 3 until enemies come, then waits for the command menu. */
    private static void encounter() throws Exception {
        FieldTest.changeChapter(3, 1);
        // changeChapter leaves the threshold at 30000 so that its walks meet no battle, so the
        // threshold has to be lowered after the chapter change.
        Phone.set(GAME + ".encounterThreshold", (short) 5);
        // Up to 40 legs between x 200 and x 140, stopping as soon as the state leaves 7; if no
        // battle has come by then, waitState(22) times out.
        for (int i = 0; i < 40 && Phone.state() == 7; i++) {
            Phone.walk(0, i % 2 == 0 ? 200 : 140);
        }
        Phone.waitState(22);
        // backState is read as soon as state 22 shows, so this checks the state the game came
        // through on its way into the battle.
        assertEquals("the wipe came first", 23, Phone.num("GameCanvas.backState"));
        waitPhase(2);
        // 999 hit points for the hero and 30000 for the enemy, both within a short, keep the
        // battle going through the single-turn tests that follow.
        Phone.set(HERO + ".hp", (short) 999);
        Phone.set(HERO + ".maxHp", (short) 999);
        Phone.set(ENEMY + ".hp", (short) 30000);
    }

    /** Picks command 0 attack, 1 skill, 2 item, 3 guard or 4 flee. */
    private static void command(int n) throws Exception {
        waitPhase(2);
        // Four LEFT presses are enough to go from slot 4 to slot 0, and n RIGHT presses then count
        // up to the command. The phaseCursor check confirms the slot before KEY5 picks it.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        for (int i = 0; i < n; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(n, Phone.num(GAME + ".phaseCursor"));
        Phone.press(Phone.KEY5);
    }

    /** Attacks whenever the command menu shows, until the battle ends. */
    private static void fightToTheEnd() throws Exception {
        // Waits up to 180 s. On each poll that finds the menu, it takes slot 0 (attack) and
        // presses KEY5 twice, once for the command and once for the target. The wait ends when the
        // state leaves 22, whether the battle was won or lost.
        Phone.waitFor("the battle's end", 180000, () -> {
            if (phase() == 2) {
                Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.KEY5, Phone.KEY5);
            }
            return Phone.state() != 22;
        });
    }

    /** Dice that roll the same number every time, so a battle's chances come out as the test needs. */
    private static java.util.Random dice(int roll) {
        // Only the no-argument nextInt is replaced; every other Random method still draws from the
        // generator's own seed.
        return new java.util.Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    @Test
    public void a_walkingMeetsEnemiesOfTheStage() throws Exception {
        encounter();
        // Each enemy spec's first byte has to appear among the kinds listed for the current stage.
        byte[] kinds = (byte[]) Phone.get(GAME + ".enemyTypes");
        for (byte[] enemy : (byte[][]) Phone.get("BattleScreen.enemySpecs")) {
            boolean listed = false;
            for (byte kind : kinds) {
                listed |= kind == enemy[0];
            }
            assertTrue("enemy " + enemy[0] + " is one of stage 3's", listed);
        }
    }

    @Test
    public void b_attackHitsAndItsEffectsAreDrawnThenRemoved() throws Exception {
        // This is the game's live Vector, read from the test thread while the game adds and
        // removes effects.
        Vector<?> effects = (Vector<?>) Phone.get("BattleScreen.activeEffects");
        // A one-slot array, so the lambda below can record that an effect was seen.
        boolean[] seen = {false};
        // A sure hit: the attack rolls randomInt(100) against accuracy.
        Phone.set(HERO + ".accuracy", (short) 100);
        command(0);
        waitPhase(4);
        Phone.press(Phone.KEY5);
        // Each 50 ms poll records whether any effect is queued, until the enemy's hit points fall
        // below the 30000 set by encounter.
        Phone.waitFor("the hit", () -> {
            seen[0] |= !effects.isEmpty();
            return Phone.num(ENEMY + ".hp") < 30000;
        });
        waitPhase(2);
        assertTrue("an effect was queued", seen[0]);
        // The effects list has to empty again once the hit has been drawn.
        Phone.waitFor("the effects drawn and removed", effects::isEmpty);
    }

    @Test
    public void c_damageRules() throws Exception {
        String calc = "calcDamage";
        Class<?> bs = Phone.type("BattleScreen");
        // The private static calcDamage is reached by reflection. Its boxed Short result only
        // equals an expected value that is also cast to short. Worked example for the third case:
        // 101 less 20% is 80.8, cut to 80; guarding halves that to 40, and the critical hit
        // doubles it back to 80.
        java.lang.reflect.Method damage = bs.getDeclaredMethod(calc, int.class, int.class, boolean.class, boolean.class);
        damage.setAccessible(true);
        assertEquals((short) 100, damage.invoke(null, 100, 0, false, false));
        assertEquals("guard halves", (short) 50, damage.invoke(null, 100, 0, false, true));
        assertEquals("defence cuts by percent, guard, then a crit doubles", (short) 80, damage.invoke(null, 101, 20, true, true));
    }

    @Test
    public void d_turnOrderFollowsSpeedAndHamstringSlows() throws Exception {
        Object hero = Phone.get(HERO);
        Phone.set(HERO + ".speed", (byte) 50);
        // With statuses[0] at 0, calcSpeed returns the raw speed. Setting it to 2 turns 50 into
        // 40, and it is reset afterwards so later turns are unaffected.
        assertEquals((byte) 50, Phone.call(GAME, "calcSpeed", hero));
        ((byte[]) Phone.get(HERO + ".statuses"))[0] = 2;
        assertEquals("hamstring takes 20%", (byte) 40, Phone.call(GAME, "calcSpeed", hero));
        ((byte[]) Phone.get(HERO + ".statuses"))[0] = 0;
    }

    @Test
    public void e_guardTakesTheGuardPose() throws Exception {
        command(3);
        Phone.waitFor("guarding", () -> Phone.num(HERO + ".state") == 4 || Phone.num(HERO + ".state") == 9);
        waitPhase(2);
    }

    @Test
    public void f_itemHealsInBattle() throws Exception {
        // An item-bag row is {used flag, kind, count}. This is kind 0 with a count of 2, the
        // potion that CharacterTest shows heals 75.
        Phone.set("ItemUtil.itemBag.0", new byte[] {1, 0, 2});
        // 100 plus the 75 the potion heals gives the 175 the wait below expects.
        Phone.set(HERO + ".hp", (short) 100);
        command(2);
        // The item command goes through phases 7 and 8, and each needs a KEY5 before the potion is
        // used.
        waitPhase(7);
        Phone.press(Phone.KEY5);
        waitPhase(8);
        Phone.press(Phone.KEY5);
        Phone.waitFor("healed", () -> Phone.num(HERO + ".hp") >= 175);
        // The count in byte 2 drops from 2 to 1.
        Phone.waitFor("one potion used", () -> Phone.num("ItemUtil.itemBag.0.2") == 1);
        waitPhase(2);
    }

    @Test
    public void g_skillSpendsEnergyAndLeavesItsStatus() throws Exception {
        // The cut was practised 127 times with the skill panel never opened.
        Phone.set(HERO + ".skills.0", new byte[] {1, 20, 0, 127});
        // Enough energy to pay for the cut, so a fall below 999 shows that the skill was used.
        Phone.set(HERO + ".energy", (short) 999);
        Phone.set(HERO + ".hp", (short) 999);
        // Every roll of the cut comes out 0, so it hits and the bleeding takes hold (0 <= 75).
        Object realDice = Phone.get("BattleScreen.random");
        // The real generator is kept, so it can be put back before the asserts run.
        Phone.set("BattleScreen.random", dice(0));
        command(1);
        waitPhase(10);
        Phone.press(Phone.KEY5);
        waitPhase(11);
        Phone.press(Phone.KEY5);
        Phone.waitFor("the cut", () -> Phone.num(HERO + ".energy") < 999);
        // Phase 12 has to pass before the enemy's status is read.
        Phone.waitFor("the enemy's turn", () -> phase() != 12);
        Phone.set("BattleScreen.random", realDice);
        assertTrue("bleeding", Phone.num(ENEMY + ".statuses.3") != 0);
        assertTrue("bleed damage set", Phone.num(ENEMY + ".bleedDamage") > 0);
        // Byte 3 held 127 before the cut; at least 40 has to remain after it.
        assertTrue("the practice is kept", Phone.num(HERO + ".skills.0.3") >= 40);
        waitPhase(2);
    }

    @Test
    public void h_fleeReturnsToTheMapWhereTheBattleBegan() throws Exception {
        // Read before fleeing; the leader has to come back to this very point on stage 3.
        int x = Phone.num("BattleScreen.savedX"), y = Phone.num("BattleScreen.savedY");
        command(4);
        // Loading (state 1), then play on the map (state 7).
        Phone.waitState(1);
        Phone.waitState(7);
        assertEquals(3, Phone.num(GAME + ".chapter"));
        assertEquals(x, Phone.leaderXY()[0]);
        assertEquals(y, Phone.leaderXY()[1]);
    }

    @Test
    public void i_victoryPaysSharesExperienceAndLevelsUp() throws Exception {
        encounter();
        int enemies = Phone.num(GAME + ".enemyCount");
        int gold = 0, exp = 0;
        for (int i = 0; i < enemies; i++) {
            // With every enemy at 1 hit point, the attacks fightToTheEnd makes finish the battle.
            // The rewards are summed beforehand, while the enemies still hold them.
            Phone.set(GAME + ".enemies." + i + ".hp", (short) 1);
            gold += Phone.num(GAME + ".enemies." + i + ".goldReward");
            exp += Phone.num(GAME + ".enemies." + i + ".expReward");
        }
        int money = Phone.num("BattleScreen.money");
        int level = Phone.num(HERO + ".level");
        // Puts experience exactly one battle's reward short of the next level. For example,
        // expNeeded 100 and a summed reward of 30 give 70.
        Phone.set(HERO + ".experience", (short) (Phone.num(HERO + ".expNeeded") - exp));
        fightToTheEnd();
        // State 45 is reached after the win. The money, the level and the full hit points after
        // levelling are checked there, before KEY5 returns to the map.
        Phone.waitState(45);
        assertEquals(money + gold, Phone.num("BattleScreen.money"));
        assertEquals(level + 1, Phone.num(HERO + ".level"));
        assertEquals(Phone.num(HERO + ".maxHp"), Phone.num(HERO + ".hp"));
        Phone.press(Phone.KEY5);
        Phone.waitState(7);
    }

    @Test
    public void j_defeatOfAnyHeroEndsTheGame() throws Exception {
        // 公孙胜 (hero 4) leads, so his fall is drawn too.
        Phone.set(HERO + ".typeId", (byte) 4);
        encounter();
        // Set after encounter has padded the hit points, so that the enemies' first blow ends the
        // fight.
        Phone.set(HERO + ".hp", (short) 1);
        fightToTheEnd();
        // States 8 and 21 come after the defeat and lead back to the title, state 2, where the
        // next test starts.
        Phone.waitState(8);
        Phone.press(Phone.KEY5);
        Phone.waitState(21);
        Phone.waitState(2);
    }

    @Test
    public void k_storyBattleAndTheEnding() throws Exception {
        // From the title, the first item and loading, then the opening dialogue is played through.
        Phone.startFromTitle();
        Phone.finishScene();
        // Raises story flag 8 before the stage change below.
        Phone.set("LevelScript.flags.8", (byte) 1);
        FieldTest.changeChapter(6, 5);
        Phone.walk(1, 112);
        Phone.walk(0, 40);
        // Presses KEY5 through each dialogue until the scripted battle begins.
        Phone.waitFor("the spy's battle", () -> {
            if (Phone.state() == 10) {
                Phone.press(Phone.KEY5);
            }
            return Phone.state() == 22;
        });
        // The frame that enters state 22 names the enemy after it, so that frame ends first.
        Phone.onEventThread(() -> true);
        assertEquals("奸细", Phone.get(ENEMY + ".name"));

        // Raises all 35 story flags, 0 to 34.
        for (int i = 0; i < 35; i++) {
            Phone.set("LevelScript.flags." + i, (byte) 1);
        }
        // Event 34 takes the heroes home to the tent, where the last scene plays.
        Phone.set("GameCanvas.state", (byte) 7);
        FieldTest.changeChapter(0, 11);
        // Presses KEY5 through the ending's dialogue until state 18 shows, then waits for the
        // title.
        Phone.waitFor("the ending", () -> {
            if (Phone.state() == 10) {
                Phone.press(Phone.KEY5);
            }
            return Phone.state() == 18;
        });
        Phone.waitState(2);
        Phone.startFromTitle();
        Phone.finishScene();
        // Starting from the title after the ending has to reach chapter 1.
        assertEquals("a new game plays after the ending", 1, Phone.num(GAME + ".chapter"));
    }

    @Test
    public void l_anEnemyBehindAnotherInItsColumnIsOutOfReachFromTheOtherRow() throws Exception {
        // Hero 1, who fights close, leads in row 0 and acts first, hero 2 stands in row 2; dice
        // of 1 bring two enemies of one kind, in rows 0 and 2 of one column.
        Phone.set("BattleScreen.partySize", (byte) 2);
        // partySize 2 leaves actors 1 and 2 in the party, in that order.
        Phone.set("BattleScreen.partyOrder", new byte[] {1, 2, 0});
        // 127 is the largest byte, so actor 1 acts first, as the actingUnit check confirms.
        Phone.set(GAME + ".actors.1.speed", (byte) 127);
        Phone.set(GAME + ".actors.1.hp", (short) 999);
        Phone.set(GAME + ".actors.2.hp", (short) 999);
        Object realDice = Phone.get("BattleScreen.random");
        // The dice are in place for the encounter, so the enemies are drawn from roll 1. They are
        // put back at once, so the rest of the battle rolls normally.
        Phone.set("BattleScreen.random", dice(1));
        encounter();
        Phone.set("BattleScreen.random", realDice);
        assertEquals(2, Phone.num(GAME + ".enemyCount"));
        assertEquals(0, Phone.num(GAME + ".actingUnit"));
        command(0);
        waitPhase(4);
        // DOWN moves to the enemy in the other row. Two frames later canAct has to be false.
        Phone.press(Phone.DOWN);
        Phone.waitFrames(2);
        assertEquals(false, Phone.get(GAME + ".canAct"));
        Phone.press(Phone.KEY5);
        // KEY5 on an enemy out of reach leaves the battle in phase 4.
        assertEquals("no attack", 4, phase());
        Phone.press(Phone.UP);
        Phone.waitFor("the enemy in the hero's row in reach", () -> (Boolean) Phone.get(GAME + ".canAct"));
        // SOFT_RIGHT backs out of target choice to the command menu.
        Phone.press(Phone.SOFT_RIGHT);
        waitPhase(2);
    }

    @Test
    public void m_cloudScarfRaisesTheExperienceOfEnemiesAndNotTheirMoney() throws Exception {
        // Treasure 5, 云光帕, promises 15% more experience. A level 10 enemy rolls no random part:
        // goldReward 30 and expReward 16, so 18 with the bonus.
        byte[] worn = (byte[]) Phone.get("BattleScreen.equippedTreasure");
        // A treasure slot is {used flag, kind}; this wears kind 5.
        Phone.set("BattleScreen.equippedTreasure", new byte[] {1, 5});
        // generate runs between frames. Its void result comes back as null, so the check returns
        // true and onEventThread returns.
        Phone.onEventThread(() -> Phone.call(ENEMY, "generate", new byte[] {0, 10, 0}) == null);
        // The treasure is put back before the asserts, so a failure leaves later tests with the
        // usual treasure.
        Phone.set("BattleScreen.equippedTreasure", worn);
        // 16 plus 15% is 18.4, cut to 18.
        assertEquals(18, Phone.num(ENEMY + ".expReward"));
        assertEquals(30, Phone.num(ENEMY + ".goldReward"));
    }
}
