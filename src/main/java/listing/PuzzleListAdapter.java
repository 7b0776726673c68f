/*
 * Binds one section of a shared sections list to each recycled row holder. It sets the row's
 * title, icon and header tap, then rebuilds the row's sideways strip of tiles to match the
 * section's items. Items are copied and sorted by the current SortOrder on every bind, so a
 * changed order shows only once rows are bound again. Tile size is worked out from the screen size
 * whenever the layout changes. Taps and long taps on tiles go to the PuzzleListListener together
 * with the section's id.
 */
package listing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.catalog.CatalogItem;
import app.catalog.PuzzleSection;
import app.config.AppUtils;
import dialogs.SortSectionDialog;
import puzzlelist.PuzzleListListener;
import sorting.SortOrder;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

/**
 * The home list: one row per catalog section, each a sideways row of puzzle and pack tiles. The
 * sections list is the database's own, so its change notices address the rows by position.
 */
public class PuzzleListAdapter extends RecyclerView.Adapter<PuzzleViewHolder> {
    /**
     * Not copied, so the row count and positions follow the database's list as it changes.
     */
    private final ArrayList sections;
    private SortOrder sortOrder;
    private final PuzzleListListener listener;
    private final Context context;
    /**
     * Base tile size in pixels; getDisplayMode multiplies the width and leaves the height.
     */
    private int tileWidth;
    private int tileHeight;

    public PuzzleListAdapter(ArrayList sections, SortOrder sortOrder, int width, int height, PuzzleListListener listener, Context context) {
        this.sections = sections;
        this.sortOrder = sortOrder;
        this.listener = listener;
        this.context = context;
        setScreenSize(width, height);
    }

    private void setScreenSize(int width, int height) {
        // two and a half tiles across a portrait screen, four and a half across a landscape one
        tileWidth = (int) (width / (width > height ? 4.5f : 2.5f));
        // The height is the width scaled by a dimension resource, read with getDimension and so
        // subject to display scaling.
        tileHeight = (int) (tileWidth * context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio));
    }

    public void applyPortraitLayout(Context context) {
        int[] size = AppUtils.getScreenSize(context);
        // The two sizes go in the opposite order to applyLandscapeLayout, so for the same screen
        // the two calls choose opposite divisors.
        setScreenSize(size[1], size[0]);
    }

    public void applyLandscapeLayout(Context context) {
        int[] size = AppUtils.getScreenSize(context);
        setScreenSize(size[0], size[1]);
    }

    public int getCacheSize() {
        return sections.size();
    }

    public void applySortOrder(SortOrder sortOrder) {
        // Only stored; rows that are already bound keep their order until they are bound again.
        this.sortOrder = sortOrder;
    }

    private static boolean isCompleted(CatalogItem item) {
        // An item counts as completed when it has an entitlement.
        return item.getEntitlement(false) != null;
    }

    private List<CatalogItem> sortedItems(PuzzleSection section) {
        // The section's own list is copied so sorting never reorders it.
        List<CatalogItem> items = new ArrayList<CatalogItem>(section.getItems());
        final SortOrder order = sortOrder;
        if (order != null && order != SortOrder.DEFAULT) {
            Collections.sort(items, new Comparator<CatalogItem>() {
                @Override
                public int compare(CatalogItem o1, CatalogItem o2) {
                    if (order == SortOrder.ALPHABETICALLY) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                    // Boolean.compare puts false before true, so unfinished items come first. With
                    // DEFAULT_COMPLETED_LAST, ties return 0 and the stable sort keeps catalog
                    // order among them.
                    int completedLast = Boolean.compare(isCompleted(o1), isCompleted(o2));
                    if (completedLast != 0 || order == SortOrder.DEFAULT_COMPLETED_LAST) {
                        return completedLast;
                    }
                    if (order == SortOrder.NEWEST_FIRST_COMPLETED_LAST) {
                        // Newest first: the arguments are swapped, so a larger server timestamp
                        // sorts earlier.
                        return Long.compare(o2.getServerTimestamp(), o1.getServerTimestamp());
                    }
                    // Every other non-default order falls back to ascending catalog index once
                    // completion ties.
                    return o1.getIndex() - o2.getIndex();
                }
            });
        }
        return items;
    }

    @Override
    public PuzzleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.puzzle_list_section_layout, parent, false);
        return new PuzzleViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(PuzzleViewHolder holder, int position) {
        final PuzzleSection section = (PuzzleSection) sections.get(position);
        int titleResId = AppUtils.getStringResId(context, section.getName());
        // A section name matching a string resource is shown translated; otherwise the raw name is
        // shown.
        holder.title.setText(titleResId > 0 ? context.getString(titleResId) : section.getName());
        int iconResId = AppUtils.getDrawableResId(context, section.getIconName());
        // Without a matching drawable, resource 0 is passed, which leaves the icon empty.
        holder.icon.setImageResource(iconResId > 0 ? iconResId : 0);
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSectionSelected(section);
            }
        });

        // the sort choice heads the list, once sorting is offered
        boolean sortable = position == 0 && context instanceof PuzzleListActivity && SortSectionDialog.isSortOrderEnabled(context);
        // Only the first row of a PuzzleListActivity shows the sort button. The click listener is
        // still attached to hidden buttons, where it is never tapped.
        holder.sortButton.setVisibility(sortable ? View.VISIBLE : View.GONE);
        holder.sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PuzzleListActivity) context).showSortDialog();
            }
        });

        List<CatalogItem> items = sortedItems(section);
        // Recycled holders keep the tiles of their previous section. Tiles are added or dropped
        // from the end until there is one per item, and the rest are rebound in place.
        while (holder.rows.size() < items.size()) {
            View tile = LayoutInflater.from(context).inflate(R.layout.puzzle_list_item_layout, holder.itemsHolder, false);
            holder.itemsHolder.addView(tile);
            holder.rows.add(new PuzzleListRow(tile));
        }
        while (holder.rows.size() > items.size()) {
            holder.itemsHolder.removeView(holder.rows.remove(holder.rows.size() - 1).view);
        }

        // Display mode 2 makes tiles twice the base width and marked wide. Modes 0 and 1 both give
        // the base width.
        boolean wide = section.getDisplayMode() > 1;
        int width = tileWidth * Math.max(1, section.getDisplayMode());
        for (int i = 0; i < items.size(); i++) {
            final CatalogItem item = items.get(i);
            PuzzleListRow row = holder.rows.get(i);
            row.bind(context, item, width, tileHeight, wide);
            row.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPuzzleSelected(item, section.getUuid());
                }
            });
            row.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onDeleteRequested(item);
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One row per section, not per puzzle.
        return sections.size();
    }
}
