/*
 * Schedules, logs, cancels and shows local notifications for an Android app, keeping shared state
 * in static fields and one private SharedPreferences file. init must run first: it stores the
 * application context, creates the NotificationScheduler used by scheduling and clearing, writes
 * debug, build type and foreground-ignore settings, and creates the channels. Each scheduled alarm
 * is also appended to a text log in preferences, which clearing trims, display removes entries
 * from, and the receiver replays after boot. When an alarm fires, displayNotification filters out
 * stale server notifications, foreground-ignored sources and bursts inside 20 seconds before
 * doDisplayNotification posts the notification.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.nordanix.plugins.anotificationmanager.util.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ANotificationManager
{
    /** Told about push registration; with GCM disabled nothing calls it. */
    public interface Callbacks
    {
        void onRegisteredWithGcm(String registrationId);
    }

    public static final String NOTIFICATIONS_ROOT_URL = "http://cdn.example/PushNotifications2.0/";

    /** SharedPreferences name */
    public static final String SHAREDPREF_NAME = "anm";

    /** SharedPreferences key for DEBUG */
    public static final String SHAREDPREF_KEY_DEBUG = "DEBUG";

    // list of scheduled notifications
    public static final String SHAREDPREF_KEY_LOG = "LOG";

    /** SharedPreferences key for BUILD_TYPE */
    public static final String SHAREDPREF_KEY_BUILD_TYPE = "BUILD_TYPE";

    // allows enable/disable control and externally show its status
    public static final String SHAREDPREF_KEY_ENABLED = "ENABLED";

    /**
     * Holds the '|'-separated source names that init writes and that displayNotification
     * suppresses while sInForeground is true.
     */
    public static final String SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND = "sources-ignore-in-foreground";

    // Notification sources
    public static final String NOTIFICATION_SOURCE_GAME = "game";
    /**
     * Notifications from this source are dropped when their scheduled time is more than 12 hours
     * in the past by the time they fire.
     */
    public static final String NOTIFICATION_SOURCE_S3 = "s3";

    /**
     * Suffix of the file holding a downloaded picture for one notification; see
     * getAbsolutePathForFileName.
     */
    public static final String NOTIFICATION_IMAGE_EXTENSION = ".image";

    private static final Logger sLog = LoggerFactory.getLogger(ANotificationManager.class.getName());

    /**
     * Set by init; together with the marker file checked in isDebugMode, it switches the log
     * shortcuts on.
     */
    private static boolean sDevelopmentBuild;

    private static boolean sInForeground;

    /**
     * Application context from init; the private getSharedPreferences, CreateChannel and
     * clearActiveNotifications dereference it, so they need init to have run.
     */
    private static Context sApplicationContext;

    /**
     * Created by init from its context; scheduling and clearing go through it.
     */
    private static NotificationScheduler sScheduler;

    // show only one notification at a time, ignore others
    private static final long IGNORE_NOTIFICATION_TIMEOUT_MS = 20000; // 20sec

    /**
     * The first channel that init creates. The receiver uses it when it re-registers alarms after
     * boot, in a process where init may not have run, so it is set from the start: an alarm with
     * no channel would not be shown.
     */
    public static String defaultChannel = "career";

    /**
     * Milliseconds from System.nanoTime, not wall-clock time. It is Long.MIN_VALUE until the first
     * notification is shown, so that the first one is never held back.
     */
    private static long sLastNotificationTimestamp = Long.MIN_VALUE;

    private static String sPgsAppId;

    // logging shortcuts
    public static void log(final String tag, final String msg)
    {
        // The debug check runs on every call, so creating the marker file can switch logging on at
        // runtime.
        if (isLoggingEnabled())
        {
            Log.d(tag, msg);
        }
    }

    public static void log(final String tag, final String msg, Exception e)
    {
        if (isLoggingEnabled())
        {
            Log.w(tag, msg, e);
        }
    }

    private static void log(final String msg)
    {
        log("ateam.anotificationmanager.ANotificationManager", msg);
    }

    private static void log(final String msg, Exception e)
    {
        log("ateam.anotificationmanager.ANotificationManager", msg, e);
    }

    public static boolean isDebugMode(boolean gameDebugMode)
    {
        // Logging also turns on when a file named .gludebug exists at the root of external
        // storage, whatever the build flag.
        boolean sdcardDebugMode = new File(Environment.getExternalStorageDirectory(), ".gludebug").exists();
        return gameDebugMode || sdcardDebugMode;
    }

    private static boolean isLoggingEnabled()
    {
        return isDebugMode(sDevelopmentBuild);
    }

    /**
     * You should call this before any other methods to set global parameters
     * such as debug flag
     */
    public static void init(
            Context context,
            boolean developmentBuild,
            Map<String, String> params)
    {
        sLog.trace("init({}, {}, {}, {})", context, developmentBuild, params);
        sLog.info("ANotificationManager Version: {}", "2.3.0");

        String deviceId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        sLog.debug("ANDROID_ID: {}", deviceId);

        sDevelopmentBuild = developmentBuild;
        // Stored before CreateChannel runs below, because CreateChannel reaches the notification
        // service through it.
        sApplicationContext = context.getApplicationContext();
        sScheduler = new NotificationScheduler(context);

        // A fresh init counts as foreground until onPause; in a process where init never ran, the
        // field keeps its false default.
        sInForeground = true;
        sPgsAppId = Common.get(params, "PLAYGAMES_APPID");

        // The default is a '|'-joined list built by Common.stringJoin, and displayNotification
        // splits the stored value on '|'.
        String ignoreSourcesInForeground = Common
                .get(params, "ANOTIFICATIONMANAGER_SOURCES_IGNORE_IN_FOREGROUND",
                        Common.stringJoin('|', "gpns"));

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // A release build removes the DEBUG key instead of storing false, and the receiver reads a
        // missing key as false.
        if (developmentBuild)
        {
            editor.putBoolean(SHAREDPREF_KEY_DEBUG, developmentBuild);
        }
        else
        {
            editor.remove(SHAREDPREF_KEY_DEBUG);
        }

        editor.putString(SHAREDPREF_KEY_BUILD_TYPE, Common.get(params, "BUILD_TYPE"));
        editor.putString(SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND, ignoreSourcesInForeground);
        // apply writes in the background, while later reads in this process already see the new
        // values.
        editor.apply();

        // Any notification still on screen from an earlier run is cancelled at start-up.
        clearActiveNotifications();
        // Channels are created again on each init; defaultChannel already holds "career", so
        // CreateChannel changes it only if it was set to null or empty.
        CreateChannel("Career", "career");
        CreateChannel("Dating", "dating");
        CreateChannel("Events", "events");
        CreateChannel("Limited Time Offer", "offer");
        CreateChannel("Social", "social");
    }

    public static String getNotificationFileURL(String package_name, String build_type, String file_name, Boolean isDebug)
    {
        // Example: package "a.b", build type "prod", file "news" and isDebug true give the root
        // URL followed by "a.b-prod/news-debug.txt".
        return NOTIFICATIONS_ROOT_URL + package_name + "-" + build_type + "/" + file_name + (isDebug ? "-debug" : "") + ".txt";
    }

    public static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getAbsolutePathForFileName(Context context, String fileName)
    {
        // Pictures live in the app's private files directory; a name of "5000" maps to
        // filesDir/5000.image.
        String absolutePath = context.getFilesDir().getAbsolutePath();
        File file = new File(absolutePath, fileName + NOTIFICATION_IMAGE_EXTENSION);
        return file.getAbsolutePath();
    }

    public static void scheduleNotificationSecFromNow(int secFromNow, String message, String url, String channel)
    {
        sLog.trace("scheduleNotificationSecFromNow({}, {}, {}, {})", secFromNow, message, url, channel);
        // The seconds are widened to long before multiplying, so 3,000,000 seconds gives
        // 3,000,000,000 ms instead of overflowing an int.
        scheduleNotificationMillisFromEpoch(System.currentTimeMillis() + secFromNow * 1000L, message, url, channel);
    }

    public static void scheduleNotificationMillisFromEpoch(
            long timeFromEpoch,
            String message,
            String url,
            String channel)
    {
        sLog.trace(
                "scheduleNotificationMillisFromEpoch({}, {}, {} {})",
                timeFromEpoch,
                message,
                url,
                channel);

        // While disabled, nothing is scheduled and nothing is added to the log.
        if (!isEnabled())
        {
            return;
        }

        // The alarm is set before the log entry is written, and both are keyed by timeFromEpoch,
        // which is all that clearing needs later to cancel it.
        sScheduler.scheduleNotification(timeFromEpoch, message, url, channel, NOTIFICATION_SOURCE_GAME);

        // Keep track of scheduled notifications
        String notifications = getSharedPreferences().getString(SHAREDPREF_KEY_LOG, "");
        // Each entry is "time|message|url|source;". The clear, display and boot paths split on '|'
        // and ';', so message and url are kept with those characters encoded (toLogField).
        notifications += String.valueOf(timeFromEpoch) + "|" + toLogField(message) + "|" + toLogField(url) + "|" + NOTIFICATION_SOURCE_GAME + ";";
        getSharedPreferences().edit().putString(SHAREDPREF_KEY_LOG, notifications).apply();
    }

    /**
     * A message or url as the log of scheduled notifications keeps it: '%', ';' and '|' are
     * percent-encoded, so that they do not split the entry, and Uri.decode gives the text back.
     * Null is kept as "".
     */
    public static String toLogField(String text)
    {
        // '%' is replaced first so that the '%' added by the other two replacements is not encoded
        // again; for example "a|b;5%" becomes "a%7Cb%3B5%25".
        return Common.str(text).replace("%", "%25").replace(";", "%3B").replace("|", "%7C");
    }

    // Create channel on Oreo or higher
    public static void CreateChannel(String name, String id)
    {
        // Below Android 8.0 there are no channels, so only the default-channel bookkeeping runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            sLog.trace("CreateChannel({}, {})", name, id);
            // Creating a channel whose id already exists keeps the user's settings for it, so
            // calling init again does not reset them.
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) sApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // Fills defaultChannel only when it is unset, so the first channel created after it was
        // cleared becomes the fallback.
        if (defaultChannel == null || defaultChannel.isEmpty())
        {
            defaultChannel = id;
        }
    }

    public static void clearActiveNotifications()
    {
        sLog.trace("clearActiveNotifications()");
        try
        {
            // Any exception is logged and swallowed, so init still goes on to create the channels.
            NotificationManagerCompat.from(sApplicationContext).cancelAll();
        }
        catch (Exception e)
        {
            sLog.error("Failed to clear active notifications", e);
        }
    }

    public static void clearScheduledNotifications()
    {
        // The parameterless form clears only game-source entries.
        clearScheduledNotifications(NOTIFICATION_SOURCE_GAME);
    }

    public static void clearScheduledNotifications(String source)
    {
        sLog.trace("clearScheduledNotifications({})", source);
        try
        {
            String savedNotifications = getSharedPreferences().getString(SHAREDPREF_KEY_LOG, null);
            if (savedNotifications != null)
            {
                // Example: the log "5000|a||game;6000|b||s3;" with source "game" cancels the alarm
                // at 5000 and keeps "6000|b||s3;".
                String[] notifications = savedNotifications.split(";");

                savedNotifications = "";

                for (int i = 0; i < notifications.length; ++i)
                {
                    int firstPipeIndex = notifications[i].indexOf("|");
                    long timeFromEpoch = Long.parseLong(notifications[i].substring(0, firstPipeIndex));

                    // While notifications are disabled, every entry is cancelled and dropped
                    // whatever its source; the match is on the entry's ending, where the source is
                    // written.
                    if (!isEnabled() || notifications[i].endsWith(source))
                    {
                        sScheduler.cancelNotification(timeFromEpoch);
                    }
                    else
                    {
                        savedNotifications += notifications[i] + ";";
                    }
                }
                SharedPreferences.Editor prefEditor = getSharedPreferences().edit();
                // An emptied log removes the key rather than storing an empty string.
                if (savedNotifications.equals(""))
                {
                    prefEditor.remove(SHAREDPREF_KEY_LOG);
                }
                else
                {
                    prefEditor.putString(SHAREDPREF_KEY_LOG, savedNotifications);
                }
                prefEditor.apply();
            }
        }
        catch (Exception e)
        {
            // A failure, such as an entry with no '|' to parse a time from, is logged, and the
            // stored log is left as it was.
            sLog.error("Failed to clear scheduled notifications", e);
        }
    }

    public static boolean isEnabled()
    {
        // A missing key reads as enabled; the receiver applies the same default.
        return getSharedPreferences().getBoolean(SHAREDPREF_KEY_ENABLED, true);
    }

    public static void setEnabled(boolean enabled)
    {
        sLog.trace("setEnabled({})", enabled);
        isEnabled();
        // The flag set here is read by isEnabled and by NotificationReceiver before it handles any
        // broadcast.
        getSharedPreferences().edit().putBoolean(SHAREDPREF_KEY_ENABLED, enabled).apply();
    }

    private static SharedPreferences getSharedPreferences()
    {
        // Needs sApplicationContext from init; code that can run without init uses the overload
        // that takes a Context.
        return sApplicationContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Called from triggered AlarmManager (scheduled by us).
     */
    public static void displayNotification(Context context, long timeFromEpoch, String message, String imageURL, String channel, String source)
    {
        log("displayNotification(" + timeFromEpoch + ", " + message + ", " + imageURL + ", " + source + ", " + channel + ")");

        // Uses the context passed in rather than sApplicationContext, so an alarm can be handled
        // in a process where init never ran.
        SharedPreferences prefs = getSharedPreferences(context);

        // Check if we should be ignoring this notification in the foreground
        String ignoreSourcesInForeground = prefs.getString(SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND, null);
        Collection<String> ignoreSourcesInForegroundList = TextUtils.isEmpty(ignoreSourcesInForeground)
                ? new ArrayList<String>()
                : Arrays.asList(ignoreSourcesInForeground.split("\\|"));

        // Skip old notifications from servers
        final boolean skip;
        // Only s3 notifications are checked for age; any other source, null included, is not
        // skipped here.
        if (!TextUtils.equals(source, NOTIFICATION_SOURCE_S3))
        {
            skip = false;
        }
        else
        {
            // Example: an s3 notification scheduled 13 hours ago is older than now minus 12 hours
            // and is skipped, while one that is 11 hours late goes on.
            final long activeDurationHoursS3 = 12 * 3600000; // in milliseconds
            final long excludeNotificationForOlderThan = System.currentTimeMillis() - activeDurationHoursS3;
            skip = timeFromEpoch < excludeNotificationForOlderThan;
            if (skip)
            {
                log("Skipping old server notification");
            }
        }

        // The checks run in order: age, then foreground suppression, then the 20-second gap; a
        // notification dropped by one check never reaches the next.
        if (skip)
        {
            // skip
        }
        else if (ignoreSourcesInForegroundList.contains(source) && sInForeground)
        {
            log(String.format("Ignoring '%s' notification, while app is in foreground", source));
        }
        else
        {
            // Monotonic milliseconds, so a change to the wall clock cannot reopen or stretch the
            // 20-second window.
            long now = System.nanoTime() / 1000000;
            // Example: after a notification shown at 1,000,000 ms, one at 1,015,000 ms is ignored
            // and one at 1,025,000 ms is shown; with the Long.MIN_VALUE start the upper bound lies
            // far below now, so the first notification passes.
            if (now >= sLastNotificationTimestamp && now <= (sLastNotificationTimestamp + IGNORE_NOTIFICATION_TIMEOUT_MS))
            {
                log(String
                        .format(
                                "Ignoring notification because of a timeout: %.1fs/%.0fs",
                                0.001 * (now - sLastNotificationTimestamp),
                                0.001 * IGNORE_NOTIFICATION_TIMEOUT_MS));
            }
            else
            {
                doDisplayNotification(context, timeFromEpoch, message, imageURL, channel);
                // Only a shown notification moves the window; ignored ones do not extend it.
                sLastNotificationTimestamp = now;
            }
        }

        // since the notification was displayed remove it from the pending list
        String notifications = prefs.getString(SHAREDPREF_KEY_LOG, null);
        if (notifications != null)
        {
            // The entry leaves the log even when the notification was skipped or ignored above, so
            // it is not replayed after a reboot.
            String[] alarms = notifications.split(";");

            notifications = "";

            for (int i = 0; i < alarms.length; ++i)
            {
                // Entries are matched by their text starting with the time, and the rest are kept
                // in their order.
                if (!alarms[i].startsWith(String.valueOf(timeFromEpoch)))
                {
                    notifications += alarms[i] + ";";
                }
            }

            // An emptied log removes the key, the same way clearScheduledNotifications does.
            SharedPreferences.Editor prefEditor = getSharedPreferences(context).edit();
            if (notifications.equals(""))
            {
                prefEditor.remove(SHAREDPREF_KEY_LOG);
            }
            else
            {
                prefEditor.putString(SHAREDPREF_KEY_LOG, notifications);
            }
            prefEditor.apply();
        }
    }

    private static void doDisplayNotification(Context context, long timeFromEpoch, String message, String imageURL, String channel)
    {
        // Resources are looked up by name in the host app; getIdentifier returns 0 for a missing
        // name, so without notif_icon the small icon stays 0.
        int smallIcon = 0;
        try
        {
            smallIcon = context.getResources().getIdentifier("notif_icon", "drawable", context.getPackageName());
        }
        catch (Exception e)
        {
            log("Error parsing smallIcon!", e);
        }

        Bitmap largeIcon = null;
        try
        {
            largeIcon =
                    BitmapFactory.decodeResource(
                            context.getResources(),
                            context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()));
        }
        catch (Exception e)
        {
            log("Error parsing LargeIcon!", e);
        }

        String label = "";
        try
        {
            // A missing app_name makes getString throw, which leaves the title empty.
            label =
                    context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
        }
        catch (Exception e)
        {
            log("Error parsing app_name!", e);
        }

        // Allow notifications to link to internal or external URLs
        PendingIntent contentIntent;
        // An empty imageURL opens the app's launch activity; otherwise the URL is opened with
        // ACTION_VIEW. Both PendingIntents use request code 0 and FLAG_IMMUTABLE.
        if (TextUtils.isEmpty(imageURL))
        {
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageURL));
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        Bitmap bmp = null;
        NotificationCompat.Style style = null;

        // Check to see if we downloaded an image for it.
        File f = new File(getAbsolutePathForFileName(context, Long.toString(timeFromEpoch)));
        // The picture file is named after the scheduled time, e.g. 5000.image, so it belongs to
        // this alarm alone.
        if (f.exists())
        {
            try
            {
                log("imageURL png was downloaded. Setting up Style");
                Bitmap picture = BitmapFactory.decodeFile(f.getPath());
                log("imageURL setting notification to bigPicture");
                style = new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message);
                // The file is deleted once decoded, so a picture serves one notification only.
                f.delete();
                // decodeFile returns null for a file it cannot decode, which leaves bmp null so
                // that the text style below is used.
                bmp = picture;
            }
            catch (Exception e)
            {
                log("Error parsing image!", e);
            }
        }
        else
        {
            log("imageURL cannot find file");
        }

        // Default to BigTextStyle.
        if (bmp == null)
        {
            // Replaces the big-picture style set above whenever decoding produced no bitmap.
            style = new NotificationCompat.BigTextStyle().bigText(message);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channel)
                        .setSmallIcon(smallIcon)
                        .setContentTitle(label) // Title
                        .setTicker(message) // Ticker
                        .setContentText(message) // Body
                        .setWhen(timeFromEpoch)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setStyle(style)
                        .setContentIntent(contentIntent);

        if (largeIcon != null)
        {
            builder.setLargeIcon(largeIcon);
        }

        Notification notification = builder.build();

        // Display the notification
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the low 32 bits of the time, so a later notification with the same id replaces
        // this one on screen.
        notificationManager.notify((int) timeFromEpoch, notification);
    }

    public static void onPause()
    {
        log("onPause()");
        // Makes displayNotification stop suppressing the foreground-ignored sources until onResume
        // is called.
        sInForeground = false;
    }

    public static void onResume()
    {
        log("onResume()");
        sInForeground = true;
    }
}
