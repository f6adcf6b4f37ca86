import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds all game, level and input state in statics. resetLevel needs the arrays filled by level
 * loading, and releaseLevel drops them again.
 */
public final class GameCanvas extends Canvas implements Runnable {
        static InputStream resourceStream;
        static int canvasMode;
        static int[] colorTable;
        static int[] offsetTable;
        static byte[][] resourceData;
        static Graphics screenGraphics;
        static int screenWidth;
        static int screenHeight;
        static long frameTime;
        static long lastFrameTime;
        static long elapsedTime;
        static byte[] keyStates;
        static byte[] keyPresses;
        static boolean[] keyHeld;
        static boolean paused;
        static int tick;
        static int musicTrack = -1;
        static int currentScreen = -1;
        static int nextScreen = -1;
        static int loadProgress;
        static Actor player;
        static Actor timerActor;
        static int stageTimer;
        static int stageCounter;
        static int[][] pathData;
        static int[] contourStarts;
        static int[] wallPoints;
        static int gridCols;
        static int gridRows;
        static int[][] gridEdges;
        static byte[] objectTypes;
        static int[][] objectData;
        static int[][] objectPositions;
        static int[][] objectParams;
        static int checkpointIndex;
        static int[] spawnX;
        static int[] spawnY;
        static int[] spawnDir;
        static int squadCapacity;
        static int availableCount;
        static int[] availableTypes;
        static boolean[] availableFlags;
        static Actor[] unitMembers;
        static Actor[] units;
        static int moveSpeed;
        static boolean showHints;
        static int[] squad;
        static int selectedSlot;
        static int activeSlot;
        static int maxCapacity;
        static int[][] unitDefs;
        static int[][] unitStrongAgainst;
        static int[][] unitWeakAgainst;
        static int objectAnim;
        static int[][] propDefs;
        static Actor[] propActors;
        static Actor[] decorations;
        static Actor[] towers;
        static Actor[] gates;
        static Actor[] enemies;
        static Actor[] projectiles;
        static Actor[] slotActors;
        static int mapWidth;
        static int mapHeight;
        static int cameraX;
        static int cameraY;
        static int viewX;
        static int viewY;
        static int focusIndex;
        static byte[] mapLayer;
        static byte[] collisionLayer;
        static int startBudget;
        static int budget;
        static int upgradeFlags;
        static int missionIndex;
        static int missionValue;
        static int[] scoreTable;
        static boolean resumeFromCheckpoint;
        static int[] bonusTable;
        static Sprite cursorSprite;
        static Actor flagActor;
        static Actor exitActor;
        static AnimData[] animations;
        static AnimData[] extraAnimations;
        static int campaignIndex;
        static byte[][] missionTable;
        static boolean tutorialMode;

