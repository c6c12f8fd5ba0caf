package com.nordanix.plugins.ajavatools.integrity;

import android.util.ArrayMap;

import com.nordanix.plugins.acustomersupport.util.Common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checksum computations for strong and weak verifications.
 */
public class Checksum {

    /**
     * MD5 checksums of the zip file entries.
     *
     * @param zipPath Path of the zip file.
     * @param filter Regex filter of zip entry path, for example "res/drawable/.*", "META-INF/services/.*".
     * @return Map of zip entry path as key, and md5 as value.
     */
    public static Map<String, String> md5ZipEntries(File zipPath, Collection<Pattern> filter) {
        // Both arguments are required; an empty filter is allowed and yields an empty map.
        Common.require(zipPath != null, "zipPath == null");
        Common.require(filter != null, "filter == null");
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Map<String, String> md5s = new ArrayMap<>();
            // Directories are skipped, and each file entry is hashed at most once: the first
            // matching pattern wins.
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                if (!entry.isDirectory()) {
                    for (Pattern pattern : filter) {
                        // matches() must cover the whole entry name, so a pattern needs a trailing
                        // ".*" to match a prefix.
                        if (pattern.matcher(entry.getName()).matches()) {
                            // This stream is closed by md5Stream, including when hashing fails.
                            InputStream stream = zipFile.getInputStream(entry);
                            String md5 = md5Stream(stream);
                            md5s.put(entry.getName(), md5);
                            break;
                        }
                    }
                }
            }
            return md5s;
        } catch (IOException e){
            throw Common.propagate(e);
        }
    }

    /**
     * CRCs of the zip file entries from the zip file 'Central Directory'.
     *
     * This method **does not** read any entry contents. Therefore it is computationally efficient for large zip files with
     * many entries.
     *
     * @param zipPath Path of the zip file.
     * @return Map of zip entry path as key, and CRC as 8 digits zero padded hex string (for example `004a1f3b`)
     */
    public static Map<String, String> readCrcZipEntries(File zipPath) {
        Common.require(zipPath != null, "zipPath == null");

        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Map<String, String> crcs = new ArrayMap<>();
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                if (!entry.isDirectory()) {
                    // The CRC is a 32-bit value held in a long, so it is zero padded to 8
                    // lowercase hex digits, e.g. 0x4a1f3b gives "004a1f3b".
                    String crc = String.format("%08x", entry.getCrc());
                    crcs.put(entry.getName(), crc);
                }
            }
            return crcs;
        } catch (IOException e){
            throw Common.propagate(e);
        }
    }

    /** md5 of the file's content, in lowercase hex string format, for example "ae5ef13c4c571a4f96ed52e3e28ca50a". */
    public static String md5File(File file) {
        try {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
            return md5Stream(is);
        } catch (IOException ex) {
            throw Common.propagate(ex);
        }
    }

    /** md5 digest of the inputStream's content, in lowercase hex string format,
     * for example "ae5ef13c4c571a4f96ed52e3e28ca50a". */
    public static String md5Stream(InputStream inputStream) throws IOException {
        // The caller hands over the stream: it is always closed here. Read and algorithm errors
        // are rethrown through Common.propagate.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            updateDigest(md, inputStream);
            return toHexString(md.digest());
        } catch (NoSuchAlgorithmException | IOException ex) {
            throw Common.propagate(ex);
        } finally {
            Common.close(inputStream);
        }
    }

    private static void updateDigest(MessageDigest digest, InputStream is) throws IOException {
        byte[] buffer = new byte[65536];
        while (true) {
            // read() returns -1 only at end of stream; a count of 0 just adds nothing to the
            // digest.
            int size = is.read(buffer);
            if (size < 0) {
                break;
            }
            digest.update(buffer, 0, size);
        }
    }

    private static String toHexString(byte[] data) {
        StringBuilder hexString = new StringBuilder();
        for (byte dataByte : data) {
            // Formatter treats a negative byte as unsigned, so -1 gives "ff". Each byte gives two
            // digits, so a 16-byte MD5 gives 32 characters.
            hexString.append(String.format("%02x", dataByte));
        }
        return hexString.toString();
    }
}
