package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Stand-in for Google Mobile Ads' NativeAd: a headline, a body and a call to action; no icon,
 * rating, price, store or advertiser. Opening it (a tap on its call to action in a NativeAdView)
 * reaches the AdListener of its load.
 */
public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final AdListener adListener;
    private OnPaidEventListener onPaidEventListener;

    public NativeAd(String headline, String body, String callToAction, AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /**
     * A fixed null, whereas the SDK returns the ad's own rating, price, advertiser, store or icon
     * when it has one.
     */
    public Double getStarRating() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void destroy() {
    }

    void open() {
        if (adListener != null) {
            adListener.onAdOpened();
            // Closed right after opening, with nothing shown in between.
            adListener.onAdClosed();
        }
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
