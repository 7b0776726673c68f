package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdFormat. */
public enum AdFormat {
    BANNER, INTERSTITIAL, REWARDED, UNKNOWN
}
