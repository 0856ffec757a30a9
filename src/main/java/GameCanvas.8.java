import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean needsRedraw;
    public static boolean mapVisible;
    public static boolean auxFlag;
    private static Random random;
    public static short statusValue;
    public static short levelPhase;
    public static short selectedValue;
    public static short[] animFrames;
    public static int auxValue;
    private static short activeEntity;
    private static short targetX;
    private static short targetY;
    private static byte[] levelBuffer;
    private static short sourceCell;
    private static short targetCell;
    private static boolean linkAnimating;
    private static boolean effectPlaying;
    private static short effectType;
    public static int screenWidth;
    public static int screenHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapColumns;
    public static int mapRows;
    public static int cellWidth;
    public static int cellHeight;
    public static int doubleStepX;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static short currentTeam;
    public static byte[][] foregroundTiles;
    public static byte[][] backgroundTiles;
    public static byte[][] altTable;
    public static byte[][] bottomTiles;
    public static Image backBuffer;
    private static byte[] menuData;
    private static byte[] layoutData;
    private static int pendingKey;
    public static boolean actionPending;
    public static boolean overlayActive;
    public static int score;
    public static byte stageNumber;
    public static int coins;
    public static int turnCount;
    public static short playerIndex;
    public static byte[] cellFlags;
    public static short[] levelTable;
    public static byte[] contentBytesB;
    public static byte[] entityStates;
    public static byte cellBits;
    public static byte[] tileTypes;
    public static byte frameStride;
    public static byte[] frameTable;
    public static byte[] buttonStates;
    public static byte[] animFrames2;
    public static short[] goalPositions;
    public static byte[] cellPositions;
    public static byte[] markerCell;
    public static int animTileA;
    public static int animTileB;
    public static int effectX;
    public static int effectY;
    public static final int[] screenRect;
    public static int[] activeLayerFlags;
    public static int activeSlot;
    public static Image[] images;
    private static short[] frameOffsets;
    private static short[] frameIndexes;
    public static boolean hudDirty;
    public static byte[] messageBuffer;
    public static int messageTimer;
    public static int menuSelection;
    public static int menuPage;
    public static int menuRows;
    public static int blinkCounter;
    public static boolean selectionActive;
    public static boolean exitRequested;
    public static boolean edgeHintShown;
    public static boolean levelCleared;
    public static int levelsCompleted;
    public static int lastEventLevel;
    public static int animTick;
    public static boolean markerVisible;
    public static short[] columnLayout;
    public static short animX;
    public static short animY;
    public static int animCounter;
    public static boolean isRedrawPage;
    public static boolean isRedrawList;
    // Each method only runs while its key matches the entry in GuardTable.
    public static int guardKey0 = 52901;
    public static int guardKey1 = 30430;
    public static int guardKey2 = 42249;
    public static int guardKey4 = 42220;
    public static int guardKey5 = 64555;
    public static int guardKey6 = 6996;
    public static int guardKey7 = 45535;

    private static short[] recordValues(byte[] records, int index) {
        if (guardKey5 != GuardTable.values[5]) {
            return null;
        }
        // Packs the four fields of one record into shorts, in field order.
        return new short[]{(short) recordFirst(records, index), (short) recordSecond(records, index), (short) recordThird(records, index), (short) recordFourth(records, index)};
    }

    private static void drawFrame(Graphics graphics, int frame, byte[] layout, int cell, int align) {
        if (guardKey5 != GuardTable.values[5]) {
            return;
        }
        // frameOffsets[frame] and frameOffsets[frame + 1] bound this frame's entries in
        // frameIndexes, so frameOffsets needs an entry past the last frame.
        drawTextAlignedList(graphics, frameIndexes, frameOffsets[frame], frameOffsets[frame + 1], layout, cell, align);
    }

    private static void drawText(Graphics graphics, byte[] text, byte[] layout, int cell, int align) {
        if (guardKey2 != GuardTable.values[2]) {
            return;
        }
        drawTextAligned(graphics, text, (short) 0, (short) text.length, layout, cell, align);
    }

    private static void drawTextAligned(Graphics graphics, byte[] text, short start, short end, byte[] layout, int cell, int align) {
        if (guardKey7 != GuardTable.values[7]) {
            return;
        }
        int[] rect = cellRect(layout, cell);
        if (align == 4) {
            // Left alignment (4) starts one cell in from rect[0], right alignment (6) ends at
            // rect[2], and anything else centres. The vertical centre is (rect[1] + rect[3] +
            // cellHeight) / 2; for example 16, 48 and 16 give 40.
            drawBytesText(graphics, text, start, end, rect[0] + cellWidth, (rect[1] + rect[3] + cellHeight) / 2, 4, activeLayerFlags);
            return;
        }
        if (align == 6) {
            drawBytesText(graphics, text, start, end, rect[2], (rect[1] + rect[3] + cellHeight) / 2, 6, activeLayerFlags);
            return;
        }
        drawBytesText(graphics, text, start, end, (rect[0] + rect[2] + cellWidth) / 2, (rect[1] + rect[3] + cellHeight) / 2, 5, activeLayerFlags);
    }

    private static void drawTextAlignedList(Graphics graphics, short[] text, short start, short end, byte[] layout, int cell, int align) {
        if (guardKey0 != GuardTable.values[0]) {
            return;
        }
        int[] rect = cellRect(layout, cell);
        if (align == 4) {
            drawShortsText(graphics, text, start, end, rect[0] + cellWidth, (rect[1] + rect[3] + cellHeight) / 2, 4, activeLayerFlags);
            return;
        }
        if (align == 6) {
            drawShortsText(graphics, text, start, end, rect[2], (rect[1] + rect[3] + cellHeight) / 2, 6, activeLayerFlags);
            return;
        }
        drawShortsText(graphics, text, start, end, (rect[0] + rect[2] + cellWidth) / 2, (rect[1] + rect[3] + cellHeight) / 2, 5, activeLayerFlags);
    }

    private static void drawLabel(Graphics graphics, short frame, short number, byte[] layout, int cell, int frameSlot) {
        if (guardKey4 != GuardTable.values[4]) {
            return;
        }
        int[] rect = cellRect(layout, cell);
        drawAnimFrame(graphics, frame, (rect[0] + rect[2] + cellWidth) / 2, rect[3] + cellHeight - 2, frameSlot, 0, screenRect);
        // A negative number draws the frame alone, without digits.
        if (number >= 0) {
            byte[] digits = toDigits(number);
            drawBytesText(graphics, digits, 0, digits.length, (rect[0] + rect[2] + cellWidth) / 2, rect[3] + cellHeight * 3 / 2 - 2, 5, screenRect);
        }
    }

    // Character grid of 7 columns with a blinking caret after the entered text.
    private static void drawNameEntry(Graphics graphics) {
        if (guardKey1 != GuardTable.values[1]) {
            return;
        }
        // The row count is the glyph count divided into rows of 7: up to 28 glyphs use 4 rows, and
        // 29 or more use 5.
        byte rows = (byte) (frameOffsets[220] - frameOffsets[219] <= 28 ? 4 : 5);
        if (pendingKey != 0) {
            // Saves the old column and row before moving, so the previous frame can be painted
            // over in the dark colour while the new one is drawn in white.
            messageTimer = menuPage;
            menuSelection = menuRows;
            switch (pendingKey) {
                case 1:
                    // Row keys wrap within 0..rows-1 and column keys wrap within 0..6, so moving
                    // up from row 0 lands on the last row.
                    menuRows--;
                    if (menuRows < 0) {
                        menuRows = rows - 1;
                    }
                    break;
                case 2:
                    menuPage--;
                    if (menuPage < 0) {
                        menuPage = 6;
                    }
                    break;
                case 5:
                    menuPage++;
                    if (menuPage > 6) {
                        menuPage = 0;
                    }
                    break;
                case 6:
                    menuRows++;
                    if (menuRows > rows - 1) {
                        menuRows = 0;
                    }
                    break;
                default:
                    break;
            }
            pendingKey = 0;
        }
        int top = (recordSecond(menuData, 1) + 2) * cellHeight;
        // Splits the height of record 1 below top into rows + 4 equal gaps. The grid starts two
        // gaps down, and each row advances one line height plus one gap.
        int gap = (recordFourth(menuData, 1) * cellHeight - top) / (rows + 4);
        if (needsRedraw) {
            needsRedraw = false;
            drawOption(graphics, 220, menuData);
            drawCounters(graphics, 228, 231);
            graphics.setClip(10, top, 156, lineHeight() + 6);
            graphics.setColor(0x7f6150);
            graphics.fillRect(10, top, 156, lineHeight() + 6);
            if (messageBuffer != null) {
                drawBytesText(graphics, messageBuffer, 0, messageBuffer.length, 88, top + 7, 5, activeLayerFlags);
            }
            int rowY = top + gap * 2;
            int glyph = 0;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < 7; column++) {
                    // Column x is 8 + 160 * (column + 1) / 8 in integer math: column 0 sits at 28
                    // and column 6 at 148. The highlight frames below use the same formula.
                    drawGlyph(graphics, frameIndexes[frameOffsets[219] + glyph], 8 + 160 * (column + 1) / 8, rowY, 5, activeLayerFlags);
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
            if (messageBuffer != null) {
                // The entered text is centred on x 88, so half its width past that puts the caret
                // at its right end. From 6 bytes on, no caret is drawn.
                int caretX = 89 + measureBytes(messageBuffer, 0, messageBuffer.length) / 2;
                if (messageBuffer.length < 6) {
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
            graphics.drawRect(8 + 160 * (messageTimer + 1) / 8 - 7 - 1, gridTop + menuSelection * (lineHeight() + gap) - 7, 17, 14);
            graphics.setColor(0xffffff);
            graphics.drawRect(8 + 160 * (menuPage + 1) / 8 - 7 - 1, gridTop + menuRows * (lineHeight() + gap) - 7, 17, 14);
        }
    }

    private static void sortCellFlags() {
        if (guardKey7 != GuardTable.values[7]) {
            return;
        }
        short[] keys = new short[cellFlags.length];
        for (int index = 0; index <= cellFlags.length - 1; index++) {
            // Empty slots (-1) get key 0, so they sort to the front with column-0 entries. Entries
            // further right come later and are drawn after, on top.
            keys[index] = cellFlags[index] == -1 ? (short) 0 : getEntityCol((short) cellFlags[index]);
        }
        sortByKeys(cellFlags, keys);
    }

    private static void sortAnimFrames() {
        if (guardKey2 != GuardTable.values[2]) {
            return;
        }
        short[] keys = new short[animFrames2.length];
        for (int index = 0; index <= animFrames2.length - 1; index++) {
            // The key is the second byte of the cell's position pair, cellPositions[i * 2 + 1].
            keys[index] = animFrames2[index] == -1 ? (short) 0 : (short) cellPositions[animFrames2[index] * 2 + 1];
        }
        sortByKeys(animFrames2, keys);
    }

    // Bubble sort of values by their keys, ascending.
    private static void sortByKeys(byte[] values, short[] keys) {
        if (guardKey1 != GuardTable.values[1]) {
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
        if (guardKey6 != GuardTable.values[6]) {
            return;
        }
        if (needsRedraw) {
            int columns = getImage(4).getWidth() / tileWidth;
            int tileCount = columns * (getImage(4).getHeight() / tileHeight);
            // edgeHintShown is true only while the background tile map is being drawn.
            edgeHintShown = true;
            drawMapArea(graphics, backgroundTiles, (short) 4, 0, 0, columns, tileCount, tileWidth, tileHeight);
            graphics.setClip(0, 15, 176, 4);
            graphics.setColor(0x361500);
            graphics.fillRect(0, 15, 176, 4);
            // Anchors the bottom rows so their last row ends at y 208. With tileHeight 16 and 3
            // rows, they start at 160.
            drawMapArea(graphics, bottomTiles, (short) 4, 0, 208 - tileHeight * bottomTiles[0].length, columns, tileCount, tileWidth, tileHeight);
            // Image 4 is released once both tile layers are drawn.
            releaseImage(4);
            edgeHintShown = false;
            drawCounters(graphics, 227, 217);
            drawTextLine(graphics, 254, 2, -1, 0, screenRect);
            drawTextLine(graphics, 256, 2, tileHeight, 0, screenRect);
            drawTextLine(graphics, 268, 166, tileHeight, 2, screenRect);
            byte[] digits = toDigits(score);
            drawBytesText(graphics, digits, 0, digits.length, 175, -1, 2, screenRect);
            digits = toDigits(stageNumber);
            drawBytesText(graphics, digits, 0, digits.length, 175, tileHeight, 2, screenRect);
            digits = toDigits(coins);
            drawBytesText(graphics, digits, 0, digits.length, measureLine(256) + 5, tileHeight, 0, screenRect);
            digits = toDigits(getEntityExtra(activeEntity) - getEntityHealth(activeEntity));
            drawBytesText(graphics, digits, 0, digits.length, measureLine(254) + 5, -1, 0, screenRect);
        }
        if (levelCleared) {
            levelsCompleted++;
            levelCleared = false;
            levelBuffer = null;
            levelTable[playerIndex * 13 + 8] = 0;
            for (int index = 0; index < levelTable[3]; index++) {
                int offset = index * 2 + levelTable[2];
                // Each two-byte content entry tagged 15 scores ten times its second byte: the pair
                // (15, 3) adds 30.
                if (contentBytesB[offset] == 15) {
                    score += 10 * contentBytesB[offset + 1];
                }
            }
            levelPhase = 0;
            advanceTarget();
            hudDirty = true;
            // The stack merges and removal run only on every 14th completed level: 14, 28 and so
            // on.
            if (levelsCompleted % 14 == 0) {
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
            if (lastEventLevel != -1 && levelsCompleted - lastEventLevel > 3 && levelTable[506] != -1) {
                clearEntitySlot(38);
            }
        }
        if (mapVisible) {
            if (!needsRedraw) {
                return;
            }
            try {
                // needsRedraw is cleared before the drawing. If anything throws, the exception is
                // swallowed, and the map is not retried until another redraw is requested.
                needsRedraw = false;
                overlayActive = false;
                releaseImage(5);
                releaseImage(4);
                releaseImage(7);
                int width = getImage(9).getWidth();
                int height = getImage(9).getHeight();
                int left = (176 - width) / 2;
                int top = doubleStepX + 5;
                setClipRect(graphics, activeLayerFlags);
                graphics.setColor(-1);
                graphics.fillRect(left - 3, top - 3, width + 6, height + 6);
                graphics.setColor(0);
                graphics.fillRect(left, top, width, height);
                // The map image is a 4-wide grid. Button index 5 sits at column 1, row 1, each
                // cell width / 4 pixels square.
                int cellSize = width / 4;
                for (int index = 0; index < buttonStates.length; index++) {
                    if (buttonStates[index] != 0) {
                        int x = left + index % 4 * cellSize;
                        int y = top + index / 4 * cellSize;
                        drawSprite(graphics, 9, left, top, 0, new int[]{x, y, x + cellSize, y + cellSize});
                    }
                }
                if (currentTeam < 16) {
                    setClipRect(graphics, activeLayerFlags);
                    graphics.setColor(0xff0000);
                    // The red dot sits in the current team's grid cell, offset by 2 pixels per map
                    // cell of the target position. It is drawn only for teams 0 to 15.
                    graphics.fillRect(left + currentTeam % 4 * cellSize + targetX / cellWidth * 2 - 2, top + currentTeam / 4 * cellSize + targetY / cellHeight * 2 + 1, 2, 2);
                }
                return;
            } catch (Exception ignored) {}
        } else {
            if (selectionActive || actionPending || overlayActive) {
                drawHighlights(graphics);
                drawStatusPanel(graphics);
            }
            if (needsRedraw || hudDirty) {
                needsRedraw = false;
                hudDirty = false;
                byte[] digits = toDigits(getEntityExtra(activeEntity) - getEntityHealth(activeEntity));
                // Clears a 16-pixel-wide box before redrawing the value, so a shorter number
                // leaves no old digits behind.
                graphics.setClip(measureLine(254) + 5, 1, 16, tileHeight - 1);
                graphics.setColor(0x543312);
                graphics.fillRect(measureLine(254) + 5, 1, 16, tileHeight - 1);
                drawBytesText(graphics, digits, 0, digits.length, measureLine(254) + 5, -1, 0, screenRect);
            }
            for (short index = 0; index <= cellFlags.length - 1; index++) {
                if (cellFlags[index] != -1) {
                    drawTile(graphics, (short) cellFlags[index]);
                }
            }
            drawEnemyMarker(graphics);
        }
        if (exitRequested) {
            exitRequested = false;
            // Runs after this frame's drawing, so the level switch happens once the screen is
            // already painted.
            enterLevel((short) 198, (short) 0, true);
        }
    }

    private static void drawBattleScreen(Graphics graphics) {
        if (guardKey6 != GuardTable.values[6]) {
            return;
        }
        if (needsRedraw) {
            needsRedraw = false;
            int columns = getImage(4).getWidth() / tileWidth;
            int tileCount = columns * (getImage(4).getHeight() / tileHeight);
            drawMapArea(graphics, altTable, (short) 4, 0, 0, columns, tileCount, tileWidth, tileHeight);
            drawMapArea(graphics, bottomTiles, (short) 4, 0, 208 - tileHeight * bottomTiles[0].length, columns, tileCount, tileWidth, tileHeight);
            releaseImage(4);
            drawTextLine(graphics, 248, 88, cellHeight / 4, 5, activeLayerFlags);
            drawCounters(graphics, 227, 0);
        }
        if (markerCell != null && markerVisible) {
            drawSpriteFrame(graphics, 120, markerCell[0] * cellWidth, markerCell[1] * cellHeight + mapOffsetY, 0, activeLayerFlags);
        }
        if (sourceCell < getEntityWidth(playerIndex)) {
            drawAdjacentTiles(graphics, (int) sourceCell);
        }
        drawPath(graphics, true);
        if (!actionPending && activeEntity == playerIndex) {
            drawEnemyMarker(graphics);
        }
        if (effectPlaying) {
            animTick++;
            if (animTick == 1) {
                entityStates[entityStates.length - 1] = 1;
                if (effectType == 18) {
                    // Effect 18 places the marker at the effect cell, hidden until the effect
                    // finishes, and then resets its animation slot to 0.
                    markerCell = new byte[2];
                    markerVisible = false;
                    markerCell[0] = (byte) effectX;
                    markerCell[1] = (byte) effectY;
                    computeMoveRange();
                }
            }
            // The last entityStates slot holds the running effect's animation state. Reaching 1
            // ends the effect.
            drawAnimFrame(graphics, frameTable[effectType * frameStride], effectX * cellWidth + cellWidth / 2, (effectY + 1) * cellHeight + mapOffsetY, entityStates.length - 1, 0, activeLayerFlags);
            if (entityStates[entityStates.length - 1] == 1) {
                effectPlaying = false;
                if (effectType == 18) {
                    markerVisible = true;
                }
                animTick = 0;
                if (effectType == 18) {
                    entityStates[entityStates.length - 1] = 0;
                } else {
                    // Hit codes below 100 are units, codes from 110 on are items.
                    short hitCell;
                    // findPathCell returns a unit slot below 100 or an item code from 110 on, and
                    // anything from 100 to 109 makes the hit do nothing. The item index is hitCell
                    // - 110, so code 112 is item 2.
                    if ((hitCell = findPathCell(activeEntity, effectX, effectY)) < 100 || hitCell >= 110) {
                        if (hitCell < 100) {
                            int damage = 0;
                            switch (effectType) {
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
                            // Health lives at goalPositions[slot * 2 + 1] and is clamped at zero.
                            // A unit with 90 hit by effect 14 (100) drops to 0 and gets state 4,
                            // while one with 150 keeps 50 and gets state 3.
                            goalPositions[hitCell * 2 + 1] -= damage;
                            if (goalPositions[hitCell * 2 + 1] < 0) {
                                goalPositions[hitCell * 2 + 1] = 0;
                            }
                            if (goalPositions[hitCell * 2 + 1] > 0) {
                                entityStates[hitCell] = 3;
                            } else {
                                entityStates[hitCell] = 4;
                            }
                            activeSlot = hitCell;
                        }
                        if (hitCell >= 110) {
                            int item = hitCell - 110;
                            short kind = goalPositions[item * 2];
                            byte stackSize = tileTypes[kind * cellBits + 2];
                            switch (effectType) {
                                case 19:
                                    // Rounds the stack count up to the next whole multiple of
                                    // stackSize, even when it is already a multiple: count 7 with
                                    // stackSize 5 gives (1 + 1) * 5 = 10, and count 10 gives 15. A
                                    // stackSize of 0 would throw on the division.
                                    goalPositions[item * 2 + 1] = (short) ((goalPositions[item * 2 + 1] / stackSize + 1) * stackSize);
                                    break;
                                case 20:
                                    // Resets the item count to its base byte in the player's
                                    // content block times stackSize. A base of 2 with stackSize 5
                                    // gives 10.
                                    goalPositions[item * 2 + 1] = (short) (contentBytesB[getEntityFlags(playerIndex) + item * 2 + 1] * stackSize);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        if (linkAnimating) {
            int stepLimit = cellWidth;
            // The link animation advances 2 pixels per frame until it would pass cellWidth. With
            // cellWidth 16 it draws 8 frames, then applies the damage and clears targetCell back
            // to 100.
            if (animTick + 2 <= stepLimit) {
                // A targetCell of 100 means no target: nothing is drawn while the tick stays put.
                if (targetCell != 100) {
                    animTick += 2;
                    int fromX = cellPositions[sourceCell * 2] * cellWidth;
                    // Both coordinates are scaled by cellWidth, and the clip window slides along
                    // the line by animTick.
                    int fromY = cellPositions[sourceCell * 2 + 1] * cellWidth;
                    int toX = cellPositions[targetCell * 2] * cellWidth;
                    int toY = cellPositions[targetCell * 2 + 1] * cellWidth;
                    graphics.setColor(-1);
                    graphics.setClip(fromX + (toX - fromX) / cellWidth * animTick, fromY + (toY - fromY) / cellHeight * animTick, cellWidth, cellHeight);
                    graphics.drawLine(fromX + cellWidth / 2, fromY + cellHeight / 2, toX + cellWidth / 2, toY + cellHeight / 2);
                    return;
                }
            } else {
                animTick = 0;
                linkAnimating = false;
                applyDamage(sourceCell, targetCell, true);
                targetCell = 100;
                advanceRoom();
                computeMoveRange();
            }
        }
    }

    private static int randomUpTo(int max) {
        if (guardKey6 != GuardTable.values[6]) {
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

    private static void drawScrollMenu(Graphics graphics) {
        if (guardKey0 != GuardTable.values[0]) {
            return;
        }
        int[] listRect = cellRect(menuData, 3);
        short pageCount = columnLayout[0];
        // Up and down keys only scroll when animCounter is set, and they keep animY within
        // 0..pageCount-1. The key is consumed either way.
        if (animCounter != 0) {
            if (pendingKey == 1 && animY > 0) {
                animY--;
                isRedrawList = true;
            }
            if (pendingKey == 6 && animY < pageCount - 1) {
                animY++;
                isRedrawList = true;
            }
        }
        pendingKey = 0;
        if (needsRedraw) {
            drawOption(graphics, 253, menuData);
            int[] textRect = cellRect(menuData, 2);
            int visibleLines = (textRect[3] - textRect[1]) / lineHeight() - 1;
            // animCounter becomes 1 when all entries fit within the visible line count.
            if (animFrames.length - 1 <= visibleLines) {
                animCounter = 1;
            }
        }
        if (isRedrawPage || needsRedraw) {
            graphics.setClip(0, recordSecond(menuData, 2) * cellHeight, 176, (recordFourth(menuData, 2) + 1) * cellHeight);
            graphics.drawImage(backBuffer, 0, 0, 0);
            drawScrollList(graphics, frameIndexes, animFrames, animX, cellRect(menuData, 2), 0, 0);
            if (animCounter == 1) {
                isRedrawPage = false;
                isRedrawList = true;
            }
        }
        if (isRedrawList || needsRedraw) {
            byte listTop = recordSecond(menuData, 3);
            byte listSpan = recordSpan(menuData, 3);
            animTileA = 176 / cellWidth - 1;
            if (animCounter == 0) {
                drawFrame(graphics, 274, menuData, 3, 0);
                animTileB = listTop + listSpan / 2 + 1;
            } else {
                isRedrawList = false;
                graphics.setClip(0, listTop * cellHeight, 176, listSpan * cellHeight);
                graphics.drawImage(backBuffer, 0, 0, 0);
                int lineY = (listTop + 1) * cellHeight;
                // Starts one page before animY, so the previous page stays in view. animY 0 or 1
                // both start at page 0.
                for (int page = animY <= 1 ? 0 : animY - 1; page <= pageCount - 1; page++) {
                    // columnLayout[0] is the page count and columnLayout[page + 1] points to that
                    // page's block. The block holds a line count followed by line boundaries, with
                    // line n spanning block[n + 1] to block[n + 2].
                    for (int line = 0; line <= columnLayout[columnLayout[page + 1]] - 1; line++) {
                        drawShortsText(graphics, frameIndexes, columnLayout[columnLayout[page + 1] + line + 1], columnLayout[columnLayout[page + 1] + line + 2], 88, lineY, 5, listRect);
                        lineY += lineHeight();
                    }
                    lineY += lineHeight();
                }
                short entryCount;
                // The scroll bar appears only with more than 2 pages. The thumb is track * 2 /
                // pages tall, for example 96 * 2 / 4 = 48.
                if ((entryCount = columnLayout[0]) > 2) {
                    int trackHeight = (layoutData[3] - layoutData[1]) * cellHeight;
                    int thumbHeight = trackHeight * 2 / entryCount;
                    drawScrollBar(graphics, (layoutData[1] + 1) * cellHeight + animY * ((trackHeight - thumbHeight) / pageCount - 1), thumbHeight, layoutData[0] * cellWidth);
                }
                animTileB = listTop + 2 + (animY <= 0 ? 0 : 2);
            }
            drawSelectionMarker(graphics);
            needsRedraw = false;
        }
    }
}
