/*
 * Each bind fills a reused row from the PurchaseItem at that position and hands a tap on that row
 * to the LayoutHelper. The list is held by reference, and setItems only swaps it without telling
 * the RecyclerView, so a caller follows it with refresh, which rebinds every row. A null list
 * counts as empty.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

/**
 * Grid adapter of the coin store: icon, amount, price, bonus and no-ads badges per offer. An
 * offer that is not available is dimmed and does not take taps.
 */
public class PieceLoader extends RecyclerView.Adapter<PieceLoader.PurchaseViewHolder> {

    private List items;
    private final Context context;
    private final LayoutHelper listener;

    public PieceLoader(List items, Context context, LayoutHelper listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Rows already on screen keep the old offers until refresh is called.
     */
    public void setItems(List items) {
        this.items = items;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PurchaseViewHolder(LayoutInflater.from(context).inflate(R.layout.purchase_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(PurchaseViewHolder holder, int position) {
        final PurchaseItem item = (PurchaseItem) items.get(position);
        holder.icon.setImageResource(item.getIconResId());
        holder.label.setText(item.getLabel());
        holder.price.setText(item.getPrice());
        // The XX placeholder in the localized text is replaced by the number, so a saleValue of 20
        // puts 20 where XX stood.
        holder.sale.setText(context.getString(R.string.sale_xx_percent).replace("XX", String.valueOf(item.getSaleValue())));
        // The text is set even when the badge is hidden, which happens for any saleValue of 0 or
        // less.
        holder.sale.setVisibility(item.getSaleValue() > 0 ? View.VISIBLE : View.GONE);
        holder.noAds.setVisibility(item.isNoAds() ? View.VISIBLE : View.GONE);
        // Alpha and enabled state are set on every bind, because a recycled row would otherwise
        // keep the dimmed or enabled state of the offer it showed before.
        holder.itemView.setAlpha(item.isAvailable() ? 1f : 0.4f);
        holder.itemView.setEnabled(item.isAvailable());
        // A new listener is made on every bind so that it holds the offer this row shows now, not
        // the one it showed before being recycled.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClicked(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class PurchaseViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final LabelView label, price, sale, noAds;

        PurchaseViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imgPurchaseItemIcon);
            label = itemView.findViewById(R.id.txtPurchaseItemLabel);
            price = itemView.findViewById(R.id.txtPurchaseItemPrice);
            sale = itemView.findViewById(R.id.txtPurchaseItemSale);
            noAds = itemView.findViewById(R.id.txtPurchaseItemNoAds);
        }
    }
}
