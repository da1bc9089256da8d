/*
 * Holds one unit's stats, position and animation state. It is filled in one of three ways: load
 * for a field npc or map object, generate for a battle enemy, and restore for a party member. For
 * a party member, loadAnimations swaps in the battle sheet and respawn swaps back the field one.
 * On the field, update runs each tick and turns the current direction into walking steps, which
 * moveBy clips against the map, npcs, chests and objects. In battle, animateHero or animateEnemy
 * advance state and stateStep and compute frame, drawX and drawY, which draw, drawHero and
 * drawEnemy then read, so the animate or update call should come before drawing in a tick. Most
 * state changes go through setState, which restarts stateStep, and the BattleScreen passed to the
 * constructor sits in a static field shared by every instance.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * A unit on the battle or field screen. generate fills it as an enemy, restore as a party member,
 * and load as a map object (typeId 30 and up). It covers stats, walking with collision and
 * part-based drawing.
 */
public final class Player2 extends FrameData {

   /**
    * Shared by every unit, so changing it changes the walking pace of all of them. Each unblocked
    * walking tick moves this many pixels, and values above 4 also queue a trail effect every
    * fourth step in update.
    */
   public static byte moveSpeed = 4;

   /**
    * Static, so each constructor call replaces it for all existing units. moveBy and handleKey
    * read the stage, npcs, chests and event flag through it.
    */
   private static BattleScreen game;

   private static Vector instances = new Vector();

   /**
    * Pixel size of one map tile. moveBy snaps blocked moves to multiples of it and uses it as the
    * body width.
    */
   private int tileSize;

   /**
    * Top-left pixel where the sprite is drawn. update, animateHero or animateEnemy recompute it
    * from x and a per-frame offset, and the draw methods read it.
    */
   private int drawX;

   private int drawY;

   /**
    * Reset to 0 at the start of every update, and set to x and y only while a unit below typeId 30
    * is idle or walking.
    */
   int focusX;

   int focusY;

   /**
    * Static and decremented once per update call of any unit, so with several units updating each
    * tick it falls by that many per tick. update never takes it below 0.
    */
   private static byte cooldown;

   /**
    * Frame index. In draw it picks a cell of a three-column sheet (column frame % 3, row frame /
    * 3), in drawHero a row of partLayouts, and in drawEnemy an entry of enemyFrameRects.
    */
   private byte frame;

   short accuracy;

   short critChance;

   byte speed;

   /**
    * Base value and growth that GameData.computeStat turns into maxHp for the current level. The
    * energy and attack pairs below work the same way.
    */
   private short baseHp;

   private byte hpGrowth;

   private short baseEnergy;

   private byte energyGrowth;

   private short baseAttack;

   private byte attackGrowth;

   /**
    * generate sets 1 for combatType 0 units and 0 otherwise; restore copies it from the saved
    * stats.
    */
   byte side;

   byte weaponType;

   byte helmetType;

   byte armorType;

   byte bootsType;

   byte combatType;

   String name;

   private short spriteId;

   private byte spriteWidth;

   private byte spriteHeight;

   short level;

   short hp;

   short maxHp;

   short energy;

   short maxEnergy;

   short experience;

   short expNeeded;

   short attack;

   byte defense;

   /**
    * Four rows of five bytes. In recalcStats, row 0 feeds speed, attack, accuracy and critChance,
    * and rows 1 to 3 feed defense, maxHp and maxEnergy. Column 4 of rows 0 to 3 also adds a
    * separate bonus.
    */
   byte[][] equipment;

   byte[][] skills;

   boolean acted;

   boolean retreated;

   boolean fleeing;

   /**
    * One entry per status. drawStatusMarks draws a mark for every non-zero entry while hp is above
    * 0, and generate and loadAnimations replace it with a zeroed array.
    */
   byte[] statuses;

   short bleedDamage;

   /**
    * Indexed by hero typeId 0 to 4 and filled lazily by loadAnimations. Each partRects row is an
    * image region, and each partLayouts row is one frame.
    */
   private byte[][][] partRects;

   private byte[][][] partLayouts;

   /**
    * Non-zero lets update pick a random direction and an idle or walk state whenever an idle or
    * walk cycle ends. 0 makes the unit repeat its current cycle.
    */
   byte wanderMode;

   /**
    * Set by generate from the level, the boost and the treasure bonuses.
    */
   short goldReward;

   short expReward;

   /**
    * When true, generate raises defense to 30 and scales attack, maxHp, speed and both rewards.
    */
   private boolean boosted;

   /**
    * Seventeen rows by typeId and three columns by frame 0 to 2. animateEnemy subtracts the entry
    * from x to get drawX.
    */
   private byte[][] enemyOffsets;

   /**
    * Five rows by hero typeId and seven columns by frame 0 to 6. animateHero subtracts the entry
    * from x to get drawX.
    */
   private byte[][] heroOffsets;

   /**
    * Each direction 0 to 3 appears twice, so any index into the eight slots maps to a valid
    * direction.
    */
   private byte[] directionChoices;

   /**
    * Holds idle (0) and walk (1) twice each. update passes the picked value to setState.
    */
   private byte[] stateChoices;

   /**
    * Set by handleKey to the direction of the last direction key pressed, starting at 1 (down).
    */
   private byte lastDirection;

   /**
    * Allocates the per-instance tables and empty equipment, skill and status arrays. Only the
    * static game field is shared, so constructing a unit also rebinds every other unit to battle.
    */
   public Player2(BattleScreen battle) {
      this.enemyOffsets = new byte[][]{{26, 20, 29}, {19, 14, 20}, {15, 10, 16}, {15, 8, 20}, {14, 7, 18}, {11, 5, 14}, {16, 9, 15}, {10, 7, 17}, {9, 5, 18}, {8, 8, 12}, {21, 12, 17}, {23, 11, 19}, {19, 13, 20}, {20, 10, 18}, {13, 6, 18}, {8, 6, 16}, {11, 5, 17}};
      this.heroOffsets = new byte[][]{{18, 18, 6, 30, 12, 18, 23}, {19, 19, 5, 23, 12, 19, 23}, {7, 7, 5, 22, 10, 8, 18}, {25, 25, 19, 35, 13, 25, 24}, {14, 14, 10, 29, 9, 14, 18}};
      this.directionChoices = new byte[]{0, 0, 1, 1, 2, 2, 3, 3};
      this.stateChoices = new byte[]{0, 0, 1, 1};
      this.tileSize = 16;
      // All equipment rows start at zero, so recalcStats adds no equipment bonuses until they are
      // filled.
      this.equipment = new byte[4][5];
      this.skills = new byte[6][4];
      this.acted = false;
      this.retreated = false;
      this.fleeing = false;
      this.statuses = new byte[4];
      // There are five slots, one per typeId 0–4 handled in loadAnimations.
      this.partRects = new byte[5][][];
      this.partLayouts = new byte[5][][];
      this.lastDirection = 1;
      game = battle;
   }

   /**
    * Reads stats[0] and stats[1] as position, stats[2] as typeId, stats[3] as direction and
    * stats[7] as wanderMode, then picks the sheet and starts the unit idle. spriteWidth and
    * spriteHeight are a third of the image, matching the three-by-three frame grid that draw cuts
    * from.
    */
   public final void load(short[] stats, String name) {
      this.x = stats[0];
      this.y = stats[1];
      this.typeId = (byte)stats[2];
      this.direction = (byte)stats[3];
      this.wanderMode = (byte)stats[7];
      // typeIds below 30 index npcSpriteIds. typeIds 30 and up index objectSpriteIds from 0.
      if (this.typeId < 30) {
         this.spriteId = GameData.npcSpriteIds[this.typeId];
      } else {
         this.spriteId = GameData.objectSpriteIds[this.typeId - 30];
      }

      SpriteDrawer.getImage(this.spriteId);
      this.name = name;
      this.spriteWidth = (byte)(SpriteDrawer.getImage(this.spriteId).getWidth() / 3);
      this.spriteHeight = (byte)(SpriteDrawer.getImage(this.spriteId).getHeight() / 3);
      // setState(0) leaves the unit idle with stateStep 0, so update's idle branch runs first.
      this.setState((byte)0);
   }

