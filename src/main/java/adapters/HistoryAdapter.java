/*
 * Binds completion records to rows of a RecyclerView, one row per list element, each cast to
 * PuzzleItem. Rows are inflated from itemLayout, which setItemLayout may swap, and each holder
 * looks up its picture and two labels once. onBindViewHolder then fills them from the record.
 * release drops the list, after which getItemCount reports 0 and the list shows empty.
 */
package adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.catalog.PuzzleItem;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Rows of a challenge's completion history: the puzzle's picture, when it was completed, its piece
 * count and play time.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private List items;
    private final Context context;
    private int itemLayout = R.layout.puzzle_completion_history_item_layout;

    public HistoryAdapter(List items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Only holders created after this call use the new layout, which must contain the three ids
     * HistoryViewHolder looks up.
     */
    public void setItemLayout(int layoutResId) {
        this.itemLayout = layoutResId;
    }

    public void release() {
        items = null;
        notifyDataSetChanged();
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // Every element must be a PuzzleItem, or this cast throws.
        PuzzleItem item = (PuzzleItem) items.get(position);
        holder.dateLabel.setText(new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(item.getCreatedTime()));
        // In the details string, "XX" takes the piece count and "YY" the play time; for example,
        // 125 play seconds become "02:05".
        holder.detailsLabel.setText(context.getResources().getString(R.string.history_item_details)
                .replace("XX", String.valueOf(item.getPieceCount()))
                .replace("YY", DateUtils.formatElapsedTime(item.getPlaySeconds())));
        Glide.with(context).load(item.getLocalImagePath(context)).centerCrop().into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        // A released adapter (items null) counts as empty, so no row is bound after release.
        return items != null ? items.size() : 0;
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final LabelView dateLabel;
        final LabelView detailsLabel;

        HistoryViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imgHistoryThumbnail);
            dateLabel = itemView.findViewById(R.id.lblHistoryDate);
            detailsLabel = itemView.findViewById(R.id.lblHistoryDetails);
        }
    }
}
