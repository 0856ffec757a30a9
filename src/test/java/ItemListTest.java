import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemListTest {

    // map menu row 2: the hero's items, list 2 of entity 0: (1, 3) and (2, 2) from the starting kit
    private static void openItems() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(15);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        Phone.waitState(18);
    }

    @Test
    public void selectShowsTheBannerAndDropRemovesTheEntry() throws Exception {
        Phone.start();
        Phone.newGame();
        openItems();
        Phone.press(Phone.SELECT);
        Phone.waitState(16);
        assertEquals(3, GameCanvas.bannerY);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(18);
        // the item dialog: view, use, drop
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(19);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        Phone.waitState(18);
        assertEquals(1, GameCanvas.levelTable[5]);
        assertEquals(2, GameCanvas.contentBytesB[GameCanvas.levelTable[4]]);
    }
}
