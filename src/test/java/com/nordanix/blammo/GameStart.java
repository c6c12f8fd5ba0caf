/*
 * Runs one full game start under Robolectric and prints it step by step. It shows the launcher
 * activity and what it starts, then the Blammo activity once its game view and an alert dialog are
 * both up, with a recursive dump of the content view tree and the alert's title, message and
 * positive button. Finally it drives three frames through the renderer with the shared GL proxy.
 * Every line goes to the same stdout stream so that it stays in order with the engine's own
 * output.
 */
package com.nordanix.blammo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): the game started under Robolectric as a player starts it, printing what the
 * player would see; the engine stand-in prints each call it gets. Run it with
 * mvn -B -q test -Dtest=GameStart (its name keeps it out of the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    // Standard output itself, as the engine writes it, so that both keep their order.
    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    @Test
    public void start() throws Exception {
        // The host's device: held landscape, with the ANDROID_ID every device has and Robolectric leaves unset.
        RuntimeEnvironment.setQualifiers("+land");
        // A random 64-bit value in hex, so each run reports a different device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        out.println("== Tap the launcher icon");
        Activity launcher = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // isFinishing shows whether the launcher ended itself after starting the next activity;
        // next is null, and this line throws, if nothing was started.
        out.println("== " + launcher.getLocalClassName() + (launcher.isFinishing() ? " finished" : " stays")
                + ", started " + next.getComponent().getClassName());
        Blammo game = Robolectric.buildActivity(Blammo.class, next).setup().get();
        // At most 300 rounds, about three seconds of sleeping; the loop ends early only once both
        // the view with id 4242 and some alert dialog exist.
        for (int i = 0; i < 300 && (game.findViewById(4242) == null || ShadowAlertDialog.getLatestAlertDialog() == null); i++) {
            Thread.sleep(10); // the sign-in's answer and the signature check come from other threads
            shadowOf(Looper.getMainLooper()).idle();
        }
        out.println("== On screen: " + game.getLocalClassName() + ", its views:");
        print(game.getWindow().getDecorView().findViewById(android.R.id.content), "   ");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert can be missing when the loop ran out, so it is printed only when present and
        // showing.
        if (alert != null && alert.isShowing()) {
            Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            out.println("== Over it, a dialog: \"" + shadowOf(alert).getTitle() + "\" - \"" + shadowOf(alert).getMessage()
                    + "\" [" + button.getText() + "]");
        }

        // Frames are driven by hand on this thread, in the order a GL thread would use.
        BlammoRenderer renderer = BlammoRenderer.mRenderer;
        out.println("== GL thread: surface created, surface changed to 1280x720, 3 frames");
        renderer.onSurfaceCreated(Game.GL, null);
        renderer.onSurfaceChanged(Game.GL, 1280, 720);
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(Game.GL);
        }
        out.println("== Done");
    }

    /**
     * Prints one line per view, depth first, each child three spaces deeper than its parent. A
     * line holds the class name, "#id" only when an id is set, width x height, then "(hidden)" for
     * any visibility but VISIBLE and "(focused)" when the view or a descendant holds focus. A
     * visible 1280x720 FrameLayout without id under the root prints as six spaces, the class name
     * and " 1280x720".
     */
    private void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getId();
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight() + shown
                + (view.hasFocus() ? " (focused)" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "   ");
            }
        }
    }
}
