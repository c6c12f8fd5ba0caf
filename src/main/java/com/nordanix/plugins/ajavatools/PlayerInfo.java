/*
 * Reads and writes two values in the given preferences. Each setter saves through apply and each
 * getter reads straight from the preferences, so there is no cached copy to go stale.
 */
package com.nordanix.plugins.ajavatools;

import android.content.SharedPreferences;

/**
 * Player data kept in the given SharedPreferences, so it outlives this object and the process.
 */
public class PlayerInfo
{
    private static final String KEY_TUTORIAL_COMPLETED = "tutorialCompleted";
    private static final String KEY_LIFETIME_VALUE = "lifetimeValue";

    private final SharedPreferences mPrefs;

    /**
     * @param prefs
     *            - Where the player data is kept
     * @param appVersionCode
     *            - The app's version code; the data does not depend on it
     */
    public PlayerInfo(SharedPreferences prefs, int appVersionCode)
    {
        mPrefs = prefs;
    }

    public void setTutorialCompleted(boolean completed)
    {
        // apply writes to disk in the background, but the getter sees the new value at once.
        mPrefs.edit().putBoolean(KEY_TUTORIAL_COMPLETED, completed).apply();
    }

    public boolean isTutorialCompleted()
    {
        return mPrefs.getBoolean(KEY_TUTORIAL_COMPLETED, false);
    }

    /**
     * @param value
     *            - The player's total spend, as the game counts it
     */
    public void setLifetimeValue(int value)
    {
        mPrefs.edit().putInt(KEY_LIFETIME_VALUE, value).apply();
    }

    public int getLifetimeValue()
    {
        // 0 until a value has been set.
        return mPrefs.getInt(KEY_LIFETIME_VALUE, 0);
    }
}
