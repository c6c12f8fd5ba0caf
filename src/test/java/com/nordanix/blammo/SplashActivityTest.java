/*
 * Builds SplashActivity with an idfa extra and checks that it plays its raw video. It also checks
 * that it starts Blammo exactly once, carrying the extra, whether the video ends first or the
 * activity is paused and resumed first.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.nordanix.stardomkim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The application's shadow records started activities and getNextStartedActivity consumes
     * them, so a null afterwards means nothing further started.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private ActivityController<SplashActivity> splash() {
        return Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("idfa", "ad-1")).setup();
    }

    @Test
    public void playsTheSplashVideoThenStartsTheGameOnce() {
        ActivityController<SplashActivity> controller = splash();
        ShadowVideoView video = shadowOf((VideoView) controller.get().findViewById(R.id.splashvideoview));
        // The video is the raw resource addressed by package name and resource id.
        assertEquals("android.resource://com.nordanix.stardomkim/" + R.raw.roach, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Nothing starts while the video is still playing.
        assertNull(app.getNextStartedActivity());

        // The end of the video; a video that cannot play ends the same way, from VideoView's error alert.
        video.getOnCompletionListener().onCompletion(null);
        Intent game = app.getNextStartedActivity();
        assertEquals(Blammo.class.getName(), game.getComponent().getClassName());
        assertEquals("ad-1", game.getStringExtra("idfa"));
        assertTrue(controller.get().isFinishing());

        // A resume after the game has started must not start it again.
        controller.pause().resume();
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void comingBackBeforeTheVideoEndsStartsTheGameOnce() {
        ActivityController<SplashActivity> controller = splash();
        // Returning before the video ends starts the game straight away.
        controller.pause().resume();
        assertEquals(Blammo.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        shadowOf((VideoView) controller.get().findViewById(R.id.splashvideoview)).getOnCompletionListener().onCompletion(null);
        // The video ending afterwards does not start a second game.
        assertNull(app.getNextStartedActivity());
    }
}
