/*
 * Holds one process-wide record of how the app was launched. The action chooses single-puzzle or
 * puzzle-pack mode, and the URI query parameters are kept by lower-cased name for later lookups of
 * price and item id. init creates it only once until reset clears it.
 */
package app.config;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LaunchParams {

    private String action;
    private LaunchType kind;
    private static LaunchParams instance = null;

    private Map params = new HashMap();

    private LaunchParams(String action, Uri data ) {
        this.action = action;
        // Any action other than share, in any case, gives puzzlePack, and other is never chosen
        // here.
        if (action.equalsIgnoreCase("share") ) {
            kind = LaunchType.singlePuzzle;
        } else {
            kind = LaunchType.puzzlePack;
        }

        for(String name : data.getQueryParameterNames()){
            String value = data.getQueryParameter(name);
            // Names are lower-cased so lookups ignore case, and for a repeated name
            // getQueryParameter yields only the first value.
            params.put(name.toLowerCase(Locale.ROOT), value);
        }
    }

    public static void reset() {
        instance = null;
    }

    public static LaunchParams getInstance () {
        return instance;
    }

    public static void init(String action, Uri data) {
        if (instance == null) {
            try {
                // A null action or data throws inside the constructor; the error is logged and
                // instance stays null.
                instance = new LaunchParams(action, data);
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

    public String getAction() { return action; }

    public LaunchType getKind() { return kind; }


    public int getItemPrice(int defaultPrice) {
        try {
            String price = (String) params.get("price");
            // For example, price=250 gives 250, while a missing, empty or non-numeric value gives
            // defaultPrice.
            return (price != null && price.length() > 0) ? Integer.parseInt(price) : defaultPrice;
        } catch (Exception e) {
            AppUtils.logDebug("InAppEventsManager", "getItemPrice-> invalid item price");
            return defaultPrice;
        }
    }

    /**
     * Prefers uuid over pid, and returns null when neither is present and non-empty.
     */
    public String getItemId() {
        try {
            String uuid = (String) params.get("uuid");
            if (uuid != null && uuid.length() > 0) return uuid;

            String pid = (String) params.get("pid");
            if (pid != null && pid.length() > 0) return pid;
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return null;
    }

    public enum LaunchType {
        puzzlePack,
        singlePuzzle,
        other
    }
}
