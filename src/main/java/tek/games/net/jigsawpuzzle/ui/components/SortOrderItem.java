package tek.games.net.jigsawpuzzle.ui.components;

import sorting.SortOrder;

/**
 * One row of the sort-order list: the order it stands for, its label, and whether it is the
 * current one.
 */
public class SortOrderItem {
    private final SortOrder value;
    private final int labelResId;
    private boolean selected;

    public SortOrderItem(SortOrder current, SortOrder value, int labelResId) {
        this.value = value;
        this.labelResId = labelResId;
        // Compared with ==, so the item starts selected only when current is that same SortOrder
        // instance.
        this.selected = current == value;
    }

    public SortOrder getValue() {
        return value;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
