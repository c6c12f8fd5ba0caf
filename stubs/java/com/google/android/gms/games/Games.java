// Stand-in for Google Play Games' Games (play-services-games, served only as an AAR; its service cannot be had
// here). The service's data is kept in the app's preferences ("gms.games"), per player: achievements unlocked or
// stepped, best leaderboard scores, saved games and sessions. The game's achievement definitions, which the real
// service takes from the Play Console, are read from there too: "achievement:<id>" holds the total steps of an
// incremental achievement, 0 for a standard one. Every answer comes on a later turn of the main looper.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class Games {
    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity, account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(activity, account);
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(activity, account);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(activity, account);
    }

    public static PlayerStatsClient getPlayerStatsClient(Activity activity, GoogleSignInAccount account) {
        return new PlayerStatsClient(activity, account);
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("gms.games", Context.MODE_PRIVATE);
    }

    /** Completes on a later turn of the main looper: with the result, or, when it is null, fails with the status. */
    static <T> Task<T> answer(final T result, final int failureStatus) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<T>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    source.setResult(result);
                } else {
                    source.setException(new ApiException(new Status(failureStatus)));
                }
            }
        });
        return source.getTask();
    }
}
