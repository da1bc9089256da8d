import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
	GameCanvas cursor;
	TileMap stage;
	Player2[] actors;
	private Player2[] cachedItems;
	Player2[] npcs;
	public static byte[][] battleMap;
	public static short[][] npcData;
	public static int counter = 0;
	public static byte[] activeIndex2;
	public static byte unitCount;
	byte chapter = 3;
	byte actionPoints = 2;
	private static Random random;
	public static boolean battleOver;
	public static short[][] actorStats;
	static short baseX, baseY2, baseZ;
	private static short[][][] positionTable;
	boolean animating;
	private byte enemyCount;
	byte[] costs;
	byte commandCount;
	boolean dirty = false;
	byte selectedIndex = -1;
	byte cursor2 = 0;
	byte[][][] animations;
	byte[][][] formations;
	boolean hasTarget;
	int cursorCol = 0;
	private boolean initialized = false;
	private int idleTicks = 0;
	private int actionStep = 0;
	private int phase = 0;
	public static String[] labels;
	private short itemPower = 0;
	private byte animFrame;
	private boolean pending;
	private byte pendingEffect = 0;
	private short animX;
	private short animY;
	private boolean[] enemyDone = new boolean[3];
	private boolean[] critFlags = new boolean[3];
	private byte activeIndex;
	short baseY = 151;
	private boolean canAct = true;
	private byte currentSkill2 = 2;
	private byte[][] attackGrid;
	private byte messageWidth = 12;
	private byte effectFrame = 0;
	private byte activeUnit = 0;

	public final void initBattle() {
		SpriteDrawer.releaseImagesExcept(new int[0]);
		SpriteDrawer.releaseMapImagesExcept(new int[0]);
		setBase(actors[activeIndex2[0]].screenX,
				actors[activeIndex2[0]].screenY,
				actors[activeIndex2[0]].baseLayer);
		for (int idx = 0; idx < unitCount; idx++) {
			actors[(activeIndex2[idx])].reset();
		}
		switch (unitCount) {
		case 1:
			// positionTable rows 0 to 2 are party spots and rows 3 to 5 enemy spots. Column 0 or 1
			// is picked by side. Y is stored as a distance up from the bottom of the stage.
			actors[(activeIndex2[0])].screenX = positionTable[1][(actors[(activeIndex2[0])].side == 2 ? 0
					: 1)][0];
			actors[(activeIndex2[0])].screenY = stage.screenHeight
					- positionTable[1][(actors[(activeIndex2[0])].side == 2 ? 0
							: 1)][1];
			break;

		case 2:
			actors[(activeIndex2[0])].screenX = positionTable[0][(actors[(activeIndex2[0])].side == 2 ? 0
					: 1)][0];
			actors[(activeIndex2[0])].screenY = stage.screenHeight
					- positionTable[0][(actors[(activeIndex2[0])].side == 2 ? 0
							: 1)][1];
			actors[(activeIndex2[1])].screenX = positionTable[2][(actors[(activeIndex2[1])].side == 2 ? 0
					: 1)][0];
			actors[(activeIndex2[1])].screenY = stage.screenHeight
					- positionTable[2][(actors[(activeIndex2[1])].side == 2 ? 0
							: 1)][1];

			break;
		case 3:
			for (int idx = 0; idx < unitCount; idx++) {
				actors[(activeIndex2[idx])].screenX = positionTable[idx][(actors[(activeIndex2[idx])].side == 2 ? 0
						: 1)][0];
				actors[(activeIndex2[idx])].screenY = stage.screenHeight
						- positionTable[idx][(actors[(activeIndex2[idx])].side == 2 ? 0
								: 1)][1];
			}
			break;
		}
		if (battleMap != null) {
			// Sized to the map data, but only the first enemyCount entries are filled and
			// positioned.
			cachedItems = new Player2[battleMap.length];
			for (int idx = 0; idx < enemyCount; idx++) {
				cachedItems[idx] = new Player2(this);
				cachedItems[idx].load(battleMap[idx]);
				Player2 unit = cachedItems[idx];
				int r = randomInt(100);
				// Only enemies of level 10 or higher can get the six generated slots. Element 0 of
				// each slot is set to 1.
				if (r <= 60 && unit.level >= 10) {
					unit.slots = new byte[6][4];
					for (int idx2 = 0; idx2 < unit.slots.length; idx2++) {
						unit.slots[idx2][0] = 1;
					}

					switch (unit.heroType) {
					case 0:
						for (int idx2 = 0; idx2 < unit.slots.length; idx2++) {
							unit.slots[idx2][1] = (byte) (16 + randomInt((Math
									.min(unit.level, 60) - 10) / 20));
						}
						break;
					case 1:
						for (int idx2 = 0; idx2 < unit.slots.length; idx2++) {
							unit.slots[idx2][1] = (byte) (20 + randomInt((Math
									.min(unit.level, 60) - 10) / 20));
						}
						break;
					case 2:
						// Tier from the level, capped at 60. Levels 10 to 29 give 0, 30 to 49 give
						// 1, and 50 to 60 give 2. For example, level 45 gives (45 - 10) / 20 = 1.
						switch ((Math.min(unit.level, 60) - 10) / 20) {
						case 0:
							byte[] effectValues = new byte[5];
							effectValues[1] = 4;
							effectValues[2] = 8;
							effectValues[3] = 12;
							effectValues[4] = 24;
							byte[] values = effectValues;
							for (int idx2 = 0; idx2 < unit.slots.length; idx2++) {
								unit.slots[idx2][1] = values[randomInt(values.length - 1)];
							}
							break;
						case 1:
							byte[] midValues = new byte[5];
							midValues[0] = 1;
							midValues[1] = 5;
							midValues[2] = 9;
							midValues[3] = 13;
							midValues[4] = 25;
							values = midValues;
							for (int idx2 = 0; idx2 < unit.slots.length; idx2++) {
								unit.slots[idx2][1] = values[randomInt(values.length - 1)];
							}
							break;
						case 2:
							byte[] highValues = new byte[5];
							highValues[0] = 2;
							highValues[1] = 6;
							highValues[2] = 10;
							highValues[3] = 14;
							highValues[4] = 26;
							values = highValues;
							for (int idx2 = 0; idx2 < unit.slots.length; idx2++) {
								unit.slots[idx2][1] = values[randomInt(values.length - 1)];
							}
							break;
						}
						break;
					}
				}
			}
			switch (enemyCount) {
			case 1:
				cachedItems[0].screenX = positionTable[4][(cachedItems[0].side == 1 ? 0
						: 1)][0];
				cachedItems[0].screenY = stage.screenHeight
						- positionTable[4][(cachedItems[0].side == 1 ? 0 : 1)][1];
				break;
			case 2:
				cachedItems[0].screenX = positionTable[3][(cachedItems[0].side == 1 ? 0
						: 1)][0];
				cachedItems[0].screenY = stage.screenHeight
						- positionTable[3][(cachedItems[0].side == 1 ? 0 : 1)][1];
				cachedItems[1].screenX = positionTable[5][(cachedItems[1].side == 1 ? 0
						: 1)][0];
				cachedItems[1].screenY = stage.screenHeight
						- positionTable[5][(cachedItems[1].side == 1 ? 0 : 1)][1];
				break;
			case 3:
				for (int idx = 0; idx < enemyCount; idx++) {
					cachedItems[idx].screenX = positionTable[idx + 3][(cachedItems[idx].side == 1 ? 0
							: 1)][0];
					cachedItems[idx].screenY = stage.screenHeight
							- positionTable[idx + 3][(cachedItems[idx].side == 1 ? 0
									: 1)][1];
				}
				break;
			}
		} else {

			System.out.println("Load Enemy Data Fail");
		}
		// Clears per-battle step counters and flags, then enters phase 0, so no state from a
		// previous battle carries over.
		actionStep = 0;
		effectFrame = 0;
		enemyDone = new boolean[3];
		critFlags = new boolean[3];
		setPhase((byte) 0);
	}

	/**
	 * idleTicks is both a tick counter and the menu or target cursor, so every phase change resets
	 * the selection to 0.
	 */
	private void setPhase(byte newPhase) {
		idleTicks = 0;
		phase = newPhase;
		canAct = true;
	}

	public final void drawBattle(Graphics g) {
		GameCanvas.enterGame();
		// Each background layer is queued twice, at x 0 and at half the screen width, with the
		// byte argument 0 and then 1.
		SpriteDrawer.addImage(baseY, 0, stage.screenHeight - 52, 36,
				(byte) 0, 0);
		SpriteDrawer.addImage(baseY, TileMap.screenWidth / 2,
				stage.screenHeight - 52, 36, (byte) 1, 0);
		SpriteDrawer.addImageRegion(3, 0, stage.screenHeight, 0,
				0, 120, 58, 36, (byte) 0, 600);
		SpriteDrawer.addImageRegion(3, TileMap.screenWidth / 2,
				stage.screenHeight, 0, 0, 120, 58, 36, (byte) 1, 600);
		SpriteDrawer.addImageRegion(3, 0, stage.screenHeight, 0,
				58, 120, 13, 36, (byte) 0, 600);
		SpriteDrawer.addImageRegion(3, TileMap.screenWidth / 2,
				stage.screenHeight, 0, 58, 120, 13, 36, (byte) 1,
				600);
		drawAnimations(g);

		// A queued effect plays once over 6 frames: two 12x11 cells are drawn side by side, lifted
		// by yOffsets, and pending clears afterwards. An effect code of 0 is dropped at once.
		// Codes other than 1 to 4 draw cell 0 twice.
		if (pending) {
			if (pendingEffect == 0) {
				pending = false;
			} else {
				byte[][] frames = new byte[6][];
				byte[] frame0 = new byte[4];
				frame0[2] = 12;
				frame0[3] = 11;
				frames[0] = frame0;
				byte[] frame1 = new byte[4];
				frame1[0] = 12;
				frame1[2] = 12;
				frame1[3] = 11;
				frames[1] = frame1;
				byte[] frame2 = new byte[4];
				frame2[0] = 24;
				frame2[2] = 12;
				frame2[3] = 11;
				frames[2] = frame2;
				byte[] frame3 = new byte[4];
				frame3[0] = 36;
				frame3[2] = 12;
				frame3[3] = 11;
				frames[3] = frame3;
				byte[] frame4 = new byte[4];
				frame4[0] = 48;
				frame4[2] = 12;
				frame4[3] = 11;
				frames[4] = frame4;
				byte[] frame5 = new byte[4];
				frame5[0] = 60;
				frame5[2] = 12;
				frame5[3] = 11;
				frames[5] = frame5;
				byte[][] frameRects = frames;
				byte[] frameIndices = new byte[2];
				switch (pendingEffect) {
				case 1:
					byte[] firstIndices = new byte[2];
					firstIndices[1] = 5;
					frameIndices = firstIndices;
					break;
				case 2:
					frameIndices = new byte[2];
					frameIndices[0] = 1;
					frameIndices[1] = 5;
					break;
				case 3:
					frameIndices = new byte[2];
					frameIndices[0] = 2;
					frameIndices[1] = 5;
					break;
				case 4:
					frameIndices = new byte[2];
					frameIndices[0] = 3;
					frameIndices[1] = 4;
					break;
				}
				byte[] yOffsets = { -32, -34, -36, -32, -32, -32 };
				SpriteDrawer.addImageBytes(8,
						animX - 12,
						animY + yOffsets[animFrame], frameRects[frameIndices[0]], 36,
						(byte) 0, animY);
				SpriteDrawer.addImageBytes(8, animX,
						animY + yOffsets[animFrame], frameRects[frameIndices[1]], 36,
						(byte) 0, animY);
				animFrame = (byte) (animFrame + 1);
				if (animFrame >= yOffsets.length) {
					animFrame = 0;
					pending = false;
				}
			}
		}
		updateShake();
		// Stunned units are skipped, so they neither act nor animate.
		for (int idx = 0; idx < unitCount; idx++) {
			if (!(actors[activeIndex2[idx]].stunned))
				actors[activeIndex2[idx]].act();
		}
		for (int idx = 0; idx < enemyCount; idx++) {
			if ((!cachedItems[idx].stunned))
				cachedItems[idx].animate();
		}
		switch (phase) {
		case 0:
			drawMessage("战斗即将开始！");
			break;
		case 2:
			byte actorIdx = activeIndex2[activeUnit];
			if (actors[actorIdx].fleeing && actors[actorIdx].hp > 0) {
				canAct = false;
				drawPointerAnim(
						actors[actorIdx].screenX,
						actors[actorIdx].screenY - 37);
				drawMessage(new StringBuffer(String.valueOf(
						GameData.heroNames[actors[actorIdx].heroId]))
						.append("撤退中").toString());
				idleTicks++;
				// A retreating unit is shown for 5 ticks, then is stunned and leaves the turn.
				if (idleTicks >= 5) {
					actors[actorIdx].stunned = true;
					setPhase((byte) 1);
					break;
				}
			} else {
				// Steps 1 to 13 show the bleed number, and the damage lands on step 13. With no
				// bleed status the step jumps straight to 14, where the command menu is drawn.
				if (actionStep > 0
						&& actionStep <= 13) {
					if (actors[actorIdx].statuses[3] != 0) {
						drawDamageNumber(
								actors[actorIdx],
								actors[actorIdx].bleedDamage,
								true, 0, actionStep - 1);
						drawMessage(new StringBuffer(String.valueOf(
								actors[actorIdx].name))
								.append("受到流血伤害")
								.toString());
						if (actionStep == 13)
							applyDamage(actors[actorIdx]);
					} else {
						actionStep = 14;
					}
				}
				if (actionStep >= 14) {
					drawPointerAnim(
							actors[actorIdx].screenX,
							actors[actorIdx].screenY - 37);
					drawPartyPortraits(0,
							stage.screenHeight);
					cursor.drawBorder(9 + activeUnit * 56,
							stage.screenHeight - 50, 46,
							47, 650);
					drawCommandMenu(0, 0);
				}
				actionStep++;
				// Once the menu is showing, the step loops 18, 19, 18, ... so it stays at 14 or
				// more and never grows without bound.
				if (actionStep >= 20) {
					actionStep = 18;
				}
			}
			break;
		case 4:
		case 11:
			drawSelectionInfo(currentSkill2);
			break;
		case 8:
			drawSelectedUnit();
			break;
		case 9:
			Player2 unit = actors[activeIndex2[activeIndex]];
			byte[] effect = ItemUtil.effects[cursor.mode];
			drawMessage(new StringBuffer(
					String.valueOf(GameData.heroNames[actors[activeIndex2
							[activeUnit]].heroId]))
					.append("使用了").append(
							GameData.itemNames[effect[1]]).toString());
			// Items with an id above 5 run to step 37, which leaves room for the second restore at
			// steps 24 to 36. Others end at step 23.
			byte endTick = (byte) (effect[1] > 5 ? 37 : 23);
			if (actionStep == 5)
				queueEffect(unit.screenX,
						unit.screenY - 8, 4, 0);
			// The HP branch wins when an item has both an HP and an energy value. The amount is
			// applied once on step 10 and only displayed on steps 11 to 22.
			if (actionStep >= 10 && actionStep <= 22) {
				if (GameData.skillCosts[0][effect[1]] != 0) {
					if (actionStep == 10) {
						unit.hp = (short) (unit.hp + GameData.skillCosts[0][effect[1]]);
						unit.hp = (short) Math.min(
								unit.hp, unit.maxHp);
						itemPower = GameData.skillCosts[0][effect[1]];
					}
					drawDamageNumber(unit,
							itemPower, true, 1,
							actionStep - 10);
				} else if (GameData.skillCosts[1][effect[1]] != 0) {
					if (actionStep == 10) {
						unit.energy = (short) (unit.energy + GameData.skillCosts[1][effect[1]]);
						unit.energy = (short) Math.min(
								unit.energy,
								unit.maxEnergy);
						itemPower = GameData.skillCosts[1][effect[1]];
					}
					drawDamageNumber(unit,
							itemPower, true, 2,
							actionStep - 10);
				}
			}
			if (actionStep >= 24
					&& actionStep <= 36
					&& GameData.skillCosts[1][effect[1]] != 0) {
				if (actionStep == 24) {
					unit.energy = (short) (unit.energy + GameData.skillCosts[1][effect[1]]);
					unit.energy = (short) Math.min(unit.energy,
							unit.maxEnergy);
					itemPower = GameData.skillCosts[1][effect[1]];
				}
				drawDamageNumber(unit, itemPower,
						true, 2, actionStep - 24);
			}
			actionStep++;
			// Column 2 of the item row is its count. The row is removed when the count reaches 0,
			// and the selection goes back to mode 0.
			if (actionStep >= endTick) {
				ItemUtil.effects[cursor.mode][2]--;
				if (ItemUtil.effects[cursor.mode][2] == 0) {
					ItemUtil.removeRow(cursor.mode, ItemUtil.effects);
					cursor.mode = 0;
				}
				actors[(activeIndex2[activeUnit])].paused = true;
				actors[(activeIndex2[activeUnit])].setState((byte) 6);
				setPhase((byte) 1);
				actionStep = 0;
			}
			break;
		case 10:
			drawPartyPortraits(0, stage.screenHeight);
			cursor.drawBorder(9 + activeUnit * 56,
					stage.screenHeight - 50, 46, 47, 650);
			drawItemMenu(0, 0);
			break;
		case 15:
			settleBattle();
			break;
		case 7:
			drawSkillMenu(0, 0);
			drawPartyPortraits(0, stage.screenHeight);
			cursor.drawBorder(9 + activeUnit * 56,
					stage.screenHeight - 50, 46, 47, 650);
			break;
		case 16:
			drawTargetMenu();
			break;
		case 17:
			useItem(actors[activeIndex2[activeUnit]],
					actors[activeIndex2[activeIndex]]);
			break;
		case 19:
			// In this phase activeUnit holds an enemy index plus 10, so it must be at least 10.
			useItem(cachedItems[activeUnit - 10],
					cachedItems[activeIndex]);
			break;
		}
	}

	/**
	 * Returns 0 when every enemy is down, the same as when the first enemy is alive.
	 */
	private byte firstAliveEnemy() {
		for (int idx = 0; idx < enemyCount; idx++) {
			if (cachedItems[idx].hp > 0) {
				return (byte) idx;
			}
		}
		return 0;
	}

	/**
	 * Maps a party member's order to a grid row, matching the positionTable rows used in
	 * initBattle. One unit sits in the middle row 1, two units in rows 0 and 2, and three units in
	 * rows 0 to 2.
	 */
	private static byte calcSlot(int unitCount, int activeUnit) {
		switch (unitCount) {
		case 1:
			return 1;
		case 2:
			return (byte) (activeUnit == 0 ? 0 : 2);
		case 3:
			return (byte) activeUnit;
		}
		return 0;
	}

	/**
	 * idleTicks is the targeted enemy index here. Option 0 also requires a clear path from the
	 * active unit. Option 1 needs only a living, unstunned target. Option 2 marks every living
	 * enemy.
	 */
	private void drawSelectionInfo(int option) {
		drawPointerAnim(actors[(activeIndex2[activeUnit])].screenX,
				actors[(activeIndex2[activeUnit])].screenY - 37);
		switch (option) {
		case 0:
			SpriteDrawer.addTextLines(
					(byte) 4,
					new StringBuffer(String.valueOf(cachedItems[idleTicks].name)).append(
							"-").append(
							(cachedItems[idleTicks].heroType != 0 
							? cachedItems[idleTicks].heroType != 1 ? "智"
									: "敏" : "勇")).toString(),
					6, 0 + stage.screenHeight - 37 + GameCanvas.lineHeight / 2, 36,
					0, 16777215, 650);
			SpriteDrawer.addTextLines(
					(byte) 4,
					new StringBuffer("体力：").append(
							cachedItems[idleTicks].hp * 100 / cachedItems[idleTicks].maxHp)
							.append("%").toString(), 6,
					0 + stage.screenHeight - 13 + GameCanvas.lineHeight / 2, 36, 0,
					16777215, 650);
			canAct = cachedItems[idleTicks].hp > 0
					&& !(cachedItems[idleTicks].stunned)
					&& isPathClear(calcSlot(
							(int) unitCount,
							(int) activeUnit),
							(int) actors[(activeIndex2[activeUnit])].side,
							idleTicks,
							(int) cachedItems[idleTicks].side);
			cursor.drawSprite(cachedItems[idleTicks].screenX + 15,
					cachedItems[idleTicks].screenY - 8, canAct ? 0 : 2,
					true);
			break;
		case 1:
			SpriteDrawer.addTextLines(
					(byte) 4,
					new StringBuffer(String.valueOf(cachedItems[idleTicks].name)).append(
							"-").append(
							(cachedItems[idleTicks].heroType != 0
							? cachedItems[idleTicks].heroType != 1 ? "智"
									: "敏" : "勇")).toString(),
					6, 0 + stage.screenHeight - 37 + GameCanvas.lineHeight / 2, 36,
					0, 16777215, 650);
			SpriteDrawer.addTextLines(
					(byte) 4,
					new StringBuffer("体力：").append(
							cachedItems[idleTicks].hp * 100 / cachedItems[idleTicks].maxHp)
							.append("%").toString(), 6,
					0 + stage.screenHeight - 13 + GameCanvas.lineHeight / 2, 36, 0,
					16777215, 650);
			canAct = cachedItems[idleTicks].hp > 0 && !cachedItems[idleTicks].stunned;
			cursor.drawSprite(cachedItems[idleTicks].screenX + 15,
					cachedItems[idleTicks].screenY - 8, canAct ? 0 : 2,
					true);
			break;
		case 2:
			drawMessage("敌方所有目标");
			for (int idx = 0; idx < enemyCount; idx++) {
				if (!cachedItems[idx].stunned && cachedItems[idx].hp > 0) {
					cursor.drawSprite(cachedItems[idx].screenX + 15,
							cachedItems[idx].screenY - 8, cachedItems[idx].hp <= 0 ? 2 : 0,
							true);
				}
			}
			break;
		}
	}

	/**
	 * Rebuilds a 3-row by 4-column grid. The row is the slot from calcSlot's layout and the column
	 * is the unit's side. A cell is 1 only for a living unit. Party units must also not be
	 * stunned. Party units are written after enemies, so they win a shared cell.
	 */
	private void updateAttackMap() {
		attackGrid = new byte[3][4];
		switch (enemyCount) {
		case 1:
			attackGrid[1][(cachedItems[0].side)] = (byte) (cachedItems[0].hp <= 0 ? 0
					: 1);
			break;
		case 2:
			attackGrid[0][(cachedItems[0].side)] = (byte) (cachedItems[0].hp <= 0 ? 0
					: 1);
			attackGrid[2][(cachedItems[1].side)] = (byte) (cachedItems[1].hp <= 0 ? 0
					: 1);
			break;
		case 3:
			attackGrid[0][(cachedItems[0].side)] = (byte) (cachedItems[0].hp <= 0 ? 0
					: 1);
			attackGrid[1][(cachedItems[1].side)] = (byte) (cachedItems[1].hp <= 0 ? 0
					: 1);
			attackGrid[2][(cachedItems[2].side)] = (byte) (cachedItems[2].hp <= 0 ? 0
					: 1);
			break;
		}
		switch (unitCount) {
		case 1:
			attackGrid[1][(actors[activeIndex2[0]].side)] = (byte) (actors[activeIndex2[0]].hp > 0
					&& !actors[activeIndex2[0]].stunned ? 1 : 0);
			break;
		case 2:
			attackGrid[0][(actors[activeIndex2[0]].side)] = (byte) (actors[activeIndex2[0]].hp > 0
					&& !actors[activeIndex2[0]].stunned ? 1 : 0);
			attackGrid[2][(actors[activeIndex2[1]].side)] = (byte) (actors[activeIndex2[1]].hp > 0
					&& !actors[activeIndex2[1]].stunned ? 1 : 0);
			break;
		case 3:
			attackGrid[0][(actors[activeIndex2[0]].side)] = (byte) (actors[activeIndex2[0]].hp > 0
					&& !actors[activeIndex2[0]].stunned ? 1 : 0);
			attackGrid[1][(actors[activeIndex2[1]].side)] = (byte) (actors[activeIndex2[1]].hp > 0
					&& !actors[activeIndex2[1]].stunned ? 1 : 0);
			attackGrid[2][(actors[activeIndex2[2]].side)] = (byte) (actors[activeIndex2[2]].hp > 0
					&& !actors[activeIndex2[2]].stunned ? 1 : 0);
			break;
		}
	}

	// True when no living unit in the attack grid stands between the two positions.
	private boolean isPathClear(int slot1, int side1,
			int slot2, int side2) {
		// Sides are grid columns (0 to 3). A gap of 2 leaves one column between the two units, and
		// any live unit in that column in any row blocks the path. This reads attackGrid, so
		// updateAttackMap must have run first.
		if (Math.abs(side1 - side2) == 2) {
			for (int idx = 0; idx < attackGrid.length; idx++) {
				if (attackGrid[idx][(side1 <= side2 ? side1 + 1 : side1 - 1)] == 1) {
					return false;
				}

			}
		}
		// A gap of 3 checks both columns between. For example, side1 0 and side2 3 checks columns
		// 1 and 2 in every row.
		if (Math.abs(side1 - side2) == 3) {
			for (int idx = 0; idx < attackGrid.length; idx++) {
				if (attackGrid[idx][(side1 <= side2 ? side1 + 1 : side1 - 1)] == 1) {
					return false;
				}
			}
			for (int idx = 0; idx < attackGrid.length; idx++) {
				if (attackGrid[idx][(side1 <= side2 ? side1 + 2 : side1 - 2)] == 1) {
					return false;
				}
			}
		}
		// Rows 0 and 2 are two apart. Only the target's column is checked: rows 1 and 2 when going
		// up from row 2, rows 0 and 1 when going down from row 0.
		if (Math.abs(slot1 - slot2) == 2) {
			if (slot1 > slot2) {
				if (attackGrid[1][side2] == 1
						|| attackGrid[2][side2] == 1) {

					return false;
				}
			} else if (attackGrid[0][side2] == 1
					|| attackGrid[1][side2] == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Text is split after messageWidth characters onto a second line. For example, 20 characters
	 * become 12 and 8. Nothing beyond the second line is trimmed.
	 */
	private void drawMessage(String message) {
		SpriteDrawer.addTextLines((byte) 4,
				message.substring(0, Math.min(messageWidth, message.length())), 6, 0
						+ stage.screenHeight - 37
						+ GameCanvas.lineHeight / 2, 36, 0, 16777215, 650);
		if (messageWidth < message.length())
			SpriteDrawer.addTextLines(
					(byte) 4,
					message.substring(messageWidth, message.length()), 6, 0
							+ stage.screenHeight - 13
							+ GameCanvas.lineHeight / 2, 36, 0, 16777215, 650);
	}

	/**
	 * Bleed damage and the remaining bleed count both stop at 0. A unit brought to 0 HP is paused
	 * and the turn moves to phase 1.
	 */
	private void applyDamage(Player2 unit) {
		unit.hp = (short) (unit.hp - unit.bleedDamage);
		unit.hp = (short) Math.max(0, unit.hp);
		unit.statuses[3] = (byte) (unit.statuses[3] - 1);
		unit.statuses[3] = (byte) Math.max(0, unit.statuses[3]);
		if (unit.hp <= 0) {
			unit.paused = true;
			setPhase((byte) 1);
			actionStep = 0;
		}
	}

	private void drawPartyPortraits(int x, int y) {
		for (int idx = 0; idx < unitCount; idx++) {
			GameCanvas.drawHeroBars(actors[(activeIndex2[idx])],
					9 + idx * 56, y + 1, 650, false);
		}
	}

	/**
	 * A 128 by 28 panel centred on the stage with five commands 24 px apart. The entry at
	 * idleTicks is white. Entry 4 is red when initialized is set, and the rest are grey.
	 */
	private void drawCommandMenu(int x, int y) {
		String[] labels = { "攻", "计", "物", "防", "逃" };
		short menuX = (short) ((TileMap.screenWidth - 128) / 2);
		short menuY = (short) ((stage.screenHeight - 28) / 2);
		GameCanvas.drawPanel(menuX + 0, menuY + 0, 128, 28, true,
				7955016, 1000);
		for (int idx = 0; idx < labels.length; idx++) {
			SpriteDrawer.addTextLines(
					(byte) 4,
					labels[idx],
					menuX + 0 + 16 + idx * 24,
					menuY + 0 + 14,
					33,
					0,
					(idx != idleTicks ? initialized && idx == 4 ? 16711680
							: 12301493 : 16777215), 1000);
		}
		cursor.drawBorder(menuX + 0 + 4 + idleTicks * 24,
				menuY + 0 + 2, 24, 24, 1000);
	}

	/**
	 * The pointer steps through an 11-entry frame order, one entry per call, and wraps to 0. Each
	 * frame is centred on x.
	 */
	final void drawPointerAnim(int x, int y) {
		byte[][] frames = new byte[5][];
		byte[] frame0 = new byte[4];
		frame0[2] = 23;
		frame0[3] = 19;
		frames[0] = frame0;
		byte[] frame1 = new byte[4];
		frame1[0] = 23;
		frame1[2] = 21;
		frame1[3] = 19;
		frames[1] = frame1;
		byte[] frame2 = new byte[4];
		frame2[1] = 20;
		frame2[2] = 17;
		frame2[3] = 16;
		frames[2] = frame2;
		frames[3] = new byte[] { 18, 20, 17, 16 };
		frames[4] = new byte[] { 35, 20, 23, 16 };
		byte[][] frameRects = frames;
		byte[] sequence = new byte[11];
		sequence[1] = 1;
		sequence[2] = 2;
		sequence[3] = 3;
		sequence[4] = 4;
		sequence[5] = 2;
		sequence[6] = 2;
		sequence[7] = 2;
		sequence[8] = 2;
		sequence[9] = 2;
		sequence[10] = 1;
		byte[] frameOrder = sequence;
		SpriteDrawer.addImageBytes(
				154,
				x - frameRects[frameOrder[effectFrame]][2] / 2,
				y + frameRects[frameOrder[effectFrame]][3] / 2,
				frameRects[frameOrder[effectFrame]], 36, (byte) 0,
				y + 65);
		effectFrame = (byte) (effectFrame + 1);
		if (effectFrame >= frameOrder.length)
			effectFrame = 0;
	}

	/**
	 * Status 0 cuts damage by 20% but never below 1. For example, 30 becomes 24, while 3 stays 3
	 * because 20 * 3 / 100 rounds to 0. Status 2 then adds 5.
	 */
	private byte calcDamage(Player2 unit) {
		byte damage = (byte) (unit.statuses[0] == 0 ? unit.damage
				: Math.max(unit.damage - 20 * unit.damage / 100,
						1));
		if (isStatus((byte) 2))
			damage = (byte) (damage + 5);

		return damage;
	}

	/**
	 * Returns -1 while there is no NPC data or dirty is set. Type 2 and hero ids 13 and 14 cannot
	 * be hit. The hit box is 16 wide and 8 tall above screenY, with edges excluded.
	 */
	public final int findEnemyAt(int x, int y) {
		if (npcData != null && !dirty) {
			for (int idx = 0; idx < npcs.length; idx++) {
				if (npcs[idx].type != 2
						&& npcs[idx].heroId != 13
						&& npcs[idx].heroId != 14
						&& x > npcs[idx].screenX
						&& x < npcs[idx].screenX + 16
						&& y > npcs[idx].screenY - 8
						&& y < npcs[idx].screenY) {			
					return idx;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Tests the current chapter's slots. Each box is 16 by 16, extends right and up from the slot
	 * point, and excludes its edges. Returns -1 on a miss.
	 */
	public final int findSlotAt(int screenX, int screenY) {
		for (int idx = 0; idx < GameData.formationSlots[chapter].length; idx++) {
			if (screenX > GameData.formationSlots[chapter][idx][0]
					&& screenX < GameData.formationSlots[chapter][idx][(0)] + 16
					&& screenY < GameData.formationSlots[chapter][idx][(1)]
					&& screenY > GameData.formationSlots[chapter][idx][(1)] - 16) {
				return idx;
			}
		}
		return -1;
	}
}
