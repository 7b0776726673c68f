/*
 * Shows a scrollable grid of daily puzzles beneath a collapsing header whose picture and tint come
 * from the first puzzle. After onCreate, a 300 ms delayed step binds views, sets up the puzzle
 * dialog and ads, and starts a worker thread. That thread builds the list from one catalog section
 * plus older daily puzzles and posts it back to the main thread, where the count labels, header
 * image and recycler grid are filled in. Grid columns and thumbnail sizes come from
 * computeGridLayout, both at first load and on orientation change. Picking a puzzle opens the
 * dialog, whose result launches the play or interstitial screen after a short delay. The shared
 * navigating flag stops late image callbacks from repainting the header once the activity is
 * leaving.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.AppBarLayout;

import ads.AdManager;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import app.catalog.PuzzleSection;

import app.config.AppUtils;
import app.config.ScreenLayout;
import app.config.SettingManager;

import dialogs.DialogHost;

import imaging.ImageBlurHelper;
import puzzlelist.PuzzleAdapter;
import puzzlelist.PuzzleListListener;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Puzzle taps arrive from the adapter through PuzzleListListener, and rewards arrive from
 * AdManager through PendingRewardListener; of the list callbacks, only puzzle selection leads to
 * any action here.
 */
public class DailyPuzzlesActivity extends CustomAppThemedActivityBase implements PuzzleListListener, AdManager.PendingRewardListener {

    private static final String TAG = "DailyPuzzlesActivity";

    private AppBarLayout appBarLayout;
    private ImageView categoryImage;
    private LinearLayout headerTopSpacer;
    private LinearLayout headerContainer;
    private LinearLayout contentContainer;
    private RelativeLayout headerHolder;
    private LinearLayout categoryTitleHolder;
    private LinearLayout categoryTitlePortHolder;
    private LinearLayout categoryTitleLandHolder;
    /**
     * Each title and count label has a twin ending in 2, and both members of a pair always get the
     * same text and visibility, so whichever title holder is showing is up to date.
     */
    private LabelView categoryTitleLabel;
    private LabelView itemsCountLabel;
    private LabelView categoryTitleLabel2;
    private LabelView itemsCountLabel2;

    private LinearLayout contentHolder;
    private RecyclerView puzzleRecycler;
    /**
     * Created in the same setupRecycler call as puzzleAdapter and null until then, which is why
     * onConfigurationChanged checks both before touching the grid.
     */
    private GridLayoutManager layoutManager;
    private PuzzleAdapter puzzleAdapter;
    /**
     * Assigned only from the DialogHost ready callback, so it can still be null for a while after
     * bindViews runs.
     */
    private DialogHost dialogHost;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * every runnable posted to it, including the list handed over by the worker thread, runs on
     * the UI thread.
     */
    final Handler handler = new Handler();

    /**
     * Set to true when going back or when a launch starts, and never reset; the header image
     * callbacks check it and stop updating views once it is set.
     */
    private boolean navigating = false;
    /**
     * Filled by loadDailyPuzzles on the worker thread; while it holds items, later loads return it
     * as is instead of querying the database again.
     */
    private List dailyPuzzles = new ArrayList<CatalogItem>();

    @Override
    public void onPuzzleSelected(CatalogItem metadata, String sectionUuid) {
        // The section id is ignored; every tap goes to the one puzzle dialog.
        showPuzzleDialog(metadata);
    }

    @Override
    public void onSectionSelected(PuzzleSection section) {
        // no-code: nothing to do
    }

    @Override
    public void onDeleteRequested(CatalogItem puzzle) {
        // no-code: nothing to do
    }

