/*
 * Checks how DeviceQualitySetting chooses a quality tier from GPU vendor, renderer name and core
 * count, and that it refuses a null renderer.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceQualitySettingTest
{
    /**
     * Every case uses a 1080 by 1920 screen and the same last argument, so only the GPU and the
     * core count vary.
     */
    private static final Point FHD = new Point(1080, 1920);

    private static String detect(String vendor, String renderer, int cores)
    {
        return DeviceQualitySetting.detectQualitySetting(vendor, renderer, cores, FHD, 3).toString();
    }

    @Test
    public void picksTheTierByGpuAndCores()
    {
        // The same vendor with an older renderer and fewer cores drops from tier 6 to a fallback
        // tier 4, and an unrecognised GPU still gets a result, tier 1 as a fallback, even with
        // eight cores.
        assertEquals("Quality[tier: 6, isFallback: false]", detect("Qualcomm", "Adreno (TM) 530", 8));
        assertEquals("Quality[tier: 4, isFallback: true]", detect("Qualcomm", "Adreno (TM) 330", 2));
        assertEquals("Quality[tier: 2, isFallback: true]", detect("ARM", "Mali-400 MP", 3));
        assertEquals("Quality[tier: 4, isFallback: false]", detect("Imagination Technologies", "PowerVR SGX 544", 4));
        assertEquals("Quality[tier: 1, isFallback: true]", detect("Unknown", "SomeGPU", 8));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANullRenderer()
    {
        DeviceQualitySetting.detectQualitySetting("ARM", null, 4, FHD, 3);
    }
}
