/*
 * Keeps the header views and the tiles of one section row, along with the adapter it came from so
 * the row can rebind itself. rows holds the tiles in the order that getRow indexes them.
 */
package listing;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;

/**
 * One section of the home list: its title bar and a row of tiles that scrolls sideways.
 */
public class PuzzleViewHolder extends RecyclerView.ViewHolder {
    private final PuzzleListAdapter adapter;
    final View header;
    final ImageView icon;
    final TextView title;
    final View sortButton;
    final LinearLayout itemsHolder;
    final ArrayList<PuzzleListRow> rows = new ArrayList<PuzzleListRow>();

    PuzzleViewHolder(View itemView, PuzzleListAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        header = itemView.findViewById(R.id.pnlSectionHeader);
        icon = itemView.findViewById(R.id.imgSectionIcon);
        title = itemView.findViewById(R.id.txtSectionTitle);
        sortButton = itemView.findViewById(R.id.btnSortSectionItems);
        itemsHolder = itemView.findViewById(R.id.pnlSectionItems);
    }

    /**
     * Binds the section again, so prices, progress and pictures that changed meanwhile show.
     */
    public void refreshPosition(int position) {
        // Calls the adapter's binding directly on this holder, so the rebind happens at once.
        // position must be this holder's current position, or it shows another section's data.
        adapter.onBindViewHolder(this, position);
    }

    public PuzzleListRow getRow(int index) {
        // An out-of-range index, negative included, returns null, so callers must check for it.
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }
}
