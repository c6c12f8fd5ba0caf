/*
 * Checks the read-only info classes against values set through Robolectric shadows: network type,
 * package and OBB paths from the loaded config, screen and storage, country and build tags, and
 * player data kept in shared preferences. The internet and device info objects are asked again
 * after each shadow change, and the tests expect the new answer each time.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.ajavatools.util.InternalUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndGameInfoTest
{
    private Activity mActivity;

    @Before
    public void setUp()
    {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void internetReportsConnectivity()
    {
        AJTInternet internet = new AJTInternet(() -> mActivity);
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network maps to REACHABILITY_WIFI, a connected mobile one to
        // REACHABILITY_MOBILE, and no active network to REACHABILITY_NOT_REACHABLE.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(AJTInternet.REACHABILITY_WIFI, internet.getNetworkReachability());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(AJTInternet.REACHABILITY_MOBILE, internet.getNetworkReachability());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(AJTInternet.REACHABILITY_NOT_REACHABLE, internet.getNetworkReachability());
    }

    @Test
    public void gameInfoReportsThePackage()
    {
        // The config from InternalUtil.loadConfig supplies the OBB file name that getObbPath uses.
        AJTGameInfo info = new AJTGameInfo(mActivity, InternalUtil.loadConfig(mActivity));
        assertEquals("com.nordanix.stardomkim", info.getPackageName());
        assertEquals("1.0.0", info.getVersionName());
        assertEquals(1, info.getVersionCode());
        assertEquals(mActivity.getFilesDir().getPath(), info.getFilesPath());
        // The path for "main" is that file name resolved inside the activity's OBB directory.
        assertEquals(new File(mActivity.getObbDir(), "main.1.com.nordanix.stardomkim.obb").getAbsolutePath(),
            info.getObbPath("main"));
    }

    @Test
    public void deviceInfoReportsWhatTheDeviceHas()
    {
        AJTDeviceInfo info = new AJTDeviceInfo(() -> mActivity);
        assertTrue(info.getScreenWidth() > 0 && info.getScreenHeight() > 0);
        double diagonal = info.getScreenDiagonalInches();
        // The emulated screen must give a phone-sized diagonal, and the failure message carries
        // the actual value.
        assertTrue("a phone: " + diagonal, diagonal > 2 && diagonal < 6);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), info.getExternalStorageDirectory());

        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty network country falls back to the SIM country, and a set network country takes
        // priority over it. Both come back in upper case, for example "fr" gives "FR".
        shadowOf(tm).setNetworkCountryIso("");
        shadowOf(tm).setSimCountryIso("fr");
        assertEquals("FR", info.getDeviceCountry());
        shadowOf(tm).setNetworkCountryIso("de");
        assertEquals("DE", info.getDeviceCountry());

        // test-keys in the build tags counts as rooted, and release-keys does not.
        ShadowBuild.setTags("release-keys");
        assertFalse(info.isDeviceRooted());
        ShadowBuild.setTags("test-keys");
        assertTrue(info.isDeviceRooted());
    }

    @Test
    public void playerInfoKeepsTutorialAndLifetimeValueAcrossInstances()
    {
        // Both PlayerInfo objects read the same preferences file, so values written through the
        // first must be visible to the second.
        SharedPreferences prefs = mActivity.getSharedPreferences("glushared", Context.MODE_PRIVATE);
        PlayerInfo first = new PlayerInfo(prefs, 1);
        assertFalse(first.isTutorialCompleted());
        first.setTutorialCompleted(true);
        first.setLifetimeValue(499);

        PlayerInfo second = new PlayerInfo(prefs, 1);
        assertTrue(second.isTutorialCompleted());
        assertEquals(499, second.getLifetimeValue());
    }
}
