import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    static int state;
    static int[] workValues;
    static int[] auxValues;
    static byte[][] textData;
    static Graphics screenGraphics;
    static int counter;
    static int frameDelta;
    static long currentTime;
    static byte[] keyPressed;
    static byte[] keyHeld;
    static boolean running;
    static int launchMode;
    static int selectedIndex = -1;
    static int hoverIndex = -1;
    static int pendingIndex = -1;
    static int[] layout;
    static Entity hero;
    static int phase;
    static int[][] slotPositions;
    static int[][] slotData;
    static int unitCount;
    static Entity[] hostEntities;
    static Entity[] units;
    static int unitIndex;
    static boolean unitsReady;
    static int[] unitOrder;
    static int currentUnit;
    static int secondaryUnit;
    static int unitCursorX;
    static int unitCursorY;
    static int[][] unitTypes;
    static Entity[] effects;
    static int[] effectX;
    static int[] effectY;
    static int[] effectTimer;
    static int[] effectKind;
    static Entity[] slotEntities;
    static Entity[] projectiles;
    static Entity[] pickups;
    static Entity[] decorations;
    static int decorationCount;
    static Entity[] particles;
    static int cameraX;
    static int cameraY;
    static byte[] scratchData;
    static byte[] scratchIndex;
    static byte[][] spriteData;
    static Sprite[] fonts;
    static Sprite[] sprites;
    static Sprite[] extraSprites;
    static int queueLength;
    static int queueRow;
    static byte[][] eventQueue;
    static AnimPlayer hintArrow;
    static int redrawFlags;
    static int[] menuCache;
    static int sfxCount;
    static boolean soundBroken = false;
    static Player musicPlayer;
    static int loadedSound = -1;
    static int soundState = 0;
    static int volume = 100;
    static boolean[] channelEnabled;
    static byte[] soundPriority;
    static int currentChannel = -1;
    static int resumeSound = -1;
    static boolean tutorialActive;
    static int tutorialStep;
    static int popupTimer;
    static int popupPhase;
    static int popupPage;
    static int popupPageCount;
    static int popupTextId;
    static int stepTimer;
    static int tutorialTimer;
    static byte[] hintShown;
    static boolean promoAvailable;
    static int promoCategory;
    static int promoItem;
    static byte[] promoText;
    static String[] promoKeys;
    static String[] newsKeys;
    static String[] bestSellerKeys;
    static Sprite promoSprite;
    static Sprite promoIcon;
    static String[][] promoUrls;
    static Sprite[] promoSprites;
    static int[][] promoLayout;
    static boolean[] categoryEnabled;
    static boolean[] newsEnabled;
    static boolean[] bestSellerEnabled;
    static boolean[] moreGamesEnabled;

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
        loadSound(sound, channel);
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

    private static void pauseChannel(int channel) {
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
            loadSound(resumeSound, currentChannel);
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
        for (int k = 0; k < sfxCount; k++) {
            stopSfx(k);
        }
    }

    private static void resetTutorial() {
        tutorialStep = 0;
        popupTimer = 0;
        tutorialTimer = 0;
    }

    // Opens the popup of the current tutorial step once its condition holds.
    static final void checkTutorialStep(int step) {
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
                        stepTimer -= frameDelta;
                    }
                    // Step 1 waits until the 20480 set in advanceTutorial runs out or
                    // hero.position passes 73728.
                    show = stepTimer > 0 && hero.position <= 73728 ? 0 : 1;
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
                    // drawPopupText reads textData[popupTextId + popupPage], so four pages use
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
            eventQueue[queueRow][queueLength] = 5;
            queueLength++;
            sendEvent(10, 13);
        }
    }

    private static void updateTutorial(int elapsed) {
        if (!tutorialActive) {
            return;
        }
        if (tutorialTimer > 0) {
            tutorialTimer -= frameDelta;
        }
        if (popupPhase == 0 && popupTimer > 0) {
            popupTimer -= elapsed;
            if (popupTimer <= 0) {
                // This must match the 2048 divisor in the slide-in of drawTutorialPopup. Note that
                // updateTutorial counts down by elapsed, while the popup counts down by
                // frameDelta.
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
                if (Entity.mode == 10) {
                    return;
                }
                for (int k = 0; k < 10; k++) {
                    Entity unit;
                    if ((unit = units[k]).state == 1) {
                        // bounds[0] and bounds[2] are the left and right edges, so the marker sits
                        // at the horizontal centre of the host's top edge.
                        int[] bounds = hostEntities[unit.data[7]].parts[0].getBounds();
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
                        // findNextSlot returns -1 when no slot remains. Passing slot + 1 continues
                        // the search after the last match, and the selected slot gets no marker.
                        while ((slot = findNextSlot(0, slot + 1)) != -1) {
                            if (Entity.selected != slot) {
                                drawMarker(slotPositions[slot][0] - cameraX, slotPositions[slot][1] - cameraY, hintArrow, -1);
                            }
                        }
                    }
                    break;
                }
            case 4:
                for (int k = 0; k < 10; k++) {
                    Entity unit;
                    if ((unit = units[k]).state == 4) {
                        int[] bounds = hostEntities[unit.data[7]].parts[0].getBounds();
                        drawMarker(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1], hintArrow, -1);
                    }
                }
                break;
            case 6:
                {
                    int slot = -1;
                    while ((slot = findNextSlot(1, slot + 1)) != -1) {
                        if (slotEntities[slotData[slot][0]].isVisible() && Entity.selected != slot) {
                            // Markers for these slots are drawn 10 pixels higher.
                            drawMarker(slotPositions[slot][0] - cameraX, slotPositions[slot][1] - cameraY - 10, hintArrow, -1);
                        }
                    }
                    break;
                }
            case 8:
                for (int k = 0; k < 10; k++) {
                    Entity unit;
                    if ((unit = units[k]).state == 7) {
                        int[] bounds = hostEntities[unit.data[7]].parts[0].getBounds();
                        drawMarker(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1], hintArrow, -1);
                    }
                }
                break;
            case 9:
                {
                    int slot = -1;
                    while ((slot = findNextSlot(0, slot + 1)) != -1) {
                        int found = 0;
                        int[] values = slotData[slot];
                        for (int k = 0; k < values[0]; k++) {
                            if (values[21] == 1) {
                                found = 1;
                            }
                        }
                        if (found != 0 && Entity.selected != slot) {
                            drawMarker(slotPositions[slot][0] - cameraX, slotPositions[slot][1] - cameraY, hintArrow, -1);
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
            popupTimer -= frameDelta;
            if (popupTimer < 0) {
                popupTimer = 0;
            }
            redrawFlags |= 0xb;
            drawBackground();
            switch (popupPhase) {
                case 1:
                    {
                        int progress;
                        // progress climbs from 0 to 4096 as popupTimer falls from 2048 to 0, so x
                        // slides from -150 to 88. For example, popupTimer 1024 gives progress 2048
                        // and x = (2048*238>>12) - 150 = -31.
                        int x = ((progress = 4096 - (popupTimer << 12) / 2048) * 238 >> 12) - 150;
                        fadeScreen(128 * progress >> 12);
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
                    if (keyPressed[5] == 1 || keyPressed[13] == 1) {
                        if (popupPage < popupPageCount - 1) {
                            popupPage++;
                        } else if (popupTimer <= 0) {
                            popupPhase = 3;
                            // This must match the divisor 4 used by the slide-out in phase 3.
                            popupTimer = 4;
                        }
                    }
                    fadeScreen(128);
                    drawPopupText(88);
                    drawSoftKeys(8, true);
                    return;
                case 3:
                    {
                        // popupTimer starts at 4 here, so progress falls from 4096 to 0. x
                        // therefore moves from 326 - 238 = 88, where phase 2 draws the box, out to
                        // 326, and the fade drops from 128 to 0.
                        int progress = (popupTimer << 12) / 4;
                        int x = 326 - (progress * 238 >> 12);
                        fadeScreen(128 * progress >> 12);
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
        byte[] text = textData[popupTextId + popupPage];
        int height = font.getTextHeight(text, 150);
        // x arrives as the box centre. The 150-wide box spans x-75 to x+75, and the text is drawn
        // at its centre.
        x -= 75;
        int top = layoutY(height, false);
        drawBox(x, top, 150, height);
        font.drawText(screenGraphics, text, x + 75, top + (height >> 1), 150, 3);
    }

    // Four arrows pulsing around a point.
    private static void drawCrossArrows(int x, int y) {
        int cycle;
        // The low 12 bits of currentTime repeat every 4096 units, giving one pulse per cycle. A
        // sine value of 4096 moves each arrow 10 pixels outward.
        int offset = sine((cycle = (int) (currentTime & 0xfffL)) - 2048) * 10 >> 12;
        Sprite sprite;
        (sprite = sprites[28]).drawFrame(screenGraphics, 26, x - 40 - offset, y, 0);
        sprite.drawFrame(screenGraphics, 27, x + 40 + offset, y, 0);
        sprite.drawFrame(screenGraphics, 28, x, y - 40 - offset, 0);
        sprite.drawFrame(screenGraphics, 29, x, y + 40 + offset, 0);
    }

    // Four corner marks pulsing around a point.
    private static void drawCornerArrows(int x, int y) {
        int cycle;
        int offset = sine((cycle = (int) (currentTime & 0xfffL)) - 2048) * 10 >> 12;
        Sprite sprite;
        (sprite = sprites[28]).drawFrame(screenGraphics, 30, x - 40 - offset, y - 40 - offset, 0);
        sprite.drawFrame(screenGraphics, 31, x + 40 + offset, y - 40 - offset, 0);
        sprite.drawFrame(screenGraphics, 32, x - 40 - offset, y + 40 + offset, 0);
        sprite.drawFrame(screenGraphics, 33, x + 40 + offset, y + 40 + offset, 0);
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
                    // Hint 7 needs at least two entries of unitOrder that are not negative. Its
                    // text depends on whether a secondary unit is set.
                    if (unitCount > 1) {
                        int active = 0;
                        for (int k = 0; k < unitCount; k++) {
                            if (unitOrder[k] >= 0) {
                                active++;
                            }
                        }
                        show = active >= 2 ? 1 : 0;
                    } else {
                        show = 0;
                    }
                    if (secondaryUnit >= 0) {
                        textId = 596;
                        break;
                    }
                    textId = 595;
                    break;
                case 8:
                    {
                        // Hints 8 to 14 compare column 3 of the current unit's type.
                        // unitOrder[currentUnit] must index a valid unit.
                        int typeIndex = units[unitOrder[currentUnit]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 23 && type != 22 ? 0 : 1;
                        textId = 597;
                        break;
                    }
                case 9:
                    {
                        int typeIndex = units[unitOrder[currentUnit]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 10 && type != 11 ? 0 : 1;
                        textId = 598;
                        break;
                    }
                case 10:
                    {
                        int typeIndex = units[unitOrder[currentUnit]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 19 && type != 20 && type != 21 ? 0 : 1;
                        textId = 599;
                        break;
                    }
                case 11:
                    {
                        int typeIndex = units[unitOrder[currentUnit]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 12 && type != 13 && type != 14 ? 0 : 1;
                        textId = 600;
                        break;
                    }
                case 12:
                    {
                        int typeIndex = units[unitOrder[currentUnit]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 8 && type != 9 ? 0 : 1;
                        textId = 601;
                        break;
                    }
                case 13:
                    {
                        int typeIndex = units[unitOrder[currentUnit]].data[3];
                        int type;
                        show = (type = unitTypes[typeIndex][3]) != 17 && type != 18 ? 0 : 1;
                        textId = 602;
                        break;
                    }
                case 14:
                    {
                        int typeIndex = units[unitOrder[currentUnit]].data[3];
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
            promoUrls[k] = new String[promoLayout[k].length];
        }
        promoText = null;
        newsEnabled = new boolean[5];
        bestSellerEnabled = new boolean[5];
        moreGamesEnabled = new boolean[3];
        readPromoProperties();
        promoCategory = 0;
        // This stops at the first enabled category, or at 7 when none is enabled.
        while (promoCategory < 7 && !categoryEnabled[promoCategory]) {
            promoCategory++;
        }
        promoItem = 0;
    }

    private static void loadPromoSprites(int from, int to) {
        // Both bounds are clamped to 0..17 and the end is exclusive, so indices stay within 0..16
        // of the 17-entry array.
        int first = clamp(from, 0, 17);
        int last = clamp(to, 0, 17);
        if (promoSprites == null) {
            promoSprites = new Sprite[17];
        }
        for (int k = first; k < last; k++) {
            if (promoSprites[k] == null) {
                promoSprites[k] = loadSprite(k);
            }
        }
    }

    private static void freePromos() {
        categoryEnabled = null;
        promoUrls = null;
        promoSprites = null;
        if (launchMode != 1) {
            extraSprites[46] = null;
        }
        promoText = null;
        newsEnabled = null;
        bestSellerEnabled = null;
        moreGamesEnabled = null;
        promoIcon = null;
        promoSprite = null;
        fonts[4] = null;
        spriteData[4] = null;
        scratchData = null;
        scratchIndex = null;
        menuCache = null;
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
            int indexOf;
            // Only the first literal backslash-n pair becomes a real newline. For example, a\nb\nc
            // yields a, newline, then b\nc.
            if ((indexOf = textValue.indexOf("\\n")) != -1) {
                textValue = new StringBuffer().append(textValue.substring(0, indexOf)).append("\n")
                        .append(textValue.substring(indexOf + 2, textValue.length())).toString();
            }
            promoText = textValue.getBytes();
        }
        String templateUrl = getProperty("URL-TEMPLATE-GAME");
        String operatorUrl;
        if ((operatorUrl = getProperty("URL-OPERATOR")) != null) {
            // categoryUrl stays null without an operator URL and is still passed to buildUrl
            // below.
            categoryUrl = new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString();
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
                categoryEnabled[0 + k] = entry == null || !entry.equals("DEL");
                promoUrls[0 + k][0] = buildUrl(templateUrl, entry);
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
        if ((appProperty = ((MIDlet) GloftPUBM.instance).getAppProperty(key)) != null
                && ((appProperty = appProperty.trim()).equals("0") || appProperty.length() == 0)) {
            appProperty = null;
        }
        return appProperty;
    }
}
