import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static short[][] frameCache = new short[103][];
    private static Font fontBoldSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontBoldMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int cachedFontIndex = -1;
    private static int cachedFontFrame = -1;
    private static Graphics cachedGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int frameNumber;
    private static int currentTime;
    private static int elapsedTime;
    private static int frameDelta;
    private static boolean blinkPhase;
    private static int blinkTime;
    private static int frameTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageFrameTime;
    private static int startTime;
    private static int[] frameTimes = new int[4];
    private static byte[] options;
    private static byte[] fontData;
    private static short[] gameConstants;
    private static int[] stringOffsets;
    private static boolean loadingAnimation;
    private static boolean hasMarkers;
    private static boolean active;
    private static int queuedCount;
    private static DataInputStream dataIn;
    private static boolean running = true;
    private static long lastRecordTime = 0L;
    private static String[] strings = new String[128];
    private static int[] keyCodes = new int[20];
    private static boolean[] keyStates = new boolean[80];
    private static boolean[] keyEventFlags = new boolean[20];
    private static int keyCount = 0;
    private static boolean inputPending;
    private static Graphics graphics;
    private static boolean inputActive = false;
    private static boolean soundOn;
    private static ByteArrayOutputStream outBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream inBuffer;
    private static DataInputStream dataIn2;
    private static boolean autoFire;
    private static boolean inGame;
    private static boolean loadingScreen;
    private static boolean frameLock;
    private static MainMidlet gameMidlet;
    public static Thread gameThread;
    private static GameCanvas instance;
    private static boolean exitRequested;
    private static boolean blankScreen;
    private static boolean canMove;
    private static boolean confirmPending;
    private static boolean dialogOpen;
    private static int dialogType;
    private static String statusText;
    private static int[] menuStack = new int[5];
    private static int[] enemyStats = new int[5];
    private static int[] itemCounts = new int[9];
    private static int delayTicks;
    private static int playerY;
    private static int countdown;
    private static int cursorIndex;
    private static int enemyCount;
    private static int enemyX;
    private static int enemyY;
    private static int cursorX;
    private static int bulletCount;
    private static int bulletX;
    private static int bulletY;
    private static int itemCount;
    private static int itemX;
    private static int itemY;
    private static int cursorMode;
    private static int cursor;
    private static int cameraX;
    private static int cameraY;
    private static int inputLatch;
    private static int selectedRow;
    private static int selectedColumn;
    private static String tempString;
    private static short[] layoutRuns = new short[1500];
    private static short[] workScratch = new short[250];
    private static short[] frameVectors = new short[240];
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int cameraX2;
    private static int cameraY2;
    private static int anchorX;
    private static int anchorY;
    private static int animTick;
    private static int offsetY;
    private static int scrollX;
    private static int scrollY;
    private static String strNew;
    private static boolean layoutDirty;
    private static int boxX;
    private static int boxY;
    private static int bannerHeight;
    private static int bannerX;
    private static int bannerY;
    private static int contentHeight;
    private static int currentLine;
    private static int lineCount;
    private static boolean drawEnabled;
    private static byte[] audioData;
    private static int[] charOffsets;
    private static int[] decodeBuffer;
    private static int[] compareBuffer;
    private static int[] charBuckets;
    private static Random random;
    private static int mode;
    private static int enemyCap;
    private static int pendingOption;
    private static int levelIndex;
    private static short[] effectTable;
    private static int comboCount2;
    private static int comboTimer;
    private static int comboMultiplier;
    private static boolean boxed;
    private static boolean bossActive;
    private static int bossHealth;
    private static int bossX;
    private static int bossY;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossAttack;
    private static int bossCooldown;
    private static int bossScore;
    private static int bonusCount;
    private static int bonusTimer;
    private static int bonusX;
    private static boolean assetsLoaded;
    private static short[] bonusTable;
    private static String fileName;
    private static int[] frameData;
    private static Node[] floatingTexts;
    private static int sceneIndex;
    private static int activeChannel;
    private static Quest[] quests;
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
    private static String fileName2;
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
    private static String errorText;
    private static int errorCode;
    private static int errorLine;
    private static int menuLabel2Width;
    private static int menuLabel2X;
    private static String labelText;
    private static boolean hasRecords;
    private static int actorCount;
    private static GameState[] actors;
    private static int activeMask;
    private static int buttonFocus;
    private static int[] buttonPositions;
    private static int buttonSelected;
    private static String alphabet;
    private static Menu titleMenu;
    private static Menu footer;
    private static Menu header;
    private static Menu panelRight;
    private static Menu bottomRect;
    private static Menu inventoryMenu;
    private static Menu cursorSprite;
    private static int boundaryY;
    private static int dialogResult;
    private static Cursor cursor2;
    private static int ammo;
    private static int charges;
    private static int menuPadding;
    private static int menuSpacing;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int menuIndexX;
    private static int menuIndexY;
    private static int menuScrollX;
    private static int dirChannel;
    private static int hudRow1;
    private static int hudRow2;
    private static boolean actionHeldA;
    private static boolean actionHeldB;
    private static int[] menuItemIds;
    private static int[] menuItemCosts;
    private static int compactHeight;
    private static int idleTimer;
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
    private static Cursor activeSprite;
    private static Task[] tasks;
    private static int[] baseX2;
    private static int[] baseY2;
    private static int activeIndex;
    private static int pageCount;
    private static boolean hasTarget;
    private static Cursor cursorRight;
    private static int listIndex;
    private static Item[] items;
    private static int achievementCount;
    private static boolean achievementUnlocked;
    private static int achievementIndex;
    private static boolean achievementSeen;
    private static boolean achievementShown;
    private static boolean achievementLocked;
    private static int mailCount;
    private static int mailIndex;
    private static boolean dirty2;
    private static boolean hasEnded;
    private static boolean canInteract;
    private static int friendCount;
    private static int bonusValue;
    private static int friendOnline;
    private static int bonusIndex;
    private static int chatScroll;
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
    private static String[] itemNames;
    private static boolean[] colorFlags;
    private static String[] altLabels;
    private static int[] cellStates;
    private static int itemCount2;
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
    private static int cancelMode;
    private static boolean cancelRequested;
    private static Cursor currentScene;
    private static int lightLevel;
    private static int lightTimer;
    private static int lightPhase;
    private static int lightCount;
    private static boolean lightsOn;
    private static boolean keypadLocked;
    private static boolean queueFull;
    private static boolean helpVisible;
    private static int[] inputQueue;
    private static int[] scriptCopy;
    private static boolean fading;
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
    private static int packetIndex;
    private static boolean hasPrevious;
    private static int lastStep;
    private static boolean isDismissed;
    private static boolean isConfirmed;
    private static int lastDotTime;
    private static boolean dotsChanged;
    private static boolean hasMessage;
    private static int dotPhase;

    /**
     * Loads the palette banks from "p" once, then the images of one graphics group from
     * {@code g<index>} unless that group is already cached.
     */
    private static void loadSection(int index) {
        if (!palettesLoaded) {
            try {
                openStream("p", 0);
                // The count is read as a signed byte, so adding 256 turns values 128..255 back
                // into their unsigned meaning.
                int size = dataIn.readByte(); // u8 palette bank count
                if (size < 0) {
                    size += 256;
                }
                palettes = new short[size][];
                for (int i = 0; i < size; i++) {
                    int count = dataIn.readByte(); // u8 palette size
                    if (count < 0) {
                        count += 256;
                    }
                    palettes[i] = new short[count];
                    // Entry 0 of every bank is left as 0 and never read from the stream, because
                    // pixel value 0 is mapped straight to 0 (fully transparent) in loadImage.
                    for (int j = 1; j < count; j++) {
                        palettes[i][j] = dataIn.readShort(); // be16
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {
            }
        }
        // gameConstants[38 + index] up to gameConstants[39 + index] is the range of frameCache
        // slots owned by group index; the group counts as loaded when its first slot is filled.
        int frameIndex = gameConstants[index + 38];
        if (frameCache[frameIndex] != null) {
            return;
        }
        try {
            openStream(new StringBuffer().append("g").append(index).toString(), 0);
            // Images are stored back to back in the group file, so they must be read in slot
            // order.
            while (frameIndex < gameConstants[index + 38 + 1]) {
                // Keeps the loading animation moving while a group of images is read.
                tick();
                loadImage(frameIndex);
                frameIndex++;
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Loads one image whose pixels index a palette bank. The buffer holds the pixels followed by
     * width, height and a flag that is set when any pixel is not fully opaque.
     */
    private static void loadImage(int id) {
        try {
            short w = dataIn.readShort();
            short h = dataIn.readShort();
            int pixelCount = w * h;
            int baseIndex = dataIn.readUnsignedByte();
            // Three extra shorts follow the pixels: width, height and the alpha flag, which the
            // getters find by counting back from the end.
            frameCache[id] = new short[pixelCount + 3];
            int i = 0;
            boolean hasAlpha = false;
            for (; i < pixelCount; i++) {
                int mapped2 = dataIn.readUnsignedByte();
                short t;
                if (mapped2 == 0) {
                    t = 0;
                } else {
                    // readUnsignedByte never returns a negative value, so this branch does not
                    // change the index.
                    if (mapped2 < 0) {
                        mapped2 += 256;
                    }
                    t = palettes[baseIndex][mapped2];
                }
                // Pixels are 4444 ARGB shorts, so 0xF000 (61440) in the top nibble means fully
                // opaque; any other alpha, including the transparent 0 from palette index 0, makes
                // the image need alpha blending.
                if ((t & 0xf000) != 61440) {
                    hasAlpha = true;
                }
                frameCache[id][i] = t;
            }
            frameCache[id][pixelCount] = w;
            frameCache[id][pixelCount + 1] = h;
            frameCache[id][pixelCount + 2] = (short) (hasAlpha ? 1 : 0);
            // Each image ends with one more byte, which is read and dropped so that the next image
            // starts at the right place.
            dataIn.readUnsignedByte();
        } catch (Exception e) {
        }
    }

    /** Returns the height stored after the pixels of one image buffer. */
    private static int getImageHeight(int id) {
        // length - 2 is the height slot; for example, a 4x3 image has 15 shorts and its height is
        // at index 13.
        return frameCache[id][frameCache[id].length - 3 + 1];
    }

    /** Returns the width stored after the pixels of one image buffer. */
    private static int getImageWidth(int id) {
        // length - 3 is the width slot; for a 4x3 image that is index 12, just after the 12
        // pixels.
        return frameCache[id][frameCache[id].length - 3];
    }

    /** Draws a cached image at an anchor point with one of the configured transforms. */
    private static void drawSprite(int id, int x, int y, int anchor, int transform) {
        // The transform table starts at gameConstants[41]. With the Nokia rotation values, 90 and
        // 270 have bit 2 set while 0 and 180 do not, so this bit tells when width and height swap
        // on screen.
        short drawArg2 = gameConstants[transform + 41];
        DirectGraphics g2 = DirectUtils.getDirectGraphics(graphics);
        int length = frameCache[id].length - 3;
        int w = getImageWidth(id);
        int h = getImageHeight(id);
        boolean useAlpha = false;
        // 444 and 4444 are the DirectGraphics formats for 12-bit RGB and 16-bit ARGB; the alpha
        // format is used only when the image's flag says some pixel is not opaque.
        int alphaMode = 444;
        // drawPixels has no anchor argument, so the anchor offset is subtracted here using the
        // on-screen width, which is the height for a quarter turn.
        int drawX = x
                - getAnchorX(anchor, (drawArg2 & 2) == 0 ? w : h);
        int drawY = y
                - getAnchorY(anchor, (drawArg2 & 2) == 0 ? h : w);
        if (frameCache[id][length + 2] != 0) {
            alphaMode = 4444;
            useAlpha = true;
        }
        g2.drawPixels(frameCache[id], useAlpha, 0, w, drawX, drawY, w, h, drawArg2, alphaMode);
    }

    private static int getAnchorX(int anchor, int width) {
        // Bits 1 and 8 are Graphics.HCENTER and Graphics.RIGHT; LEFT or no bit gives no offset,
        // and HCENTER wins when both are set.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int getAnchorY(int anchor, int height) {
        // Bits 2 and 32 are Graphics.VCENTER and Graphics.BOTTOM; TOP or BASELINE gives no offset
        // here.
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }

    /** Draws text with a system or bitmap font, optionally outlined in black. */
    private static void drawText(int font, String text, int x, int y, int anchor) {
        if (text == null) {
            text = "";
        }
        // The low 7 bits pick the font. Ids 3 and above are bitmap fonts, which take no anchor, so
        // their position is moved to the top-left corner here. System fonts get the anchor passed
        // to drawString instead.
        int mode = font & 0x7f;
        if (mode >= 3) {
            x -= getAnchorX(anchor, measureText(font, text));
            y -= getAnchorY(anchor, getFontHeight(font));
        }
        // Bit 0x400 asks for a one-pixel black outline drawn under the text.
        int shadowFlags = font & 0x400;
        int fontSet = mode;
        Graphics g2 = graphics;
        int fontId = fontSet & 0x7f;
        // setFont is skipped when the same Graphics, frame and font were used last. The frame
        // number is part of the key, so the font is set again at least once every frame.
        if (cachedGraphics != g2 || cachedFontFrame != frameNumber
                || cachedFontIndex != fontId) {
            cachedGraphics = g2;
            cachedFontFrame = frameNumber;
            cachedFontIndex = fontId;
            g2.setFont(getFont(fontId));
        }
        // The outline is drawn in black, and the caller's colour is restored for the text itself.
        int savedColor = graphics.getColor();
        graphics.setColor(0);
        // Outline: the text in black, shifted one pixel left, up, right and down.
        if (shadowFlags != 0) {
            if (mode >= 3) {
                drawBitmapText(mode, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if (mode >= 3) {
                drawBitmapText(mode, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if (mode >= 3) {
                drawBitmapText(mode, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if (mode >= 3) {
                drawBitmapText(mode, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        // Restore the caller's colour and draw the text itself.
        graphics.setColor(savedColor);
        if (mode >= 3) {
            drawBitmapText(mode, text, x, y);
        } else {
            graphics.drawString(text, x, y, anchor);
        }
    }

    private static int measureText(int font, String text) {
        int id = font & 0x7f;
        if (id >= 3) {
            int fontId = id;
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int glyph = findGlyph(fontId, text.charAt(i));
                // fontData[id - 3] is the base index of that font's glyph table, and the glyph's
                // advance width is the byte just after base + glyph.
                int index = fontData[fontId - 3] + glyph;
                width += fontData[1 + index];
            }
            return width;
        }
        // Only ids 0, 1, 2 and 16 map to system fonts; any other id below 3 gives a null font.
        return getFont(font).stringWidth(text);
    }

    private static Font getFont(int font) {
        switch (font & 0x7f) {
            case 0:
                return fontBoldSmall;
            case 16:
                return smallFont;
            case 2:
                return bodyFont;
            case 1:
                return fontBoldMedium;
            default:
                return null;
        }
    }

    private static int getFontHeight(int font) {
        int fontId = font & 0x7f;
        if (fontId >= 3) {
            // Bitmap font heights are stored from fontData[4] on, one byte per font, starting with
            // id 3.
            return fontData[4 + (fontId - 3)];
        }
        switch (fontId) {
            case 0:
                return fontBoldSmall.getHeight();
            case 16:
                return smallFont.getHeight();
            case 2:
                return bodyFont.getHeight();
            case 1:
                return fontBoldMedium.getHeight();
            default:
                // -1 marks a system font id that has no Font object.
                return -1;
        }
    }

    private static void setClip(int x, int y, int w, int h) {
        // A copy of the clip is kept so it can be read back without asking the Graphics object.
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /** Resets the frame timer, its history and the blink state. */
    private static void resetTimer() {
        frameNumber = 0;
        sampleCount = 0;
        frameDelta = 0;
        elapsedTime = 0;
        // Starting from the present time keeps the first updateTimer call from seeing the whole
        // time since start as one frame.
        currentTime = ((int) System.currentTimeMillis() - startTime);
        int i = 0;
        for (; i < 4; i++) {
            frameTimes[i] = 0;
        }
        lastRecordTime = 0;
        blinkPhase = true;
        blinkTime = 0;
    }

    /**
     * Advances the frame timer: smooths the time over the last frames, computes the frame delta
     * (clamped on large jumps) and toggles the blink phase every 300 ms.
     */
    private static void updateTimer() {
        frameNumber++;
        previousTime = currentTime;
        frameTime = ((int) System.currentTimeMillis() - startTime);
        // period measures from the smoothed clock, not from the last raw reading.
        int period = frameTime - previousTime;
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = frameTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // The average covers up to the three most recent intervals. With readings 0, 50, 100
            // and 150 it is (150 - 0) / 3 = 50 ms.
            averageFrameTime = (frameTime - frameTimes[4 - sampleCount])
                    / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }
        frameDelta = currentTime;
        currentTime += averageFrameTime;
        // The clock advances by the average and then closes a quarter of the gap to real time. For
        // example, from 140: 140 + 50 = 190, then 190 + ((150 - 190) >> 2) = 180.
        currentTime += ((frameTime - currentTime) >> 2);
        frameDelta = (currentTime - frameDelta);
        // A jump of more than 2 s either way, such as after a pause or a clock change, counts as a
        // single 10 ms step instead.
        if (period < -2000 || period > 2000) {
            frameDelta = 10;
        }
        // The smoothed clock can move backwards; the delta is floored at 0 so game time never runs
        // back.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // Game time advances only while the game is running, so pauses and menus do not count.
        if (inGame) {
            elapsedTime += frameDelta;
        }
        // The blink phase flips once after more than 300 ms have passed, not once for every 300 ms
        // elapsed.
        if (currentTime - blinkTime > 300) {
            blinkPhase = (blinkPhase ? false : true);
            blinkTime = currentTime;
        }
    }

    /** Stores the option bytes in the "ropt" record store. */
    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    /** While the loading animation runs, advances the timer and steps the animation every 200 ms. */
    private static void tick() {
        // This does nothing outside loading, so it is cheap to call from the stream and image
        // loaders.
        if (!loadingAnimation) {
            return;
        }
        updateTimer();
        // The loading animation steps at most once per 200 ms and redraws only when it steps.
        if (currentTime - lastDotTime > 200) {
            lastDotTime = currentTime;
            dotPhase = (dotPhase + 1);
            dotsChanged = true;
            refreshScreen();
        }
    }

    /** Sends the configured key when the canvas is hidden and stops the game clock. */
    public final void hideNotify() {
        if (blankScreen && !canMove) {
            // keyPressed adds 20 to every code, so 20 is subtracted first; the queued key is
            // gameConstants[18].
            instance.keyPressed(gameConstants[18] - 20);
        }
        if (inGame) {
            inGame = false;
            // The game clock is stopped while the canvas is hidden, so no game time passes in the
            // background.
            pauseGame();
        }
    }

    /** Clears the key state when the canvas is shown again and sends the configured key. */
    public final void showNotify() {
        // Keys released while the canvas was hidden would otherwise stay marked as held.
        resetKeys();
        frameLock = true;
        if (blankScreen && !canMove) {
            instance.keyPressed(gameConstants[18] - 20);
        }
    }

    /** Reads record 1 of the given store; returns null if the store or record is missing. */
    private static byte[] readRecord(String recordName) {
        RecordStore rs = null;
        byte[] recordData = null;
        try {
            rs = RecordStore.openRecordStore(recordName, false);
            // Each store holds a single record, whose id is 1.
            recordData = rs.getRecord(1);
        } catch (Exception re) {
        }
        // The store is closed even when reading failed, so it is not left open.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception re) {
        }
        return recordData;
    }

    /** Writes the data as record 1 of the given store, creating the store if needed. */
    private static boolean writeRecord(String storeName, byte[] data) {
        RecordStore rs = null;
        boolean ok = true;
        try {
            // The store is created on first use; in a new store the first added record gets id 1,
            // which readRecord relies on.
            rs = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            buffer.write(data, 0, data.length);
            byte[] recordData = buffer.toByteArray();
            // A new store receives the data with addRecord; afterwards record 1 is overwritten in
            // place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(recordData, 0, recordData.length);
            } else {
                rs.setRecord(1, recordData, 0, recordData.length);
            }
        } catch (Exception we) {
            // Any failure while opening or writing returns false; a failure while closing does not
            // change the result.
            ok = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception re) {
        }
        return ok;
    }

    private static void closeStream() {
        if (dataIn != null) {
            try {
                dataIn.close();
            } catch (Exception e) {
            }
            // Clearing the field lets later reads tell that no stream is open.
            dataIn = null;
        }
    }

    /**
     * Opens a resource of the jar, retrying up to 100 times, and skips {@code skip} bytes,
     * repeating the skip until it is done.
     */
    private static void openStream(String id, long skip) {
        try {
            // Opening a file also counts as loading activity for the animation.
            tick();
            closeStream();
            int retry = 0;
            InputStream is = null;
            // getResourceAsStream is tried up to 100 times. If it still returns null, the skip or
            // read that follows throws, the exception is caught, and dataIn stays null.
            while (is == null && retry < 100) {
                is = ((Object) instance).getClass().getResourceAsStream(new StringBuffer().append("/").append(id).toString());
                retry++;
            }
            DataInputStream dis = new DataInputStream(is);
            while (skip > 0) {
                // skip may skip fewer bytes than asked, so it is repeated until the offset is
                // reached.
                skip -= dis.skip(skip);
            }
            dataIn = dis;
        } catch (Exception e) {
        }
    }

    /** Reads until {@code count} bytes are stored in the output at the given position. */
    private static void readFully(int pos, int count, byte[] output) throws IOException {
        int offset = pos;
        int length = count;
        while (length > 0) {
            // read may return fewer bytes than asked, so the loop continues until count bytes are
            // stored.
            int num = dataIn.read(output, offset, length);
            offset += num;
            length -= num;
        }
    }

    private static byte[] loadBytes(int id, int position, int size, byte[] dest) {
        // On failure the zero-filled array is still returned, so callers always get an array of
        // the requested size.
        byte[] data = new byte[size];
        try {
            openStream(new StringBuffer().append("b").append(id).toString(), position);
            readFully(0, size, data);
            closeStream();
        } catch (Exception e) {
        }
        return data;
    }

    private static int[] loadInts(int id, int position, int size, int[] dest) {
        // The size is in bytes, so any remainder is dropped; for example, size 10 gives 2 ints.
        int[] data = new int[(size >> 2)];
        try {
            openStream(new StringBuffer().append("b").append(id).toString(), position);
            for (int i = 0; i < (size >> 2); i++) {
                data[i] = dataIn.readInt();
            }
            closeStream();
            return data;
        } catch (Exception e) {
            return data;
        }
    }

    private static short[] loadShorts(int id, int position, int size, short[] dest) {
        // The size is in bytes, so an odd size drops the last byte; for example, size 7 gives 3
        // shorts.
        short[] data = new short[(size >> 1)];
        try {
            openStream(new StringBuffer().append("b").append(id).toString(), position);
            for (int i = 0; i < (size >> 1); i++) {
                data[i] = dataIn.readShort();
            }
            closeStream();
            return data;
        } catch (Exception e) {
            return data;
        }
    }

    /** Vibrates for the given time when vibration is enabled in the options. */
    private static void vibrate(int millis) {
        if (options[0] != 0) {
            try {
                // Stopping first lets a new vibration replace one that is running rather than wait
                // for it to end.
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, millis);
            } catch (Exception ex) {
            }
        }
    }

    /** Switches the backlight on when running and enabled in the options, otherwise off. */
    private static void updateLights() {
        int i = 0;
        if (running) {
            if (options[1] != 0) {
                i = 1;
            }
        }
        int level = i;
        try {
            // Light 0 is the display backlight; 100 is full brightness and 0 is off. Errors from
            // the device are ignored.
            DeviceControl.setLights(0, (level != 0 ? 100 : 0));
        } catch (Exception ex) {
        }
    }

    /** Drops the cached strings of one text section. */
    private static void clearStrings(int index) {
        // Section index owns the string slots from gameConstants[33 + index] up to
        // gameConstants[34 + index].
        for (int i = gameConstants[(index + 33)]; i < gameConstants[(33 + (index + 1))]; i++) {
            strings[i] = null;
        }
    }

    /** Loads the strings of one text section from "l" unless they are already loaded. */
    private static void loadStrings(int index) {
        // Only the first slot is checked; a section is loaded or cleared as a whole.
        if (strings[gameConstants[(index + 33)]] != null) {
            return;
        }
        try {
            // stringOffsets gives the byte offset of the section inside "l"; its strings follow
            // one another in slot order.
            openStream("l", stringOffsets[index]);
            for (int i = gameConstants[(index + 33)]; i < gameConstants[(33 + (index + 1))]; i++) {
                strings[i] = dataIn.readUTF();
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    /** Replaces the first "%1" in the input with the value. */
    private static String replacePlaceholder(String input, String value, int length) {
        String key = new StringBuffer().append("%").append(1).toString();
        String replacement = value;
        // Only the first "%1" is replaced; when there is none, the input is returned as it is.
        int pos = input.indexOf(key);
        if (pos == -1) {
            return input;
        }
        return new StringBuffer().append(
                input.substring(0, pos)).append(replacement).append(
                input.substring(pos + key.length(), input.length()))
                .toString();
    }

    /** Clears the queued key events and the held-key flags. */
    private static void resetKeys() {
        keyCount = 0;
        for (int i = 0; i < 80; i++) {
            keyStates[i] = false;
        }
    }

    /** Queues a key press; key codes are shifted by 20 into 0..79, others are ignored. */
    public final void keyPressed(int key) {
        // Adding 20 lets negative device codes from -20 to -1 fit the 0..79 tables together with
        // codes up to 59.
        key = key + 20;
        boolean outOfRange = (key < 0 || key >= 80);
        if (outOfRange) {
            return;
        }
        inputPending = true;
        // The queue holds 19 events; when it is full, every queued event and every held key is
        // dropped before this one is added.
        if (keyCount >= 19) {
            resetKeys();
        }
        keyCodes[keyCount] = key;
        // true marks a press and false a release, in the slot that matches the key code.
        keyEventFlags[keyCount] = true;
        keyCount++;
    }

    /** Queues a key release; key codes are shifted by 20 into 0..79, others are ignored. */
    public final void keyReleased(int key) {
        key = key + 20;
        boolean outOfRange = (key < 0 || key >= 80);
        if (outOfRange) {
            return;
        }
        inputPending = true;
        // The same 19-event limit applies as for presses.
        if (keyCount >= 19) {
            resetKeys();
        }
        keyCodes[keyCount] = key;
        keyEventFlags[keyCount] = false;
        keyCount++;
    }

}
