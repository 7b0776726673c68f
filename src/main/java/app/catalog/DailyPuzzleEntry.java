/*
 * Holds one dated puzzle and converts it to and from JSON, rejecting out-of-range dates on load.
 * The timestamp computed at construction drives equality and hashing. Two entries for the same day
 * therefore count as duplicates whatever puzzle they hold.
 */
package app.catalog;

import app.config.AppUtils;

import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * The class represents a single daily puzzle entry instance.
 *
 */
public class DailyPuzzleEntry {

    private int year = 0;
    private int month = 0;
    private int day = 0;
    private long timestamp = 0;
    private CatalogItem puzzle = null;

    public DailyPuzzleEntry(int year, int month, int day, CatalogItem puzzle) {
        this.year = year;
        this.month = month;
        this.day = day;
        // Calendar months are zero-based, so month 3 becomes index 2, and the result is local
        // midnight. The default calendar is lenient: 2021, 2, 30 gives the timestamp of 2 March.
        GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day);
        this.timestamp = calendar.getTime().getTime();
        this.puzzle = puzzle;
    }

    public static DailyPuzzleEntry fromJson(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                int year = jsonObject.optInt("yearInt", 0);
                int month = jsonObject.optInt("monthInt", 0);
                int day = jsonObject.optInt("dayInt", 0);
                CatalogItem puzzle = CatalogItem.fromJson(jsonObject.optJSONObject("puzzleItem"));

                // Missing keys default to 0 and fail here. Only years 2016 to 2039, months 1 to 12
                // and days 1 to 31 with a parsed puzzle produce an entry.
                if (puzzle != null // valid puzzle item
                        && year > 2015 // valid year
                        && year < 2040
                        && month > 0 // valid month
                        && month < 13
                        && day > 0 // valid day
                        && day < 32) {
                    return new DailyPuzzleEntry(year, month, day, puzzle);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return null;
    }

    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("yearInt", this.year);
            obj.put("monthInt", this.month);
            obj.put("dayInt", this.day);
            // A null puzzle throws here, and the catch turns that into a null result.
            obj.put("puzzleItem", this.puzzle.toJson(false));

            return obj;
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public CatalogItem getPuzzle() {
        return puzzle;
    }

    /**
     * The year slot is ignored, so {2019, 5, 4} matches 4 May of any year. The array must hold
     * exactly three values.
     */
    public boolean matchesMonthDay(int[] yearMonthDay) {
        if (yearMonthDay != null &&
                yearMonthDay.length == 3 &&
                this.month == yearMonthDay[1] &&
                this.day == yearMonthDay[2]) {
            return true;
        }

        return false;
    }

    public boolean matchesYearMonthDay(int[] yearMonthDay) {
        if (yearMonthDay != null &&
                yearMonthDay.length == 3 &&
                this.year == yearMonthDay[0] &&
                this.month == yearMonthDay[1] &&
                this.day == yearMonthDay[2]) {
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object object) {
        // Only timestamps are compared; the puzzle item plays no part.
        return (object instanceof DailyPuzzleEntry &&
                ((DailyPuzzleEntry) object).getTimestamp() == this.getTimestamp());
    }

    @Override
    public int hashCode() {
        // Hashes the timestamp's decimal string, which agrees with equals.
        return String.valueOf(this.timestamp).hashCode();
    }
}
