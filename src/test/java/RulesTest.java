/*
 * Calls GameCanvas internals by reflection inside one running game: stack merging and removal,
 * path finding, unit movement, list compaction, block reading, line wrapping, damage and key
 * debouncing. The game starts once for the whole class, and loadContents runs before each test;
 * the list tests rely on it for their starting lists. Tests that set statics such as movePath or
 * altCellHeight put them back in finally blocks, and tests that need unitStats or playerEntity set
 * them first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// the rules the jobs rest on, called in the running game
public class RulesTest {

    /**
     * These match mergeItemStacks(short, short, int) exactly, which getDeclaredMethod needs in
     * order to find it.
     */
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
        // Word 0 of entity 2 is where its data starts in entityContents; it is read before the
        // merge to measure how far that data shifts.
        int town = GameCanvas.entityTable[2 * 13];
        // the starting kit, entity 76, list 2: (1, 3), (2, 2)
        Phone.call("mergeItemStacks", SHORT_SHORT_INT, (short) 0, (short) 76, 2);
        assertEquals(2, GameCanvas.entityTable[5]);
        // Two new kinds of two bytes each push entity 2's data 4 bytes later.
        assertEquals(town + 4, GameCanvas.entityTable[2 * 13]);
        // With the first stack set to 118, merging its 3 more items stops at the 120 cap.
        GameCanvas.entityContents[GameCanvas.entityTable[4] + 1] = 118;
        Phone.call("mergeItemStacks", SHORT_SHORT_INT, (short) 0, (short) 76, 2);
        assertEquals(2, GameCanvas.entityTable[5]);
        assertEquals(120, GameCanvas.entityContents[GameCanvas.entityTable[4] + 1]);
        // Kind 2 already held 2, so merging 2 more makes 4 in the same stack rather than adding a
        // stack.
        assertEquals(4, GameCanvas.entityContents[GameCanvas.entityTable[4] + 3]);
        GameCanvas.playerEntity = 0;
        Phone.call("removeItemKind", new Class<?>[]{int.class, int.class, int.class}, 1, 1, 2);
        // One stack is left, and entity 2's data moves back 2 bytes, one pair fewer.
        assertEquals(1, GameCanvas.entityTable[5]);
        assertEquals(town + 2, GameCanvas.entityTable[2 * 13]);
    }

    @Test
    public void pathsGoAroundWallsAndNoneLeadsOntoABlockedTile() throws Exception {
        // Both grids are indexed [x][y]. Column x 2 is set to 0 for y 0 to 3, so the path from 0,
        // 0 to 4, 0 must go around through y 4.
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
        // Twelve steps as (x, y) pairs, with the start cell left out: 6 steps reach 2, 4 at bytes
        // 10 and 11, and the last pair is the goal, 4, 0.
        assertEquals(12 * 2, path.length);
        assertArrayEquals(new byte[]{2, 4}, java.util.Arrays.copyOfRange(path, 10, 12));
        assertArrayEquals(new byte[]{4, 0}, java.util.Arrays.copyOfRange(path, 22, 24));
        assertArrayEquals(new byte[]{1, 0},
                (byte[]) Phone.call("findPath", types, tiles, open, (byte) 0, (byte) 0, (byte) 1, (byte) 0));
        // tile 1 is of kind 5 in 1.tst: nothing walks onto it
        tiles[4][4] = 1;
        assertNull(Phone.call("findPath", types, tiles, open, (byte) 0, (byte) 0, (byte) 4, (byte) 4));
        // past 1, 0 both 2, 0 and 1, 1 lead on; tile 6 is solid, so the path takes the free one
        for (byte[] column : open) {
            java.util.Arrays.fill(column, (byte) 100);
        }
        tiles[2][0] = 6;
        path = (byte[]) Phone.call("findPath", types, tiles, open, (byte) 0, (byte) 0, (byte) 2, (byte) 2);
        // Steps: 1, 0, then down to 1, 1 to pass the solid 2, 0, across to 2, 1, and down to 2, 2.
        assertArrayEquals(new byte[]{1, 0, 1, 1, 2, 1, 2, 2}, path);
    }

    @Test
    public void aUnitStepsOntoTheNextRowOfCellsTallerThanWide() throws Exception {
        // a path of one step down, on cells 16 wide and 24 tall, 4 pixels a frame
        java.lang.reflect.Field path = GameCanvas.class.getDeclaredField("movePath");
        path.setAccessible(true);
        path.set(null, new byte[]{0, 1});
        GameCanvas.unitOrder = new byte[0];
        GameCanvas.pathStep = 0;
        GameCanvas.pixelX = 0;
        GameCanvas.pixelY = 0;
        GameCanvas.moveStep = 4;
        GameCanvas.altCellHeight = 24;
        try {
            // At 4 pixels a frame, the 24-pixel step takes 6 frames; the loop ends once pathStep
            // moves on, with 10 frames as its bound.
            for (int frame = 0; frame < 10 && GameCanvas.pathStep == 0; frame++) {
                Phone.call("updateBattleTurn", new Class<?>[0]);
            }
            // The unit stops at 24, the taller cell height rather than 16, and pathStep advances 2
            // bytes, one pair.
            assertEquals(24, GameCanvas.pixelY);
            assertEquals(2, GameCanvas.pathStep);
        } finally {
            // Restored in finally so that later tests see no path and the usual height of 16 even
            // when an assert fails.
            path.set(null, null);
            GameCanvas.altCellHeight = 16;
        }
    }

    @Test
    public void wonUnitsPackedBackIntoTheListKeepAllSixKinds() throws Exception {
        // six (kind, count) pairs in list 0 of the hero; kinds 0, 1 and 2 have sizes 10, 5 and 6
        GameCanvas.playerEntity = 0;
        GameCanvas.entityTable[0] = 0;
        GameCanvas.entityTable[1] = 6;
        GameCanvas.unitStats = new short[]{0, 10, 1, 5, 2, 6, 0, 20, 1, 10, 2, 12};
        Phone.call("compactUnitList", new Class<?>[]{int.class}, 1);
        assertEquals(6, GameCanvas.entityTable[1]);
        // Each count is hit points divided by the kind's size, for example 20 / 10 = 2 for kind 0
        // and 12 / 6 = 2 for kind 2. All six pairs stay separate, even where a kind repeats.
        assertArrayEquals(new byte[]{0, 1, 1, 1, 2, 1, 0, 2, 1, 2, 2, 2},
                java.util.Arrays.copyOf(GameCanvas.entityContents, 12));
    }

    @Test
    public void aBlockReadInShortPiecesIsReadWhole() throws Exception {
        byte[] block = new byte[100];
        block[99] = 7;
        // a stream that hands out at most 16 bytes a read, as a resource stream may
        java.io.InputStream pieces = new java.io.ByteArrayInputStream(block) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 16));
            }
        };
        // This passes only if readBytes keeps reading: one read here returns 16 bytes and would
        // leave read[99] at 0.
        byte[] read = (byte[]) Phone.call("readBytes", new Class<?>[]{java.io.DataInputStream.class, int.class},
                new java.io.DataInputStream(pieces), 100);
        assertEquals(7, read[99]);
    }

    @Test
    public void textWrapsAtTheWidthAndBreaksAtMinusTwo() throws Exception {
        Class<?>[] types = {short[].class, int.class, int.class};
        // each glyph is 5 pixels wide plus 1 of spacing; lines are cut 12 pixels before the width
        assertArrayEquals(new short[]{7, 10, 11},
                (short[]) Phone.call("computeLineBreaks", types, new short[]{10, 10, -2, 10}, 7, 100));
        // Six glyphs on width 36 split into lines starting at 0 and 5, and 6 is the end.
        assertArrayEquals(new short[]{0, 5, 6},
                (short[]) Phone.call("computeLineBreaks", types, new short[]{1, 2, 3, 4, 5, 6}, 0, 36));
    }

    @Test
    public void meleeAgainstARangedUnitAdds50AndKillsClampAtZero() throws Exception {
        // type 0: 10 hit points a member, melee 5, defence 1; type 2: ranged 4
        GameCanvas.unitStats = new short[]{0, 20, 2, 600, 1, 5};
        GameCanvas.cellState = new byte[3];
        Class<?>[] types = {short.class, short.class, boolean.class};
        Phone.call("applyDamage", types, (short) 0, (short) 1, false);
        // Unit 0 has 20 / 10 = 2 members. Against kind 2, which is ranged, each member deals 5 +
        // 50 = 55, so 600 loses 110.
        assertEquals(600 - 2 * 55, GameCanvas.unitStats[3]);
        // cellState for the target becomes 3 after a hit that leaves it standing, and 4 after one
        // that kills it.
        assertEquals(3, GameCanvas.cellState[1]);
        Phone.call("applyDamage", types, (short) 0, (short) 2, false);
        // The blow exceeds the 5 hit points, and the result stays 0 rather than going negative.
        assertEquals(0, GameCanvas.unitStats[5]);
        assertEquals(4, GameCanvas.cellState[2]);
    }

    @Test
    public void anotherKeyWithin200MillisecondsIsIgnoredInMenus() throws Exception {
        Phone.waitState(1);
        int row = GameCanvas.menuIndex;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
        // SELECT comes about 60 ms after DOWN's press, inside the 200 ms gap, so it is dropped:
        // the menu moves down one row and stays in state 1.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SELECT);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.SELECT);
        Thread.sleep(300);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(row + 1, GameCanvas.menuIndex);
    }
}
