import java.util.Random;
import java.util.Vector;

// Battle screen state: units, enemy schedule, scripted unit orders and messages.
public final class BattleScreen
{
  GameCanvas cursor;
  TileMap stage;
  private LevelScript levelScript;

  Player2[] actors;
  private Player2[] cachedItems;
  Player2[] npcs;

  public static byte[][] battleMap;
  public static short[][] npcData;
  private static String[] dialogTexts;

  public static int counter = 0;

  public static byte[] actionSlots = new byte[2];

  public static byte[] activeIndex2 = {0, 2, 1};
  public static byte actionCount = 0;
  public static byte unitCount = 1;

  byte partyLimit = 3;
  byte reserveLimit = 2;
  private byte phase;

  static private Random random = new Random();

  public static boolean battleOver = false;

  private static byte effectMode = 0;

  public static short[][] actorStats = {
    {0, 0, 1, 3, 999, 999, 0},
    {0, 1, 10, 2, 999, 999, 0},
    {0, 2, 1, 3, 999, 999, 0}
  };

  static short baseX = 312;
  static short baseY2 = 152;
  static short baseZ = 0;

  private static short[][][] positionTable = {
    {{160, 160}, {200, 160}},
    {{160, 120}, {200, 120}},
    {{160, 80}, {200, 80}},
    {{80, 160}, {40, 160}},
    {{80, 120}, {40, 120}},
    {{40, 80}, {80, 80}}
  };

  private short offsetX = 0;
  private short offsetY = 0;
  private byte delay = 40;
  boolean paused;

  public static byte[][] animTable;

  private byte enemyCount;
  byte[] costs;
  byte commandCount;

  // last 20 snapshots of x, y, direction, state and frame of the followed unit
  private short[][] history = new short[20][5];

  byte turnIndex;
  private int frame = 0;
  private int subFrame = 0;
  boolean dirty = false;
  byte selectedIndex = -1;
  byte menuIndex = 0;
  byte[][][] tileLayers;
  byte[][][] objectLayers;
  boolean inDialog;
  byte dialogSlot;
  boolean shaking = false;
  byte targetIndex;
  boolean targetSelected;
  int score = 0;
  private boolean initialized = false;

  static private Vector animations2 = new Vector();

  private int tickCount = 0;
  private int moveX = 0;
  private int moveY = 0;

  public static String[] menuTexts;

  private short shakeTime = 0;
  private byte cursorRow = 0;
  private byte cursorCol = 0;
  private byte cursorPage = 0;
  private short[][] enemyPositions;
  private short[][] allyPositions;
  private byte turnOwner;
  private byte turnStep;
  private boolean waiting;
  private byte resultState = 0;
  private short targetX;
  private short targetY;
  private boolean[] slotUsed = new boolean[3];
  private boolean[] slotReady = new boolean[3];
  private int[] slotValues = new int[3];
  private byte slotIndex;

  private static boolean alertFlag = false;
  private static boolean effectRunning = false;

  short baseY = 151;

  private boolean canAct = true;

  private byte speedLevel = 2;

  private byte[][] attackGrid;

  private byte blinkPeriod = 12;

  private byte effectFrame = 0;

  private byte activeUnit = 0;

  public BattleScreen()
  {
    this.cursor = GameCanvas.instance;
    TileMap tilemap = new TileMap(this, 240, 320);
    this.stage = tilemap;
    new ItemUtil(this);
    levelScript = new LevelScript(this);
  }

  public final void updateLeadUnit()
  {
    Player2 lead = actors[activeIndex2[0]];
    lead.update();
  }

  public final void dispatchKey(int key)
  {
    Player2 unit = actors[actionCount];
    unit.handleKey(key);
  }

  public static void setBase(int par1, int par2, int par3)
  {
    baseX = (short) par1;
    baseY2 = (short) par2;
    baseZ = (short) par3;
  }

  /**
   * Matches only when slot 0 holds 1 and slot 1 equals the given status.
   */
  static boolean isStatus(byte status)
  {
    if ((actionSlots[0] == 1) && (actionSlots[1] == status)) return true;
    return false;
  }

