import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// the rules the jobs rest on, called in the running game
public class RulesTest {

    private static final Class<?>[] SHORT_SHORT_INT = {short.class, short.class, int.class};

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void freshContents() throws Exception {
        Phone.call("loadContents", new Class<?>[0]);
    }

    @Test
    public void mergedStacksAppendNewKindsCapAt120AndShiftLaterLists() throws Exception {
        int town = GameCanvas.levelTable[2 * 13];
        // the starting kit, entity 76, list 2: (1, 3), (2, 2)
        Phone.call("mergeItemStacks", SHORT_SHORT_INT, (short) 0, (short) 76, 2);
        assertEquals(2, GameCanvas.levelTable[5]);
        assertEquals(town + 4, GameCanvas.levelTable[2 * 13]);
        GameCanvas.contentBytesB[GameCanvas.levelTable[4] + 1] = 118;
        Phone.call("mergeItemStacks", SHORT_SHORT_INT, (short) 0, (short) 76, 2);
        assertEquals(2, GameCanvas.levelTable[5]);
        assertEquals(120, GameCanvas.contentBytesB[GameCanvas.levelTable[4] + 1]);
        assertEquals(4, GameCanvas.contentBytesB[GameCanvas.levelTable[4] + 3]);
        GameCanvas.currentLevel = 0;
        Phone.call("removeItemKind", new Class<?>[]{int.class, int.class, int.class}, 1, 1, 2);
        assertEquals(1, GameCanvas.levelTable[5]);
        assertEquals(town + 2, GameCanvas.levelTable[2 * 13]);
    }

    @Test
    public void pathsGoAroundWallsAndNoneLeadsOntoABlockedTile() throws Exception {
        byte[][] tiles = new byte[5][5];
        byte[][] open = new byte[5][5];
        for (byte[] column : open) {
            java.util.Arrays.fill(column, (byte) 100);
        }
        for (int y = 0; y < 4; y++) {
            open[2][y] = 0;
        }
        Class<?>[] types = {byte[][].class, byte[][].class, byte.class, byte.class, byte.class, byte.class};
        byte[] path = (byte[]) Phone.call("findPath", types, tiles, open, (byte) 0, (byte) 0, (byte) 4, (byte) 0);
        assertEquals(12 * 2, path.length);
        assertArrayEquals(new byte[]{2, 4}, java.util.Arrays.copyOfRange(path, 10, 12));
        assertArrayEquals(new byte[]{4, 0}, java.util.Arrays.copyOfRange(path, 22, 24));
        assertArrayEquals(new byte[]{1, 0},
                (byte[]) Phone.call("findPath", types, tiles, open, (byte) 0, (byte) 0, (byte) 1, (byte) 0));
        // tile 1 is of kind 5 in 1.tst: nothing walks onto it
        tiles[4][4] = 1;
        assertNull(Phone.call("findPath", types, tiles, open, (byte) 0, (byte) 0, (byte) 4, (byte) 4));
    }

    @Test
    public void textWrapsAtTheWidthAndBreaksAtMinusTwo() throws Exception {
        Class<?>[] types = {short[].class, int.class, int.class};
        // each glyph is 5 pixels wide plus 1 of spacing; lines are cut 12 pixels before the width
        assertArrayEquals(new short[]{7, 10, 11},
                (short[]) Phone.call("computeLineBreaks", types, new short[]{10, 10, -2, 10}, 7, 100));
        assertArrayEquals(new short[]{0, 5, 6},
                (short[]) Phone.call("computeLineBreaks", types, new short[]{1, 2, 3, 4, 5, 6}, 0, 36));
    }

    @Test
    public void meleeAgainstARangedUnitAdds50AndKillsClampAtZero() throws Exception {
        // type 0: 10 hit points a member, melee 5, defence 1; type 2: ranged 4
        GameCanvas.goalPositions = new short[]{0, 20, 2, 600, 1, 5};
        GameCanvas.cellState = new byte[3];
        Class<?>[] types = {short.class, short.class, boolean.class};
        Phone.call("applyDamage", types, (short) 0, (short) 1, false);
        assertEquals(600 - 2 * 55, GameCanvas.goalPositions[3]);
        assertEquals(3, GameCanvas.cellState[1]);
        Phone.call("applyDamage", types, (short) 0, (short) 2, false);
        assertEquals(0, GameCanvas.goalPositions[5]);
        assertEquals(4, GameCanvas.cellState[2]);
    }

    @Test
    public void anotherKeyWithin200MillisecondsIsIgnoredInMenus() throws Exception {
        Phone.waitState(1);
        int row = GameCanvas.menuIndex;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SELECT);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.SELECT);
        Thread.sleep(300);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(row + 1, GameCanvas.menuIndex);
    }
}
