/*
 * Shows a centered purchase dialog with a preview image of one catalog item. It sizes the preview
 * and picks a vertical or horizontal footer from the device type, the orientation and the dialog
 * width. The constructor inflates the layout through SlideDownDialog, registers itself for
 * max-width changes and then sizes the views. bindPuzzles stores the items and starts a Glide load
 * whose listener switches between the loading, error and image states. When SlideDownDialog
 * narrows or restores the window width on a phone, onMaxWidthChanged recomputes the preview size
 * and the footer, and both close paths report to the DismissListener.
 */
package dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import app.catalog.CatalogItem;
import app.config.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import imaging.ImageBlurHelper;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class SinglePuzzlePurchaseDialog extends SlideDownDialog implements SlideDownDialog.MaxWidthListener {
    private CompositeButton closeButton;
    private DismissListener dismissListener;
    private LinearLayout horizontalFooter;
    private LinearLayout verticalFooter;
    private LinearLayout bodyPanel;
    private ImageView previewImage;
    private LinearLayout thumbnailErrorPanel;
    private LinearLayout thumbnailLoadingPanel;
    private RelativeLayout thumbnailHolder;
    private LabelView pleaseWaitLabel;
    private LabelView downloadLabel;
    /**
     * Both items are kept from the last bindPuzzles call; the thumbnail retry click uses the item
     * captured at bind time, not this field.
     */
    private CatalogItem pendingPuzzle;
    private CatalogItem currentPuzzle;

    /**
     * The base constructor receives a layout id, so the content is already inflated when
     * setupViews calls findViewById; the listener is registered before any show() can call
     * applyMaxWidth.
     */
    public SinglePuzzlePurchaseDialog(Context context, DismissListener listener) {
        super(context, R.layout.dialog_single_puzzle_purchase, 250L, true, true, false, true);
        super.setMaxWidthListener(this);
        dismissListener = listener;
        setupViews();
    }

    private void setupViews() {

        // The window width comes from a dimension resource and is read back by both sizing
        // branches; on phones SlideDownDialog.applyMaxWidth may later shrink it.
        final WindowManager.LayoutParams rulesLayoutParams = getWindow().getAttributes();
        rulesLayoutParams.gravity = Gravity.CENTER;
        rulesLayoutParams.width = (int) getContext().getResources().getDimension(R.dimen.single_puzzle_purchase_dialog_width_dp);
        getWindow().setAttributes(rulesLayoutParams);

        previewImage = findViewById(R.id.imgPuzzlePreview);
        closeButton = findViewById(R.id.btnClose);
        thumbnailErrorPanel = findViewById(R.id.thumbnailErrorHolder);
        thumbnailLoadingPanel = findViewById(R.id.thumbnailLoadingHolder);
        bodyPanel = findViewById(R.id.pnlDialogBodyContainer);
        verticalFooter = findViewById(R.id.verticalFooterHolder);
        horizontalFooter = findViewById(R.id.horizontalFooterHolder);
        thumbnailHolder = findViewById(R.id.pnlThumbnailHolder);
        pleaseWaitLabel = findViewById(R.id.txtPleaseWait);
        downloadLabel = findViewById(R.id.txtDownloadInProgress);

        final boolean isTabletDevice = AppUtils.isTabletDevice(getContext());
        final boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        float ar = getContext().getResources().getDimension(R.dimen.puzzle_images_aspect_ratio);
        float previewSize = 0f;
        final float pixelsOf16Dip = AppUtils.dpToPx(getContext(), 16);
        // Tablets and phones in landscape both size the preview to the full dialog width minus
        // 16dp and differ only in the footer; phones in portrait size it from the screen instead.
        if (isTabletDevice) {
            horizontalFooter.setVisibility(View.GONE);
            verticalFooter.setVisibility(View.VISIBLE);
            previewSize = rulesLayoutParams.width - pixelsOf16Dip;
        } else if (!isLandscape) {
            verticalFooter.setVisibility(View.VISIBLE);
            horizontalFooter.setVisibility(View.GONE);
            //preview size from the smaller screen side, capped at half the dialog width
            final int[] screendim = AppUtils.getScreenDimensions(getContext(), true);
            final int maxAllowed = Math.min(screendim[0], screendim[1]);
            float totalMarginsLR = 15 * pixelsOf16Dip;
            // Example at 3x density: 16dp is 48 px, so the margins are 720 px; a 1080 px smaller
            // side leaves 360 px, and an aspect value of 1.5 gives 240 px, which stays unless half
            // the dialog width is smaller.
            previewSize = (maxAllowed - totalMarginsLR) / ar;
            previewSize = Math.min(previewSize, rulesLayoutParams.width * 0.5f);
        } else {
            verticalFooter.setVisibility(View.GONE);
            horizontalFooter.setVisibility(View.VISIBLE);
            previewSize = rulesLayoutParams.width - pixelsOf16Dip;
        }
        // A zero or negative result, for instance when the margins exceed the smaller screen side,
        // leaves the layout's own preview size in place; otherwise the height is the width times
        // the aspect value.
        if (previewSize > 0) {
            ViewGroup.LayoutParams previewLP = previewImage.getLayoutParams();
            previewLP.width = (int) previewSize;
            previewLP.height = (int) (previewSize * ar);
            previewImage.setLayoutParams(previewLP);
        }

        // Closing goes through the overridden dismiss, so the DismissListener is notified.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    /**
     * Cancels any pending Glide request on the preview and blanks the image before showing the
     * loading panel with shimmering labels; either listener callback in loadPreview stops both
     * shimmers.
     */
    private void showLoading() {
        Glide.clear(previewImage);
        previewImage.setImageBitmap(null);
        thumbnailErrorPanel.setVisibility(View.INVISIBLE);
        thumbnailLoadingPanel.setVisibility(View.VISIBLE);
        pleaseWaitLabel.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
        downloadLabel.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
    }

    /**
     * Loads the item's display path as a bitmap at high priority without writing it to Glide's
     * disk cache. Both callbacks return true, so Glide does not set the result on the ImageView
     * itself; onResourceReady sets the bitmap, blurred when unlockMystery() is true. An error
     * shows the error panel, which turns on tap-to-retry in bindPuzzles. An exception thrown while
     * building the request is only logged and leaves the loading panel showing.
     */
    private void loadPreview(final CatalogItem item) {
        try {
            Glide.with(getContext())
                    .load(item.getDisplayPath(getContext(), true, false))
                    .asBitmap()
                    .priority(Priority.HIGH)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            thumbnailLoadingPanel.setVisibility(View.INVISIBLE);
                            thumbnailErrorPanel.setVisibility(View.VISIBLE);
                            pleaseWaitLabel.stopShimmer();
                            downloadLabel.stopShimmer();
                            return true;
                        }
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            thumbnailLoadingPanel.setVisibility(View.INVISIBLE);
                            thumbnailErrorPanel.setVisibility(View.INVISIBLE);
                            pleaseWaitLabel.stopShimmer();
                            downloadLabel.stopShimmer();
                            if (item.unlockMystery()) {
                                previewImage.setImageBitmap(ImageBlurHelper.blur(getContext(), (Bitmap) resource));
                            } else {
                                previewImage.setImageBitmap((Bitmap) resource);
                            }
                            return true;
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .into(previewImage);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Stores both items and starts loading the preview of item at once; a tap on the thumbnail
     * retries only while the error panel is visible, so taps during loading or after success do
     * nothing.
     */
    public void bindPuzzles(CatalogItem pendingPuzzle, final CatalogItem item) {
        this.currentPuzzle = item;
        this.pendingPuzzle = pendingPuzzle;
        thumbnailHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thumbnailErrorPanel.getVisibility() == View.VISIBLE) {
                    showLoading();
                    loadPreview(item);
                }
            }
        });
        showLoading();
        loadPreview(item);
    }

    @Override
    public void onMaxWidthChanged(boolean changed, int orientation) {

        if (previewImage != null &&
                verticalFooter != null &&
                horizontalFooter != null) {
            if (AppUtils.isTabletDevice(getContext())) {
                return;
            }
            float ar = getContext().getResources().getDimension(R.dimen.puzzle_images_aspect_ratio);
            float previewSize = 0f;
            final float pixelsOf16Dip = AppUtils.dpToPx(getContext(), 16);
            final WindowManager.LayoutParams rulesLayoutParams = getWindow().getAttributes();
            if (changed) {
                verticalFooter.setVisibility(View.VISIBLE);
                horizontalFooter.setVisibility(View.GONE);
                previewSize = rulesLayoutParams.width - pixelsOf16Dip;
            } else {
                verticalFooter.setVisibility(View.GONE);
                horizontalFooter.setVisibility(View.VISIBLE);
                //preview size from the smaller screen side, capped at half the dialog width
                final int[] screendim = AppUtils.getScreenDimensions(getContext(), true);
                final int maxAllowed = Math.min(screendim[0], screendim[1]);
                float totalMarginsLR = 15 * pixelsOf16Dip;
                previewSize = (maxAllowed - totalMarginsLR) / ar;
                previewSize = Math.min(previewSize, rulesLayoutParams.width * 0.5f);
            }
            if (previewSize > 0) {
                ViewGroup.LayoutParams previewLP = previewImage.getLayoutParams();
                previewLP.width = (int) previewSize;
                previewLP.height = (int) (previewSize * ar);
                previewImage.setLayoutParams(previewLP);
            }

        }
    }

    @Override
    public void cancel() {
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Implemented by the caller to learn that the dialog has started closing through either close
     * path.
     */
    public interface DismissListener {
        void onDismissed();
    }
}
