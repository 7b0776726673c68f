package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;
import audio.SoundManager;
import tek.games.net.jigsawpuzzle.R;

/**
 * An overlay that flies coins and stars from where a dialog shows them to the coin and star
 * counters at its top. The counters start at the balance before the award and count up as each
 * icon lands.
 */
public class RewardAnimationLayout extends RelativeLayout {
    /**
     * Larger amounts still fly only ten icons; the counter steps cover the rest.
     */
    private static final int MAX_ICONS = 10;

    private final View counters;
    private final ImageView coinCounterImage;
    private final ImageView starCounterImage;
    private final LabelView coinCounterLabel;
    private final LabelView starCounterLabel;
    private final ArrayList<View> flyingIcons = new ArrayList<>();
    private ResultCallback callback;

    public RewardAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.reward_animation_layout, this);
        counters = findViewById(R.id.pnlRewardCounters);
        coinCounterImage = findViewById(R.id.imgCoinCounter);
        starCounterImage = findViewById(R.id.imgStarCounter);
        coinCounterLabel = findViewById(R.id.lblCoinCounter);
        starCounterLabel = findViewById(R.id.lblStarCounter);
    }

    /**
     * The balances already hold the award, so the counters count up to them. The callback runs
     * once the last icon has landed, or at once when there is nothing to fly.
     */
    public void playAnimation(Rect coinsFrom, int coins, Rect starsFrom, int stars, boolean playSound, ResultCallback callback) {
        // Stops any earlier run first, and that run's callback is never called.
        reset();
        this.callback = callback;
        PuzzleListDatabase database = PuzzleListDatabase.getInstance(getContext());
        counters.setVisibility(VISIBLE);
        fly(coinsFrom, coins, database.getCoins(), coinCounterImage, coinCounterLabel, R.drawable.ic_puzzle_gold_coin_new_48dp);
        fly(starsFrom, stars, database.getTotalStars(), starCounterImage, starCounterLabel, R.drawable.ic_puzzle_gold_star_48dp);
        // The sound plays only when at least one icon actually flies.
        if (playSound && !flyingIcons.isEmpty()) {
            SoundManager.getInstance(getContext()).playEffect("reward_granted", 0L);
        }
        if (flyingIcons.isEmpty()) {
            finish();
        }
    }

    private void fly(Rect from, final int amount, final int balance, ImageView target, final LabelView counter, int imageId) {
        // Shows the balance before the award. A negative amount counts as zero, so the counter
        // shows the balance itself.
        counter.setText(String.valueOf(balance - Math.max(amount, 0)));
        if (amount <= 0) {
            return;
        }
        Point offset = new Point();
        Rect own = new Rect();
        // Icons are children of this layout, so screen positions are shifted by this layout's own
        // screen offset.
        getGlobalVisibleRect(own, offset);
        Rect end = new Rect();
        target.getGlobalVisibleRect(end);

        final int icons = Math.min(amount, MAX_ICONS);
        int size = AppUtils.dpToPx(getContext(), 32);
        for (int i = 0; i < icons; i++) {
            final ImageView icon = new ImageView(getContext());
            icon.setImageResource(imageId);
            addView(icon, new LayoutParams(size, size));
            // X and Y are the icon's top left, so half its size is taken off to centre it on the
            // source.
            icon.setX(from.centerX() - offset.x - size / 2f);
            icon.setY(from.centerY() - offset.y - size / 2f);
            flyingIcons.add(icon);
            // The last icon brings the counter to the full balance, e.g. 25 coins in 10 icons
            // count up by 2 or 3 per icon.
            final int landedValue = balance - amount + amount * (i + 1) / icons;
            // Icons leave 80 ms apart and each flies 600 ms, so ten icons land about 1.3 s after
            // the first starts.
            icon.animate()
                    .x(end.centerX() - offset.x - size / 2f)
                    .y(end.centerY() - offset.y - size / 2f)
                    .setStartDelay(i * 80L)
                    .setDuration(600L)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            counter.setText(String.valueOf(landedValue));
                            removeView(icon);
                            flyingIcons.remove(icon);
                            if (flyingIcons.isEmpty()) {
                                finish();
                            }
                        }
                    });
        }
    }

    private void finish() {
        // Cleared before the call so it runs at most once, even if the callback starts a new
        // animation.
        ResultCallback done = callback;
        callback = null;
        if (done != null) {
            done.onResult(true);
        }
    }

    /**
     * Stops the icons in flight without calling back and hides the counters.
     */
    public void reset() {
        // Cleared before the icons are cancelled, so nothing from this run can report it as
        // finished.
        callback = null;
        for (View icon : flyingIcons) {
            icon.animate().cancel();
            removeView(icon);
        }
        flyingIcons.clear();
        // INVISIBLE, not GONE, so the counters keep their place in the layout.
        counters.setVisibility(INVISIBLE);
    }

    public void release() {
        reset();
    }
}
