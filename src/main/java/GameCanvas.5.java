import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int frameCounter;
    static int[] workValues;
    static byte[][] strings;
    static Graphics gfx;
    // Time elapsed since the previous frame.
    static int frameTime;
    static long lastTime;
    static byte[] keys;
    static boolean[] flags;
    static boolean running;
    static int state;
    static int targetState = -1;
    static int pendingState = -1;
    static int previousState = -1;
    // 0 = entering the state, 1 = leaving it, 2 = running it.
    static int phase = -1;
    static GameObject primaryObject;
    static GameObject secondaryObject;
    static int stagePoints;
    static int score;
    static int layerCount;
    static Image backImage;
    static int[][] tileMap;
    static int tileCount;
    static int[] tileX;
    static int[] tileY;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int[][] enemyData;
    static int[][] itemData;
    static int levelTarget;
    static int[] scores;
    static int menuCursor;
    static int menuTop;
    static int menuSize;
    static int menuTimer;
    static int[] menuItems;
    static boolean[] menuEnabled;
    static GameObject[] objects;
    static GameObject[] effects;
    static int objectCount;
    static int[] objectState;
    static int cameraX;
    static int cameraY;
    static int shakeTime;
    static int[][] spawnTable;
    static int[][] pathTable;
    static int[][] waveTable;
    static int[] bonusValues;
    static GameObject[] bullets;
    static GameObject[] pickups;
    static int bulletCount;
    static int pickupCount;
    static byte[] stageTitle;
    static byte[] levelTitle;
    static int maxEnergy;
    static int weaponPower;
    static int specialItemIndex;
    static int specialItemCount;
    static boolean requirementMet;
    static int hintPages;
    static byte[][] fontData;
    static short[][] fontPalettes;
    static SpriteSheet[] fonts;
    static int[] rgbBuffer;
    static short[] pixelBuffer;
    static SpriteSheet[] sprites;
    static SpriteSheet[] images;
    static int logoTimer;
    static int logoStep;
    static Actor logoActor;
    static int fadeTimer;
    static int gameMode;
    static int level;
    static int stage;
    static boolean gameFinished;
    static int totalPoints;
    static int points;
    static byte[][] itemCounts;
    static byte[][] itemLevels;
    static boolean[][] itemAvailable;
    static int levelCount;
    static int extraPoints;
    static boolean[] unlocks = new boolean[3];
    static int spawnTimer;
    static int areaTop;
    static int areaBottom;
    static int areaLeft;
    static int areaRight;
    static int[] particleX;
    static int[] particleY;
    static int[] particleDx;
    static int[] particleDy;
    static int[] particleLife;
    static Actor[] particles;
    static int redrawFlags;
    static int[][] stageInfo;
    static int[][] stageDefaults;
    static int[][][] upgradeInfo;
    static int[][][] levelInfo;
    static int[][][] levelUnlocks;
    static boolean stageChanged;
    /**
     * The shown code reads only the row count of this table, which sets the number of stages.
     */
    static int[][] stageMap = {{0, 0, 135, 56, 6}, {1, 1, 69, 81, 7}, {2, 2, 104, 37, 8}, {3, 3, 124, 88, 9},
            {4, 4, 148, 112, 10}, {5, 5, 187, 98, 11}};
    static int loadStep;
    static int[] stats;
    static int stageBackground;
    static int levelBackground;
    static boolean[] spriteLoaded;
    static int[] spriteRefs;
    static boolean[] imageLoaded;
    static int[] availability;
    static int stageMusic;
    static int defense;
    static int loadingMode = -1;
    static boolean freePlay;
    static byte[] progressMarks;
    static boolean initialized;

    private static void updateState() {
        switch (state) {
            case 1:
                if (phase == 2) {
                    // Each frame runs one loading step. The counter is raised before the switch,
                    // so step N runs when loadStep held N-1.
                    loadStep++;
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, 208);
                    switch (loadStep) {
                        case 0:
                            pixelBuffer = new short[10000];
                            rgbBuffer = new int[10000];
                            // SpriteSheet shares this buffer, so a shade fill also changes what
                            // SpriteSheet sees in it. Its 10000 entries match the 100x100 tiles of
                            // drawShade.
                            SpriteSheet.pixels = pixelBuffer;
                            images = new SpriteSheet[48];
                            openResource("image");
                            loadImage(46);
                            closeResource();
                            return;
                        case 1:
                            sprites = new SpriteSheet[72];
                            fonts = new SpriteSheet[5];
                            fontData = new byte[5][];
                            fontPalettes = new short[5][4];
                            spriteLoaded = new boolean[72];
                            stats = new int[20];
                            spriteRefs = new int[72];
                            imageLoaded = new boolean[48];
                            itemCounts = new byte[10][10];
                            itemAvailable = new boolean[10][10];
                            itemLevels = new byte[10][10];
                            progressMarks = new byte[20];
                            // This must follow the allocations above, because it writes into
                            // itemLevels, itemCounts, itemAvailable and progressMarks.
                            resetProgress();
                            loadConfig();
                            initialized = true;
                            Actor.volume = 327;
                            playSound(5, -1);
                            loadProgress(true);
                            for (int i = 0; i < unlocks.length; i++) {
                                unlocks[i] = false;
                            }
                            gameMode = 0;
                            setState(2);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                if (phase == 0) {
                    logoTimer = 0;
                    logoStep = 0;
                    logoActor = new Actor();
                    logoActor.sheet = sprites[5];
                    // The logo is drawn centred on y 104, so this puts the actor on the logo's
                    // bottom edge.
                    logoActor.y = (208 + imageHeight(46)) / 2;
                    logoActor.x = 0;
                    logoActor.setAnimation(0, -1);
                    clearMenu();
                    addMenuItem(0);
                    addMenuItem(1);
                    addMenuItem(4);
                    addMenuItem(2);
                    addMenuItem(10);
                    return;
                }
                if (phase == 2) {
                    setClip(gfx, 0, 0, 176, 208);
                    logoTimer += frameTime;
                    if (logoStep == 0) {
                        // The logo is revealed from the left while the actor walks across it.
                        int revealX = 216 * logoTimer / 12288 - 20;
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 176, 208);
                        setClip(gfx, 0, 0, revealX, 208);
                        drawImage(gfx, 46, 88, 104, 3);
                        logoActor.x = revealX;
                        logoActor.update(frameTime);
                        setClip(gfx, 0, 0, 176, 208);
                        logoActor.draw(gfx);
                        if (logoTimer > 12288) {
                            logoTimer = 0;
                            logoStep = 1;
                            return;
                        }
                        break;
                    }
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, 208);
                    drawImage(gfx, 46, 88, 104, 3);
                    // updateMenu runs every frame, because it is evaluated first. A selection only
                    // counts once 20480 has passed since the reveal ended.
                    if (updateMenu() && logoTimer >= 20480) {
                        setState(27);
                        return;
                    }
                    break;
                }
                if (phase == 1) {
                    // Clearing the references before System.gc lets the logo image and its sheet
                    // be reclaimed.
                    images[46] = null;
                    sprites[5] = null;
                    logoActor = null;
                    System.gc();
                    return;
                }
                break;
            case 7:
                if (phase == 0) {
                    clearMenu();
                    // The extra entries appear only when the menu was entered from the title state
                    // 27.
                    if (previousState == 27) {
                        addMenuItem(9);
                        addMenuItem(3);
                    } else {
                        addMenuItem(10);
                    }
                    addMenuItem(11);
                    addMenuItem(16);
                    addMenuItem(17);
                    addMenuItem(13);
                    addMenuItem(12);
                    addMenuItem(15);
                    addMenuItem(14);
                    return;
                }
                if (phase == 2) {
                    if (updateMenu()) {
                        advanceState();
                    }
                    drawMenu();
                    return;
                }
                break;
            case 8:
                // In loading mode 2 this waits until isLoading(0) reports false.
                if (phase == 2 && (loadingMode != 2 || !isLoading(0))) {
                    int stageIndex = stage;
                    int levelIndex = level;
                    // The table is sized per stage; every default and level unlock index must be
                    // below stageInfo[stage][4], or the writes below throw.
                    availability = new int[stageInfo[stageIndex][4]];
                    for (int i = 0; i < stageDefaults[stageIndex].length; i++) {
                        availability[stageDefaults[stageIndex][i]] = 1;
                    }
                    for (int i = 0; i < levelUnlocks[stageIndex][levelIndex].length; i++) {
                        availability[levelUnlocks[stageIndex][levelIndex][i]] = 1;
                    }
                    maxEnergy = stageInfo[stageIndex][3];
                    weaponPower = 32768;
                    // Owned, unlocked items apply in index order, so a later item can block an
                    // entry that an earlier one enabled. Type 0 enables entry [7] unless it is
                    // already -1, and blocks entry [8] when that is non-negative. Type 1 adds
                    // count times [7] to the energy. Type 2 keeps the highest power. Types 3 and 4
                    // let the last matching item win.
                    defense = 0;
                    specialItemIndex = -1;
                    for (int item = 0; item < 10; item++) {
                        if (itemCounts[stageIndex][item] > 0 && !isItemLocked(item)) {
                            switch (upgradeInfo[stageIndex][item][6]) {
                                case 0:
                                    if (availability[upgradeInfo[stageIndex][item][7]] != -1) {
                                        availability[upgradeInfo[stageIndex][item][7]] = 1;
                                    }
                                    if (upgradeInfo[stageIndex][item][8] >= 0) {
                                        availability[upgradeInfo[stageIndex][item][8]] = -1;
                                    }
                                    break;
                                case 1:
                                    maxEnergy += itemCounts[stageIndex][item] * upgradeInfo[stageIndex][item][7];
                                    break;
                                case 2:
                                    if (weaponPower < upgradeInfo[stageIndex][item][7]) {
                                        weaponPower = upgradeInfo[stageIndex][item][7];
                                    }
                                    break;
                                case 3:
                                    defense = upgradeInfo[stageIndex][item][7];
                                    break;
                                case 4:
                                    specialItemIndex = item;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    stageTitle = strings[stageInfo[stageIndex][0]];
                    levelTitle = strings[levelInfo[stageIndex][levelIndex][0]];
                    stageBackground = stageInfo[stageIndex][1];
                    levelBackground = levelInfo[stageIndex][levelIndex][1];
                    stageMusic = stageInfo[stageIndex][2];
                    levelTarget = levelInfo[stageIndex][levelIndex][3];
                    levelCount = levelInfo[stageIndex].length;
                    requirementMet = true;
                    int requiredItem;
                    // A negative or out-of-range required item counts as met.
                    if ((requiredItem = levelInfo[stageIndex][levelIndex][4]) >= 0 && requiredItem < itemCounts[stageIndex].length) {
                        requirementMet = itemCounts[stageIndex][requiredItem] > 0;
                    }
                    prepareStage();
                    advanceState();
                    return;
                }
                break;
            case 9:
                if (phase == 0) {
                    clearMenu();
                    addMenuItem(20);
                    addMenuItem(24);
                    addMenuItem(43);
                    addMenuItem(21);
                    addMenuItem(44);
                    addMenuItem(22);
                    addMenuItem(26);
                    addMenuItem(27);
                    addMenuItem(28);
                    addMenuItem(29);
                    addMenuItem(60);
                    addMenuItem(23);
                    addMenuItem(40);
                    addMenuItem(41);
                    addMenuItem(42);
                    addMenuItem(25);
                    return;
                }
                if (phase == 2) {
                    boolean selected = updateMenu();
                    drawMenu();
                    if (selected) {
                        setState(51);
                        return;
                    }
                }
                break;
            case 10:
                if (phase == 2 && (loadingMode != 2 || !isLoading(0))) {
                    // Stage data is released before System.gc, so the memory is free before the
                    // next state loads.
                    releaseStageGraphics();
                    releaseStageData();
                    releaseActors();
                    releaseParticles();
                    System.gc();
                    changeState(7, targetState);
                    return;
                }
                break;
            case 11:
                mainMenuPhase(phase);
                return;
            case 12:
                optionsPhase(phase);
                return;
            case 13:
                stageSelectPhase(phase);
                return;
            case 14:
                levelSelectPhase(phase);
                return;
            case 15:
                if (phase == 2) {
                    drawConfirmDialog(28, 0, 1);
                    if (keys[13] == 1) {
                        setState(0);
                    }
                    if (keys[14] == 1) {
                        setState(11);
                        return;
                    }
                }
                break;
            case 16:
                if (phase == 2) {
                    setState(55);
                    return;
                }
                break;
            case 18:
                settingsPhase(phase);
                return;
            case 19:
                helpPhase(phase);
                return;
            case 20:
                newGamePhase(phase);
                return;
            case 22:
                aboutPhase(phase);
                return;
            case 23:
                if (phase == 2) {
                    drawConfirmDialog(20, 0, 1);
                    // Both keys are tested in the same frame. With both at 1, progress is still
                    // reset and saved before setState(11) is called.
                    if (keys[13] == 1) {
                        resetProgress();
                        saveProgress(true);
                        setState(20);
                    }
                    if (keys[14] == 1) {
                        setState(11);
                        return;
                    }
                }
                break;
            case 24:
                highScorePhase(phase);
                return;
            case 25:
                creditsPhase(phase);
                return;
            case 26:
                instructionsPhase(phase);
                return;
            case 27:
                titlePhase(phase);
                return;
            case 28:
                continuePhase(phase);
                return;
            case 34:
                endingPhase(phase);
                return;
            case 36:
                resultPhase(phase);
                return;
            case 38:
                if (phase == 2) {
                    changeState(8, 39);
                    return;
                }
                break;
            case 39:
                if (phase == 0) {
                    clearMenu();
                    addMenuItem(31);
                    addMenuItem(32);
                    addMenuItem(33);
                    addMenuItem(34);
                    addMenuItem(35);
                    addMenuItem(38);
                    addMenuItem(36);
                    addMenuItem(50);
                    addMenuItem(30);
                    addMenuItem(37);
                    addMenuItem(51);
                    addMenuItem(39);
                    return;
                }
                if (phase == 2) {
                    if (updateMenu()) {
                        setState(41);
                    }
                    drawMenu();
                    return;
                }
                break;
            case 40:
                if (phase == 2) {
                    updateRecords(1);
                    storeRecords();
                    changeState(7, 11);
                    return;
                }
                break;
            case 41:
                shopPhase(phase);
                break;
            case 50:
                playPhase(phase);
                return;
            case 51:
                briefingPhase(phase);
                return;
            case 52:
                pausePhase(phase);
                return;
            case 53:
                levelClearPhase(phase);
                return;
            case 54:
                if (phase == 0) {
                    fadeTimer = 2048;
                    return;
                }
                if (phase == 2) {
                    fadeTimer -= frameTime;
                    if (fadeTimer < 0) {
                        fadeTimer = 0;
                        advanceState();
                    }
                    redrawFlags |= 0xb;
                    drawScene();
                    // The shade level rises from 0 when fadeTimer is 2048 to 128 when it reaches
                    // 0. Halfway, at 1024, it is 64.
                    setShadeLevel(128 - 128 * fadeTimer / 2048);
                    return;
                }
                break;
            case 55:
                changeState(8, 9);
                return;
            case 56:
                hintPhase(phase);
                return;
            case 57:
                gameOverPhase(phase);
                return;
            case 58:
                upgradePhase(phase);
                return;
            case 59:
                equipPhase(phase);
                return;
            case 60:
                statusPhase(phase);
                return;
            case 61:
                bonusPhase(phase);
                return;
            case 62:
                cutscenePhase(phase);
                return;
            default:
                break;
        }
    }

    private static int gameModeId() {
        // Every mode other than 1 maps to 6.
        if (gameMode == 0) {
            return 6;
        }
        if (gameMode == 1) {
            return 7;
        }
        return 6;
    }

    private static void resetProgress() {
        stage = 0;
        level = 0;
        gameFinished = false;
        // Only the first stageMap.length rows of the 10-row item tables are cleared; the remaining
        // rows keep their values.
        for (int row = 0; row < stageMap.length; row++) {
            for (int col = 0; col < 10; col++) {
                itemLevels[row][col] = 0;
            }
            for (int col = 0; col < 10; col++) {
                itemCounts[row][col] = 0;
                itemAvailable[row][col] = true;
            }
        }
        for (int i = 0; i < 20; i++) {
            progressMarks[i] = 0;
        }
        totalPoints = 0;
        points = 0;
        extraPoints = 0;
    }

    // Maps value / total onto a rating from 0 to 5.
    private static byte ratingFor(int value, int total) {
        // total must not be zero, and value must stay below 2^19 or the shift overflows. value
        // equal to total gives 3, and anything under three fifths of total gives 0. Reaching 5
        // needs value to be about 1.4 times total.
        int ratio = (value << 12) / total;
        int rating = ratio * 5 >> 12;
        rating -= 2;
        if (rating < 0) {
            rating = 0;
        }
        if (rating > 5) {
            rating = 5;
        }
        return (byte) rating;
    }

    private static void setShadeLevel(int level) {
        // Only bits 4 to 7 of level are kept, placed in the top four bits of every pixel. For
        // example, 128 becomes 0x8000, and 256 wraps to 0.
        int shade = ((level >> 4) & 0xf) << 12;
        for (int i = 0; i < 10000; i++) {
            pixelBuffer[i] = (short) shade;
        }
    }

    private static void drawShade(Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // 100x100 tiles at x 0 and 100 and at y 0, 100 and 200 cover the 176x208 screen; the edge
        // tiles overhang and are clipped.
        for (int x = 0; x < 176; x += 100) {
            for (int y = 0; y < 208; y += 100) {
                directGraphics.drawPixels(pixelBuffer, true, 0, 100, x, y, 100, 100, 0, 444);
            }
        }
    }

    private static void drawNumber(int fontIndex, int style, int value, int x, int y, int anchor, int prefixText) {
        SpriteSheet font = fonts[fontIndex];
        SpriteSheet.formatNumber(value);
        SpriteSheet.digitStart--;
        // The first byte of the prefix string goes into the slot just before the digits.
        // formatNumber must therefore leave digitStart above zero.
        SpriteSheet.digitBuffer[SpriteSheet.digitStart] = strings[prefixText][0];
        font.fontStyle = style;
        font.drawText(gfx, SpriteSheet.digitBuffer, x, y, anchor);
        SpriteSheet.digitStart = -1;
        SpriteSheet.digitEnd = -1;
    }

    // Draws a text whose glyphs jitter vertically by a random amount.
    private static void drawWavyText(int text, int x, int y, int anchor) {
        SpriteSheet font;
        (font = fonts[1]).layoutText(strings[text], 0, -1);
        // Anchor bits follow Graphics: HCENTER (1) wins over RIGHT (8), and VCENTER (2) wins over
        // BOTTOM (0x20).
        if ((anchor & 1) != 0) {
            x -= SpriteSheet.textWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x -= SpriteSheet.textWidth;
        }
        if ((anchor & 2) != 0) {
            y -= SpriteSheet.textHeight >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= SpriteSheet.textHeight;
        }
        for (int i = 0; i < SpriteSheet.glyphCount; i++) {
            // The glyph id is masked so that byte values above 127 stay positive.
            font.drawFrame(gfx, 0, SpriteSheet.glyphIds[i] & 0xff, x + SpriteSheet.glyphX[i], y + SpriteSheet.glyphY[i] + random(-1, 2), 0);
        }
    }

    private static void completeLevel() {
        // Points count only until the game has been finished once, so replaying stages adds
        // nothing.
        if (!gameFinished) {
            totalPoints += stagePoints;
            points += stagePoints;
        }
        if (specialItemIndex >= 0) {
            itemCounts[stage][specialItemIndex] = (byte) specialItemCount;
        }
        level++;
        stageChanged = false;
        // After the last level of the last stage, stage and level stay clamped to the final ones.
        // Only the first time does this go to the ending; later completions return to stage
        // selection.
        if (level >= levelCount) {
            if (stage < stageMap.length - 1) {
                level = 0;
                stage++;
                stageChanged = true;
            } else {
                stage = stageMap.length - 1;
                level = levelCount - 1;
                if (!gameFinished) {
                    changeState(10, 34);
                    gameFinished = true;
                    return;
                }
            }
        }
        changeState(10, 13);
    }

    private static void createParticles() {
        particleX = new int[50];
        particleY = new int[50];
        particleDx = new int[50];
        particleDy = new int[50];
        particleLife = new int[50];
        particles = new Actor[50];
        for (int i = 0; i < 50; i++) {
            particles[i] = new Actor();
        }
    }

    private static void releaseParticles() {
        particleX = null;
        particleY = null;
        particleDx = null;
        particleDy = null;
        particleLife = null;
        particles = null;
    }

    /**
     * createParticles must run first, and sprites[70] must be loaded, because every particle takes
     * that sheet.
     */
    private static void initParticles(int left, int right, int top, int bottom) {
        spawnTimer = 819;
        for (int i = 0; i < 50; i++) {
            particleLife[i] = 0;
            particles[i].sheet = sprites[70];
        }
        // Area bounds and particle positions are held with 12 fractional bits.
        areaTop = top << 12;
        areaBottom = bottom << 12;
        areaLeft = left << 12;
        areaRight = right << 12;
    }

    // Gives a particle a new random horizontal speed, turned back towards the area.
    private static void launchParticle(int index) {
        int speed = random(151552, 307200);
        int direction;
        // direction ends as +1 or -1. A particle already beyond an edge is always sent back
        // towards the area.
        if ((direction = random(0, 2)) != 1) {
            direction = -1;
        }
        int dx = speed * direction;
        int px;
        if ((px = particleX[index]) > areaRight && dx > 0) {
            dx = -dx;
        } else if (px < areaLeft && dx < 0) {
            dx = -dx;
        }
        particleDx[index] = dx;
        particleLife[index] = 4096;
    }

    private static void updateParticles(int elapsed) {
        spawnTimer -= elapsed;
        // The timer is topped up by only one period, so at most one particle spawns per call, and
        // a long frame catches up over later frames. When the pool is full the spawn is dropped
        // after the timer has been reset.
        if (spawnTimer <= 0) {
            spawnTimer += 819;
            int free;
            for (free = 0; free < 50 && particleLife[free] > 0; free++) {}
            if (free >= 50) {
                return;
            }
            particleDy[free] = random(212992, 307200);
            particleX[free] = random(areaLeft, areaRight);
            particleY[free] = areaTop;
            int length = particles[free].sheet.frames.length;
            particles[free].setAnimation(random(0, length), -1);
            launchParticle(free);
        }
        for (int i = 0; i < 50; i++) {
            int life;
            if ((life = particleLife[i]) > 0) {
                int dx = particleDx[i];
                int dy = particleDy[i];
                // Because the divisor is 4096, progress equals life. horizontalFactor is a
                // triangle: 0 at life 0 and 4096, and 4096 at life 2048 (life 1024 gives 2048).
                // verticalFactor rises from 3072 at life 0 to 4096 at full life.
                int progress = (life << 12) / 4096;
                int horizontalFactor = 4096 - (abs(progress - 2048) << 1);
                int verticalFactor = (progress >> 2) + 3072;
                // The product of the scaled time and dx must stay inside an int. With dx up to
                // 307200, elapsed must stay under about 6990.
                int stepX = (elapsed * horizontalFactor >> 12) * dx >> 12;
                int stepY = (elapsed * verticalFactor >> 12) * dy >> 12;
                particleX[i] += stepX;
                particleY[i] += stepY;
                int remaining;
                // A spent particle gets a new life only while it is still above the bottom edge.
                // Otherwise its life is stored as zero or less, which frees the slot.
                if ((remaining = life - elapsed) <= 0 && particleY[i] < areaBottom) {
                    launchParticle(i);
                } else {
                    particleLife[i] = remaining;
                }
            }
        }
    }

    private static void drawParticle(int index) {
        particles[index].x = particleX[index] >> 12;
        particles[index].y = particleY[index] >> 12;
        particles[index].draw(gfx);
    }

    private static void drawParticles() {
        // The clip is narrowed to the particle area and is not restored here.
        setClip(gfx, areaLeft >> 12, areaTop >> 12, areaRight - areaLeft >> 12, areaBottom - areaTop >> 12);
        for (int i = 0; i < 50; i++) {
            if (particleLife[i] > 0) {
                drawParticle(i);
            }
        }
    }

    private static void briefingPhase(int currentPhase) {
        if (currentPhase == 0) {
            playMusic(stageMusic, 1, 1);
            setShadeLevel(128);
            return;
        }
        if (currentPhase == 2) {
            redrawFlags |= 0xb;
            drawScene();
            setShadeLevel(128);
            drawPanel(-12, 59, 200, 135);
            SpriteSheet font;
            (font = fonts[0]).fontStyle = 1;
            font.drawText(gfx, stageTitle, 88, 74, 3);
            font.drawText(gfx, levelTitle, 88, 94, 3);
            // In free play a fixed text replaces the score line.
            if (freePlay) {
                font.drawText(gfx, strings[558], 88, 134, 3);
            } else {
                font.drawText(gfx, strings[400], 13, 134, 6);
                font.fontStyle = 0;
                drawNumber(2, 0, score, 163, 134, 10, 393);
            }
            font.fontStyle = 0;
            font.drawText(gfx, strings[398], 88, 154, 3);
            if (keys[5] == 1) {
                redrawFlags |= 0xb;
                // A hint comes first only when there are hint pages and the level's required item
                // is owned. Otherwise play starts at once.
                if (hintPages > 0 && requirementMet) {
                    initHint();
                    setState(56);
                    return;
                }
                setState(50);
            }
        }
    }
}
