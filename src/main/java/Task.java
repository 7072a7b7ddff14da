/**
 * Plain motion of one word slot: moveTime counts down from 65536 while posX/posY ease from
 * fromX/fromY to the slot; drawX/drawY are where the slot is drawn.
 */
public final class Task {
    /**
     * A new Task starts at moveTime 0, not 65536.
     */
    int moveTime;
    int drawX;
    int drawY;
    int fromX;
    int fromY;
    int posX;
    int posY;
}
