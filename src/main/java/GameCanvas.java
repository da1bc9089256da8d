/*
 * Runs the game's screens as a state machine. The static byte state picks what paint draws on each
 * frame and how keyPressed reacts, and setState switches screens while zeroing the shared frame
 * counter and keeping the previous state in backState. Most drawing is queued through SpriteDrawer
 * with a layer value; drawSprites sorts that queue by depth and draws it as the last step of
 * paint, after any direct Graphics calls. Menu, shop and inventory screens read and change shared
 * arrays in ItemUtil, BattleScreen and GameData, and paint recomputes the list counts and action
 * flags that the next key press relies on. saveGame and loadGame write and read the same fields,
 * in the same order, as one record of the "shuihu" record store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * A full-screen MIDP Canvas whose constructor stores itself in the static instance field. The
 * state, frame, sound and dialogue fields are static, so other classes can change them through
 * GameCanvas without holding a reference. Screens driven by frame counters advance only as often
 * as paint runs, because they step their counters inside paint.
 */
public final class GameCanvas extends Canvas {
	// Touches the medium and large system fonts before the small one is taken.
	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		String[] introLines = { "助下，走出了光之村的结",
				"界，开始了漫长的历险征程。" };
	}

	/**
	 * Small plain system font, set on the Graphics at the start of every paint. Its height is
	 * cached once in lineHeight, and many text calls add lineHeight / 2 to line the text up
	 * against panels.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int lineHeight = font.getHeight();
	/**
	 * Starts at -2, the first boot splash. The boot chain runs -2, -1, 12 (sound prompt), 20
	 * (loading), 0 (title image) and 2 (title menu). Each step is taken through keyPressed, either
	 * by a real key or by drawBootScreen injecting KEY_NUM0.
	 */
	static byte state = -2;
	/**
	 * The state that was active before the latest setState call. Back keys in the sound, help,
	 * about, info and exit-prompt states return here. It holds one step only, because the next
	 * setState overwrites it.
	 */
	static byte backState = 0;
	/**
	 * Per-state counter zeroed by setState. Timed screens such as boot, saving, wipes, rest, chest
	 * and ending raise it once per paint. The title menu (0 to 6), the pause menu (0 to 4) and the
	 * help and about pages use it as the cursor or page index instead.
	 */
	static int frame = 0;
	/**
	 * Counts paints and is never reset in this class. Blinking text tests frameCount % 3, small
	 * bobbing tests % 2, drawBorder cycles colours with % 5, and drawTicker advances on multiples
	 * of 3.
	 */
	public static int frameCount = 0;
	/**
	 * Music-on flag. It is chosen at the start-up prompt (state 12) and toggled in the sound
	 * settings (state 4), and drawSoundSettings starts or stops music from it on every paint of
	 * that screen.
	 */
	public static boolean soundOn = true;
	/**
	 * Field and battle logic object, created in the constructor after instance is set. Money,
	 * partyOrder, selectedMember, loot and resultLines are reached through static BattleScreen
	 * fields; the rest goes through this reference.
	 */
	private BattleScreen game;
	/**
	 * Set in the constructor, so static code and other classes can reach the live canvas.
	 */
	static GameCanvas instance;
	private MusicPlayer musicPlayer;
	private byte arrowPhase;
	/**
	 * Source rectangles {x, y, width, height} inside image 73 for drawArrow. Entry 3 is the small
	 * overlay that style 2 draws on top.
	 */
	private byte[][] arrowRects;
	/**
	 * Twelve 16 by 16 cells of image 68, spread over six columns and two rows. toIconIndex returns
	 * 0 to 11, which selects one cell.
	 */
	byte[][] itemIconRects;
	/**
	 * Fourteen 16 by 16 cells of image 53. They are indexed directly by the equipment type in
	 * column 1 of an equipment row, so types must stay below 14.
	 */
	private byte[][] equipIconRects;
	private byte equipCursor;
	private byte equipCount;
	/**
	 * Whether the confirm key may act on the current list entry. Draw methods set it on each paint
	 * from the selected entry, and setState clears it. A confirm pressed before the new screen's
	 * first paint therefore finds it false.
	 */
	private static boolean actionEnabled;
	/**
	 * Selected row of the treasure list in state 46, clamped by the key handler against
	 * treasureCount.
	 */
	private byte treasureCursor;
	private byte treasureCount;
	/**
	 * Selected row in the item lists for use, buying and selling. drawItemPanel pages it in groups
	 * of 5 rows, the shop pages in groups of 4.
	 */
	byte itemCursor;
	/**
	 * Number of filled item rows, recomputed from ItemUtil.findFreeSlot on every paint of an item
	 * list. The key handlers clamp itemCursor against it.
	 */
	byte itemCount;
	private String itemWarning;
	/**
	 * Selected cell of the skill grid in drawMasteryPanel, kept between 0 and 5 by the key
	 * handler.
	 */
	byte skillCursor;
	private byte upgradeChoice;
	private byte shopChoice;
	private byte tradeChoice;
	private byte goodsCursor;
	/**
	 * Equipment rows offered by the shop, rebuilt by drawEquipmentBuyPage on every paint. The
	 * layout is {occupied flag, type, level, rarity, socket}, the same columns read from equipment
	 * rows elsewhere.
	 */
	private byte[][] goods;
	/**
	 * Nine rows {1, item id, 1} rebuilt by drawItemBuyPage on every paint. The last column is the
	 * count drawn in the list.
	 */
	private byte[][] itemGoods;
	/**
	 * Amount chosen in the quantity dialogs of states 41 and 43. It is set to 0 on entry and moved
	 * between 0 and maxQuantity with the left and right keys.
	 */
	private byte quantity;
	/**
	 * Upper bound for quantity. Paint recomputes it for states 41 and 43 before the next key press
	 * reads it.
	 */
	private byte maxQuantity;
	/**
	 * Row 0 to 3 of the hero menu in state 25. Confirm opens equipment (26), items (30), skills
	 * (31) or treasures (46), and drawHeroPanel frames the matching slot row.
	 */
	private byte menuCursor;
	private int[] borderColors;
	private byte equipChoice;
	/**
	 * Reward timer for state 44, raised on each paint. Loot entries are granted when it equals 1,
	 * 15 and 30.
	 */
	private byte rewardTick;
	/**
	 * Tick at which state 44 finishes, set from loot.length * 15 - 10 on each paint of that state.
	 */
	private byte rewardEnd;
	/**
	 * Index of the first of the two message lines shown in the dialogue box. It is set to 0 when a
	 * message is confirmed and moved by the up and down keys.
	 */
	static byte firstLine;
	/**
	 * Index into messages of the line being shown. It is read on every dialogue paint, so it must
	 * stay below messages.length.
	 */
	static short messageId;
	/**
	 * Number of 12-character lines the current message wraps into. drawDialogue recomputes it and
	 * the scroll keys read it.
	 */
	private static byte messageLineCount;
	/**
	 * Name drawn in the top-left corner of the dialogue box.
	 */
	static String speakerName;
	/**
	 * Raised by the confirm key in states 10 and 24. The next drawDialogue paint chooses the
	 * follow-up state and lowers it.
	 */
	private static boolean messageClosed = false;
	/**
	 * Characters per dialogue line. Wrapping counts characters, not pixel widths.
	 */
	private static int charsPerLine = 12;
	private static int messageColor;
	/**
	 * Current dialogue script, replaced as a whole by loadDialogue.
	 */
	private static String[] messages;
	/**
	 * Cell size of the tile wipes in shrinkScreen and revealScreen. Both divide the screen size by
	 * it; with 16 the grid is 21 rows by 16 columns.
	 */
	private byte wipeTileSize;
	/**
	 * Lines for the about screen, shown 13 per page by drawAbout.
	 */
	private static final String[] aboutLines = new String[] { "中国大陆地区由某某",
			"游戏公司独家发行", "Power by SAMPLESOFT", "客服电话：", "000-00000000", "客服Email:",
			"help@service.example" };
	private static String[] storyLines = new String[] { "=故事背景=", "宋朝末年朝纲混",
			"乱，奸臣当道，", "民不聊生，一群",
			"义气好汉倚梁山", "泊结帮来抗拒朝",
			"廷的苛捐杂税，", "从而引来朝廷不",
			"满。朝廷以剿寇", "为名派兵镇压，",
			"好汉们决定以力", "抗争。", "",
			"==游戏操作==", "菜单中左软键,", "中键确认,右软",
			"键取消.游戏中导", "航键上下左右,", "控制角色,左软呼",
			"出菜单,右软键返", "回, A键打开人物", "属性菜单.",
			"本游戏只支持竖", "屏触摸操作." };
	private static String[] dialogueLines = new String[] {
			"临行前请先去向李兵长询问军费一事，做好准备工作，完事之后再来找我。",
			"遵命！", "李兵长就在军营东边的营房门口。", "准备工作都做好啦？",
			"请问将军何事？", "宋哥哥让我前来询问军费一事。", "军费已经准备就绪，将军请拿好。",
			"还有一事，将军请到林教头那拿取一件趁手兵器和一些补给品，教头就在这里西边的军营门口。如果将军对日常情况还不是很了解的话请尽管问我。",
			"劳烦兵长了。",
			"人物属性中[攻]表示攻击力，直接影响到对敌人的伤害；[防]表示防御力，抵御敌人的伤害；[速]表示速度，在战斗中出手的快慢；[准]表示命中，对敌人发动普通攻击和技能攻击的成功率；[心]表示会心一击，对敌人造成会心打击的概率。",
			"林教头，李兵长让我来取一些补给。", "恩，我昨天缴获敌人的一批兵器中发现一把好刀很适合将军。",
			"请将军将兵器装备在身上。0号键可以调出选择菜单。",
			"恩，做的很好！我这里还有一些补给品，请将军收好。",
			"将军可以去找宋大哥商量下出发的事情了，如果将军对日常情况还不是很了解的话请尽管问我。",
			"每个武将都有属于自己的品性，品性不同所能使用的装备和技能也不同。[灵敏]表示武将速度，命中，会心较高；[勇猛]表示武将体力，攻击，防御较高；[睿智]表示武将技能较高。",
			"很好！现在同我回山寨！", "得令！", "宋哥哥什么时候才派我去战场啊。",
			"此次朝廷来袭一定要做好万全的准备。", "我没有打瞌睡。", "我要打起精神。",
			"昨天一战我发挥的不好，以后我要勤加练习。", "林教头的枪法如神，哪天要他教我两招。",
			"马上召集各统领到营帐内商议御敌。", "遵命！",
			"西面昆幽洞有什么发现吗？", "宋哥哥，我们已经找到了引火硝石。",
			"你们火速前往白石岭，截断济州城的粮草来源。从军营北方出出去，白石岭在这里东北方向的济州城的附近。",
			"宋大哥，军师神算，白石岭守将周昂已经逃跑，白石岭已经在我们的掌握之下。",
			"太好了！大家入营帐商议。",
			"如果补给品不够可以回山寨购买。潜入济州城一定要成功！" };
	/**
	 * Text for the help screen, paged 13 lines at a time by drawHelp.
	 */
	private static String[] helpLines = IntroText.storyLines;
	//页数
	private int pageCount;
	/**
	 * True while a notice bar is on screen. keyPressed ignores keys while it is set, and paint
	 * clears it after noticeDuration paints.
	 */
	private boolean noticeShowing;
	/**
	 * Paints since the current notice appeared. showNotice resets it, so a new notice restarts the
	 * count.
	 */
	private byte noticeTicks;
	private String noticeText;
	/**
	 * How many paints a notice stays up. It goes back to 12 when a notice closes.
	 */
	private byte noticeDuration;
	/**
	 * A nonzero value places the notice bar low in the view; showNotice sets it to 1.
	 */
	private byte noticeAtBottom;
	private boolean paused2;
	/**
	 * State to return to after a pause. showNotify and hideNotify write it when they switch to
	 * state 9.
	 */
	private byte stateBeforePause;
	/**
	 * Scroll position of drawTicker, shared by the item, treasure, skill and shop panels. Cursor
	 * moves, and entering the item and skill screens, reset it to 0 so a new description starts
	 * from its first character.
	 */
	int tickerPos;
	/**
	 * Store opened by openSave and closed at the end of saveGame or loadGame.
	 */
	private RecordStore recordStore;
	/**
	 * Whether a save record exists, as far as this canvas knows. It is read from the record's
	 * first byte, set before a write and cleared when a write fails. The title menu's first entry
	 * loads the save only when it is true.
	 */
	boolean hasSave;
	boolean restoreSave;

	/**
	 * Builds the sprite source tables and the border colour cycle, creates the music player and
	 * the BattleScreen, and switches to full-screen mode. instance is assigned before the
	 * BattleScreen is constructed, so any code reached from that constructor that reads
	 * GameCanvas.instance sees this canvas.
	 */
	public GameCanvas() {
		this.arrowRects = new byte[][] { new byte[] { 0, 0, 15, 13 },
				new byte[] { 15, 0, 13, 13 }, new byte[] { 28, 0, 12, 13 },
				new byte[] { 40, 1, 11, 11 }, };
		this.itemIconRects = new byte[][] { new byte[] { 0, 0, 16, 16 }, new byte[] {
				16, 0, 16, 16 }, new byte[] { 32, 0, 16, 16 }, new byte[] { 48,
				0, 16, 16 }, new byte[] { 64, 0, 16, 16 }, new byte[] { 0, 16,
				16, 16 }, new byte[] { 16, 16, 16, 16 }, new byte[] { 32, 16,
				16, 16 }, new byte[] { 48, 16, 16, 16 }, new byte[] { 64, 16,
				16, 16 }, new byte[] { 80, 0, 16, 16 }, new byte[] { 80, 16,
				16, 16 }, };
		this.equipIconRects = new byte[][] { new byte[] { 0, 0, 16, 16 }, new byte[] {
				16, 0, 16, 16 }, new byte[] { 32, 0, 16, 16 }, new byte[] { 48,
				0, 16, 16 }, new byte[] { 64, 0, 16, 16 }, new byte[] { 0, 16,
				16, 16 }, new byte[] { 16, 16, 16, 16 }, new byte[] { 32, 16,
				16, 16 }, new byte[] { 48, 16, 16, 16 }, new byte[] { 64, 16,
				16, 16 }, new byte[] { 0, 32, 16, 16 }, new byte[] { 16, 32,
				16, 16 }, new byte[] { 32, 32, 16, 16 }, new byte[] { 48, 32,
				16, 16 }, };
		this.borderColors = new int[] { 2484435, 1684387, 1349513, 1013098,
				1349513, 1684387 };
		this.musicPlayer = new MusicPlayer();
		this.arrowPhase = 0;
		this.wipeTileSize = 16;
		this.noticeShowing = false;
		this.noticeText = "";
		this.noticeDuration = 12;
		this.paused2 = false;
		this.tickerPos = 0;
		this.hasSave = false;
		this.restoreSave = false;
		// The layout uses fixed 240 by 320 coordinates throughout, which relies on the full-screen
		// canvas covering the display.
		this.setFullScreenMode(true);
		GameCanvas.instance = this;
		this.game = new BattleScreen();
		// Build-time device switch: the N97 build shows the story text as help.
		if ("N73".equals("N97")) {
			GameCanvas.helpLines = GameCanvas.storyLines;
		}
	}

	/**
	 * Switches screens. Zeroing frame makes the new state's animations, timers and frame-based
	 * cursors start from the beginning, and backState keeps the state being left for the back
	 * keys. Clearing actionEnabled stops a confirm from acting until the new screen has painted.
	 * Calling it with the current state still overwrites backState with that same state.
	 */
	public static void setState(final byte newState) {
		GameCanvas.frame = 0;
		GameCanvas.backState = GameCanvas.state;
		GameCanvas.state = newState;
		GameCanvas.actionEnabled = false;
	}

	/**
	 * Queues a black rectangle over the whole 240 by 320 view at the camera position on layer 20.
	 * It covers anything queued on a lower layer, so full-screen panels on higher layers sit on
	 * plain black.
	 */
	public static void clearScreen() {
		SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX, TileMap.cameraY,
				240, 320, true, 20, 0, 0);
	}

	/**
	 * Confirmation shown before a new game replaces the save. The screen is filled black directly,
	 * then three text lines are queued 20 pixels apart starting 30 pixels above the centre, with
	 * the soft-key icons below. The keys of state 13 act on it.
	 */
	private void drawConfirmDialog(final Graphics graphics) {
		this.fillScreen(graphics, 0);
		final String[] array = { "开始新游戏会删除", "以前保留的存档", "你确定要重新开始吗", };
		for (int i = 0; i < array.length; ++i) {
			SpriteDrawer.addText((byte) 4, array[i],
					TileMap.cameraX + 120, TileMap.cameraY
							+ 160 - 30 + i * 20, 33, 16777215, 50);
		}
		drawNavBar(0, 1);
	}

	/**
	 * Exit countdown. The message stays on screen while frame counts up, and on the eleventh
	 * paint, when frame passes 10, the MIDlet is shut down.
	 */
	private static void drawExitScreen(final Graphics graphics) {
		final String[] array = { "正在退出游戏" };
		for (int i = 0; i < array.length; ++i) {
			SpriteDrawer.addTextLines((byte) 4, array[i], 120, 60 + i
					* 20, 17, 16777215, 16711680, 1);
		}
		if (++GameCanvas.frame > 10) {
			GameMIDlet.shutdown();
		}
	}

	/**
	 * Chest opening, driven by frame over eight paints. Frame 0 builds the loot list, and frame 3
	 * sets the chest's opened byte (column 2), which saveGame stores. When frame reaches 8 the
	 * state moves to 44, which hands the loot out; rewardTick and rewardEnd are zeroed so that
	 * state starts its timer fresh.
	 */
	private void openChest() {
		if (GameCanvas.frame == 0) {
			BattleScreen.loot = null;
			// Loot count is capped at partySize, so it never exceeds the units present.
			BattleScreen.loot = new byte[Math.min(BattleScreen.partySize,
					BattleScreen.randomInt(2) + 1)][];
			// buildLoot fills one slot by index, so all loot.length slots are filled before state
			// 44 makes its first grant.
			for (int i = 0; i < BattleScreen.loot.length; ++i) {
				this.game.buildLoot(i);
			}
		}
		if (GameCanvas.frame == 3) {
			GameData.chests[this.game.chapter][this.game.chestIndex][2] = 1;
		}
		if (++GameCanvas.frame >= 8) {
			setState((byte) 44);
			this.rewardTick = 0;
			this.rewardEnd = 0;
		}
	}

	/**
	 * Pause menu over the field in state 3. The five entries sit 22 pixels apart in an 88 by 114
	 * panel. The highlight follows frame, which keyPressed keeps between 0 and 4 for this state.
	 */
	private void drawMainMenu(final int x, final int y) {
		final String[] array = { "继续游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单", };
		drawPanel(x + 76, y + 103, 88, 114, true, 7955016, 5000);
		for (int i = 0; i < array.length; ++i) {
			SpriteDrawer.addTextLines((byte) 4, array[i], x + 76 + 44, y + 103 + 13
					+ i * 22, 33, 0, 16777215, 5000);
		}
		drawBorder(x + 76 + 2, y + 103 + 2 + GameCanvas.frame * 22, 84, 22,
				5000);
	}

	/**
	 * Animated pointer in three styles. Style 0 picks a cell and a small x offset from tables
	 * indexed by frameCount % 8, style 1 blinks using arrowPhase, and style 2 draws cell 0 with
	 * cell 3 on top. mirrored flips the sprite and switches to the second offset table.
	 */
	public final void drawArrow(final int x, final int y, final int style,
			final boolean mirrored) {
		// arrowPhase steps only on even frameCount values and wraps from 10 to 0, giving 11 phases.
		if (GameCanvas.frameCount % 2 == 0) {
			this.arrowPhase = (byte) ((this.arrowPhase != 10) ? this.arrowPhase + 1 : 0);
		}
		switch (style) {
		case 0: {
			final byte[] array = { 0, 0, 0, 0, 0, 1, 2, 1 };
			final byte[] array2 = { 0, 0, 0, 0, 0, 1, 2, 1 };
			final byte[] array3 = { 0, 0, 0, 0, 0, 1, 1, 1 };
			// When frameCount % 8 is 6 this draws cell 2 shifted 2 pixels right, or 1 pixel when
			// mirrored. Remainders 0 to 4 draw cell 0 with no shift.
			SpriteDrawer.addImageBytes(
					73,
					x
							+ (mirrored ? array3[GameCanvas.frameCount % 8]
									: array2[GameCanvas.frameCount % 8]), y,
					this.arrowRects[array[GameCanvas.frameCount % 8]], 36,
					(byte) (mirrored ? 1 : 0), 5000);
			break;
		}
		case 1: {
			// When drawArrow runs on every paint, arrowPhase changes every second paint, so the
			// arrow shows for two paints and hides for two. Around the wrap from 10 to 0 two even
			// phases follow each other, and it stays up for four paints.
			if (this.arrowPhase % 2 == 0) {
				SpriteDrawer.addImageBytes(73, x, y, this.arrowRects[0], 36,
						(byte) (mirrored ? 1 : 0), 5000);
				break;
			}
			break;
		}
		case 2: {
			SpriteDrawer.addImageBytes(73, x, y, this.arrowRects[0], 36,
					(byte) (mirrored ? 1 : 0), 5000);
			SpriteDrawer.addImageBytes(73, x + (mirrored ? 3 : 1), y - 1,
					this.arrowRects[3], 36, (byte) 0, 5000);
			break;
		}
		}
	}

	/**
	 * Vertical scroll bar: a 4-pixel track of the given height plus a 10-pixel knob. The knob's
	 * offset is value * (height - 10) / max, capped at height - 10, so height 110, value 3 and max
	 * 9 put it 33 pixels down. Math.max(1, max) keeps a one-entry list, whose max is 0, from
	 * dividing by zero.
	 */
	static void drawBar(final int x, final int y, final int height, final int value,
			final int max, final int layer) {
		SpriteDrawer.addRectShape((byte) 1, x, y, 4, height, true, 20, 8935440,
				layer);
		SpriteDrawer.addRectShape((byte) 1, x,
				y + Math.min(height - 10, value * (height - 10) / Math.max(1, max)), 4,
				10, true, 20, 0, layer);
		// The 8-pixel coloured face is drawn 1 pixel inside the black 10-pixel knob, which leaves
		// a dark edge above and below it.
		SpriteDrawer.addRectShape((byte) 1, x,
				y + Math.min(height - 10, value * (height - 10) / Math.max(1, max)) + 1,
				4, 8, true, 20, 13869414, layer);
	}

	/**
	 * Panel frame: an optional filled body, then a light outline, then a black outline 1 pixel
	 * inside it.
	 */
	static void drawPanel(final int x, final int y, final int width,
			final int height, final boolean filled, final int color, final int layer) {
		if (filled) {
			SpriteDrawer.addRectShape((byte) 1, x, y, width, height, true, 20, color, layer);
		}
		SpriteDrawer.addRectShape((byte) 1, x, y, width, height, false, 20, 14736056,
				layer);
		SpriteDrawer.addRectShape((byte) 1, x + 1, y + 1, width - 2, height - 2,
				false, 20, 0, layer);
	}

    // Maps an item type to its icon index; types above 8 share grouped icons.
    static byte toIconIndex(byte itemType) {
        // Types 0 to 8 keep their own icon, 9 to 15 map to 9, 16 to 23 map to 10, and anything
        // higher maps to 11. So 12 gives 9, 20 gives 10 and 28 gives 11, while negative values
        // pass through unchanged.
        return (byte)(itemType <= 8 ? itemType : (itemType >= 9 && itemType <= 15 ? 9 : (itemType >= 16 && itemType <= 23 ? 10 : 11)));
    }

    // Returns the equipment slot the item fits for this hero, or -1 if none.
    private static byte slotOf(Player2 player, byte[] item) {
        // The first match wins in the order weaponType, armorType, helmetType, bootsType. This
        // gives slots 0 to 3. The result is -1 only when none of the four equals item[1].
        int slot = 3;
        if (player.weaponType == item[1]) {
            slot = 0;
        } else if (player.armorType == item[1]) {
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
        // Works on the hero at partyOrder[selectedMember] and the bag row under equipCursor. When
        // slotOf returns -1, nothing changes and no notice appears.
        byte slot;
        if ((slot = slotOf(this.game.actors[this.game.partyOrder[this.game.selectedMember]], ItemUtil.equipmentBag[this.equipCursor])) != -1) {
            // swapRows exchanges the bag row with the hero's row for that slot. The piece that was
            // worn, or an empty row, ends up in the bag at equipCursor.
            ItemUtil.swapRows(this.game.actors[this.game.partyOrder[this.game.selectedMember]].equipment, ItemUtil.equipmentBag, slot, this.equipCursor);
            // A zero occupied flag here means the hero's slot was empty before the swap. That
            // empty row is removed from the bag, and the cursor steps back one so it does not
            // point past the shortened list; at 0 it stays 0.
            if (ItemUtil.equipmentBag[this.equipCursor][0] == 0) {
                ItemUtil.removeRow(this.equipCursor, ItemUtil.equipmentBag);
                this.equipCursor = (byte)(this.equipCursor != 0 ? this.equipCursor - 1 : 0);
            }

            // Stats are recomputed before the message. The message reads equipment[slot], which
            // after the swap holds the newly equipped item.
            this.game.actors[this.game.partyOrder[this.game.selectedMember]].recalcStats();
            // setState(26) returns to the equipment list and clears actionEnabled, which that list
            // sets again on its next paint.
            this.setState((byte)26);
            byte[] equipped = this.game.actors[this.game.partyOrder[this.game.selectedMember]].equipment[slot];
            // Equipment names are chosen by type and by min(level / 10, 5): level 37 picks name 3,
            // and any level from 50 up picks name 5. A positive socket value in column 4 appends
            // the "-改" suffix. The same naming rule is repeated in the lists, the shop and the
            // loot notices.
            this.showNotice(this.game.actors[this.game.partyOrder[this.game.selectedMember]].name + "装备上了" + GameData.equipmentNames[equipped[1]][Math.min(equipped[2] / 10, 5)] + (equipped[4] <= 0 ? "" : "-改"), 1);
        }
    }

    // Visual helpers and HUD drawing.
    private void drawEquipPanel(int x, int y, Player2 player) {
        // Equipment list for the selected hero in states 26 and 27. It shows five rows per page
        // with an icon, a rarity-coloured name and a scroll bar, plus a header that compares the
        // selected piece with what the hero wears or says it cannot be worn. It also sets
        // equipCount and actionEnabled for the key handlers.
        this.clearScreen();
        this.drawPanel(x + 32, y + 78, 176, 164, true, 7955016, 1);
        this.drawPanel(x + 32 + 4, y + 78 + 4, 168, 24, true, 2495744, 1);
        this.drawPanel(x + 32 + 4, y + 78 + 30, 168, 130, true, 2495744, 1);
        // findFreeSlot returns the first empty row, and that index is used as the number of filled
        // rows.
        this.equipCount = ItemUtil.findFreeSlot(ItemUtil.equipmentBag);
        if (this.equipCount != 0) {
            // The page starts at the multiple of 5 at or below the cursor: cursor 7 draws rows 5
            // to 9, cut short at equipCount. row % 5 gives the 25-pixel slot on screen.
            for(int row = this.equipCursor / 5 * 5; row < Math.min(this.equipCursor / 5 * 5 + 5, this.equipCount); ++row) {
                SpriteDrawer.addImageBytes(53, x + 32 + 15, y + 78 + 37 + row % 5 * 25, this.equipIconRects[ItemUtil.equipmentBag[row][1]], 20, (byte)0, 2);
                SpriteDrawer.addTextLines((byte)4, GameData.equipmentNames[ItemUtil.equipmentBag[row][1]][Math.min(5, ItemUtil.equipmentBag[row][2] / 10)] + (ItemUtil.equipmentBag[row][4] <= 0 ? "" : "-改"), x + 32 + 89, y + 78 + 45 + row % 5 * 25, 33, 0, GameData.rarityColors[ItemUtil.equipmentBag[row][3]], 2);
            }

            this.drawBorder(x + 32 + 8, y + 78 + 33 + this.equipCursor % 5 * 25, 140, 24, 2);
            this.drawBar(x + 32 + 158, y + 78 + 40, 110, this.equipCursor, this.equipCount - 1, 2);
            if (slotOf(player, ItemUtil.equipmentBag[this.equipCursor]) != -1) {
                // Comparison icons: better, worse, unchanged.
                byte[][] compareIcons = new byte[][]{{0, 0, 10, 11}, {10, 0, 10, 11}, {20, 0, 10, 11}};

                // The five header columns show computeStatValue indices 0, 4, 3, 2 and 1, in that
                // order, next to stat icons 0 to 4.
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
                    SpriteDrawer.addImageBytes(128, x + 32 + 15 + stat * 30, y + 78 + 22, GameData.statIconRects[stat], 36, (byte)0, 2);
                    byte[] candidate = ItemUtil.equipmentBag[this.equipCursor];
                    // The worn row for the matching slot. It may be an empty row if nothing is
                    // equipped there.
                    byte[] equipped = player.equipment[slotOf(player, ItemUtil.equipmentBag[this.equipCursor])];
                    // Icon 0 when the candidate's stat is higher, 2 when equal and 1 when lower. A
                    // candidate 12 against a worn 10 gives a difference of 2 and icon 0.
                    SpriteDrawer.addImageBytes(5, x + 32 + 31 + stat * 30, y + 78 + 21, compareIcons[ItemUtil.computeStatValue(candidate, statIndex) - ItemUtil.computeStatValue(equipped, statIndex) > 0 ? 0 : (ItemUtil.computeStatValue(candidate, statIndex) - ItemUtil.computeStatValue(equipped, statIndex) >= 0 ? 2 : 1)], 36, (byte)0, 2);
                }
            } else {
                SpriteDrawer.addTextLines((byte)4, "不能装备", x + 32 + 88, y + 78 + 16, 33, 0, 16711680, 2);
            }

            // This flag colours the first entry in drawEquipMenu. equipItem repeats the slotOf
            // check itself, so confirming on a piece the hero cannot wear changes nothing.
            actionEnabled = slotOf(player, ItemUtil.equipmentBag[this.equipCursor]) != -1;
        } else {
            SpriteDrawer.addTextLines((byte)4, "装备栏空", x + 32 + 88, y + 78 + 16, 33, 0, 12301493, 2);
        }

        this.drawNavBar(0, 1);
    }

    /**
     * Treasure screen of state 46. The header names the equipped treasure, the list shows stored
     * treasures five per page in their own colours, and the ticker scrolls the selected treasure's
     * effect text. treasureCount is recomputed here for keyPressed.
     */
    private void drawTreasurePanel(int x, int y) {
        this.clearScreen();
        this.drawPanel(x + 32, y + 65, 176, 190, true, 7955016, 1);
        this.drawPanel(x + 32 + 4, y + 65 + 4, 168, 24, true, 2495744, 1);
        this.drawPanel(x + 32 + 4, y + 65 + 30, 168, 130, true, 2495744, 1);
        this.treasureCount = ItemUtil.findFreeSlot(ItemUtil.treasureBag);
        // A nonzero equippedTreasure[0] marks an equipped treasure, and equippedTreasure[1] indexes
        // its name and colour.
        SpriteDrawer.addTextLines((byte)4, this.game.equippedTreasure[0] != 0 ? GameData.treasureNames[this.game.equippedTreasure[1]] : "没有装备宝物", x + 32 + 88, y + 65 + 16, 33, 0, this.game.equippedTreasure[0] != 0 ? GameData.treasureColors[this.game.equippedTreasure[1]] : 12301493, 2);
        if (this.treasureCount != 0) {
            // Same paging as the equipment list: cursor 6 draws rows 5 to 9 of the bag, cut short
            // at treasureCount.
            for(int row = this.treasureCursor / 5 * 5; row < Math.min(this.treasureCursor / 5 * 5 + 5, this.treasureCount); ++row) {
                SpriteDrawer.addTextLines((byte)4, GameData.treasureNames[ItemUtil.treasureBag[row][1]], x + 32 + 88, y + 65 + 45 + row % 5 * 25, 33, 0, GameData.treasureColors[ItemUtil.treasureBag[row][1]], 2);
            }

            this.drawBorder(x + 32 + 8, y + 65 + 33 + this.treasureCursor % 5 * 25, 144, 24, 2);
            this.drawBar(x + 32 + 158, y + 65 + 40, 110, this.treasureCursor, this.treasureCount - 1, 2);
            this.drawTicker(x + 32 + 8, y + 65 + 175, 8, 3, GameData.treasureEffects[ItemUtil.treasureBag[this.treasureCursor][1]]);
        } else {
            SpriteDrawer.addTextLines((byte)4, "空宝物栏", x + 32 + 88, y + 65 + 45, 33, 0, 12301493, 2);
        }

        this.drawNavBar(0, 1);
    }

    /**
     * Item use screen of state 30. Besides listing the bag five rows per page, it checks the
     * selected item against the hero on every paint. It either sets actionEnabled or writes a red
     * warning into the header, so keyPressed only has to test actionEnabled.
     */
    private void drawItemPanel(int x, int y, Player2 player) {
        this.clearScreen();
        this.drawPanel(x + 32, y + 65, 176, 190, true, 7955016, 1);
        this.drawPanel(x + 32 + 4, y + 65 + 4, 168, 24, true, 2495744, 1);
        this.drawPanel(x + 32 + 4, y + 65 + 30, 168, 130, true, 2495744, 1);

        this.itemCount = ItemUtil.findFreeSlot(ItemUtil.itemBag);
        if (this.itemCount != 0) {
            for(int row = this.itemCursor / 5 * 5; row < Math.min(this.itemCursor / 5 * 5 + 5, this.itemCount); ++row) {
                SpriteDrawer.addImageBytes(68, x + 32 + 15, y + 65 + 37 + row % 5 * 25, this.itemIconRects[toIconIndex(ItemUtil.itemBag[row][1])], 20, (byte)0, 2);
                SpriteDrawer.addTextLines((byte)4, GameData.itemNames[ItemUtil.itemBag[row][1]], x + 32 + 84, y + 65 + 45 + row % 5 * 25, 33, 0, 16777215, 2);
                // Column 2 of an item row is the stack count, drawn with the value digit strip of
                // image 149.
                SpriteDrawer.addNumber(ItemUtil.itemBag[row][2], x + 32 + 144, y + 65 + 49 + row % 5 * 25, GameData.valueDigitRects, 149, 1, 2);
            }

            byte[] selected = ItemUtil.itemBag[this.itemCursor];
            // The warning and the flag are reset before the switch, so a warning from the previous
            // selection does not stay on screen.
            this.itemWarning = "";
            actionEnabled = false;
            // Item ids 0 to 2 restore hp, 3 to 5 restore energy, and 6 and 7 restore both. Ids 9
            // to 15 teach skills to heroes of a matching combatType: 13 needs 0, 14 needs 1, and
            // the rest need 2. Ids 16 to 31 socket equipment. An id that reaches the default case,
            // such as 8, stays disabled with no warning.
            switch (selected[1]) {
                case 0:
                case 1:
                case 2:
                    if (player.hp >= player.maxHp) {
                        this.itemWarning = "体力值已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (player.energy >= player.maxEnergy) {
                        this.itemWarning = "技能值已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 6:
                case 7:
                    // Items 6 and 7 are refused only when hp and energy are both full.
                    if (player.energy >= player.maxEnergy && player.hp >= player.maxHp) {
                        this.itemWarning = "状态值已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 15:
                    if (player.combatType != 2) {
                        this.itemWarning = "武将类型不合适";
                        break;
                    }

                    // findFreeSlot equal to the array length means no empty skill row is left.
                    if (ItemUtil.findFreeSlot(player.skills) == player.skills.length) {
                        this.itemWarning = "技能栏已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 13:
                    if (player.combatType != 0) {
                        this.itemWarning = "武将类型不合适";
                        break;
                    }

                    if (ItemUtil.findFreeSlot(player.skills) == player.skills.length) {
                        this.itemWarning = "技能栏已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 14:
                    if (player.combatType != 1) {
                        this.itemWarning = "武将类型不合适";
                        break;
                    }

                    if (ItemUtil.findFreeSlot(player.skills) == player.skills.length) {
                        this.itemWarning = "技能栏已满";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                // Socket items come in fours per slot, matching the (id - 16) / 2 and (id - 24) /
                // 2 slot formulas in keyPressed: 16, 17, 24 and 25 go to slot 0, 18, 19, 26 and 27
                // to slot 1, 20, 21, 28 and 29 to slot 2, and 22, 23, 30 and 31 to slot 3. The
                // slot row must be occupied and have socket value 0. A positive value means it is
                // already socketed, and -1 is the mark a failed socketing leaves.
                case 16:
                case 17:
                case 24:
                case 25:
                    if (player.equipment[0][0] == 0) {
                        this.itemWarning = "没有装备武器";
                    } else if (player.equipment[0][4] > 0) {
                        this.itemWarning = "武器上已有宝石";
                    } else if (player.equipment[0][4] == -1) {
                        this.itemWarning = "武器不可镶嵌";
                    } else {
                        actionEnabled = true;
                    }
                    break;
                case 18:
                case 19:
                case 26:
                case 27:
                    if (player.equipment[1][0] == 0) {
                        this.itemWarning = "没有装备铠甲";
                        break;
                    }

                    if (player.equipment[1][4] > 0) {
                        this.itemWarning = "铠甲上已有宝石";
                        break;
                    }

                    if (player.equipment[1][4] == -1) {
                        this.itemWarning = "铠甲不可镶嵌";
                        break;
                    }

                    actionEnabled = true;
                    break;
                case 28:
                case 29:
                case 20:
                case 21:
                    if (player.equipment[2][0] == 0) {
                        this.itemWarning = "没有装备头盔";
                        break;
                    }

                    if (player.equipment[2][4] > 0) {
                        this.itemWarning = "头盔上已有宝石";
                        break;
                    }

                    if (player.equipment[2][4] == -1) {
                        this.itemWarning = "头盔不可镶嵌";
                        break;
                    }

                    actionEnabled = true;
                    break;
                case 22:
                case 23:
                case 30:
                case 31:
                    if (player.equipment[3][0] == 0) {
                        this.itemWarning = "没有装备靴子";
                        break;
                    }

                    if (player.equipment[3][4] > 0) {
                        this.itemWarning = "靴子上已有宝石";
                        break;
                    }

                    if (player.equipment[3][4] == -1) {
                        this.itemWarning = "靴子不可镶嵌";
                        break;
                    }

                    actionEnabled = true;
                    break;
                default:
                    break;
            }

            // The warning is drawn even when it is empty, so an allowed item shows a blank header.
            SpriteDrawer.addTextLines((byte)4, this.itemWarning, x + 32 + 88, y + 65 + 16, 33, 0, 16711680, 2);
            this.drawBorder(x + 32 + 8, y + 65 + 33 + this.itemCursor % 5 * 25, 144, 24, 2);
            this.drawBar(x + 32 + 158, y + 65 + 40, 110, this.itemCursor, this.itemCount - 1, 2);
            // The ticker scrolls the description of the selected item, continuing from tickerPos.
            this.drawTicker(x + 32 + 8, y + 65 + 175, 8, 3, GameData.itemEffectTexts[ItemUtil.itemBag[this.itemCursor][1]]);
        } else {
            // An empty bag disables confirm and shows the empty-bag label.
            actionEnabled = false;
            SpriteDrawer.addTextLines((byte)4, "道具栏空", x + 32 + 88, y + 65 + 16, 33, 0, 12301493, 2);
        }

        this.drawNavBar(0, 1);
    }

    /**
     * Skill grid for states 31 and 32. It draws one cell per row of player.skills, two cells per
     * screen row, each naming the skill or showing an empty label, plus a header with the selected
     * skill's proficiency. It also writes the selected skill's stage back into its row, so
     * painting this panel is what makes an upgrade available.
     */
    private void drawMasteryPanel(Player2 player, int x, int y, int layer) {
        this.drawPanel(x + 32, y + 78 + 4, 176, 164, true, 7955016, 1);
        this.drawPanel(x + 32 + 4, y + 78 + 4, 168, 24, true, 7955016, 1);
        this.drawPanel(x + 32 + 4, y + 78 + 30, 168, 108, false, 0, 1);
        // Draw the skill slot grid.
        for(int slot = 0; slot < player.skills.length; ++slot) {
            // Odd slots go in the right column and even slots in the left, and slot / 2 gives the
            // 34-pixel row. Slot 3 therefore sits on the right of row 1.
            this.drawPanel(x + 32 + (slot % 2 != 0 ? 94 : 14), y + 78 + 36 + slot / 2 * 34, 68, 28, true, 2495744, 1);
            if (player.skills[slot][0] != 0) {
                SpriteDrawer.addTextLines((byte)4, GameData.skillNames[player.skills[slot][1]], x + 32 + (slot % 2 != 0 ? 128 : 48), y + 78 + 50 + slot / 2 * 34, 33, 0, 16777215, 1);
            } else {
                SpriteDrawer.addTextLines((byte)4, "空", x + 32 + (slot % 2 == 0 ? 48 : 128), y + 78 + 50 + slot / 2 * 34, 33, 0, 12301493, 1);
            }
        }

        // Show progress and upgrade availability for the selected skill.
        if (player.skills[this.skillCursor][0] != 0) {
            // A skill row holds {occupied, skill id, stage, proficiency}. Stage 0 becomes 1 once
            // proficiency reaches column 9 of skillParams for that skill.
            if (player.skills[this.skillCursor][2] == 0 && player.skills[this.skillCursor][3] >= GameData.skillParams[player.skills[this.skillCursor][1]][9]) {
                player.skills[this.skillCursor][2] = 1;
            }

            // A threshold of -1 forces stage 2. This test runs after the promotion above, so for
            // such skills it replaces any 1 the first test set.
            if (GameData.skillParams[player.skills[this.skillCursor][1]][9] == -1) {
                player.skills[this.skillCursor][2] = 2;
            }

            String progress = "";
            int color = 0;
            switch (player.skills[this.skillCursor][2]) {
                case 0:
                    // Progress is proficiency * 100 / threshold in whole percent, so 30 of 120
                    // shows 25%.
                    progress = player.skills[this.skillCursor][3] * 100 / GameData.skillParams[player.skills[this.skillCursor][1]][9] + "%";
                    color = 16777215;
                    // Only stage 1 enables the first entry of the upgrade menu. drawUpgradeMenu
                    // runs after this panel in the same paint and reads the flag.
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
            this.drawTicker(x + 32 + 8, y + 78 + 151, 8, 3, GameData.skillDescriptions[player.skills[this.skillCursor][1]]);
        }

        // The highlight is 72 by 32, two pixels larger on every side than the 68 by 28 cell it
        // surrounds.
        this.drawBorder(x + 32 + (this.skillCursor % 2 != 0 ? 92 : 12), y + 78 + 34 + this.skillCursor / 2 * 34, 72, 32, 2);
        this.drawNavBar(0, 1);
    }

    /**
     * Small centred option list. Its height is 4 + 22 per option, centred in 320 pixels, so two
     * options start 136 pixels down and three start 125 down. The first option turns red when
     * firstEnabled is false; the others stay white.
     */
    private void drawMenu(int x, int y, String[] options, boolean firstEnabled, int selected, int layer) {
        byte padding = 4;
        byte count = (byte)options.length;
        short top = (short)((320 - (padding + count * 22)) / 2);
        this.drawPanel(x + 95, y + top, 50, padding + count * 22, true, 7955016, layer);

        for(int option = 0; option < options.length; ++option) {
            SpriteDrawer.addTextLines((byte)4, options[option], x + 95 + 25, y + top + 13 + option * 22, 33, 0, firstEnabled || option != 0 ? 16777215 : 16711680, layer);
        }

        this.drawBorder(x + 95 + 2, y + top + 2 + selected * 22, 46, 22, layer);
    }

    /**
     * Advance and forget choices over the skill grid in state 32; upgradeChoice is the highlighted
     * row.
     */
    private void drawUpgradeMenu(int x, int y) {
        this.drawMenu(x, y, new String[]{"进阶", "遗忘"}, actionEnabled, this.upgradeChoice, 12);
    }

    // Plays the overnight-rest transition, refilling every actor's HP and energy along the way.
    private void drawRestTransition() {
        int i;
        // Black wedge shapes close in during frames 1 to 11. Each of the four starts at i * 90 and
        // its span grows by 9 per frame, reaching 90 at frame 11.
        if (this.frame > 0 && this.frame <= 11) {
            for(i = 0; i < 4; ++i) {
                SpriteDrawer.addShape((byte)2, TileMap.cameraX - 200 + 120, TileMap.cameraY - 200 + 160, 400, 400, i * 90, (this.frame - 1) * 9, true, 20, 0, 9997);
            }
        }

        if (this.frame >= 12) {
            SpriteDrawer.addRectShape((byte)1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 9998);
            SpriteDrawer.addTextLines((byte)4, "休息了一夜", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 0, 16777215, 9999);
            // The refill runs only when frame equals 15, and frame rises by one per paint, so it
            // happens once per rest.
            if (this.frame == 15) {
                for(i = 0; i < this.game.actors.length; ++i) {
                    this.game.actors[i].hp = this.game.actors[i].maxHp;
                    this.game.actors[i].energy = this.game.actors[i].maxEnergy;
                }
            }
        }

        ++this.frame;
        // On the 25th paint the rest ends and play returns to the field.
        if (this.frame >= 25) {
            this.setState((byte)7);
        }
    }

    /**
     * Shop prompt drawn over the field in states 34 and 39: a title bar and three choices, with
     * the highlight following shopChoice.
     */
    private void drawHelpPrompt(int x, int y, int layer) {
        this.drawPanel(x + 32, y, 176, 24, true, 7955016, 5000);
        SpriteDrawer.addTextLines((byte)4, "需要帮助吗？", x + 120, y + 12, 33, 0, 16777215, 5000);
        this.drawMenu(x, y, new String[]{"买进", "卖出", "离开"}, true, this.shopChoice, 5000);
    }

    private void drawBuyViewMenu(int x, int y, int layer) {
        // Buying is enabled only when money covers the price, which is stat 7 of the selected
        // goods row.
        this.drawMenu(x, y, new String[]{"买进", "查看"}, this.game.money >= ItemUtil.computeStatValue(this.goods[this.goodsCursor], 7), this.tradeChoice, 10);
    }

    /**
     * Selling needs no money check, so the first entry stays enabled.
     */
    private void drawSellViewMenu(int x, int y, int layer) {
        this.drawMenu(x, y, new String[]{"卖出", "查看"}, true, this.tradeChoice, 10);
    }

    /**
     * Equipment sale list of states 37 and 38. It shows five rows per page, the selected piece's
     * sale price in the header and the money at the top. equipCount is recomputed here for the key
     * handlers.
     */
    private void drawEquipmentSellPage(int x, int y, int layer) {
        this.clearScreen();
        this.drawPanel(x + 32, y + 78, 176, 164, true, 7955016, 2);
        this.drawPanel(x + 32 + 4, y + 78 + 4, 168, 24, false, 2495744, 2);
        this.drawPanel(x + 32 + 4, y + 78 + 30, 168, 130, true, 2495744, 2);
        this.equipCount = ItemUtil.findFreeSlot(ItemUtil.equipmentBag);
        if (this.equipCount != 0) {
            for(int row = this.equipCursor / 5 * 5; row < Math.min(this.equipCursor / 5 * 5 + 5, this.equipCount); ++row) {
                SpriteDrawer.addImageBytes(53, x + 32 + 15, y + 78 + 37 + row % 5 * 25, this.equipIconRects[ItemUtil.equipmentBag[row][1]], 20, (byte)0, 2);
                SpriteDrawer.addTextLines((byte)4, GameData.equipmentNames[ItemUtil.equipmentBag[row][1]][Math.min(5, ItemUtil.equipmentBag[row][2] / 10)] + (ItemUtil.equipmentBag[row][4] <= 0 ? "" : "-改"), x + 32 + 89, y + 78 + 45 + row % 5 * 25, 33, 0, GameData.rarityColors[ItemUtil.equipmentBag[row][3]], 2);
            }

            this.drawBorder(x + 32 + 8, y + 78 + 33 + this.equipCursor % 5 * 25, 140, 24, 2);
            this.drawBar(x + 32 + 158, y + 78 + 40, 110, this.equipCursor, this.equipCount - 1, 2);
            // The sale price is a quarter of computeStatValue index 7, rounded down, so 130 sells
            // for 32. The key handler of state 38 pays the same amount.
            SpriteDrawer.addTextLines((byte)4, "卖出价格：" + ItemUtil.computeStatValue(ItemUtil.equipmentBag[this.equipCursor], 7) / 4, x + 32 + 88, y + 78 + 16, 33, 0, 16777215, 2);
        } else {
            SpriteDrawer.addTextLines((byte)4, "装备栏空", x + 32 + 88, y + 78 + 16, 33, 0, 12301493, 2);
        }

        SpriteDrawer.addTextLines((byte)4, "金钱：", x + 32 + 15, y + 10 + lineHeight / 2, 36, 0, 16777215, 2);
        SpriteDrawer.addNumber(this.game.money, x + 32 + 150, y + 13, GameData.valueDigitRects, 149, 1, 2);
        this.drawNavBar(0, 1);
    }

    /**
     * Equipment shop list of states 35 and 36. The stock is rebuilt on every paint: twelve fixed
     * types, each at the party's average level with rarity 0 and no socket, so the listed prices
     * follow the party's level. keyPressed caps goodsCursor at 11 to match the twelve rows.
     */
    private void drawEquipmentBuyPage(int x, int y, int extra) {
        goods = new byte[12][5];
        byte[] goodsTypes = {0, 1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        for (int i = 0; i < goodsTypes.length; i++) {
            goods[i][0] = 1;
            goods[i][1] = goodsTypes[i];
            // averageLevel is cast to a byte. Names use level / 10 capped at 5, so a level of 50
            // or more gives the top name.
            goods[i][2] = (byte)game.averageLevel();
            goods[i][3] = 0;
            goods[i][4] = 0;
        }
        clearScreen();
        drawPanel(x + 32, y + 78, 176, 164, true, 7955016, 2);
        drawPanel(x + 32 + 4, y + 78 + 4, 168, 24, false, 2495744, 2);
        drawPanel(x + 32 + 4, y + 78 + 30, 168, 130, true, 2495744, 2);
        for (int i = goodsCursor / 5 * 5; i < Math.min(goodsCursor / 5 * 5 + 5, 12); i++) {
            SpriteDrawer.addImageBytes(53, x + 32 + 15, y + 78 + 37 + i % 5 * 25, equipIconRects[goods[i][1]], 20, (byte)0, 2);
            SpriteDrawer.addTextLines((byte)4, GameData.equipmentNames[goods[i][1]][Math.min(5, goods[i][2] / 10)], x + 32 + 89, y + 78 + 45 + i % 5 * 25, 33, 0, GameData.rarityColors[goods[i][3]], 2);
        }
        drawBorder(x + 32 + 8, y + 78 + 33 + goodsCursor % 5 * 25, 140, 24, 2);
        // The last index is 11, fixed by the twelve stock rows.
        drawBar(x + 32 + 158, y + 78 + 40, 110, this.goodsCursor, 11, 2);
        // The header shows the full price from computeStatValue index 7, the same value state 36
        // checks and deducts.
        SpriteDrawer.addTextLines((byte)4, new StringBuffer().append("\u4ef7\u683c\uff1a").append(ItemUtil.computeStatValue(goods[this.goodsCursor], 7)).toString(), x + 32 + 88, y + 78 + 16, 33, 0, 0xffffff, 2);
        SpriteDrawer.addTextLines((byte)4, "\u91d1\u94b1\uff1a", x + 32 + 15, y + 10 + lineHeight / 2, 36, 0, 0xffffff, 2);
        SpriteDrawer.addNumber(BattleScreen.money, x + 32 + 150, y + 13, GameData.valueDigitRects, 149, (byte)1, 2);
        drawNavBar(0, 1);
    }

    /**
     * Item sale list of states 42 and 43, laid out like the buy page but listing the bag. The
     * price shown is a quarter of the item's price.
     */
    private void drawItemSellPage(int x, int y, int extra) {
        clearScreen();
        drawPanel(x + 32, y + 77, 176, 165, true, 7955016, 1);
        drawPanel(x + 32 + 4, y + 77 + 4, 168, 24, true, 2495744, 1);
        drawPanel(x + 32 + 4, y + 77 + 30, 168, 105, true, 2495744, 1);
        // Used as the count of filled inventory slots. Entries 0 to itemCount - 1 are shown, and
        // itemCursor must stay below itemCount.
        itemCount = ItemUtil.findFreeSlot(ItemUtil.itemBag);
        if (this.itemCount != 0) {
            // Pages of 4 rows: itemCursor 6 gives (6 / 4) << 2 = 4, drawing rows 4 to 7.
            for (int i = itemCursor / 4 << 2; i < Math.min((this.itemCursor / 4 << 2) + 4, itemCount); i++) {
                SpriteDrawer.addImageBytes(68, x + 32 + 15, y + 77 + 37 + i % 4 * 25, itemIconRects[toIconIndex(ItemUtil.itemBag[i][1])], 20, (byte)0, 2);
                SpriteDrawer.addTextLines((byte)4, GameData.itemNames[ItemUtil.itemBag[i][1]], x + 32 + 84, y + 77 + 45 + i % 4 * 25, 33, 0, 0xffffff, 2);
                SpriteDrawer.addNumber(ItemUtil.itemBag[i][2], x + 32 + 144, y + 77 + 49 + i % 4 * 25, GameData.valueDigitRects, 149, (byte)1, 2);
            }
            // Row 2 of itemEffects divided by 4, rounded down, so a price of 30 sells for 7.
            SpriteDrawer.addTextLines((byte)4, new StringBuffer().append("\u5356\u51fa\u4ef7\u683c\uff1a").append(GameData.itemEffects[2][ItemUtil.itemBag[this.itemCursor][1]] / 4).toString(), x + 32 + 88, y + 77 + 16, 33, 0, 0xffffff, 2);
            drawBorder(x + 32 + 8, y + 77 + 33 + this.itemCursor % 4 * 25, 144, 24, 2);
            // The bar is 85 pixels tall to fit the four-row page.
            drawBar(x + 32 + 158, y + 77 + 40, 85, this.itemCursor, itemCount - 1, 2);
            drawTicker(x + 32 + 8, y + 77 + 150, 8, 3, GameData.itemEffectTexts[ItemUtil.itemBag[this.itemCursor][1]]);
        } else {
            SpriteDrawer.addTextLines((byte)4, "\u9053\u5177\u680f\u7a7a", x + 32 + 88, y + 77 + 16, 33, 0, 12301493, 2);
        }
        SpriteDrawer.addTextLines((byte)4, "\u91d1\u94b1\uff1a", x + 32 + 15, y + 10 + lineHeight / 2, 36, 0, 0xffffff, 2);
        SpriteDrawer.addNumber(BattleScreen.money, x + 32 + 150, y + 13, GameData.valueDigitRects, 149, (byte)1, 2);
        drawNavBar(0, 1);
    }

    /**
     * Item shop list of states 40 and 41. Nine rows are rebuilt on every paint: one hp item and
     * one energy item whose grade rises with the party's average level, then item ids 9 to 15.
     */
    private void drawItemBuyPage(int x, int y, int extra) {
        clearScreen();
        itemGoods = new byte[9][3];
        this.itemGoods[0][0] = 1;
        // Average level / 20, capped at 2, picks the grade: level 10 offers ids 0 and 3, and level
        // 45 offers ids 2 and 5.
        this.itemGoods[0][1] = (byte)Math.min(game.averageLevel() / 20, 2);
        this.itemGoods[0][2] = 1;
        this.itemGoods[1][0] = 1;
        this.itemGoods[1][1] = (byte)(Math.min(game.averageLevel() / 20, 2) + 3);
        this.itemGoods[1][2] = 1;
        for (int i = 2; i < this.itemGoods.length; i++) {
            this.itemGoods[i][0] = 1;
            // Rows 2 to 8 get ids 9 to 15.
            this.itemGoods[i][1] = (byte)(i + 7);
            this.itemGoods[i][2] = 1;
        }
        drawPanel(x + 32, y + 77, 176, 165, true, 7955016, 1);
        drawPanel(x + 32 + 4, y + 77 + 4, 168, 24, true, 2495744, 1);
        drawPanel(x + 32 + 4, y + 77 + 30, 168, 105, true, 2495744, 1);
        for (int i = itemCursor / 4 << 2; i < Math.min((this.itemCursor / 4 << 2) + 4, 9); i++) {
            SpriteDrawer.addImageBytes(68, x + 32 + 15, y + 77 + 37 + i % 4 * 25, itemIconRects[toIconIndex(this.itemGoods[i][1])], 20, (byte)0, 2);
            SpriteDrawer.addTextLines((byte)4, GameData.itemNames[this.itemGoods[i][1]], x + 32 + 84, y + 77 + 45 + i % 4 * 25, 33, 0, 0xffffff, 2);
            SpriteDrawer.addNumber(this.itemGoods[i][2], x + 32 + 144, y + 77 + 49 + i % 4 * 25, GameData.valueDigitRects, 149, (byte)1, 2);
        }
        // The buy page shows the full price; the sell page offers a quarter of it.
        SpriteDrawer.addTextLines((byte)4, new StringBuffer().append("\u4ef7\u683c\uff1a").append(GameData.itemEffects[2][this.itemGoods[itemCursor][1]]).toString(), x + 32 + 88, y + 77 + 16, 33, 0, 0xffffff, 2);
        drawBorder(x + 32 + 8, y + 77 + 33 + this.itemCursor % 4 * 25, 144, 24, 2);
        drawBar(x + 32 + 158, y + 77 + 40, 85, this.itemCursor, 8, 2);
        drawTicker(x + 32 + 8, y + 77 + 150, 8, 3, GameData.itemEffectTexts[this.itemGoods[itemCursor][1]]);
        SpriteDrawer.addTextLines((byte)4, "\u91d1\u94b1\uff1a", x + 32 + 15, y + 10 + lineHeight / 2, 36, 0, 0xffffff, 2);
        SpriteDrawer.addNumber(BattleScreen.money, x + 32 + 150, y + 13, GameData.valueDigitRects, 149, (byte)1, 2);
        drawNavBar(0, 1);
    }

    /**
     * Hero sheet of state 25 for the hero chosen in the hero menu. It shows a portrait frame with
     * hp and energy bars, level and experience, the combat stats, type glyphs, the four worn
     * pieces and the money. menuCursor frames one of the four slot rows on the left.
     */
    private void drawHeroPanel(Player2 player2, int x, int y) {
        clearScreen();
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
        SpriteDrawer.addImageBytes(128, x + 32 + 52, y + 70 + 17, GameData.statIconRects[5], 36, (byte)0, 2);
        SpriteDrawer.addNumber(player2.level, x + 32 + 81, y + 70 + 15, GameData.valueDigitRects, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 92, y + 70 + 17, GameData.statIconRects[11], 36, (byte)0, 2);
        // When the level equals 60, the experience fields are replaced with "--".
        if (player2.level != 60) {
            SpriteDrawer.addNumber(player2.experience, x + 32 + 126, y + 70 + 15, GameData.valueDigitRects, 149, (byte)1, 2);
            // Cell 10 of the value digits is drawn between the two experience numbers.
            SpriteDrawer.addImageBytes(149, x + 32 + 131, y + 70 + 15, GameData.valueDigitRects[10], 36, (byte)0, 1);
            SpriteDrawer.addNumber(player2.expNeeded, x + 32 + 151, y + 70 + 15, GameData.valueDigitRects, 149, (byte)1, 2);
        } else {
            SpriteDrawer.addTextLines((byte)4, "--", x + 32 + 131, y + 70 + 11, 33, 0, 0xffffff, 2);
        }
        SpriteDrawer.addImageBytes(128, x + 32 + 52, y + 70 + 31, GameData.statIconRects[0], 36, (byte)0, 2);
        SpriteDrawer.addNumber(player2.attack, x + 32 + 81, y + 70 + 28, GameData.valueDigitRects, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 92, y + 70 + 31, GameData.statIconRects[1], 36, (byte)0, 2);
        SpriteDrawer.addNumber(player2.defense, x + 32 + 121, y + 70 + 28, GameData.valueDigitRects, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 132, y + 70 + 31, GameData.statIconRects[2], 36, (byte)0, 2);
        SpriteDrawer.addNumber(player2.speed, x + 32 + 161, y + 70 + 28, GameData.valueDigitRects, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 52, y + 70 + 45, GameData.statIconRects[3], 36, (byte)0, 2);
        SpriteDrawer.addNumber(player2.accuracy, x + 32 + 81, y + 70 + 42, GameData.valueDigitRects, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 52, y + 70 + 45, GameData.statIconRects[3], 36, (byte)0, 2);
        SpriteDrawer.addNumber(player2.accuracy, x + 32 + 81, y + 70 + 42, GameData.valueDigitRects, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 92, y + 70 + 45, GameData.statIconRects[4], 36, (byte)0, 2);
        SpriteDrawer.addNumber(player2.critChance, x + 32 + 121, y + 70 + 42, GameData.valueDigitRects, 149, (byte)1, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 52, y + 70 + 59, GameData.statIconRects[13], 36, (byte)0, 2);
        // combatType and weaponType select glyphs by fixed offsets into statIconRects (+14 and +6).
        // Those ranges must exist for every combat type and weapon type.
        SpriteDrawer.addImageBytes(128, x + 32 + 72, y + 70 + 59, GameData.statIconRects[player2.combatType + 14], 36, (byte)0, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 92, y + 70 + 59, GameData.statIconRects[12], 36, (byte)0, 2);
        SpriteDrawer.addImageBytes(128, x + 32 + 112, y + 70 + 59, GameData.statIconRects[player2.weaponType + 6], 36, (byte)0, 2);
        drawPanel(x + 32 + 5, y + 70 + 60, 36, 92, true, 2495744, 1);
        drawPanel(x + 32 + 41, y + 70 + 60, 130, 92, true, 2495744, 1);
        // Slot labels are cut from image 70 in 25-pixel steps and slot icons from image 52 in
        // 20-pixel steps, one cell per slot index.
        for (int i = 0; i < 4; i++) {
            SpriteDrawer.addImageRegion(70, x + 32 + 11, y + 70 + 79 + i * 22, i * 25, 0, 25, 13, 36, (byte)0, 2);
        }
        for (int i = 0; i < 4; i++) {
            SpriteDrawer.addImageRegion(52, x + 32 + 44, y + 70 + 83 + i * 22, i * 20, 0, 20, 20, 36, (byte)0, 2);
        }
        for (int i = 0; i < 4; i++) {
            // A zero occupied flag shows the empty label in grey instead of a name.
            if (player2.equipment[i][0] != 0) {
                SpriteDrawer.addTextLines((byte)4, new StringBuffer().append(GameData.equipmentNames[player2.equipment[i][1]][Math.min(player2.equipment[i][2] / 10, 5)]).append(player2.equipment[i][4] <= 0 ? "" : "-\u6539").toString(), x + 32 + 116, y + 70 + 73 + i * 22, 33, 0, GameData.rarityColors[player2.equipment[i][3]], 2);
            } else {
                SpriteDrawer.addTextLines((byte)4, "\u7a7a", x + 32 + 116, y + 70 + 73 + i * 22, 33, 0, 12301493, 2);
            }
        }
        // menuCursor runs from 0 to 3, one frame per worn-slot row, 22 pixels apart.
        drawBorder(x + 32 + 7, y + 70 + 62 + menuCursor * 22, 32, 22, 2);
        SpriteDrawer.addTextLines((byte)4, "\u91d1\u94b1\uff1a", x + 32 + 4, y + 70 + 156 + 12 + lineHeight / 2, 36, 0, 12301493, 2);
        SpriteDrawer.addNumber(BattleScreen.money, x + 32 + 150, y + 70 + 156 + 12 + 3, GameData.valueDigitRects, 149, (byte)1, 2);
        drawNavBar(0, 1);
    }

    /**
     * Outline plus four filled 2x2 corners. The colour cycles through borderColors[0..4] with
     * frameCount, so borderColors needs at least 5 entries.
     */
    public final void drawBorder(int x, int y, int w, int h, int pri) {
        SpriteDrawer.addRectShape((byte)1, x, y, w, h, false, 20, borderColors[frameCount % 5], pri);
        SpriteDrawer.addRectShape((byte)1, x, y, 2, 2, true, 20, borderColors[frameCount % 5], pri);
        SpriteDrawer.addRectShape((byte)1, x + w - 2, y, 2, 2, true, 20, borderColors[frameCount % 5], pri);
        SpriteDrawer.addRectShape((byte)1, x, y + h - 2, 2, 2, true, 20, borderColors[frameCount % 5], pri);
        SpriteDrawer.addRectShape((byte)1, x + w - 2, y + h - 2, 2, 2, true, 20, borderColors[frameCount % 5], pri);
    }

    /**
     * Portrait plus hp and energy bars for one hero. Each bar is at most 40 pixels wide and
     * right-aligned at x + 43, with width value * 40 / max, so hp 30 of 120 gives a 10-pixel bar
     * starting at x + 33. maxHp and maxEnergy must be nonzero.
     */
    public static void drawHeroBars(Player2 player2, int x, int y, int pri, boolean selected) {
        // Portraits are 38 by 22 cells stacked in image 127, one row per typeId.
        SpriteDrawer.addImageRegion(127, x + 4, y - 26, 0, player2.typeId * 22, 38, 22, 36, (byte)0, pri);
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
        SpriteDrawer.addNumber(energy, x + 15, y - 8, GameData.hpDigitRects, 67, (byte)0, pri);
        SpriteDrawer.addNumber(maxEnergy, x + 37, y - 8, GameData.hpDigitRects, 67, (byte)0, pri);
        SpriteDrawer.addNumber(hp, x + 15, y - 18, GameData.hpDigitRects, 67, (byte)0, pri);
        SpriteDrawer.addNumber(maxHp, x + 37, y - 18, GameData.hpDigitRects, 67, (byte)0, pri);
    }

    /**
     * Equip, view and discard choices in state 27. The first turns red when drawEquipPanel found
     * that the hero cannot wear the piece.
     */
    private void drawEquipMenu(int x, int y) {
        drawMenu(x, y, new String[] { "\u88c5\u5907", "\u67e5\u770b", "\u4e22\u5f03" }, actionEnabled, equipChoice, 12);
    }

    /**
     * Information box of state 28, sized to ItemUtil.infoLines as filled by buildInfoLines before
     * the switch. Five lines make a 108-pixel box starting 106 pixels down. The last line is drawn
     * in a different colour from the rest.
     */
    private void drawEquipInfo(int x, int y) {
        byte count = (byte)ItemUtil.infoLines.length;
        short y2 = (short)((320 - (count * 20 + 8)) / 2);
        drawPanel(x + 35, y + y2, 170, count * 20 + 8, true, 7955016, 1);
        for (int i = 0; i < count; i++) {
            SpriteDrawer.addTextLines((byte)4, ItemUtil.infoLines[i], x + 35 + 4, y + y2 + 14 + lineHeight / 2 + i * 20, 36, 0, i != count - 1 ? 0xffffff : 3264805, 2);
        }
    }

    /**
     * Battle result box of state 45: resultLines centred vertically, with the first line in its
     * own colour. It also raises any fallen party member to 1 hp on every paint; later paints find
     * hp already positive, so repeating it changes nothing.
     */
    private void drawBattleResults(int x, int y) {
        // Without resultLines there is nothing to show, so the state moves to 44 straight away.
        if (BattleScreen.resultLines == null) {
            setState((byte)44);
            return;
        }
        byte count = (byte)BattleScreen.resultLines.length;
        short y2 = (short)((320 - count * 20 - 8) / 2);
        drawPanel(x + 32, y + y2, 176, count * 20 + 8, true, 7955016, 1);
        for (int i = 0; i < BattleScreen.resultLines.length; i++) {
            SpriteDrawer.addTextLines((byte)4, BattleScreen.resultLines[i], x + 120, y + y2 + 14 + i * 20, 33, 0, i != 0 ? 0xffffff : 0xc3ff, 2);
        }
        // Revive fallen party members with 1 HP
        for (int i = 0; i < BattleScreen.partySize; i++) {
            if (game.actors[BattleScreen.partyOrder[i]].hp <= 0) {
                game.actors[BattleScreen.partyOrder[i]].hp = 1;
            }
        }
    }

    /**
     * Draws straight to Graphics, so the fill lies beneath everything queued for drawSprites at
     * the end of paint.
     */
    private static void fillScreen(Graphics gc, int fillColor) {
        gc.setColor(fillColor);
        gc.fillRect(0, 0, 240, 320);
    }

    /**
     * Save screen of state 11. The message shows for ten paints, the write happens when frame is
     * 2, and then the state returns to the pause menu (3). The write order here must match the
     * read order in loadGame field for field.
     */
    private void saveGame() {
        clearScreen();
        SpriteDrawer.addTextLines((byte)4, "\u6b63\u5728\u4fdd\u5b58\u6e38\u620f", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 0, 0xffffff, 20);
        // A failed save closes the store, clears hasSave and shows 保存失败; frame still advances
        // and the state still changes.
        if (frame == 2) {
            try {
                // hasSave is set before the write, so the stored record starts with true.
                hasSave = true;
                // syncHeroRecords runs before heroRecords is written. The lead hero's position is
                // copied into the saved position fields, which are written next.
                game.syncHeroRecords();
                BattleScreen.setSavedPosition(game.actors[BattleScreen.partyOrder[0]].x, game.actors[BattleScreen.partyOrder[0]].y, game.actors[BattleScreen.partyOrder[0]].direction);
                // The store is deleted and then reopened with create set, so the new record is the
                // first in a fresh store. In MIDP that record gets ID 1, the ID loadGame reads.
                deleteSave();
                openSave();
                // Serialize the whole game state into a single record
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(hasSave);
                dataOutputStream.writeByte(game.chapter);
                dataOutputStream.writeByte(BattleScreen.partySize);
                dataOutputStream.writeShort(BattleScreen.savedX);
                dataOutputStream.writeShort(BattleScreen.savedY);
                dataOutputStream.writeShort(BattleScreen.savedDirection);
                dataOutputStream.writeInt(BattleScreen.money);
                // Array lengths are not written, so the arrays must have the same sizes when
                // loadGame reads them back.
                for (int i = 0; i < BattleScreen.equippedTreasure.length; i++) {
                    dataOutputStream.writeByte(BattleScreen.equippedTreasure[i]);
                }
                for (int i = 0; i < BattleScreen.partyOrder.length; i++) {
                    dataOutputStream.writeByte(BattleScreen.partyOrder[i]);
                }
                for (int i = 0; i < BattleScreen.heroRecords.length; i++) {
                    for (int j = 0; j < BattleScreen.heroRecords[i].length; j++) {
                        dataOutputStream.writeShort(BattleScreen.heroRecords[i][j]);
                    }
                }
                for (int i = 0; i < LevelScript.flags.length; i++) {
                    dataOutputStream.writeByte(LevelScript.flags[i]);
                }
                for (int i = 0; i < ItemUtil.itemBag.length; i++) {
                    for (int j = 0; j < ItemUtil.itemBag[i].length; j++) {
                        dataOutputStream.writeByte(ItemUtil.itemBag[i][j]);
                    }
                }
                for (int i = 0; i < ItemUtil.equipmentBag.length; i++) {
                    for (int j = 0; j < ItemUtil.equipmentBag[i].length; j++) {
                        dataOutputStream.writeByte(ItemUtil.equipmentBag[i][j]);
                    }
                }
                for (int i = 0; i < ItemUtil.treasureBag.length; i++) {
                    for (int j = 0; j < ItemUtil.treasureBag[i].length; j++) {
                        dataOutputStream.writeByte(ItemUtil.treasureBag[i][j]);
                    }
                }
                // Only column 2 of each chest, the opened byte that openChest sets, is stored.
                for (int i = 0; i < GameData.chests.length; i++) {
                    for (int j = 0; j < GameData.chests[i].length; j++) {
                        dataOutputStream.writeByte(GameData.chests[i][j][2]);
                    }
                }
                // These sizes, 3 by 4 by 5 and 3 by 6 by 4, must match the arrays loadGame
                // allocates.
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 4; j++) {
                        for (int k = 0; k < 5; k++) {
                            dataOutputStream.writeByte(game.savedEquipment[i][j][k]);
                        }
                    }
                }
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 6; j++) {
                        for (int k = 0; k < 4; k++) {
                            dataOutputStream.writeByte(game.savedSkills[i][j][k]);
                        }
                    }
                }
                // The bytes are taken before the streams are closed, and one addRecord stores the
                // whole state.
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                dataOutputStream.close();
                recordStore.addRecord(byteArray, 0, byteArray.length);
                recordStore.closeRecordStore();
            } catch (Exception exception) {
                // The old save is deleted before the new one is written, so a failed write leaves
                // nothing to continue from.
                hasSave = false;
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
                showNotice("\u4fdd\u5b58\u5931\u8d25", 1);
            }
        }
        frame++;
        if (frame >= 10) {
            setState((byte)3);
        }
    }

    /**
     * Closing screen of state 18. Three lines are drawn at a reset camera for twenty paints, then
     * the state becomes 21 to return to the title, and battleOver is cleared so later dialogue and
     * wipe checks no longer see it.
     */
    private void showEnding() {
        TileMap.resetCamera(0, 0);
        clearScreen();
        String[] array = { "\u5168\u5267\u7ec8", "\u8f9b\u82e6\u4e86", "\u611f\u8c22\u4f7f\u7528\uff01" };
        for (int i = 0; i < array.length; i++) {
            SpriteDrawer.addTextLines((byte)4, array[i], 120, 130 + i * 20, 33, 0, 0xffffff, 20);
        }
        frame++;
        if (frame >= 20) {
            setState((byte)21);
            BattleScreen.battleOver = false;
        }
    }

    /**
     * Each case counts its own frames and advances by injecting KEY_NUM0 once its limit is
     * reached. It keeps doing so on every later frame until the state changes.
     */
    private void drawBootScreen(Graphics gc, int type) {
        // In state 20, frame 1 resets the chapter and frame 2 preloads images and reads the save.
        // Once frame reaches 15, KEY_NUM0 is injected, and keyPressed turns it into state 0
        // because frame is then at least 5.
        switch (type) {
            case 20:
                if (frame == 1) {
                    game.chapter = 0;
                    game.fromChapter = 0;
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
                    keyPressed(KEY_NUM0);
                }
                return;
            // Logo screen: after 19 paints, KEY_NUM0 moves on to the sound prompt (state 12).
            case -1:
                frame++;
                if (frame < 20) {
                    fillScreen(gc, 0xffffff);
                    gc.drawImage(SpriteDrawer.getImage(7), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    keyPressed(KEY_NUM0);
                }
                return;
            // First splash. The logo image slides in from the right and stops at x 115: frame 1
            // places it at 190 and frame 5 at 130. After 19 paints, KEY_NUM0 moves on to state -1.
            case -2:
                frame++;
                if (frame < 20) {
                    fillScreen(gc, 0xffffff);
                    SpriteDrawer.addImage(80, 57, 75, 20, (byte)0, 20);
                    SpriteDrawer.addImage(143, 37, 164, 20, (byte)0, 20);
                    int logoX = frame < 6 ? 83 + (6 - frame) * 15 + 32 : 115;
                    SpriteDrawer.addImage(144, logoX, 165, 20, (byte)0, 20);
                } else {
                    keyPressed(KEY_NUM0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Per-frame entry point. It sets the font, advances frameCount, queues the notice bar if one
     * is up, then runs the current state's drawing and logic. Several states change the state or
     * game data here, so game progress is tied to repaint calls. The queued sprites are drawn
     * last.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(font);
        frameCount++;
        if (noticeShowing) {
            int x = TileMap.cameraX;
            // The hint bar sits near the bottom of the view when noticeAtBottom is nonzero, and
            // near the top otherwise. The text is placed 12 pixels above the bar's anchor in both
            // cases.
            int noticeY = TileMap.cameraY + (this.noticeAtBottom != 0 ? 172 : 24);
            SpriteDrawer.addRectShape((byte) 1, x, noticeY, 320, 24, true, 36, 11091, 5000);
            SpriteDrawer.addRectShape((byte) 1, x, noticeY, 320, 24, false, 36, 0, 5000);
            SpriteDrawer.addRectShape((byte) 1, x + 1, noticeY - 1, 318, 22, false, 36, 850412, 5000);
            SpriteDrawer.addTextLines((byte) 4, this.noticeText, TileMap.cameraX + 120, TileMap.cameraY + (this.noticeAtBottom != 0 ? 160 : 12), 0x21, 0, 0xFFFFFF, 5000);
            // The hint stays up for noticeDuration paints. noticeDuration is then put back to 12,
            // so the next hint lasts 12 paints unless noticeDuration is set again before it is
            // shown.
            if (++this.noticeTicks >= this.noticeDuration) {
                this.noticeShowing = false;
                this.noticeTicks = 0;
                this.noticeDuration = 12;
            }
        }
        switch (GameCanvas.state) {
            case 0: {
                // Title image with a prompt that is hidden on one paint in three. Any key goes to
                // the title menu (state 2).
                fillScreen(graphics, 0);
                fillScreen(graphics, 0);
                SpriteDrawer.addImage(113, 0, 0, 20, (byte) 0, 0);
                if (GameCanvas.frameCount % 3 != 0) {
                    SpriteDrawer.addTextLines((byte) 4, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 20, 0x11, 0xFF0000, 0xFFFFFF, 20);
                }
                break;
            }
            case 13: {
                this.drawConfirmDialog(graphics);
                break;
            }
            case 1: {
                fillScreen(graphics, 0);
                // advance is called once per paint. While it returns false, the progress bar shows
                // loadStep. When it returns true, the step count is cleared, the opening wipe
                // starts (state 14) and the camera is centred on the first actor, clamped to the
                // stage.
                if (this.game.advance()) {
                    this.game.loadStep = 0;
                    GameCanvas.setState((byte) 14);
                    TileMap.cameraX = this.game.stage.clampCameraX(this.game.actors[0].x + 8);
                    TileMap.cameraY = this.game.stage.clampCameraY(this.game.actors[0].y - 4);
                } else {
                    TileMap.resetCamera(0, 0);
                    SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX + 120 - 40, TileMap.cameraY + 320 - 20, 80, 4, false, 36, 8858921, 4);
                    // The fill width is loadStep * 2 inside an 80-pixel bar, so loadStep runs
                    // 0..40. The label uses loadStep * 5 / 2, so 20 shows 50% and 40 shows 100%.
                    SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX + 120 - 40, TileMap.cameraY + 320 - 20, this.game.loadStep << 1, 4, true, 36, 14438219, 3);
                    SpriteDrawer.addText((byte) 4, this.game.loadStep * 5 / 2 + "%", TileMap.cameraX + 120, TileMap.cameraY + 320 - 44 + lineHeight / 2, 0x21, 16777215, 3);
                }
                break;
            }
            // Title menu. The label strip of image 76 is cut at row frame * 11, so the cursor
            // (frame 0 to 6) picks which of seven labels shows between the two side arrows; the
            // arrows shift by one pixel every other paint.
            case 2: {
                fillScreen(graphics, 0);
                TileMap.resetCamera(0, 0);
                SpriteDrawer.addImage(113, 0, 0, 20, (byte) 0, 0);
                SpriteDrawer.addImage(75, 63, 310, 36, (byte) 0, 0);
                SpriteDrawer.addImage(75, 120, 310, 36, (byte) 1, 0);
                SpriteDrawer.addImageRegion(76, 96, 298, 0, frame * 11, 47, 11, 36, (byte) 0, 0);
                SpriteDrawer.addImage(1, 120 - (GameCanvas.frameCount % 2 != 0 ? 45 : 44), 297, 36, (byte) 1, 0);
                SpriteDrawer.addImage(1, 120 + (GameCanvas.frameCount % 2 != 0 ? 28 : 27), 297, 36, (byte) 0, 0);
                break;
            }
            // Inn prompt over the field. The keys of state 48 take the payment of 50 and start the
            // rest, or refuse.
            case 48: {
                int x = TileMap.cameraX;
                int y = TileMap.cameraY;
                drawPanel(x + 50, y + 130, 140, 60, true, 0x796248, 1);
                SpriteDrawer.addTextLines((byte) 4, "\u4F4F\u5BBF\u4E00\u665A50\u4E24", x + 50 + 70, y + 130 + 14, 0x21, 0, 16777215, 2);
                SpriteDrawer.addTextLines((byte) 4, "\u60A8\u786E\u5B9A\u8981\u4F4F\u5417\uFF1F", x + 50 + 70, y + 130 + 34, 0x21, 0, 16777215, 2);
                SpriteDrawer.addImageRegion(74, x + 50 + 2, y + 130 + 60 - 2, 0, 0, 12, 12, 4 | 0x20, (byte) 0, 9999);
                SpriteDrawer.addImageRegion(74, x + 50 + 140 - 15, y + 130 + 60 - 2, 12, 0, 12, 12, 4 | 0x20, (byte) 0, 9999);
                break;
            }
            case 49: {
                this.drawRestTransition();
                break;
            }
            case 50: {
                this.openChest();
                break;
            }
            case 3: {
                this.game.render(graphics);
                this.drawMainMenu(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 4: {
                fillScreen(graphics, 0);
                this.drawSoundSettings();
                break;
            }
            case 5: {
                fillScreen(graphics, 0);
                this.drawHelp();
                break;
            }
            case 6: {
                fillScreen(graphics, 0);
                this.drawAbout(graphics);
                break;
            }
            // Normal play: the field updates, then draws.
            case 7: {
                this.game.update();
                this.game.render(graphics);
                break;
            }
            // Defeat screen. Any key goes to state 21 and on to the title.
            case 8: {
                fillScreen(graphics, 0);
                int x = TileMap.cameraX;
                int y = TileMap.cameraY;
                clearScreen();
                drawPanel(x + 80, y + 148, 80, 24, true, 7955016, 1);
                SpriteDrawer.addTextLines((byte) 4, "\u6E38\u620F\u5931\u8D25", x + 120, y + 148 + 12, 0x21, 0, 0xFFFFFF, 2);
                SpriteDrawer.addTextLines((byte) 4, "\u6309\u4EFB\u610F\u952E\u56DE\u4E3B\u83DC\u5355", x + 120, y + 320 - 30, 0x21, 0, GameCanvas.frameCount % 3 != 0 ? 12301493 : 16777215, 2);
                break;
            }
            // Pause screen, reached through showNotify or hideNotify. It draws straight to
            // Graphics, and the -7 key restores stateBeforePause.
            case 9: {
                fillScreen(graphics, 0);
                graphics.setColor(GameCanvas.frameCount % 3 != 0 ? 16777215 : 0xFF0000);
                graphics.drawString("\u6682 \u505C", 120, 160, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16777215);
                graphics.drawString("\u7EE7\u7EED", this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                this.paused2 = false;
                break;
            }
            // Dialogue over the field; the box is anchored to the bottom edge of the view.
            case 10: {
                this.game.render(graphics);
                this.drawDialogue(TileMap.cameraX, TileMap.cameraY + 320);
                break;
            }
            case 11: {
                this.saveGame();
                break;
            }
            case 18: {
                fillScreen(graphics, 0);
                this.showEnding();
                break;
            }
            case 12: {
                fillScreen(graphics, 0);
                // Start-up prompt for sound. In keyPressed, -6 turns sound on and -7 turns it off.
                SpriteDrawer.addText((byte) 4, new String[]{"\u8981\u6253\u5F00\u58F0\u97F3\u5417\uFF1F"}[0], TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 0xFFFFFF, 50);
                drawNavBar(0, 1);
                break;
            }
            case 19: {
                fillScreen(graphics, 0);
                drawExitScreen(graphics);
                break;
            }
            case 20: {
                this.drawBootScreen(graphics, 20);
                break;
            }
            // Return to title. On the paint where frame is 1 the cached images are released, and
            // once frame passes 10 the state becomes the title menu.
            case 21: {
                fillScreen(graphics, 0);
                int x = TileMap.cameraX;
                int y = TileMap.cameraY;
                clearScreen();
                drawPanel(x + 50, y + 148, 140, 24, true, 7955016, 1);
                SpriteDrawer.addTextLines((byte) 4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", x + 50 + 70, y + 148 + 12, 33, 0, 16777215, 2);
                if (frame == 1) {
                    SpriteDrawer.releaseImagesExcept(new int[0]);
                    SpriteDrawer.releaseMapImagesExcept(new int[0]);
                }
                if (++frame > 10) {
                    GameCanvas.setState((byte) 2);
                }
                break;
            }
            case -1: {
                this.drawBootScreen(graphics, -1);
                break;
            }
            case -2: {
                this.drawBootScreen(graphics, -2);
                break;
            }
            case -3: {
                this.drawBootScreen(graphics, -3);
                break;
            }
            // Opening wipe. The scene keeps drawing, and the lead and the NPCs keep moving, while
            // black tiles shrink away over it; shrinkScreen switches to state 16 when they are
            // gone.
            case 14: {
                this.game.render(graphics);
                this.game.updateLead();
                this.game.updateNpcs();
                this.shrinkScreen();
                break;
            }
            // Closing wipe. Black squares grow until the view is covered, then revealScreen picks
            // the ending, defeat or reload state.
            case 15: {
                this.revealScreen();
                break;
            }
            // Entry step after the opening wipe. For some chapters it sets story flags through
            // LevelScript.setFlag, some only when an earlier flag is 1, and then starts the
            // banner.
            case 16: {
                switch (this.game.chapter) {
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
                        // Flag 32 is set only when fromChapter is exactly 16 at this moment.
                        if (this.game.fromChapter == 16) {
                            LevelScript.setFlag(32, 32);
                        }
                        break;
                    }
                }
                // A non-null resultLines array sends play to the item list (45) instead of straight
                // back to the field (7). The scene is still rendered once in this paint.
                if (BattleScreen.resultLines != null) {
                    GameCanvas.setState((byte) 45);
                } else {
                    GameCanvas.setState((byte) 7);
                }
                // The banner restarts from its first frame each time this state runs.
                this.game.bannerFrame = 0;
                this.game.showBanner = true;
                this.game.render(graphics);
                break;
            }
            // Battle: it updates and then draws on each paint, and keys go to game.handleKey.
            case 22: {
                this.game.updateBattle();
                this.game.drawBattle(graphics);
                break;
            }
            // Encounter: the field keeps running under the transition until
            // drawEncounterTransition starts the battle.
            case 23: {
                this.game.update();
                this.game.render(graphics);
                this.drawEncounterTransition(graphics);
                break;
            }
            // Dialogue during battle; closing it returns to state 22.
            case 24: {
                this.game.drawBattle(graphics);
                this.drawDialogue(TileMap.cameraX, TileMap.cameraY + 320);
                break;
            }
            case 25: {
                // The panel always shows the actor whose slot is partyOrder[selectedMember].
                this.drawHeroPanel(this.game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]], TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 26: {
                this.drawEquipPanel(TileMap.cameraX, TileMap.cameraY, this.game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]]);
                break;
            }
            case 27: {
                this.drawEquipPanel(TileMap.cameraX, TileMap.cameraY, this.game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]]);
                this.drawEquipMenu(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 28: {
                this.drawEquipInfo(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            // Discard confirmation for the equipment row under equipCursor.
            case 29: {
                int x = TileMap.cameraX;
                int y = TileMap.cameraY;
                drawPanel(x + 66, y + 136, 108, 48, true, 7955016, 1);
                SpriteDrawer.addTextLines((byte) 4, "\u662F\u5426\u8981\u4E22\u5F03", x + 66 + 54, y + 136 + 14, 33, 0, 16777215, 2);
                SpriteDrawer.addTextLines((byte) 4, ((GameData.equipmentNames[ItemUtil.equipmentBag[this.equipCursor][1]][Math.min(ItemUtil.equipmentBag[this.equipCursor][2] / 10, 5)]) + ((ItemUtil.equipmentBag[this.equipCursor][4] <= 0) ? "" : "-\u6539")), x + 66 + 54, y + 136 + 34, 33, 0, GameData.rarityColors[ItemUtil.equipmentBag[this.equipCursor][3]], 2);
                break;
            }
            case 30: {
                this.drawItemPanel(TileMap.cameraX, TileMap.cameraY, this.game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]]);
                break;
            }
            case 31: {
                clearScreen();
                this.drawMasteryPanel(this.game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]], TileMap.cameraX, TileMap.cameraY, 1);
                break;
            }
            case 32: {
                clearScreen();
                this.drawMasteryPanel(this.game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]], TileMap.cameraX, TileMap.cameraY, 1);
                this.drawUpgradeMenu(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            // Forget confirmation for the skill under skillCursor.
            case 33: {
                int x = TileMap.cameraX;
                int y = TileMap.cameraY;
                drawPanel(x + 66, y + 136, 108, 48, true, 7955016, 1);
                SpriteDrawer.addTextLines((byte) 4, "\u662F\u5426\u8981\u9057\u5FD8", x + 66 + 54, y + 136 + 14, 33, 0, 16777215, 2);
                SpriteDrawer.addTextLines((byte) 4, GameData.skillNames[this.game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]].skills[this.skillCursor][1]], x + 66 + 54, y + 136 + 34, 33, 0, 16777215, 2);
                break;
            }
            case 34:
            case 39: {
                this.game.render(graphics);
                this.drawHelpPrompt(TileMap.cameraX, TileMap.cameraY, 5000);
                break;
            }
            case 35: {
                this.drawEquipmentBuyPage(TileMap.cameraX, TileMap.cameraY, 2);
                break;
            }
            case 36: {
                this.drawEquipmentBuyPage(TileMap.cameraX, TileMap.cameraY, 2);
                this.drawBuyViewMenu(TileMap.cameraX, TileMap.cameraY, 10);
                break;
            }
            case 37: {
                this.drawEquipmentSellPage(TileMap.cameraX, TileMap.cameraY, 2);
                break;
            }
            case 38: {
                this.drawEquipmentSellPage(TileMap.cameraX, TileMap.cameraY, 2);
                this.drawSellViewMenu(TileMap.cameraX, TileMap.cameraY, 10);
                break;
            }
            case 40: {
                this.drawItemBuyPage(TileMap.cameraX, TileMap.cameraY, 2);
                break;
            }
            case 41: {
                this.drawItemBuyPage(TileMap.cameraX, TileMap.cameraY, 2);
                int x = TileMap.cameraX;
                int y = TileMap.cameraY;
                drawPanel(x + 36, y + 126, 168, 68, true, 7955016, 12);
                // The buy limit is what money can afford, capped at 99. For example, money 500
                // at price 30 gives 16. The cap keeps the value inside a byte.
                this.maxQuantity = (byte) Math.min(BattleScreen.money / GameData.itemEffects[2][this.itemGoods[this.itemCursor][1]], 99);
                SpriteDrawer.addTextLines((byte) 4, "\u8BF7\u9009\u62E9\u8D2D\u4E70\u7684\u6570\u91CF", x + 36 + 88, y + 126 + 14, 33, 0, 16777215, 12);
                SpriteDrawer.addTextLines((byte) 4, "\u4EF7\u683C", x + 36 + 28, y + 126 + 34, 33, 0, 16777215, 12);
                // The total shown is the unit price times the current quantity, before anything is
                // bought.
                SpriteDrawer.addNumber(GameData.itemEffects[2][this.itemGoods[this.itemCursor][1]] * this.quantity, x + 36 + 144, y + 126 + 37, GameData.valueDigitRects, 149, 1, 12);
                SpriteDrawer.addTextLines((byte) 4, "<" + this.quantity + ">", x + 36 + 88, y + 126 + 54, 33, 0, 16777215, 12);
                break;
            }
            case 42: {
                this.drawItemSellPage(TileMap.cameraX, TileMap.cameraY, 2);
                break;
            }
            // Sell quantity dialog. The limit is the stack size, capped at 99.
            case 43: {
                this.drawItemSellPage(TileMap.cameraX, TileMap.cameraY, 2);
                int x = TileMap.cameraX;
                int y = TileMap.cameraY;
                drawPanel(x + 36, y + 126, 168, 68, true, 7955016, 12);
                this.maxQuantity = (byte) Math.min(ItemUtil.itemBag[this.itemCursor][2], 99);
                SpriteDrawer.addTextLines((byte) 4, "\u8BF7\u9009\u62E9\u5356\u51FA\u7684\u6570\u91CF", x + 36 + 88, y + 126 + 14, 33, 0, 16777215, 12);
                SpriteDrawer.addTextLines((byte) 4, "\u5356\u51FA\u4EF7\u683C", x + 36 + 28, y + 126 + 34, 33, 0, 16777215, 12);
                // The quarter price is rounded down before multiplying: price 30 and quantity 3
                // shows 7 * 3 = 21, which is what state 43 pays.
                SpriteDrawer.addNumber(GameData.itemEffects[2][ItemUtil.itemBag[this.itemCursor][1]] / 4 * this.quantity, x + 36 + 144, y + 126 + 37, GameData.valueDigitRects, 149, 1, 12);
                SpriteDrawer.addTextLines((byte) 4, "<" + this.quantity + ">", x + 36 + 88, y + 126 + 54, 33, 0, 16777215, 12);
                break;
            }
            // Loot hand-out. When loot is null there is nothing to give, and play returns to the
            // field at once.
            case 44: {
                this.game.render(graphics);
                if (BattleScreen.loot == null) {
                    GameCanvas.setState((byte) 7);
                    this.rewardTick = 0;
                    this.rewardEnd = 0;
                    break;
                }
                // One entry ends at tick 5, two at tick 20 and three at tick 35, each after the
                // last grant at tick 1, 15 or 30. An empty loot array gives -10 and ends on the
                // first paint.
                this.rewardEnd = (byte) (BattleScreen.loot.length * 15 - 10);
                // Rewards are granted one by one at frames 1, 15 and 30
                if (this.rewardTick == 1) {
                    // A 5-element entry is a weapon and takes a free slot in equipmentBag. Any
                    // other entry stacks into effects.
                    if (BattleScreen.loot[0].length == 5) {
                        ItemUtil.addToFreeSlot(BattleScreen.loot[0], ItemUtil.equipmentBag);
                        this.showNotice("\u83B7\u5F97" + GameData.equipmentNames[BattleScreen.loot[0][1]][Math.min(5, BattleScreen.loot[0][2] / 10)] + ((BattleScreen.loot[0][4] <= 0) ? "" : "-\u6539"), 1);
                    } else {
                        ItemUtil.addOrStackItem(BattleScreen.loot[0], ItemUtil.itemBag);
                        this.showNotice("\u83B7\u5F97" + GameData.itemNames[BattleScreen.loot[0][1]], 1);
                    }
                }
                if (this.rewardTick == 15 && BattleScreen.loot.length > 1) {
                    if (BattleScreen.loot[1].length == 5) {
                        ItemUtil.addToFreeSlot(BattleScreen.loot[1], ItemUtil.equipmentBag);
                        this.showNotice("\u83B7\u5F97" + GameData.equipmentNames[BattleScreen.loot[1][1]][Math.min(5, BattleScreen.loot[1][2] / 10)] + ((BattleScreen.loot[1][4] <= 0) ? "" : "-\u6539"), 1);
                    } else {
                        ItemUtil.addOrStackItem(BattleScreen.loot[1], ItemUtil.itemBag);
                        this.showNotice("\u83B7\u5F97" + GameData.itemNames[BattleScreen.loot[1][1]], 1);
                    }
                }
                if (this.rewardTick == 30 && BattleScreen.loot.length > 2) {
                    if (BattleScreen.loot[2].length == 5) {
                        ItemUtil.addToFreeSlot(BattleScreen.loot[2], ItemUtil.equipmentBag);
                        this.showNotice("\u83B7\u5F97" + GameData.equipmentNames[BattleScreen.loot[2][1]][Math.min(5, BattleScreen.loot[2][2] / 10)] + ((BattleScreen.loot[2][4] <= 0) ? "" : "-\u6539"), 1);
                    } else {
                        ItemUtil.addOrStackItem(BattleScreen.loot[2], ItemUtil.itemBag);
                        this.showNotice("\u83B7\u5F97" + GameData.itemNames[BattleScreen.loot[2][1]], 1);
                    }
                }
                // Clearing loot here is what ends the reward run. Without it, the next visit
                // to state 44 would grant the same rewards again.
                if (++this.rewardTick >= this.rewardEnd) {
                    GameCanvas.setState((byte) 7);
                    this.rewardTick = 0;
                    this.rewardEnd = 0;
                    BattleScreen.loot = null;
                    // After the last reward, some chapters set a follow-up flag when a
                    // prerequisite flag is 1 and the target flag is still 0.
                    switch (this.game.chapter) {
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
            // Battle result box; any key continues to the loot hand-out.
            case 45: {
                this.drawBattleResults(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 46: {
                this.drawTreasurePanel(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            // Exit dialog from the title menu, drawn by ExitPromo.
            case 70: {
                GameMIDlet.instance.exitPromo.paintExitDialog(graphics);
                break;
            }
            // Exit dialog from the pause menu, drawn by ExitPromo.
            case 72: {
                GameMIDlet.instance.exitPromo.paintExitDialog(graphics);
                break;
            }
            // Final exit screen: an image loaded on first use, the text of options[2] wrapped into
            // lines, and two soft-key labels.
            case 71: {
                ExitPromo screen = GameMIDlet.instance.exitPromo;
                if (screen.image == null) {
                    try {
                        screen.image = Image.createImage("/logo/last.png");
                    } catch (Exception e1) {}
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screen.width, screen.height);
                graphics.drawImage(screen.image, screen.width >> 1, screen.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                int fontHeight = font.getHeight();
                int charWidth = font.charWidth('\u6797');
                // The text block starts where eight lines of text would be centred vertically.
                int top = screen.height - (fontHeight << 3) >> 1;
                StringBuffer buffer = new StringBuffer();
                int lineY = 0;
                char[] chars = screen.options[2].toCharArray();
                graphics.setColor(16777215);
                int lineWidth = 0;
                int count = 0;
                // The first two lines wrap after six characters; the rest goes out with the last
                // character
                for (int idx = 0; idx < chars.length; idx++) {
                    int width = font.charWidth(chars[idx]);
                    // The first two lines break at their sixth character: count reaches 5 after
                    // five characters are buffered, so the sixth is appended and the line is
                    // drawn. Later lines grow until the last character. lineY is advanced before
                    // drawing, so the first line sits one line below top.
                    if (count >= 5 && (lineY == 0 || lineY == fontHeight + 1) || idx == chars.length - 1) {
                        count = 0;
                        lineY += fontHeight + 1;
                        buffer.append(chars[idx]);
                        // The x position subtracts the width of the buffered earlier characters
                        // and the width of one fixed glyph from the screen width, then halves it.
                        graphics.drawSubstring(buffer.toString(), 0, buffer.toString().length(),
                                screen.width - charWidth - lineWidth >> 1, lineY + top, Graphics.TOP | Graphics.LEFT);
                        buffer = new StringBuffer();
                        lineWidth = 0;
                    } else {
                        count++;
                        buffer.append(chars[idx]);
                        lineWidth += width;
                    }
                }
                graphics.drawString("\u786e\u5b9a", 0, screen.height, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u9000\u51fa", screen.width, screen.height, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            default:
                break;
        }
        // Everything queued during this paint is sorted and drawn here, so queued elements cover
        // direct Graphics drawing from the same paint.
        drawSprites(graphics);
    }

    /**
     * Dialogue box for states 10 and 24. Two halves of image 3 form the box, the speaker name sits
     * at the top, and two wrapped lines of the current message follow, with arrows when more text
     * lies above or below. After the confirm key closes a message, the next paint decides where
     * play goes.
     */
    private void drawDialogue(int x, int y) {
        // messageColor is reset to 0xFFFFFF on every call and is the colour passed for each message
        // line.
        messageColor = 0xFFFFFF;
        if (!GameCanvas.messageClosed) {
            SpriteDrawer.addImage(3, x, y, 36, (byte) 0, 5000);
            SpriteDrawer.addImage(3, x + 120, y, 36, (byte) 1, 5000);
            SpriteDrawer.addTextLines((byte) 4, speakerName, x + 7, y - 52 + lineHeight / 2, 36, 0, 16307739, 5001);
            int length;
            // A message of 30 characters wraps into 30 / 12 = 2 full lines plus 1 partial line,
            // giving 3.
            GameCanvas.messageLineCount = (byte) ((length = GameCanvas.messages[GameCanvas.messageId].length()) / GameCanvas.charsPerLine + ((length % GameCanvas.charsPerLine != 0) ? 1 : 0));
            for (int i = GameCanvas.firstLine; i < Math.min(GameCanvas.messageLineCount, GameCanvas.firstLine + 2); ++i) {
                // Line i covers characters i * 12 up to the end of the message. The y offset
                // counts from firstLine, so the top visible line is drawn in the same place
                // whatever the scroll position.
                SpriteDrawer.addTextLines((byte) 4, GameCanvas.messages[GameCanvas.messageId].substring(i * GameCanvas.charsPerLine, Math.min(length, i * GameCanvas.charsPerLine + GameCanvas.charsPerLine)), x + 7, y - 32 + (i - GameCanvas.firstLine) * 20 + lineHeight / 2, 36, 0, GameCanvas.messageColor, 5001);
            }
            // The down arrow shows until firstLine reaches the last scroll position, max(0, lines
            // - 2).
            if (GameCanvas.firstLine != Math.max(0, GameCanvas.messageLineCount - 2)) {
                SpriteDrawer.addImageRegion(77, x + TileMap.screenWidth - 12, y - ((GameCanvas.frameCount % 2 != 0) ? 0 : 1), 0, 0, 8, 6, 36, (byte) 2, 5001);
            }
            if (GameCanvas.firstLine != 0) {
                SpriteDrawer.addImageRegion(77, x + TileMap.screenWidth - 12, y - ((GameCanvas.frameCount % 2 != 0) ? 42 : 41), 0, 0, 8, 6, 36, (byte) 0, 5001);
            }
        } else {
            // When battleOver is set, play goes to the title menu. Three fixed texts open state
            // 34, 39 or 48. They are compared with equals, so the shown message must match
            // character for character, and editing one side without the other stops that routing.
            if (BattleScreen.battleOver) {
                GameCanvas.setState((byte) 2);
                BattleScreen.battleOver = false;
            } else if (GameCanvas.messages[GameCanvas.messageId].equals("\u6211\u8FD9\u91CC\u7684\u5175\u5668\u548C\u9632\u5177\u5E94\u6709\u5C3D\u6709\uFF0C\u8BF7\u5BA2\u5B98\u6162\u6162\u6311\u9009\u3002")) {
                GameCanvas.setState((byte) 34);
                this.shopChoice = 0;
            } else if (GameCanvas.messages[GameCanvas.messageId].equals("\u4EBA\u5728\u6C5F\u6E56\u98D8\uFF0C\u8349\u836F\u4E0D\u53EF\u5C11\uFF0C\u591A\u5907\u4E9B\u8865\u7ED9\u54C1\u5728\u8EAB\u4E0A\uFF0C\u4EE5\u9632\u4E07\u4E00\u3002")) {
                GameCanvas.setState((byte) 39);
                this.shopChoice = 0;
            } else if (GameCanvas.messages[GameCanvas.messageId].equals("\u5BA2\u5B98\u7D2F\u4E86\u5427\uFF1F\u4F11\u606F\u4E00\u665A\u4E0A\u518D\u8D76\u8DEF\u5427\uFF1F")) {
                GameCanvas.setState((byte) 48);
            } else {
                // Only states 10 and 24 call drawDialogue. A message from the field returns to 7,
                // and one from battle returns to 22.
                GameCanvas.setState((byte) ((GameCanvas.state != 10) ? 22 : 7));
            }
            // messageClosed is cleared whichever branch ran, so this switch happens once per
            // message.
            GameCanvas.messageClosed = false;
        }
        // frame climbs to 11 and then drops to 5, so while the dialogue stays open it cycles from
        // 5 to 11.
        GameCanvas.frame = (GameCanvas.frame <= 10) ? (GameCanvas.frame + 1) : 5;
    }

    //按剧情编号载入对应的对话文本
    public static void loadDialogue(int id){
        // An id without a case, such as 3 or 4, leaves messages as it was. A new array can be
        // shorter than the old one, so messageId must be within the new length before the next
        // dialogue paint.
        switch(id){
            case 0:
                messages = new String[] {
                    "黑旋风去打探情况，也该回来吧…？",
                    "大哥！军师！",
                    "呵呵，原来哥哥们都在啊！大哥！您吩咐小弟打探朝廷现状，今个儿已经有回报了！",
                    "哦？朝廷现今如何？正好智多星也在，可一起谋划谋划！",
                    "朝廷已经起兵来攻打我们，由童贯领队。",
                    "啊！军师，你看这…", "大哥！",
                    "宋大哥，柴大官人请你回山寨去商议事情。",
                    "议事？军师依你看来此事…？",
                    "呵呵，想必柴大官人也为此事而烦心。吴用当与大哥同往,一起商议！",
                    "……林教头，黑旋风你们留守此地军营！",
                    "得令！",
                    "武松，你去准备五百人马跟我返回山寨。",
                    "得令！", "军师也和我一起去吧。",
                    "愿随哥哥而行！",
                    "大家各自准备去吧！",
                    "看来兄弟们听闻朝廷来袭都很兴奋。",
                    "是啊，好多兄弟都是被奸臣陷害，有家难回啊。",
                    "探子刚回报,朝廷的兵马已经进入玉安城！",
                    "哈哈，这下可以杀的痛快啦！",
                    "军师如何来看?",
                    "诸位莫着急。武松，探子有回报敌军镇守白石岭的主将是谁吗？",
                    "禀军师，主将是周昂。",
                    "原来是这样。白石岭是官军主要的输粮通道，只要将那截断，济州城的粮草则断了。",
                    "但那里防守严密，士兵众多，而且听说此人甚为勇猛，军师有何妙计？",
                    "哥哥请放心，我有条妙计叫童贯先损一将。",
                    "如此甚好。",
                    "离玉安不远处的白石岭。我们就在那里用火攻伏击他们。",
                    "可是梁山目前储备的引火硝石太少了，可能难以满足这样大规模的火攻所需…",
                    "哥哥莫急，此地的西边有一昆幽洞，那里应该能找到些硝石。",
                    "那事不宜迟，武松，黑旋风听令！你二人陪同军师前往昆幽洞，务必找到火攻所需硝石。",
                    "哈哈，遵命！",
                    "哈哈哈哈…… 好！好！，此仗打的甚好！有功之人我定会封赏！",
                    "此战军师居功至伟！真是妙极胜过千军啊！",
                    "是也是也！俺也佩服之极！",
                    "各位谬赞了！下面还有战斗要进行！是个大问题。",
                    "有对策吗？",
                    "童贯虽然现在已经断掉了输粮道路，济州城目前也储备着大量的粮草，如果能潜入济州城烧掉粮草，那么此仗必赢，但是济州重兵把守，潜入相当困难啊。",
                    "正面不行的，可以走水路，务必要成功潜入进去。",
                    "我知道有条路可以绕过济州城正面。但是此去路途十分遥远，先穿越营地北面的小树林，再过景林，那有个小渡口，那的河流应该有一条直通济州城内。",
                    "好的，黑旋风，武松跟随军师前去，千万小心行事！",
                    "遵命！",
                    "经过此次进攻，朝廷已经同意招安。现在可以名正言顺的帮助国家效力，就不用再受朝廷士兵的镇压了。",
                    "哥哥一心想要为朝廷做贡献，终于可以实现了。",
                    "招安后梁山好汉多次受到朝廷的封赏。皇上亲笔下书赐钱于梁山泊，起盖庙宇，大建祠堂，塑宋江等诸多将佐神像。敕赐殿宇牌额，御笔亲书“靖忠之庙”。"
                };
                break;
            case 1:
                //机型为N97时使用另一套提示文本
                if("N73".equals("N97")){
                    messages = dialogueLines;

                }
                else{
                    messages = new String[] {
                    "导航键上下左右或者数字键2468可以控制角色向对应的方向移动；导航确认键或数字5号键：确定选择/对话；左软键：调出菜单/确认选择，右软键：取消选择。",
                    "临行前请先去向李兵长询问军费一事，做好准备工作，完事之后再来找我。",
                    "遵命！",
                    "李兵长就在军营东边的营房门口。",
                    "准备工作都做好啦？",
                    "请问将军何事？",
                    "宋哥哥让我前来询问军费一事。",
                    "军费已经准备就绪，将军请拿好。",
                    "还有一事，将军请到林教头那拿取一件趁手兵器和一些补给品，教头就在这里西边的军营门口。如果将军对日常情况还不是很了解的话请尽管问我。",
                    "劳烦兵长了。",
                    "人物属性中[攻]表示攻击力，直接影响到对敌人的伤害；[防]表示防御力，抵御敌人的伤害；[速]表示速度，在战斗中出手的快慢；[准]表示命中，对敌人发动普通攻击和技能攻击的成功率；[心]表示会心一击，对敌人造成会心打击的概率。",
                    "林教头，李兵长让我来取一些补给。",
                    "恩，我昨天缴获敌人的一批兵器中发现一把好刀很适合将军。",
                    "请将军将兵器装备在身上。0号键可以调出选择菜单。",
                    "恩，做的很好！我这里还有一些补给品，请将军收好。",
                    "将军可以去找宋大哥商量下出发的事情了，如果将军对日常情况还不是很了解的话请尽管问我。",
                    "每个武将都有属于自己的品性，品性不同所能使用的装备和技能也不同。[灵敏]表示武将速度，命中，会心较高；[勇猛]表示武将体力，攻击，防御较高；[睿智]表示武将技能较高。",
                    "很好！现在同我回山寨！",
                    "得令！",
                    "宋哥哥什么时候才派我去战场啊。",
                    "此次朝廷来袭一定要做好万全的准备。",
                    "我没有打瞌睡。",
                    "我要打起精神。",
                    "昨天一战我发挥的不好，以后我要勤加练习。",
                    "林教头的枪法如神，哪天要他教我两招。",
                    "马上召集各统领到营帐内商议御敌。",
                    "遵命！",
                    "西面昆幽洞有什么发现吗？",
                    "宋哥哥，我们已经找到了引火硝石。",
                    "你们火速前往白石岭，截断济州城的粮草来源。从军营北方出出去，白石岭在这里东北方向的济州城的附近。",
                    "宋大哥，军师神算，白石岭守将周昂已经逃跑，白石岭已经在我们的掌握之下。",
                    "太好了！大家入营帐商议。",
                    "如果补给品不够可以回山寨购买。潜入济州城一定要成功！"
                    };
                }
                break;
            case 2:
                messages = new String[] {
                    "山寨的中间的大屋就是柴大官人的官邸，咱们赶紧去拜访。",
                    "哎呀！哥哥！你们总算回来了.",
                    "柴兄发生什么事了。",
                    "唉…最近听闻朝廷派兵，山寨兄弟都很激愤，纷纷想去打头阵，我担心会出事！",
                    "此事勿需担心，等下我去请众头领来，好好的商议下.",
                    "山寨最近可有异常？",
                    "近来发现有奸细混入山寨内,被我们发现后逃到了山寨南面的小树林，那附近经常有匪人出现，未敢再追击。",
                    "我派人到那巡视下，找出奸细。武松!",
                    "在!",
                    "速去山寨南面的树林巡视下，找出奸细。智多星请随武松前去。",
                    "遵命。",
                    "宋大哥，我这里还有些军费，请收好。",
                    "山寨南面的树林中的奸细找到了吗？",
                    "游戏时注意储存，每次游戏会从记录储存的地方开始。",
                    "柴大官人官邸不可随意进入。",
                    "我来梁山已经有大半年了，现在还是在站岗。",
                    "在过一小时可以换班了。",
                    "小树林方向有异常，任何人不得通过。",
                    "客官累了吧？休息一晚上再赶路吧？",
                    "我这里的兵器和防具应有尽有，请客官慢慢挑选。",
                    "人在江湖飘，草药不可少，多备些补给品在身上，以防万一。",
                    "将军长的威风凛凛，一表人才。",
                    "野外战斗中打不过就跑是很好的选择，但是有些敌人是不能逃跑的。",
                    "你一旦学会技能之后，就要多多使用，会领悟出新的技能的。",
                    "柴家官邸真是雄伟壮观啊，可怜我一辈子只住过茅草房。",
                    "大人交代不可以和陌生人说话。",
                    "不要靠我太近，难道你没有感到我身上的杀气吗？",
                    "将军请小心，南面树林多有猛兽出没。",
                    "宋哥哥，我与智多星在树林中发现了神秘奸细，并除掉了他。",
                    "恩，很好。", "柴兄弟可放心了。",
                    "多谢将军，这下安心了。",
                    "我和军师先去军营准备迎战了，山寨还请哥哥多多费心。",
                    "宋大哥请先行回军营，这里请放心交与小弟打点。这是我柴家祖传宝物，希望能帮上哥哥。"
                    };
                break;

            case 5:
                messages = new String[] {
                    "你是谁？在这鬼鬼祟祟的干什么？",
                    "难道你没有感到我身上的杀气吗？",
                    "发现了这个东西.",
                    "这个人应该就是柴大官人所说的奸细了，我们回去找大哥复命吧！",
                    "恩，走！"
                    };
                break;

            case 9:
                messages = new String[] {
                    "这个怪物是什么？",
                    "大家打起精神来，这怪物久居此洞底，浑身散发着硝石硫磺味道，想必十分了得！",
                    "管他是什么，先把它的头砍下来再研究吧。",
                    "此蛇长期在硝石洞中已经吸取了大量易燃物，完全可以用它来引火，我们速度回去禀报宋哥哥吧。"
                };
                break;

            case 10:
                messages = new String[] {
                    "这里地形不错，全员准备，武松，黑旋风随我去寻找敌人并将其引入此峡谷，其他将领隐藏入乌林，敌人一到就火攻。",
                    "你就是传说的智多星？",
                    "在下正是。",
                    "我是周昂，本次讨伐军主将。",
                    "原来是周昂，哈哈哈哈。",
                    "有什么好笑的？",
                    "我还以为官军猛将如云，原来只有你这样的普通角色。看来官军也不过如此而已。",
                    "什么？你说什么？",
                    "全军撤退，这样的将领无需我亲自出阵，随便派两个将领来迎击他就好。",
                    "气死我了，气死我了。全军突击，一定要杀掉他们。",
                    "（低声）正中我计，全军回撤，引他到南面的火攻地点，大家速度快点行动，给哪个疯子追上很麻烦。",
                    "啊。这是怎么回事，糟糕，是火攻！速度回撤，撤出峡谷。",
                    "正是此刻！全军出击！",
                    "主帅已经逃走，白石岭已经拿下，我们回营地去吧。",
                    "军师果然料事如神。",
                    "找死！",
                    "咦这个是？周昂逃的太快忘了拿了。"
                };
                break;

            case 11:
                messages = new String[] {
                    "多亏了老渔夫，我们才能顺利潜入济州，我们得赶快找到粮草的位置。",
                    "哈哈，天助我也，待我一把火烧了它。",
                    "顺利完成任务，火光定能够让宋哥哥知道我们的行动成功了。现在赶快撤退吧。",
                    "你们几个谁也跑不掉!",
                    "坏我大事，来人给我抓起来！",
                    "童老贼，你欺压济州百姓也不是一两天了，今天就好好把帐算算吧。",
                    "官军也不过如此嘛！",
                    "哈哈，宋哥哥他们也快带人赶到了！这场战斗很快就结束了。",
                    "这里是大宋的城池，你们这些贼寇速速离开，不然抓你们严惩。"
                };
                break;

            case 16:
                messages = new String[] {
                    "请问大爷，这里的船能到济州的城内吗？",
                    "可以是可以，但是现在湖泊快干涸了，不能渡船哦。",
                    "太好了，请问是什么原因造成干涸的吗？",
                    "这个我不了解了，我的孙女可能了解的多点，你们去问她看看。",
                    "多谢大爷！",
                    "请问你知道是什么原因造成干涸的吗？",
                    "我相公送我的手镯给我在百草林弄丢了，不把手镯找会来，我没有心情讨论别的事情。",
                    "姑娘请放心，让在下去查看一番。",
                    "人老了，很多事情力不从心了。",
                    "我的手镯是在百草林弄丢的,没有手镯就没有心情做别的事情。",
                    "百草林深处听说有一只三色老虎。",
                    "武二公子，你怎么忍心杀女人呢？哎！",
                    "客官累了吧？休息一晚上再赶路吧？",
                    "我这里的兵器和防具应有尽有，请客官慢慢挑选。",
                    "人在江湖飘，草药不可少，多备些补给品在身上，以防万一。",
                    "姑娘请看，这手镯是不是你丢失的那个？",
                    "正是正是！多谢你们了。",
                    "姑娘可以告诉在下，河水为何而干涸了吗？",
                    "此处向东有座山的山脚下有个洞叫九幽洞，此前来了一伙人传言山中泉水能炼药，他们所在之处乃泉口。",
                    "看来是他们堵住泉水源头，所以才造成湖水干涸。",
                    "幸好苍天开眼，湖水终于又有了，我这就渡你们去济州，此次前去不能再返回了."
                };
                break;

            case 18:
                messages = new String[] {
                    "难道这个就是传说中的白老虎?",
                    "好精致的手镯啊，应该是玉儿丢的那只。",
                    "这个妖孽身上尽然还有这个东西."
                    };
                break;

            case 23:
                messages = new String[] {
                    "果然是你们这些个妖人在作怪！",
                    "应该消灭干净了，估计泉水很快会涨上来，老渔夫就能渡我们去济州城了！"
                };
                break;

            default:
            break;
        }
    }

	/**
	 * About screen of state 6. Lines are shown 13 per page with frame as the page index, and
	 * arrows appear on pages that have a neighbour. Its seven lines give (7 - 1) / 13 + 1 = 1
	 * page. pageCount is stored for the page keys in keyPressed.
	 */
	private void drawAbout(Graphics graphics){
		fillScreen(graphics, 0x000000);	
		pageCount = (aboutLines.length - 1) / 13 + 1;
		// Keeps the page index in range by wrapping: with two pages, -1 becomes 1 and 2 becomes 0.
		if(frame >= pageCount || frame < 0) frame = (frame + pageCount) % pageCount;
		int pagePos = frame * 13;
		SpriteDrawer.addTextLines((byte) 4, "关于", TileMap.cameraX + 120, TileMap.cameraY + 10, 1 | 32, 0, 0xFFFFFF, 50 );
		SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 25, 240, 1, true, 20, 0xff0000, 10);
		for(int i = 0; i < 13; i++){
			if(pagePos + i < aboutLines.length)
			SpriteDrawer.addText((byte) 4, aboutLines[pagePos + i], TileMap.cameraX + 120, TileMap.cameraY + 30 + i * 19, 1 | 16 , 0xFFFFFF, 10);
		}
		if(frame != 0)SpriteDrawer.addText((byte) 4, "<<", 119, 318, 8 | 32, (frameCount % 3 != 0) ?  0xFF0000 : 0xFFFFFF , 9100);	
		if(frame != pageCount - 1)SpriteDrawer.addText((byte) 4, ">>", 121, 318, 4 | 32, (frameCount % 3 != 0) ?  0xFF0000 : 0xFFFFFF , 9100);	
		drawNavBar(-1, 1);
	}
	/**
	 * Soft-key icons from image 74. Index 0 or 1 picks the cell, and a left value of -1 leaves the
	 * left icon out.
	 */
	private static void drawNavBar(int left, int right){
		byte[][] bar	={{0, 0, 12, 12}, {12, 0, 12, 12}};
		if(left != -1)SpriteDrawer.addImageBytes(74, TileMap.cameraX + 3, TileMap.cameraY + 320 - 1, bar[left], 36, (byte) 0, 9999);
		SpriteDrawer.addImageBytes(74, TileMap.cameraX + 240 - 15, TileMap.cameraY + 320 - 1, bar[right], 36, (byte) 0, 9999);
		
	}
	private void drawHelp(){
		pageCount = (helpLines.length - 1) / 13 + 1;
		if(frame >= pageCount || frame < 0) frame = (frame + pageCount) % pageCount;
		int pagePos = frame * 13;
		SpriteDrawer.addTextLines((byte) 4, "帮助", TileMap.cameraX + 120, TileMap.cameraY + 10, 1 | 32, 0, 0xFFFFFF, 50 );
		SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 25, 240, 1, true, 20, 0xff0000, 10);
		for(int i = 0; i < 13; i++){
			if(pagePos + i < helpLines.length) SpriteDrawer.addText((byte) 4, helpLines[pagePos + i], TileMap.cameraX + 120, TileMap.cameraY + 30 + i * 19, 1 | 16 , 0xFFFFFF, 10);
		}
		if(frame != 0)SpriteDrawer.addText((byte) 4, "<<", TileMap.cameraX + 120 - 1, TileMap.cameraY + 320 - 2, 8 | 32, (frameCount % 3 != 0) ?  0xFF0000 : 0xFFFFFF , 9100);	
		if(frame != pageCount - 1)SpriteDrawer.addText((byte) 4, ">>", TileMap.cameraX + 120 + 1, TileMap.cameraY + 320 - 2, 4 | 32, (frameCount % 3 != 0) ?  0xFF0000 : 0xFFFFFF , 9100);	
		drawNavBar(-1, 1);
	}
	/**
	 * Sound setting screen of state 4: one row with the on or off label taken from soundOn. Each
	 * paint also starts or stops music to match soundOn, so a toggle in keyPressed takes effect on
	 * the next paint.
	 */
	private void drawSoundSettings(){
		SpriteDrawer.addTextLines((byte) 4, "声音设置", TileMap.cameraX + 120, TileMap.cameraY + 10, 1 | 32, 0, 0xFFFFFF, 50 );
		SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 25, 240, 1, true, 20, 0xff0000, 10);
		String[] arr = new String[]{"声音"}, state = new String[]{"<  开  >", "<  关  >"};
		for(int i = 0; i < arr.length; i++){
			SpriteDrawer.addText((byte) 4, arr[i], TileMap.cameraX + 120 - 25 - lineHeight, 90 + i * 30 + TileMap.cameraY + (lineHeight / 2), 4 | 32, 16777215, 50);
			SpriteDrawer.addText((byte) 4, state[soundOn ? 0 : 1], TileMap.cameraX + 120 + 25 - (lineHeight / 2), 90 + i * 30 + TileMap.cameraY + (lineHeight / 2), 4 | 32, 16777215, 50);
		}
		drawNavBar(-1, 1);
		if(soundOn) MusicPlayer.playMusic(0);
		else MusicPlayer.stopAll();
	}
	/**
	 * Closing wipe. A black square grows from the centre of each tile by 2 pixels per frame, and
	 * with 16-pixel tiles it covers the tile at frame 8. From frame 9 the view is black and the
	 * next state is chosen. The banner is switched off first.
	 */
	private void revealScreen(){
		game.showBanner = false;
		if(frame <= 8){
			// The extra row and column cover a partial tile; with wipeTileSize 20 this draws 17
			// rows by 13 columns, and wipeTileSize must not be zero.
			for(int i = 0; i < 320 / wipeTileSize + 1; i++)
				for(int j = 0; j < 240 / wipeTileSize + 1; j++)
					SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX + j * wipeTileSize + wipeTileSize / 2 - frame, TileMap.cameraY + i * wipeTileSize + wipeTileSize / 2 - frame,
						2 * frame, 2 * frame, true, 20, 0, 9999);
		}else {
			// The choice is made on this one paint, because setState resets frame. battleOver
			// sends play to the ending (18), a wiped-out party goes to defeat (8), and otherwise
			// play reloads (1).
			SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 9999);
			if(BattleScreen.battleOver)setState((byte) 18);
			else if(game.allPlayersDead())setState((byte) 8);
			else setState((byte) 1);
		}
		frame++;
	}
	/**
	 * Opening wipe. Each black tile shrinks by 2 pixels per frame around its centre, so 16-pixel
	 * tiles vanish at frame 8. After that the state moves to 16 and chestIndex is reset.
	 */
	private void shrinkScreen(){
		if(frame <= 8){
			// Each tile shrinks by 2 per frame around its centre, so with wipeTileSize 20 it is 4
			// wide at frame 8.
			for(int i = 0; i < 320 / wipeTileSize + 1; i++)
				for(int j = 0; j < 240 / wipeTileSize + 1; j++)
					SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX + j * wipeTileSize + frame, TileMap.cameraY + i * wipeTileSize + frame,
						wipeTileSize - 2 * frame, wipeTileSize - 2 * frame, true, 20, 0, 9999);
		}else {
			setState((byte) 16);
			game.chestIndex = 0;
		}
		frame++;
	}
	/**
	 * Battle start transition: a pointer above the lead for frames 0 to 8, closing wedges for
	 * frames 9 to 19, then a black screen with a wait message. At frame 20 an encounter is
	 * generated if none is set, the battle is set up and state 22 begins.
	 */
	private void drawEncounterTransition(Graphics graphics){
		if(frame <= 8){
			game.drawPointerAnim(game.actors[BattleScreen.partyOrder[0]].x + 8, game.actors[BattleScreen.partyOrder[0]].y - 30);
		} 
		if(frame >= 9 && frame <= 19){
			for(int i = 0; i < 4; i++)SpriteDrawer.addShape((byte) 2, TileMap.cameraX - 200 + 240 / 2, TileMap.cameraY - 200 + 320 / 2, 400, 400, i * 90, (frame - 9) * 9, true, 20, 0, 9999);
		}
		if(frame >= 19){
			SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 9999);
			SpriteDrawer.addTextLines((byte) 4, "请稍侯", TileMap.cameraX + 240 / 2, TileMap.cameraY + 320 - 5, 1 | 32, 0, 0xFFFFFF, 9999);
			if(frame == 20){
				if(BattleScreen.enemySpecs == null) game.generateEncounter();
				game.initBattle();
				setState((byte) 22);
				// setState has already reset frame, so the return skips the increment that would
				// otherwise make it 1.
				return;
			}
		}
		frame++;
	}

    /**
     * Key entry point, dispatched on the current state. Negative codes pair with digit keys: -1
     * with 2 and -2 with 8 act as up and down, -3 with 4 and -4 with 6 act as left and right. -5,
     * -6 and 5 usually confirm, while -7 and -11 go back. State changes go through setState, which
     * resets frame and clears actionEnabled.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM7 && "N73".equals("N97")) {
            keyCode = KEY_NUM0;
        }
        // While a notice shows every key is dropped, including the back and exit keys.
        if (noticeShowing) return;
        switch (state) {
            // The boot states react to any key. Each preloads the image the next screen shows and
            // moves one step along the chain.
            case -3:
                setState((byte) -2);
                SpriteDrawer.getImage(80);
                return;
            case -2:
                SpriteDrawer.getImage(143);
                setState((byte) -1);
                return;
            case -1:
                SpriteDrawer.getImage(7);
                setState((byte) 12);
                return;
            // Title image: resets the chapter, reads the save so hasSave is known, then opens the
            // title menu.
            case 0:
                game.chapter = 0;
                game.fromChapter = 0;
                loadGame();
                setState((byte) 2);
                return;
            // frame is the title cursor, 0 to 6, moved with left and right and wrapping at both
            // ends.
            case 2: // Title menu
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (frame) {
                            case 0:
                                // The first entry continues from the save when one exists and
                                // otherwise resets to a fresh game. Both paths then load through
                                // state 1 with the party placed at the entrance.
                                if (hasSave) {
                                    loadGame();
                                } else {
                                    game.reset();
                                }
                                restoreSave = true;
                                game.placeAtEntrance = true;
                                setState((byte) 1);
                                return;
                            case 1:
                                // The new-game entry goes through the confirmation in state 13
                                // before anything is reset.
                                setState((byte) 13);
                                return;
                            case 2:
                                setState((byte) 4);
                                return;
                            case 3:
                                GameMIDlet.instance.exitPromo.openExitUrl();
                                return;
                            case 4:
                                setState((byte) 5);
                                return;
                            case 5:
                                setState((byte) 6);
                                return;
                            case 6:
                                // Music stops before the exit prompt, and the back key of state 70
                                // restarts it when sound is on.
                                if (soundOn) {
                                    MusicPlayer.stopAll();
                                }
                                setState((byte) 70);
                                return;
                            default:
                                return;
                        }
                    case -4:
                    case KEY_NUM6:
                        frame = frame == 6 ? 0 : frame + 1;
                        return;
                    case -3:
                    case KEY_NUM4:
                        frame = frame == 0 ? 6 : frame - 1;
                        return;
                    default:
                        return;
                }
            // Pause menu: frame runs from 0 to 4 with up and down, wrapping at the ends. 0
            // resumes, 1 saves, 2 opens help, 3 opens sound settings, and 4 asks about leaving to
            // the title.
            case 3:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (frame) {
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
                    case KEY_NUM8:
                        frame = frame == 4 ? 0 : frame + 1;
                        return;
                    case -1:
                    case KEY_NUM2:
                        frame = frame == 0 ? 4 : frame - 1;
                        return;
                    default:
                        return;
                }
            // Back returns to backState, the screen that opened the settings.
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
                    case KEY_NUM2:
                    case KEY_NUM4:
                    case KEY_NUM6:
                    case KEY_NUM8:
                        // In this state every direction key and -6 toggle soundOn, the music-on
                        // flag.
                        soundOn = !soundOn;
                        return;
                    default:
                        return;
                }
            // Help and about: back returns to backState, and left and right move between pages,
            // bounded by the pageCount from the last paint.
            case 5:
            case 6:
                switch (keyCode) {
                    case -7:
                        setState(backState);
                        return;
                    case -4:
                    case KEY_NUM6:
                        // pageCount bounds the page index here, so frame stays within 0 to
                        // pageCount - 1. With a pageCount of 0 or 1 it never advances.
                        if (frame < pageCount - 1) {
                            frame++;
                        }
                        return;
                    case -3:
                    case KEY_NUM4:
                        if (frame > 0) {
                            frame--;
                        }
                        return;
                    default:
                        return;
                }
            case 7:
                // The game receives every key first.
                game.dispatchKey(keyCode);
                switch (keyCode) {
                    case -6:
                        // The key goes to the game first. The menu or the in-game menu opens only
                        // when no event is running (eventRunning).
                        if (!game.eventRunning) {
                            setState((byte) 3);
                        }
                        return;
                    case KEY_NUM0:
                        if (!game.eventRunning) {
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
            // Only the -7 key leaves the pause.
            case 9:
                if (keyCode == -7) {
                    // This writes state directly instead of going through setState, returning to
                    // the state kept in stateBeforePause. Music restarts only if sound is on and
                    // the target is not one of the two exit prompts, 70 and 71.
                    state = stateBeforePause;
                    if (soundOn && state != 70 && state != 71) {
                        MusicPlayer.playMusic(0);
                    }
                }
                return;
            // Confirm closes the message and rewinds the scroll, and drawDialogue picks the next
            // state on its next paint.
            case 10:
            case 24:
                switch (keyCode) {
                    case -5:
                    case KEY_NUM5:
                        messageClosed = true;
                        frame = 0;
                        firstLine = 0;
                        return;
                    case -2:
                    case KEY_NUM8:
                        // Scrolling down stops at max(messageLineCount - 2, 0). A messageLineCount
                        // of 5 allows positions 0 to 3, and a messageLineCount of 1 or 0 pins the
                        // position at 0.
                        firstLine = (byte) (firstLine == Math.max(messageLineCount - 2, 0) ? Math.max(messageLineCount - 2, 0) : firstLine + 1);
                        return;
                    case -1:
                    case KEY_NUM2:
                        firstLine = (byte) (firstLine == 0 ? 0 : firstLine - 1);
                        return;
                    default:
                        return;
                }
            // Start-up sound choice. Both answers continue to loading (20).
            case 12:
                switch (keyCode) {
                    case -7:
                        // The start-up choice sets soundOn, and -6 also starts the first track
                        // straight away.
                        soundOn = false;
                        setState((byte) 20);
                        return;
                    case -6:
                        soundOn = true;
                        MusicPlayer.playMusic(0);
                        setState((byte) 20);
                        return;
                    default:
                        return;
                }
            // Confirming a new game resets the game and loads it with the party at the entrance;
            // back returns to the title menu.
            case 13:
                switch (keyCode) {
                    case -7:
                        setState((byte) 2);
                        return;
                    case -6:
                        game.reset();
                        setState((byte) 1);
                        game.placeAtEntrance = true;
                        return;
                    default:
                        return;
                }
            case 20:
                // Keys are ignored in this state until frame reaches 5.
                if (frame >= 5) {
                    setState((byte) 0);
                }
                return;
            case 22:
                game.handleKey(keyCode);
                return;
            // Hero menu. Up and down move menuCursor from 0 to 3 with wrapping, left and right
            // change the hero, and confirm opens equipment (26), items (30), skills (31) or
            // treasures (46) with their cursors reset.
            case 25: // In-game menu
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 7);
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (menuCursor) {
                            case 0:
                                setState((byte) 26);
                                equipCursor = 0;
                                return;
                            case 1:
                                setState((byte) 30);
                                itemCursor = 0;
                                tickerPos = 0;
                                return;
                            case 2:
                                setState((byte) 31);
                                skillCursor = 0;
                                tickerPos = 0;
                                return;
                            case 3:
                                setState((byte) 46);
                                treasureCursor = 0;
                                return;
                            default:
                                return;
                        }
                    case -4:
                    case KEY_NUM6:
                        // Select the next party member, wrapping around
                        BattleScreen.selectedMember = (byte) (BattleScreen.selectedMember == BattleScreen.partySize - 1 ? 0 : BattleScreen.selectedMember + 1);
                        return;
                    case -3:
                    case KEY_NUM4:
                        // Stepping left from the first member wraps to partySize - 1.
                        BattleScreen.selectedMember = (byte) (BattleScreen.selectedMember == 0 ? BattleScreen.partySize - 1 : BattleScreen.selectedMember - 1);
                        return;
                    case -2:
                    case KEY_NUM8:
                        menuCursor = (byte) (menuCursor == 3 ? 0 : menuCursor + 1);
                        return;
                    case -1:
                    case KEY_NUM2:
                        menuCursor = (byte) (menuCursor == 0 ? 3 : menuCursor - 1);
                        return;
                    default:
                        return;
                }
            // Equipment list: confirm needs at least one row, and the cursor stops at both ends.
            case 26: // Equipment list
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 25);
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if (equipCount != 0) {
                            setState((byte) 27);
                            equipChoice = 0;
                        }
                        return;
                    case -2:
                    case KEY_NUM8:
                        equipCursor = (byte) (equipCursor == equipCount - 1 ? equipCount - 1 : equipCursor + 1);
                        return;
                    case -1:
                    case KEY_NUM2:
                        equipCursor = (byte) (equipCursor == 0 ? 0 : equipCursor - 1);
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
                    case KEY_NUM5:
                        // Equip, view details (info lines are built first and shown by state 28),
                        // or ask to discard (29).
                        switch (equipChoice) {
                            case 0:
                                equipItem();
                                return;
                            case 1:
                                ItemUtil.buildInfoLines(ItemUtil.equipmentBag[equipCursor]);
                                setState((byte) 28);
                                return;
                            case 2:
                                setState((byte) 29);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case KEY_NUM8:
                        equipChoice = (byte) (equipChoice == 2 ? 0 : equipChoice + 1);
                        return;
                    case -1:
                    case KEY_NUM2:
                        equipChoice = (byte) (equipChoice == 0 ? 2 : equipChoice - 1);
                        return;
                    default:
                        return;
                }
            // Any key closes the info box and returns to backState, which is the state that built
            // the info lines.
            case 28: // Info display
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
                    case KEY_NUM5:
                        // The row is removed and the cursor steps back one, so it does not point
                        // past the list when the last row goes.
                        ItemUtil.removeRow(equipCursor, ItemUtil.equipmentBag);
                        setState((byte) 26);
                        equipCursor = (byte) (equipCursor == 0 ? 0 : equipCursor - 1);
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
                    case KEY_NUM5:
                        {
                            // The item acts only when drawItemPanel enabled it on the last paint
                            // for this selection.
                            Player2 p = game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]];
                            if (actionEnabled) {
                                // Ids 0 to 7 add itemEffects rows 0 and 1 to hp and energy, capped
                                // at the maxima: 80 of 100 hp plus 50 gives 100.
                                if (ItemUtil.itemBag[itemCursor][1] <= 7) {
                                    // Recovery item
                                    p.hp = (short) Math.min(GameData.itemEffects[0][ItemUtil.itemBag[itemCursor][1]] + p.hp, p.maxHp);
                                    p.energy = (short) Math.min(GameData.itemEffects[1][ItemUtil.itemBag[itemCursor][1]] + p.energy, p.maxEnergy);
                                    showNotice(p.name + "\u4f7f\u7528\u4e86" + GameData.itemNames[ItemUtil.itemBag[itemCursor][1]], 1);
                                } else if (ItemUtil.itemBag[itemCursor][1] >= 9 && ItemUtil.itemBag[itemCursor][1] <= 15) {
                                    // Skill scroll
                                    byte[] newSkill = new byte[4];
                                    // The scroll id minus 9, shifted left by 2, gives the skill
                                    // id: scroll 9 teaches skill 0, scroll 10 teaches 4 and scroll
                                    // 15 teaches 24.
                                    newSkill[0] = 1;
                                    newSkill[1] = (byte) (ItemUtil.itemBag[itemCursor][1] - 9 << 2);
                                    ItemUtil.addToFreeSlot(newSkill, p.skills);
                                    showNotice(p.name + "\u5b66\u4f1a\u4e86" + GameData.skillNames[ItemUtil.itemBag[itemCursor][1] - 9 << 2], 1);
                                } else if (ItemUtil.itemBag[itemCursor][1] >= 16 && ItemUtil.itemBag[itemCursor][1] <= 23) {
                                    // Gem with a chance to fail
                                    byte roll;
                                    // A roll below 45 sockets the gem. Column 4 of the slot row
                                    // becomes id - 15, so id 16 gives 1 and id 23 gives 8.
                                    if ((roll = (byte) BattleScreen.randomInt(100)) < 45) {
                                        p.equipment[(ItemUtil.itemBag[itemCursor][1] - 16) / 2][4] = (byte) (ItemUtil.itemBag[itemCursor][1] - 15);
                                        showNotice("\u9576\u5d4c\u6210\u529f\uff01", 1);
                                    } else {
                                        showNotice("\u9576\u5d4c\u5931\u8d25\uff01", 1);
                                        // A failed roll lowers the piece's rarity in column 3 by
                                        // one, not below 0, and sets column 4 to -1, which
                                        // drawItemPanel reports as not socketable.
                                        p.equipment[(ItemUtil.itemBag[itemCursor][1] - 16) / 2][3] = (byte) Math.max(0,
                                                p.equipment[(ItemUtil.itemBag[itemCursor][1] - 16) / 2][3] - 1);
                                        p.equipment[(ItemUtil.itemBag[itemCursor][1] - 16) / 2][4] = -1;
                                    }
                                } else if (ItemUtil.itemBag[itemCursor][1] >= 24 && ItemUtil.itemBag[itemCursor][1] <= 31) {
                                    // Ids 24 to 31 have no roll and write id - 23, which is 1 to
                                    // 8, into column 4 of their slot.
                                    p.equipment[(ItemUtil.itemBag[itemCursor][1] - 24) / 2][4] = (byte) (ItemUtil.itemBag[itemCursor][1] - 23);
                                    showNotice("\u9576\u5d4c\u6210\u529f\uff01", 1);
                                }
                                // One unit is used up. An emptied stack is removed and the cursor
                                // moves back one.
                                ItemUtil.itemBag[itemCursor][2]--;
                                if (ItemUtil.itemBag[itemCursor][2] == 0) {
                                    ItemUtil.removeRow(itemCursor, ItemUtil.itemBag);
                                    itemCursor = (byte) (itemCursor != 0 ? itemCursor - 1 : 0);
                                }
                                // Stats are recomputed after any use, since hp, energy, skills or
                                // equipment may have changed.
                                p.recalcStats();
                            }
                            return;
                        }
                    case -4:
                    case KEY_NUM6:
                        // Each press lowers tickerPos by 3, never below 0. Every cursor move in
                        // these lists resets tickerPos to 0.
                        tickerPos = tickerPos - 3 < 0 ? 0 : tickerPos - 3;
                        return;
                    case -2:
                    case KEY_NUM8:
                        // itemCount is the number of item rows, and the cursor stops at the last
                        // one.
                        itemCursor = (byte) (itemCursor == itemCount - 1 ? itemCount - 1 : itemCursor + 1);
                        tickerPos = 0;
                        return;
                    case -1:
                    case KEY_NUM2:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        tickerPos = 0;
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
                    case KEY_NUM5:
                        // Only an occupied cell opens the advance or forget choice.
                        if (game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]].skills[skillCursor][0] != 0) {
                            setState((byte) 32);
                            upgradeChoice = 0;
                        }
                        return;
                    case -4:
                    case KEY_NUM6:
                        // Left and right step linearly and clamp at 0 and 5.
                        skillCursor = (byte) (skillCursor == 5 ? 5 : skillCursor + 1);
                        tickerPos = 0;
                        return;
                    case -3:
                    case KEY_NUM4:
                        skillCursor = (byte) (skillCursor == 0 ? 0 : skillCursor - 1);
                        tickerPos = 0;
                        return;
                    case -2:
                    case KEY_NUM8:
                        // The skill grid holds cells 0 to 5, two per row, and skillCursor / 2 is
                        // the row. Down adds 2 unless the cell is already in row 2, so 3 becomes 5
                        // and 4 stays 4. Left and right move linearly and clamp at 0 and 5.
                        skillCursor = (byte) (skillCursor / 2 == 2 ? skillCursor : skillCursor + 2);
                        tickerPos = 0;
                        return;
                    case -1:
                    case KEY_NUM2:
                        skillCursor = (byte) (skillCursor / 2 == 0 ? skillCursor : skillCursor - 2);
                        tickerPos = 0;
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
                    case KEY_NUM5:
                        switch (upgradeChoice) {
                            case 0:
                                // Advancing needs actionEnabled, which drawMasteryPanel sets only
                                // for stage 1, and a free skill row. The new skill is the current
                                // id + 1, and the current row is marked stage 2 so it cannot
                                // advance again.
                                if (actionEnabled) {
                                    byte[][] slots;
                                    if (ItemUtil.findFreeSlot(slots = game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]].skills) == slots.length) {
                                        showNotice("\u6280\u80fd\u680f\u5df2\u6ee1", 1);
                                        setState((byte) 31);
                                        return;
                                    }
                                    byte[] newSkill = new byte[4];
                                    newSkill[0] = 1;
                                    newSkill[1] = (byte) (slots[skillCursor][1] + 1);
                                    ItemUtil.addToFreeSlot(newSkill, game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]].skills);
                                    showNotice(game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]].name
                                            + "\u5b66\u4f1a\u4e86" + GameData.skillNames[slots[skillCursor][1] + 1], 1);
                                    game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]].skills[skillCursor][2] = 2;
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
                    case KEY_NUM2:
                    case KEY_NUM8:
                        upgradeChoice = (byte) (upgradeChoice == 0 ? 1 : 0);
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
                    case KEY_NUM5:
                        // The row is removed and the cursor steps back one, staying at 0 at the
                        // top.
                        ItemUtil.removeRow(skillCursor, game.actors[BattleScreen.partyOrder[BattleScreen.selectedMember]].skills);
                        setState((byte) 31);
                        skillCursor = (byte) (skillCursor == 0 ? 0 : skillCursor - 1);
                        return;
                    default:
                        return;
                }
            // Shop choices are buy (35), sell (37) and leave. The cursor stops at 0 and 2 without
            // wrapping.
            case 34: // Equipment shop
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (shopChoice) {
                            case 0:
                                setState((byte) 35);
                                goodsCursor = 0;
                                return;
                            case 1:
                                setState((byte) 37);
                                equipCursor = 0;
                                return;
                            case 2:
                                setState((byte) 7);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case KEY_NUM8:
                        shopChoice = (byte) (shopChoice == 2 ? 2 : shopChoice + 1);
                        return;
                    case -1:
                    case KEY_NUM2:
                        shopChoice = (byte) (shopChoice == 0 ? 0 : shopChoice - 1);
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
                    case KEY_NUM5:
                        setState((byte) 36);
                        tradeChoice = 0;
                        return;
                    case -2:
                    case KEY_NUM8:
                        goodsCursor = (byte) (goodsCursor == 11 ? 11 : goodsCursor + 1);
                        return;
                    case -1:
                    case KEY_NUM2:
                        goodsCursor = (byte) (goodsCursor == 0 ? 0 : goodsCursor - 1);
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
                    case KEY_NUM5:
                        switch (tradeChoice) {
                            case 0:
                                // A purchase is refused when the bag is full or when money is
                                // below the price. Both cases show a notice and return to the
                                // list.
                                if (ItemUtil.findFreeSlot(ItemUtil.equipmentBag) == ItemUtil.equipmentBag.length) {
                                    showNotice("\u88c5\u5907\u680f\u5df2\u6ee1", 1);
                                    setState((byte) 35);
                                    return;
                                }
                                if (BattleScreen.money < ItemUtil.computeStatValue(goods[goodsCursor], 7)) {
                                    showNotice("\u60a8\u7684\u91d1\u94b1\u4e0d\u591f\uff01", 1);
                                    setState((byte) 35);
                                    return;
                                }
                                // The money is deducted only after the item has been added and the
                                // message built. computeStatValue is called twice on the same row,
                                // which does not change in between.
                                ItemUtil.addToFreeSlot(goods[goodsCursor], ItemUtil.equipmentBag);
                                showNotice("\u4e70\u5165\u4e00\u4e2a"
                                        + GameData.equipmentNames[goods[goodsCursor][1]][Math.min(5, goods[goodsCursor][2] / 10)]
                                        + (goods[goodsCursor][4] <= 0 ? "" : "-\u6539"), 1);
                                BattleScreen.money -= ItemUtil.computeStatValue(goods[goodsCursor], 7);
                                setState((byte) 35);
                                return;
                            case 1:
                                ItemUtil.buildInfoLines(goods[goodsCursor]);
                                setState((byte) 28);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case -1:
                    case KEY_NUM2:
                    case KEY_NUM8:
                        // Up and down both flip between the two choices.
                        tradeChoice = (byte) (tradeChoice == 0 ? 1 : 0);
                        return;
                    default:
                        return;
                }
            case 37: // Equipment to sell
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 34);
                        shopChoice = 0;
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Confirm needs a filled row, as counted by the last paint.
                        if (equipCount != 0) {
                            setState((byte) 38);
                            tradeChoice = 0;
                        }
                        return;
                    case -2:
                    case KEY_NUM8:
                        equipCursor = (byte) (equipCursor == equipCount - 1 ? equipCount - 1 : equipCursor + 1);
                        return;
                    case -1:
                    case KEY_NUM2:
                        equipCursor = (byte) (equipCursor == 0 ? 0 : equipCursor - 1);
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
                    case KEY_NUM5:
                        switch (tradeChoice) {
                            case 0:
                                // Money is credited before the row is removed, because the price
                                // is read from that row. The amount matches the quarter price
                                // shown on the page.
                                BattleScreen.money += ItemUtil.computeStatValue(ItemUtil.equipmentBag[equipCursor], 7) / 4;
                                showNotice("\u5356\u51fa\u4e00\u4e2a"
                                        + GameData.equipmentNames[ItemUtil.equipmentBag[equipCursor][1]][Math.min(5, ItemUtil.equipmentBag[equipCursor][2] / 10)]
                                        + (ItemUtil.equipmentBag[equipCursor][4] <= 0 ? "" : "-\u6539"), 1);
                                ItemUtil.removeRow(equipCursor, ItemUtil.equipmentBag);
                                setState((byte) 37);
                                equipCursor = (byte) (equipCursor != 0 ? equipCursor - 1 : 0);
                                return;
                            case 1:
                                ItemUtil.buildInfoLines(ItemUtil.equipmentBag[equipCursor]);
                                setState((byte) 28);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case -1:
                    case KEY_NUM2:
                    case KEY_NUM8:
                        tradeChoice = (byte) (tradeChoice == 0 ? 1 : 0);
                        return;
                    default:
                        return;
                }
            case 39: // Item shop
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (shopChoice) {
                            case 0:
                                setState((byte) 40);
                                itemCursor = 0;
                                return;
                            case 1:
                                setState((byte) 42);
                                itemCursor = 0;
                                return;
                            case 2:
                                setState((byte) 7);
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case KEY_NUM8:
                        shopChoice = (byte) (shopChoice == 2 ? 2 : shopChoice + 1);
                        return;
                    case -1:
                    case KEY_NUM2:
                        shopChoice = (byte) (shopChoice == 0 ? 0 : shopChoice - 1);
                        return;
                    default:
                        return;
                }
            // Right moves the ticker, and up and down move the cursor over the nine fixed rows, 0
            // to 8.
            case 40: // Items for sale
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 39);
                        shopChoice = 0;
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        setState((byte) 41);
                        quantity = 0;
                        return;
                    case -4:
                    case KEY_NUM6:
                        tickerPos = tickerPos - 3 < 0 ? 0 : tickerPos - 3;
                        return;
                    case -2:
                    case KEY_NUM8:
                        itemCursor = (byte) (itemCursor == 8 ? 8 : itemCursor + 1);
                        tickerPos = 0;
                        return;
                    case -1:
                    case KEY_NUM2:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        tickerPos = 0;
                        return;
                    default:
                        return;
                }
            case 41: // Buy items
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 40);
                        tickerPos = 0;
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // A quantity of 0 skips the purchase. maxQuantity keeps quantity at or
                        // below money / price, so while money is unchanged since the last paint
                        // the deduction cannot take it below zero.
                        if (quantity > 0) {
                            // The total cost is the unit price from itemEffects row 2 times the
                            // quantity. A quantity of 0 buys nothing but still returns to the
                            // list.
                            BattleScreen.money -= GameData.itemEffects[2][itemGoods[itemCursor][1]] * quantity;
                            // The stack row has the layout {occupied flag, item id, count}. This
                            // matches how itemBag rows are read elsewhere: id in column 1 and
                            // count in column 2.
                            ItemUtil.addOrStackItem(new byte[]{1, itemGoods[itemCursor][1], quantity}, ItemUtil.itemBag);
                            showNotice("\u4e70\u5165" + quantity + "\u4e2a" + GameData.itemNames[itemGoods[itemCursor][1]], 1);
                        }
                        setState((byte) 40);
                        return;
                    case -4:
                    case KEY_NUM6:
                        quantity = (byte) (quantity == maxQuantity ? maxQuantity : quantity + 1);
                        return;
                    case -3:
                    case KEY_NUM4:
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
                        shopChoice = 0;
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if (itemCount != 0) {
                            setState((byte) 43);
                            quantity = 0;
                        }
                        return;
                    case -4:
                    case KEY_NUM6:
                        tickerPos = tickerPos - 3 < 0 ? 0 : tickerPos - 3;
                        return;
                    case -2:
                    case KEY_NUM8:
                        itemCursor = (byte) (itemCursor == itemCount - 1 ? itemCount - 1 : itemCursor + 1);
                        tickerPos = 0;
                        return;
                    case -1:
                    case KEY_NUM2:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        tickerPos = 0;
                        return;
                    default:
                        return;
                }
            case 43: // Sell items
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 42);
                        tickerPos = 0;
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Payment is price / 4 times quantity. With quantity 0 it adds nothing and
                        // the stack is left alone.
                        BattleScreen.money += GameData.itemEffects[2][ItemUtil.itemBag[itemCursor][1]] / 4 * quantity;
                        if (quantity != 0) {
                            showNotice("\u5356\u51fa\u4e86" + quantity + GameData.itemNames[ItemUtil.itemBag[itemCursor][1]], 1);
                            // maxQuantity caps quantity at the stack size, so the count can fall
                            // to zero but not below it, and an emptied row is removed.
                            ItemUtil.itemBag[itemCursor][2] -= quantity;
                            if (ItemUtil.itemBag[itemCursor][2] == 0) {
                                ItemUtil.removeRow(itemCursor, ItemUtil.itemBag);
                                itemCursor = (byte) (itemCursor != 0 ? itemCursor - 1 : 0);
                            }
                        }
                        setState((byte) 42);
                        return;
                    case -4:
                    case KEY_NUM6:
                        quantity = (byte) (quantity == maxQuantity ? maxQuantity : quantity + 1);
                        return;
                    case -3:
                    case KEY_NUM4:
                        quantity = (byte) (quantity == 0 ? 0 : quantity - 1);
                        return;
                    default:
                        return;
                }
            case 45: // Leave text display
                // Any key leaves the text view, rewinds page and line to the start and drops the
                // resultLines.
                rewardTick = 0;
                rewardEnd = 0;
                // State 44 grants what is left in BattleScreen.loot, starting from tick 0.
                setState((byte) 44);
                BattleScreen.resultLines = null;
                return;
            case 46: // Swap the active slot with a stored one
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 25);
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // treasureCount is the number of stored treasures, so confirming does
                        // nothing when none are stored. The two bytes of the active slot are
                        // swapped with the chosen row.
                        if (treasureCount != 0) {
                            // The active treasure is swapped into the bag row that the chosen
                            // treasure came from.
                            byte row = treasureCursor;
                            byte[] swap;
                            (swap = new byte[2])[0] = BattleScreen.equippedTreasure[0];
                            swap[1] = BattleScreen.equippedTreasure[1];
                            BattleScreen.equippedTreasure[0] = ItemUtil.treasureBag[row][0];
                            BattleScreen.equippedTreasure[1] = ItemUtil.treasureBag[row][1];
                            ItemUtil.treasureBag[row][0] = swap[0];
                            ItemUtil.treasureBag[row][1] = swap[1];
                            // If no treasure was active, the bag row receives the empty entry and
                            // is removed, and the cursor steps back one.
                            if (ItemUtil.treasureBag[row][0] == 0) {
                                ItemUtil.removeRow(row, ItemUtil.treasureBag);
                                treasureCursor = (byte) (treasureCursor != 0 ? treasureCursor - 1 : 0);
                            }
                        }
                        return;
                    case -4:
                    case KEY_NUM6:
                        tickerPos = tickerPos - 3 < 0 ? 0 : tickerPos - 3;
                        return;
                    case -2:
                    case KEY_NUM8:
                        treasureCursor = (byte) (treasureCursor == treasureCount - 1 ? treasureCount - 1 : treasureCursor + 1);
                        tickerPos = 0;
                        return;
                    case -1:
                    case KEY_NUM2:
                        treasureCursor = (byte) (treasureCursor == 0 ? 0 : treasureCursor - 1);
                        tickerPos = 0;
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
                    case KEY_NUM5:
                        // The stay costs 50. Without enough money, play returns to the field with
                        // a notice.
                        if (BattleScreen.money >= 50) {
                            setState((byte) 49);
                            BattleScreen.money -= 50;
                            return;
                        }
                        setState((byte) 7);
                        showNotice("\u60a8\u7684\u94b1\u4e0d\u591f", 1);
                        return;
                    default:
                        return;
                }
            case 70: // Exit prompt
                switch (keyCode) {
                    // Back cancels the exit, restarts music if sound is on and returns to the
                    // screen that opened the prompt.
                    case -7:
                        if (soundOn) {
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
                    // Back moves on to the exit countdown (19), and confirm calls openExitUrl.
                    case -7:
                        setState((byte) 19);
                        return;
                    case -6:
                        GameMIDlet.instance.exitPromo.openExitUrl();
                        return;
                    default:
                        return;
                }
            // Prompt from the pause menu's last entry: back returns to the pause menu (3), and
            // confirm returns to the title through state 21.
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

    /**
     * Starts a notice at the bottom position. Resetting noticeTicks restarts the countdown if a
     * notice is already showing, and the bar stays up for noticeDuration paints.
     */
    final void showNotice(String text, int timeout) {
        noticeTicks = 0;
        noticeShowing = true;
        noticeText = text;
        noticeAtBottom = 1;
    }

    /**
     * Releasing a key during normal play stops the lead's walk, so walking lasts only while a key
     * is held.
     */
    public final void keyReleased(int key) {
        switch (state) {
            case 7:
                game.stopLeadWalking();
                return;
            default:
                return;
        }
    }

    // insertion sort by depth, then draw in that order
    private void drawSprites(Graphics g) {
        // Insertion sort over the queued indices. An element moves back only past entries with a
        // strictly greater depth, so equal depths keep the order in which they were queued.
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
        // Emptying the queue after drawing makes the next paint start from nothing.
        SpriteDrawer.drawOrderCount = 0;
    }

    /**
     * Called when the canvas is shown. A running game is parked in the pause state 9, and a
     * repaint is requested.
     */
    public final void showNotify() {
        // States 0 and 9 are not saved, so a repeated notify doesn't overwrite the state stored in
        // stateBeforePause.
        if (state != 9 && state > 0) {
            stateBeforePause = state;
            state = 9;
        }
        repaint();
    }

    /**
     * Called when the canvas is hidden. Music stops and, as in showNotify, a state above 0
     * switches to the pause state, so the game is still paused when the canvas comes back.
     */
    public final void hideNotify() {
        MusicPlayer.stopAll();
        if (state != 9 && state > 0) {
            stateBeforePause = state;
            state = 9;
        }
        repaint();
    }

    // 模拟打字机
    final void drawTicker(int x, int y, int xEnd, int yEnd, String msg) {
        // The scroll position is kept in tickerPos between frames. It runs from 0 to len+8 so the
        // text scrolls fully off before wrapping. For a 5-char message it wraps at 13.
        int index = tickerPos;
        // At most 8 characters show at once: characters index - 8 to index - 1 of the message.
        int drawLen = 8;
        int speed = 3;
        int len = msg.length();
        // A position left over from a longer message is wrapped to 0 before drawing.
        if (index >= len + drawLen) {
            index = 0;
        }
        char[] chArr = msg.toCharArray();
        // 获取末8位
        for (int i = index - drawLen; i < index; i++) {
            if (i >= 0 && i < len) {
                String ch = new String(new char[]{chArr[i]});
                // Each char sits in one of 8 slots, 18 px apart. With index 3, char 0 lands in
                // slot 5, at x+90.
                SpriteDrawer.addText(
                        (byte) 4,
                        ch,
                        x + (i - index + drawLen) * 18,
                        y + lineHeight / 2,
                        36, 0xFFFFFF, 9550
                );
            }
        }
        // 速度
        if (frameCount % speed == 0) {
            // The position advances on every third paint. New characters enter at the rightmost
            // slot and move 18 pixels left with each step.
            index++;
            if (index >= len + drawLen) {
                index = 0;
            }
        }
        tickerPos = index;
    }

    /**
     * Removes the whole "shuihu" store. When no store exists the exception is printed and the call
     * returns normally, so saving continues.
     */
    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("shuihu");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the store, creating it when absent. A failure is printed and recordStore keeps its
     * previous value.
     */
    private void openSave() {
        try {
            recordStore = RecordStore.openRecordStore("shuihu", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads record 1 back into the same fields saveGame writes, in the same order, and returns
     * true. Any failure, such as no store, no record or short data, closes the store and returns
     * false. Fields read before the failure keep their new values.
     */
    public final boolean loadGame() {
        openSave();
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream in = new DataInputStream(bs);
            bs.close();
            in.close();
            // The first stored boolean sets hasSave. If reading fails before this point, hasSave
            // keeps its earlier value.
            hasSave = in.readBoolean();
            game.chapter = in.readByte();
            BattleScreen.partySize = in.readByte();
            BattleScreen.savedX = in.readShort();
            BattleScreen.savedY = in.readShort();
            BattleScreen.savedDirection = in.readShort();
            BattleScreen.money = in.readInt();
            for (int i = 0; i < BattleScreen.equippedTreasure.length; i++) {
                BattleScreen.equippedTreasure[i] = in.readByte();
            }
            for (int i = 0; i < BattleScreen.partyOrder.length; i++) {
                BattleScreen.partyOrder[i] = in.readByte();
            }
            for (int i = 0; i < BattleScreen.heroRecords.length; i++) {
                for (int j = 0; j < BattleScreen.heroRecords[i].length; j++) {
                    BattleScreen.heroRecords[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < LevelScript.flags.length; i++) {
                LevelScript.flags[i] = in.readByte();
            }
            for (int i = 0; i < ItemUtil.itemBag.length; i++) {
                for (int j = 0; j < ItemUtil.itemBag[i].length; j++) {
                    ItemUtil.itemBag[i][j] = in.readByte();
                }
            }
            for (int i = 0; i < ItemUtil.equipmentBag.length; i++) {
                for (int j = 0; j < ItemUtil.equipmentBag[i].length; j++) {
                    ItemUtil.equipmentBag[i][j] = in.readByte();
                }
            }
            for (int i = 0; i < ItemUtil.treasureBag.length; i++) {
                for (int j = 0; j < ItemUtil.treasureBag[i].length; j++) {
                    ItemUtil.treasureBag[i][j] = in.readByte();
                }
            }
            for (int i = 0; i < GameData.chests.length; i++) {
                for (int j = 0; j < GameData.chests[i].length; j++) {
                    GameData.chests[i][j][2] = in.readByte();
                }
            }
            // Fresh arrays are allocated here, so the stored data must contain exactly as many
            // bytes as these loops read.
            game.savedEquipment = new byte[3][4][5];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 5; k++) {
                        game.savedEquipment[i][j][k] = in.readByte();
                    }
                }
            }
            game.savedSkills = new byte[3][6][4];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 6; j++) {
                    for (int k = 0; k < 4; k++) {
                        game.savedSkills[i][j][k] = in.readByte();
                    }
                }
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                // Only a RecordStoreException from closing is caught here.
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex2) {
            }
            ex.printStackTrace();
            System.out.println("READ ERROR!");
            return false;
        }
    }
}
