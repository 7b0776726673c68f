/*
 * Shows an interstitial ad when the caller asked for one recently, then replaces itself with the
 * play activity, passing along the same extras. onCreate waits 150 ms before reading the intent
 * extras. The play launch follows the ad's result callback after 100 ms, or comes 250 ms after
 * deciding not to show the ad. onRestart, and onResume after a pause, also call launchPuzzlePlay,
 * so leaving and returning still moves on; the launched flag lets only the first of these calls
 * start anything.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import ads.AdManager;
import androidx.core.app.ActivityCompat;

import app.config.AppUtils;

import java.util.Date;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.FragmentAllScreenActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class TransientInterstitialActivity extends FragmentAllScreenActivityBase {

    /**
     * Set once and never cleared, so later calls from the ad callback or the lifecycle hooks are
     * ignored.
     */
    private boolean launched;
    private boolean isPaused = false;
    private final Handler handler = new Handler();

    private void showInterstitialIfNeeded(final Bundle extras){

        // Without extras nothing is launched from here, and launchPuzzlePlay also ignores null
        // extras, so the screen stays open.
        if(extras == null) return;
        try{
            boolean showInterstitialAd = extras.getBoolean("showInterstitial", false);
            long requestTime = extras.getLong("showInterstitialRequestTime", 0L);
            // The request must be under 5000 ms old. A request time 3000 ms back shows the ad and
            // one 6000 ms back skips it. A missing time defaults to 0, which puts the difference
            // far over the limit.
            if (showInterstitialAd && (new Date().getTime()-requestTime) < 5000L ) {
                if(AdManager.initialize(this).canShowInterstitial()){
                    AdManager.initialize(this).showInterstitial(this, new ResultCallback() {
                        @Override
                        public void onResult(Object message) {
                            AppUtils.logInfo("TransientInterstitialActivity", "showInterstitialAdIfNeeded "+message);
                            launchPuzzlePlay(extras, 100);
                        }
                    });
                } else {
                    launchPuzzlePlay(extras, 250);
                }
            } else {
                launchPuzzlePlay(extras, 250);
            }

        } catch (Exception e){
            // An exception leaves launched false, so a later onRestart or onResume can still start
            // the play activity.
            AppUtils.logException(e);
        }
    }

    private void launchPuzzlePlay(final Bundle extras, long delayedMs) {
        if (extras != null) {
            if(launched) return;
            // Set before posting, so a second call during the delay is already blocked.
            launched = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.logInfo("TransientInterstitialActivity", "showPuzzlePlayActivityFromIntent");
                    final Intent nextActivity = new Intent(TransientInterstitialActivity.this, AppUtils.getPlayActivityClass(TransientInterstitialActivity.this));
                    nextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    nextActivity.putExtras(extras);
                    overridePendingTransition(0, 0);
                    startActivity(nextActivity);
                    // finishAffinity closes this activity and the ones below it in the task that
                    // share its affinity, leaving the newly started play activity.
                    ActivityCompat.finishAffinity(TransientInterstitialActivity.this);
                }
            }, delayedMs);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isContentAllowed()) return;

        setContentView(R.layout.activity_transient_interstitial);
        AppUtils.logInfo("TransientInterstitialActivity", "onCreate Transient");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showInterstitialIfNeeded(getIntent().getExtras());
            }
        }, 150);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.logInfo("TransientInterstitialActivity", "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.logInfo("TransientInterstitialActivity", "onPause");
        isPaused = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtils.logInfo("TransientInterstitialActivity", "onRestart");
        launchPuzzlePlay(getIntent().getExtras(), 250);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logInfo("TransientInterstitialActivity", "onResume");
        // isPaused is false on the first resume after onCreate, so only a return from a pause,
        // such as after the ad covered this screen, launches from here.
        if (isPaused) {
            launchPuzzlePlay(getIntent().getExtras(), 250);
        }

    }
}
