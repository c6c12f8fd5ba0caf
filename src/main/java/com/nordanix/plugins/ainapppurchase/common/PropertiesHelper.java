/*
 * Looks up one value by decrypting and parsing a whole properties source on every call.
 * getProperty opens the source through openPropertiesFile, wraps it in an AES/CBC decrypting
 * stream, loads it into a fresh Properties and returns the requested entry. Nothing is cached, so
 * each lookup reopens and decrypts the full source. A missing source or any read or cipher failure
 * gives null, and close releases both streams afterwards.
 */
package com.nordanix.plugins.ainapppurchase.common;

import android.content.Context;
import android.content.res.Resources;

import com.nordanix.plugins.ainapppurchase.PropertiesReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

// Reads properties from an AES-encrypted properties file.
public class PropertiesHelper
        implements PropertiesReader {

    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    private final Context context;
    /**
     * Optional override source; when it is null or the file does not exist, the packaged raw
     * resource is read instead.
     */
    private final File dynamicPropertiesPath;

    public PropertiesHelper(Context context, File dynamicPropertiesPath) {
        this.context = context;
        this.dynamicPropertiesPath = dynamicPropertiesPath;
    }

    /**
     * Returns the property at the given key.
     */
    @Override
    public String getProperty(String key) {
        final Properties props = new Properties();
        final byte[] k = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        final byte[] i = new byte[]{-5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126};

        InputStream is = null;
        CipherInputStream in = null;
        try {
            is = openPropertiesFile();

            final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC needs the 16-byte IV built above, and the key length picks the AES variant; both
            // must match what the source was encrypted with.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(i));
            in = new CipherInputStream(is, c);

            // Parsing reads through the cipher stream, so decryption happens as load consumes
            // bytes; an absent key makes getProperty return null.
            props.load(in);
            return props.getProperty(key);
        } catch (Resources.NotFoundException e) {
            // Ignore
        } catch (FileNotFoundException e) {
            // Ignore
        } catch (IOException e) {
            log.warn("Failed to load properties", e);
        } catch (GeneralSecurityException e) {
            log.warn("Failed to load properties", e);
        } finally {
            // The cipher stream is closed first and the raw stream separately, because cipher
            // setup can fail after is was opened but before in exists.
            close(in);
            close(is);
        }

        // Reached only after one of the caught exceptions.
        return null;
    }

    /**
     * getIdentifier returns 0 when no raw resource named properties exists, and openRawResource
     * then throws Resources.NotFoundException, which getProperty treats as absent.
     */
    private InputStream openPropertiesFile() throws IOException {
        final InputStream is;
        if (dynamicPropertiesPath != null && dynamicPropertiesPath.exists()) {
            is = new FileInputStream(dynamicPropertiesPath);
        } else {
            final Resources res = context.getResources();
            is = res.openRawResource(res.getIdentifier("raw/properties",
                    null, context.getPackageName()));
        }
        return is;
    }

    /**
     * Takes null and logs close failures rather than throwing, so cleanup in finally never
     * replaces the method's result.
     */
    private void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            log.warn("Failed to close", e);
        }
    }
}
