/*
 * Unlike Google Play Billing, whose `BillingClient` is abstract and talks to the Play Store, this
 * stub never shows a purchase screen.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (the Play Store is not here). It answers
 * unpaid: the connection is made, no product details come back, the store holds no purchase,
 * and a purchase flow ends cancelled by the user. Only a test's own call to setPurchase puts a
 * purchase in the store; a purchase flow then returns it, and consuming it removes it. Answers
 * arrive on the main thread.
 */
public class BillingClient {
    private static Purchase storePurchase = null;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** For tests only: the one purchase the store holds (null for none). */
    public static synchronized void setPurchase(Purchase purchase) {
        storePurchase = purchase;
    }

    private static synchronized List<Purchase> storePurchases() {
        return storePurchase != null ? Collections.singletonList(storePurchase) : new ArrayList<Purchase>();
    }

    /**
     * The context is ignored here, unlike the real library.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * This stub always answers OK with an empty list, while the real client returns details for
     * the requested SKUs.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<SkuDetails>());
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), storePurchases());
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> purchases = storePurchases();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchases.isEmpty()) {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean owned;
                synchronized (BillingClient.class) {
                    owned = storePurchase != null && storePurchase.getPurchaseToken().equals(params.getPurchaseToken());
                    if (owned) {
                        storePurchase = null;
                    }
                }
                listener.onConsumeResponse(new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), params.getPurchaseToken());
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here; in the real library it enables pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
