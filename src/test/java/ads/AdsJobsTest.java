/*
 * Robolectric tests of the ad flow: the relay screen that shows a loaded interstitial before play,
 * the home screen's consent question, and the banner or native ad on the play screen. Each test
 * begins from a fresh app state and writes settings before opening a screen, so the screen reads
 * them as it starts. AppHost.run and idle advance the main looper, so delayed posts run in order.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.CatalogItem;
import app.config.AppUtils;
import app.config.SettingManager;
import dialogs.DialogHost;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.TransientInterstitialActivity;

/** Ads through the ads stand-in and the app's own consent question. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {
    /**
     * Identifier of the bundled picture that play() opens. It also names that picture's asset
     * file.
     */
    private static final String PICTURE = "04EC99E9-CC0C-5460-9B48-AD570929BE77";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives each test a fresh app state, so settings and the AdManager instance don't carry
        // over between tests.
        AppHost.newProcess(app);
    }

    private void idle(long millis) {
        // Moves the main looper's clock forward by the given milliseconds and runs any tasks that
        // fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Ads started on a screen of a returning player who allowed personalised ads, an interstitial loaded. */
    private AdManager adsWithInterstitial() throws Exception {
        SettingManager.getInstance(app).putSetting("appUsageCounter", "3");
        SettingManager.getInstance(app).putSetting("personalizedAdsState", "1");
        SettingManager.getInstance(app).putSetting("showInterstitialAds", "true");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = AdManager.initialize(screen);
        // Lets the AdManager finish starting up before an interstitial is requested.
        AppHost.run(300);
        ads.loadInterstitial(screen, null);
        idle(100);
        assertTrue(ads.canShowInterstitial());
        return ads;
    }

    /** The relay started as the configuration dialog starts it, run until it hands on. */
    private Intent relay(long requestTime) {
        Intent intent = new Intent(app, TransientInterstitialActivity.class);
        intent.putExtra("puzzleUUID", "p-1");
        intent.putExtra("showInterstitial", true);
        // The relay compares this time with the current time. The tests pass either now or six
        // seconds earlier.
        intent.putExtra("showInterstitialRequestTime", requestTime);
        Activity relay = Robolectric.buildActivity(TransientInterstitialActivity.class, intent).setup().get();
        // Six hundred milliseconds is enough for the relay to show or skip the interstitial and
        // start the next screen.
        idle(600);
        Intent next = shadowOf(relay).getNextStartedActivity();
        assertTrue(relay.isFinishing());
        return next;
    }

    @Test
    public void theRelayShowsTheInterstitialThenOpensThePlayScreen() throws Exception {
        AdManager ads = adsWithInterstitial();
        Intent next = relay(new Date().getTime());
        assertEquals(AppUtils.getPlayActivityClass(app).getName(), next.getComponent().getClassName());
        assertEquals("p-1", next.getStringExtra("puzzleUUID"));
        // After being shown, the interstitial is used up.
        assertFalse(ads.canShowInterstitial());
        // Showing the ad records an interaction time in the settings.
        assertNotEquals("", SettingManager.getInstance(app).getString("lastAdInteractionTime", ""));
    }

    @Test
    public void aStaleRequestOpensThePlayScreenWithoutTheInterstitial() throws Exception {
        AdManager ads = adsWithInterstitial();
        // A request six seconds old counts as stale. The interstitial is left loaded, as the
        // assert below checks.
        Intent next = relay(new Date().getTime() - 6000);
        assertEquals("p-1", next.getStringExtra("puzzleUUID"));
        assertTrue(ads.canShowInterstitial());
    }

    /** The home screen as a player opens it for the given time. */
    private void openHome(int uses) throws Exception {
        SettingManager.getInstance(app).putSetting("appUsageCounter", String.valueOf(uses));
        Robolectric.buildActivity(PuzzleListActivity.class,
                new Intent(app, PuzzleListActivity.class)).setup().get();
        // Waits long enough for the home screen's delayed work, including the consent dialog, to
        // run.
        AppHost.run(1500);
    }

    /**
     * Depth-first search for a TextView whose text exactly matches the given text.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theOwnConsentDialogStoresTheAnswer() throws Exception {
        openHome(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Both button ids are checked, and each one that is shown and reads the allow text is
        // clicked.
        for (int id : new int[]{R.id.btnPositiveResponse, R.id.btnPositiveResponseAlt}) {
            View button = dialog.findViewById(id);
            if (button.isShown() && hasText(button, app.getString(R.string.personalized_ads_allow))) {
                button.performClick();
            }
        }
        idle(500);
        // The default of 3 marks an unset value; clicking the allow button stores 1.
        assertEquals(1, SettingManager.getInstance(app).getInt("personalizedAdsState", 3));
        assertTrue(AdManager.getInstance().isRewardedEnabled());
    }

    @Test
    public void aNewPlayerIsNotAskedAndSeesNoAdsYet() throws Exception {
        openHome(1);
        // Passes if no dialog was ever shown or the last one is no longer showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // Still the default of 3: with one use the setting was never written.
        assertEquals(3, SettingManager.getInstance(app).getInt("personalizedAdsState", 3));
        assertFalse(AdManager.getInstance().isRewardedEnabled());
    }

    /** The play screen, opened through the configuration dialog on a bundled picture, until its pieces are laid out. */
    private Activity play() throws Exception {
        SettingManager.getInstance(app).putSetting("appUsageCounter", "3");
        SettingManager.getInstance(app).putSetting("personalizedAdsState", "1");
        SettingManager.getInstance(app).putSetting("isGameTutorialSeen", "true");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AdManager.initialize(home);
        final Intent[] result = new Intent[1];
        final DialogHost[] dialog = new DialogHost[1];
        // The result listener catches the intent the dialog produces. The last argument receives
        // the dialog once it is ready.
        DialogHost.show(home, new DialogHost.ResultListener() {
            public void onResult(Intent intent) {
                result[0] = intent;
            }

            public void onCompleted() {
            }
        }, ready -> dialog[0] = ready);
        // Polls in 20 ms steps, up to 100 of them, until the dialog is ready.
        for (int i = 0; i < 100 && dialog[0] == null; i++) {
            AppHost.run(20);
        }
        dialog[0].setPuzzle(CatalogItem.fromJson(new JSONObject().put("uuid", PICTURE)
                .put("assetImage", "assets/images/" + PICTURE + ".jpg")));
        dialog[0].showDialog();
        // Clicking new game sends the play-screen intent to result[0], which is then launched.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNewGame).performClick();
        AppHost.run(50);
        Activity play = AppHost.launch(result[0]);
        // Waits in 50 ms steps, up to 200 of them, until the play screen's main layout is visible,
        // meaning its pieces are laid out.
        for (int i = 0; i < 200 && play.findViewById(R.id.mainLayout).getVisibility() != View.VISIBLE; i++) {
            AppHost.run(50);
        }
        idle(500);
        return play;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePlayScreenShowsABanner() throws Exception {
        ViewGroup holder = play().findViewById(R.id.adViewBannerHolder);
        assertTrue(holder.isShown());
        // With banners allowed by default, the banner holder's first child must be the banner
        // view.
        assertTrue(holder.getChildAt(0) instanceof AdView);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withBannersOffThePlayScreenShowsANativeAd() throws Exception {
        // Written before play() so the play screen reads it when it starts.
        SettingManager.getInstance(app).putSetting("showBannerAds", "false");
        ViewGroup holder = play().findViewById(R.id.adViewNativeHolder);
        assertTrue(holder.isShown());
        assertTrue(holder.getChildCount() > 0);
    }
}
