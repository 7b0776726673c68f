/*
 * Adapts the ads SDK's query-info callback to a signals listener: failures pass through unchanged,
 * and successes are tagged with the string given at construction.
 */
package app.ads.query;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

public
class AdQueryCallback
        extends QueryInfoGenerationCallback {
    private String adUnitId;
    private signals.QueryResultListener listener;

    public AdQueryCallback(String adUnitId, signals.QueryResultListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    @Override
    public void onFailure(String error) {
        listener.onFailure(error);
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        // The query string and the full QueryInfo object are both handed on.
        listener.onSuccess(adUnitId, queryInfo.getQuery(), queryInfo);
    }
}
