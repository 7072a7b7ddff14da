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

    /**
     * One palette per bank in resource "p". loadImage reads colours here by index, and entry 0 of
     * each bank stays 0 because index 0 means a transparent pixel.
     */
    private static short[][] palettes;
    /**
     * Set only after every bank has been read, so a failed read is tried again by the next
     * loadImageGroup call.
     */
    private static boolean palettesLoaded = false;
    /**
     * Decoded images by id. Each buffer holds width * height pixels followed by width, height and
     * an alpha flag. Ids belong to graphics groups whose ranges come from gameConstants[38..], and
     * null means not loaded.
     */
    private static short[][] frameCache = new short[103][];
    /**
     * drawText font ids 0, 1, 2 and 16 map to these four system fonts through getFont. Id 0 is
     * used for almost all text.
     */
    private static Font fontBoldSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontBoldMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontPlainLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Key of the font last set on cachedGraphics: drawText calls setFont only when the Graphics,
     * the frame number or the font id differs. paint() resets it to -1, so the first text of every
     * paint sets the font again.
     */
    private static int cachedFontIndex = -1;
    private static int cachedFontFrame = -1;
    private static Graphics cachedGraphics = null;
    /**
     * Copy of the last clip passed to setClip. saveClip and clipRect work from these copies, so
     * clips must be set through setClip for them to stay right.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Frames counted since resetTimer; also part of the font-cache key in drawText.
     */
    private static int frameNumber;
    /**
     * Smoothed milliseconds since startTime. Each frame it moves by the average frame time plus a
     * quarter of its gap to the real clock, and timers and blinking use it instead of the raw
     * clock.
     */
    private static int currentTime;
    /**
     * Sum of frameDelta over the frames spent in a round (inGame set).
     */
    private static int elapsedTime;
    /**
     * Milliseconds the smoothed clock moved this frame. It is never negative and is forced to 10
     * after a clock jump of over two seconds; all animation steps scale by it.
     */
    private static int frameDelta;
    /**
     * Toggles every 300 ms of smoothed time, and the selected menu row is yellow only in one
     * phase. Menu key handling sets it true so that a new selection shows at once.
     */
    private static boolean blinkPhase;
    private static int blinkTime;
    /**
     * Raw milliseconds since startTime read this frame; run also compares it with lastLightsTime.
     */
    private static int frameTime;
    /**
     * Smoothed time of the previous frame. The gap from it to frameTime decides whether a clock
     * jump happened.
     */
    private static int previousTime;
    /**
     * Number of valid entries at the end of frameTimes, up to 4.
     */
    private static int sampleCount;
    private static int averageFrameTime;
    private static int startTime;
    /**
     * The last four raw frame times, oldest first; the average frame time is taken across the
     * valid ones.
     */
    private static int[] frameTimes = new int[4];
    /**
     * Four option bytes kept in "ropt". Byte 0 enables vibration and byte 1 the backlight, both
     * toggled by menu commands of kind 4; run sets byte 3 to 5 when it is zero.
     */
    private static byte[] options;
    /**
     * The first 20 bytes of resource "i", read as offsets and sizes by the bitmap font paths (font
     * ids 3 and up).
     */
    private static byte[] fontData;
    /**
     * 246 shorts from "i" that drive the tables: key groups near the start, string section bounds
     * from 33, image group bounds from 38, draw transforms from 41, menu groups from 73, the
     * menu-to-group map from 145, and four-short command records from 158. A few command entries
     * are rewritten at run time.
     */
    private static short[] gameConstants;
    /**
     * 70 ints read after the constants. The first entries are byte offsets of string sections in
     * "l"; from index 55 they come as (file id, offset, size) triples naming dictionary tables in
     * the "b" files.
     */
    private static int[] resourceLocations;
    /**
     * tick() does nothing until this is set. run sets it just before loading image group 0, so the
     * loading view keeps stepping while images and dictionaries load.
     */
    private static boolean loadingAnimation;
    /**
     * Once set, the full-screen loading view draws its text at the bottom left instead of centred
     * dots.
     */
    private static boolean startupDone;
    private static boolean loadingBoxPending;
    private static int loadingBoxPhase;
    /**
     * The one open resource stream. openStream closes the previous stream first, so only one
     * resource can be read at a time and each caller must finish reading before the next
     * openStream.
     */
    private static DataInputStream dataIn;
    private static boolean running = true;
    /**
     * Raw time of the last backlight refresh; run calls updateLights again after 3000 ms.
     */
    private static long lastLightsTime = 0L;
    /**
     * String table of 128 slots, split into sections by gameConstants[33..]. A non-null first slot
     * marks a loaded section, and clearStrings sets a section back to null to free it.
     */
    private static String[] strings = new String[128];
    /**
     * Pending key events, written by the phone's event thread and read by processKeys on the game
     * thread, with both sides synchronizing on this array. Codes are stored with 20 added, and
     * keyQueuePressed tells a press from a release.
     */
    private static int[] keyQueue = new int[20];
    /**
     * Held state per shifted key code 0..79. processKeys sets it on a press and clears it on a
     * release; isKeyHeld reads it.
     */
    private static boolean[] keyStates = new boolean[80];
    private static boolean[] keyQueuePressed = new boolean[20];
    /**
     * Events now in keyQueue. It never goes past 19, because a full queue is reset before the next
     * event is added.
     */
    private static int keyQueueLength = 0;
    /**
     * Set by every accepted key event. After a repaint, run keeps yielding until a pass sees no
     * new event, so input that arrives during a paint is handled before the next frame.
     */
    private static boolean inputPending;
    /**
     * Graphics of the paint call in progress. Every draw helper writes here, so the helpers may
     * only run inside paint().
     */
    private static Graphics graphics;
    /**
     * Handshake with paint(): requestRepaint sets paintRequested and clears paintFinished, and
     * paint draws only when asked, setting paintFinished when done; run and refreshScreen wait on
     * that flag.
     */
    private static boolean paintRequested = false;
    private static boolean paintFinished;
    /**
     * Streams that exist only while saveGame or loadGame runs; both methods set them back to null
     * afterwards.
     */
    private static ByteArrayOutputStream outBuffer;
    private static DataOutputStream gameDataOut;
    private static ByteArrayInputStream inBuffer;
    private static DataInputStream gameDataIn;
    /**
     * Set once a round's dictionaries and images are loaded and the round is started. Entering the
     * game then resumes instead of loading, and the menu shows the pause menu.
     */
    private static boolean roundLoaded;
    /**
     * True while the round is on screen and being updated; false while menus or the start-up
     * message are shown.
     */
    private static boolean inGame;
    /**
     * Set by refreshScreen for one paint, so that paint() draws the loading view.
     */
    private static boolean loadingScreen;
    /**
     * Asks run to repaint and wait at the end of this frame.
     */
    private static boolean repaintDue;
    private static MainMidlet gameMidlet;
    public static Thread gameThread;
    private static GameCanvas instance;
    /**
     * Makes run leave the menu side and enter the game on the next frame; initMenu clears it.
     */
    private static boolean enterGameRequested;
    /**
     * Start-up message mode. It is set at start and blocks the menu until processKeys closes the
     * message with a key once messageClosable is set.
     */
    private static boolean messageScreen;
    /**
     * A yes/no confirmation is showing for confirmCommand. While it is set, processKeys sends keys
     * to commands 12 and 13.
     */
    private static boolean confirmOpen;
    private static boolean messageClosable;
    private static boolean menuSetupDone;
    /**
     * Command index waiting for confirmation; command 12 runs it again when the player says yes.
     */
    private static int confirmCommand;
    private static String confirmPrompt;
    /**
     * Menu ids by depth. menuDepth indexes the top entry, and selectionStack keeps the selection
     * each level had when a submenu was pushed over it.
     */
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    /**
     * Command indices of the current list menu's shown entries, filled by layoutCurrentMenu; nine
     * slots.
     */
    private static int[] menuItems = new int[9];
    private static int menuDepth;
    private static int menuSelection;
    private static int menuItemCount;
    /**
     * Type of the current menu, taken from its group record: 0 and 5 are lists, 1 is a text page,
     * and type 2 is drawn without a frame.
     */
    private static int menuType;
    private static int menuTitleIndex;
    /**
     * First list row drawn. run and layoutCurrentMenu keep menuSelection within visibleRowCount
     * rows from it.
     */
    private static int firstVisibleRow;
    /**
     * Submenu pushed on top of menu 0 the next time initMenu builds the menus, or -1.
     */
    private static int pendingSubmenu;
    /**
     * Menu pushed instead of menu 2 when initMenu runs with a round loaded, or -1.
     */
    private static int pendingPauseMenu;
    private static int visibleRowCount;
    /**
     * Top y of the selected list row, or -1 when no cursor is shown (text pages and
     * confirmations).
     */
    private static int cursorRowY;
    /**
     * Selection index inside a confirmation. Up and down move it, and it stays within
     * 0..textPageCount-1.
     */
    private static int dialogPage;
    /**
     * Scroll offset of the text view in 1/1024 pixel; drawTextLayout receives scrollPosition >>
     * 10.
     */
    private static int scrollPosition;
    /**
     * A running scroll eases from scrollFrom by scrollDelta over scrollDuration ms, with
     * scrollElapsed counted up by updateTextScroll. A duration of 0 means no scroll is running.
     */
    private static int scrollFrom;
    private static int scrollDelta;
    private static int scrollDuration;
    private static int scrollElapsed;
    private static int cameraX;
    private static int cameraY;
    /**
     * Which keys the text view takes. With bit 0 set, up and down scroll the text (processKeys and
     * run check it); 0 leaves them to the menus or the round.
     */
    private static int inputLatch;
    /**
     * inputLatch saved when a confirmation opens, and restored when it closes.
     */
    private static int latchBeforeDialog;
    /**
     * Latch of the in-game text view, kept by setInputLatch when keep is set; run restores it when
     * the game is entered again.
     */
    private static int roundInputLatch;
    /**
     * Text that the layout buffers describe; runs hold index ranges into it.
     */
    private static String layoutText;
    /**
     * Text runs as records of six shorts (start, length, x, y, width, height), with single
     * negative shorts between them as colour markers. layoutRunsUsed counts the shorts in use.
     */
    private static short[] layoutRuns = new short[1500];
    /**
     * Top y of each laid-out line, lineTopCount entries; scroll positions snap to these values.
     */
    private static short[] lineTops = new short[250];
    /**
     * Icon records of four shorts (type, x, y, height); iconRunsUsed counts the shorts in use.
     */
    private static short[] iconRuns = new short[240];
    private static int layoutRunsUsed;
    private static int iconRunsUsed;
    private static int scrollStopCount;
    private static int lineTopCount;
    private static int viewHeight;
    private static int textHeight;
    private static int textPageCount;
    private static int storedLayoutA;
    private static int lastScrollLine;
    private static int storedLayoutB;
    private static int storedLayoutWidth;
    private static int storedLayoutHeight;
    private static String storedLayoutText;
    private static boolean storedLayoutCentred;
    private static int boxX;
    private static int boxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textLeft;
    private static int textTop;
    private static int textWidth;
    private static int scrollLine;
    private static boolean hasLayout;
    private static byte[] wordList;
    private static int[] bucketOffsets;
    private static int[] decodeBuffer;
    private static int[] compareBuffer;
    private static int[] letterCodes;
    private static Random random;
    private static int mode;
    private static int startChoice;
    private static int startLevel;
    private static int levelIndex;
    private static short[] sineTable;
    private static int menuResetMark;
    private static int topMargin;
    private static int contentY;
    private static boolean boxed;
    private static boolean tilesMeasured;
    private static int cellWidth;
    private static int cellHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int rowHeight;
    private static int buttonPadding;
    private static int buttonMiddleHeight;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    private static boolean assetsLoaded;
    private static short[] wordIds;
    private static String dictionaryLetters;
    private static int[] letterScores;
    private static Node[] floatingTexts;
    private static int floatingTextHeight;
    private static int risingTextIndex;
    private static Board[] saveSlots;
    private static boolean resumePending;
    private static int saveIndex;
    private static int month;
    private static int dayOfMonth;
    private static int year;
    private static int dayOfYear;
    private static int dayIndex;
    private static boolean leapYear;
    private static String bannerText;
    private static boolean bannerClosing;
    private static boolean bannerActive;
    private static boolean bannerTimed;
    private static boolean bannerModal;
    private static Menu bannerAnchor;
    private static int bannerTimer;
    private static int bannerKind;
    private static boolean bannerAnsweredYes;
    private static int bannerLayoutWidth;
    private static int bannerCenterX;
    private static int bannerCenterY;
    private static int bannerDestX;
    private static int bannerDestY;
    private static int bannerDestX2;
    private static int bannerDestY2;
    private static int bannerCurX;
    private static int bannerCurY;
    private static int bannerCurX2;
    private static int bannerCurY2;
    private static int bannerTextBottom;
    private static boolean bannerQueued;
    private static Menu queuedBannerAnchor;
    private static String queuedBannerText;
    private static int queuedBannerWidth;
    private static int queuedBannerHeight;
    private static int queuedBannerTimeout;
    private static int queuedBannerKind;
    private static int buttonCount;
    private static int pressedButton;
    private static int firstButtonX;
    private static int firstButtonY;
    private static int firstButtonWidth;
    private static int firstLabelWidth;
    private static String firstButtonLabel;
    private static int secondButtonX;
    private static int secondButtonY;
    private static int secondButtonWidth;
    private static int secondLabelWidth;
    private static String secondButtonLabel;
    private static boolean bannerKeyPressed;
    private static int actorCount;
    private static GameState[] actors;
    private static int activeMask;
    private static int deferredCount;
    private static int[] deferredSprites;
    private static int focusedActor;
    private static String alphabet;
    private static Menu wordArea;
    private static Menu tileArea;
    private static Menu answerRow;
    private static Menu topBar;
    private static Menu bottomRect;
    private static Menu timerAndWordsArea;
    private static Menu screenArea;
    private static int floatingTextY;
    private static int scoreCenterX;
    private static Cursor wordListFade;
    private static int visibleRows;
    private static int stopCount;
    private static int wordScrollX;
    private static int wordScrollY;
    private static int wordScrollTargetX;
    private static int wordScrollTargetY;
    private static int wordScrollMaxX;
    private static int wordScrollMaxY;
    private static int rowToCenter;
    private static int wordListActor;
    private static int upArrow;
    private static int downArrow;
    private static boolean actionHeldA;
    private static boolean actionHeldB;
    private static int[] rowTops;
    private static int[] rowLetterOrders;
    private static int highlightedRow;
    private static int pauseTimer;
    private static int[] scrollStops;
    private static int listCellWidth;
    private static int listCellHeight;
    private static int[] stackSlotX;
    private static int[] stackSlotY;
    private static int stackRowActor;
    private static int stackSize;
    private static int[] stackTiles;
    private static int lastStackSize;
    private static int[] lastStackTiles;
    private static int[] stackSlotBonuses;
    private static Cursor tilesFade;
    private static Task[] letterSlots;
    private static int[] letterSlotX;
    private static int[] letterSlotY;
    private static int cursorSlot;
    private static int pointerX;
    private static boolean pointerShown;
    private static Cursor panelFade;
    private static int tileAreaOffsetY;
    private static Item[] items;
    private static int wordLength;
    private static boolean roundJustStarted;
    private static int timePlayed;
    private static boolean roundActive;
    private static boolean firstUpdatePending;
    private static boolean allWordsFound;
    private static int totalScore;
    private static int roundNumber;
    private static boolean isGameOver;
    private static boolean hasEnded;
    private static boolean canInteract;
    private static int timeLeft;
    private static int skipsLeft;
    private static int friendOnline;
    private static int currentSlot;
    private static int maxWordLength;
    private static int[] slotTimes;
    private static int[] slotHints;
    private static int[] slotOrders;
    private static boolean clockVisible;
    private static int rightSoftKeyLabel;
    private static int leftSoftKeyLabel;
    private static int giveUpLabel;
    private static int clearLabel;
    private static int recallLabel;
    private static int submitLabel;
    private static int pendingTicks;
    private static int tickTimer;
    private static boolean wordsAllocated;
    private static boolean wordListAllocated;
    private static String[] words;
    private static boolean[] wordFound;
    private static String[] listedWords;
    private static int[] cellStates;
    private static int wordCount;
    private static int[] levelLengths;
    private static int scoreShown;
    private static int tallyTimer;
    private static int scoreWidth;
    private static int clockBlinkMs;
    private static int timeShown;
    private static boolean actionLatchA;
    private static int actionTimerA;
    private static boolean actionLatchB;
    private static int actionTimerB;
    private static int currentScreen;
    private static boolean continuePressed;
    private static Cursor buttonFade;
    private static int entryLabelOffsetY;
    private static int buttonOffsetY;
    private static int scriptReadIndex;
    private static int scriptWriteIndex;
    private static boolean branchOnYes;
    private static boolean answeredYes;
    private static boolean branchSkipped;
    private static boolean skipAllowed;
    private static int[] scriptQueue;
    private static int[] scriptCopy;
    private static boolean emptyWordHintShown;
    private static boolean listExpanded;
    private static int frameLeft;
    private static int frameTop;
    private static int frameRight;
    private static int frameBottom;
    private static int frameDestLeft;
    private static int frameDestTop;
    private static int frameDestRight;
    private static int frameDestBottom;
    private static int selectionBarY;
    private static int selectionBarDestY;
    private static int listBoxWidth;
    private static int menuClosedProgress;
    private static int titleSlide;
    private static int packetIndex;
    private static boolean menuInitialized;
    private static int lastStep;
    private static boolean leavingGame;
    private static boolean gameDataLoaded;
    private static int lastDotTime;
    private static boolean dotsChanged;
    private static boolean fullScreenLoading;
    private static int dotPhase;

    /**
     * Loads the palette banks from "p" once, then the images of one graphics group from
     * {@code g<group>} unless that group is already cached.
     */
    private static void loadImageGroup(int group) {
        if (!palettesLoaded) {
            try {
                openStream("p", 0);
                int bankCount = dataIn.readByte(); // u8 palette bank count
                if (bankCount < 0) {
                    bankCount += 256;
                }
                palettes = new short[bankCount][];
                for (int i = 0; i < bankCount; i++) {
                    int paletteSize = dataIn.readByte(); // u8 palette size
                    if (paletteSize < 0) {
                        paletteSize += 256;
                    }
                    palettes[i] = new short[paletteSize];
                    for (int j = 1; j < paletteSize; j++) {
                        palettes[i][j] = dataIn.readShort(); // be16
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {
            }
        }
        // gameConstants[38 + group] up to gameConstants[39 + group] is the range of frameCache
        // slots owned by that group; the group counts as loaded when its first slot is filled.
        int frameIndex = gameConstants[group + 38];
        if (frameCache[frameIndex] != null) {
            return;
        }
        try {
            openStream(new StringBuffer().append("g").append(group).toString(), 0);
            while (frameIndex < gameConstants[group + 38 + 1]) {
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
            int bankIndex = dataIn.readUnsignedByte();
            frameCache[id] = new short[pixelCount + 3];
            int i = 0;
            boolean hasAlpha = false;
            for (; i < pixelCount; i++) {
                int paletteIndex = dataIn.readUnsignedByte();
                short pixel;
                if (paletteIndex == 0) {
                    pixel = 0;
                } else {
                    if (paletteIndex < 0) {
                        paletteIndex += 256;
                    }
                    pixel = palettes[bankIndex][paletteIndex];
                }
                if ((pixel & 0xf000) != 61440) {
                    hasAlpha = true;
                }
                frameCache[id][i] = pixel;
            }
            frameCache[id][pixelCount] = w;
            frameCache[id][pixelCount + 1] = h;
            frameCache[id][pixelCount + 2] = (short) (hasAlpha ? 1 : 0);
            dataIn.readUnsignedByte();
        } catch (Exception e) {
        }
    }


    /** Returns the height stored after the pixels of one image buffer. */
    private static int getImageHeight(int id) {
        return frameCache[id][frameCache[id].length - 3 + 1];
    }


    /** Returns the width stored after the pixels of one image buffer. */
    private static int getImageWidth(int id) {
        return frameCache[id][frameCache[id].length - 3];
    }


    /** Draws a cached image at an anchor point with one of the configured transforms. */
    private static void drawSprite(int id, int x, int y, int anchor, int transform) {
        short manipulation = gameConstants[transform + 41];
        DirectGraphics g2 = DirectUtils.getDirectGraphics(graphics);
        int pixelCount = frameCache[id].length - 3;
        int w = getImageWidth(id);
        int h = getImageHeight(id);
        boolean useAlpha = false;
        int pixelFormat = 444;
        int drawX = x
                - getAnchorX(anchor, (manipulation & 2) == 0 ? w : h);
        int drawY = y
                - getAnchorY(anchor, (manipulation & 2) == 0 ? h : w);
        if (frameCache[id][pixelCount + 2] != 0) {
            pixelFormat = 4444;
            useAlpha = true;
        }
        g2.drawPixels(frameCache[id], useAlpha, 0, w, drawX, drawY, w, h, manipulation, pixelFormat);
    }


    private static int getAnchorX(int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }


    private static int getAnchorY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }


    /** Draws text with a system or bitmap font, optionally outlined in black. */
    private static void drawText(int font, String text, int x, int y, int anchor) {
        if (text == null) {
            text = "";
        }
        int mode = font & 0x7f;
        if (mode >= 3) {
            x -= getAnchorX(anchor, measureText(font, text));
            y -= getAnchorY(anchor, getFontHeight(font));
        }
        int outlineFlag = font & 0x400;
        Graphics g2 = graphics;
        int fontId = mode;
        if (cachedGraphics != g2 || cachedFontFrame != frameNumber
                || cachedFontIndex != fontId) {
            cachedGraphics = g2;
            cachedFontFrame = frameNumber;
            cachedFontIndex = fontId;
            g2.setFont(getFont(fontId));
        }
        int savedColor = graphics.getColor();
        graphics.setColor(0);
        // Outline: the text in black, shifted one pixel left, up, right and down.
        if (outlineFlag != 0) {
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
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int glyph = findGlyph(id, text.charAt(i));
                int index = fontData[id - 3] + glyph;
                width += fontData[1 + index];
            }
            return width;
        }
        return getFont(font).stringWidth(text);
    }


    private static Font getFont(int font) {
        switch (font & 0x7f) {
            case 0:
                return fontBoldSmall;
            case 16:
                return smallFont;
            case 2:
                return fontPlainLarge;
            case 1:
                return fontBoldMedium;
            default:
                return null;
        }
    }


    private static int getFontHeight(int font) {
        int fontId = font & 0x7f;
        if (fontId >= 3) {
            return fontData[4 + (fontId - 3)];
        }
        switch (fontId) {
            case 0:
                return fontBoldSmall.getHeight();
            case 16:
                return smallFont.getHeight();
            case 2:
                return fontPlainLarge.getHeight();
            case 1:
                return fontBoldMedium.getHeight();
            default:
                return -1;
        }
    }


    private static void setClip(int x, int y, int w, int h) {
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
        currentTime = ((int) System.currentTimeMillis() - startTime);
        int i = 0;
        for (; i < 4; i++) {
            frameTimes[i] = 0;
        }
        lastLightsTime = 0;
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
        int period = frameTime - previousTime;
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = frameTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            averageFrameTime = (frameTime - frameTimes[4 - sampleCount])
                    / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }
        frameDelta = currentTime;
        currentTime += averageFrameTime;
        currentTime += ((frameTime - currentTime) >> 2);
        frameDelta = (currentTime - frameDelta);
        if (period < -2000 || period > 2000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame) {
            elapsedTime += frameDelta;
        }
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
        if (!loadingAnimation) {
            return;
        }
        updateTimer();
        if (currentTime - lastDotTime > 200) {
            lastDotTime = currentTime;
            dotPhase = (dotPhase + 1);
            dotsChanged = true;
            refreshScreen();
        }
    }


    /** Sends the configured key when the canvas is hidden and stops the game clock. */
    public final void hideNotify() {
        if (messageScreen && !confirmOpen) {
            instance.keyPressed(gameConstants[18] - 20);
        }
        if (inGame) {
            inGame = false;
            initMenu();
        }
    }


    /** Clears the key state when the canvas is shown again and sends the configured key. */
    public final void showNotify() {
        resetKeys();
        repaintDue = true;
        if (messageScreen && !confirmOpen) {
            instance.keyPressed(gameConstants[18] - 20);
        }
    }


    /** Reads record 1 of the given store; returns null if the store or record is missing. */
    private static byte[] readRecord(String storeName) {
        RecordStore rs = null;
        byte[] recordData = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            recordData = rs.getRecord(1);
        } catch (Exception re) {
        }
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
            rs = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            buffer.write(data, 0, data.length);
            byte[] recordData = buffer.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(recordData, 0, recordData.length);
            } else {
                rs.setRecord(1, recordData, 0, recordData.length);
            }
        } catch (Exception we) {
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
            dataIn = null;
        }
    }


    /**
     * Opens a resource of the jar, retrying up to 100 times, and skips {@code skip} bytes,
     * repeating the skip until it is done.
     */
    private static void openStream(String id, long skip) {
        try {
            tick();
            closeStream();
            int retry = 0;
            InputStream is = null;
            while (is == null && retry < 100) {
                is = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(id).toString());
                retry++;
            }
            DataInputStream dis = new DataInputStream(is);
            while (skip > 0) {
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
            int num = dataIn.read(output, offset, length);
            offset += num;
            length -= num;
        }
    }


    private static byte[] loadBytes(int id, int position, int size, byte[] dest) {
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
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, millis);
            } catch (Exception ex) {
            }
        }
    }


    /** Switches the backlight on when running and enabled in the options, otherwise off. */
    private static void updateLights() {
        int level = 0;
        if (running) {
            if (options[1] != 0) {
                level = 1;
            }
        }
        try {
            DeviceControl.setLights(0, (level != 0 ? 100 : 0));
        } catch (Exception ex) {
        }
    }


    /** Drops the cached strings of one text section. */
    private static void clearStrings(int index) {
        for (int i = gameConstants[(index + 33)]; i < gameConstants[(33 + (index + 1))]; i++) {
            strings[i] = null;
        }
    }


    /** Loads the strings of one text section from "l" unless they are already loaded. */
    private static void loadStrings(int index) {
        if (strings[gameConstants[(index + 33)]] != null) {
            return;
        }
        try {
            // resourceLocations gives the byte offset of the section inside "l"; its strings follow
            // one another in slot order.
            openStream("l", resourceLocations[index]);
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
        int pos = input.indexOf(key);
        if (pos == -1) {
            return input;
        }
        return new StringBuffer().append(
                input.substring(0, pos)).append(value).append(
                input.substring(pos + key.length(), input.length()))
                .toString();
    }


    /** Clears the queued key events and the held-key flags. */
    private static void resetKeys() {
        keyQueueLength = 0;
        for (int i = 0; i < 80; i++) {
            keyStates[i] = false;
        }
    }


    /** Queues a key press; key codes are shifted by 20 into 0..79, others are ignored. */
    public final void keyPressed(int key) {
        key = key + 20;
        boolean outOfRange = (key < 0 || key >= 80);
        if (outOfRange) {
            return;
        }
        inputPending = true;
        synchronized (keyQueue) {
            if (keyQueueLength >= 19) {
                resetKeys();
            }
            keyQueue[keyQueueLength] = key;
            keyQueuePressed[keyQueueLength] = true;
            keyQueueLength++;
        }
    }


    /** Queues a key release; key codes are shifted by 20 into 0..79, others are ignored. */
    public final void keyReleased(int key) {
        key = key + 20;
        boolean outOfRange = (key < 0 || key >= 80);
        if (outOfRange) {
            return;
        }
        inputPending = true;
        synchronized (keyQueue) {
            if (keyQueueLength >= 19) {
                resetKeys();
            }
            keyQueue[keyQueueLength] = key;
            keyQueuePressed[keyQueueLength] = false;
            keyQueueLength++;
        }
    }


    /**
     * Replays the queued key events in arrival order, then empties the queue. keyQueuePressed[idx]
     * tells a press from a release. Each key code indexes keyStates, so it must stay below 80.
     */
    private static void processKeys() {
        int idx;
        for (idx = 0; idx < keyQueueLength; idx++) {
            int key = keyQueue[idx];

            if (keyQueuePressed[idx]) {
                keyStates[key] = true;

                if (inputLatch != 0) {
                    boolean handled = false;
                    if ((inputLatch & 1) == 1) {
                        if (matchesKey(key, 131086)) {
                            scrollTextBox(4);
                            handled = true;
                        } else if (matchesKey(key, 131088)) {
                            scrollTextBox(2);
                            handled = true;
                        }
                    }
                    if (handled) {
                        continue;
                    }
                }

                if (!inGame) {
                    if (!enterGameRequested) {
                        if (confirmOpen) {
                            if (matchesKey(key, 262162)) {
                                handleCommand(12, 1);
                            }
                            if (matchesKey(key, 13)) {
                                handleCommand(13, 1);
                            }

                            if (matchesKey(key, 131086) && --dialogPage < 0) {
                                dialogPage = 0;
                            }

                            // The check is ">= textPageCount - 1", so the selection stops at the last
                            // entry. An empty list (textPageCount 0) would leave dialogPage at -1.
                            if (matchesKey(key, 131088) && ++dialogPage >= textPageCount - 1) {
                                dialogPage = textPageCount - 1;
                            }

                        } else if (messageScreen) {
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
                                    blinkPhase = true;
                                    blinkTime = currentTime;
                                    if ((menuSelection += dir) < 0) {
                                        menuSelection = menuItemCount - 1;
                                    }
                                    if (menuSelection >= menuItemCount) {
                                        menuSelection = 0;
                                    }

                                    // Each menu action owns four gameConstants entries starting at
                                    // index 158; the third entry of the four is the flag tested
                                    // here.
                                    if (gameConstants[158 + ((menuItems[menuSelection] << 2) + 2)] == 0) {
                                        dir = 0;
                                    }
                                }

                                int action = menuItems[menuSelection];
                                if (!matchesKey(key, 262162) && !matchesKey(key, 131101) && !matchesKey(key, 131103)) {
                                    break;
                                }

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
                                if (menuDepth >= 0 && (menuStack[menuDepth] == 12 && matchesKey(key, 13))) {
                                    updateTopMargin(0);
                                    popMenu();
                                }

                                if (!matchesKey(key, 131086) && !matchesKey(key, 131088)) {
                                    continue;
                                }
                                blinkPhase = true;
                                blinkTime = currentTime;
                                continue;
                            default:
                                break;
                            }

                            if (matchesKey(key, 13)) {
                                if (menuDepth == 0) {
                                    if (roundLoaded) {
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
                    if (matchesKey(key, 13) && (!bannerModal || bannerKind != 3 && bannerKind != 2)) {
                        inGame = false;
                        initMenu();
                    } else if (bannerModal) {
                        handleBannerKeyPress(key);
                    } else {
                        if (bannerActive) {
                            handleBannerKeyPress(key);
                        }
                        if (matchesKey(key, 68) && canInteract && !isGameOver) {
                            setListExpanded(!listExpanded);
                        }

                        if (listExpanded) {
                            if (levelIndex != 0) {
                                if (!matchesKey(key, 131076) && !matchesKey(key, 69)) {
                                    // In the expanded list view with a non-zero levelIndex, only the
                                    // stop-snapping keys have an effect. Everything else below is
                                    // for the full board view.
                                    if ((matchesKey(key, 131078) || matchesKey(key, 71)) && canInteract && !isGameOver) {
                                        snapToNextStop(true);
                                    }
                                } else if (canInteract && !isGameOver) {
                                    snapToPrevStop(true);
                                }
                            }

                        } else {
                            // In currentScreen 3 this key, or the submit key group, only raises
                            // continuePressed and skips the rest of the handling for this key.
                            if (matchesKey(key, 14) || currentScreen == 3 && matchesKey(key, 131084)) {
                                if (currentScreen == 3) {
                                    continuePressed = true;
                                    continue;
                                }
                                if (!isGameOver) {
                                    shuffleTiles(true);
                                    if (findActiveTile() == -1) {
                                        selectNextTile(true);
                                    }
                                }
                            }

                            // Board actions need tilesFade.state == 1. The hold timers are still
                            // armed, so repeat timing stays the same.
                            boolean tilesShown = false;
                            if (tilesFade.state == 1) {
                                tilesShown = true;
                            }
                            if (matchesKey(key, 131078)) {
                                if (canInteract && !isGameOver && tilesShown) {
                                    selectNextTile(true);
                                }
                                actionLatchB = true;
                                actionTimerB = 200;
                            } else if (matchesKey(key, 131076)) {
                                if (canInteract && !isGameOver && tilesShown) {
                                    selectPrevTile(true);
                                }
                                actionLatchA = true;
                                actionTimerA = 200;
                            } else if (matchesKey(key, 69)) {
                                if (levelIndex != 0) {
                                    snapToPrevStop(true);
                                    if (!actionLatchA) {
                                        actionLatchA = true;
                                        actionTimerA = 200;
                                    }
                                } else if (canInteract && !isGameOver) {
                                    selectPrevFree();
                                }
                            } else if (matchesKey(key, 71)) {
                                if (levelIndex != 0) {
                                    snapToNextStop(true);
                                    if (!actionLatchB) {
                                        actionLatchB = true;
                                        actionTimerB = 200;
                                    }
                                } else if (canInteract && !isGameOver) {
                                    selectNextFree();
                                }
                            } else if (matchesKey(key, 131084)) {
                                if (canInteract && !isGameOver && tilesShown) {
                                    TextBuffer word = new TextBuffer();

                                    // The current selection is copied before scoring so that
                                    // lastStackTiles keeps the most recently submitted word.
                                    if (stackSize > 0) {
                                        for (int slotIdx = 0; slotIdx < stackSize; slotIdx++) {
                                            lastStackTiles[slotIdx] = stackTiles[slotIdx];
                                        }

                                        lastStackSize = stackSize;
                                    }

                                    word.text = "";
                                    word.score = 0;

                                    // Letter and word multipliers of the slots the tiles lie on
                                    int wordMultiplier = 0;
                                    for (int slotIdx = 0; slotIdx < stackSize; slotIdx++) {
                                        int bonus = stackSlotBonuses[slotIdx];
                                        int letterMultiplier = 1;
                                        if (bonus != 0) {
                                            switch (bonus) {
                                            case 1:
                                                letterMultiplier = 2;
                                                break;
                                            case 2:
                                                letterMultiplier = 3;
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

                                        int pieceIdx = items[stackTiles[slotIdx]].actorId;
                                        int letterPoints = (pieceIdx < 0) ? 0 : letterScores[actors[pieceIdx].imageOrLetter];

                                        word.score += letterPoints * letterMultiplier;
                                    }

                                    if (wordMultiplier > 0) {
                                        word.score *= wordMultiplier;
                                    }

                                    for (int charIdx = 0; charIdx < stackSize; charIdx++) {
                                        int pieceIdx = items[stackTiles[charIdx]].actorId;
                                        String charStr;
                                        if (pieceIdx < 0) {
                                            charStr = "";
                                        } else {
                                            // A piece whose imageOrLetter is -1 is written as "?". Its
                                            // score still comes from letterScores at that index,
                                            // in the loop above.
                                            if (actors[pieceIdx].imageOrLetter != -1) {
                                                charStr = alphabet.substring(actors[pieceIdx].imageOrLetter,
                                                        actors[pieceIdx].imageOrLetter + 1);
                                            } else {
                                                charStr = "?";
                                            }
                                        }
                                        word.text += charStr;
                                    }


                                    // A word is submitted only when levelIndex is 0. An empty word
                                    // shows the hint once per emptyWordHintShown reset.
                                    if (word.text.length() > 0) {
                                        if (levelIndex == 0) {
                                            submitWord(word);
                                        }
                                    } else {
                                        if (!emptyWordHintShown) {
                                            emptyWordHintShown = true;
                                            showPopupAt(strings[72], screenArea, 2);
                                        }
                                    }
                                }
                            } else if (matchesKey(key, 131074)) {
                                if (canInteract && !isGameOver && tilesShown) {
                                    if (stackSize <= 0) {
                                        restoreLastWord();
                                    } else {
                                        int removed;
                                        if ((removed = popTile(true)) != -1) {
                                            cursorSlot = removed;
                                        }
                                        if (findActiveTile() == -1) {
                                            selectNextTile(true);
                                        }
                                    }
                                }

                                if (levelIndex == 0 && !actionLatchB) {
                                    actionLatchB = true;
                                    actionTimerB = 500;
                                }
                            } else if (matchesKey(key, 131072) && canInteract && !isGameOver) {
                                int targetIdx;

                                if (tilesShown && (targetIdx = findActiveTile()) != -1) {
                                    pushTile(targetIdx);
                                    if (!selectNextTile(false)) {
                                        selectPrevTile(true);
                                    }
                                }

                                if (levelIndex == 0 && !actionLatchA) {
                                    actionLatchA = true;
                                    actionTimerA = 500;
                                }
                            }
                        }
                    }
                }
            } else if (keyStates[key]) {
                keyStates[key] = false;
                if (inGame) {
                    if (bannerModal) {
                        handleBannerKeyRelease(key);
                    } else {
                        if (bannerActive) {
                            handleBannerKeyRelease(key);
                        }

                        if (listExpanded) {
                            if (levelIndex != 0) {
                                if (!matchesKey(key, 131076) && !matchesKey(key, 69)) {
                                    if ((matchesKey(key, 131078) || matchesKey(key, 71)) && canInteract && !isGameOver) {
                                        snapToNextStop(false);
                                    }
                                } else if (canInteract && !isGameOver) {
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
                            } else if (levelIndex == 0) {
                                if (matchesKey(key, 131072)) {
                                    actionLatchA = false;
                                } else if (matchesKey(key, 131074)) {
                                    actionLatchB = false;
                                }
                            }

                            if (nextReleased && actionLatchB) {
                                actionLatchB = false;
                                if (actionTimerB <= 0) {
                                    actionHeldB = false;
                                }
                            }

                            if (prevReleased && actionLatchA) {
                                actionLatchA = false;
                                if (actionTimerA <= 0) {
                                    actionHeldA = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The queue is emptied only after every event is handled. Keys queued on the phone's
        // thread after the loop last read keyQueueLength are kept for the next frame.
        synchronized (keyQueue) {
            int left = 0;
            for (; idx < keyQueueLength; idx++, left++) {
                keyQueue[left] = keyQueue[idx];
                keyQueuePressed[left] = keyQueuePressed[idx];
            }
            keyQueueLength = left;
        }
    }


    // Key values of 65536 and above stand for a group of keys: the high half is the
    // group size and the low half the group's offset in gameConstants.
    private static boolean isKeyHeld(int keyIndex) {
        // Grouped value: the group size is keyIndex >> 16 and the first entry sits at
        // gameConstants[keyIndex & 65535]. For example, 131086 is 2 << 16 | 14, so it checks
        // gameConstants[14] and gameConstants[15].
        if (keyIndex >= 65536) {
            for (int i = 0; i < (keyIndex >> 16); i++) {
                short subKey;

                // Table entries of 80 or more have no slot in keyStates, so they are skipped here
                // and never count as held.
                if ((subKey = gameConstants[(keyIndex & 65535) + i]) < 80 && keyStates[subKey]) {
                    return true;
                }
            }
            return false;
        }

        // Single key codes must be below 80, the size of keyStates; larger values report not held
        // rather than going out of bounds.
        if (keyIndex < 80) {
            return keyStates[keyIndex];
        } else {
            return false;
        }
    }


    private static boolean matchesKey(int key, int checkKey) {
        if (checkKey < 65536) {
            return key == checkKey;
        }

        // Same decoding as in isKeyHeld. For example, 262162 is 4 << 16 | 18, so it matches any of
        // gameConstants[18..21].
        for (int i = 0; i < (checkKey >> 16); i++) {
            if (gameConstants[(checkKey & 65535) + i] == key) {
                return true;
            }
        }
        return false;
    }


    private void requestRepaint() {
        paintFinished = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }


    public final void paint(Graphics g) {

        cachedFontIndex = -1;
        if (!paintRequested) {
            return;
        }

        paintRequested = false;
        DirectUtils.getDirectGraphics(g);

        graphics = g;

        if (loadingScreen) {
            if (loadingBoxPending) {
                String loadingMessage = strings[19];

                for (int i = 0; i < 1 + (loadingBoxPhase % 3); i++) {
                    loadingMessage += '.';
                }

                loadingBoxPhase++;

                int boxWidth = measureText(0, strings[19] + "...");
                boxWidth += boxWidth >> 2;
                int boxHeight = fontBoldSmall.getHeight();
                int offsetY = (64 - (boxHeight >> 1)) - boxHeight;

                graphics.setColor(0);
                graphics.fillRect((64 - (boxWidth >> 1)) - 1, offsetY + 2, boxWidth, boxHeight << 1);
                graphics.setColor(0x735E);
                graphics.fillRect(64 - (boxWidth >> 1), offsetY, boxWidth, boxHeight << 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(64 - (boxWidth >> 1), offsetY, boxWidth, boxHeight << 1);

                drawText(0, loadingMessage, 64 - (measureText(0, strings[19] + "...") >> 1),
                        64, Graphics.BOTTOM | Graphics.LEFT);
                loadingBoxPending = false;
            } else {
                drawLoadingScreen();
            }
        } else if (!inGame) {
            paintScreen();
        } else {
            drawBackground();

            if (roundActive) {
                drawTopBar();
                if (wordListFade.progress > 0) {
                    // The progress is shifted into an sineTable index; the scale is in 1/256 units.
                    // For example, a scale of 128 draws the popup at half size around its centre.
                    short scale = sineTable[wordListFade.progress << 7 >> 12];
                    int dx = wordArea.x + (wordArea.width >> 1);
                    int dy = wordArea.y + (wordArea.height >> 1);
                    int dw = (wordArea.width * scale) >> 8;
                    int dh = (wordArea.height * scale) >> 8;
                    int rx = dx - (dw >> 1);
                    int ry = dy - (dh >> 1);

                    drawFrame(rx, ry, dw, dh);
                    if (stopCount > 0 && visibleRows > 0) {
                        setClip(rx + 4, ry + 2, dw - 8, dh - 4);
                        if (levelIndex == 0) {
                            drawWordList();
                        }
                        setClip(rx + 4, ry + 2, dw - 8, dh - 4);
                        setClip(0, 0, 128, 128);
                    }
                }

                if (!listExpanded) {
                    drawTileArea();
                    drawAnswerCells();
                    drawSprites();
                    drawFloatingTexts();
                } else {

                    drawActor(upArrow);
                    drawActor(downArrow);
                    drawActor(leftSoftKeyLabel);
                }
                if (bannerActive) {
                    int bannerLeft = bannerCurX >> 11;
                    int bannerTop = bannerCurY >> 11;
                    int bannerRight = bannerCurX2 >> 11;
                    int bannerBottom = bannerCurY2 >> 11;

                    if (bannerRight - bannerLeft > 0 && bannerBottom - bannerTop > 0) {
                        drawFrame(bannerLeft, bannerTop, bannerRight - bannerLeft, bannerBottom - bannerTop);
                    }
                    // The frame uses the full height, but text is clipped at bannerTextBottom.
                    if (bannerBottom > bannerTextBottom) {
                        bannerBottom = bannerTextBottom;
                    }
                    setClip(bannerLeft, bannerTop, bannerRight - bannerLeft, bannerBottom - bannerTop);

                    graphics.setColor(0xFFFFFF);
                    drawTextLayout(0, textLeft, textTop, scrollPosition >> 10);
                    if (bannerKind != 0 && buttonCount > 0 && buttonFade.state != 2 && buttonFade.state != 3) {
                        setClip(0, 0, 128, 128);
                        drawButton(firstButtonX, firstButtonY, firstLabelWidth, firstButtonWidth,
                                pressedButton == 1, true);
                        graphics.setColor(0xFFFFFF);
                        drawText(0, firstButtonLabel, firstButtonX, firstButtonY - (getFontHeight(0) >> 1),
                                Graphics.TOP | Graphics.HCENTER);

                        if (buttonCount > 1) {
                            drawButton(secondButtonX, secondButtonY, secondLabelWidth, secondButtonWidth,
                                    pressedButton == 2, true);
                            graphics.setColor(0xFFFFFF);
                            drawText(0, secondButtonLabel, secondButtonX, secondButtonY - (getFontHeight(0) >> 1),
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    setClip(0, 0, 128, 128);

                    boolean showUp = false;
                    if (scrollLine > 0 || scrollPosition > 0) {
                        showUp = true;
                    }

                    boolean showDown = false;
                    if (scrollLine < scrollStopCount - 1) {
                        showDown = true;
                    }
                    drawScrollArrows(showUp, showDown);
                }

            }

        }

        paintFinished = true;

    }


    private static void refreshScreen() {
        if (!paintFinished) {
            return;
        }

        repaintDue = false;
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


    public final void run() {
        loadingAnimation = false;
        paintFinished = true;
        inputLatch = 0;
        initView(0, 0);
        scrollPosition = 0;
        scrollElapsed = 0;
        scrollDuration = 0;
        layoutText = null;
        try {
            openStream("i", 0L);
            fontData = new byte[20];
            readFully(0, 20, fontData);
            gameConstants = new short[246];
            for(int idx = 0; idx < 246; idx++) gameConstants[idx] = dataIn.readShort();
            resourceLocations = new int[70];
            for(int idx = 0; idx < 70; idx++) resourceLocations[idx] = dataIn.readInt();
            closeStream();
        } catch(IOException ex) {}
        // The start-up work is skipped when loadingAnimation is already set. It is set further down
        // just before loadImageGroup(0), so this block normally runs once per thread start.
        if(!loadingAnimation) {
            startTime = (int)System.currentTimeMillis();
            currentTime = 0;
            frameTime = 0;
            previousTime = 0;
            resetTimer();
            if((options = readRecord("ropt")) == null || options.length != 4) {
                options = new byte[4];
                for(int idx = 0; idx < 4; idx++) options[idx] = 0;
                options[0] = 1;
                options[1] = 1;
            }
            messageScreen = true;
            pendingSubmenu = -1;
            messageClosable = false;
            menuSetupDone = false;
            menuTitleIndex = -1;
            pendingPauseMenu = -1;
            cursorRowY = -1;
            confirmOpen = false;
            dotPhase = 0;
            fullScreenLoading = true;
            // Trigonometric lookup table, 512 steps per turn, scaled by 256
            short[] wave = new short[512];
            long seedA = 1073741824L, seedB = 1073660973L;
            wave[128] = 256;
            wave[129] = 255;
            for(int idx = 2; idx < 128; idx++) {
                long seedC = ((2147321946L * seedB) >> 30) - seedA;
                wave[idx + 0x80 & 0x1ff] = (short)(seedC >> 22);
                seedA = seedB;
                seedB = seedC;
            }
            for(int idx = 127; idx >= 0; idx--) wave[0x180 - idx & 0x1ff] = (short)-wave[idx + 0x80 & 0x1ff];
            for(int idx = 255; idx > 0; idx--) wave[idx + 0x180 & 0x1ff] = (short)-wave[idx + 0x80 & 0x1ff];
            sineTable = wave;
            startChoice = 0;
            startLevel = 0;
            levelIndex = -1;
            menuResetMark = -1;
            boxed = false;
            tilesMeasured = false;
            prepareScreen();
            frameDestLeft = 16384;
            frameDestTop = getTopPadding() << 11;
            frameDestRight = 245760;
            frameDestBottom = 202752;
            frameLeft = 16384;
            frameTop = getTopPadding() << 11;
            frameRight = 245760;
            frameBottom = 202752;
            saveSlots = new Board[1];
            resumePending = false;
            for(int idx = 0; idx < 1; idx++) {
                saveSlots[0] = new Board();
                saveSlots[0].tileLetters = new int[5];
                saveSlots[0].slotOrders = new int[5];
                saveSlots[0].slotTimes = new int[5];
                saveSlots[0].hasRound = false;
                saveSlots[0].wrap = false;
            }
            assetsLoaded = false;
            month = 0;
            dayOfMonth = 0;
            year = 0;
            dayOfYear = 0;
            leapYear = false;
            mode = 0;
            firstUpdatePending = false;
            allWordsFound = false;
            roundNumber = -1;
            clockVisible = false;
            isGameOver = false;
            hasEnded = false;
            canInteract = false;
            currentSlot = -1;
            rightSoftKeyLabel = -1;
            leftSoftKeyLabel = -1;
            giveUpLabel = -1;
            clearLabel = -1;
            recallLabel = -1;
            submitLabel = -1;
            pendingTicks = 0;
            tickTimer = 0;
            actionLatchA = false;
            actionTimerA = 0;
            actionLatchB = false;
            actionTimerB = 0;
            currentScreen = -1;
            continuePressed = false;
            wordsAllocated = false;
            wordListAllocated = false;
            actorCount = 0;
            focusedActor = -1;
            activeMask = 0;
            deferredCount = 0;
            alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00b4\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6x\u00d8\u00d9\u00da\u00db\u00dc\u00ddclr 0123456789.,?!\\-/:_+&*<>";
            wordLength = 0;
            wordArea = new Menu();
            tileArea = new Menu();
            answerRow = new Menu();
            topBar = new Menu();
            bottomRect = new Menu();
            timerAndWordsArea = new Menu();
            screenArea = new Menu();
            resetRect(wordArea);
            resetRect(tileArea);
            resetRect(answerRow);
            resetRect(topBar);
            resetRect(bottomRect);
            resetRect(timerAndWordsArea);
            resetRect(screenArea);
            cursorSlot = 0;
            pointerX = 0;
            pointerShown = true;
            tileAreaOffsetY = 0;
            resetFade((panelFade = new Cursor()));
            stackSize = 0;
            lastStackSize = 0;
            stackRowActor = -1;
            resetFade((tilesFade = new Cursor()));
            visibleRows = 0;
            stopCount = 0;
            wordScrollX = 0;
            wordScrollY = 0;
            wordScrollTargetX = 0;
            wordScrollTargetY = 0;
            rowToCenter = -1;
            wordListActor = -1;
            upArrow = -1;
            downArrow = -1;
            highlightedRow = -1;
            actionHeldA = false;
            actionHeldB = false;
            resetFade((wordListFade = new Cursor()));
            scrollStops = new int[0];
            measureFloatingTextHeight();
            roundActive = false;
            resetFade((buttonFade = new Cursor()));
            measureFloatingTextHeight();
            leavingGame = false;
            gameDataLoaded = false;
            menuInitialized = false;
            lastDotTime = currentTime;
            loadStrings(0);
            loadingAnimation = true;
            loadImageGroup(0);
            startupDone = true;
        }
        roundLoaded = false;
        inGame = false;
        loadingScreen = false;
        repaintDue = false;
        loadingBoxPending = false;
        initMenu();
        resetKeys();
        int state;
        while(gameThread != null) {
            updateTimer();
            if(frameTime - lastLightsTime >= 3000L) {
                updateLights();
                lastLightsTime = frameTime;
            }
            processKeys();
            if(inputLatch != 0) {
                if((inputLatch & 1) != 0) {
                    // Scroll momentum is applied only while a text view is active, shown by bit 1
                    // of inputLatch. The amount is proportional to frameDelta, so scrolling speed
                    // does not depend on the frame rate. Scrolling up is also allowed when
                    // scrollPosition is above zero.
                    if(isKeyHeld(131086) && !isScrolling() && (scrollLine > 0 || scrollPosition > 0))
                        moveTextView(-frameDelta * 48);
                    if(isKeyHeld(131088) && !isScrolling() && scrollLine < scrollStopCount - 1)
                        moveTextView(frameDelta * 48);
                }
            }
            if(!inGame) {
                if(messageScreen) {
                    if(!confirmOpen && !messageClosable) {
                        if(!gameDataLoaded) {
                            gameDataLoaded = true;
                            loadGame();
                        }
                        if(options[3] == 0)
                            options[3] = 5;
                        instance.keyPressed(gameConstants[18] - 20);
                        messageClosable = true;
                    }
                    repaintDue = true;
                    state = 1;
                } else if(!enterGameRequested) {
                    while(firstVisibleRow > menuSelection) firstVisibleRow--;
                    while(firstVisibleRow + visibleRowCount <= menuSelection) firstVisibleRow++;
                    updateCursor();
                    updateMenuFrame();
                    repaintDue = true;
                    state = 1;
                } else {
                    state = 0;
                }
            } else {
                if(leavingGame) {
                    changeMode(16);
                    setDeleteSaveHidden(false);
                    fullScreenLoading = true;
                    state = 0;
                } else {
                    // leavingGame is sticky: once updateRound() reports true it stays set. The game is
                    // saved on that frame, and the next frame takes the leave-game branch above.
                    if(leavingGame |= updateRound()) saveGame(false);
                    repaintDue = true;
                    state = 1;
                }
            }
            // state 0 means switch sides. If in game, the game is saved and torn down and the menu
            // is shown. If in menu, the game is entered; a full load happens only when roundLoaded is
            // not yet set.
            if(state == 0) {
                if(inGame) {
                    fullScreenLoading = true;
                    // isGameOver suppresses the save on exit. The flag passed to saveGame is true only
                    // when mode is 32.
                    if(!isGameOver) {
                        saveSlot();
                        boolean flagOn = false;
                        if(mode == 32) flagOn = true;
                        saveGame(flagOn);
                    }
                    endRound();
                    if(assetsLoaded) {
                        assetsLoaded = false;
                        wordIds = null;
                        wordList = null;
                        letterCodes = null;
                        bucketOffsets = null;
                        decodeBuffer = null;
                        compareBuffer = null;
                    }
                    clearStrings(3);
                    // Frees the cached frames in the half-open range from gameConstants[39] up to
                    // gameConstants[40]. This must come before System.gc() so the memory can actually be
                    // reclaimed.
                    for(int k = gameConstants[39]; k < gameConstants[40]; k++) frameCache[k] = null;
                    System.gc();
                    resetTimer();
                    roundLoaded = false;
                    inGame = false;
                    repaintDue = false;
                    initMenu();
                    resetKeys();
                } else {
                    repaintDue = false;
                    inGame = true;
                    if(!roundLoaded) {
                        clearStrings(2);
                        confirmPrompt = null;
                        resetTimer();
                        roundLoaded = true;
                        fullScreenLoading = true;
                        letterScores = loadInts(0, 62, 340, null);
                        byte[] letterBytes;
                        letterCodes = new int[(letterBytes = loadBytes(resourceLocations[58], resourceLocations[59], resourceLocations[60], null)).length];
                        for(int j = 0; j < letterCodes.length; j++) letterCodes[j] = letterBytes[j] & 0xff;
                        wordList = loadBytes(resourceLocations[55], resourceLocations[56], resourceLocations[57], null);
                        bucketOffsets = loadInts(resourceLocations[61], resourceLocations[62], resourceLocations[63], null);
                        loadShorts(resourceLocations[67], resourceLocations[68], resourceLocations[69], null);
                        decodeBuffer = new int[6];
                        compareBuffer = new int[6];
                        wordIds = loadShorts(0, 16129, 4998, null);
                        String text = "";
                        for(int j = 0; j < letterCodes.length; j++) text += (char)(letterCodes[j] & 0xff);
                        dictionaryLetters = text;
                        assetsLoaded = true;
                        measureLetterTiles();
                        loadStrings(3);
                        loadImageGroup(1);
                        updateDate();
                        int savedOption = startChoice;
                        int savedLevel = startLevel;
                        boolean flagOn = false;
                        if(savedOption == 2) flagOn = true;
                        startRound(savedLevel, flagOn);
                        // The pending start choice is consumed here. startChoice is reset to 0 and
                        // startLevel to -1, so a later re-entry does not repeat it.
                        startChoice = 0;
                        startLevel = -1;
                        leavingGame = false;
                    } else if(storedLayoutText != null) {
                        buildTextLayout(storedLayoutA, storedLayoutB, storedLayoutText, storedLayoutWidth, storedLayoutHeight, false, storedLayoutCentred);
                        inputLatch = roundInputLatch;
                    }
                    resetKeys();
                }
            }
            updateTextScroll();
            if(repaintDue) {
                instance.requestRepaint();
                // Blocks the game thread until the paint cycle sets paintFinished again, and keeps
                // waiting while key events keep setting inputPending. This keeps the logic in step
                // with rendering.
                do {
                    inputPending = false;
                    try {
                        Thread.yield();
                    } catch(Exception ex) {}
                } while(!paintFinished || inputPending);
                repaintDue = false;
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
        // While messageScreen is set, only the first string bank is loaded and no menu is pushed.
        if (messageScreen) {
            loadStrings(1);
            return;
        }
        enterGameRequested = false;
        menuDepth = -1;
        if (roundLoaded) {
            if (pendingPauseMenu != -1) {
                pushMenu(pendingPauseMenu);
                pendingPauseMenu = -1;
                return;
            }
            pushMenu(2);
            return;
        }
        loadStrings(2);
        // The one-time menu setup is guarded by menuSetupDone, which is set at the end of this block.
        // That way the layout and gauge values are computed only on the first visit.
        if (!menuSetupDone) {
            changeMode(16);
            // buttonMiddleHeight is the row height minus 14, clamped to zero. With a 13-pixel font it is
            // 0.
            buttonMiddleHeight = (rowHeight = getFontHeight(0) + 1) - 14;
            buttonPadding = 6;
            if (buttonMiddleHeight < 0) {
                buttonMiddleHeight = 0;
            }
            tick();
            tileWidth = measureText(0, "W") + 2;
            tileHeight = getFontHeight(0) + 2;
            cellWidth = tileWidth + 2;
            cellHeight = tileHeight + 1 + 2;
            frameDestLeft = 16384;
            frameDestTop = getTopPadding() << 11;
            frameDestRight = 245760;
            frameDestBottom = 202752;
            frameLeft = 16384;
            frameTop = getTopPadding() << 11;
            frameRight = 245760;
            frameBottom = 202752;
            titleSlide = 0;
            menuClosedProgress = 0;
            listBoxWidth = 0;
            packetIndex = -1;
            lastStep = 0;
            updateTopMargin(0);
            menuInitialized = true;
            // resumePending means a saved game is pending. The start option is queued as a resume (startChoice
            // 2) for saveIndex, and enterGameRequested makes the main loop enter the game right away.
            if (resumePending) {
                startChoice = 2;
                startLevel = saveIndex;
                setDeleteSaveHidden(true);
                resetSelection();
                menuResetMark = -1;
                enterGameRequested = true;
            }
            menuSetupDone = true;
        }
        pushMenu(0);
        if (pendingSubmenu != -1) {
            pushMenu(pendingSubmenu);
            pendingSubmenu = -1;
        }
    }

    /**
     * The return value is inverted: false means a confirmation dialog was just opened and the
     * action must wait; true means the command needs no confirmation or one is already showing.
     * Each gameConstants command record is 4 shorts long, starting at index 158.
     */
    private static boolean openDialog(int index) {
        setClip(0, 0, 128, 128);
        short flag = gameConstants[158 + (index << 2) + 1];
        if (!confirmOpen && flag == 1) {
            confirmOpen = true;
            confirmCommand = index;
            latchBeforeDialog = inputLatch;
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
            confirmPrompt = label;
            if (label == null) {
                confirmPrompt = replacePlaceholder(strings[4], strings[gameConstants[158 + (index << 2) + 3]], 1);
            }
            layoutTextBox(0, "\u0016" + confirmPrompt, 8, getTopPadding(), 112, 99 - getTopPadding(), 4, 4, 15, false);
            setInputLatch(-1, false);
            dialogPage = 0;
            return false;
        }
        return true;
    }

    private static void handleCommand(int index, int value) {
        short kind = gameConstants[158 + (index << 2)];
        short arg = gameConstants[158 + (index << 2) + 1];
        if (kind == 1 && value == 1) {
            pushMenu(arg);
        }
        if (kind == 4 && value == 1) {
            options[arg] = (byte) (1 - options[arg]);
            saveOptions();
            if (arg == 0 && options[0] != 0) {
                vibrate(200);
            }
            if (arg == 1) {
                updateLights();
            }
        }
        if (kind == 2 && value == 1 && openDialog(index)) {
            if (index == 9) {
                enterGameRequested = true;
            }
            if (index == 5) {
                gameMidlet.destroyApp(false);
            }
            if (index == 11) {
                popMenu();
            }
            // Index 12 confirms the dialog: it re-runs the saved command with confirmOpen still true,
            // so openDialog passes through. Only after that is the dialog closed and the cursor
            // restored.
            if (index == 12) {
                handleCommand(confirmCommand, 1);
                confirmOpen = false;
                setInputLatch(latchBeforeDialog, false);
            }
            if (index == 13) {
                confirmOpen = false;
                setInputLatch(latchBeforeDialog, false);
            }
            if (index == 8) {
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
                    startLevel = 0;
                    startChoice = 1;
                    if (saveSlots[0].hasRound) {
                        gameConstants[232] = 0;
                        gameConstants[236] = 0;
                        gameConstants[230] = 3;
                        gameConstants[231] = 1;
                        pushMenu(11);
                        return;
                    }
                    startNewGame();
                    return;
                case 2:
                    updateTopMargin(1);
                    pushMenu(1);
                    return;
                case 8: {
                    clearAllSlots();
                    saveGame(false);
                    return;
                }
                case 9:
                    if (!bannerModal) {
                        setInputLatch(0, true);
                    }
                    enterGameRequested = true;
                    return;
                case 10:
                    saveSlot();
                    enterGameRequested = true;
                    fullScreenLoading = true;
                    leavingGame = true;
                    return;
                case 18:
                    startNewGame();
                    return;
                case 19:
                    startChoice = 2;
                    setDeleteSaveHidden(true);
                    resetSelection();
                    menuResetMark = -1;
                    fullScreenLoading = true;
                    enterGameRequested = true;
                    return;
                case 20: {
                    // -1 in startLevel means nothing is queued, so levelIndex is used
                    // instead.
                    int level = startLevel == -1 ? levelIndex : startLevel;
                    if (level == 0) {
                        pushMenu(10);
                    }
                    return;
                }
                case 21: {
                    if (bannerActive) {
                        hideBanner();
                    }
                    if (!continuePressed) {
                        if (skipsLeft > 0) {
                            showPopupAt(strings[104], screenArea, 3);
                            pushScriptOp(4);
                            pushScriptOp(15);
                            pushScriptOp(19);
                            pushScriptOp(20);
                            pushScriptOp(2);
                            pushScriptOp(6);
                            pushScriptOp(22);
                            pushScriptOp(14);
                            pushScriptOp(10);
                            pushScriptOp(18);
                            pushScriptOp(17);
                            pushScriptOp(5);
                            pushScriptOp(26);
                            pushScriptOp(4);
                            pushScriptOp(20);
                            pushScriptOp(15);
                            pushScriptOp(19);
                            pushScriptOp(20);
                            pushScriptOp(3);
                            pushScriptOp(23);
                            pushScriptOp(28);
                            pushScriptOp(7);
                            pushScriptOp(12);
                            pushScriptOp(20);
                            pushScriptOp(5);
                        } else {
                            showPopupAt(strings[108], screenArea, 3);
                            pushScriptOp(4);
                            pushScriptOp(15);
                            pushScriptOp(19);
                            pushScriptOp(20);
                            pushScriptOp(2);
                            pushScriptOp(14);
                            pushScriptOp(20);
                            pushScriptOp(6);
                            pushScriptOp(11);
                            pushScriptOp(1);
                            pushScriptOp(7);
                            pushScriptOp(8);
                            pushScriptOp(18);
                            pushScriptOp(9);
                            pushScriptOp(5);
                        }
                    }
                    enterGameRequested = true;
                    return;
                }
            }
        }
    }

    private static void layoutCurrentMenu() {
        // menuStack[menuDepth] is the current menu. gameConstants from index 145 maps a menu to its
        // group; from index 73 each group holds its type, cursor, item count and then the item
        // list starting at offset 3.
        int entry = menuStack[menuDepth];
        short group = gameConstants[145 + entry];
        menuType = gameConstants[73 + group];
        menuTitleIndex = gameConstants[73 + (group + 1)];
        menuItemCount = 0;
        firstVisibleRow = 0;
        setInputLatch(0, false);
        int finalEntry;
        int m,k,rowStep;
        rowStep = getFontHeight(0) + 2;
        if(menuType == 5)
            rowStep = getFontHeight(0) + 2;
        // This first row count uses the row step only to clamp menuSelection. The value is recomputed
        // below with the same formula.
        visibleRowCount = (99 - getTopPadding()) / rowStep;
        while (firstVisibleRow > menuSelection) {
            firstVisibleRow--;
        }
        while (firstVisibleRow + visibleRowCount <= menuSelection) {
            firstVisibleRow++;
        }
        visibleRowCount = (99 - getTopPadding()) / (getFontHeight(0) + 2);
        String body;
        if (menuType == 0 || menuType == 5) {
            m = -1;
            for (k = 3; k < gameConstants[73+group+2] + 3; k++) {
                short item;
                if ((item = gameConstants[73 + (group + k)]) == -1) continue;
                if(gameConstants[158+(item<<2)+2] == 2) continue;
                menuItems[menuItemCount] = item;
                if(m == -1 && gameConstants[158+(item<<2)+2] == 0)
                    m = menuItemCount;
                menuItemCount++;
            }
            if(gameConstants[158+(menuItems[menuSelection]<<2)+2] != 0 && m > -1)
                menuSelection = m;
        }else if(menuType == 1) {
            body = "";
            m = gameConstants[73+group+2];
            k = gameConstants[73+group+3];
            if(m == 1) {
                body = strings[k];
                if(entry == 3) {
                    body += "\n\n"+strings[81];
                }
            }
            layoutTextBox(0, body, 8, getTopPadding(), 112, 99 - getTopPadding(),0,0,15, false);
            setInputLatch(  -1,false);
            menuItemCount = 0+1;
        }
        finalEntry = entry;
        // Entering menu 0 or 12 without a pending save clears pending work once. Setting
        // menuResetMark to 4 stops this from repeating on the next layout.
        if ((entry == 0 || finalEntry == 12) && !resumePending && 4 != menuResetMark) {
            resetSelection();
            menuResetMark = 4;
        }
        updateTopMargin(finalEntry);
        updateCursor();
    }


    private static void pushMenu(int index) {
        if(menuDepth >= 0)
            selectionStack[menuDepth] = menuSelection;
        menuDepth++;
        menuStack[menuDepth] = index;
        menuSelection = 0;
        layoutCurrentMenu();
    }

    private static void popMenu() {
        menuDepth--;
        menuSelection = selectionStack[menuDepth];
        layoutCurrentMenu();
    }

    private static void updateCursor() {
        int length, rowSpacing;
        if (menuType == 0 || menuType == 5) {
            rowSpacing = getFontHeight(0)+2;
            if(menuType == 5)
                rowSpacing = getFontHeight(0)+2;
            cursorRowY = getTopPadding() + (menuSelection-firstVisibleRow) * rowSpacing;
            if((length = menuItemCount * rowSpacing) < 99 - getTopPadding()) {
                cursorRowY += ((99 - getTopPadding()) - length) >> 1;
            }
        } else {
            cursorRowY = -1;
        }
        if(confirmOpen)
            cursorRowY = -1;
    }


	private static void drawTextLayout(int layer, int x, int y, int scroll) {
		if (!hasLayout) {
			return;
		}
		int color = graphics.getColor();
		int index = 0;
		int clipX = GameCanvas.clipX;
		int clipY = GameCanvas.clipY;
		int clipWidth = clipW;
		int clipHeight = clipH;
		int clipRight = clipX + clipWidth;
		int clipBottom = clipY + clipHeight;
		int top;
		int bottom = (top = y - 1) + textBoxHeight - (textTop - boxY << 1) + 2;
		int left = clipX < 0 ? 0 : clipX;
		int clampedTop = top > clipY ? top : clipY;
		setClip(left, clampedTop, (128 < clipRight ? 128 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clampedTop);
		while (index < layoutRunsUsed) {
			if (layoutRuns[index] >= 0) {
				int runY;
				if ((runY = layoutRuns[index + 3] - scroll) > -layoutRuns[index + 5] && runY <= viewHeight) {
					int drawY = runY + y;
					int drawX = x + layoutRuns[index + 2];
					short start = layoutRuns[index];
					drawText(0, layoutText.substring(start, start + layoutRuns[index + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else if (runY >= 0) {
					break;
				}
				index += 6;
				continue;
			}
			// markers from 16383 on select the text color
			int marker;
			if ((marker = -layoutRuns[index] - 1) >= 16383) {
				marker -= 16383;
				graphics.setColor(marker == 0 ? color : marker == 2 ? 16777056 : 16777215);
			}
			index++;
		}
		for (int icon = 0; icon < iconRunsUsed; icon += 4) {
			int iconY;
			if ((iconY = iconRuns[icon + 2] - scroll) >= -iconRuns[icon + 3] && iconY < viewHeight) {
				int drawX = x + iconRuns[icon + 1];
				short type = iconRuns[icon];
				int drawY = iconY + y;
				String[] labels = {strings[59], strings[64], strings[62], strings[58], strings[60], strings[61]};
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
				int[] keyTable = new int[7];
				keyTable[0] = 18;
				keyTable[1] = 2;
				keyTable[2] = 17;
				keyTable[4] = 1;
				keyTable[5] = 11;
				keyTable[6] = 4;
				if (type >= 1 && type <= 49) {
					if (type == 8) {
						drawX += cellWidth - 5 >> 1;
						drawY += cellHeight - 5 >> 1;
					}
					if (spriteTable[type - 1] != -1) {
						int transform = 0;
						if (type >= 46) {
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
						drawSprite(spriteTable[type - 1], drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
					} else {
						switch (type) {
							case 4:
							case 5:
							case 6:
							case 7:
								drawCell(drawX + (cellWidth >> 1), drawY + (cellHeight >> 1), false, type - 4 + 1);
								break;
							case 9:
								drawCell(drawX + (cellWidth >> 1), drawY + (cellHeight >> 1), false, 0);
								break;
							default:
								break;
						}
					}
				} else if (type >= 80 && type <= 86) {
					int keyIcon = 1;
					// Until measureLetterTiles has run, every key icon falls back to icon 1.
					if (tilesMeasured) {
						keyIcon = letterScores[type - 80];
					}
					drawLetterTile(drawX + (cellWidth >> 1), drawY + (cellHeight >> 1), 0, 0, keyTable[type - 80], keyIcon, false);
				} else if (type >= 100 && type <= 105) {
					int labelWidth = measureText(0, labels[type - 100]);
					int centerX = drawX + ((labelWidth >> 1) + buttonPadding);
					int centerY = drawY + (rowHeight >> 1);
					drawButton(centerX, centerY, labelWidth, labelWidth + (buttonPadding << 1), false, true);
					graphics.setColor(16777215);
					drawText(0, labels[type - 100], centerX, centerY - (getFontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
				}
			} else if (iconY >= 0) {
				break;
			}
		}
		setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(color);
	}


	/**
	 * Lays text out into the runs, markers, icons and line tops that drawTextLayout draws. '\n'
	 * breaks a line and words wrap at width; U+0019, a decimal number n and ':' place icon n at
	 * the size getIconSize gives; U+0014, U+0015 and U+0016 become colour markers 0, 1 and 2
	 * (restore, white, yellow), so the U+0016 that starts a prompt shows it in yellow. With
	 * centred set each line is centred in width plus the two pixels layoutTextBox holds back;
	 * icons and runs are centred on their line's height. With store set the arguments are kept,
	 * and run() lays the same text out again when the game is entered again; a and b are only
	 * kept for that.
	 */
	private static void buildTextLayout(int a, int b, String text, int width, int height, boolean store, boolean centred) {
		if (store) {
			storedLayoutA = a;
			storedLayoutB = b;
			storedLayoutText = text;
			storedLayoutWidth = width;
			storedLayoutHeight = height;
			storedLayoutCentred = centred;
		}
		layoutText = text;
		viewHeight = height;
		hasLayout = true;
		initView(0, 0);
		layoutRunsUsed = 0;
		iconRunsUsed = 0;
		lineTopCount = 0;
		textWidth = 0;
		int fontHeight = getFontHeight(0);
		int length = text.length();
		int top = 0;
		int lineHeight = fontHeight;
		int lineRuns = 0;
		int lineIcons = 0;
		// x is the pen while no run is open; an open run starts at text index runStart and at
		// runX, and ends at runEnd.
		int x = 0;
		int runStart = -1;
		int runX = 0;
		int runEnd = 0;
		int pos = 0;
		while (true) {
			int wordStart = pos;
			while (wordStart < length && text.charAt(wordStart) == ' ') {
				wordStart++;
			}
			// A word runs to the next space or line break; icons and markers inside it are part
			// of it, so digit icons stay together.
			int wordEnd = wordStart;
			int wordWidth = 0;
			int segment = wordStart;
			char c;
			while (wordEnd < length && (c = text.charAt(wordEnd)) != ' ' && c != '\n') {
				if (c == '\u0019') {
					wordWidth += measureText(0, text.substring(segment, wordEnd));
					int colon = text.indexOf(':', wordEnd);
					wordWidth += getIconSize(Integer.parseInt(text.substring(wordEnd + 1, colon))) >> 16;
					segment = wordEnd = colon + 1;
				} else if (c >= '\u0014' && c <= '\u0016') {
					wordWidth += measureText(0, text.substring(segment, wordEnd));
					segment = ++wordEnd;
				} else {
					wordEnd++;
				}
			}
			wordWidth += measureText(0, text.substring(segment, wordEnd));
			// The spaces before a word count only inside a line; a word that does not fit breaks
			// the line before it, unless it is the first on the line.
			int pen = 0;
			if (runStart >= 0) {
				pen = runX + measureText(0, text.substring(runStart, wordStart));
			} else if (x > 0) {
				pen = x + measureText(0, text.substring(pos, wordStart));
			}
			boolean wrap = wordEnd > wordStart && pen > 0 && pen + wordWidth > width;
			if (!wrap) {
				if (runStart < 0) {
					x = pen;
				}
				for (int i = wordStart; i < wordEnd;) {
					c = text.charAt(i);
					if (c != '\u0019' && (c < '\u0014' || c > '\u0016')) {
						if (runStart < 0) {
							runStart = i;
							runX = x;
						}
						i++;
						continue;
					}
					if (runStart >= 0) {
						layoutRuns[layoutRunsUsed] = (short) runStart;
						layoutRuns[layoutRunsUsed + 1] = (short) (i - runStart);
						layoutRuns[layoutRunsUsed + 2] = (short) runX;
						layoutRuns[layoutRunsUsed + 4] = (short) measureText(0, text.substring(runStart, i));
						layoutRuns[layoutRunsUsed + 5] = (short) fontHeight;
						x = runX + layoutRuns[layoutRunsUsed + 4];
						layoutRunsUsed += 6;
						runStart = -1;
					}
					if (c == '\u0019') {
						int colon = text.indexOf(':', i);
						int type = Integer.parseInt(text.substring(i + 1, colon));
						int size = getIconSize(type);
						iconRuns[iconRunsUsed] = (short) type;
						iconRuns[iconRunsUsed + 1] = (short) x;
						iconRuns[iconRunsUsed + 3] = (short) (size & 0xffff);
						iconRunsUsed += 4;
						x += size >> 16;
						if ((size & 0xffff) > lineHeight) {
							lineHeight = size & 0xffff;
						}
						i = colon + 1;
					} else {
						// Colour marker m is stored as -(16383 + m + 1).
						layoutRuns[layoutRunsUsed++] = (short) -(16383 + (c - '\u0014') + 1);
						i++;
					}
				}
				runEnd = wordEnd;
				pos = wordEnd;
			}
			if (wrap || pos >= length || text.charAt(pos) == '\n') {
				if (runStart >= 0) {
					layoutRuns[layoutRunsUsed] = (short) runStart;
					layoutRuns[layoutRunsUsed + 1] = (short) (runEnd - runStart);
					layoutRuns[layoutRunsUsed + 2] = (short) runX;
					layoutRuns[layoutRunsUsed + 4] = (short) measureText(0, text.substring(runStart, runEnd));
					layoutRuns[layoutRunsUsed + 5] = (short) fontHeight;
					x = runX + layoutRuns[layoutRunsUsed + 4];
					layoutRunsUsed += 6;
					runStart = -1;
				}
				// The line's runs and icons get their final x and y now that its width and height
				// are known.
				int shift = 1;
				if (centred) {
					shift += width - x >> 1;
				}
				for (int index = lineRuns; index < layoutRunsUsed;) {
					if (layoutRuns[index] < 0) {
						index++;
						continue;
					}
					layoutRuns[index + 2] += shift;
					layoutRuns[index + 3] = (short) (top + (lineHeight - fontHeight >> 1));
					index += 6;
				}
				for (int icon = lineIcons; icon < iconRunsUsed; icon += 4) {
					iconRuns[icon + 1] += shift;
					iconRuns[icon + 2] = (short) (top + (lineHeight - iconRuns[icon + 3] >> 1));
				}
				if (x > textWidth) {
					textWidth = x;
				}
				lineTops[lineTopCount++] = (short) top;
				top += lineHeight;
				lineHeight = fontHeight;
				lineRuns = layoutRunsUsed;
				lineIcons = iconRunsUsed;
				x = 0;
				if (!wrap) {
					if (pos >= length) {
						break;
					}
					pos++;
				}
			}
		}
		textHeight = top;
		// Scrolling stops at line tops, and the last stop is the first line from which the rest of
		// the text fits in the view.
		scrollStopCount = 1;
		while (scrollStopCount < lineTopCount && lineTops[scrollStopCount - 1] + height < top) {
			scrollStopCount++;
		}
	}


	/** Tells whether a scroll started by startScroll is still running. */
	private static boolean isScrolling() {
		return scrollDuration != 0;
	}


	/**
	 * Starts scrolling the text view by delta (1/1024 pixels) over ms milliseconds, which
	 * updateTextScroll plays out. The caller has already set the line it scrolls to.
	 */
	private static void startScroll(int ms, int delta) {
		scrollFrom = scrollPosition;
		scrollDelta = delta;
		scrollDuration = ms;
		scrollElapsed = 0;
	}


	/**
	 * Moves the text view by delta (1/1024 pixels) while an up or down key is held, between the top
	 * and the last scroll stop, and keeps the current line on the last line top at or above it.
	 */
	private static void moveTextView(int delta) {
		int last = lineTops[scrollStopCount - 1] << 10;
		scrollPosition += delta;
		if (scrollPosition > last) {
			scrollPosition = last;
		}
		if (scrollPosition < 0) {
			scrollPosition = 0;
		}
		scrollLine = 0;
		while (scrollLine < scrollStopCount - 1 && lineTops[scrollLine + 1] << 10 <= scrollPosition) {
			scrollLine++;
		}
	}


	/**
	 * Advances a running scroll by frameDelta each frame, eased by the rising quarter of
	 * sineTable, and ends it exactly on its target.
	 */
	private static void updateTextScroll() {
		if (scrollDuration == 0) {
			return;
		}
		scrollElapsed += frameDelta;
		if (scrollElapsed >= scrollDuration) {
			scrollPosition = scrollFrom + scrollDelta;
			scrollDuration = 0;
			return;
		}
		scrollPosition = scrollFrom + (scrollDelta * sineTable[(scrollElapsed << 7) / scrollDuration] >> 8);
	}


	/** Puts the text view at a scroll position (1/1024 pixels) and line, and stops any scroll. */
	private static void initView(int position, int line) {
		scrollPosition = position;
		scrollLine = line;
		scrollDuration = 0;
	}


	/**
	 * Draws the up and down scroll arrows (the arrow sprite turned up and down) centred 4 pixels
	 * outside the top and bottom edge of the text's frame, as the HUD arrows sit outside theirs:
	 * the banner frame in a round, the menu frame out of it.
	 */
	private static void drawScrollArrows(boolean up, boolean down) {
		int centerX = (inGame ? bannerCurX + bannerCurX2 : frameLeft + frameRight) >> 12;
		if (up) {
			drawSprite(12, centerX, ((inGame ? bannerCurY : frameTop) >> 11) - 4, Graphics.VCENTER | Graphics.HCENTER, 3);
		}
		if (down) {
			drawSprite(12, centerX, ((inGame ? bannerCurY2 : frameBottom) >> 11) + 4, Graphics.VCENTER | Graphics.HCENTER, 1);
		}
	}


	/**
	 * Sets which keys the text view takes: with bit 0 of latch set (as in -1) the up and down keys
	 * scroll it, and 0 leaves them to the screen. With keep set, as on the in-game paths, the
	 * latch is also saved in roundInputLatch, which run() restores when the game is entered again.
	 */
	private static void setInputLatch(int latch, boolean keep) {
		inputLatch = latch;
		if (keep) {
			roundInputLatch = latch;
		}
	}


	private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean storeLayout) {
		int innerHeight = height - (padY << 1);
		int innerWidth = width - (padX << 1);
		buildTextLayout(-1, 0, text, innerWidth - 2, innerHeight, storeLayout, true);
		textPageCount = 1;
		for (int line = 1; line < lineTopCount; line++) {
			// Counts pages by walking line tops; a new page starts when a line falls a full view
			// height below the line held in textWidth, which is used here as the page start and
			// reset to 0 at the end.
			if (lineTops[line] - lineTops[scrollLine] >= viewHeight) {
				scrollLine = line - 1;
				textPageCount++;
			}
		}
		lastScrollLine = scrollStopCount - 1;
		boxX = x + padX;
		boxY = y + padY;
		textBoxWidth = innerWidth;
		textBoxHeight = innerHeight;
		textLeft = boxX;
		textTop = boxY;
		int contentHeight;
		if ((contentHeight = textHeight) < textBoxHeight) {
			GameCanvas.textTop += textBoxHeight - contentHeight >> 1;
		}
		// bits 1 and 2 align horizontally, bits 4 and 8 vertically
		if (align != 0) {
			if (textPageCount == 1) {
				int spareHeight = innerHeight - contentHeight;
				if ((align & 4) != 0 && (align & 8) != 0) {
					boxY += spareHeight >> 1;
					textBoxHeight -= spareHeight;
				} else if ((align & 4) != 0) {
					boxY = GameCanvas.textTop = boxY + textBoxHeight - contentHeight;
					textBoxHeight = contentHeight;
				} else if ((align & 8) != 0) {
					GameCanvas.textTop = boxY;
					textBoxHeight = contentHeight;
				}
			}
			int spareWidth = innerWidth - textWidth;
			if ((align & 1) != 0 && (align & 2) != 0) {
				boxX += spareWidth >> 1;
				textBoxWidth -= spareWidth;
			} else if ((align & 1) != 0) {
				boxX += spareWidth >> 1;
				textBoxWidth -= spareWidth >> 1;
			} else if ((align & 2) != 0) {
				textBoxWidth -= spareWidth >> 1;
			}
		}
		boxX -= padX;
		boxY -= padY;
		textBoxWidth += padX << 1;
		textBoxHeight += padY << 1;
		scrollLine = 0;
	}


	private static boolean scrollTextBox(int direction) {
		if (direction == 4 && (scrollPosition & 0x3ff) != 0 && !isScrolling()) {
			startScroll(250, -(scrollPosition - (lineTops[scrollLine] << 10)));
			return true;
		}
		// Stepping past the first or last line clamps textWidth and returns false without
		// scrolling.
		if (direction == 2 && ++scrollLine > lastScrollLine) {
			scrollLine = lastScrollLine;
			return false;
		}
		if (direction == 4 && --scrollLine < 0) {
			scrollLine = 0;
			return false;
		}
		startScroll(250, (lineTops[scrollLine] << 10) - scrollPosition);
		return true;
	}


	private static int indexOfValue(int value) {
		int index;
		// Returns letterCodes.length when the value is absent, not -1.
		for (index = 0; index < letterCodes.length && letterCodes[index] != value; index++) {}
		return index;
	}


	private static String entryName(int index) {
		int length = 0;
		for (int i = 0; i < 6; i++) {
			decodeBuffer[i] = 0;
		}
		int pos = 1;
		while (index >= 0 && pos < wordList.length) {
			int value = wordList[pos] & 0xff;
			pos++;
			// decodeBuffer has room for entries only as long as its length, which this code does not
			// check.
			decodeBuffer[length] = value;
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
			name = new StringBuffer().append(name).append((char) decodeBuffer[i]).toString();
		}
		return name;
	}


	private static int entryIndex(String name) {
		int length = 0;
		int pos = 1;
		for (int i = 0; i < name.length(); i++) {
			compareBuffer[i] = name.charAt(i);
		}
		int index = 0;
		int found = 0;
		do {
			int value = wordList[pos] & 0xff;
			pos++;
			decodeBuffer[length] = value;
			if (value > 5) {
				length++;
			} else {
				if (length == name.length()) {
					found = 1;
					for (int i = 0; i < name.length(); i++) {
						if (compareBuffer[i] != decodeBuffer[i]) {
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
		} while (pos < wordList.length);
		if (found == 0) {
			found = 1;
			for (int i = 0; i < name.length(); i++) {
				if (decodeBuffer[i] != compareBuffer[i]) {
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


	private static int findGlyph(int font, char ch) {
		for (int i = 0; i < fontData[3 + (font + 1 - 3)] - fontData[3 + (font - 3)]; i++) {
			if (fontData[4 + (fontData[3 + (font - 3)] + i)] == ch) {
				return i;
			}
		}
		return 0;
	}


	private static void drawBitmapText(int font, String text, int x, int y) {
		for (int i = 0; i < text.length(); i++) {
			int glyph = findGlyph(font, text.charAt(i));
			byte sprite;
			if ((sprite = fontData[20 + (fontData[19 + (font - 3)] + glyph)]) > 0) {
				drawSprite(sprite - 1, x + fontData[2 + (fontData[1 + (font - 3)] + glyph)], y + fontData[3 + (fontData[2 + (font - 3)] + glyph)], Graphics.TOP | Graphics.LEFT, 0);
			}
			x += fontData[1 + (fontData[font - 3] + glyph)];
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
		return random.nextInt() & 0x7fffffff;
	}


	private static boolean changeMode(int newMode) {
		if (newMode != mode) {
			mode = newMode;
			return true;
		}
		return false;
	}


	private static void measureLetterTiles() {
		tileWidth = 0;
		tileHeight = getFontHeight(0) + 2;
		for (int i = 0; i < dictionaryLetters.length(); i++) {
			int width;
			if ((width = measureText(0, letterLabel(dictionaryLetters.substring(i, i + 1))) + 2) > tileWidth) {
				tileWidth = width;
			}
		}
		cellWidth = tileWidth + 2;
		cellHeight = tileHeight + 1 + 2;
		tilesMeasured = true;
	}


	private static void prepareScreen() {
		switch (mode) {
			case 0:
			case 16:
				updateContentY();
				break;
			default:
				break;
		}
		boxed = true;
	}


	private static void updateContentY() {
		contentY = 24 + topMargin;
	}


	private static String padNumber(int value, int digits) {
		String text = new StringBuffer().append(value).toString();
		String zeros = "";
		int length;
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
			drawSprite(digit = digits.charAt(i) - 48, x, y, Graphics.TOP | Graphics.LEFT, 0);
			x += getImageWidth(digit);
		}
		return x;
	}


	private static int digitsWidth(String digits) {
		int width = 0;
		int length = digits.length();
		for (int i = 0; i < length; i++) {
			width += getImageWidth(digits.charAt(i) - 48);
		}
		return width;
	}


	private static void drawButton(int centerX, int centerY, int width, int extent, boolean pressed, boolean intersect) {
		int left = centerX - (width >> 1);
		int halfBar = buttonMiddleHeight >> 1;
		int topSprite = (pressed ? 1 : 0) + 32;
		int bottomSprite = 33 - (pressed ? 1 : 0);
		drawSprite(topSprite, left, centerY - halfBar, Graphics.BOTTOM | Graphics.RIGHT, pressed ? 5 : 0);
		drawSprite(bottomSprite, left, centerY + halfBar, Graphics.TOP | Graphics.RIGHT, pressed ? 5 : 0);
		drawSprite(topSprite, left + width, centerY - halfBar, Graphics.BOTTOM | Graphics.LEFT, pressed ? 2 : 4);
		drawSprite(bottomSprite, left + width, centerY + halfBar, Graphics.TOP | Graphics.LEFT, pressed ? 2 : 4);
		if (buttonMiddleHeight > 0) {
			saveClip();
			int barX = left - 6;
			int barWidth = width + 64;
			int barY = centerY - halfBar;
			int barSize = buttonMiddleHeight;
			if (intersect) {
				clipRect(barX, barY, barWidth, barSize);
			} else {
				setClip(barX, barY, barWidth, barSize);
			}
			for (int i = 0; i < buttonMiddleHeight; i += 6) {
				drawSprite(34, left, barY + i, Graphics.TOP | Graphics.RIGHT, 0);
				drawSprite(34, left + width, barY + i, Graphics.TOP | Graphics.LEFT, 4);
			}
			setClip(savedClipX, savedClipY, savedClipW, savedClipH);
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
			int tiles = (width + 18 - 1) / 18;
			int upperTile = (pressed ? 1 : 0) + 35;
			int lowerTile = 36 - (pressed ? 1 : 0);
			if (buttonMiddleHeight > 0) {
				graphics.setColor(20543);
				graphics.fillRect(left, centerY - halfBar, width, buttonMiddleHeight);
			}
			for (int i = 0; i < tiles; i++) {
				drawSprite(upperTile, left, centerY - halfBar, Graphics.BOTTOM | Graphics.LEFT, pressed ? 5 : 0);
				drawSprite(lowerTile, left, centerY + halfBar, Graphics.TOP | Graphics.LEFT, pressed ? 5 : 0);
				left += 18;
			}
			setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			return;
		}
	}


	private static void drawLetterTile(int x, int y, int offsetX, int offsetY, int letterIndex, int letterValue, boolean showOverlay) {
		int centerX = x - offsetX;
		int centerY = y - offsetY;
		int left = centerX - (tileWidth >> 1);
		int top = centerY - (tileHeight >> 1);
		int dx = 0;
		int dy = 0;
		saveClip();
		clipRect(left, top - 1, tileWidth, tileHeight + 1 + 2);
		for (; dx < tileWidth; dx += 5) {
			drawSprite(30, left + dx, top, Graphics.BOTTOM | Graphics.LEFT, 0);
			drawSprite(27, left + dx, top + tileHeight, Graphics.TOP | Graphics.LEFT, 0);
		}
		clipRect(left - 1, top, tileWidth + 2, tileHeight);
		for (; dy < tileHeight; dy += 5) {
			drawSprite(29, left, top + dy, Graphics.TOP | Graphics.RIGHT, 0);
			drawSprite(29, left + tileWidth, top + dy, Graphics.TOP | Graphics.LEFT, 4);
		}
		setClip(savedClipX, savedClipY, savedClipW, savedClipH);
		drawSprite(31, left, top, Graphics.BOTTOM | Graphics.RIGHT, 0);
		drawSprite(31, left + tileWidth, top, Graphics.BOTTOM | Graphics.LEFT, 4);
		drawSprite(28, left, top + tileHeight, Graphics.TOP | Graphics.RIGHT, 0);
		drawSprite(28, left + tileWidth, top + tileHeight, Graphics.TOP | Graphics.LEFT, 4);
		graphics.setColor(16776136);
		graphics.fillRect(left, top, tileWidth, tileHeight);
		graphics.setColor(4357475);
		drawText(0, letterLabel(alphabet.substring(letterIndex, letterIndex + 1)), centerX - 1, centerY - (getFontHeight(0) >> 1) - 1, Graphics.TOP | Graphics.HCENTER);
		if (letterValue != -1) {
			drawSprite(letterValue + 54, centerX + (cellWidth >> 1), centerY + (cellHeight >> 1) - 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
			if (offsetX != 0 || offsetY != 0 || showOverlay) {
				drawSprite(letterValue + 64, centerX + (cellWidth >> 1), centerY + (cellHeight >> 1) - 2, Graphics.VCENTER | Graphics.HCENTER, 0);
			}
		}
	}


	private static void drawCell(int centerX, int centerY, boolean highlighted, int colorIndex) {
		saveClip();
		int left = centerX - (cellWidth >> 1);
		int top = centerY - (cellHeight >> 1);
		int dx = 0;
		int dy = 0;
		top++;
		if (colorIndex > 0) {
			int[] colors = {10078701, 40409, 16102036, 14614833};
			clipRect(left, top, cellWidth, cellHeight);
			graphics.setColor(colors[colorIndex - 1]);
			graphics.fillRect(left, top, cellWidth, cellHeight);
			for (; dx < cellWidth; dx++) {
				drawSprite(51, left + dx, top, Graphics.TOP | Graphics.LEFT, 0);
				drawSprite(46, left + dx, top + cellHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
			}
			for (; dy < cellHeight; dy++) {
				drawSprite(49, left, top + dy, Graphics.TOP | Graphics.LEFT, 0);
				drawSprite(50, left + cellWidth, top + dy, Graphics.TOP | Graphics.RIGHT, 0);
			}
			drawSprite(52, left, top, Graphics.TOP | Graphics.LEFT, 0);
			drawSprite(53, left + cellWidth, top, Graphics.TOP | Graphics.RIGHT, 0);
			drawSprite(47, left, top + cellHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
			drawSprite(48, left + cellWidth, top + cellHeight, Graphics.BOTTOM | Graphics.RIGHT, 0);
		} else {
			int innerWidth = cellWidth - 1;
			int innerHeight = cellHeight - 1;
			int edgeX = 1;
			int edgeY = 1;
			graphics.setColor(highlighted ? 2061411 : 87621);
			graphics.fillRect(left + 1, top + 1, innerWidth - 1, innerHeight - 1);
			clipRect(left + 1, top, innerWidth - 1, cellHeight);
			int edgeSprite = highlighted ? 44 : 41;
			for (; edgeX < innerWidth; edgeX += 5) {
				drawSprite(edgeSprite, left + edgeX, top + 1, Graphics.BOTTOM | Graphics.LEFT, 0);
				drawSprite(edgeSprite, left + edgeX, top + innerHeight, Graphics.TOP | Graphics.LEFT, 5);
			}
			clipRect(left, top + 1, cellWidth, innerHeight - 1);
			int sideSprite = highlighted ? 43 : 40;
			for (; edgeY < innerHeight; edgeY += 5) {
				drawSprite(sideSprite, left + 1, top + edgeY, Graphics.TOP | Graphics.RIGHT, 0);
				drawSprite(sideSprite, left + innerWidth, top + edgeY, Graphics.TOP | Graphics.LEFT, 4);
			}
			setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			int cornerSprite;
			drawSprite(cornerSprite = highlighted ? 45 : 42, left, top, Graphics.TOP | Graphics.LEFT, 0);
			drawSprite(cornerSprite, left + cellWidth, top, Graphics.TOP | Graphics.RIGHT, 4);
			drawSprite(cornerSprite, left, top + cellHeight, Graphics.BOTTOM | Graphics.LEFT, 5);
			drawSprite(cornerSprite, left + cellWidth, top + cellHeight, Graphics.BOTTOM | Graphics.RIGHT, 2);
		}
		setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}


	private static int powerOfTen(int base, int exponent) {
		if (exponent == 0) {
			return 1;
		}
		int result = 10;
		for (; exponent > 1; exponent--) {
			result *= 10;
		}
		return result;
	}


	private static void setDeleteSaveHidden(boolean hidden) {
		// Writes slot 192, so gameConstants must have at least 193 entries.
		gameConstants[192] = (short) (hidden ? 2 : 0);
	}


	private static void resetSelection() {
		if (menuResetMark != -1) {
			menuResetMark = -1;
		}
	}


	private static void saveClip() {
		savedClipX = clipX;
		savedClipY = clipY;
		savedClipW = clipW;
		savedClipH = clipH;
	}


	// sets the clip to the given rectangle cut down to the saved clip
	private static void clipRect(int x, int y, int width, int height) {
		if (x < savedClipX) {
			x = savedClipX;
		}
		if (y < savedClipY) {
			y = savedClipY;
		}
		if (x + width > savedClipX + savedClipW) {
			width = savedClipX + savedClipW - x;
		}
		if (y + height > savedClipY + savedClipH) {
			height = savedClipY + savedClipH - y;
		}
		setClip(x, y, width, height);
	}


	private static String letterLabel(String letter) {
		String[] keys = {"l", "r", "c"};
		String[] labels = {"LL", "RR", "CH"};
		for (int i = 0; i < keys.length; i++) {
			if (letter.equals(keys[i])) {
				return labels[i];
			}
		}
		return letter;
	}


	private static boolean setFadeState(Cursor fade, int state) {
		if (fade.state != state) {
			fade.state = state;
			return true;
		}
		return false;
	}


	// state 2 fades in up to 4096 and then becomes 1, state 3 fades out to 0 and then becomes 0
	private static void updateFade(Cursor fade, int elapsed) {
		switch (fade.state) {
			case 2:
				fade.progress += elapsed * 7;
				if (fade.progress >= 4096) {
					fade.progress = 4096;
					fade.state = 1;
				}
				return;
			case 3:
				fade.progress -= elapsed * 7;
				if (fade.progress <= 0) {
					fade.progress = 0;
					fade.state = 0;
				}
				break;
			default:
				break;
		}
	}


	private static void resetFade(Cursor fade) {
		fade.progress = 0;
		fade.state = 0;
	}


	private static void resetRect(Menu rect) {
		rect.x = 0;
		rect.y = 0;
		rect.width = 0;
		rect.height = 0;
	}


    private static void mergeRect(Menu first, Menu second, Menu union) {
        int right1 = first.x + first.width;
        int right2 = second.x + second.width;
        int bottom1 = first.y + first.height;
        int bottom2 = second.y + second.height;
        union.x = first.x < second.x ? first.x : second.x;
        union.y = first.y < second.y ? first.y : second.y;
        union.width = (right1 > right2 ? right1 : right2) - union.x;
        union.height = (bottom1 > bottom2 ? bottom1 : bottom2) - union.y;
    }


    private static void drawFrame(int x, int y, int w, int h) {
        setClip(0, 0, 128, 128);
        drawTiledArea(20, x, y, w, h);
        drawSprite(21, x, y, Graphics.BOTTOM | Graphics.RIGHT, 0);
        drawSprite(21, x + w, y, Graphics.BOTTOM | Graphics.LEFT, 1);
        drawSprite(21, x + w, y + h, Graphics.TOP | Graphics.LEFT, 2);
        drawSprite(21, x, y + h, Graphics.TOP | Graphics.RIGHT, 3);
        setClip(x, y - 4, w, h + 8);
        int right = x + w;
        int top = y;
        int bottom = y + h;
        for (int sx = x; sx <= right; sx += 32) {
            drawSprite(22, sx, y, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawSprite(22, sx, bottom, Graphics.TOP | Graphics.LEFT, 2);
        }
        setClip(x - 32, y, w + 64, h);
        for (; top <= bottom; top += 32) {
            drawSprite(22, right, top, Graphics.TOP | Graphics.LEFT, 1);
            drawSprite(22, x, top, Graphics.TOP | Graphics.RIGHT, 3);
        }
        setClip(0, 0, 128, 128);
    }


    private static void drawTiledArea(int tileId, int x, int y, int w, int h) {
        saveClip();
        clipRect(x, y, w, h);
        int tileW = getImageWidth(tileId);
        int tileH = getImageHeight(tileId);
        int cols = (w + (tileW - 1)) / tileW;
        int rows = (h + (tileH - 1)) / tileH;
        for (int row = 0; row < rows; row++) {
            int px = x;
            for (int col = 0; col < cols; col++) {
                drawSprite(tileId, px, y, Graphics.TOP | Graphics.LEFT, 0);
                px += tileW;
            }
            y += tileH;
        }
        // Restores the clip from the rectangle kept in savedClipX..savedClipH, where saveClip is
        // expected to store it.
        setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }


    private static void measureFloatingTextHeight() {
        floatingTextHeight = getFontHeight(1024);
    }


    private static int addFloatingText(String text, int x, int textY) {
        for (int i = 0; i < 8; i++) {
            if (!floatingTexts[i].visible) {
                floatingTexts[i].visible = true;
                floatingTexts[i].label = text;
                floatingTexts[i].icon = -1;
                floatingTexts[i].phase = 0;
                floatingTexts[i].holdTime = 500;
                floatingTexts[i].textY = textY;
                floatingTexts[i].textWidth = measureText(1024, text);
                if (risingTextIndex == -1) {
                    risingTextIndex = i;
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
                short step = sineTable[floatingTexts[i].phase >> 8];
                int signed;
                if (floatingTexts[i].phase < 0x8000) {
                    signed = 256 - step;
                } else {
                    signed = -(256 - step);
                }
                int sx = 64 + (signed * (128 + floatingTexts[i].textWidth >> 1) >> 8) - (floatingTexts[i].textWidth >> 1);
                if (floatingTexts[i].icon != -1) {
                    drawSprite(floatingTexts[i].icon, sx, floatingTexts[i].textY, Graphics.VCENTER | Graphics.LEFT, 0);
                    sx += getImageWidth(floatingTexts[i].icon) << 1;
                }
                drawText(1024, floatingTexts[i].label, sx, floatingTexts[i].textY - (floatingTextHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord("gamedata")) != null) {
            try {
                inBuffer = new ByteArrayInputStream(data);
                if ((gameDataIn = new DataInputStream(inBuffer)).readInt() == 845465871) {
                    resumePending = gameDataIn.readBoolean();
                    saveIndex = gameDataIn.readInt();
                    for (int slot = 0; slot < 1; slot++) {
                        saveSlots[0].hasRound = gameDataIn.readBoolean();
                        if (saveSlots[0].hasRound) {
                            saveSlots[0].wrap = gameDataIn.readBoolean();
                            saveSlots[0].score = gameDataIn.readInt();
                            saveSlots[0].roundNumber = gameDataIn.readInt();
                            saveSlots[0].timeLeft = gameDataIn.readInt();
                            saveSlots[0].skipsLeft = gameDataIn.readInt();
                            saveSlots[0].margin = gameDataIn.readInt();
                            saveSlots[0].allWordsFound = gameDataIn.readBoolean();
                            saveSlots[0].cursorRow = gameDataIn.readInt();
                            saveSlots[0].cursorCol = gameDataIn.readInt();
                            saveSlots[0].timePlayed = gameDataIn.readInt();
                            saveSlots[0].saveDay = gameDataIn.readInt();
                            saveSlots[0].active = gameDataIn.readBoolean();
                            saveSlots[0].moveCount = gameDataIn.readInt();
                            saveSlots[0].wordLength = gameDataIn.readInt();
                            saveSlots[0].colBase = gameDataIn.readInt();
                            for (int i = 0; i < 5; i++) {
                                saveSlots[0].tileLetters[i] = gameDataIn.readInt();
                            }
                            for (int i = 0; i < 5; i++) {
                                saveSlots[0].slotOrders[i] = gameDataIn.readInt();
                                saveSlots[0].slotTimes[i] = gameDataIn.readInt();
                            }
                            saveSlots[0].currentSlot = gameDataIn.readInt();
                            saveSlots[0].wordCount = gameDataIn.readInt();
                            saveSlots[0].slotWords = new int[saveSlots[0].wordCount];
                            for (int i = 0; i < saveSlots[0].wordCount; i++) {
                                saveSlots[0].slotWords[i] = gameDataIn.readInt();
                            }
                            saveSlots[0].tileCount = gameDataIn.readInt();
                            saveSlots[0].tileIds = new int[saveSlots[0].tileCount];
                            for (int i = 0; i < saveSlots[0].tileCount; i++) {
                                saveSlots[0].tileIds[i] = gameDataIn.readInt();
                            }
                        }
                    }
                    inBuffer = null;
                    gameDataIn = null;
                    return true;
                }
                inBuffer = null;
                gameDataIn = null;
            } catch (Exception ex) {
            }
            resumePending = false;
            clearAllSlots();
            return false;
        }
        return false;
    }


    private static boolean saveGame(boolean resumeOnStart) {
        try {
            outBuffer = new ByteArrayOutputStream();
            (gameDataOut = new DataOutputStream(outBuffer)).writeInt(845465871);
            gameDataOut.writeBoolean(resumeOnStart);
            // The value written is levelIndex, while loadGame reads it back into saveIndex.
            gameDataOut.writeInt(levelIndex);
            for (int slot = 0; slot < 1; slot++) {
                gameDataOut.writeBoolean(saveSlots[0].hasRound);
                if (saveSlots[0].hasRound) {
                    gameDataOut.writeBoolean(saveSlots[0].wrap);
                    gameDataOut.writeInt(saveSlots[0].score);
                    gameDataOut.writeInt(saveSlots[0].roundNumber);
                    gameDataOut.writeInt(saveSlots[0].timeLeft);
                    gameDataOut.writeInt(saveSlots[0].skipsLeft);
                    gameDataOut.writeInt(saveSlots[0].margin);
                    gameDataOut.writeBoolean(saveSlots[0].allWordsFound);
                    gameDataOut.writeInt(saveSlots[0].cursorRow);
                    gameDataOut.writeInt(saveSlots[0].cursorCol);
                    gameDataOut.writeInt(saveSlots[0].timePlayed);
                    gameDataOut.writeInt(saveSlots[0].saveDay);
                    gameDataOut.writeBoolean(saveSlots[0].active);
                    gameDataOut.writeInt(saveSlots[0].moveCount);
                    gameDataOut.writeInt(saveSlots[0].wordLength);
                    gameDataOut.writeInt(saveSlots[0].colBase);
                    for (int i = 0; i < 5; i++) {
                        gameDataOut.writeInt(saveSlots[0].tileLetters[i]);
                    }
                    for (int i = 0; i < 5; i++) {
                        gameDataOut.writeInt(saveSlots[0].slotOrders[i]);
                        gameDataOut.writeInt(saveSlots[0].slotTimes[i]);
                    }
                    gameDataOut.writeInt(saveSlots[0].currentSlot);
                    gameDataOut.writeInt(saveSlots[0].wordCount);
                    for (int i = 0; i < saveSlots[0].wordCount; i++) {
                        gameDataOut.writeInt(saveSlots[0].slotWords[i]);
                    }
                    gameDataOut.writeInt(saveSlots[0].tileCount);
                    for (int i = 0; i < saveSlots[0].tileCount; i++) {
                        gameDataOut.writeInt(saveSlots[0].tileIds[i]);
                    }
                }
            }
            byte[] bytes = outBuffer.toByteArray();
            outBuffer = null;
            gameDataOut = null;
            writeRecord("gamedata", bytes);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    private static void clearSlot(int index) {
        // Releases the arrays only for a filled slot; hasRound marks a slot as filled.
        if (saveSlots[index].hasRound) {
            saveSlots[index].hasRound = false;
            saveSlots[index].slotWords = null;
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
        // Whole days since the Unix epoch. Four years hold 1461 days and 1972, the third year, is
        // the first leap year, so (4 * days + 2) / 1461 gives whole years since 1970, also on the
        // last day of a leap year.
        int years = ((dayIndex = (int) (System.currentTimeMillis() / 1000L) / 60 / 60 / 24) * 4 + 2) / 1461;
        // leapDays counts the leap days of the years before this one (1972, 1976, ...); dayOfYear
        // then holds the 0-based remainder within the current year.
        int leapDays = (years + 1) / 4;
        dayOfYear = dayIndex - years * 365 - leapDays;
        year = years + 1970;
        boolean leap = false;
        if ((year & 3) == 0) {
            leap = true;
        }
        leapYear = leap;
        month = 0;
        dayOfMonth = dayOfYear;
        for (int m = 0; m < 12; m++) {
            int extra = 0;
            if (m == 1 && leapYear) {
                extra = 1;
            }
            // Uses < on a 0-based day count, so the last day of a month is its length less one
            // and stays in that month, and a count equal to the length is the next month's first.
            if (dayOfMonth < monthDays[m] + extra) {
                break;
            }
            month++;
            dayOfMonth -= monthDays[m] + extra;
        }
    }


    // Returns a size packed as width << 16 | height, or -1
    private static int getIconSize(int type) {
        String[] labels = {strings[59], strings[64], strings[62], strings[58],
                strings[60], strings[61]};
        int[] codes = {589834, 524296, 720903,
                cellWidth << 16 | cellHeight, cellWidth << 16 | cellHeight,
                cellWidth << 16 | cellHeight, cellWidth << 16 | cellHeight,
                cellWidth << 16 | cellHeight, cellWidth << 16 | cellHeight,
                524299, 524299, 524299, 524299, 524299,
                524299, 524299, 524299, 524299, 524299,
                -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, 5898241,
                -1, 655369, 655369, 655369,
                589837, 851977, 589837, 851977};
        if (type >= 1 && type <= 49) {
            return codes[type - 1];
        }
        if (type >= 80 && type <= 86) {
            return cellWidth << 16 | cellHeight;
        }
        if (type >= 100 && type <= 105) {
            // Width is the label width plus padding on both sides, shifted into the high 16 bits,
            // with rowHeight as the height in the low bits.
            return measureText(0, labels[type - 100]) + (buttonPadding << 1)
                    << 16 | rowHeight;
        }
        return -1;
    }


    private static void showBanner(String text, Menu anchor, int width, int height, int kind) {
        bannerKeyPressed = false;
        bannerAnchor = anchor;
        layoutTextBox(0, text, bannerAnchor.x + (bannerAnchor.width >> 1) - (width >> 1), bannerAnchor.y + (bannerAnchor.height >> 1) - (bannerAnchor.height >> 1) + 20, width, bannerAnchor.height - 40, 4,
                4, 12, true);
        int bannerW = textBoxWidth;
        int bannerH;
        if ((bannerH = textBoxHeight) < 61) {
            bannerH = 61;
        }
        bannerDestX = bannerAnchor.x + (bannerAnchor.width >> 1) - (bannerW >> 1) << 11;
        bannerDestY = bannerAnchor.y + (bannerAnchor.height >> 1) - (bannerH >> 1) << 11;
        bannerDestX2 = bannerDestX + (bannerW << 11);
        bannerDestY2 = bannerDestY + (bannerH << 11);
        bannerTextBottom = bannerAnchor.y + (bannerAnchor.height + bannerH >> 1);
        bannerCenterX = bannerDestX + bannerDestX2 >> 1;
        bannerCenterY = bannerDestY + bannerDestY2 >> 1;
        bannerCurX = bannerCurX2 = bannerCenterX;
        bannerCurY = bannerCurY2 = bannerCenterY;
        bannerText = text;
        bannerActive = true;
        bannerTimed = false;
        bannerClosing = false;
        bannerKind = kind;
        if (kind == 3) {
            bannerAnsweredYes = false;
        }
        boolean modal = true;
        if (kind == 0) {
            modal = false;
        }
        bannerModal = modal;

        switch (bannerKind) {
            case 1:
                setBannerButtons(1, strings[73], null);
                break;
            case 2:
                setBannerButtons(1, strings[77], null);
                break;
            case 3:
                setBannerButtons(2, strings[75], strings[76]);
                break;
            default:
                break;
        }
        if (bannerKind != 0) {
            setInputLatch(-1, true);
        }
    }


    // Shows the banner now, or queues it while another one is active
    private static boolean showOrQueueBanner(String text, Menu anchor, int height, int kind) {
        // Limits the banner height to the anchor's height minus margins and the scaled menu bar
        // (rowHeight * 272 / 256) when that leaves less than 61.
        if (61 > anchor.height - 8 - (rowHeight * 272 >> 8)) {
            height = anchor.height - 8 - (rowHeight * 272 >> 8);
        }
        bannerLayoutWidth = 120;
        if (bannerActive) {
            bannerQueued = true;
            queuedBannerKind = kind;
            queuedBannerAnchor = anchor;
            queuedBannerText = text;
            queuedBannerWidth = 120;
            queuedBannerHeight = height;
            queuedBannerTimeout = 0;
            return false;
        }

        showBanner(text, anchor, 120, height, kind);
        return true;
    }


    private static void showPopup(String text, Menu anchor) {
        if (showOrQueueBanner(text, anchor, 61, 0)) {
            bannerTimed = true;
            bannerTimer = 3000;
            return;
        }
        queuedBannerTimeout = 3000;
    }


    private static void showPopupAt(String text, Menu anchor, int kind) {
        showOrQueueBanner(text, anchor, 61, kind);
    }


    private static void hideBanner() {
        bannerClosing = true;
        bannerTimed = false;
        bannerDestX = bannerDestX2 = bannerCenterX;
        bannerDestY = bannerDestY2 = bannerCenterY;
        if (bannerModal) {
            setInputLatch(0, true);
        }
    }


    // Eases the banner edges toward their targets and starts a queued banner once closed
    private static void updateBanner(int dt) {
        if (bannerActive) {
            int dx;
            int dy;
            // The timeout runs only for a timed, still-open banner; once hidden it stops
            // counting down.
            if (bannerTimed && !bannerClosing && bannerTimer >= 0) {
                bannerTimer -= dt;
                if (bannerTimer <= 0) {
                    hideBanner();
                }
            }
            // Moves a fraction of the remaining distance each frame, scaled by frameDelta. If
            // this step passes the target and the sign of the remaining distance flips, the edge
            // snaps onto the target to stop any oscillation.
            dx = (bannerDestX - bannerCurX) * frameDelta * 30;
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
            dy = (bannerDestY - bannerCurY) * frameDelta * 30;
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
            int dx2 = (bannerDestX2 - bannerCurX2) * frameDelta * 30;
            bannerCurX2 += dx2 >> 11;
            int signX2 = 0;
            if (dx2 != 0) {
                signX2 = dx2 > 0 ? 1 : -1;
            }
            int targetSignX2 = 0;
            if (bannerDestX2 - bannerCurX2 != 0) {
                targetSignX2 = bannerDestX2 - bannerCurX2 > 0 ? 1 : -1;
            }
            if (signX2 != targetSignX2) {
                bannerCurX2 = bannerDestX2;
            }
            int dy2 = (bannerDestY2 - bannerCurY2) * frameDelta * 30;
            bannerCurY2 += dy2 >> 11;
            int signY2 = 0;
            if (dy2 != 0) {
                signY2 = dy2 > 0 ? 1 : -1;
            }
            int targetSignY2 = 0;
            if (bannerDestY2 - bannerCurY2 != 0) {
                targetSignY2 = bannerDestY2 - bannerCurY2 > 0 ? 1 : -1;
            }
            if (signY2 != targetSignY2) {
                bannerCurY2 = bannerDestY2;
            }
            if (bannerClosing && abs(bannerDestY2 - bannerCurY2) < 10240) {
                bannerText = null;
                if (bannerQueued) {
                    bannerQueued = false;
                    showBanner(queuedBannerText, queuedBannerAnchor, queuedBannerWidth, queuedBannerHeight, queuedBannerKind);
                    boolean timed = false;
                    if (queuedBannerTimeout != 0) {
                        timed = true;
                    }
                    bannerTimed = timed;
                    bannerTimer = queuedBannerTimeout;
                    return;
                }
                bannerActive = false;
                bannerModal = false;
            }
        }
    }


    private static void handleBannerKeyPress(int key) {
        // Marks that this press started while input is accepted; handleBannerKeyRelease acts only on
        // releases that follow such a press.
        bannerKeyPressed = true;
        if (buttonFade.state == 2 || buttonFade.state == 3) {
            return;
        }
        if (matchesKey(key, 13)) {
            int extra = 0;
            if (buttonCount > 1) {
                extra = 1;
            }
            pressedButton = extra + 1;
            return;
        } else if (matchesKey(key, 14)) {
            pressedButton = 1;
            return;
        } else if (matchesKey(key, 131084) && buttonCount > 0) {
            pressedButton = 1;
        }
    }


    private static void handleBannerKeyRelease(int key) {
        if (!bannerKeyPressed) {
            return;
        }
        bannerKeyPressed = false;
        if (buttonFade.state == 2 || buttonFade.state == 3) {
            return;
        }
        if (bannerKind != 0) {
            if (matchesKey(key, 13)) {
                if (bannerKind == 3) {
                    bannerAnsweredYes = false;
                }
                hideBanner();
                return;
            }
            if (matchesKey(key, 14)) {
                if (bannerKind == 3) {
                    bannerAnsweredYes = true;
                }
                hideBanner();
                return;
            }
            if (matchesKey(key, 131084) && buttonCount > 0) {
                if (bannerKind == 3) {
                    bannerAnsweredYes = true;
                }
                hideBanner();
            }
            return;
        }
        if (!bannerTimed || bannerTimer != -1) {
            hideBanner();
        }
    }


    private static void setBannerButtons(int count, String firstLabel, String secondLabel) {
        buttonCount = count;
        pressedButton = 0;
        if (count > 0) {
            firstButtonLabel = firstLabel.toUpperCase();
            firstButtonWidth = (firstLabelWidth = measureText(0, firstButtonLabel)) +
                    (buttonPadding << 1);
        }
        if (--count > 0) {
            secondButtonLabel = secondLabel.toUpperCase();
            secondButtonWidth = (secondLabelWidth = measureText(0, secondButtonLabel)) +
                    (buttonPadding << 1);
        }
        layoutBannerButtons();
    }


    private static void layoutBannerButtons() {
        int rowY = 126 - (rowHeight >> 1);
        firstButtonX = buttonCount == 1 ? 64 : (firstButtonWidth + 1 >> 1) + 1;
        firstButtonY = rowY;
        secondButtonX = 128 - ((secondButtonWidth + 1 >> 1) + 1) - 1;
        secondButtonY = rowY;
    }


    private static int scaleByPercent(int value, int timeLeft, int mode) {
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
                // Mode 7 ignores value and gives 2 per full 1000 of timeLeft, e.g. 4500 gives 8.
                return timeLeft / 1000 << 1;
            default:
                return 0;
        }
    }


    private static int spawnActor(int kind) {
        // Twenty pooled actors; in this pool the inUse flag marks a slot as taken, so -1 means
        // every slot is in use.
        for (int i = 0; i < 20; i++) {
            if (!actors[i].inUse) {
                actors[i].inUse = true;
                actors[i].kind = kind;
                actors[i].slideY = 0;
                actorCount++;
                switch (kind) {
                    case 1:
                        actors[i].width = cellWidth;
                        actors[i].height = cellHeight;
                        actors[i].idleTime = 3000 + nextRandom() % 20000;
                        break;
                    case 2:
                    case 3:
                        actors[i].width = buttonPadding << 1;
                        actors[i].height = rowHeight;
                        actors[i].contentWidth = 0;
                        break;
                    default:
                        break;
                }
                return i;
            }
        }
        return -1;
    }


    private static boolean setActorEnabled(int index, boolean enabled) {
        if (index < 0) {
            return false;
        }
        if (actors[index].inUse) {
            actors[index].enabled = enabled;
            return true;
        }
        return false;
    }


    private static boolean setActorVisible(int index, boolean visible) {
        if (index < 0) {
            return false;
        }
        if (actors[index].inUse) {
            actors[index].visible = visible;
            return true;
        }
        return false;
    }


    private static boolean setActorArrow(int index, int transform) {
        if (index < 0) {
            return false;
        }
        if (actors[index].inUse) {
            actors[index].imageOrLetter = 12;
            actors[index].transform = transform;
            if (actors[index].kind == 0) {
                actors[index].width = getImageWidth(12);
                actors[index].height = getImageHeight(12);
            } else if (actors[index].kind == 3) {
                actors[index].contentWidth = getImageWidth(12);
                actors[index].width = actors[index].contentWidth + (buttonPadding << 1);
            }
            return true;
        }
        return false;
    }


    private static int getActorWidth(int index) {
        if (index < 0) {
            return 0;
        }
        return actors[index].width;
    }


    private static boolean setActorLabel(int index, String label) {
        if (index < 0) {
            return false;
        }
        if (actors[index].inUse) {
            actors[index].label = label;
            actors[index].contentWidth = measureText(0, label);
            actors[index].width = actors[index].contentWidth + (buttonPadding << 1);
            return true;
        }
        return false;
    }


    private static boolean setActorPosition(int index, int x, int y) {
        if (index < 0) {
            return false;
        }
        if (actors[index].inUse) {
            actors[index].centerX = x;
            actors[index].centerY = y;
            return true;
        }
        return false;
    }


    private static boolean setActorOffsetY(int index, int yOffset) {
        if (index < 0) {
            return false;
        }
        if (actors[index].inUse) {
            actors[index].slideY = yOffset;
            return true;
        }
        return false;
    }


	private static int getSpriteY(int id) {
		if (id < 0) {
			return 0;
		} else {
			return (actors[id].inUse ? actors[id].centerY : -1);
		}
	}


	private static boolean placeSprite(int id, int x, int y, int anchor) {
		if (id < 0) {
			return false;
		} else if (actors[id].inUse) {
			int ax = (anchor & 0x03) != 0 ? actors[id].width >> 1 : 0;
			int ay = (anchor & 0x30) != 0 ? actors[id].height >> 1 : 0;
			actors[id].centerX = x + (((anchor & 0x03) == 1) ? ax : -ax);
			actors[id].centerY = y + (((anchor & 0x30) == 16) ? ay : -ay);
			return true;
		} else {
			return false;
		}
	}


	private static boolean setSpriteSize(int id, int w, int h) {
		if (id < 0) {
			return false;
		} else if (actors[id].inUse) {
			actors[id].width = w;
			actors[id].height = h;
			return true;
		} else {
			return false;
		}
	}


	private static boolean setActorHighlighted(int id, boolean highlighted) {
		if (id < 0) {
			return false;
		} else if (actors[id].inUse) {
			actors[id].highlighted = highlighted;
			return true;
		} else {
			return false;
		}
	}


	private static boolean setSpriteFrozen(int id, boolean freeze) {
		if (id < 0) {
			return false;
		} else if (actors[id].inUse) {
			actors[id].frozen = freeze;
			return true;
		} else {
			return false;
		}
	}


	private static boolean deferSprite(int id) {
		// Deferred sprites leave the active mask and go to the end of the deferredSprites list, so
		// drawSprites paints them after all masked sprites; id must be 0..31 and the list must
		// have room.
		if ((activeMask & 1 << id) != 0) {
			activeMask &= ~(1 << id);
			deferredSprites[deferredCount++] = id;
			return true;
		} else {
			return false;
		}
	}


	private static boolean undeferSprite(int id) {
		if ((activeMask & 1 << id) == 0) {
			activeMask |= 1 << id;
			for (int i = 0; i < deferredCount; ++i) {
				if (deferredSprites[i] == id) {
					for (int j = i; j < deferredCount - 1; ++j) {
						deferredSprites[j] = deferredSprites[j + 1];
					}
					deferredCount--;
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
		// Two passes draw sprites with glow below 512 first and the rest after, so the higher
		// layer always paints on top.
		for (i = 0; i < 20; i++) {
			if (((activeMask & (1 << i)) != 0) && (actors[i].glow < 512)) {
				drawActor(i);
			}
		}
		for (i = 0; i < 20; i++) {
			if (((activeMask & (1 << i)) != 0) && (actors[i].glow >= 512)) {
				drawActor(i);
			}
		}
		for (i = 0; i < deferredCount; i++) {
			drawActor(deferredSprites[i]);
		}
	}


	private static void drawActor(int id) {
		// Only sprites that are both in use and visible are drawn.
		if (!actors[id].inUse || !actors[id].visible) {
			return;
		}
		boolean focused = false;
		if (id == focusedActor) {
			focused = true;
		}
		switch (actors[id].kind) {
		case 0:
			if (actors[id].disabledImage != -1) {
				drawSprite(actors[id].enabled ? actors[id].imageOrLetter : actors[id].disabledImage, actors[id].centerX, actors[id].centerY + actors[id].slideY, Graphics.VCENTER | Graphics.HCENTER, actors[id].transform);
			} else {
				drawSprite(actors[id].imageOrLetter, actors[id].centerX, actors[id].centerY + actors[id].slideY, Graphics.VCENTER | Graphics.HCENTER, actors[id].transform);
			}
			break;
		case 1:
			// glow is fixed point with 12 fraction bits; a value of 4096 gives a 2 by 4 box.
			int bw = 2 * actors[id].glow >> 12;
			int bh = 4 * actors[id].glow >> 12;
			drawLetterTile(actors[id].centerX, actors[id].centerY + actors[id].slideY, bw, bh, actors[id].imageOrLetter, letterScores[actors[id].imageOrLetter], actors[id].frozen);
			break;
		case 2:
			if (bannerActive && bannerKind != 0) {
				break;
			}
			drawButton(actors[id].centerX, actors[id].centerY + actors[id].slideY, actors[id].contentWidth, actors[id].height, focused, false);
			graphics.setColor(0xFFFFFF);
			drawText(0, actors[id].label, actors[id].centerX, actors[id].centerY + actors[id].slideY - (getFontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
			break;
		case 3:
			drawButton(actors[id].centerX, actors[id].centerY + actors[id].slideY, actors[id].contentWidth, actors[id].height, focused, false);
			if (actors[id].disabledImage != -1) {
				drawSprite(actors[id].enabled ? actors[id].imageOrLetter : actors[id].disabledImage, actors[id].centerX, actors[id].centerY + actors[id].slideY, Graphics.VCENTER | Graphics.HCENTER, actors[id].transform);
			} else {
				drawSprite(actors[id].imageOrLetter, actors[id].centerX, actors[id].centerY + actors[id].slideY, Graphics.VCENTER | Graphics.HCENTER, actors[id].transform);
			}
			break;
		}
	}


	private static void drawTopBar() {
		int x = 0;
		// progress runs 0..4096; shifting by 7 then 12 maps it to index 0..128 of sineTable, so
		// the table needs 129 entries.
		short ease = sineTable[(panelFade.progress << 7) >> 12];
		int y = -(topBar.height * (256 - ease)) >> 8;
		boolean active = false;
		if ((panelFade.state == 2) || (panelFade.state == 3)) {
			active = true;
		}
		for (; x < 128; x += 128) {
			drawSprite(75, 0, y, Graphics.TOP | Graphics.LEFT, 0);
		}
		int leftX = topBar.x + 12;
		scoreCenterX = topBar.x + topBar.width - 12;
		int rightX = scoreCenterX;
		String title = strings[101];
		String scoreText = padNumber(scoreShown, 5);
		graphics.setColor(0xFFFFFF);
		int labelH = getFontHeight(0);
		int scoreDigitsWidth = digitsWidth(scoreText);
		int labelW = measureText(0, title);
		int half = scoreDigitsWidth > labelW ? scoreDigitsWidth >> 1 : labelW >> 1;
		graphics.setColor(0xFFFFFF);
		drawText(0, title, rightX + (-half - (labelW >> 1)), y, Graphics.TOP | Graphics.LEFT);
		drawDigits(scoreText, rightX + (-half - (scoreDigitsWidth >> 1)), y + labelH, false, true);
		scoreWidth = half << 1;
		scoreCenterX -= scoreWidth >> 1;
		if (!clockVisible) {
			return;
		}
		boolean showLabel = true;
		boolean showTime = false;
		// The time shows steadily for large or zero timeLeft or while active, and otherwise
		// blinks with a 400 tick period.
		if (timeLeft > 10000 || timeLeft == 0 || timeLeft % 400 < 200 || active) {
			showTime = true;
		}
		if (clockBlinkMs > 0 && !active) {
			clockBlinkMs -= frameDelta;
			// blink while the delay runs
			if (timeLeft % 200 < 100) {
				showTime = false;
				showLabel = false;
			}
		}
		String label = strings[100];
		graphics.setColor(0xFFFFFF);
		int lineH = getFontHeight(0);
		int totalSecs = (timeShown + 999) / 1000;
		int secs = totalSecs % 60;
		int mins = totalSecs / 60;
		int clockW = digitsWidth(String.valueOf(mins));
		clockW += 8;
		clockW = clockW + digitsWidth(padNumber(secs, 2));
		int nameW = measureText(0, label);
		int halfW = clockW > nameW ? clockW >> 1 : nameW >> 1;
		if (showLabel) {
			drawText(0, label, leftX + (halfW - (nameW >> 1)), y, Graphics.TOP | Graphics.LEFT);
		}
		if (showTime) {
			int rowY = y + lineH;
			int clockX = leftX + (halfW - (clockW >> 1));
			int shownSecs = (timeShown + 999) / 1000;
			int shownRest = shownSecs % 60;
			int shownMins = shownSecs / 60;
			int advance = drawDigits(String.valueOf(shownMins), clockX, rowY, false, true);
			drawSprite(10, advance, rowY, Graphics.TOP | Graphics.LEFT, 0);
			advance += 8;
			drawDigits(padNumber(shownRest, 2), advance, rowY, false, true);
		}
	}


	private static void layoutTopBar() {
		topBar.y = 0;
		topBar.x = 0;
		topBar.width = 128;
		topBar.height = getFontHeight(0) + 11;
	}


	private static void updateWordList(int delta) {
		if (pauseTimer > 0) {
			pauseTimer -= delta;
			if (pauseTimer < 0) {
				pauseTimer = 0;
			}
		}
		updateFade(wordListFade, delta);
		boolean focused = false;
		if (wordListFade.state == 1) {
			focused = true;
		}
		if (wordListFade.state == 1) {
			if (actionHeldB) {
				wordScrollTargetX += delta * 1500;
			}
			if (actionHeldA) {
				wordScrollTargetX -= delta * 1500;
			}
			// Scroll is clamped to 0..wordScrollMaxX pixels in 20.12 fixed point; without overflow the
			// content is centred at half the value.
			if (wordScrollMaxX > 0) {
				int maxOffset = (wordScrollMaxX << 12);
				if (wordScrollTargetX > maxOffset) {
					wordScrollTargetX = maxOffset;
				}
				if (wordScrollTargetX < 0) {
					wordScrollTargetX = 0;
				}
			} else {
				wordScrollTargetX = wordScrollMaxX << 11;
			}
			if (wordScrollMaxY > 0) {
				int maxOffset = (wordScrollMaxY << 12);
				if (wordScrollTargetY > maxOffset) {
					wordScrollTargetY = maxOffset;
				}
				if (wordScrollTargetY < 0) {
					wordScrollTargetY = 0;
				}
			} else {
				wordScrollTargetY = wordScrollMaxY << 11;
			}
			if (levelIndex != 0) {
				setActorVisible(downArrow, wordScrollTargetX >> 12 < wordScrollMaxX - 1);
				setActorVisible(upArrow, (wordScrollTargetX >> 12 > 0));
			} else {
				setActorVisible(downArrow, focused);
				setActorVisible(upArrow, focused);
			}
			if (delta > 0) {
				// ease the shown scroll towards the target, snapping once it would overshoot
				if (wordScrollX != wordScrollTargetX) {
					int v = (wordScrollTargetX - wordScrollX << 5) * delta;
					wordScrollX = wordScrollX + (v >> 12);
					if ((v != 0 ? (v > 0 ? 1 : -1) : 0) != ((wordScrollTargetX - wordScrollX != 0 ? (wordScrollTargetX - wordScrollX > 0 ? 1 : -1) : 0))) {
						wordScrollX = wordScrollTargetX;
					}
				}
				if (wordScrollY != wordScrollTargetY) {
					int v = (wordScrollTargetY - wordScrollY << 5) * delta;
					wordScrollY = wordScrollY + (v >> 12);
					if ((v != 0 ? (v > 0 ? 1 : -1) : 0) != ((wordScrollTargetY - wordScrollY != 0 ? (wordScrollTargetY - wordScrollY > 0 ? 1 : -1) : 0))) {
						wordScrollY = wordScrollTargetY;
					}
				}
			}
		} else {
			setActorVisible(downArrow, focused);
			setActorVisible(upArrow, focused);
		}
		// cell state: bits 0-5 count, bit 6 just finished, bit 7 animating, bits 8+ progress
		for (int i = 0; i < cellStates.length; i++) {
			int count = cellStates[i] & 0x3F;
			boolean revealed = false;
			if ((cellStates[i] & 0x80) != 0) {
				revealed = true;
			}
			if (revealed) {
				int v = cellStates[i] >> 8;
				if ((v >> 6) < count + 8) {
					boolean finished = false;
					v = v + frameDelta;
					if ((v >> 6) >= count + 8) {
						v = (count + 8) << 6;
						finished = true;
					}
					cellStates[i] = (v << 8) | 0x80 | count | (finished ? 0x40 : 0);
				}
			}
		}
	}


	private static void drawWordList() {
		int x = -(wordScrollX >> 12);
		int left = wordArea.x + 4;
		int y = wordArea.y + 2 - (wordScrollY >> 12);
		int letterW = listCellWidth >> 1;
		int letterH = listCellHeight - getFontHeight(0) >> 1;
		for (int i = 0; i < 5; i++) {
			int count = cellStates[i] & 0x3F;
			boolean rowRevealed = false;
			if ((cellStates[i] & 0x80) != 0) {
				rowRevealed = true;
			}
			int revealStep = 0;
			if (rowRevealed) {
				revealStep = cellStates[i] >> 14;
			}
			if ((cellStates[i] & 0x40) != 0) {
				cellStates[i] &= ~0x40;
			}
			for (int j = 0, dx = x; j < count; j++, dx += listCellWidth + 2) {
				if (dx <= -listCellWidth) {
					continue;
				}
				int icon = revealStep - j;
				if (icon < 0) {
					icon = 0;
				}
				if (icon > 7) {
					icon = 7;
				}
				if (rowRevealed) {
					graphics.setColor(icon == 7 ? (wordFound[i] ? 0x40FF40 : 0xFF4040) : 0xFFFFFF);
					graphics.fillRect(dx + left, y, listCellWidth, listCellHeight);
					if (icon == 7) {
						graphics.setColor(0x002000);
						drawChar(listedWords[i], j, dx + left + letterW - 1, y + letterH);
					}
				} else {
					graphics.setColor(i == highlightedRow && (icon == 7 || icon == 0) ? 0xFFFFD0 : 0xFFFFFF);
					graphics.fillRect(dx + left, y, listCellWidth, listCellHeight);
					if (icon == 0 && i != highlightedRow) {
						graphics.setColor(0x002000);
						// Each letter's display index takes 3 bits of rowLetterOrders, filled in by
						// buildCharOrder, so a word can hold at most 8 positions at 3 bits each.
						drawChar(listedWords[i], rowLetterOrders[i] >> (j * 3) & 0x7, dx + left + letterW - 1, y + letterH);
					}
				}
			}
			y += listCellHeight + 2;
		}
	}


	private static void drawChar(String str, int idx, int x, int y) {
		drawText(0, letterLabel(str.substring(idx, idx + 1)), x, y, Graphics.TOP | Graphics.HCENTER);
	}


	private static void layoutWordList() {
		wordArea.y = topBar.y + topBar.height + 4;
		wordArea.width = 106;
		if (!listExpanded) {
			wordArea.height = answerRow.y - (topBar.y + topBar.height) - 8;
			wordArea.x = 64 - (wordArea.width >> 1);
		} else {
			wordArea.height = getSpriteY(leftSoftKeyLabel) - 8 - wordArea.y;
			wordArea.x = 64 - (wordArea.width >> 1);
		}
		// Number of rows that fit, each row being listCellHeight plus a 2 pixel gap, after 4
		// pixels of padding.
		visibleRows = (wordArea.height - 4) / (listCellHeight + 2);
		switch (levelIndex) {
		case 0:
			if (!wordListAllocated || visibleRows <= 0) {
				break;
			}
			// Ceiling division; it only runs when visibleRows is positive.
			stopCount = (maxWordLength + visibleRows - 1) / visibleRows;
			int longest = 0;
			for (int i = 0; i < 5; i++) {
				int len = words[i].length();
				if (len > longest) {
					longest = len;
				}
			}
			int y = 0;
			for (int i = 0; i < 5; i++) {
				if (rowToCenter == i) {
					rowToCenter = -1;
					wordScrollTargetY = y - (wordArea.height - listCellHeight >> 1) << 12;
				}
				rowTops[i] = y;
				y += listCellHeight + 2;
			}
			wordScrollMaxX = longest * (listCellWidth + 2) - 2;
			wordScrollMaxX -= wordArea.width - 8;
			wordScrollMaxY = y - 2 - (wordArea.height - 4 - 1);
			break;
		default:
			break;
		}
		setActorPosition(wordListActor, wordArea.x + (wordArea.width >> 1), wordArea.y + (wordArea.height >> 1));
		setSpriteSize(wordListActor, 128, wordArea.height);
		if (levelIndex != 0) {
			setActorPosition(upArrow, wordArea.x - 4, wordArea.y + (wordArea.height >> 1));
			setActorPosition(downArrow, 128 - wordArea.x + 4, wordArea.y + (wordArea.height >> 1));
		} else {
			setActorPosition(upArrow, wordArea.x + (wordArea.width >> 1), wordArea.y - 4);
			setActorPosition(downArrow, wordArea.x + (wordArea.width >> 1), wordArea.y + wordArea.height + 4);
		}
	}


	private static void buildCharOrder(int wordIndex, int permutation) {
		rowLetterOrders[wordIndex] = 0;
		for (int i = 0; i < words[wordIndex].length(); i++) {
			// Places letter index i in the 3-bit slot chosen by the permutation's i-th 3-bit group; with
			// permutation 0 every letter lands in slot 0 and they OR together.
			rowLetterOrders[wordIndex] |= (i << ((permutation >> (i * 3)) & 0x7) * 3);
		}
	}


	private static void snapToPrevStop(boolean pressed) {
		if (!pressed) {
			return;
		}
		int curPx = wordScrollTargetX >> 12;
		for (int i = stopCount - 1; i >= 0; i--) {
			int itemPx = scrollStops[i] >> 12;
			if (itemPx < curPx) {
				wordScrollTargetX = itemPx << 12;
				break;
			}
		}
	}


	private static void snapToNextStop(boolean pressed) {
		if (!pressed) {
			return;
		}
		int curPx = wordScrollTargetX >> 12;
		for (int i = 0; i < stopCount; i++) {
			int itemPx = (scrollStops[i] >> 12) + (scrollStops[i] & 0xFFF) - (wordArea.width - 8);
			if (itemPx > curPx) {
				wordScrollTargetX = itemPx << 12;
				break;
			}
		}
	}


	private static void setHighlightedRow(int row) {
		pauseTimer = 0;
		highlightedRow = row;
	}


	private static void clearStack() {
		stackSize = 0;
		lastStackSize = 0;
	}


	private static void drawAnswerCells() {
		int letterH = getFontHeight(0) >> 1;
		for (int i = 0; i < wordLength; i++) {
			int t = (tilesFade.progress << 1) - (i << 9);
			if (t > 4096) {
				t = 4096;
			}
			if (t < 0) {
				t = 0;
			}
			int dx = ((i & 1) == 0 ? 128 : -128) * (256 - sineTable[t << 7 >> 12]) >> 8;
			if (levelIndex == 0 && currentSlot >= 0) {
				boolean hinted = false;
				if (i < slotHints[currentSlot]) {
					hinted = true;
				}
				drawCell(stackSlotX[i] + dx, stackSlotY[i], hinted, stackSlotBonuses[i]);
				if (hinted) {
					graphics.setColor(0x102018);
					drawText(0, letterLabel(words[currentSlot].substring(i, i + 1)), stackSlotX[i] + dx, stackSlotY[i] - letterH, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				drawCell(stackSlotX[i] + dx, stackSlotY[i], false, stackSlotBonuses[i]);
			}
		}
	}


	private static boolean pushTile(int tile) {
		if (stackSize < 5) {
			items[tile].stackSlot = stackSize;
			items[tile].placed = true;
			if (stackSize > 0) {
				setSpriteFrozen(items[stackTiles[stackSize - 1]].actorId, false);
			}
			stackTiles[stackSize] = tile;
			stackSize++;
			setSpriteFrozen(items[tile].actorId, true);
			setActorEnabled(items[tile].actorId, false);
			deferSprite(items[tile].actorId);
			return true;
		} else {
			return false;
		}
	}


	private static int popTile(boolean release) {
		if (stackSize > 0) {
			stackSize--;
			int top = stackTiles[stackSize];
			int zMask = 0;
			for (int i = 0; i < wordLength; i++) {
				if (!items[i].placed) {
					zMask |= 1 << items[i].position;
				}
			}
			int freeZ = -1;
			for (int i = wordLength - 1; i >= 0; i--) {
				if ((zMask & 1 << i) == 0) {
					freeZ = i;
					break;
				}
			}
			if (stackSize > 0) {
				setSpriteFrozen(items[stackTiles[stackSize - 1]].actorId, true);
			}
			items[top].placed = false;
			items[top].position = freeZ;
			stackTiles[stackSize] = -1;
			setSpriteFrozen(items[top].actorId, false);
			setActorEnabled(items[top].actorId, true);
			deferSprite(items[top].actorId);
			return freeZ;
		}
		return -1;
	}


	private static boolean restoreLastWord() {
		if ((lastStackSize > 0) && (stackSize == 0)) {
			for (int i = 0; i < lastStackSize; i++) {
				pushTile(lastStackTiles[i]);
			}
			return true;
		}
		return false;
	}


	private static void layoutAnswerCells() {
		answerRow.x = 0;
		answerRow.width = 128;
		answerRow.height = 19;
		if (boxed) {
			answerRow.y = 65;
		} else {
			answerRow.y = tileArea.y - answerRow.height;
		}
		int stackRowY = answerRow.y + 12;
		int gap = cellWidth + 1;
		// Centres wordLength buttons with a stride of cellWidth + 1 around x 64.
		int startX = 64 - (gap * (wordLength - 1) >> 1);
		for (int i = 0; i < wordLength; i++) {
			stackSlotX[i] = startX;
			stackSlotY[i] = stackRowY;
			startX += gap;
		}
		setActorPosition(stackRowActor, 64, stackRowY);
		setSpriteSize(stackRowActor, cellWidth * wordLength + (wordLength - 1), cellHeight);
	}


	private static boolean selectNextTile(boolean wrap) {
		int current = cursorSlot;
		for (int i = 0; i < wordLength; i++) {
			current += 1;
			if (current >= wordLength) {
				if (wrap) {
					current = 0;
				} else {
					return false;
				}
			}
			for (int j = 0; j < wordLength; j++) {
				if ((items[j].position == current) && (!items[j].placed)) {
					cursorSlot = current;
					return true;
				}
			}
		}
		return false;
	}


    private static boolean selectPrevTile(boolean wrap) {
        int pos = cursorSlot;
        for (int step = 0; step < wordLength; step++) {
            pos--;
            if (pos < 0) {
                pos = wordLength - 1;
            }
            for (int j = 0; j < wordLength; j++) {
                if (items[j].position == pos && !items[j].placed) {
                    cursorSlot = pos;
                    return true;
                }
            }
        }
        return false;
    }


    private static int findActiveTile() {
        for (int i = 0; i < wordLength; i++) {
            if (items[i].position == cursorSlot && !items[i].placed) {
                return i;
            }
        }
        return -1;
    }


    private static void drawTileArea() {
        for (int x = 0; x < 128; x += 64) {
            drawSprite(24, x, tileArea.y + tileAreaOffsetY, Graphics.TOP | Graphics.LEFT, 0);
        }
        int extra = tileArea.y + tileAreaOffsetY + 47;
        if (extra < 128) {
            graphics.setColor(10273);
            graphics.fillRect(0, extra, 128, 128 - extra);
        }
        for (int i = 0; i < wordLength; i++) {
            int prog = (tilesFade.progress << 1) - (i << 9);
            if (prog > 4096) {
                prog = 4096;
            }
            if (prog < 0) {
                prog = 0;
            }
            int eased = sineTable[prog << 7 >> 12];
            int side = (i & 1) != 0 ? 128 : -128;
            drawSprite(26, letterSlotX[i] + (side * (256 - eased) >> 8), letterSlotY[i] + tileAreaOffsetY, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (pointerShown) {
            int target = findActiveTile();
            if (target == -1 || tilesFade.state != 1) {
                return;
            }
            // pointerX holds x in 20.12 fixed point, so >> 12 gives the pixel column.
            int xDraw = pointerX >> 12;
            int yDraw = letterSlotY[cursorSlot] + (cellHeight >> 1) + tileAreaOffsetY;
            drawSprite(102, xDraw, yDraw, Graphics.TOP | Graphics.HCENTER, 0);
        }
    }


    private static void layoutTileArea() {
        if (boxed) {
            tileArea.y = answerRow.y + answerRow.height;
        } else {
            tileArea.y = 55;
        }
        tileArea.x = 0;
        tileArea.width = 128;
        tileArea.height = 128 - tileArea.y;
        int rowY = tileArea.y + 12;
        int spacing = cellWidth + 1;
        int startX = 64 - (spacing * (wordLength - 1) >> 1);
        for (int i = 0; i < wordLength; i++) {
            letterSlotX[i] = startX;
            letterSlotY[i] = rowY;
            startX += spacing;
        }
    }


    private static void resetDrawPosition(int position) {
        letterSlots[position].drawX = 64;
        letterSlots[position].drawY = 0;
    }


    private static void shuffleTiles(boolean animate) {
        int perm = randomPermutation(wordLength);
        int packed = 0;
        int used = 0;
        int pos = 0;
        int i;
        int bestIdx;
        // The pass runs wordLength - stackSize times, once per item not marked returning. Each
        // pass takes the unused non-returning item with the smallest 3-bit key from perm, giving
        // it the next slot.
        for (i = 0; i < wordLength - stackSize; i++) {
            int best = 8;
            bestIdx = -1;
            for (int j = 0; j < wordLength; j++) {
                if (!items[j].placed && (used & 1 << j) == 0) {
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
        // Items marked returning get the last stackSize slots, after all others. This assumes
        // stackSize equals the number of returning items among the first wordLength.
        for (i = 0; i < stackSize; i++) {
            int best = 8;
            bestIdx = -1;
            for (int j = 0; j < wordLength; j++) {
                if (items[j].placed && (used & 1 << j) == 0) {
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


    // Builds a random order of n slots, 3 bits each; while stackSize is 0 the unchanged order is rejected and drawn again.
    private static int randomPermutation(int n) {
        while (true) {
            int used = 0;
            int packed = 0;
            for (int j = 0; j < n; j++) {
                int remaining = n - j;
                int r = nextRandom() % remaining;
                for (int bit = 0; bit < n; bit++) {
                    if ((used & 1 << bit) == 0) {
                        if (r == 0) {
                            used |= 1 << bit;
                            packed = packed << 3 | bit & 7;
                            break;
                        }
                        r--;
                    }
                }
            }
            // With stackSize nonzero the permutation is accepted as is. Only when it is zero is the
            // identity order rejected and drawn again.
            if (stackSize != 0) {
                return packed;
            }
            // This checks whether field i holds value i for every i, i.e. the identity order. For
            // n == 1 that is the only possible result, so with stackSize == 0 this loop never ends.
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
        for (int i = 0; i < wordLength; i++) {
            int destPos = packed & 7;
            packed >>= 3;
            if (animate) {
                int from = items[i].position;
                // The destination slot starts its move from the item's old slot's draw position.
                // moveTime 65536 then counts down in updateRound, easing posX/posY back to
                // letterSlotX/letterSlotY.
                letterSlots[destPos].fromX = letterSlots[from].drawX;
                letterSlots[destPos].fromY = letterSlots[from].drawY;
                letterSlots[destPos].posX = letterSlots[from].drawX;
                letterSlots[destPos].posY = letterSlots[from].drawY;
                letterSlots[destPos].moveTime = 65536;
            }
            items[i].position = destPos;
        }
    }


    private static int packPermutation() {
        int packed = 0;
        for (int i = wordLength - 1; i >= 0; i--) {
            packed = packed << 3 | items[i].position & 7;
        }
        return packed;
    }


    private static void updateIdle() {
        for (int i = 0; i < 5; i++) {
            if (items[i].active && items[i].placed) {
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


    /**
     * Creates the status button giveUpLabel and the three word-entry labels. giveUpLabel starts hidden;
     * setScreen shows it with its label. updateRound shows submitLabel (submit) and
     * clearLabel (take back) while letters are placed, and recallLabel when the same key
     * would put the last submitted word back instead.
     */
    private static void initHud() {
        giveUpLabel = spawnActor(2);
        setActorVisible(giveUpLabel, false);
        setActorEnabled(giveUpLabel, false);
        setActorVisible(clearLabel = spawnActor(2), false);
        setActorLabel(clearLabel, strings[61]);
        setActorEnabled(clearLabel, true);
        // Same caption as clearLabel, so it fits the gap that layoutHud leaves between the
        // other two.
        setActorVisible(recallLabel = spawnActor(2), false);
        setActorLabel(recallLabel, strings[61]);
        setActorEnabled(recallLabel, true);
        setActorVisible(submitLabel = spawnActor(2), false);
        setActorLabel(submitLabel, strings[64]);
        setActorEnabled(submitLabel, true);
    }


    /**
     * Drops the placed letters and the last submitted word at once, without the slide back:
     * every tile is off the stack, unfrozen and back in the normal draw order.
     */
    private static void clearSelection() {
        clearStack();
        for (int i = 0; i < 5; i++) {
            items[i].placed = false;
            items[i].transition = 0;
            setSpriteFrozen(items[i].actorId, false);
            undeferSprite(items[i].actorId);
        }
    }


    /** Empties the actor pool and sets the HUD actor ids back to -1, as before the first round. */
    private static void releaseSprites() {
        actorCount = 0;
        activeMask = 0;
        deferredCount = 0;
        focusedActor = -1;
        rightSoftKeyLabel = -1;
        leftSoftKeyLabel = -1;
        giveUpLabel = -1;
        clearLabel = -1;
        recallLabel = -1;
        submitLabel = -1;
        upArrow = -1;
        downArrow = -1;
    }


    /**
     * Hold action of latch A: the held key's step runs on until it can go no further. The prev
     * arrow moves to the first free letter, the place key places all remaining letters.
     */
    private static void triggerActionA() {
        if (!canInteract || isGameOver || tilesFade.state != 1) {
            return;
        }
        if (isKeyHeld(131076)) {
            // selectPrevTile wraps to the end, so the last slot before a wrap is kept.
            int last;
            do {
                last = cursorSlot;
            } while (selectPrevTile(true) && cursorSlot < last);
            cursorSlot = last;
        } else if (isKeyHeld(131072)) {
            int targetIdx;
            while ((targetIdx = findActiveTile()) != -1 && pushTile(targetIdx)) {
                if (!selectNextTile(false)) {
                    selectPrevTile(true);
                }
            }
        }
    }


    /**
     * Hold action of latch B: the held key's step runs on until it can go no further. The next
     * arrow moves to the last free letter, the remove key takes back every placed letter.
     */
    private static void triggerActionB() {
        if (!canInteract || isGameOver || tilesFade.state != 1) {
            return;
        }
        if (isKeyHeld(131078)) {
            while (selectNextTile(false)) {}
        } else if (isKeyHeld(131074)) {
            int removed;
            while ((removed = popTile(true)) != -1) {
                cursorSlot = removed;
            }
            if (findActiveTile() == -1) {
                selectNextTile(true);
            }
        }
    }


    /**
     * Lets updateBanner grow the re-laid-out banner from its centre. A banner that was already
     * closing gets its edges collapsed onto the new centre again, as hideBanner does.
     */
    private static void startPopupAnimation() {
        if (bannerClosing) {
            bannerDestX = bannerDestX2 = bannerCenterX;
            bannerDestY = bannerDestY2 = bannerCenterY;
        }
    }


    private static void startRound(int level, boolean resume) {
        resumePending = false;
        fullScreenLoading = false;
        emptyWordHintShown = false;
        listExpanded = false;
        firstUpdatePending = true;
        allWordsFound = false;
        skipAllowed = false;
        levelIndex = level;
        roundNumber = 0;
        timeShown = 0;
        scoreShown = 0;
        if (level == 0) {
            clockVisible = true;
            skipsLeft = 0;
        }
        isGameOver = false;
        hasEnded = false;
        bannerText = null;
        bannerTimer = 0;
        bannerActive = false;
        bannerTimed = false;
        bannerModal = false;
        bannerQueued = false;
        queuedBannerText = null;
        queuedBannerWidth = 1;
        queuedBannerHeight = 1;
        queuedBannerTimeout = 0;
        bannerKeyPressed = false;
        changeMode(32);
        slotOrders = new int[5];
        slotTimes = new int[5];
        slotHints = new int[5];
        for (int i = 0; i < 5; i++) {
            slotOrders[i] = 0;
            slotTimes[i] = 0;
            slotHints[i] = 0;
        }
        levelLengths = new int[6];
        int[] defaults = {0, 0, 6, 6, 6, 4, 3, 3, 2};
        for (int i = 0; i <= 5; i++) {
            levelLengths[i] = defaults[i];
        }
        actors = new GameState[20];
        for (int i = 0; i < 20; i++) {
            actors[i] = new GameState();
            actors[i].inUse = false;
            actors[i].visible = false;
            actors[i].enabled = false;
            actors[i].highlighted = false;
            actors[i].frozen = false;
            actors[i].imageOrLetter = -1;
            actors[i].disabledImage = -1;
            actors[i].transform = 0;
        }
        deferredSprites = new int[20];
        actorCount = 0;
        focusedActor = -1;
        activeMask = 1048575;
        deferredCount = 0;
        setActorVisible(rightSoftKeyLabel = spawnActor(2), true);
        setActorLabel(rightSoftKeyLabel, strings[59]);
        setActorEnabled(rightSoftKeyLabel, true);
        setActorVisible(leftSoftKeyLabel = spawnActor(2), true);
        setActorLabel(leftSoftKeyLabel, strings[58]);
        setActorEnabled(leftSoftKeyLabel, true);
        initHud();
        stackSlotX = new int[5];
        stackSlotY = new int[5];
        stackRowActor = spawnActor(4);
        stackTiles = new int[5];
        lastStackTiles = new int[5];
        stackSlotBonuses = new int[5];
        for (int i = 0; i < 5; i++) {
            stackSlotBonuses[i] = 0;
        }
        setActorVisible(stackRowActor, true);
        resetFade(tilesFade);
        initMenu();
        items = new Item[5];
        for (int i = 0; i < 5; i++) {
            items[i] = new Item();
            items[i].active = false;
            items[i].placed = false;
            items[i].actorId = -1;
        }
        for (int i = 0; i < 5; i++) {
            items[i].actorId = spawnActor(1);
            setActorVisible(items[i].actorId, false);
            setActorEnabled(items[i].actorId, false);
        }
        letterSlots = new Task[5];
        for (int i = 0; i < 5; i++) {
            letterSlots[i] = new Task();
            letterSlots[i].moveTime = 0;
        }
        letterSlotX = new int[5];
        letterSlotY = new int[5];
        cursorSlot = 0;
        pointerX = 0;
        pointerShown = true;
        upArrow = spawnActor(0);
        downArrow = spawnActor(0);
        setActorVisible(upArrow, true);
        setActorVisible(downArrow, true);
        setActorEnabled(upArrow, false);
        setActorEnabled(downArrow, false);
        int offset1 = 0;
        if (levelIndex != 0) {
            offset1 = 1;
        }
        setActorArrow(upArrow, 3 - offset1);
        int offset2 = 0;
        if (levelIndex != 0) {
            offset2 = 1;
        }
        setActorArrow(downArrow, 1 - offset2);
        setActorVisible(wordListActor = spawnActor(4), true);
        rowTops = new int[5];
        rowLetterOrders = new int[5];
        highlightedRow = -1;
        listCellWidth = 0;
        // listCellWidth becomes the widest single localized character of dictionaryLetters plus 2. An
        // empty hint leaves it at 0.
        listCellHeight = getFontHeight(0) + 2;
        for (int i = 0; i < dictionaryLetters.length(); i++) {
            int width = measureText(0, letterLabel(dictionaryLetters.substring(i, i + 1))) + 2;
            if (width > listCellWidth) {
                listCellWidth = width;
            }
        }
        floatingTexts = new Node[8];
        for (int i = 0; i < 8; i++) {
            floatingTexts[i] = new Node();
            floatingTexts[i].visible = false;
        }
        risingTextIndex = -1;
        wordsAllocated = false;
        wordListAllocated = false;
        cursorSlot = 0;
        totalScore = 0;
        scoreShown = 0;
        tallyTimer = 0;
        scoreWidth = 1;
        timePlayed = 0;
        resetGame(resume);
        scriptQueue = new int[64];
        scriptCopy = new int[64];
        clearScript();
        canInteract = true;
        roundActive = true;
        layoutHud();
        // The cursor starts at slot 0's x in 12-bit fixed point. This must follow layout of
        // letterSlotX in layoutHud, since the array is freshly zeroed above.
        pointerX = letterSlotX[0] << 12;
        resetFade(panelFade);
        resetFade(tilesFade);
        resetFade(wordListFade);
        pushScriptOp(4);
        // A resume skips input 28; the order of the pushed inputs is the order in which they are
        // queued.
        if (!resume) {
            pushScriptOp(28);
        }
        pushScriptOp(12);
        pushScriptOp(20);
        pushScriptOp(5);
        resetFade(buttonFade);
        clockBlinkMs = 1450;
        roundJustStarted = true;
    }


    private static void endRound() {
        roundActive = false;
        releaseSprites();
        scriptQueue = null;
        clearWords();
        clearSlotLabels();
        for (int i = 0; i < 8; i++) {
            floatingTexts[i] = null;
        }
        floatingTexts = null;
        rowLetterOrders = null;
        rowTops = null;
        wordListActor = -1;
        for (int i = 0; i < 5; i++) {
            letterSlots[i] = null;
        }
        letterSlots = null;
        letterSlotY = null;
        letterSlotX = null;
        stackRowActor = -1;
        stackSlotBonuses = null;
        lastStackTiles = null;
        stackTiles = null;
        stackSlotY = null;
        stackSlotX = null;
        for (int i = 0; i < 5; i++) {
            items[i] = null;
        }
        items = null;
        deferredSprites = null;
        for (int i = 0; i < 20; i++) {
            actors[i] = null;
        }
        actors = null;
        levelLengths = null;
        slotHints = null;
        slotTimes = null;
        slotOrders = null;
    }


    private static boolean updateRound() {
        int delta = frameDelta;
        timePlayed += delta;
        // The first update after startRound uses delta 1, so a long load time does not jump
        // animations. timePlayed still adds the real delta.
        if (firstUpdatePending) {
            firstUpdatePending = false;
            delta = 1;
        }
        if (roundJustStarted) {
            roundJustStarted = false;
        }
        // scoreShown counts up towards totalScore step by step.
        if (scoreShown != totalScore) {
            tallyTimer -= delta;
            while (tallyTimer < 0 && scoreShown != totalScore) {
                tallyTimer += 100;
                if (totalScore - scoreShown >= 100) {
                    scoreShown += 100;
                } else if (totalScore - scoreShown >= 10) {
                    scoreShown += 10;
                } else if (scoreShown < totalScore) {
                    scoreShown++;
                } else {
                    scoreShown = totalScore;
                }
                if (panelFade.state == 1) {
                    playTick();
                }
            }
        }
        if (buttonFade.state == 1 && pendingTicks > 0 && (tickTimer -= delta) < 0) {
            while (tickTimer < 0) {
                tickTimer += 100;
                playTick();
                pendingTicks--;
            }
        }
        for (int i = 0; i < 20; i++) {
            if (actors[i].inUse && actors[i].enabled && actors[i].kind == 1) {
                if (actors[i].highlighted) {
                    if (actors[i].glow < 4096) {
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
                actors[i].idleTime -= delta;
                if (actors[i].idleTime < 0) {
                    actors[i].idleTime = 3000 + nextRandom() % 20000;
                }
            }
        }
        updateFade(panelFade, delta);
        short ease = sineTable[panelFade.progress << 7 >> 12];
        tileAreaOffsetY = tileArea.height * (256 - ease) >> 8;
        for (int i = 0; i < 5; i++) {
            if (letterSlots[i].moveTime > 0) {
                letterSlots[i].moveTime -= delta * 260;
                if (letterSlots[i].moveTime < 0) {
                    letterSlots[i].moveTime = 0;
                }
                int t = 256 - sineTable[128 - (letterSlots[i].moveTime >> 9)];
                letterSlots[i].posX = letterSlotX[i] * (256 - t) + letterSlots[i].fromX * t >> 8;
                letterSlots[i].posY = letterSlotY[i] * (256 - t) + letterSlots[i].fromY * t >> 8;
            } else {
                letterSlots[i].posX = letterSlotX[i];
                letterSlots[i].posY = letterSlotY[i];
            }
            letterSlots[i].drawX = letterSlots[i].posX;
            letterSlots[i].drawY = letterSlots[i].posY;
        }
        for (int i = 0; i < wordLength; i++) {
            if (items[i].position == cursorSlot) {
                if (!items[i].placed) {
                    setActorHighlighted(items[i].actorId, true);
                } else {
                    setActorHighlighted(items[i].actorId, false);
                }
            } else {
                setActorHighlighted(items[i].actorId, false);
            }
        }
        // The cursor glides towards the active slot and snaps to it when it overshoots.
        int targetX = letterSlotX[cursorSlot] << 12;
        int diff = targetX - pointerX;
        pointerX += diff * delta * 5 >> 8;
        int before = 0;
        if (diff != 0) {
            before = diff > 0 ? 1 : -1;
        }
        int after = 0;
        if (targetX - pointerX != 0) {
            after = targetX - pointerX > 0 ? 1 : -1;
        }
        if (before != after) {
            pointerX = targetX;
        }
        updateFade(tilesFade, delta);
        updateWordList(delta);
        int[] order = {0, 2, 1, 6, 4, 5, 3, 7};
        for (int i = 0; i < 5; i++) {
            int prog = (tilesFade.progress << 1) - (order[i] << 9);
            if (prog > 4096) {
                prog = 4096;
            }
            if (prog < 0) {
                prog = 0;
            }
            int slide = 128 * (256 - sineTable[prog << 7 >> 12]) >> 8;
            setActorOffsetY(items[i].actorId, -slide);
            if (items[i].active) {
                if (items[i].placed) {
                    // transition 65536 means fully at the inventory slot and 0 means at its board
                    // slot. The actor flips exactly once when either end is reached, also when it
                    // is there already (placed and taken back, or back and placed, in one frame).
                    if (items[i].transition <= 65536) {
                        items[i].transition += delta * 260;
                        if (items[i].transition >= 65536) {
                            undeferSprite(items[i].actorId);
                            items[i].transition = 65536;
                        }
                    }
                } else if (items[i].transition >= 0) {
                    items[i].transition -= delta * 260;
                    if (items[i].transition <= 0) {
                        undeferSprite(items[i].actorId);
                        items[i].transition = 0;
                    }
                }
                short t = sineTable[items[i].transition >> 9];
                int x = letterSlots[items[i].position].posX * (256 - t) + stackSlotX[items[i].stackSlot] * t;
                int y = letterSlots[items[i].position].posY * (256 - t) + stackSlotY[items[i].stackSlot] * t;
                setActorPosition(items[i].actorId, x >> 8, y >> 8);
            }
        }
        boolean spriteShown = tilesFade.state == 1;
        setActorVisible(recallLabel, spriteShown && lastStackSize > 0 && stackSize == 0);
        setActorVisible(clearLabel, spriteShown && stackSize > 0);
        setActorVisible(submitLabel, spriteShown && stackSize > 0);
        updateFade(buttonFade, delta);
        buttonOffsetY = tileArea.height * (256 - sineTable[buttonFade.progress << 7 >> 12]) >> 8;
        entryLabelOffsetY = tileArea.height * (256 - sineTable[panelFade.progress << 7 >> 12]) >> 8;
        setActorOffsetY(giveUpLabel, buttonOffsetY);
        setActorOffsetY(rightSoftKeyLabel, buttonOffsetY);
        setActorOffsetY(leftSoftKeyLabel, buttonOffsetY);
        setActorOffsetY(recallLabel, entryLabelOffsetY);
        setActorOffsetY(clearLabel, entryLabelOffsetY);
        setActorOffsetY(submitLabel, entryLabelOffsetY);
        updateBanner(delta);
        if (bannerModal) {
            actionLatchB = false;
            actionLatchA = false;
        }
        if (actionLatchB) {
            if (actionTimerB > 0) {
                actionTimerB -= delta;
            } else if (levelIndex == 0) {
                triggerActionB();
                actionLatchB = false;
            } else {
                actionHeldB = true;
            }
        }
        if (actionLatchA) {
            if (actionTimerA > 0) {
                actionTimerA -= delta;
            } else if (levelIndex == 0) {
                triggerActionA();
                actionLatchA = false;
            } else {
                actionHeldA = true;
            }
        }
        // Floating texts: one at a time rises to the middle, holds there, then rises on until it disappears.
        for (int i = 0; i < 8; i++) {
            if (floatingTexts[i].visible) {
                if (floatingTexts[i].phase >= 65536) {
                    floatingTexts[i].visible = false;
                } else {
                    // Only one text may rise to the midpoint at a time; risingTextIndex claims it.
                    // At 32768 the text holds for hold ms, then releases the channel and keeps
                    // rising to 65536, where it is hidden.
                    if ((risingTextIndex == i || risingTextIndex == -1) && floatingTexts[i].phase < 32768) {
                        if (risingTextIndex == -1) {
                            risingTextIndex = i;
                        }
                        floatingTexts[i].phase += delta * 65;
                    }
                    if (floatingTexts[i].phase >= 32768) {
                        if (floatingTexts[i].holdTime > 0) {
                            floatingTexts[i].phase = 32768;
                            floatingTexts[i].holdTime -= delta;
                        } else {
                            if (risingTextIndex == i) {
                                risingTextIndex = -1;
                            }
                            floatingTexts[i].phase += delta * 65;
                            if (floatingTexts[i].phase > 65536) {
                                floatingTexts[i].phase = 65536;
                            }
                        }
                    }
                }
            }
        }
        if (!runScript(delta, false)) {
            return false;
        }
        // While isGameOver is set the script is not advanced. True is returned only when the round has
        // also ended.
        if (isGameOver) {
            if (hasEnded) {
                return true;
            }
            return false;
        }
        advanceTimers(delta);
        return false;
    }


    // ---- Methods ----

    private static void layoutHud() {
        if (roundActive) {
            boxed = true;
            layoutTopBar();
            if (!listExpanded) {
                layoutTileArea();
                layoutAnswerCells();
            }
            layoutWordList();
            mergeRect(tileArea, topBar, bottomRect);
            mergeRect(wordArea, topBar, timerAndWordsArea);
            if (boxed) {
                // Compact mode shrinks the tileArea by two row heights.
                bottomRect.height = bottomRect.height - (rowHeight << 1);
            }
            screenArea.x = 0;
            screenArea.y = 0;
            screenArea.width = 128;
            screenArea.height = 128;
            // floatingTextY is the midpoint of the bottom of topBar and the top of tileArea. The
            // addition happens before the shift.
            floatingTextY = topBar.y + topBar.height + tileArea.y >> 1;
            placeStatusButtons();

            int labelsTop = tileArea.y + 60;
            int statusTop = getSpriteY(giveUpLabel) - (rowHeight >> 1);
            boolean narrowLabels = false;
            // The labels count as narrow when three times getActorWidth(submitLabel), plus 1, is
            // under 40. Narrow labels always take the centered layout.
            if (40 > 3 * getActorWidth(submitLabel) + 1) {
                narrowLabels = true;
            }
            if (labelsTop >= statusTop && !narrowLabels) {
                // Not enough room above the status rows: stack the soft labels from the right edge
                int labelY = getSpriteY(rightSoftKeyLabel) + (rowHeight >> 1) - (rowHeight + 1);
                placeSprite(clearLabel, 127, labelY, 34);
                int leftX = 127 - (1 + getActorWidth(clearLabel));
                placeSprite(submitLabel, leftX, labelY, 34);
                int middleX = leftX - (1 + getActorWidth(submitLabel));
                placeSprite(recallLabel, middleX, labelY, 34);
            } else {
                int rightWidth = getActorWidth(clearLabel);
                int labelY = labelsTop - rowHeight / 2;
                placeSprite(submitLabel, (128 - rightWidth >> 1) - 1, labelY, 34);
                placeSprite(recallLabel, 64, labelY, 32);
                placeSprite(clearLabel, (rightWidth + 128 >> 1) + 1, labelY, 33);
            }
            if (bannerActive && bannerText != null) {
                int width = bannerLayoutWidth;
                layoutTextBox(0, bannerText, bannerAnchor.x + (bannerAnchor.width >> 1) - (width >> 1),
                        bannerAnchor.y + (bannerAnchor.height >> 1) - (bannerAnchor.height >> 1) + 20, width,
                        bannerAnchor.height - 40, 4, 4, 12, true);
                int blockWidth = textBoxWidth;
                int blockHeight;
                if ((blockHeight = textBoxHeight) < 61) {
                    blockHeight = 61;
                }
                // Popup bounds are kept in 21.11 fixed point
                bannerDestX = bannerAnchor.x + (bannerAnchor.width >> 1) - (blockWidth >> 1) << 11;
                bannerDestY = bannerAnchor.y + (bannerAnchor.height >> 1) - (blockHeight >> 1) << 11;
                bannerDestX2 = bannerDestX + (blockWidth << 11);
                bannerDestY2 = bannerDestY + (blockHeight << 11);
                bannerTextBottom = bannerAnchor.y + (bannerAnchor.height + blockHeight >> 1);
                bannerCenterX = bannerDestX + bannerDestX2 >> 1;
                bannerCenterY = bannerDestY + bannerDestY2 >> 1;
                bannerCurX = bannerCurX2 = bannerCenterX;
                bannerCurY = bannerCurY2 = bannerCenterY;
                startPopupAnimation();
            }
        }
    }


    private static void placeStatusButtons() {
        placeSprite(leftSoftKeyLabel, 1, 126, 33);
        placeSprite(rightSoftKeyLabel, 127, 126, 34);
        placeSprite(giveUpLabel, 1, 126 - (rowHeight + 1), 33);
    }


    private static void clearWords() {
        if (wordsAllocated) {
            for (int index = 0; index < words.length; index++) {
                if (words[index] != null) {
                    words[index] = null;
                }
            }
            words = null;
            wordFound = null;
            wordsAllocated = false;
            wordCount = 0;
        }
    }


    private static void clearSlotLabels() {
        if (wordListAllocated) {
            for (int index = 0; index < listedWords.length; index++) {
                if (listedWords[index] != null) {
                    listedWords[index] = null;
                }
            }
            listedWords = null;
            cellStates = null;
            wordListAllocated = false;
        }
    }


    private static void submitWord(TextBuffer entry) {
        if (entry.text.length() == words[currentSlot].length()) {
            String word = entry.text;
            int length = wordList.length;
            int bucket = indexOfValue(word.charAt(0)) * letterCodes.length;
            if (word.length() > 1) {
                bucket += indexOfValue(word.charAt(1));
            }
            // Search the prefix-compressed word list: 1 = found, 0 or -1 = not found
            int result;
            search: {
                int pos;
                if ((pos = bucketOffsets[bucket]) != -1) {
                    String candidate = word.substring(0, 2);
                    int shortPrefixes = 0;
                    byte code = wordList[pos++];
                    int steps = 0;
                    do {
                        steps++;
                        if (steps % 250 == 0) {
                            tick();
                        }
                        if (code > 0) {
                            candidate = candidate.substring(0, code);
                            if (code == 1 && ++shortPrefixes == 2) {
                                result = 0;
                                break search;
                            }
                        } else {
                            candidate = "";
                        }
                        while (pos < length && ((code = wordList[pos++]) & 0xff) > 5) {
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
                listedWords[currentSlot] = entry.text;
                clearStack();
                // Pops every sprite until popTile reports -1, so no letter from the entry stays
                // on screen.
                while (popTile(true) != -1) {}
                cellStates[currentSlot] |= 0x80;
                wordFound[currentSlot] = true;
                slotOrders[currentSlot] = packPermutation();
                buildCharOrder(currentSlot, slotOrders[currentSlot]);
                int bonus = scaleByPercent(entry.score, 0, 0);
                entry.score += bonus;
                totalScore += entry.score;
                if (bonus > 0) {
                    addFloatingText(new StringBuffer().append(strings[121]).append(' ').append(bonus).toString(), -1,
                            floatingTextY);
                }
                if (selectNextFree()) {
                    addFloatingText(new StringBuffer().append(strings[122]).append(" 6").toString(), -1, floatingTextY);
                    if ((timeLeft += 6000) > 60000) {
                        timeLeft = 60000;
                    }
                    return;
                }
                allWordsFound = true;
                if (levelIndex == 0) {
                    int timeBonus = scaleByPercent(0, timeLeft, 7);
                    totalScore += timeBonus;
                    String message = strings[124];
                    int textLength;
                    int digits = (textLength = new StringBuffer().append(timeBonus).toString().length()) < 1 ? 1
                            : textLength;
                    int divisor = powerOfTen(10, digits - 1);
                    // Each digit is written as a glyph code for the popup text
                    String digitText = "";
                    int digit = digits - 1;
                    while (digit >= 0) {
                        digitText = new StringBuffer().append(digitText).append('\u0019').append(10 + timeBonus / divisor % 10)
                                .append(':').toString();
                        digit--;
                        divisor /= 10;
                    }
                    showPopupAt(replacePlaceholder(message, digitText, 1), screenArea, 2);
                    pushScriptOp(4);
                    pushScriptOp(1);
                    pushScriptOp(15);
                    pushScriptOp(20);
                    pushScriptOp(3);
                    pushScriptOp(14);
                    pushScriptOp(20);
                    pushScriptOp(5);
                    pushScriptOp(28);
                    return;
                }
                return;
            }
            while (popTile(true) != -1) {}
            vibrate(10);
            showPopup(strings[110], screenArea);
            return;
        }
        while (popTile(true) != -1) {}
        vibrate(10);
        showPopup(strings[109], screenArea);
    }


    private static void resetGame(boolean resume) {
        continuePressed = false;
        setActorLabel(leftSoftKeyLabel, strings[58]);
        placeStatusButtons();
        setHighlightedRow(-1);
        allWordsFound = false;
        roundNumber++;
        if (levelIndex == 0) {
            timeLeft = 60000;
            for (int slot = 0; slot < 5; slot++) {
                slotTimes[slot] = 0;
                slotHints[slot] = 0;
            }
            currentSlot = -1;
            clearWords();
            clearSlotLabels();
            words = new String[5];
            wordFound = new boolean[5];
            if (!resume) {
                listedWords = new String[5];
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
                        if (currentTime - lastYield > 1000) {
                            lastYield = currentTime;
                            if (!fullScreenLoading) {
                                fullScreenLoading = true;
                                tick();
                            }
                        }
                        int length;
                        if ((length = (word = entryName(wordIds[index] & 0xffff)).length()) >= 5 && length <= 5) {
                            break;
                        }
                        if (++index >= count) {
                            index = 0;
                        }
                    }
                    words[slot] = word;
                    wordFound[slot] = false;
                    listedWords[slot] = words[slot];
                    cellStates[slot] = words[slot].length();
                    slotOrders[slot] = randomPermutation(cellStates[slot]);
                    buildCharOrder(slot, slotOrders[slot]);
                }
            }
            wordCount = 5;
            wordsAllocated = true;
            wordListAllocated = true;
            if (resume) {
                Board saved;
                totalScore = (saved = saveSlots[levelIndex]).score;
                scoreShown = saved.score;
                roundNumber = saved.roundNumber;
                timeLeft = saved.timeLeft;
                skipsLeft = saved.skipsLeft;
                allWordsFound = saved.allWordsFound;
                friendOnline = saved.cursorRow;
                timePlayed = saved.timePlayed;
                wordLength = saved.wordLength;
                for (int slot = 0; slot < 5; slot++) {
                    if (saved.tileLetters[slot] != -1) {
                        items[slot].actorId = saved.tileLetters[slot] & 0xff;
                        items[slot].active = true;
                        setActorEnabled(items[slot].actorId, true);
                        setActorVisible(items[slot].actorId, true);
                        int actorIndex = items[slot].actorId;
                        int letter = saved.tileLetters[slot] >> 8 & 0xff;
                        if (actorIndex >= 0 && actors[actorIndex].inUse) {
                            if (letter >= alphabet.length()) {
                                letter = -1;
                            }
                            actors[actorIndex].imageOrLetter = letter;
                        }
                    } else {
                        items[slot].active = false;
                        setActorEnabled(items[slot].actorId, false);
                        setActorVisible(items[slot].actorId, false);
                    }
                    resetDrawPosition(slot);
                    items[slot].stackSlot = slot;
                    items[slot].transition = 0;
                }
                applyPermutation(saved.currentSlot, false);
                switch (levelIndex) {
                    case 0:
                        wordCount = saved.wordCount;
                        currentSlot = saved.currentSlot;
                        listedWords = new String[wordCount];
                        cellStates = new int[wordCount];
                        for (int slot = 0; slot < wordCount; slot++) {
                            // Low 20 bits hold the word id, the bits above hold the slot state
                            int wordRef;
                            if ((wordRef = saved.slotWords[slot] & 0xfffff) > 0) {
                                words[slot] = entryName(wordRef);
                                listedWords[slot] = words[slot];
                            } else {
                                words[slot] = null;
                            }
                            cellStates[slot] = saved.slotWords[slot] >> 20;
                            boolean wasSolved = false;
                            if ((cellStates[slot] & 0x80) != 0) {
                                wasSolved = true;
                            }
                            wordFound[slot] = wasSolved;
                            slotTimes[slot] = saved.slotTimes[slot];
                            slotOrders[slot] = saved.slotOrders[slot];
                            buildCharOrder(slot, slotOrders[slot]);
                        }
                        wordListAllocated = true;
                        break;
                    default:
                        break;
                }
                if (allWordsFound) {
                    setScreen(1);
                    placeStatusButtons();
                }
                selectSlot(currentSlot, true, true);
            } else {
                selectSlot(0, true, true);
            }
            maxWordLength = 0;
            for (int slot = 0; slot < 5; slot++) {
                int length;
                if ((length = words[slot].length()) > maxWordLength) {
                    maxWordLength = length;
                }
            }
            layoutWordList();
            setScreen(2);
            for (int slot = 0; slot < 5; slot++) {
                stackSlotBonuses[slot] = 0;
            }
            // Low byte: slot that gets the bonus, next byte: its delay
            int packed;
            int bonusSlot = (packed = nextRandom() % 8 | 1 + (nextRandom() & 3) << 8) & 0xff;
            int bonusKind = packed >> 8;
            if (bonusSlot >= 0 && bonusSlot < 5) {
                stackSlotBonuses[bonusSlot] = bonusKind;
            }
        }
        placeStatusButtons();
        wordScrollX = -(wordArea.width - 8) << 12;
        wordScrollTargetX = 0;
        if (wordScrollMaxY > 0) {
            wordScrollY = 0;
            wordScrollTargetY = 0;
        } else {
            wordScrollY = wordScrollTargetY = wordScrollMaxY << 11;
        }
        timeShown = timeLeft;
    }


    private static void advanceTimers(int elapsed) {
        int step = elapsed > 300 ? 300 : elapsed;
        if (levelIndex == 0 && !allWordsFound) {
            if ((timeLeft -= step) <= 0) {
                timeLeft = 0;
                fillEmptySlots();
                showEndScreen();
            }
            if (currentSlot >= 0 && pauseTimer <= 0 && slotHints[currentSlot] <= 5) {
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
                slotHints[currentSlot] = stars;
            }
        }
        if (clockVisible) {
            if (timeShown < timeLeft) {
                if ((timeShown += frameDelta * 5) > timeLeft) {
                    timeShown = timeLeft;
                }
                tallyTimer -= frameDelta;
                while (tallyTimer < 0) {
                    tallyTimer += 100;
                    if (panelFade.state == 1) {
                        playTick();
                    }
                }
                return;
            }
            timeShown = timeLeft;
        }
    }


    private static void showEndScreen() {
        isGameOver = true;
        setListExpanded(false);
        if (levelIndex == 0) {
            if (timeLeft == 0) {
                showPopup(strings[103], screenArea);
            } else {
                showPopup(strings[102], screenArea);
            }
        }
        clearSlot(levelIndex);
        clearScript();
        pushScriptOp(4);
        pushScriptOp(28);
        pushScriptOp(19);
        pushScriptOp(17);
        pushScriptOp(20);
        pushScriptOp(18);
        pushScriptOp(5);
        pushScriptOp(26);
        pushScriptOp(27);
        pushScriptOp(4);
        pushScriptOp(13);
        pushScriptOp(20);
        pushScriptOp(21);
        pushScriptOp(6);
        pushScriptOp(1);
        pushScriptOp(24);
        pushScriptOp(7);
        pushScriptOp(29);
        pushScriptOp(2);
        pushScriptOp(6);
        pushScriptOp(30);
        pushScriptOp(7);
        pushScriptOp(24);
        resetSelection();
    }


    private static void selectSlot(int slot, boolean resetItems, boolean force) {
        if (currentSlot != slot || force) {
            if (currentSlot >= 0 && !force) {
                slotOrders[currentSlot] = packPermutation();
                buildCharOrder(currentSlot, slotOrders[currentSlot]);
            }
            currentSlot = slot;
            setHighlightedRow(slot);
            while (popTile(true) != -1) {}
            clearSelection();
            String word;
            wordLength = (word = words[slot]).length();
            for (int index = 0; index < 5; index++) {
                if (index >= wordLength) {
                    items[index].active = false;
                    setActorEnabled(items[index].actorId, false);
                    setActorVisible(items[index].actorId, false);
                } else {
                    items[index].active = true;
                    setActorEnabled(items[index].actorId, true);
                    setActorVisible(items[index].actorId, true);
                    int actorIndex = items[index].actorId;
                    if (actorIndex >= 0 && actors[actorIndex].inUse) {
                        int letter = -1;
                        char ch = word.charAt(index);
                        for (int k = 0; k < alphabet.length(); k++) {
                            if (alphabet.charAt(k) == ch) {
                                letter = k;
                                break;
                            }
                        }
                        actors[actorIndex].imageOrLetter = letter;
                    }
                    if (levelIndex != 0) {
                        resetDrawPosition(index);
                    }
                }
                items[index].stackSlot = index;
            }
            if (resetItems) {
                for (int index = 0; index < 5; index++) {
                    resetDrawPosition(index);
                }
            }
            rowToCenter = slot;
            layoutWordList();
            layoutTileArea();
            layoutAnswerCells();
            if (slotOrders[slot] != 0) {
                shuffleTiles(false);
                applyPermutation(slotOrders[slot], true);
            }
        }
    }


    private static void fillEmptySlots() {
        // Give every unsolved word the first free label slot of matching length
        for (int i = 0; i < wordFound.length; i++) {
            if (!wordFound[i]) {
                String word;
                int length = (word = words[i]).length();
                for (int j = 0; j < cellStates.length; j++) {
                    if (((cellStates[j] & 0x7f) == 0 || (cellStates[j] & 0x7f) == length)
                            && (cellStates[j] & 0x80) == 0) {
                        cellStates[j] = 0x80 | length;
                        listedWords[j] = new String();
                        listedWords[j] = word;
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


    private static void clearScript() {
        for (int i = 0; i < 64; i++) {
            scriptQueue[i] = 0;
        }
        scriptReadIndex = 0;
        scriptWriteIndex = 0;
        branchSkipped = false;
    }


    private static void pushScriptOp(int op) {
        scriptQueue[scriptWriteIndex++] = op;
        scriptWriteIndex &= 0x3f;
    }


    /**
     * Runs the ring-buffer script in scriptQueue from scriptReadIndex until an opcode stops it; returns
     * true when the script ends or hits an unknown opcode, false when it must wait for a later
     * call. With skipping set, steps that open screens, save or wait on panels are passed over so
     * the script can be drained in one call.
     */
    private static boolean runScript(int delta, boolean skipping)
    {
        // A skip request is honoured only while skipAllowed is set; otherwise nothing runs.
        if (skipping && !skipAllowed)
        {
            return false;
        }
        while (true)
        {
            // scriptReadIndex always stays in 0..63 because it is masked with 63 after each step, so
            // this read never leaves the 64-entry queue.
            int op = scriptQueue[scriptReadIndex];
            // While the queue is held only opcodes 7 and 9, and the empty slot that ends the run,
            // are executed
            boolean suppressed = false;
            if (branchSkipped && op != 0 && op != 7 && op != 9)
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
                    showPopupAt(strings[125], screenArea, 3);
                    break;
                case 21:
                    answeredYes = false;
                    break;
                case 26:
                    if (skipping)
                    {
                        break;
                    }
                    // When screen 3 is already up, the script waits on this opcode until
                    // continuePressed is set, and then continues.
                    if (currentScreen == 3)
                    {
                        if (continuePressed)
                        {
                            break;
                        }
                        return false;
                    }
                    // setScreen records 3 in currentScreen, so the next pass through this opcode
                    // takes the waiting branch above.
                    setScreen(3);
                    return false;
                case 28:
                    if (skipping)
                    {
                        break;
                    }
                    saveSlot();
                    saveGame(!isGameOver);
                    break;
                case 30:
                    clearScript();
                    endRound();
                    // Returns without clearing the current entry, since clearScript has
                    // already reset the queue for the new level.
                    startRound(levelIndex, false);
                    firstUpdatePending = true;
                    updateRound();
                    return false;
                case 12:
                    if (skipping)
                    {
                        break;
                    }
                    setFadeState(buttonFade, 2);
                    setFadeState(panelFade, 2);
                    setFadeState(tilesFade, 2);
                    setFadeState(wordListFade, 2);
                    break;
                case 14:
                    setFadeState(tilesFade, 2);
                    setFadeState(wordListFade, 2);
                    break;
                case 13:
                    setFadeState(buttonFade, 3);
                    setFadeState(panelFade, 3);
                    setFadeState(tilesFade, 3);
                    setFadeState(wordListFade, 3);
                    break;
                case 18:
                    setFadeState(buttonFade, 2);
                    break;
                case 16:
                    setFadeState(tilesFade, 2);
                    break;
                case 15:
                    setFadeState(tilesFade, 3);
                    setFadeState(wordListFade, 3);
                    break;
                case 19:
                    setFadeState(buttonFade, 3);
                    break;
                case 17:
                    setFadeState(tilesFade, 3);
                    break;
                case 20:
                    if (!skipping && (buttonFade.state == 2 || buttonFade.state == 3
                            || panelFade.state == 2 || panelFade.state == 3
                            || tilesFade.state == 2 || tilesFade.state == 3
                            || wordListFade.state == 2 || wordListFade.state == 3))
                    {
                        return false;
                    }
                    break;
                case 10:
                    fillEmptySlots();
                    skipsLeft--;
                    break;
                case 32:
                case 31:
                    break;
                case 7:
                    branchSkipped = false;
                    break;
                case 9:
                    branchSkipped = false;
                    break;
                case 4:
                    canInteract = false;
                    setListExpanded(false);
                    setGiveUpVisible(false);
                    focusedActor = -1;
                    break;
                case 5:
                    setGiveUpVisible(true);
                    canInteract = true;
                    break;
                case 2:
                    if (skipping)
                    {
                        answeredYes = false;
                    }
                    else if (bannerActive)
                    {
                        updateBanner(delta);
                        return false;
                    }
                    else
                    {
                        answeredYes = bannerAnsweredYes;
                        break;
                    }
                    break;
                case 1:
                    if (skipping || !bannerActive)
                    {
                        break;
                    }
                    updateBanner(delta);
                    return false;
                case 3:
                    resetGame(false);
                    break;
                case 6:
                    branchOnYes = true;
                    // The queue is held when exactly one of answeredYes and branchOnYes is set; for
                    // example, lights on with the keypad unlocked holds it.
                    branchSkipped = (answeredYes ^ branchOnYes);
                    break;
                case 8:
                    branchOnYes = false;
                    branchSkipped = (answeredYes ^ branchOnYes);
                    break;
                case 22:
                    skipAllowed = true;
                    break;
                case 23:
                    skipAllowed = false;
                    break;
                case 25:
                    if (bannerActive)
                    {
                        updateBanner(delta);
                        return false;
                    }
                    break;
                case 33:
                    for (int i = 0; i < 64; i++)
                    {
                        scriptQueue[i] = scriptCopy[i];
                    }
                    scriptReadIndex = 0;
                    scriptWriteIndex = 0;
                    branchOnYes = false;
                    answeredYes = false;
                    branchSkipped = false;
                    skipAllowed = false;
                    bannerAnsweredYes = false;
                    return true;
                case 27:
                    hideBanner();
                    break;
                default:
                    return true;
                }
            }
            if (scriptQueue[scriptReadIndex] != 0)
            {
                scriptQueue[scriptReadIndex] = 0;
                scriptReadIndex = (++scriptReadIndex & 63);
            }
        }
    }


    /**
     * Sets up the actors and labels for a screen and stores its number in currentScreen. Any other
     * value changes only currentScreen.
     */
    private static void setScreen(int screen)
    {
        switch (screen)
        {
        case 1:
            setActorEnabled(giveUpLabel, true);
            setActorVisible(giveUpLabel, true);
            setLabel(60);
            break;
        case 2:
            setActorEnabled(giveUpLabel, true);
            setActorVisible(giveUpLabel, true);
            // skipsLeft picks a label from 62 upwards; a bonus of 1 gives label 63.
            setLabel(62 + skipsLeft);
            break;
        case 3:
            setActorEnabled(giveUpLabel, false);
            setActorVisible(giveUpLabel, false);
            setActorLabel(leftSoftKeyLabel, strings[65]);
            placeStatusButtons();
            setGiveUpVisible(false);
            continuePressed = false;
            break;
        default:
            break;
        }
        currentScreen = screen;
    }


    /**
     * Shows strings[index] on actor giveUpLabel. Label 60 also sets pendingTicks to 20 and tickTimer to 100;
     * every other label sets both to 0.
     */
    private static void setLabel(int index)
    {
        setActorLabel(giveUpLabel, strings[index]);
        if (index == 60)
        {
            pendingTicks = 20;
            tickTimer = 100;
        }
        else
        {
            pendingTicks = 0;
            tickTimer = 0;
        }
        // gameConstants[245] holds the label shifted by 6, so label 60 stores 66 and label 63 stores 69.
        gameConstants[245] = (short) (66 + (index - 60));
    }


    private static void setGiveUpVisible(boolean visible)
    {
        gameConstants[244] = (short) (visible ? 0 : 2);
    }


    /**
     * Writes the current level's progress into saveSlots[levelIndex]. The slot is cleared and
     * the script drained first, so the fields copied below hold their values after the script has
     * run.
     */
    private static void saveSlot()
    {
        clearSlot(levelIndex);
        runScript(0, true);
        Board board = saveSlots[levelIndex];
        // With isGameOver set, the cleared slot is kept and nothing more is copied.
        if (isGameOver)
        {
            return;
        }
        board.hasRound = true;
        board.score = totalScore;
        board.roundNumber = roundNumber;
        board.timeLeft = timeLeft;
        board.skipsLeft = skipsLeft;
        board.allWordsFound = allWordsFound;
        board.cursorRow = friendOnline;
        board.currentSlot = currentSlot;
        board.saveDay = dayIndex;
        board.timePlayed = timePlayed;
        board.wrap = false;
        if (levelIndex != 0)
        {
            board.active = false;
            board.moveCount = entryIndex(null);
            // On levels other than 0 this replaces the board.currentSlot set a few lines above.
            board.currentSlot = packPermutation();
        }
        board.wordCount = wordCount;
        board.slotWords = new int[wordCount];
        if (levelIndex != 0)
        {
            for (int i = 0; i < wordCount; i++)
            {
                int value = 0;
                if (listedWords[i] != null)
                {
                    value = entryIndex(listedWords[i]);
                }
                int flagByte = cellStates[i] & 255;
                board.slotWords[i] = (flagByte << 20) | (value & 1048575);
            }
            board.tileCount = 0;
        }
        else
        {
            // The current word's order is packed only when the word is left, so it is packed here.
            slotOrders[currentSlot] = packPermutation();
            for (int i = 0; i < wordCount; i++)
            {
                int value = 0;
                if (words[i] != null)
                {
                    value = entryIndex(words[i]);
                }
                int flagByte = cellStates[i] & 255;
                board.slotWords[i] = (flagByte << 20) | (value & 1048575);
                board.slotOrders[i] = slotOrders[i];
                board.slotTimes[i] = slotTimes[i];
            }
        }
        board.wordLength = wordLength;
        for (int i = 0; i < 5; i++)
        {
            if (items[i].active)
            {
                int low = items[i].actorId & 255;
                int high = items[i].actorId < 0 ? 0 : actors[items[i].actorId].imageOrLetter;
                // Each row cell holds the actor index in the low byte and the actor's imageOrLetter in
                // the next byte. A disabled item stores -1.
                board.tileLetters[i] = low | ((high & 255) << 8);
            }
            else
            {
                board.tileLetters[i] = -1;
            }
        }

        saveSlots[levelIndex] = board;
    }


    public GameCanvas()
    {
    }


    public GameCanvas(MainMidlet midlet)
    {
        gameMidlet = midlet;
        instance = this;
        gameThread = new Thread(this);
    }


    private static void playTick()
    {
        // Advance the generator twice, discarding the results
        nextRandom();
        nextRandom();
    }


    private static void startNewGame()
    {
        setDeleteSaveHidden(true);
        resetSelection();
        menuResetMark = -1;
        fullScreenLoading = true;
        enterGameRequested = true;
    }


    private static void setListExpanded(boolean expanded)
    {
        if (expanded == listExpanded)
        {
            return;
        }
        listExpanded = expanded;
        layoutHud();
        if (levelIndex == 0)
        {
            // Level 0 scrolls to currentSlot and selects it; other levels scroll to highlightedRow.
            rowToCenter = currentSlot;
            layoutWordList();
            setHighlightedRow(currentSlot);
        }
        else
        {
            rowToCenter = highlightedRow;
            layoutWordList();
        }
    }



    private static void drawBackground()
    {
        // Green and blue channels in 8.8 fixed point, brightening per band
        int rh = 115 << 8;
        int rl = 94 << 8;
        int ly = 0;
        while (ly < 128 << 8)
        {
            int sy = ly >> 8;
            if (sy >= 128)
            {
                break;
            }
            graphics.setColor(rh & 0xFF00 | rl >> 8 & 0xFF);
            graphics.fillRect(0, sy, 128, 9);
            rh += 496;
            rl += 416;
            ly += 8 << 8;
        }
    }


    private static int getTopPadding()
    {
        int sel = -1;

        if (menuInitialized)
        {
            sel = menuSetupDone && menuDepth >= 0 ? menuStack[menuDepth] : 0;
        }

        if (menuInitialized)
        {
            updateTopMargin(sel);
        }
        return contentY;
    }


    /**
     * Paints the out-of-game screen: the background and frame, then the menu rows or the text of a
     * text page, confirmation or message, then the title and the soft-key captions.
     */
    private static void paintScreen()
    {
        drawMenuBackground();
        if (mode == 16 && resumePending)
        {
            // A saved game is about to be resumed; drawMenuTitle only clears the screen here.
            drawMenuTitle();
            return;
        }

        int left = frameLeft >> 11;
        int top = frameTop >> 11;
        int right = frameRight >> 11;
        int bottom = frameBottom >> 11;
        if (confirmOpen || messageScreen || menuType == 1)
        {
            // The confirmation, the message and text pages all show the current text layout,
            // clipped to the frame while it grows.
            setClip(left, top, right - left, bottom - top);
            graphics.setColor(0xFFFFFF);
            drawTextLayout(0, textLeft, textTop, scrollPosition >> 10);
            setClip(0, 0, 128, 128);
            drawScrollArrows(scrollLine > 0 || scrollPosition > 0, scrollLine < scrollStopCount - 1);
        }
        else if (menuType == 0 || menuType == 5)
        {
            setClip(left, top, right - left, bottom - top);
            int rowStep = getFontHeight(0) + 2;
            int end = firstVisibleRow + visibleRowCount;
            if (end > menuItemCount)
            {
                end = menuItemCount;
            }
            for (int i = firstVisibleRow; i < end; i++)
            {
                int itemIndex = menuItems[i] << 2;
                StringBuffer buffer = new StringBuffer();
                buffer.append(strings[gameConstants[158 + (itemIndex + 3)]]);
                // Toggle entries show their option byte as On or Off, as in updateMenuFrame.
                if (gameConstants[itemIndex + 158] == 4)
                {
                    buffer.append(" : ");
                    buffer.append(options[gameConstants[158 + (itemIndex + 1)]] != 0 ? strings[10] : strings[11]);
                }
                // Rows in state 1 are shown but cannot be chosen, so they are greyed. The row at
                // the cursor blinks between yellow and white with blinkPhase.
                if (gameConstants[158 + (itemIndex + 2)] != 0)
                {
                    graphics.setColor(0xA0A0A0);
                }
                else if (i == menuSelection && blinkPhase)
                {
                    graphics.setColor(0xFFFF60);
                }
                else
                {
                    graphics.setColor(0xFFFFFF);
                }
                // cursorRowY is the top of the cursor row (see updateCursor), and the strip starts one
                // pixel below it, so each row is placed relative to the cursor row.
                drawText(0, buffer.toString(), 64, cursorRowY + 1 + (i - menuSelection) * rowStep, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawMenuTitle();

        // Soft-key captions are the names of the commands the keys run: yes and no in a
        // confirmation; otherwise the right key runs the back command, as in processKeys.
        if (messageScreen)
        {
            return;
        }
        graphics.setColor(0xFFFFFF);
        if (confirmOpen)
        {
            drawText(0, strings[gameConstants[158 + (12 << 2) + 3]], 4, 124, Graphics.LEFT | Graphics.BOTTOM);
            drawText(0, strings[gameConstants[158 + (13 << 2) + 3]], 124, 124, Graphics.RIGHT | Graphics.BOTTOM);
        }
        else if (menuType != 2 || menuStack[menuDepth] == 12)
        {
            int back = menuDepth == 0 ? (roundLoaded ? 9 : 5) : 11;
            drawText(0, strings[gameConstants[158 + (back << 2) + 3]], 124, 124, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }


    private static void drawMenuBackground()
    {

        if (mode == 0)
        {
            updateMenuFrame();
        }

        if (mode == 16 && resumePending)
        {
            return;
        }

        // Clear the screen
        drawBackground();

        int currentMenu = menuSetupDone && menuDepth >= 0 ? menuStack[menuDepth] : 0;
        boolean highlightCopy = currentMenu == 12;
        int left = frameLeft >> 11;
        int top = frameTop >> 11;
        int right = frameRight >> 11;
        int bottom = frameBottom >> 11;
        if (menuType != 2)
        {
            drawFrame(left, top, right - left, bottom - top);
        }

        if (!(menuType == 0 || menuType == 5) || confirmOpen)
        {
            return;
        }

        int midY = selectionBarY >> 11;
        int lineHeight = getFontHeight(0);
        graphics.setColor(0x6755);
        if (!highlightCopy)
        {
            setClip(left, top, right - left, bottom - top);
            // The strip extends 3 pixels past the frame on each side and is centred on selectionBarY. It
            // is clipped to the frame, and the full-screen clip is restored afterwards.
            drawTiledArea(13, left - 3, midY - (lineHeight >> 1), right - left + 6, lineHeight);
            setClip(0, 0, 128, 128);
        }
        drawSprite(12, left - 4, midY, Graphics.VCENTER | Graphics.HCENTER, highlightCopy ? 2 : 0);
        drawSprite(12, right + 4, midY, Graphics.VCENTER | Graphics.HCENTER, highlightCopy ? 0 : 2);
    }


    private static void drawMenuTitle()
    {
        if (mode == 16 && resumePending)
        {
            drawBackground();
            return;
        }
        // Restore the full-screen clip
        setClip(0, 0, 128, 128);

        if (menuInitialized)
        {
            // titleSlide runs from 0 to 4096; shifting left by 7 and then right by 12 turns that
            // into an sineTable index from 0 to 128.
            short ease = sineTable[titleSlide << 7 >> 12];

            int sel = menuSetupDone && menuDepth >= 0 ? menuStack[menuDepth] : 0;

            if (sel != 0)
            {
                int lineH = getFontHeight(0) + 4;
                int textY = -getFontHeight(0) + (lineH * ease >> 8);
                String text = "";
                if (sel == 11)
                {
                    if (startLevel == 0)
                    {
                        text = strings[31].toUpperCase();
                    }
                }
                else
                {
                    text = strings[menuTitleIndex].toUpperCase();
                }
                graphics.setColor(0xFFFFFF);
                drawText(0, text, 121, textY, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }


    private static void updateTopMargin(int menuId)
    {
        switch (menuId)
        {
        case 12:
            // When menuId is 12 topMargin is reflected about 40 against contentY; any
            // other menu resets it to 0.
            topMargin = 40 - (contentY - topMargin);
            break;
        default:
            topMargin = 0;
            break;
        }
        updateContentY();
    }


    private static void updateMenuFrame()
    {
        if (mode == 16 && resumePending)
        {
            return;
        }
        prepareScreen();
        int sceneMode = menuType;
        int topY = cursorRowY + 1;
        if ((sceneMode == 0 || sceneMode == 5) && !confirmOpen)
        {
            if (menuType == 0 || menuType == 5)
            {
                int savedRow = menuSelection;
                int maxWidth = 0;
                // menuSelection is changed temporarily for each item while the widest label is measured,
                // and restored afterwards.
                for (int i = 0; i < menuItemCount; i++)
                {
                    menuSelection = i;
                    int itemIndex = menuItems[menuSelection] << 2;
                    short labelId = gameConstants[158 + (itemIndex + 1)];
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(strings[gameConstants[158 + (itemIndex + 3)]]);
                    // Entries of type 4 are toggles; the label gets a suffix chosen by the item's
                    // byte in options.
                    if (gameConstants[itemIndex + 158] == 4)
                    {
                        buffer.append(" : ");
                        buffer.append(options[labelId] != 0 ? strings[10] : strings[11]);
                    }
                    int textW = measureText(0, buffer.toString());
                    if (textW > maxWidth)
                    {
                        maxWidth = textW;
                    }
                }
                menuSelection = savedRow;
                listBoxWidth = maxWidth + 2 + 5;
                if (listBoxWidth < 50 + 56)
                {
                    listBoxWidth = 50 + 56;
                }
                frameDestLeft = 64 - (listBoxWidth >> 1) << 11;
                frameDestRight = 64 + (listBoxWidth >> 1) << 11;
                frameDestTop = getTopPadding() << 11;
                frameDestBottom = 198 << 10;
                selectionBarDestY = topY + (getFontHeight(0) >> 1) << 11;
            }
            else
            {
                listBoxWidth = 0 + 2 + 5;
                if (listBoxWidth < 50 + 56)
                {
                    listBoxWidth = 50 + 56;
                }
                frameDestLeft = 64 - (listBoxWidth >> 1) << 11;
                frameDestRight = 64 + (listBoxWidth >> 1) << 11;
                frameDestTop = getTopPadding() << 11;
                frameDestBottom = 198 << 10;
                selectionBarDestY = topY + (getFontHeight(0) >> 1) << 11;
            }
        }
        else
        {
            selectionBarDestY = boxY + (textBoxHeight + 1 >> 1) << 11;
            if (sceneMode == 2)
            {
                frameDestLeft = 8 << 11;
                frameDestRight = 120 << 11;
                if (packetIndex != 0)
                {
                    frameDestBottom = frameDestTop + frameDestBottom >> 1;
                    frameDestTop = frameDestBottom;
                }
                else
                {
                    frameDestTop = getTopPadding() << 11;
                    frameDestBottom = 198 << 10;
                }
                selectionBarDestY = 64 << 10;
            }
            else
            {
                frameDestLeft = 8 << 11;
                frameDestRight = 120 << 11;
                frameDestTop = boxY << 11;
                frameDestBottom = boxY + textBoxHeight << 11;
            }
        }
        int selected = menuSetupDone && menuDepth >= 0 ? menuStack[menuDepth] : 0;
        if (selected == 0)
        {
            if (menuClosedProgress < 4096)
            {
                menuClosedProgress += 10 * frameDelta;
                if (menuClosedProgress > 4096)
                {
                    menuClosedProgress = 4096;
                }
            }
            if (titleSlide > 0)
            {
                titleSlide -= 10 * frameDelta;
                if (titleSlide < 0)
                {
                    titleSlide = 0;
                }
            }
        }
        else
        {
            if (titleSlide < 4096)
            {
                titleSlide += 10 * frameDelta;
                if (titleSlide > 4096)
                {
                    titleSlide = 4096;
                }
            }
            if (menuClosedProgress > 0)
            {
                menuClosedProgress -= 10 * frameDelta;
                if (menuClosedProgress < 0)
                {
                    menuClosedProgress = 0;
                }
            }
        }

        // Ease each edge towards its target (values are fixed point, 11 fraction bits)
        int deltaX = (frameDestLeft - frameLeft) * 30 * frameDelta;
        frameLeft += deltaX >> 11;
        int moveSignX = deltaX != 0 ? (deltaX > 0 ? 1 : -1) : 0;
        int targetSignX = frameDestLeft - frameLeft != 0 ? (frameDestLeft - frameLeft > 0 ? 1 : -1) : 0;
        if (moveSignX != targetSignX)
        {
            frameLeft = frameDestLeft;
            deltaX = 0;
        }

        int deltaY = (frameDestTop - frameTop) * 30 * frameDelta;
        frameTop += deltaY >> 11;
        int moveSignY = deltaY != 0 ? (deltaY > 0 ? 1 : -1) : 0;
        int targetSignY = frameDestTop - frameTop != 0 ? (frameDestTop - frameTop > 0 ? 1 : -1) : 0;
        if (moveSignY != targetSignY)
        {
            frameTop = frameDestTop;
            deltaY = 0;
        }

        int deltaRight = (frameDestRight - frameRight) * 30 * frameDelta;
        frameRight += deltaRight >> 11;
        int moveSignRight = deltaRight != 0 ? (deltaRight > 0 ? 1 : -1) : 0;
        int targetSignRight = frameDestRight - frameRight != 0 ? (frameDestRight - frameRight > 0 ? 1 : -1) : 0;
        if (moveSignRight != targetSignRight)
        {
            frameRight = frameDestRight;
            deltaRight = 0;
        }

        int deltaBottom = (frameDestBottom - frameBottom) * 30 * frameDelta;
        frameBottom += deltaBottom >> 11;
        int moveSignBottom = deltaBottom != 0 ? (deltaBottom > 0 ? 1 : -1) : 0;
        int targetSignBottom = frameDestBottom - frameBottom != 0 ? (frameDestBottom - frameBottom > 0 ? 1 : -1) : 0;
        if (moveSignBottom != targetSignBottom)
        {
            frameBottom = frameDestBottom;
            deltaBottom = 0;
        }

        if (menuInitialized && (abs(deltaX >> 10) > 2 || abs(deltaRight >> 10) > 2 || abs(deltaY >> 10) > 2 || abs(deltaBottom >> 10) > 2))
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

        int deltaDY = (selectionBarDestY - selectionBarY) * 30 * frameDelta;
        selectionBarY += deltaDY >> 11;
        int moveSignDY = deltaDY != 0 ? (deltaDY > 0 ? 1 : -1) : 0;
        int targetSignDY = selectionBarDestY - selectionBarY != 0 ? (selectionBarDestY - selectionBarY > 0 ? 1 : -1) : 0;
        // selectionBarY also snaps to its target once it is within half a pixel (1<<10).
        if (moveSignDY != targetSignDY || abs(selectionBarDestY - selectionBarY) < 1 << 10)
        {
            selectionBarY = selectionBarDestY;
        }
    }


    private static void drawLoadingScreen()
    {
        if (dotsChanged)
        {
            dotsChanged = false;
            String title = strings[22];
            int numDots = 2 - (dotPhase % 3);
            String shown = strings[22].substring(0, strings[22].length() - numDots);
            if (fullScreenLoading)
            {
                drawBackground();

                if (startupDone)
                {
                    graphics.setColor(0xFFFFFF);
                    drawText(0, shown, 4, 128 - 4, Graphics.LEFT | Graphics.BOTTOM);
                    return;
                }

                String dots = "";
                for (int dotIndex = 0; dotIndex <= (dotPhase & 7); dotIndex++)
                {
                    dots += '.';
                }

                graphics.setColor(0xFFFFFF);
                drawText(0, dots, 128 >> 1, 128 >> 1, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            int titleW = measureText(0, title);
            int titleH = getFontHeight(0);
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
            graphics.setColor(0xFFFFFF);
            drawText(0, shown, (128 >> 1) - (measureText(0, title) >> 1), (128 >> 1) - (titleH >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }
}
