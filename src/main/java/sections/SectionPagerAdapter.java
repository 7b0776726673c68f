/*
 * Turns a list of sections into pages, each a vertical grid RecyclerView holding a PuzzleAdapter
 * over that section's items. updateWidth computes one column count and tile size shared by all
 * pages, and onBindViewHolder reads them, so a new width reaches only pages bound afterwards.
 * Every page tells the LoadingListener whether it rests at its top each time its scrolling
 * settles.
 */
package sections;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.catalog.PuzzleSection;
import app.config.AppUtils;
import puzzlelist.PuzzleAdapter;
import puzzlelist.PuzzleListListener;
import tek.games.net.jigsawpuzzle.R;

/**
 * One page per section, each a grid of the section's tiles sized to the given width.
 */
public class SectionPagerAdapter extends RecyclerView.Adapter<SectionPagerAdapter.PageHolder> {

    private final Activity activity;
    /**
     * Raw list; elements are cast to PuzzleSection when read.
     */
    private ArrayList sections;
    private final PuzzleListListener listener;
    private final SectionsDialogs.LoadingListener loadingListener;
    private int spanCount;
    private int itemWidth;
    private int itemHeight;

    public SectionPagerAdapter(Activity activity, ArrayList sections, int width, PuzzleListListener listener, SectionsDialogs.LoadingListener loadingListener) {
        this.activity = activity;
        this.sections = sections;
        this.listener = listener;
        this.loadingListener = loadingListener;
        // Sizes are computed here so that the first bind already has them.
        updateWidth(activity, width);
    }

    /**
     * As many columns as fit tiles of at least 130 dp (140 dp on tablets), never fewer than 2;
     * the height follows the puzzle mask ratio.
     */
    public void updateWidth(Context context, int width) {
        // Left plus right padding of one tile, matching the per-side padding that
        // PuzzleAdapter.bindTile sets.
        int padding = 2 * ((int) context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) - AppUtils.dpToPx(context, 2));
        int minItemWidth = AppUtils.dpToPx(context, AppUtils.isTabletDevice(context) ? 140 : 130);
        // Example: width 1080 px, minItemWidth 390 px and padding 10 px give 1080 / 400 = 2
        // columns, and itemWidth = 540 - 10 = 530 px.
        spanCount = Math.max(2, width / (minItemWidth + padding));
        itemWidth = width / spanCount - padding;
        // The dimension is read as a plain ratio and multiplied into the width, then rounded.
        itemHeight = Math.round(itemWidth * context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio));
    }

    /**
     * Nothing is notified; the caller must refresh the pages.
     */
    public void setSections(ArrayList sections) {
        this.sections = sections;
    }

    /**
     * Rebinds only that page, which gives it a fresh layout manager and adapter.
     */
    public void selectIndex(int index) {
        notifyItemChanged(index);
    }

    public PuzzleSection getSection(int index) {
        // An index at or past the end gives null instead of throwing.
        return index < sections.size() ? (PuzzleSection) sections.get(index) : null;
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView list = (RecyclerView) LayoutInflater.from(activity).inflate(R.layout.puzzle_section_page, parent, false);
        // Added once per page view, so a recycled page keeps a single listener.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // canScrollVertically(-1) is false when the list cannot scroll further up, so
                    // true is reported at the top.
                    loadingListener.onLoadingChanged(!recyclerView.canScrollVertically(-1));
                }
            }
        });
        return new PageHolder(list);
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        PuzzleSection section = (PuzzleSection) sections.get(position);
        holder.list.setLayoutManager(new GridLayoutManager(activity, spanCount));
        holder.list.setAdapter(new PuzzleAdapter(section.getItems(), section.getUuid(), itemWidth, itemHeight, true, activity, listener));
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final RecyclerView list;

        PageHolder(RecyclerView list) {
            super(list);
            this.list = list;
        }
    }
}
