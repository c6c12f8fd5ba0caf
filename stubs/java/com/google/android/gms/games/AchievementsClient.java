// Stand-in for Play Games' AchievementsClient. Unlocks and steps are kept per player (see Games) and reported on
// the next load, with every achievement that is defined or that the player has progress on. Steps only go up, to
// the achievement's total; setting steps of a standard achievement does nothing, as the service refuses it.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class AchievementsClient {
    private static final String DEFINITION = "achievement:";
    private final Activity activity;
    private final String progress;

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.progress = account.getId() + "/" + DEFINITION;
    }

    public void unlock(String id) {
        SharedPreferences store = Games.store(activity);
        store.edit().putInt(progress + id, Math.max(store.getInt(DEFINITION + id, 0), 1)).commit();
    }

    public void setSteps(String id, int steps) {
        SharedPreferences store = Games.store(activity);
        int total = store.getInt(DEFINITION + id, 0);
        if (total > 0) {
            int current = store.getInt(progress + id, 0);
            store.edit().putInt(progress + id, Math.min(Math.max(current, steps), total)).commit();
        }
    }

    /**
     * forceReload is ignored; the store is read afresh on every load, so there is no cache to
     * bypass.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        final SharedPreferences store = Games.store(activity);
        TreeSet<String> ids = new TreeSet<String>();
        for (String key : store.getAll().keySet()) {
            if (key.startsWith(DEFINITION) || key.startsWith(progress)) {
                ids.add(key.substring(key.indexOf(DEFINITION) + DEFINITION.length()));
            }
        }
        List<Achievement> achievements = new ArrayList<Achievement>();
        for (final String id : ids) {
            final int total = store.getInt(DEFINITION + id, 0);
            final int steps = store.getInt(progress + id, 0);
            achievements.add(new Achievement() {
                public String getAchievementId() { return id; }
                public int getType() { return total > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD; }
                public int getCurrentSteps() { return steps; }
                public int getTotalSteps() { return total; }
                // Hidden is never reported; an achievement is revealed until its steps reach the
                // total.
                public int getState() { return steps >= Math.max(total, 1) ? STATE_UNLOCKED : STATE_REVEALED; }
            });
        }
        return Games.answer(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(achievements)), 0);
    }

    public Task<Intent> getAchievementsIntent() {
        return Games.answer(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms"), 0);
    }
}
