package com.mbridge.msdk;

import android.content.Context;

/** Stand-in for Mintegral's MBridgeSDK: it keeps the consent and do-not-track flags. */
public class MBridgeSDK {
    private int consentStatus = 0;
    private boolean doNotTrack = false;

    public void setConsentStatus(Context context, int status) {
        this.consentStatus = status;
    }

    public void setDoNotTrackStatus(boolean doNotTrack) {
        this.doNotTrack = doNotTrack;
    }
}
