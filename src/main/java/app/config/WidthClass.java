package app.config;

/**
 * How much wider the play area is than the puzzle, in bands; stored by name in the settings.
 */
public enum WidthClass {
    UNKNOWN,
    COMPACT,
    OKAY,
    WIDE,
    WIDER,
    WIDEST;

    /**
     * An unknown or null name gives UNKNOWN.
     */
    public static WidthClass fromName(String name) {
        // Matches ignoring case, so "wide" gives WIDE; a null name matches nothing.
        for (WidthClass widthClass : values()) {
            if (widthClass.name().equalsIgnoreCase(name))
                return widthClass;
        }
        return UNKNOWN;
    }

    public boolean matchesLabel(WidthClass other) {
        return this == other;
    }
}
