// Stand-in for Play Games' LeaderboardVariant: the time span that scores were loaded for.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int getTimeSpan();
}