   /**
    * Builds a battle enemy from data[0] as typeId, data[1] as level and data[2] as the boost flag.
    * Stats come from a randomly chosen enemyStats row for the combatType. Level scaling, the boost
    * and the treasure bonuses then apply in that order, and the unit ends idle in state 6.
    */
   public final void generate(byte[] data) {
      this.typeId = data[0];
      this.level = data[1];
      this.boosted = data[2] == 1;
      this.defense = (byte)(this.boosted ? 30 : 0);
      // typeIds not listed here keep whatever combatType the instance held before.
      switch (this.typeId) {
         case 0:
         case 7:
         case 13:
            this.combatType = 0;
            break;
         case 1:
         case 9:
         case 15:
            this.combatType = 2;
            break;
         case 2:
         case 8:
         case 14:
            this.combatType = 1;
            break;
         case 3:
         case 4:
         case 10:
         case 11:
         case 12:
            this.combatType = (byte)BattleScreen.randomInt(2);
            break;
         case 5:
            this.combatType = (byte)(1 + BattleScreen.randomInt(1));
            break;
         case 6:
            this.combatType = (byte)BattleScreen.randomInt(1);
      }

      // Each combatType owns three consecutive rows of enemyStats. The random part picks one of
      // them.
      short[] entry = GameData.enemyStats[this.combatType * 3 + BattleScreen.randomInt(2)];
      this.speed = (byte)entry[0];
      this.baseHp = entry[1];
      this.hpGrowth = (byte)entry[2];
      this.baseAttack = entry[3];
      this.attackGrowth = (byte)entry[4];
      // Both stats are derived from the level before the boost below multiplies them, so the boost
      // scales the level-adjusted value.
      this.maxHp = GameData.computeStat(this.level, this.baseHp, this.hpGrowth);
      this.attack = GameData.computeStat(this.level, this.baseAttack, this.attackGrowth);
      this.applyCombatType(this.combatType);
      // The random extra starts only above level 10. Level 12 gives goldReward 36 plus a random
      // part, and expReward 12 * 5 / 3 = 20 plus a random part.
      this.goldReward = (short)(this.level * 3 + (this.level <= 10 ? 0 : BattleScreen.randomInt(5)));
      this.expReward = (short)(this.level * 5 / 3 + (this.level <= 10 ? 0 : BattleScreen.randomInt(3)));
      // Each boost adds a quarter, truncated, and a tenth for speed. For example, attack 41
      // becomes 41 + 10 = 51 and speed 25 becomes 27.
      if (this.boosted) {
         this.attack = (short)(this.attack / 4 + this.attack);
         this.maxHp = (short)(this.maxHp / 4 + this.maxHp);
         this.speed = (byte)(this.speed / 10 + this.speed);
         this.goldReward = (short)(this.goldReward / 4 + this.goldReward);
         this.expReward = (short)(this.expReward / 4 + this.expReward);
      }

      // The status bonuses apply after the boost and compound with it. For example, expReward 20
      // becomes 25 when boosted, then 25 + 3 = 28.
      if (BattleScreen.hasTreasure((byte)5)) {
         this.expReward += this.expReward * 15 / 100;
      }

      if (BattleScreen.hasTreasure((byte)6)) {
         this.goldReward += this.goldReward * 15 / 100;
      }

      // hp is filled only after every maxHp change, so the enemy starts at full, boosted health.
      this.hp = this.maxHp;
      // Enemy types up to 12 have three sheets chosen by level. Up to level 19 uses the base
      // sprite, levels 20 to 39 the next one, and level 40 and above the third.
      if (this.typeId <= 12) {
         this.spriteId = (short)(GameData.enemySpriteIds[this.typeId] + Math.min(2, this.level / 20));
      } else {
         this.spriteId = GameData.enemySpriteIds[this.typeId];
      }

      SpriteDrawer.getImage(this.spriteId);
      // The name column is level / 10, capped at 5, so level 37 uses column 3. Boosted enemies get
      // a fixed suffix appended.
      if (this.typeId <= 12) {
         this.name = new StringBuffer(String.valueOf(GameData.enemyNames[this.typeId][Math.min(5, this.level / 10)])).append(this.boosted ? "\u5934\u76ee" : "").toString();
      } else {
         this.name = "";
      }

      // side is 1 only for combatType 0 units.
      this.side = (byte)(this.combatType != 0 ? 0 : 1);
      this.frame = 0;
      this.setState((byte)6);
      this.acted = false;
      // stateStep is randomised after setState, which would otherwise leave it at zero, so enemies
      // on screen start their idle cycles at different steps.
      this.stateStep = BattleScreen.randomInt(7);
      this.retreated = false;
      this.fleeing = false;
      this.statuses = new byte[4];
      this.bleedDamage = 0;
   }

   /**
    * Rebuilds a party member from saved values: stats[1] is typeId, stats[2] level, stats[3] side,
    * stats[4] hp, stats[5] energy and stats[6] experience. The level goes through a byte cast, so
    * it must lie in 0 to 127 to come back unchanged.
    */
   public final void restore(short[] stats) {
      this.state = 0;
      this.typeId = (byte)stats[1];
      this.level = (byte)stats[2];
      this.side = (byte)stats[3];
      this.hp = stats[4];
      this.energy = stats[5];
      this.experience = stats[6];
      this.stateStep = 0;
      // recalcStats needs typeId and level set first. It also clamps the restored hp and energy to
      // the new maximums.
      this.recalcStats();
      // Row 0 of heroSpriteIds is the field sheet; loadAnimations switches to row 1 for battle.
      this.spriteId = GameData.heroSpriteIds[0][this.typeId];
      SpriteDrawer.getImage(this.spriteId);
      this.spriteWidth = (byte)(SpriteDrawer.getImage(this.spriteId).getWidth() / 3);
      this.spriteHeight = (byte)(SpriteDrawer.getImage(this.spriteId).getHeight() / 3);
      this.name = GameData.heroNames[this.typeId];
      this.retreated = false;
      this.fleeing = false;
   }

   /**
    * Returns a hero from battle to the field at the saved position and facing. It switches back to
    * the field sheet and releases the battle one, and recalcStats then re-clamps hp and energy.
    */
   public final void respawn() {
      this.setState((byte)0);
      this.x = BattleScreen.savedX;
      this.y = BattleScreen.savedY;
      this.direction = (byte)BattleScreen.savedDirection;
      this.spriteId = GameData.heroSpriteIds[0][this.typeId];
      SpriteDrawer.releaseImage(GameData.heroSpriteIds[1][this.typeId]);
      this.recalcStats();
   }

