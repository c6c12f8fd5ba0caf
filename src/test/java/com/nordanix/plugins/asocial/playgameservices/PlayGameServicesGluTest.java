/*
 * Tests PlayGameServicesGlu under Robolectric with a Calls proxy as its callbacks, covering
 * sign-in, achievements, leaderboards and cloud saves. setUp clears PlayGameServicesImpl's static
 * instance, initialises ASocial without auto-connect, builds the glue and calls Init(15). Init's
 * silent sign-in fails, so every test starts signed out with one onConnectionFailedToPGS logged.
 * Screens opened for result are answered through ASocial.onActivityResult, with an Intent whose
 * "id" and "displayName" extras act as the chosen account. Callbacks are posted, so each step
 * idles the main looper before checking them.
 */
package com.nordanix.plugins.asocial.playgameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.Calls;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayGameServicesGluTest {
    private final Calls calls = new Calls();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // PlayGameServicesImpl.Init sets up only the first handle of the process; each test is a new start.
        Field instance = PlayGameServicesImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // ASocial is set up before the glue;
        // autoConnectOpensTheSignInScreenAfterASilentSignInFindsNoAccount switches to true later.
        ASocial.Init(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PlayGameServicesGlu(() -> activity, calls.of(PlayGameServicesCallbacks.class));
        PlayGameServicesGlu.Init(15);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen the game started last, as ASocial hands the game activity's results on. */
    private IntentForResult answer(int resultCode, Intent data) {
        // Each answer removes one pending screen, so a test that expects no screen must not call
        // this.
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        ASocial.onActivityResult(screen.requestCode, resultCode, data);
        idle();
        return screen;
    }

    private void signIn(String id, String name) {
        PlayGameServicesGlu.SignIn();
        // Answering with RESULT_OK and the account extras signs in, and the idle inside answer
        // delivers the connection callbacks.
        answer(Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("displayName", name));
    }

    @Test
    public void silentSignInFailsThenTheSignInScreenSignsInOnlyOnAPositiveResult() {
        // The whole log holds only Init's silent failure.
        assertEquals(Arrays.asList("onConnectionFailedToPGS()"), calls.log);
        assertFalse(PlayGameServicesGlu.SignedIn());

        PlayGameServicesGlu.SignIn();
        IntentForResult screen = answer(Activity.RESULT_CANCELED, null);
        // The screen is Google's sign-in intent, and cancelling it counts as a second failed
        // connection.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", screen.intent.getAction());
        assertEquals(2, calls.count("onConnectionFailedToPGS()"));
        assertFalse(PlayGameServicesGlu.SignedIn());

        signIn("p1", "Ann");
        assertEquals(1, calls.count("onConnectedToPGS()"));
        assertTrue(PlayGameServicesGlu.SignedIn());
        assertEquals("Ann", PlayGameServicesGlu.GetDisplayName());
        assertEquals("p1", PlayGameServicesGlu.GetCurrentPlayerID());
        // The first argument of the last onGamerStatsLoaded call is a GamerStats. After this first
        // sign-in it counts one session.
        GamerStats stats = (GamerStats) calls.last("onGamerStatsLoaded")[0];
        assertEquals(1, stats.numberOfSessions);

        PlayGameServicesGlu.SignOut();
        assertFalse(PlayGameServicesGlu.SignedIn());
        // After sign-out the display name reads as an empty string, not null.
        assertEquals("", PlayGameServicesGlu.GetDisplayName());
    }

    @Test
    public void eachSignInAttemptReportsOnceAndLater() {
        PlayGameServicesGlu.SignIn();
        PlayGameServicesGlu.SignIn();
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // A second SignIn while the first screen is still open starts no second screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Intent account = new Intent().putExtra("id", "p1");
        ASocial.onActivityResult(screen.requestCode, Activity.RESULT_OK, account);
        // The same result is delivered twice, but the attempt reports only once.
        ASocial.onActivityResult(screen.requestCode, Activity.RESULT_OK, account);
        idle();
        assertEquals(1, calls.count("onConnectedToPGS()"));

        PlayGameServicesGlu.SignIn();
        // Signing in again while signed in opens no screen. The connection callback is posted, not
        // called inline, so it appears only after the idle.
        assertEquals(1, calls.count("onConnectedToPGS()"));
        idle();
        assertEquals(2, calls.count("onConnectedToPGS()"));
        // Only setUp's failure has been reported, so none of these sign-ins failed.
        assertEquals(1, calls.count("onConnectionFailedToPGS()"));
    }

    @Test
    public void autoConnectOpensTheSignInScreenAfterASilentSignInFindsNoAccount() {
        // With auto-connect on, a resume after a stop signs in silently. When that finds no
        // account, the sign-in screen opens instead of a failure being reported, so the failure
        // count stays at setUp's one.
        ASocial.Init(true);
        ASocial.onStop();
        ASocial.onResume();
        idle();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(1, calls.count("onConnectionFailedToPGS()"));
    }

    @Test
    public void unlockedAndSteppedAchievementsComeBackOnTheNextLoad() {
        // The game's achievements as the console defines them: achievement-1 takes 4 steps.
        activity.getSharedPreferences("gms.games", Context.MODE_PRIVATE).edit()
                .putInt("achievement:achievement-0", 0).putInt("achievement:achievement-1", 4).commit();
        PlayGameServicesGlu.UnlockAchievement("achievement_0", false);
        // While signed out, the unlock shows one dialog, and the update right after adds no
        // further one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        PlayGameServicesGlu.UpdateAchievement("achievement_1", 50f, false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        signIn("p1", "Ann");
        PlayGameServicesGlu.UnlockAchievement("achievement_0", true);
        PlayGameServicesGlu.UpdateAchievement("achievement_1", 30f, true);
        // 30% of 4 steps is 1.2, which counts as one whole step and reads back as 1 / 4 = 25%.
        assertEquals(25f, PlayGameServicesGlu.GetAchievementProgress("achievement_1"), 0f);
        // Less than a step is no progress, and progress never goes back.
        PlayGameServicesGlu.UpdateAchievement("achievement_1", 10f, true);
        PlayGameServicesGlu.LoadAchievements(true);
        idle();
        // After the reload, the unlocked achievement reads 100% and the stepped one keeps its 25%.
        assertEquals(100f, PlayGameServicesGlu.GetAchievementProgress("achievement_0"), 0f);
        assertEquals(25f, PlayGameServicesGlu.GetAchievementProgress("achievement_1"), 0f);
    }

    @Test
    public void achievementsAndLeaderboardsScreens() {
        PlayGameServicesGlu.onShowAchievementsRequested();
        idle();
        // While signed out, asking for the achievements screen shows a dialog instead of starting
        // a screen.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        signIn("p1", "Ann");
        PlayGameServicesGlu.onShowAchievementsRequested();
        idle();
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
        // The request code is checked exactly, so it must stay 9002.
        assertEquals(9002, screen.requestCode);
        PlayGameServicesGlu.onShowLeaderboardsRequested();
        idle();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void submittedScoresComeBackRankedFromTheLeaderboard() {
        signIn("p1", "Ann");
        PlayGameServicesGlu.SubmitScore("leaderboard_0", 500, true);
        PlayGameServicesGlu.SignOut();
        signIn("p2", "Bob");
        PlayGameServicesGlu.SubmitScore("leaderboard_0", 700, true);
        // Bob submits 700 and then a lower 600. His entry below still shows 700, so a lower score
        // does not replace a higher one.
        PlayGameServicesGlu.SubmitScore("leaderboard_0", 600, true);

        PlayGameServicesGlu.LoadPlayerLeaderboardScore("leaderboard_0", 2, 0);
        idle();
        // The callback reports the leaderboard name and the number of entries retrieved.
        assertEquals(1, calls.count("onLeaderboardScoresRetrievalComplete(leaderboard_0, 2)"));
        assertEquals(2, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("leaderboard_0"));
        // Each entry is fields joined by "|": the name passed in, the stored leaderboard id, a
        // field that is 1 here, the score, the rank, the display name and the player id. The
        // higher score ranks first.
        assertEquals("leaderboard_0|leaderboard-0|1|700|1|Bob|p2", PlayGameServicesGlu.GetLeaderboardInfoForIndex("leaderboard_0", 0));
        assertEquals("leaderboard_0|leaderboard-0|1|500|2|Ann|p1", PlayGameServicesGlu.GetLeaderboardInfoForIndex("leaderboard_0", 1));
    }

    @Test
    public void cloudSaveIsLoadedBack() {
        signIn("p1", "Ann");
        PlayGameServicesGlu.loadFromCloud();
        idle();
        // Loading before anything was saved fails, with both numbers 0.
        assertEquals(1, calls.count("onCloudLoadFail(0, 0)"));

        PlayGameServicesGlu.saveToCloud("device;Level 3", new byte[] { 1, 2, 3 }, null, 0, 0);
        idle();
        // The push reports the saved bytes back with 1 and 1, and a later load returns the same
        // values.
        assertEquals(1, calls.count("onCloudPushSuccess(1, 1, [1, 2, 3])"));
        PlayGameServicesGlu.loadFromCloud();
        idle();
        assertEquals(1, calls.count("onCloudLoadSuccess(1, 1, [1, 2, 3])"));
        String status = PlayGameServicesGlu.GetCloudStatus();
        // The status is passed as the assertion message, so a failure shows the whole string.
        assertTrue(status, status.contains("i") && status.contains("l") && status.contains("u"));
    }
}
