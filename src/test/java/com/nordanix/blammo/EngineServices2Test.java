/*
 * Exercises renderer calls that reach outside the game: the storage permission after a failed
 * screenshot, deep links, referral links, attestation, crash reporting and analytics. Each test
 * starts a game with Game.start, often creates its surface, then marks the shared EngineLog and
 * acts, so the assertions read only the engine calls that action produced. Where an answer comes
 * back later, the tests idle the looper in a bounded loop, or use await, before reading. Some
 * checks reach into library state by reflection or read the analytics preferences directly, so
 * they depend on those field and key names.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nordanix.plugins.ajavatools.DeepLinkLauncher;
import com.nordanix.plugins.anotificationmanager.ANotificationManager;
import com.nordanix.plugins.asocial.basegameutils.BaseGameUtils;
import com.nordanix.plugins.gluanalytics.Analytics;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** Permissions, links and referrals, attestation, crash reporting and analytics, as the engine uses them. */
@RunWith(RobolectricTestRunner.class)
public class EngineServices2Test {
    private final EngineLog engine = new EngineLog();

    @Test
    public void aRefusedScreenshotAsksForStorageAndEachAnswerEndsItsWait() throws Exception {
        Game game = Game.start("5e1f00d", null);
        game.createSurface();
        ShadowEnvironment.addExternalDir("storage");
        File media = game.activity.getExternalMediaDirs()[0];
        // The registered media folder is replaced by a symbolic link to a system folder, so the
        // screenshot cannot be written there.
        Files.delete(media.toPath());
        Files.createSymbolicLink(media.toPath(), new File("/sys").toPath()); // a folder no one may write to
        // Runs once refused and once granted, to show that either answer releases the background
        // wait.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            engine.mark();
            game.renderer.saveScreenshot(1, 1, ByteBuffer.allocate(4), "shot");
            // The failed save reports false at once, before any permission answer arrives.
            assertTrue(engine.calls().get(0).startsWith("BlammoRenderer.onScreenshotComplete(false, "));
            IntentForResult request = null;
            // The permission request is started for result on a later loop turn. Up to 100 idles
            // are tried, skipping entries with a negative request code, which plain starts record.
            for (int i = 0; i < 100 && (request == null || request.requestCode < 0); i++) {
                Game.idle();
                request = shadowOf(game.activity).getNextStartedActivityForResult();
            }
            String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));

            CountDownLatch next = new CountDownLatch(1); // the next background task waits for the answer
            AsyncTask.SERIAL_EXECUTOR.execute(next::countDown);
            // While the answer is pending the serial executor is held, so the queued countDown
            // cannot run within 200 ms.
            assertFalse(next.await(200, TimeUnit.MILLISECONDS));
            // The answer arrives as the permission screen's result, carrying the permission asked
            // for and this turn's answer.
            shadowOf(game.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer}));
            Game.idle();
            assertTrue(next.await(5, TimeUnit.SECONDS));
        }
        // Deleting the link removes only the link, not the folder it points to.
        Files.delete(media.toPath());
    }

    @Test
    public void aDeepLinkReachesTheEngineWhenTheGameResumes() throws Exception {
        Game game = Game.start("5e1f00d", null);
        game.createSurface();
        // Only create runs: the launcher activity takes the link, and the game passes it on when
        // its window regains focus.
        Robolectric.buildActivity(DeepLinkLauncher.class, new Intent(Intent.ACTION_VIEW, Uri.parse("stardomkim://open/kimbot_qvar12"))).create();
        engine.mark();
        game.controller.windowFocusChanged(false);
        game.controller.windowFocusChanged(true);
        assertTrue(engine.await("BlammoRenderer.DeepLink(100)"));
    }

    @Test
    public void referralsReachTheEngineAndTheReferralLinkIsHandedBackOrItsFailure() throws Exception {
        // The nested link is encoded so its own query stays one value of the outer link; the
        // referrer code comes from its referrerCode parameter.
        Game game = Game.start("5e1f00d", Uri.parse("https://links.example/?link=" + Uri.encode("https://x.example/?referrerCode=R7")));
        game.createSurface();
        engine.mark();
        game.controller.pause().resume(); // the engine is up: the referrer code goes to it at once
        Game.idle();
        assertTrue(engine.calls().contains("BlammoRenderer.SetReferrerCode(\"R7\")"));

        engine.mark();
        // The generated link is handed over first and the success callback second, so the test
        // asserts the order by index.
        game.renderer.GenerateReferralLink("R7", "Join me", "Be a star", "https://img.example/star.png");
        Game.idle();
        List<String> calls = engine.calls();
        assertTrue(calls.get(0), calls.get(0).matches("BlammoRenderer\\.SetMyReferralLink\\(\"https://links\\.example/[\\w-]+\"\\)"));
        assertEquals("BlammoRenderer.LinkGeneratedCb(true)", calls.get(1));

        ConnectivityManager network = game.activity.getSystemService(ConnectivityManager.class);
        // With no active network, generation fails at once with only the failure callback and no
        // link.
        shadowOf(network).setActiveNetworkInfo(null);
        engine.mark();
        game.renderer.GenerateReferralLink("R7", "Join me", "Be a star", "https://img.example/star.png");
        Game.idle();
        assertEquals(Arrays.asList("BlammoRenderer.LinkGeneratedCb(false)"), engine.calls());
    }

    @Test
    public void attestationHandsTheEngineTheSignedResultOrTheError() throws Exception {
        Game game = Game.start("5e1f00d", null);
        engine.mark();
        // Before any Play services package is installed, the engine gets an empty token, the error
        // text and false, with request id 77 echoed back.
        game.renderer.GetAttestationData("nonce-0123456789abcdef", 77);
        assertEquals(Arrays.asList("AttestationManager.OnAttestDataRetrieved(\"\", \"Services not up to date\", false, 77)"), engine.calls());

        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        // Installing the services package at version 13000000 lets the attestation request go
        // ahead.
        services.setLongVersionCode(13000000);
        shadowOf(game.activity.getPackageManager()).installPackage(services);
        engine.mark();
        game.renderer.GetAttestationData("nonce-0123456789abcdef", 78);
        Game.idle();
        String call = engine.calls().get(0);
        // The token must be two dot-terminated segments of word characters or dashes with nothing
        // after the last dot. The error must be empty and the flag true, with id 78.
        assertTrue(call, call.matches("AttestationManager\\.OnAttestDataRetrieved\\(\"[\\w-]+\\.[\\w-]+\\.\", \"\", true, 78\\)"));
    }

    @Test
    public void attestationThatFailsEveryTryHandsTheEngineAFailure() throws Exception {
        Game game = Game.start("5e1f00d", null);
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        services.setLongVersionCode(13000000);
        shadowOf(game.activity.getPackageManager()).installPackage(services);
        engine.mark();
        game.renderer.GetAttestationData("nonce", 79); // too short: the service refuses each try
        for (int i = 0; i < 7000 && engine.calls().isEmpty(); i++) { // the four retries take a minute
            Game.idle();
        }
        List<String> calls = engine.calls();
        // The retries must end in exactly one callback, whose error ends with the service's
        // refusal.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).matches("AttestationManager\\.OnAttestDataRetrieved\\(\"\", \".*Nonce too short\", false, 79\\)"));
    }

    @Test
    public void crashReportsKeepTheUserBreadcrumbsAndEachHandledExceptionCode() throws Exception {
        Game game = Game.start("5e1f00d", null);
        BlammoRenderer renderer = game.renderer;
        renderer.SetCrashlyticsUserID("player-7");
        renderer.LogNativeCrashlyticsBreadCrumb("opened the closet");
        BaseGameUtils.CrashlyticsLog("bought a dress");
        assertFalse(renderer.CrashlyticsDidCrashOnPreviousExecution());
        // The list is read once here and sliced after the loop, which relies on the same list
        // growing in place. before skips exceptions recorded earlier in the run.
        List<?> recorded = (List<?>) crashlytics("exceptions");
        int before = recorded.size();
        // Codes 0 to 7 make eight calls but seven exceptions are expected, so one code records
        // nothing.
        for (int code = 0; code <= 7; code++) {
            renderer.LogNativeCrashlyticsHandledException(code);
        }

        List<String> names = new ArrayList<>();
        for (Object exception : recorded.subList(before, recorded.size())) {
            names.add(exception.getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("TestHandledException", "Test2HandledException", "AttestNoNonceException",
                "PengPlayerIdMismatchException", "UnknownDeviceTypeException", "EmptyIAPStoreException",
                "CentralServicesFailedException"), names);
        assertEquals("player-7", crashlytics("userId"));
        // Breadcrumbs from the renderer and from BaseGameUtils land in the same log, in call
        // order, after the entry made at creation.
        assertTrue(crashlytics("logs").toString().endsWith("Blammo::onCreate\nopened the closet\nbought a dress\n"));
    }

    /**
     * Reads a private field of the FirebaseCrashlytics singleton by reflection.
     */
    private static Object crashlytics(String field) throws Exception {
        Field kept = FirebaseCrashlytics.class.getDeclaredField(field);
        kept.setAccessible(true);
        return kept.get(FirebaseCrashlytics.getInstance());
    }

    @Test
    public void analyticsLogsTheSignInStateAndItsDestroyKeepsTheLastEvents() throws Exception {
        Game game = Game.start("5e1f00d", null);
        BlammoRenderer renderer = game.renderer;
        // Before onSurfaceCreated the location is none; afterwards it is the empty string.
        assertEquals("none", BlammoRenderer.JavaGetGeoLocation());
        renderer.onSurfaceCreated(Game.GL, null);
        assertEquals("", BlammoRenderer.JavaGetGeoLocation()); // no geolocation service answers
        // The device id the renderer hands out is the advertising id from the advertising client.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game.activity).getId(), renderer.GetGluAdvertisingDeviceID());
        renderer.cb_logCustomEvent("{\"name\":\"dress\"}"); // not recorded

        game.controller.pause().stop();
        // Flipping the current setting makes each call a real change; only the flip before destroy
        // is stored.
        renderer.toggleNotifications(!ANotificationManager.isEnabled());
        game.controller.destroy();
        renderer.toggleNotifications(!ANotificationManager.isEnabled()); // after destroy: not recorded

        // Analytics keeps its events in its shared preferences as a JSON array under events, and a
        // missing entry means none. Each event is listed as its name followed by its st3 field.
        JSONArray events = new JSONArray(game.activity.getSharedPreferences(Analytics.PREFS, Context.MODE_PRIVATE).getString("events", "[]"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("name") + " " + events.getJSONObject(i).getString("st3"));
        }
        // The custom event and the toggle after destroy are absent, and the start event and the
        // sign-in state come first.
        assertEquals(Arrays.asList("EVENT_NATIVE_START start", "false IsSignedIn", "NOTIFICATIONS_TOGGLED toggled"), names);
    }
}
