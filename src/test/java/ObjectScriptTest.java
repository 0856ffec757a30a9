/*
 * Walks the hero onto a sign entity, checks that its message, text 140, is shown with the sign
 * held as otherEntity, and that SELECT returns to the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObjectScriptTest {

    @Test
    public void walkingOntoTheSignShowsItsMessageThenReturnsToTheMap() throws Exception {
        Phone.start();
        Phone.newGame();
        // entity 4 stands at 6, 6; its script 0 is op 14 with text 140
        Phone.walkTo(6, 6);
        Phone.waitState(7);
        assertEquals(Phone.lineStart(140), GameCanvas.textLines[0]);
        assertEquals(4, GameCanvas.otherEntity);
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
    }
}
