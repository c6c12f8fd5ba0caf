// Stand-in for Play Games' AchievementBuffer: the achievements of one load.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

/**
 * The public list constructor belongs to this stub; the library's buffer wraps a DataHolder.
 */
public class AchievementBuffer {
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<Achievement>(achievements);
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    public void close() {
        achievements.clear();
    }
}
