/*
 * Checks that AJavaToolsFactory builds each component from an activity supplier, a debug flag and
 * an exit callback. It also checks that the util it creates reads manifest meta-data, detects
 * restored data and handles a failed signature check. mExits counts calls of the exit callback,
 * and in these tests only the signature alert makes that call. setUp builds a fresh activity, and
 * every factory created in a test shares it.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AJavaToolsFactoryTest
{
    /**
     * An AtomicInteger, because one signature test runs the check on a second thread.
     */
    private final AtomicInteger mExits = new AtomicInteger();
    private Activity mActivity;
    private AJavaToolsFactory mFactory;

    @Before
    public void setUp()
    {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // false is the debug flag: with it the factory returns DebugUtilStub, with true an
        // AJTDebugUtil, as the first test checks.
        mFactory = new AJavaToolsFactory(() -> mActivity, false, mExits::incrementAndGet);
    }

    @Test
    public void buildsEveryComponentFromAnActivity()
    {
        assertNotNull(mFactory.createPlayerInfo());
        assertNotNull(mFactory.createUI());
        assertNotNull(mFactory.createInternet());
        assertNotNull(mFactory.createDeviceInfo());
        assertNotNull(mFactory.createGameInfo());
        assertNotNull(mFactory.createBackup());
        assertTrue(mFactory.createDebugUtil() instanceof DebugUtilStub);
        assertNotNull(mFactory.createPermissions((permission, granted) -> { }));
        assertTrue(new AJavaToolsFactory(() -> mActivity, true, () -> { }).createDebugUtil() instanceof AJTDebugUtil);
        // A fresh activity with its install marker in place counts as not restored.
        assertFalse(mFactory.createUtil().isDataRestored());
    }

    @Test
    public void dataBackedUpWithoutTheInstallMarkerCountsAsRestored()
    {
        // The first util reports no restore. Once the ajtbackup file in the no-backup directory is
        // deleted, a new util must report restored data, since that directory is left out of
        // backups.
        assertFalse(new AJavaToolsFactory(() -> mActivity, false, () -> { }).createUtil().isDataRestored());
        new File(mActivity.getNoBackupFilesDir(), "ajtbackup").delete();
        assertTrue(new AJavaToolsFactory(() -> mActivity, false, () -> { }).createUtil().isDataRestored());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANullExitCallback()
    {
        new AJavaToolsFactory(() -> mActivity, false, null);
    }

    @Test
    public void getPropertyReadsTheManifestMetaData()
    {
        AJTUtil util = mFactory.createUtil();
        // Values come from the manifest meta-data. A missing key gives null or the supplied
        // default, and the default is ignored when the key exists.
        assertEquals("google", util.getProperty("BUILD_TYPE"));
        assertEquals("main.1.com.nordanix.stardomkim.obb", util.getProperty("OBB_MAIN_FILENAME"));
        assertNull(util.getProperty("NO_SUCH_KEY"));
        assertEquals("false", util.getProperty("NO_SUCH_KEY", "false"));
        assertEquals("google", util.getProperty("BUILD_TYPE", "UNKNOWN"));
    }

    @Test
    public void signatureCheckFailsWithoutAnExpectedValue() throws Exception
    {
        // Runs the check on another thread, then idles the main looper, so the alert must still
        // appear on the main thread.
        Thread check = new Thread(mFactory.createUtil()::verifySignature);
        check.start();
        check.join();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // With no expected signature configured the check fails and shows this alert, but it does
        // not exit until the user answers.
        assertEquals("Invalid copy", shadowOf(alert).getTitle());
        assertEquals("This copy of Stardom has been modified and cannot be played.", shadowOf(alert).getMessage());
        assertEquals(0, mExits.get());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the only button calls the exit callback exactly once.
        assertEquals(1, mExits.get());
    }

    @Test
    public void cancellingTheSignatureAlertExitsToo()
    {
        mFactory.createUtil().verifySignature();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog instead of clicking must exit just the same.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mExits.get());
    }
}
