import java.util.Random;
import java.util.Vector;

public final class BattleScreen {

    GameCanvas cursor;
    Player2[] actors;
    private Player2[] cachedItems;
    public static byte[][] battleMap;
    public static int counter = 0;
    public static byte[] activeIndex2;
    public static byte unitCount;
    byte chapter = 3;
    byte actionPoints = 2;
    private static Random random;
    public static short[][] actorStats;
    static short baseY2;
    static short baseZ;
    boolean defeat;
    public static byte[][] animTable;
    private byte enemyCount;
    byte[] activeParty;
    byte hasTarget;
    byte mapWidth;
    private boolean dirty = false;
    byte selectedTarget = -1;
    byte cursorCol = 0;
    byte[][][] rangeGrid;
    byte[][][] moveGrid;
    boolean animating;
    byte delay;
    boolean turnEnded;
    int frameCount = 0;
    private boolean initialized = false;
    private static Vector animations2;
    /**
     * idleTicks is a frame counter in phases 0, 6 and 13, and the menu or target cursor in the
     * input phases.
     */
    private int idleTicks = 0;
    private int actionStep = 0;
    private int phase = 0;
    public static String[] labels;
    private short itemPower = 0;
    private byte currentSkill = 0;
    private boolean[] enemyDone = new boolean[3];
    private boolean[] critFlags = new boolean[3];
    private int[] damageDealt = new int[3];
    private byte activeIndex;
    private static boolean alertFlag;
    /**
     * canAct is recomputed by drawItemMenu, drawTargetMenu and drawSelectedUnit. Confirm keys are
     * ignored while it is false, so they act on what was last drawn.
     */
    private boolean canAct = true;
    private byte currentSkill2 = 2;
    private byte activeUnit = 0;

    public static void drawCircle(int x, int y, int width, int height, int color1, int color2) {
        SpriteDrawer.addRing((byte) 2, x, y, width, height, 0, 360, true, 0x24, 0, 0x1e);
    }

    public static void queueEffect(int x, int y, int type, int frame) {
        // Each entry is {x, y, 0, type, frame}, with the third value starting at 0.
        animations2.addElement(new int[]{x, y, 0, type, frame});
    }

