/**
 * Plain floating text; its width, phase, hold time and y carry no range checks here.
 */
public final class Node {
    boolean visible;
    String label;
    int icon;
    int textWidth;
    int phase;
    int holdTime;
    int textY;
}
