/*
 * Delivers Firebase messaging intents to GluCSFirebaseMessagingService as a Robolectric service
 * and checks what reaches Helpshift. A new token is handed to Helpshift, and only a message whose
 * "origin" extra is "helpshift" is passed on. A message from braze is handed on only if a Braze
 * service class can be found, and its absence is just logged.
 */
package csdk.glucustomersupport.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.helpshift.Helpshift;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GluCSFirebaseMessagingServiceTest {

    private static void deliver(Intent intent) {
        // Each delivery builds a new service and runs one start command with the intent. The main
        // looper is then idled so posted work finishes before the asserts.
        Robolectric.buildService(GluCSFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent message(String origin, String text) {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("origin", origin).putExtra("text", text);
    }

    @Test
    public void newTokenIsRegisteredWithHelpshift() {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        assertEquals("token-1", Helpshift.getPushToken());
    }

    @Test
    public void onlyHelpshiftMessagesGoToHelpshiftAndBrazeIsOnlyTried() {
        // The push count is taken first, so only the growth caused by this test is checked.
        int before = Helpshift.getPushes().size();
        deliver(message("helpshift", "reply"));
        deliver(message("braze", "sale"));

        assertEquals(before + 1, Helpshift.getPushes().size());
        // The push handed to Helpshift is the message's extras as a map of strings.
        assertEquals(Map.of("origin", "helpshift", "text", "reply"), Helpshift.getPushes().get(before));
        // The braze message does not reach Helpshift. The service logs under tag "CS" that the
        // Braze messaging class was not found, instead of failing.
        assertTrue(ShadowLog.getLogsForTag("CS").stream()
                .anyMatch(log -> log.msg.equals("BrazeFirebaseMessagingService not found")));
    }
}
