/**
 * This class holds static game tables plus one stat helper. Several arrays are parallel and must
 * keep the same length and order. equipmentNames rows match equipSuffixes[0], with 14 each.
 * itemNames, itemEffectTexts and each itemEffects row have 32 entries each. skillNames,
 * skillDescriptions and skillParams have 28 each.
 */
public final class GameData {

    // Rows of {x, y, width, height} byte values.
    public static byte[][] hpDigitRects = {
            {0, 0, 6, 7}, {6, 0, 6, 7}, {12, 0, 6, 7}, {18, 0, 6, 7},
            {24, 0, 6, 7}, {30, 0, 6, 7}, {36, 0, 6, 7}, {42, 0, 6, 7},
            {48, 0, 6, 7}, {54, 0, 6, 7}, {60, 0, 4, 5}
    };

    /**
     * Like hpDigitRects, this table has eleven strips laid left to right on y 0. Only the last
     * strip has a different width.
     */
    public static byte[][] valueDigitRects = {
            {0, 0, 4, 8}, {4, 0, 4, 8}, {8, 0, 4, 8}, {12, 0, 4, 8},
            {16, 0, 4, 8}, {20, 0, 4, 8}, {24, 0, 4, 8}, {28, 0, 4, 8},
            {32, 0, 4, 8}, {36, 0, 4, 8}, {40, 0, 5, 8}
    };

    /**
     * This table holds 17 cells of 13 by 13, filled column by column with six cells per column, so
     * x steps by 13 every sixth entry. Its 17 rows match the row count of enemyFrameRects and
     * enemySpriteIds.
     */
    public static byte[][] statIconRects = {
            {0, 0, 13, 13}, {0, 13, 13, 13}, {0, 26, 13, 13}, {0, 39, 13, 13},
            {0, 52, 13, 13}, {0, 65, 13, 13}, {13, 0, 13, 13}, {13, 13, 13, 13},
            {13, 26, 13, 13}, {13, 39, 13, 13}, {13, 52, 13, 13}, {13, 65, 13, 13},
            {26, 0, 13, 13}, {26, 13, 13, 13}, {26, 26, 13, 13}, {26, 39, 13, 13},
            {26, 52, 13, 13}
    };

    // Three {x, y, width, height} entries per row.
    public static final byte[][][] enemyFrameRects = {
            {{0, 0, 51, 22}, {51, 0, 51, 22}, {102, 0, 57, 22}},
            {{0, 0, 41, 33}, {41, 0, 41, 33}, {82, 0, 39, 33}},
            {{0, 0, 30, 30}, {30, 0, 30, 30}, {60, 13, 32, 17}},
            {{0, 0, 41, 29}, {41, 0, 44, 29}, {85, 12, 42, 17}},
            {{0, 0, 40, 29}, {40, 0, 44, 29}, {84, 13, 40, 16}},
            {{0, 0, 21, 29}, {21, 0, 27, 29}, {48, 14, 32, 15}},
            {{0, 0, 27, 28}, {27, 0, 36, 28}, {63, 14, 34, 14}},
            {{0, 0, 29, 32}, {29, 0, 41, 32}, {70, 19, 40, 13}},
            {{0, 0, 25, 30}, {25, 0, 31, 30}, {56, 12, 39, 18}},
            {{0, 0, 24, 29}, {24, 0, 38, 29}, {62, 13, 28, 16}},
            {{0, 0, 34, 29}, {34, 0, 39, 29}, {73, 14, 40, 15}},
            {{0, 0, 39, 32}, {39, 0, 41, 32}, {80, 18, 41, 14}},
            {{0, 0, 33, 33}, {33, 0, 39, 33}, {72, 17, 40, 16}},
            {{0, 0, 31, 30}, {31, 0, 37, 30}, {68, 0, 39, 30}},
            {{0, 0, 41, 30}, {41, 0, 44, 30}, {85, 0, 45, 30}},
            {{0, 0, 23, 28}, {23, 0, 38, 28}, {61, 0, 37, 28}},
            {{0, 0, 27, 29}, {27, 0, 40, 29}, {67, 0, 39, 29}}
    };

