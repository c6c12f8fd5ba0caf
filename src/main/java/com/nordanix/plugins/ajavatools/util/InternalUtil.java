/*
 * Static helpers that read the running app's own package: its version code, its manifest meta-data
 * as a map, and its standard folders. loadConfig feeds PropertiesUtil.getProperties, which
 * mainObbFileName uses to read a named property. The lookups use the app's own package name, and a
 * NameNotFoundException is rethrown through Common.propagate.
 */
package com.nordanix.plugins.ajavatools.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.nordanix.plugins.acustomersupport.util.Common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Package, folder and configuration lookups shared by the AJavaTools components.
 */
public class InternalUtil
{
    /**
     * Meta-data key that holds the main OBB file name.
     */
    private static final String PROP_OBB_MAIN_FILENAME = "OBB_MAIN_FILENAME";

    private InternalUtil()
    {
    }

    public static int getVersionCode(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw Common.propagate(e);
        }
    }

    /**
     * @return the application's manifest meta-data, key to value as the manifest types it; empty
     *         when there is none
     */
    public static Map<String, Object> loadConfig(Context context)
    {
        Map<String, Object> config = new HashMap<String, Object>();
        try
        {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null)
            {
                for (String key : metaData.keySet())
                {
                    // Values keep the type the manifest gives them, such as Integer or Boolean;
                    // PropertiesUtil turns them into text.
                    config.put(key, metaData.get(key));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw Common.propagate(e);
        }
        return config;
    }

    public static File getFilesDir(Context context)
    {
        return context.getFilesDir();
    }

    /**
     * @return null when external storage is not available
     */
    public static File getExternalFilesDir(Context context)
    {
        // null asks for the root of the app's external files folder rather than a typed subfolder.
        return context.getExternalFilesDir(null);
    }

    public static File getApkPath(Context context)
    {
        String path = context.getApplicationInfo().sourceDir;
        // The check keeps a null path from being passed to new File.
        return path != null ? new File(path) : null;
    }

    /**
     * @return the file in the app's OBB folder, or null when no file name is given
     */
    public static File getObbPath(Context context, String obbFileName)
    {
        if (TextUtils.isEmpty(obbFileName))
        {
            return null;
        }
        // Only builds the path; the file need not exist.
        return new File(context.getObbDir(), obbFileName);
    }

    /**
     * @return the OBB_MAIN_FILENAME property, or null when it is not set
     */
    public static String mainObbFileName(Map<String, Object> config)
    {
        return Common.get(PropertiesUtil.getProperties(config), PROP_OBB_MAIN_FILENAME);
    }
}
