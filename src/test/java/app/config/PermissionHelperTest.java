/*
 * Checks the two-step storage permission flow under Robolectric, where the permission starts out
 * ungranted. The first call to PermissionHelper.requestReadStoragePermission returns false and
 * only records a system request. A second call returns false again but shows an AlertDialog whose
 * positive button opens this app's details page in system settings. Both calls run on one
 * activity, so the second sees the state the first left behind.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void storagePermission_firstAsksSystem_thenPointsToAppSettings() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // The request code passed in must come back unchanged on the recorded request, and no
        // dialog may appear on this first attempt.
        assertFalse(PermissionHelper.requestReadStoragePermission(activity, 13446));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(13446, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // denied for good: no rationale allowed, so the app explains and offers its settings screen
        assertFalse(PermissionHelper.requestReadStoragePermission(activity, 13446));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the button click run on the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), intent.getData());
    }
}
