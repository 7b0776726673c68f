/*
 * Shows one puzzle pack and its puzzles. restoreState parses the pack JSON from the launch extras
 * after a short delay. bindCategory then resolves views, fills the header and picks which buy,
 * download and favourite buttons show from the pack's ownership and price state, and it starts a
 * worker-thread PackLoadTask. That task sorts the items, finds the packs that follow this one in
 * the parent section, and returns through the handler to populateGrid. The three purchase-flow
 * dialogs are stored only when their ready callbacks run, so each may be null at first. isLeaving
 * stops late thumbnail work once navigation starts.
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

import app.config.AppUtils;
import app.config.ScreenLayout;
import app.config.SettingManager;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import app.catalog.PuzzleSection;

import ads.AdManager;

import dialogs.ConfirmationDialog;
import dialogs.DialogHost;
import dialogs.PuzzleDownloadDialog;
import dialogs.PurchaseDialog;
import dialogs.SinglePuzzlePurchaseDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;


import imaging.ImageBlurHelper;
import puzzlelist.PuzzleAdapter;
import puzzlelist.PuzzleListListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

/**
 * Activity that presents a single puzzle pack (category) and all its items.
 */
public class PuzzleCategoryActivity_ND_SPP extends CustomAppThemedActivityBase implements PuzzleListListener, AdManager.PendingRewardListener {
    /**
     * Also sent as the value of the callerActivity extra to the play screen, so renaming it
     * changes what that screen receives.
     */
    private static final String TAG = "PuzzleCategoryActivity_ND_SPP";
    /**
     * Screen names passed as the first argument of logEvent and logAnalyticsEvent. The current
     * screen name lives in screenName3, and restoreState switches it for highlights packs.
     */
    private static final String LOG_PREFIX_EVENT_COIN_PURCHASE = "coin_purchase";
    private static final String LOG_PREFIX_EVENT_PUZZLE_HIGHLIGHTS = "puzzle_highlights_view";
    private static final String LOG_PREFIX_EVENT_PUZZLE_CATEGORY = "puzzle_category_view";
    private static final String LOG_PREFIX_EVENT_FOLLOW_ON_PUZZLE_CATEGORY = "puzzle_category_follow";
    /**
     * Action values stored under the action key of each logged event; only some of them are read
     * in this class.
     */
    private static final String KEY_REMOVE_FROM_DOWNLOAD = "remove_download";
    private static final String KEY_REMOVE_FROM_FAVOURITES = "remove_favourite";
    private static final String KEY_DOWNLOAD_ALL = "add_download";
    private static final String KEY_ADD_TO_FAVOURITES = "add_favourite";
    private static final String KEY_PURCHASE_REMOVED = "purchase_removed";
    private static final String KEY_PURCHASE_CONFIRMED = "purchase_confirmed";
    private static final String KEY_PLAY_OTHERS = "play_others";
    private static final String KEY_PLAY_REQUEST = "play_request";
    private static final String KEY_FOLLOW_CATEGORY = "follow_category";
    private static final String KEY_PURCHASE_REFUSED = "purchase_refused";
    private static final String KEY_PURCHASE_COINS = "purchase_coins";
    private static final String KEY_PUZZLE_CATEGORY_BUY_NOW = "category_buy_now";
    private static final String KEY_PUZZLE_CATEGORY_REMOVE_BUY = "category_remove_buy";

    /**
     * Used for the initial restore, the follow-on rebind, the play launch and the next-puzzle bar,
     * so changing it shifts all four.
     */
    private static final long UI_DELAY_MILLIS = 300L; // Standard UI delay

    /**
     * Assigned only in the DialogHost ready callback in setupPurchaseFlows; it stays null until
     * that callback runs.
     */
    private DialogHost configHelper;
    /**
     * Assigned in PuzzleDownloadDialog's onShown callback; showDownloadConfirm uses it when the
     * user confirms a download.
     */
    private PuzzleDownloadDialog downloadDialog;
    /**
     * Assigned in PurchaseDialog's onCreated callback; buyNow does nothing while it is null.
     */
    private PurchaseDialog purchaseDialog;
    private ImageView thumbnailView;
    private ImageView buyNowIcon;
    /**
     * Package access so that ListApplyRunnable can expand it after a reload.
     */
    AppBarLayout appBarLayout;
    private LinearLayout headerTopSpacer;
    private LinearLayout headerContainer;
    private LinearLayout contentContainer;
    private RelativeLayout headerHolder;
    private LinearLayout titleContainer2;
    private LinearLayout portraitTitleHolder;
    private LinearLayout landscapeTitleHolder;
    private LabelView categoryTitleLabel;
    private LabelView itemsCountLabel;
    private LabelView categoryTitleLabel2;
    private LabelView itemsCountLabel2;
    private LinearLayout priceHolder;
    private ImageView priceUnitIcon;
    private AppCompatTextView priceTagText;
    private LinearLayout priceHolder1;
    private LabelView priceTagLabel1;
    private CompositeButton removeFavouriteButton;
    private CompositeButton addFavouriteButton;
    private CompositeButton removeDownloadButton;
    private CompositeButton downloadAllButton;
    private LinearLayout footerContainer;
    private RelativeLayout buyNowButton;
    private CompositeButton removePurchasedButton;
    private LinearLayout contentHolder;
    /**
     * Package access so that ListApplyRunnable can scroll it; it is also the anchor view for the
     * purchase coin burst.
     */
    RecyclerView puzzleRecycler; // default access
    private GridLayoutManager gridLayoutManager;
    /**
     * A non-null adapter marks the grid as built, so loadPuzzleList and populateGrid skip
     * rebuilding unless a reload is forced.
     */
    private PuzzleAdapter puzzleAdapter;

    /**
     * Replaced by every bindCategory call, including follow-on selection and the rebind after a
     * purchase; most actions read it at click time.
     */
    private CatalogItem puzzlePack; // Current category
    private NextPuzzleToPlayView nextPuzzleToPlayView;
    private SpeechBubbleView speechBubble3;
    private SinglePuzzlePurchaseDialog playRequestDialog;

    /**
     * Created on the main thread with the activity. Worker-thread results and all delayed UI steps
     * are posted through it.
     */
    final Handler handler = new Handler();
    /**
     * Read from the launch extras. While it is empty, loadSortedPuzzles builds no follow-on
     * section and the play intent gets no return extras. It is not changed by a follow-on rebind.
     */
    private String parentSectionUuid = "";
    /**
     * 0 means no colour was passed, and applyHeaderGradient then leaves the content background
     * alone.
     */
    private int paletteColor = 0; // Colour for the header gradient
    /**
     * Set once the user leaves or a play launch starts; the thumbnail callbacks check it before
     * touching the header image.
     */
    private boolean isLeaving = false;
    /**
     * Switched to the highlights name in restoreState before the first event is logged, so every
     * later logEvent call uses it.
     */
    private String screenName3 = LOG_PREFIX_EVENT_PUZZLE_CATEGORY;

