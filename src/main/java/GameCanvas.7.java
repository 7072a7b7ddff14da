import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 主游戏画布类
public final class GameCanvas extends FullCanvas implements Runnable {

    private static short[][] levelData;
    private static short[][] frameCache = new short[103][];
    // 文本与标签
    private static Font bodyFont = Font.getFont(64, 0, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int clipW;
    private static int currentTime;
    private static int elapsedTime;
    private static int frameDelta;
    private static int idleTime;
    private static int averageFrameTime;
    private static int startTime;
    private static int[] flagTable;
    private static boolean hasMarkers;
    private static int anchorLine;
    private static long lastRecordTime = 0L;
    private static String[] strings = new String[128];
    private static boolean[] flags = new boolean[80];
    private static boolean flagX;
    private static Graphics graphics;
    private static ByteArrayOutputStream outBuffer;
    private static ByteArrayInputStream inBuffer;
    private static DataInputStream dataIn2;
    private static boolean autoFire;
    private static MainMidlet gameMidlet;
    public static Thread gameThread;
    private static int[] menuStack = new int[5];
    private static int[] itemCounts = new int[9];
    private static int countdown;
    private static int itemX;
    private static int cursor;
    private static int inputLatch;
    private static int indexM;
    private static int indexN;
    private static short[] lineBreaks = new short[250];
    private static int runCount;
    private static int fragmentCount;
    private static int columnCount;
    private static int cameraX2;
    private static int indexV;
    private static int anchorY;
    private static byte[] audioData;
    private static int levelAl;
    private static short[] easeTable;
    private static boolean boxed;
    private static int bossHealth;
    private static int bossX;
    private static short[] bonusTable;
    private static String hintText;
    private static Node[] floatingTexts;
    private static int activeChannel;
    private static boolean busy;
    private static String bannerText;
    private static boolean bannerActive;
    private static boolean bannerWaiting;
    private static boolean bannerAutoHide;
    private static int bannerTimer;
    private static boolean bannerQueued;
    private static String fileName;
    private static int comboCount;
    private static int multiplier;
    private static int chainCount;
    private static boolean dirty;
    private static int actorCount;
    private static GameState[] actors;
    private static int activeMask;
    private static int buttonFocus;
    private static int[] buttonPositions;
    private static int buttonSelected;
    private static Menu frameRect;
    private static Menu footer;
    private static Menu header;
    private static Cursor cursor2;
    private static int dirChannel;
    private static int hudRow1;
    private static int hudRow2;
    private static boolean actionHeldA;
    private static boolean actionHeldB;
    private static int[] menuItemIds;
    private static int[] menuItemCosts;
    private static int compactHeight;
    private static int menuLabel1Width;
    private static int inventorySelected;
    private static int[] inventoryIds;
    private static int[] inventoryCounts;
    private static int choiceIndex;
    private static int choiceX;
    private static int[] equipStats;
    private static int choiceY;
    private static int[] savedSelection;
    private static int[] accel;
    private static Cursor activeSprite;
    private static Quest[] quests;
    private static int[] baseX2;
    private static int[] baseY2;
    private static int activeIndex;
    private static int pageCount;
    private static boolean hasTarget;
    private static Cursor cursorRight;
    private static int listIndex;
    private static Item[] items;
    private static int achievementCount;
    private static boolean firstFrame;
    private static int elapsedTotal;
    private static boolean gameActive;
    private static boolean clampFirstStep;
    private static boolean resultShown;
    private static int mailCount;
    private static int mailIndex;
    private static boolean dirty2;
    private static boolean hasEnded;
    private static boolean canInteract;
    private static int bonusValue;
    private static int[] chatX;
    private static int[] chatY;
    private static int[] chatColors;
    private static boolean chatVisible;
    private static int chatCursor;
    private static int baseX;
    private static int baseY;
    private static int leftLabelRow;
    private static int rightLabelRow;
    private static int centerLabelRow;
    private static int cursorA;
    private static int cursorB;
    private static boolean isHighlighted;
    private static boolean confirmQuit;
    private static int[] levelLengths;
    private static int scoreShown;
    private static int musicVolume;
    private static int musicTrack;
    private static int delayMs;
    private static int comboTimer2;
    private static boolean actionLatchA;
    private static int actionTimerA;
    private static boolean actionLatchB;
    private static int actionTimerB;
    private static Cursor currentScene;
    private static int lightLevel;
    private static int lightTimer;
    private static boolean helpVisible;
    private static int[] inputQueue;
    private static int[] scriptCopy;
    private static boolean fading;
    private static boolean compactMode;
    private static boolean hasMessage;

    private static boolean selectNextUnit(boolean wrap) {
        int start = activeIndex;
        int pos = start;
        for (int step = 0; step < achievementCount; step++) {
            // The search steps backward from the current slot and wraps to the end. It returns on
            // the first slot whose item is not returning, so a full circle ends back at the start
            // slot. wrap is not used.
            pos--;
            if (pos < 0) {
                pos = achievementCount - 1;
            }
            for (int j = 0; j < achievementCount; j++) {
                // Slots are matched through items[].position rather than array order, since
                // shuffles reassign positions.
                if (items[j].position == pos && !items[j].returning) {
                    activeIndex = pos;
                    return true;
                }
            }
        }
        return false;
    }

    private static int findActiveUnit() {
        for (int i = 0; i < achievementCount; i++) {
            if (items[i].position == activeIndex && !items[i].returning) {
                return i;
            }
        }
        return -1;
    }

    private static void paintScene() {
        for (int x = 0; x < 128; x += 64) {
            drawSprite(24, x, footer.y + listIndex, 20, 0);
        }
        // 47 is taken here as the drawn strip height. Any screen left below the strip on the
        // 128-pixel display is filled with solid colour.
        int extra = footer.y + listIndex + 47;
        if (extra < 128) {
            graphics.setColor(10273);
            graphics.fillRect(0, extra, 128, 128 - extra);
        }
        for (int i = 0; i < achievementCount; i++) {
            // Each unit starts its slide 512 progress ticks after the previous one; doubling
            // progress makes each slide last 2048 ticks. The value is clamped to 0..4096 before
            // indexing the ease table.
            int prog = (activeSprite.progress << 1) - (i << 9);
            if (prog > 4096) {
                prog = 4096;
            }
            if (prog < 0) {
                prog = 0;
            }
            // prog << 7 >> 12 maps 0..4096 to table index 0..128. Example: prog 2048 gives index
            // 64.
            int eased = easeTable[prog << 7 >> 12];
            // Odd units slide in from the right and even ones from the left, by up to 128 pixels
            // as ease goes from 0 to 256.
            int side = (i & 1) != 0 ? 128 : -128;
            drawSprite(26, baseX2[i] + (side * (256 - eased) >> 8), baseY2[i] + listIndex, 3, 0);
        }
        if (hasTarget) {
            int target = findActiveUnit();
            if (target == -1 || activeSprite.state != 1) {
                return;
            }
            // pageCount holds x in 20.12 fixed point, so >> 12 gives the pixel column.
            int xDraw = pageCount >> 12;
            int yDraw = baseY2[activeIndex] + (bossX >> 1) + listIndex;
            drawSprite(102, xDraw, yDraw, 17, 0);
        }
    }

    private static void layoutScene() {
        if (boxed) {
            footer.y = header.y + header.h;
        } else {
            footer.y = 55;
        }
        footer.x = 0;
        footer.w = 128;
        footer.h = 128 - footer.y;
        int rowY = footer.y + 12;
        int spacing = bossHealth + 1;
        // Units are centred on x = 64. Example: 3 units with spacing 20 start at 64 - 20 = 44,
        // giving 44, 64, 84.
        int startX = 64 - (spacing * (achievementCount - 1) >> 1);
        for (int i = 0; i < achievementCount; i++) {
            baseX2[i] = startX;
            baseY2[i] = rowY;
            startX += spacing;
        }
    }

    private static void resetShadow(int idx) {
        quests[idx].drawX = 64;
        quests[idx].drawY = 0;
    }

    private static void shuffleUnits(boolean animate) {
        int perm = randomPermutation(achievementCount);
        int packed = 0;
        int used = 0;
        int pos = 0;
        int i;
        int bestIdx;
        // The pass runs achievementCount - choiceX times, once per item not marked returning. Each
        // pass takes the unused non-returning item with the smallest 3-bit key from perm, giving
        // it the next slot.
        for (i = 0; i < achievementCount - choiceX; i++) {
            // 8 is above any 3-bit key, so the first candidate always wins. If no candidate is
            // left, bestIdx stays -1 and 1 << -1 sets bit 31 instead of failing.
            int best = 8;
            bestIdx = -1;
            for (int j = 0; j < achievementCount; j++) {
                if (!items[j].returning && (used & 1 << j) == 0) {
                    int v = perm >> j * 3 & 7;
                    if (v < best) {
                        best = v;
                        bestIdx = j;
                    }
                }
            }
            used |= 1 << bestIdx;
            // Item bestIdx gets slot pos, stored in its own 3-bit field. This matches the per-item
            // layout applyPermutation reads.
            packed |= (pos & 7) << bestIdx * 3;
            pos++;
        }
        // Items marked returning get the last choiceX slots, after all others. This assumes
        // choiceX equals the number of returning items among the first achievementCount.
        for (i = 0; i < choiceX; i++) {
            int best = 8;
            bestIdx = -1;
            for (int j = 0; j < achievementCount; j++) {
                if (items[j].returning && (used & 1 << j) == 0) {
                    int v = perm >> j * 3 & 7;
                    if (v < best) {
                        best = v;
                        bestIdx = j;
                    }
                }
            }
            used |= 1 << bestIdx;
            packed |= (pos & 7) << bestIdx * 3;
            pos++;
        }
        applyPermutation(packed, animate);
    }

    // 生成随机排列，每项占 3 位；没有已返回单位时不接受原顺序
    private static int randomPermutation(int n) {
        while (true) {
            int used = 0;
            int packed = 0;
            for (int j = 0; j < n; j++) {
                int remaining = n - j;
                // r counts down over the bits still unused, so the pick is always a free slot. For
                // n == 0 the loop body never runs and the result is 0.
                int r = nextRandom() % remaining;
                for (int bit = 0; bit < n; bit++) {
                    if ((used & 1 << bit) == 0) {
                        if (r == 0) {
                            used |= 1 << bit;
                            // Each pick is shifted in from the low end, so the first slot chosen
                            // ends up in the highest 3-bit field and the last in bits 0-2. With n
                            // up to 5 the result uses at most 15 bits.
                            packed = packed << 3 | bit & 7;
                            break;
                        }
                        r--;
                    }
                }
            }
            // With choiceX nonzero the permutation is accepted as is. Only when it is zero is the
            // identity order rejected and drawn again.
            if (choiceX != 0) {
                return packed;
            }
            // This checks whether field i holds value i for every i, i.e. the identity order. For
            // n == 1 that is the only possible result, so with choiceX == 0 this loop never ends.
            boolean allSame = true;
            int tmp = packed;
            for (int i = 0; i < n; i++) {
                if ((tmp & 7) != i) {
                    allSame = false;
                    break;
                }
                tmp >>= 3;
            }
            if (!allSame) {
                return packed;
            }
        }
    }

    private static void applyPermutation(int packed, boolean animate) {
        for (int i = 0; i < achievementCount; i++) {
            // This reads the low 3 bits first, so item 0 takes field 0. packPermutation builds the
            // same layout, so one's output can feed the other.
            int destPos = packed & 7;
            packed >>= 3;
            if (animate) {
                int from = items[i].position;
                // The destination slot starts its move from the item's old slot's draw position.
                // moveTime 65536 then counts down in updateRound, easing posX/posY back to
                // baseX2/baseY2.
                quests[destPos].fromX = quests[from].drawX;
                quests[destPos].fromY = quests[from].drawY;
                quests[destPos].posX = quests[from].drawX;
                quests[destPos].posY = quests[from].drawY;
                quests[destPos].moveTime = 65536;
            }
            items[i].position = destPos;
        }
    }

    private static int packPermutation() {
        int packed = 0;
        // The loop walks from the last item down, so item 0 ends in bits 0-2. Example: positions
        // {2,0,1} pack to 1<<6 | 0<<3 | 2 = 66.
        for (int i = achievementCount - 1; i >= 0; i--) {
            packed = packed << 3 | items[i].position & 7;
        }
        return packed;
    }

    private static void updateIdle() {
        for (int i = 0; i < 5; i++) {
            if (items[i].active && items[i].returning) {
                // This inner check repeats the outer condition, so it never skips. Each active
                // returning item draws 16 random values to keep the generator sequence advancing.
                if (!items[i].active) {
                    continue;
                }
                for (int j = 0; j < 8; j++) {
                    nextRandom();
                    nextRandom();
                }
            }
        }
    }

    private static void startRound(int mode, boolean restart) {
        busy = false;
        hasMessage = false;
        fading = false;
        compactMode = false;
        clampFirstStep = true;
        resultShown = false;
        helpVisible = false;
        levelAl = mode;
        mailIndex = 0;
        comboTimer2 = 0;
        scoreShown = 0;
        if (mode == 0) {
            chatVisible = true;
            bonusValue = 0;
        }
        dirty2 = false;
        hasEnded = false;
        bannerText = null;
        bannerTimer = 0;
        bannerActive = false;
        bannerWaiting = false;
        bannerAutoHide = false;
        bannerQueued = false;
        fileName = null;
        comboCount = 1;
        multiplier = 1;
        chainCount = 0;
        dirty = false;
        applyMode(32);
        chatColors = new int[5];
        chatX = new int[5];
        chatY = new int[5];
        for (int i = 0; i < 5; i++) {
            chatColors[i] = 0;
            chatX[i] = 0;
            chatY[i] = 0;
        }
        levelLengths = new int[6];
        // Only the first six defaults are copied, filling indices 0..5.
        int[] defaults = {0, 0, 6, 6, 6, 4, 3, 3, 2};
        for (int i = 0; i <= 5; i++) {
            levelLengths[i] = defaults[i];
        }
        actors = new GameState[20];
        for (int i = 0; i < 20; i++) {
            actors[i] = new GameState();
            actors[i].inUse = false;
            actors[i].locked = false;
            actors[i].shown = false;
            actors[i].highlighted = false;
            actors[i].flipped = false;
            actors[i].linkA = -1;
            actors[i].linkB = -1;
            actors[i].layer = 0;
        }
        buttonPositions = new int[20];
        actorCount = 0;
        buttonSelected = -1;
        // This sets the low 20 bits, one per actor slot.
        activeMask = 1048575;
        buttonFocus = 0;
        setActorVisible(chatCursor = createActor(2), true);
        setActorText(chatCursor, strings[59]);
        setActorPaused(chatCursor, true);
        setActorVisible(baseX = createActor(2), true);
        setActorText(baseX, strings[58]);
        setActorPaused(baseX, true);
        initHud();
        inventoryIds = new int[5];
        inventoryCounts = new int[5];
        choiceIndex = createActor(4);
        equipStats = new int[5];
        savedSelection = new int[5];
        accel = new int[5];
        for (int i = 0; i < 5; i++) {
            accel[i] = 0;
        }
        setActorVisible(choiceIndex, true);
        resetTimer(activeSprite);
        initMenu();
        items = new Item[5];
        for (int i = 0; i < 5; i++) {
            items[i] = new Item();
            items[i].active = false;
            items[i].returning = false;
            items[i].actorId = -1;
        }
        for (int i = 0; i < 5; i++) {
            items[i].actorId = createActor(1);
            setActorVisible(items[i].actorId, false);
            setActorPaused(items[i].actorId, false);
        }
        quests = new Quest[5];
        for (int i = 0; i < 5; i++) {
            quests[i] = new Quest();
            quests[i].moveTime = 0;
        }
        baseX2 = new int[5];
        baseY2 = new int[5];
        activeIndex = 0;
        pageCount = 0;
        hasTarget = true;
        hudRow1 = createActor(0);
        hudRow2 = createActor(0);
        setActorVisible(hudRow1, true);
        setActorVisible(hudRow2, true);
        setActorPaused(hudRow1, false);
        setActorPaused(hudRow2, false);
        int offset1 = 0;
        if (levelAl != 0) {
            offset1 = 1;
        }
        setActorFrame(hudRow1, 3 - offset1);
        int offset2 = 0;
        if (levelAl != 0) {
            offset2 = 1;
        }
        setActorFrame(hudRow2, 1 - offset2);
        setActorVisible(dirChannel = createActor(4), true);
        menuItemIds = new int[5];
        menuItemCosts = new int[5];
        compactHeight = -1;
        menuLabel1Width = 0;
        // menuLabel1Width becomes the widest single localized character of hintText plus 2. An
        // empty hint leaves it at 0.
        inventorySelected = getFontHeight(0) + 2;
        // 取提示文字中最宽字符的宽度
        for (int i = 0; i < hintText.length(); i++) {
            int width = measureText(0, localize(hintText.substring(i, i + 1))) + 2;
            if (width > menuLabel1Width) {
                menuLabel1Width = width;
            }
        }
        floatingTexts = new Node[8];
        for (int i = 0; i < 8; i++) {
            floatingTexts[i] = new Node();
            floatingTexts[i].visible = false;
        }
        activeChannel = -1;
        isHighlighted = false;
        confirmQuit = false;
        activeIndex = 0;
        // The cursor starts at slot 0's x in 12-bit fixed point. This must follow layout of
        // baseX2, since the array is freshly zeroed just above.
        pageCount = baseX2[0] << 12;
        mailCount = 0;
        scoreShown = 0;
        musicVolume = 0;
        musicTrack = 1;
        elapsedTotal = 0;
        prepareRound(restart);
        inputQueue = new int[64];
        scriptCopy = new int[64];
        initInput();
        canInteract = true;
        gameActive = true;
        layoutHud();
        resetTimer(cursorRight);
        resetTimer(activeSprite);
        resetTimer(cursor2);
        pushInput(4);
        // A restart skips input 28; the order of the pushed inputs is the order in which they are
        // queued.
        if (!restart) {
            pushInput(28);
        }
        pushInput(12);
        pushInput(20);
        pushInput(5);
        resetTimer(currentScene);
        delayMs = 1450;
        firstFrame = true;
    }

    private static void endRound() {
        gameActive = false;
        // endRound drops every per-round array. Any update or paint after this and before the next
        // startRound would dereference null.
        releaseSprites();
        inputQueue = null;
        releaseMenus();
        releaseTexts();
        for (int i = 0; i < 8; i++) {
            floatingTexts[i] = null;
        }
        floatingTexts = null;
        menuItemCosts = null;
        menuItemIds = null;
        dirChannel = -1;
        for (int i = 0; i < 5; i++) {
            quests[i] = null;
        }
        quests = null;
        baseY2 = null;
        baseX2 = null;
        choiceIndex = -1;
        accel = null;
        savedSelection = null;
        equipStats = null;
        inventoryCounts = null;
        inventoryIds = null;
        for (int i = 0; i < 5; i++) {
            items[i] = null;
        }
        items = null;
        buttonPositions = null;
        for (int i = 0; i < 20; i++) {
            actors[i] = null;
        }
        actors = null;
        levelLengths = null;
        chatY = null;
        chatX = null;
        chatColors = null;
    }

    private static boolean updateRound() {
        int delta = frameDelta;
        elapsedTotal += delta;
        // The first update after startRound uses delta 1, so a long load time does not jump
        // animations. elapsedTotal still adds the real delta.
        if (clampFirstStep) {
            clampFirstStep = false;
            delta = 1;
        }
        if (firstFrame) {
            firstFrame = false;
        }
        // 分数逐步滚动到目标值
        if (scoreShown != mailCount) {
            musicVolume -= delta;
            while (musicVolume < 0 && scoreShown != mailCount) {
                musicVolume += 100;
                // The displayed score rises by 100, then 10, then 1 as the gap narrows, one step
                // per 100 ms of accumulated delta. The loop stops once the two values are equal.
                if (mailCount - scoreShown >= 100) {
                    scoreShown += 100;
                } else if (mailCount - scoreShown >= 10) {
                    scoreShown += 10;
                } else if (scoreShown < mailCount) {
                    scoreShown++;
                } else {
                    scoreShown = mailCount;
                }
                if (cursorRight.state == 1) {
                    getFontHeight(0);
                    playTick();
                }
            }
        }
        if (currentScene.state == 1 && cursorA > 0 && (cursorB -= delta) < 0) {
            while (cursorB < 0) {
                cursorB += 100;
                playTick();
                cursorA--;
            }
        }
        for (int i = 0; i < 20; i++) {
            if (actors[i].inUse && actors[i].shown && actors[i].mode == 1) {
                if (actors[i].highlighted) {
                    if (actors[i].glow < 4096) {
                        // Glow moves toward 4096 or 0 by delta*100/4096 of the remaining gap. This
                        // can overshoot once delta exceeds about 41 ms, so the result is clamped.
                        actors[i].glow += (4096 - actors[i].glow) * delta * 100 >> 12;
                        if (actors[i].glow > 4096) {
                            actors[i].glow = 4096;
                        }
                    }
                } else if (actors[i].glow > 0) {
                    actors[i].glow += -actors[i].glow * delta * 100 >> 12;
                    if (actors[i].glow < 0) {
                        actors[i].glow = 0;
                    }
                }
                actors[i].idleTimer -= delta;
                if (actors[i].idleTimer < 0) {
                    // The idle timer is re-armed to 3 to about 23 seconds. This assumes nextRandom
                    // is non-negative, since a negative remainder would shorten it.
                    actors[i].idleTimer = 3000 + nextRandom() % 20000;
                }
            }
        }
        advanceTimer(cursorRight, delta);
        short ease = easeTable[cursorRight.progress << 7 >> 12];
        listIndex = footer.h * (256 - ease) >> 8;
        for (int i = 0; i < 5; i++) {
            if (quests[i].moveTime > 0) {
                // 260 per ms makes the 65536 span take about 252 ms. Clamping at 0 keeps moveTime
                // >> 9 within 0..128 for the ease table index.
                quests[i].moveTime -= delta * 260;
                if (quests[i].moveTime < 0) {
                    quests[i].moveTime = 0;
                }
                // t runs from 256 at the start of a move to 0 at the end, blending from fromX/Y
                // back to the slot's base position.
                int t = 256 - easeTable[128 - (quests[i].moveTime >> 9)];
                quests[i].posX = baseX2[i] * (256 - t) + quests[i].fromX * t >> 8;
                quests[i].posY = baseY2[i] * (256 - t) + quests[i].fromY * t >> 8;
            } else {
                quests[i].posX = baseX2[i];
                quests[i].posY = baseY2[i];
            }
            quests[i].drawX = quests[i].posX;
            quests[i].drawY = quests[i].posY;
        }
        for (int i = 0; i < achievementCount; i++) {
            if (items[i].position == activeIndex) {
                if (!items[i].returning) {
                    setActorHighlighted(items[i].actorId, true);
                } else {
                    setActorHighlighted(items[i].actorId, false);
                }
            } else {
                setActorHighlighted(items[i].actorId, false);
            }
        }
        // 光标平滑移向当前位置，越过目标时直接对齐
        int targetX = baseX2[activeIndex] << 12;
        int diff = targetX - pageCount;
        // The cursor closes 5/256 of the gap per ms. If the sign of the gap flips or hits zero, it
        // overshot, so it is snapped to the target; this also ends the approach.
        pageCount += diff * delta * 5 >> 8;
        int before = 0;
        if (diff != 0) {
            before = diff > 0 ? 1 : -1;
        }
        int after = 0;
        if (targetX - pageCount != 0) {
            after = targetX - pageCount > 0 ? 1 : -1;
        }
        if (before != after) {
            pageCount = targetX;
        }
        advanceTimer(activeSprite, delta);
        updateActors(delta);
        int[] order = {0, 2, 1, 6, 4, 5, 3, 7};
        for (int i = 0; i < 5; i++) {
            // order staggers which of the five items slides in first. Only the first five entries
            // are used.
            int prog = (activeSprite.progress << 1) - (order[i] << 9);
            if (prog > 4096) {
                prog = 4096;
            }
            if (prog < 0) {
                prog = 0;
            }
            int slide = 128 * (256 - easeTable[prog << 7 >> 12]) >> 8;
            setActorOffsetY(items[i].actorId, -slide);
            if (items[i].active) {
                if (items[i].returning) {
                    // transition 65536 means fully at the inventory slot and 0 means at its board
                    // slot. The actor flips exactly once when either end is reached.
                    if (items[i].transition < 65536) {
                        items[i].transition += delta * 260;
                        if (items[i].transition >= 65536) {
                            toggleActor(items[i].actorId);
                            items[i].transition = 65536;
                        }
                    }
                } else if (items[i].transition > 0) {
                    items[i].transition -= delta * 260;
                    if (items[i].transition <= 0) {
                        toggleActor(items[i].actorId);
                        items[i].transition = 0;
                    }
                }
                short t = easeTable[items[i].transition >> 9];
                // x and y are blends scaled by 256, so >> 8 below turns them back into pixels.
                int x = quests[items[i].position].posX * (256 - t) + inventoryIds[items[i].slot] * t;
                int y = quests[items[i].position].posY * (256 - t) + inventoryCounts[items[i].slot] * t;
                moveActor(items[i].actorId, x >> 8, y >> 8);
            }
        }
        boolean spriteShown = activeSprite.state == 1;
        setActorVisible(rightLabelRow, spriteShown && choiceY > 0 && choiceX == 0);
        setActorVisible(leftLabelRow, spriteShown && choiceX > 0);
        setActorVisible(centerLabelRow, spriteShown && choiceX > 0);
        advanceTimer(currentScene, delta);
        lightTimer = footer.h * (256 - easeTable[currentScene.progress << 7 >> 12]) >> 8;
        lightLevel = footer.h * (256 - easeTable[cursorRight.progress << 7 >> 12]) >> 8;
        setActorOffsetY(baseY, lightTimer);
        setActorOffsetY(chatCursor, lightTimer);
        setActorOffsetY(baseX, lightTimer);
        setActorOffsetY(rightLabelRow, lightLevel);
        setActorOffsetY(leftLabelRow, lightLevel);
        setActorOffsetY(centerLabelRow, lightLevel);
        updateEffects(delta);
        if (bannerAutoHide) {
            actionLatchB = false;
            actionLatchA = false;
        }
        // Once the timer runs out, mode 0 fires the action and clears the latch. Other modes only
        // set the held flag and leave the latch armed.
        if (actionLatchB) {
            if (actionTimerB > 0) {
                actionTimerB -= delta;
            } else if (levelAl == 0) {
                triggerActionB();
                actionLatchB = false;
            } else {
                actionHeldB = true;
            }
        }
        if (actionLatchA) {
            if (actionTimerA > 0) {
                actionTimerA -= delta;
            } else if (levelAl == 0) {
                triggerActionA();
                actionLatchA = false;
            } else {
                actionHeldA = true;
            }
        }
        // 浮动文字：一次只让一条上升，停留后继续上移至消失
        for (int i = 0; i < 8; i++) {
            if (floatingTexts[i].visible) {
                if (floatingTexts[i].y >= 65536) {
                    floatingTexts[i].visible = false;
                } else {
                    // Only one text may rise to the midpoint at a time; activeChannel claims it.
                    // At 32768 the text holds for hold ms, then releases the channel and keeps
                    // rising to 65536, where it is hidden.
                    if ((activeChannel == i || activeChannel == -1) && floatingTexts[i].y < 32768) {
                        if (activeChannel == -1) {
                            activeChannel = i;
                        }
                        floatingTexts[i].y += delta * 65;
                    }
                    if (floatingTexts[i].y >= 32768) {
                        if (floatingTexts[i].hold > 0) {
                            floatingTexts[i].y = 32768;
                            floatingTexts[i].hold -= delta;
                        } else {
                            if (activeChannel == i) {
                                activeChannel = -1;
                            }
                            floatingTexts[i].y += delta * 65;
                            if (floatingTexts[i].y > 65536) {
                                floatingTexts[i].y = 65536;
                            }
                        }
                    }
                }
            }
        }
        if (!processInput(delta, false)) {
            return false;
        }
        // While dirty2 is set the script is not advanced. True is returned only when the round has
        // also ended.
        if (dirty2) {
            if (hasEnded) {
                return true;
            }
            return false;
        }
        updateScript(delta);
        return false;
    }
}
