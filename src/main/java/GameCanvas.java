import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {

    // integrity keys: each method returns early unless its key matches the table
    public static int integrityKey0 = 52901;
    public static int integrityKey1 = 30430;
    public static int integrityKey2 = 42249;
    public static int integrityKey3 = 53614;
    public static int integrityKey4 = 42220;
    public static int integrityKey5 = 64555;
    public static int integrityKey6 = 6996;
    public static int integrityKey7 = 45535;

    public static int glyphBitmapSize = 10;
    /**
     * The instance is built during static initialisation, so any field declared below this line
     * still holds its default value when the constructor runs.
     */
    public static final GameCanvas instance = new GameCanvas();
    public static boolean needsRedraw = true;
    public static boolean overviewShown = false;

    // debug toggle, switched by a key sequence on the title screen
    public static boolean cheatMode = false;

    /**
     * Seeded from the clock, so sequences differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());

    public static short difficulty = 1;
    public static short scrollSpeed = 2;
    public static short menuLayout = 0;
    public static short gameState = 200;
    public static short nextScreen = 300;
    public static short pendingMap = 300;
    public static short[] textLines = null;
    public static short[] composedLines = null;
    public static int scrollRow = 0;
    public static int rightScrollRow = 0;
    public static boolean scrollUpRequested = false;
    public static boolean scrollDownRequested = false;
    private static short playerIndex = 0;
    private static short targetX = 0;
    private static short targetY = 0;
    private static byte[] movePath = null;
    private static short activeUnit = 0;
    private static short attackTarget = 100;
    private static short lastAttacker = 100;
    private static boolean isAttacking = false;
    private static boolean itemInUse = false;
    private static boolean isLocked = false;
    private static short usedItem = 0;
    private static int savedCameraX = 0;
    private static int savedCameraY = 0;

    // scroll metrics
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int moveStep = 8;
    private static int cameraColumn;
    private static int cameraRow;
    private static int ringHeadColumn;
    private static int ringHeadRow;
    private static int maxCameraX = 0;
    private static int maxCameraY = 0;
    private static int savedCursorX;
    private static int savedCursorRow;
    private static int savedMapTop;
    private static int savedOffsetY = 0;
    private static int battleCursorX;
    private static int battleCursorRow = 0;

    public static byte[] extraTileX = null;
    public static byte[] altExtraTileX = null;
    public static byte[] extraTileY = null;
    public static short[] altExtraTileY = null;
    public static short mapNumber = 12;
    public static byte[][] tileMap = new byte[17][17];
    public static byte[][] statusRows = new byte[2][16];
    public static byte[][] titleRow = new byte[1][16];
    public static byte[][] subtitleRow = new byte[1][16];
    public static byte[][] walkMask = new byte[17][17];
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    private static short tileSetId = 0;

    public static Image backBuffer;
    public static Graphics screenGraphics;

    private static byte[] frameBoxes = new byte[0];
    private static byte[] menuBoxes = new byte[0];
    private static byte[] labelBoxes = new byte[0];
    private static byte[] scrollBarCells = new byte[0];
    private static byte[] cursorCells = new byte[0];

    private static int pendingKey = 0;
    private static boolean firstRun = true;
    private static long startTime = 0L;
    public static long frameTime = 0L;
    public static boolean gameOver = false;
    public static boolean blocked = false;
    public static boolean walkMaskStale = false;
    public static int gold = 1000;
    public static byte heroLevel = 1;
    public static int experience = 0;
    public static int nextLevelExperience = 250;
    public static short playerEntity = 0;
    public static short otherEntity = 1;
    public static short otherSlot = 1;
    public static short nextScript = -1;
    public static byte[] cellFlags;
    public static byte[] cellTypes;
    public static short[] scriptOffsets;
    public static byte[] scriptBytes;
    // 13 shorts per entity
    public static short[] entityTable;
    public static byte[] entityContents;
    public static byte[] animationData;
    public static short[] animationOffsets;
    public static byte[] cellState;
    public static byte unitTypeSize = 9;
    public static byte[] unitTypes;
    public static byte itemTypeSize = 4;
    public static byte[] itemTypes;
    public static byte[] questStates = new byte[11];
    public static byte[] visitedMaps = new byte[16];
    public static byte[] unitOrder;
    public static byte[] unitsOnField;
    public static short[] unitStats;
    public static byte[] unitCells;
    public static byte[] pathMarks;
    public static int menuIndex = 0;
    public static int markerColumn = 0;
    public static int markerRow = 0;
    public static int cursorX2 = 0;
    public static int cursorRow2 = 0;

    public static final int[] clipBounds = new int[]{0, 0, 176, 208};
    /**
     * This points to the same array as clipBounds, so a write through either name shows in both.
     */
    public static int[] activeClip = clipBounds;

    public static final byte[] layoutCodes = new byte[]{0, 1, 6, 5, 9, 7, 17, 15, 4, 3, 2, 16, 4, 13, 11, 12, 10, 8, 6,
            14, 14, 3, 18};
    private static final byte[] boxTopLeftCodes = new byte[]{6, 18, 30, 20, 8, 69, 72, 78};
    private static final byte[] boxBottomLeftCodes = new byte[]{12, 14, 24, 26, 32, 34, 36, 70, 73, 79};
    private static final byte[] boxBottomRightCodes = new byte[]{13, 15, 25, 27, 33, 35, 37, 71, 74, 80};
    private static final byte[] doorCodes = new byte[]{10, 16};
    private static final byte[] scrollBarCodes = new byte[]{11, 29};
    private static byte[] tileKinds = null;
    private static final short[] solidTiles = new short[]{6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 156,
            157, 158, 159, 160, 161, 162, 163, 164, 165, 168, 169, 170, 171, 172, 173, 181, 182};
    private static final short[] passableTiles = new short[]{0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 100, 176, 177, 178,
            179, 180, 188, 189, 190, 191};

    // cheat sequences: the masked key buffer is compared to each value
    private static final int[] cheatMasks = new int[]{59139641, 120751204, 3511862, 418649, 73892727};
    /**
     * 268435455 is 0x0FFFFFFF, so only the last seven nibbles, meaning the last seven digits, take
     * part in a match. All masks are equal and the compared values differ, so at most one sequence
     * can match per press.
     */
    private static final int[] cheatMaskBits = new int[]{268435455, 268435455, 268435455, 268435455, 268435455};

    public static int cheatBuffer = -1;
    public static long lastKeyTime = 0L;
    public static int lastKeyPressed = -235;
    public static int activeSlot = -1;

    public static Image[] tileImages = new Image[14];
    public static short[] charImageIndexes;
    // four shorts per frame: source x, source y, width, height
    public static short[] charMetrics;
    public static short[] frameStarts;
    public static short[] frameParts;
    private static final int[] anchorShifts = new int[]{31, 1, 0};
    private static byte[] glyphX;
    private static short[] glyphY;
    private static byte[] glyphWidths;
    private static byte glyphHeight;
    private static byte defaultGlyphWidth;
    private static byte glyphOverlap;
    private static short[] lineStarts;
    private static short[] textGlyphs;

    public static long lastMoveKeyTime = 0L;
    public static boolean inputEnabled = true;
    public static short savedPlayerIndex = 0;
    public static boolean messageComposed = false;
    public static boolean isLost = false;
    public static long lastTileAnimTime = 0L;
    public static long tileAnimDelay = 0L;
    public static int anchorTileX = 0;
    public static int anchorTileY = 0;
    public static int lastCameraX = 0;
    public static int lastCameraY = 0;
    public static int pathStep = 0;
    public static boolean stepsChanged = false;
    public static byte meleeMultiplier = 1;
    public static byte rangedMultiplier = 1;
    public static byte defenseMultiplier = 1;
    public static short pixelX = 0;
    public static short pixelY = 0;
    public static short introStage = 1;
    public static boolean sideBeaten = false;
    public static int savedMenuIndex = 0;
    public static short textScroll = 0;
    public static int optionIndex = 0;
    public static boolean soundDirty = false;
    public static boolean vibrationDirty = false;
    public static boolean optionsDirty = false;
    public static boolean scrollSpeedDirty = false;
    public static byte[] heroName = null;
    public static int lastKeyColumn = 0;
    public static int lastKeyRow = 0;
    public static int keyColumn = 0;
    public static int keyRow = 0;
    public static int blinkCounter = 0;
    public static boolean isMusicOn = false;
    public static boolean isHelpShown = false;
    public static boolean edgeHintShown = false;
    public static boolean exitRequested = false;
    public static int lastRow = 0;
    public static int gameTime = -1;
    public static int effectTicks = 0;
    public static boolean confirmed2 = false;
    public static boolean isCancelled = false;
    public static short dialogueText = -1;
    public static short[] choiceLines = null;
    public static short[] choiceScripts = null;
    public static short dialogueScroll = 0;
    public static short choiceIndex = 0;
    public static int choicesShown = 0;
    public static boolean isRedrawPage = false;
    public static boolean isRedrawList = false;
    public static int listCells = 6;
    public static int columns = 3;
    public static int cursorColumn = 0;
    public static int cursorRow = 0;
    public static int cursorSide = 0;
    public static boolean sideChanged = false;
    public static int visibleRows = 3;
    public static int leftRows = 0;
    public static int rightRows = 0;
    public static byte[] playerStock;
    public static byte[] otherStock;
    public static short tradeList;
    public static byte activeSide = 0;
    public static byte tradeSlot = 0;
    public static byte menuSel = 0;
    public static byte tradeQuantity = 0;
    public static short unitPrice = 0;
    public static short tradeTotal = 0;
    public static byte cellCount = 0;
    public static byte columnsPerPage = 0;
    public static byte gridOffset = 0;
    public static byte gridRow = 0;
    public static byte returnScreen = 0;
    public static short entryIndex;
    public static short bannerKind;
    public static short bannerCount;
    public static short bannerFrame;
    public static boolean bannerVisible;
    public static short previousScreen;
    private static short[] composedText;
    private static byte[] glyphBitmaps;
    private static short bannerText;
    public static boolean confirmed = false;
    public static short ownedCount = 0;
    public static int lastCell = 0;
    public static long lastInputTime = 0L;
    private static volatile int threadCommand = 0;
    public static boolean isLoadingBar = false;
    public static int progress = -1;
    public static long lastFrameTime = 0L;
    public static EffectPlayer[] effects = null;

    public static final boolean altKeyMode = false;

    // tile grid geometry
    public static int sheetColumns = 6;
    public static int sheetRows = 7;
    /**
     * 6 * 7 = 42.
     */
    public static int sheetCells = sheetColumns * sheetRows;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int altCellWidth = 16;
    public static int altCellHeight = 16;
    /**
     * Static fields initialise in the order they are written. These derived values read tileWidth,
     * tileHeight and the others above, and would see 0 if those were moved below.
     */
    public static int cellWidth2 = tileWidth;
    public static int cellHeight2 = tileHeight;
    public static int mapTop = tileWidth * 2;
    /**
     * 176 - 8 * 8 = 112.
     */
    public static int offsetX = 176 - tileWidth * 8;
    public static int offsetY = mapTop;
    /**
     * 175 / 8 + 3 = 24 columns.
     */
    private static int viewColumns = 175 / cellWidth2 + 3;
    /**
     * (224 - 16 - 1) / 8 + 3 = 25 + 3 = 28 rows.
     */
    private static int viewRows = (224 - altCellHeight - 1) / cellHeight2 + 3;
    private static int[] ringColumns = new int[viewColumns];
    private static int[] ringRows = new int[viewRows];

    // common clip presets
    public static final int[] mapClip = new int[]{0, tileHeight * 2 + 2, 176, 200};
    public static final int[] panelClip = new int[]{0, tileHeight, 176, 200};
    public static final int[] wideClip = new int[]{0, 0, 176 + altCellWidth, 208};
    public static final int[] statusClip = new int[]{0, tileHeight * 2 - 2, 176, 200};

    /**
     * 24 * 8 = 192 pixels wide and 28 * 8 = 224 pixels high.
     */
    public static final int mapPixelWidth = viewColumns * cellWidth2;
    public static final int mapPixelHeight = viewRows * cellHeight2;

    // pairs of key code and action code
    private static final byte[][] keyTable = new byte[][]{
        {-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8},
        {(byte) (altKeyMode ? 51 : 52), 2, (byte) (altKeyMode ? 56 : 54), 5, 50, 1, (byte) (altKeyMode ? 57 : 50), 1,
                (byte) (altKeyMode ? 55 : 56), 6, (byte) (altKeyMode ? 52 : 56), 6, 53, 8}
    };

    // cellState packing: the frame timer sits above the low three bits
    private static final int TIMER_SHIFT = 3;
    private static final int ANIMATION_MASK = 7;

    // offset of the entity's content pairs in entityContents
    private static short getContentOffset(short entity) {
        // Each getter yields 0 when its key does not match, and callers use that 0 as real data.
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return 0;
        }
        // Each entity takes 13 shorts: slot 0 is the content offset, 1 the pair count, 6 the
        // column, 7 the row, 8 the steps taken and 9 the step limit. Entity 2 starts at index 26.
        return entityTable[13 * entity];
    }

    // number of content pairs of an entity
    private static short getContentCount(short entity) {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return 0;
        }
        return entityTable[13 * entity + 1];
    }

    // sums the second byte of each content pair of an entity
    private static short sumEntityCosts(short entity) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return 0;
        }
        short totalCost = 0;
        for (int i = 0; i < getContentCount(entity); i++) {
            // Pairs are two bytes and the cost is the second, e.g. offset 40 and pair 3 read index
            // 47. Bytes are signed, and the short total wraps past 32767.
            totalCost += entityContents[getContentOffset(entity) + i * 2 + 1];
        }
        return totalCost;
    }

    // returns the id of an entity at map cell x, y or 100 when absent
    private static short findEntityIndex(short x, short y) {
        // On a key mismatch this returns entity 0, not the 100 that means absent.
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return 0;
        }
        // Slots holding -1 are empty and skipped. The first entity at the position wins.
        for (short i = 0; i <= cellFlags.length - 1; i++) {
            short entityId;
            if ((entityId = cellFlags[i]) != -1 && x == getEntityX(entityId) && y == getEntityY(entityId)) {
                return entityId;
            }
        }
        return 100;
    }

    // returns an entity's column and row in tile coordinates
    private static short getEntityX(short entity) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return 0;
        }
        return entityTable[13 * entity + 6];
    }

    private static short getEntityY(short entity) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return 0;
        }
        return entityTable[13 * entity + 7];
    }

    private static short getStepsTaken(short entity) {
        if (integrityKey1 != IntegrityTable.keys[1]) {
            return 0;
        }
        return entityTable[13 * entity + 8];
    }

    private static short getStepLimit(short entity) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return 0;
        }
        return entityTable[13 * entity + 9];
    }

    public final void keyPressed(int keyCode) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return;
        }
        // Keys are taken only while both fields still hold 300, their initial value. Otherwise the
        // press is dropped entirely.
        if (nextScreen == 300 && pendingMap == 300) {
            // a different key pressed too soon after the last one is ignored
            if (lastKeyPressed != keyCode && gameState != 0 && System.currentTimeMillis() - lastKeyTime < 200L) {
                return;
            }
            // && binds tighter than ||. Input passes if the player is free to act, or if the state
            // is neither 0 nor 6.
            if (!gameOver && !blocked && !itemInUse && activeSlot == -1 || gameState != 0 && gameState != 6) {
                // 100 serves as the no-value mark, as in findEntityIndex.
                if (attackTarget != 100 && gameState == 6 && cellState[attackTarget] != 0) {
                    return;
                }
                // The time is stamped only after the filters, so ignored presses do not restart
                // the 200 ms window.
                lastKeyPressed = keyCode;
                lastKeyTime = System.currentTimeMillis();

                if (gameState == 100) {
                    return;
                }

                // While the overview is shown in state 0, the first key only closes it, drops image
                // 4 and sets blocked.
                if (gameState == 0 && overviewShown) {
                    overviewShown = false;
                    releaseImage(4);
                    blocked = true;
                    return;
                }
                if (gameState == 0) {
                    // digit keys are gathered into a cheat sequence
                    if (keyCode >> 4 == 3) {
                        // Codes 48 to 63 have high nibble 3, which covers the digit keys. Each
                        // press shifts the buffer one nibble left and appends the low nibble, so
                        // pressing '4' then '7' ends the buffer in 0x47. Until seven digits have
                        // arrived, the nibbles left over from the -1 start read 0xF.
                        cheatBuffer = (cheatBuffer << 4) + (keyCode & 0xf);
                        for (int code = 0; code < 5; code++) {
                            if ((cheatBuffer & cheatMaskBits[code]) == cheatMasks[code]) {
                                if (code == 0) {
                                    gold = 100000;
                                    needsRedraw = true;
                                }
                                if (code == 1) {
                                    short[] entities = {1, 2, 3, 4, 5, 6, 7, 8};
                                    for (int e = 0; e < entities.length; e++) {
                                        for (int pair = 0; pair < getContentCount(entities[e]); pair++) {
                                            // These are the second bytes of each content pair, the
                                            // same bytes sumEntityCosts adds up, so entities 1 to
                                            // 8 get a cost of 100 per pair.
                                            entityContents[getContentOffset(entities[e]) + 2 * pair + 1] = 100;
                                        }
                                    }
                                }
                                if (code == 2) {
                                    cheatMode = true;
                                }
                                if (code == 3) {
                                    cheatMode = false;
                                }
                                if (code == 4) {
                                    // Slot 9 is the one getStepLimit reads, with playerEntity
                                    // used as the entity index.
                                    entityTable[playerEntity * 13 + 9] = 999;
                                }
                            }
                        }
                    } else {
                        // Any other key restarts the buffer, so a sequence must be typed without
                        // other keys in between.
                        cheatBuffer = -1;
                    }
                }

                int action;
                switch (action = keyAction(keyCode)) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        if (gameState == 0 || gameState == 6) {
                            lastMoveKeyTime = System.currentTimeMillis();
                            inputEnabled = true;
                        }
                        // Movement actions stay pending until keyReleased clears them.
                        pendingKey = action;
                        return;
                    case 8:
                        System.gc();
                        selectPressed();
                        return;
                    case 120:
                        System.gc();
                        leftSoftKeyPressed();
                        return;
                    case 121:
                        System.gc();
                        rightSoftKeyPressed();
                        return;
                    default:
                        switch (gameState) {
                            case 0:
                                if (!gameOver && !blocked) {
                                    if (keyCode == 42) {
                                        short x = entityTable[playerIndex * 13 + 6];
                                        short y = entityTable[playerIndex * 13 + 7];
                                        // x and y must lie in 1..15, or a neighbour index
                                        // falls outside the 17 by 17 tileMap and throws here,
                                        // outside paint's handlers. exitRequested is set whether
                                        // or not the script is queued.
                                        if (questStates[1] == 1
                                                && (containsShort(tileMap[x - 1][y - 1], passableTiles)
                                                || containsShort(tileMap[x - 1][y], passableTiles)
                                                || containsShort(tileMap[x - 1][y + 1], passableTiles)
                                                || containsShort(tileMap[x][y - 1], passableTiles)
                                                || containsShort(tileMap[x][y + 1], passableTiles)
                                                || containsShort(tileMap[x + 1][y - 1], passableTiles)
                                                || containsShort(tileMap[x + 1][y], passableTiles)
                                                || containsShort(tileMap[x + 1][y + 1], passableTiles))) {
                                            nextScript = 105;
                                        }
                                        exitRequested = true;
                                    }
                                    short entity;
                                    // Camera pixels are turned into whole cells by integer
                                    // division, e.g. cameraX 20 with cellWidth2 8 adds 2.
                                    if (keyCode == 35 && (entity = findEntityIndex((short) (cursorX2 + cameraX / cellWidth2),
                                            (short) (cursorRow2 + cameraY / cellHeight2))) != 100) {
                                        short cost;
                                        // An entity whose pairs cost nothing opens no level.
                                        if ((cost = sumEntityCosts(entity)) == 0) {
                                            return;
                                        }
                                        // A total under 20 picks 294, 20 to 49 picks 295, and 50
                                        // or more picks 296.
                                        showMessage(cost >= 20 ? (short) (cost >= 50 ? 296 : 295) : (short) 294,
                                                (short) 0,
                                                true);
                                        return;
                                    }
                                }
                                return;
                            case 6: {
                                if (keyCode != 48) {
                                    return;
                                }
                                entryIndex = findUnitAt(-1, cursorX2, cursorRow2);
                                if (entryIndex == 100) {
                                    return;
                                }
                                // unitTypes holds unitTypeSize bytes per unit type, and byte 2 is the
                                // stride.
                                byte stride = unitTypes[unitStats[entryIndex * 2] * unitTypeSize + 2];
                                if (entryIndex != 100) {
                                    loadUnitInfo(unitStats[entryIndex * 2],
                                            (short) ((unitStats[entryIndex * 2 + 1] + stride - 1) / stride), meleeMultiplier,
                                            rangedMultiplier, defenseMultiplier);
                                    previousScreen = gameState;
                                    nextScreen = 16;
                                }
                                return;
                            }
                            default:
                                return;
                        }
                }
            }
        }
    }

    public final void keyReleased(int keyCode) {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return;
        }
        pendingKey = 0;
    }

    public final void paint(Graphics graphics) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return;
        }
        // Once lastInputTime is more than 10 s old, lastCell is reset to -1 on every paint.
        if (System.currentTimeMillis() - lastInputTime > 10000L) {
            lastCell = -1;
        }
        // Update and render have separate handlers, so a failure in one still lets the other run
        // and paint always returns.
        try {
            tickGame();
        } catch (Exception e) {
            System.out.println("-= UpDate =-");
        }
        try {
            graphics.setClip(0, 0, 176, 224);
            drawScreen(graphics);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("-= Render =-");
        }
        // Outside state 200, the initial state, a black 4-pixel strip at y 216 is painted over the
        // finished frame.
        if (gameState != 200) {
            graphics.setClip(0, 216, 176, 4);
            graphics.setColor(0);
            graphics.fillRect(0, 216, 176, 4);
        }
    }

    // drops a cached image so it can be collected
    private static void releaseImage(int imageId) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return;
        }
        // The next getImage call for this id loads the file again.
        tileImages[imageId] = null;
        System.gc();
    }

    // loads "/<id>.png" into the image cache, leaving the slot empty on failure
    private static void loadImage(int imageId) {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return;
        }
        try {
            // For id 4 the path is "/4.png".
            tileImages[imageId] = Image.createImage(new StringBuffer().append("/").append(imageId).append(".png").toString());
        } catch (Exception e) {
        }
    }

    private static Image getImage(int imageId) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return null;
        }
        if (tileImages[imageId] == null) {
            loadImage(imageId);
        }
        return tileImages[imageId];
    }

    // draws a whole image aligned by the anchor inside the given clip
    private static void drawSprite(Graphics graphics, int imageId, int x, int y, int anchor, int[] clip) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return;
        }
        // A failed load leaves null here, and getWidth then throws. During paint, that is caught
        // by the render handler.
        Image image = getImage(imageId);
        applyClip(graphics, clip);
        int width = image.getWidth();
        int height = image.getHeight();
        x += alignOffsetX(width, anchor);
        y += alignOffsetY(height, anchor);
        // This intersects the clip preset with the image box, and the image is drawn only if some
        // width remains.
        graphics.clipRect(x, y, width, height);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, x, y, 0);
        }
    }

    private static short getSpriteHeight(int frame) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return 0;
        }
        // Four shorts per frame, so frame 5 uses indexes 20 to 23 and its height is at 23.
        return charMetrics[(frame << 2) + 3];
    }

    // draws one frame cut out of its sprite sheet
    private static void drawSpriteFrame(Graphics graphics, int frame, int x, int y, int anchor, int[] clip) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return;
        }
        // -1 marks a missing frame and draws nothing.
        if (frame == -1) {
            return;
        }
        Image image = getImage(charImageIndexes[frame]);
        int base = frame << 2;
        drawImagePart(graphics, image, charMetrics[base + 0], charMetrics[base + 1], charMetrics[base + 2],
                charMetrics[base + 3], x, y, anchor, clip);
    }

    // draws the region (srcX, srcY, width, height) of an image at the anchored position
    private static void drawImagePart(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x,
            int y, int anchor, int[] clip) {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return;
        }
        x += alignOffsetX(width, anchor);
        y += alignOffsetY(height, anchor);
        if (clipToRect(graphics, clip, x, y, width, height)
                && (graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            // The whole sheet is shifted so the region lands at x,y, e.g. srcX 16 drawn at x 40
            // places the sheet at 24. Only the part inside the current clip appears.
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        }
    }

    // Load game information

    /**
     * Load frame information
     */
    private static void loadSpriteFrames() {
        // On a key mismatch every method returns at once with a neutral value (0, false or null)
        // and does nothing else.
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return;
        }
        // Any read error is swallowed; arrays assigned before the failure keep what was loaded.
        try {
            // Load content
            DataInputStream dis = openResource("chars.img");
            int max = 0;

            // Load char information
            charImageIndexes = new short[dis.readShort()];
            // Four shorts per char: source x, source y, width, height. Char 3 uses entries 12 to
            // 15.
            charMetrics = new short[charImageIndexes.length << 2];
            for (int i = 0; i < charImageIndexes.length; i++) {
                // The byte is sign-extended, so stored values above 127 read as negative indexes.
                charImageIndexes[i] = (short) dis.readByte();
                max = Math.max(max, charImageIndexes[i]);
                charMetrics[(i << 2) + 0] = dis.readShort();
                charMetrics[(i << 2) + 1] = dis.readShort();
                charMetrics[(i << 2) + 2] = dis.readShort();
                charMetrics[(i << 2) + 3] = dis.readShort();
            }

            // Load frame information
            frameStarts = new short[dis.readShort()];
            for (int i = 0; i < frameStarts.length; i++) frameStarts[i] = dis.readShort();
            // Four shorts per part but only three are read: part index, x offset, y offset. The
            // fourth stays 0. A count of 10 gives 40 shorts.
            frameParts = new short[dis.readShort() << 2];
            for (int i = 0; i < frameParts.length >> 2; i++) {
                frameParts[(i << 2) + 0] = dis.readShort();
                frameParts[(i << 2) + 1] = dis.readShort();
                frameParts[(i << 2) + 2] = dis.readShort();
            }

            // For each frame
            for (int i = 0; i < frameStarts.length; i++) {
                int left = 0;
                int top = 0;
                int right = 0;
                int bottom = 0;

                // For each image of the frame, terminated by a negative index
                for (int j = frameStarts[i]; frameParts[(j << 2) + 0] >= 0; j++) {
                    int k = frameParts[(j << 2) + 0] << 2;

                    // Find bounds of frame
                    left = Math.min(left, frameParts[(j << 2) + 1]);
                    top = Math.min(top, frameParts[(j << 2) + 2]);
                    right = Math.max(right, frameParts[(j << 2) + 1] + charMetrics[k + 2]);
                    bottom = Math.max(bottom, frameParts[(j << 2) + 2] + charMetrics[k + 3]);
                }
            }
            dis.close();
        } // If any error
        catch (Exception e) {
        }
    }

    /**
     * Draw image glyphs of a frame in a 2D area
     * @param g the graphics object to draw to
     * @param frame the frame index
     * @param x the x position
     * @param y the y position
     * @param mirror 1 to draw mirrored
     * @param clip the clip area to draw to
     */
    private static void drawFrameParts(Graphics g, int frame, int x, int y, int mirror, int[] clip) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return;
        }

        // Skip if frame is empty
        if (frame == -1) return;

        // For each image in the frame
        short part;
        // The parts of a frame start at frameStarts[frame] and run until a part index is negative,
        // so every run must end with such a terminator.
        for (int i = frameStarts[frame]; (part = frameParts[(i << 2) + 0]) >= 0; i++) {
            int ii = part << 2;
            short imageIndex;
            Image img = getImage(imageIndex = charImageIndexes[part]);

            // Store image dimensions
            short w = charMetrics[ii + 2];
            short h = charMetrics[ii + 3];

            // If mirrored, shift area to right and reverse
            int anchorX = mirror != 1 ? x : x - (w + (frameParts[(i << 2) + 1] << 1));
            int anchorY = y;

            // Set image position
            int imageX = mirror != 1 ? anchorX - charMetrics[ii + 0] + alignOffsetX(w, 0)
                    : anchorX - (getImage(imageIndex).getWidth() - charMetrics[ii + 0] - w) + alignOffsetX(w, 0);
            int imageY = anchorY - charMetrics[ii + 1] + alignOffsetY(h, 0);

            // Set draw bounds and draw only if not empty
            if (clipToRect(g, clip, anchorX + frameParts[(i << 2) + 1], anchorY + frameParts[(i << 2) + 2], w,
                    Math.min(h, Math.max(-frameParts[(i << 2) + 2], 0)))
                    && (g.getClipWidth() | g.getClipHeight()) > 0) {
                if (mirror == 1) {
                    // Draw mirrored image
                    g.drawImage(img != getImage(6) ? getImage(13) : getImage(12), imageX + frameParts[(i << 2) + 1],
                            imageY + frameParts[(i << 2) + 2], 0);
                } else {
                    // Draw normal image
                    g.drawImage(img, imageX + frameParts[(i << 2) + 1], imageY + frameParts[(i << 2) + 2], 0);
                }
            }
        }
    }

    /**
     * Determine horizontal anchor offset from given width and alignment
     * @param x the width
     * @param type the alignment anchor point
     * @return the x offset
     */
    private static int alignOffsetX(int x, int type) {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return 0;
        }
        // If centre
        if ((type & 1) == 1) {
            // Return inverted half width
            return -(x >>> 1);
        } // If right
        else if ((type & 8) == 8) {
            // Return inverted width
            return -x;
        } else {
            // Unchanged position
            return 0;
        }
    }

    /**
     * Determine vertical anchor offset from given height and alignment
     * @param y the height
     * @param type the alignment anchor point
     * @return the y offset
     */
    private static int alignOffsetY(int y, int type) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return 0;
        }
        // If centre
        if ((type & 2) == 2) {
            // Return inverted half height
            return -(y >>> 1);
        } // If bottom
        else if ((type & 0x20) == 32) {
            // Return inverted height
            return -y;
        } else {
            // Unchanged position
            return 0;
        }
    }

    /**
     * Create byte tile data
     * @param name the path to the tile data
     * @return the tile data
     */
    private static byte[][] loadByteGrid(String name) throws Exception {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return null;
        }

        // Open given tile data
        DataInputStream dis = openResource(name);

        // Read metrics
        byte[][] array = new byte[dis.readShort()][dis.readShort()];

        // For every row of tile data
        for (int i = 0; i < array.length; i++) {
            // Fill in row of tile data
            array[i] = readBytes(dis, array[i].length);
        }
        dis.close();

        // Return level grid
        return array;
    }

    /**
     * Load tile sheet and populate according arrays
     * @param sheet the index of the tile sheet file
     */
    private static void loadTileSheet(int sheet) throws Exception {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return;
        }

        // Open tile sheet
        DataInputStream dis = openResource(new StringBuffer().append(sheet).append(".tst").toString());

        // Retrieve cell dimensions
        byte cw = dis.readByte();
        byte ch = dis.readByte();

        // If layer data exists
        if (dis.readBoolean()) {
            // Retrieve length of layer
            byte length = dis.readByte();
            int offset = length;

            // Sheet 0 provides the main tile size and the two map layers and stops here. Every
            // other sheet fills the alternate layer instead.
            if (sheet == 0) {
                // Store cell dimensions
                tileWidth = cw;
                tileHeight = ch;

                // Read layers
                extraTileX = readBytes(dis, length);
                extraTileY = readBytes(dis, length);
                dis.close();

                getImage(4).getWidth();
                getImage(4).getHeight();
                return;
            }

            // Store second cell dimensions
            altCellWidth = cw;
            altCellHeight = ch;

            // Read second layer grid data
            altExtraTileX = readBytes(dis, length);
            altExtraTileY = readShorts(dis, length);

            // Read one entry per tile of sheet image 5
            int total = offset + getImage(5).getWidth() / cw * (getImage(5).getHeight() / ch);
            tileKinds = readBytes(dis, total);
        }
        dis.close();
    }

    /**
     * Open a given resource name
     * @param name the resource name
     * @return the opened stream
     */
    private static DataInputStream openResource(String name) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return null;
        }
        // The leading slash resolves the name from the root of the JAR rather than the class's
        // package. A missing resource gives a null stream, so the first read fails.
        return new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
    }

    /**
     * Read in bytes from an open file
     * @param dis the opened file
     * @param length the number of bytes to read
     * @return the bytes
     */
    private static byte[] readBytes(DataInputStream dis, int length) throws Exception {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return null;
        }

        // Create byte array
        byte[] array = new byte[length];

        // Read in bytes from file
        dis.readFully(array);

        // Return read-in bytes
        return array;
    }

    /**
     * Read in short-sized integers from an open file
     * @param dis the opened file
     * @param length the number of shorts to read
     * @return the short integers
     */
    private static short[] readShorts(DataInputStream dis, int length) throws Exception {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return null;
        }

        // Create short array
        short[] array = new short[length];

        // Read in shorts from file
        for (int i = 0; i < length; i++) {
            array[i] = dis.readShort();
        }

        // Return read-in shorts
        return array;
    }

    /**
     * Offset for an anchor mode, shifting the size by the mode's table entry
     * @param type the anchor mode
     * @param size the size to anchor
     * @return the negative offset
     */
    private static int anchorOffset(int type, int size) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return 0;
        }
        return -(size >>> anchorShifts[type]);
    }

    // Clip methods

    /**
     * Intersect a clip with a rectangle
     * @param clip the clip bounds as left, top, right, bottom
     * @return the intersection, or null if empty
     */
    private static int[] intersectClip(int[] clip, int x, int y, int w, int h) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return null;
        }
        // Clips are left, top, right, bottom with right and bottom exclusive. Zero-width or
        // zero-height results are still returned.
        int[] result = new int[]{Math.max(clip[0], x), Math.max(clip[1], y), Math.min(clip[2], x + w),
                Math.min(clip[3], y + h)};
        if (result[2] >= result[0] && result[3] >= result[1]) {
            return result;
        }
        return null;
    }

    /**
     * Check whether a rectangle lies fully outside a clip
     */
    private static boolean isOutsideClip(int[] clip, int x, int y, int w, int h) {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return false;
        }
        // Strict comparisons make a rectangle that only touches the clip edge count as outside.
        if (clip[0] < x + w && clip[1] < y + h && clip[2] > x && clip[3] > y) {
            return false;
        }
        return true;
    }

    /**
     * Set the graphics clip to the given bounds
     */
    private static boolean applyClip(Graphics g, int[] clip) {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return false;
        }
        g.setClip(clip[0], clip[1], clipWidth(clip), clipHeight(clip));
        return true;
    }

    /**
     * Clip the graphics to the intersection of a clip and a rectangle
     * @return whether anything is left to draw
     */
    private static boolean clipToRect(Graphics g, int[] clip, int x, int y, int w, int h) {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return false;
        }
        if (isOutsideClip(clip, x, y, w, h)) {
            return false;
        }
        int[] area = intersectClip(clip, x, y, w, h);
        if (area == null) {
            return false;
        }
        // The graphics clip stays set to this area after return; later draws that need another
        // clip must set their own.
        applyClip(g, area);
        return true;
    }

    private static int clipWidth(int[] clip) {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return 0;
        }
        return clip[2] - clip[0];
    }

    private static int clipHeight(int[] clip) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return 0;
        }
        return clip[3] - clip[1];
    }

    /**
     * Draw a glyph and return its width
     * @param index the glyph index; above 126 the glyph is drawn from bitmap data
     * @param x the x position
     * @param y the y position
     * @param alignment the alignment anchor point
     * @param clip the clip area to draw to
     * @return the width of the glyph
     */
    private static int drawGlyph(Graphics g, int index, int x, int y, int alignment, int[] clip) {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return 0;
        }
        int[] bitMasks = {128, 64, 32, 16, 8, 4, 2, 1};

        // Get width
        int width = glyphWidth(index);

        // Valid glyph
        if (index >= 0) {
            byte height = glyphHeight;
            // The low two bits of alignment pick the horizontal offset and the remaining bits the
            // vertical one.
            int left = x + anchorOffset(alignment & 3, width);
            int top = y + anchorOffset(alignment >>> 2, height);
            if (clipToRect(g, clip, left, top, width, height)) {
                if (index <= 126) {
                    // Draw glyph from font image
                    g.drawImage(tileImages[0], left - glyphX[index], top - glyphY[index], 20);
                } else {
                    // Expand two bytes per row into pixels
                    short[] pixels = new short[144];
                    // Bitmap glyphs start at index 127 and use two bytes per row. With
                    // glyphBitmapSize 10, glyph 129 starts at byte (129 - 127) * 2 * 10 = 40.
                    int offset = (index - 127) * 2 * glyphBitmapSize;
                    for (int row = 0; row < glyphBitmapSize; row++) {
                        byte bits = glyphBitmaps[offset++];
                        for (int bit = 0; bit < 8; bit++) {
                            if ((bits & bitMasks[bit]) == bitMasks[bit]) {
                                // In the 4444 ARGB format used below, -1 (0xFFFF) is an opaque
                                // white pixel and 0 is fully transparent.
                                pixels[row * glyphBitmapSize + bit] = -1;
                            } else {
                                pixels[row * glyphBitmapSize + bit] = 0;
                            }
                        }
                        byte bits2 = glyphBitmaps[offset++];
                        for (int bit = 0; bit < glyphBitmapSize - 8; bit++) {
                            if ((bits2 & bitMasks[bit]) == bitMasks[bit]) {
                                pixels[row * glyphBitmapSize + bit + 8] = -1;
                            } else {
                                pixels[row * glyphBitmapSize + bit + 8] = 0;
                            }
                        }
                    }
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawPixels(pixels, true, 0, glyphBitmapSize, left, top, glyphBitmapSize,
                            glyphBitmapSize, 0, 4444);
                }
            }
        }
        return width;
    }

    /**
     * Load font definition
     * @param fontId the index of the font file
     */
    private static void loadFont(int fontId) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return;
        }
        // Loading is skipped if this font's image slot is already filled, yet the image itself is
        // stored in slot 0.
        if (tileImages[fontId] == null) {
            try {
                DataInputStream dis = openResource(new StringBuffer().append(fontId).append(".def").toString());
                // The reads must follow the file order: count, x offsets, y offsets, widths, then
                // line spacing, default width and spacing adjust.
                short count = dis.readShort();
                glyphX = readBytes(dis, count);
                glyphY = readShorts(dis, count);
                glyphWidths = readBytes(dis, count);
                glyphHeight = dis.readByte();
                defaultGlyphWidth = dis.readByte();
                glyphOverlap = dis.readByte();
                dis.close();
                tileImages[0] = getImage(fontId);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Load binary content data
     */
    private static void loadContents() {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return;
        }
        try {
            DataInputStream contentFile = openResource("conts.data");

            // Each block starts with its own element count, and loadEntryPositions depends on this
            // block order.
            unitTypes = readBytes(contentFile, contentFile.readShort());

            itemTypes = readBytes(contentFile, contentFile.readShort());

            scriptBytes = readBytes(contentFile, contentFile.readShort());

            scriptOffsets = readShorts(contentFile, contentFile.readShort());

            entityTable = readShorts(contentFile, contentFile.readShort());

            entityContents = readBytes(contentFile, contentFile.readShort());

            animationData = readBytes(contentFile, contentFile.readShort());

            animationOffsets = readShorts(contentFile, contentFile.readShort());
            contentFile.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reload one value of each of 33 level table entries from the content data
     */
    private static void loadEntryPositions() {
        if (integrityKey1 != IntegrityTable.keys[1]) {
            return;
        }
        try {
            DataInputStream dis = openResource("conts.data");

            // Skip byte blocks
            for (int i = 0; i < 3; i++) {
                // These skips must follow the block order written by loadContents: three byte
                // blocks, then scriptOffsets as a count of shorts, hence the doubling below, then the
                // entityTable count.
                dis.skipBytes(dis.readShort());
            }

            // Skip short block
            dis.skipBytes(dis.readShort() * 2);
            dis.readShort();
            dis.skipBytes(1142);

            // Store values, entries are 13 shorts apart
            for (int i = 0; i < 33; i++) {
                // entityTable entries are 13 shorts wide, so this writes field 12 of entries 43 to
                // 75. The first write lands on short 571, which is why 1142 bytes (571 shorts)
                // were skipped, and the 24 bytes skipped after each read are the other 12 shorts
                // of that entry. entityTable must already be loaded by loadContents and hold at
                // least 988 shorts; otherwise the exception is swallowed and earlier writes stay.
                entityTable[(43 + i) * 13 + 12] = dis.readShort();
                dis.skipBytes(24);
            }
            dis.close();
        } // If any errors
        catch (Exception e) {
        }
    }

    /**
     * Return the width of a glyph
     * @param i the index of the glyph
     * @return the glyph's width
     */
    private static int glyphWidth(int i) {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return 0;
        }
        // If no glyph
        if (i < 0) {
            // Choose default width
            return defaultGlyphWidth;
        }
        // Return width of glyph at index
        return glyphWidths[i];
    }

    /**
     * Load text block and glyph bitmap data
     * @param index the index of the text file
     */
    private static void loadTextBlock(int index) throws Exception {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return;
        }

        // Open text file
        DataInputStream dis = openResource(new StringBuffer().append("t").append(index).toString());

        // Read line offsets
        lineStarts = new short[dis.readUnsignedShort()];
        for (int i = 0; i < lineStarts.length; i++) {
            lineStarts[i] = dis.readShort();
        }

        // Read glyph indexes
        textGlyphs = readShorts(dis, dis.readUnsignedShort());

        // Open glyph bitmap package
        dis.close();
        dis = openResource("p0");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Store file data in buffer
        int read;
        byte[] buffer = new byte[1024];
        while ((read = dis.read(buffer)) != -1) baos.write(buffer, 0, read);
        dis.close();

        // Store buffer
        glyphBitmaps = baos.toByteArray();
    }

    /**
     * Measures the width of a text line
     * @param at the index of the text line to measure
     * @return the width of this text line in pixels
     */
    private static int measureLine(int at) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return 0;
        }
        return measureShorts(textGlyphs, lineStarts[at], lineStarts[at + 1]);
    }

    /**
     * Measure width of byte glyphs
     * @param text the glyph indexes
     * @param offset the start offset
     * @param end the end offset
     * @return the width in pixels including spacing between characters
     */
    private static int measureBytes(byte[] text, int offset, int end) {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return 0;
        }
        int w = 0;

        if (offset < end) {
            // Spacing between characters
            int space = 1 - glyphOverlap;

            for (int i = offset; i < end; i++) {
                w += glyphWidth(text[i]) + space;
            }

            // No spacing after the last character
            w -= space;
        }

        return w;
    }

    /**
     * Measure width of short-typed glyphs
     * @param index the glyph indexes
     * @param offset the start offset
     * @param end the end offset
     * @return the width in pixels including spacing between characters
     */
    private static int measureShorts(short[] index, int offset, int end) {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return 0;
        }
        int w = 0;

        if (offset < end) {
            // Spacing between characters
            int space = 1 - glyphOverlap;

            for (int i = offset; i < end; i++) {
                w += glyphWidth(index[i]) + space;
            }

            // No spacing after the last character
            w -= space;
        }

        return w;
    }

    /**
     * Find the height of a text line
     * @return the height in pixels
     */
    private static int lineHeight() {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return 0;
        }
        // Two pixels of leading are added below each line.
        return glyphHeight + 2;
    }

    /**
     * Draw line of glyphs from text block
     * @param g the graphics handle to use to draw with
     * @param index the index of the text line
     * @param x the x coordinate of anchor point
     * @param y the y coordinate of anchor point
     * @param align the alignment anchor point
     * @param clip the clip bounds
     */
    private static void drawTextLine(Graphics g, int index, int x, int y, int align, int[] clip) {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return;
        }
        // -1 draws nothing. Line index spans lineStarts[index] to lineStarts[index + 1], so
        // index must be below lineStarts.length - 1.
        if (index != -1) {
            drawShortsText(g, textGlyphs, lineStarts[index], lineStarts[index + 1], x, y, align, clip);
        }
    }

    // Display methods

    /**
     * Draw glyphs from a byte array
     * @param g the graphics handle to use to draw with
     * @param text the glyph indexes
     * @param offset the start offset
     * @param end the end offset
     * @param x the x coordinate to start drawing at
     * @param y the y coordinate to start drawing at
     * @param alignment the alignment anchor point
     * @param clip the clip bounds
     */
    private static void drawBytesText(Graphics g, byte[] text, int offset, int end, int x, int y, int alignment, int[] clip) {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return;
        }
        // The whole line is shifted once for its anchor, and glyphs are then drawn with anchor 0.
        // Measuring is skipped when no horizontal anchor is set.
        if ((alignment & 3) != 0) {
            x += anchorOffset(alignment & 3, measureBytes(text, offset, end));
        }
        if (alignment >>> 2 != 0) {
            y += anchorOffset(alignment >>> 2, glyphHeight);
        }

        // For each character, move to start of next character
        for (int i = offset; i < end; i++) {
            // Each step is glyph width + 1 - glyphOverlap, the same spacing measureBytes counts.
            x += 1 - glyphOverlap + drawGlyph(g, text[i], x, y, 0, clip);
        }
    }

    /**
     * Draw glyphs from a short-typed array
     * @param g the graphics handle to use to draw with
     * @param index the glyph indexes
     * @param offset the start offset
     * @param end the end offset
     * @param x the x coordinate to start drawing at
     * @param y the y coordinate to start drawing at
     * @param alignment the alignment anchor point
     * @param clip the clip bounds
     */
    private static void drawShortsText(Graphics g, short[] index, int offset, int end, int x, int y, int alignment, int[] clip) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return;
        }
        if ((alignment & 3) != 0) {
            x += anchorOffset(alignment & 3, measureShorts(index, offset, end));
        }
        if (alignment >>> 2 != 0) {
            y += anchorOffset(alignment >>> 2, glyphHeight);
        }

        // For each character, move to start of next character
        for (int i = offset; i < end; i++) {
            // Each step is glyph width + 1 - glyphOverlap, the same spacing measureShorts counts.
            x += 1 - glyphOverlap + drawGlyph(g, index[i], x, y, 0, clip);
        }
    }

    /**
     * Draw wrapped text lines that can be paged, with a scroll bar
     * @param text the glyph indexes
     * @param lines the line start offsets
     * @param first the first visible line
     * @param clip the clip bounds
     * @param align 0 left, 1 centre, 2 right
     * @param barStyle which scroll bar layout to use
     * @return the first visible line after paging
     */
    private static short drawScrollingText(Graphics g, short[] text, short[] lines, short first, int[] clip, int align, int barStyle) {
        // On a key mismatch this returns 0, so a caller that stores the result goes back to the
        // first line.
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return 0;
        }
        if (lines != null && text != null) {
            // visible is one less than the number of lines drawn, since the loop below runs from
            // first to first + visible inclusive. With a clip 100 high and lineHeight 10 it is 8,
            // so 9 lines show.
            int visible = (clip[3] - clip[1]) / lineHeight() - 2;
            // lines carries one end offset after the last start, hence the extra - 1 when finding
            // the last first line that still fills a page.
            short last = (short) (lines.length - 1 - visible - 1);

            // Page up or down on pending action
            if (pendingKey == 1) {
                if (first - 1 >= 0) {
                    first -= visible + 1;
                }
            } else if (pendingKey == 6 && first + 1 <= last) {
                first += visible + 1;
            }
            pendingKey = 0;
            if (first < 0) {
                first = 0;
            }

            if (visible >= lines.length - 2) {
                // Everything fits
                first = 0;
                visible = lines.length - 2;
            } else if (gameState != 14) {
                int range = lines.length - 1;
                int xIndex = 0;
                int topIndex = 1;
                int bottomIndex = 3;
                if (barStyle == 1) {
                    xIndex = 4;
                    topIndex = 5;
                    bottomIndex = 7;
                } else if (barStyle == 2) {
                    xIndex = 8;
                    topIndex = 9;
                    bottomIndex = 11;
                }
                // The track starts one cell below the top entry and spans bottom - top - 1 cells.
                // With top 2, bottom 12 and cellHeight2 8 it is 72 pixels from y 24. With range 20,
                // first 5 and visible 8 the thumb starts at 24 + 5 * 72 / 20 = 42 (plus offsetY)
                // and is 72 * 9 / 20 + 1 = 33 high. Multiplying before dividing keeps the integer
                // result from collapsing to 0.
                drawScrollBar(g,
                        (scrollBarCells[topIndex] + 1) * cellHeight2 + (first <= last ? first : last)
                                * ((scrollBarCells[bottomIndex] - scrollBarCells[topIndex] - 1) * cellHeight2) / range
                                + offsetY,
                        (scrollBarCells[bottomIndex] - scrollBarCells[topIndex] - 1) * cellHeight2 * (visible + 1) / range + 1,
                        scrollBarCells[xIndex] * cellWidth2);
            }

            for (int line = first; line <= first + visible; line++) {
                // A page that runs past the end draws only the lines that exist.
                if (line + 1 < lines.length) {
                    if (align == 0) {
                        drawShortsText(g, text, lines[line], lines[line + 1], clip[0] + cellWidth2,
                                clip[1] + cellHeight2 + lineHeight() * (line - first), align, clip);
                    }
                    if (align == 2) {
                        drawShortsText(g, text, lines[line], lines[line + 1], clip[2],
                                clip[1] + cellHeight2 + lineHeight() * (line - first), align, clip);
                    }
                    if (align == 1) {
                        drawShortsText(g, text, lines[line], lines[line + 1], (clip[2] + clip[0]) / 2,
                                clip[1] + cellHeight2 + lineHeight() * (line - first), align, clip);
                    }
                }
            }
            // Callers must keep the returned value for paging to persist.
            return first;
        }
        return first;
    }

    /**
     * Draw a vertical scroll bar from sheet tiles
     * @param y the top of the bar
     * @param height the height of the bar
     * @param x the x position before offset
     */
    private static void drawScrollBar(Graphics g, int y, int height, int x) {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return;
        }
        int left = x + offsetX;
        // Bars taller than two cells use a top end, repeated middle tiles and a bottom end placed
        // so it ends one pixel above top + height.
        if (height > 2 * cellHeight2) {
            // Top end, middle pieces, bottom end
            renderTile(g, (short) 22, (short) 4, left, y, sheetColumns, sheetCells, cellWidth2, cellHeight2);
            int top = y;
            while (y + cellHeight2 * 2 < top + height) {
                y += cellHeight2;
                renderTile(g, (short) 77, (short) 4, left, y, sheetColumns, sheetCells, cellWidth2, cellHeight2);
            }
            renderTile(g, (short) 28, (short) 4, left, top + height - cellHeight2 - 1, sheetColumns, sheetCells,
                    cellWidth2, cellHeight2);
            return;
        }

        // Short bar: upper half of the top end, lower half of the bottom end
        g.setClip(left, y, cellWidth2, height / 2);
        g.drawImage(getImage(4), left - readLayerByte(22, sheetColumns, sheetCells, cellWidth2),
                y - readLayerShort(22, sheetColumns, sheetCells, cellHeight2), 0);
        g.setClip(left, y + height / 2, cellWidth2, height / 2);
        g.drawImage(getImage(4), left - readLayerByte(28, sheetColumns, sheetCells, cellWidth2),
                y + height - cellHeight2 - readLayerShort(28, sheetColumns, sheetCells, cellHeight2), 0);
    }

    private static short[] wrapText(int index, int width) {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return null;
        }
        short end = lineStarts[index + 1];
        short[] temp = new short[end - lineStarts[index]];
        System.arraycopy(textGlyphs, lineStarts[index], temp, 0, end - lineStarts[index]);
        // The glyphs are copied out so wrapping sees offsets from 0; passing lineStarts[index]
        // shifts the breaks back to textGlyphs offsets, so the result can be drawn with
        // textGlyphs as the text.
        return computeLineBreaks(temp, lineStarts[index], width);
    }

    /**
     * Compute line start offsets for text wrapped to a width; -2 marks a forced line break
     * @param text the glyph indexes
     * @param start the offset added to every line start
     * @param width the pixel width to wrap at
     * @return the line starts followed by the end offset
     */
    private static short[] computeLineBreaks(short[] text, int start, int width) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return null;
        }
        if (text != null && width != 0) {
            // At most 100 line starts fit in this buffer, and each forced break can add two, so
            // longer text throws an exception that is not caught here.
            short[] breaks = new short[100];
            short lineStart = 0;
            short lastBreak = 0;
            short pos = 0;
            short count = 0;
            for (; pos < text.length; pos++) {
                // A -2 glyph always closes the current line. If that line is already over the
                // limit, an extra start at lastBreak + 1 is added first, and the next line begins
                // after the marker.
                if (text[pos] == -2) {
                    if (measureShorts(text, lineStart, pos) > width - 12) {
                        breaks[count++] = lineStart;
                        breaks[count++] = (short) (lastBreak + 1);
                    } else {
                        breaks[count++] = lineStart;
                    }
                    lineStart = (short) (pos + 1);
                    lastBreak = (short) (pos + 1);
                } else {
                    // Wrapping is per glyph, with a 12 pixel margin: once lineStart..pos is too
                    // wide, lastBreak is pos - 1, so the new line begins at the glyph that did not
                    // fit.
                    if (measureShorts(text, lineStart, pos) > width - 12) {
                        breaks[count++] = lineStart;
                        lineStart = (short) (lastBreak + 1);
                    }
                    lastBreak = pos;
                }
            }
            // The last line is tested against the full width, not width - 12.
            if (measureShorts(text, lineStart, pos) > width) {
                breaks[count++] = lineStart;
                breaks[count++] = (short) (lastBreak + 1);
            } else {
                breaks[count++] = lineStart;
            }
            // The result holds the line starts plus one end offset, so line i spans result[i] to
            // result[i + 1]. Empty text gives just [start, start].
            short[] result = new short[count + 1];
            for (byte b = 0; b < count; b++) {
                result[b] = (short) (breaks[b] + start);
            }
            result[count] = (short) (text.length + start);
            return result;
        }
        return null;
    }

    /**
     * Returns false both when the guard fails and when no element matches, so a caller cannot tell
     * the two apart.
     */
    private static boolean containsByte(byte b, byte[] array) {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return false;
        }
        for (int i = 0; i <= array.length - 1; i++) {
            if (unsignedByte(b) == array[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same contract as containsByte, over a short array.
     */
    private static boolean containsShort(byte b, short[] array)
    {
        if (integrityKey5 != IntegrityTable.keys[5])
        {
            return false;
        }
        for (int i = 0; i <= array.length - 1; i++) {
            if (unsignedByte(b) == array[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Script ops run before the state change, so a screen they request through nextScreen is
     * entered in this same tick. The per-state handlers then run against the new gameState.
     */
    private static void tickGame()
    {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return;
        }
        runScriptOp();
        applyStateChange();
        if (gameState == 0) {
            processMoveInput();
            followPlayerView();
            updateViewWindow();
        }
        if (gameState == 6) {
            processMoveInput();
            updateBattleTurn();
            checkBattleEnd();
        }
        // While gameOver holds, effect 4 replays at most once per 800 ms, counted from the
        // previous play.
        if ((gameOver) &&
            (System.currentTimeMillis() - lastFrameTime > 800L)) {
            System.out.println("qwerty");
            EffectPlayer.play(4);
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * nextScript is a one-shot index into scriptOffsets, and -1 means nothing is queued. A value at
     * or beyond scriptOffsets.length is ignored and stays set.
     */
    private static void runScriptOp()
    {
        if (integrityKey1 != IntegrityTable.keys[1]) {
            return;
        }
        if ((nextScript != -1) && (nextScript < scriptOffsets.length)) {
            nextScreen = 0;
            gameOver = false;
            int pos = scriptOffsets[nextScript];
            // Cleared before dispatch, so an op that queues another script keeps that new value
            // for the next tick.
            nextScript = -1;

            // The byte at pos is the opcode, and its operands follow at pos+1, pos+2 and on.
            // entityTable holds 13 shorts per record, so record n starts at n*13.
            switch (scriptBytes[pos])
            {
            case 0:
            case 1:
                // 1 when a "GAME" save record exists, else 0. Screen 1 picks its map file from
                // this value.
                menuLayout = (short) (hasRecordStore("GAME") ? 1 : 0);
                showMessage((short) 279, (short) 1, true);
                return;
            case 3:
            {
                savedPlayerIndex = playerIndex;
                boolean enemyFirst;
                // Hero level 1 always takes otherEntity, 2 decides by randomUpTo(1), and any other
                // value takes playerEntity.
                switch (heroLevel)
                {
                case 1:
                    enemyFirst = true;
                    break;
                case 2:
                    enemyFirst = randomUpTo(1) != 0;
                    break;
                default:
                    enemyFirst = false;
                    break;
                }

                // activeUnit is the start pair index into unitCells for screen 6. On the alt
                // side it is the player entity's content count; otherwise it is pair 0.
                if (enemyFirst) {
                    playerIndex = otherEntity;
                    activeUnit = getContentCount(playerEntity);
                } else {
                    playerIndex = playerEntity;
                    activeUnit = 0;
                }

                if (otherEntity == 49) {
                    setEntityFlag(20, (byte)114);
                }
                pathMarks = null;
                isCancelled = false;
                setupBattle();
                nextScreen = 6;
                return;
            }
            case 4:
            {
                short recordNum;
                // An operand of -1 selects otherEntity as the record.
                if (scriptBytes[pos + 1] != -1)
                    recordNum = scriptBytes[pos + 1];
                else {
                    recordNum = otherEntity;
                }
                entityTable[recordNum * 13 + 11] = scriptBytes[pos + 2];
                return;
            }
            case 5:
                gold += 500;
                clearEntitySlot(otherEntity);
                showMessage((short) 182, (short) 0, true);
                return;
            case 6:
            {
                short x = scriptBytes[pos + 2];
                short y = scriptBytes[pos + 3];
                // The grid cell goes to fields 6 and 7 of the player's record. The pixel target is
                // cell times cell size, e.g. cell 3 with cellWidth2 16 gives targetX 48.
                entityTable[playerIndex * 13 + 6] = x;
                entityTable[playerIndex * 13 + 7] = y;
                targetX = (short)(x * cellWidth2);
                targetY = (short)(y * cellHeight2);
                blocked = true;
                // Any value other than 300 makes applyStateChange, which runs next in tickGame,
                // switch to screen 100 this same tick.
                pendingMap = scriptBytes[pos + 1];
                // Only maps 20 and 12 reload entry positions.
                if ((pendingMap != 20) && (pendingMap != 12))
                    break;
                loadEntryPositions();
                return;
            }
            case 7:
            {
                // Operands are a text id, a record count, then count pairs of text id and script
                // id starting at pos+3.
                dialogueText = unsignedByte(scriptBytes[pos + 1]);
                short recordCount = scriptBytes[pos + 2];

                // Layout: [0] is the count, and [1..count] hold the start of each block. Each
                // block is its line count (length-1) followed by the wrapped table. With 2 records
                // of 4 and 5 entries: [1]=3, [3]=3, data 4..7, [2]=8, [8]=4, data 9..13.
                // Everything must fit in 100 entries, or arraycopy throws.
                choiceLines = new short[100];

                choiceScripts = new short[recordCount];
                choiceLines[0] = recordCount;
                // text tables are stored after the per-record offsets
                int blockStart = recordCount + 1;
                for (int i = 0; i <= recordCount - 1; i++) {
                    short[] table = wrapText(unsignedByte(scriptBytes[pos + 3 + i * 2]), 176 - 3 * tileWidth);
                    choiceLines[1 + i] = (short) blockStart;
                    choiceLines[blockStart] = (short) (table.length - 1);
                    System.arraycopy(table, 0, choiceLines, blockStart + 1,
                        table.length);
                    blockStart += table.length + 1;
                    choiceScripts[i] = scriptBytes[pos + 3 + i * 2 + 1];
                }
                textLines = wrapText(dialogueText, 176 - 3 * tileWidth);
                nextScreen = 14;
                System.out.println("Complitted : " + dialogueText);
                return;
            }
            case 8:
                tradeList = scriptBytes[pos + 1];
                // Field 2*tradeList+1 of a record is a pair count (two bytes per pair), and field
                // 2*tradeList is the offset into entityContents. The same is read for both the
                // current and the alt level.
                playerStock = new byte[entityTable[13 * playerEntity + tradeList * 2 + 1] * 2];
                System.arraycopy(entityContents, entityTable[13 * playerEntity + tradeList * 2],
                    playerStock, 0, playerStock.length);

                otherStock = new byte[entityTable[13 * otherEntity + tradeList * 2 + 1] * 2];
                System.arraycopy(entityContents, entityTable[13 * otherEntity + tradeList * 2],
                    otherStock, 0, otherStock.length);
                nextScreen = 3;
                return;
            case 9:
            {
                byte i = scriptBytes[pos + 1];
                clearEntitySlot(otherEntity);
                mergeItemStacks(playerEntity, otherEntity, i);
                // Record 49 also clears record 20 before returning.
                if (otherEntity == 49) {
                    clearEntitySlot(20);
                    return;
                }
                break;
            }
            case 10:
                entityTable[(scriptBytes[pos + 1] * 13 + 12)] = scriptBytes[pos + 2];
                return;
            case 11:
                clearEntitySlot(scriptBytes[pos + 1]);
                return;
            case 12:
            {
                byte questId = scriptBytes[pos + 1];
                // The entry becomes 1 here and 2 in op 13. Screen 21 gathers text only for entries
                // still at 1.
                if (questId < questStates.length)
                    questStates[questId - 1] = 1;
                switch (questId)
                {
                case 1:
                    System.out.println("Quest : " + questId);
                    setEntityFlag(17, (byte)11);
                    setEntityFlag(24, (byte)20);
                    return;
                case 2:
                    showMessage((short) 168, (short) 0, true);
                    return;
                case 4:
                    setEntityFlag(37, (byte)57);
                    return;
                case 5:
                    setEntityFlag(38, (byte)66);
                    gameTime = lastRow;
                    return;
                case 6:
                    setEntityFlag(28, (byte)69);
                    return;
                case 8:
                    setEntityFlag(22, (byte)73);
                    return;
                case 10:
                    setEntityFlag(20, (byte)16);
                    setEntityFlag(49, (byte)119);
                    return;
                case 100:
                    setEntityFlag(20, (byte)114);
                    // Queues script 3 for the next tick; nextScript was already cleared, so this
                    // value survives.
                    nextScript = 3;
                    confirmed2 = true;
                    return;
                case 110:
                    setEntityFlag(2, (byte)48);
                    nextScript = 28;
                    return;
                case 111:
                    setEntityFlag(2, (byte)48);
                    nextScript = 27;
                    return;
                case 112:
                    setEntityFlag(21, (byte)60);
                    break;
                case 114:
                    setEntityFlag(37, (byte)109);
                    nextScript = 3;
                    confirmed2 = true;
                    return;
                case 115:
                    setEntityFlag(30, (byte)107);
                    showMessage((short) 173, (short) 0, true);
                    return;
                case 116:
                    clearEntitySlot(20);
                    clearEntitySlot(otherEntity);
                    mergeItemStacks(playerEntity, otherEntity, 0);
                    return;
                case 117:
                    setEntityFlag(22, (byte)112);
                    nextScript = 3;
                    confirmed2 = true;
                    return;
                case 118:
                    setEntityFlag(18, (byte)16);
                    setEntityFlag(17, (byte)8);
                    showMessage((short) 170, (short) 0, true);
                    return;
                case 119:
                    setEntityFlag(26, (byte)108);
                    nextScript = 3;
                    confirmed2 = true;
                    return;
                case 120:
                    setEntityFlag(29, (byte)115);
                    nextScript = 3;
                    confirmed2 = true;
                    return;
                case 121:
                    setEntityFlag(38, (byte)110);
                    nextScript = 3;
                    confirmed2 = true;
                    return;
                case 122:
                    setEntityFlag(28, (byte)111);
                    // Op 13 with quest 6 takes 20 off this same field.
                    entityTable[playerEntity * 13 + 9] += 20;
                    nextScript = 3;
                    confirmed2 = true;
                    return;
                case 123:
                    setEntityFlag(21, (byte)99);
                    setEntityFlag(57, (byte)100);
                    nextScript = 3;
                    confirmed2 = true;
                    return;
                case 124:
                    setEntityFlag(18, (byte)18);
                    mergeItemStacks(playerEntity, (short) 18, 1);
                    setEntityFlag(23, (byte)113);
                    return;
                case 126:
                    setEntityFlag(41, (byte)81);
                    mergeItemStacks(playerEntity, (short) 27, 1);
                    clearEntitySlot(27);
                    return;
                case 127:
                    setEntityFlag(25, (byte)45);
                    setEntityFlag(17, (byte)106);
                    mergeItemStacks(playerEntity, (short) 25, 1);
                    gold -= 50;
                    return;
                default:
                    break;
                }

                return;
            }
            case 13:
            {
                byte questId = scriptBytes[pos + 1];
                if (questId < questStates.length)
                    questStates[questId - 1] = 2;
                // Text shown when the quest id has no case.
                int textId = 168;
                switch (questId)
                {
                case 1:
                    gold += 250;
                    setEntityFlag(18, (byte)17);
                    removeItemKind(0, 1, 1);
                    mergeItemStacks(playerEntity, (short) 17, 0);
                    clearEntitySlot(17);
                    textId = 172;
                    break;
                case 2:
                    setEntityFlag(30, (byte)52);
                    mergeItemStacks(playerEntity, (short) 30, 0);
                    mergeItemStacks(playerEntity, (short) 30, 2);
                    gold += 500;
                    textId = 175;
                    break;
                case 3:
                    clearEntitySlot(26);
                    gold += 1000;
                    removeItemKind(9, 1, 1);
                    mergeItemStacks(playerEntity, (short) 26, 2);
                    textId = 174;
                    break;
                case 4:
                    gold += 2500;
                    clearEntitySlot(37);
                    removeItemKind(10, 1, 1);
                    mergeItemStacks(playerEntity, (short) 37, 0);
                    textId = 175;
                    break;
                case 5:
                    gold += 250;
                    clearEntitySlot(38);
                    mergeItemStacks(playerEntity, (short) 38, 0);
                    textId = 176;
                    break;
                case 6:
                    clearEntitySlot(28);
                    gold += 1500;
                    entityTable[playerEntity * 13 + 9] -= 20;
                    removeItemKind(3, 1, 1);
                    mergeItemStacks(playerEntity, (short) 28, 1);
                    textId = 177;
                    break;
                case 8:
                    gold += 1000;
                    setEntityFlag(22, (byte)103);
                    removeItemKind(11, 1, 1);
                    textId = 180;
                    nextScript = 103;
                    break;
                case 9:
                    clearEntitySlot(23);
                    removeItemKind(1, 1, 1);
                    textId = 180;
                    break;
                case 10:
                    gold += 1000;
                    clearEntitySlot(20);
                    textId = 178;
                    break;
                case 11:
                    gold += 1000;
                    clearEntitySlot(29);
                    removeItemKind(7, 1, 1);
                    mergeItemStacks(playerEntity, (short) 29, 1);
                    textId = 179;
                    break;
                default:
                    break;
                }

                // Every completion adds 40 to experience and shows the chosen text, whatever the
                // id.
                experience += 40;
                showMessage((short) textId, (short) 0, true);
                break;
            }
            case 14:
                showMessage(unsignedByte(scriptBytes[pos + 1]), (short)0, true);
                return;
            case 15:
                setEntityFlag(scriptBytes[pos + 1], (byte)24);
                return;
            case 16:
                EffectPlayer.play(scriptBytes[pos + 1]);
                return;
            default:
                break;
            }
            return;
        }
    }

    /**
     * The text id is wrapped for screen 7, and the screen to return to is stored in previousScreen.
     */
    private static void showMessage(short textId, short returnTo, boolean withSound)
    {
        if (integrityKey5 != IntegrityTable.keys[5])
        {
            return;
        }
        textLines = wrapText(textId, 176 - 5 * tileWidth);
        nextScreen = 7;
        previousScreen = returnTo;
        messageComposed = false;
        if (withSound)
            EffectPlayer.play(3);
    }

    /**
     * Targets the same screen as showMessage but without wrapped text. The screen to return to goes
     * to previousScreen and messageComposed is set.
     */
    private static void showComposedMessage(short returnTo, boolean withSound)
    {
        if (integrityKey4 != IntegrityTable.keys[4])
        {
            return;
        }
        nextScreen = 7;
        previousScreen = returnTo;
        messageComposed = true;
        if (withSound)
            EffectPlayer.play(3);
    }

    /**
     * Writes field 11 of record id.
     */
    private static void setEntityFlag(int id, byte newFlag)
    {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return;
        }
        entityTable[id * 13 + 11] = newFlag;
    }

    /**
     * Field 12 set to -1 marks the record as removed. The unit list is rebuilt at once so
     * cellTypes reflects the change.
     */
    private static void clearEntitySlot(int id)
    {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return;
        }
        entityTable[id * 13 + 12] = -1;
        buildUnitList();
    }

    /**
     * Two sentinels are used here: pendingMap 300 means no pending map change, and nextScreen
     * 300 means no pending screen. A pending map change overrides any requested screen and routes
     * through screen 100.
     */
    private static void applyStateChange()
    {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return;
        }
        if (pendingMap != 300) {
            nextScreen = 100;
            mapNumber = pendingMap;
            buildUnitList();
            pendingMap = 300;
        }
        if (nextScreen == 300) {
            return;
        }
        needsRedraw = true;
        // Screen 100 only records the state and sets firstRun. It skips the view save and reset
        // below.
        if (nextScreen == 100) {
            gameState = 100;
            firstRun = true;
            nextScreen = 300;
            return;
        }

        // remember the view of the state being left
        switch (gameState) {
        case 0:
            // Restored when screen 0 is entered again, unless both saved cursor values are 0.
            savedCursorX = cursorX2;
            savedCursorRow = cursorRow2;
            savedMapTop = mapTop;
            savedOffsetY = offsetY;
            savedCameraX = cameraX;
            savedCameraY = cameraY;
            break;
        case 1:
            savedMenuIndex = menuIndex;
            break;
        case 6:
            battleCursorX = cursorX2;
            battleCursorRow = cursorRow2;
            break;
        default:
            break;
        }
        // Every screen starts with camera and offsets at zero; the cases below set what they need.
        cameraX = 0;
        cameraY = 0;
        mapTop = 0;
        offsetY = 0;
        offsetX = 0;
        textScroll = 0;

        activeSlot = -1;

        // Entering screen 0 drops per-screen buffers and images 2 and 4.
        if (nextScreen == 0) {
            textLines = null;
            composedLines = null;
            composedText = null;
            frameBoxes = null;
            menuBoxes = null;
            labelBoxes = null;
            scrollBarCells = null;
            cursorCells = null;
            releaseImage(2);
            releaseImage(4);
        }
        // Text longer than 7 entries goes to screen 11 instead. The check runs before the map is
        // chosen, so screen 11's map is the one loaded.
        if (nextScreen == 7)
        {
            if ((textLines != null) && (textLines.length > 7)) {
                nextScreen = 11;
            }
            if ((composedLines != null) && (composedLines.length > 7)) {
                nextScreen = 11;
            }
        }

        // The map must load before the switch: it sets cellWidth2, cellHeight2 and mapHeight,
        // which the cases below read.
        // The menu's layout depends on whether a save exists, so that is known before the map loads.
        if (nextScreen == 1 && menuLayout == 0) {
            menuLayout = (short) (hasRecordStore("GAME") ? 1 : 0);
        }
        chooseMapFile(nextScreen);
        activeClip = clipBounds;
        switch (nextScreen) {
        case 0:
            isMusicOn = true;
            activeClip = mapClip;

            menuLayout = 2;

            battleCursorX = 0;
            battleCursorRow = 0;

            if (mapNumber < 16) {
                visitedMaps[mapNumber] = 1;
            }

            targetX =
                (short)(getEntityX(cellTypes[playerIndex]) * cellWidth2);
            targetY =
                (short)(getEntityY(cellTypes[playerIndex]) * cellHeight2);

            gameOver = false;
            movePath = null;
            // The step per move is 4, 8 or 16 for scrollSpeed 0, 1 or any other value.
            moveStep = (4 * (scrollSpeed == 0 ? 1 :
                scrollSpeed == 1 ? 2 : 4));

            mapTop = altCellHeight;
            offsetY = altCellHeight;
            // gameState still holds the state being left. Coming from 100, the camera puts the
            // unit in the last visible column and row, clamped at 0: row 20, viewColumns 13 and
            // altCellWidth 16 give cameraX 128.
            if (gameState == 100) {
                int x = (getEntityX(cellTypes[playerIndex]) - viewColumns + 1) * altCellWidth;

                int y = (getEntityY(cellTypes[playerIndex]) - viewRows + 1) * altCellHeight;

                cameraX = (x <= 0 ? 0 : x);
                cameraY = (y <= 0 ? 0 : y);
            }
            else if ((savedCursorX == 0) && (savedCursorRow == 0))
            {
                cursorX2 = (getEntityX(cellTypes[playerIndex]) - cameraX / cellWidth2);
                cursorRow2 = (getEntityY(cellTypes[playerIndex]) - cameraY / cellHeight2);
            }
            else
            {
                cursorX2 = savedCursorX;
                cursorRow2 = savedCursorRow;
                cameraX = savedCameraX;
                cameraY = savedCameraY;
                mapTop = savedMapTop;
                offsetY = savedOffsetY;
            }
            // On failure the error is logged and walkMask keeps its previous grid.
            try {
                walkMask = buildWalkMask(tileMap, 0);
            } catch (Exception ex1) {
                System.out.println("scan_game_field");
                ex1.printStackTrace();
            }

            sortCellFlags();

            blocked = true;

            cellState = new byte[cellFlags.length];

            loadImage(9);
            break;
        case 1:
            menuIndex = savedMenuIndex;
            markerColumn = recordThird(menuBoxes, menuIndex);
            markerRow = recordFourth(menuBoxes, menuIndex);
            movePath = null;
            releaseImage(5);
            // Effect 0 plays only when coming from state 200 or 20.
            if (gameState != 200 && gameState != 20) {
                break;
            }
            EffectPlayer.play(0);
            break;
        case 2:
        case 17:
        case 18:
            // The selection buffer size depends on the screen: entity width for 17, record field 3
            // for 2, and field 5 for 18.
            if (nextScreen == 17) {
                cellState =
                    new byte[getContentCount(playerIndex)];
            }
            if (nextScreen == 2) {
                cellState =
                    new byte[entityTable[3 + 13 * playerIndex]];
            }
            if (nextScreen == 18) {
                cellState =
                    new byte[entityTable[5 + 13 * playerIndex]];
            }
            textLines = wrapText(282, 176 - 3 * tileWidth);
            columnsPerPage = (gridRow = cellCount = gridOffset = 0);
            // The first entry starts selected unless the list is empty.
            if (cellState.length > 0) {
                cellState[0] = 1;
            }
            scrollRow = 0;
            markerColumn = labelBoxes[2];
            markerRow = labelBoxes[3];
            break;
        case 3:
            // listCells counts 8-byte groups of labelBoxes. Rows are 2*columns = 6 apart, so
            // cursorRow 2 with cursorColumn 1 reads index 13.
            listCells = (labelBoxes.length / 8);
            columns = 3;
            isLost = false;

            scrollRow = 0;
            rightScrollRow = 0;
            markerColumn =
                recordThird(labelBoxes, cursorColumn + columns * 2 *
                cursorRow);
            markerRow =
                recordFourth(labelBoxes, cursorColumn + columns * 2 *
                cursorRow);

            if (tradeList == 0) {
                textLines = wrapText(282, 176 - 3 * tileWidth);
            }
            // One state byte per pair in both frame lists.
            cellState =
                new byte[playerStock.length / 2 +
                otherStock.length / 2];
            break;
        case 5:
        {
            int i;
            // Text 282 is used when there is no sprite. Otherwise the text id is field 2 of the
            // itemTypes row named by the first byte of pair tradeSlot on the active side.
            if (tradeList == 0)
                i = 282;
            else if (activeSide == 0)
                i = itemTypes[(playerStock[tradeSlot * 2] * itemTypeSize + 2)];
            else {
                i = itemTypes[(otherStock[tradeSlot * 2] * itemTypeSize + 2)];
            }

            textLines = wrapText(i,
                176 - 3 * tileWidth);

            tradeQuantity = 0;
            tradeTotal = 0;
            break;
        }
        case 6:
            mapTop = tileHeight;
            offsetY = tileHeight;
            blocked = false;
            gameOver = false;
            movePath = null;
            moveStep = 4;
            attackTarget = 100;
            // The start cell is pair activeUnit of unitCells, as set by script op 3.
            pixelX =
                (short)(unitCells[activeUnit * 2] * altCellWidth);
            pixelY =
                (short)(unitCells[activeUnit * 2 + 1] * altCellHeight);
            // A saved cursor is restored if either value is non-zero; otherwise the cursor takes
            // the start cell.
            if ((battleCursorX == 0) && (battleCursorRow == 0)) {
                cursorX2 = unitCells[activeUnit * 2];
                cursorRow2 = unitCells[activeUnit * 2 + 1];
            } else {
                cursorX2 = battleCursorX;
                cursorRow2 = battleCursorRow;
            }

            computeMoveRange();
            cellState = new byte[unitOrder.length + 1];
            break;
        case 7:
        case 11:
        case 22:
            textScroll = 0;
            menuIndex = 0;

            offsetX = tileWidth;
            // Centres the grid vertically in 224: 10 rows of 16 give 32.
            mapTop = (224 - mapHeight * cellHeight2) / 2;
            offsetY = (224 - mapHeight * cellHeight2) / 2;
            break;
        case 8:
            textLines = wrapText(252, 176 - 3 * tileWidth);
            break;
        case 9:
            textLines = wrapText(altKeyMode ? 301 : 300, 176 - 3 * tileWidth);
            break;
        case 10:
            if (cursorCells != null) {
                markerColumn = recordFirst(cursorCells, optionIndex);
                markerRow = recordSecond(cursorCells, optionIndex);
            }
            break;
        case 13:
        case 19:
            menuIndex = 0;

            // Anchors near the bottom: 5 rows of 16 give 208-96-4 = 108.
            mapTop = (208 - (mapHeight + 1) * cellHeight2 - 4);

            offsetY = (208 - (mapHeight + 1) * cellHeight2 - 4);
            break;
        case 14:
            isRedrawPage = true;
            isRedrawList = false;
            dialogueScroll = 0;
            choiceIndex = 0;
            choicesShown = 0;
            break;
        case 15:
            menuIndex = 0;

            // Leaves room for two extra rows: 5 rows of 16 give 224-112 = 112.
            mapTop =
                (224 - (mapHeight + 2) * cellHeight2);

            offsetY =
                (224 - (mapHeight + 2) * cellHeight2);
            break;
        case 16:
            // cellState is not reallocated here, so it must still hold at least one entry from the
            // previous screen.
            cellState[0] = 1;
            textLines = wrapText(bannerText, 176 - 3 * tileWidth);
            textScroll = 0;
            break;
        case 20:
            offsetX = (176 - tileWidth * 8);
            menuIndex = 0;

            mapTop =
                (224 - (mapHeight + 2) * cellHeight2);

            offsetY =
                (224 - (mapHeight + 2) * cellHeight2);
            break;
        case 21:
        {
            // Joins the textGlyphs slice of every questStates entry still at 1. Slice i runs from
            // lineStarts[200+i] to lineStarts[201+i], and the final resize trims the array to
            // the total collected.
            composedText = new short[0];
            int length = 0;
            for (int i = 0; i < questStates.length; i++)
                if (questStates[i] == 1) {
                    short[] slice = copyShorts(textGlyphs,
                        lineStarts[200 + i], 1,
                        lineStarts[201 + i] -
                        lineStarts[200 + i]);
                    composedText = spliceShorts(composedText, slice,
                        composedText.length, 0, slice.length);
                    length += slice.length;
                }
            composedText = resizeShorts(composedText, length);
            composedLines =
                computeLineBreaks(composedText, 0,
                176 - 3 * tileWidth);
            break;
        }
        default:
            break;
        }

        // gameState changes only here, after every case has seen the previous value.
        gameState = nextScreen;
        nextScreen = 300;
        redrawAll();
    }

    private static void chooseMapFile(short newState)
    {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return;
        }
        // Screen 0's map file is named by the map number. Screen 3 without a sprite and screen 1
        // (by menuLayout) use fixed files; the rest look up layoutCodes by screen.
        if (newState == 0) {
            loadMapFile(newState, mapNumber + "");
        } else if ((newState == 3) &&
            (tradeList == 0)) {
            loadMapFile(newState, "i19");
        }
        else if ((newState == 1) && (menuLayout == 0)) {
            loadMapFile(newState, "i21");
        }
        else if ((newState == 1) && (menuLayout == 1)) {
            loadMapFile(newState, "i20");
        }
        else
        {
            loadMapFile(newState, "i" + layoutCodes[newState]);
        }
    }

    private static void loadMapFile(short mapId, String fileName)
    {
        if (integrityKey1 != IntegrityTable.keys[1]) {
            return;
        }

        // Screens 0 and 6 use the alternate cell size and image 5; all others use the tile size
        // and image 4. The cell size is set before the load, so it changes even if the load fails.
        if ((mapId == 0) || (mapId == 6))
        {
            cellWidth2 = altCellWidth;
            cellHeight2 = altCellHeight;
            tileSetId = 5;
        }
        else {
            cellWidth2 = tileWidth;
            cellHeight2 = tileHeight;
            tileSetId = 4;
        }

        // sheetColumns is cells per image row, sheetRows is the number of rows, and sheetCells is the
        // total cell count.
        sheetColumns = getImage(tileSetId).getWidth() / cellWidth2;
        sheetRows = getImage(tileSetId).getHeight() / cellHeight2;
        sheetCells = sheetColumns * sheetRows;
        try
        {
            tileMap =
                loadByteGrid(fileName + ".tmp");
            mapWidth = (short)tileMap.length;
            mapHeight = (short)tileMap[0].length;

            // How far the map extends past 176 wide and past 224 less four tile heights tall;
            // negative when it fits.
            maxCameraX = (mapWidth * cellWidth2 - 176);
            maxCameraY = (mapHeight * cellHeight2 - (224 - tileHeight * 4));

            // Visible columns and rows, counting partly shown cells. With 16-pixel cells that is
            // 175/16+2 = 12 columns and 207/16+2 = 14 rows, capped at the map size.
            viewColumns = 175 / cellWidth2 + 2;
            viewRows = (224 - cellHeight2 - 1) / cellHeight2 + 2;
            if (mapWidth < viewColumns) {
                viewColumns = mapWidth;
            }
            if (mapHeight < viewRows) {
                viewRows = mapHeight;
            }

            // The object scan runs only for maps other than screens 0 and 6.
            if ((mapId != 0) && (mapId != 6))
                scanMapObjects(tileMap);
            return;
        } catch (Exception ex) {
            return;
        }
    }


    private static final void updateViewWindow()
    {
        if(integrityKey7 != IntegrityTable.keys[7]) return;
int line;
int slot;
        int column = cameraX / cellWidth2;
        int row = cameraY / cellHeight2;
        // Each call repaints at most one column and one row, so the camera must move at most one
        // cell per axis between calls for the rings to stay in step.
        if(column != cameraColumn)
        {
            // Column ring buffer: ringHeadColumn is the slot holding the leftmost visible column and
            // wraps within 0..viewColumns-1. Moving left, the head steps back first and the new
            // column goes into the new head slot. Moving right, the old head slot is reused for
            // column + viewColumns - 1 and the head then advances.
            if(column < cameraColumn)
            {
                ringHeadColumn --;
                if(ringHeadColumn < 0)
                    ringHeadColumn = viewColumns - 1;
                line = column;
                slot = ringHeadColumn;
            } else
            {
                line = column + viewColumns - 1;
                slot = ringHeadColumn;
                ringHeadColumn++;
                if(ringHeadColumn >= viewColumns)
                    ringHeadColumn = 0;
            }
            ringColumns[slot] = line;
            // Cells are drawn at slot position slot * cellWidth2, so the picture is held wrapped
            // around the ring head.
            for(int slotRow = 0; slotRow < viewRows; slotRow++)
                drawCellAt(screenGraphics, tileMap, tileSetId, slot * cellWidth2, slotRow * cellHeight2, ringColumns[slot], ringRows[slotRow], sheetColumns, sheetCells, cellWidth2, cellHeight2);

        }
        if(row != cameraRow)
        {
            if(row < cameraRow)
            {
                ringHeadRow --;
                if(ringHeadRow < 0)
                    ringHeadRow = viewRows - 1;
                line = row;
                slot = ringHeadRow;
            } else
            {
                line = row + viewRows - 1;
                slot = ringHeadRow;
                ringHeadRow++;
                if(ringHeadRow >= viewRows)
                    ringHeadRow = 0;
            }
            ringRows[slot] = line;
            for(int slotColumn = 0; slotColumn < viewColumns; slotColumn++)
                drawCellAt(screenGraphics, tileMap, tileSetId, slotColumn * cellWidth2, slot * cellHeight2, ringColumns[slotColumn], ringRows[slot], sheetColumns, sheetCells, cellWidth2, cellHeight2);

        }
        cameraColumn = column;
        cameraRow = row;
        // Randomly switches the animated tiles 46, 47 and 49 and redraws the visible ones
        if((!gameOver || !blocked) && System.currentTimeMillis() - lastTileAnimTime > tileAnimDelay){

            for(int cellColumn = 0; cellColumn < tileMap.length; cellColumn++)
                for(int cellRow = 0; cellRow < tileMap[0].length; cellRow++)
                    if(tileMap[cellColumn][cellRow] == 46 || tileMap[cellColumn][cellRow] == 47 || tileMap[cellColumn][cellRow] == 49){
                        int variant;
                        // Short-circuit means variant is only read after it is assigned. Either
                        // break leaves the rest of this map column untouched for this pass, because it
                        // exits only the inner loop.
                        if(randomUpTo(2) == 0 || (variant = randomUpTo(3)) == 2)
                            break;
                        tileMap[cellColumn][cellRow] = (byte)(46 + variant);
                        int left = cellColumn * cellWidth2;
                        int top = cellRow * cellHeight2;
                        // A position past the map size wraps back once. The result is then made
                        // relative to the anchor stored by redrawRegion.
                        if(left > mapPixelWidth)
                            left -= mapPixelWidth;
                        int screenX = left - anchorTileX * cellWidth2;
                        if(top > mapPixelHeight)
                            top -= mapPixelHeight;
                        int screenY = top - anchorTileY * cellHeight2;
                        // Only cells strictly right of and below the window origin, and within 176
                        // px across and 224 - 2 * cellHeight2 px down, are repainted. Other cells
                        // only change value.
                        if(cellColumn * cellWidth2 > cameraColumn * cellWidth2 && cellColumn * cellWidth2 < 176 + cameraColumn * cellWidth2 && cellRow * cellHeight2 > cameraRow * cellHeight2 && cellRow * cellHeight2 < 224 - 2 * cellHeight2 + cameraRow * cellHeight2)
                            drawCellAt(screenGraphics, tileMap, tileSetId, screenX, screenY, cellColumn, cellRow, sheetColumns, sheetCells, cellWidth2, cellHeight2);
                        // The delay restarts after every changed tile, so the next pass waits a
                        // fresh randomUpTo(10000) milliseconds.
                        lastTileAnimTime = System.currentTimeMillis();
                        tileAnimDelay = randomUpTo(10000);
                    }

        }
    }

    private static final void redrawAll()
    {
        if(integrityKey2 != IntegrityTable.keys[2]) return;
        redrawRegion(new short[] {
  0, 0, (short)(viewColumns - 1), (short)(viewRows - 1)
        });
    }

    private static final void redrawRegion(short region[])
    {
        if(integrityKey0 != IntegrityTable.keys[0]) return;
        // Rebuilds both rings with their heads at slot 0, so slot i holds column cameraColumn + i.
        // region is {firstCol, firstRow, lastCol, lastRow} in view cells, inclusive. Cells outside
        // it get ring entries but are not drawn.
        cameraColumn = cameraX / cellWidth2;
        cameraRow = cameraY / cellHeight2;
        anchorTileX = cameraColumn;
        anchorTileY = cameraRow;
        ringHeadRow = 0;
        ringHeadColumn = 0;
        for(int i = 0; i < viewColumns; i++)
        {
            ringColumns[i] = cameraColumn + i;
            for(int j = 0; j < viewRows; j++)
            {
                ringRows[j] = cameraRow + j;
                if(i >= region[0] && i <= region[2] && j >= region[1] && j <= region[3])
                    drawCellAt(screenGraphics, tileMap, tileSetId, i * cellWidth2, j * cellHeight2, ringColumns[i], ringRows[j], sheetColumns, sheetCells, cellWidth2, cellHeight2);
            }

        }
    }

    private static int readLayerByte(int code, int columns, int cells, int size)
    {
        if(integrityKey1 != IntegrityTable.keys[1]) return 0;
        // Codes below cells are sheet cells with x offset (code % columns) * size, so code = 7,
        // columns = 5, size = 16 gives 32. Higher codes read a table at code - cells, chosen by
        // whether size equals tileWidth.
        return code < cells ? code % columns * size : size != tileWidth ? altExtraTileX[code - cells] : extraTileX[code - cells];
    }

    private static int readLayerShort(int code, int columns, int cells, int size)
    {
        if(integrityKey2 != IntegrityTable.keys[2]) return 0;
        // Row of the same cell is (code / columns) * size, so code 7 in a 5-wide sheet with 16 px
        // cells gives 16.
        return code < cells ? code / columns * size : size != tileHeight ? altExtraTileY[code - cells] : extraTileY[code - cells];
    }

    private static short tileValueAt(byte grid[][], int x, int y)
    {
        if(integrityKey4 != IntegrityTable.keys[4]) return 0;
        try
        {
            // An index one past the last column or row reads the last one. Any other out-of-range
            // access returns 0.
            return unsignedByte(grid[x -  (x <= mapWidth - 1 ? 0 : 1)][y - (y <= mapHeight - 1 ? 0 : 1)]);
        }catch(Exception e)
        {
        return 0;
        }
    }

    private static void drawCellAt(Graphics g,byte grid[][],short image,int x,int y,int column,int row,
    int columns,int cells,int width,int height)
        {
        if(integrityKey4 != IntegrityTable.keys[4]) return;
        renderTile(g,tileValueAt(grid, column, row),image,x,y,columns, cells, width, height);
        // Until edgeHintShown is set, state 0 marks every border cell with sprite 36.
        if(gameState == 0 && !edgeHintShown && (column == 0 || row == 0 || column >= grid.length - 1 || row >= grid[0].length - 1))
            drawSpriteFrame(g,36, x, y, 0, wideClip);
    }

    private static void renderTile(Graphics g,short tile,short image,int x,int y,
    int columns,int cells,int width,int height)
        {
        if(integrityKey5 != IntegrityTable.keys[5]) return;
        try
            {
            // Clip to one cell, then shift the sheet so the chosen tile lands in it.
            g.setClip(x, y, width, height);
            g.drawImage(getImage(image), x - readLayerByte(tile, columns, cells, width), y - readLayerShort(tile, columns, cells, height), 0);
        } catch(Exception e)
            {
            System.out.println("render_tile");
            e.printStackTrace();
        }
    }

    private static void drawMapArea(Graphics g,byte grid[][],short image,int x,
    int y,int columns,int cells, int width,int height)
        {
        if(integrityKey7 != IntegrityTable.keys[7]) return;
        for(int column = 0; column <= grid.length - 1; column++)
            for(int row = 0; row <= grid[0].length - 1; row++)
        drawCellAt(g,grid, image, x + column * width, y + row * height, column, row, columns, cells, width, height);
    }

    private static void scanMapObjects(byte grid[][])
    {
        if(integrityKey7 != IntegrityTable.keys[7]) return;
        scrollBarCells = new byte[8];
        frameBoxes = new byte[0];
        labelBoxes = new byte[0];
        menuBoxes = new byte[0];
        cursorCells = new byte[0];
        // byte counters limit the scan to 127 columns and rows.
        for(byte y = 0; y < mapHeight; y++)
        {
            for(byte x = 0; x < mapWidth; x++)
                if(containsByte(grid[x][y], boxTopLeftCodes))
                {
                    byte endX = x;
                    byte endY;
                    // These walks are unbounded. The map must hold a boxBottomLeftCodes cell below
                    // the start and a boxBottomRightCodes cell to the right of it, or the index runs
                    // off the array.
                    for(endY = y; !containsByte(grid[endX][endY], boxBottomLeftCodes); endY++);
                    for(; !containsByte(grid[endX][endY], boxBottomRightCodes); endX++);
                    // Record layout shared by all these lists: {x0, y0, x1, y1}, 4 bytes each.
                    byte box[] = {
                        x, y, endX, endY
                    };
                    if(grid[x][y] == boxTopLeftCodes[0] || grid[x][y] == boxTopLeftCodes[1] || grid[x][y] == boxTopLeftCodes[2])
                        frameBoxes = spliceBytes(frameBoxes, box, frameBoxes.length, 0, 4);
                    else
                    if(grid[x][y] == boxTopLeftCodes[3] || grid[x][y] == boxTopLeftCodes[4] || grid[x][y] == boxTopLeftCodes[7])
                        labelBoxes = spliceBytes(labelBoxes, box, labelBoxes.length, 0, 4);
                    else
                    if(grid[x][y] == boxTopLeftCodes[5] || grid[x][y] == boxTopLeftCodes[6])
                        menuBoxes = spliceBytes(menuBoxes, box, menuBoxes.length, 0, 4);
                } else
                if(containsByte(grid[x][y], doorCodes))
                {
                    byte cell[] = {
                        x, y, x, y
                    };
                    cursorCells = spliceBytes(cursorCells, cell, cursorCells.length, 0, 4);
                } else
                if(grid[x][y] == scrollBarCodes[0])
                {
                    // (0,0) marks an empty slot, so a marker at cell (0,0) still looks empty. The
                    // first marker fills bytes 0-1, and every later one overwrites 4-5.
                    if(scrollBarCells[0] == 0 && scrollBarCells[1] == 0)
                    {
                        scrollBarCells[0] = x;
                        scrollBarCells[1] = y;
                    } else
                    {
                        scrollBarCells[4] = x;
                        scrollBarCells[5] = y;
                    }
                } else
                if(grid[x][y] == scrollBarCodes[1])
                    if(scrollBarCells[2] == 0 && scrollBarCells[3] == 0)
                    {
                        scrollBarCells[2] = x;
                        scrollBarCells[3] = y;
                    } else
                    {
                        scrollBarCells[6] = x;
                        scrollBarCells[7] = y;
                    }

        }
    }

    /**
     * A negative size returns the input itself. Otherwise a new array is made, truncated or
     * zero-padded.
     */
    private static byte[] resizeBytes(byte array[], int size)
    {
        if(integrityKey7 != IntegrityTable.keys[7]) return null;
        if(size < 0) return array;
        int len = array.length;
        byte resized[] = new byte[size];
        if(len > size)
            System.arraycopy(array, 0, resized, 0, size);
        else
            System.arraycopy(array, 0, resized, 0, len);
    return resized;
    }

    private static short[] resizeShorts(short array[], int size)
    {
        if(integrityKey6 != IntegrityTable.keys[6]) return null;
    if(size < 0) return array;
        int len = array.length;
        short resized[] = new short[size];
        if(len > size)
            System.arraycopy(array, 0, resized, 0, size);
        else
            System.arraycopy(array, 0, resized, 0, len);
    return resized;
    }

    /**
     * Drops record index of size bytes. With 12 bytes and size = 4, removing record 1 moves bytes
     * 8-11 to 4-7 and leaves 8 bytes.
     */
    private static byte[] removeByteRecord(byte array[], int index, int size)
    {
        if(integrityKey6 != IntegrityTable.keys[6]) return null;
        int len = array.length;
        if(index < 0 || index > len - 1)
            return array;
        byte result[] = resizeBytes(array, len - size);
        System.arraycopy(array, (index + 1) * size, result, index * size, len - (index + 1) * size);
    return result;
    }

    private static byte[] copyBytes(byte array[], int offset, int count, int size)
    {
        if(integrityKey6 != IntegrityTable.keys[6]) return null;
        byte copy[] = new byte[count * size];
        System.arraycopy(array, offset, copy, 0, count * size);
    return copy;
    }

    private static short[] copyShorts(short array[], int offset, int count, int size)
    {
        if(integrityKey6 != IntegrityTable.keys[6]) return null;
        short copy[] = new short[count * size];
        System.arraycopy(array, offset, copy, 0, count * size);
    return copy;
    }

    /**
     * Replaces count records of size bytes at offset with insert. count = 0 inserts, and an empty
     * insert deletes. Inserting 2 bytes at 4 into 10 bytes gives 12, with old bytes 4-9 now at
     * 6-11. The resize keeps the prefix, and the tail is then copied from the original.
     */
    private static byte[] spliceBytes(byte array[], byte insert[], int offset, int count, int size)
    {
        if(integrityKey5 != IntegrityTable.keys[5]) return null;
        int len = insert.length;
        byte result[] = resizeBytes(array, array.length - size * count + len);
        System.arraycopy(insert, 0, result, offset, len);
        System.arraycopy(array, offset + count * size, result, offset + len, array.length - (offset + count * size));
    return result;
    }

    private static short[] spliceShorts(short array[], short insert[], int offset, int count, int size)
    {
        if(integrityKey0 != IntegrityTable.keys[0]) return null;
        int len = insert.length;
        short result[] = resizeShorts(array, array.length - size * count + len);
        System.arraycopy(insert, 0, result, offset, len);
        System.arraycopy(array, offset + count * size, result, offset + len, array.length - (offset + count * size));
    return result;
    }

    /**
     * Adds each pair of the source's list to the same list of the target. A matching id whose
     * amount is below 120 absorbs the new amount, capped at 120 (100 + 50 gives 120). Otherwise a
     * new pair is appended at the end of the target's list, but list 0 only grows while
     * getContentCount(target) is under 5. Source pairs are left in place.
     */
    private static void mergeItemStacks(short target, short source, int list)
    {
        if(integrityKey0 != IntegrityTable.keys[0]) return;
        for(int pair = 0; pair < entityTable[source * 13 + list * 2 + 1]; pair++)
        {
            boolean merged = false;
            // from is re-read from entityTable on every pass because an insert before the source
            // list moves it.
            int from = entityTable[source * 13 + list * 2] + pair * 2;
            for(int stack = 0; stack < entityTable[target * 13 + list * 2 + 1]; stack++)
                if(entityContents[entityTable[target * 13 + list * 2] + stack * 2] == entityContents[from] && entityContents[entityTable[target * 13 + list * 2] + stack * 2 + 1] < 120)
                {
                    int sum = entityContents[entityTable[target * 13 + list * 2] + stack * 2 + 1] + entityContents[from + 1];
                    entityContents[entityTable[target * 13 + list * 2] + stack * 2 + 1] = (byte)(sum < 120 ? sum : 120);
                    merged = true;
                    break;
                }

            if(!merged)
                if(list != 0 || getContentCount(target) < 5)
                {
                    byte copied[] = copyBytes(entityContents, from, 1, 2);
                    entityContents = spliceBytes(entityContents, copied, entityTable[target * 13 + list * 2] + entityTable[target * 13 + 1 + list * 2] * 2, 0, 2);
                    shiftEntryOffsets(target, copied.length, list);
                } else
                {
                    break;
                }
            if(from == 3 && list == 1)
                entityTable[9] = 45;
        }

        if(list == 0 && entityTable[24] != 26)
            entityTable[24] = 26;
    }

    private static void removeItemKind(int kind, int count, int list)
    {
        if(integrityKey4 != IntegrityTable.keys[4]) return;
        for(int pair = 0; pair < entityTable[playerEntity * 13 + 2 * list + 1]; pair++)
        {
            int at = pair * 2 + entityTable[playerEntity * 13 + 2 * list];
            if(entityContents[at] == kind)
            {
                byte none[] = new byte[0];
                entityContents = spliceBytes(entityContents, none, at, count, 2);
                shiftEntryOffsets(playerEntity, -count * 2, list);
            }
            if(kind == 3 && list == 1)
                entityTable[9] = 30;
        }

    }

    private static void removeItemAt(int offset, int count)
    {
        if(integrityKey1 != IntegrityTable.keys[1]) return;
        if(offset >= entityTable[playerEntity * 13] && offset < entityTable[playerEntity * 13] + getContentCount(playerEntity) * 2)
        {
            byte none[] = new byte[0];
            entityContents = spliceBytes(entityContents, none, offset, count, 2);
            shiftEntryOffsets(playerEntity, -count * 2, 0);
        }
    }

    /**
     * entityTable holds 13 shorts per entity. Lists 0, 1 and 2 start at +0, +2 and +4, as byte
     * offsets into entityContents, with their pair counts at +1, +3 and +5. delta is in bytes: the
     * count changes by delta / 2, and later lists of this entity and all lists of later entities
     * move by delta. Inserting one pair (delta = 2) into list 0 of entity 3 adds 1 to its count,
     * adds 2 to its +2 and +4 starts, and adds 2 to every start from entity 4 on.
     */
    private static void shiftEntryOffsets(int entity, int delta, int list)
    {
        if(integrityKey4 != IntegrityTable.keys[4]) return;
        entityTable[entity * 13 + 1 + list * 2] += delta / 2;
        if(list < 1)
            entityTable[entity * 13 + 2] += delta;
        if(list < 2)
            entityTable[entity * 13 + 4] += delta;
        for(int later = entity + 1; later < entityTable.length / 13; later++)
        {
            entityTable[later * 13] += delta;
            entityTable[later * 13 + 2] += delta;
            entityTable[later * 13 + 4] += delta;
        }

    }

    private static byte recordFirst(byte records[], int index)
    {
        if(integrityKey0 != IntegrityTable.keys[0]) return 0;
        return records[index * 4];
    }

    private static byte recordSecond(byte records[], int index)
    {
        if(integrityKey6 != IntegrityTable.keys[6]) return 0;
        return records[index * 4 + 1];
    }

    private static byte recordThird(byte records[], int index)
    {
        if(integrityKey6 != IntegrityTable.keys[6]) return 0;
        return records[index * 4 + 2];
    }

    private static byte recordFourth(byte records[], int index)
    {
        if(integrityKey2 != IntegrityTable.keys[2]) return 0;
        return records[index * 4 + 3];
    }

    private static byte recordSpan(byte records[], int index)
    {
        if(integrityKey1 != IntegrityTable.keys[1]) return 0;
        // Inclusive row count: y0 = 3 and y1 = 5 gives 3.
        return (byte)(records[index * 4 + 3] - records[index * 4 + 1] + 1);
    }

    private static byte[][] buildWalkMask(byte grid[][], int mode)
    {
        if(integrityKey2 != IntegrityTable.keys[2]) return null;
        byte mask[][] = new byte[mapWidth][mapHeight];
        for(byte y = 0; y < mapHeight; y++)
        {
            for(byte x = 0; x < mapWidth; x++)
            {
                // 100 marks a walkable cell and 0 a blocked one. Type 5 cells block unless
                // cheatMode is on and the mode is not 6.
                mask[x][y] = (byte)(tileKinds[unsignedByte(grid[x][y])] != 5 || cheatMode && mode != 6 ? 100 : 0);
                if(mask[x][y] != 0)
                    if(mode == 0)
                    {
                        // Mode 0: a cell where findEntityIndex gives anything but 100 blocks.
                        if(findEntityIndex((short)x, (short)y) != 100)
                            mask[x][y] = 0;
                    } else
                    if(mode == 6)
                    {
                        for(int slot = 0; slot < unitOrder.length; slot++)
                        {
                            byte unit = unitOrder[slot];
                            // Mode 6: a cell holding a unitOrder entry whose second
                            // unitStats value is positive blocks.
                            if(x == unitCells[unit * 2] && y == unitCells[unit * 2 + 1] && unitStats[unit * 2 + 1] > 0)
                                mask[x][y] = 0;
                        }

                    }
            }

        }

    return mask;
    }

    private static final void followPlayerView()
    {
        if(integrityKey2 != IntegrityTable.keys[2]) return;
        // Runs only while gameOver or blocked is set.
        if(!gameOver && !blocked)
            return;
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        // Each axis takes at most one moveStep per call to keep the target between the margins,
        // which are rounded down to whole cells. With cellWidth2 = 16 and viewColumns = 12, the
        // first margin is 16 * 11 / 2 = 88, rounded to 80.
        if(cameraX > 0 && targetX - cameraX < cellWidth2 * (viewColumns - 1) / 2 / cellWidth2 * cellWidth2)
            cameraX -= moveStep;
        else
        if(cameraX < maxCameraX && targetX - cameraX > (88 + 2 * cellWidth2) / cellWidth2 * cellWidth2)
            cameraX += moveStep;
        else
        if(cameraX > 0 && targetX - cameraX < (88 - 2 * cellWidth2) / cellWidth2 * cellWidth2)
            cameraX -= moveStep;
        if(cameraY > 0 && targetY - cameraY < cellHeight2 * (viewRows - 1) / 2 / cellHeight2 * cellHeight2)
            cameraY -= moveStep;
        else
        if(cameraY < maxCameraY && targetY - cameraY > (112 + 2 * cellHeight2) / cellHeight2 * cellHeight2)
            cameraY += moveStep;
        else
        if(cameraY > 0 && targetY - cameraY < (112 - 2 * cellHeight2) / cellHeight2 * cellHeight2)
            cameraY -= moveStep;
        // Once a call leaves the camera unmoved while blocked, the camera snaps to the cell grid,
        // blocked is cleared, and the cursor is put on the player's cell relative to the view.
        if(lastCameraX == cameraX && lastCameraY == cameraY && blocked)
        {
            cameraX = cameraX / cellWidth2 * cellWidth2;
            cameraY = cameraY / cellHeight2 * cellHeight2;
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            blocked = false;
            cursorX2 = getEntityX(playerIndex) - cameraX / cellWidth2;
            cursorRow2 = getEntityY(playerIndex) - cameraY / cellHeight2;
        }
    }

    private static final void moveView(int dx, int dy)
    {
        if(integrityKey5 != IntegrityTable.keys[5]) return;
        // An axis whose move would leave 0..maxCameraX or 0..maxCameraY does not move at all, with
        // no clamping: cameraX = 10 with dx = -16 stays 10.
        if(cameraX + dx >= 0 && cameraX + dx <= maxCameraX)
            cameraX += dx;
        if(cameraY + dy >= 0 && cameraY + dy <= maxCameraY)
            cameraY += dy;
    }

    private static final void moveMenuSelection()
    {
        if(integrityKey0 != IntegrityTable.keys[0]) return;
        // Index of the last item record. menuBoxes must hold at least one record, or the reads
        // below go out of range.
        int last = menuBoxes.length / 4 - 1;
        if(pendingKey == 1)
        {
            if(menuIndex > 0)
                menuIndex --;
            else
                menuIndex = last;
        } else
        if(pendingKey == 6)
        {
            if(menuIndex < last)
                menuIndex++;
            else
                menuIndex = 0;
        }
        // The key is consumed so one press moves the selection once.
        pendingKey = 0;
        markerColumn = recordThird(menuBoxes, menuIndex);
        markerRow = recordFourth(menuBoxes, menuIndex);
    }

    private static final void processMoveInput()
    {
        if(integrityKey4 != IntegrityTable.keys[4]) return;
        // Presses repeat at most every 500 ms unless inputEnabled lets one through, and it is
        // cleared right away.
        if(pendingKey == 0 || System.currentTimeMillis() - lastMoveKeyTime < 500L && !inputEnabled)
            return;
        inputEnabled = false;
        switch(pendingKey)
        {
        default:
            return;

        case 5:
            // Outside state 6 the cursor stops one column and two rows short of the view edge. At
            // the limit the view scrolls one cell instead and the cursor stays put.
            if(cursorX2 < (gameState != 6 ? viewColumns - 2 : viewColumns - 1))
                cursorX2++;
            else
            if(cameraX < maxCameraX)
            {
                moveView(cellWidth2, 0);
                isMusicOn = true;
            }
            break;

        case 6:
            if(cursorRow2 < (gameState != 6 ? viewRows - 3 : viewRows - 1))
                cursorRow2++;
            else
            if(cameraY < maxCameraY)
            {
                moveView(0, cellHeight2);
                isMusicOn = true;
            }
            break;

        case 1:
            if(cursorRow2 > 0)
                cursorRow2--;
            else
            if(cameraY > 0)
            {
                moveView(0, -cellHeight2);
                isMusicOn = true;
            }
            break;

        case 2:
            if(cursorX2 > 0)
                cursorX2--;
            else
            if(cameraX > 0)
            {
                moveView(-cellWidth2, 0);
                isMusicOn = true;
            }
            break;
        }
    }

    // Flood fill from (fromX, fromY) outwards, one distance ring per pass, until (toX, toY) is reached.
    // Returns the distance at which the target was reached, or 0 if the fill stopped growing first.
    private static byte computeDistance(byte[][] grid, byte toX, byte toY, byte fromX, byte fromY) {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return 0;
        } else {
            // Only cells holding a value above the current level are filled, so 0 is never entered
            // and open cells must start above every level reached.
            grid[toX][toY] = 99;
            // When both cells are the same, this overwrites the 99, so no target exists. The fill
            // then runs until it stops growing and leaves a full distance map, which
            // computeMoveRange relies on.
            grid[fromX][fromY] = 1;
            byte level = 1;
            boolean found = false;
            if (pathMarks != null) {
                // The cell named by the first two entries of pathMarks is forced to 0, so no path
                // passes through it.
                grid[pathMarks[0]][pathMarks[1]] = 0;
            }

            for (byte pass = 0; pass < grid.length * grid[0].length; ++pass) {
                boolean grew = false;

                scan:
                for (byte col = 0; col < grid[0].length; ++col) {
                    for (byte row = 0; row < grid.length; ++row) {
                        // Cells written in this pass get level + 1 and are not expanded until the
                        // next pass, so each pass grows exactly one ring.
                        if (grid[row][col] == level) {
                            if (row < grid.length - 1 && grid[row + 1][col] > level) {
                                if (grid[row + 1][col] == 99) {
                                    found = true;
                                    break scan;
                                }

                                grid[row + 1][col] = (byte)(level + 1);
                                grew = true;
                            }

                            if (row > 0 && grid[row - 1][col] > level) {
                                if (grid[row - 1][col] == 99) {
                                    found = true;
                                    break scan;
                                }

                                grid[row - 1][col] = (byte)(level + 1);
                                grew = true;
                            }

                            if (col < grid[0].length - 1 && grid[row][col + 1] > level) {
                                if (grid[row][col + 1] == 99) {
                                    found = true;
                                    break scan;
                                }

                                grid[row][col + 1] = (byte)(level + 1);
                                grew = true;
                            }

                            if (col > 0 && grid[row][col - 1] > level) {
                                if (grid[row][col - 1] == 99) {
                                    found = true;
                                    break scan;
                                }

                                grid[row][col - 1] = (byte)(level + 1);
                                grew = true;
                            }
                        }
                    }
                }

                if (found) {
                    // The returned level is the value of the cell beside the target, which equals
                    // the step count from source to target. A target adjacent to the source gives
                    // 1.
                    return level;
                }

                if (!grew) {
                    return 0;
                }

                ++level;
            }

            return level;
        }
    }

    // Returns the path from the start cell to the goal cell as x,y byte pairs, or null if there is none.
    private static byte[] findPath(byte[][] tiles, byte[][] distances, byte startX, byte startY, byte goalX, byte goalY) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return null;
        } else if (tileKinds[unsignedByte(tiles[goalX][goalY])] == 5 || goalX == startX && goalY == startY) {
            if (gameState == 0 && (goalX != startX || goalY != startY)) {
                showMessage((short)291, (short)0, true);
            }

            return null;
        } else if (Math.abs(startX - goalX) == 1 && startY == goalY || Math.abs(startY - goalY) == 1 && startX == goalX) {
            return new byte[]{goalX, goalY};
        } else {
            byte length;
            // The fill starts at the goal and stops at the start, so values fall by one per step
            // from the start toward the goal. Length is capped at 63 so the path holds at most 126
            // bytes and every index fits the byte counter.
            if ((length = computeDistance(distances, startX, startY, goalX, goalY)) != 0 && length <= 63) {
                short x;
                short y;
                // The first step must be a neighbour of the start holding length. If none does, no
                // path is returned.
                if (startX < distances.length - 1 && distances[startX + 1][startY] == length) {
                    x = (short)(startX + 1);
                    y = (short)startY;
                } else if (startX > 0 && distances[startX - 1][startY] == length) {
                    x = (short)(startX - 1);
                    y = (short)startY;
                } else if (startY < distances[0].length - 1 && distances[startX][startY + 1] == length) {
                    x = (short)startX;
                    y = (short)(startY + 1);
                } else {
                    if (startY <= 0 || distances[startX][startY - 1] != length) {
                        return null;
                    }

                    x = (short)startX;
                    y = (short)(startY - 1);
                }

                byte[] path;
                (path = new byte[length * 2])[0] = (byte)x;
                byte index = 2;
                path[1] = (byte)y;

                // Walk down the distance values, avoiding blocked tiles where another step is possible
                while (length-- > 2) {
                    boolean free = false;
                    int direction = 0;
                    // Candidates are checked +x, -x, +y, -y. A later match replaces the choice
                    // only while there is none yet or its tile is in solidTiles, and -y is taken
                    // without a tile check. If nothing matches, direction stays 0 and the current
                    // cell is written again.
                    if (x < distances.length - 1 && distances[x + 1][y] == length) {
                        direction = 1;
                        free = !containsShort(tiles[x + 1][y], solidTiles);
                    }

                    if (x > 0 && distances[x - 1][y] == length && !free) {
                        direction = 2;
                        free = !containsShort(tiles[x - 1][y], solidTiles);
                    }

                    if (y < distances[0].length - 1 && distances[x][y + 1] == length && !free) {
                        direction = 3;
                        free = !containsShort(tiles[x][y + 1], solidTiles);
                    }

                    if (y > 0 && distances[x][y - 1] == length && !free) {
                        direction = 4;
                    }

                    if (direction == 1) {
                        ++x;
                    }

                    if (direction == 2) {
                        --x;
                    }

                    if (direction == 3) {
                        ++y;
                    }

                    if (direction == 4) {
                        --y;
                    }

                    path[index++] = (byte)x;
                    path[index++] = (byte)y;
                }

                path[index++] = goalX;
                path[index] = goalY;
                return path;
            } else {
                if (gameState == 0) {
                    // Reached when no route exists or it is longer than 63 steps. gameState is 0
                    // here, so this passes 0.
                    showMessage((short)292, gameState, true);
                }

                return null;
            }
        }
    }

    /**
     * Moves unit unitId along movePath one tile at a time. While gameOver is false it tries to
     * start a move toward unit 0's cell; while true it steps targetX and targetY and handles
     * arrival. entityTable rows are 13 shorts: fields 6 and 7 hold the cell, 8 the step count, 11 a
     * script id and 12 the map number.
     */
    private static void updateMovement(short unitId) {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return;
        } else {
            byte tileW = (byte)altCellWidth;
            byte tileH = (byte)altCellHeight;
            if (!gameOver) {
                if (blocked) {
                    return;
                }

                if (unitId != 0 && getStepLimit(unitId) != 0) {
                    movePath = findPath(tileMap, walkMask, (byte)entityTable[unitId * 13 + 6], (byte)entityTable[unitId * 13 + 7], (byte)entityTable[6], (byte)entityTable[7]);
                    // A path is accepted only if its cell count is within the unit's
                    // getStepLimit value. Otherwise it is dropped and nextMapUnit runs.
                    if (movePath != null && movePath.length / 2 <= getStepLimit(unitId)) {
                        gameOver = true;
                        cellState[playerIndex] = 1;
                    } else {
                        movePath = null;
                        nextMapUnit();
                    }
                }

            } else {
                int steps = getStepsTaken(unitId);
                // Stepping happens only while the target point lies within 0..176 by 0..224 of the
                // camera. Outside that area nothing advances, including the step count.
                if (targetX - cameraX >= 0 && targetX - cameraX <= 176 && targetY - cameraY >= 0 && targetY - cameraY <= 224) {
                    if (movePath != null) {
                        // pathStep is the byte offset of the next x,y pair in movePath, so a
                        // value past length - 2 means the last pair has been consumed.
                        if (pathStep > movePath.length - 2) {
                            pathStep = 0;
                            movePath = null;
                            gameOver = false;
                            cellState[playerIndex] = 0;
                            stepsChanged = true;
                            // Leaving the map at an edge moves to the neighbouring screen
                            if ((targetX + cameraX) / tileW <= 0) {
                                targetX = (short)((tileMap.length - 2) * tileW);
                                // Horizontal neighbours differ by 1 in pendingMap and vertical
                                // ones by 4. The unit is placed one tile in from the opposite
                                // edge.
                                pendingMap = (short)((byte)(mapNumber - 1));
                            } else if (cameraX == maxCameraX && targetX >= (tileMap.length - 1) * tileW) {
                                targetX = (short)tileW;
                                pendingMap = (short)((byte)(mapNumber + 1));
                            } else if ((targetY + cameraY) / tileH <= 0) {
                                targetY = (short)((tileMap[0].length - 2) * tileH);
                                pendingMap = (short)((byte)(mapNumber - 4));
                            } else if (cameraY == maxCameraY && targetY >= (tileMap[0].length - 1) * tileH) {
                                targetY = (short)tileH;
                                pendingMap = (short)((byte)(mapNumber + 4));
                            }

                            entityTable[unitId * 13 + 6] = (short)((byte)(targetX / tileW));
                            entityTable[unitId * 13 + 7] = (short)((byte)(targetY / tileH));
                            cursorX2 = (targetX - cameraX) / tileW;
                            cursorRow2 = (targetY - cameraY) / tileH;
                            walkMask = buildWalkMask(tileMap, 0);
                            sortCellFlags();
                            return;
                        }

                        // This runs on every frame spent on the final segment, before moving onto
                        // it. The unit therefore stops one tile short of a last cell held by
                        // another unit or a tile of kind 1.
                        if (pathStep == movePath.length - 2) {
                            for (int i = 0; i <= cellFlags.length - 1; ++i) {
                                short other;
                                if ((other = cellFlags[i]) != -1 && other != unitId && movePath[pathStep] == getEntityX(other) && movePath[pathStep + 1] == getEntityY(other)) {
                                    pathStep = 0;
                                    movePath = null;
                                    entityTable[unitId * 13 + 6] = (short)((byte)(targetX / tileW));
                                    entityTable[unitId * 13 + 7] = (short)((byte)(targetY / tileH));
                                    gameOver = false;
                                    cellState[playerIndex] = 0;
                                    cursorX2 = (targetX - cameraX) / tileW;
                                    cursorRow2 = (targetY - cameraY) / tileH;
                                    // For a unit other than 0, the mover goes into otherEntity and
                                    // the unit it met into playerEntity. For unit 0 the roles are
                                    // reversed. nextScript always comes from otherEntity's field 11.
                                    if (unitId != 0) {
                                        otherEntity = unitId;

                                        for (int j = 0; j < cellFlags.length; ++j) {
                                            if (cellFlags[j] == unitId) {
                                                otherSlot = (short)j;
                                                break;
                                            }
                                        }

                                        playerEntity = other;
                                    } else {
                                        playerEntity = unitId;
                                        otherEntity = other;
                                        otherSlot = (short)i;
                                    }

                                    nextScript = entityTable[otherEntity * 13 + 11];
                                    return;
                                }
                            }

                            if (tileKinds[unsignedByte(tileMap[movePath[pathStep]][movePath[pathStep + 1]])] == 1) {
                                pathStep = 0;
                                movePath = null;
                                entityTable[unitId * 13 + 6] = (short)((byte)(targetX / tileW));
                                entityTable[unitId * 13 + 7] = (short)((byte)(targetY / tileH));
                                gameOver = false;
                                cellState[playerIndex] = 0;
                                cursorX2 = (targetX - cameraX) / tileW;
                                cursorRow2 = (targetY - cameraY) / tileH;
                                showMessage((short)(192 + randomUpTo(5)), (short)0, true);
                                return;
                            }
                        }

                        targetX = stepTowardTile(targetX, movePath[pathStep], tileW);
                        targetY = stepTowardTile(targetY, movePath[pathStep + 1], tileH);
                        // A pair is consumed only when both axes land exactly on the tile, and
                        // only then does the step count grow.
                        if (targetX == movePath[pathStep] * tileW && targetY == movePath[pathStep + 1] * tileH) {
                            pathStep += 2;
                            ++steps;
                        }
                    }

                    // The step count is stored through a byte, so values above 127 wrap.
                    entityTable[unitId * 13 + 8] = (short)((byte)steps);
                }
            }
        }
    }

    /**
     * Runs one frame of unit activeUnit's turn on the battle grid. It steps the unit along movePath
     * in pixels and attacks when the path ends beside another unit. When playerIndex equals
     * otherEntity, it instead starts a ranged attack or a new path.
     */
    private static void updateBattleTurn() {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return;
        } else {
            if (movePath != null) {
                short target;
                // A findUnitAt result below 100 that is not activeUnit is taken as the unit on
                // the last cell. The mover stops short and attacks it in melee.
                if (pathStep == movePath.length - 2 && (target = findUnitAt(playerIndex, movePath[pathStep], movePath[pathStep + 1])) < 100 && target != activeUnit) {
                    pathStep = 0;
                    movePath = null;
                    gameOver = false;
                    cellState[activeUnit] = 0;
                    unitCells[activeUnit * 2] = (byte)(pixelX / altCellWidth);
                    unitCells[activeUnit * 2 + 1] = (byte)(pixelY / altCellHeight);
                    applyDamage(activeUnit, target, false);
                    return;
                }

                if (pathStep > movePath.length - 2) {
                    pathStep = 0;
                    movePath = null;
                    gameOver = false;
                    cellState[activeUnit] = 0;
                    unitCells[activeUnit * 2] = (byte)(pixelX / altCellWidth);
                    unitCells[activeUnit * 2 + 1] = (byte)(pixelY / altCellHeight);
                    nextBattleUnit();
                    sortUnitOrder();
                    computeMoveRange();
                    return;
                }

                pixelX = stepTowardTile(pixelX, movePath[pathStep], altCellWidth);
                pixelY = stepTowardTile(pixelY, movePath[pathStep + 1], altCellHeight);
                if (pixelX == movePath[pathStep] * altCellWidth && pixelY == movePath[pathStep + 1] * altCellHeight) {
                    pathStep += 2;
                    return;
                }
            } else if (playerIndex == otherEntity && unitStats[activeUnit * 2 + 1] > 0 && attackTarget == 100) {
                short unitType = unitStats[activeUnit * 2];
                if (cellState[activeUnit] != 0) {
                    return;
                }

                // Units whose type field 4 is positive attack from range instead of moving.
                if (unitTypes[unitType * unitTypeSize + 4] > 0) {
                    attackTarget = pickNextUnit();
                    isAttacking = true;
                    cellState[activeUnit] = 2;
                    EffectPlayer.play(5);
                    return;
                }

                walkMaskStale = true;
                findPathToNearest(activeUnit);
                if (movePath != null) {
                    int maxLength;
                    // The path is cut to the type's move range at two bytes per cell, so a range
                    // of 3 keeps 6 bytes.
                    if ((maxLength = unitTypes[unitType * unitTypeSize + 6] * 2) < movePath.length) {
                        movePath = resizeBytes(movePath, maxLength);
                    }

                    gameOver = true;
                    cellState[activeUnit] = 1;
                    return;
                }

                // With no reachable target, the turn ends without moving.
                nextBattleUnit();
                computeMoveRange();
            }

        }
    }

    /**
     * Looks only at indices below getContentCount(playerEntity), the side setupBattle places first.
     * Returns the first living unit whose type field 4 is positive. Otherwise it returns the
     * living unit with the most hit points, earliest on ties, or 100 if none is alive.
     */
    private static short pickNextUnit() {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return 0;
        } else {
            short best = 100;
            short bestValue = 0;

            for (short i = 0; i < getContentCount(playerEntity); ++i) {
                if (unitStats[i * 2 + 1] > 0) {
                    // Field 4 is a byte, so doubling it cannot overflow and the test equals field
                    // 4 > 0.
                    if (unitTypes[unitStats[i * 2] * unitTypeSize + 4] * 2 > 0) {
                        return i;
                    }

                    if (bestValue < unitStats[i * 2 + 1]) {
                        bestValue = unitStats[i * 2 + 1];
                        best = i;
                    }
                }
            }

            return best;
        }
    }

    private static void findPathToNearest(short unit) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return;
        } else {
            short count = getContentCount(playerEntity);
            short shortest = 127;
            short nearest = -100;
            movePath = null;

            for (int i = 0; i < count; ++i) {
                if (unitStats[i * 2 + 1] > 0) {
                    // The mask is rebuilt before each search because computeDistance overwrites
                    // it.
                    walkMask = buildWalkMask(tileMap, 6);
                    movePath = findPath(tileMap, walkMask, unitCells[unit * 2], unitCells[unit * 2 + 1], unitCells[i * 2], unitCells[i * 2 + 1]);
                    short length;
                    if (movePath != null && (length = (short)(movePath.length / 2)) < shortest) {
                        shortest = length;
                        nearest = (short)i;
                    }
                }
            }

            // findPath only returns routes of at most 63 steps, so any route sets nearest; -100
            // therefore means every search failed and movePath is already null. When nearest is
            // count - 1, it was also the last unit searched, so movePath already holds its path.
            if (nearest != count - 1 && nearest != -100) {
                walkMask = buildWalkMask(tileMap, 6);
                movePath = findPath(tileMap, walkMask, unitCells[unit * 2], unitCells[unit * 2 + 1], unitCells[nearest * 2], unitCells[nearest * 2 + 1]);
            }

        }
    }

    /**
     * Ranged damage is field 4 × rangedMul. Melee damage is field 3 × attackMul, plus 50 when a
     * unit with field 4 zero hits one with field 4 nonzero. The defender's field 5 × defenseMul is
     * then subtracted, with a floor of 1.
     */
    private static void applyDamage(short attacker, short defender, boolean ranged) {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return;
        } else {
            byte attackMul = 1;
            byte rangedMul = 1;
            byte defenseMul = 1;
            // Attackers below getContentCount(playerEntity) get meleeMultiplier and rangedMultiplier.
            // For other attackers, the defense term is scaled by defenseMultiplier instead.
            if (attacker < getContentCount(playerEntity)) {
                attackMul = meleeMultiplier;
                rangedMul = rangedMultiplier;
            } else {
                defenseMul = defenseMultiplier;
            }

            short attackerType = unitStats[attacker * 2];
            short defenderType = unitStats[defender * 2];
            int damage;
            if ((damage = (ranged ? unitTypes[attackerType * unitTypeSize + 4] * rangedMul : unitTypes[attackerType * unitTypeSize + 3] * attackMul + (unitTypes[attackerType * unitTypeSize + 4] == 0 && unitTypes[defenderType * unitTypeSize + 4] != 0 ? 50 : 0)) - unitTypes[defenderType * unitTypeSize + 5] * defenseMul) < 1) {
                damage = 1;
            }

            // Hit points are member count × type field 2 (see setupBattle), so attacker hp / field 2
            // is the number of whole members left, each dealing the full damage. Example: field 2
            // = 10, attacker hp 35, damage 19 gives 3 × 19 = 57 lost. Field 2 must not be 0.
            unitStats[defender * 2 + 1] = (short)(unitStats[defender * 2 + 1] - unitStats[attacker * 2 + 1] / unitTypes[attackerType * unitTypeSize + 2] * damage);
            if (unitStats[defender * 2 + 1] < 0) {
                unitStats[defender * 2 + 1] = 0;
            }

            if (!ranged) {
                cellState[attacker] = 2;
            }

            // cellState 3 marks a surviving defender and 4 one brought to 0.
            if (unitStats[defender * 2 + 1] > 0) {
                cellState[defender] = 3;
            } else {
                cellState[defender] = 4;
            }

            activeSlot = defender;
            // Setting attackTarget to the defender marks a target as pending for updateBattleTurn.
            attackTarget = defender;
            lastAttacker = attacker;
            if (!ranged) {
                EffectPlayer.play(1);
            }

        }
    }

    /**
     * Unit 0 is always first, followed by every entityTable row from 1 whose field 12 equals
     * mapNumber. Ids are stored as bytes, and more than 99 matches overrun the 100-entry buffer.
     * cellFlags and cellTypes end up as separate arrays holding the same ids.
     */
    private static void buildUnitList() {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return;
        } else {
            playerIndex = 0;
            int count = 0;
            cellFlags = new byte[100];
            cellFlags[0] = (byte)playerIndex;
            ++count;

            for (int i = 1; i < entityTable.length / 13; ++i) {
                if (entityTable[i * 13 + 12] == mapNumber) {
                    cellFlags[count] = (byte)i;
                    ++count;
                }
            }

            cellFlags = resizeBytes(cellFlags, count);
            cellTypes = new byte[count];
            System.arraycopy(cellFlags, 0, cellTypes, 0, count);
        }
    }

    /**
     * Sets the battle multipliers from entityTable[3] byte pairs in entityContents starting at
     * entityTable[2], then lays out both sides. playerEntity's units come first and otherEntity's
     * after, each with a type and hp = count × type field 2. Any exception ends the setup where it
     * occurs without being reported.
     */
    private static void setupBattle() {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return;
        } else {
            try {
                meleeMultiplier = 1;
                rangedMultiplier = 1;
                defenseMultiplier = 1;

                for (int i = 0; i < entityTable[3]; ++i) {
                    // Codes 10 and 6 double meleeMultiplier, 5 doubles rangedMultiplier, and 8 and 6
                    // double defenseMultiplier. Repeats compound, so two 10s give 4.
                    if (entityContents[i * 2 + entityTable[2]] == 10) {
                        meleeMultiplier *= 2;
                    }

                    if (entityContents[i * 2 + entityTable[2]] == 5) {
                        rangedMultiplier *= 2;
                    }

                    if (entityContents[i * 2 + entityTable[2]] == 8) {
                        defenseMultiplier *= 2;
                    }

                    if (entityContents[i * 2 + entityTable[2]] == 6) {
                        meleeMultiplier *= 2;
                        defenseMultiplier *= 2;
                    }
                }

                short memberOffset = getContentOffset(playerEntity);
                short memberCount = getContentCount(playerEntity);
                short enemyOffset = getContentOffset(otherEntity);
                unitOrder = new byte[memberCount + getContentCount(otherEntity)];
                unitsOnField = new byte[memberCount + getContentCount(otherEntity)];
                unitCells = new byte[unitOrder.length * 2];
                unitStats = new short[unitOrder.length * 2];

                for (int i = 0; i <= unitOrder.length - 1; ++i) {
                    unitOrder[i] = (byte)i;
                    unitsOnField[i] = (byte)i;
                    int index = i * 2;
                    if (i < memberCount) {
                        // The first side stands in column 0 from row 1 down. The second stands in
                        // column (176 - altCellWidth) / altCellWidth, for example 10 when
                        // altCellWidth is 16.
                        unitCells[index] = 0;
                        unitCells[index + 1] = (byte)(i + 1);
                        short type = entityContents[index + memberOffset];
                        unitStats[index] = type;
                        unitStats[index + 1] = (short)(entityContents[index + 1 + memberOffset] * unitTypes[type * unitTypeSize + 2]);
                    } else {
                        unitCells[index] = (byte)((176 - altCellWidth) / altCellWidth);
                        unitCells[index + 1] = (byte)(i - memberCount + 1);
                        short type = entityContents[(i - memberCount) * 2 + enemyOffset];
                        unitStats[index] = type;
                        unitStats[index + 1] = (short)(entityContents[(i - memberCount) * 2 + 1 + enemyOffset] * unitTypes[type * unitTypeSize + 2]);
                    }
                }
            } catch (Exception ignored) {
            }

        }
    }

    // Marks every cell within the current unit's move range with 100 and all others with 0.
    private static void computeMoveRange() {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return;
        } else {
            walkMask = buildWalkMask(tileMap, 6);
            byte startX = unitCells[activeUnit * 2];
            byte startY = unitCells[activeUnit * 2 + 1];
            computeDistance(walkMask, startX, startY, startX, startY);

            for (byte col = 0; col < walkMask[0].length; ++col) {
                for (byte row = 0; row < walkMask.length; ++row) {
                    // The start holds 1, so a cell with value v is v - 1 steps away. With a move
                    // range of 3, values 1 to 4 become 100.
                    if (walkMask[row][col] > 0 && walkMask[row][col] <= unitTypes[unitStats[activeUnit * 2] * unitTypeSize + 6] + 1) {
                        walkMask[row][col] = 100;
                    } else {
                        walkMask[row][col] = 0;
                    }
                }
            }

        }
    }

    /**
     * Moves one moveStep toward tile × size, the cell size of the axis passed. The gap must be a
     * multiple of moveStep, or the position passes the tile and swings back on each call.
     */
    private static short stepTowardTile(short position, short tile, int size) {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return 0;
        } else {
            if (position != tile * size) {
                position = (short)(position + (position <= tile * size ? moveStep : -moveStep));
            }

            return position;
        }
    }

  /**
   * Dispatches on gameState. States 200 (intro) and 100 (panel) draw no map background. Other
   * states repaint the background only when needsRedraw is set or in state 6.
   */
  private static void drawScreen(Graphics graphics) {
    if (integrityKey6 != IntegrityTable.keys[6]) {
      return;
    }
    if (gameState == 200) {
      drawIntro(graphics);
      return;
    }

    if (gameState == 100) {
      drawPanel(graphics);
      return;
    }

    if (needsRedraw || gameState == 6) {
      drawBackground(graphics);
    }

    switch (gameState) {
      case 0:
        drawGameScreen(graphics);
        return;

      case 1:
        drawMenu(graphics);
        drawSelectionMarker(graphics);
        return;

      case 2:
        // entityTable has 13 shorts per entity. Fields 0-1, 2-3 and 4-5 are offset/length pairs into
        // entityContents for the pages of states 17, 2 and 18, and field 10 is a sprite id.
        drawPage(graphics, (short) 273,
          copyBytes(entityContents, entityTable[playerEntity * 13 + 2],
            entityTable[playerEntity * 13 + 3], 2),
          itemTypes, itemTypeSize);
        drawSelectionMarker(graphics);
        return;

      case 3:
        drawBackground(graphics);
        drawTradeBoard(graphics, playerStock, otherStock, tradeList);
        drawSelectionMarker(graphics);
        return;

      case 4:
        drawTitleBar(graphics, 247, frameBoxes);
        drawSoftKeyLabels(graphics, 0, 229);
        drawFrame(graphics, 245, frameBoxes, 2, 0);
        if (heroName != null) {
          drawText(graphics, heroName, frameBoxes, 3, 0);
        }
        drawFrame(graphics, 285, frameBoxes, 4, 0);
        // Hero levels 4 and above show the same message as level 3.
        drawFrame(graphics, 269 + (heroLevel >= 4 ? (byte) 3 : heroLevel) - 1,
          frameBoxes, 5, 0);
        drawLabel(graphics, entityTable[playerIndex * 13 + 10], (short) -1, labelBoxes, 0, 0);
        drawFrame(graphics, 283, frameBoxes, 6, 0);
        drawText(graphics, toDigits(experience), frameBoxes, 7, 0);
        drawFrame(graphics, 284, frameBoxes, 8, 0);
        drawText(graphics, toDigits(nextLevelExperience), frameBoxes, 9, 0);
        drawFrame(graphics, 268, frameBoxes, 10, 0);
        drawText(graphics, toDigits(heroLevel), frameBoxes, 11, 0);
        drawFrame(graphics, 286, frameBoxes, 12, 0);
        drawText(graphics, toDigits(getStepLimit(playerEntity)), frameBoxes, 13, 0);
        drawSprite(graphics, 2, 88,
          (recordFourth(frameBoxes, frameBoxes.length / 4 - 1) + 2) * cellHeight2,
          17, activeClip);
        return;

      case 5:
        switch (pendingKey) {
          case 1:
            // Key 1 steps menuSel down to no less than 0, and key 6 only moves it from 0 to 1.
            menuSel = menuSel <= 0 ? menuSel : (byte) (menuSel - 1);
            break;

          case 6:
            menuSel = menuSel != 0 ? menuSel : (byte) (menuSel + 1);
            break;

          default:
            break;
        }
        markerColumn = recordThird(cursorCells, menuSel);
        markerRow = recordFourth(cursorCells, menuSel);

        if (needsRedraw) {
          if (activeSide == 0) {
            drawTitleBar(screenGraphics, 222, frameBoxes);
            drawSoftKeyLabels(screenGraphics, 222, 229);
            if (tradeList == 0) {
              drawFrame(screenGraphics,
                unitTypes[playerStock[tradeSlot * 2] * unitTypeSize + 1], frameBoxes, 6, 0);
            } else {
              drawFrame(screenGraphics, itemTypes[playerStock[tradeSlot * 2] * itemTypeSize + 1],
                frameBoxes, 6, 0);
            }
          } else {
            drawTitleBar(screenGraphics, 223, frameBoxes);
            drawSoftKeyLabels(screenGraphics, 223, 229);
            if (tradeList == 0) {
              drawFrame(screenGraphics,
                unitTypes[otherStock[tradeSlot * 2] * unitTypeSize + 1], frameBoxes, 6, 0);
            } else {
              drawFrame(screenGraphics, itemTypes[otherStock[tradeSlot * 2] * itemTypeSize + 1],
                frameBoxes, 6, 0);
            }
          }

          drawFrame(screenGraphics, 224, frameBoxes, 4, 0);
          drawFrame(screenGraphics, 225, frameBoxes, 2, 4);
          drawFrame(screenGraphics, 226, frameBoxes, 3, 4);

          if (tradeList == 0) {
            if (activeSide == 0) {
              // On side 0 the cost is 4/5 of the stored value, truncated, e.g. 7 gives 5. Side 1
              // uses the value unchanged.
              unitPrice =
                (short) (unitTypes[playerStock[tradeSlot * 2] * unitTypeSize + 7] * 4 / 5);
            } else {
              unitPrice = unitTypes[otherStock[tradeSlot * 2] * unitTypeSize + 7];
            }
          } else if (activeSide == 0) {
            unitPrice =
              (short) (itemTypes[playerStock[tradeSlot * 2] * itemTypeSize + 3] * 4 / 5);
          } else {
            unitPrice = itemTypes[otherStock[tradeSlot * 2] * itemTypeSize + 3];
          }

          needsRedraw = false;
        }

        drawClippedMap(graphics, clipBounds);
        drawSelectionMarker(graphics);

        drawText(graphics, toDigits(unitPrice), frameBoxes, 2, 6);
        drawText(graphics, toDigits(tradeTotal), frameBoxes, 3, 6);
        drawText(graphics, toDigits(tradeQuantity), frameBoxes, 5, 0);

        if (activeSide == 0) {
          if (tradeList == 0) {
            drawLabel(graphics,
              unitTypes[playerStock[tradeSlot * 2] * unitTypeSize],
              playerStock[tradeSlot * 2 + 1],
              labelBoxes, 0, tradeSlot);
          } else {
            drawLabel(graphics,
              itemTypes[playerStock[tradeSlot * 2] * itemTypeSize],
              playerStock[tradeSlot * 2 + 1],
              labelBoxes, 0, tradeSlot);
          }
        } else if (tradeList == 0) {
          drawLabel(graphics,
            unitTypes[otherStock[tradeSlot * 2] * unitTypeSize],
            otherStock[tradeSlot * 2 + 1],
            labelBoxes, 0, tradeSlot);
        } else {
          drawLabel(graphics,
            itemTypes[otherStock[tradeSlot * 2] * itemTypeSize],
            otherStock[tradeSlot * 2 + 1],
            labelBoxes, 0, tradeSlot);
        }

        final int[] clip = cellRect(frameBoxes, 7);
        if (tradeList == 0) {
          textScroll = drawScrollingText(graphics, textGlyphs, textLines, textScroll, clip, 0, 0);
          drawScrollingText(graphics, composedText, composedLines, textScroll, clip, 2, 0);
          return;
        }
        textScroll = drawScrollingText(graphics, textGlyphs, textLines, textScroll, clip, 0, 0);
        return;

      case 6:
        drawBattleScreen(graphics);
        return;

      case 7:
      case 11:
        if (needsRedraw) {
          drawTitleBar(graphics, 276, frameBoxes);
          drawFrame(graphics, 232, menuBoxes, 0, 0);
          markerColumn = (recordFirst(menuBoxes, 0) + recordThird(menuBoxes, 0) + 1) / 2;
          markerRow = recordFourth(menuBoxes, 0) + 1;
          drawSelectionMarker(graphics);
        }

        try {
          if (needsRedraw || pendingKey != 0) {
            drawClippedMap(graphics, new int[] {
              0, mapTop + 2 * cellHeight2, 176,
              mapTop + (tileMap[0].length - 2) * cellHeight2
            });
            if (messageComposed) {
              textScroll = drawScrollingText(graphics, composedText, composedLines, textScroll,
                cellRect(frameBoxes, 1), 0, 0);
            } else {
              textScroll = drawScrollingText(graphics, textGlyphs, textLines, textScroll,
                cellRect(frameBoxes, 1), 0, 0);
            }
          }
        } catch (Exception ex) {
          System.out.println("SCN_INFO_MESSAGE : 7");
          ex.printStackTrace();
        }

        needsRedraw = false;
        return;

      case 8:
        drawTitleBar(graphics, 216, frameBoxes);
        drawSoftKeyLabels(graphics, 0, 227);
        drawScrollingText(graphics, textGlyphs, textLines, (short) 0,
          cellRect(frameBoxes, 1), 1, 0);
        return;

      case 9:
        if (needsRedraw) {
          needsRedraw = false;
          drawTitleBar(screenGraphics, 215, frameBoxes);
          drawSoftKeyLabels(screenGraphics, 0, 227);
          drawBackground(graphics);
          textScroll = drawScrollingText(graphics, textGlyphs, textLines, textScroll,
            cellRect(frameBoxes, 1), 0, 0);
        }

        if (pendingKey != 0) {
          drawBackground(graphics);
          textScroll = drawScrollingText(graphics, textGlyphs, textLines, textScroll,
            cellRect(frameBoxes, 1), 0, 0);
          return;
        }
        // Ends the frame the same way as a return, because nothing follows the switch.
        break;

      case 10:
        drawOptions();
        drawBackground(graphics);
        drawSelectionMarker(graphics);
        return;

      case 12:
        drawNameEntry(graphics);
        return;

      case 13:
        moveMenuSelection();
        drawFrame(graphics, 258, menuBoxes, 0, 0);
        drawFrame(graphics, 249, menuBoxes, 1, 0);
        drawFrame(graphics, 250, menuBoxes, 2, 0);
        drawFrame(graphics, 251, menuBoxes, 3, 0);
        drawCursor(graphics);
        drawSelectionMarker(graphics);
        return;

      case 14:
        drawDialogue(graphics);
        return;

      case 15:
        moveMenuSelection();
        drawFrame(graphics, 261, menuBoxes, 0, 0);
        drawFrame(graphics, 262, menuBoxes, 1, 0);
        drawFrame(graphics, 249, menuBoxes, 2, 0);
        drawFrame(graphics, 272, menuBoxes, 3, 0);
        drawFrame(graphics, 264, menuBoxes, 4, 0);
        drawFrame(graphics, 263, menuBoxes, 5, 0);
        drawFrame(graphics, 230, menuBoxes, 6, 0);
        drawCursor(graphics);
        drawSelectionMarker(graphics);
        return;

      case 16:
        drawItemBanner(graphics, bannerKind, bannerCount, bannerVisible);
        return;

      case 17: {
        drawPage(graphics, (short) 272, copyBytes(
            entityContents, entityTable[playerEntity * 13], entityTable[playerEntity * 13 + 1], 2),
          unitTypes, unitTypeSize);
        drawSelectionMarker(graphics);

        byte slot;
        // Slot index on the current page. Slots at or past getContentCount(playerEntity) are empty,
        // so the page is drawn without details.
        if ((slot = (byte) (columnsPerPage * (gridRow + scrollRow) + gridOffset))
          > getContentCount(playerEntity) - 1) {
          return;
        }
        // entityContents entries are pairs (tile type, count) starting at
        // getContentOffset(playerEntity).
        entryIndex = (short) (slot * 2 + getContentOffset(playerEntity));
        loadUnitInfo(entityContents[entryIndex],
          entityContents[entryIndex + 1],
          meleeMultiplier, rangedMultiplier, defenseMultiplier);
        drawFrame(graphics, unitTypes[entityContents[entryIndex] * unitTypeSize + 1], frameBoxes, 2, 1);
        drawScrollingText(graphics, composedText, composedLines, textScroll, cellRect(frameBoxes, 3), 2, 0);
        drawScrollingText(graphics, textGlyphs, textLines, textScroll, cellRect(frameBoxes, 3), 0, 0);
        return;
      }

      case 18:
        drawPage(graphics, (short) 249, copyBytes(
            entityContents, entityTable[playerEntity * 13 + 4], entityTable[playerEntity * 13 + 5], 2),
          itemTypes, itemTypeSize);
        drawSelectionMarker(graphics);
        return;

      case 19:
        moveMenuSelection();
        drawFrame(graphics, 258, menuBoxes, 0, 0);
        drawFrame(graphics, previousScreen == 18 && returnScreen == 6 ? 275
          : 259, menuBoxes, 1, 0);
        drawFrame(graphics, 260, menuBoxes, 2, 0);
        drawCursor(graphics);
        drawSelectionMarker(graphics);
        return;

      case 20:
        moveMenuSelection();
        drawFrame(graphics, 265, menuBoxes, 0, 0);
        drawFrame(graphics, 266, menuBoxes, 1, 0);
        drawFrame(graphics, 267, menuBoxes, 2, 0);
        drawCursor(graphics);
        drawSoftKeyLabels(graphics, 0, 217);
        drawSelectionMarker(graphics);
        return;

      case 21:
        drawTitleBar(graphics, 264, frameBoxes);
        drawSoftKeyLabels(graphics, 0, 229);
        textScroll =
          drawScrollingText(graphics, composedText, composedLines, textScroll, cellRect(frameBoxes, 1), 0, 0);
        return;

      case 22:
        if (needsRedraw) {
          drawTitleBar(graphics, 276, frameBoxes);
        }

        if (needsRedraw || pendingKey != 0) {
          switch (pendingKey) {
            case 2:
              // Key 2 selects entry 0 and key 5 selects entry 1, so menuIndex stays within 0..1.
              if (menuIndex > 0) {
                menuIndex = 0;
              }
              break;

            case 5:
              if (menuIndex == 0) {
                menuIndex = 1;
              }
              break;

            default:
              break;
          }

          drawClippedMap(graphics, new int[] {
            0, mapTop + 2 * cellHeight2, 176,
            mapTop + tileMap[0].length * cellHeight2
          });
          drawFrame(graphics, 289, menuBoxes, 0, 0);
          drawFrame(graphics, 290, menuBoxes, 1, 0);
          textScroll = drawScrollingText(graphics, textGlyphs, textLines, textScroll,
            cellRect(frameBoxes, 1), 0, 0);
          markerColumn = (recordFirst(menuBoxes, menuIndex) + recordThird(menuBoxes, menuIndex) + 1) / 2 + 1;
          markerRow = recordFourth(menuBoxes, menuIndex);
          drawSelectionMarker(graphics);
        }

        needsRedraw = false;
        return;

      default:
        return;
    }
  }

  private static void drawCursor(Graphics graphics) {
    if (integrityKey7 != IntegrityTable.keys[7]) {
      return;
    }
    renderTile(graphics, (short) 1, (short) 4,
      markerColumn * cellWidth2 - charMetrics[2] + offsetX + cellWidth2, 208,
      sheetColumns, sheetCells, cellWidth2, cellHeight2);
  }

  /**
   * Returns the decimal digits of n, most significant first, e.g. 305 gives {3, 0, 5}. Zero and
   * negative n give {0}. The scratch array holds 7 digits, so n above 9,999,999 throws
   * ArrayIndexOutOfBoundsException. Returns null if the guard value does not match.
   */
  private static byte[] toDigits(int n) {
    if (integrityKey3 != IntegrityTable.keys[3]) {
      return null;
    }
    byte[] reversed = new byte[7];
    int i = 1;

    // Split off the digits from right to left
    for (int pow = 1; pow <= n; pow *= 10) {
      // n % (pow * 10) / pow isolates the digit worth pow. Example: 305 with pow 10 gives 5 / 10 =
      // 0.
      reversed[i - 1] = (byte) (n % (pow * 10) / pow);
      i++;
    }

    // Reverse the order; zero gives a single 0
    final byte[] digits = new byte[i != 1 ? i - 1 : 1];
    // reversed holds i - 1 digits, least significant first. This copies them in reverse.
    for (int j = 0; j < i - 1; j++) {
      digits[j] = reversed[i - j - 2];
    }

    return digits;
  }

  /**
   * Same as toDigits but returns shorts, with the same 7-digit limit and the same {0} result for
   * zero or negative input.
   */
  private static short[] toDigitsShort(int n) {
    if (integrityKey4 != IntegrityTable.keys[4]) {
      return null;
    }
    short[] reversed = new short[7];
    int i = 1;

    // Split by powers of 10
    for (int pow = 1; pow <= n; pow *= 10) {
      reversed[i - 1] = (short) (n % (pow * 10) / pow);
      i++;
    }

    // Reverse the order; zero gives a single 0
    final short[] digits = new short[i != 1 ? i - 1 : 1];
    for (int j = 0; j < i - 1; j++) {
      digits[j] = reversed[i - j - 2];
    }

    return digits;
  }

  /**
   * Intro sequence. Stage 1 is drawn once, and after 3 s it is released and stage 2 is shown
   * centred with a loading bar. Screen 1 follows once progress reaches 12 and 3 s have passed
   * since stage 2 was drawn, because frameTime is reset on each redraw.
   */
  private static void drawIntro(Graphics graphics) {
    if (integrityKey3 != IntegrityTable.keys[3]) {
      return;
    }
    if (needsRedraw) {
      needsRedraw = false;
      if (introStage == 1) {
        drawSprite(graphics, introStage, 0, 0, 0, activeClip);
      } else {
        // 176x224 is the full screen, so 88 and 112 below are its centre.
        graphics.setClip(0, 0, 176, 224);
        graphics.setColor(0x252525);
        graphics.fillRect(0, 0, 176, 224);

        // centre the image
        drawSprite(graphics, introStage, 88 - getImage(2).getWidth() / 2,
          112 - getImage(2).getHeight() / 2, 0, activeClip);
      }

      frameTime = System.currentTimeMillis();
    }

    if (isLoadingBar) {
      if (progress < 13) {
        graphics.setClip(9, 208, 159, 7);
        graphics.setColor(-1);
        graphics.drawRect(9, 208, 157, 6);

        graphics.setClip(9, 208, 157, 7);
        graphics.setColor(0xFCAC00);
        // Each progress step adds 13 px, so progress 12 fills 156 px of the 157 px frame. From 13
        // upward the bar area is painted over with the background colour.
        graphics.fillRect(10, 209, 13 * progress, 5);
      } else {
        graphics.setClip(9, 208, 159, 7);
        graphics.setColor(0x252525);
        graphics.fillRect(9, 208, 159, 7);
      }
    }

    if (System.currentTimeMillis() - frameTime >= 3000L && introStage == 1) {
      releaseImage(1);
      introStage = 2;
      isLoadingBar = true;
      needsRedraw = true;
    }

    if (System.currentTimeMillis() - frameTime > 3000L && progress >= 12) {
      releaseImage(2);
      nextScreen = 1;
      isLoadingBar = false;
      // Clamps progress so the bar stays within its frame after the intro ends.
      progress = 12;
    }
  }

  /**
   * Draws a bordered panel with message 293. The first call stamps startTime, so screen 0 follows
   * on the next frame and the camera position is saved.
   */
  private static void drawPanel(Graphics graphics) {
    if (integrityKey5 != IntegrityTable.keys[5]) {
      return;
    }
    applyClip(graphics, activeClip);
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(8, altCellHeight + 3, 160, 224 - altCellHeight * 2 - 6);

    graphics.setColor(0x0000);
    graphics.fillRect(8 + 2, altCellHeight + 3 + 2, 160 - 4, 224 - altCellHeight * 2 - 6 - 4);

    drawTextLine(graphics, 293, 88, 112, 5, clipBounds);

    if (firstRun) {

      firstRun = false;
      startTime = System.currentTimeMillis();
    }

    if (System.currentTimeMillis() - startTime > 1L) {
      nextScreen = 0;
      savedCameraX = cameraX;
      savedCameraY = cameraY;
    }
  }

  private static final void drawBackground(Graphics graphics) {
    if (integrityKey4 != IntegrityTable.keys[4]) {
      return;
    }
    drawClippedMap(graphics, activeClip);
  }

  /**
   * Draws backBuffer clipped to clipBounds (x, y, w, h) and shifted by the camera position within
   * one cell plus whole-cell offsets.
   */
  private static final void drawClippedMap(Graphics graphics, int[] clipBounds) {
    if (integrityKey5 != IntegrityTable.keys[5]) {
      return;
    }

    // Set the clip area
    applyClip(graphics, clipBounds);

    // Work out the scroll offset
    final int originX = (cameraX % cellWidth2) + ringHeadColumn * cellWidth2;
    final int originY = (cameraY % cellHeight2) + ringHeadRow * cellHeight2 - mapTop;

    switch (gameState) {
      case 0:
        graphics.drawImage(backBuffer, -originX, -originY, 0);

        // A map larger than the screen is drawn three more times
        if (mapWidth * cellWidth2 > 176 || mapHeight * cellHeight2 > 224) {
          // When the map is larger than the 176x224 screen, three more copies are drawn one
          // map-width and one map-height away, so scrolling past an edge shows the map wrapped
          // around.
          graphics.drawImage(backBuffer, mapPixelWidth - originX, -originY, 0);
          graphics.drawImage(backBuffer, -originX, mapPixelHeight - originY, 0);
          graphics.drawImage(backBuffer, mapPixelWidth - originX, mapPixelHeight - originY, 0);
        }
        return;

      case 6:
        // Leaves tileHeight above and 2 * tileHeight below the 208 px play area.
        graphics.clipRect(0, tileHeight, 176, 208 - tileHeight - 2 * tileHeight);

        // Work out the offset again for this clip
        final int clipOriginY = (cameraY % cellHeight2) + ringHeadRow * cellHeight2 - tileHeight;
        graphics.drawImage(backBuffer, -originX, -clipOriginY, 0);
        return;

      default:
        graphics.clipRect(offsetX, mapTop, mapWidth * cellWidth2, mapHeight * cellHeight2);
        graphics.drawImage(backBuffer, offsetX, mapTop, 0);
        break;
    }
  }

  /**
   * States 10 and 5 centre the marker on the cell. Other states shift it left by charMetrics[2]
   * and up half a cell, and state 22 lifts it 2 px more.
   */
  private static void drawSelectionMarker(Graphics graphics) {
    if (integrityKey1 != IntegrityTable.keys[1]) {
      return;
    }

    if (gameState == 10 || gameState == 5) {
      drawSpriteFrame(
        graphics,
        0,
        markerColumn * cellWidth2 + cellWidth2 / 2 + offsetX,
        markerRow * cellHeight2 + cellHeight2 / 2 + offsetY,
        20,
        activeClip
      );
      return;
    }

    if (gameState == 22) {
      drawSpriteFrame(
        graphics,
        0,
        markerColumn * cellWidth2 + cellWidth2 / 2 - charMetrics[2] + offsetX,
        markerRow * cellHeight2 - cellHeight2 / 2 + offsetY - 2,
        20,
        activeClip
      );
      return;
    }

    drawSpriteFrame(
      graphics,
      0,
      markerColumn * cellWidth2 + cellWidth2 / 2 - charMetrics[2] + offsetX,
      markerRow * cellHeight2 - cellHeight2 / 2 + offsetY,
      20,
      activeClip
    );
  }

  /**
   * Draws the cursor marker only on the player entity's turn and while nothing is moving, blocked
   * or done. Marker 38 marks a goal cell whose tile attribute 4 is positive, 39 a cell found on
   * otherEntity, and 40 a locked state, which overrides both.
   */
  private static final void drawBattleCursor(Graphics graphics) {
    if (integrityKey7 != IntegrityTable.keys[7]) {
      return;
    }

    if (gameOver || blocked || itemInUse || playerIndex != playerEntity) {
      return;
    }

    int markerType = 0;

    if (gameState == 0) {
      markerType = 0;
    } else {
      if (playerIndex == playerEntity) {
        if (findUnitAt(playerEntity, cursorX2, cursorRow2) < 100) {
          markerType = (unitTypes[unitStats[activeUnit * 2] * unitTypeSize + 4] > 0)
            ? 38
            : 0;

        } else if (findUnitAt(otherEntity, cursorX2, cursorRow2) < 100) {
          markerType = 39;

        } else {
          markerType = 0;
        }

        if (isLocked) {
          markerType = 40;
        }
      }
    }

    // Non-zero markers are drawn at the cell corner, and marker 0 is moved by half a cell on both
    // axes. Screen 6 uses panelClip as its clip instead of activeClip.
    drawSpriteFrame(
      graphics,
      markerType,
      cursorX2 * cellWidth2 + (markerType != 0 ? 0 : cellWidth2 / 2),
      cursorRow2 * cellHeight2 + offsetY + (markerType != 0 ? 0 : cellWidth2 / 2),
      0,
      (gameState != 6) ? activeClip : panelClip
    );
  }

  /**
   * Draws a unit's sprite once for each slot whose cellTypes entry matches tileId. While
   * gameOver is set, the unit at playerIndex is drawn at targetX/targetY.
   */
  private static void drawTile(Graphics graphics, short entity) {
    if (integrityKey5 != IntegrityTable.keys[5]) {
      return;
    }

    // Offset to the cell centre
    final int halfCell = cellWidth2 / 2;

    final short spriteId = entityTable[entity * 13 + 10];

    if (entity == cellTypes[playerIndex]) {
      updateMovement(entity);
    }

    // Position
    int baseX;
    int baseY;

    if (gameOver && entity == cellTypes[playerIndex]) {
      // A moving unit uses the stored position (targetX/Y)
      baseX = halfCell + targetX;
      baseY = targetY;
    } else {
      baseX = halfCell + getEntityX(entity) * cellWidth2;
      baseY = getEntityY(entity) * cellHeight2;
    }

    if (spriteId != -1) {
      // Draw once for each matching slot
      for (int slot = 0; slot < cellFlags.length; slot++) {
        if (entity == cellTypes[slot]) {

          drawFrame(
            graphics,
            spriteId,
            baseX - cameraX,
            baseY - cameraY + cellHeight2 + offsetY,
            slot,
            0,
            activeClip
          );
        }
      }
    }
  }

  /**
   * Draws one glyph of sprite spriteIdx and advances that slot's animation. The block at
   * animationOffsets[spriteIdx] in animationData is laid out as: a count n of animations, then n
   * per-animation frame counts, then the glyph ids of every animation one after another. All these
   * bytes are read unsigned.
   */
  private static void drawFrame(Graphics graphics, int spriteIdx,
    int baseX, int baseY, int slotIndex, int mirror,
    int[] clip) {

    if (integrityKey6 != IntegrityTable.keys[6]) return;

    // Where the sprite's block starts
    short offset = animationOffsets[spriteIdx];

    // Number of animations in the sprite
    short animationCount = unsignedByte(animationData[offset]);

    // slot -1: draw the first glyph and keep no state
    if (slotIndex == -1) {
      drawFrameParts(
        graphics,
        unsignedByte(animationData[offset + 1 + animationCount]),
        baseX,
        baseY,
        mirror,
        clip
      );
      return;
    }

    // The low 3 bits hold the animation, the rest the tick counter
    byte animation = (byte) (cellState[slotIndex] & ANIMATION_MASK);
    byte timer;
    // The byte is widened to a sign-extended int before >>>, so a stored value with its top bit
    // set comes back negative; adding 32 restores the 5-bit timer. Example: stored 0xA9 (-87)
    // gives -11, and -11 + 32 = 21 = 0b10101.
    if ((timer = (byte) (cellState[slotIndex] >>> TIMER_SHIFT)) < 0) {
      timer = (byte) (32 + timer);
    }

    // Frame count of the current animation
    short animationFrames =
      unsignedByte(animationData[offset + 1 + animation]);

    if (animation >= animationCount) return;

    // Skips the glyphs of all earlier animations to find where the current animation starts.
    // Example: counts {4, 2, 6} with animation 2 give a start of 6.
    int firstGlyph = 0;
    for (int i = 0; i < animation; i++) {
      firstGlyph += unsignedByte(animationData[offset + 1 + i]);
    }

    // Draw the current glyph
    drawFrameParts(graphics,
      unsignedByte(animationData[offset + 1 + animationCount + firstGlyph + timer / 3]),
      baseX, baseY, mirror, clip);

    // Advance the timer
    timer = (byte) (timer + 1);

    // Each frame stays on screen for 3 ticks (timer / 3 picks the glyph), so an animation
    // lasts its frame count * 3 ticks. The timer is kept in 5 bits and can reach that - 1, so
    // frame counts above 10 would not fit.
    if (timer >= animationFrames * 3) {
      timer = 0;

      // In state 6, animation 4 finishing marks the slot's unitsOnField entry as -1, and it is not
      // replayed.
      if (gameState == 6 && animation == 4) {
        unitsOnField[slotIndex] = -1;
      }

      // A finished animation on the active slot clears activeSlot.
      if (slotIndex == activeSlot) {
        activeSlot = -1;
      }

      // Animation 1 loops; the others go back to 0
      if (animation != 1) {
        animation = 0;
      }
    }

    // Store the new state
    cellState[slotIndex] =
      (byte) ((animation & ANIMATION_MASK) + (timer << TIMER_SHIFT));
  }

  /**
   * Reads a byte as unsigned 0..255, e.g. -56 gives 200. Returns 0 if the guard value does not
   * match.
   */
  private static short unsignedByte(byte b) {
    if (integrityKey6 != IntegrityTable.keys[6]) {
      return 0;
    }
    // A negative value is brought back into 0..255
    if (b < 0) {
      return (short) (256 + b);
    }
    return (short) b;
  }

  /**
   * Moves playerIndex to the next unit in cellFlags order, wrapping to 0. It recurses past units
   * whose getStepLimit is 0 or whose id is not in cellFlags, so at least one unit must qualify
   * or the recursion never ends. Unit 0 also opens message 278 on screen 7.
   */
  private static void nextMapUnit() {
    // Stop unless integrityKey2 matches
    if (integrityKey2 != IntegrityTable.keys[2]) {
      return;
    }

    // Step to the next unit
    playerIndex++;

    // Wrap past the end of the array
    if (playerIndex >= cellFlags.length) {
      playerIndex = 0;
    }

    // Id of the current unit
    short unitId;

    // A unit with a nonzero getStepLimit that is still in cellFlags qualifies
    if (getStepLimit(unitId = cellTypes[playerIndex]) != 0
      && containsByte((byte) unitId, cellFlags)) {

      // Unit 0 gets its own message
      if (unitId == 0) {
        showMessage((short) 278, (short) 0, true);
        nextScreen = 7;
        textLines = wrapText(278, 176 - 3 * tileWidth);
        previousScreen = 0;
      }

      // The new target position, from the unit's cell
      targetX = (short) (getEntityX(unitId) * cellWidth2);
      targetY = (short) (getEntityY(unitId) * cellHeight2);

      gameOver = false;
      return;
    }

    // Otherwise try the next unit
    nextMapUnit();
  }

  /**
   * Moves activeUnit to the next goal with a positive count in unitStats, wrapping at
   * unitOrder.length. Like nextMapUnit, it needs at least one such goal or the recursion never
   * ends.
   */
  private static void nextBattleUnit() {
    if (integrityKey5 != IntegrityTable.keys[5]) {
      return;
    }

    // Step to the next unit
    activeUnit++;

    // Wrap past the end
    if (activeUnit >= unitOrder.length) {
      activeUnit = 0;
    }

    // A unit with no hit points left is passed over
    if (unitStats[activeUnit * 2 + 1] <= 0) {
      nextBattleUnit();
      return;
    }

    // Goal indexes below getContentCount(playerEntity) belong to playerEntity, and the rest to
    // otherEntity.
    lastCell = -1;

    // The side is decided by the index
    playerIndex = activeUnit >= getContentCount(playerEntity)
      ? otherEntity
      : playerEntity;

    // The unit's cell
    cursorX2 = unitCells[activeUnit * 2];
    cursorRow2 = unitCells[activeUnit * 2 + 1];

    // Cell to pixels
    pixelX = (short) (cursorX2 * altCellWidth);
    pixelY = (short) (cursorRow2 * altCellHeight);
  }

	// Returns 100 when no living unit stands on the cell, the unit index for an own unit, or 110 + index otherwise
	private static short findUnitAt(int entityIndex, int cellX, int cellY)
	{
		if (integrityKey7 != IntegrityTable.keys[7]) {
			return 0; // Guard zone
		}
		short firstEnemy = getContentCount(playerEntity);
		for (short j = 0; j <= unitOrder.length - 1; j++)
		{
			if ((cellX == unitCells[j * 2]) && (cellY == unitCells[j * 2 + 1]) && (unitStats[j * 2 + 1] > 0)) {
				// Units below getContentCount(playerEntity) and units from that index up are the
				// two sides. With entityIndex -1 the plain index j always comes back. The 110
				// offset keeps cross-side hits apart from 100 and from plain indexes, which holds
				// only while there are fewer than 100 units.
				return ((entityIndex != -1) && ((entityIndex != playerEntity) || (j < firstEnemy)) && ((entityIndex != otherEntity) || (j >= firstEnemy)) ? (short)(100 + j + 10) : j);
			}
		}
		return 100;
	}
	
	private static void drawUnits(Graphics g, boolean drawNext)
	{
		if (integrityKey1 != IntegrityTable.keys[1]) return; // Guard zone
		if (sideBeaten) return;
		applyClip(g, wideClip);
		for (int i = 0; i < unitOrder.length; i++)
		{
			byte b = unitOrder[i]; short pathX = unitStats[b * 2]; short pathY = unitStats[b * 2 + 1];
			// Units with a negative timer are skipped and never drawn.
			if (unitsOnField[b] < 0) continue;
			byte elemType = unitTypes[pathX * unitTypeSize + 2];
			byte spriteIdx = unitTypes[pathX * unitTypeSize];
			int flipSign = b >= getContentCount(playerEntity) ? 1: 0;
			// The unit at activeUnit is drawn only when drawNext is set, and at pixelX/pixelY
			// rather than at its grid cell.
			if (b == activeUnit)
			{
				if (drawNext) {
					// (pathY + elemType - 1) / elemType rounds up. For example, health 7 with 3
					// per unit shows 3. An elemType of 0 would throw.
					drawUnit(g, spriteIdx, pixelX + cellWidth2 / 2, pixelY + cellHeight2 + offsetY, (pathY + elemType - 1) / elemType, flipSign, b, true, wideClip);
				}
				continue;
			}
			else
			{
				drawUnit(g, spriteIdx, unitCells[b * 2] * cellWidth2 + cellWidth2 / 2, unitCells[b * 2 + 1] * cellHeight2 + cellHeight2 + offsetY, (pathY + elemType - 1) / elemType, flipSign, b, false, wideClip);
			}
		}
	}
	
	private static void drawUnit(Graphics g, int spriteIdx, int cellX, int cellY, int pathCost, int flip, int i, boolean drawNext, int[] clipBounds)
	{
		if (integrityKey4 != IntegrityTable.keys[4]) return; // Guard zone
		// Facing is decided in order: first toward the goal cell after game over, then the two
		// units in a pending attack face each other. The later rule wins.
		if ((i == activeUnit) && (gameOver)) {
			if (pixelX > (movePath[pathStep] * cellWidth2)) {flip = 1;}
			if (pixelX < (movePath[pathStep] * cellWidth2)) {flip = 0;}
		}
		if (attackTarget != 100) {
			if (i == activeUnit) {
				if (unitCells[attackTarget * 2] > unitCells[activeUnit * 2]) {flip = 0;}
				else if (unitCells[attackTarget * 2] < unitCells[activeUnit * 2]) {flip = 1;}
			}
			if (i == attackTarget) {
				if (unitCells[attackTarget * 2] < unitCells[activeUnit * 2]) {flip = 0;}
				else if (unitCells[attackTarget * 2] > unitCells[activeUnit * 2]) {flip = 1;}
			}
		}
		drawFrame(g, spriteIdx, cellX, cellY, i, flip, activeClip);
		applyClip(g, clipBounds);
		// The ring leaves a 60-degree gap, since it starts at 120 degrees and sweeps 300.
		if (drawNext) {g.setColor(0xffff00); g.drawArc(cellX - 9, cellY - 6, 21, 6, 120, 300);}
		if ((!gameOver) && (pathCost > 0))
		{
			byte[] digits = toDigits(pathCost);
			// This intersects the clip set just above, giving a box 5 px per digit wide and 5 px
			// tall, ending at cellY. Three digits give 15 px.
			g.clipRect(cellX - 5, cellY - 6, 5 * digits.length, 5);
			g.setColor(0); g.fillRect(cellX - 5, cellY - 6, 5 * digits.length, 5);
			drawBytesText(g, digits, 0, digits.length, cellX - 5, cellY, 8, activeClip);
		}
	}
	
	private static void checkBattleEnd()
	{
		if (integrityKey0 != IntegrityTable.keys[0]) return; // Guard zone
		int rootEntity;
		int subEntity;
		// An empty first side leaves the level at once. The loop below then finds no unit to test.
		if (getContentCount(playerEntity) == 0) {
			// menuLayout becomes 1 when a "GAME" record store exists, otherwise 0.
			menuLayout = (short) (hasRecordStore("GAME") ? 1 : 0);
			showMessage((short)279, (short)1, true);
			confirmed2 = false;
		}
		short rootCount = getContentCount(playerEntity);
		for (int i = 0; i < unitOrder.length; i++)
		{
			// Any unit at zero health or below triggers a check of its whole side. A side counts
			// as beaten only when every unit has health of 0 or less and a negative unitsOnField
			// entry.
			if (unitStats[i * 2 + 1] <= 0)
			{
				sideBeaten = true;
				if (i < rootCount)
				{
					for (rootEntity = 0; rootEntity <= rootCount - 1; rootEntity++) {
						if (unitStats[rootEntity * 2 + 1] > 0) {sideBeaten = false;}
						if (unitsOnField[rootEntity] >= 0) {sideBeaten = false;}
					}
					if (sideBeaten) {
						sideBeaten = false;
						menuLayout = (short) (hasRecordStore("GAME") ? 1 : 0);
						showMessage((short)279, (short)1, true);
						confirmed2 = false;
					}
				}
				else
				{
					for (subEntity = rootCount; subEntity <= unitOrder.length - 1; subEntity++) {
						if (unitStats[subEntity * 2 + 1] > 0) {sideBeaten = false;}
						if (unitsOnField[subEntity] >= 0) {sideBeaten = false;}
					}
					if (sideBeaten) {
						sideBeaten = false;
						// When otherEntity is 63, the stage ends through entry 281 rather than the
						// summary screen.
						if (otherEntity == 63)
						{
							menuLayout = (short) (hasRecordStore("GAME") ? 1 : 0);
							showMessage((short)281, (short)1, false);
						}
						else
						{
							try {
								composedText = new short[0];
								short[] argTitle = copyShorts(textGlyphs, lineStarts[280], (1), lineStarts[280 + 1] - lineStarts[280]);
								composedText = spliceShorts(composedText, argTitle, composedText.length, 0, argTitle.length);
								short[] argContent = copyShorts(textGlyphs, lineStarts[297], (1), lineStarts[298] - lineStarts[297]);
								composedText = spliceShorts(composedText, argContent, composedText.length, 0, argContent.length);
								short[] counts = new short[2];
								counts[0] = unitStats[0];
								// counts holds (element type, amount) pairs. The amount is the value
								// stored in entityContents minus the units left, rounded up. For
								// example, stored 10, health 14 and 3 per unit gives 10 - 5 = 5.
								// The byte cast wraps results above 127.
								counts[1] = (short)(byte)(entityContents[getContentOffset(playerEntity) + 1] - (unitStats[1] + unitTypes[unitStats[0] * unitTypeSize + 2] - 1) / unitTypes[unitStats[0] * unitTypeSize + 2]);
								for (i = 1; i < getContentCount(playerEntity); i++) {
									int contains = 0;
									for (int j = 0; j < counts.length / 2; j++) {
										// A type already in counts adds to its pair; a new type
										// appends two slots, so each type appears only once.
										if (counts[j * 2] == unitStats[i * 2]) {
											contains = 1;
											counts[j * 2 + 1] += (byte)(entityContents[getContentOffset(playerEntity) + i * 2 + 1] - (unitStats[i * 2 + 1] + unitTypes[unitStats[i * 2] * unitTypeSize + 2] - 1) / unitTypes[unitStats[i * 2] * unitTypeSize + 2]);
											break;
										}
									}
									if (contains == 0)
									{
										short[] previous = counts;
										counts = resizeShorts(previous, previous.length + 2);
										counts[counts.length - 2] = unitStats[i * 2];
										counts[counts.length - 1] = (short)(byte)(entityContents[getContentOffset(playerEntity) + i * 2 + 1] - (unitStats[i * 2 + 1] + unitTypes[unitStats[i * 2] * unitTypeSize + 2] - 1) / unitTypes[unitStats[i * 2] * unitTypeSize + 2]);
									}
								}
								try {
									for (i = 0; i < counts.length / 2; i++) {
										int nameText = unitTypes[counts[i * 2] * unitTypeSize + 1];
										argContent = copyShorts(textGlyphs, lineStarts[nameText], (1), lineStarts[nameText + 1] - lineStarts[nameText]);
										composedText = spliceShorts(composedText, argContent, composedText.length, 0, argContent.length);
										short[] cnt = toDigitsShort(counts[i * 2 + 1]);
										short[] numbers = new short[0];
										numbers = resizeShorts(numbers, numbers.length + cnt.length + 2);
										// Each count is framed as -1, its digits, then -2. The
										// array is cnt.length + 2 long, so -1 always lands at
										// index 0.
										numbers[numbers.length - 2 - cnt.length] = -1;
										numbers = spliceShorts(numbers, cnt, numbers.length - 1 - cnt.length, 1, cnt.length);
										numbers[numbers.length - 1] = -2;
										argContent = numbers;
										composedText = spliceShorts(composedText, numbers, composedText.length, 0, numbers.length);
										System.out.println((unitStats[i * 2 + 1] + unitTypes[unitStats[i * 2] * unitTypeSize + 2] - 1) / unitTypes[unitStats[i * 2] * unitTypeSize + 2]);
									}	
								} catch (Exception e) {
									System.out.println("!!!!!");
									e.printStackTrace();
								}
								// the padded copy is not used further
								short[] padded = resizeShorts(argContent, argContent.length + 2);
								padded[padded.length - 2] = -2;
								padded[padded.length - 1] = -2;
								argTitle = copyShorts(textGlyphs, lineStarts[298], (1), lineStarts[298 + 1] - lineStarts[298]);
								composedText = spliceShorts(composedText, argTitle, composedText.length, 0, argTitle.length);
								counts = new short[2];
								counts[0] = unitStats[getContentCount(playerEntity) * 2];
								counts[1] = (short)(byte)(entityContents[getContentOffset(otherEntity) + 1] - (unitStats[getContentCount(playerEntity) * 2 + 1] + unitTypes[unitStats[getContentCount(playerEntity) * 2] * unitTypeSize + 2] - 1) / unitTypes[unitStats[getContentCount(playerEntity) * 2] * unitTypeSize + 2]);
								int z = 0;
								for (i = 1; i < getContentCount(otherEntity); i++) {
									System.out.println("------------------z : " +i);
									int contains = 0;
									for (z = 0; z < counts.length / 2; z++) {
										if (counts[z * 2] == unitStats[getContentCount(playerEntity) * 2 + i * 2]) {
											contains = 1;
											counts[z * 2 + 1] += (byte)(entityContents[getContentOffset(otherEntity) + i * 2 + 1] - (unitStats[getContentCount(playerEntity) * 2 + i * 2 + 1] + unitTypes[unitStats[getContentCount(playerEntity) * 2 + i * 2] * unitTypeSize + 2] - 1) / unitTypes[unitStats[getContentCount(playerEntity) * 2 + i * 2] * unitTypeSize + 2]);
											break;
										}
									}
									if (contains == 0)
									{
										short[] previous = counts;
										counts = resizeShorts(previous, previous.length + 2);
										counts[counts.length - 2] = unitStats[getContentCount(playerEntity) * 2 + i * 2];
										counts[counts.length - 1] = (short)(byte)(entityContents[getContentOffset(otherEntity) + i * 2 + 1] - (unitStats[getContentCount(playerEntity) * 2 + i * 2 + 1] + unitTypes[unitStats[getContentCount(playerEntity) * 2 + i * 2] * unitTypeSize + 2] - 1) / unitTypes[unitStats[getContentCount(playerEntity) * 2 + i * 2] * unitTypeSize + 2]);
									}
								}
								try {
									for (i = 0; i < counts.length / 2; i++) {
										System.out.println(" mass_data 1 : " +counts[i * 2]);
										System.out.println(" mass_data 2 : " +counts[i * 2 + 1]);
										int nameText = unitTypes[counts[i * 2] * unitTypeSize + 1];
										System.out.println("T_IND : " +nameText);
										argContent = copyShorts(textGlyphs, lineStarts[nameText], (1), lineStarts[nameText + 1] - lineStarts[nameText]);
										composedText = spliceShorts(composedText, argContent, composedText.length, 0, argContent.length);
										short[] cnt = toDigitsShort(counts[i * 2 + 1]);
										System.out.println("cnt : " +cnt.length);
										short[] numbers = new short[0];
										numbers = resizeShorts(numbers, numbers.length + cnt.length + 2);
										numbers[numbers.length - 2 - cnt.length] = -1;
										numbers = spliceShorts(numbers, cnt, numbers.length - 1 - cnt.length, 1, cnt.length);
										numbers[numbers.length - 1] = -2;
										composedText = spliceShorts(composedText, numbers, composedText.length, 0, numbers.length);
										System.out.println(entityContents[getContentOffset(playerEntity) + i * 2 + 1]);
										System.out.println((unitStats[i * 2 + 1] + unitTypes[unitStats[i * 2] * unitTypeSize + 2] - 1) / unitTypes[unitStats[i * 2] * unitTypeSize + 2]);
									}
									// Drops the last short, the -2 that closes the final count. If
									// the loop throws first, this trim is skipped with it.
									composedText = resizeShorts(composedText, composedText.length - 1);
								} catch (Exception e) {
									System.out.println("!!!!!");
									e.printStackTrace();
								}
								textLines = null;
								// Wraps the summary to the screen width minus three tiles. For
								// example, 176 - 3 * 16 = 128 px.
								composedLines = computeLineBreaks(composedText, 0, 176 - 3 * tileWidth);
								showComposedMessage((short)0, false);
							} catch (Exception e) {
								System.out.println("view mess");
								e.printStackTrace();
							}
						}
						cellFlags[otherSlot] = -1;
						compactUnitList(1);
						mergeItemStacks(playerEntity, otherEntity, 1);
						clearEntitySlot(otherEntity);
						confirmed2 = false;
						experience += 5 * getContentCount(otherEntity);
						// The threshold doubles on each step-up, for example 20 to 40 to 80. A
						// threshold of 0 stays 0, so the hero level would rise on every win.
						if (experience > nextLevelExperience) {heroLevel++; nextLevelExperience *= 2;}
						gold += 100 * getContentCount(otherEntity);
						// entityTable[2] is where the two-byte records start and entityTable[3] is
						// how many there are. Each record of type 17 adds 6 points per defeated
						// unit.
						for (i = 0; i < entityTable[3]; i++) {
							subEntity = i * 2 + entityTable[2];
							if (entityContents[subEntity] == 17) {gold += 6 * getContentCount(otherEntity);}
						}
						playerIndex = savedPlayerIndex;
						EffectPlayer.play(2);
						return;
					}
				}
			}
		}
		// A pending attack resolves only after the victory checks. It needs a target (100 means
		// none), no attack running and a cellState of 0.
		if ((attackTarget == 100) || (isAttacking)) return;
		if (cellState[attackTarget] != 0) return;
		short HP = unitStats[attackTarget * 2 + 1];
		// Damage is applied only while both attacker and target are alive. The target is cleared
		// even when no damage lands.
		if ((unitStats[lastAttacker * 2 + 1] > 0) && (HP > 0)) {
			applyDamage(attackTarget, lastAttacker, false);
		}
		attackTarget = 100;
		nextBattleUnit();
		computeMoveRange();
	}
	
	private static void drawRangeCell(Graphics g, int x, int y)
	{
		if (integrityKey3 != IntegrityTable.keys[3]) return; // Guard zone
		drawSpriteFrame(g, 36, x, y + offsetY, 0, activeClip);
	}
	
	private static void drawMoveRange(Graphics g, int i)
	{
		if (integrityKey3 != IntegrityTable.keys[3]) return; // Guard zone
		short elemIndex = unitStats[i * 2];
		byte range = unitTypes[elemIndex * unitTypeSize + 6];
		byte x = unitCells[i * 2];
		byte y = unitCells[i * 2 + 1];
		// This marks the diamond of cells whose i2 + j2 is at most range. Mirroring into four
		// quadrants draws axis cells more than once. At range 1 there are 5 cells, and the centre
		// is drawn 4 times.
		for(int i2 = 0; i2 <= range; i2++)
		{
			for(int j2 = 0; j2 <= range; j2++)
			{
				int distSum = i2 + j2;
				if(distSum <= range)
				{
					if((x + i2 >= 0) && (x + i2 < mapWidth) && (y + j2 >= 0) && (y + j2 < mapHeight) && (walkMask[x + i2][y + j2] != 0))
						drawRangeCell(g, (x + i2) * cellWidth2, (y + j2) * cellHeight2);
					if((x + i2 >= 0) && (x + i2 < mapWidth) && (y - j2 >= 0) && (y - j2 < mapHeight) && (walkMask[x + i2][y - j2] != 0))
						drawRangeCell(g, (x + i2) * cellWidth2, (y - j2) * cellHeight2);
					if((x - i2 >= 0) && (x - i2 < mapWidth) && (y + j2 >= 0) && (y + j2 < mapHeight) && (walkMask[x - i2][y + j2] != 0))
						drawRangeCell(g, (x - i2) * cellWidth2, (y + j2) * cellHeight2);
					if((x - i2 >= 0) && (x - i2 < mapWidth) && (y - j2 >= 0) && (y - j2 < mapHeight) && (walkMask[x - i2][y - j2] != 0))
						drawRangeCell(g, (x - i2) * cellWidth2, (y - j2) * cellHeight2);
				}
			}
		}
	}
	
	private static final void drawPlannedPath(Graphics g)
	{
		if (integrityKey5 != IntegrityTable.keys[5]) return; // Guard zone
		if ((gameOver) || (blocked)) return;
		short actions = getStepsTaken(playerIndex);
		short range = getStepLimit(playerIndex);
		if (movePath != null) {
			// movePath holds x,y pairs, one per path step.
			for (int i = 0; i <= movePath.length / 2 - 1; i++) {
				drawArrow(g, movePath, i, range - actions, range);
			}
		}
		// The walk mask is rebuilt once per transition, after the path has been drawn.
		if (walkMaskStale) {walkMaskStale = false; walkMask = buildWalkMask(tileMap, 0);}
	}
	
	private static void drawArrow(Graphics g, byte[] arrows, int i, int P1, int P2)
	{
		if (integrityKey2 != IntegrityTable.keys[2]) return; // Guard zone
		int x = movePath[i * 2] * cellWidth2 - cameraX + cellWidth2 / 2;
		int y = movePath[i * 2 + 1] * cellHeight2 - cameraY + offsetY + (cellHeight2 - getSpriteHeight(29)) / 2;
		// Steps from index P1 (range - actions) onward use the sprites 5 frames further on.
		byte off = (byte)(i >= P1 ? 5 : 0);
		if (arrows.length / 2 - 1 == i)
		{
			drawSpriteFrame(g, 29 + off, x, y, 5, activeClip);
			g.setColor(0); applyClip(g, activeClip);
			// The label is drawn only when it fits above y 202.
			if (y < 202 - cellHeight2 + lineHeight())
			{
				g.clipRect(x - 1, y + 6 + cellHeight2 - lineHeight(), 13, lineHeight());
				g.fillRect(x - 1, y + 6 + cellHeight2 - lineHeight(), 13, lineHeight());
				drawTextLine(g, 257, x, y + 6 + cellHeight2, 8, activeClip);
				// Rounds up. For example, 6 steps plus an extra value of 1 with P2 of 4 gives (6 +
				// 1 + 3) / 4 = 2. A P2 of 0 would throw.
				byte[] digits = toDigits((movePath.length / 2 + entityTable[playerIndex * 13 + 8] + P2 - 1) / P2);
				drawBytesText(g, digits, 0, digits.length, x + cellWidth2 / 2, y + 6 + cellHeight2, 8, activeClip);
			}
		}
		else
		{
			int imgIndex = 0;
			int nextX = movePath[i * 2 + 2] * cellWidth2 - cameraX + cellWidth2 / 2;
			int nextY = movePath[i * 2 + 3] * cellHeight2 - cameraY + offsetY + (cellHeight2 - getSpriteHeight(29)) / 2;
			// A diagonal or unchanged next step matches no branch and leaves frame 0.
			if ((nextX == x) && (nextY < y)) {imgIndex = 28 + off;}
			else if ((nextX == x) && (nextY > y)) {imgIndex = 27 + off;}
			else if ((nextX < x) && (nextY == y)) {imgIndex = 25 + off;}
			else if ((nextX > x) && (nextY == y)) {imgIndex = 26 + off;}
			drawSpriteFrame(g, imgIndex, x, y, 5, activeClip);
		}
	}
	
	private static void drawTitleBar(Graphics g, int img, byte[] text)
	{
		if (integrityKey3 != IntegrityTable.keys[3]) return; // Guard zone
		if (img != -1) {drawFrame(g, img, text, 0, 0);}
		// The gold is hidden in the listed states.
		if ((gameState != 21) && (gameState != 8) && (gameState != 12) && (gameState != 10) && (gameState != 9) && (gameState != 7) && (gameState != 11) && (gameState != 22)) {
			drawText(g, toDigits(gold), text, 1, 0);
		}
	}
	
	private static void drawSoftKeyLabels(Graphics g, int range, int maxs)
	{
		if (integrityKey5 != IntegrityTable.keys[5]) return; // Guard zone
		if (range != 0) {drawTextLine(g, range, 2, 209, 8, clipBounds);}
		if (maxs != 0) {drawTextLine(g, maxs, 174, 209, 10, clipBounds);}
	}
	
	private static final void drawMenu(Graphics g)
	{
		if (integrityKey7 != IntegrityTable.keys[7]) return; // Guard zone
		// menuBoxes holds 4-byte records, and elements is the last index. For example, 12 bytes
		// gives indices 0 to 2.
		int elements = menuBoxes.length / 4 - 1;
		// Keys 1 and 6 move the selection and wrap around at both ends.
		if (pendingKey == 1) {
			if (menuIndex > 0) {menuIndex--;}
			else {menuIndex = elements;}
		}
		else if (pendingKey == 6) {
			if (menuIndex < elements) {menuIndex++;}
			else {menuIndex = 0;}
		}
		markerRow = recordFourth(menuBoxes, menuIndex);
		pendingKey = 0;
		// The back buffer is repainted only on a full redraw, but it is copied to the 176x224
		// screen on every call.
		if (needsRedraw) 
		{
			drawSprite(screenGraphics, 2, 88 - getImage(2).getWidth() / 2, 15, 20, activeClip);
			for (int i = 0; i <= elements; i++)
		    drawFrame(screenGraphics, (211 + i + 2) - menuLayout, menuBoxes, i, 0);
		    needsRedraw = false;
		}
		g.setClip(0, 0, 176, 224);
		g.drawImage(backBuffer, 0, 0, 0);
	}
	
	private static void drawOptions()
	{
		if (integrityKey6 != IntegrityTable.keys[6]) return; // Guard zone
		// Each row is repainted on a full redraw or when its own flag is set. Those flags are not
		// cleared here.
		if ((needsRedraw) || (soundDirty)) {
			redrawRegion(recordValues(frameBoxes, 2));
			drawFrame(screenGraphics, EffectPlayer.isSoundEnabled() ? 235: 236, frameBoxes , 2, 0);
		}
		if ((needsRedraw) || (vibrationDirty)) {
			redrawRegion(recordValues(frameBoxes, 4));
			drawFrame(screenGraphics, EffectPlayer.isVibrationEnabled() ? 235: 236, frameBoxes, 4, 0);
		}
		if ((needsRedraw) || (optionsDirty)) {
			redrawRegion(recordValues(frameBoxes, 6));
			drawFrame(screenGraphics, 238 + difficulty, frameBoxes, 6, 0);
		}
		if ((needsRedraw) || (scrollSpeedDirty)) {
			redrawRegion(recordValues(frameBoxes, 8));
			drawFrame(screenGraphics, 242 + scrollSpeed, frameBoxes, 8, 0);
		}
		if (needsRedraw)
		{
			drawTitleBar(screenGraphics, 214, frameBoxes); drawSoftKeyLabels(screenGraphics, 0, 227);
			drawSprite(screenGraphics, 2, 88, cellHeight2 * 2 + 10, 17, activeClip);
			drawFrame(screenGraphics, 233, frameBoxes, 1, 0);
			drawFrame(screenGraphics, 234, frameBoxes, 3, 0);
			drawFrame(screenGraphics, 237, frameBoxes, 5, 0);
			drawFrame(screenGraphics, 241, frameBoxes, 7, 0);
			needsRedraw = false;
		}
		if (pendingKey != 0)
	    {
			switch(pendingKey)
			{
			  // optionIndex wraps over the 4-byte records of cursorCells, in the same way as the main
			  // menu.
			  case 1: if (optionIndex > 0) {optionIndex--;} else {optionIndex = cursorCells.length / 4 - 1;} break;
			  case 6: if (optionIndex < cursorCells.length / 4 - 1) {optionIndex++;} else {optionIndex = 0;} break;
			}
			pendingKey = 0;
			markerColumn = recordThird(cursorCells, optionIndex);
			markerRow = recordFourth(cursorCells, optionIndex);
	    }
	}
	
	private static int[] cellRect(byte[] data, int i2)
	{
		if (integrityKey4 != IntegrityTable.keys[4]) return null; // Guard zone
		// Returns pixel corners x1, y1, x2, y2. For example, record fields 2, 3, 4, 5 with 16 px
		// cells and zero offsets give 32, 48, 64, 80.
		return new int[] {recordFirst(data, i2) * cellWidth2 + offsetX, recordSecond(data, i2) * cellHeight2 + offsetY, recordThird(data, i2) * cellWidth2 + offsetX, recordFourth(data, i2) * cellHeight2 + offsetY};
	}

    private static short[] recordValues(byte[] records, int index) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return null;
        }
        // Packs the four fields of one record into shorts, in field order.
        return new short[]{(short) recordFirst(records, index), (short) recordSecond(records, index), (short) recordThird(records, index), (short) recordFourth(records, index)};
    }

    private static void drawFrame(Graphics graphics, int frame, byte[] layout, int cell, int align) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return;
        }
        // lineStarts[frame] and lineStarts[frame + 1] bound this frame's entries in
        // textGlyphs, so lineStarts needs an entry past the last frame.
        drawTextAlignedList(graphics, textGlyphs, lineStarts[frame], lineStarts[frame + 1], layout, cell, align);
    }

    private static void drawText(Graphics graphics, byte[] text, byte[] layout, int cell, int align) {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return;
        }
        drawTextAligned(graphics, text, (short) 0, (short) text.length, layout, cell, align);
    }

    private static void drawTextAligned(Graphics graphics, byte[] text, short start, short end, byte[] layout, int cell, int align) {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return;
        }
        int[] rect = cellRect(layout, cell);
        if (align == 4) {
            // Left alignment (4) starts one cell in from rect[0], right alignment (6) ends at
            // rect[2], and anything else centres. The vertical centre is (rect[1] + rect[3] +
            // cellHeight2) / 2; for example 16, 48 and 16 give 40.
            drawBytesText(graphics, text, start, end, rect[0] + cellWidth2, (rect[1] + rect[3] + cellHeight2) / 2, 4, activeClip);
            return;
        }
        if (align == 6) {
            drawBytesText(graphics, text, start, end, rect[2], (rect[1] + rect[3] + cellHeight2) / 2, 6, activeClip);
            return;
        }
        drawBytesText(graphics, text, start, end, (rect[0] + rect[2] + cellWidth2) / 2, (rect[1] + rect[3] + cellHeight2) / 2, 5, activeClip);
    }

    private static void drawTextAlignedList(Graphics graphics, short[] text, short start, short end, byte[] layout, int cell, int align) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return;
        }
        int[] rect = cellRect(layout, cell);
        if (align == 4) {
            drawShortsText(graphics, text, start, end, rect[0] + cellWidth2, (rect[1] + rect[3] + cellHeight2) / 2, 4, activeClip);
            return;
        }
        if (align == 6) {
            drawShortsText(graphics, text, start, end, rect[2], (rect[1] + rect[3] + cellHeight2) / 2, 6, activeClip);
            return;
        }
        drawShortsText(graphics, text, start, end, (rect[0] + rect[2] + cellWidth2) / 2, (rect[1] + rect[3] + cellHeight2) / 2, 5, activeClip);
    }

    private static void drawLabel(Graphics graphics, short frame, short number, byte[] layout, int cell, int frameSlot) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return;
        }
        int[] rect = cellRect(layout, cell);
        drawFrame(graphics, frame, (rect[0] + rect[2] + cellWidth2) / 2, rect[3] + cellHeight2 - 2, frameSlot, 0, clipBounds);
        // A negative number draws the frame alone, without digits.
        if (number >= 0) {
            byte[] digits = toDigits(number);
            drawBytesText(graphics, digits, 0, digits.length, (rect[0] + rect[2] + cellWidth2) / 2, rect[3] + cellHeight2 * 3 / 2 - 2, 5, clipBounds);
        }
    }

    // Character grid of 7 columns with a blinking caret after the entered text.
    private static void drawNameEntry(Graphics graphics) {
        if (integrityKey1 != IntegrityTable.keys[1]) {
            return;
        }
        // The row count is the glyph count divided into rows of 7: up to 28 glyphs use 4 rows, and
        // 29 or more use 5.
        byte rows = (byte) (lineStarts[220] - lineStarts[219] <= 28 ? 4 : 5);
        if (pendingKey != 0) {
            // Saves the old column and row before moving, so the previous frame can be painted
            // over in the dark colour while the new one is drawn in white.
            lastKeyColumn = keyColumn;
            lastKeyRow = keyRow;
            switch (pendingKey) {
                case 1:
                    // Row keys wrap within 0..rows-1 and column keys wrap within 0..6, so moving
                    // up from row 0 lands on the last row.
                    keyRow--;
                    if (keyRow < 0) {
                        keyRow = rows - 1;
                    }
                    break;
                case 2:
                    keyColumn--;
                    if (keyColumn < 0) {
                        keyColumn = 6;
                    }
                    break;
                case 5:
                    keyColumn++;
                    if (keyColumn > 6) {
                        keyColumn = 0;
                    }
                    break;
                case 6:
                    keyRow++;
                    if (keyRow > rows - 1) {
                        keyRow = 0;
                    }
                    break;
                default:
                    break;
            }
            pendingKey = 0;
        }
        int top = (recordSecond(frameBoxes, 1) + 2) * cellHeight2;
        // Splits the height of record 1 below top into rows + 4 equal gaps. The grid starts two
        // gaps down, and each row advances one line height plus one gap.
        int gap = (recordFourth(frameBoxes, 1) * cellHeight2 - top) / (rows + 4);
        if (needsRedraw) {
            needsRedraw = false;
            drawTitleBar(graphics, 220, frameBoxes);
            drawSoftKeyLabels(graphics, 228, 231);
            graphics.setClip(10, top, 156, lineHeight() + 6);
            graphics.setColor(0x7f6150);
            graphics.fillRect(10, top, 156, lineHeight() + 6);
            if (heroName != null) {
                drawBytesText(graphics, heroName, 0, heroName.length, 88, top + 7, 5, activeClip);
            }
            int rowY = top + gap * 2;
            int glyph = 0;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < 7; column++) {
                    // Column x is 8 + 160 * (column + 1) / 8 in integer math: column 0 sits at 28
                    // and column 6 at 148. The highlight frames below use the same formula.
                    drawGlyph(graphics, textGlyphs[lineStarts[219] + glyph], 8 + 160 * (column + 1) / 8, rowY, 5, activeClip);
                    glyph++;
                }
                rowY += lineHeight() + gap;
            }
        } else {
            // The caret is white while the counter is 1 to 4 and background-coloured from 5 to 10.
            // It then resets, giving an 11-frame blink.
            blinkCounter++;
            graphics.setClip(0, 0, 176, 224);
            if (blinkCounter < 5) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0x7f6150);
            }
            if (heroName != null) {
                // The entered text is centred on x 88, so half its width past that puts the caret
                // at its right end. From 6 bytes on, no caret is drawn.
                int caretX = 89 + measureBytes(heroName, 0, heroName.length) / 2;
                if (heroName.length < 6) {
                    graphics.drawLine(caretX, top + 2, caretX, top + 12);
                }
            } else {
                graphics.drawLine(89, top + 2, 89, top + 12);
            }
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            int gridTop = top + gap * 2;
            graphics.setColor(0x0e112b);
            graphics.drawRect(8 + 160 * (lastKeyColumn + 1) / 8 - 7 - 1, gridTop + lastKeyRow * (lineHeight() + gap) - 7, 17, 14);
            graphics.setColor(0xffffff);
            graphics.drawRect(8 + 160 * (keyColumn + 1) / 8 - 7 - 1, gridTop + keyRow * (lineHeight() + gap) - 7, 17, 14);
        }
    }

    private static void sortCellFlags() {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return;
        }
        short[] keys = new short[cellFlags.length];
        for (int index = 0; index <= cellFlags.length - 1; index++) {
            // Empty slots (-1) get key 0, so they sort to the front with column-0 entries. Entries
            // further right come later and are drawn after, on top.
            keys[index] = cellFlags[index] == -1 ? (short) 0 : getEntityY(cellFlags[index]);
        }
        sortByKeys(cellFlags, keys);
    }

    private static void sortUnitOrder() {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return;
        }
        short[] keys = new short[unitOrder.length];
        for (int index = 0; index <= unitOrder.length - 1; index++) {
            // The key is the second byte of the cell's position pair, unitCells[i * 2 + 1].
            keys[index] = unitOrder[index] == -1 ? (short) 0 : unitCells[unitOrder[index] * 2 + 1];
        }
        sortByKeys(unitOrder, keys);
    }

    // Bubble sort of values by their keys, ascending.
    private static void sortByKeys(byte[] values, short[] keys) {
        if (integrityKey1 != IntegrityTable.keys[1]) {
            return;
        }
        for (int pass = 0; pass <= values.length - 1; pass++) {
            for (int index = values.length - 1; index > pass; index--) {
                // The strict comparison leaves equal keys in their original order. Keys are
                // swapped together with values, so keys must be at least as long as values.
                if (keys[index - 1] > keys[index]) {
                    byte value = values[index - 1];
                    short key = keys[index - 1];
                    values[index - 1] = values[index];
                    keys[index - 1] = keys[index];
                    values[index] = value;
                    keys[index] = key;
                }
            }
        }
    }

    private static void drawGameScreen(Graphics graphics) {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return;
        }
        if (needsRedraw) {
            int columns = getImage(4).getWidth() / tileWidth;
            int tileCount = columns * (getImage(4).getHeight() / tileHeight);
            // edgeHintShown is true only while the background tile map is being drawn.
            edgeHintShown = true;
            drawMapArea(graphics, statusRows, (short) 4, 0, 0, columns, tileCount, tileWidth, tileHeight);
            graphics.setClip(0, 15, 176, 4);
            graphics.setColor(0x361500);
            graphics.fillRect(0, 15, 176, 4);
            // Anchors the bottom rows so their last row ends at y 208. With tileHeight 16 and 3
            // rows, they start at 160.
            drawMapArea(graphics, subtitleRow, (short) 4, 0, 208 - tileHeight * subtitleRow[0].length, columns, tileCount, tileWidth, tileHeight);
            // Image 4 is released once both tile layers are drawn.
            releaseImage(4);
            edgeHintShown = false;
            drawSoftKeyLabels(graphics, 227, 217);
            drawTextLine(graphics, 254, 2, -1, 0, clipBounds);
            drawTextLine(graphics, 256, 2, tileHeight, 0, clipBounds);
            drawTextLine(graphics, 268, 166, tileHeight, 2, clipBounds);
            byte[] digits = toDigits(gold);
            drawBytesText(graphics, digits, 0, digits.length, 175, -1, 2, clipBounds);
            digits = toDigits(heroLevel);
            drawBytesText(graphics, digits, 0, digits.length, 175, tileHeight, 2, clipBounds);
            digits = toDigits(experience);
            drawBytesText(graphics, digits, 0, digits.length, measureLine(256) + 5, tileHeight, 0, clipBounds);
            digits = toDigits(getStepLimit(playerIndex) - getStepsTaken(playerIndex));
            drawBytesText(graphics, digits, 0, digits.length, measureLine(254) + 5, -1, 0, clipBounds);
        }
        if (exitRequested) {
            lastRow++;
            exitRequested = false;
            movePath = null;
            entityTable[playerEntity * 13 + 8] = 0;
            for (int index = 0; index < entityTable[3]; index++) {
                int offset = index * 2 + entityTable[2];
                // Each two-byte content entry tagged 15 earns ten times its second byte in gold:
                // the pair (15, 3) adds 30.
                if (entityContents[offset] == 15) {
                    gold += 10 * entityContents[offset + 1];
                }
            }
            nextScreen = 0;
            nextMapUnit();
            stepsChanged = true;
            // The stack merges and removal run only on every 14th completed level: 14, 28 and so
            // on.
            if (lastRow % 14 == 0) {
                mergeItemStacks((short) 1, (short) 9, 0);
                mergeItemStacks((short) 2, (short) 10, 1);
                mergeItemStacks((short) 2, (short) 10, 2);
                mergeItemStacks((short) 3, (short) 11, 0);
                mergeItemStacks((short) 4, (short) 12, 1);
                mergeItemStacks((short) 5, (short) 13, 0);
                mergeItemStacks((short) 6, (short) 14, 0);
                mergeItemStacks((short) 7, (short) 15, 2);
                mergeItemStacks((short) 8, (short) 16, 0);
                removeItemKind(15, 1, 1);
            }
            if (gameTime != -1 && lastRow - gameTime > 3 && entityTable[506] != -1) {
                clearEntitySlot(38);
            }
        }
        if (overviewShown) {
            if (!needsRedraw) {
                return;
            }
            try {
                // needsRedraw is cleared before the drawing. If anything throws, the exception is
                // swallowed, and the map is not retried until another redraw is requested.
                needsRedraw = false;
                blocked = false;
                releaseImage(5);
                releaseImage(4);
                releaseImage(7);
                int width = getImage(9).getWidth();
                int height = getImage(9).getHeight();
                int left = (176 - width) / 2;
                int top = mapTop + 5;
                applyClip(graphics, activeClip);
                graphics.setColor(-1);
                graphics.fillRect(left - 3, top - 3, width + 6, height + 6);
                graphics.setColor(0);
                graphics.fillRect(left, top, width, height);
                // The map image is a 4-wide grid. Button index 5 sits at column 1, row 1, each
                // cell width / 4 pixels square.
                int cellSize = width / 4;
                for (int index = 0; index < visitedMaps.length; index++) {
                    if (visitedMaps[index] != 0) {
                        int x = left + index % 4 * cellSize;
                        int y = top + index / 4 * cellSize;
                        drawSprite(graphics, 9, left, top, 0, new int[]{x, y, x + cellSize, y + cellSize});
                    }
                }
                if (mapNumber < 16) {
                    applyClip(graphics, activeClip);
                    graphics.setColor(0xff0000);
                    // The red dot sits in the current map's grid cell, offset by 2 pixels per map
                    // cell of the target position. It is drawn only for maps 0 to 15.
                    graphics.fillRect(left + mapNumber % 4 * cellSize + targetX / cellWidth2 * 2 - 2, top + mapNumber / 4 * cellSize + targetY / cellHeight2 * 2 + 1, 2, 2);
                }
                return;
            } catch (Exception ignored) {}
        } else {
            if (isMusicOn || gameOver || blocked) {
                drawBackground(graphics);
                drawPlannedPath(graphics);
            }
            if (needsRedraw || stepsChanged) {
                needsRedraw = false;
                stepsChanged = false;
                byte[] digits = toDigits(getStepLimit(playerIndex) - getStepsTaken(playerIndex));
                // Clears a 16-pixel-wide box before redrawing the value, so a shorter number
                // leaves no old digits behind.
                graphics.setClip(measureLine(254) + 5, 1, 16, tileHeight - 1);
                graphics.setColor(0x543312);
                graphics.fillRect(measureLine(254) + 5, 1, 16, tileHeight - 1);
                drawBytesText(graphics, digits, 0, digits.length, measureLine(254) + 5, -1, 0, clipBounds);
            }
            for (short index = 0; index <= cellFlags.length - 1; index++) {
                if (cellFlags[index] != -1) {
                    drawTile(graphics, cellFlags[index]);
                }
            }
            drawBattleCursor(graphics);
        }
        if (isHelpShown) {
            isHelpShown = false;
            // Runs after this frame's drawing, so the level switch happens once the screen is
            // already painted.
            showMessage((short) 198, (short) 0, true);
        }
    }

    private static void drawBattleScreen(Graphics graphics) {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return;
        }
        if (needsRedraw) {
            needsRedraw = false;
            int columns = getImage(4).getWidth() / tileWidth;
            int tileCount = columns * (getImage(4).getHeight() / tileHeight);
            drawMapArea(graphics, titleRow, (short) 4, 0, 0, columns, tileCount, tileWidth, tileHeight);
            drawMapArea(graphics, subtitleRow, (short) 4, 0, 208 - tileHeight * subtitleRow[0].length, columns, tileCount, tileWidth, tileHeight);
            releaseImage(4);
            drawTextLine(graphics, 248, 88, cellHeight2 / 4, 5, activeClip);
            drawSoftKeyLabels(graphics, 227, 0);
        }
        if (pathMarks != null && isCancelled) {
            drawSpriteFrame(graphics, 120, pathMarks[0] * cellWidth2, pathMarks[1] * cellHeight2 + offsetY, 0, activeClip);
        }
        if (activeUnit < getContentCount(playerEntity)) {
            drawMoveRange(graphics, (int) activeUnit);
        }
        drawUnits(graphics, true);
        if (!gameOver && playerIndex == playerEntity) {
            drawBattleCursor(graphics);
        }
        if (itemInUse) {
            effectTicks++;
            if (effectTicks == 1) {
                cellState[cellState.length - 1] = 1;
                if (usedItem == 18) {
                    // Effect 18 places the marker at the effect cell, hidden until the effect
                    // finishes, and then resets its animation slot to 0.
                    pathMarks = new byte[2];
                    isCancelled = false;
                    pathMarks[0] = (byte) cursorX2;
                    pathMarks[1] = (byte) cursorRow2;
                    computeMoveRange();
                }
            }
            // The last cellState slot holds the running effect's animation state. Reaching 1
            // ends the effect.
            drawFrame(graphics, itemTypes[usedItem * itemTypeSize], cursorX2 * cellWidth2 + cellWidth2 / 2, (cursorRow2 + 1) * cellHeight2 + offsetY, cellState.length - 1, 0, activeClip);
            if (cellState[cellState.length - 1] == 1) {
                itemInUse = false;
                if (usedItem == 18) {
                    isCancelled = true;
                }
                effectTicks = 0;
                if (usedItem == 18) {
                    cellState[cellState.length - 1] = 0;
                } else {
                    // Hit codes below 100 are units, codes from 110 on are items.
                    short hitCell;
                    // findUnitAt returns a unit slot below 100 or an item code from 110 on, and
                    // anything from 100 to 109 makes the hit do nothing. The item index is hitCell
                    // - 110, so code 112 is item 2.
                    if ((hitCell = findUnitAt(playerIndex, cursorX2, cursorRow2)) < 100 || hitCell >= 110) {
                        if (hitCell < 100) {
                            int damage = 0;
                            switch (usedItem) {
                                case 2:
                                    damage = 500;
                                    break;
                                case 12:
                                    damage = 80;
                                    break;
                                case 13:
                                    damage = 90;
                                    break;
                                case 14:
                                    damage = 100;
                                    break;
                                case 21:
                                    damage = 120;
                                    break;
                                case 22:
                                    damage = 105;
                                    break;
                                default:
                                    break;
                            }
                            // Health lives at unitStats[slot * 2 + 1] and is clamped at zero.
                            // A unit with 90 hit by effect 14 (100) drops to 0 and gets state 4,
                            // while one with 150 keeps 50 and gets state 3.
                            unitStats[hitCell * 2 + 1] -= damage;
                            if (unitStats[hitCell * 2 + 1] < 0) {
                                unitStats[hitCell * 2 + 1] = 0;
                            }
                            if (unitStats[hitCell * 2 + 1] > 0) {
                                cellState[hitCell] = 3;
                            } else {
                                cellState[hitCell] = 4;
                            }
                            activeSlot = hitCell;
                        }
                        if (hitCell >= 110) {
                            int item = hitCell - 110;
                            short kind = unitStats[item * 2];
                            byte stackSize = unitTypes[kind * unitTypeSize + 2];
                            switch (usedItem) {
                                case 19:
                                    // Rounds the stack count up to the next whole multiple of
                                    // stackSize, even when it is already a multiple: count 7 with
                                    // stackSize 5 gives (1 + 1) * 5 = 10, and count 10 gives 15. A
                                    // stackSize of 0 would throw on the division.
                                    unitStats[item * 2 + 1] = (short) ((unitStats[item * 2 + 1] / stackSize + 1) * stackSize);
                                    break;
                                case 20:
                                    // Resets the item count to its base byte in the player's
                                    // content block times stackSize. A base of 2 with stackSize 5
                                    // gives 10.
                                    unitStats[item * 2 + 1] = (short) (entityContents[getContentOffset(playerEntity) + item * 2 + 1] * stackSize);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        if (isAttacking) {
            int stepLimit = cellWidth2;
            // The link animation advances 2 pixels per frame until it would pass cellWidth2. With
            // cellWidth2 16 it draws 8 frames, then applies the damage and clears attackTarget back
            // to 100.
            if (effectTicks + 2 <= stepLimit) {
                // An attackTarget of 100 means no target: nothing is drawn while the tick stays put.
                if (attackTarget != 100) {
                    effectTicks += 2;
                    int fromX = unitCells[activeUnit * 2] * cellWidth2;
                    // Both coordinates are scaled by cellWidth2, and the clip window slides along
                    // the line by effectTicks.
                    int fromY = unitCells[activeUnit * 2 + 1] * cellWidth2;
                    int toX = unitCells[attackTarget * 2] * cellWidth2;
                    int toY = unitCells[attackTarget * 2 + 1] * cellWidth2;
                    graphics.setColor(-1);
                    graphics.setClip(fromX + (toX - fromX) / cellWidth2 * effectTicks, fromY + (toY - fromY) / cellHeight2 * effectTicks, cellWidth2, cellHeight2);
                    graphics.drawLine(fromX + cellWidth2 / 2, fromY + cellHeight2 / 2, toX + cellWidth2 / 2, toY + cellHeight2 / 2);
                    return;
                }
            } else {
                effectTicks = 0;
                isAttacking = false;
                applyDamage(activeUnit, attackTarget, true);
                attackTarget = 100;
                nextBattleUnit();
                computeMoveRange();
            }
        }
    }

    private static int randomUpTo(int max) {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return 0;
        }
        // A negative bound returns 0 rather than taking a remainder by zero or by a negative
        // number.
        if (max < 0) {
            return 0;
        }
        // Masking the sign bit keeps the value non-negative, so the remainder falls in 0..max
        // inclusive. For max 5 the result is one of 0 through 5.
        return (random.nextInt() & 0x7fffffff) % (max + 1);
    }

    private static void drawDialogue(Graphics graphics) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return;
        }
        int[] listRect = cellRect(frameBoxes, 3);
        short pageCount = choiceLines[0];
        // Up and down keys only scroll when choicesShown is set, and they keep choiceIndex within
        // 0..pageCount-1. The key is consumed either way.
        if (choicesShown != 0) {
            if (pendingKey == 1 && choiceIndex > 0) {
                choiceIndex--;
                isRedrawList = true;
            }
            if (pendingKey == 6 && choiceIndex < pageCount - 1) {
                choiceIndex++;
                isRedrawList = true;
            }
        }
        pendingKey = 0;
        if (needsRedraw) {
            drawTitleBar(graphics, 253, frameBoxes);
            int[] textRect = cellRect(frameBoxes, 2);
            int visibleLines = (textRect[3] - textRect[1]) / lineHeight() - 1;
            // choicesShown becomes 1 when all entries fit within the visible line count.
            if (textLines.length - 1 <= visibleLines) {
                choicesShown = 1;
            }
        }
        if (isRedrawPage || needsRedraw) {
            graphics.setClip(0, recordSecond(frameBoxes, 2) * cellHeight2, 176, (recordFourth(frameBoxes, 2) + 1) * cellHeight2);
            graphics.drawImage(backBuffer, 0, 0, 0);
            drawScrollingText(graphics, textGlyphs, textLines, dialogueScroll, cellRect(frameBoxes, 2), 0, 0);
            if (choicesShown == 1) {
                isRedrawPage = false;
                isRedrawList = true;
            }
        }
        if (isRedrawList || needsRedraw) {
            byte listTop = recordSecond(frameBoxes, 3);
            byte listSpan = recordSpan(frameBoxes, 3);
            markerColumn = 176 / cellWidth2 - 1;
            if (choicesShown == 0) {
                drawFrame(graphics, 274, frameBoxes, 3, 0);
                markerRow = listTop + listSpan / 2 + 1;
            } else {
                isRedrawList = false;
                graphics.setClip(0, listTop * cellHeight2, 176, listSpan * cellHeight2);
                graphics.drawImage(backBuffer, 0, 0, 0);
                int lineY = (listTop + 1) * cellHeight2;
                // Starts one page before choiceIndex, so the previous page stays in view.
                // choiceIndex 0 or 1 both start at page 0.
                for (int page = choiceIndex <= 1 ? 0 : choiceIndex - 1; page <= pageCount - 1; page++) {
                    // choiceLines[0] is the page count and choiceLines[page + 1] points to that
                    // page's block. The block holds a line count followed by line boundaries, with
                    // line n spanning block[n + 1] to block[n + 2].
                    for (int line = 0; line <= choiceLines[choiceLines[page + 1]] - 1; line++) {
                        drawShortsText(graphics, textGlyphs, choiceLines[choiceLines[page + 1] + line + 1], choiceLines[choiceLines[page + 1] + line + 2], 88, lineY, 5, listRect);
                        lineY += lineHeight();
                    }
                    lineY += lineHeight();
                }
                short entryCount;
                // The scroll bar appears only with more than 2 pages. The thumb is track * 2 /
                // pages tall, for example 96 * 2 / 4 = 48.
                if ((entryCount = choiceLines[0]) > 2) {
                    int trackHeight = (scrollBarCells[3] - scrollBarCells[1]) * cellHeight2;
                    int thumbHeight = trackHeight * 2 / entryCount;
                    drawScrollBar(graphics, (scrollBarCells[1] + 1) * cellHeight2 + choiceIndex * ((trackHeight - thumbHeight) / pageCount - 1), thumbHeight, scrollBarCells[0] * cellWidth2);
                }
                markerRow = listTop + 2 + (choiceIndex <= 0 ? 0 : 2);
            }
            drawSelectionMarker(graphics);
            needsRedraw = false;
        }
    }

    private static void drawTradeBoard(Graphics graphics, byte[] listA, byte[] listB, short tableSelect) {
        // Each method is skipped when its guard value no longer matches the guard table.
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return;
        }

        int countA = listA.length / 2;
        int countB = listB.length / 2;
        if (needsRedraw) {
            drawTitleBar(screenGraphics, 221, frameBoxes);
            sideChanged = true;
            // Ceiling division gives the rows each list needs. For example, 7 entries over 3
            // columns give 2 + 1 = 3 rows. visibleRows is how many rows are visible at once.
            leftRows = countA / columns + (countA % columns > 0 ? 1 : 0);
            rightRows = countB / columns + (countB % columns > 0 ? 1 : 0);
            visibleRows = listCells / columns;
            // cursorSide records the side: 0 while the cursor is in the left list's columns, 1 in
            // the right list's.
            if (cursorColumn < columns) {
                cursorSide = 0;
            } else {
                cursorSide = 1;
            }

            sideChanged = true;
            drawBackground(graphics);
            needsRedraw = false;
        }

        // These key codes match the MIDP Canvas game actions UP 1, LEFT 2, RIGHT 5 and DOWN 6. Up
        // and down past the visible rows only request a scroll, which adjustScroll consumes later.
        switch(pendingKey) {
        case 1:
            if (cursorRow > 0) {
                --cursorRow;
            } else {
                scrollUpRequested = true;
            }
            break;
        case 2:
            if (cursorColumn > 0) {
                --cursorColumn;
                // On the last visible row with tradeList 0, column 2 is stepped over, so left and
                // right land on 1 or 3 instead.
                if (cursorColumn == 2 && tradeList == 0 && cursorRow == listCells / columns - 1) {
                    --cursorColumn;
                }

                if (cursorColumn < columns && cursorSide == 1) {
                    cursorSide = 0;
                    sideChanged = true;
                }
            }
            break;
        case 5:
            if (cursorColumn < columns * 2 - 1) {
                ++cursorColumn;
                if (cursorColumn == 2 && tradeList == 0 && cursorRow == listCells / columns - 1) {
                    ++cursorColumn;
                }

                if (cursorColumn >= columns && cursorSide == 0) {
                    cursorSide = 1;
                    sideChanged = true;
                }
            }
            break;
        case 6:
            if (cursorRow < listCells / columns - 1) {
                ++cursorRow;
                // With tradeList 0, column columns - 1 can never move down; the step is undone at
                // once.
                if (cursorColumn == columns - 1 && tradeList == 0) {
                    --cursorRow;
                }
            } else {
                scrollDownRequested = true;
            }
        }

        if (pendingKey != 0) {
            // labelBoxes holds columns * 2 cells per row, the left list's columns first. For
            // example, columns 3, cursorColumn 4 and cursorRow 1 give cell 10.
            int cell = cursorColumn + columns * 2 * cursorRow;
            markerColumn = recordThird(labelBoxes, cell);
            markerRow = recordFourth(labelBoxes, cell);
            pendingKey = 0;
        }

        if (sideChanged) {
            sideChanged = false;
            redrawRegion(new short[]{0, (short)(viewRows - 2), (short)(viewColumns / 2), (short)viewRows});
            if (cursorSide == 0) {
                drawSoftKeyLabels(screenGraphics, 222, 217);
            } else {
                drawSoftKeyLabels(screenGraphics, 223, 217);
            }
        }

        // Only the list whose half of the screen holds the selected cell consumes a pending scroll
        // request.
        if (markerColumn < viewColumns / 2) {
            scrollRow = adjustScroll(scrollRow, listA);
        } else {
            rightScrollRow = adjustScroll(rightScrollRow, listB);
        }

        // The highlight is the left list's index, or -1 when tradeList is 0, the cursor is on the
        // right, or the index is past the list.
        drawTradeColumn(graphics, 0, listA, tableSelect, scrollRow, 0, tradeList != 0 ? (cursorColumn < columns && cursorColumn + columns * (cursorRow + scrollRow) < listA.length / 2 ? cursorColumn + columns * (cursorRow + scrollRow) : -1) : -1);
        // Right-side indices take 3 off cursorColumn and add the left list's count, so one
        // cellState array covers both lists. The index is -1 when tradeList is 0, the cursor is on the left,
        // or the index is past the list.
        drawTradeColumn(graphics, 1, listB, tableSelect, rightScrollRow, listA.length / 2, tradeList != 0 ? (cursorColumn >= columns && cursorColumn + columns * (cursorRow + rightScrollRow) - 3 < listB.length / 2 ? cursorColumn + columns * (cursorRow + rightScrollRow) - 3 + listA.length / 2 : -1) : -1);
        if (leftRows > visibleRows) {
            // The thumb is placed at top + step * track / totalRows and is track * visible /
            // totalRows + 1 long. For example, layout rows 2 and 10 with cellHeight2 8 give a 56
            // px track; 6 rows with 3 visible at step 1 give y = 24 + 9 = 33 and height 29.
            drawScrollBar(graphics, (scrollBarCells[1] + 1) * cellHeight2 + scrollRow * ((scrollBarCells[3] - scrollBarCells[1] - 1) * cellHeight2) / leftRows, (scrollBarCells[3] - scrollBarCells[1] - 1) * cellHeight2 * visibleRows / leftRows + 1, scrollBarCells[0] * cellWidth2);
        }

        if (rightRows > visibleRows) {
            if (tradeList == 0) {
                drawScrollBar(graphics, (scrollBarCells[1] + 1) * cellHeight2 + rightScrollRow * ((scrollBarCells[3] - scrollBarCells[1] - 1) * cellHeight2) / rightRows, (scrollBarCells[3] - scrollBarCells[1] - 1) * cellHeight2 * visibleRows / rightRows + 1, scrollBarCells[0] * cellWidth2);
            } else {
                drawScrollBar(graphics, (scrollBarCells[5] + 1) * cellHeight2 + rightScrollRow * ((scrollBarCells[7] - scrollBarCells[5] - 1) * cellHeight2) / rightRows, (scrollBarCells[7] - scrollBarCells[5] - 1) * cellHeight2 * visibleRows / rightRows + 1, scrollBarCells[4] * cellWidth2);
            }
        }

        // Records are stride bytes long. Field +1 is the frame drawn and field +2 is the text
        // wrapped below it.
        byte[] table = tradeList != 0 ? itemTypes : unitTypes;
        byte stride = tradeList != 0 ? itemTypeSize : unitTypeSize;
        byte step = (byte)(tradeList != 0 ? 2 : 1);
        int index2;
        if (cursorColumn < columns) {
            if ((index2 = cursorColumn + columns * (cursorRow + scrollRow)) < listA.length / 2) {
                drawFrame(graphics, table[listA[index2 * 2] * stride + 1], frameBoxes, 2, 1);
                if (tradeList == 0) {
                    loadUnitInfo((short)listA[index2 * 2], (short)listA[index2 * 2 + 1], (byte)1, (byte)1, (byte)1);
                    drawScrollingText(graphics, composedText, composedLines, textScroll, cellRect(frameBoxes, 3), 2, step);
                } else {
                    textLines = wrapText(table[listA[index2 * 2] * stride + 2], 176 - 3 * tileWidth);
                }

                drawScrollingText(graphics, textGlyphs, textLines, textScroll, cellRect(frameBoxes, 3), 0, step);
            } else {
                // Clearing cellState leaves nothing highlighted when the cursor sits past the end
                // of its list.
                cellState = new byte[cellState.length];
            }
        } else if ((index2 = cursorColumn + columns * (cursorRow + rightScrollRow) - 3) < listB.length / 2) {
            drawFrame(graphics, table[listB[index2 * 2] * stride + 1], frameBoxes, 2, 1);
            if (tradeList == 0) {
                loadUnitInfo((short)listB[index2 * 2], (short)listB[index2 * 2 + 1], (byte)1, (byte)1, (byte)1);
                drawScrollingText(graphics, composedText, composedLines, textScroll, cellRect(frameBoxes, 3), 2, step);
            } else {
                textLines = wrapText(table[listB[index2 * 2] * stride + 2], 176 - 3 * tileWidth);
            }

            drawScrollingText(graphics, textGlyphs, textLines, textScroll, cellRect(frameBoxes, 3), 0, step);
        } else {
            cellState = new byte[cellState.length];
        }

        return;
    }

    /**
     * Left wins if both requests are set, and only the request acted on is cleared. A guard
     * mismatch returns 0, which resets the caller's position.
     */
    private static int adjustScroll(int position, byte[] list) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return 0;
        }

        if (scrollUpRequested) {
            scrollUpRequested = false;
            if (position - 1 >= 0) {
                --position;
            }
        } else if (scrollDownRequested) {
            scrollDownRequested = false;
            // Scrolling right stops once the next page would start past the list. For example,
            // columns 3, listCells 6 and 10 entries allow positions 0 to 2.
            if ((position + 1) * columns + listCells < list.length / 2 + columns) {
                ++position;
            }
        }

        return position;
    }

    private static void drawTradeColumn(Graphics graphics, int side, byte[] list, short tableSelect, int startIndex, int listOffset, int highlight) {
        if (integrityKey3 != IntegrityTable.keys[3]) {
            return;
        }

        if (list == null) {
            return;
        }

        int count = list.length / 2;
        // cellState is rebuilt only when the highlight changes, so redraws of the same selection
        // allocate nothing.
        if (highlight != -1 && cellState[highlight] == 0) {
            cellState = new byte[cellState.length];
            cellState[highlight] = 1;
        }

        byte[] table = tableSelect != 0 ? itemTypes : unitTypes;
        short stride = tableSelect != 0 ? itemTypeSize : unitTypeSize;
        int i;

        int offset;
        // When every entry fits, scrolling is ignored and all entries are drawn from index 0.
        if (listCells >= count) {
            for(i = 0; i <= count - 1; ++i) {
                // Visible slot offset o maps to cell o / columns * columns * 2 + o % columns, plus
                // 3 on the right side. For example, with columns 3, offset 4 on the right gives
                // cell 10.
                drawLabel(graphics, (short)table[list[i * 2] * stride], (short)list[i * 2 + 1], labelBoxes, i / columns * (columns * 2) + i % columns + (side > 0 ? 3 : 0), i + listOffset);
            }
        } else {
            for(i = columns * startIndex; i <= (listCells + columns * startIndex <= count - 1 ? listCells + columns * startIndex - 1 : count - 1); ++i) {
                offset = i - columns * startIndex;
                drawLabel(graphics, (short)table[list[i * 2] * stride], (short)list[i * 2 + 1], labelBoxes, offset / columns * (columns * 2) + offset % columns + (side > 0 ? 3 : 0), i + listOffset);
            }
        }

        return;
    }

    private static void drawPage(Graphics graphics, short optionId, byte[] listA, byte[] listB, byte stride) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return;
        }

        if (needsRedraw) {
            needsRedraw = false;
            drawTitleBar(graphics, optionId, frameBoxes);
            drawSoftKeyLabels(graphics, 227, 229);
            activeClip = statusClip;

            // Count the used cells and how many of them share the first cell's row.
            for(int i = 0; i <= labelBoxes.length / 4 - 1; ++i) {
                // Each labelBoxes cell is 4 bytes; a cell with both left and level 0 counts as
                // unused.
                if (recordThird(labelBoxes, i) != 0 || recordFourth(labelBoxes, i) != 0) {
                    ++cellCount;
                    if (recordSecond(labelBoxes, i) == recordSecond(labelBoxes, 0)) {
                        ++columnsPerPage;
                    }
                }
            }
        } else {
            drawBackground(graphics);
        }

        // columnsPerPage must be non-zero here, or the division throws. cellCount and
        // columnsPerPage are only ever added to, and only during a redraw, so they must start at
        // zero for each page.
        int rowsPerPage = cellCount / columnsPerPage;
        if (gridOffset > 0 && pendingKey == 2) {
            --gridOffset;
        }

        if (gridOffset < columnsPerPage - 1 && pendingKey == 5) {
            ++gridOffset;
        }

        if (pendingKey == 1) {
            if (gridRow > 0) {
                --gridRow;
            } else {
                scrollUpRequested = true;
            }
        }

        if (pendingKey == 6) {
            if (gridRow < rowsPerPage - 1) {
                ++gridRow;
            } else {
                scrollDownRequested = true;
            }
        }

        markerColumn = recordThird(labelBoxes, columnsPerPage * gridRow + gridOffset);
        markerRow = recordFourth(labelBoxes, columnsPerPage * gridRow + gridOffset);
        if (listA.length <= 0) {
            return;
        }

        int entryCount;
        int totalRows = (entryCount = listA.length / 2) / columnsPerPage + (entryCount % columnsPerPage > 0 ? 1 : 0);
        if (scrollUpRequested && scrollRow - 1 >= 0) {
            --scrollRow;
        }

        // Both scroll requests are cleared every call, whether or not they moved the page.
        scrollUpRequested = false;
        if (scrollDownRequested && (scrollRow + 1) * columnsPerPage + cellCount < entryCount + columnsPerPage) {
            ++scrollRow;
        }

        scrollDownRequested = false;
        if (pendingKey != 0) {
            // The selected index can exceed cellState, and the exception is swallowed, leaving
            // nothing highlighted.
            try {
                cellState = new byte[cellState.length];
                int selected;
                if ((selected = gridOffset + columnsPerPage * (scrollRow + gridRow)) < listA.length / 2) {
                    cellState[selected] = 1;
                }
            } catch (Exception ignored) {
            }
        }

        pendingKey = 0;
        int i;
        int first;
        if (cellCount < entryCount) {
            first = scrollBarCells[3] - scrollBarCells[1];
            drawScrollBar(graphics, (scrollBarCells[1] + 1) * cellHeight2 + scrollRow * ((first - 1) * cellHeight2) / totalRows, (first - 1) * cellHeight2 * rowsPerPage / totalRows + 1, scrollBarCells[0] * cellWidth2);
        }

        // Entries are drawn starting from columnsPerPage * scrollRow, at most cellCount of them and
        // never past the list's end.
        for(i = first = columnsPerPage * scrollRow; i <= (cellCount + first <= entryCount - 1 ? cellCount + first - 1 : entryCount - 1); ++i) {
            int slot = i - first;
            // Labels get a highlight slot only when listB is not unitTypes.
            drawLabel(graphics, (short)listB[listA[i * 2] * stride], (short)listA[i * 2 + 1], labelBoxes, slot, listB != unitTypes ? slot : -1);
        }

        int selectedEntry;
        // The frame and wrapped text are shown only for itemTypes entries.
        if ((selectedEntry = gridOffset + columnsPerPage * (scrollRow + gridRow)) < listA.length / 2 && listB == itemTypes) {
            byte frame = listB[listA[selectedEntry * 2] * stride + 1];
            textLines = wrapText(listB[listA[selectedEntry * 2] * stride + 2], 176 - 3 * tileWidth);
            drawFrame(graphics, frame, frameBoxes, 2, 1);
            textScroll = drawScrollingText(graphics, textGlyphs, textLines, textScroll, cellRect(frameBoxes, 3), 0, 1);
        }

    }

    private static void drawItemBanner(Graphics graphics, short kind, short count, boolean selected) {
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return;
        }

        if (needsRedraw) {
            needsRedraw = false;
            drawTitleBar(graphics, 258, frameBoxes);
            drawSoftKeyLabels(graphics, 0, 229);
            drawFrame(graphics, bannerFrame, frameBoxes, 2, 0);
            // For example, tileHeight 16 gives the rectangle 0, 112, 176, 192.
            activeClip = new int[]{ 0, 7 * tileHeight, 176, 224 - tileHeight * 2};
        }

        drawClippedMap(graphics, new int[]{0, cellHeight2 * 2, 3 * cellWidth2, cellHeight2 * 6});
        drawBackground(graphics);
        drawLabel(graphics, kind, count, labelBoxes, 0, selected ? 0 : -1);
        int[] area = cellRect(frameBoxes, 3);
        textScroll = drawScrollingText(graphics, textGlyphs, textLines, textScroll, area, 0, 0);
        drawScrollingText(graphics, composedText, composedLines, textScroll, area, 2, 0);
    }

    private static void loadUnitInfo(short tile, short bannerPos, byte scaleA, byte scaleB, byte scaleC) {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return;
        }

        try {
            bannerKind = unitTypes[tile * unitTypeSize];
            bannerVisible = false;
            bannerCount = bannerPos;
            bannerFrame = unitTypes[tile * unitTypeSize + 1];
            bannerText = 282;
            // These seven parts come from tile record fields 0 to 6. Non-negative values become
            // digit strings and negative values pick a text fragment. The product is cast to
            // short, so large sums truncate.
            short[] route = new short[]{unitTypes[tile * unitTypeSize + 2], (short)((unitTypes[tile * unitTypeSize + 4] + unitTypes[tile * unitTypeSize + 3]) * scaleA * scaleB), (short)(unitTypes[tile * unitTypeSize + 5] * scaleC), unitTypes[tile * unitTypeSize + 6], (short)(unitTypes[tile * unitTypeSize + 4] != 0 ? -1 : -2), -2, -2};
            int length = 0;
            composedText = new short[500];
            int i = 0;

            while(i < route.length) {
                short[] part;
                if (route[i] >= 0) {
                    part = toDigitsShort(route[i]);
                } else {
                    // Negative entries pick a fixed text fragment: -1 uses entry 235, others entry 236.
                    part = new short[lineStarts[(route[i] != -1 ? 236 : 235) + 1] - lineStarts[route[i] != -1 ? 236 : 235]];
                    System.arraycopy(textGlyphs, lineStarts[route[i] != -1 ? 236 : 235], part, 0, part.length);
                }

                System.arraycopy(part, 0, composedText, length, part.length);
                length += part.length;
                ++i;
                // Each part is followed by -2, and the last part by -1. The first part gets an
                // extra -2.
                composedText[length] = (short)(i >= route.length ? -1 : -2);
                ++length;
                if (i == 1) {
                    composedText[length] = -2;
                    ++length;
                }
            }

            composedText = resizeShorts(composedText, length);
            composedLines = computeLineBreaks(composedText, 0, 176 - 3 * tileWidth);
        } catch (Exception ignored) {
        }

        return;
    }

    private static void leftSoftKeyPressed() {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return;
        }

        switch(gameState) {
        case 0:
            if (!gameOver && !blocked && !overviewShown) {
                nextScreen = 15;
                return;
            }
            break;
        case 1:
            // menuLayout shifts which option the first row selects. With menuLayout 2, row 0
            // is case 0 (resume); with menuLayout 0, row 0 is case 2 (new game).
            switch(menuIndex + 2 - menuLayout) {
            case 0:
                // entityTable rows are 13 shorts; entry 12 is the map number.
                mapNumber = entityTable[playerEntity * 13 + 12];
                buildUnitList();
                nextScreen = 0;
                break;
            case 1:
                // Without a "GAME" record store a cutscene is shown and the screen stays
                // unchanged.
                if (!hasRecordStore("GAME")) {
                    showMessage((short)218, (short)1, true);
                    return;
                }

                releaseImage(2);
                releaseImage(7);
                playerIndex = 0;
                playerEntity = 0;
                loadGame();
                mapNumber = entityTable[playerEntity * 13 + 12];
                buildUnitList();
                nextScreen = 0;
                break;
            case 2:
                playerIndex = 0;
                playerEntity = 0;
                gameOver = false;
                lastRow = 0;
                gameTime = -1;
                isHelpShown = true;
                loadContents();
                mergeItemStacks(playerEntity, (short)76, 1);
                mergeItemStacks(playerEntity, (short)76, 2);
                mergeItemStacks(playerEntity, (short)76, 0);
                mapNumber = entityTable[playerEntity * 13 + 12];
                questStates = new byte[12];
                // difficulty 0, 1 and 2 give starting gold of 6000, 3000 and 1500.
                gold = difficulty != 0 ? (difficulty != 1 ? 1500 : 3000) : 6000;
                buildUnitList();
                nextScreen = 12;
                break;
            case 3:
                loadSettings();
                nextScreen = 10;
                break;
            case 4:
                nextScreen = 9;
                break;
            case 5:
                nextScreen = 8;
                break;
            case 6:
                try {
                    GameMidlet.midlet.destroyApp(true);
                } catch (Exception ignored) {
                }
            }
            break;
        case 2:
        case 17:
        case 18:
            selectPressed();
            if (!confirmed) {
                return;
            }

            previousScreen = gameState;
            nextScreen = 19;
            break;
        case 3:
            if (markerColumn < viewColumns / 2) {
                activeSide = 0;
                ownedCount = 0;
                // The slot includes the scroll offset and is cast to byte, so indices above 127
                // wrap negative.
                tradeSlot = (byte)(cursorColumn + (cursorRow + scrollRow) * columns);
                if (tradeList == 1) {
                    nextScreen = 7;
                    textLines = wrapText(199, 176 - 3 * tileWidth);
                    previousScreen = 3;
                    break;
                }

                if (tradeSlot >= playerStock.length >> 1) {
                    return;
                }
            } else {
                activeSide = 1;
                tradeSlot = (byte)(cursorColumn - columns + (cursorRow + rightScrollRow) * columns);
                if (tradeSlot >= otherStock.length >> 1) {
                    return;
                }

                // ownedCount becomes the smallest count among matching entries, capped at 120, or
                // 0 if none match.
                ownedCount = 120;
                boolean found = false;

                for(int i = 0; i < playerStock.length / 2; ++i) {
                    if (playerStock[i * 2] == otherStock[tradeSlot * 2]) {
                        found = true;
                        if (playerStock[i * 2 + 1] < ownedCount) {
                            ownedCount = playerStock[i * 2 + 1];
                        }
                    }
                }

                if (!found) {
                    ownedCount = 0;
                }

                if (playerStock.length < 10) {
                    if (found && tradeList == 0) {
                        textLines = wrapText(288, 176 - 3 * tileWidth);
                        nextScreen = 22;
                        return;
                    }
                } else if (!found && tradeList == 0) {
                    nextScreen = 7;
                    textLines = wrapText(277, 176 - 3 * tileWidth);
                    previousScreen = 3;
                    break;
                }
            }

            nextScreen = 5;
            break;
        case 5:
            if (tradeQuantity == 0) {
                return;
            }

            int merged;
            if (activeSide == 0) {
                merged = 0;

                for(int i = 0; i < otherStock.length / 2; ++i) {
                    // Stacks merge only while the sum stays at or below 120, in both directions.
                    if (otherStock[i * 2] == playerStock[tradeSlot * 2] && otherStock[i * 2 + 1] + tradeQuantity <= 120) {
                        merged = 1;
                        otherStock[i * 2 + 1] += tradeQuantity;
                        break;
                    }
                }

                if (merged == 0) {
                    otherStock = resizeBytes(otherStock, otherStock.length + 2);
                    otherStock[otherStock.length - 2] = playerStock[tradeSlot * 2];
                    otherStock[otherStock.length - 1] = tradeQuantity;
                }

                // Moving the whole count removes the record; otherwise the count is reduced in
                // place.
                if (tradeQuantity >= playerStock[tradeSlot * 2 + 1]) {
                    playerStock = removeByteRecord(playerStock, tradeSlot, 2);
                } else {
                    playerStock[tradeSlot * 2 + 1] -= tradeQuantity;
                }

                gold += tradeTotal;
            } else {
                merged = 0;
                if (!isLost) {
                    for(int i = 0; i < playerStock.length / 2; ++i) {
                        if (playerStock[i * 2] == otherStock[tradeSlot * 2] && playerStock[i * 2 + 1] + tradeQuantity <= 120) {
                            merged = 1;
                            playerStock[i * 2 + 1] += tradeQuantity;
                            break;
                        }
                    }
                }

                if (merged == 0) {
                    playerStock = resizeBytes(playerStock, playerStock.length + 2);
                    playerStock[playerStock.length - 2] = otherStock[tradeSlot * 2];
                    playerStock[playerStock.length - 1] = tradeQuantity;
                }

                if (tradeQuantity >= otherStock[tradeSlot * 2 + 1]) {
                    otherStock = removeByteRecord(otherStock, tradeSlot, 2);
                } else {
                    otherStock[tradeSlot * 2 + 1] -= tradeQuantity;
                }

                gold -= tradeTotal;
            }

            nextScreen = 3;
            break;
        case 6:
            if (activeUnit >= getContentCount(playerEntity)) {
                return;
            }

            nextScreen = 13;
            return;
        case 10:
            switch(optionIndex) {
            case 0:
            case 1:
                EffectPlayer.setSoundEnabled(!EffectPlayer.isSoundEnabled());
                soundDirty = true;
                return;
            case 2:
            case 3:
                EffectPlayer.setVibrationEnabled(!EffectPlayer.isVibrationEnabled());
                vibrationDirty = true;
                return;
            case 4:
                // difficulty and scrollSpeed cycle through 0 to 2 in both directions.
                --difficulty;
                if (difficulty < 0) {
                    difficulty = 2;
                }

                optionsDirty = true;
                return;
            case 5:
                ++difficulty;
                if (difficulty > 2) {
                    difficulty = 0;
                }

                optionsDirty = true;
                return;
            case 6:
                --scrollSpeed;
                if (scrollSpeed < 0) {
                    scrollSpeed = 2;
                }

                scrollSpeedDirty = true;
                return;
            case 7:
                ++scrollSpeed;
                if (scrollSpeed > 2) {
                    scrollSpeed = 0;
                }

                scrollSpeedDirty = true;
            default:
                return;
            }
        case 12:
            needsRedraw = true;
            int keyIndex = keyColumn + keyRow * 7;
            if (heroName == null) {
                heroName = new byte[0];
            }

            // The last key of the grid deletes a character; the others append one.
            if (keyIndex == 7 * (lineStarts[220] - lineStarts[219] <= 28 ? 4 : 5) - 1) {
                heroName = resizeBytes(heroName, heroName.length - 1);
            } else {
                // heroName holds at most 6 bytes; further keys are ignored.
                if (heroName.length < 6) {
                    heroName = resizeBytes(heroName, heroName.length + 1);
                    System.out.println("FIXME  " + textGlyphs[lineStarts[219] + keyIndex]);
                    heroName[heroName.length - 1] = (byte)textGlyphs[lineStarts[219] + keyIndex];
                    return;
                }

                return;
            }
            break;
        case 13:
            nextScreen = 6;
            return;
        case 15:
        case 20:
            nextScreen = 0;
            return;
        case 19:
            nextScreen = previousScreen;
        }

    }

    private static void rightSoftKeyPressed() {
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return;
        }

        switch(gameState) {
        case 0:
            if (!gameOver && !blocked && !overviewShown) {
                nextScreen = 20;
                return;
            }
            break;
        case 2:
        case 4:
        case 15:
        case 17:
        case 20:
        case 21:
            composedText = null;
            composedLines = null;
            nextScreen = 0;
            break;
        case 3:
            short startA = entityTable[playerEntity * 13 + tradeList * 2];
            short countA = entityTable[playerEntity * 13 + tradeList * 2 + 1];
            int shiftA = playerStock.length / 2 - countA;
            entityContents = spliceBytes(entityContents, playerStock, startA, countA, 2);
            // Splice the first list back and shift the later offsets before reading otherEntity's
            // start, because that start may have moved by shiftA * 2 bytes. For example, 5 stored
            // entries that grew to 7 give shiftA = 2, so later offsets shift by 4 bytes.
            shiftEntryOffsets(playerEntity, shiftA * 2, tradeList);
            short startB = entityTable[otherEntity * 13 + tradeList * 2];
            short countB = entityTable[otherEntity * 13 + tradeList * 2 + 1];
            int shiftB = otherStock.length / 2 - countB;
            entityContents = spliceBytes(entityContents, otherStock, startB, countB, 2);
            shiftEntryOffsets(otherEntity, shiftB * 2, tradeList);
            nextScreen = 0;
            break;
        case 5:
            nextScreen = 3;
            return;
        case 8:
        case 9:
            nextScreen = 1;
            return;
        case 10:
            saveSettings();
            nextScreen = 1;
            return;
        case 12:
            if (heroName == null) {
                // A null buffer gets a 3-byte default before it is saved.
                heroName = new byte[3];
                heroName[0] = 83;
                heroName[1] = 83;
                heroName[2] = 83;
            }

            saveSettings();
            nextScreen = 0;
            return;
        case 16:
            composedText = null;
            composedLines = null;
            nextScreen = previousScreen;
            return;
        case 18:
            nextScreen = returnScreen;
            return;
        case 19:
            nextScreen = previousScreen;
            return;
        default:
            break;
        }

    }

    private static void selectPressed() {
        // Like every method here, it returns without effect unless the field above equals the
        // matching IntegrityTable.keys slot.
        if(integrityKey3 != IntegrityTable.keys[3])
            return;

        switch(gameState) {
            case 0:
                // The last two bytes of movePath are the path's target column and row in map
                // cells. Subtracting the camera offset in cells gives screen cells, so a second
                // press on the same target confirms the move.
                if(movePath != null && cursorX2 == movePath[movePath.length - 2] - cameraX / cellWidth2 && cursorRow2 == movePath[movePath.length - 1] - cameraY / cellHeight2) {
                    // Each step takes two bytes, so the path is cut to the steps the player has
                    // left (the step limit minus the steps taken).
                    if((getStepLimit(playerIndex) - getStepsTaken(playerIndex)) * 2 < movePath.length) {
                        movePath = resizeBytes(movePath, (getStepLimit(playerIndex) - getStepsTaken(playerIndex)) * 2);
                    }
                    if(movePath.length == 0) {
                        movePath = null;
                        return;
                    }
                    // The timestamp is set 300 ms in the past, so code that compares against it
                    // sees 300 ms already gone.
                    lastFrameTime = System.currentTimeMillis() - 300;
                    gameOver = true;
                    blocked = true;
                    cellState[playerIndex] = 1;
                }
                // A confirmed move has set gameOver, which skips planning a new path.
                if(gameOver) {
                    break;
                }
                walkMaskStale = true;
                movePath = findPath(tileMap, walkMask, (byte)getEntityX(playerIndex), (byte)getEntityY(playerIndex), (byte)(cursorX2 + cameraX / cellWidth2), (byte)(cursorRow2 + cameraY / cellHeight2));
                if(movePath != null) {
                    isMusicOn = true;
                    return;
                }
                break;
            case 1:
            case 10:
            case 12:
                leftSoftKeyPressed();
                break;
            case 2:
            case 17:
            case 18:
                confirmed = false;
                // Slot index on the visible page. Example: 4 per row, gridRow 1, scrollRow 2,
                // offset 3 gives slot 15. The byte cast wraps slots above 127.
                byte entryIndex2 = (byte)(columnsPerPage * (gridRow + scrollRow) + gridOffset);
                composedText = null;
                if(gameState == 2) {
                    // Level row fields 2/3 (state 2) and 4/5 (state 18) hold the list start and
                    // entry count in entityContents. Entries are two bytes wide, and slots past the
                    // count are ignored.
                    if(entryIndex2 > entityTable[playerEntity * 13 + 3] - 1) {
                        return;
                    }
                    entryIndex = (short)(entryIndex2 * 2 + entityTable[playerEntity * 13 + 2]);
                    // itemTypes rows are itemTypeSize bytes wide. Fields 0, 1 and 2 feed the
                    // banner, the background and bannerText.
                    bannerKind = itemTypes[entityContents[entryIndex] * itemTypeSize];
                    bannerVisible = true;
                    bannerCount = entityContents[entryIndex + 1];
                    bannerFrame = itemTypes[entityContents[entryIndex] * itemTypeSize + 1];
                    bannerText = itemTypes[entityContents[entryIndex] * itemTypeSize + 2];
                } else
                if(gameState == 18) {
                    if(entryIndex2 > entityTable[playerEntity * 13 + 5] - 1) {
                        return;
                    }
                    entryIndex = (short)(entryIndex2 * 2 + entityTable[playerEntity * 13 + 4]);
                    bannerKind = itemTypes[entityContents[entryIndex] * itemTypeSize];
                    bannerVisible = true;
                    bannerCount = entityContents[entryIndex + 1];
                    bannerFrame = itemTypes[entityContents[entryIndex] * itemTypeSize + 1];
                    bannerText = itemTypes[entityContents[entryIndex] * itemTypeSize + 2];
                } else {
                    if(entryIndex2 > getContentCount(playerEntity) - 1) {
                        return;
                    }
                    entryIndex = (short)(entryIndex2 * 2 + getContentOffset(playerEntity));
                    loadUnitInfo(entityContents[entryIndex], entityContents[entryIndex + 1], meleeMultiplier, rangedMultiplier, defenseMultiplier);
                }
                confirmed = true;
                previousScreen = gameState;
                nextScreen = 16;
                break;
            case 3:
                byte itemKind = 0;
                // The upper half of the view reads playerStock and the lower half reads
                // otherStock.
                if(markerColumn < viewColumns / 2) {
                    if(playerStock == null || playerStock.length == 0) {
                        return;
                    }
                    tradeSlot = (byte)(cursorColumn + (cursorRow + scrollRow) * columns);
                    // Only the first byte of the pair is bounds-checked. The second read relies on
                    // the array holding whole pairs.
                    if((tradeSlot << 1) > playerStock.length - 1) {
                        return;
                    }
                    itemKind = playerStock[tradeSlot << 1];
                    bannerCount = playerStock[(tradeSlot << 1) + 1];
                } else {
                    if(otherStock == null || otherStock.length == 0) {
                        return;
                    }
                    tradeSlot = (byte)(cursorColumn - columns + (cursorRow + rightScrollRow) * columns);
                    if((tradeSlot << 1) > otherStock.length - 1) {
                        return;
                    }
                    itemKind = otherStock[tradeSlot << 1];
                    bannerCount = otherStock[(tradeSlot << 1) + 1];
                }
                if(tradeList == 0) {
                    loadUnitInfo((short)itemKind, bannerCount, (byte)1, (byte)1, (byte)1);
                } else {
                    bannerKind = itemTypes[itemKind * itemTypeSize];
                    bannerVisible = true;
                    bannerFrame = itemTypes[itemKind * itemTypeSize + 1];
                    bannerText = itemTypes[itemKind * itemTypeSize + 2];
                }
                previousScreen = 3;
                nextScreen = 16;
                break;
            case 5:
                if(menuSel == 1) {
                    if(tradeQuantity > 0) {
                        tradeQuantity--;
                    }
                } else
                if((activeSide == 0 && tradeQuantity < playerStock[(tradeSlot << 1) + 1]) ||
                   (activeSide == 1 && tradeQuantity < otherStock[(tradeSlot << 1) + 1] && unitPrice * (tradeQuantity + 1) <= gold)) {
                    if(activeSide == 0 && tradeQuantity == playerStock[(tradeSlot << 1) + 1] - 1 && playerStock.length == 2 && tradeList == 0) {
                        nextScreen = 7;
                        textLines = wrapText(287, 176 - 3 * tileWidth);
                        previousScreen = 5;
                    } else {
                        tradeQuantity++;
                        // ownedCount plus the amount never passes 120. Example: with ownedCount
                        // 115 the amount stops at 5.
                        if(ownedCount + tradeQuantity > 120)
                            tradeQuantity = (byte)(120 - ownedCount);
                    }
                }
                // Total cost of the chosen amount.
                tradeTotal = (short)(tradeQuantity * unitPrice);
                break;
            case 6:
                if(isLocked) {
                    // findUnitAt returns 100 when it finds nothing, and any lower value is a
                    // hit.
                    if(usedItem == 18 && findUnitAt(-1, cursorX2, cursorRow2) != 100)
                        break;
                    isLocked = false;
                    itemInUse = true;
                    effectTicks = 0;
                    if(usedItem == 19 || usedItem == 20)
                        EffectPlayer.play(7);
                    else
                        EffectPlayer.play(6);
                    break;
                }
                if(gameOver || (cellState[activeUnit] & 7) != 0)
                    break;
                // Stops the same unit from acting twice in a row.
                if(lastCell == activeUnit)
                    break;
                short gw = unitStats[activeUnit << 1];
                byte gw2 = unitTypes[gw * unitTypeSize + 6];
                byte gw3 = unitTypes[gw * unitTypeSize + 4];
                // A Manhattan distance within the range at offset 6 means a move. Otherwise the
                // unit attacks if offset 4 is positive.
                if(Math.abs(cursorX2 - unitCells[activeUnit << 1]) + Math.abs(cursorRow2 - unitCells[(activeUnit << 1) + 1]) <= gw2) {
                    if(walkMask[cursorX2][cursorRow2] != 0 || findUnitAt(playerIndex, cursorX2, cursorRow2) < 100) {
                        walkMaskStale = true;
                        movePath = findPath(tileMap, walkMask, (byte)unitCells[activeUnit << 1], (byte)unitCells[(activeUnit << 1) + 1], (byte)cursorX2, (byte)cursorRow2);
                        if(movePath != null) {
                            lastCell = activeUnit;
                            lastInputTime = System.currentTimeMillis();
                            gameOver = true;
                            cellState[activeUnit] = 1;
                        }
                    }
                    break;
                }
                if(gw3 <= 0)
                    break;
                pathStep = 0;
                movePath = null;
                gameOver = false;
                short ways;
                if((ways = findUnitAt(playerIndex, cursorX2, cursorRow2)) < 100) {
                    lastCell = activeUnit;
                    lastInputTime = System.currentTimeMillis();
                    attackTarget = ways;
                    cellState[activeUnit] = 2;
                    isAttacking = true;
                    EffectPlayer.play(5);
                }
                break;
            case 7:
            case 11:
                nextScreen = previousScreen;
                if(previousScreen == 0 && playerIndex != 0)
                    nextMapUnit();
                break;
            case 13:
                if(menuIndex == 0) {
                    if((entryIndex = findUnitAt(-1, cursorX2, cursorRow2)) == 100)
                        break;
                    entryIndex2 = unitTypes[unitStats[entryIndex << 1] * unitTypeSize + 2];
                    // (count + size - 1) / size is ceiling division. Example: 7 with size 3 gives
                    // 3.
                    loadUnitInfo((short)unitStats[entryIndex << 1], (short)((unitStats[(entryIndex << 1) + 1] + entryIndex2 - 1) / entryIndex2), (byte)meleeMultiplier, rangedMultiplier, (byte)defenseMultiplier);
                    previousScreen = 6;
                    nextScreen = 16;
                } else
                if(menuIndex == 1) {
                    nextScreen = 18;
                    returnScreen = 6;
                } else
                if(menuIndex == 2) {
                    if(!confirmed2)
                    {
                        compactUnitList(2);
                        if((playerIndex = savedPlayerIndex) != 0)
                            nextMapUnit();
                        nextScreen = 0;
                    } else
                        showMessage((short)181, (short)6, true);
                } else
                if(menuIndex == 3) {
                    nextScreen = 6;
                    nextBattleUnit();
                    battleCursorX = unitCells[activeUnit << 1];
                    battleCursorRow = unitCells[(activeUnit << 1) + 1];
                }
                break;
            case 14:
                int[] pos;
                // Lines per page are the text box height over the line height, less one. Each
                // press pages forward until the last page, then the next press moves on to the
                // script.
                int lines = ((pos = cellRect(frameBoxes, 2))[3] - pos[1]) / lineHeight() - 1;
                if(choicesShown == 0) {
                    if(dialogueScroll < textLines.length - lines - 1)
                        dialogueScroll += lines;
                    else
                        choicesShown++;
                    isRedrawPage = true;
                } else {
                    nextScript = choiceScripts[choiceIndex];
                }
                break;
            case 15:
                if(menuIndex == 0)
                    nextScreen = 4;
                else
                if(menuIndex == 1)
                    nextScreen = 2;
                else
                if(menuIndex == 2) {
                    nextScreen = 18;
                    returnScreen = 0;
                } else
                if(menuIndex == 3)
                    nextScreen = 17;
                else
                if(menuIndex == 4)
                    nextScreen = 21;
                else
                if(menuIndex == 5) {
                    overviewShown = true;
                    releaseImage(5);
                    releaseImage(2);
                    releaseImage(8);
                    nextScreen = 0;
                } else
                if(menuIndex == 6) {
                    exitRequested = true;
                    nextScreen = 0;
                }
                break;
            case 19:
                if(menuIndex == 0) {
                    nextScreen = 16;
                } else
                if(menuIndex == 1) {
                    // Using an item only consumes it in state 18 with returnScreen 6. Other
                    // screens just return to the item view.
                    if(!(previousScreen == 18 && returnScreen == 6)) {
                        nextScreen = 16;
                        break;
                    }
                    usedItem = entityContents[entryIndex];
                    // A count of 1 removes the whole entry. Otherwise the count drops by one.
                    if(bannerCount == 1) {
                        removeItemKind(entityContents[entryIndex], 1, 2);
                    } else {
                        entityContents[entryIndex + 1] = (byte)(entityContents[entryIndex + 1] - 1);
                    }
                    isLocked = true;
                    nextScreen = returnScreen;
                } else
                if(menuIndex == 2) {
                    if(previousScreen == 17 && entityTable[playerEntity * 13 + 1] == 1) {
                        nextScreen = 7;
                        textLines = wrapText(287, 176 - 3 * tileWidth);
                    } else
                    if(previousScreen == 2) {
                        nextScreen = 7;
                        textLines = wrapText(199, 176 - 3 * tileWidth);
                        previousScreen = 2;
                    } else {
                        if(previousScreen == 18)
                            removeItemKind(entityContents[entryIndex], 1, 2);
                        else
                        if(previousScreen == 17)
                            removeItemAt(entryIndex, 1);
                        nextScreen = previousScreen;
                    }
                }
                break;
            case 20:
                if(menuIndex == 0) {
                    releaseImage(7);
                    // Stores the map number in the player's row before saving. A failed save is
                    // ignored and the game still starts.
                    entityTable[playerEntity * 13 + 12] = (short)(byte)mapNumber;
                    try {
                        saveGame();
                    } catch (Exception e) {
                    }
                    showMessage((short)299, (short)0, true);
                }
                // These are separate ifs, not else-ifs, but only one index can match per call.
                if(menuIndex == 1) {
                    if(!hasRecordStore("GAME")) {
                        showMessage((short)218, (short)0, true);
                        return;
                    } else {
                        releaseImage(7);
                        loadGame();
                        pendingMap = entityTable[playerEntity * 13 + 12];
                    }
                }
                if(menuIndex == 2) {
                    releaseImage(5);
                    releaseImage(7);
                    entityTable[playerEntity * 13 + 12] = (short)(byte)mapNumber;
                    nextScreen = 1;
                }
                break;
            case 22:
                if(menuIndex == 0) {
                    isLost = true;
                    ownedCount = 0;
                }
                nextScreen = 5;
                break;
            }
    }

    /**
     * Rebuilds the player entity's entry list as (kind, count) byte pairs. Entries whose count is
     * 0 or less are dropped, and the ones that remain are packed together.
     */
    private static void compactUnitList(int div) {
        if(integrityKey5 != IntegrityTable.keys[5])
            return;

        byte[] pairs = new byte[getContentCount(playerEntity) << 1];
        int kept = 0;
        int dropped = 0;
        for(int i = 0; i < getContentCount(playerEntity); i++)
            if(unitStats[(i << 1) + 1] > 0) {
                pairs[(i - dropped) << 1] = (byte)unitStats[i << 1];
                byte stackSize = (byte)unitTypes[unitStats[i << 1] * unitTypeSize + 2];
                int stacks;
                // Rounds up count / per-stack size, then divides by div when the result is above
                // 1. Example: count 7 and size 3 give 3, and div 2 makes that 1. A size of 0 at
                // offset 2 would divide by zero.
                if((stacks = (unitStats[(i << 1) + 1] + stackSize - 1) / stackSize) > 1)
                    stacks /= div;
                pairs[((i - dropped) << 1) + 1] = (byte)stacks;
                kept++;
            } else
                dropped++;
        // The packed pairs replace the entity's old entries. Later offsets then move by the change
        // in byte length: going from 4 entries to 3 shifts them by -2.
        entityContents = spliceBytes(entityContents, resizeBytes(pairs, kept << 1), getContentOffset(playerEntity), getContentCount(playerEntity), 2);
        shiftEntryOffsets(playerEntity, (kept - getContentCount(playerEntity)) << 1, 0);
    }

    /**
     * Each time the canvas is shown, a redraw is forced and the stored settings are read again.
     */
    public final void showNotify() {
        if(integrityKey0 != IntegrityTable.keys[0])
            return;

        needsRedraw = true;
        loadSettings();
    }

    public final void hideNotify() {
        if(integrityKey5 != IntegrityTable.keys[5])
            return;

    }

    /**
     * keyTable rows are flat key/value byte pairs. This returns the value of the first matching
     * key, or 0 when none matches. A stored value of 0 therefore looks the same as a missing key.
     * Example: for row {3,7,5,9}, n=5 gives 9.
     */
    private static int findKeyAction(int n, int table) {
        if(integrityKey7 != IntegrityTable.keys[7])
            return 0;

        byte[] aByte = keyTable[table];
        for(int j = 0; j < aByte.length; j += 2)
            if(aByte[j] == n)
                return aByte[j + 1];

        return 0;
    }

    /**
     * Searches table 0 first, then table 1. A key found in table 0 with a nonzero value hides the
     * same key in table 1.
     */
    private static int keyAction(int n) {
        if(integrityKey2 != IntegrityTable.keys[2])
            return 0;

        int j;
        if((j = findKeyAction(n, 0)) != 0)
            return j;
        if((j = findKeyAction(n, 1)) != 0)
            return j;
        return 0;
    }

    /**
     * Hands the command to a new thread through threadCommand and spins until that thread has taken
     * it. thr must be nonzero, because zero is the "taken" signal. Only one handoff can be in
     * flight at a time.
     */
    public static final void runThreadCommand(int thr) {
        if(integrityKey3 != IntegrityTable.keys[3])
            return;

        threadCommand = thr;
        new Thread(instance).start();
        while(threadCommand != 0)
            Thread.yield();
    }

    /**
     * Body of every thread started by runThreadCommand. It copies the command, then clears
     * threadCommand so the caller stops spinning. Only -1 and -2 do any work. Any other value just
     * yields until GameMidlet.quitting is set.
     */
    public final void run() {
        if(integrityKey4 != IntegrityTable.keys[4])
            return;

        int command = threadCommand;
        threadCommand = 0;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (!GameMidlet.quitting) {
            switch (command) {
                case -1:
                    synchronized (this) {
                        // Holds the canvas lock while painting and sleeps about 10 ms, so the
                        // repaint thread and the loading thread never run at the same time.
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }
                    break;
                case -2:
                    synchronized (this) {
                        if (isLoadingBar) {
                            progress++;
                            try {
                                // progress is incremented before the switch, so it must start at
                                // -1 for step 0 to run. Each pass of the loop runs the next step
                                // once, in order 0..11, while isLoadingBar is set. Past 11 nothing
                                // runs.
                                switch (progress) {
                                    case 0:
                                        loadSounds();
                                        break;
                                    case 1:
                                        loadTextBlock(0);
                                        break;
                                    case 2:
                                        loadFont(0);
                                        break;
                                    case 3:
                                        loadContents();
                                        break;
                                    case 4:
                                        loadSpriteFrames();
                                        break;
                                    case 5:
                                        loadTileSheet(0);
                                        break;
                                    case 6:
                                        loadTileSheet(1);
                                        break;
                                    case 7:
                                        statusRows = loadByteGrid("m3.tmp");
                                        break;
                                    case 8:
                                        titleRow = loadByteGrid("m1.tmp");
                                        break;
                                    case 9:
                                        subtitleRow = loadByteGrid("m2.tmp");
                                        break;
                                    case 10:
                                        // The back buffer exists only from step 10 on. Drawing
                                        // into screenGraphics before then finds it null.
                                        backBuffer = Image.createImage(mapPixelWidth, mapPixelHeight);
                                        screenGraphics = backBuffer.getGraphics();
                                        needsRedraw = true;
                                        break;
                                    case 11:
                                        loadSettings();
                                        break;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
            }
            Thread.yield();
        }
    }

    /**
     * Only record 1 of the store is ever used. setRecord fails while the store is still empty, and
     * addRecord then creates the first record. In a fresh store that record gets id 1, which every
     * reader expects.
     */
    private static void writeRecord(ByteArrayOutputStream output, String name) {
        if(integrityKey2 != IntegrityTable.keys[2])
            return;

        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                rs.setRecord(1, output.toByteArray(), 0, output.size());
            } catch (RecordStoreException e) {
                rs.addRecord(output.toByteArray(), 0, output.size());
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    private static void saveSettings() {
        if(integrityKey1 != IntegrityTable.keys[1])
            return;

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeBoolean(EffectPlayer.soundEnabled);
            data.writeBoolean(EffectPlayer.vibrationEnabled);
            data.writeByte(difficulty);
            data.writeByte(scrollSpeed);

            writeRecord(output, "SETT");
        } catch (IOException e) {
        }
    }

    /**
     * The store is checked first because opening with create=false throws when it is missing.
     * Every reader expects the layout written by saveSettings.
     */
    private static void loadSettings() {
        if(integrityKey4 != IntegrityTable.keys[4])
            return;

        if(hasRecordStore("SETT"))
            try {
                DataInputStream input;
                RecordStore rs = RecordStore.openRecordStore("SETT", false);
                input = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                EffectPlayer.setSoundEnabled(input.readBoolean());
                EffectPlayer.setVibrationEnabled(input.readBoolean());
                // Both values were saved with writeByte, so only their low 8 bits survive, and
                // values above 127 come back negative.
                difficulty = input.readByte();
                scrollSpeed = input.readByte();
                rs.closeRecordStore();
            } catch (Exception e) {
            }
    }

    /**
     * The record layout here must match loadGame field for field. Level row 0 is written as 13
     * single bytes, keeping only the low 8 bits of each value. Later rows keep only fields 0..5,
     * 11 and 12, as shorts.
     */
    private static void saveGame() {
        if(integrityKey2 != IntegrityTable.keys[2])
            return;

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(lastRow);
            data.writeInt(gameTime);
            // The length is stored in one byte and read back signed, so the round trip holds only
            // for 0..127 bytes.
            data.writeByte(heroName.length);
            data.write(heroName);
            // gold, experience and nextLevelExperience are stored as shorts. Values outside
            // -32768..32767 come back wrapped.
            data.writeShort(gold);
            data.writeShort(experience);
            data.writeByte(heroLevel);
            data.writeShort(nextLevelExperience);
            data.writeShort(visitedMaps.length);
            data.write(visitedMaps);
            data.writeShort(questStates.length);
            data.write(questStates);

            short rows = (short)(entityTable.length / 13);
            data.writeShort(rows);
            // The current map number is copied into the player's row before writing, so the saved
            // row includes it.
            entityTable[playerEntity * 13 + 12] = (short)(byte)mapNumber;
            int i;
            for(i = 0; i < 13; i++)
                data.writeByte(entityTable[i]);
            for(i = 1; i < rows; i++) {
                data.writeShort(entityTable[i * 13]);
                data.writeShort(entityTable[i * 13 + 1]);
                data.writeShort(entityTable[i * 13 + 2]);
                data.writeShort(entityTable[i * 13 + 3]);
                data.writeShort(entityTable[i * 13 + 4]);
                data.writeShort(entityTable[i * 13 + 5]);
                data.writeShort(entityTable[i * 13 + 11]);
                data.writeShort(entityTable[i * 13 + 12]);
            }

            data.writeShort(entityContents.length);
            data.write(entityContents);

            writeRecord(output, "GAME");
        } catch (IOException e) {
        }
    }

    /**
     * Any exception ends the load where it happened. Fields already read keep their new values and
     * the rest keep the values set by loadContents.
     */
    private static void loadGame() {
        if(integrityKey0 != IntegrityTable.keys[0])
            return;

        try {
            if(!hasRecordStore("GAME"))
                return;

            loadContents();

            DataInputStream input;
            RecordStore rs = RecordStore.openRecordStore("GAME", false);
            try {
                input = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            } finally {
                rs.closeRecordStore();
            }

            lastRow = input.readInt();
            gameTime = input.readInt();
            heroName = new byte[input.readByte()];
            input.read(heroName);
            gold = input.readShort();
            experience = input.readShort();
            heroLevel = input.readByte();
            nextLevelExperience = input.readShort();
            visitedMaps = readBytes(input, input.readShort());
            questStates = readBytes(input, input.readShort());

            // rows comes from the record, not from entityTable, so the record and the table must
            // describe the same number of 13-short rows.
            short rows = input.readShort();

            int i;
            for(i = 0; i < 13; i++)
                entityTable[i] = input.readByte();
            for(i = 1; i < rows; i++) {
                entityTable[i * 13] = input.readShort();
                entityTable[i * 13 + 1] = input.readShort();
                entityTable[i * 13 + 2] = input.readShort();
                entityTable[i * 13 + 3] = input.readShort();
                entityTable[i * 13 + 4] = input.readShort();
                entityTable[i * 13 + 5] = input.readShort();
                entityTable[i * 13 + 11] = input.readShort();
                entityTable[i * 13 + 12] = input.readShort();
            }

            entityContents = readBytes(input, input.readShort());
        } catch (Exception e) {
        }
    }

    public static final boolean hasRecordStore(String name) {
        if(integrityKey5 != IntegrityTable.keys[5])
            return false;

        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Loads 0.mid..9.mid into slots 0..9. A file that fails to load leaves its slot null.
     */
    private static void loadSounds() {
        if(integrityKey5 != IntegrityTable.keys[5])
            return;

        try {
            effects = new EffectPlayer[10];
            for(int i = 0; i < 10; i++) {
                try {
                    effects[i] = new EffectPlayer(i + ".mid");
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }
}
