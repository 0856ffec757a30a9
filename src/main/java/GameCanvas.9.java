import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean needsRedraw;
    public static boolean soundOn;
    public static boolean refreshPending;

    public static short defaultSpeed;

    public static short cursorX;

    public static short currentPlayer;

    public static short gameState;
    public static short nextScreen;

    public static short[] animFrames;
    public static short[] overlaySprites;
    public static int animStep;
    public static int cursorIndex;
    public static boolean scrollLeftRequested;
    public static boolean scrollRightRequested;

    private static short playerIndex;

    private static byte[] cellData;

    private static short coinCount;

    public static int tileWidth;
    public static int   tileHeight;

    public static int altGridRows;

    public static int cellWidth2;
    public static int   cellHeight2;

    private static int viewHeight;
    private static int gridRows;

    public static short currentTeam;

    public static Image backBuffer;
    public static Graphics screenGraphics;

    private static byte[] menuData;
    private static byte[] itemData;
    private static byte[] chestList;
    private static byte[] layoutData;

    private static int pendingKey;

    public static boolean gameOver;
    public static boolean blocked;
    public static int score;

    public static byte difficulty;

    public static short currentLevel;
    public static short altLevel;
    public static short[] levelTable;
    public static byte[] contentBytesB;

    public static byte[] cellState;
    public static byte cellBits;

    public static byte[] tileTypes;
    public static byte frameStride;

    public static byte[] frameTable;

    public static byte[] altMapData;

    public static int menuIndex;

    public static int animTileA;
    public static int animTileB;

    public static final int[] defaultLayout;

    public static int[] activeLayerFlags;

    public static final int ITEM_HEADER_HEIGHT;

    private static short[] frameOffsets;
    private static short[] frameIndexes;

    public static boolean isLost;

    public static short animPhase2;

    public static int fuelLeft;

    public static boolean isShielded;

    public static boolean isSlowed;

    public static boolean difficultyDirty;

    public static boolean isHasted;

    public static byte[] messageBuffer;

    public static int menuPage;
    public static int menuRows;

    public static boolean isHelpShown;

    public static int selectedRow;

    public static int selectedLevel;

    public static int maxHealth;

    public static int columns;

    public static int ammoCount;

    public static int cursorRow;

    public static int shieldCount;

    public static boolean isBossActive;

    public static int lifeLimit;

    public static int extraLives;

    public static int continueCount;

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

    public static byte difficultyCode;

    public static short bannerX;
    public static short bannerY;
    public static short backgroundCode;
    public static boolean bannerVisible;
    public static short bonusTarget;
    private static short[] enemyPositions;
    private static short enemyCount;

    public static boolean confirmed;

    public static short attackPower;
    /**
     * Each guard key must equal its GuardTable.guardValues entry, or the methods checking it do
     * nothing.
     */
    public static int guardKey0 = 52901;
    public static int guardKey2 = 42249;
    public static int integrityCode3 = 53614;
    public static int guardKey4 = 42220;
    public static int guardKey5 = 64555;
    public static int guardKey7 = 45535;

    private static void drawBoard(Graphics graphics, byte[] listA, byte[] listB, short tableSelect) {
        // Each method is skipped when its guard value no longer matches the guard table.
        if (guardKey5 != GuardTable.guardValues[5]) {
            return;
        }

        int countA = listA.length / 2;
        int countB = listB.length / 2;
        if (needsRedraw) {
            drawOption(screenGraphics, 221, menuData);
            isBossActive = true;
            // Ceiling division gives the rows each list needs. For example, 7 entries over 3
            // columns give 2 + 1 = 3 rows. lifeLimit is how many rows are visible at once.
            extraLives = countA / columns + (countA % columns > 0 ? 1 : 0);
            continueCount = countB / columns + (countB % columns > 0 ? 1 : 0);
            lifeLimit = maxHealth / columns;
            // shieldCount records the side: 0 while the cursor is in the left list's columns, 1 in
            // the right list's.
            if (ammoCount < columns) {
                shieldCount = 0;
            } else {
                shieldCount = 1;
            }

            isBossActive = true;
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
                scrollLeftRequested = true;
            }
            break;
        case 2:
            if (ammoCount > 0) {
                --ammoCount;
                // On the last visible row with hasSprite 0, column 2 is stepped over, so left and
                // right land on 1 or 3 instead.
                if (ammoCount == 2 && hasSprite == 0 && cursorRow == maxHealth / columns - 1) {
                    --ammoCount;
                }

                if (ammoCount < columns && shieldCount == 1) {
                    shieldCount = 0;
                    isBossActive = true;
                }
            }
            break;
        case 5:
            if (ammoCount < columns * 2 - 1) {
                ++ammoCount;
                if (ammoCount == 2 && hasSprite == 0 && cursorRow == maxHealth / columns - 1) {
                    ++ammoCount;
                }

                if (ammoCount >= columns && shieldCount == 0) {
                    shieldCount = 1;
                    isBossActive = true;
                }
            }
            break;
        case 6:
            if (cursorRow < maxHealth / columns - 1) {
                ++cursorRow;
                // With hasSprite 0, column columns - 1 can never move down; the step is undone at
                // once.
                if (ammoCount == columns - 1 && hasSprite == 0) {
                    --cursorRow;
                }
            } else {
                scrollRightRequested = true;
            }
        }

        if (pendingKey != 0) {
            // chestList holds columns * 2 cells per row, the left list's columns first. For
            // example, columns 3, ammoCount 4 and cursorRow 1 give cell 10.
            int cell = ammoCount + columns * 2 * cursorRow;
            animTileA = cellLeft(chestList, cell);
            animTileB = cellLevel(chestList, cell);
            pendingKey = 0;
        }

        if (isBossActive) {
            isBossActive = false;
            redrawRegion(new short[]{0, (short)(gridRows - 2), (short)(viewHeight / 2), (short)gridRows});
            if (shieldCount == 0) {
                drawCounters(screenGraphics, 222, 217);
            } else {
                drawCounters(screenGraphics, 223, 217);
            }
        }

        // Only the list whose half of the screen holds the selected cell consumes a pending scroll
        // request.
        if (animTileA < viewHeight / 2) {
            animStep = adjustScroll(animStep, listA);
        } else {
            cursorIndex = adjustScroll(cursorIndex, listB);
        }

        // The highlight is the left list's index, or -1 when hasSprite is 0, the cursor is on the
        // right, or the index is past the list.
        drawColumn(graphics, 0, listA, tableSelect, animStep, 0, hasSprite != 0 ? (ammoCount < columns && ammoCount + columns * cursorRow < listA.length / 2 ? ammoCount + columns * cursorRow : -1) : -1);
        // Right-side indices take 3 off ammoCount and add the left list's count, so one cellState
        // array covers both lists. The index is -1 when hasSprite is 0, the cursor is on the left,
        // or the index is past the list.
        drawColumn(graphics, 1, listB, tableSelect, cursorIndex, listA.length / 2, hasSprite != 0 ? (ammoCount >= columns && ammoCount + columns * cursorRow - 3 < listB.length / 2 ? ammoCount + columns * cursorRow - 3 + listA.length / 2 : -1) : -1);
        if (extraLives > lifeLimit) {
            // The thumb is placed at top + step * track / totalRows and is track * visible /
            // totalRows + 1 long. For example, layout rows 2 and 10 with cellHeight2 8 give a 56
            // px track; 6 rows with 3 visible at step 1 give y = 24 + 9 = 33 and height 29.
            drawScrollBar(graphics, (layoutData[1] + 1) * cellHeight2 + animStep * ((layoutData[3] - layoutData[1] - 1) * cellHeight2) / extraLives, (layoutData[3] - layoutData[1] - 1) * cellHeight2 * lifeLimit / extraLives + 1, layoutData[0] * cellWidth2);
        }

        if (continueCount > lifeLimit) {
            if (hasSprite == 0) {
                drawScrollBar(graphics, (layoutData[1] + 1) * cellHeight2 + cursorIndex * ((layoutData[3] - layoutData[1] - 1) * cellHeight2) / continueCount, (layoutData[3] - layoutData[1] - 1) * cellHeight2 * lifeLimit / continueCount + 1, layoutData[0] * cellWidth2);
            } else {
                drawScrollBar(graphics, (layoutData[5] + 1) * cellHeight2 + cursorIndex * ((layoutData[7] - layoutData[5] - 1) * cellHeight2) / continueCount, (layoutData[7] - layoutData[5] - 1) * cellHeight2 * lifeLimit / continueCount + 1, layoutData[4] * cellWidth2);
            }
        }

        // Records are stride bytes long. Field +1 is the frame drawn and field +2 is the text
        // wrapped below it.
        byte[] table = hasSprite != 0 ? frameTable : tileTypes;
        byte stride = hasSprite != 0 ? frameStride : cellBits;
        byte step = (byte)(hasSprite != 0 ? 2 : 1);
        int index2;
        if (ammoCount < columns) {
            if ((index2 = ammoCount + columns * cursorRow) < listA.length / 2) {
                drawFrame(graphics, table[listA[index2 * 2] * stride + 1], menuData, 2, 1);
                if (hasSprite == 0) {
                    loadTileRoute((short)listA[index2 * 2], (short)listA[index2 * 2 + 1], (byte)1, (byte)1, (byte)1);
                    drawScrollList(graphics, enemyPositions, overlaySprites, animPhase2, cellRect(menuData, 3), 2, step);
                } else {
                    animFrames = wrapText(table[listA[index2 * 2] * stride + 2], 176 - 3 * tileWidth);
                }

                drawScrollList(graphics, frameIndexes, animFrames, animPhase2, cellRect(menuData, 3), 0, step);
            } else {
                // Clearing cellState leaves nothing highlighted when the cursor sits past the end
                // of its list.
                cellState = new byte[cellState.length];
            }
        } else if ((index2 = ammoCount + columns * cursorRow - 3) < listB.length / 2) {
            drawFrame(graphics, table[listB[index2 * 2] * stride + 1], menuData, 2, 1);
            if (hasSprite == 0) {
                loadTileRoute((short)listB[index2 * 2], (short)listB[index2 * 2 + 1], (byte)1, (byte)1, (byte)1);
                drawScrollList(graphics, enemyPositions, overlaySprites, animPhase2, cellRect(menuData, 3), 2, step);
            } else {
                animFrames = wrapText(table[listB[index2 * 2] * stride + 2], 176 - 3 * tileWidth);
            }

            drawScrollList(graphics, frameIndexes, animFrames, animPhase2, cellRect(menuData, 3), 0, step);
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
        if (guardKey4 != GuardTable.guardValues[4]) {
            return 0;
        }

        if (scrollLeftRequested) {
            scrollLeftRequested = false;
            if (position - 1 >= 0) {
                --position;
            }
        } else if (scrollRightRequested) {
            scrollRightRequested = false;
            // Scrolling right stops once the next page would start past the list. For example,
            // columns 3, maxHealth 6 and 10 entries allow positions 0 to 2.
            if ((position + 1) * columns + maxHealth < list.length / 2 + columns) {
                ++position;
            }
        }

        return position;
    }

    private static void drawColumn(Graphics graphics, int side, byte[] list, short tableSelect, int startIndex, int listOffset, int highlight) {
        if (integrityCode3 != GuardTable.guardValues[3]) {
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

        byte[] table = tableSelect != 0 ? frameTable : tileTypes;
        short stride = tableSelect != 0 ? frameStride : cellBits;
        int i;

        int offset;
        // When every entry fits, scrolling is ignored and all entries are drawn from index 0.
        if (maxHealth >= count) {
            for(i = 0; i <= count - 1; ++i) {
                // Visible slot offset o maps to cell o / columns * columns * 2 + o % columns, plus
                // 3 on the right side. For example, with columns 3, offset 4 on the right gives
                // cell 10.
                drawLabel(graphics, (short)table[list[i * 2] * stride], (short)list[i * 2 + 1], chestList, i / columns * (columns * 2) + i % columns + (side > 0 ? 3 : 0), i + listOffset);
            }
        } else {
            for(i = columns * startIndex; i <= (maxHealth + columns * startIndex <= count - 1 ? maxHealth + columns * startIndex - 1 : count - 1); ++i) {
                offset = i - columns * startIndex;
                drawLabel(graphics, (short)table[list[i * 2] * stride], (short)list[i * 2 + 1], chestList, offset / columns * (columns * 2) + offset % columns + (side > 0 ? 3 : 0), i + listOffset + startIndex);
            }
        }

        return;
    }

    private static void drawPage(Graphics graphics, short optionId, byte[] listA, byte[] listB, byte stride) {
        if (guardKey0 != GuardTable.guardValues[0]) {
            return;
        }

        if (needsRedraw) {
            needsRedraw = false;
            drawOption(graphics, optionId, menuData);
            drawCounters(graphics, 227, 229);
            activeLayerFlags = defaultLayout;

            // Count the used cells and how many of them share the first cell's row.
            for(int i = 0; i <= chestList.length / 4 - 1; ++i) {
                // Each chestList cell is 4 bytes; a cell with both left and level 0 counts as
                // unused.
                if (cellLeft(chestList, i) != 0 || cellLevel(chestList, i) != 0) {
                    ++cellCount;
                    if (cellRow(chestList, i) == cellRow(chestList, 0)) {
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
                scrollLeftRequested = true;
            }
        }

        if (pendingKey == 6) {
            if (gridRow < rowsPerPage - 1) {
                ++gridRow;
            } else {
                scrollRightRequested = true;
            }
        }

        animTileA = cellLeft(chestList, columnsPerPage * gridRow + gridOffset);
        animTileB = cellLevel(chestList, columnsPerPage * gridRow + gridOffset);
        if (listA.length <= 0) {
            return;
        }

        int entryCount;
        int totalRows = (entryCount = listA.length / 2) / columnsPerPage + (entryCount % columnsPerPage > 0 ? 1 : 0);
        if (scrollLeftRequested && animStep - 1 >= 0) {
            --animStep;
        }

        // Both scroll requests are cleared every call, whether or not they moved the page.
        scrollLeftRequested = false;
        if (scrollRightRequested && (animStep + 1) * columnsPerPage + cellCount < entryCount + columnsPerPage) {
            ++animStep;
        }

        scrollRightRequested = false;
        if (pendingKey != 0) {
            // The selected index can exceed cellState, and the exception is swallowed, leaving
            // nothing highlighted.
            try {
                cellState = new byte[cellState.length];
                int selected;
                if ((selected = gridOffset + columnsPerPage * (animStep + gridRow)) < listA.length / 2) {
                    cellState[selected] = 1;
                }
            } catch (Exception ignored) {
            }
        }

        pendingKey = 0;
        int i;
        int first;
        if (cellCount < entryCount) {
            first = layoutData[3] - layoutData[1];
            drawScrollBar(graphics, (layoutData[1] + 1) * cellHeight2 + animStep * (first * cellHeight2) / totalRows, (first - 1) * cellHeight2 * rowsPerPage / totalRows + 1, layoutData[0] * cellWidth2);
        }

        // Entries are drawn starting from columnsPerPage * animStep, at most cellCount of them and
        // never past the list's end.
        for(i = first = columnsPerPage * animStep; i <= (cellCount + first <= entryCount - 1 ? cellCount + first - 1 : entryCount - 1); ++i) {
            int slot = i - first;
            // Labels get a highlight slot only when listB is not tileTypes.
            drawLabel(graphics, (short)listB[listA[i * 2] * stride], (short)listA[i * 2 + 1], chestList, slot, listB != tileTypes ? slot : -1);
        }

        int selectedEntry;
        // The frame and wrapped text are shown only for frameTable entries.
        if ((selectedEntry = gridOffset + columnsPerPage * (animStep + gridRow)) < listA.length / 2 && listB == frameTable) {
            byte frame = listB[listA[selectedEntry * 2] * stride + 1];
            animFrames = wrapText(listB[listA[selectedEntry * 2] * stride + 2], 176 - 3 * tileWidth);
            drawFrame(graphics, frame, menuData, 2, 1);
            animPhase2 = drawScrollList(graphics, frameIndexes, animFrames, animPhase2, cellRect(menuData, 3), 0, 1);
        }

    }

    private static void drawPanel(Graphics graphics, short kind, short count, boolean selected) {
        if (guardKey7 != GuardTable.guardValues[7]) {
            return;
        }

        if (needsRedraw) {
            needsRedraw = false;
            drawOption(graphics, 258, menuData);
            drawCounters(graphics, 0, 229);
            drawFrame(graphics, backgroundCode, menuData, 2, 0);
            // For example, tileHeight 16 gives the rectangle 0, 112, 176, 192.
            activeLayerFlags = new int[]{ 0, 7 * tileHeight, 176, 224 - tileHeight * 2};
        }

        drawClippedMap(graphics, new int[]{0, cellHeight2 * 2, 3 * cellWidth2, cellHeight2 * 6});
        drawBackground(graphics);
        drawLabel(graphics, kind, count, chestList, 0, selected ? 0 : -1);
        int[] area = cellRect(menuData, 3);
        animPhase2 = drawScrollList(graphics, frameIndexes, animFrames, animPhase2, area, 0, 0);
        drawScrollList(graphics, enemyPositions, overlaySprites, animPhase2, area, 2, 0);
    }

    private static void loadTileRoute(short tile, short bannerPos, byte scaleA, byte scaleB, byte scaleC) {
        if (guardKey2 != GuardTable.guardValues[2]) {
            return;
        }

        try {
            bannerX = (short)tileTypes[tile * cellBits];
            bannerVisible = false;
            bannerY = bannerPos;
            backgroundCode = (short)tileTypes[tile * cellBits + 1];
            enemyCount = 282;
            // These seven parts come from tile record fields 0 to 6. Non-negative values become
            // digit strings and negative values pick a text fragment. The product is cast to
            // short, so large sums truncate.
            short[] route = new short[]{(short)tileTypes[tile * cellBits + 2], (short)((tileTypes[tile * cellBits + 4] + tileTypes[tile * cellBits + 3]) * scaleA * scaleB), (short)(tileTypes[tile * cellBits + 5] * scaleC), (short)tileTypes[tile * cellBits + 6], (short)(tileTypes[tile * cellBits + 4] != 0 ? -1 : -2), -2, -2};
            int length = 0;
            enemyPositions = new short[500];
            int i = 0;

            while(i < route.length) {
                short[] part;
                if (route[i] >= 0) {
                    part = toDigitsShort(route[i]);
                } else {
                    // Negative entries pick a fixed text fragment: -1 uses entry 235, others entry 236.
                    part = new short[frameOffsets[(route[i] != -1 ? 236 : 235) + 1] - frameOffsets[route[i] != -1 ? 236 : 235]];
                    System.arraycopy(frameIndexes, frameOffsets[route[i] != -1 ? 236 : 235], part, 0, part.length);
                }

                System.arraycopy(part, 0, enemyPositions, length, part.length);
                length += part.length;
                ++i;
                // Each part is followed by -2, and the last part by -1. The first part gets an
                // extra -2.
                enemyPositions[length] = (short)(i >= route.length ? -1 : -2);
                ++length;
                if (i == 1) {
                    enemyPositions[length] = -2;
                    ++length;
                }
            }

            enemyPositions = resizeShorts(enemyPositions, length);
            overlaySprites = computeLineBreaks(enemyPositions, 0, 176 - 3 * tileWidth);
        } catch (Exception ignored) {
        }

        return;
    }

    private static void updateState() {
        if (guardKey0 != GuardTable.guardValues[0]) {
            return;
        }

        switch(gameState) {
        case 0:
            if (!gameOver && !blocked && !soundOn) {
                nextScreen = 15;
                return;
            }
            break;
        case 1:
            // currentPlayer shifts which option the first row selects. With currentPlayer 2, row 0
            // is case 0 (resume); with currentPlayer 0, row 0 is case 2 (new game).
            switch(menuIndex + 2 - currentPlayer) {
            case 0:
                // levelTable rows are 13 shorts; entry 12 is the team.
                currentTeam = levelTable[currentLevel * 13 + 12];
                buildUnitList();
                nextScreen = 0;
                break;
            case 1:
                // Without a "GAME" record store a cutscene is shown and the screen stays
                // unchanged.
                if (!hasRecordStore("GAME")) {
                    enterCutscene((short)218, (short)1, true);
                    return;
                }

                releaseImage(2);
                releaseImage(7);
                playerIndex = 0;
                currentLevel = 0;
                loadGame();
                currentTeam = levelTable[currentLevel * 13 + 12];
                buildUnitList();
                nextScreen = 0;
                break;
            case 2:
                playerIndex = 0;
                currentLevel = 0;
                gameOver = false;
                selectedRow = 0;
                selectedLevel = -1;
                isHelpShown = true;
                loadContents();
                mergeItemStacks(currentLevel, (short)76, 1);
                mergeItemStacks(currentLevel, (short)76, 2);
                mergeItemStacks(currentLevel, (short)76, 0);
                currentTeam = levelTable[currentLevel * 13 + 12];
                altMapData = new byte[12];
                // defaultSpeed 0, 1 and 2 give starting scores of 6000, 3000 and 1500.
                score = defaultSpeed != 0 ? (defaultSpeed != 1 ? 1500 : 3000) : 6000;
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
            updateState2();
            if (!confirmed) {
                return;
            }

            bonusTarget = gameState;
            nextScreen = 19;
            break;
        case 3:
            if (animTileA < viewHeight / 2) {
                activeSide = 0;
                attackPower = 0;
                // The slot includes the scroll offset and is cast to byte, so indices above 127
                // wrap negative.
                frameIndex2 = (byte)(ammoCount + (cursorRow + animStep) * columns);
                if (hasSprite == 1) {
                    nextScreen = 7;
                    animFrames = wrapText(199, 176 - 3 * tileWidth);
                    bonusTarget = 3;
                    break;
                }

                if (frameIndex2 >= mapFrames.length >> 1) {
                    return;
                }
            } else {
                activeSide = 1;
                frameIndex2 = (byte)(ammoCount - columns + (cursorRow + cursorIndex) * columns);
                if (frameIndex2 >= mapFramesAlt.length >> 1) {
                    return;
                }

                // attackPower becomes the smallest count among matching entries, capped at 120, or
                // 0 if none match.
                attackPower = 120;
                boolean found = false;

                for(int i = 0; i < mapFrames.length / 2; ++i) {
                    if (mapFrames[i * 2] == mapFramesAlt[frameIndex2 * 2]) {
                        found = true;
                        if (mapFrames[i * 2 + 1] < attackPower) {
                            attackPower = (short)mapFrames[i * 2 + 1];
                        }
                    }
                }

                if (!found) {
                    attackPower = 0;
                }

                if (mapFrames.length < 10) {
                    if (found && hasSprite == 0) {
                        animFrames = wrapText(288, 176 - 3 * tileWidth);
                        nextScreen = 22;
                        return;
                    }
                } else if (!found && hasSprite == 0) {
                    nextScreen = 7;
                    animFrames = wrapText(277, 176 - 3 * tileWidth);
                    bonusTarget = 3;
                    break;
                }
            }

            nextScreen = 5;
            break;
        case 5:
            if (animFrame == 0) {
                return;
            }

            int merged;
            if (activeSide == 0) {
                merged = 0;

                for(int i = 0; i < mapFramesAlt.length / 2; ++i) {
                    // Stacks moving to the alt side merge only while the sum stays below 120. The
                    // other direction allows exactly 120, so the two caps differ by one.
                    if (mapFramesAlt[i * 2] == mapFrames[frameIndex2 * 2] && mapFramesAlt[i * 2 + 1] + animFrame < 120) {
                        merged = 1;
                        mapFramesAlt[i * 2 + 1] += animFrame;
                        break;
                    }
                }

                if (merged == 0) {
                    mapFramesAlt = resizeBytes(mapFramesAlt, mapFramesAlt.length + 2);
                    mapFramesAlt[mapFramesAlt.length - 2] = mapFrames[frameIndex2 * 2];
                    mapFramesAlt[mapFramesAlt.length - 1] = animFrame;
                }

                // Moving the whole count removes the record; otherwise the count is reduced in
                // place.
                if (animFrame >= mapFrames[frameIndex2 * 2 + 1]) {
                    mapFrames = removeByteRecord(mapFrames, frameIndex2, 2);
                } else {
                    mapFrames[frameIndex2 * 2 + 1] -= animFrame;
                }

                score += animTimer;
            } else {
                merged = 0;
                if (!isLost) {
                    for(int i = 0; i < mapFrames.length / 2; ++i) {
                        if (mapFrames[i * 2] == mapFramesAlt[frameIndex2 * 2] && mapFrames[i * 2 + 1] + animFrame <= 120) {
                            merged = 1;
                            mapFrames[i * 2 + 1] += animFrame;
                            break;
                        }
                    }
                }

                if (merged == 0) {
                    mapFrames = resizeBytes(mapFrames, mapFrames.length + 2);
                    mapFrames[mapFrames.length - 2] = mapFramesAlt[frameIndex2 * 2];
                    mapFrames[mapFrames.length - 1] = animFrame;
                }

                if (animFrame >= mapFramesAlt[frameIndex2 * 2 + 1]) {
                    mapFramesAlt = removeByteRecord(mapFramesAlt, frameIndex2, 2);
                } else {
                    mapFramesAlt[frameIndex2 * 2 + 1] -= animFrame;
                }

                score -= animTimer;
            }

            nextScreen = 3;
            break;
        case 6:
            if (coinCount >= getEntityWidth(currentLevel)) {
                return;
            }

            nextScreen = 13;
            return;
        case 10:
            switch(fuelLeft) {
            case 0:
            case 1:
                EffectPlayer.setSoundOn(!EffectPlayer.isSoundOn());
                isShielded = true;
                return;
            case 2:
            case 3:
                EffectPlayer.setMusicOn(!EffectPlayer.isMusicOn());
                isSlowed = true;
                return;
            case 4:
                // defaultSpeed and cursorX cycle through 0 to 2 in both directions.
                --defaultSpeed;
                if (defaultSpeed < 0) {
                    defaultSpeed = 2;
                }

                difficultyDirty = true;
                return;
            case 5:
                ++defaultSpeed;
                if (defaultSpeed > 2) {
                    defaultSpeed = 0;
                }

                difficultyDirty = true;
                return;
            case 6:
                --cursorX;
                if (cursorX < 0) {
                    cursorX = 2;
                }

                isHasted = true;
                return;
            case 7:
                ++cursorX;
                if (cursorX > 2) {
                    cursorX = 0;
                }

                isHasted = true;
            default:
                return;
            }
        case 12:
            needsRedraw = true;
            int keyIndex = menuPage + menuRows * 7;
            if (messageBuffer == null) {
                messageBuffer = new byte[0];
            }

            // The last key of the grid deletes a character; the others append one.
            if (keyIndex == 7 * (frameOffsets[220] - frameOffsets[219] <= 28 ? 4 : 5) - 1) {
                messageBuffer = resizeBytes(messageBuffer, messageBuffer.length - 1);
            } else {
                // messageBuffer holds at most 6 bytes; further keys are ignored.
                if (messageBuffer.length < 6) {
                    messageBuffer = resizeBytes(messageBuffer, messageBuffer.length + 1);
                    System.out.println("FIXME  " + frameIndexes[frameOffsets[219] + keyIndex]);
                    messageBuffer[messageBuffer.length - 1] = (byte)frameIndexes[frameOffsets[219] + keyIndex];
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
            nextScreen = bonusTarget;
        }

    }

    private static void advanceState() {
        if (guardKey2 != GuardTable.guardValues[2]) {
            return;
        }

        switch(gameState) {
        case 0:
            if (!gameOver && !blocked && !soundOn) {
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
            enemyPositions = null;
            overlaySprites = null;
            nextScreen = 0;
            break;
        case 3:
            short startA = levelTable[currentLevel * 13 + hasSprite * 2];
            short countA = levelTable[currentLevel * 13 + hasSprite * 2 + 1];
            int shiftA = mapFrames.length / 2 - countA;
            contentBytesB = spliceBytes(contentBytesB, mapFrames, startA, countA, 2);
            // Splice the first list back and shift the later offsets before reading altLevel's
            // start, because that start may have moved by shiftA * 2 bytes. For example, 5 stored
            // entries that grew to 7 give shiftA = 2, so later offsets shift by 4 bytes.
            shiftEntryOffsets(currentLevel, shiftA * 2, hasSprite);
            short startB = levelTable[altLevel * 13 + hasSprite * 2];
            short countB = levelTable[altLevel * 13 + hasSprite * 2 + 1];
            int shiftB = mapFramesAlt.length / 2 - countB;
            contentBytesB = spliceBytes(contentBytesB, mapFramesAlt, startB, countB, 2);
            shiftEntryOffsets(altLevel, shiftB * 2, hasSprite);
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
            saveRecords();
            nextScreen = 1;
            return;
        case 12:
            if (messageBuffer == null) {
                // A null buffer gets a 3-byte default before it is saved.
                messageBuffer = new byte[3];
                messageBuffer[0] = 83;
                messageBuffer[1] = 83;
                messageBuffer[2] = 83;
            }

            saveRecords();
            nextScreen = 0;
            return;
        case 16:
            enemyPositions = null;
            overlaySprites = null;
            nextScreen = bonusTarget;
            return;
        case 18:
            nextScreen = (short)difficultyCode;
            return;
        case 19:
            nextScreen = bonusTarget;
            return;
        default:
            break;
        }

    }
}
