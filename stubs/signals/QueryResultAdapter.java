package signals;

import com.google.android.gms.ads.query.QueryInfo;

import com.unity3d.scar.adapter.common.DispatchGroup;

/** Stand-in for the Unity Ads SCAR adapter's signal callback: hands each result to the listener. */
public class QueryResultAdapter implements QueryResultListener {
    private final SignalListener listener;

    public QueryResultAdapter(DispatchGroup dispatchGroup, SignalListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(String error) {
        listener.onSignalFailure(error);
    }

    @Override
    public void onSuccess(String adUnitId, String query, QueryInfo queryInfo) {
        listener.onSignal(adUnitId, query);
    }
}
