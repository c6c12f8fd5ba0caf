// Stand-in for Play Games' Achievement: one achievement's definition and the player's progress on it.
package com.google.android.gms.games.achievement;

public interface Achievement {
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;
    int STATE_UNLOCKED = 0;
    /**
     * Has no STATE_HIDDEN, which the real interface also defines.
     */
    int STATE_REVEALED = 1;

    String getAchievementId();

    int getType();

    int getCurrentSteps();

    int getTotalSteps();

    int getState();
}
