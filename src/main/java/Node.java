/**
 * Plain positioned element; x, y, w and h carry no range checks here.
 */
public final class Node {
    boolean visible;
    String label;
    int kind;
    int x;
    int y;
    int w;
    int h;
}
