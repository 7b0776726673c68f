package com.google.android.gms.ads.initialization;

/** Stand-in for Google Mobile Ads' initialization status: nothing to report without adapters. */
public class InitializationStatus {
}
