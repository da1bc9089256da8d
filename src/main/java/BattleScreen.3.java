import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
    TileMap stage;
    boolean dirty = false;
    boolean hasTarget;
    public static int counter = 0;
    Player2[] actors;
    Player2[] npcs;

    public static short[][] npcData;

    private static Random random;
    public static String[] labels;
    public static byte[][] battleMap;
    public static short[][] actorStats;
    public static byte[] activeIndex2;
    public static byte actionCount;
    public static byte unitCount;
    byte[][][] animations;
    byte[][][] formations;
    byte chapter = 3;
    byte selectedIndex = -1;
    boolean active = false;
    byte cursor2 = 0;
    byte[] costs;
    boolean animating;
    byte actionPoints = 2;
    int cursorCol = 0;
    /** frames counted while the lead actor stays in state 1 */
    private short elapsed = 0;
    /** frames to wait before the lead actor is reset */
    private short delay2 = 0;
    private byte baseDelay = 40;
    /** frame of the title banner bounce */
    byte sound;
    private byte branch;
    private byte effectFrame = 0;
    static short baseX;
    byte delay;
    private static byte effectMode;
    boolean defeat;

    // direction: 0 up, 1 down, 2 left, 3 right
    public final boolean findHoverTarget() {
        // Probes one point in the facing direction: up (posX+8, posY-10), down (posX+8, posY+2),
        // left (posX-2, posY-4), right (posX+18, posY-4). This runs only in state 7 with the lead
        // actor in state 0. A result of -1 from findEnemyAt means nothing was found.
        if (GameCanvas.state == 7 && this.actors[activeIndex2[0]].state == 0) {
            switch (this.actors[activeIndex2[0]].direction) {
                case 0:
                    if (findEnemyAt(this.actors[activeIndex2[0]].posX + 8,
                            this.actors[activeIndex2[0]].posY - 8 - 2) != -1) {
                        this.selectedIndex = (byte) findEnemyAt(
                                this.actors[activeIndex2[0]].posX + 8,
                                this.actors[activeIndex2[0]].posY - 8 - 2);
                        return true;
                    }
                    break;
                case 1:
                    if (findEnemyAt(this.actors[activeIndex2[0]].posX + 8,
                            this.actors[activeIndex2[0]].posY + 2) != -1) {
                        this.selectedIndex = (byte) findEnemyAt(
                                this.actors[activeIndex2[0]].posX + 8,
                                this.actors[activeIndex2[0]].posY + 2);
                        return true;
                    }
                    break;
                case 2:
                    if (findEnemyAt(this.actors[activeIndex2[0]].posX - 2,
                            this.actors[activeIndex2[0]].posY - 4) != -1) {
                        this.selectedIndex = (byte) findEnemyAt(this.actors[activeIndex2[0]].posX - 2,
                                this.actors[activeIndex2[0]].posY - 4);
                        return true;
                    }
                    break;
                case 3:
                    if (findEnemyAt(
                            this.actors[activeIndex2[0]].posX + 16 + 2,
                            this.actors[activeIndex2[0]].posY - 4) != -1) {
                        this.selectedIndex = (byte) findEnemyAt(
                                this.actors[activeIndex2[0]].posX + 16 + 2,
                                this.actors[activeIndex2[0]].posY - 4);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    public final boolean findTarget() {
        // Uses the same probe points as findHoverTarget, but looks them up with findSlotAt into
        // cursor2 and skips the state 7 check.
        if (this.actors[activeIndex2[0]].state == 0) {
            switch (this.actors[activeIndex2[0]].direction) {
                case 0:
                    if (findSlotAt(this.actors[activeIndex2[0]].posX + 8,
                            this.actors[activeIndex2[0]].posY - 8 - 2) != -1) {
                        this.cursor2 = (byte) findSlotAt(
                                this.actors[activeIndex2[0]].posX + 8,
                                this.actors[activeIndex2[0]].posY - 8 - 2);
                        return true;
                    }
                    break;
                case 1:
                    if (findSlotAt(this.actors[activeIndex2[0]].posX + 8,
                            this.actors[activeIndex2[0]].posY + 2) != -1) {
                        this.cursor2 = (byte) findSlotAt(
                                this.actors[activeIndex2[0]].posX + 8,
                                this.actors[activeIndex2[0]].posY + 2);
                        return true;
                    }
                    break;
                case 2:
                    if (findSlotAt(this.actors[activeIndex2[0]].posX - 2,
                            this.actors[activeIndex2[0]].posY - 4) != -1) {
                        this.cursor2 = (byte) findSlotAt(this.actors[activeIndex2[0]].posX - 2,
                                this.actors[activeIndex2[0]].posY - 4);
                        return true;
                    }
                    break;
                case 3:
                    if (findSlotAt(
                            this.actors[activeIndex2[0]].posX + 16 + 2,
                            this.actors[activeIndex2[0]].posY - 4) != -1) {
                        this.cursor2 = (byte) findSlotAt(
                                this.actors[activeIndex2[0]].posX + 16 + 2,
                                this.actors[activeIndex2[0]].posY - 4);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    public final void render(Graphics graphics) {
        this.stage.render(graphics);
        if (this.actors != null) {
            this.actors[0].draw();
        }
        if (this.npcs != null) {
            int i;
            // marker bobbing above npcs whose data slot 5 is set
            for (i = 0; i < this.npcs.length; i++) {
                this.npcs[i].draw();
                if (npcData[i][5] != 0) {
                    byte[] bob = {0, 1, 2, 3, 2, 1};
                    // tick % 6 walks the bob table, lowering and raising the marker by up to 3
                    // pixels over a 6-frame cycle.
                    SpriteDrawer.addImage(145, this.npcs[i].posX + 4,
                            this.npcs[i].posY - 32 + bob[GameCanvas.tick % 6],
                            36,
                            (byte) 0, this.npcs[i].posY + 30);
                }
            }
        }
        int cameraX = TileMap.cameraX;
        int cameraY = TileMap.cameraY;
        if (this.defeat) {
            // vertical offsets of the sliding title banner, one per frame
            byte[] offsets = {-30, -24, -20, -16, -12, -8, -4,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    -4, -8, -12, -16, -20, -24, -30};
            byte length = (byte) this.stage.title.length();
            // The box width is 20 pixels per title character plus 4. A 5-character title gives 104
            // pixels, with the text centred at cameraX + 54.
            GameCanvas.fillBox(cameraX + 2, cameraY + 2 + offsets[this.sound], length * 20 + 4, 24,
                    true, 7955016, 4000);
            SpriteDrawer.addTextLines((byte) 4, this.stage.title,
                    cameraX + 2 + (length * 20 + 4) / 2,
                    cameraY + 4 + 10 + offsets[this.sound],
                    33, 0, 16777215, 4000);
            // offsets holds 34 entries: 7 sliding in, 20 at rest and 7 sliding out. After the last
            // one, sound wraps to 0 and defeat is cleared, so the banner plays once per setting of
            // defeat.
            if (++this.sound >= offsets.length) {
                this.sound = 0;
                this.defeat = false;
            }
        }
        // This runs every frame, so selectedIndex follows the probe and falls back to -1 when
        // nothing is found. The marker uses it directly as an index into npcs.
        if (findHoverTarget()) {
            SpriteDrawer.addImage(6, this.npcs[this.selectedIndex].posX + 1,
                    this.npcs[this.selectedIndex].posY - 30,
                    36, (byte) 0, this.npcs[this.selectedIndex].posY + 30);
        } else {
            this.selectedIndex = -1;
        }
        drawAnimations(graphics);
        Player2.finishRender();
    }

    public final boolean collidesWithPlayer(int i, int i2, int i3, int i4) {
        // The player's footprint is 16 wide and 8 tall at posX, posY. The caller's four values
        // follow in the same order as the player's.
        return SpriteDrawer.rectsIntersect(this.actors[activeIndex2[0]].posX,
                this.actors[activeIndex2[0]].posY, 16,
                8, i, i2, i3,
                i4);
    }

    public final void syncActorStats() {
        // Both arrays are reallocated on every call, replacing their earlier contents. Their first
        // dimension is 3, so actorStats may have at most 3 rows. actors needs at least as many
        // entries, each with modifiers of at least 4x5 and slots of at least 6x4.
        animations = (new byte[3][4][5]);
        formations = (new byte[3][6][4]);
        for (int i = 0; i < actorStats.length; i++) {
            actorStats[i][2] = actors[i].level;
            actorStats[i][3] = actors[i].side;
            actorStats[i][4] = actors[i].hp;
            actorStats[i][5] = actors[i].energy;
            actorStats[i][6] = actors[i].experience;
            for (int i3 = 0; i3 < 4; i3++) {
                for (int i4 = 0; i4 < 5; i4++) {
                    animations[i][i3][i4] = actors[i].modifiers[i3][i4];
                }
            }
            for (int i3 = 0; i3 < 6; i3++) {
                for (int i4 = 0; i4 < 4; i4++) {
                    formations[i][i3][i4] = actors[i].slots[i3][i4];
                }
            }
        }
    }

    private void changeLevel(byte i, byte actionPoints2) {
        // This resets actors[actionCount], which need not be the lead actor at activeIndex2[0].
        this.actors[actionCount].state = 0;
        syncActorStats();
        GameCanvas.setState((byte) 15);
        this.hasTarget = true;
        // Leaving chapter 3 through the exit to 4 stores chapter 4 and actionPoints 3.
        this.chapter = i;
        this.actionPoints = actionPoints2;
    }

    public final void update() {
        LevelScript.updateStage();
        if (this.dirty) {
            buildRule(this.delay);
        }
        refreshExtras();
        refreshLead();
        if (!this.active) {
            // The scroll target is 8 pixels right of accumX, the middle of the 16-wide footprint,
            // and 4 above baseY. Scrolling is skipped while active is set.
            this.stage.scrollTo(this.actors[activeIndex2[0]].accumX + 8,
                    this.actors[activeIndex2[0]].baseY - 4);
        }

        // exits of each map: entering an area loads the next map
        switch (this.chapter) {
            // These checks are independent ifs, not else-ifs, and chapter was read once at the
            // switch. If one frame overlaps two exit areas, the later changeLevel call decides the
            // destination. The second argument is always the chapter being left.
            case 1:
                if (collidesWithPlayer(128, 32, 32, 32)) {
                    // In chapters 1, 2 and 3, branch records which of two exits to the same map
                    // was taken: 0 for the first, 1 for the second.
                    this.branch = 0;
                    changeLevel((byte) 3, (byte) 1);
                }
                if (collidesWithPlayer(112, 320, 48, 8)) {
                    this.branch = 1;
                    changeLevel((byte) 3, (byte) 1);
                }
                break;
            case 2:
                if (collidesWithPlayer(288, 32, 64, 32)) {
                    this.branch = 0;
                    changeLevel((byte) 3, (byte) 2);
                }
                if (collidesWithPlayer(304, 784, 64, 4)) {
                    this.branch = 1;
                    changeLevel((byte) 3, (byte) 2);
                }
                break;
            case 3:
                if (collidesWithPlayer(96, 520, 32, 8)) {
                    this.branch = 0;
                    changeLevel((byte) 2, (byte) 3);
                }
                if (collidesWithPlayer(96, 544, 32, 8)) {
                    this.branch = 1;
                    changeLevel((byte) 2, (byte) 3);
                }
                if (collidesWithPlayer(112, 186, 32, 8)) {
                    this.branch = 0;
                    changeLevel((byte) 1, (byte) 3);
                }
                if (collidesWithPlayer(112, 208, 32, 8)) {
                    this.branch = 1;
                    changeLevel((byte) 1, (byte) 3);
                }

                if (collidesWithPlayer(464, 696, 32, 8)) {
                    changeLevel((byte) 4, (byte) 3);
                }
                if (collidesWithPlayer(352, 176, 8, 32)) {
                    changeLevel((byte) 7, (byte) 3);
                }
                if (collidesWithPlayer(464, 32, 32, 8)) {
                    changeLevel((byte) 10, (byte) 3);
                }
                if (collidesWithPlayer(464, 144, 32, 32)) {
                    changeLevel((byte) 11, (byte) 3);
                }
                // This exit opens only while LevelScript.flags[23] equals 1. Two chapter 15 exits
                // are gated the same way by flags 25 and 28.
                if (collidesWithPlayer(192, 32, 32, 8) && LevelScript.flags[23] == 1) {
                    changeLevel((byte) 12, (byte) 3);
                }
                break;
            case 4:
                if (collidesWithPlayer(352, 32, 32, 32)) {
                    changeLevel((byte) 3, (byte) 4);
                }
                if (collidesWithPlayer(0, 400, 8, 32)) {
                    changeLevel((byte) 5, (byte) 4);
                }
                break;
            case 5:
                if (collidesWithPlayer(552, 80, 8, 32)) {
                    changeLevel((byte) 4, (byte) 5);
                }
                if (collidesWithPlayer(0, 80, 8, 32)) {
                    changeLevel((byte) 6, (byte) 5);
                }
                break;
            case 6:
                if (collidesWithPlayer(424, 96, 8, 32)) {
                    changeLevel((byte) 5, (byte) 6);
                }
                if (collidesWithPlayer(48, 32, 32, 32)) {
                    changeLevel((byte) 3, (byte) 6);
                }
                break;
            case 7:
                if (collidesWithPlayer(32, 64, 16, 16)) {
                    changeLevel((byte) 3, (byte) 7);
                }
                if (collidesWithPlayer(400, 96, 16, 16)) {
                    changeLevel((byte) 8, (byte) 7);
                }
                break;
            case 8:
                if (collidesWithPlayer(528, 144, 16, 16)) {
                    changeLevel((byte) 7, (byte) 8);
                }
                if (collidesWithPlayer(240, 624, 32, 8)) {
                    changeLevel((byte) 9, (byte) 8);
                }
                break;
            case 9:
                if (collidesWithPlayer(304, 32, 32, 16)) {
                    changeLevel((byte) 8, (byte) 9);
                }
                if (collidesWithPlayer(304, 384, 16, 16)) {
                    changeLevel((byte) 3, (byte) 9);
                }
                break;
            case 10:
                if (collidesWithPlayer(368, 704, 64, 8)) {
                    changeLevel((byte) 3, (byte) 10);
                }
                break;
            case 11:
                if (collidesWithPlayer(384, 32, 32, 32)) {
                    changeLevel((byte) 3, (byte) 11);
                }
                break;
            case 12:
                if (collidesWithPlayer(320, 400, 48, 8)) {
                    changeLevel((byte) 3, (byte) 12);
                }
                if (collidesWithPlayer(0, 368, 8, 32)) {
                    changeLevel((byte) 13, (byte) 12);
                }
                break;
            case 13:
                if (collidesWithPlayer(32, 32, 48, 16)) {
                    changeLevel((byte) 14, (byte) 13);
                }
                if (collidesWithPlayer(600, 128, 8, 32)) {
                    changeLevel((byte) 12, (byte) 13);
                }
                break;
            case 14:
                if (collidesWithPlayer(536, 384, 8, 32)) {
                    changeLevel((byte) 15, (byte) 14);
                }
                if (collidesWithPlayer(48, 512, 48, 8)) {
                    changeLevel((byte) 13, (byte) 14);
                }
                break;
            case 15:
                if (collidesWithPlayer(0, 80, 8, 48)) {
                    changeLevel((byte) 14, (byte) 15);
                }
                if (collidesWithPlayer(64, 384, 16, 32)) {
                    changeLevel((byte) 16, (byte) 15);
                }
                if (collidesWithPlayer(176, 64, 32, 32) && LevelScript.flags[25] == 1) {
                    changeLevel((byte) 17, (byte) 15);
                }
                if (collidesWithPlayer(384, 64, 16, 16) && LevelScript.flags[28] == 1) {
                    changeLevel((byte) 19, (byte) 15);
                }
                break;
            case 16:
                if (collidesWithPlayer(536, 208, 8, 32)) {
                    changeLevel((byte) 15, (byte) 16);
                }
                break;
            case 17:
                if (collidesWithPlayer(472, 464, 8, 16)) {
                    changeLevel((byte) 15, (byte) 17);
                }
                if (collidesWithPlayer(208, 32, 32, 32)) {
                    changeLevel((byte) 18, (byte) 17);
                }
                break;
            case 18:
                if (collidesWithPlayer(160, 32, 32, 32)) {
                    changeLevel((byte) 15, (byte) 18);
                }
                if (collidesWithPlayer(128, 560, 32, 8)) {
                    changeLevel((byte) 17, (byte) 18);
                }
                break;
            case 19:
                if (collidesWithPlayer(128, 160, 16, 16)) {
                    changeLevel((byte) 15, (byte) 19);
                }
                if (collidesWithPlayer(248, 256, 8, 16)) {
                    changeLevel((byte) 20, (byte) 19);
                }
                break;
            case 20:
                if (collidesWithPlayer(160, 352, 16, 16)) {
                    changeLevel((byte) 21, (byte) 20);
                }
                if (collidesWithPlayer(0, 240, 8, 16)) {
                    changeLevel((byte) 19, (byte) 20);
                }
                if (collidesWithPlayer(128, 32, 16, 16)) {
                    changeLevel((byte) 22, (byte) 20);
                }
                break;
            case 21:
                if (collidesWithPlayer(336, 320, 16, 16)) {
                    changeLevel((byte) 23, (byte) 21);
                }
                if (collidesWithPlayer(48, 144, 16, 16)) {
                    changeLevel((byte) 20, (byte) 21);
                }
                break;
            case 22:
                if (collidesWithPlayer(128, 320, 16, 16)) {
                    changeLevel((byte) 20, (byte) 22);
                }
                break;
            case 23:
                if (collidesWithPlayer(128, 128, 16, 16)) {
                    changeLevel((byte) 15, (byte) 23);
                }
                if (collidesWithPlayer(128, 320, 16, 16)) {
                    changeLevel((byte) 21, (byte) 23);
                }
                break;
        }
        updateShake();
        // The idle timer is skipped while dirty, during status 7, before costs is set, or while
        // animating.
        if (!this.dirty && !isStatus((byte) 7) && this.costs != null && !this.animating) {
            // Only frames in state 7 with the lead actor in state 1 count toward the reset. Time
            // spent in any other state leaves elapsed unchanged.
            if (GameCanvas.state == 7 && !this.dirty && this.actors[activeIndex2[0]].state == 1) {
                this.elapsed++;
            }
            // delay2 starts at 0, so the first pass through here resets the lead actor at once.
            // After that, each wait is 40 to 50 frames (baseDelay plus 0..10). The test also runs
            // on frames when elapsed did not grow.
            if (this.elapsed >= delay2) {
                this.actors[activeIndex2[0]].setAction((byte) 0);
                GameCanvas.setState((byte) 23);
                this.effectFrame = 0;
                this.elapsed = 0;
                this.delay2 = (short) (baseDelay + randomInt(10));
            }
        }
    }

    public final void showMessage(int timer, String string, boolean ending) {
        GameCanvas.frame = 0;
        GameCanvas.firstLine = 0;
        // ending selects state 24 instead of 10. frame and firstLine are reset so the message
        // starts from its first line. timer is narrowed to a short.
        GameCanvas.state = (byte) (ending ? 24 : 10);
        GameCanvas.statusText = string;
        GameCanvas.timer = (short) timer;
    }

    /**
     * Shakes the camera vertically while effectMode counts down, then clamps it to the map.
     */
    private void updateShake() {
        if (effectMode > 0) {
            // The counter is decremented before its parity is tested, so a start value of 4 moves
            // the camera -2, +2, -2, +2 and returns it to where it began. An odd start value
            // leaves a 2-pixel offset.
            if (--effectMode % 2 == 0) {
                TileMap.cameraY = (short) (TileMap.cameraY + 2);
            } else {
                TileMap.cameraY = (short) (TileMap.cameraY - 2);
            }
        }
        // The floor of 0 is applied first and the map ceiling last, so on a map shorter than the
        // screen the ceiling wins and cameraY ends up negative. With a 40-row map of 16-pixel
        // tiles and a 208-pixel screen, for example, cameraY is held to 0..432.
        TileMap.cameraY = (short) Math.min(
                TileMap.cameraY = (short) Math.max(TileMap.cameraY, 0),
                this.stage.mapSize[1]
                        * TileMap.tileHeight
                        - TileMap.screenHeight);
    }

    public static int randomInt(int max) {
        // Using max + 1 as the modulus makes max itself reachable: randomInt(10) yields 0 to 10.
        // random must be assigned before the first call.
        return Math.abs(random.nextInt()) % (max + 1);
    }

}
