/*
 * Shows a centred list of sort orders for section items in a RecyclerView and reports the outcome
 * through SortOrderListener. The current order is read from settings when the dialog is built and
 * is passed to every list item. The static helpers let other code read the stored order, and
 * whether choosing one is allowed, without opening the dialog. Closing or cancelling notifies the
 * listener with null.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;
import app.config.SettingManager;
import sorting.SortOrder;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.SortOrderAdapter;
import tek.games.net.jigsawpuzzle.ui.components.SortOrderItem;

public class SortSectionDialog extends SlideDownDialog {

    private RecyclerView recyclerView;
    private SortOrderAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SortOrder sortOrder;
    private SortOrderListener listener;
    /**
     * Once computed, the result is kept for the life of the process, so later changes to settings
     * or to the database are ignored. A false result computed before the database was initialised
     * also stays in place.
     */
    private static Boolean cachedSortAllowed;

    public SortSectionDialog(Context context, SortOrderListener listener) {
        super(context, R.layout.dialog_section_items_sort_selection, 250L, true, true, false, true);
        this.sortOrder = loadSortOrder(context);
        this.listener = listener;
        setupRecyclerView();
    }
    private void setupRecyclerView() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);
        adapter = createAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView = findViewById(R.id.sortSelectionList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    public static boolean isSortOrderEnabled(Context context) {
        if(cachedSortAllowed == null) {
            // Sorting is allowed on a test device or when allowSectionItemsSort is on (true if
            // unset). The database must also be initialised, with a purchased count above 1 and a
            // remote count above 10.
            if((AppUtils.isTestDevice() || SettingManager.getInstance(context).getBoolean("allowSectionItemsSort", true)) &&
                    PuzzleListDatabase.isInitialized() && PuzzleListDatabase.peekInstance().getPurchasedCount() > 1 &&
                        PuzzleListDatabase.peekInstance().getRemoteCount() > 10) {
                cachedSortAllowed = true;
            } else {
                cachedSortAllowed = false;
            }
        }
        return cachedSortAllowed;
    }
    public static SortOrder loadSortOrder(Context context) {
        try {
            // An unknown stored name makes valueOf throw; the error is logged and DEFAULT is
            // returned.
            SortOrder defaultSortOrder = SortOrder.valueOf(SettingManager.getInstance(context).getString("defaultSectionItemsSortOrder", SortOrder.DEFAULT.toString()));
            if(isSortOrderEnabled(context)) {
                // The user's own choice applies only when sorting is enabled, falling back to the
                // stored default.
                return SortOrder.valueOf(SettingManager.getInstance(context).getString("sectionItemsSortOrder", defaultSortOrder.toString()));
            } else {
                return defaultSortOrder;
            }
        } catch(Exception e) {
            AppUtils.logException(e);
        }
        return SortOrder.DEFAULT;
    }
    private SortOrderAdapter createAdapter(Context context) {
        List<SortOrderItem> items = new ArrayList<>();
        items.add(new SortOrderItem(sortOrder, SortOrder.DEFAULT, R.string.sort_by_default));
        items.add(new SortOrderItem(sortOrder, SortOrder.ALPHABETICALLY, R.string.sort_by_alphabetically));
        // The two usage-based orders are offered only when allowPackUsageSorting is on, which it
        // is when unset.
        if(SettingManager.getInstance(context).getBoolean("allowPackUsageSorting", true)) {
            items.add(new SortOrderItem(sortOrder, SortOrder.MOST_POPULAR_FIRST_COMPLETED_LAST, R.string.sort_by_most_popular_first));
            items.add(new SortOrderItem(sortOrder, SortOrder.NEWEST_FIRST_COMPLETED_LAST, R.string.sort_by_newest_first));
        }
        items.add(new SortOrderItem(sortOrder, SortOrder.DEFAULT_COMPLETED_LAST, R.string.sort_by_completed_last));
        return new SortOrderAdapter(items, getContext(), listener);
    }
    @Override
    public void cancel() {
        // Both close paths pass null, so the listener must handle a null order.
        super.dismiss();
        if(listener != null) {
            listener.onSortOrderChanged(null);
        }
    }
    @Override
    public void dismiss() {
        super.dismiss();
        if(listener != null) {
            listener.onSortOrderChanged(null);
        }
    }
    public interface SortOrderListener {
        void onSortOrderChanged(SortOrder sortOrder);
    }
}
