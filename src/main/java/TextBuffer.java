/**
 * Plain submitted word with the score its letters are worth.
 */
public final class TextBuffer {
    /**
     * text starts null rather than empty until set.
     */
    String text;
    int score;
}
