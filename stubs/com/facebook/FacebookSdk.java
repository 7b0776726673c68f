package com.facebook;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's FacebookSdk, under the minified names the app calls:
 * X = setIsDebugEnabled, j = addLoggingBehavior, W = the data-use consent flag. It keeps what it
 * is told; nothing is sent.
 */
public final class FacebookSdk {
    private static boolean debugEnabled = false;
    private static boolean consentGiven = false;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static void X(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void j(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    public static void W(boolean consent) {
        consentGiven = consent;
    }
}
