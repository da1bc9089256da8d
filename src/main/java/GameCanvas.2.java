import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The game's main canvas. Among other things it draws the equipment, treasure,
 * item, skill and shop menus.
 */
public final class GameCanvas extends Canvas {
    private static Font font;
    public static int lineHeight;

    static byte state;
    static int frame; // Animation frame counter

    private BattleScreen game;
    static GameCanvas instance;
    public static boolean busy;
    byte[][] frames;
    private byte[][] itemIcons;

    // Menu cursors
    private byte cursor3; // Equipment screen cursor
    private byte cursorY;
    private static boolean actionEnabled;
    private byte listCursor;
    private byte column;

    byte mode;
    byte cursor2;
    private String message;

    byte itemIndex; // Skill slot cursor
    private byte choiceIndex;
    private byte dialogStep;

    private byte actionCursor; // Action menu cursor
    private byte cursor;
    private byte[][] goods; // Shop goods list

    int coins;
    boolean hasSave;

    boolean ready;

    // Maps an item type to its icon index; types above 8 share grouped icons.
    static byte toIconIndex(byte itemType) {
        // Types 0 to 8 map to themselves. Types 9 to 15 map to 9, 16 to 23 map to 10, and
        // everything above 23 maps to 11. For example, 12 gives 9 and 20 gives 10.
        return (byte)(itemType <= 8 ? itemType : (itemType >= 9 && itemType <= 15 ? 9 : (itemType >= 16 && itemType <= 23 ? 10 : 11)));
    }

    // Returns the equipment slot the item fits for this hero, or -1 if none.
    private static byte slotOf(Player2 player, byte[] item) {
        // The first match wins in the order tier, weight, helmetType, bootsType. This gives slots
        // 0 to 3. The result is -1 only when none of the four equals item[1].
        int slot = 3;
        if (player.tier == item[1]) {
            slot = 0;
        } else if (player.weight == item[1]) {
            slot = 1;
        } else if (player.helmetType == item[1]) {
            slot = 2;
        } else if (player.bootsType != item[1]) {
            slot = -1;
        }

        return (byte)slot;
    }

    // Equips the selected inventory item on the active hero.
    private void equipItem() {
        byte slot;
        // Rows are swapped, not copied. The old equipment, or an empty row, takes the item's place
        // in the inventory.
        if ((slot = slotOf(this.game.actors[this.game.activeIndex2[this.game.actionCount]], ItemUtil.items[this.cursor3])) != -1) {
            ItemUtil.swapRows(this.game.actors[this.game.activeIndex2[this.game.actionCount]].modifiers, ItemUtil.items, slot, this.cursor3);
            // A zero first byte means the slot was empty before the swap. Removing the row
            // shortens the list, so the cursor steps back one to stay on a valid row.
            if (ItemUtil.items[this.cursor3][0] == 0) {
                ItemUtil.removeRow(this.cursor3, ItemUtil.items);
                this.cursor3 = (byte)(this.cursor3 != 0 ? this.cursor3 - 1 : 0);
            }

            // Stats are recomputed before the message. The message reads modifiers[slot], which
            // after the swap holds the newly equipped item.
            this.game.actors[this.game.activeIndex2[this.game.actionCount]].updateStats();
            this.setState((byte)26);
            byte[] equipped = this.game.actors[this.game.activeIndex2[this.game.actionCount]].modifiers[slot];
            // The name variant is min(item[2] / 10, 5). For example, 37 selects index 3, and any
            // value of 50 or more selects index 5. The "-改" suffix appears only when byte 4 is
            // positive.
            this.showMessage(this.game.actors[this.game.activeIndex2[this.game.actionCount]].name + "装备上了" + GameData.weaponNames[equipped[1]][Math.min(equipped[2] / 10, 5)] + (equipped[4] <= 0 ? "" : "-改"), 1);
        }
    }

