/*
 * Shows a centered, fixed-width dialog that lists puzzle completion history between a start and an
 * end date. The constructor wires the views once. Each call to showHistory fills the date labels
 * and attaches a new adapter and vertical layout manager, after releasing any previous adapter.
 * When the base dialog reports a max-width change, onMaxWidthChanged switches the adapter between
 * its narrow and regular item layouts and rebinds the list. Closing by either path clears the
 * Glide memory cache.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import adapters.HistoryAdapter;
import com.bumptech.glide.Glide;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class CompletionHistoryDialog extends SlideDownDialog implements SlideDownDialog.MaxWidthListener {

    private CompositeButton closeButton;
    private RecyclerView historyList;
    private LinearLayoutManager layoutManager;
    private LabelView titleLabel, startDateLabel, endDateLabel;

    private HistoryAdapter adapter;

    public CompletionHistoryDialog(Context context) {
        super(context, R.layout.dialog_puzzle_completion_history, 250, true, true, false, true);

        // Registered before the views are looked up; onMaxWidthChanged tolerates a call that
        // arrives before showHistory because it checks the adapter and list for null.
        super.setMaxWidthListener(this);
        setupViews();
    }

    private String formatDate(long date) {

        // A new formatter is built on each call and uses the device locale for month names; for
        // example, a time on the 5th of March at 14:07 prints as 05 Mar 14:07 in an English
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        return dateFormat.format(date);
    }

    private void close() {
        dismiss();
    }

    private void setupViews() {

        // getDimension converts the dp resource to pixels, and the cast truncates any fraction
        // before the value becomes the window width.
        int dialogWidth = (int)getContext().getResources().getDimension(R.dimen.puzzle_history_dialog_list_width_dp);

        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        winParams.gravity = Gravity.CENTER;
        winParams.width = dialogWidth;
        getWindow().setAttributes(winParams);

        titleLabel = findViewById(R.id.lblDialogTitle);
        startDateLabel = findViewById(R.id.lblStartDate);
        endDateLabel = findViewById(R.id.lblEndDate);
        historyList = findViewById(R.id.puzzleHistoryList);
        closeButton = findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    public void showHistory(List historyItems, long startDate, long endDate) {

        // Releasing first means repeated calls do not keep the old adapter alive; the labels and
        // the list are then refilled from scratch.
        releaseAdapter();

        startDateLabel.setText(formatDate(startDate));
        endDateLabel.setText(formatDate(endDate));

        adapter = new HistoryAdapter(historyItems, getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        historyList.setHasFixedSize(true);
        historyList.setLayoutManager(layoutManager);
        historyList.setAdapter(adapter);
    }

    @Override
    public void onMaxWidthChanged(boolean changed, int orientation) {

        // Does nothing until showHistory has created an adapter. A changed value of true selects
        // the narrow item layout and false selects the regular one; the same layout manager
        // instance is reattached afterwards.
        if (adapter != null && historyList != null) {

            // the list is detached and reattached so the new item layout is applied
            if (changed) {

                historyList.setLayoutManager(null);
                historyList.setAdapter(null);

                adapter.setItemLayout(R.layout.puzzle_completion_history_item_narrow_layout);

                historyList.setLayoutManager(layoutManager);
                historyList.setAdapter(adapter);

            } else {

                historyList.setLayoutManager(null);
                historyList.setAdapter(null);

                adapter.setItemLayout(R.layout.puzzle_completion_history_item_layout);

                historyList.setLayoutManager(layoutManager);
                historyList.setAdapter(adapter);

            }
        }
    }

    /**
     * Both close paths clear the image memory cache. The adapter is released only by releaseAdapter
     * or the next showHistory.
     */
    @Override
    public void cancel() {
        // Calls the base dismiss rather than this class's override, so the cache is cleared only
        // once per cancel.
        super.dismiss();

        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        Glide.get(getContext()).clearMemory();
    }

    public void releaseAdapter() {

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }
}