    // Lookup tables of short ids.
    public static short[][] heroSpriteIds = {{123, 119, 125, 121, 117},
            {124, 120, 126, 122, 118}};
    /**
     * This array holds 17 ids, the same count as statIconRects and enemyFrameRects.
     */
    public static short[] enemySpriteIds = {38, 32, 45, 9, 20, 48, 29, 26, 42, 15,
            12, 23, 35, 51, 19, 41, 18};
    /**
     * This array holds 19 ids, and the first five repeat heroSpriteIds[0] in the same order.
     */
    public static short[] npcSpriteIds = {123, 119, 125, 121, 117, 103, 93, 82, 92, 81, 89, 95, 97, 85, 83, 111, 88, 105, 86};
    /**
     * This array holds 18 ids, one more than enemySpriteIds.
     */
    public static short[] objectSpriteIds = {94, 84, 109, 96, 98, 99, 91, 106, 107, 108, 87, 104, 90, 100, 101, 110, 102, 155};

    // Reusable scratch buffer for stat calculations.
    private static byte[] scratchBuffer = new byte[10];

    // ---- Display colours (RGB) ----
    public static final int[] rarityColors = {0xFFFFFF, 0x00C3FF, 0xF8D61B,
            0x31D125};

    // ---- Equipment names by type (6 grades each) ----
    public static final String[][] equipmentNames = {
            {"砍柴刀", "剔骨刀", "斩马刀", "破阵刀", "百战刀", "斩将刀"},
            {"小手斧", "铁板斧", "月牙斧", "血烟斧", "宣花斧", "破山斧"},
            {"棕榈扇", "白羽扇", "辟邪扇", "青玄扇", "两仪扇", "金莲扇 "},
            {"竹尖枪", "镔铁枪", "烂银枪", "点钢枪", "狼牙枪", "鞠钩枪"},
            {"粗铁剑", "青锋剑", "分水剑", "削骨剑", "旭日剑", "龙渊剑"},
            {"细布袍", "轻丝袍", "两仪袍", "四相袍", "八卦袍", "万象袍"},
            {"软皮甲", "彩雉甲", "百兽甲", "流光甲", "狮灵甲", "麒麟甲"},
            {"硬皮铠", "锁链铠", "秘银铠", "怒旌铠", "血翼铠", "五遁铠"},
            {"细布冠", "轻丝冠", "两仪冠", "四相冠", "八卦冠", "万象冠"},
            {"软皮胄", "彩雉胄", "百兽胄", "流光胄", "狮灵胄", "麒麟胄"},
            {"硬皮盔", "锁链盔", "秘银盔", "怒旌盔", "血翼盔", "五遁盔"},
            {"细布履", "轻丝履", "两仪履", "四相履", "八卦履", "万象履"},
            {"软皮鞋", "彩雉鞋", "百兽鞋", "流光鞋", "狮灵鞋", "麒麟鞋"},
            {"硬皮靴", "锁链靴", "秘银靴", "怒旌靴", "血翼靴", "五遁靴"},
    };

    // ---- Hero base stats, one row per hero ----
    public static final short[][] heroStats = {
            {1, 65, 83, 70, 13, 18, 30, 22, 0},
            {0, 45, 119, 110, 4, 10, 40, 30, 1},
            {2, 35, 45, 50, 21, 35, 18, 13, 2},
            {0, 50, 125, 100, 12, 17, 35, 26, 3},
            {2, 40, 55, 50, 22, 24, 15, 11, 4}
    };

    // ---- Enemy stat table, five values per row ----
    public static final short[][] enemyStats = {
            {50, 80, 70, 20, 20}, {40, 90, 80, 25, 22}, {20, 100, 90, 30, 25},
            {75, 50, 40, 15, 15}, {60, 55, 50, 18, 18}, {40, 60, 60, 20, 20},
            {40, 30, 30, 15, 10}, {30, 32, 40, 15, 11}, {20, 35, 50, 18, 12}
    };

    // ---- Hero names ----
    public static final String[] heroNames = {"武松", "李逵", "吴用", "林冲", "公孙胜"};