   /**
    * Prepares a hero for battle. It resets the battle state fields the same way generate does and,
    * for typeIds 0 to 4, builds the part tables that drawHero reads.
    */
   public final void loadAnimations() {
      // Switches this hero to the sheet in heroSpriteIds[1] and releases the heroSpriteIds[0]
      // image. respawn does the reverse.
      this.spriteId = GameData.heroSpriteIds[1][this.typeId];
      SpriteDrawer.releaseImage(GameData.heroSpriteIds[0][this.typeId]);
      this.frame = 0;
      this.setState((byte)6);
      this.acted = false;
      this.stateStep = BattleScreen.randomInt(7);
      this.retreated = false;
      this.fleeing = false;
      this.statuses = new byte[4];
      this.bleedDamage = 0;
      // partRects rows are image regions {x, y, w, h}; partLayouts rows hold five bytes per part
      switch (this.typeId) {
         case 0:
            // The tables are built once per instance and kept. A later call with the same typeId
            // changes only the state fields above.
            if (this.partRects[this.typeId] == null) {
               // Layout row 0 starts with part {0, 11, -11, 0, 0}: region {0, 0, 17, 16} drawn at
               // drawX + 11 and drawY - 11, or at drawX + 0 when flipped, with transform 0.
               this.partRects[this.typeId] = new byte[][]{{0, 0, 17, 16}, {17, 0, 30, 13}, {48, 0, 24, 13}, {0, 16, 15, 9}, {16, 16, 25, 4}, {16, 20, 19, 6}, {0, 25, 23, 19}, {23, 26, 8, 9}, {33, 27, 8, 4}, {23, 35, 10, 5}, {23, 40, 11, 4}, {41, 13, 17, 19}, {34, 35, 28, 8}, {59, 14, 16, 17}, {63, 31, 12, 13}};
               // Seven layout rows, one per frame 0 to 6 that animateHero can set. The first byte
               // of each part indexes the partRects rows above.
               this.partLayouts[this.typeId] = new byte[][]{{0, 11, -11, 0, 0, 3, 11, -4, 2, 0, 4, 3, 0, 0, 0, 10, 0, -4, 17, 0}, {0, 11, -10, 0, 0, 3, 11, -3, 2, 0, 10, 0, -3, 17, 0, 4, 3, 0, 0, 0}, {0, 2, -11, 7, 0, 6, 0, 0, 3, 0, 8, 18, -15, 0, 0}, {1, 9, 0, 0, 0, 0, 20, -11, 2, 0, 5, 0, -7, 20, 0}, {0, 7, -11, 1, 0, 2, 1, 0, 0, 0, 7, 0, -6, 17, 0}, {11, 10, -8, 1, 0, 12, 0, 0, 0, 0}, {13, 9, 0, 12, 0, 14, 25, 0, 0, 0, 9, 0, 0, 27, 0}};
               return;
            }
            break;
         case 1:
            if (this.partRects[this.typeId] == null) {
               this.partRects[this.typeId] = new byte[][]{{0, 0, 15, 15}, {15, 0, 28, 12}, {43, 0, 18, 12}, {0, 16, 20, 4}, {21, 13, 24, 6}, {0, 21, 30, 14}, {30, 19, 23, 14}, {0, 35, 20, 27}, {20, 35, 36, 16}, {21, 51, 13, 10}, {35, 52, 7, 10}};
               this.partLayouts[this.typeId] = new byte[][]{{0, 13, -12, 0, 0, 1, 0, -4, 0, 0, 3, 8, 0, 0, 0}, {0, 13, -11, 0, 0, 1, 0, -3, 0, 0, 3, 8, 0, 0, 0}, {0, 2, -12, 8, 0, 2, 0, -6, 7, 0, 10, 18, -6, 0, 0, 4, 0, 0, 1, 0}, {0, 11, -11, 4, 0, 5, 0, 0, 0, 0}, {0, 8, -12, 0, 0, 6, 0, 0, 0, 0}, {7, 8, 0, 0, 0, 9, 0, -6, 15, 0}, {8, 0, 0, 0, 0}};
               return;
            }
            break;
         case 2:
            if (this.partRects[this.typeId] == null) {
               this.partRects[this.typeId] = new byte[][]{{0, 0, 13, 16}, {13, 0, 23, 13}, {36, 0, 14, 9}, {36, 10, 15, 4}, {51, 0, 6, 15}, {0, 16, 19, 16}, {19, 13, 18, 18}, {37, 15, 15, 13}, {2, 32, 12, 15}, {14, 32, 14, 13}, {28, 31, 31, 17}};
               this.partLayouts[this.typeId] = new byte[][]{{0, 2, -12, 0, 0, 2, 0, -4, 1, 0, 3, 0, 0, 0, 0}, {0, 2, -11, 0, 0, 2, 0, -3, 1, 0, 3, 0, 0, 0, 0}, {0, 2, -12, 3, 0, 6, 0, 0, 0, 0}, {1, 5, 0, 0, 0, 0, 12, -12, 3, 0, 7, 0, -7, 13, 0}, {0, 11, -12, 0, 0, 5, 3, 0, 2, 0, 4, 0, -13, 18, 0}, {8, 3, -13, 0, 0, 9, 0, 0, 1, 0}, {10, 0, 0, 0, 0}};
               return;
            }
            break;
         case 3:
            if (this.partRects[this.typeId] == null) {
               this.partRects[this.typeId] = new byte[][]{{0, 0, 16, 17}, {16, 0, 35, 13}, {51, 0, 23, 17}, {0, 17, 40, 14}, {40, 17, 26, 9}, {0, 31, 16, 6}, {17, 32, 30, 4}, {48, 27, 17, 8}, {0, 37, 17, 21}, {18, 37, 11, 10}, {29, 36, 42, 9}, {18, 48, 33, 10}, {53, 47, 13, 11}};
               this.partLayouts[this.typeId] = new byte[][]{{0, 17, -12, 9, 0, 4, 16, -4, 0, 0, 6, 6, 0, 6, 0, 5, 0, -3, 26, 0}, {0, 17, -11, 9, 0, 4, 16, -3, 0, 0, 5, 0, -2, 26, 0, 6, 6, 0, 6, 0}, {0, 17, -12, 9, 0, 1, 7, 0, 0, 0, 5, 0, -3, 26, 0}, {3, 3, 0, 0, 0, 0, 22, -12, 5, 0, 5, 0, -4, 27, 0}, {0, 11, -12, 6, 0, 7, 9, -10, 7, 0, 11, 0, 0, 0, 0, 9, 17, -18, 5, 0}, {8, 15, -8, 10, 0, 10, 0, 0, 0, 0}, {2, 10, 0, 13, 0, 12, 33, -1, 0, 0, 5, 0, 0, 30, 0}};
               return;
            }
            break;
         case 4:
            if (this.partRects[this.typeId] == null) {
               this.partRects[this.typeId] = new byte[][]{{0, 0, 14, 18}, {14, 0, 20, 12}, {35, 0, 21, 12}, {57, 0, 29, 12}, {14, 12, 14, 8}, {29, 13, 19, 4}, {49, 12, 10, 7}, {60, 13, 12, 3}, {73, 13, 8, 6}, {0, 20, 38, 14}, {39, 17, 6, 20}, {46, 19, 14, 18}, {61, 20, 22, 11}};
               this.partLayouts[this.typeId] = new byte[][]{{0, 7, -11, 1, 0, 4, 8, -4, 0, 0, 5, 3, 0, 0, 0, 8, 0, -2, 14, 0}, {0, 7, -10, 1, 0, 4, 8, -3, 0, 0, 8, 0, -1, 14, 0, 5, 3, 0, 0, 0}, {7, 0, -7, 12, 0, 1, 4, 0, 0, 0, 0, 8, -11, 2, 0}, {3, 9, 0, 0, 0, 0, 19, -11, 5, 0, 6, 12, -7, 16, 0, 7, 0, -9, 26, 0}, {1, 3, 0, 0, 0, 0, 7, -11, 2, 0, 2, 2, 0, 0, 0, 10, 0, -7, 17, 0}, {11, 7, -11, 1, 0, 12, 0, 0, 0, 0}, {9, 0, 0, 0, 0}};
            }
            break;
         // Only typeIds 0–4 get part tables, and drawHero needs them for the current typeId.
         default:
            return;
      }
   }

