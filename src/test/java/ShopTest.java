/*
 * Checks the equipment shop, the item shop and the inn in chapter 16 by talking to each keeper and
 * buying, selling or resting through key presses, then reading money and bags. Tests run in name
 * order on one shared game: a buys the piece that b sells back, c buys the items that d sells, and
 * each test stops in state 34, 39 or 7, where the next one expects to start. Equipment prices come
 * from ItemUtil.computeStatValue called with 7, item prices from row 2 of GameData.itemEffects;
 * selling pays a quarter, rounded down.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The equipment shop, the item shop and the inn on stage 16. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameTest {
    private static final String CANVAS = "GameCanvas.instance";

    @BeforeClass
    public static void boot() throws Exception {
        Phone.newGame();
        FieldTest.changeChapter(16, 15);
    }

    private static int money() throws Exception {
        return Phone.num("BattleScreen.money");
    }

    /**
     * Price of an equipment piece as the game computes it, used for both the buy and the sell
     * checks.
     */
    private static int price(byte[] equipment) throws Exception {
        return ((Number) Phone.call("ItemUtil", "computeStatValue", equipment, 7)).intValue();
    }

    /** Walks next to the keeper standing at (x, y), faces him and talks until his screen opens. */
    private static void talkTo(int x, int y, boolean fromAbove, int state) throws Exception {
        // For a keeper at (432, 264) approached from above, the hero walks to y 224, across to x
        // 432, then toward y 284, so the last steps lead into the keeper.
        Phone.moveWanderersAway();
        Phone.walk(1, fromAbove ? y - 40 : y + 40);
        Phone.walk(0, x);
        Phone.walk(1, fromAbove ? y + 20 : y - 20);
        Phone.press(Phone.KEY5);
        Phone.waitState(10);
        // Each poll that finds state 10 presses key 5 again, until the keeper's own screen, the
        // given state, appears.
        Phone.waitFor("the keeper's screen", () -> {
            if (Phone.state() == 10) {
                Phone.press(Phone.KEY5);
            }
            return Phone.state() == state;
        });
    }

    /**
     * Two up presses first so row counts start from the top, then down row times and select with
     * key 5.
     */
    private static void choose(int row) throws Exception {
        Phone.press(Phone.UP, Phone.UP);
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.KEY5);
    }

    @Test
    public void a_equipmentShopSellsAtItsPriceAndRefuses() throws Exception {
        Phone.set("BattleScreen.money", 100000);
        talkTo(432, 264, true, 34);
        choose(0);
        Phone.waitState(35);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the goods listed", () -> Phone.get(CANVAS + ".goods") != null);
        // Cloned so later changes to the goods array cannot alter the expected piece.
        byte[] piece = ((byte[]) Phone.get(CANVAS + ".goods.1")).clone();
        Phone.press(Phone.KEY5);
        Phone.waitState(36);
        Phone.press(Phone.DOWN, Phone.KEY5);
        Phone.waitState(28);
        Phone.press(Phone.KEY5);
        Phone.waitState(36);
        Phone.press(Phone.UP, Phone.KEY5);
        Phone.waitState(35);
        // With 100000 money, one purchase leaves 100000 minus the price and puts the piece in the
        // first equipment slot.
        assertEquals(100000 - price(piece), money());
        assertArrayEquals(piece, (byte[]) Phone.get("ItemUtil.equipmentBag.0"));

        // One short of the price: buying again must leave money and the second slot unchanged.
        Phone.set("BattleScreen.money", price(piece) - 1);
        Phone.press(Phone.KEY5, Phone.KEY5);
        Phone.waitState(35);
        assertEquals("not enough money", price(piece) - 1, money());
        assertEquals(0, Phone.num("ItemUtil.equipmentBag.1.0"));

        Phone.set("BattleScreen.money", 100000);
        byte[][] items = (byte[][]) Phone.get("ItemUtil.equipmentBag");
        // A first byte of 0 marks an empty slot, so setting it in every row fills the bag and the
        // next purchase must be refused.
        for (byte[] row : items) {
            row[0] = row[0] == 0 ? 1 : row[0];
        }
        Phone.press(Phone.KEY5, Phone.KEY5);
        Phone.waitState(35);
        assertEquals("inventory full", 100000, money());
        // Empties slots 1 onward again, keeping the bought piece in slot 0 for b.
        for (int i = 1; i < items.length; i++) {
            items[i] = new byte[5];
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(34);
    }

    @Test
    public void b_equipmentShopBuysForAQuarter() throws Exception {
        byte[] piece = ((byte[]) Phone.get("ItemUtil.equipmentBag.0")).clone();
        int before = money();
        choose(1);
        Phone.waitState(37);
        Phone.press(Phone.KEY5);
        Phone.waitState(38);
        Phone.press(Phone.KEY5);
        Phone.waitState(37);
        // Selling pays price / 4 with integer division: a price of 1001 pays 250.
        assertEquals(before + price(piece) / 4, money());
        assertEquals(0, Phone.num("ItemUtil.equipmentBag.0.0"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(34);
        choose(2);
        Phone.waitState(7);
    }

    @Test
    public void c_itemShopSellsAQuantityCappedByMoney() throws Exception {
        talkTo(452, 408, true, 39);
        // The cursor left on row 10 of a longer list, such as the use-item list.
        Phone.set(CANVAS + ".itemCursor", (byte) 10);
        choose(0);
        Phone.waitState(40);
        Phone.press(Phone.KEY5);
        Phone.waitState(41);
        int type = ((byte[][]) Phone.get(CANVAS + ".itemGoods"))[0][1];
        int each = ((short[][]) Phone.get("GameData.itemEffects"))[2][type];
        // Money for two plus one: a price of 30 gives 61, so maxQuantity becomes 2 and 1 is left
        // after buying two.
        Phone.set("BattleScreen.money", each * 2 + 1);
        Phone.waitFor("the limit the money sets", () -> Phone.num(CANVAS + ".maxQuantity") == 2);
        // Four rights try to pass the limit, then left and right again still stop at 2.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT);
        assertEquals("no more than the money buys", 2, Phone.num(CANVAS + ".quantity"));
        Phone.press(Phone.KEY5);
        Phone.waitState(40);
        assertEquals(1, money());
        assertArrayEquals(new byte[] {1, (byte) type, 2}, (byte[]) Phone.get("ItemUtil.itemBag.0"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(39);
    }

    @Test
    public void d_itemShopBuysAQuantityForAQuarter() throws Exception {
        int type = Phone.num("ItemUtil.itemBag.0.1");
        int each = ((short[][]) Phone.get("GameData.itemEffects"))[2][type];
        choose(1);
        Phone.waitState(42);
        Phone.press(Phone.KEY5);
        Phone.waitState(43);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.KEY5);
        Phone.waitState(42);
        // Three rights stop at the two held; at a price of 30 each sells for 7, so money becomes 1
        // + 14.
        assertEquals("two for a quarter each", 1 + each / 4 * 2, money());
        // Selling both empties the slot.
        assertEquals(0, Phone.num("ItemUtil.itemBag.0.0"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(39);
        choose(2);
        Phone.waitState(7);
    }

    @Test
    public void e_innRestsForFifty() throws Exception {
        String hero = "GameCanvas.instance.game.actors.0";
        // Hero at 1 hp so a rest shows as hp reaching maxHp.
        Phone.set(hero + ".hp", (short) 1);
        Phone.set("BattleScreen.money", 49);
        // With 49 money, one short of the fee, key 5 only returns to state 7.
        talkTo(160, 72, false, 48);
        Phone.press(Phone.KEY5);
        Phone.waitState(7);
        assertEquals("not enough money", 49, money());
        assertEquals(1, Phone.num(hero + ".hp"));

        Phone.set("BattleScreen.money", 60);
        talkTo(160, 72, false, 48);
        Phone.press(Phone.KEY5);
        Phone.waitState(49);
        Phone.waitState(7);
        // Resting from 60 leaves 10, a fee of 50.
        assertEquals(10, money());
        assertEquals(Phone.num(hero + ".maxHp"), Phone.num(hero + ".hp"));
    }
}
