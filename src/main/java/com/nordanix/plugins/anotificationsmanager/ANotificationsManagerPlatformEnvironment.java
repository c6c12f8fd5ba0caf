/*
 * The host answers this single query with whichever activity is current at the time of the call.
 */
package com.nordanix.plugins.anotificationsmanager;

import android.app.Activity;

/**
 * Supplied by the host app: the activity whose context schedules the notifications.
 */
public interface ANotificationsManagerPlatformEnvironment
{
	public Activity getCurrentActivity();
}
