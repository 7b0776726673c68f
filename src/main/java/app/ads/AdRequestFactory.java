/*
 * Builds AdMob ad requests that carry the request agent and network extras bundle from the
 * supplied AdInfoProvider, optionally with an ad string.
 */
package app.ads;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import adsettings.AdInfoProvider;

public class AdRequestFactory {

    private AdInfoProvider config;

    public AdRequestFactory(AdInfoProvider config) {
        this.config = config;
    }

    public AdRequest buildRequest() {
        return newRequestBuilder().build();
    }

    public AdRequest buildRequestWithAdString(String adString) {
        // An empty ad string gives a plain request, and a null one throws NullPointerException
        // here.
        if (adString.isEmpty()) {
            return buildRequest();
        }
        return newRequestBuilder()
                .setAdString(adString)
                .build();
    }

    /**
     * Returned unbuilt so callers can add more settings before build().
     */
    public AdRequest.Builder newRequestBuilder() {
        AdRequest.Builder builder = new AdRequest.Builder();

        builder
                .setRequestAgent(config.getRequestAgent())
                .addNetworkExtrasBundle(AdMobAdapter.class, config.getNetworkExtras());

        return builder;
    }
}
