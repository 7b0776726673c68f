package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Told the progress of a long job as it runs.
 */
public interface ProgressListener {
    /**
     * Called repeatedly while the job runs, with its progress so far.
     */
    void onProgress(int progress);
}