    // Visual helpers and HUD drawing.
    private void drawEquipPanel(int x, int y, Player2 player) {
        this.enterGame();
        this.drawPanel(x + 32, y + 78, 176, 164, true, 7955016, 1);
        this.drawPanel(x + 32 + 4, y + 78 + 4, 168, 24, true, 2495744, 1);
        this.drawPanel(x + 32 + 4, y + 78 + 30, 168, 130, true, 2495744, 1);
        // The result is used as the number of filled rows. It bounds the loop and gives the scroll
        // bar maximum as count - 1.
        this.cursorY = ItemUtil.findFreeSlot(ItemUtil.items);
        if (this.cursorY != 0) {
            // Only the five-row page holding the cursor is drawn. For example, cursor 7 draws rows
            // 5 to 9, clipped to the row count.
            for(int row = this.cursor3 / 5 * 5; row < Math.min(this.cursor3 / 5 * 5 + 5, this.cursorY); ++row) {
                SpriteDrawer.addImageBytes(53, x + 32 + 15, y + 78 + 37 + row % 5 * 25, this.itemIcons[ItemUtil.items[row][1]], 20, (byte)0, 2);
                SpriteDrawer.addTextLines((byte)4, GameData.weaponNames[ItemUtil.items[row][1]][Math.min(5, ItemUtil.items[row][2] / 10)] + (ItemUtil.items[row][4] <= 0 ? "" : "-改"), x + 32 + 89, y + 78 + 45 + row % 5 * 25, 33, 0, GameData.rarityColors[ItemUtil.items[row][3]], 2);
            }

            this.drawBorder(x + 32 + 8, y + 78 + 33 + this.cursor3 % 5 * 25, 140, 24, 2);
            this.drawBar(x + 32 + 158, y + 78 + 40, 110, this.cursor3, this.cursorY - 1, 2);
            if (slotOf(player, ItemUtil.items[this.cursor3]) != -1) {
                // Comparison icons: better, worse, unchanged.
                byte[][] compareIcons = new byte[][]{{0, 0, 10, 11}, {10, 0, 10, 11}, {20, 0, 10, 11}};

                // Columns appear in display order, and statIndex maps each column to a stat:
                // columns 0 to 4 read stats 0, 4, 3, 2, 1.
                for(int stat = 0; stat < 5; ++stat) {
                    int statIndex = 0;
                    switch (stat) {
                        case 0:
                            statIndex = 0;
                            break;
                        case 1:
                            statIndex = 4;
                            break;
                        case 2:
                            statIndex = 3;
                            break;
                        case 3:
                            statIndex = 2;
                            break;
                        case 4:
                            statIndex = 1;
                            break;
                        default:
                            break;
                    }
                    SpriteDrawer.addImageBytes(128, x + 32 + 15 + stat * 30, y + 78 + 22, GameData.gridOffsets[stat], 36, (byte)0, 2);
                    byte[] candidate = ItemUtil.items[this.cursor3];
                    byte[] equipped = player.modifiers[slotOf(player, ItemUtil.items[this.cursor3])];
                    // A positive difference picks icon 0 (better), a negative one picks icon 1
                    // (worse), and zero picks icon 2 (unchanged).
                    SpriteDrawer.addImageBytes(5, x + 32 + 31 + stat * 30, y + 78 + 21, compareIcons[ItemUtil.computeStatValue(candidate, statIndex) - ItemUtil.computeStatValue(equipped, statIndex) > 0 ? 0 : (ItemUtil.computeStatValue(candidate, statIndex) - ItemUtil.computeStatValue(equipped, statIndex) >= 0 ? 2 : 1)], 36, (byte)0, 2);
                }
            } else {
                SpriteDrawer.addTextLines((byte)4, "不能装备", x + 32 + 88, y + 78 + 16, 33, 0, 16711680, 2);
            }

            // Remembered for the input handling that follows, so it is false whenever the item
            // fits no slot.
            actionEnabled = slotOf(player, ItemUtil.items[this.cursor3]) != -1;
        } else {
            SpriteDrawer.addTextLines((byte)4, "装备栏空", x + 32 + 88, y + 78 + 16, 33, 0, 12301493, 2);
        }

        this.drawNavBar(0, 1);
    }

