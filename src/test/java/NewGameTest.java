/*
 * Types a name on the on-screen keyboard of the name screen, then checks that the name, the
 * default starting gold and map 5 are in place once the map is reached.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void typedNameAndDifficultyGoldReachTheMap() throws Exception {
        Phone.start();
        Phone.press(Phone.SELECT);
        Phone.waitState(12);
        // keys of the on-screen keyboard: row 0 column 1, twice, then column 2; the last key deletes
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT, 2);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        // UP and three LEFTs reach the delete key, and its SELECT removes the column-2 letter,
        // leaving the two column-1 letters, both byte 10.
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT, 3);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(7);
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        assertArrayEquals(new byte[]{10, 10}, GameCanvas.heroName);
        // the default difficulty is the middle one
        assertEquals(3000, GameCanvas.gold);
        assertEquals(5, GameCanvas.mapNumber);
    }
}
