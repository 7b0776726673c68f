package app.catalog;

import app.config.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The completion records, newest first, one per puzzle uuid. Saved as the array
 * "completedPuzzles" of the user progress, and exchanged with the server under the same key.
 */
public class CompletedPuzzles {
    /**
     * Kept newest first by createdTime. add inserts at the front, and mergeFromJson inserts by
     * time.
     */
    private ArrayList<PuzzleItem> puzzles = new ArrayList<PuzzleItem>();
    private long lastServerTime = 0;

    public CompletedPuzzles() {
    }

    public CompletedPuzzles(JSONObject savedState) {
        mergeFromJson(savedState);
    }

    public int getCount() {
        return puzzles.size();
    }

    public PuzzleInfo getPuzzle(String uuid) {
        for (PuzzleItem puzzle : puzzles) {
            // Uuids match case-insensitively. A null uuid matches nothing.
            if (puzzle.getUuid().equalsIgnoreCase(uuid)) {
                return puzzle;
            }
        }
        return null;
    }

    /**
     * Returns the given uuids that have a completion record.
     */
    public List filter(List uuids) {
        List result = new ArrayList();
        for (Object uuid : uuids) {
            if (getPuzzle((String) uuid) != null) {
                result.add(uuid);
            }
        }
        return result;
    }

    /**
     * The completion time is now; a new record replaces the puzzle's older one.
     */
    public void add(String uuid, int coins, int stars, String cut, int pieces, boolean rotated, long playSeconds) {
        // With no earlier record, remove(null) changes nothing.
        puzzles.remove(getPuzzle(uuid));
        puzzles.add(0, new PuzzleItem(uuid, coins, stars, cut, pieces, rotated, playSeconds, new Date().getTime()));
    }

    /**
     * Adds the records of the reply's "completedPuzzles" that are not known yet, keeping the order
     * newest first, and takes its "lastServerTime".
     */
    public void mergeFromJson(JSONObject json) {
        try {
            JSONArray array = json.optJSONArray("completedPuzzles");
            for (int i = 0; array != null && i < array.length(); i++) {
                PuzzleItem puzzle = PuzzleItem.fromJson(array.getJSONObject(i));
                // Records with an empty uuid are skipped. For a uuid already present, the local
                // record is kept.
                if (puzzle.getUuid().length() > 0 && getPuzzle(puzzle.getUuid()) == null) {
                    int position = 0;
                    // Goes before the first record that is not newer, so on equal times the merged
                    // record comes first.
                    while (position < puzzles.size() && puzzles.get(position).getCreatedTime() > puzzle.getCreatedTime()) {
                        position++;
                    }
                    puzzles.add(position, puzzle);
                }
            }
            // The old value stays when the reply lacks the key. A parse failure stops the merge
            // and keeps records added so far, without updating this value.
            lastServerTime = json.optLong("lastServerTime", lastServerTime);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        try {
            for (PuzzleItem puzzle : puzzles) {
                array.put(puzzle.toJson());
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return array;
    }

    /**
     * The records completed since the last server reply.
     */
    public JSONArray toSyncJson() {
        JSONArray array = new JSONArray();
        try {
            for (PuzzleItem puzzle : puzzles) {
                // Strictly greater: a record stamped exactly lastServerTime is not sent again.
                if (puzzle.getCreatedTime() > lastServerTime) {
                    array.put(puzzle.toJson());
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return array;
    }

    public long getLastServerTime() {
        return lastServerTime;
    }

    public List getPuzzlesSince(long time) {
        List result = new ArrayList();
        for (PuzzleItem puzzle : puzzles) {
            // Inclusive: a record stamped exactly time is returned.
            if (puzzle.getCreatedTime() >= time) {
                result.add(puzzle);
            }
        }
        return result;
    }

    public List<PuzzleItem> getAllPuzzles() {
        // A new list, so callers cannot reorder the store; the records themselves are shared.
        return new ArrayList<PuzzleItem>(puzzles);
    }

    public void reset() {
        puzzles.clear();
        lastServerTime = 0;
    }
}
