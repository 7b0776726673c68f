package sections;

/**
 * Callbacks from the section pages to their screen.
 */
public interface SectionsDialogs {

    /**
     * True when a page is scrolled back to its top, so the screen shows its title bar; false
     * when it rests scrolled down, so the bar hides.
     */
    interface LoadingListener {
        /**
         * Called only once a page's scrolling has come to rest.
         */
        void onLoadingChanged(boolean loading);
    }
}
