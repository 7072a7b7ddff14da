import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Start, the menus, the text pages, the options, exit, and hiding the canvas in a round, driven
 * with phone keys as a player would.
 */
public class MenuTest {

    private static final int WHITE = 0xFFFFFF;
    /** Colour of the menu highlight strip (image 13). */
    private static final int STRIP = 0x55AA99;
    /** Where the scroll arrows (image 12, white) stand on a text page: above and below its frame. */
    private static final int ARROW_X = 64;
    private static final int UP_ARROW_Y = 22;
    private static final int DOWN_ARROW_Y = 104;

    /** Ends the MIDlet so its threads do not outlive the test. */
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** The game comes up through its first screen to the main menu, New game highlighted. */
    @Test
    public void startShowsTheMainMenu() throws Exception {
        startAtMenu(true);
        assertEquals("main menu rows", 5, Phone.field("menuItemCount"));
        assertEquals("row names loaded", "New game", ((String[]) Phone.field("strings"))[13]);
        // A point on the first row of the 128 x 128 screen.
        awaitPixel("highlight strip on the first row", 20, 31, STRIP);
    }

    /** Up and down wrap round the main menu; select opens a row; back returns, and at the top asks to exit. */
    @Test
    public void mainMenuMovesSelectsAndGoesBack() throws Exception {
        startAtMenu(true);
        // UP from row 0 wraps to row 4, the last of five rows.
        key(Phone.UP);
        awaitMenu(0, 4);
        key(Phone.DOWN);
        awaitMenu(0, 0);
        key(Phone.DOWN);
        awaitMenu(0, 1);
        key(Phone.SELECT);
        awaitMenu(1, 0);
        // Back keeps the row the menu was left at.
        key(Phone.RIGHT_SOFT);
        awaitMenu(0, 1);
        // Back at the top of the stack opens the exit question instead of leaving.
        key(Phone.RIGHT_SOFT);
        await("confirmOpen", Boolean.TRUE);
        assertEquals("asks", "Exit the game?", Phone.field("confirmPrompt"));
    }

    /**
     * Instructions scroll a line a key, with an arrow below while more text follows and one above
     * once the top is left; the last line stops the scroll. About is a text page with the version.
     */
    @Test
    public void textPagesScrollWithArrows() throws Exception {
        startAtMenu(true);
        key(Phone.DOWN);
        key(Phone.SELECT);
        awaitMenu(1, 0);
        awaitPixel("down arrow", ARROW_X, DOWN_ARROW_Y, WHITE);
        // Read at once: the frame that showed the down arrow also shows whether an up arrow is
        // drawn.
        assertTrue("no up arrow at the top", pixel(ARROW_X, UP_ARROW_Y) != WHITE);
        key(Phone.DOWN);
        await("scrollLine", Integer.valueOf(1));
        awaitPixel("up arrow", ARROW_X, UP_ARROW_Y, WHITE);
        // scrollLine runs from 0 to scrollStopCount - 1.
        int last = intField("scrollStopCount") - 1;
        for (int i = 0; i <= last; i++) {
            key(Phone.DOWN);
        }
        assertEquals("stops at the last line", last, intField("scrollLine"));
        assertTrue("no down arrow at the end", pixel(ARROW_X, DOWN_ARROW_Y) != WHITE);
        key(Phone.RIGHT_SOFT);
        awaitMenu(0, 1);
        // Row 2 of the main menu opens About, menu 3.
        key(Phone.DOWN);
        key(Phone.SELECT);
        awaitMenu(3, 0);
        assertTrue("about ends with the version", ((String) Phone.field("layoutText")).endsWith("Version 1.0"));
    }

