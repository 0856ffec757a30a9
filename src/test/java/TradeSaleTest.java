/*
 * Sells the hero's units to the town twice. The first sale checks that four fifths of the price is
 * paid and that the town's stack grows. The second checks that a town stack filled exactly to the
 * 120 cap stays a single stack.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TradeSaleTest {

    @Test
    public void sellingGivesFourFifthsOfThePriceAndTheTownTakesTheGoods() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.walkTo(8, 3);
        Phone.waitState(3);
        // the hero's 10 units of type 0, price 20: each sells for 16
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5);
        Phone.press(Phone.SELECT, 2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(3);
        // Two units at 20 × 4 / 5 = 16 each bring in 32.
        assertEquals(3000 + 32, GameCanvas.gold);
        // Index 3 is the count of the town's second stack, type 0, which goes from 15 to 17.
        assertEquals(17, GameCanvas.otherStock[3]);
        // two more into a town stack of 118 fill it to 120, the cap
        GameCanvas.otherStock[3] = 118;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5);
        Phone.press(Phone.SELECT, 2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(3);
        // 118 + 2 is exactly 120, so both units join the existing stack and otherStock keeps two
        // pairs.
        assertEquals(4, GameCanvas.otherStock.length);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(0);
        // The hero's 10 units, less the 4 sold, leave 6.
        assertEquals(6, GameCanvas.entityContents[GameCanvas.entityTable[0] + 1]);
        int town = GameCanvas.entityTable[2 * 13];
        assertEquals(120, GameCanvas.entityContents[town + 3]);
    }
}
