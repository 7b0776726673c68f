package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.config.AppUtils;
import puzzle.piece.JigsawPiece;

/**
 * Adapter of the piece tray. Visible pieces are listed; pieces hidden by a tray filter are kept
 * aside until shown again. A piece leaves the list when its drag starts and comes back through
 * addItem.
 */
public class PieceAdapter extends RecyclerView.Adapter<PieceViewHolder> {

    /**
     * Both lists hold JigsawPiece. A given list is used as is, not copied, so the caller shares
     * it.
     */
    private ArrayList visibleItems;
    private ArrayList hiddenItems = new ArrayList();
    private Context context;
    private DragContainer dragContainer;
    private PieceAdapterCallback listener;

    public interface PieceAdapterCallback {
        void onCountChanged(int visibleCount, int hiddenCount);
    }

    public PieceAdapter(ArrayList pieces, Context context, DragContainer dragContainer, PieceAdapterCallback callback) {
        this.visibleItems = (pieces != null) ? pieces : new ArrayList();
        this.context = context;
        this.dragContainer = dragContainer;
        this.listener = callback;
    }

    private void notifyCount() {
        if (listener != null)
            listener.onCountChanged(visibleItems.size(), hiddenItems.size());
    }

    @Override
    public PieceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A vertical tray stacks pieces as wide as the tray; a horizontal one lines them up as
        // high as the tray.
        boolean horizontal = parent instanceof RecyclerView
                && ((RecyclerView) parent).getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) ((RecyclerView) parent).getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL;
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(horizontal
                ? new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With one side wrap_content, the view takes its size from the piece bitmap and keeps its
        // aspect ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = AppUtils.dpToPx(context, 4);
        imageView.setPadding(padding, padding, padding, padding);

        return new PieceViewHolder(imageView, this);
    }

    @Override
    public void onBindViewHolder(PieceViewHolder holder, int position) {
        holder.bind((JigsawPiece) visibleItems.get(position));
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    public ArrayList getVisibleItems() {
        return visibleItems;
    }

    public ArrayList getHiddenItems() {
        return hiddenItems;
    }

    /**
     * A new list, visible pieces before hidden ones; changing it leaves the adapter's lists alone.
     */
    public ArrayList getAllItems() {
        ArrayList all = new ArrayList(visibleItems);
        all.addAll(hiddenItems);
        return all;
    }

    /**
     * Counts the original pieces inside every tray item, hidden ones included.
     */
    public int getAllInnerItemsCount() {
        int count = 0;
        for (Object piece : getAllItems())
            count += ((JigsawPiece) piece).countIds();
        return count;
    }

    public boolean containsItem(JigsawPiece piece, boolean visibleOnly) {
        return visibleItems.contains(piece) || (!visibleOnly && hiddenItems.contains(piece));
    }

    /**
     * The position is clamped to the list, so any index adds the piece.
     */
    public void addItem(int position, JigsawPiece piece, boolean animate, boolean animateRemove) {
        if (piece == null) return;
        // Worked example: with 3 visible pieces, position 10 becomes 3 and -1 becomes 0.
        position = Math.max(0, Math.min(position, visibleItems.size()));
        visibleItems.add(position, piece);
        if (animate) notifyItemInserted(position);
        else notifyDataSetChanged();
        notifyCount();
    }

    public void removeItem(int position, boolean animate) {
        // An out-of-range position changes nothing and reports no count.
        if (position < 0 || position >= visibleItems.size()) return;
        visibleItems.remove(position);
        if (animate) notifyItemRemoved(position);
        else notifyDataSetChanged();
        notifyCount();
    }

    public void hideItem(int position, boolean animate) {
        if (position < 0 || position >= visibleItems.size()) return;
        // Added to the hidden list before removeItem runs, so the count it reports already
        // includes this piece.
        hiddenItems.add(visibleItems.get(position));
        removeItem(position, animate);
    }

    public void showHiddenItem(int hiddenPosition, int position, boolean animate) {
        if (hiddenPosition < 0 || hiddenPosition >= hiddenItems.size()) return;
        addItem(position, (JigsawPiece) hiddenItems.remove(hiddenPosition), animate, false);
    }

    /**
     * Hands the piece of the holder to the drag container, anchored for the tray side. The piece
     * remembers its tray index, so a failed drop puts it back there.
     */
    public boolean startDrag(PieceViewHolder holder, AdPosition anchor) {
        // NO_POSITION (-1) while a layout is pending is rejected below.
        int position = holder.getAdapterPosition();
        if (dragContainer == null || position < 0 || position >= visibleItems.size()) return false;
        JigsawPiece piece = (JigsawPiece) visibleItems.get(position);
        piece.setDragAnchor(anchor);
        // Saved before removal, so it names the slot the piece leaves.
        piece.setInventoryIndex(position);
        if (dragContainer.beginDrag(holder.itemView, null, piece, 0, "i", -1)) {
            // Removed only after the drag has begun; a refused drag leaves the tray as it was.
            removeItem(position, false);
            return true;
        }
        return false;
    }

    public void dispose() {
        // Bitmaps of hidden pieces are freed too. After dispose no counts are reported, and
        // startDrag always returns false because dragContainer is null.
        for (Object piece : getAllItems())
            ((JigsawPiece) piece).clearBitmaps(true);
        visibleItems.clear();
        hiddenItems.clear();
        listener = null;
        dragContainer = null;
    }
}
