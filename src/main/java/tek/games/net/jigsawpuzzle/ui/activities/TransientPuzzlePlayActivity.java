/*
 * A blank hop: 250 ms after creation it starts the class given by AppUtils.getPlayActivityClass
 * with this intent's extras and no transition animation. It then finishes itself and the
 * activities below it in the task that share its affinity.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import app.config.AppUtils;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.FragmentAllScreenActivityBase;

public class TransientPuzzlePlayActivity extends FragmentAllScreenActivityBase {

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips the hop when the base class has already redirected to the intro screen.
        if (!isContentAllowed()) return;

        setContentView(R.layout.activity_transient_puzzle_play);
        AppUtils.logInfo("TransientPuzzlePlayActivity", "onCreate");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent nextActivity = new Intent(TransientPuzzlePlayActivity.this, AppUtils.getPlayActivityClass(TransientPuzzlePlayActivity.this));
                nextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                nextActivity.putExtras(getIntent().getExtras());
                overridePendingTransition(0, 0);
                startActivity(nextActivity);
                ActivityCompat.finishAffinity(TransientPuzzlePlayActivity.this);
            }
        }, 250);
    }

    /**
     * Back is ignored so the hop cannot be cancelled during the 250 ms wait.
     */
    @Override
    public void onBackPressed() {
        //noop
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.logInfo("TransientPuzzlePlayActivity", "onDestroy");
    }
}