    // ---- Enemy names, 6 tiers each, per enemy type ----
    public static final String[][] enemyNames = {
            {"虎崽", "野虎", "饿虎", "猛虎", "花斑虎", "赤血虎"},
            {"菜花蛇", "青皮蛇", "五步蛇", "蝰蛇", "巨蟒", "火炼蛇"},
            {"狼崽", "野狼", "饿狼", "灰狼", "青狼", "赤眼狼"},
            {"野兵", "散兵", "逃兵", "恶兵", "统领", "近卫军"},
            {"败类", "路霸", "恶痞", "流氓", "狂徒", "邪使者"},
            {"小偷", "蟊贼", "采花贼", "飞贼", "悍贼", "嗜血贼"},
            {"山贼", "打手", "匪人", "山寇", "山贼头", "山贼王"},
            {"草寇", "暴民", "强盗", "莽寇", "流寇", "刺客"},
            {"无赖", "无赖", "无赖", "土匪", "土匪", "土匪"},
            {"道士", "恶道", "邪道", "妖道", "妖术师", "摄魂师"},
            {"方士兵", "方枪兵", "方精英", "方头目", "方统领", "方近卫"},
            {"辽士兵", "辽刀兵", "辽精英", "辽头目", "辽统领", "辽近卫"},
            {"宋士兵", "宋斧兵", "宋精英", "宋头目", "宋统领", "宋近卫"},
    };

    // ---- Chests {x, y, opened}, one list per chapter ----
    public static short[][][] chests = {
            {}, {},
            {{160, 752, 0}},
            {},
            {{16, 48, 0}, {48, 288, 0}, {144, 176, 0}, {272, 336, 0}},
            {{374, 80, 0}, {416, 512, 0}, {264, 144, 0}},
            {{392, 224, 0}, {24, 352, 0}, {240, 256, 0}, {168, 48, 0},
                    {32, 64, 0}, {32, 80, 0}, {80, 64, 0}, {80, 80, 0}},
            {{272, 96, 0}, {32, 352, 0}, {336, 192, 0}},
            {{448, 112, 0}, {480, 336, 0}, {400, 464, 0}, {272, 208, 0}, {240, 464, 0}, {96, 512, 0}},
            {{336, 208, 0}, {32, 80, 0}, {48, 624, 0}, {592, 80, 0}, {544, 704, 0}, {256, 416, 0},
                    {272, 416, 0}, {336, 416, 0}, {352, 416, 0}},
            {{32, 592, 0}, {752, 656, 0}, {736, 528, 0}, {32, 352, 0}, {16, 64, 0}, {352, 352, 0},
                    {288, 176, 0}, {544, 112, 0}, {384, 480, 0}, {704, 544, 0}},
            {},
            {{144, 288, 0}, {480, 160, 0}, {176, 384, 0}, {528, 352, 0}},
            {{576, 432, 0}, {208, 432, 0}, {48, 384, 0}},
            {{32, 224, 0}, {144, 160, 0}, {272, 64, 0}, {240, 80, 0}, {480, 80, 0}, {512, 480, 0}},
            {},
            {},
            {{240, 384, 0}, {336, 96, 0}, {416, 48, 0}, {48, 48, 0}},
            {{304, 464, 0}, {64, 416, 0}, {304, 256, 0}, {112, 96, 0}, {144, 96, 0}, {192, 96, 0}, {224, 96, 0}},
            {{192, 144, 0}, {64, 80, 0}},
            {{272, 176, 0}, {48, 64, 0}, {208, 64, 0}},
            {{48, 240, 0}, {224, 192, 0}, {432, 208, 0}},
            {{128, 208, 0}, {112, 192, 0}, {128, 176, 0}, {144, 192, 0}},
            {{96, 144, 0}, {96, 176, 0}, {160, 144, 0}, {160, 176, 0}},
    };

    // ---- Equipment type labels, quality grade names and stat labels ----
    public static final String[][] equipSuffixes = {
            {"刀", "斧", "扇", "枪", "剑", "袍 睿智型适用", "甲 敏捷型适用",
                    "铠 勇猛型适用", "冠 睿智型适用", "胄 敏捷型适用",
                    "盔 勇猛型适用", "履 睿智型适用", "鞋 敏捷型适用", "靴 勇猛型适用"},
            {"一般", "精良", "优秀", "特有"},
            {"攻击力+", "会心+", "精准+", "速度+", "防御力+", "最大技能值+", "最大生命值+"},
    };

