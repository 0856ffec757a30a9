/*
 * Opens the hero's item list from the map menu, checks the banner of the selected stack, then
 * drops that stack through the item dialog and checks what is left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemListTest {

    @Test
    public void selectShowsTheBannerAndDropRemovesTheEntry() throws Exception {
        Phone.start();
        Phone.newGame();
        // the hero's items, list 2: (1, 3) and (2, 2) from the starting kit
        Phone.mapMenu(2, 18);
        Phone.press(Phone.SELECT);
        Phone.waitState(16);
        // 3 is the count of the first stack, kind 1 with 3 items.
        assertEquals(3, GameCanvas.bannerCount);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(18);
        // the item dialog: view, use, drop
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(19);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        Phone.waitState(18);
        // entityTable index 5 counts the stacks in list 2, and index 4 is where the list starts in
        // entityContents. After the drop, one stack remains, and its kind is 2.
        assertEquals(1, GameCanvas.entityTable[5]);
        assertEquals(2, GameCanvas.entityContents[GameCanvas.entityTable[4]]);
    }
}
