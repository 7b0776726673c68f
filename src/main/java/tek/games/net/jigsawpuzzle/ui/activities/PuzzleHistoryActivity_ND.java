/*
 * Shows the player's puzzle history as a grid of tiles, split into pages when it is longer than
 * one page, and lets each entry be replayed, saved to the gallery or shared. After onCreate, a
 * delayed loadHistory reads the list from PuzzleListDatabase and hands it to showHistory, which
 * sizes the grid through setupList and computeGridLayout and wires the page buttons to loadPage.
 * Save and share requests go through a confirmation dialog, then exportPuzzleImage, which may
 * first download the image with loadProgressImage, then renderAndExport, which draws a watermark
 * or score card on a worker thread and saves the result to the gallery. historyItems and pageIndex
 * are shared by the paging code, and isExporting keeps new save or share dialogs from opening
 * while an export runs. New-game requests only work once startNewGame's ready callback has stored
 * the dialog controller.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdManager;

import adapters.PuzzleHistoryAdapter;
import adapters.RewardListener;

import app.catalog.CatalogItem;
import app.catalog.PuzzleItem;
import app.catalog.PuzzleListDatabase;

import dialogs.ConfirmationDialog;
import dialogs.DialogHost;

import com.bumptech.glide.Glide;

import tasks.ImageLoaderTask;

import app.config.AppUtils;
import app.config.PermissionHelper;
import app.config.SettingManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Activity to show the puzzle history list
 */
public class PuzzleHistoryActivity_ND extends CustomAppThemedActivityBase implements RewardListener, AdManager.PendingRewardListener {

    /**
     * Set asynchronously by the ready callback in startNewGame; it stays null until then, and
     * requestNewGame does nothing while it is null.
     */
    private DialogHost newGameController;
    private RecyclerView historyList;
    private LinearLayout contentHolder;
    private GridLayoutManager gridLayoutManager;
    private PuzzleHistoryAdapter historyAdapter;
    private LabelView historyTitleLabel, itemsCountLabel, noHistoryLabel;
    private CompositeButton showMoreButton, nextPageButton, previousPageButton;
    private RelativeLayout footerHolder;
    private LinearLayout historyTitlePanel;
    /**
     * Full history list from the database; when the list is paged, the adapter holds only the
     * current page slice of it.
     */
    private List historyItems;
    private ConfirmationDialog saveDialog, shareDialog;
    /**
     * Set true by renderAndExport before its worker thread starts and reset when that thread ends;
     * while it is true, showSaveDialog and showShareDialog open nothing.
     */
    private boolean isExporting = false;
    /**
     * Last download started by loadProgressImage, kept so that a new download can cancel it first.
     */
    private ImageLoaderTask imageLoadTask;
    /**
     * Created with the looper of the thread constructing the activity, which is the main thread,
     * so every runnable posted here runs on the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * Zero-based index of the page on screen; only loadPage changes it, and only when the target
     * page has items.
     */
    private int pageIndex = 0;

    // LIFE-CYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check Activity access
        if (!isContentAllowed()) {
            return;
        }

        // Set layout view
        super.setContentView(R.layout.activity_puzzle_history_nd);

        // Update Title
        super.setTitleText(-1);
        super.setTitleIcon(-1);

        // Show Back Arrow
        super.setBackStackVisibility(View.VISIBLE);

        // Hide Main Content
        super.setBodyVisibilityShowLoading(View.INVISIBLE);

        // Load history
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadHistory();
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        // Clearing Glide's memory cache releases images cached for the grid tiles once the screen
        // is gone.
        super.onDestroy();

        // Release Image Loader
        Glide.get(this).clearMemory();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first. When this activity is the task root there is no screen
        // beneath it, so the puzzle list is started and finishAffinity closes this task's
        // activities, leaving only the list; otherwise finish plays the slide-right transition.
        super.onBackPressed();

        // Check to see whether parent activity closed
        if (isTaskRoot()) {
            startActivity(new Intent(this, PuzzleListActivity.class));
            overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
            ActivityCompat.finishAffinity(this);

        } else {
            finish();
            overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The grid is only recomputed after setupList has created both the layout manager and the
        // adapter, so a rotation before the first load changes nothing here.
        if (gridLayoutManager != null && historyAdapter != null) {
            final boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            final int[] actualSize = AppUtils.getScreenSize(this);
            // Index 0 of the screen size is used in landscape and index 1 otherwise; unlike
            // setupList, the content holder's width is not consulted. The count passed is the
            // adapter's, which is the current page size when paged.
            final int containerDim = isLandscape ? actualSize[0] : actualSize[1];
            final int[] sizeData = computeGridLayout(this, containerDim, historyAdapter.getItemCount());
            final int spanCount = sizeData[0];
            final int tileSize = sizeData[1];
            // The third element is the tile height (tile width times the mask ratio), not a ratio.
            final int tileRatio = sizeData[2];
            // Detaching and reattaching the layout manager applies the new span count with a fresh
            // layout; detaching the adapter around updateSizes forces every tile to be recreated
            // at the new size.
            historyList.setLayoutManager(null);
            gridLayoutManager.setSpanCount(spanCount);
            historyList.setLayoutManager(gridLayoutManager);

            historyList.setAdapter(null);
            historyAdapter.updateSizes(tileSize, tileRatio);
            historyList.setAdapter(historyAdapter);
        }
    }

