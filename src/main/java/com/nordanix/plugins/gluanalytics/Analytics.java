/*
 * Events are queued as JSON objects in memory, and flush appends the queue to the JSON array
 * stored under the events key; nothing is sent anywhere. Recording is fixed at construction: when
 * it is off, events and user ids are dropped. After destroy, later events and user ids are
 * ignored. The methods that touch the queue or the preferences are synchronized, so events from
 * several threads keep a single order.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The game's analytics. Events are kept until the next pause or destroy, then written with the
 * user id to the "sharedPreferencesAnalytics" preferences when the settings enable them. The
 * device id is made once and kept there whatever the settings say.
 */
public class Analytics
{
    public static final String PREFS = "sharedPreferencesAnalytics";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_EVENTS = "events";

    /** Where the player is; no geolocation service answers here, so the address is unknown (""). */
    public static class GeoLocation
    {
        public String ipAddress = "";
    }

    private final SharedPreferences mPrefs;
    private final boolean mRecording;
    private final String mApplicationName;
    private final String mEnvironment;
    private final Map<String, Object> mProperties;
    private final GeoLocation mGeoLocation = new GeoLocation();
    private final List<JSONObject> mPending = new ArrayList<JSONObject>();
    private boolean mDestroyed;

    Analytics(Context context, boolean recording, String applicationName, String environment, Map<String, Object> properties)
    {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mRecording = recording;
        mApplicationName = applicationName;
        mEnvironment = environment;
        // Copied so that later changes to the caller's map do not reach logged events.
        mProperties = new HashMap<String, Object>(properties);
    }

    /**
     * @param extra
     *            - the event's own parameters, over the properties the analytics was created with;
     *            may be null
     */
    public synchronized void logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> extra)
    {
        if (!mRecording || mDestroyed)
        {
            return;
        }
        // Properties go in first and extra is put over them, so a shared key takes the extra
        // value; properties {level: 1} with extra {level: 2} give params level 2.
        Map<String, Object> params = new HashMap<String, Object>(mProperties);
        if (extra != null)
        {
            params.putAll(extra);
        }
        try
        {
            // put with a null value removes the key, so a null st1, st2 or st3 is left out; putOpt
            // likewise skips a null value or level.
            mPending.add(new JSONObject().put("name", name).put("st1", st1).put("st2", st2).put("st3", st3)
                .putOpt("value", value).putOpt("level", level).put("params", new JSONObject(params)));
        }
        catch (JSONException e)
        {
            // A JSONException while building the event reaches the caller as
            // IllegalArgumentException, and the queue is left unchanged.
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void setUserIdentifier(String userIdentifier)
    {
        if (mRecording && !mDestroyed)
        {
            // commit writes synchronously, so the user id is stored at once, not with the next
            // flush.
            mPrefs.edit().putString(KEY_USER_ID, userIdentifier).commit();
        }
    }

    public void onPause()
    {
        flush();
    }

    /** Events are kept from the start; nothing is to be restarted. */
    public void onResume()
    {
    }

    public synchronized void destroy()
    {
        flush();
        // Flushed before being marked destroyed, so queued events are still written.
        mDestroyed = true;
    }

    public GeoLocation getGeoLocation()
    {
        return mGeoLocation;
    }

    public synchronized String getAnalyticsDeviceIdentifier()
    {
        // Created on the first request and reused afterwards, whether or not recording is on.
        String id = mPrefs.getString(KEY_DEVICE_ID, null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    public String getAnalyticsEnvironment()
    {
        return mEnvironment;
    }

    public String getAnalyticsApplicationName()
    {
        return mApplicationName;
    }

    private synchronized void flush()
    {
        if (mPending.isEmpty())
        {
            return;
        }
        try
        {
            // Appends to the stored array, so events from earlier sessions stay; with nothing
            // stored yet, it starts from an empty array.
            JSONArray events = new JSONArray(mPrefs.getString(KEY_EVENTS, "[]"));
            for (JSONObject event : mPending)
            {
                events.put(event);
            }
            mPrefs.edit().putString(KEY_EVENTS, events.toString()).commit();
            // Cleared after writing; a parse error in the stored array throws before this line and
            // leaves the queue for a later flush.
            mPending.clear();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
