import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static short[][] tileData;
    private static short[][] frameCache = new short[103][];
    private static Font fontBoldSmall = Font.getFont(64, 1, 8);
    private static Font bodyFont = Font.getFont(64, 0, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int cachedFontIndex = -1;
    private static int activeSlot = -1;
    private static int clipX, clipW, clipH;
    private static int scrollOffset;
    private static int currentTime, elapsedTime, frameDelta, frameTime, idleTime, animStep, averageFrameTime;
    private static int startTime;
    private static int[] actionArgs = new int[4];
    private static byte[] dataBytes;
    private static byte[] dataBuffer;
    private static short[] flags2;
    private static int[] flagTable;
    private static boolean dirty, ready, active;
    private static int pendingCount;
    private static DataInputStream dataIn;
    private static long lastRecordTime = 0L;
    private static String[] strings = new String[128];
    private static int frameCount = 0;
    private static boolean repaintPending, soundOn;
    private static DataOutputStream dataOut;
    private static boolean autoFire;
    private static boolean inGame, loadingScreen, frameLock;
    private static MainMidlet gameMidlet;
    public static Thread gameThread;
    private static GameCanvas instance;
    private static boolean exitRequested, blankScreen, canMove, confirmPending, dialogOpen;
    private static int dialogType;
    private static String statusText;
    // Menu navigation stack
    private static int[] menuStack = new int[5];
    private static int[] enemyStats = new int[5];
    private static int[] itemCounts = new int[9];
    private static int delayTicks;
    private static int anchorLine, cameraX2, menuType, cursorIndex, playerY, countdown, resumeMenu, visibleRows, bulletY, textPage, itemCount, cursorMode;
    private static int cursorX, inputLatch, savedLatch, messageLatch;
    private static String currentText;
    private static short[] palette = new short[240];
    private static int baseOffset;
    private static int rowCount;
    private static int textX;
    private static int textMargin;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static String messageText;
    private static boolean messageCentered;
    private static int bannerWidth, currentLine;
    private static byte[] audioData;
    private static int[] charOffsets, decodeBuffer, compareBuffer, charBuckets;
    private static int mode, enemyCap, pendingOption, defaultLevel;
    private static short[] easeTable;
    private static int comboCount2;
    private static boolean boxed, bossActive;
    private static int bossHealth, bossX, bossY, bossPhase, bossTimer, bossAttack, bossCooldown;
    private static boolean assetsLoaded;
    private static short[] bonusTable;
    private static String hintText;
    private static int[] frameData;
    private static Board[] saveSlots;
    private static boolean busy;
    private static int saveIndex, month, dayOfMonth, scoreC, dayOfYear;
    private static boolean leapYear, bannerActive, bannerAutoHide;
    private static int actorCount, activeMask, buttonFocus, buttonSelected;
    private static String alphabet;
    private static Menu mainMenu, footer, header, panelRight, bottomRect, inventoryMenu, cursorSprite;
    private static Cursor cursor2;
    private static int ammo;
    private static int charges;
    private static int menuPadding;
    private static int menuSpacing;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int menuScrollX;
    private static int dirChannel;
    private static int hudRow1;
    private static int hudRow2;
    private static boolean actionHeldA, actionHeldB;
    private static int compactHeight;
    private static int[] menuItemPrices;
    private static int choiceIndex, choiceX, choiceY;
    private static Cursor cursorRightItem;
    private static int activeIndex;
    private static int pageCount;
    private static boolean hasTarget;
    private static Cursor activeSprite;
    private static int listIndex, achievementCount;
    private static boolean achievementSeen, achievementShown, achievementLocked;
    private static int mailIndex;
    private static boolean dirty2, hasEnded, canInteract;
    private static int bonusValue;
    private static int bonusIndex;
    private static boolean chatVisible;
    private static int chatCursor, baseX, baseY, leftLabelRow, rightLabelRow, centerLabelRow, cursorA, cursorB;
    private static boolean isHighlighted, confirmQuit;
    private static boolean actionLatchA;
    private static int actionTimerA;
    private static boolean actionLatchB;
    private static int actionTimerB, cancelMode;
    private static boolean cancelRequested;
    private static Cursor currentScene;
    private static int animX, animY, animW, animH, gaugeMax, gaugeA, gaugeB, gaugeC;
    private static int packetCount, leftAlpha, packetFlags, lastPacketIndex;
    private static boolean hasMessage;
    private static int lastStep;
    private static boolean isDismissed, isConfirmed;
    private static int lastPacketTime;
    private static boolean hasList;
    private static int dotPhase;

    public final void run() {
        dirty = false;
        soundOn = true;
        inputLatch = 0;
        initView(0, 0);
        itemCount = 0;
        cursorX = 0;
        cursorMode = 0;
        currentText = null;
        try {
            openStream("i", 0L);
            dataBuffer = new byte[20];
            // The reads after this must follow the resource layout in order: a 20-byte header,
            // then 246 shorts, then 70 ints. Any change to that layout shifts every later value.
            readFully(0, 20, dataBuffer);
            flags2 = new short[246];
            for(int idx = 0; idx < 246; idx++) flags2[idx] = dataIn.readShort();
            flagTable = new int[70];
            for(int idx = 0; idx < 70; idx++) flagTable[idx] = dataIn.readInt();
            closeStream();
        } catch(IOException ex) {}
        // The start-up work is skipped when dirty is already set. It is set further down just
        // before loadSection(0), so this block normally runs once per thread start.
        if(!dirty) {
            startTime = (int)System.currentTimeMillis();
            currentTime = 0;
            frameTime = 0;
            idleTime = 0;
            resetTimer();
            // Options are only trusted if the record is exactly 4 bytes long. Otherwise the
            // defaults are used, with bytes 0 and 1 turned on; byte 0 gates vibration and byte 1
            // triggers updateLights when toggled.
            if((dataBytes = readRecord("ropt")) == null || dataBytes.length != 4) {
                dataBytes = new byte[4];
                for(int idx = 0; idx < 4; idx++) dataBytes[idx] = 0;
                dataBytes[0] = 1;
                dataBytes[1] = 1;
            }
            blankScreen = true;
            countdown = -1;
            confirmPending = false;
            dialogOpen = false;
            cursorIndex = -1;
            resumeMenu = -1;
            bulletY = -1;
            canMove = false;
            dotPhase = 0;
            hasList = true;
            // Trigonometric lookup table, 512 steps per turn, scaled by 256
            short[] wave = new short[512];
            // seedA and seedB are the two starting terms of the recurrence; their ratio and the
            // multiplier set the angular step, so changing either one skews every entry.
            long seedA = 1073741824L, seedB = 1073660973L;
            wave[128] = 256;
            wave[129] = 255;
            for(int idx = 2; idx < 128; idx++) {
                // The product of the 31-bit multiplier and a 30-bit term fits in a long. The shift
                // by 30 brings the result back to the 30-bit scale before the older term is
                // subtracted.
                long seedC = ((2147321946L * seedB) >> 30) - seedA;
                // Masking with 0x1ff keeps every write inside the 512-entry table, so an index
                // past 511 wraps back to the start of the turn.
                wave[idx + 0x80 & 0x1ff] = (short)(seedC >> 22);
                seedA = seedB;
                seedB = seedC;
            }
            // Mirrors the rising quarter into the quarter before index 128 with the sign flipped.
            // This relies on the loop above having already filled indices 130 to 255.
            for(int idx = 127; idx >= 0; idx--) wave[0x180 - idx & 0x1ff] = (short)-wave[idx + 0x80 & 0x1ff];
            // Fills the remaining half turn as the negation of the first half, so wave[i + 256]
            // equals -wave[i]. It must run after both earlier loops.
            for(int idx = 255; idx > 0; idx--) wave[idx + 0x180 & 0x1ff] = (short)-wave[idx + 0x80 & 0x1ff];
            easeTable = wave;
            enemyCap = 0;
            pendingOption = 0;
            defaultLevel = -1;
            comboCount2 = -1;
            boxed = false;
            bossActive = false;
            updateLayout();
            gaugeMax = 16384;
            gaugeA = getTopPadding() << 11;
            gaugeB = 245760;
            gaugeC = 202752;
            animX = 16384;
            animY = getTopPadding() << 11;
            animW = 245760;
            animH = 202752;
            saveSlots = new Board[1];
            busy = false;
            for(int idx = 0; idx < 1; idx++) {
                saveSlots[0] = new Board();
                saveSlots[0].rowCells = new int[5];
                saveSlots[0].colCells = new int[5];
                saveSlots[0].cellValues = new int[5];
                saveSlots[0].hasBorder = false;
                saveSlots[0].wrap = false;
            }
            assetsLoaded = false;
            month = 0;
            dayOfMonth = 0;
            scoreC = 0;
            dayOfYear = 0;
            leapYear = false;
            mode = 0;
            achievementShown = false;
            achievementLocked = false;
            mailIndex = -1;
            chatVisible = false;
            dirty2 = false;
            hasEnded = false;
            canInteract = false;
            bonusIndex = -1;
            chatCursor = -1;
            baseX = -1;
            baseY = -1;
            leftLabelRow = -1;
            rightLabelRow = -1;
            centerLabelRow = -1;
            cursorA = 0;
            cursorB = 0;
            actionLatchA = false;
            actionTimerA = 0;
            actionLatchB = false;
            actionTimerB = 0;
            cancelMode = -1;
            cancelRequested = false;
            isHighlighted = false;
            confirmQuit = false;
            actorCount = 0;
            buttonSelected = -1;
            activeMask = 0;
            buttonFocus = 0;
            alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00b4\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6x\u00d8\u00d9\u00da\u00db\u00dc\u00ddclr 0123456789.,?!\\-/:_+&*<>";
            achievementCount = 0;
            mainMenu = new Menu();
            footer = new Menu();
            header = new Menu();
            panelRight = new Menu();
            bottomRect = new Menu();
            inventoryMenu = new Menu();
            cursorSprite = new Menu();
            resetMenu(mainMenu);
            resetMenu(footer);
            resetMenu(header);
            resetMenu(panelRight);
            resetMenu(bottomRect);
            resetMenu(inventoryMenu);
            resetMenu(cursorSprite);
            activeIndex = 0;
            pageCount = 0;
            hasTarget = true;
            listIndex = 0;
            resetCursor((activeSprite = new Cursor()));
            choiceX = 0;
            choiceY = 0;
            choiceIndex = -1;
            resetCursor((cursorRightItem = new Cursor()));
            ammo = 0;
            charges = 0;
            menuPadding = 0;
            menuSpacing = 0;
            fadeAlpha = 0;
            fadeStep = 0;
            menuScrollX = -1;
            dirChannel = -1;
            hudRow1 = -1;
            hudRow2 = -1;
            compactHeight = -1;
            actionHeldA = false;
            actionHeldB = false;
            resetCursor((cursor2 = new Cursor()));
            menuItemPrices = new int[0];
            allocateBuffers();
            achievementSeen = false;
            resetCursor((currentScene = new Cursor()));
            allocateBuffers();
            isDismissed = false;
            isConfirmed = false;
            hasMessage = false;
            lastPacketTime = currentTime;
            loadStrings(0);
            dirty = true;
            loadSection(0);
            ready = true;
        }
        autoFire = false;
        inGame = false;
        loadingScreen = false;
        frameLock = false;
        active = false;
        initMenu();
        resetKeys();
        int state;
        while(gameThread != null) {
            updateTimer();
            // Lights are refreshed at most once every 3000 ms of frame time.
            if(frameTime - lastRecordTime >= 3000L) {
                updateLights();
                lastRecordTime = frameTime;
            }
            processKeys();
            if(inputLatch != 0) {
                if((inputLatch & 1) != 0) {
                    // Scroll momentum is applied only while a text view is active, shown by bit 1
                    // of inputLatch. The amount is proportional to frameDelta, so scrolling speed
                    // does not depend on the frame rate. Scrolling up is also allowed when
                    // itemCount is above zero.
                    if(isKeyHeld(131086) && !isScrolling() && (currentLine > 0 || itemCount > 0))
                        addMomentum(-frameDelta * 48);
                    if(isKeyHeld(131088) && !isScrolling() && currentLine < rowCount - 1)
                        addMomentum(frameDelta * 48);
                }
            }
            if(!inGame) {
                if(blankScreen) {
                    if(!canMove && !confirmPending) {
                        if(!isConfirmed) {
                            isConfirmed = true;
                            loadGame();
                        }
                        // A zero in option byte 3 is replaced with 5 before the first key is
                        // simulated. This keeps a freshly created options record from carrying a
                        // zero value.
                        if(dataBytes[3] == 0)
                            dataBytes[3] = 5;
                        instance.keyPressed(flags2[18] - 20);
                        confirmPending = true;
                    }
                    frameLock = true;
                    state = 1;
                } else if(!exitRequested) {
                    while(playerY > anchorLine) playerY--;
                    while(playerY + visibleRows <= anchorLine) playerY++;
                    updateCursor();
                    updateCamera();
                    frameLock = true;
                    state = 1;
                } else {
                    state = 0;
                }
            } else {
                tick();
                if(isDismissed) {
                    changeMode(16);
                    setFlag(false);
                    hasList = true;
                    state = 0;
                } else {
                    // isDismissed is sticky: once update() reports true it stays set. The game is
                    // saved on that frame, and the next frame takes the leave-game branch above.
                    if(isDismissed |= update()) saveGame(false);
                    frameLock = true;
                    state = 1;
                }
            }
            // state 0 means switch sides. If in game, the game is saved and torn down and the menu
            // is shown. If in menu, the game is entered; a full load happens only when autoFire is
            // not yet set.
            if(state == 0) {
                if(inGame) {
                    hasList = true;
                    // dirty2 suppresses the save on exit. The flag passed to saveGame is true only
                    // when mode is 32.
                    if(!dirty2) {
                        saveSlot();
                        boolean flagOn = false;
                        if(mode == 32) flagOn = true;
                        saveGame(flagOn);
                    }
                    releaseResources();
                    if(assetsLoaded) {
                        assetsLoaded = false;
                        bonusTable = null;
                        audioData = null;
                        charBuckets = null;
                        charOffsets = null;
                        decodeBuffer = null;
                        compareBuffer = null;
                    }
                    clearStrings(3);
                    // Frees the cached frames in the half-open range from flags2[39] up to
                    // flags2[40]. This must come before System.gc() so the memory can actually be
                    // reclaimed.
                    for(int k = flags2[39]; k < flags2[40]; k++) frameCache[k] = null;
                    System.gc();
                    resetTimer();
                    autoFire = false;
                    inGame = false;
                    frameLock = false;
                    initMenu();
                    resetKeys();
                } else {
                    frameLock = false;
                    inGame = true;
                    if(!autoFire) {
                        clearStrings(2);
                        statusText = null;
                        resetTimer();
                        autoFire = true;
                        hasList = true;
                        frameData = loadInts(0, 62, 340, (int[])null);
                        byte[] bytesA;
                        // The character table is stored as bytes and widened to unsigned ints by
                        // the & 0xff mask. For example, byte -1 becomes 255.
                        charBuckets = new int[(bytesA = loadBytes(flagTable[58], flagTable[59], flagTable[60], (byte[])null)).length];
                        for(int j = 0; j < charBuckets.length; j++) charBuckets[j] = bytesA[j] & 0xff;
                        audioData = loadBytes(flagTable[55], flagTable[56], flagTable[57], (byte[])null);
                        charOffsets = loadInts(flagTable[61], flagTable[62], flagTable[63], (int[])null);
                        loadShorts(flagTable[67], flagTable[68], flagTable[69], (short[])null);
                        decodeBuffer = new int[6];
                        compareBuffer = new int[6];
                        bonusTable = loadShorts(0, 16129, 4998, (short[])null);
                        String text = "";
                        int[] charsCopy = charBuckets;
                        for(int j = 0; j < charsCopy.length; j++) text += (char)(charsCopy[j] & 0xff);
                        hintText = text;
                        assetsLoaded = true;
                        measureLabels();
                        loadStrings(3);
                        loadSection(1);
                        updateDate();
                        int savedOption = enemyCap;
                        int savedLevel = pendingOption;
                        boolean flagOn = false;
                        if(savedOption == 2) flagOn = true;
                        startLevel(savedLevel, flagOn);
                        // The pending start choice is consumed here. enemyCap is reset to 0 and
                        // pendingOption to -1, so a later re-entry does not repeat it.
                        enemyCap = 0;
                        pendingOption = -1;
                        isDismissed = false;
                    } else if(messageText != null) {
                        layoutText(textX, textY, messageText, textWidth, textHeight, false, messageCentered);
                        inputLatch = messageLatch;
                    }
                    resetKeys();
                }
            }
            updateScroll();
            if(frameLock) {
                instance.requestRepaint();
                // Blocks the game thread until the paint cycle clears repaintPending, and also
                // waits while soundOn is false. This keeps the logic in step with rendering.
                do {
                    repaintPending = false;
                    try {
                        Thread.yield();
                    } catch(Exception ex) {}
                } while(!soundOn || repaintPending);
                frameLock = false;
            } else {
                try {
                    Thread.yield();
                } catch(Exception ex) {}
            }
        }
    }
    public static void stopGame() {
        gameThread = null;
        saveOptions();
    }
    private static void initMenu() {
        // While blankScreen is set, only the first string bank is loaded and no menu is pushed.
        if (blankScreen) {
            loadStrings(1);
            return;
        }
        exitRequested = false;
        delayTicks = -1;
        if (autoFire) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
                return;
            }
            pushMenu(2);
            return;
        }
        loadStrings(2);
        // The one-time menu setup is guarded by dialogOpen, which is set at the end of this block.
        // That way the layout and gauge values are computed only on the first visit.
        if (!dialogOpen && !dialogOpen) {
            changeMode(16);
            // bossCooldown is the row height minus 14, clamped to zero. With a 13-pixel font it is
            // 0.
            bossCooldown = (bossTimer = fontHeight(0) + 1) - 14;
            bossAttack = 6;
            if (bossCooldown < 0) {
                bossCooldown = 0;
            }
            tick();
            bossY = stringWidth(0, "W") + 2;
            bossPhase = fontHeight(0) + 2;
            bossHealth = bossY + 2;
            bossX = bossPhase + 1 + 2;
            gaugeMax = 16384;
            gaugeA = getTopPadding() << 11;
            gaugeB = 245760;
            gaugeC = 202752;
            animX = 16384;
            animY = getTopPadding() << 11;
            animW = 245760;
            animH = 202752;
            packetFlags = 0;
            leftAlpha = 0;
            packetCount = 0;
            lastPacketIndex = -1;
            lastStep = 0;
            updateScene(0);
            hasMessage = true;
            // busy means a saved game is pending. The start option is queued as a resume (enemyCap
            // 2) for saveIndex, and exitRequested makes the main loop enter the game right away.
            if (busy) {
                enemyCap = 2;
                pendingOption = saveIndex;
                setFlag(true);
                clearPending();
                comboCount2 = -1;
                exitRequested = true;
            }
            dialogOpen = true;
        }
        pushMenu(0);
        if (countdown != -1) {
            pushMenu(countdown);
            countdown = -1;
        }
    }
    /**
     * The return value is inverted: false means a confirmation dialog was just opened and the
     * action must wait; true means the command needs no confirmation or one is already showing.
     * Each flags2 command record is 4 shorts long, starting at index 158.
     */
    private static boolean openDialog(int index) {
        setClip(0, 0, 128, 128);
        short flag = flags2[158 + (index << 2) + 1];
        if (!canMove && flag == 1) {
            canMove = true;
            dialogType = index;
            savedLatch = inputLatch;
            String label;
            switch (index) {
                case 5:
                    label = strings[39];
                    break;
                case 8:
                    label = strings[41];
                    break;
                case 10:
                    label = strings[40];
                    break;
                case 18:
                    label = strings[43];
                    break;
                default:
                    label = null;
                    break;
            }
            statusText = label;
            if (label == null) {
                // Commands without a dedicated prompt build one by putting their name string into
                // the generic template strings[4].
                statusText = replacePlaceholder(strings[4], strings[flags2[158 + (index << 2) + 3]], 1);
            }
            layoutPages(0, "\u0016" + statusText, 8, getTopPadding(), 112, 99 - getTopPadding(), 4, 4, 15, false);
            setSelected(-1, false);
            textPage = 0;
            return false;
        }
        return true;
    }
    private static void handleCommand(int index, int value) {
        // Record layout: slot 0 is the kind (1 = submenu, 2 = system action, 3 = game action, 4 =
        // option toggle); slot 1 is the argument or confirmation flag; slot 2 is the visibility
        // state; slot 3 is the name string index.
        short kind = flags2[158 + (index << 2)];
        short arg = flags2[158 + (index << 2) + 1];
        if (kind == 1 && value == 1) {
            pushMenu(arg);
        }
        if (kind == 4 && value == 1) {
            // Toggles the option byte between 0 and 1 and saves it at once. This assumes the
            // stored byte is already 0 or 1.
            dataBytes[arg] = (byte) (1 - dataBytes[arg]);
            saveOptions();
            if (arg == 0 && dataBytes[0] != 0) {
                vibrate(200);
            }
            if (arg == 1) {
                updateLights();
            }
        }
        if (kind == 2 && value == 1 && openDialog(index)) {
            if (index == 9) {
                exitRequested = true;
            }
            if (index == 5) {
                gameMidlet.destroyApp(false);
            }
            if (index == 11) {
                popMenu();
            }
            // Index 12 confirms the dialog: it re-runs the saved command with canMove still true,
            // so openDialog passes through. Only after that is the dialog closed and the cursor
            // restored.
            if (index == 12) {
                handleCommand(dialogType, 1);
                canMove = false;
                setSelected(savedLatch, false);
            }
            if (index == 13) {
                canMove = false;
                setSelected(savedLatch, false);
            }
            if (index == 8) {
                // Deletes every record store of this suite, ignoring any store that fails to
                // delete, and then exits.
                String[] stores = RecordStore.listRecordStores();
                if (stores != null) {
                    for (int k = 0; k < stores.length; k++) {
                        try {
                            RecordStore.deleteRecordStore(stores[k]);
                        } catch (Exception ex) {}
                    }
                }
                gameMidlet.destroyApp(false);
            }
        }
        if (kind == 3 && value == 1 && openDialog(index)) {
            switch (index) {
                case 1:
                    pendingOption = 0;
                    enemyCap = 1;
                    if (saveSlots[0].hasBorder) {
                        flags2[232] = 0;
                        flags2[236] = 0;
                        flags2[230] = 3;
                        flags2[231] = 1;
                        pushMenu(11);
                        return;
                    }
                    resetState();
                    return;
                case 2:
                    updateScene(1);
                    pushMenu(1);
                    return;
                case 8: {
                    clearAllSlots();
                    saveGame(false);
                    return;
                }
                case 9:
                    if (!bannerAutoHide) {
                        setSelected(0, true);
                    }
                    exitRequested = true;
                    return;
                case 10:
                    saveSlot();
                    exitRequested = true;
                    hasList = true;
                    isDismissed = true;
                    return;
                case 18:
                    resetState();
                    return;
                case 19:
                    enemyCap = 2;
                    setFlag(true);
                    clearPending();
                    comboCount2 = -1;
                    hasList = true;
                    exitRequested = true;
                    return;
                case 20: {
                    // -1 in pendingOption means nothing is queued, so defaultLevel is used
                    // instead.
                    int level = pendingOption == -1 ? defaultLevel : pendingOption;
                    if (level == 0) {
                        pushMenu(10);
                    }
                    return;
                }
                case 21: {
                    if (bannerActive) {
                        hideBanner();
                    }
                    if (!cancelRequested) {
                        if (bonusValue > 0) {
                            setMenuItems(strings[104], cursorSprite, 3);
                            pushInput(4);
                            pushInput(15);
                            pushInput(19);
                            pushInput(20);
                            pushInput(2);
                            pushInput(6);
                            pushInput(22);
                            pushInput(14);
                            pushInput(10);
                            pushInput(18);
                            pushInput(17);
                            pushInput(5);
                            pushInput(26);
                            pushInput(4);
                            pushInput(20);
                            pushInput(15);
                            pushInput(19);
                            pushInput(20);
                            pushInput(3);
                            pushInput(23);
                            pushInput(28);
                            pushInput(7);
                            pushInput(12);
                            pushInput(20);
                            pushInput(5);
                        } else {
                            setMenuItems(strings[108], cursorSprite, 3);
                            pushInput(4);
                            pushInput(15);
                            pushInput(19);
                            pushInput(20);
                            pushInput(2);
                            pushInput(14);
                            pushInput(20);
                            pushInput(6);
                            pushInput(11);
                            pushInput(1);
                            pushInput(7);
                            pushInput(8);
                            pushInput(18);
                            pushInput(9);
                            pushInput(5);
                        }
                    }
                    exitRequested = true;
                    return;
                }
            }
        }
    }
    private static void layoutMenu2() {
        // menuStack[delayTicks] is the current menu. flags2 from index 145 maps a menu to its
        // group; from index 73 each group holds its type, cursor, item count and then the item
        // list starting at offset 3.
        int entry = menuStack[delayTicks];
        short group = flags2[145 + entry];
        menuType = flags2[73 + group];
        cursorIndex = flags2[73 + (group + 1)];
        cameraX2 = 0;
        playerY = 0;
        setSelected(0, false);
        int finalEntry;
        int m,k,rowStep;
        rowStep = fontHeight(0) + 2;
        if(menuType == 5)
            rowStep = fontHeight(0) + 2;
        // This first row count uses the row step only to clamp playerY. The value is recomputed
        // below with the same formula.
        visibleRows = (99 - getTopPadding()) / rowStep;
        while (playerY > anchorLine) {
            playerY--;
        }
        while (playerY + visibleRows <= anchorLine) {
            playerY++;
        }
        visibleRows = (99 - getTopPadding()) / (fontHeight(0) + 2);
        String body;
        if (menuType == 0 || menuType == 5) {
            m = -1;
            for (k = 3; k < flags2[73+group+2] + 3; k++) {
                short item;
                if ((item = flags2[73 + (group + k)]) == -1) continue;
                // Items whose visibility state is 2 are hidden entirely. The first item in state 0
                // becomes the fallback cursor if the anchored item is not in state 0.
                if(flags2[158+(item<<2)+2] == 2) continue;
                itemCounts[cameraX2] = item;
                if(m == -1 && flags2[158+(item<<2)+2] == 0)
                    m = cameraX2;
                cameraX2++;
            }
            if(flags2[158+(itemCounts[anchorLine]<<2)+2] != 0 && m > -1)
                anchorLine = m;
        }else if(menuType == 1) {
            body = "";
            m = flags2[73+group+2];
            k = flags2[73+group+3];
            if(m == 1) {
                body = strings[k];
                if(entry == 3) {
                    body += "\n\n"+strings[81];
                }
            }
            layoutPages(0, body, 8, getTopPadding(), 112, 99 - getTopPadding(),0,0,15, false);
            setSelected(  -1,false);
            cameraX2 = 0+1;
        }
        finalEntry = entry;
        // Entering menu 0 or 12 without a pending save clears pending work once. Setting
        // comboCount2 to 4 stops this from repeating on the next layout.
        if ((entry == 0 || finalEntry == 12) && !busy && 4 != comboCount2) {
            clearPending();
            comboCount2 = 4;
        }
        updateScene(finalEntry);
        updateCursor();
    }

    /**
     * Saves the current cursor line of the menu being left before the push. The stacks hold 5
     * entries, so nesting deeper than 5 menus overruns them.
     */
    private static void pushMenu(int index) {
        if(delayTicks >= 0)
            enemyStats[delayTicks] = anchorLine;
        delayTicks++;
        menuStack[delayTicks] = index;
        anchorLine = 0;
        layoutMenu2();
    }
    /**
     * Restores the cursor line saved by pushMenu. There is no check here for popping the bottom
     * menu.
     */
    private static void popMenu() {
        delayTicks--;
        anchorLine = enemyStats[delayTicks];
        layoutMenu2();
    }
    private static void updateCursor() {
        int length, y;
        if (menuType == 0 || menuType == 5) {
            y = fontHeight(0)+2;
            if(menuType == 5)
                y = fontHeight(0)+2;
            bulletY = getTopPadding() + (anchorLine-playerY) * y;
            if((length = cameraX2 * y) < 99 - getTopPadding()) {
                // When all rows fit on screen, the list is centred vertically. For example, 3 rows
                // of 15 pixels in 85 pixels of space shifts the list down by 20.
                bulletY += ((99 - getTopPadding()) - length) >> 1;
            }
        } else {
            bulletY = -1;
        }
        // The cursor is hidden while a confirmation dialog is open.
        if(canMove)
            bulletY = -1;
    }
}