   // Moves by (dx, dy), stopping against npcs, chests, map objects and blocked tiles.
   private void moveBy(int dx, int dy) {
      // x is the body's left edge and y its bottom edge. The horizontal move is resolved first, so
      // the vertical probes use the already updated x. Every stop calls setState(0), which ends a
      // walk.
      TileMap tileMap = game.stage;
      if (dx > 0) {
         // Moving right probes the body's right edge at its bottom row (y - 1) and its
         // top row (y - 8 + 1). The body is 16 wide and 8 tall.
         if (tileMap.isWalkable(this.x + 16 + dx, this.y - 1) && tileMap.isWalkable(this.x + 16 + dx, this.y - 8 + 1)) {
            // Blockers are checked in a fixed order: npcs, then chests, then map objects.
            // The first hit decides the stopping position.
            if (game.findNpcAt(this.x + 16 + dx, this.y - 1) != -1) {
               // Stops flush against the npc. With npc x 64 the unit's x becomes 48, so its right
               // edge meets the npc's left side.
               byte idx = (byte)game.findNpcAt(this.x + 16 + dx, this.y - 1);
               this.x = (short)(game.npcs[idx].x - 16);
               this.setState((byte)0);
            } else if (game.findNpcAt(this.x + 16 + dx, this.y - 8 + 1) != -1) {
               byte idx = (byte)game.findNpcAt(this.x + 16 + dx, this.y - 8 + 1);
               this.x = (short)(game.npcs[idx].x - 16);
               this.setState((byte)0);
            } else if (game.findChestAt(this.x + 16 + dx, this.y - 1) != -1) {
               byte idx = (byte)game.findChestAt(this.x + 16 + dx, this.y - 1);
               // Chest rows hold the chest's x in column 0 and its y in column 1 for the current
               // chapter.
               this.x = (short)(GameData.chests[game.chapter][idx][0] - 16);
               this.setState((byte)0);
            } else if (game.findChestAt(this.x + 16 + dx, this.y - 8 + 1) != -1) {
               byte idx = (byte)game.findChestAt(this.x + 16 + dx, this.y - 8 + 1);
               this.x = (short)(GameData.chests[game.chapter][idx][0] - 16);
               this.setState((byte)0);
            } else if (tileMap.findObjectAt(this.x + this.tileSize + dx, this.y - (this.tileSize >> 1) + 1) != -1) {
               int objIdx = tileMap.findObjectAt(this.x + this.tileSize + dx, this.y - (this.tileSize >> 1) + 1);
               // A map object stops the unit one tile left of the object's x; for example, object
               // x 80 gives x 64.
               this.x = (short)(TileMap.stageObjects[objIdx][0] - this.tileSize);
               this.setState((byte)0);
            } else if (tileMap.findObjectAt(this.x + this.tileSize + dx, this.y - 1) != -1) {
               int objIdx = tileMap.findObjectAt(this.x + this.tileSize + dx, this.y - 1);
               this.x = (short)(TileMap.stageObjects[objIdx][0] - this.tileSize);
               this.setState((byte)0);
            } else {
               this.x = (short)(this.x + dx);
            }
         } else {
            // Snaps the right edge of the 16 px wide body to the left side of the blocked tile.
            // For example, x 30 and dx 4 give 50 / 16 * 16 - 16 = 32.
            this.x = (short)((this.x + 16 + dx) / this.tileSize * this.tileSize - this.tileSize);
            this.setState((byte)0);
         }
      }

      if (dx < 0) {
         // Both the bottom and top probe rows on the left edge must be walkable. Otherwise the
         // else branch snaps the unit to the tile.
         if (tileMap.isWalkable(this.x + dx, this.y - 1) && tileMap.isWalkable(this.x + dx, this.y - 8 + 1)) {
            if (game.findNpcAt(this.x + dx, this.y - 1) != -1) {
               byte idx = (byte)game.findNpcAt(this.x + dx, this.y - 1);
               this.x = (short)(game.npcs[idx].x + 16);
               this.setState((byte)0);
            } else if (game.findNpcAt(this.x + dx, this.y - 8 + 1) != -1) {
               byte idx = (byte)game.findNpcAt(this.x + dx, this.y - 8 + 1);
               this.x = (short)(game.npcs[idx].x + 16);
               this.setState((byte)0);
            } else if (game.findChestAt(this.x + dx, this.y - 1) != -1) {
               byte idx = (byte)game.findChestAt(this.x + dx, this.y - 1);
               this.x = (short)(GameData.chests[game.chapter][idx][0] + 16);
               this.setState((byte)0);
            } else if (game.findChestAt(this.x + dx, this.y - 8 + 1) != -1) {
               byte idx = (byte)game.findChestAt(this.x + dx, this.y - 8 + 1);
               this.x = (short)(GameData.chests[game.chapter][idx][0] + 16);
               this.setState((byte)0);
            } else if (tileMap.findObjectAt(this.x + dx, this.y - (this.tileSize >> 1) + 1) != -1) {
               int objIdx = tileMap.findObjectAt(this.x + dx, this.y - (this.tileSize >> 1) + 1);
               // Moving left stops at the object's x plus objWidth, the object's right side.
               this.x = (short)(TileMap.stageObjects[objIdx][0] + tileMap.objWidth);
               this.setState((byte)0);
            } else if (tileMap.findObjectAt(this.x + dx, this.y - 1) != -1) {
               int objIdx = tileMap.findObjectAt(this.x + dx, this.y - 1);
               this.x = (short)(TileMap.stageObjects[objIdx][0] + tileMap.objWidth);
               this.setState((byte)0);
            } else {
               this.x = (short)(this.x + dx);
            }
         } else {
            // Snaps the left edge to the right side of the blocked tile. For example, x
            // 18 and dx -4 give 14 / 16 * 16 + 16 = 16.
            this.x = (short)((this.x + dx) / this.tileSize * this.tileSize + this.tileSize);
            this.setState((byte)0);
         }
      }

      if (dy > 0) {
         // Downward probes sit one pixel inside each side of the body, at x + 1 and x + 15.
         if (tileMap.isWalkable(this.x + 1, this.y + dy) && tileMap.isWalkable(this.x + 16 - 1, this.y + dy)) {
            if (game.findNpcAt(this.x + 1, this.y + dy) != -1) {
               byte idx = (byte)game.findNpcAt(this.x + 1, this.y + dy);
               // Placing y at the npc's y minus 8 puts the unit's bottom edge at the npc's top
               // edge.
               this.y = (short)(game.npcs[idx].y - 8);
               this.setState((byte)0);
            } else if (game.findNpcAt(this.x + 16 - 1, this.y + dy) != -1) {
               byte idx = (byte)game.findNpcAt(this.x + 16 - 1, this.y + dy);
               this.y = (short)(game.npcs[idx].y - 8);
               this.setState((byte)0);
            } else if (game.findChestAt(this.x + 1, this.y + dy) != -1) {
               byte idx = (byte)game.findChestAt(this.x + 1, this.y + dy);
               // A chest stops the unit a full tile above the chest's y.
               this.y = (short)(GameData.chests[game.chapter][idx][1] - 16);
               this.setState((byte)0);
            } else if (game.findChestAt(this.x + 16 - 1, this.y + dy) != -1) {
               byte idx = (byte)game.findChestAt(this.x + 16 - 1, this.y + dy);
               this.y = (short)(GameData.chests[game.chapter][idx][1] - 16);
               this.setState((byte)0);
            } else if (tileMap.findObjectAt(this.x + 1, this.y + dy) != -1) {
               int objIdx = tileMap.findObjectAt(this.x + 1, this.y + dy);
               // Objects use the stage's objHeight here rather than the fixed 16.
               this.y = (short)(TileMap.stageObjects[objIdx][1] - tileMap.objHeight);
               this.setState((byte)0);
            } else if (tileMap.findObjectAt(this.x + this.tileSize - 1, this.y + dy) != -1) {
               int objIdx = tileMap.findObjectAt(this.x + this.tileSize - 1, this.y + dy);
               this.y = (short)(TileMap.stageObjects[objIdx][1] - tileMap.objHeight);
               this.setState((byte)0);
            } else {
               this.y = (short)(this.y + dy);
            }
         } else {
            // y is the bottom edge, so it is snapped down to the tile boundary. For
            // example, 30 + 4 = 34 becomes 32.
            this.y = (short)((this.y + dy) / this.tileSize * this.tileSize);
            this.setState((byte)0);
         }
      }

      if (dy < 0) {
         // Upward probes test the row just above the top edge, at y - 8 + dy.
         if (tileMap.isWalkable(this.x + 1, this.y - 8 + dy) && tileMap.isWalkable(this.x + 16 - 1, this.y - 8 + dy)) {
            if (game.findNpcAt(this.x + 1, this.y - 8 + dy) != -1) {
               byte idx = (byte)game.findNpcAt(this.x + 1, this.y - 8 + dy);
               // The unit's top edge lands on the npc's y, the npc's bottom edge.
               this.y = (short)(game.npcs[idx].y + 8);
               this.setState((byte)0);
            } else if (game.findNpcAt(this.x + 16 - 1, this.y - 8 + dy) != -1) {
               byte idx = (byte)game.findNpcAt(this.x + 16 - 1, this.y - 8 + dy);
               this.y = (short)(game.npcs[idx].y + 8);
               this.setState((byte)0);
            } else if (game.findChestAt(this.x + 1, this.y - 8 + dy) != -1) {
               byte idx = (byte)game.findChestAt(this.x + 1, this.y - 8 + dy);
               this.y = (short)(GameData.chests[game.chapter][idx][1] + 8);
               this.setState((byte)0);
            } else if (game.findChestAt(this.x + 16 - 1, this.y - 8 + dy) != -1) {
               byte idx = (byte)game.findChestAt(this.x + 16 - 1, this.y - 8 + dy);
               this.y = (short)(GameData.chests[game.chapter][idx][1] + 8);
               this.setState((byte)0);
            } else if (tileMap.findObjectAt(this.x + 1, this.y - (this.tileSize >> 1) + dy) != -1) {
               int objIdx = tileMap.findObjectAt(this.x + 1, this.y - (this.tileSize >> 1) + dy);
               this.y = (short)(TileMap.stageObjects[objIdx][1] + (this.tileSize >> 1));
               this.setState((byte)0);
            } else if (tileMap.findObjectAt(this.x + this.tileSize - 1, this.y - (this.tileSize >> 1) + dy) != -1) {
               int objIdx = tileMap.findObjectAt(this.x + this.tileSize - 1, this.y - (this.tileSize >> 1) + dy);
               this.y = (short)(TileMap.stageObjects[objIdx][1] + (this.tileSize >> 1));
               this.setState((byte)0);
            } else {
               this.y = (short)(this.y + dy);
            }
         } else {
            // Puts the top edge (y - 8) one tile below the tile row that the probe hit,
            // then converts back to the bottom edge.
            this.y = (short)((this.y - 8 + dy) / this.tileSize * this.tileSize + this.tileSize + 8);
            this.setState((byte)0);
         }
      }

      // Only in canvas state 7 is the position clamped to the map. mapSize is in tiles, so << 4
      // multiplies by 16; a map 20 tiles wide allows x up to 320 - 16 = 304.
      if (GameCanvas.state == 7) {
         this.x = (short)Math.max(0, this.x);
         this.x = (short)Math.min(this.x, (tileMap.mapSize[0] << 4) - 16);
         this.y = (short)Math.max(8, this.y);
         this.y = (short)Math.min(this.y, tileMap.mapSize[1] << 4);
      }

   }

