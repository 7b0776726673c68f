/*
 * Abstract full-screen activity base that lists the hooks a play screen must supply: rewarded
 * video with a result callback, interstitial ads, a rewarded-video check, list animation and
 * delayed messages.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import tek.games.net.jigsawpuzzle.ui.activities.base.FragmentAllScreenActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public abstract class PuzzlePlayBase extends FragmentAllScreenActivityBase {
    public abstract void   showRewardedVideo(String displayText, String height, final ResultCallback callback);
    public abstract void showInterstitialAd(String displayText);
    public abstract boolean hasRewardedVideo();
    public abstract void animateRecyclerView(int tileCount, long duration);
    public abstract void   showMessageDelayed(String message, long delayMs);
}
