/*
 * Checks that Permissions requests runtime permissions, shows a rationale first when the system
 * asks for one, and reports each result as name=granted through the callback given in setUp. A
 * request shows up as an activity started for result, and answer() sends back a result carrying
 * names and grant codes.
 */
package com.nordanix.plugins.ajavatools.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.nordanix.plugins.ajavatools.AJTUI;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Each callback report, as permission=granted, in the order it arrives.
     */
    private final List<String> mReports = new ArrayList<String>();
    private Activity mActivity;
    private Permissions mPermissions;

    @Before
    public void setUp()
    {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AJTUI ui = new AJTUI(() -> mActivity, () -> { }, 320, 480);
        // The activity is passed both through a supplier and directly, and the AJTUI shows the
        // rationale alert and the denial toast.
        mPermissions = new Permissions(() -> mActivity, mActivity, ui,
            (permission, granted) -> mReports.add(permission + "=" + granted));
    }

    private void answer(String[] names, int[] results)
    {
        // Takes the pending request and answers it with the permission result extras, then idles
        // so the result handling and its callback run.
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(mActivity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheRationaleAsksAndReportsADenial()
    {
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        mPermissions.requestPermissions(new String[] {STORAGE}, "Permissions", "Needed to save selfies.", "No selfies.");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Needed to save selfies.", shadowOf(rationale).getMessage());
        // While the rationale is showing, nothing has been requested yet.
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(List.of(STORAGE + "=false"), mReports);
        // A denial shows the last message of the request as a toast.
        assertEquals("No selfies.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksStraightAwayAndReportsGrantedAndInterrupted()
    {
        shadowOf(mActivity.getApplication()).grantPermissions(CAMERA);
        assertTrue(mPermissions.hasPermission(CAMERA));
        assertFalse(mPermissions.hasPermission(STORAGE));

        // CAMERA is already granted, so it is reported at once, before any looper idle, and only
        // STORAGE is requested.
        mPermissions.requestPermissions(new String[] {CAMERA, STORAGE}, "Permissions", "Why", "");
        assertEquals(List.of(CAMERA + "=true"), mReports);
        shadowOf(Looper.getMainLooper()).idle();
        answer(new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(CAMERA + "=true", STORAGE + "=true"), mReports);

        mPermissions.requestPermissions(new String[] {STORAGE}, "Permissions", "Why", "");
        shadowOf(Looper.getMainLooper()).idle();
        // An answer with no names, as for an interrupted request, must report the pending
        // permission as denied.
        answer(new String[0], new int[0]);
        assertEquals(STORAGE + "=false", mReports.get(2));
    }
}