   /**
    * type is the unit's combatType. Each type has fixed equipment types, accuracy and crit chance.
    */
   private void applyCombatType(int type) {
      // Other values fall to default and leave the three equipment types, accuracy and critChance
      // unchanged.
      switch (type) {
         case 0:
            this.helmetType = 10;
            this.armorType = 7;
            this.bootsType = 13;
            this.accuracy = 75;
            this.critChance = 5;
            return;
         case 1:
            this.helmetType = 9;
            this.armorType = 6;
            this.bootsType = 12;
            this.accuracy = 80;
            this.critChance = 10;
            return;
         case 2:
            this.helmetType = 8;
            this.armorType = 5;
            this.bootsType = 11;
            this.accuracy = 70;
            this.critChance = 0;
            return;
         default:
      }
   }

   /**
    * Rebuilds every derived stat for the current typeId and level from heroStats, then adds the
    * equipment bonuses and clamps hp and energy. typeId, level and equipment must be set before
    * the call.
    */
   public final void recalcStats() {
      short[] stats = GameData.heroStats[this.typeId];
      this.combatType = (byte)stats[0];
      this.speed = (byte)stats[1];
      this.baseHp = stats[2];
      this.hpGrowth = (byte)stats[3];
      this.baseEnergy = stats[4];
      this.energyGrowth = (byte)stats[5];
      this.baseAttack = stats[6];
      this.attackGrowth = (byte)stats[7];
      this.weaponType = (byte)stats[8];
      // defense is zeroed so that repeated calls do not stack the armour bonuses.
      this.defense = 0;
      this.maxHp = GameData.computeStat(this.level, this.baseHp, this.hpGrowth);
      this.maxEnergy = GameData.computeStat(this.level, this.baseEnergy, this.energyGrowth);
      this.attack = GameData.computeStat(this.level, this.baseAttack, this.attackGrowth);
      // applyCombatType sets only types 0–2. Any other type keeps the values already held, and
      // the equipment bonuses below are added on top.
      this.applyCombatType(this.combatType);
      // speed is a byte, so the bonus must keep the sum within -128 to 127.
      this.speed = (byte)(this.speed + ItemUtil.computeStatValue(this.equipment[0], 3));
      // equipment rows 0–3 each add their own stats. Column 4 of each row adds an extra term only
      // when positive. For example, equipment[0][4] = 2 adds 20 attack.
      this.attack = (short)(this.attack + ItemUtil.computeStatValue(this.equipment[0], 0) + (this.equipment[0][4] > 0 ? this.equipment[0][4] * 10 : 0));
      this.accuracy = (short)(this.accuracy + ItemUtil.computeStatValue(this.equipment[0], 2));
      this.critChance = (short)(this.critChance + ItemUtil.computeStatValue(this.equipment[0], 1));
      // An equipment[1][4] value of 5 adds (5 - 2) * 3 = 9 defense, and a value of 1 subtracts 3.
      // The total is cast to a byte.
      this.defense = (byte)(this.defense + ItemUtil.computeStatValue(this.equipment[1], 4) + ItemUtil.computeStatValue(this.equipment[2], 4) + ItemUtil.computeStatValue(this.equipment[3], 4) + (this.equipment[1][4] > 0 ? (this.equipment[1][4] - 2) * 3 : 0));
      // With equipment[2][4] = 6 this adds (6 - 4) * 20 = 40. A value of 1 to 3 in that column
      // subtracts instead.
      this.maxHp = (short)(this.maxHp + ItemUtil.computeStatValue(this.equipment[1], 6) + ItemUtil.computeStatValue(this.equipment[2], 6) + ItemUtil.computeStatValue(this.equipment[3], 6) + (this.equipment[2][4] > 0 ? (this.equipment[2][4] - 4) * 20 : 0));
      // An equipment[3][4] value of 8 adds (8 - 6) * 15 = 30 energy, and values 1 to 5 lower it.
      this.maxEnergy = (short)(this.maxEnergy + ItemUtil.computeStatValue(this.equipment[1], 5) + ItemUtil.computeStatValue(this.equipment[2], 5) + ItemUtil.computeStatValue(this.equipment[3], 5) + (this.equipment[3][4] > 0 ? (this.equipment[3][4] - 6) * 15 : 0));
      // Only maxHp is capped, at 999; maxEnergy has no cap here.
      this.maxHp = (short)Math.min(999, this.maxHp);
      // A smaller maximum cuts the current value to fit, but a larger maximum does not refill it.
      this.hp = (short)Math.min(this.maxHp, this.hp);
      this.energy = (short)Math.min(this.maxEnergy, this.energy);
      // The shift binds looser than +, so this is ((3(level + 1) + 4(level - 1)level) * 2) / 3.
      // Level 1 needs 4, and level 3 needs (12 + 24) * 2 / 3 = 24.
      this.expNeeded = (short)((3 * (this.level + 1) + 4 * (this.level - 1) * this.level << 1) / 3);
   }

