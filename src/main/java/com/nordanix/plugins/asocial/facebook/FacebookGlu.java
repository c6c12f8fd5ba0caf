/*
 * Every static call forwards to the FacebookImpl made by the most recent constructor call; the
 * instance itself holds nothing. Parameter maps are copied into Bundles on the caller's thread
 * before the hop to the UI thread, so later changes to a map do not reach the pending call.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.nordanix.plugins.acustomersupport.util.Common;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import java.util.Map;

/**
 * Static facade over a single FacebookImpl. The constructor must run before init() and the other calls; before
 * it the getters and lifecycle calls do nothing and report logged out. Calls that start a screen may come from
 * the game's thread, so they run on the UI thread.
 */
public class FacebookGlu
{
    private static FacebookImpl mImpl = null;

    /**
     * Each construction replaces the shared impl, so the last environment and callbacks passed in
     * are the ones used.
     */
    public FacebookGlu(ASocialPlatformEnvironment platformEnvironment, FacebookCallbacks callbacks)
    {
        mImpl = new FacebookImpl();
        mImpl.setPlatformEnvironmentAndCallbacks(platformEnvironment, callbacks);
    }

    public static void init(String appID)
    {
        // The SDK gets the application id before the impl initializes.
        FacebookSdk.setApplicationId(appID);
        mImpl.init(appID);
    }

    public static void login()
    {
        Common.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                mImpl.login();
            }
        });
    }

    public static void logout()
    {
        Common.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                mImpl.logout();
            }
        });
    }

    public static boolean isLoggedIn()
    {
        // Logged in means the impl returns a non-empty token; before the constructor runs, this is
        // always false.
        return !TextUtils.isEmpty(getAccessToken());
    }

    public static String getAccessToken()
    {
        return mImpl != null ? mImpl.getAccessToken() : "";
    }

    /**
     * Sends a game request through the request dialog.
     *
     * @param frictionless not used: the dialog is always shown
     */
    public static void request(boolean frictionless, Map<String, String> params)
    {
        // Converted here rather than inside the Runnable, so the map is read on the calling
        // thread.
        final Bundle bundle = toBundle(params);
        Common.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                mImpl.request(bundle);
            }
        });
    }

    public static void post(Map<String, String> params, final boolean showDialog)
    {
        final Bundle bundle = toBundle(params);
        Common.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                mImpl.post(bundle, showDialog);
            }
        });
    }

    public static String getUserInfo(String key)
    {
        // Before the constructor runs, every key gives an empty result.
        return mImpl != null ? mImpl.getUserInfo(key) : "";
    }

    public static void onResume()
    {
        if (mImpl != null)
        {
            mImpl.onResume();
        }
    }

    public static void onPause()
    {
        if (mImpl != null)
        {
            mImpl.onPause();
        }
    }

    public static void onDestroy()
    {
        if (mImpl != null)
        {
            mImpl.onDestroy();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mImpl != null)
        {
            mImpl.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onSaveInstanceState(Bundle outState)
    {
        if (mImpl != null)
        {
            mImpl.onSaveInstanceState(outState);
        }
    }

    private static Bundle toBundle(Map<String, String> params)
    {
        Bundle bundle = new Bundle();
        // Each entry becomes a string value under the same key; a null map throws on the caller's
        // thread before anything is posted.
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
