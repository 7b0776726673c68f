/*
 * Keeps a process-wide map of named integer counts. The map is loaded once from a JSON object file
 * in the puzzle list data directory when the singleton is first built. setCount changes it only in
 * memory, and save writes the whole map back. Nothing reaches the file until save is called.
 */
package app.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CounterStore {
    private Context context = null;
    /**
     * Built lazily by getInstance. The Context from the first call is kept for the life of the
     * process, and contexts passed later are ignored.
     */
    private static CounterStore instance;
    private String fileId = "8735d11b-6cb2-47f9-88e1-88e76e88efd7";
    private Map counts = new HashMap();
    private String filePath = "";

    private CounterStore(Context context) {
        this.context = context;
        load();
    }

    public static CounterStore getInstance(Context context) {
        if (instance == null) {
            instance = new CounterStore(context);
        }
        return instance;
    }

    private void load() {
        try {
            filePath = AppUtils.getPuzzleListDataDir(context) + "/" + fileId + ".data";
            if (AppUtils.assetExists(context, filePath)) {
                String dataText = AppUtils.readAssetText(context, filePath);
                if (dataText != null && dataText.length() > 0) {
                    JSONObject jsonObject = new JSONObject(dataText);
                    for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                        String rawKey = iter.next();
                        // Each stored value must be an Integer. Any other JSON type throws here
                        // and is logged, and only the keys read before it stay in the map.
                        Integer rawInteger = (Integer)jsonObject.get(rawKey);
                        int val = rawInteger.intValue();
                        counts.put(rawKey, rawInteger);
                    }
                }
            }
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    public int getCount(String key) {
        if (key != null && key.length() > 0) {
            if (counts.containsKey(key)) {
                return ((int) counts.get(key));
            }
        }
        return 0;
    }

    public void save() {
        try {
            JSONObject jsonObject = new JSONObject (counts);
            String dataText = jsonObject.toString();
            // Writes to the path that load computed, replacing the file's contents with the whole
            // current map.
            AppUtils.writeTextFile(filePath, dataText);
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    public void setCount(String key, int val) {
        // A zero value, or a null or empty key, is ignored, so a stored count can't be set back to
        // 0 through this method. getCount already answers 0 for missing keys.
        if (val != 0 && key != null && key.length() > 0) {
            counts.put(key, val);
        }
    }

}
