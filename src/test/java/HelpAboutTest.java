/*
 * From the main menu, opens help (state 9), pages it down and up, and leaves with the right soft
 * key. It then opens about (state 8), checks that its first line is text 252, and leaves again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpPagesDownAndBothTextScreensReturnToTheMenu() throws Exception {
        Phone.start();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        Phone.waitState(9);
        Phone.press(Phone.DOWN);
        // a page of the text box holds 19 lines
        assertEquals(19, GameCanvas.textScroll);
        Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.textScroll);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(1);
        // The menu is still on row 2, help, so one DOWN reaches row 3, about.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitState(8);
        assertEquals(Phone.lineStart(252), GameCanvas.textLines[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(1);
    }
}
