/*
 * Backs a RecyclerView list of languages. Each row gets a LanguageViewHolder that calls selectItem
 * when tapped. selectItem moves the single selected flag from the old item to the tapped one,
 * refreshes both rows, plays a click and reports the choice to the listener.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import audio.SoundManager;
import dialogs.LanguageSettings;

public class LanguageAdapter extends RecyclerView.Adapter {

    /**
     * Raw list, so every element must be a LanguageItem, since bindItem and selectItem cast each
     * one.
     */
    private ArrayList items;
    private Context context;
    private LanguageSettings.LanguageSelectionListener listener;

    public LanguageAdapter(ArrayList items, Context context, LanguageSettings.LanguageSelectionListener callback) {


        //array adapter to bind items
        this.items = items;
        this.context = context;
        listener = callback;
    }

    private void playEffect(long delay, String name)
    {
        //Play game sound effect based on name
        if (context!=null)
            SoundManager.getInstance(context).playEffect(name, delay);
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //map row layout
        View customLayoutView = LayoutInflater.from(context).inflate(R.layout.app_language_selection_row_layout, null);

        return new LanguageViewHolder(customLayoutView, this);
    }

    public void bindItem(LanguageViewHolder holder, int position) {

        holder.bind((LanguageItem) items.get(position));
    }

    public void selectItem(LanguageItem languageItem)
    {
        //find new position of item
        int position = -1;
        int previousPosition = -1;

        // One pass finds both indexes, and with duplicate codes or several selected items the last
        // match wins.
        for (int i = 0; i < items.size() ; i++) {

            if (languageItem.getCode().equalsIgnoreCase(((LanguageItem) items.get(i)).getCode()))
                position = i;

            if (((LanguageItem) items.get(i)).isSelected())
                previousPosition = i;
        }

        //check if there is item to deselect, and one to select
        if ((position!=-1) && (previousPosition!=-1))
        {
            playEffect(50, "button_click");
            //deselect existing
            ((LanguageItem) items.get(previousPosition)).setSelected(false);
            notifyItemChanged(previousPosition);

            //select new
            ((LanguageItem) items.get(position)).setSelected(true);
            notifyItemChanged(position);

            //pass callback
            if (listener!=null)
                listener.onLanguageSelected(languageItem);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindItem((LanguageViewHolder) holder, position);

    }
}
