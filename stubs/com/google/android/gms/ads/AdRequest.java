package com.google.android.gms.ads;

import android.os.Bundle;

/** Stand-in for Google Mobile Ads' AdRequest: keeps what the request carries; it is never sent. */
public class AdRequest {
    private final Bundle networkExtras;
    private final String requestAgent;
    private final String adString;

    private AdRequest(Builder builder) {
        this.networkExtras = builder.networkExtras;
        this.requestAgent = builder.requestAgent;
        this.adString = builder.adString;
    }

    public Bundle getNetworkExtrasBundle() {
        return networkExtras;
    }

    public static class Builder {
        private Bundle networkExtras = new Bundle();
        private String requestAgent;
        private String adString;

        /**
         * The adapter class is ignored and all extras merge into one bundle; Google's AdRequest
         * keeps a bundle per adapter class and reads it back by that class.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.putAll(extras);
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public Builder setAdString(String adString) {
            this.adString = adString;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
