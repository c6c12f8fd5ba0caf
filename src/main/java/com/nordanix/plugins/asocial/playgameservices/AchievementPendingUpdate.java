/*
 * Immutable pair of an achievement id and a progress percent; both fields are set only by the
 * constructor.
 */
package com.nordanix.plugins.asocial.playgameservices;

/**
 * An achievement update waiting for the achievements to be loaded.
 */
class AchievementPendingUpdate
{
    final String achievementId;
    final float progressPercent;

    AchievementPendingUpdate(String achievementId, float progressPercent)
    {
        this.achievementId = achievementId;
        this.progressPercent = progressPercent;
    }
}