    private void drawTreasurePanel(int x, int y) {
        this.enterGame();
        this.drawPanel(x + 32, y + 65, 176, 190, true, 7955016, 1);
        this.drawPanel(x + 32 + 4, y + 65 + 4, 168, 24, true, 2495744, 1);
        this.drawPanel(x + 32 + 4, y + 65 + 30, 168, 130, true, 2495744, 1);
        this.column = ItemUtil.findFreeSlot(ItemUtil.slots);
        // A nonzero actionSlots[0] marks an equipped treasure, and actionSlots[1] indexes its name
        // and colour.
        SpriteDrawer.addTextLines((byte)4, this.game.actionSlots[0] != 0 ? GameData.bannerNames[this.game.actionSlots[1]] : "没有装备宝物", x + 32 + 88, y + 65 + 16, 33, 0, this.game.actionSlots[0] != 0 ? GameData.bannerColors[this.game.actionSlots[1]] : 12301493, 2);
        if (this.column != 0) {
            for(int row = this.listCursor / 5 * 5; row < Math.min(this.listCursor / 5 * 5 + 5, this.column); ++row) {
                SpriteDrawer.addTextLines((byte)4, GameData.bannerNames[ItemUtil.slots[row][1]], x + 32 + 88, y + 65 + 45 + row % 5 * 25, 33, 0, GameData.bannerColors[ItemUtil.slots[row][1]], 2);
            }

            this.drawBorder(x + 32 + 8, y + 65 + 33 + this.listCursor % 5 * 25, 144, 24, 2);
            this.drawBar(x + 32 + 158, y + 65 + 40, 110, this.listCursor, this.column - 1, 2);
            this.drawTypingText(x + 32 + 8, y + 65 + 175, 8, 3, GameData.tips[ItemUtil.slots[this.listCursor][1]]);
        } else {
            SpriteDrawer.addTextLines((byte)4, "空宝物栏", x + 32 + 88, y + 65 + 45, 33, 0, 12301493, 2);
        }

        this.drawNavBar(0, 1);
    }

