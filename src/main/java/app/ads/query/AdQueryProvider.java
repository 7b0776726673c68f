/*
 * Produces ad query signals. getSignal derives an ad string from the format through the inherited
 * getAdString and hands it to getSignalWithAdString. That method builds a fresh request from the
 * factory and asks QueryInfo.generate for query info. The result reaches the listener through an
 * AdQueryCallback that wraps a QueryResultAdapter. toAdFormat maps the app's ad types onto the
 * SDK's formats.
 */
package app.ads.query;

import android.content.Context;

import app.ads.AdRequestFactory;

import adformat.AdType;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import signals.BaseQueryProvider;
import signals.QueryProvider;
import signals.QueryResultAdapter;
import signals.SignalListener;

public
class AdQueryProvider
        extends BaseQueryProvider
        implements QueryProvider {

    private AdRequestFactory requestFactory;

    public AdQueryProvider(AdRequestFactory requestFactory) {
        this.requestFactory = requestFactory;
    }

    @Override
    public void getSignal(
            Context context, AdType format, com.unity3d.scar.adapter.common.DispatchGroup callback,
            SignalListener listener)
    {
        String adString = getAdString(format);
        getSignalWithAdString(context, adString, format, callback, listener);
    }

    @Override
    public void getSignalWithAdString(
            Context context, String adString, AdType format,
            com.unity3d.scar.adapter.common.DispatchGroup callback, SignalListener listener)
    {
        AdRequest request = requestFactory.buildRequest();
        // The success path reports the ad string passed in here, not anything read back from the
        // request.
        AdQueryCallback queryCallback = new AdQueryCallback(adString, new QueryResultAdapter(callback, listener));
        QueryInfo.generate(context, toAdFormat(format), request, queryCallback);
    }

    public AdFormat toAdFormat(AdType adType) {
        switch (adType) {
            case BANNER:
                return AdFormat.BANNER;
            case INTERSTITIAL:
                return AdFormat.INTERSTITIAL;
            case REWARDED:
                return AdFormat.REWARDED;
            default:
                // Any type other than banner, interstitial or rewarded maps to UNKNOWN rather than
                // throwing.
                return AdFormat.UNKNOWN;
        }
    }
}
