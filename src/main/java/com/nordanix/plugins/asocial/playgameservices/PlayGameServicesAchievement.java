package com.nordanix.plugins.asocial.playgameservices;

import com.nordanix.plugins.asocial.Achievement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PlayGameServicesAchievement implements Achievement {
	
	private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.asocial.playgameservices.PlayGameServicesAchievement");
	private final PlayGameServicesImpl playGameServices;
	private final String mAchievementId;
	private final boolean mIncremental;
	private int mCurrentSteps;
	private final int mTotalSteps;

	public PlayGameServicesAchievement(PlayGameServicesImpl playGameServices, com.google.android.gms.games.achievement.Achievement achievement) {
		this.playGameServices = playGameServices;
		
		mAchievementId = achievement.getAchievementId();
		mIncremental = (achievement.getType() == com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL);
		if (mIncremental) {
			mCurrentSteps = achievement.getCurrentSteps();
			mTotalSteps = achievement.getTotalSteps();
		}
		else {
			// We count "standard" achievements from 0 to 100.
			mTotalSteps = 100;
			// Standard achievements are stored as exactly 0 or 100, never anything in between.
			mCurrentSteps = (achievement.getState() == com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED ? 100 : 0);
		}

	}

	/* (non-Javadoc)
	 * @see com.nordanix.plugins.asocial.Achievement#getProgress()
	 */
	@Override
	public float getProgress() {
		
		// This guards against a zero step total. For example, 3 of 12 steps gives 25.0.
		if (mTotalSteps > 0)
			return mCurrentSteps * 100f / mTotalSteps;
		else
			return mCurrentSteps > 0 ? 100f : 0f;
			
	}

	/* (non-Javadoc)
	 * @see com.nordanix.plugins.asocial.Achievement#isIncremental()
	 */
	@Override
	public boolean isIncremental() {
		return mIncremental;
	}

	/* (non-Javadoc)
	 * @see com.nordanix.plugins.asocial.Achievement#updateProgress(float)
	 */
	@Override
	public void updateProgress(float progress) {
		
		// Without the service instance, progress updates are silently dropped.
		if (playGameServices == null)
			return;
		
		// Convert the percentage into steps out of mTotalSteps (which is 100 for non-incremental achievements).
		int steps = Math.round((mTotalSteps * progress) / 100f);
		// Progress is compared as rounded steps. With 12 total steps, 33.3% becomes round(3.996) =
		// 4, so tiny changes within one step make no call.
		if (steps == mCurrentSteps)  // Skip these calls, no change.
			return;
		
		if (isIncremental()) {
			mLog.info("Update incremental achievement '{}' with progress {}% -> {}% ({} -> {}/{})", mAchievementId, getProgress(), progress,
					mCurrentSteps, steps, mTotalSteps);
			// A zero result is ignored and `mCurrentSteps` stays unchanged, so local state never
			// drops to 0.
			if (steps > 0) {
				// Trying to lock an incremental achievement is not meaningful. Just ignore it.
				playGameServices.getAchievementsClient().setSteps(mAchievementId, steps);
				mCurrentSteps = steps;
			}
		}
		else {
			
			// Anything that rounds to 100 unlocks. For example, 99.5% rounds to 100 steps.
			if (steps >= mTotalSteps) {
				mLog.info("Unlock achievement '{}'", mAchievementId);
				playGameServices.getAchievementsClient().unlock(mAchievementId);
				mCurrentSteps = steps;
			}
			else if (steps <= 0) {
				// Trying to reset a non-incremental achievement is not valid.
				mLog.warn("Trying to reset achievement '{}'", mAchievementId);
			}
			else {
				// Trying to set an arbitrary progress <100 on a standard achievement is not valid.
				mLog.warn("Trying to unlock achievement '{}' incrementally with progress {}%", mAchievementId, progress);
			}
		}
		
	}



}
