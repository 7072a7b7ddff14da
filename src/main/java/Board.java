/**
 * Grid description whose arrays are paired with separate count fields; nothing here keeps a count
 * equal to its array length.
 */
public final class Board {
    boolean hasBorder;
    boolean wrap;
    int rows;
    int cols;
    int cellSize;
    int padding;
    int margin;
    boolean dirty;
    int cursorRow;
    int cursorCol;
    int selectedRow;
    int selectedCol;
    boolean active;
    int moveCount;
    int rowBase;
    int colBase;

    int[] rowCells;
    int[] colCells;
    int cellCount;
    int[] cellValues;
    int markCount;
    int[] markValues;
    int tileCount;
    int[] tileIds;
}
