import javax.microedition.lcdui.Graphics;

/**
 * A game object of a level: the player (kind 0), a customer group (1) and its members (2), the seat of
 * a table (3), the objects of types 1, 3 and 2 (4, 5, 6), a static prop (7), the bonus timer (8), a
 * decoration (9), the objects of types 7 and 8 (10, 11). GameCanvas creates them, resets them and
 * calls their per-kind update once a frame in state 50; they act through GameCanvas's entry points.
 *
 * Rules the callers leave open, taken here (the plainest ones their data and names allow):
 * - objectBounds {x, y, w, h} is an object's reach zone; the focus is the first object (index order)
 *   whose zone holds the player and that offers an action. Table actions in this order: 0 seat the
 *   following group, 3 take the payment, 2 deliver dishes, 1 take an order, 14 give the special item,
 *   4 clear dirty seats; 6 pick up dishes at a type-1 counter, 5 hand order slips to a type-2 point,
 *   7 drop dishes at a type-3 point, 10 take a group from the line, 12 go through a door, 13 take a
 *   special item (type 6), 17 type 8 (nothing to do). Type 7 is not focusable.
 * - Service cycle: reading the menu (status 3, unitTypes[t][12] s) -> 4 wants to order -> the order
 *   (kind unitTypes[t][14], count unitTypes[t][2]) becomes a slip carried to a type-2 point (mode 3)
 *   -> prepared there for its data[1] (orders in parallel) -> dishes on its type-1 counter -> picked
 *   up (mode 1) -> delivered to the matching group in status 5 -> 6 eating (unitTypes[t][13] s) -> 7
 *   wants to pay -> pays unitTypes[t][0] + unitTypes[t][1] * hearts / 8 and leaves dishes on its
 *   seats (table params[21+n] = 1) -> cleared (mode 2) -> dropped at a type-3 point.
 * - One kind of load at a time; at most min(4, carryCapacity) goals; freeCarrySlots = carryCapacity - goalCount.
 * - Patience: 8 hearts (data[5]) lost one per data[1] seconds in statuses 4, 5, 7 only, frozen while
 *   the bonus timer runs; at 0 the group leaves angry: -unitTypes[t][1] points and 4.0 of the current
 *   life (a life is lost at 0). Table reactions: net = good matchup + good trait - bad matchup - bad
 *   trait - dirty seat; applyFlags adds net to the hearts, reactionOf clamps net to -1..2, setReaction
 *   shows it 2 s. showEffect(n) makes the group n/2 more patient. setSelectionState(0) frees only
 *   groups in status >= 3 (the tutorial script calls it on the whole line).
 * - Walking: castRay along the key direction, back off 32 units at contact, one slide along the wall
 *   vector (slideX, slideY); followers and scripted walks do not collide. Followers go per axis
 *   to 2.5 units behind the player and go through doors with it; a door puts the player at its
 *   target's position plus its own offset.
 * - Tutorial steps 2-9 are reported every frame while their state holds; hints 1-6 with the same
 *   states, queue hints 8-14 then 7 at the line; at most one popup a frame (nextState == -1), and the
 *   player reports only while input is on.
 * - Anims: player walk 0-2 / idle 6-8 (side, up, down; left = side flipped), fidget 24 every 2-8 s of
 *   standing, part 1 = kind icon of the first goal (sheet 27), part 2 = load (sheet 25 anims 1-3, or
 *   the special item's sheet); members 0 walk, 1 stand, 2 sit, 3/4 eat standing/sitting, members k >= 1
 *   hang 8k px left of member 0 in the line; group icons of sheet 60: 0-3 reaction -1..2, 4 request, 5
 *   urgent, 6 waiting, 8 selected in the line; seat anim 6 = dishes left; type 3 plays 3+k once per
 *   drop; type 7's marker (anim 4) is shown the first 6 s; type 8 plays anim data[1] (data[2] loops, 0 = loop).
 * - Order popup via addEffect above the table; off-screen requests (4, 7) get edge markers 0/1; the
 *   size bubble of a group shows in the line and while following. Sounds: 12 pay, 15 angry exit, 17
 *   the other actions. Props overlap strictly and lie in front when depth > d; kinds 9/11 use a
 *   1-px anchor box as hitBox(0).
 */
public class Actor {
    public int[] data;
    public Sprite2[] sprites;
    public int state, x, y;
    /**
     * Player state is static, so only one player exists at a time. speed 24576 moves 6 units, 48
     * px, per second (4096 dt = 1 s): at dt 205, step is 1230.
     */
    public static int dirX, dirY, highlightIndex = -1, selectedIndex = -1, goalCount, idleTimer, lives = 3, moveSpeed, pathIndex, pathLength, targetIndex, speed = 24576, targetX, targetY, velocityX, velocityY, waitTime;
    public static boolean moving;

    private int kind;
    // 0 left, 1 right, 2 up, 3 down
    private static int facing;
    // Scratch box for the anchor hit boxes of kinds 9 and 11
    private static int[] anchorBox = new int[4];

