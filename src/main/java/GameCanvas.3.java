import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static and shared by every method; screens change by setting nextScreen, which
 * applyStateChange consumes once per tick.
 */
public final class GameCanvas extends FullCanvas
    implements Runnable
{
    public static final boolean altKeyMode;
    public static boolean needsRedraw;
    public static boolean soundOn;
    public static boolean cheatMode;
    public static short cursorX;
    public static short currentPlayer;
    public static short gameState;
    public static short nextScreen;
    public static short moveDirection;
    public static short[] animFrames;
    public static short[] overlaySprites;
    public static int animStep;
    public static int cursorIndex;
    private static short playerIndex;
    private static short targetX;
    private static short targetY;
    private static byte[] cellData;
    private static short coinCount;
    private static short bestCost;
    private static int savedCameraX;
    private static int frameIndex;
    public static int cameraX;
    public static int cameraY;
    public static int moveStep;
    private static int combo;
    private static int comboTimer;
    private static int cellWidth;
    private static int cellHeight;
    private static int savedOffsetX;
    private static int savedOffsetY;
    private static int animPhase;
    private static int animCounter2;
    public static int drawX;
    public static int frameCount;
    public static int drawY;
    public static int tileWidth;
    public static int tileHeight;
    public static int altGridCols;
    public static int altGridRows;
    public static int cellWidth2;
    public static int cellHeight2;
    public static int doubleStepX;
    public static int offsetX;
    public static int offsetY;
    private static int viewHeight;
    private static int gridRows;
    public static short currentTeam;
    public static byte[][] collisionMap;
    public static byte[][] fieldTiles;
    public static short gridColumns;
    public static short gridRows2;
    private static short mapImageIndex;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    private static byte[] menuData;
    private static byte[] itemData;
    private static byte[] chestList;
    private static byte[] layoutData;
    private static byte[] animData;
    private static boolean firstRun;
    public static long elapsedTime;
    public static boolean gameOver;
    public static boolean blocked;
    public static int score;
    public static byte difficulty;
    public static int bonusTimer2;
    public static short currentLevel;
    public static short altLevel;
    public static short nextScript;
    public static byte[] cellFlags;
    public static byte[] activeUnitIds;
    public static short[] entityData;
    public static byte[] contentBytesA;
    public static short[] levelTable;
    public static byte[] contentBytesB;
    public static byte[] cellState;
    public static byte frameStride;
    public static byte[] frameTable;
    public static byte[] altMapData;
    public static byte[] buttonStates;
    public static byte[] animFrames2;
    public static byte[] cellPositions;
    public static byte[] bombList;
    public static int menuIndex;
    public static int animTileA;
    public static int animTileB;
    public static int cursorX2;
    public static int cursorRow2;
    public static final int[] clipBounds;
    public static final int[] layerFlagsB;
    public static int[] activeLayerFlags;
    public static final byte[] levelCodes;
    public static int activeSlot;
    public static Image[] tileImages;
    private static short[] layerOffsets;
    private static short[] layerData;
    public static short bestScore;
    public static boolean fadeIn;
    public static boolean isLost;
    public static short pixelX;
    public static short pixelY;
    public static int goalCount;
    public static short animPhase2;
    public static int fuelLeft;
    public static boolean isMusicOn;
    public static int gameTime;
    public static int anchorTime;
    public static boolean confirmed2;
    public static boolean isCancelled;
    public static short loadedSprite;
    public static short[] columnLayout;
    public static short[] fadeTable;
    public static short animX;
    public static short animY;
    public static int animCounter;
    public static boolean isRedrawPage;
    public static boolean isRedrawList;
    public static int columns;
    public static int maxHealth;
    public static int ammoCount;
    public static int cursorRow;
    public static byte[] mapFrames;
    public static byte[] mapFramesAlt;
    public static short hasSprite;
    public static byte activeSide;
    public static byte frameIndex2;
    public static byte animFrame;
    public static short animTimer;
    public static byte cellCount;
    public static byte columnsPerPage;
    public static byte gridOffset;
    public static byte gridRow;
    public static short bonusTarget;
    private static short[] enemyPositions;
    private static short enemyCount;
    public static long lastFrameTime;
    // Each method bails out unless its key matches the guard table entry
    public static int guardKey1 = 30430;
    public static int guardKey2 = 42249;
    public static int integrityCode3 = 53614;
    public static int guardKey4 = 42220;
    public static int guardKey5 = 64555;
    public static int guardKey6 = 6996;
    public static int guardKey7 = 45535;

    /**
     * Returns false both when the guard fails and when no element matches, so a caller cannot tell
     * the two apart.
     */
    private static boolean containsByte(byte b, byte[] array) {
        if (integrityCode3 != GuardTable.keys[3]) {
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
        if (guardKey5 != GuardTable.keys[5])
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
        if (guardKey2 != GuardTable.keys[2]) {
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
            updatePlayerTurn();
            advanceLevel();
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
     * nextScript is a one-shot index into entityData, and -1 means nothing is queued. A value at
     * or beyond entityData.length is ignored and stays set.
     */
    private static void runScriptOp()
    {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        if ((nextScript != -1) && (nextScript < entityData.length)) {
            nextScreen = 0;
            gameOver = false;
            int pos = entityData[nextScript];
            // Cleared before dispatch, so an op that queues another script keeps that new value
            // for the next tick.
            nextScript = -1;

            // The byte at pos is the opcode, and its operands follow at pos+1, pos+2 and on.
            // levelTable holds 13 shorts per record, so record n starts at n*13.
            switch (contentBytesA[pos])
            {
            case 0:
            case 1:
                // 1 when a "GAME" save record exists, else 0. Screen 1 picks its map file from
                // this value.
                currentPlayer = (short) (byte) (hasSavedData("GAME") ? 1 : 0);
                enterLevel((short) 279, (short) 1, true);
                return;
            case 3:
            {
                bestScore = playerIndex;
                boolean isDark;
                // Difficulty 1 always takes altLevel, 2 decides by randomUpTo(1), and any other
                // value takes currentLevel.
                switch (difficulty)
                {
                case 1:
                    isDark = true;
                    break;
                case 2:
                    isDark = randomUpTo(1) != 0;
                    break;
                default:
                    isDark = false;
                    break;
                }

                // coinCount is the start pair index into cellPositions for screen 6. On the alt
                // side it is the current level's entity width; otherwise it is pair 0.
                if (isDark) {
                    playerIndex = altLevel;
                    coinCount = getEntityWidth(currentLevel);
                } else {
                    playerIndex = currentLevel;
                    coinCount = 0;
                }

                if (altLevel == 49) {
                    setEntityFlag(20, (byte)114);
                }
                bombList = null;
                isCancelled = false;
                loadLevel();
                nextScreen = 6;
                return;
            }
            case 4:
            {
                short recordNum;
                // An operand of -1 selects altLevel as the record.
                if (contentBytesA[(pos + 1)] != -1)
                    recordNum = (short)contentBytesA[(pos + 1)];
                else {
                    recordNum = altLevel;
                }
                levelTable[(recordNum * 13 + 11)] = ((short)contentBytesA[(pos + 2)]);
                return;
            }
            case 5:
                score += 500;
                clearEntitySlot(altLevel);
                enterLevel((short) 182, (short) 0, true);
                return;
            case 6:
            {
                short x = (short)contentBytesA[(pos + 2)];
                short y = (short)contentBytesA[(pos + 3)];
                // The grid cell goes to fields 6 and 7 of the player's record. The pixel target is
                // cell times cell size, e.g. cell 3 with cellWidth2 16 gives targetX 48.
                levelTable[(playerIndex * 13 + 6)] = ((short)(byte)x);
                levelTable[(playerIndex * 13 + 7)] = ((short)(byte)y);
                targetX = (short)(x * cellWidth2);
                targetY = (short)(y * cellHeight2);
                blocked = true;
                // Any value other than 300 makes applyStateChange, which runs next in tickGame,
                // switch to screen 100 this same tick.
                moveDirection = (short)contentBytesA[(pos + 1)];
                // Only directions 20 and 12 reload entry positions.
                if ((moveDirection != 20) && (moveDirection != 12))
                    break;
                loadEntryPositions();
                return;
            }
            case 7:
            {
                // Operands are a text id, a record count, then count pairs of text id and fade
                // value starting at pos+3.
                loadedSprite = unsignedByte(contentBytesA[(pos + 1)]);
                short nr_records = (short)contentBytesA[(pos + 2)];

                // Layout: [0] is the count, and [1..count] hold the start of each block. Each
                // block is its line count (length-1) followed by the wrapped table. With 2 records
                // of 4 and 5 entries: [1]=3, [3]=3, data 4..7, [2]=8, [8]=4, data 9..13.
                // Everything must fit in 100 entries, or arraycopy throws.
                columnLayout = new short[100];

                fadeTable = new short[nr_records];
                columnLayout[0] = nr_records;
                // text tables are stored after the per-record offsets
                int pos_ = nr_records + 1;
                for (int i = 0; i <= nr_records - 1; i++) {
                    short[] tabel = wrapText(unsignedByte(contentBytesA[(pos + 3 + i * 2)]), 176 - 3 * tileWidth);
                    columnLayout[(1 + i)] = ((short)pos_);
                    columnLayout[pos_] = ((short)(tabel.length - 1));
                    System.arraycopy(tabel, 0, columnLayout, pos_ + 1,
                        tabel.length);
                    pos_ += tabel.length + 1;
                    fadeTable[i] = ((short)contentBytesA[(pos + 3 + i * 2 + 1)]);
                }
                animFrames = wrapText(loadedSprite, 176 - 3 * tileWidth);
                nextScreen = 14;
                System.out.println("Complitted : " + loadedSprite);
                return;
            }
            case 8:
                hasSprite = (short)contentBytesA[(pos + 1)];
                // Field 2*hasSprite+1 of a record is a pair count (two bytes per pair), and field
                // 2*hasSprite is the offset into contentBytesB. The same is read for both the
                // current and the alt level.
                mapFrames = new byte[levelTable[(13 * currentLevel + hasSprite * 2 + 1)] * 2];
                System.arraycopy(contentBytesB, levelTable[(13 * currentLevel + hasSprite * 2)],
                    mapFrames, 0, mapFrames.length);

                mapFramesAlt = new byte[levelTable[(13 * altLevel + hasSprite * 2 + 1)] * 2];
                System.arraycopy(contentBytesB, levelTable[(13 * altLevel + hasSprite * 2)],
                    mapFramesAlt, 0, mapFramesAlt.length);
                nextScreen = 3;
                return;
            case 9:
            {
                byte i = contentBytesA[(pos + 1)];
                clearEntitySlot(altLevel);
                mergeItemStacks(currentLevel, altLevel, i);
                // Record 49 also clears record 20 before returning.
                if (altLevel == 49) {
                    clearEntitySlot(20);
                    return;
                }
                break;
            }
            case 10:
                levelTable[(contentBytesA[(pos + 1)] * 13 + 12)] = ((short)contentBytesA[(pos + 2)]);
                return;
            case 11:
                clearEntitySlot(contentBytesA[(pos + 1)]);
                return;
            case 12:
            {
                byte quest_id = contentBytesA[(pos + 1)];
                // The entry becomes 1 here and 2 in op 13. Screen 21 gathers text only for entries
                // still at 1.
                if (quest_id < altMapData.length)
                    altMapData[(quest_id - 1)] = 1;
                switch (quest_id)
                {
                case 1:
                    System.out.println("Quest : " + quest_id);
                    setEntityFlag(17, (byte)11);
                    setEntityFlag(24, (byte)20);
                    return;
                case 2:
                    enterLevel((short) 168, (short) 0, true);
                    return;
                case 4:
                    setEntityFlag(37, (byte)57);
                    return;
                case 5:
                    setEntityFlag(38, (byte)66);
                    anchorTime = gameTime;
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
                    enterLevel((short) 173, (short) 0, true);
                    return;
                case 116:
                    clearEntitySlot(20);
                    clearEntitySlot(altLevel);
                    mergeItemStacks(currentLevel, altLevel, 0);
                    return;
                case 117:
                    setEntityFlag(22, (byte)112);
                    nextScript = 3;
                    confirmed2 = true;
                    return;
                case 118:
                    setEntityFlag(18, (byte)16);
                    setEntityFlag(17, (byte)8);
                    enterLevel((short) 170, (short) 0, true);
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
                    levelTable[(currentLevel * 13 + 9)] += 20;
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
                    mergeItemStacks(currentLevel, (short) 18, 1);
                    setEntityFlag(23, (byte)113);
                    return;
                case 126:
                    setEntityFlag(41, (byte)81);
                    mergeItemStacks(currentLevel, (short) 27, 1);
                    clearEntitySlot(27);
                    return;
                case 127:
                    setEntityFlag(25, (byte)45);
                    setEntityFlag(17, (byte)106);
                    mergeItemStacks(currentLevel, (short) 25, 1);
                    score -= 50;
                    return;
                default:
                    break;
                }

                return;
            }
            case 13:
            {
                byte quest_id = contentBytesA[(pos + 1)];
                if (quest_id < altMapData.length)
                    altMapData[(quest_id - 1)] = 2;
                // Text shown when the quest id has no case.
                int textId = 168;
                switch (quest_id)
                {
                case 1:
                    score += 250;
                    setEntityFlag(18, (byte)17);
                    removeItemKind(0, 1, 1);
                    mergeItemStacks(currentLevel, (short) 17, 0);
                    clearEntitySlot(17);
                    textId = 172;
                    break;
                case 2:
                    setEntityFlag(30, (byte)52);
                    mergeItemStacks(currentLevel, (short) 30, 0);
                    mergeItemStacks(currentLevel, (short) 30, 2);
                    score += 500;
                    textId = 175;
                    break;
                case 3:
                    clearEntitySlot(26);
                    score += 1000;
                    removeItemKind(9, 1, 1);
                    mergeItemStacks(currentLevel, (short) 26, 2);
                    textId = 174;
                    break;
                case 4:
                    score += 2500;
                    clearEntitySlot(37);
                    removeItemKind(10, 1, 1);
                    mergeItemStacks(currentLevel, (short) 37, 0);
                    textId = 175;
                    break;
                case 5:
                    score += 250;
                    clearEntitySlot(38);
                    mergeItemStacks(currentLevel, (short) 38, 0);
                    textId = 176;
                    break;
                case 6:
                    clearEntitySlot(28);
                    score += 1500;
                    levelTable[(currentLevel * 13 + 9)] -= 20;
                    removeItemKind(3, 1, 1);
                    mergeItemStacks(currentLevel, (short) 28, 1);
                    textId = 177;
                    break;
                case 8:
                    score += 1000;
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
                    score += 1000;
                    clearEntitySlot(20);
                    textId = 178;
                    break;
                case 11:
                    score += 1000;
                    clearEntitySlot(29);
                    removeItemKind(7, 1, 1);
                    mergeItemStacks(currentLevel, (short) 29, 1);
                    textId = 179;
                    break;
                default:
                    break;
                }

                // Every completion adds 40 to bonusTimer2 and shows the chosen text, whatever the
                // id.
                bonusTimer2 += 40;
                enterLevel((short) textId, (short) 0, true);
                break;
            }
            case 14:
                enterLevel(unsignedByte(contentBytesA[pos + 1]), (short)0, true);
                return;
            case 15:
                setEntityFlag(contentBytesA[(pos + 1)], (byte)24);
                return;
            case 16:
                EffectPlayer.play(contentBytesA[(pos + 1)]);
                return;
            default:
                break;
            }
            return;
        }
    }

    /**
     * The parameters shadow the static currentLevel and soundOn, so those fields stay untouched.
     * The first argument is a text id wrapped for screen 7, and the second is stored in
     * bonusTarget.
     */
    private static void enterLevel(short currentLevel, short bonus, boolean soundOn)
    {
        if (guardKey5 != GuardTable.keys[5])
        {
            return;
        }
        animFrames = wrapText(currentLevel, 176 - 5 * tileWidth);
        nextScreen = 7;
        bonusTarget = bonus;
        fadeIn = false;
        if (soundOn)
            EffectPlayer.play(3);
    }

    /**
     * Targets the same screen as enterLevel but without wrapped text. The id goes to bonusTarget
     * and fadeIn is set.
     */
    private static void enterCutscene(short currentLevel, boolean soundOn)
    {
        if (guardKey4 != GuardTable.keys[4])
        {
            return;
        }
        nextScreen = 7;
        bonusTarget = currentLevel;
        fadeIn = true;
        if (soundOn)
            EffectPlayer.play(3);
    }

    /**
     * Writes field 11 of record id.
     */
    private static void setEntityFlag(int id, byte newFlag)
    {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        levelTable[(id * 13 + 11)] = ((short)newFlag);
    }

    /**
     * Field 12 set to -1 marks the record as removed. The unit list is rebuilt at once so
     * activeUnitIds reflects the change.
     */
    private static void clearEntitySlot(int id)
    {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        levelTable[(id * 13 + 12)] = -1;
        buildUnitList();
    }

    /**
     * Two sentinels are used here: moveDirection 300 means no pending move, and nextScreen 300
     * means no pending screen. A pending move overrides any requested screen and routes through
     * screen 100.
     */
    private static void applyStateChange()
    {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        if (moveDirection != 300) {
            nextScreen = 100;
            currentTeam = moveDirection;
            buildUnitList();
            moveDirection = 300;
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
            cellWidth = cursorX2;
            cellHeight = cursorRow2;
            savedOffsetX = doubleStepX;
            savedOffsetY = offsetY;
            savedCameraX = cameraX;
            frameIndex = cameraY;
            break;
        case 1:
            goalCount = menuIndex;
            break;
        case 6:
            animPhase = cursorX2;
            animCounter2 = cursorRow2;
            break;
        default:
            break;
        }
        // Every screen starts with camera and offsets at zero; the cases below set what they need.
        cameraX = 0;
        cameraY = 0;
        doubleStepX = 0;
        offsetY = 0;
        offsetX = 0;
        animPhase2 = 0;

        activeSlot = -1;

        // Entering screen 0 drops per-screen buffers and images 2 and 4.
        if (nextScreen == 0) {
            animFrames = null;
            overlaySprites = null;
            enemyPositions = null;
            menuData = null;
            itemData = null;
            chestList = null;
            layoutData = null;
            animData = null;
            releaseImage(2);
            releaseImage(4);
        }
        // Text longer than 7 entries goes to screen 11 instead. The check runs before the map is
        // chosen, so screen 11's map is the one loaded.
        if (nextScreen == 7)
        {
            if ((animFrames != null) && (animFrames.length > 7)) {
                nextScreen = 11;
            }
            if ((overlaySprites != null) && (overlaySprites.length > 7)) {
                nextScreen = 11;
            }
        }

        // The map must load before the switch: it sets cellWidth2, cellHeight2 and gridRows2,
        // which the cases below read.
        chooseMapFile(nextScreen);
        activeLayerFlags = clipBounds;
        switch (nextScreen) {
        case 0:
            isMusicOn = true;
            activeLayerFlags = layerFlagsB;

            currentPlayer = 2;

            animPhase = 0;
            animCounter2 = 0;

            if (currentTeam < 16) {
                buttonStates[currentTeam] = 1;
            }

            targetX =
                (short)(getEntityRow((short) activeUnitIds[playerIndex]) * cellWidth2);
            targetY =
                (short)(getEntityCol((short) activeUnitIds[playerIndex]) * cellHeight2);

            gameOver = false;
            cellData = null;
            // The step per move is 4, 8 or 16 for cursorX 0, 1 or any other value.
            moveStep = (4 * (cursorX == 0 ? 1 :
                cursorX == 1 ? 2 : 4));

            doubleStepX = altGridRows;
            offsetY = altGridRows;
            // gameState still holds the state being left. Coming from 100, the camera puts the
            // unit in the last visible column and row, clamped at 0: row 20, viewHeight 13 and
            // altGridCols 16 give cameraX 128.
            if (gameState == 100) {
                int x = (getEntityRow((short) activeUnitIds[playerIndex]) - viewHeight + 1) * altGridCols;

                int y = (getEntityCol((short) activeUnitIds[playerIndex]) - gridRows + 1) * altGridRows;

                cameraX = (x <= 0 ? 0 : x);
                cameraY = (y <= 0 ? 0 : y);
            }
            else if ((cellWidth == 0) && (cellHeight == 0))
            {
                cursorX2 = (getEntityRow((short) activeUnitIds[playerIndex]) - cameraX / cellWidth2);
                cursorRow2 = (getEntityCol((short) activeUnitIds[playerIndex]) - cameraY / cellHeight2);
            }
            else
            {
                cursorX2 = cellWidth;
                cursorRow2 = cellHeight;
                cameraX = savedCameraX;
                cameraY = frameIndex;
                doubleStepX = savedOffsetX;
                offsetY = savedOffsetY;
            }
            // On failure the error is logged and fieldTiles keeps its previous grid.
            try {
                fieldTiles = buildWalkMask(collisionMap, 0);
            } catch (Exception ex1) {
                System.out.println("scan_game_field");
                ex1.printStackTrace();
            }

            sortDeck();

            blocked = true;

            cellState = new byte[cellFlags.length];

            loadImage(9);
            break;
        case 1:
            if (currentPlayer == 0) {
                currentPlayer = (short) (byte) (hasSavedData("GAME") ? 1 : 0);
            }
            menuIndex = goalCount;
            animTileA = recordThird(itemData, menuIndex);
            animTileB = recordFourth(itemData, menuIndex);
            cellData = null;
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
                    new byte[getEntityWidth(playerIndex)];
            }
            if (nextScreen == 2) {
                cellState =
                    new byte[levelTable[(3 + 13 * playerIndex)]];
            }
            if (nextScreen == 18) {
                cellState =
                    new byte[levelTable[(5 + 13 * playerIndex)]];
            }
            animFrames = wrapText(282, 176 - 3 * tileWidth);
            columnsPerPage = (gridRow = cellCount = gridOffset = 0);
            // The first entry starts selected unless the list is empty.
            if (cellState.length > 0) {
                cellState[0] = 1;
            }
            animStep = 0;
            animTileA = chestList[2];
            animTileB = chestList[3];
            break;
        case 3:
            // columns counts 8-byte groups of chestList. Rows are 2*maxHealth = 6 apart, so
            // cursorRow 2 with ammoCount 1 reads index 13.
            columns = (chestList.length / 8);
            maxHealth = 3;
            isLost = false;

            animStep = 0;
            cursorIndex = 0;
            animTileA =
                recordThird(chestList, ammoCount + maxHealth * 2 *
                cursorRow);
            animTileB =
                recordFourth(chestList, ammoCount + maxHealth * 2 *
                cursorRow);

            if (hasSprite == 0) {
                animFrames = wrapText(282, 176 - 3 * tileWidth);
            }
            // One state byte per pair in both frame lists.
            cellState =
                new byte[mapFrames.length / 2 +
                mapFramesAlt.length / 2];
            break;
        case 5:
        {
            int i;
            // Text 282 is used when there is no sprite. Otherwise the text id is field 2 of the
            // frameTable row named by the first byte of pair frameIndex2 on the active side.
            if (hasSprite == 0)
                i = 282;
            else if (activeSide == 0)
                i = frameTable[(mapFrames[(frameIndex2 * 2)] * frameStride + 2)];
            else {
                i = frameTable[(mapFramesAlt[(frameIndex2 * 2)] * frameStride + 2)];
            }

            animFrames = wrapText(i,
                176 - 3 * tileWidth);

            animFrame = 0;
            animTimer = 0;
            break;
        }
        case 6:
            doubleStepX = tileHeight;
            offsetY = tileHeight;
            blocked = false;
            gameOver = false;
            cellData = null;
            moveStep = 4;
            bestCost = 100;
            // The start cell is pair coinCount of cellPositions, as set by script op 3.
            pixelX =
                (short)(cellPositions[(coinCount * 2)] * altGridCols);
            pixelY =
                (short)(cellPositions[(coinCount * 2 + 1)] * altGridCols);
            // A saved cursor is restored if either value is non-zero; otherwise the cursor takes
            // the start cell.
            if ((animPhase == 0) && (animCounter2 == 0)) {
                cursorX2 = cellPositions[(coinCount * 2)];
                cursorRow2 = cellPositions[(coinCount * 2 + 1)];
            } else {
                cursorX2 = animPhase;
                cursorRow2 = animCounter2;
            }

            computeMoveRange();
            cellState = new byte[animFrames2.length + 1];
            break;
        case 7:
        case 11:
        case 22:
            animPhase2 = 0;
            menuIndex = 0;

            offsetX = tileWidth;
            // Centres the grid vertically in 224: 10 rows of 16 give 32.
            doubleStepX = (224 - gridRows2 * cellHeight2) / 2;
            offsetY = (224 - gridRows2 * cellHeight2) / 2;
            break;
        case 8:
            animFrames = wrapText(252, 176 - 3 * tileWidth);
            break;
        case 9:
            animFrames = wrapText(altKeyMode ? 301 : 300, 176 - 3 * tileWidth);
            break;
        case 10:
            if (animData != null) {
                animTileA = recordFirst(animData, fuelLeft);
                animTileB = recordSecond(animData, fuelLeft);
            }
            break;
        case 13:
        case 19:
            menuIndex = 0;

            // Anchors near the bottom: 5 rows of 16 give 208-96-4 = 108.
            doubleStepX = (208 - (gridRows2 + 1) * cellHeight2 - 4);

            offsetY = (208 - (gridRows2 + 1) * cellHeight2 - 4);
            break;
        case 14:
            isRedrawPage = true;
            isRedrawList = false;
            animX = 0;
            animY = 0;
            animCounter = 0;
            break;
        case 15:
            menuIndex = 0;

            // Leaves room for two extra rows: 5 rows of 16 give 224-112 = 112.
            doubleStepX =
                (224 - (gridRows2 + 2) * cellHeight2);

            offsetY =
                (224 - (gridRows2 + 2) * cellHeight2);
            break;
        case 16:
            // cellState is not reallocated here, so it must still hold at least one entry from the
            // previous screen.
            cellState[0] = 1;
            animFrames = wrapText(enemyCount, 176 - 3 * tileWidth);
            animPhase2 = 0;
            break;
        case 20:
            offsetX = (176 - tileWidth * 8);
            menuIndex = 0;

            doubleStepX =
                (224 - (gridRows2 + 2) * cellHeight2);

            offsetY =
                (224 - (gridRows2 + 2) * cellHeight2);
            break;
        case 21:
        {
            // Joins the layerData slice of every altMapData entry still at 1. Slice i runs from
            // layerOffsets[200+i] to layerOffsets[201+i], and the final resize trims the array to
            // the total collected.
            enemyPositions = new short[0];
            int dat_pos = 0;
            for (int i = 0; i < altMapData.length; i++)
                if (altMapData[i] == 1) {
                    short[] ar = copyShorts(layerData,
                        layerOffsets[(200 + i)], 1,
                        layerOffsets[(201 + i)] -
                        layerOffsets[(200 + i)]);
                    enemyPositions = spliceShorts(enemyPositions, ar,
                        enemyPositions.length, 0, ar.length);
                    dat_pos += ar.length;
                }
            enemyPositions = resizeShorts(enemyPositions, dat_pos);
            overlaySprites =
                computeLineBreaks(enemyPositions, 0,
                176 - 3 * tileWidth);
            break;
        }
        default:
            break;
        }

        // gameState changes only here, after every case has seen the previous value.
        gameState = nextScreen;
        nextScreen = 300;
        updateState();
    }

    private static void chooseMapFile(short newState)
    {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        // Screen 0's map file is named by the team number. Screen 3 without a sprite and screen 1
        // (by currentPlayer) use fixed files; the rest look up levelCodes by screen.
        if (newState == 0) {
            loadMapFile(newState, currentTeam + "");
        } else if ((newState == 3) &&
            (hasSprite == 0)) {
            loadMapFile(newState, "i19");
        }
        else if ((newState == 1) && (currentPlayer == 0)) {
            loadMapFile(newState, "i21");
        }
        else if ((newState == 1) && (currentPlayer == 1)) {
            loadMapFile(newState, "i20");
        }
        else
        {
            loadMapFile(newState, "i" + levelCodes[newState]);
        }
    }

    private static void loadMapFile(short mapId, String fileName)
    {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }

        // Screens 0 and 6 use the alternate cell size and image 5; all others use the tile size
        // and image 4. The cell size is set before the load, so it changes even if the load fails.
        if ((mapId == 0) || (mapId == 6))
        {
            cellWidth2 = altGridCols;
            cellHeight2 = altGridRows;
            mapImageIndex = 5;
        }
        else {
            cellWidth2 = tileWidth;
            cellHeight2 = tileHeight;
            mapImageIndex = 4;
        }

        // drawX is frames per image row, frameCount is the number of rows, and drawY is the total
        // frame count.
        drawX = getImage(mapImageIndex).getWidth() / cellWidth2;
        frameCount = getImage(mapImageIndex).getHeight() / cellHeight2;
        drawY = drawX * frameCount;
        try
        {
            collisionMap =
                loadByteGrid(fileName + ".tmp");
            gridColumns = (short)collisionMap.length;
            gridRows2 = (short)collisionMap[0].length;

            // How far the map extends past 176 wide and past 224 less four tile heights tall;
            // negative when it fits.
            combo = (gridColumns * cellWidth2 - 176);
            comboTimer = (gridRows2 * cellHeight2 - (224 - tileHeight * 4));

            // Visible columns and rows, counting partly shown cells. With 16-pixel cells that is
            // 175/16+2 = 12 columns and 207/16+2 = 14 rows, capped at the map size.
            viewHeight = 175 / cellWidth2 + 2;
            gridRows = (224 - cellHeight2 - 1) / cellHeight2 + 2;
            if (gridColumns < viewHeight) {
                viewHeight = gridColumns;
            }
            if (gridRows2 < gridRows) {
                gridRows = gridRows2;
            }

            // The object scan runs only for maps other than screens 0 and 6.
            if ((mapId != 0) && (mapId != 6))
                scanMapObjects(collisionMap);
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
