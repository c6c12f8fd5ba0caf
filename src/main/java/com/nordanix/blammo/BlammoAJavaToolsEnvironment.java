/*
 * Supplies the AJavaTools plugin with the current activity by returning the static
 * Blammo.instance.
 */
package com.nordanix.blammo;

import android.app.Activity;

import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;

public class BlammoAJavaToolsEnvironment implements AJavaToolsPlatformEnvironment
{
    @Override
    public Activity getCurrentActivity()
    {
        return Blammo.instance;
    }
}
