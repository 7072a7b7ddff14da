/**
 * Plain letter tile: its actor, its place among the letters and on the answer stack.
 */
public final class Item {
    boolean active;
    boolean returning;
    int actorId;
    int position;
    int transition;
    int slot;
}
