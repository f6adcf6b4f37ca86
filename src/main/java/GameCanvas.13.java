import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    static int graphicsType;
    static int[] colorTable;
    static byte[][] imageCache;
    static Graphics graphics;
    static long frameTime;
    static byte[] keyState;
    static byte[] keyFlags;
    static boolean paused;
    static int screenId;
    static Random random;
    static int[] cosTable;
    static int menuState;
    static int timer;
    static int stage;
    static Sprite[] spriteSheets;
    static int currentPage;
    static int cursorCol;
    static byte[] noteText;
    static Sprite fontSmall;
    static String[][] helpText;
    static Sprite[] cachedSprites;
    static int[][] cellRanges;
    static int[][] cellRangesB;
    static boolean[] btnHeld;
    static boolean[] btnTapped;
    static boolean[] bsEnabled;
    static boolean[] btnVisible;
    static int enabledPageCount;
    static String message;

    // Reads "key=value;" pairs; a value of "0" or an empty value counts as missing.
    private static String getParamValue(final String str, final String s) {
        if (str == null || s == null) {
            return null;
        }
        String substring;
        final int index;
        // This is a plain substring search for "key=", with no check of what comes before it.
        if ((index = str.indexOf(new StringBuffer().append(s).append("=").toString())) >= 0) {
            int n;
            if ((n = str.indexOf(";", index + s.length() + 1 + 1)) == -1) {
                n = str.length();
            }
            substring = str.substring(index + s.length() + 1, n).trim();
            // A value of "0" is treated the same as an absent key.
            if (substring.equals("0") || substring.length() == 0) {
                substring = null;
            }
        } else {
            substring = null;
        }
        return substring;
    }

    // Replaces the "XXXX" placeholder in the template with the given text.
    private static String fillTemplate(final String str, final String str2) {
        if (str == null || str2 == null) {
            return null;
        }
        int n;
        // A template without the placeholder yields null, not the template itself.
        if ((n = str.indexOf("XXXX")) < 0) {
            return null;
        }
        // Only the first "XXXX" is replaced: "A XXXX B" with "7" gives "A 7 B".
        return new StringBuffer().append(new StringBuffer().append(str.substring(0, n)).append(str2).toString()).append(str.substring(n + "XXXX".length(), str.length())).toString();
    }

    // Fills the screen with bands fading from the centre colour (n2) towards the edge colour (n).
    private static void drawGradientBar(final int n, final int n2) {
        final int n3 = n2 >> 16 & 0xFF;
        final int n4 = n2 >> 8 & 0xFF;
        final int n5 = n2 & 0xFF;
        final int n6 = (n >> 16 & 0xFF) - n3;
        final int n7 = (n >> 8 & 0xFF) - n4;
        final int n8 = (n & 0xFF) - n5;
        final short n9 = 102;
        int i = 0;
        GameCanvas.graphics.setColor(n2);
        // The 3-pixel centre band at y=102 is the pure centre colour; the loop then paints bands
        // outward in both directions, ending at y=0 and y=204.
        GameCanvas.graphics.fillRect(0, n9, 176, 3);
        final int graphics = 102;
        while (i < graphics) {
            i += 3;
            final int n10;
            // Fraction of the way from centre to edge in 12-bit fixed point: i=51 gives 2048
            // (halfway) and the last band, i=102, gives 4096, the exact edge colour.
            final int clampInt = clampInt(n10 = (i << 12) / graphics, 0, 4096);
            // Each channel is interpolated on its own; the deltas can be negative, so the shift
            // rounds them towards negative infinity, and the result stays between the two channel
            // values.
            GameCanvas.graphics.setColor((n3 + (clampInt * n6 >> 12) << 16) | (n4 + (clampInt * n7 >> 12) << 8) | (n5 + (clampInt * n8 >> 12)));
            GameCanvas.graphics.fillRect(0, graphics + i, 176, 3);
            GameCanvas.graphics.fillRect(0, graphics - i, 176, 3);
        }
    }

    private static void drawSideIcons(final boolean b, final boolean b2) {
        final short n = 104;
        // Triangle wave over each 4096 units of frameTime: 7*|t-2048| runs 0..14336, so the shift
        // gives a 0..3 pixel bob.
        final int n2 = 7 * absInt((int)(GameCanvas.frameTime & 0xFFFL) - 2048);
        // Frame 1 or 3 is drawn when its direction was pressed this frame, frame 0 or 2 otherwise.
        GameCanvas.fontSmall.drawFrame(GameCanvas.graphics, b ? 1 : 0, 1 + (n2 >> 12) - 3, n, 0);
        GameCanvas.fontSmall.drawFrame(GameCanvas.graphics, b2 ? 3 : 2, 175 - (n2 >> 12) + 2, n, 0);
    }

    private static void drawFooter(final boolean b) {
        // The frame's size is used both to right-align it against x=176 and to lift it off y=208.
        final int n = GameCanvas.fontSmall.getFrameSize(4);
        final int n2 = 208 - GameCanvas.fontSmall.getFrameSize(4);
        GameCanvas.fontSmall.drawFrameAt(GameCanvas.graphics, 4, 176 - n, n2, 0);
        if (b) {
            // The second footer frame is drawn only when the current entry has help text.
            final int n3 = 208 - GameCanvas.fontSmall.getFrameSize(6);
            GameCanvas.fontSmall.drawFrameAt(GameCanvas.graphics, 6, 0, n3, 0);
        }
    }

    private static void drawItemDetail(final int n) {
        final short n2 = 64;
        final Sprite sprite = GameCanvas.spriteSheets[4];
        drawGradientBar(201756, 35031);
        drawImageAligned(GameCanvas.graphics, GameCanvas.cellRangesB[n][0], 88, 7, 17);
        sprite.textStyle = 0;
        sprite.drawTextBox(GameCanvas.graphics, GameCanvas.imageCache[GameCanvas.cellRanges[n][0]], 88, n2 + 132, 146, 33);
    }

    private static void drawMenuList(final int n, final int n2, final int n3, final boolean[] array) {
        final int[] array2 = GameCanvas.cellRangesB[n2];
        final int[] array3 = GameCanvas.cellRanges[n2];
        int n4 = 65;
        final Sprite sprite = GameCanvas.spriteSheets[4];
        drawGradientBar(201756, 35031);
        drawImage(GameCanvas.graphics, 46, 88, 0, 17);
        sprite.textStyle = 1;
        sprite.drawText(GameCanvas.graphics, GameCanvas.imageCache[n], 88, 30, 17);
        // Hidden entries take no row, so y advances only for shown ones; cursorCol still indexes
        // entries, not rows.
        for (int i = 0; i < n3; ++i) {
            if (array[i]) {
                drawImageAligned(GameCanvas.graphics, array2[i], 19, n4, 6);
                // The last entry of the list is drawn in text style 1, the rest in style 0.
                if (i == n3 - 1) {
                    sprite.textStyle = 1;
                }
                else {
                    sprite.textStyle = 0;
                }
                sprite.drawText(GameCanvas.graphics, GameCanvas.imageCache[array3[i]], 35, n4 + 2, 6);

                if (i == GameCanvas.cursorCol) {
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawRect(17, n4 - 9, 142, 18);
                }
                n4 += 22;
            }
        }
    }

    private static void drawTabList(final int n, final boolean[] array) {
        final Sprite sprite = GameCanvas.spriteSheets[4];
        int n2 = 60;
        final int[] array2 = GameCanvas.cellRangesB[n];
        final int[] array3 = GameCanvas.cellRanges[n];
        drawGradientBar(201756, 35031);
        drawImage(GameCanvas.graphics, 46, 88, 0, 17);
        sprite.textStyle = 1;
        sprite.drawText(GameCanvas.graphics, GameCanvas.imageCache[5], 88, 30, 17);
        // This list always has three entries, spaced 38 pixels apart.
        for (int i = 0; i < 3; ++i) {
            if (array[i]) {
                drawImageAligned(GameCanvas.graphics, array2[i], 4 + 8 + 14, n2, 6);
                sprite.drawTextBox(GameCanvas.graphics, GameCanvas.imageCache[array3[i]], 2 + 41 + 20, n2, 90, 6);
                if (i == GameCanvas.cursorCol) {
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawRect(22, n2 - 18, 131, 37);
                }
                n2 += 38;
            }
        }
    }

    private static void drawDescription(final int n, final byte[] array) {
        final byte b = 64;
        final Sprite sprite = GameCanvas.spriteSheets[4];
        drawGradientBar(16756742, 16052737);
        drawImage(GameCanvas.graphics, 46, 88, 0, 17);
        drawImageAligned(GameCanvas.graphics, GameCanvas.cellRangesB[n][0], 88, b + 20, 3);
        sprite.textStyle = 0;
        sprite.drawText(GameCanvas.graphics, GameCanvas.imageCache[GameCanvas.cellRanges[n][0]], 88, b + 20, 3);
        if (array != null) {
            sprite.drawTextLine(GameCanvas.graphics, array, 88, b + 84, 3);
        }
    }

    // Draws a blinking text banner on a red background, centred at height n2.
    private static void drawPopup(final int n, final int n2) {
        final Sprite sprite = GameCanvas.spriteSheets[4];
        final byte[] array = GameCanvas.imageCache[n];
        // Visible only in the second half of each 4096-unit period, which makes it blink.
        if ((GameCanvas.frameTime & 0xFFFL) >= 2048L) {
            sprite.measureText(array, 0, array.length);
            // measureText leaves its result in the static Sprite.textWidth and Sprite.textHeight;
            // the box adds a 7-pixel margin on each side.
            final int n3 = Sprite.textWidth + 14;
            final int n4 = Sprite.textHeight + 14;
            GameCanvas.graphics.setColor(16711680);
            GameCanvas.graphics.fillRect((176 - n3) / 2, n2 - n4 / 2, n3, n4);
            sprite.textStyle = 0;
            sprite.drawTextLine(GameCanvas.graphics, array, 88, n2, 3);
        }
    }

    // Moves the list cursor up or down, wrapping around and skipping disabled entries.
    private static void moveCursor(final int n, final boolean[] array) {
        // Up is tested first, so when both directions are pressed only up is applied.
        if (GameCanvas.keyState[1] == 1 || GameCanvas.keyState[1] == 1) {
            // At least one of the first n entries must be true, or this loop never ends.
            do {
                GameCanvas.cursorCol--;
                if (GameCanvas.cursorCol < 0) {
                    GameCanvas.cursorCol = n - 1;
                }
            } while (!array[GameCanvas.cursorCol]);
        }
        else if (GameCanvas.keyState[2] == 1 || GameCanvas.keyState[2] == 1) {
            do {
                GameCanvas.cursorCol++;
                if (GameCanvas.cursorCol >= n) {
                    GameCanvas.cursorCol = 0;
                }
            } while (!array[GameCanvas.cursorCol]);
        }
    }

    // Mode 0 sets the screen up; mode 2 handles page switching and draws the current page.
    private static void updateScreen(final int n) {
        if (n == 0) {
            initMenuState();
            playTrack(0, 1, 1);
        }
        else if (n == 2) {
            GameCanvas.enabledPageCount = 0;
            boolean b5 = false;
            int n4 = 0;
            // Keys 5 and 13 both act as confirm; confirm only takes effect on a page whose current
            // entry has help text.
            if (GameCanvas.keyState[5] == 1 || GameCanvas.keyState[5] == 1 || GameCanvas.keyState[13] == 1) {
                n4 = 1;
            }
            final boolean b = GameCanvas.keyState[3] == 1 || GameCanvas.keyState[3] == 1;
            final boolean b2 = GameCanvas.keyState[4] == 1 || GameCanvas.keyState[4] == 1;
            if (b) {
                // Pages cycle through 0..6 and skip those whose btnHeld entry is false; at least
                // one must be true.
                do {
                    --GameCanvas.currentPage;
                    if (GameCanvas.currentPage < 0) {
                        GameCanvas.currentPage = 6;
                    }
                } while (!GameCanvas.btnHeld[GameCanvas.currentPage]);
            }
            else if (b2) {
                do {
                    ++GameCanvas.currentPage;
                    if (GameCanvas.currentPage >= 7) {
                        GameCanvas.currentPage = 0;
                    }
                } while (!GameCanvas.btnHeld[GameCanvas.currentPage]);
            }
            if (b || b2) {
                boolean[] array = null;
                // After a page change the cursor moves to the first enabled entry of the new
                // page's list; pages 0-3 have no list and keep 0.
                GameCanvas.cursorCol = 0;
                if (GameCanvas.currentPage == 4) {
                    array = GameCanvas.btnTapped;
                }
                else if (GameCanvas.currentPage == 5) {
                    array = GameCanvas.bsEnabled;
                }
                else if (GameCanvas.currentPage == 6) {
                    array = GameCanvas.btnVisible;
                }
                if (array != null) {
                    while (GameCanvas.cursorCol < array.length && !array[GameCanvas.cursorCol]) {
                        ++GameCanvas.cursorCol;
                    }
                }
            }
            // The screen change is requested here, but the rest of this frame is still drawn.
            if (GameCanvas.keyState[14] == 1) {
                changeScreen(40);
            }
            switch (GameCanvas.currentPage) {
                case 0:
                case 1:
                case 2: {
                    drawItemDetail(GameCanvas.currentPage);
                    if (GameCanvas.helpText[GameCanvas.currentPage][GameCanvas.cursorCol] != null) {
                        if (n4 != 0) {
                            setMessage(GameCanvas.helpText[GameCanvas.currentPage][GameCanvas.cursorCol]);
                        }
                        drawPopup(7, 104);
                        b5 = true;
                    }
                    break;
                }
                case 3: {
                    drawDescription(GameCanvas.currentPage, GameCanvas.noteText);
                    if (GameCanvas.helpText[GameCanvas.currentPage][GameCanvas.cursorCol] != null) {
                        if (n4 != 0) {
                            setMessage(GameCanvas.helpText[GameCanvas.currentPage][GameCanvas.cursorCol]);
                        }
                        drawPopup(8, 186);
                        b5 = true;
                    }
                    break;
                }
                case 4: {
                    // The cursor is moved before the list is drawn, so the highlight shows this
                    // frame's input.
                    moveCursor(5, GameCanvas.btnTapped);
                    drawMenuList(0, GameCanvas.currentPage, 5, GameCanvas.btnTapped);
                    if (GameCanvas.helpText[GameCanvas.currentPage][GameCanvas.cursorCol] != null) {
                        if (n4 != 0) {
                            setMessage(GameCanvas.helpText[GameCanvas.currentPage][GameCanvas.cursorCol]);
                        }
                        b5 = true;
                    }
                    break;
                }
                case 5: {
                    moveCursor(5, GameCanvas.bsEnabled);
                    drawMenuList(1, GameCanvas.currentPage, 5, GameCanvas.bsEnabled);
                    if (GameCanvas.helpText[GameCanvas.currentPage][GameCanvas.cursorCol] != null) {
                        if (n4 != 0) {
                            setMessage(GameCanvas.helpText[GameCanvas.currentPage][GameCanvas.cursorCol]);
                        }
                        b5 = true;
                    }
                    break;
                }
                case 6: {
                    moveCursor(3, GameCanvas.btnVisible);
                    drawTabList(GameCanvas.currentPage, GameCanvas.btnVisible);
                    if (GameCanvas.helpText[GameCanvas.currentPage][GameCanvas.cursorCol] != null) {
                        if (n4 != 0) {
                            setMessage(GameCanvas.helpText[GameCanvas.currentPage][GameCanvas.cursorCol]);
                        }
                        drawPopup(8, 186);
                        b5 = true;
                    }
                    break;
                }
                default:
                    break;
            }
            // Enabled pages are counted again every frame; the side arrows appear only when there
            // is somewhere to switch to.
            for (int i = 0; i < 7; ++i) {
                if (GameCanvas.btnHeld[i]) {
                    ++GameCanvas.enabledPageCount;
                }
            }
            if (GameCanvas.enabledPageCount >= 2) {
                drawSideIcons(b, b2);
            }
            drawFooter(b5);
        }
    }

    private static void setMessage(final String message) {
        // Clears the first 15 key slots so that keys pressed on this screen are not acted on again
        // after the switch.
        for (int i = 0; i < 15; ++i) {
            GameCanvas.keyFlags[i] = 0;
            GameCanvas.keyState[i] = 0;
        }
        GameCanvas.message = message;
        GameCanvas.screenId = 0;
    }

    // Loads the image on first use and draws it at the given anchor (20 or 0 means top-left).
    private static void drawImageAligned(final Graphics graphics, final int index, int n, int n2, final int n3) {
        if (GameCanvas.cachedSprites == null) {
            // There are 17 slots, so index must be 0..16.
            GameCanvas.cachedSprites = new Sprite[17];
        }
        if (GameCanvas.cachedSprites[index] == null) {
            // The archive is opened and closed around each single load.
            openArchive("image");
            GameCanvas.cachedSprites[index] = loadImageEntry(index);
            closeArchive();
        }
        // The anchor bits follow the Graphics constants: 0x2 vertical centre, 0x20 bottom, 0x1
        // horizontal centre, 0x8 right. A value such as 6 (vertical centre and left) shifts y
        // only.
        if (n3 != 20 && n3 != 0) {
            final int[] array = new int[4];
            // Entries 2 and 3 of the bounds are used as the frame's width and height.
            GameCanvas.cachedSprites[index].getFrameBounds(array, 0, 0, 0, 0);
            if ((n3 & 0x2) != 0x0) {
                n2 -= array[3] >> 1;
            }
            else if ((n3 & 0x20) != 0x0) {
                n2 -= array[3];
            }
            if ((n3 & 0x1) != 0x0) {
                n -= array[2] >> 1;
            }
            else if ((n3 & 0x8) != 0x0) {
                n -= array[2];
            }
        }
        GameCanvas.cachedSprites[index].drawFrame(graphics, 0, n, n2, 0);
    }
}
