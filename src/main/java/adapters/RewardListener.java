package adapters;

import app.catalog.PuzzleItem;

/**
 * Actions on one completed puzzle of the history grid.
 */
public interface RewardListener {
    /**
     * Called on a tap on a tile whose picture failed to load.
     */
    void onImageNotFound(PuzzleItem item);

    void onNewGameRequested(PuzzleItem item);

    void onSaveRequested(PuzzleItem item);

    void onShareRequested(PuzzleItem item);
}
