/**
 * Plain letter tile: its actor, its place among the letters and on the answer stack.
 */
public final class Item {
    /**
     * Fields start false or 0, and nothing here keeps them consistent.
     */
    boolean active;
    boolean placed;
    int actorId;
    int position;
    int transition;
    int stackSlot;
}
