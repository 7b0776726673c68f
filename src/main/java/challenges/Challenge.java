package challenges;

import java.util.List;

/**
 * One challenge of a difficulty: complete a number of puzzles of at least some pieces between its
 * start and end time, for a coin reward. The history holds the completed puzzles that count.
 */
public class Challenge {
    private final String key;
    private final String difficulty;
    private final int count;
    private final int pieces;
    private final int reward;
    private final long startTime;
    /**
     * Start time plus the period length, in milliseconds.
     */
    private final long endTime;
    /**
     * Only completed puzzles with at least the required pieces are listed.
     */
    private final List history;
    private final boolean collected;

    public Challenge(String key, String difficulty, int count, int pieces, int reward, long startTime, long endTime, List history, boolean collected) {
        this.key = key;
        this.difficulty = difficulty;
        this.count = count;
        this.pieces = pieces;
        this.reward = reward;
        this.startTime = startTime;
        this.endTime = endTime;
        this.history = history;
        this.collected = collected;
    }

    public String getKey() {
        return key;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public int getCount() {
        return count;
    }

    public int getPieces() {
        return pieces;
    }

    public int getReward() {
        return reward;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List getHistory() {
        return history;
    }

    /**
     * A history longer than count still counts as completed; a count of 0 always does.
     */
    public boolean isCompleted() {
        return history.size() >= count;
    }

    public boolean isCollected() {
        return collected;
    }
}
