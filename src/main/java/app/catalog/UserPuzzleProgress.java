/*
 * Keeps one user's puzzle progress: coin and star balances, the ad-free flag, play counters, and
 * completed puzzles and packs. This data is stored as JSON in a per-user file encrypted with the
 * user key, and is mirrored to a remote account. The constructor loads the file, rebuilds missing
 * totals and the install date, trims the recent ad counters, and logs start events. Balance
 * mutators change memory, queue a sequenced transaction when an account is ready, save, and then
 * sync. A good sync reply replaces the local balances and empties the queue. Ad counters live in
 * SettingManager settings, not fields, and feed the derived ratios used in debug strings, sync
 * extras and analytics bundles.
 */
package app.catalog;

import android.content.Context;
import android.os.Bundle;

import ads.PersonalizedAdsConsentManager;
import app.config.AppUtils;
import app.config.SettingManager;
import network.RemoteHttpMethods;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no lock, and its fields are written both by the public mutators and by the success
 * callback of the remote sync.
 */
public class UserPuzzleProgress {
    private Context context;
    private String userKey;
    /**
     * Built in the constructor as the user data directory plus userKey and ".data". The same
     * userKey is the key for encrypting on save and for decrypting on load.
     */
    private String dataFilePath;

    private boolean adfree = false;
    /**
     * The 3000 starting balance applies only when no saved file exists or it lacks
     * availableCoinCount. reset() sets the balance to 0, not back to 3000.
     */
    private int coinCount = 3000;
    private int starCount = 0;
    /**
     * Time of the last accepted achievement. addCoinsForAchievement only accepts strictly later
     * times, so this value only moves forward.
     */
    private long lastAchievement = 0;
    private int totalPlayCount = 0;
    private int ownPuzzles = 0;
    private int purchaseCount = 0;
    private int downloadCount = 0;
    private int favCount = 0;
    /**
     * ttlCoinPu grows only through addPurchasedCoins, not through addCoins, so it counts bought
     * coins apart from earned ones.
     */
    private int ttlCoinPu = 0;
    private int ttlStarPu = 0;
    private int totalPieceCount = 0;
    /**
     * Accumulated play duration. It is saved under totalSecondsPlayed and synced as playTime in
     * the extras block.
     */
    private long totalPlayTime = 0;
    private long lastPlayDate = 0;
    /**
     * Incremented before each queued transaction, so seqIds start at 1 and rise strictly for a
     * given trSourceId. It is persisted so numbering continues across restarts, and reset()
     * restarts it at 0 together with a fresh source id.
     */
    private long trSeqId = 0;
    /**
     * A random id per fresh install or reset. loadProgress replaces it with the saved value when
     * one exists.
     */
    private String trSourceId = UUID.randomUUID().toString();
    /**
     * Pending balance changes, each an object holding one key with its delta or value plus a
     * seqId. The whole array goes out on every sync and is replaced with an empty one after a
     * well-formed reply.
     */
    private JSONArray transactions = new JSONArray();
    private CompletedPuzzles completedPuzzles;
    private JSONArray completedPackUUIDs = new JSONArray();
    /**
     * Only kept in memory and never saved. Every ad callback below sets it, and nothing in this
     * class clears it.
     */
    private boolean hasAd = false;
    /**
     * Supplies account readiness and the user id, used by sync, data removal, queueTransaction and
     * buildAnalyticsBundle. It is dereferenced without a null check.
     */
    private PuzzleListDatabase session;
    public boolean isAdShown() { return hasAd; }

    /**
     * A counter logs an event only when it equals one of these values exactly. For example,
     * totalPlayCount reaching 10 logs USR_PROG_GAME_10, while 11 logs nothing.
     */
    private static final int[] EVENT_MILESTONES = {
            1, 5, 10, 15, 20, 30, 50, 100, 200, 500
    };

    /**
     * The order matters. Loading comes first so initDefaults sees the saved completed puzzles.
     * initDefaults runs before logging so the start event's bundle already has an install date and
     * days count.
     */
    public UserPuzzleProgress(Context context, String userKey, PuzzleListDatabase session) {
        this.userKey = userKey;
        this.context = context;
        this.dataFilePath = AppUtils.getPuzzleUserDataDir(context) + "/" + userKey + ".data";
        this.session = session;

        // This empty container stays in place when the file is missing or unreadable. loadProgress
        // replaces it only after a successful parse.
        completedPuzzles = new CompletedPuzzles();

        loadProgress();
        initDefaults();
        clearRecentCounters();
        logEvent("USR_PROG_START");
        logEventMilestones();
    }

    public long getLastAchievementTime() {
        return this.lastAchievement;
    }

    public int getCoinCount() {
        return coinCount;
    }

    public int getStarCount() {
        return starCount;
    }

    /**
     * Reports 0 rather than throwing if the container is absent.
     */
    public int getCompletedCount() {
        return (completedPuzzles != null ? completedPuzzles.getCount() : 0);
    }

    public boolean isAdFree() {
        return adfree;
    }

    public PuzzleInfo getPuzzle(String uuid) {
        return (completedPuzzles != null ? completedPuzzles.getPuzzle(uuid) : null);
    }

    /**
     * Raw list types pass straight through to CompletedPuzzles.filter. The method returns null,
     * not the source list, when the container is absent.
     */
    public List filterPuzzles(List source ) {
        return (completedPuzzles != null ? completedPuzzles.filter(source) : null);
    }

