/*
 * Stores flags and never reads them, unlike the SDK's isDebugEnabled.
 */
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's FacebookSdk, with the calls the app makes; W, the data-use
 * consent flag, is known only by its minified name. It keeps what it is told; nothing is sent.
 */
public final class FacebookSdk {
    private static boolean debugEnabled = false;
    private static boolean consentGiven = false;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    public static void W(boolean consent) {
        consentGiven = consent;
    }
}
