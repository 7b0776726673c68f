package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' ResponseInfo: no mediation adapter served the ad. */
public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return null;
    }
}
