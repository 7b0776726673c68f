/*
 * Binds a list of menu entries into rows, each showing an icon, a text and an optional badge. A
 * tap passes the entry to the MenuItemClickListener. The list can be swapped whole with setItems,
 * which redraws every row.
 */
package menuitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;

/**
 * Shows the menu entries; a tap reports the entry to the menu.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuItemViewHolder> {

    private ArrayList<MenuItem> items;
    private final Context context;
    private final MenuItemClickListener listener;

    public MenuAdapter(ArrayList<MenuItem> items, Context context, MenuItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /**
     * The new list replaces the old reference without being copied, and every row is rebound.
     */
    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuItemViewHolder(LayoutInflater.from(context).inflate(R.layout.menu_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuItemViewHolder holder, int position) {
        final MenuItem item = items.get(position);
        holder.icon.setImageResource(item.getIconResId());
        holder.text.setText(item.getTextResId());
        // A null badge hides the badge view; any other value, even an empty one, shows it.
        holder.badge.setVisibility(item.getBadge() != null ? View.VISIBLE : View.GONE);
        holder.badge.setText(item.getBadge());
        // The click hands back the entry captured at bind time, not a position, so rebinding after
        // setItems replaces it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the three views of one menu row, looked up once per inflated row.
     */
    static class MenuItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView text;
        final TextView badge;

        MenuItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.menuItemIcon);
            text = itemView.findViewById(R.id.menuItemText);
            badge = itemView.findViewById(R.id.menuItemBadge);
        }
    }
}
