import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the loaded level in static fields; loadLevel fills them and renderBackground and
 * renderStaticLayer then bake the fixed scenery into backgroundImage.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int status;
    static Graphics screenGraphics;
    static int viewX;
    static int viewY;
    static long startTime;
    static long lastTime;
    static long elapsedTime;
    static boolean[] keyStates;
    static int keyCode;
    static int selectedIndex = -1;
    static int[] settings;
    static Random random;
    static int[] scores;
    static int headerValue;
    static int backgroundIndex;
    static Image backgroundImage;
    static int[][] areas;
    static int[] shapeOffsets;
    static int[] shapeData;
    static byte[] objectTypes;
    static int[][] objectBounds;
    static int[][] objectPositions;
    static int[][] objectData;
    static int[] pointX;
    static int[] pointY;
    static int[] pointValue;
    static int slotCount;
    static int headerFixedFirst;
    static int headerFixedSecond;
    static int entryCount;
    static int[] entryValues;
    static boolean[] entryFlags;
    static Actor[] groupMembers;
    static Actor[] groups;
    static int[] slots;
    static int headerRate;
    static Actor[] staticActors;
    static Actor[] triggerActors;
    static int[] decorX;
    static int[] decorY;
    static int[] decorSprite;
    static int[] decorFrame;
    static Actor[] typeOneActors;
    static Actor[] typeThreeActors;
    static Actor[] typeTwoActors;
    static Actor[] drawList;
    static int drawCount;
    static Actor[] pointActors;
    static int backgroundWidth;
    static int backgroundHeight;
    static int drawOffsetX;
    static int drawOffsetY;
    static int linkedActorCount;
    static int flagMask;
    static int[] results;
    static int markerCount;
    static int[] markers;
    static Actor primaryActor;
    static Actor secondaryActor;
    static Sprite[] sprites;
    static Sprite[] backgroundSprites;
    static int variantId;

    private static int loadLevelHeader(int levelIndex) {
        int unusedCounter = 0;
        openData(levelIndex);
        int result = readUnsigned();
        slotCount = readUnsigned();
        // Because + binds tighter than <<, this is ((v * 1000) << 12) / 1000, which equals v << 12
        // while v * 1000 << 12 fits in an int (v up to 524); 3 gives 12288, i.e. 3.0 with 12
        // fraction bits.
        headerFixedFirst = (readUnsigned() * 1000 + 0 << 12) / 1000;
        headerFixedSecond = (readUnsigned() * 1000 + 0 << 12) / 1000;
        headerValue = readWord();
        // The word is in thousandths: 500 becomes (500 << 12) / 1000 = 2048, i.e. 0.5 with 12
        // fraction bits.
        headerRate = (readWord() << 12) / 1000;
        entryCount = readUnsigned();
        entryValues = new int[entryCount];
        entryFlags = new boolean[entryCount];
        for (int index = 0; index < entryCount; index++) {
            entryValues[index] = readUnsigned();
        }
        int variantCount = readUnsigned();
        markerCount = 0;
        for (int index = 0; index < variantCount; index++) {
            int id = readSigned();
            int count = readUnsigned();
            // markers of other variants are skipped, 6 bytes each
            if (id != -1 && id != variantId) {
                skip(count * 6);
            } else {
                // Id -1 matches every variant; if several records match, the last one read sets
                // markerCount and markers.
                markerCount = count;
                if (markerCount > 0) {
                    // Four ints per marker, so marker m sits at m * 4; markers is replaced only
                    // for a positive count, so markerCount, not markers.length, bounds reads.
                    markers = new int[markerCount << 2];
                    for (int marker = 0; marker < markerCount; marker++) {
                        markers[(marker << 2) + 0] = readUnsigned();
                        markers[(marker << 2) + 1] = readUnsigned();
                        markers[(marker << 2) + 2] = readWord();
                        markers[(marker << 2) + 3] = readWord();
                    }
                }
            }
        }
        return result;
    }

    private static void loadLevel(int levelIndex, int[] options) {
        openData(levelIndex);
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
        pointY = new int[pointCount];
        pointValue = new int[pointCount];
        for (int index = 0; index < pointCount; index++) {
            // Raw coordinates count eighths and become 12-bit fixed point: 16 gives (16 << 12) / 8
            // = 8192, i.e. 2.0.
            pointX[index] = (readWord() << 12) / 8;
            pointY[index] = (readWord() << 12) / 8;
            pointValue[index] = readUnsigned();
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
                        // Start of this object's points in pointActors: objects with 3 and 2
                        // points get 0 and 3, and pointActors ends up with 5.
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
                        loadSprite(objectData[slot][27], -1);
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
                    loadSprite(objectData[slot][0], -1);
                    loadSprite(objectData[slot][4], -1);
                    break;
                case 7:
                    {
                        // Once primaryActor is set, later type 7 records are consumed but not
                        // used; the same holds for type 8 and secondaryActor.
                        if (primaryActor != null) {
                            objectEnabled[object] = false;
                        }
                        if (!objectEnabled[object]) {
                            skip(6);
                            break;
                        }
                        primaryActor = new Actor(10, 7, 2);
                        int[] values;
                        (values = primaryActor.state)[1] = readUnsigned();
                        values[2] = readUnsigned();
                        values[3] = readUnsigned();
                        values[4] = readUnsigned();
                        values[5] = readUnsigned();
                        values[6] = slot;
                        shapeRefs[object][0] = 0;
                        shapeRefs[object][1] = 0;
                        shapeRefs[object][2] = readSigned();
                        loadSprite(values[1], -1);
                        break;
                    }
                case 8:
                    {
                        if (secondaryActor != null) {
                            objectEnabled[object] = false;
                        }
                        if (!objectEnabled[object]) {
                            skip(9);
                            break;
                        }
                        secondaryActor = new Actor(11, 8, 2);
                        int[] values;
                        (values = secondaryActor.state)[0] = readUnsigned();
                        values[1] = readUnsigned();
                        values[2] = readUnsigned();
                        values[5] = readWord() + 0;
                        values[6] = readWord() + 31;
                        shapeRefs[object][0] = 0;
                        shapeRefs[object][1] = 0;
                        shapeRefs[object][2] = readSigned();
                        values[3] = slot;
                        values[7] = readUnsigned();
                        loadSprite(values[0], -1);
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
        staticActors = new Actor[enabledActors + templateObjects];
        for (int index = 0; index < enabledActors + templateObjects; index++) {
            staticActors[index] = new Actor(7, 12, 0);
            for (int link = 0; link < 3; link++) {
                // Slots 9..11 hold up to three links; -1 marks an unused one.
                staticActors[index].state[9 + link] = -1;
            }
        }
        int objectIndex = -1;
        int actorIndex = 0;
        while ((objectIndex = nextObjectOfType(0, objectIndex + 1)) != -1) {
            Actor actor = staticActors[actorIndex];
            int[] data = objectData[objectIndex];
            actor.state[4] = data[25] + 0;
            actor.state[5] = data[26] + 31;
            actor.state[6] = 0;
            actor.state[7] = data[27];
            actor.state[8] = data[28];
            actorIndex++;
        }
        // Staticactors below this index came from type 0 objects.
        linkedActorCount = actorIndex;
        for (int index = 0; index < actorCount; index++) {
            if (actorEnabled[index]) {
                Actor actor;
                (actor = staticActors[actorIndex]).state[4] = readWord() + 0;
                actor.state[5] = readWord() + 31;
                actor.state[6] = readWord();
                actor.state[7] = readUnsigned();
                actor.state[8] = readUnsigned();
                loadSprite(actor.state[7], -1);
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
                loadSprite(decorSprite[decorIndex], -1);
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
        triggerActors = new Actor[enabledTriggers];
        for (int index = 0; index < triggerCount; index++) {
            shapeRefs[objectCount + index][2] = -1;
            if (triggerEnabled[index]) {
                triggerActors[triggerIndex] = new Actor(9, 9, 1);
                triggerActors[triggerIndex].state[0] = readWord() + 0;
                triggerActors[triggerIndex].state[1] = readWord() + 31;
                triggerActors[triggerIndex].state[2] = readSignedWord();
                triggerActors[triggerIndex].state[4] = readUnsigned();
                triggerActors[triggerIndex].state[3] = readUnsigned();
                triggerActors[triggerIndex].state[5] = readSigned();
                // Same scaling as the header values: v becomes v << 12 for v up to 524.
                triggerActors[triggerIndex].state[6] = (readUnsigned() * 1000 << 12) / 1000;
                shapeRefs[objectCount + index][0] = 0;
                shapeRefs[objectCount + index][1] = 0;
                shapeRefs[objectCount + index][2] = readSigned();
                triggerActors[triggerIndex].state[8] = readUnsigned();
                loadSprite(triggerActors[triggerIndex].state[4], -1);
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
        shapeOffsets = new int[totalParts + 1];
        shapeData = new int[totalQuads << 2];
        // The level's own parts fill the front of shapeOffsets and shapeData; placed shapes follow
        // them.
        readShapes(partCursor, shapeOffsets, shapeData);
        // append the shapes of placed objects, moved to their positions
        for (int ref = 0; ref < shapeRefs.length; ref++) {
            int shape;
            if ((shape = shapeRefs[ref][2]) >= 0) {
                for (int value = 0; value < shapeDataTable[shape].length; value += 4) {
                    shapeData[(quadCursor << 2) + 0] = shapeDataTable[shape][value + 0] + (shapeRefs[ref][0] << 12) / 8;
                    shapeData[(quadCursor << 2) + 1] = shapeDataTable[shape][value + 1] + (shapeRefs[ref][1] << 12) / 8;
                    shapeData[(quadCursor << 2) + 2] = shapeDataTable[shape][value + 2];
                    shapeData[(quadCursor << 2) + 3] = shapeDataTable[shape][value + 3];
                    quadCursor++;
                }
                for (int part = 1; part < shapeOffsetTable[shape].length; part++) {
                    // Each placed shape's offsets are rebased on the end offset of the previous
                    // part, so shapeOffsets stays one ascending list in which part i spans
                    // offsets[i] to offsets[i + 1].
                    shapeOffsets[partCursor + part] = shapeOffsets[partCursor] + shapeOffsetTable[shape][part];
                }
                partCursor += shapeOffsetTable[shape].length - 1;
            }
        }
        pointActors = new Actor[totalPoints];
        for (int index = 0; index < totalPoints; index++) {
            pointActors[index] = new Actor(3, 5, 1);
        }
        groups = new Actor[10];
        for (int index = 0; index < 10; index++) {
            groups[index] = new Actor(1, 15, 2);
            groups[index].state[0] = index;
            // Each group owns four consecutive members: group 3 starts at member 12.
            groups[index].state[7] = index * 4;
        }
        groupMembers = new Actor[40];
        for (int index = 0; index < 40; index++) {
            groupMembers[index] = new Actor(2, 4, 1);
            // The owning group: member 13 belongs to group 3.
            groupMembers[index].state[0] = index / 4;
        }
        // Sized by slotCount from the latest loadLevelHeader call, which must come first.
        slots = new int[slotCount];
        drawList = new Actor[40];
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
        results = new int[5];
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
        loadBackground(backgroundIndex);
        Sprite background = backgroundSprites[backgroundIndex];
        Graphics graphics;
        (graphics = backgroundImage.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
        background.draw(graphics, 0, 0, 0, 0);
        // With more than one area the sprite at backgroundIndex + 3 is added, and the width covers
        // both sprites.
        if (areas.length > 1) {
            loadBackground(backgroundIndex + 3);
            Sprite overlay;
            (overlay = backgroundSprites[backgroundIndex + 3]).draw(graphics, 0, 0, 0, 0);
            backgroundWidth = (spriteWidth(backgroundIndex) + spriteWidth(backgroundIndex + 3) << 12) / 8;
            backgroundHeight = (spriteHeight(backgroundIndex) << 12) / 8;
            return;
        }
        backgroundWidth = (spriteWidth(backgroundIndex) << 12) / 8;
        backgroundHeight = (spriteHeight(backgroundIndex) << 12) / 8;
    }

    private static void renderStaticLayer() {
        Image image;
        Graphics graphics = (image = backgroundImage).getGraphics();
        int objectIndex = -1;
        while ((objectIndex = nextObjectOfType(0, objectIndex + 1)) != -1) {
            int[] data;
            int x = (data = objectData[objectIndex])[25] + 0;
            // The origin is stored without the 31 offset, so no correction is needed here.
            int y = data[26] + 0;
            int spriteIndex = data[27];
            sprites[spriteIndex].draw(graphics, data[29], x, y, 0);
        }
        int length = staticActors.length;
        drawCount = 0;
        for (int index = 0; index < length; index++) {
            addToDrawList(staticActors[index]);
        }
        // Actor positions carry the +31, so this shift draws them at their true place.
        graphics.translate(0, -31);
        drawOffsetX = 0;
        drawOffsetY = 0;
        for (int index = 0; index < drawCount; index++) {
            drawList[index].draw(graphics);
        }
        // Back to the image origin before decor, whose coordinates carry no offset.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        int decorTotal = decorFrame.length;
        for (int index = 0; index < decorTotal; index++) {
            sprites[decorSprite[index]].draw(graphics, decorFrame[index], decorX[index] + 0, decorY[index] + 0, 0);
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
        int length = staticActors.length;
        for (int index = 0; index < length; index++) {
            Actor actor = staticActors[index];
            sprites[actor.state[7]].computeBounds(actor.state, actor.state[8], actor.state[4], actor.state[5], 0);
            if (index < linkedActorCount) {
                // Only actors from type 0 objects get state[6] set from the computed bounds; the
                // others keep the value read from the file.
                actor.state[6] = actor.state[3] - actor.state[5];
            }
        }
    }

    // records up to three other actors that each actor touches
    private static void linkActors() {
        int length = staticActors.length;
        for (int index = 0; index < length; index++) {
            int links = 0;
            int[] values = staticActors[index].state;
            // Uses state[6], so updateActorBounds must run before this.
            int bottom = staticActors[index].state[5] + staticActors[index].state[6];
            for (int other = 0; other < length; other++) {
                if (index != other) {
                    // Checked before each candidate, so no more than three links are stored;
                    // unused slots stay -1.
                    if (links == 3) {
                        break;
                    }
                    if (staticActors[other].touches(bottom, values)) {
                        staticActors[index].state[9 + links] = other;
                        links++;
                    }
                }
            }
        }
    }
}
