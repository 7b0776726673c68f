package puzzlelist;

import app.catalog.CatalogItem;
import app.catalog.PuzzleSection;

/**
 * Taps on the puzzle lists: a section title, a puzzle or pack tile, and a long press on a tile to delete it.
 */
public interface PuzzleListListener {
    void onSectionSelected(PuzzleSection section);

    /**
     * parentUuid is the uuid the tile's list was built with; section pages pass their own
     * section's uuid.
     */
    void onPuzzleSelected(CatalogItem item, String parentUuid);

    void onDeleteRequested(CatalogItem item);
}
