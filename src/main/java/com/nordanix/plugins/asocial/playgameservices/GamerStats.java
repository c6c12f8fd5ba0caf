/*
 * Copies every value of a Play Games PlayerStats into public fields once, at construction, so
 * later reads need no service object. Values are taken as they are, with no checks or conversion,
 * and the fields stay writable for the caller.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.google.android.gms.games.stats.PlayerStats;

/**
 * The player's statistics from Play Games; -1 where the service knows none.
 */
public class GamerStats
{
    public float averageSessionLength;
    public float churnProbability;
    public int daysSinceLastPlayed;
    public int numberOfPurchases;
    public int numberOfSessions;
    public float sessionPercentile;
    public float spendPercentile;
    public float spendProbability;

    /**
     * Package-private, so only code in this package builds one from loaded stats.
     */
    GamerStats(PlayerStats stats)
    {
        averageSessionLength = stats.getAverageSessionLength();
        churnProbability = stats.getChurnProbability();
        daysSinceLastPlayed = stats.getDaysSinceLastPlayed();
        numberOfPurchases = stats.getNumberOfPurchases();
        numberOfSessions = stats.getNumberOfSessions();
        sessionPercentile = stats.getSessionPercentile();
        spendPercentile = stats.getSpendPercentile();
        spendProbability = stats.getSpendProbability();
    }
}
