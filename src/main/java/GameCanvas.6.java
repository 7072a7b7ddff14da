import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static short[][] spriteRects;
	private static boolean resourcesLoaded = false;
	private static short[][] frameRects = new short[103][];
	private static Font boldFont = Font.getFont(64, 1, 0);
	private static Font largeFont = Font.getFont(64, 0, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int tickDelta;
	private static int frameCounter;
	private static int screenState;
	private static int nextScreenState;
	private static boolean suspended;
	private static String[] strings = new String[128];
	private static boolean[] progressFlags = new boolean[80];
	private static boolean[] keyStates = new boolean[20];
	private static Graphics gs;
	private static boolean repaintPending;
	private static ByteArrayOutputStream recordOut;
	private static ByteArrayInputStream recordIn;
	public static Thread gameThread;
	private static GameCanvas instance;
	private static String statusText;
	private static int[] slotValues = new int[5];
	private static int[] settings = new int[9];
	private static int areaX;
	private static int areaY;
	private static int areaWidth;
	private static int areaHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static String pendingMessage;
	private static int[] colorTable;
	private static int layoutMode;
	private static short[] easeTable;
	private static boolean fixedLayout;
	private static int bossHealth;
	private static int bossX;
	private static int[] frameData;
	private static boolean bannerActive;
	private static int bannerKind;
	private static Sprite[] actors;
	private static int activeMask;
	private static int buttonFocus;
	private static int[] buttonPositions;
	private static int buttonSelected;
	private static Rect frameRect;
	private static Rect footer;
	private static Rect header;
	private static Rect panelRight;
	private static int timerRightX;
	private static Transition cursor2;
	private static int ammo;
	private static int charges;
	private static int menuPadding;
	private static int menuSpacing;
	private static int fadeAlpha;
	private static int fadeStep;
	private static int menuIndexX;
	private static int menuIndexY;
	private static int scoreShown;
	private static int dirChannel;
	private static int hudRow1;
	private static int hudRow2;
	private static boolean scrollLeftHeld;
	private static boolean scrollRightHeld;
	private static int[] menuItemIds;
	private static int[] menuItemCosts;
	private static int selectedRow;
	private static int elapsedMs;
	private static int[] menuItemPrices;
	private static int inventoryCount;
	private static int inventorySelected;
	private static int[] inventoryIds;
	private static int[] inventoryCounts;
	private static int choiceIndex;
	private static int choiceX;
	private static int[] equipStats;
	private static int choiceY;
	private static int[] savedSelection;
	private static int[] accel;
	private static Transition activeSprite;
	private static int activeIndex;
	private static Transition cursorRight;
	private static Tile[] items;
	private static int achievementCount;
	private static int friendCount;
	private static int bonusIndex;
	private static int chatScroll;
	private static int[] chatY;
	private static boolean chatVisible;
	private static int baseX;
	private static boolean confirmQuit;
	private static String[] words;
	private static boolean[] colorFlags;
	private static String[] altLabels;
	private static int[] cellStates;
	private static int min;
	private static int timerWidth;
	private static int delayMs;
	private static int timeLeftMs;
	private static boolean compactMode;

	private static int getSpriteY(int id) {
		if (id < 0) {
			return 0;
		} else {
			return (actors[id].paused ? actors[id].level : -1);
		}
	}

	private static boolean placeSprite(int id, int x, int y, int anchor) {
		if (id < 0) {
			return false;
		} else if (actors[id].paused) {
			// Anchor bits 0x03 select horizontal centring and 0x30 vertical; value 1 or 16 adds
			// half the size and any other set value subtracts it.
			int ax = (anchor & 0x03) != 0 ? actors[id].speed >> 1 : 0;
			int ay = (anchor & 0x30) != 0 ? actors[id].width >> 1 : 0;
			actors[id].lives = x + (((anchor & 0x03) == 1) ? ax : -ax);
			actors[id].level = y + (((anchor & 0x30) == 16) ? ay : -ay);
			return true;
		} else {
			return false;
		}
	}

	private static boolean setSpriteSize(int id, int w, int h) {
		if (id < 0) {
			return false;
		} else if (actors[id].paused) {
			actors[id].speed = w;
			actors[id].width = h;
			return true;
		} else {
			return false;
		}
	}

	private static boolean setSpriteMirrored(int id, boolean flip) {
		if (id < 0) {
			return false;
		} else if (actors[id].paused) {
			actors[id].sound = flip;
			return true;
		} else {
			return false;
		}
	}

	private static boolean setSpriteFrozen(int id, boolean freeze) {
		if (id < 0) {
			return false;
		} else if (actors[id].paused) {
			actors[id].gameOver = freeze;
			return true;
		} else {
			return false;
		}
	}

	private static boolean deferSprite(int id) {
		// Deferred sprites leave the active mask and go to the end of the buttonPositions list, so
		// drawSprites paints them after all masked sprites; id must be 0..31 and the list must
		// have room.
		if ((activeMask & 1 << id) != 0) {
			activeMask &= ~(1 << id);
			buttonPositions[buttonFocus++] = id;
			return true;
		} else {
			return false;
		}
	}

	private static boolean undeferSprite(int id) {
		if ((activeMask & 1 << id) == 0) {
			activeMask |= 1 << id;
			// Removal shifts the later entries down, keeping the draw order of the deferred list.
			for (int i = 0; i < buttonFocus; ++i) {
				if (buttonPositions[i] == id) {
					for (int j = i; j < buttonFocus - 1; ++j) {
						buttonPositions[j] = buttonPositions[j + 1];
					}
					buttonFocus--;
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	private static void drawSprites() {
		int i;
		// Two passes draw sprites with cursorY below 512 first and the rest after, so the higher
		// layer always paints on top.
		for (i = 0; i < 20; i++) {
			if (((activeMask & (1 << i)) != 0) && (actors[i].cursorY < 512)) {
				drawSprite(i);
			}
		}
		for (i = 0; i < 20; i++) {
			if (((activeMask & (1 << i)) != 0) && (actors[i].cursorY >= 512)) {
				drawSprite(i);
			}
		}
		for (i = 0; i < buttonFocus; i++) {
			drawSprite(buttonPositions[i]);
		}
	}

	private static void drawSprite(int id) {
		// Only sprites that are both paused and running are drawn; with these names, paused
		// appears to act as an "in use" flag.
		if (!actors[id].paused || !actors[id].running) {
			return;
		}
		boolean focused = false;
		if (id == buttonSelected) {
			focused = true;
		}
		boolean focused2 = focused;
		switch (actors[id].score) {
		case 0:
			if (actors[id].offsetY != -1) {
				drawImage(actors[id].dirty ? actors[id].offsetX : actors[id].offsetY, actors[id].lives, actors[id].level + actors[id].timer, 3, actors[id].frame);
			} else {
				drawImage(actors[id].offsetX, actors[id].lives, actors[id].level + actors[id].timer, 3, actors[id].frame);
			}
			break;
		case 1:
			// cursorY is fixed point with 12 fraction bits; a value of 4096 gives a 2 by 4 box.
			int bw = 2 * actors[id].cursorY >> 12;
			int bh = 4 * actors[id].cursorY >> 12;
			drawSelectorBox(actors[id].lives, actors[id].level + actors[id].timer, bw, bh, actors[id].offsetX, frameData[actors[id].offsetX], actors[id].gameOver);
			break;
		case 2:
			if (bannerActive && bannerKind != 0) {
				break;
			}
			drawPanel(actors[id].lives, actors[id].level + actors[id].timer, actors[id].cursorX, actors[id].width, focused2, false);
			gs.setColor(0xFFFFFF);
			drawText(0, actors[id].playerName, actors[id].lives, actors[id].level + actors[id].timer - (fontHeight(0) >> 1), 17);
			break;
		case 3:
			drawPanel(actors[id].lives, actors[id].level + actors[id].timer, actors[id].cursorX, actors[id].width, focused2, false);
			if (actors[id].offsetY != -1) {
				drawImage(actors[id].dirty ? actors[id].offsetX : actors[id].offsetY, actors[id].lives, actors[id].level + actors[id].timer, 3, actors[id].frame);
			} else {
				drawImage(actors[id].offsetX, actors[id].lives, actors[id].level + actors[id].timer, 3, actors[id].frame);
			}
			break;
		}
	}

	private static void drawTimer() {
		int x = 0;
		// progress runs 0..4096; shifting by 7 then 12 maps it to index 0..128 of easeTable, so
		// the table needs 129 entries.
		short ease = easeTable[(cursorRight.progress << 7) >> 12];
		// ease of 256 puts the panel at y 0; 0 slides it fully up by its height.
		int y = -(panelRight.height * (256 - ease)) >> 8;
		boolean active = false;
		if ((cursorRight.state == 2) || (cursorRight.state == 3)) {
			active = true;
		}
		for (; x < 128; x += 128) {
			drawImage(75, 0, y, 20, 0);
		}
		int leftX = panelRight.x + 12;
		fontHeight(0);
		timerRightX = panelRight.x + panelRight.width - 12;
		int rightX = timerRightX;
		String title = strings[101];
		String timeStr = padNumber(min, 5);
		gs.setColor(0xFFFFFF);
		int labelH = fontHeight(0);
		int timeW = digitsWidth(timeStr);
		int labelW = measureText(0, title);
		int half = timeW > labelW ? timeW >> 1 : labelW >> 1;
		gs.setColor(0xFFFFFF);
		drawText(0, title, rightX + (-half - (labelW >> 1)), y, 20);
		drawStringAdvance(timeStr, rightX + (-half - (timeW >> 1)), y + labelH, false, true);
		timerWidth = half << 1;
		timerRightX -= timerWidth >> 1;
		if (!chatVisible) {
			return;
		}
		boolean showLabel = true;
		boolean showTime = false;
		// The time shows steadily for large or zero friendCount or while active, and otherwise
		// blinks with a 400 tick period.
		if (friendCount > 10000 || friendCount == 0 || friendCount % 400 < 200 || active) {
			showTime = true;
		}
		if (delayMs > 0 && !active) {
			delayMs -= tickDelta;
			// blink while the delay runs
			if (friendCount % 200 < 100) {
				showTime = false;
				showLabel = false;
			}
		}
		String label = strings[100];
		gs.setColor(0xFFFFFF);
		int lineH = fontHeight(0);
		// Rounds milliseconds up so 1 ms left still shows 0:01 and the clock reads 0:00 only at
		// zero.
		int totalSecs = (timeLeftMs + 999) / 1000;
		int secs = totalSecs % 60;
		int mins = totalSecs / 60;
		int clockW = digitsWidth(String.valueOf(mins));
		clockW += 8;
		clockW = clockW + digitsWidth(padNumber(secs, 2));
		int nameW = measureText(0, label);
		int halfW = clockW > nameW ? clockW >> 1 : nameW >> 1;
		if (showLabel) {
			drawText(0, label, leftX + (halfW - (nameW >> 1)), y, 20);
		}
		if (showTime) {
			int rowY = y + lineH;
			int clockX = leftX + (halfW - (clockW >> 1));
			int shownSecs = (timeLeftMs + 999) / 1000;
			int shownRest = shownSecs % 60;
			int shownMins = shownSecs / 60;
			int advance = drawStringAdvance(String.valueOf(shownMins), clockX, rowY, false, true);
			drawImage(10, advance, rowY, 20, 0);
			advance += 8;
			drawStringAdvance(padNumber(shownRest, 2), advance, rowY, false, true);
		}
	}

	private static void initTimerPanel() {
		panelRight.y = 0;
		panelRight.x = 0;
		panelRight.width = 128;
		panelRight.height = fontHeight(0) + 11;
	}

	private static void updateScene(int delta) {
		if (elapsedMs > 0) {
			elapsedMs -= delta;
			if (elapsedMs < 0) {
				elapsedMs = 0;
			}
		}
		updateTransition(cursor2, delta);
		boolean focused = false;
		if (cursor2.state == 1) {
			focused = true;
		}
		if (cursor2.state == 1) {
			if (scrollRightHeld) {
				fadeAlpha += delta * 1500;
			}
			if (scrollLeftHeld) {
				fadeAlpha -= delta * 1500;
			}
			// Scroll is clamped to 0..menuIndexX pixels in 20.12 fixed point; without overflow the
			// content is centred at half the value.
			if (menuIndexX > 0) {
				int maxOffset = (menuIndexX << 12);
				if (fadeAlpha > maxOffset) {
					fadeAlpha = maxOffset;
				}
				if (fadeAlpha < 0) {
					fadeAlpha = 0;
				}
			} else {
				fadeAlpha = menuIndexX << 11;
			}
			if (menuIndexY > 0) {
				int maxOffset = (menuIndexY << 12);
				if (fadeStep > maxOffset) {
					fadeStep = maxOffset;
				}
				if (fadeStep < 0) {
					fadeStep = 0;
				}
			} else {
				fadeStep = menuIndexY << 11;
			}
			if (layoutMode != 0) {
				setActorVisible(hudRow2, fadeAlpha >> 12 < menuIndexX - 1);
				setActorVisible(hudRow1, (fadeAlpha >> 12 > 0));
			} else {
				setActorVisible(hudRow2, focused);
				setActorVisible(hudRow1, focused);
			}
			if (delta > 0) {
				// ease the shown scroll towards the target, snapping once it would overshoot
				if (menuPadding != fadeAlpha) {
					// Eases the shown horizontal scroll toward the target by about delta*32/4096
					// of the gap per tick; at delta 64 it moves half the gap.
					int v = (fadeAlpha - menuPadding << 5) * delta;
					menuPadding = menuPadding + (v >> 12);
					// If the step's sign no longer matches the sign of the remaining gap, the step
					// overshot, so the value snaps to the target to stop oscillation.
					if ((v != 0 ? (v > 0 ? 1 : -1) : 0) != ((fadeAlpha - menuPadding != 0 ? (fadeAlpha - menuPadding > 0 ? 1 : -1) : 0))) {
						menuPadding = fadeAlpha;
					}
				}
				if (menuSpacing != fadeStep) {
					int v = (fadeStep - menuSpacing << 5) * delta;
					menuSpacing = menuSpacing + (v >> 12);
					if ((v != 0 ? (v > 0 ? 1 : -1) : 0) != ((fadeStep - menuSpacing != 0 ? (fadeStep - menuSpacing > 0 ? 1 : -1) : 0))) {
						menuSpacing = fadeStep;
					}
				}
			}
		} else {
			setActorVisible(hudRow2, focused);
			setActorVisible(hudRow1, focused);
		}
		// cell state: bits 0-5 count, bit 6 just finished, bit 7 animating, bits 8+ progress
		for (int i = 0; i < cellStates.length; i++) {
			int count = cellStates[i] & 0x3F;
			boolean always = false;
			if ((cellStates[i] & 0x80) != 0) {
				always = true;
			}
			if (always) {
				int v = cellStates[i] >> 8;
				// Progress stops at count + 8 steps, so every letter in a row finishes its
				// animation before the row is marked done.
				if ((v >> 6) < count + 8) {
					boolean max = false;
					v = v + tickDelta;
					if ((v >> 6) >= count + 8) {
						// Clamps to the end value so the progress field never grows past (count +
						// 8) << 6 and the 0x40 flag is set only once.
						v = (count + 8) << 6;
						max = true;
					}
					cellStates[i] = (v << 8) | 0x80 | count | (max ? 0x40 : 0);
				}
			}
		}
	}

	private static void drawCells() {
		int x = -(menuPadding >> 12);
		int left = frameRect.x + 4;
		int y = frameRect.y + 2 - (menuSpacing >> 12);
		int letterW = inventoryCount >> 1;
		int letterH = inventorySelected - fontHeight(0) >> 1;
		for (int i = 0; i < 5; i++) {
			int count = cellStates[i] & 0x3F;
			boolean filled = false;
			if ((cellStates[i] & 0x80) != 0) {
				filled = true;
			}
			int fillSrc = 0;
			if (filled) {
				// Shifting by 14 drops the 8 flag bits and the 6 fraction bits of progress,
				// leaving whole steps; icon j starts j steps later than icon 0.
				fillSrc = cellStates[i] >> 14;
			}
			if ((cellStates[i] & 0x40) != 0) {
				// The just-finished flag is cleared on draw, so it holds for one frame only.
				cellStates[i] &= ~0x40;
			}
			for (int j = 0, dx = x; j < count; j++, dx += inventoryCount + 2) {
				// Cells entirely left of the visible area are skipped; cells past the right edge
				// are still drawn.
				if (dx <= -inventoryCount) {
					continue;
				}
				int icon = fillSrc - j;
				if (icon < 0) {
					icon = 0;
				}
				// Icon index is clamped to 0..7, where 7 means fully revealed and 0 means not
				// started.
				if (icon > 7) {
					icon = 7;
				}
				if (filled) {
					gs.setColor(icon == 7 ? (colorFlags[i] ? 0x40FF40 : 0xFF4040) : 0xFFFFFF);
					gs.fillRect(dx + left, y, inventoryCount, inventorySelected);
					if (icon == 7) {
						gs.setColor(0x002000);
						drawChar(altLabels[i], j, dx + left + letterW - 1, y + letterH);
					}
				} else {
					gs.setColor(i == selectedRow && (icon == 7 || icon == 0) ? 0xFFFFD0 : 0xFFFFFF);
					gs.fillRect(dx + left, y, inventoryCount, inventorySelected);
					if (icon == 0 && i != selectedRow) {
						gs.setColor(0x002000);
						// Each letter's display index takes 3 bits of menuItemCosts, filled in by
						// buildCharOrder, so a word can hold at most 8 positions at 3 bits each.
						drawChar(altLabels[i], menuItemCosts[i] >> (j * 3) & 0x7, dx + left + letterW - 1, y + letterH);
					}
				}
			}
			y += inventorySelected + 2;
		}
	}

	private static void drawChar(String str, int idx, int x, int y) {
		drawText(0, mapLabel(str.substring(idx, idx + 1)), x, y, 17);
	}

	private static void layoutPanels() {
		frameRect.y = panelRight.y + panelRight.height + 4;
		frameRect.width = 106;
		if (!compactMode) {
			frameRect.height = header.y - (panelRight.y + panelRight.height) - 8;
			frameRect.x = 64 - (frameRect.width >> 1);
		} else {
			frameRect.height = getSpriteY(baseX) - 8 - frameRect.y;
			frameRect.x = 64 - (frameRect.width >> 1);
		}
		// Number of rows that fit, each row being inventorySelected plus a 2 pixel gap, after 4
		// pixels of padding.
		ammo = (frameRect.height - 4) / (inventorySelected + 2);
		switch (layoutMode) {
		case 0:
			if (!confirmQuit || ammo <= 0) {
				break;
			}
			// Ceiling division; it only runs when ammo is positive.
			charges = (chatScroll + ammo - 1) / ammo;
			int total = 0;
			for (int i = 0; i < 5; i++) {
				int len = words[i].length();
				if (len > total) {
					total = len;
				}
			}
			int y = 0;
			for (int i = 0; i < 5; i++) {
				if (scoreShown == i) {
					scoreShown = -1;
					// Centres the requested row vertically once and then clears the request so
					// later layouts keep the user's scroll.
					fadeStep = y - (frameRect.height - inventorySelected >> 1) << 12;
				}
				menuItemIds[i] = y;
				y += inventorySelected + 2;
			}
			menuIndexX = total * (inventoryCount + 2) - 2;
			menuIndexX -= frameRect.width - 8;
			menuIndexY = y - 2 - (frameRect.height - 4 - 1);
			break;
		default:
			break;
		}
		setActorSize(dirChannel, frameRect.x + (frameRect.width >> 1), frameRect.y + (frameRect.height >> 1));
		setSpriteSize(dirChannel, 128, frameRect.height);
		if (layoutMode != 0) {
			setActorSize(hudRow1, frameRect.x - 4, frameRect.y + (frameRect.height >> 1));
			setActorSize(hudRow2, 128 - frameRect.x + 4, frameRect.y + (frameRect.height >> 1));
		} else {
			setActorSize(hudRow1, frameRect.x + (frameRect.width >> 1), frameRect.y - 4);
			setActorSize(hudRow2, frameRect.x + (frameRect.width >> 1), frameRect.y + frameRect.height + 4);
		}
	}

	private static void buildCharOrder(int combinedIdx, int seed) {
		menuItemCosts[combinedIdx] = 0;
		for (int i = 0; i < words[combinedIdx].length(); i++) {
			// Places letter index i in the 3-bit slot chosen by the seed's i-th 3-bit group; with
			// seed 0 every letter lands in slot 0 and they OR together.
			menuItemCosts[combinedIdx] |= (i << ((seed >> (i * 3)) & 0x7) * 3);
		}
	}

	private static void snapToPrevStop(boolean allow) {
		if (!allow) {
			return;
		}
		int curPx = fadeAlpha >> 12;
		// Moves left to the nearest stop strictly before the current pixel; stays put if there is
		// none.
		for (int i = charges - 1; i >= 0; i--) {
			int itemPx = menuItemPrices[i] >> 12;
			if (itemPx < curPx) {
				fadeAlpha = itemPx << 12;
				break;
			}
		}
	}

	private static void snapToNextStop(boolean allow) {
		if (!allow) {
			return;
		}
		int curPx = fadeAlpha >> 12;
		for (int i = 0; i < charges; i++) {
			// A stop packs its start pixel above bit 12 and its width in the low 12 bits; the
			// target aligns the stop's right edge with the view.
			int itemPx = (menuItemPrices[i] >> 12) + (menuItemPrices[i] & 0xFFF) - (frameRect.width - 8);
			if (itemPx > curPx) {
				fadeAlpha = itemPx << 12;
				break;
			}
		}
	}

	private static void setSelected(int index) {
		elapsedMs = 0;
		selectedRow = index;
	}

	private static void clearStack() {
		choiceX = 0;
		choiceY = 0;
	}

	private static void drawItems() {
		int letterH = fontHeight(0) >> 1;
		for (int i = 0; i < achievementCount; i++) {
			// Each item starts 256 progress units after the previous one, and t is clamped to
			// 0..4096 for the ease lookup.
			int t = (activeSprite.progress << 1) - (i << 9);
			if (t > 4096) {
				t = 4096;
			}
			if (t < 0) {
				t = 0;
			}
			// Even items slide in from the right and odd items from the left.
			int dx = ((i & 1) == 0 ? 128 : -128) * (256 - easeTable[t << 7 >> 12]) >> 8;
			if (layoutMode == 0 && bonusIndex >= 0) {
				boolean active2 = false;
				if (i < chatY[bonusIndex]) {
					active2 = true;
				}
				drawButton(inventoryIds[i] + dx, inventoryCounts[i], active2, accel[i]);
				if (active2) {
					gs.setColor(0x102018);
					drawText(0, mapLabel(words[bonusIndex].substring(i, i + 1)), inventoryIds[i] + dx, inventoryCounts[i] - letterH, 17);
				}
			} else {
				drawButton(inventoryIds[i] + dx, inventoryCounts[i], false, accel[i]);
			}
		}
	}

	private static boolean pushSprite(int id) {
		// The stack holds at most 5 entries; only the top entry stays frozen.
		if (choiceX < 5) {
			items[id].stackPos = choiceX;
			items[id].onStack = true;
			if (choiceX > 0) {
				setSpriteFrozen(items[equipStats[choiceX - 1]].spriteId, false);
			}
			equipStats[choiceX] = id;
			choiceX++;
			setSpriteFrozen(items[id].spriteId, true);
			setActorPaused(items[id].spriteId, false);
			deferSprite(items[id].spriteId);
			return true;
		} else {
			return false;
		}
	}

	private static int popSprite(boolean release) {
		if (choiceX > 0) {
			choiceX--;
			int top = equipStats[choiceX];
			int zMask = 0;
			// Collects the order slots held by unstacked items, then gives the popped item the
			// highest free slot, or -1 if none is free.
			for (int i = 0; i < achievementCount; i++) {
				if (!items[i].onStack) {
					zMask |= 1 << items[i].order;
				}
			}
			int freeZ = -1;
			for (int i = achievementCount - 1; i >= 0; i--) {
				if ((zMask & 1 << i) == 0) {
					freeZ = i;
					break;
				}
			}
			if (choiceX > 0) {
				setSpriteFrozen(items[equipStats[choiceX - 1]].spriteId, true);
			}
			items[top].onStack = false;
			items[top].order = freeZ;
			equipStats[choiceX] = -1;
			setSpriteFrozen(items[top].spriteId, false);
			setActorPaused(items[top].spriteId, true);
			deferSprite(items[top].spriteId);
			return freeZ;
		}
		return -1;
	}

	private static boolean flushQueue() {
		// Replays the saved selection only when the stack is empty, so entries are never pushed
		// twice.
		if ((choiceY > 0) && (choiceX == 0)) {
			for (int i = 0; i < choiceY; i++) {
				pushSprite(savedSelection[i]);
			}
			return true;
		}
		return false;
	}

	private static void layoutList() {
		header.x = 0;
		header.width = 128;
		header.height = 19;
		if (fixedLayout) {
			header.y = 65;
		} else {
			header.y = footer.y - header.height;
		}
		int sy = header.y + 12;
		int gap = bossHealth + 1;
		// Centres achievementCount buttons with a stride of bossHealth + 1 around x 64.
		int startX = 64 - (gap * (achievementCount - 1) >> 1);
		for (int i = 0; i < achievementCount; i++) {
			inventoryIds[i] = startX;
			inventoryCounts[i] = sy;
			startX += gap;
		}
		setActorSize(choiceIndex, 64, sy);
		setSpriteSize(choiceIndex, bossHealth * achievementCount + (achievementCount - 1), bossX);
	}

	private static boolean advanceSelection(boolean allowReverse) {
		int current = activeIndex;
		for (int i = 0; i < achievementCount; i++) {
			current += 1;
			if (current >= achievementCount) {
				// Wraps to 0 only when allowed; it visits each order value at most once and finds
				// only unstacked items.
				if (allowReverse) {
					current = 0;
				} else {
					return false;
				}
			}
			for (int j = 0; j < achievementCount; j++) {
				if ((items[j].order == current) && (!items[j].onStack)) {
					activeIndex = current;
					return true;
				}
			}
		}
		return false;
	}

}
