/**
 * Static helpers for inventories kept as tables of byte rows, where column 0 marks a used row.
 * computeStatValue derives the numbers of one equipment row from its type, level and quality.
 * buildInfoLines turns those numbers into the shared infoLines array, which holds only the last
 * item described. findFreeSlot, addToFreeSlot and addOrStackItem place rows, while removeRow and
 * swapRows move whole rows; all of them change the passed tables in place.
 */
public final class ItemUtil {


    /**
     * Each row is one piece of equipment: [0] is nonzero when the slot is used, [1] the type, [2]
     * a value used as level or stack count, [3] the quality, [4] the gem.
     */
    public static byte[][] equipmentBag=new byte[30][5];//物品栏

    /**
     * Rows of three bytes; addOrStackItem reads such rows as used flag (1), type and count.
     */
    static byte[][] itemBag=new byte[35][3];

    public static String[] infoLines;//物品描述
    static byte[][] treasureBag=new byte[10][2];

    public  ItemUtil(BattleScreen main) {
    }

    /**
     * The stat index picks a formula: 0 to 3 apply to types 0 to 4, 4 to 6 apply to types 5 to 13,
     * and 7 applies to any type and is scaled by quality plus one. An unused row, or a type with
     * no matching case, falls through to 0. Bonus stats need a quality above 0, and stats 3 and 6
     * need quality 2.
     */
    public static short computeStatValue(byte[] item,int stat) {
        byte level;
        if (item[0]==0) {
            return 0;
        }
        switch (stat) {
            case 0:
                level= item[2];
                switch (item[1]) {
                    case 0:
                        return GameData.computeStat(level,8,15);
                    case 1:
                    case 3:
                        return GameData.computeStat(level,10,20);
                    case 2:
                    case 4:
                        return GameData.computeStat(level,5,10);
                }
                break;
            case 1:
                if (item[3]<=0) {
                    return 0;
                }
                level= item[2];
                switch (item[1]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Rounds level/5 up: level 12 gives (12+4)/5 = 3.
                        return (short) ((level+4)/5);
                }
                break;
            case 2:
                if (item[3]<=0) {
                    return 0;
                }
                level= item[2];
                switch (item[1]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        return (short) ((level+3)/4);
                }
                break;
            case 3:
                if (item[3]<2) {
                    return 0;
                }
                level= item[2];
                switch (item[1]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        return  (short) ((level+2)/3);
                }
                break;
            case 4:
                level= item[2];
                switch (item[1]) {
                    case 5:
                        // Integer division floors, so type 5 at level 12 gives 1+2 = 3.
                        return (short) (1+level/6);
                    case 6:
                        return (short) (2+level/3);
                    case 7:
                        return (short) (3+level/2);
                    case 8:
                        return (short) (1+level/10);
                    case 9:
                        return (short) (1+level/5);
                    case 10:
                        return (short) (3+level/4);
                    case 11:
                        return (short) (1+level/15);
                    case 12:
                        return (short) (1+level/9);
                    case 13:
                        return (short) (2+level/6);
                }
                break;
            case 5:
                if (item[3]<=0) {
                    return 0;
                }
                level= item[2];
                switch (item[1]) {
                    case 5:
                    case 8:
                    case 11:
                        return  (short) (1+level);
                    case 6:
                    case 9:
                    case 12:
                        // Division binds tighter than the shift, so this is (level/3)*2; level 7
                        // gives 1+(2<<1) = 5.
                        return (short) (1+((level/3<<1)));
                    case 7:
                    case 10:
                    case 13:
                        return  (short) (1+(level/3));
                }
                break;
            case 6:
                if (item[3]<2) {
                    return 0;
                }
                level= item[2];
                switch (item[1]) {
                    case 5:
                    case 8:
                    case 11:
                        return (short) (1+(level/3));
                    case 6:
                    case 9:
                    case 12:
                        return (short) (1+((level/3<<1)));
                    case 7:
                    case 10:
                    case 13:
                        return  (short) (1+level);
                }
                break;
            case 7:
                level= item[2];
                // Level 5 at quality 1 gives (100+50)*2 = 300 here; types from 5 up use the
                // smaller base below, giving (80+40)*2 = 240.
                if (item[1]<5) {
                    return (short) ((100+level*10)*(item[3]+1));
                }
                return (short) ((80+(level<<3))*(item[3]+1));
        }
		return 0;
	}
	/**
	 * Returns the index of the first row whose column 0 is zero, or array.length when every row is
	 * used; callers compare with that length to detect a full table.
	 */
	public static byte findFreeSlot(byte[][] array) {
		for (int i=0;i<array.length;++i) {
			if (array[i][0]==0) return (byte) i;//返回空格ID
		}
		return (byte) array.length; 
	}

