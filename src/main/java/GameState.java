/**
 * Plain pooled on-screen actor (an image, a letter tile, a button or an undrawn area); fields are
 * package-private with no accessors or checks.
 */
public final class GameState {
    boolean inUse;
    boolean visible;
    boolean enabled;
    boolean highlighted;
    int kind;
    int centerX;
    int centerY;
    int slideY;
    int width;
    int height;
    int idleTime;
    boolean frozen;
    int contentWidth;
    int glow;
    int imageOrLetter;
    int disabledImage;
    int transform;
    String label;
}
