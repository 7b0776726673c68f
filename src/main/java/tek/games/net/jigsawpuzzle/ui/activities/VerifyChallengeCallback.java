/*
 * Passed to syncPurchases by collectReward. On any result, whose value it ignores, it posts a
 * VerifyChallengeTask for its activity and challenge on the activity's handler after 100 ms.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.config.AppUtils;

import challenges.Challenge;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class VerifyChallengeCallback
	implements ResultCallback
{
	final AchievementsAndRewardsActivity_ND activity;
	final Challenge challenge;

	VerifyChallengeCallback(final AchievementsAndRewardsActivity_ND activity, final Challenge challenge)
	{
		this.activity = activity;
		this.challenge = challenge;
	}

	@Override
	public void onResult(Object result)
	{
		try
		{
			activity.handler.postDelayed(new VerifyChallengeTask(this), 100);
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
	}
}