   /**
    * Draws a field unit. typeIds below 30 cut one frame from the three-by-three sheet at drawX,
    * drawY, and map objects draw the whole image centred on the 16 px body. Both call drawCircle
    * at the unit's position first, and unmirrored false passes transform 1.
    */
   public final void draw() {
      if (this.typeId < 30) {
         // Frames 0, 3 and 6 are the idle frames that update chooses. Other frames get a narrower,
         // shorter circle shifted one pixel right and one pixel up.
         boolean facingRight = this.frame == 0 || this.frame == 3 || this.frame == 6;
         BattleScreen.drawCircle(this.x + (facingRight ? 0 : 1), this.y + (facingRight ? 0 : -1), 16 - (facingRight ? 0 : 2), facingRight ? 8 : 6, 0, 30);
         // Frame 7 reads column 1, row 2 of the sheet, so the source x is spriteWidth and the
         // source y is 2 * spriteHeight.
         SpriteDrawer.addImageRegion(this.spriteId, this.drawX, this.drawY, this.frame % 3 * this.spriteWidth, this.frame / 3 * this.spriteHeight, this.spriteWidth, this.spriteHeight, 36, (byte)(this.unmirrored ? 0 : 1), this.y + 30);
      } else {
         BattleScreen.drawCircle(this.x, this.y, 16, 8, 0, 30);
         // An image 24 px wide is shifted by (16 - 24) / 2 = -4, centring it over the 16 px body.
         SpriteDrawer.addImage(this.spriteId, this.x + (16 - SpriteDrawer.getImage(this.spriteId).getWidth()) / 2, this.y - 2, 36, (byte)(this.unmirrored ? 0 : 1), this.y + 30);
      }

   }

   /**
    * Draws the status marks, then each part of the current frame's layout. It needs loadAnimations
    * to have built the tables for this typeId and animateHero to have set frame, drawX and drawY.
    */
   public final void drawHero() {
      this.drawStatusMarks();
      // flip 1 (unmirrored false) picks the x offset in column 3 and toggles bit 0 of each part's
      // transform.
      int flip = this.unmirrored ? 0 : 1;
      // The frame must be a row index of partLayouts for this typeId. animateHero sets frames
      // 0–6.
      byte[] parts = this.partLayouts[this.typeId][this.frame];
      // each part: frame region, x offset, y offset, flipped x offset, transform
      for (int i = 0; i < parts.length; i += 5) {
         SpriteDrawer.addImageBytes(this.spriteId, this.drawX + parts[i + (flip != 0 ? 3 : 1)], this.drawY + parts[i + 2], this.partRects[this.typeId][parts[i]], 36, (byte)(flip != 0 ? parts[i + 4] ^ 1 : parts[i + 4]), this.y);
      }
   }

   /**
    * Draws one mark per active status from image 116, cycling its 7 px rows 0, 1, 2, 1 with
    * GameCanvas.frameCount. All marks go to the same spot under the unit, so several active
    * statuses overlap.
    */
   private void drawStatusMarks() {
      byte[] timing = new byte[]{0, 1, 2, 1};

      for(int i = 0; i < this.statuses.length; ++i) {
         if (this.statuses[i] != 0 && this.hp > 0) {
            // A frameCount of 3 gives timing 1, so the region starts at y 7 in the image.
            SpriteDrawer.addImageRegion(116, this.x - 12, this.y + 3, 0, timing[GameCanvas.frameCount % 4] * 7, 24, 7, 36, (byte)0, this.y - 1);
         }
      }

   }

   /**
    * Draws the status marks and then the enemy frame rectangle picked by typeId and the frame set
    * by animateEnemy.
    */
   public final void drawEnemy() {
      this.drawStatusMarks();
      SpriteDrawer.addImageBytes(this.spriteId, this.drawX, this.drawY, GameData.enemyFrameRects[this.typeId][this.frame], 36, (byte)(this.unmirrored ? 0 : 1), this.y);
   }

