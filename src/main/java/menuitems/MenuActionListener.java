package menuitems;

/**
 * Implemented by the screens that host a menu; the menus find it through their context.
 */
public interface MenuActionListener {
    void onMenuAction(MenuAction action);
}
