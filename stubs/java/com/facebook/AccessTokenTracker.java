// Stand-in for the Facebook SDK's AccessTokenTracker: while tracking, it is told each change of the current
// token on a later turn of the main looper, as the SDK's broadcast arrives.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A new tracker tracks nothing until startTracking is called, unlike the SDK's, whose constructor
 * starts tracking.
 */
public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> TRACKING = new CopyOnWriteArrayList<AccessTokenTracker>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!TRACKING.contains(this)) {
            TRACKING.add(this);
        }
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void tell(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        for (final AccessTokenTracker tracker : TRACKING) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (TRACKING.contains(tracker)) {
                        tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
                    }
                }
            });
        }
    }
}
