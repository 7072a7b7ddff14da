import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

public final class GameCanvas extends FullCanvas implements Runnable {

    // ---- Fields ----

    private static short[][] frameDefs;
    private static boolean dataLoaded = false;
    private static short[][] frameCache = new short[103][];
    private static Font fontBoldSmall = Font.getFont(64, 1, 8);
    private static Font largeFont = Font.getFont(64, 1, 0);
    private static Font bodyFont = Font.getFont(64, 0, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int gameState = -1;
    private static int elapsedTime;
    private static int screenWidth;
    private static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int currentTime;
    private static int lastTime;
    private static int frameDelta;
    private static int frameCount;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyRepeat;
    private static short[] spriteOffsets;
    private static boolean suspended;
    private static boolean repaintPending;
    private static int tickCount;
    private static long startTime = 0L;
    private static String[] strings = new String[128];
    private static int[] counters = new int[20];
    private static boolean layoutDone = false;
    private static boolean gameActive;
    private static ByteArrayInputStream byteStream;
    private static DataInputStream dataStream;
    private static boolean streamReady;
    private static MainMidlet midlet;
    private static GameCanvas canvas;
    private static int loadStep;
    private static String statusText;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int selectedItem;
    private static int pageIndex;
    private static int pageCount;
    private static int textLineCount;
    private static int textScroll;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineHeight;
    private static int charWidth;
    private static int pageStart;
    private static int textBlockWidth;
    private static int textBlockHeight;
    private static byte[] dictionary;
    private static int[] dictionaryIndex;
    private static int[] letterCodes;
    private static int gameMode;
    private static short[] wordIndexes;
    private static boolean compactMode;
    private static int rowHeight;
    private static short[] wordIds;
    private static Board[] savedBoards;
    private static String popupText;
    private static boolean popupVisible;
    private static Menu popupArea;
    private static int popupWidth;
    private static int popupCenterX;
    private static int popupCenterY;
    private static int popupLeft;
    private static int popupTop;
    private static int popupRight;
    private static int popupBottom;
    private static int popupCursorX;
    private static int popupCursorY;
    private static int popupTargetX;
    private static int popupTargetY;
    private static int popupAnchorY;
    private static Actor[] actors;
    private static String alphabet;
    private static Menu wordArea;
    private static Menu topArea;
    private static Menu middleArea;
    private static Menu footerArea;
    private static Menu bottomArea;
    private static Menu screenArea;
    private static int messageY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int scrollTargetY;
    private static int scrollOffset;
    private static int displayedWord;
    private static int pauseTimer;
    private static int[] bonusSlots;
    private static Setting setting;
    private static Item[] items;
    private static int wordLength;
    private static int hintCount;
    private static boolean layoutReady;
    private static boolean roundComplete;
    private static int score;
    private static int roundNumber;
    private static boolean gameOver;
    private static int timeLeft;
    private static int savedBonus;
    private static int savedState;
    private static int currentSlot;
    private static int longestWord;
    private static int[] slotTimes;
    private static int[] slotStars;
    private static int[] slotOrders;
    private static boolean tallying;
    private static int rightLabel;
    private static int leftLabel;
    private static int upperLeftLabel;
    private static int rightSoftLabel;
    private static int middleSoftLabel;
    private static int leftSoftLabel;
    private static boolean wordsAllocated;
    private static boolean labelsAllocated;
    private static String[] words;
    private static boolean[] solved;
    private static String[] altLabels;
    private static int[] cellStates;
    private static int wordCount;
    private static int startScore;
    private static int tallyTimer;
    private static int displayedTime;
    private static boolean hintShown;
    private static int queueHead;
    private static int queueTail;
    private static boolean queueActive;
    private static int[] inputQueue;
    private static boolean layoutFrozen;
    private static boolean loadingShown;

    // ---- Methods ----

    private static void renderFrame() {
        if (layoutReady) {
            compactMode = true;
            initTimerPanel();
            if (!layoutFrozen) {
                layoutScene();
                layoutList();
            }
            layoutPanels();
            layoutPanel(topArea, middleArea, footerArea);
            layoutPanel(wordArea, middleArea, bottomArea);
            if (compactMode) {
                // Compact mode shrinks the footer by two row heights.
                footerArea.height = footerArea.height - (rowHeight << 1);
            }
            screenArea.x = 0;
            screenArea.y = 0;
            screenArea.width = 128;
            screenArea.height = 128;
            // messageY is the midpoint of the top of topArea and the bottom of middleArea. The
            // addition happens before the shift.
            messageY = middleArea.y + middleArea.height + topArea.y >> 1;
            drawStatusRows();

            int labelsTop = topArea.y + 60;
            int statusTop = getSpriteY(upperLeftLabel) - (rowHeight >> 1);
            boolean narrowLabels = false;
            // The labels count as narrow when three times getActorX(leftSoftLabel), plus 1, is
            // under 40. Narrow labels always take the centered layout.
            if (40 > 3 * getActorX(leftSoftLabel) + 1) {
                narrowLabels = true;
            }
            if (labelsTop >= statusTop && !narrowLabels) {
                // Not enough room above the status rows: stack the soft labels from the right edge
                int labelY = getSpriteY(rightLabel) + (rowHeight >> 1) - (rowHeight + 1);
                placeSprite(rightSoftLabel, 127, labelY, 34);
                int leftX = 127 - (1 + getActorX(rightSoftLabel));
                placeSprite(leftSoftLabel, leftX, labelY, 34);
                int middleX = leftX - (1 + getActorX(leftSoftLabel));
                placeSprite(middleSoftLabel, middleX, labelY, 34);
            } else {
                int rightWidth = getActorX(rightSoftLabel);
                int labelY = labelsTop - rowHeight / 2;
                // The left and right labels flank the centered middle one. With rightWidth 30, the
                // left one sits at x 48 and the right one at x 80.
                placeSprite(leftSoftLabel, (128 - rightWidth >> 1) - 1, labelY, 34);
                placeSprite(middleSoftLabel, 64, labelY, 32);
                placeSprite(rightSoftLabel, (rightWidth + 128 >> 1) + 1, labelY, 33);
            }
            if (popupVisible && popupText != null) {
                int width = popupWidth;
                layoutPages(0, popupText, popupArea.x + (popupArea.width >> 1) - (width >> 1),
                        popupArea.y + (popupArea.height >> 1) - (popupArea.height >> 1) + 20, width,
                        popupArea.height - 40, 4, 4, 12, true);
                int blockWidth = textBlockWidth;
                int blockHeight;
                // The popup is never shorter than 61 pixels, whatever height the text needs.
                if ((blockHeight = textBlockHeight) < 61) {
                    blockHeight = 61;
                }
                // Popup bounds are kept in 21.11 fixed point
                popupLeft = popupArea.x + (popupArea.width >> 1) - (blockWidth >> 1) << 11;
                popupTop = popupArea.y + (popupArea.height >> 1) - (blockHeight >> 1) << 11;
                popupRight = popupLeft + (blockWidth << 11);
                popupBottom = popupTop + (blockHeight << 11);
                popupAnchorY = popupArea.y + (popupArea.height + blockHeight >> 1);
                popupCenterX = popupLeft + popupRight >> 1;
                popupCenterY = popupTop + popupBottom >> 1;
                // The cursor and the target both start at the popup centre, so the animation
                // begins from rest.
                popupCursorX = popupTargetX = popupCenterX;
                popupCursorY = popupTargetY = popupCenterY;
                startPopupAnimation();
            }
        }
    }

    private static void drawStatusRows() {
        placeSprite(leftLabel, 1, 126, 33);
        placeSprite(rightLabel, 127, 126, 34);
        placeSprite(upperLeftLabel, 1, 126 - (rowHeight + 1), 33);
    }

    /**
     * Only runs while words are allocated, so a second call does nothing. wordCount goes back to
     * 0.
     */
    private static void clearItemNames() {
        if (wordsAllocated) {
            for (int index = 0; index < words.length; index++) {
                if (words[index] != null) {
                    words[index] = null;
                }
            }
            words = null;
            solved = null;
            wordsAllocated = false;
            wordCount = 0;
        }
    }

    private static void clearSlotLabels() {
        if (labelsAllocated) {
            for (int index = 0; index < altLabels.length; index++) {
                if (altLabels[index] != null) {
                    altLabels[index] = null;
                }
            }
            altLabels = null;
            cellStates = null;
            labelsAllocated = false;
        }
    }

    private static void submitName(TextBuffer entry) {
        if (entry.text.length() == words[currentSlot].length()) {
            String word = entry.text;
            int length = dictionary.length;
            // The bucket is row-major over letter codes: first letter index times the code count
            // plus the second letter index. A one-letter word uses the row start only.
            int bucket = indexOfKey(word.charAt(0)) * letterCodes.length;
            if (word.length() > 1) {
                bucket += indexOfKey(word.charAt(1));
            }
            // Search the prefix-compressed word list: 1 = found, 0 or -1 = not found
            int result;
            // Search the prefix-compressed list in the bucket for the first two letters. A byte
            // from 1 to 5 keeps that many leading chars of the previous candidate, and a zero or
            // negative byte restarts from empty. Bytes above 5 (read unsigned) are appended as
            // chars. The result is 1 for found, 0 when a second one-char prefix ends the bucket
            // early, and -1 otherwise.
            search: {
                int pos;
                if ((pos = dictionaryIndex[bucket]) != -1) {
                    String candidate = word.substring(0, 2);
                    int shortPrefixes = 0;
                    byte code = dictionary[pos++];
                    int steps = 0;
                    do {
                        steps++;
                        // Calls tick every 250 entries so a long bucket scan still services the
                        // game loop.
                        if (steps % 250 == 0) {
                            tick();
                        }
                        if (code > 0) {
                            candidate = candidate.substring(0, code);
                            // A second prefix code of 1 means the scan has moved past every word
                            // sharing the first two letters, so it stops without reaching the end
                            // of the list.
                            if (code == 1 && ++shortPrefixes == 2) {
                                result = 0;
                                break search;
                            }
                        } else {
                            candidate = "";
                        }
                        // The run of literal chars ends at the next byte of 5 or below, which
                        // becomes the prefix code for the next entry, or at the end of the list.
                        while (pos < length && ((code = dictionary[pos++]) & 0xff) > 5) {
                            candidate = new StringBuffer().append(candidate).append((char) (code & 0xff)).toString();
                        }
                        if (candidate.equals(word)) {
                            result = 1;
                            break search;
                        }
                    } while (pos < length);
                    result = -1;
                } else {
                    result = -1;
                }
            }
            if (result == 1) {
                words[currentSlot] = entry.text;
                altLabels[currentSlot] = entry.text;
                clearStack();
                // Pops every sprite until popSprite reports -1, so no letter from the entry stays
                // on screen.
                while (popSprite(true) != -1) {}
                entry.text.length();
                // Bit 0x80 marks the slot solved. The low seven bits keep the word length.
                cellStates[currentSlot] |= 0x80;
                solved[currentSlot] = true;
                // The current letter order is packed and stored before buildCharOrder, so
                // reselecting the slot restores what the player sees.
                slotOrders[currentSlot] = packPermutation();
                buildCharOrder(currentSlot, slotOrders[currentSlot]);
                int bonus = scaleByPercent(entry.pending, 0, 0);
                entry.pending += bonus;
                score += entry.pending;
                if (bonus > 0) {
                    addFloatingText(new StringBuffer().append(strings[121]).append(' ').append(bonus).toString(), -1,
                            messageY);
                }
                if (selectNextFree()) {
                    addFloatingText(new StringBuffer().append(strings[122]).append(" 6").toString(), -1, messageY);
                    // A correct word adds 6000 ms but never takes the clock past 60000 ms. For
                    // example, 57000 becomes 60000, not 63000.
                    if ((timeLeft += 6000) > 60000) {
                        timeLeft = 60000;
                    }
                    return;
                }
                roundComplete = true;
                if (gameMode == 0) {
                    int timeBonus = scaleByPercent(0, timeLeft, 7);
                    score += timeBonus;
                    String message = strings[124];
                    int value = timeBonus;
                    int textLength;
                    // The digit count is at least 1, so a bonus of 0 still shows one digit.
                    int digits = (textLength = new StringBuffer().append(value).toString().length()) < 1 ? 1
                            : textLength;
                    int divisor = power(10, digits - 1);
                    // Each digit is written as a glyph code for the popup text
                    String digitText = "";
                    int digit = digits - 1;
                    while (digit >= 0) {
                        digitText = new StringBuffer().append(digitText).append('\u0019').append(10 + value / divisor % 10)
                                .append(':').toString();
                        digit--;
                        divisor /= 10;
                    }
                    showPopupAt(formatPopup(message, digitText, 1), screenArea, 2);
                    // Queues a fixed scripted input sequence that plays after the round-complete
                    // popup.
                    pushInput(4);
                    pushInput(1);
                    pushInput(15);
                    pushInput(20);
                    pushInput(3);
                    pushInput(14);
                    pushInput(20);
                    pushInput(5);
                    pushInput(28);
                    return;
                }
                return;
            }
            while (popSprite(true) != -1) {}
            vibrate(10);
            showPopup(strings[110], screenArea);
            return;
        }
        while (popSprite(true) != -1) {}
        vibrate(10);
        showPopup(strings[109], screenArea);
    }

    private static void resetGame(boolean resume) {
        hintShown = false;
        setActorLabel(leftLabel, strings[58]);
        drawStatusRows();
        setSelected(-1);
        roundComplete = false;
        roundNumber++;
        if (gameMode == 0) {
            timeLeft = 60000;
            for (int slot = 0; slot < 5; slot++) {
                slotTimes[slot] = 0;
                slotStars[slot] = 0;
            }
            currentSlot = -1;
            clearItemNames();
            clearSlotLabels();
            words = new String[5];
            solved = new boolean[5];
            if (!resume) {
                altLabels = new String[5];
                cellStates = new int[5];
            }
            for (int slot = 0; slot < 5; slot++) {
                if (!resume) {
                    // Pick a random five-letter word, scanning forward from a random start
                    String word = null;
                    int count = wordIds.length;
                    int index = nextRandom() % count;
                    int lastYield = 0;
                    for (int tries = 0; tries < count; tries++) {
                        // The loading tick runs at most once per game, and only after the search
                        // has taken more than 1000 ms.
                        if (currentTime - lastYield > 1000) {
                            lastYield = currentTime;
                            if (!loadingShown) {
                                loadingShown = true;
                                tick();
                            }
                        }
                        int length;
                        // The mask reads the short id as unsigned. The two length tests together
                        // accept length 5 only.
                        if ((length = (word = decodeString(wordIds[index] & (char) -1)).length()) >= 5 && length <= 5) {
                            break;
                        }
                        if (++index >= count) {
                            index = 0;
                        }
                    }
                    words[slot] = word;
                    solved[slot] = false;
                    altLabels[slot] = words[slot];
                    // A fresh slot's state is just its length, with the solved bit 0x80 clear.
                    cellStates[slot] = words[slot].length();
                    slotOrders[slot] = randomPermutation(cellStates[slot]);
                    buildCharOrder(slot, slotOrders[slot]);
                }
            }
            wordCount = 5;
            wordsAllocated = true;
            labelsAllocated = true;
            if (resume) {
                Board saved;
                score = (saved = savedBoards[gameMode]).rows;
                startScore = saved.rows;
                roundNumber = saved.cols;
                timeLeft = saved.cellSize;
                savedBonus = saved.savedValue;
                roundComplete = saved.dirty;
                savedState = saved.cursorRow;
                hintCount = saved.selectedRow;
                wordLength = saved.rowBase;
                for (int slot = 0; slot < 5; slot++) {
                    if (saved.rowCells[slot] != -1) {
                        // Each saved cell packs the actor index in its low byte and the letter
                        // index in the next byte. A value of -1 marks the cell unused.
                        items[slot].actorIndex = saved.rowCells[slot] & 0xff;
                        items[slot].enabled = true;
                        setActorPaused(items[slot].actorIndex, true);
                        setActorVisible(items[slot].actorIndex, true);
                        int actorIndex = items[slot].actorIndex;
                        int letter = saved.rowCells[slot] >> 8 & 0xff;
                        if (actorIndex >= 0 && actors[actorIndex].paused) {
                            // A saved letter outside the alphabet is stored as -1.
                            if (letter >= alphabet.length()) {
                                letter = -1;
                            }
                            actors[actorIndex].offsetX = letter;
                        }
                    } else {
                        items[slot].enabled = false;
                        setActorPaused(items[slot].actorIndex, false);
                        setActorVisible(items[slot].actorIndex, false);
                    }
                    resetShadow(slot);
                    items[slot].slot = slot;
                    items[slot].delay = 0;
                }
                applyPermutation(saved.markCount, false);
                switch (gameMode) {
                    case 0:
                        wordCount = saved.cellCount;
                        currentSlot = saved.markCount;
                        altLabels = new String[wordCount];
                        cellStates = new int[wordCount];
                        for (int slot = 0; slot < wordCount; slot++) {
                            // Low 20 bits hold the word id, the bits above hold the slot state
                            int wordRef;
                            // An id of 0 in the low 20 bits leaves the slot without a word. The
                            // state is recovered by an arithmetic shift of 20.
                            if ((wordRef = saved.markValues[slot] & 0xfffff) > 0) {
                                words[slot] = decodeString(wordRef);
                                altLabels[slot] = words[slot];
                            } else {
                                words[slot] = null;
                            }
                            cellStates[slot] = saved.markValues[slot] >> 20;
                            boolean wasSolved = false;
                            if ((cellStates[slot] & 0x80) != 0) {
                                wasSolved = true;
                            }
                            solved[slot] = wasSolved;
                            slotTimes[slot] = saved.cellValues[slot];
                            slotOrders[slot] = saved.colCells[slot];
                            buildCharOrder(slot, slotOrders[slot]);
                        }
                        labelsAllocated = true;
                        break;
                    default:
                        break;
                }
                if (roundComplete) {
                    setScreen(1);
                    drawStatusRows();
                }
                selectSlot(currentSlot, true, true);
            } else {
                selectSlot(0, true, true);
            }
            longestWord = 0;
            for (int slot = 0; slot < 5; slot++) {
                int length;
                if ((length = words[slot].length()) > longestWord) {
                    longestWord = length;
                }
            }
            layoutPanels();
            setScreen(2);
            for (int slot = 0; slot < 5; slot++) {
                bonusSlots[slot] = 0;
            }
            // Low byte: slot that gets the bonus, next byte: its delay
            int packed;
            // + binds before << and << before |. So the low byte is a slot from 0 to 7 and the
            // next byte is a delay from 1 to 4. Slots 5 to 7 give no bonus this round.
            int bonusSlot = (packed = nextRandom() % 8 | 1 + (nextRandom() & 3) << 8) & 0xff;
            int bonusDelay = packed >> 8;
            if (bonusSlot >= 0 && bonusSlot < 5) {
                bonusSlots[bonusSlot] = bonusDelay;
            }
        }
        drawStatusRows();
        // The horizontal scroll is kept in 20.12 fixed point and the vertical scroll in 21.11.
        scrollX = -(wordArea.width - 8) << 12;
        scrollSpeed = 0;
        if (scrollOffset > 0) {
            scrollY = 0;
            scrollTargetY = 0;
        } else {
            scrollY = scrollTargetY = scrollOffset << 11;
        }
        displayedTime = timeLeft;
    }

    private static void advanceTimers(int elapsed) {
        // One update takes off at most 300 ms, so a long stall cannot drain the clock in one step.
        int step = elapsed > 300 ? 300 : elapsed;
        if (gameMode == 0 && !roundComplete) {
            if ((timeLeft -= step) <= 0) {
                timeLeft = 0;
                showEndScreen();
            }
            // Time on a slot stops counting while paused or once the slot holds 6 stars.
            if (currentSlot >= 0 && pauseTimer <= 0 && slotStars[currentSlot] <= 5) {
                int slotStep = elapsed > 300 ? 300 : elapsed;
                slotTimes[currentSlot] += slotStep;
                // One star per full 5 seconds spent on the slot
                int stars = 0;
                int remaining = slotTimes[currentSlot];
                while (true) {
                    remaining -= 5000;
                    if (remaining < 0 || stars > 5) {
                        break;
                    }
                    stars++;
                }
                slotStars[currentSlot] = stars;
            }
        }
        if (tallying) {
            if (displayedTime < timeLeft) {
                // The tally shows time rising five times faster than real time and clamps at the
                // true value.
                if ((displayedTime += frameDelta * 5) > timeLeft) {
                    displayedTime = timeLeft;
                }
                tallyTimer -= frameDelta;
                // One tick fires for each 100 ms of tally time that has passed.
                while (tallyTimer < 0) {
                    tallyTimer += 100;
                    if (setting.value == 1) {
                        getFontHeight(0);
                        flushTicks();
                    }
                }
                return;
            }
            displayedTime = timeLeft;
        }
    }

    private static void showEndScreen() {
        gameOver = true;
        setCompact(false);
        if (gameMode == 0) {
            if (timeLeft == 0) {
                showPopup(strings[103], screenArea);
            } else {
                showPopup(strings[102], screenArea);
            }
        }
        clearSlot(gameMode);
        // The queue is emptied first so that only the end-screen sequence plays.
        clearInputQueue();
        pushInput(4);
        pushInput(28);
        pushInput(19);
        pushInput(17);
        pushInput(20);
        pushInput(18);
        pushInput(5);
        pushInput(26);
        pushInput(27);
        pushInput(4);
        pushInput(13);
        pushInput(20);
        pushInput(21);
        pushInput(6);
        pushInput(1);
        pushInput(24);
        pushInput(7);
        pushInput(29);
        pushInput(2);
        pushInput(6);
        pushInput(30);
        pushInput(7);
        pushInput(24);
        clearPending();
    }

    private static void selectSlot(int slot, boolean resetItems, boolean force) {
        if (currentSlot != slot || force) {
            // The letter order of the slot being left is saved, unless a forced select is
            // rebuilding the current state.
            if (currentSlot >= 0 && !force) {
                slotOrders[currentSlot] = packPermutation();
                buildCharOrder(currentSlot, slotOrders[currentSlot]);
            }
            currentSlot = slot;
            setSelected(slot);
            while (popSprite(true) != -1) {}
            clearSelection();
            String word;
            wordLength = (word = words[slot]).length();
            for (int index = 0; index < 5; index++) {
                if (index >= wordLength) {
                    items[index].enabled = false;
                    setActorPaused(items[index].actorIndex, false);
                    setActorVisible(items[index].actorIndex, false);
                } else {
                    items[index].enabled = true;
                    setActorPaused(items[index].actorIndex, true);
                    setActorVisible(items[index].actorIndex, true);
                    int actorIndex = items[index].actorIndex;
                    if (actorIndex >= 0 && actors[actorIndex].paused) {
                        int letter = -1;
                        char ch = word.charAt(index);
                        // A char not found in the alphabet leaves the letter index at -1.
                        for (int k = 0; k < alphabet.length(); k++) {
                            if (alphabet.charAt(k) == ch) {
                                letter = k;
                                break;
                            }
                        }
                        actors[actorIndex].offsetX = letter;
                    }
                    if (gameMode != 0) {
                        resetShadow(index);
                    }
                }
                items[index].slot = index;
            }
            if (resetItems) {
                for (int index = 0; index < 5; index++) {
                    resetShadow(index);
                }
            }
            displayedWord = slot;
            layoutPanels();
            layoutScene();
            layoutList();
            // An order of 0 means no saved permutation, so the letters stay in word order.
            if (slotOrders[slot] != 0) {
                shuffleUnits(false);
                applyPermutation(slotOrders[slot], true);
            }
        }
    }

    private static void fillEmptySlots() {
        // Give every unsolved word the first free label slot of matching length
        for (int i = 0; i < solved.length; i++) {
            if (!solved[i]) {
                String word;
                int length = (word = words[i]).length();
                for (int j = 0; j < cellStates.length; j++) {
                    // A label slot takes the word if it is not solved and is either empty (length
                    // 0) or has the same length. The first such slot wins.
                    if (((cellStates[j] & 0x7f) == 0 || (cellStates[j] & 0x7f) == length)
                            && (cellStates[j] & 0x80) == 0) {
                        cellStates[j] = 0x80 | length;
                        altLabels[j] = new String();
                        altLabels[j] = word;
                        break;
                    }
                }
            }
        }
    }

    private static boolean selectNextFree() {
        // Find the next slot without a solved word
        int slot = currentSlot + 1;
        for (int tries = 0; tries < 5; tries++) {
            if (slot >= 5) {
                slot = 0;
            }
            if ((cellStates[slot] & 0x80) == 0) {
                selectSlot(slot, false, false);
                return true;
            }
            slot++;
        }
        return false;
    }

    private static boolean selectPrevFree() {
        int slot = currentSlot - 1;
        for (int tries = 0; tries < 5; tries++) {
            if (slot < 0) {
                slot = 4;
            }
            if ((cellStates[slot] & 0x80) == 0) {
                selectSlot(slot, false, false);
                return true;
            }
            slot--;
        }
        return false;
    }

    private static void clearInputQueue() {
        for (int i = 0; i < 64; i++) {
            inputQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
        queueActive = false;
    }

    private static void pushInput(int key) {
        // The queue is a ring of 64 entries. The tail wraps to 0 after 63 and is not checked
        // against the head.
        inputQueue[queueTail++] = key;
        queueTail &= 0x3f;
    }

}
