/*
 * Binds completion records to fixed-size tiles of a RecyclerView and routes taps on them to a
 * RewardListener. Each bind sizes the picture to the current tileWidth and tileHeight, fills the
 * details label, loads the picture through Glide and sets three click handlers. A load failure
 * marks the holder, and at tap time that flag decides whether the listener hears onImageNotFound
 * or onNewGameRequested. updateSizes and updateItems only store their values, so tiles already
 * bound change only when they are bound again.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import app.catalog.CatalogItem;
import app.catalog.PuzzleItem;
import app.config.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Tiles of completed puzzles, each tileWidth by tileHeight, with their piece count and play time.
 * A tap on the picture asks for a new game of the puzzle, or reports that its picture could not be
 * loaded; the two buttons ask to save or share it.
 */
public class PuzzleHistoryAdapter extends RecyclerView.Adapter<PuzzleHistoryAdapter.HistoryTileHolder> {

    private List items;
    private int tileWidth;
    private int tileHeight;
    private final Context context;
    private final RewardListener listener;

    public PuzzleHistoryAdapter(List items, int tileWidth, int tileHeight, Context context, RewardListener listener) {
        this.items = items;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.context = context;
        this.listener = listener;
    }

    public void updateSizes(int width, int height) {
        tileWidth = width;
        tileHeight = height;
    }

    public void updateItems(List items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // items must not be null here; unlike HistoryAdapter, this method has no empty fallback.
        return items.size();
    }

    @Override
    public HistoryTileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryTileHolder(LayoutInflater.from(context).inflate(R.layout.puzzle_history_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final HistoryTileHolder holder, int position) {
        final PuzzleItem item = (PuzzleItem) items.get(position);
        // The padding is horizontal only: the list-item padding dimension, already in pixels, less
        // AppUtils.dpToPx(context, 2). Top and bottom are set to 0 on every bind.
        int padding = (int) context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) - AppUtils.dpToPx(context, 2);
        holder.itemView.setPadding(padding, 0, padding, 0);
        // This is set on every bind because holders are recycled and tileWidth and tileHeight may
        // have changed through updateSizes.
        ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
        params.width = tileWidth;
        params.height = tileHeight;
        holder.thumbnail.setLayoutParams(params);

        holder.details.setText(context.getResources().getString(R.string.history_item_details)
                .replace("XX", String.valueOf(item.getPieceCount()))
                .replace("YY", DateUtils.formatElapsedTime(item.getPlaySeconds())));

        // The flag is cleared before the load because a recycled holder may still carry the
        // failure of its previous item. Until the load fails, a tap counts as a new-game request.
        holder.imageMissing = false;
        CatalogItem catalogItem = CatalogItem.fromAssetItem(item, context);
        // The picture comes from the CatalogItem built from the record; with none, an empty string
        // is loaded. Both listener methods return false, so Glide still handles the target as
        // usual, and the listener only records the failure.
        Glide.with(context).load(catalogItem != null ? catalogItem.getDisplayPath(context, false, true) : "").asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                holder.imageMissing = true;
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return false;
            }
        }).centerCrop().into(holder.thumbnail);

        // The handlers are replaced on each bind and capture this bind's item, so a recycled tile
        // reports the item it now shows.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.imageMissing) {
                    listener.onImageNotFound(item);
                } else {
                    listener.onNewGameRequested(item);
                }
            }
        });
        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSaveRequested(item);
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShareRequested(item);
            }
        });
    }

    static class HistoryTileHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final LabelView details;
        final CompositeButton saveButton;
        final CompositeButton shareButton;
        /**
         * This is set by the Glide listener on failure and read when the picture is tapped.
         */
        boolean imageMissing;

        HistoryTileHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imgHistoryThumbnail);
            details = itemView.findViewById(R.id.lblHistoryDetails);
            saveButton = itemView.findViewById(R.id.btnSavePuzzle);
            shareButton = itemView.findViewById(R.id.btnSharePuzzle);
        }
    }
}
