// Stand-in for Play Games' Leaderboard: a leaderboard as one load of its scores describes it.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;

public interface Leaderboard {
    int SCORE_ORDER_LARGER_IS_BETTER = 1;

    String getLeaderboardId();

    String getDisplayName();

    int getScoreOrder();

    ArrayList<LeaderboardVariant> getVariants();
}
