/*
 * Checks the main menu after a game has begun. Quitting to it gives seven rows, load without a
 * save shows text 218, and resume returns to the map with the hero still at 5, 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void loadWithoutSaveSaysSoAndContinueResumesTheGame() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.walkTo(5, 4);
        // quit to the main menu, whose rows are now resume, load, new game, options, help, about, exit
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(20);
        // Row 2 of the in-game menu is quit.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        Phone.waitState(1);
        // menuBoxes takes 4 bytes per row, so 28 bytes means 7 rows.
        assertEquals(7 * 4, ((byte[]) Phone.field("menuBoxes")).length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitState(7);
        assertEquals(Phone.lineStart(218), GameCanvas.textLines[0]);
        Phone.press(Phone.SELECT);
        Phone.waitState(1);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        assertEquals(5, GameCanvas.entityTable[6]);
        assertEquals(4, GameCanvas.entityTable[7]);
    }
}
