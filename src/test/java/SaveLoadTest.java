/*
 * Saves at 5, 4 through the in-game menu, then walks on and cheats the gold up. Loading must bring
 * back the saved gold and position.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {

    // the in-game menu: save, load, quit
    private static void inGameMenu(int row) throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(20);
        Phone.press(Phone.DOWN, row);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void loadRestoresTheSavedGoldAndPosition() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.walkTo(5, 4);
        inGameMenu(0);
        // Saving shows a message in state 7, which SELECT dismisses.
        Phone.waitState(7);
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        Phone.walkTo(5, 6);
        for (char digit : "3866639".toCharArray()) {
            Phone.press(digit);
        }
        assertEquals(100000, GameCanvas.gold);
        inGameMenu(1);
        Phone.waitState(0);
        assertEquals(3000, GameCanvas.gold);
        assertEquals(5, GameCanvas.entityTable[6]);
        assertEquals(4, GameCanvas.entityTable[7]);
    }
}
