/*
 * Represents one catalog entry, either a single puzzle or a group whose subItems are further
 * entries, built from JSON, a local file, an asset record or explicit values. Every factory ends
 * in the private constructor, and toJson with fromJson forms the round trip that clone relies on.
 * Image paths are resolved in order from bundled assets, the app's puzzle image folder or a remote
 * base URL, and each result is cached in a string field that is empty until computed. Ownership
 * and status lookups against PuzzleListDatabase are cached in int fields where -1 means unknown;
 * resetState and clearCachedPaths force them to be fetched again. assignFreeSubItems rewrites the
 * badges, flags and tags of a group's sub-items once and then sets the group's price from them.
 */
package app.catalog;

import android.content.Context;

import app.config.AppUtils;
import app.config.SettingManager;

import ads.AdManager;

import network.RemoteHttpMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entries form a tree through subItems: a group, meaning an entry with at least one sub-item, has
 * no entitlement and gets its assets from the database, while a leaf has no assets and gets an
 * entitlement.
 */
public class CatalogItem {
    /**
     * Values of unlockState used by ensureSubItemsLoaded: 0 means no attempt yet, MYSTERY_MODES
     * means the last attempt failed, and MYSTERY_UNLOCKED means the sub-items are unlocked.
     */
    private static final int MYSTERY_MODES = 1;
    private static final int MYSTERY_UNLOCKED = 2;
    private static final int DEFAULT_ANIMATE_THUMBNAIL = 0;
    private static final int DEFAULT_PROGRESS = 0;
    /**
     * isLongAnimation uses a strict greater-than, so an animateThumbnail of exactly 500 does not
     * count as long.
     */
    private static final int ANIMATE_THUMBNAIL_MIN = 500;
    /**
     * Each Boolean default below is assigned from the one above it, so all of them come from this
     * value and all are false; changing this line changes all of them.
     */
    private static final Boolean DEFAULT_DELETABLE = false;
    private static final int DEFAULT_USAGE_COUNTER = 0;
    private static final Boolean DEFAULT_MYSTERY = DEFAULT_DELETABLE;
    private static final Boolean DEFAULT_PLAY_VIDEO = DEFAULT_MYSTERY;
    private static final Boolean DEFAULT_PLAY_SKIPPABLE_VIDEO = DEFAULT_PLAY_VIDEO;
    private static final Boolean DEFAULT_SHOW_PROMOTION = DEFAULT_PLAY_SKIPPABLE_VIDEO;
    private static final Boolean DEFAULT_LIMIT_HISTORY = DEFAULT_SHOW_PROMOTION;
    private static final int DEFAULT_RANK = 0;
    private String uuid;
    private boolean marked = false;
    private String name;
    private String cachedLocalPath;
    private String cachedAssetThumbnail;
    private String cachedDisplayPath;
    private String cachedImagePath;
    private boolean nameVisible;
    private boolean visible;
    private boolean available;

    private boolean paused;
    private boolean rotated;
    private int progress;
    private String gameCut;
    private boolean hidePrice;

    private String thumbnail;
    private int animateThumbnail;
    private String image;
    private String assetImage;
    private String badge;
    private String recommendedCut;
    private int price;
    private String callToAction;
    private boolean deletable;

    private int index;
    /**
     * -1 means the usage counter has not yet been read from SettingManager; shouldShowUsagePrompt
     * reads it once and then keeps it for the life of the instance.
     */
    private int cachedUsageCounter = -1;
    private int unlockState;

    private String artist;
    private String description;
    private String keyWords;
    private String dependantUuids;
    private int genAi;
    private String dataTag;
    private boolean pendingOwnership;
    private boolean showPromotion;
    private boolean mystery;
    private boolean limitHistory;
    /**
     * These status caches hold -1 for unknown, 0 for false and 1 for true; they stay -1 while
     * PuzzleListDatabase is not initialized, so the next call tries the lookup again.
     */
    private int cachedCollectedStatus = -1;
    private int cachedGroupStatus = -1;
    private int cachedFreeStatus = -1;
    private int cachedTrialStatus = -1;
    private long serverTimestamp;
    /**
     * Only leaf entries fill cachedEntitlement, and only groups fill cachedAssets.
     */
    private PuzzleProgress cachedEntitlement;
    private List cachedAssets;
    private int rank;
    private boolean playVideo;
    private boolean playSkippableVideo;
    /**
     * Raw list of CatalogItem; code throughout casts its elements back to CatalogItem.
     */
    private List subItems;
    /**
     * Set at the end of assignFreeSubItems whether or not any sub-items were changed, so that
     * method runs its assignment at most once per instance.
     */
    private boolean subItemsAssigned = false;

    /**
     * Only the static factories call this constructor; it starts every status cache at unknown and
     * marks the entry available, and it keeps a reference to the given subItems list rather than a
     * copy.
     */
    private CatalogItem(String uuid, String name, boolean nameVisible, boolean visible, boolean paused, boolean rotated, int progress,
                        String gameCut, boolean hidePrice, String thumbnail, int animateThumbnail, String image, String assetImage, String badge,
                        String recommendedCut, int price, String callToAction, boolean deletable, long serverTimestamp, int index, String artist,
                        String description, String keyWords, int genAi, String dataTag, boolean mystery, boolean playVideo,
                        boolean playSkippableVideo, boolean showPromotion, boolean limitHistory, String dependantUuids, List subItems) {
        cachedUsageCounter = -1;
        available = true;
        cachedEntitlement = null;
        cachedAssets = null;
        unlockState = 0;

        pendingOwnership = false;
        cachedFreeStatus = -1;
        cachedCollectedStatus = -1;
        cachedGroupStatus = -1;
        cachedTrialStatus = -1;
        rank = DEFAULT_RANK;

        this.uuid = uuid;
        this.name = name;
        this.nameVisible = nameVisible;
        this.visible = visible;

        this.paused = paused;
        this.rotated = rotated;
        this.progress = progress;
        this.gameCut = gameCut;
        this.hidePrice = hidePrice;

        this.thumbnail = thumbnail;
        this.animateThumbnail = animateThumbnail;
        this.image = image;
        this.assetImage = assetImage;
        this.badge = badge;
        this.recommendedCut = recommendedCut;
        this.price = price;
        this.callToAction = callToAction;
        this.deletable = deletable;

        this.index = index;
        this.serverTimestamp = serverTimestamp;
        this.artist = artist;
        this.description = description;
        this.keyWords = keyWords;
        this.genAi = genAi;

        this.dataTag = dataTag;
        this.mystery = mystery;
        this.playVideo = playVideo;
        this.playSkippableVideo = playSkippableVideo;
        this.showPromotion = showPromotion;
        this.limitHistory = limitHistory;
        this.dependantUuids = dependantUuids;
        this.subItems = subItems;
    }

