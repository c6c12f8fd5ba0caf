/*
 * Checks IntegrityChecker.runChecks, which takes expected CRCs and feature flags from a config map
 * and returns one Report, read here with a blocking single(). The first test builds a small APK
 * and points the application's sourceDir at it. The second test points sourceDir at a file that
 * does not exist.
 */
package com.nordanix.plugins.ajavatools.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckerTest
{
    @Test
    public void reportsAMatchAndAMismatchInTheApk() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getCacheDir(), "app.apk");
        // Two entries with known contents, and only classes.dex gets its real CRC in the config.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
        {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("res/icon.png"));
            zip.write("png".getBytes("UTF-8"));
        }
        context.getApplicationInfo().sourceDir = apk.getPath();
        CRC32 crc = new CRC32();
        crc.update("dex".getBytes("UTF-8"));

        Map<String, Object> config = new HashMap<String, Object>();
        // Entries are path;CRC pairs joined by |, with each CRC written as eight lowercase hex
        // digits, so classes.dex matches and res/icon.png is given a wrong value.
        config.put("AUC_APK_ENTRIES_CRCS", String.format("classes.dex;%08x|res/icon.png;00000000", crc.getValue()));
        IntegrityChecker.Report report = IntegrityChecker.runChecks(context, config).toBlocking().single();

        assertEquals(0, report.failures.size());
        // Two entries are configured but three checksums come back; the third is a pack with no
        // expected checksum, as filterPacks shows.
        assertEquals(3, report.checksums.size());
        List<IntegrityChecker.ChecksumReport> failed = IntegrityChecker.filterFailedChecksums(report.checksums);
        // Only the mismatched icon counts as failed, and the pack with no expected value is not
        // listed.
        assertEquals(1, failed.size());
        assertEquals("res/icon.png", failed.get(0).path);
        assertEquals(1, IntegrityChecker.filterPacks(report.checksums).size());
        assertNull(IntegrityChecker.filterPacks(report.checksums).get(0).expectedChecksum);
    }

    @Test
    public void aRequestedObbThatIsMissingIsAFailure()
    {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("AUC_ENABLED", "true");
        config.put("OBB_ENABLED", "true");
        config.put("OBB_MAIN_FILENAME", "");
        Context context = RuntimeEnvironment.getApplication();
        // Checks and OBB are enabled, but the OBB file name is empty and the APK is missing.
        context.getApplicationInfo().sourceDir = new File(context.getCacheDir(), "none.apk").getPath();

        IntegrityChecker.Report report = IntegrityChecker.runChecks(context, config).toBlocking().single();
        // Both problems are reported as failures, and no checksum is produced.
        assertEquals(2, report.failures.size());
        assertEquals(0, report.checksums.size());
    }
}
