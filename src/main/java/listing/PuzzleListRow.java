/*
 * Holds the views of one tile and fills them from a CatalogItem in bind, which can run again on
 * the same tile for another item. The tile is resized on every bind, and the same width and height
 * choose the thumbnail file, so one item can load different images in tiles of different sizes.
 * wideLayout only records the choice made by the last bind.
 */
package listing;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.catalog.CatalogItem;
import app.config.AppUtils;

import tek.games.net.jigsawpuzzle.R;

/**
 * One tile of a section on the home list: a puzzle or a pack with its picture, name, price and
 * saved progress.
 */
public class PuzzleListRow {
    public final View view;
    private final ImageView thumbnail;
    private final TextView name;
    private final View priceHolder;
    private final TextView price;
    private final TextView progress;
    private boolean wideLayout;

    PuzzleListRow(View view) {
        this.view = view;
        thumbnail = view.findViewById(R.id.imgPuzzleThumbnail);
        name = view.findViewById(R.id.txtPuzzleName);
        priceHolder = view.findViewById(R.id.pnlPuzzlePriceHolder);
        price = view.findViewById(R.id.txtPuzzlePrice);
        progress = view.findViewById(R.id.txtPuzzleProgress);
    }

    public boolean isWideLayout() {
        return wideLayout;
    }

    void bind(Context context, CatalogItem item, int width, int height, boolean wide) {
        wideLayout = wide;
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
        view.requestLayout();

        // A name that matches a string resource is shown translated; any other name is shown as
        // written.
        int nameResId = AppUtils.getStringResId(context, item.getName());
        name.setText(nameResId > 0 ? context.getString(nameResId) : item.getName());
        name.setVisibility(item.isNameVisible() ? View.VISIBLE : View.GONE);

        // The price shows only when it is positive, marked visible, and
        // refreshSubscriptionStatus(false) returns false. Its text is set even while hidden.
        boolean priced = item.getPrice() > 0 && item.isPriceVisible() && !item.refreshSubscriptionStatus(false);
        priceHolder.setVisibility(priced ? View.VISIBLE : View.GONE);
        price.setText(String.valueOf(item.getPrice()));

        progress.setVisibility(item.isPaused() ? View.VISIBLE : View.GONE);
        // The percent text is written for every item but shown only for a paused one.
        progress.setText(item.getProgress() + "%");

        String path = item.getDisplayPath(context, false, true);
        if (path.length() > 0) {
            Glide.with(context)
                    .load(AppUtils.getBestThumbnailPathByContainerSize(context, path, width, height))
                    .centerCrop()
                    .into(thumbnail);
        } else {
            // Clearing the image keeps a re-bound tile from showing the previous item's picture.
            thumbnail.setImageDrawable(null);
        }
    }
}
