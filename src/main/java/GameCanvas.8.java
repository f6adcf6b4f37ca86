import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static int tick;
	static int[] colors;
	static int[] offsets;
	static byte[][] texts;
	static Graphics graphics;
	static int mode;
	static int frameDelta;
	static long startTime;
	static long lastTime;
	static long frameTime;
	static byte[] keyState;
	static byte[] keyHeld;
	static boolean[] flags;
	static boolean paused;
	static int screen;
	static int[] scratch;
	static int score;
	static int currentRegion;
	static int loadStep;
	static int nextScreen;
	static byte[] saveData;
	static int[][] tiles;
	static int[][] objectPositions;
	static int[][] objectData;
	static int objectCount;
	static int[] objectTypes;
	static int volume;
	static int cameraX;
	static int cameraY;
	static Sprite[] fonts;
	static Sprite[] sprites;
	static Sprite[] images;
	static int stageProgress;
	static int currentLevel;
	static boolean hasSave;
	static int totalScore;
	static byte[][] stageGrades;
	static int dirtyFlags;
	static int[] slotX;
	static int[] slotY;
	static int[] popupTimers;
	static int[] popupX;
	static int[] popupY;
	static int[] popupFrames;
	static int[] popupIcons;
	static Sprite2[] markers;
	static int menuIndex;
	static int[][] menuItems;
	static int menuCount;
	static int[][] regionData;
	static boolean[] regionFlags;
	static int[][] pathNodes;
	static int[][] pathLinks;
	static int[][][] stageLayouts;
	static int[][][] levelStages;
	static int[][][] stageRewards;
	static int[][][] stageExtras;
	static boolean markBonusItem;
	static boolean[] unlockedItems;
	static boolean[] seenItems;
	static int mascotTimer;
	static Sprite2 mascot;
	static int canvasHeight = 0;
	// per level: map frame, node frame, node x, node y, title frame
	static int[][] levelNodes = { { 0, 0, 135, 56, 6 }, { 1, 1, 69, 81, 7 }, { 2, 2, 104, 37, 8 }, { 3, 3, 124, 88, 9 },
			{ 4, 4, 148, 112, 10 }, { 5, 5, 187, 98, 11 } };
	static int itemSpacing = 0;
	public static Sprite backgroundSprite;
	static int[] layerData = null;
	static boolean markLockedItem;

	private static void tickPopups(int delta) {
		// Six popup slots exist; a slot is active only while its timer is above zero, and the
		// timer may go negative.
		for (int b = 0; b < 6; b++)
			if (popupTimers[b] > 0)
				popupTimers[b] -= delta;
	}

	private static void drawPopups(Graphics g) {
		for (int b = 0; b < 6; b++) {
			if (popupTimers[b] > 0) {
				int x = popupX[b] - cameraX;
				// The bubble is drawn 30 px above the stored world position, relative to the
				// camera.
				int y = popupY[b] - 30 - cameraY;
				drawBox(1, x - 17, y - 21, 34, 21, x);
				sprites[27].drawAnimFrame(g, popupIcons[b], 0, x + 4, y + 6, 0);
				sprites[28].drawAnimFrame(g, 24, popupFrames[b], x + 0, y - 12, 0);
			}
		}
	}

	static final void awardScore(int amount, int color, Actor actor) {
		Sprite.formatNumber(absInt(amount));
		// The number is written backward into textBuffer, so the sign characters are prepended by
		// pre-decrementing buf.
		Sprite.textBuffer[--Sprite.buf] = texts[393][0];
		if (amount > 0)
			Sprite.textBuffer[--Sprite.buf] = texts[394][0];
		else if (amount < 0)
			Sprite.textBuffer[--Sprite.buf] = texts[395][0];
		int slot;
		int x;
		int y;
		// A held slot supplies the bubble position and is released here.
		if ((slot = actor.props[14]) >= 0) {
			x = slotX[slot];
			y = slotY[slot];
			freeSlot(slot);
		} else {
			int target = actor.props[4];
			x = actor.getX() + cameraX;
			if (target >= 0)
				y = objectPositions[target][1];
			else
				y = actor.getY() + cameraY;
		}
		addBubble(Sprite.textBuffer, Sprite.buf, Sprite.bufEnd, color, x, y, 0, -30, 0, 4096);
		// Resetting both indices marks the shared buffer as free for the next formatNumber call.
		Sprite.buf = -1;
		Sprite.bufEnd = -1;
		score += amount;
		dirtyFlags |= 8;
	}

	private static void hideMarkers() {
		for (int n = 0; n < 12; n++)
			markers[n].visible = false;
	}

	static void showMarker(int index, int x, int y) {
		if (y < 15)
			y = 15;
		if (y > 207)
			y = 207;
		int region;
		// Screen coordinates become world coordinates, then shift left 12 and divide by 8 for
		// findRegion. For example, x=16 with cameraX 0 gives (16<<12)/8 = 8192, and y is first
		// lowered by 31.
		if ((region = findRegion((x + cameraX - 0 << 12) / 8, (y + cameraY - 31 << 12) / 8)) != currentRegion) {
			int alternate = index != 8 && index != 9 ? 0 : 1;
			Sprite2 sb1 = markers[10];
			Sprite2 sb2 = markers[11];
			// Off-region requests go to an edge indicator instead. Indices 8 and 9 use marker 11
			// (showing it hides marker 10), and all others use marker 10. Once the chosen
			// indicator is visible, further requests this frame change nothing.
			if (alternate != 0 && !sb2.visible || alternate == 0 && !sb1.visible) {
				int slot = -1;
				// Only the first type-5 slot in the current region, other than Actor.currentSlot,
				// places the indicator. The method returns right after it.
				while ((slot = findSlotOfType(5, slot + 1)) != -1) {
					if (Actor.currentSlot == slot || regionIndexOf(slot) != currentRegion)
						continue;
					Sprite2 sb;
					if (alternate != 0) {
						sb1.visible = false;
						sb = sb2;
					} else
						sb = sb1;
					sb.visible = true;
					sb.x = objectPositions[slot][0] - cameraX;
					int anim;
					if (sb.x < 88) {
						if (alternate != 0)
							anim = 22;
						else
							anim = 20;
						sb.x = maxInt(sb.x, 0);
					} else {
						if (alternate != 0)
							anim = 23;
						else
							anim = 21;
						sb.x = minInt(sb.x, 176);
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
		if ((region = findRegion((x + cameraX - 0 << 12) / 8, (y + cameraY - 31 << 12) / 8)) != currentRegion) {
			int alternate = index != 8 && index != 9 ? 0 : 1;
			Sprite2 sb1 = markers[10];
			Sprite2 sb2 = markers[11];
			if (alternate != 0 && !sb2.visible || alternate == 0 && !sb1.visible) {
				int slot = -1;
				while ((slot = findSlotOfType(5, slot + 1)) != -1) {
					if (Actor.currentSlot == slot || regionIndexOf(slot) != currentRegion)
						continue;
					Sprite2 sb;
					if (alternate != 0) {
						sb1.visible = false;
						sb = sb2;
					} else
						sb = sb1;
					sb.visible = true;
					sb.y = objectPositions[slot][0] - cameraY;
					int anim;
					if (sb.y < 88) {
						if (alternate != 0)
							anim = 22;
						else
							anim = 20;
						sb.x = maxInt(sb.x, 0);
					} else {
						if (alternate != 0)
							anim = 23;
						else
							anim = 21;
						sb.y = minInt(sb.y, 177);
					}
					if (sb.currentAnim != anim)
						sb.setAnim(anim, -1);
					sb.x = objectPositions[slot][1] - cameraX;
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
			(s = markers[i]).nextFrame(delta);
		}
	}

	private static void drawImageCentered(Graphics g, int id, int x, int y, int anchor) {
		drawImage(g, id, x, y, anchor, 0);
	}

	private static void drawImage(Graphics g, int id, int x, int y, int anchor, int flags) {
		if (images == null)
			images = new Sprite[48];
		if (images[id] == null) {
			openArchive("image");
			ensureImage(id);
			closeArchive();
		}
		// Anchor 20 or 0 draws at x,y as given. Otherwise bits 2 and 0x20 shift up by half or the
		// full height, and bits 1 and 8 shift left by half or the full width, following the MIDP
		// Graphics anchor values.
		if (anchor != 20 && anchor != 0) {
			int[] rect = new int[4];
			images[id].getFrameRect(rect, 0, 0, 0, 0);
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
		images[id].getFrameRect(rect, 0, 0, 0, 0);
		return rect[2];
	}

	private static int imageHeight(int id) {
		int[] rect = new int[4];
		images[id].getFrameRect(rect, 0, 0, 0, 0);
		return rect[3];
	}

	private static void unloadAssets() {
		backgroundSprite = null;
		layerData = null;
		menuItems = null;
		pathNodes = null;
		pathLinks = null;
		stageLayouts = null;
		levelStages = null;
		stageExtras = null;
		stageRewards = null;
		releaseEntries();
		// These counts must match the sprites and images array sizes; images is allocated with 48
		// entries in drawImage.
		for (int b = 0; b < 72; b++)
			sprites[b] = null;
		for (int b = 0; b < 48; b++)
			images[b] = null;
		regionData = null;
		regionFlags = null;
		unlockedItems = null;
		seenItems = null;
		mascot = null;
		releaseAllTracks();
		clearParticles();
	}

	// tiles image 43 down the whole screen
	private static void drawHeader() {
		if (images[43] == null) {
			openArchive("image");
			ensureImage(43);
			closeArchive();
		}
		// A zero-height image would make this loop endless.
		int step = imageHeight(43);
		for (int y = 0; y < 208; y += step)
			drawImageCentered(graphics, 43, 0, y, 20);
	}

	private static void drawDot(int x, int y) {
		sprites[61].drawFrame(graphics, 18, x, y, 0);
	}

	private static void drawDotRow(int x, int y, boolean animate, int progress) {
		Sprite sb = sprites[63];
		drawImageCentered(graphics, 44, x, y, 20);
		sb.drawFrame(graphics, levelNodes[currentLevel][4], x + imageWidth(44) - 8, y + 5 + 0, 0);
		graphics.setColor(16711680);
		// Paths before last are fully drawn. With a save, every level's path up to the final node
		// is shown.
		int last = hasSave ? levelNodes.length - 1 : currentLevel;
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
		int shown = hasSave ? levelNodes.length - 1 : currentLevel;
		for (int level = 0; level <= shown; level++) {
			int[] node;
			int nodeX = (node = levelNodes[level])[2] * 3 / 4;
			int nodeY = node[3] * 3 / 4;
			sb.drawFrame(graphics, node[1], x + nodeX - 5, y + nodeY, 0);
			if (!animate && level == currentLevel)
				drawArrow(x + nodeX - 3, y + (nodeY - 25) + 10, 1);
		}
	}

	private static void drawRowIcons(int centerX) {
		Sprite sb = fonts[0];
		int length = levelStages[currentLevel].length;
		int reached = hasSave ? length : stageProgress;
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
			sb.drawAnimFrame(graphics, 1, n, x, canvasHeight + 3, 0);
			if (n < reached) {
				byte grade;
				int icon;
				if ((grade = stageGrades[currentLevel][n]) <= 3)
					icon = 24;
				else if (grade == 4)
					icon = 25;
				else
					icon = 26;
				sprites[61].drawFrame(graphics, icon, x, canvasHeight + 3, 0);
			}
			x += 9;
		}
	}

	private static void drawPanel(int titleText, int mapMode, int mapProgress, int messageText, int lives) {
		Sprite sb = fonts[0];
		// drawRowIcons reads canvasHeight as its row y, so it must be set before that call.
		canvasHeight = 138;
		mascot.x = 164;
		mascot.y = 138;
		mascot.y -= 9;
		drawHeader();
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
		mascotTimer -= frameDelta;
		if (mascotTimer <= 0) {
			mascot.setAnim(24, 1);
			// mascotTimer counts down in frameDelta units. Each reset waits 20480 to 32768 of them
			// before the next one-shot animation 24.
			mascotTimer = randomRange(20480, 32768);
		}
		mascot.nextFrame(frameDelta);
		if (mascot.finished)
			mascot.setAnim(6, -1);
		mascot.draw(graphics);
		if (mapMode == 1 && messageText >= 0) {
			int textHeight = fonts[3].getWrappedHeight(texts[messageText], 167);
			// The box bottom sits at 115-35 and grows upward with the text. For example,
			// textHeight 30 gives a box top of 34 and a height of 46.
			drawBox(0, 5, 115 - textHeight - 16 - 35, 167, textHeight + 16, 151);
			fonts[3].drawWrappedText(graphics, texts[messageText], 88, 115 - (textHeight + 15) / 2 - 35 - 2, 167, 3);
		}
		drawBar(0, 133, 176, 15);
		drawImageCentered(graphics, 45, 88, 141, 3);
		// imageWidth(45) is valid only because image 45 was loaded by the draw just above.
		drawRowIcons(176 - (176 - imageWidth(45)) / 4);
		if (lives >= 0) {
			Sprite icons;
			int cellWidth = (icons = sprites[27]).getCellWidth(2);
			int cellHeight = icons.getCellHeight(2);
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

	private static void drawStrip(int x, int y, int w) {
		drawBar(x, y, w, 17);
	}

	private static void drawFrameBox(int x, int y, int w, int h) {
		// The frame is 17 px thick on every side. The side posts span the interior plus both
		// strips, hence h+34.
		drawStrip(x, y - 17, w);
		drawStrip(x, y + h, w);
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
		if ((frameTime & 4095L) < 2048L)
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
			int y = 208 - sb.getCellHeight(1);
			if (rightSide != 0)
				x = 176 - sb.getCellWidth(1);
			sb.drawCell(graphics, 1, x, y, 0);
			return;
		}
		case 1: {
			int x = 0;
			int y = 208 - sb.getCellHeight(0);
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

	private static int selectedIndex() {
		return handleSelection(menuItems.length);
	}

	// moves the menu cursor; returns the chosen item's action or -1
	private static int handleSelection(int count) {
		// count must be positive: the downward wrap takes a modulo by count. It must also not
		// exceed menuItems.length, because the confirm step indexes menuItems.
		int j = -1;
		menuCount = count;
		if (menuIndex < 0)
			menuIndex = 0;
		if (menuIndex >= count)
			menuIndex = count - 1;
		// Index 2 moves down and index 1 moves up, both wrapping around. Only a keyState value of
		// exactly 1 acts.
		if (keyState[2] == 1) {
			playTrack(1, 0, 1);
			menuIndex = (menuIndex + 1) % count;
		}
		if (keyState[1] == 1) {
			playTrack(1, 0, 1);
			menuIndex--;
			if (menuIndex < 0)
				menuIndex += count;
		}
		if (keyState[5] == 1 || keyState[13] == 1) {
			playTrack(2, 0, 1);
			j = menuItems[menuIndex][1];
		}
		return j;
	}

	private static void drawHelp() {
		drawList(104, 2);
	}

	private static void drawList(int y, int anchor) {
		if (13 != screen && 11 != screen)
			itemSpacing = 7;
		else
			itemSpacing = 2;
		Sprite font;
		short lineHeight;
		int step;
		// Total height leaves out the spacing after the last item. For example, a line height of
		// 10 with spacing 7 and 4 items gives 17*4-7 = 61.
		int total = (step = (lineHeight = (font = fonts[0]).frameSizes[2]) + itemSpacing) * menuCount - itemSpacing;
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
			else if (j == menuIndex)
				font.palette = 0;
			else
				font.palette = 1;
			font.drawText(graphics, texts[menuItems[j][0]], 88, itemY, 3);
			if (j == menuIndex) {
				drawArrow(88 - (Sprite.frameWidth >> 1) - itemSpacing - 3, itemY - 2, 3);
				drawArrow(88 + (Sprite.frameWidth >> 1) + itemSpacing + 3, itemY - 2, 2);
			}
			if (markLockedItem && menuItems[j][0] == 13)
				drawBlinkMarker(88 + (Sprite.frameWidth >> 1) + itemSpacing * 2 / 3 + 15 + 3, itemY - 3);
			if (menuItems[j][0] == 23 && markBonusItem)
				drawBlinkMarker(88 + (Sprite.frameWidth >> 1) + itemSpacing + 18, itemY - 3);
			itemY += step;
		}
	}

	private static void drawMessageScreen(int textId, int rightKey, int leftKey) {
		drawHeader();
		fonts[0].palette = 0;
		fonts[0].drawWrappedText(graphics, texts[textId], 88, 104, 166, 3);
		drawSoftKey(rightKey, false);
		drawSoftKey(leftKey, true);
	}
}
