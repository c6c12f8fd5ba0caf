/*
 * Starts the game and checks the bridge between the engine's calls and the Play Games and Facebook
 * screens. Each test triggers a call and answers the screen the game started through answer(),
 * which feeds the result into the activity's own onActivityResult. It then compares the engine
 * calls logged since the last mark. Play Games sign-in, cloud save, restore and sign-out are
 * followed through connection callbacks, and Facebook login, request, post and logout through
 * their callbacks. On an old SDK, the renderer's constructor shows a Facebook notice until it is
 * dismissed for good.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.games.GamesActivityResultCodes;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The engine's Play Games and Facebook calls on the running game, and what comes back to it. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesAndFacebookBridgeTest {
    private final EngineLog engine = new EngineLog();

    /** Answers the screen the game started last, through the game's own onActivityResult. */
    private static Intent answer(Game game, int resultCode, Intent data) throws Exception {
        // The first idle lets a screen start posted to the looper happen; the second runs what the
        // result posts back. This throws if no screen was started for a result.
        Game.idle();
        IntentForResult screen = shadowOf(game.activity).getNextStartedActivityForResult();
        shadowOf(game.activity).receiveResult(screen.intent, resultCode, data);
        Game.idle();
        return screen.intent;
    }

    /** The action of the next screen the game started for a result, or null. */
    private static String nextScreen(Game game) {
        IntentForResult screen = shadowOf(game.activity).getNextStartedActivityForResult();
        // A screen with a negative request code counts as no screen.
        return screen == null || screen.requestCode < 0 ? null : screen.intent.getAction();
    }

    @Test
    public void playGamesSignInCloudSaveAndLoadAndSignOutReachTheEngine() throws Exception {
        Field status = PlayGameServicesGlu.class.getDeclaredField("cloudStatus");
        // The field is private and static, hence reflection.
        status.setAccessible(true);
        status.set(null, ""); // a new process
        Game game = Game.start("5e1f00d", null);
        BlammoRenderer renderer = game.renderer;
        // Game.start waited for the silent sign-in to fail, so the game starts disconnected.
        assertFalse(renderer.isPGSGCConnected());
        File save = new File(game.activity.getFilesDir(), "compressed_default.sav");
        // A three-byte local save that the later restore is checked against.
        Files.write(save.toPath(), new byte[] {1, 2, 3});
        Intent account = new Intent().putExtra("id", "p1").putExtra("displayName", "Ann");

        engine.mark();
        PlayGameServicesGlu.SignIn();
        answer(game, Activity.RESULT_OK, account);
        // A first sign-in with a local save present reports false as the second argument.
        assertEquals(Arrays.asList("ASocialBlammoEnvironment.onNativeConnectToPGS(true, false)"), engine.calls());
        assertTrue(renderer.isPGSGCConnected());

        renderer.SaveComplete(3, 2, 100, 20, true);
        // Polls up to 100 idles until the cloud status contains "u", then idles once more for work
        // that follows.
        for (int i = 0; i < 100 && !renderer.GetCloudStatus().contains("u"); i++) {
            Game.idle();
        }
        Game.idle();

        // Without a local save, signing in again loads the cloud save back for the engine.
        save.delete();
        engine.mark();
        PlayGameServicesGlu.SignOut();
        // Signing out reaches the engine at once, without a screen.
        assertEquals(Arrays.asList("ASocialBlammoEnvironment.onNativeConnectToPGS(false, false)"), engine.calls());
        assertFalse(renderer.isPGSGCConnected());
        engine.mark();
        PlayGameServicesGlu.SignIn();
        answer(game, Activity.RESULT_OK, account);
        assertEquals(Arrays.asList("ASocialBlammoEnvironment.onNativeConnectToPGS(true, true)"), engine.calls());
        // The bytes {1, 2, 3} written as the local save before SaveComplete are expected back in
        // cloudsav.sav.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(game.activity.getFilesDir(), "cloudsav.sav").toPath()));

        // The player signs out in a Play Games screen.
        PlayGameServicesGlu.onShowAchievementsRequested();
        engine.mark();
        // RESULT_RECONNECT_REQUIRED from the achievements screen is expected to disconnect the
        // game.
        answer(game, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals(Arrays.asList("ASocialBlammoEnvironment.onNativeConnectToPGS(false, false)"), engine.calls());
        assertFalse(renderer.isPGSGCConnected());
        assertEquals("ifsudle", renderer.GetCloudStatus());
    }

    @Test
    public void facebookLoginRequestPostAndLogoutReachTheEngine() throws Exception {
        Game game = Game.start("5e1f00d", null);
        BlammoRenderer renderer = game.renderer;
        // True at the running SDK; the last test shows it false at SDK 14.
        assertTrue(renderer.canUseFacebook());
        engine.mark();
        renderer.facebookLogin();
        answer(game, Activity.RESULT_CANCELED, null);
        assertFalse(FacebookGlu.isLoggedIn());
        // A cancelled login makes no engine call at all.
        assertEquals(Arrays.asList(), engine.calls());
        renderer.facebookLogin();
        answer(game, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("user_id", "42").putExtra("name", "Ann"));
        assertTrue(FacebookGlu.isLoggedIn());
        assertEquals("42", FacebookGlu.getUserInfo("id"));
        assertEquals("Ann", FacebookGlu.getUserInfo("name"));
        assertNull(renderer.GetFacebookBusinessToken()); // the login gave none
        // The token from the answer reaches the engine as an access_token query pair.
        assertEquals(Arrays.asList("ASocialBlammoEnvironment.facebookCallback(\"access_token=tok\")"), engine.calls());

        // The request's recipients reach the engine as the request dialog's answer did.
        renderer.facebookRequest("Come play", "Stardom", null, "app_users", 11, 12);
        renderer.facebookRequest("Again", null, null, null, 13, 14); // one request at a time
        engine.mark();
        // Only the first request's screen is answered; its extras carry that request's message and
        // title.
        Intent screen = answer(game, Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", new ArrayList<>(List.of("7", "8"))));
        assertEquals("Come play", screen.getStringExtra("message"));
        assertEquals("Stardom", screen.getStringExtra("title"));
        // The second request started no screen after the first was answered.
        assertNull(nextScreen(game));
        // Each recipient becomes a to[i] pair with the brackets percent-encoded, so [7, 8] gives
        // &to%5B0%5D=7&to%5B1%5D=8, followed by the request's two numbers.
        assertEquals(Arrays.asList("ASocialBlammoEnvironment.facebookRequestCallback(\"&to%5B0%5D=7&to%5B1%5D=8\", 11, 12)"),
                engine.calls());

        // With the flag true the post goes through a dialog screen; the last three numbers come
        // back unchanged in facebookPostComplete.
        renderer.facebookPost("Star", "New star!", null, null, "https://example.com/stardom", true, 1, 2, 3);
        engine.mark();
        answer(game, Activity.RESULT_OK, new Intent().putExtra("post_id", "p9"));
        assertEquals(Arrays.asList("ASocialBlammoEnvironment.facebookPostComplete(true, 1, 2, 3)"), engine.calls());

        renderer.facebookLogout();
        Game.idle();
        assertFalse(FacebookGlu.isLoggedIn());
        renderer.facebookRequest("Come play", null, null, null, 11, 12);
        Game.idle();
        // After logout, a request starts no screen.
        assertNull(nextScreen(game));
    }

    @Test
    public void facebookPostWithoutTheDialogEndsWhenPublishingIsDeclinedAndLaterLoginsPostNothing() throws Exception {
        Game game = Game.start("5e1f00d", null);
        BlammoRenderer renderer = game.renderer;
        renderer.facebookLogin();
        answer(game, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("user_id", "42"));

        // The player declines to let the game publish: the post ends, and the next one is taken.
        renderer.facebookPost("Star", "New star!", null, null, "https://example.com/stardom", false, 1, 2, 3);
        engine.mark();
        Intent screen = answer(game, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("publish_actions"), screen.getStringArrayListExtra("permissions"));
        assertEquals(Arrays.asList("ASocialBlammoEnvironment.facebookPostComplete(false, 1, 2, 3)"), engine.calls());
        renderer.facebookPost("Star", "New star!", null, null, "https://example.com/stardom", false, 4, 5, 6);
        engine.mark();
        answer(game, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok2").putExtra("user_id", "42"));
        // contains, since this login answer may make other engine calls too.
        assertTrue(engine.calls().contains("ASocialBlammoEnvironment.facebookPostComplete(false, 4, 5, 6)"));

        // A later login is a login alone: no post goes out again.
        renderer.facebookLogout();
        Game.idle();
        renderer.facebookLogin();
        engine.mark();
        answer(game, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok3").putExtra("user_id", "42"));
        // Only the login callback is expected; no earlier post is sent again.
        assertEquals(Arrays.asList("ASocialBlammoEnvironment.facebookCallback(\"access_token=tok3\")"), engine.calls());
    }

    /** The notices that Facebook needs a newer OS shown so far, once background work is done. */
    private static List<AlertDialog> facebookNotices() throws Exception {
        // Queuing a task on AsyncTask's serial executor and waiting up to five seconds for it
        // means the tasks queued before it have run. The idle after that lets the dialogs they
        // posted show, and every shown dialog is then filtered by its title.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        Game.idle();
        List<AlertDialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if ("Facebook Not Supported".equals(shadowOf((AlertDialog) dialog).getTitle())) {
                shown.add((AlertDialog) dialog);
            }
        }
        return shown;
    }

    @Test
    public void beforeAndroid403TheGameViewTellsOfFacebookUntilThePlayerSaysNotAgain() throws Exception {
        Game game = Game.start("5e1f00d", null);
        assertEquals(0, facebookNotices().size());
        int sdk = Build.VERSION.SDK_INT;
        // SDK 14 is below Android 4.0.3, API 15; the real value is restored in finally so later
        // tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 14);
        try {
            assertFalse(game.renderer.canUseFacebook());
            // Building a renderer is what shows the notice on an old SDK.
            new BlammoRenderer(game.activity, game.view, "Stardom", "1.0.0", null, null, null, null, null, 0);
            List<AlertDialog> notices = facebookNotices();
            assertEquals(1, notices.size());
            notices.get(0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // do not show again
            Game.idle();
            new BlammoRenderer(game.activity, game.view, "Stardom", "1.0.0", null, null, null, null, null, 0);
            // An equal list means the second renderer showed no new notice.
            assertEquals(notices, facebookNotices());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
