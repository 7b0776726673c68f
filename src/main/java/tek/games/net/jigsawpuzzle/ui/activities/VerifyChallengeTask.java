/*
 * Runs on the activity's handler after a purchase sync to verify one challenge and pay its reward.
 * It hides the loading indicator and asks ChallengeManager whether the challenge key is valid. It
 * then credits the reward through PuzzleListDatabase with the current time, which triggers reward
 * and icon bursts sized by the reward. When either check fails it logs analytics code 10001 or
 * 10002 and shows a toast. Every path that does not throw ends by refreshing the pager page for
 * the challenge's difficulty.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;

import challenges.ChallengeManager;

import java.util.Date;

import tek.games.net.jigsawpuzzle.R;

class VerifyChallengeTask
	implements Runnable
{
	final VerifyChallengeCallback callback;

	VerifyChallengeTask(final VerifyChallengeCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void run()
	{
		int stars;
		long delay;
		int particles;
		int modulator;

		try
		{
			callback.activity.resetChallengeTab();

			AppUtils.logInfo("AchievementsAndRewardsActivity_ND", "need to verify the challenge..");

			if (ChallengeManager.getInstance(callback.activity).isValidChallenge(callback.challenge.getKey(), true))
			{
				if (PuzzleListDatabase.getInstance(callback.activity).addCoinsForAchievement(callback.challenge.getReward(), callback.challenge.getKey(), new Date().getTime()))
				{
					// The reward picks the burst size: 300 gives 75 particles, 750 ms and
					// modulator 5; 220 gives 50, 750 and 3; 100 gives 50, 650 and 3.
					stars = callback.challenge.getReward();
					if (stars >= 1000)
					{
						particles = 150;
						delay = 950;
						modulator = 10;
					}
					else if (stars >= 500)
					{
						particles = 100;
						delay = 850;
						modulator = 7;
					}
					else if (stars >= 250)
					{
						particles = 75;
						delay = 750;
						modulator = 5;
					}
					else
					{
						particles = 50;
						delay = stars >= 200 ? 750 : 650;
						modulator = 3;
					}

					callback.activity.createRewardBurst(callback.activity.contentHolder,
						particles,
						delay,
						false,
						true);

					// The icon burst starts 200 ms after the reward burst's delay so the two
					// follow each other.
					callback.activity.createSimpleBurst(callback.activity.contentHolder,
						modulator,
						R.drawable.ic_achievements_alt_96dp,
						delay + 200);
				}
				else
				{
					// Reached when the challenge is valid but addCoinsForAchievement returns
					// false.
					callback.activity.logAnalyticsEvent("invalid_challenge", "10002");

					AppUtils.logInfo("AchievementsAndRewardsActivity_ND", "Challenge is not valid 10002..");

					callback.activity.showToastFromResourceFor(R.string.unable_to_verify_achievement_2, 6000);
				}
			}
			else
			{
				callback.activity.logAnalyticsEvent("invalid_challenge", "10001");

				AppUtils.logInfo("AchievementsAndRewardsActivity_ND", "Challenge is not valid 10001..");

				callback.activity.showToastFromResourceFor(R.string.unable_to_verify_achievement_1, 6000);
			}

			// Runs after success and after both failures, so the page shows the challenge's state
			// after this attempt.
			callback.activity.removeChallengeItem(callback.challenge.getDifficulty());
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
	}
}
