/*
 * Accepts broadcasts but ignores every intent; log sends messages to ANotificationManager under a
 * fixed tag.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GpnsNotificationReceiver extends BroadcastReceiver
{
    private static void log(String msg)
    {
        ANotificationManager.log( "ateam.anotificationmanager.GpnsNotificationReceiver", msg );
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {}
}
