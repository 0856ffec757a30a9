/*
 * Types three digit sequences on the map and checks the effect of each: gold set to 100000, cheat
 * mode switched on, then entityTable index 9 set to 999.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {

    private static void type(String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            Phone.press(digit);
        }
    }

    @Test
    public void digitSequencesOnTheMapTakeEffect() throws Exception {
        Phone.start();
        Phone.newGame();
        type("3866639");
        assertEquals(100000, GameCanvas.gold);
        type("0359636");
        assertTrue(GameCanvas.cheatMode);
        type("4678377");
        assertEquals(999, GameCanvas.entityTable[9]);
    }
}
