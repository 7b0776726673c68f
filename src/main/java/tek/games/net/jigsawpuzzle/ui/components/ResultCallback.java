package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Hands back the result of an asynchronous job.
 */
public interface ResultCallback {
    /**
     * Called once per job. Each job sets the result type, e.g. a Boolean for success.
     */
    void onResult(Object result);
}
