import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The round's menu, the saved game in record store gamedata, Continue game, Delete saved game and
 * the resume of a round the MIDlet ended in, played with keys on MainMidlet.
 *
 * Menus and commands are the ids of src/main/res/tables.txt: menu 0 main, 2 the round's menu,
 * 4 options, 10 help, 11 Continue game / New game; command 0 Options, 1 New game, 5 Exit,
 * 8 Delete saved game, 9 Continue, 10 Main menu, 18 New game over a saved game, 19 Continue game,
 * 20 Help.
 */
public class SavedGameTest {

    /** Ends the MIDlet so its threads do not outlive the test. */
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /**
     * In a round, back opens the round's menu: Help and Options open and come back, Continue
     * returns to the round with the clock stopped while away and the letters as they were; Main
     * menu and Exit ask, No keeps the menu, and Yes to Exit ends the MIDlet.
     */
    @Test
    public void roundMenuContinueHelpOptionsAndExit() throws Exception {
        newRound();
        // Places the letter under the cursor, so the round has something to keep.
        key(Phone.SELECT);
        waitFor("a letter placed", "stackSize", 1);
        String letters = letters();
        back();
        waitMenu(2);
        // The clock is read only once the menu is shown, after it has stopped.
        final int clock = integer("timeLeft");
        choose(20);
        waitMenu(10);
        back();
        waitMenu(2);
        choose(0);
        waitMenu(4);
        // Command 8 is offered only in the main menu's options.
        assertFalse("no Delete saved game in a round", contains(menuItems(), 8));
        back();
        waitMenu(2);
        // 300 ms, so that a running clock would show a difference.
        Phone.sleep(300);
        assertEquals("clock stopped in the menu", clock, integer("timeLeft"));
        choose(9);
        waitPlaying();
        assertTrue("clock runs on", Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return integer("timeLeft") < clock;
            }
        }, 2000));
        // The clock has run for at most the 2 s waited above.
        assertTrue("clock went on from " + clock, integer("timeLeft") > clock - 2000);
        assertEquals("letters", letters, letters());
        assertEquals("placed letters", 1, integer("stackSize"));
        back();
        waitMenu(2);
        choose(10);
        no();
        waitMenu(2);
        choose(5);
        no();
        waitMenu(2);
        choose(5);
        waitPrompt();
        // The MIDlet ends on the press; a release would go to a MIDlet that is gone.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("MIDlet ended", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !Phone.running();
            }
        }, 3000));
    }

    /**
     * Main menu asks, saves the round and shows the main menu; after a restart New game offers
     * Continue game, which brings back the words, the solved one, the letter orders, the current
     * word, the score and the clock.
     */
    @Test
    public void continueGameRestoresTheSavedRoundAfterARestart() throws Exception {
        newRound();
        solveWord();
        // The current word is shuffled too: its order is on the board only, not yet in chatColors.
        final String before = letters();
        // A shuffle may give the same order again, so up to 5 are tried, each waited on for up to
        // 1 s.
        for (int k = 0; k < 5 && letters().equals(before); k++) {
            key(Phone.LEFT_SOFT);
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() throws Exception {
                    return !letters().equals(before);
                }
            }, 1000);
        }
        String shown = letters();
        String[] words = ((String[]) Phone.field("words")).clone();
        int[] solved = solved();
        int[] orders = ((int[]) Phone.field("slotOrders")).clone();
        int slot = integer("currentSlot");
        int score = integer("totalScore");
        assertTrue("scored", score > 0);
        saveToMainMenu();
        // Read on the main menu, where the saved round's clock no longer runs.
        int clock = integer("timeLeft");
        Phone.stop();
        Phone.start(false);
        waitMenu(0);
        choose(1);
        waitMenu(11);
        choose(19);
        waitPlaying();
        assertArrayEquals("words", words, (String[]) Phone.field("words"));
        assertArrayEquals("solved words", solved, solved());
        assertEquals("current word", slot, integer("currentSlot"));
        assertEquals("current word's letter order", shown, letters());
        // The current word's order is kept from the board, not from slotOrders, so it is checked
        // through the letters shown and copied here before the arrays are compared.
        orders[slot] = ((int[]) Phone.field("slotOrders"))[slot];
        assertArrayEquals("letter orders", orders, (int[]) Phone.field("slotOrders"));
        assertEquals("score", score, integer("totalScore"));
        assertTrue("clock " + clock + " -> " + integer("timeLeft"),
                integer("timeLeft") > clock - 1000 && integer("timeLeft") <= clock);
    }

    /**
     * Over a saved game New game asks before the saved round is lost: No goes back to Continue
     * game / New game, Yes starts a fresh round.
     */
    @Test
    public void newGameOverASavedGameAsksThenStartsFresh() throws Exception {
        newRound();
        String[] words = ((String[]) Phone.field("words")).clone();
        saveToMainMenu();
        // With a saved round, New game opens menu 11 instead of starting.
        choose(1);
        waitMenu(11);
        choose(18);
        no();
        // No keeps the saved round and returns to menu 11.
        waitMenu(11);
        choose(18);
        yes();
        waitPlaying();
        assertFalse("new words", Arrays.equals(words, (String[]) Phone.field("words")));
        assertEquals("score", 0, integer("totalScore"));
        // All zero: no word has its solved bit.
        assertArrayEquals("nothing solved", new int[5], solved());
    }

    /**
     * Delete saved game, offered in the options of the main menu, asks, then removes the saved
     * round: after a restart there is none, so New game starts a fresh round without asking.
     */
    @Test
    public void deleteSavedGameAsksThenRemovesTheSavedRound() throws Exception {
        newRound();
        saveToMainMenu();
        assertTrue("a saved round", savedRound());
        choose(0);
        waitMenu(4);
        choose(8);
        yes();
        // After Yes the options menu stays on screen.
        waitMenu(4);
        Phone.stop();
        Phone.start(false);
        waitMenu(0);
        assertFalse("no saved round", savedRound());
    }

    /** A round running when the MIDlet ends comes back by itself at the next start. */
    @Test
    public void roundRunningWhenTheMidletEndsIsResumed() throws Exception {
        newRound();
        String[] words = ((String[]) Phone.field("words")).clone();
        int[] orders = ((int[]) Phone.field("slotOrders")).clone();
        Phone.stop();
        Phone.start(false);
        // start(false) keeps the record stores, so the round comes back without any menu key.
        waitPlaying();
        assertArrayEquals("words", words, (String[]) Phone.field("words"));
        assertArrayEquals("letter orders", orders, (int[]) Phone.field("slotOrders"));
    }

    /**
     * A gamedata record that is not the game's is ignored: the game's record of a running round
     * with another magic number, or cut short, gives the main menu at the next start and no saved
     * round for New game to offer.
     */
    @Test
    public void foreignGamedataRecordIsIgnored() throws Exception {
        newRound();
        byte[] record = readGamedata();
        byte[] otherMagic = record.clone();
        // Flipping bit 0 of byte 0 changes the magic number and keeps the length.
        otherMagic[0] ^= 1;
        byte[][] foreign = {otherMagic, Arrays.copyOf(record, 20)};
        for (int k = 0; k < foreign.length; k++) {
            writeGamedata(foreign[k]);
            Phone.stop();
            Phone.start(false);
            waitMenu(0);
            assertFalse("record " + k + ": no round resumed", bool("inGame"));
            assertFalse("record " + k + ": no saved round", savedRound());
        }
    }

    /** Starts the MIDlet with no record stores and plays New game until the round takes keys. */
    private static void newRound() throws Exception {
        Phone.start(true);
        waitMenu(0);
        choose(1);
        waitPlaying();
    }

    /** From a round: the round's menu, Main menu, Yes; waits for the main menu. */
    private static void saveToMainMenu() throws Exception {
        back();
        waitMenu(2);
        choose(10);
        yes();
        waitMenu(0);
    }

    /** Places the current word's letters in order and tries the word; waits until it is solved. */
    private static void solveWord() throws Exception {
        final int slot = integer("currentSlot");
        String word = ((String[]) Phone.field("words"))[slot];
        for (int c = 0; c < word.length(); c++) {
            int target = -1;
            Object[] items = (Object[]) Phone.field("items");
            for (int j = 0; target < 0 && j < items.length; j++) {
                if (!((Boolean) Phone.member(items[j], "placed")).booleanValue() && letter(items[j]) == word.charAt(c)) {
                    target = ((Integer) Phone.member(items[j], "position")).intValue();
                }
            }
            for (int k = 0; k < 5 && integer("cursorSlot") != target; k++) {
                final int at = integer("cursorSlot");
                key(Phone.RIGHT);
                Phone.waitFor(new Phone.Condition() {
                    public boolean holds() throws Exception {
                        return integer("cursorSlot") != at;
                    }
                }, 2000);
            }
            key(Phone.SELECT);
            waitFor("letter " + c + " placed", "stackSize", c + 1);
        }
        key(Phone.UP);
        assertTrue("word solved", Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return solved()[slot] != 0;
            }
        }, 2000));
    }

    /** The letters of the current word in the order they lie on the board. */
    private static String letters() throws Exception {
        Object[] items = (Object[]) Phone.field("items");
        char[] shown = new char[integer("wordLength")];
        for (int j = 0; j < shown.length; j++) {
            shown[((Integer) Phone.member(items[j], "position")).intValue()] = letter(items[j]);
        }
        return new String(shown);
    }

    /** The letter a tile shows. */
    private static char letter(Object item) throws Exception {
        Object actor = ((Object[]) Phone.field("actors"))[((Integer) Phone.member(item, "actorId")).intValue()];
        return ((String) Phone.field("alphabet")).charAt(((Integer) Phone.member(actor, "imageOrLetter")).intValue());
    }

    /** The solved bit (0x80) of each word's state. */
    private static int[] solved() throws Exception {
        int[] states = (int[]) Phone.field("cellStates");
        int[] solved = new int[states.length];
        for (int i = 0; i < states.length; i++) {
            solved[i] = states[i] & 0x80;
        }
        return solved;
    }

    /** Whether the commands hold the command. */
    private static boolean contains(int[] commands, int command) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == command) {
                return true;
            }
        }
        return false;
    }

    /** Whether the game holds a saved round, which New game offers to continue. */
    private static boolean savedRound() throws Exception {
        return ((Boolean) Phone.member(((Object[]) Phone.field("saveSlots"))[0], "hasRound")).booleanValue();
    }

    /** The commands of the menu on screen. */
    private static int[] menuItems() throws Exception {
        return Arrays.copyOf((int[]) Phone.field("menuItems"), integer("menuItemCount"));
    }

    /** The id of the menu on screen, or -1 in a round. */
    private static int menu() throws Exception {
        int depth = integer("menuDepth");
        // A negative depth means no menu is open.
        return bool("inGame") || depth < 0 ? -1 : ((int[]) Phone.field("menuStack"))[depth];
    }

    /**
     * Waits until the menu is on screen and takes keys: the start-up screen is gone, the menus are
     * set up (dialogOpen), no command is pending and no prompt asks; then two frames more, so
     * that the game thread has finished laying the menu out.
     */
    private static void waitMenu(final int id) throws Exception {
        assertTrue("menu " + id + " shown", Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return menu() == id && bool("menuSetupDone") && !bool("messageScreen") && !bool("enterGameRequested")
                        && !bool("confirmOpen");
            }
        }, 5000));
        // Two frames more, so that the menu is fully laid out before keys are sent.
        final int frames = Phone.frameCount() + 2;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.frameCount() >= frames;
            }
        }, 1000);
    }

    /** Waits until the round runs and its letters take keys. */
    private static void waitPlaying() throws Exception {
        assertTrue("round playing", Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return bool("inGame") && integer("mode") == 32 && bool("canInteract")
                        && ((Integer) Phone.member(Phone.field("tilesFade"), "state")).intValue() == 1;
            }
        }, 8000));
    }

    /** Moves down the menu to the command and chooses it. */
    private static void choose(int command) throws Exception {
        // At most 8 steps down; the assertion below fails if the command is not reached.
        for (int k = 0; k < 8 && ((int[]) Phone.field("menuItems"))[cursor()] != command; k++) {
            final int row = cursor();
            key(Phone.DOWN);
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() throws Exception {
                    return cursor() != row;
                }
            }, 2000);
        }
        assertEquals("command at the cursor", command, ((int[]) Phone.field("menuItems"))[cursor()]);
        key(Phone.SELECT);
    }

    /**
     * The menu's cursor row. updateCamera moves playerY over every row for a moment while it
     * measures them, so a reading counts once it is the same 20 ms later.
     */
    private static int cursor() throws Exception {
        int row = integer("menuSelection");
        while (true) {
            Phone.sleep(20);
            int again = integer("menuSelection");
            if (again == row) {
                return row;
            }
            row = again;
        }
    }

    /** Waits for the prompt and answers yes (left soft key). */
    private static void yes() throws Exception {
        waitPrompt();
        key(Phone.LEFT_SOFT);
    }

    /** Waits for the prompt and answers no (right soft key). */
    private static void no() throws Exception {
        waitPrompt();
        key(Phone.RIGHT_SOFT);
    }

    /** Waits until a prompt asks. */
    private static void waitPrompt() throws Exception {
        assertTrue("asked", Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return bool("confirmOpen");
            }
        }, 2000));
    }

    /** The back key (right soft key). */
    private static void back() throws Exception {
        key(Phone.RIGHT_SOFT);
    }

    /** Presses and releases a key. */
    private static void key(int code) throws Exception {
        // A 60 ms hold, below the 200 ms before a held key repeats.
        Phone.key(code, 60);
    }

    /** Waits until an int field of the game reaches the value. */
    private static void waitFor(String what, final String field, final int value) throws Exception {
        assertTrue(what, Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return integer(field) == value;
            }
        }, 2000));
    }

    /** Record 1 of store gamedata, read through the emulator's record store of the running MIDlet. */
    private static byte[] readGamedata() throws Exception {
        // With false, openRecordStore throws RecordStoreNotFoundException when the store is
        // absent, so the MIDlet must already have written its data.
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Overwrites record 1 of store gamedata while the MIDlet runs. */
    private static void writeGamedata(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        try {
            // setRecord replaces the whole record, whatever its length, so a record shorter than
            // the game's can be written.
            store.setRecord(1, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    private static int integer(String name) throws Exception {
        return ((Integer) Phone.field(name)).intValue();
    }

    private static boolean bool(String name) throws Exception {
        return ((Boolean) Phone.field(name)).booleanValue();
    }
}
