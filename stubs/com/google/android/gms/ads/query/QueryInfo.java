package com.google.android.gms.ads.query;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

import java.util.UUID;

/**
 * Stand-in for Google Mobile Ads' QueryInfo (bidding signals). No network: generation answers on
 * the main thread with a locally made query string (the format and a random id).
 */
public class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public static void generate(Context context, final AdFormat format, AdRequest adRequest, final QueryInfoGenerationCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This stub never fails, so onFailure is never called.
                callback.onSuccess(new QueryInfo(format.name() + ":" + UUID.randomUUID()));
            }
        });
    }
}
