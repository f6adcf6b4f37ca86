import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * bounds is scratch shared by castRay and tryDeployUnit. levelIndex and bonus carry results out of
 * clipSegment.
 */
public final class GameCanvas extends Canvas
        implements Runnable
{
    static InputStream dataStream;
    static int currentScreen;
    static int[] cosTable;
    static int[] sinTable;
    static byte[][] resources;
    static Graphics graphics;
    static int command;
    static int elapsed;
    static long frameStartTime;
    static long lastFrameTime;
    static long frameTime;
    static byte[] keyState;
    static byte[] keyFlags;
    static boolean paused;
    static boolean suspended;
    static int nextScreen = -1;
    static int pressedKey = -1;
    static int[] keyCodes;
    static Random random;
    static int[] tempValues;
    static int animFrame;
    static Actor bgLayerA;
    static Actor bgLayerB;
    static int screenTimer;
    static int frameCounter;
    static Image logoImage;
    static int[][] animFrames;
    static int countdown;
    static int[] segmentInfo;
    static int[] segments;
    static int levelIndex;
    static int bonus;
    static int cameraY;
    static int clipSaveX;
    static int gridColumns;
    static int gridRows;
    static int[][] gridCells;
    static byte[] mapBytes;
    static int[][] spawnTable;
    static int[][] enemyTable;
    static int[][] formations;
    static int healthPoints;
    static int ammo;
    static int advanceLoad;
    static int[] waveUnits;
    static boolean[] waveSpawned;
    static Actor[] bulletPool;
    static Actor[] altFrames;
    static int budget;
    static boolean soundOn;
    static int[] bonusTable;
    static int selectedIndex;
    static int activeDeploy;
    static int[][] unitTypes;
    static Actor[] actorGroups;
    static Actor[] actorGroupsAlt;
    static int[] itemIds;
    static Actor[] enemies;
    static Actor[] airUnits;
    static Actor[] pickups;
    static Actor[] effects;
    static int drawnCount;
    static Actor[] decals;
    static int mapHeight;
    static int cameraBoundX;
    static int cameraBoundY;
    static int cameraX2;
    static int cameraY2;
    static int hoverSlot;
    static int aimSlot;
    static int aimValue;
    static int[] slotFlags;
    static Actor ally;
    static Actor activeEntity;
    static byte[][] imageBytes;
    static short[][] levelShorts;
    static Sprite[] spriteSheets;
    static int[] bounds;
    static Sprite[] spriteSheets2;
    static int worldIndex;
    static byte[][] frameDurations;
    /**
     * Three five-key combos given as keyState indexes, each with one entry in comboProgress and
     * buttonHeld.
     */
    static int[][] comboSequences = {{12, 5, 7, 9, 10}, {12, 10, 7, 8, 9}, {12, 5, 8, 9, 10}};
    static int[] comboProgress = new int[3];
    static boolean[] buttonHeld = new boolean[3];
    static boolean[] flagsB;
    static boolean overlayShown;
    static int overlayOffset;

    // Fills slotFlags: one entry per stacked unit, and the combined entry at index 4
    private static void computeSlotFlags(int slot, int formation) {
        // Layout as used here: fd[9+i] holds slot types, fd[17..20] the stacked units, fd[30] the
        // decal base, fd[31] the stack size, and fd[33+m] masks whose values are at fd[37+m].
        int[] fd = formations[formation];
        int totalSlots = fd[0];
        int stackSize = fd[31];
        int reqPassive = unitTypes[slot][15];
        int modCount = fd[32];
        int advantage = 0;
        int modifier = 0;
        for (int s = 0; s < stackSize; s++) {
            int u = altFrames[fd[17 + s]].data[3];
            advantage += typeAdvantage(slot, u) * unitTypes[u][2];
            // Only the sign of rd is used, so the positive stackSize factor never changes the
            // flag.
            int rd = typeAdvantage(u, slot) * stackSize;
            // Entries past stackSize keep stale values.
            slotFlags[s] = 0;
            if (rd < 0) {
                slotFlags[s] |= 1;
            } else if (rd > 0) {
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
     * Returns false with nothing changed when canSpend refuses, because everything before that
     * check only reads.
     */
    static final boolean tryDeployUnit(int formation) {
        int[] fd = formations[formation];
        int formationIndex = bonusTable[activeDeploy];
        Actor unit = altFrames[formationIndex];
        int alignment = unit.data[3];
        int weight = unitTypes[alignment][2];
        if (!canSpend(formation)) {
            return false;
        }
        // Flags are computed before the new unit is appended, so each existing member is compared
        // with the newcomer.
        computeSlotFlags(alignment, formation);
        removeFromQueue(activeDeploy);
        unit.setState(3);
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
            Actor m = altFrames[fd[17 + s]];
            int ma = m.data[3];
            for (int i = 0; i < unitTypes[ma][2]; i++) {
                slotFree[bulletPool[m.data[7] + i].data[1]] = 0;
            }
            m.applyFlags(slotFlags[s], true);
            m.setReaction(Actor.reactionOf(slotFlags[s]));
            // the index only advances while the unit is still active
            if (m.status != 0) {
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
                Actor member = bulletPool[unit.data[7] + w];
                member.data[1] = i;
                int type = fd[9 + i];
                Sprite2 sa = member.parts[0];
                sa.frame = 0;
                sa.time = 0;
                // The type's value-1 bit mirrors the sprite and its value-2 bit sets data[3]. Type
                // 3 does both.
                if (type == 1 || type == 3) {
                    sa.mirror = 1;
                } else {
                    sa.mirror = 0;
                }
                sa.source = decals[fd[30] + i].parts[0];
                sa.finished = false;
                if (type == 2 || type == 3) {
                    member.data[3] = 1;
                } else {
                    member.data[3] = 0;
                }
            }
        }
        unit.applyFlags(slotFlags[4], true);
        int fmd = Actor.reactionOf(slotFlags[4]);
        unit.setReaction(fmd);
        // Reaction 0 shows no message.
        if (fmd == 2) {
            showMessage(385, -1);
        } else if (fmd == 1) {
            showMessage(384, -1);
        } else if (fmd == -1) {
            showMessage(386, -1);
        }
        // activeDeploy is cleared only after removeFromQueue has used the old index.
        activeDeploy = -1;
        computeMaxValue();
        playTrack(13, 0, 1);
        return true;
    }

    private static int countFreeSlots(int formation) {
        int[] fd = formations[formation];
        int stackSize = fd[31];
        int free = fd[0];
        for (int i = 0; i < stackSize; i++) {
            int ua = altFrames[fd[17 + i]].data[3];
            free -= unitTypes[ua][2];
        }
        return free;
    }

    private static void updateFrame(int frameTimeMs) {
        resetWidgets();
        if (soundOn) {
            budget -= frameTimeMs;
            if (budget <= 0 && advanceLoad > 0) {
                int t = randomRange(0, waveUnits.length);
                // Probes forward from a random start to the next unspawned entry. This ends only
                // while advanceLoad matches the number of false entries.
                while (waveSpawned[t]) {
                    t = (t + 1) % waveUnits.length;
                }
                // The second argument is true only for the wave's first unit.
                if (tryAddToQueue(waveUnits[t], advanceLoad == waveUnits.length)) {
                    // If the queue refuses the unit, budget stays at or below zero and another
                    // pick is tried next frame.
                    waveSpawned[t] = true;
                    budget = randomRange(healthPoints, ammo + 1);
                    advanceLoad--;
                    if (advanceLoad == 0) {
                        playTrack(14, 0, 1);
                        showMessage(383, -1);
                    }
                }
            }
        }
        if (bgLayerB != null) {
            bgLayerB.updateCursor(frameTimeMs);
        }
        bgLayerA.updatePlayer(frameTimeMs, !overlayShown || overlayOffset <= 0);

        // Recomputed every frame so the flags follow the formation under the cursor.
        if (Actor.cursorMode == 0 && activeDeploy >= 0) {
            int actual = altFrames[bonusTable[activeDeploy]].data[3];
            computeSlotFlags(actual, Actor.cursorFormation);
        }

        for (int i = 0; i < 10; i++) {
            altFrames[i].updateUnit(frameTimeMs);
        }
        for (int i = 0; i < decals.length; i++) {
            decals[i].updateDecal(frameTimeMs);
        }

        for (int i = 0; i < enemies.length; i++) {
            enemies[i].updateEnemy(frameTimeMs);
        }
        for (int i = 0; i < airUnits.length; i++) {
            airUnits[i].updateAirUnit(frameTimeMs);
        }

        for (int i = 0; i < pickups.length; i++) {
            pickups[i].updatePickup(frameTimeMs);
        }

        for (int i = 0; i < actorGroupsAlt.length; i++) {
            actorGroupsAlt[i].updateEffect(frameTimeMs);
        }

        if (ally != null) {
            ally.updateAlly(frameTimeMs);
        }

        if (activeEntity != null) {
            activeEntity.updateEntity(frameTimeMs);
        }

        if (hoverSlot > 0) {
            hoverSlot -= frameTimeMs;
            if (hoverSlot <= 0) {
                int eventNo = bgLayerA.data[8];
                // Any other event holds the timer at 1, so the screen change waits until the event
                // is 0 or 5.
                if (eventNo != 0 && eventNo != 5) {
                    hoverSlot = 1;
                } else {
                    changeScreen(60);
                    applyNextScreen();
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
        setClipRect(graphics, 0, 31, 176, 177);
        graphics.drawImage(logoImage, 0 - cameraX2, 31 - cameraY2, 0);
        int i = -1;
        while ((i = findSlotOfType(6, i + 1)) != -1) {
            drawUnitSprite(i);
        }
        // Status is reset each frame. activateTriggered marks a group 1 once it overlaps
        // something, so each group is inserted at most once.
        for (int x = 0; x < actorGroups.length; x++) {
            actorGroups[x].status = 0;
        }
        drawnCount = 0;
        for (int x = 0; x < bulletPool.length; x++) {
            insertSortedSprite(bulletPool[x]);
        }
        for (int x = 0; x < altFrames.length; x++) {
            Actor access = altFrames[x];
            if (access.status != 2) {
                continue;
            }
            // A unit with status 2 triggers groups through its first member.
            Actor o = bulletPool[access.data[7]];
            activateTriggered(o.depth(), o.hitBox(0));
        }
        for (int x = 0; x < decals.length; x++) {
            insertSortedSprite(decals[x]);
        }
        for (int x = 0; x < pickups.length; x++) {
            insertSortedSprite(pickups[x]);
        }
        for (int x = 0; x < enemies.length; x++) {
            insertSortedSprite(enemies[x]);
        }
        for (int x = 0; x < airUnits.length; x++) {
            insertSortedSprite(airUnits[x]);
        }
        for (int x = 0; x < actorGroupsAlt.length; x++) {
            Actor othera = actorGroupsAlt[x];
            insertSortedSprite(othera);
            if (othera.data[8] == 1) {
                activateTriggered(othera.depth(), othera.hitBox(0));
            } else {
                activateTriggered(othera.depth(), othera.parts[0].hitBox());
            }
        }
        if (ally != null) {
            insertSortedSprite(ally);
            activateTriggered(ally.depth(), ally.hitBox(0));
        }
        if (activeEntity != null) {
            insertSortedSprite(activeEntity);
            if (activeEntity.data[7] == 1) {
                activateTriggered(activeEntity.depth(), activeEntity.hitBox(0));
            } else {
                activateTriggered(activeEntity.depth(), activeEntity.parts[0].hitBox());
            }
        }
        insertSortedSprite(bgLayerA);
        activateTriggered(bgLayerA.depth(), bgLayerA.hitBox(0));
        if (bgLayerB != null) {
            insertSortedSprite(bgLayerB);
        }
        // Depth -1 keeps bgLayerB out of both the draw list and triggering.
        if (bgLayerB != null && bgLayerB.depth() != -1) {
            activateTriggered(bgLayerB.depth(), bgLayerB.parts[0].hitBox());
        }
        for (i = 0; i < drawnCount; ++i) {
            effects[i].draw(graphics);
        }
        paintHud();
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
        int[] region = animFrames[countdown];
        int regionX = region[0];
        int regionW = region[2];
        int px = bgLayerA.x;
        int py = bgLayerA.y;
        // rel is the player's position across the region, from 0 to 4096. The shift overflows once
        // px - regionX reaches 524288 units (1024 pixels).
        int rel = (px - regionX << 12) / regionW;
        // Each factor is 0 within 10% (409) of its edge and reaches 4096 at 60%. For example, rel
        // 1229 gives a left factor of 1640, about 40%.
        int leftFactor = clampInt((rel - 409) << 1, 0, 4096);
        int rightFactor = clampInt((4096 - rel - 409) << 1, 0, 4096);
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
            cameraX2 = cameraBoundX * 8 >> 12;
            cameraY2 = cameraBoundY * 8 >> 12;
            positionObjects();
        }
    }

    static final void checkWaveClear() {
        if (advanceLoad == 0) {
            boolean clr = true;
            for (int i = 0; i < 10; i++) {
                clr = clr && altFrames[i].status == 0;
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
        int count = animFrames.length;
        for (int r = 0; r < count; r++) {
            int rx = animFrames[r][0];
            int ry = animFrames[r][1];
            int rw = animFrames[r][2];
            int rh = animFrames[r][3];
            // Edges are inclusive at left and top and exclusive at right and bottom. Later regions
            // win where regions overlap.
            if (ax1 >= rx && ax1 < rx + rw && ay1 >= ry && ay1 < ry + rh) {
                iRet = r;
            }
        }
        return iRet;
    }

    static final int regionIndexOf(int i) {
        // enemyTable holds pixel positions, with the view starting at y 31. This converts them to
        // world units before the lookup.
        return findRegion((enemyTable[i][0] - 0 << 12) / 8, (enemyTable[i][1] - 31 << 12) / 8);
    }

    static final void updateCurrentRegion() {
        countdown = findRegion(bgLayerA.x, bgLayerA.y);
    }

    private static void activateTriggered(int screen, int[] an) {
        int x = actorGroups.length;
        for (int i = 0; i < x; i++) {
            Actor a = actorGroups[i];
            if (a.status != 0) {
                continue;
            }
            if (a.intersects(screen, an)) {
                insertSortedSprite(a);
                a.status = 1;
                activateChain(i);
            }
        }
    }

    /**
     * Follows up to three links in data[9..11], stopping at -1. Status is set before recursing, so
     * cyclic links end.
     */
    private static void activateChain(int i) {
        int[] links = actorGroups[i].data;
        for (int k = 0; k < 3; k++) {
            if (links[9 + k] == -1) {
                break;
            }
            Actor a = actorGroups[links[9 + k]];
            if (a.status != 0) {
                continue;
            }
            insertSortedSprite(a);
            a.status = 1;
            activateChain(links[9 + k]);
        }
    }

    /**
     * Stores (ax, ay) into levelIndex and bonus, flipped so its dot product with the move (ex, ey)
     * is positive. A zero dot product stores zero.
     */
    private static void setOffsetByVector(int ex, int ey, int ax, int ay) {
        int dot = ((ax) * ex >> 12)
                + ((ay) * ey >> 12);
        if (dot == 0) {
            levelIndex = 0;
            bonus = 0;
            return;
        }
        int sign = signInt(dot);
        levelIndex = ax * sign;
        bonus = ay * sign;
    }

    // Distance along the move before a circle of radius 2688 hits the segment, or ap + 1
    private static int clipSegment(int i, boolean dpa, int j, boolean dpb, int ax, int ay, int ex, int ey, int ap) {
        int ia = i << 2;
        int ja = j << 2;
        int ai2 = segments[ia + 0];
        int ai3 = segments[ia + 1];
        int bi2 = segments[ja + 0];
        int bi3 = segments[ja + 1];
        int nx = segments[ia + 2];
        int ny = segments[ia + 3];
        // (nx, ny) acts as the segment's unit direction. approach is the move's speed across the
        // line, and dist is the start point's signed distance from it.
        int approach = (ny * ex >> 12) - (nx * ey >> 12);
        int dist = crossFixed(ai2, ai3, nx, ny, ax, ay);
        if (approach != 0 && absInt(dist) > 2688) {
            // These are the times at which the signed distance reaches +2688 or -2688. A negative
            // time lies behind the start and becomes ap + 1, meaning no hit.
            int t1 = (2688 - dist << 12) / approach;
            int t2 = (-2688 - dist << 12) / approach;
            if (t1 < 0) {
                t1 = ap + 1;
            }
            if (t2 < 0) {
                t2 = ap + 1;
            }
            int t;
            if ((t = minInt(t1, t2)) <= ap) {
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
                if (bi2 != ai2) {
                    u1 = (cx - ai2 << 12) / (bi2 - ai2);
                    if (ai3 == bi3) {
                        u2 = u1;
                    }
                }
                if (ai3 != bi3) {
                    u2 = (cy - ai3 << 12) / (bi3 - ai3);
                    if (ai2 == bi2) {
                        u1 = u2;
                    }
                }
                int u;
                if ((u = u1 + u2 >> 1) >= 0 && u <= 4096) {
                    setOffsetByVector(ex, ey, nx, ny);
                    return t;
                }
            }
        } else if (approach == 0 && absInt(dist) >= 2688) {
            return ap + 1;
        }
        // This is reached when the move starts inside the radius or the line contact falls outside
        // the segment. Only the end circles can then stop the move.
        int ta = ap + 1;
        int tb = ap + 1;
        if (dpa) {
            // Casting backwards from the point against a 2688 circle around the start gives the
            // same distance as the moving circle reaching the point.
            ta = circleIntersect(ai2, ai3, -ex, -ey, ap, ax, ay, 2688);
        }
        if (dpb) {
            tb = circleIntersect(bi2, bi3, -ex, -ey, ap, ax, ay, 2688);
        }
        if (tb < ta) {
            ta = tb;
            ai2 = bi2;
            ai3 = bi3;
        }
        if (ta <= ap) {
            // This passes the contact vector turned a quarter turn, matching the direction
            // convention of nx, ny.
            setOffsetByVector(ex, ey, (ai3 - (ay + (ey * ta >> 12)) << 12) / 2688, (ax + (ex * ta >> 12) - ai2 << 12) / 2688);
            return ta;
        }
        return ap + 1;
    }

    // Casts the move against the segments of the touched grid cells; returns the shortest hit distance
    static int castRay(int ax, int ay, int ex, int ey, int ap) {
        int[] abp = bounds;
        // The last segmentInfo entry is the point count. Point indexes are packed into one byte
        // and 0xff means absent, so there can be at most 255 points, and bounds needs at least
        // count entries.
        int count = segmentInfo[segmentInfo.length - 1];
        for (int k = 0; k < count; k++) {
            abp[k] = 0xff;
        }
        int minX;
        int maxX;
        if (ex < 0) {
            minX = ax + (ex * ap >> 12);
            maxX = ax;
        } else {
            minX = ax;
            maxX = ax + (ex * ap >> 12);
        }
        int minY;
        int maxY;
        if (ey < 0) {
            minY = ay + (ey * ap >> 12);
            maxY = ay;
        } else {
            minY = ay;
            maxY = ay + (ey * ap >> 12);
        }
        // Cells are 4096 units (8 pixels) wide. The box is widened by the 2688 radius, and the
        // shift rounds negatives down before the clamp to 0.
        int cellX1 = maxInt(0, minX - 2688 >> 12);
        int cellX2 = minInt(gridColumns - 1, maxX + 2688 >> 12);
        int cellY1 = maxInt(0, minY - 2688 >> 12);
        int cellY2 = minInt(gridRows - 1, maxY + 2688 >> 12);
        for (int cx = cellX1; cx <= cellX2; cx++) {
            for (int cy = cellY1; cy <= cellY2; cy++) {
                // Cells are stored column by column.
                int[] ame = gridCells[cx * gridRows + cy];
                int len = ame.length;
                for (int k = 0; k < len && ame[k] != -1; k++) {
                    // Each cell entry packs a point index in its low byte and the index of the
                    // segment's other end in the next byte. -1 ends the list.
                    abp[ame[k] & 0xff] = ame[k] >> 8 & 0xff;
                }
            }
        }
        int best = ap;
        for (int k = 0; k < count; k++) {
            int next;
            if ((next = abp[k] & 0xff) != 0xff) {
                int amf = clipSegment(k, (abp[k] & 0x100) == 0, next, (abp[next] & 0x100) == 0, ax, ay, ex, ey, ap);
                // Setting 0x100 on both ends makes later segments that share a point skip its end
                // circle, so each corner is tested once.
                abp[k] |= 0x100;
                abp[next] |= 0x100;
                if (amf < best) {
                    // levelIndex and bonus are read only when amf < best <= ap, which means
                    // clipSegment just took a hit path and set them. With no hit, cameraY and
                    // clipSaveX keep their old values.
                    cameraY = levelIndex;
                    clipSaveX = bonus;
                    best = amf;
                }
            }
        }
        return best;
    }

    static final void advanceSelection() {
        // u counts the entries before the first negative one.
        int u;
        for (u = 0; u < bonusTable.length; u++) {
            if (bonusTable[u] < 0) {
                break;
            }
        }
        selectedIndex++;
        if (selectedIndex >= u) {
            selectedIndex = 0;
        }
        // The pending unit is skipped once. With a single entry, the selection still lands on it.
        if (selectedIndex == activeDeploy) {
            selectedIndex++;
            if (selectedIndex >= u) {
                selectedIndex = 0;
            }
        }
        if (bonusTable[selectedIndex] == -1) {
            selectedIndex = 0;
        }
    }

    private static void drawUnitSprite(int i) {
        int[] fd = formations[i];
        int frameStep = 0;
        byte duration = 0;
        if (aimSlot >= 0) {
            duration = frameDurations[worldIndex][aimSlot];
        }
        if (aimValue > 0) {
            // For example, duration 3 and aimValue 5 give 10 / 4 + 1 = 3, so fd[4] is drawn.
            // aimValue 0 draws fd[1].
            frameStep = aimValue * 2 / (duration + 1) + 1;
        }
        int apd = fd[1 + frameStep];
        int sx = enemyTable[i][0] - cameraX2;
        int sy = enemyTable[i][1] - cameraY2;
        spriteSheets2[fd[0]].drawFrame(graphics, apd, sx, sy, 0);
    }

    /**
     * Stream order after seekEntry is the id count, the highest id, four offsets, then the ids.
     */
    private static void readPathTable(int i, int id) {
        int path;
        seekEntry(id);
        int apf = readUnsignedShort();
        imageBytes[i] = new byte[readUnsignedShort() + 1];
        for (int j = 0; j < 4; j++) {
            // The cast reads each value as signed 16-bit, so 65535 becomes -1 before scaling.
            levelShorts[i][j] = (short) ((short) readUnsignedShort() * divideRounded(3, 4));
        }
        for (path = 0; path < imageBytes[i].length; path++) {
            imageBytes[i][path] = 0;
        }
        // Unlisted ids map to 0, the same as the first listed id. Positions past 127 wrap negative
        // in the byte.
        for (path = 0; path < apf; path++) {
            imageBytes[i][readUnsignedShort()] = (byte) path;
        }
    }

    /**
     * Must follow readPathTable for the same index. The sheet holds the same arrays, so later
     * changes show through.
     */
    private static void assignTileRenderer(Sprite sprite, int i) {
        spriteSheets[i] = sprite;
        spriteSheets[i].frameMap = imageBytes[i];
        spriteSheets[i].offsets = levelShorts[i];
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
                buttonHeld[i] = true;
                return true;
            }
        } else if (anyKeyHeld()) {
            comboProgress[i] = 0;
        }
        return false;
    }

    private static void toggleSlot(int i) {
        // A track that is on and playing is paused before being switched off.
        if (flagsB[i] && isTrackPlaying(i)) {
            pauseIfPlaying(i);
        }
        flagsB[i] = !flagsB[i];
    }

}
