/*
 * Displays one language row and shows its selection through the border background. bind fills in
 * the name and image, and passes taps on the border to the adapter's selectItem, which updates the
 * flags and calls notifyItemChanged so the row is bound again with the new border.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class LanguageViewHolder extends RecyclerView.ViewHolder {

    //ui widgets
    private ImageView imageView;
    private LabelView labelView;
    private LanguageAdapter adapter;
    private RelativeLayout border;

    public LanguageViewHolder(View itemView, LanguageAdapter adapter) {
        super(itemView);

        this.adapter = adapter;

        labelView = itemView.findViewById(R.id.labelView);
        imageView  = itemView.findViewById(R.id.imageView);
        border  = itemView.findViewById(R.id.labelViewBorder);
    }


    private void updateBorder(LanguageItem item)
    {
        if (item.isSelected())
            border.setBackgroundResource(R.drawable.floating_frame_dark_selected);
        else
            border.setBackgroundResource(R.drawable.floating_frame_dark);
    }

    public void bind(final LanguageItem item) {

        labelView.setText(item.getName());
        imageView.setImageResource(item.getImageResId());

        //Click listener
        border.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //select this item
                adapter.selectItem(item);
            }
        });

        //Initial border
        updateBorder(item);

    }
}
