/*
 * Plays one battle through key presses: the hero walks onto an enemy entity, waits for its own
 * unit's turn, moves four cells right and attacks. It then checks the unit cells, the enemy's
 * emptied stats, the entity's word 12 set to -1 after the win, and that no cell flag still names
 * unit 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test
    public void heroMovesInRangeAttacksAndTheWonBattleRemovesTheEnemy() throws Exception {
        Phone.start();
        Phone.newGame();
        // entity 3 at 3, 9: its script 2 is op 3; two units of type 1 (5 hit points each)
        Phone.walkTo(3, 9);
        Phone.waitState(6);
        // at hero level 1 the enemy moves first: 2 cells toward the hero's unit at 0, 1
        Phone.waitFor(() -> (short) Phone.field("activeUnit") == 0 && !GameCanvas.gameOver);
        assertEquals(8, GameCanvas.unitCells[2]);
        Phone.press(Phone.RIGHT, 4);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> (short) Phone.field("activeUnit") == 0 && !GameCanvas.gameOver);
        // Four RIGHT presses take the hero's unit from cell 0 to cell 4, and the enemy's next move
        // takes it from 8 to 6.
        assertEquals(4, GameCanvas.unitCells[0]);
        assertEquals(6, GameCanvas.unitCells[2]);
        // ten units of 5 melee each against 0 defence
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.SELECT);
        Phone.waitState(7);
        // Ten units at 5 each deal 50, far past the two enemy units' 10 hit points, so index 3
        // reads 0.
        assertEquals(0, GameCanvas.unitStats[3]);
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        // Entities take 13 words each in entityTable, so this is word 12 of entity 3.
        assertEquals(-1, GameCanvas.entityTable[3 * 13 + 12]);
        for (byte unit : GameCanvas.cellFlags) {
            assertTrue(unit != 3);
        }
    }
}
