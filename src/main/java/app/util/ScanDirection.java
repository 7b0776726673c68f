/*
 * Two scan directions, with Kotlin's entries list built from values().
 */
package app.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScanDirection {
    TOP_DOWN,
    BOTTOM_UP;
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
