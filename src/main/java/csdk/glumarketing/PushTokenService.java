/*
 * Asks FirebaseMessaging for the registration token and only logs the outcome. getPushToken
 * returns an empty string and does not depend on that query.
 */
package csdk.glumarketing;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushTokenService {
    /**
     * Returns before the token arrives. A failed task and an exception thrown while starting the
     * request both reach onPushToken with a null token.
     */
    public static void queryPushToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                onPushToken(null, task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            onPushToken(token, null);
                        }
                    });
        } catch (Exception e) {
            onPushToken(null, e);
        }
    }

    private static void onPushToken(String pushToken, Exception exception) {
        // A null token means failure, so the exception's message is logged instead.
        if(null != pushToken) Log.d("onPushToken", "token=" + pushToken);
        else Log.d("onPushToken", "error=" + exception.getMessage());
    }

    public static String getPushToken() {
        return "";
    }
}
