/*
 * Binds catalog items to thumbnail tiles and, after them, at most one extra row that nests a
 * second, horizontal PuzzleAdapter over the follow-on section's items. Positions below
 * items.size() are tiles and the one past them is the section row; getItemViewType, getItemCount
 * and onBindViewHolder all depend on that split. Tile size comes from itemWidth and itemHeight,
 * which updateLayout changes without rebinding, so new sizes reach only tiles bound afterwards.
 * Loading a thumbnail also writes its dominant colour into the item.
 */
package puzzlelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import app.catalog.CatalogItem;
import app.catalog.PuzzleSection;
import app.config.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Tiles of puzzles or packs, each itemWidth by itemHeight. A tap reports the item with this list's
 * section UUID; a long press asks for deletion when the list allows it. An optional follow-on
 * section is added as one last, full-width row (view type 1) holding its own row of tiles.
 */
public class PuzzleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Raw list; each element is cast to CatalogItem when bound, so it must hold only CatalogItem
     * objects.
     */
    private final List items;
    private final String sectionUuid;
    /**
     * Not final: updateLayout replaces the size, and bindSection passes the current size on to the
     * nested adapter.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * When false, bindTile clears the long-press listener instead of setting one.
     */
    private final boolean deletable;
    private final Context context;
    private final PuzzleListListener listener;
    /**
     * Null means no extra row. It is set only through addSection, together with the listener its
     * nested tiles report to.
     */
    private PuzzleSection followOnSection;
    private PuzzleListListener followOnListener;

    public PuzzleAdapter(List items, String sectionUuid, int itemWidth, int itemHeight, boolean deletable, Context context, PuzzleListListener listener) {
        this.items = items;
        this.sectionUuid = sectionUuid;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.deletable = deletable;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces any earlier follow-on section, and a null section removes the row. The whole list
     * is rebound because the item count changes.
     */
    public void addSection(PuzzleSection section, PuzzleListListener sectionListener) {
        followOnSection = section;
        followOnListener = sectionListener;
        notifyDataSetChanged();
    }

    /**
     * Nothing is notified here, so tiles already on screen keep their old size until they are
     * bound again.
     */
    public void updateLayout(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 4 items and a follow-on section, positions 0 to 3 give type 0 and position
        // 4 gives type 1.
        return position < items.size() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size() + (followOnSection != null ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new SectionHolder(LayoutInflater.from(context).inflate(R.layout.puzzle_follow_on_section, parent, false));
        }
        return new TileHolder(LayoutInflater.from(context).inflate(R.layout.puzzle_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class matches the view type chosen in onCreateViewHolder, so only the last
        // position reaches bindSection.
        if (holder instanceof SectionHolder) {
            bindSection((SectionHolder) holder);
        } else {
            bindTile((TileHolder) holder, (CatalogItem) items.get(position));
        }
    }

    private void bindTile(TileHolder holder, final CatalogItem item) {
        // The per-side padding leaves out 2 dp, as the grid sizing of the screens does.
        int padding = (int) context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) - AppUtils.dpToPx(context, 2);
        // Only horizontal padding is set, and the size goes on the thumbnail, not on the whole
        // item view.
        holder.itemView.setPadding(padding, 0, padding, 0);
        ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        holder.thumbnail.setLayoutParams(params);

        // A positive id is shown as a string resource; otherwise the name is shown as written.
        int nameResId = AppUtils.getStringResId(context, item.getName());
        holder.name.setVisibility(item.isNameVisible() && item.getName().length() > 0 ? View.VISIBLE : View.GONE);
        if (nameResId > 0) {
            holder.name.setText(nameResId);
        } else {
            holder.name.setText(item.getName());
        }
        // The price shows only when it is positive, marked visible, and
        // refreshSubscriptionStatus(false) returns false. The text is set either way.
        boolean priced = item.getPrice() > 0 && item.isPriceVisible() && !item.refreshSubscriptionStatus(false);
        holder.priceHolder.setVisibility(priced ? View.VISIBLE : View.GONE);
        holder.price.setText(String.valueOf(item.getPrice()));

        // The thumbnail's palette colour becomes the item's rank, which the screens hand on as
        // "paletteColor" when the item opens as a pack.
        Glide.with(context).load(AppUtils.getBestThumbnailPathByContainerSize(context, item.getDisplayPath(context, true, true), itemWidth, itemHeight)).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false leaves the failure to Glide's default handling of the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // The rank is set asynchronously, after binding has returned; 0 is stored when the
                // palette finds no dominant colour.
                item.setRank(Palette.from(bitmap).generate().getDominantColor(0));
                // False lets Glide still put the bitmap into the thumbnail.
                return false;
            }
        }).centerCrop().into(holder.thumbnail);

        // Listeners are set again on each bind, so a recycled view reports the item it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPuzzleSelected(item, sectionUuid);
            }
        });
        // A null listener clears one left on a recycled view by an earlier, deletable binding.
        holder.itemView.setOnLongClickListener(!deletable ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onDeleteRequested(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    /**
     * A new layout manager and nested adapter are made on every bind of the section row.
     */
    private void bindSection(SectionHolder holder) {
        int titleResId = AppUtils.getStringResId(context, followOnSection.getName());
        if (titleResId > 0) {
            holder.title.setText(titleResId);
        } else {
            holder.title.setText(followOnSection.getName());
        }
        int iconResId = AppUtils.getDrawableResId(context, followOnSection.getIconName());
        // A negative id is clamped to 0 rather than passed on.
        holder.icon.setImageResource(Math.max(iconResId, 0));
        holder.list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // Nested tiles cannot be deleted, report to the follow-on listener, and take the tile size
        // current at this bind. The nested adapter has no follow-on section of its own, so it
        // shows tiles only.
        holder.list.setAdapter(new PuzzleAdapter(followOnSection.getItems(), followOnSection.getUuid(), itemWidth, itemHeight, false, context, followOnListener));
    }

    static class TileHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final LabelView name;
        final View priceHolder;
        final LabelView price;

        TileHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imgPuzzleThumbnail);
            name = itemView.findViewById(R.id.txtPuzzleName);
            priceHolder = itemView.findViewById(R.id.pnlPuzzlePrice);
            price = itemView.findViewById(R.id.txtPuzzlePrice);
        }
    }

    static class SectionHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final LabelView title;
        final RecyclerView list;

        SectionHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imgSectionIcon);
            title = itemView.findViewById(R.id.txtSectionTitle);
            list = itemView.findViewById(R.id.sectionPuzzleList);
        }
    }
}
