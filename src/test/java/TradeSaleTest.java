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
        assertEquals(3000 + 32, GameCanvas.score);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(0);
        assertEquals(8, GameCanvas.contentBytesB[GameCanvas.levelTable[0] + 1]);
        int town = GameCanvas.levelTable[2 * 13];
        assertEquals(17, GameCanvas.contentBytesB[town + 3]);
    }
}
