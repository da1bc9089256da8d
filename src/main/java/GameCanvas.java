import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Drawing and menu state is static and shared; the constructor stores the last built canvas in
 * instance, so only one is expected at a time.
 */
public final class GameCanvas extends Canvas {
	// Touches the medium and large system fonts before the small one is taken.
	static {
		Font.getFont(0, 0, 0);
		Font.getFont(0, 0, 16);
		String[] introLines = { "助下，走出了光之村的结",
				"界，开始了漫长的历险征程。" };
	}

	private static Font font = Font.getFont(0, 0, 8);
	public static int lineHeight = font.getHeight();
	static byte state = 0;
	static byte backState = 0;
	static int frame = 0;
	public static int frameCount = 0;
	public static boolean loading = true;
	private BattleScreen game;
	static GameCanvas instance;
	private MusicPlayer overlay;
	private byte animFrame;
	private byte[][] sprites;
	byte[][] frames;
	private byte[][] itemIcons;
	private byte cursor3;
	private byte cursorY;
	private static boolean actionEnabled;
	private byte listCursor;
	private byte column;
	byte mode;
	byte cursor2;
	private String message;
	byte itemIndex;
	private byte choiceIndex;
	private byte dialogStep;
	private byte actionCursor;
	private byte cursor;
	private byte[][] goods;
	private byte[][] itemTable;
	private byte quantity;
	private byte maxQuantity;
	private byte menuCursor;
	private int[] keyColors;
	private byte menuSelected;
	private byte offsetX;
	private byte offsetY;
	static byte firstLine;
	static short timer;
	private static byte cutsceneIndex;
	static String statusText;
	private static boolean skipIntro = false;
	private static int charsPerLine = 12;
	private static int dialogTimer;
	private static String[] messages;
	private byte cameraZoom;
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
	private static String[] helpLines = HelpText.lines;
	private int cooldown;
	private boolean paused;
	private byte hintIndex;
	private String hintText;
	private byte fadeLevel;
	private byte isLongToast;
	private boolean paused2;
	private byte cheatLevel;
	int coins;
	private RecordStore recordStore;
	boolean hasSave;
	boolean ready;

	public GameCanvas() {
		// Each row reads as x, y, width, height in a strip: every x equals the previous x plus its
		// width, e.g. 15 + 13 = 28.
		this.sprites = new byte[][] { new byte[] { 0, 0, 15, 13 },
				new byte[] { 15, 0, 13, 13 }, new byte[] { 28, 0, 12, 13 },
				new byte[] { 40, 1, 11, 11 }, };
		this.frames = new byte[][] { new byte[] { 0, 0, 16, 16 }, new byte[] {
				16, 0, 16, 16 }, new byte[] { 32, 0, 16, 16 }, new byte[] { 48,
				0, 16, 16 }, new byte[] { 64, 0, 16, 16 }, new byte[] { 0, 16,
				16, 16 }, new byte[] { 16, 16, 16, 16 }, new byte[] { 32, 16,
				16, 16 }, new byte[] { 48, 16, 16, 16 }, new byte[] { 64, 16,
				16, 16 }, new byte[] { 80, 0, 16, 16 }, new byte[] { 80, 16,
				16, 16 }, };
		this.itemIcons = new byte[][] { new byte[] { 0, 0, 16, 16 }, new byte[] {
				16, 0, 16, 16 }, new byte[] { 32, 0, 16, 16 }, new byte[] { 48,
				0, 16, 16 }, new byte[] { 64, 0, 16, 16 }, new byte[] { 0, 16,
				16, 16 }, new byte[] { 16, 16, 16, 16 }, new byte[] { 32, 16,
				16, 16 }, new byte[] { 48, 16, 16, 16 }, new byte[] { 64, 16,
				16, 16 }, new byte[] { 0, 32, 16, 16 }, new byte[] { 16, 32,
				16, 16 }, new byte[] { 32, 32, 16, 16 }, new byte[] { 48, 32,
				16, 16 }, };
		this.keyColors = new int[] { 2484435, 1684387, 1349513, 1013098,
				1349513, 1684387 };
		this.overlay = new MusicPlayer();
		this.animFrame = 0;
		this.cameraZoom = 16;
		this.paused = false;
		this.hintText = "";
		this.fadeLevel = 12;
		this.paused2 = false;
		this.coins = 0;
		this.hasSave = false;
		this.ready = false;
		this.setFullScreenMode(true);
		GameCanvas.instance = this;
		this.game = new BattleScreen();
		// Build-time device switch: the N97 build shows the story text as help.
		if ("N73".equals("N97")) {
			GameCanvas.helpLines = GameCanvas.storyLines;
		}
	}

	/**
	 * Every state change restarts frame at 0, because states use frame as their own step counter.
	 * It also keeps the old state in backState so it can be returned to.
	 */
	public static void setState(final byte newState) {
		GameCanvas.frame = 0;
		GameCanvas.backState = GameCanvas.state;
		GameCanvas.state = newState;
		GameCanvas.actionEnabled = false;
	}

