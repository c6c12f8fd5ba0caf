/*
 * Checks that queryPushToken logs the token that FirebaseMessaging hands out, under the tag
 * onPushToken, as "token=" followed by the token.
 */
package csdk.glumarketing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTokenServiceTest {

    @Test
    public void handsTheTokenItGetsToItsCallback() {
        PushTokenService.queryPushToken();
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        // Runs the work posted to the main looper, such as the token's callback, so the log has
        // been written before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("onPushToken").stream()
                .anyMatch(log -> log.msg.equals("token=" + token.getResult())));
    }
}
