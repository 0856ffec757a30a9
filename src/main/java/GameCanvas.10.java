import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static final boolean enabledFlag;
    public static final GameCanvas instance;
    private static int pauseCounter;
    public static boolean isLoadingBar;
    public static int progress;
    public static long lastFrameTime;
    public static int guardKey0 = 52901;
    public static int guardKey1 = 30430;
    public static int guardKey2 = 42249;
    public static int integrityCode3 = 53614;
    public static int guardKey4 = 42220;
    public static int guardKey5 = 64555;
    public static int guardKey7 = 45535;
    public static boolean needsRedraw;
    public static boolean soundOn;
    public static boolean cheatMode;
    public static short defaultSpeed;
    public static short cursorX;
    public static short gameState;
    public static short nextScreen;
    public static short[] animFrames;
    public static int animStep;
    public static int cursorIndex;
    private static short playerIndex;
    private static byte[] cellData;
    private static short coinCount;
    private static short bestCost;
    private static boolean isAttacking;
    private static boolean actionDone;
    private static boolean isLocked;
    private static short animType;
    public static int cameraX;
    public static int cameraY;
    private static int animPhase;
    private static int animCounter2;
    public static int drawX;
    public static int frameCount;
    public static int tileWidth;
    public static int cellWidth2;
    public static int cellHeight2;
    public static int doubleStepX;
    public static int offsetX;
    private static int viewHeight;
    public static short currentTeam;
    public static byte[][] collisionMap;
    public static byte[][] backgroundTiles;
    public static byte[][] altTable;
    public static byte[][] bottomTiles;
    public static byte[][] fieldTiles;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    private static byte[] menuData;
    private static byte[] itemData;
    private static byte[] chestList;
    private static byte[] layoutData;
    private static byte[] spareData;
    public static boolean gameOver;
    public static boolean blocked;
    public static boolean isTransitioning;
    public static int score;
    public static byte difficulty;
    public static int bonusTimer2;
    public static int bonusThreshold;
    public static short currentLevel;
    public static short nextScript;
    public static short[] levelTable;
    public static byte[] contentBytesB;
    public static byte[] cellState;
    public static byte cellBits;
    public static byte[] tileTypes;
    public static byte frameStride;
    public static byte[] frameTable;
    public static byte[] altMapData;
    public static byte[] buttonStates;
    public static short[] goalPositions;
    public static byte[] cellPositions;
    public static int menuIndex;
    public static int animTileA;
    public static int cursorX2;
    public static int cursorRow2;
    public static final int[] clipBounds;
    public static final int mapPixelWidth;
    public static final int mapPixelHeight;
    private static final byte[][] keyTable;
    public static long lastInputTime;
    public static int lastCell;
    public static boolean confirmed;
    public static boolean confirmed2;
    public static EffectPlayer[] effects;
    public static short[] fadeTable;
    public static short animX;
    public static short animY;
    public static int animCounter;
    public static boolean isRedrawPage;
    public static int columns;
    public static int ammoCount;
    public static int cursorRow;
    public static byte[] mapFrames;
    public static byte[] mapFramesAlt;
    public static short hasSprite;
    public static byte activeSide;
    public static byte frameIndex2;
    public static byte menuSel;
    public static byte animFrame;
    public static short costLeft;
    public static short animTimer;
    public static byte columnsPerPage;
    public static byte gridOffset;
    public static byte gridRow;
    public static byte difficultyCode;
    public static short entryIndex;
    public static short bannerX;
    public static short bannerY;
    public static short backgroundCode;
    public static boolean bannerVisible;
    public static short bonusTarget;
    private static short[] enemyPositions;
    private static short enemyCount;
    public static short attackPower;
    public static byte cellX;
    public static int bombCount;
    public static byte attackBonus;
    public static byte attackPower2;
    public static byte[] messageBuffer;
    public static boolean isMusicOn;
    public static boolean isLost;
    public static short bestScore;
    public static short startPlayerIndex;
    private static final byte[] keyCodesB;
    public static int saveSeed;
    public static int saveStamp;
    public static int actionTicks;
    public static boolean exitRequested;

    private static void updateState2() {
        // Like every method here, it returns without effect unless the field above equals the
        // matching GuardTable.keys slot.
        if(integrityCode3 != GuardTable.keys[3])
            return;

        switch(gameState) {
            case 0:
                // The last two bytes of cellData are the path's target column and row in map
                // cells. Subtracting the camera offset in cells gives screen cells, so a second
                // press on the same target confirms the move.
                if(cellData != null && cursorX2 == cellData[cellData.length - 2] - cameraX / cellWidth2 && cursorRow2 == cellData[cellData.length - 1] - cameraY / cellHeight2) {
                    // Each step takes two bytes, so the path is cut to the steps the player has
                    // left (extra minus health).
                    if((getEntityExtra(playerIndex) - getEntityHealth(playerIndex)) * 2 < cellData.length) {
                        cellData = resizeBytes(cellData, (getEntityExtra(playerIndex) - getEntityHealth(playerIndex)) * 2);
                    }
                    if(cellData.length == 0) {
                        cellData = null;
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
                isTransitioning = true;
                cellData = findPath(collisionMap, fieldTiles, (byte)getEntityRow(playerIndex), (byte)getEntityCol(playerIndex), (byte)(cursorX2 + cameraX / cellWidth2), (byte)(cursorRow2 + cameraY / cellHeight2));
                if(cellData != null) {
                    isMusicOn = true;
                    return;
                }
                break;
            case 1:
            case 10:
            case 12:
                updateState();
                break;
            case 2:
            case 17:
            case 18:
                confirmed = false;
                // Slot index on the visible page. Example: 4 per row, gridRow 1, animStep 2,
                // offset 3 gives slot 15. The byte cast wraps slots above 127.
                byte entryIndex2 = (byte)(columnsPerPage * (gridRow + animStep) + gridOffset);
                enemyPositions = null;
                if(gameState == 2) {
                    // Level row fields 2/3 (state 2) and 4/5 (state 18) hold the list start and
                    // entry count in contentBytesB. Entries are two bytes wide, and slots past the
                    // count are ignored.
                    if(entryIndex2 > levelTable[currentLevel * 13 + 3] - 1) {
                        return;
                    }
                    entryIndex = (short)(entryIndex2 * 2 + levelTable[currentLevel * 13 + 2]);
                    // frameTable rows are frameStride bytes wide. Fields 0, 1 and 2 feed the
                    // banner, the background and enemyCount.
                    bannerX = (short)frameTable[contentBytesB[entryIndex] * frameStride];
                    bannerVisible = true;
                    bannerY = (short)contentBytesB[entryIndex + 1];
                    backgroundCode = (short)frameTable[contentBytesB[entryIndex] * frameStride + 1];
                    enemyCount = (short)frameTable[contentBytesB[entryIndex] * frameStride + 2];
                } else
                if(gameState == 18) {
                    if(entryIndex2 > levelTable[currentLevel * 13 + 5] - 1) {
                        return;
                    }
                    entryIndex = (short)(entryIndex2 * 2 + levelTable[currentLevel * 13 + 4]);
                    bannerX = (short)frameTable[contentBytesB[entryIndex] * frameStride];
                    bannerVisible = true;
                    bannerY = (short)contentBytesB[entryIndex + 1];
                    backgroundCode = (short)frameTable[contentBytesB[entryIndex] * frameStride + 1];
                    enemyCount = (short)frameTable[contentBytesB[entryIndex] * frameStride + 2];
                } else {
                    if(entryIndex2 > getEntityWidth(currentLevel) - 1) {
                        return;
                    }
                    entryIndex = (short)(entryIndex2 * 2 + getEntityFlags(currentLevel));
                    loadTileRoute((short)contentBytesB[entryIndex], (short)contentBytesB[entryIndex + 1], cellX, attackBonus, attackPower2);
                }
                confirmed = true;
                bonusTarget = gameState;
                nextScreen = 16;
                break;
            case 3:
                byte itemKind = 0;
                // The upper half of the view reads mapFrames and the lower half reads
                // mapFramesAlt.
                if(animTileA < viewHeight / 2) {
                    if(mapFrames == null || mapFrames.length == 0) {
                        return;
                    }
                    frameIndex2 = (byte)(ammoCount + (cursorRow + animStep) * columns);
                    // Only the first byte of the pair is bounds-checked. The second read relies on
                    // the array holding whole pairs.
                    if((frameIndex2 << 1) > mapFrames.length - 1) {
                        return;
                    }
                    itemKind = mapFrames[frameIndex2 << 1];
                    bannerY = (short)mapFrames[(frameIndex2 << 1) + 1];
                } else {
                    if(mapFramesAlt == null || mapFramesAlt.length == 0) {
                        return;
                    }
                    frameIndex2 = (byte)(ammoCount - columns + (cursorRow + cursorIndex) * columns);
                    if((frameIndex2 << 1) > mapFramesAlt.length - 1) {
                        return;
                    }
                    itemKind = mapFramesAlt[frameIndex2 << 1];
                    bannerY = (short)mapFramesAlt[(frameIndex2 << 1) + 1];
                }
                if(hasSprite == 0) {
                    loadTileRoute((short)itemKind, bannerY, (byte)1, (byte)1, (byte)1);
                } else {
                    bannerX = (short)frameTable[itemKind * frameStride];
                    bannerVisible = true;
                    backgroundCode = (short)frameTable[itemKind * frameStride + 1];
                    enemyCount = (short)frameTable[itemKind * frameStride + 2];
                }
                bonusTarget = 3;
                nextScreen = 16;
                break;
            case 5:
                if(menuSel == 1) {
                    if(animFrame > 0) {
                        animFrame--;
                    }
                } else
                if((activeSide == 0 && animFrame < mapFrames[(frameIndex2 << 1) + 1]) ||
                   (activeSide == 1 && animFrame < mapFramesAlt[(frameIndex2 << 1) + 1] && costLeft * (animFrame + 1) <= score)) {
                    if(activeSide == 0 && animFrame == mapFrames[(frameIndex2 << 1) + 1] - 1 && mapFrames.length == 2 && hasSprite == 0) {
                        nextScreen = 7;
                        animFrames = wrapText(287, 176 - 3 * tileWidth);
                        bonusTarget = 5;
                    } else {
                        animFrame++;
                        // attackPower plus the amount never passes 120. Example: with attackPower
                        // 115 the amount stops at 5.
                        if(attackPower + animFrame > 120)
                            animFrame = (byte)(120 - attackPower);
                    }
                }
                // Total cost of the chosen amount.
                animTimer = (short)(animFrame * costLeft);
                break;
            case 6:
                if(isLocked) {
                    // findPathCell returns 100 when it finds nothing, and any lower value is a
                    // hit.
                    if(animType == 18 && findPathCell(-1, cursorX2, cursorRow2) != 100)
                        break;
                    isLocked = false;
                    actionDone = true;
                    actionTicks = 0;
                    if(animType == 19 || animType == 20)
                        EffectPlayer.play(7);
                    else
                        EffectPlayer.play(6);
                    break;
                }
                if(gameOver || (cellState[coinCount] & 7) != 0)
                    break;
                // Stops the same unit from acting twice in a row.
                if(lastCell == coinCount)
                    break;
                short gw = goalPositions[(coinCount << 1)];
                byte gw2 = tileTypes[gw * cellBits + 6];
                byte gw3 = tileTypes[gw * cellBits + 4];
                // A Manhattan distance within the range at offset 6 means a move. Otherwise the
                // unit attacks if offset 4 is positive.
                if(Math.abs(cursorX2 - cellPositions[(coinCount << 1)]) + Math.abs(cursorRow2 - cellPositions[(coinCount << 1) + 1]) <= gw2) {
                    if(fieldTiles[cursorX2][cursorRow2] != 0 || findPathCell(playerIndex, cursorX2, cursorRow2) < 100) {
                        isTransitioning = true;
                        cellData = findPath(collisionMap, fieldTiles, (byte)cellPositions[(coinCount << 1)], (byte)cellPositions[(coinCount << 1) + 1], (byte)cursorX2, (byte)cursorRow2);
                        if(cellData != null) {
                            lastCell = coinCount;
                            lastInputTime = System.currentTimeMillis();
                            gameOver = true;
                            cellState[coinCount] = 1;
                        }
                    }
                    break;
                }
                if(gw3 <= 0)
                    break;
                bombCount = 0;
                cellData = null;
                gameOver = false;
                short ways;
                if((ways = findPathCell(playerIndex, cursorX2, cursorRow2)) < 100) {
                    lastCell = coinCount;
                    lastInputTime = System.currentTimeMillis();
                    bestCost = ways;
                    cellState[coinCount] = 2;
                    isAttacking = true;
                    EffectPlayer.play(5);
                }
                break;
            case 7:
            case 11:
                nextScreen = bonusTarget;
                if(bonusTarget == 0 && playerIndex != 0)
                    advanceTarget();
                break;
            case 13:
                if(menuIndex == 0) {
                    if((entryIndex = findPathCell(-1, cursorX2, cursorRow2)) == 100)
                        break;
                    entryIndex2 = tileTypes[goalPositions[entryIndex << 1] * cellBits + 2];
                    // (count + size - 1) / size is ceiling division. Example: 7 with size 3 gives
                    // 3.
                    loadTileRoute((short)goalPositions[entryIndex << 1], (short)((goalPositions[(entryIndex << 1) + 1] + entryIndex2 - 1) / entryIndex2), (byte)cellX, attackBonus, (byte)attackPower2);
                    bonusTarget = 6;
                    nextScreen = 16;
                } else
                if(menuIndex == 1) {
                    nextScreen = 18;
                    difficultyCode = 6;
                } else
                if(menuIndex == 2) {
                    if(!confirmed2)
                    {
                        compactUnitList(2);
                        if((playerIndex = startPlayerIndex) != 0)
                            advanceTarget();
                        nextScreen = 0;
                    } else
                        enterLevel((short)181, (short)6, true);
                } else
                if(menuIndex == 3) {
                    nextScreen = 6;
                    advanceRoom();
                    animPhase = cellPositions[(coinCount << 1)];
                    animCounter2 = cellPositions[(coinCount << 1) + 1];
                }
                break;
            case 14:
                int[] pos;
                // Lines per page are the text box height over the line height, less one. Each
                // press pages forward until the last page, then the next press moves on to the
                // script.
                int lines = ((pos = cellRect(menuData, 2))[3] - pos[1]) / lineHeight() - 1;
                if(animCounter == 0) {
                    if(animX < animFrames.length - lines - 1)
                        animX += lines;
                    else
                        animCounter++;
                    isRedrawPage = true;
                } else {
                    nextScript = fadeTable[animY];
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
                    difficultyCode = 0;
                } else
                if(menuIndex == 3)
                    nextScreen = 17;
                else
                if(menuIndex == 4)
                    nextScreen = 21;
                else
                if(menuIndex == 5) {
                    soundOn = true;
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
                    // Using an item only consumes it in state 18 with difficultyCode 6. Other
                    // screens just return to the item view.
                    if(!(bonusTarget == 18 && difficultyCode == 6)) {
                        nextScreen = 16;
                        break;
                    }
                    animType = (short)contentBytesB[entryIndex];
                    // A count of 1 removes the whole entry. Otherwise the count drops by one.
                    if(bannerY == 1) {
                        removeItemKind(contentBytesB[entryIndex], 1, 2);
                    } else {
                        contentBytesB[entryIndex + 1] = (byte)(contentBytesB[entryIndex + 1] - 1);
                    }
                    isLocked = true;
                    nextScreen = (short)difficultyCode;
                } else
                if(menuIndex == 2) {
                    if(bonusTarget == 17 && levelTable[currentLevel * 13 + 1] == 1) {
                        nextScreen = 7;
                        animFrames = wrapText(287, 176 - 3 * tileWidth);
                    } else
                    if(bonusTarget == 2) {
                        nextScreen = 7;
                        animFrames = wrapText(199, 176 - 3 * tileWidth);
                        bonusTarget = 2;
                    } else {
                        if(bonusTarget == 18)
                            removeItemKind(contentBytesB[entryIndex], 1, 2);
                        else
                        if(bonusTarget == 17)
                            removeItemAt(entryIndex, 1);
                        nextScreen = bonusTarget;
                    }
                }
                break;
            case 20:
                if(menuIndex == 0) {
                    releaseImage(7);
                    // Stores the team in the level row before saving. A failed save is ignored and
                    // the level still starts.
                    levelTable[currentLevel * 13 + 12] = (short)(byte)currentTeam;
                    try {
                        saveGame();
                    } catch (Exception e) {
                    }
                    enterLevel((short)299, (short)0, true);
                }
                // These are separate ifs, not else-ifs, but only one index can match per call.
                if(menuIndex == 1) {
                    if(!hasRecordStore("GAME")) {
                        enterLevel((short)218, (short)0, true);
                        return;
                    } else {
                        releaseImage(7);
                        loadGame();
                        bestScore = levelTable[currentLevel * 13 + 12];
                    }
                }
                if(menuIndex == 2) {
                    releaseImage(5);
                    releaseImage(7);
                    levelTable[currentLevel * 13 + 12] = (short)(byte)currentTeam;
                    nextScreen = 1;
                }
                break;
            case 22:
                if(menuIndex == 0) {
                    isLost = true;
                    attackPower = 0;
                }
                nextScreen = 5;
                break;
            }
    }

    /**
     * Rebuilds the current level's entry list as (kind, count) byte pairs. Entries whose count is
     * 0 or less are dropped, and the ones that remain are packed together.
     */
    private static void compactUnitList(int div) {
        if(guardKey5 != GuardTable.keys[5])
            return;

        // Room for five pairs only, so more than five surviving entries overflow this array.
        byte[] xd = new byte[10];
        int wd = 0;
        int mw = 0;
        for(int i = 0; i < getEntityWidth(currentLevel); i++)
            if(goalPositions[(i << 1) + 1] > 0) {
                xd[(i - mw) << 1] = (byte)goalPositions[(i << 1)];
                byte gw = (byte)tileTypes[goalPositions[(i << 1)] * cellBits + 2];
                int vv;
                // Rounds up count / per-stack size, then divides by div when the result is above
                // 1. Example: count 7 and size 3 give 3, and div 2 makes that 1. A size of 0 at
                // offset 2 would divide by zero.
                if((vv = (goalPositions[(i << 1) + 1] + gw - 1) / gw) > 1)
                    vv /= div;
                xd[((i - mw) << 1) + 1] = (byte)vv;
                wd++;
            } else
                mw++;
        // The packed pairs replace the level's old entries. Later offsets then move by the change
        // in byte length: going from 4 entries to 3 shifts them by -2.
        contentBytesB = spliceBytes(contentBytesB, resizeBytes(xd, wd << 1), getEntityFlags(currentLevel), getEntityWidth(currentLevel), 2);
        shiftEntryOffsets(currentLevel, (wd - getEntityWidth(currentLevel)) << 1, 0);
    }

    /**
     * Each time the canvas is shown, a redraw is forced and the stored settings are read again.
     */
    public final void showNotify() {
        if(guardKey0 != GuardTable.keys[0])
            return;

        needsRedraw = true;
        loadSettings();
    }

    public final void hideNotify() {
        if(guardKey5 != GuardTable.keys[5])
            return;

    }

    /**
     * keyTable rows are flat key/value byte pairs. This returns the value of the first matching
     * key, or 0 when none matches. A stored value of 0 therefore looks the same as a missing key.
     * Example: for row {3,7,5,9}, n=5 gives 9.
     */
    private static int lookupPair(int n, int table) {
        if(guardKey7 != GuardTable.keys[7])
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
    private static int lookupAnyPair(int n) {
        if(guardKey2 != GuardTable.keys[2])
            return 0;

        int j;
        if((j = lookupPair(n, 0)) != 0)
            return j;
        if((j = lookupPair(n, 1)) != 0)
            return j;
        return 0;
    }

    /**
     * Hands the command to a new thread through pauseCounter and spins until that thread has taken
     * it. thr must be nonzero, because zero is the "taken" signal. Only one handoff can be in
     * flight at a time.
     */
    public static final void runThreadCommand(int thr) {
        if(integrityCode3 != GuardTable.keys[3])
            return;

        pauseCounter = thr;
        new Thread(instance).start();
        while(pauseCounter != 0)
            Thread.yield();
    }

    /**
     * Body of every thread started by runThreadCommand. It copies the command, then clears
     * pauseCounter so the caller stops spinning. Only -1 and -2 do any work. Any other value just
     * yields until GameMidlet.quitting is set.
     */
    public final void run() {
        if(guardKey4 != GuardTable.keys[4])
            return;

        int thrNum = pauseCounter;
        pauseCounter = 0;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (!GameMidlet.quitting) {
            switch (thrNum) {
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
                                        loadTileImages(0);
                                        break;
                                    case 3:
                                        loadContents();
                                        break;
                                    case 4:
                                        loadFontMetrics();
                                        break;
                                    case 5:
                                        loadFrameData(0);
                                        break;
                                    case 6:
                                        loadFrameData(1);
                                        break;
                                    case 7:
                                        backgroundTiles = loadByteGrid("m3.tmp");
                                        break;
                                    case 8:
                                        altTable = loadByteGrid("m1.tmp");
                                        break;
                                    case 9:
                                        bottomTiles = loadByteGrid("m2.tmp");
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
        if(guardKey2 != GuardTable.keys[2])
            return;

        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                rs.setRecord(1, output.toByteArray(), 0, output.size());
            } catch (RecordStoreException e) {
                rs.addRecord(output.toByteArray(), 0, output.size());
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private static void saveSettings() {
        if(guardKey1 != GuardTable.keys[1])
            return;

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dk;
            (dk = new DataOutputStream(output)).writeBoolean(EffectPlayer.soundEnabled);
            dk.writeBoolean(EffectPlayer.effectsEnabled);
            dk.writeByte(defaultSpeed);
            dk.writeByte(cursorX);

            writeRecord(output, "SETT");
        } catch (IOException e) {
        }
    }

    /**
     * The store is checked first because opening with create=false throws when it is missing.
     * Every reader expects the layout written by saveSettings.
     */
    private static void loadSettings() {
        if(guardKey4 != GuardTable.keys[4])
            return;

        if(hasRecordStore("SETT"))
            try {
                DataInputStream input;
                RecordStore rs = RecordStore.openRecordStore("SETT", false);
                input = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                EffectPlayer.setSoundEnabled(input.readBoolean());
                EffectPlayer.setEffectsEnabled(input.readBoolean());
                // Both values were saved with writeByte, so only their low 8 bits survive, and
                // values above 127 come back negative.
                defaultSpeed = (short)input.readByte();
                cursorX = (short)input.readByte();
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
        if(guardKey2 != GuardTable.keys[2])
            return;

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dk;
            (dk = new DataOutputStream(output)).writeInt(saveSeed);
            dk.writeInt(saveStamp);
            // The length is stored in one byte and read back signed, so the round trip holds only
            // for 0..127 bytes.
            dk.writeByte(messageBuffer.length);
            dk.write(messageBuffer);
            // score, bonusTimer2 and bonusThreshold are stored as shorts. Values outside
            // -32768..32767 come back wrapped.
            dk.writeShort(score);
            dk.writeShort(bonusTimer2);
            dk.writeByte(difficulty);
            dk.writeShort(bonusThreshold);
            dk.writeShort(buttonStates.length);
            dk.write(buttonStates);
            dk.writeShort(altMapData.length);
            dk.write(altMapData);

            short rwn = (short)(levelTable.length / 13);
            dk.writeShort(rwn);
            // The current team is copied into the level row before writing, so the saved row
            // includes it.
            levelTable[currentLevel * 13 + 12] = (short)(byte)currentTeam;
            int i;
            for(i = 0; i < 13; i++)
                dk.writeByte(levelTable[i]);
            for(i = 1; i < rwn; i++) {
                dk.writeShort(levelTable[i * 13]);
                dk.writeShort(levelTable[i * 13 + 1]);
                dk.writeShort(levelTable[i * 13 + 2]);
                dk.writeShort(levelTable[i * 13 + 3]);
                dk.writeShort(levelTable[i * 13 + 4]);
                dk.writeShort(levelTable[i * 13 + 5]);
                dk.writeShort(levelTable[i * 13 + 11]);
                dk.writeShort(levelTable[i * 13 + 12]);
            }

            dk.writeShort(contentBytesB.length);
            dk.write(contentBytesB);

            writeRecord(output, "GAME");
        } catch (IOException e) {
        }
    }

    /**
     * Any exception ends the load where it happened. Fields already read keep their new values and
     * the rest keep the values set by loadContents.
     */
    private static void loadGame() {
        if(guardKey0 != GuardTable.keys[0])
            return;

        try {
            if(!hasRecordStore("GAME"))
                return;

            loadContents();

            DataInputStream input;
            RecordStore rs = RecordStore.openRecordStore("GAME", false);
            input = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

            saveSeed = input.readInt();
            saveStamp = input.readInt();
            messageBuffer = new byte[(short)input.readByte()];
            input.read(messageBuffer);
            score = input.readShort();
            bonusTimer2 = input.readShort();
            difficulty = (byte)input.readByte();
            bonusThreshold = input.readShort();
            buttonStates = readBytes(input, input.readShort());
            altMapData = readBytes(input, input.readShort());

            // rwn comes from the record, not from levelTable, so the record and the table must
            // describe the same number of 13-short rows.
            short rwn = input.readShort();

            int i;
            for(i = 0; i < 13; i++)
                levelTable[i] = (short)input.readByte();
            for(i = 1; i < rwn; i++) {
                levelTable[i * 13] = input.readShort();
                levelTable[i * 13 + 1] = input.readShort();
                levelTable[i * 13 + 2] = input.readShort();
                levelTable[i * 13 + 3] = input.readShort();
                levelTable[i * 13 + 4] = input.readShort();
                levelTable[i * 13 + 5] = input.readShort();
                levelTable[i * 13 + 11] = input.readShort();
                levelTable[i * 13 + 12] = input.readShort();
            }

            contentBytesB = readBytes(input, input.readShort());
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final boolean hasRecordStore(String aStr) {
        if(guardKey5 != GuardTable.keys[5])
            return false;

        try {
            RecordStore rs = RecordStore.openRecordStore(aStr, false);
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
        if(guardKey5 != GuardTable.keys[5])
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
