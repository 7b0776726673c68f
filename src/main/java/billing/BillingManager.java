/*
 * Connects to Play Billing and drives the coin store's purchase lifecycle through one
 * BillingListener. When setup succeeds it queries the in-app SKU details and then the purchases
 * the store still holds. Each held purchase goes through handlePurchase with orderNotified false;
 * purchases from a new flow arrive at onPurchasesUpdated with orderNotified true. startBilling
 * must run before launchPurchaseFlow or consumePurchase, because those two use billingClient
 * without a null check. destroy ends the connection and clears the listener, so results that
 * arrive later are dropped.
 */
package billing;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import app.config.AppUtils;

/**
 * Wraps the Play Billing client for the coin store: connects, fetches the SKU details, then
 * reports purchases the store still holds, runs purchase flows and consumes purchases. Only a
 * purchase signed for the encoded public key reaches the listener as bought.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String CLAZZ = "BillingManager";
    /**
     * Created by startBilling and null until then; isReady and queryPurchases check for null,
     * while the purchase and consume calls do not.
     */
    private BillingClient billingClient;
    /**
     * Every path to the caller checks this for null, so once destroy clears it, asynchronous
     * results are ignored.
     */
    private BillingListener listener;
    /**
     * Base64 text of an X.509-encoded RSA public key; when it is null or empty, every PURCHASED
     * purchase fails verification and is reported as an error.
     */
    private String encodedKey;

    /**
     * Stores the key and listener before connecting, because the setup and query callbacks read
     * both fields.
     */
    public void startBilling(Activity activity, final List<String> skuIds, String encodedKey, BillingListener listener) {
        this.encodedKey = encodedKey;
        this.listener = listener;
        // setListener(this) sends purchase-flow results to onPurchasesUpdated;
        // enablePendingPurchases lets purchases arrive in the PENDING state.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup moves on to the SKU query; otherwise the listener gets
                // an error and no held purchases are queried.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails(skuIds);
                } else {
                    reportError(billingResult, "billing setup failed");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The disconnect is only logged; nothing here reconnects, so isReady reports
                // whatever state the client itself is in.
                AppUtils.logInfo(CLAZZ, "onBillingServiceDisconnected");
            }
        });
    }

    private void querySkuDetails(List<String> skuIds) {
        // Only INAPP products are queried, both here and in queryPurchases.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A failed detail query is reported, but control still falls through to
                // queryPurchases below.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    reportError(billingResult, "sku details failed");
                } else if (listener != null) {
                    listener.onSkuDetailsReceived(skuDetailsList);
                }
                // Purchases still held by the store are reported once the details are known, so
                // the store screen can map them to its items.
                queryPurchases();
            }
        });
    }

    private void queryPurchases() {
        if (billingClient == null) return;
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // A failed or null result is dropped without telling the listener, unlike
                // onPurchasesUpdated.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase, false);
                    }
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any non-OK code, including a user cancel, and an OK result with a null list both reach
        // the listener as "purchase not completed".
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, true);
            }
        } else {
            reportError(billingResult, "purchase not completed");
        }
    }

    /**
     * PENDING purchases go straight to the listener without a signature check, PURCHASED ones are
     * verified first, and any other state is dropped.
     */
    private void handlePurchase(Purchase purchase, boolean orderNotified) {
        if (listener == null) return;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            listener.onPendingPurchase(purchase, orderNotified);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!isSignatureValid(purchase)) {
                // The order id goes in the debug-message slot, so the caller can tell which
                // purchase failed.
                listener.onBillingError(BillingClient.BillingResponseCode.ERROR, "invalid purchase signature", purchase.getOrderId());
            } else if (orderNotified) {
                listener.onPurchaseOrderReceived(purchase);
            } else {
                listener.onUnconsumedPurchaseFound(purchase);
            }
        }
    }

    private boolean isSignatureValid(Purchase purchase) {
        try {
            if (encodedKey == null || encodedKey.isEmpty() || purchase.getSignature() == null) {
                return false;
            }
            // Checks a SHA1withRSA signature over the purchase's original JSON, taken as UTF-8
            // bytes, against the Base64-decoded signature; any exception along the way is logged
            // and counts as invalid.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(encodedKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            AppUtils.logException(e);
            return false;
        }
    }

    private void reportError(BillingResult billingResult, String message) {
        if (listener != null) {
            listener.onBillingError(billingResult.getResponseCode(), message, billingResult.getDebugMessage());
        }
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * The result is not returned here; it arrives asynchronously at onPurchasesUpdated.
     */
    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    public void consumePurchase(final Purchase purchase) {
        // The captured purchase, not the returned token, is what the listener receives on success.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (listener != null) {
                        listener.onPurchaseItemConsumed(purchase);
                    }
                } else {
                    reportError(billingResult, "consume failed");
                }
            }
        });
    }

    /**
     * Safe to call before startBilling; the listener is cleared even when there is no client.
     */
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        listener = null;
    }

    public interface BillingListener {
        void onPendingPurchase(Purchase purchase, boolean orderNotified);

        void onBillingError(int billingResponse, String message, String debugMessage);

        void onUnconsumedPurchaseFound(Purchase purchase);

        void onPurchaseOrderReceived(Purchase purchase);

        void onPurchaseItemConsumed(Purchase purchase);

        void onSkuDetailsReceived(List<SkuDetails> skuDetails);
    }
}
