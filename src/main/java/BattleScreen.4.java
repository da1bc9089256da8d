import java.util.Vector;

public final class BattleScreen
{
    GameCanvas gameCanvas;
    TileMap tileMap;
    Player[] players;//---队伍角色---
    private Player[] cachedItems;
    Player[] npcs;//---NPC数组---
    public static byte[][] battleMap;
    public static short[][] npcData;//---NPC 数据数组---
    private static String[] npcNames;//---NPC名字数组---
    public static byte[] formation = new byte[2];
    public static byte[] actIndex;//---出场角色索引---
    public static byte posCount;//---出场角色数量---
    byte chapter = 3;//---当前地图---
    byte actCount = 2;//---来源地图---
    private byte entrance;//---来源入口---
    public static short[][] roleData;//---角色初始数据---
    static short savedX;
    static short savedY;
    static short savedDir;
    private short stepCount = 0;
    private byte totalStep = 40;
    boolean inEvent;
    byte inputDir;
    private int timer = 0;
    boolean paused = false;
    byte[][][] savedSkillData;
    byte[][][] savedEquipData;
    boolean newMap;//---进入新地图，需放置主角---
    boolean scriptActive = false;
    int diaFunc = 0;//---加载步骤---
    private boolean triggered = false;
    private static Vector animations;
    public static String[] labels;

