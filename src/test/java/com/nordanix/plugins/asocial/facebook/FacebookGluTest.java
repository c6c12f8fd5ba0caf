/*
 * Tests FacebookGlu end to end under Robolectric. Each glue call starts a screen for result on the
 * test activity, and the test answers it through ASocial.onActivityResult, as the game activity
 * would. It then checks the Intent that was sent and the callbacks logged by the Calls proxy.
 * setUp builds a fresh activity and glue, initialises with app id "1234" and logs out, so no
 * session carries over between tests, and tearDown calls onDestroy. Work is posted to the main
 * looper, so each step idles it before asserting.
 */
package com.nordanix.plugins.asocial.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.Calls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FacebookGluTest {
    private final Calls calls = new Calls();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The constructed object is not kept, and all later calls are static, so construction is
        // what attaches the activity supplier and the logging callbacks.
        new FacebookGlu(() -> activity, calls.of(FacebookCallbacks.class));
        FacebookGlu.init("1234");
        FacebookGlu.logout();
        idle();
    }

    @After
    public void tearDown() {
        FacebookGlu.onDestroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen the game started last, as ASocial hands the game activity's results on. */
    private Intent answer(int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the oldest unanswered screen, so each answer
        // uses up one screen. With none pending, it returns null and the next line fails.
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        ASocial.onActivityResult(screen.requestCode, resultCode, data);
        idle();
        // The Intent the glue sent is returned, so tests can check what it asked for.
        return screen.intent;
    }

    private Intent logIn() {
        FacebookGlu.login();
        idle();
        // The login screen's answer carries token "tok" and user id "42", which the glue then
        // takes as the session.
        return answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("user_id", "42"));
    }

    @Test
    public void logInAndOut() {
        Intent screen = logIn();
        // A plain login asks for exactly these two read permissions, in this order.
        assertEquals(Arrays.asList("public_profile", "user_friends"), screen.getStringArrayListExtra("permissions"));
        assertEquals(1, calls.count("onFacebookLoginComplete(OPENED)"));
        assertTrue(FacebookGlu.isLoggedIn());
        assertEquals("tok", FacebookGlu.getAccessToken());
        // The access token made current carries the app id that was given to init.
        assertEquals("1234", AccessToken.getCurrentAccessToken().getApplicationId());
        // The user's own profile holds what the login gave: no name from this login screen.
        assertEquals(1, calls.count("onUserInfoRetrievalSuccess()"));
        assertEquals("42", FacebookGlu.getUserInfo("id"));
        // Only the id is known after this login, so the name lookup returns null.
        assertNull(FacebookGlu.getUserInfo("name"));

        FacebookGlu.logout();
        idle();
        assertFalse(FacebookGlu.isLoggedIn());
        // After logout, the token reads as an empty string, not null.
        assertEquals("", FacebookGlu.getAccessToken());
    }

    @Test
    public void cancelledLoginIsReported() {
        FacebookGlu.login();
        idle();
        answer(Activity.RESULT_CANCELED, null);
        // The whole log is compared, so a cancelled login must produce exactly one callback and no
        // user-info retrieval.
        assertEquals(Arrays.asList("onFacebookLoginComplete(CLOSED_LOGIN_FAILED)"), calls.log);
        assertFalse(FacebookGlu.isLoggedIn());
    }

    @Test
    public void gameRequestReachesItsRecipientsOrFails() {
        logIn();
        Map<String, String> params = new HashMap<>();
        params.put("message", "Come play");
        params.put("to", "7");
        FacebookGlu.request(false, params);
        idle();
        ArrayList<String> to = new ArrayList<>(Arrays.asList("7"));
        // The recipients in the result's "to" list are reported as the invited friends. Calls
        // formats that list as "[7]".
        Intent screen = answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", to));
        assertEquals("Come play", screen.getStringExtra("message"));
        assertEquals(to, screen.getStringArrayListExtra("to"));
        assertEquals(1, calls.count("onInvitedFriendList([7])"));
        assertEquals(1, calls.count("onFacebookRequestComplete()"));

        FacebookGlu.request(false, params);
        idle();
        // A result with error_message instead of recipients becomes a FacebookException carrying
        // that text, reported through onFacebookRequestFailed.
        answer(Activity.RESULT_OK, new Intent().putExtra("error_message", "blocked"));
        assertEquals(1, calls.count("onFacebookRequestFailed(com.facebook.FacebookException: blocked)"));
    }

    @Test
    public void postSharesThroughTheDialogOrAsksToPublish() {
        logIn();
        Map<String, String> params = new HashMap<>();
        params.put("caption", "New star!");
        params.put("link", "https://example.com/stardom");
        // With true, the post goes through the share dialog: "caption" is sent as "quote" and
        // "link" as a parsed Uri. The post id from the result reaches onFacebookPostFeedComplete.
        FacebookGlu.post(params, true);
        idle();
        Intent screen = answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "p9"));
        assertEquals("New star!", screen.getStringExtra("quote"));
        assertEquals(Uri.parse("https://example.com/stardom"), screen.getParcelableExtra("link"));
        assertEquals(1, calls.count("onFacebookPostFeedComplete(p9)"));

        // Without the dialog the post needs the publish permission; once granted it goes to the Graph API.
        FacebookGlu.post(params, false);
        idle();
        // The first screen asks only for publish_actions and is answered with a new token, "tok2".
        screen = answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok2").putExtra("user_id", "42"));
        assertEquals(Arrays.asList("publish_actions"), screen.getStringArrayListExtra("permissions"));
        // A second idle is needed because the Graph request is posted only after the permission
        // result has been handled.
        idle();
        // No Graph API server is reachable here, so POST me/feed fails, and the failure comes back
        // as a FacebookException.
        assertEquals(1, calls.count("onFacebookPostFeedFailed(com.facebook.FacebookException: No Graph API server: POST me/feed)"));
    }
}
