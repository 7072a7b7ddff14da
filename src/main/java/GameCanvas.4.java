import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static short[][] shortTables;
	private static short[][] shortBlocks = new short[103][];

	private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static int gClipX;
	private static int gClipY;
	private static int gClipWidth;
	private static int gClipHeight;
	private static int clip_offset;

	private static byte[] rawData;
	private static byte[] fontMetrics;
	private static short[] optionValues;
	private static boolean enabled;
	private static boolean ready;
	private static boolean busy;
	private static DataInputStream dataInput;
	private static long startTime = 0L;
	private static String[] texts = new String[128];
	private static int[] intValues = new int[20];
	private static boolean[] KEYS = new boolean[80];
	private static Graphics GAME_GRAPHICS;
	private static ByteArrayOutputStream BYTE_OUTPUT_TEST;
	private static int frameCount;
	private static int tickCount;
	private static int stepCount;
	private static int phase;
	private static int delay;

	// scroll position of the text box, in 1/1024 pixels
	private static int scrollPosition;
	private static String layoutString;
	// text runs of six values each; negative entries are markers
	private static short[] textRuns = new short[1500];
	private static short[] lineTops = new short[250];
	// icon runs of four values each: type, x, y, height
	private static short[] iconRuns = new short[240];
	private static int textRunLength;
	private static int iconRunLength;
	private static int lineCount;
	private static int lineTopCount;
	private static int viewHeight;
	private static int textHeight;
	private static int pageCount;
	private static int lastLine;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int currentLine;
	private static boolean textVisible;

	private static byte[] nameTable;
	private static int[] nameBuffer;
	private static int[] queryBuffer;
	private static int[] searchValues;
	private static Random random;
	private static int screen;
	private static int selection;
	private static int topMargin;
	private static int contentY;
	private static boolean screenPrepared;
	private static boolean keyCellsMeasured;
	private static int keyCellWidth;
	private static int keyCellHeight;
	private static int keyLabelWidth;
	private static int keyLabelHeight;
	private static int buttonHeight;
	private static int buttonPadding;
	private static int barHeight;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	private static String keyLabels;
	private static int[] keyIcons;
	private static String keyNames;

	private static void drawTextLayout(int layer, int x, int y, int scroll) {
		if (!textVisible) {
			return;
		}
		int color = GAME_GRAPHICS.getColor();
		int index = 0;
		int clipX = gClipX;
		int clipY = gClipY;
		int clipWidth = gClipWidth;
		int clipHeight = gClipHeight;
		int clipRight = clipX + clipWidth;
		int clipBottom = clipY + clipHeight;
		int top;
		// The clip spans from one pixel above y down to the box height less the top and bottom
		// insets plus two, then is cut to the current clip and to a 128-pixel right edge.
		int bottom = (top = y - 1) + boxHeight - (textY - boxY << 1) + 2;
		int left = clipX < 0 ? 0 : clipX;
		int clampedTop = top > clipY ? top : clipY;
		setClip(left, clampedTop, (128 < clipRight ? 128 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clampedTop);
		while (index < textRunLength) {
			if (textRuns[index] >= 0) {
				int runY;
				// A run is drawn only while some of its height is inside the view; the first run
				// lying wholly below the view ends the loop, so runs must be stored in
				// top-to-bottom order.
				if ((runY = textRuns[index + 3] - scroll) > -textRuns[index + 5] && runY <= viewHeight) {
					int drawY = runY + y;
					int drawX = x + textRuns[index + 2];
					short start = textRuns[index];
					drawString(0, layoutString.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
				} else if (runY >= 0) {
					break;
				}
				index += 6;
				continue;
			}
			// markers from 16383 on select the text color
			int marker;
			// Negative entries take one slot, not six; marker m is stored as -(m+1), so -1 is
			// marker 0.
			if ((marker = -textRuns[index] - 1) >= 16383) {
				marker -= 16383;
				// Color marker 0 restores the color in effect on entry; every other value picks
				// one of two fixed colors.
				GAME_GRAPHICS.setColor(marker == 0 ? color : marker == 2 ? 16777056 : 16777215);
			}
			index++;
		}
		for (int icon = 0; icon < iconRunLength; icon += 4) {
			int iconY;
			// Icons use the same cut-off as text runs, so they too must be stored in top-to-bottom
			// order.
			if ((iconY = iconRuns[icon + 2] - scroll) >= -iconRuns[icon + 3] && iconY < viewHeight) {
				int iconX = x + iconRuns[icon + 1];
				short kind = iconRuns[icon];
				int drawY = iconY + y;
				int drawX = iconX;
				short type = kind;
				String[] labels = {texts[59], texts[64], texts[62], texts[58], texts[60], texts[61]};
				int[] spriteTable = new int[49];
				spriteTable[0] = 37;
				spriteTable[1] = 38;
				spriteTable[2] = 39;
				spriteTable[3] = -1;
				spriteTable[4] = -1;
				spriteTable[5] = -1;
				spriteTable[6] = -1;
				spriteTable[7] = 26;
				spriteTable[8] = -1;
				spriteTable[10] = 1;
				spriteTable[11] = 2;
				spriteTable[12] = 3;
				spriteTable[13] = 4;
				spriteTable[14] = 5;
				spriteTable[15] = 6;
				spriteTable[16] = 7;
				spriteTable[17] = 8;
				spriteTable[18] = 9;
				spriteTable[19] = -1;
				spriteTable[20] = -1;
				spriteTable[21] = -1;
				spriteTable[22] = -1;
				spriteTable[23] = -1;
				spriteTable[24] = -1;
				spriteTable[25] = -1;
				spriteTable[26] = -1;
				spriteTable[27] = -1;
				spriteTable[28] = -1;
				spriteTable[29] = -1;
				spriteTable[30] = -1;
				spriteTable[31] = -1;
				spriteTable[32] = -1;
				spriteTable[33] = -1;
				spriteTable[34] = -1;
				spriteTable[35] = -1;
				spriteTable[36] = -1;
				spriteTable[37] = -1;
				spriteTable[38] = -1;
				spriteTable[39] = -1;
				spriteTable[40] = 23;
				spriteTable[41] = -1;
				spriteTable[42] = 14;
				spriteTable[43] = 15;
				spriteTable[44] = 16;
				spriteTable[45] = 12;
				spriteTable[46] = 12;
				spriteTable[47] = 12;
				spriteTable[48] = 12;
				int[] spriteIds = spriteTable;
				int[] keyTable = new int[7];
				keyTable[0] = 18;
				keyTable[1] = 2;
				keyTable[2] = 17;
				keyTable[4] = 1;
				keyTable[5] = 11;
				keyTable[6] = 4;
				int[] keyNameIndices = keyTable;
				// Types 1 to 49 index the sprite table at type-1, so type 49 reads entry 48, the
				// last one.
				if (type >= 1 && type <= 49) {
					if (type == 8) {
						// Type 8 is drawn inset by half of the cell size less five, in both
						// directions.
						drawX += keyCellWidth - 5 >> 1;
						drawY += keyCellHeight - 5 >> 1;
					}
					if (spriteIds[type - 1] != -1) {
						int transform = 0;
						if (type >= 46) {
							// From type 46 the low two bits of type-46 pick the transform, so 46
							// to 49 give transforms 0 to 3.
							switch (type - 46 & 3) {
								case 1:
									transform = 1;
									break;
								case 2:
									transform = 2;
									break;
								case 3:
									transform = 3;
									break;
								default:
									break;
							}
						}
						drawSprite(spriteIds[type - 1], drawX, drawY, 20, transform);
					} else {
						switch (type) {
							case 4:
							case 5:
							case 6:
							case 7:
								// Types 4 to 7 draw a filled cell with color index 1 to 4; type 9
								// draws the unfilled cell.
								drawCell(drawX + (keyCellWidth >> 1), drawY + (keyCellHeight >> 1), false, type - 4 + 1);
								break;
							case 9:
								drawCell(drawX + (keyCellWidth >> 1), drawY + (keyCellHeight >> 1), false, 0);
								break;
							default:
								break;
						}
					}
				} else if (type >= 80 && type <= 86) {
					int keyIcon = 1;
					// Until measureKeyLabels has run, every key icon falls back to icon 1.
					if (keyCellsMeasured) {
						keyIcon = keyIcons[type - 80];
					}
					int shownIcon = keyIcon;
					// Type 80 to 86 maps to a key name index through keyTable; type 83 uses index
					// 0, the entry left unset.
					drawKey(drawX + (keyCellWidth >> 1), drawY + (keyCellHeight >> 1), 0, 0, keyNameIndices[type - 80], shownIcon, false);
				} else if (type >= 100 && type <= 105) {
					int labelWidth = stringWidth(0, labels[type - 100]);
					// Buttons are positioned by their left edge: the center sits half the label
					// width plus the padding to the right of drawX.
					int centerX = drawX + ((labelWidth >> 1) + buttonPadding);
					int centerY = drawY + (buttonHeight >> 1);
					drawButton(centerX, centerY, labelWidth, labelWidth + (buttonPadding << 1), false, true);
					GAME_GRAPHICS.setColor(16777215);
					drawString(0, labels[type - 100], centerX, centerY - (fontHeight(0) >> 1), 17);
				}
			} else if (iconY >= 0) {
				break;
			}
		}
		// The caller's clip and color are restored so drawing after this call is unaffected.
		setClip(clipX, clipY, clipWidth, clipHeight);
		GAME_GRAPHICS.setColor(color);
	}

	private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean wrap) {
		boolean wrapText = wrap;
		int innerHeight = height - (padY << 1);
		int innerWidth = width - (padX << 1);
		// Two pixels are held back from the inner width when the text is wrapped.
		buildTextLayout(-1, 0, text, innerWidth - 2, innerHeight, wrapText, true);
		fontHeight(0);
		pageCount = 1;
		for (int line = 1; line < lineTopCount; line++) {
			// Counts pages by walking line tops; a new page starts when a line falls a full view
			// height below the line held in currentLine, which is used here as the page start and
			// reset to 0 at the end.
			if (lineTops[line] - lineTops[currentLine] >= viewHeight) {
				currentLine = line - 1;
				pageCount++;
			}
		}
		lastLine = lineCount - 1;
		boxX = x + padX;
		boxY = y + padY;
		boxWidth = innerWidth;
		boxHeight = innerHeight;
		textX = boxX;
		textY = boxY;
		int contentHeight;
		// Text shorter than the box is centered vertically inside it.
		if ((contentHeight = textHeight) < boxHeight) {
			textY += boxHeight - contentHeight >> 1;
		}
		// bits 1 and 2 align horizontally, bits 4 and 8 vertically
		if (align != 0) {
			if (pageCount == 1) {
				int spareHeight = innerHeight - contentHeight;
				// Vertical alignment only applies when everything fits on one page; with both bits
				// set the box shrinks to the text and is centered, for example 100 inner height
				// and 60 text height move the box down 20.
				if ((align & 4) != 0 && (align & 8) != 0) {
					boxY += spareHeight >> 1;
					boxHeight -= spareHeight;
				} else if ((align & 4) != 0) {
					// Bit 4 alone pushes the box and text to the bottom of the inner area.
					boxY = textY = boxY + boxHeight - contentHeight;
					boxHeight = contentHeight;
				} else if ((align & 8) != 0) {
					textY = boxY;
					boxHeight = contentHeight;
				}
			}
			int spareWidth = innerWidth - textWidth;
			// With both bits 1 and 2 the box is narrowed to the text width and centered; bit 1
			// alone moves the left edge by half the spare width, bit 2 alone trims half from the
			// right.
			if ((align & 1) != 0 && (align & 2) != 0) {
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth;
			} else if ((align & 1) != 0) {
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth >> 1;
			} else if ((align & 2) != 0) {
				boxWidth -= spareWidth >> 1;
			}
		}
		// Adds the padding back so the box fields describe the outer frame, not the text area.
		boxX -= padX;
		boxY -= padY;
		boxWidth += padX << 1;
		boxHeight += padY << 1;
		currentLine = 0;
	}

	private static boolean scrollTextBox(int direction) {
		// Scroll position is in 1/1024 pixels; moving up while between two lines first snaps back
		// to the current line's top instead of stepping a line.
		if (direction == 4 && (scrollPosition & 0x3ff) != 0 && !isScrolling()) {
			startScroll(250, -(scrollPosition - (lineTops[currentLine] << 10)));
			return true;
		}
		// Stepping past the first or last line clamps currentLine and returns false without
		// scrolling.
		if (direction == 2 && ++currentLine > lastLine) {
			currentLine = lastLine;
			return false;
		}
		if (direction == 4 && --currentLine < 0) {
			currentLine = 0;
			return false;
		}
		// The scroll distance is the line top in 1/1024 pixels minus the current position, so one
		// line of 12 pixels is 12288 units.
		startScroll(250, (lineTops[currentLine] << 10) - scrollPosition);
		return true;
	}

	private static int indexOfValue(int value) {
		int index;
		// Returns searchValues.length when the value is absent, not -1.
		for (index = 0; index < searchValues.length && searchValues[index] != value; index++) {}
		return index;
	}

	private static String entryName(int index) {
		// Entries are prefix-coded: each entry shares its first characters with the previous one,
		// and the byte ending an entry gives how many of them the next entry keeps.
		int length = 0;
		for (int i = 0; i < 6; i++) {
			nameBuffer[i] = 0;
		}
		int pos = 1;
		// Byte 0 of the table is skipped. The loop stops after the end byte of entry index; a
		// negative index yields an empty string.
		while (index >= 0 && pos < nameTable.length) {
			int value = nameTable[pos] & 0xff;
			pos++;
			// nameBuffer has room for entries only as long as its length, which this code does not
			// check.
			nameBuffer[length] = value;
			// values up to 5 end an entry and give the prefix kept for the next one
			if (value > 5) {
				length++;
				continue;
			}
			if (--index < 0) {
				break;
			}
			length = value;
		}
		String name = "";
		for (int i = 0; i < length; i++) {
			name = new StringBuffer().append(name).append((char) nameBuffer[i]).toString();
		}
		return name;
	}

	private static int entryIndex(String name) {
		int length = 0;
		int pos = 1;
		for (int i = 0; i < name.length(); i++) {
			queryBuffer[i] = name.charAt(i);
		}
		int index = 0;
		int found = 0;
		// Walks the same prefix-coded table as entryName, comparing each completed entry with the
		// query; index counts entries passed.
		do {
			int value = nameTable[pos] & 0xff;
			pos++;
			nameBuffer[length] = value;
			if (value > 5) {
				length++;
			} else {
				if (length == name.length()) {
					found = 1;
					for (int i = 0; i < name.length(); i++) {
						if (queryBuffer[i] != nameBuffer[i]) {
							found = 0;
							break;
						}
					}
				}
				if (found != 0) {
					break;
				}
				length = value;
				index++;
			}
		} while (pos < nameTable.length);
		// After the table ends, the last buffered characters are compared once more, which covers
		// a final entry with no end byte.
		if (found == 0) {
			found = 1;
			for (int i = 0; i < name.length(); i++) {
				if (nameBuffer[i] != queryBuffer[i]) {
					found = 0;
					break;
				}
			}
		}
		if (found == 0) {
			return -1;
		}
		return index;
	}

	private static int glyphIndex(int font, char ch) {
		// For font f, the glyph count is the difference of two consecutive per-font offsets; a
		// character not found maps to glyph 0.
		for (int i = 0; i < fontMetrics[3 + (font + 1 - 3)] - fontMetrics[3 + (font - 3)]; i++) {
			if (fontMetrics[4 + (fontMetrics[3 + (font - 3)] + i)] == ch) {
				return i;
			}
		}
		return 0;
	}

	private static void drawBitmapString(int font, String text, int x, int y) {
		for (int i = 0; i < text.length(); i++) {
			int glyph = glyphIndex(font, text.charAt(i));
			byte sprite;
			// A sprite byte of zero or less means the glyph has no image, but its advance is still
			// added.
			if ((sprite = fontMetrics[20 + (fontMetrics[19 + (font - 3)] + glyph)]) > 0) {
				drawSprite(sprite - 1, x + fontMetrics[2 + (fontMetrics[1 + (font - 3)] + glyph)], y + fontMetrics[3 + (fontMetrics[2 + (font - 3)] + glyph)], 20, 0);
			}
			x += fontMetrics[1 + (fontMetrics[font - 3] + glyph)];
		}
	}

	private static int abs(int value) {
		if (value < 0) {
			return -value;
		}
		return value;
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		// Clearing the sign bit keeps the result in 0 to 2147483647.
		return random.nextInt() & 0x7fffffff;
	}

	private static boolean setScreen(int newScreen) {
		if (newScreen != screen) {
			screen = newScreen;
			return true;
		}
		return false;
	}

	private static void measureKeyLabels() {
		keyLabelWidth = 0;
		keyLabelHeight = fontHeight(0) + 2;
		for (int i = 0; i < keyLabels.length(); i++) {
			int width;
			// The widest single-character label, with two pixels margin, sets the width for all
			// key labels.
			if ((width = stringWidth(0, keyLabel(keyLabels.substring(i, i + 1))) + 2) > keyLabelWidth) {
				keyLabelWidth = width;
			}
		}
		keyCellWidth = keyLabelWidth + 2;
		// Cells are two pixels wider than labels and three taller, to leave room for the border
		// sprites.
		keyCellHeight = keyLabelHeight + 1 + 2;
		keyCellsMeasured = true;
	}

	private static void prepareScreen() {
		switch (screen) {
			case 0:
			case 16:
				updateContentY();
				break;
			default:
				break;
		}
		screenPrepared = true;
	}

	private static void updateContentY() {
		// Content starts 24 pixels below the top margin.
		contentY = 24 + topMargin;
	}

	private static String padNumber(int value, int digits) {
		String text = new StringBuffer().append(value).toString();
		String zeros = "";
		int length;
		// Values already as long as digits, or longer, are returned unpadded; negative values keep
		// their sign before the zeros.
		if ((length = text.length()) < digits) {
			for (int i = 0; i < digits - length; i++) {
				zeros = new StringBuffer().append(zeros).append('0').toString();
			}
		}
		return new StringBuffer().append(zeros).append(text).toString();
	}

	private static int drawDigits(String digits, int x, int y, boolean highlight, boolean shadow) {
		int length = digits.length();
		for (int i = 0; i < length; i++) {
			int digit;
			// Each character is taken as a digit sprite id, its char code minus '0', so only the
			// characters 0 to 9 should be passed.
			drawSprite(digit = digits.charAt(i) - 48, x, y, 20, 0);
			x += spriteWidth(digit);
		}
		return x;
	}

	private static int digitsWidth(String digits) {
		int width = 0;
		int length = digits.length();
		for (int i = 0; i < length; i++) {
			width += spriteWidth(digits.charAt(i) - 48);
		}
		return width;
	}

	private static void drawButton(int centerX, int centerY, int width, int extent, boolean pressed, boolean intersect) {
		int left = centerX - (width >> 1);
		int halfBar = barHeight >> 1;
		int topSprite = (pressed ? 1 : 0) + 32;
		int bottomSprite = 33 - (pressed ? 1 : 0);
		drawSprite(topSprite, left, centerY - halfBar, 40, pressed ? 5 : 0);
		drawSprite(bottomSprite, left, centerY + halfBar, 24, pressed ? 5 : 0);
		drawSprite(topSprite, left + width, centerY - halfBar, 36, pressed ? 2 : 4);
		drawSprite(bottomSprite, left + width, centerY + halfBar, 20, pressed ? 2 : 4);
		if (barHeight > 0) {
			saveClip();
			int barX = left - 6;
			// The bar clip reaches six pixels past the left edge and well past the right so the
			// edge sprites drawn outside the button stay visible.
			int barWidth = width + 64;
			int barY = centerY - halfBar;
			int barSize = barHeight;
			if (intersect) {
				clipRect(barX, barY, barWidth, barSize);
			} else {
				setClip(barX, barY, barWidth, barSize);
			}
			for (int i = 0; i < barHeight; i += 6) {
				drawSprite(34, left, barY + i, 24, 0);
				drawSprite(34, left + width, barY + i, 20, 4);
			}
			setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		}
		if (width > 0) {
			int areaY = centerY - extent;
			int areaHeight = extent << 1;
			saveClip();
			if (intersect) {
				clipRect(left, areaY, width, areaHeight);
			} else {
				setClip(left, areaY, width, areaHeight);
			}
			// Rounds up so the last partial 18-pixel tile still covers the width, for example
			// width 40 uses 3 tiles.
			int tiles = (width + 18 - 1) / 18;
			int upperTile = (pressed ? 1 : 0) + 35;
			int lowerTile = 36 - (pressed ? 1 : 0);
			if (barHeight > 0) {
				GAME_GRAPHICS.setColor(20543);
				GAME_GRAPHICS.fillRect(left, centerY - halfBar, width, barHeight);
			}
			for (int i = 0; i < tiles; i++) {
				drawSprite(upperTile, left, centerY - halfBar, 36, pressed ? 5 : 0);
				drawSprite(lowerTile, left, centerY + halfBar, 20, pressed ? 5 : 0);
				left += 18;
			}
			setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
			return;
		}
	}

	private static void drawKey(int x, int y, int offsetX, int offsetY, int nameIndex, int icon, boolean showOverlay) {
		int centerX = x - offsetX;
		int centerY = y - offsetY;
		int left = centerX - (keyLabelWidth >> 1);
		int top = centerY - (keyLabelHeight >> 1);
		int dx = 0;
		int dy = 0;
		saveClip();
		// Clipping first keeps the 5-pixel border tiles from running past the label's edges;
		// clipRect cuts to the clip saved just before.
		clipRect(left, top - 1, keyLabelWidth, keyLabelHeight + 1 + 2);
		for (; dx < keyLabelWidth; dx += 5) {
			drawSprite(30, left + dx, top, 36, 0);
			drawSprite(27, left + dx, top + keyLabelHeight, 20, 0);
		}
		clipRect(left - 1, top, keyLabelWidth + 2, keyLabelHeight);
		for (; dy < keyLabelHeight; dy += 5) {
			drawSprite(29, left, top + dy, 24, 0);
			drawSprite(29, left + keyLabelWidth, top + dy, 20, 4);
		}
		setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		drawSprite(31, left, top, 40, 0);
		drawSprite(31, left + keyLabelWidth, top, 36, 4);
		drawSprite(28, left, top + keyLabelHeight, 24, 0);
		drawSprite(28, left + keyLabelWidth, top + keyLabelHeight, 20, 4);
		GAME_GRAPHICS.setColor(16776136);
		GAME_GRAPHICS.fillRect(left, top, keyLabelWidth, keyLabelHeight);
		GAME_GRAPHICS.setColor(4357475);
		drawString(0, keyLabel(keyNames.substring(nameIndex, nameIndex + 1)), centerX - 1, centerY - (fontHeight(0) >> 1) - 1, 17);
		if (icon != -1) {
			drawSprite(icon + 54, centerX + (keyCellWidth >> 1), centerY + (keyCellHeight >> 1) - 2, 40, 0);
			// The overlay sprite shows only when the key is drawn offset or showOverlay is set.
			if (offsetX != 0 || offsetY != 0 || showOverlay) {
				drawSprite(icon + 64, centerX + (keyCellWidth >> 1), centerY + (keyCellHeight >> 1) - 2, 3, 0);
			}
		}
	}

	private static void drawCell(int centerX, int centerY, boolean highlighted, int colorIndex) {
		saveClip();
		int left = centerX - (keyCellWidth >> 1);
		int top = centerY - (keyCellHeight >> 1);
		int dx = 0;
		int dy = 0;
		top++;
		if (colorIndex > 0) {
			int[] colors = {10078701, 40409, 16102036, 14614833};
			clipRect(left, top, keyCellWidth, keyCellHeight);
			// colorIndex 1 to 4 picks a fill color; 0 or below draws the unfilled bordered cell.
			GAME_GRAPHICS.setColor(colors[colorIndex - 1]);
			GAME_GRAPHICS.fillRect(left, top, keyCellWidth, keyCellHeight);
			for (; dx < keyCellWidth; dx++) {
				drawSprite(51, left + dx, top, 20, 0);
				drawSprite(46, left + dx, top + keyCellHeight, 36, 0);
			}
			for (; dy < keyCellHeight; dy++) {
				drawSprite(49, left, top + dy, 20, 0);
				drawSprite(50, left + keyCellWidth, top + dy, 24, 0);
			}
			drawSprite(52, left, top, 20, 0);
			drawSprite(53, left + keyCellWidth, top, 24, 0);
			drawSprite(47, left, top + keyCellHeight, 36, 0);
			drawSprite(48, left + keyCellWidth, top + keyCellHeight, 40, 0);
		} else {
			int innerWidth = keyCellWidth - 1;
			int innerHeight = keyCellHeight - 1;
			int edgeX = 1;
			int edgeY = 1;
			GAME_GRAPHICS.setColor(highlighted ? 2061411 : 87621);
			GAME_GRAPHICS.fillRect(left + 1, top + 1, innerWidth - 1, innerHeight - 1);
			clipRect(left + 1, top, innerWidth - 1, keyCellHeight);
			int edgeSprite = highlighted ? 44 : 41;
			for (; edgeX < innerWidth; edgeX += 5) {
				drawSprite(edgeSprite, left + edgeX, top + 1, 36, 0);
				drawSprite(edgeSprite, left + edgeX, top + innerHeight, 20, 5);
			}
			clipRect(left, top + 1, keyCellWidth, innerHeight - 1);
			int sideSprite = highlighted ? 43 : 40;
			for (; edgeY < innerHeight; edgeY += 5) {
				drawSprite(sideSprite, left + 1, top + edgeY, 24, 0);
				drawSprite(sideSprite, left + innerWidth, top + edgeY, 20, 4);
			}
			setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
			int cornerSprite;
			drawSprite(cornerSprite = highlighted ? 45 : 42, left, top, 20, 0);
			drawSprite(cornerSprite, left + keyCellWidth, top, 24, 4);
			drawSprite(cornerSprite, left, top + keyCellHeight, 36, 5);
			drawSprite(cornerSprite, left + keyCellWidth, top + keyCellHeight, 40, 2);
		}
		setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	private static int powerOfTen(int ignored, int exponent) {
		if (exponent == 0) {
			return 1;
		}
		int result = 10;
		// Returns 10 to the power exponent for exponent 0 or more; the first argument is not used
		// and large exponents overflow int.
		for (; exponent > 1; exponent--) {
			result *= 10;
		}
		return result;
	}

	private static void setOptionFlag(boolean on) {
		int value = on ? 2 : 0;
		// Writes slot 192, so optionValues must have at least 193 entries.
		optionValues[192] = (short) value;
	}

	private static void resetSelection() {
		if (selection != -1) {
			selection = -1;
		}
	}

	private static void saveClip() {
		savedClipX = gClipX;
		savedClipY = gClipY;
		savedClipWidth = gClipWidth;
		savedClipHeight = gClipHeight;
	}

	// sets the clip to the given rectangle cut down to the saved clip
	private static void clipRect(int x, int y, int width, int height) {
		// Only the saved clip bounds the result; the width or height can come out zero or negative
		// when the rectangle lies outside it.
		if (x < savedClipX) {
			x = savedClipX;
		}
		if (y < savedClipY) {
			y = savedClipY;
		}
		if (x + width > savedClipX + savedClipWidth) {
			width = savedClipX + savedClipWidth - x;
		}
		if (y + height > savedClipY + savedClipHeight) {
			height = savedClipY + savedClipHeight - y;
		}
		setClip(x, y, width, height);
	}

	private static String keyLabel(String key) {
		String[] keys = {"l", "r", "c"};
		String[] labels = {"LL", "RR", "CH"};
		for (int i = 0; i < keys.length; i++) {
			if (key.equals(keys[i])) {
				return labels[i];
			}
		}
		return key;
	}

	private static boolean setFadeState(Fade fade, int state) {
		if (fade.state != state) {
			fade.state = state;
			return true;
		}
		return false;
	}

	// state 2 fades in up to 4096 and then becomes 1, state 3 fades out to 0 and then becomes 0
	private static void updateFade(Fade fade, int elapsed) {
		switch (fade.state) {
			case 2:
				// Seven units per elapsed tick, so a full fade of 4096 takes about 586 ticks.
				fade.level += elapsed * 7;
				if (fade.level >= 4096) {
					fade.level = 4096;
					fade.state = 1;
				}
				return;
			case 3:
				fade.level -= elapsed * 7;
				if (fade.level <= 0) {
					fade.level = 0;
					fade.state = 0;
				}
				break;
			default:
				break;
		}
	}

	private static void resetFade(Fade fade) {
		fade.level = 0;
		fade.state = 0;
	}

	private static void resetQuad(Quad quad) {
		quad.first = 0;
		quad.second = 0;
		quad.third = 0;
		quad.fourth = 0;
	}
}
