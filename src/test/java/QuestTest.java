/*
 * Accepts a quest through dialogue and checks the quest log. It then completes the quest at
 * another entity and checks the reward, the units gained, the quest item taken, the quest state
 * and the emptied log.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuestTest {


    @Test
    public void acceptedQuestIsLoggedAndCompletingItPays() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.walkTo(10, 10);
        Phone.waitState(14);
        // Two SELECTs turn the pages and the third takes the first answer, 151, so script 5 runs.
        Phone.press(Phone.SELECT, 3);
        // script 5: op 12 accepts quest 1
        Phone.waitState(0);
        Phone.mapMenu(4, 21);
        short[] log = (short[]) Phone.field("composedText");
        assertEquals(Phone.lineStart(201) - Phone.lineStart(200), log.length);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(0);
        // entity 17 at 12, 5 now runs script 11: op 13 completes quest 1
        Phone.walkTo(12, 5);
        Phone.waitState(7);
        assertEquals(Phone.lineStart(172), GameCanvas.textLines[0]);
        // The 250 reward comes on top of the 3000 starting gold.
        assertEquals(3000 + 250, GameCanvas.gold);
        // its 5 units of type 0 join the hero's 10; the quest item, kind 0 of list 1, is taken
        assertEquals(15, GameCanvas.entityContents[GameCanvas.entityTable[0] + 1]);
        assertEquals(0, GameCanvas.entityTable[3]);
        assertEquals(2, GameCanvas.questStates[0]);
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        Phone.mapMenu(4, 21);
        // Once quest 1 is completed, the log composes to nothing.
        assertEquals(0, ((short[]) Phone.field("composedText")).length);
    }
}