  /**
   * Rebuilds battleMap and animTable together. animTable's length depends on the flags just
   * written to battleMap, so the two steps must stay in this order.
   */
  public final void generateSchedule()
  {
    enemyCount = (byte) (randomInt(2) + 1);
    // Never schedules more enemies than there are active units.
    enemyCount = (byte) Math.min(enemyCount, unitCount);

    battleMap = null;
    battleMap = new byte[enemyCount][3];
    for (int i = 0; i < enemyCount; i++)
    {
      byte[] tmp = new byte[3];
      tmp[0] = costs[randomInt(costs.length - 1)];
      // Enemy level follows commandCount with a random spread but is clamped to at least 1.
      tmp[1] = (byte) Math.max(1, commandCount - 2 + randomInt(4));

      // The flag is 1 only when the roll is below 5; any roll of 5 or more gives 0.
      tmp[2] = (byte) ((randomInt(100) >= 5) ? 0 : 1);

      ItemUtil.addToFreeSlot(tmp, battleMap);
    }

    animTable = null;
    byte allCount = 0;
    for (int i = 0; i < battleMap.length; i++)
    {
      byte random = (byte) randomInt(100);
      // One rule is built per slot that is flagged 1 or whose own roll is at most 35.
      if ((battleMap[i][2] == 1) || (random <= 35))
      {
        allCount++;
      }
    }
    animTable = new byte[allCount][];
    for (int i = 0; i < animTable.length; i++)
    {
      buildRule(i);
    }
  }

