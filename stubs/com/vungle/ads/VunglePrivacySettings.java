package com.vungle.ads;

/** Stand-in for Vungle's privacy settings: it keeps the CCPA flag. */
public class VunglePrivacySettings {
    private static boolean ccpaStatus = false;

    public static void setCCPAStatus(boolean optedIn) {
        ccpaStatus = optedIn;
    }
}
