/*
 * Drives configuration jobs through real activities, a dialog and a service under Robolectric. It
 * covers remote-config defaults landing in the "settings" preferences, the language picker
 * restarting the app, and the stored language overriding the device locale on each launched
 * screen. It also covers the build-number rule for installs without a choice, and the push
 * service's logging and token storage. Each test starts from AppHost.newProcess and reads settings
 * back through SettingManager.getInstance.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dialogs.LanguageSettings;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.CustomFirebaseMessagingService;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/** Remote-config defaults, the app language and the push-message service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Drops the process-wide singletons that Robolectric would otherwise carry over from an
        // earlier test in the same JVM, so a language or build number stored by one test cannot
        // leak into the next.
        AppHost.newProcess(app);
    }

    private SettingManager settings() {
        return SettingManager.getInstance(app);
    }

    /**
     * An applied app language shows up in the first locale of the activity's resources, e.g. "de"
     * even when the device qualifier is fr.
     */
    private static String language(Activity activity) {
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void remoteConfigDefaultsAreCopiedIntoTheStoredSettings() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RemoteConfigManager.setUpRemoteConfig(activity);
        // Advances the main looper by one virtual second so the asynchronous remote-config setup
        // has finished before the stored values are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The defaults are stored as the strings "true" and "false", yet getBoolean still reads
        // the first back as true.
        assertEquals("true", app.getSharedPreferences("settings", 0).getString("allowPackUsageSorting", null));
        assertEquals("false", app.getSharedPreferences("settings", 0).getString("enableFirstTemplatedTutorial", null));
        assertTrue(settings().getBoolean("allowPackUsageSorting", false));
    }

    @Test
    public void languageChosenRestartsTheAppInIt() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LanguageSettings dialog = new LanguageSettings(activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.languageSelectionList);
        // Measuring and laying out the list by hand makes sure its rows exist as child views
        // before the first one is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        list.getChildAt(0).findViewById(R.id.labelViewBorder).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("en", settings().getString("userSelectedAppLanguage", ""));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroLoadingActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the back stack above IntroLoadingActivity and finish the current
        // screen; launching the restart intent then shows the new language in effect.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        assertEquals("en", language(AppHost.launch(restart)));
    }

    @Test
    @Config(qualifiers = "fr")
    public void chosenLanguageAppliesToEveryScreenNotTheSystemOne() throws Exception {
        settings().putSetting("userSelectedAppLanguage", "de");
        Intent start = new Intent(app, IntroLoadingActivity.class);
        assertEquals("de", language(AppHost.launch(start)));
        // A second launch still gets "de", so the choice is applied to every new screen, not just
        // the first, and wins over the fr device locale.
        assertEquals("de", language(AppHost.launch(start)));

        // choosing it again changes nothing
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Surrounding spaces and upper case still match the stored "de", so no restart intent is
        // started.
        LocaleHelper.setAppLanguage(activity, " DE ");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "fr")
    public void installsBeforeBuild52WithoutAChoiceStayInEnglish() throws Exception {
        settings().putSetting("firstInstallBuildNo", "52");
        // With no stored language, an install from build 52 follows the device (fr), while one
        // from build 51 is kept in English.
        assertEquals("fr", language(AppHost.launch(new Intent(app, IntroLoadingActivity.class))));

        settings().putSetting("firstInstallBuildNo", "51");
        assertEquals("en", language(AppHost.launch(new Intent(app, IntroLoadingActivity.class))));
    }

    @Test
    public void pushServiceLogsAMessageAndStoresANewToken() {
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        Bundle message = new Bundle();
        message.putString("from", "sender-1");
        message.putString("notification_body", "New pack out now");
        message.putString("pack", "colours");
        service.onMessageReceived(new RemoteMessage(message));
        service.onNewToken("token-42");

        assertTrue(AppUtils.getDiagnosticsLog().contains("From: sender-1"));
        assertTrue(AppUtils.getDiagnosticsLog().contains("Message Notification Body: New pack out now"));
        assertEquals("token-42", settings().getString("FCMInstanceID", ""));
    }
}
