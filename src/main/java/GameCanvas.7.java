import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas: rendering, menus and game state.
 */

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static final boolean altKeyMode;
	public static boolean needsRedraw;
	public static boolean soundOn;
	public static boolean cheatMode;
	public static short defaultSpeed;
	public static short cursorX;
	public static short currentPlayer;
	public static short gameState;
	public static short moveDirection;
	public static short[] animFrames;
	public static short[] overlaySprites;
	private static short playerIndex;
	private static byte[] cellData;
	private static short coinCount;
	private static short bestCost;
	private static short lastFocus;
	private static boolean isAttacking;
	public static int cameraX;
	public static int cameraY;
	public static int drawX;
	public static int frameCount;
	public static int drawY;
	public static int tileWidth;
	public static int cellWidth2;
	public static int cellHeight2;
	public static int offsetX;
	public static int offsetY;
	public static byte[][] collisionMap;
	public static byte[][] fieldTiles;
	public static short gridColumns;
	public static short gridRows2;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	private static byte[] menuData;
	private static byte[] itemData;
	private static byte[] layoutData;
	private static int pendingKey;
	public static boolean gameOver;
	public static boolean blocked;
	public static boolean isTransitioning;
	public static int score;
	public static byte difficulty;
	public static int bonusTimer2;
	public static int bonusThreshold;
	public static short currentLevel;
	public static short altLevel;
	public static short lastCell2;
	public static byte[] cellFlags;
	public static short[] levelTable;
	public static byte[] contentBytesB;
	public static byte[] cellState;
	public static byte cellBits;
	public static byte[] tileTypes;
	public static byte[] animFrames2;
	public static byte[] animTimers;
	public static short[] goalPositions;
	public static byte[] cellPositions;
	public static int menuIndex;
	public static int animTileA;
	public static int animTileB;
	public static final int[] clipBounds;
	public static final int[] drawColors;
	public static int[] activeLayerFlags;
	public static Image[] tileImages;
	private static short[] frameOffsets;
	private static short[] frameIndexes;
	public static short bestScore;
	public static int bombCount;
	public static short pixelX2;
	public static short pixelY2;
	public static boolean isStageClear;
	public static int fuelLeft;
	public static boolean isShielded;
	public static boolean isSlowed;
	public static boolean difficultyDirty;
	public static boolean isHasted;
	public static boolean confirmed2;
	private static short[] enemyPositions;
	public static int guardKey0 = 52901;
	public static int guardKey1 = 30430;
	public static int guardKey2 = 42249;
	public static int integrityCode3 = 53614;
	public static int guardKey4 = 42220;
	public static int guardKey5 = 64555;
	public static int guardKey6 = 6996;
	public static int guardKey7 = 45535;

	// Returns 100 when no living unit stands on the cell, the unit index for an own unit, or 110 + index otherwise
	private static short findPathCell(int entityIndex, int cellX, int cellY)
	{
		if (guardKey7 != GuardTable.keys[7]) {
			return 0; // Guard zone
		}
		short ALLY_UNIT = getEntityWidth(currentLevel);
		for (short j = 0; j <= animFrames2.length - 1; j = (short)(j + 1))
		{
			if ((cellX == cellPositions[j * 2]) && (cellY == cellPositions[j * 2 + 1]) && (goalPositions[j * 2 + 1] > 0)) {
				// Units below getEntityWidth(currentLevel) and units from that index up are the
				// two sides. With entityIndex -1 the plain index j always comes back. The 110
				// offset keeps cross-side hits apart from 100 and from plain indexes, which holds
				// only while there are fewer than 100 units.
				return ((entityIndex != -1) && ((entityIndex != currentLevel) || (j < ALLY_UNIT)) && ((entityIndex != altLevel) || (j >= ALLY_UNIT)) ? (short)(100 + j + 10) : j);
			}
		}
		return 100;
	}
	
	private static void drawPath(Graphics g, boolean drawNext)
	{
		if (guardKey1 != GuardTable.keys[1]) return; // Guard zone
		if (isStageClear) return;
		setClipRect(g, drawColors);
		for (int i = 0; i < animFrames2.length; i++)
		{
			byte b = animFrames2[i]; short pathX = goalPositions[b * 2]; short pathY = goalPositions[b * 2 + 1];
			// Units with a negative timer are skipped and never drawn.
			if (animTimers[b] < 0) continue;
			byte elemType = tileTypes[pathX * cellBits + 2];
			byte spriteIdx = tileTypes[pathX * cellBits];
			int flipSign = b >= getEntityWidth(currentLevel) ? 1: 0;
			// The unit at coinCount is drawn only when drawNext is set, and at pixelX2/pixelY2
			// rather than at its grid cell.
			if (b == coinCount)
			{
				if (drawNext) {
					// (pathY + elemType - 1) / elemType rounds up. For example, health 7 with 3
					// per unit shows 3. An elemType of 0 would throw.
					drawCellMarker(g, spriteIdx, pixelX2 + cellWidth2 / 2, pixelY2 + cellHeight2 + offsetY, (pathY + elemType - 1) / elemType, flipSign, b, true, drawColors);
				}
				continue;
			}
			else
			{
				drawCellMarker(g, spriteIdx, cellPositions[b * 2] * cellWidth2 + cellWidth2 / 2, cellPositions[b * 2 + 1] * cellHeight2 + cellHeight2 + offsetY, (pathY + elemType - 1) / elemType, flipSign, b, false, drawColors);
			}
		}
	}
	
	private static void drawCellMarker(Graphics g, int spriteIdx, int cellX, int cellY, int pathCost, int flip, int i, boolean drawNext, int[] clipBounds)
	{
		if (guardKey4 != GuardTable.keys[4]) return; // Guard zone
		// Facing is decided in order: first toward the goal cell after game over, then the two
		// units in a pending attack face each other. The later rule wins.
		if ((i == coinCount) && (gameOver)) {
			if (pixelX2 > (cellData[bombCount] * cellWidth2)) {flip = 1;}
			if (pixelX2 < (cellData[bombCount] * cellWidth2)) {flip = 0;}
		}
		if (bestCost != 100) {
			if (i == coinCount) {
				if (cellPositions[bestCost * 2] > cellPositions[coinCount * 2]) {flip = 0;}
				else if (cellPositions[bestCost * 2] < cellPositions[coinCount * 2]) {flip = 1;}
			}
			if (i == bestCost) {
				if (cellPositions[bestCost * 2] < cellPositions[coinCount * 2]) {flip = 0;}
				else if (cellPositions[bestCost * 2] > cellPositions[coinCount * 2]) {flip = 1;}
			}
		}
		drawUnitSprite(g, spriteIdx, cellX, cellY, i, flip, activeLayerFlags);
		setClipRect(g, clipBounds);
		// The ring leaves a 60-degree gap, since it starts at 120 degrees and sweeps 300.
		if (drawNext) {g.setColor(0xffff00); g.drawArc(cellX - 9, cellY - 6, 21, 6, 120, 300);}
		if ((!gameOver) && (pathCost > 0))
		{
			byte[] digits = toDigits(pathCost);
			// This intersects the clip set just above, giving a box 5 px per digit wide and 5 px
			// tall, ending at cellY. Three digits give 15 px.
			g.clipRect(cellX - 5, cellY - 6, 5 * digits.length, 5);
			g.setColor(0); g.fillRect(cellX - 5, cellY - 6, 5 * digits.length, 5);
			drawBytesText(g, digits, 0, digits.length, cellX - 5, cellY, 8, activeLayerFlags);
		}
	}
	
	private static void advanceLevel()
	{
		if (guardKey0 != GuardTable.keys[0]) return; // Guard zone
		int rootEntity;
		int subEntity;
		// An empty first side leaves the level at once. The loop below then finds no unit to test.
		if (getEntityWidth(currentLevel) == 0) {
			// currentPlayer becomes 1 when a "GAME" record store exists, otherwise 0.
			currentPlayer = (short)(byte)(hasRecordStore("GAME") ? 1 : 0);
			enterLevel((short)279, (short)1, true);
			confirmed2 = false;
		}
		short rootCount = getEntityWidth(currentLevel);
		for (int i = 0; i < animFrames2.length; i++)
		{
			// Any unit at zero health or below triggers a check of its whole side. A side counts
			// as beaten only when every unit has health of 0 or less and a negative animTimers
			// entry.
			if (goalPositions[i * 2 + 1] <= 0)
			{
				isStageClear = true;
				if (i < rootCount)
				{
					for (rootEntity = 0; rootEntity <= rootCount - 1; rootEntity++) {
						if (goalPositions[rootEntity * 2 + 1] > 0) {isStageClear = false;}
						if (animTimers[rootEntity] >= 0) {isStageClear = false;}
					}
					if (isStageClear) {
						isStageClear = false;
						currentPlayer = (short)(byte)(hasRecordStore("GAME") ? 1 : 0);
						enterLevel((short)279, (short)1, true);
						confirmed2 = false;
					}
				}
				else
				{
					for (subEntity = rootCount; subEntity <= animFrames2.length - 1; subEntity++) {
						if (goalPositions[subEntity * 2 + 1] > 0) {isStageClear = false;}
						if (animTimers[subEntity] >= 0) {isStageClear = false;}
					}
					if (isStageClear) {
						isStageClear = false;
						// At altLevel 63 the stage ends through entry 281 rather than the summary
						// screen.
						if (altLevel == 63)
						{
							currentPlayer = (short)(byte)(hasRecordStore("GAME") ? 1 : 0);
							enterLevel((short)281, (short)1, false);
						}
						else
						{
							try {
								enemyPositions = new short[0];
								short[] argTitle = copyShorts(frameIndexes, frameOffsets[280], (1), frameOffsets[280 + 1] - frameOffsets[280]);
								enemyPositions = spliceShorts(enemyPositions, argTitle, enemyPositions.length, 0, argTitle.length);
								short[] argContent = copyShorts(frameIndexes, frameOffsets[297], (1), frameOffsets[298] - frameOffsets[297]);
								enemyPositions = spliceShorts(enemyPositions, argContent, enemyPositions.length, 0, argContent.length);
								short[] bm = new short[2];
								bm[0] = goalPositions[0];
								// bm holds (element type, amount) pairs. The amount is the value
								// stored in contentBytesB minus the units left, rounded up. For
								// example, stored 10, health 14 and 3 per unit gives 10 - 5 = 5.
								// The byte cast wraps results above 127.
								bm[1] = (short)(byte)(contentBytesB[getEntityFlags(currentLevel) + 1] - (goalPositions[1] + tileTypes[goalPositions[0] * cellBits + 2] - 1) / tileTypes[goalPositions[0] * cellBits + 2]);
								for (i = 1; i < getEntityWidth(currentLevel); i++) {
									int contains = 0;
									for (int j = 0; j < bm.length / 2; j++) {
										// A type already in bm adds to its pair; a new type
										// appends two slots, so each type appears only once.
										if (bm[j * 2] == goalPositions[i * 2]) {
											contains = 1;
											bm[j * 2 + 1] += (byte)(contentBytesB[getEntityFlags(currentLevel) + i * 2 + 1] - (goalPositions[i * 2 + 1] + tileTypes[goalPositions[i * 2] * cellBits + 2] - 1) / tileTypes[goalPositions[i * 2] * cellBits + 2]);
											break;
										}
									}
									if (contains == 0)
									{
										short[] bmData = bm;
										bm = resizeShorts(bmData, bmData.length + 2);
										bm[bm.length - 2] = goalPositions[i * 2];
										bm[bm.length - 1] = (short)(byte)(contentBytesB[getEntityFlags(currentLevel) + i * 2 + 1] - (goalPositions[i * 2 + 1] + tileTypes[goalPositions[i * 2] * cellBits + 2] - 1) / tileTypes[goalPositions[i * 2] * cellBits + 2]);
									}
								}
								try {
									for (i = 0; i < bm.length / 2; i++) {
										int T_IND = tileTypes[bm[i * 2] * cellBits + 1];
										argContent = copyShorts(frameIndexes, frameOffsets[T_IND], (1), frameOffsets[T_IND + 1] - frameOffsets[T_IND]);
										enemyPositions = spliceShorts(enemyPositions, argContent, enemyPositions.length, 0, argContent.length);
										short[] cnt = toDigitsShort(bm[i * 2 + 1]);
										short[] numbers = new short[0];
										numbers = resizeShorts(numbers, numbers.length + cnt.length + 2);
										// Each count is framed as -1, its digits, then -2. The
										// array is cnt.length + 2 long, so -1 always lands at
										// index 0.
										numbers[numbers.length - 2 - cnt.length] = -1;
										numbers = spliceShorts(numbers, cnt, numbers.length - 1 - cnt.length, 1, cnt.length);
										numbers[numbers.length - 1] = -2;
										argContent = numbers;
										enemyPositions = spliceShorts(enemyPositions, numbers, enemyPositions.length, 0, numbers.length);
										System.out.println((goalPositions[i * 2 + 1] + tileTypes[goalPositions[i * 2] * cellBits + 2] - 1) / tileTypes[goalPositions[i * 2] * cellBits + 2]);
									}	
								} catch (Exception e) {
									System.out.println("!!!!!");
									e.printStackTrace();
								}
								// the padded copy is not used further
								short[] padded = resizeShorts(argContent, argContent.length + 2);
								padded[padded.length - 2] = -2;
								padded[padded.length - 1] = -2;
								argTitle = copyShorts(frameIndexes, frameOffsets[298], (1), frameOffsets[298 + 1] - frameOffsets[298]);
								enemyPositions = spliceShorts(enemyPositions, argTitle, enemyPositions.length, 0, argTitle.length);
								bm = new short[2];
								bm[0] = goalPositions[getEntityWidth(currentLevel) * 2];
								bm[1] = (short)(byte)(contentBytesB[getEntityFlags(altLevel) + 1] - (goalPositions[getEntityWidth(currentLevel) * 2 + 1] + tileTypes[goalPositions[getEntityWidth(currentLevel) * 2] * cellBits + 2] - 1) / tileTypes[goalPositions[getEntityWidth(currentLevel) * 2] * cellBits + 2]);
								int z = 0;
								for (i = 1; i < getEntityWidth(altLevel); i++) {
									System.out.println("------------------z : " +i);
									int contains = 0;
									for (z = 0; z < bm.length / 2; z++) {
										if (bm[z * 2] == goalPositions[getEntityWidth(currentLevel) * 2 + i * 2]) {
											contains = 1;
											bm[z * 2 + 1] += (byte)(contentBytesB[getEntityFlags(altLevel) + i * 2 + 1] - (goalPositions[getEntityWidth(currentLevel) * 2 + i * 2 + 1] + tileTypes[goalPositions[getEntityWidth(currentLevel) * 2 + i * 2] * cellBits + 2] - 1) / tileTypes[goalPositions[getEntityWidth(currentLevel) * 2 + i * 2] * cellBits + 2]);
											break;
										}
									}
									if (contains == 0)
									{
										short[] bmData = bm;
										bm = resizeShorts(bmData, bmData.length + 2);
										bm[bm.length - 2] = goalPositions[getEntityWidth(currentLevel) * 2 + i * 2];
										bm[bm.length - 1] = (short)(byte)(contentBytesB[getEntityFlags(altLevel) + i * 2 + 1] - (goalPositions[getEntityWidth(currentLevel) * 2 + i * 2 + 1] + tileTypes[goalPositions[getEntityWidth(currentLevel) * 2 + i * 2] * cellBits + 2] - 1) / tileTypes[goalPositions[getEntityWidth(currentLevel) * 2 + i * 2] * cellBits + 2]);
									}
								}
								try {
									for (i = 0; i < bm.length / 2; i++) {
										System.out.println(" mass_data 1 : " +bm[i * 2]);
										System.out.println(" mass_data 2 : " +bm[i * 2 + 1]);
										int T_IND = tileTypes[bm[i * 2] * cellBits + 1];
										System.out.println("T_IND : " +T_IND);
										argContent = copyShorts(frameIndexes, frameOffsets[T_IND], (1), frameOffsets[T_IND + 1] - frameOffsets[T_IND]);
										enemyPositions = spliceShorts(enemyPositions, argContent, enemyPositions.length, 0, argContent.length);
										short[] cnt = toDigitsShort(bm[i * 2 + 1]);
										System.out.println("cnt : " +cnt.length);
										short[] numbers = new short[0];
										numbers = resizeShorts(numbers, numbers.length + cnt.length + 2);
										numbers[numbers.length - 2 - cnt.length] = -1;
										numbers = spliceShorts(numbers, cnt, numbers.length - 1 - cnt.length, 1, cnt.length);
										numbers[numbers.length - 1] = -2;
										enemyPositions = spliceShorts(enemyPositions, numbers, enemyPositions.length, 0, numbers.length);
										System.out.println(contentBytesB[getEntityFlags(currentLevel) + i * 2 + 1]);
										System.out.println((goalPositions[i * 2 + 1] + tileTypes[goalPositions[i * 2] * cellBits + 2] - 1) / tileTypes[goalPositions[i * 2] * cellBits + 2]);
									}
									// Drops the last short, the -2 that closes the final count. If
									// the loop throws first, this trim is skipped with it.
									enemyPositions = resizeShorts(enemyPositions, enemyPositions.length - 1);
								} catch (Exception e) {
									System.out.println("!!!!!");
									e.printStackTrace();
								}
								animFrames = null;
								// Wraps the summary to the screen width minus three tiles. For
								// example, 176 - 3 * 16 = 128 px.
								overlaySprites = computeLineBreaks(enemyPositions, 0, 176 - 3 * tileWidth);
								enterCutscene((short)0, false);
							} catch (Exception e) {
								System.out.println("view mess");
								e.printStackTrace();
							}
						}
						cellFlags[lastCell2] = -1;
						compactUnitList(1);
						mergeItemStacks(currentLevel, altLevel, 1);
						clearEntitySlot(altLevel);
						confirmed2 = false;
						bonusTimer2 += 5 * getEntityWidth(altLevel);
						// The threshold doubles on each step-up, for example 20 to 40 to 80. A
						// threshold of 0 stays 0, so difficulty would rise on every win.
						if (bonusTimer2 > bonusThreshold) {difficulty++; bonusThreshold *= 2;}
						score += 100 * getEntityWidth(altLevel);
						// levelTable[2] is where the two-byte records start and levelTable[3] is
						// how many there are. Each record of type 17 adds 6 points per defeated
						// unit.
						for (i = 0; i < levelTable[3]; i++) {
							subEntity = i * 2 + levelTable[2];
							if (contentBytesB[subEntity] == 17) {score += 6 * getEntityWidth(altLevel);}
						}
						playerIndex = bestScore;
						EffectPlayer.play(2);
						return;
					}
				}
			}
		}
		// A pending attack resolves only after the victory checks. It needs a target (100 means
		// none), no attack running and a cellState of 0.
		if ((bestCost == 100) || (isAttacking)) return;
		if (cellState[bestCost] != 0) return;
		short HP = goalPositions[bestCost * 2 + 1];
		// Damage is applied only while both attacker and target are alive. The target is cleared
		// even when no damage lands.
		if ((goalPositions[lastFocus * 2 + 1] > 0) && (HP > 0)) {
			applyDamage(bestCost, lastFocus, false);
		}
		bestCost = 100;
		advanceRoom();
		computeMoveRange();
	}
	
	private static void drawLabel(Graphics g, int cellX, int cellY)
	{
		if (integrityCode3 != GuardTable.keys[3]) return; // Guard zone
		drawSpriteFrame(g, 36, cellX, cellY + offsetY, 0, activeLayerFlags);
	}
	
	private static void drawAdjacentTiles(Graphics g, int i)
	{
		if (integrityCode3 != GuardTable.keys[3]) return; // Guard zone
		short elemIndex = goalPositions[i * 2];
		byte range = tileTypes[elemIndex * cellBits + 6];
		byte CX = cellPositions[i * 2];
		byte CY = cellPositions[i * 2 + 1];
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
					if((CX + i2 >= 0) && (CX + i2 < gridColumns) && (CY + j2 >= 0) && (CY + j2 < gridRows2) && (fieldTiles[CX + i2][CY + j2] != 0))
						drawLabel(g, (CX + i2) * cellWidth2, (CY + j2) * cellHeight2);
					if((CX + i2 >= 0) && (CX + i2 < gridColumns) && (CY - j2 >= 0) && (CY - j2 < gridRows2) && (fieldTiles[CX + i2][CY - j2] != 0))
						drawLabel(g, (CX + i2) * cellWidth2, (CY - j2) * cellHeight2);
					if((CX - i2 >= 0) && (CX - i2 < gridColumns) && (CY + j2 >= 0) && (CY + j2 < gridRows2) && (fieldTiles[CX - i2][CY + j2] != 0))
						drawLabel(g, (CX - i2) * cellWidth2, (CY + j2) * cellHeight2);
					if((CX - i2 >= 0) && (CX - i2 < gridColumns) && (CY - j2 >= 0) && (CY - j2 < gridRows2) && (fieldTiles[CX - i2][CY - j2] != 0))
						drawLabel(g, (CX - i2) * cellWidth2, (CY - j2) * cellHeight2);
				}
			}
		}
	}
	
	private static final void drawMap(Graphics g)
	{
		if (guardKey5 != GuardTable.keys[5]) return; // Guard zone
		if ((gameOver) || (blocked)) return;
		short actions = getEntityHealth(playerIndex);
		short range = getEntityExtra(playerIndex);
		if (cellData != null) {
			// cellData holds x,y pairs, one per path step.
			for (int i = 0; i <= cellData.length / 2 - 1; i++) {
				drawArrow(g, cellData, i, range - actions, range);
			}
		}
		// The walk mask is rebuilt once per transition, after the path has been drawn.
		if (isTransitioning) {isTransitioning = false; fieldTiles = buildWalkMask(collisionMap, 0);}
	}
	
	private static void drawArrow(Graphics g, byte[] arrows, int i, int P1, int P2)
	{
		if (guardKey2 != GuardTable.keys[2]) return; // Guard zone
		int x = cellData[i * 2] * cellWidth2 - cameraX + cellWidth2 / 2;
		int y = cellData[i * 2 + 1] * cellHeight2 - cameraY + offsetY + (cellHeight2 - getSpriteHeight(29)) / 2;
		// Steps from index P1 (range - actions) onward use the sprites 5 frames further on.
		byte off = (byte)(i >= P1 ? 5 : 0);
		if (arrows.length / 2 - 1 == i)
		{
			drawSpriteFrame(g, 29 + off, x, y, 5, activeLayerFlags);
			g.setColor(0); setClipRect(g, activeLayerFlags);
			// The label is drawn only when it fits above y 202.
			if (y < 202 - cellHeight2 + lineHeight())
			{
				g.clipRect(x - 1, y + 6 + cellHeight2 - lineHeight(), 13, lineHeight());
				g.fillRect(x - 1, y + 6 + cellHeight2 - lineHeight(), 13, lineHeight());
				drawTextLine(g, 257, x, y + 6 + cellHeight2, 8, activeLayerFlags);
				// Rounds up. For example, 6 steps plus an extra value of 1 with P2 of 4 gives (6 +
				// 1 + 3) / 4 = 2. A P2 of 0 would throw.
				byte[] digits = toDigits((cellData.length / 2 + levelTable[playerIndex * 13 + 8] + P2 - 1) / P2);
				drawBytesText(g, digits, 0, digits.length, x + cellWidth2 / 2, y + 6 + cellHeight2, 8, activeLayerFlags);
			}
		}
		else
		{
			int imgIndex = 0;
			int nextX = cellData[i * 2 + 2] * cellWidth2 - cameraX + cellWidth2 / 2;
			int nextY = cellData[i * 2 + 3] * cellHeight2 - cameraY + offsetY + (cellHeight2 - getSpriteHeight(29)) / 2;
			// A diagonal or unchanged next step matches no branch and leaves frame 0.
			if ((nextX == x) && (nextY < y)) {imgIndex = 28 + off;}
			else if ((nextX == x) && (nextY > y)) {imgIndex = 27 + off;}
			else if ((nextX < x) && (nextY == y)) {imgIndex = 25 + off;}
			else if ((nextX > x) && (nextY == y)) {imgIndex = 26 + off;}
			drawSpriteFrame(g, imgIndex, x, y, 5, activeLayerFlags);
		}
	}
	
	private static void drawOption(Graphics g, int img, byte[] text)
	{
		if (integrityCode3 != GuardTable.keys[3]) return; // Guard zone
		if (img != -1) {drawFrame(g, img, text, 0, 0);}
		// The score is hidden in the listed states.
		if ((gameState != 21) && (gameState != 8) && (gameState != 12) && (gameState != 10) && (gameState != 9) && (gameState != 7) && (gameState != 11) && (gameState != 22)) {
			drawText(g, toDigits(score), text, 1, 0);
		}
	}
	
	private static void drawCounters(Graphics g, int range, int maxs)
	{
		if (guardKey5 != GuardTable.keys[5]) return; // Guard zone
		if (range != 0) {drawTextLine(g, range, 2, 209, 8, clipBounds);}
		if (maxs != 0) {drawTextLine(g, maxs, 174, 209, 10, clipBounds);}
	}
	
	private static final void drawMenu(Graphics g)
	{
		if (guardKey7 != GuardTable.keys[7]) return; // Guard zone
		// itemData holds 4-byte records, and elements is the last index. For example, 12 bytes
		// gives indices 0 to 2.
		int elements = itemData.length / 4 - 1;
		// Keys 1 and 6 move the selection and wrap around at both ends.
		if (pendingKey == 1) {
			if (menuIndex > 0) {menuIndex--;}
			else {menuIndex = elements;}
		}
		else if (pendingKey == 6) {
			if (menuIndex < elements) {menuIndex++;}
			else {menuIndex = 0;}
		}
		animTileB = recordFourth(itemData, menuIndex);
		pendingKey = 0;
		// The back buffer is repainted only on a full redraw, but it is copied to the 176x224
		// screen on every call.
		if (needsRedraw) 
		{
			drawSprite(screenGraphics, 2, 88 - getImage(2).getWidth() / 2, 15, 20, activeLayerFlags);
			for (int i = 0; i <= elements; i++)
		    drawFrame(screenGraphics, (211 + i + 2) - currentPlayer, itemData, i, 0);
		    needsRedraw = false;
		}
		g.setClip(0, 0, 176, 224);
		g.drawImage(backBuffer, 0, 0, 0);
	}
	
	private static void updateMenu()
	{
		if (guardKey6 != GuardTable.keys[6]) return; // Guard zone
		// Each row is repainted on a full redraw or when its own flag is set. Those flags are not
		// cleared here.
		if ((needsRedraw) || (isShielded)) {
			redrawRegion(readShorts(menuData, 2));
			drawFrame(screenGraphics, EffectPlayer.isSoundEnabled() ? 235: 236, menuData , 2, 0);
		}
		if ((needsRedraw) || (isSlowed)) {
			redrawRegion(readShorts(menuData, 4));
			drawFrame(screenGraphics, EffectPlayer.isVibrationEnabled() ? 235: 236, menuData, 4, 0);
		}
		if ((needsRedraw) || (difficultyDirty)) {
			redrawRegion(readShorts(menuData, 6));
			drawFrame(screenGraphics, 238 + defaultSpeed, menuData, 6, 0);
		}
		if ((needsRedraw) || (isHasted)) {
			redrawRegion(readShorts(menuData, 8));
			drawFrame(screenGraphics, 242 + cursorX, menuData, 8, 0);
		}
		if (needsRedraw)
		{
			drawOption(screenGraphics, 214, menuData); drawCounters(screenGraphics, 0, 227);
			drawSprite(screenGraphics, 2, 88, cellHeight2 * 2 + 10, 17, activeLayerFlags);
			drawFrame(screenGraphics, 233, menuData, 1, 0);
			drawFrame(screenGraphics, 234, menuData, 3, 0);
			drawFrame(screenGraphics, 237, menuData, 5, 0);
			drawFrame(screenGraphics, 241, menuData, 7, 0);
			needsRedraw = false;
		}
		if (pendingKey != 0)
	    {
			switch(pendingKey)
			{
			  // fuelLeft wraps over the 4-byte records of layoutData, in the same way as the main
			  // menu.
			  case 1: if (fuelLeft > 0) {fuelLeft--;} else {fuelLeft = layoutData.length / 4 - 1;} break;
			  case 6: if (fuelLeft < layoutData.length / 4 - 1) {fuelLeft++;} else {fuelLeft = 0;} break;
			}
			pendingKey = 0;
			animTileA = recordThird(layoutData, fuelLeft);
			animTileB = recordFourth(layoutData, fuelLeft);
	    }
	}
	
	private static int[] cellRect(byte[] data, int i2)
	{
		if (guardKey4 != GuardTable.keys[4]) return null; // Guard zone
		// Returns pixel corners x1, y1, x2, y2. For example, record fields 2, 3, 4, 5 with 16 px
		// cells and zero offsets give 32, 48, 64, 80.
		return new int[] {recordFirst(data, i2) * cellWidth2 + offsetX, recordSecond(data, i2) * cellHeight2 + offsetY, recordThird(data, i2) * cellWidth2 + offsetX, recordFourth(data, i2) * cellHeight2 + offsetY};
	}
}