    public Actor(int kind, int n, int p) {
        this.kind = kind;
        // n ints of per-kind data and p drawable parts, all created up front.
        data = new int[n];
        state = 0;
        sprites = new Sprite2[p];
        for (int i = 0; i < p; i++) {
            sprites[i] = new Sprite2();
        }
    }

    // ---------------------------------------------------------------- helpers

    // World units to pixels (4096 = 8 px)
    private static int px(int w) {
        return GameCanvas.toFixed(w, 21);
    }

    // Starts an anim only when another one shows, so a looping anim is not restarted every frame
    private static void play(Sprite2 s, int anim) {
        if (s.currentAnim != anim) {
            s.setAnim(anim, -1);
        }
    }

    // Shows a part, starting its anim when it was hidden or showed another one
    private static void show(Sprite2 s, int anim) {
        if (!s.visible || s.currentAnim != anim) {
            s.setAnim(anim, -1);
        }
        s.visible = true;
    }

    // At most one popup a frame: a hint opens only while no state change is pending
    private static void hint(int h) {
        if (GameCanvas.nextState == -1) {
            GameCanvas.showHint(h);
        }
    }

    /**
     * At most 4 goals, because data holds four kinds (0-3) and four counts (4-7).
     */
    private static int capacity() {
        return GameCanvas.min(4, GameCanvas.carryCapacity);
    }

    // Index into units of the first group at table k in status s, or -1
    private static int groupAt(int k, int s) {
        int[] p = GameCanvas.objectData[k];
        // p[31] is the number of groups at the table and p[17..] their unit indices.
        for (int i = 0; i < p[31]; i++) {
            if (GameCanvas.units[p[17 + i]].state == s) {
                return p[17 + i];
            }
        }
        return -1;
    }

    // The first status-5 group at table k whose order is a carried goal: group index << 2 | goal
    private static int matchAt(int k, int[] goals) {
        int[] p = GameCanvas.objectData[k];
        for (int i = 0; i < p[31]; i++) {
            Actor g = GameCanvas.units[p[17 + i]];
            if (g.state == 5) {
                int[] def = GameCanvas.unitTypes[g.data[3]];
                for (int n = 0; n < goalCount; n++) {
                    if (goals[n] == def[14] && goals[4 + n] == def[2]) {
                        // Goal n is below 4, so it fits in the two low bits; callers split the
                        // result with m >> 2 and m & 3.
                        return p[17 + i] << 2 | n;
                    }
                }
            }
        }
        return -1;
    }

    private void addGoal(int goalKind, int count) {
        // Callers check goalCount < capacity() first, so the index stays within 0..3.
        data[goalCount] = goalKind;
        data[4 + goalCount] = count;
        goalCount++;
    }

    private void removeGoal(int n) {
        // Later goals shift down one place, and the freed last slot is cleared.
        goalCount--;
        for (int i = n; i < goalCount; i++) {
            data[i] = data[i + 1];
            data[4 + i] = data[5 + i];
        }
        data[goalCount] = 0;
        data[4 + goalCount] = 0;
    }

    // Net score of a table-reaction bit set
    private static int net(int f) {
        // Bits 2 and 4 add one each, bits 1, 8 and 16 take one each: f = 6 gives 2, f = 10 gives
        // 0, f = 25 gives -3.
        return ((f & 2) != 0 ? 1 : 0) + ((f & 4) != 0 ? 1 : 0) - (f & 1) - ((f & 8) != 0 ? 1 : 0) - ((f & 0x10) != 0 ? 1 : 0);
    }

    // Moves along (ex, ey) by up to step; returns the distance the wall left free
    private int walkAlong(int ex, int ey, int step) {
        int d = GameCanvas.castRay(x, y, ex, ey, step);
        // Stops 32 units short of the wall; within 32 units of it the actor does not move at all.
        int m = d >= step ? step : d - 32;
        if (m > 0) {
            // Directions use 4096 for 1: ex 4096 with m 1230 moves x by 1230.
            x += ex * m >> 12;
            y += ey * m >> 12;
        }
        return d;
    }

    // ---------------------------------------------------------------- drawing, depth, boxes