  /**
   * Rolls below 30 make a 5-byte rule that also carries a tier and a 0/-1 sign. Otherwise it is a
   * 3-byte rule whose index depends on the roll band and the level.
   */
  final void buildRule(int index)
  {
    byte random = (byte) randomInt(100);
    byte level = (byte) Math.max(1, commandCount - 3 + randomInt(3));

    byte[] other2 = {0, 1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    byte[] sub3 = {0, 3};
    byte[] sub4 = {1, 4};
    byte[] sub5 = {2, 5};

    byte[][] other3 = {sub3, sub4, sub5};

    if (random < 30)
    {
      animTable[index] = new byte[5];
      animTable[index][0] = 1;
      animTable[index][1] = other2[randomInt(11)];
      animTable[index][2] = level;
      // The tier is 2 for rolls 0–2, 1 for rolls 3–8, and 0 for everything else under 30.
      if (random < 3)
      {
        animTable[index][3] = 2;
      } else if ((random < 9) && (random >= 3))
      {
        animTable[index][3] = 1;
      } else
      {
        animTable[index][3] = 0;
      }
      animTable[index][4] = (byte) ((randomInt(100) >= 50) ? 0 : -1);

    } else
    {
      animTable[index] = new byte[3];
      animTable[index][0] = 1;

      if ((random >= 30) && (random < 34))
      {
        byte[] sub0 = {16, 18, 20, 22};
        byte[] sub1 = {17, 19, 21, 23};
        byte[][] other = {sub0, sub1};
        // Level 35 or higher selects the second row of each pair.
        animTable[index][1] = other[(level >= 35) ? 1 : 0][randomInt(3)];
      } else if ((random >= 34) && (random < 38))
      {
        animTable[index][1] = ((level >= 35) ? (byte) 7 : (byte) 6);
      } else
      {
        // The row is level / 20, capped at 2. For example, level 25 gives row 1 and level 45 gives
        // row 2; the coin flip then picks a column.
        animTable[index][1] = other3[Math.min(2, level / 20)][(randomInt(100) >= 50) ? 1 : 0];
      }
      animTable[index][2] = 1;
    }
  }

  /**
   * The sum runs over the first unitCount entries in activeIndex2 order. unitCount must be at
   * least 1, or the division throws.
   */
  final short averageLevel()
  {
    short level = 0;
    for (int i = 0; i < unitCount; i++)
    {
      level = (short) (level + actors[activeIndex2[i]].level);
    }
    return (short) (level / unitCount);
  }

  public final void refreshExtras()
  {
    if (npcs != null)
    {
      for (int i = 0; i < npcs.length; i++)
      {
        Player2 npc = npcs[i];
        npc.refresh();

      }
    } else
    {
      return;
    }
  }

  public final void refreshLead()
  {
    if (actors != null)
    {
      // Refreshes actors[0] directly, not the slot mapped through activeIndex2.
      actors[0].refresh();
    }
  }

  /**
   * Only active while frame is strictly between 1 and endFrame. actors[0] stops when the active
   * unit's x + 8 equals the given value; otherwise it walks with direction 2 when that x is
   * greater and direction 3 when it is smaller.
   */
  private void alignUnit(int startFrame, int endFrame, int unitIndex, int targetY)
  {
    if ((frame > 1) && (frame < endFrame))
    {
      if (Math.abs(actors[actionCount].posX + 8 - targetY) == 0)
      {
        actors[0].setState((byte) 0);
      } else if ((actors[actionCount].posX + 8 - targetY > 0) && (actors[0].state != 1))
      {
        actors[0].setState((byte) 1);
        actors[0].direction = 2;
      } else if ((actors[actionCount].posX + 8 - targetY < 0) && (actors[0].state != 1))
      {
        actors[0].setState((byte) 1);
        actors[0].direction = 3;
      }
    }
  }

  /**
   * Applies while frame is strictly inside (from, to). The direction is set only when the unit
   * first enters state 1, so later frames in the window don't change its heading. kind 0 selects
   * actors, 1 cachedItems, 2 npcs, and any other kind does nothing.
   */
  private void issueOrder(int from, int to, int kind, int index, int spare, int direction)
  {
    if ((frame > from) && (frame < to))
    {
      switch (kind)
      {
        case 0:
          if (actors[index].state != 1)
          {
            actors[index].setState((byte) 1);
            actors[index].direction = (byte) direction;
          }
          break;
        case 1:
          if (cachedItems[index].state != 1)
          {
            cachedItems[index].setState((byte) 1);
            cachedItems[index].direction = (byte) direction;
          }
          break;
        case 2:
          if (npcs[index].state != 1)
          {
            npcs[index].setState((byte) 1);
            npcs[index].direction = (byte) direction;
          }
          break;
      }
    }
  }

  /**
   * Fires on exactly one frame and forces state 0 with the given heading, which ends a walk begun
   * by issueOrder.
   */
  private void assignOrder(int atFrame, int kind, int index, int spare, int direction)
  {
    if (frame == atFrame)
    {
      switch (kind)
      {
        case 0:
          actors[index].setState((byte) 0);
          actors[index].direction = (byte) direction;
          break;
        case 1:
          cachedItems[index].setState((byte) 0);
          cachedItems[index].direction = (byte) direction;
          break;
        case 2:
          npcs[index].setState((byte) 0);
          npcs[index].direction = (byte) direction;
          break;
      }
    }
  }

  private void showSpeechFor(int atFrame, int slot, Player2 unit, boolean flag)
  {
    if (frame == atFrame)
    {
      showDialog(slot, unit.name, false);
    }
  }

  private void showTextAt(int atFrame, int slot, String text, boolean flag)
  {
    if (frame == atFrame)
    {
      showDialog(slot, text, false);
    }
  }

  private void placeUnitAt(int atFrame, Player2 unit, int posX, int posY, int direction)
  {
    if (frame == atFrame)
    {
      unit.posX = posX;
      unit.posY = posY;
      unit.direction = (byte) direction;
    }
  }

  private void showMessage(int atFrame, String text)
  {
    if (frame == atFrame)
    {
      cursor.showMessage(text, 1);
    }
  }

  /**
   * The step ranges overlap at 19, so that step draws both the shapes and the final overlay.
   */
  private void drawOverlay(int step)
  {
    if ((step >= 0) && (step <= 8))
    {
      drawPointerAnim(actors[activeIndex2[0]].posX + 8, actors[activeIndex2[0]].posY - 30);
    }
    if ((step >= 9) && (step <= 19))
    {
      for (int i = 0; i < 4; i++)
      {
        // Four shapes at 0, 90, 180 and 270; the second value grows by 9 per step, from 0 at step
        // 9 to 90 at step 19.
        SpriteDrawer.addShape((byte) 2, TileMap.cameraX - 200 + TileMap.screenWidth / 2, TileMap.cameraY - 200 + TileMap.screenHeight / 2, 400, 400, i * 90, (step - 9) * 9, true, 20, 0, 9999);
      }
    }
    if (step >= 19)
    {
      SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0, 9999);

      SpriteDrawer.addTextLines((byte) 4, "请稍侯", TileMap.cameraX + TileMap.screenWidth / 2, TileMap.cameraY + TileMap.screenHeight - 30, 33, 0, 16777215, 9999);
    }
  }

