/*
 * Computes the coins and stars a board size earns, and gives a fixed number of hours between
 * returning-player rewards.
 */
package app.config;

import android.content.Context;

/**
 * Rewards of the board sizes and the interval of the returning-player reward.
 */
public abstract class BoardConfig {
    private static final int RETURNING_REWARD_INTERVAL_HOURS = 24;

    /**
     * Reward for completing a board given as "columns x rows", e.g. "7x5": {coins, stars}. One
     * coin a piece and one star for every ten pieces; a size that doesn't parse gives {0, 0}.
     */
    public static int[] getBoardLimits(Context context, String boardSize) {
        try {
            String[] colsRows = boardSize.split("x");
            // A size without an "x" leaves colsRows with one entry, so the index throws and lands
            // in the catch, just as a non-number does. "7x5" gives 35 pieces, so {35, 3}.
            int pieces = Integer.parseInt(colsRows[0].trim()) * Integer.parseInt(colsRows[1].trim());
            return new int[]{pieces, pieces / 10};
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return new int[]{0, 0};
        }
    }

    /**
     * Hours before the returning-player reward is offered again.
     */
    public static int getReturningRewardIntervalHours(Context context) {
        return RETURNING_REWARD_INTERVAL_HOURS;
    }
}
