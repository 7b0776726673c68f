/*
 * Listens to the lucky bonus spinner on the completion screen and keeps the collect-plus-video
 * button label in step with the reward the spinner points at. Ticks post a label update. A stop
 * posts the final label with a toast and, one second later, starts the bonus video with the landed
 * reward and the base coins and stars. Ready, accelerating, decelerating and cancelled events are
 * ignored.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import app.config.AppUtils;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LuckySpinnerView;

class PuzzleCompletionFullScreenView$SpinnerListener implements LuckySpinnerView.OnSpinListener
{
    final PuzzleCompletionFullScreenView view;
    final int coins;
    final int stars;

    PuzzleCompletionFullScreenView$SpinnerListener(PuzzleCompletionFullScreenView view, int coins, int stars)
    {
        this.view = view;
        this.coins = coins;
        this.stars = stars;
    }

    @Override
    public void onSpinnerReady(int degree, int reward)
    {
    }

    @Override
    public void onSpinnerAccelerating(int degree, int reward)
    {
    }

    @Override
    public void onSpinnerDecelerating(int degree, int reward)
    {
    }

    @Override
    public void onSpinnerCancelled(int degree, int reward)
    {
    }

    @Override
    public void onSpinnerStart(int degree, int reward)
    {
        AppUtils.logInfo("BonusSpinner", (new StringBuilder()).append("onLuckySpinnerStart -> degree: ").append(degree).append(" reward: ").append(reward).toString());
    }

    @Override
    public void onSpinnerTick(int degree, int reward)
    {
        // Without a handler or button, the tick is dropped and the label is not updated.
        if(view.handler == null || view.collectPlusPlayVideoButton == null)
            return;

        // The label is the collect_plus_xx string with XX replaced by the reward, so a reward of
        // 50 puts 50 where XX stood.
        String replaceText = view.getResources().getString(R.string.collect_plus_xx).replace("XX", String.valueOf(reward));
        view.handler.post(new PuzzleCompletionFullScreenView$SpinnerListener$SpinnerStartTextTask(this, replaceText));
    }

    @Override
    public void onSpinnerStop(int degree, int reward)
    {
        AppUtils.logInfo("BonusSpinner", (new StringBuilder()).append("onLuckySpinnerStop -> degree: ").append(degree).append(" reward: ").append(reward).toString());
        // The same guard also blocks the bonus video: if the handler or button is missing, a stop
        // starts nothing.
        if(view.handler == null || view.collectPlusPlayVideoButton == null)
            return;

        String replaceText = view.getResources().getString(R.string.collect_plus_xx).replace("XX", String.valueOf(reward));
        view.handler.post(new PuzzleCompletionFullScreenView$SpinnerListener$SpinnerStopTextTask(this, reward, replaceText));
        // The label and toast task is posted first and the video task one second later, so the
        // player sees the landed reward before the video starts.
        view.handler.postDelayed(new PuzzleCompletionFullScreenView$SpinnerListener$SpinnerStopRewardTask(this, reward), 1000);
    }
}
