/*
 * Verifies the installed APK and an optional main OBB by comparing checksums it computes against
 * expected values read from the manifest-derived properties. requestFromConfig decides which packs
 * get a whole-file MD5 and which get per-entry CRCs, getFileMap resolves pack names to files, and
 * the Request-based runChecks emits one Report of actual values plus any per-pack failures. The
 * Context-based runChecks chains these steps, then merges the actual rows with
 * expectedChecksumsFromConfig through matchChecksums, keyed by pack, path and checksum type. The
 * filter helpers and isFailed then slice the merged list.
 */
package com.nordanix.plugins.ajavatools.integrity;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.nordanix.plugins.acustomersupport.util.Common;
import com.nordanix.plugins.ajavatools.util.InternalUtil;
import com.nordanix.plugins.ajavatools.util.PropertiesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

public class IntegrityChecker {

    /**
     * AUC_ENABLED defaults to "true" when absent. OBB_ENABLED has no default, so OBB checks run
     * only when it is exactly "true".
     */
    private static final String PROP_AUC_ENABLED = "AUC_ENABLED";
    private static final String PROP_OBB_ENABLED = "OBB_ENABLED";
    private static final String PROP_AUC_APK_MD5 = "AUC_APK_MD5";
    private static final String PROP_AUC_APK_ENTRIES_CRCS = "AUC_APK_ENTRIES_CRCS";
    private static final String PROP_AUC_OBB_MD5 = "AUC_OBB_MD5";
    private static final String PROP_AUC_OBB_ENTRIES_CRCS = "AUC_OBB_ENTRIES_CRCS";
    /**
     * The pack names also serve as fileMap keys, and both the pack names and the checksum types
     * form part of the match key built by getKey.
     */
    private static final String CHECKSUM_MD5 = "md5";
    private static final String CHECKSUM_CRC = "crc";
    private static final String PACK_APK = "apk";
    private static final String PACK_OBB = "obb";

    /**
     * A null path marks a whole-pack MD5 row, and a non-null path marks a zip entry CRC row.
     * Config rows carry only expectedChecksum, runChecks rows carry only actualChecksum, and
     * matchChecksums fills in both.
     */
    public static class ChecksumReport {
        public final String pack;
        public final String path;
        public final String checksumType;
        public final String actualChecksum;
        public final String expectedChecksum;

        public ChecksumReport(String pack, String path, String checksumType, String actualChecksum, String expectedChecksum) {
            this.pack = pack;
            this.path = path;
            this.checksumType = checksumType;
            this.actualChecksum = actualChecksum;
            this.expectedChecksum = expectedChecksum;
        }
    }

    /**
     * failures collects the RuntimeExceptions caught for each pack, so one unreadable file does
     * not stop the checks on the others.
     */
    public static class Report {
        public final List<ChecksumReport> checksums;
        public final List<Throwable> failures;

        public Report(List<ChecksumReport> checksums) {
            this(checksums, new ArrayList<Throwable>());
        }

        public Report(List<ChecksumReport> checksums, List<Throwable> failures) {
            Common.require(checksums != null, "checksums == null");
            Common.require(failures != null, "failures == null");
            this.checksums = checksums;
            this.failures = failures;
        }
    }

