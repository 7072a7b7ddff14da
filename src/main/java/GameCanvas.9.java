import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{

    private static short[][] frames;
    private static short[][] frameCache = new short[103][];
    private static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int frameCount;
    private static int scrollOffset;
    private static int gamePhase;
    private static int playerY;
    private static int currentTime;
    private static int frameDelta;
    private static int elapsedTime;
    private static byte[] dataBytes;
    private static short[] flags2;
    private static boolean hasMarkers;
    private static boolean paused;
    private static DataInputStream dataIn;
    private static long lastRecordTime = 0L;
    private static String[] strings = new String[128];
    private static int fetchCounter = 0;
    private static Graphics gfx;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream inBuffer;
    private static MainMidlet gameMidlet;
    public static Thread gameThread;
    private static GameCanvas instance;
    private static boolean exitRequested;
    private static boolean listHidden;
    private static boolean dialogOpen;
    private static int animStep;
    private static int[] menuStack = new int[5];
    private static int[] itemCounts = new int[9];
    private static int delayTicks;
    private static int indexU;
    private static int indexV;
    private static int cursorIndex;
    private static int enemyCount;
    private static int clipW;
    private static int bulletX;
    private static int clipH;
    private static short[] palette = new short[240];
    private static int flushCounter;
    private static int worldBaseX;
    private static int worldBaseY;
    private static int worldWidth;
    private static int worldHeight;
    private static int packetHeader;
    private static int packetRemaining;
    private static int dotCount;
    private static int dotLen;
    private static int xCharCount;
    private static int yCharCount;
    private static int boxX;
    private static int boxY;
    private static int bannerWidth;
    private static int bannerHeight;
    private static int mode;
    private static int pendingOption;
    private static int currentLevel;
    private static short[] easeTable;
    private static int comboCount2;
    private static int comboTimer;
    private static int comboMultiplier;
    private static Board[] saveSlots;
    private static boolean busy;
    private static int dayIndex;
    private static boolean bannerActive;
    private static boolean bannerFlagOn;
    private static GameState[] actors;
    private static int buttonSelected;
    private static Cursor frameRect;
    private static Cursor cursorSprite;
    private static Panel cursor2;
    private static int menuScrollX;
    private static int compactHeight;
    private static Panel activeSprite;
    private static Panel cursorRight;
    private static Item[] items;
    private static int achievementCount;
    private static int achievementIndex;
    private static boolean achievementShown;
    private static boolean achievementLocked;
    private static int mailCount;
    private static int mailIndex;
    private static boolean dirty2;
    private static boolean hasEnded;
    private static boolean canMove;
    private static int friendCount;
    private static int bonusValue;
    private static int friendOnline;
    private static int bonusIndex;
    private static int[] chatX;
    private static int[] chatColors;
    private static int baseX;
    private static int baseY;
    private static int cursorA;
    private static int cursorB;
    private static String[] itemNames;
    private static String[] altLabels;
    private static int[] cellStates;
    private static int itemCount2;
    private static int cancelMode;
    private static boolean cancelRequested;
    private static Panel currentScene;
    private static int lightPhase;
    private static int lightCount;
    private static boolean lightsOn;
    private static boolean keypadLocked;
    private static boolean queueFull;
    private static boolean helpVisible;
    private static int[] inputQueue;
    private static int[] scriptCopy;
    private static boolean compactMode;
    private static int animX;
    private static int animY;
    private static int animW;
    private static int animH;
    private static int gaugeMax;
    private static int gaugeA;
    private static int gaugeB;
    private static int gaugeC;
    private static int dialogY;
    private static int packetSize;
    private static int packetCount;
    private static int leftAlpha;
    private static int packetFlags;
    private static int hasPrevious;
    private static boolean hasList;
    private static int lastStep;
    private static boolean messagePending;
    private static boolean hasMessage;
    private static int dotPhase;

    /**
     * Runs the ring-buffer script in inputQueue from lightPhase until an opcode stops it; returns
     * true when the script ends or hits an unknown opcode, false when it must wait for a later
     * call. With skipping set, steps that open screens, save or wait on panels are passed over so
     * the script can be drained in one call.
     */
    private static boolean runScript(int bannerIndex, boolean skipping)
    {
        // A skip request is honoured only while helpVisible is set; otherwise nothing runs.
        if (skipping && !helpVisible)
        {
            return false;
        }
        while (true)
        {
            // lightPhase always stays in 0..63 because it is masked with 63 after each step, so
            // this read never leaves the 64-entry queue.
            int op = inputQueue[lightPhase];
            // While the queue is held only opcodes 7 and 9 are executed
            boolean suppressed = false;
            // Held opcodes are not lost: they are still cleared and stepped past below, so the
            // queue keeps moving while only 7 and 9 take effect.
            if (queueFull && op != 7 && op != 9)
            {
                suppressed = true;
            }
            if (!suppressed)
            {
                switch (op)
                {
                case 11:
                    fillEmptySlots();
                    showEndScreen();
                    break;
                case 24:
                    hasEnded = true;
                    return true;
                case 29:
                    showPopupAt(strings[125], cursorSprite, 3);
                    break;
                case 21:
                    keypadLocked = false;
                    break;
                case 26:
                    // Opening screen 3 is a waiting step, so a skipping run passes it by.
                    if (skipping)
                    {
                        break;
                    }
                    // When screen 3 is already up, the script waits on this opcode until
                    // cancelRequested is set, and then continues.
                    if (cancelMode == 3)
                    {
                        if (cancelRequested)
                        {
                            break;
                        }
                        return false;
                    }
                    // setScreen records 3 in cancelMode, so the next pass through this opcode
                    // takes the waiting branch above.
                    setScreen(3);
                    return false;
                case 28:
                    if (skipping)
                    {
                        break;
                    }
                    // saveSlot itself calls runScript with skipping set, so this case must be
                    // ignored when skipping or the save would start again from inside itself.
                    saveSlot();
                    saveGame(!dirty2);
                    break;
                case 30:
                    clearInputQueue();
                    releaseResources();
                    // Returns without clearing the current entry, since clearInputQueue has
                    // already reset the queue for the new level.
                    startLevel(currentLevel, false);
                    achievementShown = true;
                    update();
                    return false;
                case 12:
                    if (skipping)
                    {
                        break;
                    }
                    setState(currentScene, 2);
                    setState(cursorRight, 2);
                    setState(activeSprite, 2);
                    setState(cursor2, 2);
                    break;
                case 14:
                    setState(activeSprite, 2);
                    setState(cursor2, 2);
                    break;
                case 13:
                    setState(currentScene, 3);
                    setState(cursorRight, 3);
                    setState(activeSprite, 3);
                    setState(cursor2, 3);
                    break;
                case 18:
                    setState(currentScene, 2);
                    break;
                case 16:
                    setState(activeSprite, 2);
                    break;
                case 15:
                    setState(activeSprite, 3);
                    setState(cursor2, 3);
                    break;
                case 19:
                    setState(currentScene, 3);
                    break;
                case 17:
                    setState(activeSprite, 3);
                    break;
                case 20:
                    // Waits while any of the four panels is still in state 2 or 3, so that the
                    // transitions started by opcodes 12 to 19 finish before the script goes on.
                    if (!skipping && (currentScene.state == 2 || currentScene.state == 3
                            || cursorRight.state == 2 || cursorRight.state == 3
                            || activeSprite.state == 2 || activeSprite.state == 3
                            || cursor2.state == 2 || cursor2.state == 3))
                    {
                        return false;
                    }
                    break;
                case 10:
                    fillEmptySlots();
                    bonusValue--;
                    break;
                case 32:
                // Opcodes 31 and 32 do nothing but are still consumed, unlike unknown opcodes,
                // which end the run.
                case 31:
                    break;
                case 7:
                    queueFull = false;
                    break;
                case 9:
                    queueFull = false;
                    break;
                case 4:
                    canMove = false;
                    setCompact(false);
                    setBlinkState(false);
                    buttonSelected = -1;
                    break;
                case 5:
                    setBlinkState(true);
                    canMove = true;
                    break;
                case 2:
                    // When skipping, the banner is not waited for and the keypad lock is simply
                    // released.
                    if (skipping)
                    {
                        keypadLocked = false;
                    }
                    else if (bannerActive)
                    {
                        // The banner is still on screen, so this opcode is retried on the next
                        // call.
                        updateBanner(bannerIndex);
                        return false;
                    }
                    else
                    {
                        keypadLocked = bannerFlagOn;
                        break;
                    }
                    break;
                case 1:
                    if (skipping || !bannerActive)
                    {
                        break;
                    }
                    updateBanner(bannerIndex);
                    return false;
                case 3:
                    resetGame(false);
                    break;
                case 6:
                    lightsOn = true;
                    // The queue is held when exactly one of keypadLocked and lightsOn is set; for
                    // example, lights on with the keypad unlocked holds it.
                    queueFull = (keypadLocked ^ lightsOn);
                    break;
                case 8:
                    lightsOn = false;
                    queueFull = (keypadLocked ^ lightsOn);
                    break;
                case 22:
                    helpVisible = true;
                    break;
                case 23:
                    helpVisible = false;
                    break;
                case 25:
                    if (bannerActive)
                    {
                        updateBanner(bannerIndex);
                        return false;
                    }
                    break;
                case 33:
                    // Restores all 64 entries from scriptCopy and clears every script flag, so the
                    // script can run again from the start.
                    for (int i = 0; i < 64; i++)
                    {
                        inputQueue[i] = scriptCopy[i];
                    }
                    lightPhase = 0;
                    lightCount = 0;
                    lightsOn = false;
                    keypadLocked = false;
                    queueFull = false;
                    helpVisible = false;
                    bannerFlagOn = false;
                    return true;
                case 27:
                    hideBanner();
                    break;
                // Any opcode not listed, including 0 for an empty slot, ends the run. The current
                // entry stays in place for the next call.
                default:
                    return true;
                }
            }
            // A zero entry does not advance the pointer, so an empty slot works as the end marker.
            if (inputQueue[lightPhase] != 0)
            {
                inputQueue[lightPhase] = 0;
                lightPhase = (++lightPhase & 63);
            }
        }
    }

    /**
     * Sets up the actors and labels for a screen and stores its number in cancelMode. Any other
     * value changes only cancelMode.
     */
    private static void setScreen(int screen)
    {
        switch (screen)
        {
        case 1:
            setActorPaused(baseY, true);
            setActorVisible(baseY, true);
            setLabel(60);
            break;
        case 2:
            setActorPaused(baseY, true);
            setActorVisible(baseY, true);
            // bonusValue picks a label from 62 upwards; a bonus of 1 gives label 63.
            setLabel(62 + bonusValue);
            break;
        case 3:
            setActorPaused(baseY, false);
            setActorVisible(baseY, false);
            setActorLabel(baseX, strings[65]);
            drawStatusRows();
            setBlinkState(false);
            cancelRequested = false;
            break;
        default:
            break;
        }
        cancelMode = screen;
    }

    /**
     * Shows strings[index] on actor baseY. Label 60 also sets cursorA to 20 and cursorB to 100;
     * every other label sets both to 0.
     */
    private static void setLabel(int index)
    {
        setActorLabel(baseY, strings[index]);
        if (index == 60)
        {
            cursorA = 20;
            cursorB = 100;
        }
        else
        {
            cursorA = 0;
            cursorB = 0;
        }
        // flags2[245] holds the label shifted by 6, so label 60 stores 66 and label 63 stores 69.
        flags2[245] = (short) (66 + (index - 60));
    }

    private static void setBlinkState(boolean flag)
    {
        // Enabled maps to 0 and disabled to 2.
        flags2[244] = (short) (flag ? 0 : 2);
    }

    /**
     * Writes the current level's progress into saveSlots[currentLevel]. The slot is cleared and
     * the script drained first, so the fields copied below hold their values after the script has
     * run.
     */
    private static void saveSlot()
    {
        clearSlot(currentLevel);
        runScript(0, true);
        Board board = saveSlots[currentLevel];
        // With dirty2 set, the cleared slot is kept and nothing more is copied.
        if (dirty2)
        {
            return;
        }
        board.hasBorder = true;
        board.rows = mailCount;
        board.cols = mailIndex;
        board.cellSize = friendCount;
        board.padding = bonusValue;
        board.dirty = achievementLocked;
        board.cursorRow = friendOnline;
        board.cellCount = bonusIndex;
        board.selectedCol = dayIndex;
        board.selectedRow = achievementIndex;
        board.wrap = false;
        if (currentLevel != 0)
        {
            board.active = false;
            board.moveCount = matchString(null);
            // On levels other than 0 this replaces the cellCount set from bonusIndex a few lines
            // above.
            board.cellCount = packPermutation();
        }
        board.markCount = itemCount2;
        board.markValues = new int[itemCount2];
        if (currentLevel != 0)
        {
            for (int i = 0; i < itemCount2; i++)
            {
                int value = 0;
                if (altLabels[i] != null)
                {
                    value = matchString(altLabels[i]);
                }
                int flagByte = cellStates[i] & 255;
                // Each mark packs the cell state's low byte into bits 20 and up and the matched
                // value into the low 20 bits. For example, state 3 with value 5 gives 3<<20 | 5 =
                // 3145733.
                board.markValues[i] = (flagByte << 20) | (value & 1048575);
            }
            // On these levels the tile count is reset; the column and cell arrays are only filled
            // on level 0.
            board.tileCount = 0;
        }
        else
        {
            for (int i = 0; i < itemCount2; i++)
            {
                int value = 0;
                if (itemNames[i] != null)
                {
                    value = matchString(itemNames[i]);
                }
                int flagByte = cellStates[i] & 255;
                board.markValues[i] = (flagByte << 20) | (value & 1048575);
                board.colCells[i] = chatColors[i];
                board.cellValues[i] = chatX[i];
            }
        }
        board.rowBase = achievementCount;
        for (int i = 0; i < 5; i++)
        {
            if (items[i].enabled)
            {
                int low = items[i].actorIndex & 255;
                // A negative actor index has no actor, so 0 is stored as its offset.
                int high = items[i].actorIndex < 0 ? 0 : actors[items[i].actorIndex].offsetX;
                // Each row cell holds the actor index in the low byte and the actor's offsetX in
                // the next byte. A disabled item stores -1.
                board.rowCells[i] = low | ((high & 255) << 8);
            }
            else
            {
                board.rowCells[i] = -1;
            }
        }

        saveSlots[currentLevel] = board;
    }

    public GameCanvas()
    {
    }

    /**
     * Keeps the midlet and this instance in static fields and creates the game thread; the thread
     * is not started here.
     */
    public GameCanvas(MainMidlet midlet)
    {
        gameMidlet = midlet;
        instance = this;
        gameThread = new Thread(this);
    }

    private static void flushTicks()
    {
        // Advance the generator twice, discarding the results
        nextRandom();
        nextRandom();
    }

    private static void resetState()
    {
        setFlag(true);
        clearPending();
        comboCount2 = -1;
        hasMessage = true;
        exitRequested = true;
    }

    /**
     * Does nothing when the mode is unchanged, so the frame and layout are only rebuilt on a real
     * change.
     */
    private static void setCompact(boolean compact)
    {
        if (compact == compactMode)
        {
            return;
        }
        compactMode = compact;
        renderFrame();
        if (currentLevel == 0)
        {
            // Level 0 scrolls to bonusIndex and selects it; other levels scroll to compactHeight.
            menuScrollX = bonusIndex;
            layoutPanels();
            setSelected(bonusIndex);
        }
        else
        {
            menuScrollX = compactHeight;
            layoutPanels();
        }
    }


    private static void drawBackground()
    {
        // Green and blue channels in 8.8 fixed point, brightening per band
        int rh = 115 << 8;
        // For the first band, 115<<8 masked with 0xFF00 gives green 115, and (94<<8)>>8 gives blue
        // 94.
        int rl = 94 << 8;
        int ly = 0;
        while (ly < 128 << 8)
        {
            int sy = ly >> 8;
            if (sy >= 128)
            {
                break;
            }
            gfx.setColor(rh & 0xFF00 | rl >> 8 & 0xFF);
            // Each band is 9 pixels high and starts 8 pixels after the last one, so neighbouring
            // bands overlap by one row and leave no gap.
            gfx.fillRect(0, sy, 128, 9);
            // These steps are about 1.9 and 1.6 per band in 8.8 fixed point, so across 16 bands
            // green rises about 31 and blue about 26.
            rh += 496;
            rl += 416;
            ly += 8 << 8;
        }
    }

    private static int getTopPadding()
    {
        int sel = -1;

        if (hasList)
        {
            // The menu id on top of the stack is used only while a dialog is open and the stack is
            // not empty; otherwise it is 0.
            int menuId = dialogOpen && delayTicks >= 0 ? menuStack[delayTicks] : 0;
            sel = menuId;
        }

        if (hasList)
        {
            updateScroll(sel);
        }
        return comboMultiplier;
    }

    private static void drawPointer()
    {

        if (mode == 0)
        {
            updateCamera();
        }

        if (mode == 16 && busy)
        {
            return;
        }

        // Clear the screen
        drawBackground();

        int op = dialogOpen && delayTicks >= 0 ? menuStack[delayTicks] : 0;
        boolean highlightCopy = op == 12;
        // Animated edges are stored in fixed point with 11 fraction bits, so shifting right by 11
        // gives pixels.
        int left = animX >> 11;
        int top = animY >> 11;
        int right = animW >> 11;
        int bottom = animH >> 11;
        if (cursorIndex != 2)
        {
            drawFrame(left, top, right - left, bottom - top);
        }

        int sceneMode = cursorIndex;
        // The list strip and its arrows are drawn only in scene modes 0 and 5 while the list is
        // shown.
        if (!(sceneMode == 0 || sceneMode == 5) || listHidden)
        {
            return;
        }

        int midY = dialogY >> 11;
        int lineHeight = getFontHeight(0);
        gfx.setColor(0x6755);
        if (!highlightCopy)
        {
            setClip(left, top, right - left, bottom - top);
            // The strip extends 3 pixels past the frame on each side and is centred on dialogY. It
            // is clipped to the frame, and the full-screen clip is restored afterwards.
            drawTiledArea(13, left - 3, midY - (lineHeight >> 1), right - left + 6, lineHeight);
            setClip(0, 0, 128, 128);
        }
        drawSprite(12, left - 4, midY, 3, highlightCopy ? 2 : 0);
        // When highlightCopy is set the transforms of the two arrows are swapped.
        drawSprite(12, right + 4, midY, 3, highlightCopy ? 0 : 2);
    }

    private static void drawLabel()
    {
        if (mode == 16 && busy)
        {
            drawBackground();
            return;
        }
        // Restore the full-screen clip
        setClip(0, 0, 128, 128);

        if (hasList)
        {
            // packetFlags runs from 0 to 4096; shifting left by 7 and then right by 12 turns that
            // into an easeTable index from 0 to 128.
            short ease = easeTable[packetFlags << 7 >> 12];

            int sel = dialogOpen && delayTicks >= 0 ? menuStack[delayTicks] : 0;
            int selCopy = sel;

            int selVal = dialogOpen && delayTicks >= 0 ? menuStack[delayTicks] : 0;
            if (selVal != 0)
            {
                int lineH = getFontHeight(0) + 4;
                // The label slides down from just above the screen, by one line height plus 4
                // scaled by the eased value out of 256.
                int textY = -getFontHeight(0) + (lineH * ease >> 8);
                String text = "";
                if (selCopy == 11)
                {
                    if (pendingOption == 0)
                    {
                        text = strings[31].toUpperCase();
                    }
                }
                else
                {
                    text = strings[enemyCount].toUpperCase();
                }
                gfx.setColor(0xFFFFFF);
                drawText(0, text, 121, textY, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    private static void updateScroll(int state)
    {
        switch (state)
        {
        case 12:
            // When the state is 12 the timer is reflected about 40 against comboMultiplier; any
            // other state resets it to 0.
            comboTimer = 40 - (comboMultiplier - comboTimer);
            break;
        default:
            comboTimer = 0;
            break;
        }
        computeSoftKeyY();
    }

    /**
     * Works out the target edges for the list box or the banner box, then eases the animated edges
     * towards them by an amount that depends on frameDelta.
     */
    private static void updateCamera()
    {
        if (mode == 16 && busy)
        {
            return;
        }
        updateLayout();
        int sceneMode = cursorIndex;
        int topY = bulletX + 1;
        if ((sceneMode == 0 || sceneMode == 5) && !listHidden)
        {
            if (cursorIndex == 0 || cursorIndex == 5)
            {
                int savedU = indexU;
                int maxWidth = 0;
                // indexU is changed temporarily for each item while the widest label is measured,
                // and restored afterwards.
                for (int i = 0; i < indexV; i++)
                {
                    indexU = i;
                    int itemIndex = itemCounts[indexU] << 2;
                    short labelId = flags2[158 + (itemIndex + 1)];
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(strings[flags2[158 + (itemIndex + 3)]]);
                    // Entries of type 4 are toggles; the label gets a suffix chosen by the item's
                    // byte in dataBytes.
                    if (flags2[itemIndex + 158] == 4)
                    {
                        buffer.append(" : ");
                        buffer.append(dataBytes[labelId] != 0 ? strings[10] : strings[11]);
                    }
                    int textW = measureText(0, buffer.toString());
                    if (textW > maxWidth)
                    {
                        maxWidth = textW;
                    }
                }
                indexU = savedU;
                packetCount = maxWidth + 2 + 5;
                // The box is at least 106 pixels wide. Its edges are centred on x 64, so with 106
                // they run from 11 to 117.
                if (packetCount < 50 + 56)
                {
                    packetCount = 50 + 56;
                }
                gaugeMax = 64 - (packetCount >> 1) << 11;
                gaugeB = 64 + (packetCount >> 1) << 11;
                gaugeA = getTopPadding() << 11;
                // 198<<10 is 99 pixels in 11-bit fixed point.
                gaugeC = 198 << 10;
                packetSize = topY + (getFontHeight(0) >> 1) << 11;
            }
            else
            {
                packetCount = 0 + 2 + 5;
                if (packetCount < 50 + 56)
                {
                    packetCount = 50 + 56;
                }
                gaugeMax = 64 - (packetCount >> 1) << 11;
                gaugeB = 64 + (packetCount >> 1) << 11;
                gaugeA = getTopPadding() << 11;
                gaugeC = 198 << 10;
                packetSize = topY + (getFontHeight(0) >> 1) << 11;
            }
        }
        else
        {
            packetSize = boxY + (bannerHeight + 1 >> 1) << 11;
            if (sceneMode == 2)
            {
                gaugeMax = 8 << 11;
                gaugeB = 120 << 11;
                if (hasPrevious != 0)
                {
                    // When a previous box exists, top and bottom both close to their midpoint.
                    gaugeC = gaugeA + gaugeC >> 1;
                    gaugeA = gaugeC;
                }
                else
                {
                    gaugeA = getTopPadding() << 11;
                    gaugeC = 198 << 10;
                }
                packetSize = 64 << 10;
            }
            else
            {
                gaugeMax = 8 << 11;
                gaugeB = 120 << 11;
                gaugeA = boxY << 11;
                gaugeC = boxY + bannerHeight << 11;
            }
        }
        int selected = dialogOpen && delayTicks >= 0 ? menuStack[delayTicks] : 0;
        if (selected == 0)
        {
            if (leftAlpha < 4096)
            {
                // The two fades cross over at 10 units per frameDelta, each clamped to the range 0
                // to 4096.
                leftAlpha += 10 * frameDelta;
                if (leftAlpha > 4096)
                {
                    leftAlpha = 4096;
                }
            }
            if (packetFlags > 0)
            {
                packetFlags -= 10 * frameDelta;
                if (packetFlags < 0)
                {
                    packetFlags = 0;
                }
            }
        }
        else
        {
            if (packetFlags < 4096)
            {
                packetFlags += 10 * frameDelta;
                if (packetFlags > 4096)
                {
                    packetFlags = 4096;
                }
            }
            if (leftAlpha > 0)
            {
                leftAlpha -= 10 * frameDelta;
                if (leftAlpha < 0)
                {
                    leftAlpha = 0;
                }
            }
        }

        // Ease each edge towards its target (values are fixed point, 11 fraction bits)
        int deltaX = (gaugeMax - animX) * 30 * frameDelta;
        animX += deltaX >> 11;
        int moveSignX = deltaX != 0 ? (deltaX > 0 ? 1 : -1) : 0;
        int targetSignX = gaugeMax - animX != 0 ? (gaugeMax - animX > 0 ? 1 : -1) : 0;
        if (moveSignX != targetSignX)
        {
            animX = gaugeMax;
            deltaX = 0;
        }

        int deltaY = (gaugeA - animY) * 30 * frameDelta;
        animY += deltaY >> 11;
        int moveSignY = deltaY != 0 ? (deltaY > 0 ? 1 : -1) : 0;
        int targetSignY = gaugeA - animY != 0 ? (gaugeA - animY > 0 ? 1 : -1) : 0;
        if (moveSignY != targetSignY)
        {
            animY = gaugeA;
            deltaY = 0;
        }

        int deltaW = (gaugeB - animW) * 30 * frameDelta;
        animW += deltaW >> 11;
        int moveSignW = deltaW != 0 ? (deltaW > 0 ? 1 : -1) : 0;
        int targetSignW = gaugeB - animW != 0 ? (gaugeB - animW > 0 ? 1 : -1) : 0;
        if (moveSignW != targetSignW)
        {
            animW = gaugeB;
            deltaW = 0;
        }

        int deltaH = (gaugeC - animH) * 30 * frameDelta;
        animH += deltaH >> 11;
        int moveSignH = deltaH != 0 ? (deltaH > 0 ? 1 : -1) : 0;
        int targetSignH = gaugeC - animH != 0 ? (gaugeC - animH > 0 ? 1 : -1) : 0;
        if (moveSignH != targetSignH)
        {
            animH = gaugeC;
            deltaH = 0;
        }

        // While any edge is still moving more than 2 pixels per step, lastStep counts down and
        // wraps around in steps of 33.
        if (hasList && (abs(deltaX >> 10) > 2 || abs(deltaW >> 10) > 2 || abs(deltaY >> 10) > 2 || abs(deltaH >> 10) > 2))
        {
            if ((lastStep -= frameDelta) < 0)
            {
                do
                {
                    lastStep += 33;
                }
                while (lastStep < 0);
            }
        }

        int deltaDY = (packetSize - dialogY) * 30 * frameDelta;
        dialogY += deltaDY >> 11;
        int moveSignDY = deltaDY != 0 ? (deltaDY > 0 ? 1 : -1) : 0;
        int targetSignDY = packetSize - dialogY != 0 ? (packetSize - dialogY > 0 ? 1 : -1) : 0;
        // dialogY also snaps to its target once it is within half a pixel (1<<10).
        if (moveSignDY != targetSignDY || abs(packetSize - dialogY) < 1 << 10)
        {
            dialogY = packetSize;
        }
    }

    private static void drawMessage()
    {
        if (messagePending)
        {
            messagePending = false;
            String title = strings[22];
            // Between 0 and 2 characters are trimmed from the end of the title, cycling as
            // dotPhase advances. This assumes the title is at least 2 characters long.
            int numDots = 2 - (dotPhase % 3);
            String shown = strings[22].substring(0, strings[22].length() - numDots);
            if (hasMessage)
            {
                drawBackground();

                if (hasMarkers)
                {
                    gfx.setColor(0xFFFFFF);
                    drawText(0, shown, 4, 128 - 4, Graphics.LEFT | Graphics.BOTTOM);
                    return;
                }

                String dots = "";
                // Draws from 1 to 8 dots, following the low 3 bits of dotPhase.
                for (int dotIndex = 0; dotIndex <= (dotPhase & 7); dotIndex++)
                {
                    dots += '.';
                }

                gfx.setColor(0xFFFFFF);
                drawText(0, dots, 128 >> 1, 128 >> 1, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            int titleW = measureText(0, title);
            int titleH = getFontHeight(0);
            // The box is at least 64 by 8 pixels and grows to fit the title.
            int boxW = 50 + 14;
            int boxH = 4 + 4;
            if (boxW < titleW)
            {
                boxW = titleW;
            }
            if (boxH < titleH)
            {
                boxH = titleH;
            }
            drawFrame((128 >> 1) - (boxW >> 1), (128 >> 1) - (boxH >> 1), boxW, boxH);
            gfx.setColor(0xFFFFFF);
            // The text is centred using the full title's width, so the trimmed text keeps a fixed
            // left edge while its dots change.
            drawText(0, shown, (128 >> 1) - (measureText(0, title) >> 1), (128 >> 1) - (titleH >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }
}
