package challenges;

/**
 * Holds the callbacks of the challenge pages.
 */
public interface ChallengeListener {

    /**
     * Called from the rows of the challenge pages when tapped.
     */
    interface Callbacks {
        void onChallengeSelected(Challenge challenge);

        void onRewardRequested(Challenge challenge);
    }
}
