package app.util;

import enumentries.EnumEntryList;
import enumentries.Enums;

public enum ScanDirection {
    TOP_DOWN,
    BOTTOM_UP;
    /**
     * Entry list built once from the declared values.
     */
    private static final EnumEntryList entries = Enums.entriesOf(values());
}
