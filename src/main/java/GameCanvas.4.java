import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements java.lang.Runnable
{
    public static boolean needsRedraw;

    public static boolean soundOn;

    public static boolean cheatMode;

    public static short gameState;

    public static short nextScreen;

    public static short[] overlaySprites;

    public static int cursorIndex;

    private static short playerIndex;

    private static short targetX;

    private static short targetY;

    public static int cameraX;

    public static int cameraY;

    public static int moveStep;

    private static int lastTileX;

    private static int bonusTimer;

    private static int bonusCount;

    private static int hintTimer;

    private static int combo;

    private static int comboTimer;

    public static int drawX;

    public static int frameCount;

    public static int drawY;

    public static int tileWidth;

    public static int tileHeight;

    public static int cellWidth2;

    public static int cellHeight2;

    public static byte[] mapData;

    public static byte[] altTopLayer;

    public static byte[] bottomLayer;

    public static short[] altLayerFlags;

    private static int viewHeight;

    private static int gridRows;

    private static int[] columnOffsets;

    private static int[] ringRows;

    public static byte[][] collisionMap;

    public static short gridColumns;

    public static short gridRows2;

    private static short mapImageIndex;

    public static Graphics screenGraphics;

    private static byte[] menuData;

    private static byte[] itemData;

    private static byte[] chestList;

    private static byte[] layoutData;

    private static byte[] animData;

    private static int pendingKey;

    public static boolean gameOver;

    public static boolean blocked;

    public static byte difficulty;

    public static short currentLevel;

    public static short[] levelTable;

    public static byte[] contentBytesB;

    public static byte[] animFrames2;

    public static short[] goalPositions;

    public static byte[] cellPositions;

    public static int menuIndex;

    public static int animTileA;

    public static int animTileB;

    public static int cursorX2;

    public static int cursorRow2;

    public static final int[] clipBounds;

    public static final int[] drawColors;

    public static final int mapPixelWidth;

    public static final int mapPixelHeight;

    private static final byte[] keyCodesA;

    private static final byte[] keyCodesB;

    private static final byte[] keyCodesC;

    private static final byte[] doorCodes;

    private static final byte[] keyCodesE;

    private static byte[] keyCodesF;

    public static Image[] tileImages;

    public static long lastKeyTime2;

    public static boolean inputEnabled;

    public static long lastSaveTime;

    public static long lastLoadTime;

    public static int anchorTileX;

    public static int anchorTileY;

    public static int killCount;

    public static int bulletCount;

    public static boolean isMusicOn;

    public static boolean edgeHintShown;

    // Each method compares one of these against GuardTable.keys and does nothing on a mismatch
    public static int guardKey0 = 52901;

    public static int guardKey1 = 30430;

    public static int guardKey2 = 42249;

    public static int guardKey4 = 42220;

    public static int guardKey5 = 64555;

    public static int guardKey6 = 6996;

    public static int guardKey7 = 45535;


    private static final void updateViewWindow()
    {
        if(guardKey7 != GuardTable.keys[7]) return;
int i;
int j;
        int k = cameraX / cellWidth2;
        int l = cameraY / cellHeight2;
        // Each call repaints at most one column and one row, so the camera must move at most one
        // cell per axis between calls for the rings to stay in step.
        if(k != lastTileX)
        {
            // Column ring buffer: bonusCount is the slot holding the leftmost visible column and
            // wraps within 0..viewHeight-1. Moving left, the head steps back first and column k
            // goes into the new head slot. Moving right, the old head slot is reused for column k
            // + viewHeight - 1 and the head then advances.
            if(k < lastTileX)
            {
                bonusCount --;
                if(bonusCount < 0)
                    bonusCount = viewHeight - 1;
                i = k;
                j = bonusCount;
            } else
            {
                i = k + viewHeight - 1;
                j = bonusCount;
                bonusCount++;
                if(bonusCount >= viewHeight)
                    bonusCount = 0;
            }
            columnOffsets[j] = i;
            // Cells are drawn at slot position j * cellWidth2, so the picture is held wrapped
            // around the ring head.
            for(int i1 = 0; i1 < gridRows; i1++)
                drawCellAt(screenGraphics, collisionMap, mapImageIndex, j * cellWidth2, i1 * cellHeight2, columnOffsets[j], ringRows[i1], drawX, drawY, cellWidth2, cellHeight2);

        }
        if(l != bonusTimer)
        {
            if(l < bonusTimer)
            {
                hintTimer --;
                if(hintTimer < 0)
                    hintTimer = gridRows - 1;
                i = l;
                j = hintTimer;
            } else
            {
                i = l + gridRows - 1;
                j = hintTimer;
                hintTimer++;
                if(hintTimer >= gridRows)
                    hintTimer = 0;
            }
            ringRows[j] = i;
            for(int j1 = 0; j1 < viewHeight; j1++)
                drawCellAt(screenGraphics, collisionMap, mapImageIndex, j1 * cellWidth2, j * cellHeight2, columnOffsets[j1], ringRows[j], drawX, drawY, cellWidth2, cellHeight2);

        }
        lastTileX = k;
        bonusTimer = l;
        // Randomly switches the animated tiles 46, 47 and 49 and redraws the visible ones
        if((!gameOver || !blocked) && System.currentTimeMillis() - lastSaveTime > lastLoadTime){

            for(int k1 = 0; k1 < collisionMap.length; k1++)
                for(int l1 = 0; l1 < collisionMap[0].length; l1++)
                    if(collisionMap[k1][l1] == 46 || collisionMap[k1][l1] == 47 || collisionMap[k1][l1] == 49){
                        int i2;
                        // Short-circuit means i2 is only read after it is assigned. Either break
                        // leaves the rest of this map column untouched for this pass, because it
                        // exits only the inner loop.
                        if(randomUpTo(2) == 0 || (i2 = randomUpTo(3)) == 2)
                            break;
                        collisionMap[k1][l1] = (byte)(46 + i2);
                        int packagesPerType = k1 * cellWidth2;
                        int y = l1 * cellHeight2;
                        // A position past the map size wraps back once. The result is then made
                        // relative to the anchor stored by redrawRegion.
                        if(packagesPerType > mapPixelWidth)
                            packagesPerType -= mapPixelWidth;
                        int imageH = packagesPerType - anchorTileX * cellWidth2;
                        if(y > mapPixelHeight)
                            y -= mapPixelHeight;
                        int i3 = y - anchorTileY * cellHeight2;
                        // Only cells strictly right of and below the window origin, and within 176
                        // px across and 224 - 2 * cellHeight2 px down, are repainted. Other cells
                        // only change value.
                        if(k1 * cellWidth2 > lastTileX * cellWidth2 && k1 * cellWidth2 < 176 + lastTileX * cellWidth2 && l1 * cellHeight2 > bonusTimer * cellHeight2 && l1 * cellHeight2 < 224 - 2 * cellHeight2 + bonusTimer * cellHeight2)
                            drawCellAt(screenGraphics, collisionMap, mapImageIndex, imageH, i3, k1, l1, drawX, drawY, cellWidth2, cellHeight2);
                        // The delay restarts after every changed tile, so the next pass waits a
                        // fresh randomUpTo(10000) milliseconds.
                        lastSaveTime = System.currentTimeMillis();
                        lastLoadTime = randomUpTo(10000);
                    }

        }
    }

    private static final void redrawAll()
    {
        if(guardKey2 != GuardTable.keys[2]) return;
        redrawRegion(new short[] {
  0, 0, (short)(viewHeight - 1), (short)(gridRows - 1)
        });
    }

    private static final void redrawRegion(short aword0[])
    {
        if(guardKey0 != GuardTable.keys[0]) return;
        // Rebuilds both rings with their heads at slot 0, so slot i holds column lastTileX + i.
        // aword0 is {firstCol, firstRow, lastCol, lastRow} in view cells, inclusive. Cells outside
        // it get ring entries but are not drawn.
        lastTileX = cameraX / cellWidth2;
        bonusTimer = cameraY / cellHeight2;
        anchorTileX = lastTileX;
        anchorTileY = bonusTimer;
        hintTimer = 0;
        bonusCount = 0;
        for(int i = 0; i < viewHeight; i++)
        {
            columnOffsets[i] = lastTileX + i;
            for(int j = 0; j < gridRows; j++)
            {
                ringRows[j] = bonusTimer + j;
                if(i >= aword0[0] && i <= aword0[2] && j >= aword0[1] && j <= aword0[3])
                    drawCellAt(screenGraphics, collisionMap, mapImageIndex, i * cellWidth2, j * cellHeight2, columnOffsets[i], ringRows[j], drawX, drawY, cellWidth2, cellHeight2);
            }

        }
    }

    private static int readLayerByte(int i, int j, int k, int l)
    {
        if(guardKey1 != GuardTable.keys[1]) return 0;
        // Codes below k are sheet cells with x offset (i % j) * l, so i = 7, j = 5, l = 16 gives
        // 32. Higher codes read a table at i - k, chosen by whether l equals tileWidth.
        return i < k ? i % j * l : l != tileWidth ? altTopLayer[i - k] : mapData[i - k];
    }

    private static int readLayerShort(int i, int j, int k, int l)
    {
        if(guardKey2 != GuardTable.keys[2]) return 0;
        // Row of the same cell is (i / j) * l, so code 7 in a 5-wide sheet with 16 px cells gives
        // 16.
        return i < k ? i / j * l : l != tileHeight ? altLayerFlags[i - k] : bottomLayer[i - k];
    }

    private static short tileValueAt(byte abyte0[][], int i, int j)
    {
        if(guardKey4 != GuardTable.keys[4]) return 0;
        try
        {
            // An index one past the last column or row reads the last one. Any other out-of-range
            // access returns 0.
            return unsignedByte(abyte0[i -  (i <= gridColumns - 1 ? 0 : 1)][j - (j <= gridRows2 - 1 ? 0 : 1)]);
        }catch(Exception e)
        {
        return 0;
        }
    }

    private static void drawCellAt(Graphics g,byte abyte0[][],short word1,int i,int j,int k,int l,
    int i1,int j1,int k1,int l1)
        {
        if(guardKey4 != GuardTable.keys[4]) return;
        renderTile(g,tileValueAt(abyte0, k, l),word1,i,j,i1, j1, k1, l1);
        // Until edgeHintShown is set, state 0 marks every border cell with sprite 36.
        if(gameState == 0 && !edgeHintShown && (k == 0 || l == 0 || k >= abyte0.length - 1 || l >= abyte0[0].length - 1))
            drawSpriteFrame(g,36, i, j, 0, drawColors);
    }

    private static void renderTile(Graphics g,short word0,short word1,int i,int j,
    int i1,int j1,int k1,int l1)
        {
        if(guardKey5 != GuardTable.keys[5]) return;
        try
            {
            // Clip to one cell, then shift the sheet so the chosen tile lands in it.
            g.setClip(i, j, k1, l1);
            g.drawImage(getImage(word1), i - readLayerByte(word0, i1, j1, k1), j - readLayerShort(word0, i1, j1, l1), 0);
        } catch(Exception e)
            {
            System.out.println("render_tile");
            e.printStackTrace();
        }
    }

    private static void drawMapArea(Graphics g,byte abyte0[][],short word1,int i,
    int j,int k,int l, int ii1,int jj1)
        {
        if(guardKey7 != GuardTable.keys[7]) return;
        for(int i1 = 0; i1 <= abyte0.length - 1; i1++)
            for(int j1 = 0; j1 <= abyte0[0].length - 1; j1++)
        drawCellAt(g,abyte0, word1, i + i1 * ii1, j + j1 * jj1, i1, j1, k, l, ii1, jj1);
    }

    private static void scanMapObjects(byte abyte0[][])
    {
        if(guardKey7 != GuardTable.keys[7]) return;
        layoutData = new byte[8];
        menuData = new byte[0];
        chestList = new byte[0];
        itemData = new byte[0];
        animData = new byte[0];
        // byte counters limit the scan to 127 columns and rows.
        for(byte byte0 = 0; byte0 < gridRows2; byte0++)
        {
            for(byte byte1 = 0; byte1 < gridColumns; byte1++)
                if(containsByte(abyte0[byte1][byte0], keyCodesA))
                {
                    byte byte2 = byte1;
                    byte byte3;
                    // These walks are unbounded. The map must hold a keyCodesB cell below the
                    // start and a keyCodesC cell to the right of it, or the index runs off the
                    // array.
                    for(byte3 = byte0; !containsByte(abyte0[byte2][byte3], keyCodesB); byte3++);
                    for(; !containsByte(abyte0[byte2][byte3], keyCodesC); byte2++);
                    // Record layout shared by all these lists: {x0, y0, x1, y1}, 4 bytes each.
                    byte abyte1[] = {
                        byte1, byte0, byte2, byte3
                    };
                    if(abyte0[byte1][byte0] == keyCodesA[0] || abyte0[byte1][byte0] == keyCodesA[1] || abyte0[byte1][byte0] == keyCodesA[2])
                        menuData = spliceBytes(menuData, abyte1, menuData.length, 0, 4);
                    else
                    if(abyte0[byte1][byte0] == keyCodesA[3] || abyte0[byte1][byte0] == keyCodesA[4] || abyte0[byte1][byte0] == keyCodesA[7])
                        chestList = spliceBytes(chestList, abyte1, chestList.length, 0, 4);
                    else
                    if(abyte0[byte1][byte0] == keyCodesA[5] || abyte0[byte1][byte0] == keyCodesA[6])
                        itemData = spliceBytes(itemData, abyte1, itemData.length, 0, 4);
                } else
                if(containsByte(abyte0[byte1][byte0], doorCodes))
                {
                    byte abyte2[] = {
                        byte1, byte0, byte1, byte0
                    };
                    animData = spliceBytes(animData, abyte2, animData.length, 0, 4);
                } else
                if(abyte0[byte1][byte0] == keyCodesE[0])
                {
                    // (0,0) marks an empty slot, so a marker at cell (0,0) still looks empty. The
                    // first marker fills bytes 0-1, and every later one overwrites 4-5.
                    if(layoutData[0] == 0 && layoutData[1] == 0)
                    {
                        layoutData[0] = byte1;
                        layoutData[1] = byte0;
                    } else
                    {
                        layoutData[4] = byte1;
                        layoutData[5] = byte0;
                    }
                } else
                if(abyte0[byte1][byte0] == keyCodesE[1])
                    if(layoutData[2] == 0 && layoutData[3] == 0)
                    {
                        layoutData[2] = byte1;
                        layoutData[3] = byte0;
                    } else
                    {
                        layoutData[6] = byte1;
                        layoutData[7] = byte0;
                    }

        }
    }

    /**
     * A negative size returns the input itself. Otherwise a new array is made, truncated or
     * zero-padded.
     */
    private static byte[] resizeBytes(byte abyte0[], int i)
    {
        if(guardKey7 != GuardTable.keys[7]) return null;
        if(i < 0) return abyte0;
        int len = abyte0.length;
        byte abyte1[] = new byte[i];
        if(len > i)
            System.arraycopy(abyte0, 0, abyte1, 0, i);
        else
            System.arraycopy(abyte0, 0, abyte1, 0, len);
    return abyte1;
    }

    private static short[] resizeShorts(short aword0[], int i)
    {
        if(guardKey6 != GuardTable.keys[6]) return null;
    if(i < 0) return aword0;
        int len = aword0.length;
        short aword1[] = new short[i];
        if(len > i)
            System.arraycopy(aword0, 0, aword1, 0, i);
        else
            System.arraycopy(aword0, 0, aword1, 0, len);
    return aword1;
    }

    /**
     * Drops record i of j bytes. With 12 bytes and j = 4, removing record 1 moves bytes 8-11 to
     * 4-7 and leaves 8 bytes.
     */
    private static byte[] removeByteRecord(byte abyte0[], int i, int j)
    {
        if(guardKey6 != GuardTable.keys[6]) return null;
        int len = abyte0.length;
        if(i < 0 || i > len - 1)
            return abyte0;
        byte abyte1[] = resizeBytes(abyte0, len - j);
        System.arraycopy(abyte0, (i + 1) * j, abyte1, i * j, len - (i + 1) * j);
    return abyte1;
    }

    private static byte[] copyBytes(byte abyte0[], int i, int j, int k)
    {
        if(guardKey6 != GuardTable.keys[6]) return null;
        byte abyte1[] = new byte[j * k];
        System.arraycopy(abyte0, i, abyte1, 0, j * k);
    return abyte1;
    }

    private static short[] copyShorts(short aword0[], int i, int j, int k)
    {
        if(guardKey6 != GuardTable.keys[6]) return null;
        short aword1[] = new short[j * k];
        System.arraycopy(aword0, i, aword1, 0, j * k);
    return aword1;
    }

    /**
     * Replaces j records of k bytes at offset i with abyte1. j = 0 inserts, and an empty abyte1
     * deletes. Inserting 2 bytes at 4 into 10 bytes gives 12, with old bytes 4-9 now at 6-11. The
     * resize keeps the prefix, and the tail is then copied from the original.
     */
    private static byte[] spliceBytes(byte abyte0[], byte abyte1[], int i, int j, int k)
    {
        if(guardKey5 != GuardTable.keys[5]) return null;
        int len = abyte1.length;
        byte abyte2[] = resizeBytes(abyte0, abyte0.length - k * j + len);
        System.arraycopy(abyte1, 0, abyte2, i, len);
        System.arraycopy(abyte0, i + j * k, abyte2, i + len, abyte0.length - (i + j * k));
    return abyte2;
    }

    private static short[] spliceShorts(short aword0[], short aword1[], int i, int j, int k)
    {
        if(guardKey0 != GuardTable.keys[0]) return null;
        int len = aword1.length;
        short aword2[] = resizeShorts(aword0, aword0.length - k * j + len);
        System.arraycopy(aword1, 0, aword2, i, len);
        System.arraycopy(aword0, i + j * k, aword2, i + len, aword0.length - (i + j * k));
    return aword2;
    }

    /**
     * Adds each pair of list i of word1 to the same list of word0. A matching id whose amount is
     * below 120 absorbs the new amount, capped at 120 (100 + 50 gives 120). Otherwise a new pair
     * is appended at the end of the word0 list, but list 0 only grows while getEntityWidth(word0)
     * is under 5. Source pairs are left in place.
     */
    private static void mergeItemStacks(short word0, short word1, int i)
    {
        if(guardKey0 != GuardTable.keys[0]) return;
        for(int j = 0; j < levelTable[word1 * 13 + i * 2 + 1]; j++)
        {
            boolean flag = false;
            // k is re-read from levelTable on every pass because an insert before the source list
            // moves it.
            int k = levelTable[word1 * 13 + i * 2] + j * 2;
            for(int l = 0; l < levelTable[word0 * 13 + i * 2 + 1]; l++)
                if(contentBytesB[levelTable[word0 * 13 + i * 2] + l * 2] == contentBytesB[k] && contentBytesB[levelTable[word0 * 13 + i * 2] + l * 2 + 1] < 120)
                {
                    int i1 = contentBytesB[levelTable[word0 * 13 + i * 2] + l * 2 + 1] + contentBytesB[k + 1];
                    contentBytesB[levelTable[word0 * 13 + i * 2] + l * 2 + 1] = (byte)(i1 < 120 ? i1 : 120);
                    flag = true;
                    break;
                }

            if(!flag)
                if(i != 0 || getEntityWidth(word0) < 5)
                {
                    byte abyte0[] = copyBytes(contentBytesB, k, 1, 2);
                    contentBytesB = spliceBytes(contentBytesB, abyte0, levelTable[word0 * 13 + i * 2] + levelTable[word0 * 13 + 1 + i * 2] * 2, 0, 2);
                    shiftEntryOffsets(word0, abyte0.length, i);
                } else
                {
                    break;
                }
            if(k == 3 && i == 1)
                levelTable[9] = 45;
        }

        if(i == 0 && levelTable[24] != 26)
            levelTable[24] = 26;
    }

    private static void removeItemKind(int i, int j, int k)
    {
        if(guardKey4 != GuardTable.keys[4]) return;
        for(int l = 0; l < levelTable[currentLevel * 13 + 2 * k + 1]; l++)
        {
            int i1 = l * 2 + levelTable[currentLevel * 13 + 2 * k];
            if(contentBytesB[i1] == i)
            {
                byte abyte0[] = new byte[0];
                contentBytesB = spliceBytes(contentBytesB, abyte0, i1, j, 2);
                shiftEntryOffsets(currentLevel, -j * 2, k);
            }
            if(i == 3 && k == 1)
                levelTable[9] = 30;
        }

    }

    private static void removeItemAt(int i, int j)
    {
        if(guardKey1 != GuardTable.keys[1]) return;
        if(i >= levelTable[currentLevel * 13] && i < levelTable[currentLevel * 13] + getEntityWidth(currentLevel) * 2)
        {
            byte abyte0[] = new byte[0];
            contentBytesB = spliceBytes(contentBytesB, abyte0, i, j, 2);
            shiftEntryOffsets(currentLevel, -j * 2, 0);
        }
    }

    /**
     * levelTable holds 13 shorts per entity. Lists 0, 1 and 2 start at +0, +2 and +4, as byte
     * offsets into contentBytesB, with their pair counts at +1, +3 and +5. j is a byte delta: the
     * count changes by j / 2, and later lists of this entity and all lists of later entities move
     * by j. Inserting one pair (j = 2) into list 0 of entity 3 adds 1 to its count, adds 2 to its
     * +2 and +4 starts, and adds 2 to every start from entity 4 on.
     */
    private static void shiftEntryOffsets(int i, int j, int k)
    {
        if(guardKey4 != GuardTable.keys[4]) return;
        levelTable[i * 13 + 1 + k * 2] += j / 2;
        if(k < 1)
            levelTable[i * 13 + 2] += j;
        if(k < 2)
            levelTable[i * 13 + 4] += j;
        for(int l = i + 1; l < levelTable.length / 13; l++)
        {
            levelTable[l * 13] += j;
            levelTable[l * 13 + 2] += j;
            levelTable[l * 13 + 4] += j;
        }

    }

    private static byte recordFirst(byte abyte0[], int i)
    {
        if(guardKey0 != GuardTable.keys[0]) return 0;
        return abyte0[i * 4];
    }

    private static byte recordSecond(byte abyte0[], int i)
    {
        if(guardKey6 != GuardTable.keys[6]) return 0;
        return abyte0[i * 4 + 1];
    }

    private static byte recordThird(byte abyte0[], int i)
    {
        if(guardKey6 != GuardTable.keys[6]) return 0;
        return abyte0[i * 4 + 2];
    }

    private static byte recordFourth(byte abyte0[], int i)
    {
        if(guardKey2 != GuardTable.keys[2]) return 0;
        return abyte0[i * 4 + 3];
    }

    private static byte recordSpan(byte abyte0[], int i)
    {
        if(guardKey1 != GuardTable.keys[1]) return 0;
        // Inclusive row count: y0 = 3 and y1 = 5 gives 3.
        return (byte)(abyte0[i * 4 + 3] - abyte0[i * 4 + 1] + 1);
    }

    private static byte[][] buildWalkMask(byte abyte0[][], int i)
    {
        if(guardKey2 != GuardTable.keys[2]) return null;
        byte abyte1[][] = new byte[gridColumns][gridRows2];
        for(byte byte0 = 0; byte0 < gridRows2; byte0++)
        {
            for(byte byte1 = 0; byte1 < gridColumns; byte1++)
            {
                // 100 marks a walkable cell and 0 a blocked one. Type 5 cells block unless
                // cheatMode is on and mode i is not 6.
                abyte1[byte1][byte0] = (byte)(keyCodesF[unsignedByte(abyte0[byte1][byte0])] != 5 || cheatMode && i != 6 ? 100 : 0);
                if(abyte1[byte1][byte0] != 0)
                    if(i == 0)
                    {
                        // Mode 0: a cell where findEntityIndex gives anything but 100 blocks.
                        if(findEntityIndex((short)byte1, (short)byte0) != 100)
                            abyte1[byte1][byte0] = 0;
                    } else
                    if(i == 6)
                    {
                        for(int j = 0; j < animFrames2.length; j++)
                        {
                            byte byte2 = animFrames2[j];
                            // Mode 6: a cell holding an animFrames2 entry whose second
                            // goalPositions value is positive blocks.
                            if(byte1 == cellPositions[byte2 * 2] && byte0 == cellPositions[byte2 * 2 + 1] && goalPositions[byte2 * 2 + 1] > 0)
                                abyte1[byte1][byte0] = 0;
                        }

                    }
            }

        }

    return abyte1;
    }

    private static final void followPlayerView()
    {
        if(guardKey2 != GuardTable.keys[2]) return;
        // Runs only while gameOver or blocked is set.
        if(!gameOver && !blocked)
            return;
        killCount = cameraX;
        bulletCount = cameraY;
        short word0 = targetX;
        short word1 = targetY;
        // Each axis takes at most one moveStep per call to keep the target between the margins,
        // which are rounded down to whole cells. With cellWidth2 = 16 and viewHeight = 12, the
        // first margin is 16 * 11 / 2 = 88, rounded to 80.
        if(cameraX > 0 && word0 - cameraX < cellWidth2 * (viewHeight - 1) / 2 / cellWidth2 * cellWidth2)
            cameraX -= moveStep;
        else
        if(cameraX < combo && word0 - cameraX > (88 + 2 * cellWidth2) / cellWidth2 * cellWidth2)
            cameraX += moveStep;
        else
        if(cameraX > 0 && word0 - cameraX < (88 - 2 * cellWidth2) / cellWidth2 * cellWidth2)
            cameraX -= moveStep;
        if(cameraY > 0 && word1 - cameraY < cellHeight2 * (gridRows - 1) / 2 / cellHeight2 * cellHeight2)
            cameraY -= moveStep;
        else
        if(cameraY < comboTimer && word1 - cameraY > (112 + 2 * cellHeight2) / cellHeight2 * cellHeight2)
            cameraY += moveStep;
        else
        if(cameraY > 0 && word1 - cameraY < (112 - 2 * cellHeight2) / cellHeight2 * cellHeight2)
            cameraY -= moveStep;
        // Once a call leaves the camera unmoved while blocked, the camera snaps to the cell grid,
        // blocked is cleared, and the cursor is put on the player's cell relative to the view.
        if(killCount == cameraX && bulletCount == cameraY && blocked)
        {
            cameraX = cameraX / cellWidth2 * cellWidth2;
            cameraY = cameraY / cellHeight2 * cellHeight2;
            killCount = cameraX;
            bulletCount = cameraY;
            blocked = false;
            cursorX2 = getEntityRow(playerIndex) - cameraX / cellWidth2;
            cursorRow2 = getEntityCol(playerIndex) - cameraY / cellHeight2;
        }
    }

    private static final void moveView(int i, int j)
    {
        if(guardKey5 != GuardTable.keys[5]) return;
        // An axis whose move would leave 0..combo or 0..comboTimer does not move at all, with no
        // clamping: cameraX = 10 with i = -16 stays 10.
        if(cameraX + i >= 0 && cameraX + i <= combo)
            cameraX += i;
        if(cameraY + j >= 0 && cameraY + j <= comboTimer)
            cameraY += j;
    }

    private static final void advanceAnimation()
    {
        if(guardKey0 != GuardTable.keys[0]) return;
        // Index of the last item record. itemData must hold at least one record, or the reads
        // below go out of range.
        int i = itemData.length / 4 - 1;
        if(pendingKey == 1)
        {
            if(menuIndex > 0)
                menuIndex --;
            else
                menuIndex = i;
        } else
        if(pendingKey == 6)
        {
            if(menuIndex < i)
                menuIndex++;
            else
                menuIndex = 0;
        }
        // The key is consumed so one press moves the selection once.
        pendingKey = 0;
        animTileA = recordThird(itemData, menuIndex);
        animTileB = recordFourth(itemData, menuIndex);
    }

    private static final void processMoveInput()
    {
        if(guardKey4 != GuardTable.keys[4]) return;
        // Presses repeat at most every 500 ms unless inputEnabled lets one through, and it is
        // cleared right away.
        if(pendingKey == 0 || System.currentTimeMillis() - lastKeyTime2 < 500L && !inputEnabled)
            return;
        inputEnabled = false;
        switch(pendingKey)
        {
        default:
            return;

        case 5: // '\005'
            // Outside state 6 the cursor stops one column and two rows short of the view edge. At
            // the limit the view scrolls one cell instead and the cursor stays put.
            if(cursorX2 < (gameState != 6 ? viewHeight - 1 - 1 : viewHeight - 1))
                cursorX2++;
            else
            if(cameraX < combo)
            {
                moveView(1 * cellWidth2, 0);
                isMusicOn = true;
            }
            break;

        case 6: // '\006'
            if(cursorRow2 < (gameState != 6 ? gridRows - 1 - 1 - 1 : gridRows - 1))
                cursorRow2++;
            else
            if(cameraY < comboTimer)
            {
                moveView(0, 1 * cellHeight2);
                isMusicOn = true;
            }
            break;

        case 1: // '\001'
            if(cursorRow2 > 0)
                cursorRow2--;
            else
            if(cameraY > 0)
            {
                moveView(0, -1 * cellHeight2);
                isMusicOn = true;
            }
            break;

        case 2: // '\002'
            if(cursorX2 > 0)
                cursorX2--;
            else
            if(cameraX > 0)
            {
                moveView(-1 * cellWidth2, 0);
                isMusicOn = true;
            }
            break;
        }
    }
}
