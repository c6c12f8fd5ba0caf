// Stand-in for Play Games' LeaderboardScore: one player's best score and its rank.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public interface LeaderboardScore {
    long getRank();

    long getRawScore();

    String getScoreHolderDisplayName();

    Player getScoreHolder();
}
