/*
 * Builds Challenge objects from the bundled definitions, pairing each with a per-key round kept in
 * the state JSON. The state is saved whenever a round starts or a reward is collected. A round's
 * history is the completed puzzles from the catalog database since the round's start that meet the
 * definition's piece count. Both getChallenges and isValidChallenge go through build, so even
 * listing challenges can roll a finished round over and write the file. The instance is one per
 * process and is built from the first context passed in.
 */
package challenges;

import android.content.Context;
import android.text.format.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.catalog.PuzzleItem;
import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;

/**
 * The challenges the app ships in lists/DefaultChallengeList.json, and their progress saved in
 * Challenges.json of the user data folder: each challenge's start time, whether its reward was
 * collected, and the difficulty of the last collected reward. Periods lie on fixed boundaries of
 * their length (whole days since the epoch); a challenge whose period has ended starts over in the
 * current one.
 */
public class ChallengeManager {

    private static ChallengeManager instance;

    private final String filePath;
    /**
     * Both start empty, so an unreadable asset or save file leaves no challenges and no progress
     * instead of nulls.
     */
    private JSONArray definitions = new JSONArray();
    private JSONObject state = new JSONObject();

    private ChallengeManager(Context context) {
        filePath = AppUtils.getPuzzleUserDataDir(context) + "/Challenges.json";
        try {
            definitions = AppUtils.readJsonAsset(context, "assets/lists/DefaultChallengeList.json", null).getJSONArray("challenges");
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        load();
    }

    public static synchronized ChallengeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChallengeManager(context);
        }
        return instance;
    }

    private void load() {
        try {
            String text = AppUtils.readFileText(filePath);
            // An empty file means a fresh start. Invalid JSON throws and keeps whatever state held
            // before, which is the empty object on the first load.
            state = text.length() > 0 ? new JSONObject(text) : new JSONObject();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void save() {
        try {
            AppUtils.writeTextFile(filePath, state.toString());
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * With reload, the file is read again first, so the answer reflects the file and not only the
     * copy in memory.
     */
    public boolean hasSavedDifficulty(boolean reload) {
        if (reload) {
            load();
        }
        return getSavedDifficulty().length() > 0;
    }

    public String getSavedDifficulty() {
        // The difficulty is written only when a reward is collected, so an empty answer means none
        // has been collected yet.
        return state.optString("difficulty", "");
    }

    public List<Challenge> getChallenges(String difficulty) {
        List<Challenge> result = new ArrayList<>();
        try {
            for (int i = 0; i < definitions.length(); i++) {
                JSONObject definition = definitions.getJSONObject(i);
                // Matching ignores case, so "Easy" and "easy" select the same definitions. A
                // definition missing a field throws and ends the scan, and the challenges built so
                // far are returned.
                if (definition.getString("difficulty").equalsIgnoreCase(difficulty)) {
                    result.add(build(definition));
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * The puzzles completed since the start that have enough pieces make the history.
     */
    private Challenge build(JSONObject definition) throws Exception {
        String key = definition.getString("key");
        long now = new Date().getTime();
        long length = definition.getInt("days") * DateUtils.DAY_IN_MILLIS;
        JSONObject round = state.optJSONObject(key);
        // A round is replaced once its end has passed. The new start is aligned to a multiple of
        // the length since the epoch: with days 1 (86,400,000 ms) and now at 10:00 UTC, the start
        // is 00:00 UTC that day. collected goes back to false.
        if (round == null || round.getLong("start") + length <= now) {
            round = new JSONObject().put("start", now - now % length).put("collected", false);
            state.put(key, round);
            save();
        }
        long start = round.getLong("start");
        // Without an initialized database the history stays empty instead of failing.
        List history = new ArrayList();
        if (PuzzleListDatabase.isInitialized()) {
            for (Object item : PuzzleListDatabase.peekInstance().getRemoteEntries(start)) {
                // Only puzzles with at least the definition's piece count are kept, so a 6x5 board
                // of 30 pieces doesn't count toward a 35-piece challenge.
                if (((PuzzleItem) item).getPieceCount() >= definition.getInt("pieces")) {
                    history.add(item);
                }
            }
        }
        return new Challenge(key, definition.getString("difficulty"), definition.getInt("count"), definition.getInt("pieces"),
                definition.getInt("reward"), start, start + length, history, round.getBoolean("collected"));
    }

    /**
     * True when the challenge is completed and its reward not collected yet; with collect, its
     * reward is marked collected, so it pays once.
     */
    public boolean isValidChallenge(String key, boolean collect) {
        // The key is looked up and its challenge rebuilt on every call, so the check uses the
        // current round and history. An unknown key, or any error, gives false.
        try {
            for (int i = 0; i < definitions.length(); i++) {
                JSONObject definition = definitions.getJSONObject(i);
                if (definition.getString("key").equals(key)) {
                    Challenge challenge = build(definition);
                    if (!challenge.isCompleted() || challenge.isCollected()) {
                        return false;
                    }
                    if (collect) {
                        // build has already put a round for this key into state, so getJSONObject
                        // finds it.
                        state.getJSONObject(key).put("collected", true);
                        // Records the difficulty of the last collected reward, which
                        // hasSavedDifficulty reports from then on.
                        state.put("difficulty", challenge.getDifficulty());
                        save();
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return false;
    }
}
