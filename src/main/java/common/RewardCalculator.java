/*
 * Computes a rewarded-video coin bonus from the puzzle's coin reward alone, keeping no state.
 */
package common;

/**
 * The bonus a rewarded video adds to a puzzle's coin reward: a share of the coins won that is
 * larger for small rewards, doubled by the extra incentive, and never below a small minimum.
 */
public class RewardCalculator {

    /**
     * For example, 40 coins give 20 (50 percent), 200 coins give 50 (25 percent), and 40 coins
     * with the extra incentive give 40.
     */
    public static int getVideoBonusCoins(int coins, boolean extraIncentive) {
        // Exactly 100 coins still takes 50 percent and gives 50. The minimum decides small
        // rewards: 8 coins give 5, not 4, and 0 coins give 5.
        int percent = coins > 100 ? 25 : 50;
        if (extraIncentive) {
            percent *= 2;
        }
        return Math.max(coins * percent / 100, extraIncentive ? 10 : 5);
    }
}
