package tek.games.net.jigsawpuzzle.modules;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.config.AppUtils;
import app.config.SettingManager;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    private void handlePayload() {
    }

    private void storeToken(String token) {
        // Stored under "FCMInstanceID"; the key must match wherever the token is read back.
        SettingManager.getInstance(getApplicationContext()).putSetting("FCMInstanceID", token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.logDebug("CustomFirebaseMessagingService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppUtils.logDebug("CustomFirebaseMessagingService", "Message data payload: " + remoteMessage.getData());
            handlePayload();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // getNotification() is called again for each log line rather than cached, so each call repeats the
            // lookup.
            AppUtils.logDebug("CustomFirebaseMessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            AppUtils.logDebug("CustomFirebaseMessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // The super call runs before the token is stored, keeping the base class's refresh
        // handling first.
        super.onNewToken(refreshedToken);
        AppUtils.logInfo("CustomFirebaseMessagingService", "Refreshed token received");
        storeToken(refreshedToken);
    }

}
