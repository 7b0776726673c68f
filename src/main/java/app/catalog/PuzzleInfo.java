package app.catalog;

/**
 * The completion record as the progress store hands it out. PuzzleItem holds the data.
 */
public abstract class PuzzleInfo extends PuzzleProgress {
}
