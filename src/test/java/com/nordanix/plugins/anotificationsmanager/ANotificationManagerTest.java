/*
 * Checks, against Robolectric's alarm service, that ANotificationManager schedules local
 * notifications as alarms, records them in shared preferences, and removes them again. Init leaves
 * one alarm pending that carries the message "s3check", so every later alarm count is one more
 * than the number of scheduled notifications. Clearing removes the notification alarms and the log
 * key but keeps that first alarm, and only disabling removes it. The steps share one activity and
 * its alarm shadow, so they must run in this order.
 */
package com.nordanix.plugins.anotificationsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ANotificationManagerTest
{
    @Test
    public void schedulesAndCancelsThroughTheOlderManager()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Right after Init, exactly one alarm is already pending, and the next line reads its
        // message.
        ANotificationManager.Init(() -> activity, false, "google", "", "", "", "");
        assertEquals("s3check", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("message"));

        // The clock is read before scheduling, so the trigger time can only be later than this
        // value plus the delay.
        long before = System.currentTimeMillis();
        ANotificationManager.ScheduleNotificationSecFromNow(30 * 24 * 3600, "A month later", "");
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(1);
        // The delay is 30 * 24 * 3600 = 2,592,000 seconds, which is 2,592,000,000 ms, so the
        // trigger must be at least that far past the time taken before the call.
        assertTrue(alarm.triggerAtTime >= before + 2592000000L);
        assertEquals("A month later", shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
        SharedPreferences prefs = activity.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, 0);
        // Each logged entry ends with the message, an empty field, "game" and a closing semicolon,
        // so the newest entry is at the end of the string.
        assertTrue(prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, "").endsWith("|A month later||game;"));

        ANotificationManager.ClearScheduledNotifications();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNull(prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, null));

        // The message holds both ";" and "|", the separators of the log. Scheduling and clearing
        // must still add and remove exactly one alarm and drop the log.
        ANotificationManager.ScheduleNotificationSecFromNow(60, "Energy full; come back | soon", "");
        assertEquals(2, alarms.getScheduledAlarms().size());
        ANotificationManager.ClearScheduledNotifications();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNull(prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, null));

        // Disabling also removes the alarm that Init set up, leaving none at all.
        ANotificationManager.SetEnabled(false);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
