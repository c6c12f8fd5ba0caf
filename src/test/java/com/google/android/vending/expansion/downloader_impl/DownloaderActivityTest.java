/*
 * Robolectric tests of the launcher activity. A normal start fills Blammo's static tool fields,
 * sets the root log level to WARNING, starts Blammo with the launch intent's idfa and idOptOut
 * extras, and then finishes. A start that is not the task root only finishes.
 */
package com.google.android.vending.expansion.downloader_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.vending.expansion.downloader.GluHelpers;
import com.nordanix.blammo.Blammo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    @Test
    public void setsUpTheToolsAndStartsTheGameWithTheIdfaExtras() {
        Blammo.instance = null; // no game running
        // Raising the root logger to ALL first shows that the WARNING checked below is set by the
        // launcher itself.
        Logger.getLogger("").setLevel(Level.ALL);
        Intent launch = new Intent().putExtra("idfa", "ad-1").putExtra("idOptOut", true);
        // setup() takes the launcher through create, start and resume before the checks.
        DownloaderActivity launcher = Robolectric.buildActivity(DownloaderActivity.class, launch).setup().get();

        assertNotNull(Blammo.mAJTFactory);
        assertNotNull(Blammo.mPermissions);
        assertNotNull(Blammo.mPlayerInfo);
        assertSame(launcher, Blammo.mAJTPlatformEnvironment.getCurrentActivity());
        assertFalse(GluHelpers.DEBUG); // no DEVELOPMENT_BUILD property, no .gludebug file
        assertEquals(Level.WARNING, Logger.getLogger("").getLevel());
        // The next started activity is the first intent the application started; null means none
        // was started.
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Blammo.class.getName(), game.getComponent().getClassName());
        assertEquals("ad-1", game.getStringExtra("idfa"));
        assertTrue(game.getBooleanExtra("idOptOut", false));
        assertTrue(launcher.isFinishing()); // not kept in the back stack
    }

    @Test
    public void startedOverARunningGameItOnlyCloses() {
        ActivityController<DownloaderActivity> controller = Robolectric.buildActivity(DownloaderActivity.class);
        // This is set before create(), so the launcher already sees itself as not the task root
        // while it is being created.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();

        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
