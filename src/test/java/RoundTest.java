import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays a round of MainMidlet in the emulator by keys: the round's start, forming and submitting
 * words, the word keys, the stars, all five found, the end by time and by Give up; then the rules
 * under them (dictionary look-up, the clock's cap, the score).
 *
 * Keys are tapped with no hold: the round repeats a held arrow after 200 ms and a held place or
 * take-back key after 500 ms, and the test thread was seen to oversleep a 60 ms hold by 400 ms.
 */
public class RoundTest {

    /** The dictionary and the puzzle words, as the resource generator reads them. */
    private static Set dictionary;
    private static Set puzzles;

    /** Reads the word lists once. */
    @BeforeClass
    public static void readWords() throws Exception {
        dictionary = words("words.txt");
        puzzles = words("puzzles.txt");
    }

    /** Ends the MIDlet so its threads do not outlive the test. */
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** New game: five five-letter puzzle words, scrambled, the clock at 60 s, the score at 0, every row unsolved, the date read. */
    @Test
    public void newGameStartsARound() throws Exception {
        newGame();
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        assertEquals("year", today.get(Calendar.YEAR), i("year"));
        assertEquals("month, from 0", today.get(Calendar.MONTH), i("month"));
        assertEquals("day of the month, from 0", today.get(Calendar.DAY_OF_MONTH) - 1, i("dayOfMonth"));
        String[] names = names();
        // slotOrders packs one order per word, a letter's place in each 3-bit field at bit 3k, so
        // the unscrambled order is 0 + 8 + 128 + 1536 + 16384 = 18056.
        int[] orders = (int[]) Phone.field("slotOrders");
        for (int k = 0; k < 5; k++) {
            assertTrue(names[k] + " is a puzzle word", puzzles.contains(names[k]));
            // field k of the packed order is the place of letter k; 0,1,2,3,4 would be unscrambled
            assertTrue(names[k] + " scrambled", orders[k] != (1 << 3 | 2 << 6 | 3 << 9 | 4 << 12));
            assertEquals("row " + k + ": five letters, unsolved", 5, cells()[k]);
        }
        assertEquals("tiles show the first word's letters", sorted(names[0]), sorted(tiles()));
        boolean moved = false;
        for (int k = 0; k < 5; k++) {
            // A tile at an index other than its own place shows that the letters were dealt
            // scrambled; the per-word check above looks only at the stored order.
            moved |= position(k) != k;
        }
        assertTrue("tiles scrambled", moved);
        int clock = i("timeLeft");
        // The 3 s margin covers the time the round ran before waitReady returned.
        assertTrue("clock starts at 60 s: " + clock, clock <= 60000 && clock > 57000);
        assertEquals("the HUD shows the clock", clock, i("timeShown"), 100);
        assertEquals("score", 0, i("totalScore"));
        assertEquals("shown score", 0, i("scoreShown"));
        assertEquals("first word selected", 0, i("currentSlot"));
        assertEquals("its row is marked", 0, i("highlightedRow"));
    }

    /** Right and left move the cursor, select places the letter under it, down takes the last one back, also in one frame. */
    @Test
    public void keysFormAWord() throws Exception {
        newGame();
        assertEquals("cursor", 0, i("cursorSlot"));
        tap(Phone.RIGHT);
        waitField("cursorSlot", Integer.valueOf(1));
        tap(Phone.LEFT);
        waitField("cursorSlot", Integer.valueOf(0));
        int first = underCursor();
        tap(Phone.SELECT);
        waitField("stackSize", Integer.valueOf(1));
        int second = underCursor();
        tap(Phone.SELECT);
        waitField("stackSize", Integer.valueOf(2));
        int[] answer = (int[]) Phone.field("stackTiles");
        assertEquals("first placed", first, answer[0]);
        assertEquals("second placed", second, answer[1]);
        assertTrue("placed", placed(first) && placed(second));
        tap(Phone.DOWN);
        waitField("stackSize", Integer.valueOf(1));
        assertFalse("the last placed is back", placed(second));
        assertTrue("the first stays", placed(first));
        // Placed and taken back in one frame, or back and placed: the tile leaves the list of
        // sprites drawn on top (buttonFocus entries) once it stands still.
        waitField("deferredCount", Integer.valueOf(0));
        tap(Phone.SELECT);
        tap(Phone.DOWN);
        painted();
        waitField("deferredCount", Integer.valueOf(0));
        tap(Phone.DOWN);
        tap(Phone.SELECT);
        painted();
        waitField("deferredCount", Integer.valueOf(0));
        assertEquals("placed again", 1, i("stackSize"));
    }

    /** A right word is solved and scored, adds time and selects the next unsolved word. */
    @Test
    public void rightWordIsSolved() throws Exception {
        newGame();
        String word = names()[0];
        type(word);
        int clock = i("timeLeft");
        tap(Phone.UP);
        waitSolved(0);
        assertTrue("row green", ((boolean[]) Phone.field("wordFound"))[0]);
        int after = i("timeLeft");
        // The 300 ms margin covers the time between reading the clock and the solve; from 57200 ms
        // the clock must reach at least min(63200, 60000) - 300 = 59700 ms.
        assertTrue("6 s added, up to 60 s: " + clock + " -> " + after, after >= Math.min(clock + 6000, 60000) - 300 && after <= 60000);
        assertTrue("scored", i("totalScore") > 0);
        waitFor("the HUD shows the score", new Phone.Condition() {
            public boolean holds() throws Exception {
                return i("scoreShown") == i("totalScore");
            }
        });
        assertEquals("next unsolved word", 1, i("currentSlot"));
        assertEquals("its letters", sorted(names()[1]), sorted(tiles()));
        assertEquals("nothing placed", 0, i("stackSize"));
    }

    /** Too few letters, a non-word and nothing placed each show their popup and change neither score nor clock. */
    @Test
    public void wrongSubmitsShowTheirPopups() throws Exception {
        newGame();
        String word = names()[0];
        // Two letters only, so the submit is refused for length before any look-up.
        type(word.substring(0, 2));
        int clock = i("timeLeft");
        tap(Phone.UP);
        waitBanner("Use all the letters!");
        assertNothingPlaced();
        // a non-word whose first two letters begin dictionary words, so the look-up scans for it
        String non = arrangement(word, true);
        assertNotNull("a non-word of " + word + " with a known start", non);
        type(non);
        tap(Phone.UP);
        waitBanner("Not a word!");
        assertNothingPlaced();
        // The refused word was taken back, so this submit has nothing placed.
        tap(Phone.UP);
        waitBanner("Select letters first!");
        assertEquals("score", 0, i("totalScore"));
        // The clock kept running through three refused submits, so it can only be lower.
        assertTrue("no time added", i("timeLeft") < clock);
        assertEquals("unsolved", 5, cells()[0]);
    }

    /** Shuffle reorders the letters, 3 and 1 go to the next and previous word keeping its order, 0 toggles the list. */
    @Test
    public void shuffleAndWordKeys() throws Exception {
        newGame();
        final String before = tilesInOrder();
        // A shuffle may give the same order again, so it is tried up to twice.
        for (int k = 0; k < 2 && tilesInOrder().equals(before); k++) {
            tap(Phone.LEFT_SOFT);
            Phone.sleep(100);
        }
        String shuffled = tilesInOrder();
        assertFalse("reordered", shuffled.equals(before));
        assertEquals("same letters", sorted(before), sorted(shuffled));
        tap('3');
        waitField("currentSlot", Integer.valueOf(1));
        assertEquals("next word's letters", sorted(names()[1]), sorted(tiles()));
        tap('1');
        waitField("currentSlot", Integer.valueOf(0));
        // Going to the next word and back keeps the shuffled order of the first.
        assertEquals("letter order kept", shuffled, tilesInOrder());
        // From word 0, the previous word wraps round to word 4.
        tap('1');
        waitField("currentSlot", Integer.valueOf(4));
        tap('0');
        waitField("listExpanded", Boolean.TRUE);
        tap('0');
        waitField("listExpanded", Boolean.FALSE);
    }

    /** A word gains a star for each 5 s spent on it; the other words keep none. */
    @Test
    public void starsGrowWithTimeOnAWord() throws Exception {
        newGame();
        final int[] stars = (int[]) Phone.field("slotHints");
        assertEquals("no star at first", 0, stars[0]);
        assertTrue("a star after 5 s", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return stars[0] == 1;
            }
        }, 7000));
        assertEquals("other words", 0, stars[1] + stars[2] + stars[3] + stars[4]);
    }

    /** All five found: the time bonus is shown and added, then five new words with the clock full. */
    @Test
    public void allFiveFoundBringsFiveNewWords() throws Exception {
        newGame();
        String[] old = names();
        int score = 0;
        for (int k = 0; k < 5; k++) {
            // After each solve the round selects the next unsolved word, which is k here.
            waitField("currentSlot", Integer.valueOf(k));
            score += wordScore(old[k]);
            type(old[k]);
            tap(Phone.UP);
            waitSolved(k);
        }
        String text = waitBanner("All words found!");
        // the bonus is shown as glyph codes: \u0019, then 10 + the digit, then ':'
        int bonus = 0;
        for (int at = text.indexOf('\u0019'); at >= 0; at = text.indexOf('\u0019', at + 1)) {
            bonus = bonus * 10 + Integer.parseInt(text.substring(at + 1, text.indexOf(':', at))) - 10;
        }
        // Whole seconds only: 37900 ms left gives 37 * 2 = 74. The clock must no longer run once
        // all five are found, or this reading would differ from the one the bonus was made from.
        assertEquals("2 points a second left", i("timeLeft") / 1000 * 2, bonus);
        assertEquals("score", score + bonus, i("totalScore"));
        tap(Phone.LEFT_SOFT);
        waitFor("new words", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !b("allWordsFound");
            }
        });
        waitReady();
        assertFalse("new words", Arrays.equals(old, names()));
        for (int k = 0; k < 5; k++) {
            assertEquals("row " + k + " unsolved", 5, cells()[k]);
        }
        assertTrue("clock full", i("timeLeft") > 59000);
        assertEquals("score kept", score + bonus, i("totalScore"));
    }

    /**
     * The clock at zero shows that time is up and the answers; continue, then yes to play again
     * starts a new game. The clock is set near zero by reflection: waiting would take 60 s, and
     * no key takes time off.
     */
    @Test
    public void timeUpEndsTheGame() throws Exception {
        newGame();
        // 1 ms left, so the next frame ends the round.
        setClock(1);
        waitField("isGameOver", Boolean.TRUE);
        waitBanner("Time's up!");
        // The clock stops at 0 and does not go below it.
        assertEquals("clock", 0, i("timeLeft"));
        assertAnswersShown();
        playAgain();
        waitField("isGameOver", Boolean.FALSE);
        waitReady();
        assertEquals("new score", 0, i("totalScore"));
        assertTrue("clock full", i("timeLeft") > 59000);
        assertEquals("new words unsolved", 5, cells()[0]);
    }

    /** Give up in the round's menu asks first; yes shows the answers and ends the game as time up does. */
    @Test
    public void giveUpAsksThenEnds() throws Exception {
        newGame();
        tap(Phone.RIGHT_SOFT);
        waitFor("the round's menu", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Menu 2 is the round's menu.
                return !b("inGame") && ((int[]) Phone.field("menuStack"))[i("menuDepth")] == 2;
            }
        });
        // The menu must have been painted before its keys are taken.
        painted();
        tap(Phone.DOWN);
        // Give up is the second row.
        waitField("menuSelection", Integer.valueOf(1));
        tap(Phone.SELECT);
        waitBanner("Give up and show the answers?");
        // Row 1 still shows five letters, unsolved, until the question is answered.
        assertEquals("not shown before the answer", 5, cells()[1]);
        waitFor("the question waits", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Phone.member(Phone.field("buttonFade"), "state")).intValue() == 0;
            }
        });
        // The left soft key answers yes.
        tap(Phone.LEFT_SOFT);
        waitField("isGameOver", Boolean.TRUE);
        waitBanner("Game over");
        assertAnswersShown();
        playAgain();
    }

    /** The look-up accepts a dictionary anagram other than the answer, and rejects a non-word whose start no word has. */
    @Test
    public void dictionaryLookUp() throws Exception {
        String other = null;
        int slot = -1;
        // Up to 8 rounds are started until one of the five words has a dictionary anagram.
        for (int round = 0; round < 8 && other == null; round++) {
            newGame();
            for (slot = 0; slot < 5 && other == null; slot++) {
                other = anagram(names()[slot]);
            }
        }
        // The inner loop's slot++ runs once more after the anagram is found, so slot is one past
        // that word; this takes it back.
        slot--;
        assertNotNull("a round with an anagram", other);
        // A new game starts on word 0, so slot presses of 3 reach the word.
        for (int k = 0; k < slot; k++) {
            tap('3');
            waitField("currentSlot", Integer.valueOf(k + 1));
        }
        type(other);
        tap(Phone.UP);
        waitSolved(slot);
        // The row shows the anagram typed, not the word dealt.
        assertEquals("the row shows the word found", other, names()[slot]);
        // The solve moved the selection to the next unsolved word.
        String word = names()[i("currentSlot")];
        String non = arrangement(word, false);
        assertNotNull("a start of " + word + " that no word has", non);
        type(non);
        tap(Phone.UP);
        waitBanner("Not a word!");
        assertEquals("unsolved", 5, cells()[i("currentSlot")]);
    }

    /** A right word adds 6 s, but never takes the clock past 60 s. Below the cap the clock is set by reflection (6 s of waiting otherwise). */
    @Test
    public void rightWordAddsSixSecondsUpToSixty() throws Exception {
        newGame();
        type(names()[0]);
        tap(Phone.UP);
        waitSolved(0);
        int capped = i("timeLeft");
        // Solving at the start, with the clock near 60 s, would go past the cap, so the clock
        // stands just under 60 s.
        assertTrue("capped at 60 s: " + capped, capped <= 60000 && capped > 59500);
        // 30 s + 6 s = 36 s stays below the cap, so the full 6 s shows.
        setClock(30000);
        type(names()[1]);
        int before = i("timeLeft");
        tap(Phone.UP);
        waitSolved(1);
        int added = i("timeLeft") - before;
        // The 500 ms margin covers the time between reading the clock and the solve.
        assertTrue("6 s added: " + added, added <= 6000 && added > 5500);
    }

    /**
     * A word scores its letter values; the bonus slot multiplies the letter on it by 2 or 3, or
     * the word by 2 or 3. Rounds are started until one has a bonus slot.
     */
    @Test
    public void scoreCountsLetterValuesAndTheBonusSlot() throws Exception {
        int[] bonus = new int[5];
        // An all-zero array means the round has no bonus slot; up to 10 rounds are tried.
        for (int round = 0; round < 10 && Arrays.equals(bonus, new int[5]); round++) {
            newGame();
            bonus = (int[]) Phone.field("stackSlotBonuses");
        }
        assertFalse("a round with a bonus slot", Arrays.equals(bonus, new int[5]));
        String word = names()[0];
        type(word);
        tap(Phone.UP);
        waitSolved(0);
        // The score was 0 before, so the total is this word's score alone.
        assertEquals("score of " + word + " with bonus " + Arrays.toString(bonus), wordScore(word), i("totalScore"));
    }

    // ---- helpers ----

    /** Starts afresh, chooses New game in the main menu and waits until the round takes keys. */
    private static void newGame() throws Exception {
        Phone.start(true);
        waitFor("main menu", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !b("messageScreen") && i("menuDepth") == 0;
            }
        });
        // Keys that come while the start-up screen's last frame runs are dropped.
        painted();
        tap(Phone.SELECT);
        waitReady();
    }

    /**
     * Waits until the round takes keys: the letters have slid in and the opening script has set
     * canInteract (startRound sets it too, for the moment before its script clears it).
     */
    private static void waitReady() throws Exception {
        waitFor("round ready", new Phone.Condition() {
            public boolean holds() throws Exception {
                return b("inGame") && ((Integer) Phone.member(Phone.field("tilesFade"), "state")).intValue() == 1
                        && b("canInteract");
            }
        });
    }

    /** Continues from the end screen once its left key reads Continue, then answers yes to Play again?. */
    private static void playAgain() throws Exception {
        waitFor("Continue", new Phone.Condition() {
            public boolean holds() throws Exception {
                Object[] actors = (Object[]) Phone.field("actors");
                return "Continue".equals(Phone.member(actors[i("leftSoftKeyLabel")], "label"));
            }
        });
        tap(Phone.LEFT_SOFT);
        waitBanner("Play again?");
        tap(Phone.LEFT_SOFT);
    }

    /** Types a word: for each letter moves the cursor right onto a free tile of that letter and places it. */
    private static void type(String word) throws Exception {
        for (int n = 0; n < word.length(); n++) {
            int tile = -1;
            // The first free tile with the letter is taken, so for a repeated letter the lowest
            // tile index goes first.
            for (int k = 0; k < 5 && tile == -1; k++) {
                if (!placed(k) && letter(k) == word.charAt(n)) {
                    tile = k;
                }
            }
            // The word must use only the free tiles' letters: otherwise tile stays -1 and item(-1)
            // throws ArrayIndexOutOfBoundsException.
            final int pos = position(tile);
            // Only right is pressed, so a place left of the cursor is reached only if the cursor
            // wraps from the last place to the first; five taps cover a full turn.
            for (int k = 0; k < 5 && i("cursorSlot") != pos; k++) {
                final int at = i("cursorSlot");
                tap(Phone.RIGHT);
                waitFor("cursor moves", new Phone.Condition() {
                    public boolean holds() throws Exception {
                        return i("cursorSlot") != at;
                    }
                });
            }
            tap(Phone.SELECT);
            waitField("stackSize", Integer.valueOf(n + 1));
        }
    }

    /**
     * The score of a word typed in order: its letter values (letters.txt), the letter on the
     * round's bonus slot times 2 (kind 1) or 3 (kind 2), the word times 2 (kind 3) or 3 (kind 4).
     */
    private static int wordScore(String word) throws Exception {
        // Comments are stripped first, so a letter inside a comment is not mistaken for its line.
        String letters = new String(Files.readAllBytes(Paths.get("src/main/res/letters.txt")), "UTF-8").replaceAll("#[^\n]*", "");
        int[] bonus = (int[]) Phone.field("stackSlotBonuses");
        int score = 0;
        int times = 0;
        for (int k = 0; k < word.length(); k++) {
            // Each line is a letter, one separator and its value, so the value starts two
            // characters after the letter: for a line "q 10" it reads 10.
            int value = Integer.parseInt(letters.substring(letters.indexOf(word.charAt(k)) + 2).split("\\s")[0]);
            // Bonus kinds are per place in the typed word: with letter values 1, 2, 1, 1, 3 and
            // kind 1 on place 1 the sum is 1 + 4 + 1 + 1 + 3 = 10.
            score += value * (bonus[k] == 1 ? 2 : bonus[k] == 2 ? 3 : 1);
            // Word multipliers add rather than multiply: kinds 3 and 4 together give 5.
            times += bonus[k] == 3 ? 2 : bonus[k] == 4 ? 3 : 0;
        }
        // No word bonus leaves times at 0, so the letter sum stands alone; with kind 3 the 10
        // above becomes 20.
        return times > 0 ? score * times : score;
    }

    /** A non-word of the word's letters whose first two letters begin some dictionary word (known) or none. */
    private static String arrangement(String word, boolean known) throws Exception {
        Set starts = new HashSet();
        for (Object w : dictionary) {
            // Every dictionary word needs at least two letters, or substring throws.
            starts.add(((String) w).substring(0, 2));
        }
        // 120 = 5! arrangements. p is read in factorial base: q % k picks from the letters left,
        // then q /= k. For "abcde" and p = 7: 7 % 5 = 2 gives c, 1 % 4 = 1 gives b, then a, d and
        // e, so "cbade".
        for (int p = 0; p < 120; p++) {
            String s = "";
            String rest = word;
            for (int q = p, k = 5; k > 0; q /= k, k--) {
                s += rest.charAt(q % k);
                rest = rest.substring(0, q % k) + rest.substring(q % k + 1);
            }
            // With known set, the start is that of some dictionary word, so the round's look-up
            // cannot stop at the first two letters; with known clear, no word starts that way.
            if (!dictionary.contains(s) && starts.contains(s.substring(0, 2)) == known) {
                return s;
            }
        }
        return null;
    }

    /** A dictionary word of the same letters other than the word, or null. */
    private static String anagram(String word) throws Exception {
        for (Object w : dictionary) {
            // Equal sorted letters mean the same letters with the same counts.
            if (!w.equals(word) && sorted((String) w).equals(sorted(word))) {
                return (String) w;
            }
        }
        return null;
    }

    private static void assertNothingPlaced() throws Exception {
        assertEquals("letters back", 0, i("stackSize"));
        for (int k = 0; k < 5; k++) {
            assertFalse("tile " + k + " back", placed(k));
        }
    }

    /** Every row shows its answer (solved bit set), and none of them is marked found. */
    private static void assertAnswersShown() throws Exception {
        for (int k = 0; k < 5; k++) {
            // Showing the answers sets the solved bit, but wordFound stays false for words not
            // typed.
            assertTrue("answer " + k + " shown", (cells()[k] & 0x80) != 0);
            assertFalse("answer " + k + " not found", ((boolean[]) Phone.field("wordFound"))[k]);
        }
    }

    /** Sets the round's clock by reflection until the game has it (the game thread writes it each frame). */
    private static void setClock(int ms) throws Exception {
        // The class is loaded through the MIDlet's own class loader so that the static field
        // written is the one the running game reads.
        Field f = Class.forName("GameCanvas", true, Phone.midlet().getClass().getClassLoader()).getDeclaredField("timeLeft");
        f.setAccessible(true);
        // The game thread writes the clock each frame and can overwrite this write, so it is
        // repeated up to 5 times, 20 ms apart, until the clock is within 1 s of the value.
        for (int k = 0; k < 5 && i("timeLeft") > ms + 1000; k++) {
            f.setInt(null, ms);
            Phone.sleep(20);
        }
    }

    private static String[] names() throws Exception {
        // The copy keeps the words as they were dealt, for comparison once new words are dealt.
        return ((String[]) Phone.field("words")).clone();
    }

    private static int[] cells() throws Exception {
        return (int[]) Phone.field("cellStates");
    }

    private static Object item(int k) throws Exception {
        return ((Object[]) Phone.field("items"))[k];
    }

    private static boolean placed(int k) throws Exception {
        return ((Boolean) Phone.member(item(k), "placed")).booleanValue();
    }

    private static int position(int k) throws Exception {
        return ((Integer) Phone.member(item(k), "position")).intValue();
    }

    private static char letter(int k) throws Exception {
        Object actor = ((Object[]) Phone.field("actors"))[((Integer) Phone.member(item(k), "actorId")).intValue()];
        return ((String) Phone.field("alphabet")).charAt(((Integer) Phone.member(actor, "imageOrLetter")).intValue());
    }

    /** The free tile under the cursor. */
    private static int underCursor() throws Exception {
        for (int k = 0; k < 5; k++) {
            if (position(k) == i("cursorSlot") && !placed(k)) {
                return k;
            }
        }
        return -1;
    }

    /** The current word's tile letters by tile. */
    private static String tiles() throws Exception {
        String s = "";
        for (int k = 0; k < 5; k++) {
            s += letter(k);
        }
        return s;
    }

    /** The current word's tile letters in the order they stand on screen. */
    private static String tilesInOrder() throws Exception {
        char[] c = new char[5];
        for (int k = 0; k < 5; k++) {
            // The positions must be 0 to 4, each once, or the string keeps a \0 where a place was
            // missed.
            c[position(k)] = letter(k);
        }
        return new String(c);
    }

    private static String sorted(String s) {
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    private static int i(String name) throws Exception {
        return ((Integer) Phone.field(name)).intValue();
    }

    private static boolean b(String name) throws Exception {
        return ((Boolean) Phone.field(name)).booleanValue();
    }

    /**
     * Waits for two more painted frames, so the frame that showed a screen has ended: the frame
     * that closes the start-up screen drops the keys that came during it.
     */
    private static void painted() throws Exception {
        final int frame = Phone.frameCount();
        waitFor("painted", new Phone.Condition() {
            public boolean holds() {
                return Phone.frameCount() >= frame + 2;
            }
        });
    }

    /** Presses and releases a key with no hold. */
    private static void tap(int key) {
        Phone.press(key);
        Phone.release(key);
    }

    private static void waitFor(String what, Phone.Condition c) throws Exception {
        assertTrue(what, Phone.waitFor(c, 5000));
    }

    private static void waitField(final String name, final Object value) throws Exception {
        waitFor(name + " = " + value, new Phone.Condition() {
            public boolean holds() throws Exception {
                return value.equals(Phone.field(name));
            }
        });
    }

    private static void waitSolved(final int row) throws Exception {
        waitFor("row " + row + " solved", new Phone.Condition() {
            public boolean holds() throws Exception {
                return (cells()[row] & 0x80) != 0;
            }
        });
    }

    /** Waits for a popup whose text starts with the given text and returns its text. */
    private static String waitBanner(final String text) throws Exception {
        waitFor("popup " + text, new Phone.Condition() {
            public boolean holds() throws Exception {
                String shown = (String) Phone.field("bannerText");
                // bannerText can remain after the popup is gone, so bannerActive is checked as
                // well; startsWith allows text that follows, such as the bonus.
                return shown != null && shown.startsWith(text) && b("bannerActive");
            }
        });
        return (String) Phone.field("bannerText");
    }

    /** The words of a resource text file (src/main/res) without comments. */
    private static Set words(String name) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("src/main/res", name)), "UTF-8");
        // Without trim, leading white space would put an empty string into the set.
        return new HashSet(Arrays.asList(text.replaceAll("#[^\n]*", "").trim().split("\\s+")));
    }
}
