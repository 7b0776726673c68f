package com.unity3d.mediation;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Unity LevelPlay mediation: it keeps the consent flag and meta data. */
public class LevelPlay {
    private static boolean consent = false;
    private static final Map<String, String> metaData = new HashMap<>();

    public static void setConsent(boolean consent) {
        LevelPlay.consent = consent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }
}
