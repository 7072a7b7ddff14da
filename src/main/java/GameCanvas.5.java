import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static short[][] frames;
    private static boolean dataLoaded = false;
    private static short[][] frameCache = new short[103][];
    private static Font normalFont = Font.getFont(64, 1, 0);
    private static Font bigFont = Font.getFont(64, 0, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Graphics cachedGraphics = null;
    private static int cacheId;
    private static int clipW;
    private static int currentTime;
    private static int elapsedTime;
    private static int frameDelta;
    private static byte[] dataBuffer;
    private static int[] flagTable;
    private static boolean active;
    private static boolean running = true;
    private static long lastRecordTime = 0;
    private static String[] strings = new String[128];
    private static boolean compact;
    private static Graphics graphics;
    private static boolean ready = false;
    private static ByteArrayOutputStream outBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream inBuffer;
    private static DataInputStream dataIn2;
    private static MainMidlet gameMidlet;
    public static Thread gameThread;
    private static int cursorIndex;
    private static int enemyCount;
    private static int enemyX;
    private static int enemyY;
    private static int cursorX;
    private static int bulletCount;
    private static int bulletX;
    private static short[] lineBreaks = new short[250];
    private static int bannerWidth;
    private static int bannerHeight;
    private static int level;
    private static short[] easeTable;
    private static int bossHealth;
    private static int bossX;
    private static int bossTimer;
    private static int bossAttack;
    private static int bossScore;
    private static int bonusCount;
    private static int bonusTimer;
    private static int bonusX;
    private static Node[] floatingTexts;
    private static int sceneIndex;
    private static int activeChannel;
    private static Board[] saveSlots;
    private static boolean busy;
    private static int saveIndex;
    private static int month;
    private static int dayOfMonth;
    private static int year;
    private static int dayOfYear;
    private static int dayIndex;
    private static boolean leapYear;
    private static String bannerText;
    private static boolean bannerDone;
    private static boolean bannerActive;
    private static boolean bannerWaiting;
    private static boolean bannerAutoHide;
    private static Menu activeEffect;
    private static int bannerTimer;
    private static int bannerKind;
    private static boolean bannerFlagOn;
    private static int bannerTargetY;
    private static int bannerCenterX;
    private static int bannerCenterY;
    private static int bannerDestX;
    private static int bannerDestY;
    private static int bannerDestX2;
    private static int bannerDestY2;
    private static int bannerCurX;
    private static int bannerCurY;
    private static int anchorX2;
    private static int anchorY2;
    private static int bannerAnchorY;
    private static boolean bannerQueued;
    private static Menu nextEffect;
    private static String fileName;
    private static int comboCount;
    private static int multiplier;
    private static int chainCount;
    private static int queuedFlag;
    private static int loadProgress;
    private static int loadTotal;
    private static int loadStep;
    private static int menuRowY;
    private static int menuLabel1Width;
    private static int maxRetries;
    private static int errorCode;
    private static int errorLine;
    private static int menuLabel2Width;
    private static int menuLabel2X;
    private static String errorText;
    private static String labelB;
    private static boolean dirty;
    private static int actorCount;
    private static GameState[] actors;
    private static Cursor currentScene;

    private static void mergeRect(Menu le, Menu le1, Menu le2) {
        int right1 = le.x + le.w;
        int right2 = le1.x + le1.w;
        int bottom1 = le.y + le.h;
        int bottom2 = le1.y + le1.h;
        le2.x = le.x < le1.x ? le.x : le1.x;
        le2.y = le.y < le1.y ? le.y : le1.y;
        le2.w = (right1 > right2 ? right1 : right2) - le2.x;
        le2.h = (bottom1 > bottom2 ? bottom1 : bottom2) - le2.y;
    }

    private static void drawFrame(int x, int y, int w, int h) {
        setClip(0, 0, 128, 128);
        drawTiledArea(20, x, y, w, h);
        drawSprite(21, x, y, 40, 0);
        drawSprite(21, x + w, y, 36, 1);
        drawSprite(21, x + w, y + h, 20, 2);
        drawSprite(21, x, y + h, 24, 3);
        setClip(x, y - 4, w, h + 8);
        int right = x + w;
        int top = y;
        int bottom = y + h;
        // Top and bottom edge tiles repeat every 32 pixels, clipped to the frame width plus 4
        // pixels above and below for the edge thickness.
        for (int sx = x; sx <= right; sx += 32) {
            drawSprite(22, sx, y, 36, 0);
            drawSprite(22, sx, bottom, 20, 2);
        }
        // The clip widens 32 pixels on each side so the side tiles, drawn anchored outward, are
        // not cut off.
        setClip(x - 32, y, w + 64, h);
        for (; top <= bottom; top += 32) {
            drawSprite(22, right, top, 20, 1);
            drawSprite(22, x, top, 24, 3);
        }
        setClip(0, 0, 128, 128);
    }

    private static void drawTiledArea(int tileId, int x, int y, int w, int h) {
        saveClip();
        clipRect(x, y, w, h);
        int tileW = getImageWidth(tileId);
        int tileH = getImageHeight(tileId);
        // Rounds up so a partial tile covers the rest of the area; the clip set above trims the
        // overflow.
        int cols = (w + (tileW - 1)) / tileW;
        int rows = (h + (tileH - 1)) / tileH;
        for (int row = 0; row < rows; row++) {
            int px = x;
            for (int col = 0; col < cols; col++) {
                drawSprite(tileId, px, y, 20, 0);
                px += tileW;
            }
            y += tileH;
        }
        // Restores the clip from the rectangle kept in bossScore..bonusX, where saveClip is
        // expected to store it.
        setClip(bossScore, bonusCount, bonusTimer, bonusX);
    }

    private static void allocateBuffers() {
        sceneIndex = getFontHeight(1024);
    }

    private static int addFloatingText(String text, int x, int h) {
        // Eight pooled slots are available; -1 is returned when all are visible.
        for (int i = 0; i < 8; i++) {
            if (!floatingTexts[i].visible) {
                floatingTexts[i].visible = true;
                floatingTexts[i].label = text;
                floatingTexts[i].kind = -1;
                floatingTexts[i].y = 0;
                // The y field serves as the animation phase, advancing toward 0x10000; 500 is
                // stored in w.
                floatingTexts[i].w = 500;
                floatingTexts[i].h = h;
                floatingTexts[i].x = measureText(1024, text);
                // Remembers the first slot filled while no channel is active.
                if (activeChannel == -1) {
                    activeChannel = i;
                }
                return i;
            }
        }
        return -1;
    }

    private static void drawFloatingTexts() {
        graphics.setColor(0xFFFF60);
        for (int i = 0; i < 8; i++) {
            if (floatingTexts[i].visible) {
                // The high byte of the phase indexes the ease table; the sign flips at the halfway
                // point 0x8000, so the text slides in from one side and out the other.
                short step = easeTable[floatingTexts[i].y >> 8];
                int signed;
                if (floatingTexts[i].y < 0x8000) {
                    signed = 256 - step;
                } else {
                    signed = -(256 - step);
                }
                // Offsets from screen center by the eased fraction of half the travel width, then
                // subtracts half the text width to center the text.
                int sx = 64 + (signed * (128 + floatingTexts[i].x >> 1) >> 8) - (floatingTexts[i].x >> 1);
                if (floatingTexts[i].kind != -1) {
                    drawSprite(floatingTexts[i].kind, sx, floatingTexts[i].h, 6, 0);
                    sx += getImageWidth(floatingTexts[i].kind) << 1;
                }
                drawText(1024, floatingTexts[i].label, sx, floatingTexts[i].h - (sceneIndex >> 1), 20);
            }
        }
    }

    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord("gamedata")) != null) {
            try {
                inBuffer = new ByteArrayInputStream(data);
                // The first int is a format tag; when it does not match, the data is ignored and
                // every slot is cleared.
                if ((dataIn2 = new DataInputStream(inBuffer)).readInt() == 845465871) {
                    busy = dataIn2.readBoolean();
                    saveIndex = dataIn2.readInt();
                    // The loop runs once and reads only slot 0; its field order must match
                    // saveGame exactly.
                    for (int slot = 0; slot < 1; slot++) {
                        saveSlots[0].hasBorder = dataIn2.readBoolean();
                        if (saveSlots[0].hasBorder) {
                            saveSlots[0].wrap = dataIn2.readBoolean();
                            saveSlots[0].rows = dataIn2.readInt();
                            saveSlots[0].cols = dataIn2.readInt();
                            saveSlots[0].cellSize = dataIn2.readInt();
                            saveSlots[0].padding = dataIn2.readInt();
                            saveSlots[0].margin = dataIn2.readInt();
                            saveSlots[0].dirty = dataIn2.readBoolean();
                            saveSlots[0].cursorRow = dataIn2.readInt();
                            saveSlots[0].cursorCol = dataIn2.readInt();
                            saveSlots[0].selectedRow = dataIn2.readInt();
                            saveSlots[0].selectedCol = dataIn2.readInt();
                            saveSlots[0].active = dataIn2.readBoolean();
                            saveSlots[0].moveCount = dataIn2.readInt();
                            saveSlots[0].rowBase = dataIn2.readInt();
                            saveSlots[0].colBase = dataIn2.readInt();
                            for (int i = 0; i < 5; i++) {
                                saveSlots[0].rowCells[i] = dataIn2.readInt();
                            }
                            for (int i = 0; i < 5; i++) {
                                saveSlots[0].colCells[i] = dataIn2.readInt();
                                saveSlots[0].cellValues[i] = dataIn2.readInt();
                            }
                            saveSlots[0].cellCount = dataIn2.readInt();
                            saveSlots[0].markCount = dataIn2.readInt();
                            // Arrays are sized from the counts stored in the data, so a corrupt
                            // count throws and falls through to clearing the slots.
                            saveSlots[0].markValues = new int[saveSlots[0].markCount];
                            for (int i = 0; i < saveSlots[0].markCount; i++) {
                                saveSlots[0].markValues[i] = dataIn2.readInt();
                            }
                            saveSlots[0].tileCount = dataIn2.readInt();
                            saveSlots[0].tileIds = new int[saveSlots[0].tileCount];
                            for (int i = 0; i < saveSlots[0].tileCount; i++) {
                                saveSlots[0].tileIds[i] = dataIn2.readInt();
                            }
                        }
                    }
                    inBuffer = null;
                    dataIn2 = null;
                    return true;
                }
                inBuffer = null;
                dataIn2 = null;
            } catch (Exception ex) {
            }
            clearAllSlots();
            return false;
        }
        return false;
    }

    private static boolean saveGame(boolean flag) {
        try {
            outBuffer = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(outBuffer)).writeInt(845465871);
            dataOut.writeBoolean(flag);
            // The value written is level, while loadGame reads it back into saveIndex.
            dataOut.writeInt(level);
            for (int slot = 0; slot < 1; slot++) {
                dataOut.writeBoolean(saveSlots[0].hasBorder);
                if (saveSlots[0].hasBorder) {
                    dataOut.writeBoolean(saveSlots[0].wrap);
                    dataOut.writeInt(saveSlots[0].rows);
                    dataOut.writeInt(saveSlots[0].cols);
                    dataOut.writeInt(saveSlots[0].cellSize);
                    dataOut.writeInt(saveSlots[0].padding);
                    dataOut.writeInt(saveSlots[0].margin);
                    dataOut.writeBoolean(saveSlots[0].dirty);
                    dataOut.writeInt(saveSlots[0].cursorRow);
                    dataOut.writeInt(saveSlots[0].cursorCol);
                    dataOut.writeInt(saveSlots[0].selectedRow);
                    dataOut.writeInt(saveSlots[0].selectedCol);
                    dataOut.writeBoolean(saveSlots[0].active);
                    dataOut.writeInt(saveSlots[0].moveCount);
                    dataOut.writeInt(saveSlots[0].rowBase);
                    dataOut.writeInt(saveSlots[0].colBase);
                    for (int i = 0; i < 5; i++) {
                        dataOut.writeInt(saveSlots[0].rowCells[i]);
                    }
                    for (int i = 0; i < 5; i++) {
                        dataOut.writeInt(saveSlots[0].colCells[i]);
                        dataOut.writeInt(saveSlots[0].cellValues[i]);
                    }
                    dataOut.writeInt(saveSlots[0].cellCount);
                    dataOut.writeInt(saveSlots[0].markCount);
                    for (int i = 0; i < saveSlots[0].markCount; i++) {
                        dataOut.writeInt(saveSlots[0].markValues[i]);
                    }
                    dataOut.writeInt(saveSlots[0].tileCount);
                    for (int i = 0; i < saveSlots[0].tileCount; i++) {
                        dataOut.writeInt(saveSlots[0].tileIds[i]);
                    }
                }
            }
            byte[] bytes = outBuffer.toByteArray();
            outBuffer = null;
            dataOut = null;
            writeRecord("gamedata", bytes);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void clearSlot(int index) {
        // Releases the arrays only for a filled slot; hasBorder marks a slot as filled.
        if (saveSlots[index].hasBorder) {
            saveSlots[index].hasBorder = false;
            saveSlots[index].markValues = null;
            saveSlots[index].tileIds = null;
        }
    }

    private static void clearAllSlots() {
        for (int slot = 0; slot < 1; slot++) {
            clearSlot(0);
        }
    }

    // Derives year, month and day from the system clock
    private static void updateDate() {
        int[] monthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // Whole days since the Unix epoch; subtracting 730 (1970 and 1971) aligns to 1972, the
        // first leap year, so each 1461-day cycle of four years adds one extra leap day. For 730 +
        // 1461 days, cycles is 1.
        int cycles = ((dayIndex = (int) (System.currentTimeMillis() / 1000L) / 60 / 60 / 24) - 730) / 1461;
        // Removing one day per completed cycle before dividing by 365 gives whole years since
        // 1970; dayOfYear then holds the 0-based remainder within the current year.
        int years = (dayIndex - cycles) / 365;
        dayOfYear = dayIndex - years * 365 - cycles;
        year = years + 1970;
        boolean leap = false;
        // A year divisible by 4 counts as leap here; the century rule is not applied, which holds
        // for every year from 1901 to 2099.
        if ((year & 3) == 0) {
            leap = true;
        }
        leapYear = leap;
        month = 0;
        dayOfMonth = dayOfYear;
        // Walks the month lengths, subtracting each full month until the remaining day count fits;
        // month ends 0-based, and February gains a day when leapYear is set.
        for (int m = 0; m < 12; m++) {
            int extra = 0;
            if (m == 1 && leapYear) {
                extra = 1;
            }
            // Uses <= on a 0-based day count, so the last day of a month compares equal to its
            // length and stays in that month.
            if (dayOfMonth <= monthDays[m] + extra) {
                break;
            }
            month++;
            dayOfMonth -= monthDays[m] + extra;
        }
    }

    // Returns a size packed as width << 16 | height, or -1
    private static int lookupKeyCode(int key) {
        String[] labels = {strings[59], strings[64], strings[62], strings[58],
                strings[60], strings[61]};
        int[] codes = {589834, 524296, 720903,
                bossHealth << 16 | bossX, bossHealth << 16 | bossX,
                bossHealth << 16 | bossX, bossHealth << 16 | bossX,
                bossHealth << 16 | bossX, bossHealth << 16 | bossX,
                524299, 524299, 524299, 524299, 524299,
                524299, 524299, 524299, 524299, 524299,
                -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, 5898241,
                -1, 655369, 655369, 655369,
                589837, 851977, 589837, 851977};
        if (key >= 1 && key <= 49) {
            return codes[key - 1];
        }
        if (key >= 80 && key <= 86) {
            return bossHealth << 16 | bossX;
        }
        if (key >= 100 && key <= 105) {
            // Width is the label width plus padding on both sides, shifted into the high 16 bits,
            // with bossTimer as the height in the low bits.
            return measureText(0, labels[key - 100]) + (bossAttack << 1)
                    << 16 | bossTimer;
        }
        return -1;
    }

    private static void showBanner(String text, Menu anchor, int width, int height, int kind) {
        dirty = false;
        activeEffect = anchor;
        layoutPages(0, text, activeEffect.x + (activeEffect.w >> 1) - (width >> 1), activeEffect.y + (activeEffect.h >> 1) - (activeEffect.h >> 1) + 20, width, activeEffect.h - 40, 4,
                4, 12, true);
        int bannerW = bannerWidth;
        int bannerH;
        if ((bannerH = bannerHeight) < 61) {
            bannerH = 61;
        }
        // Banner edges are kept in fixed point with 11 fractional bits, so a whole pixel equals
        // 2048 units.
        bannerDestX = activeEffect.x + (activeEffect.w >> 1) - (bannerW >> 1) << 11;
        bannerDestY = activeEffect.y + (activeEffect.h >> 1) - (bannerH >> 1) << 11;
        bannerDestX2 = bannerDestX + (bannerW << 11);
        bannerDestY2 = bannerDestY + (bannerH << 11);
        // Bottom edge of the centered banner in whole pixels, unscaled unlike the fixed-point
        // edges.
        bannerAnchorY = activeEffect.y + (activeEffect.h + bannerH >> 1);
        bannerCenterX = bannerDestX + bannerDestX2 >> 1;
        bannerCenterY = bannerDestY + bannerDestY2 >> 1;
        // Both animated corners start at the banner center so the box grows outward toward its
        // destination edges.
        bannerCurX = anchorX2 = bannerCenterX;
        bannerCurY = anchorY2 = bannerCenterY;
        bannerText = text;
        bannerActive = true;
        bannerWaiting = false;
        bannerDone = false;
        bannerKind = kind;
        // Kind 3 is the two-choice banner; its answer flag is cleared until a key sets it on
        // close.
        if (kind == 3) {
            bannerFlagOn = false;
        }
        boolean autoHide = true;
        // Kind 0 is the plain timed popup and does not restore menu selection when hidden.
        if (kind == 0) {
            autoHide = false;
        }
        bannerAutoHide = autoHide;

        switch (bannerKind) {
            case 1:
                setMenuItems(1, strings[73], null);
                break;
            case 2:
                setMenuItems(1, strings[77], null);
                break;
            case 3:
                setMenuItems(2, strings[75], strings[76]);
                break;
            default:
                break;
        }
        // Banners with buttons put the selection into a neutral state so keys go to the banner
        // instead of the menu.
        if (bannerKind != 0) {
            setSelected(-1, true);
        }
    }

    // Shows the banner now, or queues it while another one is active
    private static boolean showOrQueueBanner(String text, Menu anchor, int height, int kind) {
        // Limits the banner height to the anchor's height minus margins and the scaled menu bar
        // (bossTimer * 272 / 256) when that leaves less than 61.
        if (61 > anchor.h - 8 - (bossTimer * 272 >> 8)) {
            height = anchor.h - 8 - (bossTimer * 272 >> 8);
        }
        bannerTargetY = 120;
        // Only one banner shows at a time; a second request is stored in the queued fields and
        // opened by updateBanner once the current one closes.
        if (bannerActive) {
            bannerQueued = true;
            queuedFlag = kind;
            nextEffect = anchor;
            fileName = text;
            // The queued width is fixed at 120, the same width passed to showBanner for an
            // immediate banner.
            comboCount = 120;
            multiplier = height;
            // A queued banner starts with no timeout; showPopup sets one after queueing.
            chainCount = 0;
            return false;
        }

        showBanner(text, anchor, 120, height, kind);
        return true;
    }

    private static void showPopup(String text, Menu anchor) {
        if (showOrQueueBanner(text, anchor, 61, 0)) {
            // The immediate popup closes by itself after 3000 time units unless a key closes it
            // first.
            bannerWaiting = true;
            bannerTimer = 3000;
            return;
        }
        // Queued popup: the 3000 timeout is carried over and applied when the queued banner opens.
        chainCount = 3000;
    }

    private static void showPopupAt(String text, Menu anchor, int kind) {
        showOrQueueBanner(text, anchor, 61, kind);
    }

    private static void hideBanner() {
        bannerDone = true;
        bannerWaiting = false;
        // Closing collapses both destination edges onto the center, so the easing in updateBanner
        // shrinks the box back to a point.
        bannerDestX = bannerDestX2 = bannerCenterX;
        bannerDestY = bannerDestY2 = bannerCenterY;
        if (bannerAutoHide) {
            setSelected(0, true);
        }
    }

    // Eases the banner edges toward their targets and starts a queued banner once closed
    private static void updateBanner(int dt) {
        if (bannerActive) {
            int dx;
            int dy;
            // The timeout runs only for a waiting, still-open banner; once hidden it stops
            // counting down.
            if (bannerWaiting && !bannerDone && bannerTimer >= 0) {
                bannerTimer -= dt;
                if (bannerTimer <= 0) {
                    hideBanner();
                }
            }
            // Moves a fraction of the remaining distance each frame, scaled by elapsedTime. If
            // this step passes the target and the sign of the remaining distance flips, the edge
            // snaps onto the target to stop any oscillation.
            dx = (bannerDestX - bannerCurX) * elapsedTime * 30;
            bannerCurX += dx >> 11;
            int signX = 0;
            if (dx != 0) {
                signX = dx > 0 ? 1 : -1;
            }
            int targetSignX = 0;
            if (bannerDestX - bannerCurX != 0) {
                targetSignX = bannerDestX - bannerCurX > 0 ? 1 : -1;
            }
            if (signX != targetSignX) {
                bannerCurX = bannerDestX;
            }
            dy = (bannerDestY - bannerCurY) * elapsedTime * 30;
            bannerCurY += dy >> 11;
            int signY = 0;
            if (dy != 0) {
                signY = dy > 0 ? 1 : -1;
            }
            int targetSignY = 0;
            if (bannerDestY - bannerCurY != 0) {
                targetSignY = bannerDestY - bannerCurY > 0 ? 1 : -1;
            }
            if (signY != targetSignY) {
                bannerCurY = bannerDestY;
            }
            int dx2 = (bannerDestX2 - anchorX2) * elapsedTime * 30;
            anchorX2 += dx2 >> 11;
            int signX2 = 0;
            if (dx2 != 0) {
                signX2 = dx2 > 0 ? 1 : -1;
            }
            int targetSignX2 = 0;
            if (bannerDestX2 - anchorX2 != 0) {
                targetSignX2 = bannerDestX2 - anchorX2 > 0 ? 1 : -1;
            }
            if (signX2 != targetSignX2) {
                anchorX2 = bannerDestX2;
            }
            int dy2 = (bannerDestY2 - anchorY2) * elapsedTime * 30;
            anchorY2 += dy2 >> 11;
            int signY2 = 0;
            if (dy2 != 0) {
                signY2 = dy2 > 0 ? 1 : -1;
            }
            int targetSignY2 = 0;
            if (bannerDestY2 - anchorY2 != 0) {
                targetSignY2 = bannerDestY2 - anchorY2 > 0 ? 1 : -1;
            }
            if (signY2 != targetSignY2) {
                anchorY2 = bannerDestY2;
            }
            // Treats the banner as closed once the bottom edge is within 5 pixels (10240 / 2048)
            // of its collapsed target.
            if (bannerDone && abs(bannerDestY2 - anchorY2) < 10240) {
                bannerText = null;
                if (bannerQueued) {
                    bannerQueued = false;
                    // Opens the queued banner straight away, reusing the still-active state so no
                    // empty frame appears between the two banners.
                    showBanner(fileName, nextEffect, comboCount, multiplier, queuedFlag);
                    boolean waiting = false;
                    // A non-zero stored timeout turns the queued banner into a timed popup.
                    if (chainCount != 0) {
                        waiting = true;
                    }
                    bannerWaiting = waiting;
                    bannerTimer = chainCount;
                    return;
                }
                bannerActive = false;
                bannerAutoHide = false;
            }
        }
    }

    private static void handleKeyPress(int key) {
        // Marks that this press started while input is accepted; handleKeyRelease acts only on
        // releases that follow such a press.
        dirty = true;
        // In scene states 2 and 3, key presses are ignored.
        if (currentScene.state == 2 || currentScene.state == 3) {
            return;
        }
        if (matchesKey(key, 13)) {
            int extra = 0;
            // The confirm key highlights the first button, or the second when two buttons exist.
            if (loadProgress > 1) {
                extra = 1;
            }
            loadTotal = extra + 1;
            return;
        } else if (matchesKey(key, 14)) {
            loadTotal = 1;
            return;
        } else if (matchesKey(key, 131084) && loadProgress > 0) {
            loadTotal = 1;
        }
    }

    private static void handleKeyRelease(int key) {
        if (!dirty) {
            return;
        }
        dirty = false;
        if (currentScene.state == 2 || currentScene.state == 3) {
            return;
        }
        // For a banner with buttons, confirm answers no, the other keys answer yes, and any of
        // them closes the banner; other keys are swallowed.
        if (bannerKind != 0) {
            if (matchesKey(key, 13)) {
                if (bannerKind == 3) {
                    bannerFlagOn = false;
                }
                hideBanner();
                return;
            }
            if (matchesKey(key, 14)) {
                if (bannerKind == 3) {
                    bannerFlagOn = true;
                }
                hideBanner();
                return;
            }
            if (matchesKey(key, 131084) && loadProgress > 0) {
                if (bannerKind == 3) {
                    bannerFlagOn = true;
                }
                hideBanner();
            }
            return;
        }
        // A plain banner closes on any key unless it is waiting with a timer of exactly -1.
        if (!bannerWaiting || bannerTimer != -1) {
            hideBanner();
        }
    }

    private static void setMenuItems(int count, String s1, String s2) {
        loadProgress = count;
        loadTotal = 0;
        if (count > 0) {
            errorText = s1.toUpperCase();
            menuLabel1Width = (maxRetries = measureText(0, errorText)) +
                    (bossAttack << 1);
        }
        // The second label is measured only when two buttons were requested, since the count is
        // decremented first.
        if (--count > 0) {
            labelB = s2.toUpperCase();
            menuLabel2Width = (menuLabel2X = measureText(0, labelB)) +
                    (bossAttack << 1);
        }
        layoutMenu();
    }

    private static void layoutMenu() {
        int rowY = 126 - (bossTimer >> 1);
        // A single button is centered at x 64; otherwise the first button is centered on half its
        // own width from the left edge.
        loadStep = loadProgress == 1 ? 64 : (menuLabel1Width + 1 >> 1) + 1;
        menuRowY = rowY;
        // The second button is right-aligned against the 128-pixel screen edge.
        errorCode = 128 - ((menuLabel2Width + 1 >> 1) + 1) - 1;
        errorLine = rowY;
    }

    private static int scaleByPercent(int value, int score, int mode) {
        switch (mode) {
            case 1:
                return value * 50 / 100;
            case 2:
                return value * 40 / 100;
            case 3:
                return value * 30 / 100;
            case 4:
                return value * 20 / 100;
            case 5:
                return value * 10 / 100;
            case 7:
                // Mode 7 ignores value and gives 2 per full 1000 of score, e.g. 4500 gives 8.
                return score / 1000 << 1;
            default:
                return 0;
        }
    }

    private static int spawnActor(int kind) {
        // Twenty pooled actors; in this pool the paused flag marks a slot as taken, so -1 means
        // every slot is in use.
        for (int i = 0; i < 20; i++) {
            if (!actors[i].paused) {
                actors[i].paused = true;
                actors[i].score = kind;
                actors[i].timer = 0;
                actorCount++;
                switch (kind) {
                    case 1:
                        actors[i].speed = bossHealth;
                        actors[i].width = bossX;
                        // Kind 1 gets a random delay from 3000 to 22999, assuming nextRandom is
                        // not negative.
                        actors[i].height = 3000 + nextRandom() % 20000;
                        break;
                    case 2:
                    case 3:
                        actors[i].speed = bossAttack << 1;
                        actors[i].width = bossTimer;
                        actors[i].cursorX = 0;
                        break;
                    default:
                        break;
                }
                return i;
            }
        }
        return -1;
    }

    private static boolean setActorPaused(int index, boolean dirtyFlag) {
        // Each setter accepts the -1 that spawnActor returns on failure and does nothing with it.
        if (index < 0) {
            return false;
        }
        if (actors[index].paused) {
            actors[index].dirty = dirtyFlag;
            return true;
        }
        return false;
    }

    private static boolean setActorSelected(int index, boolean selected) {
        if (index < 0) {
            return false;
        }
        if (actors[index].paused) {
            actors[index].selected = selected;
            return true;
        }
        return false;
    }

    private static boolean setActorImage(int index, int frame) {
        if (index < 0) {
            return false;
        }
        if (actors[index].paused) {
            actors[index].imageId = 12;
            actors[index].imageFrame = frame;
            // Kind 0 takes the image size, and kind 3 sizes itself as image width plus padding on
            // both sides.
            if (actors[index].score == 0) {
                actors[index].speed = getImageWidth(12);
                actors[index].width = getImageHeight(12);
            } else if (actors[index].score == 3) {
                actors[index].cursorX = getImageWidth(12);
                actors[index].speed = actors[index].cursorX + (bossAttack << 1);
            }
            return true;
        }
        return false;
    }

    private static int getActorSpeed(int index) {
        if (index < 0) {
            return 0;
        }
        return actors[index].speed;
    }

    private static boolean setActorLabel(int index, String label) {
        if (index < 0) {
            return false;
        }
        if (actors[index].paused) {
            actors[index].label = label;
            actors[index].cursorX = measureText(0, label);
            actors[index].speed = actors[index].cursorX + (bossAttack << 1);
            return true;
        }
        return false;
    }

    private static boolean setActorPosition(int index, int x, int y) {
        if (index < 0) {
            return false;
        }
        if (actors[index].paused) {
            actors[index].posX = x;
            actors[index].posY = y;
            return true;
        }
        return false;
    }

    private static boolean setActorTimer(int index, int timer) {
        if (index < 0) {
            return false;
        }
        if (actors[index].paused) {
            actors[index].timer = timer;
            return true;
        }
        return false;
    }

}
