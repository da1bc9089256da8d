/*
 * Runs both the exploration map and the turn-based battle for one shared party. On the map,
 * advance() loads a chapter in numbered steps. After that, update() and render() move units, take
 * exits through changeChapter, count toward encounters and play scripted scenes in runEvent; story
 * scenes fill enemySpecs and enemyCount before startStoryBattle calls initBattle. In battle,
 * updateBattle picks who acts by speed, handleKey and drawBattle drive the menus, performAction
 * and castSupportSkill resolve moves frame by frame, and settleBattle pays out. Static fields such
 * as partyOrder, partySize, heroRecords, money and loot carry party state between screens, while
 * phase, phaseCursor and actionStep sequence each turn.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Battle screen state: units, enemy schedule, scripted unit orders and messages.
public final class BattleScreen
{
  /**
   * Taken from GameCanvas.instance in the constructor. It is used for notices, menu cursors
   * (skillCursor, itemCursor, tickerPos), drawing helpers and the save flags read in advance().
   */
  GameCanvas canvas;
  /**
   * Built once in the constructor with 240 and 320 and reloaded per chapter by advance() step 30.
   * Its screenHeight anchors every battle layout position and menu.
   */
  TileMap stage;
  /**
   * Created in the constructor with a back reference to this screen. The shown code only uses
   * LevelScript's static members (updateStage, flags).
   */
  private LevelScript levelScript;

  /**
   * Player units indexed by actor id, not by party position. Party position p always refers to
   * actors[partyOrder[p]]. advance() step 25 rebuilds this array from heroRecords only when
   * GameCanvas.backState is 2 or 13.
   */
  Player2[] actors;
  /**
   * Built by initBattle from enemySpecs. Only the first enemyCount entries are created and looped
   * over. advance() step 10 drops it when a map loads.
   */
  private Player2[] enemies;
  /**
   * One Player2 per npcData row, built in advance() step 20. It is left null for chapters that
   * have no NPC table, and updateNpcs, render and findNpcAt all guard for that.
   */
  Player2[] npcs;

  /**
   * One 3-byte row per enemy. Index 0 is an id taken from enemyTypes, index 1 the level, and index
   * 2 a flag that generateEncounter sets to 1 on a 5-in-101 roll. initBattle hands each row to
   * Player2.generate.
   */
  public static byte[][] enemySpecs;
  /**
   * Rows of 8 shorts per NPC, passed whole to Player2.load. Columns 0 and 1 are set together to
   * -100 to park an NPC, the same pair that scenes use with placeUnitAt. A nonzero column 5 makes
   * render draw a marker above that NPC.
   */
  public static short[][] npcData;
  /**
   * Parallel to npcData: name i goes with row i when the npcs array is built, so both arrays must
   * have the same length.
   */
  private static String[] npcNames;

  /**
   * Raised by scene rewards in runEvent and by the summed goldReward in settleBattle. Nothing in
   * the shown code lowers it.
   */
  public static int money = 0;

  /**
   * Slot 0 equal to 1 marks an equipped treasure and slot 1 holds its id. Ids checked here: 0 adds
   * 10% attack, 1 adds 5 defense, 2 adds 5 speed, 3 adds 3 hit, 4 heals after a win, and 7 stops
   * the encounter countdown.
   */
  public static byte[] equippedTreasure = new byte[2];

  /**
   * Maps party position to actor index. Only the first partySize entries are active, and position
   * 0 is the lead unit that the map camera, exits and talk probes follow.
   */
  public static byte[] partyOrder = {0, 2, 1};
  /**
   * Actor index used by dispatchKey, changeChapter and alignUnit. It is a direct index into actors
   * and is not mapped through partyOrder.
   */
  public static byte selectedMember = 0;
  /**
   * Number of active party positions, from 1 to 3. Scenes 8 and 13 raise it to 2 and 3. It bounds
   * most battle loops and is the divisor in averageLevel.
   */
  public static byte partySize = 1;

  /**
   * Current map id. It selects the exit table in update(), the NPC table and entry position in
   * advance(), the dialogue set and the chest list in findChestAt.
   */
  byte chapter = 3;
  /**
   * The map just left. advance() step 25 uses it together with entrance to decide where the lead
   * appears.
   */
  byte fromChapter = 2;
  /**
   * Set only in update() for maps 1, 2 and 3, which each have two exits to the same neighbour. The
   * value stays until another such exit overwrites it.
   */
  private byte entrance;

  /**
   * A single generator shared by randomInt and every roll in this screen.
   */
  static private Random random = new Random();

  /**
   * Set to true only when scene 35 ends.
   */
  public static boolean battleOver = false;

  /**
   * Counts down in updateShake while it is above 0, moving the camera 2 pixels per frame. Effect
   * types 8, 19, 21 and 22 set it.
   */
  private static byte shakeTimer = 0;

  /**
   * One row per actor index. syncHeroRecords writes columns 2 to 6 from level, side, hp, energy
   * and experience, and advance() step 25 passes each row to Player2.restore. Columns 0 and 1 are
   * never written in this code.
   */
  public static short[][] heroRecords = {
    {0, 0, 1, 3, 999, 999, 0},
    {0, 1, 10, 2, 999, 999, 0},
    {0, 2, 1, 3, 999, 999, 0}
  };

  /**
   * The lead's map position and direction. advance() step 35 applies them to
   * actors[partyOrder[0]], setSavedPosition writes all three, and initBattle stores the pre-battle
   * spot here.
   */
  static short savedX = 312;
  /**
   * Paired with savedX; narrowed to short by setSavedPosition.
   */
  static short savedY = 152;
  /**
   * Read back as a byte at load step 35. reset() sets it to -1.
   */
  static short savedDirection = 0;

  /**
   * Six rows of two {x, y} pairs, indexed as [row][column][0 for x, 1 for y]. initBattle subtracts
   * the y value from stage.screenHeight.
   */
  private static short[][][] battlePositions = {
    {{160, 160}, {200, 160}},
    {{160, 120}, {200, 120}},
    {{160, 80}, {200, 80}},
    {{80, 160}, {40, 160}},
    {{80, 120}, {40, 120}},
    {{40, 80}, {80, 80}}
  };

  /**
   * Frames spent walking in state 7. Reset to 0 each time the threshold triggers.
   */
  private short encounterSteps = 0;
  /**
   * Frame count that triggers the reset in update(). It is refreshed as baseEncounterSteps plus 0
   * to 10 at load step 10 and after each trigger.
   */
  private short encounterThreshold = 0;
  /**
   * With randomInt(10) added, every threshold falls between 40 and 50 inclusive.
   */
  private byte baseEncounterSteps = 40;
  /**
   * Cleared by advance() step 1 and by scene 20 on frame 1. While true, update() skips the whole
   * encounter block.
   */
  boolean encountersPaused;

  /**
   * Battle rewards. 5-byte rows carry {1, id, level, tier, 0 or -1}, and 3-byte rows carry {1, id,
   * 1} in the same shape as ItemUtil.itemBag rows. startStoryBattle sets it to null, so scripted
   * loot must be assigned after that call.
   */
  public static byte[][] loot;

  /**
   * Number of live enemy slots. Story scenes set it next to enemySpecs, and generateEncounter
   * derives it from a roll capped by partySize.
   */
  private byte enemyCount;
  /**
   * Pool of ids for generateEncounter. While it is null, update() never counts toward an
   * encounter.
   */
  byte[] enemyTypes;
  /**
   * Centre of the random level spread used by generateEncounter and buildLoot.
   */
  byte enemyLevel;

  // last 20 snapshots of x, y, direction, state and frame of the followed unit
  private short[][] history = new short[20][5];

  byte followDelay;
  /**
   * Frame number within the running scene. It stays 0 until runEvent's first increment, and is
   * reset by the scene end, by startStoryBattle and by advance() step 5.
   */
  private int sceneFrame = 0;
  /**
   * Written by the running event case on every call. The end check compares sceneFrame against it.
   */
  private int sceneLength = 0;
  /**
   * While true, update() and updateBattle call runEvent each frame, findNpcAt returns -1, and the
   * encounter countdown is skipped.
   */
  boolean eventRunning = false;
  /**
   * Index into npcs of the NPC in front of the lead, or -1. render recomputes it every frame.
   */
  byte talkTarget = -1;
  /**
   * Index into GameData.chests[chapter], set by findChest when a probe hits.
   */
  byte chestIndex = 0;
  /**
   * Snapshot of each actor's 4x5 equipment, taken by syncHeroRecords. advance() step 35 copies it
   * back into the actors after canvas.loadGame().
   */
  byte[][][] savedEquipment;
  /**
   * Snapshot of each actor's 6x4 skill table, taken and restored the same way as savedEquipment.
   */
  byte[][][] savedSkills;
  /**
   * Set by changeChapter and cleared at load step 35. While true, load step 25 chooses the lead's
   * spawn point from chapter, fromChapter and entrance.
   */
  boolean placeAtEntrance;
  /**
   * Case number that runEvent plays while eventRunning is true.
   */
  byte eventId;
  /**
   * While true, update() skips stage.scrollTo, so the camera stays where it was.
   */
  boolean cameraFixed = false;
  /**
   * Index into render's 34-entry banner offset table.
   */
  byte bannerFrame;
  /**
   * Set from outside; render clears it after one pass through the offsets.
   */
  boolean showBanner;
  /**
   * Step counter for advance(). Only the values 1, 5, 10, ... 40 do work.
   */
  int loadStep = 0;
  /**
   * While true, the command menu stops the cursor before the retreat entry and draws that entry in
   * red. startStoryBattle sets it, scene 19 flips it, and load step 5 clears it.
   */
  private boolean noEscape = false;

  /**
   * Each element is an int[5] {x, y, frame, type, variant}. queueEffect appends, and drawEffects
   * draws, advances and removes entries. Being static, it is shared by map and battle drawing, and
   * load step 10 empties it.
   */
  static private Vector activeEffects = new Vector();

  /**
   * Tick counter in phases 0, 6 and 13 and in retreat displays, and menu or target cursor
   * elsewhere.
   */
  private int phaseCursor = 0;
  /**
   * Per-phase frame counter. performAction, castSupportSkill, settleBattle and the phase 2, 9 and
   * 13 displays key their work to its values.
   */
  private int actionStep = 0;
  /**
   * Battle phase: 0 intro, 1 pick next unit, 2 command menu, 4 and 11 enemy target, 5 attack, 6
   * defend, 7 item menu, 8 item target, 9 item use, 10 skill menu, 12 skill attack, 13 enemy
   * decision, 14 and 18 enemy moves, 15 outcome, 16 and 17 party support skill, 19 enemy support
   * skill.
   */
  private int phase = 0;

  /**
   * Victory summary lines. settleBattle rebuilds it and appendMessages grows it by copying into a
   * longer array.
   */
  public static String[] resultLines;

  /**
   * The number shown for a heal or restore. It is kept in a field so frames after the one that set
   * it draw the same value.
   */
  private short restoreAmount = 0;
  /**
   * Skill id used as the row index into GameData.skillParams and skillNames. Ids 0 to 15 also
   * select the animation in playSkillAnimation.
   */
  private byte currentSkill = 0;
  /**
   * Total frame count of the running skill animation, set by its case on every call.
   */
  private byte skillAnimLength = 0;
  /**
   * Current frame of the skill animation. It is 0 on the first call and is reset with
   * skillAnimLength when the animation finishes.
   */
  private byte skillAnimFrame = 0;
  /**
   * Only animation 7 uses this: 16 rows of {x, y, sprite row}, allocated on its frame 1 and
   * released on frame 26.
   */
  private short[][] rainDrops;
  /**
   * Only animation 7 uses this: 40 rows of {x, y, size}, with the same lifetime as rainDrops.
   */
  private short[][] sparks;
  /**
   * Holds chooseTarget's mode-1 pick between loop passes.
   */
  private byte nextTarget;
  /**
   * Index into the 6-entry lift table in drawBattle. It counts 0 to 5, then returns to 0 when the
   * effect ends.
   */
  private byte statusAnimFrame;
  /**
   * Set by performAction when a status is inflicted, and cleared by drawBattle after six frames or
   * at once when statusAnimId is 0.
   */
  private boolean statusAnimPending;
  /**
   * Status number 1 to 4, taken from skillParams column 5. It selects the pair of cells drawBattle
   * shows.
   */
  private byte statusAnimId = 0;
  // position of the status animation
  private short statusAnimX;
  /**
   * The target's y, also used as the draw depth of the status effect.
   */
  private short statusAnimY;
  /**
   * Per-slot hit result, indexed by party position or enemy index. There are 3 entries, matching
   * the largest party and enemy group.
   */
  private boolean[] hitFlags = new boolean[3];
  /**
   * Per-slot critical result with the same indexing as hitFlags. Phase 1 replaces both arrays
   * before each new action.
   */
  private boolean[] critFlags = new boolean[3];
  /**
   * Per-slot damage, or the heal amount in settleBattle. For enemies, -1 marks a slot whose unit
   * was already at 0 hp when damage was computed.
   */
  private int[] damageDealt = new int[3];
  /**
   * Chosen target. It is an enemy index in player phases and a party position in enemy phases.
   */
  private byte targetIndex;

  /**
   * Set when the chosen skill id is 15 or lower, which tells performAction to play an animation at
   * step 12.
   */
  private static boolean hasSkillAnim = false;
  /**
   * While true, performAction does not advance actionStep, so the action waits for the animation.
   */
  private static boolean skillAnimRunning = false;

  /**
   * Image id of the battle backdrop, drawn twice by drawBattle, once unmirrored and once mirrored.
   */
  short battleBackground = 151;

  /**
   * Set by the draw code for the current menu and checked by handleKey before confirming. setPhase
   * resets it to true.
   */
  private boolean canAct = true;

  /**
   * 0 is a single target that needs a clear path, 1 is a single target without the path check, and
   * 2 hits every opposing unit.
   */
  private byte targetMode = 2;

  /**
   * Rebuilt by updateAttackMap before target checks. isPathClear reads it.
   */
  private byte[][] attackGrid;

  /**
   * Number of characters on the first message line. drawMessage moves the rest to a second line.
   */
  private byte messageWidth = 12;

  /**
   * Shared by every drawPointerAnim call. It cycles through an 11-frame sequence, so each call
   * advances it by one.
   */
  private byte pointerFrame = 0;

  /**
   * Unit whose turn it is: a party position below 10, or enemy index plus 10.
   */
  private byte actingUnit = 0;

  public BattleScreen()
  {
    // The canvas must already be created, because its static instance is read here.
    this.canvas = GameCanvas.instance;
    // The TileMap gets this screen as its owner, so it must not use fields of this object that are
    // still unset during construction.
    this.stage = new TileMap(this, 240, 320);
    new ItemUtil(this);
    levelScript = new LevelScript(this);
  }

  public final void stopLeadWalking()
  {
    // Always the lead at party position 0, which can differ from selectedMember.
    actors[partyOrder[0]].stopWalking();
  }

  public final void dispatchKey(int key)
  {
    // Keys go to the actor at index selectedMember, not through partyOrder.
    actors[selectedMember].handleKey(key);
  }

  public static void setSavedPosition(int x, int y, int direction)
  {
    // All three values are narrowed to short, so callers are expected to pass map coordinates
    // within short range.
    savedX = (short) x;
    savedY = (short) y;
    savedDirection = (short) direction;
  }

  static boolean hasTreasure(byte treasure)
  {
    // Both conditions must hold: with slot 0 at 0, no id matches, even when slot 1 equals the id
    // asked for.
    if ((equippedTreasure[0] == 1) && (equippedTreasure[1] == treasure)) return true;
    return false;
  }

  /**
   * Rebuilds enemySpecs and loot together. loot's length depends on the flags just
   * written to enemySpecs, so the two steps must stay in this order.
   */
  public final void generateEncounter()
  {
    // randomInt(2) gives 0 to 2, so the count starts at 1 to 3.
    enemyCount = (byte) (randomInt(2) + 1);
    // The count is capped by party size: with partySize 1 every random encounter has one enemy,
    // and with 3 it stays 1 to 3.
    enemyCount = (byte) Math.min(enemyCount, partySize);

    enemySpecs = null;
    // Replaced with a fresh array on every call, so rows from an earlier encounter never remain.
    enemySpecs = new byte[enemyCount][3];
    for (int i = 0; i < enemyCount; i++)
    {
      byte[] tmp = new byte[3];
      // randomInt is inclusive of its bound, so length - 1 lets every entry of enemyTypes be
      // chosen. A one-entry pool always gives entry 0.
      tmp[0] = enemyTypes[randomInt(enemyTypes.length - 1)];
      // Enemy level follows enemyLevel with a random spread but is clamped to at least 1.
      tmp[1] = (byte) Math.max(1, enemyLevel - 2 + randomInt(4));

      // randomInt(100) has 101 outcomes, and only 0 to 4 set the flag, so about 5 of 101 enemies
      // carry 1 here.
      tmp[2] = (byte) ((randomInt(100) >= 5) ? 0 : 1);

      // The row is handed to ItemUtil.addToFreeSlot to be placed in enemySpecs, the same helper
      // the scenes use for bags.
      ItemUtil.addToFreeSlot(tmp, enemySpecs);
    }

    loot = null;
    // The loot count is worked out before any row is built, because loot must be allocated at its
    // final length.
    byte lootCount = 0;
    for (int i = 0; i < enemySpecs.length; i++)
    {
      // This local shadows the static generator field; it is one roll per enemy, 0 to 100.
      byte random = (byte) randomInt(100);
      // One loot entry is built per enemy that is flagged 1 or whose own roll is at most 35.
      if ((enemySpecs[i][2] == 1) || (random <= 35))
      {
        lootCount++;
      }
    }
    // With two enemies where only the first qualifies, loot gets one row, built with index 0.
    loot = new byte[lootCount][];
    for (int i = 0; i < loot.length; i++)
    {
      // Each row is built independently with its own rolls, so row order carries no link to which
      // enemy qualified.
      buildLoot(i);
    }
  }

  /**
   * Rolls below 30 make a 5-byte equipment entry that also carries a tier and a 0/-1 sign.
   * Otherwise it is a 3-byte item entry whose id depends on the roll band and the level.
   */
  final void buildLoot(int index)
  {
    // One roll of 0 to 100 picks both the entry kind and the tier or item band below.
    byte random = (byte) randomInt(100);
    // Loot level runs from enemyLevel - 3 to enemyLevel, with a floor of 1. With enemyLevel 2 it
    // is always 1.
    byte level = (byte) Math.max(1, enemyLevel - 3 + randomInt(3));

    // Twelve ids, and randomInt(11) returns 0 to 11, so each is reachable.
    byte[] other2 = {0, 1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    byte[] sub3 = {0, 3};
    byte[] sub4 = {1, 4};
    byte[] sub5 = {2, 5};

    // Rows of pairs indexed by level band: level 0 to 19 uses row 0, 20 to 39 row 1, 40 and above
    // row 2.
    byte[][] other3 = {sub3, sub4, sub5};

    if (random < 30)
    {
      loot[index] = new byte[5];
      loot[index][0] = 1;
      loot[index][1] = other2[randomInt(11)];
      loot[index][2] = level;
      // Tier from the same roll: 0 to 2 gives 2, 3 to 8 gives 1, and 9 to 29 gives 0.
      if (random < 3)
      {
        loot[index][3] = 2;
      } else if ((random < 9) && (random >= 3))
      {
        loot[index][3] = 1;
      } else
      {
        loot[index][3] = 0;
      }
      // Slot 4 is 0 when the fresh roll is 50 or more (51 of 101 values), otherwise -1.
      loot[index][4] = (byte) ((randomInt(100) >= 50) ? 0 : -1);

    } else
    {
      loot[index] = new byte[3];
      loot[index][0] = 1;

      // Rolls 30 to 33 pick one of four ids from a table chosen by level 35 or higher.
      if ((random >= 30) && (random < 34))
      {
        byte[] sub0 = {16, 18, 20, 22};
        byte[] sub1 = {17, 19, 21, 23};
        byte[][] other = {sub0, sub1};
        // randomInt(3) reaches all four columns. At level 40, row 1 applies, so the id is one of
        // 17, 19, 21 or 23.
        loot[index][1] = other[(level >= 35) ? 1 : 0][randomInt(3)];
      } else if ((random >= 34) && (random < 38))
      {
        // Rolls 34 to 37 give a fixed id that depends only on the level threshold.
        loot[index][1] = ((level >= 35) ? (byte) 7 : (byte) 6);
      } else
      {
        // Example: level 25 gives row min(2, 1) = 1, {1, 4}. A second roll of 50 or more picks 4,
        // otherwise 1.
        loot[index][1] = other3[Math.min(2, level / 20)][(randomInt(100) >= 50) ? 1 : 0];
      }
      // The 3-byte item rows always carry 1 in slot 2.
      loot[index][2] = 1;
    }
  }

  /**
   * The sum runs over the first partySize entries in partyOrder order. partySize must be at
   * least 1, or the division throws.
   */
  final short averageLevel()
  {
    short level = 0;
    for (int i = 0; i < partySize; i++)
    {
      // The sum is kept in a short. Three level-60 members give 180, well within range.
      level = (short) (level + actors[partyOrder[i]].level);
    }
    // Integer division truncates: levels 10 and 5 give 15 / 2 = 7.
    return (short) (level / partySize);
  }

  public final void updateNpcs()
  {
    if (npcs != null)
    {
      for (int i = 0; i < npcs.length; i++)
      {
        Player2 npc = npcs[i];
        // Each NPC is updated in array order, once per call.
        npc.update();

      }
    } else
    {
      return;
    }
  }

  public final void updateLead()
  {
    if (actors != null)
    {
      // Refreshes actors[0] directly, not the slot mapped through partyOrder.
      actors[0].update();
    }
  }

  /**
   * Only active while sceneFrame is strictly between 1 and endFrame. actors[0] stops when the
   * active unit's x + 8 equals the given value; otherwise it walks with direction 2 when that x is
   * greater and direction 3 when it is smaller.
   */
  private void alignUnit(int startFrame, int endFrame, int unitIndex, int targetY)
  {
    if ((sceneFrame > 1) && (sceneFrame < endFrame))
    {
      // Example: with targetY 336 and the measured x at 320, 320 + 8 - 336 = -8, so actors[0]
      // walks with direction 3. Movement stops once the measured x reaches 328.
      if (Math.abs(actors[selectedMember].x + 8 - targetY) == 0)
      {
        actors[0].setState((byte) 0);
      } else if ((actors[selectedMember].x + 8 - targetY > 0) && (actors[0].state != 1))
      {
        actors[0].setState((byte) 1);
        actors[0].direction = 2;
      } else if ((actors[selectedMember].x + 8 - targetY < 0) && (actors[0].state != 1))
      {
        actors[0].setState((byte) 1);
        actors[0].direction = 3;
      }
    }
  }

  /**
   * Applies while sceneFrame is strictly inside (from, to). The direction is set only when the unit
   * first enters state 1, so later frames in the window don't change its heading. kind 0 selects
   * actors, 1 enemies, 2 npcs, and any other kind does nothing.
   */
  private void issueOrder(int from, int to, int kind, int index, int spare, int direction)
  {
    if ((sceneFrame > from) && (sceneFrame < to))
    {
      switch (kind)
      {
        case 0:
          // The state check keeps issueOrder from restarting the walk, and from resetting its
          // direction, on every frame of the window.
          if (actors[index].state != 1)
          {
            actors[index].setState((byte) 1);
            actors[index].direction = (byte) direction;
          }
          break;
        case 1:
          if (enemies[index].state != 1)
          {
            enemies[index].setState((byte) 1);
            enemies[index].direction = (byte) direction;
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
   * Fires on one exact frame: it puts the unit in state 0 and faces it in direction. Scenes pair
   * it with issueOrder to end a walk at a chosen frame.
   */
  private void assignOrder(int atFrame, int kind, int index, int spare, int direction)
  {
    if (sceneFrame == atFrame)
    {
      switch (kind)
      {
        case 0:
          // kind and index mean the same as in issueOrder. An index past the array length throws.
          actors[index].setState((byte) 0);
          actors[index].direction = (byte) direction;
          break;
        case 1:
          enemies[index].setState((byte) 0);
          enemies[index].direction = (byte) direction;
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
    // The boolean flag is not read. The dialogue is always opened with ending false, so GameCanvas
    // goes to state 10.
    if (sceneFrame == atFrame)
    {
      // The speaker label is unit.name, read at the moment the frame matches.
      showDialogue(slot, unit.name, false);
    }
  }

  private void showTextAt(int atFrame, int slot, String text, boolean flag)
  {
    // Same as showSpeechFor but with a fixed speaker string instead of a unit's name.
    if (sceneFrame == atFrame)
    {
      showDialogue(slot, text, false);
    }
  }

  private void placeUnitAt(int atFrame, Player2 unit, int posX, int posY, int direction)
  {
    // Units are moved instantly. Scenes use (-100, -100) to take an NPC out of the scene and later
    // positions to bring it back.
    if (sceneFrame == atFrame)
    {
      unit.x = posX;
      unit.y = posY;
      unit.direction = (byte) direction;
    }
  }

  private void showNoticeAt(int atFrame, String text)
  {
    // Shows a one-line notice. Scenes that give a reward pair this with a separate frame check
    // that applies it.
    if (sceneFrame == atFrame)
    {
      canvas.showNotice(text, 1);
    }
  }

  private void drawBattleTransition(int step)
  {
    // Steps 0 to 8 draw the battle pointer above the lead. Because scenes pass sceneFrame minus an
    // offset, negative steps draw nothing at all.
    if ((step >= 0) && (step <= 8))
    {
      drawPointerAnim(actors[partyOrder[0]].x + 8, actors[partyOrder[0]].y - 30);
    }
    if ((step >= 9) && (step <= 19))
    {
      // Four calls start at 0, 90, 180 and 270. The seventh argument grows by 9 per step, from 0
      // at step 9 to 90 at step 19.
      for (int i = 0; i < 4; i++)
      {
        SpriteDrawer.addShape((byte) 2, TileMap.cameraX - 200 + TileMap.screenWidth / 2, TileMap.cameraY - 200 + TileMap.screenHeight / 2, 400, 400, i * 90, (step - 9) * 9, true, 20, 0, 9999);
      }
    }
    // Step 19 draws both the last shape frame and the full-screen rectangle. Every later step
    // keeps the rectangle and the fixed bottom text.
    if (step >= 19)
    {
      SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0, 9999);

      SpriteDrawer.addTextLines((byte) 4, "请稍侯", TileMap.cameraX + TileMap.screenWidth / 2, TileMap.cameraY + TileMap.screenHeight - 30, 33, 0, 16777215, 9999);
    }
  }

  private void startStoryBattle()
  {
    // Restores the map walk speed that the scene set to 2, because this path bypasses runEvent's
    // end check.
    Player2.moveSpeed = 4;

    this.eventRunning = false;
    // Clearing eventRunning and sceneFrame here means runEvent's end check sees frame 0, so battle
    // scenes never reach their own sceneLength.
    this.sceneFrame = 0;
    this.noEscape = true;
    // Loot is cleared before the battle starts. Every story scene assigns its own loot after this
    // call returns.
    loot = null;
    GameCanvas.setState((byte) 22);
    // initBattle reads enemySpecs and enemyCount, so the calling scene must set both beforehand.
    initBattle();
  }

  private void configureEnemy(int unit, int combatType, int attack, int defense, int accuracy, int critChance, int speed, int maxHp, int goldReward, int expReward, String name)
  {
    // enemies[unit] must already exist, so this is only valid after initBattle has built the
    // array. Each value here overwrites what Player2.generate set.
    enemies[unit].combatType = (byte) combatType;
    enemies[unit].attack = (short) attack;
    enemies[unit].defense = (byte) defense;
    enemies[unit].accuracy = (byte) accuracy;
    enemies[unit].critChance = (byte) critChance;
    enemies[unit].speed = (byte) speed;
    enemies[unit].maxHp = (short) maxHp;
    // hp starts full, so every scripted enemy enters the battle at maxHp.
    enemies[unit].hp = enemies[unit].maxHp;
    enemies[unit].goldReward = (short) goldReward;
    enemies[unit].expReward = (short) expReward;
    enemies[unit].name = name;
    // side is 1 only for team 0.
    enemies[unit].side = (byte) ((enemies[unit].combatType != 0) ? 0 : 1);
  }

  private void setEnemySkills(int unit, int valueA, int valueB, int valueC)
  {
    // A fresh 6x4 table replaces anything initBattle generated for this enemy.
    enemies[unit].skills = new byte[6][4];
    for (int i = 0; i < enemies[unit].skills.length; i++)
    {
      // Every slot is marked filled, so startSkill's randomInt(5) never lands on an empty slot.
      enemies[unit].skills[i][0] = 1;
      if ((i == 1) || (i == 0))
        enemies[unit].skills[i][1] = (byte) valueA;
      if ((i == 2) || (i == 3))
        enemies[unit].skills[i][1] = (byte) valueB;
      if ((i == 4) || (i == 5))
        enemies[unit].skills[i][1] = (byte) valueC;
    }
  }

  final void recordHistory(Player2 unit, Player2 target)
  {
    // The snapshot stores position, direction, state and stateStep, all as shorts.
    short[] snapshot = {(short) unit.x, (short) unit.y, (short) unit.direction, (short) unit.state, (short) unit.stateStep};
    for (int i = 0; i < this.history.length - 1; i++)
    {
      for (int j = 0; j < this.history[i].length; j++)
      {
        // Shifts each row one slot toward index 0, dropping the oldest snapshot.
        this.history[i][j] = this.history[i + 1][j];
      }
    }
    for (int i = 0; i < snapshot.length; i++)
    {
      // The newest snapshot always sits in the last row.
      this.history[this.history.length - 1][i] = snapshot[i];
    }
    if (this.history[0][0] != 0)
    {
      // target copies the snapshot taken 19 calls earlier, which makes it trail unit along the
      // same path.
      target.x = this.history[0][0];
      target.y = this.history[0][1];
      target.direction = (byte) this.history[0][2];
      target.state = (byte) this.history[0][3];
      target.stateStep = this.history[0][4];
    }
  }

    // Plays one frame of the scripted scene for the given event; once the scene's length
    // (sceneLength) is reached, the scene ends and the game moves on.
    private void runEvent(byte event) {
        // While GameCanvas.state is 10 or 24, sceneFrame is not advanced and the scene holds on its
        // current step. Any check of the form sceneFrame == N is then seen again on the next call
        // with the same N.
        if (GameCanvas.state != 10 && GameCanvas.state != 24) {
            // Incremented before the switch, so a fresh scene's first call sees sceneFrame 1 (when
            // not held). Steps are therefore keyed from 1 upward.
            ++this.sceneFrame;
        }
        // Each case sets sceneLength on every call and then schedules its steps by frame number.
        // The end check below uses the length of whichever event ran last.
        switch (event) {
        case 0:
            // The last step is keyed at 160. At frame 161 the check below (sceneFrame >=
            // sceneLength) ends the scene and calls changeChapter(1, 0).
            this.sceneLength = 161;
            // Scene walk speed. It returns to 4 at the end check below, or in startStoryBattle for
            // scenes that start a battle.
            Player2.moveSpeed = 2;
            // The window (0, 5) covers frames 1 to 4, so npcs[0] starts walking in direction 2 on
            // frame 1 and the assignOrder at frame 5 stops it.
            this.issueOrder(0, 5, 2, 0, 1, 2);
            this.assignOrder(5, 2, 0, 0, 2);
            // A second walk, back in direction 3, for frames 21 to 24, ended by the order at frame
            // 25.
            this.issueOrder(20, 25, 2, 0, 1, 3);
            this.assignOrder(25, 2, 0, 0, 3);
            this.showSpeechFor(26, 0, this.npcs[0], false);
            this.assignOrder(32, 2, 0, 0, 0);
            // npcs[3] starts this chapter at y -100 (before flag 0), and frame 41 brings it into
            // the scene.
            this.placeUnitAt(41, this.npcs[3], 100, 244, 0);
            this.showSpeechFor(55, 1, this.npcs[3], false);
            this.assignOrder(55, 2, 0, 0, 1);
            this.assignOrder(55, 2, 1, 0, 1);
            // npcs[3] walks in direction 0 for frames 56 to 81 and is stopped at 82.
            this.issueOrder(55, 82, 2, 3, 1, 0);
            this.assignOrder(82, 2, 3, 0, 0);
            // Four speech steps on consecutive frames alternate between two speakers, using
            // dialogue slots 2 to 5.
            this.showSpeechFor(90, 2, this.npcs[3], false);
            this.showSpeechFor(91, 3, this.npcs[0], false);
            this.showSpeechFor(92, 4, this.npcs[3], false);
            this.showSpeechFor(93, 5, this.npcs[0], false);
            this.assignOrder(93, 2, 0, 0, 3);
            this.assignOrder(93, 2, 1, 0, 2);
            // Uses actors[partyOrder[0]], the unit in the first party position, rather than
            // actors[0].
            this.placeUnitAt(100, this.actors[BattleScreen.partyOrder[0]], 124, 244, 0);
            this.showSpeechFor(110, 6, this.actors[BattleScreen.partyOrder[0]], false);
            this.assignOrder(110, 2, 0, 0, 1);
            this.assignOrder(110, 2, 1, 0, 1);
            this.assignOrder(110, 2, 3, 0, 1);
            // The lead walks in direction 0 for frames 111 to 136 and stops at 137.
            this.issueOrder(110, 137, 0, BattleScreen.partyOrder[0], 1, 0);
            this.assignOrder(137, 0, BattleScreen.partyOrder[0], 0, 0);
            this.assignOrder(137, 2, 3, 0, 0);
            this.showSpeechFor(138, 7, this.actors[BattleScreen.partyOrder[0]], false);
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
            this.showSpeechFor(148, 13, this.actors[BattleScreen.partyOrder[0]], false);
            this.showSpeechFor(149, 14, this.npcs[0], false);
            this.assignOrder(149, 2, 0, 0, 3);
            this.assignOrder(149, 2, 1, 0, 2);
            this.showSpeechFor(150, 15, this.npcs[1], false);
            this.assignOrder(151, 2, 1, 0, 1);
            this.assignOrder(151, 2, 0, 0, 1);
            // The last dialogue, slot 16, is on frame 160, one frame before sceneLength.
            this.showSpeechFor(160, 16, this.npcs[0], false);
            break;
        case 1:
            // A two-frame scene: the text on frame 1 and the end check at frame 2.
            this.sceneLength = 2;
            this.showTextAt(1, 0, "\u63d0\u793a", false);
            // Tied to the single frame value 1. The slot is built as {1, 20, 0, 0} and goes to the
            // first party member's own skills.
            if (this.sceneFrame == 1) {
                final byte[] slot = new byte[4];
                slot[0] = 1;
                slot[1] = 20;
                ItemUtil.addToFreeSlot(slot, this.actors[BattleScreen.partyOrder[0]].skills);
            }
            break;
        case 2:
            // Speech on frames 1 to 3. The end at frame 4 falls to the default branch below,
            // GameCanvas state 7.
            this.sceneLength = 4;
            this.showSpeechFor(1, 1, this.npcs[0], false);
            this.showSpeechFor(2, 2, this.actors[0], false);
            this.showSpeechFor(3, 3, this.npcs[0], false);
            break;
        case 3:
            // Frames 6 to 16 have no steps, so the scene idles there before the last two speeches.
            // It ends at 19.
            this.sceneLength = 19;
            this.showSpeechFor(1, 5, this.npcs[1], false);
            this.showSpeechFor(2, 6, this.actors[0], false);
            this.showSpeechFor(3, 7, this.npcs[1], false);
            this.showNoticeAt(4, "\u83b7\u5f97\u519b\u8d3950\u4e24");
            // The reward is applied on frame 5, one frame after the showNoticeAt keyed at 4.
            if (this.sceneFrame == 5) {
                BattleScreen.money += 50;
            }
            this.showSpeechFor(17, 8, this.npcs[1], false);
            this.showSpeechFor(18, 9, this.actors[0], false);
            break;
        case 4:
            // The notice is on frame 3 and the item is added on frame 4. The scene ends at 16 with
            // no chapter change.
            this.sceneLength = 16;
            this.showSpeechFor(1, 11, this.actors[0], false);
            this.showSpeechFor(2, 12, this.npcs[2], false);
            this.showNoticeAt(3, "\u83b7\u5f97\u780d\u67f4\u5200");
            if (this.sceneFrame == 4) {
                // This byte[5] becomes {1, 0, 1, 0, 0} and is added to ItemUtil.equipmentBag, not
                // to an actor's skills.
                final byte[] slot2 = new byte[5];
                slot2[0] = 1;
                slot2[2] = 1;
                ItemUtil.addToFreeSlot(slot2, ItemUtil.equipmentBag);
            }
            this.showSpeechFor(15, 13, this.npcs[2], false);
            break;
        case 5:
            // Two notice-and-reward pairs (frames 2 and 3, then 15 and 16), then the final speech
            // at 28.
            this.sceneLength = 29;
            this.showSpeechFor(1, 14, this.npcs[2], false);
            this.showNoticeAt(2, "\u83b7\u5f97\u72d7\u4e0d\u7406\u5305");
            // This array is {1, 0, 1}. The second reward at frame 16 uses {1, 3, 1}, and both go
            // to ItemUtil.itemBag.
            if (this.sceneFrame == 3) {
                final byte[] slot2 = new byte[3];
                slot2[0] = 1;
                slot2[2] = 1;
                ItemUtil.addToFreeSlot(slot2, ItemUtil.itemBag);
            }
            this.showNoticeAt(15, "\u83b7\u5f97\u5c71\u897f\u6c7e\u9152");
            if (this.sceneFrame == 16) {
                ItemUtil.addToFreeSlot(new byte[]{1, 3, 1}, ItemUtil.itemBag);
            }
            this.showSpeechFor(28, 15, this.npcs[2], false);
            break;
        case 6:
            // Ends at frame 3 and moves to chapter 2, recording 1 as the chapter left.
            this.sceneLength = 3;
            this.showSpeechFor(1, 17, this.npcs[0], false);
            this.showSpeechFor(2, 18, this.actors[0], false);
            break;
        case 7:
            // Both NPCs walk in direction 1 over frames 2 to 9, stop at 10, and are parked at -100
            // on frame 11.
            this.sceneLength = 12;
            Player2.moveSpeed = 2;
            this.showSpeechFor(1, 0, this.npcs[0], false);
            this.issueOrder(1, 10, 2, 0, 1, 1);
            this.issueOrder(1, 10, 2, 1, 1, 1);
            this.assignOrder(10, 2, 0, 0, 1);
            this.assignOrder(10, 2, 1, 0, 1);
            this.placeUnitAt(11, this.npcs[0], -100, -100, 0);
            this.placeUnitAt(11, this.npcs[1], -100, -100, 0);
            break;
        case 8:
            // At 76 frames this is the longest dialogue scene without a battle. It ends in the
            // default branch.
            this.sceneLength = 76;
            Player2.moveSpeed = 2;
            this.assignOrder(1, 0, 0, 0, 0);
            // The window is frames 2 to 21, with 336 as the goal. Movement ends once the measured
            // x is 328 (328 + 8 = 336).
            this.alignUnit(1, 22, 1, 336);
            this.assignOrder(22, 0, 0, 0, 0);
            // Positions are read from actors[0] on frame 22, 16 pixels to each side and 8 up,
            // after the lead stopped on that same frame.
            this.placeUnitAt(22, this.npcs[0], this.actors[0].x - 16, this.actors[0].y - 8, 0);
            this.placeUnitAt(22, this.npcs[1], this.actors[0].x + 16, this.actors[0].y - 8, 0);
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
            // npcs[1] walks off in direction 1 for frames 41 to 44, stops at 45, and is parked on
            // frame 46.
            this.issueOrder(40, 45, 2, 1, 1, 1);
            this.assignOrder(45, 2, 1, 0, 1);
            this.placeUnitAt(46, this.npcs[1], -100, -100, 0);
            this.showNoticeAt(47, "\u5434\u7528\u52a0\u5165\u961f\u4f0d\uff01");
            if (this.sceneFrame == 48) {
                // partySize is raised to 2 before the item is given to actors[partyOrder[1]].
                // partyOrder must already have a second entry here.
                BattleScreen.partySize = 2;
                final byte[] slot3 = new byte[4];
                slot3[0] = 1;
                ItemUtil.addToFreeSlot(slot3, this.actors[BattleScreen.partyOrder[1]].skills);
            }
            this.assignOrder(60, 2, 0, 0, 0);
            this.showSpeechFor(61, 11, this.npcs[2], false);
            this.assignOrder(62, 2, 0, 0, 1);
            this.showNoticeAt(62, "\u83b7\u5f97\u519b\u8d39200\u4e24\uff01");
            // One frame after the message at 62. money grows by 200 on top of any earlier rewards.
            if (this.sceneFrame == 63) {
                BattleScreen.money += 200;
            }
            // The text at frame 75 uses dialogue slot 13. The scene ends one frame later.
            this.showTextAt(75, 13, "\u63d0\u793a", false);
            break;
        case 9:
            // 200 is never reached: the battle on frame 52 starts through startStoryBattle, which
            // resets sceneFrame.
            this.sceneLength = 200;
            Player2.moveSpeed = 2;
            // Goal 56 means the walk ends when the measured x is 48. The window is frames 2 to 13.
            this.alignUnit(1, 14, 1, 56);
            this.assignOrder(14, 0, 0, 0, 0);
            // npcs[0] appears 4 pixels left of the lead, facing direction 2, then walks that way
            // for frames 16 to 21.
            this.placeUnitAt(15, this.npcs[0], this.actors[0].x - 4, this.actors[0].y, 2);
            this.issueOrder(15, 22, 2, 0, 1, 2);
            this.assignOrder(22, 2, 0, 0, 0);
            this.showSpeechFor(25, 0, this.npcs[0], false);
            this.showSpeechFor(26, 1, this.npcs[1], false);
            // The argument is sceneFrame - 30, so it is negative before frame 30. Frame 30 gives 0
            // and frame 52 gives 22.
            this.drawBattleTransition(this.sceneFrame - 30);
            if (this.sceneFrame == 52) {
                this.enemyCount = 1;
                // enemySpecs and enemyCount are both set before startStoryBattle() is called. Here
                // one map row matches the single configureEnemy index 0, although loot still gets
                // three rows.
                final byte[][] arr4 = new byte[1][];
                final byte[] array9 = new byte[3];
                array9[0] = 3;
                array9[1] = 10;
                arr4[0] = array9;
                BattleScreen.enemySpecs = arr4;
                // Runs after enemySpecs is replaced and before any configureEnemy or setEnemySkills
                // call. Keep this order when editing battle setups.
                this.startStoryBattle();
                // Runs after startStoryBattle, so enemies[0] exists and its generated stats are
                // replaced here.
                this.configureEnemy(0, 1, 20, 15, 85, 0, 55, 500, 100, 300, "\u5978\u7ec6");
                this.setEnemySkills(0, 20, 20, 20);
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
                BattleScreen.loot = arr5;
            }
            break;
        case 10:
            // An escort scene: npcs[1] is parked on frame 1, and npcs[0] walks in and out again
            // before it is parked on frame 20.
            this.sceneLength = 21;
            Player2.moveSpeed = 2;
            this.placeUnitAt(1, this.npcs[1], -100, -100, 2);
            this.placeUnitAt(2, this.npcs[0], this.actors[0].x - 4, this.actors[0].y, 2);
            this.issueOrder(2, 9, 2, 0, 1, 2);
            this.assignOrder(9, 2, 0, 0, 0);
            this.showSpeechFor(10, 3, this.npcs[0], false);
            this.showSpeechFor(11, 4, this.actors[0], false);
            this.issueOrder(12, 19, 2, 0, 1, 3);
            this.assignOrder(19, 2, 0, 0, 3);
            this.placeUnitAt(20, this.npcs[0], -100, -100, 2);
            break;
        case 11:
            // npcs[1] arrives 16 pixels right of the lead and 8 up on frame 22, after the lead
            // stopped there.
            this.sceneLength = 62;
            Player2.moveSpeed = 2;
            this.alignUnit(1, 22, 1, 336);
            this.assignOrder(22, 0, 0, 0, 0);
            this.placeUnitAt(22, this.npcs[1], this.actors[0].x + 16, this.actors[0].y - 8, 0);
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
            this.showNoticeAt(40, "\u83b7\u5f97\u5b9d\u7269\u5b9d\u8272\u65d7");
            // The treasure is added one frame after its notice. Unlike the bag items, this row has
            // only two bytes.
            if (this.sceneFrame == 41) {
                ItemUtil.addToFreeSlot(new byte[]{1, 3}, ItemUtil.treasureBag);
            }
            this.issueOrder(55, 60, 2, 0, 1, 1);
            this.issueOrder(55, 60, 2, 1, 1, 1);
            this.assignOrder(60, 2, 0, 0, 1);
            this.assignOrder(60, 2, 1, 0, 1);
            this.placeUnitAt(61, this.npcs[0], -100, -100, 2);
            this.placeUnitAt(61, this.npcs[1], -100, -100, 2);
            break;
        case 12:
            this.sceneLength = 45;
            Player2.moveSpeed = 2;
            // The lead (actors[0]) walks in direction 0 for frames 2 to 29.
            this.issueOrder(1, 30, 0, 0, 1, 0);
            this.assignOrder(30, 0, 0, 0, 0);
            this.placeUnitAt(32, this.npcs[0], this.actors[0].x - 8, this.actors[0].y - 8, 0);
            // npcs[6] is placed to the right, so chapter 11's table must have at least seven rows
            // when this scene runs.
            this.placeUnitAt(32, this.npcs[6], this.actors[0].x + 8, this.actors[0].y - 8, 0);
            this.issueOrder(32, 41, 2, 0, 1, 0);
            this.issueOrder(32, 41, 2, 6, 1, 0);
            this.assignOrder(41, 2, 0, 0, 1);
            this.assignOrder(41, 2, 6, 0, 1);
            this.showSpeechFor(42, 25, this.npcs[0], false);
            this.showSpeechFor(43, 26, this.actors[0], false);
            break;
        case 13:
            this.sceneLength = 37;
            Player2.moveSpeed = 2;
            // A sixteen-line conversation on frames 1 to 16, a notice at 20, then the party change
            // at 22. It ends at 37.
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
            this.showNoticeAt(20, "\u674e\u9035\u52a0\u5165\u961f\u4f0d\uff01");
            if (this.sceneFrame == 22) {
                final byte[] arr6 = new byte[3];
                arr6[1] = 1;
                arr6[2] = 2;
                BattleScreen.partyOrder = arr6;
                BattleScreen.partySize = 3;
                final byte[] slot4 = new byte[4];
                slot4[0] = 1;
                slot4[1] = 16;
                // After the swap above, partyOrder[1] is 1, so this targets actors[1].
                ItemUtil.addToFreeSlot(slot4, this.actors[BattleScreen.partyOrder[1]].skills);
                // The level is set before recalcStats() so the refresh sees level 10.
                this.actors[BattleScreen.partyOrder[1]].level = 10;
                // recalcStats runs after the level is set, so the new stats reflect level 10.
                this.actors[BattleScreen.partyOrder[1]].recalcStats();
            }
            break;
        case 14:
            // The battle starts on frame 67, when the transition step is 67 - 45 = 22, after the
            // screen is filled from step 19.
            this.sceneLength = 200;
            Player2.moveSpeed = 2;
            this.issueOrder(1, 26, 0, 0, 1, 0);
            this.assignOrder(26, 0, 0, 0, 0);
            this.placeUnitAt(28, this.npcs[0], this.actors[0].x - 4, this.actors[0].y, 0);
            this.placeUnitAt(28, this.npcs[1], this.actors[0].x + 4, this.actors[0].y, 0);
            // The two NPCs walk apart in directions 2 and 3 for frames 29 to 34.
            this.issueOrder(28, 35, 2, 0, 1, 2);
            this.issueOrder(28, 35, 2, 1, 1, 3);
            this.assignOrder(35, 2, 0, 0, 0);
            this.assignOrder(35, 2, 1, 0, 0);
            this.showSpeechFor(40, 0, this.actors[0], false);
            this.showSpeechFor(41, 1, this.npcs[0], false);
            this.showSpeechFor(42, 2, this.npcs[1], false);
            this.drawBattleTransition(this.sceneFrame - 45);
            if (this.sceneFrame == 67) {
                this.enemyCount = 3;
                // Three map rows pair with configureEnemy and setEnemySkills indices 0, 1 and 2.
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
                BattleScreen.enemySpecs = arr4;
                this.startStoryBattle();
                // Enemies 0 and 2 are the same fighter, with combatType 0 giving side 1. The
                // middle one, combatType 2, gets side 0 from configureEnemy.
                this.configureEnemy(0, 0, 30, 0, 75, 5, 40, 200, 200, 300, "\u5c0f\u8770\u86c7");
                this.configureEnemy(1, 2, 30, 25, 65, 0, 20, 400, 200, 400, "\u706b\u70bc\u86c7");
                this.configureEnemy(2, 0, 30, 0, 75, 5, 40, 200, 200, 300, "\u5c0f\u8770\u86c7");
                this.setEnemySkills(0, 16, 16, 17);
                this.setEnemySkills(1, 12, 12, 25);
                this.setEnemySkills(2, 17, 16, 17);
                final byte[][] arr5 = new byte[3][];
                final byte[] array12 = new byte[5];
                array12[0] = 1;
                array12[2] = 18;
                array12[3] = 2;
                arr5[0] = array12;
                arr5[1] = new byte[]{1, 24, 1};
                // Three fixed loot rows: one 5-byte entry with level 18 and tier 2, and two 3-byte
                // items.
                arr5[2] = new byte[]{1, 6, 1};
                BattleScreen.loot = arr5;
            }
            break;
        case 15:
            // Same shape as scene 10 but for npcs[2] and npcs[0], with the speech on frame 10
            // only.
            this.sceneLength = 21;
            Player2.moveSpeed = 2;
            this.placeUnitAt(1, this.npcs[2], -100, -100, 2);
            this.placeUnitAt(2, this.npcs[0], this.actors[0].x - 4, this.actors[0].y, 2);
            this.issueOrder(2, 9, 2, 0, 1, 2);
            this.assignOrder(9, 2, 0, 0, 0);
            this.showSpeechFor(10, 3, this.npcs[0], false);
            this.issueOrder(12, 19, 2, 0, 1, 3);
            this.assignOrder(19, 2, 0, 0, 3);
            this.placeUnitAt(20, this.npcs[0], -100, -100, 2);
            break;
        case 16:
            this.sceneLength = 3;
            this.showSpeechFor(1, 28, this.actors[0], false);
            this.showSpeechFor(2, 29, this.npcs[0], false);
            break;
        case 17:
            // npcs[1] walks in from the lead's position over frames 3 to 11, speaks at 13, then
            // walks away over 15 to 23.
            this.sceneLength = 26;
            Player2.moveSpeed = 2;
            this.assignOrder(1, 0, 0, 0, 0);
            this.placeUnitAt(2, this.npcs[1], this.actors[0].x, this.actors[0].y - 4, 0);
            this.issueOrder(2, 12, 2, 1, 1, 0);
            this.assignOrder(12, 2, 1, 0, 1);
            this.showSpeechFor(13, 0, this.npcs[1], false);
            this.issueOrder(14, 24, 2, 1, 1, 1);
            this.assignOrder(24, 2, 1, 0, 1);
            this.placeUnitAt(24, this.npcs[1], -100, -100, 3);
            break;
        case 18:
            this.sceneLength = 48;
            Player2.moveSpeed = 2;
            // Goal 632 means the lead stops when the measured x is 624. The window is frames 2 to
            // 17.
            this.alignUnit(1, 18, 1, 632);
            this.assignOrder(18, 0, 0, 0, 1);
            this.placeUnitAt(18, this.npcs[1], this.actors[0].x - 4, this.actors[0].y, 2);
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
            this.sceneLength = 200;
            Player2.moveSpeed = 2;
            // The transition starts at step 0 on frame 1, and the battle begins on frame 24, at
            // step 23.
            this.drawBattleTransition(this.sceneFrame - 1);
            if (this.sceneFrame == 24) {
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
                BattleScreen.enemySpecs = arr4;
                this.startStoryBattle();
                // All three enemies have 999 hp with 0 gold and 0 exp.
                this.configureEnemy(0, 1, 70, 80, 80, 0, 20, 999, 0, 0, "\u536b\u5175");
                this.configureEnemy(1, 0, 90, 80, 80, 0, 20, 999, 0, 0, "\u5468\u6602");
                this.configureEnemy(2, 1, 70, 80, 80, 0, 20, 999, 0, 0, "\u536b\u5175");
                this.setEnemySkills(0, 22, 22, 22);
                this.setEnemySkills(1, 19, 18, 17);
                this.setEnemySkills(2, 22, 22, 22);
                // startStoryBattle has just set noEscape to true, so this flip leaves it false and
                // the retreat entry stays reachable in this fight.
                this.noEscape = !this.noEscape;
                BattleScreen.loot = new byte[][]{new byte[]{1, 25, 1}, new byte[]{1, 27, 1}, new byte[]{1, 29, 1}};
            }
            break;
        case 20:
            this.sceneLength = 200;
            Player2.moveSpeed = 2;
            this.assignOrder(1, 2, 0, 0, 1);
            if (this.sceneFrame == 1) {
                // Encounters resume from the first frame of this scene, before the battle on frame
                // 45.
                this.encountersPaused = false;
            }
            this.assignOrder(2, 0, 0, 0, 0);
            // Frames 2 through 9 set stageObjects[0] to stageObjects[7], one row per frame.
            // stageObjects needs at least 8 rows, each at least 4 long.
            if (this.sceneFrame >= 2 && this.sceneFrame <= 9) {
                TileMap.stageObjects[this.sceneFrame - 2][3] = 1;
            }
            // Four facing changes for npcs[0], three frames apart, on frames 11, 14, 17 and 20.
            this.assignOrder(11, 2, 0, 0, 2);
            this.assignOrder(14, 2, 0, 0, 3);
            this.assignOrder(17, 2, 0, 0, 0);
            this.assignOrder(20, 2, 0, 0, 1);
            this.showSpeechFor(21, 11, this.npcs[0], false);
            this.showSpeechFor(22, 12, this.npcs[1], false);
            // The battle begins on frame 45, at transition step 22.
            this.drawBattleTransition(this.sceneFrame - 23);
            if (this.sceneFrame == 45) {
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
                BattleScreen.enemySpecs = arr4;
                this.startStoryBattle();
                this.configureEnemy(0, 1, 70, 0, 60, 0, 20, 599, 800, 333, "\u536b\u5175");
                this.configureEnemy(1, 0, 90, 25, 80, 0, 20, 799, 800, 334, "\u5468\u6602");
                this.configureEnemy(2, 1, 70, 0, 60, 0, 20, 599, 800, 333, "\u536b\u5175");
                this.setEnemySkills(0, 20, 21, 22);
                this.setEnemySkills(1, 16, 18, 17);
                this.setEnemySkills(2, 20, 21, 22);
                // These assignments come after configureEnemy, startStoryBattle and setEnemySkills
                // in this method. Whatever those calls set, these stats and maxHp values are the
                // ones left in enemies[0..2].
                this.enemies[0].statuses = new byte[]{5, 5, 5, 1};
                this.enemies[1].statuses = new byte[]{5, 5, 5, 1};
                this.enemies[2].statuses = new byte[]{5, 5, 5, 1};
                this.enemies[0].maxHp = 500;
                this.enemies[1].maxHp = 500;
                this.enemies[2].maxHp = 500;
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
                BattleScreen.loot = arr5;
            }
            break;
        case 21:
            // Three speeches and a notice, then the treasure on frame 5. The scene ends at 21.
            this.sceneLength = 21;
            this.showSpeechFor(1, 13, this.npcs[1], false);
            this.showSpeechFor(2, 14, this.actors[0], false);
            this.showSpeechFor(3, 16, this.actors[0], false);
            this.showNoticeAt(4, "\u83b7\u5f97\u5b9d\u7269\u674f\u9ec4\u65d7");
            if (this.sceneFrame == 5) {
                ItemUtil.addToFreeSlot(new byte[]{1, 1}, ItemUtil.treasureBag);
            }
            break;
        case 22:
            this.sceneLength = 3;
            this.showSpeechFor(1, 30, this.actors[0], false);
            this.showSpeechFor(2, 31, this.npcs[0], false);
            break;
        case 23:
            // Ten consecutive speeches on frames 1 to 10. The end at 11 moves to chapter 1.
            this.sceneLength = 11;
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
            // Alternating speeches on frames 1 to 5. It ends at 6 through the default branch.
            this.sceneLength = 6;
            this.showSpeechFor(1, 0, this.actors[0], false);
            this.showSpeechFor(2, 1, this.npcs[0], false);
            this.showSpeechFor(3, 2, this.actors[0], false);
            this.showSpeechFor(4, 3, this.npcs[0], false);
            this.showSpeechFor(5, 4, this.actors[0], false);
            break;
        case 25:
            this.sceneLength = 4;
            this.showSpeechFor(1, 5, this.actors[0], false);
            this.showSpeechFor(2, 6, this.npcs[1], false);
            this.showSpeechFor(3, 7, this.actors[0], false);
            break;
        case 26:
            this.sceneLength = 200;
            this.showSpeechFor(1, 0, this.actors[0], false);
            this.assignOrder(1, 0, 0, 0, 0);
            // The transition starts on frame 2 at step 0, and the battle comes at frame 24 (step
            // 22).
            this.drawBattleTransition(this.sceneFrame - 2);
            if (this.sceneFrame == 24) {
                this.enemyCount = 3;
                final byte[][] arr4 = new byte[3][];
                final byte[] array9 = new byte[3];
                // Slot 0 stays 0 in all three rows, so each enemy is generated from id 0 at levels
                // 35, 55 and 35.
                array9[1] = 35;
                arr4[0] = array9;
                final byte[] array10 = new byte[3];
                array10[1] = 55;
                arr4[1] = array10;
                final byte[] array11 = new byte[3];
                array11[1] = 35;
                arr4[2] = array11;
                BattleScreen.enemySpecs = arr4;
                this.startStoryBattle();
                this.configureEnemy(0, 0, 120, 20, 78, 5, 50, 350, 1200, 333, "\u8d64\u8840\u864e");
                this.configureEnemy(1, 0, 150, 50, 85, 10, 45, 800, 1200, 334, "\u767d\u864e\u738b");
                this.configureEnemy(2, 0, 120, 20, 78, 5, 50, 350, 1200, 333, "\u8d64\u8840\u864e");
                this.setEnemySkills(0, 20, 21, 22);
                this.setEnemySkills(1, 19, 18, 17);
                this.setEnemySkills(2, 20, 21, 22);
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
                BattleScreen.loot = arr5;
            }
            break;
        case 27:
            // Two speeches, a notice on frame 4, and the treasure on frame 5. Frames 6 to 14 pass
            // with no steps.
            this.sceneLength = 15;
            this.showSpeechFor(1, 1, this.actors[0], false);
            this.showSpeechFor(2, 2, this.actors[0], false);
            this.showNoticeAt(4, "\u83b7\u5f97\u5b9d\u7269\u4e91\u5149\u5e15");
            if (this.sceneFrame == 5) {
                ItemUtil.addToFreeSlot(new byte[]{1, 5}, ItemUtil.treasureBag);
            }
            break;
        case 28:
            this.sceneLength = 6;
            this.showSpeechFor(1, 15, this.actors[0], false);
            this.showSpeechFor(2, 16, this.npcs[1], false);
            this.showSpeechFor(3, 17, this.actors[0], false);
            this.showSpeechFor(4, 18, this.npcs[1], false);
            this.showSpeechFor(5, 19, this.actors[0], false);
            break;
        case 29:
            this.sceneLength = 200;
            this.showSpeechFor(1, 0, this.actors[0], false);
            this.assignOrder(1, 0, 0, 0, 0);
            this.drawBattleTransition(this.sceneFrame - 2);
            if (this.sceneFrame == 24) {
                this.enemyCount = 3;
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
                BattleScreen.enemySpecs = arr4;
                this.startStoryBattle();
                // All three have combatType 2, so configureEnemy gives each of them side 0.
                this.configureEnemy(0, 2, 45, 15, 70, 5, 35, 600, 2000, 1000, "\u571f\u5996\u9053");
                this.configureEnemy(1, 2, 45, 15, 70, 5, 35, 600, 2000, 1000, "\u706b\u5996\u9053");
                this.configureEnemy(2, 2, 45, 15, 70, 5, 35, 600, 2000, 500, "\u6c34\u5996\u9053");
                this.setEnemySkills(0, 9, 10, 11);
                this.setEnemySkills(1, 1, 2, 3);
                this.setEnemySkills(2, 7, 15, 25);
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
                BattleScreen.loot = arr5;
            }
            break;
        case 30:
            // Ends at 15. Frames 6 to 14 have no steps.
            this.sceneLength = 15;
            this.showSpeechFor(1, 1, this.actors[0], false);
            this.showNoticeAt(3, "\u83b7\u5f97\u5b9d\u7269\u67f4\u80e1\u8349");
            if (this.sceneFrame == 5) {
                ItemUtil.addToFreeSlot(new byte[]{1, 4}, ItemUtil.treasureBag);
            }
            break;
        case 31:
            // A single speech. The end at frame 2 moves to chapter 11 with 16 as the chapter left.
            this.sceneLength = 2;
            this.showSpeechFor(1, 20, this.npcs[0], false);
            break;
        case 32:
            // Same shape as scene 17 but with npcs[0], and the lead first faces direction 2.
            this.sceneLength = 26;
            Player2.moveSpeed = 2;
            this.assignOrder(1, 0, 0, 0, 2);
            this.placeUnitAt(2, this.npcs[0], this.actors[0].x, this.actors[0].y - 4, 0);
            this.issueOrder(2, 12, 2, 0, 1, 0);
            this.assignOrder(12, 2, 0, 0, 2);
            this.showSpeechFor(13, 0, this.npcs[0], false);
            this.issueOrder(14, 24, 2, 0, 1, 1);
            this.assignOrder(24, 2, 0, 0, 1);
            this.placeUnitAt(24, this.npcs[0], -100, -100, 3);
            break;
        case 33:
            // 100 is never reached: the battle on frame 65 resets sceneFrame through
            // startStoryBattle.
            this.sceneLength = 100;
            Player2.moveSpeed = 2;
            this.assignOrder(1, 0, 0, 0, 2);
            this.showSpeechFor(2, 1, this.actors[0], false);
            if (this.sceneFrame == 5) {
                // Sets stageObjects[0] to stageObjects[4] in a single frame, where event 20 spreads
                // its rows over eight frames.
                for (int i = 0; i < 5; ++i) {
                    TileMap.stageObjects[i][3] = 1;
                }
            }
            this.showSpeechFor(15, 2, this.npcs[0], false);
            this.showSpeechFor(16, 3, this.npcs[2], false);
            // Runs for 19 frames, 20 through 38. The seventh argument is (sceneFrame - 20) * 20,
            // going 0, 20, ... up to 360 at frame 38.
            if (this.sceneFrame >= 20 && this.sceneFrame <= 38) {
                SpriteDrawer.addShape((byte) 2, TileMap.cameraX - 200 + TileMap.screenWidth / 2, TileMap.cameraY - 200 + TileMap.screenHeight / 2, 400, 400, 0, (this.sceneFrame - 20) * 20, true, 20, 0, 4000);
            }
            if (this.sceneFrame >= 38 && this.sceneFrame <= 40) {
                // The fill extends 50 pixels past each screen edge. It is drawn on frames 38 to
                // 40, and everyone is repositioned beneath it on frame 39.
                SpriteDrawer.addRectShape((byte) 1, TileMap.cameraX - 50, TileMap.cameraY - 50, TileMap.screenWidth + 100, TileMap.screenHeight + 100, true, 20, 0, 4000);
                if (this.sceneFrame == 39) {
                    this.actors[0].x = 424;
                    this.actors[0].y = 342;
                    // Actor 0, npcs[0] and npcs[1] face up (direction 0), and npcs[2] through
                    // npcs[6] face down (direction 1).
                    this.actors[0].direction = 0;
                    this.npcs[0].direction = 0;
                    this.npcs[1].direction = 0;
                    this.npcs[0].x = 416;
                    this.npcs[0].y = 368;
                    this.npcs[1].x = 432;
                    this.npcs[1].y = 368;
                    this.npcs[2].x = 424;
                    this.npcs[2].y = 304;
                    this.npcs[3].x = 408;
                    this.npcs[3].y = 304;
                    this.npcs[4].x = 440;
                    this.npcs[4].y = 304;
                    this.npcs[5].x = 456;
                    this.npcs[5].y = 304;
                    this.npcs[6].x = 392;
                    this.npcs[6].y = 304;
                    this.npcs[6].direction = 1;
                    this.npcs[5].direction = 1;
                    this.npcs[4].direction = 1;
                    this.npcs[3].direction = 1;
                    this.npcs[2].direction = 1;
                }
            }
            this.showSpeechFor(41, 4, this.npcs[2], false);
            this.showSpeechFor(42, 5, this.npcs[1], false);
            // The transition starts at frame 43 (step 0), and the battle comes on frame 65 (step
            // 22).
            this.drawBattleTransition(this.sceneFrame - 43);
            if (this.sceneFrame == 65) {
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
                BattleScreen.enemySpecs = arr4;
                this.startStoryBattle();
                // The third enemy gives 0 exp, so it adds nothing to the share in settleBattle.
                this.configureEnemy(0, 1, 180, 45, 90, 20, 60, 600, 3000, 2000, "\u97e9\u5b58\u4fdd");
                this.configureEnemy(1, 0, 250, 70, 85, 15, 45, 800, 3000, 1000, "\u5468\u6602");
                this.configureEnemy(2, 2, 120, 30, 75, 10, 30, 400, 6000, 0, "\u7ae5\u8d2f");
                this.setEnemySkills(0, 20, 21, 22);
                this.setEnemySkills(1, 17, 18, 19);
                this.setEnemySkills(2, 3, 7, 15);
                final byte[][] arr5 = new byte[3][];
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
                BattleScreen.loot = arr5;
            }
            break;
        case 34:
            // Ends at frame 3 and moves to chapter 0, recording 11 as the chapter left.
            this.sceneLength = 3;
            this.showSpeechFor(1, 6, this.npcs[1], false);
            this.showSpeechFor(2, 7, this.actors[1], false);
            break;
        case 35:
            // The last text is on frame 3. The end at 4 sets battleOver.
            this.sceneLength = 4;
            this.showSpeechFor(1, 43, this.npcs[0], false);
            this.showSpeechFor(2, 44, this.npcs[1], false);
            this.showTextAt(3, 45, "\u63d0\u793a", false);
            break;
        }
        // Scene finished: restore normal speed and hand over to the next level or game state.
        if (this.sceneFrame >= this.sceneLength) {
            // Restores the normal map speed before any chapter or state change.
            Player2.moveSpeed = 4;
            this.eventRunning = false;
            // sceneFrame is reset before the level or state change, so the next scene starts
            // counting from 1.
            this.sceneFrame = 0;
            switch (event) {
            case 0: {
                // Each changeChapter call syncs heroRecords and sets GameCanvas state 15. Scenes
                // not listed fall back to state 7.
                changeChapter((byte) 1, (byte) 0);
                break;
            }
            case 6: {
                changeChapter((byte) 2, (byte) 1);
                break;
            }
            case 12:
            case 22: {
                changeChapter((byte) 0, (byte) 1);
                break;
            }
            case 31: {
                changeChapter((byte) 11, (byte) 16);
                break;
            }
            case 13:
            case 23: {
                changeChapter((byte) 1, (byte) 0);
                break;
            }
            case 34: {
                changeChapter((byte) 0, (byte) 11);
                break;
            }
            case 35: {
                // The only ending that sets battleOver.
                GameCanvas.setState((byte) 15);
                BattleScreen.battleOver = true;
                break;
            }
            default: {
                // Scenes without a listed destination return to state 7, the state in which
                // findTalkTarget and the encounter count run.
                GameCanvas.setState((byte) 7);
                break;
            }
            }
        }
    }

    // direction: 0 up, 1 down, 2 left, 3 right
    public final boolean findTalkTarget() {
        // Probes one point in the facing direction: up (x+8, y-10), down
        // (x+8, y+2), left (x-2, y-4), right (x+18,
        // y-4). This runs only in state 7 with the lead actor in state 0. A result of -1
        // from findNpcAt means nothing was found.
        if (GameCanvas.state == 7 && this.actors[partyOrder[0]].state == 0) {
            switch (this.actors[partyOrder[0]].direction) {
                case 0:
                    if (findNpcAt(this.actors[partyOrder[0]].x + 8,
                            this.actors[partyOrder[0]].y - 8 - 2) != -1) {
                        // findNpcAt is called again for the same point, so a hit costs two scans
                        // of the NPC array. The index is narrowed to a byte.
                        this.talkTarget = (byte) findNpcAt(
                                this.actors[partyOrder[0]].x + 8,
                                this.actors[partyOrder[0]].y - 8 - 2);
                        // Returns at the first probe that hits, and only the facing direction is
                        // probed.
                        return true;
                    }
                    break;
                case 1:
                    if (findNpcAt(this.actors[partyOrder[0]].x + 8,
                            this.actors[partyOrder[0]].y + 2) != -1) {
                        this.talkTarget = (byte) findNpcAt(
                                this.actors[partyOrder[0]].x + 8,
                                this.actors[partyOrder[0]].y + 2);
                        return true;
                    }
                    break;
                case 2:
                    if (findNpcAt(this.actors[partyOrder[0]].x - 2,
                            this.actors[partyOrder[0]].y - 4) != -1) {
                        this.talkTarget = (byte) findNpcAt(this.actors[partyOrder[0]].x - 2,
                                this.actors[partyOrder[0]].y - 4);
                        return true;
                    }
                    break;
                case 3:
                    if (findNpcAt(
                            this.actors[partyOrder[0]].x + 16 + 2,
                            this.actors[partyOrder[0]].y - 4) != -1) {
                        this.talkTarget = (byte) findNpcAt(
                                this.actors[partyOrder[0]].x + 16 + 2,
                                this.actors[partyOrder[0]].y - 4);
                        return true;
                    }
                    break;
            }
        }
        // Also reached when the direction is outside 0 to 3, or when the state checks fail.
        // talkTarget is then left unchanged here.
        return false;
    }

    public final boolean findChest() {
        // Uses the same probe points as findTalkTarget, but looks them up with findChestAt into
        // chestIndex and skips the state 7 check.
        if (this.actors[partyOrder[0]].state == 0) {
            switch (this.actors[partyOrder[0]].direction) {
                case 0:
                    if (findChestAt(this.actors[partyOrder[0]].x + 8,
                            this.actors[partyOrder[0]].y - 8 - 2) != -1) {
                        // The found chest index is stored as a byte for the caller to use.
                        this.chestIndex = (byte) findChestAt(
                                this.actors[partyOrder[0]].x + 8,
                                this.actors[partyOrder[0]].y - 8 - 2);
                        return true;
                    }
                    break;
                case 1:
                    if (findChestAt(this.actors[partyOrder[0]].x + 8,
                            this.actors[partyOrder[0]].y + 2) != -1) {
                        this.chestIndex = (byte) findChestAt(
                                this.actors[partyOrder[0]].x + 8,
                                this.actors[partyOrder[0]].y + 2);
                        return true;
                    }
                    break;
                case 2:
                    if (findChestAt(this.actors[partyOrder[0]].x - 2,
                            this.actors[partyOrder[0]].y - 4) != -1) {
                        this.chestIndex = (byte) findChestAt(this.actors[partyOrder[0]].x - 2,
                                this.actors[partyOrder[0]].y - 4);
                        return true;
                    }
                    break;
                case 3:
                    if (findChestAt(
                            this.actors[partyOrder[0]].x + 16 + 2,
                            this.actors[partyOrder[0]].y - 4) != -1) {
                        this.chestIndex = (byte) findChestAt(
                                this.actors[partyOrder[0]].x + 16 + 2,
                                this.actors[partyOrder[0]].y - 4);
                        return true;
                    }
                    break;
            }
        }
        // chestIndex keeps its old value on a miss.
        return false;
    }

    public final void render(Graphics graphics) {
        // The map is drawn first, then units, banner, talk marker and effects.
        this.stage.render(graphics);
        if (this.actors != null) {
            // Only actors[0] is drawn on the map, whatever partyOrder holds.
            this.actors[0].draw();
        }
        if (this.npcs != null) {
            int i;
            // marker bobbing above npcs whose data slot 5 is set
            for (i = 0; i < this.npcs.length; i++) {
                this.npcs[i].draw();
                if (npcData[i][5] != 0) {
                    // Six bob offsets of 0 to 3 pixels, picked by frameCount % 6, so the marker
                    // rises and falls over six frames.
                    byte[] bob = {0, 1, 2, 3, 2, 1};
                    // Image 145 is drawn 32 pixels above the NPC plus the bob. Its depth argument
                    // is the NPC's y plus 30.
                    SpriteDrawer.addImage(145, this.npcs[i].x + 4,
                            this.npcs[i].y - 32 + bob[GameCanvas.frameCount % 6],
                            36,
                            (byte) 0, this.npcs[i].y + 30);
                }
            }
        }
        int cameraX = TileMap.cameraX;
        int cameraY = TileMap.cameraY;
        if (this.showBanner) {
            // vertical offsets of the sliding title banner, one per frame
            byte[] offsets = {-30, -24, -20, -16, -12, -8, -4,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    -4, -8, -12, -16, -20, -24, -30};
            // The panel is 20 pixels per title character plus 4: a four-character title gives an
            // 84-pixel panel.
            byte length = (byte) this.stage.title.length();
            // offsets[bannerFrame] shifts the panel vertically: -30 at the start and end, 0 while
            // resting.
            GameCanvas.drawPanel(cameraX + 2, cameraY + 2 + offsets[this.bannerFrame], length * 20 + 4, 24,
                    true, 7955016, 4000);
            SpriteDrawer.addTextLines((byte) 4, this.stage.title,
                    cameraX + 2 + (length * 20 + 4) / 2,
                    cameraY + 4 + 10 + offsets[this.bannerFrame],
                    33, 0, 16777215, 4000);
            // offsets holds 34 entries: 7 sliding in, 20 at rest and 7 sliding out. After the last
            // one, bannerFrame wraps to 0 and showBanner is cleared, so the banner plays once per
            // setting of showBanner.
            if (++this.bannerFrame >= offsets.length) {
                this.bannerFrame = 0;
                this.showBanner = false;
            }
        }
        // This runs every frame, so talkTarget follows the probe and falls back to -1 when
        // nothing is found. The marker uses it directly as an index into npcs.
        if (findTalkTarget()) {
            // Image 6 is drawn 30 pixels above the NPC found by the probe.
            SpriteDrawer.addImage(6, this.npcs[this.talkTarget].x + 1,
                    this.npcs[this.talkTarget].y - 30,
                    36, (byte) 0, this.npcs[this.talkTarget].y + 30);
        } else {
            this.talkTarget = -1;
        }
        drawEffects(graphics);
        // Runs after all drawing calls for this frame.
        Player2.clearInstances();
    }

    public final boolean collidesWithPlayer(int x, int y, int width, int height) {
        // The player's footprint is 16 wide and 8 tall at x, y. The caller's
        // four values follow in the same order as the player's.
        return SpriteDrawer.rectsIntersect(this.actors[partyOrder[0]].x,
                this.actors[partyOrder[0]].y, 16,
                8, x, y, width,
                height);
    }

    public final void syncHeroRecords() {
        // Both arrays are reallocated on every call, replacing their earlier contents. Their first
        // dimension is 3, so heroRecords may have at most 3 rows. actors needs at least as many
        // entries, each with equipment of at least 4x5 and skills of at least 6x4.
        savedEquipment = (new byte[3][4][5]);
        savedSkills = (new byte[3][6][4]);
        for (int i = 0; i < heroRecords.length; i++) {
            // Row i is tied to actors[i], so heroRecords is indexed by actor id, not party
            // position.
            heroRecords[i][2] = actors[i].level;
            heroRecords[i][3] = actors[i].side;
            heroRecords[i][4] = actors[i].hp;
            heroRecords[i][5] = actors[i].energy;
            heroRecords[i][6] = actors[i].experience;
            for (int i3 = 0; i3 < 4; i3++) {
                for (int i4 = 0; i4 < 5; i4++) {
                    // Values are copied element by element, so later changes to actors do not
                    // alter the snapshot.
                    savedEquipment[i][i3][i4] = actors[i].equipment[i3][i4];
                }
            }
            for (int i3 = 0; i3 < 6; i3++) {
                for (int i4 = 0; i4 < 4; i4++) {
                    savedSkills[i][i3][i4] = actors[i].skills[i3][i4];
                }
            }
        }
    }

    private void changeChapter(byte to, byte from) {
        // This resets actors[selectedMember], which need not be the lead actor at partyOrder[0].
        this.actors[selectedMember].state = 0;
        syncHeroRecords();
        // Sets the same GameCanvas state 15 that scene 35 uses.
        GameCanvas.setState((byte) 15);
        this.placeAtEntrance = true;
        // Leaving chapter 3 through the exit to 4 stores chapter 4 and fromChapter 3.
        this.chapter = to;
        this.fromChapter = from;
    }

    public final void update() {
        // Stage logic runs before the scene step and unit updates of this frame.
        LevelScript.updateStage();
        if (this.eventRunning) {
            // The scene runs before NPC and lead updates, so orders it issues take effect in the
            // same frame.
            runEvent(this.eventId);
        }
        updateNpcs();
        updateLead();
        if (!this.cameraFixed) {
            // The scroll target is 8 pixels right of focusX, the middle of the 16-wide footprint,
            // and 4 above focusY. Scrolling is skipped while cameraFixed is set.
            this.stage.scrollTo(this.actors[partyOrder[0]].focusX + 8,
                    this.actors[partyOrder[0]].focusY - 4);
        }

        // exits of each map: entering an area loads the next map
        switch (this.chapter) {
            // These checks are independent ifs, not else-ifs, and chapter was read once at the
            // switch. If one frame overlaps two exit areas, the later changeChapter call decides
            // the destination. The second argument is always the chapter being left.
            case 1:
                // Each exit is a rectangle given as x, y, width, height and tested against the
                // 16x8 player box.
                if (collidesWithPlayer(128, 32, 32, 32)) {
                    // In chapters 1, 2 and 3, entrance records which of two exits to the same map
                    // was taken: 0 for the first, 1 for the second.
                    this.entrance = 0;
                    changeChapter((byte) 3, (byte) 1);
                }
                if (collidesWithPlayer(112, 320, 48, 8)) {
                    this.entrance = 1;
                    changeChapter((byte) 3, (byte) 1);
                }
                break;
            case 2:
                if (collidesWithPlayer(288, 32, 64, 32)) {
                    this.entrance = 0;
                    changeChapter((byte) 3, (byte) 2);
                }
                if (collidesWithPlayer(304, 784, 64, 4)) {
                    this.entrance = 1;
                    changeChapter((byte) 3, (byte) 2);
                }
                break;
            case 3:
                if (collidesWithPlayer(96, 520, 32, 8)) {
                    this.entrance = 0;
                    changeChapter((byte) 2, (byte) 3);
                }
                if (collidesWithPlayer(96, 544, 32, 8)) {
                    this.entrance = 1;
                    changeChapter((byte) 2, (byte) 3);
                }
                if (collidesWithPlayer(112, 186, 32, 8)) {
                    this.entrance = 0;
                    changeChapter((byte) 1, (byte) 3);
                }
                if (collidesWithPlayer(112, 208, 32, 8)) {
                    this.entrance = 1;
                    changeChapter((byte) 1, (byte) 3);
                }

                if (collidesWithPlayer(464, 696, 32, 8)) {
                    changeChapter((byte) 4, (byte) 3);
                }
                if (collidesWithPlayer(352, 176, 8, 32)) {
                    changeChapter((byte) 7, (byte) 3);
                }
                if (collidesWithPlayer(464, 32, 32, 8)) {
                    changeChapter((byte) 10, (byte) 3);
                }
                if (collidesWithPlayer(464, 144, 32, 32)) {
                    changeChapter((byte) 11, (byte) 3);
                }
                // This exit only works once LevelScript flag 23 is set to 1.
                if (collidesWithPlayer(192, 32, 32, 8) && LevelScript.flags[23] == 1) {
                    changeChapter((byte) 12, (byte) 3);
                }
                break;
            case 4:
                if (collidesWithPlayer(352, 32, 32, 32)) {
                    changeChapter((byte) 3, (byte) 4);
                }
                if (collidesWithPlayer(0, 400, 8, 32)) {
                    changeChapter((byte) 5, (byte) 4);
                }
                break;
            case 5:
                if (collidesWithPlayer(552, 80, 8, 32)) {
                    changeChapter((byte) 4, (byte) 5);
                }
                if (collidesWithPlayer(0, 80, 8, 32)) {
                    changeChapter((byte) 6, (byte) 5);
                }
                break;
            case 6:
                if (collidesWithPlayer(424, 96, 8, 32)) {
                    changeChapter((byte) 5, (byte) 6);
                }
                if (collidesWithPlayer(48, 32, 32, 32)) {
                    changeChapter((byte) 3, (byte) 6);
                }
                break;
            case 7:
                if (collidesWithPlayer(32, 64, 16, 16)) {
                    changeChapter((byte) 3, (byte) 7);
                }
                if (collidesWithPlayer(400, 96, 16, 16)) {
                    changeChapter((byte) 8, (byte) 7);
                }
                break;
            case 8:
                if (collidesWithPlayer(528, 144, 16, 16)) {
                    changeChapter((byte) 7, (byte) 8);
                }
                if (collidesWithPlayer(240, 624, 32, 8)) {
                    changeChapter((byte) 9, (byte) 8);
                }
                break;
            case 9:
                if (collidesWithPlayer(304, 32, 32, 16)) {
                    changeChapter((byte) 8, (byte) 9);
                }
                if (collidesWithPlayer(304, 384, 16, 16)) {
                    changeChapter((byte) 3, (byte) 9);
                }
                break;
            case 10:
                if (collidesWithPlayer(368, 704, 64, 8)) {
                    changeChapter((byte) 3, (byte) 10);
                }
                break;
            case 11:
                if (collidesWithPlayer(384, 32, 32, 32)) {
                    changeChapter((byte) 3, (byte) 11);
                }
                break;
            case 12:
                if (collidesWithPlayer(320, 400, 48, 8)) {
                    changeChapter((byte) 3, (byte) 12);
                }
                if (collidesWithPlayer(0, 368, 8, 32)) {
                    changeChapter((byte) 13, (byte) 12);
                }
                break;
            case 13:
                if (collidesWithPlayer(32, 32, 48, 16)) {
                    changeChapter((byte) 14, (byte) 13);
                }
                if (collidesWithPlayer(600, 128, 8, 32)) {
                    changeChapter((byte) 12, (byte) 13);
                }
                break;
            case 14:
                if (collidesWithPlayer(536, 384, 8, 32)) {
                    changeChapter((byte) 15, (byte) 14);
                }
                if (collidesWithPlayer(48, 512, 48, 8)) {
                    changeChapter((byte) 13, (byte) 14);
                }
                break;
            case 15:
                if (collidesWithPlayer(0, 80, 8, 48)) {
                    changeChapter((byte) 14, (byte) 15);
                }
                if (collidesWithPlayer(64, 384, 16, 32)) {
                    changeChapter((byte) 16, (byte) 15);
                }
                // Map 15 has two exits gated by flags, 25 for map 17 and 28 for map 19.
                if (collidesWithPlayer(176, 64, 32, 32) && LevelScript.flags[25] == 1) {
                    changeChapter((byte) 17, (byte) 15);
                }
                if (collidesWithPlayer(384, 64, 16, 16) && LevelScript.flags[28] == 1) {
                    changeChapter((byte) 19, (byte) 15);
                }
                break;
            case 16:
                if (collidesWithPlayer(536, 208, 8, 32)) {
                    changeChapter((byte) 15, (byte) 16);
                }
                break;
            case 17:
                if (collidesWithPlayer(472, 464, 8, 16)) {
                    changeChapter((byte) 15, (byte) 17);
                }
                if (collidesWithPlayer(208, 32, 32, 32)) {
                    changeChapter((byte) 18, (byte) 17);
                }
                break;
            case 18:
                if (collidesWithPlayer(160, 32, 32, 32)) {
                    changeChapter((byte) 15, (byte) 18);
                }
                if (collidesWithPlayer(128, 560, 32, 8)) {
                    changeChapter((byte) 17, (byte) 18);
                }
                break;
            case 19:
                if (collidesWithPlayer(128, 160, 16, 16)) {
                    changeChapter((byte) 15, (byte) 19);
                }
                if (collidesWithPlayer(248, 256, 8, 16)) {
                    changeChapter((byte) 20, (byte) 19);
                }
                break;
            case 20:
                if (collidesWithPlayer(160, 352, 16, 16)) {
                    changeChapter((byte) 21, (byte) 20);
                }
                if (collidesWithPlayer(0, 240, 8, 16)) {
                    changeChapter((byte) 19, (byte) 20);
                }
                if (collidesWithPlayer(128, 32, 16, 16)) {
                    changeChapter((byte) 22, (byte) 20);
                }
                break;
            case 21:
                if (collidesWithPlayer(336, 320, 16, 16)) {
                    changeChapter((byte) 23, (byte) 21);
                }
                if (collidesWithPlayer(48, 144, 16, 16)) {
                    changeChapter((byte) 20, (byte) 21);
                }
                break;
            case 22:
                if (collidesWithPlayer(128, 320, 16, 16)) {
                    changeChapter((byte) 20, (byte) 22);
                }
                break;
            case 23:
                if (collidesWithPlayer(128, 128, 16, 16)) {
                    changeChapter((byte) 15, (byte) 23);
                }
                if (collidesWithPlayer(128, 320, 16, 16)) {
                    changeChapter((byte) 21, (byte) 23);
                }
                break;
        }
        // Shake and camera clamping run every map frame, after scrolling.
        updateShake();
        // The idle timer is skipped while eventRunning, during status 7, before enemyTypes is set,
        // or while encountersPaused.
        if (!this.eventRunning && !hasTreasure((byte) 7) && this.enemyTypes != null && !this.encountersPaused) {
            // Only frames in state 7 with the lead actor in state 1 count toward the reset. Time
            // spent in any other state leaves encounterSteps unchanged.
            if (GameCanvas.state == 7 && !this.eventRunning && this.actors[partyOrder[0]].state == 1) {
                this.encounterSteps++;
            }
            // encounterThreshold starts at 0, so the first pass through here resets the lead actor
            // at once. After that, each wait is 40 to 50 frames (baseEncounterSteps plus 0..10).
            // The test also runs on frames when encounterSteps did not grow.
            if (this.encounterSteps >= encounterThreshold) {
                // The lead is stopped before the state change. pointerFrame restarts so the battle
                // pointer animation begins at its first frame.
                this.actors[partyOrder[0]].setState((byte) 0);
                GameCanvas.setState((byte) 23);
                this.pointerFrame = 0;
                this.encounterSteps = 0;
                // Example: if randomInt(10) returns 7, the next trigger needs 47 counted frames.
                this.encounterThreshold = (short) (baseEncounterSteps + randomInt(10));
            }
        }
    }

    public final void showDialogue(int messageId, String speaker, boolean ending) {
        // The message counters are reset before the state changes.
        GameCanvas.frame = 0;
        GameCanvas.firstLine = 0;
        // ending selects state 24 instead of 10. frame and firstLine are reset so the message
        // starts from its first line. messageId is narrowed to a short.
        GameCanvas.state = (byte) (ending ? 24 : 10);
        // Both the speaker name and the message id are stored in static GameCanvas fields, so only
        // one dialogue can be pending at a time.
        GameCanvas.speakerName = speaker;
        GameCanvas.messageId = (short) messageId;
    }

    /**
     * Shakes the camera vertically while shakeTimer counts down, then clamps it to the map.
     */
    private void updateShake() {
        if (shakeTimer > 0) {
            // Pre-decrement: from 3 the values are 2 (+2), 1 (-2) and 0 (+2), so the camera ends 2
            // pixels lower than where it started.
            if (--shakeTimer % 2 == 0) {
                TileMap.cameraY = (short) (TileMap.cameraY + 2);
            } else {
                TileMap.cameraY = (short) (TileMap.cameraY - 2);
            }
        }
        // Clamps cameraY to the range from 0 to map height in pixels minus screen height. When the
        // map is shorter than the screen, the upper bound is negative and wins.
        TileMap.cameraY = (short) Math.min(
                TileMap.cameraY = (short) Math.max(TileMap.cameraY, 0),
                this.stage.mapSize[1]
                        * TileMap.tileHeight
                        - TileMap.screenHeight);
    }

    public static int randomInt(int max) {
        // The result is 0 to max inclusive: randomInt(100) has 101 outcomes, and randomInt(0) is
        // always 0.
        return Math.abs(random.nextInt()) % (max + 1);
    }

    /**
     * Runs one loading step per call and advances loadStep by one afterwards, so only every fifth
     * call does work and the values in between pass straight through. At 40 it returns true
     * without advancing, so further calls keep returning true until loadStep is reset from outside.
     */
    public final boolean advance()//---分步加载场景，完成时返回true---
    {
        switch (loadStep) {
            case 1:
                // Step 1 resets the camera and the scene, camera and encounter flags.
                TileMap.resetCamera(0, 0);
                eventRunning = false;
                cameraFixed = false;
                encountersPaused = false;
                break;
            case 5:
                // Step 5 resets scroll speed, scene frame, escape lock, walk speed and the frame
                // counter that render's bob uses.
                TileMap.scrollSpeed = 10;
                sceneFrame = 0;
                noEscape = false;
                Player2.moveSpeed = 4;
                GameCanvas.frameCount = 0;
                break;
            case 10:
                // References to the previous map are dropped before System.gc() and loadDialogue,
                // so the old arrays can be collected before the new map data is allocated.
                enemies = null;
                enemySpecs = null;
                npcData = null;
                npcs = null;
                activeEffects.removeAllElements();
                System.gc();
                // Dialogue for the new chapter is loaded after the old references are dropped.
                GameCanvas.loadDialogue(chapter);
                // The cast is needed because byte plus int gives an int. With baseEncounterSteps
                // 40, the count is 40 plus whatever randomInt(10) returns.
                encounterThreshold = (short) (baseEncounterSteps + randomInt(10));
                break;
            case 15:
                // Empty keep lists, so every cached sprite and map image is released before the
                // new map loads.
                SpriteDrawer.releaseImagesExcept(new int[0]);
                SpriteDrawer.releaseMapImagesExcept(new int[0]);
                System.gc();
                break;
            case 20:
            {
                npcData = null;
                //---按地图与剧情进度设置NPC---
                switch (chapter) {
                    case 0:
                        if (LevelScript.flags[0] != 1) {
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
                        if (LevelScript.flags[6] == 1) {
                            // Chained assignment parks npcs 0 and 6 at (-100, -100). The flag
                            // checks run in order, so a later flag can undo an earlier one.
                            npcData[0][0] = npcData[0][1] = npcData[6][0] = npcData[6][1] = -100;
                            npcData[0][5] = 0;
                            npcData[2][4] = 16;
                        }
                        if (LevelScript.flags[11] == 1) {
                            npcData[5][0] = npcData[5][1] = npcData[3][0] = npcData[3][1]
                                    = npcData[4][0] = npcData[4][1] = -100;
                            npcData[5][7] = npcData[6][7] = 0;
                        }
                        if (LevelScript.flags[13] == 1) {
                            // Flag 13 puts row 0 back at its starting spot after flag 6 parked it,
                            // because this check comes later.
                            npcData[0][0] = 136;
                            npcData[0][1] = 120;
                            npcData[0][4] = 27;
                            npcData[0][5] = 0;
                        }
                        if (LevelScript.flags[15] == 1) {
                            npcData[0][4] = 29;
                            npcData[0][5] = 16;
                            npcData[0][6] = 16;
                        }
                        if (LevelScript.flags[16] == 1) {
                            npcData[0][5] = 0;
                            npcData[0][6] = 0;
                            npcData[7][0] = npcData[7][1] = -100;
                        }
                        if (LevelScript.flags[21] == 1) {
                            npcData[0][5] = 22;
                            npcData[0][6] = 22;
                        }
                        // Flag 23 is checked last, so its column 4 value of 32 replaces the 27 or
                        // 29 set by flags 13 and 15.
                        if (LevelScript.flags[23] == 1) {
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
                        if (LevelScript.flags[7] == 1) {
                            npcData[0][0] = npcData[0][1] = -100;
                        }
                        // Flag 8 moves the NPCs at rows 0, 7, 8 and 9. Flag 11, checked later,
                        // parks row 0 again.
                        if (LevelScript.flags[8] == 1) {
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
                        if (LevelScript.flags[7] == 1) {
                            npcData[1][0] = -100;
                            npcData[1][1] = -100;
                        }
                        if (LevelScript.flags[10] == 1) {
                            npcData[0][5] = 11;
                        }
                        if (LevelScript.flags[11] == 1) {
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
                        // The first NPC appears only while flag 8 is set and flag 10 is not.
                        if (LevelScript.flags[10] != 1 && LevelScript.flags[8] == 1) {
                            npcData[0][0] = 48;
                            npcData[0][1] = 80;
                        }
                        break;
                    case 9:
                        npcData = new short[][]{
                                {-100, -100, 2, 0, 0, 0, 0, 0},
                                {-100, -100, 1, 0, 0, 0, 0, 0},
                                {-100, -100, 46, 0, 0, 0, 0, 0}};
                        // Row 2 is placed only between flags 13 and 15; otherwise it stays parked.
                        if (LevelScript.flags[13] == 1 && LevelScript.flags[15] != 1) {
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
                        if (LevelScript.flags[21] == 1) {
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
                        // Each later flag check can overwrite the columns set by an earlier one.
                        // Flag 31 clears the values that flag 30 set.
                        if (LevelScript.flags[24] == 1 && LevelScript.flags[25] != 1) {
                            npcData[1][5] = 25;
                            npcData[1][6] = 25;
                        }
                        if (LevelScript.flags[30] == 1 && LevelScript.flags[31] != 1) {
                            npcData[0][5] = 31;
                            npcData[0][6] = 31;
                        }
                        if (LevelScript.flags[31] == 1) {
                            npcData[0][5] = 0;
                            npcData[0][6] = 0;
                        }
                        break;
                    case 18:
                        npcData = new short[][]{
                                {168, 144, 47, 0, 0, 0, 0, 0}};
                        npcNames = new String[]{"\u864e"};
                        if (LevelScript.flags[27] == 1) {
                            npcData[0][0] = npcData[0][1] = -100;
                        }
                        break;
                    case 23:
                        npcData = new short[][]{
                                {128, 208, 43, 0, 0, 0, 0, 0}};
                        npcNames = new String[]{"\u5996\u9053"};
                        if (LevelScript.flags[30] == 1) {
                            npcData[0][0] = npcData[0][1] = -100;
                        }
                        break;
                    default:
                        break;
                }
                //---这部分代码是加载NPC数据数组到NPC对象数组---
                if (npcData != null) {
                    // One Player2 per row, built from row i and name i. A chapter without a case
                    // leaves npcs null, because case 10 cleared it.
                    npcs = new Player2[npcData.length];
                    for (int i = 0; i < npcData.length; i++) {
                        // NPCs are built fresh for each load, so earlier NPC positions are not
                        // carried over.
                        npcs[i] = new Player2(this);
                        // npcNames must have at least as many entries as npcData has rows, or the
                        // lookup throws.
                        npcs[i].load(npcData[i], npcNames[i]);
                    }
                } else System.out.println("Load npc Data Fail");
                System.gc();
                break;
            }
            case 25:
            {
                // The party is rebuilt from heroRecords only when loading was entered from
                // GameCanvas state 2 or 13. In any other state, the existing actors array is reused
                // and must already hold a Player2 for every index in partyOrder.
                if (GameCanvas.backState == 2 || GameCanvas.backState == 13) {
                    if (heroRecords != null) {
                        // One actor per heroRecords row, so actor indices match heroRecords rows.
                        actors = new Player2[heroRecords.length];
                        for (int i = 0; i < heroRecords.length; i++) {
                            actors[i] = new Player2(this);
                            actors[i].restore(heroRecords[i]);
                        }
                    } else System.out.println("Load rolePlay Data Fail");
                }
                // Only the first partySize entries of partyOrder are prepared. After reset() this
                // is role 0 alone.
                for (int i = 0; i < partySize; i++) {
                    // Only active members are respawned. Inactive actors keep their earlier state.
                    actors[partyOrder[i]].respawn();
                }
                //---按来源地图与入口放置主角---
                if (placeAtEntrance) {
                    switch (chapter) {
                        case 0:
                            if (LevelScript.flags[0] != 1) {
                                // Before flag 0 the lead starts at y -100. Scene 0 later places
                                // the lead at (124, 244).
                                setSavedPosition(124, -100, 0);
                                break;
                            }
                            setSavedPosition(128, 192, 0);
                            break;
                        case 1:
                            if (fromChapter == 3) {
                                // Only entrances 0 and 1 are handled. Any other value leaves the
                                // previous saved position.
                                if (entrance == 0) setSavedPosition(136, 48, 1);
                                if (entrance == 1) setSavedPosition(136, 304, 0);
                            }
                            if (fromChapter == 0) setSavedPosition(136, 176, 0);
                            break;
                        case 2:
                            if (fromChapter == 3) {
                                if (entrance == 0) setSavedPosition(312, 64, 1);
                                if (entrance == 1) setSavedPosition(328, 752, 0);
                            }
                            if (fromChapter == 1) setSavedPosition(312, 144, 0);
                            break;
                        case 3:
                            if (fromChapter == 2) {
                                if (entrance == 0) setSavedPosition(104, 496, 0);
                                if (entrance == 1) setSavedPosition(104, 560, 1);
                            }
                            if (fromChapter == 1) {
                                if (entrance == 0) setSavedPosition(120, 160, 0);
                                if (entrance == 1) setSavedPosition(120, 224, 1);
                            }
                            // Maps 4 and 6 lead to the same spot on map 3, and so do maps 7 and 9.
                            if (fromChapter == 4 || fromChapter == 6) setSavedPosition(472, 672, 0);
                            if (fromChapter == 7 || fromChapter == 9) setSavedPosition(320, 160, 2);
                            if (fromChapter == 10) setSavedPosition(472, 48, 1);
                            if (fromChapter == 11) setSavedPosition(472, 96, 0);
                            if (fromChapter == 12) setSavedPosition(200, 48, 1);
                            break;
                        case 4:
                            if (fromChapter == 3) setSavedPosition(360, 48, 1);
                            if (fromChapter == 5) setSavedPosition(16, 384, 3);
                            break;
                        case 5:
                            if (fromChapter == 4) setSavedPosition(528, 64, 2);
                            if (fromChapter == 6) setSavedPosition(16, 64, 3);
                            break;
                        case 6:
                            setSavedPosition(400, 80, 2);
                            break;
                        case 7:
                            if (fromChapter == 3) setSavedPosition(32, 80, 1);
                            if (fromChapter == 8) setSavedPosition(400, 112, 1);
                            break;
                        case 8:
                            if (fromChapter == 7) setSavedPosition(528, 160, 1);
                            if (fromChapter == 9) setSavedPosition(248, 608, 0);
                            break;
                        case 9:
                            setSavedPosition(312, 48, 1);
                            break;
                        case 10:
                            setSavedPosition(392, 688, 0);
                            break;
                        case 11:
                            if (fromChapter == 3) setSavedPosition(392, 48, 1);
                            if (fromChapter == 16) setSavedPosition(544, 240, 2);
                            break;
                        case 12:
                            if (fromChapter == 3) {
                                setSavedPosition(336, 384, 0);
                                break;
                            }
                            setSavedPosition(16, 352, 3);
                            break;
                        case 13:
                            if (fromChapter == 12) {
                                setSavedPosition(576, 112, 2);
                                break;
                            }
                            setSavedPosition(48, 48, 1);
                            break;
                        case 14:
                            if (fromChapter == 13) {
                                setSavedPosition(64, 496, 0);
                                break;
                            }
                            setSavedPosition(512, 368, 2);
                            break;
                        case 15:
                            if (fromChapter == 14) setSavedPosition(16, 64, 3);
                            if (fromChapter == 18 || fromChapter == 17) setSavedPosition(184, 80, 1);
                            if (fromChapter == 16) setSavedPosition(96, 368, 3);
                            // Source maps 19 and 23 reach the setSavedPosition below. Any other
                            // source map leaves here after the checks above.
                            if (fromChapter != 19 && fromChapter != 23) break;
                            setSavedPosition(384, 80, 1);
                            break;
                        case 16:
                            setSavedPosition(512, 192, 2);
                            break;
                        case 17:
                            if (fromChapter == 15) {
                                setSavedPosition(448, 464, 2);
                                break;
                            }
                            setSavedPosition(216, 64, 1);
                            break;
                        case 18:
                            setSavedPosition(136, 544, 0);
                            break;
                        case 19:
                            if (fromChapter == 15) {
                                setSavedPosition(128, 136, 0);
                                break;
                            }
                            setSavedPosition(224, 256, 2);
                            break;
                        case 20:
                            if (fromChapter == 19) setSavedPosition(16, 240, 3);
                            if (fromChapter == 21) setSavedPosition(160, 368, 1);
                            if (fromChapter == 22) setSavedPosition(128, 48, 1);
                            break;
                        case 21:
                            if (fromChapter == 20) {
                                setSavedPosition(48, 160, 1);
                                break;
                            }
                            setSavedPosition(336, 336, 1);
                            break;
                        case 22:
                            setSavedPosition(128, 296, 0);
                            break;
                        case 23:
                            setSavedPosition(128, 296, 0);
                            break;
                        default:
                            break;
                    }
                }
                System.gc();
                break;
            }
            case 30:
                // The stage for the chapter is loaded after NPCs and actors exist.
                stage.loadStage(chapter);
                System.gc();
                break;
            case 35:
                //---读档时恢复队伍数据---
                if (canvas.restoreSave && canvas.hasSave) {
                    // loadGame runs before the snapshot copy. That copy only gets past the first
                    // iteration if savedEquipment and savedSkills hold at least three rows.
                    canvas.loadGame();
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 4; j++) {
                            for (int k = 0; k < 5; k++) {
                                actors[i].equipment[j][k] = savedEquipment[i][j][k];
                            }
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 6; j++) {
                            for (int k = 0; k < 4; k++) {
                                actors[i].skills[j][k] = savedSkills[i][j][k];
                            }
                        }
                    }
                }
                // Applied on every load, with or without a save, so the lead character
                // (partyOrder[0]) always ends on savedX, savedY and savedDirection as they stand at
                // this step.
                actors[partyOrder[0]].x = savedX;
                actors[partyOrder[0]].y = savedY;
                actors[partyOrder[0]].direction = (byte) savedDirection;
                // All three party members are refreshed, not only the partySize active ones, so
                // actors needs at least 3 entries here.
                for (int i = 0; i < 3; i++) {
                    actors[i].recalcStats();
                }
                // Cleared here so a later load without a chapter change keeps the saved position.
                placeAtEntrance = false;
                break;
            case 40:
                // Last step. Clearing restoreSave keeps the next advance() run from treating the
                // save as pending again.
                canvas.restoreSave = false;
                // Returns before the increment, so loadStep stays at 40.
                return true;
            default:
                break;
        }
        // Steps with no case fall through to here and only increment.
        loadStep++;
        return false;
    }

    public final void reset()//---无存档初始状态---
    {
        // The stored save is deleted before the in-memory state is rebuilt.
        GameCanvas.deleteSave();
        canvas.hasSave = false;
        savedDirection = -1;
        chapter = 0;
        fromChapter = 0;
        // Every story flag starts at 0, so every scene and NPC table reads its first state.
        LevelScript.flags = new byte[36];
        equippedTreasure = new byte[2];
        equippedTreasure = new byte[2];
        ItemUtil.treasureBag = new byte[10][2];
        ItemUtil.equipmentBag = new byte[30][5];
        ItemUtil.itemBag = new byte[35][3];
        for (int i = 0; i < GameData.chests.length; i++) {
            for (int j = 0; j < GameData.chests[i].length; j++) {
                // Column 2 of every chest row in every chapter is set to 0.
                GameData.chests[i][j][2] = 0;
            }
        }
        // The same starting rows as the field initializer: actor 1 starts at level 10 and the
        // others at level 1.
        heroRecords = new short[][]{
                {0, 0, 1, 3, 999, 999, 0},
                {0, 1, 10, 2, 999, 999, 0},
                {0, 2, 1, 3, 999, 999, 0}};
        // partyOrder lists all three roles, but partySize 1 activates only role 0.
        partyOrder = new byte[]{0, 2, 1};
        partySize = 1;
    }

    public static void drawCircle(int x, int y, int width, int height, int color1, int color2) {
        // A full 0 to 360 shape at the given box. The two colour arguments are not passed on.
        SpriteDrawer.addShape((byte) 2, x, y, width, height, 0, 360, true, 0x24, 0, 0x1e);
    }

    public static void queueEffect(int x, int y, int type, int frame) {
        // The frame counter at index 2 starts at 0. The argument named frame lands in slot 4,
        // which drawEffects uses to pick altOffsetX and as the transform byte.
        activeEffects.addElement(new int[]{x, y, 0, type, frame});
    }

    public final void handleKey(int key) {
        switch (phase) {
            case 2:
                if (canAct) {
                    switch (key) {
                        // Each negative key code is paired with a keypad digit as an alternative.
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            switch (phaseCursor) {
                                case 0:
                                    // Attack: setPhase resets phaseCursor, so the target cursor is
                                    // set only after this call.
                                    setPhase((byte) 4);
                                    // The grid is rebuilt before drawTargetInfo checks paths.
                                    updateAttackMap();
                                    targetMode = actors[partyOrder[actingUnit]].combatType;
                                    // With all enemies down, firstAliveEnemy returns 0.
                                    phaseCursor = firstAliveEnemy();
                                    break;
                                case 1:
                                    setPhase((byte) 10);
                                    canvas.skillCursor = 0;
                                    break;
                                case 2:
                                    setPhase((byte) 7);
                                    canvas.itemCursor = 0;
                                    break;
                                case 3:
                                    setPhase((byte) 6);
                                    break;
                                case 4:
                                    // Retreat: state 10 and fleeing are set. The unit's next phase
                                    // 2 shows the retreat and then marks it retreated.
                                    actors[partyOrder[actingUnit]].setState((byte) 0xa);
                                    actors[partyOrder[actingUnit]].acted = true;
                                    actors[partyOrder[actingUnit]].fleeing = true;
                                    // Sets the acted flag before returning to phase 1, so this
                                    // unit is not picked again this round.
                                    setPhase((byte) 1);
                                    break;
                            }
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Menu entries run from 0 to 4. When noEscape is true, the cursor
                            // stops at 3, so entry 4 cannot be reached.
                            if (noEscape) {
                                // Example: at phaseCursor 3 with noEscape set, pressing right
                                // keeps 3.
                                phaseCursor = phaseCursor != 3 ? phaseCursor + 1 : 3;
                            } else {
                                phaseCursor = phaseCursor != 4 ? phaseCursor + 1 : 4;
                            }
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            phaseCursor = phaseCursor != 0 ? phaseCursor - 1 : 0;
                            break;
                    }
                }
                break;
            case 4:
                switch (key) {
                    case -11:
                    case -7:
                        setPhase((byte) 2);
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (canAct) {
                            // The cursor is an enemy index, stored for phase 5.
                            targetIndex = (byte) phaseCursor;
                            setPhase((byte) 5);
                            // performAction starts from step 0, so its first frame sees step 0 and
                            // increments it.
                            actionStep = 0;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Moves down and clamps at the last enemy. Dead enemies can still be
                        // selected, and drawTargetInfo turns canAct off for them.
                        phaseCursor = phaseCursor != enemyCount - 1 ? phaseCursor + 1 : enemyCount - 1;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        phaseCursor = phaseCursor != 0 ? phaseCursor - 1 : 0;
                        break;
                }
                break;
            case 7:
                switch (key) {
                    case -11:
                    case -7:
                        setPhase((byte) 2);
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (canAct) {
                            setPhase((byte) 8);
                            // The item target cursor starts at the first party member who has not
                            // retreated.
                            phaseCursor = firstPresentMember();
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        canvas.tickerPos = canvas.tickerPos - 3 >= 0 ? canvas.tickerPos - 3 : 0;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // itemCursor stays within 0..itemCount - 1, and tickerPos is reset to 0
                        // whenever itemCursor changes. The right key lowers tickerPos by 3 with a
                        // floor of 0.
                        canvas.itemCursor = (byte) (canvas.itemCursor != canvas.itemCount - 1 ? canvas.itemCursor + 1 : canvas.itemCount - 1);
                        canvas.tickerPos = 0;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        canvas.itemCursor = (byte) (canvas.itemCursor != 0 ? canvas.itemCursor - 1 : 0);
                        canvas.tickerPos = 0;
                        break;
                }
                break;
            case 8:
            case 0x10:
                switch (key) {
                    case -11:
                    case -7:
                        // Back returns to the menu that opened this target selection: the skill
                        // menu for 16, the item menu for 8.
                        if (phase == 0x10) {
                            setPhase((byte) 10);
                        } else {
                            setPhase((byte) 7);
                        }
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (canAct) {
                            targetIndex = (byte) phaseCursor;
                            actionStep = 0;
                            if (phase != 0x10) {
                                setPhase((byte) 9);
                            } else {
                                setPhase((byte) 17);
                                if (actors[partyOrder[actingUnit]].skills[canvas.skillCursor][2] == 0
                                        && actors[partyOrder[actingUnit]].skills[canvas.skillCursor][3] < GameData.skillParams[actors[partyOrder[actingUnit]].skills[canvas.skillCursor][1]][9]) {
                                    // Support skills use the same counter rule as the attack-skill
                                    // path in phase 11.
                                    actors[partyOrder[actingUnit]].skills[canvas.skillCursor][3]++;
                                }
                            }
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Moving down skips at most one retreated unit. With partySize 4,
                        // phaseCursor 1 and position 2 retreated, the cursor lands on 3; if
                        // positions 2 and 3 are both retreated, it stays put. Each index is clamped
                        // to partySize - 1 before lookup, so the end of the list never goes out of
                        // bounds.
                        phaseCursor = Math.min(actors[partyOrder[Math.min(phaseCursor + 1, partySize - 1)]].retreated ? (actors[partyOrder[Math.min(phaseCursor + 2, partySize - 1)]].retreated ? phaseCursor : phaseCursor + 2) : (phaseCursor + 1), partySize - 1);
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        // This mirrors the downward move and is clamped at 0. Two retreated units
                        // in a row above also leave the cursor where it is.
                        phaseCursor = Math.max(
                                actors[partyOrder[Math.max(phaseCursor - 1, 0)]].retreated ? (actors[partyOrder[Math.max(phaseCursor - 2, 0)]].retreated ? phaseCursor : phaseCursor - 2) : (phaseCursor - 1),
                                0);
                        break;
                }
                break;
            case 10:
                switch (key) {
                    case -11:
                    case -7:
                        setPhase((byte) 2);
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (canAct) {
                            currentSkill = actors[partyOrder[actingUnit]].skills[canvas.skillCursor][1];
                            // Ids 24 and up target the party through phase 16. Lower ids use
                            // skillParams column 0 as targetMode and target enemies.
                            if (currentSkill >= 24) {
                                setPhase((byte) 16);
                                phaseCursor = firstPresentMember();
                            } else {
                                targetMode = (byte) GameData.skillParams[currentSkill][0];
                                setPhase((byte) 11);
                                updateAttackMap();
                                phaseCursor = firstAliveEnemy();
                            }
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // The item grid is 2 columns by 3 rows, and the row is skillCursor / 2. Up
                        // and down move by 2 within rows 0 to 2. Left and right step through 0 to
                        // 5 in order, so they continue onto the adjacent row.
                        canvas.skillCursor = (byte) (canvas.skillCursor != 5 ? canvas.skillCursor + 1 : 5);
                        canvas.tickerPos = 0;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        canvas.skillCursor = (byte) (canvas.skillCursor != 0 ? canvas.skillCursor - 1 : 0);
                        canvas.tickerPos = 0;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Down adds 2 unless the row is already 2. Example: slot 3 is row 1, so it
                        // goes to 5.
                        canvas.skillCursor = (byte) (canvas.skillCursor / 2 != 2 ? canvas.skillCursor + 2 : canvas.skillCursor);
                        canvas.tickerPos = 0;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Up subtracts 2 unless the row is 0. Example: slot 4 becomes 2.
                        canvas.skillCursor = (byte) (canvas.skillCursor / 2 != 0 ? canvas.skillCursor - 2 : canvas.skillCursor);
                        canvas.tickerPos = 0;
                        break;
                }
                break;
            case 11:
                switch (key) {
                    case -11:
                    case -7:
                        // Back to the skill list with the cursor reset to slot 0.
                        setPhase((byte) 10);
                        canvas.skillCursor = 0;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (canAct) {
                            targetIndex = (byte) phaseCursor;
                            setPhase((byte) 0xc);
                            actionStep = 0;
                            Player2 actor = actors[partyOrder[actingUnit]];
                            byte slotIndex = canvas.skillCursor;
                            // Skills 3, 7, 11, 15 and 23 also cost a tenth of maxHp, and skill 19
                            // costs 30% of current hp (95 hp pays 28, and positive hp never drops
                            // to 0). canUseSkill requires hp above maxHp / 10 for the first group,
                            // so these case lists must stay in sync. Energy is paid here at
                            // selection, while castSupportSkill charges at step 18.
                            switch (actor.skills[slotIndex][1]) {
                                case 3:
                                case 7:
                                case 11:
                                case 15:
                                case 0x17:
                                    actor.energy -= GameData.skillParams[actor.skills[slotIndex][1]][7];
                                    // Example: maxHp 500 costs 50 hp on top of the energy cost
                                    // from skillParams column 7.
                                    actor.hp -= actor.maxHp / 10;
                                    break;
                                case 0x13:
                                    actor.energy -= GameData.skillParams[actor.skills[slotIndex][1]][7];
                                    actor.hp -= actor.hp * 30 / 100;
                                    break;
                                default:
                                    actor.energy -= GameData.skillParams[actor.skills[slotIndex][1]][7];
                                    break;
                            }
                            // The fourth slot entry is incremented on each confirmed use, but only
                            // when the third entry is 0, and it stops at the skill's threshold
                            // (column 9), so a byte never wraps below it.
                            if (actors[partyOrder[actingUnit]].skills[canvas.skillCursor][2] == 0
                                    && actors[partyOrder[actingUnit]].skills[canvas.skillCursor][3] < GameData.skillParams[actors[partyOrder[actingUnit]].skills[canvas.skillCursor][1]][9]) {
                                actors[partyOrder[actingUnit]].skills[canvas.skillCursor][3]++;
                            }
                            if (currentSkill <= 15) {
                                hasSkillAnim = true;
                            }
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Same clamped move as in phase 4, bounded by enemyCount - 1.
                        phaseCursor = phaseCursor != enemyCount - 1 ? phaseCursor + 1 : enemyCount - 1;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        phaseCursor = phaseCursor != 0 ? phaseCursor - 1 : 0;
                        break;
                }
                break;
        }
    }

    /**
     * This returns the party position, not the actor index, of the first unit that is not
     * retreated, or 0 if every unit is retreated.
     */
    private byte firstPresentMember() {
        for (int i = 0; i < partySize; i++) {
            // The party position is returned, so callers index actors through partyOrder.
            if (!actors[partyOrder[i]].retreated) {
                return (byte) i;
            }
        }
        return 0;
    }

    public final void updateBattle() {
        // The battle draws in screen coordinates, so the camera is pinned to (0, 0) every frame.
        TileMap.resetCamera(0, 0);
        if (eventRunning) {
            runEvent(eventId);
        }
        for (int i = 0; i < partySize; i++) {
            // Every active party member and every enemy animates each frame, including retreated
            // and defeated units.
            actors[partyOrder[i]].animateHero();
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].animateEnemy();
        }
        switch (phase) {
            case 0:
                // The intro holds for 15 frames, while drawBattle shows the opening message.
                phaseCursor++;
                if (phaseCursor >= 15) {
                    setPhase((byte) 1);
                }
                break;
            case 1:
                // While an event script is running (runEvent), no turn is picked and the resets at
                // the end of this case are skipped.
                if (eventRunning) {
                    return;
                }
                if (!playersDefeated()) {
                    boolean allDead = true;
                    int i2 = 0;
                    while (true) {
                        // An enemy counts as gone when its hp is 0 or less or it is retreated. With
                        // enemyCount 0, allDead stays true and the battle goes straight to phase
                        // 15.
                        if (i2 >= this.enemyCount) {
                            break;
                        }
                        if (this.enemies[i2].hp > 0 && !this.enemies[i2].retreated) {
                            allDead = false;
                            break;
                        }
                        i2++;
                    }
                    if (!allDead) {
                        // a new round begins once no living unit is left to act
                        boolean everyoneActed = true;
                        for (int j = 0; j < partySize; j++) {
                            if (!this.actors[partyOrder[j]].acted && this.actors[partyOrder[j]].hp > 0 && !this.actors[partyOrder[j]].retreated) {
                                everyoneActed = false;
                                break;
                            }
                        }
                        if (everyoneActed) {
                            // Enemies are only checked once every party member has acted.
                            for (int j = 0; j < this.enemyCount; j++) {
                                if (!this.enemies[j].acted && this.enemies[j].hp > 0 && !this.enemies[j].retreated) {
                                    everyoneActed = false;
                                    break;
                                }
                            }
                        }
                        if (everyoneActed) {
                            // A round ends when no living, present unit on either side still has
                            // to act. All acted flags are then cleared together.
                            for (int i4 = 0; i4 < partySize; i4++) {
                                this.actors[partyOrder[i4]].acted = false;
                            }
                            for (int i5 = 0; i5 < this.enemyCount; i5++) {
                                this.enemies[i5].acted = false;
                            }
                        }
                        byte bestSpeed = 0;
                        byte bestIndex = 0;
                        // Players are scanned before enemies, and only a strictly higher
                        // calcSpeed replaces the pick, so ties go to the earlier unit. If no unit
                        // scores above 0, position 0 is chosen.
                        for (int i6 = 0; i6 < partySize; i6++) {
                            if (!this.actors[partyOrder[i6]].acted && this.actors[partyOrder[i6]].hp > 0 && !this.actors[partyOrder[i6]].retreated && this.calcSpeed(this.actors[partyOrder[i6]]) > bestSpeed) {
                                // calcSpeed runs again for the winner. It gives the same value,
                                // since nothing changes between the two calls.
                                bestSpeed = this.calcSpeed(this.actors[partyOrder[i6]]);
                                bestIndex = (byte) i6;
                            }
                        }
                        for (int i7 = 0; i7 < this.enemyCount; i7++) {
                            if (!this.enemies[i7].acted && this.enemies[i7].hp > 0 && !this.enemies[i7].retreated && this.calcSpeed(this.enemies[i7]) > bestSpeed) {
                                // Example: party speeds 30 and 25 and an enemy at 40 put enemy
                                // index 0 first, so actingUnit becomes 10.
                                bestSpeed = this.calcSpeed(this.enemies[i7]);
                                bestIndex = (byte) (i7 + 10);
                            }
                        }
                        // Values below 10 are positions in partyOrder, meaning player units.
                        // Enemies are stored as 10 plus their index in enemies, which is why
                        // phases 13, 14 and 18 subtract 10.
                        actingUnit = bestIndex;
                        if (actingUnit < 10) {
                            setPhase((byte) 2);
                        } else {
                            setPhase((byte) 13);
                            actionStep = 0;
                        }
                    } else {
                        setPhase((byte) 15);
                    }
                } else {
                    setPhase((byte) 15);
                }
                // Every pass that gets this far starts the next actor with actionStep 0 and fresh
                // hitFlags and critFlags.
                actionStep = 0;
                hitFlags = new boolean[3];
                critFlags = new boolean[3];
                break;
            case 5:
                // In player phases 5 and 12, targetIndex is an index into enemies. In the
                // enemy phases 14 and 18, it is a party position.
                performAction(actors[partyOrder[actingUnit]], enemies[targetIndex], actors[partyOrder[actingUnit]].combatType, false);
                break;
            case 6: {
                // Defending sets state 4, which calcDamage halves and setHitAnimation handles
                // separately. The pose holds for five ticks.
                Player2 target = actingUnit < 0 ? enemies[-actingUnit] : actors[partyOrder[actingUnit]];
                target.setState((byte) 4);
                target.acted = true;
                phaseCursor++;
                if (phaseCursor >= 5) {
                    setPhase((byte) 1);
                }
                break;
            }
            case 12:
                performAction(actors[partyOrder[actingUnit]], enemies[targetIndex], targetMode, true);
                break;
            case 13: {
                // The grid is rebuilt here so chooseTarget's path checks see this frame's hp
                // values.
                updateAttackMap();
                byte eIdx = (byte) (actingUnit - 10);
                // After 5 frames, a unit in state 10 is marked retreated. That drops it from turn
                // order and from the living counts used to decide the outcome.
                if (enemies[eIdx].state == 10) {
                    drawPointerAnim(enemies[eIdx].x, enemies[eIdx].y - 37);
                    drawMessage(new StringBuffer(String.valueOf(GameData.heroNames[enemies[eIdx].typeId])).append("撤退中").toString());
                    phaseCursor++;
                    if (phaseCursor >= 5) {
                        enemies[eIdx].retreated = true;
                        setPhase((byte) 1);
                    }
                } else {
                    if (actionStep > 0 && actionStep <= 13) {
                        if (enemies[eIdx].statuses[3] != 0) {
                            // Bleed shows the stored bleedDamage over steps 1 to 13 and applies it
                            // on 13. With no bleed, the step jumps to 14.
                            drawDamageNumber(enemies[eIdx], enemies[eIdx].bleedDamage, true, 0, actionStep - 1);
                            drawMessage(new StringBuffer(String.valueOf(enemies[eIdx].name)).append("受到流血伤害").toString());
                            if (actionStep == 13) {
                                applyBleed(enemies[eIdx]);
                            }
                        } else {
                            actionStep = 14;
                        }
                    }
                    actionStep++;
                    // Decides at step 15. Without bleed, that is the second frame of this phase.
                    if (actionStep >= 15) {
                        drawPointerAnim(enemies[eIdx].x, enemies[eIdx].y - 37);
                        Player2 eu = enemies[eIdx];
                        // 65 of 101 roll values try a skill, but only when skill slot 0 is filled.
                        if (randomInt(100) < 65 && eu.skills[0][0] != 0) {
                            // Types 0 and 1 always pick a random skill slot. Type 2 first looks
                            // for revive and heal chances.
                            if (eu.combatType != 2) {
                                startSkill(eu);
                            } else if (findHealSkill(eu.skills) == -1) {
                                startSkill(eu);
                            } else if (randomInt(100) < 75 && findReviveSkill(eu.skills) != -1 && findDeadEnemy() != -1) {
                                targetIndex = findDeadEnemy();
                                currentSkill = eu.skills[findReviveSkill(eu.skills)][1];
                                setPhase((byte) 19);
                            } else if (randomInt(100) < 75 && findWoundedEnemy() != -1) {
                                targetIndex = findWoundedEnemy();
                                currentSkill = eu.skills[findHealSkill(eu.skills)][1];
                                setPhase((byte) 19);
                            } else if (findAttackSkill(eu.skills) != -1) {
                                currentSkill = eu.skills[findAttackSkill(eu.skills)][1];
                                targetMode = (byte) GameData.skillParams[currentSkill][0];
                                // Uses the first attack-class skill, with targeting from its
                                // skillParams column 0.
                                targetIndex = chooseTarget();
                                if (currentSkill <= 15) {
                                    hasSkillAnim = true;
                                }
                                setPhase((byte) 18);
                            } else {
                                // Falls back to a basic attack when no attack-class skill is
                                // found.
                                startAttack(eu);
                            }
                        } else {
                            startAttack(eu);
                        }
                        actionStep = 0;
                    }
                }
                break;
            }
            case 14:
                // actingUnit - 10 is the enemy index, and targetIndex is a party position.
                performAction(enemies[actingUnit - 10], actors[partyOrder[targetIndex]], targetMode, false);
                break;
            case 18:
                performAction(enemies[actingUnit - 10], actors[partyOrder[targetIndex]], targetMode, true);
                break;
        }
    }

    /**
     * Appends new messages to the resultLines array.
     */
    private static void appendMessages(String[] newMessages) {
        // resultLines must already be non-null; settleBattle sets it at step 2 before the first
        // append. For example, one old label plus one new message gives a two-entry array with the
        // new message last.
        String[] oldLabels = resultLines;
        // Each append allocates a new array and copies the old lines, so the order of lines is
        // kept.
        resultLines = new String[newMessages.length + oldLabels.length];
        for (int i = 0; i < oldLabels.length; i++) {
            resultLines[i] = oldLabels[i];
        }
        for (int i = oldLabels.length; i < resultLines.length; i++) {
            resultLines[i] = newMessages[i - oldLabels.length];
        }
    }

    /**
     * Checks if all player units are dead.
     */
    final boolean allPlayersDead() {
        for (int i = 0; i < partySize; i++) {
            // Looks only at hp: a retreated member with hp above 0 counts as alive here, unlike in
            // playersDefeated.
            if (actors[partyOrder[i]].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Settles the battle outcome.
     */
    private void settleBattle() {
        if (!playersDefeated()) {
            drawMessage("战斗胜利！");
            // victory runs once per frame: the third call, at step 2, writes the header and gold
            // line and adds the gold.
            if (actionStep == 2) {
                resultLines = null;
                resultLines = new String[]{"『战斗胜利』"};
                // resultLines is rebuilt at step 2, so the appends at steps 3 and 4 start from a
                // fresh list. The summed goldReward of all enemies is added to money.
                appendMessages(new String[]{new StringBuffer("获得金钱").append(sumEnemyStat(0)).toString()});
                // Gold is added once, at step 2. Example: three enemies at 200 each give 600.
                money += sumEnemyStat(0);
            }
            for (int i = 0; i < partySize; i++) {
                if (actors[partyOrder[i]].hp > 0 && !actors[partyOrder[i]].retreated) {
                    if (actionStep == 3 && actors[partyOrder[i]].level < 60) {
                        // Exp is shared among living, present members. countAlivePlayers is at
                        // least 1 here, since playersDefeated used the same test. Example: 1000
                        // exp and two members give 500 each.
                        actors[partyOrder[i]].experience += sumEnemyStat(1) / countAlivePlayers();
                        appendMessages(new String[]{new StringBuffer(String.valueOf(actors[partyOrder[i]].name)).append("获得").append(sumEnemyStat(1) / countAlivePlayers()).append("点经验").toString()});
                    }
                    if (actionStep >= 4 && actors[partyOrder[i]].experience >= actors[partyOrder[i]].expNeeded && actors[partyOrder[i]].level < 60) {
                        if (actionStep == 4) {
                            // Only step 4 applies a level, so at most one level is gained per
                            // battle however much exp is left over.
                            actors[partyOrder[i]].level++;
                            appendMessages(new String[]{new StringBuffer(String.valueOf(actors[partyOrder[i]].name)).append("的等级升到").append(actors[partyOrder[i]].level).append("级！").toString()});
                            // Leftover exp is discarded when the level rises.
                            actors[partyOrder[i]].experience = 0;
                            actors[partyOrder[i]].recalcStats();
                            actors[partyOrder[i]].hp = actors[partyOrder[i]].maxHp;
                            // A level-up refills hp and energy after recalcStats has set the new
                            // maxima.
                            actors[partyOrder[i]].energy = actors[partyOrder[i]].maxEnergy;
                        }
                    }
                    // With treasure 4, steps 5 to 17 show a heal of a tenth of maxHp. The heal
                    // itself is applied once, at step 5.
                    if (actionStep >= 5 && actionStep <= 17 && hasTreasure((byte) 4)) {
                        if (actionStep == 5) {
                            actors[partyOrder[i]].hp += actors[partyOrder[i]].maxHp / 10;
                            // damageDealt has 3 entries indexed by party position, so this path
                            // needs partySize to be 3 or less.
                            damageDealt[i] = actors[partyOrder[i]].maxHp / 10;
                            actors[partyOrder[i]].hp = (short) Math.min(actors[partyOrder[i]].hp, actors[partyOrder[i]].maxHp);
                        }
                        drawDamageNumber(actors[partyOrder[i]], damageDealt[i], true, 1, actionStep - 5);
                        SpriteDrawer.addTextLines((byte) 4, "全体生命回复", 6, 0 + TileMap.screenHeight - 13 + GameCanvas.lineHeight / 2, 0x24, 0, 0xffffff, 0x28a);
                    }
                }
            }
        } else {
            drawMessage("战斗失败！");
            // On defeat the step rises by 2 per call. The sixth call reaches 11, resets to 0 and
            // sets state 15, so the step-25 exit below is never reached.
            actionStep++;
            if (actionStep >= 10) {
                actionStep = 0;
                GameCanvas.setState((byte) 0xf);
            }
        }
        actionStep++;
        // On victory this is the 25th call, which returns GameCanvas to state 1.
        if (actionStep >= 25) {
            actionStep = 0;
            GameCanvas.setState((byte) 1);
        }
    }

    private short sumEnemyStat(int statType) {
        short total = 0;
        // Counts every enemy up to enemyCount, whether defeated or retreated. The sum is kept in a
        // short.
        for (int i = 0; i < enemyCount; i++) {
            if (statType == 0) {
                total += enemies[i].goldReward;
            } else {
                total += enemies[i].expReward;
            }
        }
        return total;
    }

    private byte countAlivePlayers() {
        byte count = 0;
        for (int i = 0; i < partySize; i++) {
            if (actors[partyOrder[i]].hp > 0 && !actors[partyOrder[i]].retreated) {
                // The same "alive" test as playersDefeated: hp above 0 and not retreated.
                count = (byte) (count + 1);
            }
        }
        return count;
    }

    private boolean playersDefeated() {
        for (int i = 0; i < partySize; i++) {
            // Returns true when partySize is 0 as well as when every member is down or gone.
            if (actors[partyOrder[i]].hp > 0 && !actors[partyOrder[i]].retreated) {
                return false;
            }
        }
        return true;
    }

    private void castSupportSkill(Player2 user, Player2 target) {
        // Skill 26 uses the fixed message with no target name, and every other skill names the
        // target.
        drawMessage(new StringBuffer(String.valueOf(user.name)).append(currentSkill != 26 ? new StringBuffer("对").append(target.name).append("施放").append(GameData.skillNames[currentSkill]).toString() : "施放祈福").toString());
        if (actionStep == 1) {
            user.setState((byte) 3);
            // Skill 27 restores the target's full maxHp. The others use skillParams column 2.
            restoreAmount = currentSkill != 27 ? GameData.skillParams[currentSkill][2] : target.maxHp;
        }
        if (actionStep == 5) {
            // The user's state changes at step 5, one frame before the numbers start.
            user.setState((byte) 7);
        }
        if (actionStep >= 6 && actionStep <= 18) {
            if (currentSkill == 26) {
                // Skill 26 heals every living unit on the user's side, which is chosen by
                // actingUnit. Units at 0 hp are skipped, and energy is charged only on the player
                // side.
                if (actingUnit < 10) {
                    for (int i = 0; i < partySize; i++) {
                        if (actors[partyOrder[i]].hp > 0) {
                            drawDamageNumber(actors[partyOrder[i]], restoreAmount, true, 1, actionStep - 6);
                            if (actionStep == 18) {
                                // Each living ally is capped at maxHp after the heal.
                                actors[partyOrder[i]].hp += restoreAmount;
                                actors[partyOrder[i]].hp = (short) Math.min(actors[partyOrder[i]].hp, actors[partyOrder[i]].maxHp);
                            }
                        }
                    }
                    if (actionStep == 18) {
                        user.energy -= GameData.skillParams[currentSkill][7];
                    }
                } else {
                    for (int i2 = 0; i2 < enemyCount; i2++) {
                        if (enemies[i2].hp > 0) {
                            drawDamageNumber(enemies[i2], restoreAmount, true, 1, actionStep - 6);
                            if (actionStep == 18) {
                                enemies[i2].hp += restoreAmount;
                                enemies[i2].hp = (short) Math.min(enemies[i2].hp, enemies[i2].maxHp);
                            }
                        }
                    }
                }
            } else if (currentSkill == 27) {
                drawDamageNumber(target, restoreAmount, true, 1, actionStep - 6);
                if (actionStep == 18) {
                    // The revived unit is marked acted, so it does not act again this round.
                    target.hp = target.maxHp;
                    target.setState((byte) 6);
                    target.acted = true;
                    if (actingUnit < 10) {
                        user.energy = 0;
                        // A party user pays everything here: energy goes to 0 and hp is halved,
                        // rounding down.
                        user.hp /= 2;
                    }
                }
            } else {
                drawDamageNumber(target, restoreAmount, true, 1, actionStep - 6);
                if (actionStep == 18) {
                    if (currentSkill == 25) {
                        // Skill 25 clears all four status counters before healing.
                        target.statuses = new byte[4];
                    }
                    target.hp += restoreAmount;
                    target.hp = (short) Math.min(target.hp, target.maxHp);
                    if (actingUnit < 10) {
                        // Only party users pay energy at step 18, because enemy support costs
                        // nothing.
                        user.energy -= GameData.skillParams[currentSkill][7];
                    }
                }
            }
        }
        actionStep++;
        // Lasts 20 calls, then returns to phase 1 with the user marked acted.
        if (actionStep >= 20) {
            user.setState((byte) 6);
            user.acted = true;
            setPhase((byte) 1);
            actionStep = 0;
        }
    }

    /**
     * Draws the skill menu panel.
     */
    private void drawSkillMenu(int xOff, int yOff) {
        byte unitIdx = partyOrder[actingUnit];
        // The pointer is drawn 37 pixels above the acting unit.
        drawPointerAnim(actors[unitIdx].x, actors[unitIdx].y - 37);
        short startX = (short) ((TileMap.screenWidth - 168) / 2);
        short startY = (short) ((TileMap.screenHeight - 138) / 2);
        // canAct is cleared first so an empty slot under the cursor cannot be confirmed.
        canAct = false;
        GameCanvas.drawPanel(startX + 0, startY + 0 + 4, 168, 138, true, 7955016, 1000);
        GameCanvas.drawPanel(startX + 0, startY + 0 + 4, 168, 108, false, 0, 1000);
        for (int i = 0; i < actors[unitIdx].skills.length; i++) {
            // Slot i goes in column i % 2 (x 12 or 92) and row i / 2 (34 pixels apart).
            GameCanvas.drawPanel(startX + 0 + (i % 2 != 0 ? 92 : 12), startY + 0 + 10 + i / 2 * 34, 68, 28, true, 2495744, 1000);
            if (actors[unitIdx].skills[i][0] != 0) {
                // An unusable skill is drawn in red, a usable one in white.
                SpriteDrawer.addTextLines((byte) 4, GameData.skillNames[actors[unitIdx].skills[i][1]], startX + 0 + (i % 2 != 0 ? 126 : 46), startY + 0 + 24 + i / 2 * 34, 0x21, 0, canUseSkill(actors[unitIdx], i) ? 0xffffff : 0xff0000, 1000);
            } else {
                SpriteDrawer.addTextLines((byte) 4, "空", startX + 0 + (i % 2 != 0 ? 126 : 46), startY + 0 + 24 + i / 2 * 34, 0x21, 0, 12301493, 1000);
            }
        }
        if (actors[unitIdx].skills[canvas.skillCursor][0] != 0) {
            canvas.drawTicker(startX + 0 + 8, startY + 0 + 125, 8, 3, GameData.skillDescriptions[actors[unitIdx].skills[canvas.skillCursor][1]]);
            // Only the highlighted slot sets canAct, through the same cost check used to choose
            // the colour.
            canAct = canUseSkill(actors[unitIdx], canvas.skillCursor);
        } else {
            canAct = false;
        }
        // The border follows the same column and row maths as the slots.
        canvas.drawBorder(startX + 0 + (canvas.skillCursor % 2 != 0 ? 90 : 10), startY + 0 + 8 + canvas.skillCursor / 2 * 34, 72, 32, 1000);
    }

    /**
     * Checks if the unit can use the skill in the given slot.
     */
    private static boolean canUseSkill(Player2 unit, int slotIndex) {
        switch (unit.skills[slotIndex][1]) {
            case 3:
            case 7:
            case 11:
            case 15:
            case 0x17:
                // Example: maxHp 500 needs hp above 50 as well as enough energy.
                return unit.energy >= GameData.skillParams[unit.skills[slotIndex][1]][7] && unit.hp > unit.maxHp / 10;
            default:
                // Energy cost is skillParams column 7. Having exactly that much is enough.
                return unit.energy >= GameData.skillParams[unit.skills[slotIndex][1]][7];
        }
    }

    /**
     * Draws the target selection menu.
     */
    private void drawTargetMenu() {
        drawPartyPortraits(0, TileMap.screenHeight);
        // Highlights the acting member's portrait using the 56-pixel spacing from
        // drawPartyPortraits.
        canvas.drawBorder(9 + actingUnit * 56, TileMap.screenHeight - 50, 46, 47, 650);
        switch (currentSkill) {
            case 24:
            case 25:
                // Skills 24 and 25 require a living target.
                canAct = actors[partyOrder[phaseCursor]].hp != 0;
                canvas.drawArrow(actors[partyOrder[phaseCursor]].x - 25, actors[partyOrder[phaseCursor]].y - 8, canAct ? 0 : 2, false);
                break;
            case 26:
                // Skill 26 marks every living member. canAct stays as setPhase left it, so it can
                // always be confirmed.
                for (int i = 0; i < partySize; i++) {
                    if (actors[partyOrder[i]].hp > 0) {
                        canvas.drawArrow(actors[partyOrder[i]].x - 25, actors[partyOrder[i]].y - 8, 0, false);
                    }
                }
                break;
            case 27:
                // Skill 27 only accepts a target with exactly 0 hp.
                canAct = actors[partyOrder[phaseCursor]].hp == 0;
                canvas.drawArrow(actors[partyOrder[phaseCursor]].x - 25, actors[partyOrder[phaseCursor]].y - 8, canAct ? 0 : 2, false);
                break;
        }
    }

    /**
     * Draws the selected unit highlight.
     */
    private void drawSelectedUnit() {
        drawPartyPortraits(0, TileMap.screenHeight);
        canvas.drawBorder(9 + actingUnit * 56, TileMap.screenHeight - 50, 46, 47, 650);
        // The item target must have hp other than 0.
        canAct = actors[partyOrder[phaseCursor]].hp != 0;
        canvas.drawArrow(actors[partyOrder[phaseCursor]].x - 25, actors[partyOrder[phaseCursor]].y - 8, canAct ? 0 : 2, false);
    }

    /* ════════════════════════════════════════════════════
       战斗中道具面板
       ════════════════════════════════════════════════════ */
    private void drawItemMenu(int panelId, int x2) {
        byte idx = partyOrder[actingUnit];
        drawPointerAnim(actors[idx].x, actors[idx].y - 37);
        short panelX = (short) ((TileMap.screenWidth - 176) / 2);
        short y = (short) ((TileMap.screenHeight - 162) / 2);
        GameCanvas.drawPanel(panelX + 0, y + 0, 176, 162, true, 7955016, 1000);
        GameCanvas.drawPanel(panelX + 0 + 4, y + 0 + 2, 168, 130, true, 2495744, 1000);
        // The count of filled rows comes from ItemUtil.findFreeSlot on the item bag.
        canvas.itemCount = ItemUtil.findFreeSlot(ItemUtil.itemBag);
        if (canvas.itemCount != 0) {
            // Five rows per page: with itemCursor 7, rows 5 to 9 are shown, cut short at
            // itemCount.
            for (int i = canvas.itemCursor / 5 * 5; i < Math.min(canvas.itemCursor / 5 * 5 + 5, canvas.itemCount); i++) {
                SpriteDrawer.addImageBytes(68, panelX + 0 + 15, y + 0 + 9 + i % 5 * 25, canvas.itemIconRects[GameCanvas.toIconIndex(ItemUtil.itemBag[i][1])], 20, (byte) 0, 1000);
                SpriteDrawer.addTextLines((byte) 4, GameData.itemNames[ItemUtil.itemBag[i][1]], panelX + 0 + 84, y + 0 + 17 + i % 5 * 25, 33, 0, 16777215, 1000);
                SpriteDrawer.addNumber(ItemUtil.itemBag[i][2], panelX + 0 + 144, y + 0 + 21 + i % 5 * 25, GameData.valueDigitRects, 149, 1, 1000);
            }
            canvas.drawBorder(panelX + 0 + 8, y + 0 + 5 + canvas.itemCursor % 5 * 25, 144, 24, 1000);
            GameCanvas.drawBar(panelX + 0 + 158, y + 0 + 12, 110, canvas.itemCursor, canvas.itemCount - 1, 1000);
            // Only item ids 0 to 7 can be used in battle. Other ids show the fixed warning in red.
            canAct = ItemUtil.itemBag[canvas.itemCursor][1] <= 7;
            if (canAct) {
                canvas.drawTicker(panelX + 0 + 8, y + 0 + 147, 8, 3, GameData.itemEffectTexts[ItemUtil.itemBag[canvas.itemCursor][1]]);
            } else {
                SpriteDrawer.addTextLines((byte) 4, "战斗中不能使用", panelX + 0 + 88, y + 0 + 147, 33, 0, 16711680, 1000);
            }
            return;
        }
        // With an empty bag nothing can be confirmed.
        canAct = false;
    }

    private void queueEffectOnFrame(int openFrame, int x, int y, int closeFrame, int flash) {
        // Fires on one frame only. The closeFrame argument becomes the effect type and flash
        // becomes slot 4.
        if (skillAnimFrame == openFrame) {
            queueEffect(x, y, closeFrame, flash);
        }
    }

    /**
     * Flashes every living, non-retreated unit on the side opposite the actor. actingUnit >= 10
     * means an enemy is acting (enemies[actingUnit - 10]), so the targets are our actors, and
     * the reverse when actingUnit < 10.
     */
    private void drawUnitEffects(int firstFrame, int closeFrame, int _unused) {
        if (actingUnit >= 10) {
            for (int i = 0; i < partySize; i++) {
                if (actors[partyOrder[i]].hp > 0 && !actors[partyOrder[i]].retreated) {
                    queueEffectOnFrame(firstFrame, actors[partyOrder[i]].x,
                            actors[partyOrder[i]].y, closeFrame, 0);
                }
            }
        } else {
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i].hp > 0 && !enemies[i].retreated) {
                    queueEffectOnFrame(firstFrame, enemies[i].x,
                            enemies[i].y, closeFrame, 0);
                }
            }
        }
    }

    private void playSkillAnimation(byte skillType, int anchorX, int anchorY) {
        switch (skillType) {
            case 0: {
                // Two flashes at the anchor
                skillAnimLength = 13;
                // skillAnimFrame starts at 0, so an effect keyed to frame 1 appears on the
                // animation's second call.
                queueEffectOnFrame(1, anchorX, anchorY, 8, actingUnit >= 10 ? 1 : 0);
                queueEffectOnFrame(9, anchorX, anchorY, 7, 0);
                break;
            }
            case 1: {
                // 4 staggered flashes, then one at the anchor
                skillAnimLength = 17;
                // Flips the sweep for enemy casters.
                int direction = (actingUnit >= 10) ? -1 : 1;
                queueEffectOnFrame(1, anchorX + (direction * 24), anchorY + 10, 9, 0);
                queueEffectOnFrame(3, anchorX + (direction * 8), anchorY + 5, 9, 0);
                queueEffectOnFrame(5, anchorX + (-direction * 8), anchorY + 0, 9, 0);
                queueEffectOnFrame(7, anchorX + (-direction * 24), anchorY - 5, 9, 0);
                queueEffectOnFrame(13, anchorX, anchorY, 7, 0);
                break;
            }
            case 2: {
                // Random impact points, then a flash on every target unit
                skillAnimLength = 20;
                if (skillAnimFrame == 1 || skillAnimFrame == 4 || skillAnimFrame == 6 || skillAnimFrame == 9 || skillAnimFrame == 10) {
                    // Enemy casters hit x 160 to 200 and party casters x 40 to 80, with y 145 to
                    // 250.
                    int hitX = randomInt(40) + ((actingUnit >= 10) ? 160 : 40);
                    int hitY = 145 + randomInt(105);
                    queueEffect(hitX, hitY, 8, actingUnit >= 10 ? 1 : 0);
                }
                drawUnitEffects(16, 7, 0);
                break;
            }
            case 3: {
                // Two bands, then a flash on every target unit
                skillAnimLength = 30;
                // The band is drawn 52 pixels above the bottom of the screen.
                int bandHeight = TileMap.screenHeight - 52;
                queueEffectOnFrame(1, 0, bandHeight, 11, 0);
                queueEffectOnFrame(1, 0, 122 - 40, 12, 0);
                drawUnitEffects(26, 7, 0);
                break;
            }
            case 4: {
                // Single impact on every target unit
                skillAnimLength = 12;
                // Effect type 14 on every target unit on frame 1. The animation lasts 12 calls.
                drawUnitEffects(1, 14, 0);
                break;
            }
            case 5: {
                // Two impacts on every target unit
                skillAnimLength = 19;
                drawUnitEffects(1, 15, 0);
                // Two waves: type 15 on frame 1 and type 13 on frame 15.
                drawUnitEffects(15, 13, 0);
                break;
            }
            case 6: {
                // 4 flashes across every target unit
                skillAnimLength = 13;
                int start;
                if (actingUnit >= 10) {
                    for (int i = 0; i < partySize; i++) {
                        if (actors[partyOrder[i]].hp > 0 && !actors[partyOrder[i]].retreated) {
                            start = 1;
                            // Four flashes 16 pixels apart, on frames 1, 3, 5 and 7. Their order
                            // across the unit is reversed for enemy casters.
                            queueEffectOnFrame(start, actors[partyOrder[i]].x - 24,
                                    actors[partyOrder[i]].y, 16, 1);
                            queueEffectOnFrame(3, actors[partyOrder[i]].x - 8,
                                    actors[partyOrder[i]].y, 16, 1);
                            queueEffectOnFrame(5, actors[partyOrder[i]].x + 8,
                                    actors[partyOrder[i]].y, 16, 1);
                            queueEffectOnFrame(7, actors[partyOrder[i]].x + 24,
                                    actors[partyOrder[i]].y, 16, 1);
                        }
                    }
                } else {
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemies[i].hp > 0 && !enemies[i].retreated) {
                            start = 1;
                            queueEffectOnFrame(start, enemies[i].x + 24, enemies[i].y, 16, 0);
                            queueEffectOnFrame(3, enemies[i].x + 8, enemies[i].y, 16, 0);
                            queueEffectOnFrame(5, enemies[i].x - 8, enemies[i].y, 16, 0);
                            queueEffectOnFrame(7, enemies[i].x - 24, enemies[i].y, 16, 0);
                        }
                    }
                }
                break;
            }
            case 7: {
                // Rain + ambient particles — initialization then continuous update+draw
                skillAnimLength = 29;

                if (skillAnimFrame == 1) {
                    // Initialize rain drops spread across screen
                    rainDrops = new short[16][3];
                    sparks = new short[40][3];
                    for (byte i = 0; i < rainDrops.length; i++) {
                        rainDrops[i][0] = (short) (randomInt(TileMap.screenWidth));
                        // Drops start in rows 90 to 240 pixels down, 10 apart.
                        rainDrops[i][1] = (short) (90 + i * 10);
                        rainDrops[i][2] = (short) (randomInt(1));
                    }
                    // Initialize ambient particles
                    for (byte i = 0; i < sparks.length; i++) {
                        sparks[i][0] = (short) randomInt(TileMap.screenWidth);
                        sparks[i][1] = (short) (50 + randomInt(200));
                        sparks[i][2] = (short) (1 + randomInt(2));
                    }
                }

                if (skillAnimFrame > 1 && skillAnimFrame <= 25) {
                    if (skillAnimFrame % 4 == 0) {
                        // Passing skillAnimFrame itself as openFrame makes the flash fire on every
                        // frame divisible by 4, i.e. frames 4, 8, …, 24.
                        drawUnitEffects(skillAnimFrame, 13, 0);
                    }

                    byte[][] dropFrames = new byte[][]{
                            {0, 23, 28, 9},
                            {0, 32, 24, 7}
                    };

                    // Update & draw rain
                    for (byte i = 0; i < rainDrops.length; i++) {
                        rainDrops[i][0] += (short) (actingUnit >= 10 ? 15 : -15);
                        // A drop that leaves the screen on the far side is re-seeded on the other
                        // half of the screen.
                        if (actingUnit >= 10 ? rainDrops[i][0] >= TileMap.screenWidth : rainDrops[i][0] <= (-10)) {
                            rainDrops[i][0] = (short) (actingUnit >= 10 ? randomInt(TileMap.screenWidth / 2)
                                    : (TileMap.screenWidth / 2 + randomInt(TileMap.screenWidth / 2)));
                            rainDrops[i][1] = (short) (90 + i * 10);
                            rainDrops[i][2] = (short) (randomInt(1));
                        }
                        SpriteDrawer.addImageBytes(142, rainDrops[i][0], rainDrops[i][1],
                                dropFrames[rainDrops[i][2]], 36, (byte) (actingUnit >= 10 ? 1 : 0), 500);
                    }

                    // Update & draw ambient
                    for (byte i = 0; i < sparks.length; i++) {
                        sparks[i][0] += (short) (actingUnit >= 10 ? 6 : -6);
                        sparks[i][1] += 12;
                        // A spark re-enters when it leaves the left edge or reaches 52 pixels
                        // above the bottom.
                        if (sparks[i][0] <= (-10) || sparks[i][1] >= TileMap.screenHeight - 52) {
                            sparks[i][0] = (short) randomInt(240);
                            sparks[i][1] = (short) (50 + randomInt(200));
                            sparks[i][2] = (short) (1 + randomInt(2));
                        }
                        SpriteDrawer.addRectShape((byte) 1, sparks[i][0], sparks[i][1],
                                sparks[i][2], sparks[i][2], true, 36, 16777215, 500);
                    }
                }

                if (skillAnimFrame == 26) {
                    // The particle arrays are released on frame 26, after the last drawing frame,
                    // 25.
                    rainDrops = null;
                    sparks = null;
                }
                drawUnitEffects(26, 13, 0);
                break;
            }
            case 8: {
                // Three-flash variable spacing
                skillAnimLength = 11;
                // Effect type 20 three times at fixed offsets from the anchor, on frames 1, 5 and
                // 7.
                queueEffectOnFrame(1, anchorX - 5, anchorY + 4, 20, actingUnit >= 10 ? 1 : 0);
                queueEffectOnFrame(5, anchorX + 18, anchorY - 2, 20, actingUnit >= 10 ? 1 : 0);
                queueEffectOnFrame(7, anchorX + 0, anchorY + 1, 20, actingUnit >= 10 ? 1 : 0);
                break;
            }
            case 9: {
                // Single flash at the anchor
                skillAnimLength = 6;
                queueEffectOnFrame(1, anchorX + 0, anchorY + 0, 21, actingUnit >= 10 ? 1 : 0);
                break;
            }
            case 10: {
                // 5 random hits
                skillAnimLength = 27;
                if (skillAnimFrame == 1 || skillAnimFrame == 5 || skillAnimFrame == 9 || skillAnimFrame == 13 || skillAnimFrame == 17) {
                    int hitX = randomInt(40) + ((actingUnit >= 10) ? 160 : 40);
                    int hitY = 145 + randomInt(105);
                    // Effect type 22 at five random points, on frames 1, 5, 9, 13 and 17.
                    queueEffect(hitX, hitY, 22, 0);
                }
                break;
            }
            case 11: {
                // Random hits on even frames with a screen overlay
                skillAnimLength = 23;
                // New random coordinates are drawn on every frame, but only the pair whose i equals
                // the current skillAnimFrame is queued. That pair lands on the even frames 2..18.
                for (int i = 1; i < 20; i++) {
                    if (i % 2 == 0) {
                        int hitX = randomInt(40) + ((actingUnit >= 10) ? 160 : 40);
                        int hitY = 120 + randomInt(100);
                        queueEffectOnFrame(i, hitX, hitY, 21, actingUnit >= 10 ? 1 : 0);
                    }
                }
                // The full-screen rectangle is drawn on every frame of this animation.
                SpriteDrawer.addRectShape((byte) 1, 0, 0, TileMap.screenWidth, TileMap.screenHeight,
                        true, 20, 0, 1);
                break;
            }
            case 12: {
                // Single impact at anchor
                skillAnimLength = 10;
                queueEffectOnFrame(1, anchorX, anchorY, 5, 0);
                break;
            }
            case 13: {
                // Random hits — 5 random impact points
                skillAnimLength = 24;
                // Effect type 5 at five random points, on frames 1, 4, 7, 11 and 14.
                if (skillAnimFrame == 1 || skillAnimFrame == 4 || skillAnimFrame == 7 || skillAnimFrame == 11 || skillAnimFrame == 14) {
                    int hitX = randomInt(40) + ((actingUnit >= 10) ? 160 : 40);
                    int hitY = 145 + randomInt(105);
                    queueEffect(hitX, hitY, 5, 0);
                }
                break;
            }
            case 14: {
                // 9-point burst around the anchor
                skillAnimLength = 25;
                // Effect type 17 on nine frames, cycling through three points left, above and
                // right of the anchor.
                queueEffectOnFrame(1, anchorX - 15, anchorY - 5, 17, 0);
                queueEffectOnFrame(5, anchorX + 0, anchorY - 20, 17, 0);
                queueEffectOnFrame(9, anchorX + 15, anchorY - 5, 17, 0);
                queueEffectOnFrame(12, anchorX + 0, anchorY - 20, 17, 0);
                queueEffectOnFrame(15, anchorX - 15, anchorY - 5, 17, 0);
                queueEffectOnFrame(18, anchorX + 15, anchorY - 5, 17, 0);
                queueEffectOnFrame(20, anchorX - 15, anchorY - 5, 17, 0);
                queueEffectOnFrame(21, anchorX + 15, anchorY - 5, 17, 0);
                queueEffectOnFrame(22, anchorX + 0, anchorY - 20, 17, 0);
                break;
            }
            case 15: {
                // Multi-hit with jitter
                skillAnimLength = 26;
                if (skillAnimFrame == 1 || skillAnimFrame == 6 || skillAnimFrame == 11 || skillAnimFrame == 15
                        || skillAnimFrame == 17 || skillAnimFrame == 19 || skillAnimFrame == 21 || skillAnimFrame == 23) {
                    // Eight hits with x jitter of -5 to 5 and y up to 25 pixels above the anchor.
                    int jitterOffset = -5 + randomInt(10);
                    int impactY = anchorY - randomInt(25);
                    queueEffect(anchorX + jitterOffset, impactY, 19, actingUnit >= 10 ? 1 : 0);
                }
                break;
            }
        }

        // Tick skillAnimFrame
        if (++skillAnimFrame >= skillAnimLength) {
            // Both flags clear together, which lets performAction continue on its next call.
            hasSkillAnim = false;
            skillAnimRunning = false;
            skillAnimLength = skillAnimFrame = 0;
        }
    }

    /* ════════════════════════════════════════════════════
       AI / combat helpers
       ════════════════════════════════════════════════════ */

    private static byte findHealSkill(byte[][] table) {
        for (int i = 0; i < table.length; i++) {
            // The first slot whose id is 24 to 26 counts as a heal skill.
            if (table[i][1] >= 24 && table[i][1] <= 26) {
                return (byte) i;
            }
        }
        return -1;
    }

    private static byte findAttackSkill(byte[][] table) {
        for (int i = 0; i < table.length; i++) {
            // Any id of 23 or lower counts as an attack skill, and the first such slot wins.
            if (table[i][1] <= 23) {
                return (byte) i;
            }
        }
        return -1;
    }

    private static byte findReviveSkill(byte[][] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][1] == 27) {
                return (byte) i;
            }
        }
        return -1;
    }

    /* ── 生命值查询 ── */
    private byte findWoundedEnemy() {
        for (int i = 0; i < enemyCount; i++) {
            // A living enemy at or below two thirds of maxHp counts: with maxHp 600, hp 400
            // qualifies and 401 does not.
            if (enemies[i].hp <= (enemies[i].maxHp << 1) / 3 && enemies[i].hp > 0) {
                return (byte) i;
            }
        }
        return -1;
    }

    private byte findDeadEnemy() {
        for (int i = 0; i < enemyCount; i++) {
            // The first enemy at 0 hp or below is returned, without checking retreated.
            if (enemies[i].hp <= 0) {
                return (byte) i;
            }
        }
        return -1;
    }

    /* ── 技能 / 攻击发动 ── */

    private void startSkill(Player2 unit) {
        // Picks one of the first five skills. Column 0 of skillParams sets the targeting mode
        // used by chooseTarget.
        currentSkill = unit.skills[randomInt(5)][1];
        // The targeting mode is refreshed for every chosen skill.
        targetMode = (byte) GameData.skillParams[currentSkill][0];
        targetIndex = chooseTarget();
        // Only skills 0..15 have an animation in playSkillAnimation. Higher ids never set
        // hasSkillAnim, so performAction never waits on them.
        if (currentSkill <= 15) {
            hasSkillAnim = true;
        }
        setPhase((byte) 18);
    }

    private void startAttack(Player2 unit) {
        // A basic attack targets by the unit's combatType, so types 0 to 2 map onto the three
        // targeting modes.
        targetMode = unit.combatType;
        targetIndex = chooseTarget();
        // Phase 14 runs a basic attack with no skill bonuses.
        setPhase((byte) 14);
    }

    /* 按目标模式选择攻击目标 */
    private byte chooseTarget() {
        switch (targetMode) {
            case 0:
                // The seed is above the 999 hp cap, so any living unit can be chosen. Returns -1
                // when no living, unstunned unit has a clear path.
                short bestHp = 1000;
                byte bestIdx = -1;
                for (int i = 0; i < partySize; i++) {
                    if (actors[partyOrder[i]].hp > 0 && actors[partyOrder[i]].hp < bestHp
                            && isPathClear(gridRow(enemyCount, actingUnit - 10), enemies[actingUnit - 10].side,
                            gridRow(partySize, i), actors[partyOrder[i]].side)
                            && !actors[partyOrder[i]].retreated) {
                        bestHp = actors[partyOrder[i]].hp;
                        bestIdx = (byte) i;
                    }
                }
                return bestIdx;

            case 1:
                do {
                    // Rolls party positions until one is alive and present. Phase 1 only reaches
                    // an enemy turn while such a member exists.
                    nextTarget = (byte) randomInt(partySize - 1);
                } while (actors[partyOrder[nextTarget]].hp <= 0
                        || actors[partyOrder[nextTarget]].retreated);
                return nextTarget;

            case 2:
                // Mode 2 hits everyone, so the index only feeds the message and animation anchor.
                return 0;
        }
        return 0;
    }

    /* ── 行动判定 ── */

    private byte computeDefense(Player2 unit) {
        // Status 2 lowers defense by 20 with a floor of 0: defense 15 becomes 0.
        byte defense = (byte) ((unit.statuses[2] == 0) ? unit.defense : Math.max(unit.defense - 20, 0));
        if (hasTreasure((byte) 1)) {
            // The treasure 1 bonus is added for any defending unit.
            defense += 5;
        }
        return defense;
    }

    private void performAction(Player2 unit, Player2 target, int actionType, boolean useSkill) {

        drawMessage(unit.name + "开始"
                + (actionType != 2 ? "对" + target.name : "")
                + (useSkill ? "施放" + GameData.skillNames[currentSkill] : "发动普通攻击"));
        drawPointerAnim(unit.x, unit.y - 37);

        int attackPower = unit.attack;
        int hitChance = unit.accuracy;
        int critChance = unit.critChance;

        if (useSkill) {
            // Skill bonuses come from skillParams columns 2 to 4 for attack, hit and crit.
            attackPower += GameData.skillParams[currentSkill][2];
            hitChance += GameData.skillParams[currentSkill][3];
            critChance += GameData.skillParams[currentSkill][4];

            if (currentSkill == 21) {
                // Skill 21 costs 20%: 120 becomes 96.
                attackPower -= attackPower * 20 / 100;
            }
            if (currentSkill == 19) {
                // Skill 19 adds 30% of the user's hp, at least 10: 95 hp adds 28.
                attackPower += Math.max(unit.hp * 30 / 100, 10);
            }
        }

        if (unit.statuses[1] != 0) {
            // Status 1 cuts a further 20%, applied after the skill bonuses.
            attackPower -= attackPower * 20 / 100;
        }
        if (hasTreasure((byte) 0) && actingUnit < 10) {
            // Treasure 0 adds 10% for party actions only: 96 becomes 105.
            attackPower += attackPower / 10;
        }
        if (hasTreasure((byte) 3) && actingUnit < 10) {
            hitChance += 3;
        }

        if (actionStep == 1 && actionType != 2) {
            // randomInt(100) <= hitChance: a hit chance of 85 lands on 86 of 101 values, and 100
            // or more always hits.
            hitFlags[0] = randomInt(100) <= hitChance;
            critFlags[0] = randomInt(100) <= critChance;
        }
        if (actionStep == 2 && useSkill) {
            // A skill adds effect type 3 on the user at step 2.
            queueEffect(unit.x, unit.y, 3, 0);
        }
        if (actionStep == 7) {
            unit.setState((byte) 3);
            if (critFlags[0] && actionType != 2) {
                // A critical hit is marked on the user at step 7, 14 pixels above.
                queueEffect(unit.x, unit.y - 14, 2, 0);
            }
        }
        if (actionStep == 12) {
            unit.setState((byte) 7);
            if (hasSkillAnim) {
                skillAnimRunning = true;
                // currentSkill doubles as the animation number, so only ids 0 to 15 set
                // hasSkillAnim.
                playSkillAnimation(currentSkill, target.x, target.y);
            }
        }
        if (actionStep >= 13) {
            if (actionType == 2) {
                if (actingUnit >= 10) {
                    for (int i = 0; i < partySize; i++) {
                        if (actionStep == 13 && !actors[partyOrder[i]].retreated
                                && actors[partyOrder[i]].hp > 0 && !actors[partyOrder[i]].retreated) {
                            // Hit-all attacks roll hit and crit per target at step 13, so each
                            // unit can be missed or critted separately.
                            hitFlags[i] = randomInt(100) <= hitChance;
                            critFlags[i] = randomInt(100) <= critChance;
                            setHitAnimation(actors[partyOrder[i]], critFlags[i], hitFlags[i]);
                        }
                        if (actionStep >= 23 && actionStep <= 40 && !actors[partyOrder[i]].retreated) {
                            if (actionStep == 23) {
                                // Damage is computed at step 23 against each target's own defense
                                // and guard state.
                                damageDealt[i] = calcDamage(scaleDamage(attackPower),
                                        computeDefense(actors[partyOrder[i]]),
                                        critFlags[i],
                                        actors[partyOrder[i]].state == 4);
                            }
                            if (actionStep == 35 && hitFlags[i]) {
                                // hp is applied at step 35 and floored at 0.
                                actors[partyOrder[i]].hp -= damageDealt[i];
                                actors[partyOrder[i]].hp = (short) Math.max(actors[partyOrder[i]].hp, 0);
                            }
                            if (actionStep >= 23 && actionStep <= 35 && actors[partyOrder[i]].hp > 0) {
                                drawDamageNumber(actors[partyOrder[i]], damageDealt[i], hitFlags[i], 0, actionStep - 23);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < enemyCount; i++) {
                        if (actionStep == 13 && !enemies[i].retreated
                                && enemies[i].hp > 0) {
                            hitFlags[i] = randomInt(100) <= hitChance;
                            critFlags[i] = randomInt(100) <= critChance;
                            setHitAnimation(enemies[i], critFlags[i], hitFlags[i]);
                        }
                        if (actionStep >= 23 && actionStep <= 42 && !enemies[i].retreated) {
                            if (actionStep == 23) {
                                if (enemies[i].hp > 0) {
                                    damageDealt[i] = calcDamage(scaleDamage(attackPower),
                                            computeDefense(enemies[i]),
                                            critFlags[i],
                                            enemies[i].state == 4);
                                } else {
                                    // -1 marks a slot that was already down at step 23, so no
                                    // number is drawn for it.
                                    damageDealt[i] = -1;
                                }
                            }
                            if (actionStep >= 23 && actionStep <= 35 && damageDealt[i] != -1
                                    && !enemies[i].retreated) {
                                drawDamageNumber(enemies[i], damageDealt[i], hitFlags[i], 0, actionStep - 23);
                            }
                            if (actionStep == 35 && hitFlags[i]) {
                                enemies[i].hp -= damageDealt[i];
                                enemies[i].hp = (short) Math.max(enemies[i].hp, 0);
                            }
                        }
                    }
                }
            } else {
                if (actionStep == 13 && !target.retreated) {
                    setHitAnimation(target, critFlags[0], hitFlags[0]);
                }
                if (actionStep >= 23 && actionStep <= 42 && !target.retreated) {
                    if (actionStep == 23) {
                        // Single-target damage uses the rolls from step 1.
                        damageDealt[0] = calcDamage(scaleDamage(attackPower), computeDefense(target), critFlags[0], target.state == 4);
                    }
                    if (actionStep >= 23 && actionStep <= 35) {
                        drawDamageNumber(target, damageDealt[0], hitFlags[0], 0, actionStep - 23);
                        if (useSkill && currentSkill == 22) {
                            if (hitFlags[0]) {
                                // Skill 22 heals the user for half the damage it dealt. Example:
                                // 81 damage heals 40, capped at maxHp.
                                drawDamageNumber(unit, damageDealt[0] / 2, hitFlags[0], 1, actionStep - 23);
                                if (actionStep == 35) {
                                    unit.hp += damageDealt[0] / 2;
                                    unit.hp = (short) Math.min(unit.maxHp, unit.hp);
                                }
                            }
                        }
                        if (actionStep == 35 && hitFlags[0]) {
                            target.hp -= damageDealt[0];
                            target.hp = (short) Math.max(target.hp, 0);
                            // status infliction
                            if (target.hp > 0 && useSkill && GameData.skillParams[currentSkill][5] != 0 && randomInt(100) <= 75) {
                                // skillParams column 5 holds the status number 1 to 4, and counter
                                // index status - 1 is set to 2. For bleed that gives two ticks.
                                target.statuses[GameData.skillParams[currentSkill][5] - 1] = 2;
                                // queue status effect animation
                                int tx = target.x, ty = target.y;
                                statusAnimId = (byte) GameData.skillParams[currentSkill][5];
                                statusAnimX = (short) tx;
                                statusAnimY = (short) ty;
                                statusAnimPending = true;
                                statusAnimFrame = 0;
                                if (currentSkill == 20) {
                                    // Example: 30 damage sets bleedDamage to 5. Anything under 12
                                    // damage still gives 1.
                                    target.bleedDamage = (short) Math.max(1, damageDealt[0] / 6);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (actionStep == 23) {
            // The user returns to state 6 at step 23, as damage begins to show.
            unit.setState((byte) 6);
        }
        // The step counter stalls at step 12 for as long as the skill animation runs. The step
        // advances again only after playSkillAnimation clears skillAnimRunning, which happens on
        // the same frame the effect ends.
        if (!skillAnimRunning) {
            actionStep++;
        }
        // The action lasts until step 43, then hands back to phase 1.
        if (actionStep >= 43) {
            unit.acted = true;
            setPhase((byte) 1);
        }
    }

    private static void setHitAnimation(Player2 unit, boolean isCrit, boolean hit) {
        if (unit.state != 4 && !isCrit && hit) {
            // Plain hit is state 5, critical state 8, and a hit while guarding state 9. A miss
            // leaves the state unchanged.
            unit.setState((byte) 5);
        } else if (unit.state != 4 && isCrit && hit) {
            unit.setState((byte) 8);
        } else if (unit.state == 4 && hit) {
            unit.setState((byte) 9);
        }
    }

    /* ── 伤害数字渲染 ── */

    private int scaleDamage(int attackPower) {
        // Damage varies from 90% to 100% of attack power: 50 gives 45 + 0..5, that is 45 to 50.
        return attackPower * 90 / 100 + randomInt(attackPower - attackPower * 90 / 100);
    }

    // Draw damage number overlay at animation step
    private static void drawDamageNumber(Player2 unit, int damage, boolean hit, int team, int phase) {
        byte[] yOffsets = {0, -3, -5, -3, 0};
        // Numbers above 999 are shown as 999. The damage value itself is not changed.
        int clamped = Math.min(999, damage);

        if (hit) {
            // Hundreds digit
            if (clamped >= 100 && phase >= 0) {
                // Digits appear in stages: hundreds at phase 0, tens at 2, ones at 4, each rising
                // through the bounce offsets.
                SpriteDrawer.addImageRegion(112, unit.x - 13,
                        unit.y - 35 + yOffsets[phase >= 4 ? 4 : phase],
                        (clamped / 100) << 3, team * 7, 8, 7, 36, (byte) 0, 500);
            }
            // Tens digit
            if (clamped >= 10 && phase >= 2) {
                // The tens digit sits at x - 4 for three digits and at x - 8 for two.
                SpriteDrawer.addImageRegion(112, -(byte) ((clamped >= 100) ? 4 : 8) + unit.x,
                        unit.y - 35 + yOffsets[(phase - 2 >= 4) ? 4 : phase - 2],
                        (clamped / 10 % 10) << 3, team * 7, 8, 7, 36, (byte) 0, 500);
            }
            // Ones digit
            if (phase >= 4) {
                // The ones digit shifts right as more digits come before it. Example: for 123 the
                // digits sit at x - 13, x - 4 and x + 5.
                SpriteDrawer.addImageRegion(112,
                        unit.x - (clamped < 100 ? (clamped < 10 ? 4 : -1) : -5),
                        unit.y - 35 + yOffsets[(phase - 4 >= 4) ? 4 : phase - 4],
                        (clamped % 10) << 3, team * 7, 8, 7, 36, (byte) 0, 500);
            }
        } else {
            // Show miss text
            SpriteDrawer.addImage(79, unit.x - 15, unit.y - 35 + yOffsets[phase < 4 ? phase : 4], 36, (byte) 0, 500);
        }
    }

    /* ── 伤害结算 ── */

    private static short calcDamage(int baseDamage, int defense, boolean critical, boolean guarding) {
        // Division happens before the crit multiplication, so halving drops the remainder first.
        // Example: base 101, defense 20 gives 101 - 20 = 81; guarding gives 40; a crit then gives
        // 80.
        return (short) ((baseDamage - baseDamage * defense / 100) / (guarding ? 2 : 1) * (critical ? 2 : 1));
    }

	public final void initBattle() {
		// Map images are released before battle sprites load.
		SpriteDrawer.releaseImagesExcept(new int[0]);
		SpriteDrawer.releaseMapImagesExcept(new int[0]);
		// The lead's map position is saved so it can be restored after the battle.
		setSavedPosition(actors[partyOrder[0]].x,
				actors[partyOrder[0]].y,
				actors[partyOrder[0]].direction);
		for (int idx = 0; idx < partySize; idx++) {
			// Only active members load their battle animations.
			actors[(partyOrder[idx])].loadAnimations();
		}
		switch (partySize) {
		case 1:
			// battlePositions rows 0 to 2 are party spots and rows 3 to 5 enemy spots. Column 0 or
			// 1 is picked by side. Y is stored as a distance up from the bottom of the stage.
			actors[(partyOrder[0])].x = battlePositions[1][(actors[(partyOrder[0])].side == 2 ? 0
					: 1)][0];
			// Example: a lone member with side 2 takes column 0, so x is 160 and y is screenHeight
			// - 120.
			actors[(partyOrder[0])].y = stage.screenHeight
					- battlePositions[1][(actors[(partyOrder[0])].side == 2 ? 0
							: 1)][1];
			break;

		case 2:
			actors[(partyOrder[0])].x = battlePositions[0][(actors[(partyOrder[0])].side == 2 ? 0
					: 1)][0];
			// Two members take rows 0 and 2, leaving the middle row empty.
			actors[(partyOrder[0])].y = stage.screenHeight
					- battlePositions[0][(actors[(partyOrder[0])].side == 2 ? 0
							: 1)][1];
			actors[(partyOrder[1])].x = battlePositions[2][(actors[(partyOrder[1])].side == 2 ? 0
					: 1)][0];
			actors[(partyOrder[1])].y = stage.screenHeight
					- battlePositions[2][(actors[(partyOrder[1])].side == 2 ? 0
							: 1)][1];

			break;
		case 3:
			for (int idx = 0; idx < partySize; idx++) {
				actors[(partyOrder[idx])].x = battlePositions[idx][(actors[(partyOrder[idx])].side == 2 ? 0
						: 1)][0];
				actors[(partyOrder[idx])].y = stage.screenHeight
						- battlePositions[idx][(actors[(partyOrder[idx])].side == 2 ? 0
								: 1)][1];
			}
			break;
		}
		if (enemySpecs != null) {
			// The array is sized from enemySpecs.length, but only the first enemyCount entries are
			// created.
			enemies = new Player2[enemySpecs.length];
			for (int idx = 0; idx < enemyCount; idx++) {
				enemies[idx] = new Player2(this);
				// generate builds the unit from its spec row, and scripted fights overwrite the
				// stats afterwards.
				enemies[idx].generate(enemySpecs[idx]);
				Player2 unit = enemies[idx];
				int r = randomInt(100);
				// Only enemies of level 10 or higher can get the six generated skills. Element 0 of
				// each slot is set to 1.
				if (r <= 60 && unit.level >= 10) {
					unit.skills = new byte[6][4];
					for (int idx2 = 0; idx2 < unit.skills.length; idx2++) {
						unit.skills[idx2][0] = 1;
					}

					switch (unit.combatType) {
					case 0:
						for (int idx2 = 0; idx2 < unit.skills.length; idx2++) {
							// Type 0 draws ids from 16 up: level 35 gives (35 - 10) / 20 = 1, so
							// 16 or 17. Level 60 gives 16 to 18.
							unit.skills[idx2][1] = (byte) (16 + randomInt((Math
									.min(unit.level, 60) - 10) / 20));
						}
						break;
					case 1:
						for (int idx2 = 0; idx2 < unit.skills.length; idx2++) {
							// Type 1 uses the same spread from 20: 20 to 22 at level 60.
							unit.skills[idx2][1] = (byte) (20 + randomInt((Math
									.min(unit.level, 60) - 10) / 20));
						}
						break;
					case 2:
						// Type 2 uses a tier of 0 to 2 from the same formula, with five ids per
						// tier.
						switch ((Math.min(unit.level, 60) - 10) / 20) {
						case 0:
							byte[] values = {0, 4, 8, 12, 24};
							for (int idx2 = 0; idx2 < unit.skills.length; idx2++) {
								unit.skills[idx2][1] = values[randomInt(values.length - 1)];
							}
							break;
						case 1:
							values = new byte[]{1, 5, 9, 13, 25};
							for (int idx2 = 0; idx2 < unit.skills.length; idx2++) {
								unit.skills[idx2][1] = values[randomInt(values.length - 1)];
							}
							break;
						case 2:
							values = new byte[]{2, 6, 10, 14, 26};
							for (int idx2 = 0; idx2 < unit.skills.length; idx2++) {
								unit.skills[idx2][1] = values[randomInt(values.length - 1)];
							}
							break;
						}
						break;
					}
				}
			}
			switch (enemyCount) {
			case 1:
				// Enemies with side 1 take column 0. A lone enemy uses row 4, giving x 80 and y
				// screenHeight - 120.
				enemies[0].x = battlePositions[4][(enemies[0].side == 1 ? 0
						: 1)][0];
				enemies[0].y = stage.screenHeight
						- battlePositions[4][(enemies[0].side == 1 ? 0 : 1)][1];
				break;
			case 2:
				// Two enemies use rows 3 and 5.
				enemies[0].x = battlePositions[3][(enemies[0].side == 1 ? 0
						: 1)][0];
				enemies[0].y = stage.screenHeight
						- battlePositions[3][(enemies[0].side == 1 ? 0 : 1)][1];
				enemies[1].x = battlePositions[5][(enemies[1].side == 1 ? 0
						: 1)][0];
				enemies[1].y = stage.screenHeight
						- battlePositions[5][(enemies[1].side == 1 ? 0 : 1)][1];
				break;
			case 3:
				for (int idx = 0; idx < enemyCount; idx++) {
					// Three enemies use rows 3, 4 and 5.
					enemies[idx].x = battlePositions[idx + 3][(enemies[idx].side == 1 ? 0
							: 1)][0];
					enemies[idx].y = stage.screenHeight
							- battlePositions[idx + 3][(enemies[idx].side == 1 ? 0
									: 1)][1];
				}
				break;
			}
		} else {

			System.out.println("Load Enemy Data Fail");
		}
		actionStep = 0;
		pointerFrame = 0;
		hitFlags = new boolean[3];
		critFlags = new boolean[3];
		// Phase 0 starts the 15-frame intro.
		setPhase((byte) 0);
	}

	/**
	 * phaseCursor is both a tick counter and the menu or target cursor, so every phase change
	 * resets the selection to 0.
	 */
	private void setPhase(byte newPhase) {
		// Each phase change also clears the cursor and re-enables confirming.
		phaseCursor = 0;
		phase = newPhase;
		canAct = true;
	}

	public final void drawBattle(Graphics g) {
		GameCanvas.clearScreen();
		// The backdrop is drawn twice: normal on the left, mirrored at half the screen width.
		SpriteDrawer.addImage(battleBackground, 0, stage.screenHeight - 52, 36,
				(byte) 0, 0);
		SpriteDrawer.addImage(battleBackground, TileMap.screenWidth / 2,
				stage.screenHeight - 52, 36, (byte) 1, 0);
		// The bottom panel strips are drawn the same way, normal and mirrored.
		SpriteDrawer.addImageRegion(3, 0, stage.screenHeight, 0,
				0, 120, 58, 36, (byte) 0, 600);
		SpriteDrawer.addImageRegion(3, TileMap.screenWidth / 2,
				stage.screenHeight, 0, 0, 120, 58, 36, (byte) 1, 600);
		SpriteDrawer.addImageRegion(3, 0, stage.screenHeight, 0,
				58, 120, 13, 36, (byte) 0, 600);
		SpriteDrawer.addImageRegion(3, TileMap.screenWidth / 2,
				stage.screenHeight, 0, 58, 120, 13, 36, (byte) 1,
				600);
		// Effects are drawn before the status effect and the units.
		drawEffects(g);

		// A queued effect plays once over 6 frames: two 12x11 cells are drawn side by side, lifted
		// by yOffsets, and statusAnimPending clears afterwards. An effect code of 0 is dropped at
		// once. Codes other than 1 to 4 draw cell 0 twice.
		if (statusAnimPending) {
			if (statusAnimId == 0) {
				statusAnimPending = false;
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
				byte[] frameIndices = new byte[2];
				switch (statusAnimId) {
				case 1:
					frameIndices = new byte[2];
					frameIndices[1] = 5;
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
				// Two cells, 12 pixels apart, centred on the target.
				SpriteDrawer.addImageBytes(8,
						statusAnimX - 12,
						statusAnimY + yOffsets[statusAnimFrame], frames[frameIndices[0]], 36,
						(byte) 0, statusAnimY);
				SpriteDrawer.addImageBytes(8, statusAnimX,
						statusAnimY + yOffsets[statusAnimFrame], frames[frameIndices[1]], 36,
						(byte) 0, statusAnimY);
				statusAnimFrame = (byte) (statusAnimFrame + 1);
				if (statusAnimFrame >= yOffsets.length) {
					statusAnimFrame = 0;
					statusAnimPending = false;
				}
			}
		}
		// The shake applies in battle too, where cameraY starts at 0 after resetCamera.
		updateShake();
		for (int idx = 0; idx < partySize; idx++) {
			// Retreated units are not drawn, but defeated units still are.
			if (!(actors[partyOrder[idx]].retreated))
				actors[partyOrder[idx]].drawHero();
		}
		for (int idx = 0; idx < enemyCount; idx++) {
			if ((!enemies[idx].retreated))
				enemies[idx].drawEnemy();
		}
		switch (phase) {
		case 0:
			drawMessage("战斗即将开始！");
			break;
		case 2:
			byte actorIdx = partyOrder[actingUnit];
			if (actors[actorIdx].fleeing && actors[actorIdx].hp > 0) {
				canAct = false;
				drawPointerAnim(
						actors[actorIdx].x,
						actors[actorIdx].y - 37);
				drawMessage(new StringBuffer(String.valueOf(
						GameData.heroNames[actors[actorIdx].typeId]))
						.append("撤退中").toString());
				phaseCursor++;
				// A retreating unit is shown for 5 ticks, then is marked retreated and leaves the
				// battle.
				if (phaseCursor >= 5) {
					actors[actorIdx].retreated = true;
					setPhase((byte) 1);
					break;
				}
			} else {
				// Bleed ticks on steps 1 to 13 of a party turn, like the enemy path in
				// updateBattle.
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
							applyBleed(actors[actorIdx]);
					} else {
						actionStep = 14;
					}
				}
				// The command menu appears from step 14.
				if (actionStep >= 14) {
					drawPointerAnim(
							actors[actorIdx].x,
							actors[actorIdx].y - 37);
					drawPartyPortraits(0,
							stage.screenHeight);
					canvas.drawBorder(9 + actingUnit * 56,
							stage.screenHeight - 50, 46,
							47, 650);
					drawCommandMenu(0, 0);
				}
				actionStep++;
				if (actionStep >= 20) {
					// Past 19, the step wraps to 18, so it stays at 18 or 19 while the menu waits.
					actionStep = 18;
				}
			}
			break;
		case 4:
		case 11:
			drawTargetInfo(targetMode);
			break;
		case 8:
			drawSelectedUnit();
			break;
		case 9:
			Player2 unit = actors[partyOrder[targetIndex]];
			byte[] effect = ItemUtil.itemBag[canvas.itemCursor];
			drawMessage(new StringBuffer(
					String.valueOf(GameData.heroNames[actors[partyOrder
							[actingUnit]].typeId]))
					.append("使用了").append(
							GameData.itemNames[effect[1]]).toString());
			// Item ids above 5 take 37 steps, others 23. Only the longer run reaches the second
			// energy window from step 24.
			byte endTick = (byte) (effect[1] > 5 ? 37 : 23);
			if (actionStep == 5)
				queueEffect(unit.x,
						unit.y - 8, 4, 0);
			if (actionStep >= 10 && actionStep <= 22) {
				if (GameData.itemEffects[0][effect[1]] != 0) {
					if (actionStep == 10) {
						// The hp effect is applied once, at step 10, capped at maxHp, then shown
						// over 13 steps.
						unit.hp = (short) (unit.hp + GameData.itemEffects[0][effect[1]]);
						unit.hp = (short) Math.min(
								unit.hp, unit.maxHp);
						restoreAmount = GameData.itemEffects[0][effect[1]];
					}
					drawDamageNumber(unit,
							restoreAmount, true, 1,
							actionStep - 10);
				} else if (GameData.itemEffects[1][effect[1]] != 0) {
					if (actionStep == 10) {
						// The energy effect is used only when there is no hp effect, and is capped
						// at maxEnergy.
						unit.energy = (short) (unit.energy + GameData.itemEffects[1][effect[1]]);
						unit.energy = (short) Math.min(
								unit.energy,
								unit.maxEnergy);
						restoreAmount = GameData.itemEffects[1][effect[1]];
					}
					drawDamageNumber(unit,
							restoreAmount, true, 2,
							actionStep - 10);
				}
			}
			if (actionStep >= 24
					&& actionStep <= 36
					&& GameData.itemEffects[1][effect[1]] != 0) {
				if (actionStep == 24) {
					// A second energy boost can follow an hp item, applied at step 24.
					unit.energy = (short) (unit.energy + GameData.itemEffects[1][effect[1]]);
					unit.energy = (short) Math.min(unit.energy,
							unit.maxEnergy);
					restoreAmount = GameData.itemEffects[1][effect[1]];
				}
				drawDamageNumber(unit, restoreAmount,
						true, 2, actionStep - 24);
			}
			actionStep++;
			// Column 2 of the item row is its count. The row is removed when the count reaches 0,
			// and the selection goes back to itemCursor 0.
			if (actionStep >= endTick) {
				ItemUtil.itemBag[canvas.itemCursor][2]--;
				if (ItemUtil.itemBag[canvas.itemCursor][2] == 0) {
					ItemUtil.removeRow(canvas.itemCursor, ItemUtil.itemBag);
					// After a row is removed, the cursor returns to the first row.
					canvas.itemCursor = 0;
				}
				// The user is marked acted and set to state 6 before control returns to phase 1.
				actors[(partyOrder[actingUnit])].acted = true;
				actors[(partyOrder[actingUnit])].setState((byte) 6);
				setPhase((byte) 1);
				actionStep = 0;
			}
			break;
		case 10:
			// The skill list is shown with the party bar and the acting member's border.
			drawPartyPortraits(0, stage.screenHeight);
			canvas.drawBorder(9 + actingUnit * 56,
					stage.screenHeight - 50, 46, 47, 650);
			drawSkillMenu(0, 0);
			break;
		case 15:
			// settleBattle keys its steps to actionStep, which phase 1 set to 0.
			settleBattle();
			break;
		case 7:
			drawItemMenu(0, 0);
			drawPartyPortraits(0, stage.screenHeight);
			canvas.drawBorder(9 + actingUnit * 56,
					stage.screenHeight - 50, 46, 47, 650);
			break;
		case 16:
			drawTargetMenu();
			break;
		case 17:
			castSupportSkill(actors[partyOrder[actingUnit]],
					actors[partyOrder[targetIndex]]);
			break;
		case 19:
			// In this phase actingUnit holds an enemy index plus 10, so it must be at least 10.
			castSupportSkill(enemies[actingUnit - 10],
					enemies[targetIndex]);
			break;
		}
	}

	private byte firstAliveEnemy() {
		for (int idx = 0; idx < enemyCount; idx++) {
			// Returns the first enemy with hp left, or 0 if none, and ignores retreated.
			if (enemies[idx].hp > 0) {
				return (byte) idx;
			}
		}
		return 0;
	}

	/**
	 * Maps a party member's order to a grid row, matching the battlePositions rows used in
	 * initBattle. One unit sits in the middle row 1, two units in rows 0 and 2, and three units in
	 * rows 0 to 2.
	 */
	private static byte gridRow(int count, int order) {
		switch (count) {
		case 1:
			return 1;
		case 2:
			// Two units use rows 0 and 2.
			return (byte) (order == 0 ? 0 : 2);
		case 3:
			return (byte) order;
		}
		// Counts other than 1 to 3 map to row 0.
		return 0;
	}

	/**
	 * phaseCursor is the targeted enemy index here. Option 0 also requires a clear path from the
	 * active unit. Option 1 needs only a living, unstunned target. Option 2 marks every living
	 * enemy.
	 */
	private void drawTargetInfo(int option) {
		// The pointer stays over the acting party member while a target is chosen.
		drawPointerAnim(actors[(partyOrder[actingUnit])].x,
				actors[(partyOrder[actingUnit])].y - 37);
		switch (option) {
		case 0:
			// Shows the name and one of three labels chosen by combatType 0, 1 or other.
			SpriteDrawer.addTextLines(
					(byte) 4,
					new StringBuffer(String.valueOf(enemies[phaseCursor].name)).append(
							"-").append(
							(enemies[phaseCursor].combatType != 0 
							? enemies[phaseCursor].combatType != 1 ? "智"
									: "敏" : "勇")).toString(),
					6, 0 + stage.screenHeight - 37 + GameCanvas.lineHeight / 2, 36,
					0, 16777215, 650);
			// hp is shown as a truncated percentage: 150 of 600 shows 25%.
			SpriteDrawer.addTextLines(
					(byte) 4,
					new StringBuffer("体力：").append(
							enemies[phaseCursor].hp * 100 / enemies[phaseCursor].maxHp)
							.append("%").toString(), 6,
					0 + stage.screenHeight - 13 + GameCanvas.lineHeight / 2, 36, 0,
					16777215, 650);
			// Mode 0 also needs a clear path from the actor's row and side to the target's.
			canAct = enemies[phaseCursor].hp > 0
					&& !(enemies[phaseCursor].retreated)
					&& isPathClear(gridRow(
							partySize,
							actingUnit),
							actors[(partyOrder[actingUnit])].side,
							gridRow(enemyCount, phaseCursor),
							enemies[phaseCursor].side);
			canvas.drawArrow(enemies[phaseCursor].x + 15,
					enemies[phaseCursor].y - 8, canAct ? 0 : 2,
					true);
			break;
		case 1:
			SpriteDrawer.addTextLines(
					(byte) 4,
					new StringBuffer(String.valueOf(enemies[phaseCursor].name)).append(
							"-").append(
							(enemies[phaseCursor].combatType != 0
							? enemies[phaseCursor].combatType != 1 ? "智"
									: "敏" : "勇")).toString(),
					6, 0 + stage.screenHeight - 37 + GameCanvas.lineHeight / 2, 36,
					0, 16777215, 650);
			SpriteDrawer.addTextLines(
					(byte) 4,
					new StringBuffer("体力：").append(
							enemies[phaseCursor].hp * 100 / enemies[phaseCursor].maxHp)
							.append("%").toString(), 6,
					0 + stage.screenHeight - 13 + GameCanvas.lineHeight / 2, 36, 0,
					16777215, 650);
			canAct = enemies[phaseCursor].hp > 0 && !enemies[phaseCursor].retreated;
			canvas.drawArrow(enemies[phaseCursor].x + 15,
					enemies[phaseCursor].y - 8, canAct ? 0 : 2,
					true);
			break;
		case 2:
			drawMessage("敌方所有目标");
			for (int idx = 0; idx < enemyCount; idx++) {
				// Marks every living, present enemy. The colour check inside never sees hp at 0 or
				// below.
				if (!enemies[idx].retreated && enemies[idx].hp > 0) {
					canvas.drawArrow(enemies[idx].x + 15,
							enemies[idx].y - 8, enemies[idx].hp <= 0 ? 2 : 0,
							true);
				}
			}
			break;
		}
	}

	/**
	 * Rebuilds a 3-row by 4-column grid. The row is the slot from gridRow's layout and the column
	 * is the unit's side. A cell is 1 only for a living unit. Party units must also not be
	 * retreated. Party units are written after enemies, so they win a shared cell.
	 */
	private void updateAttackMap() {
		// A new grid on every call, so units that fell since the last call are cleared.
		attackGrid = new byte[3][4];
		switch (enemyCount) {
		case 1:
			// A lone enemy occupies the middle row, at the column of its side.
			attackGrid[1][(enemies[0].side)] = (byte) (enemies[0].hp <= 0 ? 0
					: 1);
			break;
		case 2:
			attackGrid[0][(enemies[0].side)] = (byte) (enemies[0].hp <= 0 ? 0
					: 1);
			attackGrid[2][(enemies[1].side)] = (byte) (enemies[1].hp <= 0 ? 0
					: 1);
			break;
		case 3:
			attackGrid[0][(enemies[0].side)] = (byte) (enemies[0].hp <= 0 ? 0
					: 1);
			attackGrid[1][(enemies[1].side)] = (byte) (enemies[1].hp <= 0 ? 0
					: 1);
			attackGrid[2][(enemies[2].side)] = (byte) (enemies[2].hp <= 0 ? 0
					: 1);
			break;
		}
		switch (partySize) {
		case 1:
			// A lone member also occupies the middle row, so when the two sides match, the party
			// unit's value is written after the enemy's.
			attackGrid[1][(actors[partyOrder[0]].side)] = (byte) (actors[partyOrder[0]].hp > 0
					&& !actors[partyOrder[0]].retreated ? 1 : 0);
			break;
		case 2:
			attackGrid[0][(actors[partyOrder[0]].side)] = (byte) (actors[partyOrder[0]].hp > 0
					&& !actors[partyOrder[0]].retreated ? 1 : 0);
			attackGrid[2][(actors[partyOrder[1]].side)] = (byte) (actors[partyOrder[1]].hp > 0
					&& !actors[partyOrder[1]].retreated ? 1 : 0);
			break;
		case 3:
			attackGrid[0][(actors[partyOrder[0]].side)] = (byte) (actors[partyOrder[0]].hp > 0
					&& !actors[partyOrder[0]].retreated ? 1 : 0);
			attackGrid[1][(actors[partyOrder[1]].side)] = (byte) (actors[partyOrder[1]].hp > 0
					&& !actors[partyOrder[1]].retreated ? 1 : 0);
			attackGrid[2][(actors[partyOrder[2]].side)] = (byte) (actors[partyOrder[2]].hp > 0
					&& !actors[partyOrder[2]].retreated ? 1 : 0);
			break;
		}
	}

	// True when no living unit in the attack grid stands between the two positions.
	private boolean isPathClear(int slot1, int side1,
			int slot2, int side2) {
		// A side gap of 2 checks the single column between. Example: a unit of side 2 facing side
		// 0 is blocked by anything living in column 1.
		if (Math.abs(side1 - side2) == 2) {
			for (int idx = 0; idx < attackGrid.length; idx++) {
				if (attackGrid[idx][(side1 <= side2 ? side1 + 1 : side1 - 1)] == 1) {
					return false;
				}

			}
		}
		// A gap of 3 checks both columns between: from side 3 to side 0, columns 2 and 1 must be
		// empty in every row.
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
		// For rows 0 and 2, the target's column is checked in the middle row and in the attacker's
		// own row.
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
		// A gap of 0 or 1 on both side and row always counts as clear.
		return true;
	}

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
	 * Bleed damage and the remaining bleed count both stop at 0. A unit brought to 0 HP is marked
	 * acted and the turn moves to phase 1.
	 */
	private void applyBleed(Player2 unit) {
		// Example: hp 10 with bleedDamage 25 ends at 0.
		unit.hp = (short) (unit.hp - unit.bleedDamage);
		unit.hp = (short) Math.max(0, unit.hp);
		unit.statuses[3] = (byte) (unit.statuses[3] - 1);
		unit.statuses[3] = (byte) Math.max(0, unit.statuses[3]);
		if (unit.hp <= 0) {
			unit.acted = true;
			setPhase((byte) 1);
			actionStep = 0;
		}
	}

	private void drawPartyPortraits(int x, int y) {
		for (int idx = 0; idx < partySize; idx++) {
			// Portraits go 56 pixels apart from x 9, by party position.
			GameCanvas.drawHeroBars(actors[(partyOrder[idx])],
					9 + idx * 56, y + 1, 650, false);
		}
	}

	/**
	 * A 128 by 28 panel centred on the stage with five commands 24 px apart. The entry at
	 * phaseCursor is white. Entry 4 is red when noEscape is set, and the rest are grey.
	 */
	private void drawCommandMenu(int x, int y) {
		String[] labels = { "攻", "计", "物", "防", "逃" };
		short menuX = (short) ((TileMap.screenWidth - 128) / 2);
		// The menu is centred on the stage height rather than the full screen.
		short menuY = (short) ((stage.screenHeight - 28) / 2);
		GameCanvas.drawPanel(menuX + 0, menuY + 0, 128, 28, true,
				7955016, 1000);
		for (int idx = 0; idx < labels.length; idx++) {
			// Labels are 24 pixels apart, starting 16 pixels in.
			SpriteDrawer.addTextLines(
					(byte) 4,
					labels[idx],
					menuX + 0 + 16 + idx * 24,
					menuY + 0 + 14,
					33,
					0,
					(idx != phaseCursor ? noEscape && idx == 4 ? 16711680
							: 12301493 : 16777215), 1000);
		}
		// The border box is placed from the same phaseCursor, 24 pixels per entry.
		canvas.drawBorder(menuX + 0 + 4 + phaseCursor * 24,
				menuY + 0 + 2, 24, 24, 1000);
	}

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
		// The sequence is 11 steps over 5 frames: 0, 1, 2, 3, 4, then 2 held for five steps, then
		// 1.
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
		// Each frame is centred horizontally on x using its width. Its depth is y plus 65.
		SpriteDrawer.addImageBytes(
				154,
				x - frames[sequence[pointerFrame]][2] / 2,
				y + frames[sequence[pointerFrame]][3] / 2,
				frames[sequence[pointerFrame]], 36, (byte) 0,
				y + 65);
		pointerFrame = (byte) (pointerFrame + 1);
		// The frame index wraps to 0 after the eleventh step, so the pointer loops.
		if (pointerFrame >= sequence.length)
			pointerFrame = 0;
	}

	/**
	 * Status 0 (hamstring) cuts speed by 20% but never below 1. For example, 30 becomes 24, while 3
	 * stays 3 because 20 * 3 / 100 rounds to 0. Treasure 2 then adds 5.
	 */
	private byte calcSpeed(Player2 unit) {
		// The speed is narrowed to a byte after the cut.
		byte speed = (byte) (unit.statuses[0] == 0 ? unit.speed
				: Math.max(unit.speed - 20 * unit.speed / 100,
						1));
		if (hasTreasure((byte) 2))
			speed = (byte) (speed + 5);

		return speed;
	}

	/**
	 * Returns -1 while there is no NPC data or eventRunning is set. Type 2 and hero ids 13 and 14
	 * cannot be hit. The hit box is 16 wide and 8 tall above y, with edges excluded.
	 */
	public final int findNpcAt(int x, int y) {
		if (npcData != null && !eventRunning) {
			// npcs must be non-null whenever npcData is, which advance() step 20 ensures.
			for (int idx = 0; idx < npcs.length; idx++) {
				if (npcs[idx].state != 2
						&& npcs[idx].typeId != 13
						&& npcs[idx].typeId != 14
						&& x > npcs[idx].x
						&& x < npcs[idx].x + 16
						&& y > npcs[idx].y - 8
						&& y < npcs[idx].y) {			
					return idx;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Tests the current chapter's chests. Each box is 16 by 16, extends right and up from the slot
	 * point, and excludes its edges. Returns -1 on a miss.
	 */
	public final int findChestAt(int x, int y) {
		// GameData.chests must hold a row list for every chapter id used.
		for (int idx = 0; idx < GameData.chests[chapter].length; idx++) {
			if (x > GameData.chests[chapter][idx][0]
					&& x < GameData.chests[chapter][idx][(0)] + 16
					&& y < GameData.chests[chapter][idx][(1)]
					&& y > GameData.chests[chapter][idx][(1)] - 16) {
				return idx;
			}
		}
		return -1;
	}

    // Draws the current frame of every active effect and drops effects whose last frame was shown
    private static void drawEffects(Graphics graphics) {
        for (int i = 0; i < activeEffects.size(); i++) {
            // Elements are read as int[5]: x, y, frame index, type and variant.
            int[] effect = (int[]) activeEffects.elementAt(i);
            int imageId = 65535;
            byte[] frameClipIndex = null;
            short[][] clipRects = null;
            short[] offsetY = null;
            byte[] offsetX = null;
            short[] altOffsetX = null;
            int depth = 0;
            // Each type chooses its source rectangles, per-frame clip order, offsets, image and
            // depth. The frame count is the length of frameClipIndex.
            switch (effect[3]) {
                case 0:
                    {
                        short[][] rects = new short[3][];
                        short[] rect0 = new short[4];
                        rect0[2] = 15;
                        rect0[3] = 15;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 15;
                        rect1[2] = 20;
                        rect1[3] = 20;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 35;
                        rect2[2] = 31;
                        rect2[3] = 32;
                        rects[2] = rect2;
                        clipRects = rects;
                        byte[] clipOrder = new byte[5];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 1;
                        frameClipIndex = clipOrder;
                        // Type 0 has five frames using clips 0, 1, 2, 1, 0, so it grows and
                        // shrinks again.
                        offsetX = new byte[]{-7, -10, -15, -10, -7};
                        altOffsetX = new short[]{-7, -10, -15, -10, -7};
                        offsetY = new short[]{7, 10, 16, 10, 7};
                        imageId = 62;
                        depth = 500;
                        break;
                    }
                case 1:
                    {
                        short[][] rects = new short[6][];
                        short[] rect0 = new short[4];
                        rect0[2] = 31;
                        rect0[3] = 25;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 31;
                        rect1[2] = 38;
                        rect1[3] = 23;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[1] = 25;
                        rect2[2] = 22;
                        rect2[3] = 42;
                        rects[2] = rect2;
                        rects[3] = new short[]{22, 25, 28, 32};
                        rects[4] = new short[]{22, 57, 24, 8};
                        rects[5] = new short[]{50, 25, 14, 10};
                        clipRects = rects;
                        byte[] clipOrder = new byte[6];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        clipOrder[4] = 4;
                        clipOrder[5] = 5;
                        frameClipIndex = clipOrder;
                        // Type 1 walks through its six clips once, with offsets that move the
                        // image up and across.
                        offsetX = new byte[]{-11, -24, -26, -25, -6, 11};
                        offsetY = new short[]{23, 23, 21, 8, -16, -9};
                        imageId = 63;
                        depth = 500;
                        break;
                    }
                case 2:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 8;
                        rect0[3] = 8;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 8;
                        rect1[2] = 23;
                        rect1[3] = 23;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 31;
                        rect2[2] = 23;
                        rect2[3] = 23;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[0] = 54;
                        rect3[2] = 23;
                        rect3[3] = 23;
                        rects[3] = rect3;
                        clipRects = rects;
                        byte[] clipOrder = new byte[4];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-4, -11, -11, -11};
                        offsetY = new short[]{4, 11, 11, 11};
                        // Type 2 has four frames, drawn at depth 500.
                        imageId = 64;
                        // Type 2 fills across TileMap.screenWidth by TileMap.screenHeight on each
                        // of its four frames, before its own image is drawn.
                        SpriteDrawer.addRectShape((byte) 1, 0, 0, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0, 1);
                        depth = 500;
                        break;
                    }
                case 3:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 34;
                        rect0[3] = 20;
                        rects[0] = rect0;
                        rects[1] = new short[]{68, 37, 55, 34};
                        short[] rect2 = new short[4];
                        rect2[0] = 34;
                        rect2[2] = 59;
                        rect2[3] = 37;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[1] = 37;
                        rect3[2] = 68;
                        rect3[3] = 53;
                        rects[3] = rect3;
                        clipRects = rects;
                        byte[] clipOrder = new byte[4];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-17, -27, -29, -35};
                        offsetY = new short[]{6, 8, 8, 9};
                        imageId = 129;
                        // Type 3 is drawn 10 below its own y in depth, so units lower on screen
                        // draw over it.
                        depth = effect[1] - 10;
                        break;
                    }
                case 4:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 29;
                        rect0[3] = 20;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 20;
                        rect1[2] = 29;
                        rect1[3] = 18;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 29;
                        rect2[2] = 28;
                        rect2[3] = 20;
                        rects[2] = rect2;
                        rects[3] = new short[]{29, 20, 28, 18};
                        clipRects = rects;
                        byte[] clipOrder = new byte[4];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-15, -15, -14, -14};
                        short[] ys = new short[4];
                        ys[0] = 9;
                        ys[1] = 6;
                        ys[2] = 3;
                        offsetY = ys;
                        imageId = 0;
                        // Type 4 is drawn at y plus 100 in depth.
                        depth = effect[1] + 100;
                        break;
                    }
                case 5:
                    {
                        short[][] rects = new short[3][];
                        short[] rect0 = new short[4];
                        rect0[2] = 11;
                        rect0[3] = 50;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 11;
                        rect1[2] = 12;
                        rect1[3] = 50;
                        rects[1] = rect1;
                        rects[2] = new short[]{23, 4, 25, 56};
                        clipRects = rects;
                        byte[] clipOrder = new byte[9];
                        clipOrder[1] = 1;
                        clipOrder[3] = 1;
                        clipOrder[5] = 1;
                        clipOrder[7] = 1;
                        clipOrder[8] = 2;
                        frameClipIndex = clipOrder;
                        // Type 5 alternates clips 0 and 1 for eight frames and ends on clip 2.
                        offsetX = new byte[]{-7, -4, -7, -4, -7, -4, -7, -4, -10};
                        short[] ys = new short[9];
                        ys[8] = 6;
                        offsetY = ys;
                        imageId = 136;
                        depth = effect[1] + 10;
                        break;
                    }
                case 6:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[0] = 8;
                        rect0[2] = 3;
                        rect0[3] = 4;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[2] = 8;
                        rect1[3] = 7;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 11;
                        rect2[2] = 9;
                        rect2[3] = 10;
                        rects[2] = rect2;
                        rects[3] = new short[4];
                        clipRects = rects;
                        byte[] clipOrder = new byte[5];
                        clipOrder[1] = 1;
                        clipOrder[2] = 1;
                        clipOrder[3] = 2;
                        clipOrder[4] = 3;
                        frameClipIndex = clipOrder;
                        byte[] xs = new byte[5];
                        xs[0] = -1;
                        xs[1] = -4;
                        xs[2] = -4;
                        xs[3] = -5;
                        offsetX = xs;
                        short[] ys = new short[5];
                        ys[0] = 2;
                        ys[1] = 3;
                        ys[2] = 3;
                        ys[3] = 5;
                        offsetY = ys;
                        imageId = 58;
                        // Type 6 has five frames, using clips 0, 1, 1, 2 and 3.
                        depth = effect[1] + 30;
                        break;
                    }
                case 7:
                    {
                        short[][] rects = new short[3][];
                        short[] rect0 = new short[4];
                        rect0[2] = 28;
                        rect0[3] = 32;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 28;
                        rect1[2] = 28;
                        rect1[3] = 32;
                        rects[1] = rect1;
                        rects[2] = new short[4];
                        clipRects = rects;
                        byte[] clipOrder = new byte[5];
                        clipOrder[1] = 1;
                        clipOrder[3] = 1;
                        clipOrder[4] = 2;
                        // Type 7 has five frames, using clips 0, 1, 0, 1 and 2.
                        frameClipIndex = clipOrder;
                        byte[] xs = new byte[5];
                        xs[0] = -14;
                        xs[1] = -14;
                        xs[2] = -14;
                        xs[3] = -14;
                        offsetX = xs;
                        offsetY = new short[5];
                        imageId = 54;
                        depth = effect[1] + 30;
                        break;
                    }
                case 8:
                    {
                        short[][] rects = new short[5][];
                        short[] rect0 = new short[4];
                        rect0[2] = 20;
                        rect0[3] = 21;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 20;
                        rect1[2] = 29;
                        rect1[3] = 27;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 49;
                        rect2[2] = 26;
                        rect2[3] = 27;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[0] = 75;
                        rect3[2] = 18;
                        rect3[3] = 19;
                        rects[3] = rect3;
                        rects[4] = new short[4];
                        clipRects = rects;
                        byte[] clipOrder = new byte[8];
                        clipOrder[4] = 1;
                        clipOrder[5] = 2;
                        clipOrder[6] = 3;
                        clipOrder[7] = 4;
                        frameClipIndex = clipOrder;
                        byte[] xs = new byte[8];
                        // Type 8 starts far out and comes in: x offsets from 77 (or -97 in the
                        // alternate table), y from -90 down to 4.
                        xs[0] = 77;
                        xs[1] = 64;
                        xs[2] = 48;
                        xs[3] = 20;
                        xs[4] = -13;
                        xs[5] = -15;
                        xs[6] = -9;
                        offsetX = xs;
                        short[] altXs = new short[8];
                        altXs[0] = -97;
                        altXs[1] = -84;
                        altXs[2] = -68;
                        altXs[3] = -45;
                        altXs[4] = -16;
                        altXs[5] = -11;
                        altXs[6] = -9;
                        altOffsetX = altXs;
                        short[] ys = new short[8];
                        ys[0] = -90;
                        ys[1] = -75;
                        ys[2] = -55;
                        ys[3] = -25;
                        ys[4] = 4;
                        ys[5] = 5;
                        ys[6] = 1;
                        offsetY = ys;
                        imageId = 130;
                        depth = effect[1] + 30;
                        if (effect[2] == 4) {
                            // The shake starts on frame 4, when the projectile reaches its target
                            // point.
                            shakeTimer = 3;
                        }
                        break;
                    }
                case 9:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 16;
                        rect0[3] = 24;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 24;
                        rect1[2] = 16;
                        rect1[3] = 32;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[1] = 56;
                        rect2[2] = 16;
                        rect2[3] = 47;
                        rects[2] = rect2;
                        rects[3] = new short[4];
                        clipRects = rects;
                        // Type 9 has six frames, using clips 0, 1, 2, 1, 0 and 3.
                        byte[] clipOrder = new byte[6];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 1;
                        clipOrder[5] = 3;
                        frameClipIndex = clipOrder;
                        byte[] xs = new byte[6];
                        xs[0] = -8;
                        xs[1] = -8;
                        xs[2] = -8;
                        xs[3] = -8;
                        xs[4] = -8;
                        offsetX = xs;
                        offsetY = new short[6];
                        imageId = 131;
                        depth = effect[1] + 30;
                        break;
                    }
                case 11:
                    {
                        short[][] rects = new short[1][];
                        short[] rect0 = new short[4];
                        rect0[2] = 54;
                        rect0[3] = 38;
                        rects[0] = rect0;
                        clipRects = rects;
                        frameClipIndex = new byte[25];
                        byte[] xs = new byte[25];
                        xs[0] = 120;
                        xs[1] = 108;
                        xs[2] = 96;
                        xs[3] = 84;
                        xs[4] = 72;
                        xs[5] = 60;
                        xs[6] = 48;
                        xs[7] = 36;
                        xs[8] = 24;
                        xs[9] = 12;
                        xs[11] = -12;
                        xs[12] = -24;
                        xs[13] = -12;
                        xs[15] = 12;
                        xs[16] = 24;
                        xs[17] = 36;
                        xs[18] = 48;
                        xs[19] = 60;
                        xs[20] = 72;
                        xs[21] = 84;
                        xs[22] = 96;
                        xs[23] = 108;
                        xs[24] = 120;
                        offsetX = xs;
                        short[] altXs = new short[25];
                        altXs[0] = 120;
                        altXs[1] = 108;
                        altXs[2] = 96;
                        altXs[3] = 84;
                        altXs[4] = 72;
                        altXs[5] = 60;
                        altXs[6] = 48;
                        altXs[7] = 36;
                        altXs[8] = 24;
                        altXs[9] = 12;
                        altXs[11] = -12;
                        altXs[12] = -24;
                        altXs[13] = -12;
                        altXs[15] = 12;
                        altXs[16] = 24;
                        altXs[17] = 36;
                        altXs[18] = 48;
                        altXs[19] = 60;
                        altXs[20] = 72;
                        altXs[21] = 84;
                        altXs[22] = 96;
                        altXs[23] = 108;
                        altXs[24] = 120;
                        altOffsetX = altXs;
                        offsetY = new short[25];
                        imageId = 132;
                        depth = 500;
                        // Type 11 switches the variant every frame: even frames use 1 (the
                        // alternate table and transform 1), odd frames use 0.
                        if (effect[2] % 2 == 0) {
                            effect[4] = 1;
                            break;
                        }
                        effect[4] = 0;
                        break;
                    }
                case 12:
                    {
                        short[][] rects = new short[1][];
                        short[] rect0 = new short[4];
                        rect0[2] = 54;
                        rect0[3] = 38;
                        rects[0] = rect0;
                        clipRects = rects;
                        frameClipIndex = new byte[25];
                        byte[] xs = new byte[25];
                        xs[0] = -24;
                        xs[1] = -12;
                        xs[3] = 12;
                        xs[4] = 24;
                        xs[5] = 36;
                        xs[6] = 48;
                        xs[7] = 60;
                        xs[8] = 72;
                        xs[9] = 84;
                        xs[10] = 96;
                        xs[11] = 108;
                        xs[12] = 120;
                        xs[13] = 108;
                        xs[14] = 96;
                        xs[15] = 84;
                        xs[16] = 72;
                        xs[17] = 60;
                        xs[18] = 48;
                        xs[19] = 36;
                        xs[20] = 24;
                        xs[21] = 12;
                        xs[23] = -12;
                        xs[24] = -24;
                        offsetX = xs;
                        short[] altXs = new short[25];
                        altXs[0] = -24;
                        altXs[1] = -12;
                        altXs[3] = 12;
                        altXs[4] = 24;
                        altXs[5] = 36;
                        altXs[6] = 48;
                        altXs[7] = 60;
                        altXs[8] = 72;
                        altXs[9] = 84;
                        altXs[10] = 96;
                        altXs[11] = 108;
                        altXs[12] = 120;
                        altXs[13] = 108;
                        altXs[14] = 96;
                        altXs[15] = 84;
                        altXs[16] = 72;
                        altXs[17] = 60;
                        altXs[18] = 48;
                        altXs[19] = 36;
                        altXs[20] = 24;
                        altXs[21] = 12;
                        altXs[23] = -12;
                        altXs[24] = -24;
                        altOffsetX = altXs;
                        offsetY = new short[25];
                        imageId = 132;
                        depth = 500;
                        if (effect[2] % 2 == 0) {
                            // Type 12 switches the variant between 2 and 3, so the alternate table
                            // is always used.
                            effect[4] = 2;
                        } else {
                            effect[4] = 3;
                        }
                        // The tint alternates per frame between two colour values.
                        SpriteDrawer.addRectShape((byte) 1, 0, 0, TileMap.screenWidth, TileMap.screenHeight, true, 20, effect[2] % 2 != 0 ? 16777215 : 16711680, 1);
                        break;
                    }
                case 13:
                    {
                        short[][] rects = new short[1][];
                        short[] rect0 = new short[4];
                        rect0[2] = 34;
                        rect0[3] = 23;
                        rects[0] = rect0;
                        clipRects = rects;
                        // Type 13 has four frames that all use clip 0, with small x changes.
                        frameClipIndex = new byte[4];
                        offsetX = new byte[]{-17, -18, -16, -18};
                        altOffsetX = new short[]{-17, -18, -16, -18};
                        offsetY = new short[4];
                        imageId = 142;
                        depth = effect[1] + 5;
                        break;
                    }
                case 14:
                    {
                        short[][] rects = new short[2][];
                        short[] rect0 = new short[4];
                        rect0[2] = 25;
                        rect0[3] = 25;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 25;
                        rect1[2] = 25;
                        rect1[3] = 25;
                        rects[1] = rect1;
                        clipRects = rects;
                        // Type 14 alternates clips 0 and 1 for ten frames.
                        byte[] clipOrder = new byte[10];
                        clipOrder[1] = 1;
                        clipOrder[3] = 1;
                        clipOrder[5] = 1;
                        clipOrder[7] = 1;
                        clipOrder[9] = 1;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-12, -12, -12, -12, -12, -12, -12, -12, -12, -12};
                        altOffsetX = new short[]{-12, -12, -12, -12, -12, -12, -12, -12, -12, -12};
                        offsetY = new short[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
                        imageId = 139;
                        depth = 500;
                        break;
                    }
                case 15:
                    {
                        short[][] rects = new short[5][];
                        short[] rect0 = new short[4];
                        rect0[1] = 13;
                        rect0[2] = 19;
                        rect0[3] = 17;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 10;
                        rect1[2] = 10;
                        rect1[3] = 10;
                        rects[1] = rect1;
                        rects[2] = new short[]{20, 20, 7, 7};
                        short[] rect3 = new short[4];
                        rect3[2] = 10;
                        rect3[3] = 13;
                        rects[3] = rect3;
                        short[] rect4 = new short[4];
                        rect4[0] = 20;
                        rect4[2] = 10;
                        rect4[3] = 20;
                        rects[4] = rect4;
                        clipRects = rects;
                        // Type 15 has fourteen frames that mostly hold clip 4 and return to clip 1
                        // near the end.
                        byte[] clipOrder = new byte[14];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        clipOrder[4] = 4;
                        clipOrder[5] = 4;
                        clipOrder[6] = 4;
                        clipOrder[7] = 4;
                        clipOrder[8] = 4;
                        clipOrder[9] = 4;
                        clipOrder[10] = 4;
                        clipOrder[11] = 4;
                        clipOrder[12] = 1;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-9, -5, -4, -5, -5, -6, -5, -6, -5, -6, -5, -5, -5, -9};
                        altOffsetX = new short[]{-9, -5, -4, -5, -5, -6, -5, -6, -5, -6, -5, -5, -5, -9};
                        short[] ys = new short[14];
                        ys[0] = -1;
                        ys[1] = -5;
                        ys[2] = -7;
                        ys[3] = -5;
                        ys[12] = -5;
                        ys[13] = -1;
                        offsetY = ys;
                        imageId = 140;
                        depth = effect[1] + 5;
                        break;
                    }
                case 16:
                    {
                        short[][] rects = new short[6][];
                        short[] rect0 = new short[4];
                        rect0[0] = 38;
                        rect0[2] = 15;
                        rect0[3] = 4;
                        rects[0] = rect0;
                        rects[1] = new short[]{35, 6, 15, 18};
                        short[] rect2 = new short[4];
                        rect2[0] = 16;
                        rect2[2] = 18;
                        rect2[3] = 46;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[2] = 16;
                        rect3[3] = 36;
                        rects[3] = rect3;
                        rects[4] = new short[]{40, 24, 13, 24};
                        rects[5] = new short[]{6, 37, 10, 10};
                        clipRects = rects;
                        // Type 16 steps through its six clips once.
                        byte[] clipOrder = new byte[6];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        clipOrder[4] = 4;
                        clipOrder[5] = 5;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-8, -8, -11, -10, -6, -3};
                        altOffsetX = new short[]{-7, -7, -7, -7, -7, -7};
                        offsetY = new short[6];
                        imageId = 141;
                        depth = effect[1] + 5;
                        break;
                    }
                case 17:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 24;
                        rect0[3] = 15;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 15;
                        rect1[2] = 18;
                        rect1[3] = 29;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 24;
                        rect2[2] = 28;
                        rect2[3] = 22;
                        rects[2] = rect2;
                        rects[3] = new short[]{24, 22, 16, 16};
                        clipRects = rects;
                        // Type 17 steps through four clips, drawn at y plus 500 in depth.
                        byte[] clipOrder = new byte[4];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-9, -10, -16, -10};
                        offsetY = new short[]{9, 13, 12, 7};
                        imageId = 137;
                        depth = effect[1] + 500;
                        break;
                    }
                case 19:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 15;
                        rect0[3] = 13;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 15;
                        rect1[2] = 21;
                        rect1[3] = 25;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 36;
                        rect2[2] = 20;
                        rect2[3] = 21;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[0] = 56;
                        rect3[2] = 20;
                        rect3[3] = 17;
                        rects[3] = rect3;
                        clipRects = rects;
                        // Type 19 steps through four clips, drawn at y plus 500 in depth.
                        byte[] clipOrder = new byte[4];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-2, -5, -4, -2};
                        altOffsetX = new short[]{-13, -16, -16, -18};
                        short[] ys = new short[4];
                        ys[0] = -14;
                        offsetY = ys;
                        imageId = 138;
                        depth = effect[1] + 500;
                        // Type 19 passes 16777215 only on frame 1 and 0 on its other three frames.
                        // The same frame sets shakeTimer to 3.
                        SpriteDrawer.addRectShape((byte) 1, 0, 0, TileMap.screenWidth, TileMap.screenHeight, true, 20, effect[2] != 1 ? 0 : 16777215, 1);
                        if (effect[2] == 1) {
                            shakeTimer = 3;
                        }
                        break;
                    }
                case 20:
                    {
                        short[][] rects = new short[2][];
                        short[] rect0 = new short[4];
                        rect0[2] = 43;
                        rect0[3] = 26;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 26;
                        rect1[2] = 46;
                        rect1[3] = 31;
                        rects[1] = rect1;
                        clipRects = rects;
                        byte[] clipOrder = new byte[9];
                        clipOrder[0] = 1;
                        clipOrder[1] = 1;
                        clipOrder[2] = 1;
                        clipOrder[3] = 1;
                        frameClipIndex = clipOrder;
                        // Type 20 moves in over four frames, then holds at -6 (or -37) for the
                        // other five.
                        offsetX = new byte[]{118, 89, 63, 31, -6, -6, -6, -6, -6};
                        altOffsetX = new short[]{-164, -135, -109, -77, -37, -37, -37, -37, -37};
                        short[] ys = new short[9];
                        ys[0] = -74;
                        ys[1] = -57;
                        ys[2] = -39;
                        ys[3] = -20;
                        offsetY = ys;
                        imageId = 133;
                        depth = effect[1];
                        break;
                    }
                case 21:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 29;
                        rect0[3] = 28;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 29;
                        rect1[2] = 28;
                        rect1[3] = 28;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[2] = 29;
                        rect2[3] = 28;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[0] = 29;
                        rect3[2] = 28;
                        rect3[3] = 28;
                        rects[3] = rect3;
                        clipRects = rects;
                        byte[] clipOrder = new byte[11];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        clipOrder[5] = 1;
                        clipOrder[6] = 2;
                        clipOrder[7] = 3;
                        clipOrder[9] = 1;
                        clipOrder[10] = 2;
                        frameClipIndex = clipOrder;
                        // Type 21 comes in over its first frames and bounces back out. The shake
                        // starts on frame 4, for 5 frames.
                        offsetX = new byte[]{100, 62, 48, -13, -15, -21, -29, -41, -56, -69, -75};
                        short[] altXs = new short[11];
                        altXs[0] = -129;
                        altXs[1] = -91;
                        altXs[2] = -48;
                        altXs[3] = -16;
                        altXs[4] = -14;
                        altXs[5] = -8;
                        altXs[7] = 12;
                        altXs[8] = 27;
                        altXs[9] = 39;
                        altXs[10] = 46;
                        altOffsetX = altXs;
                        short[] ys = new short[11];
                        ys[0] = -89;
                        ys[1] = -63;
                        ys[2] = -34;
                        ys[4] = 7;
                        ys[5] = -7;
                        ys[6] = -24;
                        ys[7] = -30;
                        ys[8] = -23;
                        ys[9] = -10;
                        ys[10] = -5;
                        offsetY = ys;
                        imageId = 134;
                        depth = effect[1] + 5;
                        if (effect[2] == 4) {
                            shakeTimer = 5;
                        }
                        break;
                    }
                case 22:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 28;
                        rect0[3] = 13;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 13;
                        rect1[2] = 26;
                        rect1[3] = 15;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[1] = 28;
                        rect2[2] = 16;
                        rect2[3] = 16;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[1] = 44;
                        rect3[2] = 31;
                        rect3[3] = 38;
                        rects[3] = rect3;
                        clipRects = rects;
                        // Type 22 has nine frames with clips 0, 1, 2, 3, 3, 3, 2, 1, 0.
                        byte[] clipOrder = new byte[9];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        clipOrder[4] = 3;
                        clipOrder[5] = 3;
                        clipOrder[6] = 2;
                        clipOrder[7] = 1;
                        frameClipIndex = clipOrder;
                        byte[] xs = new byte[9];
                        xs[2] = 6;
                        xs[3] = -1;
                        xs[4] = -1;
                        xs[5] = -1;
                        xs[6] = 6;
                        offsetX = xs;
                        short[] altXs = new short[9];
                        altXs[2] = 6;
                        altXs[3] = -1;
                        altXs[4] = -1;
                        altXs[5] = -1;
                        altXs[6] = 6;
                        altOffsetX = altXs;
                        short[] ys = new short[9];
                        ys[3] = 6;
                        ys[4] = 6;
                        ys[5] = 6;
                        offsetY = ys;
                        imageId = 135;
                        depth = effect[1] + 5;
                        // The shake starts on frame 4, for 3 frames.
                        if (effect[2] == 4) {
                            shakeTimer = 3;
                        }
                        break;
                    }
                default:
                    break;
            }
            // The variant picks offsetX for 0 and altOffsetX otherwise, and is passed as the
            // transform byte.
            SpriteDrawer.addImageShorts(imageId, effect[0] + (effect[4] == 0 ? (short) offsetX[effect[2]] : altOffsetX[effect[2]]), effect[1] + offsetY[effect[2]], clipRects[frameClipIndex[effect[2]]], 36,
                    (byte) effect[4], depth);
            // After the last frame the effect is removed. i is lowered so the next element, which
            // moves into this slot, is not skipped.
            if (++effect[2] >= frameClipIndex.length) {
                activeEffects.removeElementAt(i);
                i--;
            }
        }
    }
}
