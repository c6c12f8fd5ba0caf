/*
 * Holds static debug switches, a debug logger that checks them on each call, and a lookup of one
 * project property. getProperty rebuilds the properties from the manifest meta-data on every call,
 * through InternalUtil.loadConfig and PropertiesUtil. It therefore needs no earlier setup, but
 * each call repeats a package-manager query.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import com.nordanix.plugins.acustomersupport.util.Common;
import com.nordanix.plugins.ajavatools.util.InternalUtil;
import com.nordanix.plugins.ajavatools.util.PropertiesUtil;

/**
 * Debug flags, logging and the project properties for the launcher.
 */
public class GluHelpers
{
    /** The DEVELOPMENT_BUILD property is true. */
    public static boolean TRUE_DEBUG = false;

    /** Debug output is on. */
    public static boolean DEBUG = false;

    /**
     * Private, so the class is used only through its static members.
     */
    private GluHelpers()
    {
    }

    /**
     * @return the property's value, or null when it is not set; the same properties as
     *         AJTUtil.getProperty
     */
    public static String getProperty(Context context, String key)
    {
        return Common.get(PropertiesUtil.getProperties(InternalUtil.loadConfig(context)), key);
    }

    /**
     * Writes to the platform log only while DEBUG is on.
     */
    public static class Log
    {
        private Log()
        {
        }

        public static void d(String tag, String msg)
        {
            // DEBUG is read on every call, so changing it at run time takes effect from the next
            // message.
            if (DEBUG)
            {
                android.util.Log.d(tag, msg);
            }
        }
    }
}
