/*
 * Exercises the coin store screen with the billing and ads stubs. Each test gets a fresh process
 * and backend, and `tearDown` clears the stub's static store purchase. `openStore` keeps its
 * `ActivityController` in a field, so a test can destroy the screen and open it again. `click`
 * lays out the item list so its view holders exist, and `tapItem` then lets the answers posted to
 * the main looper run. Coins are read from the catalog singleton before and after a tap.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.catalog.PuzzleListDatabase;
import app.config.SettingManager;
import backend.BackendServer;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;

/** The coin store: the free-coins video pays through the ads stand-in, coin packs stay unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    private Application app;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // coins earned here are posted for the signed-in player
        backend = AppHost.newProcessWithBackend(app);
    }

    @After
    public void tearDown() {
        // `setPurchase` is static, so a purchase left here would be found by the next test's
        // store.
        BillingClient.setPurchase(null);
        backend.stop();
    }

    /** Ads as a returning player who allowed personalised ads has them (third start). */
    private void adsAllowed() {
        // Without these two settings no ad is offered, which is the case
        // `withoutAnAdTheVideoItemSaysSoAndPaysNothing` covers.
        SettingManager.getInstance(app).putSetting("appUsageCounter", "3");
        SettingManager.getInstance(app).putSetting("personalizedAdsState", "1");
    }

    /**
     * Overwritten by each `openStore`, so after a reopen it refers to the newest screen.
     */
    private ActivityController<InAppPurchaseActivity_ND> controller;

    /** The store opened as the title bar's coin button opens it, with its items laid out. */
    private InAppPurchaseActivity_ND openStore() {
        controller = Robolectric.buildActivity(InAppPurchaseActivity_ND.class,
                new Intent(app, InAppPurchaseActivity_ND.class)).setup();
        // Idling runs the billing stub's posted connection and product answers before the test
        // taps anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller.get();
    }

    private void click(InAppPurchaseActivity_ND store, int position) {
        RecyclerView items = store.findViewById(R.id.coinPurchaseItems);
        // A RecyclerView binds holders only after measure and layout. The fixed 1080x4000 area is
        // tall enough that position 3 has a holder rather than null.
        items.measure(0, 0);
        items.layout(0, 0, 1080, 4000);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void tapItem(InAppPurchaseActivity_ND store, int position) {
        click(store, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The text of the screen's own toast. */
    private String toast(InAppPurchaseActivity_ND store) {
        return ((TextView) store.findViewById(R.id.lblToastMessage)).getText().toString();
    }

    private int coins() {
        return PuzzleListDatabase.getInstance(app).getCoins();
    }

    @Test
    public void freeCoinsVideoAddsItsCoins() {
        adsAllowed();
        InAppPurchaseActivity_ND store = openStore();
        int before = coins();
        tapItem(store, 0);
        // Item 0 is the free-coins video, which pays 40 coins.
        assertEquals(before + 40, coins());
    }

    @Test
    public void aVideoRewardEarnedAfterTheStoreClosedIsPaidWhenItOpensAgain() {
        adsAllowed();
        InAppPurchaseActivity_ND store = openStore();
        int before = coins();
        // `click` without idling: the reward arrives only after the screen is destroyed.
        click(store, 0);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Nothing is credited while the store is closed; reopening it pays the pending 40.
        assertEquals(before, coins());
        openStore();
        assertEquals(before + 40, coins());
    }

    @Test
    public void withoutAnAdTheVideoItemSaysSoAndPaysNothing() {
        // Without `adsAllowed` the video item has no ad to show.
        InAppPurchaseActivity_ND store = openStore();
        int before = coins();
        tapItem(store, 0);
        assertEquals(before, coins());
        assertEquals(app.getString(R.string.reward_video_not_available), toast(store));
    }

    @Test
    public void aCoinPackStaysUnpaid() {
        InAppPurchaseActivity_ND store = openStore();
        int before = coins();
        // Item 3 is a coin pack; with no stored purchase the stub ends its flow as cancelled by
        // the user.
        tapItem(store, 3);
        assertEquals(before, coins());
    }

    @Test
    public void aPurchaseNotSignedForTheAppsKeyCreditsNothing() throws Exception {
        // This purchase is returned by the billing flow, but its signature is not one made with
        // the app's key, so it must credit nothing.
        BillingClient.setPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"1k_coins_v1\",\"purchaseToken\":\"t1\",\"purchaseState\":1}", "c2lnbmF0dXJl"));
        InAppPurchaseActivity_ND store = openStore();
        int before = coins();
        tapItem(store, 3);
        assertEquals(before, coins());
        // The thanks toast is only for a credited purchase.
        assertNotEquals(app.getString(R.string.thanks_for_purchase), toast(store));
    }
}
