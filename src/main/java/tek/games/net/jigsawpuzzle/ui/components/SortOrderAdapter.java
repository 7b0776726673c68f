/*
 * Selection state lives in the SortOrderItem objects of the list passed in, which is changed in
 * place. Each bind sets a click listener on the row's border that calls selectItem. selectItem
 * plays the click sound, moves the selection to the tapped item and redraws the rows. It then
 * writes the setting and only after that calls the listener.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.config.SettingManager;
import audio.SoundManager;
import dialogs.SortSectionDialog;
import tek.games.net.jigsawpuzzle.R;

/**
 * Lists the sort orders; a tap selects one, stores it as sectionItemsSortOrder and reports it.
 */
public class SortOrderAdapter extends RecyclerView.Adapter<SortOrderAdapter.SortOrderViewHolder> {

    private final List<SortOrderItem> items;
    private final Context context;
    private final SortSectionDialog.SortOrderListener listener;

    public SortOrderAdapter(List<SortOrderItem> items, Context context, SortSectionDialog.SortOrderListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    private void selectItem(SortOrderItem item) {
        SoundManager.getInstance(context).playEffect("button_click", 50);
        // Items are compared by identity, so the tapped item becomes selected and every other item
        // is cleared.
        for (SortOrderItem other : items) {
            other.setSelected(other == item);
        }
        // The whole list is redrawn because two rows change: the one losing the highlight and the
        // one gaining it.
        notifyDataSetChanged();
        // The order is stored in its toString form, so whatever reads this setting has to parse
        // that form. It is written before the listener runs, so a listener that reads the setting
        // sees the new order.
        SettingManager.getInstance(context).putSetting("sectionItemsSortOrder", item.getValue().toString());
        if (listener != null) {
            listener.onSortOrderChanged(item.getValue());
        }
    }

    @Override
    public SortOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SortOrderViewHolder(LayoutInflater.from(context).inflate(R.layout.section_items_sort_row_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(SortOrderViewHolder holder, int position) {
        final SortOrderItem item = items.get(position);
        holder.label.setText(item.getLabelResId());
        // Both backgrounds are set explicitly so that a recycled row does not keep the highlight
        // of the row it showed before.
        holder.border.setBackgroundResource(item.isSelected() ? R.drawable.floating_frame_dark_selected : R.drawable.floating_frame_dark);
        // Only the border view takes the tap, not the whole row.
        holder.border.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SortOrderViewHolder extends RecyclerView.ViewHolder {
        final View border;
        final LabelView label;

        SortOrderViewHolder(View itemView) {
            super(itemView);
            border = itemView.findViewById(R.id.labelViewBorder);
            label = itemView.findViewById(R.id.labelView);
        }
    }
}
