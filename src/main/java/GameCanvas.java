import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    //============================================================
    // Static variables
    //============================================================
    static InputStream inputStream;
    static String packName;
    static int packPart;
    /**
     * Bytes consumed from the open part file.
     */
    static int streamPos;
    /**
     * Start of each part file within the whole pack, plus the total as last element.
     */
    static int[] partOffsets;
    static int[] entryOffsets;
    static byte[][] textData;
    static Graphics graphics;
    static int frameTime;
    /**
     * Last frame time in 12-bit fixed-point seconds.
     */
    static int frameDelta;
    static long prevFrameTime;
    static long frameStartTime;
    static long gameTime;
    static byte[] keyState;
    static byte[] keyHold;
    static boolean[] releasedKeys;
    static boolean paused;
    static boolean resumed;
    static int state;
    static int pendingState = -1;
    static int nextState = -1;
    static int previousState = -1;
    static int stateMessage = -1;
    static int[] sinTable;
    static Random random;
    static int[] sqrtTable;
    static int loadingStep;
    static Actor player;
    static Actor rival;
    static int cameraX;
    static int cameraY;
    static int scrollSpeed;
    static Image bufferImage;
    static int[][] tileMap;
    static int tileCount;
    static int[] tileXs;
    static int[] tileYs;
    static int mapWidth;
    static int mapHeight;
    static int viewWidth;
    static int viewHeight;
    static int levelIndex;
    static int stageIndex;
    static int[][] pathPoints;
    static byte[] levelData;
    static int[][] enemySpawns;
    static int[][] itemSpawns;
    static int[][] triggerZones;
    static int spawnCount;
    static int[] spawnXs;
    static int[] spawnYs;
    static int[] spawnTypes;
    static int score;
    static int displayedScore;
    static int lives;
    static int timeLeft;
    static int[] counters;
    static boolean[] activeSlots;
    static Actor[] enemies;
    static Actor[] projectiles;
    static int enemyCount;
    static boolean bossMode;
    static int[] enemyDelays;
    static int wave;
    static int waveTimer;
    static int comboCount;
    static int comboTime;
    static int[][] enemyPaths;
    static int[][] enemyStates;
    static int[][] enemyParams;
    static int bulletCount;
    static int[][] bulletData;
    static Actor[] bullets;
    static Actor[] effects;
    static int[] effectTimers;
    static int[] effectXs;
    static int[] effectYs;
    static int[] effectTypes;
    static Actor[] pickups;
    static Actor[] obstacles;
    static Actor[] decorations;
    static Actor[] markers;
    static int markerCount;
    static Actor[] hudActors;
    static int hudX;
    static int hudY;
    static int energy;
    static int maxEnergy;
    static int power;
    static int maxPower;
    static int bonusTime;
    static byte[] saveData;
    static byte[] optionsData;
    static int menuIndex;
    static int menuOffset;
    static int menuSize;
    static int menuTimer;
    static int submenuIndex;
    static int confirmIndex;
    static int scrollOffset;
    static int[] menuValues;
    static boolean menuChanged;
    static int textIndex;
    static int[] textLines;
    static int textLineCount;
    static int textPage;
    static boolean textDone;
    static int textTimer;
    static int textSpeed;
    static Sprite2 dialogSprite;
    static Actor cursorActor;
    static Actor arrowActor;
    static byte[][] animData;
    static short[][] frameData;
    static Sprite[] sprites;
    static int[] spriteIds;
    static short[] palette;
    static Sprite[] fonts;
    static Sprite[] spriteCache;
    static int cacheSize;
    static int loadProgress;
    static Sprite2 loadingSprite;
    static int fadeLevel = 0;
    static int difficulty3 = 0;
    static int cursorX = 0;
    static int worldIndex = 0;
    static boolean hasSave = false;
    static int cursorStepX = 0;
    static int bestScore = 0;
    static byte[][] frameDurations = null;
    static byte[][] bestTimes = null;
    static boolean[][] flagGrid = null;
    static int gridW = 0;
    static int difficulty2 = 0;

    static int[] comboSequences[] = {{12, 5, 7, 9, 10}, {12, 10, 7, 8, 9}, {12, 5, 8, 9, 10}};
    static int comboProgress[] = new int[3];
    static boolean buttonHeld[] = new boolean[3];
    static int comboIndex = 0;
    static int comboTimer = 0;

    static int aimX = 0;
    static int aimY = 0;
    static int nextPhase = 0;
    static int particleTimer = 0;
    static int bossHp = 0;
    static int bossMaxHp = 0;
    static int shieldTime = 0;
    static int shieldMax = 0;
    static int[] bossXs = null;
    static int[] bossYs = null;
    static int[] bossVx = null;
    static int[] bossVy = null;
    static int[] bossAnim = null;
    static Sprite2[] particles = null;
    static Sprite2 activeScreen = null;
    static Sprite2 lastScreen = null;
    static int dirtyFlags = 0;
    static int panelWidth = 0;
    static int fogLevel = 0;
    static int phase = 0;
    static int lightLevel = 0;
    static int colorMode = 0;
    static int fadeTime = 0;
    static int blinkTimer = 0;
    static int focusX = 0;
    static int focusSlot = 0;
    static Sprite2 focusSprite = null;
    static int[] bubbleTimers = null;
    static int[] bubbleDurations = null;
    static int[] bubbleX = null;
    static int[] bubbleY = null;
    static int[] bubbleDriftX = null;
    static int[] bubbleDriftY = null;
    static int[] bubbleKind = null;
    static byte[][] bubbleData = null;
    static int[] bubbleLength = null;
    static int[] bubbleFlags = null;
    static int[] bubbleHeight = null;
    static int[] fxIds = null;
    static int[] itemRows = null;
    static int[] itemCols = null;
    static int[] itemTiles = null;
    static int[] itemIds2 = null;
    static Sprite2[] cells = null;
    static int cursorIndex2 = 0;
    static int pageCount = 0;
    static int[][] menuItems = null;
    static int menuCount = 0;
    static int[][] mapCells = null;
    static boolean[] slotAvailable = null;
    static int[][] blockedGrid = null;
    static int[][] heightGrid = null;
    static int[][][] layerA = null;
    static int[][][] layerB = null;
    static int[][][] layerC = null;
    static int[][][] layerD = null;
    static int angle = 0;
    static int killCount = 0;
    static boolean bossAlive = false;
    static boolean gameWon = false;
    static boolean[] activeFlags = null;
    static boolean[] bonusStages = null;
    static int pauseTime = 0;
    static boolean justUnlocked = false;
    static int lastKey = 0;
    static int repeatTimer = 0;
    static int anim = 0;
    static Sprite2 controller = null;
    static int originX = 0;
    static int originY = 0;
    static int viewLeft = 0;
    static int viewTop = 0;

    static int[][] menuItems12x4Normal = new int[][]
    {
            {10, 13}, {9, 23}, {7, 14}, {12, 24}, {11, 25}, {8, 15}
    };
    static int[][] menuItems12x4Alt = new int[][]
    {
            {6, 20}, {7, 14}, {12, 24}, {11, 25}, {8, 15}
    };

    static int[][] menuItems14x4Normal = new int[][]
    {
            {10, 13}, {9, 23}, {13, 38}, {7, 14}, {12, 24}, {11, 25}, {8, 15}
    };

    static int[][] menuItems14x4Alt = new int[][]
    {
            {6, 20}, {13, 38}, {7, 14}, {12, 24}, {11, 25}, {8, 15}
    };
    static int[][] mapSizes = new int[][]
    {
            {22, 55}, {23, 12}
    };

    static int[][] keyTable = new int[][]
    {
            {404, 0}, {405, 2}, {407, 1}, {409, 4}, {411, 5}, {412, 6}, {406, 3}
    };

    static int[][] buttons12x4 = new int[][]
    {
            {17, 1}, {15, 0}
    };

    static int[][] buttons12x5 = new int[][]
    {
            {17, 1},
            {15, 0},
            {18, 2},
            {19, 3},
    };

    static int[][] buttonDefaults = new int[][]
    {
            {247, 0}, {248, 1}
    };

    static int[][] sitarCords = new int[][]
    {
            {0, 0, 135, 56, 6}, {1, 1, 69, 81, 7}, {2, 2, 104, 37, 8}, {3, 3, 124, 88, 9},
            {4, 4, 148, 112, 10}, {5, 5, 187, 98, 11}
    };

    // Point lists (x1, y1, x2, y2, ...)
    static int[][] sitarStringPluckCoords = new int[][]
    {
            {115, 65, 107, 66, 101, 70, 95, 74, 89, 79},
            {86, 86, 80, 83, 75, 78, 72, 71, 74, 65, 77, 60, 82, 54, 86, 49, 92, 45, 99, 44},
            {107, 45, 114, 47, 120, 49, 126, 51, 133, 53, 137, 57, 143, 62, 146, 68, 147, 74, 145, 81, 141, 87, 135, 92, 130, 97},
            {129, 103, 132, 109, 138, 114, 144, 115, 150, 113, 157, 112},
            {164, 112, 169, 107, 172, 102},
    };

    static int[] crosshairIDs = new int[]
    {
            40, 41, 43, 45, 42, 46, 47
    };
    static int[] crosshairOrder = new int[]
    {
            1, 0, 4, 5, 6, 3, 2
    };

    static int xPos = 0;
    public static Sprite sprite = null;
    static int[] xCoords = null;
    static int yPos = 0;

    static int fadeStep = 0;
    /**
     * Fixed at class load while viewTop is still 0: 0 + 208 / 2 + 65 = 169. Later changes to
     * viewTop do not move it.
     */
    static final int centerY = viewTop + (208 - viewTop) / 2 + 65;

    static int dataOffset = 0;
    static int[] dataTable = null;
    static int shapeCount = 0;
    static int dataLimit = 0;
    static int bossDelay = 0;
    static boolean[] dataLocked = null;
    static int[] dataTimes = null;
    static boolean[] dataDone = null;
    static int[] enemyTimer = null;
    static int currentMusic = 0;
    static int bossStage = 0;
    static Sprite2 gameOverScreen = null;
    static byte[][] imageBytes2 = null;
    static int selectedItem = -1;
    static int layoutRow = 0;
    static byte[][] levelBytes = null;
    static byte[] introBytes = null;
    static boolean audioDisabled = false;
    static Player musicPlayer = null;
    static int currentTrack = -1;
    static int playState = 0;
    static int soundVolume = 100;
    static boolean[] flagsB = null;
    static byte[] blobBuf = null;
    static int activeTrack = -1;
    static int prevMenu = -1;
    static boolean debugFlag = false;
    static int loadStep = 0;
    static int demoTimer = 0;
    static int loadCount = 0;
    static int dragOffset = 0;
    static int frameLimit = 0;
    static int dragStart = 0;
    static int recordIndex = 0;
    static int pauseTimer = 0;
    static byte[] inputBuf = null;
    static boolean hintShown = false;
    static boolean cheatEnabled = false;
    static int cursorRow = 0;
    static int cursorCol = 0;
    static byte[] dataBlob = null;
    static String[] levelNames = new String[] {"DOND","MMN","BUBA"};
    static String[] unitNames = new String[] {"RC07","RF07","GANG","DOGZ"};
    static String[] bsKeys = new String[] {"BRBO","BBRK","MHMP","MDPL"};

    static Sprite fontSmall = null;
    static Sprite endSprite = null;

    static String[][] helpText = null;
    static Sprite[] cachedSprites = null;

    static int[][]
    cellRanges = {{9}, {10}, {11}, {4},
            {12, 13, 14, 15, 2},
            {16, 17, 18, 19, 3},
            {6, 20, 5}},
    cellRangesB = {{1}, {2}, {3}, {16},
            {4, 5, 6, 7, 12},
            {8, 9, 10, 11, 12},
            {13, 14, 15}};
    static boolean[]
            btnHeld = null,
            btnTapped = null,
            bsEnabled = null,
            btnVisible = null;
    static int buttonCount = 0;
    static String message = null;

    static
    {
        int[] ids = {0, 3, 4, 5, 6, 7, 8, 9, 10};
    }

    public GameCanvas()
    {
        // Starts in state 1 with message 2, so state 1 never receives message 0.
        state = 1;
        stateMessage = 2;
        // Fifteen slots match the 0 to 14 range mapKey returns.
        keyState = new byte[15];
        keyHold = new byte[15];
        releasedKeys = new boolean[15];
        dataOffset = -1;
        setFullScreenMode(true);
    }

    //============================================================
    // Static methods
    //============================================================

    /**
     * Integer division with manual rounding (rounds half up)
     */
    private static int divideRounded(int a, int b)
    {
        // One extra decimal digit decides rounding: 7 / 2 gives 35, and the 5 rounds 3 up to 4.
        // Needs b nonzero and |a| up to 214748364 so a * 10 fits. Negative quotients have a
        // negative remainder and truncate toward zero.
        int result = (a * 10) / b;
        int remainder = result % 10;
        result /= 10;

        if (remainder >= 5)
        {
            return result + 1;
        }
        else
        {
            return result;
        }
    }

    /**
     * Sets the clip rectangle for the graphics context
     */
    private static void setClipRect(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    private static int readUnsignedByte()
    {
        try
        {
            streamPos++;
            return inputStream.read() & 0xff;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private static int readSignedByte()
    {
        return (byte) readUnsignedByte();
    }

    private static int readUnsignedShort()
    {
        // Java evaluates operands left to right, so the first byte read is the low byte.
        return readUnsignedByte() + (readUnsignedByte() << 8);
    }

    private static int readSignedShort()
    {
        // Shifting left and then arithmetically right by 16 sign-extends; bytes 0xFE, 0xFF give
        // -2.
        return (readUnsignedByte() | readUnsignedByte() << 8) << 16 >> 16;
    }

    private static int readInt()
    {
        return readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24;
    }

    /**
     * Opens a pack: reads the entry sizes and the split of entries into part files from "name.fat"
     */
    private static void openPack(String name)
    {
        packName = name;
        streamPos = 0;
        openResource(name + ".fat");
        int offset = 0;
        // Layout: one byte of entry count, that many little-endian 32-bit sizes, one byte of part
        // count, then partCount - 1 bytes naming the first entry of each later part. At most 255
        // entries.
        int entryCount = readUnsignedByte();
        entryOffsets = new int[entryCount + 1];
        // Running sum of sizes with the total as an extra last element, so entry i spans
        // entryOffsets[i] to entryOffsets[i + 1]; sizes 10, 20 give 0, 10, 30.
        for (int i = 0; i < entryCount; i++)
        {
            entryOffsets[i] = offset;
            offset += readInt();
        }
        entryOffsets[entryCount] = offset;
        int partCount = readUnsignedByte();
        partOffsets = new int[partCount + 1];
        partOffsets[0] = 0;
        for (int i = 0; i < partCount - 1; i++)
        {
            // Part starts are offsets into the concatenated data; the parts are read from name.0,
            // name.1 and so on.
            partOffsets[i + 1] = entryOffsets[readUnsignedByte()];
        }
        partOffsets[partCount] = offset;
        // -1 makes the first seekEntry open a part file.
        packPart = -1;
    }

    private static void closePack()
    {
        closeStream();
        entryOffsets = null;
        partOffsets = null;
        packName = null;
    }

    private static void openResource(String name)
    {
        String path = "/" + name;
        try
        {
            closeStream();
            // The leading slash makes the path absolute among the application's resources. A
            // missing resource yields null, and the read helpers then fall into their catch
            // blocks.
            inputStream = path.getClass().getResourceAsStream(path);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static void closeStream()
    {
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
                inputStream = null;
                // The reference is dropped before System.gc so the stream can be reclaimed.
                System.gc();
            }
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static void openPackPart(int part)
    {
        if (packName == null)
        {
            return;
        }
        packPart = part;
        openResource(packName + "." + packPart);
        streamPos = 0;
    }

    /**
     * Positions the stream at the start of an entry, reopening the part file if it lies behind
     */
    private static void seekEntry(int entry)
    {
        int offset = entryOffsets[entry];
        int part;
        // The offset must be below the pack total; the sentinel stops the search for any real
        // entry.
        for (part = 0; offset >= partOffsets[part + 1]; part++) {}
        if (part != packPart)
        {
            openPackPart(part);
        }
        int relative = offset - partOffsets[packPart];
        // Streams only move forward, so a target behind the current position reopens the part and
        // skips from its start.
        if (relative < streamPos)
        {
            openPackPart(packPart);
        }
        // streamPos must equal the bytes consumed from the current part; every read helper updates
        // it.
        skipBytes(relative - streamPos);
    }

    private static void skipBytes(int count)
    {
        if (count <= 0)
        {
            return;
        }
        try
        {
            for (int i = 0; i < count; i++)
            {
                inputStream.read();
            }
            streamPos += count;
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static void readBytes(byte[] buffer, int offset, int length)
    {
        try
        {
            int read = inputStream.read(buffer, offset, length);
            streamPos += read;
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static void readBytes(byte[] buffer)
    {
        readBytes(buffer, 0, buffer.length);
    }

    private static byte[] loadEntryBytes(int entry)
    {
        seekEntry(entry);
        // The size comes from the next offset, so entry must be below the entry count.
        byte[] data = new byte[entryOffsets[entry + 1] - entryOffsets[entry]];
        readBytes(data);
        return data;
    }

    private static Sprite loadSprite(int entry)
    {
        byte[] data = loadEntryBytes(entry);
        Sprite loaded = new Sprite();
        loaded.load(data, 0, 0, -1);
        System.gc();
        return loaded;
    }

    private static void cacheSprite(int entry)
    {
        // An entry is loaded only the first time it is requested.
        if (spriteCache[entry] == null)
        {
            spriteCache[entry] = loadSprite(entry);
        }
    }

    /**
     * Loads the texts of an entry; each text is stored in several variants and only the one at index is kept
     */
    private static void loadTextEntries(int entry, int index, int variantCount)
    {
        seekEntry(entry);
        int textCount = readUnsignedShort();
        textData = new byte[textCount][];
        for (int i = 0; i < textCount; i++)
        {
            // Each text stores variantCount variants, each with a one-byte length; with
            // variantCount 3 and index 1, variants 0 and 2 are skipped and 1 kept.
            for (int j = 0; j < index; j++)
            {
                skipBytes(readUnsignedByte());
            }
            int length = readUnsignedByte();
            textData[i] = new byte[length];
            readBytes(textData[i]);
            for (int j = index + 1; j < variantCount; j++)
            {
                skipBytes(readUnsignedByte());
            }
        }
    }

    private static void freeTextEntries()
    {
        textData = (byte[][]) null;
        System.gc();
    }

    public final void keyPressed(int keyCode)
    {
        byte key = mapKey(keyCode);
        // Setting 1 on an already held key restarts its count, making it the newest key in
        // updateKeys.
        keyHold[key] = 1;
    }

    public final void keyReleased(int keyCode)
    {
        byte key = mapKey(keyCode);
        releasedKeys[key] = true;
    }

    private static byte mapKey(int keyCode)
    {
        int gameAction = ((Canvas) GloftPUBM.canvas).getGameAction(keyCode);
        // abs folds the negative codes MIDP devices commonly use for soft keys, so -6 and 6 both
        // give 13. 48 to 57, 35 and 42 are the MIDP keypad codes for '0' to '9', '#' and '*'; they
        // are checked before game actions.
        switch (abs(keyCode))
        {
            case 6:
                return 13;
            case 7:
                return 14;
            case 35:
                return 12;
            case 42:
                return 11;
            case 48:
                return 6;
            case 49:
                return 7;
            case 50:
                return 1;
            case 51:
                return 8;
            case 52:
                return 3;
            case 53:
                return 5;
            case 54:
                return 4;
            case 55:
                return 9;
            case 56:
                return 2;
            case 57:
                return 10;
            default:
                // UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) land on the same slots as keypad
                // 2, 4, 6, 8 and 5.
                switch (gameAction)
                {
                    case 1:
                        return 1;
                    case 2:
                        return 3;
                    case 5:
                        return 4;
                    case 6:
                        return 2;
                    case 8:
                        return 5;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Only the most recently pressed key reports its hold count; a released key reports a negative value for one frame
     */
    private static void updateKeys()
    {
        // keyHold holds the frame count of a held key (1 to 127) or, for one frame after release,
        // that count negated. Ties on hold go to the higher index because of <=.
        byte minHold = 127;
        int newest = -1;
        for (int i = 0; i < 15; i++)
        {
            byte hold = keyHold[i];
            if (hold > 0)
            {
                if (hold <= minHold)
                {
                    minHold = hold;
                    newest = i;
                }
                // Held keys other than the newest report 0, so keyState[k] == 1 marks a key's
                // first frame only while it is the newest held key.
                keyState[i] = 0;
            }
            else
            {
                keyState[i] = hold;
            }
            if (releasedKeys[i] && hold > 0)
            {
                // A press and release within one frame still reports 1 this frame and -1 on the
                // next.
                keyHold[i] = (byte) -hold;
            }
            else if (hold > 0 && hold < 127)
            {
                keyHold[i]++;
            }
            else if (hold < 0)
            {
                // The negative value is reported for exactly one frame before the slot goes idle.
                keyHold[i] = 0;
            }
            releasedKeys[i] = false;
        }
        if (newest >= 0)
        {
            keyState[newest] = minHold;
        }
    }

    private static boolean isAnyKeyPressed()
    {
        // Starts at 1 because slot 0 collects every key mapKey does not recognise.
        for (int i = 1; i < 15; i++)
        {
            if (keyState[i] == 1)
            {
                return true;
            }
        }
        return false;
    }

    private static void clearKeys()
    {
        for (int i = 0; i < 15; i++)
        {
            keyHold[i] = 0;
        }
    }

    private static void pauseGame()
    {
        if (!paused)
        {
            paused = true;
            // Pausing in state 50 moves to 53 and keeps 50 in nextPhase.
            if (state == 50)
            {
                nextPhase = 50;
                setState(53);
            }
            pauseSounds();
        }
    }

    private static void resumeGame()
    {
        if (paused)
        {
            paused = false;
            resumed = true;
            // Drops keys held when the canvas was hidden, so they do not stay down.
            clearKeys();
            // Sound resumes only if neither the current nor the requested state is 53, 59 or 61.
            if (state != 53 && nextState != 53 && state != 59 && nextState != 59 && state != 61 && nextState != 61)
            {
                resumeSounds();
            }
        }
    }

    public final void start()
    {
        frameStartTime = System.currentTimeMillis();
        prevFrameTime = System.currentTimeMillis();
        gameTime = 0L;
        paused = false;
        GloftPUBM.display.callSerially(this);
    }

    public final void run()
    {
        if (state != 0)
        {
            // prevFrameTime here holds the start of the frame before the last one.
            while (System.currentTimeMillis() - prevFrameTime < 40L)
            {
                Thread.yield();
            }
            prevFrameTime = frameStartTime;
            frameStartTime = System.currentTimeMillis();
            frameTime = (int) (frameStartTime - prevFrameTime);
            // Frame time in 12-bit fixed-point seconds: 40 ms gives (40 << 12) / 1000 = 163.
            // gameTime sums these.
            frameDelta = (frameTime << 12) / 1000;
            gameTime += (long) frameDelta;
            // While paused, time still advances but input, state changes and drawing are skipped.
            if (!paused)
            {
                updateKeys();
                updateStateChange();
                repaint();
                serviceRepaints();
                // resumed is true for exactly the first unpaused frame after resumeGame.
                resumed = false;
            }
            // Rescheduling each frame keeps the loop on the display thread; state 0 ends it.
            GloftPUBM.display.callSerially(this);
            return;
        }
        // State 0 shuts down, passes message to platformRequest if set (failures ignored), then
        // destroys the MIDlet.
        shutdown(true);
        if (message != null)
        {
            try
            {
                ((MIDlet) GloftPUBM.midlet).platformRequest(message);
            }
            catch (Exception e) {}
        }
        GloftPUBM.midlet.destroyApp(true);
    }

    public final void paint(Graphics g)
    {
        if (paused)
        {
            return;
        }
        // graphics is set only during paint, so messages 0 and 1 sent from run see it null.
        graphics = g;
        // An exception in a state handler ends this frame's drawing but not the loop.
        try
        {
            handleState();
        }
        catch (Exception e)
        {
            System.out.println(e.toString() + " catched");
        }
        graphics = null;
    }

    public final void showNotify()
    {
        resumeGame();
    }

    public final void hideNotify()
    {
        pauseGame();
    }

    private static void setState(int next)
    {
        setState(next, -1);
    }

    private static void setState(int next, int pending)
    {
        nextState = next;
        pendingState = pending;
    }

    private static void applyPendingState()
    {
        if (pendingState != -1)
        {
            setState(pendingState);
            pendingState = -1;
        }
    }

    /**
     * Switches to the requested state: the old state handles message 1, the new one message 0, then normal updates use 2
     */
    private static void updateStateChange()
    {
        // Runs once per frame before repaint. A setState made while the old state handles message
        // 1 redirects this switch; one made during message 0 is cleared at the end.
        if (nextState != -1)
        {
            stateMessage = 1;
            handleState();
            // Lets the new state's message 0 handler see which state was left.
            previousState = state;
            state = nextState;
            stateMessage = 0;
            handleState();
            stateMessage = 2;
            nextState = -1;
        }
    }

    /**
     * Converts a value with the given number of fraction bits to 12-bit fixed point
     */
    static final int toFixed(int value, int bits)
    {
        if (bits < 12)
        {
            // toFixed(3, 8) = 3 << 4 = 48, the same fraction 3/256 as 48/4096. Narrowing drops low
            // bits by arithmetic shift.
            return value << 12 - bits;
        }
        if (bits > 12)
        {
            return value >> bits - 12;
        }
        return value;
    }

    private static void initMath(int sinEntry, int sqrtEntry)
    {
        if (sinEntry >= 0)
        {
            // A full turn spans 4096 entries; only the first 1024 are stored.
            sinTable = new int[4096];
            seekEntry(sinEntry);
            for (int i = 0; i < 1024; i++)
            {
                sinTable[i] = readSignedShort();
            }
            for (int i = 1024; i < 2048; i++)
            {
                // Mirrors as sinTable[2047 - i], so entries 1023 and 1024 are equal.
                sinTable[i] = sinTable[2048 - i - 1];
            }
            for (int i = 2048; i < 4096; i++)
            {
                // The second half is the first half negated.
                sinTable[i] = -sinTable[i - 2048];
            }
        }
        if (sqrtEntry >= 0)
        {
            sqrtTable = new int[4096];
            seekEntry(sqrtEntry);
            for (int i = 0; i < 4096; i++)
            {
                sqrtTable[i] = readUnsignedShort();
                sqrtTable[i] <<= 0;
            }
        }
        random = new Random();
    }

    /**
     * Square root from the lookup table; large values are scaled down by an even power of two first
     */
    static final int sqrt(int value)
    {
        int n;
        if ((n = value >> 0) < 0)
        {
            return 0;
        }
        // Values below 4096 index the table directly; only larger ones go through the scaling.
        if (n < 4096)
        {
            return sqrtTable[n];
        }
        int bit;
        if (n > 1048576)
        {
            bit = 30;
        }
        else
        {
            bit = 18;
        }
        // Scans down two bits at a time until the mask meets a set bit of n, so the shift below is
        // always an even power and sqrt(n) = sqrt(n >> 2s) << s. For n = 10000 the scan stops at
        // bit 12, giving shift 1 and sqrtTable[2500] << 1.
        for (int mask = 3 << bit; bit >= 0 && (n & mask) == 0; mask = mask >> 1 | mask >> 2, bit -= 2) {}
        int shift = bit - 12 + 1;
        return sqrtTable[n >> (shift << 1)] << shift;
    }

    static final int min(int a, int b)
    {
        if (a < b)
        {
            return a;
        }
        return b;
    }

    private static int max(int a, int b)
    {
        if (a > b)
        {
            return a;
        }
        return b;
    }

    static final int abs(int value)
    {
        if (value < 0)
        {
            return -value;
        }
        return value;
    }

    static final int sign(int value)
    {
        if (value < 0)
        {
            return -1;
        }
        return 1;
    }

    static final int clamp(int value, int low, int high)
    {
        return min(max(value, low), high);
    }

    private static int crossProduct(int x, int y, int dirX, int dirY, int originX, int originY)
    {
        // 12-bit fixed point. The sign tells which side of the line through origin along dir the
        // point lies on; zero means on the line.
        return (dirX * (y - originY) >> 12) - ((x - originX) * dirY >> 12);
    }

    /**
     * Distance along the ray to the circle, or limit + 1 when it is not hit within the limit
     */
    private static int intersectCircle(int x, int y, int dirX, int dirY, int limit, int centerX, int centerY, int radius)
    {
        int dx = x - centerX;
        int dy = y - centerY;
        // Coefficients of |p + t*dir - c|² = r² in 12-bit fixed point. Products are taken before
        // >> 12, so any operand above 46340 (about 11.3 units) overflows.
        int a = (dirX * dirX >> 12) + (dirY * dirY >> 12);
        int b = (dirX * dx >> 12) + (dirY * dy >> 12) << 1;
        int discriminant;
        if ((discriminant = (b * b >> 12) - (a * ((dx * dx >> 12) + (dy * dy >> 12) - (radius * radius >> 12)) >> 12 << 2)) < 0)
        {
            return limit + 1;
        }
        int root = sqrt(discriminant);
        int twoA = a << 1;
        // t is in multiples of dir; a zero direction makes twoA zero and the division throws.
        // Negative roots become limit + 1, so a start inside the circle returns the exit distance.
        int t1 = (-b + root << 12) / twoA;
        int t2 = (-b - root << 12) / twoA;
        if (t1 < 0)
        {
            t1 = limit + 1;
        }
        if (t2 < 0)
        {
            t2 = limit + 1;
        }
        return min(min(t1, t2), limit + 1);
    }

    static final int randomRange(int low, int high)
    {
        if (low != high)
        {
            int value;
            // For high > low the result lies in low to high - 1.
            if ((value = random.nextInt()) < 0)
            {
                value = -value;
            }
            return low + value % (high - low);
        }
        return high;
    }
}