	public static void enterGame() {
		// Covers the full 240x320 screen from the camera origin, the size the menu layout also
		// assumes.
		SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX, TileMap.cameraY,
				240, 320, true, 20, 0, 0);
	}

	private void drawConfirmDialog(final Graphics graphics) {
		this.fillScreen(graphics, 0);
		final String[] array = { "开始新游戏会删除", "以前保留的存档", "你确定要重新开始吗", };
		for (int i = 0; i < array.length; ++i) {
			// Lines are centred at x 120 and start 30 px above the vertical centre, 20 px apart: y
			// 130, 150, 170.
			SpriteDrawer.addText((byte) 4, array[i],
					TileMap.cameraX + 120, TileMap.cameraY
							+ 160 - 30 + i * 20, 33, 16777215, 50);
		}
		drawNavBar(0, 1);
	}

	private static void drawExitScreen(final Graphics graphics) {
		final String[] array = { "正在退出游戏" };
		for (int i = 0; i < array.length; ++i) {
			SpriteDrawer.addTextLines((byte) 4, array[i], 120, 60 + i
					* 20, 17, 16777215, 16711680, 1);
		}
		// frame was reset by setState, so shutdown comes on the 11th call, once frame reaches 11.
		if (++GameCanvas.frame > 10) {
			GameMIDlet.shutdown();
		}
	}

	private void updateLoading() {
		if (GameCanvas.frame == 0) {
			BattleScreen.animTable = null;
			// Rule count is capped at unitCount, so it never exceeds the units present.
			BattleScreen.animTable = new byte[Math.min(BattleScreen.unitCount,
					BattleScreen.randomInt(2) + 1)][];
			for (int i = 0; i < BattleScreen.animTable.length; ++i) {
				this.game.buildRule(i);
			}
		}
		if (GameCanvas.frame == 3) {
			GameData.formationSlots[this.game.chapter][this.game.cursor2][2] = 1;
		}
		// Frames 0 and 3 run once each; state 44 follows after the 8th call.
		if (++GameCanvas.frame >= 8) {
			setState((byte) 44);
			this.offsetX = 0;
			this.offsetY = 0;
		}
	}

	private void drawMainMenu(final int n, final int n2) {
		final String[] array = { "继续游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单", };
		// An 88x114 panel at (76, 103) is centred on 240x320: 76 + 88 + 76 = 240 and 103 + 114 +
		// 103 = 320. Five 22 px rows take 110 of its 114 px.
		drawPanel(n + 76, n2 + 103, 88, 114, true, 7955016, 5000);
		for (int i = 0; i < array.length; ++i) {
			SpriteDrawer.addTextLines((byte) 4, array[i], n + 76 + 44, n2 + 103 + 13
					+ i * 22, 33, 0, 16777215, 5000);
		}
		// In this menu frame is the selected row, not a timer.
		drawBorder(n + 76 + 2, n2 + 103 + 2 + GameCanvas.frame * 22, 84, 22,
				5000);
	}

	public final void drawSprite(final int n, final int n2, final int n3,
			final boolean b) {
		// animFrame steps only on even frameCount values and wraps from 10 to 0, giving 11 phases.
		if (GameCanvas.frameCount % 2 == 0) {
			this.animFrame = (byte) ((this.animFrame != 10) ? this.animFrame + 1 : 0);
		}
		switch (n3) {
		case 0: {
			final byte[] array = { 0, 0, 0, 0, 0, 1, 2, 1 };
			final byte[] array2 = { 0, 0, 0, 0, 0, 1, 2, 1 };
			final byte[] array3 = { 0, 0, 0, 0, 0, 1, 1, 1 };
			SpriteDrawer.addImageBytes(
					73,
					n
							+ (b ? array3[GameCanvas.frameCount % 8]
									: array2[GameCanvas.frameCount % 8]), n2,
					this.sprites[array[GameCanvas.frameCount % 8]], 36,
					(byte) (b ? 1 : 0), 5000);
			break;
		}
		case 1: {
			// Blinks: drawn for the six even phases out of 11, with 10 and 0 back to back.
			if (this.animFrame % 2 == 0) {
				SpriteDrawer.addImageBytes(73, n, n2, this.sprites[0], 36,
						(byte) (b ? 1 : 0), 5000);
				break;
			}
			break;
		}
		case 2: {
			SpriteDrawer.addImageBytes(73, n, n2, this.sprites[0], 36,
					(byte) (b ? 1 : 0), 5000);
			// The overlay moves 3 px right when mirrored, 1 px otherwise, and is always drawn
			// unmirrored.
			SpriteDrawer.addImageBytes(73, n + (b ? 3 : 1), n2 - 1,
					this.sprites[3], 36, (byte) 0, 5000);
			break;
		}
		}
	}

	static void drawBar(final int n, final int n2, final int n3, final int n4,
			final int n5, final int n6) {
		SpriteDrawer.addRectShape((byte) 1, n, n2, 4, n3, true, 20, 8935440,
				n6);
		// The 10 px thumb sits at value * (height - 10) / max; e.g. height 110, value 5, max 10
		// gives 50. The min keeps it inside the track, and max(1, ...) avoids division by zero
		// when max is 0.
		SpriteDrawer.addRectShape((byte) 1, n,
				n2 + Math.min(n3 - 10, n4 * (n3 - 10) / Math.max(1, n5)), 4,
				10, true, 20, 0, n6);
		// The 8 px fill sits 1 px inside the 10 px black block, leaving a dark edge above and
		// below.
		SpriteDrawer.addRectShape((byte) 1, n,
				n2 + Math.min(n3 - 10, n4 * (n3 - 10) / Math.max(1, n5)) + 1,
				4, 8, true, 20, 13869414, n6);
	}

	static void drawPanel(final int n, final int n2, final int n3,
			final int n4, final boolean b, final int n5, final int n6) {
		if (b) {
			SpriteDrawer.addRectShape((byte) 1, n, n2, n3, n4, true, 20, n5, n6);
		}
		// The light outline is always drawn; the dark one goes 1 px inside it, so the fill is
		// optional.
		SpriteDrawer.addRectShape((byte) 1, n, n2, n3, n4, false, 20, 14736056,
				n6);
		SpriteDrawer.addRectShape((byte) 1, n + 1, n2 + 1, n3 - 2, n4 - 2,
				false, 20, 0, n6);
	}

}
