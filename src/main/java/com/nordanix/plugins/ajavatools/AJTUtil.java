/*
 * Keeps the application context, the UI and an exit action given at construction. Properties are
 * read from a snapshot of the manifest meta-data, built once in the constructor. verifySignature
 * and relaunchGame both end in the exit action, the first only after the user answers the alert.
 * The restored flag is set by AJTBackup in the same package and read through isDataRestored.
 */
package com.nordanix.plugins.ajavatools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.nordanix.plugins.acustomersupport.util.Common;
import com.nordanix.plugins.ajavatools.util.LocalBroadcastManagerSender;
import com.nordanix.plugins.ajavatools.util.PropertiesUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Project properties, the signature check, relaunch, restored-data state and the deep link.
 */
public class AJTUtil
{
    /**
     * Property holding the expected hash code of the signing certificate, as AJTDebugUtil prints
     * it.
     */
    private static final String PROP_SIGNATURE_HASH = "SIGNATURE_HASH";

    private final Logger mLog = LoggerFactory.getLogger(AJTUtil.class.getName());

    private final Context mContext;
    private final AJTUI mUI;
    private final Runnable mExitApp;
    /**
     * Built once from the config, so lookups do not query the package manager again.
     */
    private final Map<Object, Object> mProperties;

    /**
     * volatile, so a value set on one thread is seen by readers on other threads.
     */
    private volatile boolean mDataRestored;

    public AJTUtil(
        Context context,
        AJTUI ui,
        Runnable exitApp,
        Map<String, Object> config,
        LocalBroadcastManagerSender sender)
    {
        // Only the application context is kept, so this object holds no activity.
        mContext = context.getApplicationContext();
        mUI = ui;
        mExitApp = exitApp;
        mProperties = PropertiesUtil.getProperties(config);
    }

    /**
     * @return the property's value, or null when it is not set
     */
    public String getProperty(String key)
    {
        return Common.get(mProperties, key);
    }

    public String getProperty(String key, String defaultValue)
    {
        return Common.get(mProperties, key, defaultValue);
    }

    public boolean isDataRestored()
    {
        return mDataRestored;
    }

    void setDataRestored(boolean restored)
    {
        mDataRestored = restored;
    }

    /**
     * The tamper check: the hash code of the app's signing certificate must equal the
     * SIGNATURE_HASH property. When it does not, or no value is configured, a modal alert is shown
     * and any way of closing it exits the app. May be called from any thread.
     */
    public void verifySignature()
    {
        mLog.trace("verifySignature()");
        String expected = getProperty(PROP_SIGNATURE_HASH);
        String actual = getSignatureHash();
        // equals also fails when actual is null, so a signature that cannot be read counts as a
        // mismatch.
        if (expected != null && expected.equals(actual))
        {
            return;
        }
        mLog.error("Signature check failed: {}", actual);

        String[] noReplacements = new String[0];
        mUI.showAlert(
            new AlertCallback()
            {
                @Override
                public void onAlertButtonClicked(int buttonId)
                {
                    mExitApp.run();
                }
            },
            mUI.getString("signature_failed_title", noReplacements),
            mUI.getString("signature_failed_message", new String[] {getAppLabel()}),
            mUI.getString("signature_failed_button_exit", noReplacements),
            null,
            null);
    }

    /**
     * Starts the app again after the delay and exits it now.
     */
    public void relaunchGame(int delayMs)
    {
        mLog.trace("relaunchGame({})", delayMs);
        // With no launch intent the restart is skipped, but the app still exits.
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        if (launch != null)
        {
            // FLAG_CANCEL_CURRENT replaces an earlier pending intent for the same launch intent,
            // so repeated calls leave one restart; FLAG_IMMUTABLE keeps other senders from
            // changing it.
            PendingIntent pi = PendingIntent.getActivity(
                mContext,
                0,
                launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // RTC fires at a wall-clock time without waking the device, and the system may deliver
            // it late. Example: delayMs 500 targets half a second from now.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, pi);
        }
        // Exits at once; the restart comes from the alarm, which the system holds after the
        // process ends.
        mExitApp.run();
    }

    /**
     * @return the URI that started DeepLinkLauncher, once; "" when there is none
     */
    public String consumeLaunchUriString()
    {
        return Common.str(DeepLinkLauncher.consumeLaunchUriString());
    }

    private String getAppLabel()
    {
        // loadLabel falls back to the package name when the app has no label.
        return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    @SuppressWarnings("deprecation")
    private String getSignatureHash()
    {
        try
        {
            PackageInfo info = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures != null && signatures.length > 0)
            {
                // Only the first certificate is compared, as the decimal text of
                // Signature.hashCode, the form the property is expected to hold.
                return String.valueOf(signatures[0].hashCode());
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            mLog.warn("Package not found", e);
        }
        // Reached when there are no signatures or the package is not found; a null here always
        // fails verifySignature.
        return null;
    }
}
