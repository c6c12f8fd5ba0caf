/*
 * Parses the schedule into times, texts and urls and hands each entry to NotificationScheduler on
 * the default channel. It also appends the same entries to the log in ANotificationManager's
 * preferences. The log is read once, extended in memory and written back once at the end.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.anotificationmanager.util.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A pushed notification schedule. The message holds entries "yyyy-MM-dd HH:mm:ss|text|url"
 * separated by ';', the time in UTC and the url optional. Each entry is scheduled and logged under
 * the source, in the format of ANotificationManager's log, so that clearing that source cancels it.
 */
public class GluNotification
{
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String mMessage;
    private final String mSource;

    public GluNotification(String message, String source)
    {
        mMessage = message;
        mSource = source;
    }

    /**
     * Entries are all parsed before any is scheduled, so a malformed schedule schedules nothing.
     */
    public void scheduleNotification(Context context) throws ParseException
    {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        // Times are read as UTC, so one message fires at the same instant on every device,
        // whatever its time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);

        // split drops a trailing empty entry, so a final ';' is allowed; an empty message gives
        // one empty entry, which fails the field count below.
        String[] entries = Common.str(mMessage).split(";");
        long[] times = new long[entries.length];
        String[][] fields = new String[entries.length][];
        for (int i = 0; i < entries.length; ++i)
        {
            // Limit -1 keeps empty fields, so "time|text|" gives three fields with an empty url
            // instead of two.
            fields[i] = entries[i].split("\\|", -1);
            if (fields[i].length < 2 || fields[i].length > 3)
            {
                throw new ParseException("Not 'time|text|url': " + entries[i], 0);
            }
            times[i] = format.parse(fields[i][0]).getTime();
        }

        NotificationScheduler scheduler = new NotificationScheduler(context);
        SharedPreferences prefs = ANotificationManager.getSharedPreferences(context);
        String log = prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, "");
        for (int i = 0; i < entries.length; ++i)
        {
            // Two fields mean no url, which is scheduled and logged as an empty string.
            String url = fields[i].length > 2 ? fields[i][2] : "";
            scheduler.scheduleNotification(times[i], fields[i][1], url, ANotificationManager.defaultChannel, mSource);
            // Every entry ends with ';', so new ones can be appended to the stored log directly.
            log += times[i] + "|" + ANotificationManager.toLogField(fields[i][1]) + "|" + ANotificationManager.toLogField(url) + "|" + mSource + ";";
        }
        prefs.edit().putString(ANotificationManager.SHAREDPREF_KEY_LOG, log).apply();
    }
}
