// Stand-in for Firebase Crashlytics, whose service cannot be had here. Log lines are kept in memory, the most
// recent 64 KB of them, as Crashlytics keeps them for the next crash report.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final int MAX_LOG = 64 * 1024;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final StringBuilder logs = new StringBuilder();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        logs.append(message).append('\n');
        if (logs.length() > MAX_LOG) {
            logs.delete(0, logs.length() - MAX_LOG);
        }
    }
}
