/*
 * Wraps Android runtime-permission checks and requests, and remembers whether a permission was
 * ever requested. That flag lives in the default shared preferences, keyed by the permission name.
 * The storage request methods choose among three paths: request when never asked, ask again when
 * the system reports a rationale, or otherwise show a dialog whose positive button opens the app's
 * settings screen. Below Android 6, every permission counts as granted and requests do nothing.
 */
package app.config;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import tek.games.net.jigsawpuzzle.R;

public abstract class PermissionHelper {
    public static boolean requestReadStoragePermission(final Context context, int requestCode) {
        return (requestPermission(context, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    /**
     * Returns true only when the permission is already granted. Every other path returns false at
     * once, so the caller learns the outcome from the activity's permission-result callback with
     * requestCode. On those paths context must be an Activity, or the casts throw.
     */
    private static boolean requestPermission(final Context context, int requestCode, String permission) {

        if (isPermissionGranted(context, permission)) {
            return true;
        }

        if (!wasPermissionRequested(context, permission)) {
            requestPermissions((Activity) context, new String[]{permission}, requestCode);
            markPermissionRequested(context, permission);
        } else {
            // After an earlier request, a false rationale flag is taken to mean further prompts
            // are blocked, so the dialog points to the settings screen instead.
            if (shouldShowRationale((Activity) context, permission)) {
                requestPermissions((Activity) context, new String[]{permission}, requestCode);
            } else {
                new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(R.string.permission_required)  // Sets the dialog title
                        .setMessage(R.string.storage_read_permission_denied_message)  // Sets the message regarding the denied storage read permission
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openAppSettings(context);  // Opens app settings where the user can enable the read storage permission
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .setCancelable(false)  // Prevents the dialog from being canceled by tapping outside of it or pressing the back button
                        .create()
                        .show();  // Shows the alert dialog
            }
        }
        return false;
    }


    /**
     * From Android 11 (R) on, this returns true without checking the grant. Below that, it follows
     * the same three paths as requestPermission and returns false while a request or dialog is
     * pending.
     */
    public static boolean requestWriteStoragePermission(final Context context, int requestCode) {
        // Check if the permission is not granted yet and the device is running an SDK version below R
        if (!isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Check if the permission has never been requested before
            if (!wasPermissionRequested(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request the permission
                requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // Mark the permission as requested
                markPermissionRequested(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            else {
                // Check if the app should show a rationale for requesting the permission
                if (shouldShowRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // If needed, request the permission again
                    requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
                else {
                    new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                            .setTitle(R.string.permission_required)
                            .setMessage(R.string.storage_write_permission_denied_message)
                            .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings(context);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }
            // Return false to indicate the permission request is in progress
            return false;
        }
        else {
            // Return true because the permission is already granted or it's not needed on newer SDK versions
            return true;
        }
    }

    public static void openAppSettings(final Context context) {
        // The package URI selects this app's own details page in system settings.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets a non-activity context start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean wasPermissionRequested(Context context, String permission) {
        // The flag survives restarts, and markPermissionRequested only ever writes true, so once
        // set it stays set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(permission, false);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // Short-circuits below Android 6, where permissions are granted at install and
        // checkSelfPermission is not available.
        return (!isRuntimePermissionSupported()) || (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isRuntimePermissionSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    public static void markPermissionRequested(Context context, String permission) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(permission, true).apply();
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Does nothing below Android 6, so no result callback arrives there.
        if (isRuntimePermissionSupported()) activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldRequestPermission(Activity activity, String permission) {
        // True only while a system prompt can still appear: not granted, and either never
        // requested or with the rationale flag set. After a request followed by a denial that
        // clears the rationale, it stays false.
        return isRuntimePermissionSupported()
                && !isPermissionGranted(activity, permission)
                && (!wasPermissionRequested(activity, permission)
                || shouldShowRationale(activity, permission));
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        // shouldShowRequestPermissionRationale exists only from Android 6, so the version check
        // must come first.
        return isRuntimePermissionSupported()
                && activity.shouldShowRequestPermissionRationale(permission);
    }
}