    // ---- Item names ----
    static final String[] itemNames = {"狗不理包", "叫花子鸡", "野猪烧烤", "山西汾酒",
            "泸州老窖", "贵州茅台", "战斗号角", "清心之铃", "回城符文", "技能符文-火",
            "技能符文-水", "技能符文-土", "技能符文-雷", "技能符文-烈", "技能符文-劲",
            "技能符文-愈", "碎玛瑙-械", "玛瑙-械", "碎玛瑙-甲", "玛瑙-甲",
            "碎玛瑙-盔", "玛瑙-盔", "碎玛瑙-靴", "玛瑙-靴", "碎黄玉-械",
            "黄玉-械", "碎黄玉-甲", "黄玉-甲", "碎黄玉-盔", "黄玉-盔", "碎黄玉-靴", "黄玉-靴"};

    // ---- Item effect descriptions ----
    static final String[] itemEffectTexts = {"回复体力值75点", "回复体力值150点",
            "回复体力值300点", "回复技能值40点", "回复技能值80点", "回复技能值160点",
            "回复体力值150点,技能值80点", "回复体力值300点,技能值160点",
            "使用后回到最新设置的地点", "睿智型将领学会火系初始技能-业火",
            "睿智型将领学会水系初始技能-漩涡", "睿智型将领学会土系初始技能-檑木",
            "睿智型将领学会雷系初始技能-震电", "勇猛型将领学会烈系初始技能-断筋",
            "灵敏型将领学会劲系初始技能-流血", "睿智型将领学会愈系初始技能-包扎",
            "镶嵌在当前装备的武器上，使得武器攻击提高10点，成功率低，一旦失败武器品级下降。",
            "镶嵌在当前装备的武器上，使得武器攻击提高20点，成功率低，一旦失败武器品级下降。",
            "镶嵌在当前装备的铠甲上，使得铠甲防御提高3点，成功率低，一旦失败铠甲品级下降。",
            "镶嵌在当前装备的铠甲上，使得铠甲防御提高6点，成功率低，一旦失败铠甲品级下降。",
            "镶嵌在当前装备的头盔上，使得头盔提高体力值20点，成功率低，一旦失败头盔品级下降。",
            "镶嵌在当前装备的头盔上，使得头盔提高体力值40点，成功率低，一旦失败头盔品级下降。",
            "镶嵌在当前装备的靴子上，使得靴子提高技能值15点，成功率低，一旦失败靴子品级下降。",
            "镶嵌在当前装备的靴子上，使得靴子提高技能值30点，成功率低，一旦失败靴子品级下降。",
            "镶嵌在当前装备的武器上，使得武器攻击提高10点，一定成功。",
            "镶嵌在当前装备的武器上，使得武器攻击提高20点，一定成功。",
            "镶嵌在当前装备的铠甲上，使得铠甲防御提高3点，一定成功。",
            "镶嵌在当前装备的铠甲上，使得铠甲防御提高6点，一定成功。",
            "镶嵌在当前装备的头盔上，使得头盔提高体力值20点，一定成功。",
            "镶嵌在当前装备的头盔上，使得头盔提高体力值40点，一定成功。",
            "镶嵌在当前装备的靴子上，使得靴子提高技能值15点，一定成功。",
            "镶嵌在当前装备的靴子上，使得靴子提高技能值30点，一定成功。"};

