package csdk.glucustomersupport.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;

import csdk.glucustomersupport.impl.GluHelpshift;

import java.lang.reflect.Method;
import java.util.Map;

public class GluCSFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the service receives any token or message callbacks.
        GluHelpshift.internal_Install(getApplication());
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        // Pass the push token to Helpshift.
        Helpshift.registerPushToken(token);
    }

    /**
     * Called when a message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        if (message != null) {
            Map<String, String> data = message.getData();
            String origin = data.get("origin");
            // Pass push notification to Helpshift only if it originated from Helpshift
            // servers.
            if (origin != null && origin.equals("helpshift")) {
                Helpshift.handlePush(data);
            }

           // Forward the message to Braze if its SDK is present.
           try {
                // Reflection lets the app build and run without the Braze SDK. A missing class or
                // method is only logged at debug level.
                Class<?> brazeService = Class.forName("com.braze.push.BrazeFirebaseMessagingService");
                Method method = brazeService.getMethod("handleBrazeRemoteMessage", Context.class, RemoteMessage.class);
                // The target is null because handleBrazeRemoteMessage is invoked as a static
                // method.
                method.invoke(null,this,message);
            }
           catch (ClassNotFoundException ex)
           {
               Log.d("CS","BrazeFirebaseMessagingService not found");
           }
           catch(NoSuchMethodException ex)
           {
               Log.d("CS","handleBrazeRemoteMessage not found");
           }
           catch (Exception ex)
           {
               ex.printStackTrace();
           }
        }
    }
}