   /**
    * Advances one battle tick for a hero. It sets unmirrored true, switches to the dead state once
    * hp reaches 0, then sets frame, drawX and drawY for the current state and steps stateStep.
    * States 5 and 8 end in idle or fleeing idle, state 9 ends in state 4, and states 2, 3, 4 and 7
    * hold one frame.
    */
   public final void animateHero() {
      this.unmirrored = true;
      // The state != 2 check makes this fire once, so the dead state's stateStep is not restarted
      // every tick.
      if (this.hp <= 0 && this.state != 2) {
         this.setState((byte)2);
         this.energy = 0;
         this.hp = 0;
      }

      switch (this.state) {
         case 2:
            this.frame = 6;
            // heroOffsets rows are indexed by typeId (five rows) and columns by the frame
            // chosen here (0–6).
            this.drawX = this.x - this.heroOffsets[this.typeId][this.frame];
            this.drawY = this.y + 2;
            // stateStep counts up to 3 and then stays there while the unit remains in state 2.
            ++this.stateStep;
            if (this.stateStep >= 3) {
               this.stateStep = 3;
            }
            break;
         case 3:
            this.frame = 2;
            this.drawX = this.x - this.heroOffsets[this.typeId][this.frame];
            this.drawY = this.y;
            break;
         case 4:
            this.frame = 4;
            this.drawX = this.x - this.heroOffsets[this.typeId][this.frame];
            this.drawY = this.y;
            break;
         case 5:
            // The step tables are rebuilt every tick. stateStep starts at 0 from setState, and the
            // state changes before stateStep runs past the table length.
            this.stepFrames = new byte[]{0, 0, 5, 0, 0, 0, 0};
            // stepFrames and stepOffsets are indexed by the same stateStep, so both tables must
            // have equal length.
            this.frame = this.stepFrames[this.stateStep];
            this.stepOffsets = new byte[][]{{0, 0, 5, 5, 4, 2, 0}};
            // stepOffsets shifts the sprite along the facing direction. For example, step 3 moves
            // it 5 px.
            this.drawX = this.x - this.heroOffsets[this.typeId][this.frame] + (this.unmirrored ? this.stepOffsets[0][this.stateStep] : -this.stepOffsets[0][this.stateStep]);
            this.drawY = this.y;
            if (this.stateStep == 1) {
               // The effect fires once, on step 1, flipped to match the facing.
               BattleScreen.queueEffect(this.x, this.y - 14, 0, this.unmirrored ? 1 : 0);
            }

            ++this.stateStep;
            if (this.stateStep >= this.stepFrames.length) {
               // When the step ends, the unit returns to idle, or to mirrored idle (state 10) once
               // fleeing is set.
               this.setState((byte)(this.fleeing ? 10 : 6));
            }
            break;
         case 6:
         case 10:
            // unmirrored was forced true at the top of this method, so state 10 draws the unit
            // mirrored. State 6 keeps the facing.
            this.unmirrored = this.state != 10 ? this.unmirrored : !this.unmirrored;
            // Ten steps: frame 0 for five ticks, then frame 1 for five, then the cycle repeats. A
            // randomised starting stateStep must therefore be below 10.
            this.stepFrames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
            this.frame = this.stepFrames[this.stateStep];
            this.drawX = this.x - this.heroOffsets[this.typeId][this.frame];
            this.drawY = this.y;
            ++this.stateStep;
            if (this.stateStep >= this.stepFrames.length) {
               this.stateStep = 0;
            }
            break;
         case 7:
            this.frame = 3;
            this.drawX = this.x - this.heroOffsets[this.typeId][this.frame];
            this.drawY = this.y;
            break;
         case 8:
            this.stepFrames = new byte[]{0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0, 0, 0};
            this.frame = this.stepFrames[this.stateStep];
            // Step 5 shifts the hero 10 px toward the facing side, and steps 8 and 10 shift it 15
            // px.
            this.stepOffsets = new byte[][]{{0, 0, 5, 0, 0, 10, 5, 5, 15, 10, 15, 10, 5, 0}};
            this.drawX = this.x - this.heroOffsets[this.typeId][this.frame] + (this.unmirrored ? this.stepOffsets[0][this.stateStep] : -this.stepOffsets[0][this.stateStep]);
            this.drawY = this.y;
            if (this.stateStep == 2) {
               // Unlike state 5, this effect fires on step 2 and passes 1 and 0 whatever the
               // facing.
               BattleScreen.queueEffect(this.x, this.y - 14, 1, 0);
            }

            ++this.stateStep;
            if (this.stateStep >= this.stepFrames.length) {
               this.setState((byte)(this.fleeing ? 10 : 6));
            }
            break;
         case 9:
            // Six ticks on frame 4 with a one-pixel jitter on steps 1 and 3, after which the hero
            // settles in state 4, which holds frame 4.
            this.stepFrames = new byte[]{4, 4, 4, 4, 4, 4};
            this.frame = this.stepFrames[this.stateStep];
            this.stepOffsets = new byte[][]{{0, 1, 0, 1, 0, 0}};
            this.drawX = this.x - this.heroOffsets[this.typeId][this.frame] + (this.unmirrored ? this.stepOffsets[0][this.stateStep] : -this.stepOffsets[0][this.stateStep]);
            this.drawY = this.y;
            if (this.stateStep == 1) {
               BattleScreen.queueEffect(this.x, this.y - 14, 0, this.unmirrored ? 1 : 0);
            }

            ++this.stateStep;
            if (this.stateStep >= this.stepFrames.length) {
               this.setState((byte)4);
            }
      }

   }

   /**
    * Enemy counterpart of animateHero with the same state machine. Every enemy frame is 0 to 2,
    * and unmirrored is set false instead of true.
    */
   public final void animateEnemy() {
      // With unmirrored false, each stepOffsets shift is subtracted, so step 5 of state 8 draws
      // the enemy 10 px further left.
      this.unmirrored = false;
      if (this.hp <= 0 && this.state != 2) {
         this.setState((byte)2);
         this.energy = 0;
         this.hp = 0;
      }

      switch (this.state) {
         case 2:
            this.frame = 2;
            // enemyOffsets rows are indexed by typeId and columns by frame 0–2.
            this.drawX = this.x - this.enemyOffsets[this.typeId][this.frame];
            this.drawY = this.y + 2;
            ++this.stateStep;
            if (this.stateStep >= 3) {
               this.stateStep = 3;
            }
            break;
         case 3:
            this.frame = 0;
            // State 3 draws frame 0 shifted 3 px further left than state 4 does.
            this.drawX = this.x - this.enemyOffsets[this.typeId][this.frame] + -3;
            this.drawY = this.y;
            break;
         case 4:
            this.frame = 0;
            this.drawX = this.x - this.enemyOffsets[this.typeId][this.frame];
            this.drawY = this.y;
            break;
         case 5:
            this.stepFrames = new byte[]{0, 0, 0, 0, 0, 0, 0};
            this.frame = this.stepFrames[this.stateStep];
            this.stepOffsets = new byte[][]{{0, 0, 5, 5, 4, 2, 0}};
            this.drawX = this.x - this.enemyOffsets[this.typeId][this.frame] + (this.unmirrored ? this.stepOffsets[0][this.stateStep] : -this.stepOffsets[0][this.stateStep]);
            this.drawY = this.y;
            if (this.stateStep == 1) {
               BattleScreen.queueEffect(this.x, this.y - 14, 0, this.unmirrored ? 1 : 0);
            }

            ++this.stateStep;
            if (this.stateStep >= this.stepFrames.length) {
               this.setState((byte)(this.fleeing ? 10 : 6));

            }
            break;
         case 6:
         case 10:
            // unmirrored was forced false at the top of this method, so state 10 flips it to true
            // and mirrors the unit.
            this.unmirrored = this.state != 10 ? this.unmirrored : !this.unmirrored;
            this.stepFrames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            this.frame = this.stepFrames[this.stateStep];
            this.drawX = this.x - this.enemyOffsets[this.typeId][this.frame];
            this.drawY = this.y;
            ++this.stateStep;
            if (this.stateStep >= this.stepFrames.length) {
               this.stateStep = 0;
            }
            break;
         case 7:
            this.frame = 1;
            this.drawX = this.x - this.enemyOffsets[this.typeId][this.frame];
            this.drawY = this.y;
            break;
         case 8:
            this.stepFrames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            this.frame = this.stepFrames[this.stateStep];
            this.stepOffsets = new byte[][]{{0, 0, 5, 0, 0, 10, 5, 5, 15, 10, 15, 10, 5, 0}};
            this.drawX = this.x - this.enemyOffsets[this.typeId][this.frame] + (this.unmirrored ? this.stepOffsets[0][this.stateStep] : -this.stepOffsets[0][this.stateStep]);
            this.drawY = this.y;
            if (this.stateStep == 2) {
               BattleScreen.queueEffect(this.x, this.y - 14, 1, 0);
            }

            ++this.stateStep;
            if (this.stateStep >= this.stepFrames.length) {
               this.setState((byte)(this.fleeing ? 10 : 6));
            }
            break;
         case 9:
            this.stepFrames = new byte[]{0, 0, 0, 0, 0, 0};
            this.frame = this.stepFrames[this.stateStep];
            this.stepOffsets = new byte[][]{{0, 1, 0, 1, 0, 0}};
            this.drawX = this.x - this.enemyOffsets[this.typeId][this.frame] + (this.unmirrored ? this.stepOffsets[0][this.stateStep] : -this.stepOffsets[0][this.stateStep]);
            this.drawY = this.y;
            if (this.stateStep == 1) {
               BattleScreen.queueEffect(this.x, this.y - 14, 0, this.unmirrored ? 1 : 0);
            }

            ++this.stateStep;
            if (this.stateStep >= this.stepFrames.length) {
               this.setState((byte)4);
            }
      }

   }

