/*
 * Implements the notification manager callbacks with a GCM registration handler that ignores the
 * identifier it receives.
 */
package com.nordanix.blammo;

import com.nordanix.plugins.anotificationmanager.ANotificationManager;

public class AnotificationManagerCallbacksBlammo implements ANotificationManager.Callbacks
{
	@Override
	public void onRegisteredWithGcm(String registrationId)
	{
	}
}
