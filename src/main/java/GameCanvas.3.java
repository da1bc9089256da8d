import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

    private static Font Font2;

    public static int fontHeight;

    static byte state;

    static int frame;

    public static int frameCount;

    public static boolean busy;

    private BattleScreen game;

    static GameCanvas instance;

    byte[][] frames;

    private byte[][] itemIcons;

    private static boolean actionEnabled;

    private byte listCursor;

    private byte column;

    byte mode;

    byte cursor2;

    byte itemIndex;

    private byte cursor;

    private byte[][] goods;

    private byte[][] itemTable;

    private byte menuCursor;

    private int[] keyColors;

    private byte menuSelected;

    static short timer;

    int coins;

    private RecordStore recordStore;

    boolean hasSave;

    boolean ready;

    /**
     * Rebuilds the 12-entry shop list on every call. Entry 0 keeps item id 0. Every entry gets the
     * party's average level, so prices and names track party progress.
     */
    private void drawBuyPage(int x, int y, int extra) {
        goods = new byte[12][5];
        byte[] arr = new byte[12];
        arr[1] = 1;
        arr[2] = 2;
        arr[3] = 5;
        arr[4] = 6;
        arr[5] = 7;
        arr[6] = 8;
        arr[7] = 9;
        arr[8] = 10;
        arr[9] = 11;
        arr[10] = 12;
        arr[11] = 13;
        byte[] arr2 = arr;
        for (int i = 0; i < arr2.length; i++) {
            goods[i][0] = 1;
            goods[i][1] = arr2[i];
            goods[i][2] = (byte)game.averageLevel();
            goods[i][3] = 0;
            goods[i][4] = 0;
        }
        enterGame();
        drawPanel(x + 32, y + 78, 176, 164, true, 7955016, 2);
        drawPanel(x + 32 + 4, y + 78 + 4, 168, 24, false, 2495744, 2);
        drawPanel(x + 32 + 4, y + 78 + 30, 168, 130, true, 2495744, 2);
        // Pages of 5 rows: cursor 7 starts at 5 and draws 5 to 9. The last page draws only 10 and
        // 11.
        for (int i = cursor / 5 * 5; i < Math.min(cursor / 5 * 5 + 5, 12); i++) {
            SpriteDrawer.addImageBytes(53, x + 32 + 15, y + 78 + 37 + i % 5 * 25, itemIcons[goods[i][1]], 20, (byte)0, 2);
            // Name tier is level / 10 capped at 5. Level 37 uses tier 3, and every level from 50
            // up shares tier 5.
            SpriteDrawer.addTextLines((byte)4, GameData.weaponNames[goods[i][1]][Math.min(5, goods[i][2] / 10)], x + 32 + 89, y + 78 + 45 + i % 5 * 25, 33, 0, GameData.rarityColors[goods[i][3]], 2);
        }
        drawBorder(x + 32 + 8, y + 78 + 33 + cursor % 5 * 25, 140, 24, 2);
        // The scrollbar maximum is 11, the last valid cursor index.
        drawBar(x + 32 + 158, y + 78 + 40, 110, this.cursor, 11, 2);
        SpriteDrawer.addTextLines((byte)4, new StringBuffer().append("\u4ef7\u683c\uff1a").append(ItemUtil.computeStatValue(goods[this.cursor], 7)).toString(), x + 32 + 88, y + 78 + 16, 33, 0, 0xffffff, 2);
        SpriteDrawer.addTextLines((byte)4, "\u91d1\u94b1\uff1a", x + 32 + 15, y + 10 + fontHeight / 2, 36, 0, 0xffffff, 2);
        SpriteDrawer.addStackedImages(BattleScreen.counter, x + 32 + 150, y + 13, GameData.weaponGrowthB, 149, (byte)1, 2);
        drawNavBar(0, 1);
    }

    private void drawSellPage(int x, int y, int extra) {
        enterGame();
        drawPanel(x + 32, y + 77, 176, 165, true, 7955016, 1);
        drawPanel(x + 32 + 4, y + 77 + 4, 168, 24, true, 2495744, 1);
        drawPanel(x + 32 + 4, y + 77 + 30, 168, 105, true, 2495744, 1);
        // Used as the count of filled inventory slots. Entries 0 to cursor2 - 1 are shown, and
        // mode must stay below cursor2.
        cursor2 = ItemUtil.findFreeSlot(ItemUtil.effects);
        if (this.cursor2 != 0) {
            // Pages of 4 rows: mode 6 gives (6 / 4) << 2 = 4, drawing rows 4 to 7.
            for (int i = mode / 4 << 2; i < Math.min((this.mode / 4 << 2) + 4, cursor2); i++) {
                SpriteDrawer.addImageBytes(68, x + 32 + 15, y + 77 + 37 + i % 4 * 25, frames[toIconIndex(ItemUtil.effects[i][1])], 20, (byte)0, 2);
                SpriteDrawer.addTextLines((byte)4, GameData.itemNames[ItemUtil.effects[i][1]], x + 32 + 84, y + 77 + 45 + i % 4 * 25, 33, 0, 0xffffff, 2);
                SpriteDrawer.addStackedImages(ItemUtil.effects[i][2], x + 32 + 144, y + 77 + 49 + i % 4 * 25, GameData.weaponGrowthB, 149, (byte)1, 2);
            }
            // Sell price is a quarter of the listed cost with integer division: 150 gives 37.
            SpriteDrawer.addTextLines((byte)4, new StringBuffer().append("\u5356\u51fa\u4ef7\u683c\uff1a").append(GameData.skillCosts[2][ItemUtil.effects[this.mode][1]] / 4).toString(), x + 32 + 88, y + 77 + 16, 33, 0, 0xffffff, 2);
            drawBorder(x + 32 + 8, y + 77 + 33 + this.mode % 4 * 25, 144, 24, 2);
            drawBar(x + 32 + 158, y + 77 + 40, 85, this.mode, cursor2 - 1, 2);
            drawTypingText(x + 32 + 8, y + 77 + 150, 8, 3, GameData.itemEffectTexts[ItemUtil.effects[this.mode][1]]);
        } else {
            SpriteDrawer.addTextLines((byte)4, "\u9053\u5177\u680f\u7a7a", x + 32 + 88, y + 77 + 16, 33, 0, 12301493, 2);
        }
        SpriteDrawer.addTextLines((byte)4, "\u91d1\u94b1\uff1a", x + 32 + 15, y + 10 + fontHeight / 2, 36, 0, 0xffffff, 2);
        SpriteDrawer.addStackedImages(BattleScreen.counter, x + 32 + 150, y + 13, GameData.weaponGrowthB, 149, (byte)1, 2);
        drawNavBar(0, 1);
    }

    /**
     * Fixed 9-row list rebuilt on every call. Row 0 holds id min(avg / 20, 2) and row 1 holds that
     * id + 3; rows 2 to 8 hold ids 9 to 15. An average level of 45 gives ids 2 and 5. The price
     * shown is the full cost, not the quarter used when selling.
     */
    private void drawRewardPage(int x, int y, int extra) {
        enterGame();
        itemTable = new byte[9][3];
        this.itemTable[0][0] = 1;
        this.itemTable[0][1] = (byte)Math.min(game.averageLevel() / 20, 2);
        this.itemTable[0][2] = 1;
        this.itemTable[1][0] = 1;
        this.itemTable[1][1] = (byte)(Math.min(game.averageLevel() / 20, 2) + 3);
        this.itemTable[1][2] = 1;
        for (int i = 2; i < this.itemTable.length; i++) {
            this.itemTable[i][0] = 1;
            this.itemTable[i][1] = (byte)(i + 7);
            this.itemTable[i][2] = 1;
        }
        drawPanel(x + 32, y + 77, 176, 165, true, 7955016, 1);
        drawPanel(x + 32 + 4, y + 77 + 4, 168, 24, true, 2495744, 1);
        drawPanel(x + 32 + 4, y + 77 + 30, 168, 105, true, 2495744, 1);
        for (int i = mode / 4 << 2; i < Math.min((this.mode / 4 << 2) + 4, 9); i++) {
            SpriteDrawer.addImageBytes(68, x + 32 + 15, y + 77 + 37 + i % 4 * 25, frames[toIconIndex(this.itemTable[i][1])], 20, (byte)0, 2);
            SpriteDrawer.addTextLines((byte)4, GameData.itemNames[this.itemTable[i][1]], x + 32 + 84, y + 77 + 45 + i % 4 * 25, 33, 0, 0xffffff, 2);
            SpriteDrawer.addStackedImages(this.itemTable[i][2], x + 32 + 144, y + 77 + 49 + i % 4 * 25, GameData.weaponGrowthB, 149, (byte)1, 2);
        }
        SpriteDrawer.addTextLines((byte)4, new StringBuffer().append("\u4ef7\u683c\uff1a").append(GameData.skillCosts[2][this.itemTable[mode][1]]).toString(), x + 32 + 88, y + 77 + 16, 33, 0, 0xffffff, 2);
        drawBorder(x + 32 + 8, y + 77 + 33 + this.mode % 4 * 25, 144, 24, 2);
        // 8 is the last row index of the 9-row table.
        drawBar(x + 32 + 158, y + 77 + 40, 85, this.mode, 8, 2);
        drawTypingText(x + 32 + 8, y + 77 + 150, 8, 3, GameData.itemEffectTexts[this.itemTable[mode][1]]);
        SpriteDrawer.addTextLines((byte)4, "\u91d1\u94b1\uff1a", x + 32 + 15, y + 10 + fontHeight / 2, 36, 0, 0xffffff, 2);
        SpriteDrawer.addStackedImages(BattleScreen.counter, x + 32 + 150, y + 13, GameData.weaponGrowthB, 149, (byte)1, 2);
        drawNavBar(0, 1);
    }

    /**
     * Stats are drawn as icon/number pairs, and the four portrait-frame corners reuse one 6x6
     * region with transforms 0 to 3.
     */
    private void drawHeroPanel(Player2 player2, int x, int y) {
        enterGame();
        drawPanel(x + 32, y + 70, 176, 156, true, 7955016, 1);
        drawPanel(x + 32 + 5, y + 70 + 60, 166, 92, true, 2495744, 1);
        int layer = 2;
        int frameBottom = y + 70 + 59;
        int frameLeft = x + 32 + 5;
        SpriteDrawer.addRectShape((byte)1, frameLeft + 1, frameBottom - 2, 43, 50, true, 36, 0, 2);
        SpriteDrawer.addRectShape((byte)1, frameLeft + 1, frameBottom - 3, 43, 49, false, 36, 5709583, 2);
        SpriteDrawer.addRectShape((byte)1, frameLeft + 2, frameBottom - 4, 41, 47, false, 36, 14736056, 2);
        SpriteDrawer.addRectShape((byte)1, frameLeft + 3, frameBottom - 5, 39, 45, false, 36, 5709583, 2);
        SpriteDrawer.addImageRegion(78, frameLeft, frameBottom, 0, 0, 6, 6, 36, (byte)2, 2);
        SpriteDrawer.addImageRegion(78, frameLeft + 40, frameBottom, 0, 0, 6, 6, 36, (byte)3, 2);
        SpriteDrawer.addImageRegion(78, frameLeft, frameBottom - 48, 0, 0, 6, 6, 36, (byte)0, 2);
        SpriteDrawer.addImageRegion(78, frameLeft + 40, frameBottom - 48, 0, 0, 6, 6, 36, (byte)1, 1);
        SpriteDrawer.addImageRegion(78, frameLeft + 15, frameBottom - 52, 6, 0, 17, 3, 36, (byte)0, 2);
        drawHeroBars(player2, x + 32 + 5, y + 70 + 59, 2, false);
        SpriteDrawer.addImageBytes(128, x + 32 + 52, y + 70 + 17, GameData.gridOffsets[5], 36, (byte)0, 2);
        SpriteDrawer.addStackedImages(player2.attack, x + 32 + 81, y + 70 + 15, GameData.weaponGrowthB, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 92, y + 70 + 17, GameData.gridOffsets[11], 36, (byte)0, 2);
        // When attack equals 60, the experience fields are replaced with "--".
        if (player2.attack != 60) {
            SpriteDrawer.addStackedImages(player2.experience, x + 32 + 126, y + 70 + 15, GameData.weaponGrowthB, 149, (byte)1, 2);
            SpriteDrawer.addImageBytes(149, x + 32 + 131, y + 70 + 15, GameData.weaponGrowthB[10], 36, (byte)0, 1);
            SpriteDrawer.addStackedImages(player2.nextExperience, x + 32 + 151, y + 70 + 15, GameData.weaponGrowthB, 149, (byte)1, 2);
        } else {
            SpriteDrawer.addTextLines((byte)4, "--", x + 32 + 131, y + 70 + 11, 33, 0, 0xffffff, 2);
        }
        SpriteDrawer.addImageBytes(128, x + 32 + 52, y + 70 + 31, GameData.gridOffsets[0], 36, (byte)0, 2);
        SpriteDrawer.addStackedImages(player2.defense, x + 32 + 81, y + 70 + 28, GameData.weaponGrowthB, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 92, y + 70 + 31, GameData.gridOffsets[1], 36, (byte)0, 2);
        SpriteDrawer.addStackedImages(player2.magic, x + 32 + 121, y + 70 + 28, GameData.weaponGrowthB, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 132, y + 70 + 31, GameData.gridOffsets[2], 36, (byte)0, 2);
        SpriteDrawer.addStackedImages(player2.agility, x + 32 + 161, y + 70 + 28, GameData.weaponGrowthB, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 52, y + 70 + 45, GameData.gridOffsets[3], 36, (byte)0, 2);
        SpriteDrawer.addStackedImages(player2.jumpHeight, x + 32 + 81, y + 70 + 42, GameData.weaponGrowthB, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 52, y + 70 + 45, GameData.gridOffsets[3], 36, (byte)0, 2);
        SpriteDrawer.addStackedImages(player2.jumpHeight, x + 32 + 81, y + 70 + 42, GameData.weaponGrowthB, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 92, y + 70 + 45, GameData.gridOffsets[4], 36, (byte)0, 2);
        SpriteDrawer.addStackedImages(player2.jumpSpeed, x + 32 + 121, y + 70 + 42, GameData.weaponGrowthB, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 52, y + 70 + 59, GameData.gridOffsets[13], 36, (byte)0, 2);
        // Level and tier select glyphs by fixed offsets into gridOffsets (+14 and +6). Those
        // ranges must exist for every reachable level and tier.
        SpriteDrawer.addImageBytes(128, x + 32 + 72, y + 70 + 59, GameData.gridOffsets[player2.level + 14], 36, (byte)0, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 92, y + 70 + 59, GameData.gridOffsets[12], 36, (byte)0, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 112, y + 70 + 59, GameData.gridOffsets[player2.tier + 6], 36, (byte)0, 2);
        drawPanel(x + 32 + 5, y + 70 + 60, 36, 92, true, 2495744, 1);
        drawPanel(x + 32 + 41, y + 70 + 60, 130, 92, true, 2495744, 1);
        for (int i = 0; i < 4; i++) {
            SpriteDrawer.addImageRegion(70, x + 32 + 11, y + 70 + 79 + i * 22, i * 25, 0, 25, 13, 36, (byte)0, 2);
        }
        for (int i = 0; i < 4; i++) {
            SpriteDrawer.addImageRegion(52, x + 32 + 44, y + 70 + 83 + i * 22, i * 20, 0, 20, 20, 36, (byte)0, 2);
        }
        for (int i = 0; i < 4; i++) {
            // A slot whose element 0 is 0 is treated as empty. Otherwise element 1 picks the name,
            // element 2 / 10 (capped at 5) picks the tier, element 3 picks the colour, and element
            // 4 > 0 adds the suffix.
            if (player2.modifiers[i][0] != 0) {
                SpriteDrawer.addTextLines((byte)4, new StringBuffer().append(GameData.weaponNames[player2.modifiers[i][1]][Math.min(player2.modifiers[i][2] / 10, 5)]).append(player2.modifiers[i][4] <= 0 ? "" : "-\u6539").toString(), x + 32 + 116, y + 70 + 73 + i * 22, 33, 0, GameData.rarityColors[player2.modifiers[i][3]], 2);
            } else {
                SpriteDrawer.addTextLines((byte)4, "\u7a7a", x + 32 + 116, y + 70 + 73 + i * 22, 33, 0, 12301493, 2);
            }
        }
        // menuCursor selects one of the 4 rows, which are 22 px apart.
        drawBorder(x + 32 + 7, y + 70 + 62 + menuCursor * 22, 32, 22, 2);
        SpriteDrawer.addTextLines((byte)4, "\u91d1\u94b1\uff1a", x + 32 + 4, y + 70 + 156 + 12 + fontHeight / 2, 36, 0, 12301493, 2);
        SpriteDrawer.addStackedImages(BattleScreen.counter, x + 32 + 150, y + 70 + 156 + 12 + 3, GameData.weaponGrowthB, 149, (byte)1, 2);
        drawNavBar(0, 1);
    }

    /**
     * Outline plus four filled 2x2 corners. The colour cycles through keyColors[0..4] with
     * frameCount, so keyColors needs at least 5 entries.
     */
    public final void drawBorder(int x, int y, int w, int h, int pri) {
        SpriteDrawer.addRectShape((byte)1, x, y, w, h, false, 20, keyColors[frameCount % 5], pri);
        SpriteDrawer.addRectShape((byte)1, x, y, 2, 2, true, 20, keyColors[frameCount % 5], pri);
        SpriteDrawer.addRectShape((byte)1, x + w - 2, y, 2, 2, true, 20, keyColors[frameCount % 5], pri);
        SpriteDrawer.addRectShape((byte)1, x, y + h - 2, 2, 2, true, 20, keyColors[frameCount % 5], pri);
        SpriteDrawer.addRectShape((byte)1, x + w - 2, y + h - 2, 2, 2, true, 20, keyColors[frameCount % 5], pri);
    }

    /**
     * Bars are 40 px wide and right-aligned: width = value * 40 / max, left edge = x + 3 + (40 -
     * width). For example, hp 30 of 120 gives width 10 starting at x + 33. maxHp and maxEnergy
     * must be nonzero. The 1 px highlight line is drawn at pri + 1 so it sits above the bar.
     */
    public static void drawHeroBars(Player2 player2, int x, int y, int pri, boolean selected) {
        SpriteDrawer.addImageRegion(127, x + 4, y - 26, 0, player2.portrait * 22, 38, 22, 36, (byte)0, pri);
        short hp = player2.hp;
        short maxHp = player2.maxHp;
        short energy = player2.energy;
        short maxEnergy = player2.maxEnergy;
        SpriteDrawer.addRectShape((byte)1, x + 3 + (40 - energy * 40 / maxEnergy), y - 5, energy * 40 / maxEnergy, 3, true, 36, 4615863, pri);
        SpriteDrawer.addRectShape((byte)1, x + 3 + (40 - energy * 40 / maxEnergy), y - 7, energy * 40 / maxEnergy, 1, true, 36, 10469887, pri + 1);
        SpriteDrawer.addImageRegion(67, x + 21, y - 9, 60, 0, 4, 5, 36, (byte)0, 5);
        SpriteDrawer.addRectShape((byte)1, x + 3 + (40 - hp * 40 / maxHp), y - 15, hp * 40 / maxHp, 3, true, 36, 44040, pri);
        SpriteDrawer.addRectShape((byte)1, x + 3 + (40 - hp * 40 / maxHp), y - 17, hp * 40 / maxHp, 1, true, 36, 65292, pri + 1);
        SpriteDrawer.addImageRegion(67, x + 21, y - 19, 60, 0, 4, 5, 36, (byte)0, pri);
        SpriteDrawer.addStackedImages(energy, x + 15, y - 8, GameData.weaponGrowthA, 67, (byte)0, pri);
        SpriteDrawer.addStackedImages(maxEnergy, x + 37, y - 8, GameData.weaponGrowthA, 67, (byte)0, pri);
        SpriteDrawer.addStackedImages(hp, x + 15, y - 18, GameData.weaponGrowthA, 67, (byte)0, pri);
        SpriteDrawer.addStackedImages(maxHp, x + 37, y - 18, GameData.weaponGrowthA, 67, (byte)0, pri);
    }

    private void drawEquipMenu(int x, int y) {
        drawMenu(x, y, new String[] { "\u88c5\u5907", "\u67e5\u770b", "\u4e22\u5f03" }, actionEnabled, menuSelected, 12);
    }

    private void drawTextMenu(int x, int y) {
        byte count = (byte)ItemUtil.infoLines.length;
        // Centres the panel on the 320 px screen: 5 lines give height 108 and y2 = 106. The last
        // line uses a different colour.
        short y2 = (short)((320 - (count * 20 + 8)) / 2);
        drawPanel(x + 35, y + y2, 170, count * 20 + 8, true, 7955016, 1);
        for (int i = 0; i < count; i++) {
            SpriteDrawer.addTextLines((byte)4, ItemUtil.infoLines[i], x + 35 + 4, y + y2 + 14 + fontHeight / 2 + i * 20, 36, 0, i != count - 1 ? 0xffffff : 3264805, 2);
        }
    }

    private void drawItemList(int x, int y) {
        // Without labels there is nothing to show, so the state moves to 44 straight away.
        if (BattleScreen.labels == null) {
            setState((byte)44);
            return;
        }
        byte count = (byte)BattleScreen.labels.length;
        short y2 = (short)((320 - count * 20 - 8) / 2);
        drawPanel(x + 32, y + y2, 176, count * 20 + 8, true, 7955016, 1);
        for (int i = 0; i < BattleScreen.labels.length; i++) {
            // Row 0 is highlighted as the heading.
            SpriteDrawer.addTextLines((byte)4, BattleScreen.labels[i], x + 120, y + y2 + 14 + i * 20, 33, 0, i != 0 ? 0xffffff : 0xc3ff, 2);
        }
        // Revive fallen party members with 1 HP
        for (int i = 0; i < BattleScreen.unitCount; i++) {
            if (game.actors[BattleScreen.activeIndex2[i]].hp <= 0) {
                game.actors[BattleScreen.activeIndex2[i]].hp = 1;
            }
        }
    }

    /**
     * Covers the full 240x320 screen.
     */
    private static void fillScreen(Graphics gc, int fillColor) {
        gc.setColor(fillColor);
        gc.fillRect(0, 0, 240, 320);
    }

    /**
     * Runs once per frame. The save happens only on frame 2, so the message is queued at least
     * once before the blocking store write. The state switches to 3 after 10 frames whether the
     * write succeeded or not.
     */
    private void saveGame() {
        enterGame();
        SpriteDrawer.addTextLines((byte)4, "\u6b63\u5728\u4fdd\u5b58\u6e38\u620f", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 0, 0xffffff, 20);
        // Any exception drops the whole save silently. Frame still advances and the state still
        // changes, so a failed save looks like a successful one on screen.
        if (frame == 2) {
            try {
                // Set before serializing so the first byte of the record is always true.
                hasSave = true;
                game.syncActorStats();
                BattleScreen.setBase(game.actors[BattleScreen.activeIndex2[0]].baseX, game.actors[BattleScreen.activeIndex2[0]].baseY, game.actors[BattleScreen.activeIndex2[0]].baseZ);
                // Delete, then reopen and add, so the store only ever holds this one record.
                deleteSave();
                openSave();
                // Serialize the whole game state into a single record
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(hasSave);
                dataOutputStream.writeByte(game.chapter);
                dataOutputStream.writeByte(BattleScreen.unitCount);
                dataOutputStream.writeShort(BattleScreen.baseX);
                dataOutputStream.writeShort(BattleScreen.baseY2);
                dataOutputStream.writeShort(BattleScreen.baseZ);
                dataOutputStream.writeInt(BattleScreen.counter);
                for (int i = 0; i < BattleScreen.actionSlots.length; i++) {
                    dataOutputStream.writeByte(BattleScreen.actionSlots[i]);
                }
                for (int i = 0; i < BattleScreen.activeIndex2.length; i++) {
                    dataOutputStream.writeByte(BattleScreen.activeIndex2[i]);
                }
                for (int i = 0; i < BattleScreen.actorStats.length; i++) {
                    for (int j = 0; j < BattleScreen.actorStats[i].length; j++) {
                        dataOutputStream.writeShort(BattleScreen.actorStats[i][j]);
                    }
                }
                for (int i = 0; i < LevelScript.flags.length; i++) {
                    dataOutputStream.writeByte(LevelScript.flags[i]);
                }
                for (int i = 0; i < ItemUtil.effects.length; i++) {
                    for (int j = 0; j < ItemUtil.effects[i].length; j++) {
                        dataOutputStream.writeByte(ItemUtil.effects[i][j]);
                    }
                }
                for (int i = 0; i < ItemUtil.items.length; i++) {
                    for (int j = 0; j < ItemUtil.items[i].length; j++) {
                        dataOutputStream.writeByte(ItemUtil.items[i][j]);
                    }
                }
                for (int i = 0; i < ItemUtil.slots.length; i++) {
                    for (int j = 0; j < ItemUtil.slots[i].length; j++) {
                        dataOutputStream.writeByte(ItemUtil.slots[i][j]);
                    }
                }
                for (int i = 0; i < GameData.formationSlots.length; i++) {
                    for (int j = 0; j < GameData.formationSlots[i].length; j++) {
                        // Only element 2 of each formation slot is persisted; the other elements
                        // are not part of the record.
                        dataOutputStream.writeByte(GameData.formationSlots[i][j][2]);
                    }
                }
                // Bounds are fixed at 3x4x5, not taken from the array. The array must be at least
                // that large, and anything beyond it is not saved.
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 4; j++) {
                        for (int k = 0; k < 5; k++) {
                            dataOutputStream.writeByte(game.animations[i][j][k]);
                        }
                    }
                }
                // Fixed 3x6x4 bounds, same rule as the block above.
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 6; j++) {
                        for (int k = 0; k < 4; k++) {
                            dataOutputStream.writeByte(game.formations[i][j][k]);
                        }
                    }
                }
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                dataOutputStream.close();
                recordStore.addRecord(byteArray, 0, byteArray.length);
                recordStore.closeRecordStore();
            } catch (Exception exception) { }
        }
        frame++;
        if (frame >= 10) {
            setState((byte)3);
        }
    }

    /**
     * Shows for 20 frames, then moves to state 21.
     */
    private void showEnding() {
        TileMap.centerOn(0, 0);
        enterGame();
        String[] array = { "\u5168\u5267\u7ec8", "\u8f9b\u82e6\u4e86", "\u611f\u8c22\u4f7f\u7528\uff01" };
        for (int i = 0; i < array.length; i++) {
            SpriteDrawer.addTextLines((byte)4, array[i], 120, 130 + i * 20, 33, 0, 0xffffff, 20);
        }
        frame++;
        if (frame >= 20) {
            setState((byte)21);
        }
    }

    /**
     * Each case counts its own frames and advances by injecting KEY_NUM0 (48) once its limit is
     * reached. It keeps doing so on every later frame until the state changes.
     */
    private void drawTransition(Graphics gc, int type) {
        switch (type) {
            case 20:
                // Frame is incremented after these checks, so frames 1 and 2 each run exactly
                // once: reset first, then preload images and load the save.
                if (frame == 1) {
                    game.chapter = 0;
                    game.actionPoints = 0;
                }
                if (frame == 2) {
                    SpriteDrawer.getImage(113);
                    SpriteDrawer.getImage(76);
                    SpriteDrawer.getImage(75);
                    loadGame();
                }
                frame++;
                if (frame < 15) {
                    fillScreen(gc, 0);
                    SpriteDrawer.addText((byte)4, "\u52a0\u8f7d\u4e2d", 120, 160, 33, 0xffffff, 10);
                } else {
                    keyPressed(48);
                }
                return;
            case -1:
                // Splash image shown for 20 frames on white.
                frame++;
                if (frame < 20) {
                    fillScreen(gc, 0xffffff);
                    gc.drawImage(SpriteDrawer.getImage(7), 120, 160, 3);
                } else {
                    keyPressed(48);
                }
                return;
            case -2:
                frame++;
                if (frame < 20) {
                    fillScreen(gc, 0xffffff);
                    SpriteDrawer.addImage(80, 57, 75, 20, (byte)0, 20);
                    SpriteDrawer.addImage(143, 37, 164, 20, (byte)0, 20);
                    // Logo slides in from the right. The value is 115 + (6 - frame) * 15, so frame
                    // 1 gives 190 and frame 5 gives 130. From frame 6 on it stays at 115, which
                    // continues the same line without a jump.
                    int logoX = frame < 6 ? 83 + (6 - frame) * 15 + 32 : 115;
                    SpriteDrawer.addImage(144, logoX, 165, 20, (byte)0, 20);
                } else {
                    keyPressed(48);
                }
                return;
            default:
                return;
        }
    }
}
