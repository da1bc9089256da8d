import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {
    public static int lineHeight;
    public static int frameCount;

    static byte state;

    private BattleScreen game;
    static short timer;
    private boolean paused;
    private byte hintIndex;
    private String hintText;
    private byte isLongToast;
    // state saved when the canvas is hidden or shown again
    private byte cheatLevel;
    int coins;
    private RecordStore recordStore;
    boolean hasSave;

    final void showMessage(String text, int timeout) {
        hintIndex = 0;
        paused = true;
        hintText = text;
        isLongToast = 1;
    }

    public final void keyReleased(int key) {
        switch (state) {
            case 7:
                game.updateLeadUnit();
                return;
            default:
                return;
        }
    }

    // insertion sort by depth, then draw in that order
    private void drawSprites(Graphics g) {
        // This is a stable insertion sort, so equal depths keep their queued order.
        for (int i = 1; i < SpriteDrawer.drawOrderCount; i++) {
            if (SpriteDrawer.depth[SpriteDrawer.drawOrder[i]] < SpriteDrawer.depth[SpriteDrawer.drawOrder[i - 1]]) {
                int temp = SpriteDrawer.drawOrder[i];
                int j = i - 1;
                do {
                    SpriteDrawer.drawOrder[j + 1] = SpriteDrawer.drawOrder[j];
                    j--;
                    if (j < 0) break;
                } while (SpriteDrawer.depth[temp] < SpriteDrawer.depth[SpriteDrawer.drawOrder[j]]);
                SpriteDrawer.drawOrder[j + 1] = temp;
            }
        }
        for (int i = 0; i < SpriteDrawer.drawOrderCount; i++) {
            SpriteDrawer.drawSprite(g, SpriteDrawer.drawOrder[i]);
        }
        // The queue is emptied after drawing, so sprites must be re-added every frame.
        SpriteDrawer.drawOrderCount = 0;
    }

    public final void showNotify() {
        // States 0 and 9 are not saved, so a repeated notify doesn't overwrite the state stored in
        // cheatLevel.
        if (state != 9 && state > 0) {
            cheatLevel = state;
            state = 9;
        }
        repaint();
    }

    public final void hideNotify() {
        MusicPlayer.stopAll();
        if (state != 9 && state > 0) {
            cheatLevel = state;
            state = 9;
        }
        repaint();
    }

    // 模拟打字机
    final void drawTypingText(int x, int y, int xEnd, int yEnd, String msg) {
        // The scroll position is kept in coins between frames. It runs from 0 to len+8 so the text
        // scrolls fully off before wrapping. For a 5-char message it wraps at 13.
        int index = coins;
        int drawLen = 8;
        int speed = 3;
        int baseX = x;
        int baseY = y;
        int len = msg.length();
        if (index >= len + drawLen) {
            index = 0;
        }
        char[] chArr = msg.toCharArray();
        // 获取末8位
        for (int i = index - drawLen; i < index; i++) {
            if (i >= 0 && i < len) {
                String ch = new String(new char[]{chArr[i]});
                // Each char sits in one of 8 slots, 18 px apart. With index 3, char 0 lands in
                // slot 5, at baseX+90.
                SpriteDrawer.addText(
                        (byte) 4,
                        ch,
                        baseX + (i - index + drawLen) * 18,
                        baseY + lineHeight / 2,
                        36, 0xFFFFFF, 9550
                );
            }
        }
        // 速度
        if (frameCount % speed == 0) {
            index++;
            if (index >= len + drawLen) {
                index = 0;
            }
        }
        coins = index;
    }

    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("shuihu");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openSave() {
        try {
            recordStore = RecordStore.openRecordStore("shuihu", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fields are read in a fixed order and with fixed widths, so this sequence must match the one
     * used when record 1 was written. Any change here needs the same change there.
     */
    public final boolean loadGame() {
        // The store is opened with create set to true. If no save exists, record 1 is missing,
        // getRecord throws, and this returns false.
        openSave();
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream in = new DataInputStream(bs);
            // Closing a ByteArrayInputStream has no effect, so the reads below still see the
            // record bytes.
            bs.close();
            in.close();
            hasSave = in.readBoolean();
            game.chapter = in.readByte();
            BattleScreen.unitCount = in.readByte();
            BattleScreen.baseX = in.readShort();
            BattleScreen.baseY2 = in.readShort();
            BattleScreen.baseZ = in.readShort();
            BattleScreen.counter = in.readInt();
            for (int i = 0; i < BattleScreen.actionSlots.length; i++) {
                BattleScreen.actionSlots[i] = in.readByte();
            }
            for (int i = 0; i < BattleScreen.activeIndex2.length; i++) {
                BattleScreen.activeIndex2[i] = in.readByte();
            }
            for (int i = 0; i < BattleScreen.actorStats.length; i++) {
                for (int j = 0; j < BattleScreen.actorStats[i].length; j++) {
                    BattleScreen.actorStats[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < LevelScript.flags.length; i++) {
                LevelScript.flags[i] = in.readByte();
            }
            for (int i = 0; i < ItemUtil.effects.length; i++) {
                for (int j = 0; j < ItemUtil.effects[i].length; j++) {
                    ItemUtil.effects[i][j] = in.readByte();
                }
            }
            for (int i = 0; i < ItemUtil.items.length; i++) {
                for (int j = 0; j < ItemUtil.items[i].length; j++) {
                    ItemUtil.items[i][j] = in.readByte();
                }
            }
            for (int i = 0; i < ItemUtil.slots.length; i++) {
                for (int j = 0; j < ItemUtil.slots[i].length; j++) {
                    ItemUtil.slots[i][j] = in.readByte();
                }
            }
            for (int i = 0; i < GameData.formationSlots.length; i++) {
                for (int j = 0; j < GameData.formationSlots[i].length; j++) {
                    // Only element 2 of each formation slot comes from the save. The other
                    // elements keep their current values.
                    GameData.formationSlots[i][j][2] = in.readByte();
                }
            }
            // Fresh arrays are allocated before reading. These two blocks take 3*4*5 = 60 and
            // 3*6*4 = 72 bytes.
            game.animations = new byte[3][4][5];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 5; k++) {
                        game.animations[i][j][k] = in.readByte();
                    }
                }
            }
            game.formations = new byte[3][6][4];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 6; j++) {
                    for (int k = 0; k < 4; k++) {
                        game.formations[i][j][k] = in.readByte();
                    }
                }
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex2) {
            }
            ex.printStackTrace();
            System.out.println("READ ERROR!");
            return false;
        }
    }
}
