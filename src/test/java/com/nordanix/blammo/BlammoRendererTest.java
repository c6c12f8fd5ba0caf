/*
 * Checks the renderer's side of the engine. The engine is created once, at the first landscape
 * surface change, and is then handed the parked referral code. Every frame runs update and then
 * render. Pause, resume and focus changes reach the engine, and some keys do while others do not.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlammoRendererTest {
    private final EngineLog engine = new EngineLog();

    @Test
    public void theSurfaceChangeCreatesTheEngineOnceAndHandsItTheParkedReferralCode() throws Exception {
        // The inner link is encoded into the outer link parameter, and its referrerCode R42 is the
        // code that reaches the engine below.
        Game game = Game.start("5e1f00d", Uri.parse("https://links.example/?link=" + Uri.encode("https://x.example/?referrerCode=R42")));
        BlammoRenderer renderer = game.renderer;
        Game.idle(); // the dynamic link's answer, before the engine exists
        engine.mark();

        renderer.onSurfaceChanged(Game.GL, 720, 1280); // portrait sizes are ignored
        // AppCreate below carries 1280 by 720, not the later 1920 by 1080, so the engine is
        // created at this surface and the next change does not create it again.
        game.createSurface();
        renderer.onSurfaceChanged(Game.GL, 1920, 1080);

        String files = game.activity.getFilesDir().getAbsolutePath();
        String cache = game.activity.getCacheDir().getAbsolutePath();
        String externalCache = game.activity.getExternalCacheDir().getAbsolutePath();
        // SetReferrerCode follows AppCreate directly, because the code was parked while no engine
        // existed.
        assertEquals(Arrays.asList(
                "BlammoRenderer.AppCreate(1280, 720, \"Stardom\", \"1.0.0\", \"5e1f00d\", \"" + files + "\", \"" + cache
                        + "\", \"" + externalCache + "\", \"" + Blammo.BLPK_SAVE_FOLDER + "\", true, \"US\", \"5e1f00d\", "
                        + Build.VERSION.SDK_INT + ")",
                "BlammoRenderer.SetReferrerCode(\"R42\")"), engine.calls());
        assertTrue(Blammo.mHasCalledCreate);
        // The parked flag is cleared once the code has been handed over.
        assertFalse(Blammo.mSetReferralCode);
    }

    @Test
    public void eachFrameUpdatesAndRendersTheEngine() throws Exception {
        Game game = Game.start("5e1f00d", null);
        game.createSurface();
        engine.mark();
        game.renderer.onDrawFrame(Game.GL);
        game.renderer.onDrawFrame(Game.GL);
        assertEquals(Arrays.asList("BlammoRenderer.AppUpdate()", "BlammoRenderer.AppRender()",
                "BlammoRenderer.AppUpdate()", "BlammoRenderer.AppRender()"), engine.calls());
    }

    @Test
    public void pauseResumeAndWindowFocusReachTheEngine() throws Exception {
        Game game = Game.start("5e1f00d", null);
        game.createSurface();
        engine.mark();

        game.controller.pause();
        // The pause event is sent at once from the activity, without waiting for a frame.
        assertEquals(Arrays.asList("BlammoRenderer.AndroidEvent(100)"), engine.calls());
        assertTrue(Blammo.m_appPaused);
        game.controller.windowFocusChanged(false); // the GL view pauses: the GL thread pauses the engine
        // AppPause comes from the GL thread, so the test waits for it instead of reading the log
        // at once.
        assertTrue(engine.await("BlammoRenderer.AppPause()"));
        assertTrue(BlammoRenderer.viewPaused);

        engine.mark();
        game.controller.resume();
        assertEquals(Arrays.asList("BlammoRenderer.AndroidEvent(101)"), engine.calls());
        game.controller.windowFocusChanged(true);
        // AppResume likewise arrives on the GL thread after focus returns.
        assertTrue(engine.await("BlammoRenderer.AppResume(false)"));
        assertFalse(BlammoRenderer.viewPaused);
    }

    @Test
    public void backReachesTheEngineOnKeyUpOtherKeysOnKeyDownVolumeKeysNot() throws Exception {
        Game game = Game.start("5e1f00d", null);
        engine.mark();
        // Back reports itself handled on key down but reaches the engine only on key up.
        assertTrue(game.view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.view.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        // Volume keys return false, so the system still gets them, and nothing reaches the engine.
        assertFalse(game.view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // 4 and 82 are KeyEvent.KEYCODE_BACK and KEYCODE_MENU. No surface or frame was needed
        // here, so key events are not queued the way touches are.
        assertEquals(Arrays.asList("BlammoRenderer.AndroidEvent(4)", "BlammoRenderer.AndroidEvent(82)"), engine.calls());
    }
}
