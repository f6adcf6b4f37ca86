import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int mainState;
    static int[] keyMap;
    static byte[][] texts;
    static Graphics graphics;
    static int loadProgress;
    static int frameDelta;
    static long elapsedTime;
    static byte[] keyPressed;
    static boolean[] keyHeld;
    static boolean paused;
    static boolean running;
    static int previousState = -1;
    static int[] scoreTable;
    static int cameraX;
    static int cameraY;
    static int[][] tileMap;
    static int mapWidth;
    static int mapHeight;
    static int tileCount;
    static int[][] pathNodes;
    static int[][] spawnPoints;
    static int[][] waypoints;
    static int waveIndex;
    static int[] waveTimers;
    static int[] unitCounts;
    static int[] unitTypes;
    static int lives;
    static int score;
    static Entity[] entities;
    static Entity[] entityPool;
    static int entityCount;
    static boolean gameOver;
    static int[] effectTimers;
    static int effectCount;
    static int shakeTimer;
    static int shakeX;
    static int shakeY;
    static int[][] effectData;
    static int[][] particleData;
    static Sprite[] fonts;
    static Sprite[] sprites;
    static Sprite[] images;
    static int selectedOption;
    static int levelIndex;
    static int worldIndex;
    static boolean levelSelectEnabled;
    static int upgradePoints;
    static byte[][] upgradeLevels;
    static byte[][] levelScores;
    static boolean[][] newItemFlags;
    static boolean[] options = new boolean[3];
    static int cursor;
    static int subCursor;
    static int[][] menuItems;
    static int[][] categoryItems;
    static boolean[] categoryLocked;
    static int[][] worldInfo;
    static int[][][] itemDefs;
    static int[][][] levelDefs;
    static int[][][] levelItems;
    static int arrowPhase;
    static int arrowOffset;
    static boolean briefingSeen;
    static boolean hasNewItems;
    static boolean[] itemIsNew;
    static boolean[] categoryHasNew;
    static int subState;
    static boolean showWorldIntro;
    static int introTimer;
    static int introLine;
    static int randomDelay;
    static Animator animator;
    static int topMargin = 0;
    static int[][] startMenuItems = {{22, 55}, {23, 12}};
    static int[][] confirmMenuItems = {{247, 0}, {248, 1}};
    static int[][] worldMapPoints = {{0, 0, 135, 56, 6}, {1, 1, 69, 81, 7}, {2, 2, 104, 37, 8}, {3, 3, 124, 88, 9},
            {4, 4, 148, 112, 10}, {5, 5, 187, 98, 11}};
    static int[] categoryNameTexts = {40, 41, 43, 45, 42, 46, 47};
    static int[] categoryIcons = {1, 0, 4, 5, 6, 3, 2};
    static final int promptY = topMargin + (208 - topMargin) / 2 + 65;
    static boolean newGameChosen;
    static boolean endingFromGame;

    // Screen handlers take a phase: 0 initialises the screen, 2 updates and draws it.
    private static void levelIntroScreen(int phase) {
        if (phase == 0) {
            animator.sprite = sprites[backgroundSpriteIndex()];
            animator.play(6, -1);
            // The cursor starts on the second entry except in the first two levels of world 0.
            if (levelIndex != 0 && levelIndex != 1 || worldIndex != 0) {
                cursor = 1;
            } else {
                cursor = 0;
            }
            // Starts one level back, clamped at 0; level 3 gives 2.
            subCursor = maxOf(0, levelIndex - 1);
            hasNewItems = false;
            int length = itemDefs[worldIndex].length;
            for (int item = 0; item < length; item++) {
                // Only flagged items that this level offers count as new.
                if (newItemFlags[worldIndex][item] && !notAvailableInLevel(item)) {
                    hasNewItems = true;
                }
            }
            menuItems = startMenuItems;
            // With level select on, entering from anywhere but state 12 goes straight to world
            // selection and drops any pending world intro.
            if (levelSelectEnabled && previousState != 12) {
                subState = 3;
                showWorldIntro = false;
            } else if (showWorldIntro) {
                subState = 2;
                showWorldIntro = false;
                introTimer = 0;
                introLine = 0;
            } else if (shouldShowPrompt()) {
                subState = 1;
            } else {
                subState = 0;
            }
            randomDelay = randomBetween(20480, 32768);
            return;
        }
        if (phase == 2) {
            Sprite font = fonts[0];
            updateArrowBounce(frameDelta);
            // The level's stored score is passed only when level select is on; otherwise -1.
            drawScene(21, subState, introLine, levelDefs[worldIndex][levelIndex][2], levelSelectEnabled ? (int) levelScores[worldIndex][levelIndex] : -1);
            // Image 44 is loaded once, on first draw, and kept.
            if (images[44] == null) {
                openResource("image");
                loadImage(44);
                closeResource();
            }
            imageHeight(44);
            int unusedOffset = 0;
            if (subState == 1) {
                // Blinking "press a key" prompt
                if ((elapsedTime & 0xfffL) < 2048L) {
                    font.palette = 0;
                    font.drawText(graphics, texts[26], 88, promptY, 3);
                }
                drawSoftKey(2, true);
                if (keyPressed[13] == 1 || keyPressed[5] == 1) {
                    subState = 0;
                }
                // Set on every frame the prompt is shown, not only when it is dismissed.
                briefingSeen = true;
                return;
            }
            if (subState == 2) {
                font.palette = 0;
                font.drawText(graphics, texts[27], 88, promptY, 3);
                boolean finished = false;
                if (keyPressed[13] == 1) {
                    finished = true;
                }
                introTimer -= frameDelta;
                if (introTimer <= 0) {
                    introLine++;
                    // Each intro line stays for 2048 of the same time units as frameDelta before
                    // the next appears.
                    introTimer = 2048;
                    // Half the table length is the number of lines; with 6 entries, the intro ends
                    // once introLine reaches 4.
                    if (introLine > worldIntroLines[worldIndex - 1].length >> 1) {
                        finished = true;
                    }
                }
                drawSoftKey(2, true);
                if (finished) {
                    if (shouldShowPrompt()) {
                        subState = 1;
                        return;
                    }
                    subState = 0;
                    return;
                }
            } else if (subState == 0) {
                boolean firstLevel = levelIndex == 0 && worldIndex == 0;
                int nextState;
                // The first two levels of world 0 pass 1 to runMenu, all others 2; the very first
                // level always goes to state 28, whatever was picked.
                if ((nextState = runMenu(firstLevel || (levelIndex == 1 && worldIndex == 0) ? 1 : 2)) >= 0) {
                    if (firstLevel) {
                        setState(28);
                    } else {
                        setState(nextState);
                    }
                }
                // The first start-menu entry is rewritten every frame with the current level's
                // name text, so it follows level changes made in the selection sub-states.
                startMenuItems[0][0] = levelDefs[worldIndex][levelIndex][0];
                drawMenuList(topMargin + (220 - topMargin) / 2 + 14 - 8, 2);
                drawSoftKey(1, false);
                drawSoftKey(2, true);
                // Back returns to level selection when level select is on, otherwise to state 11.
                if (keyPressed[14] == 1) {
                    if (levelSelectEnabled) {
                        subState = 4;
                        return;
                    }
                    setState(11);
                    return;
                }
            } else if (subState == 3) {
                // World selection
                if (keyPressed[3] == 1) {
                    playSound(1, 0, 1);
                    worldIndex--;
                    if (worldIndex < 0) {
                        worldIndex = worldMapPoints.length - 1;
                    }
                    // Worlds may hold different numbers of levels, so the level resets to 0 on
                    // every world change.
                    levelIndex = 0;
                }
                if (keyPressed[4] == 1) {
                    playSound(1, 0, 1);
                    worldIndex++;
                    if (worldIndex >= worldMapPoints.length) {
                        worldIndex = 0;
                    }
                    levelIndex = 0;
                }
                int offsetX = 0;
                int offsetY = 0;
                font.palette = 0;
                font.drawText(graphics, texts[18], 88, 170, 3);
                font.drawText(graphics, texts[worldInfo[worldIndex][0]], 88, 190, 3);
                // lastWidth is the width of the world name drawn just above, placing each arrow 10
                // pixels beyond its edge.
                drawArrow(88 - (Sprite.lastWidth >> 1) - 10, 188, 3);
                drawArrow(88 + (Sprite.lastWidth >> 1) + 10, 188, 2);
                if (keyPressed[5] == 1 || keyPressed[13] == 1) {
                    playSound(2, 0, 1);
                    subState = 4;
                }
                drawSoftKey(1, false);
                drawSoftKey(2, true);
                if (keyPressed[14] == 1) {
                    setState(11);
                    return;
                }
            } else if (subState == 4) {
                // Level selection within the chosen world
                if (keyPressed[3] == 1) {
                    playSound(1, 0, 1);
                    levelIndex--;
                    if (levelIndex < 0) {
                        levelIndex = levelDefs[worldIndex].length - 1;
                    }
                }
                if (keyPressed[4] == 1) {
                    playSound(1, 0, 1);
                    levelIndex++;
                    if (levelIndex >= levelDefs[worldIndex].length) {
                        levelIndex = 0;
                    }
                }
                if (keyPressed[5] == 1 || keyPressed[13] == 1) {
                    playSound(2, 0, 1);
                    // Cleared for the newly chosen level before the prompt check.
                    briefingSeen = false;
                    if (shouldShowPrompt()) {
                        subState = 1;
                    } else {
                        subState = 0;
                    }
                }
                int offsetX = 0;
                int offsetY = 0;
                font.palette = 0;
                font.drawText(graphics, texts[19], 88, 170, 3);
                font.drawText(graphics, texts[levelDefs[worldIndex][levelIndex][0]], 88, 190, 3);
                drawArrow(88 - (Sprite.lastWidth >> 1) - 5, 189, 3);
                drawArrow(88 + (Sprite.lastWidth >> 1) + 5, 189, 2);
                drawSoftKey(1, false);
                drawSoftKey(2, true);
                // Back from level selection returns to world selection, not out of the screen.
                if (keyPressed[14] == 1) {
                    subState = 3;
                }
            }
        }
    }

    private static void worldSelectScreen(int phase) {
        if (phase == 0) {
            menuItems = worldInfo;
            cursor = worldIndex;
            return;
        }
        if (phase == 2) {
            int selected = pollMenuSelection();
            drawBackground();
            updateArrowBounce(frameDelta);
            drawMenu();
            drawSoftKey(1, false);
            drawSoftKey(2, true);
            if (selected >= 0) {
                // The level is reset only when a different world is picked, so reselecting the
                // same world keeps it.
                if (cursor != worldIndex) {
                    levelIndex = 0;
                    worldIndex = cursor;
                }
                setState(14);
            }
            if (keyPressed[14] == 1) {
                setState(14);
            }
        }
    }

    private static void levelSelectScreen(int phase) {
        if (phase == 0) {
            menuItems = levelDefs[worldIndex];
            cursor = levelIndex;
            return;
        }
        if (phase == 2) {
            int selected = pollMenuSelection();
            drawBackground();
            updateArrowBounce(frameDelta);
            drawMenu();
            drawSoftKey(1, false);
            drawSoftKey(2, true);
            if (selected >= 0) {
                levelIndex = cursor;
                setState(14);
            }
            if (keyPressed[14] == 1) {
                setState(14);
            }
        }
    }

    // Marks every category that holds at least one new item available in this level.
    private static void refreshCategoryNewFlags() {
        int[][] items = itemDefs[worldIndex];
        for (int category = 0; category < 7; category++) {
            categoryHasNew[category] = false;
        }
        for (int item = 0; item < items.length; item++) {
            int category = items[item][2];
            if (itemIsNew[item] && !notAvailableInLevel(item)) {
                categoryHasNew[category] = true;
            }
        }
    }

    // Sorts the world's items into up to five slots per category and works out which categories are locked.
    private static void buildUpgradeCategories() {
        for (int category = 0; category < 7; category++) {
            categoryLocked[category] = true;
            for (int slot = 0; slot < 5; slot++) {
                categoryItems[category][slot] = -1;
            }
        }
        int[][] items = itemDefs[worldIndex];
        // Copies exactly 10 flags, so newItemFlags[worldIndex] and itemIsNew must each hold at
        // least 10 entries, and a world with more than 10 items gets no flags past the tenth.
        System.arraycopy(newItemFlags[worldIndex], 0, itemIsNew, 0, 10);
        for (int item = 0; item < items.length; item++) {
            int slot = 0;
            int category = items[item][2];
            // Finds the first free slot; slots fill from 0 with no gaps, and a sixth item in the
            // same category is left out of the list.
            for (; slot < 5 && categoryItems[category][slot] != -1; slot++) {}
            if (slot < 5) {
                categoryItems[category][slot] = item;
            }
            // A category stays locked only while every one of its items is both not offered in
            // this level and not offered in any earlier level of this world.
            categoryLocked[category] &= notAvailableInLevel(item) && !availableInEarlierLevel(item);
        }
        // Any category that has an item in an earlier world is unlocked, whatever this level
        // offers.
        for (int world = 0; world < worldIndex; world++) {
            int[][] worldItems = itemDefs[world];
            for (int item = 0; item < worldItems.length; item++) {
                categoryLocked[worldItems[item][2]] = false;
            }
        }
        refreshCategoryNewFlags();
    }

    private static void updateArrowBounce(int delta) {
        arrowPhase -= delta;
        // Wraps the phase into 0 to 2047, even if delta spans more than one cycle.
        while (arrowPhase < 0) {
            arrowPhase += 2048;
        }
        // Shifts the phase to -1024 to 1023 before the sine is taken.
        int angle = arrowPhase - 1024;
        // Scaled by 10 then shifted right 12 bits; a sine value of 2048 gives an offset of 5
        // pixels.
        arrowOffset = sin(angle) * 10 >> 12;
    }

    // Direction: 0 up, 1 down, 2 left, 3 right; the arrow bounces along its axis.
    private static void drawArrow(int x, int y, int direction) {
        // Any direction outside 0 to 3 leaves the frame at -1 and the position unchanged.
        int frame = -1;
        switch (direction) {
            case 0:
                y -= arrowOffset;
                frame = 0;
                break;
            case 1:
                y += arrowOffset;
                frame = 1;
                break;
            case 2:
                x -= arrowOffset;
                frame = 2;
                break;
            case 3:
                x += arrowOffset;
                frame = 3;
                break;
            default:
                break;
        }
        sprites[62].drawFrame(graphics, frame, x, y, 0);
    }

    private static void upgradeShopScreen(int phase) {
        if (phase == 0) {
            cursor = 0;
            subCursor = 0;
            buildUpgradeCategories();
            return;
        }
        if (phase == 2) {
            Sprite font = fonts[0];
            int world = worldIndex;
            updateArrowBounce(frameDelta);
            if (keyPressed[3] == 1) {
                playSound(1, 0, 1);
                cursor--;
                if (cursor < 0) {
                    // Seven category tabs, wrapping at both ends; the slot cursor resets on each
                    // change.
                    cursor = 6;
                }
                subCursor = 0;
            }
            if (keyPressed[4] == 1) {
                playSound(1, 0, 1);
                cursor++;
                if (cursor == 7) {
                    cursor = 0;
                }
                subCursor = 0;
            }
            if (keyPressed[1] == 1) {
                if (categoryItems[cursor][0] != -1) {
                    playSound(1, 0, 1);
                }
                subCursor--;
                if (subCursor < 0) {
                    // Moving up from slot 0 wraps to the last filled slot, or stays at 0 when the
                    // category is empty.
                    subCursor = 4;
                    while (subCursor > 0 && categoryItems[cursor][subCursor] == -1) {
                        subCursor--;
                    }
                }
            }
            if (keyPressed[2] == 1) {
                if (categoryItems[cursor][0] != -1) {
                    playSound(1, 0, 1);
                }
                subCursor++;
                // Because slots fill without gaps, the first -1 marks the end of the list and
                // moving down wraps to slot 0 there.
                if (subCursor >= 5 || categoryItems[cursor][subCursor] == -1) {
                    subCursor = 0;
                }
            }
            if (keyPressed[14] == 1) {
                setState(13);
                // Leaving the shop saves the purchases made.
                saveGame(true);
            }
            int selectedItem = categoryItems[cursor][subCursor];
            if ((keyPressed[5] == 1 || keyPressed[13] == 1) && selectedItem >= 0) {
                int cost = itemDefs[world][selectedItem][3];
                boolean notAvailable;
                // A purchase needs the item offered in this level, enough points and a level below
                // its maximum in def[4].
                if (!(notAvailable = notAvailableInLevel(selectedItem)) && upgradePoints >= cost && upgradeLevels[world][selectedItem] < itemDefs[world][selectedItem][4]) {
                    playSound(2, 0, 1);
                    upgradeLevels[world][selectedItem]++;
                    upgradePoints -= cost;
                    itemIsNew[selectedItem] = false;
                    refreshCategoryNewFlags();
                } else if (options[1] && !notAvailable && upgradeLevels[world][selectedItem] >= itemDefs[world][selectedItem][4]) {
                    upgradeLevels[world][selectedItem] = 0;
                    itemIsNew[selectedItem] = false;
                    refreshCategoryNewFlags();
                }
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            drawBackground();
            drawSoftKey(1, false);
            if (selectedItem >= 0) {
                int cost = itemDefs[world][selectedItem][3];
                boolean notAvailable;
                // Same test as the purchase, so the confirm soft key shows only when confirming
                // would buy.
                if (!(notAvailable = notAvailableInLevel(selectedItem)) && upgradePoints >= cost && upgradeLevels[world][selectedItem] < itemDefs[world][selectedItem][4]) {
                    drawSoftKey(2, true);
                }
            }
            graphics.setColor(2560777);
            graphics.drawLine(0, 24, 176, 24);
            graphics.drawLine(0, 42, 176, 42);
            graphics.setColor(10172198);
            graphics.fillRect(0, 25, 176, 17);
            font.palette = 0;
            fonts[1].drawText(graphics, texts[144], 88, 12, 3);
            font.palette = 1;
            font.drawText(graphics, texts[145], 1, 35, 6);
            font.palette = 0;
            drawNumber(2, 0, upgradePoints, 171, 35, 10, 36);
            graphics.setColor(4987412);
            graphics.fillRect(0, 43, 176, 27);
            // Category tabs
            int tabX = 7;
            // Tabs are 23 pixels apart from x 7, so the seventh ends at 167 inside the 176-pixel
            // width.
            for (int category = 0; category < 7; category++) {
                if (category == cursor) {
                    graphics.setColor(12804417);
                } else {
                    graphics.setColor(10172198);
                }
                graphics.fillRect(tabX + 1, 47, 22, 16);
                graphics.setColor(4987412);
                graphics.fillTriangle(tabX + 1, 47, tabX + 4 + 1, 47, tabX + 1, 51);
                sprites[61].drawFrame(graphics, categoryLocked[category] ? 7 : categoryIcons[category], tabX + 1 + 11, 55, 0);
                if (categoryHasNew[category]) {
                    drawNewMarker(tabX + 1 + 11, 47);
                }
                tabX += 23;
            }
            drawArrow(4, 54, 2);
            drawArrow(172, 54, 3);
            graphics.setColor(10172198);
            graphics.fillRect(0, 66, 176, 108);
            graphics.setColor(2560777);
            graphics.drawLine(0, 66, 176, 66);
            graphics.drawLine(0, 174, 176, 174);
            graphics.fillRect(107, 66, 2, 108);
            font.palette = 1;
            font.drawText(graphics, texts[categoryLocked[cursor] ? 147 : categoryNameTexts[cursor]], 53, 77, 3);
            graphics.setColor(2560777);
            // Details of the highlighted item
            int item;
            // An item not offered now nor earlier shows image 10 and no details.
            if ((item = categoryItems[cursor][subCursor]) >= 0) {
                boolean notAvailable = notAvailableInLevel(item);
                boolean earlier = availableInEarlierLevel(item);
                if (notAvailable && !earlier) {
                    drawImage(graphics, 10, 142, 94, 3);
                } else {
                    int image;
                    // An item without its own image (negative entry) uses image 9.
                    if ((image = itemDefs[world][item][5]) < 0) {
                        image = 9;
                    }
                    drawImage(graphics, image, 142, 94, 3);
                    int remaining = itemDefs[world][item][4] - upgradeLevels[world][item];
                    if (notAvailable && earlier) {
                        int offsetX = 0;
                        int offsetY = 0;
                        font.drawTextOutlined(graphics, texts[149], 142, 147, 3);
                    } else if (remaining > 0) {
                        font.palette = 0;
                        if (itemDefs[world][item][4] > 1) {
                            // The number goes into Sprite's shared buffer; the position one before
                            // the old textEnd is then overwritten with the first byte of
                            // texts[39].
                            Sprite.formatNumber(remaining);
                            Sprite.textEnd--;
                            Sprite.textBuffer[Sprite.textEnd] = texts[39][0];
                            int width = imageWidth(image);
                            int height = imageHeight(image);
                            font.drawText(graphics, Sprite.textBuffer, 142 + (width >> 1), 94 + (height >> 1), 40);
                            // Both markers go back to -1 so later text draws do not pick up this
                            // buffer.
                            Sprite.textEnd = -1;
                            Sprite.textStart = -1;
                        }
                        font.drawText(graphics, texts[150], 142, 138, 3);
                        // The cost turns to palette 1 when there are too few points.
                        drawNumber(2, upgradePoints < itemDefs[world][item][3] ? 1 : 0, itemDefs[world][item][3], 142, 156, 3, 36);
                    } else {
                        int offsetX = 0;
                        int offsetY = 0;
                        font.drawText(graphics, texts[148], 142, 147, 3);
                    }
                    font.palette = 0;
                    font.drawTextBox(graphics, texts[itemDefs[world][item][1]], 88, 176, 166, 17);
                }
            }
            // Item list of the current category
            for (int slot = 0; slot < 5; slot++) {
                graphics.setColor(2560777);
                graphics.fillRect(0, 84 + slot * 18, 107, 2);
                font.palette = 0;
                // An empty category shows the text 146 once, in the first row.
                if (categoryItems[cursor][0] == -1) {
                    if (slot == 0) {
                        font.palette = 2;
                        font.drawText(graphics, texts[146], 53, 84 + slot * 18 + 9 + 2, 3);
                    }
                } else if (categoryItems[cursor][slot] >= 0) {
                    int slotItem;
                    boolean notAvailable = notAvailableInLevel(slotItem = categoryItems[cursor][slot]);
                    boolean earlier = availableInEarlierLevel(slotItem);
                    int[] def = itemDefs[worldIndex][slotItem];
                    if (slot == subCursor) {
                        font.palette = 0;
                    } else {
                        font.palette = 1;
                    }
                    if (notAvailable && !earlier) {
                        font.drawText(graphics, texts[147], 53, 84 + slot * 18 + 9 + 2, 3);
                    } else {
                        if (def[4] - upgradeLevels[world][categoryItems[cursor][slot]] <= 0) {
                            font.palette = 2;
                        }
                        if (notAvailable && earlier) {
                            font.palette = 2;
                        }
                        // Category 4 names and their arrows sit 6 pixels further left than the
                        // other categories.
                        if (cursor == 4) {
                            font.drawText(graphics, texts[def[0]], 47, 84 + slot * 18 + 9 + 2, 3);
                        } else {
                            font.drawText(graphics, texts[def[0]], 53, 84 + slot * 18 + 9 + 2, 3);
                        }
                    }
                    // lastWidth comes from the name just drawn, so the arrows below hug that text;
                    // it must be read before anything else is drawn.
                    int textWidth = Sprite.lastWidth;
                    if (slot == subCursor) {
                        int offset = 0;
                        if (cursor == 4 && (!notAvailable || earlier)) {
                            drawArrow(53 - (textWidth >> 1) - 5 - 0 - 6, 84 + slot * 18 + 9 + 1, 3);
                            drawArrow(53 + (textWidth >> 1) + 5 + 0 - 6, 84 + slot * 18 + 9 + 1, 2);
                        } else {
                            drawArrow(53 - (textWidth >> 1) - 5 - 0, 84 + slot * 18 + 9 + 1, 3);
                            drawArrow(53 + (textWidth >> 1) + 5 + 0, 84 + slot * 18 + 9 + 1, 2);
                        }
                    }
                    if (!notAvailable || earlier) {
                        if (itemIsNew[slotItem]) {
                            drawNewMarker(92, 84 + slot * 18 + 1);
                        }
                        // Viewing a listed item clears its saved new flag, but itemIsNew is a copy
                        // taken on entry, so the marker stays visible until the shop is left or
                        // the item is bought or reset.
                        newItemFlags[worldIndex][slotItem] = false;
                    }
                }
            }
        }
    }

    // True when the item is not offered in the current level.
    private static boolean notAvailableInLevel(int item) {
        int[] available = levelItems[worldIndex][levelIndex];
        for (int i = 0; i < available.length; i++) {
            if (available[i] == item) {
                return false;
            }
        }
        return true;
    }

    // True when the item was offered in one of the earlier levels of the current world.
    private static boolean availableInEarlierLevel(int item) {
        int world = worldIndex;
        int level = levelIndex;
        // Only levels before the current one are checked; in level 0 this is always false.
        for (int earlierLevel = 0; earlierLevel < level; earlierLevel++) {
            int[] available = levelItems[world][earlierLevel];
            for (int i = 0; i < available.length; i++) {
                if (available[i] == item) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void newGameConfirmScreen(int phase) {
        if (phase == 0) {
            cursor = 0;
            menuItems = confirmMenuItems;
            return;
        }
        if (phase == 2) {
            int selected = pollMenuSelection();
            drawBackground();
            updateArrowBounce(frameDelta);
            fonts[0].drawText(graphics, texts[246], 88, 10, 17);
            drawMenu();
            drawSoftKey(2, true);
            drawSoftKey(1, false);
            // Back and a selection in the same frame both set a state; the selection's state is
            // set last.
            if (keyPressed[14] == 1) {
                setState(13);
            }
            switch (selected) {
                case 0:
                    newGameChosen = true;
                    setState(55);
                    return;
                case 1:
                    {
                        // The second choice moves to level 1 and saves before returning to state
                        // 13.
                        levelIndex = 1;
                        saveGame(true);
                        briefingSeen = false;
                        setState(13);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    // Pages 10 to 12 of the story; the last page moves on to the next screen.
    private static void storyScreen(int phase) {
        if (phase == 0) {
            setViewport(0, 176, 0, 208);
            cursor = 10;
            return;
        }
        if (phase == 2) {
            if (keyPressed[5] == 1 || keyPressed[13] == 1) {
                // Pages run from 10 to 12; confirming on 12 leaves for state 36 after an ending
                // reached from play, otherwise for state 11.
                if (cursor == 12) {
                    playSound(2, 0, 1);
                    if (endingFromGame) {
                        transitionTo(25, 36);
                    } else {
                        transitionTo(25, 11);
                    }
                } else {
                    cursor++;
                }
            }
            drawBackground();
            drawStoryPage(cursor);
            updateTransition(frameDelta);
            drawTransition();
            drawSoftKey(2, true);
        }
    }

    private static void titleScreen(int phase) {
        if (phase == 0) {
            animator.sprite = sprites[backgroundSpriteIndex()];
            animator.play(6, -1);
            return;
        }
        if (phase == 2) {
            Sprite font = fonts[0];
            if (keyPressed[5] == 1 || keyPressed[13] == 1) {
                setState(38);
            }
            drawScene(-1, 1, 0, 322, -1);
            if ((elapsedTime & 0xfffL) < 2048L) {
                font.palette = 0;
                font.drawText(graphics, texts[26], 88, 160, 3);
            }
            drawSoftKey(2, true);
        }
    }

    // Choice between two options shown side by side; left and right toggle the selection.
    private static void optionChoiceScreen(int phase) {
        if (phase == 0) {
            selectedOption = 0;
            return;
        }
        if (phase == 2) {
            int frameX = 0;
            updateArrowBounce(frameDelta);
            drawBackground();
            fonts[0].drawText(graphics, texts[29], 88, 16, 3);
            drawDivider(0, 33, 176);
            graphics.setColor(2560777);
            graphics.fillRect(0, 50, 176, 98);
            drawDivider(0, 148, 176);
            drawImage(graphics, 45, 88, 156, 3);
            // 44 and 132 are the centres of the left and right halves of the 176-pixel screen.
            if (selectedOption == 0) {
                frameX = 44;
            } else if (selectedOption == 1) {
                frameX = 132;
            }
            graphics.setColor(4987412);
            graphics.fillRect(frameX - 20, 58, 40, 70);
            graphics.setColor(10172198);
            graphics.drawRect(frameX - 20, 58, 40, 70);
            drawArrow(frameX - 20 - 15 + 0, 93, 2);
            drawArrow(frameX + 20 + 15 - 0, 93, 3);
            sprites[6].drawFrame(graphics, 0, 44, 120, 0);
            sprites[7].drawFrame(graphics, 0, 132, 120, 1);
            fonts[0].drawText(graphics, texts[30], 44, 143, 3);
            fonts[0].drawText(graphics, texts[31], 132, 143, 3);
            drawSoftKey(2, true);
            drawSoftKey(1, false);
            // With only two options, either direction key toggles the choice.
            if (keyPressed[3] == 1 || keyPressed[4] == 1) {
                if (selectedOption == 0) {
                    selectedOption = 1;
                } else {
                    selectedOption = 0;
                }
            }
            if (keyPressed[14] == 1) {
                setState(11);
                saveGame(true);
            }
            // Both back and confirm save before the state change takes effect.
            if (keyPressed[13] == 1 || keyPressed[5] == 1) {
                setState(22);
                saveGame(true);
            }
        }
    }
}
