package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Side of the screen that an ad, the piece tray or a left/right-handed layout sits on.
 */
public enum AdPosition {
    /**
     * fromName matches against these names, so renaming a constant changes which stored names are
     * recognised.
     */
    LEFT,
    RIGHT,
    BOTTOM;

    /**
     * Matches the name case-insensitively; an unknown or null name gives the fallback.
     */
    public static AdPosition fromName(String name, AdPosition fallback) {
        for (AdPosition position : values()) {
            if (position.name().equalsIgnoreCase(name))
                return position;
        }
        return fallback;
    }
}
