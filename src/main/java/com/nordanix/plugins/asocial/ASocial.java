/*
 * Passes the activity's lifecycle calls on to PlayGameServicesGlu and FacebookGlu, and holds two
 * static fields that those plugins read. Init and SetBundleInstance only store values, so they
 * affect only plugin code that runs after them.
 */
package com.nordanix.plugins.asocial;

import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

/**
 * The game's activity hands its lifecycle to the social plugins through here: Play Games and Facebook get what
 * each of them handles.
 */
public class ASocial
{
    public static final boolean DEBUG = false;

    /**
     * The state last saved by the activity, read back by the plugins when they start again.
     */
    public static Bundle mSavedInstanceState = null;

    /**
     * When set, a Play Games sign-in that finds no account goes on to the sign-in screen by itself.
     */
    public static boolean mAutoConnect = false;

    public static void Init(boolean autoConnect)
    {
        mAutoConnect = autoConnect;
    }

    public static void SetBundleInstance(Bundle savedInstanceState)
    {
        // Keeps a reference to the bundle, not a copy, until the next call replaces it.
        mSavedInstanceState = savedInstanceState;
    }

    public static void onStart()
    {
        // Only Play Games takes start and stop; Facebook takes resume, saved state and results.
        PlayGameServicesGlu.onStart();
    }

    public static void onResume()
    {
        PlayGameServicesGlu.onResume();
        FacebookGlu.onResume();
    }

    public static void onStop()
    {
        PlayGameServicesGlu.onStop();
    }

    public static void onSaveInstanceState(Bundle outState)
    {
        FacebookGlu.onSaveInstanceState(outState);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        PlayGameServicesGlu.onActivityResult(requestCode, resultCode, data);
        // Both plugins see every result, so each has to ignore request codes that are not its own.
        FacebookGlu.onActivityResult(requestCode, resultCode, data);
    }
}
