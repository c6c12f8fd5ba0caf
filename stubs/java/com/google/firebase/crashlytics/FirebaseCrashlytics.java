// Stand-in for Firebase Crashlytics, whose service cannot be had here. Log lines are kept in memory, the most
// recent 64 KB of them, as Crashlytics keeps them for the next crash report; so are the user id, the recorded
// exceptions and whether collection is on. No crash report outlives the process, so none is found from an
// earlier run.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final int MAX_LOG = 64 * 1024;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final StringBuilder logs = new StringBuilder();
    private final List<Throwable> exceptions = new ArrayList<Throwable>();
    private String userId;
    private Boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        logs.append(message).append('\n');
        if (logs.length() > MAX_LOG) {
            logs.delete(0, logs.length() - MAX_LOG);
        }
    }

    /**
     * The exception is only kept in memory here, while real Crashlytics sends it to its server as
     * a non-fatal report.
     */
    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean didCrashOnPreviousExecution() {
        return false;
    }
}