    private void drawItemPanel(int x, int y, Player2 player) {
        this.enterGame();
        this.drawPanel(x + 32, y + 65, 176, 190, true, 7955016, 1);
        this.drawPanel(x + 32 + 4, y + 65 + 4, 168, 24, true, 2495744, 1);
        this.drawPanel(x + 32 + 4, y + 65 + 30, 168, 130, true, 2495744, 1);

        this.cursor2 = ItemUtil.findFreeSlot(ItemUtil.effects);
        if (this.cursor2 != 0) {
            for(int row = this.mode / 5 * 5; row < Math.min(this.mode / 5 * 5 + 5, this.cursor2); ++row) {
                SpriteDrawer.addImageBytes(68, x + 32 + 15, y + 65 + 37 + row % 5 * 25, this.frames[toIconIndex(ItemUtil.effects[row][1])], 20, (byte)0, 2);
                SpriteDrawer.addTextLines((byte)4, GameData.itemNames[ItemUtil.effects[row][1]], x + 32 + 84, y + 65 + 45 + row % 5 * 25, 33, 0, 16777215, 2);
                SpriteDrawer.addStackedImages(ItemUtil.effects[row][2], x + 32 + 144, y + 65 + 49 + row % 5 * 25, GameData.weaponGrowthB, 149, 1, 2);
            }

            byte[] selected = ItemUtil.effects[this.mode];
            // Both values are reset on every draw. Only a matching case below can enable the
            // action, so type 8 and unlisted types stay disabled with no message.
            this.message = "";
            actionEnabled = false;
            switch (selected[1]) {
                case 0:
                case 1:
                case 2:
                    if (player.hp >= player.maxHp) {
                        this.message = "体力值已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (player.energy >= player.maxEnergy) {
                        this.message = "技能值已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 6:
                case 7:
                    // Allowed unless both HP and energy are already full.
                    if (player.energy >= player.maxEnergy && player.hp >= player.maxHp) {
                        this.message = "状态值已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 15:
                    if (player.heroType != 2) {
                        this.message = "武将类型不合适";
                        break;
                    }

                    // The skill bar counts as full when the first free index equals its length,
                    // meaning no empty slot remains.
                    if (ItemUtil.findFreeSlot(player.slots) == player.slots.length) {
                        this.message = "技能栏已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 13:
                    if (player.heroType != 0) {
                        this.message = "武将类型不合适";
                        break;
                    }

                    if (ItemUtil.findFreeSlot(player.slots) == player.slots.length) {
                        this.message = "技能栏已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 14:
                    if (player.heroType != 1) {
                        this.message = "武将类型不合适";
                        break;
                    }

                    if (ItemUtil.findFreeSlot(player.slots) == player.slots.length) {
                        this.message = "技能栏已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 16:
                case 17:
                case 24:
                case 25:
                    // Gem items target one equipment slot each: 16, 17, 24, 25 the weapon; 18, 19,
                    // 26, 27 armour; 20, 21, 28, 29 helmet; 22, 23, 30, 31 boots. Byte 4 is 0 when
                    // socketable, positive when a gem is set, and -1 when the item cannot take
                    // one.
                    if (player.modifiers[0][0] == 0) {
                        this.message = "没有装备武器";
                    } else if (player.modifiers[0][4] > 0) {
                        this.message = "武器上已有宝石";
                    } else if (player.modifiers[0][4] == -1) {
                        this.message = "武器不可镶嵌";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 18:
                case 19:
                case 26:
                case 27:
                    if (player.modifiers[1][0] == 0) {
                        this.message = "没有装备铠甲";
                        break;
                    }

                    if (player.modifiers[1][4] > 0) {
                        this.message = "铠甲上已有宝石";
                        break;
                    }

                    if (player.modifiers[1][4] == -1) {
                        this.message = "铠甲不可镶嵌";
                        break;
                    }

                    actionEnabled = true;
                    break;
                case 28:
                case 29:
                case 20:
                case 21:
                    if (player.modifiers[2][0] == 0) {
                        this.message = "没有装备头盔";
                        break;
                    }

                    if (player.modifiers[2][4] > 0) {
                        this.message = "头盔上已有宝石";
                        break;
                    }

                    if (player.modifiers[2][4] == -1) {
                        this.message = "头盔不可镶嵌";
                        break;
                    }

                    actionEnabled = true;
                    break;
                case 22:
                case 23:
                case 30:
                case 31:
                    if (player.modifiers[3][0] == 0) {
                        this.message = "没有装备靴子";
                        break;
                    }

                    if (player.modifiers[3][4] > 0) {
                        this.message = "靴子上已有宝石";
                        break;
                    }

                    if (player.modifiers[3][4] == -1) {
                        this.message = "靴子不可镶嵌";
                        break;
                    }

                    actionEnabled = true;
                    break;
                default:
                    break;
            }

            SpriteDrawer.addTextLines((byte)4, this.message, x + 32 + 88, y + 65 + 16, 33, 0, 16711680, 2);
            this.drawBorder(x + 32 + 8, y + 65 + 33 + this.mode % 5 * 25, 144, 24, 2);
            this.drawBar(x + 32 + 158, y + 65 + 40, 110, this.mode, this.cursor2 - 1, 2);
            this.drawTypingText(x + 32 + 8, y + 65 + 175, 8, 3, GameData.itemEffectTexts[ItemUtil.effects[this.mode][1]]);
        } else {
            SpriteDrawer.addTextLines((byte)4, "道具栏空", x + 32 + 88, y + 65 + 16, 33, 0, 12301493, 2);
        }

        this.drawNavBar(0, 1);
    }

    private void drawMasteryPanel(Player2 player, int x, int y, int layer) {
        this.drawPanel(x + 32, y + 78 + 4, 176, 164, true, 7955016, 1);
        this.drawPanel(x + 32 + 4, y + 78 + 4, 168, 24, true, 7955016, 1);
        this.drawPanel(x + 32 + 4, y + 78 + 30, 168, 108, false, 0, 1);
        // Draw the skill slot grid.
        for(int slot = 0; slot < player.slots.length; ++slot) {
            // Slots form a two-column grid. Even slots sit on the left and odd slots on the right,
            // with rows 34 pixels apart (slot / 2 gives the row).
            this.drawPanel(x + 32 + (slot % 2 != 0 ? 94 : 14), y + 78 + 36 + slot / 2 * 34, 68, 28, true, 2495744, 1);
            if (player.slots[slot][0] != 0) {
                SpriteDrawer.addTextLines((byte)4, GameData.skillNames[player.slots[slot][1]], x + 32 + (slot % 2 != 0 ? 128 : 48), y + 78 + 50 + slot / 2 * 34, 33, 0, 16777215, 1);
            } else {
                SpriteDrawer.addTextLines((byte)4, "空", x + 32 + (slot % 2 == 0 ? 48 : 128), y + 78 + 50 + slot / 2 * 34, 33, 0, 12301493, 1);
            }
        }

        // Show progress and upgrade availability for the selected skill.
        if (player.slots[this.itemIndex][0] != 0) {
            // The -1 check below must stay after this one. With a threshold of -1, any point total
            // passes this test and sets state 1, which the next check then overrides to 2. This
            // method writes the state back into the hero's slot, so drawing it changes game data.
            if (player.slots[this.itemIndex][2] == 0 && player.slots[this.itemIndex][3] >= GameData.skillParams[player.slots[this.itemIndex][1]][9]) {
                player.slots[this.itemIndex][2] = 1;
            }

            if (GameData.skillParams[player.slots[this.itemIndex][1]][9] == -1) {
                player.slots[this.itemIndex][2] = 2;
            }

            String progress = "";
            int color = 0;
            switch (player.slots[this.itemIndex][2]) {
                case 0:
                    // State 0 only happens with a positive threshold here, because -1 forces state
                    // 2. This avoids a negative percentage. For example, 45 points against a
                    // threshold of 150 shows 30%. Any state outside 0 to 2 leaves the text blank
                    // and actionEnabled unchanged.
                    progress = player.slots[this.itemIndex][3] * 100 / GameData.skillParams[player.slots[this.itemIndex][1]][9] + "%";
                    color = 16777215;
                    actionEnabled = false;
                    break;
                case 1:
                    progress = "可以进阶";
                    color = 3264805;
                    actionEnabled = true;
                    break;
                case 2:
                    progress = "已满";
                    color = 16307739;
                    actionEnabled = false;
            }

            SpriteDrawer.addTextLines((byte)4, "熟练度：" + progress, x + 32 + 88, y + 78 + 16, 33, 0, color, 1);
            this.drawTypingText(x + 32 + 8, y + 78 + 151, 8, 3, GameData.skillDescriptions[player.slots[this.itemIndex][1]]);
        }

        this.drawBorder(x + 32 + (this.itemIndex % 2 != 0 ? 92 : 12), y + 78 + 34 + this.itemIndex / 2 * 34, 72, 32, 2);
        this.drawNavBar(0, 1);
    }

    private void drawMenu(int x, int y, String[] options, boolean firstEnabled, int selected, int layer) {
        byte padding = 4;
        byte count = (byte)options.length;
        // Centres the menu on a 320-pixel-high screen. For example, two options give a height of 4
        // + 44 = 48 and a top of (320 - 48) / 2 = 136.
        short top = (short)((320 - (padding + count * 22)) / 2);
        this.drawPanel(x + 95, y + top, 50, padding + count * 22, true, 7955016, layer);

        for(int option = 0; option < options.length; ++option) {
            // The first option turns red when firstEnabled is false. The others are always white.
            SpriteDrawer.addTextLines((byte)4, options[option], x + 95 + 25, y + top + 13 + option * 22, 33, 0, firstEnabled || option != 0 ? 16777215 : 16711680, layer);
        }

        this.drawBorder(x + 95 + 2, y + top + 2 + selected * 22, 46, 22, layer);
    }

    private void drawUpgradeMenu(int x, int y) {
        // Reads actionEnabled as last set by drawMasteryPanel. That panel must be drawn earlier in
        // the same frame, or the "进阶" entry reflects a stale value.
        this.drawMenu(x, y, new String[]{"进阶", "遗忘"}, actionEnabled, this.choiceIndex, 12);
    }

    // Plays the overnight-rest transition, refilling every actor's HP and energy along the way.
    private void drawRestTransition() {
        int i;
        // Frame 0 draws nothing but still advances the counter. Over frames 1 to 11 the value
        // (frame - 1) * 9 runs from 0 to 90, and i * 90 turns the four shapes by quarter turns.
        if (this.frame > 0 && this.frame <= 11) {
            for(i = 0; i < 4; ++i) {
                SpriteDrawer.addShape((byte)2, TileMap.cameraX - 200 + 120, TileMap.cameraY - 200 + 160, 400, 400, i * 90, (this.frame - 1) * 9, true, 20, 0, 9997);
            }
        }

        // From frame 12 the screen is covered by a full-screen rectangle and the text, on layers
        // above everything else.
        if (this.frame >= 12) {
            SpriteDrawer.addRectShape((byte)1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 9998);
            SpriteDrawer.addTextLines((byte)4, "休息了一夜", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 0, 16777215, 9999);
            // The refill runs on exactly one frame, after the screen is already covered.
            if (this.frame == 15) {
                for(i = 0; i < this.game.actors.length; ++i) {
                    this.game.actors[i].hp = this.game.actors[i].maxHp;
                    this.game.actors[i].energy = this.game.actors[i].maxEnergy;
                }
            }
        }

        ++this.frame;
        // The transition ends after frame 24 by switching to state 7.
        if (this.frame >= 25) {
            this.setState((byte)7);
        }
    }

    private void drawHelpPrompt(int x, int y, int layer) {
        this.drawPanel(x + 32, y, 176, 24, true, 7955016, 5000);
        SpriteDrawer.addTextLines((byte)4, "需要帮助吗？", x + 120, y + 12, 33, 0, 16777215, 5000);
        this.drawMenu(x, y, new String[]{"买进", "卖出", "离开"}, true, this.dialogStep, 5000);
    }

    private void drawBuyViewMenu(int x, int y, int layer) {
        // Buying is enabled only when counter covers the price, which is stat 7 of the selected
        // goods row.
        this.drawMenu(x, y, new String[]{"买进", "查看"}, this.game.counter >= ItemUtil.computeStatValue(this.goods[this.cursor], 7), this.actionCursor, 10);
    }

    private void drawSellViewMenu(int x, int y, int layer) {
        this.drawMenu(x, y, new String[]{"卖出", "查看"}, true, this.actionCursor, 10);
    }

    private void drawSellPanel(int x, int y, int layer) {
        this.enterGame();
        this.drawPanel(x + 32, y + 78, 176, 164, true, 7955016, 2);
        this.drawPanel(x + 32 + 4, y + 78 + 4, 168, 24, false, 2495744, 2);
        this.drawPanel(x + 32 + 4, y + 78 + 30, 168, 130, true, 2495744, 2);
        this.cursorY = ItemUtil.findFreeSlot(ItemUtil.items);
        if (this.cursorY != 0) {
            for(int row = this.cursor3 / 5 * 5; row < Math.min(this.cursor3 / 5 * 5 + 5, this.cursorY); ++row) {
                SpriteDrawer.addImageBytes(53, x + 32 + 15, y + 78 + 37 + row % 5 * 25, this.itemIcons[ItemUtil.items[row][1]], 20, (byte)0, 2);
                SpriteDrawer.addTextLines((byte)4, GameData.weaponNames[ItemUtil.items[row][1]][Math.min(5, ItemUtil.items[row][2] / 10)] + (ItemUtil.items[row][4] <= 0 ? "" : "-改"), x + 32 + 89, y + 78 + 45 + row % 5 * 25, 33, 0, GameData.rarityColors[ItemUtil.items[row][3]], 2);
            }

            this.drawBorder(x + 32 + 8, y + 78 + 33 + this.cursor3 % 5 * 25, 140, 24, 2);
            this.drawBar(x + 32 + 158, y + 78 + 40, 110, this.cursor3, this.cursorY - 1, 2);
            // The sell price is a quarter of stat 7 using integer division. For example, 250 sells
            // for 62.
            SpriteDrawer.addTextLines((byte)4, "卖出价格：" + ItemUtil.computeStatValue(ItemUtil.items[this.cursor3], 7) / 4, x + 32 + 88, y + 78 + 16, 33, 0, 16777215, 2);
        } else {
            SpriteDrawer.addTextLines((byte)4, "装备栏空", x + 32 + 88, y + 78 + 16, 33, 0, 12301493, 2);
        }

        SpriteDrawer.addTextLines((byte)4, "金钱：", x + 32 + 15, y + 10 + lineHeight / 2, 36, 0, 16777215, 2);
        SpriteDrawer.addStackedImages(this.game.counter, x + 32 + 150, y + 13, GameData.weaponGrowthB, 149, 1, 2);
        this.drawNavBar(0, 1);
    }

}
