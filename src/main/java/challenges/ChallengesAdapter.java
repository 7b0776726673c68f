/*
 * Shows one RecyclerView page per difficulty name, each filled with rows for that difficulty's
 * challenges from ChallengeManager. Rows are rebuilt on every bind, so refreshItem re-reads the
 * challenges for a page. findPosition and getDifficultyAt map between difficulty names and page
 * positions. Taps on a row or its collect button hand the bound Challenge to the callbacks.
 */
package challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity_ND;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * One page per difficulty, listing its challenges: what to do, the progress and the reward. A tap
 * on a challenge shows its history; a completed challenge offers to collect its reward.
 */
public class ChallengesAdapter extends RecyclerView.Adapter<ChallengesAdapter.PageHolder> {

    private final Context context;
    private final List<String> difficulties;
    private final ChallengeListener.Callbacks callbacks;

    public ChallengesAdapter(AchievementsAndRewardsActivity_ND activity, List<String> difficulties, ChallengeListener.Callbacks callbacks) {
        this.context = activity;
        this.difficulties = difficulties;
        this.callbacks = callbacks;
    }

    /**
     * Matches case-insensitively and returns the first match, or -1 when no page has that
     * difficulty.
     */
    public int findPosition(String difficulty) {
        for (int i = 0; i < difficulties.size(); i++) {
            if (difficulties.get(i).equalsIgnoreCase(difficulty)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebinding re-queries ChallengeManager, so this is how a page shows new progress or a
     * collected reward.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Gives null outside the range, for example for the -1 that findPosition returns.
     */
    public String getDifficultyAt(int position) {
        return position >= 0 && position < difficulties.size() ? difficulties.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return difficulties.size();
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(context).inflate(R.layout.challenge_page_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        // Holders are recycled across pages, so without clearing, another difficulty's rows would
        // stay above the new ones.
        holder.list.removeAllViews();
        for (final Challenge challenge : ChallengeManager.getInstance(context).getChallenges(difficulties.get(position))) {
            // The title fills XX with the count and YY with the pieces. Progress is capped at the
            // count, so 7 finished puzzles toward a count of 5 shows 5 in place of XX. A collected
            // challenge shows the collected text instead.
            View row = LayoutInflater.from(context).inflate(R.layout.challenge_item_layout, holder.list, false);
            ((LabelView) row.findViewById(R.id.txtChallengeTitle)).setText(context.getResources().getString(R.string.challenge_description)
                    .replace("XX", String.valueOf(challenge.getCount())).replace("YY", String.valueOf(challenge.getPieces())));
            ((LabelView) row.findViewById(R.id.txtChallengeProgress)).setText(challenge.isCollected()
                    ? context.getResources().getString(R.string.challenge_reward_collected)
                    : context.getResources().getString(R.string.challenge_progress)
                    .replace("XX", String.valueOf(Math.min(challenge.getHistory().size(), challenge.getCount()))).replace("YY", String.valueOf(challenge.getCount())));
            ((LabelView) row.findViewById(R.id.txtChallengeReward)).setText(String.valueOf(challenge.getReward()));
            CompositeButton collectButton = row.findViewById(R.id.btnCollectReward);
            // For example, a history of 5 against a count of 5, not yet collected, shows the
            // button; once collected it is GONE.
            collectButton.setVisibility(challenge.isCompleted() && !challenge.isCollected() ? View.VISIBLE : View.GONE);
            collectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is attached even when the button is GONE; a hidden button
                    // receives no clicks.
                    callbacks.onRewardRequested(challenge);
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onChallengeSelected(challenge);
                }
            });
            holder.list.addView(row);
        }
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final LinearLayout list;

        PageHolder(View itemView) {
            super(itemView);
            list = itemView.findViewById(R.id.pnlChallengeList);
        }
    }
}