    /**
     * Runs one loading step per call and advances diaFunc by one afterwards, so only every fifth
     * call does work and the values in between pass straight through. At 40 it returns true
     * without advancing, so further calls keep returning true until diaFunc is reset from outside.
     */
    public final boolean advance()//---分步加载场景，完成时返回true---
    {
        switch (diaFunc) {
            case 1:
                TileMap.setView(0, 0);
                paused = false;
                scriptActive = false;
                inEvent = false;
                break;
            case 5:
                TileMap.fadeStep = 10;
                timer = 0;
                triggered = false;
                Player.mode = 4;
                GameCanvas.counter = 0;
                break;
            case 10:
                // References to the previous map are dropped before System.gc() and loadMapData,
                // so the old arrays can be collected before the new map data is allocated.
                cachedItems = null;
                battleMap = null;
                npcData = null;
                npcs = null;
                animations.removeAllElements();
                System.gc();
                GameCanvas.loadMapData((int) chapter);
                // The cast is needed because byte plus int gives an int. With totalStep 40, the
                // count is 40 plus whatever randomInt(10) returns.
                stepCount = (short) (totalStep + randomInt(10));
                break;
            case 15:
                // An empty keep-list is passed, so no image index is excluded from the release.
                SpriteDrawer.releaseImagesExcept(new int[0]);
                SpriteDrawer.releaseSpritesExcept(new int[0]);
                System.gc();
                break;
            case 20:
            {
                // Cleared first so that a chapter with no case below leaves npcData null and takes
                // the failure branch.
                npcData = null;
                //---按地图与剧情进度设置NPC---
                switch (chapter) {
                    case 0:
                        if (Story.flags[0] != 1) {
                            // Each NPC row holds 8 shorts. Row i pairs with npcNames[i], so every
                            // name array must have at least as many entries as its npcData table.
                            npcData = new short[][]{
                                    {100, 137, 5, 0, 0, 0, 0, 0},
                                    {124, 137, 2, 0, 0, 0, 0, 0},
                                    {144, 160, 3, 1, 0, 0, 0, 0},
                                    {124, -100, 1, 1, 0, 0, 0, 0}};
                        } else {
                            npcData = new short[][]{
                                    {96, 136, 5, 1, 0, 0, 0, 0},
                                    {128, 136, 2, 1, 0, 0, 0, 0},
                                    {144, 160, 3, 2, 0, 0, 0, 0},
                                    {96, 192, 1, 0, 0, 0, 0, 0}};
                        }
                        npcNames = new String[]{"\u5b8b\u6c5f", "\u5434\u7528", "\u6797\u51b2", "\u674e\u9035"};
                        break;
                    case 1:
                        npcData = new short[][]{
                                {136, 120, 5, 1, 3, 2, 2, 0},
                                {208, 120, 31, 1, 5, 0, 0, 0},
                                {64, 120, 3, 1, 23, 0, 0, 0},
                                {128, 272, 37, 3, 21, 0, 0, 0},
                                {144, 272, 37, 2, 22, 0, 0, 0},
                                {112, 224, 1, 1, 19, 0, 0, 1},
                                {176, 192, 2, 1, 20, 0, 0, 1},
                                {136, 64, 9, 1, 24, 0, 0, 0}};
                        npcNames = new String[]{"\u5b8b\u6c5f", "\u674e\u5175\u957f", "\u6797\u51b2",
                                "\u4f8d\u536b\u5f20", "\u4f8d\u536b\u8d75", "\u674e\u9035", "\u5434\u7528",
                                "\u58eb\u5175\u79e6"};
                        // The base table is patched by story flags in order, and a later block
                        // overwrites what an earlier one set. With both flag 6 and flag 13 set,
                        // flag 13 puts NPC 0 back at 136,120. Flags 15, 16, 21 and 23 each rewrite
                        // columns 5 and 6 of row 0, so the highest set flag among them wins.
                        if (Story.flags[6] == 1) {
                            npcData[0][0] = npcData[0][1] = npcData[6][0] = npcData[6][1] = -100;
                            npcData[0][5] = 0;
                            npcData[2][4] = 16;
                        }
                        if (Story.flags[11] == 1) {
                            // Rows moved to -100 keep their slot and name, so row indices stay
                            // aligned with npcNames.
                            npcData[5][0] = npcData[5][1] = npcData[3][0] = npcData[3][1]
                                    = npcData[4][0] = npcData[4][1] = -100;
                            npcData[5][7] = npcData[6][7] = 0;
                        }
                        if (Story.flags[13] == 1) {
                            npcData[0][0] = 136;
                            npcData[0][1] = 120;
                            npcData[0][4] = 27;
                            npcData[0][5] = 0;
                        }
                        if (Story.flags[15] == 1) {
                            npcData[0][4] = 29;
                            npcData[0][5] = 16;
                            npcData[0][6] = 16;
                        }
                        if (Story.flags[16] == 1) {
                            npcData[0][5] = 0;
                            npcData[0][6] = 0;
                            npcData[7][0] = npcData[7][1] = -100;
                        }
                        if (Story.flags[21] == 1) {
                            npcData[0][5] = 22;
                            npcData[0][6] = 22;
                        }
                        if (Story.flags[23] == 1) {
                            npcData[0][5] = 0;
                            npcData[0][6] = 0;
                            npcData[0][4] = 32;
                        }
                        break;
                    case 2:
                        npcData = new short[][]{
                                {296, 128, 5, 1, 12, 0, 0, 0},
                                {328, 128, 2, 1, 0, 0, 0, 0},
                                {328, 344, 7, 1, 12, 0, 0, 0},
                                {312, 336, 9, 1, 14, 0, 0, 0},
                                {344, 336, 9, 1, 14, 0, 0, 0},
                                {288, 96, 9, 3, 15, 0, 0, 0},
                                {336, 96, 9, 2, 16, 0, 0, 0},
                                {312, 704, 9, 0, 17, 0, 0, 0},
                                {328, 696, 9, 0, 17, 0, 0, 0},
                                {344, 704, 9, 0, 17, 0, 0, 0},
                                {72, 272, 30, 1, 18, 0, 0, 0},
                                {248, 544, 32, 1, 19, 0, 0, 0},
                                {376, 544, 31, 1, 20, 0, 0, 0},
                                {552, 512, 34, 1, 21, 0, 0, 0},
                                {560, 608, 33, 1, 22, 0, 0, 0},
                                {96, 400, 33, 1, 23, 0, 0, 0},
                                {464, 384, 35, 1, 24, 0, 0, 0},
                                {80, 608, 36, 1, 25, 0, 0, 0},
                                {192, 400, 14, 1, 0, 0, 0, 1},
                                {448, 592, 14, 1, 0, 0, 0, 1},
                                {144, 640, 13, 1, 0, 0, 0, 1},
                                {544, 160, 13, 1, 0, 0, 0, 1},
                                {624, 656, 10, 2, 26, 0, 0, 0}};
                        // With flag 8 also set, the block below replaces this -100 position for
                        // NPC 0. Flag 11 is checked last, so it overrides both.
                        if (Story.flags[7] == 1) {
                            npcData[0][0] = npcData[0][1] = -100;
                        }
                        if (Story.flags[8] == 1) {
                            npcData[0][0] = 312;
                            npcData[0][1] = 352;
                            npcData[0][3] = 1;
                            npcData[7][0] = 304;
                            npcData[7][1] = 704;
                            npcData[7][3] = 3;
                            npcData[7][4] = 27;
                            npcData[8][0] = 352;
                            npcData[8][1] = 704;
                            npcData[8][3] = 2;
                            npcData[8][4] = 27;
                            npcData[9][0] = -100;
                            npcData[9][1] = -100;
                            npcData[9][3] = 0;
                            npcData[2][6] = 0;
                        }
                        // Same condition as above, kept separate. It affects row 1 only.
                        if (Story.flags[7] == 1) {
                            npcData[1][0] = -100;
                            npcData[1][1] = -100;
                        }
                        if (Story.flags[10] == 1) {
                            npcData[0][5] = 11;
                        }
                        if (Story.flags[11] == 1) {
                            npcData[0][0] = -100;
                            npcData[0][1] = -100;
                            npcData[2][4] = 33;
                        }
                        npcNames = new String[]{"\u5b8b\u6c5f", "\u5434\u7528", "\u67f4\u8fdb", "\u536b\u5175\u674e",
                                "\u536b\u5175\u738b", "\u536b\u5175\u9648", "\u536b\u5175\u5b8b",
                                "\u536b\u5175\u9ec4", "\u536b\u5175\u5f90", "\u536b\u5175\u6d2a",
                                "\u65c5\u9986\u8001\u677f", "\u9053\u5177\u5e97\u8001\u677f",
                                "\u6b66\u5668\u5e97\u8001\u677f", "\u5c71\u5be8\u6c11\u4f17",
                                "\u5c71\u5be8\u6c11\u4f17", "\u5c71\u5be8\u6c11\u4f17",
                                "\u5c71\u5be8\u6c11\u4f17", "\u5c71\u5be8\u6c11\u4f17", "\u9e21", "\u9e21",
                                "\u72d7", "\u72d7", "\uff1f\uff1f\uff1f"};
                        break;
                    case 6:
                        npcData = new short[][]{
                                {-100, -100, 2, 0, 0, 0, 0, 0},
                                {-100, -100, 10, 1, 0, 0, 0, 0}};
                        npcNames = new String[]{"\u5434\u7528", "\uff1f\uff1f\uff1f"};
                        // NPC 0 stays at -100 unless flag 8 is set and flag 10 is not.
                        if (Story.flags[10] != 1 && Story.flags[8] == 1) {
                            npcData[0][0] = 48;
                            npcData[0][1] = 80;
                        }
                        break;
                    case 9:
                        npcData = new short[][]{
                                {-100, -100, 2, 0, 0, 0, 0, 0},
                                {-100, -100, 1, 0, 0, 0, 0, 0},
                                {-100, -100, 46, 0, 0, 0, 0, 0}};
                        if (Story.flags[13] == 1 && Story.flags[15] != 1) {
                            npcData[2][0] = 304;
                            npcData[2][1] = 416;
                        }
                        npcNames = new String[]{"\u5434\u7528", "\u674e\u9035", "\u706b\u70bc\u86c7"};
                        break;
                    case 10:
                        npcData = new short[][]{
                                {592, 320, 15, 0, 15, 0, 0, 0},
                                {-100, -100, 2, 0, 0, 0, 0, 0}};
                        npcNames = new String[]{"\u5468\u6602", "\u5434\u7528"};
                        if (Story.flags[21] == 1) {
                            npcData[0][0] = npcData[0][1] = -100;
                        }
                        break;
                    case 11:
                        npcData = new short[][]{
                                {-100, -100, 2, 0, 0, 0, 0, 0},
                                {-100, -100, 1, 0, 0, 0, 0, 0},
                                {-100, -100, 17, 0, 0, 0, 0, 0},
                                {-100, -100, 15, 0, 0, 0, 0, 0},
                                {-100, -100, 16, 0, 0, 0, 0, 0},
                                {-100, -100, 10, 0, 0, 0, 0, 0},
                                {-100, -100, 10, 0, 0, 0, 0, 0},
                                {384, 72, 9, 0, 8, 0, 0, 0},
                                {400, 72, 9, 0, 8, 0, 0, 0}};
                        npcNames = new String[]{"\u5434\u7528", "\u674e\u9035", "\u7ae5\u8d2f", "\u5468\u6602",
                                "\u97e9\u5b58\u4fdd", "\u536b\u5175", "\u536b\u5175", "\u536b\u5175",
                                "\u536b\u5175"};
                        break;
                    case 16:
                        npcData = new short[][]{
                                {120, 192, 35, 0, 8, 24, 24, 0},
                                {144, 200, 42, 0, 9, 0, 0, 0},
                                {160, 72, 30, 0, 12, 0, 0, 0},
                                {432, 264, 32, 0, 13, 0, 0, 0},
                                {448, 408, 31, 0, 14, 0, 0, 0},
                                {368, 160, 12, 0, 10, 0, 0, 1},
                                {288, 416, 11, 0, 11, 0, 0, 1},
                                {256, 48, 14, 0, 0, 0, 0, 1},
                                {96, 320, 13, 0, 0, 0, 0, 1}};
                        npcNames = new String[]{"\u8001\u6e14\u592b", "\u7389\u513f", "\u65c5\u5e97\u8001\u677f",
                                "\u6b66\u5668\u5e97\u8001\u677f", "\u9053\u5177\u5e97\u8001\u677f",
                                "\u6751\u6c11", "\u6751\u6c11", "\u6751\u6c11", "\u6751\u6c11"};
                        // Flag 31 is checked after flag 30 and clears columns 5 and 6 of row 0.
                        // This is consistent with the flag 30 condition, which already requires
                        // flag 31 to be unset.
                        if (Story.flags[24] == 1 && Story.flags[25] != 1) {
                            npcData[1][5] = 25;
                            npcData[1][6] = 25;
                        }
                        if (Story.flags[30] == 1 && Story.flags[31] != 1) {
                            npcData[0][5] = 31;
                            npcData[0][6] = 31;
                        }
                        if (Story.flags[31] == 1) {
                            npcData[0][5] = 0;
                            npcData[0][6] = 0;
                        }
                        break;
                    case 18:
                        npcData = new short[][]{
                                {168, 144, 47, 0, 0, 0, 0, 0}};
                        npcNames = new String[]{"\u864e"};
                        if (Story.flags[27] == 1) {
                            npcData[0][0] = npcData[0][1] = -100;
                        }
                        break;
                    case 23:
                        npcData = new short[][]{
                                {128, 208, 43, 0, 0, 0, 0, 0}};
                        npcNames = new String[]{"\u5996\u9053"};
                        if (Story.flags[30] == 1) {
                            npcData[0][0] = npcData[0][1] = -100;
                        }
                        break;
                    default:
                        break;
                }
                //---这部分代码是加载NPC数据数组到NPC对象数组---
                if (npcData != null) {
                    // One Player per row, built from row i and name i. A chapter without a case
                    // leaves npcs null, because case 10 cleared it.
                    npcs = new Player[npcData.length];
                    for (int i = 0; i < npcData.length; i++) {
                        npcs[i] = new Player(this);
                        npcs[i].setup(npcData[i], npcNames[i]);
                    }
                } else System.out.println("Load npc Data Fail");
                System.gc();
                break;
            }
            case 25:
            {
                // The party is rebuilt from roleData only in GameCanvas.state 2 or 13. In any
                // other state, the existing players array is reused and must already hold a Player
                // for every index in actIndex.
                if (GameCanvas.state == 2 || GameCanvas.state == 13) {
                    if (roleData != null) {
                        players = new Player[roleData.length];
                        for (int i = 0; i < roleData.length; i++) {
                            players[i] = new Player(this);
                            players[i].setupRole(roleData[i]);
                        }
                    } else System.out.println("Load rolePlay Data Fail");
                }
                // Only the first posCount entries of actIndex are prepared. After reset() this is
                // role 0 alone.
                for (int i = 0; i < posCount; i++) {
                    players[actIndex[i]].prepare();
                }
                //---按来源地图与入口放置主角---
                if (newMap) {
                    switch (chapter) {
                        case 0:
                            // Before flag 0 is set, the start matches NPC row 3's -100 y
                            // coordinate in chapter 0's first table.
                            if (Story.flags[0] != 1) {
                                setBase(124, -100, 0);
                                break;
                            }
                            setBase(128, 192, 0);
                            break;
                        case 1:
                            if (actCount == 3) {
                                if (entrance == 0) setBase(136, 48, 1);
                                if (entrance == 1) setBase(136, 304, 0);
                            }
                            if (actCount == 0) setBase(136, 176, 0);
                            break;
                        case 2:
                            if (actCount == 3) {
                                if (entrance == 0) setBase(312, 64, 1);
                                if (entrance == 1) setBase(328, 752, 0);
                            }
                            if (actCount == 1) setBase(312, 144, 0);
                            break;
                        case 3:
                            if (actCount == 2) {
                                if (entrance == 0) setBase(104, 496, 0);
                                if (entrance == 1) setBase(104, 560, 1);
                            }
                            if (actCount == 1) {
                                if (entrance == 0) setBase(120, 160, 0);
                                if (entrance == 1) setBase(120, 224, 1);
                            }
                            if (actCount == 4 || actCount == 6) setBase(472, 672, 0);
                            if (actCount == 7 || actCount == 9) setBase(320, 160, 2);
                            if (actCount == 10) setBase(472, 48, 1);
                            if (actCount == 11) setBase(472, 96, 0);
                            if (actCount == 12) setBase(200, 48, 1);
                            break;
                        case 4:
                            if (actCount == 3) setBase(360, 48, 1);
                            if (actCount == 5) setBase(16, 384, 3);
                            break;
                        case 5:
                            if (actCount == 4) setBase(528, 64, 2);
                            if (actCount == 6) setBase(16, 64, 3);
                            break;
                        case 6:
                            setBase(400, 80, 2);
                            break;
                        case 7:
                            if (actCount == 3) setBase(32, 80, 1);
                            if (actCount == 8) setBase(400, 112, 1);
                            break;
                        case 8:
                            if (actCount == 7) setBase(528, 160, 1);
                            if (actCount == 9) setBase(248, 608, 0);
                            break;
                        case 9:
                            setBase(312, 48, 1);
                            break;
                        case 10:
                            setBase(392, 688, 0);
                            break;
                        case 11:
                            if (actCount == 3) setBase(392, 48, 1);
                            if (actCount == 16) setBase(544, 240, 2);
                            break;
                        case 12:
                            if (actCount == 3) {
                                setBase(336, 384, 0);
                                break;
                            }
                            setBase(16, 352, 3);
                            break;
                        case 13:
                            if (actCount == 12) {
                                setBase(576, 112, 2);
                                break;
                            }
                            setBase(48, 48, 1);
                            break;
                        case 14:
                            if (actCount == 13) {
                                setBase(64, 496, 0);
                                break;
                            }
                            setBase(512, 368, 2);
                            break;
                        case 15:
                            if (actCount == 14) setBase(16, 64, 3);
                            if (actCount == 18 || actCount == 17) setBase(184, 80, 1);
                            if (actCount == 16) setBase(96, 368, 3);
                            // Source maps 19 and 23 reach the setBase below. Any other source map
                            // leaves here after the checks above.
                            if (actCount != 19 && actCount != 23) break;
                            setBase(384, 80, 1);
                            break;
                        case 16:
                            setBase(512, 192, 2);
                            break;
                        case 17:
                            if (actCount == 15) {
                                setBase(448, 464, 2);
                                break;
                            }
                            setBase(216, 64, 1);
                            break;
                        case 18:
                            setBase(136, 544, 0);
                            break;
                        case 19:
                            if (actCount == 15) {
                                setBase(128, 136, 0);
                                break;
                            }
                            setBase(224, 256, 2);
                            break;
                        case 20:
                            if (actCount == 19) setBase(16, 240, 3);
                            if (actCount == 21) setBase(160, 368, 1);
                            if (actCount == 22) setBase(128, 48, 1);
                            break;
                        case 21:
                            if (actCount == 20) {
                                setBase(48, 160, 1);
                                break;
                            }
                            setBase(336, 336, 1);
                            break;
                        case 22:
                            setBase(128, 296, 0);
                            break;
                        case 23:
                            setBase(128, 296, 0);
                            break;
                        default:
                            break;
                    }
                }
                System.gc();
                break;
            }
            case 30:
                tileMap.load(chapter);
                System.gc();
                break;
            case 35:
                //---读档时恢复队伍数据---
                if (gameCanvas.ready && gameCanvas.loadingSave) {
                    gameCanvas.restoreSave();
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 4; j++) {
                            for (int k = 0; k < 5; k++) {
                                players[i].skillData[j][k] = savedSkillData[i][j][k];
                            }
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 6; j++) {
                            for (int k = 0; k < 4; k++) {
                                players[i].equipData[j][k] = savedEquipData[i][j][k];
                            }
                        }
                    }
                }
                // Applied on every load, with or without a save, so the lead character
                // (actIndex[0]) always ends on savedX, savedY and savedDir as they stand at this
                // step.
                players[actIndex[0]].posX = savedX;
                players[actIndex[0]].posY = savedY;
                players[actIndex[0]].dir = (byte) savedDir;
                // All three party members are refreshed, not only the posCount active ones, so
                // players needs at least 3 entries here.
                for (int i = 0; i < 3; i++) {
                    players[i].refresh();
                }
                // Cleared so the placement in step 25 runs only on the first load after entering a
                // new map.
                newMap = false;
                break;
            case 40:
                // Last step. Clearing ready keeps the next advance() run from treating the save as
                // pending again.
                gameCanvas.ready = false;
                return true;
            default:
                break;
        }
        // Reached by every value except 40, including values with no case, so the counter always
        // moves toward 40.
        diaFunc++;
        return false;
    }

    /**
     * Sets up a new game with no save. It only sets fields; the map itself is built by the next
     * advance() sequence.
     */
    public final void reset()//---无存档初始状态---
    {
        GameCanvas.resetState();
        gameCanvas.loadingSave = false;
        // A direction of -1 is stored until a placement or a save supplies a real one.
        savedDir = -1;
        // Chapter 0 with source map 0 selects the chapter 0 branches in steps 20 and 25.
        chapter = 0;
        actCount = 0;
        // 36 flags. The highest index read in advance() is 31.
        Story.flags = new byte[36];
        formation = new byte[2];
        formation = new byte[2];
        Inventory.quickSlots = new byte[10][2];
        Inventory.items = new byte[30][5];
        Inventory.equipment = new byte[35][3];
        // Column 2 of every map object is zeroed, for all maps and not only the current one.
        for (int i = 0; i < MapData.objects.length; i++) {
            for (int j = 0; j < MapData.objects[i].length; j++) {
                MapData.objects[i][j][2] = 0;
            }
        }
        // Three roles with 7 shorts each. The count must match the 3 that step 35 copies into and
        // refreshes.
        roleData = new short[][]{
                {0, 0, 1, 3, 999, 999, 0},
                {0, 1, 10, 2, 999, 999, 0},
                {0, 2, 1, 3, 999, 999, 0}};
        // actIndex lists all three roles, but posCount 1 activates only role 0.
        actIndex = new byte[]{0, 2, 1};
        posCount = 1;
    }
}