    /**
     * Coins, stars, games played and days since install. With a fresh default profile and today's
     * install date this reads "3000, 0, gp0, d0". The days value is -1 when no install date is
     * stored.
     */
    public String toShortDebugString() {
        String s = "" + coinCount;
        s += ", " + starCount;
        s += ", gp" + totalPlayCount;
        s += ", d" + daysSinceFirstInstall();
        return s;
    }

    /**
     * Ad counters are read from SettingManager at call time, not from fields. tv and rv are -1
     * until a game has been played. Calling this can also write the recentNominalValue setting as
     * a side effect of recentNominalValue().
     */
    public String toDebugString() {
        int numberOfVideos = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
        int totalNumberOfBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
        int totalBannerImpressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
        int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
        int totalBannerOpens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
        int totalNativeOpens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
        int numberOfInterstitial = SettingManager.getInstance(context).getInt("totalNumberOfInterstitials", 0);
        int consent = PersonalizedAdsConsentManager.getOrCreate(context).getAdsState(context);
        long lastRevenue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);

        String s = "" + adfree;
        s += ", " + coinCount;
        s += ", " + starCount;
        s += ", gp" + totalPlayCount;
        s += ", op" + ownPuzzles;
        s += ", pp" + purchaseCount;
        s += ", dp" + downloadCount;
        s += ", fp" + favCount;
        s += ", cp" + ttlCoinPu;
        s += ", tp" + totalPieceCount;
        s += ", tt" + totalPlayTime;
        s += ", at" + lastAchievement;
        s += ", d" + daysSinceFirstInstall();
        s += ", tv" + totalNominalValue();
        s += ", rv" + recentNominalValue();
        s += ", co" + consent;
        s += ", vi" + numberOfVideos;
        s += ", bi" + totalNumberOfBanners;
        s += ", bim" + totalBannerImpressions;
        s += ", bo" + totalBannerOpens;
        s += ", nim" + totalNativeImpressions;
        s += ", no" + totalNativeOpens;
        s += ", bctr" + getBannerCtr();
        s += ", nctr" + getNativeCtr();
        s += ", ii" + numberOfInterstitial;
        s += ", cv" + lastRevenue;
        return s;
    }

    /**
     * Serializes json(), encrypts it with userKey and overwrites the data file. Any exception is
     * logged by message only and turns into false, and memory is left unchanged either way.
     */
    public boolean save() {
        try {
            JSONObject jo = json();
            if (jo != null) {
                String jsonTxt = jo.toString();
                // The file holds ciphertext keyed by userKey. loadProgress reads it back with
                // AppUtils.decryptConfig and the same key.
                AppUtils.writeTextFile(dataFilePath, AppUtils.encryptString(userKey, jsonTxt));
                return true;
            }
            return false;
        } catch (Exception e) {
            AppUtils.logInfo("UserPuzzleProgress", e.getMessage());
            return false;
        }
    }

    /**
     * Sends the current state to the account and adopts the server's balances on reply. Every path
     * that does not complete a merge reports false to the callback, which may be null. The
     * mutators call this with a null callback right after save().
     */
    public void syncProgressRemote(final ResultCallback callback) {
        try {
            // Without a ready account nothing is sent and the callback gets false. Queued
            // transactions then stay in place for a later sync.
            if(session.isAccountReady()){
                int numberOfVideos = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
                int totalNumberOfBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
                int totalBannerImpressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
                int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
                int totalBannerOpens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
                int totalNativeOpens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
                int numberOfInterstitial = SettingManager.getInstance(context).getInt("totalNumberOfInterstitials", 0);
                int consent = PersonalizedAdsConsentManager.getOrCreate(context).getAdsState(context);
                long lastRevenue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);

                // The remote payload uses its own key names (adFree, coinCount), which differ from
                // the local file keys in json(). Renaming one set does not affect the other.
                JSONObject jo = new JSONObject();
                jo.put("adFree", adfree);
                jo.put("coinCount", coinCount);
                jo.put("starCount", starCount);
                jo.put("lastAchievement", lastAchievement);
                jo.put("trSourceId", trSourceId);
                // All transactions queued since the last successful reply are sent here, alongside
                // the absolute balances.
                jo.put("transactions", transactions);
                jo.put("completedPuzzles", completedPuzzles.toSyncJson());
                jo.put("lastServerTime", completedPuzzles.getLastServerTime());

                // Statistics only. The reply handler reads none of these keys back.
                JSONObject jeo = new JSONObject();
                jeo.put("ttlPlyCnt", totalPlayCount);
                jeo.put("ownPuzzles", ownPuzzles);
                jeo.put("purchaseCnt", purchaseCount);
                jeo.put("downloadCnt", downloadCount);
                jeo.put("favCnt", favCount);
                jeo.put("ttlCoinPu", ttlCoinPu);
                jeo.put("ttlStarPu", ttlStarPu);
                jeo.put("playTime", totalPlayTime);
                jeo.put("pieceCount", totalPieceCount);
                jeo.put("lastPlDate", lastPlayDate);
                jeo.put("age", daysSinceFirstInstall());
                jeo.put("TNVal", totalNominalValue());
                jeo.put("RNVal", recentNominalValue());
                jeo.put("consent", consent);
                jeo.put("video", numberOfVideos);
                jeo.put("banner", totalNumberOfBanners);
                jeo.put("bannerImps", totalBannerImpressions);
                jeo.put("nativeImps", totalNativeImpressions);
                jeo.put("bannerOpn", totalBannerOpens);
                jeo.put("nativeOpn", totalNativeOpens);
                jeo.put("bannerCTR", getBannerCtr());
                jeo.put("nativeCTR", getNativeCtr());
                jeo.put("inters", numberOfInterstitial);
                jeo.put("crValue", lastRevenue);
                jo.put("extras", jeo);

                // The result arrives asynchronously through the ObjectCallback, so callers get no
                // result on return from this method.
                RemoteHttpMethods.syncUserProgressData(session.getAccountManager().getUserId(), jo.toString(), new RemoteHttpMethods.ObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject jo) {
                        try {
                            // The reply must contain adFree, coinCount and starCount, or nothing
                            // local changes and the callback gets false. The values overwrite the
                            // local ones rather than adding to them: local 3050 coins with a reply
                            // coinCount of 3000 leaves 3000.
                            if (jo != null && jo.has("adFree") && jo.has("coinCount") && jo.has("starCount")) {
                                adfree = jo.optBoolean("adFree", adfree);
                                coinCount = jo.optInt("coinCount", coinCount);
                                starCount = jo.optInt("starCount", starCount);
                                lastAchievement = jo.optLong("lastAchievement", lastAchievement);
                                // The queue is emptied only after the server balances have been
                                // adopted, and the empty queue is persisted by the save() below.
                                transactions = new JSONArray();
                                // The whole reply object is handed over, so the completed-puzzle
                                // data and the server time are read from the same response.
                                completedPuzzles.mergeFromJson(jo);

                                // save()'s result is not checked, so the callback reports true
                                // once merging succeeded even if the file write failed.
                                save();
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                            AppUtils.logInfo("UserPuzzleProgress", e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                });
            }
            else {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(false);
            }
            AppUtils.logInfo("UserPuzzleProgress", e.getMessage());
        }
    }

    /**
     * Asks the server to delete the account's data and reports true only for a reply with success
     * set to true. Local state and the data file are not touched here, since reset() handles that
     * separately.
     */
    public void removeAllUserData(final ResultCallback callback) {
        try {
            if(session.isAccountReady()){
                RemoteHttpMethods.removeAllUserData(session.getAccountManager().getUserId(), new RemoteHttpMethods.ObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject jo) {
                        if (jo != null && jo.has("success")) {
                            if (jo.optBoolean("success", false)) {
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            }
                            else {
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                            }
                        }
                        else {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                });
            }
            else {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(false);
            }
            AppUtils.logInfo("UserPuzzleProgress", e.getMessage());
        }
    }

    /**
     * Zeroes both balances (not back to the 3000 default) and clears completed puzzles and packs.
     * It also starts a new transaction identity and saves. Play counters, purchase counters and ad
     * settings are kept. Nothing is synced from here.
     */
    public void reset() {
        adfree = false;
        coinCount = 0;
        starCount = 0;
        lastAchievement = 0;
        trSeqId = 0;
        trSourceId = UUID.randomUUID().toString();
        transactions = new JSONArray();
        completedPackUUIDs = new JSONArray();
        completedPuzzles.reset();
        save();
    }

    /**
     * Local file schema. loadProgress reads exactly these keys, so a key renamed here must also be
     * renamed there or the saved value is silently ignored.
     */
    private JSONObject json() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("isAdFreePurchased", adfree);
        out.put("availableCoinCount", coinCount);
        out.put("availableStarCount", starCount);
        out.put("lastAchievementDateTime", lastAchievement);
        out.put("totalGamesPlayed", totalPlayCount);
        out.put("totalPuzzlesMade", ownPuzzles);
        out.put("totalPuzzlesPurchased", purchaseCount);
        out.put("totalPuzzlesDownloaded", downloadCount);
        out.put("totalPuzzlesFavListed", favCount);
        out.put("totalCoinsPurchased", ttlCoinPu);
        out.put("totalStarsPurchased", ttlStarPu);
        out.put("totalPieceCount", totalPieceCount);
        out.put("totalSecondsPlayed", totalPlayTime);
        out.put("lastGamePlayDate", lastPlayDate);
        out.put("transactionSequenceId", trSeqId);
        out.put("transactionSourceId", trSourceId);
        out.put("progressTransactions", transactions);
        out.put("completedPackUUIDs", completedPackUUIDs);
        out.put("completedPuzzles", completedPuzzles.toJson());
        return out;
    }

    /**
     * Each opt call falls back to the field's current value, so a missing key keeps the
     * initializer default. If the JSON does not parse, the exception is caught before any field is
     * assigned and all defaults remain.
     */
    private void loadProgress() {
        try {
            if (AppUtils.assetExists(context, dataFilePath)) {
                String jsonTxt = AppUtils.readAssetText(context, dataFilePath);
                if (jsonTxt != null && jsonTxt.length() > 0) {

                    String txt = AppUtils.decryptConfig(userKey, jsonTxt);
                    if (txt != null && txt.length() > 0) {
                        JSONObject jo = new JSONObject(txt);
                        adfree = jo.optBoolean("isAdFreePurchased", adfree);
                        coinCount = jo.optInt("availableCoinCount", coinCount);
                        starCount = jo.optInt("availableStarCount", starCount);
                        lastAchievement = jo.optLong("lastAchievementDateTime", lastAchievement);
                        totalPlayCount = jo.optInt("totalGamesPlayed", totalPlayCount);
                        ownPuzzles = jo.optInt("totalPuzzlesMade", ownPuzzles);
                        purchaseCount = jo.optInt("totalPuzzlesPurchased", purchaseCount);
                        downloadCount = jo.optInt("totalPuzzlesDownloaded", downloadCount);
                        favCount = jo.optInt("totalPuzzlesFavListed", favCount);
                        ttlCoinPu = jo.optInt("totalCoinsPurchased", ttlCoinPu);
                        ttlStarPu = jo.optInt("totalStarsPurchased", ttlStarPu);
                        totalPieceCount = jo.optInt("totalPieceCount", totalPieceCount);
                        totalPlayTime = jo.optLong("totalSecondsPlayed", totalPlayTime);
                        lastPlayDate = jo.optLong("lastGamePlayDate", lastPlayDate);
                        trSeqId = jo.optLong("transactionSequenceId", trSeqId);
                        trSourceId = jo.optString("transactionSourceId", trSourceId);
                        // optJSONArray gives null when the key is absent or not an array. The
                        // checks below then restore empty arrays, so later put calls never meet
                        // null.
                        transactions = jo.optJSONArray("progressTransactions");
                        completedPackUUIDs = jo.optJSONArray("completedPackUUIDs");
                        // Replaces the empty container built in the constructor with one read from
                        // the same saved object.
                        completedPuzzles = new CompletedPuzzles(jo);
                        if (transactions == null) {
                            transactions = new JSONArray();
                        }
                        if (completedPackUUIDs == null) {
                            completedPackUUIDs = new JSONArray();
                        }

                    } else {
                        // When decryption yields nothing, the unreadable file is deleted. Memory
                        // keeps its defaults, and the next save() writes a fresh file.
                        AppUtils.deleteRecursive(dataFilePath);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logInfo("UserPuzzleProgress", e.getMessage());
        }
    }

    /**
     * Closes the recent window once more than 25 puzzles have been played. For example, 26 resets
     * the recent puzzle, video, banner and interstitial counts to 0, while 25 keeps them. It runs
     * only at construction, so the count can climb past 26 during one session. The cached
     * recentNominalValue setting is left as it is.
     */
    private void clearRecentCounters(){
        try{
            int puzzleCount = SettingManager.getInstance(context).getInt("recentPuzzlesPlayed", 0);
            if(puzzleCount > 25){
                SettingManager.getInstance(context).putSetting("recentPuzzlesPlayed", "0");
                SettingManager.getInstance(context).putSetting("recentNumberOfVideos", "0");
                SettingManager.getInstance(context).putSetting("recentNumberOfBanners", "0");
                SettingManager.getInstance(context).putSetting("recentNumberOfInterstitials", "0");
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Runs only while the firstInstallDate setting is 0 (unset). With no completed puzzles it
     * stamps the current time. Otherwise it derives the date and the totals from the stored
     * puzzles, overwriting the loaded totalPlayCount, totalPieceCount and totalPlayTime.
     */
    private void initDefaults(){
        try{
            long firstInstallDate = SettingManager.getInstance(context).getLong("firstInstallDate", 0);
            if(firstInstallDate == 0) {
                if (this.completedPuzzles != null) {
                    if (this.getCompletedCount() <= 0) {
                        SettingManager.getInstance(context).putSetting("firstInstallDate", String.valueOf(new Date().getTime()));
                    } else {
                        // Rebuild the totals and the install date from the completed puzzles
                        List puzzleList = this.getAllPuzzles();
                        if (puzzleList != null) {
                            long minDate = Long.MAX_VALUE;
                            long maxDate = Long.MIN_VALUE;

                            this.totalPieceCount = 0;
                            this.totalPlayTime = 0;
                            // Each stored completed puzzle counts as one game played.
                            this.totalPlayCount = puzzleList.size();

                            // The raw list is read unchecked as PuzzleItem elements, so a
                            // different element type would throw here. That exception is caught
                            // below, leaving the install date unset.
                            Iterator<PuzzleItem> pi = puzzleList.iterator();
                            while (pi.hasNext()) {
                                PuzzleItem pitem = pi.next();
                                this.totalPieceCount += pitem.getPieceCount();
                                this.totalPlayTime += pitem.getPlaySeconds();
                                long pDate = pitem.getCreatedTime();
                                minDate = Math.min(minDate, pDate);
                                maxDate = Math.max(maxDate, pDate);
                            }

                            // The sentinels survive only when the list is empty. In that case no
                            // install date is written, and this rebuild runs again at the next
                            // construction.
                            if(minDate != Long.MAX_VALUE) {
                                SettingManager.getInstance(context).putSetting("firstInstallDate", String.valueOf(minDate));
                            }

                            if(maxDate != Long.MIN_VALUE) {
                                this.lastPlayDate = maxDate;
                            }
                        }
                    }
                } else {
                    SettingManager.getInstance(context).putSetting("firstInstallDate", String.valueOf(new Date().getTime()));
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns the container's own result, or a new empty list when the container is absent.
     */
    public List getPuzzlesSince(long from) {
        ArrayList list = new ArrayList();
        if (this.completedPuzzles != null) {
            return this.completedPuzzles.getPuzzlesSince(from);
        }
        return list;
    }

    public List getAllPuzzles() {
        if (this.completedPuzzles != null) {
            return this.completedPuzzles.getAllPuzzles();
        }
        return null;
    }

    /**
     * Matches ignoring case, so "ABC" finds a stored "abc". A null uuid throws inside the loop
     * once any pack is stored. That is caught and logged, and the method returns false.
     */
    public boolean isPackCompleted(String uuid) {
        try {
            if (completedPackUUIDs != null) {
                for (int i = 0; i < completedPackUUIDs.length(); ++i) {
                    if (uuid.equalsIgnoreCase(completedPackUUIDs.getString(i))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return false;
    }

    /**
     * No duplicate check, so the same id can be stored twice, though isPackCompleted is
     * unaffected. Nothing is saved here, and the pack persists at the next save() from any other
     * method.
     */
    public void addCompletedPack(String uuid) {
        if (completedPackUUIDs != null) {
            completedPackUUIDs.put(uuid);
        }
    }
    /**
     * Records the puzzle in the completed set only. Balances and counters are changed separately
     * by onPuzzleCompleted, and nothing is saved here.
     */
    public void addCompletedPuzzle(String uuid, int coinCount, int starCount, String cut, int pieceCount, boolean rotated, long playSeconds) {
        // Entries with no coins, no play time or an empty id are dropped silently.
        if (completedPuzzles != null && coinCount > 0 && playSeconds > 0 && uuid != null && uuid.length() > 0) {
            completedPuzzles.add(uuid, coinCount, starCount, cut, pieceCount, rotated, playSeconds);
        }
    }

    /**
     * The time must be later than the last achievement. With lastAchievement at 1000, a time of
     * 1000 is rejected and 1001 is accepted. Accepting queues two transactions (coins and time),
     * then saves and syncs before logging.
     */
    public boolean addCoinsForAchievement(int coinCount, String name, long time) {
        if (coinCount > 0 && time > lastAchievement) {
            lastAchievement = time;
            this.coinCount += coinCount;
            queueTransaction("coinCount", Integer.valueOf(coinCount));
            queueTransaction("lastAchievement", Long.valueOf(time));
            save();
            syncProgressRemote(null);
            logCurrencyEvent("earn_virtual_currency", "coin", coinCount);
            logAchievementEvent("unlock_achievement", name, time);
            return true;
        }
        return false;
    }

    /**
     * Ignored entirely unless both coins and duration are positive. In that case not even the play
     * counter or the recent puzzle count moves.
     */
    public void onPuzzleCompleted(int coinCount, int starCount, int pieceCount, long durationMilliseconds) {
        if (coinCount > 0 && durationMilliseconds > 0) {
            this.coinCount += coinCount;
            this.starCount += starCount;
            totalPlayCount++;
            totalPieceCount += pieceCount;

            totalPlayTime += durationMilliseconds;
            lastPlayDate = new Date().getTime();
            // The recent puzzle count feeds recentNominalValue and is cleared by
            // clearRecentCounters after more than 25.
            int puzzleCount = SettingManager.getInstance(context).getInt("recentPuzzlesPlayed", 0);
            SettingManager.getInstance(context).putSetting("recentPuzzlesPlayed", String.valueOf(puzzleCount + 1));

            if (coinCount > 0) {
                queueTransaction("coinCount", Integer.valueOf(coinCount));
            }
            if (starCount > 0) {
                queueTransaction("starCount", Integer.valueOf(starCount));
            }
            save();
            // Saving before syncing means the file already holds the new transactions if the app
            // stops before the reply arrives.
            syncProgressRemote(null);
            if(starCount > 0) {
                logCurrencyEvent("earn_virtual_currency", "star", starCount);
            }
            if(coinCount > 0) {
                logCurrencyEvent("earn_virtual_currency", "coin", coinCount);
            }
            // Runs after totalPlayCount has been incremented, so the first completion counts as 1
            // and logs USR_PROG_GAME_1.
            logGameCountEvents();
        }
    }

    /**
     * These counters, like the three below, change the local file only. They reach the server only
     * inside the extras block of the next sync.
     */
    public void onPuzzleMade() {
        ownPuzzles++;
        save();
    }

    public void onPuzzlePurchased() {
        purchaseCount++;
        save();
    }

    public void onPuzzleDownloaded() {
        downloadCount++;
        save();
    }

    public void onPuzzleFavListed() {
        favCount++;
        save();
    }

    /**
     * Ad counters are stored in SettingManager, not in the progress file, so no save() is needed.
     * Each ad callback ends with the paid-value milestone check.
     */
    public void onBannerOpened() {
        hasAd = true;
        int count = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
        SettingManager.getInstance(context).putSetting("totalBannerOpens", String.valueOf(count + 1));
        logMoneyEventMilestones();
    }

    /**
     * A banner impression raises three settings. totalNumberOfBanners and recentNumberOfBanners
     * are shared with native impressions below.
     */
    public void onBannerImpression() {
        hasAd = true;
        int totalNumberOfBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
        int recentNumberOfBanners = SettingManager.getInstance(context).getInt("recentNumberOfBanners", 0);
        int totalBannerImpressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);

        SettingManager.getInstance(context).putSetting("totalNumberOfBanners", String.valueOf(totalNumberOfBanners + 1));
        SettingManager.getInstance(context).putSetting("recentNumberOfBanners", String.valueOf(recentNumberOfBanners + 1));
        SettingManager.getInstance(context).putSetting("totalBannerImpressions", String.valueOf(totalBannerImpressions + 1));
        logMoneyEventMilestones();
    }

    public void onInterstitialShown() {
        hasAd = true;
        int count = SettingManager.getInstance(context).getInt("totalNumberOfInterstitials", 0);
        int recentCount = SettingManager.getInstance(context).getInt("recentNumberOfInterstitials", 0);

        SettingManager.getInstance(context).putSetting("totalNumberOfInterstitials", String.valueOf(count + 1));
        SettingManager.getInstance(context).putSetting("recentNumberOfInterstitials", String.valueOf(recentCount + 1));

        logMoneyEventMilestones();
    }

    public void onNativeOpened() {
        hasAd = true;
        int count = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
        SettingManager.getInstance(context).putSetting("totalNativeOpens", String.valueOf(count + 1));
        logMoneyEventMilestones();
    }

    /**
     * Native impressions also count toward the banner totals used by the nominal values.
     * totalNumberOfBanners therefore equals banner plus native impressions counted here.
     */
    public void onNativeImpression() {
        hasAd = true;
        int totalNumberOfBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
        int recentNumberOfBanners = SettingManager.getInstance(context).getInt("recentNumberOfBanners", 0);
        int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);

        SettingManager.getInstance(context).putSetting("totalNumberOfBanners", String.valueOf(totalNumberOfBanners + 1));
        SettingManager.getInstance(context).putSetting("recentNumberOfBanners", String.valueOf(recentNumberOfBanners + 1));
        SettingManager.getInstance(context).putSetting("totalNativeImpressions", String.valueOf(totalNativeImpressions + 1));

        logMoneyEventMilestones();
    }

    /**
     * Only sets the flag. No counter changes and no event is logged.
     */
    public void onAdShown() {
        this.hasAd = true;
    }

    /**
     * Videos carry the largest weight in the nominal values, and reaching a video milestone logs a
     * USR_PROG_VIDEO_ event.
     */
    public void onVideoShown() {
        hasAd = true;
        int count = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
        int recentCount = SettingManager.getInstance(context).getInt("recentNumberOfVideos", 0);

        SettingManager.getInstance(context).putSetting("totalNumberOfVideos", String.valueOf(count + 1));
        SettingManager.getInstance(context).putSetting("recentNumberOfVideos", String.valueOf(recentCount + 1));

        logVideoEvents();
    }

    /**
     * Weighted ad count per 100 games: a video counts 1, a banner 1/25 and an interstitial 1/3.
     * For example, 2 videos, 50 banners and 3 interstitials over 10 games give 2+2+1=5, and
     * 5*100/10 = 50.0. The result is -1 before any game has been played.
     */
    private double totalNominalValue() {
        double result = -1;
        try {
            if (this.totalPlayCount > 0) {
                int numberOfVideos = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
                int totalNumberOfBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
                int numberOfInterstitial = SettingManager.getInstance(context).getInt("totalNumberOfInterstitials", 0);
                double availableCoinCount = numberOfVideos + totalNumberOfBanners / 25.0 + numberOfInterstitial / 3.0;
                // Multiplying by 100, truncating to int and dividing by 100 cuts the value to two
                // decimals. For 1 weighted unit over 3 games, 33.333 becomes 3333.3, then 3333,
                // then 33.33.
                result = (int) ((availableCoinCount * 100.0) / totalPlayCount * 100.0) / 100.0;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Same formula as totalNominalValue but over the recent counters. It is computed only when
     * more than 5 recent puzzles exist, and the result is cached in the recentNominalValue
     * setting. With 5 or fewer, it returns the cached value if that is above -1, otherwise the
     * total value. The outer gate still uses totalPlayCount.
     */
    private double recentNominalValue() {
        double result = -1;
        try {
            if (this.totalPlayCount > 0) {
                int puzzleCount = SettingManager.getInstance(context).getInt("recentPuzzlesPlayed", 0);
                if (puzzleCount > 5) {
                    int numberOfVideos = SettingManager.getInstance(context).getInt("recentNumberOfVideos", 0);
                    int numberOfBanners = SettingManager.getInstance(context).getInt("recentNumberOfBanners", 0);
                    int numberOfInterstitial = SettingManager.getInstance(context).getInt("recentNumberOfInterstitials", 0);
                    double availableCoinCount = numberOfVideos + numberOfBanners / 25.0 + numberOfInterstitial / 3.0;
                    result = (int) ((availableCoinCount * 100.0) / puzzleCount * 100.0) / 100.0;
                    SettingManager.getInstance(context).putSetting("recentNominalValue", String.valueOf(result));
                }
                else {
                    double recentVal = SettingManager.getInstance(context).getDouble("recentNominalValue", -1);
                    if(recentVal > -1){
                        result = recentVal;
                    }
                    else {
                        result = totalNominalValue();
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Whole days, truncated. An install 36 hours ago gives 1. The result is -1 while no install
     * date is stored.
     */
    private long daysSinceFirstInstall() {
        long result = -1;
        try {
            long fromDate = SettingManager.getInstance(context).getLong("firstInstallDate", 0);
            if (fromDate > 0){
                long now = new Date().getTime();
                result = TimeUnit.DAYS.convert(now - fromDate, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Native click-through as a percentage with two truncated decimals. It needs more than 5
     * games, more than 10 app uses, more than 5 days and more than 150 native impressions,
     * otherwise 0. For example, 3 opens over 200 impressions give 1.5.
     */
    public double getNativeCtr() {
        if (totalPlayCount > 5) {
            int appUsageCounter = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            long days = daysSinceFirstInstall();
            if (appUsageCounter > 10 && days > 5) {
                int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
                int totalNativeOpens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);

                if (totalNativeImpressions > 150) {
                    return (int) ((totalNativeOpens * 100.0) / totalNativeImpressions * 100.0) / 100.0;
                }
            }
        }
        return 0.0d;
    }

    /**
     * Banner and native combined, with looser gates: more than 2 games, more than 3 uses, more
     * than 1 day and more than 100 combined impressions. For example, 60 plus 60 impressions with
     * 2 plus 1 opens give 300/120 = 2.5.
     */
    public double getBannerNativeCtr() {
        if (totalPlayCount > 2) {
            int appUsageCounter = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            long days = daysSinceFirstInstall();
            if (appUsageCounter > 3 && days > 1) {
                int totalBannerImpressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
                int totalBannerOpens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
                int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
                int totalNativeOpens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
                int impressions = totalBannerImpressions + totalNativeImpressions;
                int opens = totalBannerOpens + totalNativeOpens;

                if (impressions > 100) {
                    return (int) ((opens * 100.0) / impressions * 100.0) / 100.0;
                }
            }
        }
        return 0.0d;
    }

    /**
     * Same gates and truncation as getNativeCtr, applied to banner impressions and opens only.
     */
    public double getBannerCtr() {
        if (totalPlayCount > 5) {
            int appUsageCounter = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            long days = daysSinceFirstInstall();
            if (appUsageCounter > 10 && days > 5) {
                int totalBannerImpressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
                int totalBannerOpens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);

                if (totalBannerImpressions > 150) {
                    return (int) ((totalBannerOpens * 100.0) / totalBannerImpressions * 100.0) / 100.0;
                }
            }
        }
        return 0.0d;
    }

    /**
     * Records a change only when an account is ready. Otherwise nothing is queued and trSeqId does
     * not advance, though the caller has already changed the local balance.
     */
    private void queueTransaction(String key, Object value) {
        try {
            if (session.isAccountReady()) {
                JSONObject jo = new JSONObject();
                jo.put(key, value);
                // Pre-increment, so the first transaction ever queued gets seqId 1.
                jo.put("seqId", ++trSeqId);
                transactions.put(jo);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Earned coins only, so ttlCoinPu is not touched. Non-positive amounts are ignored with no
     * save or sync.
     */
    public void addCoins(int coinCount) {
        if (coinCount > 0) {
            this.coinCount += coinCount;
            queueTransaction("coinCount", Integer.valueOf(coinCount));
            save();
            syncProgressRemote(null);
            logCurrencyEvent("earn_virtual_currency", "coin", coinCount);
        }
    }

    /**
     * The balance is clamped at 0, but the full negative delta is queued. Spending 50 from a
     * balance of 30 leaves 0 locally and queues -50.
     */
    public void spendCoins(int coinCount) {
        if (coinCount > 0) {
            this.coinCount -= coinCount;
            if (this.coinCount < 0) {
                this.coinCount = 0;
            }
            queueTransaction("coinCount", -coinCount);
            save();
            syncProgressRemote(null);
            logCurrencyEvent("spend_virtual_currency", "coin", coinCount);
        }
    }

    /**
     * Sets the ad-free flag to the argument, so false can clear it. The flag changes only when the
     * coin amount is positive. The adFree event is logged as earned when set and as spent when
     * cleared.
     */
    public void addCoinsWithAdFree(int coinCount, boolean adFree) {
        if (coinCount > 0) {
            this.coinCount += coinCount;
            this.adfree = adFree;
            queueTransaction("coinCount", Integer.valueOf(coinCount));
            queueTransaction("adFree", Boolean.valueOf(adFree));
            save();
            syncProgressRemote(null);
            logCurrencyEvent("earn_virtual_currency", "coin", coinCount);
            if (adFree) {
                logCurrencyEvent("earn_virtual_currency", "adFree", 1);
            }
            else {
                logCurrencyEvent("spend_virtual_currency", "adFree", 1);
            }
        }
    }

    /**
     * Updates only the purchase statistic and saves. The coin balance itself does not change here.
     */
    public void addPurchasedCoins(int coinCount) {
        if (coinCount > 0) {
            ttlCoinPu += coinCount;
            save();
        }
    }

    /**
     * Called once from the constructor. It checks the app-usage count against the milestones, then
     * the paid-value threshold.
     */
    private void logEventMilestones(){
        int usage = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
        logMilestone(usage, EVENT_MILESTONES, "USR_PROG_USAGE_");
        logMoneyEventMilestones();
    }

    private void logGameCountEvents(){
        logMilestone(totalPlayCount, EVENT_MILESTONES, "USR_PROG_GAME_");
        logMoneyEventMilestones();
    }

    /**
     * Stops at the first equal value. A count matching no milestone logs nothing, so skipping past
     * a milestone never logs it later.
     */
    private void logMilestone(int count, int[] events, String eventPrefix){
        try {
            for(int value : events){
                if(count == value){
                    logEvent(eventPrefix + count);
                    break;
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    // Logs a value event each time the paid event value grows by 100000 micros or more
    private void logMoneyEventMilestones() {
        // The first positive value only sets the baseline and logs nothing. For example, with a
        // baseline of 50000 and a value of 170000 the diff is 120000, so the baseline becomes
        // 150000 and one event pair is logged. A later jump to 450000 (diff 300000) moves the
        // baseline straight to 450000 and still logs only one pair.
        try {
            Long cv = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);
            Long lastDiff = SettingManager.getInstance(context).getLong("lastUsedValueMicros", 0);

            if(cv > 0 && lastDiff == 0){
                SettingManager.getInstance(context).putSetting("lastUsedValueMicros", String.valueOf(cv));
                return;
            }

            long diff = cv - lastDiff;
            if(diff >= 100000){
                if(diff < 200000){
                    // For diffs under twice the step the baseline advances by exactly one step,
                    // keeping the remainder for the next check. Larger diffs jump the baseline to
                    // the current value.
                    cv = lastDiff + 100000;
                }

                SettingManager.getInstance(context).putSetting("lastUsedValueMicros", String.valueOf(cv));

                // Both events share one bundle, built once from the same snapshot.
                Bundle bundle = buildAnalyticsBundle();
                AppUtils.logAnalyticsEvent(context, "USR_PROG_VALUE_10", bundle);
                AppUtils.logAnalyticsEvent(context, "USR_PROG_VALUE_10_ALT", bundle);
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Reads the total after onVideoShown has stored the increment, so the first video logs
     * USR_PROG_VIDEO_1.
     */
    private void logVideoEvents(){
        int totalVideos = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
        logMilestone(totalVideos, EVENT_MILESTONES, "USR_PROG_VIDEO_");
        logMoneyEventMilestones();
    }

    /**
     * The absolute value makes spend events carry a positive amount, and the event name alone
     * tells earning from spending.
     */
    private void logCurrencyEvent(String eventName, String currencyName, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", Math.abs(value));
        bundle.putString("virtual_currency_name", currencyName);
        AppUtils.logAnalyticsEvent(context, eventName, bundle);
    }

    /**
     * Any failure while building or sending is logged and swallowed, so milestone logging never
     * interrupts the caller.
     */
    private void logEvent(String eventName) {
        try {
            Bundle bundle = buildAnalyticsBundle();
            AppUtils.logAnalyticsEvent(context, eventName, bundle);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * The achievement's time is sent as the value and its name as the source.
     */
    private void logAchievementEvent(String eventName, String achievementId, long value) {
        Bundle bundle = new Bundle();
        bundle.putLong("value", value);
        bundle.putString("source", achievementId);
        AppUtils.logAnalyticsEvent(context, eventName, bundle);
    }

    /**
     * A snapshot of the user's state and ad counters. If a read throws partway, the bundle is
     * returned with the entries added so far. The recentNominalValue call can write its cached
     * setting as a side effect.
     */
    public Bundle buildAnalyticsBundle() {
        Bundle bundle = new Bundle();
        try {
            boolean loggedIn = session.isAccountReady();

            int appUsageCounter = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            int totalNumberOfVideos = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
            int totalNumberOfBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
            int totalBannerImpressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
            int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
            int totalBannerOpens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
            int totalNativeOpens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
            int totalNumberOfInterstitial = SettingManager.getInstance(context).getInt("totalNumberOfInterstitials", 0);
            int consent = PersonalizedAdsConsentManager.getOrCreate(context).getAdsState(context);
            long lastRevenue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);

            bundle.putInt("appUsage", appUsageCounter);
            bundle.putBoolean("loggedIn", loggedIn);
            bundle.putBoolean("adFree", adfree);
            bundle.putInt("consent", consent);
            bundle.putInt("coins", coinCount);
            bundle.putInt("stars", starCount);
            bundle.putInt("gameCount", totalPlayCount);
            bundle.putInt("purchasedPacks", purchaseCount);
            bundle.putInt("downloadPacks", downloadCount);
            bundle.putInt("purchasedCoins", ttlCoinPu);
            bundle.putLong("daysSinceFirst", daysSinceFirstInstall());
            bundle.putDouble("valueTN", totalNominalValue());
            bundle.putDouble("valueRN", recentNominalValue());
            bundle.putInt("videos", totalNumberOfVideos);
            bundle.putInt("banners", totalNumberOfBanners);
            bundle.putInt("bannerImps", totalBannerImpressions);
            bundle.putInt("nativeImps", totalNativeImpressions);
            bundle.putInt("bannerOpn", totalBannerOpens);
            bundle.putInt("nativeOpn", totalNativeOpens);
            bundle.putDouble("bannerCTR", getBannerCtr());
            bundle.putDouble("nativeCTR", getNativeCtr());
            bundle.putLong("crValue", lastRevenue);
        }
        catch (Exception e){
            AppUtils.logException(e);
        }
        return bundle;
    }
}
