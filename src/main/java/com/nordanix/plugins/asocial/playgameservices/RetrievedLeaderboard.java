/*
 * Copies one leaderboard entry at construction: the leaderboard's display name and score order,
 * and the score's raw value, rank, holder name and holder id. Every field is final, so a retrieved
 * entry never changes afterwards.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

/**
 * One retrieved score of a leaderboard, with the leaderboard it belongs to.
 */
class RetrievedLeaderboard
{
    /** The game's name for the leaderboard (its string resource), not the service's id. */
    final String leaderboardId;
    final String leaderboardDisplayName;
    final int leaderboardSortOrder;
    final long leaderboardScore;
    final long leaderboardRank;
    final String playerDisplayName;
    final String playerId;

    RetrievedLeaderboard(String leaderboardId, Leaderboard leaderboard, LeaderboardScore score)
    {
        this.leaderboardId = leaderboardId;
        leaderboardDisplayName = leaderboard.getDisplayName();
        // The service's score-order constant, kept as an int.
        leaderboardSortOrder = leaderboard.getScoreOrder();
        // The raw numeric score, not the formatted text.
        leaderboardScore = score.getRawScore();
        leaderboardRank = score.getRank();
        playerDisplayName = score.getScoreHolderDisplayName();
        playerId = score.getScoreHolder().getPlayerId();
    }
}