    /**
     * ConfirmationDialog allowing user to delete the purchased category
     */
    ConfirmationDialog deletePurchasedDialog = null;
    /**
     * ConfirmationDialog allowing user to download selected category
     */
    ConfirmationDialog downloadConfirmDialog = null;
    /**
     * ConfirmationDialog allowing user to remove download selected category
     */
    ConfirmationDialog removeDownloadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Handed to the base class before super.onCreate, so the base onCreate runs with this
        // layout id already set.
        super.setLayoutResId(R.layout.custom_app_themed_layout_floating_title);
        super.onCreate(savedInstanceState);
        // When content is not allowed, nothing below runs: no views are bound, no restore is
        // scheduled, and puzzlePack stays null.
        if (!isContentAllowed()) return;
        super.setContentView(R.layout.activity_puzzle_category_nd);
        AppUtils.logInfo(TAG, "onCreate");
        super.setTitleText(-1);
        super.setTitleIcon(-1);
        super.setTitleBackground(-1);
        super.setSettingsVisibility(View.GONE);
        super.setBackStackVisibility(View.VISIBLE);
        // The body stays INVISIBLE until a load result calls setBodyVisibilityHideLoading, or
        // until a flow such as the purchase rebind reuses the existing grid.
        super.setBodyVisibilityShowLoading(View.INVISIBLE);
        // Delay initial restore
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the extras of the launching intent; a missing bundle or bad pack JSON
                // makes the activity back out through onBackPressed.
                restoreState(getIntent().getExtras());
            }
        }, UI_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.logInfo(TAG, "onDestroy");
        // Stops the next-puzzle bar's pending work and drops its touch listener, which captures
        // this activity.
        if (nextPuzzleToPlayView != null) {
            nextPuzzleToPlayView.cancelPendingActions();
            nextPuzzleToPlayView.setOnTouchListener(null);
            nextPuzzleToPlayView = null;
        }
        // Clears Glide's in-memory cache for this context when the screen is destroyed; entries on
        // disk from DiskCacheStrategy.ALL remain.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onDeleteRequested(CatalogItem sectionItem) {
        // Not relevant in this (pack-viewer) context - retained for interface compliance.
    }

    @Override
    public void onPuzzleSelected(CatalogItem sectionItem, String packTitle) {
        // Playable when the pack is subscribed or free, or when the item converts to owned, is
        // promoted or belongs to an active group; requestPlay applies its own check afterwards.
        // Any other item opens the single-puzzle purchase dialog.
        if (puzzlePack.refreshSubscriptionStatus(true) || puzzlePack.getPrice() == 0 || sectionItem.convertFreeToOwned() || sectionItem.isShowPromotion() || sectionItem.isGroupActive(true)) {
            requestPlay(sectionItem);
        } else {
            // The dialog is created once and reused, and bindPuzzles loads the current pack and
            // item each time before it shows.
            if (playRequestDialog == null)
                playRequestDialog = new SinglePuzzlePurchaseDialog(this, new SinglePuzzlePurchaseDialog.DismissListener() {
                    @Override
                    public void onDismissed() {
                        // no-op
                    }
                });
            playRequestDialog.bindPuzzles(puzzlePack, sectionItem);
            playRequestDialog.show();
            logEvent(screenName3, "spp_request");
        }
    }

    @Override
    public void onSectionSelected(PuzzleSection sectionItem) {
        // Currently no drill-down inside a category view.
    }

    private void requestPlay(final CatalogItem selectedItem) {
        // Returns early unless the pack is subscribed or free, or the item converts to owned or is
        // promoted. isGroupActive is not part of this check.
        if (!puzzlePack.refreshSubscriptionStatus(true) && puzzlePack.getPrice() != 0 && !selectedItem.convertFreeToOwned() && !selectedItem.isShowPromotion()) {
            return;
        }
        // configHelper is set asynchronously by DialogHost.show's ready callback; a request made
        // before that callback has run is ignored.
        if (configHelper == null) {
            return;
        }
        configHelper.setPuzzle(selectedItem);
        configHelper.showDialog();
        logEvent(screenName3, KEY_PLAY_REQUEST);
    }

    @Override
    public void onPendingReward(String rewardType, Intent intent, int rewardCoins, int rewardPuzzles, int position) {
        AppUtils.logInfo(TAG, "onRewardedVideoPendingReward");
        processRewardedReward(rewardType, intent, rewardCoins, rewardPuzzles, position);
    }

    @Override
    public void onBackPressed() {
        // The base handling runs first. Then isLeaving is set so that a thumbnail finishing late
        // is not applied. restoreState also comes here on bad input.
        super.onBackPressed();
        logEvent(screenName3, "onBackPressed");
        isLeaving = true;
        // As the task root, going back would leave the app, so the puzzle list is started and
        // finishAffinity closes this task's affinity stack.
        if (isTaskRoot()) {
            Intent startIntent = new Intent(PuzzleCategoryActivity_ND_SPP.this, PuzzleListActivity.class);
            startActivity(startIntent);
            super.overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
            ActivityCompat.finishAffinity(PuzzleCategoryActivity_ND_SPP.this);
        } else {
            finish();
            super.overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only runs once populateGrid has built the grid, since the adapter and layout manager are
        // created there.
        if (gridLayoutManager != null && puzzleAdapter != null) {
            boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Element 0 of getScreenSize is used in landscape and element 1 otherwise, the same
            // choice populateGrid makes for its fallback width.
            int[] syncScreenSize = AppUtils.getScreenSize(this);
            // Uses the adapter's item count as the cell count, whereas populateGrid used the size
            // of the sorted list.
            int[] sizes = computeGridSizes(this, landscape ? syncScreenSize[0] : syncScreenSize[1], puzzleAdapter.getItemCount());
            int span = sizes[0];
            int tileW = sizes[1];
            int tileH = sizes[2];
            // Detaching the layout manager and the adapter and then reattaching them makes the
            // recycler lay out again with the new span count and rebind every tile at the new
            // size.
            puzzleRecycler.setLayoutManager(null);
            gridLayoutManager.setSpanCount(span);
            puzzleRecycler.setLayoutManager(gridLayoutManager);
            puzzleRecycler.setAdapter(null);
            puzzleAdapter.updateLayout(tileW, tileH);
            puzzleRecycler.setAdapter(puzzleAdapter);
            // Same title-holder choice as bindCategory: only PHONE_LANDSCAPE uses the landscape
            // title holder.
            if (ScreenLayout.detectLayout(this) == ScreenLayout.PHONE_LANDSCAPE) {
                portraitTitleHolder.setVisibility(View.GONE);
                landscapeTitleHolder.setVisibility(View.VISIBLE);
            } else {
                landscapeTitleHolder.setVisibility(View.GONE);
                portraitTitleHolder.setVisibility(View.VISIBLE);
            }
            applyThemeSizes();
        }
    }

    // ---------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------

    private void restoreState(Bundle bundle) {
        // A null bundle, an empty pack string or any exception while parsing or binding ends in
        // onBackPressed. Ads are only started when a bundle exists.
        if (bundle != null) {
            initAds();
            // A missing paletteColor extra keeps 0, which disables the header gradient.
            paletteColor = bundle.getInt("paletteColor", paletteColor);
            String section = bundle.getString("PuzzleListSectionItem", "");
            parentSectionUuid = bundle.getString("parentSectionUUID", "");
            if (!section.isEmpty()) {
                try {
                    CatalogItem packItem = CatalogItem.fromJson(new JSONObject(section));
                    // A highlights pack switches the analytics screen name before bindCategory and
                    // the open_category event, so all of its events use the highlights name.
                    if (packItem.getUuid().startsWith("highlights_"))
                        screenName3 = LOG_PREFIX_EVENT_PUZZLE_HIGHLIGHTS;
                    bindCategory(packItem, false);
                    // The reward listener is registered only when AdManager is already
                    // initialised; otherwise rewards never reach onPendingReward.
                    if (AdManager.isInitialized())
                        AdManager.getInstance().setPendingRewardListener(this);
                    logEvent(screenName3, "open_category");
                    logViewItem();
                } catch (Exception e) {
                    e.printStackTrace();
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Populate static content. Heavy list materialisation is deferred.
     */
    private void bindCategory(CatalogItem packItem, boolean reloadRequired) {
        // Resolve view references lazily
        if (appBarLayout == null) appBarLayout = findViewById(R.id.pnlCategoryAppBarLayout);
        // Each lookup runs only while its field is null, so rebinds for follow-on packs and after
        // purchases reuse the views found the first time.
        if (thumbnailView == null) thumbnailView = findViewById(R.id.imgCategoryThumbnail);
        if (buyNowIcon == null) buyNowIcon = findViewById(R.id.imgBuyNowIcon);
        if (headerTopSpacer == null) headerTopSpacer = findViewById(R.id.pnlHeaderTopSpacer);
        if (headerContainer == null) headerContainer = findViewById(R.id.pnlHeaderContainer);
        if (contentContainer == null) contentContainer = findViewById(R.id.pnlContentContainer);
        if (headerHolder == null) headerHolder = findViewById(R.id.pnlHeaderHolder);
        if (titleContainer2 == null) titleContainer2 = findViewById(R.id.pnlCategoryTitle);
        if (categoryTitleLabel == null) categoryTitleLabel = findViewById(R.id.txtCategoryTitle);
        if (categoryTitleLabel2 == null) categoryTitleLabel2 = findViewById(R.id.txtCategoryTitle2);
        if (priceHolder == null) priceHolder = findViewById(R.id.pnlCategoryPriceHolder);
        if (priceUnitIcon == null) priceUnitIcon = findViewById(R.id.imgCategoryPriceUnit);
        if (priceTagText == null) priceTagText = findViewById(R.id.txtCategoryPriceTag);
        if (priceHolder1 == null) priceHolder1 = findViewById(R.id.pnlCategoryPriceHolder1);
        if (priceTagLabel1 == null) priceTagLabel1 = findViewById(R.id.txtCategoryPriceTag1);
        if (itemsCountLabel == null) itemsCountLabel = findViewById(R.id.txtCategoryItemsCount);
        if (itemsCountLabel2 == null) itemsCountLabel2 = findViewById(R.id.txtCategoryItemsCount2);
        if (removeFavouriteButton == null)
            removeFavouriteButton = findViewById(R.id.btnRemoveFromFavourite);
        if (addFavouriteButton == null) addFavouriteButton = findViewById(R.id.btnAddToFavourite);
        if (removeDownloadButton == null)
            removeDownloadButton = findViewById(R.id.btnRemoveFromDownload);
        if (downloadAllButton == null) downloadAllButton = findViewById(R.id.btnDownloadAll);
        if (buyNowButton == null) buyNowButton = findViewById(R.id.btnBuyNow);
        if (footerContainer == null) footerContainer = findViewById(R.id.footerContainer);
        if (removePurchasedButton == null)
            removePurchasedButton = findViewById(R.id.btnRemovePurchasedItem);
        if (contentHolder == null) contentHolder = findViewById(R.id.pnlContentHolder);
        if (puzzleRecycler == null) puzzleRecycler = findViewById(R.id.puzzleCategory);
        if (nextPuzzleToPlayView == null)
            nextPuzzleToPlayView = findViewById(R.id.nextPuzzleToPlayView);
        if (speechBubble3 == null) speechBubble3 = findViewById(R.id.speechBubbleView);
        if (portraitTitleHolder == null)
            portraitTitleHolder = findViewById(R.id.pnlCategoryTitlePortHolder);
        if (landscapeTitleHolder == null)
            landscapeTitleHolder = findViewById(R.id.pnlCategoryTitleLandHolder);

        // Set before the header and buttons are filled, because the click handlers and logEvent
        // read puzzlePack at run time.
        puzzlePack = packItem;

        // Load the header thumbnail
        loadThumbnail(packItem);

        // Hide all relevant parts initially
        priceHolder.setVisibility(View.GONE);
        priceHolder1.setVisibility(View.GONE);
        // Every conditional part is reset to GONE, so a rebind never keeps a button from the
        // previous pack; the branches below show only what applies.
        removeFavouriteButton.setVisibility(View.GONE);
        removeDownloadButton.setVisibility(View.GONE);
        addFavouriteButton.setVisibility(View.GONE);
        downloadAllButton.setVisibility(View.GONE);
        buyNowButton.setVisibility(View.GONE);
        footerContainer.setVisibility(View.GONE);
        removePurchasedButton.setVisibility(View.GONE);
        nextPuzzleToPlayView.setVisibility(View.GONE);
        portraitTitleHolder.setVisibility(View.GONE);
        landscapeTitleHolder.setVisibility(View.GONE);
        // Only a phone in landscape gets the landscape title holder; tablets and portrait phones
        // use the portrait one.
        if (ScreenLayout.detectLayout(this) == ScreenLayout.PHONE_LANDSCAPE) {
            landscapeTitleHolder.setVisibility(View.VISIBLE);
        } else {
            portraitTitleHolder.setVisibility(View.VISIBLE);
        }
        // Theme dimensions are applied after the holders are chosen, so they also cover the title
        // layout picked here.
        applyThemeSizes();

        // Hide the title bar once the app bar has scrolled past 20dp
        final int scrollOffset20 = AppUtils.dpToPx(this, 20);
        // A listener is added on every bindCategory call; each one toggles the base title bar the
        // same way from the same offset.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the app bar is fully expanded and negative while it
                // collapses. At a density of 3, 20dp is 60px, so the title bar hides after the bar
                // has moved more than 60px.
                if (Math.abs(verticalOffset) > scrollOffset20) {
                    PuzzleCategoryActivity_ND_SPP.super.hideTitleBar();
                } else {
                    PuzzleCategoryActivity_ND_SPP.super.showTitleBar();
                }
            }
        });

        // Click listeners
        removeFavouriteButton.setOnClickListener(null);
        // Each button plays a click sound and then runs an action that checks the pack state again
        // itself, so a stale button does nothing harmful.
        removeFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(50L, "button_click");
                removeFromFavourites();
            }
        });
        addFavouriteButton.setOnClickListener(null);
        addFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(50L, "button_click");
                addToFavourites();
            }
        });
        removeDownloadButton.setOnClickListener(null);
        removeDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(50L, "button_click");
                showRemoveDownloadDialog();
            }
        });
        downloadAllButton.setOnClickListener(null);
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(50L, "button_click");
                showDownloadConfirm();
            }
        });
        buyNowButton.setOnClickListener(null);
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(50L, "button_click");
                buyNow();
            }
        });
        removePurchasedButton.setOnClickListener(null);
        removePurchasedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(50L, "button_click");
                showDeletePurchasedDialog();
            }
        });

        // Title
        if (packItem.getName().length() > 0 && packItem.isNameVisible()) {
            titleContainer2.setVisibility(View.VISIBLE);
            categoryTitleLabel.setVisibility(View.VISIBLE);
            categoryTitleLabel2.setVisibility(View.VISIBLE);
            // A positive id from getStringResId is used as a string resource for both labels; 0 or
            // less falls back to the pack's raw name text.
            int nameId = AppUtils.getStringResId(this, packItem.getName());
            if (nameId > 0) {
                categoryTitleLabel.setText(nameId);
                categoryTitleLabel2.setText(nameId);
            } else {
                categoryTitleLabel.setText(packItem.getName());
                categoryTitleLabel2.setText(packItem.getName());
            }
        } else {
            titleContainer2.setVisibility(View.GONE);
        }

        // Items count
        if (packItem.getSubItems().size() > 0) {
            itemsCountLabel.setVisibility(View.VISIBLE);
            itemsCountLabel2.setVisibility(View.VISIBLE);
            // Every XX in the package_puzzle_count string is replaced with the number of
            // sub-items; for example, 24 puzzles put 24 in its place.
            String counterFormat = getResources().getString(R.string.package_puzzle_count).replace("XX", String.valueOf(packItem.getSubItems().size()));
            itemsCountLabel.setText(counterFormat);
            itemsCountLabel2.setText(counterFormat);
        } else {
            itemsCountLabel.setVisibility(View.GONE);
            itemsCountLabel2.setVisibility(View.GONE);
        }

        // Ownership / download state
        if (packItem.refreshSubscriptionStatus(true)) {
            // When subscribed, isPurchased(true) picks between the remove-download and
            // download-all buttons, the remove-purchase button is shown, and every price and buy
            // element stays hidden.
            if (packItem.isPurchased(true)) {
                removeDownloadButton.setVisibility(View.VISIBLE);
            } else {
                downloadAllButton.setVisibility(View.VISIBLE);
            }
            buyNowButton.setVisibility(View.GONE);
            footerContainer.setVisibility(View.GONE);
            removePurchasedButton.setVisibility(View.VISIBLE);
            priceHolder.setVisibility(View.GONE);
            priceHolder1.setVisibility(View.GONE);
        } else {
            // When not subscribed, the price holders start visible and are hidden again when the
            // price is hidden or not above 0.
            priceHolder.setVisibility(View.VISIBLE);
            priceHolder1.setVisibility(View.VISIBLE);
            if (!packItem.isPriceVisible()) {
                buyNowButton.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
                priceHolder.setVisibility(View.GONE);
                priceHolder1.setVisibility(View.GONE);
            }
            // For example, a price of 150 with a visible price shows the footer buy button with
            // 150 in both tags. A hidden price sends even a positive price to the else branch.
            if (packItem.getPrice() > 0 && packItem.isPriceVisible()) {
                buyNowButton.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.VISIBLE);
                priceTagText.setText(String.valueOf(packItem.getPrice()));
                priceTagLabel1.setText(String.valueOf(packItem.getPrice()));
            } else {
                buyNowButton.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
                priceHolder.setVisibility(View.GONE);
                priceHolder1.setVisibility(View.GONE);
                // Download buttons show only for free or hidden-price packs, and a highlights pack
                // that is not yet downloaded gets no download-all button.
                if (packItem.isPurchased(true)) {
                    removeDownloadButton.setVisibility(View.VISIBLE);
                } else if (!packItem.getUuid().startsWith("highlights_")) {
                    downloadAllButton.setVisibility(View.VISIBLE);
                }
            }
        }
        // A collected pack always shows remove-favourite, even a highlights pack, but highlights
        // packs are never offered add-favourite.
        if (packItem.isCollected(true)) {
            removeFavouriteButton.setVisibility(View.VISIBLE);
        } else {
            if (!packItem.getUuid().startsWith("highlights_")) {
                addFavouriteButton.setVisibility(View.VISIBLE);
            }
        }
        // Set up the play, download and purchase dialogs when missing
        setupPurchaseFlows();
        // Defer heavy list work
        loadPuzzleList(packItem, reloadRequired);
    }

    private void applyHeaderGradient() {
        try {
            if (paletteColor != 0) {
                // The gradient runs from the palette colour at alpha 55 out of 255 at the top to
                // fully transparent at the bottom, so it uses only the RGB parts of the colour.
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.argb(55, Color.red(paletteColor), Color.green(paletteColor), Color.blue(paletteColor)), 0});
                contentContainer.setBackground(gradient);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    // ---------------------------------------------------------------------
    // Thumbnail loading
    // ---------------------------------------------------------------------
    private void loadThumbnail(final CatalogItem packItem) {
        try {
            if (thumbnailView != null) {
                // The view stays INVISIBLE until onReady shows it, so the previous pack's image is
                // not seen during a rebind.
                thumbnailView.setVisibility(View.INVISIBLE);
                // The URL is chosen by getBestThumbnailPathByContainerSize from the pack's display
                // path. The bitmap is requested at HIGH priority and cached on disk.
                Glide.with(this)
                        .load(AppUtils.getBestThumbnailPathByContainerSize(this, packItem.getDisplayPath(this, true, true), 749, 504))
                        .asBitmap().priority(Priority.HIGH).listener(new RequestListener() {
                            @Override
                            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                                return onFailed(e, (String) model, target, isFirstResource);
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache) {
                                return onReady((Bitmap) resource, (String) model, target, isFirstResource, isFromMemoryCache);
                            }

                            // Returning true marks the failure as handled, so Glide sets no error
                            // image and the view stays invisible.
                            public boolean onFailed(Exception e, String model, Target target, boolean isFirstResource) {
                                thumbnailView.setVisibility(View.INVISIBLE);
                                return true;
                            }

                            // Returning true tells Glide the listener consumed the resource, so
                            // Glide does not set it into the view; applyThumbnail sets the
                            // processed bitmap instead. When isLeaving is set, the view stays
                            // invisible.
                            public boolean onReady(final Bitmap bitmap, String sourcePath, Target target, boolean isFirstResource, boolean isFromMemoryCache) {
                                if (!isLeaving) {
                                    thumbnailView.setVisibility(View.VISIBLE);
                                    applyThumbnail(packItem, bitmap);
                                }
                                return true;
                            }
                        }).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(thumbnailView);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void applyThumbnail(CatalogItem packItem, Bitmap sourceBitmap) {
        try {
            if (!isLeaving && thumbnailView != null && sourceBitmap != null && !sourceBitmap.isRecycled()) {
                // Packs whose unlockMystery returns true show a blurred header. isLeaving is
                // checked again after each step because the activity may start leaving while the
                // blur runs.
                if (packItem.unlockMystery()) {
                    Bitmap blurred = ImageBlurHelper.blur(this, sourceBitmap);
                    if (!isLeaving && blurred != null && !blurred.isRecycled()) {
                        Bitmap fitted = prepareThumbnailBitmap(blurred, thumbnailView.getWidth(), thumbnailView.getHeight());
                        if (!isLeaving && fitted != null && !fitted.isRecycled()) thumbnailView.setImageBitmap(fitted);
                    }
                } else {
                    Bitmap fitted = prepareThumbnailBitmap(sourceBitmap, thumbnailView.getWidth(), thumbnailView.getHeight());
                    if (!isLeaving && fitted != null && !fitted.isRecycled()) thumbnailView.setImageBitmap(fitted);
                }
                // The gradient is applied whenever the outer checks pass, even if blurring or
                // fitting gave no bitmap.
                applyHeaderGradient();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private Bitmap prepareThumbnailBitmap(Bitmap source, int targetWidth, int targetHeight) {
        try {
            if (source != null && !source.isRecycled()) {
                int w = targetWidth;
                int h = targetHeight;
                // Before layout the view reports 0 by 0, so the source size is used and the crop
                // keeps the whole bitmap.
                if (w <= 0 || h <= 0) {
                    w = source.getWidth();
                    h = source.getHeight();
                }
                // The bitmap is centre-cropped to the target size and then gets a vertical fade
                // overlay from applyFadeGradient. null is returned on any failure, and the callers
                // check for it.
                Bitmap result = AppUtils.centerCropBitmap(source, w, h);
                if (result != null && !result.isRecycled())
                    return AppUtils.applyFadeGradient(result, 0x99000000, 0x00000000);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return null;
    }

    private void applyThemeSizes() {
        try {
            // A zero dimension means the theme does not set it and the layout value is kept.
            LinearLayout.LayoutParams buyNowParams = (LinearLayout.LayoutParams) buyNowButton.getLayoutParams();
            // The weight is cast to int before it is stored, so a themed weight of 1.5 becomes 1
            // and anything below 1 counts as unset.
            buyNowParams.weight = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppBuyButtonWeight, 0);
            if (buyNowParams.weight != 0) buyNowButton.setLayoutParams(buyNowParams);
            ViewGroup.LayoutParams thumbnailParams = thumbnailView.getLayoutParams();
            // Each themed dimension follows the same pattern: read the value from the puzzle_play
            // styleable, and call setLayoutParams only when it is non-zero.
            thumbnailParams.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppThumbnailHeight, 0);
            if (thumbnailParams.height != 0) thumbnailView.setLayoutParams(thumbnailParams);
            ViewGroup.LayoutParams headerParams = headerContainer.getLayoutParams();
            headerParams.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppHeaderHeight, 0);
            if (headerParams.height != 0) headerContainer.setLayoutParams(headerParams);
            CoordinatorLayout.LayoutParams contentParams = (CoordinatorLayout.LayoutParams) contentContainer.getLayoutParams();
            // A non-zero value becomes the content container's top margin; left, right and bottom
            // margins are set to 0.
            int contentHeightOverlapPx = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppContentTopOverlap, 0);
            if (contentHeightOverlapPx != 0) {
                contentParams.setMargins(0, contentHeightOverlapPx, 0, 0);
                contentContainer.setLayoutParams(contentParams);
            }
            ViewGroup.LayoutParams topSpacerParams = headerTopSpacer.getLayoutParams();
            topSpacerParams.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppSpacerSize, 0);
            if (topSpacerParams.height != 0) headerTopSpacer.setLayoutParams(topSpacerParams);
            // Only the bottom padding of the header holder changes; its other three paddings are
            // kept.
            int statusBarPadding = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppHeaderBottomPadding, 0);
            if (statusBarPadding != 0)
                headerHolder.setPadding(headerHolder.getPaddingLeft(), headerHolder.getPaddingTop(), headerHolder.getPaddingRight(), statusBarPadding);
            ViewGroup.LayoutParams buyIconParams = buyNowIcon.getLayoutParams();
            // Width and height are both read, but the params are only reapplied when the width is
            // non-zero.
            buyIconParams.width = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppBuyIconWidth, 0);
            buyIconParams.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppBuyIconHeight, 0);
            if (buyIconParams.width != 0) buyNowIcon.setLayoutParams(buyIconParams);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void loadPuzzleList(CatalogItem packItem, boolean reloadRequired) {
        // If list already built and not forcing reload, reuse current adapter.
        if (puzzleAdapter != null && !reloadRequired) {
            setBodyVisibilityHideLoading(View.VISIBLE);
        } else {
            // Each reload starts a new worker thread. The result returns through PackLoadForwarder
            // and the handler to populateGrid, which runs on the main thread.
            new Thread(new PackLoadTask(this, packItem, reloadRequired)).start();
        }
    }

    /**
     * Executed off the main thread.
     */
    void loadSortedPuzzles(CatalogItem packItem, PackLoadCallback callback) {
        // Holds references to the pack's own CatalogItem objects, so the flags set below change
        // the shared items from this worker thread.
        final List<CatalogItem> sortedList = new ArrayList<>();
        PuzzleSection followOnPuzzleSection = null;
        boolean sortBySolved = false;

        if (packItem != null) {

            int packSize = packItem.getSubItems().size();
            // Defaults to true, so completed items go last unless the setting has been turned off.
            sortBySolved = SettingManager.getInstance(this).getBoolean("sortItemsByCompletedLast", true);

            // Mark completed items when sorting by completion
            for (int i = 0; i < packSize; i++) {
                final CatalogItem puzzleItem = packItem.getSubItems().get(i);
                // Every item is cleared to not available on each load, whether or not sorting is
                // on.
                puzzleItem.setAvailable(false);
                if (sortBySolved) {
                    // Marks are only recomputed when sorting: an item is marked when
                    // getEntitlement returns non-null. With sorting off, existing marks are left
                    // as they were.
                    boolean pass = puzzleItem.getEntitlement(true) != null;
                    if (pass) puzzleItem.setMarked(true);
                    else puzzleItem.setMarked(false);
                }
                // For highlights packs, items already in the database's purchased folder get
                // markPendingOwnership once; items already pending are skipped.
                if (packItem.getUuid().startsWith("highlights_")) {
                    if (!puzzleItem.isPendingOwnership() && PuzzleListDatabase.isInitialized()) {
                        if (PuzzleListDatabase.peekInstance().isPurchasedFolder(puzzleItem.getUuid())) {
                            puzzleItem.markPendingOwnership();
                        }
                    }
                }
                sortedList.add(puzzleItem);
            }

            // Perform sort if required
            if (sortBySolved) {
                // Marked items go after unmarked ones, and among unmarked items promoted ones come
                // first. Collections.sort is stable, so ties keep pack order; for example, [A
                // marked, B promoted, C] becomes [B, C, A].
                Collections.sort(sortedList, new Comparator<CatalogItem>() {
                    public int compareItems(CatalogItem o1, CatalogItem o2) {
                        if (o1.isMarked() && o2.isMarked()) return 0;
                        else if (o1.isMarked() && !o2.isMarked()) return 1;
                        else if (!o1.isMarked() && o2.isMarked()) return -1;
                        else if (o1.isShowPromotion() && !o2.isShowPromotion()) return -1;
                        else if (o2.isShowPromotion() && !o1.isShowPromotion()) return 1;
                        return 0;
                    }

                    @Override
                    public int compare(CatalogItem o1, CatalogItem o2) {
                        return compareItems(o1, o2);
                    }
                });
            }

            // Follow-on section (if any)
            if (parentSectionUuid != null && parentSectionUuid.length() > 0) {
                if (PuzzleListDatabase.isInitialized()) {
                    PuzzleSection followSection = PuzzleListDatabase.peekInstance().findSection(parentSectionUuid);
                    if (followSection != null) {
                        List<CatalogItem> subItemList = new ArrayList<>();
                        boolean foundPackItem = false;
                        for (CatalogItem catalogItem : followSection.getItems()) {
                            if (foundPackItem) subItemList.add(catalogItem);
                            if (catalogItem.getUuid().equalsIgnoreCase(packItem.getUuid())) foundPackItem = true;
                        }
                        if (subItemList.size() > 0) {
                            // The section takes its display mode from the parent section and is
                            // built only when at least one pack follows.
                            followOnPuzzleSection = PuzzleSection.create("FollowOnSection", "follow_on_puzzle_packs_str", "ic_assistant_white_48dp", followSection.getDisplayMode(), subItemList);
                        }
                    }
                }
            }
            // Hand the result to the callback
            if (callback != null) callback.onLoaded(sortedList, followOnPuzzleSection);
        } else {
            // A null pack still reports back, so the body is made visible even though no grid is
            // built.
            if (callback != null) callback.onEmpty();
        }
    }

    /**
     * Builds the puzzle grid on the main thread.
     */
    final void populateGrid(List<CatalogItem> sortedPuzzlesList, PuzzleSection followOnPuzzleSection, boolean reloadRequired) {
        // A second non-reload result is ignored, so the existing adapter and its scroll position
        // are kept.
        if (puzzleAdapter != null && !reloadRequired) return; // already populated

        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int[] syncScreenSize = AppUtils.getScreenSize(this);
        int[] contentHolderSize = new int[]{contentHolder.getWidth(), contentHolder.getHeight()};
        int initWidth = landscape ? syncScreenSize[0] : syncScreenSize[1];
        // The measured content width is preferred; before layout it is 0, and the screen size
        // element chosen by orientation is used instead.
        int actualWidth = contentHolderSize[0] != 0 ? contentHolderSize[0] : initWidth;
        int[] sizes = computeGridSizes(this, actualWidth, sortedPuzzlesList.size());

        // The 7dp bottom gap is added only on a non-reload build, because each addItemDecoration
        // call adds another gap under every tile and reloads keep the first one.
        if (!reloadRequired) {
            final int padding = AppUtils.dpToPx(this, 7);
            puzzleRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = padding;
                }
            });
        }
        int span = sizes[0];
        int tileW = sizes[1];
        int tileH = sizes[2];
        gridLayoutManager = new GridLayoutManager(this, span, GridLayoutManager.VERTICAL, false);
        // Items whose view type is 1 take a whole row and all others take one column; with a span
        // of 3, such an item uses all 3.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return puzzleAdapter != null && puzzleAdapter.getItemViewType(position) == 1 ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        puzzleRecycler.setLayoutManager(gridLayoutManager);
        puzzleRecycler.setHasFixedSize(true);
        // A fresh adapter replaces any previous one, which becomes the marker that the grid is
        // built. This activity is passed as two of its arguments.
        puzzleAdapter = new PuzzleAdapter(sortedPuzzlesList, "", tileW, tileH, false, PuzzleCategoryActivity_ND_SPP.this, PuzzleCategoryActivity_ND_SPP.this);
        if (followOnPuzzleSection != null) {
            // Picking a follow-on pack plays a click sound, shows loading and then, after the UI
            // delay, rebinds to that pack with reload forced. That rebind rebuilds the grid on a
            // worker thread and scrolls back to the top. The events are logged after the rebind so
            // they carry the new pack.
            puzzleAdapter.addSection(followOnPuzzleSection, new PuzzleListListener() {
                @Override
                public void onDeleteRequested(CatalogItem sectionItem) {
                    // no-op
                }

                @Override
                public void onPuzzleSelected(final CatalogItem sectionItem, String packTitle) {
                    if (handler != null) {
                        playSound(50L, "button_click");
                        setBodyVisibilityShowLoading(View.INVISIBLE);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bindCategory(sectionItem, true);
                                logEvent(screenName3, KEY_FOLLOW_CATEGORY);
                                logEvent(LOG_PREFIX_EVENT_FOLLOW_ON_PUZZLE_CATEGORY, "open_category");
                            }
                        }, UI_DELAY_MILLIS);
                    }
                }

                @Override
                public void onSectionSelected(PuzzleSection sectionItem) {
                    // no-op
                }
            });
        }
        puzzleRecycler.setAdapter(puzzleAdapter);
    }

    /**
     * Returns {columns, tile width, tile height} in px. Portrait phones start at 2 columns,
     * landscape phones at 4, portrait tablets at 3 or 4 (above 12 cells) and landscape tablets at
     * 4 or 5 (above 8 cells). With fewer cells than columns, the count becomes the larger of the
     * cells and the orientation minimum. Columns then drop, never below 2, until tiles reach 130dp
     * (140dp on tablets). For example, a tablet 1200px wide at density 2 with 14 portrait cells
     * and 20px padding per tile gives 275px at 4 columns, under 280, so it drops to 3 columns of
     * 373px.
     */
    private int[] computeGridSizes(Context context, int width, int cellCount) {
        int[] sizes = new int[]{0, 0, 0};
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isTablet = AppUtils.isTabletDevice(context);
        float puzzleAspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);

        int twoDpPx = AppUtils.dpToPx(context, 2);
        int paddingAdjustPx = -twoDpPx;
        // The per-side padding is the item padding dimension minus 2dp, and every tile's full
        // padding (both sides) is subtracted from the width before dividing.
        float paddingPerSidePx = context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) + paddingAdjustPx;
        int paddingTotalPx = (int) (paddingPerSidePx * 2f);

        int minViewWidth = AppUtils.dpToPx(context, isTablet ? 140 : 130);
        int availableWidth = width - AppUtils.dpToPx(context, 10);

        int tabletLandscapeColumns = cellCount <= 8 ? 4 : 5;
        int tabletPortraitColumns = cellCount <= 12 ? 3 : 4;
        int itemsPerRow = isLandscape ? (!isTablet ? 4 : tabletLandscapeColumns) : (isTablet ? tabletPortraitColumns : 2);
        int minimumItemsPerRow = isLandscape ? (isTablet ? 5 : 4) : (isTablet ? 3 : 2);

        if (itemsPerRow > cellCount) itemsPerRow = Math.max(cellCount, minimumItemsPerRow);

        int availableSpace = availableWidth - (itemsPerRow * paddingTotalPx);
        int viewWidth = Math.round(availableSpace / (float) itemsPerRow);

        while (viewWidth < minViewWidth && itemsPerRow > 2) {
            itemsPerRow -= 1;
            availableSpace = availableWidth - (itemsPerRow * paddingTotalPx);
            viewWidth = Math.round(availableSpace / (float) itemsPerRow);
        }
        // The height follows from the width through the aspect-ratio dimension, rounded to the
        // nearest pixel.
        int viewHeight = Math.round(viewWidth * puzzleAspectRatio);
        sizes[0] = itemsPerRow;
        sizes[1] = viewWidth;
        sizes[2] = viewHeight;
        return sizes;
    }

    // ---------------------------------------------------------------------
    // Purchase / download / favourites logic
    // ---------------------------------------------------------------------

    private void showDeletePurchasedDialog() {
        // Only a subscribed pack offers removal, and a new confirmation dialog is built on each
        // tap; its listener uses the field it is stored in to dismiss it.
        if (puzzlePack.refreshSubscriptionStatus(true)) {
            deletePurchasedDialog = new ConfirmationDialog(this, true, new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void onDismissed() {
                    // no-op
                }

                @Override
                public void onResponse(String response) {
                    // The response is compared ignoring case; any response other than Positive
                    // just closes the dialog.
                    if (response.equalsIgnoreCase("Positive")) {
                        deletePurchasedDialog.dismissWithOptionalAnimation(true);
                        setBodyVisibilityShowLoading(View.VISIBLE);
                        logEvent(screenName3, KEY_PURCHASE_REMOVED);
                        logEvent(LOG_PREFIX_EVENT_COIN_PURCHASE, KEY_PUZZLE_CATEGORY_REMOVE_BUY);
                        PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND_SPP.this).removeFromPurchasedList(puzzlePack.getUuid(), new ResultCallback() {
                            @Override
                            public void onResult(Object response) {
                                // Loading ends on every result. Only a Boolean true hides the
                                // button after 300ms and shows the success toast; false or any
                                // other type shows the failure toast.
                                setBodyVisibilityHideLoading(View.VISIBLE);
                                if (response instanceof Boolean) {
                                    boolean result = (boolean) response;
                                    if (result) {
                                        if (handler != null) {
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removePurchasedButton.setVisibility(View.GONE);
                                                }
                                            }, 300L);
                                        }
                                        showToastFromResourceFor(R.string.successful_delete_purchased_item, 5000L);
                                    } else {
                                        showToastFromResourceFor(R.string.unable_to_delete_purchased_item, 8000L);
                                    }
                                } else {
                                    showToastFromResourceFor(R.string.unable_to_delete_purchased_item, 8000L);
                                }
                            }
                        });
                    } else {
                        deletePurchasedDialog.dismiss();
                    }
                }
            });
            deletePurchasedDialog.configure(R.string.delete_confirm, R.drawable.ic_delete_forever_white_48dp, R.string.agree_to_delete_purchased_item, R.string.yes_sure, R.drawable.ic_delete_forever_white_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            deletePurchasedDialog.usePositiveDefaultStyle();
            deletePurchasedDialog.show();
        }
    }

    private void addToFavourites() {
        if (puzzlePack != null && !puzzlePack.isCollected(true)) {
            // The database gets a new CatalogItem rebuilt from puzzlePack's JSON, not the object
            // the screen keeps using.
            CatalogItem addToFavouritesItem = CatalogItem.fromJson(puzzlePack.toJson(false));
            PuzzleListDatabase.getInstance(this).addToFavourites(addToFavouritesItem);
            // After this, the buttons swap with a fade, and the toast and event follow at once
            // without waiting for the animation.
            swapButtonVisibility(addFavouriteButton, removeFavouriteButton, true);
            showToastFromResourceFor(R.string.pack_added_to_your_list, 3500L);
            logEvent(LOG_PREFIX_EVENT_PUZZLE_CATEGORY, KEY_ADD_TO_FAVOURITES);
        }
    }

    private void removeFromFavourites() {
        if (puzzlePack != null && puzzlePack.isCollected(true)) {
            PuzzleListDatabase.getInstance(this).removeFromFavouritesList(puzzlePack.getUuid());
            swapButtonVisibility(removeFavouriteButton, addFavouriteButton, true);
            showToastFromResourceFor(R.string.pack_removed_from_your_list, 3500L);
            logEvent(LOG_PREFIX_EVENT_PUZZLE_CATEGORY, KEY_REMOVE_FROM_FAVOURITES);
        }
    }

    private void buyNow() {
        // The speech bubble is hidden even when no prompt follows.
        if (speechBubble3 != null) speechBubble3.hideBubble(false, false);
        // The prompt shows only for a priced pack that is not subscribed and once purchaseDialog
        // has been created.
        if (!puzzlePack.refreshSubscriptionStatus(true) && puzzlePack.getPrice() > 0 && purchaseDialog != null) {
            // Ask the user to confirm the purchase of the pack
            purchaseDialog.showPrompt(this, puzzlePack.getPrice(), R.string.purchase_this_package, true, new ResultCallback() {
                @Override
                public void onResult(Object response) {
                    try {
                        // Dialog asked to be presented
                        if ((boolean) response) {
                            purchaseDialog.show();
                            logEvent(screenName3, "purchase_request");
                            logEvent(LOG_PREFIX_EVENT_COIN_PURCHASE, KEY_PUZZLE_CATEGORY_BUY_NOW);
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Creates the play, download and purchase dialogs when missing.
     * Handles optional interstitial or playable content routing.
     */
    private void setupPurchaseFlows() {
        // Each dialog is created at most once; rebinds skip any that already exist. The fields are
        // filled in by the ready callbacks, not by these calls.
        if (configHelper == null) {
            DialogHost.show(this, new DialogHost.ResultListener() {
                @Override
                public void onResult(Intent intent) {
                    AppUtils.logInfo(TAG, "onConfigurationSelected");
                    // Return extras are added only for packs opened from a section and only while
                    // allowReturnToCallerActivity is on, which it is by default.
                    if (!parentSectionUuid.isEmpty()) {
                        if (SettingManager.getInstance(PuzzleCategoryActivity_ND_SPP.this).getBoolean("allowReturnToCallerActivity", true)) {
                            intent.putExtra("callerActivity", TAG);
                            intent.putExtra("parentPackUUID", puzzlePack.getUuid());
                            intent.putExtra("parentSectionUUID", parentSectionUuid);
                        }
                    }
                    // Launches with showInterstitial go through TransientInterstitialActivity
                    // after 150ms; others go to the play activity after the UI delay. isLeaving is
                    // set first so a late thumbnail is not applied.
                    if (intent.getBooleanExtra("showInterstitial", false)) {
                        intent.setClass(PuzzleCategoryActivity_ND_SPP.this, TransientInterstitialActivity.class);
                        isLeaving = true;
                        launchDelayed(intent, 150L);
                    } else {
                        intent.setClass(PuzzleCategoryActivity_ND_SPP.this, AppUtils.getPlayActivityClass(PuzzleCategoryActivity_ND_SPP.this));
                        isLeaving = true;
                        launchDelayed(intent, UI_DELAY_MILLIS);
                    }
                }

                @Override
                public void onCompleted() {
                    // no-op
                }
            }, new DialogHost.ReadyCallback() {
                @Override
                public void onReady(DialogHost host) {
                    configHelper = host;
                }
            });
        }
        if (downloadDialog == null) {
            PuzzleDownloadDialog.show(this, new PuzzleDownloadDialog.DownloadListener() {
                @Override
                public void onDownloaded(CatalogItem puzzlePackItem) {
                    try {
                        // isPurchased(true) being false is the case the download-all button was
                        // offered for; the database gets a JSON-rebuilt copy of the pack.
                        if (puzzlePack != null && !puzzlePack.isPurchased(true)) {
                            CatalogItem addToDownloadItem = CatalogItem.fromJson(puzzlePack.toJson(false));
                            PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND_SPP.this).addToDownloaded(addToDownloadItem);
                            playSound(50L, "puzzle_package_downloaded");
                            swapButtonVisibility(downloadAllButton, removeDownloadButton, true);
                        } else {
                            // The dialog is dismissed only on failure; on success the button swap
                            // is the only visible change here.
                            if (puzzlePack != null) downloadDialog.dismiss();
                            AppUtils.logDebug(TAG, "Unexpected error, we were unable to finalise your download! Please try again or alternatively contact support for help.");
                            showToastMessage("Unexpected error, we were unable to finalise your download! Please try again or alternatively contact support for help.");
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        if (puzzlePack != null) downloadDialog.dismiss();
                        AppUtils.logDebug(TAG, "Unexpected error, we were unable to complete your download! Please try again or alternatively contact support for help.");
                        showToastMessage("Unexpected error, we were unable to complete your download! Please try again or alternatively contact support for help.");
                    }
                }

                @Override
                public void onCancelled() {
                    // no-op
                }
            }, new PuzzleDownloadDialog.ShowCallback() {
                @Override
                public void onShown(PuzzleDownloadDialog dialog) {
                    downloadDialog = dialog;
                }
            });
        }
        if (purchaseDialog == null) {
            PurchaseDialog.show(this, new PurchaseDialog.PurchaseDialogListener() {
                @Override
                public void onPurchase(CatalogItem puzzlePurchased, int coinValue) {
                    try {
                        // The purchase is rechecked here because the pack may have changed since
                        // the prompt was shown.
                        if (puzzlePack != null && !puzzlePack.refreshSubscriptionStatus(true) && puzzlePack.getPrice() > 0) {
                            // The price is set to 0 on the live pack before copying, so both the
                            // stored entry and the rebind below see a free pack.
                            puzzlePack.setPrice(0);
                            CatalogItem addToPurchasedItem = CatalogItem.fromJson(puzzlePack.toJson(false));
                            PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND_SPP.this).addToPurchased(addToPurchasedItem);
                            // Coins are spent only after the pack is added to the purchased list.
                            PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND_SPP.this).spendCoins(coinValue);
                            refreshResourceLabelsOnUi(true);
                            // The coin count scales with the spend: above 1000 gives 60, above 101
                            // to 1000 gives 45, and anything else 25, so 500 coins give 45.
                            createCoinBurst(puzzleRecycler, coinValue > 1000 ? 60 : coinValue > 100 ? 45 : 25, 700L, true);
                            playSound(50L, "puzzle_package_purchased");
                            // The rebind makes the copy the current pack and shows the free-pack
                            // buttons. Because the adapter exists and reload is false, the grid is
                            // kept and only the body is shown.
                            bindCategory(addToPurchasedItem, false);
                            fadeOutView(buyNowButton, false);
                            fadeOutView(footerContainer, false);
                            // Each hide without animation comes first because fadeInButton acts
                            // only on a non-visible button; this makes its fade run even if
                            // bindCategory already showed the button.
                            fadeOutView(downloadAllButton, false);
                            fadeInButton(downloadAllButton, true);
                            fadeOutView(addFavouriteButton, false);
                            fadeInButton(addFavouriteButton, true);
                            purchaseDialog.dismissWithOptionalAnimation(false);
                            showToastFromResourceFor(R.string.thanks_for_purchase_tap_to_play, 3500L);
                            logEvent(screenName3, KEY_PURCHASE_CONFIRMED);
                        } else {
                            AppUtils.logDebug(TAG, "Unexpected error, we were unable to finalise your purchase! Please try again or alternatively contact support for help.");
                            showToastMessage("Unexpected error, we were unable to finalise your purchase! Please try again or alternatively contact support for help.");
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        AppUtils.logDebug(TAG, "Unexpected error, we were unable to complete your purchase! Please try again or alternatively contact support for help.");
                        showToastMessage("Unexpected error, we were unable to complete your purchase! Please try again or alternatively contact support for help.");
                    }
                }

                @Override
                public void onPlayOthers(ArrayList allPuzzles) {
                    if (purchaseDialog != null) {
                        // Offer other puzzles to play instead
                        if (allPuzzles != null && allPuzzles.size() > 0 && nextPuzzleToPlayView != null) {
                            nextPuzzleToPlayView.setOnTouchListener(null);
                            nextPuzzleToPlayView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && nextPuzzleToPlayView != null) {
                                        nextPuzzleToPlayView.hideBar(true);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            nextPuzzleToPlayView.setTitle(R.string.play_and_eran);
                            nextPuzzleToPlayView.showNextPuzzles(0L, allPuzzles, true, UI_DELAY_MILLIS, false, true);
                        }
                        purchaseDialog.dismiss();
                    }
                    // The event is logged even when purchaseDialog is null.
                    logEvent(screenName3, KEY_PLAY_OTHERS);
                }

                @Override
                public void onPurchaseRefused() {
                    if (purchaseDialog != null) purchaseDialog.dismiss();
                    logEvent(screenName3, KEY_PURCHASE_REFUSED);
                }

                @Override
                public void onBuyCoins() {
                    if (purchaseDialog != null) {
                        openInAppPurchase(false);
                        purchaseDialog.dismiss();
                    }
                    logEvent(screenName3, KEY_PURCHASE_COINS);
                }

                @Override
                public void onClosed() {
                    // no-op
                }
            }, new PurchaseDialog.PurchaseDialogCallback() {
                @Override
                public void onCreated(PurchaseDialog dialog) {
                    purchaseDialog = dialog;
                }
            });
        }
    }

    private void showRemoveDownloadDialog() {
        // The remove-download dialog is only offered when isPurchased(true) holds, the same test
        // that showed its button.
        if (puzzlePack != null && puzzlePack.isPurchased(true)) {
            removeDownloadDialog = new ConfirmationDialog(this, true, new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void onDismissed() {
                    // no-op
                }

                @Override
                public void onResponse(String response) {
                    if (response.equalsIgnoreCase("Positive")) {
                        // The database entry is removed and the buttons swap at once, before the
                        // dialog closes and before any cached images are deleted.
                        PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND_SPP.this).removeFromDownloadedList(puzzlePack.getUuid());
                        swapButtonVisibility(removeDownloadButton, downloadAllButton, true);
                        removeDownloadDialog.dismiss();
                        // Delete the cached images of the pack's puzzles in the background
                        if (puzzlePack.getSubItems().size() > 0) {
                            // Each sub-item's cached image is deleted on a worker thread. The loop
                            // reads puzzlePack when the thread runs, not when it is started.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (CatalogItem catalogItem : puzzlePack.getSubItems()) {
                                        PuzzleListDatabase.getInstance(PuzzleCategoryActivity_ND_SPP.this).deleteCachedImage(catalogItem.getUuid(), false);
                                    }
                                }
                            }).start();
                        }
                        logEvent(LOG_PREFIX_EVENT_PUZZLE_CATEGORY, KEY_REMOVE_FROM_DOWNLOAD);
                    } else {
                        removeDownloadDialog.dismiss();
                    }
                }
            });
            removeDownloadDialog.configure(R.string.remove_confirm, R.drawable.ic_delete_white_48dp, R.string.confirm_to_remove_downloaded_puzzle_package, R.string.remove, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            removeDownloadDialog.show();
        }
    }

    private void showDownloadConfirm() {
        // The confirmation is offered only for subscribed or free packs that are not already
        // marked by isPurchased(true).
        if (puzzlePack.refreshSubscriptionStatus(true) || puzzlePack.getPrice() == 0) {
            if (!puzzlePack.isPurchased(true)) {
                downloadConfirmDialog = new ConfirmationDialog(this, true, new ConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onDismissed() {
                        // no-op
                    }

                    @Override
                    public void onResponse(String response) {
                        if (response.equalsIgnoreCase("Positive")) {
                            downloadConfirmDialog.dismissWithOptionalAnimation(false);
                            // The download starts before the progress dialog shows; its result
                            // returns through onDownloaded in setupPurchaseFlows.
                            downloadDialog.beginDownload(puzzlePack, true);
                            downloadDialog.show();
                            logEvent(LOG_PREFIX_EVENT_PUZZLE_CATEGORY, KEY_DOWNLOAD_ALL);
                        } else {
                            downloadConfirmDialog.dismiss();
                        }
                    }
                });
                downloadConfirmDialog.configure(R.string.download_confirm, R.drawable.ic_file_download_white_48dp, R.string.confirm_to_download_puzzle_package, R.string.download, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
                downloadConfirmDialog.show();
            }
        }
    }

    private void swapButtonVisibility(final CompositeButton buttonOut, final CompositeButton buttonIn, boolean animated) {
        // Nothing happens unless the outgoing button is visible and the incoming one is not, so
        // repeated taps during a swap do nothing.
        if (buttonOut.getVisibility() == View.VISIBLE && buttonIn.getVisibility() != View.VISIBLE) {
            if (animated) {
                Animation fade = new AlphaAnimation(1.0f, 0.0f);
                fade.setDuration(400L);
                buttonOut.startAnimation(fade);
                // The listener is attached right after startAnimation; the animation only starts
                // on a later frame, so onAnimationEnd still fires. The incoming button then fades
                // in, about 800ms in total.
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // no-op
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        buttonOut.setVisibility(View.GONE);
                        fadeInButton(buttonIn, true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // no-op
                    }
                });
            } else {
                buttonOut.setVisibility(View.GONE);
                buttonIn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void fadeOutView(final View view, boolean animated) {
        // Acts only on a visible view. The animated path keeps the view VISIBLE until its 400ms
        // fade ends.
        if (view.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(400L);
                view.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // no-op
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // no-op
                    }
                });
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void fadeInButton(final CompositeButton button, boolean animated) {
        // Acts only on a button that is not visible. The animated path sets VISIBLE at once and
        // fades alpha from 0 to 1 over 400ms.
        if (button.getVisibility() != View.VISIBLE) {
            if (animated) {
                Animation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setDuration(400L);
                button.startAnimation(fade);
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    private void launchDelayed(final Intent intent, long delayMillis) {
        // After the delay the target starts with a slide-left transition. finishAffinity closes
        // this activity and those below it with the same affinity, and then the dialog host is
        // made non-cancelable.
        if (intent != null && handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    ActivityCompat.finishAffinity(PuzzleCategoryActivity_ND_SPP.this);
                    configHelper.setCancelableFlag(false);
                }
            }, delayMillis);
        }
    }

    private void logEvent(String screenName, String message) {
        // Events are dropped while puzzlePack is null, for example before restoreState has bound a
        // pack.
        if (puzzlePack != null) {
            Bundle params = new Bundle();
            // Every event carries the pack price as count, plus the name, UUID and action; for
            // example, spp_request is sent under the current screen name with action spp_request.
            params.putInt("count", puzzlePack.getPrice());
            params.putString("category_name", puzzlePack.getName());
            params.putString("category_uuid", puzzlePack.getUuid());
            params.putString("action", message);
            AppUtils.logAnalyticsEvent(getApplicationContext(), screenName, params);
        }
    }

    private void logViewItem() {
        if (puzzlePack != null) {
            // A view_item event with the pack's name, UUID and price, always in the
            // puzzle_category item category.
            Bundle params = new Bundle();
            params.putString("item_name", puzzlePack.getName());
            params.putString("item_id", puzzlePack.getUuid());
            params.putString("item_category", "puzzle_category");
            params.putInt("price", puzzlePack.getPrice());
            AppUtils.logAnalyticsEvent(getApplicationContext(), "view_item", params);
        }
    }

    private void processRewardedReward(String rewardType, Intent intent, int rewardCoins, int rewardPuzzles, int position) {
        if (rewardType != null) {
            // Reward types are compared ignoring case; coin rewards need an amount above zero
            // and an initialised database, and puzzle rewards need an intent.
            if (rewardType.equalsIgnoreCase("COIN_REWARD")) {
                AppUtils.logDebug(TAG, "processRewardedVideoReward -> COIN_REWARD");
                if (PuzzleListDatabase.isInitialized() && rewardCoins > 0) {
                    PuzzleListDatabase.peekInstance().addCoins(rewardCoins);
                }
            } else if (rewardType.equalsIgnoreCase("PUZZLE_REWARD") && intent != null) {
                AppUtils.logDebug(TAG, "processRewardedVideoReward -> PUZZLE_REWARD");
                // A puzzle reward goes straight to the play activity through launchDelayed, which
                // also closes this screen's affinity stack.
                intent.setClass(PuzzleCategoryActivity_ND_SPP.this, AppUtils.getPlayActivityClass(PuzzleCategoryActivity_ND_SPP.this));
                launchDelayed(intent, UI_DELAY_MILLIS);
            }
        }
    }

    private void initAds() {
        try {
            // Ads are only preloaded when the database is initialised, the user is not ad-free and
            // AdManager is initialised; both loads pass a null listener.
            if (PuzzleListDatabase.isInitialized() && !PuzzleListDatabase.peekInstance().isAdFree()) {
                if (AdManager.isInitialized()) {
                    AdManager.getInstance().loadRewardedVideo(this, null);
                    AdManager.getInstance().loadInterstitial(this, null);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Result contract between the worker thread and the UI. loadSortedPuzzles calls onEmpty when
     * the pack is null and otherwise onLoaded with the sorted items and a follow-on section, which
     * is null when no pack follows. Both are called on the worker thread, so an implementation
     * must move view work to the main thread, as PackLoadForwarder does.
     */
    interface PackLoadCallback {
        void onEmpty();

        void onLoaded(List sortedList, PuzzleSection followOnSection);
    }

}
