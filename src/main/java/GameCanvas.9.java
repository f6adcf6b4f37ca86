import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screens are driven by update methods that take a phase. Phase 0 resets the screen's state once
 * on entry, and phase 2 handles keys and draws every frame. Other phase values do nothing in these
 * methods.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int mode;
    static int[] modeData;
    static byte[][] texts;
    static Graphics gfx;
    static int tick;
    static int frameTime;
    static long clock;
    static byte[] keys;
    static boolean[] keysHeld;
    static boolean paused;
    static boolean repaintNeeded;
    static int state = -1;
    static int previousState = -1;
    static int pendingState = -1;
    static int[] tempValues;
    static int[] tempIndices;
    static int loadProgress;
    static int frameCount;
    static Image backBuffer;
    static int[][] tileMap;
    static int viewX;
    static int viewY;
    static int viewMode;
    static int[][] mapLayers;
    static int mapWidth;
    static int[] objectX;
    static int[] objectY;
    static int score;
    static int lives;
    static int timer;
    static int bonus;
    static int[] itemCounts;
    static boolean[] itemFlags;
    static boolean musicOn;
    static Sprite[] fonts;
    static int[] bounds;
    static Sprite[] sprites;
    static Sprite[] images;
    static int variant;
    static int stage;
    static int world;
    static boolean stageStarted;
    static int markerX;
    static int markerY;
    static boolean[] unlocks = new boolean[3];
    static int cursor;
    static int[][] menuItems;
    static int[][][] stageData;
    static boolean bonusTaken;
    static int cycle3 = 0;
    static int cycle4 = 0;
    static int cycle8 = 0;
    // Pause menu entries: {text index, action}
    static int[][] pauseMenu = {{10, 13}, {9, 23}, {7, 14}, {12, 24}, {11, 25}, {8, 15}};
    static int[][] pauseMenuAtStart = {{6, 20}, {7, 14}, {12, 24}, {11, 25}, {8, 15}};
    static int[][] pauseMenuExtra = {{10, 13}, {9, 23}, {13, 38}, {7, 14}, {12, 24}, {11, 25}, {8, 15}};
    static int[][] pauseMenuExtraAtStart = {{6, 20}, {13, 38}, {7, 14}, {12, 24}, {11, 25}, {8, 15}};
    // Options menu entries: {text index, option id}
    static int[][] optionsMenu = {{17, 1}, {15, 0}};
    static int[][] optionsMenuFull = {{17, 1}, {15, 0}, {18, 2}, {19, 3}};
    public static Sprite logo;
    static int[] shadeBuffer = null;
    static int creditsOffset;
    static int creditsText;
    static boolean[] soundSettings;
    static boolean extraMenuItem;

    /**
     * Frames of sprites[61] drawn at the same point are layered, so pages 1 to 3 add overlay 13
     * plus 14, 15 or 16 on top of the variant's base frame. Variants other than 0 and 1 fall back
     * to frame 0. Pages without a case draw no text because textIndex stays -1.
     */
    private static void drawIntroPage(int page) {
        int textIndex = -1;
        drawBar(0, 26, 176);
        gfx.setColor(2560777);
        gfx.fillRect(0, 42, 176, 89);
        gfx.setColor(4987412);
        gfx.fillRect(22, 47, 132, 69);
        gfx.setColor(10172198);
        gfx.drawRect(22, 47, 132, 69);
        int leftFrame = 0;
        int rightFrame = 0;
        if (variant == 0) {
            leftFrame = 11;
            rightFrame = 22;
        } else if (variant == 1) {
            leftFrame = 12;
            rightFrame = 23;
        }
        switch (page) {
            case 0:
                sprites[61].drawFrame(gfx, leftFrame, 35, 114, 0);
                textIndex = 237;
                break;
            case 1:
                sprites[61].drawFrame(gfx, leftFrame, 35, 114, 0);
                sprites[61].drawFrame(gfx, 13, 35, 114, 0);
                sprites[61].drawFrame(gfx, 14, 35, 114, 0);
                textIndex = 238;
                break;
            case 2:
                sprites[61].drawFrame(gfx, leftFrame, 35, 114, 0);
                sprites[61].drawFrame(gfx, 13, 35, 114, 0);
                sprites[61].drawFrame(gfx, 15, 35, 114, 0);
                textIndex = 239;
                break;
            case 3:
                sprites[61].drawFrame(gfx, leftFrame, 35, 114, 0);
                sprites[61].drawFrame(gfx, 13, 35, 114, 0);
                sprites[61].drawFrame(gfx, 16, 35, 114, 0);
                textIndex = 240;
                break;
            case 4:
                sprites[61].drawFrame(gfx, leftFrame, 35, 114, 0);
                textIndex = 241;
                break;
            case 5:
                sprites[61].drawFrame(gfx, leftFrame, 35, 114, 0);
                textIndex = 242;
                break;
            case 10:
                drawCaption(290, 88, 20, 3);
                textIndex = 243;
                sprites[playerSprite()].drawFrame(gfx, 0, 35, 114, 0);
                sprites[61].drawFrame(gfx, 20, 22, 114, 0);
                break;
            case 11:
                drawCaption(290, 88, 20, 3);
                textIndex = 244;
                sprites[61].drawFrame(gfx, rightFrame, 144, 114, 0);
                break;
            case 12:
                drawCaption(290, 88, 20, 3);
                textIndex = 245;
                sprites[61].drawFrame(gfx, rightFrame, 144, 114, 0);
                sprites[61].drawFrame(gfx, 21, 22, 114, 0);
                break;
            default:
                break;
        }
        drawBar(0, 126, 176);
        drawFrameBox(gfx, 45, 88, 134, 3);
        Sprite font = fonts[0];
        if (textIndex >= 0) {
            font.drawWrapped(gfx, texts[textIndex], 88, 155, 152, 17);
        }
    }

    /**
     * Two-entry prompt: cursor 0 clears both sound settings, and cursor 1 keeps them and plays the
     * confirm sound. Either choice moves on through setState(7, 26).
     */
    private static void updateSoundPrompt(int phase) {
        if (phase == 0) {
            cursor = 0;
            return;
        }
        if (phase == 2) {
            int selectedWidth = 0;
            int selectedY = 0;
            Sprite font = fonts[0];
            // Up and down both just flip between the two entries, so no wrap logic is needed.
            if (keys[1] == 1 || keys[2] == 1) {
                if (cursor == 0) {
                    cursor = 1;
                } else {
                    cursor = 0;
                }
            }
            if (keys[5] == 1 || keys[13] == 1) {
                if (cursor == 1) {
                    playSound(2, 0, 1);
                } else {
                    for (int k = 0; k < 2; k++) {
                        soundSettings[k] = false;
                    }
                }
                setState(7, 26);
            }
            updateBackground(frameTime);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 208);
            font.drawString(gfx, texts[2], 88, 64, 3);
            font.palette = cursor == 0 ? 0 : 1;
            font.drawString(gfx, texts[4], 88, 94, 3);
            // Sprite.textWidth is read right after the highlighted entry is drawn; reading it
            // after the other drawString would size the arrows to the wrong entry.
            if (cursor == 0) {
                selectedWidth = Sprite.textWidth;
                selectedY = 94;
            }
            font.palette = cursor == 1 ? 0 : 1;
            font.drawString(gfx, texts[3], 88, 114, 3);
            if (cursor == 1) {
                selectedWidth = Sprite.textWidth;
                selectedY = 114;
            }
            // The arrows sit 10 pixels outside each end of the highlighted text; a 60-pixel entry
            // puts them at x 48 and 128.
            drawArrow(88 - (selectedWidth >> 1) - 10, selectedY - 2, 3);
            drawArrow(88 + (selectedWidth >> 1) + 10, selectedY - 2, 2);
            drawSoftKey(2, true);
        }
    }

    /**
     * Any exception is swallowed. If it happens before logo is assigned, logo stays null and the
     * null checks in the splash and pause screens retry the load on the next frame.
     */
    private static void loadLogo() {
        try {
            openArchive("image");
            loadImage(47);
            closeArchive();
            logo = images[47];
            logo.setup(0, 0, -1, -1);
            logo.build();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws images[47] directly, so it depends on loadLogo having filled that slot, not on the
     * logo field.
     */
    private static void drawLogo(int x, int y) {
        drawImage(gfx, 47, x, y, 3, 0);
    }

    private static void updateSplash(int phase) {
        if (phase == 0) {
            playSound(0, 1, 1);
            return;
        }
        if (phase == 2) {
            Sprite font = fonts[0];
            if (logo == null) {
                loadLogo();
            }
            drawLogo(88, 104);
            // Blink the prompt text
            if ((clock & 0xfffL) < 2048L) {
                font.drawString(gfx, texts[1], 88, 156, 33);
            }
            if (anyKeyPressed()) {
                playSound(2, 0, 1);
                changeState(11);
            }
        }
    }

    /**
     * The shade strip is built from the width and color of the first call after shadeBuffer is
     * cleared, then reused. A caller with a different width or color has to set shadeBuffer to
     * null first, as updatePauseMenu does on entry.
     */
    private static void drawShadedBox(Graphics g, int x, int y, int width, int height, int color) {
        // The buffer holds two rows of the fill color and is built once
        if (shadeBuffer == null) {
            shadeBuffer = new int[width * 2];
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < width; col++) {
                    shadeBuffer[row * width + col] = color;
                }
            }
        }
        // Rows are drawn two at a time, so an odd height would overrun by one row; the clip keeps
        // that row inside the box.
        g.setClip(x, y, width, height);
        for (int offset = 0; offset < height; offset += 2) {
            // processAlpha is true, so the top byte of the ARGB color is honored and the box
            // blends over what is already drawn.
            g.drawRGB(shadeBuffer, 0, width, x, y + offset, width, 2, true);
        }
        // One-pixel lines mark the top and bottom edges of the box.
        g.setColor(13434828);
        g.fillRect(x, y, width, 1);
        g.fillRect(x, y + height - 1, width, 1);
        // Restores the full 176x208 clip for later drawing.
        g.setClip(0, 0, 176, 208);
    }

    private static void updatePauseMenu(int phase) {
        if (phase == 0) {
            // Cleared so drawShadedBox rebuilds its strip for this screen's box.
            shadeBuffer = null;
            cursor = 0;
            // Before any stage has started in world 0, stage 0, the variants with {6, 20} first
            // replace the entries {10, 13} and {9, 23}.
            int atStart = !stageStarted && world == 0 && stage == 0 ? 1 : 0;
            if (extraMenuItem) {
                menuItems = atStart != 0 ? pauseMenuExtraAtStart : pauseMenuExtra;
            } else {
                menuItems = atStart != 0 ? pauseMenuAtStart : pauseMenu;
            }
            // Returning from states 26, 14, 15, 24 or 25, or opening while paused, skips the open
            // sound.
            if (previousState != 26 && previousState != 14 && previousState != 15 && previousState != 25 && previousState != 24 && !paused) {
                playSound(0, 1, 1);
                return;
            }
        } else if (phase == 2) {
            if (softKeyPressed(1)) {
                playSound(2, 0, 1);
                markerX = 1000000;
                markerY = 1000000;
            }
            updateBackground(frameTime);
            int selection;
            if ((selection = menuSelection()) >= 0) {
                if (selection == 25) {
                    setState(selection, 11);
                } else {
                    changeState(selection);
                }
            }
            if (logo == null) {
                loadLogo();
            }
            drawLogo(88, 104);
            drawShadedBox(gfx, 0, 74, 176, 116, -1727055098);
            drawMenu(139, 2);
            drawSoftKey(2, true);
        }
    }

    private static void updateOptions(int phase) {
        if (phase == 0) {
            // The two extra entries, which open states 18 and 19, only appear once unlocks[1] is
            // set.
            if (unlocks[1]) {
                menuItems = optionsMenuFull;
            } else {
                menuItems = optionsMenu;
            }
            cursor = 0;
            return;
        }
        if (phase == 2) {
            // Down and up wrap around the list, so cursor always stays a valid index into
            // menuItems.
            if (keys[2] == 1) {
                playSound(1, 0, 1);
                cursor++;
                if (cursor >= menuItems.length) {
                    cursor = 0;
                }
            }
            if (keys[1] == 1) {
                playSound(1, 0, 1);
                cursor--;
                if (cursor < 0) {
                    cursor = menuItems.length - 1;
                }
            }
            if (keys[5] == 1 || keys[13] == 1) {
                // Option id 0 toggles setting 1 and id 1 toggles setting 0. The labels below read
                // soundSettings with the same crossed indices, so change both together.
                switch (menuItems[cursor][1]) {
                    case 0:
                        toggleSetting(1);
                        break;
                    case 1:
                        toggleSetting(0);
                        break;
                    case 2:
                        changeState(18);
                        break;
                    case 3:
                        changeState(19);
                        break;
                    default:
                        break;
                }
                playSound(2, 0, 1);
            }
            if (keys[14] == 1) {
                changeState(11);
            }
            Sprite font;
            int lineStep;
            // Center the entries vertically below the header
            int y = 208 - ((lineStep = (font = fonts[0]).metrics[2] + 10) * menuItems.length - 10) + 40 >> 1;
            drawBackdrop();
            drawBar(0, 40, 176);
            gfx.setColor(2560777);
            gfx.fillRect(0, 57, 176, 151);
            fonts[1].drawString(gfx, texts[7], 88, 20, 3);
            font.palette = 0;
            updateBackground(frameTime);
            for (int item = 0; item < menuItems.length; item++) {
                int textIndex;
                if (menuItems[item][1] == 0) {
                    if (soundSettings[1]) {
                        textIndex = 15;
                    } else {
                        textIndex = 14;
                    }
                } else if (menuItems[item][1] == 1) {
                    if (soundSettings[0]) {
                        textIndex = 17;
                    } else {
                        textIndex = 16;
                    }
                } else {
                    textIndex = menuItems[item][0];
                }
                if (item == cursor) {
                    font.palette = 0;
                } else {
                    font.palette = 1;
                }
                font.drawString(gfx, texts[textIndex], 88, y, 3);
                if (item == cursor) {
                    drawArrow(88 - (Sprite.textWidth >> 1) - 10, y - 2 + 1, 3);
                    drawArrow(88 + (Sprite.textWidth >> 1) + 10, y - 2 + 1, 2);
                }
                y += lineStep;
            }
            drawSoftKey(1, false);
            drawSoftKey(2, true);
        }
    }

    /**
     * Credits show texts 291 to 321 in order, split into lines at byte 10, and scroll up through
     * the window from y 40 to 168.
     */
    private static void updateCredits(int phase) {
        if (phase == 0) {
            creditsOffset = 0;
            creditsText = 291;
            return;
        }
        if (phase == 2) {
            Sprite font = fonts[0];
            // Scroll position in 20.12 fixed point
            creditsOffset += frameTime * 81920 >> 12;
            int y = 168 - (creditsOffset >> 12);
            int textIndex = creditsText;
            int lineHeight = font.metrics[2] + font.metrics[3];
            // The credits end on the back key, or once text 321 is the first one drawn and its top
            // has left the screen.
            if (keys[14] == 1 || textIndex == 321 && y < 0) {
                endCredits();
            }
            setClip(gfx, 0, 0, 176, 208);
            drawBackdrop();
            drawSoftKey(1, false);
            drawBar(0, 23, 176);
            drawBar(0, 168, 176);
            setClip(gfx, 0, 40, 176, 128);
            gfx.setColor(0);
            gfx.fillRect(0, 40, 176, 128);
            byte[] text = texts[textIndex];
            int lineStart = 0;
            while (y < 168) {
                int lineEnd;
                // Scans to the next newline or the end of the text; the bytes in between become
                // the range drawString shows.
                for (lineEnd = lineStart; lineEnd < text.length && text[lineEnd] != 10; lineEnd++) {}
                Sprite.textStart = lineStart;
                Sprite.textEnd = lineEnd;
                font.drawString(gfx, text, 88, y, 17);
                y += lineHeight;
                if (lineEnd >= text.length) {
                    // Set to -1 so lineStart becomes 0 for the next text.
                    lineEnd = -1;
                    // After text 321 nothing more is drawn this frame.
                    if (++textIndex > 321) {
                        break;
                    }
                    // Drop texts that have scrolled out above the view
                    if (y < 40) {
                        creditsText = textIndex;
                        // Rebases the offset so the next text keeps this same y next frame, since
                        // 168 - (offset >> 12) gives back y. The fractional bits are dropped.
                        creditsOffset = 168 - y << 12;
                    }
                    text = texts[textIndex];
                }
                lineStart = lineEnd + 1;
            }
            // Resets the range so later drawString calls are not limited to the last credit line.
            Sprite.textStart = -1;
            Sprite.textEnd = -1;
            setClip(gfx, 0, 0, 176, 208);
            return;
        }
    }

    /**
     * Eleven pages, changed with keys 3 and 4 and wrapping at both ends. Keys 1 and 2 step three
     * sub-page counters together, each wrapping at its own length (3, 4 and 8), and any page
     * change resets all of them.
     */
    private static void updateHelp(int phase) {
        if (phase == 0) {
            cursor = 0;
            cycle3 = 0;
            cycle3 = 0;
            cycle4 = 0;
            cycle8 = 0;
            return;
        }
        if (phase == 2) {
            Sprite font = fonts[0];
            Sprite titleFont = fonts[1];
            int unusedValue = 0;
            if (keys[14] == 1) {
                changeState(11);
            }
            if (keys[3] == 1) {
                playSound(1, 0, 1);
                cursor--;
                if (cursor < 0) {
                    cursor += 11;
                }
                cycle3 = 0;
                cycle4 = 0;
                cycle8 = 0;
            }
            if (keys[4] == 1) {
                playSound(1, 0, 1);
                cursor++;
                if (cursor >= 11) {
                    cursor -= 11;
                }
                cycle3 = 0;
                cycle4 = 0;
                cycle8 = 0;
            }
            if (keys[2] == 1) {
                playSound(1, 0, 1);
                cycle3++;
                if (cycle3 >= 3) {
                    cycle3 = 0;
                }
                cycle4++;
                if (cycle4 >= 4) {
                    cycle4 = 0;
                }
                cycle8++;
                if (cycle8 >= 8) {
                    cycle8 = 0;
                }
            }
            if (keys[1] == 1) {
                playSound(1, 0, 1);
                cycle3--;
                if (cycle3 < 0) {
                    cycle3 = 2;
                }
                cycle4--;
                if (cycle4 < 0) {
                    cycle4 = 3;
                }
                cycle8--;
                if (cycle8 < 0) {
                    cycle8 = 7;
                }
            }
            drawBackdrop();
            updateBackground(frameTime);
            drawArrow(20, 11, 2);
            drawArrow(156, 11, 3);
            drawBar(0, 25, 176);
            gfx.setColor(2560777);
            gfx.fillRect(0, 39, 176, 169);
            switch (cursor) {
                case 0:
                    {
                        titleFont.drawString(gfx, texts[249], 88, 13, 3);
                        int y = 70;
                        for (int textIndex = 250; textIndex <= 252; textIndex++) {
                            // Each paragraph starts below the previous one by drawWrapped's
                            // returned value plus 10.
                            y += font.drawWrapped(gfx, texts[textIndex], 88, y, 166, 17) + 10;
                        }
                        break;
                    }
                case 1:
                    {
                        Sprite figure = sprites[6];
                        titleFont.drawString(gfx, texts[253], 88, 13, 3);
                        int unusedY = 0;
                        figure.getBounds(bounds, 0, 0, 0, 0);
                        figure.drawFrame(gfx, 0, 88, 98 + (bounds[3] - bounds[1] >> 1) - 7, 0);
                        drawHelpHero(88, 91);
                        sprites[28].drawFrame(gfx, 71, 88, 173, 0);
                        font.drawString(gfx, texts[254], 88, 193, 17);
                        break;
                    }
                case 2:
                    {
                        Sprite figure = sprites[6];
                        titleFont.drawString(gfx, texts[253], 88, 13, 3);
                        int unusedY = 0;
                        figure.getBounds(bounds, 0, 0, 0, 0);
                        figure.drawFrame(gfx, 0, 88, 98 + (bounds[3] - bounds[1] >> 1) + 0, 0);
                        drawHelpHeroAlt(88, 98);
                        sprites[28].drawFrame(gfx, 71, 88, 173, 0);
                        font.drawString(gfx, texts[254], 88, 193, 17);
                        break;
                    }
                case 3:
                    {
                        titleFont.drawString(gfx, texts[256], 88, 13, 3);
                        font.drawWrapped(gfx, texts[257], 88, 40, 156, 17);
                        sprites[14].getBounds(bounds, 67, 0, 0, 0);
                        // Three quarters of half the frame height. A 40-pixel frame gives 15,
                        // putting the frame and cursor at y 137 and the balloon's reference top at
                        // 107.
                        int halfHeight = (bounds[3] - bounds[1] >> 1) * 3 / 4;
                        sprites[14].drawFrame(gfx, 67, 88, 122 + halfHeight + 0, 0);
                        drawCursor(88, 122 + halfHeight, 3);
                        int top = 122 - halfHeight;
                        byte[] text = texts[259];
                        fonts[3].measure(text, 0, text.length);
                        int boxWidth = Sprite.textWidth + 10;
                        int boxHeight = Sprite.textHeight + 20;
                        // (176 - boxWidth) >> 1 centers the balloon horizontally; a 60-pixel box
                        // starts at x 58.
                        drawBalloon(0, 176 - boxWidth >> 1, top - boxHeight + 0, boxWidth, boxHeight - 14, 88);
                        fonts[3].drawString(gfx, text, 88, top - (boxHeight >> 1) - 8 + 0, 3);
                        font.drawWrapped(gfx, texts[258], 88, 152, 150, 17);
                        break;
                    }
                case 4:
                    titleFont.drawString(gfx, texts[260], 88, 13, 3);
                    gfx.setColor(16316416);
                    drawArrow(88, 49, 0);
                    drawArrow(88, 193, 1);
                    if (cycle3 == 0) {
                        sprites[60].drawFrame(gfx, 4, 10, 121, 0);
                        font.drawWrapped(gfx, texts[261], 98, 121, 146, 3);
                    }
                    if (cycle3 == 1) {
                        // Alternates frames 4 and 6 every 1024 clock units.
                        sprites[60].drawFrame(gfx, (clock & 0x7ffL) < 1024L ? 4 : 6, 10, 121, 0);
                        font.drawWrapped(gfx, texts[262], 98, 121, 126, 3);
                    }
                    if (cycle3 == 2) {
                        sprites[60].drawFrame(gfx, 5, 10, 121, 0);
                        font.drawWrapped(gfx, texts[263], 98, 121, 126, 3);
                    }
                    break;
                case 5:
                    titleFont.drawString(gfx, texts[264], 88, 13, 3);
                    gfx.setColor(16316416);
                    drawArrow(88, 49, 0);
                    drawArrow(88, 193, 1);
                    if (cycle4 == 0) {
                        sprites[60].getBounds(bounds, 0, 0, 0, 0);
                        int height = bounds[3] - bounds[1];
                        // Subtracting bounds[1] and half the height centers the frame on y 121
                        // whatever its origin. Bounds 0 to 30 draw it at 106, so it spans 106 to
                        // 136.
                        sprites[60].drawFrame(gfx, 0, 15, 121 - bounds[1] - (height >> 1), 0);
                        font.drawWrapped(gfx, texts[265], 103, 121, 146, 3);
                    }
                    if (cycle4 == 1) {
                        sprites[60].getBounds(bounds, 1, 0, 0, 0);
                        int height = bounds[3] - bounds[1];
                        sprites[60].drawFrame(gfx, 1, 15, 121 - bounds[1] - (height >> 1), 0);
                        font.drawWrapped(gfx, texts[266], 103, 121, 146, 3);
                    }
                    if (cycle4 == 2) {
                        sprites[60].getBounds(bounds, 2, 0, 0, 0);
                        int height = bounds[3] - bounds[1];
                        sprites[60].drawFrame(gfx, 2, 15, 121 - bounds[1] - (height >> 1), 0);
                        font.drawWrapped(gfx, texts[267], 103, 121, 146, 3);
                    }
                    if (cycle4 == 3) {
                        sprites[60].getBounds(bounds, 3, 0, 0, 0);
                        int height = bounds[3] - bounds[1];
                        sprites[60].drawFrame(gfx, 3, 15, 121 - bounds[1] - (height >> 1), 0);
                        font.drawWrapped(gfx, texts[268], 103, 121, 146, 3);
                    }
                    break;
                case 6:
                    {
                        titleFont.drawString(gfx, texts[269], 88, 13, 3);
                        int y = 64;
                        // Each of the four rows centers its icon on y in the same way and steps 38
                        // pixels down.
                        for (int item = 0; item < 4; item++) {
                            sprites[28].getBounds(bounds, 2 + item, 0, 0, 0);
                            int height = bounds[3] - bounds[1];
                            sprites[28].drawFrame(gfx, 2 + item, 15, y - bounds[1] - (height >> 1), 0);
                            font.drawWrapped(gfx, texts[270 + item], 103, y, 146, 3);
                            y += 38;
                        }
                        break;
                    }
                case 7:
                    {
                        titleFont.drawString(gfx, texts[269], 88, 13, 3);
                        int y = 59;
                        for (int item = 0; item < 4; item++) {
                            sprites[28].getBounds(bounds, 6 + item, 0, 0, 0);
                            int height = bounds[3] - bounds[1];
                            sprites[28].drawFrame(gfx, 6 + item, 15, y - bounds[1] - (height >> 1), 0);
                            font.drawWrapped(gfx, texts[274 + item], 103, y, 146, 3);
                            y += 38;
                        }
                        break;
                    }
                case 8:
                    {
                        titleFont.drawString(gfx, texts[269], 88, 13, 3);
                        int y = 64;
                        for (int item = 0; item < 4; item++) {
                            sprites[28].getBounds(bounds, 10 + item, 0, 0, 0);
                            int height = bounds[3] - bounds[1];
                            sprites[28].drawFrame(gfx, 10 + item, 15, y - bounds[1] - (height >> 1), 0);
                            font.drawWrapped(gfx, texts[278 + item], 103, y, 146, 3);
                            y += 38;
                        }
                        break;
                    }
                case 9:
                    {
                        titleFont.drawString(gfx, texts[282], 88, 13, 3);
                        font.drawWrapped(gfx, texts[283], 88, 44, 172, 17);
                        int unusedX = 0;
                        int unusedY = 0;
                        sprites[28].drawFrame(gfx, 69, 88, 107, 0);
                        fonts[2].drawString(gfx, texts[286], 144, 122, 17);
                        fonts[0].palette = 0;
                        fonts[0].drawString(gfx, texts[285], 58, 123, 17);
                        font.drawWrapped(gfx, texts[284], 88, 150, 172, 17);
                        break;
                    }
                case 10:
                    {
                        titleFont.drawString(gfx, texts[287], 88, 13, 3);
                        int y = 73;
                        for (int textIndex = 288; textIndex <= 289; textIndex++) {
                            y += font.drawWrapped(gfx, texts[textIndex], 88, y, 161, 17) + 15;
                        }
                        break;
                    }
                default:
                    break;
            }
            drawSoftKey(1, false);
        }
    }

    /**
     * Pages 0 to 5 advance on confirm, and confirming on page 5 leaves for state 13. Pages 10 to
     * 12 of drawIntroPage are never reached from here.
     */
    private static void updateIntro(int phase) {
        if (phase == 0) {
            cursor = 0;
            return;
        }
        if (phase == 2) {
            if (keys[14] == 1) {
                changeState(11);
            }
            if (keys[5] == 1 || keys[13] == 1) {
                if (cursor == 5) {
                    playSound(2, 0, 1);
                    changeState(13);
                } else {
                    cursor++;
                }
            }
            drawBackdrop();
            drawIntroPage(cursor);
            drawSoftKey(1, false);
            drawSoftKey(2, true);
        }
    }

    /**
     * A negative third value in a stage's data means the stage has no bonus. Otherwise the bonus
     * stays available until bonusTaken is set.
     */
    private static boolean isBonusAvailable() {
        if (stageData[world][stage][2] >= 0 && !bonusTaken) {
            return true;
        }
        return false;
    }
}
