// Stand-in for Play Games' LeaderboardsClient. Each player's best submitted score is kept per leaderboard (see
// Games); larger is better. A load returns the scores around the signed-in player's, ranked, as the scores of the
// time span asked (the stand-in keeps scores of all time, of everyone who submitted on this device). It
// knows no leaderboard names, so a leaderboard's display name is its id.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    private final Activity activity;
    private final GoogleSignInAccount account;

    LeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public void submitScore(String leaderboardId, long score) {
        SharedPreferences store = Games.store(activity);
        String key = "leaderboard:" + leaderboardId + "/" + account.getId();
        if (!store.contains(key) || store.getLong(key, 0) < score) {
            store.edit().putLong(key, score).putString("player:" + account.getId(), account.getDisplayName()).commit();
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Games.answer(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").setPackage("com.google.android.gms"), 0);
    }

    /**
     * leaderboardCollection is ignored; the real client uses it to choose between public and
     * friends-only scores.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(final String leaderboardId, final int span,
            final int leaderboardCollection, int maxResults) {
        final SharedPreferences store = Games.store(activity);
        final String prefix = "leaderboard:" + leaderboardId + "/";
        List<Map.Entry<String, ?>> entries = new ArrayList<Map.Entry<String, ?>>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                entries.add(entry);
            }
        }
        Collections.sort(entries, (a, b) -> Long.compare((Long) b.getValue(), (Long) a.getValue()));
        int mine = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getKey().equals(prefix + account.getId())) {
                mine = i;
            }
        }
        int from = Math.max(0, Math.min(mine - maxResults / 2, entries.size() - maxResults));
        List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        for (int i = from; i < Math.min(entries.size(), from + maxResults); i++) {
            final long rank = i + 1;
            final long score = (Long) entries.get(i).getValue();
            final String id = entries.get(i).getKey().substring(prefix.length());
            final String name = store.getString("player:" + id, null);
            scores.add(new LeaderboardScore() {
                public long getRank() { return rank; }
                public long getRawScore() { return score; }
                public String getScoreHolderDisplayName() { return name; }
                public Player getScoreHolder() {
                    return new Player() {
                        public String getPlayerId() { return id; }
                        public String getDisplayName() { return name; }
                    };
                }
            });
        }
        final ArrayList<LeaderboardVariant> variants = new ArrayList<LeaderboardVariant>();
        variants.add(new LeaderboardVariant() {
            public int getTimeSpan() { return span; }
        });
        Leaderboard leaderboard = new Leaderboard() {
            public String getLeaderboardId() { return leaderboardId; }
            public String getDisplayName() { return leaderboardId; }
            public int getScoreOrder() { return SCORE_ORDER_LARGER_IS_BETTER; }
            public ArrayList<LeaderboardVariant> getVariants() { return variants; }
        };
        return Games.answer(new AnnotatedData<LeaderboardScores>(
                new LeaderboardScores(leaderboard, new LeaderboardScoreBuffer(scores))), 0);
    }

    public static class LeaderboardScores {
        private final Leaderboard leaderboard;
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
            this.leaderboard = leaderboard;
            this.scores = scores;
        }

        public Leaderboard getLeaderboard() {
            return leaderboard;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }
}
