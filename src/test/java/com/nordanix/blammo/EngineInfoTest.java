/*
 * Robolectric tests of the answers that the renderer and the Blammo activity give the engine. Each
 * test first changes the app's metadata, Build, StatFs, connectivity or stored files around a
 * Game.start. Values that must outlive one start, such as the tutorial flag and lifetime value,
 * are checked by destroying the first activity and starting again.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** What the engine asks about the device, the app and the player, and the rules those answers rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theEngineLearnsTheAppsVersionBuildMarketAndPaths() throws Exception {
        // This is set before the start; the download name below joins main, version code 1, the
        // package name and obb with dots.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("OBB_ENABLED", "TRUE");
        Game game = Game.start("5e1f00d", null);
        BlammoRenderer renderer = game.renderer;
        assertEquals("1.0.0", renderer.getCurrentVersionName());
        assertEquals("1", renderer.getCurrentVersionCode());
        assertEquals("local-1", renderer.getCurrentBuildTag());
        assertEquals(Blammo.MARKET_TYPE_GOOGLE, renderer.getCurrentMarketType());
        assertEquals("N/A", renderer.getCurrentAPID());
        assertEquals("com.nordanix.stardomkim", renderer.getPackageName());
        assertEquals("main.1.com.nordanix.stardomkim.obb", renderer.getCurrentDownloadFilename());
        assertEquals(app.getExternalFilesDir(null).getPath(), renderer.getExternalFilesPath());
        assertSame(game.activity, renderer.getCurrentActivity());
        assertEquals(1, game.activity.getVersionCode());
        assertEquals("1.0.0", game.activity.getVersionName());
    }

    @Test
    public void theEngineLearnsAboutTheDevice() throws Exception {
        // Build.MODEL is set before the start, so the model check and the model string below both
        // see it.
        ShadowBuild.setModel("D6603");
        Game game = Game.start("5e1f00d", null);
        BlammoRenderer renderer = game.renderer;
        assertTrue(renderer.IsSonyXperia());
        assertFalse(renderer.isTablet());
        assertFalse(game.activity.isTablet());
        assertEquals("US", renderer.GetDeviceCountry());
        // The model string joins brand, manufacturer, model and device with underscores.
        assertEquals(Build.BRAND + "_" + Build.MANUFACTURER + "_D6603_" + Build.DEVICE, BlammoRenderer.getDeviceModel());
        assertEquals("35", BlammoRenderer.getSdkVersion());
        // A random UUID in lowercase 8-4-4-4-12 hex form.
        assertTrue(renderer.genUUID().matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        // The pattern's empty alternative allows no address at all; otherwise the address must be
        // dotted IPv4.
        assertTrue(renderer.getDeviceIpAddress().matches("|\\d+\\.\\d+\\.\\d+\\.\\d+"));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 200000, 100000);
        // Kind 1 counts available blocks: 100000 × 4096 = 409600000. Kind 2 counts all blocks:
        // 1000000 × 4096 = 4096000000. Other kinds give 0.
        assertEquals(409600000L, renderer.GetFreeSpace(1));
        assertEquals(4096000000L, renderer.GetFreeSpace(2));
        assertEquals(0, renderer.GetFreeSpace(3));

        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // No active network reads as not connected; a connected wifi network reads as connected.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(BlammoRenderer.OS_IsNetworkConnected());
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(BlammoRenderer.OS_IsNetworkConnected());
    }

    @Test
    public void thePlayersTutorialAndLifetimeValueAreKeptAndTheOverrideHoldsTheValue() throws Exception {
        Game game = Game.start("5e1f00d", null);
        BlammoRenderer renderer = game.renderer;
        assertFalse(renderer.IsTutorialCompleted());
        renderer.SetTutorialCompleted(true);
        renderer.SetLTV(1999);
        assertEquals(0, renderer.GetOverrideLTV());
        renderer.OverrideLTV();
        // After the override, this 5 is not what the next start reads back: it reads 1999.
        renderer.SetLTV(5);
        assertEquals(1, renderer.GetOverrideLTV());
        game.controller.pause().stop().destroy();

        // The new start gets the tutorial flag, the lifetime value and the override flag back from
        // the earlier start.
        renderer = Game.start("5e1f00d", null).renderer; // the next start
        assertTrue(renderer.IsTutorialCompleted());
        assertEquals(1999, renderer.GetLTV());
        assertEquals(1, renderer.GetOverrideLTV());
        renderer.OverrideLTV();
        renderer.SetLTV(2500);
        assertEquals(2500, renderer.GetLTV());

        // Two subscription SKUs of different forms, one in upper case, are checked against a
        // one-off stars SKU.
        assertTrue(renderer.isSubscription("COM.NORDANIX.STARDOMKIM.VIP_CLUB.monthly"));
        assertTrue(renderer.isSubscription("stars_subscription_1mo"));
        assertFalse(renderer.isSubscription("com.nordanix.stardomkim.stars_100"));
        Map<String, Object> map = BlammoRenderer.jsonToMap("{\"level\": 5, \"name\": \"Kim\"}");
        // Whole JSON numbers come back as Integer, since assertEquals compares the Object with a
        // boxed 5.
        assertEquals(5, map.get("level"));
        assertEquals("Kim", map.get("name"));
        // Malformed JSON gives an empty map, not an exception.
        assertTrue(BlammoRenderer.jsonToMap("{broken").isEmpty());
    }

    @Test
    public void privateDataFilesAreAppendedOrReplacedAndTheFirstLaunchAndDownloadPlanMarkersAreKept() throws Exception {
        Blammo blammo = Game.start("5e1f00d", null).activity;
        // A file that does not exist yet gives null.
        assertNull(Blammo.getDataInputStream("save.dat"));
        try (DataOutputStream out = Blammo.getDataOutputStream("save.dat", false)) {
            out.writeInt(1);
        }
        // Passing true appends, so reading back gives 1 then 2; the later false call replaces the
        // file, leaving one 4-byte int.
        try (DataOutputStream out = Blammo.getDataOutputStream("save.dat", true)) {
            out.writeInt(2);
        }
        try (DataInputStream in = Blammo.getDataInputStream("save.dat")) {
            assertEquals(1, in.readInt());
            assertEquals(2, in.readInt());
        }
        try (DataOutputStream out = Blammo.getDataOutputStream("save.dat", false)) {
            out.writeInt(3);
        }
        assertEquals(4, new File(blammo.getFilesDir(), "save.dat").length());

        assertTrue(blammo.isFirstLaunch());
        assertFalse(blammo.isFirstLaunch());

        // The download plan: dl-<version> names it ("a" without one), once; then it is "old".
        Files.write(new File(blammo.getFilesDir(), "dl-1").toPath(), "b\nignored".getBytes());
        assertEquals("b", blammo.checkDLFilePlan());
        // The test deletes both dl-1 and dl-uploaded-1 before it expects a, so both files take
        // part in the answer.
        assertEquals("old", blammo.checkDLFilePlan());
        new File(blammo.getFilesDir(), "dl-1").delete();
        new File(blammo.getFilesDir(), "dl-uploaded-1").delete();
        assertEquals("a", blammo.checkDLFilePlan());
    }

    @Test
    public void timesAreFormattedByTheirBranch() throws Exception {
        Game game = Game.start("5e1f00d", null);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is set to UTC for fixed output and restored in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            double time = 1700000000.9; // 2023-11-14 22:13:20 UTC
            // The two flags pick the pattern. True, true gives month, day, at and time. False,
            // true gives month, day and year. False, false gives time, a dash and a numeric date.
            assertEquals("Nov 14 at 10:13 PM", game.renderer.formatCurrentTime(time, true, true));
            assertEquals("Nov 14 2023", game.renderer.formatCurrentTime(time, false, true));
            assertEquals("10:13 PM - 11/14/23", game.renderer.formatCurrentTime(time, false, false));
            // A zero time gives only a two-digit hour and minute with AM or PM.
            assertTrue(game.renderer.formatCurrentTime(0, true, true).matches("\\d\\d:\\d\\d [AP]M"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void readLineTrimsOneLineAndGivesNullOnlyAtTheEnd() throws Exception {
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(" v1 \r\n\n last".getBytes()));
        assertEquals("v1", Blammo.readLine(reader));
        // CRLF counts as one line end, so the blank line comes next as one empty string, not two.
        assertEquals("", Blammo.readLine(reader));
        assertEquals("last", Blammo.readLine(reader));
        // null comes only once the input is used up.
        assertNull(Blammo.readLine(reader));
    }

    @Test
    public void toMapPairsKeysWithValuesAndDropsAnOddLastKey() {
        // Pairs run key then value in order; the unpaired trailing c is dropped.
        assertEquals(Map.of("a", "1", "b", "2"), Blammo.toMap(new String[] {"a", "1", "b", "2", "c"}));
        assertTrue(Blammo.toMap(null).isEmpty());
    }

    @Test
    public void aTouchThatMovesMoreThanFifteenPixelsIsNoTap() throws Exception {
        Game game = Game.start("5e1f00d", null);
        game.createSurface();
        // The log starts after createSurface, so AppCreate is not among the calls.
        EngineLog engine = new EngineLog();
        // Each up comes 100 ms after a down at (100, 200). (115, 185) is 15 px off on both axes,
        // about 21 px in a straight line, and is still a tap, so the limit is 15 on each axis. 16
        // px on either axis is no tap.
        float[][] ups = {{115, 185}, {116, 200}, {100, 216}};
        for (float[] up : ups) {
            game.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
            game.view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, up[0], up[1], 0));
        }
        game.renderer.onDrawFrame(Game.GL);
        assertEquals(Arrays.asList(
                "BlammoRenderer.AppTouchDown(100.0, 200.0, 0, 0)", "BlammoRenderer.AppTouchUp(115.0, 185.0, 0, 0, 1)",
                "BlammoRenderer.AppTouchDown(100.0, 200.0, 0, 0)", "BlammoRenderer.AppTouchUp(116.0, 200.0, 0, 0, 0)",
                "BlammoRenderer.AppTouchDown(100.0, 200.0, 0, 0)", "BlammoRenderer.AppTouchUp(100.0, 216.0, 0, 0, 0)",
                "BlammoRenderer.AppUpdate()", "BlammoRenderer.AppRender()"), engine.calls());
    }
}
