package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Told when an item of the coin store grid is tapped.
 */
public interface LayoutHelper {
    void onItemClicked(PurchaseItem item);
}
