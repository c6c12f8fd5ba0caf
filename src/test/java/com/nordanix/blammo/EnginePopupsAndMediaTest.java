/*
 * Drives the renderer's screen-side calls under Robolectric and checks both what Android shows and
 * what the engine is told back. The engine's answers are read through an EngineLog marked just
 * before each action, so calls gives a whole list of only the calls that action produced. Dialog
 * and spinner work is posted to the main looper, so shown, click and the tests run Game.idle
 * before inspecting views. Screenshots go through screenshot, which builds a frame, saves it and
 * pulls the file path out of the engine callback. Static popup and notification state is reset by
 * hand because it outlives a single test.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.nordanix.plugins.anotificationmanager.ANotificationManager;
import com.nordanix.stardomkim.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** What the engine asks of the game screen: popups, the spinner, screenshots, videos and notifications. */
@RunWith(RobolectricTestRunner.class)
public class EnginePopupsAndMediaTest {
    /**
     * Created with each test instance, so it starts marked at the log's length when the test
     * begins.
     */
    private final EngineLog engine = new EngineLog();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The game, started with the given properties (key, value, ...) in the manifest's meta-data. */
    private static Game start(String... properties) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Pairs are read two at a time, so every odd index is a value; an odd count throws on the
        // last key.
        for (int i = 0; i < properties.length; i += 2) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString(properties[i], properties[i + 1]);
        }
        BlammoRenderer.isShowingPopup = false; // what an earlier test's popup left
        return Game.start("5e1f00d", null);
    }

    /** The latest dialog shown with the title. */
    private static AlertDialog shown(String title) throws Exception {
        // Idles first so a dialog posted by the last call is showing before the list is searched.
        Game.idle();
        AlertDialog found = null;
        // ShadowDialog keeps every dialog shown in this test, including dismissed ones, so
        // isShowing filters out the closed ones and the loop keeps the last match. A null result
        // means no dialog with that title is open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    private static void click(AlertDialog alert, int button) throws Exception {
        // Idling after the click lets the button's listener finish any work it posts, such as the
        // engine callback.
        alert.getButton(button).performClick();
        Game.idle();
    }

    @Test
    public void popupsShowTheirTextsOneAtATimeAndTheTwoButtonOneReportsTheButton() throws Exception {
        Game game = start();
        engine.mark();
        game.renderer.ShowOSPopup("Saved", "Your look is saved.", "OK");
        // This popup is asked for while the first is open; the null below shows it is not
        // displayed alongside it.
        game.renderer.ShowOSPopup("Dropped", "Another popup shows.", "OK");
        AlertDialog one = shown("Saved");
        assertEquals("Your look is saved.", shadowOf(one).getMessage().toString());
        // A one-button popup hides its negative button.
        assertEquals(View.GONE, one.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertNull(shown("Dropped"));
        click(one, DialogInterface.BUTTON_POSITIVE);

        // The two-button popup reports the button pressed: negative sends false and positive sends
        // true, in the order clicked.
        game.renderer.ShowOSPopup2("Buy it?", "100 stars", "Yes", "No");
        AlertDialog two = shown("Buy it?");
        assertEquals("No", two.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(two, DialogInterface.BUTTON_NEGATIVE);
        game.renderer.ShowOSPopup2("Buy it?", "100 stars", "Yes", "No");
        click(shown("Buy it?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("BlammoRenderer.alertButtonCallback(false)", "BlammoRenderer.alertButtonCallback(true)"),
                engine.calls());

        // Restored data: its popup's button relaunches the game.
        game.renderer.ShowOSPopup("data_conflict_restored", "Your game was restored.", "OK");
        // This popup's button sets an alarm whose pending intent opens the downloader activity,
        // and it finishes the game's activity.
        click(shown("data_conflict_restored"), DialogInterface.BUTTON_POSITIVE);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals("com.google.android.vending.expansion.downloader_impl.DownloaderActivity",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void theSpinnerShowsOverTheGameUntilStopped() throws Exception {
        Game game = start();
        game.renderer.StartSpinner();
        Game.idle();
        // spinners counts attached bars whatever their visibility, so the 0 after StopSpinner
        // means the bar was removed from its parent, not only hidden.
        assertEquals(1, spinners(game.activity.getWindow().getDecorView()));
        game.renderer.StopSpinner();
        Game.idle();
        assertEquals(0, spinners(game.activity.getWindow().getDecorView()));
    }

    private static int spinners(View view) {
        // Counts this view if it is an attached ProgressBar, then recurses into its children. A
        // decor view holding one bar inside a frame gives 0 + 0 + 1 = 1.
        int count = view instanceof ProgressBar && view.getParent() != null ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += spinners(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /** Saves a 200x100 frame of one colour as the engine hands it over, and returns the image file. */
    private File screenshot(Game game) throws Exception {
        // Four bytes per pixel: 200 × 100 × 4 = 80000 bytes, with the same four bytes written for
        // every pixel.
        ByteBuffer frame = ByteBuffer.allocateDirect(200 * 100 * 4);
        for (int i = 0; i < 200 * 100; i++) {
            frame.put((byte) 0x20).put((byte) 0x20).put((byte) 0xc0).put((byte) 0xff);
        }
        // The puts leave the position at the end; rewind sets it back to 0 so saveScreenshot reads
        // the frame from its start.
        frame.rewind();
        // Marked right before the save so that exactly one call, the completion, is expected.
        engine.mark();
        game.renderer.saveScreenshot(200, 100, frame, "screenshot.jpg");
        List<String> calls = engine.calls();
        assertEquals(1, calls.size());
        // Pulls the quoted path out of the completion call. If the call does not match,
        // replaceFirst returns it unchanged and the folder check below fails.
        String path = calls.get(0).replaceFirst("^BlammoRenderer.onScreenshotComplete\\(true, \"(.*)\"\\)$", "$1");
        File file = new File(path);
        assertEquals(game.activity.getExternalMediaDirs()[0], file.getParentFile());
        // The file is named with a fixed prefix plus digits, not with the name passed in.
        assertTrue(file.getName().matches("KKH_Screenshot_\\d+\\.jpg"));
        return file;
    }

    /** Whether the pixel is the watermark's green (android.png). */
    private static boolean green(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        // getRGB packs ARGB, so bits 8 to 15 are green and bits 16 to 23 red. A pixel counts as
        // the watermark when green is above 0xa0 and red is below 0x80.
        return ((rgb >> 8) & 0xff) > 0xa0 && ((rgb >> 16) & 0xff) < 0x80;
    }

    @Test
    public void aScreenshotIsSavedAsAJpegInTheMediaFolderAndItsPathReachesTheEngine() throws Exception {
        // Registering an external folder gives the activity a media folder to save into; without
        // one the save fails, as the storage test below shows.
        ShadowEnvironment.addExternalDir("sdcard");
        Game game = start();
        File file = screenshot(game);
        BufferedImage image = ImageIO.read(file);
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
        assertFalse(green(image, 195, 95)); // no watermark outside the promotion's week
        // The last broadcast asks the media scanner to index the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void forceWatermarkPutsTheLogoInTheBottomRightCornerWhateverDisableWatermarkSays() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // FORCE_WATERMARK wins over DISABLE_WATERMARK and applies outside the promotion's week.
        Game game = start("FORCE_WATERMARK", "true", "DISABLE_WATERMARK", "true");
        BufferedImage image = ImageIO.read(screenshot(game));
        assertTrue(green(image, 195, 95));
        // The square covers x 170 to 199 and, from 100 − 30, y 70 to 99. So x 172 and x 195 fall
        // inside, x 165 falls to its left and y 65 falls above it.
        assertTrue(green(image, 172, 95)); // a square 15% of the width: 30 px
        assertFalse(green(image, 165, 95));
        assertFalse(green(image, 195, 65));
    }

    @Test
    public void withoutExternalStorageTheScreenshotFailsWithNoPath() throws Exception {
        Game game = start();
        engine.mark();
        // 2 × 1 pixels × 4 bytes = 8. No external folder was added in this test, so the engine
        // gets false and an empty path.
        game.renderer.saveScreenshot(2, 1, ByteBuffer.allocateDirect(8), "screenshot.jpg");
        assertEquals(Arrays.asList("BlammoRenderer.onScreenshotComplete(false, \"\")"), engine.calls());
    }

    @Test
    public void aVideoPlaysInTheVideoScreenAndItsEndOrFailureComesBackToTheEngine() throws Exception {
        Game game = start();
        // playVideo starts the video activity for result with PLAY_VIDEO. Robolectric does not
        // launch started activities, so the test builds that activity itself from the same intent.
        game.renderer.playVideo("/sdcard/clip.mp4");
        ShadowActivity.IntentForResult request = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(BlammoRenderer.PLAY_VIDEO, request.requestCode);
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, request.intent).setup();
        VideoView view = video.get().findViewById(R.id.splashvideoview);
        // The path passed in reaches the view as a file URI.
        assertEquals("file:///sdcard/clip.mp4", shadowOf(view).getVideoURIString());

        shadowOf(app).clearNextStartedActivities();
        shadowOf(view).getOnCompletionListener().onCompletion(null); // the end of the video
        assertTrue(video.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity()); // back to this game, not a new one
        engine.mark();
        // The video activity's result code and intent are handed back to the game's activity,
        // which turns them into the engine's completion callback.
        shadowOf(game.activity).receiveResult(request.intent, shadowOf(video.get()).getResultCode(),
                shadowOf(video.get()).getResultIntent());
        assertEquals(Arrays.asList("BlammoRenderer.onVideoCompleted(true)"), engine.calls());

        // A video screen that cannot play its video.
        Intent noVideo = new Intent(request.intent);
        // Without the videoURL extra the video activity finishes during setup, and its result maps
        // to false.
        noVideo.removeExtra("videoURL");
        ActivityController<VideoActivity> failed = Robolectric.buildActivity(VideoActivity.class, noVideo).setup();
        assertTrue(failed.get().isFinishing());
        engine.mark();
        shadowOf(game.activity).receiveResult(request.intent, shadowOf(failed.get()).getResultCode(),
                shadowOf(failed.get()).getResultIntent());
        assertEquals(Arrays.asList("BlammoRenderer.onVideoCompleted(false)"), engine.calls());
    }

    @Test
    public void theEnginesNotificationsAreScheduledShownClearedAndToggled() throws Exception {
        Game game = start();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Times are passed in seconds and the alarm is set in milliseconds, hence at × 1000.
        long at = System.currentTimeMillis() / 1000 + 3600;
        game.renderer.scheduleNotification(at, "Your show starts", "Play", "ding", 5, 10, "events");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at * 1000, alarm.triggerAtTime);

        // Shown at its time. One shown in the last 20 s (by an earlier test) would hold it back.
        Field lastShown = ANotificationManager.class.getDeclaredField("sLastNotificationTimestamp");
        lastShown.setAccessible(true);
        // Long.MIN_VALUE puts the last notification far in the past. It is reset again after
        // firing so that this notification does not hold back the next test.
        lastShown.set(null, Long.MIN_VALUE);
        // Firing the alarm delivers its pending intent, and idling runs the work that posts the
        // notification.
        alarms.fireAlarm(alarm);
        Game.idle();
        lastShown.set(null, Long.MIN_VALUE);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        // The last argument to scheduleNotification becomes the notification channel.
        assertEquals("events", shown.get(0).getChannelId());
        assertEquals("Your show starts", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        game.renderer.scheduleNotification(at + 60, "Come back", "Play", "ding", 5, 10, "career");
        assertNotNull(alarms.peekNextScheduledAlarm());
        // Clearing cancels the pending alarm.
        game.renderer.clearAllNotifications();
        assertNull(alarms.peekNextScheduledAlarm());

        assertEquals(1, game.renderer.notificationsAreEnabled());
        // While notifications are off, scheduling sets no alarm. Turning them back on leaves the
        // setting as the test found it.
        game.renderer.toggleNotifications(false);
        assertEquals(0, game.renderer.notificationsAreEnabled());
        game.renderer.scheduleNotification(at, "Muted", "Play", "ding", 5, 10, "career");
        assertNull(alarms.peekNextScheduledAlarm());
        game.renderer.toggleNotifications(true);
        assertEquals(1, game.renderer.notificationsAreEnabled());
    }

    @Test
    public void anEngineNotificationWithASemicolonOrABarIsRescheduledAtBootAndCleared() throws Exception {
        Game game = start();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long at = System.currentTimeMillis() / 1000 + 3600;
        game.renderer.scheduleNotification(at, "Energy full; come back | 50% off", "Play", "ding", 5, 10, "events");

        // The boot broadcast, limited to this package, makes the app reschedule its saved
        // notification. The alarm must keep the original time and the whole message, both
        // separators included.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Game.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at * 1000, alarm.triggerAtTime);
        assertEquals("Energy full; come back | 50% off", shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));

        // Clearing after the reschedule also removes the rescheduled alarm.
        game.renderer.clearAllNotifications();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
