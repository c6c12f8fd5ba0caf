package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.ajavatools.permissions.Permissions;
import com.nordanix.plugins.acustomersupport.util.Common;
import com.nordanix.plugins.ajavatools.util.InternalUtil;
import com.nordanix.plugins.ajavatools.util.LocalBroadcastManagerSender;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the components of the AJavaTools library: player info, utilities, UI, internet, device info,
 * game info, backup, debug tools and permissions.
 * 
 */
@SuppressWarnings("PMD.ExcessiveClassLength")
public class AJavaToolsFactory
{
    /**
     * Name of the SharedPreferences file handed to PlayerInfo; renaming it makes previously stored
     * player data unreachable.
     */
    private static final String GLU_SHARED_PREFS = "glushared";

    private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJavaToolsFactory");

    private final Context mContext;
    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;

    // The following instances are created once and shared by the create* methods:
    private final PlayerInfo mPlayerInfo;
    private final AJTUtil mUtil;
    private final AJTUI mUI;
    private final AJTInternet mInternet;
    private final AJTDeviceInfo mDeviceInfo;
    private final AJTGameInfo mGameInfo;
    private final AJTBackup mBackup;
    private final IDebugUtil mDebugUtil;

    /**
     * Constructor
     * 
     * @param platformEnvironment
     *            - Cannot be null
     * @param debug
     *            - Whether to create the debug utilities instead of a stub
     * @param exitApp
     *            - Called to exit the app (e.g., via the exit prompt). Cannot be null
     */
    public AJavaToolsFactory(
        AJavaToolsPlatformEnvironment platformEnvironment,
        boolean debug,
        Runnable exitApp)
    {
        // Checked before anything else, since the constructor dereferences platformEnvironment to
        // get the activity, and exitApp is passed to AJTUI and AJTUtil.
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(exitApp != null, "exitApp == null");

        mLog.info("AJavaTools Version: {}", "2.14.17");

        // Components that live as long as the factory get the application context, not the
        // activity.
        Context context = platformEnvironment.getCurrentActivity().getApplicationContext();

        final int appVersionCode = InternalUtil.getVersionCode(context);

        // This SharedPreferences object caches the data in memory after the get
        // operation has been called the first time
        SharedPreferences prefs = context.getSharedPreferences(
            GLU_SHARED_PREFS,
            Context.MODE_PRIVATE);

        Map<String, Object> config = InternalUtil.loadConfig(context);

        // Order matters: mDeviceInfo must exist before mUI, which takes the screen size from it.
        // mUI must exist before mUtil and mBackup, and mUtil before mBackup.
        mPlayerInfo = new PlayerInfo(prefs, appVersionCode);
        mDeviceInfo = new AJTDeviceInfo(platformEnvironment);
        mUI = new AJTUI(
            platformEnvironment,
            exitApp,
            mDeviceInfo.getScreenWidth(),
            mDeviceInfo.getScreenHeight());
        mUtil = new AJTUtil(context, mUI, exitApp, config,
                new LocalBroadcastManagerSender(context));

        mGameInfo = new AJTGameInfo(context, config);
        mInternet = new AJTInternet(platformEnvironment);
        mBackup = new AJTBackup(context, mUtil, mUI);
        // When debug is true, AJTDebugUtil is given the app's external files directory; otherwise
        // a stub is used.
        mDebugUtil = doCreateDebugUtil(context, debug);
        mPlatformEnvironment = platformEnvironment;
        mContext = context;
    }
    
    /**
     * @return - The {@link PlayerInfo} object.
     */
    public PlayerInfo createPlayerInfo()
    {
        return mPlayerInfo;
    }

    /**
     * @return - The {@link AJTUtil} object.
     */
    public AJTUtil createUtil()
    {
        return mUtil;
    }

    /**
     * @return - The {@link AJTUI} object.
     */
    public AJTUI createUI()
    {
        return mUI;
    }

    /**
     * @return - The {@link AJTInternet} object.
     */
    public AJTInternet createInternet()
    {
        return mInternet;
    }

    /**
     * @return - The {@link AJTDeviceInfo} object.
     */
    public AJTDeviceInfo createDeviceInfo()
    {
        return mDeviceInfo;
    }

    /**
     * @return - The {@link AJTGameInfo} object.
     */
    public AJTGameInfo createGameInfo()
    {
        return mGameInfo;
    }

    /**
     * @return - The {@link AJTBackup} object.
     */
    public AJTBackup createBackup()
    {
        return mBackup;
    }

    /**
     * @return - The {@link IDebugUtil} object.
     */
    public IDebugUtil createDebugUtil()
    {
        return mDebugUtil;
    }

    /**
     * @param callback
     *            - {@link Permissions.Callback}
     * @return - A new {@link Permissions} object.
     */
    public Permissions createPermissions(final Permissions.Callback callback)
    {
        // Unlike the other create methods, this returns a new Permissions object on every call,
        // each with its own callback.
        return new Permissions(mPlatformEnvironment, mContext, mUI, callback);
    }

    private static IDebugUtil doCreateDebugUtil(Context context, boolean debug)
    {
        if (debug)
        {
            return new AJTDebugUtil(context, InternalUtil.getExternalFilesDir(context));
        }
        else
        {
            return new DebugUtilStub();
        }
    }
}
