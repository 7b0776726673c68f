package com.facebook.ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for Meta Audience Network's AdSettings: it keeps the test flags and devices. */
public class AdSettings {
    /**
     * These flags and devices are only stored; nothing in this stub reads them.
     */
    private static boolean debugBuild = false;
    private static boolean testMode = false;
    private static final List<String> testDevices = new ArrayList<>();

    public static void setDebugBuild(boolean debug) {
        debugBuild = debug;
    }

    public static void setTestMode(boolean test) {
        testMode = test;
    }

    public static void clearTestDevices() {
        testDevices.clear();
    }

    public static void addTestDevices(Collection<String> deviceIdHashes) {
        testDevices.addAll(deviceIdHashes);
    }
}
