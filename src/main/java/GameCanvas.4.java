import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single canvas for the whole game. paint() dispatches on the static state byte and, in several
 * states, also advances game logic, so those states only progress as fast as the canvas is
 * repainted.
 */
public final class GameCanvas extends Canvas {
    private static Font font;
    public static int lineHeight;
    static byte state;
    static int frame;
    public static int frameCount;
    public static boolean busy;
    private BattleScreen game;
    static GameCanvas instance;
    private MusicPlayer overlay;
    private byte cursor3;
    byte mode;
    byte cursor2;
    byte itemIndex;
    private byte dialogStep;
    private byte actionCursor;
    private byte cursor;
    private byte[][] goods;
    private byte[][] itemTable;
    private byte quantity;
    private byte maxQuantity;
    private byte offsetX;
    private byte offsetY;
    static byte firstLine;
    static short timer;
    private static byte cutsceneIndex;
    static String statusText;
    private static boolean rewardMode;
    private static int charsPerLine;
    private static int dialogTimer;
    private static String[] messages;
    private boolean paused;
    private byte hintIndex;
    private String hintText;
    private byte fadeLevel;
    private byte isLongToast;
    private boolean paused2;
    boolean ready;

    /**
     * Each state either draws directly through Graphics or queues sprites through SpriteDrawer.
     * The queued sprites are flushed by drawSprites() at the end, after the switch.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(font);
        // frameCount rises once per paint. The blinking and bobbing effects below key off its
        // parity or its remainder mod 3.
        frameCount++;
        if (paused) {
            GameCanvas gameCanvas = this;
            int n = Camera.cameraX;
            // The hint bar sits near the bottom of the view when isLongToast is nonzero, and near
            // the top otherwise. The text is placed 12 pixels above the bar's anchor in both
            // cases.
            int n2 = Camera.cameraY + (gameCanvas.isLongToast != 0 ? 172 : 24);
            SpriteDrawer.addRectShape((byte) 1, n, n2, 320, 24, true, 36, 11091, 5000);
            SpriteDrawer.addRectShape((byte) 1, n, n2, 320, 24, false, 36, 0, 5000);
            SpriteDrawer.addRectShape((byte) 1, n + 1, n2 - 1, 318, 22, false, 36, 850412, 5000);
            SpriteDrawer.addTextLines((byte) 4, gameCanvas.hintText, Camera.cameraX + 120, Camera.cameraY + (gameCanvas.isLongToast != 0 ? 160 : 12), 0x21, 0, 0xFFFFFF, 5000);
            // The hint stays up for fadeLevel paints. fadeLevel is then put back to 12, so the
            // next hint lasts 12 paints unless fadeLevel is set again before it is shown.
            if (++gameCanvas.hintIndex >= gameCanvas.fadeLevel) {
                gameCanvas.paused = false;
                gameCanvas.hintIndex = 0;
                gameCanvas.fadeLevel = 12;
            }
        }
        GameCanvas gameCanvas = this;
        switch (GameCanvas.state) {
            case 0: {
                fillScreen(graphics, 0);
                fillScreen(graphics, 0);
                SpriteDrawer.addImage(113, 0, 0, 20, (byte) 0, 0);
                // With % 3 the prompt is drawn on two of every three paints, which makes it blink.
                if (GameCanvas.frameCount % 3 != 0) {
                    SpriteDrawer.addTextLines((byte) 4, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 20, 0x11, 0xFF0000, 0xFFFFFF, 20);
                }
                break;
            }
            case 13: {
                gameCanvas.drawConfirmDialog(graphics);
                break;
            }
            case 1: {
                fillScreen(graphics, 0);
                // Once advance() reports loading done, the view jumps to the first actor, offset
                // by (+8, -4) and clamped to the stage bounds.
                if (gameCanvas.game.advance()) {
                    GameCanvas.setState((byte) 14);
                    Camera.cameraX = gameCanvas.game.stage.clampCameraX(gameCanvas.game.actors[0].posX + 8);
                    Camera.cameraY = gameCanvas.game.stage.clampCameraY(gameCanvas.game.actors[0].posY - 4);
                } else {
                    Camera.setView(0, 0);
                    SpriteDrawer.addRectShape((byte) 1, Camera.cameraX + 120 - 40, Camera.cameraY + 320 - 20, 80, 4, false, 36, 8858921, 4);
                    // The fill width is cursorCol * 2 inside an 80-pixel bar, so cursorCol runs
                    // 0..40. The label uses cursorCol * 5 / 2, so 20 shows 50% and 40 shows 100%.
                    SpriteDrawer.addRectShape((byte) 1, Camera.cameraX + 120 - 40, Camera.cameraY + 320 - 20, gameCanvas.game.cursorCol << 1, 4, true, 36, 14438219, 3);
                    SpriteDrawer.addText((byte) 4, gameCanvas.game.cursorCol * 5 / 2 + "%", Camera.cameraX + 120, Camera.cameraY + 320 - 44 + lineHeight / 2, 0x21, 16777215, 3);
                }
                break;
            }
            case 2: {
                fillScreen(graphics, 0);
                Camera.setView(0, 0);
                SpriteDrawer.addImage(113, 0, 0, 20, (byte) 0, 0);
                SpriteDrawer.addImage(75, 63, 310, 36, (byte) 0, 0);
                SpriteDrawer.addImage(75, 120, 310, 36, (byte) 1, 0);
                // Each frame value selects the next 11-pixel-high strip of image 76, so frame must
                // stay within the strips the image holds.
                SpriteDrawer.addImageRegion(76, 96, 298, 0, frame * 11, 47, 11, 36, (byte) 0, 0);
                // The one-pixel difference between odd and even paints makes the two side images
                // jitter.
                SpriteDrawer.addImage(1, 120 - (GameCanvas.frameCount % 2 != 0 ? 45 : 44), 297, 36, (byte) 1, 0);
                SpriteDrawer.addImage(1, 120 + (GameCanvas.frameCount % 2 != 0 ? 28 : 27), 297, 36, (byte) 0, 0);
                break;
            }
            case 48: {
                int n = Camera.cameraX;
                int n3 = Camera.cameraY;
                drawPanel(n + 50, n3 + 130, 140, 60, true, 0x796248, 1);
                SpriteDrawer.addTextLines((byte) 4, "\u4F4F\u5BBF\u4E00\u665A50\u4E24", n + 50 + 70, n3 + 130 + 14, 0x21, 0, 16777215, 2);
                SpriteDrawer.addTextLines((byte) 4, "\u60A8\u786E\u5B9A\u8981\u4F4F\u5417\uFF1F", n + 50 + 70, n3 + 130 + 34, 0x21, 0, 16777215, 2);
                SpriteDrawer.addImageRegion(74, n + 50 + 2, n3 + 130 + 60 - 2, 0, 0, 12, 12, 4 | 0x20, (byte) 0, 9999);
                SpriteDrawer.addImageRegion(74, n + 50 + 140 - 15, n3 + 130 + 60 - 2, 12, 0, 12, 12, 4 | 0x20, (byte) 0, 9999);
                break;
            }
            case 49: {
                gameCanvas.drawDayTransition();
                break;
            }
            case 50: {
                gameCanvas.drawInfoScreen();
                break;
            }
            case 3: {
                gameCanvas.game.render(graphics);
                gameCanvas.drawMainMenu(Camera.cameraX, Camera.cameraY);
                break;
            }
            case 4: {
                fillScreen(graphics, 0);
                gameCanvas.drawSoundSettings();
                break;
            }
            case 5: {
                fillScreen(graphics, 0);
                gameCanvas.drawHelp();
                break;
            }
            case 6: {
                fillScreen(graphics, 0);
                gameCanvas.drawAbout(graphics);
                break;
            }
            case 7: {
                gameCanvas.game.update();
                gameCanvas.game.render(graphics);
                break;
            }
            case 8: {
                fillScreen(graphics, 0);
                int n = Camera.cameraX;
                int n4 = Camera.cameraY;
                int n5 = n;
                enterGame();
                drawPanel(n + 80, n4 + 148, 80, 24, true, 7955016, 1);
                SpriteDrawer.addTextLines((byte) 4, "\u6E38\u620F\u5931\u8D25", n5 + 120, n4 + 148 + 12, 0x21, 0, 0xFFFFFF, 2);
                SpriteDrawer.addTextLines((byte) 4, "\u6309\u4EFB\u610F\u952E\u56DE\u4E3B\u83DC\u5355", n5 + 120, n4 + 320 - 30, 0x21, 0, GameCanvas.frameCount % 3 != 0 ? 12301493 : 16777215, 2);
                break;
            }
            case 9: {
                fillScreen(graphics, 0);
                graphics.setColor(GameCanvas.frameCount % 3 != 0 ? 16777215 : 0xFF0000);
                graphics.drawString("\u6682 \u505C", 120, 160, 17);
                graphics.setColor(16777215);
                graphics.drawString("\u7EE7\u7EED", gameCanvas.getWidth(), gameCanvas.getHeight(), 40);
                gameCanvas.paused2 = false;
                break;
            }
            case 10: {
                gameCanvas.game.render(graphics);
                gameCanvas.drawMessage(Camera.cameraX, Camera.cameraY + 320);
                break;
            }
            case 11: {
                gameCanvas.saveGame();
                break;
            }
            case 18: {
                fillScreen(graphics, 0);
                gameCanvas.showEnding();
                break;
            }
            case 12: {
                fillScreen(graphics, 0);
                SpriteDrawer.addText((byte) 4, new String[]{"\u8981\u6253\u5F00\u58F0\u97F3\u5417\uFF1F"}[0], Camera.cameraX + 120, Camera.cameraY + 160, 33, 0xFFFFFF, 50);
                drawNavBar(0, 1);
                break;
            }
            case 19: {
                fillScreen(graphics, 0);
                drawExitScreen(graphics);
                break;
            }
            case 20: {
                gameCanvas.drawTransition(graphics, 20);
                break;
            }
            case 21: {
                fillScreen(graphics, 0);
                int n = Camera.cameraX;
                int n14 = Camera.cameraY;
                enterGame();
                drawPanel(n + 50, n14 + 148, 140, 24, true, 7955016, 1);
                SpriteDrawer.addTextLines((byte) 4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", n + 50 + 70, n14 + 148 + 12, 33, 0, 16777215, 2);
                // The image free and reload happens only on the paint where frame equals 1. The
                // screen then holds until frame exceeds 10 and switches to state 2.
                if (frame == 1) {
                    SpriteDrawer.freeImages(new int[0]);
                    SpriteDrawer.loadImages(new int[0]);
                }
                if (++frame > 10) {
                    GameCanvas.setState((byte) 2);
                }
                break;
            }
            case -1: {
                gameCanvas.drawTransition(graphics, -1);
                break;
            }
            case -2: {
                gameCanvas.drawTransition(graphics, -2);
                break;
            }
            case -3: {
                gameCanvas.drawTransition(graphics, -3);
                break;
            }
            case 14: {
                gameCanvas.game.render(graphics);
                gameCanvas.game.refreshLead();
                gameCanvas.game.refreshExtras();
                gameCanvas.shrinkTransition();
                break;
            }
            case 15: {
                gameCanvas.revealTransition();
                break;
            }
            case 16: {
                // Finishing a chapter sets that chapter's own flag. A follow-up flag is set only
                // when its prerequisite flag (the one just below it) is already 1.
                switch (gameCanvas.game.chapter) {
                    case 0: {
                        LevelScript.setFlag(0, 0);
                        if (LevelScript.flags[12] == 1) {
                            LevelScript.setFlag(13, 13);
                        }
                        if (LevelScript.flags[22] == 1) {
                            LevelScript.setFlag(23, 23);
                        }
                        if (LevelScript.flags[34] == 1) {
                            LevelScript.setFlag(35, 35);
                        }
                        break;
                    }
                    case 1: {
                        LevelScript.setFlag(1, 1);
                        if (LevelScript.flags[11] == 1) {
                            LevelScript.setFlag(12, 12);
                        }
                        break;
                    }
                    case 2: {
                        LevelScript.setFlag(7, 7);
                        break;
                    }
                    case 11: {
                        // Flag 32 is set only when actionPoints is exactly 16 at this moment.
                        if (gameCanvas.game.actionPoints == 16) {
                            LevelScript.setFlag(32, 32);
                        }
                        break;
                    }
                }
                // A non-null labels array sends play to the item list (45) instead of straight
                // back to the field (7). The scene is still rendered once in this paint.
                if (BattleScreen.labels != null) {
                    GameCanvas.setState((byte) 45);
                } else {
                    GameCanvas.setState((byte) 7);
                }
                gameCanvas.game.sound = 0;
                gameCanvas.game.defeat = true;
                gameCanvas.game.render(graphics);
                break;
            }
            case 22: {
                gameCanvas.game.updateBattle();
                gameCanvas.game.drawBattle(graphics);
                break;
            }
            case 23: {
                gameCanvas.game.update();
                gameCanvas.game.render(graphics);
                gameCanvas.drawLoading(graphics);
                break;
            }
            case 24: {
                gameCanvas.game.drawBattle(graphics);
                gameCanvas.drawMessage(Camera.cameraX, Camera.cameraY + 320);
                break;
            }
            case 25: {
                // The panel always shows the actor whose slot is activeIndex2[actionCount].
                gameCanvas.drawHeroPanel(gameCanvas.game.actors[BattleScreen.activeIndex2[BattleScreen.actionCount]], Camera.cameraX, Camera.cameraY);
                break;
            }
            case 26: {
                gameCanvas.drawEquipPanel(Camera.cameraX, Camera.cameraY, gameCanvas.game.actors[BattleScreen.activeIndex2[BattleScreen.actionCount]]);
                break;
            }
            case 27: {
                gameCanvas.drawEquipPanel(Camera.cameraX, Camera.cameraY, gameCanvas.game.actors[BattleScreen.activeIndex2[BattleScreen.actionCount]]);
                gameCanvas.drawEquipMenu(Camera.cameraX, Camera.cameraY);
                break;
            }
            case 28: {
                gameCanvas.drawTextMenu(Camera.cameraX, Camera.cameraY);
                break;
            }
            case 29: {
                int n = Camera.cameraX;
                int n6 = Camera.cameraY;
                int n7 = n;
                drawPanel(n + 66, n6 + 136, 108, 48, true, 7955016, 1);
                SpriteDrawer.addTextLines((byte) 4, "\u662F\u5426\u8981\u4E22\u5F03", n7 + 66 + 54, n6 + 136 + 14, 33, 0, 16777215, 2);
                // The weapon name tier is column [2] / 10, capped at 5. For example, 37 gives tier
                // 3 and 80 gives tier 5. A positive column [4] appends the suffix, and column [3]
                // picks the colour.
                SpriteDrawer.addTextLines((byte) 4, ((GameData.weaponNames[ItemUtil.items[gameCanvas.cursor3][1]][Math.min(ItemUtil.items[gameCanvas.cursor3][2] / 10, 5)]) + ((ItemUtil.items[gameCanvas.cursor3][4] <= 0) ? "" : "-\u6539")), n7 + 66 + 54, n6 + 136 + 34, 33, 0, GameData.rarityColors[ItemUtil.items[gameCanvas.cursor3][3]], 2);
                break;
            }
            case 30: {
                gameCanvas.drawItemPanel(Camera.cameraX, Camera.cameraY, gameCanvas.game.actors[BattleScreen.activeIndex2[BattleScreen.actionCount]]);
                break;
            }
            case 31: {
                enterGame();
                gameCanvas.drawMasteryPanel(gameCanvas.game.actors[BattleScreen.activeIndex2[BattleScreen.actionCount]], Camera.cameraX, Camera.cameraY, 1);
                break;
            }
            case 32: {
                enterGame();
                gameCanvas.drawMasteryPanel(gameCanvas.game.actors[BattleScreen.activeIndex2[BattleScreen.actionCount]], Camera.cameraX, Camera.cameraY, 1);
                gameCanvas.drawUpgradeMenu(Camera.cameraX, Camera.cameraY);
                break;
            }
            case 33: {
                int n = Camera.cameraX;
                int n8 = Camera.cameraY;
                int n9 = n;
                drawPanel(n + 66, n8 + 136, 108, 48, true, 7955016, 1);
                SpriteDrawer.addTextLines((byte) 4, "\u662F\u5426\u8981\u9057\u5FD8", n9 + 66 + 54, n8 + 136 + 14, 33, 0, 16777215, 2);
                SpriteDrawer.addTextLines((byte) 4, GameData.skillNames[gameCanvas.game.actors[BattleScreen.activeIndex2[BattleScreen.actionCount]].skills[gameCanvas.itemIndex][1]], n9 + 66 + 54, n8 + 136 + 34, 33, 0, 16777215, 2);
                break;
            }
            case 34:
            case 39: {
                gameCanvas.game.render(graphics);
                gameCanvas.drawHelpPrompt(Camera.cameraX, Camera.cameraY, 5000);
                break;
            }
            case 35: {
                gameCanvas.drawBuyPage(Camera.cameraX, Camera.cameraY, 2);
                break;
            }
            case 36: {
                gameCanvas.drawBuyPage(Camera.cameraX, Camera.cameraY, 2);
                gameCanvas.drawBuyViewMenu(Camera.cameraX, Camera.cameraY, 10);
                break;
            }
            case 37: {
                gameCanvas.drawSellPanel(Camera.cameraX, Camera.cameraY, 2);
                break;
            }
            case 38: {
                gameCanvas.drawSellPanel(Camera.cameraX, Camera.cameraY, 2);
                gameCanvas.drawSellViewMenu(Camera.cameraX, Camera.cameraY, 10);
                break;
            }
            case 40: {
                gameCanvas.drawRewardPage(Camera.cameraX, Camera.cameraY, 2);
                break;
            }
            case 41: {
                gameCanvas.drawRewardPage(Camera.cameraX, Camera.cameraY, 2);
                int n = Camera.cameraX;
                int n10 = Camera.cameraY;
                int n11 = n;
                drawPanel(n + 36, n10 + 126, 168, 68, true, 7955016, 12);
                // The buy limit is what counter can afford, capped at 99. For example, counter 500
                // at price 30 gives 16. The cap keeps the value inside a byte.
                gameCanvas.maxQuantity = (byte) Math.min(BattleScreen.counter / GameData.skillCosts[2][gameCanvas.itemTable[gameCanvas.mode][1]], 99);
                SpriteDrawer.addTextLines((byte) 4, "\u8BF7\u9009\u62E9\u8D2D\u4E70\u7684\u6570\u91CF", n11 + 36 + 88, n10 + 126 + 14, 33, 0, 16777215, 12);
                SpriteDrawer.addTextLines((byte) 4, "\u4EF7\u683C", n11 + 36 + 28, n10 + 126 + 34, 33, 0, 16777215, 12);
                // The shown total is the unit price times the chosen quantity.
                SpriteDrawer.addImageShorts(GameData.skillCosts[2][gameCanvas.itemTable[gameCanvas.mode][1]] * gameCanvas.quantity, n11 + 36 + 144, n10 + 126 + 37, GameData.weaponGrowthB, 149, 1, 12);
                SpriteDrawer.addTextLines((byte) 4, "<" + gameCanvas.quantity + ">", n11 + 36 + 88, n10 + 126 + 54, 33, 0, 16777215, 12);
                break;
            }
            case 42: {
                gameCanvas.drawSellPage(Camera.cameraX, Camera.cameraY, 2);
                break;
            }
            case 43: {
                gameCanvas.drawSellPage(Camera.cameraX, Camera.cameraY, 2);
                int n = Camera.cameraX;
                int n12 = Camera.cameraY;
                int n13 = n;
                drawPanel(n + 36, n12 + 126, 168, 68, true, 7955016, 12);
                // The sell limit is the stack size in column [2], capped at 99.
                gameCanvas.maxQuantity = (byte) Math.min(ItemUtil.effects[gameCanvas.mode][2], 99);
                SpriteDrawer.addTextLines((byte) 4, "\u8BF7\u9009\u62E9\u5356\u51FA\u7684\u6570\u91CF", n13 + 36 + 88, n12 + 126 + 14, 33, 0, 16777215, 12);
                SpriteDrawer.addTextLines((byte) 4, "\u5356\u51FA\u4EF7\u683C", n13 + 36 + 28, n12 + 126 + 34, 33, 0, 16777215, 12);
                // Selling pays a quarter of the price per unit, and the division happens before
                // the multiply. A price of 30 gives 7 each, so 3 items pay 21 rather than 22.
                SpriteDrawer.addImageShorts(GameData.skillCosts[2][ItemUtil.effects[gameCanvas.mode][1]] / 4 * gameCanvas.quantity, n13 + 36 + 144, n12 + 126 + 37, GameData.weaponGrowthB, 149, 1, 12);
                SpriteDrawer.addTextLines((byte) 4, "<" + gameCanvas.quantity + ">", n13 + 36 + 88, n12 + 126 + 54, 33, 0, 16777215, 12);
                break;
            }
            case 44: {
                gameCanvas.game.render(graphics);
                // With no reward table there is nothing to grant, so the counters are cleared and
                // play returns to state 7 at once.
                if (BattleScreen.animTable == null) {
                    GameCanvas.setState((byte) 7);
                    gameCanvas.offsetX = 0;
                    gameCanvas.offsetY = 0;
                    break;
                }
                // The run length is entries * 15 - 10. One entry ends at frame 5, two at 20 and
                // three at 35, so each grant at frames 1, 15 and 30 fires before the end. Entries
                // past the third are never granted.
                gameCanvas.offsetY = (byte) (BattleScreen.animTable.length * 15 - 10);
                // Rewards are granted one by one at frames 1, 15 and 30
                if (gameCanvas.offsetX == 1) {
                    // A 5-element entry is a weapon and takes a free slot in items. Any other
                    // entry stacks into effects.
                    if (BattleScreen.animTable[0].length == 5) {
                        ItemUtil.addToFreeSlot(BattleScreen.animTable[0], ItemUtil.items);
                        gameCanvas.showMessage("\u83B7\u5F97" + GameData.weaponNames[BattleScreen.animTable[0][1]][Math.min(5, BattleScreen.animTable[0][2] / 10)] + ((BattleScreen.animTable[0][4] <= 0) ? "" : "-\u6539"), 1);
                    } else {
                        ItemUtil.addOrStackItem(BattleScreen.animTable[0], ItemUtil.effects);
                        gameCanvas.showMessage("\u83B7\u5F97" + GameData.itemNames[BattleScreen.animTable[0][1]], 1);
                    }
                }
                if (gameCanvas.offsetX == 15 && BattleScreen.animTable.length > 1) {
                    if (BattleScreen.animTable[1].length == 5) {
                        ItemUtil.addToFreeSlot(BattleScreen.animTable[1], ItemUtil.items);
                        gameCanvas.showMessage("\u83B7\u5F97" + GameData.weaponNames[BattleScreen.animTable[1][1]][Math.min(5, BattleScreen.animTable[1][2] / 10)] + ((BattleScreen.animTable[1][4] <= 0) ? "" : "-\u6539"), 1);
                    } else {
                        ItemUtil.addOrStackItem(BattleScreen.animTable[1], ItemUtil.effects);
                        gameCanvas.showMessage("\u83B7\u5F97" + GameData.itemNames[BattleScreen.animTable[1][1]], 1);
                    }
                }
                if (gameCanvas.offsetX == 30 && BattleScreen.animTable.length > 2) {
                    if (BattleScreen.animTable[2].length == 5) {
                        ItemUtil.addToFreeSlot(BattleScreen.animTable[2], ItemUtil.items);
                        gameCanvas.showMessage("\u83B7\u5F97" + GameData.weaponNames[BattleScreen.animTable[2][1]][Math.min(5, BattleScreen.animTable[2][2] / 10)] + ((BattleScreen.animTable[2][4] <= 0) ? "" : "-\u6539"), 1);
                    } else {
                        ItemUtil.addOrStackItem(BattleScreen.animTable[2], ItemUtil.effects);
                        gameCanvas.showMessage("\u83B7\u5F97" + GameData.itemNames[BattleScreen.animTable[2][1]], 1);
                    }
                }
                // Clearing animTable here is what ends the reward run. Without it, the next visit
                // to state 44 would grant the same rewards again.
                if (++gameCanvas.offsetX >= gameCanvas.offsetY) {
                    GameCanvas.setState((byte) 7);
                    gameCanvas.offsetX = 0;
                    gameCanvas.offsetY = 0;
                    BattleScreen.animTable = null;
                    // These chapter flags follow the same rule as above. The follow-up is set
                    // once, only when its prerequisite is 1 and the follow-up itself is still 0.
                    switch (gameCanvas.game.chapter) {
                        case 6: {
                            if (LevelScript.flags[9] == 1 && LevelScript.flags[10] == 0) {
                                LevelScript.setFlag(10, 10);
                            }
                            break;
                        }
                        case 9: {
                            if (LevelScript.flags[14] == 1 && LevelScript.flags[15] == 0) {
                                LevelScript.setFlag(15, 15);
                            }
                            break;
                        }
                        case 10: {
                            if (LevelScript.flags[21] == 0 && LevelScript.flags[20] == 1) {
                                LevelScript.setFlag(21, 21);
                            }
                            break;
                        }
                        case 11: {
                            if (LevelScript.flags[34] == 0 && LevelScript.flags[33] == 1) {
                                LevelScript.setFlag(34, 34);
                            }
                            break;
                        }
                        case 18: {
                            if (LevelScript.flags[27] == 0 && LevelScript.flags[26] == 1) {
                                LevelScript.setFlag(27, 27);
                            }
                            break;
                        }
                        case 23: {
                            if (LevelScript.flags[30] == 0 && LevelScript.flags[29] == 1) {
                                LevelScript.setFlag(30, 30);
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 45: {
                gameCanvas.drawItemList(Camera.cameraX, Camera.cameraY);
                break;
            }
            case 46: {
                gameCanvas.drawTreasurePanel(Camera.cameraX, Camera.cameraY);
                break;
            }
            case 70: {
                GameMIDlet.instance.controller.paintExitDialog(graphics);
                break;
            }
            case 72: {
                GameMIDlet.instance.controller.paintExitDialog(graphics);
                break;
            }
            case 71: {
                LogoScreen screen = GameMIDlet.instance.controller;
                // The logo is loaded on first use. A failed load is ignored and leaves logo null,
                // so loading is tried again on the next paint.
                if (screen.logo == null) {
                    try {
                        screen.logo = Image.createImage("/logo/last.png");
                    } catch (Exception e1) {}
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screen.width, screen.height);
                graphics.drawImage(screen.logo, screen.width >> 1, screen.height >> 1, 3);
                int fontHeight = font.getHeight();
                int charWidth = font.charWidth('\u6797');
                // Shift binds looser than subtraction, so this is (height - 8 * fontHeight) / 2,
                // which centres an eight-line block. For example, height 320 with fontHeight 16
                // gives 96.
                int top = screen.height - (fontHeight << 3) >> 1;
                StringBuffer buffer = new StringBuffer();
                int lineY = 0;
                char[] chars = screen.texts[2].toCharArray();
                graphics.setColor(16777215);
                int lineWidth = 0;
                int count = 0;
                // The first two lines wrap after six characters; the rest goes out with the last character
                for (int idx = 0; idx < chars.length; idx++) {
                    int width = font.charWidth(chars[idx]);
                    // lineY takes the values 0 and fontHeight + 1 only while the first two lines
                    // are open. lineY is advanced before drawing, so the first line lands one line
                    // below top.
                    if (count >= 5 && (lineY == 0 || lineY == fontHeight + 1) || idx == chars.length - 1) {
                        count = 0;
                        lineY += fontHeight + 1;
                        buffer.append(chars[idx]);
                        graphics.drawSubstring(buffer.toString(), 0, buffer.toString().length(),
                                screen.width - charWidth - lineWidth >> 1, lineY + top, 20);
                        buffer = new StringBuffer();
                        lineWidth = 0;
                    } else {
                        count++;
                        buffer.append(chars[idx]);
                        lineWidth += width;
                    }
                }
                graphics.drawString("\u786e\u5b9a", 0, screen.height, 36);
                graphics.drawString("\u9000\u51fa", screen.width, screen.height, 40);
                break;
            }
            default:
                break;
        }
        drawSprites(graphics);
    }

    private void drawMessage(int n, int n2) {
        // dialogTimer is reset to 0xFFFFFF on every call and is the colour passed for each message
        // line.
        dialogTimer = 0xFFFFFF;
        if (!GameCanvas.rewardMode) {
            int n3 = n2;
            int n4 = n;
            SpriteDrawer.addImage(3, n4, n3, 36, (byte) 0, 5000);
            SpriteDrawer.addImage(3, n4 + 120, n3, 36, (byte) 1, 5000);
            SpriteDrawer.addTextLines((byte) 4, statusText, n + 7, n2 - 52 + lineHeight / 2, 36, 0, 16307739, 5001);
            int n5;
            // This is the line count, rounded up. For example, 25 characters at 12 per line gives
            // 3 lines.
            GameCanvas.cutsceneIndex = (byte) ((n5 = GameCanvas.messages[GameCanvas.timer].length()) / GameCanvas.charsPerLine + ((n5 % GameCanvas.charsPerLine != 0) ? 1 : 0));
            // At most two lines are shown, starting at firstLine.
            for (int i = GameCanvas.firstLine; i < Math.min(GameCanvas.cutsceneIndex, GameCanvas.firstLine + 2); ++i) {
                SpriteDrawer.addTextLines((byte) 4, GameCanvas.messages[GameCanvas.timer].substring(i * GameCanvas.charsPerLine, Math.min(n5, i * GameCanvas.charsPerLine + GameCanvas.charsPerLine)), n + 7, n2 - 32 + (i - GameCanvas.firstLine) * 20 + lineHeight / 2, 36, 0, GameCanvas.dialogTimer, 5001);
            }
            // The down arrow shows until firstLine reaches the last two-line window, max(0, lines
            // - 2). The up arrow shows whenever firstLine is past 0.
            if (GameCanvas.firstLine != Math.max(0, GameCanvas.cutsceneIndex - 2)) {
                SpriteDrawer.addImageRegion(77, n + Camera.viewWidth - 12, n2 - ((GameCanvas.frameCount % 2 != 0) ? 0 : 1), 0, 0, 8, 6, 36, (byte) 2, 5001);
            }
            if (GameCanvas.firstLine != 0) {
                SpriteDrawer.addImageRegion(77, n + Camera.viewWidth - 12, n2 - ((GameCanvas.frameCount % 2 != 0) ? 42 : 41), 0, 0, 8, 6, 36, (byte) 0, 5001);
            }
        } else {
            // The next state is chosen by comparing the current message with fixed strings. Any
            // edit to those message texts must keep these literals identical, or the shop and inn
            // states are never reached.
            if (BattleScreen.battleOver) {
                GameCanvas.setState((byte) 2);
                BattleScreen.battleOver = false;
            } else if (GameCanvas.messages[GameCanvas.timer].equals("\u6211\u8FD9\u91CC\u7684\u5175\u5668\u548C\u9632\u5177\u5E94\u6709\u5C3D\u6709\uFF0C\u8BF7\u5BA2\u5B98\u6162\u6162\u6311\u9009\u3002")) {
                GameCanvas.setState((byte) 34);
                this.dialogStep = 0;
            } else if (GameCanvas.messages[GameCanvas.timer].equals("\u4EBA\u5728\u6C5F\u6E56\u98D8\uFF0C\u8349\u836F\u4E0D\u53EF\u5C11\uFF0C\u591A\u5907\u4E9B\u8865\u7ED9\u54C1\u5728\u8EAB\u4E0A\uFF0C\u4EE5\u9632\u4E07\u4E00\u3002")) {
                GameCanvas.setState((byte) 39);
                this.dialogStep = 0;
            } else if (GameCanvas.messages[GameCanvas.timer].equals("\u5BA2\u5B98\u7D2F\u4E86\u5427\uFF1F\u4F11\u606F\u4E00\u665A\u4E0A\u518D\u8D76\u8DEF\u5427\uFF1F")) {
                GameCanvas.setState((byte) 48);
            } else {
                // Only states 10 and 24 call drawMessage. A message from the field returns to 7,
                // and one from battle returns to 22.
                GameCanvas.setState((byte) ((GameCanvas.state != 10) ? 22 : 7));
            }
            // rewardMode is cleared whichever branch ran, so this switch happens once per message.
            GameCanvas.rewardMode = false;
        }
        // frame counts up to 11 and then wraps to 5, giving 5, 6, ... 11, 5 after the first pass.
        GameCanvas.frame = (GameCanvas.frame <= 10) ? (GameCanvas.frame + 1) : 5;
    }
}