   /**
    * Runs one field tick. It ticks the shared cooldown and sets facing for map objects. For other
    * units it plays the idle (0) or walk (1) cycle, moving through moveBy while walking, and
    * leaves every other state untouched.
    */
   public final void update() {
      byte width = this.spriteWidth;
      this.focusY = 0;
      this.focusX = 0;
      if (cooldown > 0) {
         --cooldown;
      }

      if (this.typeId >= 30) {
         // Map objects have no animation here; only direction 3 draws them mirrored.
         this.unmirrored = this.direction != 3;
      } else {
         switch (this.state) {
            case 0:
               switch (this.direction) {
                  case 0:
                     this.unmirrored = true;
                     this.frame = 3;
                     break;
                  case 1:
                     this.unmirrored = true;
                     this.frame = 0;
                     break;
                  case 2:
                     this.unmirrored = true;
                     this.frame = 6;
                     break;
                  case 3:
                     this.unmirrored = false;
                     this.frame = 6;
               }

               // Centres a sprite spriteWidth wide over the 16 px body and lifts it 2 px; width 24
               // gives -(24 - 16) / 2 = -4.
               this.stepOffsets = new byte[][]{{(byte)(-(width - 16) / 2), -2}};
               this.focusX += this.x;
               this.focusY += this.y;
               this.drawX = this.x + this.stepOffsets[0][0];
               this.drawY = this.y + this.stepOffsets[0][1];
               ++this.stateStep;
               // After 15 idle ticks an auto unit picks a new direction and state. directionChoices
               // holds each direction twice, and stateChoices holds idle (0) and walk (1) twice.
               if (this.stateStep >= 15) {
                  if (this.wanderMode != 0) {
                     this.direction = this.directionChoices[BattleScreen.randomInt(7)];
                     this.setState(this.stateChoices[BattleScreen.randomInt(3)]);
                  } else {
                     // A unit with wanderMode 0 restarts its idle count and keeps its direction.
                     this.stateStep = 0;
                  }
               }
               break;
            case 1:
               switch (this.direction) {
                  case 0:
                     this.unmirrored = true;
                     // Eight steps, each frame held for two ticks.
                     this.stepFrames = new byte[]{4, 4, 3, 3, 5, 5, 3, 3};
                     if (moveSpeed > 4 && this.stateStep % 4 == 0) {
                        // With moveSpeed above 4, a trail effect is queued every fourth step on
                        // the unit's trailing side.
                        BattleScreen.queueEffect(this.x + 8, this.y, 6, 0);
                     }

                     // Direction 0 moves up, 1 down, 2 left, and 3 right. Only direction 3 is
                     // drawn with unmirrored false.
                     this.moveBy(0, -moveSpeed);
                     break;
                  case 1:
                     this.unmirrored = true;
                     this.stepFrames = new byte[]{1, 1, 0, 0, 2, 2, 0, 0};
                     if (moveSpeed > 4 && this.stateStep % 4 == 0) {
                        BattleScreen.queueEffect(this.x + 8, this.y - 8, 6, 0);
                     }

                     this.moveBy(0, moveSpeed);
                     break;
                  case 2:
                     this.unmirrored = true;
                     this.stepFrames = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                     if (moveSpeed > 4 && this.stateStep % 4 == 0) {
                        BattleScreen.queueEffect(this.x + 16, this.y - 3, 6, 0);
                     }

                     this.moveBy(-moveSpeed, 0);
                     break;
                  case 3:
                     this.unmirrored = false;
                     this.stepFrames = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                     if (moveSpeed > 4 && this.stateStep % 4 == 0) {
                        BattleScreen.queueEffect(this.x, this.y - 3, 6, 0);
                     }

                     this.moveBy(moveSpeed, 0);
               }

               // moveBy may have called setState(0), which zeroes stateStep, so after a collision
               // this reads stepFrames[0] and the unit is idle from the next tick on.
               this.frame = this.stepFrames[this.stateStep];
               this.stepOffsets = new byte[][]{{(byte)(-(width - 16) / 2), -2}};
               this.focusX += this.x;
               this.focusY += this.y;
               this.drawX = this.x + this.stepOffsets[0][0];
               this.drawY = this.y + this.stepOffsets[0][1];
               ++this.stateStep;
               // When the eight-step cycle ends, a unit with wanderMode 0 keeps walking the same
               // way until stopWalking or a collision returns it to idle.
               if (this.stateStep >= this.stepFrames.length) {
                  if (this.wanderMode != 0) {
                     this.direction = this.directionChoices[BattleScreen.randomInt(7)];
                     this.setState(this.stateChoices[BattleScreen.randomInt(3)]);
                  } else {
                     this.stateStep = 0;
                  }
               }
         }

      }
   }

   /**
    * Turns a key into field input for the lead party member, partyOrder[0], which need not be this
    * instance. Input is ignored entirely while an event is running.
    */
   public final void handleKey(int key) {
      if (!game.eventRunning) {
         byte index = BattleScreen.partyOrder[0];
         switch (key) {
            // Each action accepts both a negative key code and a digit key.
            case -5:
            case Canvas.KEY_NUM5:
               // Talking takes priority over chests. An npc with a non-zero column 5 sets a script
               // flag from columns 5 and 6 instead of opening its dialogue from column 4.
               if (game.findTalkTarget()) {
                  if (BattleScreen.npcData[game.talkTarget][5] != 0) {
                     LevelScript.setFlag(BattleScreen.npcData[game.talkTarget][5], BattleScreen.npcData[game.talkTarget][6]);
                     return;
                  }

                  game.showDialogue(BattleScreen.npcData[game.talkTarget][4], game.npcs[game.talkTarget].name, false);
                  return;
               }

               // A chest opens only while its column 2 is 0, and GameCanvas.setState(50) hands
               // control to the canvas.
               if (game.findChest() && GameData.chests[game.chapter][game.chestIndex][2] == 0) {
                  GameCanvas.setState((byte)50);
                  return;
               }
               break;
            case -4:
            case Canvas.KEY_NUM6:
               // Direction keys only start a walk from idle; a unit already walking keeps its
               // direction until it returns to idle.
               if (game.actors[index].state == 0) {
                  // Right sets direction 3, left 2, down 1 and up 0, matching the movement in
                  // update.
                  game.actors[index].direction = 3;
                  this.lastDirection = 3;
                  game.actors[index].setState((byte)1);
               }
               break;
            case -3:
            case Canvas.KEY_NUM4:
               if (game.actors[index].state == 0) {
                  game.actors[index].direction = 2;
                  this.lastDirection = 2;
                  game.actors[index].setState((byte)1);
               }
               break;
            case -2:
            case Canvas.KEY_NUM8:
               if (game.actors[index].state == 0) {
                  game.actors[index].direction = 1;
                  this.lastDirection = 1;
                  game.actors[index].setState((byte)1);
               }
               break;
            case -1:
            case Canvas.KEY_NUM2:
               if (game.actors[index].state == 0) {
                  game.actors[index].direction = 0;
                  this.lastDirection = 0;
                  game.actors[index].setState((byte)1);
               }
         }

      }
   }

   /**
    * Ends a walk by returning to idle and leaves any other state, such as a battle state, alone.
    */
   public final void stopWalking() {
      if (this.state == 1) {
         this.setState((byte)0);
      }

   }

   public final void setState(byte next) {
      // Every state change restarts the step counter, even when next equals the current state, so
      // the stepFrames-driven states always play from their first entry.
      this.stateStep = 0;
      this.state = next;
   }

   public static void clearInstances() {
      for(int i = instances.size() - 1; i >= 0; --i) {
         instances.elementAt(i);
      }

   }
}
