/*
 * Turns every option down on the options screen, then overwrites the live values and hides and
 * shows the canvas. This proves the saved values are read back on show. Last, it checks the
 * starting gold and the camera step those values give.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void optionsAreSavedReadAgainWhenShownAndSetTheStartingGold() throws Exception {
        Phone.start();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitState(10);
        // option cursor: 0, 1 sound; 2, 3 vibration; 4, 5 difficulty down, up; 6, 7 speed down, up
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(1);
        // what a fresh start holds, then the game is hidden and shown again
        EffectPlayer.setSoundEnabled(true);
        EffectPlayer.setVibrationEnabled(true);
        GameCanvas.difficulty = 1;
        GameCanvas.scrollSpeed = 2;
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        assertFalse(EffectPlayer.isSoundEnabled());
        assertFalse(EffectPlayer.isVibrationEnabled());
        assertEquals(0, GameCanvas.difficulty);
        assertEquals(1, GameCanvas.scrollSpeed);
        // the menu keeps its row: back up to new game
        Phone.press(Phone.UP);
        Phone.newGame();
        // Difficulty 0 starts with 6000 gold, against 3000 at the default difficulty 1.
        assertEquals(6000, GameCanvas.gold);
        // scroll speed 1 moves the camera 8 pixels a step
        assertEquals(8, GameCanvas.moveStep);
    }
}
