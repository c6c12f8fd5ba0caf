/*
 * Handles broadcasts for the notification manager: display alarms set by NotificationScheduler,
 * schedule requests, the boot broadcast, and intents with no action that carry a message extra.
 * Each broadcast first reads the shared preferences file, and nothing is done while notifications
 * are disabled. Display requests go through the static displayNotification, which fills in
 * defaults and hands off to ANotificationManager.displayNotification. After a reboot,
 * scheduleAllAlarms replays the logged entries through a new NotificationScheduler.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.text.ParseException;

public class NotificationReceiver extends BroadcastReceiver
{
    /**
     * Set at the start of every onReceive and read by scheduleAllAlarms, which depends on that
     * order.
     */
    private SharedPreferences mSprefs;

    private static void log(final String msg, Exception e)
    {
        ANotificationManager.log("ateam.anotificationmanager.NotificationReceiver", msg, e);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        mSprefs = context.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, Context.MODE_PRIVATE);
        boolean enabled = mSprefs.getBoolean(ANotificationManager.SHAREDPREF_KEY_ENABLED, true);
        // While disabled, even the boot replay is skipped, so logged alarms are not registered
        // again after that reboot.
        if (!enabled)
        {
            return;
        }

        boolean devMode = mSprefs.getBoolean(ANotificationManager.SHAREDPREF_KEY_DEBUG, false);

        // Intents with an action are dispatched by its name; those without one are treated as a
        // direct display request.
        if (intent.getAction() != null)
        {
            try
            {
                processIntentActions(context, intent, devMode);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Both checked exceptions are logged and dropped, so the broadcast still finishes
                // normally.
                log("Packagename want not found.", e);
            }
            catch (ParseException e)
            {
                log("Error while parsing notification file.", e);
            }
        }
        else
        {
            String message = intent.getStringExtra("message");
            // Empty messages and a few control messages are dropped before display.
            if (TextUtils.isEmpty(message)
                    || message.startsWith("gwallet")
                    || message.equals("servercheck")
                    || message.equals("s3check"))
            {
                // ignore those messages which are clearly not meant to be for
                // notifications
                return;
            }

            displayNotification(intent.getExtras(), context);
        }
    }

    private void processIntentActions(Context context, Intent intent, boolean devMode) throws PackageManager.NameNotFoundException, ParseException
    {
        if (TextUtils.equals(intent.getAction(), "com.nordanix.intent.action.SCHEDULE_NOTIFICATION"))
        {
            String source = intent.getStringExtra("source");
            // Logged alarms of the same source are cancelled and removed from the log before the
            // new schedule call.
            ANotificationManager.clearScheduledNotifications(source);

            new GluNotification(intent.getStringExtra("message"), source).scheduleNotification(context);
        }
        else if (TextUtils.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED"))
        {
            // Alarms do not survive a reboot, so the logged entries are registered again.
            scheduleAllAlarms(context, devMode);
        }
        else if (TextUtils.equals(intent.getAction(), "com.nordanix.intent.action.DISPLAY_NOTIFICATION"))
        {
            displayNotification(intent.getExtras(), context);
        }
    }

    private void scheduleAllAlarms(Context context, boolean devMode)
    {
        String notifications = mSprefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, null);

        NotificationScheduler scheduler = new NotificationScheduler(context);

        if (notifications != null)
        {
            String[] alarms = notifications.split(";");

            // each entry is "time|message|url|source"
            for (int i = 0; i < alarms.length; ++i)
            {
                // Example: "5000|Hi%3B|u|true" gives time 5000, message "Hi;", url "u" and source
                // s3.
                int firstPipeIndex = alarms[i].indexOf("|");
                int secondPipeIndex = alarms[i].indexOf("|", firstPipeIndex + 1);
                int lastPipeIndex = alarms[i].indexOf("|", secondPipeIndex + 1);
                long timeFromEpoch = Long.parseLong(alarms[i].substring(0, firstPipeIndex));

                String source = alarms[i].substring(lastPipeIndex + 1);
                // The literal values true and false in the source field map to s3 and game; any
                // other text is used as the source unchanged.
                if (source.equals("true"))
                {
                    source = ANotificationManager.NOTIFICATION_SOURCE_S3;
                }
                else if (source.equals("false"))
                {
                    source = ANotificationManager.NOTIFICATION_SOURCE_GAME;
                }

                // Message and url are kept encoded (ANotificationManager.toLogField).
                scheduler.scheduleNotification(
                        timeFromEpoch,
                        Uri.decode(alarms[i].substring(firstPipeIndex + 1, secondPipeIndex)),
                        Uri.decode(alarms[i].substring(secondPipeIndex + 1, lastPipeIndex)),
                        ANotificationManager.defaultChannel,
                        source);
            }
        }
    }

    private static void displayNotification(Bundle extras, Context context)
    {
        String url = extras.getString("url");
        String source = extras.getString("source");
        String message = extras.getString("message");
        String channel = extras.getString("channel");
        // A missing time falls back to now, which then also names the picture file and sets the
        // notification id further on.
        long time = extras.getLong("time", System.currentTimeMillis());

        // Everything on screen is cancelled first, so the new notification replaces what is shown,
        // even if the filters later drop it.
        NotificationManagerCompat.from(context).cancelAll();

        if (source == null)
        {
            source = ANotificationManager.NOTIFICATION_SOURCE_GAME;
        }
        // Alarms of the older manager carry no channel.
        if (channel == null)
        {
            // The log and these extras may hold no channel, so defaultChannel keeps such
            // notifications postable.
            channel = ANotificationManager.defaultChannel;
        }

        ANotificationManager.displayNotification(context, time, message, url, channel, source);
    }
}
