package menuitems;

/**
 * The entries of the menus. The menus handle some themselves and pass the rest to the screen's
 * MenuActionListener; the completion screen sends RATE, HOME and EXIT the same way.
 */
public enum MenuAction {
    /**
     * Reordering entries changes ordinal() and the order of values().
     */
    HOME,
    BACKGROUND_IMAGE,
    GHOST_IMAGE,
    MUSIC_SOUND,
    PREVIEW_IMAGE,
    MAGIC_ZOOM,
    BOARD_LOCK,
    FLARE_ANIM,
    SWEEP,
    SCATTER,
    HINT,
    SUPPORT,
    RATE,
    EXIT,
    TUTORIAL,
    FAQ,
    CONTACT,
    SHARE,
    AUTO_PLAY
}