    /**
     * The config parsing and the file map are built when this method is called, but the checksums
     * are only computed when the returned Observable is subscribed.
     */
    public static Observable<Report> runChecks(Context context, Map<String, Object> androidManifestXAppData) {
        Request request = requestFromConfig(androidManifestXAppData);
        Map<String, File> fileMap = getFileMap(context, androidManifestXAppData);
        Observable<Report> actual = IntegrityChecker.runChecks(request, fileMap);
        final List<ChecksumReport> expected = IntegrityChecker.expectedChecksumsFromConfig(androidManifestXAppData);

        // reduce starts from an empty Report and builds new lists on each step, so no emitted
        // Report is changed. map then swaps the actual rows for the matched list and keeps the
        // failures as they are.
        return actual
                .reduce(new Report(new ArrayList<ChecksumReport>()),
                        new Func2<Report, Report, Report>() {
                            @Override
                            public Report call(Report left, Report right) {
                                List<ChecksumReport> checksums = new ArrayList<>(left.checksums);
                                checksums.addAll(right.checksums);
                                List<Throwable> failures = new ArrayList<>(left.failures);
                                failures.addAll(right.failures);
                                return new Report(checksums, failures);
                            }
                        })
               .map(new Func1<Report, Report>() {
                   @Override
                   public Report call(Report actual) {
                       List<ChecksumReport> matchedChecksums =
                               IntegrityChecker.matchChecksums(expected, actual.checksums);
                       return new Report(matchedChecksums, actual.failures);
                   }
               });
    }

    /**
     * Both collections hold pack names ("apk" or "obb"). The first lists the packs that get a
     * whole-file MD5, and the second lists the packs whose zip entry CRCs are read.
     */
    public static class Request {
        public final Collection<String> md5s;
        public final Collection<String> zipEntryCrcs;

        public Request(Collection<String> md5s, Collection<String> zipEntryCrcs) {
            this.md5s = md5s;
            this.zipEntryCrcs = zipEntryCrcs;
        }
    }

    /**
     * The APK always gets an MD5 when AUC is enabled, even if no expected MD5 is configured, and
     * its CRCs are read only when an expected CRC string is present. For example,
     * {OBB_ENABLED:"true", AUC_APK_ENTRIES_CRCS:"a;1"} gives md5s [apk, obb] and zipEntryCrcs
     * [apk].
     */
    public static Request requestFromConfig(Map<String, Object> androidManifestXAppData) {
        Common.require(androidManifestXAppData != null, "config == null");
        Collection<String> md5s = new ArrayList<>();
        Collection<String> zipEntryCrcs = new ArrayList<>();

        Map<Object, Object> properties = PropertiesUtil.getProperties(androidManifestXAppData);
        if (TextUtils.equals("true", Common.<String>get(properties, PROP_AUC_ENABLED, "true"))) {
            md5s.add(PACK_APK);
            if (!TextUtils.isEmpty(Common.<String>get(properties, PROP_AUC_APK_ENTRIES_CRCS))) {
                zipEntryCrcs.add(PACK_APK);
            }

            // This check is nested inside the AUC check, so a disabled AUC also turns off the OBB
            // checks.
            if (TextUtils.equals("true", Common.<String>get(properties, PROP_OBB_ENABLED))) {
                md5s.add(PACK_OBB);
                if (!TextUtils.isEmpty(Common.<String>get(properties, PROP_AUC_OBB_ENTRIES_CRCS))) {
                    zipEntryCrcs.add(PACK_OBB);
                }
            }
        }

        return new Request(md5s, zipEntryCrcs);
    }

    /**
     * This method uses the same gating as requestFromConfig, so the expected rows cover the same
     * packs as the actual rows. For each pack it adds the CRC rows first and then the MD5 row.
     */
    public static List<ChecksumReport> expectedChecksumsFromConfig(Map<String, Object> androidManifestXAppData) {
        Common.require(androidManifestXAppData != null, "config == null");
        List<ChecksumReport> result = new ArrayList<>();
        Map<Object, Object> properties = PropertiesUtil.getProperties(androidManifestXAppData);

        if (TextUtils.equals("true", Common.<String>get(properties, PROP_AUC_ENABLED, "true"))) {
            String pack = PACK_APK;

            String apkCrcs = Common.get(properties, PROP_AUC_APK_ENTRIES_CRCS);
            // Each "path;crc" pair becomes an expected CRC row whose actual value is still null.
            for (Map.Entry<String, String> crcEntry : parseMap(apkCrcs).entrySet()) {
                result.add(new ChecksumReport(pack, crcEntry.getKey(), CHECKSUM_CRC, null, crcEntry.getValue()));
            }

            String apkMd5 = Common.get(properties, PROP_AUC_APK_MD5);
            // An expected MD5 row is added only when one is configured, even though the request
            // always computes the MD5.
            if (!TextUtils.isEmpty(apkMd5)) {
                result.add(new ChecksumReport(pack, null, CHECKSUM_MD5, null, apkMd5));
            }

            if (TextUtils.equals("true", Common.<String>get(properties, PROP_OBB_ENABLED))) {
                pack = PACK_OBB;

                String obbCrcs = Common.get(properties, PROP_AUC_OBB_ENTRIES_CRCS);
                for (Map.Entry<String, String> crcEntry : parseMap(obbCrcs).entrySet()) {
                    result.add(new ChecksumReport(pack, crcEntry.getKey(), CHECKSUM_CRC, null, crcEntry.getValue()));
                }

                String obbMd5 = Common.get(properties, PROP_AUC_OBB_MD5);
                if (!TextUtils.isEmpty(obbMd5)) {
                    result.add(new ChecksumReport(pack, null, CHECKSUM_MD5, null, obbMd5));
                }
            }
        }

        return result;
    }

