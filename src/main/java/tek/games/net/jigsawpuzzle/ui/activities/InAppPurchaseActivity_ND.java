/*
 * Runs the coin shop screen. It lists free reward-video coins and paid coin packs in a grid,
 * starts store purchases, checks each purchase with a remote server before crediting coins, and
 * grants reward-video coins. Setup is deferred from onCreate through the handler. It then fills
 * purchaseItems, builds the grid over that same list, and starts billing with the item ids as the
 * SKU list. BillingManager callbacks go through handlePurchase, verifyPurchase and
 * completePurchase, in that order. AdManager callbacks toggle the reward-video item and reload
 * ads. The billingReady and purchaseMade flags gate purchase launches and the exit-time sign-in
 * reminder.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;
import app.config.SettingManager;

import ads.AdManager;
import billing.BillingManager;
import network.RemoteHttpMethods;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LayoutHelper;
import tek.games.net.jigsawpuzzle.ui.components.PieceLoader;
import tek.games.net.jigsawpuzzle.ui.components.PurchaseItem;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Displays the in-app purchase list items.
 */
public class InAppPurchaseActivity_ND extends CustomAppThemedActivityBase implements
        BillingManager.BillingListener,
        LayoutHelper, AdManager.PendingRewardListener {

    private static final String CLAZZ = "InAppPurchaseActivity_ND";
    /**
     * Runs the deferred setup and the 100 ms UI steps that follow a purchase or reward, so they
     * happen after the current call returns.
     */
    private final Handler handler;
    private AdManager adManager;
    private BillingManager billingManager;
    private PuzzleListDatabase puzzleDatabase;
    /**
     * Shared by the grid adapter, the SKU list given to billing, purchase lookups and the SKU
     * detail updates, so entries must stay PurchaseItem and ids must match store SKUs.
     */
    private List purchaseItems;
    private LabelView versionLabel;
    private RecyclerView coinItemsView;
    private PieceLoader purchaseAdapter;
    private GridLayoutManager gridLayoutManager;
    private ImageView leftSaleLogo, rightSaleLogo;
    private CompositeButton restoreButton;
    /**
     * Counts successful rewarded-ad loads; loadRewardVideo stops requesting once it exceeds 5.
     */
    private int rewardAdLoadCount = 0;
    /**
     * billingReady is set only in onSkuDetailsReceived and cleared in onDestroy; purchaseMade and
     * exitPromptShown together limit the back-press sign-in reminder to one showing.
     */
    private boolean billingReady = false, purchaseMade = false, exitPromptShown = false;

    public InAppPurchaseActivity_ND() {
        this.handler = new Handler();
        this.purchaseItems = new ArrayList();
    }

    private void logEvent(String tag, String action) {
        Bundle rVal = new Bundle();
        rVal.putString("action", action);
        AppUtils.logAnalyticsEvent(getApplicationContext(), tag, rVal);
    }

    /**
     * Sends nothing when item is null; otherwise tags the event with the item's displayed price
     * and id.
     */
    private void logItemEvent(String tag, String action, PurchaseItem item) {
        if (item != null) {
            Bundle rVal = new Bundle();
            rVal.putString("purchase_item_price", item.getPrice());
            rVal.putString("purchase_item_id", item.getId());
            rVal.putString("action", action);
            AppUtils.logAnalyticsEvent(getApplicationContext(), tag, rVal);
        }
    }

    /**
     * Credits coins only for the "COIN_REWARD" action that showRewardVideo passes, returning true
     * in that case; any other or null action returns false and changes nothing.
     */
    private boolean grantCoinReward(final String action, final int coinBonus, final int diamondBonus, final int freeHintBonus) {
        boolean rValue = false;
        try {
            if (action != null && action.equalsIgnoreCase("COIN_REWARD")) {
                puzzleDatabase.addCoins(coinBonus);
                logEvent("in_app_billing", "on_reward_Video_watched");
                logEvent("rewarded_video_stats", "adhocRVideo_watched");
                rValue = true;
                // The collection animation is posted 100 ms later, after the coins are already
                // stored, so a failure in the UI step cannot undo the credit.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showBonusRewardCollection(coinBonus, diamondBonus, freeHintBonus, true, true, null);
                    }
                }, 100);
            }
        } catch (Exception logError) {
            AppUtils.logException(logError);
        }
        return rValue;
    }

    /**
     * Asks the puzzle database to sync purchases for a signed-in account and reports the outcome
     * by toast and analytics, using separate codes for a false result and a non-Boolean result.
     */
    private void restoreProgress() {
        setLoading(false);
        // Without a ready account no sync is attempted; the user is told to sign in first.
        if (puzzleDatabase.isAccountReady()) {
            logEvent("in_app_billing", "restore_progress_request");
            puzzleDatabase.syncPurchases(new ResultCallback() {
                @Override
                public void onResult(Object extra) {
                    hideProgress();
                    if (extra instanceof Boolean) {
                        boolean result = (boolean) extra;
                        if (result) {
                            showToastFromResource(R.string.sync_completed);
                            refreshResourceLabelsOnUi(true);
                            logEvent("in_app_billing", "restore_progress_success");
                        } else {
                            showToastFromResource(R.string.unable_to_access_progress_data_1);
                            logEvent("in_app_billing", "restore_progress_error1");
                        }
                    } else {
                        showToastFromResource(R.string.unable_to_access_progress_data_2);
                        logEvent("in_app_billing", "restore_progress_error2");
                    }
                }
            });
        } else {
            hideProgress();
            showToastFromResource(R.string.login_first_to_restore_score);
            logEvent("in_app_billing", "restore_progress_request_not_auth");
        }
    }

    /**
     * Marks the first item with the reward-video id as available or not, then rebuilds the grid.
     * It does nothing until the adapter exists, because ad callbacks can arrive before setupViews
     * runs.
     */
    private void setRewardVideoAvailable(final boolean available) {
        try {
            if (purchaseAdapter != null && purchaseItems != null) {
                for (Object item : purchaseItems) {
                    PurchaseItem pItem = (PurchaseItem) item;
                    if (pItem != null && pItem.getId().equalsIgnoreCase("free_coins_reward_video")) {
                        pItem.setAvailable(available);
                        break;
                    }
                }
                // The refresh is posted to the UI thread so the adapter is only touched there,
                // whatever thread the ad callback used.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshItems();
                    }
                });
            }
        } catch (Exception ld) {
            AppUtils.logException(ld);
        }
    }

    /**
     * Resolves a store SKU to a shop item and hands it to verifyPurchase. Every rejection path
     * reports false to the callback and shows a toast only when showDialog is set.
     */
    private void handlePurchase(final String skuCode, final Purchase purchase,
                                final boolean showDialog, final boolean previous, final ResultCallback callback) {
        PurchaseItem item = null;
        // Purchases are ignored until SKU details have arrived, and a null or empty SKU or a null
        // purchase is rejected with the second invalid-product message.
        if (billingReady && skuCode != null && purchase != null && skuCode.length() > 0) {
            for (Object purchaseItem : purchaseItems) {
                PurchaseItem purchaseItem1 = (PurchaseItem) purchaseItem;
                if (skuCode.equalsIgnoreCase(purchaseItem1.getId())) {
                    item = purchaseItem1;
                    break;
                }
            }
            // On a test device the store test SKU is replaced by a 1-coin item, even if a matching
            // shop item was found.
            if (AppUtils.isTestDevice() && skuCode.equalsIgnoreCase("android.test.purchased")) {
                item = new PurchaseItem("android.test.purchased", "" + 1, 1, false, R.drawable.gold_coin_1, 0, "$0.01", true);
            }
            if (item != null) {
                verifyPurchase(item, purchase, showDialog, previous, callback);
            } else {
                if (showDialog) {
                    showToastFromResource(R.string.invalid_product_purchase_1);
                }
                if (callback != null) {
                    callback.onResult(false);
                }
                logEvent("in_app_billing", "unknown_product_purchased -> " + skuCode);
            }
        } else {
            if (showDialog) {
                showToastFromResource(R.string.invalid_product_purchase_2);
            }
            if (callback != null) {
                callback.onResult(false);
            }
            logEvent("in_app_billing", "unexpected_product_purchased");
        }
    }

    /**
     * Builds an id by concatenating the System and then the Secure android_id values, skipping
     * null or empty ones. For example, "a" and "b" give "ab", and a missing System value gives
     * just "b". The fixed fallback is returned when both are empty or reading throws.
     */
    @SuppressLint({"HardwareIds"})
    private String getUniqueDeviceId() {
        try {
            String sValue = Settings.System.getString(getContentResolver(), "android_id");
            String sValue1 = Settings.Secure.getString(getContentResolver(), "android_id");
            String deviceID = "";
            if (sValue != null && sValue.length() > 0) {
                deviceID = deviceID.concat(sValue);
            }
            if (sValue1 != null && sValue1.length() > 0) {
                deviceID = deviceID.concat(sValue1);
            }
            if (deviceID.length() != 0) {
                return deviceID;
            }
            return "356927196";
        } catch (Exception exception) {
            AppUtils.logException(exception);
            return "356927196";
        }
    }

    private void hideProgress() {
        setBodyVisibilityHideLoading(View.VISIBLE);
    }

    /**
     * Order matters: items must exist before the adapter is built over them and before billing
     * collects their ids as SKUs. Any exception during setup closes the screen.
     */
    private void initialize(boolean saleIsOn) {
        try {
            populateItems(saleIsOn);
            setupViews(saleIsOn);
            setupBilling();
            loadRewardVideo();
            if (adManager != null) {
                adManager.setPendingRewardListener(this);
            }
        } catch (Exception exception) {
            AppUtils.logDebug(CLAZZ, exception.getMessage());
            AppUtils.logException(exception);
            this.finish();
        }
    }

    /**
     * Passes every item id, free items included, as the SKU list, together with the encoded key
     * from settings; this activity receives all billing callbacks.
     */
    private void setupBilling() {
        SettingManager settingManager = SettingManager.getInstance(this);
        String encodedKey = settingManager.getEncodedKey();
        List skuCodes = new ArrayList<>();
        for (Object item : purchaseItems) {
            PurchaseItem purchaseItem = (PurchaseItem) item;
            String skuCode = purchaseItem.getId();
            skuCodes.add(skuCode);
        }
        billingManager = new BillingManager();
        billingManager.startBilling(this, skuCodes, encodedKey, this);
    }

    /**
     * Builds either the sale list of 8 items or the regular list of 10. Both start with the
     * reward-video item. The displayed price strings are only defaults until onSkuDetailsReceived
     * passes the store price to updateDetails.
     */
    private void populateItems(boolean saleIsOn) {
        String pointsToAdd = "+" + String.valueOf(40);
        String videoFree, videoPoints;
        // During a sale the reward video pays 80 coins instead of 40, and the offer-wall and share
        // items are left out. Packs whose ids contain no_ads pass true as the fourth argument.
        if (saleIsOn) {
            videoPoints = "+" + String.valueOf(80);
            videoFree = getResources().getString(R.string.free).toUpperCase();
            purchaseItems.add(new PurchaseItem("free_coins_reward_video", videoPoints, 80, false, R.drawable.gold_coin_1_3_video, 100, videoFree, false));
            purchaseItems.add(new PurchaseItem("1.5k_coins_sale_v1", "+1,500", 1500, false, R.drawable.gold_coin_1k, 40, "$0.99", true));
            purchaseItems.add(new PurchaseItem("3k_coins_sale_v1", "+3,000", 3000, false, R.drawable.gold_coin_3k, 40, "$1.89", true));
            purchaseItems.add(new PurchaseItem("5k_coins_sale_v1", "+5,000", 5000, false, R.drawable.gold_coin_5k, 40, "$2.99", true));
            purchaseItems.add(new PurchaseItem("10k_coins_sale_v1", "+10,000", 10000, false, R.drawable.gold_coin_10k, 40, "$4.99", true));
            purchaseItems.add(new PurchaseItem("15k_coins_no_ads_sale_v1", "+15,000", 15000, true, R.drawable.gold_coin_15k, 40, "$7.99", true));
            purchaseItems.add(new PurchaseItem("30k_coins_no_ads_sale_v1", "+30,000", 30000, true, R.drawable.gold_coin_30k, 40, "$14.99", true));
            purchaseItems.add(new PurchaseItem("50k_coins_no_ads_sale_v1", "+50,000", 50000, true, R.drawable.gold_coin_50k, 40, "$22.99", true));
        } else {
            videoFree = getResources().getString(R.string.free).toUpperCase();
            purchaseItems.add(new PurchaseItem("free_coins_reward_video", pointsToAdd, 40, false, R.drawable.gold_coin_1_3_video, 0, videoFree, false));
            purchaseItems.add(new PurchaseItem("free_coins_app_install", "Offer wall", 30, false, R.drawable.gold_coin_1_3_google_play, 0, videoFree, false));
            purchaseItems.add(new PurchaseItem("free_coins_facebook_share", "+150", 150, false, R.drawable.gold_coin_1_3_facebook, 0, videoFree, false));
            purchaseItems.add(new PurchaseItem("1k_coins_v1", "+1,000", 1000, false, R.drawable.gold_coin_1k, 0, "$0.99", true));
            purchaseItems.add(new PurchaseItem("3k_coins_v1", "+3,000", 3000, false, R.drawable.gold_coin_3k, 0, "$2.95", true));
            purchaseItems.add(new PurchaseItem("5k_coins_v1", "+5,000", 5000, false, R.drawable.gold_coin_5k, 0, "$4.95", true));
            purchaseItems.add(new PurchaseItem("10k_coins_v1", "+10,000", 10000, false, R.drawable.gold_coin_10k, 10, "$8.89", true));
            purchaseItems.add(new PurchaseItem("15k_coins_no_ads_v1", "+15,000", 15000, true, R.drawable.gold_coin_15k, 10, "$13.35", true));
            purchaseItems.add(new PurchaseItem("30k_coins_no_ads_v1", "+30,000", 30000, true, R.drawable.gold_coin_30k, 15, "$25.25", true));
            purchaseItems.add(new PurchaseItem("50k_coins_no_ads_v1", "+50,000", 50000, true, R.drawable.gold_coin_50k, 20, "$39.59", true));
        }
    }

    /**
     * Binds the views, sizes the grid and wires the restore button. The adapter is given
     * purchaseItems itself, so later changes to items appear after refreshItems.
     */
    private void setupViews(boolean saleIsOn) {
        coinItemsView = findViewById(R.id.coinPurchaseItems);
        versionLabel = findViewById(R.id.txtAppVersion);
        restoreButton = findViewById(R.id.btnRestoreProgress);
        leftSaleLogo = findViewById(R.id.imgLeftSaleLogo);
        rightSaleLogo = findViewById(R.id.imgRightSaleLogo);
        boolean portraitMode = true;
        int screenOrientation = this.getResources().getConfiguration().orientation;
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            portraitMode = false;
        }
        int gridColumns;
        final boolean isTablet = AppUtils.isTabletDevice(this);
        // Landscape or tablet uses 4 columns and a portrait phone uses 2; onConfigurationChanged
        // repeats this rule.
        if (!portraitMode || isTablet) {
            gridColumns = 4;
        } else {
            gridColumns = 2;
        }
        // Each side of an item gets half the spacing, so neighbours are a full spacing apart: 10
        // dp on phones (5 dp per side) and 15 dp on tablets.
        final int spacing = AppUtils.dpToPx(this, isTablet ? 15 : 10);
        coinItemsView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = spacing / 2;
                outRect.bottom = spacing / 2;
                outRect.right = spacing / 2;
                outRect.left = spacing / 2;
            }
        });
        gridLayoutManager = new GridLayoutManager(this, gridColumns, RecyclerView.VERTICAL, false);
        coinItemsView.setLayoutManager(gridLayoutManager);
        coinItemsView.setHasFixedSize(true);
        purchaseAdapter = new PieceLoader(purchaseItems, this, this);
        coinItemsView.setAdapter(purchaseAdapter);
        versionLabel.setText(AppUtils.getVersionName(this));
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(50, "button_click");
                restoreProgress();
            }
        });
        if (saleIsOn) {
            leftSaleLogo.setVisibility(View.VISIBLE);
            rightSaleLogo.setVisibility(View.VISIBLE);
        } else {
            leftSaleLogo.setVisibility(View.GONE);
            rightSaleLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Credits the verified item, consumes the purchase, then shows feedback 100 ms later and
     * reports true to the callback.
     */
    private void completePurchase(PurchaseItem item, final Purchase purchase, final boolean showDialog,
                                  final boolean previous, final ResultCallback callback) {
        // No-ads packs add their amount through addBonus, and all other packs through addScore.
        final int coinBonus = item.getCoins();
        if (item.isNoAds()) {
            puzzleDatabase.addBonus(coinBonus);
            AppUtils.setAnalyticsUserProperty(this, "purchased_ads_free", "true");
        } else {
            puzzleDatabase.addScore(coinBonus);
        }
        // Read by onBackPressed to prompt sign-in before leaving when coins were bought without an
        // account.
        purchaseMade = true;
        // Consumption comes after the coins are credited, so the purchase stays unconsumed if
        // crediting throws.
        billingManager.consumePurchase(purchase);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showDialog) {
                    if (previous) {
                        showToastFromResourceFor(R.string.thanks_for_purchase_previous, 3500);
                    } else {
                        showToastFromResourceFor(R.string.thanks_for_purchase, 3500);
                    }
                    // Bigger packs get longer, denser bursts. For example, 1,500 coins gives 850
                    // ms and 100 particles, 50,000 gives 950 ms and 200, and exactly 1,000 gives
                    // 750 ms and 50, since the tests are strict greater-than.
                    long duration = coinBonus > 10000 ? 950 : coinBonus > 1000 ? 850 : 750;
                    int partCount = coinBonus > 10000 ? 200 : coinBonus > 1000 ? 100 : coinBonus > 100 ? 50 : 25;
                    createRewardBurst(coinItemsView, partCount, duration, false, true);
                } else {
                    // Without the dialog only the resource labels are refreshed, with no toast or
                    // burst.
                    refreshResourceLabelsOnUi(true);
                }
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        }, 100);
        AppUtils.setAnalyticsUserProperty(this, "purchased_paid_item", "true");
    }

    /**
     * Requests a rewarded ad and mirrors its state onto the reward-video item. Only loads where
     * the ad manager can show the ad count toward the limit, so failures can be retried
     * indefinitely.
     */
    private void loadRewardVideo() {
        try {
            // The count is checked before incrementing, so at most six successful loads occur per
            // screen instance.
            if (adManager != null && purchaseItems != null && rewardAdLoadCount <= 5) {
                adManager.loadRewardedVideo(this, new AdManager.AdLoadListener() {
                    @Override
                    public void onAdLoaded() {
                        // adManager is re-checked because onDestroy sets it to null while a load
                        // may still be in progress.
                        if (adManager != null && adManager.canShowRewarded()) {
                            setRewardVideoAvailable(true);
                            rewardAdLoadCount++;
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        setRewardVideoAvailable(false);
                    }

                    @Override
                    public void onLoadFailed() {
                        setRewardVideoAvailable(false);
                    }
                });
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Plays a rewarded video worth the item's coin count if one is ready; otherwise it shows a
     * toast and starts a new load.
     */
    private void showRewardVideo(final PurchaseItem item) {
        try {
            if (adManager.canShowRewarded()) {
                try {
                    int reward = item.getCoins();
                    // The "COIN_REWARD" action passed here is what grantCoinReward checks before
                    // crediting.
                    adManager.showRewardedVideo(this, "COIN_REWARD", null, reward, 0, 0, new AdManager.RewardCallback() {
                        @Override
                        public void onRewardVideoClosed(String action, Intent extra, int coinBonus, int diamondBonus, int freeHintBonus, boolean validResult) {
                            AppUtils.logInfo(CLAZZ, "onRewardedVideoClosed");
                            // Coins are granted on close only when the result is valid;
                            // onRewardEarned just logs, so it does not grant a second time.
                            if (validResult) {
                                grantCoinReward(action, coinBonus, diamondBonus, freeHintBonus);
                            }
                            // Both the close and failure paths reload, so the next video is
                            // prepared after each attempt.
                            loadRewardVideo();
                        }

                        @Override
                        public void onRewardVideoFailed(String error, Intent extra, int coinBonus, int diamondBonus, int freeHintBonus, Exception ignored) {
                            AppUtils.logInfo(CLAZZ, "onRewardedVideoError");
                            showToastFromResource(R.string.unable_to_load_reward_video);
                            loadRewardVideo();
                        }

                        @Override
                        public void onRewardEarned(String action, Intent extra, int coinBonus, int diamondBonus, int freeHintBonus) {
                            AppUtils.logInfo(CLAZZ, "onRewardedVideoWatched");
                        }
                });
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            } else {
                showToastFromResource(R.string.reward_video_not_available);
                loadRewardVideo();
            }
        } catch (Exception rvideo) {
            AppUtils.logException(rvideo);
        }
    }

    /**
     * True hides the body behind the loading view; false makes the body visible through the same
     * call.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            setBodyVisibilityShowLoading(View.INVISIBLE);
        } else {
            setBodyVisibilityShowLoading(View.VISIBLE);
        }
    }

    /**
     * Re-sets the same list and redraws. It is synchronized because both the reward-ad and
     * SKU-detail paths post it.
     */
    private synchronized void refreshItems() {
        try {
            purchaseAdapter.setItems(purchaseItems);
            purchaseAdapter.refresh();
        } catch (Exception items) {
            AppUtils.logException(items);
        }
    }

    /**
     * Checks the purchase with the remote server before anything is credited; only a true result
     * leads to completePurchase. The loading view is shown only when showDialog is set, and each
     * outcome reports to the callback.
     */
    private void verifyPurchase(final PurchaseItem item, final Purchase purchase,
                                final boolean showDialog, final boolean previous, final ResultCallback callback) {
        if (showDialog) {
            setLoading(true);
        }
        try {
            final String skuCode = item.getId();
            // A getter failure on the purchase lands in the outer catch, which reports false just
            // as a server error does.
            String deviceId = getUniqueDeviceId(), mPackage = purchase.getPackageName(),
                    orderId = purchase.getOrderId(), purchaseToken = purchase.getPurchaseToken();
            // Sends package, order id, device id, SKU and purchase token to the server, with an
            // empty string and false as the remaining arguments.
            RemoteHttpMethods.verifyInAppPurchase(mPackage, orderId, deviceId,
                    skuCode, purchaseToken, "", false, new RemoteHttpMethods.BooleanCallback() {
                        @Override
                        public void onSuccess(boolean validPurchase) {
                            if (showDialog) {
                                hideProgress();
                            }
                            // A false answer means the server rejected the purchase; it is logged
                            // separately from transport errors so the two can be told apart.
                            if (validPurchase) {
                                completePurchase(item, purchase, showDialog, previous, callback);
                                logItemEvent("in_app_billing", "on_product_purchased_success", item);
                            } else {
                                if (showDialog) {
                                    showToastFromResource(R.string.purchase_verification_failed_1);
                                }
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                                logItemEvent("in_app_billing", "purchase_verification_failed_server", item);
                            }
                        }

                        @Override
                        public void onError(Exception ignored) {
                            if (showDialog) {
                                hideProgress();
                            }
                            if (showDialog) {
                                showToastFromResourceFor(R.string.unable_to_verify_purchase, 6000);
                            }
                            if (callback != null) {
                                callback.onResult(false);
                            }
                            logItemEvent("in_app_billing", "purchase_verification_error_server", item);
                        }
                    });
        } catch (Exception unity) {
            AppUtils.logException(unity);
            if (showDialog) {
                hideProgress();
            }
            if (showDialog) {
                showToastFromResourceFor(R.string.unable_to_verify_purchase, 6000);
            }
            if (callback != null) {
                callback.onResult(false);
            }
            logItemEvent("in_app_billing", "purchase_verification_unexpected_error", item);
        }
    }

    /**
     * Only informs the user; orderNotified selects between the new-pending message and the
     * already-pending message, and nothing is credited.
     */
    @Override
    public void onPendingPurchase(Purchase purchase, boolean orderNotified) {
        try {
            AppUtils.logInfo(CLAZZ, "onPendingPurchaseOrderReceived");
            if (orderNotified) {
                showToastFromResource(R.string.your_purchase_is_currently_pending);
            } else {
                showToastFromResource(R.string.you_currently_have_pending_purchase);
            }
        } catch (Exception exception) {
            AppUtils.logException(exception);
        }
    }

    /**
     * Receives a reward the AdManager still owed, through the listener registered in initialize;
     * it credits the reward and reloads an ad.
     */
    @Override
    public void onPendingReward(String action, Intent extra, int coinBonus, int diamondBonus, int freeHintBonus) {
        AppUtils.logInfo(CLAZZ, "onRewardedVideoPendingReward");
        grantCoinReward(action, coinBonus, diamondBonus, freeHintBonus);
        loadRewardVideo();
    }

    /**
     * Sends the reward-video item to the ad flow and paid items to the store purchase flow; the
     * offer-wall and share items do nothing here.
     */
    @Override
    public void onItemClicked(PurchaseItem item) {
        if (item != null) {
            final String skuCode = item.getId();
            final SkuDetails skuDetails = item.getSkuDetails();
            playSound(50, "button_click");
            if (skuCode.equalsIgnoreCase("free_coins_reward_video")) {
                showRewardVideo(item);
            } else if (skuCode.equalsIgnoreCase("free_coins_app_install") ||
                    skuCode.equalsIgnoreCase("free_coins_facebook_share")) {
                // offer wall and share items start no purchase flow
            } else {
                // The store flow needs the SkuDetails that onSkuDetailsReceived stored on the
                // item; until those arrive, billingReady is false and the user gets a toast
                // instead.
                if (billingReady && billingManager.isReady()) {
                    billingManager.launchPurchaseFlow(this, skuDetails);
                    logItemEvent("in_app_billing", "on_purchase_flow_start", item);
                } else {
                    showToastFromResourceFor(R.string.iap_not_ready, 8000);
                    logItemEvent("in_app_billing", "unable_to_purchase_iap_not_available", item);
                }
            }
        }
    }

    /**
     * Billing errors are only logged, and they appear as a toast only on test devices.
     */
    @Override
    public void onBillingError(int billingResponse, String message, String debugMessage) {
        try {
            AppUtils.logInfo(CLAZZ, "onBillingError " + message + " -> " + debugMessage);
            if (AppUtils.isTestDevice()) {
                showToastMessage(message + " -> " + debugMessage);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * After a purchase made without a ready account, the first back press shows the sign-in
     * reminder instead of leaving; any later press finishes with the slide-out animation.
     */
    @Override
    public void onBackPressed() {
        if (puzzleDatabase != null && settingsMenuFragment != null && purchaseMade &&
                !puzzleDatabase.isAccountReady() && !exitPromptShown) {
            exitPromptShown = true;
            settingsMenuFragment.showSignInReminder();
        } else {
            finish();
            overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        }
    }

    /**
     * Re-applies the column rule from setupViews to the new orientation without rebuilding the
     * adapter.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (gridLayoutManager != null && purchaseAdapter != null) {
            boolean portraitMode = true;
            int screenOrientation = newConfig.orientation;
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                portraitMode = false;
            }
            int gridColumns = 2;
            boolean isTablet = AppUtils.isTabletDevice(this);
            if (!portraitMode || isTablet) {
                gridColumns = 4;
            }
            gridLayoutManager.setSpanCount(gridColumns);
            purchaseAdapter.refresh();
        }
    }

    /**
     * When content is not allowed, setup stops after the base call and no layout is set. Otherwise
     * the title bar is configured, and the rest of setup waits 50 ms on the handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isContentAllowed()) {
            return;
        }
        setContentView(R.layout.activity_in_app_purchase);
        super.setTitleText(R.string.get_coins);
        super.setTitleIcon(R.drawable.ic_three_coin_stacks_alt_48dp);
        super.setBackStackVisibility(View.VISIBLE);
        puzzleDatabase = PuzzleListDatabase.getInstance(this);
        adManager = AdManager.initialize(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean saleIsOn = false;
                try {
                    Bundle extras = getIntent().getExtras();
                    // The sale flag is read only when the extra is present; a missing or
                    // unreadable extra leaves the regular item list.
                    if (extras != null && extras.get("saleIsOn") != null) {
                        saleIsOn = extras.getBoolean("saleIsOn", false);
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                initialize(saleIsOn);
            }
        }, 50);
    }

    /**
     * Tears down billing and clears billingReady so late callbacks cannot start purchases. The ad
     * manager reference is cleared so the load callback skips its work, and the load counter is
     * reset.
     */
    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            billingManager.destroy();
            billingReady = false;
        }
        if (adManager != null) {
            adManager = null;
        }
        rewardAdLoadCount = 0;
        super.onDestroy();
    }

    /**
     * Replays a purchase the store still holds unconsumed. Only its first SKU is used, and it is
     * marked as previous so the matching thank-you text appears.
     */
    @Override
    public void onUnconsumedPurchaseFound(Purchase purchase) {
        try {
            AppUtils.logInfo(CLAZZ, "onUnconsumedPurchaseFound");
            List skuCodes = purchase.getSkus();
            String skuCode = (String) skuCodes.get(0);
            handlePurchase(skuCode, purchase, true, true, null);
        } catch (Exception exception) {
            AppUtils.logException(exception);
        }
    }

    /**
     * Handles a purchase completed in this session, with feedback on and no callback.
     */
    @Override
    public void onPurchaseOrderReceived(Purchase purchase) {
        try {
            AppUtils.logInfo(CLAZZ, "onPurchaseOrderReceived");
            List skuCodes = purchase.getSkus();
            String skuCode = (String) skuCodes.get(0);
            handlePurchase(skuCode, purchase, true, false, null);
        } catch (Exception exception) {
            AppUtils.logException(exception);
        }
    }

    /**
     * Reached after consumePurchase succeeds; it only logs the first SKU, and shows a toast on
     * test devices.
     */
    @Override
    public void onPurchaseItemConsumed(Purchase purchase) {
        try {
            List skuCodes = purchase.getSkus();
            String skuCode = (String) skuCodes.get(0);
            AppUtils.logInfo(CLAZZ, "onPurchaseItemConsumed-> " + skuCode);
            if (AppUtils.isTestDevice()) {
                showToastMessage("onPurchaseItemConsumed -> " + skuCode);
            }
        } catch (Exception exception) {
            AppUtils.logException(exception);
        }
    }

    /**
     * Marks billing ready only if the manager reports ready. It then copies each store SKU's
     * title, description and price onto the item with the same id, ignoring case, and keeps the
     * item's base coins.
     */
    @Override
    public void onSkuDetailsReceived(List skuDetails) {
        try {
            if (billingManager.isReady()) {
                billingReady = true;
                if (skuDetails != null && purchaseItems != null && purchaseAdapter != null) {
                    // The grid is refreshed only when both lists are non-empty; an empty details
                    // list leaves billingReady set but the default prices in place.
                    if (skuDetails.size() > 0 && purchaseItems.size() > 0) {
                        for (Object skuDetail : skuDetails) {
                            SkuDetails s1 = (SkuDetails) skuDetail;
                            for (Object purchaseItem : this.purchaseItems) {
                                PurchaseItem item = (PurchaseItem) purchaseItem;
                                if (s1.getSku().equalsIgnoreCase(item.getId())) {
                                    item.updateDetails(s1.getTitle(), s1.getDescription(), item.getBaseCoins(), s1.getPrice(), s1);
                                    break;
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshItems();
                            }
                        });
                    }
                }
            }
        } catch (Exception unity) {
            AppUtils.logException(unity);
        }

    }
}
