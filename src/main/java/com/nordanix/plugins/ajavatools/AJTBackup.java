/*
 * Decides once, in the constructor, whether the data was restored, and reports it through
 * AJTUtil.setDataRestored. The preference flag and the marker file are both written after the
 * check. So the first run of a fresh install (no flag) and every later run (flag and marker) both
 * read as not restored.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells when the app's data came back from an Android backup. A flag in SharedPreferences, which
 * the backup carries, is matched with a marker in the no-backup folder, which it does not: the flag
 * without the marker means the data was restored onto a fresh install.
 */
public class AJTBackup
{
    private static final String PREFS_NAME = "ajtbackup";
    private static final String KEY_INSTALLED = "installed";

    private final Logger mLog = LoggerFactory.getLogger(AJTBackup.class.getName());

    public AJTBackup(Context context, AJTUtil util, AJTUI ui)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        File marker = new File(context.getNoBackupFilesDir(), PREFS_NAME);
        // Example: a fresh install has neither, so nothing is reported; a restore brings back the
        // flag but not the marker, so it is reported.
        if (prefs.getBoolean(KEY_INSTALLED, false) && !marker.exists())
        {
            mLog.info("App data was restored from a backup");
            util.setDataRestored(true);
        }
        // Written on every start so the flag is in place for the next backup; apply saves it in
        // the background.
        prefs.edit().putBoolean(KEY_INSTALLED, true).apply();
        try
        {
            // If the marker cannot be created it stays missing, and the next start reports a
            // restore again.
            marker.createNewFile();
        }
        catch (IOException e)
        {
            mLog.warn("Failed to mark the install", e);
        }
    }
}
