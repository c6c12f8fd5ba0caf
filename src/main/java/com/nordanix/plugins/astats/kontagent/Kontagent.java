package com.nordanix.plugins.astats.kontagent;

import com.nordanix.plugins.astats.AStatsPlatformEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Kontagent instance.
 */
public class Kontagent {

    // ////////////////////////////////////////////////////////////////////////
    // Constants
    // ////////////////////////////////////////////////////////////////////////
    /** Logging */
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    /** Maximum length of JSON data */
    private static final int MAX_JSON_DATA_LENGTH = 1000;

    // ///////////////////////////////////////////////////////////////////////////
    // Members
    // ///////////////////////////////////////////////////////////////////////////

    /** Platform environment */
    private final AStatsPlatformEnvironment mPlatformEnvironment;

    /** API key */
    private final String mKey;

    /** Mode (test or production) */
    private final String mMode;

    /** Debugging mode */
    private final boolean mDebug;

    /** Data to add to the SESSION_START event */
    private final String[] mSessionStartData;

    /** Data to add to every event (can be override by event data) */
    private final Map<String, String> mEventData;
    
    /** Is Session Running */
    private boolean sessionRunning;
    
    /** queue of event/revenue data to be tracked */
    private ArrayList<KontagentEventData> eventRevenueQueue;

    // ///////////////////////////////////////////////////////////////////////////
    // initialization
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Initialize Kontagent.
     * 
     * @param platformEnvironment
     *            platform environment
     * @param key
     *            API key
     * @param debug
     *            run in debugging mode
     * @param testMode
     *            is test mode or production mode
     * @param sessionStartData
     *            data to add to the SESSION_START event
     * @param eventData
     *            data to add to every event
     */
    public Kontagent(final AStatsPlatformEnvironment platformEnvironment, final String key, final boolean debug,
            final boolean testMode, final Map<String, String> sessionStartData, final Map<String, String> eventData) {
        mLog.entry(platformEnvironment, key, debug, testMode, sessionStartData, eventData);
        mPlatformEnvironment = platformEnvironment;
        mKey = key;
        mMode = (testMode) ? "test" : "production";
        mDebug = debug;

        // session data
        if (sessionStartData != null) {
            // Flattened into alternating key/value pairs, the layout logEventImpl expects for its
            // data argument. For example, 2 entries give a 4-element array: key0, value0, key1,
            // value1.
            mSessionStartData = new String[sessionStartData.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> entry : sessionStartData.entrySet()) {
                mSessionStartData[i] = entry.getKey();
                mSessionStartData[i + 1] = entry.getValue();
                i += 2;
            }
        }
        else {
            // An empty array rather than null, so SESSION_START always receives a non-null data
            // array.
            mSessionStartData = new String[0];
        }

        // event data
        mEventData = new HashMap<String, String>();
        if (eventData != null) {
            mEventData.putAll(eventData);
        }       
        
        // Revenue tracked before startSession() is queued until a session is marked running.
        sessionRunning = false;
        this.eventRevenueQueue = new ArrayList<KontagentEventData>();        
    }

    /**
     * Sets the SDK debug flag, starts the session with APP_START, then sends device information.
     * sessionRunning is not set here, so revenue tracked after init() stays queued until
     * startSession() is called.
     */
    public void init() {
        mLog.entry();

        if (mDebug) {
            com.kontagent.Kontagent.enableDebug();
        }
        else {
            com.kontagent.Kontagent.disableDebug();
        }

        // start the session
        startSessionImpl(true);

        // device information
        com.kontagent.Kontagent.sendDeviceInformation(null);
    }

