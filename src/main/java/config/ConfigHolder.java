/*
 * Holds one shared default DailyPuzzleSource, built from five empty lists and a false flag, which
 * getDefaultConfig returns to every caller.
 */
package config;

import kotlin.collections.CollectionsKt;

public abstract class ConfigHolder {
    private static final DailyPuzzleSource DEFAULT_CONFIG = new DailyPuzzleSourceImpl(CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), false);

    public static final DailyPuzzleSource getDefaultConfig() {
        return DEFAULT_CONFIG;
    }
}
