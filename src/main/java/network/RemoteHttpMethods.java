/*
 * Sends JSON POST requests to a backend for user progress, purchases and puzzle data, and chooses
 * the host used for images. Each public endpoint method checks its arguments, builds a JSON body
 * and passes it to postForArray, postForObject or postForBoolean. These wrap post and turn the raw
 * reply text into the shape their callback expects. post adds device info, appends a hash of the
 * body as a query parameter, and sends the request asynchronously through one shared OkHttpClient.
 * The image host choice is cached in imageBaseUrl and depends on a TLS 1.2 check whose result is
 * stored through SettingManager. All state is static, so every caller shares the same base URLs,
 * client and cached choices.
 */
package network;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.config.AppUtils;
import app.config.DeviceInfo;
import app.config.SettingManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteHttpMethods {
    /**
     * Content type for every request body, since all requests built here are JSON POSTs.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * When set, post adds its toJson() output to every outgoing body under "deviceInfo"; while it
     * is null, bodies are sent without it.
     */
    public static DeviceInfo deviceInfoSource = null;

    /**
     * Prefix for every endpoint URL; each method appends its endpoint name directly, as in baseUrl
     * + "getDailyPuzzleList", so the value needs its trailing slash.
     */
    public static String baseUrl = "https://api.app-backend.example/";
    public static String devBaseUrl = "http://192.168.8.102:8888/";

    private static String s3ImageBaseUrl = "https://s3-eu-west-1.amazonaws.com/app-image-bucket/";
    private static String cloudfrontImageBaseUrl = "https://image-proxy.example/";
    /**
     * Cached image host, null until getImageBaseUrl first chooses one; setImageBaseUrl sets it
     * back to null to force a new choice.
     */
    private static String imageBaseUrl = null;

    /**
     * Created on the first post and reused for all later requests.
     */
    private static OkHttpClient client;

    private static String getBaseUrl(){
        return baseUrl;
    }

    /**
     * Chooses the direct host when TLS 1.2 is reported as supported and the proxy host otherwise,
     * then keeps that choice until setImageBaseUrl clears it or swapImageHostBaseUrl flips it. If
     * the check throws, the exception is logged and the current value, possibly null, is returned.
     */
    public static String getImageBaseUrl(){
        try {
            if (imageBaseUrl == null) {
                if (isTls12Supported()) {
                    imageBaseUrl = s3ImageBaseUrl;
                } else {
                    imageBaseUrl = cloudfrontImageBaseUrl;
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return imageBaseUrl;
    }

    /**
     * Replaces only the direct host; the cache is cleared so the next getImageBaseUrl runs the TLS
     * check again and may pick the new URL.
     */
    public static void setImageBaseUrl(String url) {
        s3ImageBaseUrl = url;
        imageBaseUrl = null;
    }

    /**
     * Toggles the cached host: proxy becomes direct, and direct or any other cached value becomes
     * proxy. Does nothing before getImageBaseUrl has filled the cache.
     */
    public static void swapImageHostBaseUrl() {
        if (imageBaseUrl != null) {
            if (imageBaseUrl.equalsIgnoreCase(cloudfrontImageBaseUrl)) {
                imageBaseUrl = s3ImageBaseUrl;
                AppUtils.logDebug("RemoteHttpMethods", "swapImageHostBaseUrl -> default");
            } else {
                imageBaseUrl = cloudfrontImageBaseUrl;
                AppUtils.logDebug("RemoteHttpMethods", "swapImageHostBaseUrl -> proxy");
            }
        }
    }

    /**
     * Invalid input, and JSON errors while building the body, are reported synchronously through
     * callback.onError; everything after postForObject arrives asynchronously. The id is sent
     * under the key userInfo here, unlike the purchase endpoints.
     */
    public static void syncUserProgressData(String uniqueUserId, String progressData, final ObjectCallback callback) {
        if(uniqueUserId == null || uniqueUserId.length() <= 0) {
            if(callback != null) callback.onError(new Exception("invalid input params"));
            return;
        }
        try {
            String url = getBaseUrl() + "syncUserProgressData";
            JSONObject body = new JSONObject();
            body.put("userInfo", uniqueUserId);
            body.put("progressData", progressData);
            postForObject(url, body, callback);
        } catch (Exception e) {
            if(callback != null) callback.onError(e);
        }
    }

    /**
     * Same validation and error routing as syncUserProgressData; the body holds only the id under
     * userInfo.
     */
    public static void removeAllUserData(String uniqueUserId, final ObjectCallback callback) {
        if(uniqueUserId == null || uniqueUserId.length() <= 0) {
            if(callback != null) callback.onError(new Exception("invalid input params"));
            return;
        }
        try {
            String url = getBaseUrl() + "removeAllUserData";
            JSONObject body = new JSONObject();
            body.put("userInfo", uniqueUserId);
            postForObject(url, body, callback);
        } catch (Exception e) {
            if(callback != null) callback.onError(e);
        }
    }

    /**
     * Sends the id under uniqueUserId and expects a JSON object reply.
     */
    public static void addUserPurchasedItems(String uniqueUserId, String purchasedItems, final ObjectCallback callback) {
        // Both the id and the item list must be non-empty.
        if(uniqueUserId == null || uniqueUserId.length() <= 0 || purchasedItems == null || purchasedItems.length() <= 0) {
            if(callback != null) callback.onError(new Exception("invalid input params"));
            return;
        }
        try {
            String url = getBaseUrl() + "addUserPurchasedItems";
            JSONObject body = new JSONObject();
            body.put("uniqueUserId", uniqueUserId);
            body.put("purchasedItems", purchasedItems);
            postForObject(url, body, callback);
        } catch (Exception e) {
            if(callback != null) callback.onError(e);
        }
    }

    /**
     * The reply is read by postForBoolean, so the server may answer with true/false, 1/0 or a JSON
     * object holding result or response.
     */
    public static void removeUserPurchasedItem(String uniqueUserId, String purchasedItemUuid, final BooleanCallback callback) {
        if(uniqueUserId == null || uniqueUserId.length() <= 0 || purchasedItemUuid == null || purchasedItemUuid.length() <= 0) {
            if(callback != null) callback.onError(new Exception("invalid input params"));
            return;
        }
        try {
            String url = getBaseUrl() + "removeUserPurchasedItem";
            JSONObject body = new JSONObject();
            body.put("uniqueUserId", uniqueUserId);
            body.put("purchasedItemUuid", purchasedItemUuid);
            postForBoolean(url, body, callback);
        } catch (Exception e) {
            if(callback != null) callback.onError(e);
        }
    }

    /**
     * purchasedItems is not checked; org.json drops a key whose value is null, so a null list is
     * sent as a body without purchasedItems. lastUpdated is passed through as given.
     */
    public static void syncUserPurchasedItems(String uniqueUserId, String purchasedItems, long lastUpdated, final ArrayCallback callback) {
        if(uniqueUserId == null || uniqueUserId.length() <= 0) {
            if(callback != null) callback.onError(new Exception("invalid input params"));
            return;
        }
        try {
            String url = getBaseUrl() + "syncUserPurchasedItems";
            JSONObject body = new JSONObject();
            body.put("uniqueUserId", uniqueUserId);
            body.put("purchasedItems", purchasedItems);
            body.put("lastUpdated", lastUpdated);
            postForArray(url, body, callback);
        } catch (Exception e) {
            if(callback != null) callback.onError(e);
        }
    }

    /**
     * A negative timestamp is refused; 0 is accepted. The server field is "lastAvailable",
     * not "lastUpdated".
     */
    public static void getDailyPuzzleList(long clientLastUpdated, final ArrayCallback callback) {
        if(clientLastUpdated < 0) {
            if(callback != null) callback.onError(new Exception("invalid input params"));
            return;
        }
        try {
            String url = getBaseUrl() + "getDailyPuzzleList";
            JSONObject body = new JSONObject();
            body.put("lastAvailable", clientLastUpdated);
            // A reply of exactly [] is turned into an "empty response" error by post, so callers
            // get onError rather than an empty array.
            postForArray(url, body, callback);
        } catch (Exception e) {
            if(callback != null) callback.onError(e);
        }
    }

    /**
     * Unlike getDailyPuzzleList, the timestamp goes under lastUpdated; 0 passes and negatives are
     * refused.
     */
    public static void getPuzzleSectionData(long clientLastUpdated, final ObjectCallback callback) {
        if(clientLastUpdated < 0) {
            if(callback != null) callback.onError(new Exception("invalid input params"));
            return;
        }
        try {
            String url = getBaseUrl() + "getPuzzleSectionData";
            JSONObject body = new JSONObject();
            body.put("lastUpdated", clientLastUpdated);
            postForObject(url, body, callback);
        } catch (Exception e) {
            if(callback != null) callback.onError(e);
        }
    }

    /**
     * Only productId is checked; the other strings are sent as given, and uniqueUserId travels
     * under the key deviceId.
     */
    public static void verifyInAppPurchase(String packageName, String orderId, String uniqueUserId, String productId, String purchaseToken, String purchaseState, boolean isSubscription, final BooleanCallback callback) {
        if(productId == null || productId.length() <= 0) {
            if(callback != null) callback.onError(new Exception("invalid input params"));
            return;
        }
        try {
            String url = getBaseUrl() + "verifyInAppPurchase";
            JSONObject body = new JSONObject();
            body.put("packageName", packageName);
            body.put("orderId", orderId);
            body.put("deviceId", uniqueUserId);
            body.put("productId", productId);
            body.put("purchaseToken", purchaseToken);
            body.put("purchaseState", purchaseState);
            body.put("isSubscription", isSubscription);
            postForBoolean(url, body, callback);
        } catch (Exception e) {
            if(callback != null) callback.onError(e);
        }
    }

    /**
     * Parses the reply as a JSON array; a parse failure, or an exception from the caller's own
     * onSuccess, is passed to onError.
     */
    private static void postForArray(String url, JSONObject jsonObject, final ArrayCallback callback) {
        post(url, jsonObject, new StringCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    if(callback != null) callback.onSuccess(array);
                } catch (Exception e) {
                    if(callback != null) callback.onError(e);
                }
            }
            @Override
            public void onError(Exception e) {
                if(callback != null) callback.onError(e);
            }
        });
    }

    /**
     * Object counterpart of postForArray: a reply such as [1,2] fails JSONObject parsing and
     * reaches onError.
     */
    private static void postForObject(String url, JSONObject jsonObject, final ObjectCallback callback) {
        post(url, jsonObject, new StringCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if(callback != null) callback.onSuccess(json);
                } catch (Exception e) {
                    if(callback != null) callback.onError(e);
                }
            }
            @Override
            public void onError(Exception e) {
                if(callback != null) callback.onError(e);
            }
        });
    }

    /**
     * Maps the reply to a boolean by trying words first, then digits, then JSON. Words must match
     * exactly, while digits may carry surrounding whitespace. Example: "TRUE" gives true, " 0 "
     * gives false, {"result":false} gives false, {"response":true} gives true, {"ok":1} gives
     * "invalid response", and " true " fails JSON parsing and reaches onError. When both keys are
     * present, result wins.
     */
    private static void postForBoolean(final String url, final JSONObject jsonObject, final BooleanCallback callback) {
        post(url, jsonObject, new StringCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    if(result.equalsIgnoreCase("true") || "1".equals(result.trim())) {
                        if(callback != null) callback.onSuccess(true);
                    } else if(result.equalsIgnoreCase("false") || "0".equals(result.trim())) {
                        if(callback != null) callback.onSuccess(false);
                    } else {
                        JSONObject json = new JSONObject(result);
                        if(!json.has("result") && !json.has("response")){
                            if(callback != null) callback.onError(new Exception("invalid response"));
                        } else {
                            if (json.has("result")) {
                                if(callback != null) callback.onSuccess(json.getBoolean("result"));
                            } else if (json.has("response")) {
                                if(callback != null) callback.onSuccess(json.getBoolean("response"));
                            }
                        }
                    }
                } catch (Exception e) {
                    if(callback != null) callback.onError(e);
                }
            }
            @Override
            public void onError(Exception e) {
                if(callback != null) callback.onError(e);
            }
        });
    }

    /**
     * Rejects a null or empty URL or a null body, then changes the caller's jsonObject by adding
     * deviceInfo before serializing it.
     */
    private static void post(String url, JSONObject jsonObject, final StringCallback callback) {
        if(url == null || url.length() <= 0 || jsonObject == null) {
            if(callback != null) callback.onError(new Exception("invalid input params"));
            return;
        }

        if(deviceInfoSource != null) {
            try {
                jsonObject.put("deviceInfo", deviceInfoSource.toJson());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // Serialized once, after deviceInfo is added, so the hash and the request body cover the
        // same text.
        String jsonStr = jsonObject.toString();

        String hashCode = AppUtils.hashWithSalt("requestPostBodyHash", jsonStr);
        // The salted hash of the body from AppUtils.hashWithSalt rides in the q query parameter,
        // as in base + "getDailyPuzzleList?q=" + hash.
        url += "?q=" + hashCode;

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON_MEDIA_TYPE, jsonStr))
                .build();

        if(client == null){
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
        }

        // Sends asynchronously through the Firebase Performance wrapper, so the callback methods
        // below run on OkHttp background threads, not on the caller's thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                // Classification and logging happen only when a callback is present. A blocked
                // cleartext error and a missing certificate path error are logged as distinct
                // errors, and the latter also raises the httpsCertErrCount setting when
                // SettingManager is ready. Any error in this bookkeeping is logged and does not
                // stop onError.
                if(callback != null) {
                    if(e != null) {
                        try {
                            String err = e.getMessage();
                            if (err != null) {
                                AppUtils.logDebug("RemoteHttpMethods", err);
                                if (err.toLowerCase().contains("cleartext communication") && err.toLowerCase().contains("not permitted")) {
                                    AppUtils.logError("RemoteHttpMethods", "CLEAR_TEXT_ERRORT", e);
                                } else if (err.toLowerCase().contains("certpathvalidatorexception") && err.toLowerCase().contains("certification path not found")) {
                                    if (SettingManager.isInitialized()) {
                                        // The counter is stored as a string and read back as an
                                        // int, so a stored 2 becomes "3".
                                        int count = SettingManager.getInstance(null).getInt("httpsCertErrCount", 0);
                                        SettingManager.getInstance(null).putSetting("httpsCertErrCount", String.valueOf(count + 1));
                                    }
                                    AppUtils.logError("RemoteHttpMethods", "HTTPS_CERTIFICATE_ERROR", e);
                                }
                           }
                        } catch (Exception e1) { AppUtils.logException(e1); }
                    }
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Only 2xx replies count; any other status produces a generic error that
                    // leaves the body unread.
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        // Empty text, {} and [] all count as failures, so no wrapper receives
                        // these exact bodies; whitespace variants such as "[ ]" still pass.
                        if(result == null || result.length() <= 0 || result.equalsIgnoreCase("{}") || result.equalsIgnoreCase("[]")) {
                            if(callback != null) callback.onError(new Exception("empty response"));
                        } else {
                            if(callback != null) callback.onSuccess(result);
                        }
                    } else {
                        if(callback != null) callback.onError(new Exception("unsuccessful response"));
                    }
                } catch (Exception e) {
                    if(callback != null) callback.onError(e);
                }
            }
        });
    }

    /**
     * Reads a cached state from SettingManager and inspects the default SSLContext protocols only
     * when nothing is cached yet. Example: protocols [TLSv1, TLSv1.2] store "1" and return true;
     * [TLSv1] stores "0" and returns false.
     */
    private static boolean isTls12Supported() {
        boolean tlsSupported = false;
        try {
            if (SettingManager.isInitialized()) {
                // cached state: 2 = not checked yet, 1 = supported, 0 = not supported
                int state = SettingManager.getInstance(null).getInt("tlsSupportState", 2);
                if (state == 2) {
                    String[] supportedProtocols = SSLContext.getDefault().getDefaultSSLParameters().getProtocols();
                    // A null or empty protocol list stores nothing, so the state stays 2 and the
                    // next call checks again; this call returns false.
                    if ((supportedProtocols != null) && (supportedProtocols.length > 0)) {
                        for (String protocol : supportedProtocols) {
                            if ((protocol != null) && protocol.equalsIgnoreCase("TLSv1.2")) {
                                SettingManager.getInstance(null).putSetting("tlsSupportState", "1");
                                tlsSupported = true;
                                break;
                            }
                        }
                        if (!tlsSupported) {
                            SettingManager.getInstance(null).putSetting("tlsSupportState", "0");
                        }
                    }
                    return tlsSupported;
                }
                // A cached value is trusted without a new check, so "0" keeps the proxy host until
                // the setting changes.
                return state == 1;
            }
            // Without initialized settings nothing can be cached, and TLS 1.2 is assumed.
            return true;
        } catch (Exception e) {
            AppUtils.logException(e);
            // On failure the answer so far is returned, which is false unless a match was recorded
            // before the exception.
            return tlsSupported;
        }
    }

    public static void deleteUserDataStub(String uniqueUserId, final ObjectCallback callback) {
        AppUtils.logInfo("RemoteHttpMethods", "onFeatureDisabled");
    }

    public static void fetchDisabled( final ArrayCallback callback) {
        AppUtils.logInfo("RemoteHttpMethods", "onFeatureDisabled");
    }

    /**
     * Receives the raw reply text from post; the typed callbacks below are fed by the wrappers
     * that parse this text.
     */
    public interface StringCallback {
        void onSuccess(String result);
        void onError(Exception e);
    }

    public interface ArrayCallback {
        void onSuccess(JSONArray array);
        void onError(Exception e);
    }

    public interface ObjectCallback {
        void onSuccess(JSONObject object);
        void onError(Exception e);
    }

    /**
     * response carries the value decoded by postForBoolean.
     */
    public interface BooleanCallback {
        void onSuccess(boolean response);
        void onError(Exception e);
    }
}
