import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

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
    static byte[][] texts;
    static Graphics graphics;
    static int frameTime;
    /**
     * Last frame time in 12-bit fixed-point seconds.
     */
    static int elapsed;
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
    static int phase = -1;
    static int[] sinTable;
    static Random random;
    static int[] sqrtTable;
    static int playerSpriteId;
    static Actor player;
    static Actor timerActor;
    static int score;
    static int targetScore;
    static int backgroundIndex;
    static Image backgroundImage;
    static int[][] areas;
    static int currentRoom;
    static int[] contourStarts;
    static int[] segments;
    static int hitSlideX;
    static int hitSlideY;
    static int slideX;
    static int slideY;
    static int gridCols;
    static int gridRows;
    static int[][] gridEdges;
    static byte[] objectTypes;
    static int[][] objectBounds;
    static int[][] objectPositions;
    static int[][] objectData;
    static int levelTarget;
    static int[] pointX;
    static int[] spawnY;
    static int[] spawnDir;
    static int squadCapacity;
    static int arrivalDelayMin;
    static int arrivalDelayMax;
    static int arrivalsLeft;
    static int[] waveUnits;
    static boolean[] waveSpawned;
    static Actor[] unitMembers;
    static Actor[] units;
    static int arrivalTimer;
    static boolean arrivalsEnabled;
    static int[] squad;
    static int selectedIndex;
    static int activeSlot;
    static int maxCapacity;
    static int headerRate;
    static int[][] unitTypes;
    static int[][] unitStrongAgainst;
    static int[][] unitWeakAgainst;
    static int objectAnim;
    static int[][] propDefs;
    static Actor[] propActors;
    static Actor[] decorations;
    static int[] decorX;
    static int[] decorY;
    static int[] decorSprite;
    static int[] decorFrame;
    static Actor[] typeOneActors;
    static Actor[] typeThreeActors;
    static Actor[] typeTwoActors;
    static Actor[] effects;
    static int drawnCount;
    static Actor[] slotActors;
    static int backgroundWidth;
    static int mapHeight;
    static int cameraBoundX;
    static int cameraBoundY;
    static int viewX;
    static int cameraY;
    static int hoverSlot;
    static byte[] titleText;
    static byte[] subtitleText;
    static int carryCapacity;
    static int freeCarrySlots;
    static int linkedActorCount;
    static int flagMask;
    static int maxHealth;
    static int specialItemIndex;
    static int specialItemCount;
    static int[] slotFlags;
    static boolean requirementMet;
    static int markerCount;
    static int[] packetBuf;
    static int packetId;
    static int countdown;
    static boolean fetchPacket;
    static int fadeAlpha;
    static int bottomBar;
    static Sprite2 cameraTarget;
    static Actor flagActor;
    static Actor exitActor;
    static byte[][] fontData;
    static short[][] fontMetrics;
    static Sprite[] fonts;
    static int[] bounds;
    static short[] pixelBuffer;
    static Sprite[] sprites;
    static Sprite[] images;
    static int logoTimer;
    static int logoStep;
    static Sprite2 logoActor;
    static int fadeTimer = 0;
    static int selectedOption = 0;
    static int levelIndex = 0;
    static int worldIndex = 0;
    static boolean hasSave = false;
    static int totalScore = 0;
    static int totalMoney = 0;
    static byte[][] upgradeLevels = null;
    static byte[][] bestTimes = null;
    static boolean[][] newItemFlags = null;
    static int levelCount = 0;
    static int selectedCharacter = 0;

    static int[] comboSequences[] = {{12, 5, 7, 9, 10}, {12, 10, 7, 8, 9}, {12, 5, 8, 9, 10}};
    static int comboProgress[] = new int[3];
    static boolean unlocks[] = new boolean[3];
    static int comboIndex = 0;
    static int comboTimer = 0;

    static int aimX = 0;
    static int aimY = 0;
    static int nextPhase = 0;
    static int spawnTimer = 0;
    static int areaTop = 0;
    static int areaBottom = 0;
    static int areaLeft = 0;
    static int areaRight = 0;
    static int[] particleX = null;
    static int[] particleY = null;
    static int[] particleDx = null;
    static int[] particleDy = null;
    static int[] particleLife = null;
    static Sprite2[] particles = null;
    static Sprite2 hintArrow = null;
    static Sprite2 lastScreen = null;
    static int dirtyFlags = 0;
    static int bannerWidth = 0;
    static int bannerX = 0;
    static int bannerState = 0;
    static int bannerTimer = 0;
    static int bannerText = 0;
    static int bannerIcon = 0;
    static int tooltipTimer = 0;
    static int tooltipX = 0;
    static int tooltipText = 0;
    static Sprite2 tooltipSprite = null;
    static int[] floatTimers = null;
    static int[] bubbleDurations = null;
    static int[] floatX = null;
    static int[] floatY = null;
    static int[] bubbleDriftX = null;
    static int[] bubbleDriftY = null;
    static int[] bubbleKind = null;
    static byte[][] bubbleData = null;
    static int[] floatLengths = null;
    static int[] bubbleFlags = null;
    static int[] bubbleHeight = null;
    static int[] effectTimers = null;
    static int[] effectX = null;
    static int[] effectY = null;
    static int[] effectValues = null;
    static int[] effectTypes = null;
    static Sprite2[] markers = null;
    static int cursor = 0;
    static int subCursor = 0;
    static int[][] menuItems = null;
    static int menuCount = 0;
    static int[][] categoryItems = null;
    static boolean[] categoryLocked = null;
    static int[][] levelHeaders = null;
    static int[][] levelLists = null;
    static int[][][] itemDefs = null;
    static int[][][] levelDefs = null;
    static int[][][] pathLinks = null;
    static int[][][] pathNodes = null;
    static int arrowPhase = 0;
    static int arrowOffset = 0;
    static boolean briefingSeen = false;
    static boolean hasNewItems = false;
    static boolean[] itemIsNew = null;
    static boolean[] categoryHasNew = null;
    static int subState = 0;
    static boolean showWorldIntro = false;
    static int introTimer = 0;
    static int introLine = 0;
    static int mascotTimer = 0;
    static Sprite2 mascot = null;
    static int cycle3 = 0;
    static int cycle4 = 0;
    static int cycle8 = 0;
    static int viewTop = 0;

    static int[][] pauseMenu = new int[][]
    {
            {10, 13}, {9, 23}, {7, 14}, {12, 24}, {11, 25}, {8, 15}
    };
    static int[][] pauseMenuAtStart = new int[][]
    {
            {6, 20}, {7, 14}, {12, 24}, {11, 25}, {8, 15}
    };

    static int[][] pauseMenuExtra = new int[][]
    {
            {10, 13}, {9, 23}, {13, 38}, {7, 14}, {12, 24}, {11, 25}, {8, 15}
    };

    static int[][] pauseMenuExtraAtStart = new int[][]
    {
            {6, 20}, {13, 38}, {7, 14}, {12, 24}, {11, 25}, {8, 15}
    };
    static int[][] startMenuItems = new int[][]
    {
            {22, 55}, {23, 12}
    };

    static int[][] keyTable = new int[][]
    {
            {404, 0}, {405, 2}, {407, 1}, {409, 4}, {411, 5}, {412, 6}, {406, 3}
    };

    static int[][] optionsMenu = new int[][]
    {
            {17, 1}, {15, 0}
    };

    static int[][] optionsMenuFull = new int[][]
    {
            {17, 1},
            {15, 0},
            {18, 2},
            {19, 3},
    };

    static int[][] confirmMenuItems = new int[][]
    {
            {247, 0}, {248, 1}
    };

    static int[][] levelTable = new int[][]
    {
            {0, 0, 135, 56, 6}, {1, 1, 69, 81, 7}, {2, 2, 104, 37, 8}, {3, 3, 124, 88, 9},
            {4, 4, 148, 112, 10}, {5, 5, 187, 98, 11}
    };

    // Point lists (x1, y1, x2, y2, ...)
    static int[][] levelPaths = new int[][]
    {
            {115, 65, 107, 66, 101, 70, 95, 74, 89, 79},
            {86, 86, 80, 83, 75, 78, 72, 71, 74, 65, 77, 60, 82, 54, 86, 49, 92, 45, 99, 44},
            {107, 45, 114, 47, 120, 49, 126, 51, 133, 53, 137, 57, 143, 62, 146, 68, 147, 74, 145, 81, 141, 87, 135, 92, 130, 97},
            {129, 103, 132, 109, 138, 114, 144, 115, 150, 113, 157, 112},
            {164, 112, 169, 107, 172, 102},
    };

    static int[] categoryNameTexts = new int[]
    {
            40, 41, 43, 45, 42, 46, 47
    };
    static int[] categoryIcons = new int[]
    {
            1, 0, 4, 5, 6, 3, 2
    };

    static int itemSpacing = 0;
    public static Sprite logo = null;
    static int[] shadeBuffer = null;
    static int creditsOffset = 0;

    static int creditsText = 0;
    /**
     * Fixed at class load while viewTop is still 0: 0 + 208 / 2 + 65 = 169. Later changes to
     * viewTop do not move it.
     */
    static final int promptY = viewTop + (208 - viewTop) / 2 + 65;

    static int loadIndex = 0;
    static int[] loadSteps = null;
    static int loadStepCount = 0;
    static int stageBackground = 0;
    static int levelEntry = 0;
    static boolean[] spriteCacheAllowed = null;
    static int[] spritePaletteMasks = null;
    static boolean[] imagesNeeded = null;
    static int[] availability = null;
    static int musicId = 0;
    static int bonusDuration = 0;
    static Sprite2 loadingAnim = null;
    static byte[][] loadingTexts = null;
    static int levelResource = -1;
    static int soundCount = 0;
    static byte[][] soundData = null;
    static byte[] soundTypes = null;
    static boolean soundBroken = false;
    static Player musicPlayer = null;
    static int loadedSound = -1;
    static int soundState = 0;
    static int volume = 100;
    static boolean[] channelEnabled = null;
    static byte[] soundPriority = null;
    static int currentChannel = -1;
    static int resumeSound = -1;
    static boolean tutorialActive = false;
    static int tutorialStep = 0;
    static int popupTimer = 0;
    static int popupPhase = 0;
    static int popupPage = 0;
    static int popupPageCount = 0;
    static int popupTextId = 0;
    static int stepTimer = 0;
    static int tutorialTimer = 0;
    static byte[] hintShown = null;
    static boolean promoAvailable = false;
    static boolean igpVisited = false;
    static int currentPage = 0;
    static int cursorCol = 0;
    static byte[] promoText = null;
    static String[] promoKeys = new String[] {"DOND","MMN","BUBA"};
    static String[] newsKeys = new String[] {"RC07","RF07","GANG","DOGZ"};
    static String[] bestSellerKeys = new String[] {"BRBO","BBRK","MHMP","MDPL"};

    static Sprite promoSprite = null;
    static Sprite igpExtraSprite = null;

    static String[][] promoUrls = null;
    static Sprite[] cachedSprites = null;

    static int[][]
    promoTextIds = {{9}, {10}, {11}, {4},
            {12, 13, 14, 15, 2},
            {16, 17, 18, 19, 3},
            {6, 20, 5}},
    promoImageIds = {{1}, {2}, {3}, {16},
            {4, 5, 6, 7, 12},
            {8, 9, 10, 11, 12},
            {13, 14, 15}};
    static boolean[]
            categoryEnabled = null,
            newsEnabled = null,
            bestSellerEnabled = null,
            moreGamesEnabled = null;
    static int enabledPageCount = 0;
    static String message = null;

    static
    {
        int[] ids = {0, 3, 4, 5, 6, 7, 8, 9, 10};
    }

    public GameCanvas()
    {
        // Starts in state 1 with message 2, so state 1 never receives message 0.
        state = 1;
        phase = 2;
        // Fifteen slots match the 0 to 14 range mapKey returns.
        keyState = new byte[15];
        keyHold = new byte[15];
        releasedKeys = new boolean[15];
        loadIndex = -1;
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
    private static void setClip(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    private static int readUnsigned()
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

    private static int readSigned()
    {
        return (byte) readUnsigned();
    }

    private static int readWord()
    {
        // Java evaluates operands left to right, so the first byte read is the low byte.
        return readUnsigned() + (readUnsigned() << 8);
    }

    private static int readSignedWord()
    {
        // Shifting left and then arithmetically right by 16 sign-extends; bytes 0xFE, 0xFF give
        // -2.
        return (readUnsigned() | readUnsigned() << 8) << 16 >> 16;
    }

    private static int readInt()
    {
        return readUnsigned() | readUnsigned() << 8 | readUnsigned() << 16 | readUnsigned() << 24;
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
        int entryCount = readUnsigned();
        entryOffsets = new int[entryCount + 1];
        // Running sum of sizes with the total as an extra last element, so entry i spans
        // entryOffsets[i] to entryOffsets[i + 1]; sizes 10, 20 give 0, 10, 30.
        for (int i = 0; i < entryCount; i++)
        {
            entryOffsets[i] = offset;
            offset += readInt();
        }
        entryOffsets[entryCount] = offset;
        int partCount = readUnsigned();
        partOffsets = new int[partCount + 1];
        partOffsets[0] = 0;
        for (int i = 0; i < partCount - 1; i++)
        {
            // Part starts are offsets into the concatenated data; the parts are read from name.0,
            // name.1 and so on.
            partOffsets[i + 1] = entryOffsets[readUnsigned()];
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
        skip(relative - streamPos);
    }

    private static void skip(int count)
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
            // A read may return fewer bytes than asked, so it is repeated until the buffer is filled.
            for (int read; length > 0 && (read = inputStream.read(buffer, offset, length)) > 0; offset += read, length -= read)
            {
                streamPos += read;
            }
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

    private static byte[] readPackEntry(int entry)
    {
        seekEntry(entry);
        // The size comes from the next offset, so entry must be below the entry count.
        byte[] data = new byte[entryOffsets[entry + 1] - entryOffsets[entry]];
        readBytes(data);
        return data;
    }

    private static Sprite loadSprite(int entry)
    {
        byte[] data = readPackEntry(entry);
        Sprite loaded = new Sprite();
        loaded.load(data, 0, 0, -1);
        System.gc();
        return loaded;
    }

    private static void loadImage(int entry)
    {
        // An entry is loaded only the first time it is requested.
        if (images[entry] == null)
        {
            images[entry] = loadSprite(entry);
        }
    }

    /**
     * Loads the texts of an entry; each text is stored in several variants and only the one at index is kept
     */
    private static void loadTexts(int entry, int index, int variantCount)
    {
        seekEntry(entry);
        int textCount = readWord();
        texts = new byte[textCount][];
        for (int i = 0; i < textCount; i++)
        {
            // Each text stores variantCount variants, each with a one-byte length; with
            // variantCount 3 and index 1, variants 0 and 2 are skipped and 1 kept.
            for (int j = 0; j < index; j++)
            {
                skip(readUnsigned());
            }
            int length = readUnsigned();
            texts[i] = new byte[length];
            readBytes(texts[i]);
            for (int j = index + 1; j < variantCount; j++)
            {
                skip(readUnsigned());
            }
        }
    }

    private static void freeTextEntries()
    {
        texts = (byte[][]) null;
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
            suspendSounds();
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
            // Waits until 40 ms have passed since the last frame started.
            long wait = 40L - (System.currentTimeMillis() - frameStartTime);
            if (wait > 0L)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e) {}
            }
            prevFrameTime = frameStartTime;
            frameStartTime = System.currentTimeMillis();
            frameTime = (int) (frameStartTime - prevFrameTime);
            // Frame time in 12-bit fixed-point seconds: 40 ms gives (40 << 12) / 1000 = 163.
            // gameTime sums these.
            elapsed = (frameTime << 12) / 1000;
            gameTime += (long) elapsed;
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
        accessRecordStore(true);
        if (message != null)
        {
            try
            {
                GloftPUBM.midlet.platformRequest(message);
            }
            catch (Exception e) {}
        }
        GloftPUBM.midlet.destroyApp(true);
    }

    static long paintedTime = -1L;

    public final void paint(Graphics g)
    {
        // MicroEmulator paints a frame twice (serviceRepaints on its event thread paints at once, then the queued
        // repaint again), so a frame already painted is not handled again.
        if (paused || paintedTime == gameTime)
        {
            return;
        }
        paintedTime = gameTime;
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
        changeState(next, -1);
    }

    private static void changeState(int next, int pending)
    {
        nextState = next;
        pendingState = pending;
    }

    private static void advanceState()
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
            phase = 1;
            handleState();
            // Lets the new state's message 0 handler see which state was left.
            previousState = state;
            state = nextState;
            phase = 0;
            handleState();
            phase = 2;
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
                sinTable[i] = readSignedWord();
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
                sqrtTable[i] = readWord();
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
        if (n >= 1048576)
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
        int shift = (bit - 12 >> 1) + 1;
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
    private static int circleIntersect(int x, int y, int dirX, int dirY, int limit, int centerX, int centerY, int radius)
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

/**
 * Holds the loaded level in static fields; loadLevel fills them and renderBackground and
 * renderStaticLayer then bake the fixed scenery into backgroundImage.
 */
    private static int loadLevelHeader(int levelIndex) {
        int unusedCounter = 0;
        seekEntry(levelIndex);
        int result = readUnsigned();
        squadCapacity = readUnsigned();
        // Because + binds tighter than <<, this is ((v * 1000) << 12) / 1000, which equals v << 12
        // while v * 1000 << 12 fits in an int (v up to 524); 3 gives 12288, i.e. 3.0 with 12
        // fraction bits.
        arrivalDelayMin = (readUnsigned() * 1000 + 0 << 12) / 1000;
        arrivalDelayMax = (readUnsigned() * 1000 + 0 << 12) / 1000;
        targetScore = readWord();
        // The word is in thousandths: 500 becomes (500 << 12) / 1000 = 2048, i.e. 0.5 with 12
        // fraction bits.
        headerRate = (readWord() << 12) / 1000;
        arrivalsLeft = readUnsigned();
        waveUnits = new int[arrivalsLeft];
        waveSpawned = new boolean[arrivalsLeft];
        for (int index = 0; index < arrivalsLeft; index++) {
            waveUnits[index] = readUnsigned();
        }
        int variantCount = readUnsigned();
        markerCount = 0;
        for (int index = 0; index < variantCount; index++) {
            int id = readSigned();
            int count = readUnsigned();
            // markers of other variants are skipped, 6 bytes each
            if (id != -1 && id != selectedOption) {
                skip(count * 6);
            } else {
                // Id -1 matches every variant; if several records match, the last one read sets
                // markerCount and markers.
                markerCount = count;
                if (markerCount > 0) {
                    // Four ints per marker, so marker m sits at m * 4; markers is replaced only
                    // for a positive count, so markerCount, not markers.length, bounds reads.
                    packetBuf = new int[markerCount << 2];
                    for (int marker = 0; marker < markerCount; marker++) {
                        packetBuf[(marker << 2) + 0] = readUnsigned();
                        packetBuf[(marker << 2) + 1] = readUnsigned();
                        packetBuf[(marker << 2) + 2] = readWord();
                        packetBuf[(marker << 2) + 3] = readWord();
                    }
                }
            }
        }
        return result;
    }

    private static void loadLevel(int levelIndex, int[] options) {
        seekEntry(levelIndex);
        int unusedCursor = 0;
        // Starts from the base word; each flag whose option entry is positive is OR-ed in, and a
        // null options array keeps only the base.
        flagMask = readWord();
        int flagCount = readUnsigned();
        for (int index = 0; index < flagCount; index++) {
            int flag = readWord();
            if (options != null && options.length > index && options[index] > 0) {
                flagMask |= flag;
            }
        }
        backgroundIndex = readUnsigned();
        int pointCount;
        pointX = new int[pointCount = readUnsigned()];
        spawnY = new int[pointCount];
        spawnDir = new int[pointCount];
        for (int index = 0; index < pointCount; index++) {
            // Raw coordinates count eighths and become 12-bit fixed point: 16 gives (16 << 12) / 8
            // = 8192, i.e. 2.0.
            pointX[index] = (readWord() << 12) / 8;
            spawnY[index] = (readWord() << 12) / 8;
            spawnDir[index] = readUnsigned();
        }
        int areaCount;
        areas = new int[areaCount = readUnsigned()][4];
        for (int index = 0; index < areaCount; index++) {
            areas[index][0] = (readWord() << 12) / 8;
            areas[index][1] = (readWord() << 12) / 8;
            areas[index][2] = (readWord() << 12) / 8;
            areas[index][3] = (readWord() << 12) / 8;
        }
        int typeOneCount = 0;
        int typeTwoCount = 0;
        int typeThreeCount = 0;
        int templateCount;
        // Template layout: [0] point count, then four slots each for x (1..4), y (5..8) and two
        // more values (9..12, 13..16); [17..19] copied values and [20] a shape index.
        int[][] templates = new int[templateCount = readUnsigned()][21];
        for (int templateIndex = 0; templateIndex < templateCount; templateIndex++) {
            int[] template = templates[templateIndex];
            int pointTotal = readUnsigned();
            template[0] = pointTotal;
            for (int point = 0; point < pointTotal; point++) {
                // Room for four points, so a template may hold at most four.
                template[1 + point] = readSignedWord();
                template[5 + point] = readSignedWord();
                template[9 + point] = readUnsigned();
                template[13 + point] = readSigned();
            }
            template[17] = readUnsigned();
            template[18] = readUnsigned();
            template[19] = readUnsigned();
            template[20] = readSigned();
        }
        int objectCount = readUnsigned();
        int actorCount = readUnsigned();
        int decorCount = readUnsigned();
        int triggerCount = readUnsigned();
        // per object: x offset, y offset and shape index (-1 for none)
        int[][] shapeRefs = new int[objectCount + triggerCount][3];
        // All option bytes come before the records, so the compacted arrays can be sized by the
        // enabled count before any record is read.
        int enabledObjects = 0;
        boolean[] objectEnabled = new boolean[objectCount];
        for (int index = 0; index < objectCount; index++) {
            int option = readSigned();
            boolean enabled = true;
            if (option >= 0 && options != null && option < options.length) {
                enabled = options[option] > 0;
            }
            objectEnabled[index] = enabled;
            if (enabled) {
                enabledObjects++;
            }
        }
        objectTypes = new byte[enabledObjects];
        objectBounds = new int[enabledObjects][4];
        objectPositions = new int[enabledObjects][2];
        objectData = new int[enabledObjects][];
        int templateObjects = 0;
        int totalPoints = 0;
        int slot = 0;
        // Every record is read or skipped to its full length, enabled or not; each skip count must
        // match the bytes its read path consumes (readWord 2, readUnsigned and readSigned 1), or
        // every later read is shifted.
        for (int object = 0; object < objectCount; object++) {
            byte type = (byte) readUnsigned();
            shapeRefs[object][2] = -1;
            if (objectEnabled[object]) {
                objectTypes[slot] = type;
                objectBounds[slot][0] = (readWord() << 12) / 8;
                objectBounds[slot][1] = (readWord() << 12) / 8;
                objectBounds[slot][2] = (readWord() << 12) / 8;
                objectBounds[slot][3] = (readWord() << 12) / 8;
                objectPositions[slot][0] = readWord() + 0;
                // Y positions are stored 31 higher; renderStaticLayer undoes this with
                // translate(0, -31).
                objectPositions[slot][1] = readWord() + 31;
            } else {
                // Six words of bounds and position.
                skip(12);
            }
            switch (type) {
                case 0:
                    {
                        int originX = readWord();
                        int originY = readWord();
                        int templateIndex = readUnsigned();
                        // Origin and template index are already consumed; only the flag entries, a
                        // word and a byte each, remain to skip.
                        if (!objectEnabled[object]) {
                            int flagEntries;
                            skip((flagEntries = readUnsigned()) * 3);
                            break;
                        }
                        shapeRefs[object][0] = originX;
                        shapeRefs[object][1] = originY;
                        shapeRefs[object][2] = templates[templateIndex][20];
                        // Data layout: 0..16 as in the template with points moved by the origin,
                        // 25..26 origin, 27..29 from template slots 17..19, 30 first point index,
                        // 32 kept flag count, 33..36 flags and 37..40 their values.
                        int[] data;
                        (data = new int[41])[0] = templates[templateIndex][0];
                        for (int point = 0; point < data[0]; point++) {
                            data[1 + point] = templates[templateIndex][1 + point] + originX + 0;
                            data[5 + point] = templates[templateIndex][5 + point] + originY + 31;
                            data[9 + point] = templates[templateIndex][9 + point];
                            data[13 + point] = templates[templateIndex][13 + point];
                        }
                        data[25] = originX;
                        data[26] = originY;
                        data[27] = templates[templateIndex][17];
                        data[28] = templates[templateIndex][18];
                        data[29] = templates[templateIndex][19];
                        // Start of this object's points in slotActors: objects with 3 and 2
                        // points get 0 and 3, and slotActors ends up with 5.
                        data[30] = totalPoints;
                        int entryTotal = readUnsigned();
                        int kept = 0;
                        for (int entry = 0; entry < entryTotal; entry++) {
                            int flag;
                            if (((flag = readWord()) & flagMask) != 0) {
                                // Only four entries fit, so at most four may match flagMask.
                                data[33 + kept] = flag;
                                data[37 + kept] = readUnsigned();
                                kept++;
                            } else {
                                skip(1);
                            }
                        }
                        data[32] = kept;
                        totalPoints += data[0];
                        objectData[slot] = data;
                        requestSprite(objectData[slot][27], -1);
                        templateObjects++;
                        break;
                    }
                case 1:
                    {
                        if (!objectEnabled[object]) {
                            break;
                        }
                        int[] data;
                        (data = new int[1])[0] = typeOneCount;
                        objectData[slot] = data;
                        typeOneCount++;
                        break;
                    }
                case 2:
                    {
                        int targetIndex = readUnsigned();
                        if (!objectEnabled[object]) {
                            break;
                        }
                        // shift the target index past disabled objects
                        int originalTarget = targetIndex;
                        // Example: target 5 with objects 1 and 3 disabled becomes slot 3.
                        for (int prior = 0; prior < originalTarget; prior++) {
                            if (!objectEnabled[prior]) {
                                targetIndex--;
                            }
                        }
                        int[] data;
                        (data = new int[2])[0] = typeTwoCount;
                        data[1] = targetIndex;
                        objectData[slot] = data;
                        typeTwoCount++;
                        break;
                    }
                case 3:
                    {
                        if (!objectEnabled[object]) {
                            break;
                        }
                        int[] data;
                        (data = new int[1])[0] = typeThreeCount;
                        objectData[slot] = data;
                        typeThreeCount++;
                        break;
                    }
                case 4:
                    {
                        int first = readSigned();
                        int second = readSigned();
                        if (!objectEnabled[object]) {
                            break;
                        }
                        objectData[slot] = new int[2];
                        objectData[slot][0] = first;
                        objectData[slot][1] = second;
                        break;
                    }
                case 5:
                    {
                        int targetIndex = readUnsigned();
                        int offsetX = readWord();
                        int offsetY = readWord();
                        if (!objectEnabled[object]) {
                            break;
                        }
                        // Same remapping as type 2, so the target indexes the compacted slot
                        // arrays.
                        int originalTarget = targetIndex;
                        for (int prior = 0; prior < originalTarget; prior++) {
                            if (!objectEnabled[prior]) {
                                targetIndex--;
                            }
                        }
                        objectData[slot] = new int[3];
                        objectData[slot][0] = targetIndex;
                        // Offsets go to fixed point like positions.
                        objectData[slot][1] = (offsetX << 12) / 8;
                        objectData[slot][2] = (offsetY << 12) / 8;
                        break;
                    }
                case 6:
                    if (!objectEnabled[object]) {
                        // Five single-byte fields.
                        skip(5);
                        break;
                    }
                    objectData[slot] = new int[5];
                    objectData[slot][0] = readUnsigned();
                    objectData[slot][1] = readUnsigned();
                    objectData[slot][2] = readUnsigned();
                    objectData[slot][3] = readUnsigned();
                    objectData[slot][4] = readUnsigned();
                    requestSprite(objectData[slot][0], -1);
                    requestSprite(objectData[slot][4], -1);
                    break;
                case 7:
                    {
                        // Once flagActor is set, later type 7 records keep their slot but are
                        // consumed and not used; the same holds for type 8 and exitActor.
                        if (!objectEnabled[object] || flagActor != null) {
                            skip(6);
                            break;
                        }
                        flagActor = new Actor(10, 7, 2);
                        int[] values;
                        (values = flagActor.data)[1] = readUnsigned();
                        values[2] = readUnsigned();
                        values[3] = readUnsigned();
                        values[4] = readUnsigned();
                        values[5] = readUnsigned();
                        values[6] = slot;
                        shapeRefs[object][0] = 0;
                        shapeRefs[object][1] = 0;
                        shapeRefs[object][2] = readSigned();
                        requestSprite(values[1], -1);
                        break;
                    }
                case 8:
                    {
                        if (!objectEnabled[object] || exitActor != null) {
                            skip(9);
                            break;
                        }
                        exitActor = new Actor(11, 8, 2);
                        int[] values;
                        (values = exitActor.data)[0] = readUnsigned();
                        values[1] = readUnsigned();
                        values[2] = readUnsigned();
                        values[5] = readWord() + 0;
                        values[6] = readWord() + 31;
                        shapeRefs[object][0] = 0;
                        shapeRefs[object][1] = 0;
                        shapeRefs[object][2] = readSigned();
                        values[3] = slot;
                        values[7] = readUnsigned();
                        requestSprite(values[0], -1);
                        break;
                    }
                default:
                    break;
            }
            // Slot advances only for enabled objects, keeping all object arrays compacted in file
            // order.
            if (objectEnabled[object]) {
                slot++;
            }
        }
        int enabledActors = 0;
        boolean[] actorEnabled = new boolean[actorCount];
        for (int index = 0; index < actorCount; index++) {
            int option = readSigned();
            boolean enabled = true;
            if (option >= 0 && options != null && option < options.length) {
                enabled = options[option] > 0;
            }
            actorEnabled[index] = enabled;
            if (enabled) {
                enabledActors++;
            }
        }
        // Actors from type 0 objects come first, then enabled file actors; updateActorBounds
        // relies on that order through linkedActorCount.
        propActors = new Actor[enabledActors + templateObjects];
        for (int index = 0; index < enabledActors + templateObjects; index++) {
            propActors[index] = new Actor(7, 12, 0);
            for (int link = 0; link < 3; link++) {
                // Slots 9..11 hold up to three links; -1 marks an unused one.
                propActors[index].data[9 + link] = -1;
            }
        }
        int objectIndex = -1;
        int actorIndex = 0;
        while ((objectIndex = findSpot(0, objectIndex + 1)) != -1) {
            Actor actor = propActors[actorIndex];
            int[] data = objectData[objectIndex];
            actor.data[4] = data[25] + 0;
            actor.data[5] = data[26] + 31;
            actor.data[6] = 0;
            actor.data[7] = data[27];
            actor.data[8] = data[28];
            actorIndex++;
        }
        // Staticactors below this index came from type 0 objects.
        linkedActorCount = actorIndex;
        for (int index = 0; index < actorCount; index++) {
            if (actorEnabled[index]) {
                Actor actor;
                (actor = propActors[actorIndex]).data[4] = readWord() + 0;
                actor.data[5] = readWord() + 31;
                actor.data[6] = readWord();
                actor.data[7] = readUnsigned();
                actor.data[8] = readUnsigned();
                requestSprite(actor.data[7], -1);
                actorIndex++;
            } else {
                // Three words and two bytes.
                skip(8);
            }
        }
        int enabledDecor = 0;
        boolean[] decorEnabled = new boolean[decorCount];
        for (int index = 0; index < decorCount; index++) {
            int option = readSigned();
            boolean enabled = true;
            if (option >= 0 && options != null && option < options.length) {
                enabled = options[option] > 0;
            }
            decorEnabled[index] = enabled;
            if (enabled) {
                enabledDecor++;
            }
        }
        decorX = new int[enabledDecor];
        decorY = new int[enabledDecor];
        decorSprite = new int[enabledDecor];
        decorFrame = new int[enabledDecor];
        int decorIndex = 0;
        for (int index = 0; index < decorCount; index++) {
            if (decorEnabled[index]) {
                decorX[decorIndex] = readWord();
                decorY[decorIndex] = readWord();
                decorSprite[decorIndex] = readUnsigned();
                decorFrame[decorIndex] = readUnsigned();
                requestSprite(decorSprite[decorIndex], -1);
                decorIndex++;
            } else {
                // Two words and two bytes.
                skip(6);
            }
        }
        int enabledTriggers = 0;
        boolean[] triggerEnabled = new boolean[triggerCount];
        for (int index = 0; index < triggerCount; index++) {
            int option = readSigned();
            boolean enabled = true;
            if (option >= 0 && options != null && option < options.length) {
                enabled = options[option] > 0;
            }
            triggerEnabled[index] = enabled;
            if (enabled) {
                enabledTriggers++;
            }
        }
        int triggerIndex = 0;
        decorations = new Actor[enabledTriggers];
        for (int index = 0; index < triggerCount; index++) {
            shapeRefs[objectCount + index][2] = -1;
            if (triggerEnabled[index]) {
                decorations[triggerIndex] = new Actor(9, 9, 1);
                decorations[triggerIndex].data[0] = readWord() + 0;
                decorations[triggerIndex].data[1] = readWord() + 31;
                decorations[triggerIndex].data[2] = readSignedWord();
                decorations[triggerIndex].data[4] = readUnsigned();
                decorations[triggerIndex].data[3] = readUnsigned();
                decorations[triggerIndex].data[5] = readSigned();
                // Same scaling as the header values: v becomes v << 12 for v up to 524.
                decorations[triggerIndex].data[6] = (readUnsigned() * 1000 << 12) / 1000;
                shapeRefs[objectCount + index][0] = 0;
                shapeRefs[objectCount + index][1] = 0;
                shapeRefs[objectCount + index][2] = readSigned();
                decorations[triggerIndex].data[8] = readUnsigned();
                requestSprite(decorations[triggerIndex].data[4], -1);
                triggerIndex++;
            } else {
                // Word, word, signed word and six single bytes.
                skip(12);
            }
        }
        int shapeCount;
        // Each library shape keeps its own part offsets (parts + 1 entries) and quads of four
        // ints.
        int[][] shapeOffsetTable = new int[shapeCount = readUnsigned()][];
        int[][] shapeDataTable = new int[shapeCount][];
        for (int index = 0; index < shapeCount; index++) {
            int partCount = readUnsigned();
            int quadCount = readUnsigned();
            shapeOffsetTable[index] = new int[partCount + 1];
            shapeDataTable[index] = new int[quadCount << 2];
            readShapes(partCount, shapeOffsetTable[index], shapeDataTable[index]);
        }
        int totalParts = readUnsigned();
        int totalQuads;
        // Appended quads start at totalQuads, so that count must equal the quads the level's own
        // parts actually hold.
        int quadCursor = totalQuads = readUnsigned();
        int partCursor = totalParts;
        for (int ref = 0; ref < shapeRefs.length; ref++) {
            int shape;
            if ((shape = shapeRefs[ref][2]) >= 0) {
                totalParts += shapeOffsetTable[shape].length - 1;
                // A shape's last offset is its total quad count.
                totalQuads += shapeOffsetTable[shape][shapeOffsetTable[shape].length - 1];
            }
        }
        contourStarts = new int[totalParts + 1];
        segments = new int[totalQuads << 2];
        // The level's own parts fill the front of contourStarts and segments; placed shapes follow
        // them.
        readShapes(partCursor, contourStarts, segments);
        // append the shapes of placed objects, moved to their positions
        for (int ref = 0; ref < shapeRefs.length; ref++) {
            int shape;
            if ((shape = shapeRefs[ref][2]) >= 0) {
                for (int value = 0; value < shapeDataTable[shape].length; value += 4) {
                    segments[(quadCursor << 2) + 0] = shapeDataTable[shape][value + 0] + (shapeRefs[ref][0] << 12) / 8;
                    segments[(quadCursor << 2) + 1] = shapeDataTable[shape][value + 1] + (shapeRefs[ref][1] << 12) / 8;
                    segments[(quadCursor << 2) + 2] = shapeDataTable[shape][value + 2];
                    segments[(quadCursor << 2) + 3] = shapeDataTable[shape][value + 3];
                    quadCursor++;
                }
                for (int part = 1; part < shapeOffsetTable[shape].length; part++) {
                    // Each placed shape's offsets are rebased on the end offset of the previous
                    // part, so contourStarts stays one ascending list in which part i spans
                    // offsets[i] to offsets[i + 1].
                    contourStarts[partCursor + part] = contourStarts[partCursor] + shapeOffsetTable[shape][part];
                }
                partCursor += shapeOffsetTable[shape].length - 1;
            }
        }
        slotActors = new Actor[totalPoints];
        for (int index = 0; index < totalPoints; index++) {
            slotActors[index] = new Actor(3, 5, 1);
        }
        units = new Actor[10];
        for (int index = 0; index < 10; index++) {
            units[index] = new Actor(1, 15, 2);
            units[index].data[0] = index;
            // Each group owns four consecutive members: group 3 starts at member 12.
            units[index].data[7] = index * 4;
        }
        unitMembers = new Actor[40];
        for (int index = 0; index < 40; index++) {
            unitMembers[index] = new Actor(2, 4, 1);
            // The owning group: member 13 belongs to group 3.
            unitMembers[index].data[0] = index / 4;
        }
        // Sized by slotCount from the latest loadLevelHeader call, which must come first.
        squad = new int[squadCapacity];
        effects = new Actor[40];
        typeOneActors = new Actor[typeOneCount];
        for (int index = 0; index < typeOneCount; index++) {
            typeOneActors[index] = new Actor(4, 20, 1);
        }
        typeThreeActors = new Actor[typeThreeCount];
        for (int index = 0; index < typeThreeCount; index++) {
            typeThreeActors[index] = new Actor(5, 11, 1);
        }
        typeTwoActors = new Actor[typeTwoCount];
        for (int index = 0; index < typeTwoCount; index++) {
            typeTwoActors[index] = new Actor(6, 31, 1);
        }
        slotFlags = new int[5];
        System.gc();
    }

    // reads partCount parts of 4-int quads; offsets gets each part's first quad plus the end
    private static void readShapes(int partCount, int[] offsets, int[] data) {
        int quadIndex = 0;
        for (int part = 0; part < partCount; part++) {
            // Parts of 2 and 3 quads give offsets {0, 2, 5}.
            offsets[part] = quadIndex;
            int quadTotal = readUnsigned();
            for (int quad = 0; quad < quadTotal; quad++) {
                // X and y become fixed point; the other two values stay raw.
                data[(quadIndex << 2) + 0] = (readSignedWord() << 12) / 8;
                data[(quadIndex << 2) + 1] = (readSignedWord() << 12) / 8;
                data[(quadIndex << 2) + 2] = readSignedWord();
                data[(quadIndex << 2) + 3] = readSignedWord();
                quadIndex++;
            }
        }
        offsets[partCount] = quadIndex;
    }

    private static void renderBackground() {
        loadImage(backgroundIndex);
        Sprite background = images[backgroundIndex];
        Graphics graphics;
        (graphics = backgroundImage.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
        background.drawFrame(graphics, 0, 0, 0, 0);
        // With more than one area the sprite at backgroundIndex + 3 is added, and the width covers
        // both sprites.
        if (areas.length > 1) {
            loadImage(backgroundIndex + 3);
            Sprite overlay;
            (overlay = images[backgroundIndex + 3]).drawFrame(graphics, 0, 0, 0, 0);
            backgroundWidth = (imageWidth(backgroundIndex) + imageWidth(backgroundIndex + 3) << 12) / 8;
            mapHeight = (imageHeight(backgroundIndex) << 12) / 8;
            return;
        }
        backgroundWidth = (imageWidth(backgroundIndex) << 12) / 8;
        mapHeight = (imageHeight(backgroundIndex) << 12) / 8;
    }

    private static void renderStaticLayer() {
        Image image;
        Graphics graphics = (image = backgroundImage).getGraphics();
        int objectIndex = -1;
        while ((objectIndex = findSpot(0, objectIndex + 1)) != -1) {
            int[] data;
            int x = (data = objectData[objectIndex])[25] + 0;
            // The origin is stored without the 31 offset, so no correction is needed here.
            int y = data[26] + 0;
            int spriteIndex = data[27];
            sprites[spriteIndex].drawFrame(graphics, data[29], x, y, 0);
        }
        int length = propActors.length;
        drawnCount = 0;
        for (int index = 0; index < length; index++) {
            insertSortedSprite(propActors[index]);
        }
        // Actor positions carry the +31, so this shift draws them at their true place.
        graphics.translate(0, -31);
        viewX = 0;
        cameraY = 0;
        for (int index = 0; index < drawnCount; index++) {
            effects[index].draw(graphics);
        }
        // Back to the image origin before decor, whose coordinates carry no offset.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        int decorTotal = decorFrame.length;
        for (int index = 0; index < decorTotal; index++) {
            sprites[decorSprite[index]].drawFrame(graphics, decorFrame[index], decorX[index] + 0, decorY[index] + 0, 0);
        }
        // Decor exists only to be baked once; after this a second call would find these arrays
        // null.
        decorX = null;
        decorY = null;
        decorFrame = null;
        decorSprite = null;
        System.gc();
        System.gc();
    }

    private static void updateActorBounds() {
        int length = propActors.length;
        for (int index = 0; index < length; index++) {
            Actor actor = propActors[index];
            sprites[actor.data[7]].getBounds(actor.data, actor.data[8], actor.data[4], actor.data[5], 0);
            if (index < linkedActorCount) {
                // Only actors from type 0 objects get state[6] set from the computed bounds; the
                // others keep the value read from the file.
                actor.data[6] = actor.data[3] - actor.data[5];
            }
        }
    }

    // records up to three other actors that each actor touches
    private static void linkActors() {
        int length = propActors.length;
        for (int index = 0; index < length; index++) {
            int links = 0;
            int[] values = propActors[index].data;
            // Uses state[6], so updateActorBounds must run before this.
            int bottom = propActors[index].data[5] + propActors[index].data[6];
            for (int other = 0; other < length; other++) {
                if (index != other) {
                    // Checked before each candidate, so no more than three links are stored;
                    // unused slots stay -1.
                    if (links == 3) {
                        break;
                    }
                    if (propActors[other].intersects(bottom, values)) {
                        propActors[index].data[9 + links] = other;
                        links++;
                    }
                }
            }
        }
    }

/**
 * Holds all game, level and input state in statics. resetLevel needs the arrays filled by level
 * loading, and releaseLevel drops them again.
 */
        /* Buckets every wall edge into the grid cells its bounding box touches. */
        private static void buildEdgeGrid() {
                // A grid cell is 4096 map units wide (1 << 12). For example, a backgroundWidth of 20000
                // gives 20000 >> 12 = 4, plus 1, so 5 columns. The extra column covers the partial
                // cell at the edge.
                gridCols = (backgroundWidth >> 12) + 1;
                gridRows = (mapHeight >> 12) + 1;
                // Cells are stored column-major (col * gridRows + row). Each starts with 4 slots,
                // and -1 marks a free slot and ends the list.
                gridEdges = new int[gridCols * gridRows][4];
                for (int col = 0; col < gridCols; col++) {
                        for (int row = 0; row < gridRows; row++) {
                                for (int slot = 0; slot < 4; slot++) {
                                        gridEdges[col * gridRows + row][slot] = -1;
                                }
                        }
                }
                // Each wall point takes 4 ints, and only the first two (x, y) are read here.
                // contourStarts needs one entry past the last contour, because it is read at
                // contour + 1.
                int pointCount = segments.length >> 2;
                int contour = 0;
                for (int point = 0; point < pointCount; point++) {
                        int next;
                        // the last point of a contour connects back to its first one
                        if ((next = point + 1) == contourStarts[contour + 1]) {
                                next = contourStarts[contour];
                                contour++;
                        }
                        int x1 = segments[(point << 2) + 0];
                        int y1 = segments[(point << 2) + 1];
                        int x2 = segments[(next << 2) + 0];
                        int y2 = segments[(next << 2) + 1];
                        int minCol;
                        int maxCol;
                        if (x1 < x2) {
                                minCol = x1 >> 12;
                                maxCol = x2 >> 12;
                        } else {
                                minCol = x2 >> 12;
                                maxCol = x1 >> 12;
                        }
                        int minRow;
                        int maxRow;
                        if (y1 < y2) {
                                minRow = y1 >> 12;
                                maxRow = y2 >> 12;
                        } else {
                                minRow = y2 >> 12;
                                maxRow = y1 >> 12;
                        }
                        // Clamping keeps edges that reach outside the map inside the grid. An edge
                        // lying wholly beyond the last cell gives an empty range and is dropped.
                        // Only the bounding box is tested, so a diagonal edge is also listed in
                        // cells it does not cross.
                        int startCol = max(0, minCol);
                        int endCol = min(gridCols - 1, maxCol);
                        int startRow = max(0, minRow);
                        int endRow = min(gridRows - 1, maxRow);
                        for (int col = startCol; col <= endCol; col++) {
                                for (int row = startRow; row <= endRow; row++) {
                                        int slot = 0;
                                        int length = gridEdges[col * gridRows + row].length;
                                        for (; slot < length && gridEdges[col * gridRows + row][slot] != -1; slot++) {}
                                        // A full cell grows by 2 slots. The new slots are set to
                                        // -1 so later scans still stop at the first free one.
                                        if (slot >= length) {
                                                int[] old = gridEdges[col * gridRows + row];
                                                gridEdges[col * gridRows + row] = new int[length + 2];
                                                System.arraycopy(old, 0, gridEdges[col * gridRows + row], 0, length);
                                                for (int k = length; k < length + 2; k++) {
                                                        gridEdges[col * gridRows + row][k] = -1;
                                                }
                                        }
                                        // Packs the edge as first point in the low 8 bits and
                                        // second point above them. The two indexes only stay
                                        // separable while the first is below 256.
                                        gridEdges[col * gridRows + row][slot] = point | next << 8;
                                }
                        }
                }
                // Requests a collection so the bucket arrays replaced while growing can be
                // reclaimed.
                System.gc();
        }

        /**
         * Reads one record per unit type, but only decodes types listed in waveUnits.
         * Unlisted types keep null entries in the three tables, so lookups must only use available
         * types.
         */
        private static void loadUnitDefs(int resource) {
                seekEntry(resource);
                int count;
                unitTypes = new int[count = readUnsigned()][];
                unitStrongAgainst = new int[count][];
                unitWeakAgainst = new int[count][];
                for (int type = 0; type < count; type++) {
                        int available = 0;
                        // Relies on waveUnits and arrivalsLeft being set before the load.
                        for (int k = 0; k < arrivalsLeft; k++) {
                                if (waveUnits[k] == type) {
                                        available = 1;
                                }
                        }
                        if (available != 0) {
                                int[] def;
                                (def = new int[27])[0] = readInt();
                                def[1] = readSignedWord();
                                def[2] = readUnsigned();
                                // Member anims go to def[3..6] and variants to def[7..10], so a
                                // member count above 4 would overwrite the variant and stat slots.
                                // spawnUnit also gives each unit only 4 members.
                                for (int k = 0; k < def[2]; k++) {
                                        int anim = readUnsigned();
                                        int variant = readUnsigned();
                                        def[3 + k] = anim;
                                        def[7 + k] = variant;
                                        requestSprite(anim, variant);
                                }
                                // The + binds before <<, so this is (b*1000) << 12 / 1000, which
                                // is b in 12-bit fixed point. For example, 3 becomes 12288. Bytes
                                // up to 255 stay under the int limit (255000 << 12 is about
                                // 1.04e9).
                                def[11] = (readUnsigned() * 1000 + 0 << 12) / 1000;
                                def[12] = (readUnsigned() * 1000 + 0 << 12) / 1000;
                                def[13] = (readUnsigned() * 1000 + 0 << 12) / 1000;
                                def[14] = readUnsigned();
                                def[15] = readInt();
                                def[16] = readInt();
                                unitTypes[type] = def;
                                int strongCount;
                                int[] strong = new int[strongCount = readUnsigned()];
                                for (int k = 0; k < strongCount; k++) {
                                        strong[k] = readUnsigned();
                                }
                                unitStrongAgainst[type] = strong;
                                int weakCount;
                                int[] weak = new int[weakCount = readUnsigned()];
                                for (int k = 0; k < weakCount; k++) {
                                        weak[k] = readUnsigned();
                                }
                                unitWeakAgainst[type] = weak;
                                for (int k = 0; k < 10; k++) {
                                        unitTypes[type][17 + k] = readSignedWord();
                                }
                        } else {
                                // skip the record of a type that is not available
                                skip(4);
                                // This branch must consume exactly as many bytes as the decoding
                                // branch, or every later type record is read from the wrong
                                // offset.
                                int memberCount;
                                skip((memberCount = readUnsigned()) * 2);
                                skip(8);
                                int strongCount;
                                skip(strongCount = readUnsigned());
                                int weakCount;
                                skip(weakCount = readUnsigned());
                                skip(20);
                        }
                }
        }

        private static void loadPropDefs(int resource) {
                seekEntry(resource);
                objectAnim = readUnsigned();
                requestSprite(objectAnim, -1);
                int count;
                propDefs = new int[count = readUnsigned()][];
                for (int k = 0; k < count; k++) {
                        int[] def;
                        (def = new int[11])[8] = readUnsigned();
                        def[9] = readUnsigned();
                        def[0] = readUnsigned();
                        def[1] = readUnsigned();
                        def[2] = readUnsigned();
                        def[3] = readUnsigned();
                        def[4] = readUnsigned();
                        def[5] = readUnsigned();
                        def[6] = readUnsigned();
                        def[7] = readUnsigned();
                        def[10] = readUnsigned();
                        propDefs[k] = def;
                }
        }

        /**
         * Drops level data so it can be collected. After this, player and the arrays are null, and
         * the level must be loaded again before resetLevel.
         */
        private static void releaseLevel() {
                // These counts must not exceed the lengths of sprites and images.
                for (int k = 0; k < 72; k++) {
                        sprites[k] = null;
                }
                for (int k = 0; k < 48; k++) {
                        images[k] = null;
                }
                player = null;
                contourStarts = null;
                segments = null;
                gridEdges = null;
                objectTypes = null;
                objectBounds = null;
                objectPositions = null;
                objectData = null;
                waveUnits = null;
                waveSpawned = null;
                unitMembers = null;
                units = null;
                slotActors = null;
                squad = null;
                unitTypes = null;
                unitStrongAgainst = null;
                unitWeakAgainst = null;
                propDefs = null;
                propActors = null;
                typeOneActors = null;
                typeThreeActors = null;
                typeTwoActors = null;
                effects = null;
                titleText = null;
                subtitleText = null;
                areas = null;
                freeBuffers();
                slotFlags = null;
                packetBuf = null;
                cameraTarget = null;
                timerActor = null;
                decorations = null;
                pointX = null;
                spawnY = null;
                spawnDir = null;
                flagActor = null;
                exitActor = null;
        }

        private static void resetLevel() {
                // Restarts at the checkpoint's spawn only when resuming. Otherwise spawn entry 0
                // is used.
                int spawn = requirementMet ? levelTarget : 0;
                cameraBoundX = 0;
                cameraBoundY = 0;
                viewX = 0;
                cameraY = 0;
                player.x = pointX[spawn];
                player.y = spawnY[spawn];
                player.state = 0;
                Actor.speed = 24576;
                Actor.idleTimer = randomRange(8192, 32768);
                Actor.velocityX = 0;
                Actor.velocityY = 0;
                Actor.moving = false;
                // Direction codes are 0 for left, 1 for right and 2 for up, and any other value
                // means down. 4096 is 1.0 in 12-bit fixed point.
                switch (spawnDir[spawn]) {
                        case 0:
                                Actor.dirX = -4096;
                                Actor.dirY = 0;
                                break;
                        case 1:
                                Actor.dirX = 4096;
                                Actor.dirY = 0;
                                break;
                        case 2:
                                Actor.dirX = 0;
                                Actor.dirY = -4096;
                                break;
                        default:
                                Actor.dirX = 0;
                                Actor.dirY = 4096;
                                break;
                }
                Actor.updateFacing();
                Actor.pathLength = 0;
                Actor.targetIndex = -1;
                Actor.pathIndex = 0;
                player.data[8] = 0;
                Actor.waitTime = 0;
                Actor.targetX = -1;
                Actor.targetY = -1;
                updateCurrentRegion();
                // Puts the camera 11.0 units (45056) to the left of the player and at the top of
                // the map.
                cameraBoundX = player.x - 45056;
                cameraBoundY = 0;
                // Converts 12-bit fixed point to pixels at 8 per unit. For example, a cameraBoundX of
                // 81920 (20.0) gives 160.
                viewX = cameraBoundX * 8 >> 12;
                cameraY = cameraBoundY * 8 >> 12;
                scrollCamera();
                player.setDirection(0);
                for (int k = 0; k < 40; k++) {
                        unitMembers[k].data[1] = -1;
                        unitMembers[k].sprites[0].visible = false;
                        unitMembers[k].sprites[0].active = true;
                }
                for (int k = 0; k < 10; k++) {
                        Actor unit;
                        (unit = units[k]).data[4] = -1;
                        unit.data[6] = 0;
                        unit.sprites[0].anim = sprites[60];
                        unit.sprites[1].anim = sprites[60];
                        unit.state = 0;
                }
                for (int k = 0; k < squadCapacity; k++) {
                        squad[k] = -1;
                }
                activeSlot = -1;
                for (int k = 0; k < typeOneActors.length; k++) {
                        Actor tower;
                        (tower = typeOneActors[k]).sprites[0].anim = sprites[objectAnim];
                        tower.sprites[0].setAnim(0 + k, -1);
                        tower.sprites[0].visible = false;
                        for (int n = 0; n < 10; n++) {
                                tower.data[10 + n] = -1;
                                tower.data[0 + n] = 0;
                        }
                }
                for (int k = 0; k < typeThreeActors.length; k++) {
                        Actor gate;
                        (gate = typeThreeActors[k]).sprites[0].anim = sprites[objectAnim];
                        gate.sprites[0].setAnim(3 + k, -1);
                        gate.sprites[0].visible = false;
                        gate.close();
                }
                for (int k = 0; k < typeTwoActors.length; k++) {
                        Actor enemy;
                        (enemy = typeTwoActors[k]).state = 0;
                        Sprite2 sprite;
                        (sprite = enemy.sprites[0]).anim = sprites[26];
                        sprite.variant = k;
                        sprite.setAnim(0, -1);
                        sprite.visible = true;
                        int[] data;
                        (data = enemy.data)[2] = 0;
                        data[3] = 0;
                        for (int n = 0; n < 9; n++) {
                                data[4 + n] = -1;
                                data[13 + n] = 0;
                                data[22 + n] = 0;
                        }
                        // Random delay between 10.0 and 20.0 in fixed point.
                        data[1] = randomRange(40960, 81920);
                }
                for (int k = 0; k < decorations.length; k++) {
                        Actor decoration;
                        Sprite2 sprite;
                        (sprite = (decoration = decorations[k]).sprites[0]).anim = sprites[decoration.data[4]];
                        sprite.setAnim(decoration.data[3], decoration.data[5]);
                }
                for (int k = 0; k < objectTypes.length; k++) {
                        if (objectTypes[k] == 0) {
                                int[] params;
                                // Type-0 params layout: [0] slot count, [1..4] x, [5..8] y,
                                // [9..12] mode, [30] the first index into slotActors.
                                int slotCount = (params = objectData[k])[0];
                                int firstSlot = params[30];
                                for (int n = 0; n < 4; n++) {
                                        params[17 + n] = -1;
                                }
                                params[31] = 0;
                                for (int n = 0; n < slotCount; n++) {
                                        Actor slot;
                                        (slot = slotActors[firstSlot + n]).data[1] = 0;
                                        Sprite2 sprite;
                                        (sprite = slot.sprites[0]).anim = sprites[objectAnim];
                                        sprite.visible = false;
                                        int mode;
                                        // The slot mode works as two flags: 1 and 3 mirror the
                                        // sprite, and 2 and 3 set data[0] to 1.
                                        if ((mode = params[9 + n]) != 1 && mode != 3) {
                                                sprite.flip = 0;
                                        } else {
                                                sprite.flip = 1;
                                        }
                                        if (mode != 2 && mode != 3) {
                                                slot.data[0] = 0;
                                        } else {
                                                slot.data[0] = 1;
                                        }
                                        slot.data[2] = k;
                                        slot.data[3] = n;
                                        params[21 + n] = 0;
                                }
                        } else if (objectTypes[k] == 2) {
                                Actor enemy;
                                (enemy = typeTwoActors[objectData[k][0]]).data[0] = objectData[objectData[k][1]][0];
                        }
                }
                specialItemCount = 0;
                // A negative specialItemIndex means no special item. upgradeLevels is only read when
                // the index is set.
                if (specialItemIndex >= 0) {
                        specialItemCount = upgradeLevels[worldIndex][specialItemIndex];
                }
                score = 0;
                arrivalTimer = 12288;
                // Has to run after the squad and slot objects above are reset, since it scans
                // type-0 objects.
                updateMaxCapacity();
                for (int k = 0; k < typeOneActors.length; k++) {
                        typeOneActors[k].initialize();
                }
                for (int k = 0; k < typeThreeActors.length; k++) {
                        typeThreeActors[k].updateState();
                }
                player.updateAnimation();
                hoverSlot = -1;
                // Restores the full list of available types. loadUnitDefs depends on
                // arrivalsLeft, so this must be in place before unit definitions are loaded
                // again.
                arrivalsLeft = waveUnits.length;
                for (int k = 0; k < arrivalsLeft; k++) {
                        waveSpawned[k] = false;
                }
                if (flagActor != null) {
                        Sprite2 sprite;
                        (sprite = flagActor.sprites[0]).anim = sprites[flagActor.data[1]];
                        sprite.setAnim(flagActor.data[2], -1);
                        sprite.visible = true;
                        sprite.x = 0;
                        sprite.y = 0;
                        int[] anchor = sprite.getBounds();
                        Sprite2 marker;
                        (marker = flagActor.sprites[1]).visible = true;
                        marker.active = true;
                        marker.anim = sprites[60];
                        marker.parent = flagActor.sprites[0];
                        marker.x = 0;
                        marker.y = anchor[1];
                        flagActor.data[0] = 24576;
                        flagActor.state = 0;
                }
                if (exitActor != null) {
                        Sprite2 sprite;
                        (sprite = exitActor.sprites[0]).anim = sprites[exitActor.data[0]];
                        exitActor.updateFrame();
                        sprite.x = 0;
                        sprite.y = 0;
                        Sprite2 marker;
                        (marker = exitActor.sprites[1]).visible = false;
                        marker.anim = sprites[28];
                        marker.setAnim(25, -1);
                }
                updateObjectPositions();
                selectedIndex = 0;
                freeCarrySlots = carryCapacity;
                if (tutorialActive) {
                        resetTutorial();
                }
                if (timerActor != null) {
                        timerActor.sprites[0].visible = false;
                        // A positive start value starts the countdown in state 1. The early return
                        // keeps it from being set back to 0 below.
                        if (timerActor.data[1] > 0) {
                                timerActor.data[0] = timerActor.data[1];
                                timerActor.state = 1;
                                return;
                        }
                        timerActor.state = 0;
                }
        }

        /* Moves every object's sprite to its map position relative to the view. */
        private static void updateObjectPositions() {
                // objectPositions and the params coordinates are in pixels, the same space as
                // viewX, so subtracting the view gives screen positions.
                for (int k = 0; k < objectTypes.length; k++) {
                        if (objectTypes[k] == 3) {
                                Actor gate;
                                (gate = typeThreeActors[objectData[k][0]]).sprites[0].x = objectPositions[k][0] - viewX;
                                gate.sprites[0].y = objectPositions[k][1] - cameraY;
                        } else if (objectTypes[k] == 2) {
                                Actor enemy;
                                (enemy = typeTwoActors[objectData[k][0]]).sprites[0].x = objectPositions[k][0] - viewX;
                                enemy.sprites[0].y = objectPositions[k][1] - cameraY;
                        } else if (objectTypes[k] == 1) {
                                Actor tower;
                                (tower = typeOneActors[objectData[k][0]]).sprites[0].x = objectPositions[k][0] - viewX;
                                tower.sprites[0].y = objectPositions[k][1] - cameraY;
                        } else if (objectTypes[k] == 0) {
                                int[] params;
                                int slotCount = (params = objectData[k])[0];
                                int firstSlot = params[30];
                                for (int n = 0; n < slotCount; n++) {
                                        Sprite2 sprite;
                                        (sprite = slotActors[firstSlot + n].sprites[0]).x = params[1 + n] - viewX;
                                        sprite.y = params[5 + n] - cameraY;
                                }
                        }
                }
                // Waiting squad units are placed relative to the view as well, so they move with
                // it.
                layoutSquad();
                for (int k = 0; k < decorations.length; k++) {
                        Actor decoration;
                        Sprite2 sprite;
                        (sprite = (decoration = decorations[k]).sprites[0]).x = decoration.data[0] - viewX;
                        sprite.y = decoration.data[1] - cameraY;
                }
                if (flagActor != null) {
                        Sprite2 sprite = flagActor.sprites[0];
                        int[] position = objectPositions[flagActor.data[6]];
                        sprite.x = position[0] - viewX;
                        sprite.y = position[1] - cameraY;
                }
                if (exitActor != null) {
                        Sprite2 sprite = exitActor.sprites[0];
                        int[] position = objectPositions[exitActor.data[3]];
                        sprite.x = position[0] - viewX;
                        sprite.y = position[1] - cameraY;
                        Sprite2 marker = exitActor.sprites[1];
                        int[] data = exitActor.data;
                        marker.x = data[5] - viewX;
                        marker.y = data[6] - cameraY;
                }
        }

        /* Returns 1 if the unit type is strong against the other, -1 if weak, else 0. */
        private static int typeAdvantage(int type, int other) {
                int[] strong;
                int length = (strong = unitStrongAgainst[type]).length;
                for (int k = 0; k < length; k++) {
                        if (strong[k] == other) {
                                return 1;
                        }
                }
                int[] weak;
                int weakLength = (weak = unitWeakAgainst[type]).length;
                for (int k = 0; k < weakLength; k++) {
                        if (weak[k] == other) {
                                return -1;
                        }
                }
                return 0;
        }

        /**
         * Scans from start onward, so calling it again with the previous result + 1 walks every
         * object of a type. Returns -1 when none remain. Loops over objectData.length but indexes
         * objectTypes, so both need the same length.
         */
        static final int findSpot(int type, int start) {
                int length = objectBounds.length;
                for (int k = start; k < length; k++) {
                        if (objectTypes[k] == type) {
                                return k;
                        }
                }
                return -1;
        }

        /* Takes a free unit and sets it up as the given type; returns its index or -1. */
        private static int spawnUnit(int type, boolean reserve) {
                int index;
                // Only units in state 0 are free, and there are 10 unit actors. Returns -1 when
                // all are in use.
                for (index = 0; index < 10 && units[index].state != 0; index++) {}
                if (index < 10) {
                        Actor unit = units[index];
                        int[] def = unitTypes[type];
                        int[] data;
                        (data = unit.data)[3] = type;
                        data[5] = 8;
                        data[1] = def[11];
                        data[4] = -1;
                        data[6] = 0;
                        data[8] = reserve ? 1 : 0;
                        // 4096 is 1.0 in fixed point.
                        data[9] = 4096;
                        data[10] = 0;
                        data[11] = 0;
                        data[12] = 0;
                        data[13] = 0;
                        data[14] = -1;
                        unit.sprites[0].active = true;
                        unit.sprites[0].visible = false;
                        unit.sprites[1].active = true;
                        unit.sprites[1].visible = false;
                        int memberCount = def[2];
                        // Each unit owns 4 consecutive members starting at data[7]. Member slots
                        // beyond the type's member count get no animation.
                        for (int k = 0; k < 4; k++) {
                                Actor member;
                                (member = unitMembers[unit.data[7] + k]).data[2] = 0;
                                member.data[1] = -1;
                                Sprite2 sprite = member.sprites[0];
                                if (k < memberCount) {
                                        sprite.anim = sprites[def[3 + k]];
                                        sprite.variant = def[7 + k];
                                } else {
                                        sprite.anim = null;
                                }
                                sprite.flip = 0;
                                sprite.visible = false;
                                sprite.active = true;
                                sprite.parent = null;
                        }
                        unit.setSelectionState(1);
                        return index;
                }
                return -1;
        }

        /* Lines up the waiting squad units along each squad marker. */
        private static void layoutSquad() {
                int object = -1;
                int count;
                // The squad is kept packed from slot 0 (see removeFromSquad), so the first -1 ends
                // the filled slots.
                for (count = 0; count < squadCapacity && squad[count] >= 0; count++) {}
                // Every type-4 marker repositions the same squad units, so with several markers
                // the last one found decides where they end up.
                while ((object = findSpot(4, object + 1)) != -1) {
                        int[] position;
                        int baseX = (position = objectPositions[object])[0];
                        int baseY = position[1];
                        int[] params;
                        int stepX = (params = objectData[object])[0];
                        int stepY = params[1];
                        for (int slot = 0; slot < count; slot++) {
                                // The active slot is left where it is, since that unit is not
                                // waiting in line.
                                if (slot != activeSlot) {
                                        int unitIndex = squad[slot];
                                        Actor unit;
                                        int firstMember = (unit = units[unitIndex]).data[7];
                                        Sprite2 sprite;
                                        (sprite = unitMembers[firstMember].sprites[0]).x = baseX + stepX * (count - slot - 1) - viewX;
                                        sprite.y = baseY + stepY * (count - slot - 1) - cameraY;
                                        // Converts the sprite's pixel position back to 12-bit
                                        // fixed point at 8 pixels per unit, with y raised by 31
                                        // pixels. For example, x at 160 px gives (160 << 12) / 8 =
                                        // 81920.
                                        unit.x = (sprite.x + viewX - 0 << 12) / 8;
                                        unit.y = (sprite.y + cameraY - 31 << 12) / 8;
                                        unit.data[9] = 4096;
                                        unit.data[10] = 0;
                                        unit.data[11] = 0;
                                }
                        }
                }
        }

        private static boolean tryAddToQueue(int type, boolean reserve) {
                int slot;
                // Finds the first empty slot. This fails when the squad is full or no free unit is
                // left.
                for (slot = 0; slot < squadCapacity && squad[slot] >= 0; slot++) {}
                if (slot >= squadCapacity) {
                        return false;
                }
                int unitIndex;
                if ((unitIndex = spawnUnit(type, reserve)) < 0) {
                        return false;
                }
                squad[slot] = unitIndex;
                layoutSquad();
                if (selectedIndex == activeSlot) {
                        resetSelection();
                }
                return true;
        }

        static final void removeFromSquad(int slot) {
                // Shifts later slots down to keep the squad packed, and fixes activeSlot when it
                // was above the removed slot.
                for (int k = slot; k < squadCapacity - 1; k++) {
                        squad[k] = squad[k + 1];
                }
                squad[squadCapacity - 1] = -1;
                if (activeSlot > slot) {
                        activeSlot--;
                }
                layoutSquad();
                // Selection moves back one slot, and is reset when that slot is before 0 or empty.
                selectedIndex--;
                if (selectedIndex < 0 || squad[selectedIndex] < 0) {
                        resetSelection();
                }
        }

        static final void selectSlot(int slot) {
                int unitIndex;
                if ((unitIndex = squad[slot]) >= 0 && slot != activeSlot) {
                        // Returns the previously active unit to the line before the new one is
                        // activated.
                        if (activeSlot >= 0) {
                                units[squad[activeSlot]].setSelectionState(1);
                                activeSlot = -1;
                                layoutSquad();
                        }
                        activeSlot = slot;
                        Actor unit;
                        (unit = units[unitIndex]).setSelectionState(2);
                        // first selection of this unit
                        if (unit.data[13] == 0) {
                                unit.data[13] = 1;
                                int[] def = unitTypes[unit.data[3]];
                                if ((flagMask & def[16]) != 0) {
                                        unit.showEffect(1);
                                        Sprite2 sprite;
                                        (sprite = unit.sprites[1]).setAnim(7, 1);
                                        sprite.visible = true;
                                }
                        }
                }
        }

        static final boolean hasActiveSlot() {
                if (activeSlot >= 0) {
                        return true;
                }
                return false;
        }

        /**
         * Requires activeSlot >= 0, since squad[activeSlot] is read directly. Deploying fails when
         * the type's member count exceeds the object's capacity.
         */
        static final boolean canDeploy(int object) {
                int unitIndex = squad[activeSlot];
                Actor unit;
                int type = (unit = units[unitIndex]).data[3];
                if (unitTypes[type][2] > getCapacity(object)) {
                        return false;
                }
                return true;
        }

        /**
         * Largest capacity among type-0 objects. This stays 0 when there are none.
         */
        static final void updateMaxCapacity() {
                int object = -1;
                maxCapacity = 0;
                while ((object = findSpot(0, object + 1)) != -1) {
                        int capacity;
                        if ((capacity = getCapacity(object)) > maxCapacity) {
                                maxCapacity = capacity;
                        }
                }
        }

/**
 * bounds is scratch shared by castRay and tryDeployUnit. hitSlideX and hitSlideY carry results out of
 * clipSegment.
 */
    // Fills slotFlags: one entry per stacked unit, and the combined entry at index 4
    private static void computeSlotFlags(int slot, int formation) {
        // Layout as used here: fd[9+i] holds slot types, fd[17..20] the stacked units, fd[30] the
        // decal base, fd[31] the stack size, and fd[33+m] masks whose values are at fd[37+m].
        int[] fd = objectData[formation];
        int totalSlots = fd[0];
        int stackSize = fd[31];
        int reqPassive = unitTypes[slot][15];
        int modCount = fd[32];
        int advantage = 0;
        int modifier = 0;
        for (int s = 0; s < stackSize; s++) {
            int u = units[fd[17 + s]].data[3];
            advantage += typeAdvantage(slot, u) * unitTypes[u][2];
            // Only the sign of matchup is used, so the positive stackSize factor never changes the
            // flag.
            int matchup = typeAdvantage(u, slot) * stackSize;
            // Entries past stackSize keep stale values.
            slotFlags[s] = 0;
            if (matchup < 0) {
                slotFlags[s] |= 1;
            } else if (matchup > 0) {
                slotFlags[s] |= 2;
            }
        }
        // Bit 1 means negative and 2 positive. Bits 4 and 8 mean a positive or negative modifier
        // sum, and 0x10 means some slot's fd[21+s] is 1.
        slotFlags[4] = 0;
        if (advantage < 0) {
            slotFlags[4] |= 1;
        } else if (advantage > 0) {
            slotFlags[4] |= 2;
        }
        for (int m = 0; m < modCount; m++) {
            if ((reqPassive & fd[33 + m]) != 0) {
                modifier += fd[37 + m];
            }
        }
        if (modifier < 0) {
            slotFlags[4] |= 8;
        } else if (modifier > 0) {
            slotFlags[4] |= 4;
        }
        boolean redGem = false;
        for (int s = 0; s < totalSlots; s++) {
            if (fd[21 + s] == 1) {
                redGem = true;
            }
        }
        if (redGem) {
            slotFlags[4] |= 0x10;
        }
    }

    /**
     * Returns false with nothing changed when canDeploy refuses, because everything before that
     * check only reads.
     */
    static final boolean tryDeployUnit(int formation) {
        int[] fd = objectData[formation];
        int formationIndex = squad[activeSlot];
        Actor unit = units[formationIndex];
        int alignment = unit.data[3];
        int weight = unitTypes[alignment][2];
        if (!canDeploy(formation)) {
            return false;
        }
        // Flags are computed before the new unit is appended, so each existing member is compared
        // with the newcomer.
        computeSlotFlags(alignment, formation);
        removeFromSquad(activeSlot);
        unit.setSelectionState(3);
        unit.data[4] = formation;
        int w = weight;
        // bounds is scratch shared with castRay. Here it marks which of the fd[0] slots are free.
        int[] slotFree = bounds;
        int s;
        for (s = 0; s < fd[0]; s++) {
            slotFree[s] = 1;
        }
        s = 0;
        // This loop ends only if a unit whose status drops to 0 is also taken out of fd[17..],
        // lowering fd[31].
        while (s < fd[31]) {
            Actor m = units[fd[17 + s]];
            int groupType = m.data[3];
            for (int i = 0; i < unitTypes[groupType][2]; i++) {
                slotFree[unitMembers[m.data[7] + i].data[1]] = 0;
            }
            m.applyFlags(slotFlags[s], true);
            m.setReaction(Actor.reactionOf(slotFlags[s]));
            // the index only advances while the unit is still active
            if (m.state != 0) {
                s++;
            }
        }
        fd[17 + fd[31]] = formationIndex;
        fd[31]++;
        // Members are assigned from the last one down, into free slots in ascending order. Members
        // left over when free slots run out keep their old slot.
        for (int i = 0; w > 0 && i < fd[0]; i++) {
            if (slotFree[i] == 1) {
                w--;
                Actor member = unitMembers[unit.data[7] + w];
                member.data[1] = i;
                int type = fd[9 + i];
                Sprite2 body = member.sprites[0];
                body.frame = 0;
                body.time = 0;
                // The type's value-1 bit mirrors the sprite and its value-2 bit sets data[3]. Type
                // 3 does both.
                if (type == 1 || type == 3) {
                    body.flip = 1;
                } else {
                    body.flip = 0;
                }
                body.parent = slotActors[fd[30] + i].sprites[0];
                body.finished = false;
                if (type == 2 || type == 3) {
                    member.data[3] = 1;
                } else {
                    member.data[3] = 0;
                }
            }
        }
        unit.applyFlags(slotFlags[4], true);
        int reaction = Actor.reactionOf(slotFlags[4]);
        unit.setReaction(reaction);
        // Reaction 0 shows no message.
        if (reaction == 2) {
            showMessage(385, -1);
        } else if (reaction == 1) {
            showMessage(384, -1);
        } else if (reaction == -1) {
            showMessage(386, -1);
        }
        // activeSlot is cleared only after removeFromSquad has used the old index.
        activeSlot = -1;
        updateMaxCapacity();
        playSound(13, 0, 1);
        return true;
    }

    private static int getCapacity(int formation) {
        int[] fd = objectData[formation];
        int stackSize = fd[31];
        int free = fd[0];
        for (int i = 0; i < stackSize; i++) {
            int groupType = units[fd[17 + i]].data[3];
            free -= unitTypes[groupType][2];
        }
        return free;
    }

    private static void updateFrame(int frameTimeMs) {
        hideMarkers();
        if (arrivalsEnabled) {
            arrivalTimer -= frameTimeMs;
            if (arrivalTimer <= 0 && arrivalsLeft > 0) {
                int t = randomRange(0, waveUnits.length);
                // Probes forward from a random start to the next unspawned entry. This ends only
                // while arrivalsLeft matches the number of false entries.
                while (waveSpawned[t]) {
                    t = (t + 1) % waveUnits.length;
                }
                // The second argument is true only for the wave's first unit.
                if (tryAddToQueue(waveUnits[t], arrivalsLeft == waveUnits.length)) {
                    // If the queue refuses the unit, arrivalTimer stays at or below zero and another
                    // pick is tried next frame.
                    waveSpawned[t] = true;
                    arrivalTimer = randomRange(arrivalDelayMin, arrivalDelayMax + 1);
                    arrivalsLeft--;
                    if (arrivalsLeft == 0) {
                        playSound(14, 0, 1);
                        showMessage(383, -1);
                    }
                }
            }
        }
        if (timerActor != null) {
            timerActor.updateBonusTimer(frameTimeMs);
        }
        player.advance(frameTimeMs, !tutorialActive || popupTimer <= 0);

        // Recomputed every frame so the flags follow the formation under the cursor.
        if (Actor.highlightIndex == 0 && activeSlot >= 0) {
            int actual = units[squad[activeSlot]].data[3];
            computeSlotFlags(actual, Actor.selectedIndex);
        }

        for (int i = 0; i < 10; i++) {
            units[i].updateUnit(frameTimeMs);
        }
        for (int i = 0; i < slotActors.length; i++) {
            slotActors[i].updateSeat(frameTimeMs);
        }

        for (int i = 0; i < typeOneActors.length; i++) {
            typeOneActors[i].updateTypeOne(frameTimeMs);
        }
        for (int i = 0; i < typeThreeActors.length; i++) {
            typeThreeActors[i].updateTypeThree(frameTimeMs);
        }

        for (int i = 0; i < typeTwoActors.length; i++) {
            typeTwoActors[i].updateTypeTwo(frameTimeMs);
        }

        for (int i = 0; i < decorations.length; i++) {
            decorations[i].updateDecoration(frameTimeMs);
        }

        if (flagActor != null) {
            flagActor.updateAlly(frameTimeMs);
        }

        if (exitActor != null) {
            exitActor.updateEntity(frameTimeMs);
        }

        if (hoverSlot > 0) {
            hoverSlot -= frameTimeMs;
            if (hoverSlot <= 0) {
                int eventNo = player.data[8];
                // Any other event holds the timer at 1, so the screen change waits until the event
                // is 0 or 5.
                if (eventNo != 0 && eventNo != 5) {
                    hoverSlot = 1;
                } else {
                    setState(60);
                    updateStateChange();
                }
            }
        }

        updateAll(frameTimeMs);
    }

    // Inserts the actor into the draw list, kept sorted by depth
    private static void insertSortedSprite(Actor actor) {
        int key;
        if ((key = actor.depth()) < 0) {
            return;
        }
        int pos = 0;
        // Using <= places an actor after others of equal depth, which keeps insertion order among
        // ties. effects needs room for every actor inserted in one frame.
        while (pos < drawnCount && effects[pos].depth() <= key) {
            ++pos;
        }
        for (int dst = drawnCount; dst > pos; --dst) {
            effects[dst] = effects[dst - 1];
        }
        effects[pos] = actor;
        ++drawnCount;
    }

    private static void paintScene() {
        setClip(graphics, 0, 31, 176, 177);
        graphics.drawImage(backgroundImage, 0 - viewX, 31 - cameraY, 0);
        int i = -1;
        while ((i = findSpot(6, i + 1)) != -1) {
            drawUnitSprite(i);
        }
        // Status is reset each frame. activateTriggered marks a group 1 once it overlaps
        // something, so each group is inserted at most once.
        for (int x = 0; x < propActors.length; x++) {
            propActors[x].state = 0;
        }
        drawnCount = 0;
        for (int x = 0; x < unitMembers.length; x++) {
            insertSortedSprite(unitMembers[x]);
        }
        for (int x = 0; x < units.length; x++) {
            Actor access = units[x];
            if (access.state != 2) {
                continue;
            }
            // A unit with status 2 triggers groups through its first member.
            Actor o = unitMembers[access.data[7]];
            activateTriggered(o.depth(), o.hitBox(0));
        }
        for (int x = 0; x < slotActors.length; x++) {
            insertSortedSprite(slotActors[x]);
        }
        for (int x = 0; x < typeTwoActors.length; x++) {
            insertSortedSprite(typeTwoActors[x]);
        }
        for (int x = 0; x < typeOneActors.length; x++) {
            insertSortedSprite(typeOneActors[x]);
        }
        for (int x = 0; x < typeThreeActors.length; x++) {
            insertSortedSprite(typeThreeActors[x]);
        }
        for (int x = 0; x < decorations.length; x++) {
            Actor othera = decorations[x];
            insertSortedSprite(othera);
            if (othera.data[8] == 1) {
                activateTriggered(othera.depth(), othera.hitBox(0));
            } else {
                activateTriggered(othera.depth(), othera.sprites[0].getBounds());
            }
        }
        if (flagActor != null) {
            insertSortedSprite(flagActor);
            activateTriggered(flagActor.depth(), flagActor.hitBox(0));
        }
        if (exitActor != null) {
            insertSortedSprite(exitActor);
            if (exitActor.data[7] == 1) {
                activateTriggered(exitActor.depth(), exitActor.hitBox(0));
            } else {
                activateTriggered(exitActor.depth(), exitActor.sprites[0].getBounds());
            }
        }
        insertSortedSprite(player);
        activateTriggered(player.depth(), player.hitBox(0));
        if (timerActor != null) {
            insertSortedSprite(timerActor);
        }
        // Depth -1 keeps timerActor out of both the draw list and triggering.
        if (timerActor != null && timerActor.depth() != -1) {
            activateTriggered(timerActor.depth(), timerActor.sprites[0].getBounds());
        }
        for (i = 0; i < drawnCount; ++i) {
            effects[i].draw(graphics);
        }
        drawHud();
    }

    // Keeps the player inside the view, with a margin that shrinks near the region edges
    static final void scrollCamera() {
        int x1 = cameraBoundX;
        int y1 = cameraBoundY;
        // There are 4096 world units per 8 pixels, so 90112 and 90624 are the 176 by 177 pixel
        // view clipped in paintScene.
        int viewW = 90112;
        int viewH = 90624;
        // countdown must name a region. A -1 from updateCurrentRegion would throw here.
        int[] region = areas[currentRoom];
        int regionX = region[0];
        int regionW = region[2];
        int px = player.x;
        int py = player.y;
        // rel is the player's position across the region, from 0 to 4096. The shift overflows once
        // px - regionX reaches 524288 units (1024 pixels).
        int rel = (px - regionX << 12) / regionW;
        // Each factor is 0 within 10% (409) of its edge and reaches 4096 at 60%. For example, rel
        // 1229 gives a left factor of 1640, about 40%.
        int leftFactor = clamp((rel - 409) << 1, 0, 4096);
        int rightFactor = clamp((4096 - rel - 409) << 1, 0, 4096);
        int minMargin = regionW / 10;
        // Margins grow from a tenth of the region width at the edge up to 42240 units (82.5
        // pixels).
        int leftMargin = minMargin + ((42240 - minMargin) * leftFactor >> 12);
        int rightMargin = minMargin + ((42240 - minMargin) * rightFactor >> 12);
        if (px - cameraBoundX < leftMargin) {
            x1 = px - leftMargin;
        } else if (cameraBoundX + viewW - px < rightMargin) {
            x1 = px + rightMargin - viewW;
        }
        if (x1 < regionX) {
            x1 = regionX;
        } else if (x1 > regionX + regionW - viewW) {
            x1 = regionX + regionW - viewW;
        }
        // Vertical margins are fixed at 54272 units (106 pixels) above and 17920 (35 pixels)
        // below.
        if (py - cameraBoundY < 54272) {
            y1 = py - 54272;
        } else if (cameraBoundY + viewH - py < 17920) {
            y1 = py + 17920 - viewH;
        }
        if (y1 < 0) {
            y1 = 0;
        } else if (y1 > mapHeight - viewH) {
            y1 = mapHeight - viewH;
        }
        // Pixel offsets and object positions are refreshed only when the camera actually moves.
        if (x1 != cameraBoundX || y1 != cameraBoundY) {
            cameraBoundX = x1;
            cameraBoundY = y1;
            viewX = cameraBoundX * 8 >> 12;
            cameraY = cameraBoundY * 8 >> 12;
            updateObjectPositions();
        }
    }

    static final void checkWaveClear() {
        if (arrivalsLeft == 0) {
            boolean clr = true;
            for (int i = 0; i < 10; i++) {
                clr = clr && units[i].state == 0;
            }
            if (clr) {
                // 3 << 12 = 12288, counted down by frame time in updateFrame.
                hoverSlot = 3 << 12;
            }
        }
    }

    // Returns the last region containing the point, or -1
    private static int findRegion(int ax1, int ay1) {
        int iRet = -1;
        int count = areas.length;
        for (int r = 0; r < count; r++) {
            int rx = areas[r][0];
            int ry = areas[r][1];
            int rw = areas[r][2];
            int rh = areas[r][3];
            // Edges are inclusive at left and top and exclusive at right and bottom. Later regions
            // win where regions overlap.
            if (ax1 >= rx && ax1 < rx + rw && ay1 >= ry && ay1 < ry + rh) {
                iRet = r;
            }
        }
        return iRet;
    }

    static final int roomOf(int i) {
        // objectPositions holds pixel positions, with the view starting at y 31. This converts them to
        // world units before the lookup.
        return findRegion((objectPositions[i][0] - 0 << 12) / 8, (objectPositions[i][1] - 31 << 12) / 8);
    }

    static final void updateCurrentRegion() {
        currentRoom = findRegion(player.x, player.y);
    }

    private static void activateTriggered(int screen, int[] an) {
        int x = propActors.length;
        for (int i = 0; i < x; i++) {
            Actor a = propActors[i];
            if (a.state != 0) {
                continue;
            }
            if (a.intersects(screen, an)) {
                insertSortedSprite(a);
                a.state = 1;
                activateChain(i);
            }
        }
    }

    /**
     * Follows up to three links in data[9..11], stopping at -1. Status is set before recursing, so
     * cyclic links end.
     */
    private static void activateChain(int i) {
        int[] links = propActors[i].data;
        for (int k = 0; k < 3; k++) {
            if (links[9 + k] == -1) {
                break;
            }
            Actor a = propActors[links[9 + k]];
            if (a.state != 0) {
                continue;
            }
            insertSortedSprite(a);
            a.state = 1;
            activateChain(links[9 + k]);
        }
    }

    /**
     * Stores (ax, ay) into hitSlideX and hitSlideY, flipped so its dot product with the move (ex, ey)
     * is positive. A zero dot product stores zero.
     */
    private static void setOffsetByVector(int ex, int ey, int ax, int ay) {
        int dot = ((ax) * ex >> 12)
                + ((ay) * ey >> 12);
        if (dot == 0) {
            hitSlideX = 0;
            hitSlideY = 0;
            return;
        }
        int sign = sign(dot);
        hitSlideX = ax * sign;
        hitSlideY = ay * sign;
    }

    // Distance along the move before a circle of radius 2688 hits the segment, or maxDist + 1
    private static int clipSegment(int i, boolean startCorner, int j, boolean endCorner, int ax, int ay, int ex, int ey, int maxDist) {
        int startBase = i << 2;
        int endBase = j << 2;
        int startX = segments[startBase + 0];
        int startY = segments[startBase + 1];
        int endX = segments[endBase + 0];
        int endY = segments[endBase + 1];
        int nx = segments[startBase + 2];
        int ny = segments[startBase + 3];
        // (nx, ny) acts as the segment's unit direction. approach is the move's speed across the
        // line, and dist is the start point's signed distance from it.
        int approach = (ny * ex >> 12) - (nx * ey >> 12);
        int dist = crossProduct(startX, startY, nx, ny, ax, ay);
        if (approach != 0 && abs(dist) > 2688) {
            // These are the times at which the signed distance reaches +2688 or -2688. A negative
            // time lies behind the start and becomes maxDist + 1, meaning no hit.
            int t1 = (2688 - dist << 12) / approach;
            int t2 = (-2688 - dist << 12) / approach;
            if (t1 < 0) {
                t1 = maxDist + 1;
            }
            if (t2 < 0) {
                t2 = maxDist + 1;
            }
            int t;
            if ((t = min(t1, t2)) <= maxDist) {
                int hx = ax + (ex * t >> 12);
                int hy = ay + (ey * t >> 12);
                int cx;
                int cy;
                if (dist > 0) {
                    cx = hx - (ny * 2688 >> 12);
                    cy = hy + (nx * 2688 >> 12);
                } else {
                    cx = hx + (ny * 2688 >> 12);
                    cy = hy - (nx * 2688 >> 12);
                }
                int u1 = -1;
                int u2 = -1;
                // u is the contact point's position along the segment, 0 to 4096 between its ends.
                // For a horizontal or vertical segment one axis cannot be divided, so the other
                // axis's value is copied before averaging.
                if (endX != startX) {
                    u1 = (cx - startX << 12) / (endX - startX);
                    if (startY == endY) {
                        u2 = u1;
                    }
                }
                if (startY != endY) {
                    u2 = (cy - startY << 12) / (endY - startY);
                    if (startX == endX) {
                        u1 = u2;
                    }
                }
                int u;
                if ((u = u1 + u2 >> 1) >= 0 && u <= 4096) {
                    setOffsetByVector(ex, ey, nx, ny);
                    return t;
                }
            }
        } else if (approach == 0 && abs(dist) >= 2688) {
            return maxDist + 1;
        }
        // This is reached when the move starts inside the radius or the line contact falls outside
        // the segment. Only the end circles can then stop the move.
        int ta = maxDist + 1;
        int tb = maxDist + 1;
        if (startCorner) {
            // Casting backwards from the point against a 2688 circle around the start gives the
            // same distance as the moving circle reaching the point.
            ta = circleIntersect(startX, startY, -ex, -ey, maxDist, ax, ay, 2688);
        }
        if (endCorner) {
            tb = circleIntersect(endX, endY, -ex, -ey, maxDist, ax, ay, 2688);
        }
        if (tb < ta) {
            ta = tb;
            startX = endX;
            startY = endY;
        }
        if (ta <= maxDist) {
            // This passes the contact vector turned a quarter turn, matching the direction
            // convention of nx, ny.
            setOffsetByVector(ex, ey, (startY - (ay + (ey * ta >> 12)) << 12) / 2688, (ax + (ex * ta >> 12) - startX << 12) / 2688);
            return ta;
        }
        return maxDist + 1;
    }

    // Casts the move against the segments of the touched grid cells; returns the shortest hit distance
    static int castRay(int ax, int ay, int ex, int ey, int maxDist) {
        int[] nextPoint = bounds;
        // The last contourStarts entry is the point count. Point indexes are packed into one byte
        // and 0xff means absent, so there can be at most 255 points, and bounds needs at least
        // count entries.
        int count = contourStarts[contourStarts.length - 1];
        for (int k = 0; k < count; k++) {
            nextPoint[k] = 0xff;
        }
        int minX;
        int maxX;
        if (ex < 0) {
            minX = ax + (ex * maxDist >> 12);
            maxX = ax;
        } else {
            minX = ax;
            maxX = ax + (ex * maxDist >> 12);
        }
        int minY;
        int maxY;
        if (ey < 0) {
            minY = ay + (ey * maxDist >> 12);
            maxY = ay;
        } else {
            minY = ay;
            maxY = ay + (ey * maxDist >> 12);
        }
        // Cells are 4096 units (8 pixels) wide. The box is widened by the 2688 radius, and the
        // shift rounds negatives down before the clamp to 0.
        int cellX1 = max(0, minX - 2688 >> 12);
        int cellX2 = min(gridCols - 1, maxX + 2688 >> 12);
        int cellY1 = max(0, minY - 2688 >> 12);
        int cellY2 = min(gridRows - 1, maxY + 2688 >> 12);
        for (int cx = cellX1; cx <= cellX2; cx++) {
            for (int cy = cellY1; cy <= cellY2; cy++) {
                // Cells are stored column by column.
                int[] cellEdges = gridEdges[cx * gridRows + cy];
                int len = cellEdges.length;
                for (int k = 0; k < len && cellEdges[k] != -1; k++) {
                    // Each cell entry packs a point index in its low byte and the index of the
                    // segment's other end in the next byte. -1 ends the list.
                    nextPoint[cellEdges[k] & 0xff] = cellEdges[k] >> 8 & 0xff;
                }
            }
        }
        int best = maxDist;
        for (int k = 0; k < count; k++) {
            int next;
            if ((next = nextPoint[k] & 0xff) != 0xff) {
                int hitDist = clipSegment(k, (nextPoint[k] & 0x100) == 0, next, (nextPoint[next] & 0x100) == 0, ax, ay, ex, ey, maxDist);
                // Setting 0x100 on both ends makes later segments that share a point skip its end
                // circle, so each corner is tested once.
                nextPoint[k] |= 0x100;
                nextPoint[next] |= 0x100;
                if (hitDist < best) {
                    // hitSlideX and hitSlideY are read only when hitDist < best <= maxDist, which means
                    // clipSegment just took a hit path and set them. With no hit, slideX and
                    // slideY keep their old values.
                    slideX = hitSlideX;
                    slideY = hitSlideY;
                    best = hitDist;
                }
            }
        }
        return best;
    }

    static final void resetSelection() {
        // u counts the entries before the first negative one.
        int u;
        for (u = 0; u < squad.length; u++) {
            if (squad[u] < 0) {
                break;
            }
        }
        selectedIndex++;
        if (selectedIndex >= u) {
            selectedIndex = 0;
        }
        // The pending unit is skipped once. With a single entry, the selection still lands on it.
        if (selectedIndex == activeSlot) {
            selectedIndex++;
            if (selectedIndex >= u) {
                selectedIndex = 0;
            }
        }
        if (squad[selectedIndex] == -1) {
            selectedIndex = 0;
        }
    }

    private static void drawUnitSprite(int i) {
        int[] fd = objectData[i];
        int frameStep = 0;
        byte duration = 0;
        if (specialItemIndex >= 0) {
            duration = upgradeLevels[worldIndex][specialItemIndex];
        }
        if (specialItemCount > 0) {
            // For example, duration 3 and specialItemCount 5 give 10 / 4 + 1 = 3, so fd[4] is drawn.
            // specialItemCount 0 draws fd[1].
            frameStep = specialItemCount * 2 / (duration + 1) + 1;
        }
        int apd = fd[1 + frameStep];
        int sx = objectPositions[i][0] - viewX;
        int sy = objectPositions[i][1] - cameraY;
        sprites[fd[0]].drawFrame(graphics, apd, sx, sy, 0);
    }

    /**
     * Stream order after seekEntry is the id count, the highest id, four offsets, then the ids.
     */
    private static void loadFont(int i, int id) {
        int path;
        seekEntry(id);
        int apf = readWord();
        fontData[i] = new byte[readWord() + 1];
        for (int j = 0; j < 4; j++) {
            // The cast reads each value as signed 16-bit, so 65535 becomes -1 before scaling.
            fontMetrics[i][j] = (short) ((short) readWord() * divideRounded(3, 4));
        }
        for (path = 0; path < fontData[i].length; path++) {
            fontData[i][path] = 0;
        }
        // Unlisted ids map to 0, the same as the first listed id. Positions past 127 wrap negative
        // in the byte.
        for (path = 0; path < apf; path++) {
            fontData[i][readWord()] = (byte) path;
        }
    }

    /**
     * Must follow loadFont for the same index. The sheet holds the same arrays, so later
     * changes show through.
     */
    private static void setFontSprite(Sprite sprite, int i) {
        fonts[i] = sprite;
        fonts[i].frameMap = fontData[i];
        fonts[i].metrics = fontMetrics[i];
    }

    // Advances the key combo; returns true once it has been entered completely
    private static boolean tickSequence(int i) {
        int[] seq = comboSequences[i];
        // Advances only on the expected key in state 1. Any other held key restarts the combo from
        // its first key.
        if (keyState[seq[comboProgress[i]]] == 1) {
            comboProgress[i]++;
            if (comboProgress[i] == seq.length) {
                comboProgress[i] = 0;
                unlocks[i] = true;
                return true;
            }
        } else if (isAnyKeyPressed()) {
            comboProgress[i] = 0;
        }
        return false;
    }

    private static void toggleSlot(int i) {
        // A track that is on and playing is paused before being switched off.
        if (channelEnabled[i] && isChannelPlaying(i)) {
            pauseIfPlaying(i);
        }
        channelEnabled[i] = !channelEnabled[i];
    }

    private static void handleState() {
        switch (state) {
            case 1:
                if (phase == 2) {
                    // Each frame runs one loading step. The counter is raised before the switch,
                    // so step N runs when loadIndex held N-1.
                    loadIndex++;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    switch (loadIndex) {
                        case 0:
                            pixelBuffer = new short[10000];
                            bounds = new int[10000];
                            // SpriteSheet shares this buffer, so a shade fill also changes what
                            // SpriteSheet sees in it. Its 10000 entries match the 100x100 tiles of
                            // drawShade.
                            Sprite.pixels = pixelBuffer;
                            images = new Sprite[48];
                            openPack("image");
                            loadImage(46);
                            closePack();
                            return;
                        case 1:
                            sprites = new Sprite[72];
                            fonts = new Sprite[5];
                            fontData = new byte[5][];
                            fontMetrics = new short[5][4];
                            spriteCacheAllowed = new boolean[72];
                            loadSteps = new int[20];
                            spritePaletteMasks = new int[72];
                            imagesNeeded = new boolean[48];
                            upgradeLevels = new byte[10][10];
                            newItemFlags = new boolean[10][10];
                            bestTimes = new byte[10][10];
                            hintShown = new byte[20];
                            // This must follow the allocations above, because it writes into
                            // bestTimes, upgradeLevels, newItemFlags and hintShown.
                            resetProgress();
                            checkPromos();
                            igpVisited = true;
                            Sprite2.volume = 327;
                            requestSprite(5, -1);
                            loadRequestedSprites(true);
                            for (int i = 0; i < unlocks.length; i++) {
                                unlocks[i] = false;
                            }
                            selectedOption = 0;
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
                    logoActor = new Sprite2();
                    logoActor.anim = sprites[5];
                    // The logo is drawn centred on y 104, so this puts the actor on the logo's
                    // bottom edge.
                    logoActor.y = (208 + imageHeight(46)) / 2;
                    logoActor.x = 0;
                    logoActor.setAnim(0, -1);
                    clearMenu();
                    addMenuItem(0);
                    addMenuItem(1);
                    addMenuItem(4);
                    addMenuItem(2);
                    addMenuItem(10);
                    return;
                }
                if (phase == 2) {
                    setClip(graphics, 0, 0, 176, 208);
                    logoTimer += elapsed;
                    if (logoStep == 0) {
                        // The logo is revealed from the left while the actor walks across it.
                        int revealX = 216 * logoTimer / 12288 - 20;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        setClip(graphics, 0, 0, revealX, 208);
                        drawImage(graphics, 46, 88, 104, 3);
                        logoActor.x = revealX;
                        logoActor.update(elapsed);
                        setClip(graphics, 0, 0, 176, 208);
                        logoActor.draw(graphics);
                        if (logoTimer > 12288) {
                            logoTimer = 0;
                            logoStep = 1;
                            return;
                        }
                        break;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    drawImage(graphics, 46, 88, 104, 3);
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
                // With loadedSound 2 this waits until isChannelPlaying(0) reports false.
                if (phase == 2 && (loadedSound != 2 || !isChannelPlaying(0))) {
                    int stageIndex = worldIndex;
                    int levelIndex = GameCanvas.levelIndex;
                    // The table is sized per stage; every default and level unlock index must be
                    // below levelHeaders[stage][4], or the writes below throw.
                    availability = new int[levelHeaders[stageIndex][4]];
                    for (int i = 0; i < levelLists[stageIndex].length; i++) {
                        availability[levelLists[stageIndex][i]] = 1;
                    }
                    for (int i = 0; i < pathNodes[stageIndex][levelIndex].length; i++) {
                        availability[pathNodes[stageIndex][levelIndex][i]] = 1;
                    }
                    carryCapacity = levelHeaders[stageIndex][3];
                    maxHealth = 32768;
                    // Owned, unlocked items apply in index order, so a later item can block an
                    // entry that an earlier one enabled. Type 0 enables entry [7] unless it is
                    // already -1, and blocks entry [8] when that is non-negative. Type 1 adds
                    // count times [7] to the carrying capacity. Type 2 keeps the highest maxHealth. Types 3 and 4
                    // let the last matching item win.
                    bonusDuration = 0;
                    specialItemIndex = -1;
                    for (int item = 0; item < 10; item++) {
                        if (upgradeLevels[stageIndex][item] > 0 && !notAvailableInLevel(item)) {
                            switch (itemDefs[stageIndex][item][6]) {
                                case 0:
                                    if (availability[itemDefs[stageIndex][item][7]] != -1) {
                                        availability[itemDefs[stageIndex][item][7]] = 1;
                                    }
                                    if (itemDefs[stageIndex][item][8] >= 0) {
                                        availability[itemDefs[stageIndex][item][8]] = -1;
                                    }
                                    break;
                                case 1:
                                    carryCapacity += upgradeLevels[stageIndex][item] * itemDefs[stageIndex][item][7];
                                    break;
                                case 2:
                                    if (maxHealth < itemDefs[stageIndex][item][7]) {
                                        maxHealth = itemDefs[stageIndex][item][7];
                                    }
                                    break;
                                case 3:
                                    bonusDuration = itemDefs[stageIndex][item][7];
                                    break;
                                case 4:
                                    specialItemIndex = item;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    titleText = texts[levelHeaders[stageIndex][0]];
                    subtitleText = texts[levelDefs[stageIndex][levelIndex][0]];
                    stageBackground = levelHeaders[stageIndex][1];
                    levelEntry = levelDefs[stageIndex][levelIndex][1];
                    musicId = levelHeaders[stageIndex][2];
                    levelTarget = levelDefs[stageIndex][levelIndex][3];
                    levelCount = levelDefs[stageIndex].length;
                    requirementMet = true;
                    int requiredItem;
                    // A negative or out-of-range required item counts as met.
                    if ((requiredItem = levelDefs[stageIndex][levelIndex][4]) >= 0 && requiredItem < upgradeLevels[stageIndex].length) {
                        requirementMet = upgradeLevels[stageIndex][requiredItem] > 0;
                    }
                    unloadAssets();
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
                if (phase == 2 && (loadedSound != 2 || !isChannelPlaying(0))) {
                    // Stage data is released before System.gc, so the memory is free before the
                    // next state loads.
                    releaseLevel();
                    freeTextEntries();
                    releaseSounds();
                    releaseParticles();
                    System.gc();
                    changeState(7, pendingState);
                    return;
                }
                break;
            case 11:
                updatePauseMenu(phase);
                return;
            case 12:
                upgradeShopScreen(phase);
                return;
            case 13:
                levelIntroScreen(phase);
                return;
            case 14:
                updateOptions(phase);
                return;
            case 15:
                if (phase == 2) {
                    drawConfirmDialog(28, 0, 1);
                    if (keyState[13] == 1) {
                        setState(0);
                    }
                    if (keyState[14] == 1) {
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
                worldSelectScreen(phase);
                return;
            case 19:
                levelSelectScreen(phase);
                return;
            case 20:
                optionChoiceScreen(phase);
                return;
            case 22:
                aboutPhase(phase);
                return;
            case 23:
                if (phase == 2) {
                    drawConfirmDialog(20, 0, 1);
                    // Both keys are tested in the same frame. With both at 1, progress is still
                    // reset and saved before setState(11) is called.
                    if (keyState[13] == 1) {
                        resetProgress();
                        accessRecordStore(true);
                        setState(20);
                    }
                    if (keyState[14] == 1) {
                        setState(11);
                        return;
                    }
                }
                break;
            case 24:
                updateHelp(phase);
                return;
            case 25:
                updateCredits(phase);
                return;
            case 26:
                updateSplash(phase);
                return;
            case 27:
                updateSoundPrompt(phase);
                return;
            case 28:
                newGameConfirmScreen(phase);
                return;
            case 34:
                storyScreen(phase);
                return;
            case 36:
                titleScreen(phase);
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
                    releaseChannel(1);
                    freePromos();
                    changeState(7, 11);
                    return;
                }
                break;
            case 41:
                updateScreen(phase);
                break;
            case 50:
                drawPlayfield(phase);
                return;
            case 51:
                briefingPhase(phase);
                return;
            case 52:
                drawProgress(phase);
                return;
            case 53:
                drawMenu(phase);
                return;
            case 54:
                if (phase == 0) {
                    fadeTimer = 2048;
                    return;
                }
                if (phase == 2) {
                    fadeTimer -= elapsed;
                    if (fadeTimer < 0) {
                        fadeTimer = 0;
                        advanceState();
                    }
                    dirtyFlags |= 0xb;
                    paintScene();
                    // The shade level rises from 0 when fadeTimer is 2048 to 128 when it reaches
                    // 0. Halfway, at 1024, it is 64.
                    fillPixelBuffer(128 - 128 * fadeTimer / 2048);
                    drawShade(graphics);
                    return;
                }
                break;
            case 55:
                changeState(8, 9);
                return;
            case 56:
                runScript(phase);
                return;
            case 57:
                queueTutorialEvent(phase);
                return;
            case 58:
                drawTutorialPopup(phase);
                return;
            case 59:
                drawOptions(phase);
                return;
            case 60:
                updateIntro(phase);
                return;
            case 61:
                drawResults(phase);
                return;
            case 62:
                drawBriefing(phase);
                return;
            default:
                break;
        }
    }

    private static int backgroundSpriteIndex() {
        // Every mode other than 1 maps to 6.
        if (selectedOption == 0) {
            return 6;
        }
        if (selectedOption == 1) {
            return 7;
        }
        return 6;
    }

    private static void resetProgress() {
        worldIndex = 0;
        levelIndex = 0;
        hasSave = false;
        // Only the first levelTable.length rows of the 10-row item tables are cleared; the remaining
        // rows keep their values.
        for (int row = 0; row < levelTable.length; row++) {
            for (int col = 0; col < 10; col++) {
                bestTimes[row][col] = 0;
            }
            for (int col = 0; col < 10; col++) {
                upgradeLevels[row][col] = 0;
                newItemFlags[row][col] = true;
            }
        }
        for (int i = 0; i < 20; i++) {
            hintShown[i] = 0;
        }
        totalScore = 0;
        totalMoney = 0;
        selectedCharacter = 0;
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

    private static void fillPixelBuffer(int level) {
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
                directGraphics.drawPixels(pixelBuffer, true, 0, 100, x, y, 100, 100, 0, 4444);
            }
        }
    }

    private static void drawNumber(int fontIndex, int style, int value, int x, int y, int anchor, int prefixText) {
        Sprite font = fonts[fontIndex];
        Sprite.formatNumber(value);
        Sprite.textStart--;
        // The first byte of the prefix string goes into the slot just before the digits.
        // formatNumber must therefore leave Sprite.textStart above zero.
        Sprite.textBuffer[Sprite.textStart] = texts[prefixText][0];
        font.palette = style;
        font.drawText(graphics, Sprite.textBuffer, x, y, anchor);
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
    }

    // Draws a text whose glyphs jitter vertically by a random amount.
    private static void drawCaption(int text, int x, int y, int anchor) {
        Sprite font;
        (font = fonts[1]).measureText(texts[text], 0, -1);
        // Anchor bits follow Graphics: HCENTER (1) wins over RIGHT (8), and VCENTER (2) wins over
        // BOTTOM (0x20).
        if ((anchor & 1) != 0) {
            x -= Sprite.textWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x -= Sprite.textWidth;
        }
        if ((anchor & 2) != 0) {
            y -= Sprite.textHeight >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= Sprite.textHeight;
        }
        for (int i = 0; i < Sprite.glyphCount; i++) {
            // The glyph id is masked so that byte values above 127 stay positive.
            font.drawAnim(graphics, 0, Sprite.glyphIds[i] & 0xff, x + Sprite.glyphX[i], y + Sprite.glyphY[i] + randomRange(-1, 2), 0);
        }
    }

    private static void advanceStage() {
        // Points count only until the game has been finished once, so replaying stages adds
        // nothing.
        if (!hasSave) {
            totalScore += score;
            totalMoney += score;
        }
        if (specialItemIndex >= 0) {
            upgradeLevels[worldIndex][specialItemIndex] = (byte) specialItemCount;
        }
        levelIndex++;
        showWorldIntro = false;
        // After the last level of the last stage, stage and level stay clamped to the final ones.
        // Only the first time does this go to the ending; later completions return to stage
        // selection.
        if (levelIndex >= levelCount) {
            if (worldIndex < levelTable.length - 1) {
                levelIndex = 0;
                worldIndex++;
                showWorldIntro = true;
            } else {
                worldIndex = levelTable.length - 1;
                levelIndex = levelCount - 1;
                if (!hasSave) {
                    changeState(10, 34);
                    hasSave = true;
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
        particles = new Sprite2[50];
        for (int i = 0; i < 50; i++) {
            particles[i] = new Sprite2();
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
            particles[i].anim = sprites[70];
        }
        // Area bounds and particle positions are held with 12 fractional bits.
        areaTop = top << 12;
        areaBottom = bottom << 12;
        areaLeft = left << 12;
        areaRight = right << 12;
    }

    // Gives a particle a new random horizontal speed, turned back towards the area.
    private static void launchParticle(int index) {
        int speed = randomRange(151552, 307200);
        int direction;
        // direction ends as +1 or -1. A particle already beyond an edge is always sent back
        // towards the area.
        if ((direction = randomRange(0, 2)) != 1) {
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
            particleDy[free] = randomRange(212992, 307200);
            particleX[free] = randomRange(areaLeft, areaRight);
            particleY[free] = areaTop;
            int length = particles[free].anim.frames.length;
            particles[free].setAnim(randomRange(0, length), -1);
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
        particles[index].draw(graphics);
    }

    private static void drawParticles() {
        // The clip is narrowed to the particle area and is not restored here.
        setClip(graphics, areaLeft >> 12, areaTop >> 12, areaRight - areaLeft >> 12, areaBottom - areaTop >> 12);
        for (int i = 0; i < 50; i++) {
            if (particleLife[i] > 0) {
                drawParticle(i);
            }
        }
    }

    private static void briefingPhase(int currentPhase) {
        if (currentPhase == 0) {
            playSound(musicId, 1, 1);
            fillPixelBuffer(128);
            return;
        }
        if (currentPhase == 2) {
            dirtyFlags |= 0xb;
            paintScene();
            fillPixelBuffer(128);
            drawHeaderBar(-12, 59, 200, 135);
            Sprite font;
            (font = fonts[0]).palette = 1;
            font.drawText(graphics, titleText, 88, 74, 3);
            font.drawText(graphics, subtitleText, 88, 94, 3);
            // In free play a fixed text replaces the score line.
            if (tutorialActive) {
                font.drawText(graphics, texts[558], 88, 134, 3);
            } else {
                font.drawText(graphics, texts[400], 13, 134, 6);
                font.palette = 0;
                drawNumber(2, 0, targetScore, 163, 134, 10, 393);
            }
            font.palette = 0;
            font.drawText(graphics, texts[398], 88, 154, 3);
            if (keyState[5] == 1) {
                dirtyFlags |= 0xb;
                // A hint comes first only when there are hint pages and the level's required item
                // is owned. Otherwise play starts at once.
                if (markerCount > 0 && requirementMet) {
                    resetScript();
                    setState(56);
                    return;
                }
                setState(50);
            }
        }
    }

  /**
   * Result screen with a staged reveal. aimX is the number of rows shown (0..7). comboTimer counts
   * down each row's delay, in 12-bit fixed point (4096 = 1.0).
   */
  private static void drawProgress(int mode) {
    byte timePct = ratingFor(score, targetScore);
    if (mode == 0) {
      // When the target was missed, step 7 shows a two-way choice; preselect its first option.
      if (score < targetScore)
        cursor = 0;
      aimX = 0;
      comboTimer = 1 << 12;
      pauseIfPlaying(1);
      playSound(16, 0, 1);
      // The best rating is only ever raised, never lowered.
      if (timePct > bestTimes[worldIndex][levelIndex])
        bestTimes[worldIndex][levelIndex] = (byte) timePct;
      aimY = -1;
    } else if (mode == 2) {
      dirtyFlags |= 3 | 8;
      paintScene();
      fillPixelBuffer(128);
      int y = calcYPos(128, false);
      drawHeaderBar(12, y, 152, 128);
      Sprite wnd = fonts[0];
      wnd.palette = 0;
      int rowY = y + 7;
      if (aimX >= 0)
        wnd.drawText(graphics, titleText, 88, rowY, 3);
      rowY += 15;
      if (aimX >= 1)
        wnd.drawText(graphics, subtitleText, 88, rowY, 3);
      rowY += 15;
      if (aimX >= 2) {
        wnd.drawText(graphics, texts[400], 15, rowY, 6);
        drawNumber(2, 0, targetScore, 161, rowY, 10, 393);
      }
      rowY += 15;
      if (aimX >= 3) {
        wnd.drawText(graphics, texts[420], 15, rowY, 6);
        int visTime = score;
        // the value counts up while this row is being revealed
        if (aimX == 3) {
          // While this row is revealing, the value counts up with the elapsed fraction. For
          // example, score 200 with comboTimer 1024 shows 200 * 3072 / 4096 = 150.
          visTime = visTime * ((1 << 12) - comboTimer) / (1 << 12);
        }
        drawNumber(2, 0, visTime, 161, rowY, 10, 393);
      }
      rowY += 22;
      if (aimX >= 4)
        drawCaption(score >= targetScore ? 401 : 421, 88, rowY, 3);
      rowY += 22;
      if (aimX >= 5) {
        wnd.drawText(graphics, texts[419], 15, rowY, 6);
        wnd.drawText(graphics, texts[604 + timePct], 161, rowY, 10);
      }
      rowY += 15;
      if (aimX >= 6) {
        int starSize = sprites[27].getCellWidth(2) + 2;
        int starH = sprites[27].getFrameSize(2);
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
              sprites[27].drawCell(graphics, 1, xStar, rowY - starH / 2,
                  0);
            else
              sprites[27].drawCell(graphics, 2, xStar, rowY - starH / 2,
                  0);
          } else {
            sprites[27].drawCell(graphics, 2, xStar, rowY - starH / 2, 0);
          }
        }
        for (; i < drawStars; i++, xStar += starSize)
          sprites[27].drawCell(graphics, 0, xStar, rowY - starH / 2, 0);
      }
      rowY += 15;
      if (aimX >= 7) {
        if (score >= targetScore) {
          wnd.drawText(graphics, texts[399], 88, rowY, 3);
          if (keyState[5] == 1) {
            if (levelEntry == 22) {
              setState(62);
            } else {
              advanceStage();
            }
          }
        } else {
          updateArrowBounce(elapsed);
          wnd.palette = cursor == 0 ? 0 : 2;
          drawArrow(15, rowY, 2);
          wnd.drawText(graphics, texts[402], 25, rowY + 2, 6);
          wnd.palette = cursor == 1 ? 0 : 2;
          drawArrow(161, rowY, 3);
          wnd.drawText(graphics, texts[403], 146, rowY + 2, 10);
          drawSoftKey(3, true);
          wnd.palette = 0;
          if (keyState[3] == 1 || keyState[4] == 1)
            cursor = cursor + 1 & 1;
          if (keyState[5] == 1 || keyState[13] == 1) {
            if (cursor == 0) {
              resetLevel();
              resetHud();
              setState(51);
            } else if (cursor == 1) {
              changeState(10, 11);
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
              playSound(18, 0, 1);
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
            playSound(11, 0, 1);
        }
      }
    }
  }

  private static void drawBriefing(int mode) {
    if (mode == 2) {
      // Fewer than five bonus selects the 415/416 text pair, otherwise 417/418.
      boolean shield = selectedCharacter < 5;
      int yStart = calcYPos(128, false);
      Sprite wnd = fonts[0];
      int y = yStart;
      dirtyFlags |= 3 | 8;
      paintScene();
      fillPixelBuffer(128);
      drawShade(graphics);
      drawHeaderBar(15, yStart, 146, 128);
      y += 15;
      wnd.drawText(graphics, titleText, 88, y, 3);
      y += 15;
      wnd.drawText(graphics, subtitleText, 88, y, 3);
      y += 22;
      drawCaption(shield ? 415 : 417, 88, y, 3);
      y += 22;
      wnd.drawWrapped(graphics, texts[shield ? 416 : 418], 88, y, 136, 17);
      wnd.drawText(graphics, texts[399], 88, yStart + 128 - 15, 3);
      if (keyState[5] == 1)
        advanceStage();
    }
  }

  private static void drawResults(int mode) {
    if (mode == 0)
      return;
    if (mode == 2) {
      Sprite wnd = fonts[0];
      wnd.palette = 0;
      dirtyFlags |= 3 | 8;
      paintScene();
      fillPixelBuffer(128);
      wnd.drawText(graphics, texts[412], 88, 12 + 8, 3);
      drawHeaderBar(13, 24 + 16, 138 + 12, 127 + 24);
      Sprite planet = sprites[playerSpriteId];
      planet.getBounds(bounds, 0, 0, 0, 0);
      // The planet is drawn half its bound height lower than the compass centre at (88, 90).
      planet.drawFrame(graphics, 0, 88, 90 + (bounds[3] - bounds[1] >> 1), 0);
      drawCompassSprites(88, 90);
      drawDiagonalSprites(88, 90);
      sprites[28].drawFrame(graphics, 71, 88, 165, 0);
      wnd.drawText(graphics, texts[413], 88, 180, 17);
      drawSoftKey(6, false);
      if (keyState[14] == 1)
        setState(53);
    }
  }

  /**
   * Confirm dialog for the action chosen in the menu (comboIndex 1..3). Option 0 backs out to
   * screen 53; option 1 runs the action.
   */
  private static void drawOptions(int mode) {
    if (mode == 0) {
      cursor = 0;
    } else if (mode == 2) {
      updateArrowBounce(elapsed);
      dirtyFlags |= 3 | 8;
      paintScene();
      fillPixelBuffer(128);
      if (resumed)
        cursor = 0;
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
      short sep = (wnd = fonts[0]).metrics[2];
      int hSep;
      int hTitle = wnd.getTextHeight(texts[labelId], 146);
      int hText = sep;
      int hTotal = hTitle + 20 + hText + (sep >> 1);
      hTotal += 10;
      int yMin = calcYPos(hTotal, false);
      int y = yMin;
      drawHeaderBar(15, y, 146, hTotal);
      wnd.palette = 0;
      wnd.drawWrapped(graphics, texts[labelId], 88, y, 146, 17);
      y += hTitle + 20;
      int dec = 0;
      if (cursor == 0)
        wnd.palette = 0;
      else
        wnd.palette = 1;
      wnd.drawText(graphics, texts[425], 88, y, 3);
      if (cursor == 0) {
        // Sprite.textWidth must be read right after the drawImage that set it. Later draws
        // overwrite it.
        hSep = Sprite.textWidth;
        yMin = y;
        dec = hSep >> 1;
      }
      y += sep + 10;
      if (cursor == 1)
        wnd.palette = 0;
      else
        wnd.palette = 1;
      wnd.drawText(graphics, texts[424], 88, y, 3);
      if (cursor == 1) {
        hSep = Sprite.textWidth;
        yMin = y;
        dec = hSep >> 1;
      }
      // The arrows sit 10 px outside the selected label's edges.
      drawArrow(88 - dec - 10, yMin - 2, 3);
      drawArrow(88 + dec + 10, yMin - 2, 2);
      drawSoftKey(5, true);
      if (keyState[1] == 1 || keyState[2] == 1) {
        playSound(1, 0, 1);
        if (cursor == 0)
          cursor = 1;
        else
          cursor = 0;
      }
      if (keyState[13] == 1 || keyState[5] == 1) {
        playSound(2, 0, 1);
        if (cursor == 0) {
          setState(53);
          return;
        }
        switch (comboIndex) {
          case 1:
            resetLevel();
            resetHud();
            setState(51);
            return;

          case 2:
            changeState(10, 11);
            return;

          case 3:
            setState(0);
            return;
        }
      }
    }
  }

  private static void drawMenu(int mode) {
    if (mode == 0) {
      // Each keyTable row is {text image id, action code}. Codes 4 and 5 are toggles whose label
      // follows channelEnabled.
      menuItems = keyTable;
      menuCount = menuItems.length;
      cursor = 0;
      suspendSounds();
      return;
    }
    if (mode == 2) {
      Sprite wnd = fonts[0];
      int selVal = -1;
      updateArrowBounce(elapsed);
      dirtyFlags |= 3 | 8;
      paintScene();
      fillPixelBuffer(128);
      if (keyState[5] == 1 || keyState[13] == 1)
        selVal = menuItems[cursor][1];
      if (selVal >= 0)
        switch (selVal) {
          case 0:
            dirtyFlags |= 3 | 8;
            resumeSounds();
            setState(nextPhase);
            break;

          case 1:
            comboIndex = 1;
            setState(59);
            break;

          case 2:
            comboIndex = 2;
            setState(59);
            break;

          case 3:
            comboIndex = 3;
            setState(59);
            break;

          case 5:
            toggleSlot(0);
            break;

          case 4:
            toggleSlot(1);
            break;

          case 6:
            setState(61);
            break;
        }
      if (selVal >= 0) {
        playSound(2, 0, 1);
      }
      if (keyState[2] == 1) {
        playSound(1, 0, 1);
        // Cursor wraps in both directions over menuCount entries.
        cursor = (cursor + 1) % menuCount;
      }
      if (keyState[1] == 1) {
        playSound(1, 0, 1);
        if (--cursor < 0)
          cursor += menuCount;
      }
      wnd.palette = 0;
      int hSep = wnd.metrics[2];
      hSep += 10;
      int hTotal = menuCount * hSep - 10;
      // The shift binds after the subtraction: (208 - hTotal) / 2 centres the list on the 208 px
      // screen height.
      int y = 132 + 76 - hTotal >> 1;
      drawHeaderBar(13, y + 16, 150,
          hTotal + 10 + 12 - 20);
      drawSoftKey(3, true);
      for (int i = 0; i < menuItems.length; i++) {
        int r = menuItems[i][1];
        int ti = menuItems[i][0];
        // the two toggle entries show their current state
        if (r == 5) {
          if (channelEnabled[0]) {
            ti = 411;
          } else {
            ti = 410;
          }
        } else if (r == 4) {
          if (channelEnabled[1]) {
            ti = 409;
          } else {
            ti = 408;
          }
        }
        if (i == cursor)
          wnd.palette = 0;
        else
          wnd.palette = 1;
        wnd.drawText(graphics, texts[ti], 88, y + 17, 3);
        if (i == cursor) {
          drawArrow(88 - (Sprite.textWidth >> 1) - 10, y - 2 + 17 + 1, 3);
          drawArrow(88 + (Sprite.textWidth >> 1) + 10, y - 2 + 17 + 1, 2);
        }
        y += hSep;
      }
    }
  }

  private static void drawPlayfield(int mode) {
    if (mode == 0) {
      arrivalsEnabled = !tutorialActive;
    } else if (mode == 2) {
      if (keyState[13] == 1) {
        nextPhase = 50;
        setState(53);
      }
      if (tickSequence(0)) {
        // Sequence 0 sets the time to the target value and sequence 2 to zero. Either one starts
        // the 8192 linger (2.0 in fixed point).
        score = targetScore;
        hoverSlot = 8192;
      }
      if (tickSequence(2)) {
        score = 0;
        hoverSlot = 8192;
      }
      updateTutorial(elapsed);
      advanceSequence(0);
      advanceSequence(1);
      advanceSequence(10);
      updateFrame(elapsed);
      paintScene();
      drawBottomBar(graphics);
      if (tutorialActive && tutorialTimer > 0) {
        int x;
        int y;
        int[] box = player.sprites[0].getBounds();
        x = box[0] + (box[2] - box[0] >> 1);
        y = box[1] + (box[3] - box[1] >> 1) + 12;
        // Above 8192 the compass sprites are shown; at or below it, the diagonal ones.
        if (tutorialTimer > 8192) {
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
      // Track and animation 9/26 are used when score reaches targetScore, otherwise 10/27.
      // Particles below also run only in the first case.
      int typ = score >= targetScore ? 9
          : 10;
      playSound(typ, 1, 1);
      player.sprites[0].setAnim(typ == 9 ? 26 : 27, 1);
      Actor.selectedIndex = -1;
      Actor.highlightIndex = -1;
      initParticles(0, 176, 31, 132 + 76);
      return;
    }
    if (mode == 2) {
      Sprite2 text = player.sprites[0];
      if (text.finished) {
        hoverSlot -= elapsed;
      } else {
        text.update(elapsed);
      }
      if (text.finished && hoverSlot <= 0
          || keyState[5] == 1 || keyState[5] == 1)
        changeState(54, 52);
      paintScene();
      if (score >= targetScore) {
        updateParticles(elapsed);
        drawParticles();
      }
    }
  }

  /**
   * packetId starts at -1 so the first fetch's pre-increment lands on packet 0. fetchPacket is set
   * so that fetch happens on the very next frame.
   */
  private static void resetScript() {
    packetId = -1;
    countdown = 0;
    fetchPacket = true;
    fadeAlpha = 0;
    bottomBar = 0;
  }

  /**
   * Plays the packet script, one packet at a time. packetBuf holds four ints per packet, indexed
   * by packetId << 2: type, subject, then two parameters. markerCount is the packet count. fetchPacket
   * set means fetch the next packet this frame.
   */
  private static void runScript(int mode) {
    if (mode == 2) {
      int id = -1;
      int buttonMode = -1;
      if (fetchPacket) {
        ++packetId;
        if (packetId < markerCount) {
          id = packetBuf[(packetId << 2) + 0];
          int subject = packetBuf[(packetId << 2) + 1];
          if (id == 0) {
            Sprite2 obj = null;
            int prio = packetBuf[(packetId << 2) + 3];
            switch (subject) {
              default:
                break;
              case 0:
                obj = player.sprites[0];
                break;

              case 1:
                obj = typeTwoActors[0].sprites[0];
                break;

              case 2:
                if (flagActor != null)
                  obj = flagActor.sprites[0];
                break;

              case 3:
                if (exitActor != null)
                  obj = exitActor.sprites[0];
                break;

              case 4:
                for (int i = 0; i < decorations.length; i++) {
                  obj = decorations[i].sprites[0];
                  if (obj.anim == sprites[68]) {
                    break;
                  }
                }
                break;
            }
            // A missing ally or entity, or an unknown subject, falls back to the player sprite,
            // so cameraTarget is never null when the bubble is drawn.
            if (obj == null) {
              obj = player.sprites[0];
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
            popupTextId = 430;
            popupPage = 0;
            showTooltip(bubbleID, player.sprites[0]);
          } else if (id == 4) {
            countdown = (1 << 12) * 1 / 2;
          } else if (id == 5) {
            countdown = (1 << 12) * 1 / 2;
          }
        } else {
          fadeAlpha = 0;
          bottomBar = 0;
          setState(50);
          tooltipText = -1;
        }
        fetchPacket = false;
      } else
        id = packetBuf[(packetId << 2) + 0];
      if (id == 2) {
        if (countdown > 0)
          countdown -= elapsed;
        if (countdown <= 0) {
          player.advance(elapsed, false);
          player.stop();
          int val;
          if (Actor.selectedIndex >= 0)
            if ((val = objectTypes[Actor.selectedIndex]) != 5) {
              Actor.selectedIndex = -1;
              Actor.highlightIndex = -1;
            }
          updateAll(elapsed);
        }
        if (keyState[13] == 1) {
          // Skipping jumps packetId to the count, so the next fetch takes the end-of-script
          // branch.
          packetId = markerCount;
          fetchPacket = true;
          id = -1;
        }
        buttonMode = 9;
      } else if (id == 0) {
        countdown -= elapsed;
        if (countdown <= 0 || keyState[5] == 1 || keyState[13] == 1) {
          fetchPacket = true;
          if (keyState[13] == 1) {
            packetId = markerCount;
            id = -1;
          }
          // In tutorial mode, once past the first packet and while squad[0] is still -1,
          // entry 0 is queued and all ten units are reset to state 0.
          if (tutorialActive && packetId >= 1 && squad[0] == -1) {
            tryAddToQueue(0, true);
            for (int i = 0; i < 10; i++) {
              units[i].setSelectionState(0);
            }
          }
        }
        buttonMode = 7;
      } else if (id == 4) {
        countdown -= elapsed;
        if (countdown <= 0) {
          countdown = 0;
          fetchPacket = true;
        }
        // Fade-in over 2048 units: countdown 2048 gives alpha 0, countdown 0 gives 4096. The bars
        // grow from 0 to 31 px (31 * 4096 >> 12).
        int alpha = (1 << 12) - (countdown << 12) / (1024 * 2);

        fadeAlpha = 31 * alpha >> 12;
        bottomBar = 31 * alpha >> 12;
      } else if (id == 5) {
        countdown -= elapsed;
        if (countdown <= 0) {
          fetchPacket = true;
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
        atx -= player.x;
        aty -= player.y;
        int len;
        // The sqrt result on the squared offset is used as the remaining distance. Within one
        // step the layer snaps onto the target and stops, so it never overshoots.
        if ((len = sqrt((atx * atx >> 12) + (aty * aty >> 12))) <= dist) {
          player.x += atx;
          player.y += aty;
          fetchPacket = true;
          Actor.moveSpeed = 0;
        } else {
          // Normalise to a 12-bit unit vector, then move by dist along it. The direction and speed
          // are also published to Actor.
          atx = (atx << 12) / len;
          aty = (aty << 12) / len;
          player.x += atx * dist >> 12;
          player.y += aty * dist >> 12;
          Actor.dirX = atx;
          Actor.dirY = aty;
          Actor.moveSpeed = dist;
        }
        player.move(elapsed);
      } else if (id == 1) {
        countdown -= elapsed;
        if (countdown <= 0) {
          fetchPacket = true;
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
        int[] box = cameraTarget.getBounds();
        x = box[0] + (box[2] - box[0] >> 1);
        y = box[1];
        // The bubble is anchored at the top centre of the target's box. Its text image id is the
        // packet's third field.
        drawSpeechBubble(texts[packetBuf[(packetId << 2) + 2]], x, y, false, true);
      } else if (id == 2) {
        if (countdown <= 0) {
          tooltipText = -1;
          if (keyState[5] == 1) {
            if (Actor.selectedIndex >= 0) {
              player.select(Actor.selectedIndex);
            }
          }
        } else if (countdown < 1024 * 16) {
          if (keyState[5] == 1 || keyState[5] == 1)
            countdown = 0;
          fillPixelBuffer(128);
          drawPopupText(88);
        } else if (countdown < 1024 * 18) {
          if (keyState[5] == 1 || keyState[5] == 1)
            countdown = 0;
          // Maps countdown 18432..16384 to alpha 0..4096, which drives both the dim amount
          // (0..128) and the bar's slide from x -75 to 88.
          int alpha = (1 << 12) - (countdown - 1024 * 16 << 12) / (1024 * 2);
          int amt = alpha * 128 >> 12;
          fillPixelBuffer(amt);
          int vx = 163 * alpha >> 12;
          drawPopupText(vx - 75);
          tooltipText = -1;
        } else {
          if (keyState[5] == 1 || keyState[5] == 1)
            countdown = 1024 * 18;
        }
      }
      if (buttonMode >= 0)
        drawSoftKey(buttonMode, true);
    }
  }

  /**
   * Six bubble slots and twelve cells. freeBuffers nulls all of these, so this must run again
   * before any bubble or cell is used.
   */
  private static void allocBuffers() {
    hintArrow = new Sprite2();
    hintArrow.anim = sprites[28];
    lastScreen = new Sprite2();
    lastScreen.anim = sprites[28];
    floatTimers = new int[6];
    bubbleDurations = new int[6];
    floatX = new int[6];
    floatY = new int[6];
    bubbleDriftX = new int[6];
    bubbleDriftY = new int[6];
    bubbleKind = new int[6];
    bubbleData = new byte[6][10];
    floatLengths = new int[6];
    bubbleFlags = new int[6];
    bubbleHeight = new int[6];
    effectTimers = new int[6];
    effectX = new int[6];
    effectY = new int[6];
    effectValues = new int[6];
    effectTypes = new int[6];
    markers = new Sprite2[12];
    for (int i = 0; i < 12; i++) {
      markers[i] = new Sprite2();
    }
  }

  private static void freeBuffers() {
    hintArrow = null;
    lastScreen = null;
    floatTimers = null;
    bubbleDurations = null;
    floatX = null;
    floatY = null;
    bubbleDriftX = null;
    bubbleDriftY = null;
    bubbleKind = null;
    bubbleData = (byte[][]) null;
    floatLengths = null;
    bubbleFlags = null;
    bubbleHeight = null;
    effectTimers = null;
    effectX = null;
    effectY = null;
    effectValues = null;
    effectTypes = null;
    markers = null;
    tooltipSprite = null;
  }

    private static void resetHud() {
        hintArrow.setAnim(0, -1);
        lastScreen.setAnim(1, -1);
        // Repaint every HUD part, hide the banner and clear the tooltip. Zero timers mark the
        // floating text and effect slots free.
        dirtyFlags |= 0xb;
        bannerState = 3;
        tooltipText = -1;
        tooltipTimer = 0;
        for (int i = 0; i < 6; i++) {
            floatTimers[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            effectTimers[i] = 0;
        }
        hideMarkers();
        // Even sprites sit on the left edge, odd ones on the right edge
        for (int i = 0; i < 12; i++) {
            Sprite2 sprite = markers[i];
            if ((i & 1) == 0) {
                sprite.x = 0;
            } else {
                sprite.x = 176;
            }
            sprite.anim = sprites[28];
            sprite.setAnim(10 + i, -1);
        }
    }

    private static int calcYPos(int height, boolean fullScreen) {
        int top;
        int areaHeight;
        if (fullScreen) {
            top = 0;
            areaHeight = 176;
        } else {
            top = 31;
            areaHeight = 177;
        }
        // Centres a panel plus its 15-pixel title strip in the area below the 31-pixel HUD, or in
        // the whole screen. Height 100, not full screen: 31 + 31 + 15 = 77.
        return top + (areaHeight - (height + 15) >> 1) + 15;
    }

    private static void drawHeaderBar(int x, int y, int width, int height) {
        graphics.setColor(2560777);
        graphics.fillRect(x, y - 15, width, height + 15);
        drawFrameBox(x, y - 15, width, height + 15);
        drawImage(graphics, 45, x + (width >> 1), y - 15 - 8, 3);
    }

    static final void drawIconBubble(int x, int y, int frame) {
        int[] bounds = GameCanvas.bounds;
        Sprite sprite = sprites[28];
        // Frames 0 and 1 draw nothing. Higher frames are capped at 10.
        if (frame < 2) {
            return;
        }
        int clamped = clamp(frame, 0, 10);
        sprite.getAnimBounds(bounds, 24, clamped, 0, 0, 0);
        // Pads the icon by 4 pixels on each side. The outline sits 1 pixel inside the black box.
        int boxWidth = bounds[2] - bounds[0] + 8;
        int boxHeight = bounds[3] - bounds[1] + 8;
        int left = x - (boxWidth >> 1);
        int top = y - boxHeight;
        graphics.setColor(0);
        graphics.fillRect(left, top, boxWidth, boxHeight);
        graphics.setColor(15319204);
        graphics.drawRect(left + 1, top + 1, boxWidth - 3, boxHeight - 3);
        sprite.drawAnim(graphics, 24, clamped, left - bounds[0] + 4, top - bounds[1] + 4, 0);
    }

    // Draws one horizontal strip of a bubble: left edge, tiled middle, mirrored right edge
    private static void drawBubbleStrip(int x, int y, int width, int height, boolean bottom, int edgeFrame, int fillFrame) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        Sprite sprite = sprites[29];
        int edgeWidth = sprite.frameWidth(edgeFrame);
        int flip = 0;
        int offsetY = 0;
        if (bottom) {
            flip = 2;
            // A flipped bottom frame is aligned to the strip's bottom.
            offsetY = height - sprite.frameHeight(edgeFrame);
        }
        if (width <= 0) {
            return;
        }
        int middle;
        if (width < edgeWidth << 1) {
            edgeWidth -= width >> 1;
            middle = width & 1;
        } else {
            // The middle run is tiled with fill frames: whole frames first, then one frame clipped
            // to the remainder.
            middle = width - (edgeWidth << 1);
        }
        graphics.clipRect(x, y, edgeWidth, height);
        sprite.drawFrame(graphics, edgeFrame, x, y + offsetY, flip);
        int middleX = x + edgeWidth;
        // clipRect only intersects with the current clip, so the saved clip must be restored
        // before each piece.
        setClip(graphics, clipX, clipY, clipWidth, clipHeight);
        graphics.clipRect(middleX + middle, y, edgeWidth, height);
        // Flag 1 mirrors the edge frame for the right side. Flag 2 flips both sides for a bottom
        // strip.
        sprite.drawFrame(graphics, edgeFrame, middleX + middle, y + offsetY, 1 | flip);
        if (middle > 0) {
            int offset = 0;
            int fillWidth = sprite.frameWidth(fillFrame);
            setClip(graphics, clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(middleX, y, middle, height);
            for (; offset + fillWidth < middle; offset += fillWidth) {
                sprite.drawFrame(graphics, fillFrame, middleX + offset, y + offsetY, flip);
            }
            if (middle - offset > 0) {
                graphics.clipRect(middleX + offset, y, middle - offset, height);
                sprite.drawFrame(graphics, fillFrame, middleX + offset, y + offsetY, flip);
            }
        }
        setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawBubble(int palette, int x, int y, int width, int height, int tailX) {
        Sprite sprite = sprites[29];
        sprite.palette = palette;
        int fillHeight = sprite.frameHeight(1);
        int offset = 0;
        int edgeHeight = sprite.frameHeight(0);
        int extra = 0;
        if (height <= 0) {
            return;
        }
        int middle;
        // When the height is below two edge heights, both edges shrink and extra gives the odd
        // pixel to the top strip. Edge 8 and height 11: middle -5, edgeHeight 5, extra 1, so 6 + 5
        // = 11.
        if ((middle = height - (edgeHeight << 1)) < 0) {
            edgeHeight += middle >> 1;
            extra = -middle & 1;
            middle = 0;
        }
        drawBubbleStrip(x, y, width, edgeHeight + extra, false, 0, 2);
        int middleY = y + (edgeHeight + extra);
        drawBubbleStrip(x, middleY + middle, width, edgeHeight, true, 0, 2);
        for (; offset + fillHeight < middle; offset += fillHeight) {
            drawBubbleStrip(x, middleY + offset, width, fillHeight, false, 1, 3);
        }
        if (middle - offset > 0) {
            drawBubbleStrip(x, middleY + offset, width, middle - offset, false, 1, 3);
        }
        // Keep the tail 10 pixels inside each end. If the bubble is narrower than 20, the right
        // limit wins.
        if (tailX < x + 10) {
            tailX = x + 10;
        }
        if (tailX > x + width - 10) {
            tailX = x + width - 10;
        }
        if (13 != state && 36 != state) {
            // The tail hangs from the bubble's bottom edge. In game states 13 and 36 it is drawn
            // 10 pixels further right.
            sprite.drawCell(graphics, 0, tailX, middleY + edgeHeight + middle, 1);
            return;
        }
        sprite.drawCell(graphics, 0, tailX + 10, middleY + edgeHeight + middle, 1);
    }

    static final void drawSpeechBubble(byte[] text, int x, int y, boolean clampToRoom, boolean allowTop) {
        Sprite font = fonts[3];
        int bubbleHeight = font.getTextHeight(text, 136);
        // getTextHeight sets Sprite.textWidth as well as returning the height. Both sizes get 10
        // pixels of padding.
        int halfWidth = (Sprite.textWidth >> 1) + 10;
        bubbleHeight += 10;
        // The tail keeps the original x, so it still points at the speaker after the bubble is
        // shifted. y is the bubble's bottom.
        int tailX = x;
        int left;
        int right;
        if (clampToRoom) {
            int[] room = areas[currentRoom];
            // Room values are converted to pixels by *8 >> 12, that is divided by 512. For
            // example, 51200 becomes 100.
            right = (left = 0 + (room[0] * 8 >> 12) - viewX) + (room[2] * 8 >> 12);
        } else {
            left = 0;
            right = 176;
        }
        // Keep the bubble below the 31-pixel HUD unless allowTop is set. The right clamp comes
        // last, so it wins when the bubble is wider than the area.
        if (!allowTop && y - bubbleHeight < 31) {
            y = 31 + bubbleHeight;
        }
        if (x - halfWidth < left) {
            x = left + halfWidth;
        }
        if (x + halfWidth > right) {
            x = right - halfWidth;
        }
        drawBubble(0, x - halfWidth, y - bubbleHeight, halfWidth << 1, bubbleHeight, tailX);
        font.drawWrapped(graphics, text, x - 2, y - (bubbleHeight >> 1) - 2, 136, 3);
    }

    static final void showTooltip(int textId, Sprite2 sprite) {
        tooltipSprite = sprite;
        tooltipText = textId;
        int[] bounds = tooltipSprite.getBounds();
        tooltipX = bounds[0] + (bounds[2] - bounds[0] >> 1);
        // Shows for 6144 units of dt, 1.5 times 4096.
        tooltipTimer = 6144;
    }

    private static void drawMarker(int x, int y, Sprite2 sprite, int anim) {
        if (y < 15) {
            y = 15;
        }
        if (y > 207) {
            y = 207;
        }
        sprite.x = x;
        sprite.y = y;
        // A negative anim keeps the current one. setAnim is called only on change, so the
        // animation is not restarted every frame.
        if (anim >= 0 && sprite.currentAnim != anim) {
            sprite.setAnim(anim, -1);
        }
        sprite.draw(graphics);
    }

    static final void showMessage(int textId, int icon) {
        // A visible banner is replaced only by a higher text id. Equal or lower ids are ignored
        // until it is hidden.
        if (bannerState == 3 || textId > bannerText) {
            byte[] text = texts[textId];
            fonts[0].measureText(text, 0, text.length);
            bannerWidth = Sprite.textWidth;
            // bannerX is the text's centre, so this starts the banner just past the left edge.
            bannerX = -(bannerWidth / 2);
            bannerState = 0;
            bannerTimer = 0;
            bannerText = textId;
            bannerIcon = icon;
        }
    }

    // Banner states: 0 slides in, 1 holds, 2 slides out, 3 hidden
    private static void updateBanner(int dt) {
        switch (bannerState) {
            case 0:
                // Moves 150 pixels per 4096 units of dt. It stops at 88, the screen centre, and
                // holds for 12288 units.
                bannerX += 150 * dt >> 12;
                if (bannerX >= 88) {
                    bannerX = 88;
                    bannerTimer = 12288;
                    bannerState = 1;
                    return;
                }
                break;
            case 1:
                bannerTimer -= dt;
                if (bannerTimer <= 0) {
                    bannerTimer = 0;
                    bannerState = 2;
                    return;
                }
                break;
            case 2:
                // Hidden once the centre is 30 pixels past the point where the text leaves the
                // right edge. The check comes before the move, so the last step is still drawn.
                if (bannerX >= 176 + bannerWidth / 2 + 30) {
                    bannerState = 3;
                }
                bannerX += 150 * dt >> 12;
                break;
            default:
                break;
        }
    }

    private static void drawBanner() {
        if (bannerState != 3) {
            drawHudBackground(0, 14, 176, 17);
            fonts[0].drawText(graphics, texts[bannerText], bannerX, 19, 17);
            if (bannerIcon >= 0) {
                // The icon placement reads Sprite.textWidth and Sprite.textHeight, so it depends
                // on them describing the banner text when this runs.
                sprites[28].drawCell(graphics, bannerIcon, bannerX - (Sprite.textWidth >> 1) - 5, 14 + (Sprite.textHeight >> 1), 0);
            }
        }
    }

    private static void drawHudBackground(int x, int y, int width, int height) {
        setClip(graphics, x, y, width, height);
        // The full background is redrawn under the given clip, so only that rectangle is
        // repainted. The clip is then reset to the whole 176x208 screen.
        sprites[28].drawAnim(graphics, 2, 0, 88, 0, 0);
        setClip(graphics, 0, 0, 176, 208);
    }

    private static void updateAll(int dt) {
        updateBanner(dt);
        hintArrow.update(dt);
        lastScreen.update(dt);
        updateFloatingTexts(dt);
        tickPopups(dt);
        if (tooltipTimer > 0) {
            tooltipTimer -= dt;
            if (tooltipTimer <= 0) {
                tooltipText = -1;
            }
        }
        updateMarkers(dt);
    }

    private static void drawBottomBar(Graphics graphics) {
        Sprite sprite = sprites[62];
        int y = 208 - sprite.frameHeight(1);
        sprite.drawFrame(graphics, 1, 0, y, 0);
    }

    private static void drawHud() {
        Sprite icons = sprites[28];
        setClip(graphics, 0, 0, 176, 31);
        if (resumed) {
            dirtyFlags |= 0xb;
        }
        // This is the HUD strip, clipped to the top 31 rows. The health bar below is repainted
        // every frame, not only when flagged.
        if ((dirtyFlags & 1) != 0) {
            drawHudBackground(0, 0, 176, 31);
            fonts[2].palette = 0;
            fonts[2].drawText(graphics, texts[393], 144, 1, 24);
            for (int x = 0; x < 72; x += 12) {
                icons.drawFrame(graphics, 7, 51 + x, 6, 0);
            }
            dirtyFlags &= ~1;
        }
        if ((dirtyFlags & 2) != 0) {
            for (int life = 0; life < Actor.lives; life++) {
                icons.drawFrame(graphics, 3, 6 + 12 * life, 6 + 0 * life, 0);
            }
            for (int life = Actor.lives; life < 3; life++) {
                icons.drawFrame(graphics, 2, 6 + 12 * life, 6 + 0 * life, 0);
            }
            dirtyFlags &= ~2;
        }
        if (Actor.lives > 0) {
            // Health bar of the current life
            int slot = 9 + Actor.lives - 1;
            int ratio = (player.data[slot] << 12) / maxHealth;
            // Worked example: health 50 of maxHealth 100 gives ratio 2048 (half of 4096) and
            // filled 36 of the 72 bar pixels.
            int filled = ratio * 72 >> 12;
            // Full segments are drawn in 12-pixel steps and may overshoot filled. The loops below
            // repaint everything past filled as empty. For filled 40, full segments cover 0..48,
            // then empty ones cover 60..72 and 48..60, and a clipped empty segment covers 40..48.
            for (int x = 0; x < filled; x += 12) {
                icons.drawFrame(graphics, 6, 51 + x, 6, 0);
            }
            int end = 72;
            while (end - 12 > filled) {
                end -= 12;
                icons.drawFrame(graphics, 7, 51 + end, 6, 0);
            }
            // Clip to the pixels between filled and end, so the segment holding the boundary shows
            // full on the left and empty on the right.
            setClip(graphics, 51 + filled, 0, end - filled, 208);
            icons.drawFrame(graphics, 7, 51 + end - 12, 6, 0);
            setClip(graphics, 0, 0, 208, 208);
        }
        if ((dirtyFlags & 8) != 0) {
            // A negative amount is drawn as its absolute value, with a sign text right-aligned to
            // the left of the number. Both areas are cleared first.
            int negative = score < 0 ? 1 : 0;
            Sprite font = fonts[2];
            drawHudBackground(144, 1, 50, 17);
            drawHudBackground(120, 1, 12, 17);
            font.palette = 0;
            if (negative != 0) {
                font.drawNumber(graphics, -score, 144, 1, 20);
                font.drawText(graphics, texts[395], 132, 1, 24);
            } else {
                font.drawNumber(graphics, score, 144, 1, 20);
            }
            dirtyFlags &= ~8;
        }
        drawBanner();
        // Markers and floating texts are clipped to the play area below the HUD.
        setClip(graphics, 0, 31, 176, 177);
        int hintSpot = Actor.selectedIndex;
        int hintType = Actor.highlightIndex;
        if (hintType >= 0 && hintSpot >= 0) {
            int anim = -1;
            int x = objectPositions[hintSpot][0] - viewX;
            int y = objectPositions[hintSpot][1] - cameraY;
            switch (hintType) {
                case 0:
                    anim = 7;
                    break;
                case 1:
                    anim = 5;
                    break;
                case 2:
                    anim = 6;
                    break;
                case 3:
                    anim = 4;
                    break;
                case 4:
                    anim = 4;
                    break;
                case 5:
                    anim = 9;
                    break;
                case 6:
                    anim = 3;
                    break;
                case 7:
                    anim = 3;
                    break;
                case 8:
                    anim = 4;
                    break;
                case 9:
                    anim = 4;
                    break;
                case 10:
                    anim = -1;
                    break;
                case 12:
                    anim = 1;
                    break;
                case 13:
                    anim = 8;
                    break;
                case 14:
                    anim = 1;
                    break;
                case 15:
                    anim = 1;
                    break;
                case 16:
                    anim = 1;
                    break;
                case 17:
                    {
                        // Points at the guide's sprite, then falls through
                        Sprite2 sprite = exitActor.sprites[1];
                        x = sprite.getScreenX();
                        y = sprite.getScreenY();
                    }
                case 18:
                    anim = 1;
                    break;
                default:
                    break;
            }
            if (anim >= 0) {
                drawMarker(x, y, lastScreen, anim);
            }
        }
        switch (player.data[8]) {
            case 1:
                {
                    int found = 0;
                    int[] goals = player.data;
                    for (int goal = 0; goal < Actor.goalCount; goal++) {
                        // A goal counts as found when the free hint spot already holds a matching
                        // actor. No arrow is drawn for it then, because the hint marker points
                        // there.
                        if (hintSpot >= 0 && objectTypes[hintSpot] == 0) {
                            int[] data = objectData[hintSpot];
                            int matched = 0;
                            for (int k = 0; k < data[31]; k++) {
                                Actor actor = units[data[17 + k]];
                                int[] state = actor.data;
                                int def = state[3];
                                int defKind = unitTypes[def][14];
                                int defItem = unitTypes[def][2];
                                // Goal kinds live in player.state[0..3] and goal items in
                                // player.state[4..7], indexed by goal.
                                if (actor.state == 5 && defKind == goals[0 + goal] && defItem == goals[4 + goal]) {
                                    matched = 1;
                                }
                            }
                            if (matched != 0) {
                                found = 1;
                                continue;
                            }
                        }
                        for (int k = 0; k < 10; k++) {
                            Actor actor = units[k];
                            if (actor.state == 5) {
                                int[] state = actor.data;
                                int def = state[3];
                                int defKind = unitTypes[def][14];
                                int defItem = unitTypes[def][2];
                                if (defKind == goals[0 + goal] && defItem == goals[4 + goal]) {
                                    found = 1;
                                    // Off-screen targets get an edge arrow (8 left, 9 right)
                                    // instead of a marker.
                                    if (state[4] != hintSpot) {
                                        int[] spot = objectPositions[state[4]];
                                        int x = spot[0] - viewX;
                                        int y = spot[1] - cameraY;
                                        if (x < 0) {
                                            drawEdgeArrow(8, x, y);
                                        } else if (x > 176) {
                                            drawEdgeArrow(9, x, y);
                                        } else {
                                            drawMarker(x, y, hintArrow, -1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With no goal actor found anywhere, every spot that findSpot(3, ...) yields
                    // is marked instead.
                    if (found == 0) {
                        int spotIndex = -1;
                        // findSpot returns the next matching index at or after its start argument,
                        // or -1, so start from -1 and continue from the last hit.
                        while ((spotIndex = findSpot(3, spotIndex + 1)) != -1) {
                            if (spotIndex != hintSpot) {
                                int[] spot = objectPositions[spotIndex];
                                int x = spot[0] - viewX;
                                int y = spot[1] - cameraY;
                                if (x < 0) {
                                    drawEdgeArrow(8, x, y);
                                    continue;
                                }
                                if (x > 176) {
                                    drawEdgeArrow(9, x, y);
                                    continue;
                                }
                                drawMarker(x, y, hintArrow, -1);
                            }
                        }
                    }
                    break;
                }
            case 2:
                {
                    int inRoom = 0;
                    int spotIndex = -1;
                    while ((spotIndex = findSpot(3, spotIndex + 1)) != -1) {
                        if (roomOf(spotIndex) == currentRoom) {
                            inRoom = 1;
                        }
                    }
                    int markIndex = -1;
                    while ((markIndex = findSpot(3, markIndex + 1)) != -1) {
                        // When any such spot lies in the current room, only spots in that room are
                        // marked. Otherwise every such spot is marked. The hint spot is always
                        // skipped because the hint marker already sits there.
                        if (markIndex == hintSpot || inRoom != 0 && (inRoom == 0 || roomOf(markIndex) != currentRoom)) {
                            continue;
                        }
                        drawMarker(objectPositions[markIndex][0] - viewX, objectPositions[markIndex][1] - cameraY, hintArrow, -1);
                    }
                    break;
                }
            case 3:
                {
                    int spotIndex = -1;
                    int inRoom = 0;
                    while ((spotIndex = findSpot(2, spotIndex + 1)) != -1) {
                        if (roomOf(spotIndex) == currentRoom) {
                            inRoom = 1;
                        }
                    }
                    int markIndex = -1;
                    while ((markIndex = findSpot(2, markIndex + 1)) != -1) {
                        if (markIndex == hintSpot || inRoom != 0 && (inRoom == 0 || roomOf(markIndex) != currentRoom)) {
                            continue;
                        }
                        drawMarker(objectPositions[markIndex][0] - viewX, objectPositions[markIndex][1] - cameraY, hintArrow, -1);
                    }
                    break;
                }
            default:
                break;
        }
        drawFloatingTexts(graphics);
        drawPopups(graphics);
        drawMarkers(graphics);
        drawTutorialHints();
        setClip(graphics, 0, 0, 176, 208);
        if (specialItemIndex >= 0) {
            sprites[60].drawCell(graphics, 4, 8, 41, 0);
            sprites[28].drawAnim(graphics, 24, specialItemCount, 17, 32, 0);
        }
        int[] bounds = Sprite2.bounds;
        sprites[28].getAnimBounds(bounds, 24, freeCarrySlots, 0, 0, 0);
        sprites[27].drawFrame(graphics, 0, 146, 32, 0);
        sprites[28].drawAnim(graphics, 24, freeCarrySlots, 156, 32, 0);
        if (tooltipText >= 0) {
            byte[] text = texts[tooltipText];
            // Bounds are re-read every frame, so the tooltip follows the sprite.
            int[] box = tooltipSprite.getBounds();
            int x = box[0] + (box[2] - box[0] >> 1);
            int y = box[1];
            tooltipX = x;
            drawSpeechBubble(text, tooltipX, y, false, false);
        }
    }

    private static void clearFloatingText(int slot) {
        floatTimers[slot] = 0;
    }

    // Returns the slot used, or -1 when all six slots are busy
    static int addFloatingText(byte[] text, int start, int end, int palette, int x, int y, int dx, int dy, int mode, int duration) {
        int slot;
        // Takes the first slot whose timer has run out.
        for (slot = 0; slot < 6 && floatTimers[slot] > 0; slot++) {}
        if (slot >= 6) {
            return -1;
        }
        // The slot buffer must hold end - start bytes. A duration of 0 or less leaves the slot
        // free, and the text is never drawn.
        System.arraycopy(text, start, bubbleData[slot], 0, end - start);
        floatLengths[slot] = end - start;
        floatTimers[slot] = duration;
        bubbleDurations[slot] = duration;
        floatX[slot] = x;
        floatY[slot] = y;
        bubbleDriftX[slot] = dx;
        bubbleDriftY[slot] = dy;
        bubbleKind[slot] = mode;
        bubbleFlags[slot] = palette;
        fonts[2].measureText(bubbleData[slot], 0, floatLengths[slot]);
        bubbleHeight[slot] = Sprite.textWidth;
        int halfWidth = (bubbleHeight[slot] >> 1) + 1;
        int lineHeight = Sprite.textHeight;
        int roomLeft = areas[currentRoom][0];
        int roomRight = roomLeft + areas[currentRoom][2];
        // Clamps the text's centre so the whole text stays inside the current room. If the room is
        // narrower than the text, the right limit wins.
        int minX = (roomLeft * 8 >> 12) + 0 + halfWidth;
        int maxX = (roomRight * 8 >> 12) + 0 - halfWidth;
        if (floatX[slot] < minX) {
            floatX[slot] = minX;
        }
        if (floatX[slot] > maxX) {
            floatX[slot] = maxX;
        }
        int left = floatX[slot] - halfWidth;
        int right = floatX[slot] + halfWidth;
        // Push the new text below overlapping texts that are still moving
        for (int pass = 0; pass < 2; pass++) {
            for (int other = 0; other < 6; other++) {
                if (slot != other && floatTimers[other] > 0) {
                    int otherHalf = (bubbleHeight[other] >> 1) + 1;
                    int otherLeft = floatX[other] - otherHalf;
                    int otherRight = floatX[other] + otherHalf;
                    if (otherRight >= left && otherLeft <= right) {
                        // Progress runs from 0 to 4096 as the timer falls. Timer 1024 of 4096
                        // gives 3072, so dy -40 has moved the text by -30.
                        int progress = 4096 - (floatTimers[other] << 12) / bubbleDurations[other];
                        int otherY = floatY[other] + (progress * bubbleDriftY[other] >> 12);
                        if (abs(otherY - floatY[slot]) < lineHeight) {
                            floatY[slot] = otherY + lineHeight;
                        }
                    }
                }
            }
        }
        return slot;
    }

    private static void updateFloatingTexts(int dt) {
        for (int slot = 0; slot < 6; slot++) {
            if (floatTimers[slot] > 0) {
                floatTimers[slot] -= dt;
                if (floatTimers[slot] < 0) {
                    floatTimers[slot] = 0;
                }
            }
        }
    }

    private static void drawFloatingTexts(Graphics graphics) {
        Sprite font = fonts[2];
        for (int slot = 0; slot < 6; slot++) {
            if (floatTimers[slot] > 0) {
                int progress = 4096 - (floatTimers[slot] << 12) / bubbleDurations[slot];
                int offsetX = progress * bubbleDriftX[slot] >> 12;
                int offsetY = progress * bubbleDriftY[slot] >> 12;
                if (bubbleKind[slot] == 1) {
                    // Reveal the text letter by letter during the first half
                    Sprite.textStart = 0;
                    // The text is complete at progress 2048. With length 10, progress 1024 shows 5
                    // letters.
                    Sprite.textEnd = min(floatLengths[slot], floatLengths[slot] * (progress * 2) >> 12);
                } else {
                    Sprite.textStart = 0;
                    Sprite.textEnd = floatLengths[slot];
                }
                font.palette = bubbleFlags[slot];
                font.drawText(graphics, bubbleData[slot], floatX[slot] + offsetX - viewX, floatY[slot] + offsetY - cameraY, 3);
            }
        }
        // drawText reads these globals, so -1 is restored to keep other text unlimited.
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
    }

    static void addEffect(int x, int y, int type, int value) {
        int slot;
        for (slot = 0; slot < 6 && effectTimers[slot] > 0; slot++) {}
        if (slot >= 6) {
            return;
        }
        // Effects last 8192 units of dt. When all six slots are busy the new effect is dropped.
        effectTimers[slot] = 8192;
        effectX[slot] = x;
        effectY[slot] = y;
        effectValues[slot] = value;
        effectTypes[slot] = type;
    }

	private static void tickPopups(int delta) {
		// Six popup slots exist; a slot is active only while its timer is above zero, and the
		// timer may go negative.
		for (int b = 0; b < 6; b++)
			if (effectTimers[b] > 0)
				effectTimers[b] -= delta;
	}

	private static void drawPopups(Graphics g) {
		for (int b = 0; b < 6; b++) {
			if (effectTimers[b] > 0) {
				int x = effectX[b] - viewX;
				// The bubble is drawn 30 px above the stored world position, relative to the
				// camera.
				int y = effectY[b] - 30 - cameraY;
				drawBubble(1, x - 17, y - 21, 34, 21, x);
				sprites[27].drawAnim(g, effectTypes[b], 0, x + 4, y + 6, 0);
				sprites[28].drawAnim(g, 24, effectValues[b], x + 0, y - 12, 0);
			}
		}
	}

	static final void awardScore(int amount, int color, Actor actor) {
		Sprite.formatNumber(abs(amount));
		// The number is written backward into textBuffer, so the sign characters are prepended by
		// pre-decrementing buf.
		Sprite.textBuffer[--Sprite.textStart] = texts[393][0];
		if (amount > 0)
			Sprite.textBuffer[--Sprite.textStart] = texts[394][0];
		else if (amount < 0)
			Sprite.textBuffer[--Sprite.textStart] = texts[395][0];
		int slot;
		int x;
		int y;
		// A held slot supplies the bubble position and is released here.
		if ((slot = actor.data[14]) >= 0) {
			x = floatX[slot];
			y = floatY[slot];
			clearFloatingText(slot);
		} else {
			int target = actor.data[4];
			x = actor.getX() + viewX;
			if (target >= 0)
				y = objectPositions[target][1];
			else
				y = actor.getY() + cameraY;
		}
		addFloatingText(Sprite.textBuffer, Sprite.textStart, Sprite.textEnd, color, x, y, 0, -30, 0, 4096);
		// Resetting both indices marks the shared buffer as free for the next formatNumber call.
		Sprite.textStart = -1;
		Sprite.textEnd = -1;
		score += amount;
		dirtyFlags |= 8;
	}

	private static void hideMarkers() {
		for (int n = 0; n < 12; n++)
			markers[n].visible = false;
	}

	static void drawEdgeArrow(int index, int x, int y) {
		if (y < 15)
			y = 15;
		if (y > 207)
			y = 207;
		int region;
		// Screen coordinates become world coordinates, then shift left 12 and divide by 8 for
		// findRegion. For example, x=16 with viewX 0 gives (16<<12)/8 = 8192, and y is first
		// lowered by 31.
		if ((region = findRegion((x + viewX - 0 << 12) / 8, (y + cameraY - 31 << 12) / 8)) != currentRoom) {
			int alternate = index != 8 && index != 9 ? 0 : 1;
			Sprite2 sb1 = markers[10];
			Sprite2 sb2 = markers[11];
			// Off-region requests go to an edge indicator instead. Indices 8 and 9 use marker 11
			// (showing it hides marker 10), and all others use marker 10. Once the chosen
			// indicator is visible, further requests this frame change nothing.
			if (alternate != 0 && !sb2.visible || alternate == 0 && !sb1.visible) {
				int slot = -1;
				// Only the first type-5 slot in the current region, other than Actor.selectedIndex,
				// places the indicator. The method returns right after it.
				while ((slot = findSpot(5, slot + 1)) != -1) {
					if (Actor.selectedIndex == slot || roomOf(slot) != currentRoom)
						continue;
					Sprite2 sb;
					if (alternate != 0) {
						sb1.visible = false;
						sb = sb2;
					} else
						sb = sb1;
					sb.visible = true;
					sb.x = objectPositions[slot][0] - viewX;
					int anim;
					if (sb.x < 88) {
						if (alternate != 0)
							anim = 22;
						else
							anim = 20;
						sb.x = max(sb.x, 0);
					} else {
						if (alternate != 0)
							anim = 23;
						else
							anim = 21;
						sb.x = min(sb.x, 176);
					}
					// Only switch the animation when it changes, so a looping indicator is not
					// restarted every frame.
					if (sb.currentAnim != anim)
						sb.setAnim(anim, -1);
					sb.y = objectPositions[slot][1] - cameraY;
					return;
				}
			}
		} else {
			Sprite2 marker;
			// A marker that is already visible keeps its position, so the first request after
			// hideMarkers wins.
			if (!(marker = markers[index]).visible) {
				marker.visible = true;
				marker.y = y;
			}
		}
	}

	static void showMarkerAt(int index, int x, int y) {
		if (y < 15)
			y = 15;
		if (y > 207)
			y = 207;
		int region;
		if ((region = findRegion((x + viewX - 0 << 12) / 8, (y + cameraY - 31 << 12) / 8)) != currentRoom) {
			int alternate = index != 8 && index != 9 ? 0 : 1;
			Sprite2 sb1 = markers[10];
			Sprite2 sb2 = markers[11];
			if (alternate != 0 && !sb2.visible || alternate == 0 && !sb1.visible) {
				int slot = -1;
				while ((slot = findSpot(5, slot + 1)) != -1) {
					if (Actor.selectedIndex == slot || roomOf(slot) != currentRoom)
						continue;
					Sprite2 sb;
					if (alternate != 0) {
						sb1.visible = false;
						sb = sb2;
					} else
						sb = sb1;
					sb.visible = true;
					sb.x = objectPositions[slot][0] - viewX;
					int anim;
					if (sb.x < 88) {
						if (alternate != 0)
							anim = 22;
						else
							anim = 20;
						sb.x = max(sb.x, 0);
					} else {
						if (alternate != 0)
							anim = 23;
						else
							anim = 21;
						sb.x = min(sb.x, 176);
					}
					if (sb.currentAnim != anim)
						sb.setAnim(anim, -1);
					sb.y = objectPositions[slot][1] - cameraY;
					return;
				}
			}
		} else {
			Sprite2 marker;
			if (!(marker = markers[index]).visible) {
				marker.visible = true;
				marker.y = y;
				marker.x = x;
			}
		}
	}

	private static void drawMarkers(Graphics g) {
		for (int i = 0; i < 12; i++) {
			Sprite2 s;
			if ((s = markers[i]).visible)
				s.draw(g);
		}
	}

	private static void updateMarkers(int delta) {
		for (int i = 0; i < 12; i++) {
			Sprite2 s;
			(s = markers[i]).update(delta);
		}
	}

	private static void drawImage(Graphics g, int id, int x, int y, int anchor) {
		drawImage(g, id, x, y, anchor, 0);
	}

	private static void drawImage(Graphics g, int id, int x, int y, int anchor, int flags) {
		if (images == null)
			images = new Sprite[48];
		if (images[id] == null) {
			openPack("image");
			loadImage(id);
			closePack();
		}
		// Anchor 20 or 0 draws at x,y as given. Otherwise bits 2 and 0x20 shift up by half or the
		// full height, and bits 1 and 8 shift left by half or the full width, following the MIDP
		// Graphics anchor values.
		if (anchor != 20 && anchor != 0) {
			int[] rect = new int[4];
			images[id].getBounds(rect, 0, 0, 0, 0);
			if ((anchor & 0x2) != 0)
				y -= rect[3] >> 1;
			else if ((anchor & 0x20) != 0)
				y -= rect[3];
			if ((anchor & 0x1) != 0)
				x -= rect[2] >> 1;
			else if ((anchor & 0x8) != 0)
				x -= rect[2];
		}
		images[id].drawFrame(g, 0, x, y, flags);
	}

	/**
	 * The image must already be loaded, because this does not load it lazily. Callers draw the
	 * image first.
	 */
	private static int imageWidth(int id) {
		int[] rect = new int[4];
		images[id].getBounds(rect, 0, 0, 0, 0);
		return rect[2];
	}

	private static int imageHeight(int id) {
		int[] rect = new int[4];
		images[id].getBounds(rect, 0, 0, 0, 0);
		return rect[3];
	}

	private static void unloadAssets() {
		logo = null;
		shadeBuffer = null;
		menuItems = null;
		levelHeaders = null;
		levelLists = null;
		itemDefs = null;
		levelDefs = null;
		pathNodes = null;
		pathLinks = null;
		freeTextEntries();
		// These counts must match the sprites and images array sizes; images is allocated with 48
		// entries in drawImage.
		for (int b = 0; b < 72; b++)
			sprites[b] = null;
		for (int b = 0; b < 48; b++)
			images[b] = null;
		categoryItems = null;
		categoryLocked = null;
		itemIsNew = null;
		categoryHasNew = null;
		mascot = null;
		releaseSounds();
		releaseParticles();
	}

	// tiles image 43 down the whole screen
	private static void drawBackground() {
		if (images[43] == null) {
			openPack("image");
			loadImage(43);
			closePack();
		}
		// A zero-height image would make this loop endless.
		int step = imageHeight(43);
		for (int y = 0; y < 208; y += step)
			drawImage(graphics, 43, 0, y, 20);
	}

	private static void drawDot(int x, int y) {
		sprites[61].drawFrame(graphics, 18, x, y, 0);
	}

	private static void drawDotRow(int x, int y, boolean animate, int progress) {
		Sprite sb = sprites[63];
		drawImage(graphics, 44, x, y, 20);
		sb.drawFrame(graphics, levelTable[worldIndex][4], x + imageWidth(44) - 8, y + 5 + 0, 0);
		graphics.setColor(16711680);
		// Paths before last are fully drawn. With a save, every level's path up to the final node
		// is shown.
		int last = hasSave ? levelTable.length - 1 : worldIndex;
		if (animate)
			last--;
		for (int level = 0; level < last; level++) {
			for (int n = 0; n < levelPaths[level].length; n += 2)
				drawDot(x + levelPaths[level][n] * 3 / 4 - 5, y + levelPaths[level][n + 1] * 3 / 4);
		}
		// When animating, the newest path is drawn only up to progress dots, with the arrow on the
		// last one drawn. For example, progress 3 gives count 6, dots at indices 0, 2 and 4, and
		// the arrow at 4. progress must not exceed that path's point count.
		if (animate && last >= 0 && progress > 0) {
			int count = progress << 1;
			for (int n = 0; n < count; n += 2)
				drawDot(x + levelPaths[last][n] * 3 / 4 - 5, y + levelPaths[last][n + 1] * 3 / 4);
			count -= 2;
			drawArrow(x + levelPaths[last][count] * 3 / 4 - 5, y + levelPaths[last][count + 1] * 3 / 4 - 5, 1);
		}
		int shown = hasSave ? levelTable.length - 1 : worldIndex;
		for (int level = 0; level <= shown; level++) {
			int[] node;
			int nodeX = (node = levelTable[level])[2] * 3 / 4;
			int nodeY = node[3] * 3 / 4;
			sb.drawFrame(graphics, node[1], x + nodeX - 5, y + nodeY, 0);
			if (!animate && level == worldIndex)
				drawArrow(x + nodeX - 3, y + (nodeY - 25) + 10, 1);
		}
	}

	private static void drawRowIcons(int centerX) {
		Sprite sb = fonts[0];
		int length = levelDefs[worldIndex].length;
		int reached = hasSave ? length : levelIndex;
		// Icons are 9 px apart and centred on centerX. For example, 5 stages start 18 px left of
		// it.
		int x = centerX - ((length - 1) * 9 >> 1);
		for (int n = 0; n < length; n++) {
			// Stages up to and including reached are bright, so the next playable one also is.
			// Only stages before reached get a grade icon.
			if (n <= reached)
				sb.palette = 0;
			else
				sb.palette = 1;
			sb.drawAnim(graphics, 1, n, x, cycle4 + 3, 0);
			if (n < reached) {
				byte grade;
				int icon;
				if ((grade = bestTimes[worldIndex][n]) <= 3)
					icon = 24;
				else if (grade == 4)
					icon = 25;
				else
					icon = 26;
				sprites[61].drawFrame(graphics, icon, x, cycle4 + 3, 0);
			}
			x += 9;
		}
	}

	private static void drawScene(int titleText, int mapMode, int mapProgress, int messageText, int lives) {
		Sprite sb = fonts[0];
		// drawRowIcons reads cycle4 as its row y, so it must be set before that call.
		cycle4 = 138;
		mascot.x = 164;
		mascot.y = 138;
		mascot.y -= 9;
		drawBackground();
		graphics.setColor(2560777);
		graphics.fillRect(0, 17, 176, 16);
		graphics.setColor(10172198);
		graphics.fillRect(0, 18, 176, 14);
		if (titleText >= 0)
			fonts[0].drawText(graphics, texts[titleText], 88, 10, 3);
		sb.palette = 1;
		sb.drawText(graphics, texts[25], 5, 26, 6);
		sb.palette = 0;
		drawNumber(2, 0, totalScore, 171, 26, 10, 36);
		drawDotRow(0, 33, mapMode == 2, mapProgress);
		mascotTimer -= elapsed;
		if (mascotTimer <= 0) {
			mascot.setAnim(24, 1);
			// mascotTimer counts down in elapsed units. Each reset waits 20480 to 32768 of them
			// before the next one-shot animation 24.
			mascotTimer = randomRange(20480, 32768);
		}
		mascot.update(elapsed);
		if (mascot.finished)
			mascot.setAnim(6, -1);
		mascot.draw(graphics);
		if (mapMode == 1 && messageText >= 0) {
			int textHeight = fonts[3].getTextHeight(texts[messageText], 167);
			// The box bottom sits at 115-35 and grows upward with the text. For example,
			// textHeight 30 gives a box top of 34 and a height of 46.
			drawBubble(0, 5, 115 - textHeight - 16 - 35, 167, textHeight + 16, 151);
			fonts[3].drawWrapped(graphics, texts[messageText], 88, 115 - (textHeight + 15) / 2 - 35 - 2, 167, 3);
		}
		drawBar(0, 133, 176, 15);
		drawImage(graphics, 45, 88, 141, 3);
		// imageWidth(45) is valid only because image 45 was loaded by the draw just above.
		drawRowIcons(176 - (176 - imageWidth(45)) / 4);
		if (lives >= 0) {
			Sprite icons;
			int cellWidth = (icons = sprites[27]).getCellWidth(2);
			int cellHeight = icons.getFrameSize(2);
			int step = cellWidth + 2;
			int left;
			// Always five cells, filled for lives and empty for the rest, centred on the left
			// quarter beside image 45. More than 5 lives would overflow the row.
			int x = (left = (176 - imageWidth(45)) / 4) - (5 * step - 2) / 2;
			for (int n = 0; n < lives; n++) {
				icons.drawCell(graphics, 2, x, 127 + (30 - cellHeight) / 2 + 0, 0);
				x += step;
			}
			for (int n = lives; n < 5; n++) {
				icons.drawCell(graphics, 0, x, 127 + (30 - cellHeight) / 2 + 0, 0);
				x += step;
			}
		}
	}

	private static void drawBar(int x, int y, int w, int h) {
		graphics.setColor(2560777);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(4987412);
		y += 4;
		// Each band is inset 4 px from the one before. For the 17-px strip this gives heights 17,
		// 9 and 1, and with h=15 the last height is negative, so that band draws nothing.
		graphics.fillRect(x, y, w, h - 8);
		graphics.setColor(10172198);
		y += 4;
		graphics.fillRect(x, y, w, h - 16);
	}

	private static void drawBar(int x, int y, int w) {
		drawBar(x, y, w, 17);
	}

	private static void drawFrameBox(int x, int y, int w, int h) {
		// The frame is 17 px thick on every side. The side posts span the interior plus both
		// strips, hence h+34.
		drawBar(x, y - 17, w);
		drawBar(x, y + h, w);
		y -= 17;
		h += 34;
		graphics.setColor(2560777);
		graphics.fillRect(x - 17, y, 17, h);
		graphics.fillRect(x + w, y, 17, h);
		graphics.setColor(4987412);
		graphics.fillRect(x - 17 + 4, y + 4, 9, h - 8);
		graphics.fillRect(x + w + 4, y + 4, 9, h - 8);
		graphics.fillRect(x - 17 + 4, y + 4, 13, 9);
		graphics.fillRect(x + w, y + 4, 13, 9);
		graphics.fillRect(x - 17 + 4, y + h - 17 + 4, 13, 9);
		graphics.fillRect(x + w, y + h - 17 + 4, 13, 9);
		graphics.setColor(10172198);
		graphics.fillRect(x - 17 + 8, y + 8, 1, h - 16);
		graphics.fillRect(x + w + 8, y + 8, 1, h - 16);
		graphics.fillRect(x - 17 + 8, y + 8, 9, 1);
		graphics.fillRect(x + w, y + 8, 9, 1);
		graphics.fillRect(x - 17 + 8, y + h - 17 + 8, 9, 1);
		graphics.fillRect(x + w, y + h - 17 + 8, 9, 1);
	}

	private static void drawBlinkMarker(int x, int y) {
		// Visible in the first half of every 4096-unit period of frameTime.
		if ((gameTime & 4095L) < 2048L)
			sprites[61].drawFrame(graphics, 17, x, y, 0);
	}

	private static void drawSoftKey(int key, boolean left) {
		int rightSide = !left ? 1 : 0;
		Sprite sb = sprites[61];
		fonts[0].palette = 0;
		switch (key) {
		case 0:
		case 2: {
			int x = 0;
			int y = 208 - sb.getFrameSize(1);
			if (rightSide != 0)
				x = 176 - sb.getCellWidth(1);
			sb.drawCell(graphics, 1, x, y, 0);
			return;
		}
		case 1: {
			int x = 0;
			int y = 208 - sb.getFrameSize(0);
			if (rightSide != 0)
				x = 176 - sb.getCellWidth(0);
			sb.drawCell(graphics, 0, x, y, 0);
			return;
		}
		case 3: {
			int x = 0;
			// 36 and 40 are the MIDP BOTTOM|LEFT and BOTTOM|RIGHT anchors, which pin labels to the
			// bottom corners. Unknown keys draw nothing.
			int anchor = 36;
			if (rightSide != 0) {
				x = 176;
				anchor = 40;
			}
			fonts[0].drawText(graphics, texts[422], x, 208, anchor);
			return;
		}
		case 4: {
			int x = 0;
			int anchor = 36;
			if (rightSide != 0) {
				x = 176;
				anchor = 40;
			}
			fonts[0].drawText(graphics, texts[423], x, 208, anchor);
			return;
		}
		case 5: {
			int x = 0;
			int anchor = 36;
			if (rightSide != 0) {
				x = 176;
				anchor = 40;
			}
			fonts[0].drawText(graphics, texts[422], x, 208, anchor);
			return;
		}
		case 6: {
			int x = 0;
			int anchor = 36;
			if (rightSide != 0) {
				x = 176;
				anchor = 40;
			}
			fonts[0].drawText(graphics, texts[426], x, 208, anchor);
			return;
		}
		case 7: {
			int x = 0;
			int anchor = 36;
			if (rightSide != 0) {
				x = 176;
				anchor = 40;
			}
			fonts[0].drawText(graphics, texts[423], x, 208, anchor);
			return;
		}
		case 8: {
			int x = 0;
			int anchor = 36;
			if (rightSide != 0) {
				x = 176;
				anchor = 40;
			}
			fonts[0].drawText(graphics, texts[427], x, 208, anchor);
			return;
		}
		case 9: {
			int x = 0;
			int anchor = 36;
			if (rightSide != 0) {
				x = 176;
				anchor = 40;
			}
			fonts[0].drawText(graphics, texts[428], x, 208, anchor);
			break;
		}
		default:
			break;
		}
	}

	private static int pollMenuSelection() {
		return handleSelection(menuItems.length);
	}

	// moves the menu cursor; returns the chosen item's action or -1
	private static int handleSelection(int count) {
		// count must be positive: the downward wrap takes a modulo by count. It must also not
		// exceed menuItems.length, because the confirm step indexes menuItems.
		int j = -1;
		menuCount = count;
		if (cursor < 0)
			cursor = 0;
		if (cursor >= count)
			cursor = count - 1;
		// Index 2 moves down and index 1 moves up, both wrapping around. Only a keyState value of
		// exactly 1 acts.
		if (keyState[2] == 1) {
			playSound(1, 0, 1);
			cursor = (cursor + 1) % count;
		}
		if (keyState[1] == 1) {
			playSound(1, 0, 1);
			cursor--;
			if (cursor < 0)
				cursor += count;
		}
		if (keyState[5] == 1 || keyState[13] == 1) {
			playSound(2, 0, 1);
			j = menuItems[cursor][1];
		}
		return j;
	}

	private static void drawHelp() {
		drawList(104, 2);
	}

	private static void drawList(int y, int anchor) {
		if (13 != state && 11 != state)
			itemSpacing = 7;
		else
			itemSpacing = 2;
		Sprite font;
		short lineHeight;
		int step;
		// Total height leaves out the spacing after the last item. For example, a line height of
		// 10 with spacing 7 and 4 items gives 17*4-7 = 61.
		int total = (step = (lineHeight = (font = fonts[0]).metrics[2]) + itemSpacing) * menuCount - itemSpacing;
		int itemY = y;
		if ((anchor & 0x2) != 0)
			itemY -= total >> 1;
		else if ((anchor & 0x20) != 0)
			itemY -= total;
		font.palette = 0;
		for (int j = 0; j < menuCount; j++) {
			// Text id 13 always uses palette 3, even when selected.
			if (menuItems[j][0] == 13)
				font.palette = 3;
			else if (j == cursor)
				font.palette = 0;
			else
				font.palette = 1;
			font.drawText(graphics, texts[menuItems[j][0]], 88, itemY, 3);
			if (j == cursor) {
				drawArrow(88 - (Sprite.textWidth >> 1) - itemSpacing - 3, itemY - 2, 3);
				drawArrow(88 + (Sprite.textWidth >> 1) + itemSpacing + 3, itemY - 2, 2);
			}
			if (igpVisited && menuItems[j][0] == 13)
				drawBlinkMarker(88 + (Sprite.textWidth >> 1) + itemSpacing * 2 / 3 + 15 + 3, itemY - 3);
			if (menuItems[j][0] == 23 && hasNewItems)
				drawBlinkMarker(88 + (Sprite.textWidth >> 1) + itemSpacing + 18, itemY - 3);
			itemY += step;
		}
	}

	private static void drawConfirmDialog(int textId, int rightKey, int leftKey) {
		drawBackground();
		fonts[0].palette = 0;
		fonts[0].drawWrapped(graphics, texts[textId], 88, 104, 166, 3);
		drawSoftKey(rightKey, false);
		drawSoftKey(leftKey, true);
	}

/**
 * Screens are driven by update methods that take a phase. Phase 0 resets the screen's state once
 * on entry, and phase 2 handles keys and draws every frame. Other phase values do nothing in these
 * methods.
 */
    /**
     * Frames of sprites[61] drawn at the same point are layered, so pages 1 to 3 add overlay 13
     * plus 14, 15 or 16 on top of the variant's base frame. Variants other than 0 and 1 fall back
     * to frame 0. Pages without a case draw no text because textIndex stays -1.
     */
    private static void drawIntroPage(int page) {
        int textIndex = -1;
        drawBar(0, 26, 176);
        graphics.setColor(2560777);
        graphics.fillRect(0, 42, 176, 89);
        graphics.setColor(4987412);
        graphics.fillRect(22, 47, 132, 69);
        graphics.setColor(10172198);
        graphics.drawRect(22, 47, 132, 69);
        int leftFrame = 0;
        int rightFrame = 0;
        if (selectedOption == 0) {
            leftFrame = 11;
            rightFrame = 22;
        } else if (selectedOption == 1) {
            leftFrame = 12;
            rightFrame = 23;
        }
        switch (page) {
            case 0:
                sprites[61].drawFrame(graphics, leftFrame, 35, 114, 0);
                textIndex = 237;
                break;
            case 1:
                sprites[61].drawFrame(graphics, leftFrame, 35, 114, 0);
                sprites[61].drawFrame(graphics, 13, 35, 114, 0);
                sprites[61].drawFrame(graphics, 14, 35, 114, 0);
                textIndex = 238;
                break;
            case 2:
                sprites[61].drawFrame(graphics, leftFrame, 35, 114, 0);
                sprites[61].drawFrame(graphics, 13, 35, 114, 0);
                sprites[61].drawFrame(graphics, 15, 35, 114, 0);
                textIndex = 239;
                break;
            case 3:
                sprites[61].drawFrame(graphics, leftFrame, 35, 114, 0);
                sprites[61].drawFrame(graphics, 13, 35, 114, 0);
                sprites[61].drawFrame(graphics, 16, 35, 114, 0);
                textIndex = 240;
                break;
            case 4:
                sprites[61].drawFrame(graphics, leftFrame, 35, 114, 0);
                textIndex = 241;
                break;
            case 5:
                sprites[61].drawFrame(graphics, leftFrame, 35, 114, 0);
                textIndex = 242;
                break;
            case 10:
                drawCaption(290, 88, 20, 3);
                textIndex = 243;
                sprites[backgroundSpriteIndex()].drawFrame(graphics, 0, 35, 114, 0);
                sprites[61].drawFrame(graphics, 20, 22, 114, 0);
                break;
            case 11:
                drawCaption(290, 88, 20, 3);
                textIndex = 244;
                sprites[61].drawFrame(graphics, rightFrame, 144, 114, 0);
                break;
            case 12:
                drawCaption(290, 88, 20, 3);
                textIndex = 245;
                sprites[61].drawFrame(graphics, rightFrame, 144, 114, 0);
                sprites[61].drawFrame(graphics, 21, 22, 114, 0);
                break;
            default:
                break;
        }
        drawBar(0, 126, 176);
        drawImage(graphics, 45, 88, 134, 3);
        Sprite font = fonts[0];
        if (textIndex >= 0) {
            font.drawWrapped(graphics, texts[textIndex], 88, 155, 152, 17);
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
            if (keyState[1] == 1 || keyState[2] == 1) {
                if (cursor == 0) {
                    cursor = 1;
                } else {
                    cursor = 0;
                }
            }
            if (keyState[5] == 1 || keyState[13] == 1) {
                if (cursor == 1) {
                    playSound(2, 0, 1);
                } else {
                    for (int k = 0; k < 2; k++) {
                        channelEnabled[k] = false;
                    }
                }
                changeState(7, 26);
            }
            updateArrowBounce(elapsed);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            font.drawText(graphics, texts[2], 88, 64, 3);
            font.palette = cursor == 0 ? 0 : 1;
            font.drawText(graphics, texts[4], 88, 94, 3);
            // Sprite.textWidth is read right after the highlighted entry is drawn; reading it
            // after the other drawText would size the arrows to the wrong entry.
            if (cursor == 0) {
                selectedWidth = Sprite.textWidth;
                selectedY = 94;
            }
            font.palette = cursor == 1 ? 0 : 1;
            font.drawText(graphics, texts[3], 88, 114, 3);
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
            openPack("image");
            loadImage(47);
            closePack();
            logo = images[47];
            logo.buildCache(0, 0, -1, -1);
            logo.finishCache();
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
        drawImage(graphics, 47, x, y, 3, 0);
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
            if ((gameTime & 0xfffL) < 2048L) {
                font.drawText(graphics, texts[1], 88, 156, 33);
            }
            if (isAnyKeyPressed()) {
                playSound(2, 0, 1);
                setState(11);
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
            int atStart = !hasSave && worldIndex == 0 && levelIndex == 0 ? 1 : 0;
            if (promoAvailable) {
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
            if (tickSequence(1)) {
                playSound(2, 0, 1);
                totalScore = 1000000;
                totalMoney = 1000000;
            }
            updateArrowBounce(elapsed);
            int selection;
            if ((selection = pollMenuSelection()) >= 0) {
                if (selection == 25) {
                    changeState(selection, 11);
                } else {
                    setState(selection);
                }
            }
            if (logo == null) {
                loadLogo();
            }
            drawLogo(88, 104);
            drawShadedBox(graphics, 0, 74, 176, 116, -1727055098);
            drawList(139, 2);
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
            if (keyState[2] == 1) {
                playSound(1, 0, 1);
                cursor++;
                if (cursor >= menuItems.length) {
                    cursor = 0;
                }
            }
            if (keyState[1] == 1) {
                playSound(1, 0, 1);
                cursor--;
                if (cursor < 0) {
                    cursor = menuItems.length - 1;
                }
            }
            if (keyState[5] == 1 || keyState[13] == 1) {
                // Option id 0 toggles setting 1 and id 1 toggles setting 0. The labels below read
                // channelEnabled with the same crossed indices, so change both together.
                switch (menuItems[cursor][1]) {
                    case 0:
                        toggleSlot(1);
                        break;
                    case 1:
                        toggleSlot(0);
                        break;
                    case 2:
                        setState(18);
                        break;
                    case 3:
                        setState(19);
                        break;
                    default:
                        break;
                }
                playSound(2, 0, 1);
            }
            if (keyState[14] == 1) {
                setState(11);
            }
            Sprite font;
            int lineStep;
            // Center the entries vertically below the header
            int y = 208 - ((lineStep = (font = fonts[0]).metrics[2] + 10) * menuItems.length - 10) + 40 >> 1;
            drawBackground();
            drawBar(0, 40, 176);
            graphics.setColor(2560777);
            graphics.fillRect(0, 57, 176, 151);
            fonts[1].drawText(graphics, texts[7], 88, 20, 3);
            font.palette = 0;
            updateArrowBounce(elapsed);
            for (int item = 0; item < menuItems.length; item++) {
                int textIndex;
                if (menuItems[item][1] == 0) {
                    if (channelEnabled[1]) {
                        textIndex = 15;
                    } else {
                        textIndex = 14;
                    }
                } else if (menuItems[item][1] == 1) {
                    if (channelEnabled[0]) {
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
                font.drawText(graphics, texts[textIndex], 88, y, 3);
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
            creditsOffset += elapsed * 81920 >> 12;
            int y = 168 - (creditsOffset >> 12);
            int textIndex = creditsText;
            int lineHeight = font.metrics[2] + font.metrics[3];
            // The credits end on the back key, or once text 321 is the first one drawn and its top
            // has left the screen.
            if (keyState[14] == 1 || textIndex == 321 && y < 0) {
                advanceState();
            }
            setClip(graphics, 0, 0, 176, 208);
            drawBackground();
            drawSoftKey(1, false);
            drawBar(0, 23, 176);
            drawBar(0, 168, 176);
            setClip(graphics, 0, 40, 176, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 40, 176, 128);
            byte[] text = texts[textIndex];
            int lineStart = 0;
            while (y < 168) {
                int lineEnd;
                // Scans to the next newline or the end of the text; the bytes in between become
                // the range drawText shows.
                for (lineEnd = lineStart; lineEnd < text.length && text[lineEnd] != 10; lineEnd++) {}
                Sprite.textStart = lineStart;
                Sprite.textEnd = lineEnd;
                font.drawText(graphics, text, 88, y, 17);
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
            // Resets the range so later drawText calls are not limited to the last credit line.
            Sprite.textStart = -1;
            Sprite.textEnd = -1;
            setClip(graphics, 0, 0, 176, 208);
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
            if (keyState[14] == 1) {
                setState(11);
            }
            if (keyState[3] == 1) {
                playSound(1, 0, 1);
                cursor--;
                if (cursor < 0) {
                    cursor += 11;
                }
                cycle3 = 0;
                cycle4 = 0;
                cycle8 = 0;
            }
            if (keyState[4] == 1) {
                playSound(1, 0, 1);
                cursor++;
                if (cursor >= 11) {
                    cursor -= 11;
                }
                cycle3 = 0;
                cycle4 = 0;
                cycle8 = 0;
            }
            if (keyState[2] == 1) {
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
            if (keyState[1] == 1) {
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
            drawBackground();
            updateArrowBounce(elapsed);
            drawArrow(20, 11, 2);
            drawArrow(156, 11, 3);
            drawBar(0, 25, 176);
            graphics.setColor(2560777);
            graphics.fillRect(0, 39, 176, 169);
            switch (cursor) {
                case 0:
                    {
                        titleFont.drawText(graphics, texts[249], 88, 13, 3);
                        int y = 70;
                        for (int textIndex = 250; textIndex <= 252; textIndex++) {
                            // Each paragraph starts below the previous one by drawWrapped's
                            // returned value plus 10.
                            y += font.drawWrapped(graphics, texts[textIndex], 88, y, 166, 17) + 10;
                        }
                        break;
                    }
                case 1:
                    {
                        Sprite figure = sprites[6];
                        titleFont.drawText(graphics, texts[253], 88, 13, 3);
                        int unusedY = 0;
                        figure.getBounds(bounds, 0, 0, 0, 0);
                        figure.drawFrame(graphics, 0, 88, 98 + (bounds[3] - bounds[1] >> 1) - 7, 0);
                        drawCompassSprites(88, 91);
                        sprites[28].drawFrame(graphics, 71, 88, 173, 0);
                        font.drawText(graphics, texts[254], 88, 193, 17);
                        break;
                    }
                case 2:
                    {
                        Sprite figure = sprites[6];
                        titleFont.drawText(graphics, texts[253], 88, 13, 3);
                        int unusedY = 0;
                        figure.getBounds(bounds, 0, 0, 0, 0);
                        figure.drawFrame(graphics, 0, 88, 98 + (bounds[3] - bounds[1] >> 1) + 0, 0);
                        drawDiagonalSprites(88, 98);
                        sprites[28].drawFrame(graphics, 71, 88, 173, 0);
                        font.drawText(graphics, texts[255], 88, 193, 17);
                        break;
                    }
                case 3:
                    {
                        titleFont.drawText(graphics, texts[256], 88, 13, 3);
                        font.drawWrapped(graphics, texts[257], 88, 40, 156, 17);
                        sprites[14].getBounds(bounds, 67, 0, 0, 0);
                        // Three quarters of half the frame height. A 40-pixel frame gives 15,
                        // putting the frame and cursor at y 137 and the balloon's reference top at
                        // 107.
                        int halfHeight = (bounds[3] - bounds[1] >> 1) * 3 / 4;
                        sprites[14].drawFrame(graphics, 67, 88, 122 + halfHeight + 0, 0);
                        drawIconBubble(88, 122 + halfHeight, 3);
                        int top = 122 - halfHeight;
                        byte[] text = texts[259];
                        fonts[3].measureText(text, 0, text.length);
                        int boxWidth = Sprite.textWidth + 10;
                        int boxHeight = Sprite.textHeight + 20;
                        // (176 - boxWidth) >> 1 centers the balloon horizontally; a 60-pixel box
                        // starts at x 58.
                        drawBubble(0, 176 - boxWidth >> 1, top - boxHeight + 0, boxWidth, boxHeight - 14, 88);
                        fonts[3].drawText(graphics, text, 88, top - (boxHeight >> 1) - 8 + 0, 3);
                        font.drawWrapped(graphics, texts[258], 88, 152, 150, 17);
                        break;
                    }
                case 4:
                    titleFont.drawText(graphics, texts[260], 88, 13, 3);
                    graphics.setColor(16316416);
                    drawArrow(88, 49, 0);
                    drawArrow(88, 193, 1);
                    if (cycle3 == 0) {
                        sprites[60].drawFrame(graphics, 4, 10, 121, 0);
                        font.drawWrapped(graphics, texts[261], 98, 121, 146, 3);
                    }
                    if (cycle3 == 1) {
                        // Alternates frames 4 and 6 every 1024 clock units.
                        sprites[60].drawFrame(graphics, (gameTime & 0x7ffL) < 1024L ? 4 : 6, 10, 121, 0);
                        font.drawWrapped(graphics, texts[262], 98, 121, 126, 3);
                    }
                    if (cycle3 == 2) {
                        sprites[60].drawFrame(graphics, 5, 10, 121, 0);
                        font.drawWrapped(graphics, texts[263], 98, 121, 126, 3);
                    }
                    break;
                case 5:
                    titleFont.drawText(graphics, texts[264], 88, 13, 3);
                    graphics.setColor(16316416);
                    drawArrow(88, 49, 0);
                    drawArrow(88, 193, 1);
                    if (cycle4 == 0) {
                        sprites[60].getBounds(bounds, 0, 0, 0, 0);
                        int height = bounds[3] - bounds[1];
                        // Subtracting bounds[1] and half the height centers the frame on y 121
                        // whatever its origin. Bounds 0 to 30 draw it at 106, so it spans 106 to
                        // 136.
                        sprites[60].drawFrame(graphics, 0, 15, 121 - bounds[1] - (height >> 1), 0);
                        font.drawWrapped(graphics, texts[265], 103, 121, 146, 3);
                    }
                    if (cycle4 == 1) {
                        sprites[60].getBounds(bounds, 1, 0, 0, 0);
                        int height = bounds[3] - bounds[1];
                        sprites[60].drawFrame(graphics, 1, 15, 121 - bounds[1] - (height >> 1), 0);
                        font.drawWrapped(graphics, texts[266], 103, 121, 146, 3);
                    }
                    if (cycle4 == 2) {
                        sprites[60].getBounds(bounds, 2, 0, 0, 0);
                        int height = bounds[3] - bounds[1];
                        sprites[60].drawFrame(graphics, 2, 15, 121 - bounds[1] - (height >> 1), 0);
                        font.drawWrapped(graphics, texts[267], 103, 121, 146, 3);
                    }
                    if (cycle4 == 3) {
                        sprites[60].getBounds(bounds, 3, 0, 0, 0);
                        int height = bounds[3] - bounds[1];
                        sprites[60].drawFrame(graphics, 3, 15, 121 - bounds[1] - (height >> 1), 0);
                        font.drawWrapped(graphics, texts[268], 103, 121, 146, 3);
                    }
                    break;
                case 6:
                    {
                        titleFont.drawText(graphics, texts[269], 88, 13, 3);
                        int y = 64;
                        // Each of the four rows centers its icon on y in the same way and steps 38
                        // pixels down.
                        for (int item = 0; item < 4; item++) {
                            sprites[28].getBounds(bounds, 2 + item, 0, 0, 0);
                            int height = bounds[3] - bounds[1];
                            sprites[28].drawFrame(graphics, 2 + item, 15, y - bounds[1] - (height >> 1), 0);
                            font.drawWrapped(graphics, texts[270 + item], 103, y, 146, 3);
                            y += 38;
                        }
                        break;
                    }
                case 7:
                    {
                        titleFont.drawText(graphics, texts[269], 88, 13, 3);
                        int y = 59;
                        for (int item = 0; item < 4; item++) {
                            sprites[28].getBounds(bounds, 6 + item, 0, 0, 0);
                            int height = bounds[3] - bounds[1];
                            sprites[28].drawFrame(graphics, 6 + item, 15, y - bounds[1] - (height >> 1), 0);
                            font.drawWrapped(graphics, texts[274 + item], 103, y, 146, 3);
                            y += 38;
                        }
                        break;
                    }
                case 8:
                    {
                        titleFont.drawText(graphics, texts[269], 88, 13, 3);
                        int y = 64;
                        for (int item = 0; item < 4; item++) {
                            sprites[28].getBounds(bounds, 10 + item, 0, 0, 0);
                            int height = bounds[3] - bounds[1];
                            sprites[28].drawFrame(graphics, 10 + item, 15, y - bounds[1] - (height >> 1), 0);
                            font.drawWrapped(graphics, texts[278 + item], 103, y, 146, 3);
                            y += 38;
                        }
                        break;
                    }
                case 9:
                    {
                        titleFont.drawText(graphics, texts[282], 88, 13, 3);
                        font.drawWrapped(graphics, texts[283], 88, 44, 172, 17);
                        int unusedX = 0;
                        int unusedY = 0;
                        sprites[28].drawFrame(graphics, 69, 88, 107, 0);
                        fonts[2].drawText(graphics, texts[286], 144, 122, 17);
                        fonts[0].palette = 0;
                        fonts[0].drawText(graphics, texts[285], 58, 123, 17);
                        font.drawWrapped(graphics, texts[284], 88, 150, 172, 17);
                        break;
                    }
                case 10:
                    {
                        titleFont.drawText(graphics, texts[287], 88, 13, 3);
                        int y = 73;
                        for (int textIndex = 288; textIndex <= 289; textIndex++) {
                            y += font.drawWrapped(graphics, texts[textIndex], 88, y, 161, 17) + 15;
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
    private static void aboutPhase(int phase) {
        if (phase == 0) {
            cursor = 0;
            return;
        }
        if (phase == 2) {
            if (keyState[14] == 1) {
                setState(11);
            }
            if (keyState[5] == 1 || keyState[13] == 1) {
                if (cursor == 5) {
                    playSound(2, 0, 1);
                    setState(13);
                } else {
                    cursor++;
                }
            }
            drawBackground();
            drawIntroPage(cursor);
            drawSoftKey(1, false);
            drawSoftKey(2, true);
        }
    }

    /**
     * A negative third value in a stage's data means the stage has no bonus. Otherwise the bonus
     * stays available until briefingSeen is set.
     */
    private static boolean shouldShowPrompt() {
        if (levelDefs[worldIndex][levelIndex][2] >= 0 && !briefingSeen) {
            return true;
        }
        return false;
    }

    // Screen handlers take a phase: 0 initialises the screen, 2 updates and draws it.
    private static void levelIntroScreen(int phase) {
        if (phase == 0) {
            mascot.anim = sprites[backgroundSpriteIndex()];
            mascot.setAnim(6, -1);
            // The cursor starts on the second entry except in the first two levels of world 0.
            if (levelIndex != 0 && levelIndex != 1 || worldIndex != 0) {
                cursor = 1;
            } else {
                cursor = 0;
            }
            // Starts one level back, clamped at 0; level 3 gives 2.
            subCursor = max(0, levelIndex - 1);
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
            if (hasSave && previousState != 12) {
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
            mascotTimer = randomRange(20480, 32768);
            return;
        }
        if (phase == 2) {
            Sprite font = fonts[0];
            updateArrowBounce(elapsed);
            // The level's stored score is passed only when level select is on; otherwise -1.
            drawScene(21, subState, introLine, levelDefs[worldIndex][levelIndex][2], hasSave ? (int) bestTimes[worldIndex][levelIndex] : -1);
            // Image 44 is loaded once, on first draw, and kept.
            if (images[44] == null) {
                openPack("image");
                loadImage(44);
                closePack();
            }
            imageHeight(44);
            int unusedOffset = 0;
            if (subState == 1) {
                // Blinking "press a key" prompt
                if ((gameTime & 0xfffL) < 2048L) {
                    font.palette = 0;
                    font.drawText(graphics, texts[26], 88, promptY, 3);
                }
                drawSoftKey(2, true);
                if (keyState[13] == 1 || keyState[5] == 1) {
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
                if (keyState[13] == 1) {
                    finished = true;
                }
                introTimer -= elapsed;
                if (introTimer <= 0) {
                    introLine++;
                    // Each intro line stays for 2048 of the same time units as elapsed before
                    // the next appears.
                    introTimer = 2048;
                    // Half the table length is the number of lines; with 6 entries, the intro ends
                    // once introLine reaches 4.
                    if (introLine > levelPaths[worldIndex - 1].length >> 1) {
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
                // The first two levels of world 0 pass 1 to handleSelection, all others 2; the very first
                // level always goes to state 28, whatever was picked.
                if ((nextState = handleSelection(firstLevel || (levelIndex == 1 && worldIndex == 0) ? 1 : 2)) >= 0) {
                    if (firstLevel) {
                        setState(28);
                    } else {
                        setState(nextState);
                    }
                }
                // The first start-menu entry is rewritten every frame with the current level's
                // name text, so it follows level changes made in the selection sub-states.
                startMenuItems[0][0] = levelDefs[worldIndex][levelIndex][0];
                drawList(viewTop + (220 - viewTop) / 2 + 14 - 8, 2);
                drawSoftKey(1, false);
                drawSoftKey(2, true);
                // Back returns to level selection when level select is on, otherwise to state 11.
                if (keyState[14] == 1) {
                    if (hasSave) {
                        subState = 4;
                        return;
                    }
                    setState(11);
                    return;
                }
            } else if (subState == 3) {
                // World selection
                if (keyState[3] == 1) {
                    playSound(1, 0, 1);
                    worldIndex--;
                    if (worldIndex < 0) {
                        worldIndex = levelTable.length - 1;
                    }
                    // Worlds may hold different numbers of levels, so the level resets to 0 on
                    // every world change.
                    levelIndex = 0;
                }
                if (keyState[4] == 1) {
                    playSound(1, 0, 1);
                    worldIndex++;
                    if (worldIndex >= levelTable.length) {
                        worldIndex = 0;
                    }
                    levelIndex = 0;
                }
                int offsetX = 0;
                int offsetY = 0;
                font.palette = 0;
                font.drawText(graphics, texts[18], 88, 170, 3);
                font.drawText(graphics, texts[levelHeaders[worldIndex][0]], 88, 190, 3);
                // Sprite.textWidth is the width of the world name drawn just above, placing each arrow 10
                // pixels beyond its edge.
                drawArrow(88 - (Sprite.textWidth >> 1) - 10, 188, 3);
                drawArrow(88 + (Sprite.textWidth >> 1) + 10, 188, 2);
                if (keyState[5] == 1 || keyState[13] == 1) {
                    playSound(2, 0, 1);
                    subState = 4;
                }
                drawSoftKey(1, false);
                drawSoftKey(2, true);
                if (keyState[14] == 1) {
                    setState(11);
                    return;
                }
            } else if (subState == 4) {
                // Level selection within the chosen world
                if (keyState[3] == 1) {
                    playSound(1, 0, 1);
                    levelIndex--;
                    if (levelIndex < 0) {
                        levelIndex = levelDefs[worldIndex].length - 1;
                    }
                }
                if (keyState[4] == 1) {
                    playSound(1, 0, 1);
                    levelIndex++;
                    if (levelIndex >= levelDefs[worldIndex].length) {
                        levelIndex = 0;
                    }
                }
                if (keyState[5] == 1 || keyState[13] == 1) {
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
                drawArrow(88 - (Sprite.textWidth >> 1) - 5, 189, 3);
                drawArrow(88 + (Sprite.textWidth >> 1) + 5, 189, 2);
                drawSoftKey(1, false);
                drawSoftKey(2, true);
                // Back from level selection returns to world selection, not out of the screen.
                if (keyState[14] == 1) {
                    subState = 3;
                }
            }
        }
    }

    private static void worldSelectScreen(int phase) {
        if (phase == 0) {
            menuItems = levelHeaders;
            cursor = worldIndex;
            return;
        }
        if (phase == 2) {
            int selected = pollMenuSelection();
            drawBackground();
            updateArrowBounce(elapsed);
            drawHelp();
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
            if (keyState[14] == 1) {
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
            updateArrowBounce(elapsed);
            drawHelp();
            drawSoftKey(1, false);
            drawSoftKey(2, true);
            if (selected >= 0) {
                levelIndex = cursor;
                setState(14);
            }
            if (keyState[14] == 1) {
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
        arrowOffset = abs(angle) * 10 >> 12;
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
            updateArrowBounce(elapsed);
            if (keyState[3] == 1) {
                playSound(1, 0, 1);
                cursor--;
                if (cursor < 0) {
                    // Seven category tabs, wrapping at both ends; the slot cursor resets on each
                    // change.
                    cursor = 6;
                }
                subCursor = 0;
            }
            if (keyState[4] == 1) {
                playSound(1, 0, 1);
                cursor++;
                if (cursor == 7) {
                    cursor = 0;
                }
                subCursor = 0;
            }
            if (keyState[1] == 1) {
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
            if (keyState[2] == 1) {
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
            if (keyState[14] == 1) {
                setState(13);
                // Leaving the shop saves the purchases made.
                accessRecordStore(true);
            }
            int selectedItem = categoryItems[cursor][subCursor];
            if ((keyState[5] == 1 || keyState[13] == 1) && selectedItem >= 0) {
                int cost = itemDefs[world][selectedItem][3];
                boolean notAvailable;
                // A purchase needs the item offered in this level, enough points and a level below
                // its maximum in def[4].
                if (!(notAvailable = notAvailableInLevel(selectedItem)) && totalMoney >= cost && upgradeLevels[world][selectedItem] < itemDefs[world][selectedItem][4]) {
                    playSound(2, 0, 1);
                    upgradeLevels[world][selectedItem]++;
                    totalMoney -= cost;
                    itemIsNew[selectedItem] = false;
                    refreshCategoryNewFlags();
                } else if (unlocks[1] && !notAvailable && upgradeLevels[world][selectedItem] >= itemDefs[world][selectedItem][4]) {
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
                if (!(notAvailable = notAvailableInLevel(selectedItem)) && totalMoney >= cost && upgradeLevels[world][selectedItem] < itemDefs[world][selectedItem][4]) {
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
            drawNumber(2, 0, totalMoney, 171, 35, 10, 36);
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
                    drawBlinkMarker(tabX + 1 + 11, 47);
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
                        font.drawTextLine(graphics, texts[149], 142, 147, 3);
                    } else if (remaining > 0) {
                        font.palette = 0;
                        if (itemDefs[world][item][4] > 1) {
                            // The number goes into Sprite's shared buffer; the position one before
                            // the old textEnd is then overwritten with the first byte of
                            // texts[39].
                            Sprite.formatNumber(remaining);
                            Sprite.textStart--;
                            Sprite.textBuffer[Sprite.textStart] = texts[39][0];
                            int width = imageWidth(image);
                            int height = imageHeight(image);
                            font.drawText(graphics, Sprite.textBuffer, 142 + (width >> 1), 94 + (height >> 1), 40);
                            // Both markers go back to -1 so later text draws do not pick up this
                            // buffer.
                            Sprite.textStart = -1;
                            Sprite.textEnd = -1;
                        }
                        font.drawText(graphics, texts[150], 142, 138, 3);
                        // The cost turns to palette 1 when there are too few points.
                        drawNumber(2, totalMoney < itemDefs[world][item][3] ? 1 : 0, itemDefs[world][item][3], 142, 156, 3, 36);
                    } else {
                        int offsetX = 0;
                        int offsetY = 0;
                        font.drawText(graphics, texts[148], 142, 147, 3);
                    }
                    font.palette = 0;
                    font.drawWrapped(graphics, texts[itemDefs[world][item][1]], 88, 176, 166, 17);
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
                    // Sprite.textWidth comes from the name just drawn, so the arrows below hug that text;
                    // it must be read before anything else is drawn.
                    int textWidth = Sprite.textWidth;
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
                            drawBlinkMarker(92, 84 + slot * 18 + 1);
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
        int[] available = pathLinks[worldIndex][levelIndex];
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
            int[] available = pathLinks[world][earlierLevel];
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
            updateArrowBounce(elapsed);
            fonts[0].drawText(graphics, texts[246], 88, 10, 17);
            drawHelp();
            drawSoftKey(2, true);
            drawSoftKey(1, false);
            // Back and a selection in the same frame both set a state; the selection's state is
            // set last.
            if (keyState[14] == 1) {
                setState(13);
            }
            switch (selected) {
                case 0:
                    tutorialActive = true;
                    setState(55);
                    return;
                case 1:
                    {
                        // The second choice moves to level 1 and saves before returning to state
                        // 13.
                        levelIndex = 1;
                        accessRecordStore(true);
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
            initParticles(0, 176, 0, 208);
            cursor = 10;
            return;
        }
        if (phase == 2) {
            if (keyState[5] == 1 || keyState[13] == 1) {
                // Pages run from 10 to 12; confirming on 12 leaves for state 36 after an ending
                // reached from play, otherwise for state 11.
                if (cursor == 12) {
                    playSound(2, 0, 1);
                    if (promoAvailable) {
                        changeState(25, 36);
                    } else {
                        changeState(25, 11);
                    }
                } else {
                    cursor++;
                }
            }
            drawBackground();
            drawIntroPage(cursor);
            updateParticles(elapsed);
            drawParticles();
            drawSoftKey(2, true);
        }
    }

    private static void titleScreen(int phase) {
        if (phase == 0) {
            mascot.anim = sprites[backgroundSpriteIndex()];
            mascot.setAnim(6, -1);
            return;
        }
        if (phase == 2) {
            Sprite font = fonts[0];
            if (keyState[5] == 1 || keyState[13] == 1) {
                setState(38);
            }
            drawScene(-1, 1, 0, 322, -1);
            if ((gameTime & 0xfffL) < 2048L) {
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
            updateArrowBounce(elapsed);
            drawBackground();
            fonts[0].drawText(graphics, texts[29], 88, 16, 3);
            drawBar(0, 33, 176);
            graphics.setColor(2560777);
            graphics.fillRect(0, 50, 176, 98);
            drawBar(0, 148, 176);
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
            if (keyState[3] == 1 || keyState[4] == 1) {
                if (selectedOption == 0) {
                    selectedOption = 1;
                } else {
                    selectedOption = 0;
                }
            }
            if (keyState[14] == 1) {
                setState(11);
                accessRecordStore(true);
            }
            // Both back and confirm save before the state change takes effect.
            if (keyState[13] == 1 || keyState[5] == 1) {
                setState(22);
                accessRecordStore(true);
            }
        }
    }

    private static void clearMenu() {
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

    private static void addMenuItem(int step) {
        // There is no bounds check here. Callers must keep the step count within the length of
        // loadSteps.
        loadSteps[loadStepCount] = step;
        loadStepCount++;
    }

    // Runs one queued loading step per call; returns true once every step has been done.
    private static boolean updateMenu() {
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
                if (state != 1) {
                    Thread.sleep(100L);
                }
            } catch (Exception e) {
                System.out.println(e.toString() + " at step: " + loadIndex);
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

    private static void drawMenu() {
        // Progress is in 12-bit fixed point, where 4096 means done. For example, loadIndex 3 of 7
        // steps gives 3*4096/8 = 1536, and with 9 anim frames it shows frame 1536*8>>12 = 3.
        int progress = (loadIndex << 12) / (loadStepCount + 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        Sprite font;
        (font = fonts[0]).palette = 0;
        font.drawText(graphics, loadingTexts[0], 88, 158, 3);
        int animFrames = loadingAnim.anim.getAnimFrameCount(0);
        loadingAnim.anim.drawAnim(graphics, 0, progress * (animFrames - 1) >> 12, 88, 104, 0);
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
                initMath(-1, 2);
                loadFont(0, 3);
                loadFont(1, 4);
                loadFont(2, 5);
                loadFont(3, 6);
                loadTexts(7, 0, 1);
                // The loading texts are kept as their own array before texts is released and
                // reloaded from entry 9.
                loadingTexts = texts;
                freeTextEntries();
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
                    backgroundImage = Image.createImage(484, 209);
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
                loadingAnim = new Sprite2();
                loadingAnim.anim = sprites[4];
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
                itemDefs = new int[levelTable.length][][];
                levelDefs = new int[levelTable.length][][];
                pathNodes = new int[levelTable.length][][];
                pathLinks = new int[levelTable.length][][];
                openPack("level");
                for (int level = 0; level < levelTable.length; level++) {
                    seekEntry(levelTable[level][0]);
                    // Header fields are read in file order, and that order puts field 2 before
                    // field 1 in the array.
                    levelHeaders[level][0] = readInt();
                    levelHeaders[level][2] = readUnsigned();
                    levelHeaders[level][1] = readUnsigned();
                    levelHeaders[level][3] = readUnsigned();
                    levelHeaders[level][4] = readUnsigned();
                    int listCount = readUnsigned();
                    levelLists[level] = new int[listCount];
                    for (int i = 0; i < listCount; i++) {
                        levelLists[level][i] = readUnsigned();
                    }
                    int objectCount = readUnsigned();
                    itemDefs[level] = new int[objectCount][9];
                    for (int i = 0; i < objectCount; i++) {
                        itemDefs[level][i][0] = readInt();
                        itemDefs[level][i][1] = readInt();
                        itemDefs[level][i][2] = readSignedWord();
                        itemDefs[level][i][3] = readInt();
                        itemDefs[level][i][4] = readUnsigned();
                        int imageId = readSignedWord();
                        itemDefs[level][i][5] = imageId;
                        // Only image ids within the image table mark an image as needed. Other ids
                        // are still stored in the object.
                        if (imageId >= 0 && imageId < imagesNeeded.length) {
                            imagesNeeded[imageId] = true;
                        }
                        int objectType = readUnsigned();
                        itemDefs[level][i][6] = objectType;
                        switch (objectType) {
                            case 0:
                                itemDefs[level][i][7] = readUnsigned();
                                itemDefs[level][i][8] = readSignedWord();
                                break;
                            case 1:
                                itemDefs[level][i][7] = readUnsigned();
                                break;
                            case 2:
                                // Converts a whole number to 12-bit fixed point. For example, 3
                                // becomes 3000<<12 = 12288000, divided by 1000 gives 12288, which
                                // is 3<<12.
                                itemDefs[level][i][7] = (readUnsigned() * 1000 << 12) / 1000;
                                break;
                            case 3:
                                itemDefs[level][i][7] = (readUnsigned() * 1000 << 12) / 1000;
                                break;
                            default:
                                break;
                        }
                    }
                    int pathTotal = readUnsigned();
                    levelDefs[level] = new int[pathTotal][5];
                    pathNodes[level] = new int[pathTotal][];
                    pathLinks[level] = new int[pathTotal][];
                    for (int i = 0; i < pathTotal; i++) {
                        // Path fields are also read in file order, which fills slots 0, 2, 3, 1
                        // and then 4.
                        levelDefs[level][i][0] = readInt();
                        levelDefs[level][i][2] = readSigned();
                        levelDefs[level][i][3] = readUnsigned();
                        levelDefs[level][i][1] = readUnsigned();
                        levelDefs[level][i][4] = readSignedWord();
                        int nodeCount = readUnsigned();
                        pathNodes[level][i] = new int[nodeCount];
                        for (int k = 0; k < nodeCount; k++) {
                            pathNodes[level][i][k] = readUnsigned();
                        }
                        int linkCount = readUnsigned();
                        pathLinks[level][i] = new int[linkCount];
                        for (int k = 0; k < linkCount; k++) {
                            pathLinks[level][i][k] = readUnsigned();
                        }
                    }
                }
                closePack();
                return;
            case 14:
                {
                    categoryItems = new int[7][5];
                    categoryLocked = new boolean[7];
                    itemIsNew = new boolean[10];
                    categoryHasNew = new boolean[7];
                    playSound(0, 1);
                    hasNewItems = false;
                    // Writes the current settings back, creating the record if none exists yet.
                    accessRecordStore(true);
                    tutorialActive = false;
                    String version;
                    if ((version = GloftPUBM.midlet.getAppProperty("MIDlet-Version")) == null
                            || version.length() == 0) {
                        version = "0.0.0";
                    }
                    // The version text is right-aligned into the end of text entry 293.
                    byte[] bytes;
                    // Text entry 293 must be at least as long as the version string, or the copy
                    // throws and the step fails.
                    System.arraycopy(bytes = version.getBytes(), 0, texts[293], texts[293].length - bytes.length,
                            bytes.length);
                    mascot = new Sprite2();
                    mascot.flip = 1;
                    createParticles();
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
                    if (tutorialActive) {
                        tutorialStep = 0;
                        popupTimer = 0;
                    }
                    createParticles();
                    return;
                }
            case 21:
                System.gc();
                openPack("image");
                return;
            case 22:
                playerSpriteId = backgroundSpriteIndex();
                requestSprite(playerSpriteId, -1);
                // With more than one opponent every palette of sprite 26 is needed; a single
                // opponent uses only palette 0.
                if (typeTwoActors.length > 1) {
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
                if (bonusDuration > 0) {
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
                renderStaticLayer();
                return;
            case 24:
                openPack("level");
                levelResource = loadLevelHeader(levelEntry);
                loadLevel(stageBackground, availability);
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
                promoSprite = new Sprite();
                // Reads entry 0 of the "igp" pack, which must already be open from step 38. Step
                // 37 closes it.
                promoSprite.load(readPackEntry(0), 0, 0, -1);
                for (int palette = 0; palette < promoSprite.paletteCount; palette++) {
                    promoSprite.buildCache(palette, 0, -1, -1);
                }
                promoSprite.finishCache();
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
                allocBuffers();
                return;
            case 41:
                updateActorBounds();
                linkActors();
                // Entities are created first because each entity's values[7] names the sprite
                // whose data is released here.
                sprites[playerSpriteId].releaseData();
                sprites[26].releaseData();
                for (int i = 0; i < propActors.length; i++) {
                    sprites[propActors[i].data[7]].releaseData();
                }
                player = new Actor(0, 12, 3);
                player.sprites[0].anim = sprites[playerSpriteId];
                player.sprites[1].anim = sprites[27];
                // Anims 1 and 2 are attached to the player's main anim.
                player.sprites[1].parent = player.sprites[0];
                player.sprites[2].parent = player.sprites[0];
                if (bonusDuration > 0) {
                    timerActor = new Actor(8, 3, 1);
                    timerActor.data[1] = bonusDuration;
                    timerActor.sprites[0].anim = sprites[24];
                    return;
                }
                break;
            case 42:
                resetLevel();
                resetHud();
                buildEdgeGrid();
                arrivalsEnabled = false;
                // arrivalsEnabled is cleared after the level, HUD and input are reset.
                return;
            case 43:
                loadUnitDefs(levelResource);
                System.gc();
                loadPropDefs(56);
                System.gc();
                availability = null;
                closePack();
                // Level resources and availability are dropped before the pack closes, so they can be
                // reclaimed.
                System.gc();
                return;
            case 44:
                renderBackground();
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
                record[1] = (byte) worldIndex;
                record[2] = (byte) levelIndex;
                record[3] = (byte) (hasSave ? 1 : 0);
                record[4] = (byte) selectedOption;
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
                System.arraycopy(hintShown, 0, record, 14, 20);
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(upgradeLevels[i], 0, record, 34 + i * 10, 10);
                }
                for (int i = 0; i < 10; i++) {
                    for (int k = 0; k < 10; k++) {
                        record[134 + i * 10 + k] = (byte) (newItemFlags[i][k] ? 1 : 0);
                    }
                }
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(bestTimes[i], 0, record, 234 + i * 10, 10);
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
                worldIndex = record[1];
                levelIndex = record[2];
                hasSave = record[3] == 1;
                selectedOption = record[4];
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
                // hintShown, upgradeLevels and bestTimes must already be allocated with at
                // least the copied lengths.
                System.arraycopy(record, 14, hintShown, 0, 20);
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(record, 34 + i * 10, upgradeLevels[i], 0, 10);
                }
                for (int i = 0; i < 10; i++) {
                    for (int k = 0; k < 10; k++) {
                        newItemFlags[i][k] = record[134 + i * 10 + k] == 1;
                    }
                }
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(record, 234 + i * 10, bestTimes[i], 0, 10);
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
        channelEnabled = new boolean[2];
        soundState = 0;
        volume = 100;
        loadedSound = -1;
        currentChannel = -1;
        for (int i = 0; i < 2; i++) {
            channelEnabled[i] = true;
        }
        soundCount = count;
        // Sound ids must stay below count, because each id indexes soundData directly.
        soundData = new byte[soundCount][];
        // The type and flag tables are read from whichever pack is open, which is "misc" in step
        // 0.
        soundTypes = readPackEntry(typesEntry);
        soundPriority = readPackEntry(flagsEntry);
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
        // Once prepareSound fails, soundBroken stays set and no later sound is played.
        if (soundBroken) {
            return;
        }
        releaseChannel(currentChannel);
        // loadedSound and soundState change only when a player was actually prepared.
        if (prepareSound(soundId, loops)) {
            loadedSound = soundId;
            soundState = 1;
        }
    }

    // On any failure the sound system is switched off for good.
    private static final boolean prepareSound(int soundId, int loops) {
        try {
            musicPlayer = null;
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), getSoundMimeType(soundId));
            if (musicPlayer == null) {
                return false;
            }
            // Realizing and prefetching here gets the player's resources before it is started.
            musicPlayer.realize();
            musicPlayer.prefetch();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (musicPlayer != null) {
                    musicPlayer.close();
                }
            } catch (Exception closeError) {}
            // The sound state is cleared so that no stale id or player is used afterwards.
            soundState = 0;
            loadedSound = -1;
            currentChannel = -1;
            musicPlayer = null;
            soundBroken = true;
            return false;
        }
    }

    // A sound of higher priority or a busier channel keeps playing; a disabled channel counts as success.
    static final boolean playSound(int sound, int channel, int loops) {
        if (sound < 0) {
            return false;
        }
        // Channel and priority checks apply only while channel 0 or 1 is actually playing.
        if (loadedSound >= 0 && (isChannelPlaying(1) || isChannelPlaying(0))) {
            // A request on a lower channel number never interrupts a sound on a higher one.
            if (currentChannel > channel) {
                return false;
            }
            // A larger priority value loses to the playing sound, so an equal or smaller value
            // replaces it.
            if (soundPriority[sound] > soundPriority[loadedSound]) {
                return false;
            }
        }
        if (soundBroken) {
            return false;
        }
        // A disabled channel reports success without loading anything, so callers behave as if the
        // sound played.
        if (!channelEnabled[channel]) {
            return true;
        }
        playSound(sound, channel);
        // loadSound can leave no player, for example after an earlier failure.
        if (musicPlayer == null) {
            return false;
        }
        try {
            musicPlayer.setLoopCount(loops);
            ((VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")).setLevel(volume * 100 / 100);
            musicPlayer.start();
        } catch (Exception e) {
            return false;
        }
        currentChannel = channel;
        // State 2 is the only state isChannelPlaying accepts, and it is set only after start
        // succeeded.
        soundState = 2;
        return true;
    }

    private static void pauseIfPlaying(int channel) {
        if (soundBroken) {
            return;
        }
        if (musicPlayer == null) {
            return;
        }
        if (isChannelPlaying(channel)) {
            // Pausing does not record resumeSound, so resumeChannel will not restart a paused
            // sound.
            soundState = 1;
            stopChannel(channel);
        }
    }

    // On failure the player is dropped and sound is turned off for good.
    private static final boolean stopChannel(int channel) {
        // Only the channel that owns the player may stop it.
        if (channel != currentChannel) {
            return false;
        }
        try {
            musicPlayer.stop();
            return true;
        } catch (Exception e) {
            // Any stop failure disables sound for the rest of the run. Every later sound call then
            // returns early.
            musicPlayer.close();
            musicPlayer = null;
            soundState = 0;
            loadedSound = -1;
            soundBroken = true;
            currentChannel = -1;
            System.gc();
            return false;
        }
    }

    private static void suspendChannel(int channel) {
        if (soundBroken) {
            return;
        }
        // Channel 0 is never suspended, which is why resumeSounds only resumes channel 1.
        if (channel == 0) {
            return;
        }
        if (musicPlayer == null) {
            return;
        }
        if (channelEnabled[channel] && !isChannelPlaying(channel)) {
            return;
        }
        // Only an enabled channel that owns the player is stopped. Its sound is remembered for
        // resumeChannel, and state 3 marks it as suspended.
        if (channelEnabled[channel] && channel == currentChannel) {
            stopChannel(channel);
            resumeSound = loadedSound;
            soundState = 3;
        }
    }

    private static void resumeChannel(int channel) {
        if (soundBroken) {
            return;
        }
        if (channel == 0) {
            return;
        }
        // A negative resumeSound means nothing was suspended.
        if (resumeSound < 0) {
            resumeSound = -1;
            return;
        }
        // With volume 0 the pending resume is dropped rather than started silently.
        if (volume == 0) {
            resumeSound = -1;
            return;
        }
        // Another sound may have been loaded since the suspend, so the remembered one is reloaded
        // on the current channel.
        if (resumeSound != loadedSound) {
            playSound(resumeSound, currentChannel);
        }
        if (musicPlayer == null) {
            resumeSound = -1;
            return;
        }
        ((VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")).setLevel(volume * 100 / 100);
        if (!channelEnabled[channel]) {
            resumeSound = -1;
            return;
        }
        try {
            musicPlayer.start();
            soundState = 2;
            currentChannel = channel;
            resumeSound = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static boolean isChannelPlaying(int channel) {
        if (soundBroken) {
            return false;
        }
        if (musicPlayer == null) {
            return false;
        }
        if (soundState != 2) {
            return false;
        }
        if (channel != currentChannel) {
            return false;
        }
        // 400 is Player.STARTED
        if (musicPlayer.getState() == 400) {
            return true;
        }
        return false;
    }

    private static void releaseChannel(int channel) {
        if (soundBroken) {
            return;
        }
        if (channel != currentChannel) {
            return;
        }
        // The state is cleared first, so the channel no longer counts as playing even if stopping
        // fails.
        soundState = 0;
        // The player is released only when stop succeeded. A failed stop has already closed it and
        // turned sound off.
        if (musicPlayer != null && stopChannel(channel)) {
            try {
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception e) {}
            loadedSound = -1;
            System.gc();
        }
    }

    private static void suspendSounds() {
        for (int channel = 0; channel < 2; channel++) {
            suspendChannel(channel);
        }
    }

    /**
     * Channel 0 is never suspended, so only channel 1 needs resuming.
     */
    private static void resumeSounds() {
        resumeChannel(1);
    }

    private static void releaseSounds() {
        for (int channel = 0; channel < 2; channel++) {
            releaseChannel(channel);
        }
        for (int k = 0; k < soundCount; k++) {
            unloadSound(k);
        }
    }

    private static void resetTutorial() {
        tutorialStep = 0;
        popupTimer = 0;
        tutorialTimer = 0;
    }

    // Opens the popup of the current tutorial step once its condition holds.
    static final void advanceSequence(int step) {
        if (!tutorialActive) {
            return;
        }
        // A popup opens only for the step the caller reports, and only while no popup countdown is
        // pending.
        if (step == tutorialStep && popupTimer <= 0) {
            int show = 1;
            int pages = 1;
            int textId = -1;
            switch (tutorialStep) {
                case 0:
                    // Step 0 shows nothing and moves straight on to step 1.
                    tutorialTimer = 16384;
                    show = 0;
                    advanceTutorial();
                    break;
                case 1:
                    if (stepTimer > 0) {
                        stepTimer -= elapsed;
                    }
                    // Step 1 waits until the 20480 set in advanceTutorial runs out or
                    // hero.position passes 73728.
                    show = stepTimer > 0 && player.x <= 73728 ? 0 : 1;
                    textId = 566;
                    break;
                case 2:
                    textId = 567;
                    break;
                case 3:
                    textId = 568;
                    break;
                case 4:
                    textId = 569;
                    break;
                case 5:
                    textId = 570;
                    break;
                case 6:
                    textId = 571;
                    break;
                case 7:
                    textId = 572;
                    break;
                case 8:
                    // drawPopupText reads texts[popupTextId + popupPage], so four pages use
                    // texts 573 to 576. That is why step 9 starts at 577.
                    pages = 4;
                    textId = 573;
                    break;
                case 9:
                    textId = 577;
                    break;
                case 10:
                    // Step 10 opens only if all of the first ten units are in state 0. units must
                    // hold at least ten entries.
                    for (int k = 0; k < 10; k++) {
                        show = show != 0 && units[k].state == 0 ? 1 : 0;
                    }
                    pages = 2;
                    textId = 591;
                    break;
                default:
                    break;
            }
            if (show != 0) {
                popupTextId = textId;
                // This short delay runs out in updateTutorial, which then starts the slide-in and
                // switches to state 58.
                popupTimer = 4;
                popupPhase = 0;
                popupPage = 0;
                popupPageCount = pages;
            }
        }
    }

    private static void advanceTutorial() {
        tutorialStep++;
        switch (tutorialStep) {
            case 1:
                stepTimer = 20480;
                break;
            default:
                break;
        }
    }

    private static void queueTutorialEvent(int kind) {
        if (kind == 2) {
            // Only kind 2 does anything. It appends event 5 to the current queue row.
            bestTimes[worldIndex][levelIndex] = 5;
            levelIndex++;
            changeState(10, 13);
        }
    }

    private static void updateTutorial(int elapsed) {
        if (!tutorialActive) {
            return;
        }
        if (tutorialTimer > 0) {
            tutorialTimer -= GameCanvas.elapsed;
        }
        if (popupPhase == 0 && popupTimer > 0) {
            popupTimer -= elapsed;
            if (popupTimer <= 0) {
                // This must match the 2048 divisor in the slide-in of drawTutorialPopup. Note that
                // updateTutorial counts down by elapsed, while the popup counts down by
                // elapsed.
                popupTimer = 2048;
                popupPhase = 1;
                setState(58);
            }
        }
    }

    // Draws markers over whatever the current tutorial step points at.
    private static void drawTutorialHints() {
        if (!tutorialActive) {
            return;
        }
        switch (tutorialStep) {
            case 2:
                if (Actor.highlightIndex == 10) {
                    return;
                }
                for (int k = 0; k < 10; k++) {
                    Actor unit;
                    if ((unit = units[k]).state == 1) {
                        // bounds[0] and bounds[2] are the left and right edges, so the marker sits
                        // at the horizontal centre of the host's top edge.
                        int[] bounds = unitMembers[unit.data[7]].sprites[0].getBounds();
                        drawMarker(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1], hintArrow, -1);
                    }
                }
                break;
            case 3:
                {
                    int found = 0;
                    for (int k = 0; k < 10; k++) {
                        if (units[k].state == 2) {
                            found = 1;
                        }
                    }
                    if (found != 0) {
                        int slot = -1;
                        // findSpot returns -1 when no slot remains. Passing slot + 1 continues
                        // the search after the last match, and the selected slot gets no marker.
                        while ((slot = findSpot(0, slot + 1)) != -1) {
                            if (Actor.selectedIndex != slot) {
                                drawMarker(objectPositions[slot][0] - viewX, objectPositions[slot][1] - cameraY, hintArrow, -1);
                            }
                        }
                    }
                    break;
                }
            case 4:
                for (int k = 0; k < 10; k++) {
                    Actor unit;
                    if ((unit = units[k]).state == 4) {
                        int[] bounds = unitMembers[unit.data[7]].sprites[0].getBounds();
                        drawMarker(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1], hintArrow, -1);
                    }
                }
                break;
            case 6:
                {
                    int slot = -1;
                    while ((slot = findSpot(1, slot + 1)) != -1) {
                        if (typeOneActors[objectData[slot][0]].isVisible() && Actor.selectedIndex != slot) {
                            // Markers for these slots are drawn 10 pixels higher.
                            drawMarker(objectPositions[slot][0] - viewX, objectPositions[slot][1] - cameraY - 10, hintArrow, -1);
                        }
                    }
                    break;
                }
            case 8:
                for (int k = 0; k < 10; k++) {
                    Actor unit;
                    if ((unit = units[k]).state == 7) {
                        int[] bounds = unitMembers[unit.data[7]].sprites[0].getBounds();
                        drawMarker(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1], hintArrow, -1);
                    }
                }
                break;
            case 9:
                {
                    int slot = -1;
                    while ((slot = findSpot(0, slot + 1)) != -1) {
                        int found = 0;
                        int[] values = objectData[slot];
                        for (int k = 0; k < values[0]; k++) {
                            if (values[21] == 1) {
                                found = 1;
                            }
                        }
                        if (found != 0 && Actor.selectedIndex != slot) {
                            drawMarker(objectPositions[slot][0] - viewX, objectPositions[slot][1] - cameraY, hintArrow, -1);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    // Popup phases: 1 slides in, 2 shows pages until a key is pressed, 3 slides out.
    private static void drawTutorialPopup(int kind) {
        if (kind == 2) {
            popupTimer -= elapsed;
            if (popupTimer < 0) {
                popupTimer = 0;
            }
            dirtyFlags |= 0xb;
            paintScene();
            switch (popupPhase) {
                case 1:
                    {
                        int progress;
                        // progress climbs from 0 to 4096 as popupTimer falls from 2048 to 0, so x
                        // slides from -150 to 88. For example, popupTimer 1024 gives progress 2048
                        // and x = (2048*238>>12) - 150 = -31.
                        int x = ((progress = 4096 - (popupTimer << 12) / 2048) * 238 >> 12) - 150;
                        fillPixelBuffer(128 * progress >> 12);
                        drawPopupText(x);
                        if (popupTimer <= 0) {
                            popupPhase = 2;
                            // The last page can only be closed after these 1228 units have run
                            // out. Turning to an earlier page does not wait.
                            popupTimer = 1228;
                            return;
                        }
                        break;
                    }
                case 2:
                    if (keyState[5] == 1 || keyState[13] == 1) {
                        if (popupPage < popupPageCount - 1) {
                            popupPage++;
                        } else if (popupTimer <= 0) {
                            popupPhase = 3;
                            // This must match the divisor 4 used by the slide-out in phase 3.
                            popupTimer = 4;
                        }
                    }
                    fillPixelBuffer(128);
                    drawPopupText(88);
                    drawSoftKey(8, true);
                    return;
                case 3:
                    {
                        // popupTimer starts at 4 here, so progress falls from 4096 to 0. x
                        // therefore moves from 326 - 238 = 88, where phase 2 draws the box, out to
                        // 326, and the fade drops from 128 to 0.
                        int progress = (popupTimer << 12) / 4;
                        int x = 326 - (progress * 238 >> 12);
                        fillPixelBuffer(128 * progress >> 12);
                        drawPopupText(x);
                        if (popupTimer <= 0) {
                            if (tutorialActive) {
                                advanceTutorial();
                                // After step 10 the tutorial leaves for state 57. Earlier steps
                                // and hint popups return to state 50.
                                if (tutorialStep > 10) {
                                    setState(57);
                                    return;
                                }
                                setState(50);
                                return;
                            }
                            setState(50);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static void drawPopupText(int x) {
        Sprite font = fonts[0];
        byte[] text = texts[popupTextId + popupPage];
        int height = font.getTextHeight(text, 150);
        // x arrives as the box centre. The 150-wide box spans x-75 to x+75, and the text is drawn
        // at its centre.
        x -= 75;
        int top = calcYPos(height, false);
        drawHeaderBar(x, top, 150, height);
        font.drawWrapped(graphics, text, x + 75, top + (height >> 1), 150, 3);
    }

    // Four arrows pulsing around a point.
    private static void drawCompassSprites(int x, int y) {
        int cycle;
        // The low 12 bits of gameTime repeat every 4096 units, giving one pulse per cycle. A
        // sine value of 4096 moves each arrow 10 pixels outward.
        int offset = abs((cycle = (int) (gameTime & 0xfffL)) - 2048) * 10 >> 12;
        Sprite sprite;
        (sprite = sprites[28]).drawFrame(graphics, 26, x - 40 - offset, y, 0);
        sprite.drawFrame(graphics, 27, x + 40 + offset, y, 0);
        sprite.drawFrame(graphics, 28, x, y - 40 - offset, 0);
        sprite.drawFrame(graphics, 29, x, y + 40 + offset, 0);
    }

    // Four corner marks pulsing around a point.
    private static void drawDiagonalSprites(int x, int y) {
        int cycle;
        int offset = abs((cycle = (int) (gameTime & 0xfffL)) - 2048) * 10 >> 12;
        Sprite sprite;
        (sprite = sprites[28]).drawFrame(graphics, 30, x - 40 - offset, y - 40 - offset, 0);
        sprite.drawFrame(graphics, 31, x + 40 + offset, y - 40 - offset, 0);
        sprite.drawFrame(graphics, 32, x - 40 - offset, y + 40 + offset, 0);
        sprite.drawFrame(graphics, 33, x + 40 + offset, y + 40 + offset, 0);
    }

    // Shows a one-time hint popup outside the tutorial when its condition holds.
    static void showHint(int hint) {
        // Each hint is shown at most once and never during the tutorial.
        if (!tutorialActive && hintShown[hint] == 0) {
            int show = 1;
            int textId = -1;
            // The page fields are reset first, so cases that set no count show a single page.
            popupPage = 0;
            popupPageCount = 1;
            switch (hint) {
                case 0:
                    show = 0;
                    for (int k = 0; k < 10; k++) {
                        int unitState;
                        if ((unitState = units[k].state) != 0 && unitState != 1 && unitState != 2) {
                            show = 1;
                        }
                    }
                    textId = 593;
                    break;
                case 1:
                    popupPageCount = 3;
                    textId = 579;
                    break;
                case 2:
                    popupPageCount = 2;
                    textId = 582;
                    break;
                case 3:
                    textId = 585;
                    break;
                case 4:
                    popupPageCount = 3;
                    textId = 586;
                    break;
                case 5:
                    textId = 589;
                    break;
                case 6:
                    textId = 594;
                    break;
                case 7:
                    // Hint 7 needs at least two entries of squad that are not negative. Its
                    // text depends on whether a secondary unit is set.
                    if (squadCapacity > 1) {
                        int active = 0;
                        for (int k = 0; k < squadCapacity; k++) {
                            if (squad[k] >= 0) {
                                active++;
                            }
                        }
                        show = active >= 2 ? 1 : 0;
                    } else {
                        show = 0;
                    }
                    if (activeSlot >= 0) {
                        textId = 596;
                        break;
                    }
                    textId = 595;
                    break;
                case 8:
                    {
                        // Hints 8 to 14 compare column 3 of the current unit's type.
                        // squad[selectedIndex] must index a valid unit.
                        int typeIndex = units[squad[selectedIndex]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 23 && type != 22 ? 0 : 1;
                        textId = 597;
                        break;
                    }
                case 9:
                    {
                        int typeIndex = units[squad[selectedIndex]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 10 && type != 11 ? 0 : 1;
                        textId = 598;
                        break;
                    }
                case 10:
                    {
                        int typeIndex = units[squad[selectedIndex]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 19 && type != 20 && type != 21 ? 0 : 1;
                        textId = 599;
                        break;
                    }
                case 11:
                    {
                        int typeIndex = units[squad[selectedIndex]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 12 && type != 13 && type != 14 ? 0 : 1;
                        textId = 600;
                        break;
                    }
                case 12:
                    {
                        int typeIndex = units[squad[selectedIndex]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 8 && type != 9 ? 0 : 1;
                        textId = 601;
                        break;
                    }
                case 13:
                    {
                        int typeIndex = units[squad[selectedIndex]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 17 && type != 18 ? 0 : 1;
                        textId = 602;
                        break;
                    }
                case 14:
                    {
                        int typeIndex = units[squad[selectedIndex]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 15 && type != 16 ? 0 : 1;
                        textId = 603;
                        break;
                    }
                default:
                    break;
            }
            if (show != 0) {
                popupTimer = 2048;
                popupPhase = 1;
                setState(58);
                // A hint is marked only when it actually opens, so a failed condition can fire
                // again later.
                hintShown[hint] = 1;
                popupTextId = textId;
            }
        }
    }

    private static void initPromos() {
        categoryEnabled = new boolean[7];
        promoUrls = new String[7][];
        for (int k = 0; k < 7; k++) {
            promoUrls[k] = new String[promoTextIds[k].length];
        }
        promoText = null;
        newsEnabled = new boolean[5];
        bestSellerEnabled = new boolean[5];
        moreGamesEnabled = new boolean[3];
        readPromoProperties();
        currentPage = 0;
        // This stops at the first enabled category, or at 7 when none is enabled.
        while (currentPage < 7 && !categoryEnabled[currentPage]) {
            currentPage++;
        }
        cursorCol = 0;
    }

    private static void loadIgpImages(int from, int to) {
        // Both bounds are clamped to 0..17 and the end is exclusive, so indices stay within 0..16
        // of the 17-entry array.
        int first = clamp(from, 0, 17);
        int last = clamp(to, 0, 17);
        if (cachedSprites == null) {
            cachedSprites = new Sprite[17];
        }
        for (int k = first; k < last; k++) {
            if (cachedSprites[k] == null) {
                cachedSprites[k] = loadSprite(k);
            }
        }
    }

    private static void freePromos() {
        categoryEnabled = null;
        promoUrls = null;
        cachedSprites = null;
        if (state != 1) {
            images[46] = null;
        }
        promoText = null;
        newsEnabled = null;
        bestSellerEnabled = null;
        moreGamesEnabled = null;
        igpExtraSprite = null;
        promoSprite = null;
        fonts[4] = null;
        fontData[4] = null;
        titleText = null;
        subtitleText = null;
        shadeBuffer = null;
        System.gc();
        // An interrupted pause is ignored.
        try {
            Thread.sleep(10L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Reads the promotion entries from the application properties.
    private static void readPromoProperties() {
        String categoryUrl = null;
        for (int k = 0; k < 7; k++) {
            categoryEnabled[k] = false;
        }
        String textValue;
        if ((textValue = getProperty("URL-PT")) != null) {
            int newline;
            // Only the first literal backslash-n pair becomes a real newline. For example, a\nb\nc
            // yields a, newline, then b\nc.
            if ((newline = textValue.indexOf("\\n")) != -1) {
                textValue = textValue.substring(0, newline) + "\n" + textValue.substring(newline + 2);
            }
            promoText = textValue.getBytes();
        }
        String templateUrl = getProperty("URL-TEMPLATE-GAME");
        String operatorUrl;
        if ((operatorUrl = getProperty("URL-OPERATOR")) != null) {
            // categoryUrl stays null without an operator URL and is still passed to buildUrl
            // below.
            categoryUrl = operatorUrl + "&ctg=XXXX";
        }
        String categories;
        String newsCategory = lookupValue(categories = getProperty("IGP-CATEGORIES"), "WN");
        newsEnabled[4] = newsCategory != null;
        String bestSellerCategory = lookupValue(categories, "BS");
        bestSellerEnabled[4] = bestSellerCategory != null;
        String promoCategoryValue = lookupValue(categories, "PROMO");
        categoryEnabled[3] = promoCategoryValue != null;
        String arcadeCategory = lookupValue(categories, "ARCADE");
        moreGamesEnabled[1] = arcadeCategory != null;
        String gameOfWeekCategory = lookupValue(categories, "GOTW");
        moreGamesEnabled[0] = gameOfWeekCategory != null;
        String newsList = getProperty("IGP-WN");
        for (int k = 0; k < 4; k++) {
            String entry = lookupValue(newsList, newsKeys[k]);
            promoUrls[4][k] = buildUrl(templateUrl, entry);
            newsEnabled[k] = entry != null;
        }
        String newsUrl = buildUrl(categoryUrl, "WN");
        promoUrls[4][4] = newsUrl;
        // The last news entry needs both its category and a built URL.
        newsEnabled[4] &= newsUrl != null;
        String bestSellerList = getProperty("IGP-BS");
        for (int k = 0; k < 4; k++) {
            String entry = lookupValue(bestSellerList, bestSellerKeys[k]);
            promoUrls[5][k] = buildUrl(templateUrl, entry);
            bestSellerEnabled[k] = entry != null;
        }
        String bestSellerUrl = buildUrl(categoryUrl, "BS");
        promoUrls[5][4] = bestSellerUrl;
        bestSellerEnabled[4] &= bestSellerUrl != null;
        String promoList;
        // A property equal to DEL leaves all three promo categories disabled. Otherwise each is
        // disabled only when its own entry is DEL, and a missing entry leaves it enabled.
        if ((promoList = getProperty("IGP-PROMOS")) == null || !promoList.equals("DEL")) {
            for (int k = 0; k < 3; k++) {
                String entry = lookupValue(promoList, promoKeys[k]);
                categoryEnabled[k] = entry == null || !entry.equals("DEL");
                promoUrls[k][0] = buildUrl(templateUrl, entry);
            }
        }
        promoUrls[6][2] = operatorUrl;
        moreGamesEnabled[2] = operatorUrl != null;
        promoUrls[6][0] = buildUrl(categoryUrl, "GOTW");
        promoUrls[6][1] = buildUrl(categoryUrl, "ARCADE");
        promoUrls[3][0] = buildUrl(categoryUrl, "PROMO");
        // Categories 4, 5 and 6 are enabled when any one of their entries is.
        categoryEnabled[6] = false;
        for (int k = 0; k < 3; k++) {
            categoryEnabled[6] |= moreGamesEnabled[k];
        }
        categoryEnabled[4] = false;
        for (int k = 0; k < 5; k++) {
            categoryEnabled[4] |= newsEnabled[k];
        }
        categoryEnabled[5] = false;
        for (int k = 0; k < 5; k++) {
            categoryEnabled[5] |= bestSellerEnabled[k];
        }
    }

    /**
     * This builds the promo tables only to compute promoAvailable, then frees them again.
     */
    private static void checkPromos() {
        initPromos();
        promoAvailable = false;
        for (int k = 0; k < 7; k++) {
            promoAvailable = promoAvailable || categoryEnabled[k];
        }
        freePromos();
    }

    // Returns the trimmed property, or null when it is missing, empty or "0".
    private static String getProperty(String key) {
        String appProperty;
        if ((appProperty = GloftPUBM.midlet.getAppProperty(key)) != null
                && ((appProperty = appProperty.trim()).equals("0") || appProperty.length() == 0)) {
            appProperty = null;
        }
        return appProperty;
    }

    // Reads "key=value;" pairs; a value of "0" or an empty value counts as missing.
    private static String lookupValue(String list, String key) {
        if (list == null || key == null) {
            return null;
        }
        String value;
        int index;
        // This is a plain substring search for "key=", with no check of what comes before it.
        if ((index = list.indexOf(key + "=")) >= 0) {
            int end;
            if ((end = list.indexOf(";", index + key.length() + 1)) == -1) {
                end = list.length();
            }
            value = list.substring(index + key.length() + 1, end).trim();
            // A value of "0" is treated the same as an absent key.
            if (value.equals("0") || value.length() == 0) {
                value = null;
            }
        } else {
            value = null;
        }
        return value;
    }

    // Replaces the "XXXX" placeholder in the template with the given text.
    private static String buildUrl(String template, String text) {
        if (template == null || text == null) {
            return null;
        }
        int at;
        // A template without the placeholder yields null, not the template itself.
        if ((at = template.indexOf("XXXX")) < 0) {
            return null;
        }
        // Only the first "XXXX" is replaced: "A XXXX B" with "7" gives "A 7 B".
        return template.substring(0, at) + text + template.substring(at + "XXXX".length());
    }

    // Fills the screen with bands fading from the centre colour towards the edge colour.
    private static void drawGradientBar(int edgeColor, int centreColor) {
        int red = centreColor >> 16 & 0xFF;
        int green = centreColor >> 8 & 0xFF;
        int blue = centreColor & 0xFF;
        int redSpan = (edgeColor >> 16 & 0xFF) - red;
        int greenSpan = (edgeColor >> 8 & 0xFF) - green;
        int blueSpan = (edgeColor & 0xFF) - blue;
        int centreY = 102;
        int i = 0;
        graphics.setColor(centreColor);
        // The 3-pixel centre band at y=102 is the pure centre colour; the loop then paints bands
        // outward in both directions, ending at y=0 and y=204.
        graphics.fillRect(0, centreY, 176, 3);
        while (i < centreY) {
            i += 3;
            // Fraction of the way from centre to edge in 12-bit fixed point: i=51 gives 2048
            // (halfway) and the last band, i=102, gives 4096, the exact edge colour.
            int fraction = clamp((i << 12) / centreY, 0, 4096);
            // Each channel is interpolated on its own; the deltas can be negative, so the shift
            // rounds them towards negative infinity, and the result stays between the two channel
            // values.
            graphics.setColor((red + (fraction * redSpan >> 12) << 16) | (green + (fraction * greenSpan >> 12) << 8) | (blue + (fraction * blueSpan >> 12)));
            graphics.fillRect(0, centreY + i, 176, 3);
            graphics.fillRect(0, centreY - i, 176, 3);
        }
    }

    private static void drawSideIcons(boolean leftPressed, boolean rightPressed) {
        int y = 104;
        // Triangle wave over each 4096 units of gameTime: 7*|t-2048| runs 0..14336, so the shift
        // gives a 0..3 pixel bob.
        int bob = 7 * abs((int) (gameTime & 0xFFFL) - 2048);
        // Frame 1 or 3 is drawn when its direction was pressed this frame, frame 0 or 2 otherwise.
        promoSprite.drawFrame(graphics, leftPressed ? 1 : 0, 1 + (bob >> 12) - 3, y, 0);
        promoSprite.drawFrame(graphics, rightPressed ? 3 : 2, 175 - (bob >> 12) + 2, y, 0);
    }

    private static void drawFooter(boolean hasLink) {
        // The frame's size is used both to right-align it against x=176 and to lift it off y=208.
        int size = promoSprite.getFrameSize(4);
        promoSprite.drawCell(graphics, 4, 176 - size, 208 - size, 0);
        if (hasLink) {
            // The second footer frame is drawn only when the current entry has a link.
            promoSprite.drawCell(graphics, 6, 0, 208 - promoSprite.getFrameSize(6), 0);
        }
    }

    private static void drawItemDetail(int page) {
        Sprite font = fonts[4];
        drawGradientBar(201756, 35031);
        drawImageAligned(graphics, promoImageIds[page][0], 88, 7, 17);
        font.palette = 0;
        font.drawWrapped(graphics, texts[promoTextIds[page][0]], 88, 196, 146, 33);
    }

    private static void drawMenuList(int titleText, int page, int count, boolean[] enabled) {
        int[] imageIds = promoImageIds[page];
        int[] textIds = promoTextIds[page];
        int y = 65;
        Sprite font = fonts[4];
        drawGradientBar(201756, 35031);
        drawImage(graphics, 46, 88, 0, 17);
        font.palette = 1;
        font.drawText(graphics, texts[titleText], 88, 30, 17);
        // Hidden entries take no row, so y advances only for shown ones; cursorCol still indexes
        // entries, not rows.
        for (int i = 0; i < count; ++i) {
            if (enabled[i]) {
                drawImageAligned(graphics, imageIds[i], 19, y, 6);
                // The last entry of the list is drawn in text style 1, the rest in style 0.
                if (i == count - 1) {
                    font.palette = 1;
                }
                else {
                    font.palette = 0;
                }
                font.drawText(graphics, texts[textIds[i]], 35, y + 2, 6);

                if (i == cursorCol) {
                    graphics.setColor(16777215);
                    graphics.drawRect(17, y - 9, 142, 18);
                }
                y += 22;
            }
        }
    }

    private static void drawTabList(int page, boolean[] enabled) {
        Sprite font = fonts[4];
        int y = 60;
        int[] imageIds = promoImageIds[page];
        int[] textIds = promoTextIds[page];
        drawGradientBar(201756, 35031);
        drawImage(graphics, 46, 88, 0, 17);
        font.palette = 1;
        font.drawText(graphics, texts[5], 88, 30, 17);
        // This list always has three entries, spaced 38 pixels apart.
        for (int i = 0; i < 3; ++i) {
            if (enabled[i]) {
                drawImageAligned(graphics, imageIds[i], 4 + 8 + 14, y, 6);
                font.drawWrapped(graphics, texts[textIds[i]], 2 + 41 + 20, y, 90, 6);
                if (i == cursorCol) {
                    graphics.setColor(16777215);
                    graphics.drawRect(22, y - 18, 131, 37);
                }
                y += 38;
            }
        }
    }

    private static void drawDescription(int page, byte[] note) {
        Sprite font = fonts[4];
        drawGradientBar(16756742, 16052737);
        drawImage(graphics, 46, 88, 0, 17);
        drawImageAligned(graphics, promoImageIds[page][0], 88, 84, 3);
        font.palette = 0;
        font.drawText(graphics, texts[promoTextIds[page][0]], 88, 84, 3);
        if (note != null) {
            font.drawTextLine(graphics, note, 88, 148, 3);
        }
    }

    // Draws a blinking text banner on a red background, centred at height y.
    private static void drawPopup(int textId, int y) {
        Sprite font = fonts[4];
        byte[] text = texts[textId];
        // Visible only in the second half of each 4096-unit period, which makes it blink.
        if ((gameTime & 0xFFFL) >= 2048L) {
            font.measureText(text, 0, text.length);
            // measureText leaves its result in the static Sprite.textWidth and Sprite.textHeight;
            // the box adds a 7-pixel margin on each side.
            int width = Sprite.textWidth + 14;
            int height = Sprite.textHeight + 14;
            graphics.setColor(16711680);
            graphics.fillRect((176 - width) / 2, y - height / 2, width, height);
            font.palette = 0;
            font.drawTextLine(graphics, text, 88, y, 3);
        }
    }

    // Moves the list cursor up or down, wrapping around and skipping disabled entries.
    private static void moveCursor(int count, boolean[] enabled) {
        // Up is tested first, so when both directions are pressed only up is applied.
        if (keyState[1] == 1) {
            // At least one of the first count entries must be true, or this loop never ends.
            do {
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = count - 1;
                }
            } while (!enabled[cursorCol]);
        }
        else if (keyState[2] == 1) {
            do {
                cursorCol++;
                if (cursorCol >= count) {
                    cursorCol = 0;
                }
            } while (!enabled[cursorCol]);
        }
    }

    // Mode 0 sets the screen up; mode 2 handles page switching and draws the current page.
    private static void updateScreen(int mode) {
        if (mode == 0) {
            initPromos();
            playSound(0, 1, 1);
        }
        else if (mode == 2) {
            enabledPageCount = 0;
            boolean hasLink = false;
            // Keys 5 and 13 both act as confirm; confirm only takes effect on a page whose current
            // entry has a link.
            boolean confirm = keyState[5] == 1 || keyState[13] == 1;
            boolean left = keyState[3] == 1;
            boolean right = keyState[4] == 1;
            if (left) {
                // Pages cycle through 0..6 and skip those whose categoryEnabled entry is false; at
                // least one must be true.
                do {
                    --currentPage;
                    if (currentPage < 0) {
                        currentPage = 6;
                    }
                } while (!categoryEnabled[currentPage]);
            }
            else if (right) {
                do {
                    ++currentPage;
                    if (currentPage >= 7) {
                        currentPage = 0;
                    }
                } while (!categoryEnabled[currentPage]);
            }
            if (left || right) {
                boolean[] list = null;
                // After a page change the cursor moves to the first enabled entry of the new
                // page's list; pages 0-3 have no list and keep 0.
                cursorCol = 0;
                if (currentPage == 4) {
                    list = newsEnabled;
                }
                else if (currentPage == 5) {
                    list = bestSellerEnabled;
                }
                else if (currentPage == 6) {
                    list = moreGamesEnabled;
                }
                if (list != null) {
                    while (cursorCol < list.length && !list[cursorCol]) {
                        ++cursorCol;
                    }
                }
            }
            // The screen change is requested here, but the rest of this frame is still drawn.
            if (keyState[14] == 1) {
                setState(40);
            }
            switch (currentPage) {
                case 0:
                case 1:
                case 2: {
                    drawItemDetail(currentPage);
                    if (promoUrls[currentPage][cursorCol] != null) {
                        if (confirm) {
                            setMessage(promoUrls[currentPage][cursorCol]);
                        }
                        drawPopup(7, 104);
                        hasLink = true;
                    }
                    break;
                }
                case 3: {
                    drawDescription(currentPage, promoText);
                    if (promoUrls[currentPage][cursorCol] != null) {
                        if (confirm) {
                            setMessage(promoUrls[currentPage][cursorCol]);
                        }
                        drawPopup(8, 186);
                        hasLink = true;
                    }
                    break;
                }
                case 4: {
                    // The cursor is moved before the list is drawn, so the highlight shows this
                    // frame's input.
                    moveCursor(5, newsEnabled);
                    drawMenuList(0, currentPage, 5, newsEnabled);
                    if (promoUrls[currentPage][cursorCol] != null) {
                        if (confirm) {
                            setMessage(promoUrls[currentPage][cursorCol]);
                        }
                        hasLink = true;
                    }
                    break;
                }
                case 5: {
                    moveCursor(5, bestSellerEnabled);
                    drawMenuList(1, currentPage, 5, bestSellerEnabled);
                    if (promoUrls[currentPage][cursorCol] != null) {
                        if (confirm) {
                            setMessage(promoUrls[currentPage][cursorCol]);
                        }
                        hasLink = true;
                    }
                    break;
                }
                case 6: {
                    moveCursor(3, moreGamesEnabled);
                    drawTabList(currentPage, moreGamesEnabled);
                    if (promoUrls[currentPage][cursorCol] != null) {
                        if (confirm) {
                            setMessage(promoUrls[currentPage][cursorCol]);
                        }
                        drawPopup(8, 186);
                        hasLink = true;
                    }
                    break;
                }
                default:
                    break;
            }
            // Enabled pages are counted again every frame; the side arrows appear only when there
            // is somewhere to switch to.
            for (int i = 0; i < 7; ++i) {
                if (categoryEnabled[i]) {
                    ++enabledPageCount;
                }
            }
            if (enabledPageCount >= 2) {
                drawSideIcons(left, right);
            }
            drawFooter(hasLink);
        }
    }

    private static void setMessage(String url) {
        // Clears the first 15 key slots so that keys pressed on this screen are not acted on again
        // after the switch.
        for (int i = 0; i < 15; ++i) {
            keyHold[i] = 0;
            keyState[i] = 0;
        }
        message = url;
        state = 0;
    }

    // Loads the image on first use and draws it at the given anchor (20 or 0 means top-left).
    private static void drawImageAligned(Graphics g, int index, int x, int y, int anchor) {
        if (cachedSprites == null) {
            // There are 17 slots, so index must be 0..16.
            cachedSprites = new Sprite[17];
        }
        if (cachedSprites[index] == null) {
            // The archive is opened and closed around each single load.
            openPack("image");
            cachedSprites[index] = loadSprite(index);
            closePack();
        }
        // The anchor bits follow the Graphics constants: 0x2 vertical centre, 0x20 bottom, 0x1
        // horizontal centre, 0x8 right. A value such as 6 (vertical centre and left) shifts y
        // only.
        if (anchor != 20 && anchor != 0) {
            int[] box = new int[4];
            // Entries 2 and 3 of the bounds are used as the frame's width and height.
            cachedSprites[index].getBounds(box, 0, 0, 0, 0);
            if ((anchor & 0x2) != 0x0) {
                y -= box[3] >> 1;
            }
            else if ((anchor & 0x20) != 0x0) {
                y -= box[3];
            }
            if ((anchor & 0x1) != 0x0) {
                x -= box[2] >> 1;
            }
            else if ((anchor & 0x8) != 0x0) {
                x -= box[2];
            }
        }
        cachedSprites[index].drawFrame(g, 0, x, y, 0);
    }
}
