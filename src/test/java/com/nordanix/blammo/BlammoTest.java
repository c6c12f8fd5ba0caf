/*
 * Checks what a start of the Blammo activity sets up. This covers the static instance, market type
 * and build tag, the notification preferences and channel, and the games and Facebook SDKs. It
 * also covers the game view with the keyboard's field and the alert shown when the copy check
 * fails. Finally, it covers the stored device id, the Tapjoy id fallback, the analytics records,
 * and a start on the tstore market.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.nordanix.plugins.aads.tapjoy.TapjoyKimUtil;
import com.nordanix.plugins.anotificationmanager.ANotificationManager;
import com.nordanix.plugins.gluanalytics.Analytics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class BlammoTest {
    @Test
    public void bootsThePluginsAndShowsTheGameViewOnceSignInFails() throws Exception {
        Game game = Game.start("5e1f00d", null);
        Blammo blammo = game.activity;

        assertSame(blammo, Blammo.instance);
        // No market-type metadata is set here, and the market comes out as Google.
        assertEquals(Blammo.MARKET_TYPE_GOOGLE, Blammo.m_marketType);
        assertEquals("local-1", Blammo.BUILD_TAG);
        // The market is also stored as BUILD_TYPE in the notification manager's preferences.
        assertEquals("google", ANotificationManager.getSharedPreferences(blammo).getString("BUILD_TYPE", null));
        assertNotNull(blammo.getSystemService(NotificationManager.class).getNotificationChannel("career"));
        assertNotNull(Blammo.sPgsInterface);
        assertEquals("0000000000", FacebookSdk.getApplicationId());

        // The silent sign-in found no account: the game view and the keyboard's field fill the screen.
        ViewGroup frame = (ViewGroup) game.view.getParent();
        assertEquals(2, frame.getChildCount());
        // The keyboard's text field is the second child of the frame, after the game view.
        assertSame(Blammo.blammoKeyboard.getEditText(), frame.getChildAt(1));
        assertTrue(game.view.hasFocus());
        assertSame(game.renderer, BlammoRenderer.mRenderer);
    }

    @Test
    public void theSignatureAlertShowsOverTheGameAndItsButtonClosesTheGame() throws Exception {
        Game game = Game.start("5e1f00d", null);
        // The alert is posted asynchronously, so the loop idles up to 100 times until it appears,
        // rather than hanging if it never does.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Game.idle();
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Invalid copy", shadowOf(alert).getTitle());
        assertNotNull(game.view);
        // Until its button is pressed, the game view stays and the activity keeps running.
        assertFalse(game.activity.isFinishing());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handling run before the finish check.
        Game.idle();
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void theFirstStartMakesTheDeviceIdAndLaterStartsReadIt() throws Exception {
        // The id is given in upper case and stored lowercased in id.txt.
        Game first = Game.start("5E1F00D", null);
        File idFile = new File(first.activity.getFilesDir(), "id.txt");
        assertEquals("5e1f00d", new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.UTF_8));
        // This is a full teardown, so the later start is a new activity that reads the stored
        // file.
        first.controller.pause().stop().destroy();

        Game later = Game.start("a-new-android-id", null);
        // The stored id wins over the new Android id.
        assertEquals("5e1f00d", later.renderer.getDeviceID());
    }

    @Test
    public void aDeviceWithoutTelephonyStillGetsTheAndroidIdFallbackForTheTapjoyId() throws Exception {
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        context.removeSystemService(Context.TELEPHONY_SERVICE); // a tablet
        Game.start("7AB1E7", null);

        // Without the telephony service, the Tapjoy id falls back to the lowercased Android id,
        // and the identifying id names that source.
        assertEquals("7ab1e7", TapjoyKimUtil.getTapjoyDeviceID());
        assertEquals("androidID", TapjoyKimUtil.getIdentifyingID());
    }

    @Test
    public void analyticsOnTheGoogleStartRecordsEventsUserAndDeviceId() throws Exception {
        Game game = Game.start("5e1f00d", null);
        game.createSurface();
        // This identifier is the user id that the analytics preferences hold below.
        game.renderer.setGluAnalyticsIdentifier("player-7");
        game.controller.pause().resume();

        SharedPreferences prefs = game.activity.getSharedPreferences(Analytics.PREFS, Context.MODE_PRIVATE);
        // The events preference holds a JSON array, and the native start is its first entry.
        JSONObject start = new JSONArray(prefs.getString("events", "[]")).getJSONObject(0);
        assertEquals("EVENT_NATIVE_START", start.getString("name"));
        assertEquals("1", start.getJSONObject("params").getString("version"));
        assertEquals("player-7", prefs.getString("userId", null));
        String deviceId = game.renderer.GetGluAnalyticsDeviceID();
        assertEquals(deviceId, prefs.getString("deviceId", null));
        // These are the environment and application name of the Google start; the tstore start
        // below reports none.
        assertEquals("production", game.renderer.GetGluAnalyticsEnvironment());
        assertEquals("KimHollywood_ANDROID_PROD", game.renderer.GetGluApplicationName());
    }

    @Test
    public void theTStoreStartShowsTheGameViewAndHasNoAnalytics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The market-type metadata is put in place before Game.start, so the start sees tstore.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("Glu-Market-Type", "tstore");
        // The log is made before the start, so the engine creation is recorded without a mark.
        EngineLog engine = new EngineLog();
        Game game = Game.start("5e1f00d", null);
        assertEquals(Blammo.MARKET_TYPE_TSTORE, Blammo.m_marketType);
        assertNotNull(game.view);

        game.createSurface();
        // On tstore the engine is still created at the same 1280 by 720 size.
        assertTrue(engine.calls().stream().anyMatch(call -> call.startsWith("BlammoRenderer.AppCreate(1280, 720, ")));
        assertEquals("none", game.renderer.GetGluApplicationName());
    }
}
