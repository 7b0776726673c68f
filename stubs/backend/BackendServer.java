/*
 * Stand-in for the game's backend HTTP server (RemoteHttpMethods' base URL and image host), which
 * can't be had. Loopback only, state kept in memory. Every endpoint takes the JSON body that
 * RemoteHttpMethods posts and answers in the form its callers parse:
 * - syncUserProgressData: the user's balances, taken from the first sync and then moved by each
 *   posted transaction whose seqId is new for its trSourceId; completed puzzles merged by uuid.
 * - removeAllUserData: drops the user's progress and purchases, {"success": true}.
 * - addUserPurchasedItems / syncUserPurchasedItems: purchasedItems is a JSON array (as a string)
 *   of items with a "uuid"; they join the user's stored items, and the merged items are answered.
 * - removeUserPurchasedItem: {"result": whether the item was stored}.
 * - getDailyPuzzleList / getPuzzleSectionData: the app's bundled lists (assets/lists), newer than
 *   the posted time; sections also name this server as httpBaseUrl and imageBaseUrl.
 * - verifyInAppPurchase: always {"result": false}, billing is unpaid.
 * - images/* and thumbnails/*: files of the same path under the assets folder.
 * Start: new BackendServer(assetsDir, port).start(), or main [assetsDir] [port]; port 0 takes a
 * free one, getBaseUrl() tells the address.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
    private final File assetsDir;
    private final HttpServer server;
    private final Map<String, JSONObject> progress = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> purchases = new HashMap<>();

    public BackendServer(File assetsDir, int port) throws IOException {
        this.assetsDir = assetsDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(new File(args.length > 0 ? args[0] : "src/main/assets"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        backend.start();
        System.out.println(backend.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] out;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            if (path.startsWith("images/") || path.startsWith("thumbnails/")) {
                out = Files.readAllBytes(new File(assetsDir, path).toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                out = answer(path, new JSONObject(body.toString("UTF-8"))).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            status = 404;
            out = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private String answer(String endpoint, JSONObject body) throws Exception {
        switch (endpoint) {
            case "syncUserProgressData":
                return syncProgress(body.getString("userInfo"), new JSONObject(body.getString("progressData"))).toString();
            case "removeAllUserData":
                progress.remove(body.getString("userInfo"));
                purchases.remove(body.getString("userInfo"));
                return new JSONObject().put("success", true).toString();
            case "addUserPurchasedItems":
                return new JSONObject().put("result", true).put("purchasedItems", addPurchases(body.getString("uniqueUserId"), body.getString("purchasedItems"))).toString();
            case "syncUserPurchasedItems":
                return addPurchases(body.getString("uniqueUserId"), body.optString("purchasedItems", "[]")).toString();
            case "removeUserPurchasedItem":
                Map<String, JSONObject> items = purchases.get(body.getString("uniqueUserId"));
                return new JSONObject().put("result", items != null && items.remove(body.getString("purchasedItemUuid")) != null).toString();
            case "getDailyPuzzleList":
                return dailyPuzzles(body.getLong("lastAvailable")).toString();
            case "getPuzzleSectionData":
                return sectionData(body.getLong("lastUpdated")).toString();
            case "verifyInAppPurchase":
                return new JSONObject().put("result", false).toString();
        }
        throw new IOException("unknown endpoint " + endpoint);
    }

    private JSONObject syncProgress(String user, JSONObject posted) throws Exception {
        JSONArray transactions = posted.optJSONArray("transactions");
        String source = posted.optString("trSourceId", "");
        JSONObject state = progress.get(user);
        boolean first = state == null;
        if (first) {
            // The first sync brings the balances; its transactions are already counted in them.
            state = new JSONObject()
                    .put("adFree", posted.optBoolean("adFree", false))
                    .put("coinCount", posted.optInt("coinCount", 0))
                    .put("starCount", posted.optInt("starCount", 0))
                    .put("lastAchievement", posted.optLong("lastAchievement", 0))
                    .put("completedPuzzles", new JSONArray())
                    .put("appliedSeqIds", new JSONObject());
            progress.put(user, state);
        }
        long applied = state.getJSONObject("appliedSeqIds").optLong(source, -1);
        for (int i = 0; transactions != null && i < transactions.length(); i++) {
            JSONObject transaction = transactions.getJSONObject(i);
            long seqId = transaction.optLong("seqId", 0);
            if (seqId > applied && !first) {
                if (transaction.has("coinCount")) state.put("coinCount", Math.max(0, state.getInt("coinCount") + transaction.getInt("coinCount")));
                if (transaction.has("starCount")) state.put("starCount", Math.max(0, state.getInt("starCount") + transaction.getInt("starCount")));
                if (transaction.has("adFree")) state.put("adFree", transaction.getBoolean("adFree"));
                if (transaction.has("lastAchievement")) state.put("lastAchievement", Math.max(state.getLong("lastAchievement"), transaction.getLong("lastAchievement")));
            }
            applied = Math.max(applied, seqId);
        }
        state.getJSONObject("appliedSeqIds").put(source, applied);
        state.put("completedPuzzles", merge(state.getJSONArray("completedPuzzles"), posted.optJSONArray("completedPuzzles")));
        return new JSONObject()
                .put("adFree", state.getBoolean("adFree"))
                .put("coinCount", state.getInt("coinCount"))
                .put("starCount", state.getInt("starCount"))
                .put("lastAchievement", state.getLong("lastAchievement"))
                .put("completedPuzzles", state.getJSONArray("completedPuzzles"))
                .put("lastServerTime", new Date().getTime());
    }

    private JSONArray addPurchases(String user, String posted) throws Exception {
        if (!purchases.containsKey(user)) purchases.put(user, new LinkedHashMap<>());
        Map<String, JSONObject> items = purchases.get(user);
        JSONArray array = new JSONArray(posted);
        for (int i = 0; i < array.length(); i++) {
            items.put(array.getJSONObject(i).getString("uuid"), array.getJSONObject(i));
        }
        return new JSONArray(items.values());
    }

    /** Joins two arrays of records by their "uuid"; a posted record replaces the stored one. */
    private JSONArray merge(JSONArray stored, JSONArray posted) throws Exception {
        Map<String, Object> records = new LinkedHashMap<>();
        for (JSONArray array : new JSONArray[]{stored, posted}) {
            for (int i = 0; array != null && i < array.length(); i++) {
                Object record = array.get(i);
                records.put(record instanceof JSONObject ? ((JSONObject) record).optString("uuid") : String.valueOf(record), record);
            }
        }
        return new JSONArray(records.values());
    }

    private JSONArray dailyPuzzles(long lastAvailable) throws Exception {
        JSONArray entries = bundledList("DefaultDailyPuzzleList.json", "PUZZLE_LIST_KEY_PLACEHOLDER").getJSONArray("dailyPuzzles");
        JSONArray newer = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (new GregorianCalendar(entry.getInt("yearInt"), entry.getInt("monthInt") - 1, entry.getInt("dayInt")).getTimeInMillis() > lastAvailable) {
                newer.put(entry);
            }
        }
        return newer;
    }

    private JSONObject sectionData(long lastUpdated) throws Exception {
        JSONObject list = bundledList("DefaultPuzzleList.json", "YOUR_LIST_ENCRYPTION_KEY");
        JSONArray details = new JSONArray();
        JSONArray sections = list.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray items = sections.getJSONObject(i).optJSONArray("items");
            for (int k = 0; items != null && k < items.length(); k++) {
                JSONObject item = new JSONObject(items.getJSONObject(k).toString());
                item.put("sectionId", sections.getJSONObject(i).getString("uuid"));
                item.put("updated", item.optLong("updated", list.optLong("lastUpdateTime", 0)));
                if (item.getLong("updated") > lastUpdated) details.put(item);
            }
        }
        return new JSONObject()
                .put("serverDateTime", new Date().getTime())
                .put("httpBaseUrl", getBaseUrl())
                .put("imageBaseUrl", getBaseUrl())
                .put("sectionDetails", details);
    }

    /**
     * The lists are bundled as the app stores them, encrypted; the client wants them plain, so they
     * are read with the app's own AppUtils.decryptConfig (found by name: stubs/ compiles before
     * the app's classes do).
     */
    private JSONObject bundledList(String name, String key) throws Exception {
        String text = new String(Files.readAllBytes(new File(assetsDir, "lists/" + name).toPath()), "UTF-8").trim();
        return new JSONObject((String) Class.forName("app.config.AppUtils").getMethod("decryptConfig", String.class, String.class).invoke(null, key, text));
    }
}
