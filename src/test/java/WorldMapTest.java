/*
 * Walks the hero to 5, 4 and checks the stored position, with 3 left at entityTable index 8. Then
 * '*' ends the day, setting lastRow to 1 and index 8 to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldMapTest {

    @Test
    public void heroWalksToTheChosenCellAndStarEndsTheDay() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.walkTo(5, 4);
        assertEquals(5, GameCanvas.entityTable[6]);
        assertEquals(4, GameCanvas.entityTable[7]);
        assertEquals(3, GameCanvas.entityTable[8]);
        Phone.press('*');
        assertEquals(1, GameCanvas.lastRow);
        assertEquals(0, GameCanvas.entityTable[8]);
    }
}
