/*
 * Checks how ANotificationManager schedules local notifications through AlarmManager, the log of
 * pending ones it keeps in shared preferences, and the receivers that show them, reschedule them
 * on boot and accept pushed schedules. setUp initialises the manager before each test with the
 * application context and two params. Each log entry is time|message|url|source followed by ;, and
 * the log changes as alarms fire, are cleared or are pushed. Alarms are inspected and fired
 * through ShadowAlarmManager, and broadcasts are delivered by idling the main looper.
 */
package com.nordanix.plugins.anotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.nordanix.stardomkim.R;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ANotificationManagerTest
{
    private Context mContext;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp()
    {
        mContext = RuntimeEnvironment.getApplication();
        mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        Map<String, String> params = new HashMap<String, String>();
        params.put("BUILD_TYPE", "google");
        params.put("ANOTIFICATIONMANAGER_SOURCES_IGNORE_IN_FOREGROUND", "");
        ANotificationManager.init(mContext, false, params);
    }

    private SharedPreferences prefs()
    {
        return ANotificationManager.getSharedPreferences(mContext);
    }

    private void broadcast(Intent intent)
    {
        // Limits the broadcast to this app's receivers, then idles the looper so they run.
        mContext.sendBroadcast(intent.setPackage(mContext.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScheduledNotificationIsShownAtItsTime()
    {
        long before = System.currentTimeMillis();
        ANotificationManager.scheduleNotificationSecFromNow(3600, "Your show starts", "", "events");
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        // The exact millisecond is unknown, so the trigger time is bounded by the clock read
        // before and after the call, each plus 3,600,000 ms.
        assertTrue(alarm.triggerAtTime >= before + 3600000L && alarm.triggerAtTime <= System.currentTimeMillis() + 3600000L);
        // The pending alarm is logged with an empty url and the source game.
        assertTrue(prefs().getString(ANotificationManager.SHAREDPREF_KEY_LOG, "").endsWith("|Your show starts||game;"));

        // Firing the alarm must show one notification on the given channel, with the app name as
        // title and the message as text, and it must remove the log entry.
        mAlarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("events", notification.getChannelId());
        assertEquals(R.drawable.notif_icon, notification.getSmallIcon().getResId());
        assertEquals("Stardom", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your show starts", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(prefs().getString(ANotificationManager.SHAREDPREF_KEY_LOG, null));
    }

    @Test
    public void timesFarAheadDoNotOverflow()
    {
        long before = System.currentTimeMillis();
        // 30 days is 2,592,000 s, and times 1000 that is 2,592,000,000 ms, beyond the int maximum
        // of 2,147,483,647, so the trigger must be computed in long arithmetic.
        ANotificationManager.scheduleNotificationSecFromNow(30 * 24 * 3600, "A month later", "", "career");
        assertTrue(mAlarms.peekNextScheduledAlarm().triggerAtTime >= before + 2592000000L);
    }

    @Test
    public void clearingCancelsOnlyTheGamesPendingOnes() throws Exception
    {
        ANotificationManager.scheduleNotificationSecFromNow(60, "One", "", "career");
        ANotificationManager.scheduleNotificationSecFromNow(120, "Two", "", "career");
        // A notification built directly with source s3 adds a third alarm.
        new GluNotification("2030-01-01 10:00:00|Sale", "s3").scheduleNotification(mContext);
        assertEquals(3, mAlarms.getScheduledAlarms().size());

        ANotificationManager.clearScheduledNotifications();

        // Clearing removes only the two game-source alarms, and the s3 alarm and its log entry
        // stay.
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        assertEquals("s3", shadowOf(mAlarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("source"));
        assertTrue(prefs().getString(ANotificationManager.SHAREDPREF_KEY_LOG, "").matches("\\d+\\|Sale\\|\\|s3;"));
    }

    @Test
    public void togglingOffStopsThem()
    {
        // Once disabled, neither a direct schedule nor a pushed one creates alarms.
        ANotificationManager.setEnabled(false);
        assertFalse(ANotificationManager.isEnabled());
        ANotificationManager.scheduleNotificationSecFromNow(60, "Muted", "", "career");
        assertEquals(0, mAlarms.getScheduledAlarms().size());

        broadcast(new Intent("com.nordanix.intent.action.SCHEDULE_NOTIFICATION")
            .putExtra("message", "2030-01-01 10:00:00|Sale").putExtra("source", "s3"));
        assertEquals(0, mAlarms.getScheduledAlarms().size());
    }

    @Test
    public void bootReschedulesTheStoredOnes()
    {
        long time = System.currentTimeMillis() + 600000L;
        // A stored entry ten minutes ahead, in the log format time|message|url|source.
        prefs().edit().putString(ANotificationManager.SHAREDPREF_KEY_LOG, time + "|Come back|http://x|game;").commit();

        // On boot the receiver rebuilds the alarm from the log at the stored time, and the test
        // expects channel career for source game.
        new NotificationReceiver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(time, alarm.triggerAtTime);
        Intent display = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Come back", display.getStringExtra("message"));
        assertEquals("http://x", display.getStringExtra("url"));
        assertEquals("career", display.getStringExtra("channel"));
        assertEquals("game", display.getStringExtra("source"));
    }

    @Test
    public void aPushedScheduleIsScheduledUnderItsSource()
    {
        broadcast(new Intent("com.nordanix.intent.action.SCHEDULE_NOTIFICATION")
            .putExtra("message", "2030-01-01 10:00:00|Sale today|http://x;2030-01-02 10:00:00|Last day")
            .putExtra("source", "s3"));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = mAlarms.getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertEquals(Instant.parse("2030-01-01T10:00:00Z").toEpochMilli(), mAlarms.peekNextScheduledAlarm().triggerAtTime);
        String log = prefs().getString(ANotificationManager.SHAREDPREF_KEY_LOG, "");
        // Both entries are appended to the log under source s3, the second with an empty url.
        assertTrue(log, log.endsWith("|Sale today|http://x|s3;" + Instant.parse("2030-01-02T10:00:00Z").toEpochMilli() + "|Last day||s3;"));

        broadcast(new Intent("com.nordanix.intent.action.SCHEDULE_NOTIFICATION")
            .putExtra("message", "2030-01-03 10:00:00|Fine;tomorrow|Broken").putExtra("source", "s3"));
        assertEquals(0, mAlarms.getScheduledAlarms().size());
    }
}
