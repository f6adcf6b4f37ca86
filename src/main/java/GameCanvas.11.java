import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    static int[] tempInts;
    static byte[][] texts;
    static Graphics graphics;
    static int frameCount;
    static int gameTime;
    static long frameStartTime;
    static long lastFrameTime;
    static long pauseTime;
    static byte[] dataBuffer;
    static byte[] workBuffer;
    static boolean[] keyStates;
    static int loadingMode;
    static int currentScreen = -1;
    static int nextScreen = -1;
    static int previousScreen = -1;
    static int[] scratch;
    static Random random;
    static int[] tempValues;
    static int playerSpriteId;
    static GameObject playerObject;
    static GameObject bonusObject;
    static Image bufferImage;
    static int[][] tileTable;
    static int[] tileOffsets;
    static int scrollX;
    static int scrollY;
    static int viewX;
    static int viewY;
    static int[] counters;
    static boolean[] stateFlags;
    static boolean redrawNeeded;
    static int[][] pathTable;
    static int pathCount;
    static int[][] spawnTable;
    static GameObject[] entities;
    static GameObject[] obstacles;
    static GameObject[] pickups;
    static GameObject[] opponents;
    static Sprite[] fonts;
    static Sprite[] sprites;
    static int unlockedLevel;
    static int difficulty;
    static int language;
    static boolean soundEnabled;
    static int totalScore;
    static int totalMoney;
    static byte[][] recordNames;
    static byte[][] recordValues;
    static boolean[][] unlockFlags;
    static int selectedCharacter;
    static int[][] trackStats;
    static boolean[] trackFlags;
    static int[][] levelHeaders;
    static int[][] levelLists;
    static int[][][] levelObjects;
    static int[][][] levelPaths;
    static int[][][] pathLinks;
    static int[][][] pathNodes;
    static boolean raceStarted;
    static boolean[] achievements;
    static boolean[] trackUnlocked;
    static SpriteAnim menuAnim;
    static int[][] levelTable = {{0, 0, 135, 56, 6}, {1, 1, 69, 81, 7}, {2, 2, 104, 37, 8}, {3, 3, 124, 88, 9},
            {4, 4, 148, 112, 10}, {5, 5, 187, 98, 11}};
    static int loadIndex;
    static int[] loadSteps;
    static int loadStepCount;
    static int currentLevel;
    static int currentTrack;
    static boolean[] spriteCacheAllowed;
    static int[] spritePaletteMasks;
    static boolean[] imagesNeeded;
    static int[] levelData;
    static int musicId;
    static int bonusCount;
    static SpriteAnim loadingAnim;
    static byte[][] loadingTexts;
    static int levelResource = -1;
    static int soundCount;
    static byte[][] soundData;
    static byte[] soundTypes;
    static boolean soundDisabled = false;
    static Player soundPlayer;
    static int currentSound = -1;
    static int soundState = 0;
    static int soundVolume = 100;
    static boolean[] soundChannels;
    static byte[] soundFlags;
    static int queuedSound = -1;
    static boolean resetProgress;
    static int sessionScore;
    static int sessionTime;
    static byte[] profileData;
    static boolean igpVisited;
    static Sprite igpSprite;
    static Sprite igpExtraSprite;

    private static void resetLoading() {
        loadIndex = -1;
        loadStepCount = 0;
        // There are 72 sprite slots and 48 image slots. Every sprite is allowed a cache until a
        // request says otherwise.
        for (int i = 0; i < 72; i++) {
            spritePaletteMasks[i] = 0;
            spriteCacheAllowed[i] = true;
        }
        for (int i = 0; i < 48; i++) {
            imagesNeeded[i] = false;
        }
    }

    private static void addLoadStep(int step) {
        // There is no bounds check here. Callers must keep the step count within the length of
        // loadSteps.
        loadSteps[loadStepCount] = step;
        loadStepCount++;
    }

    // Runs one queued loading step per call; returns true once every step has been done.
    private static boolean doLoadStep() {
        // The first call only moves the index from -1 to 0 without running a step, so one loading
        // frame is shown before any real work starts.
        if (loadIndex == -1) {
            loadIndex++;
        } else if (loadIndex < loadStepCount) {
            try {
                executeLoadStep(loadSteps[loadIndex]);
                loadIndex++;
                System.gc();
                // In every loading mode except 1, each step is followed by a 100 ms pause.
                if (loadingMode != 1) {
                    Thread.sleep(100L);
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(e.toString()).append(" at step: ").append(loadIndex).toString());
            }
        } else if (loadIndex == loadStepCount) {
            loadIndex++;
        }
        // True only after one extra call past the last step. With 4 steps that is the sixth call:
        // -1→0, four steps, then 4→5.
        if (loadIndex == loadStepCount + 1) {
            return true;
        }
        return false;
    }

    private static void paintLoading() {
        // Progress is in 12-bit fixed point, where 4096 means done. For example, loadIndex 3 of 7
        // steps gives 3*4096/8 = 1536, and with 9 anim frames it shows frame 1536*8>>12 = 3.
        int progress = (loadIndex << 12) / (loadStepCount + 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        Sprite font;
        (font = fonts[0]).palette = 0;
        font.drawString(graphics, loadingTexts[0], 88, 158, 3);
        int animFrames = loadingAnim.sprite.getAnimFrameCount(0);
        loadingAnim.sprite.paintAnimFrame(graphics, 0, progress * (animFrames - 1) >> 12, 88, 104, 0);
    }

    private static void requestSprite(int spriteId, int palette) {
        requestSprite(spriteId, palette, true);
    }

    // A negative palette requests every palette of the sprite.
    private static void requestSprite(int spriteId, int palette, boolean buildCache) {
        int mask;
        if (palette < 0) {
            // 65535 sets the low 16 bits, so every palette index from 0 to 15 is requested.
            mask = 65535;
        } else {
            mask = 1 << palette;
        }
        spritePaletteMasks[spriteId] |= mask;
        // The last request for a sprite sets whether its cache is built, overriding earlier calls.
        spriteCacheAllowed[spriteId] = buildCache;
    }

    private static void loadRequestedSprites(boolean buildCaches) {
        loadRequestedSprites(buildCaches, true);
    }

    // Loads at most five requested sprites per call.
    private static void loadRequestedSprites(boolean buildCaches, boolean openPack) {
        int loaded = 0;
        // The snapshot keeps the masks from before they are overwritten with -1. Entries after the
        // five-sprite cutoff stay 0 here, so caches are built only for sprites loaded in this
        // call.
        int[] masks = new int[spritePaletteMasks.length];
        if (openPack) {
            openPack("sprite");
        }
        for (int i = 0; i < 72; i++) {
            masks[i] = spritePaletteMasks[i];
            if (spritePaletteMasks[i] > 0) {
                Sprite sprite;
                (sprite = new Sprite()).load(readPackEntry(i), 0, 0, -1);
                sprites[i] = sprite;
                // Setting the mask to -1 marks the sprite as loaded, because only positive masks
                // are loaded. Unloaded requests stay positive, so repeated calls (steps 26 to 29)
                // pick up the rest.
                spritePaletteMasks[i] = -1;
                if (++loaded >= 5) {
                    break;
                }
            }
        }
        if (openPack) {
            closePack();
        }
        if (buildCaches) {
            buildSpriteCaches(masks);
        }
        System.gc();
    }

    private static void buildSpriteCaches(int[] masks) {
        for (int i = 0; i < masks.length; i++) {
            if (masks[i] > 0 && spriteCacheAllowed[i]) {
                for (int palette = 0; palette < sprites[i].paletteCount; palette++) {
                    // Mask bits above paletteCount are ignored, so an all-palettes mask builds
                    // only the palettes that exist.
                    if ((masks[i] & 1 << palette) != 0) {
                        sprites[i].buildCache(palette, 0, -1, -1);
                    }
                }
                // The cache is finished even if no palette bit matched.
                sprites[i].finishCache();
            }
        }
    }

    private static void loadRequestedImages() {
        openPack("image");
        for (int i = 0; i < 48; i++) {
            // The needed flags are not cleared here, so a later call loads the same images again.
            if (imagesNeeded[i]) {
                loadImage(i);
            }
        }
        closePack();
    }

    private static void executeLoadStep(int step) throws Exception {
        switch (step) {
            case 0:
                openPack("misc");
                initSound(19, 0, 1);
                initFonts(-1, 2);
                loadFont(0, 3);
                loadFont(1, 4);
                loadFont(2, 5);
                loadFont(3, 6);
                loadTexts(7, 0, 1);
                // The loading texts are kept as their own array before texts is released and
                // reloaded from entry 9.
                loadingTexts = texts;
                releaseTexts();
                loadTexts(9, 0, 1);
                closePack();
                return;
            case 1:
                sprites[0] = new Sprite();
                openPack("sprite");
                sprites[0].load(readPackEntry(0), 0, 0, -1);
                setFontSprite(sprites[0], 0);
                if (fonts[0] != null) {
                    for (int palette = 0; palette < fonts[0].paletteCount; palette++) {
                        fonts[0].buildCache(palette, 0, -1, -1);
                    }
                    fonts[0].finishCache();
                    // The raw font data is dropped once every palette is cached.
                    fonts[0].releaseData();
                }
                System.gc();
                return;
            case 2:
                openPack("sound");
                loadSound(2);
                closePack();
                return;
            case 3:
                {
                    accessRecordStore(false);
                    bufferImage = Image.createImage(484, 209);
                    return;
                }
            case 4:
                requestSprite(4, -1);
                requestSprite(62, -1);
                requestSprite(61, -1);
                // Reads from the "sprite" pack that step 1 opened and left open, then closes it.
                // This step must come after step 1.
                loadRequestedSprites(true, false);
                closePack();
                loadingAnim = new SpriteAnim();
                loadingAnim.sprite = sprites[4];
                return;
            case 9:
                sprites[1] = new Sprite();
                sprites[2] = new Sprite();
                sprites[3] = new Sprite();
                openPack("sprite");
                sprites[1].load(readPackEntry(1), 0, 0, -1);
                sprites[2].load(readPackEntry(2), 0, 0, -1);
                sprites[3].load(readPackEntry(3), 0, 0, -1);
                closePack();
                setFontSprite(sprites[1], 1);
                setFontSprite(sprites[2], 2);
                setFontSprite(sprites[3], 3);
                for (int i = 1; i < fonts.length; i++) {
                    if (fonts[i] != null) {
                        for (int palette = 0; palette < fonts[i].paletteCount; palette++) {
                            fonts[i].buildCache(palette, 0, -1, -1);
                        }
                        fonts[i].finishCache();
                        fonts[i].releaseData();
                    }
                }
                break;
            case 10:
                openPack("misc");
                loadTexts(9, 0, 1);
                closePack();
                return;
            case 11:
                openPack("sprite");
                requestSprite(6, -1);
                requestSprite(7, -1);
                requestSprite(14, 0);
                // Leaves the "sprite" pack open. Steps 16 and 17 load from it without opening it,
                // and step 17 closes it.
                loadRequestedSprites(true, false);
                return;
            case 12:
                imagesNeeded[9] = true;
                imagesNeeded[10] = true;
                imagesNeeded[43] = true;
                imagesNeeded[44] = true;
                imagesNeeded[45] = true;
                loadRequestedImages();
                return;
            case 13:
                levelHeaders = new int[levelTable.length][5];
                levelLists = new int[levelTable.length][];
                levelObjects = new int[levelTable.length][][];
                levelPaths = new int[levelTable.length][][];
                pathNodes = new int[levelTable.length][][];
                pathLinks = new int[levelTable.length][][];
                openPack("level");
                for (int level = 0; level < levelTable.length; level++) {
                    openPackEntry(levelTable[level][0]);
                    // Header fields are read in file order, and that order puts field 2 before
                    // field 1 in the array.
                    levelHeaders[level][0] = readInt();
                    levelHeaders[level][2] = readByte();
                    levelHeaders[level][1] = readByte();
                    levelHeaders[level][3] = readByte();
                    levelHeaders[level][4] = readByte();
                    int listCount = readByte();
                    levelLists[level] = new int[listCount];
                    for (int i = 0; i < listCount; i++) {
                        levelLists[level][i] = readByte();
                    }
                    int objectCount = readByte();
                    levelObjects[level] = new int[objectCount][9];
                    for (int i = 0; i < objectCount; i++) {
                        levelObjects[level][i][0] = readInt();
                        levelObjects[level][i][1] = readInt();
                        levelObjects[level][i][2] = readShort();
                        levelObjects[level][i][3] = readInt();
                        levelObjects[level][i][4] = readByte();
                        int imageId = readShort();
                        levelObjects[level][i][5] = imageId;
                        // Only image ids within the image table mark an image as needed. Other ids
                        // are still stored in the object.
                        if (imageId >= 0 && imageId < imagesNeeded.length) {
                            imagesNeeded[imageId] = true;
                        }
                        int objectType = readByte();
                        levelObjects[level][i][6] = objectType;
                        switch (objectType) {
                            case 0:
                                levelObjects[level][i][7] = readByte();
                                levelObjects[level][i][8] = readShort();
                                break;
                            case 1:
                                levelObjects[level][i][7] = readByte();
                                break;
                            case 2:
                                // Converts a whole number to 12-bit fixed point. For example, 3
                                // becomes 3000<<12 = 12288000, divided by 1000 gives 12288, which
                                // is 3<<12.
                                levelObjects[level][i][7] = (readByte() * 1000 << 12) / 1000;
                                break;
                            case 3:
                                levelObjects[level][i][7] = (readByte() * 1000 << 12) / 1000;
                                break;
                            default:
                                break;
                        }
                    }
                    int pathTotal = readByte();
                    levelPaths[level] = new int[pathTotal][5];
                    pathNodes[level] = new int[pathTotal][];
                    pathLinks[level] = new int[pathTotal][];
                    for (int i = 0; i < pathTotal; i++) {
                        // Path fields are also read in file order, which fills slots 0, 2, 3, 1
                        // and then 4.
                        levelPaths[level][i][0] = readInt();
                        levelPaths[level][i][2] = readValue();
                        levelPaths[level][i][3] = readByte();
                        levelPaths[level][i][1] = readByte();
                        levelPaths[level][i][4] = readShort();
                        int nodeCount = readByte();
                        pathNodes[level][i] = new int[nodeCount];
                        for (int k = 0; k < nodeCount; k++) {
                            pathNodes[level][i][k] = readByte();
                        }
                        int linkCount = readByte();
                        pathLinks[level][i] = new int[linkCount];
                        for (int k = 0; k < linkCount; k++) {
                            pathLinks[level][i][k] = readByte();
                        }
                    }
                }
                closePack();
                return;
            case 14:
                {
                    trackStats = new int[7][5];
                    trackFlags = new boolean[7];
                    achievements = new boolean[10];
                    trackUnlocked = new boolean[7];
                    playSound(0, 1);
                    raceStarted = false;
                    // Writes the current settings back, creating the record if none exists yet.
                    accessRecordStore(true);
                    resetProgress = false;
                    String version;
                    if ((version = ((MIDlet) GloftPUBM.midlet).getAppProperty("MIDlet-Version")) == null
                            || version.length() == 0) {
                        version = "0.0.0";
                    }
                    // The version text is right-aligned into the end of text entry 293.
                    byte[] bytes;
                    // Text entry 293 must be at least as long as the version string, or the copy
                    // throws and the step fails.
                    System.arraycopy(bytes = version.getBytes(), 0, texts[293], texts[293].length - bytes.length,
                            bytes.length);
                    menuAnim = new SpriteAnim();
                    menuAnim.state = 1;
                    applySettings();
                    return;
                }
            case 15:
                openPack("sound");
                loadSound(0);
                loadSound(1);
                loadSound(2);
                closePack();
                return;
            case 16:
                // Clears earlier requests so that only the sprites listed below are loaded in this
                // step.
                for (int i = 0; i < 72; i++) {
                    spritePaletteMasks[i] = 0;
                    spriteCacheAllowed[i] = true;
                }
                requestSprite(27, -1);
                requestSprite(28, -1);
                requestSprite(29, -1);
                requestSprite(60, -1);
                requestSprite(61, -1);
                loadRequestedSprites(true, false);
                return;
            case 17:
                for (int i = 0; i < 72; i++) {
                    spritePaletteMasks[i] = 0;
                    spriteCacheAllowed[i] = true;
                }
                requestSprite(62, -1);
                requestSprite(63, -1);
                requestSprite(70, -1);
                loadRequestedSprites(true, false);
                closePack();
                return;
            case 20:
                {
                    openPack("misc");
                    loadTexts(8, 0, 1);
                    closePack();
                    System.gc();
                    accessRecordStore(true);
                    System.gc();
                    // resetProgress is cleared in step 14. It only zeroes the session values when
                    // something sets it in between.
                    if (resetProgress) {
                        sessionScore = 0;
                        sessionTime = 0;
                    }
                    applySettings();
                    return;
                }
            case 21:
                System.gc();
                openPack("image");
                return;
            case 22:
                playerSpriteId = getPlayerSpriteId();
                requestSprite(playerSpriteId, -1);
                // With more than one opponent every palette of sprite 26 is needed; a single
                // opponent uses only palette 0.
                if (opponents.length > 1) {
                    requestSprite(26, -1);
                } else {
                    requestSprite(26, 0);
                }
                requestSprite(27, -1);
                requestSprite(28, -1);
                requestSprite(60, -1);
                requestSprite(25, -1);
                requestSprite(29, -1);
                requestSprite(62, -1);
                if (bonusCount > 0) {
                    requestSprite(24, -1);
                }
                requestSprite(70, -1);
                requestSprite(71, -1);
                openPack("sprite");
                System.gc();
                // The pack stays open so that steps 26 to 29 and 60 can load the remaining
                // requests. Only five sprites are loaded per call.
                loadRequestedSprites(true, false);
                return;
            case 23:
                initLevelObjects();
                return;
            case 24:
                openPack("level");
                levelResource = loadLevelResource(currentTrack);
                loadLevel(currentLevel, levelData);
                return;
            case 25:
                openPack("sound");
                loadSound(1);
                loadSound(2);
                loadSound(musicId);
                loadSound(9);
                loadSound(10);
                loadSound(11);
                loadSound(12);
                loadSound(13);
                loadSound(14);
                loadSound(15);
                loadSound(16);
                loadSound(17);
                loadSound(18);
                closePack();
                playSound(musicId, 1);
                return;
            case 26:
                loadRequestedSprites(true, false);
                return;
            case 27:
                loadRequestedSprites(true, false);
                return;
            case 28:
                loadRequestedSprites(true, false);
                return;
            case 29:
                loadRequestedSprites(true, false);
                return;
            case 30:
                loadTexts(3, 0, 1);
                igpVisited = false;
                return;
            case 31:
                openPack("igp_img");
                // The "igp_img" pack stays open across steps 32 to 34 and is closed in step 35.
                loadIgpImages(1, 2);
                return;
            case 32:
                loadIgpImages(2, 3);
                return;
            case 33:
                loadIgpImages(3, 8);
                return;
            case 34:
                loadIgpImages(8, 13);
                return;
            case 35:
                loadIgpImages(13, 17);
                closePack();
                return;
            case 36:
                igpSprite = new Sprite();
                // Reads entry 0 of the "igp" pack, which must already be open from step 38. Step
                // 37 closes it.
                igpSprite.load(readPackEntry(0), 0, 0, -1);
                for (int palette = 0; palette < igpSprite.paletteCount; palette++) {
                    igpSprite.buildCache(palette, 0, -1, -1);
                }
                igpSprite.finishCache();
                return;
            case 37:
                closePack();
                return;
            case 38:
                openPack("igp");
                return;
            case 39:
                openPack("image");
                loadImage(46);
                closePack();
                break;
            case 40:
                initCamera();
                return;
            case 41:
                createEntities();
                initEntities();
                // Entities are created first because each entity's values[7] names the sprite
                // whose data is released here.
                sprites[playerSpriteId].releaseData();
                sprites[26].releaseData();
                for (int i = 0; i < entities.length; i++) {
                    sprites[entities[i].values[7]].releaseData();
                }
                playerObject = new GameObject(0, 12, 3);
                playerObject.anims[0].sprite = sprites[playerSpriteId];
                playerObject.anims[1].sprite = sprites[27];
                // Anims 1 and 2 are attached to the player's main anim.
                playerObject.anims[1].parent = playerObject.anims[0];
                playerObject.anims[2].parent = playerObject.anims[0];
                if (bonusCount > 0) {
                    bonusObject = new GameObject(8, 3, 1);
                    bonusObject.values[1] = bonusCount;
                    bonusObject.anims[0].sprite = sprites[24];
                    return;
                }
                break;
            case 42:
                resetRace();
                resetHud();
                resetInput();
                redrawNeeded = false;
                // redrawNeeded is cleared after the race, HUD and input are reset.
                return;
            case 43:
                unloadLevelResource(levelResource);
                System.gc();
                unloadImage(56);
                System.gc();
                levelData = null;
                closePack();
                // Level resources and levelData are dropped before the pack closes, so they can be
                // reclaimed.
                System.gc();
                return;
            case 44:
                releaseLevel();
                loadImage(45);
                System.gc();
                closePack();
                System.gc();
                return;
            case 50:
                igpExtraSprite = new Sprite();
                igpExtraSprite.load(readPackEntry(1), 0, 0, -1);
                for (int palette = 0; palette < igpExtraSprite.paletteCount; palette++) {
                    igpExtraSprite.buildCache(palette, 0, -1, -1);
                }
                igpExtraSprite.finishCache();
                loadFont(4, 2);
                setFontSprite(igpExtraSprite, 4);
                return;
            case 51:
                {
                    accessRecordStore(true);
                    openPack("sound");
                    loadSound(0);
                    closePack();
                    playSound(0, 1);
                    return;
                }
            case 60:
                loadRequestedSprites(true, false);
                return;
            default:
                break;
        }
    }

    // Writes the saved settings and records when save is true, otherwise reads them back.
    private static boolean accessRecordStore(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            enumeration = (store = RecordStore.openRecordStore("rms_pubdash", true)).enumerateRecords(null, null, false);
            if (save) {
                byte[] record;
                (record = new byte[335])[0] = 19;
                // Settings are stored as single signed bytes and read back sign-extended, so only
                // values from -128 to 127 come back unchanged.
                record[1] = (byte) language;
                record[2] = (byte) difficulty;
                record[3] = (byte) (soundEnabled ? 1 : 0);
                record[4] = (byte) unlockedLevel;
                record[5] = (byte) selectedCharacter;
                // The score is stored little-endian. For example, 300 (0x12C) is stored as
                // record[6]=0x2C and record[7]=0x01, with the other two bytes 0.
                record[6] = (byte) (totalScore & 0xff);
                record[7] = (byte) (totalScore >> 8 & 0xff);
                record[8] = (byte) (totalScore >> 16 & 0xff);
                record[9] = (byte) (totalScore >> 24 & 0xff);
                record[10] = (byte) (totalMoney & 0xff);
                record[11] = (byte) (totalMoney >> 8 & 0xff);
                record[12] = (byte) (totalMoney >> 16 & 0xff);
                record[13] = (byte) (totalMoney >> 24 & 0xff);
                System.arraycopy(profileData, 0, record, 14, 20);
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(recordNames[i], 0, record, 34 + i * 10, 10);
                }
                for (int i = 0; i < 10; i++) {
                    for (int k = 0; k < 10; k++) {
                        record[134 + i * 10 + k] = (byte) (unlockFlags[i][k] ? 1 : 0);
                    }
                }
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(recordValues[i], 0, record, 234 + i * 10, 10);
                }
                record[334] = (byte) (igpVisited ? 1 : 0);
                // Only one record is kept. If a record exists, the first enumerated one is
                // overwritten; otherwise one is added.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
                    return true;
                }
                store.addRecord(record, 0, record.length);
                return true;
            }
            byte[] record;
            try {
                record = store.getRecord(enumeration.nextRecordId());
            } catch (InvalidRecordIDException e) {
                enumeration.reset();
                return false;
            }
            // A record without the marker is ignored, and the current values are kept.
            if (record[0] == 19) {
                language = record[1];
                difficulty = record[2];
                soundEnabled = record[3] == 1;
                unlockedLevel = record[4];
                selectedCharacter = record[5];
                // The bytes are rebuilt from the most significant one down. Masking with 0xff
                // stops sign extension from the signed bytes.
                totalScore = record[9] & 0xff;
                totalScore = totalScore << 8 | record[8] & 0xff;
                totalScore = totalScore << 8 | record[7] & 0xff;
                totalScore = totalScore << 8 | record[6] & 0xff;
                totalMoney = record[13] & 0xff;
                totalMoney = totalMoney << 8 | record[12] & 0xff;
                totalMoney = totalMoney << 8 | record[11] & 0xff;
                totalMoney = totalMoney << 8 | record[10] & 0xff;
                // profileData, recordNames and recordValues must already be allocated with at
                // least the copied lengths.
                System.arraycopy(record, 14, profileData, 0, 20);
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(record, 34 + i * 10, recordNames[i], 0, 10);
                }
                for (int i = 0; i < 10; i++) {
                    for (int k = 0; k < 10; k++) {
                        unlockFlags[i][k] = record[134 + i * 10 + k] == 1;
                    }
                }
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(record, 234 + i * 10, recordValues[i], 0, 10);
                }
                igpVisited = record[334] == 1;
                return true;
            }
            return false;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            System.gc();
        }
    }

    private static void initSound(int count, int typesEntry, int flagsEntry) {
        soundChannels = new boolean[2];
        soundState = 0;
        soundVolume = 100;
        currentSound = -1;
        queuedSound = -1;
        for (int i = 0; i < 2; i++) {
            soundChannels[i] = true;
        }
        soundCount = count;
        // Sound ids must stay below count, because each id indexes soundData directly.
        soundData = new byte[soundCount][];
        // The type and flag tables are read from whichever pack is open, which is "misc" in step
        // 0.
        soundTypes = readPackEntry(typesEntry);
        soundFlags = readPackEntry(flagsEntry);
    }

    private static void loadSound(int soundId) {
        // Negative ids are ignored here and in playSound and unloadSound, so an unset id such as
        // -1 does nothing.
        if (soundId < 0) {
            return;
        }
        byte[] data = readPackEntry(soundId);
        soundData[soundId] = data;
    }

    private static void unloadSound(int soundId) {
        if (soundId < 0) {
            return;
        }
        soundData[soundId] = null;
        System.gc();
    }

    private static String getSoundMimeType(int soundId) {
        switch (soundTypes[soundId]) {
            case 0:
                return "audio/wav";
            case 1:
                return "audio/midi";
            case 2:
                return "audio/amr";
            default:
                return null;
        }
    }

    private static void playSound(int soundId, int loops) {
        if (soundId < 0) {
            return;
        }
        // Once prepareSound fails, soundDisabled stays set and no later sound is played.
        if (soundDisabled) {
            return;
        }
        stopSound(queuedSound);
        // currentSound and soundState change only when a player was actually prepared.
        if (prepareSound(soundId, loops)) {
            currentSound = soundId;
            soundState = 1;
        }
    }

    // On any failure the sound system is switched off for good.
    private static final boolean prepareSound(int soundId, int loops) {
        try {
            soundPlayer = null;
            soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), getSoundMimeType(soundId));
            if (soundPlayer == null) {
                return false;
            }
            // Realizing and prefetching here gets the player's resources before it is started.
            soundPlayer.realize();
            soundPlayer.prefetch();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (soundPlayer != null) {
                    soundPlayer.close();
                }
            } catch (Exception closeError) {}
            // The sound state is cleared so that no stale id or player is used afterwards.
            soundState = 0;
            currentSound = -1;
            queuedSound = -1;
            soundPlayer = null;
            soundDisabled = true;
            return false;
        }
    }
}
