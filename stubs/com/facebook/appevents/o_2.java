package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's app-events logger under its minified name (c = newLogger).
 * The app only keeps the instance.
 */
public class o_2 {
    private o_2() {
    }

    public static o_2 c(Context context) {
        return new o_2();
    }
}
