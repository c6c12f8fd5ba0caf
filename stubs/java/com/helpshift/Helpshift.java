// Stand-in for the Helpshift SDK's Helpshift class (customer support service), which is not served as a plain jar.
// It keeps what the app hands it, once installed: the push token to register and the pushes to show. Calls before
// install are ignored, as the real SDK ignores them.
package com.helpshift;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Helpshift {
    private static Application application;
    private static String pushToken;
    private static final List<Map<String, String>> pushes = new ArrayList<>();

    public static synchronized void install(Application app) {
        if (application == null) {
            application = app;
        }
    }

    public static synchronized void registerPushToken(String token) {
        if (application != null) {
            pushToken = token;
        }
    }

    public static synchronized void handlePush(Map<String, String> data) {
        if (application != null) {
            // The push is only kept here, while the real SDK shows it to the user as a
            // notification.
            pushes.add(new HashMap<>(data));
        }
    }

    /** The token last registered, for a test to see. */
    public static synchronized String getPushToken() {
        return pushToken;
    }

    /** The pushes handed over so far, for a test to see. */
    public static synchronized List<Map<String, String>> getPushes() {
        return new ArrayList<>(pushes);
    }
}