    /** Vibration and Backlight toggle with select, drive the device, and are kept in ropt over a restart. */
    @Test
    public void optionsToggleAndAreKept() throws Exception {
        startAtMenu(true);
        // Two UPs from row 0 wrap to row 3, Options (menu 4).
        key(Phone.UP);
        key(Phone.UP);
        key(Phone.SELECT);
        awaitMenu(4, 0);
        // Byte 0 is vibration and byte 1 is backlight, as the toggles below show.
        assertArrayEquals("defaults", new byte[] {1, 1, 0, 5}, (byte[]) Phone.field("options"));
        key(Phone.SELECT);
        awaitOption(0, 0);
        assertEquals("no vibration when turned off", Long.valueOf(0),
                Phone.field("com.nokia.mid.ui.DeviceControl", "vibraDuration"));
        key(Phone.SELECT);
        awaitOption(0, 1);
        // Turning vibration on vibrates for 200 ms.
        awaitDevice("vibraDuration", Long.valueOf(200));
        key(Phone.DOWN);
        key(Phone.SELECT);
        awaitOption(1, 0);
        key(Phone.SELECT);
        awaitOption(1, 1);
        awaitDevice("lights", Integer.valueOf(100));
        key(Phone.SELECT);
        awaitOption(1, 0);
        awaitDevice("lights", Integer.valueOf(0));
        // Read while the game still runs, so each toggle is stored at once, not only on exit.
        assertArrayEquals("stored", new byte[] {1, 0, 0, 5}, readOptions());
        Phone.stop();
        // false keeps the ropt record written above.
        startAtMenu(false);
        assertArrayEquals("shown again", new byte[] {1, 0, 0, 5}, (byte[]) Phone.field("options"));
    }

