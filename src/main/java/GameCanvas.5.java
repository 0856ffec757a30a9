import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean needsRedraw;
    public static boolean cheatMode;
    public static short currentPlayer;
    public static short gameState;
    public static short nextScreen;
    public static short moveDirection;
    public static int animStep;
    public static int cursorIndex;

    private static short playerIndex;
    private static short targetX;
    private static short targetY;
    private static byte[] cellData;
    private static short coinCount;
    private static short bestCost;
    private static short lastFocus;
    private static boolean isAttacking;
    public static int cameraX;
    public static int cameraY;
    public static int moveStep;
    private static int combo;
    private static int comboTimer;
    public static int drawX;
    public static int altGridCols;
    public static int altGridRows;
    public static int cellWidth2;
    public static int cellHeight2;
    public static int doubleStepX;
    public static int offsetX;
    public static short currentTeam;
    public static byte[][] collisionMap;
    public static byte[][] fieldTiles;
    public static boolean gameOver;
    public static boolean blocked;
    public static boolean isTransitioning;
    public static int bonusTimer2;
    public static int bonusThreshold;
    public static short currentLevel;
    public static short altLevel;
    public static short lastCell2;
    public static short nextScript;
    public static byte[] cellFlags;
    public static byte[] activeUnitIds;
    public static short[] levelTable;
    public static byte[] contentBytesB;
    public static byte[] cellState;
    public static byte cellBits;
    public static byte[] tileTypes;
    public static byte[] animFrames2;
    public static byte[] animTimers;
    public static short[] goalPositions;
    public static byte[] cellPositions;
    public static byte[] bombList;
    public static int cursorX;
    public static int cursorRow2;
    private static byte[] keyCodesF;
    private static final short[] blockedTiles;
    public static int activeSlot;
    public static int bombCount;
    public static boolean isPlayerDead;
    public static byte cellX;
    public static byte attackBonus;
    public static byte attackPower2;
    public static short pixelX;
    public static short pixelY;
    public static EffectPlayer[] effects;

    // Flood fill from (fromX, fromY) outwards, one distance ring per pass, until (toX, toY) is reached.
    // Returns the distance at which the target was reached, or 0 if the fill stopped growing first.
    private static byte computeDistance(byte[][] grid, byte toX, byte toY, byte fromX, byte fromY) {
        if (guardKey6 != GuardTable.keys[6]) {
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
            if (bombList != null) {
                // The cell named by the first two entries of bombList is forced to 0, so no path
                // passes through it.
                grid[bombList[0]][bombList[1]] = 0;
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
        if (guardKey4 != GuardTable.keys[4]) {
            return null;
        } else if (keyCodesF[unsignedByte(tiles[goalX][goalY])] == 5 || goalX == startX && goalY == startY) {
            if (gameState == 0 && (goalX != startX || goalY != startY)) {
                enterLevel((short)291, (short)0, true);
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
                    boolean free = true;
                    int direction = 0;
                    // Candidates are checked +x, -x, +y, -y. A later match replaces the choice
                    // only while the current choice's tile is not in blockedTiles, and -y is taken
                    // without a tile check. If nothing matches, direction stays 0 and the current
                    // cell is written again.
                    if (x < distances.length - 1 && distances[x + 1][y] == length) {
                        direction = 1;
                        free = !containsTile(tiles[x + 1][y], blockedTiles);
                    }

                    if (x > 0 && distances[x - 1][y] == length && free) {
                        direction = 2;
                        free = !containsTile(tiles[x - 1][y], blockedTiles);
                    }

                    if (y < distances[0].length - 1 && distances[x][y + 1] == length && free) {
                        direction = 3;
                        free = !containsTile(tiles[x][y + 1], blockedTiles);
                    }

                    if (y > 0 && distances[x][y - 1] == length && free) {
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
                    enterLevel((short)292, gameState, true);
                }

                return null;
            }
        }
    }

    /**
     * Moves unit unitId along cellData one tile at a time. While gameOver is false it tries to
     * start a move toward unit 0's cell; while true it steps targetX and targetY and handles
     * arrival. levelTable rows are 13 shorts: fields 6 and 7 hold the cell, 8 the step count, 11 a
     * script id and 12 the team.
     */
    private static void updateMovement(short unitId) {
        if (integrityCode3 != GuardTable.keys[3]) {
            return;
        } else {
            byte tileW = (byte)altGridCols;
            byte tileH = (byte)altGridRows;
            if (!gameOver) {
                if (blocked) {
                    return;
                }

                if (unitId != 0 && getEntityExtra(unitId) != 0) {
                    cellData = findPath(collisionMap, fieldTiles, (byte)levelTable[unitId * 13 + 6], (byte)levelTable[unitId * 13 + 7], (byte)levelTable[6], (byte)levelTable[7]);
                    // A path is accepted only if its cell count is within the unit's
                    // getEntityExtra value. Otherwise it is dropped and advanceTarget runs.
                    if (cellData != null && cellData.length / 2 <= getEntityExtra(unitId)) {
                        gameOver = true;
                        cellState[playerIndex] = 1;
                    } else {
                        cellData = null;
                        advanceTarget();
                    }
                }

            } else {
                int steps = getEntityHealth(unitId);
                // Stepping happens only while the target point lies within 0..176 by 0..224 of the
                // camera. Outside that area nothing advances, including the step count.
                if (targetX - cameraX >= 0 && targetX - cameraX <= 176 && targetY - cameraY >= 0 && targetY - cameraY <= 224) {
                    if (cellData != null) {
                        // bombCount is the byte offset of the next x,y pair in cellData, so a
                        // value past length - 2 means the last pair has been consumed.
                        if (bombCount > cellData.length - 2) {
                            bombCount = 0;
                            cellData = null;
                            gameOver = false;
                            cellState[playerIndex] = 0;
                            isPlayerDead = true;
                            // Leaving the map at an edge moves to the neighbouring screen
                            if ((targetX + cameraX) / tileW <= 0) {
                                targetX = (short)((collisionMap.length - 2) * tileW);
                                // Horizontal neighbours differ by 1 in moveDirection and vertical
                                // ones by 4. The unit is placed one tile in from the opposite
                                // edge.
                                moveDirection = (short)((byte)(currentTeam - 1));
                            } else if (cameraX == combo && targetX >= (collisionMap.length - 1) * tileW) {
                                targetX = (short)tileW;
                                moveDirection = (short)((byte)(currentTeam + 1));
                            } else if ((targetY + cameraY) / tileH <= 0) {
                                targetY = (short)((collisionMap[0].length - 2) * tileH);
                                moveDirection = (short)((byte)(currentTeam - 4));
                            } else if (cameraY == comboTimer && targetY >= (collisionMap[0].length - 1) * tileH) {
                                targetY = (short)tileH;
                                moveDirection = (short)((byte)(currentTeam + 4));
                            }

                            levelTable[unitId * 13 + 6] = (short)((byte)(targetX / tileW));
                            levelTable[unitId * 13 + 7] = (short)((byte)(targetY / tileH));
                            cursorX = (targetX - cameraX) / tileW;
                            cursorRow2 = (targetY - cameraY) / tileH;
                            fieldTiles = buildWalkMask(collisionMap, 0);
                            sortDeck();
                            return;
                        }

                        // This runs on every frame spent on the final segment, before moving onto
                        // it. The unit therefore stops one tile short of a last cell held by
                        // another unit or a tile of kind 1.
                        if (bombCount == cellData.length - 2) {
                            for (int i = 0; i <= cellFlags.length - 1; ++i) {
                                short other;
                                if ((other = (short)cellFlags[i]) != -1 && other != unitId && cellData[bombCount] == getEntityRow(other) && cellData[bombCount + 1] == getEntityCol(other)) {
                                    bombCount = 0;
                                    cellData = null;
                                    levelTable[unitId * 13 + 6] = (short)((byte)(targetX / tileW));
                                    levelTable[unitId * 13 + 7] = (short)((byte)(targetY / tileH));
                                    gameOver = false;
                                    cellState[playerIndex] = 0;
                                    cursorX = (targetX - cameraX) / tileW;
                                    cursorRow2 = (targetY - cameraY) / tileH;
                                    // For a unit other than 0, the mover goes into altLevel and
                                    // the unit it met into currentLevel. For unit 0 the roles are
                                    // reversed. nextScript always comes from altLevel's field 11.
                                    if (unitId != 0) {
                                        altLevel = unitId;

                                        for (int j = 0; j < cellFlags.length; ++j) {
                                            if (cellFlags[j] == unitId) {
                                                lastCell2 = (short)j;
                                                break;
                                            }
                                        }

                                        currentLevel = other;
                                    } else {
                                        currentLevel = unitId;
                                        altLevel = other;
                                        lastCell2 = (short)i;
                                    }

                                    nextScript = levelTable[altLevel * 13 + 11];
                                    return;
                                }
                            }

                            if (keyCodesF[unsignedByte(collisionMap[cellData[bombCount]][cellData[bombCount + 1]])] == 1) {
                                bombCount = 0;
                                cellData = null;
                                levelTable[unitId * 13 + 6] = (short)((byte)(targetX / tileW));
                                levelTable[unitId * 13 + 7] = (short)((byte)(targetY / tileH));
                                gameOver = false;
                                cellState[playerIndex] = 0;
                                cursorX = (targetX - cameraX) / tileW;
                                cursorRow2 = (targetY - cameraY) / tileH;
                                enterLevel((short)(192 + randomUpTo(5)), (short)0, true);
                                return;
                            }
                        }

                        targetX = stepTowardTile(targetX, (short)cellData[bombCount]);
                        targetY = stepTowardTile(targetY, (short)cellData[bombCount + 1]);
                        // A pair is consumed only when both axes land exactly on the tile, and
                        // only then does the step count grow.
                        if (targetX == cellData[bombCount] * tileW && targetY == cellData[bombCount + 1] * tileH) {
                            bombCount += 2;
                            ++steps;
                        }
                    }

                    // The step count is stored through a byte, so values above 127 wrap.
                    levelTable[unitId * 13 + 8] = (short)((byte)steps);
                }
            }
        }
    }

    /**
     * Runs one frame of unit coinCount's turn on the battle grid. It steps the unit along cellData
     * in pixels and attacks when the path ends beside another unit. When playerIndex equals
     * altLevel, it instead starts a ranged attack or a new path.
     */
    private static void updatePlayerTurn() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        } else {
            if (cellData != null) {
                short target;
                // A findPathCell result below 100 that is not coinCount is taken as the unit on
                // the last cell. The mover stops short and attacks it in melee.
                if (bombCount == cellData.length - 2 && (target = findPathCell(playerIndex, cellData[bombCount], cellData[bombCount + 1])) < 100 && target != coinCount) {
                    bombCount = 0;
                    cellData = null;
                    gameOver = false;
                    cellState[coinCount] = 0;
                    cellPositions[coinCount * 2] = (byte)(pixelX / altGridCols);
                    cellPositions[coinCount * 2 + 1] = (byte)(pixelY / altGridRows);
                    applyDamage(coinCount, target, false);
                    return;
                }

                if (bombCount > cellData.length - 2) {
                    bombCount = 0;
                    cellData = null;
                    gameOver = false;
                    cellState[coinCount] = 0;
                    cellPositions[coinCount * 2] = (byte)(pixelX / altGridCols);
                    cellPositions[coinCount * 2 + 1] = (byte)(pixelY / altGridRows);
                    advanceRoom();
                    sortPieces();
                    computeMoveRange();
                    return;
                }

                pixelX = stepTowardTile(pixelX, (short)cellData[bombCount]);
                pixelY = stepTowardTile(pixelY, (short)cellData[bombCount + 1]);
                if (pixelX == cellData[bombCount] * altGridCols && pixelY == cellData[bombCount + 1] * altGridRows) {
                    bombCount += 2;
                    return;
                }
            } else if (playerIndex == altLevel && goalPositions[coinCount * 2 + 1] > 0 && bestCost == 100) {
                short unitType = goalPositions[coinCount * 2];
                if (cellState[coinCount] != 0) {
                    return;
                }

                // Units whose type field 4 is positive attack from range instead of moving.
                if (tileTypes[unitType * cellBits + 4] > 0) {
                    bestCost = pickNextUnit();
                    isAttacking = true;
                    cellState[coinCount] = 2;
                    EffectPlayer.play(5);
                    return;
                }

                isTransitioning = true;
                findPathToNearest(coinCount);
                if (cellData != null) {
                    int maxLength;
                    // The path is cut to the type's move range at two bytes per cell, so a range
                    // of 3 keeps 6 bytes.
                    if ((maxLength = tileTypes[unitType * cellBits + 6] * 2) < cellData.length) {
                        cellData = resizeBytes(cellData, maxLength);
                    }

                    gameOver = true;
                    cellState[coinCount] = 1;
                    return;
                }

                // With no reachable target, the turn ends without moving.
                advanceRoom();
                computeMoveRange();
            }

        }
    }

    /**
     * Looks only at indices below getEntityWidth(currentLevel), the side loadLevel places first.
     * Returns the first living unit whose type field 4 is positive. Otherwise it returns the
     * living unit with the most hit points, earliest on ties, or 100 if none is alive.
     */
    private static short pickNextUnit() {
        if (guardKey0 != GuardTable.keys[0]) {
            return 0;
        } else {
            short best = 100;
            short bestValue = 0;

            for (short i = 0; i < getEntityWidth(currentLevel); ++i) {
                if (goalPositions[i * 2 + 1] > 0) {
                    // Field 4 is a byte, so doubling it cannot overflow and the test equals field
                    // 4 > 0.
                    if (tileTypes[goalPositions[i * 2] * cellBits + 4] * 2 > 0) {
                        return i;
                    }

                    if (bestValue < goalPositions[i * 2 + 1]) {
                        bestValue = goalPositions[i * 2 + 1];
                        best = i;
                    }
                }
            }

            return best;
        }
    }

    private static void findPathToNearest(short unit) {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        } else {
            short count = getEntityWidth(currentLevel);
            short shortest = 127;
            short nearest = -100;
            cellData = null;

            for (int i = 0; i < count; ++i) {
                if (goalPositions[i * 2 + 1] > 0) {
                    // The mask is rebuilt before each search because computeDistance overwrites
                    // it.
                    fieldTiles = buildWalkMask(collisionMap, 6);
                    cellData = findPath(collisionMap, fieldTiles, cellPositions[unit * 2], cellPositions[unit * 2 + 1], cellPositions[i * 2], cellPositions[i * 2 + 1]);
                    short length;
                    if (cellData != null && (length = (short)(cellData.length / 2)) < shortest) {
                        shortest = length;
                        nearest = (short)i;
                    }
                }
            }

            // findPath only returns routes of at most 63 steps, so any route sets nearest; -100
            // therefore means every search failed and cellData is already null. When nearest is
            // count - 1, it was also the last unit searched, so cellData already holds its path.
            if (nearest != count - 1 && nearest != -100) {
                fieldTiles = buildWalkMask(collisionMap, 6);
                cellData = findPath(collisionMap, fieldTiles, cellPositions[unit * 2], cellPositions[unit * 2 + 1], cellPositions[nearest * 2], cellPositions[nearest * 2 + 1]);
            }

        }
    }

    /**
     * Ranged damage is field 4 × rangedMul. Melee damage is field 3 × attackMul, plus 50 when a
     * unit with field 4 zero hits one with field 4 nonzero. The defender's field 5 × defenseMul is
     * then subtracted, with a floor of 1.
     */
    private static void applyDamage(short attacker, short defender, boolean ranged) {
        if (integrityCode3 != GuardTable.keys[3]) {
            return;
        } else {
            byte attackMul = 1;
            byte rangedMul = 1;
            byte defenseMul = 1;
            // Attackers below getEntityWidth(currentLevel) get cellX and attackBonus. For other
            // attackers, the defense term is scaled by attackPower2 instead.
            if (attacker < getEntityWidth(currentLevel)) {
                attackMul = cellX;
                rangedMul = attackBonus;
            } else {
                defenseMul = attackPower2;
            }

            short attackerType = goalPositions[attacker * 2];
            short defenderType = goalPositions[defender * 2];
            int damage;
            if ((damage = (ranged ? tileTypes[attackerType * cellBits + 4] * rangedMul : tileTypes[attackerType * cellBits + 3] * attackMul + (tileTypes[attackerType * cellBits + 4] == 0 && tileTypes[defenderType * cellBits + 4] != 0 ? 50 : 0)) - tileTypes[defenderType * cellBits + 5] * defenseMul) < 1) {
                damage = 1;
            }

            // Hit points are member count × type field 2 (see loadLevel), so attacker hp / field 2
            // is the number of whole members left, each dealing the full damage. Example: field 2
            // = 10, attacker hp 35, damage 19 gives 3 × 19 = 57 lost. Field 2 must not be 0.
            goalPositions[defender * 2 + 1] = (short)(goalPositions[defender * 2 + 1] - goalPositions[attacker * 2 + 1] / tileTypes[attackerType * cellBits + 2] * damage);
            if (goalPositions[defender * 2 + 1] < 0) {
                goalPositions[defender * 2 + 1] = 0;
            }

            if (!ranged) {
                cellState[attacker] = 2;
            }

            // cellState 3 marks a surviving defender and 4 one brought to 0.
            if (goalPositions[defender * 2 + 1] > 0) {
                cellState[defender] = 3;
            } else {
                cellState[defender] = 4;
            }

            activeSlot = defender;
            // Setting bestCost to the defender marks a target as pending for updatePlayerTurn.
            bestCost = defender;
            lastFocus = attacker;
            if (!ranged) {
                EffectPlayer.play(1);
            }

        }
    }

    /**
     * Unit 0 is always first, followed by every levelTable row from 1 whose field 12 equals
     * currentTeam. Ids are stored as bytes, and more than 99 matches overrun the 100-entry buffer.
     * cellFlags and activeUnitIds end up as separate arrays holding the same ids.
     */
    private static void buildUnitList() {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        } else {
            playerIndex = 0;
            int count = 0;
            cellFlags = new byte[100];
            cellFlags[0] = (byte)playerIndex;
            ++count;

            for (int i = 1; i < levelTable.length / 13; ++i) {
                if (levelTable[i * 13 + 12] == currentTeam) {
                    cellFlags[count] = (byte)i;
                    ++count;
                }
            }

            cellFlags = resizeBytes(cellFlags, count);
            activeUnitIds = new byte[count];
            System.arraycopy(cellFlags, 0, activeUnitIds, 0, count);
        }
    }

    /**
     * Sets the battle multipliers from levelTable[3] byte pairs in contentBytesB starting at
     * levelTable[2], then lays out both sides. currentLevel's units come first and altLevel's
     * after, each with a type and hp = count × type field 2. Any exception ends the setup where it
     * occurs without being reported.
     */
    private static void loadLevel() {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        } else {
            try {
                cellX = 1;
                attackBonus = 1;
                attackPower2 = 1;

                for (int i = 0; i < levelTable[3]; ++i) {
                    // Codes 10 and 6 double cellX, 5 doubles attackBonus, and 8 and 6 double
                    // attackPower2. Repeats compound, so two 10s give 4.
                    if (contentBytesB[i * 2 + levelTable[2]] == 10) {
                        cellX *= 2;
                    }

                    if (contentBytesB[i * 2 + levelTable[2]] == 5) {
                        attackBonus *= 2;
                    }

                    if (contentBytesB[i * 2 + levelTable[2]] == 8) {
                        attackPower2 *= 2;
                    }

                    if (contentBytesB[i * 2 + levelTable[2]] == 6) {
                        cellX *= 2;
                        attackPower2 *= 2;
                    }
                }

                short memberOffset = getEntityFlags(currentLevel);
                short memberCount = getEntityWidth(currentLevel);
                short enemyOffset = getEntityFlags(altLevel);
                animFrames2 = new byte[memberCount + getEntityWidth(altLevel)];
                animTimers = new byte[memberCount + getEntityWidth(altLevel)];
                cellPositions = new byte[animFrames2.length * 2];
                goalPositions = new short[animFrames2.length * 2];

                for (int i = 0; i <= animFrames2.length - 1; ++i) {
                    animFrames2[i] = (byte)i;
                    animTimers[i] = (byte)i;
                    int index = i * 2;
                    if (i < memberCount) {
                        // The first side stands in column 0 from row 1 down. The second stands in
                        // column (176 - altGridCols) / altGridCols, for example 10 when
                        // altGridCols is 16.
                        cellPositions[index] = 0;
                        cellPositions[index + 1] = (byte)(i + 1);
                        short type = (short)contentBytesB[index + memberOffset];
                        goalPositions[index] = type;
                        goalPositions[index + 1] = (short)(contentBytesB[index + 1 + memberOffset] * tileTypes[type * cellBits + 2]);
                    } else {
                        cellPositions[index] = (byte)((176 - altGridCols) / altGridCols);
                        cellPositions[index + 1] = (byte)(i - memberCount + 1);
                        short type = (short)contentBytesB[(i - memberCount) * 2 + enemyOffset];
                        goalPositions[index] = type;
                        goalPositions[index + 1] = (short)(contentBytesB[(i - memberCount) * 2 + 1 + enemyOffset] * tileTypes[type * cellBits + 2]);
                    }
                }
            } catch (Exception ignored) {
            }

        }
    }

    // Marks every cell within the current unit's move range with 100 and all others with 0.
    private static void computeMoveRange() {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        } else {
            fieldTiles = buildWalkMask(collisionMap, 6);
            byte startX = cellPositions[coinCount * 2];
            byte startY = cellPositions[coinCount * 2 + 1];
            computeDistance(fieldTiles, startX, startY, startX, startY);

            for (byte col = 0; col < fieldTiles[0].length; ++col) {
                for (byte row = 0; row < fieldTiles.length; ++row) {
                    // The start holds 1, so a cell with value v is v - 1 steps away. With a move
                    // range of 3, values 1 to 4 become 100.
                    if (fieldTiles[row][col] > 0 && fieldTiles[row][col] <= tileTypes[goalPositions[coinCount * 2] * cellBits + 6] + 1) {
                        fieldTiles[row][col] = 100;
                    } else {
                        fieldTiles[row][col] = 0;
                    }
                }
            }

        }
    }

    /**
     * Moves one moveStep toward tile × altGridCols, whichever axis is passed. The gap must be a
     * multiple of moveStep, or the position passes the tile and swings back on each call.
     */
    private static short stepTowardTile(short position, short tile) {
        if (guardKey7 != GuardTable.keys[7]) {
            return 0;
        } else {
            if (position != tile * altGridCols) {
                position = (short)(position + (position <= tile * altGridCols ? moveStep : -moveStep));
            }

            return position;
        }
    }

    /**
     * Each guarded method compares one of these with the matching GuardTable.keys entry and
     * returns 0, null or nothing when they differ.
     */
    public static int guardKey0 = 52901;
    public static int guardKey2 = 42249;
    public static int integrityCode3 = 53614;
    public static int guardKey4 = 42220;
    public static int guardKey5 = 64555;
    public static int guardKey6 = 6996;
    public static int guardKey7 = 45535;
}
