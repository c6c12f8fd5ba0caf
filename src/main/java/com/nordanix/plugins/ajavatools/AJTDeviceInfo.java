/*
 * Reads display, telephony, file system and advertising details on demand and caches nothing. The
 * screen values come from the activity the platform environment holds at the time of each call.
 * The country and the advertising id use the application context taken at construction, so the
 * constructor needs a current activity.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides information about the device: screen, country, root state, storage and advertising id.
 */
public class AJTDeviceInfo
{
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su"};

    private final Logger mLog = LoggerFactory.getLogger(AJTDeviceInfo.class.getName());

    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    private final Context mContext;

    public AJTDeviceInfo(AJavaToolsPlatformEnvironment platformEnvironment)
    {
        mPlatformEnvironment = platformEnvironment;
        // The application context outlives the activity, so holding it does not keep any activity
        // alive.
        mContext = platformEnvironment.getCurrentActivity().getApplicationContext();
    }

    /**
     * @return the full screen width in pixels, system bars included
     */
    public int getScreenWidth()
    {
        return getRealMetrics().widthPixels;
    }

    public int getScreenHeight()
    {
        return getRealMetrics().heightPixels;
    }

    public double getScreenDiagonalInches()
    {
        DisplayMetrics dm = getRealMetrics();
        // xdpi and ydpi are physical pixels per inch along each axis, so each quotient is a length
        // in inches. Example: 1080 px and 1920 px at 400 dpi give 2.7 and 4.8, a diagonal of about
        // 5.51 inches.
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /**
     * A build signed with test keys, or an "su" binary in a usual place, counts as rooted.
     */
    public boolean isDeviceRooted()
    {
        // The null check keeps contains from throwing when the build has no tags.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
        {
            return true;
        }
        for (String path : SU_PATHS)
        {
            if (new File(path).exists())
            {
                return true;
            }
        }
        return false;
    }

    public String getExternalStorageDirectory()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * @return the upper-case ISO country of the mobile network, else of the SIM, else of the
     *         device locale
     */
    public String getDeviceCountry()
    {
        String country = null;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            // Each source can give an empty string, for example with no network or no SIM, so the
            // next one is tried.
            country = tm.getNetworkCountryIso();
            if (TextUtils.isEmpty(country))
            {
                country = tm.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(country))
        {
            // The locale country can be empty too, and then an empty string is returned.
            country = Locale.getDefault().getCountry();
        }
        // Locale.ENGLISH keeps the upper-casing from depending on the device language.
        return country.toUpperCase(Locale.ENGLISH);
    }

    /**
     * @return the advertising id, or null when the service cannot give one
     */
    public String getAdvertisingId()
    {
        try
        {
            // The library throws when called on the main thread or when the service is missing;
            // the catch turns any such failure into null.
            return AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
        }
        catch (Exception e)
        {
            mLog.warn("Failed to get the advertising id", e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private DisplayMetrics getRealMetrics()
    {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics measures the whole display, including the areas covered by system bars;
        // getDefaultDisplay is deprecated, hence the suppression.
        mPlatformEnvironment.getCurrentActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }
}
