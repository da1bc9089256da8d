/**
 * Drives scripted scenes and sets up the battles they lead into. Many fields are static, so their
 * values outlive any one instance or scene. For example, side starts at 0 and the rewards below
 * add to it (50 in event 3, 200 in event 8) without ever resetting it.
 */
public final class BattleScreen {
    GameCanvas cursor;
    TileMap stage;
    Player2[] actors;
    private Player2[] cachedItems;
    Player2[] npcs;
    public static byte[][] battleMap;
    public static String[] labels;
    public static int side = 0;
    /**
     * Maps party position to an index into actors. The scenes read [0] and later [1], so the array
     * must be at least that long when they run. Event 13 replaces it with {0, 1, 2}.
     */
    public static byte[] activeIndex2;
    public static byte unitCount;
    public static boolean battleOver;
    public static short[][] actorStats;
    boolean animating;
    public static byte[][] animTable;
    private byte enemyCount;
    private int frame = 0;
    private int tickCount = 0;
    boolean dirty = false;
    byte[][][] formations;
    boolean hasTarget;
    int cursorCol = 0;
    private boolean initialized = false;

    // Plays one frame of the scripted scene for the given event; once the scene's length
    // (tickCount) is reached, the scene ends and the game moves on.
    private void runEvent(byte event) {
        // While GameCanvas.state is 10 or 24, frame is not advanced and the scene holds on its
        // current step. Any check of the form frame == N is then seen again on the next call with
        // the same N.
        if (GameCanvas.state != 10 && GameCanvas.state != 24) {
            // Incremented before the switch, so a fresh scene's first call sees frame 1 (when not
            // held). Steps are therefore keyed from 1 upward.
            ++this.frame;
        }
        // Each case sets tickCount on every call and then schedules its steps by frame number. The
        // end check below uses the length of whichever event ran last.
        switch (event) {
        case 0:
            // The last step is keyed at 160. At frame 161 the check below (frame >= tickCount)
            // ends the scene and calls changeLevel(1, 0).
            this.tickCount = 161;
            Player2.moveSpeed = 2;
            this.issueOrder(0, 5, 2, 0, 1, 2);
            this.assignOrder(5, 2, 0, 0, 2);
            this.issueOrder(20, 25, 2, 0, 1, 3);
            this.assignOrder(25, 2, 0, 0, 3);
            this.showSpeechFor(26, 0, this.npcs[0], false);
            this.assignOrder(32, 2, 0, 0, 0);
            this.placeUnitAt(41, this.npcs[3], 100, 244, 0);
            this.showSpeechFor(55, 1, this.npcs[3], false);
            this.assignOrder(55, 2, 0, 0, 1);
            this.assignOrder(55, 2, 1, 0, 1);
            this.issueOrder(55, 82, 2, 3, 1, 0);
            this.assignOrder(82, 2, 3, 0, 0);
            this.showSpeechFor(90, 2, this.npcs[3], false);
            this.showSpeechFor(91, 3, this.npcs[0], false);
            this.showSpeechFor(92, 4, this.npcs[3], false);
            this.showSpeechFor(93, 5, this.npcs[0], false);
            this.assignOrder(93, 2, 0, 0, 3);
            this.assignOrder(93, 2, 1, 0, 2);
            // Uses actors[activeIndex2[0]], the unit in the first party position, rather than
            // actors[0].
            this.placeUnitAt(100, this.actors[BattleScreen.activeIndex2[0]], 124, 244, 0);
            this.showSpeechFor(110, 6, this.actors[BattleScreen.activeIndex2[0]], false);
            this.assignOrder(110, 2, 0, 0, 1);
            this.assignOrder(110, 2, 1, 0, 1);
            this.assignOrder(110, 2, 3, 0, 1);
            this.issueOrder(110, 137, 0, BattleScreen.activeIndex2[0], 1, 0);
            this.assignOrder(137, 0, BattleScreen.activeIndex2[0], 0, 0);
            this.assignOrder(137, 2, 3, 0, 0);
            this.showSpeechFor(138, 7, this.actors[BattleScreen.activeIndex2[0]], false);
            this.showSpeechFor(139, 8, this.npcs[0], false);
            this.showSpeechFor(140, 9, this.npcs[1], false);
            this.assignOrder(140, 2, 0, 0, 3);
            this.assignOrder(140, 2, 1, 0, 2);
            this.assignOrder(145, 2, 0, 0, 1);
            this.assignOrder(145, 2, 1, 0, 1);
            this.showSpeechFor(145, 10, this.npcs[0], false);
            this.showSpeechFor(146, 11, this.npcs[2], false);
            this.assignOrder(146, 2, 2, 0, 2);
            this.showSpeechFor(147, 12, this.npcs[0], false);
            this.assignOrder(147, 2, 2, 0, 1);
            this.showSpeechFor(148, 13, this.actors[BattleScreen.activeIndex2[0]], false);
            this.showSpeechFor(149, 14, this.npcs[0], false);
            this.assignOrder(149, 2, 0, 0, 3);
            this.assignOrder(149, 2, 1, 0, 2);
            this.showSpeechFor(150, 15, this.npcs[1], false);
            this.assignOrder(151, 2, 1, 0, 1);
            this.assignOrder(151, 2, 0, 0, 1);
            this.showSpeechFor(160, 16, this.npcs[0], false);
            break;
        case 1:
            this.tickCount = 2;
            this.showTextAt(1, 0, "\u63d0\u793a", false);
            // Tied to the single frame value 1. The slot is built as {1, 20, 0, 0} and goes to the
            // first party member's own slots.
            if (this.frame == 1) {
                final byte[] slot = new byte[4];
                slot[0] = 1;
                slot[1] = 20;
                ItemUtil.addToFreeSlot(slot, this.actors[BattleScreen.activeIndex2[0]].slots);
            }
            break;
        case 2:
            this.tickCount = 3;
            this.showSpeechFor(1, 1, this.npcs[0], false);
            this.showSpeechFor(2, 2, this.actors[0], false);
            this.showSpeechFor(3, 3, this.npcs[0], false);
            break;
        case 3:
            this.tickCount = 19;
            this.showSpeechFor(1, 5, this.npcs[1], false);
            this.showSpeechFor(2, 6, this.actors[0], false);
            this.showSpeechFor(3, 7, this.npcs[1], false);
            this.showMessage(4, "\u83b7\u5f97\u519b\u8d3950\u4e24");
            // The reward is applied on frame 5, one frame after the showMessage keyed at 4.
            if (this.frame == 5) {
                BattleScreen.side += 50;
            }
            this.showSpeechFor(17, 8, this.npcs[1], false);
            this.showSpeechFor(18, 9, this.actors[0], false);
            break;
        case 4:
            this.tickCount = 16;
            this.showSpeechFor(1, 11, this.actors[0], false);
            this.showSpeechFor(2, 12, this.npcs[2], false);
            this.showMessage(3, "\u83b7\u5f97\u780d\u67f4\u5200");
            if (this.frame == 4) {
                // This byte[5] becomes {1, 0, 1, 0, 0} and is added to ItemUtil.items, not to an
                // actor's slots.
                final byte[] slot2 = new byte[5];
                slot2[0] = 1;
                slot2[2] = 1;
                ItemUtil.addToFreeSlot(slot2, ItemUtil.items);
            }
            this.showSpeechFor(15, 13, this.npcs[2], false);
            break;
        case 5:
            this.tickCount = 29;
            this.showSpeechFor(1, 14, this.npcs[2], false);
            this.showMessage(2, "\u83b7\u5f97\u72d7\u4e0d\u7406\u5305");
            // This array is {1, 0, 1}. The second reward at frame 16 uses {1, 3, 1}, and both go
            // to ItemUtil.effects.
            if (this.frame == 3) {
                final byte[] slot2 = new byte[3];
                slot2[0] = 1;
                slot2[2] = 1;
                ItemUtil.addToFreeSlot(slot2, ItemUtil.effects);
            }
            this.showMessage(15, "\u83b7\u5f97\u5c71\u897f\u6c7e\u9152");
            if (this.frame == 16) {
                ItemUtil.addToFreeSlot(new byte[]{1, 3, 1}, ItemUtil.effects);
            }
            this.showSpeechFor(28, 15, this.npcs[2], false);
            break;
        case 6:
            this.tickCount = 3;
            this.showSpeechFor(1, 17, this.npcs[0], false);
            this.showSpeechFor(2, 18, this.actors[0], false);
            break;
        case 7:
            this.tickCount = 12;
            Player2.moveSpeed = 2;
            this.showSpeechFor(1, 0, this.npcs[0], false);
            this.issueOrder(1, 10, 2, 0, 1, 1);
            this.issueOrder(1, 10, 2, 1, 1, 1);
            this.assignOrder(10, 2, 0, 0, 1);
            this.assignOrder(10, 2, 1, 0, 1);
            // (-100, -100) is the position these scenes give a unit once it has walked off. It is
            // reused at the end of events 8, 10, 11, 15, 17, 18 and 32.
            this.placeUnitAt(11, this.npcs[0], -100, -100, 0);
            this.placeUnitAt(11, this.npcs[1], -100, -100, 0);
            break;
        case 8:
            this.tickCount = 76;
            Player2.moveSpeed = 2;
            this.assignOrder(1, 0, 0, 0, 0);
            this.alignUnit(1, 22, 1, 336);
            this.assignOrder(22, 0, 0, 0, 0);
            // The arguments are recomputed on every call from actor 0's current position. With
            // actor 0 at (100, 200), the two npcs land at (84, 192) and (116, 192).
            this.placeUnitAt(22, this.npcs[0], this.actors[0].posX - 16, this.actors[0].posY - 8, 0);
            this.placeUnitAt(22, this.npcs[1], this.actors[0].posX + 16, this.actors[0].posY - 8, 0);
            this.issueOrder(22, 27, 2, 0, 1, 0);
            this.issueOrder(22, 27, 2, 1, 1, 0);
            this.assignOrder(27, 2, 0, 0, 0);
            this.assignOrder(27, 2, 1, 0, 0);
            this.showSpeechFor(30, 1, this.npcs[2], false);
            this.showSpeechFor(31, 2, this.npcs[0], false);
            this.showSpeechFor(32, 3, this.npcs[2], false);
            this.showSpeechFor(33, 4, this.npcs[0], false);
            this.showSpeechFor(34, 5, this.npcs[1], false);
            this.showSpeechFor(35, 6, this.npcs[2], false);
            this.showSpeechFor(36, 7, this.npcs[0], false);
            this.assignOrder(37, 2, 0, 0, 1);
            this.assignOrder(37, 2, 1, 0, 1);
            this.showSpeechFor(37, 8, this.actors[0], false);
            this.showSpeechFor(38, 9, this.npcs[0], false);
            this.showSpeechFor(39, 10, this.npcs[1], false);
            this.issueOrder(40, 45, 2, 1, 1, 1);
            this.assignOrder(45, 2, 1, 0, 1);
            this.placeUnitAt(46, this.npcs[1], -100, -100, 0);
            this.showMessage(47, "\u5434\u7528\u52a0\u5165\u961f\u4f0d\uff01");
            if (this.frame == 48) {
                // unitCount is raised to 2 before the item is given to actors[activeIndex2[1]].
                // activeIndex2 must already have a second entry here.
                BattleScreen.unitCount = 2;
                final byte[] slot3 = new byte[4];
                slot3[0] = 1;
                // The slot is {1, 0, 0, 0}.
                ItemUtil.addToFreeSlot(slot3, this.actors[BattleScreen.activeIndex2[1]].slots);
            }
            this.assignOrder(60, 2, 0, 0, 0);
            this.showSpeechFor(61, 11, this.npcs[2], false);
            this.assignOrder(62, 2, 0, 0, 1);
            this.showMessage(62, "\u83b7\u5f97\u519b\u8d39200\u4e24\uff01");
            // One frame after the message at 62. side grows by 200 on top of any earlier rewards.
            if (this.frame == 63) {
                BattleScreen.side += 200;
            }
            this.showTextAt(75, 13, "\u63d0\u793a", false);
            break;
        case 9:
            this.tickCount = 200;
            Player2.moveSpeed = 2;
            this.alignUnit(1, 14, 1, 56);
            this.assignOrder(14, 0, 0, 0, 0);
            this.placeUnitAt(15, this.npcs[0], this.actors[0].posX - 4, this.actors[0].posY, 2);
            this.issueOrder(15, 22, 2, 0, 1, 2);
            this.assignOrder(22, 2, 0, 0, 0);
            this.showSpeechFor(25, 0, this.npcs[0], false);
            this.showSpeechFor(26, 1, this.npcs[1], false);
            // The argument is frame - 30, so it is negative before frame 30. Frame 30 gives 0 and
            // frame 52 gives 22.
            this.drawOverlay(this.frame - 30);
            // The battle setup sits 22 overlay steps after the overlay starts. Events 14, 20, 26,
            // 29 and 33 use the same spacing (67 - 45, 45 - 23, 24 - 2, 65 - 43), while event 19
            // uses 24 - 1 = 23.
            if (this.frame == 52) {
                this.enemyCount = 1;
                // battleMap and enemyCount are both set before resetGame() is called. Here one map
                // row matches the single configureUnit index 0, although animTable still gets
                // three rows.
                final byte[][] arr4 = new byte[1][];
                final byte[] array9 = new byte[3];
                array9[0] = 3;
                array9[1] = 10;
                arr4[0] = array9;
                BattleScreen.battleMap = arr4;
                // Runs after battleMap is replaced and before any configureUnit or buildAnimation
                // call. Keep this order when editing battle setups.
                this.resetGame();
                this.configureUnit(0, 1, 20, 15, 85, 0, 55, 500, 100, 300, "\u5978\u7ec6");
                this.buildAnimation(0, 20, 20, 20);
                // The rows come out as {1, 6, 8, 2, 0}, {1, 5, 8, 2, 0} and {1, 15, 1}.
                final byte[][] arr5 = new byte[3][];
                final byte[] array10 = new byte[5];
                array10[0] = 1;
                array10[1] = 6;
                array10[2] = 8;
                array10[3] = 2;
                arr5[0] = array10;
                final byte[] array11 = new byte[5];
                array11[0] = 1;
                array11[1] = 5;
                array11[2] = 8;
                array11[3] = 2;
                arr5[1] = array11;
                arr5[2] = new byte[]{1, 15, 1};
                BattleScreen.animTable = arr5;
            }
            break;
        case 10:
            this.tickCount = 21;
            Player2.moveSpeed = 2;
            this.placeUnitAt(1, this.npcs[1], -100, -100, 2);
            this.placeUnitAt(2, this.npcs[0], this.actors[0].posX - 4, this.actors[0].posY, 2);
            this.issueOrder(2, 9, 2, 0, 1, 2);
            this.assignOrder(9, 2, 0, 0, 0);
            this.showSpeechFor(10, 3, this.npcs[0], false);
            this.showSpeechFor(11, 4, this.actors[0], false);
            this.issueOrder(12, 19, 2, 0, 1, 3);
            this.assignOrder(19, 2, 0, 0, 3);
            this.placeUnitAt(20, this.npcs[0], -100, -100, 2);
            break;
        case 11:
            this.tickCount = 62;
            Player2.moveSpeed = 2;
            this.alignUnit(1, 22, 1, 336);
            this.assignOrder(22, 0, 0, 0, 0);
            this.placeUnitAt(22, this.npcs[1], this.actors[0].posX + 16, this.actors[0].posY - 8, 0);
            this.issueOrder(22, 27, 2, 1, 1, 0);
            this.assignOrder(27, 2, 1, 0, 2);
            this.showSpeechFor(30, 28, this.actors[0], false);
            this.showSpeechFor(31, 29, this.npcs[0], false);
            this.assignOrder(32, 2, 0, 0, 0);
            this.assignOrder(32, 2, 1, 0, 0);
            this.showSpeechFor(35, 30, this.npcs[0], false);
            this.showSpeechFor(36, 31, this.npcs[2], false);
            this.showSpeechFor(37, 32, this.npcs[0], false);
            this.showSpeechFor(38, 33, this.npcs[2], false);
            this.showMessage(40, "\u83b7\u5f97\u5b9d\u7269\u5b9d\u8272\u65d7");
            if (this.frame == 41) {
                ItemUtil.addToFreeSlot(new byte[]{1, 3}, ItemUtil.slots);
            }
            this.issueOrder(55, 60, 2, 0, 1, 1);
            this.issueOrder(55, 60, 2, 1, 1, 1);
            this.assignOrder(60, 2, 0, 0, 1);
            this.assignOrder(60, 2, 1, 0, 1);
            this.placeUnitAt(61, this.npcs[0], -100, -100, 2);
            this.placeUnitAt(61, this.npcs[1], -100, -100, 2);
            break;
        case 12:
            this.tickCount = 45;
            Player2.moveSpeed = 2;
            this.issueOrder(1, 30, 0, 0, 1, 0);
            this.assignOrder(30, 0, 0, 0, 0);
            this.placeUnitAt(32, this.npcs[0], this.actors[0].posX - 8, this.actors[0].posY - 8, 0);
            this.placeUnitAt(32, this.npcs[6], this.actors[0].posX + 8, this.actors[0].posY - 8, 0);
            this.issueOrder(32, 41, 2, 0, 1, 0);
            this.issueOrder(32, 41, 2, 6, 1, 0);
            this.assignOrder(41, 2, 0, 0, 1);
            this.assignOrder(41, 2, 6, 0, 1);
            this.showSpeechFor(42, 25, this.npcs[0], false);
            this.showSpeechFor(43, 26, this.actors[0], false);
            break;
        case 13:
            this.tickCount = 37;
            Player2.moveSpeed = 2;
            this.showSpeechFor(1, 17, this.npcs[0], false);
            this.showSpeechFor(2, 18, this.npcs[1], false);
            this.showSpeechFor(3, 19, this.actors[0], false);
            this.showSpeechFor(4, 20, this.npcs[3], false);
            this.showSpeechFor(5, 21, this.npcs[0], false);
            this.showSpeechFor(6, 22, this.npcs[1], false);
            this.showSpeechFor(7, 23, this.actors[0], false);
            this.showSpeechFor(8, 24, this.npcs[1], false);
            this.showSpeechFor(9, 25, this.npcs[0], false);
            this.showSpeechFor(10, 26, this.npcs[1], false);
            this.showSpeechFor(11, 27, this.npcs[0], false);
            this.showSpeechFor(12, 28, this.npcs[1], false);
            this.showSpeechFor(13, 29, this.npcs[0], false);
            this.showSpeechFor(14, 30, this.npcs[1], false);
            this.showSpeechFor(15, 31, this.npcs[0], false);
            this.showSpeechFor(16, 32, this.npcs[3], false);
            this.showMessage(20, "\u674e\u9035\u52a0\u5165\u961f\u4f0d\uff01");
            if (this.frame == 22) {
                // arr6 starts as zeros, so the result is {0, 1, 2}. Party position n now maps to
                // actors[n].
                final byte[] arr6 = new byte[3];
                arr6[1] = 1;
                arr6[2] = 2;
                BattleScreen.activeIndex2 = arr6;
                BattleScreen.unitCount = 3;
                final byte[] slot4 = new byte[4];
                slot4[0] = 1;
                slot4[1] = 16;
                // After the swap above, activeIndex2[1] is 1, so this targets actors[1].
                ItemUtil.addToFreeSlot(slot4, this.actors[BattleScreen.activeIndex2[1]].slots);
                // The level is set before refreshStats() so the refresh sees level 10.
                this.actors[BattleScreen.activeIndex2[1]].level = 10;
                this.actors[BattleScreen.activeIndex2[1]].refreshStats();
            }
            break;
        case 14:
            this.tickCount = 200;
            Player2.moveSpeed = 2;
            this.issueOrder(1, 26, 0, 0, 1, 0);
            this.assignOrder(26, 0, 0, 0, 0);
            this.placeUnitAt(28, this.npcs[0], this.actors[0].posX - 4, this.actors[0].posY, 0);
            this.placeUnitAt(28, this.npcs[1], this.actors[0].posX + 4, this.actors[0].posY, 0);
            this.issueOrder(28, 35, 2, 0, 1, 2);
            this.issueOrder(28, 35, 2, 1, 1, 3);
            this.assignOrder(35, 2, 0, 0, 0);
            this.assignOrder(35, 2, 1, 0, 0);
            this.showSpeechFor(40, 0, this.actors[0], false);
            this.showSpeechFor(41, 1, this.npcs[0], false);
            this.showSpeechFor(42, 2, this.npcs[1], false);
            this.drawOverlay(this.frame - 45);
            if (this.frame == 67) {
                this.enemyCount = 3;
                // Three map rows pair with configureUnit and buildAnimation indices 0, 1 and 2.
                final byte[][] arr4 = new byte[3][];
                final byte[] array9 = new byte[3];
                array9[0] = 1;
                array9[1] = 10;
                arr4[0] = array9;
                final byte[] array10 = new byte[3];
                array10[0] = 1;
                array10[1] = 50;
                arr4[1] = array10;
                final byte[] array11 = new byte[3];
                array11[0] = 1;
                array11[1] = 10;
                arr4[2] = array11;
                BattleScreen.battleMap = arr4;
                this.resetGame();
                this.configureUnit(0, 0, 30, 0, 75, 5, 40, 200, 200, 300, "\u5c0f\u8770\u86c7");
                this.configureUnit(1, 2, 30, 25, 65, 0, 20, 400, 200, 400, "\u706b\u70bc\u86c7");
                this.configureUnit(2, 0, 30, 0, 75, 5, 40, 200, 200, 300, "\u5c0f\u8770\u86c7");
                this.buildAnimation(0, 16, 16, 17);
                this.buildAnimation(1, 12, 12, 25);
                this.buildAnimation(2, 17, 16, 17);
                // The first row is built as {1, 0, 18, 2, 0}.
                final byte[][] arr5 = new byte[3][];
                final byte[] array12 = new byte[5];
                array12[0] = 1;
                array12[2] = 18;
                array12[3] = 2;
                arr5[0] = array12;
                arr5[1] = new byte[]{1, 24, 1};
                arr5[2] = new byte[]{1, 6, 1};
                BattleScreen.animTable = arr5;
            }
            break;
        case 15:
            this.tickCount = 21;
            Player2.moveSpeed = 2;
            this.placeUnitAt(1, this.npcs[2], -100, -100, 2);
            this.placeUnitAt(2, this.npcs[0], this.actors[0].posX - 4, this.actors[0].posY, 2);
            this.issueOrder(2, 9, 2, 0, 1, 2);
            this.assignOrder(9, 2, 0, 0, 0);
            this.showSpeechFor(10, 3, this.npcs[0], false);
            this.issueOrder(12, 19, 2, 0, 1, 3);
            this.assignOrder(19, 2, 0, 0, 3);
            this.placeUnitAt(20, this.npcs[0], -100, -100, 2);
            break;
        case 16:
            this.tickCount = 3;
            this.showSpeechFor(1, 28, this.actors[0], false);
            this.showSpeechFor(2, 29, this.npcs[0], false);
            break;
        case 17:
            this.tickCount = 26;
            Player2.moveSpeed = 2;
            this.assignOrder(1, 0, 0, 0, 0);
            this.placeUnitAt(2, this.npcs[1], this.actors[0].posX, this.actors[0].posY - 4, 0);
            this.issueOrder(2, 12, 2, 1, 1, 0);
            this.assignOrder(12, 2, 1, 0, 1);
            this.showSpeechFor(13, 0, this.npcs[1], false);
            this.issueOrder(14, 24, 2, 1, 1, 1);
            this.assignOrder(24, 2, 1, 0, 1);
            this.placeUnitAt(24, this.npcs[1], -100, -100, 3);
            break;
        case 18:
            this.tickCount = 48;
            Player2.moveSpeed = 2;
            this.alignUnit(1, 18, 1, 632);
            this.assignOrder(18, 0, 0, 0, 1);
            this.placeUnitAt(18, this.npcs[1], this.actors[0].posX - 4, this.actors[0].posY, 2);
            this.issueOrder(18, 25, 2, 1, 1, 2);
            this.assignOrder(25, 2, 1, 0, 1);
            this.showSpeechFor(30, 1, this.npcs[0], false);
            this.showSpeechFor(31, 2, this.npcs[1], false);
            this.showSpeechFor(32, 3, this.npcs[0], false);
            this.showSpeechFor(33, 4, this.npcs[1], false);
            this.showSpeechFor(34, 5, this.npcs[0], false);
            this.showSpeechFor(35, 6, this.npcs[1], false);
            this.showSpeechFor(36, 7, this.npcs[0], false);
            this.showSpeechFor(37, 8, this.npcs[1], false);
            this.showSpeechFor(38, 9, this.npcs[0], false);
            this.showSpeechFor(39, 10, this.npcs[1], false);
            this.issueOrder(40, 47, 2, 1, 1, 3);
            this.assignOrder(47, 2, 1, 0, 3);
            this.placeUnitAt(47, this.npcs[1], -100, -100, 3);
            break;
        case 19:
            this.tickCount = 200;
            Player2.moveSpeed = 2;
            this.drawOverlay(this.frame - 1);
            if (this.frame == 24) {
                this.enemyCount = 3;
                final byte[][] arr4 = new byte[3][];
                final byte[] array9 = new byte[3];
                array9[0] = 3;
                array9[1] = 30;
                arr4[0] = array9;
                final byte[] array10 = new byte[3];
                array10[0] = 13;
                array10[1] = 10;
                arr4[1] = array10;
                final byte[] array11 = new byte[3];
                array11[0] = 3;
                array11[1] = 30;
                arr4[2] = array11;
                BattleScreen.battleMap = arr4;
                this.resetGame();
                this.configureUnit(0, 1, 70, 80, 80, 0, 20, 999, 0, 0, "\u536b\u5175");
                this.configureUnit(1, 0, 90, 80, 80, 0, 20, 999, 0, 0, "\u5468\u6602");
                this.configureUnit(2, 1, 70, 80, 80, 0, 20, 999, 0, 0, "\u536b\u5175");
                this.buildAnimation(0, 22, 22, 22);
                this.buildAnimation(1, 19, 18, 17);
                this.buildAnimation(2, 22, 22, 22);
                // This toggles rather than sets the flag, so hitting this step twice leaves it
                // back where it was.
                this.initialized = !this.initialized;
                // The same three-row shape as in the other setups, written inline: {1, 25, 1}, {1,
                // 27, 1} and {1, 29, 1}.
                BattleScreen.animTable = new byte[][]{new byte[]{1, 25, 1}, new byte[]{1, 27, 1}, new byte[]{1, 29, 1}};
            }
            break;
        case 20:
            this.tickCount = 200;
            Player2.moveSpeed = 2;
            this.assignOrder(1, 2, 0, 0, 1);
            // Cleared on the single frame value 1.
            if (this.frame == 1) {
                this.animating = false;
            }
            this.assignOrder(2, 0, 0, 0, 0);
            // Frames 2 through 9 set spawns[0] to spawns[7], one row per frame. spawns needs at
            // least 8 rows, each at least 4 long.
            if (this.frame >= 2 && this.frame <= 9) {
                TileMap.spawns[this.frame - 2][3] = 1;
            }
            this.assignOrder(11, 2, 0, 0, 2);
            this.assignOrder(14, 2, 0, 0, 3);
            this.assignOrder(17, 2, 0, 0, 0);
            this.assignOrder(20, 2, 0, 0, 1);
            this.showSpeechFor(21, 11, this.npcs[0], false);
            this.showSpeechFor(22, 12, this.npcs[1], false);
            this.drawOverlay(this.frame - 23);
            if (this.frame == 45) {
                this.enemyCount = 3;
                final byte[][] arr4 = new byte[3][];
                final byte[] array9 = new byte[3];
                array9[0] = 3;
                array9[1] = 30;
                arr4[0] = array9;
                final byte[] array10 = new byte[3];
                array10[0] = 13;
                array10[1] = 10;
                arr4[1] = array10;
                final byte[] array11 = new byte[3];
                array11[0] = 3;
                array11[1] = 30;
                arr4[2] = array11;
                BattleScreen.battleMap = arr4;
                this.resetGame();
                // Same map as event 19, but the units are configured with different numbers.
                this.configureUnit(0, 1, 70, 0, 60, 0, 20, 599, 800, 333, "\u536b\u5175");
                this.configureUnit(1, 0, 90, 25, 80, 0, 20, 799, 800, 334, "\u5468\u6602");
                this.configureUnit(2, 1, 70, 0, 60, 0, 20, 599, 800, 333, "\u536b\u5175");
                this.buildAnimation(0, 20, 21, 22);
                this.buildAnimation(1, 16, 18, 17);
                this.buildAnimation(2, 20, 21, 22);
                // These assignments come after configureUnit, resetGame and buildAnimation in this
                // method. Whatever those calls set, these stats and maxHp values are the ones left
                // in cachedItems[0..2].
                this.cachedItems[0].stats = new byte[]{5, 5, 5, 1};
                this.cachedItems[1].stats = new byte[]{5, 5, 5, 1};
                this.cachedItems[2].stats = new byte[]{5, 5, 5, 1};
                this.cachedItems[0].maxHp = 500;
                this.cachedItems[1].maxHp = 500;
                this.cachedItems[2].maxHp = 500;
                // Rows {1, 1, 25, 2, 0}, {1, 2, 25, 2, 0} and {1, 25, 1}.
                final byte[][] arr5 = new byte[3][];
                final byte[] array12 = new byte[5];
                array12[0] = 1;
                array12[1] = 1;
                array12[2] = 25;
                array12[3] = 2;
                arr5[0] = array12;
                final byte[] array13 = new byte[5];
                array13[0] = 1;
                array13[1] = 2;
                array13[2] = 25;
                array13[3] = 2;
                arr5[1] = array13;
                arr5[2] = new byte[]{1, 25, 1};
                BattleScreen.animTable = arr5;
            }
            break;
        case 21:
            this.tickCount = 21;
            this.showSpeechFor(1, 13, this.npcs[1], false);
            this.showSpeechFor(2, 14, this.actors[0], false);
            this.showSpeechFor(3, 16, this.actors[0], false);
            this.showMessage(4, "\u83b7\u5f97\u5b9d\u7269\u674f\u9ec4\u65d7");
            if (this.frame == 5) {
                ItemUtil.addToFreeSlot(new byte[]{1, 1}, ItemUtil.slots);
            }
            break;
        case 22:
            this.tickCount = 3;
            this.showSpeechFor(1, 30, this.actors[0], false);
            this.showSpeechFor(2, 31, this.npcs[0], false);
            break;
        case 23:
            this.tickCount = 11;
            this.showSpeechFor(1, 33, this.npcs[0], false);
            this.showSpeechFor(2, 34, this.actors[0], false);
            this.showSpeechFor(3, 35, this.npcs[3], false);
            this.showSpeechFor(4, 36, this.npcs[1], false);
            this.showSpeechFor(5, 37, this.npcs[0], false);
            this.showSpeechFor(6, 38, this.npcs[1], false);
            this.showSpeechFor(7, 39, this.npcs[0], false);
            this.showSpeechFor(8, 40, this.npcs[1], false);
            this.showSpeechFor(9, 41, this.npcs[0], false);
            this.showSpeechFor(10, 42, this.npcs[3], false);
            break;
        case 24:
            this.tickCount = 6;
            this.showSpeechFor(1, 0, this.actors[0], false);
            this.showSpeechFor(2, 1, this.npcs[0], false);
            this.showSpeechFor(3, 2, this.actors[0], false);
            this.showSpeechFor(4, 3, this.npcs[0], false);
            this.showSpeechFor(5, 4, this.actors[0], false);
            break;
        case 25:
            this.tickCount = 4;
            this.showSpeechFor(1, 5, this.actors[0], false);
            this.showSpeechFor(2, 6, this.npcs[1], false);
            this.showSpeechFor(3, 7, this.actors[0], false);
            break;
        case 26:
            this.tickCount = 200;
            this.showSpeechFor(1, 0, this.actors[0], false);
            this.assignOrder(1, 0, 0, 0, 0);
            this.drawOverlay(this.frame - 2);
            if (this.frame == 24) {
                this.enemyCount = 3;
                // The map rows are {0, 35, 0}, {0, 55, 0} and {0, 35, 0}. Only index 1 is set.
                final byte[][] arr4 = new byte[3][];
                final byte[] array9 = new byte[3];
                array9[1] = 35;
                arr4[0] = array9;
                final byte[] array10 = new byte[3];
                array10[1] = 55;
                arr4[1] = array10;
                final byte[] array11 = new byte[3];
                array11[1] = 35;
                arr4[2] = array11;
                BattleScreen.battleMap = arr4;
                this.resetGame();
                this.configureUnit(0, 0, 120, 20, 78, 5, 50, 350, 1200, 333, "\u8d64\u8840\u864e");
                this.configureUnit(1, 0, 150, 50, 85, 10, 45, 800, 1200, 334, "\u767d\u864e\u738b");
                this.configureUnit(2, 0, 120, 20, 78, 5, 50, 350, 1200, 333, "\u8d64\u8840\u864e");
                this.buildAnimation(0, 20, 21, 22);
                this.buildAnimation(1, 19, 18, 17);
                this.buildAnimation(2, 20, 21, 22);
                // Each row has the form {1, n, 45, 2, 0} with n = 8, 9 and 10.
                final byte[][] arr5 = new byte[3][];
                final byte[] array12 = new byte[5];
                array12[0] = 1;
                array12[1] = 8;
                array12[2] = 45;
                array12[3] = 2;
                arr5[0] = array12;
                final byte[] array13 = new byte[5];
                array13[0] = 1;
                array13[1] = 9;
                array13[2] = 45;
                array13[3] = 2;
                arr5[1] = array13;
                final byte[] array14 = new byte[5];
                array14[0] = 1;
                array14[1] = 10;
                array14[2] = 45;
                array14[3] = 2;
                arr5[2] = array14;
                BattleScreen.animTable = arr5;
            }
            break;
        case 27:
            this.tickCount = 15;
            this.showSpeechFor(1, 1, this.actors[0], false);
            this.showSpeechFor(2, 2, this.actors[0], false);
            this.showMessage(4, "\u83b7\u5f97\u5b9d\u7269\u4e91\u5149\u5e15");
            if (this.frame == 5) {
                ItemUtil.addToFreeSlot(new byte[]{1, 5}, ItemUtil.slots);
            }
            break;
        case 28:
            this.tickCount = 6;
            this.showSpeechFor(1, 15, this.actors[0], false);
            this.showSpeechFor(2, 16, this.npcs[1], false);
            this.showSpeechFor(3, 17, this.actors[0], false);
            this.showSpeechFor(4, 18, this.npcs[1], false);
            this.showSpeechFor(5, 19, this.actors[0], false);
            break;
        case 29:
            this.tickCount = 200;
            this.showSpeechFor(1, 0, this.actors[0], false);
            this.assignOrder(1, 0, 0, 0, 0);
            this.drawOverlay(this.frame - 2);
            if (this.frame == 24) {
                this.enemyCount = 3;
                // Rows {9, 15, 0}, {9, 30, 0} and {9, 55, 0}.
                final byte[][] arr4 = new byte[3][];
                final byte[] array9 = new byte[3];
                array9[0] = 9;
                array9[1] = 15;
                arr4[0] = array9;
                final byte[] array10 = new byte[3];
                array10[0] = 9;
                array10[1] = 30;
                arr4[1] = array10;
                final byte[] array11 = new byte[3];
                array11[0] = 9;
                array11[1] = 55;
                arr4[2] = array11;
                BattleScreen.battleMap = arr4;
                this.resetGame();
                this.configureUnit(0, 2, 45, 15, 70, 5, 35, 600, 2000, 1000, "\u571f\u5996\u9053");
                this.configureUnit(1, 2, 45, 15, 70, 5, 35, 600, 2000, 1000, "\u706b\u5996\u9053");
                this.configureUnit(2, 2, 45, 15, 70, 5, 35, 600, 2000, 500, "\u6c34\u5996\u9053");
                this.buildAnimation(0, 9, 10, 11);
                this.buildAnimation(1, 1, 2, 3);
                this.buildAnimation(2, 7, 15, 25);
                // Each row has the form {1, n, 55, 2, 0} with n = 5, 6 and 7.
                final byte[][] arr5 = new byte[3][];
                final byte[] array12 = new byte[5];
                array12[0] = 1;
                array12[1] = 5;
                array12[2] = 55;
                array12[3] = 2;
                arr5[0] = array12;
                final byte[] array13 = new byte[5];
                array13[0] = 1;
                array13[1] = 6;
                array13[2] = 55;
                array13[3] = 2;
                arr5[1] = array13;
                final byte[] array14 = new byte[5];
                array14[0] = 1;
                array14[1] = 7;
                array14[2] = 55;
                array14[3] = 2;
                arr5[2] = array14;
                BattleScreen.animTable = arr5;
            }
            break;
        case 30:
            this.tickCount = 15;
            this.showSpeechFor(1, 1, this.actors[0], false);
            this.showMessage(3, "\u83b7\u5f97\u5b9d\u7269\u67f4\u80e1\u8349");
            if (this.frame == 5) {
                ItemUtil.addToFreeSlot(new byte[]{1, 4}, ItemUtil.slots);
            }
            break;
        case 31:
            this.tickCount = 2;
            this.showSpeechFor(1, 20, this.npcs[0], false);
            break;
        case 32:
            this.tickCount = 26;
            Player2.moveSpeed = 2;
            this.assignOrder(1, 0, 0, 0, 2);
            this.placeUnitAt(2, this.npcs[0], this.actors[0].posX, this.actors[0].posY - 4, 0);
            this.issueOrder(2, 12, 2, 0, 1, 0);
            this.assignOrder(12, 2, 0, 0, 2);
            this.showSpeechFor(13, 0, this.npcs[0], false);
            this.issueOrder(14, 24, 2, 0, 1, 1);
            this.assignOrder(24, 2, 0, 0, 1);
            this.placeUnitAt(24, this.npcs[0], -100, -100, 3);
            break;
        case 33:
            this.tickCount = 100;
            Player2.moveSpeed = 2;
            this.assignOrder(1, 0, 0, 0, 2);
            this.showSpeechFor(2, 1, this.actors[0], false);
            if (this.frame == 5) {
                // Sets spawns[0] to spawns[4] in a single frame, where event 20 spreads its rows
                // over eight frames.
                for (int i = 0; i < 5; ++i) {
                    TileMap.spawns[i][3] = 1;
                }
            }
            this.showSpeechFor(15, 2, this.npcs[0], false);
            this.showSpeechFor(16, 3, this.npcs[2], false);
            // Runs for 19 frames, 20 through 38. The seventh argument is (frame - 20) * 20, going
            // 0, 20, ... up to 360 at frame 38.
            if (this.frame >= 20 && this.frame <= 38) {
                // The 400 x 400 box is placed so its centre is the screen centre: camera origin
                // plus half the screen size, minus half the box size (200).
                SpriteDrawer.addShape((byte) 2, TileMap.cameraX - 200 + TileMap.screenWidth / 2, TileMap.cameraY - 200 + TileMap.screenHeight / 2, 400, 400, 0, (this.frame - 20) * 20, true, 20, 0, 4000);
            }
            // Frames 38 to 40. Frame 38 overlaps the last frame of the shape above.
            if (this.frame >= 38 && this.frame <= 40) {
                // The rectangle extends 50 px past every screen edge: origin at camera - 50, and
                // size screen + 100.
                SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX - 50, TileMap.cameraY - 50, TileMap.screenWidth + 100, TileMap.screenHeight + 100, true, 20, 0, 4000);
                // Repositions everyone on the one frame in the middle of the covering rectangle.
                // The jump happens while the rectangle is drawn.
                if (this.frame == 39) {
                    // Touches npcs[0] to npcs[6], so npcs must hold at least 7 entries. Event 12
                    // also uses npcs[6].
                    this.actors[0].posX = 424;
                    this.actors[0].posY = 342;
                    final FrameData player2 = this.npcs[1];
                    final FrameData npc = this.npcs[0];
                    // The chained assignments give direction 0 to actor 0, npcs[0] and npcs[1],
                    // and direction 1 to npcs[2] through npcs[6].
                    this.actors[0].direction = 0;
                    npc.direction = 0;
                    player2.direction = 0;
                    // npcs[0] and npcs[1] end up 8 px either side of actor 0's x (424) and 26 px
                    // below it (342 to 368). npcs[2] to npcs[6] stand in a row at y 304, 16 px
                    // apart from x 392 to 456.
                    this.npcs[0].posX = 416;
                    this.npcs[0].posY = 368;
                    this.npcs[1].posX = 432;
                    this.npcs[1].posY = 368;
                    this.npcs[2].posX = 424;
                    this.npcs[2].posY = 304;
                    this.npcs[3].posX = 408;
                    this.npcs[3].posY = 304;
                    this.npcs[4].posX = 440;
                    this.npcs[4].posY = 304;
                    this.npcs[5].posX = 456;
                    this.npcs[5].posY = 304;
                    this.npcs[6].posX = 392;
                    this.npcs[6].posY = 304;
                    final FrameData player3 = this.npcs[2];
                    final FrameData player4 = this.npcs[3];
                    final FrameData npc2 = this.npcs[4];
                    final FrameData npc3 = this.npcs[5];
                    final FrameData item = this.npcs[6];
                    final byte n = 1;
                    item.direction = n;
                    npc3.direction = n;
                    npc2.direction = n;
                    player4.direction = n;
                    player3.direction = n;
                }
            }
            this.showSpeechFor(41, 4, this.npcs[2], false);
            this.showSpeechFor(42, 5, this.npcs[1], false);
            this.drawOverlay(this.frame - 43);
            if (this.frame == 65) {
                this.enemyCount = 3;
                final byte[][] arr4 = new byte[3][];
                final byte[] array9 = new byte[3];
                array9[0] = 14;
                array9[1] = 10;
                arr4[0] = array9;
                final byte[] array10 = new byte[3];
                array10[0] = 13;
                array10[1] = 10;
                arr4[1] = array10;
                final byte[] array11 = new byte[3];
                array11[0] = 15;
                array11[1] = 10;
                arr4[2] = array11;
                BattleScreen.battleMap = arr4;
                this.resetGame();
                this.configureUnit(0, 1, 180, 45, 90, 20, 60, 600, 3000, 2000, "\u97e9\u5b58\u4fdd");
                this.configureUnit(1, 0, 250, 70, 85, 15, 45, 800, 3000, 1000, "\u5468\u6602");
                this.configureUnit(2, 2, 120, 30, 75, 10, 30, 400, 6000, 0, "\u7ae5\u8d2f");
                this.buildAnimation(0, 20, 21, 22);
                this.buildAnimation(1, 17, 18, 19);
                this.buildAnimation(2, 3, 7, 15);
                final byte[][] arr5 = new byte[3][];
                // Rows {1, 0, 59, 2, 0}, {1, 1, 59, 2, 0} and {1, 2, 59, 2, 0}.
                final byte[] array12 = new byte[5];
                array12[0] = 1;
                array12[2] = 59;
                array12[3] = 2;
                arr5[0] = array12;
                final byte[] array13 = new byte[5];
                array13[0] = 1;
                array13[1] = 1;
                array13[2] = 59;
                array13[3] = 2;
                arr5[1] = array13;
                final byte[] array14 = new byte[5];
                array14[0] = 1;
                array14[1] = 2;
                array14[2] = 59;
                array14[3] = 2;
                arr5[2] = array14;
                BattleScreen.animTable = arr5;
            }
            break;
        case 34:
            this.tickCount = 3;
            this.showSpeechFor(1, 6, this.npcs[1], false);
            // Speaks as actors[1] where most scenes use actors[0]. This needs actors to hold at
            // least two entries.
            this.showSpeechFor(2, 7, this.actors[1], false);
            break;
        case 35:
            this.tickCount = 4;
            this.showSpeechFor(1, 43, this.npcs[0], false);
            this.showSpeechFor(2, 44, this.npcs[1], false);
            this.showTextAt(3, 45, "\u63d0\u793a", false);
            break;
        }
        // Scene finished: restore normal speed and hand over to the next level or game state.
        if (this.frame >= this.tickCount) {
            // The scenes set moveSpeed to 2. It is put back to 4 here whether or not the event
            // changed it.
            Player2.moveSpeed = 4;
            this.dirty = false;
            // frame is reset before the level or state change, so the next scene starts counting
            // from 1.
            this.frame = 0;
            // Events not listed below go to game state 7. Only event 35 sets battleOver.
            switch (event) {
            case 0: {
                changeLevel((byte) 1, (byte) 0);
                break;
            }
            case 6: {
                changeLevel((byte) 2, (byte) 1);
                break;
            }
            // Events 12 and 22 share a destination, as do 13 and 23 below.
            case 12:
            case 22: {
                changeLevel((byte) 0, (byte) 1);
                break;
            }
            case 31: {
                changeLevel((byte) 11, (byte) 16);
                break;
            }
            case 13:
            case 23: {
                changeLevel((byte) 1, (byte) 0);
                break;
            }
            case 34: {
                changeLevel((byte) 0, (byte) 11);
                break;
            }
            // The state is set before battleOver is raised.
            case 35: {
                GameCanvas.setState((byte) 15);
                BattleScreen.battleOver = true;
                break;
            }
            default: {
                GameCanvas.setState((byte) 7);
                break;
            }
            }
        }
    }
}