    public final void handleKey(int key) {
        switch (phase) {
            case 2:
                if (canAct) {
                    switch (key) {
                        // Each negative key code is paired with a keypad digit as an alternative:
                        // 0x32, 0x34, 0x35, 0x36 and 0x38 are the digits 2, 4, 5, 6 and 8.
                        case -6:
                        case -5:
                        case 0x35:
                            switch (idleTicks) {
                                case 0:
                                    setPhase((byte) 4);
                                    updateAttackMap();
                                    currentSkill2 = actors[activeIndex2[activeUnit]].role;
                                    // The target cursor starts on the first living enemy. Phases 4
                                    // and 11 then clamp it to 0..enemyCount - 1 without skipping
                                    // dead enemies.
                                    idleTicks = firstAliveEnemy();
                                    break;
                                case 1:
                                    setPhase((byte) 10);
                                    cursor.itemIndex = 0;
                                    break;
                                case 2:
                                    setPhase((byte) 7);
                                    cursor.mode = 0;
                                    break;
                                case 3:
                                    setPhase((byte) 6);
                                    break;
                                case 4:
                                    actors[activeIndex2[activeUnit]].setAction((byte) 0xa);
                                    actors[activeIndex2[activeUnit]].paused = true;
                                    actors[activeIndex2[activeUnit]].acted = true;
                                    setPhase((byte) 1);
                                    break;
                            }
                            break;
                        case -4:
                        case 0x36:
                            // Menu entries run from 0 to 4. When initialized is true, the cursor
                            // stops at 3, so entry 4 cannot be reached.
                            if (initialized) {
                                idleTicks = idleTicks != 3 ? idleTicks + 1 : 3;
                            } else {
                                idleTicks = idleTicks != 4 ? idleTicks + 1 : 4;
                            }
                            break;
                        case -3:
                        case 0x34:
                            idleTicks = idleTicks != 0 ? idleTicks - 1 : 0;
                            break;
                    }
                }
                break;
            case 4:
                switch (key) {
                    case -11:
                    case -7:
                        setPhase((byte) 2);
                        break;
                    case -6:
                    case -5:
                    case 0x35:
                        if (canAct) {
                            activeIndex = (byte) idleTicks;
                            setPhase((byte) 5);
                            actionStep = 0;
                        }
                        break;
                    case -2:
                    case 0x38:
                        idleTicks = idleTicks != enemyCount - 1 ? idleTicks + 1 : enemyCount - 1;
                        break;
                    case -1:
                    case 0x32:
                        idleTicks = idleTicks != 0 ? idleTicks - 1 : 0;
                        break;
                }
                break;
            case 7:
                switch (key) {
                    case -11:
                    case -7:
                        setPhase((byte) 2);
                        break;
                    case -5:
                    case 0x35:
                        if (canAct) {
                            setPhase((byte) 8);
                            idleTicks = findFreeSlot();
                        }
                        break;
                    case -4:
                    case 0x36:
                        cursor.coins = cursor.coins - 3 >= 0 ? cursor.coins - 3 : 0;
                        break;
                    case -2:
                    case 0x38:
                        // mode stays within 0..cursor2 - 1, and coins is reset to 0 whenever mode
                        // changes. The right key lowers coins by 3 with a floor of 0.
                        cursor.mode = (byte) (cursor.mode != cursor.cursor2 - 1 ? cursor.mode + 1 : cursor.cursor2 - 1);
                        cursor.coins = 0;
                        break;
                    case -1:
                    case 0x32:
                        cursor.mode = (byte) (cursor.mode != 0 ? cursor.mode - 1 : 0);
                        cursor.coins = 0;
                        break;
                }
                break;
            case 8:
            case 0x10:
                switch (key) {
                    case -11:
                    case -7:
                        // Phases 8 and 16 share this cursor. Back returns to the menu that opened
                        // it (7 or 10), and confirm moves on to 9 or 17 respectively.
                        if (phase == 0x10) {
                            setPhase((byte) 10);
                        } else {
                            setPhase((byte) 7);
                        }
                        break;
                    case -5:
                    case 0x35:
                        if (canAct) {
                            activeIndex = (byte) idleTicks;
                            actionStep = 0;
                            if (phase != 0x10) {
                                setPhase((byte) 9);
                            } else {
                                setPhase((byte) 17);
                                if (actors[activeIndex2[activeUnit]].slots[cursor.itemIndex][2] == 0) {
                                    actors[activeIndex2[activeUnit]].slots[cursor.itemIndex][3]++;
                                }
                            }
                        }
                        break;
                    case -2:
                    case 0x38:
                        // Moving down skips at most one stunned unit. With unitCount 4, idleTicks
                        // 1 and position 2 stunned, the cursor lands on 3; if positions 2 and 3
                        // are both stunned, it stays put. Each index is clamped to unitCount - 1
                        // before lookup, so the end of the list never goes out of bounds.
                        idleTicks = Math.min(actors[activeIndex2[Math.min(idleTicks + 1, unitCount - 1)]].stunned ? (actors[activeIndex2[Math.min(idleTicks + 2, unitCount - 1)]].stunned ? idleTicks : idleTicks + 2) : (idleTicks + 1), unitCount - 1);
                        break;
                    case -1:
                    case 0x32:
                        // This mirrors the downward move and is clamped at 0. Two stunned units in
                        // a row above also leave the cursor where it is.
                        idleTicks = Math.max(
                                actors[activeIndex2[Math.max(idleTicks - 1, 0)]].stunned ? (actors[activeIndex2[Math.max(idleTicks - 2, 0)]].stunned ? idleTicks : idleTicks - 2) : (idleTicks - 1),
                                0);
                        break;
                }
                break;
            case 10:
                switch (key) {
                    case -11:
                    case -7:
                        setPhase((byte) 2);
                        break;
                    case -5:
                    case 0x35:
                        if (canAct) {
                            currentSkill = actors[activeIndex2[activeUnit]].slots[cursor.itemIndex][1];
                            // Skill ids 24 and above pick an ally through phase 16. Lower ids pick
                            // an enemy through phase 11, with the performAction type taken from
                            // skillParams[id][0].
                            if (currentSkill >= 24) {
                                setPhase((byte) 16);
                                idleTicks = findFreeSlot();
                            } else {
                                currentSkill2 = (byte) GameData.skillParams[currentSkill][0];
                                setPhase((byte) 11);
                                updateAttackMap();
                                idleTicks = firstAliveEnemy();
                            }
                        }
                        break;
                    case -4:
                    case 0x36:
                        // The item grid is 2 columns by 3 rows, and the row is itemIndex / 2. Up
                        // and down move by 2 within rows 0 to 2. Left and right step through 0 to
                        // 5 in order, so they continue onto the adjacent row.
                        cursor.itemIndex = (byte) (cursor.itemIndex != 5 ? cursor.itemIndex + 1 : 5);
                        cursor.coins = 0;
                        break;
                    case -3:
                    case 0x34:
                        cursor.itemIndex = (byte) (cursor.itemIndex != 0 ? cursor.itemIndex - 1 : 0);
                        cursor.coins = 0;
                        break;
                    case -2:
                    case 0x38:
                        cursor.itemIndex = (byte) (cursor.itemIndex / 2 != 2 ? cursor.itemIndex + 2 : cursor.itemIndex);
                        cursor.coins = 0;
                        break;
                    case -1:
                    case 0x32:
                        cursor.itemIndex = (byte) (cursor.itemIndex / 2 != 0 ? cursor.itemIndex - 2 : cursor.itemIndex);
                        cursor.coins = 0;
                        break;
                }
                break;
            case 11:
                switch (key) {
                    case -11:
                    case -7:
                        setPhase((byte) 10);
                        cursor.itemIndex = 0;
                        break;
                    case -6:
                    case -5:
                    case 0x35:
                        if (canAct) {
                            activeIndex = (byte) idleTicks;
                            setPhase((byte) 0xc);
                            actionStep = 0;
                            Player2 actor = actors[activeIndex2[activeUnit]];
                            byte slotIndex = cursor.itemIndex;
                            // Skills 3, 7, 11, 15 and 23 also cost a tenth of maxHp, and skill 19
                            // costs 30% of current hp (95 hp pays 28, and positive hp never drops
                            // to 0). canUseSlot requires hp above maxHp / 10 for the first group,
                            // so these case lists must stay in sync. Energy is paid here at
                            // selection, while useItem charges at step 18.
                            switch (actor.slots[slotIndex][1]) {
                                case 3:
                                case 7:
                                case 11:
                                case 15:
                                case 0x17:
                                    actor.energy -= GameData.skillParams[actor.slots[slotIndex][1]][7];
                                    actor.hp -= actor.maxHp / 10;
                                    break;
                                case 0x13:
                                    actor.energy -= GameData.skillParams[actor.slots[slotIndex][1]][7];
                                    actor.hp -= actor.hp * 30 / 100;
                                    break;
                                default:
                                    actor.energy -= GameData.skillParams[actor.slots[slotIndex][1]][7];
                                    break;
                            }
                            // The fourth slot entry is incremented on each confirmed use, but only
                            // when the third entry is 0.
                            if (actors[activeIndex2[activeUnit]].slots[cursor.itemIndex][2] == 0) {
                                actors[activeIndex2[activeUnit]].slots[cursor.itemIndex][3]++;
                            }
                            if (currentSkill <= 15) {
                                alertFlag = true;
                            }
                        }
                        break;
                    case -2:
                    case 0x38:
                        idleTicks = idleTicks != enemyCount - 1 ? idleTicks + 1 : enemyCount - 1;
                        break;
                    case -1:
                    case 0x32:
                        idleTicks = idleTicks != 0 ? idleTicks - 1 : 0;
                        break;
                }
                break;
        }
    }