    /**
     * Run checksum calculation on multiple packages (APK / OBB),
     * with different types of checksums (full file MD5, or zip entries CRCs).
     */
    public static Observable<Report> runChecks(
            final Request request, final Map<String, File> fileMap) {
        Common.require(request != null, "request == null");
        Common.require(fileMap != null, "fileMap == null");

        // The work runs on the subscribing thread, once per subscription, with all MD5s computed
        // before any CRCs.
        return Observable.create(new Observable.OnSubscribe<Report>() {
            @Override
            public void call(Subscriber<? super Report> subscriber) {
                List<ChecksumReport> actual = new ArrayList<>();
                List<Throwable> failures = new ArrayList<>();
                for (String pack : request.md5s) {
                    try {
                        // fileMap holds no OBB entry when no OBB file was found. Any
                        // RuntimeException is recorded in failures, and the loop goes on to the
                        // next pack.
                        String checksum = Checksum.md5File(fileMap.get(pack));
                        actual.add(new ChecksumReport(pack, null, CHECKSUM_MD5, checksum, null));
                    } catch (RuntimeException e) {
                        failures.add(e);
                    }
                }
                for (String pack : request.zipEntryCrcs) {
                    try {
                        // These CRCs come from the zip central directory without reading entry
                        // data. Each non-directory entry yields one actual CRC row keyed by its
                        // entry name.
                        Map<String, String> crcs = Checksum.readCrcZipEntries(fileMap.get(pack));
                        for (Map.Entry<String, String> checksum : crcs.entrySet()) {
                            actual.add(new ChecksumReport(pack, checksum.getKey(), CHECKSUM_CRC, checksum.getValue(), null));
                        }
                    } catch (RuntimeException e) {
                        failures.add(e);
                    }
                }
                // Exactly one Report is emitted before completion. Failures travel inside the
                // Report and never through onError.
                subscriber.onNext(new Report(actual, failures));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Returns a list of expected checksums with the actual checksum assigned.
     * Actual checksums without a matching expected checksum are appended as they are.
     */
    public static List<ChecksumReport> matchChecksums(
            List<ChecksumReport> expected, List<ChecksumReport> actual) {
        Common.require(expected != null, "expected == null");
        Common.require(actual != null, "actual == null");

        Map<String, ChecksumReport> actualMap = new ArrayMap<String, ChecksumReport>();
        for (ChecksumReport r : actual) {
            actualMap.put(getKey(r), r);
        }

        List<ChecksumReport> result = new ArrayList<>();
        for (ChecksumReport e : expected) {
            // remove is used instead of get so each actual row is consumed once, and the last loop
            // sees only the rows left unmatched. When two expected rows share a key, only the
            // first gets the actual value.
            ChecksumReport a = actualMap.remove(getKey(e));
            if (a == null) {
                result.add(e);
            } else {
                result.add(new ChecksumReport(e.pack, e.path, e.checksumType, a.actualChecksum, e.expectedChecksum));
            }
        }

        for (ChecksumReport a : actualMap.values()) {
            result.add(a);
        }
        return result;
    }

    /**
     * TextUtils.equals is used here, so a null checksumType matches only rows whose type is null.
     */
    public static List<ChecksumReport> filterChecksumType(String checksumType, List<ChecksumReport> reports) {
        Common.require(reports != null, "reports == null");
        List<ChecksumReport> result = new ArrayList<>();
        for (ChecksumReport r : reports) {
            if (TextUtils.equals(r.checksumType, checksumType)) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * This keeps the whole-pack rows, which have a non-empty pack and an empty path. In practice
     * these are the MD5 rows.
     */
    public static List<ChecksumReport> filterPacks(List<ChecksumReport> reports) {
        Common.require(reports != null, "reports == null");
        List<ChecksumReport> result = new ArrayList<>();
        for (ChecksumReport r : reports) {
            if (!TextUtils.isEmpty(r.pack) && TextUtils.isEmpty(r.path)) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * This keeps the per-entry rows, which have both a pack and a path, i.e. the zip entry CRCs.
     */
    public static List<ChecksumReport> filterFiles(List<ChecksumReport> reports) {
        Common.require(reports != null, "reports == null");
        List<ChecksumReport> result = new ArrayList<>();
        for (ChecksumReport r : reports) {
            if (!TextUtils.isEmpty(r.pack) && !TextUtils.isEmpty(r.path)) {
                result.add(r);
            }
        }
        return result;
    }

    public static List<ChecksumReport> filterFailedChecksums(List<ChecksumReport> reports) {
        Common.require(reports != null, "reports == null");
        List<ChecksumReport> result = new ArrayList<>();
        for (ChecksumReport r : reports) {
            if (isFailed(r)) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Only rows that have an expected value can fail. An expected row with no actual value fails,
     * for example expected "004a1f3b" with actual null, while actual-only rows never fail.
     */
    public static boolean isFailed(ChecksumReport report) {
        Common.require(report != null, "report == null");

        return report.expectedChecksum != null &&
                !TextUtils.equals(report.expectedChecksum, report.actualChecksum);
    }

    /**
     * The APK path is always added. The OBB entry is added only when getObbPath returns non-null,
     * so a requested OBB with no file turns into a recorded failure rather than a missing row.
     */
    public static Map<String, File> getFileMap(Context context, Map<String, Object> androidManifestXAppData) {
        Common.require(context != null, "context == null");
        Common.require(androidManifestXAppData != null, "config == null");
        Map<String, File> map = new ArrayMap<>();
        map.put(PACK_APK, InternalUtil.getApkPath(context));
        File obbPath = InternalUtil.getObbPath(context, InternalUtil
                .mainObbFileName(androidManifestXAppData));
        if (obbPath != null) {
            map.put(PACK_OBB, obbPath);
        }
        return map;
    }

    private static String getKey(ChecksumReport e) {
        // A null path becomes the literal text "null", for example "apk!null!md5". Expected and
        // actual rows build this key the same way, so their keys still match.
        return e.pack + "!" + e.path + "!" + e.checksumType;
    }

    /** String in format "key1;value1|key2;value2|..." to Map of key value pairs. */
    private static Map<String, String> parseMap(String pairs) {
        // Pairs are split on "|" and then on ";". Segments with fewer than two parts are dropped,
        // any parts after the second are ignored, and later duplicate keys overwrite earlier ones.
        // For example, "a.png;1f|bad|b.xml;2e;x" gives {a.png:1f, b.xml:2e}.
        Map<String, String> result = new ArrayMap<String, String>();
        String[] entries = Common.str(pairs).split("\\|");
        for (String e: entries) {
            String[] pair = e.split(";");
            if (pair.length >= 2) {
                result.put(pair[0], pair[1]);
            }
        }
        return result;
    }
}
