/*
 * Opens the map menu with the left soft key, enters the status screen (state 4) and leaves it with
 * the right soft key, then opens the menu and cancels it; both ways end on the map, state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapMenuTest {

    @Test
    public void mapMenuOpensTheStatusScreenAndBothLeadBackToTheMap() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(15);
        Phone.press(Phone.SELECT);
        Phone.waitState(4);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(15);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(0);
        assertEquals(0, GameCanvas.gameState);
    }
}
