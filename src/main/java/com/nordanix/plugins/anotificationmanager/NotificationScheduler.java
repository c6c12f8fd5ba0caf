/*
 * Wraps AlarmManager to set and cancel the alarms that deliver display broadcasts to
 * NotificationReceiver. Each alarm's PendingIntent uses the scheduled time cast to int as its
 * request code, so cancelNotification can rebuild a matching PendingIntent from the time alone.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class NotificationScheduler
{
    private final Context mContext;

    public NotificationScheduler(Context context)
    {
        // Keeps the application context, so a short-lived caller context is not held.
        mContext = context.getApplicationContext();
    }

    public void scheduleNotification(long timeFromEpoch, String message, String imageURL, String channel, String source)
    {
        Intent displayNotificationIntent = displayNotificationIntent()
                .putExtra("time", timeFromEpoch)
                .putExtra("message", message)
                .putExtra("url", imageURL)
                .putExtra("channel", channel)
                .putExtra("source", source);

        // With FLAG_UPDATE_CURRENT, scheduling the same time twice updates the extras, and the
        // alarm for that PendingIntent is replaced rather than a second one added.
        PendingIntent intent = PendingIntent.getBroadcast(mContext, (int) timeFromEpoch,
                                                          displayNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; on newer Android
        // versions, set may deliver the alarm later than requested.
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, timeFromEpoch, intent);
    }

    public void cancelNotification(long timeFromEpoch)
    {
        // Matching ignores extras and needs only the component, action and request code, so both
        // the no-action form and the display-action form are cancelled for this time.
        getAlarmManager().cancel(PendingIntent.getBroadcast(mContext,
                                                            (int) timeFromEpoch,
                                                            noActionIntent(),
                                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        getAlarmManager().cancel(PendingIntent.getBroadcast(mContext,
                                                            (int) timeFromEpoch,
                                                            displayNotificationIntent(),
                                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private AlarmManager getAlarmManager()
    {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    private Intent noActionIntent()
    {
        return new Intent(mContext, NotificationReceiver.class);
    }

    private Intent displayNotificationIntent()
    {
        return new Intent(mContext, NotificationReceiver.class).setAction("com.nordanix.intent.action.DISPLAY_NOTIFICATION");
    }
}
