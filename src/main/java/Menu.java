/**
 * Plain rectangle of a frame, panel or popup; x, y, width and height carry no checks here.
 */
public final class Menu {
    /**
     * Fields default to 0: an empty rectangle at 0, 0.
     */
    int x;
    int y;
    int width;
    int height;
}