        /* Buckets every wall edge into the grid cells its bounding box touches. */
        private static void buildEdgeGrid() {
                // A grid cell is 4096 map units wide (1 << 12). For example, a mapWidth of 20000
                // gives 20000 >> 12 = 4, plus 1, so 5 columns. The extra column covers the partial
                // cell at the edge.
                gridCols = (mapWidth >> 12) + 1;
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
                int pointCount = wallPoints.length >> 2;
                int contour = 0;
                for (int point = 0; point < pointCount; point++) {
                        int next;
                        // the last point of a contour connects back to its first one
                        if ((next = point + 1) == contourStarts[contour + 1]) {
                                next = contourStarts[contour];
                                contour++;
                        }
                        int x1 = wallPoints[(point << 2) + 0];
                        int y1 = wallPoints[(point << 2) + 1];
                        int x2 = wallPoints[(next << 2) + 0];
                        int y2 = wallPoints[(next << 2) + 1];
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
         * Reads one record per unit type, but only decodes types listed in availableTypes.
         * Unlisted types keep null entries in the three tables, so lookups must only use available
         * types.
         */
        private static void loadUnitDefs(int resource) {
                openResource(resource);
                int count;
                unitDefs = new int[count = readByte()][];
                unitStrongAgainst = new int[count][];
                unitWeakAgainst = new int[count][];
                for (int type = 0; type < count; type++) {
                        int available = 0;
                        // Relies on availableTypes and availableCount being set before the load.
                        for (int k = 0; k < availableCount; k++) {
                                if (availableTypes[k] == type) {
                                        available = 1;
                                }
                        }
                        if (available != 0) {
                                int[] def;
                                (def = new int[27])[0] = readInt();
                                def[1] = readShort();
                                def[2] = readByte();
                                // Member anims go to def[3..6] and variants to def[7..10], so a
                                // member count above 4 would overwrite the variant and stat slots.
                                // spawnUnit also gives each unit only 4 members.
                                for (int k = 0; k < def[2]; k++) {
                                        int anim = readByte();
                                        int variant = readByte();
                                        def[3 + k] = anim;
                                        def[7 + k] = variant;
                                        loadAnimation(anim, variant);
                                }
                                // The + binds before <<, so this is (b*1000) << 12 / 1000, which
                                // is b in 12-bit fixed point. For example, 3 becomes 12288. Bytes
                                // up to 255 stay under the int limit (255000 << 12 is about
                                // 1.04e9).
                                def[11] = (readByte() * 1000 + 0 << 12) / 1000;
                                def[12] = (readByte() * 1000 + 0 << 12) / 1000;
                                def[13] = (readByte() * 1000 + 0 << 12) / 1000;
                                def[14] = readByte();
                                def[15] = readInt();
                                def[16] = readInt();
                                unitDefs[type] = def;
                                int strongCount;
                                int[] strong = new int[strongCount = readByte()];
                                for (int k = 0; k < strongCount; k++) {
                                        strong[k] = readByte();
                                }
                                unitStrongAgainst[type] = strong;
                                int weakCount;
                                int[] weak = new int[weakCount = readByte()];
                                for (int k = 0; k < weakCount; k++) {
                                        weak[k] = readByte();
                                }
                                unitWeakAgainst[type] = weak;
                                for (int k = 0; k < 10; k++) {
                                        unitDefs[type][17 + k] = readShort();
                                }
                        } else {
                                // skip the record of a type that is not available
                                skip(4);
                                // This branch must consume exactly as many bytes as the decoding
                                // branch, or every later type record is read from the wrong
                                // offset.
                                int memberCount;
                                skip((memberCount = readByte()) * 2);
                                skip(8);
                                int strongCount;
                                skip(strongCount = readByte());
                                int weakCount;
                                skip(weakCount = readByte());
                                skip(20);
                        }
                }
        }

        private static void loadPropDefs(int resource) {
                openResource(resource);
                objectAnim = readByte();
                loadAnimation(objectAnim, -1);
                int count;
                propDefs = new int[count = readByte()][];
                for (int k = 0; k < count; k++) {
                        int[] def;
                        (def = new int[11])[8] = readByte();
                        def[9] = readByte();
                        def[0] = readByte();
                        def[1] = readByte();
                        def[2] = readByte();
                        def[3] = readByte();
                        def[4] = readByte();
                        def[5] = readByte();
                        def[6] = readByte();
                        def[7] = readByte();
                        def[10] = readByte();
                        propDefs[k] = def;
                }
        }

        /**
         * Drops level data so it can be collected. After this, player and the arrays are null, and
         * the level must be loaded again before resetLevel.
         */
        private static void releaseLevel() {
                // These counts must not exceed the lengths of animations and extraAnimations.
                for (int k = 0; k < 72; k++) {
                        animations[k] = null;
                }
                for (int k = 0; k < 48; k++) {
                        extraAnimations[k] = null;
                }
                player = null;
                contourStarts = null;
                wallPoints = null;
                gridEdges = null;
                objectTypes = null;
                objectData = null;
                objectPositions = null;
                objectParams = null;
                availableTypes = null;
                availableFlags = null;
                unitMembers = null;
                units = null;
                slotActors = null;
                squad = null;
                unitDefs = null;
                unitStrongAgainst = null;
                unitWeakAgainst = null;
                propDefs = null;
                propActors = null;
                towers = null;
                gates = null;
                enemies = null;
                projectiles = null;
                mapLayer = null;
                collisionLayer = null;
                pathData = null;
                releaseResources();
                scoreTable = null;
                bonusTable = null;
                cursorSprite = null;
                timerActor = null;
                decorations = null;
                spawnX = null;
                spawnY = null;
                spawnDir = null;
                flagActor = null;
                exitActor = null;
        }

        private static void resetLevel() {
                // Restarts at the checkpoint's spawn only when resuming. Otherwise spawn entry 0
                // is used.
                int spawn = resumeFromCheckpoint ? checkpointIndex : 0;
                cameraX = 0;
                cameraY = 0;
                viewX = 0;
                viewY = 0;
                player.x = spawnX[spawn];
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
                updateCamera();
                // Puts the camera 11.0 units (45056) to the left of the player and at the top of
                // the map.
                cameraX = player.x - 45056;
                cameraY = 0;
                // Converts 12-bit fixed point to pixels at 8 per unit. For example, a cameraX of
                // 81920 (20.0) gives 160.
                viewX = cameraX * 8 >> 12;
                viewY = cameraY * 8 >> 12;
                updateViewport();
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
                        unit.sprites[0].anim = animations[60];
                        unit.sprites[1].anim = animations[60];
                        unit.state = 0;
                }
                for (int k = 0; k < squadCapacity; k++) {
                        squad[k] = -1;
                }
                activeSlot = -1;
                for (int k = 0; k < towers.length; k++) {
                        Actor tower;
                        (tower = towers[k]).sprites[0].anim = animations[objectAnim];
                        tower.sprites[0].setAnimation(0 + k, -1);
                        tower.sprites[0].visible = false;
                        for (int n = 0; n < 10; n++) {
                                tower.data[10 + n] = -1;
                                tower.data[0 + n] = 0;
                        }
                }
                for (int k = 0; k < gates.length; k++) {
                        Actor gate;
                        (gate = gates[k]).sprites[0].anim = animations[objectAnim];
                        gate.sprites[0].setAnimation(3 + k, -1);
                        gate.sprites[0].visible = false;
                        gate.close();
                }
                for (int k = 0; k < enemies.length; k++) {
                        Actor enemy;
                        (enemy = enemies[k]).state = 0;
                        Sprite sprite;
                        (sprite = enemy.sprites[0]).anim = animations[26];
                        sprite.variant = k;
                        sprite.setAnimation(0, -1);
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
                        Sprite sprite;
                        (sprite = (decoration = decorations[k]).sprites[0]).anim = animations[decoration.data[4]];
                        sprite.setAnimation(decoration.data[3], decoration.data[5]);
                }
                for (int k = 0; k < objectTypes.length; k++) {
                        if (objectTypes[k] == 0) {
                                int[] params;
                                // Type-0 params layout: [0] slot count, [1..4] x, [5..8] y,
                                // [9..12] mode, [30] the first index into slotActors.
                                int slotCount = (params = objectParams[k])[0];
                                int firstSlot = params[30];
                                for (int n = 0; n < 4; n++) {
                                        params[17 + n] = -1;
                                }
                                params[31] = 0;
                                for (int n = 0; n < slotCount; n++) {
                                        Actor slot;
                                        (slot = slotActors[firstSlot + n]).data[1] = 0;
                                        Sprite sprite;
                                        (sprite = slot.sprites[0]).anim = animations[objectAnim];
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
                                (enemy = enemies[objectParams[k][0]]).data[0] = objectParams[objectParams[k][1]][0];
                        }
                }
                missionValue = 0;
                // A negative missionIndex means no mission value. missionTable is only read when
                // the index is set.
                if (missionIndex >= 0) {
                        missionValue = missionTable[campaignIndex][missionIndex];
                }
                stageTimer = 0;
                moveSpeed = 12288;
                // Has to run after the squad and slot objects above are reset, since it scans
                // type-0 objects.
                updateMaxCapacity();
                for (int k = 0; k < towers.length; k++) {
                        towers[k].initialize();
                }
                for (int k = 0; k < gates.length; k++) {
                        gates[k].updateState();
                }
                player.updateAnimation();
                focusIndex = -1;
                // Restores the full list of available types. loadUnitDefs depends on
                // availableCount, so this must be in place before unit definitions are loaded
                // again.
                availableCount = availableTypes.length;
                for (int k = 0; k < availableCount; k++) {
                        availableFlags[k] = false;
                }
                if (flagActor != null) {
                        Sprite sprite;
                        (sprite = flagActor.sprites[0]).anim = animations[flagActor.data[1]];
                        sprite.setAnimation(flagActor.data[2], -1);
                        sprite.visible = true;
                        sprite.x = 0;
                        sprite.y = 0;
                        int[] anchor = sprite.getAnchor();
                        Sprite marker;
                        (marker = flagActor.sprites[1]).visible = true;
                        marker.active = true;
                        marker.anim = animations[60];
                        marker.parent = flagActor.sprites[0];
                        marker.x = 0;
                        marker.y = anchor[1];
                        flagActor.data[0] = 24576;
                        flagActor.state = 0;
                }
                if (exitActor != null) {
                        Sprite sprite;
                        (sprite = exitActor.sprites[0]).anim = animations[exitActor.data[0]];
                        exitActor.updateFrame();
                        sprite.x = 0;
                        sprite.y = 0;
                        Sprite marker;
                        (marker = exitActor.sprites[1]).visible = false;
                        marker.anim = animations[28];
                        marker.setAnimation(25, -1);
                }
                updateObjectPositions();
                selectedSlot = 0;
                budget = startBudget;
                if (tutorialMode) {
                        showTutorial();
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
                                (gate = gates[objectParams[k][0]]).sprites[0].x = objectPositions[k][0] - viewX;
                                gate.sprites[0].y = objectPositions[k][1] - viewY;
                        } else if (objectTypes[k] == 2) {
                                Actor enemy;
                                (enemy = enemies[objectParams[k][0]]).sprites[0].x = objectPositions[k][0] - viewX;
                                enemy.sprites[0].y = objectPositions[k][1] - viewY;
                        } else if (objectTypes[k] == 1) {
                                Actor tower;
                                (tower = towers[objectParams[k][0]]).sprites[0].x = objectPositions[k][0] - viewX;
                                tower.sprites[0].y = objectPositions[k][1] - viewY;
                        } else if (objectTypes[k] == 0) {
                                int[] params;
                                int slotCount = (params = objectParams[k])[0];
                                int firstSlot = params[30];
                                for (int n = 0; n < slotCount; n++) {
                                        Sprite sprite;
                                        (sprite = slotActors[firstSlot + n].sprites[0]).x = params[1 + n] - viewX;
                                        sprite.y = params[5 + n] - viewY;
                                }
                        }
                }
                // Waiting squad units are placed relative to the view as well, so they move with
                // it.
                layoutSquad();
                for (int k = 0; k < decorations.length; k++) {
                        Actor decoration;
                        Sprite sprite;
                        (sprite = (decoration = decorations[k]).sprites[0]).x = decoration.data[0] - viewX;
                        sprite.y = decoration.data[1] - viewY;
                }
                if (flagActor != null) {
                        Sprite sprite = flagActor.sprites[0];
                        int[] position = objectPositions[flagActor.data[6]];
                        sprite.x = position[0] - viewX;
                        sprite.y = position[1] - viewY;
                }
                if (exitActor != null) {
                        Sprite sprite = exitActor.sprites[0];
                        int[] position = objectPositions[exitActor.data[3]];
                        sprite.x = position[0] - viewX;
                        sprite.y = position[1] - viewY;
                        Sprite marker = exitActor.sprites[1];
                        int[] data = exitActor.data;
                        marker.x = data[5] - viewX;
                        marker.y = data[6] - viewY;
                }
        }

        /* Returns 1 if the unit type is strong against the other, -1 if weak, else 0. */
        private static int getMatchup(int type, int other) {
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
        static final int findObject(int type, int start) {
                int length = objectData.length;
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
                        int[] def = unitDefs[type];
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
                                Sprite sprite = member.sprites[0];
                                if (k < memberCount) {
                                        sprite.anim = animations[def[3 + k]];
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
                while ((object = findObject(4, object + 1)) != -1) {
                        int[] position;
                        int baseX = (position = objectPositions[object])[0];
                        int baseY = position[1];
                        int[] params;
                        int stepX = (params = objectParams[object])[0];
                        int stepY = params[1];
                        for (int slot = 0; slot < count; slot++) {
                                // The active slot is left where it is, since that unit is not
                                // waiting in line.
                                if (slot != activeSlot) {
                                        int unitIndex = squad[slot];
                                        Actor unit;
                                        int firstMember = (unit = units[unitIndex]).data[7];
                                        Sprite sprite;
                                        (sprite = unitMembers[firstMember].sprites[0]).x = baseX + stepX * (count - slot - 1) - viewX;
                                        sprite.y = baseY + stepY * (count - slot - 1) - viewY;
                                        // Converts the sprite's pixel position back to 12-bit
                                        // fixed point at 8 pixels per unit, with y raised by 31
                                        // pixels. For example, x at 160 px gives (160 << 12) / 8 =
                                        // 81920.
                                        unit.x = (sprite.x + viewX - 0 << 12) / 8;
                                        unit.y = (sprite.y + viewY - 31 << 12) / 8;
                                        unit.data[9] = 4096;
                                        unit.data[10] = 0;
                                        unit.data[11] = 0;
                                }
                        }
                }
        }

        private static boolean addToSquad(int type, boolean reserve) {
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
                if (selectedSlot == activeSlot) {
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
                selectedSlot--;
                if (selectedSlot < 0 || squad[selectedSlot] < 0) {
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
                                int[] def = unitDefs[unit.data[3]];
                                if ((upgradeFlags & def[16]) != 0) {
                                        unit.showEffect(1);
                                        Sprite sprite;
                                        (sprite = unit.sprites[1]).setAnimation(7, 1);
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
                if (unitDefs[type][2] > getCapacity(object)) {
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
                while ((object = findObject(0, object + 1)) != -1) {
                        int capacity;
                        if ((capacity = getCapacity(object)) > maxCapacity) {
                                maxCapacity = capacity;
                        }
                }
        }
}
