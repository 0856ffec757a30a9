/*
 * Walks onto a dialogue entity, turns its page, picks the second answer and checks that the
 * answer's script shows its own text before the map returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DialogueTest {

    @Test
    public void pagesTurnAndTheChosenAnswerRunsItsScript() throws Exception {
        Phone.start();
        Phone.newGame();
        // entity 24 at 10, 10 runs script 4: op 7, text 150, answers (151 -> script 5, 152 -> script 6)
        Phone.walkTo(10, 10);
        Phone.waitState(14);
        Phone.press(Phone.SELECT);
        // The first SELECT turns a page instead of closing the dialogue, which leaves
        // dialogueScroll at 9.
        assertEquals(9, GameCanvas.dialogueScroll);
        Phone.press(Phone.SELECT);
        // DOWN moves to the second answer, text 152, which leads to script 6.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // script 6 is op 14 with text 153
        Phone.waitState(7);
        assertEquals(Phone.lineStart(153), GameCanvas.textLines[0]);
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
    }
}
