/*
 * Parses the settings once into the fixed values an Analytics is built with. csdk.gluAnalytics and
 * its nested gluAnalytics.applicationName are required: a missing one fails the whole call with
 * IllegalArgumentException carrying the JSON text. The recording and build blocks are optional;
 * without them, recording is off and the environment is production.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Creates the analytics from the settings JSON the game hands over: csdk.gluAnalytics holds the
 * application name (gluAnalytics.applicationName) and whether events are recorded
 * (sharedPreferencesAnalytics.enabled); build.development picks the environment.
 */
public class AnalyticsFactory
{
    private final Context mContext;

    public AnalyticsFactory(Context context)
    {
        // Keeps the application context, so neither the factory nor the analytics it makes holds
        // an activity.
        mContext = context.getApplicationContext();
    }

    public Analytics createAnalytics(String json, Map<String, Object> properties)
    {
        try
        {
            JSONObject settings = new JSONObject(json);
            JSONObject gluAnalytics = settings.getJSONObject("csdk").getJSONObject("gluAnalytics");
            JSONObject recording = gluAnalytics.optJSONObject("sharedPreferencesAnalytics");
            JSONObject build = settings.optJSONObject("build");
            return new Analytics(mContext,
                recording != null && recording.optBoolean("enabled"),
                gluAnalytics.getJSONObject("gluAnalytics").getString("applicationName"),
                build != null && build.optBoolean("development") ? "development" : "production",
                properties);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException("Bad analytics settings: " + json, e);
        }
    }
}