  private void resetGame()
  {
    Player2.moveSpeed = 4;

    this.dirty = false;
    this.frame = 0;
    this.initialized = true;
    animTable = null;
    GameCanvas.setState((byte) 22);
    initBattle();
  }

  private void configureUnit(int unit, int team, int attack, int bonus, int jumpHeight, int jumpSpeed, int speed, int maxHp, int minDamage, int maxDamage, String name)
  {
    cachedItems[unit].team = (byte) team;
    cachedItems[unit].attack = (short) attack;
    cachedItems[unit].bonus = (byte) bonus;
    cachedItems[unit].jumpHeight = (byte) jumpHeight;
    cachedItems[unit].jumpSpeed = (byte) jumpSpeed;
    cachedItems[unit].speed = (byte) speed;
    cachedItems[unit].maxHp = (short) maxHp;
    // The unit starts at full health.
    cachedItems[unit].hp = cachedItems[unit].maxHp;
    cachedItems[unit].minDamage = (short) minDamage;
    cachedItems[unit].maxDamage = (short) maxDamage;
    cachedItems[unit].name = name;
    // allyFlag is 1 only for team 0.
    cachedItems[unit].allyFlag = (byte) ((cachedItems[unit].team != 0) ? 0 : 1);
  }

  /**
   * Fills six rows in pairs: rows 0–1 get valueA, 2–3 valueB and 4–5 valueC. Column 0 is always 1,
   * and columns 2–3 stay 0.
   */
  private void buildAnimation(int unit, int valueA, int valueB, int valueC)
  {
    cachedItems[unit].actionTable = new byte[6][4];
    for (int i = 0; i < cachedItems[unit].actionTable.length; i++)
    {
      cachedItems[unit].actionTable[i][0] = 1;
      if ((i == 1) || (i == 0))
        cachedItems[unit].actionTable[i][1] = (byte) valueA;
      if ((i == 2) || (i == 3))
        cachedItems[unit].actionTable[i][1] = (byte) valueB;
      if ((i == 4) || (i == 5))
        cachedItems[unit].actionTable[i][1] = (byte) valueC;
    }
  }

  /**
   * Shifts the 20 snapshots one row toward the front, drops the oldest and appends the unit's
   * current pose last. The target then copies the oldest row, so it replays the unit's pose from
   * 19 calls earlier. Until the buffer fills, row 0 is still all zeros and the target stays put. A
   * snapshot with x equal to 0 is also skipped.
   */
  final void recordHistory(Player2 unit, Player2 target)
  {
    short[] snapshot = {(short) unit.posX, (short) unit.posY, (short) unit.direction, (short) unit.state, (short) unit.animFrame};
    short[][] rows = this.history;
    short[] row = snapshot;
    for (int i = 0; i < rows.length - 1; i++)
    {
      for (int j = 0; j < rows[i].length; j++)
      {
        rows[i][j] = rows[i + 1][j];
      }
    }
    for (int i = 0; i < row.length; i++)
    {
      rows[rows.length - 1][i] = row[i];
    }
    if (this.history[0][0] != 0)
    {
      target.posX = this.history[0][0];
      target.posY = this.history[0][1];
      target.direction = (byte) this.history[0][2];
      target.state = (byte) this.history[0][3];
      target.animFrame = this.history[0][4];
    }
  }
}