    // ---- Per-item values; rows 0 and 1 hold the HP and skill points restored ----
    static final short[][] itemEffects = {
            {75, 150, 300, 0, 0, 0, 150, 300, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 40, 80, 160, 80, 160, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {40, 100, 250, 40, 120, 300, 300, 500, 100, 1000, 1000, 1000, 1000, 1000, 1000, 2000,
                    400, 800, 400, 800, 400, 800, 400, 800, 800, 1600, 800, 1600, 800, 1600, 800, 1600},
    };

    // ---- Skill names ----
    public static final String[] skillNames = {"业火", "阳炎", "炎之舞", "朱雀焰", "漩涡",
            "冰绚", "冥河斩", "玄武冰", "擂木", "轰石", "岩枪突", "白虎落",
            "震电", "幻雷", "崩雷鸣", "青龙闪", "断筋", "威慑", "破甲", "血祭",
            "流血", "乱舞", "虹吸", "冷血", "包扎", "愈合", "祈福", "回天"};

    // ---- Skill descriptions ----
    public static final String[] skillDescriptions = {
            "对敌方任意单位造成较小伤害，消耗6点技能值。", "对敌方任意单位造成中等伤害，消耗15点技能值。", "对敌方所有单位造成中等伤害，消耗28点技能值。", "召唤一场烈焰风暴席卷敌方所有单位，消耗40点技能值和10%最大体力值。",
            "对敌方所有单位造成微弱伤害，消耗9点技能值。", "对敌方所有单位造成较小伤害，消耗18点技能值。", "对敌方所有单位造成中等伤害，消耗28点技能值。", "召唤一场强大暴风雪攻击敌方所有单位，消耗40点技能值和10%最大体力值。",
            "对敌方任意单位造成较小伤害，消耗5点技能值。", "对敌方任意单位造成中等伤害，消耗12点技能值。", "对敌方所有单位造成中等伤害，消耗25点技能值。", "召唤一场巨石流攻击敌方所有单位，消耗40点技能值和10%最大体力值。",
            "对敌方任意单位造成较小伤害，消耗7点技能值。", "对敌方所有单位造成较小伤害，消耗20点技能值。", "对敌方任意单位造成很大伤害，消耗28点技能值。", "召唤强力电流冲击敌方任意单位，消耗40点技能值和10%最大体力值。",
            "攻击敌方临近目标的同时有几率会造成目标速度下降，消耗3点技能值。", "攻击敌方临近目标的同时有几率会造成目标攻击力下降，消耗8点技能值。", "攻击敌方临近目标的同时有几率会造成目标防御力下降，消耗15点技能值。",
            "奋勇一击，消耗一部分体力转化为攻击力，对临近敌人造成巨大伤害，消耗20点技能值和30%当前体力值。", "攻击敌方任意目标的同时有几率会造成目标持续流血，消耗5点技能值。", "降低自身攻击对敌方所有单位造成伤害，消耗12点技能值。",
            "将对敌方任意目标造成的一半伤害转换为对自身的治愈，消耗20点技能值。", "对敌方任意目标发动一次冷静的攻击，一定命中并且是会心一击，消耗30点技能值和10%最大体力值。", "治愈己方任意目标50点体力值，消耗20点技能值。",
            "治愈己方任意目标100点体力值，并清除目标身上所有的负面状态，消耗35点技能值。", "治愈己方所有目标150点体力值，消耗60点技能值。", "复活一个在战斗中倒下的同伴，消耗所有技能值和当前一半体力值。"};

    // ---- Skill parameters, ten values per skill; index 7 is the skill point cost ----
    public static final short[][] skillParams = {
            {1, 0, 40, 15, 10, 0, 0, 6, 0, 40},
            {1, 0, 80, 15, 10, 0, 0, 15, 0, 50},
            {2, 0, 80, 0, 0, 0, 0, 28, 0, 50},
            {2, 0, 120, 0, 0, 0, 0, 40, 10, -1},
            {2, 0, 20, 0, 0, 0, 0, 9, 0, 40},
            {2, 0, 40, 0, 0, 0, 0, 18, 0, 50},
            {2, 0, 80, 0, 0, 0, 0, 28, 0, 50},
            {2, 0, 120, 0, 0, 0, 0, 40, 10, -1},
            {1, 0, 40, 15, 10, 0, 0, 5, 0, 40},
            {1, 0, 80, 15, 10, 0, 0, 12, 0, 50},
            {2, 0, 80, 0, 0, 0, 0, 25, 0, 50},
            {2, 0, 120, 0, 0, 0, 0, 40, 10, -1},
            {1, 0, 40, 15, 10, 0, 0, 7, 0, 40},
            {2, 0, 40, 0, 0, 0, 0, 20, 0, 50},
            {1, 0, 160, 15, 10, 0, 0, 28, 0, 50},
            {1, 0, 240, 15, 10, 0, 0, 40, 10, -1},
            {0, 0, 0, 0, 0, 1, 75, 3, 0, 40},
            {0, 0, 0, 0, 0, 2, 75, 8, 0, 50},
            {0, 0, 0, 0, 0, 3, 75, 15, 0, 50},
            {0, 0, 0, 100, 10, 0, 0, 20, 30, -1},
            {1, 0, 0, 0, 0, 4, 75, 5, 0, 40},
            {2, 0, 0, 0, 0, 0, 0, 12, 0, 50},
            {1, 0, 0, 0, 0, 0, 0, 20, 0, 50},
            {1, 0, 0, 100, 100, 0, 0, 30, 10, -1},
            {1, 1, 60, 100, -100, 0, 0, 20, 0, 40},
            {1, 1, 120, 100, -100, 0, 0, 35, 0, 50},
            {2, 1, 180, 100, -100, 0, 0, 60, 0, 50},
            {1, 1, 0, 100, -100, 0, 0, 1, 0, -1},};

    // ---- Gem effect texts ----
    static final String[] gemEffects = {"可以镶嵌宝石", "追加攻击力10点", "追加攻击力20点", "追加防御力3点",
            "追加防御力6点", "追加体力值20点", "追加体力值40点", "追加技能值15点", "追加技能值30点"};

    // ---- Treasure names, their display colours and effect texts ----
    static String[] treasureNames = {"翻天印", "杏黄旗", "界云旗", "宝色旗", "柴胡草", "云光帕", "乾坤袋", "紫金钵盂"};
    /**
     * Each entry colours the treasureNames entry at the same index. The values are the first three
     * rarityColors.
     */
    static int[] treasureColors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x00C3FF, 0x00C3FF, 0x00C3FF, 0xF8D61B};
    /**
     * Each tip describes the treasureNames entry at the same index, so all three arrays must stay
     * at eight entries and in the same order.
     */
    static String[] treasureEffects = {"战斗中提高己方10%攻击力",
            "战斗中提高己方5点防御力",
            "战斗中提高己方5点速度",
            "战斗中提高己方3点命中率",
            "战斗结束后恢复10%最大体力值",
            "战斗结束后获得的经验提高15%",
            "战斗结束后获得的金钱提高15%",
            "不会在野外遇到敌人",};

