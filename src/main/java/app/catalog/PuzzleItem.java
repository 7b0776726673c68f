/*
 * Holds one completed puzzle's record and converts it to and from the JSON kept in the player's
 * history. fromJson reads the same keys that toJson writes, so "seconds" and "created" map to
 * playSeconds and createdTime. A missing key reads as an empty string, zero or false instead of
 * failing.
 */
package app.catalog;

import android.content.Context;
import android.text.format.DateUtils;

import app.config.AppUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One completed puzzle: the awards, the cut, the piece count, rotation, the play time in seconds
 * and the time of completion.
 */
public class PuzzleItem extends PuzzleInfo {
    private String uuid;
    private int coins;
    private int stars;
    private String cut;
    private int pieces;
    private boolean rotated;
    private long playSeconds;
    private long createdTime;

    public PuzzleItem(String uuid, int coins, int stars, String cut, int pieces, boolean rotated, long playSeconds, long createdTime) {
        this.uuid = uuid;
        this.coins = coins;
        this.stars = stars;
        this.cut = cut;
        this.pieces = pieces;
        this.rotated = rotated;
        this.playSeconds = playSeconds;
        this.createdTime = createdTime;
    }

    /**
     * Uses opt lookups, so a partial record still loads. A record without "created" gets 0, which
     * is older than any recent window that hasStarted tests.
     */
    public static PuzzleItem fromJson(JSONObject json) {
        return new PuzzleItem(json.optString("uuid", ""), json.optInt("coins", 0), json.optInt("stars", 0), json.optString("cut", ""),
                json.optInt("pieces", 0), json.optBoolean("rotated", false), json.optLong("seconds", 0), json.optLong("created", 0));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("coins", coins);
        json.put("stars", stars);
        json.put("cut", cut);
        json.put("pieces", pieces);
        json.put("rotated", rotated);
        json.put("seconds", playSeconds);
        json.put("created", createdTime);
        return json;
    }

    @Override
    public boolean hasStarted(int days) {
        // True when completion falls within the given number of days before now. With 7, a record
        // made 3 days ago passes and one made 8 days ago doesn't. With 0, only a creation time
        // later than now passes.
        return createdTime > new Date().getTime() - days * DateUtils.DAY_IN_MILLIS;
    }

    /**
     * The downloaded image, else the bundled one, else "".
     */
    public String getLocalImagePath(Context context) {
        // The downloaded copy in the puzzle images folder comes first, and the bundled asset is
        // tried only when that copy is absent. When neither exists the caller gets an empty
        // string, not a path that won't load.
        String path = AppUtils.getPuzzleImagesDir(context) + "/" + uuid + ".jpg";
        if (!AppUtils.assetExists(context, path)) {
            path = "file:///android_asset/images/" + uuid + ".jpg";
        }
        return AppUtils.assetExists(context, path) ? path : "";
    }

    public String getUuid() {
        return uuid;
    }

    public int getPieceCount() {
        return pieces;
    }

    public boolean isRotated() {
        return rotated;
    }

    public long getPlaySeconds() {
        return playSeconds;
    }

    public long getCreatedTime() {
        return createdTime;
    }
}
