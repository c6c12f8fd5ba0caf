/*
 * Drives ASocial's static lifecycle hooks with the Play Games and Facebook glue both attached to
 * one Robolectric activity, and counts the callbacks each receives through a Calls proxy. With no
 * account, every silent Play Games sign-in ends in onConnectionFailedToPGS, so the count of that
 * call shows how many sign-ins a lifecycle step started. Results and callbacks arrive as posted
 * tasks, so the main looper is idled after each step before asserting.
 */
package com.nordanix.plugins.asocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.nordanix.plugins.asocial.facebook.FacebookCallbacks;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesImpl;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ASocialTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forwardsTheActivityLifecycleToPlayGamesAndFacebook() throws Exception {
        // PlayGameServicesImpl.Init sets up only the first handle of the process; this test is a new start.
        Field instance = PlayGameServicesImpl.class.getDeclaredField("instance");
        // The private static field is cleared by reflection so that the Init below sets up again,
        // instead of keeping a handle left by an earlier test in the same process.
        instance.setAccessible(true);
        instance.set(null, null);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calls playGames = new Calls();
        Calls facebook = new Calls();
        ASocial.Init(false);
        new PlayGameServicesGlu(() -> activity, playGames.of(PlayGameServicesCallbacks.class));
        PlayGameServicesGlu.Init(15);
        new FacebookGlu(() -> activity, facebook.of(FacebookCallbacks.class));
        FacebookGlu.init("1234");
        // Logging out right after init means no Facebook session from an earlier test affects the
        // login below.
        FacebookGlu.logout();
        idle();
        // Init's own silent sign-in has already failed once.
        assertEquals(1, playGames.count("onConnectionFailedToPGS()"));

        // Each start signs in to Play Games again, and so does a resume after a stop.
        ASocial.onStart();
        idle();
        // This resume follows a start, not a stop, so it starts no sign-in of its own. The count
        // goes from 1 to 2 only because of onStart.
        ASocial.onResume();
        idle();
        assertEquals(2, playGames.count("onConnectionFailedToPGS()"));
        ASocial.onStop();
        // A resume that comes straight after a stop, with no start in between, signs in again: 2
        // becomes 3.
        ASocial.onResume();
        idle();
        assertEquals(3, playGames.count("onConnectionFailedToPGS()"));

        Bundle state = new Bundle();
        ASocial.onSaveInstanceState(state);
        // onSaveInstanceState writes the pendingPublishReauthorization key into the given bundle,
        // and ASocial keeps that same bundle object, not a copy.
        assertTrue(state.containsKey("pendingPublishReauthorization"));
        assertSame(state, ASocial.mSavedInstanceState);

        FacebookGlu.login();
        idle();
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Both glues get their results through the same ASocial.onActivityResult entry, told apart
        // by request code. Here the Facebook login screen is cancelled, and after that the Play
        // Games screen is answered with an account id.
        ASocial.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        PlayGameServicesGlu.SignIn();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        ASocial.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent().putExtra("id", "p1"));
        idle();
        // The cancelled login becomes CLOSED_LOGIN_FAILED, and the answered sign-in screen gives
        // exactly one connection.
        assertEquals(1, facebook.count("onFacebookLoginComplete(CLOSED_LOGIN_FAILED)"));
        assertEquals(1, playGames.count("onConnectedToPGS()"));
        // onDestroy is called at the end, as FacebookGluTest's tearDown does.
        FacebookGlu.onDestroy();
    }
}
