// Stand-in for Play Games' PlayerStats: a player's statistics; UNSET_VALUE where the service knows none.
package com.google.android.gms.games.stats;

public interface PlayerStats {
    float UNSET_VALUE = -1.0f;

    float getAverageSessionLength();

    float getChurnProbability();

    int getDaysSinceLastPlayed();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();

    float getSpendProbability();
}
