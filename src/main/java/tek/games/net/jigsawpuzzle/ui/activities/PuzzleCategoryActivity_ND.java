/*
 * Shows one puzzle pack: its thumbnail, title, puzzle count and price, a grid of its puzzles, and
 * buy, download, remove-download, favourite and delete-purchase buttons picked from the pack's
 * subscription, price and collected state. onCreate waits 300 ms, then restoreFromBundle parses
 * the pack from the intent and hands it to showCategory, which binds the header, creates the
 * dialogs and starts a worker thread running buildSectionList; results return through uiHandler to
 * populateList. puzzlePack is the pack on screen for every handler and analytics call, and
 * launchingActivity, once set, stops late thumbnail work. Grid taps reach onPuzzleSelected, which
 * opens play or a single-puzzle purchase viewer.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import ads.AdManager;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import app.catalog.PuzzleSection;

import app.config.AppUtils;
import app.config.ScreenLayout;
import app.config.SettingManager;


import dialogs.ConfirmationDialog;
import dialogs.DialogHost;
import dialogs.SinglePuzzlePurchaseDialog;
import dialogs.PuzzleDownloadDialog;
import dialogs.PurchaseDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import imaging.ImageBlurHelper;
import puzzlelist.PuzzleAdapter;
import puzzlelist.PuzzleListListener;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * As PuzzleListListener it receives taps from the main grid adapter. As PendingRewardListener it
 * is registered with AdManager in restoreFromBundle, so rewards from ads arrive through
 * onPendingReward.
 */
public class PuzzleCategoryActivity_ND extends CustomAppThemedActivityBase implements PuzzleListListener, AdManager.PendingRewardListener {

    //region Fields and UI Elements
    private PuzzleDownloadDialog downloadDialog;
    private ImageView thumbnailImage;
    private ImageView buyNowIcon;
    /**
     * Package-private so that SectionsReadyRunnable can expand the app bar after a rebuild. It is
     * filled lazily by showCategory.
     */
    AppBarLayout appBarLayout;
    private LinearLayout headerTopSpacer;
    private LinearLayout headerContainer;
    private LinearLayout contentContainer;
    private RelativeLayout headerHolder;
    private LinearLayout categoryTitleContainer;
    private LinearLayout titlePortraitHolder;
    private LinearLayout titleLandscapeHolder;
    private LabelView titleLabel3;
    private LabelView itemsCountLabel;
    private LabelView titleLabel2;
    private LabelView itemsCountLabel2;
    private LinearLayout priceHolder;
    private ImageView priceUnitIcon;
    private AppCompatTextView priceTag;
    private LinearLayout priceHolder1;
    private LabelView priceTag1;
    private CompositeButton removeFavouriteButton;
    private CompositeButton addFavouriteButton;
    private CompositeButton removeDownloadButton;
    private CompositeButton downloadAllButton;
    private RelativeLayout buyNowButton;
    private LinearLayout footerContainer;
    private CompositeButton removePurchasedButton;
    private LinearLayout contentHolder;
    /**
     * Package-private so that SectionsReadyRunnable can scroll the grid back to the top after a
     * rebuild.
     */
    RecyclerView puzzleCategoryList;
    private PuzzleAdapter categoryAdapter;
    /**
     * The pack currently on screen. showCategory sets it, and every button handler, dialog
     * listener and trackEvent call reads it. Opening a follow-on pack or completing a purchase
     * replaces it.
     */
    private CatalogItem puzzlePack;
    private NextPuzzleToPlayView nextPuzzleToPlayView;
    private SpeechBubbleView speechBubble2;
    private SinglePuzzlePurchaseDialog imageViewer;
    /**
     * Built with no Looper argument, so it is bound to the thread that constructs the activity.
     * The worker thread posts results through it, and delayed UI steps such as activity launches
     * use it as well.
     */
    final Handler uiHandler = new Handler();

    /**
     * Comes from the "parentSectionUUID" extra. When it is empty, buildSectionList adds no
     * follow-on section and play launches carry no return-to-caller extras.
     */
    private String parentSectionUuid = "";
    /**
     * Comes from the "paletteColor" extra. The value 0 means no tint, and applyBackgroundGradient
     * then leaves the content background alone.
     */
    private int paletteColor = 0;
    private GridLayoutManager gridLayoutManager;
    private PurchaseDialog purchaseDialog;
    /**
     * Stays null until the callback given to DialogHost.show in setupDialogs assigns it. Until
     * then playPuzzlePack does nothing.
     */
    private DialogHost playLauncher;
    /**
     * Set to true just before this screen starts another activity or goes back. The thumbnail
     * callbacks check it so that they stop touching views once the screen is being left.
     */
    private boolean launchingActivity = false;
    /**
     * Event name for most analytics calls. restoreFromBundle switches it to
     * "puzzle_highlights_view" for packs whose uuid starts with "highlights_".
     */
    private String screenName2 = "puzzle_category_view";
    /**
     * Limits the buy-now speech bubble to at most one attempt for each activity instance.
     */
    private int speechBubbleShownCount = 0;

    /**
     * Kept in fields so that their own response listeners can dismiss them.
     */
    ConfirmationDialog deletePurchaseDialog = null;
    ConfirmationDialog downloadConfirmDialog = null;
    ConfirmationDialog removeDownloadDialog = null;
    //endregion

    //region Callback Interface
    interface CategoryLoadListener {
        /**
         * Called when buildSectionList gets a null item. It runs on the caller's thread, which is
         * a worker thread here.
         */
        void onNoSections();

        /**
         * items holds the sorted sub-items of the pack. pendingSection is the follow-on section,
         * or null when there is none. Like onNoSections, it is called on the caller's thread.
         */
        void onSectionsLoaded(List items, PuzzleSection pendingSection);
    }
    //endregion

    //region Section Building
    final void buildSectionList(CatalogItem item, CategoryLoadListener loadListener) {
        // Runs on whichever thread calls it; CategoryLoadRunnable calls it on a worker thread. It
        // resets and sorts the pack's sub-items, builds an optional follow-on section from the
        // parent section, and calls exactly one method of loadListener. A null listener means the
        // work is done but nothing is reported.
        if (item != null) {
            // Defaults to true. When the setting is off, the marked flags keep whatever value they
            // already had, and the list stays in catalog order.
            boolean sortCompletedLast = SettingManager.getInstance(this).getBoolean("sortItemsByCompletedLast", true);
            List itemList = new ArrayList();
            for (int i = 0; i < item.getSubItems().size(); i++) {
                CatalogItem subItem = (CatalogItem) item.getSubItems().get(i);
                // Each sub-item's available flag is cleared as it is listed, and sub-items that
                // have an entitlement are marked for sorting.
                subItem.setAvailable(false);
                if (sortCompletedLast) {
                    if (subItem.getEntitlement(true) != null) {
                        subItem.setMarked(true);
                    } else {
                        subItem.setMarked(false);
                    }
                }
                // In highlights packs, a sub-item whose uuid is a purchased folder in the database
                // is flagged as pending ownership. Items already flagged are skipped, and nothing
                // happens if the database is not initialized.
                if (item.getUuid().startsWith("highlights_") && !subItem.isPendingOwnership()) {
                    if (PuzzleListDatabase.isInitialized() && PuzzleListDatabase.peekInstance().isPurchasedFolder(subItem.getUuid())) {
                        subItem.markPendingOwnership();
                    }
                }
                itemList.add(subItem);
            }
            if (sortCompletedLast) {
                // Marked items go last, promoted items first
                Collections.sort(itemList, new Comparator() {

                    public int compareItems(CatalogItem o1, CatalogItem o2) {
                        if (o1.isMarked() && o2.isMarked()) {
                            return 0;
                        }
                        if (o1.isMarked()) {
                            return 1;
                        }
                        if (o2.isMarked()) {
                            return -1;
                        }
                        if (o1.isShowPromotion() && !o2.isShowPromotion()) {
                            return -1;
                        }
                        if (o2.isShowPromotion() && !o1.isShowPromotion()) {
                            return 1;
                        }
                        return 0;
                    }

                    @Override
                    public int compare(Object obj, Object obj2) {
                        return compareItems((CatalogItem) obj, (CatalogItem) obj2);
                    }
                });
            }
            // Builds a section from the parent section's items that come after the current pack.
            // The uuid match ignores case. Example: the parent holds [P1, P2, P3, P4] and the pack
            // is P2, which gives [P3, P4]. If the pack is last, or is missing from the parent, the
            // list is empty and no section is made.
            PuzzleSection pendingSection = null;
            String sectionUuid = this.parentSectionUuid;
            if (sectionUuid != null && sectionUuid.length() > 0 && PuzzleListDatabase.isInitialized()) {
                PuzzleSection parentSection = PuzzleListDatabase.peekInstance().findSection(this.parentSectionUuid);
                if (parentSection != null) {
                    boolean startAdding = false;
                    List followOnItems = new ArrayList();
                    for (CatalogItem catalogItem : (List<CatalogItem>) parentSection.getItems()) {
                        if (startAdding) {
                            followOnItems.add(catalogItem);
                        }
                        if (catalogItem.getUuid().equalsIgnoreCase(item.getUuid())) {
                            startAdding = true;
                        }
                    }
                    if (followOnItems.size() > 0) {
                        // The title and icon are passed as resource names, and the display mode is
                        // copied from the parent section.
                        pendingSection = PuzzleSection.create("FollowOnSection", "follow_on_puzzle_packs_str", "ic_assistant_white_48dp", parentSection.getDisplayMode(), followOnItems);
                    }
                }
            }
            if (loadListener != null) {
                loadListener.onSectionsLoaded(itemList, pendingSection);
            }
        } else if (loadListener != null) {
            loadListener.onNoSections();
        }
    }
    //endregion

