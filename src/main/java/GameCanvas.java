import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    public static int updateInterval = 10;
    /**
     * The instance is built during static initialisation, so any field declared below this line
     * still holds its default value when the constructor runs.
     */
    public static final GameCanvas instance = new GameCanvas();
    public static boolean needsRedraw = true;
    public static boolean soundOn = false;

    // debug toggle, switched by a key sequence on the title screen
    public static boolean cheatMode = false;

    /**
     * Seeded from the clock, so sequences differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());

    public static short defaultSpeed = 1;
    public static short cursorX = 2;
    public static short currentPlayer = 0;
    public static short gameState = 200;
    public static short nextScreen = 300;
    public static short moveDirection = 300;
    public static short[] animFrames = null;
    public static short[] overlaySprites = null;
    public static int animStep = 0;
    public static int cursorIndex = 0;
    public static boolean scrollLeftRequested = false;
    public static boolean scrollRightRequested = false;
    private static short playerIndex = 0;
    private static short targetX = 0;
    private static short targetY = 0;
    private static byte[] cellData = null;
    private static short coinCount = 0;
    private static short bestCost = 100;
    private static short lastFocus = 100;
    private static boolean isAttacking = false;
    private static boolean actionDone = false;
    private static boolean isLocked = false;
    private static short animType = 0;
    private static int savedCameraX = 0;
    private static int frameIndex = 0;

    // scroll metrics
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int moveStep = 8;
    private static int columnStart;
    private static int rowStart;
    private static int columnEnd;
    private static int rowEnd;
    private static int shiftX = 0;
    private static int shiftY = 0;
    private static int prevCameraX;
    private static int prevCameraY;
    private static int drawnColumns;
    private static int drawnRows = 0;
    private static int ringColumn;
    private static int ringRow = 0;

    public static byte[] mapData = null;
    public static byte[] altTopLayer = null;
    public static byte[] bottomLayer = null;
    public static short[] layerIndexes = null;
    public static short visibleTiles = 12;
    public static byte[][] collisionMap = new byte[17][17];
    public static byte[][] statusRows = new byte[2][16];
    public static byte[][] titleRow = new byte[1][16];
    public static byte[][] subtitleRow = new byte[1][16];
    public static byte[][] overlayMap = new byte[17][17];
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    private static short tileSetId = 0;

    public static Image backBuffer;
    public static Graphics screenGraphics;

    private static byte[] spriteBytes = new byte[0];
    private static byte[] fontBytes = new byte[0];
    private static byte[] textBytes = new byte[0];
    private static byte[] levelBytes = new byte[0];
    private static byte[] tableBytes = new byte[0];

    private static int pendingKey = 0;
    private static boolean firstRun = true;
    private static long startTime = 0L;
    public static long frameTime = 0L;
    public static boolean gameOver = false;
    public static boolean blocked = false;
    public static boolean isPaused = false;
    public static int score = 1000;
    public static byte gameSpeed = 1;
    public static int timer = 0;
    public static int timerLimit = 250;
    public static short currentLevel = 0;
    public static short levelNumber = 1;
    public static short stageNumber = 1;
    public static short nextScript = -1;
    public static byte[] cellFlags;
    public static byte[] cellTypes;
    public static short[] entityOffsets;
    public static byte[] entityStates;
    // 13 shorts per entity
    public static short[] levelTable;
    public static byte[] contentBytesB;
    public static byte[] itemCounts;
    public static short[] itemOffsets;
    public static byte[] cellState;
    public static byte cellBits = 9;
    public static byte[] tileTypes;
    public static byte itemStride = 4;
    public static byte[] tileFlags;
    public static byte[] altMapData = new byte[11];
    public static byte[] keyCodesScratch = new byte[16];
    public static byte[] routeColumns;
    public static byte[] routeRows;
    public static short[] goalPositions;
    public static byte[] pathCosts;
    public static byte[] pathMarks;
    public static int menuIndex = 0;
    public static int animTileA = 0;
    public static int animTileB = 0;
    public static int cursorX2 = 0;
    public static int cursorRow2 = 0;

    public static final int[] clipBounds = new int[]{0, 0, 176, 208};
    /**
     * This points to the same array as clipBounds, so a write through either name shows in both.
     */
    public static int[] activeLayerFlags = clipBounds;

    public static final byte[] tileSequence = new byte[]{0, 1, 6, 5, 9, 7, 17, 15, 4, 3, 2, 16, 4, 13, 11, 12, 10, 8, 6,
            14, 14, 3, 18};
    private static final byte[] keyCodesA = new byte[]{6, 18, 30, 20, 8, 69, 72, 78};
    private static final byte[] keyCodesB = new byte[]{12, 14, 24, 26, 32, 34, 36, 70, 73, 79};
    private static final byte[] keyCodesC = new byte[]{13, 15, 25, 27, 33, 35, 37, 71, 74, 80};
    private static final byte[] doorCodes = new byte[]{10, 16};
    private static final byte[] keyCodesE = new byte[]{11, 29};
    private static byte[] keyCodesF = null;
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
    public static short[] frameWidths;
    public static short[] frameHeights;
    private static final int[] initialValues = new int[]{31, 1, 0};
    private static byte[] textBuffer;
    private static short[] textOffsets;
    private static byte[] textLengths;
    private static byte textLine;
    private static byte textColumn;
    private static byte textPage;
    private static short[] lineStarts;
    private static short[] lineEnds;

    public static long lastKeyTime2 = 0L;
    public static boolean inputEnabled = true;
    public static short bestScore = 0;
    public static boolean fadeIn = false;
    public static boolean isLost = false;
    public static long lastSaveTime = 0L;
    public static long lastLoadTime = 0L;
    public static int anchorTileX = 0;
    public static int anchorTileY = 0;
    public static int killCount = 0;
    public static int bulletCount = 0;
    public static int bombCount = 0;
    public static boolean isPlayerDead = false;
    public static byte cellX = 1;
    public static byte attackBonus = 1;
    public static byte attackPower2 = 1;
    public static short pixelX = 0;
    public static short pixelY = 0;
    public static short introStage = 1;
    public static boolean isStageClear = false;
    public static int goalCount = 0;
    public static short animPhase2 = 0;
    public static int fuelLeft2 = 0;
    public static boolean isShielded = false;
    public static boolean isSlowed = false;
    public static boolean difficultyDirty = false;
    public static boolean isHasted = false;
    public static byte[] messageBuffer = null;
    public static int messageTimer = 0;
    public static int menuSelection = 0;
    public static int menuPage = 0;
    public static int menuRows = 0;
    public static int blinkCounter = 0;
    public static boolean isMusicOn = false;
    public static boolean isHelpShown = false;
    public static boolean edgeHintShown = false;
    public static boolean exitRequested = false;
    public static int lastRow = 0;
    public static int gameTime = -1;
    public static int dragSteps = 0;
    public static boolean confirmed2 = false;
    public static boolean isCancelled = false;
    public static short loadedSprite = -1;
    public static short[] columnLayout = null;
    public static short[] fadeTable = null;
    public static short animX = 0;
    public static short animY = 0;
    public static int animCounter = 0;
    public static boolean isRedrawPage = false;
    public static boolean isRedrawList = false;
    public static int maxHealth = 6;
    public static int columns = 3;
    public static int ammoCount = 0;
    public static int cursorRow = 0;
    public static int shieldCount = 0;
    public static boolean isBossActive = false;
    public static int lifeLimit = 3;
    public static int extraLives = 0;
    public static int continueCount = 0;
    public static byte[] mapFrames;
    public static byte[] mapFramesAlt;
    public static short hasSprite;
    public static byte activeSide = 0;
    public static byte frameIndex2 = 0;
    public static byte menuSel = 0;
    public static byte animFrame = 0;
    public static short costLeft = 0;
    public static short animTimer = 0;
    public static byte cellCount = 0;
    public static byte columnsPerPage = 0;
    public static byte gridOffset = 0;
    public static byte gridRow = 0;
    public static byte difficultyCode = 0;
    public static short entryIndex;
    public static short bannerX;
    public static short bannerY;
    public static short backgroundCode;
    public static boolean bannerVisible;
    public static short bonusTarget;
    private static short[] enemyPositions;
    private static byte[] enemyBits;
    private static short enemyCount;
    public static boolean confirmed = false;
    public static short attackPower = 0;
    public static int lastCell = 0;
    public static long lastInputTime = 0L;
    private static int pauseCounter = 0;
    public static boolean isLoadingBar = false;
    public static int progress = -1;
    public static long lastFrameTime = 0L;
    public static EffectPlayer[] effects = null;

    public static final boolean altKeyMode = false;

    // tile grid geometry
    public static int drawX = 6;
    public static int frameCount = 7;
    /**
     * 6 * 7 = 42.
     */
    public static int drawY = drawX * frameCount;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int altGridCols = 16;
    public static int altGridRows = 16;
    /**
     * Static fields initialise in the order they are written. These derived values read tileWidth,
     * tileHeight and the others above, and would see 0 if those were moved below.
     */
    public static int cellWidth2 = tileWidth;
    public static int cellHeight2 = tileHeight;
    public static int doubleStepX = tileWidth * 2;
    /**
     * 176 - 8 * 8 = 112.
     */
    public static int offsetX = 176 - tileWidth * 8;
    public static int offsetY = doubleStepX;
    /**
     * 175 / 8 + 3 = 24 columns.
     */
    private static int viewHeight = 175 / cellWidth2 + 3;
    /**
     * (224 - 16 - 1) / 8 + 3 = 25 + 3 = 28 rows.
     */
    private static int gridRows = (224 - altGridRows - 1) / cellHeight2 + 3;
    private static int[] columnOffsets = new int[viewHeight];
    private static int[] ringRows = new int[gridRows];

    // common clip presets
    public static final int[] layerFlagsB = new int[]{0, tileHeight * 2 + 2, 176, 200};
    public static final int[] panelClip = new int[]{0, tileHeight, 176, 200};
    public static final int[] drawColors = new int[]{0, 0, 176 + altGridCols, 208};
    public static final int[] statusClip = new int[]{0, tileHeight * 2 - 2, 176, 200};

    /**
     * 24 * 8 = 192 pixels wide and 28 * 8 = 224 pixels high.
     */
    public static final int mapPixelWidth = viewHeight * cellWidth2;
    public static final int mapPixelHeight = gridRows * cellHeight2;

    // pairs of key code and action code
    private static final byte[][] keyTable = new byte[][]{
        {-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8},
        {(byte) (altKeyMode ? 51 : 52), 2, (byte) (altKeyMode ? 56 : 54), 5, 50, 1, (byte) (altKeyMode ? 57 : 50), 1,
                (byte) (altKeyMode ? 55 : 56), 6, (byte) (altKeyMode ? 52 : 56), 6, 53, 8}
    };

    // offset of the entity's content pairs in contentBytesB
    private static short getEntityFlags(short entity) {
        // Each getter yields 0 when its key does not match, and callers use that 0 as real data.
        if (integrityKey7 != IntegrityTable.keys[7]) {
            return 0;
        }
        // Each entity takes 13 shorts: slot 0 is the content offset, 1 the pair count, 6 the row,
        // 7 the column, 8 the health and 9 the extra value. Entity 2 starts at index 26.
        return levelTable[13 * entity];
    }

    // number of content pairs of an entity
    private static short getEntityWidth(short entity) {
        if (integrityKey6 != IntegrityTable.keys[6]) {
            return 0;
        }
        return levelTable[13 * entity + 1];
    }

    // sums the second byte of each content pair of an entity
    private static short sumEntityCosts(short entity) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return 0;
        }
        short totalCost = 0;
        for (int i = 0; i < getEntityWidth(entity); i++) {
            // Pairs are two bytes and the cost is the second, e.g. offset 40 and pair 3 read index
            // 47. Bytes are signed, and the short total wraps past 32767.
            totalCost += contentBytesB[getEntityFlags(entity) + i * 2 + 1];
        }
        return totalCost;
    }

    // returns the id of an entity at map coordinates row col or 100 when absent
    private static short findEntityIndex(short row, short col) {
        // On a key mismatch this returns entity 0, not the 100 that means absent.
        if (integrityKey2 != IntegrityTable.keys[2]) {
            return 0;
        }
        // Slots holding -1 are empty and skipped. The first entity at the position wins.
        for (short i = 0; i <= cellFlags.length - 1; i++) {
            short entityId;
            if ((entityId = (short) cellFlags[i]) != -1 && row == getEntityRow(entityId) && col == getEntityCol(entityId)) {
                return entityId;
            }
        }
        return 100;
    }

    // returns an entities row and column in tile coordinates
    private static short getEntityRow(short entity) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return 0;
        }
        return levelTable[13 * entity + 6];
    }

    private static short getEntityCol(short entity) {
        if (integrityKey0 != IntegrityTable.keys[0]) {
            return 0;
        }
        return levelTable[13 * entity + 7];
    }

    private static short getEntityHealth(short entity) {
        if (integrityKey1 != IntegrityTable.keys[1]) {
            return 0;
        }
        return levelTable[13 * entity + 8];
    }

    private static short getEntityExtra(short entity) {
        if (integrityKey4 != IntegrityTable.keys[4]) {
            return 0;
        }
        return levelTable[13 * entity + 9];
    }

    public final void keyPressed(int keyCode) {
        if (integrityKey5 != IntegrityTable.keys[5]) {
            return;
        }
        // Keys are taken only while both fields still hold 300, their initial value. Otherwise the
        // press is dropped entirely.
        if (nextScreen == 300 && moveDirection == 300) {
            // a different key pressed too soon after the last one is ignored
            if (lastKeyPressed != keyCode && gameState != 0 && System.currentTimeMillis() - lastKeyTime < 200L) {
                return;
            }
            // && binds tighter than ||. Input passes if the player is free to act, or if the state
            // is neither 0 nor 6.
            if (!gameOver && !blocked && !actionDone && activeSlot == -1 || gameState != 0 && gameState != 6) {
                // 100 serves as the no-value mark, as in findEntityIndex.
                if (bestCost != 100 && gameState == 6 && cellState[bestCost] != 0) {
                    return;
                }
                // The time is stamped only after the filters, so ignored presses do not restart
                // the 200 ms window.
                lastKeyPressed = keyCode;
                lastKeyTime = System.currentTimeMillis();

                if (gameState == 100) {
                    return;
                }

                // While sound is on in state 0, the first key only switches it off, drops image 4
                // and sets blocked.
                if (gameState == 0 && soundOn) {
                    soundOn = false;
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
                                    score = 100000;
                                    needsRedraw = true;
                                }
                                if (code == 1) {
                                    short[] entities = {1, 2, 3, 4, 5, 6, 7, 8};
                                    for (int e = 0; e < entities.length; e++) {
                                        for (int pair = 0; pair < getEntityWidth(entities[e]); pair++) {
                                            // These are the second bytes of each content pair, the
                                            // same bytes sumEntityCosts adds up, so entities 1 to
                                            // 8 get a cost of 100 per pair.
                                            contentBytesB[getEntityFlags(entities[e]) + 2 * pair + 1] = 100;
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
                                    // Slot 9 is the one getEntityExtra reads, with currentLevel
                                    // used as the entity index.
                                    levelTable[currentLevel * 13 + 9] = 999;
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
                switch (action = lookupAnyPair(keyCode)) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        if (gameState == 0 || gameState == 6) {
                            lastKeyTime2 = System.currentTimeMillis();
                            inputEnabled = true;
                        }
                        // Movement actions stay pending until keyReleased clears them.
                        pendingKey = action;
                        return;
                    case 8:
                        System.gc();
                        updateState2();
                        return;
                    case 120:
                        System.gc();
                        updateState();
                        return;
                    case 121:
                        System.gc();
                        advanceState();
                        return;
                    default:
                        switch (gameState) {
                            case 0:
                                if (!gameOver && !blocked) {
                                    if (keyCode == 42) {
                                        short row = levelTable[playerIndex * 13 + 6];
                                        short col = levelTable[playerIndex * 13 + 7];
                                        // row and col must lie in 1..15, or a neighbour index
                                        // falls outside the 17 by 17 collisionMap and throws here,
                                        // outside paint's handlers. exitRequested is set whether
                                        // or not the script is queued.
                                        if (altMapData[1] == 1
                                                && (containsShort(collisionMap[row][col], passableTiles)
                                                || containsShort(collisionMap[row - 1][col], passableTiles)
                                                || containsShort(collisionMap[row - 1][col + 1], passableTiles)
                                                || containsShort(collisionMap[row][col - 1], passableTiles)
                                                || containsShort(collisionMap[row][col + 1], passableTiles)
                                                || containsShort(collisionMap[row + 1][col - 1], passableTiles)
                                                || containsShort(collisionMap[row + 1][col], passableTiles)
                                                || containsShort(collisionMap[row + 1][col + 1], passableTiles))) {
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
                                        enterLevel(cost >= 20 ? (short) (cost >= 50 ? 296 : 295) : (short) 294,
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
                                entryIndex = findPathCell(-1, cursorX2, cursorRow2);
                                if (entryIndex == 100) {
                                    return;
                                }
                                // tileTypes holds cellBits bytes per tile type, and byte 2 is the
                                // stride.
                                byte stride = tileTypes[goalPositions[entryIndex * 2] * cellBits + 2];
                                if (entryIndex != 100) {
                                    loadTileRoute(goalPositions[entryIndex * 2],
                                            (short) ((goalPositions[entryIndex * 2 + 1] + stride - 1) / stride), cellX,
                                            attackBonus, attackPower2);
                                    bonusTarget = gameState;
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
            Exception failure = e;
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
        setClipRect(graphics, clip);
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
        Image image = getImage((int) charImageIndexes[frame]);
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
}