    /** Exit asks first: no returns to the menu, yes ends the MIDlet with the options saved. */
    @Test
    public void exitAsksThenEnds() throws Exception {
        startAtMenu(true);
        // UP from row 0 wraps to row 4, Exit.
        key(Phone.UP);
        key(Phone.SELECT);
        await("confirmOpen", Boolean.TRUE);
        // RIGHT_SOFT answers no and LEFT_SOFT answers yes.
        key(Phone.RIGHT_SOFT);
        await("confirmOpen", Boolean.FALSE);
        awaitMenu(0, 4);
        assertTrue("still running", Phone.running());
        key(Phone.SELECT);
        await("confirmOpen", Boolean.TRUE);
        // Only pressed: no release is sent to a MIDlet that has ended.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("ended", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !Phone.running();
            }
        }, 3000));
        // Never changed after a fresh start, so the defaults are what gets saved.
        assertArrayEquals("options saved", new byte[] {1, 1, 0, 5}, readOptions());
    }

    /**
     * Hiding the canvas in a round stops its clock and opens the round's menu; showing it again
     * drops a held key; back at the top of that menu returns to the round and its clock.
     */
    @Test
    public void hidingTheCanvasPausesTheRound() throws Exception {
        startAtMenu(true);
        key(Phone.SELECT);
        // Waits until the round's clock has started running.
        awaitClockBelow(60000);
        invoke("hideNotify");
        await("inGame", Boolean.FALSE);
        awaitMenu(2, 0);
        int time = intField("timeLeft");
        // 400 ms with no change in timeLeft shows the clock is stopped.
        Phone.sleep(400);
        assertEquals("clock stopped", time, intField("timeLeft"));
        Phone.press(Phone.DOWN);
        assertTrue("down held", Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                // Slot 18 of keyStates is the one DOWN sets.
                return ((boolean[]) Phone.field("keyStates"))[18];
            }
        }, 3000));
        invoke("showNotify");
        // Read at once because invoke runs showNotify on this thread, so the key is already
        // dropped.
        assertFalse("held key dropped", ((boolean[]) Phone.field("keyStates"))[18]);
        Phone.release(Phone.DOWN);
        key(Phone.RIGHT_SOFT);
        await("inGame", Boolean.TRUE);
        awaitClockBelow(time);
    }

    /** A row that cannot be chosen (state 1) is passed over both ways. */
    @Test
    public void menuSkipsRowsThatCannotBeChosen() throws Exception {
        startAtMenu(true);
        // No command is in state 1 in tables.txt; About (command 3) is put in it here.
        ((short[]) Phone.field("gameConstants"))[158 + (3 << 2) + 2] = 1;
        key(Phone.DOWN);
        awaitMenu(0, 1);
        key(Phone.DOWN);
        // Row 2 is passed over going down and again going up.
        awaitMenu(0, 3);
        key(Phone.UP);
        awaitMenu(0, 1);
    }

    /** An ropt record that is not 4 bytes long gives the default options. */
    @Test
    public void wrongLengthOptionsGiveDefaults() throws Exception {
        startAtMenu(true);
        Phone.stop();
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        // Three bytes replace record 1, which the game reads as its options.
        store.setRecord(1, new byte[] {0, 0, 0}, 0, 3);
        store.closeRecordStore();
        startAtMenu(false);
        assertArrayEquals("defaults", new byte[] {1, 1, 0, 5}, (byte[]) Phone.field("options"));
    }

    /** A held key scrolls smoothly; a press then snaps back to the top of the current line. */
    @Test
    public void textPageSnapsToALineAfterAHeldScroll() throws Exception {
        startAtMenu(true);
        key(Phone.DOWN);
        key(Phone.SELECT);
        awaitMenu(1, 0);
        Phone.press(Phone.DOWN);
        assertTrue("between two lines", Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                // Positions carry 10 fraction bits, so non-zero low bits mean the view sits
                // between two line tops.
                return intField("scrollDuration") == 0 && (intField("scrollPosition") & 1023) != 0;
            }
        }, 3000));
        Phone.release(Phone.DOWN);
        assertTrue("released", Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return !((boolean[]) Phone.field("keyStates"))[18];
            }
        }, 3000));
        int line = intField("scrollLine");
        key(Phone.UP);
        // Uses the same shift of 10 as scrollPosition.
        final int top = ((short[]) Phone.field("lineTops"))[line] << 10;
        await("scrollPosition", Integer.valueOf(top));
        assertEquals("same line", line, intField("scrollLine"));
    }

    /**
     * Starts the MIDlet and waits for the main menu and two frames more: the frame that shows the
     * menu first drops the keys queued until then.
     */
    private static void startAtMenu(boolean fresh) throws Exception {
        Phone.start(fresh);
        awaitMenu(0, 0);
        // Two more frames, so the frame that drops queued keys has already been painted.
        final int frames = Phone.frameCount() + 2;
        assertTrue("painted", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.frameCount() >= frames;
            }
        }, 3000));
    }

    /** Presses and releases a key as a player does. */
    private static void key(int code) throws InterruptedException {
        // 80 ms hold, long enough for the game to see the press.
        Phone.key(code, 80);
    }

    /** Reads an int static of the running game. */
    private static int intField(String name) throws Exception {
        return ((Integer) Phone.field(name)).intValue();
    }

    /** Calls a public no-argument method of the canvas, as the phone does. */
    private static void invoke(String method) throws Exception {
        Phone.current().getClass().getMethod(method).invoke(Phone.current());
    }

    /** Waits up to 3 s until the game's static field equals the value. */
    private static void await(final String name, final Object value) throws Exception {
        assertTrue(name + " becomes " + value, Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return value.equals(Phone.field(name));
            }
        }, 3000));
    }

    /** Waits until the menu on top of the stack is the given one with the highlight on row. */
    private static void awaitMenu(final int menu, final int row) throws Exception {
        assertTrue("menu " + menu + " row " + row, Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                int depth = intField("menuDepth");
                // A depth of -1 means no menu is open. messageScreen must be false so a message on
                // top does not count as the menu.
                return depth >= 0 && ((int[]) Phone.field("menuStack"))[depth] == menu
                        && intField("menuSelection") == row && Boolean.FALSE.equals(Phone.field("messageScreen"));
            }
        }, 3000));
    }

    /** Waits up to 5 s until the round's clock (ms left) runs below the value. */
    private static void awaitClockBelow(final int time) throws Exception {
        assertTrue("clock below " + time, Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                int left = intField("timeLeft");
                // left > 0 means a clock at 0 never counts as below.
                return left > 0 && left < time;
            }
        }, 5000));
    }

    /**
     * Waits until the DeviceControl stand-in, in the game's class loader, was last told the value:
     * a vibration time, or for "lights" the backlight level.
     */
    private static void awaitDevice(final String name, final Object value) throws Exception {
        assertTrue(name + " becomes " + value, Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                Object told = Phone.field("com.nokia.mid.ui.DeviceControl", name);
                // The backlight is recorded as an int[] and only its first element is compared.
                return value.equals(told instanceof int[] ? Integer.valueOf(((int[]) told)[0]) : told);
            }
        }, 3000));
    }

    /** Waits until option byte index holds the value. */
    private static void awaitOption(final int index, final int value) throws Exception {
        assertTrue("option " + index + " is " + value, Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((byte[]) Phone.field("options"))[index] == value;
            }
        }, 3000));
    }

    /** Waits until the display shows the colour at x, y. */
    private static void awaitPixel(String message, final int x, final int y, final int rgb) throws Exception {
        assertTrue(message, Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return pixel(x, y) == rgb;
            }
        }, 3000));
    }

    /** The colour (0xRRGGBB) of the last painted frame at x, y. */
    private static int pixel(int x, int y) {
        // Row-major order, 128 pixels per row; the mask drops the alpha byte.
        return Phone.frame()[y * 128 + x] & 0xFFFFFF;
    }

    /** The options record as the game stored it in ropt. */
    private static byte[] readOptions() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        // Record 1 holds the game's options.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