    @Override
    public void onBackPressed() {
        // A task root has nothing beneath it, so the puzzle list is started and every activity of
        // this task affinity is finished, leaving the list as the screen to return to; otherwise
        // this activity just finishes. Both paths use the same slide-to-right transition.
        super.onBackPressed();
        navigating = true;
        if(isTaskRoot()) {
            startActivity(new Intent(DailyPuzzlesActivity.this, PuzzleListActivity.class));
            overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
            ActivityCompat.finishAffinity(this);
        }
        else {
            finish();
            overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both are set in the same setupRecycler call, so a rotation before the list has loaded
        // gets only the superclass handling, and the title holders and theme sizes below are left
        // unchanged.
        if (layoutManager == null || puzzleAdapter == null) {
            return;
        }

        // detect new orientation without inspecting the screen size
        final boolean isLandscapeNow = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        // compute screen size based on the NEW orientation
        int[] screen = AppUtils.getScreenSize(this);
        // Takes the first entry from getScreenSize in landscape and the second otherwise; unlike
        // setupRecycler, the measured contentHolder width is not consulted here.
        int screenSize = isLandscapeNow ? screen[0] : screen[1];

        // compute new grid parameters for current display
        int[] params = computeGridLayout(this, screenSize, puzzleAdapter.getItemCount());
        int spanCount = params[0];
        int itemWidth = params[1];
        int itemHeight = params[2];

        // detach current layout manager so we can safely change it
        puzzleRecycler.setLayoutManager(null);
        layoutManager.setSpanCount(spanCount);
        puzzleRecycler.setLayoutManager(layoutManager);

        // full adapter refresh because both column count and item width change
        puzzleRecycler.setAdapter(null);
        puzzleAdapter.updateLayout(itemWidth, itemHeight);
        puzzleRecycler.setAdapter(puzzleAdapter);

        // Only the PHONE_LANDSCAPE result shows the landscape title holder; every other layout
        // result shows the portrait one, the same choice bindViews makes.
        if (ScreenLayout.detectLayout(this) == ScreenLayout.PHONE_LANDSCAPE) {
            categoryTitlePortHolder.setVisibility(View.GONE);
            categoryTitleLandHolder.setVisibility(View.VISIBLE);
        }
        else {
            categoryTitleLandHolder.setVisibility(View.GONE);
            categoryTitlePortHolder.setVisibility(View.VISIBLE);
        }
        // Reapplied after the holder swap so the header, thumbnail and spacer sizes follow the
        // current theme attributes.
        applyThemeDimensions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setLayoutResId(R.layout.custom_app_themed_layout_floating_title);
        super.onCreate(savedInstanceState);
        // When content is not allowed, the method returns before any content or delayed setup, so
        // views are never bound, no list is loaded and no reward listener is registered.
        if (isContentAllowed() == false) {
            return;
        }
        super.setContentView(R.layout.activity_daily_puzzles);
        AppUtils.logInfo(TAG, "onCreate");
        //***********************************************
        //* initialize interface
        //***********************************************
        super.setTitleText(-1);
        super.setTitleIcon(-1);
        super.setTitleBackground(-1);
        super.setSettingsVisibility(View.GONE);
        super.setBackStackVisibility(View.VISIBLE);
        // The body stays hidden behind the loading state until onPuzzlesLoaded calls
        // setBodyVisibilityHideLoading.
        super.setBodyVisibilityShowLoading(View.INVISIBLE);
        // View binding and all later setup wait 300 ms on the main handler; every field that
        // bindViews fills is null until then, so code reached earlier must cope with nulls.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bindViews();
                // The reward listener is registered only if AdManager is already initialized at
                // this moment; otherwise onPendingReward is never wired up for this screen.
                if(AdManager.isInitialized()) AdManager.getInstance().setPendingRewardListener(DailyPuzzlesActivity.this);
                trackEvent("daily_puzzles_view", "view_more");
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Glide.get call that follows uses the process-wide Glide instance, so clearing its
        // memory cache affects every screen, not only this header image.
        AppUtils.logInfo(TAG, "onDestroy");
        // release cached images
        Glide.get(this).clearMemory();
    }

    @Override
    public void onPendingReward(String rewardType, Intent rewardIntent, int amount, int secondValue, int thirdValue) {
        AppUtils.logInfo(TAG, "onRewardedVideoPendingReward");
        processRewardedVideoReward(rewardType, rewardIntent, amount, secondValue, thirdValue);
    }

    private void setupDialogs() {
        // A host is requested only while dialogHost is null; the host itself arrives later through
        // onReady, and taps before then are ignored by showPuzzleDialog.
        if (dialogHost == null) {
            DialogHost.show(this, new DialogHost.ResultListener() {
                @Override
                public void onCompleted() {
                    // no-code: nothing to do...
                }
                @Override
                public void onResult(Intent result) {
                    AppUtils.logInfo(TAG, "onConfigurationSelected");
                    // The callerActivity extra is added unless the allowReturnToCallerActivity
                    // setting is stored as false; it defaults to true.
                    if(SettingManager.getInstance(DailyPuzzlesActivity.this).getBoolean("allowReturnToCallerActivity", true)) {
                        result.putExtra("callerActivity", "DailyPuzzlesActivity");
                    }
                    // An interstitial result is routed through TransientInterstitialActivity after
                    // 150 ms; any other result starts the play activity chosen by AppUtils after
                    // 300 ms. In both cases navigating is set before the delay, so header image
                    // callbacks stop touching views.
                    if(result.getBooleanExtra("showInterstitial", false)) {
                        result.setClass(DailyPuzzlesActivity.this, TransientInterstitialActivity.class);
                        navigating = true;
                        launchAfterDelay(result, 150);
                    }
                    else {
                        result.setClass(DailyPuzzlesActivity.this, AppUtils.getPlayActivityClass(DailyPuzzlesActivity.this));
                        navigating = true;
                        launchAfterDelay(result, 300);
                    }
                }
            }, new DialogHost.ReadyCallback() {
                @Override
                public void onReady(DialogHost host) {
                    dialogHost = host;
                }
            });
        }
    }

    /**
     * Builds the grid only once; later calls return at once because puzzleAdapter is already set,
     * so the decoration and layout manager are never added twice.
     */
    private void setupRecycler(List puzzles) {
        if (puzzleAdapter == null) {
            // determine orientation
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            // screen size depends on orientation
            int[] screen = AppUtils.getScreenSize(this);
            int screenSize = isLandscape ? screen[0] : screen[1];

            // measure actual content width for accurate grid math
            int[] container = {
                    contentHolder.getWidth(),
                    contentHolder.getHeight()
            };

            // prefer measured parent size when available
            if (container[0] != 0) {
                // contentHolder reports width 0 until it has been laid out; once it is measured,
                // its width replaces the screen dimension. For example, a 1080 px screen with a
                // 1040 px holder computes columns from 1040.
                screenSize = container[0];
            }

            // compute column count and item sizes
            int[] params = computeGridLayout(this, screenSize, puzzles.size());
            // Only the bottom offset is set, giving a 7 dp gap below each item; the left, right
            // and top offsets stay 0.
            final int padding = AppUtils.dpToPx(this, 7);

            // apply item spacing without manual margins in adapter
            puzzleRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = padding;
                }
            });

