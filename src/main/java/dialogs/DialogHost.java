/*
 * Chooses between two paths for opening the puzzle configuration dialog based on a stored setting,
 * and wraps the opened dialog once it is ready. showWithFlag creates a host, opens the dialog
 * asynchronously and stores the ready dialog in one of two fields, then passes the host to the
 * caller's callback. Each host has only one field set. Every instance method forwards to whichever
 * field is set; before the dialog is ready, these methods do nothing and isShowing returns false.
 */
package dialogs;

import android.content.Context;
import android.content.Intent;

import app.catalog.CatalogItem;
import app.config.AppUtils;
import app.config.SettingManager;

public class DialogHost {

    public interface ResultListener {
        void onResult(Intent startResult);
        void onCompleted();
    }

    public interface ReadyCallback {
        void onReady(DialogHost dialog);
    }

    private PuzzleConfigDialog primaryDialog = null;
    private PuzzleConfigDialog fallbackDialog = null;

    private boolean useNewDialog(Context context) {

        // Defaults to the test-device flag. When settings are initialized, the stored
        // allowPuzzleConfigND value overrides that default, falling back to the flag if no value
        // is stored.
        boolean useNew = AppUtils.isTestDevice();
        if (SettingManager.isInitialized())
            useNew = SettingManager.getInstance(context)
                    .getBoolean("allowPuzzleConfigND", useNew);

        return useNew;
    }

    public static void show(Context context, ResultListener resultListener, ReadyCallback onReady) {

        // Shorthand that opens a cancelable dialog.
        showWithFlag(context, resultListener, true, onReady);
    }

    public static void showWithFlag(Context context, ResultListener resultListener, boolean cancelable, ReadyCallback onReady) {

        final DialogHost host = new DialogHost();

        if (host.useNewDialog(context)) {

            PuzzleConfigDialog.open(context, resultListener, cancelable, new PuzzleConfigDialog.ReadyListener() {
                @Override
                public void onReady(PuzzleConfigDialog dialog) {

                    // When the new-dialog setting is on, the ready dialog is kept in
                    // fallbackDialog; the other branch keeps it in primaryDialog.
                    host.fallbackDialog = dialog;

                    // onReady may be null; in that case the dialog is still stored for later calls
                    // on the host.
                    if (onReady != null)
                        onReady.onReady(host);
                }
            });

        } else {

            PuzzleConfigDialog.open(context, resultListener, cancelable, new PuzzleConfigDialog.ReadyListener() {
                @Override
                public void onReady(PuzzleConfigDialog dialog) {

                    host.primaryDialog = dialog;

                    if (onReady != null)
                        onReady.onReady(host);
                }
            });
        }
    }

    /**
     * Forwards the flag to setCancelable on whichever dialog is set.
     */
    public void setCancelableFlag(boolean flag) {

        if (primaryDialog != null)
            primaryDialog.setCancelable(flag);
        else if (fallbackDialog != null)
            fallbackDialog.setCancelable(flag);
    }

    public boolean isShowing() {

        if (primaryDialog != null)
            return primaryDialog.isShowing();
        else if (fallbackDialog != null)
            return fallbackDialog.isShowing();

        return false;
    }

    public void setPuzzle(CatalogItem item) {

        if (primaryDialog != null)
            primaryDialog.setPuzzle(item);
        else if (fallbackDialog != null)
            fallbackDialog.setPuzzle(item);
    }

    public void showDialog() {

        if (primaryDialog != null)
            primaryDialog.show();
        else if (fallbackDialog != null)
            fallbackDialog.show();
    }
}
