/*
 * Starts the game for tests the way a device would. It first clears static state left by an
 * earlier start and sets the device's ANDROID_ID. It then runs the launcher activity and hands the
 * intent that launcher started, with an optional link as its data, to a new Blammo activity.
 * start() idles the main looper until the view with id 4242 exists, then wraps the controller, the
 * activity, that view and BlammoRenderer.mRenderer in a Game. createSurface() then feeds the
 * renderer the proxy GL context.
 */
package com.nordanix.blammo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.nordanix.plugins.aads.tapjoy.TapjoyKimUtil;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesImpl;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game started as the player starts it, for tests: the launcher runs and starts Blammo, and
 * the main looper runs until the Play Games sign-in has failed silently and the game view is in.
 * The signature check's alert shows over it.
 */
public final class Game {
    /** The GL context the GL thread hands the renderer; it names its vendor and renderer. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> method.getName().equals("glGetString") ? "Robolectric" : null);

    public final ActivityController<Blammo> controller;
    public final Blammo activity;
    public final GLSurfaceView view;
    public final BlammoRenderer renderer;

    private Game(ActivityController<Blammo> controller) {
        this.controller = controller;
        activity = controller.get();
        // Read once, after start's loop; if the 100 rounds ran out first, this is null.
        view = activity.findViewById(4242);
        // Read from the static field once, at construction.
        renderer = BlammoRenderer.mRenderer;
    }

    /**
     * @param androidId the device's ANDROID_ID
     * @param link      a link the game is started with, or null
     */
    public static Game start(String androidId, Uri link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so code that reads it during startup sees this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // What an earlier start in this process left: each test is a new process start.
        ReflectionHelpers.setStaticField(PlayGameServicesImpl.class, "instance", null);
        ReflectionHelpers.setStaticField(PlayGameServicesGlu.class, "pgsHandle", null);
        ReflectionHelpers.<List<?>>getStaticField(AccessTokenTracker.class, "TRACKING").clear();
        ReflectionHelpers.setStaticField(AccessToken.class, "current", null);
        ReflectionHelpers.setStaticField(TapjoyKimUtil.class, "deviceID", "");
        Blammo.instance = null;
        Blammo.mHasCalledCreate = false;
        Blammo.analytics = null;

        // setup() takes the launcher through create, start and resume; the activity it started is
        // then read from the application's shadow.
        Robolectric.buildActivity(DownloaderActivity.class).setup();
        // getNextStartedActivity returns null if the launcher started nothing, and setData then
        // throws; a null link leaves the intent without data.
        Intent intent = shadowOf(app).getNextStartedActivity().setData(link);
        ActivityController<Blammo> controller = Robolectric.buildActivity(Blammo.class, intent).setup();
        // At most 100 rounds of idle(), about one second of sleeping, before giving up; the Game
        // is returned either way.
        for (int i = 0; i < 100 && controller.get().findViewById(4242) == null; i++) {
            idle();
        }
        return new Game(controller);
    }

    /** Runs the main looper until it is idle, after a moment for other threads to post to it. */
    public static void idle() throws InterruptedException {
        // The sleep gives work on other threads time to post to the main looper before it is
        // drained.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Surface created and changed at a landscape size, as the GL thread does first. */
    public void createSurface() {
        // Created before changed, the order a GLSurfaceView's GL thread uses; the config argument
        // is null.
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 1280, 720);
    }
}