    //region List Population
    final void populateList(List items, PuzzleSection pendingSection, boolean isRebuild) {
        // Runs on the UI thread, called from SectionsReadyRunnable. It does nothing when an
        // adapter already exists and this is not a rebuild. Otherwise it builds a new grid layout
        // manager and a new adapter for items, and adds the follow-on section when one is given.
        if (this.categoryAdapter == null || isRebuild) {

            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] displaySize = AppUtils.getScreenSize(this);
            int[] contentSize = {contentHolder.getWidth(), contentHolder.getHeight()};
            int availableWidth = landscape ? displaySize[0] : displaySize[1];

            // The holder reports a width of 0 before its first layout pass. In that case the
            // screen dimension chosen by orientation is used instead.
            int contentWidth = contentSize[0] != 0 ? contentSize[0] : availableWidth;
            int layoutParams[] = computeGridSpans(this, contentWidth, items.size());

            // addItemDecoration appends another decoration on each call. Adding it only on the
            // first build keeps the 7 dp bottom gap from growing with every rebuild.
            if (!isRebuild) {
                final int itemSpacing = AppUtils.dpToPx(this, 7);
                this.puzzleCategoryList.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View children, RecyclerView recyclerView, RecyclerView.State state) {
                        outRect.bottom = itemSpacing;
                    }
                });
            }

            int spanCount = layoutParams[0];
            int itemWidth = layoutParams[1];
            int itemHeight = layoutParams[2];

            this.gridLayoutManager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);

            // Rows whose adapter view type is 1 take all spans, and every other row takes one
            // cell. The lookup reads the fields when it runs, so it follows the adapter and span
            // count in place at that moment.
            this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    if (PuzzleCategoryActivity_ND.this.categoryAdapter != null) {
                        return PuzzleCategoryActivity_ND.this.categoryAdapter.getItemViewType(position) == 1 ?
                                PuzzleCategoryActivity_ND.this.gridLayoutManager.getSpanCount() : 1;
                    }
                    return 1;
                }
            });

            this.puzzleCategoryList.setLayoutManager(this.gridLayoutManager);
            this.puzzleCategoryList.setHasFixedSize(true);

            // The grid reports its clicks to this activity through onPuzzleSelected.
            this.categoryAdapter = new PuzzleAdapter(items, "", itemWidth, itemHeight, false, this, this);
            if (pendingSection != null) {

                // Taps in the follow-on section open the tapped pack in this same activity rather
                // than playing a puzzle. The section-selected and delete callbacks do nothing.
                this.categoryAdapter.addSection(pendingSection, new PuzzleListListener() {
                    @Override
                    public void onSectionSelected(PuzzleSection loadedSection) {

                    }

                    @Override
                    public void onDeleteRequested(CatalogItem item) {

                    }

                    @Override
                    public void onPuzzleSelected(final CatalogItem item, String type) {
                        if (PuzzleCategoryActivity_ND.this.uiHandler != null) {

                            PuzzleCategoryActivity_ND.this.playSound(50L, "button_click");
                            // The loading overlay is shown first, and the switch is delayed 300
                            // ms, so the button sound plays while the old grid is still on screen.
                            PuzzleCategoryActivity_ND.this.setBodyVisibilityShowLoading(View.INVISIBLE);

                            PuzzleCategoryActivity_ND.this.uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Passing animated=true makes loadCategoryItems rebuild the
                                    // grid for the new pack. reuseExisting=false reloads the
                                    // thumbnail. parentSectionUuid is kept, so the next follow-on
                                    // section is computed from the new pack's position.
                                    PuzzleCategoryActivity_ND.this.showCategory(item, true, false);
                                    PuzzleCategoryActivity_ND.this.trackEvent(PuzzleCategoryActivity_ND.this.screenName2, "follow_category");
                                    PuzzleCategoryActivity_ND.this.trackEvent("puzzle_category_follow", "open_category");
                                }
                            }, 300L);
                        }
                    }
                });
            }

            this.puzzleCategoryList.setAdapter(this.categoryAdapter);
        }
    }

    /**
     * Returns {columns, itemWidth, itemHeight} in pixels. Starting columns are: landscape tablet 4
     * with up to 8 items and 5 above; portrait tablet 3 with up to 12 items and 4 above; landscape
     * phone 4; portrait phone 2. Example at density 1 with a 6 px padding resource, a portrait
     * phone, a 400 px container and 20 items: padding = (6 − 2) × 2 = 8, available = 390, width =
     * round((390 − 16) / 2) = 187, which is at least 130, so the result is 2 columns.
     */
    private int[] computeGridSpans(Context context, int containerWidth, int itemCount) {
        int orientation = context.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isTablet = AppUtils.isTabletDevice(context);

        int[] result = new int[3];
        float aspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        int paddingOffset = AppUtils.dpToPx(context, 2) * -1;
        // Twice the item padding resource after subtracting 2 dp, giving the horizontal space that
        // each column loses.
        int padding = (int)((context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) + paddingOffset) * 2.0f);
        int minItemWidth = AppUtils.dpToPx(context, isTablet ? 140 : 130);

        int rightOverflow = AppUtils.dpToPx(context, 10);
        // 10 dp are held back from the container width before the columns are divided up.
        int availableWidth = containerWidth - rightOverflow;

        int phoneColumns = 4;
        if (itemCount <= 8) {
            phoneColumns = 4;
        } else {
            phoneColumns = 5;
        }

        int tabletColumns = 3;
        if (itemCount <= 12) {
            tabletColumns = 3;
        } else {
            tabletColumns = 4;
        }

        int portraitTabletColumns = isTablet ? tabletColumns : 2;
        int requestedColumns;

        if (isLandscape) {
            requestedColumns = isTablet ? phoneColumns : 4;
        } else {
            requestedColumns = portraitTabletColumns;
        }

        int minimumColumns = isLandscape ? (isTablet ? 5 : 4) : (isTablet ? 3 : 2);

        // With fewer items than columns, the count becomes max(itemCount, minimum). Example: a
        // landscape tablet with 3 items asks for 4 columns, 4 > 3, so the result is max(3, 5) = 5.
        // With 0 items the count becomes the minimum.
        if (requestedColumns > itemCount) {
            requestedColumns = Math.max(itemCount, minimumColumns);
        }

        int itemWidth = Math.round((float) (availableWidth - (requestedColumns * padding)) / requestedColumns);
        // Drops one column at a time while cells are narrower than 130 dp on a phone or 140 dp on
        // a tablet. It stops at 2 columns even if cells are still too narrow.
        while (itemWidth < minItemWidth && requestedColumns > 2) {
            requestedColumns--;
            itemWidth = Math.round((float) (availableWidth - (requestedColumns * padding)) / requestedColumns);
        }

        // The height comes from the aspect-ratio dimension resource. Example: width 187 with a
        // factor of 1.5 gives round(280.5) = 281.
        int itemHeight = Math.round(itemWidth * aspectRatio);

        result[0] = requestedColumns;
        result[1] = itemWidth;
        result[2] = itemHeight;

        return result;
    }
    //endregion

    //region Category Loading
    private void loadCategoryItems(CatalogItem item, boolean rebuild) {
        // rebuild carries showCategory's animated flag. On the first open it is false, but the
        // build still runs because there is no adapter yet. When the grid already exists and no
        // rebuild is asked for, only the loading overlay is hidden.
        if (this.categoryAdapter == null || rebuild) {
            // Each call starts a new thread. The result comes back through CategoryLoadCallback on
            // uiHandler.
            Thread thread = new Thread(new CategoryLoadRunnable(this, item, rebuild));
            thread.start();
        } else {
            setBodyVisibilityHideLoading(View.VISIBLE);
        }
    }
    //endregion

    //region Dialog Setup
    private void setupDialogs() {
        // Each dialog is created only while its field is null. The field is filled by the callback
        // lambda passed to show(...), so later showCategory calls reuse the same instance.
        if (this.playLauncher == null) {
            DialogHost.show(this,
                    new DialogHost.ResultListener() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onResult(Intent intent) {
                            AppUtils.logInfo("PuzzleCategoryActivity_ND", "onConfigurationSelected");
                            // When this screen was opened from a section and the setting allows it
                            // (default true), the play intent carries the caller name, pack uuid
                            // and section uuid so that play can return here.
                            if (!PuzzleCategoryActivity_ND.this.parentSectionUuid.isEmpty()) {
                                if (SettingManager.getInstance(PuzzleCategoryActivity_ND.this).getBoolean("allowReturnToCallerActivity", true)) {
                                    intent.putExtra("callerActivity", "PuzzleCategoryActivity_ND");
                                    intent.putExtra("parentPackUUID", PuzzleCategoryActivity_ND.this.puzzlePack.getUuid());
                                    intent.putExtra("parentSectionUUID", PuzzleCategoryActivity_ND.this.parentSectionUuid);
                                }
                            }
                            // Intents flagged showInterstitial go through
                            // TransientInterstitialActivity after 150 ms. All others go straight
                            // to the play activity class after 300 ms. launchingActivity is set
                            // before the delay, so thumbnail callbacks stop changing views.
                            boolean showInterstitial = intent.getBooleanExtra("showInterstitial", false);
                            if (showInterstitial) {
                                intent.setClass(PuzzleCategoryActivity_ND.this, TransientInterstitialActivity.class);
                                PuzzleCategoryActivity_ND.this.launchingActivity = true;
                                PuzzleCategoryActivity_ND.this.startActivityDelayed(intent, 150L);
                                return;
                            }
                            intent.setClass(PuzzleCategoryActivity_ND.this, AppUtils.getPlayActivityClass(PuzzleCategoryActivity_ND.this));
                            PuzzleCategoryActivity_ND.this.launchingActivity = true;
                            PuzzleCategoryActivity_ND.this.startActivityDelayed(intent, 300L);
                        }
                    },

                    (DialogHost dialog) ->
                    {
                        PuzzleCategoryActivity_ND.this.playLauncher = dialog;
                    });
        }
        if (this.downloadDialog == null) {
            PuzzleDownloadDialog.show(this,
                    new PuzzleDownloadDialog.DownloadListener() {

                        @Override
                        public void onDownloaded(CatalogItem catalogItem) {
                            try {
                                // Handles only a pack that is present and for which
                                // isPurchased(true) is false. It stores an item rebuilt from the
                                // pack's JSON in the downloaded list, then swaps the download
                                // button for remove-download with a fade.
                                if (PuzzleCategoryActivity_ND.this.puzzlePack != null && !PuzzleCategoryActivity_ND.this.puzzlePack.isPurchased(true)) {
                                    CatalogItem downloadedItem = CatalogItem.fromJson(PuzzleCategoryActivity_ND.this.puzzlePack.toJson(false));
                                    PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND.this).addToDownloaded(downloadedItem);
                                    PuzzleCategoryActivity_ND.this.playSound(50L, "puzzle_package_downloaded");
                                    PuzzleCategoryActivity_ND.this.swapButtons(PuzzleCategoryActivity_ND.this.downloadAllButton, PuzzleCategoryActivity_ND.this.removeDownloadButton, true);
                                    return;
                                }
                                // This is reached when there is no pack or the pack already counts
                                // as purchased. The dialog is dismissed when a pack exists, and
                                // the error toast is shown either way.
                                if (PuzzleCategoryActivity_ND.this.puzzlePack != null) {
                                    PuzzleCategoryActivity_ND.this.downloadDialog.dismiss();
                                }
                                String errorMessage = "Unexpected error, we were unable to finalise your download! Please try again or alternatively contact support for help.";
                                AppUtils.logDebug("PuzzleCategoryActivity_ND",  errorMessage);
                                PuzzleCategoryActivity_ND.this.showToastMessage(errorMessage);
                            } catch (Exception e) {
                                AppUtils.logException(e);
                                // A failure while storing has the same outcome: the error is
                                // logged, the dialog is dismissed when a pack exists, and a toast
                                // is shown.
                                if (PuzzleCategoryActivity_ND.this.puzzlePack != null) {
                                    PuzzleCategoryActivity_ND.this.downloadDialog.dismiss();
                                }
                                String errorMessage = "Unexpected error, we were unable to complete your download! Please try again or alternatively contact support for help.";
                                AppUtils.logDebug("PuzzleCategoryActivity_ND", errorMessage);
                                PuzzleCategoryActivity_ND.this.showToastMessage(errorMessage);
                            }
                        }

                        @Override
                        public void onCancelled() {
                        }

                    },

                    (PuzzleDownloadDialog dialog) -> {
                        PuzzleCategoryActivity_ND.this.downloadDialog = dialog;
                    });
        }

        if (this.purchaseDialog == null) {
            PurchaseDialog.show(
                    this,
                    new PurchaseDialog.PurchaseDialogListener() {

                        @Override
                        public void onPurchase(CatalogItem catalogItem, int price) {
                            try {
                                // Only an unsubscribed pack with a price above 0 is bought. Its
                                // price is set to 0 before serializing, so the stored purchased
                                // item records a price of 0. The coins spent are the price given
                                // by the dialog, not the pack's own price.
                                if (PuzzleCategoryActivity_ND.this.puzzlePack != null && !PuzzleCategoryActivity_ND.this.puzzlePack.refreshSubscriptionStatus(true) && PuzzleCategoryActivity_ND.this.puzzlePack.getPrice() > 0) {
                                    PuzzleCategoryActivity_ND.this.puzzlePack.setPrice(0);
                                    CatalogItem purchasedItem = CatalogItem.fromJson(PuzzleCategoryActivity_ND.this.puzzlePack.toJson(false));
                                    PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND.this).addToPurchased(purchasedItem);
                                    PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND.this).spendCoins(price);
                                    PuzzleCategoryActivity_ND.this.refreshResourceLabelsOnUi(true);
                                    // The coin burst size grows with price: 25 by default, 45
                                    // above 100 and 60 above 1000. Example: a price of 500 gives
                                    // 45 coins and a price of 1200 gives 60.
                                    int num = 25;
                                    if (price > 1000) {
                                        num = 60;
                                    } else if (price > 100) {
                                        num = 45;
                                    }
                                    PuzzleCategoryActivity_ND.this.createCoinBurst(PuzzleCategoryActivity_ND.this.bodyContainer, num, 700L, true);
                                    PuzzleCategoryActivity_ND.this.playSound(50L, "puzzle_package_purchased");
                                    // reuseExisting=true keeps the current thumbnail, and
                                    // animated=true rebuilds the grid for the purchased item.
                                    PuzzleCategoryActivity_ND.this.showCategory(purchasedItem, true, true);
                                    // showButton only acts on views that are not VISIBLE. Hiding
                                    // each view first makes sure the fade-in below runs even when
                                    // showCategory has already made the button visible.
                                    PuzzleCategoryActivity_ND.this.hideView(PuzzleCategoryActivity_ND.this.buyNowButton, false);
                                    PuzzleCategoryActivity_ND.this.hideView(PuzzleCategoryActivity_ND.this.footerContainer, false);
                                    PuzzleCategoryActivity_ND.this.hideView(PuzzleCategoryActivity_ND.this.downloadAllButton, false);
                                    PuzzleCategoryActivity_ND.this.showButton(PuzzleCategoryActivity_ND.this.downloadAllButton, true);
                                    // Exactly one favourite button is faded in, chosen by the
                                    // purchased item's collected state.
                                    if (purchasedItem.isCollected(true)) {
                                        PuzzleCategoryActivity_ND.this.hideView(PuzzleCategoryActivity_ND.this.removeFavouriteButton, false);
                                        PuzzleCategoryActivity_ND.this.showButton(PuzzleCategoryActivity_ND.this.removeFavouriteButton, true);
                                    } else {
                                        PuzzleCategoryActivity_ND.this.hideView(PuzzleCategoryActivity_ND.this.addFavouriteButton, false);
                                        PuzzleCategoryActivity_ND.this.showButton(PuzzleCategoryActivity_ND.this.addFavouriteButton, true);
                                    }
                                    PuzzleCategoryActivity_ND.this.purchaseDialog.dismissWithOptionalAnimation(false);
                                    PuzzleCategoryActivity_ND.this.showToastFromResourceFor(R.string.thanks_for_purchase_tap_to_play, 3500L);
                                    PuzzleCategoryActivity_ND.this.trackEvent(PuzzleCategoryActivity_ND.this.screenName2, "purchase_confirmed");
                                    return;
                                }
                                String errorMessage = "Unexpected error, we were unable to finalise your purchase! Please try again or alternatively contact support for help.";
                                AppUtils.logDebug("PuzzleCategoryActivity_ND",  errorMessage);
                                PuzzleCategoryActivity_ND.this.showToastMessage(errorMessage);
                            } catch (Exception e) {
                                AppUtils.logException(e);
                                String errorMessage = "Unexpected error, we were unable to complete your purchase! Please try again or alternatively contact support for help.";
                                AppUtils.logDebug("PuzzleCategoryActivity_ND", errorMessage);
                                PuzzleCategoryActivity_ND.this.showToastMessage(errorMessage);
                            }
                        }

                        @Override
                        public void onPlayOthers(ArrayList arrayList) {
                            if (PuzzleCategoryActivity_ND.this.purchaseDialog != null) {
                                if (arrayList != null && arrayList.size() > 0 && PuzzleCategoryActivity_ND.this.nextPuzzleToPlayView != null) {
                                    PuzzleCategoryActivity_ND.this.nextPuzzleToPlayView.setOnTouchListener(null);
                                    PuzzleCategoryActivity_ND.this.nextPuzzleToPlayView.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            // Action 0 is MotionEvent.ACTION_DOWN. Any other
                                            // action, or a bar that has already been released,
                                            // passes the event on.
                                            if (event.getAction() != 0 || PuzzleCategoryActivity_ND.this.nextPuzzleToPlayView == null) {
                                                return false;
                                            }
                                            PuzzleCategoryActivity_ND.this.nextPuzzleToPlayView.hideBar(true);
                                            return true;
                                        }
                                    });
                                    PuzzleCategoryActivity_ND.this.nextPuzzleToPlayView.setTitle(R.string.play_and_eran);
                                    PuzzleCategoryActivity_ND.this.nextPuzzleToPlayView.showNextPuzzles(0L, arrayList, true, 300L, false, true);
                                }
                                PuzzleCategoryActivity_ND.this.purchaseDialog.dismiss();
                            }
                            PuzzleCategoryActivity_ND.this.trackEvent(PuzzleCategoryActivity_ND.this.screenName2, "play_others");
                        }

                        @Override
                        public void onPurchaseRefused() {
                            if (PuzzleCategoryActivity_ND.this.purchaseDialog != null) {
                                PuzzleCategoryActivity_ND.this.purchaseDialog.dismiss();
                            }
                            PuzzleCategoryActivity_ND.this.trackEvent(PuzzleCategoryActivity_ND.this.screenName2, "purchase_refused");
                        }

                        @Override
                        public void onBuyCoins() {
                            if (PuzzleCategoryActivity_ND.this.purchaseDialog != null) {
                                // The coin purchase screen is opened before the dialog is
                                // dismissed. Nothing happens if the dialog was never assigned, but
                                // the event is still tracked.
                                PuzzleCategoryActivity_ND.this.openInAppPurchase(false);
                                PuzzleCategoryActivity_ND.this.purchaseDialog.dismiss();
                            }
                            PuzzleCategoryActivity_ND.this.trackEvent(PuzzleCategoryActivity_ND.this.screenName2, "purchase_coins");
                        }

                        @Override
                        public void onClosed() {
                        }
                    },

                    (PurchaseDialog purchaseDialog) ->
                    {
                        PuzzleCategoryActivity_ND.this.purchaseDialog = purchaseDialog;
                    });
        }
    }
    //endregion

    //region Section / Category Display
    private void showCategory(final CatalogItem catalogItem, final boolean animated, final boolean reuseExisting) {
        // Binds the screen to catalogItem. It looks each view up once and caches it, resets every
        // optional view to GONE, and then shows those that fit the pack's state. It ends by
        // creating the dialogs and loading the grid. Every call replaces puzzlePack and the button
        // click listeners.
        if (this.appBarLayout == null) {
            this.appBarLayout = findViewById(R.id.pnlCategoryAppBarLayout);
        }
        if (this.thumbnailImage == null) {
            this.thumbnailImage = findViewById(R.id.imgCategoryThumbnail);
        }
        if (this.buyNowIcon == null) {
            this.buyNowIcon = findViewById(R.id.imgBuyNowIcon);
        }
        if (this.headerTopSpacer == null) {
            this.headerTopSpacer = findViewById(R.id.pnlHeaderTopSpacer);
        }
        if (this.headerContainer == null) {
            this.headerContainer = findViewById(R.id.pnlHeaderContainer);
        }
        if (this.contentContainer == null) {
            this.contentContainer = findViewById(R.id.pnlContentContainer);
        }
        if (this.headerHolder == null) {
            this.headerHolder = findViewById(R.id.pnlHeaderHolder);
        }
        if (this.categoryTitleContainer == null) {
            this.categoryTitleContainer = findViewById(R.id.pnlCategoryTitle);
        }
        if (this.titleLabel3 == null) {
            this.titleLabel3 = findViewById(R.id.txtCategoryTitle);
        }
        if (this.titleLabel2 == null) {
            this.titleLabel2 = findViewById(R.id.txtCategoryTitle2);
        }
        if (this.priceHolder == null) {
            this.priceHolder = findViewById(R.id.pnlCategoryPriceHolder);
        }
        if (this.priceUnitIcon == null) {
            this.priceUnitIcon = findViewById(R.id.imgCategoryPriceUnit);
        }
        if (this.priceTag == null) {
            this.priceTag = findViewById(R.id.txtCategoryPriceTag);
        }
        if (this.priceHolder1 == null) {
            this.priceHolder1 = findViewById(R.id.pnlCategoryPriceHolder1);
        }
        if (this.priceTag1 == null) {
            this.priceTag1 = findViewById(R.id.txtCategoryPriceTag1);
        }
        if (this.itemsCountLabel == null) {
            this.itemsCountLabel = findViewById(R.id.txtCategoryItemsCount);
        }
        if (this.itemsCountLabel2 == null) {
            this.itemsCountLabel2 = findViewById(R.id.txtCategoryItemsCount2);
        }
        if (this.removeFavouriteButton == null) {
            this.removeFavouriteButton = findViewById(R.id.btnRemoveFromFavourite);
        }
        if (this.addFavouriteButton == null) {
            this.addFavouriteButton = findViewById(R.id.btnAddToFavourite);
        }
        if (this.removeDownloadButton == null) {
            this.removeDownloadButton = findViewById(R.id.btnRemoveFromDownload);
        }
        if (this.downloadAllButton == null) {
            this.downloadAllButton = findViewById(R.id.btnDownloadAll);
        }
        if (this.buyNowButton == null) {
            this.buyNowButton = findViewById(R.id.btnBuyNow);
        }
        if (this.footerContainer == null) {
            this.footerContainer = findViewById(R.id.footerContainer);
        }
        if (this.removePurchasedButton == null) {
            this.removePurchasedButton = findViewById(R.id.btnRemovePurchasedItem);
        }
        if (this.contentHolder == null) {
            this.contentHolder = findViewById(R.id.pnlContentHolder);
        }
        if (this.puzzleCategoryList == null) {
            this.puzzleCategoryList = findViewById(R.id.puzzleCategory);
        }
        if (this.nextPuzzleToPlayView == null) {
            this.nextPuzzleToPlayView = findViewById(R.id.nextPuzzleToPlayView);
        }
        if (this.speechBubble2 == null) {
            this.speechBubble2 = findViewById(R.id.speechBubbleView);
        }
        if (this.titlePortraitHolder == null) {
            this.titlePortraitHolder = findViewById(R.id.pnlCategoryTitlePortHolder);
        }
        if (this.titleLandscapeHolder == null) {
            this.titleLandscapeHolder = findViewById(R.id.pnlCategoryTitleLandHolder);
        }

        this.puzzlePack = catalogItem;
        // reuseExisting=true keeps the thumbnail already shown; after a purchase this avoids
        // reloading the same image.
        if (!reuseExisting) {
            loadThumbnail(catalogItem);
        }

        // Every optional view starts GONE, so a second call for another pack never shows buttons
        // left over from the earlier pack.
        this.priceHolder.setVisibility(View.GONE);
        this.priceHolder1.setVisibility(View.GONE);
        this.removeFavouriteButton.setVisibility(View.GONE);
        this.removeDownloadButton.setVisibility(View.GONE);
        this.addFavouriteButton.setVisibility(View.GONE);
        this.downloadAllButton.setVisibility(View.GONE);
        this.buyNowButton.setVisibility(View.GONE);
        this.footerContainer.setVisibility(View.GONE);
        this.removePurchasedButton.setVisibility(View.GONE);
        this.nextPuzzleToPlayView.setVisibility(View.GONE);
        this.titlePortraitHolder.setVisibility(View.GONE);
        this.titleLandscapeHolder.setVisibility(View.GONE);

        ScreenLayout screenLayout = ScreenLayout.detectLayout(this);
        // Only a phone in landscape uses the landscape title block. Tablets in either orientation
        // and phones in portrait use the portrait block.
        if (screenLayout == ScreenLayout.PHONE_LANDSCAPE) {
            this.titleLandscapeHolder.setVisibility(View.VISIBLE);
        } else {
            this.titlePortraitHolder.setVisibility(View.VISIBLE);
        }

        applyLayoutDimensions();

        final int scrollThreshold = AppUtils.dpToPx(this, 20);
        // Once the app bar has scrolled more than 20 dp, the base title bar is hidden, and it is
        // shown again near the top.
        this.appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener(){

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (Math.abs(verticalOffset) > scrollThreshold) {
                    PuzzleCategoryActivity_ND.super.hideTitleBar();
                } else {
                    PuzzleCategoryActivity_ND.super.showTitleBar();
                }
            }
        });

        // Clearing before setting makes each call replace the earlier listener, so one click
        // triggers one action.
        this.removeFavouriteButton.setOnClickListener(null);
        this.removeFavouriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PuzzleCategoryActivity_ND.this.playSound(50L, "button_click");
                PuzzleCategoryActivity_ND.this.removeFavourite();
            }
        });

        this.addFavouriteButton.setOnClickListener(null);
        this.addFavouriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PuzzleCategoryActivity_ND.this.playSound(50L, "button_click");
                PuzzleCategoryActivity_ND.this.addToFavourite();
            }
        });

        this.removeDownloadButton.setOnClickListener(null);
        this.removeDownloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PuzzleCategoryActivity_ND.this.playSound(50L, "button_click");
                PuzzleCategoryActivity_ND.this.confirmRemoveDownloads();
            }
        });

        this.downloadAllButton.setOnClickListener(null);
        this.downloadAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PuzzleCategoryActivity_ND.this.playSound(50L, "button_click");
                PuzzleCategoryActivity_ND.this.confirmDownload();
            }
        });

        this.buyNowButton.setOnClickListener(null);
        this.buyNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PuzzleCategoryActivity_ND.this.playSound(50L, "button_click");
                PuzzleCategoryActivity_ND.this.promptPurchase();
            }
        });

        this.removePurchasedButton.setOnClickListener(null);
        this.removePurchasedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PuzzleCategoryActivity_ND.this.playSound(50L, "button_click");
                PuzzleCategoryActivity_ND.this.confirmDeletePurchase();
            }
        });

        // The title block hides when the name is empty or marked invisible. A name that matches a
        // string resource shows the localized text; otherwise the raw name is shown.
        if (catalogItem.getName().length() <= 0 || !catalogItem.isNameVisible()) {
            this.categoryTitleContainer.setVisibility(View.GONE);
        } else {
            this.categoryTitleContainer.setVisibility(View.VISIBLE);
            this.titleLabel3.setVisibility(View.VISIBLE);
            this.titleLabel2.setVisibility(View.VISIBLE);

            int resId = AppUtils.getStringResId(this, catalogItem.getName());
            if (resId > 0) {
                this.titleLabel3.setText(resId);
                this.titleLabel2.setText(resId);
            } else {
                this.titleLabel3.setText(catalogItem.getName());
                this.titleLabel2.setText(catalogItem.getName());
            }
        }
        if (catalogItem.getSubItems().size() > 0) {
            this.itemsCountLabel.setVisibility(View.VISIBLE);
            this.itemsCountLabel2.setVisibility(View.VISIBLE);

            // Replaces the "XX" token in the localized string with the count. Example: a pack of
            // 24 puzzles turns "XX" into "24".
            String text = getResources().getString(R.string.package_puzzle_count).replace("XX", String.valueOf(catalogItem.getSubItems().size()));

            this.itemsCountLabel.setText(text);
            this.itemsCountLabel2.setText(text);
        } else {
            this.itemsCountLabel.setVisibility(View.GONE);
            this.itemsCountLabel2.setVisibility(View.GONE);
        }

        // For a subscribed pack, price and buy controls stay hidden and remove-purchase is shown.
        // The download side shows remove-download when isPurchased(true) is true and download-all
        // otherwise.
        if (catalogItem.refreshSubscriptionStatus(true)) {
            if (catalogItem.isPurchased(true)) {
                this.removeDownloadButton.setVisibility(View.VISIBLE);
            } else {
                this.downloadAllButton.setVisibility(View.VISIBLE);
            }
            this.buyNowButton.setVisibility(View.GONE);
            this.footerContainer.setVisibility(View.GONE);
            this.removePurchasedButton.setVisibility(View.VISIBLE);
            this.priceHolder.setVisibility(View.GONE);
            this.priceHolder1.setVisibility(View.GONE);
        } else {

            this.priceHolder.setVisibility(View.VISIBLE);
            this.priceHolder1.setVisibility(View.VISIBLE);

            if (!catalogItem.isPriceVisible()) {

                this.buyNowButton.setVisibility(View.GONE);
                this.footerContainer.setVisibility(View.GONE);
                this.priceHolder.setVisibility(View.GONE);
                this.priceHolder1.setVisibility(View.GONE);
            }

            // Free packs and packs with a hidden price get no buy or price controls. They show
            // remove-download or download-all instead, with download-all never offered for
            // highlights packs. Example: a visible price of 300 on an unsubscribed pack shows buy,
            // the footer and "300" in both price tags.
            if (catalogItem.getPrice() <= 0 || !catalogItem.isPriceVisible()) {

                this.buyNowButton.setVisibility(View.GONE);
                this.footerContainer.setVisibility(View.GONE);
                this.priceHolder.setVisibility(View.GONE);
                this.priceHolder1.setVisibility(View.GONE);

                if (catalogItem.isPurchased(true)) {
                    this.removeDownloadButton.setVisibility(View.VISIBLE);
                } else if (!catalogItem.getUuid().startsWith("highlights_")) {
                    this.downloadAllButton.setVisibility(View.VISIBLE);
                }

            } else {

                this.buyNowButton.setVisibility(View.VISIBLE);
                this.footerContainer.setVisibility(View.VISIBLE);
                this.priceTag.setText(String.valueOf(catalogItem.getPrice()));
                this.priceTag1.setText(String.valueOf(catalogItem.getPrice()));
            }
        }

        // Highlights packs that are not collected get neither favourite button.
        if (catalogItem.isCollected(true)) {
            this.removeFavouriteButton.setVisibility(View.VISIBLE);
        } else if (!catalogItem.getUuid().startsWith("highlights_")) {
            this.addFavouriteButton.setVisibility(View.VISIBLE);
        }

        // Dialogs are requested before loading starts, so that playLauncher and the other dialogs
        // are usually assigned before the user can tap a grid item.
        setupDialogs();
        loadCategoryItems(catalogItem, animated);
    }

    /**
     * Does nothing unless the pack is currently collected. It removes the pack by uuid and fades
     * remove-favourite out and add-favourite in.
     */
    private void removeFavourite() {
        if (this.puzzlePack == null || !this.puzzlePack.isCollected(true)) {
            return;
        }
        PuzzleListDatabase.getInstance(this).removeFromFavouritesList(this.puzzlePack.getUuid());
        swapButtons(this.removeFavouriteButton, this.addFavouriteButton, true);
        showToastFromResourceFor(R.string.pack_removed_from_your_list, 3500L);
        trackEvent("puzzle_category_view", "remove_favourite");
    }

    private void confirmDeletePurchase() {
        // Only subscribed packs can remove a purchase. Any response other than "Positive"
        // (compared ignoring case) just dismisses the dialog.
        if (this.puzzlePack.refreshSubscriptionStatus(true)) {
            this.deletePurchaseDialog = new ConfirmationDialog(
                    this,
                    true,
                    new ConfirmationDialog.ConfirmationListener() {

                        @Override
                        public void onDismissed() {

                        }

                        @Override
                        public void onResponse(String responseStr) {
                            if (responseStr.equalsIgnoreCase("Positive")) {
                                PuzzleCategoryActivity_ND.this.deletePurchaseDialog.dismissWithOptionalAnimation(true);
                                PuzzleCategoryActivity_ND.this.setBodyVisibilityShowLoading(View.VISIBLE);
                                PuzzleCategoryActivity_ND.this.trackEvent(PuzzleCategoryActivity_ND.this.screenName2, "purchase_removed");
                                PuzzleCategoryActivity_ND.this.trackEvent("coin_purchase", "category_remove_buy");
                                PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND.this).removeFromPurchasedList(PuzzleCategoryActivity_ND.this.puzzlePack.getUuid(), new ResultCallback() {

                                    @Override
                                    public void onResult(Object obj) {
                                        // The loading overlay is hidden before the result is
                                        // checked. Boolean true is success: a 5 s toast, and the
                                        // remove-purchase button is hidden 300 ms later. Boolean
                                        // false and non-Boolean results both give the 8 s failure
                                        // toast.
                                        PuzzleCategoryActivity_ND.this.setBodyVisibilityHideLoading(View.VISIBLE);
                                        if (obj instanceof Boolean) {
                                            if (((Boolean) obj).booleanValue()) {
                                                if (PuzzleCategoryActivity_ND.this.uiHandler != null) {
                                                    PuzzleCategoryActivity_ND.this.uiHandler.postDelayed(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            PuzzleCategoryActivity_ND.this.removePurchasedButton.setVisibility(View.GONE);
                                                        }
                                                    }, 300L);
                                                }
                                                PuzzleCategoryActivity_ND.this.showToastFromResourceFor(R.string.successful_delete_purchased_item, 5000L);
                                                return;
                                            }
                                            PuzzleCategoryActivity_ND.this.showToastFromResourceFor(R.string.unable_to_delete_purchased_item, 8000L);
                                            return;
                                        }
                                        PuzzleCategoryActivity_ND.this.showToastFromResourceFor(R.string.unable_to_delete_purchased_item, 8000L);
                                    }
                                });
                                return;
                            }
                            PuzzleCategoryActivity_ND.this.deletePurchaseDialog.dismiss();
                        }
                    });
            this.deletePurchaseDialog.configure(
                    R.string.delete_confirm,
                    R.drawable.ic_delete_forever_white_48dp,
                    R.string.agree_to_delete_purchased_item,
                    R.string.yes_sure,
                    R.drawable.ic_delete_forever_white_48dp,
                    R.string.cancel,
                    R.drawable.ic_clear_white_48dp,
                    -1,
                    -1);
            this.deletePurchaseDialog.usePositiveDefaultStyle();
            this.deletePurchaseDialog.show();
        }
    }

    /**
     * Download is offered for subscribed packs or packs priced exactly 0. It returns at once if
     * the pack already counts as purchased. A positive answer starts the download in
     * downloadDialog, whose result arrives in onDownloaded.
     */
    private void confirmDownload() {

        if (this.puzzlePack.refreshSubscriptionStatus(true) || this.puzzlePack.getPrice() == 0) {

            if (this.puzzlePack.isPurchased(true)) {
                return;
            }

            this.downloadConfirmDialog = new ConfirmationDialog(
                    this,
                    true,
                    new ConfirmationDialog.ConfirmationListener() {

                        @Override
                        public void onDismissed() {

                        }

                        @Override
                        public void onResponse(String responseStr) {
                            if (responseStr.equalsIgnoreCase("Positive")) {
                                PuzzleCategoryActivity_ND.this.downloadConfirmDialog.dismissWithOptionalAnimation(false);
                                PuzzleCategoryActivity_ND.this.downloadDialog.beginDownload(PuzzleCategoryActivity_ND.this.puzzlePack, true);
                                PuzzleCategoryActivity_ND.this.downloadDialog.show();
                                PuzzleCategoryActivity_ND.this.trackEvent("puzzle_category_view", "add_download");
                                return;
                            }
                            PuzzleCategoryActivity_ND.this.downloadConfirmDialog.dismiss();
                        }
                    });
            this.downloadConfirmDialog.configure(
                    R.string.download_confirm,
                    R.drawable.ic_file_download_white_48dp,
                    R.string.confirm_to_download_puzzle_package,
                    R.string.download,
                    R.drawable.ic_check_gold_48dp,
                    R.string.cancel,
                    R.drawable.ic_clear_white_48dp,
                    -1,
                    -1);
            this.downloadConfirmDialog.show();
        }
    }

    private void confirmRemoveDownloads() {
        // Only for a pack whose isPurchased(true) is true. A positive answer removes the pack from
        // the downloaded list and swaps the buttons back right away. It then deletes each
        // sub-item's cached image on a separate thread, so the deletions do not run on the UI
        // thread.
        if (this.puzzlePack != null && this.puzzlePack.isPurchased(true)) {
            this.removeDownloadDialog = new ConfirmationDialog(
                    this,
                    true,
                    new ConfirmationDialog.ConfirmationListener() {

                        @Override
                        public void onDismissed() {

                        }

                        @Override
                        public void onResponse(String responseStr) {
                            if (responseStr.equalsIgnoreCase("Positive")) {
                                PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND.this).removeFromDownloadedList(PuzzleCategoryActivity_ND.this.puzzlePack.getUuid());
                                PuzzleCategoryActivity_ND.this.swapButtons(PuzzleCategoryActivity_ND.this.removeDownloadButton, PuzzleCategoryActivity_ND.this.downloadAllButton, true);
                                PuzzleCategoryActivity_ND.this.removeDownloadDialog.dismiss();
                                if (PuzzleCategoryActivity_ND.this.puzzlePack.getSubItems().size() > 0) {
                                    Thread thread = new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Iterator it = PuzzleCategoryActivity_ND.this.puzzlePack.getSubItems().iterator();
                                            while (it.hasNext()) {
                                                PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND.this).deleteCachedImage(((CatalogItem) it.next()).getUuid(), false);
                                            }
                                        }
                                    });
                                    thread.start();
                                }
                                PuzzleCategoryActivity_ND.this.trackEvent("puzzle_category_view", "remove_download");
                                return;
                            }
                            PuzzleCategoryActivity_ND.this.removeDownloadDialog.dismiss();
                        }
                    });
            this.removeDownloadDialog.configure(
                    R.string.remove_confirm,
                    R.drawable.ic_delete_white_48dp,
                    R.string.confirm_to_remove_downloaded_puzzle_package,
                    R.string.remove,
                    R.drawable.ic_check_gold_48dp,
                    R.string.cancel,
                    R.drawable.ic_clear_white_48dp,
                    -1,
                    -1);
            this.removeDownloadDialog.show();
        }
    }
    //endregion

    //region View Helpers
    private void hideView(final View view, boolean animated) {
        // Acts only on VISIBLE views. The animated path fades out over 400 ms and sets GONE when
        // the animation ends; the plain path sets GONE at once.
        if (view.getVisibility() == View.VISIBLE) {
            if (animated) {
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(400L);
                view.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }
                });
                return;
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the thumbnail while Glide loads the best image for a 749×504 container. Both listener
     * methods return true, which in this Glide API means the listener handles the result, so the
     * bitmap reaches the view only through applyThumbnail. On failure the view stays invisible.
     */
    private void loadThumbnail(CatalogItem catalogItem) {
        try {
            ImageView imageView = this.thumbnailImage;
            if (imageView != null) {
                imageView.setVisibility(View.INVISIBLE);
                Glide.with(this).load(AppUtils.getBestThumbnailPathByContainerSize(this, catalogItem.getDisplayPath(this, true, true), 749, 504)).asBitmap().priority(Priority.HIGH).listener(new RequestListener<String, Bitmap>() {

                    @Override
                    public boolean onException(Exception e, String str, Target<Bitmap> target, boolean isFirstResource) {
                        PuzzleCategoryActivity_ND.this.thumbnailImage.setVisibility(View.INVISIBLE);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, String str, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The bitmap is dropped once the screen has begun launching another
                        // activity or going back.
                        if (!PuzzleCategoryActivity_ND.this.launchingActivity) {
                            PuzzleCategoryActivity_ND.this.thumbnailImage.setVisibility(View.VISIBLE);
                            PuzzleCategoryActivity_ND.this.applyThumbnail(catalogItem, bitmap);
                        }
                        return true;
                    }
                }).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(this.thumbnailImage);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Reads the pack JSON from "PuzzleListSectionItem". A null bundle, an empty string or a parse
     * failure leaves the screen through onBackPressed. Ads are preloaded, and the palette colour
     * and parent section are read, before showCategory runs.
     */
    private void restoreFromBundle(Bundle bundle) {
        if (bundle != null) {
            preloadAds();
            this.paletteColor = bundle.getInt("paletteColor", this.paletteColor);
            String str = bundle.getString("PuzzleListSectionItem", "");
            this.parentSectionUuid = bundle.getString("parentSectionUUID", "");
            if (str.length() > 0) {
                try {
                    CatalogItem catalogItem = CatalogItem.fromJson(new JSONObject(str));
                    // The screen name is switched before showCategory and the tracking calls, so
                    // all their events use the highlights name.
                    if (catalogItem.getUuid().startsWith("highlights_")) {
                        this.screenName2 = "puzzle_highlights_view";
                    }
                    showCategory(catalogItem, false, false);
                    if (AdManager.isInitialized()) {
                        AdManager.getInstance().setPendingRewardListener(this);
                    }
                    trackEvent(this.screenName2, "open_category");
                    trackViewItem();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    onBackPressed();
                    return;
                }
            }
            onBackPressed();
            return;
        }
        onBackPressed();
    }

    /**
     * launchingActivity is checked again after each slow step, the blur and the crop, so a result
     * that arrives while the screen is closing is thrown away. Mystery items, for which
     * unlockMystery() is true, are blurred first. The background tint is applied whenever the
     * first check passes.
     */
    private void applyThumbnail(CatalogItem catalogItem, Bitmap bitmap) {
        try {
            if (!this.launchingActivity && this.thumbnailImage != null && bitmap != null && !bitmap.isRecycled()) {
                if (catalogItem.unlockMystery()) {
                    Bitmap blurredBitmap = ImageBlurHelper.blur(this, bitmap);
                    if (!this.launchingActivity && blurredBitmap != null && !blurredBitmap.isRecycled()) {
                        Bitmap thumbnailBitmap = prepareThumbnailBitmap(blurredBitmap, this.thumbnailImage.getWidth(), this.thumbnailImage.getHeight());
                        if (!this.launchingActivity && thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
                            this.thumbnailImage.setImageBitmap(thumbnailBitmap);
                        }
                    }
                } else {
                    Bitmap thumbnailBitmap = prepareThumbnailBitmap(bitmap, this.thumbnailImage.getWidth(), this.thumbnailImage.getHeight());
                    if (!this.launchingActivity && thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
                        this.thumbnailImage.setImageBitmap(thumbnailBitmap);
                    }
                }
                applyBackgroundGradient();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * COIN_REWARD credits coins only for a positive amount. PUZZLE_REWARD launches play with the
     * supplied intent. Other types, or a null type, do nothing.
     */
    private void processRewardedReward(String rewardType, Intent intent, int rewardCoins, int rewardPuzzles, int position) {
        if (rewardType != null && rewardType.equalsIgnoreCase("COIN_REWARD")) {
            AppUtils.logDebug("PuzzleCategoryActivity_ND", "processRewardedVideoReward -> COIN_REWARD");
            // Coins are added only when the database is initialized and the amount is positive;
            // otherwise the reward is dropped.
            if (PuzzleListDatabase.isInitialized() && rewardCoins > 0) {
                PuzzleListDatabase.peekInstance().addCoins(rewardCoins);
                return;
            }
            return;
        }
        if (rewardType != null && rewardType.equalsIgnoreCase("PUZZLE_REWARD") && intent != null) {
            AppUtils.logDebug("PuzzleCategoryActivity_ND", "processRewardedVideoReward -> PUZZLE_REWARD");
            intent.setClass(this, AppUtils.getPlayActivityClass(this));
            startActivityDelayed(intent, 300L);
        }
    }
    //endregion

    //region Ads and Bitmaps
    private void preloadAds() {
        // Ads load only when the database is initialized, the user is not ad-free and AdManager is
        // initialized. Both loads pass a null listener.
        try {
            if (PuzzleListDatabase.isInitialized() && !PuzzleListDatabase.peekInstance().isAdFree() && AdManager.isInitialized()) {
                AdManager.getInstance().loadRewardedVideo(this, null);
                AdManager.getInstance().loadInterstitial(this, null);
            }

        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
    /**
     * A non-positive width or height, as with a view not yet laid out, falls back to the bitmap's
     * own size. The bitmap is centre-cropped, then a fade gradient is drawn with the fixed colour
     * argument. Returns null for a null or recycled input, or on any failure.
     */
    private Bitmap prepareThumbnailBitmap(Bitmap bitmapFull, int width, int height) {
        try {
            if (bitmapFull != null && !bitmapFull.isRecycled()) {
                if (width <= 0 || height <= 0) {
                    width = bitmapFull.getWidth();
                    height = bitmapFull.getHeight();
                }
                Bitmap croppedBitmap = AppUtils.centerCropBitmap(bitmapFull, width, height);
                if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                    return AppUtils.applyFadeGradient(croppedBitmap, -1728053248, 0);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return null;
    }
    //endregion

    //region Layout Sizing
    private void applyLayoutDimensions() {
        // Reads sizes from the puzzle_play theme attributes, each defaulting to 0. Only non-zero
        // values are pushed to the views. The buy-button weight is cast to int, so a weight of 1.5
        // becomes 1.
        ViewGroup.LayoutParams params;
        try {
            LinearLayout.LayoutParams playButtonLayout = (LinearLayout.LayoutParams) this.buyNowButton.getLayoutParams();
            playButtonLayout.weight = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppBuyButtonWeight, 0.0f);
            if (playButtonLayout.weight != 0.0f) {
                this.buyNowButton.setLayoutParams(playButtonLayout);
            }
            params = this.thumbnailImage.getLayoutParams();
            params.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppThumbnailHeight, 0.0f);
            if (params.height != 0) {
                this.thumbnailImage.setLayoutParams(params);
            }
            params = this.headerContainer.getLayoutParams();
            params.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppHeaderHeight, 0.0f);
            if (params.height != 0) {
                this.headerContainer.setLayoutParams(params);
            }
            params = this.headerTopSpacer.getLayoutParams();
            params.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppSpacerSize, 0.0f);
            if (params.height != 0) {
                this.headerTopSpacer.setLayoutParams(params);
            }
            // Assumes the content container sits in a CoordinatorLayout. Otherwise the cast
            // throws, the exception is logged, and the adjustments after it are skipped.
            ViewGroup.MarginLayoutParams marginParams = (CoordinatorLayout.LayoutParams) this.contentContainer.getLayoutParams();
            int topMargin = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppContentTopOverlap, 0.0f);
            if (topMargin != 0) {
                marginParams.setMargins(
                        0,
                        topMargin,
                        0,
                        0);
                this.contentContainer.setLayoutParams(marginParams);
            }
            int bottomPadding = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppHeaderBottomPadding, 0.0f);
            if (bottomPadding != 0) {
                this.headerHolder.setPadding(this.headerHolder.getPaddingLeft(), this.headerHolder.getPaddingTop(), this.headerHolder.getPaddingRight(), bottomPadding);
            }

            params = this.buyNowIcon.getLayoutParams();
            params.width = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppBuyIconWidth, 0.0f);
            params.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppBuyIconHeight, 0.0f);
            // The buy icon's new size is applied when its width is non-zero, even if its height
            // resolved to 0.
            if (params.width != 0) {
                this.buyNowIcon.setLayoutParams(params);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void applyBackgroundGradient() {
        try {
            if (this.paletteColor != 0) {
                // Top-to-bottom gradient from the palette colour at alpha 55 of 255 to fully
                // transparent. Example: palette 0xFF3366CC gives a top colour of 0x373366CC.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.argb(55, Color.red(this.paletteColor), Color.green(this.paletteColor), Color.blue(this.paletteColor)), 0});
                this.contentContainer.setBackground(gradientDrawable);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
    //endregion

    //region Interaction
    private void showButton(final CompositeButton button, boolean animated) {
        // Does nothing for a button that is already visible. When animated, it becomes VISIBLE at
        // once and fades in over 400 ms.
        if (button.getVisibility() != View.VISIBLE) {
            if (animated) {
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(400L);
                button.startAnimation(fadeIn);
                button.setVisibility(View.VISIBLE);
                return;
            }
            button.setVisibility(View.VISIBLE);
        }
    }

    private void promptPurchase() {
        SpeechBubbleView speechBubbleView = this.speechBubble2;
        if (speechBubbleView != null) {
            speechBubbleView.hideBubble(false, false);
        }
        // Purchase is never prompted for subscribed or free packs, or before purchaseDialog is
        // assigned. The speech bubble is hidden first in every case.
        if (this.puzzlePack.refreshSubscriptionStatus(true) || this.puzzlePack.getPrice() <= 0 || this.purchaseDialog == null) {
            return;
        }
        this.purchaseDialog.showPrompt(
                this,
                this.puzzlePack.getPrice(),
                R.string.purchase_this_package,
                true,
                new ResultCallback() {

                    @Override
                    public void onResult(Object obj) {
                        try {
                            // Only Boolean true opens the purchase dialog. A non-Boolean result
                            // throws on the cast, and that exception is caught and logged.
                            if (((Boolean) obj).booleanValue()) {
                                PuzzleCategoryActivity_ND.this.purchaseDialog.show();
                                PuzzleCategoryActivity_ND.this.trackEvent(PuzzleCategoryActivity_ND.this.screenName2, "purchase_request");
                                PuzzleCategoryActivity_ND.this.trackEvent("coin_purchase", "category_buy_now");
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                });
    }

    /**
     * The same gate as onPuzzleSelected. Play opens only for subscribed or free packs, or for
     * items that are free-to-owned or promoted.
     */
    private void playPuzzlePack(CatalogItem catalogItem) {
        // Nothing happens until the callback in setupDialogs has assigned playLauncher.
        if (this.playLauncher == null) {
            return;
        }
        if (this.puzzlePack.refreshSubscriptionStatus(true) || this.puzzlePack.getPrice() == 0 || catalogItem.convertFreeToOwned() || catalogItem.isShowPromotion()) {
            this.playLauncher.setPuzzle(catalogItem);
            this.playLauncher.showDialog();
            trackEvent(this.screenName2, "play_request");
        }
    }

    private void startActivityDelayed(final Intent nextActivityIntent, long delayMillis) {
        // A null intent is ignored. After the delay the intent starts with the slide-left
        // transition, finishAffinity closes this task's activities, and the launcher is made
        // non-cancelable.
        if (nextActivityIntent != null) {
            Handler handler = this.uiHandler;
            if (handler != null) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        PuzzleCategoryActivity_ND.this.startActivity(nextActivityIntent);
                        PuzzleCategoryActivity_ND.this.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        ActivityCompat.finishAffinity(PuzzleCategoryActivity_ND.this);
                        PuzzleCategoryActivity_ND.this.playLauncher.setCancelableFlag(false);
                    }
                }, delayMillis);
            }
        }
    }

    private void showBuyNowBubble() {
        try {
            // The counter is increased before the visibility checks, so only the first call can
            // show the bubble, even if the bubble could not be shown then.
            if (this.speechBubbleShownCount < 1) {
                this.speechBubbleShownCount++;
                SpeechBubbleView speechBubbleView = this.speechBubble2;
                if (speechBubbleView != null && !speechBubbleView.isBubbleVisible() && this.buyNowButton.getVisibility() == View.VISIBLE) {
                    speechBubbleView.showAt(R.string.tap_to_get_it_now, 0x82, 90, this.buyNowButton, 5, 4, 350L, 5000L, true, true, R.drawable.speech_bubble_right);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Requires the outgoing button to be VISIBLE and the incoming one not VISIBLE; otherwise
     * nothing happens. The animated path fades out over 400 ms, then fades the other button in
     * over 400 ms, about 800 ms in total.
     */
    private void swapButtons(final CompositeButton hiddenButton, final CompositeButton visibleButton, boolean animated) {
        if (hiddenButton.getVisibility() != View.VISIBLE || visibleButton.getVisibility() == View.VISIBLE) {
            return;
        }
        if (animated) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(400L);
            hiddenButton.startAnimation(fadeOut);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hiddenButton.setVisibility(View.GONE);
                    PuzzleCategoryActivity_ND.this.showButton(visibleButton, true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return;
        }
        hiddenButton.setVisibility(View.GONE);
        visibleButton.setVisibility(View.VISIBLE);
    }
    //endregion

    //region Analytics
    private void trackEvent(String eventName, String action) {
        // No event is logged before a pack is bound. The "count" field carries the pack price.
        if (this.puzzlePack != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("count", this.puzzlePack.getPrice());
            bundle.putString("category_name", this.puzzlePack.getName());
            bundle.putString("category_uuid", this.puzzlePack.getUuid());
            bundle.putString("action", action);
            AppUtils.logAnalyticsEvent(getApplicationContext(), eventName, bundle);
        }
    }

    private void trackViewItem() {
        if (this.puzzlePack != null) {
            Bundle bundle = new Bundle();
            bundle.putString("item_name", this.puzzlePack.getName());
            bundle.putString("item_id", this.puzzlePack.getUuid());
            bundle.putString("item_category", "puzzle_category");
            bundle.putInt("price", this.puzzlePack.getPrice());
            AppUtils.logAnalyticsEvent(getApplicationContext(), "view_item", bundle);
        }
    }
    //endregion

    //region Favourites
    private void addToFavourite() {
        // Does nothing for a missing or already-collected pack. It stores an item rebuilt from the
        // pack's JSON and swaps add for remove with a fade.
        if (this.puzzlePack == null || this.puzzlePack.isCollected(true)) {
            return;
        }
        CatalogItem favouriteItem = CatalogItem.fromJson(this.puzzlePack.toJson(false));
        PuzzleListDatabase.getInstance(this).addToFavourites(favouriteItem);
        swapButtons(this.addFavouriteButton, this.removeFavouriteButton, true);
        showToastFromResourceFor(R.string.pack_added_to_your_list, 3500L);
        trackEvent("puzzle_category_view", "add_favourite");
    }
    //endregion

    //region Ad Callbacks
    @Override
    public void onPendingReward(String rewardType, Intent intent, int rewardCoins, int rewardPuzzles, int position) {
        // Called by AdManager after registration in restoreFromBundle, and passes the reward
        // straight on.
        AppUtils.logInfo("PuzzleCategoryActivity_ND", "onRewardedVideoPendingReward");
        processRewardedReward(rewardType, intent, rewardCoins, rewardPuzzles, position);
    }
    //endregion

    //region PuzzleListListener
    @Override
    public void onSectionSelected(PuzzleSection puzzleSection) {
    }

    @Override
    public void onDeleteRequested(CatalogItem catalogItem) {
    }

    @Override
    public void onPuzzleSelected(final CatalogItem catalogItem, String str) {
        // Playable when the pack is subscribed or free, or when the tapped item converts from free
        // to owned or is promoted. Any other tap opens the single-puzzle purchase viewer.
        if (this.puzzlePack.refreshSubscriptionStatus(true) || this.puzzlePack.getPrice() == 0 || catalogItem.convertFreeToOwned() || catalogItem.isShowPromotion()) {
            playPuzzlePack(catalogItem);
            return;
        }
        // The viewer is created once and rebound on each tap. Closing it offers the buy-now
        // bubble, which shows at most once.
        if (this.imageViewer == null) {
            this.imageViewer = new SinglePuzzlePurchaseDialog(this, new SinglePuzzlePurchaseDialog.DismissListener() {

                @Override
                public void onDismissed() {
                    PuzzleCategoryActivity_ND.this.showBuyNowBubble();
                }
            });
        }
        this.imageViewer.bindPuzzles(this.puzzlePack, catalogItem);
        this.imageViewer.show();
        trackEvent(this.screenName2, "image_viewer");
    }
    //endregion

    //region Activity Lifecycle
    @Override
    public void onBackPressed() {
        // Runs the base handling before tracking and sets launchingActivity so that pending
        // thumbnail work stops. As the task root, it opens the puzzle list and clears the task;
        // otherwise it just finishes. Both paths use the slide-right transition.
        super.onBackPressed();
        trackEvent(this.screenName2, "onBackPressed");
        this.launchingActivity = true;
        if (isTaskRoot()) {
            startActivity(new Intent(this, PuzzleListActivity.class));
            overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
            ActivityCompat.finishAffinity(this);
            return;
        }
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only once the grid exists. The width is the screen dimension chosen by the new
        // orientation, not the holder's measured size. Detaching and reattaching the layout
        // manager and adapter makes every cell bind again at the new span count and item size.
        if (this.gridLayoutManager != null && this.categoryAdapter != null) {
            boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] screenSize = AppUtils.getScreenSize(this);
            int availableWidth = landscape ? screenSize[0] : screenSize[1];
            int gridSizes[] = computeGridSpans(this, availableWidth, this.categoryAdapter.getItemCount());
            int spanCount = gridSizes[0];
            int imageWidth = gridSizes[1];
            int imageHeight = gridSizes[2];
            this.puzzleCategoryList.setLayoutManager(null);
            this.gridLayoutManager.setSpanCount(spanCount);
            this.puzzleCategoryList.setLayoutManager(this.gridLayoutManager);
            this.puzzleCategoryList.setAdapter(null);
            this.categoryAdapter.updateLayout(imageWidth, imageHeight);
            this.puzzleCategoryList.setAdapter(this.categoryAdapter);
            // The title block is chosen again because a phone may have turned between portrait and
            // landscape.
            ScreenLayout screenLayout = ScreenLayout.detectLayout(this);
            if (screenLayout == ScreenLayout.PHONE_LANDSCAPE) {
                this.titlePortraitHolder.setVisibility(View.GONE);
                this.titleLandscapeHolder.setVisibility(View.VISIBLE);
            } else {
                this.titleLandscapeHolder.setVisibility(View.GONE);
                this.titlePortraitHolder.setVisibility(View.VISIBLE);
            }
            applyLayoutDimensions();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base layout is chosen before super.onCreate runs. When content is not allowed, the
        // method returns with nothing set up.
        super.setLayoutResId(R.layout.custom_app_themed_layout_floating_title);
        super.onCreate(savedInstanceState);
        if (!isContentAllowed()) {
            return;
        }
        super.setContentView(R.layout.activity_puzzle_category_nd);

        AppUtils.logInfo("PuzzleCategoryActivity_ND", "onCreate");

        // An argument of -1 is passed for the title text, icon and background, and the loading
        // overlay is shown with the body INVISIBLE until the grid is ready.
        super.setTitleText(-1);
        super.setTitleIcon(-1);
        super.setTitleBackground(-1);
        super.setSettingsVisibility(View.GONE);
        super.setBackStackVisibility(View.VISIBLE);
        super.setBodyVisibilityShowLoading(View.INVISIBLE);

        // The intent extras are read 300 ms later on uiHandler, and showCategory runs then.
        this.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PuzzleCategoryActivity_ND.this.restoreFromBundle(PuzzleCategoryActivity_ND.this.getIntent().getExtras());
            }
        }, 300L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppUtils.logInfo("PuzzleCategoryActivity_ND", "onDestroy");

        // Cancels the bar's pending actions and touch listener and drops the reference. Glide's
        // memory cache is cleared afterwards.
        if (this.nextPuzzleToPlayView != null) {
            this.nextPuzzleToPlayView.cancelPendingActions();
            this.nextPuzzleToPlayView.setOnTouchListener(null);
            this.nextPuzzleToPlayView = null;
        }
        Glide.get(this).clearMemory();
    }
    //endregion
}