    /**
     * This returns the party position, not the actor index, of the first unit that is not stunned,
     * or 0 if every unit is stunned.
     */
    private byte findFreeSlot() {
        for (int i = 0; i < unitCount; i++) {
            if (!actors[activeIndex2[i]].stunned) {
                return (byte) i;
            }
        }
        return 0;
    }

    public final void updateBattle() {
        MainCanvas.setOffset(0, 0);
        if (dirty) {
            buildRule(delay);
        }
        for (int i = 0; i < unitCount; i++) {
            // Units and enemy effects tick every frame, whatever the phase.
            actors[activeIndex2[i]].tick();
        }
        for (int i = 0; i < enemyCount; i++) {
            cachedItems[i].tickEffects();
        }
        switch (phase) {
            case 0:
                // Phase 0 waits 15 frames before the first turn is chosen.
                idleTicks++;
                if (idleTicks >= 15) {
                    setPhase((byte) 1);
                }
                break;
            case 1:
                // While a rule rebuild is pending, no turn is picked and the resets at the end of
                // this case are skipped.
                if (dirty) {
                    return;
                }
                if (!playersDefeated()) {
                    BattleScreen bs = this;
                    boolean allDead = true;
                    int i2 = 0;
                    while (true) {
                        // An enemy counts as gone when its hp is 0 or less or it is stunned. With
                        // enemyCount 0, allDead stays true and the battle goes straight to phase
                        // 15.
                        if (i2 >= bs.enemyCount) {
                            break;
                        }
                        if (bs.cachedItems[i2].hp > 0 && !bs.cachedItems[i2].stunned) {
                            allDead = false;
                            break;
                        }
                        i2++;
                    }
                    if (!allDead) {
                        // a new round begins once no living unit is left to act
                        bs = this;
                        boolean everyoneActed = true;
                        for (int j = 0; j < unitCount; j++) {
                            if (!bs.actors[activeIndex2[j]].paused && bs.actors[activeIndex2[j]].hp > 0 && !bs.actors[activeIndex2[j]].stunned) {
                                everyoneActed = false;
                                break;
                            }
                        }
                        if (everyoneActed) {
                            for (int j = 0; j < bs.enemyCount; j++) {
                                if (!bs.cachedItems[j].paused && bs.cachedItems[j].hp > 0 && !bs.cachedItems[j].stunned) {
                                    everyoneActed = false;
                                    break;
                                }
                            }
                        }
                        if (everyoneActed) {
                            bs = this;
                            for (int i4 = 0; i4 < unitCount; i4++) {
                                bs.actors[activeIndex2[i4]].paused = false;
                            }
                            for (int i5 = 0; i5 < bs.enemyCount; i5++) {
                                bs.cachedItems[i5].paused = false;
                            }
                        }
                        bs = this;
                        byte bestDamage = 0;
                        byte bestIndex = 0;
                        // Players are scanned before enemies, and only a strictly higher
                        // calcDamage replaces the pick, so ties go to the earlier unit. If no unit
                        // scores above 0, position 0 is chosen.
                        for (int i6 = 0; i6 < unitCount; i6++) {
                            if (!bs.actors[activeIndex2[i6]].paused && bs.actors[activeIndex2[i6]].hp > 0 && !bs.actors[activeIndex2[i6]].stunned && bs.calcDamage(bs.actors[activeIndex2[i6]]) > bestDamage) {
                                bestDamage = bs.calcDamage(bs.actors[activeIndex2[i6]]);
                                bestIndex = (byte) i6;
                            }
                        }
                        for (int i7 = 0; i7 < bs.enemyCount; i7++) {
                            if (!bs.cachedItems[i7].paused && bs.cachedItems[i7].hp > 0 && !bs.cachedItems[i7].stunned && bs.calcDamage(bs.cachedItems[i7]) > bestDamage) {
                                bestDamage = bs.calcDamage(bs.cachedItems[i7]);
                                bestIndex = (byte) (i7 + 10);
                            }
                        }
                        // Values below 10 are positions in activeIndex2, meaning player units.
                        // Enemies are stored as 10 plus their index in cachedItems, which is why
                        // phases 13, 14 and 18 subtract 10.
                        activeUnit = bestIndex;
                        if (activeUnit < 10) {
                            setPhase((byte) 2);
                        } else {
                            setPhase((byte) 13);
                            actionStep = 0;
                        }
                    } else {
                        setPhase((byte) 15);
                    }
                } else {
                    setPhase((byte) 15);
                }
                // Every pass that gets this far starts the next actor with actionStep 0 and fresh
                // enemyDone and critFlags.
                actionStep = 0;
                enemyDone = new boolean[3];
                critFlags = new boolean[3];
                break;
            case 5:
                // In player phases 5 and 12, activeIndex is an index into cachedItems. In the
                // enemy phases 14 and 18, it is a party position.
                performAction(actors[activeIndex2[activeUnit]], cachedItems[activeIndex], actors[activeIndex2[activeUnit]].role, false);
                break;
            case 6: {
                Player2 target = activeUnit < 0 ? cachedItems[-activeUnit] : actors[activeIndex2[activeUnit]];
                target.setAction((byte) 4);
                target.paused = true;
                // Phase 6 holds for 5 frames before returning to turn selection.
                idleTicks++;
                if (idleTicks >= 5) {
                    setPhase((byte) 1);
                }
                break;
            }
            case 12:
                performAction(actors[activeIndex2[activeUnit]], cachedItems[activeIndex], currentSkill2, true);
                break;
            case 13: {
                updateAttackMap();
                byte eIdx = (byte) (activeUnit - 10);
                // After 5 frames, a unit in state 10 is marked stunned. That drops it from turn
                // order and from the living counts used to decide the outcome.
                if (cachedItems[eIdx].state == 10) {
                    drawPointerAnim(cachedItems[eIdx].posX, cachedItems[eIdx].posY - 37);
                    drawMessage(new StringBuffer(String.valueOf(GameData.heroNames[cachedItems[eIdx].nameIndex])).append("撤退中").toString());
                    idleTicks++;
                    if (idleTicks >= 5) {
                        cachedItems[eIdx].stunned = true;
                        setPhase((byte) 1);
                    }
                } else {
                    // Steps 1 to 13 play the bleed damage, which is applied once at step 13. With
                    // no bleed, actionStep jumps to 14, so the increment below reaches 15 and the
                    // enemy decides on its second frame instead of its fifteenth.
                    if (actionStep > 0 && actionStep <= 13) {
                        if (cachedItems[eIdx].statusEffects[3] != 0) {
                            drawDamageNumber(cachedItems[eIdx], cachedItems[eIdx].hitValue, true, 0, actionStep - 1);
                            drawMessage(new StringBuffer(String.valueOf(cachedItems[eIdx].name)).append("受到流血伤害").toString());
                            if (actionStep == 13) {
                                applyDamage(cachedItems[eIdx]);
                            }
                        } else {
                            actionStep = 14;
                        }
                    }
                    actionStep++;
                    if (actionStep >= 15) {
                        drawPointerAnim(cachedItems[eIdx].posX, cachedItems[eIdx].posY - 37);
                        Player2 eu = cachedItems[eIdx];
                        // Skills are tried only 65% of the time, and only if the first slot is
                        // filled. Units whose role is not 2 always go to startSkill. Each 75% roll
                        // calls randomInt before its other checks, so a number is drawn even when
                        // that branch cannot apply.
                        if (randomInt(100) < 65 && eu.slots[0][0] != 0) {
                            if (eu.role != 2) {
                                startSkill(eu);
                            } else if (findHealSlot(eu.slots) == -1) {
                                startSkill(eu);
                            } else if (randomInt(100) < 75 && findReviveSlot(eu.slots) != -1 && findDeadUnit() != -1) {
                                activeIndex = findDeadUnit();
                                currentSkill = eu.slots[findReviveSlot(eu.slots)][1];
                                setPhase((byte) 19);
                            } else if (randomInt(100) < 75 && findWoundedUnit() != -1) {
                                activeIndex = findWoundedUnit();
                                currentSkill = eu.slots[findHealSlot(eu.slots)][1];
                                setPhase((byte) 19);
                            } else if (findAttackSkillSlot(eu.slots) != -1) {
                                currentSkill = eu.slots[findAttackSkillSlot(eu.slots)][1];
                                currentSkill2 = (byte) GameData.skillParams[currentSkill][0];
                                activeIndex = chooseTarget();
                                if (currentSkill <= 15) {
                                    alertFlag = true;
                                }
                                setPhase((byte) 18);
                            } else {
                                startAttack(eu);
                            }
                        } else {
                            startAttack(eu);
                        }
                        actionStep = 0;
                    }
                }
                break;
            }
            case 14:
                performAction(cachedItems[activeUnit - 10], actors[activeIndex2[activeIndex]], currentSkill2, false);
                break;
            case 18:
                performAction(cachedItems[activeUnit - 10], actors[activeIndex2[activeIndex]], currentSkill2, true);
                break;
        }
    }

