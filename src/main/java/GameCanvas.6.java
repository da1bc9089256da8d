import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{

	public static int lineHeight;
	static byte state;
	static int frame;															//状态切换用帧，关于与帮助画面中为页码
	public static int frameCount;
	public static boolean busy;													//音乐开关状态	
	private BattleScreen game;
	byte mode;
	byte align;
	private byte cameraZoom;													//过渡方块边长
	private static final String[] aboutLines;									//关于文本
	private static String[] helpLines;											//帮助文本
	private int cooldown;														//页数
	private void about(Graphics graphics){
		fillScreen(graphics, 0x000000);	
		// Page count is the ceiling of lines over 13, so 27 lines give 3 pages; an empty array
		// still yields one page.
		cooldown = (aboutLines.length - 1) / 13 + 1;
		// Wraps the page index by one lap only, so with 3 pages -1 becomes 2 and 3 becomes 0; a
		// value more than a full lap below zero stays negative.
		if(frame >= cooldown || frame < 0) frame = (frame + cooldown) % cooldown;
		int pagePos = frame * 13;
		SpriteDrawer.addTextLines((byte) 4, "关于", Camera.cameraX + 120, Camera.cameraY + 10, 1 | 32, 0, 0xFFFFFF, 50 );
		SpriteDrawer.addRectShape((byte) 1, Camera.cameraX, Camera.cameraY + 25, 240, 1, true, 20, 0xff0000, 10);
		for(int i = 0; i < 13; i++){
			if(pagePos + i < aboutLines.length)
			SpriteDrawer.addText((byte) 4, aboutLines[pagePos + i], Camera.cameraX + 120, Camera.cameraY + 30 + i * 19, 1 | 16 , 0xFFFFFF, 10);
		}
		if(frame != 0)SpriteDrawer.addText((byte) 4, "<<", 119, 318, 8 | 32, (frameCount % 3 != 0) ?  0xFF0000 : 0xFFFFFF , 9100);	
		if(frame != cooldown - 1)SpriteDrawer.addText((byte) 4, ">>", 121, 318, 4 | 32, (frameCount % 3 != 0) ?  0xFF0000 : 0xFFFFFF , 9100);	
		drawNavBar(-1, 1);
	}
	private static void drawNavBar(int left, int right){
		byte[][] bar	={{0, 0, 12, 12}, {12, 0, 12, 12}};
		// Passing -1 omits the left icon; otherwise the index picks one of the two 12x12 regions
		// in bar.
		if(left != -1)SpriteDrawer.addImageBytes(74, Camera.cameraX + 3, Camera.cameraY + 320 - 1, bar[left], 36, (byte) 0, 9999);
		SpriteDrawer.addImageBytes(74, Camera.cameraX + 240 - 15, Camera.cameraY + 320 - 1, bar[right], 36, (byte) 0, 9999);
		
	}
	private void helps(){
		cooldown = (helpLines.length - 1) / 13 + 1;
		if(frame >= cooldown || frame < 0) frame = (frame + cooldown) % cooldown;
		int pagePos = frame * 13;
		SpriteDrawer.addTextLines((byte) 4, "帮助", Camera.cameraX + 120, Camera.cameraY + 10, 1 | 32, 0, 0xFFFFFF, 50 );
		SpriteDrawer.addRectShape((byte) 1, Camera.cameraX, Camera.cameraY + 25, 240, 1, true, 20, 0xff0000, 10);
		for(int i = 0; i < 13; i++){
			if(pagePos + i < helpLines.length) SpriteDrawer.addText((byte) 4, helpLines[pagePos + i], Camera.cameraX + 120, Camera.cameraY + 30 + i * 19, 1 | 16 , 0xFFFFFF, 10);
		}
		if(frame != 0)SpriteDrawer.addText((byte) 4, "<<", Camera.cameraX + 120 - 1, Camera.cameraY + 320 - 2, 8 | 32, (frameCount % 3 != 0) ?  0xFF0000 : 0xFFFFFF , 9100);	
		if(frame != cooldown - 1)SpriteDrawer.addText((byte) 4, ">>", Camera.cameraX + 120 + 1, Camera.cameraY + 320 - 2, 4 | 32, (frameCount % 3 != 0) ?  0xFF0000 : 0xFFFFFF , 9100);	
		drawNavBar(-1, 1);
	}
	private void soundSet(){
		SpriteDrawer.addTextLines((byte) 4, "声音设置", Camera.cameraX + 120, Camera.cameraY + 10, 1 | 32, 0, 0xFFFFFF, 50 );
		SpriteDrawer.addRectShape((byte) 1, Camera.cameraX, Camera.cameraY + 25, 240, 1, true, 20, 0xff0000, 10);
		String[] arr = new String[]{"声音"}, state = new String[]{"<  开  >", "<  关  >"};
		for(int i = 0; i < arr.length; i++){
			SpriteDrawer.addText((byte) 4, arr[i], Camera.cameraX + 120 - 25 - lineHeight, 90 + i * 30 + Camera.cameraY + (lineHeight / 2), 4 | 32, 16777215, 50);
			SpriteDrawer.addText((byte) 4, state[busy ? 0 : 1], Camera.cameraX + 120 + 25 - (lineHeight / 2), 90 + i * 30 + Camera.cameraY + (lineHeight / 2), 4 | 32, 16777215, 50);
		}
		drawNavBar(-1, 1);
		// Runs on every draw, so playMusic is called each frame while sound is on.
		if(busy) MusicPlayer.playMusic(0);
		else MusicPlayer.stopAll();
	}
	private void revealScreen(){
		game.show = false;
		if(frame <= 8){
			// The extra row and column cover a partial tile; with cameraZoom 20 this draws 17 rows
			// by 13 columns, and cameraZoom must not be zero.
			for(int i = 0; i < 320 / cameraZoom + 1; i++)
				for(int j = 0; j < 240 / cameraZoom + 1; j++)
					SpriteDrawer.addRectShape((byte) 1, Camera.cameraX + j * cameraZoom + cameraZoom / 2 - frame, Camera.cameraY + i * cameraZoom + cameraZoom / 2 - frame,
						2 * frame, 2 * frame, true, 20, 0, 9999);
		}else {
			SpriteDrawer.addRectShape((byte) 1, Camera.cameraX, Camera.cameraY, 240, 320, true, 20, 0, 9999);
			// Checked in priority order: battle over first, then all players dead, otherwise state
			// 1.
			if(BattleScreen.battleOver)setState((byte) 18);
			else if(game.allPlayersDead())setState((byte) 8);
			else setState((byte) 1);
		}
		frame++;
	}
	private void shrinkScreen(){
		if(frame <= 8){
			// Each tile shrinks by 2 per frame around its centre, so with cameraZoom 20 it is 4
			// wide at frame 8.
			for(int i = 0; i < 320 / cameraZoom + 1; i++)
				for(int j = 0; j < 240 / cameraZoom + 1; j++)
					SpriteDrawer.addRectShape((byte) 1, Camera.cameraX + j * cameraZoom + frame, Camera.cameraY + i * cameraZoom + frame,
						cameraZoom - 2 * frame, cameraZoom - 2 * frame, true, 20, 0, 9999);
		}else {
			setState((byte) 16);
			game.menuIndex = 0;
		}
		frame++;
	}
	private void drawLoadingScreen(Graphics graphics){
		if(frame <= 8){
			game.drawPointerAnim(game.actors[BattleScreen.activeIndex2[0]].posX + 8, game.actors[BattleScreen.activeIndex2[0]].posY - 30);
		} 
		if(frame >= 9 && frame <= 19){
			// Four 90-degree sectors each sweep (frame - 9) * 9 degrees, reaching 90 at frame 19
			// to close a 400-wide disc over the screen.
			for(int i = 0; i < 4; i++)SpriteDrawer.addShape((byte) 2, Camera.cameraX - 200 + 240 / 2, Camera.cameraY - 200 + 320 / 2, 400, 400, i * 90, (frame - 9) * 9, true, 20, 0, 9999);
		}
		if(frame >= 19){
			SpriteDrawer.addRectShape((byte) 1, Camera.cameraX, Camera.cameraY, 240, 320, true, 20, 0, 9999);
			SpriteDrawer.addTextLines((byte) 4, "请稍侯", Camera.cameraX + 240 / 2, Camera.cameraY + 320 - 5, 1 | 32, 0, 0xFFFFFF, 9999);
			// The return skips frame++, so the increment never runs after the state change.
			if(frame == 20){
				if(BattleScreen.battleMap == null) game.generateSchedule();
				game.initBattle();
				setState((byte) 22);
				return;
			}
		}
		frame++;
	}
}
