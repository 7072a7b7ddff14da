/**
 * Plain save slot holding one saved round, whose arrays are paired with separate count fields;
 * nothing here keeps a count equal to its array length.
 */
public final class Board {
    boolean hasRound;
    boolean wrap;
    int score;
    int roundNumber;
    int timeLeft;
    int skipsLeft;
    int margin;
    boolean allWordsFound;
    int cursorRow;
    int cursorCol;
    int timePlayed;
    int saveDay;
    boolean active;
    int moveCount;
    int wordLength;
    int colBase;

    int[] tileLetters;
    int[] slotOrders;
    int currentSlot;
    int[] slotTimes;
    int wordCount;
    int[] slotWords;
    int tileCount;
    int[] tileIds;
}
