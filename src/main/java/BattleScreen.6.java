public final class BattleScreen {

    /* ─── 关联引用 ─── */
    GameCanvas cursor;
    TileMap stage;
    Player2[] actors;        // 我方玩家2
    private Player2[] cachedItems;          // 敌方玩家2
    Player2[] npcs;

    public static byte[][] battleMap;
    public static int counter = 0;

    public static byte[] actionSlots = new byte[2];
    public static byte[] activeIndex2;                 // 我方单位在 actors 中的下标表
    public static byte actionCount;
    public static byte unitCount;                    // 我方单位数
    byte actionPoints = 2;
    public static short[][] actorStats;
    static short baseX;
    static short baseY2;
    static short baseZ;
    boolean animating;

    public static byte[][] animTable;

    private byte enemyCount;                         // 敌方单位数
    byte[] costs;
    byte commandCount;
    byte attackRange;
    boolean dirty = false;

    byte selectedIndex = -1;
    byte cursor2 = 0;

    byte[][][] formations;

    boolean hasTarget;

    boolean defeat;
    int cursorCol = 0;
    private int actionStep = 0;                      // 当前行动的动画步数
    public static String[] texts;

    /* ════════════════════════════════════════════════════
       战斗中道具面板
       ════════════════════════════════════════════════════ */
    private void drawSkillMenu(int panelId, int x2) {
        byte idx = activeIndex2[activeUnit];
        drawPointerAnim(actors[idx].posX, actors[idx].posY - 37);
        short panelX = (short) ((TileMap.screenWidth - 176) / 2);
        short y = (short) ((TileMap.screenHeight - 162) / 2);
        GameCanvas.drawPanel(panelX + 0, y + 0, 176, 162, true, 7955016, 1000);
        GameCanvas.drawPanel(panelX + 0 + 4, y + 0 + 2, 168, 130, true, 2495744, 1000);
        // The first free slot index doubles as the number of items held.
        cursor.cursor2 = ItemUtil.findFreeSlot(ItemUtil.effects);
        if (cursor.cursor2 != 0) {
            // The list shows five items per page. The page start is the selected index rounded
            // down to a multiple of 5; for example, selection 7 shows items 5..9, capped at the
            // item count.
            for (int i = cursor.mode / 5 * 5; i < Math.min(cursor.mode / 5 * 5 + 5, cursor.cursor2); i++) {
                SpriteDrawer.addImageBytes(68, panelX + 0 + 15, y + 0 + 9 + i % 5 * 25, cursor.frames[GameCanvas.toIconIndex(ItemUtil.effects[i][1])], 20, (byte) 0, 1000);
                SpriteDrawer.addText((byte) 4, GameData.itemNames[ItemUtil.effects[i][1]], panelX + 0 + 84, y + 0 + 17 + i % 5 * 25, 33, 0, 16777215, 1000);
                SpriteDrawer.drawNumber(ItemUtil.effects[i][2], panelX + 0 + 144, y + 0 + 21 + i % 5 * 25, GameData.weaponGrowthB, 149, 1, 1000);
            }
            cursor.drawBorder(panelX + 0 + 8, y + 0 + 5 + cursor.mode % 5 * 25, 144, 24, 1000);
            GameCanvas.drawBar(panelX + 0 + 158, y + 0 + 12, 110, cursor.mode, cursor.cursor2 - 1, 1000);
            // Only item ids up to 7 can be used in battle. Others show the warning text instead of
            // their effect text.
            canUseItem = ItemUtil.effects[cursor.mode][1] <= 7;
            if (canUseItem) {
                cursor.drawTextBox(panelX + 0 + 8, y + 0 + 147, 8, 3, GameData.itemEffectTexts[ItemUtil.effects[cursor.mode][1]]);
            } else {
                SpriteDrawer.addText((byte) 4, "战斗中不能使用", panelX + 0 + 88, y + 0 + 147, 33, 0, 16711680, 1000);
            }
            return;
        }
        // With no items, nothing can be chosen.
        canUseItem = false;
    }

    /* ── 技能动画 ── */
    private byte currentSkill = 0;
    private byte attackPhase = 0;      // total frames of the current skill effect
    private byte cooldown = 0;
    private short[][] rainDrops;     // [x, y, frame]
    private short[][] snapshotB;// [x, y, size]
    private byte nextTarget;
    private byte animFrame;
    private boolean pending;
    private byte pendingEffect = 0;
    private short animX;
    private short animY;           // pending effect position

    /**
     * Queues an effect only on the frame whose counter equals openFrame. It must therefore be
     * called every frame of the effect, and each call queues at most once.
     */
    private void drawEffectFrame(int openFrame, int x, int y, int closeFrame, int flash) {
        if (cooldown == openFrame) {
            queueEffect(x, y, closeFrame, flash);
        }
    }

    /**
     * Flashes every living, non-stunned unit on the side opposite the actor. activeUnit >= 10
     * means an enemy is acting (cachedItems[activeUnit - 10]), so the targets are our actors, and
     * the reverse when activeUnit < 10.
     */
    private void drawUnitEffects(int firstFrame, int closeFrame, int _unused) {
        if (activeUnit >= 10) {
            for (int i = 0; i < unitCount; i++) {
                if (actors[activeIndex2[i]].hp > 0 && !actors[activeIndex2[i]].stunned) {
                    drawEffectFrame(firstFrame, actors[activeIndex2[i]].posX,
                            actors[activeIndex2[i]].posY, closeFrame, 0);
                }
            }
        } else {
            for (int i = 0; i < enemyCount; i++) {
                if (cachedItems[i].hp > 0 && !cachedItems[i].stunned) {
                    drawEffectFrame(firstFrame, cachedItems[i].posX,
                            cachedItems[i].posY, closeFrame, 0);
                }
            }
        }
    }

    private void playSkillAnimation(byte skillType, int anchorX, int anchorY) {
        switch (skillType) {
            case 0: {
                // Two flashes at the anchor
                attackPhase = 13;
                drawEffectFrame(1, anchorX, anchorY, 8, activeUnit >= 10 ? 1 : 0);
                drawEffectFrame(9, anchorX, anchorY, 7, 0);
                break;
            }
            case 1: {
                // 4 staggered flashes, then one at the anchor
                attackPhase = 17;
                // Mirrors the horizontal offsets so the four flashes sweep toward the side being
                // attacked.
                int direction = (activeUnit >= 10) ? -1 : 1;
                drawEffectFrame(1, anchorX + (direction * 24), anchorY + 10, 9, 0);
                drawEffectFrame(3, anchorX + (direction * 8), anchorY + 5, 9, 0);
                drawEffectFrame(5, anchorX + (-direction * 8), anchorY + 0, 9, 0);
                drawEffectFrame(7, anchorX + (-direction * 24), anchorY - 5, 9, 0);
                drawEffectFrame(13, anchorX, anchorY, 7, 0);
                break;
            }
            case 2: {
                // Random impact points, then a flash on every target unit
                attackPhase = 20;
                if (cooldown == 1 || cooldown == 4 || cooldown == 6 || cooldown == 9 || cooldown == 10) {
                    // The impact x is a 40 px wide band starting at x = 160 when an enemy acts,
                    // and at x = 40 otherwise.
                    int hitX = randomInt(40) + ((activeUnit >= 10) ? 160 : 40);
                    int hitY = 145 + randomInt(105);
                    queueEffect(hitX, hitY, 8, activeUnit >= 10 ? 1 : 0);
                }
                drawUnitEffects(16, 7, 0);
                break;
            }
            case 3: {
                // Two bands, then a flash on every target unit
                attackPhase = 30;
                int bandHeight = TileMap.screenHeight - 52;
                drawEffectFrame(1, 0, bandHeight, 11, 0);
                // Both bands open on frame 1. This one sits at a fixed y of 82.
                drawEffectFrame(1, 0, 122 - 40, 12, 0);
                drawUnitEffects(26, 7, 0);
                break;
            }
            case 4: {
                // Single impact on every target unit
                attackPhase = 12;
                drawUnitEffects(1, 14, 0);
                break;
            }
            case 5: {
                // Two impacts on every target unit
                attackPhase = 19;
                drawUnitEffects(1, 15, 0);
                drawUnitEffects(15, 13, 0);
                break;
            }
            case 6: {
                // 4 flashes across every target unit
                attackPhase = 13;
                int start;
                if (activeUnit >= 10) {
                    for (int i = 0; i < unitCount; i++) {
                        if (actors[activeIndex2[i]].hp > 0 && !actors[activeIndex2[i]].stunned) {
                            start = 1;
                            drawEffectFrame(start, actors[activeIndex2[i]].posX - 24,
                                    actors[activeIndex2[i]].posY, 16, 1);
                            drawEffectFrame(3, actors[activeIndex2[i]].posX - 8,
                                    actors[activeIndex2[i]].posY, 16, 1);
                            drawEffectFrame(5, actors[activeIndex2[i]].posX + 8,
                                    actors[activeIndex2[i]].posY, 16, 1);
                            drawEffectFrame(7, actors[activeIndex2[i]].posX + 24,
                                    actors[activeIndex2[i]].posY, 16, 1);
                        }
                    }
                } else {
                    for (int i = 0; i < enemyCount; i++) {
                        if (cachedItems[i].hp > 0 && !cachedItems[i].stunned) {
                            start = 1;
                            drawEffectFrame(start, cachedItems[i].posX + 24, cachedItems[i].posY, 16, 0);
                            drawEffectFrame(3, cachedItems[i].posX + 8, cachedItems[i].posY, 16, 0);
                            drawEffectFrame(5, cachedItems[i].posX - 8, cachedItems[i].posY, 16, 0);
                            drawEffectFrame(7, cachedItems[i].posX - 24, cachedItems[i].posY, 16, 0);
                        }
                    }
                }
                break;
            }
            case 7: {
                // Rain + ambient particles — initialization then continuous update+draw
                attackPhase = 29;

                // Both particle arrays are allocated on frame 1, before the update block first
                // reads them on frame 2. They are released on frame 26, after the last update on
                // frame 25.
                if (cooldown == 1) {
                    // Initialize rain drops spread across screen
                    rainDrops = new short[16][3];
                    snapshotB = new short[40][3];
                    for (byte i = 0; i < rainDrops.length; i++) {
                        rainDrops[i][0] = (short) (randomInt(TileMap.screenWidth));
                        // Each drop gets its own row: 16 drops give y = 90, 100, …, 240.
                        rainDrops[i][1] = (short) (90 + i * 10);
                        // Used as a row index into dropFrames, so it must stay 0 or 1.
                        rainDrops[i][2] = (short) (randomInt(1));
                    }
                    // Initialize ambient particles
                    for (byte i = 0; i < snapshotB.length; i++) {
                        snapshotB[i][0] = (short) randomInt(TileMap.screenWidth);
                        snapshotB[i][1] = (short) (50 + randomInt(200));
                        snapshotB[i][2] = (short) (1 + randomInt(2));
                    }
                }

                if (cooldown > 1 && cooldown <= 25) {
                    if (cooldown % 4 == 0) {
                        // Passing cooldown itself as openFrame makes the flash fire on every frame
                        // divisible by 4, i.e. frames 4, 8, …, 24.
                        drawUnitEffects(cooldown, 13, 0);
                    }

                    byte[][] dropFrames = new byte[][]{
                            {0, 23, 28, 9},
                            {0, 32, 24, 7}
                    };

                    // Update & draw rain
                    for (byte i = 0; i < rainDrops.length; i++) {
                        rainDrops[i][0] += (short) (activeUnit >= 10 ? 15 : -15);
                        // Drops move 15 px per frame toward the target side. When they leave the
                        // screen, they respawn in the half they started from (the left half when
                        // an enemy acts, the right half otherwise).
                        if (activeUnit >= 10 ? rainDrops[i][0] >= TileMap.screenWidth : rainDrops[i][0] <= (-10)) {
                            rainDrops[i][0] = (short) (activeUnit >= 10 ? randomInt(TileMap.screenWidth / 2)
                                    : (TileMap.screenWidth / 2 + randomInt(TileMap.screenWidth / 2)));
                            rainDrops[i][1] = (short) (90 + i * 10);
                            rainDrops[i][2] = (short) (randomInt(1));
                        }
                        SpriteDrawer.addImageBytes(142, rainDrops[i][0], rainDrops[i][1],
                                dropFrames[rainDrops[i][2]], 36, (byte) (activeUnit >= 10 ? 1 : 0), 500);
                    }

                    // Update & draw ambient
                    for (byte i = 0; i < snapshotB.length; i++) {
                        snapshotB[i][0] += (short) (activeUnit >= 10 ? 6 : -6);
                        snapshotB[i][1] += 12;
                        // Only the left edge is checked, so particles drifting right are recycled
                        // only when they reach screenHeight - 52.
                        if (snapshotB[i][0] <= (-10) || snapshotB[i][1] >= TileMap.screenHeight - 52) {
                            snapshotB[i][0] = (short) randomInt(240);
                            snapshotB[i][1] = (short) (50 + randomInt(200));
                            snapshotB[i][2] = (short) (1 + randomInt(2));
                        }
                        SpriteDrawer.addRectShape((byte) 1, snapshotB[i][0], snapshotB[i][1],
                                snapshotB[i][2], snapshotB[i][2], true, 36, 16777215, 500);
                    }
                }

                if (cooldown == 26) {
                    rainDrops = null;
                    snapshotB = null;
                }
                drawUnitEffects(26, 13, 0);
                break;
            }
            case 8: {
                // Three-flash variable spacing
                attackPhase = 11;
                drawEffectFrame(1, anchorX - 5, anchorY + 4, 20, activeUnit >= 10 ? 1 : 0);
                drawEffectFrame(5, anchorX + 18, anchorY - 2, 20, activeUnit >= 10 ? 1 : 0);
                drawEffectFrame(7, anchorX + 0, anchorY + 1, 20, activeUnit >= 10 ? 1 : 0);
                break;
            }
            case 9: {
                // Single flash at the anchor
                attackPhase = 6;
                drawEffectFrame(1, anchorX + 0, anchorY + 0, 21, activeUnit >= 10 ? 1 : 0);
                break;
            }
            case 10: {
                // 5 random hits
                attackPhase = 27;
                if (cooldown == 1 || cooldown == 5 || cooldown == 9 || cooldown == 13 || cooldown == 17) {
                    int hitX = randomInt(40) + ((activeUnit >= 10) ? 160 : 40);
                    int hitY = 145 + randomInt(105);
                    queueEffect(hitX, hitY, 22, 0);
                }
                break;
            }
            case 11: {
                // Random hits on even frames with a screen overlay
                attackPhase = 23;
                // New random coordinates are drawn on every frame, but only the pair whose i
                // equals the current cooldown is queued. That pair lands on the even frames 2..18.
                for (int i = 1; i < 20; i++) {
                    if (i % 2 == 0) {
                        int hitX = randomInt(40) + ((activeUnit >= 10) ? 160 : 40);
                        int hitY = 120 + randomInt(100);
                        drawEffectFrame(i, hitX, hitY, 21, activeUnit >= 10 ? 1 : 0);
                    }
                }
                // The overlay is drawn on every frame of this skill, not just the hit frames.
                SpriteDrawer.addRectShape((byte) 1, 0, 0, TileMap.screenWidth, TileMap.screenHeight,
                        true, 20, 0, 1);
                break;
            }
            case 12: {
                // Single impact at anchor
                attackPhase = 10;
                drawEffectFrame(1, anchorX, anchorY, 5, 0);
                break;
            }
            case 13: {
                // Random hits — 5 random impact points
                attackPhase = 24;
                if (cooldown == 1 || cooldown == 4 || cooldown == 7 || cooldown == 11 || cooldown == 14) {
                    int hitX = randomInt(40) + ((activeUnit >= 10) ? 160 : 40);
                    int hitY = 145 + randomInt(105);
                    queueEffect(hitX, hitY, 5, 0);
                }
                break;
            }
            case 14: {
                // 9-point burst around the anchor
                attackPhase = 25;
                drawEffectFrame(1, anchorX - 15, anchorY - 5, 17, 0);
                drawEffectFrame(5, anchorX + 0, anchorY - 20, 17, 0);
                drawEffectFrame(9, anchorX + 15, anchorY - 5, 17, 0);
                drawEffectFrame(12, anchorX + 0, anchorY - 20, 17, 0);
                drawEffectFrame(15, anchorX - 15, anchorY - 5, 17, 0);
                drawEffectFrame(18, anchorX + 15, anchorY - 5, 17, 0);
                drawEffectFrame(20, anchorX - 15, anchorY - 5, 17, 0);
                drawEffectFrame(21, anchorX + 15, anchorY - 5, 17, 0);
                drawEffectFrame(22, anchorX + 0, anchorY - 20, 17, 0);
                break;
            }
            case 15: {
                // Multi-hit with jitter
                attackPhase = 26;
                if (cooldown == 1 || cooldown == 6 || cooldown == 11 || cooldown == 15
                        || cooldown == 17 || cooldown == 19 || cooldown == 21 || cooldown == 23) {
                    int jitterOffset = -5 + randomInt(10);
                    int impactY = anchorY - randomInt(25);
                    queueEffect(anchorX + jitterOffset, impactY, 19, activeUnit >= 10 ? 1 : 0);
                }
                break;
            }
        }

        // Tick cooldown
        if (++cooldown >= attackPhase) {
            alertFlag = false;
            effectRunning = false;
            attackPhase = cooldown = 0;
        }
    }

    /* ════════════════════════════════════════════════════
       AI / combat helpers
       ════════════════════════════════════════════════════ */

    private static byte findRowOfKindRange(byte[][] table) {
        // Returns the first row whose column 1 is in 24..26, or -1. The byte result limits tables
        // to 127 rows.
        for (int i = 0; i < table.length; i++) {
            if (table[i][1] >= 24 && table[i][1] <= 26) {
                return (byte) i;
            }
        }
        return -1;
    }

    private static byte findRowBelow24(byte[][] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][1] <= 23) {
                return (byte) i;
            }
        }
        return -1;
    }

    private static byte findRowEquals27(byte[][] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][1] == 27) {
                return (byte) i;
            }
        }
        return -1;
    }

    /* ── 生命值查询 ── */
    private byte findWoundedUnit() {
        for (int i = 0; i < enemyCount; i++) {
            // Wounded means at or below two thirds of maxHp and still alive. Example: maxHp 90
            // gives a threshold of 60.
            if (cachedItems[i].hp <= (cachedItems[i].maxHp << 1) / 3 && cachedItems[i].hp > 0) {
                return (byte) i;
            }
        }
        return -1;
    }

    private byte findDeadUnit() {
        for (int i = 0; i < enemyCount; i++) {
            if (cachedItems[i].hp <= 0) {
                return (byte) i;
            }
        }
        return -1;
    }

    /* ── 技能 / 攻击发动 ── */

    private void startSkill(Player2 unit) {
        // Picks one of the first five skill slots. Column 0 of skillParams sets the targeting mode
        // used by chooseTarget.
        currentSkill = unit.slots[randomInt(5)][1];
        currentSkill2 = (byte) GameData.skillParams[currentSkill][0];
        activeIndex = chooseTarget();
        // Only skills 0..15 have an animation in playSkillAnimation. Higher ids never set
        // alertFlag, so performAction never waits on them.
        if (currentSkill <= 15) {
            alertFlag = true;
        }
        setPhase((byte) 18);
    }

    private void startAttack(Player2 unit) {
        currentSkill2 = unit.skillGroup;
        activeIndex = chooseTarget();
        setPhase((byte) 14);
    }

    /* 按目标模式选择攻击目标 */
    private byte chooseTarget() {
        switch (currentSkill2) {
            case 0:
                // The 999 seed means only units below 999 hp can be chosen. Returns -1 when no
                // living, unstunned unit has a clear path.
                short bestHp = (short) 999;
                byte bestIdx = -1;
                for (int i = 0; i < unitCount; i++) {
                    if (actors[activeIndex2[i]].hp > 0 && actors[activeIndex2[i]].hp < bestHp
                            && isPathClear(calcSlot(enemyCount, activeUnit - 10), cachedItems[activeUnit - 10].side,
                            activeIndex2[i], actors[activeIndex2[i]].side)
                            && !actors[activeIndex2[i]].stunned) {
                        bestHp = actors[activeIndex2[i]].hp;
                        bestIdx = (byte) i;
                    }
                }
                return bestIdx;

            case 1:
                // Keeps drawing until it hits a living, unstunned unit. If no such unit exists,
                // the loop does not end.
                do {
                    nextTarget = (byte) randomInt(unitCount - 1);
                } while (actors[activeIndex2[nextTarget]].hp <= 0
                        || actors[activeIndex2[nextTarget]].stunned);
                return nextTarget;

            case 2:
                return 0;
        }
        return 0;
    }

    /* ── 行动判定 ── */

    private byte computeInitiative(Player2 unit) {
        // The result acts as a percentage cut to incoming damage in calcDamage. A nonzero
        // statuses[2] lowers it by 20, never below 0.
        byte initiative = (byte) ((unit.statuses[2] == 0) ? unit.bonus : Math.max(unit.bonus - 20, 0));
        if (isStatus((byte) 1)) {
            initiative += 5;
        }
        return initiative;
    }

    /* ---- 动画流 ---- */

    private byte activeIndex;
    private static boolean alertFlag;
    private static boolean effectRunning;  // any active attack effect
    private boolean[] enemyDone = new boolean[3];
    private boolean[] critFlags = new boolean[3];
    /**
     * Indexed by position on the defending side, so each side holds at most 3 units. Single-target
     * actions use slot 0 only.
     */
    private int[] damageDealt = new int[3];
    private boolean canUseItem = true;
    private byte currentSkill2 = 2;
    private byte activeUnit = 0;

    private void performAction(Player2 unit, Player2 target, int actionType, boolean useSkill) {

        drawMessage(unit.name + "开始"
                + (actionType != 2 ? "对" + target.name : "")
                + (useSkill ? "施放" + GameData.skillNames[currentSkill] : "发动普通攻击"));
        drawPointerAnim(unit.posX, unit.posY - 37);

        int attackPower = unit.attack;   // totalAttack
        int hitChance = unit.jumpHeight;  // accuracy
        int critChance = unit.jumpSpeed;  // critChance

        if (useSkill) {
            attackPower += GameData.skillParams[currentSkill][2];
            hitChance += GameData.skillParams[currentSkill][3];
            critChance += GameData.skillParams[currentSkill][4];

            if (currentSkill == 21) {
                attackPower -= attackPower * 20 / 100;
            }
            if (currentSkill == 19) {
                // Adds 30% of the caster's current hp, with a minimum of 10. Example: hp 200 adds
                // 60, hp 20 adds 10.
                attackPower += Math.max(unit.hp * 30 / 100, 10);
            }
        }

        if (unit.statuses[1] != 0) {
            attackPower -= attackPower * 20 / 100;
        }
        if (isStatus((byte) 0) && activeUnit < 10) {
            attackPower += attackPower / 10;
        }
        if (isStatus((byte) 3) && activeUnit < 10) {
            hitChance += 3;
        }

        // A single-target action rolls hit and crit once, into slot 0. An area action (actionType
        // 2) rolls per target at step 13 instead.
        if (actionStep == 1 && actionType != 2) {
            // Hit and crit are percentage rolls compared with <=.
            enemyDone[0] = randomInt(100) <= hitChance;
            critFlags[0] = randomInt(100) <= critChance;
        }
        if (actionStep == 2 && useSkill) {
            queueEffect(unit.posX, unit.posY, 3, 0);
        }
        if (actionStep == 7) {
            unit.setStatus((byte) 3);
            if (critFlags[0] && actionType != 2) {
                queueEffect(unit.posX, unit.posY - 14, 2, 0);
            }
        }
        if (actionStep == 12) {
            unit.setStatus((byte) 7);
            if (alertFlag) {
                effectRunning = true;
                playSkillAnimation(currentSkill, target.posX, target.posY);
            }
        }
        if (actionStep >= 13) {
            if (actionType == 2) {
                if (activeUnit >= 10) {
                    for (int i = 0; i < unitCount; i++) {
                        if (actionStep == 13 && !actors[activeIndex2[i]].stunned
                                && actors[activeIndex2[i]].hp > 0 && !actors[activeIndex2[i]].stunned) {
                            enemyDone[i] = randomInt(100) <= unit.jumpHeight;
                            critFlags[i] = randomInt(100) <= unit.jumpSpeed;
                            setHitAnimation(actors[activeIndex2[i]], critFlags[i], enemyDone[i]);
                        }
                        if (actionStep >= 23 && actionStep <= 40 && !actors[activeIndex2[i]].stunned) {
                            if (actionStep == 23) {
                                damageDealt[i] = calcDamage(scaleDamage(attackPower),
                                        computeInitiative(actors[activeIndex2[i]]),
                                        critFlags[i],
                                        actors[activeIndex2[i]].kind == 4);
                            }
                            // Damage is applied once at step 35. The numbers are shown from step
                            // 23 to step 35, and hp is clamped at 0.
                            if (actionStep == 35 && enemyDone[i]) {
                                actors[activeIndex2[i]].hp -= damageDealt[i];
                                actors[activeIndex2[i]].hp = (short) Math.max(actors[activeIndex2[i]].hp, 0);
                            }
                            if (actionStep >= 23 && actionStep <= 35 && actors[activeIndex2[i]].hp > 0) {
                                drawDamageNumber(actors[activeIndex2[i]], damageDealt[i], enemyDone[i], 0, actionStep - 23);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < enemyCount; i++) {
                        if (actionStep == 13 && !cachedItems[i].stunned
                                && cachedItems[i].hp > 0) {
                            enemyDone[i] = randomInt(100) <= hitChance;
                            critFlags[i] = randomInt(100) <= critChance;
                            setHitAnimation(cachedItems[i], critFlags[i], enemyDone[i]);
                        }
                        if (actionStep >= 23 && actionStep <= 42 && !cachedItems[i].stunned) {
                            if (actionStep == 23) {
                                if (cachedItems[i].hp > 0) {
                                    damageDealt[i] = calcDamage(scaleDamage(attackPower),
                                            computeInitiative(cachedItems[i]),
                                            critFlags[i],
                                            cachedItems[i].kind == 4);
                                } else {
                                    // -1 marks a target that was already dead at step 23, so no
                                    // damage number is drawn for it.
                                    damageDealt[i] = -1;
                                }
                            }
                            if (actionStep >= 23 && actionStep <= 35 && damageDealt[i] != -1
                                    && !cachedItems[i].stunned) {
                                drawDamageNumber(cachedItems[i], damageDealt[i], enemyDone[i], 0, actionStep - 23);
                            }
                            if (actionStep == 35 && enemyDone[i]) {
                                cachedItems[i].hp -= damageDealt[i];
                                cachedItems[i].hp = (short) Math.max(cachedItems[i].hp, 0);
                            }
                        }
                    }
                }
            } else {
                if (actionStep == 13 && !target.stunned) {
                    setHitAnimation(target, critFlags[0], enemyDone[0]);
                }
                if (actionStep >= 23 && actionStep <= 42 && !target.stunned) {
                    if (actionStep == 23) {
                        damageDealt[0] = calcDamage(scaleDamage(attackPower), computeInitiative(target), critFlags[0], target.kind == 4);
                    }
                    if (actionStep >= 23 && actionStep <= 35) {
                        drawDamageNumber(target, damageDealt[0], enemyDone[0], 0, actionStep - 23);
                        // Drain: half the dealt damage is shown over the caster in the second
                        // digit row (team 1). It is added to the caster's hp at step 35, capped at
                        // maxHp.
                        if (useSkill && currentSkill == 22) {
                            if (enemyDone[0]) {
                                drawDamageNumber(unit, damageDealt[0] / 2, enemyDone[0], 1, actionStep - 23);
                                if (actionStep == 35) {
                                    unit.hp += damageDealt[0] / 2;
                                    unit.hp = (short) Math.min(unit.maxHp, unit.hp);
                                }
                            }
                        }
                        if (actionStep == 35 && enemyDone[0]) {
                            target.hp -= damageDealt[0];
                            target.hp = (short) Math.max(target.hp, 0);
                            // status infliction
                            if (target.hp > 0 && useSkill && GameData.skillParams[currentSkill][5] != 0 && randomInt(100) <= 75) {
                                target.statuses[GameData.skillParams[currentSkill][5] - 1] = 2;
                                // queue status effect animation
                                int tx = target.posX, ty = target.posY;
                                pendingEffect = (byte) GameData.skillParams[currentSkill][5];
                                animX = (short) tx;
                                animY = (short) ty;
                                pending = true;
                                animFrame = 0;
                                if (currentSkill == 20) {
                                    // Example: 30 damage gives a shield of 5. Anything under 12
                                    // damage still gives 1.
                                    target.shield = (short) Math.max(1, damageDealt[0] / 6);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (actionStep == 23) {
            unit.setStatus((byte) 6);
        }
        // The step counter stalls at step 12 for as long as the skill animation runs. The step
        // advances again only after playSkillAnimation clears effectRunning, which happens on the
        // same frame the effect ends.
        if (!effectRunning) {
            actionStep++;
        }
        // The action always finishes at step 43, after the last damage frame (42).
        if (actionStep >= 43) {
            unit.paused = true;
            setPhase((byte) 1);
        }
    }

    private static void setHitAnimation(Player2 unit, boolean isCrit, boolean hit) {
        if (unit.kind != 4 && !isCrit && hit) {
            unit.setStatus((byte) 5);
        } else if (unit.kind != 4 && isCrit && hit) {
            unit.setStatus((byte) 8);
        } else if (unit.kind == 4 && hit) {
            unit.setStatus((byte) 9);
        }
    }

    /* ── 伤害数字渲染 ── */

    private int scaleDamage(int attackPower) {
        // Rolls between 90% and 100% of attackPower. Example: 50 gives 45 + randomInt(5).
        return attackPower * 90 / 100 + randomInt(attackPower - attackPower * 90 / 100);
    }

    // Draw damage number overlay at animation step
    private static void drawDamageNumber(Player2 unit, int damage, boolean hit, int team, int phase) {
        // Vertical bounce for each digit. Phase is the step count since 23, and indices past 4
        // stay at the resting offset 0.
        byte[] yOffsets = {0, -3, -5, -3, 0};
        int clamped = Math.min(999, damage);

        if (hit) {
            // Hundreds digit
            if (clamped >= 100 && phase >= 0) {
                SpriteDrawer.addImageRegion(112, unit.posX - 13,
                        unit.posY - 35 + yOffsets[phase >= 4 ? 4 : phase],
                        (clamped / 100) << 3, team * 7, 8, 7, 36, (byte) 0, 500);
            }
            // Tens digit
            if (clamped >= 10 && phase >= 2) {
                SpriteDrawer.addImageRegion(112, -(byte) ((clamped >= 100) ? 4 : 8) + unit.posX,
                        unit.posY - 35 + yOffsets[(phase - 2 >= 4) ? 4 : phase - 2],
                        (clamped / 10 % 10) << 3, team * 7, 8, 7, 36, (byte) 0, 500);
            }
            // Ones digit
            if (phase >= 4) {
                // The ones digit shifts right as more digits come before it. Example: for 123 the
                // digits sit at posX - 13, posX - 4 and posX + 5.
                SpriteDrawer.addImageRegion(112,
                        unit.posX - (clamped < 100 ? (clamped < 10 ? 4 : -1) : -5),
                        unit.posY - 35 + yOffsets[(phase - 4 >= 4) ? 4 : phase - 4],
                        (clamped % 10) << 3, team * 7, 8, 7, 36, (byte) 0, 500);
            }
        } else {
            // Show miss text
            SpriteDrawer.addImage(79, unit.posX - 15, unit.posY - 35 + yOffsets[phase < 4 ? phase : 4], 36, (byte) 0, 500);
        }
    }

    /* ── 伤害结算 ── */

    private static short calcDamage(int baseDamage, int initiative, boolean power2, boolean power3) {
        // Division happens before the crit multiplication, so halving drops the remainder first.
        // Example: base 101, initiative 20 gives 101 - 20 = 81; kind 4 gives 40; a crit then gives
        // 80.
        return (short) ((baseDamage - baseDamage * initiative / 100) / (power3 ? 2 : 1) * (power2 ? 2 : 1));
    }

}
