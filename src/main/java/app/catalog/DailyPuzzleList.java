package app.catalog;

import android.content.Context;

import ads.AdManager;

import app.config.AppUtils;
import app.config.SettingManager;

import network.RemoteHttpMethods;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class represents a group of daily puzzle entries loaded from a file on a local
 * storage location. The file is stored encrypted.
 *
 */
public class DailyPuzzleList {

    private Context context;
    private String listKey;
    private String filePath = "";
    private String defaultListPath = "assets/lists/DefaultDailyPuzzleList.json";
    private String debugListPath = "assets/lists/DebugDailyPuzzleList.json";
    private int version = 0;
    private ArrayList<DailyPuzzleEntry> puzzles = new ArrayList<DailyPuzzleEntry>();

    private long minTime = 0;
    private long maxTime = 0;
    private long cacheTime = -1;
    private ArrayList cachedDailyPuzzles = new ArrayList();
    private ArrayList oldestPuzzles = new ArrayList();

    private boolean needsSave = false;

    /**
     * @param context A valid Context
     * @param listKey Stored but not used by this class
     */
    public DailyPuzzleList(Context context, String listKey) {
        this.context = context;
        this.listKey = listKey;
        // The constructor loads synchronously, so the list is populated before the constructor
        // returns.
        this.filePath = AppUtils.getPuzzleListDataDir(context) + "/DailyPuzzleList.data";
        this.loadPuzzles();
    }

    // region Helper Methods

