/*
 * Shows the player's challenges in a ViewPager2 with one tab per difficulty, opens a challenge's
 * completion history, and offers to collect its reward. onCreate sets the layout and posts
 * initViews 50 ms later on the handler. initViews builds the history dialog and the pager, and it
 * finishes the activity if any step throws. Adapter callbacks send a selected challenge to
 * showChallengeDetail and a reward request to showRewardDialog. A positive answer there calls
 * collectReward, which syncs purchases and hands off to VerifyChallengeCallback and
 * VerifyChallengeTask; those reach back through the package-private handler, contentHolder,
 * logAnalyticsEvent, resetChallengeTab and removeChallengeItem.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;
import app.config.ScreenLayout;
import app.config.SettingManager;

import dialogs.CompletionHistoryDialog;
import dialogs.ConfirmationDialog;

import java.util.ArrayList;
import java.util.List;

import challenges.Challenge;
import challenges.ChallengeListener;
import challenges.ChallengeManager;
import challenges.ChallengesAdapter;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class AchievementsAndRewardsActivity_ND
	extends CustomAppThemedActivityBase
{

	/**
	 * Package-private because VerifyChallengeTask uses it as the view the reward bursts are drawn
	 * over.
	 */
	LinearLayout contentHolder;
	private ViewPager2 challengesViewPager;
	private TabLayout challengesTabLayout;
	private LabelView difficultyLabel;
	private ChallengesAdapter challengesAdapter;

	private CompletionHistoryDialog achievementDialog;
	private ConfirmationDialog rewardDialog;

	/**
	 * Shared with VerifyChallengeCallback, which posts the verification task on it; the
	 * no-argument Handler binds to the looper of the thread that constructs the activity.
	 */
	final Handler handler;

	public AchievementsAndRewardsActivity_ND()
	{
		super();

		handler = new Handler();
	}

	/**
	 * The action becomes the event name and the value is stored under the bundle key "action", so
	 * ("invalid_challenge", "10001") logs invalid_challenge with action=10001.
	 */
	final void logAnalyticsEvent(final String action, final String value)
	{
		final Bundle bundle;

		bundle = new Bundle();
		bundle.putString("action", value);

		AppUtils.logAnalyticsEvent(getApplicationContext(), action, bundle);
	}

	/**
	 * Runs 50 ms after onCreate; the content holder stays invisible while the pager is built and
	 * is shown only if every step before it succeeds.
	 */
	private void initViews()
	{
		try
		{
			contentHolder = findViewById(R.id.pnlContentHolder);

			challengesViewPager = findViewById(R.id.challengesViewPager);
			challengesTabLayout = findViewById(R.id.challengesTabLayout);

			difficultyLabel = findViewById(R.id.txtChallengeDifficulty);
			difficultyLabel.setVisibility(View.GONE);

			contentHolder.setVisibility(View.INVISIBLE);

			achievementDialog = new CompletionHistoryDialog(this);

			//the difficulty label is hidden in phone landscape
			if (ScreenLayout.detectLayout(this) != ScreenLayout.PHONE_LANDSCAPE)
				difficultyLabel.setVisibility(View.VISIBLE);

			setupChallengePager();

			contentHolder.setVisibility(View.VISIBLE);

			SettingManager.getInstance(this).putSetting("readyForChallengeHintCount", "100");
		}
		catch (Exception e)
		{
			AppUtils.logException(e);

			finish();
		}
	}



	/**
	 * setLoadingVisible(false) shows the body with the loading indicator while purchases sync;
	 * VerifyChallengeTask later calls resetChallengeTab to hide it again.
	 */
	private void collectReward(final Challenge challenge)
	{
		try
		{
			setLoadingVisible(false);

			PuzzleListDatabase.getInstance(this).syncPurchases(new VerifyChallengeCallback(this, challenge));
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
	}

	/**
	 * Tries four sources in turn: the stored tab selection, the difficulty ChallengeManager saved
	 * with the fetched challenges, a second read of the stored selection, and finally a
	 * recommendation from total stars. The comparisons are strict, so 1200 stars gives
	 * Professional, exactly 1000 gives Advance, and 250 gives Beginner; an uninitialized database
	 * always gives Beginner.
	 */
	private String getSelectedDifficulty()
	{
		String difficulty;
		int stars;

		difficulty = SettingManager.getInstance(this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");

		if (difficulty.length() == 0)
		{
			//fall back to the difficulty saved with the fetched challenges
			if (ChallengeManager.getInstance(this).hasSavedDifficulty(true))
				difficulty = ChallengeManager.getInstance(this).getSavedDifficulty();

			if (difficulty.length() == 0)
			{
				difficulty = SettingManager.getInstance(this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");

				if (difficulty.length() == 0)
				{
					//we have not found any record of a previous selected difficulty so we recommend one
					if (PuzzleListDatabase.isInitialized() == false)
					{
						difficulty = "Beginner";
					}
					else
					{
						stars = PuzzleListDatabase.peekInstance().getTotalStars();

						if (stars > 1500)
							difficulty = "Master";
						else if (stars > 1000)
							difficulty = "Professional";
						else if (stars > 500)
							difficulty = "Advance";
						else if (stars > 250)
							difficulty = "Intermediate";
						else
							difficulty = "Beginner";
					}
				}
			}
		}

		return (difficulty);
	}

	/**
	 * Called first by VerifyChallengeTask so the body reappears without the loading indicator once
	 * verification starts.
	 */
	final void resetChallengeTab()
	{
		setBodyVisibilityHideLoading(View.VISIBLE);
	}

	/**
	 * Despite the name, this refreshes the pager page of the given difficulty rather than deleting it;
	 * it does nothing before the adapter exists.
	 */
	final void removeChallengeItem(final String selectedDifficulty)
	{
		int index;

		try
		{
			if (challengesAdapter != null)
			{
				index = challengesAdapter.findPosition(selectedDifficulty);

				challengesAdapter.refreshItem(index);
			}
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
	}

	/**
	 * The order of this list fixes each difficulty's tab position, and its spellings must match
	 * those compared in onConfigureTab and returned by getSelectedDifficulty, or findPosition will
	 * not locate them.
	 */
	private void setupChallengePager()
	{
		List<String> difficulties;
		String difficulty;
		int index;

		difficulties = new ArrayList<>();

		difficulties.add("Beginner");
		difficulties.add("Intermediate");
		difficulties.add("Advance");
		difficulties.add("Professional");
		difficulties.add("Master");

		challengesAdapter = new ChallengesAdapter(this, difficulties, new ChallengeListener.Callbacks() {
			@Override
			public void onChallengeSelected(Challenge challenge) {
				showChallengeDetail(challenge);
			}

			@Override
			public void onRewardRequested(Challenge challenge) {
				showRewardDialog(challenge);
			}
		});

		challengesViewPager.setAdapter(challengesAdapter);

		// autoRefresh is false, so the tabs are not rebuilt when the adapter's data changes;
		// smoothScroll is true for taps on a tab.
		new TabLayoutMediator(challengesTabLayout, challengesViewPager, false, true, new TabLayoutMediator.TabConfigurationStrategy()
		{
			@Override
			public void onConfigureTab(TabLayout.Tab tab, int position)
			{
				String difficulty;

				difficulty = challengesAdapter.getDifficultyAt(position);
				if (difficulty.equalsIgnoreCase("Beginner"))
				{
					tab.setText(R.string.challenge_difficulty_beginner);
				}
				else if (difficulty.equalsIgnoreCase("Intermediate"))
				{
					tab.setText(R.string.challenge_difficulty_intermediate);
				}
				else if (difficulty.equalsIgnoreCase("Advance"))
				{
					tab.setText(R.string.challenge_difficulty_advance);
				}
				else if (difficulty.equalsIgnoreCase("Professional"))
				{
					tab.setText(R.string.challenge_difficulty_professional);
				}
				else if (difficulty.equalsIgnoreCase("Master"))
				{
					tab.setText(R.string.challenge_difficulty_master);
				}
			}
		}).attach();

		// Storing the tab's difficulty here is what lets getSelectedDifficulty restore the same
		// tab on the next visit.
		challengesTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}

			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				String difficulty;

				difficulty = challengesAdapter.getDifficultyAt(tab.getPosition());
				if (difficulty != null)
					SettingManager.getInstance(AchievementsAndRewardsActivity_ND.this).putSetting("ChallengeDifficultyGroupGroupSelectedItem", difficulty);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}
		});

		// Guards against a null or empty result before looking up the starting page.
		difficulty = getSelectedDifficulty();
		if (difficulty == null || difficulty.length() == 0)
			difficulty = "Beginner";

		index = challengesAdapter.findPosition(difficulty);

		// false jumps straight to the restored page without scrolling through the ones before it.
		challengesViewPager.setCurrentItem(index, false);
	}

	/**
	 * The mapping is inverted: true hides the body and false shows it, both through
	 * setBodyVisibilityShowLoading.
	 */
	private void setLoadingVisible(final boolean value)
	{
		if (value)
			setBodyVisibilityShowLoading(View.INVISIBLE);
		else
			setBodyVisibilityShowLoading(View.VISIBLE);
	}

	/**
	 * One dialog is reused while it exists and is cleared on dismissal or after any answer, so the
	 * next call builds a new one. Its listener acts on the challenge passed to the call that
	 * created it.
	 */
	public void showRewardDialog(final Challenge challenge)
	{
		String message;

		if (challenge == null)
			return;

		if (rewardDialog == null)
		{
			rewardDialog = new ConfirmationDialog(this, true, new ConfirmationDialog.ConfirmationListener()
			{
				@Override
				public void onDismissed()
				{
					rewardDialog = null;
				}

				@Override
				public void onResponse(String selectedItem)
				{
					if (rewardDialog != null)
					{
						// Only an answer equal to "Positive", ignoring case, starts collection;
						// any other answer just closes the dialog.
						if (selectedItem.equalsIgnoreCase("Positive"))
							collectReward(challenge);

						rewardDialog.dismiss();

						rewardDialog = null;
					}
				}
			});

			rewardDialog.configure(R.string.challenge_completed,
				R.drawable.ic_achievements_alt_white_48dp,
				R.string.collect_challenge_reward_message,
				R.string.collect_reward,
				R.drawable.ic_puzzle_gold_coin_48dp,
				R.string.cancel,
				R.drawable.ic_clear_white_48dp,
				-1,
				-1);
		}

		// The XX placeholder is wrapped in a font color tag and newlines become <br /> for HTML
		// display, so "Earn XX coins" with a reward of 300 becomes "Earn <font
		// color=#fad100>300</font> coins".
		message = getResources().getString(R.string.collect_challenge_reward_message).replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />");
		message = message.replace("XX", String.valueOf(challenge.getReward()));
		rewardDialog.setQuestionText(message);

		message = getResources().getString(R.string.collect_challenge_reward_footer_message);
		rewardDialog.setFooterText(message);

		rewardDialog.show();
	}

	/**
	 * achievementDialog is created in initViews, which runs before the pager can deliver any
	 * selection.
	 */
	public void showChallengeDetail(final Challenge challenge)
	{
		if (challenge == null)
			return;

		achievementDialog.showHistory(challenge.getHistory(), challenge.getStartTime(), challenge.getEndTime());
		achievementDialog.show();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// Finishing here lets overridePendingTransition apply the slide-right animation to this
		// exit.
		finish();

		//this line defines the transition from this activity to the next one in the stack
		overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
	}

	/**
	 * The null check covers a configuration change that arrives before the delayed initViews has
	 * found the label; visibility follows the same phone-landscape rule as initViews.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);

			if (difficultyLabel != null)
			{
				if (ScreenLayout.detectLayout(this) != ScreenLayout.PHONE_LANDSCAPE)
					difficultyLabel.setVisibility(View.VISIBLE);
				else
					difficultyLabel.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When content is not allowed, neither the layout nor initViews is set up.
		if (isContentAllowed() == false)
			return;

		setContentView(R.layout.activity_achievements_and_rewards_nd);

		super.setTitleText(R.string.challenges_and_rewards);

		super.setTitleIcon(R.drawable.ic_achievements_alt_white_48dp);

		super.setBackStackVisibility(View.VISIBLE);

		// Deferring view setup by 50 ms lets the base activity finish its own work on the freshly
		// set layout first.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				initViews();
			}
		}, 50);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
