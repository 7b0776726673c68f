package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's app-events logger. The app only keeps the instance.
 */
public class AppEventsLogger {
    private AppEventsLogger() {
    }

    /**
     * Ignores the context, unlike the SDK.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }
}
