import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  static InputStream resourceStream;
  static int frameCount;
  static int[] rgbBuffer;
  static int[] rgbBackup;
  static byte[][] imageData;
  static Graphics graphics;
  static int tick;
  static int elapsed;
  static long lastTime;
  static byte[] keyState;
  static boolean paused2;
  static int queuedScreen = -1;
  static int queuedParam = -1;
  static int[] layerData;
  static int[] layerFlags;
  static int planetSpriteIndex;
  static Actor bgLayerA;
  static Actor bgLayerB;
  static int cameraX;
  static int cursorIndex;
  static int scrollY;
  static Image backBuffer;
  static int[][] levelGrid;
  static int levelWidth;
  static int[] rowOffsets;
  static int[] columnOffsets;
  static int levelHeight;
  static int viewX;
  static int viewY;
  static int viewWidth;
  static int viewHeight;
  static int scrollSpeed;
  static byte[] musicBuffer;
  static Actor[] enemies;
  static Actor[] altFrames;
  static boolean debugFlag;
  static int[] bonusTable;
  static Actor[] actorGroupsAlt;
  static int[] scores;
  static Actor[] pickups;
  static Actor[] obstacles;
  static Actor[] projectiles;
  static int hoverSlot;
  static byte[] titleText;
  static byte[] subtitleText;
  static int lives;
  static int[] packetBuf;
  static int packetId;
  static int countdown;
  static boolean fPlayfield;
  static int fadeAlpha;
  static int bottomBar;
  static Sprite2 cameraTarget;
  static Actor ally;
  static Actor activeEntity;
  static Sprite[] spriteSheets;
  static int[] bounds;
  static Sprite[] spriteSheets2;
  static int cursorX;
  static int worldIndex;
  static byte[][] bestTimes;
  static int bonus;
  static int comboIndex;
  static int comboTimer;
  static int aimX;
  static int aimY;
  static int nextPhase;
  static Sprite2 activeScreen;
  static Sprite2 lastScreen;
  static int dirtyFlags;
  static int focusSlot;
  static Sprite2 focusSprite;
  static int[] bubbleTimers;
  static int[] bubbleDurations;
  static int[] bubbleX;
  static int[] bubbleY;
  static int[] bubbleDriftX;
  static int[] bubbleDriftY;
  static int[] bubbleKind;
  static byte[][] bubbleData;
  static int[] bubbleLength;
  static int[] bubbleFlags;
  static int[] bubbleHeight;
  static int[] fxIds;
  static int[] itemRows;
  static int[] itemCols;
  static int[] itemTiles;
  static int[] itemIds2;
  static Sprite2[] cells;
  static int cursorIndex2;
  static int[][] menuItems;
  static int menuCount;
  static int[][] keyTable = {{404, 0}, {405, 2}, {407, 1}, {409, 4}, {411, 5}, {412, 6}, {406, 3}};
  static int bossDelay;
  static boolean[] flagsB;
  static boolean tutorialMode;
  static int dialogLine;
  static int dialogTextId;
  static int pauseTimer;

  /**
   * Result screen with a staged reveal. aimX is the number of rows shown (0..7). comboTimer counts
   * down each row's delay, in 12-bit fixed point (4096 = 1.0).
   */
  private static void drawProgress(int mode) {
    byte timePct = computeRating(cameraX, cursorIndex);
    if (mode == 0) {
      // When the target was missed, step 7 shows a two-way choice; preselect its first option.
      if (cameraX < cursorIndex)
        cursorIndex2 = 0;
      aimX = 0;
      comboTimer = 1 << 12;
      pauseIfPlaying(1);
      playTrack(16, 0, 1);
      // The best rating is only ever raised, never lowered.
      if (timePct > bestTimes[worldIndex][cursorX])
        bestTimes[worldIndex][cursorX] = (byte) timePct;
      aimY = -1;
    } else if (mode == 2) {
      dirtyFlags |= 3 | 8;
      paintScene();
      fillPixelBuffer(128);
      int y = calcYPos(128, false);
      drawHeaderBar(12, y, 152, 128);
      Sprite wnd = spriteSheets[0];
      wnd.palette = 0;
      int sgfy = y + 7;
      if (aimX >= 0)
        wnd.drawImage(graphics, titleText, 88, sgfy, 3);
      sgfy += 15;
      if (aimX >= 1)
        wnd.drawImage(graphics, subtitleText, 88, sgfy, 3);
      sgfy += 15;
      if (aimX >= 2) {
        wnd.drawImage(graphics, imageData[400], 15, sgfy, 6);
        drawNumber(2, 0, cursorIndex, 161, sgfy, 10, 393);
      }
      sgfy += 15;
      if (aimX >= 3) {
        wnd.drawImage(graphics, imageData[420], 15, sgfy, 6);
        int visTime = cameraX;
        // the value counts up while this row is being revealed
        if (aimX == 3) {
          // While this row is revealing, the value counts up with the elapsed fraction. For
          // example, cameraX 200 with comboTimer 1024 shows 200 * 3072 / 4096 = 150.
          visTime = visTime * ((1 << 12) - comboTimer) / (1 << 12);
        }
        drawNumber(2, 0, visTime, 161, sgfy, 10, 393);
      }
      sgfy += 22;
      if (aimX >= 4)
        drawCentered(cameraX >= cursorIndex ? 401 : 421, 88, sgfy, 3);
      sgfy += 22;
      if (aimX >= 5) {
        wnd.drawImage(graphics, imageData[419], 15, sgfy, 6);
        wnd.drawImage(graphics, imageData[604 + timePct], 161, sgfy, 10);
      }
      sgfy += 15;
      if (aimX >= 6) {
        int starSize = spriteSheets2[27].readCount(2) + 2;
        int starH = spriteSheets2[27].readSize(2);
        int fillStars = timePct;
        if (aimX == 6)
          fillStars -= comboTimer / 2867;
        if (fillStars != aimY) {
          aimY = fillStars;
        }
        int drawStars = 5;
        // Centres five stars on x = 88. starSize includes a 2 px gap, which is removed once for
        // the trailing star.
        int xStar = 88 - (drawStars * starSize - 2) / 2;
        int i = 0;
        for (; i < fillStars; i++, xStar += starSize) {
          // the star being counted in blinks
          if (i == fillStars - 1 && aimX == 6) {
            int z = 0;
            // Half of the 2867 period, so the newest star blinks once while it is being counted.
            if ((z = comboTimer % 2867) > 1433)
              spriteSheets2[27].drawTile(graphics, 1, xStar, sgfy - starH / 2,
                  0);
            else
              spriteSheets2[27].drawTile(graphics, 2, xStar, sgfy - starH / 2,
                  0);
          } else {
            spriteSheets2[27].drawTile(graphics, 2, xStar, sgfy - starH / 2, 0);
          }
        }
        for (; i < drawStars; i++, xStar += starSize)
          spriteSheets2[27].drawTile(graphics, 0, xStar, sgfy - starH / 2, 0);
      }
      sgfy += 15;
      if (aimX >= 7) {
        if (cameraX >= cursorIndex) {
          wnd.drawImage(graphics, imageData[399], 88, sgfy, 3);
          if (keyState[5] == 1) {
            if (bossDelay == 22) {
              changeScreen(62);
            } else {
              advanceStage();
            }
          }
        } else {
          advanceAnimation(elapsed);
          wnd.palette = cursorIndex2 == 0 ? 0 : 2;
          drawArrow(15, sgfy, 2);
          wnd.drawImage(graphics, imageData[402], 25, sgfy + 2, 6);
          wnd.palette = cursorIndex2 == 1 ? 0 : 2;
          drawArrow(161, sgfy, 3);
          wnd.drawImage(graphics, imageData[403], 146, sgfy + 2, 10);
          drawButtons(3, true);
          wnd.palette = 0;
          if (keyState[3] == 1 || keyState[4] == 1)
            cursorIndex2 = cursorIndex2 + 1 & 1;
          if (keyState[5] == 1 || keyState[13] == 1) {
            if (cursorIndex2 == 0) {
              resetLevel();
              reset();
              changeScreen(51);
            } else if (cursorIndex2 == 1) {
              setScreen(10, 11);
            }
          }
        }
      }
      if (comboTimer > 0) {
        comboTimer -= elapsed;
        // Key 5 skips the current delay. aimX stops at 7, where input takes over.
        if ((comboTimer <= 0 || keyState[5] == 1) && aimX < 7) {
          ++aimX;
          if (aimX == 6) {
            if (timePct > 0) {
              playTrack(18, 0, 1);
              // Step 6 lasts one star period per star earned. A zero rating still gets a short
              // 1433 pause so the empty row is seen.
              comboTimer = 2867 * timePct;
            } else {
              comboTimer = 1433;
            }
          } else {
            comboTimer = 1 << 12;
          }
          if (aimX == 4)
            playTrack(11, 0, 1);
        }
      }
    }
  }

  private static void drawBriefing(int mode) {
    if (mode == 2) {
      // Fewer than five bonus selects the 415/416 text pair, otherwise 417/418.
      boolean shield = bonus < 5;
      int yStart = calcYPos(128, false);
      Sprite wnd = spriteSheets[0];
      int y = yStart;
      dirtyFlags |= 3 | 8;
      paintScene();
      fillPixelBuffer(128);
      drawPixelBuffer(graphics);
      drawHeaderBar(15, yStart, 146, 128);
      y += 15;
      wnd.drawImage(graphics, titleText, 88, y, 3);
      y += 15;
      wnd.drawImage(graphics, subtitleText, 88, y, 3);
      y += 22;
      drawCentered(shield ? 415 : 417, 88, y, 3);
      y += 22;
      wnd.drawWrapped(graphics, imageData[shield ? 416 : 418], 88, y, 136, 17);
      wnd.drawImage(graphics, imageData[399], 88, yStart + 128 - 15, 3);
      if (keyState[5] == 1)
        advanceStage();
    }
  }

  private static void drawResults(int mode) {
    if (mode == 0)
      return;
    if (mode == 2) {
      Sprite wnd = spriteSheets[0];
      wnd.palette = 0;
      dirtyFlags |= 3 | 8;
      paintScene();
      fillPixelBuffer(128);
      wnd.drawImage(graphics, imageData[412], 88, 12 + 8, 3);
      drawHeaderBar(13, 24 + 16, 138 + 12, 127 + 24);
      Sprite planet = spriteSheets2[planetSpriteIndex];
      planet.computeBounds(bounds, 0, 0, 0, 0);
      // The planet is drawn half its bound height lower than the compass centre at (88, 90).
      planet.drawFrame(graphics, 0, 88, 90 + (bounds[3] - bounds[1] >> 1), 0);
      drawCompassSprites(88, 90);
      drawDiagonalSprites(88, 90);
      spriteSheets2[28].drawFrame(graphics, 71, 88, 165, 0);
      wnd.drawImage(graphics, imageData[413], 88, 180, 17);
      drawButtons(6, false);
      if (keyState[14] == 1)
        changeScreen(53);
    }
  }

  /**
   * Confirm dialog for the action chosen in the menu (comboIndex 1..3). Option 0 backs out to
   * screen 53; option 1 runs the action.
   */
  private static void drawOptions(int mode) {
    if (mode == 0) {
      cursorIndex2 = 0;
    } else if (mode == 2) {
      advanceAnimation(elapsed);
      dirtyFlags |= 3 | 8;
      paintScene();
      fillPixelBuffer(128);
      if (paused2)
        cursorIndex2 = 0;
      int labelId = -1;
      switch (comboIndex) {
        case 1:
          labelId = 610;
          break;
        case 2:
          labelId = 611;
          break;
        case 3:
          labelId = 612;
          break;
        default:
          break;
      }
      Sprite wnd;
      short sep = (wnd = spriteSheets[0]).lineMetrics[2];
      int hSep;
      int hTitle = wnd.measure(imageData[labelId], 146);
      int hText = sep;
      int hTotal = hTitle + 20 + hText + (sep >> 1);
      hTotal += 10;
      int yMin = calcYPos(hTotal, false);
      int y = yMin;
      drawHeaderBar(15, y, 146, hTotal);
      wnd.palette = 0;
      wnd.drawWrapped(graphics, imageData[labelId], 88, y, 146, 17);
      y += hTitle + 20;
      int dec = 0;
      if (cursorIndex2 == 0)
        wnd.palette = 0;
      else
        wnd.palette = 1;
      wnd.drawImage(graphics, imageData[425], 88, y, 3);
      if (cursorIndex2 == 0) {
        // Sprite.lastWidth must be read right after the drawImage that set it. Later draws
        // overwrite it.
        hSep = Sprite.lastWidth;
        yMin = y;
        dec = hSep >> 1;
      }
      y += sep + 10;
      if (cursorIndex2 == 1)
        wnd.palette = 0;
      else
        wnd.palette = 1;
      wnd.drawImage(graphics, imageData[424], 88, y, 3);
      if (cursorIndex2 == 1) {
        hSep = Sprite.lastWidth;
        yMin = y;
        dec = hSep >> 1;
      }
      // The arrows sit 10 px outside the selected label's edges.
      drawArrow(88 - dec - 10, yMin - 2, 3);
      drawArrow(88 + dec + 10, yMin - 2, 2);
      drawButtons(5, true);
      if (keyState[1] == 1 || keyState[2] == 1) {
        playTrack(1, 0, 1);
        if (cursorIndex2 == 0)
          cursorIndex2 = 1;
        else
          cursorIndex2 = 0;
      }
      if (keyState[13] == 1 || keyState[5] == 1) {
        playTrack(2, 0, 1);
        if (cursorIndex2 == 0) {
          changeScreen(53);
          return;
        }
        switch (comboIndex) {
          case 1:
            resetLevel();
            reset();
            changeScreen(51);
            return;

          case 2:
            setScreen(10, 11);
            return;

          case 3:
            changeScreen(0);
            return;
        }
      }
    }
  }

  private static void drawMenu(int mode) {
    if (mode == 0) {
      // Each keyTable row is {text image id, action code}. Codes 4 and 5 are toggles whose label
      // follows flagsB.
      menuItems = keyTable;
      menuCount = menuItems.length;
      cursorIndex2 = 0;
      suspendAllTracks();
      return;
    }
    if (mode == 2) {
      Sprite wnd = spriteSheets[0];
      int selVal = -1;
      advanceAnimation(elapsed);
      dirtyFlags |= 3 | 8;
      paintScene();
      fillPixelBuffer(128);
      if (keyState[5] == 1 || keyState[13] == 1)
        selVal = menuItems[cursorIndex2][1];
      if (selVal >= 0)
        switch (selVal) {
          case 0:
            dirtyFlags |= 3 | 8;
            resumeMusic();
            changeScreen(nextPhase);
            break;

          case 1:
            comboIndex = 1;
            changeScreen(59);
            break;

          case 2:
            comboIndex = 2;
            changeScreen(59);
            break;

          case 3:
            comboIndex = 3;
            changeScreen(59);
            break;

          case 5:
            toggleSlot(0);
            break;

          case 4:
            toggleSlot(1);
            break;

          case 6:
            changeScreen(61);
            break;
        }
      if (selVal >= 0) {
        playTrack(2, 0, 1);
      }
      if (keyState[2] == 1) {
        playTrack(1, 0, 1);
        // Cursor wraps in both directions over menuCount entries.
        cursorIndex2 = (cursorIndex2 + 1) % menuCount;
      }
      if (keyState[1] == 1) {
        playTrack(1, 0, 1);
        if (--cursorIndex2 < 0)
          cursorIndex2 += menuCount;
      }
      wnd.palette = 0;
      int hSep = wnd.lineMetrics[2];
      hSep += 10;
      int hTotal = menuCount * hSep - 10;
      // The shift binds after the subtraction: (208 - hTotal) / 2 centres the list on the 208 px
      // screen height.
      int y = 132 + 76 - hTotal >> 1;
      drawHeaderBar(13, y + 16, 150,
          hTotal + 10 + 12 - 20);
      drawButtons(3, true);
      for (int i = 0; i < menuItems.length; i++) {
        int r = menuItems[i][1];
        int ti = menuItems[i][0];
        // the two toggle entries show their current state
        if (r == 5) {
          if (flagsB[0]) {
            ti = 411;
          } else {
            ti = 410;
          }
        } else if (r == 4) {
          if (flagsB[1]) {
            ti = 409;
          } else {
            ti = 408;
          }
        }
        if (i == cursorIndex2)
          wnd.palette = 0;
        else
          wnd.palette = 1;
        wnd.drawImage(graphics, imageData[ti], 88, y + 17, 3);
        if (i == cursorIndex2) {
          drawArrow(88 - (Sprite.lastWidth >> 1) - 10, y - 2 + 17 + 1, 3);
          drawArrow(88 + (Sprite.lastWidth >> 1) + 10, y - 2 + 17 + 1, 2);
        }
        y += hSep;
      }
    }
  }

  private static void drawPlayfield(int mode) {
    if (mode == 0) {
      debugFlag = !tutorialMode;
    } else if (mode == 2) {
      if (keyState[13] == 1) {
        nextPhase = 50;
        changeScreen(53);
      }
      if (tickSequence(0)) {
        // Sequence 0 sets the time to the target value and sequence 2 to zero. Either one starts
        // the 8192 linger (2.0 in fixed point).
        cameraX = cursorIndex;
        hoverSlot = 8192;
      }
      if (tickSequence(2)) {
        cameraX = 0;
        hoverSlot = 8192;
      }
      updateStepTimer(elapsed);
      advanceSequence(0);
      advanceSequence(1);
      advanceSequence(10);
      updateFrame(elapsed);
      paintScene();
      drawFooter(graphics);
      if (tutorialMode && pauseTimer > 0) {
        int x;
        int y;
        int[] box = bgLayerA.sprites[0].getBox();
        x = box[0] + (box[2] - box[0] >> 1);
        y = box[1] + (box[3] - box[1] >> 1) + 12;
        // Above 8192 the compass sprites are shown; at or below it, the diagonal ones.
        if (pauseTimer > 8192) {
          drawCompassSprites(x, y);
        } else {
          drawDiagonalSprites(x, y);
        }
      }
    }
  }

  private static void updateIntro(int mode) {
    if (mode == 0) {
      // 16384 is 4.0 in 12-bit fixed point, the time the intro lingers after its animation
      // finishes.
      hoverSlot = 1 << 14;
      // Track and animation 9/26 are used when cameraX reaches cursorIndex, otherwise 10/27.
      // Particles below also run only in the first case.
      int typ = cameraX >= cursorIndex ? 9
          : 10;
      playTrack(typ, 1, 1);
      bgLayerA.sprites[0].setAnim(typ == 9 ? 26 : 27, 1);
      Actor.selectedIndex = -1;
      Actor.highlightIndex = -1;
      initSpawner(0, 176, 31, 132 + 76);
      return;
    }
    if (mode == 2) {
      Sprite2 text = bgLayerA.sprites[0];
      if (text.finished) {
        hoverSlot -= elapsed;
      } else {
        text.update(elapsed);
      }
      if (text.finished && hoverSlot <= 0
          || keyState[5] == 1 || keyState[5] == 1)
        setScreen(54, 52);
      paintScene();
      if (cameraX >= cursorIndex) {
        updateParticles(elapsed);
        drawParticles();
      }
    }
  }

  /**
   * packetId starts at -1 so the first fetch's pre-increment lands on packet 0. fPlayfield is set
   * so that fetch happens on the very next frame.
   */
  private static void resetScript() {
    packetId = -1;
    countdown = 0;
    fPlayfield = true;
    fadeAlpha = 0;
    bottomBar = 0;
  }

  /**
   * Plays the packet script, one packet at a time. packetBuf holds four ints per packet, indexed
   * by packetId << 2: type, subject, then two parameters. lives is the packet count. fPlayfield
   * set means fetch the next packet this frame.
   */
  private static void runScript(int mode) {
    if (mode == 2) {
      int id = -1;
      int buttonMode = -1;
      if (fPlayfield) {
        ++packetId;
        if (packetId < lives) {
          id = packetBuf[(packetId << 2) + 0];
          int subject = packetBuf[(packetId << 2) + 1];
          if (id == 0) {
            Sprite2 obj = null;
            int prio = packetBuf[(packetId << 2) + 3];
            switch (subject) {
              default:
                break;
              case 0:
                obj = bgLayerA.sprites[0];
                break;

              case 1:
                obj = pickups[0].sprites[0];
                break;

              case 2:
                if (ally != null)
                  obj = ally.sprites[0];
                break;

              case 3:
                if (activeEntity != null)
                  obj = activeEntity.sprites[0];
                break;

              case 4:
                for (int i = 0; i < actorGroupsAlt.length; i++) {
                  obj = actorGroupsAlt[i].sprites[0];
                  if (obj.sheet == spriteSheets2[68]) {
                    break;
                  }
                }
                break;
            }
            // A missing ally or entity, or an unknown subject, falls back to the bgLayerA sprite,
            // so cameraTarget is never null when the bubble is drawn.
            if (obj == null) {
              obj = bgLayerA.sprites[0];
            }
            cameraTarget = obj;
            // Multiply before dividing so integer division keeps the fraction: prio 3 gives 4096 *
            // 1500 / 1000 = 6144, i.e. 1.5 in 12-bit fixed point.
            countdown = (1 << 12) * (prio * 500) / 1000;
          } else if (id == 2) {
            int bubbleID = packetBuf[(packetId << 2) + 2];
            // 34816 is 8.5 in 12-bit fixed point. The bar waits above 18432, slides in between
            // 18432 and 16384, stays up below that, and turns interactive at zero.
            countdown = 34816;
            dialogTextId = 430;
            dialogLine = 0;
            setFocus(bubbleID, bgLayerA.sprites[0]);
          } else if (id == 4) {
            countdown = (1 << 12) * 1 / 2;
          } else if (id == 5) {
            countdown = (1 << 12) * 1 / 2;
          }
        } else {
          fadeAlpha = 0;
          bottomBar = 0;
          changeScreen(50);
          focusSlot = -1;
        }
        fPlayfield = false;
      } else
        id = packetBuf[(packetId << 2) + 0];
      if (id == 2) {
        if (countdown > 0)
          countdown -= elapsed;
        if (countdown <= 0) {
          bgLayerA.advance(elapsed, false);
          bgLayerA.stop();
          int val;
          if (Actor.selectedIndex >= 0)
            if ((val = musicBuffer[Actor.selectedIndex]) != 5) {
              Actor.selectedIndex = -1;
              Actor.highlightIndex = -1;
            }
          updateAll(elapsed);
        }
        if (keyState[13] == 1) {
          // Skipping jumps packetId to the count, so the next fetch takes the end-of-script
          // branch.
          packetId = lives;
          fPlayfield = true;
          id = -1;
        }
        buttonMode = 9;
      } else if (id == 0) {
        countdown -= elapsed;
        if (countdown <= 0 || keyState[5] == 1 || keyState[13] == 1) {
          fPlayfield = true;
          if (keyState[13] == 1) {
            packetId = lives;
            id = -1;
          }
          // In tutorial mode, once past the first packet and while bonusTable[0] is still -1,
          // entry 0 is queued and all ten altFrames are reset to state 0.
          if (tutorialMode && packetId >= 1 && bonusTable[0] == -1) {
            tryAddToQueue(0, true);
            for (int i = 0; i < 10; i++) {
              altFrames[i].setState(0);
            }
          }
        }
        buttonMode = 7;
      } else if (id == 4) {
        countdown -= elapsed;
        if (countdown <= 0) {
          countdown = 0;
          fPlayfield = true;
        }
        // Fade-in over 2048 units: countdown 2048 gives alpha 0, countdown 0 gives 4096. The bars
        // grow from 0 to 31 px (31 * 4096 >> 12).
        int alpha = (1 << 12) - (countdown << 12) / (1024 * 2);

        fadeAlpha = 31 * alpha >> 12;
        bottomBar = 31 * alpha >> 12;
      } else if (id == 5) {
        countdown -= elapsed;
        if (countdown <= 0) {
          fPlayfield = true;
          countdown = 0;
        }
        // Mirror of the fade-in: the bars shrink from 31 px back to 0 as countdown runs out.
        int alpha = (countdown << 12) / (1024 * 2);

        fadeAlpha = 31 * alpha >> 12;
        bottomBar = 31 * alpha >> 12;
      } else if (id == 3) {
        // Step length for this frame in 12-bit fixed point, proportional to elapsed.
        int dist = 49920 * elapsed >> 12;
        int atx = packetBuf[(packetId << 2) + 2];
        int aty = packetBuf[(packetId << 2) + 3];

        // Packet coordinates are divided by 8 while being converted to 12-bit fixed point, then
        // made relative to the layer position.
        atx = (atx << 12) / 8;
        aty = (aty << 12) / 8;
        atx -= bgLayerA.posX;
        aty -= bgLayerA.posY;
        int len;
        // The sinFixed result on the squared offset is used as the remaining distance. Within one
        // step the layer snaps onto the target and stops, so it never overshoots.
        if ((len = sinFixed((atx * atx >> 12) + (aty * aty >> 12))) <= dist) {
          bgLayerA.posX += atx;
          bgLayerA.posY += aty;
          fPlayfield = true;
          Actor.moveSpeed = 0;
        } else {
          // Normalise to a 12-bit unit vector, then move by dist along it. The direction and speed
          // are also published to Actor.
          atx = (atx << 12) / len;
          aty = (aty << 12) / len;
          bgLayerA.posX += atx * dist >> 12;
          bgLayerA.posY += aty * dist >> 12;
          Actor.moveDirX = atx;
          Actor.moveDirY = aty;
          Actor.moveSpeed = dist;
        }
        bgLayerA.move(elapsed);
      } else if (id == 1) {
        countdown -= elapsed;
        if (countdown <= 0) {
          fPlayfield = true;
        }
      }
      dirtyFlags |= 3 | 8;
      paintScene();
      graphics.setColor(0);
      if (fadeAlpha > 0)
        graphics.fillRect(0, 0, 176, fadeAlpha);
      if (bottomBar > 0)
        graphics.fillRect(0, 208 - bottomBar, 176, bottomBar);
      if (id == 0) {
        int x;
        int y;
        int[] box = cameraTarget.getBox();
        x = box[0] + (box[2] - box[0] >> 1);
        y = box[1];
        // The bubble is anchored at the top centre of the target's box. Its text image id is the
        // packet's third field.
        drawBubble(imageData[packetBuf[(packetId << 2) + 2]], x, y, false, true);
      } else if (id == 2) {
        if (countdown <= 0) {
          focusSlot = -1;
          if (keyState[5] == 1) {
            if (Actor.selectedIndex >= 0) {
              bgLayerA.select(Actor.selectedIndex);
            }
          }
        } else if (countdown < 1024 * 16) {
          if (keyState[5] == 1 || keyState[5] == 1)
            countdown = 0;
          fillPixelBuffer(128);
          drawPhaseBar(88);
        } else if (countdown < 1024 * 18) {
          if (keyState[5] == 1 || keyState[5] == 1)
            countdown = 0;
          // Maps countdown 18432..16384 to alpha 0..4096, which drives both the dim amount
          // (0..128) and the bar's slide from x -75 to 88.
          int alpha = (1 << 12) - (countdown - 1024 * 16 << 12) / (1024 * 2);
          int amt = alpha * 128 >> 12;
          fillPixelBuffer(amt);
          int vx = 163 * alpha >> 12;
          drawPhaseBar(vx - 75);
          focusSlot = -1;
        } else {
          if (keyState[5] == 1 || keyState[5] == 1)
            countdown = 1024 * 18;
        }
      }
      if (buttonMode >= 0)
        drawButtons(buttonMode, true);
    }
  }

  /**
   * Six bubble slots and twelve cells. freeBuffers nulls all of these, so this must run again
   * before any bubble or cell is used.
   */
  private static void allocBuffers() {
    activeScreen = new Sprite2();
    activeScreen.sheet = spriteSheets2[28];
    lastScreen = new Sprite2();
    lastScreen.sheet = spriteSheets2[28];
    bubbleTimers = new int[6];
    bubbleDurations = new int[6];
    bubbleX = new int[6];
    bubbleY = new int[6];
    bubbleDriftX = new int[6];
    bubbleDriftY = new int[6];
    bubbleKind = new int[6];
    bubbleData = new byte[6][10];
    bubbleLength = new int[6];
    bubbleFlags = new int[6];
    bubbleHeight = new int[6];
    fxIds = new int[6];
    itemRows = new int[6];
    itemCols = new int[6];
    itemTiles = new int[6];
    itemIds2 = new int[6];
    cells = new Sprite2[12];
    for (int i = 0; i < 12; i++) {
      cells[i] = new Sprite2();
    }
  }

  private static void freeBuffers() {
    activeScreen = null;
    lastScreen = null;
    bubbleTimers = null;
    bubbleDurations = null;
    bubbleX = null;
    bubbleY = null;
    bubbleDriftX = null;
    bubbleDriftY = null;
    bubbleKind = null;
    bubbleData = (byte[][]) null;
    bubbleLength = null;
    bubbleFlags = null;
    bubbleHeight = null;
    fxIds = null;
    itemRows = null;
    itemCols = null;
    itemTiles = null;
    itemIds2 = null;
    cells = null;
    focusSprite = null;
  }

}