    private int[] toYearMonthDay(long timestamp) {
        // Zeros stay in place if conversion fails, and isValidDate then rejects the result.
        int[] result = {0, 0, 0};
        try {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date(timestamp));

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            result[0] = year;
            result[1] = month;
            result[2] = day;
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    private long toTimestamp(int[] yearMonthDay) {
        if (this.isValidDate(yearMonthDay)) {

            GregorianCalendar calendar = new GregorianCalendar(yearMonthDay[0], yearMonthDay[1] - 1, yearMonthDay[2]);
            return calendar.getTime().getTime();
        }

        return 0;
    }

    /**
     * Load newest entries from remote and merge them with the current list
     */
    private void fetchRemoteList() {
        try {
            // Without any loaded entry maxTime is 0 and no remote fetch happens; the server is
            // asked for entries relative to the newest local day.
            if (this.maxTime > 0) {
                AppUtils.logInfo("DailyPuzzleList", "getDailyPuzzleListFromRemote");
                RemoteHttpMethods.getDailyPuzzleList(this.maxTime, new RemoteHttpMethods.ArrayCallback() {
                    @Override
                    public void onSuccess(final JSONArray array) {
                        try {
                            // merge on a separate thread
                            if (array != null) {
                                // merge the remote entries with the list
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mergeRemotePuzzles(array);
                                    }
                                }).start();
                            }
                        } catch (Exception e) {
                            AppUtils.logInfo("DailyPuzzleList", e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        AppUtils.logDebug("DailyPuzzleList", "getDailyPuzzleListFromRemote onError 1");
                    }
                });
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Serializes the list of puzzle entries into a JSONArray object
     */
    private JSONArray puzzlesToJsonArray() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < this.puzzles.size(); i++) {
            DailyPuzzleEntry entry = (DailyPuzzleEntry) this.puzzles.get(i);
            JSONObject obj = entry.toJson();
            if (obj != null) {
                jsonArray.put(obj);
            }
        }

        return jsonArray;
    }

    /**
     * Encodes the puzzle entries into a JSON Object
     */
    private JSONObject buildListJson() throws JSONException {
        JSONObject res = new JSONObject();
        res.put("version", this.version);
        res.put("dailyPuzzles", this.puzzlesToJsonArray());
        return res;
    }

    /**
     * Loads a JSON encoded list from a file
     *
     * @param assetPath Path of the file
     * @param isSecure  Is the file encrypted?
     * @return A JSONObject if successful
     */
    private JSONObject loadListFromFile(String assetPath, boolean isSecure) {
        JSONObject res = null;

        try {
            String jsonString;

            if (AppUtils.assetExists(this.context, assetPath)) {
                // lets load the json
                jsonString = AppUtils.readAssetText(this.context, assetPath);

                if (jsonString != null && jsonString.length() > 0) {
                    // we are dealing with a secure file!
                    if (isSecure) {
                        // decrypt the string!
                        jsonString = AppUtils.decryptConfig("PUZZLE_LIST_KEY_PLACEHOLDER", jsonString);
                    }

                    // make sure we have a valid json string
                    if (jsonString != null && jsonString.length() > 0) {
                        // deserialize the json string
                        res = new JSONObject(jsonString);

                        // make sure the object is what we need
                        if (
                                res.getJSONArray("dailyPuzzles") == null ||
                                        res.getJSONArray("dailyPuzzles").length() <= 5
                                ) {
                            // we do not have a valid list!
                            AppUtils.logError("DailyPuzzleList", "we have an invalid list!!", new Exception("DailyPuzzleList -> getJSONObjectFromFile"));
                            res = null;
                        } else {
                            // we have a valid list!
                            AppUtils.logInfo("DailyPuzzleList", "we have a valid list");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // log it
            AppUtils.logException(e);
            res = null;
        }

        return res;
    }

    /**
     * Loads the current JSON stored on the disk. If no file exists, it will pull the default
     * file from the assets directory
     */
    private JSONObject loadCurrentList() {
        JSONObject res = null;

        // on test devices prefer the debug list
        if (AppUtils.isTestDevice() && AppUtils.assetExists(this.context, this.debugListPath)) {
            res = this.loadDebugList();

            if (res != null) {
                return res;
            }
        }

        // load the current list from local storage
        res = this.loadListFromFile(this.filePath, true);

        // if we do not have a list, get the default and save it to the disk
        if (res == null) {
            return this.loadDefaultList();
        }

        // make sure we are using the most up to date list, if that is not possible,
        // pass the current list
        JSONObject newerList = this.loadNewerList(res);
        if (newerList != null) {
            res = newerList;
        }

        return res;
    }

    /**
     * Resolves the day to use for the daily puzzle request:
     * - A request with a known time records the current time as the last server time
     * - Without a time, the last server time must be less than ten days old
     * - Without a time and without a last server time (first launch), use today
     *
     * @param time The time stamp in milliseconds that the user picked for the daily puzzles, or -1
     */
    private int[] resolveDateParts(long time) {
        int[] output = {0, 0, 0};

        // -1 means no user-picked time; only a non -1 time refreshes lastServerTime.
        if (time == -1) {
            long lastServerTime = SettingManager.getInstance(context).getLong("lastServerTime", -1);
            if (lastServerTime == -1) {
                // the user launched the app for the first time, use today
                time = new Date().getTime();
            } else {
                // The last server request must be recent, or quit no matter what
                long diffTime = new Date().getTime() - lastServerTime;
                // 86400000 ms is one day, so ten days is 864000000 ms; the int product still fits
                // without overflow.
                if (diffTime >= (86400000 * 10)) { // ten days
                    // the last server time is too old
                    return output;
                } else {
                    time = new Date().getTime();
                }
            }
        } else {
            // This is a valid request, lets use it
            SettingManager.getInstance(context).putSetting("lastServerTime", String.valueOf(new Date().getTime()));
        }

        return this.toYearMonthDay(time);
    }

    /**
     * Checks to see if year, month and day are valid
     */
    private boolean isValidDate(int[] yearMonthDay) {
        if (yearMonthDay != null && yearMonthDay.length == 3) {
            // Accepts only years 2018 to 2039, stricter than the 2016 lower bound used when
            // parsing entries.
            if (yearMonthDay[0] <= 2017 || yearMonthDay[0] >= 2040) { // must be after 2017
                return false;
            }
            if (yearMonthDay[1] <= 0 || yearMonthDay[1] >= 13) { // must be january to december
                return false;
            }
            if (yearMonthDay[2] <= 0 || yearMonthDay[2] >= 32) { // must at least be on the 1st
                return false;
            }

            return true;
        }

        return false;
    }

    // endregion

    /**
     * Load the daily puzzle data given by the provided configuration file
     */
    private void loadPuzzles() {
        try {
            JSONObject obj = this.loadCurrentList();
            if (obj != null) {
                this.version = obj.optInt("version", this.version);

                JSONArray array = obj.getJSONArray("dailyPuzzles");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject puzzleObj = array.getJSONObject(i);
                        DailyPuzzleEntry entry = DailyPuzzleEntry.fromJson(puzzleObj);
                        if (entry != null) {
                            // Zero marks unset bounds, so the first valid entry sets both minTime
                            // and maxTime.
                            if (this.minTime == 0) {
                                this.minTime = entry.getTimestamp();
                            } else {
                                this.minTime = Math.min(this.minTime, entry.getTimestamp());
                            }

                            if (this.maxTime == 0) {
                                this.maxTime = entry.getTimestamp();
                            } else {
                                this.maxTime = Math.max(this.maxTime, entry.getTimestamp());
                            }

                            this.puzzles.add(entry);
                        }
                    }
                }

                // while we are at it lets save the list
                if (this.needsSave) {
                    this.saveList();
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Loads the debug list from the assets and overwrites the stored file with it.
     *
     * @return A JSONObject encoded string
     */
    private JSONObject loadDebugList() {
        try {
            JSONObject debugList = this.loadListFromFile(this.debugListPath, false);
            if (debugList != null) {
                // delete the old file
                AppUtils.deleteRecursive(this.filePath);

                String jsonString = debugList.toString();
                jsonString = AppUtils.encryptPayload("PUZZLE_LIST_KEY_PLACEHOLDER", jsonString);

                AppUtils.writeTextFile(this.filePath, jsonString);

                return debugList;
            }

            return debugList;
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }
    }

    /**
     * Gets the default daily puzzle list and replaces whatever is the current list on the disk
     *
     * @return A JSONObject encoded string
     */
    private JSONObject loadDefaultList() {
        try {
            // delete the old file
            AppUtils.deleteRecursive(this.filePath);

            JSONObject defaultList = this.loadListFromFile(this.defaultListPath, true);
            if (defaultList != null) {
                String jsonString = defaultList.toString();
                jsonString = AppUtils.encryptPayload("PUZZLE_LIST_KEY_PLACEHOLDER", jsonString);

                AppUtils.writeTextFile(this.filePath, jsonString);

                return defaultList;
            }

            return defaultList;
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }
    }

    /**
     * Used to save changes to the DailyPuzzle list
     *
     * @return True iff the list was saved successfully
     */
    private boolean saveList() {
        try {
            JSONObject listObj = this.buildListJson();
            if (listObj != null) {
                String jsonString = listObj.toString();
                jsonString = AppUtils.encryptPayload("PUZZLE_LIST_KEY_PLACEHOLDER", jsonString);

                AppUtils.writeTextFile(this.filePath, jsonString);
                return true;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return false;
    }

    /**
     * Schedules a remote update when the requested day is within 30 days of the newest entry
     */
    private void scheduleRemoteUpdate(long timestamp) {
        try {
            if (timestamp > 0) {
                int[] yearMonthDay = this.toYearMonthDay(timestamp);

                if (this.isValidDate(yearMonthDay) &&
                        ((this.maxTime - timestamp) < (1000L * 60L * 60L * 24L * 30L))) {
                    AppUtils.logInfo("DailyPuzzleList", "Must update daily list via remote!");

                    // fetch the remote entries after a delay of ten seconds
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            fetchRemoteList();
                        }
                    }, 10000);
                }
            }
        } catch (Exception e) {
            // log it
            AppUtils.logException(e);
        }
    }

    private JSONObject loadNewerList(JSONObject current) {
        try {
            // Reset first so a failed or older default never triggers a save.
            this.needsSave = false;

            JSONObject defaultList = this.loadListFromFile(this.defaultListPath, true);
            if (defaultList != null) {
                int currentVersion = current.getInt("version");
                int newVersion = defaultList.getInt("version");

                if (newVersion > currentVersion) {
                    AppUtils.logInfo("DailyPuzzleList", "updateCurrentList -> old:" + currentVersion + " new:" + newVersion);
                    this.needsSave = true;
                    return defaultList;
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return null;
    }

    /**
     * Merge the remote entries with the list
     */
    private synchronized void mergeRemotePuzzles(final JSONArray array) {
        try {
            if (array.length() > 0) {
                AppUtils.logDebug("DailyPuzzleList", "updateDailyPuzzleList array.length() = " + array.length());

                for (int i = 0; i < array.length(); i++) {
                    final JSONObject puzzleObj = array.getJSONObject(i);
                    if (puzzleObj != null) {
                        DailyPuzzleEntry entry = DailyPuzzleEntry.fromJson(puzzleObj);
                        // contains uses timestamp equality, so a remote entry for a day already
                        // present is skipped.
                        if (entry != null && !this.puzzles.contains(entry)) {
                            this.minTime = Math.min(this.minTime, entry.getTimestamp());
                            this.maxTime = Math.max(this.maxTime, entry.getTimestamp());
                            this.puzzles.add(entry);
                        }
                    }
                }

                // regardless if the object is up to date or not. It will not break anything to resave it.
                this.saveList();
            }
        } catch (Exception e) {
            // log it
            AppUtils.logException(e);
        }
    }

    /**
     * Get the daily puzzles for the given day, plus up to maxOlderPuzzles older puzzles of earlier days
     */
    public synchronized ArrayList getDailyPuzzles(long time, int maxOlderPuzzles, boolean addHistoryItem) {
        try {
            // return the cached response if it was built within the last five minutes
            if (this.cachedDailyPuzzles.size() > 0
                    && time > 0
                    && this.cacheTime > 0
                    && (new Date().getTime() - this.cacheTime < (1000 * 60 * 5))) {
                AppUtils.logInfo("DailyPuzzleList", "Using cached dailyPuzzles");
                return this.cachedDailyPuzzles;
            }

            // reset the puzzle list
            this.cachedDailyPuzzles.clear();
            this.oldestPuzzles.clear();

            // the roles of an earlier call are taken back before new ones are given
            for (DailyPuzzleEntry entry : this.puzzles) {
                entry.getPuzzle().setPlayFlags(false, false);
                entry.getPuzzle().setLimitHistory(false);
                entry.getPuzzle().setMystery(false);
            }

            // this will hold the results
            DailyPuzzleEntry newest = null, extra = null, mystery = null, bonus = null;

            // get the current date or pick the date the user selected
            int[] yearMonthDay = this.resolveDateParts(time);
            if (this.isValidDate(yearMonthDay)) {

                // cool lets compare timestamps
                long dateTimeStamp = this.toTimestamp(yearMonthDay);
                // Dates outside the loaded range produce an empty result but still go on to
                // schedule a remote update.
                if (dateTimeStamp >= this.minTime && dateTimeStamp <= this.maxTime) {

                    // split the list into two groups: the puzzles that share the month and day we search for,
                    // and the puzzles of other days
                    ArrayList<DailyPuzzleEntry> others = new ArrayList<DailyPuzzleEntry>();
                    ArrayList<DailyPuzzleEntry> historical = new ArrayList<DailyPuzzleEntry>();
                    // Sorts newest first, so the first exact date match is the newest and
                    // historical collects the most recent earlier days.
                    Collections.sort(this.puzzles, new Comparator<DailyPuzzleEntry>() {
                        public int compare(final DailyPuzzleEntry object1, final DailyPuzzleEntry object2) {
                            long res = object1.getTimestamp() - object2.getTimestamp();
                            if (res > 0) {
                                return -1;
                            } else if (res == 0) {
                                return 0;
                            } else {
                                return 1;
                            }
                        }
                    });

                    for (DailyPuzzleEntry dailyPuzzle : this.puzzles) {
                        if (dailyPuzzle.matchesMonthDay(yearMonthDay)) {
                            if (newest == null && dailyPuzzle.matchesYearMonthDay(yearMonthDay)) {
                                newest = dailyPuzzle;
                            } else {
                                others.add(dailyPuzzle);
                            }
                        } else if (newest != null && historical.size() < maxOlderPuzzles) {
                            int[] otherDate = this.toYearMonthDay(dailyPuzzle.getTimestamp());
                            if (dailyPuzzle.matchesYearMonthDay(otherDate)) {
                                historical.add(dailyPuzzle);
                            }
                        }
                    }

                    // no puzzle for the requested day, fall back to a random one
                    if (newest == null) {
                        // nextInt(size - 1) never picks the last element and throws when the list
                        // has one element.
                        int randomPosition = new SecureRandom().nextInt(this.puzzles.size() - 1);
                        newest = (DailyPuzzleEntry) this.puzzles.get(randomPosition);
                    }

                    // there was not enough others
                    while (others.size() < 2) {
                        int randomPosition = new SecureRandom().nextInt(this.puzzles.size() - 1);
                        others.add((DailyPuzzleEntry) this.puzzles.get(randomPosition));
                    }

                    // sort the others so we can get the one that has an older date
                    Collections.sort(others, new Comparator<DailyPuzzleEntry>() {
                        public int compare(final DailyPuzzleEntry object1, final DailyPuzzleEntry object2) {
                            long res = object1.getTimestamp() - object2.getTimestamp();
                            if (res > 0) {
                                return 1;
                            } else if (res == 0) {
                                return 0;
                            } else {
                                return -1;
                            }
                        }
                    });

                    // pick the relevant others as the extra and mystery puzzle
                    if (others.size() > 2) {
                        for (DailyPuzzleEntry dailyPuzzle : others) {
                            if (extra != null && mystery != null && bonus != null) {
                                break;
                            }

                            // skip puzzles that have flag 30
                            if (!dailyPuzzle.getPuzzle().hasFlag(30)) {
                                if (extra == null) {
                                    extra = dailyPuzzle;
                                } else if (mystery == null) {
                                    mystery = dailyPuzzle;
                                } else if (bonus == null) {
                                    bonus = dailyPuzzle;
                                }
                            }
                        }

                        // lets make sure we have valid puzzles
                        if (extra == null) {
                            extra = (DailyPuzzleEntry) others.get(0);
                        }
                        if (mystery == null) {
                            mystery = (DailyPuzzleEntry) others.get(1);

                            // if the extras and mystery puzzle are the same, lets select another puzzle
                            if (mystery != null && extra != null) {
                                if (extra.getPuzzle().getUuid().equalsIgnoreCase(mystery.getPuzzle().getUuid())) {
                                    mystery = (DailyPuzzleEntry) others.get(0);
                                }
                            }
                        }
                    } else {
                        // there were exactly two puzzles, whatever orders they are given is the order we serve them
                        extra = (DailyPuzzleEntry) others.get(0);
                        mystery = (DailyPuzzleEntry) others.get(1);

                        // we do not have a bonus puzzle!
                        bonus = null;
                    }

                    // check whether the user has access to the full puzzles
                    boolean useVideos = false;
                    if (PuzzleListDatabase.isInitialized()) {
                        useVideos = PuzzleListDatabase.peekInstance().isAdFree();
                    } else {
                        useVideos = false;
                    }

                    // users below the usage threshold are treated the same
                    if (!useVideos &&
                            SettingManager.getInstance(this.context).getInt("appUsageCounter", 0) < AdManager.getMinSessionsForAds()) {
                        useVideos = true;
                    }

                    // read the video settings
                    boolean forceVideosAll = SettingManager.getInstance(this.context).getBoolean("forceVideosOnAllDailyPuzzles", false);
                    boolean forceVideosOlder = SettingManager.getInstance(this.context).getBoolean("forceVideosOnOlderDailyPuzzles", false);
                    boolean useInterstitialPlayables = SettingManager.getInstance(this.context).getBoolean("useInterstitialForVideoPlayables", false);

                    // this is the puzzle that we warm up the user with
                    if (newest != null) {
                        newest.getPuzzle().setBadge("NEW");
                        newest.getPuzzle().setRecommendedCut("NEW");
                        if (forceVideosAll) {
                            newest.getPuzzle().setPlayFlags(!useVideos, useInterstitialPlayables);
                        }
                        if (!this.cachedDailyPuzzles.contains(newest.getPuzzle())) {
                            this.cachedDailyPuzzles.add(newest.getPuzzle());
                        }
                    }

                    // this is our first bonus item
                    if (extra != null) {
                        extra.getPuzzle().setBadge("extra_badge");
                        extra.getPuzzle().setRecommendedCut("EXTRA");
                        extra.getPuzzle().setPlayFlags(!useVideos, useInterstitialPlayables);
                        extra.getPuzzle().setLimitHistory(true);
                        if (!this.cachedDailyPuzzles.contains(extra.getPuzzle())) {
                            this.cachedDailyPuzzles.add(extra.getPuzzle());
                        }
                    }

                    // this is our second (mystery) puzzle served
                    if (mystery != null) {
                        mystery.getPuzzle().setBadge("mystery_badge");
                        mystery.getPuzzle().setRecommendedCut("MYSTERY");
                        mystery.getPuzzle().setPlayFlags(!useVideos, useInterstitialPlayables);
                        mystery.getPuzzle().setLimitHistory(true);
                        mystery.getPuzzle().setMystery(true);
                        if (!this.cachedDailyPuzzles.contains(mystery.getPuzzle())) {
                            this.cachedDailyPuzzles.add(mystery.getPuzzle());
                        }
                    }

                    // A bonus is shown only alongside both extra and mystery, and is tied to their
                    // uuids.
                    if (bonus != null && extra != null && mystery != null) {
                        // only show bonus puzzle if allowed
                        if (SettingManager.getInstance(this.context).getBoolean("allowDailyBonusPuzzle", false)) {
                            bonus.getPuzzle().setBadge("bonus_badge");
                            bonus.getPuzzle().setRecommendedCut("BONUS");
                            bonus.getPuzzle().setPlayFlags(!useVideos, useInterstitialPlayables);
                            bonus.getPuzzle().setLimitHistory(true);
                            bonus.getPuzzle().addDependantUuids(extra.getPuzzle().getUuid(), mystery.getPuzzle().getUuid());
                            if (!this.cachedDailyPuzzles.contains(bonus.getPuzzle())) {
                                this.cachedDailyPuzzles.add(bonus.getPuzzle());
                            }
                        }
                    }

                    for (DailyPuzzleEntry old : historical) {
                        Date date = new Date(old.getTimestamp());
                        // The badge shows day and short month in the device locale, for example
                        // "04 May".
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        String dateString = sdf.format(date.getTime());
                        old.getPuzzle().setBadge(dateString);
                        old.getPuzzle().setRecommendedCut("OLDER");

                        // only show these banners if forced
                        if (forceVideosOlder || forceVideosAll) {
                            old.getPuzzle().setPlayFlags(!useVideos, useInterstitialPlayables);
                        }

                        if (!this.cachedDailyPuzzles.contains(old.getPuzzle())) {
                            this.cachedDailyPuzzles.add(old.getPuzzle());
                        }
                    }

                    // also add a container item for history
                    if (addHistoryItem) {
                        // A fixed container item is appended after the puzzles so the history
                        // entry comes last.
                        JSONObject mainJson = new JSONObject("{\"uuid\":\"41D3C2EB-3836-4125-B156-3D49B13D1D60\",\"name\":\"\",\"nameVisibility\":false,\"assetImage\":\"\",\"hidePrice\":true,\"callToAction\":\"oldDailyPuzzles\",\"subItems\":[]}");
                        CatalogItem instance = CatalogItem.fromJson(mainJson);
                        cachedDailyPuzzles.add(instance);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        // Runs even after a failure or an empty result, so a remote refresh can fill the missing
        // days.
        this.scheduleRemoteUpdate(time);

        // cache the response
        this.cacheTime = new Date().getTime();

        return this.cachedDailyPuzzles;
    }

    /**
     * Get up to maxSize puzzles that follow the given item in the daily puzzle list
     */
    public synchronized ArrayList getOldestPuzzles(CatalogItem currentItem, int maxSize, boolean isRandom, boolean forceVideos) {
        try {
            // A non-empty result is reused regardless of the arguments until getDailyPuzzles
            // clears it.
            if (this.oldestPuzzles.size() > 0) {
                return this.oldestPuzzles;
            }

            // check whether the user has access to the full puzzles
            boolean useVideos = false;
            if (PuzzleListDatabase.isInitialized()) {
                useVideos = PuzzleListDatabase.peekInstance().isAdFree();
            } else {
                useVideos = false;
            }

            // users below the usage threshold are treated the same
            int usageCount = SettingManager.getInstance(this.context).getInt("appUsageCounter", 0);
            if (!useVideos &&
                    usageCount < AdManager.getMinSessionsForAds()) {
                useVideos = true;
            }

            // find the current item, then take the puzzles after it
            String searchUuid = currentItem.getUuid();
            boolean foundPuzzle = false;
            // Relies on the newest-first order left by getDailyPuzzles, so puzzles after the match
            // are older.
            for (DailyPuzzleEntry dailyPuzzle : this.puzzles) {
                if (foundPuzzle) {
                    if (this.oldestPuzzles.size() >= maxSize) {
                        break;
                    } else {
                        Date date = new Date(dailyPuzzle.getTimestamp());
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        String dateString = sdf.format(date.getTime());
                        dailyPuzzle.getPuzzle().setBadge(dateString);
                        dailyPuzzle.getPuzzle().setRecommendedCut("OLDEST");

                        if (!useVideos) {
                            // turn on random mode
                            if (isRandom) {
                                // In random mode each puzzle independently gets the same random
                                // value for both play flags and the price visibility.
                                boolean random = new SecureRandom().nextBoolean();
                                dailyPuzzle.getPuzzle().setPlayFlags(random, random);
                                dailyPuzzle.getPuzzle().setPriceVisible(random);
                            } else {
                                dailyPuzzle.getPuzzle().setPlayFlags(forceVideos, forceVideos);
                                dailyPuzzle.getPuzzle().setPriceVisible(forceVideos);
                            }
                        } else {
                            // fully unlocked
                            dailyPuzzle.getPuzzle().setPlayFlags(false, false);
                            dailyPuzzle.getPuzzle().setPriceVisible(false);
                        }

                        this.oldestPuzzles.add(dailyPuzzle.getPuzzle());
                    }
                } else {
                    if (dailyPuzzle.getPuzzle().getUuid().equalsIgnoreCase(searchUuid)) {
                        foundPuzzle = true;
                    }
                }
            }

            // something went wrong, we could not get a normal oldest puzzle list
            if (!foundPuzzle && this.cachedDailyPuzzles.size() == 0 && usageCount < 5) {
                // fall back to the daily puzzles of today
                ArrayList oldPuzzles = this.getDailyPuzzles(new Date().getTime(), 106, false);
                if (oldPuzzles.size() > 0) {
                    this.oldestPuzzles.addAll(oldPuzzles);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return this.oldestPuzzles;
    }
}
