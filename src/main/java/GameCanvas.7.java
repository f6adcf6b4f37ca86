import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int counter;
    static int[] values;
    static int[] offsets;
    static byte[][] texts;
    static Graphics g;
    static int selection;
    static long startTime;
    static long lastTime;
    static byte[] buffer;
    static boolean fullRedraw;
    static int gameState;
    static int[] indices;
    static Actor player;
    static int money;
    static int[][] rooms;
    static int currentRoom;
    static int setting;
    static int option;
    static int choice;
    static int[][] grid;
    static byte[] spotFlags;
    static int[][] table;
    static int[][] spots;
    static int[][] spotData;
    static Actor[] actors;
    static int level;
    static int[][] actorDefs;
    static int cameraX;
    static int cameraY;
    static int itemIcon;
    static int maxHealth;
    static int heldItem;
    static int heldItemIcon;
    static Actor guide;
    static Sprite[] fonts;
    static int[] boundsBuffer;
    static Sprite[] sprites;
    static Sprite2 targetMarker;
    static Sprite2 hintMarker;
    /**
     * Bits of HUD parts to repaint: 1 background and health track, 2 life icons, 8 money. The
     * value 0xb sets all three.
     */
    static int dirtyFlags;
    static int bannerWidth;
    static int bannerX;
    static int bannerState;
    static int bannerTimer;
    static int bannerText;
    static int bannerIcon;
    static int tooltipTimer;
    static int tooltipX;
    static int tooltipText;
    static Sprite2 tooltipSprite;
    static int[] floatTimers;
    static int[] floatDurations;
    static int[] floatX;
    static int[] floatY;
    static int[] floatDx;
    static int[] floatDy;
    static int[] floatModes;
    static byte[][] floatTexts;
    static int[] floatLengths;
    static int[] floatPalettes;
    static int[] floatWidths;
    static int[] effectTimers;
    static int[] effectX;
    static int[] effectY;
    static int[] effectValues;
    static int[] effectTypes;
    static Sprite2[] edgeSprites;

    private static void resetHud() {
        targetMarker.setAnim(0, -1);
        hintMarker.setAnim(1, -1);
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
        resetOverlay();
        // Even sprites sit on the left edge, odd ones on the right edge
        for (int i = 0; i < 12; i++) {
            Sprite2 sprite = edgeSprites[i];
            if ((i & 1) == 0) {
                sprite.posX = 0;
            } else {
                sprite.posX = 176;
            }
            sprite.image = sprites[28];
            sprite.setAnim(10 + i, -1);
        }
    }

    private static int centeredY(int height, boolean fullScreen) {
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

    private static void drawTitledPanel(int x, int y, int width, int height) {
        g.setColor(2560777);
        g.fillRect(x, y - 15, width, height + 15);
        drawPanelBorder(x, y - 15, width, height + 15);
        drawImage(g, 45, x + (width >> 1), y - 15 - 8, 3);
    }

    static final void drawIconBubble(int x, int y, int frame) {
        int[] bounds = boundsBuffer;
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
        g.setColor(0);
        g.fillRect(left, top, boxWidth, boxHeight);
        g.setColor(15319204);
        g.drawRect(left + 1, top + 1, boxWidth - 3, boxHeight - 3);
        sprite.drawAnim(g, 24, clamped, left - bounds[0] + 4, top - bounds[1] + 4, 0);
    }

    // Draws one horizontal strip of a bubble: left edge, tiled middle, mirrored right edge
    private static void drawBubbleStrip(int x, int y, int width, int height, boolean bottom, int edgeFrame, int fillFrame) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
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
        g.clipRect(x, y, edgeWidth, height);
        sprite.drawFrame(g, edgeFrame, x, y + offsetY, flip);
        int middleX = x + edgeWidth;
        // clipRect only intersects with the current clip, so the saved clip must be restored
        // before each piece.
        setClip(g, clipX, clipY, clipWidth, clipHeight);
        g.clipRect(middleX + middle, y, edgeWidth, height);
        // Flag 1 mirrors the edge frame for the right side. Flag 2 flips both sides for a bottom
        // strip.
        sprite.drawFrame(g, edgeFrame, middleX + middle, y + offsetY, 1 | flip);
        if (middle > 0) {
            int offset = 0;
            int fillWidth = sprite.frameWidth(fillFrame);
            setClip(g, clipX, clipY, clipWidth, clipHeight);
            g.clipRect(middleX, y, middle, height);
            for (; offset + fillWidth < middle; offset += fillWidth) {
                sprite.drawFrame(g, fillFrame, middleX + offset, y + offsetY, flip);
            }
            if (middle - offset > 0) {
                g.clipRect(middleX + offset, y, middle - offset, height);
                sprite.drawFrame(g, fillFrame, middleX + offset, y + offsetY, flip);
            }
        }
        setClip(g, clipX, clipY, clipWidth, clipHeight);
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
        if (13 != gameState && 36 != gameState) {
            // The tail hangs from the bubble's bottom edge. In game states 13 and 36 it is drawn
            // 10 pixels further right.
            sprite.drawModule(g, 0, tailX, middleY + edgeHeight + middle, 1);
            return;
        }
        sprite.drawModule(g, 0, tailX + 10, middleY + edgeHeight + middle, 1);
    }

    static final void drawSpeechBubble(byte[] text, int x, int y, boolean clampToRoom, boolean allowTop) {
        Sprite font = fonts[3];
        int bubbleHeight = font.measureWrapped(text, 136);
        // measureWrapped sets Sprite.textWidth as well as returning the height. Both sizes get 10
        // pixels of padding.
        int halfWidth = (Sprite.textWidth >> 1) + 10;
        bubbleHeight += 10;
        // The tail keeps the original x, so it still points at the speaker after the bubble is
        // shifted. y is the bubble's bottom.
        int tailX = x;
        int left;
        int right;
        if (clampToRoom) {
            int[] room = rooms[currentRoom];
            // Room values are converted to pixels by *8 >> 12, that is divided by 512. For
            // example, 51200 becomes 100.
            right = (left = 0 + (room[0] * 8 >> 12) - cameraX) + (room[2] * 8 >> 12);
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
        font.drawWrapped(g, text, x - 2, y - (bubbleHeight >> 1) - 2, 136, 3);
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
        sprite.posX = x;
        sprite.posY = y;
        // A negative anim keeps the current one. setAnim is called only on change, so the
        // animation is not restarted every frame.
        if (anim >= 0 && sprite.anim != anim) {
            sprite.setAnim(anim, -1);
        }
        sprite.paint(g);
    }

    static final void showBanner(int textId, int icon) {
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
            fonts[0].drawText(g, texts[bannerText], bannerX, 19, 17);
            if (bannerIcon >= 0) {
                // The icon placement reads Sprite.textWidth and Sprite.textHeight, so it depends
                // on them describing the banner text when this runs.
                sprites[28].drawModule(g, bannerIcon, bannerX - (Sprite.textWidth >> 1) - 5, 14 + (Sprite.textHeight >> 1), 0);
            }
        }
    }

    private static void drawHudBackground(int x, int y, int width, int height) {
        setClip(g, x, y, width, height);
        // The full background is redrawn under the given clip, so only that rectangle is
        // repainted. The clip is then reset to the whole 176x208 screen.
        sprites[28].drawAnim(g, 2, 0, 88, 0, 0);
        setClip(g, 0, 0, 176, 208);
    }

    private static void updateHud(int dt) {
        updateBanner(dt);
        targetMarker.update(dt);
        hintMarker.update(dt);
        updateFloatingTexts(dt);
        updateEffects(dt);
        if (tooltipTimer > 0) {
            tooltipTimer -= dt;
            if (tooltipTimer <= 0) {
                tooltipText = -1;
            }
        }
        updateOverlay(dt);
    }

    private static void drawBottomBar(Graphics graphics) {
        Sprite sprite = sprites[62];
        int y = 208 - sprite.frameHeight(1);
        sprite.drawFrame(graphics, 1, 0, y, 0);
    }

    private static void drawHud() {
        Sprite icons = sprites[28];
        setClip(g, 0, 0, 176, 31);
        if (fullRedraw) {
            dirtyFlags |= 0xb;
        }
        // This is the HUD strip, clipped to the top 31 rows. The health bar below is repainted
        // every frame, not only when flagged.
        if ((dirtyFlags & 1) != 0) {
            drawHudBackground(0, 0, 176, 31);
            fonts[2].palette = 0;
            fonts[2].drawText(g, texts[393], 144, 1, 24);
            for (int x = 0; x < 72; x += 12) {
                icons.drawFrame(g, 7, 51 + x, 6, 0);
            }
            dirtyFlags &= ~1;
        }
        if ((dirtyFlags & 2) != 0) {
            for (int life = 0; life < Actor.lives; life++) {
                icons.drawFrame(g, 3, 6 + 12 * life, 6 + 0 * life, 0);
            }
            for (int life = Actor.lives; life < 3; life++) {
                icons.drawFrame(g, 2, 6 + 12 * life, 6 + 0 * life, 0);
            }
            dirtyFlags &= ~2;
        }
        if (Actor.lives > 0) {
            // Health bar of the current life
            int slot = 9 + Actor.lives - 1;
            int ratio = (player.state[slot] << 12) / maxHealth;
            // Worked example: health 50 of maxHealth 100 gives ratio 2048 (half of 4096) and
            // filled 36 of the 72 bar pixels.
            int filled = ratio * 72 >> 12;
            // Full segments are drawn in 12-pixel steps and may overshoot filled. The loops below
            // repaint everything past filled as empty. For filled 40, full segments cover 0..48,
            // then empty ones cover 60..72 and 48..60, and a clipped empty segment covers 40..48.
            for (int x = 0; x < filled; x += 12) {
                icons.drawFrame(g, 6, 51 + x, 6, 0);
            }
            int end = 72;
            while (end - 12 > filled) {
                end -= 12;
                icons.drawFrame(g, 7, 51 + end, 6, 0);
            }
            // Clip to the pixels between filled and end, so the segment holding the boundary shows
            // full on the left and empty on the right.
            setClip(g, 51 + filled, 0, end - filled, 208);
            icons.drawFrame(g, 7, 51 + end - 12, 6, 0);
            setClip(g, 0, 0, 208, 208);
        }
        if ((dirtyFlags & 8) != 0) {
            // A negative amount is drawn as its absolute value, with a sign text right-aligned to
            // the left of the number. Both areas are cleared first.
            int negative = money < 0 ? 1 : 0;
            Sprite font = fonts[2];
            drawHudBackground(144, 1, 50, 17);
            drawHudBackground(120, 1, 12, 17);
            font.palette = 0;
            if (negative != 0) {
                font.drawNumber(g, -money, 144, 1, 20);
                font.drawText(g, texts[395], 132, 1, 24);
            } else {
                font.drawNumber(g, money, 144, 1, 20);
            }
            dirtyFlags &= ~8;
        }
        drawBanner();
        // Markers and floating texts are clipped to the play area below the HUD.
        setClip(g, 0, 31, 176, 177);
        int hintSpot = Actor.hintSpot;
        int hintType = Actor.hintType;
        if (hintType >= 0 && hintSpot >= 0) {
            int anim = -1;
            int x = spots[hintSpot][0] - cameraX;
            int y = spots[hintSpot][1] - cameraY;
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
                        Sprite2 sprite = guide.sprites[1];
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
                drawMarker(x, y, hintMarker, anim);
            }
        }
        switch (player.state[8]) {
            case 1:
                {
                    int found = 0;
                    int[] goals = player.state;
                    for (int goal = 0; goal < Actor.goalCount; goal++) {
                        // A goal counts as found when the free hint spot already holds a matching
                        // actor. No arrow is drawn for it then, because the hint marker points
                        // there.
                        if (hintSpot >= 0 && spotFlags[hintSpot] == 0) {
                            int[] data = spotData[hintSpot];
                            int matched = 0;
                            for (int k = 0; k < data[31]; k++) {
                                Actor actor = actors[data[17 + k]];
                                int[] state = actor.state;
                                int def = state[3];
                                int defKind = actorDefs[def][14];
                                int defItem = actorDefs[def][2];
                                // Goal kinds live in player.state[0..3] and goal items in
                                // player.state[4..7], indexed by goal.
                                if (actor.kind == 5 && defKind == goals[0 + goal] && defItem == goals[4 + goal]) {
                                    matched = 1;
                                }
                            }
                            if (matched != 0) {
                                found = 1;
                                continue;
                            }
                        }
                        for (int k = 0; k < 10; k++) {
                            Actor actor = actors[k];
                            if (actor.kind == 5) {
                                int[] state = actor.state;
                                int def = state[3];
                                int defKind = actorDefs[def][14];
                                int defItem = actorDefs[def][2];
                                if (defKind == goals[0 + goal] && defItem == goals[4 + goal]) {
                                    found = 1;
                                    // Off-screen targets get an edge arrow (8 left, 9 right)
                                    // instead of a marker.
                                    if (state[4] != hintSpot) {
                                        int[] spot = spots[state[4]];
                                        int x = spot[0] - cameraX;
                                        int y = spot[1] - cameraY;
                                        if (x < 0) {
                                            drawEdgeArrow(8, x, y);
                                        } else if (x > 176) {
                                            drawEdgeArrow(9, x, y);
                                        } else {
                                            drawMarker(x, y, targetMarker, -1);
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
                                int[] spot = spots[spotIndex];
                                int x = spot[0] - cameraX;
                                int y = spot[1] - cameraY;
                                if (x < 0) {
                                    drawEdgeArrow(8, x, y);
                                    continue;
                                }
                                if (x > 176) {
                                    drawEdgeArrow(9, x, y);
                                    continue;
                                }
                                drawMarker(x, y, targetMarker, -1);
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
                        drawMarker(spots[markIndex][0] - cameraX, spots[markIndex][1] - cameraY, targetMarker, -1);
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
                        drawMarker(spots[markIndex][0] - cameraX, spots[markIndex][1] - cameraY, targetMarker, -1);
                    }
                    break;
                }
            default:
                break;
        }
        drawFloatingTexts(g);
        drawEffects(g);
        drawOverlay(g);
        drawHudExtras();
        setClip(g, 0, 0, 176, 208);
        if (heldItem >= 0) {
            sprites[60].drawModule(g, 4, 8, 41, 0);
            sprites[28].drawAnim(g, 24, heldItemIcon, 17, 32, 0);
        }
        int[] bounds = Sprite2.bounds;
        sprites[28].getAnimBounds(bounds, 24, itemIcon, 0, 0, 0);
        sprites[27].drawFrame(g, 0, 146, 32, 0);
        sprites[28].drawAnim(g, 24, itemIcon, 156, 32, 0);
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
        System.arraycopy(text, start, floatTexts[slot], 0, end - start);
        floatLengths[slot] = end - start;
        floatTimers[slot] = duration;
        floatDurations[slot] = duration;
        floatX[slot] = x;
        floatY[slot] = y;
        floatDx[slot] = dx;
        floatDy[slot] = dy;
        floatModes[slot] = mode;
        floatPalettes[slot] = palette;
        fonts[2].measureText(floatTexts[slot], 0, floatLengths[slot]);
        floatWidths[slot] = Sprite.textWidth;
        int halfWidth = (floatWidths[slot] >> 1) + 1;
        int lineHeight = Sprite.textHeight;
        int roomLeft = rooms[currentRoom][0];
        int roomRight = roomLeft + rooms[currentRoom][2];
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
                    int otherHalf = (floatWidths[other] >> 1) + 1;
                    int otherLeft = floatX[other] - otherHalf;
                    int otherRight = floatX[other] + otherHalf;
                    if (otherRight >= left && otherLeft <= right) {
                        // Progress runs from 0 to 4096 as the timer falls. Timer 1024 of 4096
                        // gives 3072, so dy -40 has moved the text by -30.
                        int progress = 4096 - (floatTimers[other] << 12) / floatDurations[other];
                        int otherY = floatY[other] + (progress * floatDy[other] >> 12);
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
                int progress = 4096 - (floatTimers[slot] << 12) / floatDurations[slot];
                int offsetX = progress * floatDx[slot] >> 12;
                int offsetY = progress * floatDy[slot] >> 12;
                if (floatModes[slot] == 1) {
                    // Reveal the text letter by letter during the first half
                    Sprite.textStart = 0;
                    // The text is complete at progress 2048. With length 10, progress 1024 shows 5
                    // letters.
                    Sprite.textEnd = min(floatLengths[slot], floatLengths[slot] * (progress * 2) >> 12);
                } else {
                    Sprite.textStart = 0;
                    Sprite.textEnd = floatLengths[slot];
                }
                font.palette = floatPalettes[slot];
                font.drawText(graphics, floatTexts[slot], floatX[slot] + offsetX - cameraX, floatY[slot] + offsetY - cameraY, 3);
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
}
