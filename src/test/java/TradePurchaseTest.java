/*
 * Opens trade with the town and swaps in an eight-stack stock to check that the list scrolls. It
 * then restores the real stock and buys three units of type 2, checking the cost, the gold taken,
 * and after leaving, the hero's new stack and the town's smaller one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TradePurchaseTest {

    @Test
    public void buyingTakesTheCostAndTheGoodsJoinTheHeroOnLeaving() throws Exception {
        Phone.start();
        Phone.newGame();
        // the town, entity 2 at 8, 3, sells units (2, 20) and (0, 15); unit type 2 costs 40
        Phone.walkTo(8, 3);
        Phone.waitState(3);
        // with eight stacks on sale the right list scrolls: its details follow the cursor
        byte[] onSale = GameCanvas.otherStock;
        // Stock is held as (kind, count) pairs; cellState is resized to 1 plus one entry per stack
        // to match, and needsRedraw makes the screen rebuild.
        GameCanvas.otherStock = new byte[]{2, 20, 0, 15, 0, 31, 0, 32, 0, 33, 0, 34, 0, 35, 0, 36};
        GameCanvas.cellState = new byte[1 + 8];
        GameCanvas.needsRedraw = true;
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.DOWN, 2);
        assertEquals(1, GameCanvas.rightScrollRow);
        // The details show 35, the count of the seventh stack, while the list has scrolled by one
        // row.
        assertEquals(35, GameCanvas.bannerCount);
        Phone.press(Phone.UP, 2);
        // The real two-stack stock goes back before trading, so the purchase acts on the town's
        // own goods.
        GameCanvas.otherStock = onSale;
        GameCanvas.cellState = new byte[1 + 2];
        GameCanvas.needsRedraw = true;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5);
        Phone.press(Phone.SELECT, 3);
        // Three SELECTs buy one unit at 40 each: 3 × 40 = 120.
        assertEquals(120, GameCanvas.tradeTotal);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(3);
        assertEquals(3000 - 120, GameCanvas.gold);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(0);
        assertEquals(2, GameCanvas.entityTable[1]);
        assertEquals(2, GameCanvas.entityContents[GameCanvas.entityTable[0] + 2]);
        // The hero now has two stacks in list 0, and the new one is kind 2 with 3 units.
        assertEquals(3, GameCanvas.entityContents[GameCanvas.entityTable[0] + 3]);
        int town = GameCanvas.entityTable[2 * 13];
        // The town's type 2 stack drops from 20 to 17.
        assertEquals(17, GameCanvas.entityContents[town + 1]);
    }
}