    /**
     * Logs SESSION_STOP, stops the SDK session and clears the running flag, so later revenue is
     * queued again.
     */
    public void destroy() {
        // stop the session
        stopSession();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // events
    // ///////////////////////////////////////////////////////////////////////////

    public void logEvent(final String eventName) {
        mLog.entry(eventName);

        logEventImpl(eventName, null, null);
    }

    public void logEvent(final String eventName, final String[] params, final String[] data) {
        mLog.entry(eventName, params, data);

        logEventImpl(eventName, params, data);
    }

    public void trackRevenue(final int priceInCents) {
        mLog.entry(priceInCents);

        trackRevenueImpl(priceInCents, null, null);
    }

    public void trackRevenue(final int priceInCents, final String[] params, final String[] data) {
        mLog.entry(priceInCents, params, data);

        trackRevenueImpl(priceInCents, params, data);
    }

    public void startSession() {
        mLog.entry();
        // The session is marked running before the queue is flushed, so trackRevenue calls made
        // after this point go straight to the SDK.
        startSessionImpl(false);
        sessionRunning = true;
        
        // fire cached trackRevenue events
        trackCachedRevenueEvents();
    }    
    
    public void stopSession() {
        mLog.entry();
        // Flat key/value pairs: st1=APP, st2=SESSION_STOP.
        String[] stopParams = { "st1", "APP", "st2", "SESSION_STOP" };
        // This is logged before the SDK session is stopped, while the session is still open.
        logEventImpl("SESSION_STOP", stopParams, null);        
        com.kontagent.Kontagent.stopSession();
        sessionRunning = false;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // utility methods
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Convert parameter arrays into hash-map
     * 
     * @param params
     *            parameters
     * @param data
     *            event-specific data (appended to the event data)
     * @return converted parameter
     */
    private Map<String, String> toParams(final String[] params, final String[] data) {

        // params must have an even length. An odd length throws ArrayIndexOutOfBoundsException
        // when the last key is read.
        final Map<String, String> ret = new HashMap<String, String>();
        if (params != null) {
            for (int i = 0; i < params.length; i += 2) {
                ret.put(params[i], params[i + 1]);
            }
        }

        // append event data
        if (!ret.containsKey("data")) {
            try {
                final JSONStringer json = new JSONStringer().object();
                for (Map.Entry<String, String> entry : mEventData.entrySet()) {
                    json.key(entry.getKey()).value(entry.getValue());
                }
                // data uses the same alternating key/value layout as params, so it also needs an
                // even length.
                if (data != null) {
                    for (int i = 0; i < data.length; i += 2) {
                        json.key(data[i]).value(data[i + 1]);
                    }
                }
                json.endObject();
                ret.put("data", json.toString());
            }
            catch (JSONException e) {
                // The failure is rethrown unchecked, so it propagates out of logEvent and
                // trackRevenue.
                throw new RuntimeException("Failed to create JSON data", e);
            }
        }
        else {
            mLog.debug("json_data is passed as a string, can't append extra data");
        }

        // check data length
        final String jsonData = ret.get("data");
        // The length is counted in chars. Past 1000, the whole payload is replaced by a fixed
        // marker, and this includes a data string the caller passed in directly.
        if ((jsonData != null) && (jsonData.length() > MAX_JSON_DATA_LENGTH)) {
            mLog.warn("JSON data is too long {} chars (max={}). Data is dropped", jsonData.length(),
                    MAX_JSON_DATA_LENGTH);
            ret.put("data", "{\"dropped_data\":true}");
        }

        return ret;
    }

    /**
     * Start the session.
     * 
     * @param appStart
     */
    private void startSessionImpl(boolean appStart) {
        // start the session
        com.kontagent.Kontagent.startSession(mKey, mPlatformEnvironment.getCurrentActivity(), mMode);

        // start the application
        if (appStart) {
            // APP_START is sent only from init(), and always before SESSION_START.
            String[] asParams = { "st1", "APP", "st2", "APP_START" };
            logEventImpl("APP_START", asParams, null);
        }
        String[] ssParams = { "st1", "APP", "st2", "SESSION_START" };
        // Only SESSION_START carries the constructor's session start data.
        logEventImpl("SESSION_START", ssParams, mSessionStartData);
    }

    /**
     * Log an event.
     * 
     * @param eventName
     *            event name
     * @param params
     *            parameters
     * @param data
     *            event data
     */
    private void logEventImpl(final String eventName, final String[] params, final String[] data) {

        final Map<String, String> kParams = toParams(params, data);

        mLog.debug("customEvent({}, {})", eventName, kParams);
        com.kontagent.Kontagent.customEvent(eventName, kParams);
    }

    /**
     * Track revenue.
     * 
     * @param priceInCents
     *            price in cents
     * @param params
     *            additional parameters
     * @param data
     *            data
     */
    private void trackRevenueImpl(final int priceInCents, final String[] params, final String[] data) {
        // params are converted now, so a queued entry keeps the event data as it is at call time.
        final Map<String, String> kParams = toParams(params, data);

        mLog.debug("revenueTracking({}, {})", priceInCents, kParams);
        // When a session is running, this revenue is sent first and any earlier queued entries
        // follow it.
        if (sessionRunning) {
            com.kontagent.Kontagent.revenueTracking(priceInCents, kParams);
            // fire cached trackRevenue events
            trackCachedRevenueEvents();            
        }
        else {
            eventRevenueQueue.add(KontagentEventData.Create(priceInCents, kParams));
        }
    }    
    
    /**
     * Post cached revenue events.
     */
    private void trackCachedRevenueEvents() {
        mLog.entry();
        if(!sessionRunning) {
            mLog.debug("Session not Started, Ignoring trackCachedRevenueEvents Request");
        }
        // Queued entries are sent in insertion order, and the queue is then emptied.
        for(int index = 0; index < eventRevenueQueue.size(); index++) {
            int debugPrice = eventRevenueQueue.get(index).getPrice();
            Map<String, String> debugParams = eventRevenueQueue.get(index).getParams();
            mLog.debug("sending queued trackRevenue event {} - {}", debugPrice, debugParams);
            com.kontagent.Kontagent.revenueTracking(debugPrice, debugParams);
        }
        eventRevenueQueue.clear();
    }    
}
