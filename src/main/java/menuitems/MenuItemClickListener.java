/*
 * Callback that hands a tapped menu entry back to its owner.
 */
package menuitems;

public interface MenuItemClickListener {
    void onMenuItemClick(MenuItem item);
}