    /**
     * Appends new messages to the labels array.
     */
    private static void appendMessages(String[] newMessages) {
        // labels must already be non-null; settleBattle sets it at step 2 before the first append.
        // For example, one old label plus one new message gives a two-entry array with the new
        // message last.
        String[] oldLabels = labels;
        labels = new String[newMessages.length + oldLabels.length];
        for (int i = 0; i < oldLabels.length; i++) {
            labels[i] = oldLabels[i];
        }
        for (int i = oldLabels.length; i < labels.length; i++) {
            labels[i] = newMessages[i - oldLabels.length];
        }
    }

    /**
     * Checks if all player units are dead.
     */
    final boolean allPlayersDead() {
        for (int i = 0; i < unitCount; i++) {
            if (actors[activeIndex2[i]].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Settles the battle outcome.
     */
    private void settleBattle() {
        if (!playersDefeated()) {
            drawMessage("战斗胜利！");
            if (actionStep == 2) {
                labels = null;
                labels = new String[]{"『战斗胜利』"};
                // labels is rebuilt at step 2, so the appends at steps 3 and 4 start from a fresh
                // list. The summed hpCap of all enemies is added to counter.
                appendMessages(new String[]{new StringBuffer("获得金钱").append(sumEnemyStat(0)).toString()});
                counter += sumEnemyStat(0);
            }
            for (int i = 0; i < unitCount; i++) {
                if (actors[activeIndex2[i]].hp > 0 && !actors[activeIndex2[i]].stunned) {
                    if (actionStep == 3 && actors[activeIndex2[i]].level < 60) {
                        // countAlivePlayers is at least 1 here because playersDefeated returned
                        // false, so this never divides by zero. Each living unit below level 60
                        // gets an equal share; for example, 100 total with 3 living units gives 33
                        // each.
                        actors[activeIndex2[i]].experience += sumEnemyStat(1) / countAlivePlayers();
                        appendMessages(new String[]{new StringBuffer(String.valueOf(actors[activeIndex2[i]].name)).append("获得").append(sumEnemyStat(1) / countAlivePlayers()).append("点经验").toString()});
                    }
                    // At most one level is gained per battle. The level-up runs at step 4 only,
                    // and experience is reset to 0 rather than reduced by expNeeded.
                    if (actionStep >= 4 && actors[activeIndex2[i]].experience >= actors[activeIndex2[i]].expNeeded && actors[activeIndex2[i]].level < 60) {
                        if (actionStep == 4) {
                            actors[activeIndex2[i]].level++;
                            appendMessages(new String[]{new StringBuffer(String.valueOf(actors[activeIndex2[i]].name)).append("的等级升到").append(actors[activeIndex2[i]].level).append("级！").toString()});
                            actors[activeIndex2[i]].experience = 0;
                            actors[activeIndex2[i]].recalcStats();
                            actors[activeIndex2[i]].hp = actors[activeIndex2[i]].maxHp;
                            actors[activeIndex2[i]].energy = actors[activeIndex2[i]].maxEnergy;
                        }
                    }
                    if (actionStep >= 5 && actionStep <= 17 && isStatus((byte) 4)) {
                        if (actionStep == 5) {
                            actors[activeIndex2[i]].hp += actors[activeIndex2[i]].maxHp / 10;
                            // damageDealt has 3 entries indexed by party position, so this path
                            // needs unitCount to be 3 or less.
                            damageDealt[i] = actors[activeIndex2[i]].maxHp / 10;
                            actors[activeIndex2[i]].hp = (short) Math.min(actors[activeIndex2[i]].hp, actors[activeIndex2[i]].maxHp);
                        }
                        drawDamageNumber(actors[activeIndex2[i]], damageDealt[i], true, 1, actionStep - 5);
                        SpriteDrawer.addTextLines((byte) 4, "全体生命回复", 6, 0 + MainCanvas.screenHeight - 13 + GameCanvas.lineHeight / 2, 0x24, 0, 0xffffff, 0x28a);
                    }
                }
            }
        } else {
            drawMessage("战斗失败！");
            // On defeat, actionStep advances twice per frame (here and below). It reaches 10 at
            // the end of the fifth frame, so state 0xf is set on the sixth, and the 25-step exit
            // below is never reached.
            actionStep++;
            if (actionStep >= 10) {
                actionStep = 0;
                GameCanvas.setState((byte) 0xf);
            }
        }
        actionStep++;
        if (actionStep >= 25) {
            actionStep = 0;
            GameCanvas.setState((byte) 1);
        }
    }

    private short sumEnemyStat(int statType) {
        short total = 0;
        for (int i = 0; i < enemyCount; i++) {
            if (statType == 0) {
                total += cachedItems[i].hpCap;
            } else {
                total += cachedItems[i].mpCap;
            }
        }
        return total;
    }

    private byte countAlivePlayers() {
        byte count = 0;
        for (int i = 0; i < unitCount; i++) {
            if (actors[activeIndex2[i]].hp > 0 && !actors[activeIndex2[i]].stunned) {
                count = (byte) (count + 1);
            }
        }
        return count;
    }

    private boolean playersDefeated() {
        for (int i = 0; i < unitCount; i++) {
            if (actors[activeIndex2[i]].hp > 0 && !actors[activeIndex2[i]].stunned) {
                return false;
            }
        }
        return true;
    }

    private void useItem(Player2 user, Player2 target) {
        drawMessage(new StringBuffer(String.valueOf(user.name)).append(currentSkill != 26 ? new StringBuffer("对").append(target.name).append("施放").append(GameData.skillNames[currentSkill]).toString() : "施放祈福").toString());
        // Timeline: pose 3 and the power value at step 1, pose 7 at step 5, numbers shown on steps
        // 6 to 18, the effect applied at 18, and the turn ends at 20. Skill 27 shows the target's
        // maxHp because it restores hp in full.
        if (actionStep == 1) {
            user.setAction((byte) 3);
            itemPower = currentSkill != 27 ? GameData.skillParams[currentSkill][2] : target.maxHp;
        }
        if (actionStep == 5) {
            user.setAction((byte) 7);
        }
        if (actionStep >= 6 && actionStep <= 18) {
            if (currentSkill == 26) {
                // Skill 26 heals every living unit on the user's side, which is chosen by
                // activeUnit. Units at 0 hp are skipped, and energy is charged only on the player
                // side.
                if (activeUnit < 10) {
                    for (int i = 0; i < unitCount; i++) {
                        if (actors[activeIndex2[i]].hp > 0) {
                            drawDamageNumber(actors[activeIndex2[i]], itemPower, true, 1, actionStep - 6);
                            if (actionStep == 18) {
                                actors[activeIndex2[i]].hp += itemPower;
                                actors[activeIndex2[i]].hp = (short) Math.min(actors[activeIndex2[i]].hp, actors[activeIndex2[i]].maxHp);
                            }
                        }
                    }
                    if (actionStep == 18) {
                        user.energy -= GameData.skillParams[currentSkill][7];
                    }
                } else {
                    for (int i2 = 0; i2 < enemyCount; i2++) {
                        if (cachedItems[i2].hp > 0) {
                            drawDamageNumber(cachedItems[i2], itemPower, true, 1, actionStep - 6);
                            if (actionStep == 18) {
                                cachedItems[i2].hp += itemPower;
                                cachedItems[i2].hp = (short) Math.min(cachedItems[i2].hp, cachedItems[i2].maxHp);
                            }
                        }
                    }
                }
            } else if (currentSkill == 27) {
                drawDamageNumber(target, itemPower, true, 1, actionStep - 6);
                if (actionStep == 18) {
                    target.hp = target.maxHp;
                    target.setAction((byte) 6);
                    target.paused = true;
                    if (activeUnit < 10) {
                        // A player using skill 27 pays all energy and half of current hp; an enemy
                        // pays nothing.
                        user.energy = 0;
                        user.hp /= 2;
                    }
                }
            } else {
                drawDamageNumber(target, itemPower, true, 1, actionStep - 6);
                if (actionStep == 18) {
                    if (currentSkill == 25) {
                        // Skill 25 clears all four status bytes before healing.
                        target.statusEffects = new byte[4];
                    }
                    target.hp += itemPower;
                    target.hp = (short) Math.min(target.hp, target.maxHp);
                    if (activeUnit < 10) {
                        user.energy -= GameData.skillParams[currentSkill][7];
                    }
                }
            }
        }
        actionStep++;
        if (actionStep >= 20) {
            user.setAction((byte) 6);
            user.paused = true;
            setPhase((byte) 1);
            actionStep = 0;
        }
    }

    /**
     * Draws the item menu panel.
     */
    private void drawItemMenu(int xOff, int yOff) {
        byte unitIdx = activeIndex2[activeUnit];
        drawPointerAnim(actors[unitIdx].posX, actors[unitIdx].posY - 37);
        // The 168x138 panel is centred. Slot i sits in column i % 2 (x offset 12 or 92) and row i
        // / 2, with rows 34 px apart, so slot 3 is drawn at x + 92, y + 44.
        short startX = (short) ((MainCanvas.screenWidth - 168) / 2);
        short startY = (short) ((MainCanvas.screenHeight - 138) / 2);
        // canAct stays false unless the selected slot holds a skill the unit can pay for. Skills
        // it cannot pay for are drawn in red.
        canAct = false;
        GameCanvas.drawPanel(startX + 0, startY + 0 + 4, 168, 138, true, 7955016, 1000);
        GameCanvas.drawPanel(startX + 0, startY + 0 + 4, 168, 108, false, 0, 1000);
        for (int i = 0; i < actors[unitIdx].slots.length; i++) {
            GameCanvas.drawPanel(startX + 0 + (i % 2 != 0 ? 92 : 12), startY + 0 + 10 + i / 2 * 34, 68, 28, true, 2495744, 1000);
            if (actors[unitIdx].slots[i][0] != 0) {
                SpriteDrawer.addTextLines((byte) 4, GameData.skillNames[actors[unitIdx].slots[i][1]], startX + 0 + (i % 2 != 0 ? 126 : 46), startY + 0 + 24 + i / 2 * 34, 0x21, 0, canUseSlot(actors[unitIdx], i) ? 0xffffff : 0xff0000, 1000);
            } else {
                SpriteDrawer.addTextLines((byte) 4, "空", startX + 0 + (i % 2 != 0 ? 126 : 46), startY + 0 + 24 + i / 2 * 34, 0x21, 0, 12301493, 1000);
            }
        }
        if (actors[unitIdx].slots[cursor.itemIndex][0] != 0) {
            cursor.drawTypingText(startX + 0 + 8, startY + 0 + 125, 8, 3, GameData.skillDescriptions[actors[unitIdx].slots[cursor.itemIndex][1]]);
            canAct = canUseSlot(actors[unitIdx], cursor.itemIndex);
        } else {
            canAct = false;
        }
        cursor.drawBorder(startX + 0 + (cursor.itemIndex % 2 != 0 ? 90 : 10), startY + 0 + 8 + cursor.itemIndex / 2 * 34, 72, 32, 1000);
    }

    /**
     * Checks if the unit can use the skill in the given slot.
     */
    private static boolean canUseSlot(Player2 unit, int slotIndex) {
        switch (unit.slots[slotIndex][1]) {
            case 3:
            case 7:
            case 11:
            case 15:
            case 0x17:
                // The strict comparison leaves hp at 1 or more after the tenth-of-maxHp cost; for
                // example, maxHp 250 needs hp of 26 or more.
                return unit.energy >= GameData.skillParams[unit.slots[slotIndex][1]][7] && unit.hp > unit.maxHp / 10;
            default:
                return unit.energy >= GameData.skillParams[unit.slots[slotIndex][1]][7];
        }
    }

    /**
     * Draws the target selection menu.
     */
    private void drawTargetMenu() {
        drawPartyPortraits(0, MainCanvas.screenHeight);
        cursor.drawBorder(9 + activeUnit * 56, MainCanvas.screenHeight - 50, 46, 47, 650);
        // Skills 24 and 25 need a living target, and skill 27 needs one at exactly 0 hp. Skill 26
        // marks all living allies and leaves canAct unchanged.
        switch (currentSkill) {
            case 24:
            case 25:
                canAct = actors[activeIndex2[idleTicks]].hp != 0;
                cursor.drawSprite(actors[activeIndex2[idleTicks]].posX - 25, actors[activeIndex2[idleTicks]].posY - 8, canAct ? 0 : 2, false);
                break;
            case 26:
                for (int i = 0; i < unitCount; i++) {
                    if (actors[activeIndex2[i]].hp > 0) {
                        cursor.drawSprite(actors[activeIndex2[i]].posX - 25, actors[activeIndex2[i]].posY - 8, 0, false);
                    }
                }
                break;
            case 27:
                canAct = actors[activeIndex2[idleTicks]].hp == 0;
                cursor.drawSprite(actors[activeIndex2[idleTicks]].posX - 25, actors[activeIndex2[idleTicks]].posY - 8, canAct ? 0 : 2, false);
                break;
        }
    }

    /**
     * Draws the selected unit highlight.
     */
    private void drawSelectedUnit() {
        drawPartyPortraits(0, MainCanvas.screenHeight);
        cursor.drawBorder(9 + activeUnit * 56, MainCanvas.screenHeight - 50, 46, 47, 650);
        canAct = actors[activeIndex2[idleTicks]].hp != 0;
        cursor.drawSprite(actors[activeIndex2[idleTicks]].posX - 25, actors[activeIndex2[idleTicks]].posY - 8, canAct ? 0 : 2, false);
    }
}
