/*
 * Runs the app's launch sequence and hands off to the game activity Blammo. onCreate closes
 * duplicate launches, turns on crash reporting, works out the debug flags, starts logging and
 * opens preferences. It then calls startApplication, initAJavaTools, askPermission and startKKH in
 * that order. Along the way it fills static fields on Blammo: the platform environment and factory
 * first, then Permissions and PlayerInfo, which the factory creates. startKKH passes the launch
 * extras on to the game and finishes this activity.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import androidx.core.app.ActivityCompat;

import com.nordanix.blammo.Blammo;
import com.nordanix.blammo.PermissionCallbacksBlammo;
import com.nordanix.plugins.ajavatools.AJavaToolsFactory;
import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;
import com.nordanix.plugins.aunityinstaller.BuildConfig;
import com.nordanix.plugins.aunityinstaller.logging.LoggingUtils;
import com.google.android.vending.expansion.downloader.GluHelpers;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Launcher activity that sets up logging and AJavaTools, then hands off to the game activity.
 */
public class DownloaderActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String LOG_TAG = "DownloaderActivity";
    /**
     * Only permission results carrying this code are looked at in onRequestPermissionsResult.
     */
    private static final int OBB_PERMISSION_REQUEST_CODE = 63817;
    private static final String SHAREDPREF_NAME = "aui";
    private static final String KEY_DEV_BUILD = "DEVELOPMENT_BUILD";
    private SharedPreferences prefs;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // collect the granted permissions
        if (requestCode == OBB_PERMISSION_REQUEST_CODE) {
            // Pairs permissions[i] with grantResults[i] by index; for two permissions with results
            // GRANTED and DENIED, only the first is added.
            Collection<String> resolvedPermissions = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    resolvedPermissions.add(permissions[i]);
                }
            }
        }
    }

    /**
     * Set to true by onStart and to false by onStop, so it shows whether the activity is currently
     * started.
     */
    private AtomicBoolean mActivityStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, another activity already sits below it
        // in that task, so this launch is closed instead of running the setup again.
        if (!this.isTaskRoot()) {
            GluHelpers.Log.d(LOG_TAG, "Started while in the gameplay - finishing");
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Crashlytics collection is switched on only for API levels above ICE_CREAM_SANDWICH_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }

        // initialize the activity has started as false
        mActivityStarted = new AtomicBoolean();

        // Check for the DEVELOPMENT_BUILD property
        String devBuild = GluHelpers.getProperty(this, KEY_DEV_BUILD);
        // A missing property gives false; parseBoolean accepts only "true" in any case, so "TRUE"
        // gives true and "yes" gives false.
        GluHelpers.TRUE_DEBUG = devBuild != null ? Boolean.parseBoolean(devBuild) : false;
        File storageRoot = Environment.getExternalStorageDirectory();
        File debugFile = null;
        if (storageRoot != null) {
            debugFile = new File(storageRoot, ".gludebug");
        }
        // DEBUG is true when the property says so or when a .gludebug file exists in the external
        // storage root; a null root skips the file check.
        GluHelpers.DEBUG = GluHelpers.TRUE_DEBUG || (debugFile != null && debugFile.exists());

        // Runs after DEBUG is final so the loggers get the resolved flag.
        LoggingUtils.initLoggers(GluHelpers.DEBUG);

        GluHelpers.Log.d(LOG_TAG, "AUnityInstaller Version: " + BuildConfig.VERSION_NAME);
        prefs = getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);
        startApplication();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mActivityStarted.set(true);
    }

    @Override
    protected void onStop() {
        mActivityStarted.set(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startApplication() {
        GluHelpers.Log.d(LOG_TAG, "Start application");

        initAJavaTools();
    }

    private void initAJavaTools() {
        // Bootstrap AJavaTools...
        Blammo.mAJTPlatformEnvironment = new AJavaToolsPlatformEnvironment() {
            @Override
            public Activity getCurrentActivity() {
                // The activity is chosen on each call, so callers get the game activity once
                // Blammo.instance is set and this launcher before that.
                if (Blammo.instance != null) {
                    return Blammo.instance;
                } else {
                    return DownloaderActivity.this;
                }
            }
        };

        // Blammo reuses this factory, so the quit callback finishes the current activity: the game
        // once it is up, else this launcher activity.
        Blammo.mAJTFactory = new AJavaToolsFactory(Blammo.mAJTPlatformEnvironment, false, new Runnable() {
            @Override
            public void run() {
                GluHelpers.Log.d(LOG_TAG, "quitGame()");
                // getCurrentActivity is resolved when the callback runs, not when the factory is
                // built.
                Blammo.mAJTPlatformEnvironment.getCurrentActivity().finish();
            }
        });

        // Must come after the factory is assigned, since askPermission creates its objects through
        // Blammo.mAJTFactory.
        askPermission();
    }

    private void askPermission() {
        // Fetch a reference (and create) to  Permissions and PlayerInfo
        Blammo.mPermissions = Blammo.mAJTFactory.createPermissions(new PermissionCallbacksBlammo());
        // If either object cannot be created, the launch ends here and the game activity is never
        // started.
        if (Blammo.mPermissions == null) {
            GluHelpers.Log.d(LOG_TAG, "quitGame()");
            finish();
            return;
        }

        Blammo.mPlayerInfo = Blammo.mAJTFactory.createPlayerInfo();
        if (Blammo.mPlayerInfo == null) {
            GluHelpers.Log.d(LOG_TAG, "quitGame()");
            finish();
            return;
        }
        startKKH();
    }

    private void startKKH() {
        Intent mainIntent = new Intent(getApplicationContext(), Blammo.class);
        // A missing idfa extra is passed on as null, and a missing idOptOut is passed on as false.
        String idfa = getIntent().getStringExtra("idfa");
        boolean idOptOut = getIntent().getBooleanExtra("idOptOut", false);
        mainIntent.putExtra("idfa", idfa);
        mainIntent.putExtra("idOptOut", idOptOut);
        startActivity(mainIntent);
        // Finishing removes the launcher from the back stack, so Back from the game does not
        // return here.
        finish();
    }
}