    // Returns baseValue + unitLevel * growth / 10 in integer steps, spreading the
    // tenths of growth evenly over each block of ten levels.
    public static short computeStat(int unitLevel, int baseValue, int growth) {
        // Both inputs are narrowed to byte, so a unitLevel above 127 wraps to a negative level
        // before any arithmetic.
        byte level = (byte) unitLevel;
        // growth is split into tens and units; 25 gives growthTens 2 and growthUnits 5.
        byte growthTens = (byte) (growth / 10);
        byte growthUnits = (byte) (growth % 10);
        byte levelUnits = (byte) (level % 10);
        byte bonus = 0;
        // When growth is a multiple of ten, the product divides exactly. For example, level
        // 13 with growth 20 gives 13 * 2 = 26.
        if (growthUnits == 0) {
            return (short) (baseValue + level * growthTens);
        }
        // A level that is a multiple of ten needs no spreading. For example, level 20 with
        // growth 25 gives 2 * 25 = 50, which is exactly 20 * 25 / 10.
        if (levelUnits == 0) {
            return (short) (baseValue + level / 10 * growth);
        }
        // Each of the first growthUnits slots carries one extra point. Those levels of every block
        // of ten gain growthTens + 1, and the remaining levels gain growthTens.
        for (int i = 0; i < growthUnits; i++) {
            scratchBuffer[i] = (byte) (growthTens + 1);
        }
        // All ten slots are rewritten on every call, so values left in the shared buffer by an
        // earlier call never reach the sum below.
        for (int i = growthUnits; i < 10; i++) {
            scratchBuffer[i] = growthTens;
        }
        // levelUnits is between 1 and 9 here, so only the levels past the last full block of ten
        // are added.
        for (int i = 0; i < levelUnits; i++) {
            // bonus is a byte, and its largest value is 9 * (growthTens + 1). It therefore stays
            // in range only while growth is below 140.
            bonus += scratchBuffer[i];
        }
        // The added slots sum to levelUnits * growthTens + min(levelUnits, growthUnits). For
        // example, level 13 with growth 25 gives 1 * 25 + 3 * 3 = 34, against an exact 32.5.
        // The spare units are paid early in each block of ten, so the result is never below the
        // exact value.
        return (short) (baseValue + level / 10 * growth + bonus);
    }
}
