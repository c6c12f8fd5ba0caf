/*
 * The constructor ignores its context, so making one has no effect beyond creating the object.
 */
package com.nordanix.plugins.ajavatools.util;

import android.content.Context;

/**
 * The app-local broadcast sender that the factory hands to AJTUtil. No tool in this build sends a
 * local broadcast, so it holds nothing.
 */
public class LocalBroadcastManagerSender
{
    public LocalBroadcastManagerSender(Context context)
    {
    }
}
