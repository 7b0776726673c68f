package menuitems;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Implemented by the play screens that host the menus and the completion view; the menus and the
 * view find it through their context and hand it their actions and messages.
 */
public interface MenuActionListener {
    void onMenuAction(MenuAction action);

    /** Shows a message for a Toast-like length: 1 (long) or any other value (short). */
    void showNotice(String message, int type);

    /**
     * Durations are in milliseconds. This and showMessageRes differ only in taking text or a
     * string resource.
     */
    void showMessage(String message, long durationMs);

    void showMessageRes(int resId, long durationMs);

    void showMessageDialog(String title, String message, ResultCallback callback);

    /**
     * Takes a free-form event name.
     */
    void onActivityEvent(String event);

    boolean isHomeScreen();
}
