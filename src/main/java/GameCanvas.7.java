import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Full-screen canvas that drives the title, menus, shops and prompts. The current screen is the
 * static state byte, and keyPressed acts as the state machine over it. Digit keys arrive as their
 * character codes, with 48 to 57 for 0 to 9, and each direction is handled together with a
 * negative device code.
 */
public final class GameCanvas extends Canvas {
    private static Font smallFont;
    static byte state;
    static byte backState;
    static int jumpHeight;
    public static boolean busy;
    private BattleScreen game;
    static GameCanvas instance;
    private MusicPlayer overlay;
    byte[][] frames;
    private byte[][] sprites;
    private byte cursorY;
    private byte equipCount;
    private static boolean canUseItems;
    private byte listCursor;
    private byte column;
    byte mode;
    byte cursor2;
    private String message;
    byte itemIndex;
    private byte listOffset;
    private byte shopCursor;
    private byte confirmIndex;
    private byte goodsIndex;
    private byte[][] shopEquipment;
    private byte[][] shopItems;
    private byte quantity;
    private byte maxQuantity;
    private byte menuCursor;
    private byte equipAction;
    private byte textPage;
    private byte textLine;
    static byte scrollPos;
    static short delayTicks;
    private static byte cutsceneIndex;
    private static boolean resetRequested;
    private int cooldown;
    private boolean paused;
    private byte cheatLevel;
    int coins;
    boolean hasSave;
    boolean ready;

