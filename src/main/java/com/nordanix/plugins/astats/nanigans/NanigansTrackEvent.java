/*
 * Builds a tracking GET request and sends it on a shared cached thread pool. Each
 * trackNanigansEvent call takes the application context on the caller's thread. A local Callable
 * then gathers device identifiers, the timezone and a per-install hash, checks type and name, and
 * for install or visit events looks up an attribution id. It builds the query string from the
 * caller's parameters followed by fixed ones. The returned Future yields the request URL once the
 * response body has been read, or null when validation fails or any exception occurs.
 */
package com.nordanix.plugins.astats.nanigans;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.astats.AStatsPlatformEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NanigansTrackEvent {

    // ////////////////////////////////////////////////////////////////////////
    // Constants
    // ////////////////////////////////////////////////////////////////////////

    /** Version number */
    private static final double CLIENT_VERSION = 1.0;

    /** Facebook App Id */
    private static String FB_APP_ID = "";

    /** Executor for API requests */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /** Platform environment */
    private AStatsPlatformEnvironment mPlatformEnvironment;

    /**
     * Handles the application context
     * 
     * @return context
     */
    private Context getApplicationContext() {
        // The context is resolved on each call from the current activity, so an activity must be
        // available at that moment.
        return mPlatformEnvironment.getCurrentActivity().getApplicationContext();
    }

    /**
     * Constructor
     * 
     * @param platformEnvironment
     *            platform environment
     * @param fb_appId
     *            FaceBook App Id
     */
    public NanigansTrackEvent(final AStatsPlatformEnvironment platformEnvironment, final String fb_appId) {
        mPlatformEnvironment = platformEnvironment;
        FB_APP_ID = fb_appId;
    }

    /**
     * Tracks an event with a single String value.
     * 
     * @param uid
     * @param type
     * @param name
     * @param value
     * @return
     */
    public Future<String> trackNanigansEvent(final String uid, final String type, final String name, final String value) {
        // The argument is a single String, so a null value becomes a one-element array holding
        // null, and that parameter is then skipped when the list is built.
        return trackNanigansEvent(uid, type, name, new NanigansEventParameter("value", value));
    }

    /**
     * This is the main method that sends in user details.
     * 
     * @param uid
     *            user id
     * @param type
     *            type of event
     * @param name
     *            name of event
     * @param eventParameter
     * @return {@link Future} representing the <code>String</code> request URL, or null on failure
     */
    public Future<String> trackNanigansEvent(final String uid, final String type, final String name,
            final NanigansEventParameter... eventParameter) {

        // The local class captures uid, type, name and eventParameter from the enclosing call.
        class RequestCallable implements Callable<String> {
            /** Context */
            private final Context context;

            /**
             * Constructor
             * 
             * @param context
             */
            RequestCallable(final Context context) {
                this.context = context;
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.util.concurrent.Callable#call()
             */
            public String call() throws Exception {

                // If reading ANDROID_ID fails, androidId stays null and nan_aid is left out of the
                // request.
                String androidId = null;
                try {
                    androidId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                String deviceId = null;
                try {
                    // The device id is read only when READ_PHONE_STATE is granted. Otherwise, or
                    // on any error, nan_did is left out.
                    if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                        deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    }
                }
                catch (Exception e) {
                }
                String timezone = null;
                try {
                    // Gives the short, non-daylight display name of the default time zone. On
                    // failure nan_tz is omitted.
                    timezone = Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT);
                }
                catch (Exception e) {}

                SharedPreferences settings = context.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE);
                String nanHash = settings.getString("nan_hash", null);
                // The hash is generated once per install from a random UUID with its dashes
                // removed, giving 32 hex characters. It is committed synchronously, so later calls
                // reuse it.
                if (nanHash == null) {
                    nanHash = UUID.randomUUID().toString().replaceAll("-", "");
                    SharedPreferences.Editor settingsEditor = settings.edit();
                    settingsEditor.putString("nan_hash", nanHash);
                    settingsEditor.commit();
                }

                String attributionId = null;
                // The check runs after the hash has been stored. A blank or whitespace-only type
                // or name ends the call with null and sends nothing.
                if (type == null || type.trim().length() == 0) {
                    System.out.println("TRACK EVENT ERROR: type required");
                    return null;
                }
                if (name == null || name.trim().length() == 0) {
                    System.out.println("TRACK EVENT ERROR: name required");
                    return null;
                }

                // Matching ignores case. Only these two types try the attribution lookup.
                if (type.equalsIgnoreCase("install") || type.equalsIgnoreCase("visit")) {
                    try {
                        // First, get the attribution ID from the content://com.facebook.katana.provider.AttributionIdProvider
                        Cursor c = getApplicationContext().getContentResolver().query(
                                Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
                                new String[]{"aid"}, null, null, null);
                        // Only the first row is read. The cursor is closed whether or not a row
                        // was found, and any exception skips the lookup while the request still
                        // goes out.
                        if (c != null && c.moveToFirst()) {
                            attributionId = c.getString(c.getColumnIndex("aid"));
                            if (attributionId == null || attributionId.trim().length() == 0) {
                                System.out.println("TRACK EVENT : attribution is null/empty?!");
                            }
                        }
                        else {
                            System.out.println("TRACK EVENT ERROR: attribution id could not be found?!");
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                    catch (Exception e) {
                        System.out.println("Error getting FB attribution id!");
                        e.printStackTrace();
                    }
                }

                InputStream is = null;
                ByteArrayOutputStream baos = null;
                try {
                    List<NanigansEventParameter> parameters;
                    {
                        int capacity = (eventParameter == null) ? 0 : eventParameter.length;
                        // Room is reserved for the caller's parameters plus a few fixed ones; the
                        // list still grows past that when needed.
                        parameters = new ArrayList<NanigansEventParameter>(capacity + 6);
                    }
                    boolean uniqueSeen = false;
                    if (eventParameter != null) {
                        for (final NanigansEventParameter param : eventParameter) {
                            // Parameters that are null, or that have a null name, a null value
                            // array or a null value in it, are skipped.
                            if (param != null && param.name != null && param.value != null
                                    && !Arrays.asList(param.value).contains(null)) {
                                parameters.add(param);
                                // Once a parameter named unique has been kept, the flag stays
                                // true.
                                if (!uniqueSeen) {
                                    uniqueSeen = param.name.equals("unique");
                                }
                            }
                        }
                    }

                    // Unique value will be passed only once per this call
                    if (!uniqueSeen) {
                        // When the caller supplies no unique parameter, a random 32-character id
                        // is added, so each request carries exactly one.
                        parameters.add(new NanigansEventParameter("unique", UUID.randomUUID().toString().replaceAll("-", "")));
                    }

                    if (androidId != null) {
                        parameters.add(new NanigansEventParameter("nan_aid", androidId));
                    }
                    if (deviceId != null) {
                        parameters.add(new NanigansEventParameter("nan_did", deviceId));
                    }
                    if (timezone != null) {
                        parameters.add(new NanigansEventParameter("nan_tz", timezone));
                    }

                    // The fixed parameters go after the caller's in this order, and that order is
                    // how they appear in the query string.
                    parameters.add(new NanigansEventParameter("nan_os", Integer.toString(Build.VERSION.SDK_INT))); /* OS version. */
                    parameters.add(new NanigansEventParameter("nan_dt", "and"));
                    parameters.add(new NanigansEventParameter("type", type));
                    parameters.add(new NanigansEventParameter("fb_app_id", FB_APP_ID));

                    if (attributionId != null) {
                        parameters.add(new NanigansEventParameter("fb_attr_id", attributionId));
                    }

                    if (uid != null) {
                        parameters.add(new NanigansEventParameter("user_id", uid));
                    }

                    // Name
                    parameters.add(new NanigansEventParameter("name", name));

                    parameters.add(new NanigansEventParameter("nan_hash", nanHash)); /* Persistent per-install hash. */
                    parameters.add(new NanigansEventParameter("avers", Double.toString(CLIENT_VERSION)));

                    String requestURLString = null;

                    {
                        StringBuilder requestURL = null;
                        for (final NanigansEventParameter param : parameters) {
                            if (param == null || param.name == null || param.value == null) {
                                continue;
                            }
                            // The first kept parameter starts the URL after the '?', and each
                            // later one is prefixed with '&'.
                            if (requestURL == null) {
                                requestURL = new StringBuilder("https://api.nanigans.com/mobile.php?");
                            }
                            else {
                                requestURL.append("&");
                            }

                            // A single value is sent as name=value. Several values become indexed
                            // keys, so sizes {"s","m"} gives sizes[0]=s&sizes[1]=m. Each value is
                            // UTF-8 URL-encoded.
                            if (param.value.length == 1) {
                                requestURL.append(param.name).append("=").append(URLEncoder.encode(param.value[0], "UTF-8"));
                            }
                            else {
                                for (int i = 0; i < param.value.length; i++) {
                                    if (i != 0) {
                                        requestURL.append("&");
                                    }
                                    requestURL.append(param.name).append("[").append(i).append("]=").append(URLEncoder.encode(param.value[i], "UTF-8"));
                                }
                            }
                        }
                        if (requestURL != null) {
                            requestURLString = requestURL.toString();
                        }
                    }
                    is = new URL(requestURLString).openStream();
                    baos = new ByteArrayOutputStream();

                    byte[] buf = new byte[1024];
                    int read;
                    // The whole body is read in 1024-byte chunks. It is used only for the log line
                    // below.
                    while ((read = is.read(buf)) != -1) {
                        baos.write(buf, 0, read);
                    }

                    // The body is decoded as UTF-8 for printing only. The Future yields the URL,
                    // not the response.
                    System.out.println("TRACK EVENT REQUEST " + requestURLString + ",RESPONSE: " + baos.toString("UTF-8"));

                    // close resources
                    return requestURLString;
                }
                catch (Exception e) {
                    // Any network or encoding exception is printed, and the Future then yields
                    // null.
                    e.printStackTrace();
                    return null;
                }
                finally {
                    // Each stream is closed in its own try block, so a failure while closing one
                    // does not stop the other from being closed.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    }
                    catch (Exception e) {}
                    try {
                        if (baos != null) {
                            baos.close();
                        }
                    }
                    catch (Exception e) {}
                }
            }
        }

        // The context is taken here on the caller's thread. The attribution lookup inside call()
        // resolves the application context again, on the worker thread.
        return executorService.submit(new RequestCallable(getApplicationContext()));
    }

    /* Nested class representing an item in a Nanigans Event Request. */
    public class NanigansEventParameter {
        private final String name;
        private final String[] value;

        /**
         * With varargs, one call form covers both single and multiple values. The array is stored
         * as it is passed, and both fields are final.
         */
        public NanigansEventParameter(final String name, final String... value) {
            this.name = name;
            this.value = value;
        }
    }
}
