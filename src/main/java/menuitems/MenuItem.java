package menuitems;

/**
 * One entry of a menu: its action, text, icon and an optional badge (e.g. the number of hints left).
 */
public class MenuItem {

    private final MenuAction action;
    private final int textResId;
    private final int iconResId;
    /**
     * Null means no badge is shown.
     */
    private final String badge;

    public MenuItem(MenuAction action, int textResId, int iconResId) {
        this(action, textResId, iconResId, null);
    }

    public MenuItem(MenuAction action, int textResId, int iconResId, String badge) {
        this.action = action;
        this.textResId = textResId;
        this.iconResId = iconResId;
        this.badge = badge;
    }

    /**
     * A two-state entry: shows the on text and icon when on is true, the off ones otherwise.
     */
    public MenuItem(MenuAction action, int onTextResId, int onIconResId, int offTextResId, int offIconResId, boolean on) {
        // The pair is chosen once. Fields are final, so showing the other state needs a new
        // MenuItem.
        this(action, on ? onTextResId : offTextResId, on ? onIconResId : offIconResId, null);
    }

    public MenuAction getAction() {
        return action;
    }

    public int getTextResId() {
        return textResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getBadge() {
        return badge;
    }
}
