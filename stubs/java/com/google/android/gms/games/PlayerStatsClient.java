// Stand-in for Play Games' PlayerStatsClient. Statistics are made from what the stand-in saw: the player's
// sessions and the days since the session before the last; no purchases reach it, and the values that the real
// service predicts or ranks against other players are unset.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;

public class PlayerStatsClient {
    private final Activity activity;
    private final GoogleSignInAccount account;

    PlayerStatsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public Task<AnnotatedData<PlayerStats>> loadPlayerStats(boolean forceReload) {
        SharedPreferences store = Games.store(activity);
        final int sessions = store.getInt(account.getId() + "/sessions", 0);
        final int days = store.getInt(account.getId() + "/daysSinceLastPlayed", -1);
        PlayerStats stats = new PlayerStats() {
            public float getAverageSessionLength() { return UNSET_VALUE; }
            public float getChurnProbability() { return UNSET_VALUE; }
            public int getDaysSinceLastPlayed() { return days; }
            public int getNumberOfPurchases() { return 0; }
            public int getNumberOfSessions() { return sessions; }
            public float getSessionPercentile() { return UNSET_VALUE; }
            public float getSpendPercentile() { return UNSET_VALUE; }
            public float getSpendProbability() { return UNSET_VALUE; }
        };
        return Games.answer(new AnnotatedData<PlayerStats>(stats), 0);
    }
}
