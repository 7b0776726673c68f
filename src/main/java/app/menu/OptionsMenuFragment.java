/*
 * Builds the in-game options menu as a vertical list inside a MenuLayout and passes each tapped
 * item to the hosting activity as a MenuAction. The ghost image and preview window on/off states
 * live only in this fragment's fields, while the magic zoom state is read from and written to
 * SettingManager under "isInGameMagicZoomOn". The item list is built in onCreateView and rebuilt
 * only by refreshMenu, so a toggled label shows its new state only after a refresh. Actions reach
 * the host only while it is attached and implements MenuActionListener.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.config.SettingManager;

import audio.SoundManager;

import menuitems.MenuAction;
import menuitems.MenuActionListener;
import menuitems.MenuAdapter;
import menuitems.MenuItem;
import menuitems.MenuItemClickListener;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

import java.util.ArrayList;

public class OptionsMenuFragment extends Fragment implements MenuItemClickListener {

    private MenuAdapter adapter;
    private MenuLayout menuLayout;
    private RecyclerView menuItemsList;
    /**
     * Set in onAttach only when the host implements MenuActionListener, and cleared in onDetach;
     * while it is null, selectMenuItem drops the action and skips the click sound.
     */
    private MenuActionListener listener;

    private boolean initialState = false;
    /**
     * Toggle states held in memory only. The host can force them through enableGhostImage,
     * disableGhostImage and disablePreviewImage, and buildMenuItems reads them to pick each item's
     * on or off label.
     */
    private boolean ghostImageOn = false;
    private boolean previewImageOn = false;

    public static OptionsMenuFragment newInstance(boolean initState) {
        OptionsMenuFragment fragment = new OptionsMenuFragment();
        fragment.setInitialState(initState);
        return fragment;
    }

    public OptionsMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuActionListener)
            listener = ((MenuActionListener) context);
    }

    private void setInitialState(boolean initialState) {
        this.initialState = initialState;
    }

    private void selectAutoPlay() {
        selectMenuItem(MenuAction.AUTO_PLAY, false);
    }

    private void initViews(View rootView) {
        menuLayout = rootView.findViewById(R.id.menuLayout);
        menuItemsList = rootView.findViewById(R.id.menuItemsList);
        CustomLinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        menuItemsList.setLayoutManager(mLayoutManager);
        menuItemsList.setHasFixedSize(true);

        ArrayList<MenuItem> menuItems = buildMenuItems();
        adapter = new MenuAdapter(menuItems, getContext(), this);
        menuItemsList.setAdapter(adapter);
    }

    private ArrayList<MenuItem> buildMenuItems() {

        // Magic zoom counts as on when the setting has never been stored, the same default
        // toggleMagicZoom uses, so the first toggle turns it off.
        boolean zoomIsOn = SettingManager.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true);

        ArrayList<MenuItem> menuItems = new ArrayList<>();
        // This MenuItem form takes an on label and icon, an off label and icon, and the current
        // state flag, which comes from the fields or the stored setting at build time.
        menuItems.add(new MenuItem(MenuAction.GHOST_IMAGE, R.string.ghost_image_on, R.drawable.ic_ghost_image_white_48dp, R.string.ghost_image_off, R.drawable.ic_ghost_image_white_48dp, ghostImageOn));
        menuItems.add(new MenuItem(MenuAction.PREVIEW_IMAGE, R.string.preview_window_on, R.drawable.ic_photo_size_select_large_white_48dp, R.string.preview_window_off, R.drawable.ic_photo_size_select_large_white_48dp, previewImageOn));
        menuItems.add(new MenuItem(MenuAction.MAGIC_ZOOM, R.string.magic_zoom_on, R.drawable.ic_magic_zoom_on_white_48dp, R.string.magic_zoom_off, R.drawable.ic_magic_zoom_on_white_48dp, zoomIsOn));
        menuItems.add(new MenuItem(MenuAction.SCATTER, R.string.scatter_pieces, R.drawable.ic_puzzle_bucket_white_48dp));
        menuItems.add(new MenuItem(MenuAction.SWEEP, R.string.clean_board, R.drawable.ic_broom_alt_white_48dp));
        // AUTO_PLAY is listed only on test devices or emulators, so selectAutoPlay can only be
        // reached there.
        if (AppUtils.isTestDevice() || AppUtils.isEmulator()) {
            menuItems.add(new MenuItem(MenuAction.AUTO_PLAY, R.string.auto_play, R.drawable.ic_assistant_white_48dp));
        }
        return menuItems;
    }

    private void closeMenu(boolean animate, boolean sound) {
        if (menuLayout != null) {
            menuLayout.close(animate, sound);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_options_menu, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    private void selectMenuItem(MenuAction menuItem, boolean silent) {
        if (listener != null) {
            // Plays the click sound with a 50 ms delay before notifying the host. Every caller in
            // this class passes silent as false.
            if (!silent) playSound(50, "button_click");
            listener.onMenuAction(menuItem);
        }
    }

    /**
     * Plays a sound effect after the given delay in milliseconds.
     */
    private void playSound(long delay, String sound) {
        SoundManager.getInstance(getContext()).playEffect(sound, delay);
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        // Closes the menu with animation but without a close sound, because selectMenuItem plays
        // the click sound for the chosen action.
        closeMenu(true, false);
        switch (item.getAction()) {
            case GHOST_IMAGE:
                //select ghost image
                toggleGhostImage();
                break;

            case AUTO_PLAY:
                //auto play
                selectAutoPlay();
                break;

            case PREVIEW_IMAGE:
                //toggle preview image
                togglePreviewImage();
                break;

            case SCATTER:
                //scatter pieces
                selectScatter();
                break;

            case SWEEP:
                //clean board
                selectSweep();
                break;

            case MAGIC_ZOOM:
                //toggle magic zoom
                toggleMagicZoom();
                break;

            default:
                break;
        }
    }

    private void togglePreviewImage() {
        // Flips the local flag before telling the host; the menu label does not change until
        // refreshMenu rebuilds the items.
        previewImageOn = !previewImageOn;
        selectMenuItem(MenuAction.PREVIEW_IMAGE, false);
    }

    private void selectSweep() {
        selectMenuItem(MenuAction.SWEEP, false);
    }

    private void selectScatter() {
        selectMenuItem(MenuAction.SCATTER, false);
    }

    private void toggleGhostImage() {
        ghostImageOn = !ghostImageOn;
        selectMenuItem(MenuAction.GHOST_IMAGE, false);
    }

    private void toggleMagicZoom() {
        // Inverts the stored value, which defaults to true, and writes it back as the string
        // "true" or "false"; on a fresh install the first tap stores "false".
        boolean state = !SettingManager.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true);
        SettingManager.getInstance(getContext()).putSetting("isInGameMagicZoomOn", String.valueOf(state));
        selectMenuItem(MenuAction.MAGIC_ZOOM, false);
    }

    public void enableGhostImage() {
        ghostImageOn = true;
    }

    public void disableGhostImage() {
        ghostImageOn = false;
    }

    public void disablePreviewImage() {
        previewImageOn = false;
    }

    /**
     * Rebuilds the items from the current flags and settings, then reopens the menu anchored to
     * the given view. Before onCreateView has set menuLayout, this call does nothing.
     */
    public void refreshMenu(View view) {
        if (menuLayout != null) {
            adapter.setItems(buildMenuItems());
            menuLayout.open(view, 75, true, true);
        }
    }
}