    public static void buildInfoLines(byte[] item)
    {
        infoLines=null;
        byte type=item[1];
        byte quality=item[3];
        byte gem=item[4];
        // The three fixed lines are type, quality and gem, and each quality adds its stat lines,
        // one fewer for types above 4. Type 2 at quality 1 gets six lines: type, quality, stats 0
        // to 2, gem. A quality outside 0 to 2 adds none.
        byte lineCount=3;//属性数
        switch (quality) {
            case 0:
                lineCount++;
                break;
            case 1:
                lineCount+=(type>4)?2:3;
                break;
            case 2:
                lineCount+=(type>4)?3:4;
                break;
        }
        (infoLines=new String[lineCount])[0]="类型：" +GameData.equipSuffixes[0][type];
        infoLines[1]="品级：" +GameData.equipSuffixes[1][quality];
        // Each branch fills exactly the stat slots counted above, so the gem line written last
        // never overwrites a stat.
        switch (quality)    {
            case 0:
                if (type<=4)    {
                    infoLines[2]=GameData.equipSuffixes[2][0]+""+computeStatValue(item,0);
                    break;
                }
                infoLines[2]=GameData.equipSuffixes[2][4]+""+computeStatValue(item,4);
                break;
            case 1:
                if (type<=4) {
                    infoLines[2]=GameData.equipSuffixes[2][0]+""+computeStatValue(item,0);
                    infoLines[3]=GameData.equipSuffixes[2][1]+""+computeStatValue(item,1);
                    infoLines[4]=GameData.equipSuffixes[2][2]+""+computeStatValue(item,2);
                    break;
                }
                infoLines[2]=GameData.equipSuffixes[2][4]+""+computeStatValue(item,4);
                infoLines[3]=GameData.equipSuffixes[2][5]+""+computeStatValue(item,5);
                break;
            case 2:
                if (type<=4) {
                    infoLines[2]=GameData.equipSuffixes[2][0]+""+computeStatValue(item,0);
                    infoLines[3]=GameData.equipSuffixes[2][1]+""+computeStatValue(item,1);
                    infoLines[4]=GameData.equipSuffixes[2][2]+""+computeStatValue(item,2);
                    infoLines[5]=GameData.equipSuffixes[2][3]+""+computeStatValue(item,3);
                    break;
                }
                infoLines[2]=GameData.equipSuffixes[2][4]+""+computeStatValue(item,4);
                infoLines[3]=GameData.equipSuffixes[2][5]+""+computeStatValue(item,5);
                infoLines[4]=GameData.equipSuffixes[2][6]+""+computeStatValue(item,6);
                break;
        }
        // A gem of -1 selects the not-inlayable text; other values index GameData.gemEffects
        // directly.
        infoLines[lineCount-1]=(gem==-1)?"不可镶嵌":GameData.gemEffects[gem];
    }
    /**
     * Shifts every later row up by one to keep the order and zeroes the last row; removing index 0
     * from three rows moves rows 1 and 2 to 0 and 1. All rows are taken to be as wide as row 0.
     */
    public static void removeRow(int index, byte[][] array) {
        int i;
        int j;
        if (index==array.length-1) {
            for (j=0;j<array[0].length;++j)
                array[array.length-1][j]=0;
            return;
        }
        for (i=index;i<array.length-1;++i) {
            for (j=0;j<array[0].length;++j) {
                array[i][j]=array[i+1][j];
            }
        }
        for (j=0;j<array[0].length;++j) {
            array[array.length-1][j]=0;
        }
    }

    public static void swapRows(byte[][] array1, byte[][] array2,int index1, int index2) {//交换两个数组元素
        // The temporary row is sized from array1's row, so the row in array2 must be at least as
        // long; both tables may be the same array.
        byte[] array=new byte[array1[index1].length];
        for (int i=0;i<array.length;++i) {
            array[i]=array1[index1][i];
            array1[index1][i]=array2[index2][i];
            array2[index2][i]=array[i];
        }
    }

    public static void addToFreeSlot(byte[] arg, byte[][] array) {
        byte targetSlot;
        // When the table is full the call returns without storing arg.
        if ((targetSlot=findFreeSlot(array))==array.length) return ;
        for (int i=0;i<array[0].length;++i) {
            array[targetSlot][i]=arg[i];
        }
    }

    public static void addOrStackItem(byte[] arg, byte[][] array) {
        for (int i=0;i<array.length;++i) {
            // Only rows whose column 0 is exactly 1 are stacked onto, and the first one with the
            // same type wins.
            if ((arg[1]==array[i][1])&&array[i][0]==1) {
                // 叠加数量，最多99
                array[i][2]=(byte)Math.min(array[i][2]+arg[2], 99);
                return;
            }
        }
        addToFreeSlot(arg,array);
    }
}
