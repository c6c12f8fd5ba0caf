/*
 * Consumers ask for the activity each time they need it instead of storing it.
 */
package com.nordanix.plugins.ajavatools;

import android.app.Activity;

/**
 * Supplied by the host app: the activity that the tools show their dialogs and views on.
 */
public interface AJavaToolsPlatformEnvironment
{
    Activity getCurrentActivity();
}
