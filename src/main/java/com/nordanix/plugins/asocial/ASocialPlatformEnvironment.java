/*
 * Declares a single getter; the implementor decides which activity counts as current when it is
 * called.
 */
package com.nordanix.plugins.asocial;

import android.app.Activity;

/**
 * What the game hands the social plugins: the activity they show their screens and dialogs over.
 */
public interface ASocialPlatformEnvironment
{
    public Activity getCurrentActivity();
}
