// Stand-in for Play Games' PlayersClient. The current player is the signed-in account; each time it is asked for
// counts as one games session of that player (the stand-in's player stats are made from these).
package com.google.android.gms.games;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private final Activity activity;
    private final GoogleSignInAccount account;

    PlayersClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        final String id = account.getId();
        final String name = account.getDisplayName();
        SharedPreferences store = Games.store(activity);
        long now = System.currentTimeMillis();
        long last = store.getLong(id + "/lastPlayed", -1);
        store.edit().putInt(id + "/sessions", store.getInt(id + "/sessions", 0) + 1)
                .putInt(id + "/daysSinceLastPlayed", last < 0 ? -1 : (int) ((now - last) / DAY_MS))
                .putLong(id + "/lastPlayed", now).putString("player:" + id, name).commit();
        return Games.answer((Player) new Player() {
            @Override
            public String getPlayerId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return name;
            }
        }, 0);
    }
}
