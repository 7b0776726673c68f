package signals;

import com.google.android.gms.ads.query.QueryInfo;

/** Stand-in for the Unity Ads SCAR adapter's query-info callback. */
public interface QueryResultListener {
    void onFailure(String error);

    void onSuccess(String adUnitId, String query, QueryInfo queryInfo);
}
