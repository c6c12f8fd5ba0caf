/*
 * A static front end for event tracking. init stores the debug flag and a user id, falling back to
 * the device's Android ID when the id is null or empty. It then builds one NanigansTrackEvent
 * handle and sends an install event on first launch, followed in every case by a visit event. Each
 * trackEvent overload sends through that handle and passes the returned Future to logFutureResult,
 * which waits for and logs the result only in debug mode. All state is static, so init must run
 * first; until it does, the event calls only log an error.
 */
package com.nordanix.plugins.astats.nanigans;

import android.provider.Settings;

import com.nordanix.plugins.astats.AStatsPlatformEnvironment;
import com.nordanix.plugins.astats.adx.AdX;

import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class GluNanigans {
    // ////////////////////////////////////////////////////////////////////////
    // Constants
    // ////////////////////////////////////////////////////////////////////////
    /** Logging */
    private static final XLogger mLogger = XLoggerFactory.getXLogger(GluNanigans.class);

    /** UId */
    private static String mUId = "";

    /** NanigansTrackEvent Handle */
    private static NanigansTrackEvent mNanigansTrackEventHandle;

    /** Debugging mode */
    private static boolean mIsDebug = false;

    /**
     * Initialize Nanigans
     * 
     * @param platformEnvironment
     *            platform environment
     * @param facebookAppId
     *            Facebook App Id
     * @param uid
     *            user id
     * @param isFirstLaunch
     *            first launch
     * @param isDebug
     *            debugging mode
     */
    public static void init(final AStatsPlatformEnvironment platformEnvironment, final String facebookAppId,
            final String uid, final boolean isFirstLaunch, final boolean isDebug) {
        mLogger.entry(platformEnvironment, facebookAppId, uid, isFirstLaunch, isDebug);

        mIsDebug = isDebug;
        mUId = uid;
        // Both a null and an empty uid are replaced by ANDROID_ID, read through the current
        // activity's content resolver.
        if (mUId == null || mUId.equals("")) {
            mUId = Settings.Secure.getString(platformEnvironment.getCurrentActivity()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
            mLogger.debug("uid is empty, setting it to android id {}", mUId);
        }
        // Building the handle also overwrites the static app id inside NanigansTrackEvent, which
        // is shared by all of its instances.
        mNanigansTrackEventHandle = new NanigansTrackEvent(platformEnvironment, facebookAppId);
        if (isFirstLaunch) {
            // The types install and visit are the ones for which NanigansTrackEvent also looks up
            // an attribution id.
            trackEvent("install", "main", "");
        }
        trackEvent("visit", "dau", "");
    }

    /**
     * Logs the Future result
     * 
     * @param future
     */
    private static void logFutureResult(final Future<String> future) {
        mLogger.entry(future);
        // Outside debug mode the Future is neither awaited nor logged, but the request still runs
        // on the executor.
        if (mIsDebug) {
            // future.get() blocks until the HTTP request ends, so it is awaited on a separate
            // thread to keep the caller from blocking.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The result is the request URL, or null when type or name was blank or
                        // the request failed.
                        final String result = future.get();
                        mLogger.debug("Nanigans.trackEvent() Result:{}", result);
                    }
                    catch (Exception e) {
                        mLogger.error("Exception executing trackEvent call, Error:{}", e);
                    }
                }
            }.start();
        }
    }

    /**
     * Track simple event (use default parameters)
     * 
     * @param name
     *            name
     */
    public static void trackEvent(final String name) {
        // A simple event is sent with type user and an empty value, which becomes a single-element
        // value parameter.
        trackEvent("user", name, "");

        // This follow-up event fires even when the handle is null and the tracking call above only
        // logged an error.
        if (name.equals("tutorial")) {
            AdX.logEvent("tutorial_complete");
        }
    }

    /**
     * Track a normal event
     * 
     * @param type
     *            type
     * @param name
     *            name
     * @param value
     *            value
     */
    public static void trackEvent(final String type, final String name, final String value) {
        mLogger.entry(type, name, value);

        if (mNanigansTrackEventHandle != null) {
            // Log Method
            logFutureResult(mNanigansTrackEventHandle.trackNanigansEvent(mUId, type, name, value));
        }
        else {
            mLogger.error("mNanigansTrackEventHandle == null!");
        }
    }

    /**
     * Track a multi-item event
     * 
     * @param type
     *            type
     * @param name
     *            name
     * @param dict
     *            dictionary
     */
    public static void trackEvent(final String type, final String name, final Map<String, String[]> dict) {
        mLogger.entry(type, name, dict);

        if (mNanigansTrackEventHandle != null) {
            NanigansTrackEvent.NanigansEventParameter[] list = new NanigansTrackEvent.NanigansEventParameter[dict.size()];
            // The array is filled from the end, so it holds the map's iteration order reversed:
            // entries a, b, c become [c, b, a], and the query string follows this order.
            int i = dict.size() - 1;
            for (Map.Entry<String, String[]> entry : dict.entrySet()) {
                String key = entry.getKey();
                String[] val = getStringArrayFromObjectArray(entry.getValue());
                // NanigansEventParameter is an inner class, so it has to be created through the
                // handle instance.
                NanigansTrackEvent.NanigansEventParameter parameters = mNanigansTrackEventHandle.new NanigansEventParameter(key, val);

                // Add to the array
                list[i] = parameters;
                i--;
            }

            // Log Method
            logFutureResult(mNanigansTrackEventHandle.trackNanigansEvent(mUId, type, name, list));
        }
        else {
            mLogger.error("mNanigansTrackEventHandle == null!");
        }
    }

    /**
     * Gets a String array from an Object array
     * 
     * @param inArray
     *            objects to be converted to strings
     * @return String[]
     */
    private static String[] getStringArrayFromObjectArray(Object[] inArray) {
        mLogger.entry(inArray);

        String[] outArray = new String[inArray.length];
        for (int i = 0; i < inArray.length; i++) {
            // Null elements are copied as null. NanigansTrackEvent later drops any parameter whose
            // value array contains a null.
            outArray[i] = (String) inArray[i];
            mLogger.debug("String at {} = {}", i, outArray[i]);
        }
        return outArray;
    }
}
