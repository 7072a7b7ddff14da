/**
 * Plain fade state: state is 0 hidden, 1 shown, 2 fading in, 3 fading out; progress runs 0..4096.
 */
public final class Cursor {
    /**
     * With no code of its own, a new Cursor starts at state 0 with progress 0.
     */
    int state;
    int progress;
}
