/*
 * Names the five screen layouts the app tells apart, each with a small code, and maps the code set
 * on an activity's theme to one of them.
 */
package app.config;

import android.app.Activity;

import tek.games.net.jigsawpuzzle.R;

public enum ScreenLayout {

    UNKNOWN(0x0),
    PHONE_PORTRAIT(0x01),
    TABLET_PORTRAIT(0x02),
    PHONE_LANDSCAPE(0x03),
    TABLET_LANDSCAPE(0x04);

    private final int code;

    ScreenLayout(int item_code) {
        this.code = item_code;
    }


    /**
     * Reads the layout code from the theme's ppScreenLayoutCode attribute; any code outside 1 to 4,
     * or any failure, gives UNKNOWN.
     */
    public static ScreenLayout detectLayout(Activity activity) {
        try {
            // The attribute is read as a dimension and truncated to int, so 2.0 gives 2 and a
            // missing attribute gives 0, which means UNKNOWN.
            int type = (int) activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppScreenLayoutCode, 0);
            switch (type) {
                case 1:
                    return PHONE_PORTRAIT;
                case 2:
                    return TABLET_PORTRAIT;
                case 3:
                    return PHONE_LANDSCAPE;
                case 4:
                    return TABLET_LANDSCAPE;
                default:
                    return UNKNOWN;
            }

        } catch (Exception e) {
            return UNKNOWN;
        }
    }
}