    public void draw(Graphics g) {
        switch (kind) {
            case 0:
                // Placed again before drawing, so a camera move since the update is picked up.
                placePlayer();
                sprites[0].draw(g);
                if (sprites[2].visible) {
                    sprites[2].draw(g);
                }
                if (sprites[1].visible) {
                    sprites[1].draw(g);
                }
                break;
            case 2: {
                Sprite2 s = sprites[0];
                s.draw(g);
                // The first member draws its group, which is in no draw list
                Actor group = GameCanvas.units[data[0]];
                // Only member 0 draws the group's parts, so they are drawn once and at its depth.
                if (GameCanvas.unitMembers[group.data[7]] == this && group.state != 0) {
                    if (group.state == 1 || group.state == 2) {
                        int top = s.getBounds()[1];
                        GameCanvas.drawIconBubble(s.getScreenX(), top, GameCanvas.unitTypes[group.data[3]][2]);
                    }
                    if (group.sprites[0].visible) {
                        group.sprites[0].draw(g);
                    }
                    if (group.sprites[1].visible) {
                        group.sprites[1].draw(g);
                    }
                }
                break;
            }
            case 7:
                // data[7] is the sheet and data[8] the frame; data[4], data[5] are world pixels
                // turned into screen pixels here.
                GameCanvas.sprites[data[7]].drawFrame(g, data[8], data[4] - GameCanvas.viewX, data[5] - GameCanvas.cameraY, 0);
                break;
            case 8:
                if (state == 1) {
                    sprites[0].draw(g);
                }
                break;
            case 9:
                sprites[0].draw(g);
                break;
            case 10:
            case 11:
                sprites[0].draw(g);
                if (sprites[1].visible) {
                    sprites[1].draw(g);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                if (sprites[0].visible) {
                    sprites[0].draw(g);
                }
                break;
            default:
                break;
        }
    }

    public int depth() {
        switch (kind) {
            case 0:
                return px(y) + 31;
            case 2: {
                Sprite2 s = sprites[0];
                // -1 for a hidden or unset part; other values are world y (screen y + cameraY).
                return s.visible && s.anim != null ? s.getScreenY() + GameCanvas.cameraY : -1;
            }
            case 3:
            case 4:
            case 5:
            case 6:
                return sprites[0].visible ? sprites[0].y + GameCanvas.cameraY : -1;
            case 7:
                return data[5] + data[6];
            case 8:
                // Draws just in front of the player it sits on.
                return state == 1 ? GameCanvas.player.depth() + 1 : -1;
            case 9:
                return data[1] + data[2];
            case 10:
                return GameCanvas.objectPositions[data[6]][1];
            case 11:
                return GameCanvas.objectPositions[data[3]][1];
            default:
                return -1;
        }
    }

    // Screen box {l, t, r, b} of the body; kinds 9 and 11 give the 1-px box of their anchor
    public int[] hitBox(int a) {
        Sprite2 s = sprites[a];
        if (kind == 9 || kind == 11) {
            // The box is one shared array, overwritten by the next call.
            anchorBox[0] = s.x;
            anchorBox[1] = s.y;
            anchorBox[2] = s.x + 1;
            anchorBox[3] = s.y + 1;
            return anchorBox;
        }
        return s.getBounds();
    }

    // A prop lies over the actor at depth d with screen box b
    public boolean intersects(int d, int[] b) {
        // Only props, and only when they lie deeper than d; the test is strict, so boxes that only
        // touch do not overlap.
        if (kind != 7 || depth() <= d) {
            return false;
        }
        // data[0..3] is the prop's world box l, t, r, b.
        int l = data[0] - GameCanvas.viewX;
        int t = data[1] - GameCanvas.cameraY;
        int r = data[2] - GameCanvas.viewX;
        int bt = data[3] - GameCanvas.cameraY;
        return l < b[2] && b[0] < r && t < b[3] && b[1] < bt;
    }

    public boolean isVisible() {
        return sprites[0].visible;
    }

    public int getX() {
        return px(x) - GameCanvas.viewX;
    }

    public int getY() {
        // The +31 matches placePlayer's feet offset.
        return px(y) + 31 - GameCanvas.cameraY;
    }

    // ---------------------------------------------------------------- the player (kind 0)

    public static void updateFacing() {
        int ax = GameCanvas.abs(dirX);
        int ay = GameCanvas.abs(dirY);
        // Ties go to the horizontal facing; with no direction at all the facing is 1, right.
        if (ax >= ay) {
            facing = dirX < 0 ? 0 : 1;
        } else {
            facing = dirY < 0 ? 2 : 3;
        }
    }

    // The player's per-level reset, starting with carry mode d
    public void setDirection(int d) {
        for (int i = 0; i < 8; i++) {
            // Clears the goal kinds and counts (0-7); data[8] is the carry mode.
            data[i] = 0;
        }
        data[8] = d;
        goalCount = 0;
        lives = 3;
        for (int i = 9; i < 12; i++) {
            // One health value per life (data[9..11]); leaveAngry drains data[8 + lives], so with
            // 3 lives data[11] goes first.
            data[i] = GameCanvas.maxHealth;
        }
        selectedIndex = -1;
        highlightIndex = -1;
        sprites[1].visible = false;
        sprites[2].visible = false;
        GameCanvas.dirtyFlags |= 2;
    }

    private void placePlayer() {
        Sprite2 body = sprites[0];
        body.x = px(x) - GameCanvas.viewX;
        body.y = px(y) + 31 - GameCanvas.cameraY;
    }

    public void updateAnimation() {
        placePlayer();
        Sprite2 body = sprites[0];
        // Walk 0 or idle 6, plus 0 for side, 1 for up (facing 2), 2 for down (facing 3).
        int anim = (moving ? 0 : 6) + (facing <= 1 ? 0 : facing - 1);
        // The fidget (anim 24) plays to its end unless the player starts moving.
        if (moving || body.currentAnim != 24 || body.finished) {
            play(body, anim);
        }
        body.flip = facing == 0 ? 1 : 0;
        int top = body.getBounds()[1] - body.getScreenY();
        Sprite2 icon = sprites[1];
        if (goalCount > 0) {
            show(icon, data[0]);
            icon.x = 0;
            icon.y = top;
        } else {
            icon.visible = false;
        }
        Sprite2 load = sprites[2];
        int mode = data[8];
        load.x = 0;
        load.y = -8;
        if (mode >= 1 && mode <= 3) {
            // A sheet swap hides the part, so show() restarts the anim on the new sheet.
            if (load.anim != GameCanvas.sprites[25]) {
                load.anim = GameCanvas.sprites[25];
                load.visible = false;
            }
            show(load, mode);
        } else if (mode != 5) {
            load.visible = false;
        }
    }

    public void advance(int dt, boolean in) {
        byte[] keys = GameCanvas.keyState;
        int key = 0;
        if (in) {
            // Only the newest held key reports a count above 0
            for (int k = 1; k <= 4; k++) {
                if (keys[k] > 0) {
                    key = k;
                }
            }
        }
        if (key != 0) {
            // Key 1 up, 2 down, 3 left, 4 right.
            dirX = key == 3 ? -4096 : key == 4 ? 4096 : 0;
            dirY = key == 1 ? -4096 : key == 2 ? 4096 : 0;
            updateFacing();
            int ox = x;
            int oy = y;
            int step = speed * dt >> 12;
            if (step > 0) {
                int d = walkAlong(dirX, dirY, step);
                // Blocked early: the rest of the step, step - d, goes along the wall vector.
                if (d < step) {
                    int sx = GameCanvas.slideX;
                    int sy = GameCanvas.slideY;
                    if (sx != 0 || sy != 0) {
                        walkAlong(sx, sy, step - d);
                    }
                }
            }
            // Velocity is the real displacement, so walking into a wall counts as not moving.
            velocityX = x - ox;
            velocityY = y - oy;
            moving = velocityX != 0 || velocityY != 0;
        } else {
            moving = false;
            velocityX = 0;
            velocityY = 0;
        }
        GameCanvas.updateCurrentRegion();
        GameCanvas.scrollCamera();
        findFocus();
        // A count of 1 is the first frame of a press, so holding the key acts only once.
        if (in && keys[5] == 1 && selectedIndex >= 0) {
            select(selectedIndex);
        }
        if (moving) {
            // 8192..32768 is 2-8 s of standing before the next fidget.
            idleTimer = GameCanvas.randomRange(8192, 32768);
        } else {
            idleTimer -= dt;
            if (idleTimer <= 0) {
                sprites[0].setAnim(24, 1);
                idleTimer = GameCanvas.randomRange(8192, 32768);
            }
        }
        updateAnimation();
        for (int i = 0; i < 3; i++) {
            sprites[i].update(dt);
        }
        GameCanvas.freeCarrySlots = GameCanvas.carryCapacity - goalCount;
        if (in) {
            if (data[8] == 1) {
                GameCanvas.advanceSequence(6);
                hint(4);
            } else if (data[8] == 2) {
                GameCanvas.advanceSequence(9);
            }
            // GameCanvas.selectedIndex is the line slot, not this class's selectedIndex. hint()
            // lets at most one popup open a frame, so the first hint in this order wins.
            if (highlightIndex == 10 && GameCanvas.squad[GameCanvas.selectedIndex] >= 0) {
                for (int h = 8; h <= 14; h++) {
                    hint(h);
                }
                hint(7);
            }
        }
    }

    // The object in reach and what key 5 does there
    private void findFocus() {
        int found = -1;
        int action = -1;
        int count = GameCanvas.objectTypes.length;
        // Stops at the first object that offers an action; objects whose zone holds the player but
        // offer none are passed over.
        for (int k = 0; k < count && action < 0; k++) {
            int[] b = GameCanvas.objectBounds[k];
            if (x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) {
                action = actionAt(k);
                found = k;
            }
        }
        // No action clears both the focus and the action.
        selectedIndex = action < 0 ? -1 : found;
        highlightIndex = action;
    }

    private int actionAt(int k) {
        int[] p = GameCanvas.objectData[k];
        int mode = data[8];
        switch (GameCanvas.objectTypes[k]) {
            case 0: {
                // The order of these tests is the priority order of table actions.
                if (GameCanvas.hasActiveSlot() && GameCanvas.canDeploy(k)) {
                    return 0;
                }
                if (groupAt(k, 7) >= 0) {
                    return 3;
                }
                if (mode == 1 && matchAt(k, data) >= 0) {
                    return 2;
                }
                // Orders can be taken empty-handed or while already carrying slips (mode 3), up to
                // capacity().
                if (groupAt(k, 4) >= 0 && (mode == 0 || mode == 3) && goalCount < capacity()) {
                    return 1;
                }
                if (mode == 5 && (groupAt(k, 4) >= 0 || groupAt(k, 5) >= 0 || groupAt(k, 7) >= 0)) {
                    return 14;
                }
                if (mode == 0 || mode == 2) {
                    for (int n = 0; n < p[0]; n++) {
                        if (p[21 + n] == 1) {
                            return 4;
                        }
                    }
                }
                return -1;
            }
            case 1: {
                if ((mode == 0 || mode == 1) && goalCount < capacity() && GameCanvas.typeOneActors[p[0]].holds()) {
                    return 6;
                }
                return -1;
            }
            case 2:
                return mode == 3 ? 5 : -1;
            case 3:
                return mode == 1 || mode == 2 ? 7 : -1;
            case 4:
                // Only a line group that is not already the one being led.
                return GameCanvas.squad[GameCanvas.selectedIndex] >= 0 && GameCanvas.selectedIndex != GameCanvas.activeSlot ? 10 : -1;
            case 5:
                return 12;
            case 6:
                return GameCanvas.specialItemIndex >= 0 && GameCanvas.specialItemCount > 0 && mode == 0 ? 13 : -1;
            case 8:
                return 17;
            default:
                return -1;
        }
    }

    // Acts on object k with the focused action (key 5, or the script's popup)
    public void select(int k) {
        int[] p = GameCanvas.objectData[k];
        int[][] pos = GameCanvas.objectPositions;
        // Acts on the action found by the last findFocus; k must be the object it was found on.
        int action = highlightIndex;
        switch (action) {
            case 0:
                GameCanvas.tryDeployUnit(k);
                break;
            case 1: {
                int g = groupAt(k, 4);
                // Returns before the sound and the freeCarrySlots update.
                if (g < 0) {
                    return;
                }
                Actor group = GameCanvas.units[g];
                int[] def = GameCanvas.unitTypes[group.data[3]];
                addGoal(def[14], def[2]);
                // Mode 3: carrying order slips.
                data[8] = 3;
                group.setSelectionState(5);
                GameCanvas.addEffect(pos[k][0], pos[k][1], def[14], def[2]);
                break;
            }
            case 2: {
                int m = matchAt(k, data);
                if (m < 0) {
                    return;
                }
                removeGoal(m & 3);
                GameCanvas.units[m >> 2].setSelectionState(6);
                if (goalCount == 0) {
                    data[8] = 0;
                }
                break;
            }
            case 3: {
                int g = groupAt(k, 7);
                if (g >= 0) {
                    GameCanvas.units[g].pay();
                }
                break;
            }
            case 4:
                for (int n = 0; n < p[0]; n++) {
                    p[21 + n] = 0;
                }
                data[8] = 2;
                break;
            case 5: {
                int[] order = GameCanvas.typeTwoActors[p[0]].data;
                int n = 0;
                while (n < goalCount) {
                    int free = 0;
                    // Nine slots at the point; -1 marks a free one. order[1] is the preparation
                    // time for every slip.
                    while (free < 9 && order[4 + free] != -1) {
                        free++;
                    }
                    // When the point is full, the remaining goals stay carried and the mode stays
                    // 3.
                    if (free == 9) {
                        break;
                    }
                    order[4 + free] = data[n];
                    order[13 + free] = data[4 + n];
                    order[22 + free] = order[1];
                    // removeGoal shifts the next goal into slot n, so n is not advanced.
                    removeGoal(n);
                }
                if (goalCount == 0) {
                    data[8] = 0;
                }
                break;
            }
            case 6: {
                int[] dishes = GameCanvas.typeOneActors[p[0]].data;
                // Takes dishes from the 10 counter slots (kind at 10 + n, count at n) until
                // capacity() is reached; the rest stay on the counter.
                for (int n = 0; n < 10 && goalCount < capacity(); n++) {
                    if (dishes[10 + n] >= 0) {
                        addGoal(dishes[10 + n], dishes[n]);
                        dishes[10 + n] = -1;
                        dishes[n] = 0;
                    }
                }
                data[8] = 1;
                break;
            }
            case 7: {
                // Everything carried is dropped at once.
                goalCount = 0;
                for (int i = 0; i < 8; i++) {
                    data[i] = 0;
                }
                data[8] = 0;
                Actor drop = GameCanvas.typeThreeActors[p[0]];
                drop.data[0] = 1;
                drop.sprites[0].setAnim(3 + p[0], 1);
                drop.updateState();
                break;
            }
            case 10:
                GameCanvas.selectSlot(GameCanvas.selectedIndex);
                GameCanvas.resetSelection();
                break;
            case 12: {
                int t = p[0];
                // The target's position is in pixels; -31 mirrors the +31 feet offset, then the
                // door's offset is added in world units.
                x = GameCanvas.toFixed(pos[t][0], 3) + p[1];
                y = GameCanvas.toFixed(pos[t][1] - 31, 3) + p[2];
                for (int i = 0; i < 10; i++) {
                    Actor group = GameCanvas.units[i];
                    // Following groups (status 2) are moved along through the door.
                    if (group.state == 2) {
                        group.x = x;
                        group.y = y;
                    }
                }
                GameCanvas.updateCurrentRegion();
                GameCanvas.scrollCamera();
                break;
            }
            case 13: {
                GameCanvas.specialItemCount--;
                data[8] = 5;
                Sprite2 load = sprites[2];
                load.anim = GameCanvas.sprites[p[4]];
                load.setAnim(0, -1);
                load.visible = true;
                break;
            }
            case 14: {
                int g = groupAt(k, 4);
                if (g < 0) {
                    g = groupAt(k, 5);
                }
                if (g < 0) {
                    g = groupAt(k, 7);
                }
                if (g < 0) {
                    return;
                }
                Actor group = GameCanvas.units[g];
                // Full hearts, and a whole heart interval before the next loss.
                group.data[5] = 8;
                group.data[9] = 4096;
                group.setReaction(2);
                data[8] = 0;
                sprites[2].visible = false;
                break;
            }
            default:
                // 17: the type-8 object only shows where it is
                return;
        }
        GameCanvas.freeCarrySlots = GameCanvas.carryCapacity - goalCount;
        // These actions make no sound here; pay plays its own sound 12.
        if (action != 0 && action != 3 && action != 10 && action != 12) {
            GameCanvas.playSound(17, 0, 1);
        }
    }

    // The script moved the player itself (x, y, dirX, dirY, moveSpeed)
    public void move(int dt) {
        // Only the anim and camera follow; the script sets the position.
        moving = moveSpeed > 0;
        if (moving) {
            updateFacing();
        }
        GameCanvas.updateCurrentRegion();
        GameCanvas.scrollCamera();
        updateAnimation();
        sprites[0].update(dt);
    }

    public void stop() {
        moving = false;
        velocityX = 0;
        velocityY = 0;
        updateAnimation();
    }

    // ---------------------------------------------------------------- customer groups (kind 1)

    public void setSelectionState(int s) {
        int[] d = data;
        int[] def = GameCanvas.unitTypes[d[3]];
        int count = def[2];
        Actor[] members = GameCanvas.unitMembers;
        if (s == 0) {
            // Groups in the line (1) or following (2) are not freed.
            if (state < 3) {
                return;
            }
            int table = d[4];
            // All four member slots are reset, even past the group's size.
            for (int k = 0; k < 4; k++) {
                Actor m = members[d[7] + k];
                // A group leaving after its meal (7) marks each seated member's seat dirty.
                if (state == 7 && table >= 0 && m.data[1] >= 0 && k < count) {
                    GameCanvas.objectData[table][21 + m.data[1]] = 1;
                }
                Sprite2 ms = m.sprites[0];
                ms.visible = false;
                ms.parent = null;
                ms.x = 0;
                ms.y = 0;
                m.data[1] = -1;
            }
            if (table >= 0) {
                int[] p = GameCanvas.objectData[table];
                int i = 0;
                // Takes the group out of the table's list, shifts the later ones down and clears
                // the last slot.
                while (i < p[31] && p[17 + i] != d[0]) {
                    i++;
                }
                if (i < p[31]) {
                    p[31]--;
                    for (; i < p[31]; i++) {
                        p[17 + i] = p[18 + i];
                    }
                    p[17 + p[31]] = -1;
                }
            }
            d[4] = -1;
            sprites[0].visible = false;
            sprites[1].visible = false;
            state = 0;
            GameCanvas.updateMaxCapacity();
            GameCanvas.checkWaveClear();
            return;
        }
        state = s;
        if (s == 1) {
            // Member 0 leads, and members k >= 1 hang 8k px to its left.
            Sprite2 first = members[d[7]].sprites[0];
            for (int k = 0; k < count; k++) {
                Sprite2 ms = members[d[7] + k].sprites[0];
                ms.visible = true;
                ms.flip = 0;
                ms.setAnim(1, -1);
                if (k == 0) {
                    ms.parent = null;
                } else {
                    ms.parent = first;
                    ms.x = -8 * k;
                    ms.y = 0;
                }
            }
            sprites[0].visible = false;
        } else if (s == 3) {
            // d[6] counts down the reading time, then the eating time.
            d[6] = def[12];
            for (int k = 0; k < 4; k++) {
                Sprite2 ms = members[d[7] + k].sprites[0];
                ms.x = 0;
                ms.y = 0;
            }
        } else if (s == 6) {
            d[6] = def[13];
        }
    }

    // Pays for the meal and leaves (status 7)
    private void pay() {
        int[] def = GameCanvas.unitTypes[data[3]];
        // Bill + tip * hearts / 8: 8 hearts give 10 + 5 = 15, 3 hearts give 10 + 15 >> 3 = 11.
        GameCanvas.awardScore(def[0] + (def[1] * data[5] >> 3), 0, this);
        GameCanvas.playSound(12, 0, 1);
        setSelectionState(0);
    }

    // Runs out of patience: a fine and a bite out of the player's current life
    private void leaveAngry() {
        int[] def = GameCanvas.unitTypes[data[3]];
        // A zero tip means no fine.
        if (def[1] > 0) {
            GameCanvas.awardScore(-def[1], 1, this);
        }
        GameCanvas.playSound(15, 0, 1);
        if (lives > 0) {
            int[] pd = GameCanvas.player.data;
            // 16384 is 4.0 in 4096 fixed point; a life is only lost once its health reaches 0.
            pd[8 + lives] -= 16384;
            if (pd[8 + lives] <= 0) {
                pd[8 + lives] = 0;
                lives--;
                GameCanvas.dirtyFlags |= 2;
            }
        }
        setSelectionState(0);
    }

    public void applyFlags(int f, boolean b) {
        // Hearts stay within 0..8.
        data[5] = GameCanvas.clamp(data[5] + net(f), 0, 8);
    }

    public static int reactionOf(int f) {
        return GameCanvas.clamp(net(f), -1, 2);
    }

    public void setReaction(int r) {
        data[10] = r;
        // 8192 is 2 s.
        data[11] = 8192;
        // A reaction that leaves no hearts sends the group away at once.
        if (data[5] == 0) {
            leaveAngry();
        }
    }

    public void showEffect(int e) {
        // Scales the heart interval by 1 + e / 2: 81920 (20 s) with e 1 becomes 122880 (30 s).
        data[1] += data[1] * e / 2;
    }

    public void updateUnit(int dt) {
        if (state == 0) {
            return;
        }
        int[] d = data;
        int[] def = GameCanvas.unitTypes[d[3]];
        Actor first = GameCanvas.unitMembers[d[7]];
        boolean walked = false;
        switch (state) {
            case 1:
                if (d[8] == 1) {
                    hint(1);
                }
                break;
            case 2: {
                Actor player = GameCanvas.player;
                // 10240 is 2.5 units behind the player, opposite the key direction.
                int tx = player.x - (dirX * 10240 >> 12);
                int ty = player.y - (dirY * 10240 >> 12);
                int step = speed * dt >> 12;
                int ox = x;
                int oy = y;
                // Each axis is clamped on its own, so a diagonal approach can cover up to step on
                // both axes.
                x += GameCanvas.clamp(tx - x, -step, step);
                y += GameCanvas.clamp(ty - y, -step, step);
                walked = x != ox || y != oy;
                first.sprites[0].x = px(x) - GameCanvas.viewX;
                first.sprites[0].y = px(y) + 31 - GameCanvas.cameraY;
                GameCanvas.advanceSequence(2);
                break;
            }
            case 3:
                d[6] -= dt;
                if (d[6] <= 0) {
                    setSelectionState(4);
                }
                GameCanvas.advanceSequence(3);
                hint(0);
                break;
            case 6:
                d[6] -= dt;
                if (d[6] <= 0) {
                    setSelectionState(7);
                }
                GameCanvas.advanceSequence(7);
                hint(5);
                break;
            default:
                // 4, 5, 7: the group waits for the player
                if (GameCanvas.timerActor == null || GameCanvas.timerActor.state != 1) {
                    // Hearts drain only while the bonus timer is not running. d[9] is the heart
                    // fraction (4096 = one heart); with d[1] 81920 (20 s), one second takes 204.
                    // The loop handles a dt worth several hearts.
                    if (d[1] > 0) {
                        d[9] -= (dt << 12) / d[1];
                        while (d[9] <= 0 && d[5] > 0) {
                            d[5]--;
                            d[9] += 4096;
                        }
                    }
                }
                if (d[5] == 0) {
                    leaveAngry();
                    // Returns at once, since leaving set d[4] to -1 and the table lookup below
                    // would use it.
                    return;
                }
                if (state == 5) {
                    GameCanvas.advanceSequence(4);
                    hint(2);
                }
                break;
        }
        int[] tablePos = null;
        // Seated groups stay pinned to their table's position.
        if (state >= 3) {
            tablePos = GameCanvas.objectPositions[d[4]];
            x = GameCanvas.toFixed(tablePos[0], 3);
            y = GameCanvas.toFixed(tablePos[1] - 31, 3);
        }
        updateIcon(dt, first.sprites[0]);
        int count = def[2];
        for (int k = 0; k < count; k++) {
            Actor m = GameCanvas.unitMembers[d[7] + k];
            int anim;
            if (state <= 2) {
                anim = walked ? 0 : 1;
            } else if (state == 6) {
                // data[3] == 1 marks a seated member.
                anim = m.data[3] == 1 ? 4 : 3;
            } else {
                anim = m.data[3] == 1 ? 2 : 1;
            }
            play(m.sprites[0], anim);
            m.sprites[0].update(dt);
        }
        sprites[0].update(dt);
        sprites[1].update(dt);
        if (state == 4 || state == 7) {
            // tablePos is set here because statuses 4 and 7 are >= 3. The screen spans x 0..176.
            int sx = tablePos[0] - GameCanvas.viewX;
            if (sx < 0 || sx > 176) {
                // A table in another room keeps its own x, so that showMarkerAt points at the door
                GameCanvas.showMarkerAt(sx < 0 ? 0 : 1, GameCanvas.roomOf(d[4]) != GameCanvas.currentRoom ? sx : GameCanvas.clamp(sx, 0, 176), tablePos[1] - GameCanvas.cameraY);
            }
        }
    }

    // The status or reaction icon above the first member, and the upgrade effect
    private void updateIcon(int dt, Sprite2 first) {
        int[] d = data;
        int reaction = -2;
        // The preview shows only while the focused action is seating (0) at a table.
        if (highlightIndex == 0 && selectedIndex >= 0 && GameCanvas.activeSlot >= 0) {
            // The seating preview: what this table would make of the following group
            if (state == 2) {
                // A following group is previewed with slot 4's flags; seated groups use their
                // index at the table.
                reaction = reactionOf(GameCanvas.slotFlags[4]);
            } else if (d[4] == selectedIndex) {
                int[] p = GameCanvas.objectData[selectedIndex];
                for (int i = 0; i < p[31]; i++) {
                    if (p[17 + i] == d[0]) {
                        reaction = reactionOf(GameCanvas.slotFlags[i]);
                    }
                }
            }
        }
        // The preview takes precedence over a timed reaction.
        if (reaction == -2 && d[11] > 0) {
            reaction = d[10];
        }
        if (d[11] > 0) {
            d[11] -= dt;
        }
        int anim = -1;
        if (reaction != -2) {
            // Reactions -1..2 map to icons 0..3.
            anim = reaction + 1;
        } else if (state == 1 && highlightIndex == 10 && GameCanvas.squad[GameCanvas.selectedIndex] == d[0]) {
            anim = 8;
        } else if (state == 4 || state == 7) {
            // 2 hearts or fewer show the urgent icon.
            anim = d[5] <= 2 ? 5 : 4;
        } else if (state == 5) {
            anim = 6;
        }
        int top = first.getBounds()[1] - first.getScreenY();
        Sprite2 icon = sprites[0];
        icon.parent = first;
        icon.x = 0;
        icon.y = top;
        if (anim >= 0) {
            show(icon, anim);
        } else {
            icon.visible = false;
        }
        Sprite2 effect = sprites[1];
        effect.parent = first;
        effect.x = 0;
        effect.y = top;
        if (effect.visible && effect.finished) {
            effect.visible = false;
        }
    }

    // ---------------------------------------------------------------- seats, objects, timer, decorations

    // A seat shows the dishes its group left
    public void updateSeat(int dt) {
        // data[2] is the table and data[3] the seat.
        boolean dirty = GameCanvas.objectData[data[2]][21 + data[3]] == 1;
        Sprite2 s = sprites[0];
        if (dirty) {
            show(s, 6);
        } else {
            s.visible = false;
        }
        s.update(dt);
        if (dirty) {
            GameCanvas.advanceSequence(8);
            hint(6);
        }
    }

    // A type-1 counter holds some dishes
    private boolean holds() {
        for (int n = 0; n < 10; n++) {
            if (data[10 + n] >= 0) {
                return true;
            }
        }
        return false;
    }

    public void initialize() {
        sprites[0].visible = holds();
    }

    public void updateTypeOne(int dt) {
        sprites[0].visible = holds();
        sprites[0].update(dt);
    }

    // A type-2 point prepares the orders handed to it and puts them on its counter
    public void updateTypeTwo(int dt) {
        sprites[0].update(dt);
        int[] d = data;
        int[] counter = GameCanvas.typeOneActors[d[0]].data;
        boolean busy = false;
        for (int i = 0; i < 9; i++) {
            if (d[4 + i] >= 0) {
                busy = true;
                // Once its time is up, a slip moves to the first free counter slot. If the counter
                // is full, it waits and is tried again every frame.
                if (d[22 + i] > 0) {
                    d[22 + i] -= dt;
                }
                if (d[22 + i] <= 0) {
                    int n = 0;
                    while (n < 10 && counter[10 + n] >= 0) {
                        n++;
                    }
                    if (n < 10) {
                        counter[10 + n] = d[4 + i];
                        counter[n] = d[13 + i];
                        d[4 + i] = -1;
                        d[13 + i] = 0;
                        d[22 + i] = 0;
                    }
                }
            }
        }
        if (busy) {
            GameCanvas.advanceSequence(5);
            hint(3);
        }
    }

    public void close() {
        data[0] = 0;
    }

    public void updateState() {
        sprites[0].visible = data[0] == 1;
    }

    public void updateTypeThree(int dt) {
        Sprite2 s = sprites[0];
        s.update(dt);
        // The drop point closes only after its drop anim has finished.
        if (data[0] == 1 && s.finished) {
            close();
            updateState();
        }
    }

    public void updateBonusTimer(int dt) {
        if (state != 1) {
            return;
        }
        data[0] -= dt;
        Sprite2 s = sprites[0];
        Sprite2 body = GameCanvas.player.sprites[0];
        show(s, 0);
        s.parent = body;
        s.x = 0;
        // Two px above the player's head.
        s.y = body.getBounds()[1] - body.getScreenY() - 2;
        s.update(dt);
        if (data[0] <= 0) {
            state = 0;
            s.visible = false;
        }
    }

    public void updateDecoration(int dt) {
        Sprite2 s = sprites[0];
        s.update(dt);
        // data[6] is the replay period; with 0 the decoration plays only once.
        if (s.finished && data[6] > 0) {
            data[7] += dt;
            if (data[7] >= data[6]) {
                data[7] = 0;
                s.setAnim(data[3], data[5]);
            }
        }
    }

    public void updateAlly(int dt) {
        sprites[0].update(dt);
        play(sprites[1], 4);
        sprites[1].update(dt);
        // The marker shows for data[0] only, then hides.
        if (data[0] > 0) {
            data[0] -= dt;
            if (data[0] <= 0) {
                sprites[1].visible = false;
            }
        }
    }

    public void updateFrame() {
        // 0 loops means play forever (-1).
        sprites[0].setAnim(data[1], data[2] == 0 ? -1 : data[2]);
    }

    public void updateEntity(int dt) {
        sprites[0].update(dt);
    }
}