    /**
     * Dispatches one key press according to the current state. Unknown states and unhandled keys
     * are ignored, and every branch returns after at most one transition.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 55 && "N73".equals("N97")) {
            keyCode = 48;
        }
        // While paused every key is dropped, including the back and exit keys.
        if (paused) return;
        switch (state) {
            // Any key advances through these start-up states in sequence, -3 to -2 to -1 to 12,
            // loading resources at each step.
            case -3:
                setState((byte) -2);
                Loader.load(80);
                return;
            case -2:
                Loader.load(143);
                setState((byte) -1);
                return;
            case -1:
                Loader.load(7);
                setState((byte) 12);
                return;
            case 0:
                // Chapter and action points are cleared before loadGame runs.
                game.chapter = 0;
                game.actionPoints = 0;
                loadGame();
                setState((byte) 2);
                return;
            case 2: // Title menu
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        switch (jumpHeight) {
                            case 0:
                                // With a save the game continues from it; otherwise the game state
                                // is reset for a new game.
                                if (hasSave) {
                                    loadGame();
                                } else {
                                    game.reset();
                                }
                                ready = true;
                                game.hasTarget = true;
                                setState((byte) 1);
                                return;
                            case 1:
                                setState((byte) 13);
                                return;
                            case 2:
                                setState((byte) 4);
                                return;
                            case 3:
                                GameMIDlet.instance.app.exit();
                                return;
                            case 4:
                                setState((byte) 5);
                                return;
                            case 5:
                                setState((byte) 6);
                                return;
                            case 6:
                                // Entering the exit prompt stops the music when sound is on.
                                // Leaving it through -7 in state 70 restarts it.
                                if (busy) {
                                    MusicPlayer.stopMusic();
                                }
                                setState((byte) 70);
                                return;
                            default:
                                return;
                        }
                    case -4:
                    case 54:
                        // The title cursor wraps over seven entries, 0 to 6.
                        jumpHeight = jumpHeight == 6 ? 0 : jumpHeight + 1;
                        return;
                    case -3:
                    case 52:
                        jumpHeight = jumpHeight == 0 ? 6 : jumpHeight - 1;
                        return;
                    default:
                        return;
                }
            case 3:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        switch (jumpHeight) {
                            case 0:
                                setState((byte) 7);
                                return;
                            case 1:
                                setState((byte) 11);
                                return;
                            case 2:
                                setState((byte) 5);
                                return;
                            case 3:
                                setState((byte) 4);
                                return;
                            case 4:
                                setState((byte) 72);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case 56:
                        // This menu wraps over five entries, 0 to 4.
                        jumpHeight = jumpHeight == 4 ? 0 : jumpHeight + 1;
                        return;
                    case -1:
                    case 50:
                        jumpHeight = jumpHeight == 0 ? 4 : jumpHeight - 1;
                        return;
                    default:
                        return;
                }
            case 4: // Sound option
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState(backState);
                        return;
                    case -6:
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        // In this state every direction key and -6 toggle busy, which serves as
                        // the music-on flag.
                        busy = !busy;
                        return;
                    default:
                        return;
                }
            case 5:
            case 6:
                switch (keyCode) {
                    case -7:
                        setState(backState);
                        return;
                    case -4:
                    case 54:
                        // cooldown bounds the page index here, so jumpHeight stays within 0 to
                        // cooldown - 1. With a cooldown of 0 or 1 it never advances.
                        if (jumpHeight < cooldown - 1) {
                            jumpHeight++;
                        }
                        return;
                    case -3:
                    case 52:
                        if (jumpHeight > 0) {
                            jumpHeight--;
                        }
                        return;
                    default:
                        return;
                }
            case 7:
                game.dispatchKey(keyCode);
                switch (keyCode) {
                    case -6:
                        // The key goes to the game first. The menu or the in-game menu opens only
                        // when the game reports no pending change through dirty.
                        if (!game.dirty) {
                            setState((byte) 3);
                        }
                        return;
                    case 48:
                        if (!game.dirty) {
                            setState((byte) 25);
                            menuCursor = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 8:
                setState((byte) 21);
                return;
            case 9:
                if (keyCode == -7) {
                    // This writes state directly instead of going through setState, returning to
                    // the state kept in cheatLevel. Music restarts only if sound is on and the
                    // target is not one of the two exit prompts, 70 and 71.
                    state = cheatLevel;
                    if (busy && state != 70 && state != 71) {
                        MusicPlayer.playMusic(0);
                    }
                }
                return;
            case 10:
            case 24:
                switch (keyCode) {
                    case -5:
                    case 53:
                        resetRequested = true;
                        jumpHeight = 0;
                        scrollPos = 0;
                        return;
                    case -2:
                    case 56:
                        // Scrolling down stops at max(cutsceneIndex - 2, 0). A cutsceneIndex of 5
                        // allows positions 0 to 3, and a cutsceneIndex of 1 or 0 pins the position
                        // at 0.
                        scrollPos = (byte) (scrollPos == Math.max(cutsceneIndex - 2, 0) ? Math.max(cutsceneIndex - 2, 0) : scrollPos + 1);
                        return;
                    case -1:
                    case 50:
                        scrollPos = (byte) (scrollPos == 0 ? 0 : scrollPos - 1);
                        return;
                    default:
                        return;
                }
            case 12:
                switch (keyCode) {
                    case -7:
                        // The start-up choice sets busy, and -6 also starts the first track
                        // straight away.
                        busy = false;
                        setState((byte) 20);
                        return;
                    case -6:
                        busy = true;
                        MusicPlayer.playMusic(0);
                        setState((byte) 20);
                        return;
                    default:
                        return;
                }
            case 13:
                switch (keyCode) {
                    case -7:
                        setState((byte) 2);
                        return;
                    case -6:
                        // A new game always resets, whether or not a save exists.
                        game.reset();
                        setState((byte) 1);
                        game.hasTarget = true;
                        return;
                    default:
                        return;
                }
            case 20:
                // Keys are ignored in this state until jumpHeight reaches 5.
                if (jumpHeight >= 5) {
                    setState((byte) 0);
                }
                return;
            case 22:
                game.handleKey(keyCode);
                return;
            case 25: // In-game menu
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 7);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        switch (menuCursor) {
                            case 0:
                                setState((byte) 26);
                                cursorY = 0;
                                return;
                            case 1:
                                setState((byte) 30);
                                mode = 0;
                                coins = 0;
                                return;
                            case 2:
                                setState((byte) 31);
                                itemIndex = 0;
                                coins = 0;
                                return;
                            case 3:
                                setState((byte) 46);
                                listCursor = 0;
                                return;
                            default:
                                return;
                        }
                    case -4:
                    case 54:
                        // Select the next party member, wrapping around
                        BattleScreen.actionCount = (byte) (BattleScreen.actionCount == BattleScreen.partySize - 1 ? 0 : BattleScreen.actionCount + 1);
                        return;
                    case -3:
                    case 52:
                        // Moving left from the first party member wraps to the last, partySize -
                        // 1.
                        BattleScreen.actionCount = (byte) (BattleScreen.actionCount == 0 ? BattleScreen.partySize - 1 : BattleScreen.actionCount - 1);
                        return;
                    case -2:
                    case 56:
                        // The in-game menu wraps over four entries, 0 to 3.
                        menuCursor = (byte) (menuCursor == 3 ? 0 : menuCursor + 1);
                        return;
                    case -1:
                    case 50:
                        menuCursor = (byte) (menuCursor == 0 ? 3 : menuCursor - 1);
                        return;
                    default:
                        return;
                }
            case 26: // Equipment list
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 25);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // The submenu opens only when the list has at least one entry.
                        if (equipCount != 0) {
                            setState((byte) 27);
                            equipAction = 0;
                        }
                        return;
                    case -2:
                    case 56:
                        // The cursor stops at the last entry, equipCount - 1.
                        cursorY = (byte) (cursorY == equipCount - 1 ? equipCount - 1 : cursorY + 1);
                        return;
                    case -1:
                    case 50:
                        cursorY = (byte) (cursorY == 0 ? 0 : cursorY - 1);
                        return;
                    default:
                        return;
                }
            case 27: // Equipment submenu
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 26);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        switch (equipAction) {
                            case 0:
                                equipItem();
                                return;
                            case 1:
                                ItemUtil.buildInfoLines(ItemUtil.items[cursorY]);
                                setState((byte) 28);
                                return;
                            case 2:
                                setState((byte) 29);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case 56:
                        // The submenu has three actions, 0 to 2, and wraps.
                        equipAction = (byte) (equipAction == 2 ? 0 : equipAction + 1);
                        return;
                    case -1:
                    case 50:
                        equipAction = (byte) (equipAction == 0 ? 2 : equipAction - 1);
                        return;
                    default:
                        return;
                }
            case 28: // Info display
                // Any key leaves the info view and returns to backState.
                setState(backState);
                return;
            case 29: // Discard equipment
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 26);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        ItemUtil.removeRow(cursorY, ItemUtil.items);
                        setState((byte) 26);
                        // After a removal the cursor steps up so it does not point past the
                        // shortened list. At 0 it stays at 0.
                        cursorY = (byte) (cursorY == 0 ? 0 : cursorY - 1);
                        return;
                    default:
                        return;
                }
            case 30: // Use item
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 25);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        {
                            // p is the party member currently selected in the in-game menu.
                            Player2 p = game.actors[BattleScreen.activeIndex[BattleScreen.actionCount]];
                            if (canUseItems) {
                                // The effect id in column 1 picks the behaviour. Ids up to 7
                                // restore hp and energy, 9 to 15 teach a skill, 16 to 23 embed
                                // with a chance to fail, and 24 to 31 always embed. Any other id
                                // applies nothing, but a use is still consumed below.
                                if (ItemUtil.effects[mode][1] <= 7) {
                                    // Recovery item
                                    p.hp = (short) Math.min(GameData.skillCosts[0][ItemUtil.effects[mode][1]] + p.hp, p.maxHp);
                                    p.energy = (short) Math.min(GameData.skillCosts[1][ItemUtil.effects[mode][1]] + p.energy, p.maxEnergy);
                                    showMessage(p.name + "\u4f7f\u7528\u4e86" + GameData.itemNames[ItemUtil.effects[mode][1]], 1);
                                } else if (ItemUtil.effects[mode][1] >= 9 && ItemUtil.effects[mode][1] <= 15) {
                                    // Skill scroll
                                    byte[] newSkill = new byte[4];
                                    newSkill[0] = 1;
                                    // The learned skill id is (effect - 9) << 2, so effect 9 gives
                                    // 0 and effect 11 gives 8. Column 0 set to 1 marks the slot
                                    // occupied, which is what state 31 tests before opening a
                                    // slot.
                                    newSkill[1] = (byte) (ItemUtil.effects[mode][1] - 9 << 2);
                                    ItemUtil.addToFreeSlot(newSkill, p.slots);
                                    showMessage(p.name + "\u5b66\u4f1a\u4e86" + GameData.skillNames[ItemUtil.effects[mode][1] - 9 << 2], 1);
                                } else if (ItemUtil.effects[mode][1] >= 16 && ItemUtil.effects[mode][1] <= 23) {
                                    // Gem with a chance to fail
                                    byte roll;
                                    // A roll below 45 succeeds. The modifier row is (effect - 16)
                                    // / 2, so effects 16 and 17 share row 0 and 22 and 23 share
                                    // row 3. The stored value is effect - 15, which ranges from 1
                                    // to 8.
                                    if ((roll = (byte) BattleScreen.randomInt(100)) < 45) {
                                        p.modifiers[(ItemUtil.effects[mode][1] - 16) / 2][4] = (byte) (ItemUtil.effects[mode][1] - 15);
                                        showMessage("\u9576\u5d4c\u6210\u529f\uff01", 1);
                                    } else {
                                        showMessage("\u9576\u5d4c\u5931\u8d25\uff01", 1);
                                        // On failure column 3 drops by one but never below 0, and
                                        // column 4 is set to -1.
                                        p.modifiers[(ItemUtil.effects[mode][1] - 16) / 2][3] = (byte) Math.max(0,
                                                p.modifiers[(ItemUtil.effects[mode][1] - 16) / 2][3] - 1);
                                        p.modifiers[(ItemUtil.effects[mode][1] - 16) / 2][4] = -1;
                                    }
                                } else if (ItemUtil.effects[mode][1] >= 24 && ItemUtil.effects[mode][1] <= 31) {
                                    // The always-successful range uses the same pairing. Effect 24
                                    // or 25 writes row 0, and the stored value is effect - 23,
                                    // from 1 to 8.
                                    p.modifiers[(ItemUtil.effects[mode][1] - 24) / 2][4] = (byte) (ItemUtil.effects[mode][1] - 23);
                                    showMessage("\u9576\u5d4c\u6210\u529f\uff01", 1);
                                }
                                // One use consumes one from the count in column 2. When the count
                                // reaches 0 the row is removed and the cursor steps up so it still
                                // points at an existing row.
                                ItemUtil.effects[mode][2]--;
                                if (ItemUtil.effects[mode][2] == 0) {
                                    ItemUtil.removeRow(mode, ItemUtil.effects);
                                    mode = (byte) (mode != 0 ? mode - 1 : 0);
                                }
                                // Stats are recomputed after any use, since hp, energy, slots or
                                // modifiers may have changed.
                                p.refreshStats();
                            }
                            return;
                        }
                    case -4:
                    case 54:
                        // Each press lowers coins by 3, never below 0. Every cursor move in these
                        // lists resets coins to 0.
                        coins = coins - 3 < 0 ? 0 : coins - 3;
                        return;
                    case -2:
                    case 56:
                        // cursor2 is the number of item rows, and the cursor stops at the last
                        // one.
                        mode = (byte) (mode == cursor2 - 1 ? cursor2 - 1 : mode + 1);
                        coins = 0;
                        return;
                    case -1:
                    case 50:
                        mode = (byte) (mode == 0 ? 0 : mode - 1);
                        coins = 0;
                        return;
                    default:
                        return;
                }
            case 31: // Skill grid
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 25);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Only an occupied slot, one with a nonzero column 0, opens the learn or
                        // discard choice.
                        if (game.actors[BattleScreen.activeIndex[BattleScreen.actionCount]].slots[itemIndex][0] != 0) {
                            setState((byte) 32);
                            listOffset = 0;
                        }
                        return;
                    case -4:
                    case 54:
                        itemIndex = (byte) (itemIndex == 5 ? 5 : itemIndex + 1);
                        coins = 0;
                        return;
                    case -3:
                    case 52:
                        itemIndex = (byte) (itemIndex == 0 ? 0 : itemIndex - 1);
                        coins = 0;
                        return;
                    case -2:
                    case 56:
                        // The skill grid holds cells 0 to 5, two per row, and itemIndex / 2 is the
                        // row. Down adds 2 unless the cell is already in row 2, so 3 becomes 5 and
                        // 4 stays 4. Left and right move linearly and clamp at 0 and 5.
                        itemIndex = (byte) (itemIndex / 2 == 2 ? itemIndex : itemIndex + 2);
                        coins = 0;
                        return;
                    case -1:
                    case 50:
                        itemIndex = (byte) (itemIndex / 2 == 0 ? itemIndex : itemIndex - 2);
                        coins = 0;
                        return;
                    default:
                        return;
                }
            case 32: // Learn/discard fork
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 31);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        switch (listOffset) {
                            case 0:
                                if (canUseItems) {
                                    byte[][] slots;
                                    if (ItemUtil.findFreeSlot(slots = game.actors[BattleScreen.activeIndex[BattleScreen.actionCount]].slots) == slots.length) {
                                        showMessage("\u6280\u80fd\u680f\u5df2\u6ee1", 1);
                                        setState((byte) 31);
                                        return;
                                    }
                                    byte[] newSkill = new byte[4];
                                    newSkill[0] = 1;
                                    // The learned skill is the next id after the selected slot's
                                    // skill. The selected slot's column 2 is then set to 2.
                                    // Fullness is checked first, because findFreeSlot returning
                                    // slots.length means no slot is free.
                                    newSkill[1] = (byte) (slots[itemIndex][1] + 1);
                                    ItemUtil.addToFreeSlot(newSkill, game.actors[BattleScreen.activeIndex[BattleScreen.actionCount]].slots);
                                    showMessage(game.actors[BattleScreen.activeIndex[BattleScreen.actionCount]].name
                                            + "\u5b66\u4f1a\u4e86" + GameData.skillNames[slots[itemIndex][1] + 1], 1);
                                    game.actors[BattleScreen.activeIndex[BattleScreen.actionCount]].slots[itemIndex][2] = 2;
                                    setState((byte) 31);
                                }
                                return;
                            case 1:
                                setState((byte) 33);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // Any vertical key flips between the two options.
                        listOffset = (byte) (listOffset == 0 ? 1 : 0);
                        return;
                    default:
                        return;
                }
            case 33: // Discard skill
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 31);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        ItemUtil.removeRow(itemIndex, game.actors[BattleScreen.activeIndex[BattleScreen.actionCount]].slots);
                        setState((byte) 31);
                        itemIndex = (byte) (itemIndex == 0 ? 0 : itemIndex - 1);
                        return;
                    default:
                        return;
                }
            case 34: // Equipment shop
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        switch (shopCursor) {
                            case 0:
                                setState((byte) 35);
                                goodsIndex = 0;
                                return;
                            case 1:
                                setState((byte) 37);
                                cursorY = 0;
                                return;
                            case 2:
                                setState((byte) 7);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case 56:
                        shopCursor = (byte) (shopCursor == 2 ? 2 : shopCursor + 1);
                        return;
                    case -1:
                    case 50:
                        shopCursor = (byte) (shopCursor == 0 ? 0 : shopCursor - 1);
                        return;
                    default:
                        return;
                }
            case 35: // Equipment for sale
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 34);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        setState((byte) 36);
                        confirmIndex = 0;
                        return;
                    case -2:
                    case 56:
                        // The goods cursor is fixed at twelve entries, 0 to 11.
                        goodsIndex = (byte) (goodsIndex == 11 ? 11 : goodsIndex + 1);
                        return;
                    case -1:
                    case 50:
                        goodsIndex = (byte) (goodsIndex == 0 ? 0 : goodsIndex - 1);
                        return;
                    default:
                        return;
                }
            case 36: // Buy equipment
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 35);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        switch (confirmIndex) {
                            case 0:
                                // Room in the inventory is checked before money. A full inventory
                                // therefore reports that first even when the player also cannot
                                // afford the item.
                                if (ItemUtil.findFreeSlot(ItemUtil.items) == ItemUtil.items.length) {
                                    showMessage("\u88c5\u5907\u680f\u5df2\u6ee1", 1);
                                    setState((byte) 35);
                                    return;
                                }
                                if (BattleScreen.counter < ItemUtil.getPrice(shopEquipment[goodsIndex], 7)) {
                                    showMessage("\u60a8\u7684\u91d1\u94b1\u4e0d\u591f\uff01", 1);
                                    setState((byte) 35);
                                    return;
                                }
                                // The money is deducted only after the item has been added and the
                                // message built. getPrice is read twice from the same row, which
                                // does not change in between.
                                ItemUtil.addToFreeSlot(shopEquipment[goodsIndex], ItemUtil.items);
                                showMessage("\u4e70\u5165\u4e00\u4e2a"
                                        + GameData.equipNames[shopEquipment[goodsIndex][1]][Math.min(5, shopEquipment[goodsIndex][2] / 10)]
                                        + (shopEquipment[goodsIndex][4] <= 0 ? "" : "-\u6539"), 1);
                                BattleScreen.counter -= ItemUtil.getPrice(shopEquipment[goodsIndex], 7);
                                setState((byte) 35);
                                return;
                            case 1:
                                ItemUtil.buildInfoLines(shopEquipment[goodsIndex]);
                                setState((byte) 28);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        confirmIndex = (byte) (confirmIndex == 0 ? 1 : 0);
                        return;
                    default:
                        return;
                }
            case 37: // Equipment to sell
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 34);
                        shopCursor = 0;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        if (equipCount != 0) {
                            setState((byte) 38);
                            confirmIndex = 0;
                        }
                        return;
                    case -2:
                    case 56:
                        cursorY = (byte) (cursorY == equipCount - 1 ? equipCount - 1 : cursorY + 1);
                        return;
                    case -1:
                    case 50:
                        cursorY = (byte) (cursorY == 0 ? 0 : cursorY - 1);
                        return;
                    default:
                        return;
                }
            case 38: // Sell equipment
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 37);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        switch (confirmIndex) {
                            case 0:
                                // Equipment sells for a quarter of its price, truncated. A price
                                // of 130 returns 32. The message and the price are read from the
                                // row before removeRow deletes it, so this order must stay.
                                BattleScreen.counter += ItemUtil.getPrice(ItemUtil.items[cursorY], 7) / 4;
                                showMessage("\u5356\u51fa\u4e00\u4e2a"
                                        + GameData.equipNames[ItemUtil.items[cursorY][1]][Math.min(5, ItemUtil.items[cursorY][2] / 10)]
                                        + (ItemUtil.items[cursorY][4] <= 0 ? "" : "-\u6539"), 1);
                                ItemUtil.removeRow(cursorY, ItemUtil.items);
                                setState((byte) 37);
                                // The cursor steps up after the sale, so selling the last row
                                // leaves it in range.
                                cursorY = (byte) (cursorY != 0 ? cursorY - 1 : 0);
                                return;
                            case 1:
                                ItemUtil.buildInfoLines(ItemUtil.items[cursorY]);
                                setState((byte) 28);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        confirmIndex = (byte) (confirmIndex == 0 ? 1 : 0);
                        return;
                    default:
                        return;
                }
            case 39: // Item shop
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        switch (shopCursor) {
                            case 0:
                                setState((byte) 40);
                                goodsIndex = 0;
                                return;
                            case 1:
                                setState((byte) 42);
                                mode = 0;
                                return;
                            case 2:
                                setState((byte) 7);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case 56:
                        shopCursor = (byte) (shopCursor == 2 ? 2 : shopCursor + 1);
                        return;
                    case -1:
                    case 50:
                        shopCursor = (byte) (shopCursor == 0 ? 0 : shopCursor - 1);
                        return;
                    default:
                        return;
                }
            case 40: // Items for sale
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 39);
                        shopCursor = 0;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        setState((byte) 41);
                        quantity = 0;
                        return;
                    case -4:
                    case 54:
                        coins = coins - 3 < 0 ? 0 : coins - 3;
                        return;
                    case -2:
                    case 56:
                        // The items for sale are fixed at nine entries, 0 to 8.
                        mode = (byte) (mode == 8 ? 8 : mode + 1);
                        coins = 0;
                        return;
                    case -1:
                    case 50:
                        mode = (byte) (mode == 0 ? 0 : mode - 1);
                        coins = 0;
                        return;
                    default:
                        return;
                }
            case 41: // Buy items
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 40);
                        coins = 0;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        if (quantity > 0) {
                            // The total cost is the unit price from skillCosts row 2 times the
                            // quantity. A quantity of 0 buys nothing but still returns to the
                            // list.
                            BattleScreen.counter -= GameData.skillCosts[2][shopItems[mode][1]] * quantity;
                            // The stack row has the layout {occupied flag, item id, count}. This
                            // matches how effects rows are read elsewhere: id in column 1 and
                            // count in column 2.
                            ItemUtil.addStack(new byte[]{1, shopItems[mode][1], quantity}, ItemUtil.effects);
                            showMessage("\u4e70\u5165" + quantity + "\u4e2a" + GameData.itemNames[shopItems[mode][1]], 1);
                        }
                        setState((byte) 40);
                        return;
                    case -4:
                    case 54:
                        // Quantity stays between 0 and maxQuantity.
                        quantity = (byte) (quantity == maxQuantity ? maxQuantity : quantity + 1);
                        return;
                    case -3:
                    case 52:
                        quantity = (byte) (quantity == 0 ? 0 : quantity - 1);
                        return;
                    default:
                        return;
                }
            case 42: // Items to sell
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 39);
                        shopCursor = 0;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Selling opens only when there is at least one item row.
                        if (cursor2 != 0) {
                            setState((byte) 43);
                            quantity = 0;
                        }
                        return;
                    case -4:
                    case 54:
                        coins = coins - 3 < 0 ? 0 : coins - 3;
                        return;
                    case -2:
                    case 56:
                        mode = (byte) (mode == cursor2 - 1 ? cursor2 - 1 : mode + 1);
                        coins = 0;
                        return;
                    case -1:
                    case 50:
                        mode = (byte) (mode == 0 ? 0 : mode - 1);
                        coins = 0;
                        return;
                    default:
                        return;
                }
            case 43: // Sell items
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 42);
                        coins = 0;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Sale value per unit is truncated before multiplying by the quantity. A
                        // unit price of 10 gives 2 per unit, so selling 3 yields 6 rather than 7.
                        // With a quantity of 0 this adds nothing.
                        BattleScreen.counter += GameData.skillCosts[2][ItemUtil.effects[mode][1]] / 4 * quantity;
                        if (quantity != 0) {
                            showMessage("\u5356\u51fa\u4e86" + quantity + GameData.itemNames[ItemUtil.effects[mode][1]], 1);
                            // The count drops by the quantity sold. The row is removed only when
                            // it reaches exactly 0, and the cursor then steps up.
                            ItemUtil.effects[mode][2] -= quantity;
                            if (ItemUtil.effects[mode][2] == 0) {
                                ItemUtil.removeRow(mode, ItemUtil.effects);
                                mode = (byte) (mode != 0 ? mode - 1 : 0);
                            }
                        }
                        setState((byte) 42);
                        return;
                    case -4:
                    case 54:
                        quantity = (byte) (quantity == maxQuantity ? maxQuantity : quantity + 1);
                        return;
                    case -3:
                    case 52:
                        quantity = (byte) (quantity == 0 ? 0 : quantity - 1);
                        return;
                    default:
                        return;
                }
            case 45: // Leave text display
                // Any key leaves the text view, rewinds page and line to the start and drops the
                // labels.
                textPage = 0;
                textLine = 0;
                setState((byte) 44);
                BattleScreen.labels = null;
                return;
            case 46: // Swap the active slot with a stored one
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 25);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // column is the number of stored slots, so confirming does nothing when
                        // none are stored. The two bytes of the active slot are swapped with the
                        // chosen row.
                        if (column != 0) {
                            byte row = listCursor;
                            byte[] swap;
                            (swap = new byte[2])[0] = BattleScreen.actionSlots[0];
                            swap[1] = BattleScreen.actionSlots[1];
                            BattleScreen.actionSlots[0] = ItemUtil.slots[row][0];
                            BattleScreen.actionSlots[1] = ItemUtil.slots[row][1];
                            ItemUtil.slots[row][0] = swap[0];
                            ItemUtil.slots[row][1] = swap[1];
                            // If the active slot was empty, the stored row now has a zero in
                            // column 0. It is removed and the cursor stepped up, so the list keeps
                            // no empty rows.
                            if (ItemUtil.slots[row][0] == 0) {
                                ItemUtil.removeRow(row, ItemUtil.slots);
                                listCursor = (byte) (listCursor != 0 ? listCursor - 1 : 0);
                            }
                        }
                        return;
                    case -4:
                    case 54:
                        coins = coins - 3 < 0 ? 0 : coins - 3;
                        return;
                    case -2:
                    case 56:
                        listCursor = (byte) (listCursor == column - 1 ? column - 1 : listCursor + 1);
                        coins = 0;
                        return;
                    case -1:
                    case 50:
                        listCursor = (byte) (listCursor == 0 ? 0 : listCursor - 1);
                        coins = 0;
                        return;
                    default:
                        return;
                }
            case 48: // Paid service costing 50
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 7);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // The charge of 50 is taken only when the player can afford it. Otherwise
                        // the game view returns with a message and nothing is deducted.
                        if (BattleScreen.counter >= 50) {
                            setState((byte) 49);
                            BattleScreen.counter -= 50;
                            return;
                        }
                        setState((byte) 7);
                        showMessage("\u60a8\u7684\u94b1\u4e0d\u591f", 1);
                        return;
                    default:
                        return;
                }
            case 70: // Exit prompt
                switch (keyCode) {
                    case -7:
                        // Music restarts only if sound is on, mirroring the stop done when the
                        // prompt was entered.
                        if (busy) {
                            MusicPlayer.playMusic(0);
                        }
                        setState(backState);
                        return;
                    case -6:
                        setState((byte) 71);
                        return;
                    default:
                        return;
                }
            case 71:
                switch (keyCode) {
                    case -7:
                        setState((byte) 19);
                        return;
                    case -6:
                        GameMIDlet.instance.app.exit();
                        return;
                    default:
                        return;
                }
            case 72:
                switch (keyCode) {
                    case -7:
                        setState((byte) 3);
                        return;
                    case -6:
                        setState((byte) 21);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