            int spanCount = params[0];
            int itemWidth = params[1];
            int itemHeight =  params[2];

            // configure recycler
            layoutManager = new GridLayoutManager(this, spanCount, RecyclerView.VERTICAL, false);
            puzzleRecycler.setLayoutManager(layoutManager);
            puzzleRecycler.setHasFixedSize(true);

            // adapter for current params
            puzzleAdapter = new PuzzleAdapter(puzzles, "", itemWidth, itemHeight, false, this, this);
            puzzleRecycler.setAdapter(puzzleAdapter);
        }
    }

    /**
     * Returns {spanCount, itemWidth, itemHeight} in pixels. Columns start from device and
     * orientation defaults and are reduced while the thumbnail would be narrower than 130 dp (140
     * dp on tablets), stopping at 2. Example, phone portrait, 20 items, 1080 px screen, 10 dp = 30
     * px, horizontalPadding 30 px: usable width is 1050, and two columns give (1050 − 60) / 2 =
     * 495 px, above the 390 px minimum, so the result is {2, 495, round(495 × ratio)}.
     */
    private int[] computeGridLayout(Context context, int screenSize, int itemCount) {
        int[] result = { 0, 0, 0 };

        // device config
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isTablet = AppUtils.isTabletDevice(context);

        // puzzle shape ratio loaded from dimens
        float itemAspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);

        // offsets
        final int negativeItemOffset = -AppUtils.dpToPx(context, 2);
        // The item padding from resources, less 2 dp; it is doubled below for the two sides of
        // each column and truncated to whole pixels.
        final float visualItemOffset = context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp)
                + negativeItemOffset;

        // width padding subtracted twice
        int horizontalPadding = (int) (visualItemOffset * 2);

        // target minimum thumbnail width
        int targetThumbWidth = isTablet ? 140 : 130;
        targetThumbWidth = AppUtils.dpToPx(context, targetThumbWidth);

        // usable layout width after outer padding
        int outerPadding = AppUtils.dpToPx(context, 10);
        int usableWidth = screenSize - outerPadding;

        final int smallCount = 8;

        // choose preferred columns based on count / orientation / device
        int preferredColumns;
        // This count-based choice survives only for tablets in landscape (4 columns up to 8 items,
        // 5 above); every other case is overwritten just below, with 4 for phone landscape, 3 for
        // tablet portrait and 2 for phone portrait.
        if (itemCount <= smallCount) {
            preferredColumns = 4;
        }
        else {
            preferredColumns = 5;
        }

        // device / orientation based defaults
        if (isLandscape) {
            if (!isTablet) {
                // phone landscape
                preferredColumns = 4;
            }
        }
        else if (isTablet) {
            preferredColumns = 3;
        }
        else {
            preferredColumns = 2;
        }

        // minimum useful columns
        int minColumns;
        if (isLandscape) {
            if (isTablet) {
                // tablet landscape
                minColumns = 5;
            }
            else {
                // phone landscape
                minColumns = 4;
            }
        }
        else if (isTablet) {
            // tablet portrait
            minColumns = 3;
        }
        else {
            // phone portrait
            minColumns = 2;
        }

        // final target columns
        int targetColumns = preferredColumns;

        // keep grid healthy if item count is too low
        if (targetColumns > itemCount) {
            // Applies only when there are fewer items than preferred columns, and then uses the
            // larger of the item count and the device minimum. Example, tablet landscape with 3
            // items: 4 exceeds 3, so max(3, 5) gives 5 columns; 0 items also yields the minimum.
            // targetColumns is therefore at least 2, and the division below is never by zero.
            targetColumns = Math.max(itemCount, minColumns);
        }

        // compute width before enforcing any minimum size
        float rawItemWidth = (float) (usableWidth - horizontalPadding * targetColumns) / targetColumns;

        // start assuming the ideal width fits
        int itemWidth = Math.round(rawItemWidth);
        // The loop below removes one column at a time while the rounded width is under
        // targetThumbWidth, and it stops at 2 even if items are still too narrow. Example with
        // 1000 px usable width, 30 px padding and a 420 px minimum: 5 columns give 170 px, then 4
        // give 220, 3 give 303 and 2 give 470.
        int spanCount = targetColumns;

        // reduce columns only when width falls below requirement
        while (itemWidth < targetThumbWidth && spanCount > 2) {
            // remove one span and try again
            spanCount--;

            // recalculate width after fewer columns
            rawItemWidth = (float) (usableWidth - horizontalPadding * spanCount) / spanCount;
            itemWidth = Math.round(rawItemWidth);
        }

        // compute final thumbnail height from real shape ratio
        int itemHeight = Math.round(itemWidth * itemAspectRatio);

        // Height follows the final width through the puzzle_mask_aspect_ratio value, so dropping
        // columns also makes rows taller.
        result[0] = spanCount;
        result[1] = itemWidth;
        result[2] = itemHeight;
        return result;
    }

    /**
     * The view is hidden first, and Glide fetches the path picked by
     * getBestThumbnailPathByContainerSize for the item's display path; the listener shows the view
     * again only if a bitmap arrives while navigating is still false. Any exception is logged and
     * the header stays as it was.
     */
    private void loadCategoryImage(final CatalogItem category) {
        try {
            if(categoryImage != null) {
                categoryImage.setVisibility(View.INVISIBLE);
                Glide.with(this)

                        .load(AppUtils.getBestThumbnailPathByContainerSize(DailyPuzzlesActivity.this, category.getDisplayPath(DailyPuzzlesActivity.this, true, true), 749, 504))
                        .asBitmap()
                        .priority(Priority.HIGH)
                        .listener(new RequestListener() {
                            // Returning true from both callbacks tells Glide the listener has
                            // handled the result, so Glide does not place the raw bitmap or an
                            // error image into categoryImage; the view gets only the processed
                            // bitmap from applyCategoryImage.
                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                return handleResourceReady((Bitmap)resource, (String)model, target, isFromMemoryCache, isFirstResource);
                            }

                            @Override
                            public boolean onException(Exception error, Object model, Target target, boolean isFirstResource) {
                                return handleLoadFailure(error, (String)model, target, isFirstResource);
                            }

                            public boolean handleLoadFailure(Exception error, String model, Target target, boolean isFirstResource) {
                                // On failure the header stays hidden, and the error is not logged.
                                categoryImage.setVisibility(View.INVISIBLE);
                                return true;
                            }

                            public boolean handleResourceReady(Bitmap resource, String model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // The dominant color is computed before applyCategoryImage runs,
                                // and both happen only while navigating is false.
                                if(navigating == false) {
                                    categoryImage.setVisibility(View.VISIBLE);
                                    applyCategoryImage(category, resource, extractDominantColor(resource));
                                }
                                return true;
                            }

                            // Gives Palette's dominant color, with black at alpha 120 as the
                            // fallback when there is none; it returns 0 for a null bitmap or an
                            // exception, which applyGradientBackground treats as no tint.
                            private int extractDominantColor(Bitmap bitmap) {
                                try {
                                    if(bitmap != null) {
                                        Palette palette = Palette.from(bitmap).generate();
                                        if (palette != null) {
                                            return palette.getDominantColor(Color.argb(120, 0, 0, 0));
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return 0;

                            }

                        })
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .into(categoryImage);
            }
        }
        catch(Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Runs on the worker thread. It passes the cached list to callback if the list already has
     * items, null if the database is not initialized or the section is missing, and otherwise a
     * freshly built list that may be empty. An empty result leaves the cache empty, so the next
     * call queries again.
     */
    private void loadDailyPuzzles(ResultCallback callback) {
        if(dailyPuzzles.size() == 0) {
            if(PuzzleListDatabase.isInitialized()) {
                PuzzleSection section = PuzzleListDatabase.peekInstance().findSection("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
                if(section != null) {
                    // new ArrayList puts the element references into a separate list, so the
                    // removal and additions below do not change the section's own item list.
                    dailyPuzzles = new ArrayList<CatalogItem>(section.clone().getItems());
                    if(dailyPuzzles.size() > 0) {
                        CatalogItem oldPuzzlesItem = null;
                        // Hides the price on items that don't show the usage prompt and remembers
                        // the last item whose call to action is oldDailyPuzzles; after the loop,
                        // only that one entry is removed.
                        for(Iterator iterator = dailyPuzzles.iterator(); iterator.hasNext();) {
                            CatalogItem item = (CatalogItem) iterator.next();
                            // setPriceVisible(false) is applied only to items where
                            // shouldShowUsagePrompt is false.
                            if(item.shouldShowUsagePrompt() == false) {
                                item.setPriceVisible(false);
                            }
                            if(item.getCallToAction().equalsIgnoreCase("oldDailyPuzzles")) {
                                oldPuzzlesItem = item;
                            }
                        }
                        if(oldPuzzlesItem != null) {
                            dailyPuzzles.remove(oldPuzzlesItem);
                        }
                        // Videos are forced on the older puzzles when either force setting is on;
                        // the random-video option defaults to true and both force options to
                        // false.
                        boolean forceVideosOnAll = SettingManager.getInstance(DailyPuzzlesActivity.this).getBoolean("forceVideosOnAllDailyPuzzles", false);
                        boolean forceVideosOnOlder = SettingManager.getInstance(DailyPuzzlesActivity.this).getBoolean("forceVideosOnOlderDailyPuzzles", false);
                        boolean randomVideosOnOldest = SettingManager.getInstance(DailyPuzzlesActivity.this).getBoolean("randomVideosOnOldestDailyPuzzles", true);
                        // The older puzzles are requested relative to the last item left after the
                        // removal and are appended after the section's own items, so the grid
                        // lists section items first.
                        ArrayList randomPuzzles = PuzzleListDatabase.peekInstance().getOldestDailyPuzzles((CatalogItem) dailyPuzzles.get(dailyPuzzles.size() - 1), 112, randomVideosOnOldest, forceVideosOnAll == true || forceVideosOnOlder == true ? true : false);
                        if(randomPuzzles != null && randomPuzzles.size() > 0) {
                            dailyPuzzles.addAll(randomPuzzles);
                        }
                    }
                    if(callback != null) {
                        callback.onResult(dailyPuzzles);
                    }
                }
                else {
                    if(callback != null) {
                        callback.onResult(null);
                    }
                }
            }
            else {
                if(callback != null) {
                    callback.onResult(null);
                }
            }
        }
        else {
            if(callback != null) {
                callback.onResult(dailyPuzzles);
            }
        }
    }

    /**
     * Loads off the main thread and posts only non-null ArrayList results to handler. A null
     * result posts nothing, so onPuzzlesLoaded does not run and the loading state set in onCreate
     * stays. Exceptions from loading are logged and dropped.
     */
    private void loadDailyPuzzlesAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadDailyPuzzles(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (result != null) {
                                if (result instanceof ArrayList<?>) {
                                    try {
                                        final List puzzles = (List<CatalogItem>) result;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onPuzzlesLoaded(puzzles);
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        AppUtils.logException(e);
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        }).start();
    }

    /**
     * For a non-empty list, fills both count labels, loads the header from the first item and
     * builds the grid; the loading state is then cleared even for an empty list, unless an earlier
     * step throws. The count text replaces XX in package_puzzle_count, so 14 items turn XX into
     * 14.
     */
    private void onPuzzlesLoaded(List list) {
        try {
            if(list != null && list.size() > 0) {
                itemsCountLabel.setVisibility(View.VISIBLE);
                itemsCountLabel2.setVisibility(View.VISIBLE);
                String countText = getResources().getString(R.string.package_puzzle_count).replace("XX", String.valueOf(list.size()));
                itemsCountLabel.setText(countText);
                itemsCountLabel2.setText(countText);
                loadCategoryImage((CatalogItem) list.get(0));
                setupRecycler(list);
            }
            setBodyVisibilityHideLoading(View.VISIBLE);
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Acts on two reward types, compared without case. COIN_REWARD adds amount when it is positive
     * and the database is initialized; PUZZLE_REWARD points the supplied intent at the play
     * activity and launches it after 300 ms. A null or any other type does nothing.
     */
    private void processRewardedVideoReward(String rewardType, Intent rewardIntent, int amount, int secondValue, int thirdValue) {
        if (rewardType != null && rewardType.equalsIgnoreCase("COIN_REWARD")) {
            AppUtils.logDebug(TAG, "processRewardedVideoReward -> COIN_REWARD");
            // reward coins
            if (PuzzleListDatabase.isInitialized()) {
                if (amount > 0) {
                    PuzzleListDatabase.peekInstance().addCoins(amount);
                }
            }
        }
        else if (rewardType != null && rewardType.equalsIgnoreCase("PUZZLE_REWARD")) {
            AppUtils.logDebug(TAG, "processRewardedVideoReward -> PUZZLE_REWARD");
            // reward puzzle to play
            if (rewardIntent != null) {
                rewardIntent.setClass(DailyPuzzlesActivity.this, AppUtils.getPlayActivityClass(this));
                launchAfterDelay(rewardIntent, 300);
            }
        }
    }

    private void requestAds() {
        try {
            // Preloads a rewarded video and an interstitial unless the player is ad-free or the
            // database or AdManager is not initialized; failures are only logged.
            if (PuzzleListDatabase.isInitialized() && PuzzleListDatabase.peekInstance().isAdFree() == false) {
                if (AdManager.isInitialized()) {
                    AdManager.getInstance().loadRewardedVideo(DailyPuzzlesActivity.this, null);
                    AdManager.getInstance().loadInterstitial(DailyPuzzlesActivity.this, null);
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns the output of centerCropBitmap passed through applyFadeGradient from 0x99000000 to
     * transparent, or null when the input is missing or recycled, the crop yields nothing usable,
     * or an exception is logged. A width or height of 0 or less, as from a view not yet laid out,
     * falls back to the bitmap's own size.
     */
    private Bitmap scaleAndCropBitmap(Bitmap bitmap, int width, int height) {
        try {
            if (bitmap != null && !bitmap.isRecycled()) {

                // if no target size given, fall back to bitmap size
                if (width <= 0 || height <= 0) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }

                // center-crop bitmap to the target size
                Bitmap cropped = AppUtils.centerCropBitmap(bitmap, width, height);

                if (cropped != null && !cropped.isRecycled()) {
                    return AppUtils.applyFadeGradient(cropped, 0x99000000, 0x00000000);
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
        return null;
    }

    /**
     * Mystery items are blurred before cropping, while other items are only cropped. navigating is
     * checked again before each result is set, so once it is true the view keeps what it had. The
     * tint is applied whenever the incoming bitmap was usable, even if a later step gave null.
     */
    private void applyCategoryImage(final CatalogItem category, Bitmap bitmap, int dominantColor) {
        try {
            if(navigating == false) {
                if(categoryImage != null && bitmap != null && !bitmap.isRecycled()) {
                    if(category.unlockMystery()) {
                        // blur before crop
                        bitmap = ImageBlurHelper.blur(this, bitmap);

                        if(navigating == false) {
                            if(bitmap != null && !bitmap.isRecycled()) {
                                // center crop for consistent fill
                                bitmap = scaleAndCropBitmap(bitmap, categoryImage.getWidth(), categoryImage.getHeight());

                                if(navigating == false) {
                                    if(bitmap != null && !bitmap.isRecycled()) {
                                        // assign to image view after all transforms
                                        categoryImage.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // center crop for consistent fill
                        bitmap = scaleAndCropBitmap(bitmap, categoryImage.getWidth(), categoryImage.getHeight());
                        if(navigating == false) {
                            if(bitmap != null && !bitmap.isRecycled()) {
                                // assign to image view after transform
                                categoryImage.setImageBitmap(bitmap);
                            }
                        }
                    }
                    applyGradientBackground(dominantColor);
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Each size is read from the puzzle_play theme attributes with 0 as the default and applied
     * only when non-zero, so a theme that leaves one out keeps the layout's own value. The content
     * cast needs a CoordinatorLayout parent; otherwise the exception is logged and the spacer and
     * padding steps are skipped.
     */
    private void applyThemeDimensions() {
        try {
            ViewGroup.LayoutParams imageParams = categoryImage.getLayoutParams();
            imageParams.height  =(int)getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppThumbnailHeight, 0f);
            if(imageParams.height != 0) categoryImage.setLayoutParams(imageParams);

            ViewGroup.LayoutParams headerParams = headerContainer.getLayoutParams();
            headerParams.height  =(int)getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppHeaderHeight, 0f);
            if(headerParams.height != 0) headerContainer.setLayoutParams(headerParams);

            ViewGroup.MarginLayoutParams contentParams = (CoordinatorLayout.LayoutParams) contentContainer.getLayoutParams();
            int contentTopMargin =(int)getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppContentTopOverlap, 0f);
            if(contentTopMargin != 0) {
                // Sets only the top margin; the left, right and bottom margins are reset to 0.
                contentParams.setMargins(0, contentTopMargin, 0, 0);
                contentContainer.setLayoutParams(contentParams);
            }

            ViewGroup.LayoutParams spacerParams = headerTopSpacer.getLayoutParams();
            spacerParams.height  =(int)getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppSpacerSize, 0f);
            if(spacerParams.height != 0) headerTopSpacer.setLayoutParams(spacerParams);

            int headerBottomPadding =(int)getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppHeaderBottomPadding, 0f);
            if(headerBottomPadding != 0) headerHolder.setPadding(headerHolder.getPaddingLeft(), headerHolder.getPaddingTop(), headerHolder.getPaddingRight(), headerBottomPadding);

        }
        catch(Exception e) {
            AppUtils.logException(e);
        }
    }

    private void applyGradientBackground(int dominantColor) {
        // 0 is the no-color result from extractDominantColor, so the existing background is kept.
        // Otherwise the color's own alpha is replaced by 55 and the tint fades to transparent
        // toward the bottom; for 0xFF336699 the top color is 0x37336699.
        if(dominantColor != 0) {
            try {
                int alpha = 55;
                int red = Color.red(dominantColor);
                int green = Color.green(dominantColor);
                int blue = Color.blue(dominantColor);
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { Color.argb(alpha, red, green, blue), 0x00000000 });
                contentContainer.setBackground(gradient);
            }
            catch(Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    private void showPuzzleDialog(CatalogItem puzzle) {
        // dialogHost is null until DialogHost reports ready. A tap before then is ignored.
        if (dialogHost == null) {
            return;
        }
        dialogHost.setPuzzle(puzzle);
        dialogHost.showDialog();
    }

    /**
     * After the delay, starts the intent with a slide-to-left transition, finishes every activity
     * of this task affinity including this one, and marks the dialog as not cancelable. A null
     * intent is ignored.
     */
    private void launchAfterDelay(Intent launchIntent, long delay) {
        if(launchIntent != null) {
            if(handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(launchIntent);
                        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        ActivityCompat.finishAffinity(DailyPuzzlesActivity.this);
                        dialogHost.setCancelableFlag(false);
                    }
                }, delay);
            }
        }
    }

    private void trackEvent(String eventKey, String eventValue) {
        Bundle params = new Bundle();
        params.putString("action", eventValue);
        AppUtils.logAnalyticsEvent(getApplicationContext(), eventKey, params);
    }

    /**
     * Each view is looked up only while its field is null. Order matters after binding: title
     * holders and theme sizes come first, then the offset listener and labels, and loading starts
     * last, after the dialog host and ads have been requested, so the loaded list always finds
     * bound views.
     */
    private void bindViews() {
        if(appBarLayout == null) {
            appBarLayout =findViewById(R.id.pnlCategoryAppBarLayout);
        }

        if(categoryImage == null) {
            categoryImage =findViewById(R.id.imgCategoryThumbnail);
        }
        if(headerTopSpacer == null) {
            headerTopSpacer =findViewById(R.id.pnlHeaderTopSpacer);
        }
        if(headerContainer == null) {
            headerContainer =findViewById(R.id.pnlHeaderContainer);
        }
        if(contentContainer == null) {
            contentContainer =findViewById(R.id.pnlContentContainer);
        }
        if(headerHolder == null) {
            headerHolder =findViewById(R.id.pnlHeaderHolder);
        }
        if(categoryTitleHolder == null) {
            categoryTitleHolder =findViewById(R.id.pnlCategoryTitle);
        }
        if(categoryTitleLabel == null) {
            categoryTitleLabel =findViewById(R.id.txtCategoryTitle);
        }
        if(categoryTitleLabel2 == null) {
            categoryTitleLabel2 =findViewById(R.id.txtCategoryTitle2);
        }
        if(itemsCountLabel == null) {
            itemsCountLabel =findViewById(R.id.txtCategoryItemsCount);
        }
        if(itemsCountLabel2 == null) {
            itemsCountLabel2 =findViewById(R.id.txtCategoryItemsCount2);
        }
        if(contentHolder == null) {
            contentHolder =findViewById(R.id.pnlContentHolder);
        }
        if(puzzleRecycler == null) {
            puzzleRecycler =findViewById(R.id.puzzleCategory);
        }

        if(categoryTitlePortHolder == null) {
            categoryTitlePortHolder =findViewById(R.id.pnlCategoryTitlePortHolder);
        }

        if(categoryTitleLandHolder == null) {
            categoryTitleLandHolder =findViewById(R.id.pnlCategoryTitleLandHolder);
        }

        // hide both title holders first
        categoryTitlePortHolder.setVisibility(View.GONE);
        categoryTitleLandHolder.setVisibility(View.GONE);

        // show only the layout holder for the current screen
        if (ScreenLayout.detectLayout(this) == ScreenLayout.PHONE_LANDSCAPE) {
            categoryTitleLandHolder.setVisibility(View.VISIBLE);
        }
        else {
            categoryTitlePortHolder.setVisibility(View.VISIBLE);
        }

        applyThemeDimensions();

        // Once the app bar has scrolled more than 20 dp from fully expanded, the base title bar
        // hides, and it shows again within 20 dp. verticalOffset is 0 or negative while
        // collapsing, hence Math.abs; at 3x density the threshold is 60 px, so an offset of -90
        // hides the bar.
        final int threshold = AppUtils.dpToPx(this, 20);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int offset = Math.abs(verticalOffset);
                if(offset > threshold) {
                    DailyPuzzlesActivity.super.hideTitleBar();
                }
                else {
                    DailyPuzzlesActivity.super.showTitleBar();
                }
            }
        });

        // The title shows the daily free gifts string, and the counts stay hidden until
        // onPuzzlesLoaded knows the list size.
        categoryTitleHolder.setVisibility(View.VISIBLE);
        categoryTitleLabel.setVisibility(View.VISIBLE);
        categoryTitleLabel2.setVisibility(View.VISIBLE);
        categoryTitleLabel.setText(R.string.daily_free_gifts_str);
        categoryTitleLabel2.setText(R.string.daily_free_gifts_str);
        itemsCountLabel.setVisibility(View.GONE);
        itemsCountLabel2.setVisibility(View.GONE);

        // init dialogs
        this.setupDialogs();

        // rewarded video ads (listeners)
        requestAds();

        // lazy load daily puzzles
        loadDailyPuzzlesAsync();
    }

}