    /**
     * The put*IfChanged helpers write a key only when the value differs from its default, so
     * default values are left out of the JSON; fromJson supplies the same defaults through opt
     * calls, so each default given here must match the one fromJson reads with.
     */
    private void putIntIfChanged(JSONObject target, String key, int value, int defaultValue) throws JSONException {
        if (target != null && key != null && key.length() > 0 && value != defaultValue) {
            target.put(key, value);
        }
    }

    private void putLongIfChanged(JSONObject target, String key, long value, long defaultValue) throws JSONException {
        if (target != null && key != null && key.length() > 0 && value != defaultValue) {
            target.put(key, value);
        }
    }

    /**
     * A null value is never written, and the comparison ignores case, so a value that differs from
     * the default only in case is also left out.
     */
    private void putStringIfChanged(JSONObject target, String key, String value, String defaultValue) throws JSONException {
        if (target != null && key != null && key.length() > 0 && value != null && defaultValue != null
                && !value.equalsIgnoreCase(defaultValue)) {
            target.put(key, value);
        }
    }

    private void putBooleanIfChanged(JSONObject target, String key, boolean value, boolean defaultValue) throws JSONException {
        if (target != null && key != null && key.length() > 0 && value != defaultValue) {
            target.put(key, value);
        }
    }

    /**
     * Builds a leaf from a PuzzleItem, with thumbnail and image URLs formed from the image base
     * URL plus the uuid under "thumbnails/" and "images/". The name is empty and hidden, the price
     * is hidden and genAi is -1. Returns null for a null asset or when an exception is logged.
     */
    public static CatalogItem fromAssetItem(PuzzleItem asset, Context context) {
        CatalogItem result = null;
        try {
            if (asset != null) {
                String serverImage = RemoteHttpMethods.getImageBaseUrl() + "thumbnails/" + asset.getUuid() + ".jpg";
                String image = RemoteHttpMethods.getImageBaseUrl() + "images/" + asset.getUuid() + ".jpg";
                String localPath = asset.getLocalImagePath(context);
                List subItems = new ArrayList();
                // When a local copy exists, it replaces both remote URLs and also becomes
                // assetImage, so later path lookups use the local file.
                if (localPath != null && localPath.length() > 0) {
                    serverImage = localPath;
                    image = localPath;
                }
                result = new CatalogItem(asset.getUuid(), "", false, true, false, false, DEFAULT_PROGRESS, "", true, serverImage, DEFAULT_ANIMATE_THUMBNAIL, image, localPath, "", "", 0, "", false, 0, 0, "", "", "", -1, "", false, false, false, false, false, "", subItems);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Returns null when subItems is null; price and index start at 0 through
     * DEFAULT_USAGE_COUNTER, and the name is shown.
     */
    public static CatalogItem create(String uuid, String name, String thumbnailUrl, String imageUrl, String badge, int animateThumbnail, List subItems) {
        CatalogItem result = null;
        try {
            if (subItems != null) {
                result = new CatalogItem(uuid, name, true, true, false, false, DEFAULT_PROGRESS, "", false, thumbnailUrl, animateThumbnail, imageUrl, "",
                        badge, "", DEFAULT_USAGE_COUNTER, "", false, 0, DEFAULT_USAGE_COUNTER, "", "", "", -1, "", false, false, false, false, false, "", subItems);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    private String resolveAssetThumbnail(Context context, boolean refresh) {
        if (cachedAssetThumbnail == null || cachedAssetThumbnail.length() == 0 || refresh) {
            // A miss leaves the cache empty, so every later call repeats the asset lookup.
            cachedAssetThumbnail = "";
            if (thumbnail != null && thumbnail.length() > 0 && (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1 || image.indexOf("ROOT/") > -1) && getSubItemCount() > 0) {
                int slash = thumbnail.lastIndexOf("/");
                // The ".jpg" check is case-insensitive and searches only from the last slash, so
                // the extension must be in the file name itself.
                if (slash > -1 && thumbnail.toLowerCase().indexOf(".jpg", slash) > -1) {
                    String fileName = thumbnail.substring(slash + 1);
                    String testAsset = "assets/thumbnails/" + fileName;
                    if (AppUtils.assetExists(context, testAsset)) {
                        cachedAssetThumbnail = testAsset;
                        cachedAssetThumbnail = cachedAssetThumbnail.replace("assets/", "file:///android_asset/");
                        return cachedAssetThumbnail;
                    }
                }
            }
        }
        return cachedAssetThumbnail;
    }

    /**
     * Returns null unless the label is non-null, the uuid and path are non-empty and the file
     * exists. The same path serves as thumbnail, image and assetImage, and the name is visible
     * only when the label is non-empty.
     */
    public static CatalogItem fromLocalFile(String label, String uuid, String filePath, boolean deletable) {
        CatalogItem result = null;
        try {
            if (label != null && uuid != null && uuid.length() > 0 && filePath != null && filePath.length() > 0 && new File(filePath).exists()) {
                boolean nameVisible = label.length() > 0;
                List subItems = new ArrayList();
                result = new CatalogItem(uuid, label, nameVisible, true, false, false, DEFAULT_PROGRESS, "", true, filePath, DEFAULT_ANIMATE_THUMBNAIL, filePath, filePath, "", "", 0, "", deletable, 0, 0, "", "", "", -1, "", false, false, false, false, false, "", subItems);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Parses the stored JSON, replaces its game state with the given arguments, and resets name,
     * badge, price, visibility and the other display fields to fixed values before passing it to
     * fromJson. Returns null for null, empty or unparsable input.
     */
    public static CatalogItem fromJsonWithOverrides(String jsonString, boolean paused, boolean rotated, String cut, int progress) {
        try {
            if (jsonString != null && jsonString.length() > 0) {
                JSONObject json = new JSONObject(jsonString);
                json.put("gamePaused", paused);
                json.put("gameRotation", rotated);
                json.put("gameCut", cut);
                json.put("gameProgress", progress);
                json.put("name", "");
                json.put("recommendedCut", "");
                json.put("nameVisibility", false);
                json.put("visibility", true);
                json.put("badge", "");
                json.put("hidePrice", true);
                json.put("price", 0);
                json.put("animateThumbnail", 0);
                json.put("deletable", false);
                json.put("serverTimestamp", 0);
                return fromJson(json);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return null;
    }

    /**
     * Reads every field with an opt call and a default, so missing keys never throw. Some key
     * spellings ("desc", "genAI", "dataTAG", "dependantUUIDS", "isMystery") differ from the field
     * names and must stay in step with toJson. Sub-items are parsed by recursion.
     */
    public static CatalogItem fromJson(JSONObject json) {
        CatalogItem result = null;
        try {
            if (json != null) {
                String uuid = json.optString("uuid", "");
                String name = json.optString("name", "");
                boolean nameVisible = json.optBoolean("nameVisibility", false);
                boolean visible = json.optBoolean("visibility", true);
                boolean paused = json.optBoolean("gamePaused", false);
                boolean rotated = json.optBoolean("gameRotation", false);
                int progress = json.optInt("gameProgress", DEFAULT_PROGRESS);
                String cut = json.optString("gameCut", "");
                boolean hidePrice = json.optBoolean("hidePrice", false);
                String thumbnail = json.optString("thumbnail", "");
                int animateThumbnail = json.optInt("animateThumbnail", DEFAULT_ANIMATE_THUMBNAIL);
                String image = json.optString("image", "");
                String assetImage = json.optString("assetImage", "");
                String badge = json.optString("badge", "");
                String recommendedCut = json.optString("recommendedCut", "");
                String callToAction = json.optString("callToAction", "");
                boolean deletable = json.optBoolean("deletable", DEFAULT_DELETABLE);
                long serverTimestamp = json.optLong("serverTimestamp", 0);
                int index = json.optInt("index", DEFAULT_USAGE_COUNTER);
                int price = json.optInt("price", DEFAULT_USAGE_COUNTER);
                String artist = json.optString("artist", "");
                String description = json.optString("desc", "");
                String keyWords = json.optString("keyWords", "");
                int genAi = json.optInt("genAI", -1);
                String dataTag = json.optString("dataTAG", "");//Default Empty

                boolean mystery = json.optBoolean("isMystery", DEFAULT_MYSTERY);
                boolean playVideo = json.optBoolean("playVideo", DEFAULT_PLAY_VIDEO);
                boolean playSkippableVideo = json.optBoolean("playSkippableVideo", DEFAULT_PLAY_SKIPPABLE_VIDEO);
                boolean showPromotion = json.optBoolean("showPromotion", DEFAULT_SHOW_PROMOTION);
                boolean limitHistory = json.optBoolean("limitHistory", DEFAULT_LIMIT_HISTORY);
                String dependantUuids = json.optString("dependantUUIDS", "");

                List subItems = new ArrayList();
                JSONArray jsonArray = json.optJSONArray("subItems");
                // A missing "subItems" array is treated as empty, so leaf entries parse without
                // one.
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                }
                // A sub-item that returns null stops the loop. A non-object element makes
                // getJSONObject throw, which the outer catch logs, and the parent then stays null.
                for (int i = 0; i < jsonArray.length(); i++) {
                    CatalogItem item = fromJson(jsonArray.getJSONObject(i));
                    if (item == null) {
                        break;
                    } else {
                        subItems.add(item);
                    }
                }
                // The parent is built only when every sub-item parsed. For example, with 3 array
                // entries where the second fails, the list holds 1 item, 1 is not 3, and the
                // method returns null.
                if (jsonArray.length() == subItems.size()) {
                    result = new CatalogItem(uuid, name, nameVisible, visible, paused, rotated, progress, cut, hidePrice, thumbnail, animateThumbnail, image,
                            assetImage, badge, recommendedCut, price, callToAction, deletable, serverTimestamp, index, artist, description, keyWords, genAi, dataTag,
                            mystery, playVideo, playSkippableVideo, showPromotion, limitHistory, dependantUuids, subItems);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Ignores a null target and a null or empty key.
     */
    private void removeJsonKey(JSONObject target, String key) {
        if (target != null && key != null && key.length() > 0) {
            target.remove(key);
        }
    }

    /**
     * The full form (strict false) is used by toJsonString and clone. The strict form leaves out
     * game state, assetImage, recommendedCut, callToAction, deletable, serverTimestamp, dataTAG,
     * the play and promotion flags and the dependencies, and rewrites host URLs into "ROOT/" form.
     * Returns null if any step throws.
     */
    public JSONObject toJson(boolean strict) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            putStringIfChanged(json, "uuid", uuid, "");
            putStringIfChanged(json, "name", name, "");
            putBooleanIfChanged(json, "nameVisibility", nameVisible, false);
            if (!strict) {
                putBooleanIfChanged(json, "visibility", visible, true);
                putBooleanIfChanged(json, "gamePaused", paused, false);
                putBooleanIfChanged(json, "gameRotation", rotated, false);
                putIntIfChanged(json, "gameProgress", progress, 0);
                putStringIfChanged(json, "gameCut", gameCut, "");
            }
            putBooleanIfChanged(json, "hidePrice", hidePrice, false);

            putStringIfChanged(json, "thumbnail", thumbnail, "");
            putIntIfChanged(json, "animateThumbnail", animateThumbnail, 0);
            putStringIfChanged(json, "image", image, "");
            if (!strict) {
                putStringIfChanged(json, "assetImage", assetImage, "");
            }
            putStringIfChanged(json, "badge", badge, "");
            if (!strict) {
                putStringIfChanged(json, "recommendedCut", recommendedCut, "");
            }
            putIntIfChanged(json, "price", price, 0);
            if (!strict) {
                putStringIfChanged(json, "callToAction", callToAction, "");
            }
            if (!strict) {
                putBooleanIfChanged(json, "deletable", deletable, DEFAULT_DELETABLE);
            }
            putIntIfChanged(json, "index", index, DEFAULT_USAGE_COUNTER);
            putStringIfChanged(json, "artist", artist, "");
            putStringIfChanged(json, "desc", description, "");
            //Keywords are cleared and never written
            keyWords = "";
            putStringIfChanged(json, "keyWords", "", "");
            putIntIfChanged(json, "genAI", genAi, -1);
            if (!strict) {
                putLongIfChanged(json, "serverTimestamp", serverTimestamp, 0);
            }
            if (!strict) {
                putStringIfChanged(json, "dataTAG", dataTag, "");//Default Empty
            }
            if (!strict) {
                putBooleanIfChanged(json, "isMystery", mystery, DEFAULT_MYSTERY);
            }
            if (!strict) {
                putBooleanIfChanged(json, "playVideo", playVideo, DEFAULT_PLAY_VIDEO);
            }
            if (!strict) {
                putBooleanIfChanged(json, "playSkippableVideo", playSkippableVideo, DEFAULT_PLAY_SKIPPABLE_VIDEO);
            }
            if (!strict) {
                putBooleanIfChanged(json, "showPromotion", showPromotion, DEFAULT_SHOW_PROMOTION);
            }
            if (!strict) {
                putBooleanIfChanged(json, "limitHistory", limitHistory, DEFAULT_LIMIT_HISTORY);
            }
            if (!strict) {
                putStringIfChanged(json, "dependantUUIDS", dependantUuids, "");
            }

            if (strict) {
                if (thumbnail.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) {
                    putStringIfChanged(json, "thumbnail", thumbnail.replace("http://IMAGE_HOST_BASE_URL/", "ROOT/")
                            .replace("thumbnailsLarge/", "").replace("thumbnailsXLarge/", "").replace("thumbnails/", ""), "");
                }
                if (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) {
                    putStringIfChanged(json, "image", image.replace("http://IMAGE_HOST_BASE_URL/", "ROOT/")
                            .replace("imagesLarge/", "").replace("imagesXLarge/", "")
                            .replace("imagesXXLarge", "").replace("images/", ""), "");
                }
            }
            // The strict form skipped isMystery above, so a mystery group gets the flag back here,
            // while mystery leaves follow the rule below.
            if (strict && subItems.size() > 0 && mystery) {
                putBooleanIfChanged(json, "isMystery", true, DEFAULT_MYSTERY);
            }

            // Because the key is removed before the put, the result has hidePrice true and no
            // badge key, whatever was written above.
            if (strict && subItems.size() == 0 && !hidePrice && (mystery || playVideo)) {
                //Single mystery or video items lose their badge and always hide the price
                removeJsonKey(json, "badge");
                removeJsonKey(json, "hidePrice");
                putBooleanIfChanged(json, "hidePrice", true, false);
            }

            // Sub-items are serialized with the same strict flag. A sub-item whose JSON comes back
            // null is dropped rather than failing the parent, and "subItems" is always written,
            // even as an empty array.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < subItems.size(); i++) {
                CatalogItem item = (CatalogItem) subItems.get(i);
                JSONObject itemJson = item.toJson(strict);
                if (itemJson != null) {
                    jsonArray.put(itemJson);
                }
            }
            json.put("subItems", jsonArray);
        } catch (Exception e) {
            AppUtils.logException(e);
            json = null;
        }
        return json;
    }

    /**
     * For groups of at least 10 sub-items, picks free and mystery positions by index and rewrites
     * each sub-item's flags, then returns clones of the free ones as bonus items. Returns an empty
     * list on later calls or for smaller groups. Example with 12 sub-items and price 600: free
     * indexes are [10, 5] and mystery indexes are [3, 8].
     */
    public List assignFreeSubItems() {
        List bonusItems = new ArrayList();

        try {
            if (!subItemsAssigned && SettingManager.isInitialized()) {
                int subItemCount = getSubItemCount();
                if (subItemCount >= 10) {
                    List commonFreeSub = new ArrayList();
                    // Free positions exist only at a price of at least 600; below that,
                    // commonFreeSub stays empty, teaserIndex is -1 and no sub-item becomes free.
                    if (getPrice() >= 600) {
                        commonFreeSub.add(subItemCount - 2);
                        commonFreeSub.add(5);
                    }
                    List mysterySub = new ArrayList();
                    mysterySub.add(3);
                    mysterySub.add(subItemCount - 4);
                    // With 15 or more sub-items, index 9 is added to the mystery list and, when
                    // free positions exist, also to the free list, so it becomes
                    // "SUB_MYSTERY_FREE".
                    if (subItemCount >= 15) {
                        if (commonFreeSub.size() > 0) {
                            commonFreeSub.add(9);
                        }
                        mysterySub.add(9);
                    }

                    // For a mystery group every index is a mystery index, so each free sub-item is
                    // tagged "SUB_MYSTERY_FREE" and every other sub-item takes the mystery branch.
                    if (mystery) {
                        mysterySub.clear();
                        for (int i = 0; i < subItemCount; i++) {
                            mysterySub.add(i);
                        }
                    }

                    // The teaser is the first free index (subItemCount - 2), and it keeps the
                    // default play flags (false) instead of requiring a video.
                    int teaserIndex = commonFreeSub.size() > 0 ? ((int) commonFreeSub.get(0)) : -1;
                    int freeCount = 0;
                    // The indexes refer to the current list order, so calling shuffleSubItems
                    // first changes which sub-items become free or mystery.
                    for (int i = 0; i < subItems.size(); i++) {
                        CatalogItem sub = (CatalogItem) subItems.get(i);
                        if (commonFreeSub.contains(i)) {
                            sub.badge = "free";
                            sub.hidePrice = false;
                            sub.playVideo = true;
                            sub.playSkippableVideo = true;
                            if (teaserIndex == i) {
                                sub.playVideo = DEFAULT_PLAY_VIDEO;
                                sub.playSkippableVideo = DEFAULT_PLAY_SKIPPABLE_VIDEO;
                            }
                            sub.showPromotion = true;
                            sub.mystery = false;
                            sub.dataTag = "SUB_FREE";
                            freeCount++;
                            if (mysterySub.contains(i)) {
                                sub.mystery = true;
                                sub.dataTag = "SUB_MYSTERY_FREE";
                            }
                            // The clone is taken after the flags are set, so the bonus keeps the
                            // free tag and mystery state but has no promotion and no badge.
                            CatalogItem bonus = sub.clone();
                            bonus.showPromotion = false;
                            bonus.badge = "";
                            bonusItems.add(bonus);
                        } else {
                            if (mysterySub.contains(i)) {
                                sub.badge = "";
                                sub.hidePrice = true;
                                sub.playVideo = DEFAULT_PLAY_VIDEO;
                                sub.playSkippableVideo = DEFAULT_PLAY_SKIPPABLE_VIDEO;
                                sub.mystery = true;
                                sub.dataTag = "";
                            } else {
                                sub.badge = "";
                                sub.hidePrice = true;
                                sub.playVideo = DEFAULT_PLAY_VIDEO;
                                sub.playSkippableVideo = DEFAULT_PLAY_SKIPPABLE_VIDEO;
                                sub.showPromotion = DEFAULT_SHOW_PROMOTION;
                                sub.mystery = DEFAULT_MYSTERY;
                                sub.dataTag = "";
                            }
                        }
                    }
                    //Calculate bundle price
                    if (getPrice() > 600 && freeCount > 0) {
                        setPrice((subItemCount - freeCount) * 140);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // Set even when the work above was skipped because SettingManager was not initialized, so
        // no later call assigns sub-items.
        subItemsAssigned = true;
        return bonusItems;
    }

    /**
     * Never returns null, so callers can compare or measure the name directly.
     */
    public String getName() {
        if (name == null) {
            return "";
        }
        return name;
    }

    /**
     * A null argument is ignored and keeps the current name.
     */
    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    public boolean isNameVisible() {
        return nameVisible;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Used by refreshSubscriptionStatus on sub-items and checked by convertFreeToOwned and
     * shouldShowUsagePrompt.
     */
    public void markPendingOwnership() {
        pendingOwnership = true;
    }

    public boolean isPendingOwnership() {
        return pendingOwnership;
    }

    /**
     * Stores the pair as "a,b", the format isDependencyUnmet splits on; if either argument is
     * empty, the previous value is kept.
     */
    public void addDependantUuids(String puzzleUuid1, String puzzleUuid2) {
        if (puzzleUuid1.length() > 0 && puzzleUuid2.length() > 0) {
            dependantUuids = puzzleUuid1 + "," + puzzleUuid2;
        }
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public boolean isPriceVisible() {
        return !hidePrice;
    }

    /**
     * Stored inverted, so isPriceVisible and the "hidePrice" JSON key both follow from this one
     * field.
     */
    public void setPriceVisible(boolean visible) {
        //Hide Price
        hidePrice = !visible;
    }

    /**
     * Returns null for groups. With limitHistory set, the database is asked again on every call,
     * and progress is dropped unless hasStarted(30) is true. While the database is not
     * initialized, the last cached value is returned.
     */
    public PuzzleProgress getEntitlement(boolean reload) {
        PuzzleProgress result = null;
        if (getSubItemCount() == 0) {
            if ((cachedEntitlement == null || reload || limitHistory) && PuzzleListDatabase.isInitialized()) {
                cachedEntitlement = PuzzleListDatabase.peekInstance().getRemoteProgress(getUuid());
                if (cachedEntitlement != null && limitHistory && !cachedEntitlement.hasStarted(30)) {
                    cachedEntitlement = null;
                }
            }
            result = cachedEntitlement;
        }
        return result;
    }

    public void setServerTimestamp(long timestamp) {
        this.serverTimestamp = timestamp;
    }

    /**
     * Returns null for leaf entries; for groups the database result is cached until reload is
     * true.
     */
    public List getAssets(boolean reload) {
        if (getSubItemCount() > 0) {
            if ((cachedAssets == null || reload) && PuzzleListDatabase.isInitialized()) {
                cachedAssets = PuzzleListDatabase.peekInstance().getRemotePuzzleIds(getUuid());
            }
            return cachedAssets;
        }
        return null;
    }

    /**
     * Shuffles the list in place with a generator seeded from System.nanoTime, so the order
     * differs between calls.
     */
    public void shuffleSubItems() {
        if (subItems != null && subItems.size() > 0) {
            Random random = new Random(System.nanoTime());
            Collections.shuffle(subItems, random);
        }
    }

    public String getRecommendedCut() {
        return recommendedCut;
    }

    public void setRecommendedCut(String dataTag) {
        this.recommendedCut = dataTag;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public void setThumbnail(String thumbnailUrl) {
        if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
            thumbnail = thumbnailUrl;
        }
    }

    /**
     * Combines uuid, game cut and rotation into one string and returns its 32-bit String hash
     * widened to long. For example, uuid "a" with no cut and no rotation hashes "aNAfalse".
     */
    public long computeHash() {
        String uuid = getUuid() != null ? getUuid() : "NOT CORRECT";
        String cut = getGameCut() != null ? getGameCut() : "NA";
        String rotation = String.valueOf(isRotated());
        return (uuid + cut + rotation).hashCode();
    }

    /**
     * If the item is no longer video-gated, its price is hidden.
     */
    public void setUnlocked(boolean unlocked) {
        // pendingOwnership takes the argument, and convertFreeToOwned then converts the entry when
        // it is owned. For example, with unlocked true and playVideo true, the conversion sets
        // playVideo false and this hides the price; with unlocked false and playVideo true, the
        // price stays as it was.
        badge = "";
        pendingOwnership = unlocked;
        if (!convertFreeToOwned()) {
            setPriceVisible(false);
        }
    }

    public int getSubItemCount() {
        return subItems != null ? subItems.size() : 0;
    }

    public void setPlayFlags(boolean playVideo, boolean playSkippableVideo) {
        this.playVideo = playVideo;
        this.playSkippableVideo = playSkippableVideo;
    }

    public List<CatalogItem> getSubItems() {
        return subItems;
    }

    /**
     * Uses the full form; returns an empty string when toJson fails.
     */
    public String toJsonString() {
        String result = "";
        JSONObject json = toJson(false);
        if (json != null) {
            result = json.toString();
        }
        return result;
    }

    /**
     * Returns "NA" for a null or empty tag; isSubscriptionItem reads the raw field instead.
     */
    public String getDataTag() {
        if (dataTag != null && dataTag.length() != 0) {
            return dataTag;
        }
        return "NA";
    }

    /**
     * Rewrites the thumbnail only when the image (not the thumbnail) contains the host prefix or
     * "ROOT/" and the base URL contains "http"; otherwise the stored thumbnail is returned
     * unchanged. Example: "ROOT/thumbnails/abc.jpg" loses "thumbnails/" and becomes the base URL
     * plus "thumbnails/abc.jpg".
     */
    public String getServerThumbnailUrl() {
        String result = thumbnail;
        if (result != null && result.length() > 0 && (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1 || image.indexOf("ROOT/") > -1)) {
            if (RemoteHttpMethods.getImageBaseUrl() != null && RemoteHttpMethods.getImageBaseUrl().indexOf("http") > -1) {
                if (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) {
                    result = thumbnail.replace("http://IMAGE_HOST_BASE_URL/", RemoteHttpMethods.getImageBaseUrl());
                } else {
                    result = thumbnail.replace("thumbnailsLarge/", "").replace("thumbnailsXLarge/", "").replace("thumbnails/", "")
                            .replace("ROOT/", RemoteHttpMethods.getImageBaseUrl() + "thumbnails/");
                }
            }
        }
        return result;
    }

    public String getUuid() {
        if (uuid == null) {
            return "";
        }
        return uuid;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * True only when exactly two non-empty uuids are stored, this entry has no progress of its
     * own, and at least one of the two has none. For example, with "a,b" where "a" was played but
     * "b" was not, the dependency counts as unmet.
     */
    public boolean isDependencyUnmet() {
        if (dependantUuids != null && dependantUuids.length() > 0) {
            String[] uuids = dependantUuids.split(",");
            if (uuids != null && uuids.length == 2 && PuzzleListDatabase.isInitialized() && uuids[0].length() > 0 && uuids[1].length() > 0
                    && PuzzleListDatabase.peekInstance().getRemoteProgress(getUuid()) == null) {
                boolean dependentUnplayed = PuzzleListDatabase.peekInstance().getRemoteProgress(uuids[0]) == null || PuzzleListDatabase.peekInstance().getRemoteProgress(uuids[1]) == null;
                return dependentUnplayed;
            }
        }
        return false;
    }

    /**
     * Uses the cached entitlement, so groups and unplayed leaves always return false.
     */
    public boolean hasFlag(int flag) {
        PuzzleProgress progress = getEntitlement(false);
        if (progress != null) {
            return progress.hasCompleted(flag);
        }
        return false;
    }

    /**
     * Duplicates are detected through equals, meaning the uuid ignoring case, so an entry whose
     * uuid is already present is skipped.
     */
    public void addSubItems(List puzzleCollections) {
        if (puzzleCollections != null) {
            for (int i = 0; i < puzzleCollections.size(); i++) {
                CatalogItem item = ((CatalogItem) puzzleCollections.get(i));
                if (!subItems.contains(item)) {
                    subItems.add(item);
                }
            }
        }
    }

    public boolean isDeletable() {
        return deletable;
    }

    /**
     * Caches the database's isDownloaded result; pass reload to read it again.
     */
    public boolean isPurchased(boolean reload) {
        if (cachedTrialStatus == -1 || reload) {
            if (PuzzleListDatabase.isInitialized()) {
                if (PuzzleListDatabase.peekInstance().isDownloaded(getUuid())) {
                    cachedTrialStatus = 1;
                } else {
                    cachedTrialStatus = 0;
                }
            }
        }
        return cachedTrialStatus == 1;
    }

    /**
     * Caches the database's isFavourite result; pass reload to read it again.
     */
    public boolean isCollected(boolean reload) {
        if (cachedCollectedStatus == -1 || reload) {
            if (PuzzleListDatabase.isInitialized()) {
                if (PuzzleListDatabase.peekInstance().isFavourite(getUuid())) {
                    cachedCollectedStatus = 1;
                } else {
                    cachedCollectedStatus = 0;
                }
            }
        }
        return cachedCollectedStatus == 1;
    }

    /**
     * Always reloads the local path, which also refreshes cachedLocalPath for later calls.
     */
    public Boolean hasLocalImage(Context context) {
        return getLocalPath(context, true).length() > 0;
    }

    public boolean isRotated() {
        return rotated;
    }

    /**
     * True only for the four subscription tags, ignoring case; "NA", empty and any other tag give
     * false.
     */
    public boolean isSubscriptionItem() {
        boolean result = (dataTag != null)
                && (dataTag.length() > 0)
                && (!dataTag.equalsIgnoreCase(""))
                && !dataTag.equalsIgnoreCase("NA")
                && (dataTag.equalsIgnoreCase("SUB_FREE")
                || dataTag.equalsIgnoreCase("SUB_OWN")
                || dataTag.equalsIgnoreCase("SUB_MYSTERY_FREE")
                || dataTag.equalsIgnoreCase("SUB_MYSTERY_OWN"));
        return result;
    }

    /**
     * Clears the mystery only for an entry with an entitlement, and clears the path caches so the
     * next lookups recompute. Returns the mystery state afterwards, so false means the entry is
     * now unlocked or never was a mystery.
     */
    public boolean unlockMystery() {
        if (mystery && getEntitlement(false) != null) {
            badge = "";
            mystery = false;
            clearCachedPaths();
        }
        return mystery;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isShowPromotion() {
        return showPromotion;
    }

    /**
     * Calls convertFreeToOwned first, which can change this entry's flags. A prompt applies only
     * to a leaf that still needs a video, is not pending ownership and is not ad-free, and it is
     * shown once the cached usage counter reaches AdManager.getMinSessionsForAds().
     */
    public boolean shouldShowUsagePrompt() {
        if (convertFreeToOwned() && PuzzleListDatabase.isInitialized() && SettingManager.isInitialized() && getSubItemCount() == 0
                && !this.pendingOwnership && !PuzzleListDatabase.peekInstance().isAdFree()) {
            if (cachedUsageCounter == -1) {
                cachedUsageCounter = SettingManager.getInstance(null).getInt("appUsageCounter", DEFAULT_USAGE_COUNTER);
            }
            return cachedUsageCounter >= AdManager.getMinSessionsForAds();
        }
        return false;
    }

    /**
     * When the database reports a purchase, every sub-item is marked pending ownership. This
     * happens only when the status is actually fetched, not when a cached 1 is returned.
     */
    public boolean refreshSubscriptionStatus(boolean reload) {
        if (cachedFreeStatus == -1 || reload) {
            if (PuzzleListDatabase.isInitialized()) {
                if (PuzzleListDatabase.peekInstance().isPurchasedPuzzle(getUuid())) {
                    cachedFreeStatus = 1;
                    if (subItems != null && subItems.size() > 0) {
                        for (int i = 0; i < subItems.size(); i++) {
                            CatalogItem item = (CatalogItem) subItems.get(i);
                            item.markPendingOwnership();
                        }
                    }
                } else {
                    cachedFreeStatus = 0;
                }
            }
        }
        return cachedFreeStatus == 1;
    }

    /**
     * Matches on uuid ignoring case, which is also what contains in addSubItems relies on.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof CatalogItem) {
            result = ((CatalogItem) object).getUuid().equalsIgnoreCase(getUuid());
        }
        return result;
    }

    public boolean isLongAnimation() {
        return getAnimateThumbnail() > ANIMATE_THUMBNAIL_MIN;
    }

    /**
     * For groups only: once unlocked, it returns true without asking the database. After a failed
     * attempt it tries again only on reload, and the first call always tries. While the database
     * is not initialized, the state is left unchanged and the result is false.
     */
    public boolean ensureSubItemsLoaded(boolean reload) {
        boolean result = false;
        if (getSubItemCount() > 0) {
            if (unlockState == MYSTERY_UNLOCKED) {
                result = true;
            } else if (reload || unlockState != MYSTERY_MODES) {
                if (PuzzleListDatabase.isInitialized()) {
                    result = PuzzleListDatabase.peekInstance().tryUnlockPuzzles(getUuid(), subItems);
                    if (result) {
                        unlockState = MYSTERY_UNLOCKED;
                    } else {
                        unlockState = MYSTERY_MODES;
                    }
                }
            }
        }
        return result;
    }

    public int getAnimateThumbnail() {
        return animateThumbnail;
    }

    /**
     * Caches the database's isPurchasedFolder result; pass reload to read it again.
     */
    public boolean isGroupActive(boolean reload) {
        if (cachedGroupStatus == -1 || reload) {
            if (PuzzleListDatabase.isInitialized()) {
                cachedGroupStatus = PuzzleListDatabase.peekInstance().isPurchasedFolder(getUuid()) ? 1 : 0;
            }
        }
        return cachedGroupStatus == 1;
    }

    /**
     * The path getters treat an empty cache as missing, so emptying these fields forces each one
     * to be resolved again on its next call.
     */
    public void clearCachedPaths() {
        cachedLocalPath = "";
        cachedAssetThumbnail = "";
        cachedImagePath = "";
        cachedDisplayPath = "";
    }

    /**
     * convertFreeToOwned runs first, so an entry that is pending ownership is converted and
     * reported as not skippable.
     */
    public boolean isSkippable() {
        boolean result = false;
        if (convertFreeToOwned() && playSkippableVideo) {
            result = true;
        }
        return result;
    }

    /**
     * Clears ownership, the status caches, the entitlement and assets, and the unlock state, and
     * does the same for every sub-item. cachedGroupStatus, the path caches and the usage counter
     * keep their values.
     */
    public void resetState() {
        pendingOwnership = false;
        cachedFreeStatus = -1;
        cachedCollectedStatus = -1;
        cachedTrialStatus = -1;
        cachedEntitlement = null;
        cachedAssets = null;
        unlockState = 0;
        if (subItems != null && subItems.size() > 0) {
            for (int i = 0; i < subItems.size(); i++) {
                ((CatalogItem) subItems.get(i)).resetState();
            }
        }
    }

    /**
     * The condition reduces to (playVideo or showPromotion) and pendingOwnership. On conversion,
     * the free tags become their owned counterparts and playVideo becomes false, so a true result
     * means the entry still requires a video.
     */
    public boolean convertFreeToOwned() {
        if ((playVideo || (!playVideo && showPromotion)) && pendingOwnership) {
            badge = "";
            hidePrice = true;
            playVideo = DEFAULT_PLAY_VIDEO;
            showPromotion = DEFAULT_SHOW_PROMOTION;
            if (dataTag.equalsIgnoreCase("SUB_FREE")) {
                dataTag = "SUB_OWN";
            } else if (dataTag.equalsIgnoreCase("SUB_MYSTERY_FREE")) {
                dataTag = "SUB_MYSTERY_OWN";
            }
        }
        return playVideo;
    }

    /**
     * Makes a deep copy through the full JSON form, including sub-items. Fields that are not in
     * the JSON, such as marked, available, rank, pendingOwnership and every cache, start fresh in
     * the copy. If an exception is thrown, this instance is returned.
     */
    @Override
    public CatalogItem clone() {
        CatalogItem item = this;
        try {
            item = CatalogItem.fromJson(this.toJson(false));
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return item;
    }

    /**
     * Compares only the listed display fields, with strings ignoring case, and compares sub-items
     * by count alone, not by content.
     */
    public boolean isSameContent(CatalogItem item) {
        boolean result = false;
        result = (uuid.equalsIgnoreCase(item.uuid)
                && name.equalsIgnoreCase(item.name)
                && index == item.index
                && nameVisible == item.nameVisible
                && visible == item.visible
                && animateThumbnail == item.animateThumbnail
                && thumbnail.equalsIgnoreCase(item.thumbnail)
                && image.equalsIgnoreCase(item.image)
                && assetImage.equalsIgnoreCase(item.assetImage)
                && badge.equalsIgnoreCase(item.badge)
                && price == item.price
                && getSubItemCount() == item.getSubItemCount());
        return result;
    }

    public String getArtist() {
        return artist;
    }

    public String getAssetImage() {
        return assetImage;
    }

    public String getBadge() {
        if (badge == null) {
            return "";
        }
        return badge;
    }

    /**
     * Prefers the local path and otherwise the resolved image URL; the result is cached until
     * reload or until the cache is empty.
     */
    public String getImagePath(Context context, boolean reload) {
        if (cachedImagePath == null || cachedImagePath.length() == 0 || reload) {
            cachedImagePath = "";
            if (getLocalPath(context, reload).length() > 0) {
                cachedImagePath = getLocalPath(context, false);
            } else if (getImageUrl().length() > 0) {
                cachedImagePath = getImageUrl();
            }
        }
        return cachedImagePath;
    }

    public String getLocalPath(Context context, boolean reload) {
        if (cachedLocalPath == null || cachedLocalPath.length() == 0 || reload) {
            cachedLocalPath = "";
            if (getAssetImage().length() > 0 && AppUtils.assetExists(context, getAssetImage())) {
                cachedLocalPath = getAssetImage().replace("assets/", "file:///android_asset/");
            } else {
                if (getUuid().length() > 0) {
                    String localPath = AppUtils.getPuzzleImagesDir(context) + "/" + getUuid() + ".jpg";
                    if (new File(localPath).exists()) {
                        cachedLocalPath = localPath;
                    }
                }
            }
        }
        return cachedLocalPath;
    }

    /**
     * Tries, in order, the bundled asset thumbnail (only when the thumbnail argument is false),
     * the local path, the server thumbnail URL and the image path. One cache serves both values of
     * the thumbnail argument, so a cached result is returned whatever a later call passes unless
     * reload is true.
     */
    public String getDisplayPath(Context context, boolean reload, boolean thumbnail) {
        if (cachedDisplayPath == null || cachedDisplayPath.length() == 0 || reload) {
            cachedDisplayPath = "";
            if (resolveAssetThumbnail(context, reload).length() > 0 && !thumbnail) {
                cachedDisplayPath = resolveAssetThumbnail(context, false);
            } else if (getLocalPath(context, reload).length() > 0) {
                cachedDisplayPath = getLocalPath(context, false);
            } else if (getServerThumbnailUrl().length() > 0) {
                cachedDisplayPath = getServerThumbnailUrl();
            } else if (getImageUrl().length() > 0) {
                cachedDisplayPath = getImagePath(context, reload);
            }
        }
        return cachedDisplayPath;
    }

    /**
     * A null or empty argument is ignored. When a different list is given, the old list is cleared
     * before it is replaced, so any other holder of that list sees it empty.
     */
    public void setSubItems(List puzzleCollections) {
        if (puzzleCollections != null && puzzleCollections.size() > 0) {
            if (subItems != puzzleCollections) {
                subItems.clear();
            }
            subItems = puzzleCollections;
        }
    }

    /**
     * Stores "" in place of null, so later reads of the field also see a non-null value.
     */
    public String getCallToAction() {
        if (callToAction == null) {
            callToAction = "";
        }
        return callToAction;
    }

    public void setAnimateThumbnail(int i) {
        animateThumbnail = i;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setBadge(String label) {
        badge = label;
    }


    public String getDescription() {
        return description;
    }



    public void setMarked(boolean marked) {
        this.marked = marked;
    }


    public boolean isAvailable() {
        return available;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getGameCut() {
        return gameCut;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Null or empty values are ignored and keep the current image.
     */
    public void setImage(String image) {
        if (image != null && image.length() > 0) {
            this.image = image;
        }
    }

    public int getGenAi() {
        return genAi;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The host prefix is replaced by the base URL directly; a "ROOT/" path has its size folders
     * removed and is placed under the base URL plus "images/". Example: "ROOT/abc.jpg" becomes the
     * base URL plus "images/abc.jpg".
     */
    public String getImageUrl() {
        String result = image;
        //Test for supported Url
        if (result != null && result.length() > 0 && (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1 || image.indexOf("ROOT/") > -1)) {
            if (RemoteHttpMethods.getImageBaseUrl() != null && RemoteHttpMethods.getImageBaseUrl().indexOf("http") > -1) {
                if (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) {
                    result = image.replace("http://IMAGE_HOST_BASE_URL/", RemoteHttpMethods.getImageBaseUrl());
                } else {
                    //Map ROOT/ paths onto the image base URL
                    result = image.replace("imagesLarge/", "").replace("imagesXLarge/", "").replace("imagesXXLarge", "").replace("images/", "")
                            .replace("ROOT/", RemoteHttpMethods.getImageBaseUrl() + "images/");
                }
            }
        }
        return result;
    }

    /**
     * Makes getEntitlement query the database on every call and drop progress for which
     * hasStarted(30) is false.
     */
    public void setLimitHistory(boolean limitHistory) {
        this.limitHistory = limitHistory;
    }

    public int getIndex() {
        return index;
    }

    public void setMystery(boolean mystery) {
        this.mystery = mystery;
    }
}
