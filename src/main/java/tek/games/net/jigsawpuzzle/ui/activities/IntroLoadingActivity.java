/*
 * Runs the app's startup loading screen. It sets up settings, the puzzle catalog database, sound,
 * ads, remote config and notification state on a background thread, and posts percentage updates
 * to the on-screen label through a main-thread Handler. Loading ends either when the catalog
 * refresh reports back through loadCallback or when an 8000 ms timeout fires. Both routes call
 * openNextScreen, and its listStarted flag lets only the first one through. In parallel the
 * install source is resolved from the Play install referrer, a dynamic link payload, intent extras
 * or the launch URI, and deep-link launch parameters are recorded. The next screen is the puzzle
 * list or a one-off templated tutorial puzzle, possibly preceded by a notification permission
 * prompt whose result re-runs that choice.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.metrics.Trace;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import app.catalog.PuzzleSection;
import app.config.AppUtils;
import app.config.BoardConfig;
import app.config.LaunchParams;
import app.config.LocaleHelper;
import app.config.NotificationScheduler;
import app.config.PermissionHelper;
import app.config.RemoteConfigManager;
import app.config.SettingManager;
import app.config.StorageUsage;
import ads.AdManager;
import audio.SoundManager;
import links.DynamicLinkService;
import links.LinkData;
import perf.PerformanceTracer;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.FragmentIntroActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ProgressListener;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdHocRewardedVideoDialog;

public class IntroLoadingActivity extends FragmentIntroActivityBase {
    /**
     * Upper bound in milliseconds before openNextScreen is tried whatever the loading state. It is
     * counted from startLoadingTasks, so it ends about 8.5 s after onCreate.
     */
    private final long maxWaitMs = 8000;
    /**
     * Completion hook created in initServices; it reports 100% and posts openNextScreen to the
     * main thread. releaseViews clears this field.
     */
    private ResultCallback loadCallback;
    /**
     * Created together with the activity, so it posts to the main thread. Every label update, the
     * timeout, the delayed start and ad initialization go through it, and releaseViews removes
     * everything still queued.
     */
    private final Handler handler = new Handler();
    private ImageView imgBackground, imgPuzzlePiece;
    private LabelView loadingLabel;
    /**
     * Localized loading text. It is written on the loading thread in initServices and read on the
     * main thread in setLoadingProgress, which falls back to the activity's own resources while it
     * is still empty.
     */
    private String loadingText = "";
    /**
     * Guard that makes openNextScreen act once. Only onRequestPermissionsResult resets it, so the
     * permission prompt can be followed by a second, forced attempt.
     */
    private boolean listStarted = false;
    /**
     * Performance trace covering the loading phase. It stays null if creating it threw, and
     * openNextScreen checks for that before stopping it.
     */
    private Trace loadingTrace;

    /**
     * Starts the trace, arms the timeout and moves service setup off the main thread. The three
     * steps are independent, so a failed trace does not stop loading.
     */
    private void startLoadingTasks() {
        try {
            loadingTrace = PerformanceTracer.getInstance().newTrace("introLoadingTrace");
            loadingTrace.start();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        // Fallback route that tries the next screen after maxWaitMs even if loadCallback has not
        // fired. If the puzzle database is still not initialized at that point, openNextScreen
        // does nothing and this timer is not re-armed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.logInfo("IntroLoadingActivity","MAX_WAIT_ALLOWED timed out");
                openNextScreen(false);
            }
        }, maxWaitMs);

        // initServices does blocking settings and database work, so it runs on its own thread. Its
        // progress updates and the final screen change are posted back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    initServices();
                    // On test devices only, the messaging token is fetched asynchronously and
                    // logged when the task succeeds; a failed task is ignored.
                    if (AppUtils.isTestDevice()) {

                            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (task.isSuccessful()) {
                                        AppUtils.logInfo("IntroLoadingActivity", "FirebaseToken: " + task.getResult().toString());
                                    }
                                }
                            });

                    }
                } catch(Exception e) {
                    // If initServices throws before loadCallback fires, the exception is only
                    // logged and the timeout becomes the only way forward.
                    AppUtils.logException(e);
                }
            }
        }).start();
    }

    /**
     * Sends an analytics event whose "action" is the subject and whose "actionValue" is the
     * description cut to at most 80 characters. The description must not be null, because its
     * length is read. For example, a 100-character referrer is sent as its first 80 characters.
     */
    private void logReferrerEvent(String event, String subject, String description) {
        // Event parameter values are trimmed to 80 characters
        int maxLen = 80;
        String tmpVal = description;
        if (description.length() > maxLen) {
            tmpVal = description.substring(0, maxLen);
        }

        Bundle bundle = new Bundle();
        bundle.putString("actionValue", tmpVal);
        bundle.putString("action", subject);
        AppUtils.logAnalyticsEvent(getApplicationContext(), event, bundle);
    }

    /**
     * Runs on the loading thread and moves the label through fixed milestones: 0, 5, 10, up to 50
     * while the catalog database initializes, then 55, 60, 65 and 70, then 75 to 99 during the
     * refresh, and 100 from loadCallback. Ad setup and the install referrer lookup are started
     * here but not awaited.
     */
    private void initServices() {

        // May be invoked on a background thread (directly below, or by the refresh), so the screen
        // change is posted to the main thread instead of running here.
        loadCallback = new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // Loading is done, move on to the next screen
                setLoadingProgress(100);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        openNextScreen(false);
                    }
                });
            }
        };

        // Progress 0 also starts the label's shimmer, and 100 stops it.
        setLoadingProgress(0);

        SettingManager.getInstance(this);

        // Make SettingManager primary!
        SettingManager.getInstance(this).setPrimary(true);

        setLoadingProgress(5);

        // The language-adjusted context supplies the loading text, so the label follows the chosen
        // app language.
        Context self = LocaleHelper.attachLanguage(this);
        loadingText = self.getResources().getString(R.string.loading_dot_dot_dot);

        setLoadingProgress(10);

        // Database setup reports steps that are scaled into the 10 to 50 band: step n shows 10 +
        // 5n, capped at 50. So step 4 shows 30%, and step 8 or later shows 50%.
        PuzzleListDatabase puzzleListDB = PuzzleListDatabase.initInstance(this, new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                int pr = 10 + (progress * 5);
                if (pr > 50) {
                    pr = 50;
                }
                setLoadingProgress(pr);
            }
        });

        setLoadingProgress(50);

        SoundManager.getInstance(this);

        setLoadingProgress(55);

        // Initialize ads on the UI thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted rather than awaited, so the steps below continue on the loading thread
                // while this waits its turn on the main thread.
                AdManager.initialize(IntroLoadingActivity.this);
            }
        });

        // These two resets run on every launch, before the 60% mark.
        AdHocRewardedVideoDialog.resetWatchCountIfExhausted(this);
        NotificationScheduler.resetNotificationState(this);

        setLoadingProgress(60);

        RemoteConfigManager.setUpRemoteConfig(this);

        setLoadingProgress(65);

        // Establish install source..
        checkInstallReferrer(getIntent());

        // checkInstallReferrer above only starts an asynchronous chain, and loading does not wait
        // for it. handleDeepLink instead reads the launch intent right away, so a recognised
        // link's launch parameters are set before the next screen opens.
        handleDeepLink(getIntent());

        setLoadingProgress(70);

        // The usage counter decides the rest. At 0 or 1, loading finishes at once. From 2, the
        // booster state is updated and the catalog is refreshed, and from 3 storage cleanup also
        // runs first. For example, a counter of 2 skips showRatingPrompt but still waits for
        // refreshAllData.
        int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
        logReferrerEvent("app_usage", AppUtils.getUsageBucket(appUsageCounter), String.valueOf(appUsageCounter));
        if (appUsageCounter > 1) {
            if (appUsageCounter > 2) {
                showRatingPrompt();
            }
            NotificationScheduler.updateBoosterState(this);

            setLoadingProgress(75);

            // refreshAllData calls loadCallback when done. Its steps map to 75 + 10n capped at 99,
            // so step 2 shows 95% and step 3 or later 99%, which leaves 100 to loadCallback.
            puzzleListDB.refreshAllData(loadCallback, new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    int pr = 75 + (progress * 10);
                    if (pr > 99) {
                        pr = 99;
                    }
                    setLoadingProgress(pr);
                }
            });

        } else {
            // With no refresh on the first launches, loadCallback is called straight from the
            // loading thread, which is why it posts to handler.
            if (loadCallback != null) {
                loadCallback.onResult(true);
            }
        }
    }

    /**
     * Inflates the layout and looks up the three views. It runs again on configuration changes, so
     * the fields then point at the new view hierarchy.
     */
    private void initViews() {
        setContentView(R.layout.activity_intro_loading); // Ensure this inflates the layout to rebind views
        imgBackground = findViewById(R.id.imgBackground);
        imgPuzzlePiece = findViewById(R.id.imgPuzzlePiece);
        loadingLabel = findViewById(R.id.lblPleaseWait);
    }

    /**
     * Called from onDestroy. Removing all handler callbacks cancels the timeout, pending progress
     * posts and a delayed start that has not run yet, so none of them touch the destroyed
     * activity. Animations and images are cleared so the views hold no bitmaps.
     */
    private void releaseViews() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (loadCallback != null) {
            loadCallback = null;
        }
        if (loadingLabel != null) {
            loadingLabel.stopShimmer();
        }
        if (imgPuzzlePiece != null) {
            imgPuzzlePiece.clearAnimation();
            imgPuzzlePiece.setImageBitmap(null); // Release bitmap resources
            imgPuzzlePiece.setBackgroundResource(0);
        }
        if (imgBackground != null) {
            imgBackground.clearAnimation();
            imgBackground.setImageBitmap(null);
            imgBackground.setBackgroundResource(0);
        }
    }

    /**
     * Chooses the extras the next screen receives. A launch carrying a non-null
     * "notificationSource" extra has all of its extras copied. Otherwise, including a null intent
     * or one without extras, NotificationScheduler.applyPendingExtras fills toIntent. Failures are
     * only logged, so the caller still starts toIntent.
     */
    private void forwardIntentExtras(Intent fromIntent, Intent toIntent) {
        try {
            // Forward the extras of a notification launch, otherwise apply pending extras
            if (fromIntent != null) {
                Bundle extras = fromIntent.getExtras();
                if (extras != null) {
                    if (extras.get("notificationSource") != null) {
                        toIntent.putExtras(fromIntent);
                    } else {
                        NotificationScheduler.applyPendingExtras(toIntent);
                    }
                } else {
                    NotificationScheduler.applyPendingExtras(toIntent);
                }
            } else {
                NotificationScheduler.applyPendingExtras(toIntent);
            }
        } catch(Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Resolves the install source only while appUsageCounter is below 3 and no "appInstallSource"
     * is stored yet, so once a category is saved this does nothing. It chains
     * fetchInstallReferrer, then receiveFirebaseInvitations, then the evaluation in the innermost
     * callback. Each step starts only after the previous one reports.
     */
    private void checkInstallReferrer(Intent intent) {
        try {

            int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
            String appInstallSource = SettingManager.getInstance(this).getString("appInstallSource", "");

            // Only while the install source is still unknown during the first launches
            if (appUsageCounter < 3 && appInstallSource.length() == 0) {
                // 1st we try getting the referrer...
                fetchInstallReferrer(new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        try {
                            // Then the Firebase invitation link
                            receiveFirebaseInvitations(new ResultCallback() {
                                @Override
                                public void onResult(Object result) {
                                    try {
                                        // Candidates are checked in order, and later ones
                                        // overwrite earlier ones. First comes the stored
                                        // install_referrer, then the market_referrer extra, then
                                        // the URI referrer parameter, which is used only if
                                        // nothing was found yet.
                                        String installSource = "";
                                        // The stored value is whichever was saved last: the Play
                                        // referrer from fetchInstallReferrer, replaced by the
                                        // dynamic link payload if receiveFirebaseInvitations found
                                        // one.
                                        String referrer = SettingManager.getInstance(IntroLoadingActivity.this).getString("install_referrer", "");
                                        if (referrer.length() > 0) {
                                            // Logged before being cleared, so the same referrer is
                                            // reported once and not read again on a later launch.
                                            logReferrerEvent("app_referrer", "install_referrer", referrer);
                                            // Clear this up!
                                            SettingManager.getInstance(IntroLoadingActivity.this).putSetting("install_referrer", "");
                                            installSource = referrer;
                                        }

                                        if (intent != null) {
                                            Bundle extras = intent.getExtras();
                                            if (extras != null) {
                                                // The extra is passed through AppUtils.decryptConfig
                                                // with the "share" key, and only the text before the
                                                // first "|" is kept. A non-empty result replaces any
                                                // stored referrer as the source.
                                                referrer = extras.getString("market_referrer");
                                                if (referrer != null) {
                                                    if (referrer.length() > 0) {
                                                        referrer = AppUtils.decryptConfig("share", referrer);
                                                        if (referrer != null) {
                                                            if (referrer.length() > 0) {
                                                                // split always returns at least one element, so
                                                                // parts[0] exists even when the text has no "|".
                                                                String[] parts = referrer.split("\\|");
                                                                installSource = parts[0];
                                                                logReferrerEvent("app_referrer", "market_referrer", installSource);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Lets check if this was opened by a URL ...
                                            Uri uri = intent.getData();
                                            if (uri != null) {
                                                // The URI's referrer parameter is consulted only
                                                // when neither the stored referrer nor the
                                                // market_referrer extra produced a source.
                                                if (installSource.length() == 0) {
                                                    referrer = uri.getQueryParameter("referrer");
                                                    if (referrer != null) {
                                                        if (referrer.length() > 0) {
                                                            referrer = AppUtils.decryptConfig("share", referrer);
                                                            if (referrer != null) {
                                                                if (referrer.length() > 0) {
                                                                    String[] parts = referrer.split("\\|");
                                                                    installSource = parts[0];
                                                                    logReferrerEvent("app_referrer", "open_channel", installSource);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Maps the raw source to a category by substring. Each
                                        // later check overrides the earlier ones, so a source
                                        // containing both "campaign" and "inviteShare" becomes
                                        // "inviteShare", and one matching none stays "unknown". An
                                        // empty source saves nothing, so the lookup is tried again
                                        // on the next launch while the counter is below 3.
                                        if (installSource.length() > 0) {
                                            String installSrc = "unknown";
                                            if (installSource.indexOf("organic") > -1) {
                                                installSrc = "playStoreOrganic";
                                            }
                                            if (installSource.indexOf("campaign") > -1) {
                                                installSrc = "googleAds";
                                            }
                                            if (installSource.indexOf("orgShare") > -1) {
                                                installSrc = "organicShare";
                                            }
                                            if (installSource.indexOf("scoreShare") > -1) {
                                                installSrc = "scoreShare";
                                            }
                                            if (installSource.indexOf("inviteShare") > -1) {
                                                installSrc = "inviteShare";
                                            }
                                            AppUtils.setAnalyticsUserProperty(IntroLoadingActivity.this, "app_install_source", installSrc);
                                            // Once saved, the guard at the top of
                                            // checkInstallReferrer skips the whole chain on later
                                            // launches.
                                            SettingManager.getInstance(IntroLoadingActivity.this).putSetting("appInstallSource", installSrc);
                                        }

                                    } catch (Exception e) {
                                        AppUtils.logException(e);
                                    }
                                }
                            });
                        } catch(Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                });
            }
        } catch(Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Recognises links whose scheme is http, https or puzzlecrown and whose host is open,
     * links.example or share, after lowercasing all three parts. A non-empty eventname query
     * parameter wins and is passed to LaunchParams as the event. Otherwise a path of "/share", "/"
     * or empty with a non-empty pid starts a "share" launch. For example, host share, path /share,
     * pid 42 and no eventname give LaunchParams.init("share", data).
     */
    private void handleDeepLink(Intent intent) {
        if (intent != null) {
            try {
                Uri data = intent.getData();
                if (data != null) {

                    String path = data.getPath();
                    String host = data.getHost();
                    String scheme = data.getScheme();

                    // A link lacking any of scheme, host or path is ignored entirely, since the
                    // comparisons below need all three.
                    if (scheme != null && path != null && host != null) {
                        scheme = scheme.toLowerCase(Locale.ROOT);
                        host = host.toLowerCase(Locale.ROOT);
                        path = path.toLowerCase(Locale.ROOT);
                        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("puzzlecrown")) {
                            if (host.equalsIgnoreCase("open") || host.equalsIgnoreCase("links.example") || host.equalsIgnoreCase("share")) {
                                String eventName = data.getQueryParameter("eventname");
                                String loadPuzzleId = data.getQueryParameter("pid");

                                if (eventName != null) {
                                    if (eventName.length() > 0) {
                                        LaunchParams.init(eventName, data);
                                        return;
                                    }
                                }

                                if (path.equalsIgnoreCase("/share") || path.length() == 0 || path.equalsIgnoreCase("/")) {
                                    if (loadPuzzleId != null) {
                                        if (loadPuzzleId.length() > 0) {
                                            // Shared puzzle given by its pid
                                            LaunchParams.init("share", data);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    /**
     * Builds a StorageUsage for this context, cleans storage and logs the resulting sizes. Any
     * failure is only logged, so loading continues.
     */
    private void showRatingPrompt() {
        try {
            StorageUsage storageUsage = new StorageUsage();
            storageUsage.init(this);
            storageUsage.cleanStorage();
            storageUsage.logSizes();
        } catch(Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns true only when PermissionHelper says the permission should be requested, the usage
     * counter is exactly 1, no hint has been shown yet, and the "askNotificationPermissionFirst"
     * setting is on. For example, a counter of 2 returns false even if the permission was never
     * granted.
     */
    private boolean needsNotificationPermission() {
        if (PermissionHelper.shouldRequestPermission(this, Manifest.permission.POST_NOTIFICATIONS) == true) {
            int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
            int hintCounter = SettingManager.getInstance(this).getInt("receiveNotificationsHintCounter", 0);
            boolean showFirst = SettingManager.getInstance(this).getBoolean("askNotificationPermissionFirst", false);

            if (appUsageCounter == 1 && hintCounter == 0 && showFirst == true) {
                AppUtils.logInfo("IntroLoadingActivity", "needsNotificationPermission");
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Reads a pending dynamic link for the launch intent. If the link has a "q" parameter, the
     * payload is passed through decryptConfig with the "share" key, and its first "|" field is
     * stored as install_referrer and handed to callback. No link data, a failed task or a thrown
     * exception report an empty string instead. The listeners are registered with this activity,
     * so the Tasks API drops them when the activity stops.
     */
    private void receiveFirebaseInvitations(ResultCallback callback) {
        try {

            DynamicLinkService.getInstance().getDynamicLink(getIntent())
                    .addOnSuccessListener(this,
                        new OnSuccessListener<LinkData>() {
                            @Override
                            public void onSuccess(LinkData pendingDynamicLinkData) {
                                // Get deep link from result
                                Uri deepLink = null;
                                if (pendingDynamicLinkData == null) {
                                    AppUtils.logInfo("IntroLoadingActivity", "receiveFireBaseInvitations -> no data");
                                    if (callback != null) {
                                        callback.onResult("");
                                    }
                                } else {
                                    deepLink = pendingDynamicLinkData.getLink();
                                    if (deepLink != null) {
                                        String payload = deepLink.getQueryParameter("q");
                                        if (payload != null) {
                                            if (payload.length() > 0) {
                                                payload = AppUtils.decryptConfig("share", payload);
                                                if (payload != null) {
                                                    if (payload.length() > 0) {
                                                        // Extract install source to apply to register...
                                                        String[] parts = payload.split("\\|");
                                                        payload = parts[0];
                                                        SettingManager.getInstance(IntroLoadingActivity.this).putSetting("install_referrer", payload);
                                                        if (callback != null) {
                                                            callback.onResult(payload);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        })
                    .addOnFailureListener(this,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                if (callback != null) {
                                    callback.onResult("");
                                }
                                AppUtils.logInfo("IntroLoadingActivity", "receiveFireBaseInvitations -> onFailure");
                            }
                        });

            } catch (Exception e) {
                if (callback != null) {
                    callback.onResult("");
                }
                AppUtils.logException(e);
            }
    }

    /**
     * Reports the install referrer to callback. A referrer already stored is returned without
     * contacting Play. Otherwise a referrer client is connected, and on OK the referrer is saved
     * and the connection closed before calling back. FEATURE_NOT_SUPPORTED, SERVICE_UNAVAILABLE, a
     * disconnect or a thrown exception report an empty string.
     */
    private void fetchInstallReferrer(ResultCallback callback) {

        try {

            String referrer = SettingManager.getInstance(IntroLoadingActivity.this).getString("install_referrer", "");
            if (referrer.length() > 0) {
                // We already have this information and don't need to fetch again..
                if (callback != null) {
                    callback.onResult(referrer);
                }
            } else {
                InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(IntroLoadingActivity.this).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                // Connection established
                                try {
                                    // Saved before calling back, because the later evaluation
                                    // reads the referrer from settings, not from the callback
                                    // argument.
                                    ReferrerDetails response = referrerClient.getInstallReferrer();
                                    String referrer = response.getInstallReferrer();
                                    SettingManager.getInstance(IntroLoadingActivity.this).putSetting("install_referrer", referrer);
                                    referrerClient.endConnection();
                                    AppUtils.logInfo("IntroLoadingActivity", "onInstallReferrerSetupFinished OK -> " + referrer);
                                    if (callback != null) {
                                        callback.onResult(referrer);
                                    }
                                } catch (Exception e) {
                                    AppUtils.logException(e);
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                // API not available on the current Play Store app
                                AppUtils.logInfo("IntroLoadingActivity", "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED");
                                if (callback != null) {
                                    callback.onResult("");
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                // Connection couldn't be established
                                AppUtils.logInfo("IntroLoadingActivity", "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE");
                                if (callback != null) {
                                    callback.onResult("");
                                }
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        AppUtils.logInfo("IntroLoadingActivity", "onInstallReferrerServiceDisconnected");
                        if (callback != null) {
                            callback.onResult("");
                        }
                    }
                });
            }
        } catch(Exception e) {
            if (callback != null) {
                callback.onResult("");
            }
            AppUtils.logException(e);
        }
    }

    /**
     * Asks for POST_NOTIFICATIONS with request code 266041, which onRequestPermissionsResult
     * matches. The hint counter is then incremented, so needsNotificationPermission returns false
     * from now on and this prompt appears at most once.
     */
    private void requestNotificationPermission() {
        int hintCounter = SettingManager.getInstance(this).getInt("receiveNotificationsHintCounter", 0);
        String[] perms = {Manifest.permission.POST_NOTIFICATIONS};
        PermissionHelper.requestPermissions(this, perms, 266041);
        hintCounter++;
        SettingManager.getInstance(this).putSetting("receiveNotificationsHintCounter", String.valueOf(hintCounter));
    }

    /**
     * Can be called from the loading thread, because the label is only touched inside the runnable
     * posted to handler.
     */
    private void setLoadingProgress(int progress) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (loadingText.length() == 0) {
                            loadingText = getResources().getString(R.string.loading_dot_dot_dot);
                        }
                        // Removes "..." from the text and appends the percentage. For a text of
                        // "Loading..." and progress 42, txt becomes "Loading 42%".
                        String txt = loadingText.replace("...", "") + " " + String.valueOf(progress) + "%";
                        Spannable spanText = new SpannableString(txt);
                        // The span runs from the last space to the end, here " 42%", so the number
                        // is drawn at 80% size.
                        spanText.setSpan(new RelativeSizeSpan(0.8f), txt.lastIndexOf(" "), txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        loadingLabel.setText(spanText);
                        if (progress == 0) {
                            loadingLabel.startShimmer(50, 1500, 0, ContextCompat.getColor(IntroLoadingActivity.this, R.color.colorShimmer));
                        }
                        if (progress == 100) {
                            loadingLabel.stopShimmer();
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Launches a one-off tutorial game. It picks a random entry from the bundled templated
     * catalog, copies the prepared 7x5 board and inventory into the history folder that matches
     * that puzzle, and opens the play activity flagged as from history and templated, with
     * rotation off. Any missing data or exception falls back to the puzzle list with forwarded
     * extras.
     */
    private void startTemplatedPuzzle() {
        try {
            JSONObject puzzleList = AppUtils.readJsonAsset(this, "assets/templatedData/templatedPuzzles.json", "");
            if (puzzleList != null) {
               PuzzleSection puzzleSection = PuzzleSection.fromJson(puzzleList);
               if (puzzleSection != null) {
                   List<CatalogItem> catalogItems = puzzleSection.getItems();
                   if (catalogItems != null) {
                       if (catalogItems.size() > 0) {
                           // nextInt returns an index in [0, size), so with 4 items idx is 0 to 3.
                           SecureRandom randomGenerator = new SecureRandom();
                           int idx = randomGenerator.nextInt(catalogItems.size());
                           CatalogItem catalogItem = catalogItems.get(idx);
                           if (catalogItem != null) {
                               // Index 0 of the 7x5 board limits gives the coin award and index 1
                               // the medal award.
                               int coinAward = BoardConfig.getBoardLimits(this, "7x5")[0];
                               int medalAward = BoardConfig.getBoardLimits(this, "7x5")[1];
                               String puzzleUUID = catalogItem.getUuid();
                               String puzzleImagePath = catalogItem.getLocalPath(this, true);
                               String puzzlePathBase = AppUtils.getPuzzleHistoryDir(this);
                               String boardPath = "assets/metaData/7x5.json";
                               String pieceOrientation = "noneRotating";
                               // Slashes and dots become underscores so each name is a single
                               // folder. For example, "assets/metaData/7x5.json" becomes
                               // "assets_metaData_7x5_json", which gives
                               // base/assets_metaData_7x5_json/noneRotating/<uuid>/puzzleBoard.tmp.
                               String puzzleUUIDFileName = puzzleUUID.replace("/", "_").replace(".", "_");
                               String metaDataFileName = boardPath.replace("/", "_").replace(".", "_");
                               String puzzleBoardFn = puzzlePathBase + "/" + metaDataFileName + "/" + pieceOrientation + "/" + puzzleUUIDFileName + "/" + "puzzleBoard.tmp";
                               String puzzleInventoryFn = puzzlePathBase + "/" + metaDataFileName + "/" + pieceOrientation + "/" + puzzleUUIDFileName + "/" + "puzzleInventory.tmp";
                               // Old files are removed and parent folders created before the
                               // templated assets are copied in.
                               AppUtils.deleteRecursive(puzzleBoardFn);
                               AppUtils.createPath(puzzleBoardFn);
                               AppUtils.deleteRecursive(puzzleInventoryFn);
                               AppUtils.createPath(puzzleInventoryFn);
                               AppUtils.copyAssetToFile(this, "assets/templatedData/board7x5.json", puzzleBoardFn);
                               AppUtils.copyAssetToFile(this, "assets/templatedData/inventory7x5.json", puzzleInventoryFn);

                               Intent intent = new Intent(IntroLoadingActivity.this, AppUtils.getPlayActivityClass(this));
                               intent.putExtra("puzzleItem", catalogItem.toJsonString());
                               intent.putExtra("fromHistory", true);
                               intent.putExtra("templatedPuzzle", true);
                               intent.putExtra("rotationEnabled", false);
                               intent.putExtra("puzzleUUID", puzzleUUID);
                               intent.putExtra("metaDataPath", boardPath);
                               intent.putExtra("puzzleImagePath", puzzleImagePath);
                               intent.putExtra("puzzleCoinAward", coinAward);
                               intent.putExtra("puzzleStarAward", medalAward);
                               startActivity(intent);

                           } else {
                               Intent intent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
                               forwardIntentExtras(getIntent(), intent);
                               startActivity(intent);
                           }
                       } else {
                           Intent intent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
                           forwardIntentExtras(getIntent(), intent);
                           startActivity(intent);
                       }
                   } else {
                       Intent intent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
                       forwardIntentExtras(getIntent(), intent);
                       startActivity(intent);
                   }
               } else {
                   Intent intent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
                   forwardIntentExtras(getIntent(), intent);
                   startActivity(intent);
               }
                
            } else {
                Intent intent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
                forwardIntentExtras(getIntent(), intent);
                startActivity(intent);
            }

        } catch(Exception e) {
            AppUtils.logException(e);
            Intent intent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
            forwardIntentExtras(getIntent(), intent);
            startActivity(intent);
        }
    }

    /**
     * Moves on only once the puzzle database is initialized, and only once per listStarted reset.
     * Unless force is true, a first-launch notification prompt is shown instead and the activity
     * stays open, and the permission result calls back here with force set. Otherwise the
     * templated tutorial or the puzzle list opens, and the task is finished.
     */
    private void openNextScreen(boolean force) {
        try {
            if (PuzzleListDatabase.isInitialized() == true && listStarted == false) {
                listStarted = true;
                if (loadingTrace != null) {
                    AppUtils.logInfo("IntroLoadingActivity", "startPuzzleListActivity");
                    loadingTrace.stop();
                }
                if (force == false && needsNotificationPermission() == true) {
                    requestNotificationPermission();
                    return;
                } else {
                    // No further notification required ...
                    int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
                    boolean hasSeenDialog = SettingManager.getInstance(IntroLoadingActivity.this).getBoolean("isGameTutorialSeen", false);
                    boolean enableFirstTemplatedGame = SettingManager.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
                    boolean hasSeenFirstTemplatedGame = SettingManager.getInstance(IntroLoadingActivity.this).getBoolean("firstTemplatedTutorialSeen", false);
                    // The tutorial opens only when the setting enables it, it has not been played,
                    // the launch is within the first three, and the game tutorial dialog has not
                    // been seen. For example, a counter of 4 always goes to the puzzle list.
                    if (enableFirstTemplatedGame && hasSeenFirstTemplatedGame == false && (appUsageCounter <= 3) && (hasSeenDialog == false)) {
                        startTemplatedPuzzle();
                    } else {
                        Intent intent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
                        forwardIntentExtras(getIntent(), intent);
                        startActivity(intent);
                    }
                }
                // The transition is applied after startActivity. finishAffinity closes this
                // activity and those below it in the task, so back does not return to the loading
                // screen.
                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                ActivityCompat.finishAffinity(this);
            }
        } catch (Exception e) {
            // Only a message is logged, not the exception, and listStarted keeps whatever value it
            // had at the time.
            AppUtils.logInfo("IntroLoadingActivity", "startPuzzleListActivity ERR");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The text is read before initViews because initViews replaces loadingLabel with a freshly
        // inflated view.
        CharSequence lastText = loadingLabel.getText();
        initViews(); // Rebind views for the new configuration
        loadingLabel.setText(lastText); // Restore the text
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_loading);
        initViews();
        // Loading starts 500 ms later through handler, so releaseViews in onDestroy also cancels a
        // start that has not happened yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoadingTasks();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        // Any error from releaseViews is swallowed so super.onDestroy always runs.
        try  {
            releaseViews();
        }
        catch(Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 266041 from requestNotificationPermission is handled, and the grant
        // result itself is not inspected.
        switch (requestCode) {
            case 266041:
                // Continue to the next screen after the notification permission prompt
                AppUtils.logInfo("IntroLoadingActivity", "onRequestPermissionsResult -> POST_NOTIFICATIONS");
                // Resetting listStarted lets openNextScreen run again, and passing true skips the
                // permission check, so the prompt is not shown twice.
                listStarted = false;
                openNextScreen(true);
                break;
        }
    }
}
