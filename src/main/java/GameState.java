/**
 * Plain mutable holder for game state; fields are package-private with no accessors or checks.
 */
public final class GameState {
    boolean paused;
    boolean running;
    boolean dirty;
    boolean sound;
    int score;
    int lives;
    int level;
    int timer;
    int speed;
    int width;
    int height;
    boolean gameOver;
    int cursorX;
    int cursorY;
    int offsetX;
    int offsetY;
    int frame;
    String playerName;
}
