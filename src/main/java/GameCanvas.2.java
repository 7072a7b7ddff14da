import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Key input processing and the drawing of the loading banner, the board and its dialogs.
public final class GameCanvas extends FullCanvas implements Runnable {

    private static short[][] imageTables;
    private static boolean imagesLoaded = false;
    private static short[][] frameTables = new short[103][];

    private static Font boldFont = Font.getFont(
            Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD,
            Font.SIZE_SMALL);
    private static Font largeFont = Font.getFont(
            Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN,
            Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    private static int currentFontIndex = -1;
    private static Graphics bufferGraphics = null;

    private static int startTime;

    private static int tickCount;

    private static int frameTime;
    private static int idleTicks;
    private static boolean selectionChanged;

    private static int selectionTick;
    private static int menuScroll;
    private static int menuTop;
    private static int menuHeight;
    private static int[] clipRect = new int[4];

    private static short[] keyTable;

    private static boolean paused;
    private static boolean loadingBoxPending;

    private static int loadingDots;

    private static String[] texts = new String[128];
    private static int[] keyQueue = new int[20];

    private static boolean[] keyDown = new boolean[80];

    private static boolean[] keyQueuePressed = new boolean[20];

    private static int keyQueueLength = 0;
    private static Graphics graphics;

    private static boolean repaintPending = false;
    private static boolean paintFinished;
    private static boolean canContinue;
    private static boolean inGame;
    private static boolean loadingScreen;

    private static boolean screenReady;
    private static GameCanvas instance;

    private static boolean menuBlocked;

    private static boolean messageScreen;
    private static boolean listScreen;
    private static boolean messageClosable;

    private static String statusMessage;
    private static int[] menuStack = new int[5];
    private static int[] menuItems = new int[9];

    private static int menuDepth;
    private static int menuSelection;
    private static int menuItemCount;
    private static int menuType;
    private static int menuOffset;
    private static int listSelection;
    private static int dialogScroll;
    private static int listOffset;
    private static int levelNumber;
    private static int navigationFlags;
    private static int dialogPageCount;
    private static int listSize;
    private static int timeLimit;
    private static String titleText;
    private static int dialogLineHeight;
    private static int dialogTextStart;
    private static int dialogTextEnd;
    private static int dialogPage;
    private static byte[] saveData;
    private static int[] colorTable;
    private static int inputMode;
    private static short[] zoomTable;
    private static short[] fadeTable;
    private static int[] letterScores;
    private static boolean dialogVisible;
    private static boolean dialogHasFocus;
    private static int dialogType;
    private static int dialogLeft;
    private static int dialogTop;
    private static int dialogRight;
    private static int dialogBottom;
    private static int dialogBottomLimit;
    private static int buttonCount;
    private static int selectedButton;
    private static int firstButtonX;
    private static int firstButtonY;
    private static int firstButtonHeight;
    private static int firstButtonWidth;
    private static String firstButtonLabel;
    private static int secondButtonX;
    private static int secondButtonY;
    private static int secondButtonHeight;
    private static int secondButtonWidth;
    private static String secondButtonLabel;
    private static GameState[] pieces;
    private static String alphabet;
    private static Menu popupBox;
    private static Menu hintBox;
    private static Cursor popupCursor;
    private static int boardColumns;
    private static int boardRows;
    private static int selectedSprite;
    private static int targetSprite;
    private static boolean prevRepeat;
    private static boolean nextRepeat;
    private static int selectionLength;
    private static int[] selection;
    private static int lastSelectionLength;
    private static int[] lastSelection;
    private static int[] slotBonuses;
    private static Cursor boardCursor;
    private static int cursorIndex;
    private static Item[] tiles;
    private static boolean boardVisible;
    private static boolean boardLocked;
    private static boolean boardReady;
    private static int cursorSprite;
    private static boolean prevHeld;
    private static int prevDelay;
    private static boolean nextHeld;
    private static int nextDelay;
    private static int gameMode;
    private static boolean modeActionRequested;
    private static Cursor dialogCursor;
    private static boolean emptyWordHintShown;
    private static boolean compactView;

    /**
     * Replays the queued key events in arrival order, then empties the queue. keyQueuePressed[idx]
     * tells a press from a release. Each key code indexes keyDown, so it must stay below 80.
     */
    private static void processKeys() {
        for (int idx = 0; idx < keyQueueLength; idx++) {
            int key = keyQueue[idx];

            if (keyQueuePressed[idx]) {
                keyDown[key] = true;

                // Navigation flag bit 1 lets the up and down key groups move the selection before
                // any screen-specific handling. A consumed key skips the rest of this event.
                if (navigationFlags != 0) {
                    boolean handled = false;
                    if ((navigationFlags & 1) == 1) {
                        if (matchesKey(key, 131086)) {
                            moveSelection(4);
                            handled = true;
                        } else if (matchesKey(key, 131088)) {
                            moveSelection(2);
                            handled = true;
                        }
                    }
                    if (handled) {
                        continue;
                    }
                }

                if (!inGame) {
                    if (!menuBlocked) {
                        if (listScreen) {
                            if (matchesKey(key, 262162)) {
                                handleCommand(12, 1);
                            }
                            if (matchesKey(key, 13)) {
                                handleCommand(13, 1);
                            }

                            // Moving up stops at the first entry; the list does not wrap.
                            if (matchesKey(key, 131086) && --listSelection < 0) {
                                listSelection = 0;
                            }

                            // The check is ">= listSize - 1", so the selection stops at the last
                            // entry. An empty list (listSize 0) would leave listSelection at -1.
                            if (matchesKey(key, 131088) && ++listSelection >= listSize - 1) {
                                listSelection = listSize - 1;
                            }

                        } else if (messageScreen) {
                            // Messages can be dismissed only when messageClosable is set. Closing
                            // one clears strings, rebuilds the menu and drops held keys, so the
                            // dismissing key does not go on to act in the menu.
                            if (messageClosable && matchesKey(key, 327704)) {
                                messageScreen = false;
                                clearStrings(1);
                                initMenu();
                                resetKeys();
                            }
                        } else {
                            switch (menuType) {
                            case 0: // fall through
                            case 5: {
                                int dir = 0;
                                if (matchesKey(key, 131086)) {
                                    dir = -1;
                                }

                                if (matchesKey(key, 131088)) {
                                    dir = 1;
                                }

                                // Skip over disabled menu entries
                                while (dir != 0) {
                                    selectionChanged = true;
                                    selectionTick = tickCount;
                                    if ((menuSelection += dir) < 0) {
                                        menuSelection = menuItemCount - 1;
                                    }
                                    if (menuSelection >= menuItemCount) {
                                        menuSelection = 0;
                                    }

                                    // Each menu action owns four keyTable entries starting at
                                    // index 158; the third entry of the four is the flag tested
                                    // here.
                                    if (keyTable[158 + ((menuItems[menuSelection] << 2) + 2)] == 0) {
                                        dir = 0;
                                    }
                                }

                                int action = menuItems[menuSelection];
                                // Only select-type keys act on the entry. Navigation alone just
                                // moves the highlight.
                                if (!matchesKey(key, 262162) && !matchesKey(key, 131101) && !matchesKey(key, 131103)) {
                                    break;
                                }

                                // The value passed with the command tells which key chose it: 1
                                // for the main select group, and 2 or 3 for the two other key
                                // groups.
                                int val = 1;

                                if (!matchesKey(key, 262162)) {
                                    if (matchesKey(key, 131101)) {
                                        val = 2;
                                    } else if (matchesKey(key, 131103)) {
                                        val = 3;
                                    }
                                }

                                handleCommand(action, val);
                                break;
                            }
                            case 2:
                                // menuDepth is checked first so that menuStack is never indexed at
                                // -1.
                                if (menuDepth >= 0 && (menuStack[menuDepth] == 12 && matchesKey(key, 13))) {
                                    updateScroll(0);
                                    popMenu();
                                }

                                // This menu type uses "continue", so up and down only restart the
                                // highlight timer and the back-key handling below is skipped.
                                if (!matchesKey(key, 131086) && !matchesKey(key, 131088)) {
                                    continue;
                                }
                                selectionChanged = true;
                                selectionTick = tickCount;
                                continue;
                            default:
                                break;
                            }

                            // The back key at the top level runs command 9 when a game can be
                            // continued, and command 5 otherwise. Deeper in the menu it runs
                            // command 11.
                            if (matchesKey(key, 13)) {
                                if (menuDepth == 0) {
                                    if (canContinue) {
                                        handleCommand(9, 1);
                                    } else {
                                        handleCommand(5, 1);
                                    }
                                } else {
                                    handleCommand(11, 1);
                                }
                            }
                        }
                    }
                } else {
                    // The back key leaves the game for the menu unless a focused dialog of type 2
                    // or 3 is open; those dialogs get the key themselves.
                    if (matchesKey(key, 13) && (!dialogHasFocus || dialogType != 3 && dialogType != 2)) {
                        inGame = false;
                        initMenu();
                    } else if (dialogHasFocus) {
                        handleKeyPress(key);
                    } else {
                        if (dialogVisible) {
                            handleKeyPress(key);
                        }
                        if (matchesKey(key, 68) && boardReady && !boardLocked) {
                            setCompact(!compactView);
                        }

                        if (compactView) {
                            if (inputMode != 0) {
                                if (!matchesKey(key, 131076) && !matchesKey(key, 69)) {
                                    // In compact view with a non-zero inputMode, only the
                                    // stop-snapping keys have an effect. Everything else below is
                                    // for the full board view.
                                    if ((matchesKey(key, 131078) || matchesKey(key, 71)) && boardReady && !boardLocked) {
                                        snapToNextStop(true);
                                    }
                                } else if (boardReady && !boardLocked) {
                                    snapToPrevStop(true);
                                }
                            }

                        } else {
                            // In gameMode 3 this key, or the submit key group, only raises
                            // modeActionRequested and skips the rest of the handling for this key.
                            if (matchesKey(key, 14) || gameMode == 3 && matchesKey(key, 131084)) {
                                if (gameMode == 3) {
                                    modeActionRequested = true;
                                    continue;
                                }
                                if (!boardLocked) {
                                    shuffleUnits(true);
                                    if (findActiveUnit() == -1) {
                                        advanceSelection(true);
                                    }
                                }
                            }

                            // Board actions need boardCursor.state == 1. The hold timers are still
                            // armed, so repeat timing stays the same.
                            boolean hasActiveTarget = false;
                            if (boardCursor.state == 1) {
                                hasActiveTarget = true;
                            }
                            if (matchesKey(key, 131078)) {
                                if (boardReady && !boardLocked && hasActiveTarget) {
                                    advanceSelection(true);
                                }
                                nextHeld = true;
                                // The held timers start at 200 for arrow moves, and at 500 for the
                                // place and remove groups.
                                nextDelay = 200;
                            } else if (matchesKey(key, 131076)) {
                                if (boardReady && !boardLocked && hasActiveTarget) {
                                    selectNextUnit(true);
                                }
                                prevHeld = true;
                                prevDelay = 200;
                            } else if (matchesKey(key, 69)) {
                                if (inputMode != 0) {
                                    snapToPrevStop(true);
                                    if (!prevHeld) {
                                        prevHeld = true;
                                        prevDelay = 200;
                                    }
                                } else if (boardReady && !boardLocked) {
                                    selectPrevFree();
                                }
                            } else if (matchesKey(key, 71)) {
                                if (inputMode != 0) {
                                    snapToNextStop(true);
                                    if (!nextHeld) {
                                        nextHeld = true;
                                        nextDelay = 200;
                                    }
                                } else if (boardReady && !boardLocked) {
                                    selectNextFree();
                                }
                            } else if (matchesKey(key, 131084)) {
                                if (boardReady && !boardLocked && hasActiveTarget) {
                                    TextBuffer word = new TextBuffer();

                                    // The current selection is copied before scoring so that
                                    // lastSelection keeps the most recently submitted word.
                                    if (selectionLength > 0) {
                                        for (int slotIdx = 0; slotIdx < selectionLength; slotIdx++) {
                                            lastSelection[slotIdx] = selection[slotIdx];
                                        }

                                        lastSelectionLength = selectionLength;
                                    }

                                    word.text = "";
                                    word.score = 0;

                                    // Letter and word multipliers of the slots the tiles lie on
                                    int wordMultiplier = 0;
                                    for (int slotIdx = 0; slotIdx < selectionLength; slotIdx++) {
                                        int bonus = slotBonuses[slotIdx];
                                        int m = 1;
                                        if (bonus != 0) {
                                            switch (bonus) {
                                            case 1:
                                                m = 2;
                                                break;
                                            case 2:
                                                m = 3;
                                                break;
                                            case 3:
                                                wordMultiplier += 2;
                                                break;
                                            case 4:
                                                wordMultiplier += 3;
                                                break;
                                            default:
                                                break;
                                            }
                                        }

                                        int pieceIdx = tiles[selection[slotIdx]].pieceIndex;
                                        // A tile with no piece (negative index) scores 0 and adds
                                        // no character.
                                        int ptVal = (pieceIdx < 0) ? 0 : letterScores[pieces[pieceIdx].letterIndex];

                                        word.score += ptVal * m;
                                    }

                                    // With no word bonus the factor stays 0, so it is left out
                                    // rather than turning the score into zero.
                                    if (wordMultiplier > 0) {
                                        word.score *= wordMultiplier;
                                    }

                                    for (int charIdx = 0; charIdx < selectionLength; charIdx++) {
                                        int pieceIdx = tiles[selection[charIdx]].pieceIndex;
                                        String charStr;
                                        if (pieceIdx < 0) {
                                            charStr = "";
                                        } else {
                                            // A piece with letterIndex -1 is written as "?". Its
                                            // score still comes from letterScores at that index,
                                            // in the loop above.
                                            if (pieces[pieceIdx].letterIndex != -1) {
                                                charStr = alphabet.substring(pieces[pieceIdx].letterIndex,
                                                        pieces[pieceIdx].letterIndex + 1);
                                            } else {
                                                charStr = "?";
                                            }
                                        }
                                        word.text += charStr;
                                    }

                                    word.text.length();

                                    // A word is submitted only when inputMode is 0. An empty word
                                    // shows the hint once per emptyWordHintShown reset.
                                    if (word.text.length() > 0) {
                                        if (inputMode == 0) {
                                            submitName(word);
                                        }
                                    } else {
                                        if (!emptyWordHintShown) {
                                            emptyWordHintShown = true;
                                            showPopupAt(texts[72], hintBox, 2);
                                        }
                                    }
                                }
                            } else if (matchesKey(key, 131074)) {
                                if (boardReady && !boardLocked && hasActiveTarget) {
                                    // With nothing selected, the remove key flushes the queue
                                    // instead of taking back the last tile.
                                    if (selectionLength <= 0) {
                                        flushQueue();
                                    } else {
                                        int removed;
                                        if ((removed = popSprite(true)) != -1) {
                                            cursorIndex = removed;
                                        }
                                        if (findActiveUnit() == -1) {
                                            advanceSelection(true);
                                        }
                                    }
                                }

                                if (inputMode == 0 && !nextHeld) {
                                    nextHeld = true;
                                    nextDelay = 500;
                                }
                            } else if (matchesKey(key, 131072) && boardReady && !boardLocked) {
                                int targetIdx;

                                // Places the active unit and moves on. If no next position exists,
                                // the next unit is chosen instead.
                                if (hasActiveTarget && (targetIdx = findActiveUnit()) != -1) {
                                    pushSprite(targetIdx);
                                    if (!advanceSelection(false)) {
                                        selectNextUnit(true);
                                    }
                                }

                                if (inputMode == 0 && !prevHeld) {
                                    prevHeld = true;
                                    prevDelay = 500;
                                }
                            }
                        }
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (inGame) {
                    if (dialogHasFocus) {
                        handleKeyRelease(key);
                    } else {
                        if (dialogVisible) {
                            handleKeyRelease(key);
                        }

                        if (compactView) {
                            if (inputMode != 0) {
                                if (!matchesKey(key, 131076) && !matchesKey(key, 69)) {
                                    if ((matchesKey(key, 131078) || matchesKey(key, 71)) && boardReady && !boardLocked) {
                                        snapToNextStop(false);
                                    }
                                } else if (boardReady && !boardLocked) {
                                    snapToPrevStop(false);
                                }
                            }
                        } else {
                            boolean prevReleased = false;
                            boolean nextReleased = false;
                            if (matchesKey(key, 69)) {
                                prevReleased = true;
                                snapToPrevStop(false);
                            } else if (matchesKey(key, 71)) {
                                nextReleased = true;
                                snapToNextStop(false);
                            } else if (matchesKey(key, 131078)) {
                                nextReleased = true;
                            } else if (matchesKey(key, 131076)) {
                                prevReleased = true;
                            } else if (inputMode == 0) {
                                if (matchesKey(key, 131072)) {
                                    prevHeld = false;
                                } else if (matchesKey(key, 131074)) {
                                    nextHeld = false;
                                }
                            }

                            // Releasing stops the hold. Auto-repeat ends only once the initial
                            // delay has run out.
                            if (nextReleased && nextHeld) {
                                nextHeld = false;
                                if (nextDelay <= 0) {
                                    nextRepeat = false;
                                }
                            }

                            if (prevReleased && prevHeld) {
                                prevHeld = false;
                                if (prevDelay <= 0) {
                                    prevRepeat = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The queue is emptied only after every event is handled. Keys queued during processing,
        // if any, would be lost.
        keyQueueLength = 0;
    }

    // Key values of 65536 and above stand for a group of keys: the high half is the
    // group size and the low half the group's offset in keyTable.
    private static boolean isKeyHeld(int keyIndex) {
        // Grouped value: the group size is keyIndex >> 16 and the first entry sits at
        // keyTable[keyIndex & 65535]. For example, 131086 is 2 << 16 | 14, so it checks
        // keyTable[14] and keyTable[15].
        if (keyIndex >= 65536) {
            for (int i = 0; i < (keyIndex >> 16); i++) {
                short subKey;

                // Table entries of 80 or more have no slot in keyDown, so they are skipped here
                // and never count as held.
                if ((subKey = keyTable[(keyIndex & 65535) + i]) < 80 && keyDown[subKey]) {
                    return true;
                }
            }
            return false;
        }

        // Single key codes must be below 80, the size of keyDown; larger values report not held
        // rather than going out of bounds.
        if (keyIndex < 80) {
            return keyDown[keyIndex];
        } else {
            return false;
        }
    }

    private static boolean matchesKey(int held, int checkKey) {
        // Values below 65536 are plain key codes, which match only by equality.
        if (checkKey < 65536) {
            boolean matched = false;

            if (held == checkKey) {
                matched = true;
            }
            return matched;
        }

        // Same decoding as in isKeyHeld. For example, 262162 is 4 << 16 | 18, so it matches any of
        // keyTable[18..21].
        for (int i = 0; i < (checkKey >> 16); i++) {
            if (keyTable[(checkKey & 65535) + i] == held) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the frame unfinished and forces a synchronous paint. paint() ignores calls that arrive
     * without this flag.
     */
    private void requestRepaint() {
        paintFinished = false;
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {

        // Resets the cached font index, because each Graphics passed in may carry a different
        // font.
        currentFontIndex = -1;
        if (!repaintPending) {
            return;
        }

        repaintPending = false;
        DirectUtils.getDirectGraphics(g);

        graphics = g;

        if (loadingScreen) {
            if (loadingBoxPending) {
                String loadingMessage = texts[19];

                // Adds 1 to 3 dots in a cycle. The box is sized for the three-dot text so that it
                // never changes width.
                for (int i = 0; i < 1 + (loadingDots % 3); i++) {
                    loadingMessage += '.';
                }

                loadingDots++;

                String maxLength = texts[19] + "...";

                int boxWidth = measureText(0, maxLength);
                // The box is 1.25 times the text width. For example, text 40 pixels wide gives a
                // box 50 pixels wide, centred on x = 64.
                boxWidth += boxWidth >> 2;
                int boxHeight = boldFont.getHeight();
                int offsetY = (64 - (boxHeight >> 1)) - boxHeight;

                graphics.setColor(0);
                // A black copy offset by (-1, +2) is drawn first, so it shows as a drop shadow
                // under the coloured box.
                graphics.fillRect((64 - (boxWidth >> 1)) - 1, offsetY + 2, boxWidth, boxHeight << 1);
                graphics.setColor(0x735E);
                graphics.fillRect(64 - (boxWidth >> 1), offsetY, boxWidth, boxHeight << 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(64 - (boxWidth >> 1), offsetY, boxWidth, boxHeight << 1);

                drawText(0, loadingMessage, 64 - (measureText(0, texts[19] + "...") >> 1),
                        64, Graphics.BOTTOM | Graphics.LEFT);
                loadingBoxPending = false;
            } else {
                drawMessage();
            }
        } else if (!inGame) {
            paintScreen();
        } else {
            drawBackground();

            if (boardVisible) {
                drawTimer();
                if (popupCursor.progress > 0) {
                    // The progress is shifted into a zoomTable index; the scale is in 1/256 units.
                    // For example, a scale of 128 draws the popup at half size around its centre.
                    short scale = zoomTable[popupCursor.progress << 7 >> 12];
                    int dx = popupBox.x + (popupBox.width >> 1);
                    int dy = popupBox.y + (popupBox.height >> 1);
                    int dw = (popupBox.width * scale) >> 8;
                    int dh2 = (popupBox.height * scale) >> 8;
                    int rx = dx - (dw >> 1);
                    int ry = dy - (dh2 >> 1);

                    drawFrame(rx, ry, dw, dh2);
                    if (boardRows > 0 && boardColumns > 0) {
                        setClip(rx + 4, ry + 2, dw - 8, dh2 - 4);
                        if (inputMode == 0) {
                            drawCells();
                        }
                        // The clip is restored to the full 128 by 128 screen after the cells are
                        // drawn.
                        setClip(rx + 4, ry + 2, dw - 8, dh2 - 4);
                        setClip(0, 0, 128, 128);
                    }
                }

                if (!compactView) {
                    paintScene();
                    drawItems();
                    drawSprites();
                    drawFloatingTexts();
                } else {

                    drawSprite(selectedSprite);
                    drawSprite(targetSprite);
                    drawSprite(cursorSprite);
                }
                if (dialogVisible) {
                    // The dialog edges are fixed-point with 11 fraction bits; shifting right by 11
                    // gives pixels. For example, 65536 becomes 32.
                    int clipX = dialogLeft >> 11;
                    int clipY = dialogTop >> 11;
                    int rightX = dialogRight >> 11;
                    int bottomY = dialogBottom >> 11;

                    if (rightX - clipX > 0 && bottomY - clipY > 0) {
                        drawFrame(clipX, clipY, rightX - clipX, bottomY - clipY);
                    }
                    // The frame uses the full height, but text is clipped at dialogBottomLimit.
                    if (bottomY > dialogBottomLimit) {
                        bottomY = dialogBottomLimit;
                    }
                    setClip(clipX, clipY, rightX - clipX, bottomY - clipY);

                    graphics.setColor(0xFFFFFF);
                    drawTextBlock(0, dialogTextStart, dialogTextEnd, dialogScroll >> 10);
                    // Buttons are drawn without a clip, and only while the dialog cursor is not in
                    // state 2 or 3.
                    if (dialogType != 0 && buttonCount > 0 && dialogCursor.state != 2 && dialogCursor.state != 3) {
                        setClip(0, 0, 128, 128);
                        drawPanel(firstButtonX, firstButtonY, firstButtonWidth, firstButtonHeight,
                                selectedButton == 1, true);
                        graphics.setColor(0xFFFFFF);
                        drawText(0, firstButtonLabel, firstButtonX, firstButtonY - (getFontHeight(0) >> 1),
                                Graphics.TOP | Graphics.HCENTER);

                        if (buttonCount > 1) {
                            drawPanel(secondButtonX, secondButtonY, secondButtonWidth, secondButtonHeight,
                                    selectedButton == 2, true);
                            graphics.setColor(0xFFFFFF);
                            drawText(0, secondButtonLabel, secondButtonX, secondButtonY - (getFontHeight(0) >> 1),
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    setClip(0, 0, 128, 128);

                    boolean showUp = false;
                    if (dialogPage > 0 || dialogScroll > 0) {
                        showUp = true;
                    }

                    boolean showDown = false;
                    if (dialogPage < dialogPageCount - 1) {
                        showDown = true;
                    }
                    drawScrollArrows(showUp, showDown);
                }

            }

        }

        paintFinished = true;

    }

    /**
     * Does nothing unless the previous paint has completed. Otherwise it shows the loading screen
     * and yields until that paint ends, then collects garbage.
     */
    private static void waitForFrame() {
        if (!paintFinished) {
            return;
        }

        screenReady = false;
        loadingScreen = true;
        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }

        } while (!paintFinished);
        loadingScreen = false;
        System.gc();
    }

}