    // EVENT HANDLERS
    @Override
    public void onImageNotFound(PuzzleItem item) {
        super.showToastFromResource(R.string.image_not_found);

        // Log image not found action
        logEvent("puzzle_history", "image_not_found");
    }

    @Override
    public void onNewGameRequested(PuzzleItem puzzle) {

        // Setup new game request
        if (puzzle != null) {
            try {
                requestNewGame(puzzle);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    @Override
    public void onSaveRequested(PuzzleItem puzzle) {
        // Null puzzles are ignored; a failure while building the dialog is logged and no event is
        // sent.
        if (puzzle != null) {
            try {

                // Show save dialog
                showSaveDialog(puzzle);

                // Log save action
                logEvent("puzzle_history", "save_request");
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    @Override
    public void onShareRequested(PuzzleItem puzzle) {
        if (puzzle != null) {
            try {

                // Show share dialog
                showShareDialog(puzzle);

                // Log share action
                logEvent("puzzle_history", "share_request");
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    @Override
    public void onPendingReward(String rewardType, Intent dataIntent, int finalCoins, int finalPuzzles, int finalHint) {
        // Registered in loadHistory through AdManager; all handling is done by
        // handleRewardedReward.
        AppUtils.logInfo("PuzzleHistoryActivity_ND", "onRewardedVideoPendingReward");
        handleRewardedReward(rewardType, dataIntent, finalCoins, finalPuzzles, finalHint);
    }

    // UTILITY METHODS
    private void logEvent(String category, String action) {
        // Sends the category as the analytics event name, with a single "action" string parameter.
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        AppUtils.logAnalyticsEvent(this, category, bundle);
    }

    /**
     * Returns null if allocating or drawing throws, in which case renderAndExport saves the source
     * bitmap without a watermark.
     */
    private Bitmap drawWatermarkedBitmap(Bitmap bitmap, int w, int h) {
        Bitmap result = null;
        try {

            // Create bitmap to host the result
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // Draw the content
            float sx = (float) w / bitmap.getWidth();
            float sy = (float) h / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(sx, sy, 0, 0);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(result);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(bitmap, 0, 0, p);
            // Resetting the matrix makes the badge draw in unscaled canvas pixels.
            canvas.setMatrix(null);

            // Draw the watermark image
            Bitmap badge = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);
            // The badge width is capped at a tenth of the output width and its height keeps the
            // badge's aspect: at w = 1070 and a 200 x 100 badge, sw = 107 and sh = 100 * 107 / 200
            // = 53 with integer division.
            int sw = Math.min(w / 10, badge.getWidth());
            int sh = badge.getHeight() * sw / badge.getWidth();
            Bitmap bitmapBadge = AppUtils.centerCropBitmap(badge, sw, sh);
            // The badge sits on the bottom edge with a quarter of its width left free at the
            // right: for a 107 px wide badge, x = 1070 - 107 * 5 / 4 = 1070 - 133 = 937.
            canvas.drawBitmap(bitmapBadge, (w - bitmapBadge.getWidth() * 5 / 4), h - bitmapBadge.getHeight(), p);

        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Stretches the source the same way as drawWatermarkedBitmap, then overlays a bar and the
     * puzzle stats; it returns null if anything throws.
     */
    private Bitmap drawScoreCard(Bitmap bitmap, int imgW, int imgH, int noOfPieces, boolean isRotating, String duration) {
        Bitmap result = null;
        try {

            // Create bitmap to host the result
            result = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);

            // Draw the content
            float sx = (float) imgW / bitmap.getWidth();
            float sy = (float) imgH / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(sx, sy, 0, 0);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(result);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(bitmap, 0, 0, p);
            canvas.setMatrix(null);

            // Draw score card
            Bitmap watermarkBar = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);
            // The bar is drawn at its decoded size, left-aligned and flush with the bottom, so it
            // spans the whole width only if the drawable is at least imgW pixels wide.
            canvas.drawBitmap(watermarkBar, 0, imgH - watermarkBar.getHeight(), p);

            // Draw score details
            p = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Text positions are fixed pixel offsets laid out for the 1070 x 720 canvas that
            // renderAndExport passes. Labels use the first font and the progress-bar colour; the
            // values below use the second font and gold on the same baselines.
            Typeface watermarkFont = Typeface.createFromAsset(getAssets(), "fonts/FontTypeFace1.ttf");
            p.setColor(ContextCompat.getColor(this, R.color.progressbar_color));
            p.setTextSize(35f);
            p.setTypeface(watermarkFont);
            canvas.drawText("Size: ", 10f, imgH - 60f, p);
            canvas.drawText("Rotating: ", 10f, imgH - 15f, p);
            canvas.drawText("Time: ", 420f, imgH - 35f, p);
            watermarkFont = Typeface.createFromAsset(getAssets(), "fonts/FontTypeFace3.ttf");
            p.setColor(ContextCompat.getColor(this, R.color.colorGold));
            p.setTypeface(watermarkFont);
            p.setTextSize(35f);
            // For example, 100 pieces, rotation on and 3725 seconds draw "100 Pieces", "YES" and
            // "01:02:05".
            canvas.drawText(String.valueOf(noOfPieces) + " Pieces", 95f, imgH - 60f, p);
            canvas.drawText(isRotating ? "YES" : "NO", 165f, imgH - 15f, p);
            canvas.drawText(duration, 510f, imgH - 35f, p);

        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Page size used by showHistory, setupList, updateCountLabel and loadPage; they all call it,
     * so the slicing, counting and button logic agree.
     */
    private int getItemsPerPage() {
        if (AppUtils.isTabletDevice(this)) {
            return 40;
        }
        return 20;
    }

    /**
     * Returns the slice from location * itemsPerPage up to but not including (location + 1) *
     * itemsPerPage as a new list; a null or empty source or a negative location gives an empty
     * list. With 45 items and 20 per page, location 1 gives indices 20-39, location 2 gives 40-44
     * and location 3 gives nothing, which loadPage treats as no page to move to.
     */
    private List getPage(List items, int location, int itemsPerPage) {
        List result = new ArrayList();
        int i = -1;
        if (items != null && items.size() > 0 && location >= 0) {
            try {
                i = location * itemsPerPage;
                int j = (location + 1) * itemsPerPage;
                for (int index = 0; index < items.size(); index++) {
                    if (index >= i && index < j) {
                        result.add(items.get(index));
                    }
                    // The loop ends once index passes j, so items far beyond the slice are not
                    // visited.
                    if (index > j) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception yields an empty page rather than a partial one.
                result.clear();
                AppUtils.logException(e);
            }
        }
        return result;
    }

    /**
     * Has three outcomes: the full grid when the database holds history, a "no history" message
     * when the list is null or empty, and closing the screen when the database is not initialized
     * or building the UI throws.
     */
    private void loadHistory() {
        if (PuzzleListDatabase.isInitialized()) {
            List historyItems = PuzzleListDatabase.peekInstance().getRemoteSourceData();
            if (historyItems != null && historyItems.size() > 0) {
                try {

                    // Show full UI
                    showHistory(historyItems);

                    // Set reward listener
                    if (AdManager.isInitialized()) {
                        // Pending rewards are only listened for when history is shown; the
                        // empty-history path does not register.
                        AdManager.getInstance().setPendingRewardListener(this);
                    }

                    // Log open history action
                    logEvent("puzzle_history", "open_history");

                } catch (Exception e) {
                    // A failure while building the grid closes the screen instead of leaving the
                    // loading view up.
                    e.printStackTrace();
                    onBackPressed();
                }
            } else {
                try {

                    // The empty path looks up only the views it toggles; the null checks reuse
                    // views that were already found.
                    if (contentHolder == null) {
                        contentHolder = findViewById(R.id.pnlContentHolder);
                    }
                    if (noHistoryLabel == null) {
                        noHistoryLabel = findViewById(R.id.txtNoHistoryFound);
                    }
                    if (itemsCountLabel == null) {
                        itemsCountLabel = findViewById(R.id.txtHistoryItemsCount);
                    }
                    if (showMoreButton == null) {
                        showMoreButton = findViewById(R.id.btnShowMore);
                    }

                    // Show message
                    showMoreButton.setVisibility(View.GONE);
                    itemsCountLabel.setVisibility(View.GONE);
                    contentHolder.setVisibility(View.GONE);
                    noHistoryLabel.setVisibility(View.VISIBLE);

                    // Show body after loading
                    super.setBodyVisibilityHideLoading(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                    onBackPressed();
                }
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Looks up the views lazily, stores the list, builds the grid, wires navigation, sets the
     * count label and footer visibility, prepares the new-game dialog and finally reveals the
     * body.
     */
    private void showHistory(List historyItems) {

        // Show elements
        if (historyTitlePanel == null) {
            historyTitlePanel = findViewById(R.id.pnlHistoryTitle);
        }
        if (contentHolder == null) {
            contentHolder = findViewById(R.id.pnlContentHolder);
        }
        if (historyTitleLabel == null) {
            historyTitleLabel = findViewById(R.id.txtHistoryTitle);
        }
        if (itemsCountLabel == null) {
            itemsCountLabel = findViewById(R.id.txtHistoryItemsCount);
        }
        if (footerHolder == null) {
            footerHolder = findViewById(R.id.pnlFooterHolder);
        }
        if (showMoreButton == null) {
            showMoreButton = findViewById(R.id.btnShowMore);
        }
        if (previousPageButton == null) {
            previousPageButton = findViewById(R.id.btnPreviousPage);
        }
        if (nextPageButton == null) {
            nextPageButton = findViewById(R.id.btnNextPage);
        }
        if (historyList == null) {
            historyList = findViewById(R.id.puzzleHistoryList);
        }

        // Get Source items
        this.historyItems = historyItems;

        // Decide if to divide into multiple pages
        boolean isPaged = false;
        // Paging starts only when the list is longer than one page: on a phone, 20 items stay on
        // one unpaged page, while 21 split into pages of 20 and 1.
        if (this.historyItems != null && this.historyItems.size() > getItemsPerPage() && this.historyItems.size() >= getItemsPerPage()) {
            isPaged = true;
        }

        // Update UI
        setupList(historyItems, isPaged);

        // Setup navigation buttons
        previousPageButton.setOnClickListener(null);
        // Every navigation button plays a click sound and then goes through navigatePageDelayed,
        // so page changes always pass through the loading view.
        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50, "button_click");
                goToPreviousPage();
            }
        });
        nextPageButton.setOnClickListener(null);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50, "button_click");
                goToNextPage();
            }
        });
        showMoreButton.setOnClickListener(null);
        // Show more also moves forward one page. It is the only navigation visible until the first
        // page change, after which loadPage hides it and fades previous and next in or out.
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50, "button_click");
                goToNextPage();
            }
        });

        // Update items count label
        updateCountLabel(isPaged);

        // Hide navigation buttons if not required
        footerHolder.setVisibility(isPaged ? View.VISIBLE : View.GONE);
        showMoreButton.setVisibility(isPaged ? View.VISIBLE : View.GONE);
        previousPageButton.setVisibility(View.GONE);
        nextPageButton.setVisibility(View.GONE);

        // Prepare the new game configuration dialog
        startNewGame();

        // Show body after loading
        super.setBodyVisibilityHideLoading(View.VISIBLE);

    }

    /**
     * Fills the count label from the template strings by replacing XX, YY and ZZ, then starts a
     * shimmer on it; a null or empty list leaves the label unchanged.
     */
    private void updateCountLabel(boolean isPaged) {
        try {
            String message = "";
            if (historyItems != null && historyItems.size() > 0) {
                // Indices shown are one-based and the end is clamped to the total: with 45 items,
                // 20 per page and pageIndex 2, start is 41 and end 60 becomes 45, giving XX = 41,
                // YY = 45, ZZ = 45. Unpaged lists use the single-item string for one item,
                // otherwise the multiple string with XX = total.
                int startingIndex = (pageIndex * getItemsPerPage()) + 1;
                int endingIndex = (pageIndex + 1) * getItemsPerPage();
                int totalIndex = historyItems.size();
                endingIndex = endingIndex >= totalIndex ? totalIndex : endingIndex;
                String pagingText = getResources().getString(R.string.puzzle_history_count_paging).replace("XX", String.valueOf(startingIndex)).replace("YY", String.valueOf(endingIndex)).replace("ZZ", String.valueOf(totalIndex));
                if (!isPaged) {
                    if (totalIndex == 1) {
                        message = getResources().getString(R.string.puzzle_history_single);
                    } else {
                        message = getResources().getString(R.string.puzzle_history_multiple).replace("XX", String.valueOf(totalIndex));
                    }
                } else {
                    message = pagingText;
                }
                itemsCountLabel.setText(message);
                itemsCountLabel.startShimmer(1, 750, 50,
                        ContextCompat.getColor(this, R.color.colorShimmer));
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Creates the decoration, layout manager and adapter only on the first call; once an adapter
     * exists the method does nothing, so page changes go through refreshAdapter instead.
     */
    private void setupList(List historyItems, boolean isPaged) {
        if (historyAdapter == null) {

            final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            final int[] actualSize = AppUtils.getScreenSize(this);
            // Before layout has run, the holder's width can be 0; in that case the screen
            // dimension chosen below is used instead.
            final int[] desiredSize = new int[]{contentHolder.getWidth(), contentHolder.getHeight()};
            final int containerDim = isLandscape
                    ? actualSize[0]
                    : actualSize[1];

            // Calculate the ideal parameters
            final int explicitDim = desiredSize[0] != 0 ? desiredSize[0] : containerDim;
            // The grid is sized from the full history count, not from the page size.
            final int[] sizeData = computeGridLayout(this, explicitDim, historyItems.size());
            int marginDps = 5;

            // Setup divider spacing
            int gap = AppUtils.dpToPx(this, marginDps);
            // Each tile gets a 5 dp gap below it; horizontal spacing comes only from the tile
            // padding used in computeGridLayout.
            historyList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = gap;
                }
            });

            final int spanCount = sizeData[0];
            final int tileWidth = sizeData[1];
            final int tileHeight = sizeData[2];
            gridLayoutManager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
            historyList.setLayoutManager(gridLayoutManager);
            historyList.setHasFixedSize(true);
            if (isPaged) {
                // When paged, the adapter starts with page 0 only, matching pageIndex, which is
                // still 0 at this point.
                List pagedItems = getPage(historyItems, 0, getItemsPerPage());
                historyAdapter = new PuzzleHistoryAdapter(pagedItems, tileWidth, tileHeight, this, this);
            } else {
                historyAdapter = new PuzzleHistoryAdapter(historyItems, tileWidth, tileHeight, this, this);
            }

            // Update adapter
            historyList.setAdapter(historyAdapter);
        }
    }

    /**
     * Opens nothing while an export runs. On "Positive", the save proceeds only if the
     * write-storage permission request returns true: the dialog closes, the save time is stored
     * and a watermarked image (shareScoreCard false) is exported; otherwise the dialog stays open.
     * Any other response just dismisses it.
     */
    private void showSaveDialog(PuzzleItem puzzle) {
        if (!isExporting) {
            saveDialog = new ConfirmationDialog(this, isInitialized(), new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void onResponse(String result) {

                    if (saveDialog != null) {
                        if (result.equalsIgnoreCase("Positive")) {

                            // Build file name
                            String fileName = (new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date())) + "_Photo.jpg";
                            if (PermissionHelper.requestWriteStoragePermission(PuzzleHistoryActivity_ND.this, 12345)) {
                                saveDialog.dismiss();

                                // Save Time
                                SettingManager.getInstance(PuzzleHistoryActivity_ND.this).putSetting("last_puzzle_save_time", String.valueOf(new Date().getTime()));

                                // Save images
                                exportPuzzleImage(false, puzzle, fileName, new ResultCallback() {
                                    @Override
                                    public void onResult(Object uri) {

                                        int messageResource;
                                        if (uri != null && uri instanceof Uri) {
                                            messageResource = R.string.successfully_saved;
                                        } else {
                                            messageResource = R.string.unable_to_save;
                                        }
                                        showToastFromResource(messageResource);

                                        logEvent("common_menu", "save_score");
                                    }
                                });
                            }
                        } else {
                            saveDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onDismissed() {
                    // not implemented
                }
            });
            // The two -1 pairs are the slots that shareDialog fills with the score-card option;
            // here the last pair holds the cancel text and icon instead.
            saveDialog.configure(R.string.save_to_gallery,
                    R.drawable.ic_save_white_48dp,
                    R.string.would_you_like_to_save_puzzle,
                    R.string.yes_sure,
                    R.drawable.ic_check_gold_48dp,
                    -1,
                    -1,
                    R.string.cancel,
                    R.drawable.ic_close_white_48dp);
            saveDialog.show();
        }
    }

    /**
     * "Positive" shares the watermarked puzzle image and "Negative" shares the score card; both
     * need the write-storage permission request to return true before the dialog closes. Any other
     * response, such as from the close control made visible below, just dismisses it.
     */
    private void showShareDialog(PuzzleItem puzzle) {
        if (!isExporting) {
            shareDialog = new ConfirmationDialog(this, isInitialized(), new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void onResponse(String result) {

                    if (shareDialog != null) {
                        if (result.equalsIgnoreCase("Positive") ||
                                result.equalsIgnoreCase("Negative")) {

                            // Ask for permission
                            if (PermissionHelper.requestWriteStoragePermission(PuzzleHistoryActivity_ND.this, 12345)) {

                                // Close dialog
                                shareDialog.dismiss();

                                // Build file name
                                boolean shareScoreCard = result.equalsIgnoreCase("Negative");
                                // Same time-based name as the save path, without the "_Photo"
                                // part.
                                String fileName = (new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date())) + ".jpg";
                                exportPuzzleImage(shareScoreCard, puzzle, fileName, new ResultCallback() {
                                    @Override
                                    public void onResult(Object uri) {
                                        if (uri != null && uri instanceof Uri) {

                                            // Build share message
                                            String shareMessage = "";
                                            // When the puzzle has a UUID and its salted hash is
                                            // non-empty, the message is the base link plus
                                            // "?q=<hash>&pid=<uuid>"; otherwise it falls back to
                                            // the fixed share-link string.
                                            String puzzleId = puzzle.getUuid();
                                            if (puzzleId != null && puzzleId.length() > 0) {
                                                String hashKey = AppUtils.hashWithSalt("requestPostBodyHash", puzzleId);
                                                if (hashKey != null && hashKey.length() > 0) {
                                                    shareMessage = getResources().getString(R.string.app_score_share_link_no_hash)
                                                            + "?q=" + hashKey + "&pid=" + puzzleId;
                                                }
                                            }
                                            if (shareMessage.length() == 0) {
                                                shareMessage = getResources().getString(R.string.app_score_share_link);
                                            }

                                            // Share
                                            shareScore((Uri) uri, shareMessage);
                                        } else {
                                            // The failure toast depends on which image was being
                                            // exported.
                                            if (shareScoreCard) {
                                                showToastFromResource(R.string.unable_to_save_puzzle_score);
                                            } else {
                                                showToastFromResource(R.string.unable_to_save);
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            shareDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onDismissed() {
                    // not implemented
                }
            });
            shareDialog.configure(R.string.share,
                    R.drawable.ic_share_white_48dp,
                    R.string.would_you_like_to_share_puzzle,
                    R.string.share_puzzle,
                    R.drawable.ic_share_gold_48dp,
                    R.string.share_puzzle_score,
                    R.drawable.ic_insert_chart_white_48dp,
                    -1,
                    -1);
            shareDialog.setCloseVisible(true);
            shareDialog.show();
        }
    }

    /**
     * Turns the history item into a catalog item and opens the new-game dialog for it; nothing
     * happens if the conversion returns null or the controller is not ready yet.
     */
    private void requestNewGame(PuzzleItem sourceItem) {
        CatalogItem item = CatalogItem.fromAssetItem(sourceItem, this);
        if (newGameController != null && item != null) {
            newGameController.setPuzzle(item);
            newGameController.showDialog();

            // Log new game request action
            logEvent("puzzle_history", "new_game_request");
        }
    }

    /**
     * Empty lists are ignored, so the grid keeps its current page; detaching and reattaching the
     * adapter makes the RecyclerView rebind every tile from the new items.
     */
    private void refreshAdapter(List items) {
        try {
            if (historyAdapter != null && items.size() > 0) {
                historyList.setAdapter(null);
                historyAdapter.updateItems(items);
                historyList.setAdapter(historyAdapter);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void goToNextPage() {
        navigatePageDelayed(1);
    }

    private void goToPreviousPage() {
        navigatePageDelayed(-1);
    }

    /**
     * Moves pageIndex by pageIncrement (+1 or -1) when the target page has items, swaps the
     * adapter contents, refreshes the label and updates which navigation buttons show.
     */
    private void loadPage(int pageIncrement) {
        try {
            if (historyItems != null && historyItems.size() > 0) {
                int itemsPerPage = getItemsPerPage();
                // For example, 45 items at 20 per page gives 2.25, rounded up to 3 pages, so
                // lastPage is 2.
                int totalPageCount = (int) Math.ceil((double) historyItems.size() / itemsPerPage);
                int lastPage = totalPageCount - 1;
                List pageItems = getPage(historyItems, pageIndex + pageIncrement, itemsPerPage);
                // A request past either end leaves pageIndex unchanged, but the button visibility
                // below is still re-evaluated.
                if (pageItems != null && pageItems.size() > 0) {
                    pageIndex += pageIncrement;
                    refreshAdapter(pageItems);
                    updateCountLabel(true);
                }

                //------------------------------------------------------------------------------
                // Check to see if Previous and Next Buttons should be visible
                //------------------------------------------------------------------------------
                if (pageIndex == 0) {
                    fadeView(previousPageButton, View.GONE);
                } else {
                    fadeView(previousPageButton, View.VISIBLE);
                }
                if (pageIndex >= lastPage) {
                    fadeView(nextPageButton, View.GONE);
                } else {
                    fadeView(nextPageButton, View.VISIBLE);
                }
                // Once any page change has happened, show more stays hidden and previous and next
                // take over.
                showMoreButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Only the first call creates the dialog host. Its result callback receives the configured
     * game intent, tags it, logs the start and routes it to the interstitial or straight to the
     * play screen.
     */
    private void startNewGame() {
        if (newGameController == null) {
            DialogHost.showWithFlag(this, new DialogHost.ResultListener() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onResult(Intent dataIntent) {

                    AppUtils.logInfo("PuzzleHistoryActivity_ND", "onConfigurationSelected");
                    // The setting defaults to true; when it holds, the extra names this screen as
                    // the caller in the game intent.
                    if (SettingManager.getInstance(PuzzleHistoryActivity_ND.this).getBoolean("allowReturnToCallerActivity", true)) {
                        dataIntent.putExtra("callerActivity", "PuzzleHistoryActivity_ND");
                    }

                    // Log start of puzzle action
                    logEvent("puzzle_history", "new_game_open");

                    // Check to see whether Interstitial should be shown
                    if (dataIntent.getBooleanExtra("showInterstitial", false)) {
                        // The interstitial path starts after 150 ms and the direct play path after
                        // 300 ms; both end by closing this task's activities in
                        // startActivityDelayed.
                        dataIntent.setClass(PuzzleHistoryActivity_ND.this, TransientInterstitialActivity.class);
                        startActivityDelayed(dataIntent, 150);

                        // Otherwise go straight to PlayActivity
                    } else {
                        dataIntent.setClass(PuzzleHistoryActivity_ND.this, AppUtils.getPlayActivityClass(PuzzleHistoryActivity_ND.this));
                        startActivityDelayed(dataIntent, 300);
                    }
                }
            }, isInitialized(), new DialogHost.ReadyCallback() {
                @Override
                public void onReady(DialogHost controller) {
                    newGameController = controller;
                }
            });
        }
    }

    /**
     * Records the share time under two setting keys, then opens the system share sheet with the
     * image and message.
     */
    private void shareScore(Uri photoUri, String message) {

        // Save Time
        SettingManager.getInstance(this).putSetting("last_score_share_time", String.valueOf(new Date().getTime()));
        SettingManager.getInstance(this).putSetting("LastSharedTime", String.valueOf(new Date().getTime()));

        // Create share intent
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.putExtra(Intent.EXTRA_STREAM, photoUri);
        // The read grant lets the receiving app open the gallery Uri; the other flags start the
        // share target in a separate task that is not kept in history.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.setType("image/jpeg");

        // Share score
        try {
            startActivity(share);

            // Log share puzzle score action
            logEvent("puzzle_history", "share_score_open");
        } catch (Exception e) {
            // If no app can handle ACTION_SEND, startActivity throws; the exception is logged and
            // no event is sent.
            AppUtils.logException(e);
        }
    }

    /**
     * Does nothing if the view already has the target visibility. Showing sets the visibility
     * first and fades alpha 0 to 1 over 250 ms; hiding fades 1 to 0 and only applies the
     * visibility when the animation ends.
     */
    private void fadeView(View view, int visibility) {

        // Check current visibility
        if (view.getVisibility() != visibility) {

            // From invisible to visible
            if (visibility == View.VISIBLE) {
                view.setVisibility(visibility);
                Animation animation = new AlphaAnimation(0, 1);
                animation.setDuration(250);
                view.startAnimation(animation);

                // From visible to invisible
            } else {
                // The view keeps its space and stays drawn during the 250 ms fade-out; layout only
                // reflows once onAnimationEnd sets GONE.
                Animation animation = new AlphaAnimation(1, 0);
                animation.setDuration(250);
                view.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(visibility);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
    }

    /**
     * Matches the reward type case-insensitively. A coin reward adds finalCoins when it is
     * positive and the database is initialized; a puzzle reward with a non-null intent opens the
     * play screen after 300 ms; any other type is ignored.
     */
    private void handleRewardedReward(String rewardType, Intent dataIntent, int finalCoins, int finalPuzzles, int finalHint) {

        // If reward is earned
        if (rewardType != null && rewardType.equalsIgnoreCase("COIN_REWARD")) {
            AppUtils.logDebug("PuzzleHistoryActivity_ND", "processRewardedVideoReward -> COIN_REWARD");

            // Update coin count
            if (PuzzleListDatabase.isInitialized() && finalCoins > 0) {
                PuzzleListDatabase.peekInstance().addCoins(finalCoins);
            }

        } else if (rewardType != null && rewardType.equalsIgnoreCase("PUZZLE_REWARD") && dataIntent != null) {
            AppUtils.logDebug("PuzzleHistoryActivity_ND", "processRewardedVideoReward -> PUZZLE_REWARD");

            // Navigate to PlayActivity
            dataIntent.setClass(this, AppUtils.getPlayActivityClass(this));

            // Start pending Activity with delay
            startActivityDelayed(dataIntent, 300);
        }
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds: 3725 s is 1 h, 62 - 60 = 2 min
     * and 3725 - 3720 = 5 s, giving "01:02:05". Hours are not wrapped, so 100 hours prints three
     * digits.
     */
    private String formatDuration(long durationSeconds) {
        long millis = durationSeconds * 1000L;
        String duration = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        return duration;
    }

    /**
     * Cancels any earlier download, then fetches the item's remote image into the puzzle images
     * directory as "<uuid>.jpg". The callback gets the local path when exactly one download
     * succeeded, and null otherwise or if setting up the task throws.
     */
    private void loadProgressImage(CatalogItem catItem, ResultCallback onLoadCallback) {
        try {

            // Cancel running task
            if (imageLoadTask != null && !imageLoadTask.isCancelled()) {
                imageLoadTask.cancel(true);
            }

            // Create image loader task
            imageLoadTask = new ImageLoaderTask(Glide.with(this), 30, 0, true, new ImageLoaderTask.ImageLoaderCallback() {

                @Override
                public void onCompleted(ImageLoaderTask.ImageLoaderResult result) {
                    if (result.successes.size() == 1) {
                        if (onLoadCallback != null) {

                            // Image is saved to local storage, pass on its local path
                            String localImagePath = catItem.getLocalPath(PuzzleHistoryActivity_ND.this, true);
                            onLoadCallback.onResult(localImagePath);
                        }

                    } else {
                        if (onLoadCallback != null) {
                            onLoadCallback.onResult(null);
                        }
                    }
                }

                @Override
                public void onProgress(ImageLoaderTask.ImageLoaderProgress taskProgressObject) {
                }
            });
            ImageLoaderTask.ImageLoaderParams params = new ImageLoaderTask.ImageLoaderParams(
                    this,
                    catItem.getImageUrl(),
                    AppUtils.getPuzzleImagesDir(this),
                    catItem.getUuid() + ".jpg");
            imageLoadTask.execute(new ImageLoaderTask.ImageLoaderParams[]{params});

        } catch (Exception e) {
            AppUtils.logException(e);
            if (onLoadCallback != null) {
                onLoadCallback.onResult(null);
            }
        }
    }

    /**
     * Shows the wait alert, resolves the catalog item, and renders from the local image if there
     * is one, otherwise downloads it first. A null item or an exception reports null to the
     * callback.
     */
    private void exportPuzzleImage(boolean shareScoreCard, PuzzleItem puzzle, String fileName, ResultCallback onCompleteCallback) {
        try {

            // Show please wait alert
            super.showPleaseWait();

            // Resolve catalog item
            CatalogItem catItem = CatalogItem.fromAssetItem(puzzle, this);
            if (catItem != null) {

                // If item has local image
                if (catItem.hasLocalImage(this)) {
                    // An image that was already local is rendered in place and kept (the last
                    // argument is false).
                    renderAndExport(shareScoreCard, catItem.getLocalPath(this, true), puzzle, fileName, onCompleteCallback, false);

                    // Hide please wait alert
                    hidePleaseWait();

                    // If item doesn't have local image
                } else {

                    // Load progress image from remote source
                    loadProgressImage(catItem, new ResultCallback() {
                        @Override
                        public void onResult(Object data) {

                            // A missing or non-string result is treated as an empty path, meaning
                            // the download failed.
                            String saveDir = data != null && data instanceof String ? String.valueOf(data) : "";
                            if (saveDir.length() > 0) {
                                // The downloaded copy is deleted after rendering (the last
                                // argument is true).
                                renderAndExport(shareScoreCard, saveDir, puzzle, fileName, onCompleteCallback, true);

                                // Hide please wait alert
                                hidePleaseWait();

                                // Failed to save image to local
                            } else {

                                // Hide please wait alert
                                hidePleaseWait();

                                // Show unable to save image alert
                                showToastFromResource(R.string.unable_to_access_progress_data_1);
                            }
                        }
                    });
                }
            } else {

                // A null catalog item reports null immediately.
                if (onCompleteCallback != null) {
                    onCompleteCallback.onResult(null);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            if (onCompleteCallback != null) {
                onCompleteCallback.onResult(null);
            }
        }
    }

    /**
     * Sets isExporting, reads the puzzle stats, and starts a worker thread that loads the image,
     * draws the score card or watermark, saves to the gallery, deletes a downloaded temp file when
     * asked, reports the Uri and clears isExporting.
     */
    private void renderAndExport(boolean shareScoreCard, String localImagePath, PuzzleItem puzzle, String fileName, ResultCallback onCompleteCallback, boolean deleteLocalAsset) {
        try {

            // Set state flag
            isExporting = true;

            // Fixed output size of the exported image, also used as the target bounds when
            // subsampling the source.
            final int maxW = 1070;
            final int maxH = 720;
            // Puzzle stats are read on the calling thread, before the worker starts.
            final int noOfPieces = puzzle.getPieceCount();
            final boolean isRotating = puzzle.isRotated();
            final String duration = formatDuration(puzzle.getPlaySeconds());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {

                        // Load bitmap from local file into memory
                        if (AppUtils.assetExists(PuzzleHistoryActivity_ND.this, localImagePath)) {
                            try {
                                // Only the first element of the sampling result is used, so the
                                // decoded bitmap is reduced toward 1070 x 720 instead of loading
                                // at full resolution.
                                int[] sampleRatio = AppUtils.getSampledSize(PuzzleHistoryActivity_ND.this, localImagePath, maxW, maxH);
                                bitmap = AppUtils.loadBitmap(PuzzleHistoryActivity_ND.this, localImagePath, sampleRatio[0], Bitmap.Config.ARGB_8888);
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }

                        // Render bitmap for exporting
                        Uri resultUri = null;
                        // If the file is missing or decoding fails, bitmap stays null, resultUri
                        // stays null and the callback receives null.
                        if (bitmap != null) {
                            Bitmap largerImage;

                            // Draw score card
                            if (shareScoreCard) {
                                largerImage = drawScoreCard(bitmap, maxW, maxH, noOfPieces, isRotating, duration);

                                // Draw watermark
                            } else {
                                largerImage = drawWatermarkedBitmap(bitmap, maxW, maxH);
                            }

                            if (largerImage != null) {
                                // The rendered copy replaces the source reference before saving
                                // and is recycled afterwards; the source bitmap itself is not
                                // recycled here.
                                bitmap = largerImage;

                                // Save to gallery
                                resultUri = AppUtils.saveBitmapToGallery(PuzzleHistoryActivity_ND.this, bitmap, fileName);

                                // Release bitmap
                                bitmap.recycle();
                            }

                            // Rendering failed, save the original
                            else {

                                // Save to gallery
                                resultUri = AppUtils.saveBitmapToGallery(PuzzleHistoryActivity_ND.this, bitmap, fileName);
                            }
                        }

                        // Delete local temp source
                        if (deleteLocalAsset && AppUtils.assetExists(PuzzleHistoryActivity_ND.this, localImagePath)) {
                            // Only the temporary downloaded file is deleted; images that were
                            // already local are passed with deleteLocalAsset false.
                            AppUtils.deleteRecursive(localImagePath);
                        }

                        // Notify result
                        onCompleteCallback.onResult(resultUri);
                    } catch (Exception e) {
                        AppUtils.logException(e);

                        // Notify result
                        if (onCompleteCallback != null) {
                            onCompleteCallback.onResult(null);
                        }
                    }

                    // Reset flag
                    isExporting = false;
                }
            }).start();
        } catch (Exception e) {
            AppUtils.logException(e);
            if (onCompleteCallback != null) {
                onCompleteCallback.onResult(null);
            }
        }
    }

    /**
     * Returns {columns, tile width, tile height}. The starting column count depends on
     * orientation, device type and item count; if it exceeds the item count it drops to the item
     * count but not below minColumns, so a landscape phone with 3 items still gets max(3, 4) = 4
     * columns.
     */
    private int[] computeGridLayout(Context context, int containerWidth, int itemCount) {
        final int[] result = new int[]{0, 0, 0};

        // Calculate tile size using columns and padding
        final boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final boolean isTabletDevice = AppUtils.isTabletDevice(context);
        final float maskRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        // The negative 2 dp shrinks the padding term, so maxTilePadding is twice (item padding - 2
        // dp), covering both sides of a tile.
        final int horizontalPadding = AppUtils.dpToPx(context, 2) * -1;
        final int maxTilePadding = (int) ((context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp)
                + horizontalPadding) * 2.0f);
        final int minTileWidth = AppUtils.dpToPx(context, isTabletDevice ? 130 : 120);
        // 10 dp of the container width is kept free of tiles.
        final int availableWidth = containerWidth - AppUtils.dpToPx(context, 10);
        int columns = isLandscape
                ? (itemCount <= 8 ? 4 : 5)
                : (isTabletDevice ? (itemCount <= 12 ? 3 : 4) : 2);
        final int minColumns = isLandscape ? (isTabletDevice ? 5 : 4) : (isTabletDevice ? 3 : 2);
        if (columns > itemCount) {
            columns = Math.max(itemCount, minColumns);
        }

        // Resolve tile size
        int tileSize = Math.round((float) (availableWidth - columns * maxTilePadding) / columns);

        // Reduce columns until tiles are wide enough
        while (tileSize < minTileWidth && columns > 2) {
            columns--;
            tileSize = Math.round((float) (availableWidth - columns * maxTilePadding) / columns);
        }
        // The tile height is the width times the mask aspect-ratio dimension.
        final int tileHeight = Math.round(tileSize * maskRatio);
        result[0] = columns;
        result[1] = tileSize;
        result[2] = tileHeight;
        return result;
    }

    /**
     * After the delay it starts the intent with the slide-left transition and closes this activity
     * and those below it in the task that share its affinity, so back from the new screen does not
     * return here; it then marks the new-game dialog as not cancelable.
     */
    private void startActivityDelayed(Intent dataIntent, long delayMillis) {
        if (dataIntent != null && handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(dataIntent);
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    ActivityCompat.finishAffinity(PuzzleHistoryActivity_ND.this);
                    newGameController.setCancelableFlag(false);
                }
            }, delayMillis);
        }
    }

    /**
     * The loading view hides the grid for 300 ms, then the page is swapped and the body revealed
     * again on the UI thread.
     */
    private void navigatePageDelayed(int pageIncrement) {

        // Show loading view
        super.setBodyVisibilityShowLoading(View.INVISIBLE);

        // Load page after delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPage(pageIncrement);
                setBodyVisibilityHideLoading(View.VISIBLE);
            }
        }, 300);
    }

}
