import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  public static boolean needsRedraw;
  public static boolean statusFlag;
  public static boolean modeFlag;
  public static short gameState, nextScreen;
  public static short screenParam;
  public static short[] animFrames;
  public static short[] overlaySprites;
  public static int animStep;
  private static short playerIndex;
  private static short targetX, targetY;
  private static short coinCount;
  private static boolean actionDone;
  private static boolean isLocked;
  private static int savedCameraX;
  private static int frameIndex;

  public static int cameraX, cameraY;
  private static int bonusCount, hintTimer;
  public static int drawX, drawY,
    tileWidth, tileHeight,
    altGridCols, altGridRows,
    cellWidth2, cellHeight2,
    doubleStepX,
    offsetX, offsetY;

  public static byte collisionMap[][];
  public static short gridColumns, gridRows2;
  public static Image backBuffer;
  public static Graphics screenGraphics;
  private static byte menuData[];
  private static byte itemData[];
  private static byte chestList[];
  private static byte animData[];
  private static int pendingKey;
  private static boolean firstRun;
  private static long startTime;
  public static long elapsedTime;
  public static boolean gameOver;
  public static boolean blocked;
  public static int score;
  public static byte difficulty;
  public static int bonusTimer2;
  public static int bonusThreshold;
  public static short currentLevel;
  public static short altLevel;
  public static byte cellFlags[];
  public static byte activeUnitIds[];
  public static short levelTable[];

  public static byte contentBytesB[];
  public static byte contentBytesC[];
  public static short contentShortsB[];
  public static byte cellState[];
  public static byte cellBits;
  public static byte tileTypes[];
  public static byte frameStride;
  public static byte frameTable[];
  public static byte animFrames2[];
  public static byte animTimers[];
  public static short goalPositions[];
  public static byte cellPositions[];
  public static int menuIndex;
  public static int animTileA;
  public static int animTileB;
  public static int cursorX2;
  public static int cursorRow2;
  public static final int clipBounds[];
  public static final int altPalette[];
  public static int activeLayerFlags[];

  public static final int mapPixelWidth;
  public static final int mapPixelHeight;
  public static int activeSlot;
  public static Image tileImages[];
  public static short charMetrics[];
  private static short frameIndexes[];
  public static boolean fadeIn;
  public static byte cellX;
  public static byte attackBonus;
  public static byte attackPower2;
  public static short pixelX;
  public static short pixelY;
  public static short introStage;
  public static short animPhase2;
  public static byte messageBuffer[];
  public static byte mapFrames[];
  public static byte mapFramesAlt[];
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

  public static short bannerX, bannerY;
  public static boolean bannerVisible;
  public static short bonusTarget;
  private static short enemyPositions[];

  public static int lastCell;
  public static boolean isLoadingBar;
  public static int progress;
  public static int guardKey1 = 30430;
  public static int guardKey2 = 42249;
  public static int integrityCode3 = 53614;
  public static int guardKey4 = 42220;
  public static int guardKey5 = 64555;
  public static int guardKey6 = 6996;
  public static int guardKey7 = 45535;

  private static final int BIT_OFFSET2 = 3;
  private static final int BIT_MASK2 = 7;

  /**
   * Dispatches on gameState. States 200 (intro) and 100 (panel) draw no map background. Other
   * states repaint the background only when needsRedraw is set or in state 6.
   */
  private static void drawScreen(Graphics graphics) {
    if (guardKey6 != GuardTable.values[6]) {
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
        drawMapScreen(graphics);
        return;

      case 1:
        drawMenu(graphics);
        drawSelectionMarker(graphics);
        return;

      case 2:
        // levelTable has 13 shorts per level. Fields 0-1, 2-3 and 4-5 are offset/length pairs into
        // contentBytesB for the pages of states 17, 2 and 18, and field 10 is a sprite id.
        drawPage(graphics, (short) 273,
          loadSpriteBytes(contentBytesB, levelTable[currentLevel * 13 + 2],
            levelTable[currentLevel * 13 + 3], 2),
          frameTable, frameStride);
        drawSelectionMarker(graphics);
        return;

      case 3:
        drawBackground(graphics);
        drawFrameLists(graphics, mapFrames, mapFramesAlt, hasSprite);
        drawSelectionMarker(graphics);
        return;

      case 4:
        drawOption(graphics, 247, menuData);
        drawCounters(graphics, 0, 229);
        drawMessage(graphics, 245, menuData, 2, 0);
        if (messageBuffer != null) {
          drawText(graphics, messageBuffer, menuData, 3, 0);
        }
        drawMessage(graphics, 285, menuData, 4, 0);
        // Difficulty 4 and above show the same message as difficulty 3.
        drawMessage(graphics, 269 + (difficulty >= 4 ? (byte) 3 : difficulty) - 1,
          menuData, 5, 0);
        drawLabel(graphics, levelTable[playerIndex * 13 + 10], (short) -1, chestList, 0, 0);
        drawMessage(graphics, 283, menuData, 6, 0);
        drawText(graphics, toDigits(bonusTimer2), menuData, 7, 0);
        drawMessage(graphics, 284, menuData, 8, 0);
        drawText(graphics, toDigits(bonusThreshold), menuData, 9, 0);
        drawMessage(graphics, 268, menuData, 10, 0);
        drawText(graphics, toDigits(difficulty), menuData, 11, 0);
        drawMessage(graphics, 286, menuData, 12, 0);
        drawText(graphics, toDigits(getEntityExtra(currentLevel)), menuData, 13, 0);
        drawSprite(graphics, 2, 88,
          (recordFourth(menuData, menuData.length / 4 - 1) + 2) * cellHeight2,
          17, activeLayerFlags);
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
        animTileA = recordThird(animData, menuSel);
        animTileB = recordFourth(animData, menuSel);

        if (needsRedraw) {
          if (activeSide == 0) {
            drawOption(screenGraphics, 222, menuData);
            drawCounters(screenGraphics, 222, 229);
            if (hasSprite == 0) {
              drawMessage(screenGraphics,
                tileTypes[mapFrames[frameIndex2 * 2] * cellBits + 1], menuData, 6, 0);
            } else {
              drawMessage(screenGraphics, frameTable[mapFrames[frameIndex2 * 2] * frameStride + 1],
                menuData, 6, 0);
            }
          } else {
            drawOption(screenGraphics, 223, menuData);
            drawCounters(screenGraphics, 223, 229);
            if (hasSprite == 0) {
              drawMessage(screenGraphics,
                tileTypes[mapFramesAlt[frameIndex2 * 2] * cellBits + 1], menuData, 6, 0);
            } else {
              drawMessage(screenGraphics, frameTable[mapFramesAlt[frameIndex2 * 2] * frameStride + 1],
                menuData, 6, 0);
            }
          }

          drawMessage(screenGraphics, 224, menuData, 4, 0);
          drawMessage(screenGraphics, 225, menuData, 2, 4);
          drawMessage(screenGraphics, 226, menuData, 3, 4);

          if (hasSprite == 0) {
            if (activeSide == 0) {
              // On side 0 the cost is 4/5 of the stored value, truncated, e.g. 7 gives 5. Side 1
              // uses the value unchanged.
              costLeft =
                (short) (tileTypes[mapFrames[frameIndex2 * 2] * cellBits + 7] * 4 / 5);
            } else {
              costLeft = (short) tileTypes[mapFramesAlt[frameIndex2 * 2] * cellBits + 7];
            }
          } else if (activeSide == 0) {
            costLeft =
              (short) (frameTable[mapFrames[frameIndex2 * 2] * frameStride + 3] * 4 / 5);
          } else {
            costLeft = (short) frameTable[mapFramesAlt[frameIndex2 * 2] * frameStride + 3];
          }

          needsRedraw = false;
        }

        drawClippedMap(graphics, clipBounds);
        drawSelectionMarker(graphics);

        drawText(graphics, toDigits(costLeft), menuData, 2, 6);
        drawText(graphics, toDigits(animTimer), menuData, 3, 6);
        drawText(graphics, toDigits(animFrame), menuData, 5, 0);

        if (activeSide == 0) {
          if (hasSprite == 0) {
            drawLabel(graphics,
              (short) tileTypes[mapFrames[frameIndex2 * 2] * cellBits],
              (short) mapFrames[frameIndex2 * 2 + 1],
              chestList, 0, frameIndex2);
          } else {
            drawLabel(graphics,
              (short) frameTable[mapFrames[frameIndex2 * 2] * frameStride],
              (short) mapFrames[frameIndex2 * 2 + 1],
              chestList, 0, frameIndex2);
          }
        } else if (hasSprite == 0) {
          drawLabel(graphics,
            (short) tileTypes[mapFramesAlt[frameIndex2 * 2] * cellBits],
            (short) mapFramesAlt[frameIndex2 * 2 + 1],
            chestList, 0, frameIndex2);
        } else {
          drawLabel(graphics,
            (short) frameTable[mapFramesAlt[frameIndex2 * 2] * frameStride],
            (short) mapFramesAlt[frameIndex2 * 2 + 1],
            chestList, 0, frameIndex2);
        }

        final int[] clip = cellRect(menuData, 7);
        if (hasSprite == 0) {
          animPhase2 = drawScrollList(graphics, frameIndexes, animFrames, animPhase2, clip, 0, 0);
          drawScrollList(graphics, enemyPositions, overlaySprites, animPhase2, clip, 2, 0);
          return;
        }
        animPhase2 = drawScrollList(graphics, frameIndexes, animFrames, animPhase2, clip, 0, 0);
        return;

      case 6:
        drawBoard(graphics);
        return;

      case 7:
      case 11:
        if (needsRedraw) {
          drawOption(graphics, 276, menuData);
          drawMessage(graphics, 232, itemData, 0, 0);
          animTileA = (recordFirst(itemData, 0) + recordThird(itemData, 0) + 1) / 2;
          animTileB = recordFourth(itemData, 0) + 1;
          drawSelectionMarker(graphics);
        }

        try {
          if (needsRedraw || pendingKey != 0) {
            drawClippedMap(graphics, new int[] {
              0, doubleStepX + 2 * cellHeight2, 176,
              doubleStepX + (collisionMap[0].length - 2) * cellHeight2
            });
            if (fadeIn) {
              animPhase2 = drawScrollList(graphics, enemyPositions, overlaySprites, animPhase2,
                cellRect(menuData, 1), 0, 0);
            } else {
              animPhase2 = drawScrollList(graphics, frameIndexes, animFrames, animPhase2,
                cellRect(menuData, 1), 0, 0);
            }
          }
        } catch (Exception ex) {
          System.out.println("SCN_INFO_MESSAGE : 7");
          ex.printStackTrace();
        }

        needsRedraw = false;
        return;

      case 8:
        drawOption(graphics, 216, menuData);
        drawCounters(graphics, 0, 227);
        drawScrollList(graphics, frameIndexes, animFrames, (short) 0,
          cellRect(menuData, 1), 1, 0);
        return;

      case 9:
        if (needsRedraw) {
          needsRedraw = false;
          drawOption(screenGraphics, 215, menuData);
          drawCounters(screenGraphics, 0, 227);
          drawBackground(graphics);
          animPhase2 = drawScrollList(graphics, frameIndexes, animFrames, animPhase2,
            cellRect(menuData, 1), 0, 0);
        }

        if (pendingKey != 0) {
          drawBackground(graphics);
          animPhase2 = drawScrollList(graphics, frameIndexes, animFrames, animPhase2,
            cellRect(menuData, 1), 0, 0);
          return;
        }
        // Ends the frame the same way as a return, because nothing follows the switch.
        break;

      case 10:
        updateMenu();
        drawBackground(graphics);
        drawSelectionMarker(graphics);
        return;

      case 12:
        drawMenu2(graphics);
        return;

      case 13:
        advanceAnimation();
        drawMessage(graphics, 258, itemData, 0, 0);
        drawMessage(graphics, 249, itemData, 1, 0);
        drawMessage(graphics, 250, itemData, 2, 0);
        drawMessage(graphics, 251, itemData, 3, 0);
        drawCursor(graphics);
        drawSelectionMarker(graphics);
        return;

      case 14:
        drawList(graphics);
        return;

      case 15:
        advanceAnimation();
        drawMessage(graphics, 261, itemData, 0, 0);
        drawMessage(graphics, 262, itemData, 1, 0);
        drawMessage(graphics, 249, itemData, 2, 0);
        drawMessage(graphics, 272, itemData, 3, 0);
        drawMessage(graphics, 264, itemData, 4, 0);
        drawMessage(graphics, 263, itemData, 5, 0);
        drawMessage(graphics, 230, itemData, 6, 0);
        drawCursor(graphics);
        drawSelectionMarker(graphics);
        return;

      case 16:
        drawBanner(graphics, bannerX, bannerY, bannerVisible);
        return;

      case 17: {
        drawPage(graphics, (short) 272, loadSpriteBytes(
            contentBytesB, levelTable[currentLevel * 13], levelTable[currentLevel * 13 + 1], 2),
          tileTypes, cellBits);
        drawSelectionMarker(graphics);

        byte slot;
        // Slot index on the current page. Slots at or past getEntityWidth(currentLevel) are empty,
        // so the page is drawn without details.
        if ((slot = (byte) (columnsPerPage * (gridRow + animStep) + gridOffset))
          > getEntityWidth(currentLevel) - 1) {
          return;
        }
        // contentBytesB entries are pairs (tile type, count) starting at
        // getEntityOffset(currentLevel).
        entryIndex = (short) (slot * 2 + getEntityOffset(currentLevel));
        loadTileRoute((short) contentBytesB[entryIndex],
          (short) contentBytesB[entryIndex + 1],
          cellX, attackBonus, attackPower2);
        drawMessage(graphics, tileTypes[contentBytesB[entryIndex] * cellBits + 1], menuData, 2, 1);
        drawScrollList(graphics, enemyPositions, overlaySprites, animPhase2, cellRect(menuData, 3), 2, 0);
        drawScrollList(graphics, frameIndexes, animFrames, animPhase2, cellRect(menuData, 3), 0, 0);
        return;
      }

      case 18:
        drawPage(graphics, (short) 249, loadSpriteBytes(
            contentBytesB, levelTable[currentLevel * 13 + 4], levelTable[currentLevel * 13 + 5], 2),
          frameTable, frameStride);
        drawSelectionMarker(graphics);
        return;

      case 19:
        advanceAnimation();
        drawMessage(graphics, 258, itemData, 0, 0);
        drawMessage(graphics, bonusTarget == 18 && difficultyCode == 6 ? 275
          : 259, itemData, 1, 0);
        drawMessage(graphics, 260, itemData, 2, 0);
        drawCursor(graphics);
        drawSelectionMarker(graphics);
        return;

      case 20:
        advanceAnimation();
        drawMessage(graphics, 265, itemData, 0, 0);
        drawMessage(graphics, 266, itemData, 1, 0);
        drawMessage(graphics, 267, itemData, 2, 0);
        drawCursor(graphics);
        drawCounters(graphics, 0, 217);
        drawSelectionMarker(graphics);
        return;

      case 21:
        drawOption(graphics, 264, menuData);
        drawCounters(graphics, 0, 229);
        animPhase2 =
          drawScrollList(graphics, enemyPositions, overlaySprites, animPhase2, cellRect(menuData, 1), 0, 0);
        return;

      case 22:
        if (needsRedraw) {
          drawOption(graphics, 276, menuData);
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
            0, doubleStepX + 2 * cellHeight2, 176,
            doubleStepX + collisionMap[0].length * cellHeight2
          });
          drawMessage(graphics, 289, itemData, 0, 0);
          drawMessage(graphics, 290, itemData, 1, 0);
          animPhase2 = drawScrollList(graphics, frameIndexes, animFrames, animPhase2,
            cellRect(menuData, 1), 0, 0);
          animTileA = (recordFirst(itemData, menuIndex) + recordThird(itemData, menuIndex) + 1) / 2 + 1;
          animTileB = recordFourth(itemData, menuIndex);
          drawSelectionMarker(graphics);
        }

        needsRedraw = false;
        return;

      default:
        return;
    }
  }

  private static void drawCursor(Graphics graphics) {
    if (guardKey7 != GuardTable.values[7]) {
      return;
    }
    renderTile(graphics, (short) 1, (short) 4,
      animTileA * cellWidth2 - charMetrics[2] + offsetX + cellWidth2, 208,
      drawX, drawY, cellWidth2, cellHeight2);
  }

  /**
   * Returns the decimal digits of n, most significant first, e.g. 305 gives {3, 0, 5}. Zero and
   * negative n give {0}. The scratch array holds 7 digits, so n above 9,999,999 throws
   * ArrayIndexOutOfBoundsException. Returns null if the guard value does not match.
   */
  private static byte[] toDigits(int n) {
    if (integrityCode3 != GuardTable.values[3]) {
      return null;
    }
    final byte DIGIT_CACHE_SIZE = 7;

    byte[] tmp = new byte[DIGIT_CACHE_SIZE];
    int i = 1;

    // Tách chữ số từ phải sang trái
    for (int pow = 1; pow <= n; pow *= 10) {
      // n % (pow * 10) / pow isolates the digit worth pow. Example: 305 with pow 10 gives 5 / 10 =
      // 0.
      tmp[i - 1] = (byte) (n % (pow * 10) / pow);
      i++;
    }

    // Đảo thứ tự lại; số 0 cho ra một phần tử 0
    final byte[] res = new byte[i != 1 ? i - 1 : 1];
    // tmp holds i - 1 digits, least significant first. This copies them in reverse.
    for (int j = 0; j < i - 1; j++) {
      res[j] = tmp[i - j - 2];
    }

    return res;
  }

  /**
   * Same as toDigits but returns shorts, with the same 7-digit limit and the same {0} result for
   * zero or negative input.
   */
  private static short[] toDigitsShort(int n) {
    if (guardKey4 != GuardTable.values[4]) {
      return null;
    }
    final byte DIGIT_CACHE_SIZE = 7;

    short[] tmp = new short[DIGIT_CACHE_SIZE];
    int i = 1;

    // Tách theo số mũ 10
    for (int pow = 1; pow <= n; pow *= 10) {
      tmp[i - 1] = (short) (n % (pow * 10) / pow);
      i++;
    }

    // Đảo thứ tự lại; số 0 cho ra một phần tử 0
    final short[] res = new short[i != 1 ? i - 1 : 1];
    for (int j = 0; j < i - 1; j++) {
      res[j] = tmp[i - j - 2];
    }

    return res;
  }

  /**
   * Intro sequence. Stage 1 is drawn once, and after 3 s it is released and stage 2 is shown
   * centred with a loading bar. Screen 1 follows once progress reaches 12 and 3 s have passed
   * since stage 2 was drawn, because elapsedTime is reset on each redraw.
   */
  private static void drawIntro(Graphics graphics) {
    if (integrityCode3 != GuardTable.values[3]) {
      return;
    }
    if (needsRedraw) {
      needsRedraw = false;
      if (introStage == 1) {
        drawSprite(graphics, introStage, 0, 0, 0, activeLayerFlags);
      } else {
        // 176x224 is the full screen, so 88 and 112 below are its centre.
        graphics.setClip(0, 0, 176, 224);
        graphics.setColor(0x252525);
        graphics.fillRect(0, 0, 176, 224);

        // căn giữa hình
        drawSprite(graphics, introStage, 88 - getImage(2).getWidth() / 2,
          112 - getImage(2).getHeight() / 2, 0, activeLayerFlags);
      }

      elapsedTime = System.currentTimeMillis();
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

    if (System.currentTimeMillis() - elapsedTime >= 3000L && introStage == 1) {
      releaseImage(1);
      introStage = 2;
      isLoadingBar = true;
      needsRedraw = true;
    }

    if (System.currentTimeMillis() - elapsedTime > 3000L && progress >= 12) {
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
    if (guardKey5 != GuardTable.values[5]) {
      return;
    }
    setClipRect(graphics, activeLayerFlags);
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(8, altGridRows + 3, 160, 224 - altGridRows * 2 - 6);

    graphics.setColor(0x0000);
    graphics.fillRect(8 + 2, altGridRows + 3 + 2, 160 - 4, 224 - altGridRows * 2 - 6 - 4);

    drawTextLine(graphics, 293, 88, 112, 5, clipBounds);

    if (firstRun) {

      firstRun = false;
      startTime = System.currentTimeMillis();
    }

    if (System.currentTimeMillis() - startTime > 1L) {
      nextScreen = 0;
      savedCameraX = cameraX;
      frameIndex = cameraY;
    }
  }

  private static final void drawBackground(Graphics graphics) {
    if (guardKey4 != GuardTable.values[4]) {
      return;
    }
    drawClippedMap(graphics, activeLayerFlags);
  }

  /**
   * Draws backBuffer clipped to clipBounds (x, y, w, h) and shifted by the camera position within
   * one cell plus whole-cell offsets.
   */
  private static final void drawClippedMap(Graphics graphics, int[] clipBounds) {
    if (guardKey5 != GuardTable.values[5]) {
      return;
    }

    // Thiết lập vùng clip
    setClipRect(graphics, clipBounds);

    // Tính toán offset (cuộn logic)
    final int originX = (cameraX % cellWidth2) + bonusCount * cellWidth2;
    final int originY = (cameraY % cellHeight2) + hintTimer * cellHeight2 - doubleStepX;

    switch (gameState) {
      case 0:
        graphics.drawImage(backBuffer, -originX, -originY, 0);

        // Nếu map lớn hơn vùng hiển thị thì vẽ thêm 3 bản lặp
        if (gridColumns * cellWidth2 > 176 || gridRows2 * cellHeight2 > 224) {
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

        // Tính lại offset theo clip
        final int clipOriginY = (cameraY % cellHeight2) + hintTimer * cellHeight2 - tileHeight;
        graphics.drawImage(backBuffer, -originX, -clipOriginY, 0);
        return;

      default:
        graphics.clipRect(offsetX, doubleStepX, gridColumns * cellWidth2, gridRows2 * cellHeight2);
        graphics.drawImage(backBuffer, offsetX, doubleStepX, 0);
        break;
    }
  }

  /**
   * States 10 and 5 centre the marker on the cell. Other states shift it left by charMetrics[2]
   * and up half a cell, and state 22 lifts it 2 px more.
   */
  private static void drawSelectionMarker(Graphics graphics) {
    if (guardKey1 != GuardTable.values[1]) {
      return;
    }

    if (gameState == 10 || gameState == 5) {
      drawSpriteFrame(
        graphics,
        0,
        animTileA * cellWidth2 + cellWidth2 / 2 + offsetX,
        animTileB * cellHeight2 + cellHeight2 / 2 + offsetY,
        20,
        activeLayerFlags
      );
      return;
    }

    if (gameState == 22) {
      drawSpriteFrame(
        graphics,
        0,
        animTileA * cellWidth2 + cellWidth2 / 2 - charMetrics[2] + offsetX,
        animTileB * cellHeight2 - cellHeight2 / 2 + offsetY - 2,
        20,
        activeLayerFlags
      );
      return;
    }

    drawSpriteFrame(
      graphics,
      0,
      animTileA * cellWidth2 + cellWidth2 / 2 - charMetrics[2] + offsetX,
      animTileB * cellHeight2 - cellHeight2 / 2 + offsetY,
      20,
      activeLayerFlags
    );
  }

  /**
   * Draws the cursor marker only on the current level's turn and while nothing is moving, blocked
   * or done. Marker 38 marks a goal cell whose tile attribute 4 is positive, 39 a cell found on
   * altLevel, and 40 a locked state, which overrides both.
   */
  private static final void drawEnemyMarker(Graphics graphics) {
    if (guardKey7 != GuardTable.values[7]) {
      return;
    }

    if (gameOver || blocked || actionDone || playerIndex != currentLevel) {
      return;
    }

    int markerType = 0;

    if (gameState == 0) {
      markerType = 0;
    } else {
      if (playerIndex == currentLevel) {
        if (findPathCell(currentLevel, cursorX2, cursorRow2) < 100) {
          markerType = (tileTypes[goalPositions[coinCount * 2] * cellBits + 4] > 0)
            ? 38
            : 0;

        } else if (findPathCell(altLevel, cursorX2, cursorRow2) < 100) {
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
    // axes. Screen 6 uses altPalette as its clip instead of activeLayerFlags.
    drawSpriteFrame(
      graphics,
      markerType,
      cursorX2 * cellWidth2 + (markerType != 0 ? 0 : cellWidth2 / 2),
      cursorRow2 * cellHeight2 + offsetY + (markerType != 0 ? 0 : cellWidth2 / 2),
      0,
      (gameState != 6) ? activeLayerFlags : altPalette
    );
  }

  /**
   * Draws a unit's sprite once for each slot whose activeUnitIds entry matches tileId. While
   * gameOver is set, the unit at playerIndex is drawn at targetX/targetY.
   */
  private static void drawTile(Graphics graphics, short tileId) {
    if (guardKey5 != GuardTable.values[5]) {
      return;
    }

    // Offset giữa ô
    final int CELL_HALF_W = cellWidth2 / 2;

    final int JUMP_OFFSET = 0;

    final short spriteId = levelTable[tileId * 13 + 10];

    if (tileId == activeUnitIds[playerIndex]) {
      updateMovement(tileId);
    }

    // ----- TÍNH TOẠ ĐỘ -----
    int baseX;
    int baseY;

    if (gameOver && tileId == activeUnitIds[playerIndex]) {
      // Tile đang di chuyển → dùng toạ độ lưu (targetX/Y)
      baseX = CELL_HALF_W + targetX;
      baseY = targetY;
    } else {
      baseX = CELL_HALF_W + getEntityRow(tileId) * cellWidth2;
      baseY = getEntityCol(tileId) * cellHeight2;
    }

    if (spriteId != -1) {
      // Vẽ theo từng slot (active unit)
      for (int slot = 0; slot < cellFlags.length; slot++) {
        if (tileId == activeUnitIds[slot]) {

          drawFrame(
            graphics,
            spriteId,
            baseX - cameraX,
            baseY - cameraY + cellHeight2 + offsetY,
            slot,
            JUMP_OFFSET,
            activeLayerFlags
          );
        }
      }
    }
  }

  /**
   * Draws one glyph of sprite spriteIdx and advances that slot's animation. The block at
   * contentShortsB[spriteIdx] in contentBytesC is laid out as: a count n of animations, then n
   * per-animation frame counts, then the glyph ids of every animation one after another. All these
   * bytes are read unsigned.
   */
  private static void drawFrame(Graphics graphics, int spriteIdx,
    int baseX, int baseY, int slotIndex, int jumpOffset,
    int[] camera) {

    if (guardKey6 != GuardTable.values[6]) return;

    // Lấy vị trí block sprite
    short offset = contentShortsB[spriteIdx];

    // Số animation trong sprite
    short totalFrames = getEntityFlags(contentBytesC[offset]);

    // slot = -1: vẽ frame đầu tiên, không lưu trạng thái
    if (slotIndex == -1) {
      drawLineGlyphs(
        graphics,
        getEntityFlags(contentBytesC[offset + 1 + totalFrames]),
        baseX,
        baseY,
        jumpOffset,
        camera
      );
      return;
    }

    // 3 bit thấp: chỉ số animation, các bit còn lại: bộ đếm tick
    byte CURRENT_FRAME = (byte) (cellState[slotIndex] & BIT_MASK2);
    byte FRAME_TIMER;
    // The byte is widened to a sign-extended int before >>>, so a stored value with its top bit
    // set comes back negative; adding 32 restores the 5-bit timer. Example: stored 0xA9 (-87)
    // gives -11, and -11 + 32 = 21 = 0b10101.
    if ((FRAME_TIMER = (byte) (cellState[slotIndex] >>> BIT_OFFSET2)) < 0) {
      FRAME_TIMER = (byte) (32 + FRAME_TIMER);
    }

    // Số frame của animation hiện tại
    short TIMER_PER_FRAME =
      getEntityFlags(contentBytesC[offset + 1 + CURRENT_FRAME]);

    if (CURRENT_FRAME >= totalFrames) return;

    // Skips the glyphs of all earlier animations to find where the current animation starts.
    // Example: counts {4, 2, 6} with CURRENT_FRAME 2 give a start of 6.
    int offsetCurrentFrame = 0;
    for (int i = 0; i < CURRENT_FRAME; i++) {
      offsetCurrentFrame += getEntityFlags(contentBytesC[offset + 1 + i]);
    }

    // ===== VẼ SPRITE =====
    drawLineGlyphs(graphics,
      getEntityFlags(contentBytesC[offset + 1 + totalFrames + offsetCurrentFrame + FRAME_TIMER / 3]),
      baseX, baseY, jumpOffset, camera);

    // ===== CẬP NHẬT TIMER =====
    FRAME_TIMER = (byte) (FRAME_TIMER + 1);

    // Each frame stays on screen for 3 ticks (FRAME_TIMER / 3 picks the glyph), so an animation
    // lasts frameCount * 3 ticks. The timer is kept in 5 bits and can reach frameCount * 3 - 1, so
    // frame counts above 10 would not fit.
    if (FRAME_TIMER >= TIMER_PER_FRAME * 3) {
      FRAME_TIMER = 0;

      // In state 6, animation 4 finishing marks the slot's animTimers entry as -1, and it is not
      // replayed.
      if (gameState == 6 && CURRENT_FRAME == 4) {
        animTimers[slotIndex] = -1;
      }

      // A finished animation on the active slot clears activeSlot.
      if (slotIndex == activeSlot) {
        activeSlot = -1;
      }

      // Animation 1 lặp lại, các animation khác trở về 0
      if (CURRENT_FRAME != 1) {
        CURRENT_FRAME = 0;
      }
    }

    // Lưu lại trạng thái mới
    cellState[slotIndex] =
      (byte) ((CURRENT_FRAME & BIT_MASK2) + (FRAME_TIMER << BIT_OFFSET2));
  }

  /**
   * Reads a byte as unsigned 0..255, e.g. -56 gives 200. Returns 0 if the guard value does not
   * match.
   */
  private static short getEntityFlags(byte b) {
    if (guardKey6 != GuardTable.values[6]) {
      return 0;
    }
    // Nếu số nhỏ hơn 0,
    // cộng để cho nó trở về dạng không âm
    if (b < 0) {
      return (short) (256 + b);
    }
    return (short) b;
  }

  /**
   * Moves playerIndex to the next unit in cellFlags order, wrapping to 0. It recurses past units
   * whose getEntityExtra is 0 or whose id is not in cellFlags, so at least one unit must qualify
   * or the recursion never ends. Unit 0 also opens message 278 on screen 7.
   */
  private static void advanceTarget() {
    // Nếu guardKey2 sai → dừng chức năng
    if (guardKey2 != GuardTable.values[2]) {
      return;
    }

    // Tăng chỉ số trỏ đến unit kế tiếp
    playerIndex++;

    // Quay vòng nếu vượt quá mảng
    if (playerIndex >= cellFlags.length) {
      playerIndex = 0;
    }

    // Lấy ID của unit hiện tại
    short unitId;

    // Nếu unit có cờ trạng thái (getEntityExtra != 0)
    // và tồn tại trong mảng → đây là unit hợp lệ
    if (getEntityExtra(unitId = (short) activeUnitIds[playerIndex]) != 0
      && containsByte((byte) unitId, cellFlags)) {

      // Đặc biệt: unit ID = 0 → xử lý màn riêng
      if (unitId == 0) {
        enterLevel((short) 278, (short) 0, true);
        nextScreen = 7;
        animFrames = wrapText(278, 176 - 3 * tileWidth);
        bonusTarget = 0;
      }

      // Gán tọa độ mục tiêu mới (theo hàng/cột)
      targetX = (short) (getEntityRow(unitId) * cellWidth2);
      targetY = (short) (getEntityCol(unitId) * cellHeight2);

      gameOver = false;
      return;
    }

    // Unit không hợp lệ → thử tiếp unit kế tiếp
    advanceTarget();
  }

  /**
   * Moves coinCount to the next goal with a positive count in goalPositions, wrapping at
   * animFrames2.length. Like advanceTarget, it needs at least one such goal or the recursion never
   * ends.
   */
  private static void advanceRoom() {
    if (guardKey5 != GuardTable.values[5]) {
      return;
    }

    // Tăng chỉ số đối tượng
    coinCount++;

    // Quay vòng nếu vượt quá
    if (coinCount >= animFrames2.length) {
      coinCount = 0;
    }

    // Nếu đối tượng hiện tại không được bật → thử tiếp
    if (goalPositions[coinCount * 2 + 1] <= 0) {
      advanceRoom();
      return;
    }

    // Goal indexes below getEntityWidth(currentLevel) belong to currentLevel, and the rest to
    // altLevel.
    lastCell = -1;

    // Xác định lớp active dựa vào index
    playerIndex = coinCount >= getEntityWidth(currentLevel)
      ? altLevel
      : currentLevel;

    // Lấy tọa độ đối tượng
    cursorX2 = cellPositions[coinCount * 2];
    cursorRow2 = cellPositions[coinCount * 2 + 1];

    // Convert tọa độ grid → pixel
    pixelX = (short) (cursorX2 * altGridCols);
    pixelY = (short) (cursorRow2 * altGridCols);
  }

}
