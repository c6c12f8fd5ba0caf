/*
 * Checks that DeepLinkLauncher passes a VIEW link on to the app's launcher activity and stores the
 * link so the util can take it once. A MAIN/LAUNCHER activity is registered with the shadow
 * package manager first, so the launcher has something to start.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkLauncherTest
{
    private static final String LINK = "stardomkim://open/kimbot_qvar3";

    @Test
    public void takesAViewLinkAndHandsItOverOnce()
    {
        // Registers a component of the application with a MAIN/LAUNCHER filter.
        ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), "com.nordanix.stardomkim.Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        Activity link = Robolectric.buildActivity(DeepLinkLauncher.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).create().get();
        // The launcher finishes at once and starts a MAIN intent instead of staying on screen.
        assertTrue(link.isFinishing());
        assertEquals(Intent.ACTION_MAIN, shadowOf(link).getNextStartedActivity().getAction());

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AJTUtil util = new AJavaToolsFactory(() -> game, false, () -> { }).createUtil();
        // The stored link is returned once, and later calls return an empty string, not null.
        assertEquals(LINK, util.consumeLaunchUriString());
        assertEquals("", util.consumeLaunchUriString());

        // A launch without a VIEW action must store nothing, so the util still returns an empty
        // string.
        Robolectric.buildActivity(DeepLinkLauncher.class, new Intent(Intent.ACTION_MAIN)).create();
        assertEquals("", util.consumeLaunchUriString());
    }
}
