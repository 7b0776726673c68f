package app.catalog;

/**
 * The completion record of a puzzle as the catalog items read it. PuzzleItem holds the data.
 */
public abstract class PuzzleProgress {

    /**
     * True when the puzzle was completed within the last days.
     */
    public abstract boolean hasStarted(int days);

    /**
     * Same as hasStarted, since the record's time is its completion time.
     */
    public boolean hasCompleted(int days) {
        return hasStarted(days);
    }
}
