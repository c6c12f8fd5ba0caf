/*
 * Static helper that only forwards messages to FirebaseCrashlytics.getInstance(), so the default
 * Firebase app must be initialized first.
 */
package com.nordanix.plugins.asocial.basegameutils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BaseGameUtils
{
    /**
     * Adds a line to the log that goes with the next crash report.
     */
    public static void CrashlyticsLog(String message)
    {
        FirebaseCrashlytics.getInstance().log(message);
    }
}
