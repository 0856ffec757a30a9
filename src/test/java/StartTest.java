/*
 * Checks the state after loading: progress at 12, with the back buffer and entity table in place.
 * It then checks that UP and DOWN move the menu cursor, and that choosing exit sets
 * GameMidlet.quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLoadingBarThenMenuWhoseExitEndsTheMidlet() throws Exception {
        Phone.start();
        assertEquals(12, GameCanvas.progress);
        assertNotNull(GameCanvas.backBuffer);
        assertNotNull(GameCanvas.entityTable);
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, GameCanvas.menuIndex);
        Phone.press(Phone.UP);
        assertEquals(1, GameCanvas.menuIndex);
        // no save yet: new game, options, help, about, exit
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.SELECT);
        assertTrue(GameMidlet.quitting);
    }
}
