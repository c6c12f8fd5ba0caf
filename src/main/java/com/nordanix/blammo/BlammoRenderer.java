/*
 * Implements the GLSurfaceView.Renderer that drives a native game engine, and exposes Java helpers
 * that the native side calls into. On the GL thread, onSurfaceChanged calls AppCreate once for a
 * landscape surface, and onDrawFrame sends queued touch events to native code before calling
 * AppUpdate and AppRender. onResume and onPause queue AppResume and AppPause onto the GL thread,
 * while UI work is posted through runOnUiThread. Much of the state is static and shared with the
 * Blammo activity class: the device ID kept in id.txt, the popup flag, the native keyboard manager
 * pointer and the override-LTV flag stored in the "blammo" preferences.
 */
package com.nordanix.blammo;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.nordanix.plugins.aads.tapjoy.TapjoyKimUtil;
import com.nordanix.plugins.ajavatools.AlertCallback;
import com.nordanix.plugins.anotificationmanager.ANotificationManager;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;
import com.nordanix.stardomkim.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Renderer that bridges the native application and the Android activity.
 */
public class BlammoRenderer implements GLSurfaceView.Renderer {

    private static final XLogger log = XLoggerFactory.getXLogger(BlammoRenderer.class);
    /**
     * Request code that playVideo passes to startActivityForResult, so the activity can match the
     * VideoActivity result when it returns.
     */
    public static final int PLAY_VIDEO = 9876;
    /**
     * Fixed capacity of pendingTouchEvents. The constructor fills every slot, so onDrawFrame can
     * read entries without null checks.
     */
    public static final int kMaxPendingTouchEvents = 64;
    public static String mFcmToken = null; // Push Notification Token
    /**
     * Set through SetGVSEnable from native code. Any value above zero enables it; zero or a
     * negative value disables it.
     */
    public static boolean m_gvs_enabled_android = true;

    /**
     * Holds the last value passed to setNewDeviceID, after trimming and any fallback. The
     * constructor throws if it is still null or empty once setupDeviceID has run.
     */
    public static String mDeviceId = null;
    /**
     * When true, SetLTV ignores new amounts. The constructor loads it from the "oltv" key in the
     * "blammo" preferences, and OverrideLTV flips it and saves it.
     */
    public static boolean mOverrideLTV = false;
    /**
     * Points at the most recently constructed renderer, because the constructor assigns this to
     * it.
     */
    public static BlammoRenderer mRenderer = null;
    /**
     * True when Build.MODEL appears in the R.array.sony_device_list resource. Set once in the
     * constructor.
     */
    private static boolean mSonyXperiaDevice = false;
    /**
     * Gate shared by ShowOSPopup and ShowOSPopup2. While it is true, any further popup request is
     * dropped instead of queued. The alert callback clears it when a button is pressed.
     */
    public static boolean isShowingPopup = false;
    /**
     * Starts as true. onResume sets it to false only after native create has happened; onPause
     * sets it back to true.
     */
    public static boolean viewPaused = true;
    public static boolean proceed = false;

    /**
     * Set by onSurfaceLost. The AppResume task queued by onResume reads it and clears it, so
     * native code hears about a context loss only once.
     */
    private boolean mHasTextureLost = false;

    private String TAG = "BlammoRenderer";

    public float initialX;
    public float initialY;

    /**
     * AAds user ID, plain and encoded
     */
    public String mAAdsUserID, mAAdsUserIDEncoded;

    /**
     * Static so the instance method OS_GetAssetManager can serve it. It stays null until a
     * renderer has been constructed.
     */
    private static AssetManager assetManager;

    /**
     * Context (Activity)
     */
    public Context mContext;

    /**
     * GLSurfaceView
     */
    public GLSurfaceView mView;

    /**
     * NotificationManager for device notifications
     */
    private NotificationManager mNotificationMgr;

    /**
     * Whether this is the application's first run
     */
    public boolean mFirstRun = true;

    /**
     * Whether ads have been prepared
     */
    private boolean mAdsPrepared = false;

    /**
     * Forwards an Android key code to native code. onKeyUp uses it for the back key and onKeyDown
     * for every other key except volume.
     */
    public static native void AndroidEvent(int key);

    /**
     * Starts the native application. onSurfaceChanged calls it once, guarded by
     * Blammo.mHasCalledCreate, with the landscape surface size, the stored paths and the device
     * ID.
     */
    private native void AppCreate(int width, int height, String appName, String version, String deviceID,
                                  String dataDir, String cacheDir, String extCacheDir, String extFilesDir,
                                  boolean firstLaunch, String locale, String androidID, int sdkVersion);

    private native void AppPause();

    /**
     * The flag tells native code whether the GL context, and so its textures, were lost while
     * paused.
     */
    private native void AppResume(boolean contextLost);

    private native void AppDestroy();

    private native void AppUpdate();

    private native void AppRender();

    /**
     * onDrawFrame passes the event's index field as the pressure argument.
     */
    private native void AppTouchDown(float x, float y, int id, int pressure);

    private native void AppTouchUp(float x, float y, int id, int pressure,
                                   int flags);

    private native void AppTouchMove(int numPoints, float[] x, float[] y, int[] id);

    private native void playbackComplete(int status);

    private native void receivedNotification(int offset, int type);

    public static native void DeepLink(int value);

    private static native void onFacebookPostResult(boolean errorOccured);

    public static native void onVideoCompleted(boolean value);

    public static void onPostActivityResult(int requestCode,int resultCode, Intent data) {
        // FACEBOOK_SHARE_RESULT is the request code sendFacebookImage passes to shareViaApp. These
        // results are only logged.
        if (requestCode == Blammo.FACEBOOK_SHARE_RESULT) {
            log.debug("FACEBOOK POST RESULT {} - data {}", resultCode, data);

        } else if (requestCode == Blammo.INSTAGRAM_SHARE_RESULT) {
            log.debug("INSTAGRAM POST RESULT {} - data {}", resultCode, data);
        }
    }


    /**
     * Type of a BlammoTouchEvent.
     *
     *
     */
    public enum BlammoTouchEventType {
        /**
         * The touch was down
         */
        kBlammoTouchEvent_Down,

        /**
         * The touch was up
         */
        kBlammoTouchEvent_Up,

        /**
         * The touch moved
         */
        kBlammoTouchEvent_Move,

        /**
         * For iterating over the valid entries in this enum
         */
        kBlammoTouchEvent_Count
    }

    /**
     * The class used to record touch events in the native methods.
     *
     *
     */
    public class BlammoTouchEvent {
        /**
         * The touch event type
         */
        public BlammoTouchEventType type;

        /**
         * Tap count
         */
        public int tapCount;

        /**
         * Number of points
         */
        public int numPoints;

        /**
         * X position
         */
        public float[] x;

        /**
         * Y position
         */
        public float[] y;

        /**
         * Movement ID
         */
        public int[] id;

        /**
         * Index
         */
        public int index;
    }

    /**
     * The touch events which are currently pending; they are dispatched on the next frame.
     */
    public BlammoTouchEvent[] pendingTouchEvents = new BlammoTouchEvent[kMaxPendingTouchEvents];

    /**
     * Number of pending touch events
     */
    public int numPendingTouchEvents = 0;

    /** Other Fields **/
    /**
     * Application's name
     */
    public String mAppName;

    /**
     * Package name
     */
    public String mPackageName;

    /**
     * Application's APK version
     */
    public String mAppVersion;

    /**
     * Data directory
     */
    public String mDataDir;

    /**
     * Cache directory
     */
    public String mCacheDir;

    /**
     * Application's external cache dir
     */
    public String mExternalCacheDir;

    /**
     * Application's external files dir
     */
    public String mExternalFilesDir;

    /**
     * Device Locale
     */
    public String mLocale;

    /**
     * Icon id
     */
    public int mIcon;

    /**
     * Whether this device is a WVGA device (smaller side less than 580 pixels)
     */
    private boolean isWVGA = false;

    /** Keyboard **/
    private KeyboardDialog mKeyboardDialog = null;
    /**
     * Reset to "" on request and on dismiss. A null request is stored as "" here, although
     * showKeyboard still receives the raw argument.
     */
    private String mKeyboardText = null;
    private int mKeyboardMaxLen = 0;
    private boolean keyboardIsShowing = false;
    private boolean keyboardStatusToggle = false;
    public final String SS_ROOT_DIR = "Kardashian";
    public final String SS_FILE_PREFIX = "KKH_Screenshot_";
    public static final int MY_KEYBOARD_ID = -55;
    /**
     * Native pointer to the keyboard input manager, stored as a long. Zero means no manager is
     * registered, and every forwarding path checks for zero first. It is static because the static
     * KeyboardInputChanged reads it.
     */
    private static long mKeyboardMgrAddress = 0;

    // Send keyboard input to the native keyboard manager
    public static void KeyboardInputChanged(final String currStr) {
        // Drops the update when no manager is registered or the text is null, so native code never
        // receives a null string.
        if (mKeyboardMgrAddress != 0 && currStr!=null)
            KeyboardInputMgrChanged(currStr, mKeyboardMgrAddress);
    }

    // Native keyboard input callbacks
    private static native void KeyboardInputMgrChanged(final String text, long mgrPtr);
    /**
     * Instance-level native call. dismissKeyboardDialog calls it right after
     * KeyboardInputMgrChanged, so the manager receives the final text before the dismissal.
     */
    private native void KeyboardInputMgrDismiss(final String text, long mgrPtr, boolean fromBack);

    /**
     * Delegates to the shared Blammo.blammoKeyboard. This renderer only keeps the bookkeeping
     * fields.
     */
    private void showKeyboard(final boolean show, final String contents) {
        Blammo.blammoKeyboard.showKeyboard(show, contents);
    }

    public void setContents(final String contents) {
        Blammo.blammoKeyboard.setDefaultText(contents);
    }

    /**
     * Filters are applied before the keyboard is shown, so the first keystrokes already obey the
     * type and maxLen limits. Setting keyboardStatusToggle here makes the next dismissKeyboard
     * call leave keyboardIsShowing true.
     */
    public void requestKeyboardInput(final String contents, int type, int maxLen, long mgr) {
        mKeyboardText = (contents == null) ? "" : contents;
        mKeyboardMaxLen = maxLen;
        mKeyboardMgrAddress = mgr;

        Blammo.blammoKeyboard.SetFilters(type, maxLen);
        showKeyboard(true, contents);
        keyboardIsShowing = true;
        keyboardStatusToggle = true;
    }

    /**
     * Runs entirely on the UI thread. It hides the keyboard, returns focus to the GL view and, on
     * KitKat or later, reapplies immersive full-screen flags so the navigation and status bars
     * hide again.
     */
    public void dismissKeyboard() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: after requestKeyboardInput the toggle is true, so the first dismiss
                // keeps keyboardIsShowing true and clears the toggle. A second dismiss then sets
                // keyboardIsShowing to false.
                if (keyboardStatusToggle) {
                    keyboardIsShowing = true;
                    keyboardStatusToggle = false;
                } else {
                    keyboardIsShowing = false;
                }

                mKeyboardText = "";
                showKeyboard(false,null);
                mView.requestFocus();
                // These flags exist from API 19, hence the version check. Without them the system
                // bars that the keyboard brought back would stay visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    Blammo.instance.findViewById(android.R.id.content).setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
                            View.SYSTEM_UI_FLAG_FULLSCREEN | 
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    /**
     * Unlike dismissKeyboard, this informs native code first, then tears down the dialog on the UI
     * thread, while hiding the keyboard and resetting the UI flags on the calling thread.
     */
    public void dismissKeyboardDialog(final String contents, boolean fromBack) {
        // Sends the final text and then the dismissal. fromBack tells the manager whether the back
        // key closed the dialog.
        if (mKeyboardMgrAddress != 0) {
            KeyboardInputMgrChanged(contents, mKeyboardMgrAddress);
            KeyboardInputMgrDismiss(contents, mKeyboardMgrAddress, fromBack);
        }
        
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reference is cleared after dismissing, so a second call finds null and does
                // nothing.
                if (mKeyboardDialog != null) {
                    mKeyboardDialog.dismiss(false);
                    mKeyboardDialog = null;
                }
            }
        });

        showKeyboard(false,null);
        mView.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            Blammo.instance.findViewById(android.R.id.content).setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
        View.SYSTEM_UI_FLAG_FULLSCREEN | 
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The threshold is inclusive: a 6.0 inch diagonal counts as a tablet, 5.9 does not.
     */
    public boolean isTablet() {
        return (Blammo.mDeviceInfo.getScreenDiagonalInches() >= 6.0) ? true : false;
    }

    public String getCurrentAPID() {
        return (Blammo.USER_APID == null) ? "N/A" : Blammo.USER_APID;
    }

    public String getCurrentVersionName() {
        return Blammo.mGameInfo.getVersionName();
    }

    public String getCurrentVersionCode() {
        return Integer.toString(Blammo.mGameInfo.getVersionCode());
    }

    public String getCurrentBuildTag() {
        return Blammo.BUILD_TAG;
    }

    public void printCurrentBuildTag() {
        System.err.println("Current Build Tag: " + Blammo.BUILD_TAG);
    }

    public void printCurrentAPID() {
        System.err.println("Current APID: " + Blammo.USER_APID);
    }

    public void printCurrentVersionCode() {
        System.err.println("Current VersionCode: " + Blammo.mGameInfo.getVersionCode());
    }

    public int getCurrentMarketType() {
        return Blammo.m_marketType;
    }

    /**
     * OBB_ENABLED is parsed with Boolean.parseBoolean, so only "true" in any letter case selects
     * Blammo.BLPK_FILE_NAME. A missing or other value yields "data.blpk".
     */
    public String getCurrentDownloadFilename(){
        String mode = Blammo.mUtil.getProperty("OBB_ENABLED");
        boolean obb = false;
        if(mode!=null)
            obb = Boolean.parseBoolean(mode);
        return obb ? Blammo.BLPK_FILE_NAME : "data.blpk"; 
    }

    public String getPackageName() {
        return Blammo.mGameInfo.getPackageName();
    }

    public String getExternalFilesPath(){
        return Blammo.mGameInfo.getExternalFilesPath();
    }

    public Activity getCurrentActivity() {
        return Blammo.instance;
    }

    public void StartSpinner() {
        Blammo.mUI.startIndeterminateProgress(85);
    }
    
    public void StopSpinner() {
        Blammo.mUI.stopIndeterminateProgress(); 
    }

    /**
     * Does nothing when the NOOK_EAN property is absent. Otherwise it sends a custom action
     * carrying that value as the "product_details_ean" extra.
     */
    public void launchRatingIntent() {
        String ean = getNookEAN();
        if (ean == null)
            return;
        Intent intent = new Intent();
        intent.setAction("com.bn.sdk.shop.details");
        intent.putExtra("product_details_ean", ean);
        Blammo.instance.startActivity(intent);
    }

    public String getNookEAN() {
        return Blammo.mUtil.getProperty("NOOK_EAN");
    }

    public String getDeviceID() { 
        return mDeviceId; 
    }

    public static void setNewDeviceID(String id) {
        log.entry(id);
        // Whitespace is trimmed first, so an ID of only spaces also counts as empty and is
        // replaced by the Tapjoy device ID.
        if (id != null)
            id = id.trim();

        /* attempt to use the tapjoy deviceID if the current deviceID is broken */
        if (id == null || id.isEmpty()) {
            log.warn("attempted to set a null deviceID. Defaulting to Tapjoy");
            id = TapjoyKimUtil.getTapjoyDeviceID();
        }

        // The old id.txt is deleted and rewritten with the new ID's bytes. An IOException is only
        // logged, and mDeviceId is still updated below, so memory and disk can differ after a
        // failed write.
        try {
            File idFile = new File((Blammo.mGameInfo.getFilesPath() + File.separatorChar + "id.txt"));
            if (idFile.exists())
                idFile.delete();
            BufferedOutputStream buff = new BufferedOutputStream(new FileOutputStream(idFile));
            try {
                buff.write(id.getBytes());
                buff.flush();
            } finally {
                buff.close();
            }
        } catch (IOException e) {
            log.warn("Exception in tracking the device id....", e);
        } 

        // Assigned only after the file attempt, so the static field always reflects the cleaned or
        // fallback value.
        mDeviceId = id;
        log.debug("mDeviceId: {}", id);
    }

    /**
     * Only the first line of id.txt is read. If the file is missing, a new Tapjoy ID is created.
     * Values that are empty, "0", "unknown" or the fifteen-zero string are replaced by a new
     * Tapjoy ID; anything else is saved again unchanged.
     */
    public static void setupDeviceID() {
        File idFile = new File((Blammo.mGameInfo.getFilesPath() + File.separatorChar + "id.txt"));
        if (!idFile.exists()) {
            log.debug("idFile does not exist, creating...");
            setNewDeviceID(TapjoyKimUtil.getNewTapjoyDeviceID());
        } else {
            log.debug("idFile exisits. Fetching contents");
            String deviceID = "";
            try {
                BufferedReader tmp = new BufferedReader(new FileReader(idFile));
                try {
                    // An empty file makes readLine return null. The length check below then
                    // throws, and the catch falls back to the Tapjoy device ID.
                    deviceID = tmp.readLine();
                    log.debug("deviceID: {}", deviceID);
                } finally {
                    tmp.close();
                }

                // regardless, we need to save the deviceID again: It may have been broken
                if (deviceID.length() == 0 || deviceID.equals("000000000000000") || deviceID.equals("0")
                        || deviceID.equals("unknown")) 
                    setNewDeviceID(TapjoyKimUtil.getNewTapjoyDeviceID());
                else
                    setNewDeviceID(deviceID);
            } catch (Exception e) {
                // Any failure while reading or checking the file ends here, so a device ID is
                // still set.
                log.error("Exception reading deviceID. Defaulting to Tapjoy ID");
                setNewDeviceID(TapjoyKimUtil.getTapjoyDeviceID());
            }
        }
    }

    /**
     * Work runs on a new background thread, so the caller does not wait for the cloud save.
     */
    public void SaveComplete(final int level, final int stars, final int cash, final int energy, final boolean gvs) {
        log.entry(level, stars, cash, energy);
        new Thread(new Runnable() {
            public void run() {
                // Example: device ID "abc", level 3, stars 2, cash 100 and energy 5 give
                // "abc;Level 3 Stars 2 Cash 100 Energy 5".
                String message = getDeviceID() + ";" + "Level " + level + " " + "Stars " + stars + " " + "Cash " + cash + " "
                        + "Energy " + energy;
                ASocialBlammoEnvironment.saveToCloud(message, gvs);
            }
        }).start();
    }

    /**
     * @param width image width
     * @param height image height
     * @param buffer buffer to save
     * @param filePath path reported in the log
     */
    public void saveScreenshot(int width, int height, Buffer buffer, String filePath) {
        // The buffer must hold width times height times 4 bytes, one ARGB_8888 pixel each. For
        // 1280 by 720 that is 3,686,400 bytes, and copyPixelsFromBuffer throws if the buffer is
        // smaller.
        log.entry(buffer, filePath);
        
        Bitmap screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.valueOf("ARGB_8888"));
        screenshot.copyPixelsFromBuffer(buffer);
        long time = System.currentTimeMillis();
        // Whole seconds since the epoch, for comparison with the promo bounds, which are also in
        // seconds.
        long seconds = time / 1000;

        // Promo window: 2014-12-29 23:00 to 2015-01-06 00:00 UTC
        long promoStart = 1419894000;
        long promoEnd = 1420502400;
        // Both ends are inclusive, so the exact promoStart and promoEnd seconds count as promo
        // time.
        boolean isPromoTime = seconds >= promoStart && seconds <= promoEnd;

        if (isPromoTime)
            log.debug("Its PROMO time!!!");
        else
            log.debug("It's not time for the promo - {}", seconds);

        FileOutputStream fos = null;
        // Only the exact string "true" turns this on. Any other value, or the "false" default,
        // leaves it off.
        boolean forceWatermark = Blammo.mUtil.getProperty("FORCE_WATERMARK", "false").equals("true");

        // The watermark is drawn when FORCE_WATERMARK is "true". Otherwise it is drawn only inside
        // the promo window, on the Google market, and unless DISABLE_WATERMARK is "true".
        if (forceWatermark
                || (isPromoTime && Blammo.m_marketType == Blammo.MARKET_TYPE_GOOGLE && !Blammo.mUtil.getProperty("DISABLE_WATERMARK", "false").equals(
                "true"))) {
            Bitmap icon = BitmapFactory.decodeResource(Blammo.instance.getResources(), R.drawable.android);

            float logoScalePercent = 0.15f;

            // Each overlay dimension is 15 percent of the screenshot, truncated to an int. A 1280
            // by 720 shot gives 192 and 108.
            int newOverlayWidthDimen = (int) (screenshot.getWidth() * logoScalePercent);
            int newOverlayHeightDimen = (int) (screenshot.getHeight() * logoScalePercent);

            // The logo is scaled with the width value on both axes, so it comes out square. At
            // 1280 wide it is 192 by 192 pixels.
            Bitmap logoResized = Bitmap.createScaledBitmap(icon, newOverlayWidthDimen, newOverlayWidthDimen, true);

            Matrix logoMatrix = new Matrix();
            logoMatrix.postScale(newOverlayWidthDimen, newOverlayHeightDimen);

            Canvas canvas = new Canvas(screenshot);

            final float logoMargin = 0;
            final float leftOverlayMargin = logoMargin;
            final float bottomOverlayMargin = logoMargin;

            // Draw the logo in the bottom right corner
            canvas.drawBitmap(logoResized,
                    canvas.getWidth() - leftOverlayMargin - logoResized.getWidth(),
                    canvas.getHeight() - bottomOverlayMargin - logoResized.getHeight(), null);
        }

        // Before saving, the screenshot carries the watermark if one was drawn; the folder choice
        // below depends only on the API level.
        File outputFolder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outputFolder = null;
            // Prefer a media dir under /Android/media/, else take the first available one
            final File[] externalMediaDirs = Blammo.instance.getExternalMediaDirs();
            // Null entries stand for unavailable storage and are skipped. The first usable
            // directory is kept unless a later one contains "/Android/media/", in which case the
            // last such match wins.
            for (File path : externalMediaDirs) {
                if (path == null) {
                    continue;
                }

                final String pathString = path.getAbsolutePath();
                final int androidMediaPos = pathString.indexOf("/Android/media/");
                if (outputFolder == null || androidMediaPos >= 0) {
                    outputFolder = path;
                }
            }

            // With no media directory, native code is told the save failed with an empty path, and
            // nothing is written.
            if (outputFolder == null) {
                // No media dir available
                onScreenshotComplete(false, "");
                return;
            }

        } else {    // Before API 21 use a folder on external storage
            // mkdir creates only the last folder level. If it fails, the FileOutputStream below
            // throws, and that failure is reported through onScreenshotComplete.
            outputFolder = new File(Blammo.mDeviceInfo.getExternalStorageDirectory() + File.separator + SS_ROOT_DIR);
            if (!outputFolder.exists()) {
                outputFolder.mkdir();
            }
        }

        // The current time in milliseconds makes the name unique per save. The file is JPEG,
        // compressed at quality 90 below.
        String fileName = outputFolder + File.separator + SS_FILE_PREFIX + System.currentTimeMillis() + ".jpg";

        File file = new File(fileName);
        if (file.exists()) {
            log.debug("overwriting exising file");
        }

        // Becomes true only after compress returns without throwing. The later branches use it to
        // choose between success and failure reporting.
        boolean success = false;
        try {
            fos = new FileOutputStream(file);
            screenshot.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            success = true;
        } catch (Exception e) {
            log.error("Error compressing screenshot", e);
            onScreenshotComplete(success, file.getPath());
            // The permission request runs only when the exception text contains "Permission
            // denied". Other errors are just reported as a failed save.
            if(e.toString().contains("Permission denied")) {
                askPermission();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    log.error("Error saving screenshot to filesystem", e);
                    onScreenshotComplete(success, file.getPath());
                    if(e.toString().contains("Permission denied")) {
                        askPermission();
                    }
                    // Returns after a close failure, so the success path below, with its
                    // media-scan broadcast, is skipped.
                    return;
                }
            }
        }

        if (success) {
            log.debug("Image saved to {}", filePath);

            // On KitKat or later a single-file media scan is requested. Earlier versions broadcast
            // ACTION_MEDIA_MOUNTED on the output folder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // the code below is needed to refresh the Gallery and make the screenshot appear when Gallery is opened
                Intent pictureIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                pictureIntent.setData(Uri.fromFile(file));
                Blammo.instance.sendBroadcast(pictureIntent);
            } else {
                Blammo.instance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(outputFolder)));
            }
            onScreenshotComplete(true, file.getPath());
        }
    }

    private native void onScreenshotComplete(boolean success, String path);


    /**
     * Creates a new permissions helper with PermissionCallbacksBlammo, then checks and requests
     * WRITE_EXTERNAL_STORAGE on an AsyncTask background thread, so the wait below does not block
     * the UI thread.
     */
    private void askPermission() {
        Blammo.mPermissions = Blammo.mAJTFactory.createPermissions(new PermissionCallbacksBlammo());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Nothing is requested if the permission is already granted, and the task finishes
                // immediately.
                if (!Blammo.mPermissions.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String[] perms = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };

                    Blammo.mPermissions.requestPermissions(perms, "Permissions", "The following permission is needed to allow selfies to save to the device.", "Users who deny this permission will not be able to post selfies to Facebook. \nUsers are recommended to grant this permission.");

                    // wait for the user to complete this request before moving onto the next
                    boolean cont = false;
                    // Polls the callback class until it reports the request finished. Exceptions
                    // from the check are swallowed, and the loop keeps spinning until it returns
                    // true.
                    while (!cont) {
                        try {
                            cont = PermissionCallbacksBlammo.hasPermissionRequestCompleted();
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    public void playVideo(String pVideoURL) {
        Intent intent = new Intent(Blammo.instance, VideoActivity.class);
        intent.putExtra("videoURL", "file://" + pVideoURL);
        intent.putExtra("returnToBlammo", true);
        Blammo.instance.startActivityForResult(intent, PLAY_VIDEO);
    }

    public boolean isPGSGCConnected() {
        if (Blammo.sPlatformEnvironment == null)
            return false;

        return Blammo.sPlatformEnvironment.isConnectedPGSGC();
    }

    public boolean isGPlusConnected() {
        if (Blammo.sPlatformEnvironment == null)
            return false;

        return Blammo.sPlatformEnvironment.isConnectedGPlus();
    }

    public void pauseApp() { }

    public void tapjoyShowBannerAd(boolean visible) {
        Log.d(TAG, "No banner ads should be shown..... tapjoyShowBannerAd : " + visible); 
    }

    public void tapjoySetUserId(String userId) {
    }

    /**
     * Only sets Blammo.interruptsOccurred to the featured-ads interval; no ad is shown from here.
     */
    public void tapjoyTriggerFeaturedInstall() {
        Blammo.interruptsOccurred = Blammo.TJ_FEATURED_ADS_INTERVAL;
    }

    public void showFeaturedInstallAd() {
        Log.d(TAG, "No featured ads should be used in Stardom going forward");
    }

    public void tapjoyTriggerTutorialComplete() {
    }

    /**
     * Store the AAds user ID, plain and base64-encoded
     */
    public void setAAdsUserID(String userID, String guID64encode) {
        mAAdsUserID = userID;
        mAAdsUserIDEncoded = guID64encode;
    }

    public void clearAllNotifications() {
        ANotificationManager.clearScheduledNotifications();
    }
     
    // The time is given in seconds since the epoch and converted to millis
    public void scheduleNotification(long offset, final String alertBody, final String buttonTitle,
                                     final String sound, final int level, final int startEnergy, final String notificationId) {
        // Only the body and notificationId are forwarded; buttonTitle, sound, level and
        // startEnergy are ignored. The offset is multiplied by 1000, so 90 becomes 90000
        // milliseconds.
        ANotificationManager.scheduleNotificationMillisFromEpoch(offset * 1000, alertBody, null, notificationId);
    }

    /**
     * An analytics event is logged only when the requested state differs from the current one and
     * analytics exists. The new state is applied either way.
     */
    public void toggleNotifications(boolean activateNotifications) {
        boolean enabled = ANotificationManager.isEnabled();
        if (activateNotifications != enabled && Blammo.analytics != null) {
            Blammo.analytics.logEvent("NOTIFICATIONS_TOGGLED", "Android", "Notifications", "toggled", null, null,
                    Blammo.toMap(new String[]{"value", String.valueOf(activateNotifications)}));
        }

        ANotificationManager.setEnabled(activateNotifications);
    }

    /**
     * Returns 1 or 0 rather than a boolean.
     */
    public int notificationsAreEnabled() {
        boolean value = ANotificationManager.isEnabled();
        if (value)
            return 1;
        else
            return 0;
    }
    // gluAnalytics Direct Methods
    public void setGluAnalyticsIdentifier(String userIdentifier) {
        if (Blammo.analytics == null)
            return;
        Blammo.analytics.setUserIdentifier(userIdentifier);
    }

    // Converts a JSON string to a Java Map
    public static Map<String, Object> jsonToMap(String json){
        // A null or empty input skips parsing and returns the empty map. Callers always receive a
        // map, never null.
        Map<String, Object> map = new HashMap<>();
        try{
            if(!TextUtils.isEmpty(json)){
                JSONObject jObject = new JSONObject(json);
                Iterator<?> keys = jObject.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Values are stored exactly as JSONObject.get returns them, so nested objects
                    // stay JSONObject or JSONArray instead of becoming maps.
                    Object value = jObject.get(key);
                    map.put(key,value);
                }
            }
        }catch(Exception e){
            // sometimes the conversion will fail. If it does, just return an empty map, which is functionally the same as null.
        }
        return map;
    }


    public void cb_logCustomEvent(final String logEvent) {
     log.debug("Chartboost custom event are not implemented");
    }
    
    public void sendFacebookImage(String caption, final String fileName, long pCB, long pUserData) {
        log.entry(caption, fileName, pCB, pUserData);
        Blammo.shareViaApp("com.facebook.katana", caption, fileName, Blammo.FACEBOOK_SHARE_RESULT);
    }

    public boolean isInstagramAppInstalled() {
        log.entry();
        return isPackageInstalled("com.instagram.android");
    }

    public void sendInstagramImage(String caption, final String fileName) {
        log.entry(caption, fileName);
        Blammo.shareViaApp("com.instagram.android", caption, fileName, 556);
    }

    /**
     * The check runs on the lowercased identifier and uses substring matching. An identifier
     * containing either marker anywhere, in any case, counts as a subscription.
     */
    public boolean isSubscription(String platformIdentifier) {
        String platform = platformIdentifier.toLowerCase();
        if (platform.contains("com.nordanix.stardomkim.vip_club") || platform.contains("_subscription_1mo"))
            return true;
        else
            return false;
    }

    public void iapTick() {
        Blammo.iapTick();
    }

    /**
     * Serves the static manager set by the constructor. Before any renderer is built it logs an
     * error and returns null.
     */
    public AssetManager OS_GetAssetManager() {

        if (assetManager == null) {
            Log.e("BLAMMO", "assetManger is null!!!! Bad times!!!!");
        }

        return assetManager;
    }

    /**
     * The Date is built from the cast whole-second value times 1000. An input of 90.7 becomes 90
     * seconds, which is 90000 milliseconds. Any formatting exception yields "".
     */
    public String formatCurrentTime(double seconds, boolean full, boolean simpleOnly){
        try{
          //If time is 0 return current time
            if(seconds <= 0){
                // Zero or negative input ignores both flags and formats the current time of day in
                // the default time zone.
                Date date = new Date();
                SimpleDateFormat sdf2 = new SimpleDateFormat ("hh:mm a");
                    return sdf2.format(date);
            }
            else if(full){
                //Format date if provided
                Date date = new Date((long)seconds*1000);
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
                return dateFormat.format(date) + " at " + timeFormat.format(date);
            }else if(simpleOnly) {
                // full is checked first, so when both flags are true the "at" form wins and
                // simpleOnly only applies when full is false.
                Date date = new Date((long)seconds*1000);
                SimpleDateFormat simpleDate = new SimpleDateFormat("MMM d y");
                return simpleDate.format(date);
            }
            else{
                //Format time given
                Date date = new Date((long)seconds*1000);
                SimpleDateFormat sdf2 = new SimpleDateFormat ("hh:mm a - MM/dd/yy");
                return sdf2.format(date);

            }
        }catch(Exception e){
            return "";
        }
    }

    public void quitGame() {
        Log.d(TAG, "quitGame()"); 
        ((Activity) mContext).finish();
    }

    public void openUrl(String url) {
        url = url.trim();

        if (url.equals("more_games")) {
            url = Blammo.getMoreGamesURL();
        }

        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("market://")
                && !url.startsWith("amzn://")) {
            url = "http://" + url;
        }

        // On the Amazon market, one specific link is remapped before launch.
        boolean shouldDirectURL = (Blammo.m_marketType == Blammo.MARKET_TYPE_AMAZON);

        // Runs after the prefixing step, so a store link given without a scheme also matches its
        // http form.
        if (url.equals("market://details?id=com.nordanix.stardomkim")
                || url.equals("http://play.google.com/store/apps/details?id=com.nordanix.stardomkim")) {
            url = Blammo.getGameURL();
        }

        // The remap applies only when m_marketType equals MARKET_TYPE_AMAZON, and only to the
        // exact string compared below.
        if (shouldDirectURL) {
            if (url.equals("http://gcs.example/gcs/android/index.jsp?src=stardomkim")) { // this catches the more games link and directs the request to another page instead
                url = "http://gcs.example/gcs/fe?wsid=2&cid=157873&src=stardomkim_app";
            }
        }

        // startActivity throws ActivityNotFoundException when no app handles the URI; nothing here
        // catches it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(intent);
    }

    public String genUUID() {
        UUID id = UUID.randomUUID();
        return id.toString();
    }

    public void copyStringToClipboard(final String text) {
        final Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * turned into false. Other exceptions propagate.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isFacebookAppInstalled() {
        return isPackageInstalled("com.facebook.katana");
    }

    public void facebookRequest(final String query,final String caption,final String ids,final String filter,
        final long success,final long failure) {
        ASocialBlammoEnvironment.facebookRequest(query, caption, ids, filter, success, failure);
    }

    public void launchFacebookPage(String pageId, String fallbackURL) {
        Blammo.LogDebug("ASocial", "FacebookImpl.launchAppPage(" + pageId + ", " + fallbackURL + ")");
        Intent intent = getOpenFacebookIntent(Blammo.instance, pageId, fallbackURL);
        Blammo.instance.startActivity(intent);
    }

    /**
     * Uses the app's page URI only when the package is installed and enabled. A disabled install
     * or any exception falls back to fallbackURL.
     */
    private Intent getOpenFacebookIntent(Context context, String pageId, String fallbackURL) {
        try {
            // GET flag 0 is enough, because only applicationInfo.enabled is read.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            if (packageInfo == null || packageInfo.applicationInfo == null || !packageInfo.applicationInfo.enabled) {
                // installed packages don't necessarily mean enabled
                Blammo.LogDebug("ASocial", "Facebook app not found, falling back to URL (not enabled): " + fallbackURL);
                // A null or malformed fallbackURL is not checked here. The result goes straight to
                // startActivity in launchFacebookPage.
                return new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackURL));
            } else {
                return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
            }
        } catch (Exception e) {
            Blammo.LogDebug("ASocial", "Facebook app not found, falling back to URL (catch): " + fallbackURL);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackURL));
        }
    }

    @Deprecated
    public void facebookQuery(String query, long callback) {
        ASocialBlammoEnvironment.facebookQuery(query, callback);
    }

    public void facebookPost(final String name, final String caption, final String description,
                             final String imageUrl, final String linkUrl, boolean fallBack, long pFbMgr, long pCallback, long pUserData) {
        ASocialBlammoEnvironment.facebookPost(name, caption, description, imageUrl, linkUrl, fallBack, pFbMgr, pCallback, pUserData);
    }

    public void facebookCreate(final String secretToken) {
        log.entry("This shouldn't be called");
    }

    public void ph_openRequest() { }

    public void facebookLogin() {
        FacebookGlu.login();
    }

    public void facebookLogout() {
        FacebookGlu.logout();
    }

    // Below is twitter
    private Intent getOpenTwitterIntent(Context context, String url, String fallbackURL) {
        // Same pattern as the Facebook helper, but the caller's url is used unchanged when the app
        // is installed and enabled.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            if (packageInfo == null || packageInfo.applicationInfo == null || !packageInfo.applicationInfo.enabled) {
                // installed packages don't necessarily mean enabled
                Blammo.LogDebug("ASocial", "Twitter app not found, falling back to URL (not enabled): " + fallbackURL);
                return new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackURL));
            } else {
                return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } catch (Exception e) {
            Blammo.LogDebug("ASocial", "Twitter app not found, falling back to URL (catch): " + fallbackURL);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackURL));
        }
    }

    public void launchTwitterPage(String url, String fallbackUrl) {
        Intent intent = getOpenTwitterIntent(Blammo.instance, url, fallbackUrl);
        Blammo.instance.startActivity(intent);
    }

    // Begin Instagram
    private Intent getOpenInstagramIntent(Context context, String username, String fallbackURL) {
        // Same installed-and-enabled check as the other social helpers, applied to the Instagram
        // package.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.instagram.android", 0);
            if (packageInfo == null || packageInfo.applicationInfo == null || !packageInfo.applicationInfo.enabled) {
                // installed packages don't necessarily mean enabled
                Blammo.LogDebug("ASocial", "Instagram app not found, falling back to URL (not enabled): " + fallbackURL);
                return new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackURL));
            } else {
                // The profile URL is built by appending the username. It is an http URL, so it
                // relies on the installed app handling that link.
                return new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + username));
            }
        } catch (Exception e) {
            Blammo.LogDebug("ASocial", "Instagram app not found, falling back to URL (catch): " + fallbackURL);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackURL));
        }
    }

    public void launchInstagramPage(String username, String fallbackUrl) {
        Intent intent = getOpenInstagramIntent(Blammo.instance, username, fallbackUrl);
        Blammo.instance.startActivity(intent);
    }

    public void notificationPrompt() { }

    /**
     * Returning true consumes back before the input method sees it while the shared keyboard is
     * showing. The keyboard therefore stays open on back, and every other key passes through.
     */
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Log.d("KEYBOARD", "onKeyPreIme - keyCode: " + keyCode + " event: " + event.getAction());

        if (Blammo.blammoKeyboard != null && Blammo.blammoKeyboard.isShowing()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }

        return false;
    }

    /**
     * Back is reported to native code on key up, and every key is consumed by returning true.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AndroidEvent(keyCode);
        }

        return true;
    }

    /**
     * Volume keys return false so the system can change the volume. Back is consumed but not
     * forwarded here, because onKeyUp reports it. All other keys go to native code on key down.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Let Android handle volume up/down.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }

        // Intercept some key events
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            AndroidEvent(keyCode);
        }

        return true;
    }

    /**
     * A null internet helper counts as disconnected. Any nonzero reachability value counts as
     * connected.
     */
    public static boolean OS_IsNetworkConnected() {
        return Blammo.mInternet != null && Blammo.mInternet.getNetworkReachability() != 0;
    }

    public static native void alertButtonCallback(boolean positiveButton);

    /**
     * Single-button alert. A second call while a popup is showing is ignored, not queued.
     */
    public void ShowOSPopup(final String titleText, String message, String buttonText) {
        // Checked and set on the calling thread without locking, so the gate holds only when
        // callers use one thread.
        if (isShowingPopup) {
            return;
        }

        AlertCallback alertCbDismiss = new AlertCallback() {
            @Override
            public void onAlertButtonClicked(int button) {
                isShowingPopup = false;

                // relaunch after restored data
                if ("data_conflict_restored".equals(titleText)) {
                    Blammo.mUtil.relaunchGame(3500);
                }
            }
        };

        // Set before showAlert so a re-entrant call during display is rejected.
        isShowingPopup = true;
        Blammo.mUI.showAlert(alertCbDismiss, titleText, message, buttonText, "", "");
    }

    /**
     * Two-button variant. The static alertButtonCallback reports to native code which of the two
     * buttons was pressed.
     */
    public void ShowOSPopup2(final String titleText, String message, String buttonText, String buttonText2) {
        if (isShowingPopup) {
            return;
        }

        AlertCallback alertCb2 = new AlertCallback() {
            @Override
            public void onAlertButtonClicked(int button) {
                isShowingPopup = false;
                // Any other button clears the flag without calling native code.
                if (button == DialogInterface.BUTTON_POSITIVE)
                    alertButtonCallback(true);
                else if (button == DialogInterface.BUTTON_NEGATIVE) {
                    alertButtonCallback(false);
                }
            }
        };
        
        // Shares the same isShowingPopup gate with ShowOSPopup, so only one popup of either kind
        // is open at a time.
        isShowingPopup = true;
        Blammo.mUI.showAlert(alertCb2, titleText, message, buttonText, buttonText2, "");
    }

    public String GetDeviceCountry() {
        return Blammo.mDeviceInfo.getDeviceCountry();
    }

    /**
     * Joins four Build fields with underscores: BRAND "b", MANUFACTURER "m", MODEL "x" and DEVICE
     * "d" give "b_m_x_d".
     */
    public static String getDeviceModel() {
        return Build.BRAND + "_" + Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.DEVICE;
    }

    //get the geo location IP address from analytics
    public static String JavaGetGeoLocation(){
      // Returns "none" when analytics has not been created. Otherwise it reads the IP address
      // field of the analytics geo-location object.
      if (Blammo.analytics == null)
        return "none";
      return Blammo.analytics.getGeoLocation().ipAddress;
    }

    public static String getNotificationToken() {
        return mFcmToken;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public void SetTutorialCompleted(boolean complete) {
        Blammo.mPlayerInfo.setTutorialCompleted(complete);
    }

    public boolean IsTutorialCompleted() {
        return Blammo.mPlayerInfo.isTutorialCompleted();
    }

    public void SetCrashlyticsUserID(String userID) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(userID);
    }

    public boolean CrashlyticsDidCrashOnPreviousExecution() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        return crashlytics.didCrashOnPreviousExecution();
    }

    public void LogNativeCrashlyticsBreadCrumb(String breadcrumb) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(breadcrumb);
    }

    /**
     * Maps native codes 0 to 6 onto the inner exception types below and records one as a non-fatal
     * report. Any other code is only logged.
     */
    public void LogNativeCrashlyticsHandledException(int whichHandledException) {
        switch (whichHandledException) {
            case 0:
                LogTestHandledException();
                break;
            case 1:
                LogTest2HandledException();
                break;
            case 2:
                AttestationLogNonceException();
                break;
            case 3:
                LogPengPlayerIdMismatchException();
                break;
            case 4:
                LogUnknownDeviceTypeException();
                break;
            case 5:
                LogEmptyIAPStoreException();
                break;
            case 6:
                LogCentralServicesFailedException();
                break;
            default:
                Log.d(TAG, "!!!!! Unknown handled exception type");
                break;
        }
    }

    /**
     * Each case has its own empty exception class, so each report is recorded under its own class
     * name. They are inner classes, so creating one needs a renderer instance.
     */
    public class TestHandledException extends Exception {

    }

    public class Test2HandledException extends Exception {

    }

    public class AttestNoNonceException extends Exception {

    }

    public class PengPlayerIdMismatchException extends Exception {

    }

    public class UnknownDeviceTypeException extends Exception {

    }

    public class EmptyIAPStoreException extends Exception {

    }

    public class CentralServicesFailedException extends Exception {

    }

    /**
     * Each recorder creates a fresh exception and passes it to recordException without throwing
     * it, so the game keeps running.
     */
    private void LogTestHandledException() {
        TestHandledException handledException = new TestHandledException();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.recordException(handledException);
    }

    private void LogTest2HandledException() {
        Test2HandledException handledException = new Test2HandledException();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.recordException(handledException);
    }

    private void AttestationLogNonceException() {
        AttestNoNonceException handledException = new AttestNoNonceException();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.recordException(handledException);
    }

    private void LogPengPlayerIdMismatchException() {
        PengPlayerIdMismatchException handledException = new PengPlayerIdMismatchException();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.recordException(handledException);
    }

    private void LogUnknownDeviceTypeException() {
        UnknownDeviceTypeException handledException = new UnknownDeviceTypeException();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.recordException(handledException);
    }

    private void LogEmptyIAPStoreException() {
        EmptyIAPStoreException handledException = new EmptyIAPStoreException();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.recordException(handledException);
    }

    private void LogCentralServicesFailedException() {
        CentralServicesFailedException handledException = new CentralServicesFailedException();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.recordException(handledException);
    }

    /**
     * Ignored while the override flag is on, so the stored lifetime value stays as it was.
     */
    public void SetLTV(int amount) {
        if (mOverrideLTV)
            return;
        Blammo.mPlayerInfo.setLifetimeValue(amount);
    }

    /**
     * Scans every interface and returns the first non-loopback address without a colon, which is
     * an IPv4 address. With none found, or on any exception, it returns "".
     */
    public String getDeviceIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddr = inetAddress.getHostAddress();
                        // IPv6 host addresses always contain ':', so a missing colon marks IPv4.
                        boolean isIPv4 = ipAddr.indexOf(':') < 0;

                        if (isIPv4)
                            return ipAddr;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Each call inverts the flag and saves it with commit, so two calls restore the original
     * value. The constructor reads the same key at startup.
     */
    public void OverrideLTV() {
        SharedPreferences settings = mContext.getSharedPreferences("blammo", 0);
        // A missing key reads as false, so the first call turns the override on.
        mOverrideLTV = !settings.getBoolean("oltv", false);
        log.debug("OverrideLTV {}", mOverrideLTV);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("oltv", mOverrideLTV);
        edit.commit();
    }

    public int GetOverrideLTV() {
        return mOverrideLTV ? 1 : 0;
    }

    public int GetLTV() {
        return Blammo.mPlayerInfo.getLifetimeValue();
    }

    public String GetGluAnalyticsDeviceID(){
      if (Blammo.analytics == null)
        return "none";
      return Blammo.analytics.getAnalyticsDeviceIdentifier();
    }

    public String GetGluAdvertisingDeviceID(){
        return Blammo.mDeviceInfo.getAdvertisingId();
	}

    public boolean IsSonyXperia() {
        return mSonyXperiaDevice;
    }
    
    public void SignIn() {
    }
      
    /**
     * iRam 1 returns the free bytes on the data partition, 2 returns its total bytes, and any
     * other value returns 0.
     */
    public long GetFreeSpace(int iRam) {
        StatFs s = new StatFs(Environment.getDataDirectory().getPath());
        switch (iRam)
        {
        case 1:
            // Both factors are cast to long before multiplying, so 4096 bytes times 1,000,000
            // blocks gives 4,096,000,000 instead of overflowing an int.
            return (((long) s.getBlockSize() * (long) s.getAvailableBlocks()));
        case 2:
            return (((long) s.getBlockSize() * (long) s.getBlockCount()));
        }
        return 0;
    }

  public boolean getReadPhoneStatePermission(){
    return false;
  }
  
  public String GetCloudStatus() {
    return PlayGameServicesGlu.GetCloudStatus();
  }
    
  public String GetIdentifyingID() {
        return "none";
    }

  public String GetGluAnalyticsEnvironment() {
        if (Blammo.analytics == null)
            return "none";
        return Blammo.analytics.getAnalyticsEnvironment();
    }

    public String GetGluApplicationName() {
        if (Blammo.analytics == null)
            return "none";
        return Blammo.analytics.getAnalyticsApplicationName();
    }

    // Facebook token for business of the user
    public String GetFacebookBusinessToken() {
        FacebookGlu facebookGlu = Blammo.facebookGlu;
        return facebookGlu.getUserInfo("token_for_business");
    }

    //Allow GVS to trigger various actions
    public void SetGVSEnable(int enable){
      // Any value above zero enables it; zero or a negative value disables it.
      log.debug("GVS java set {}",enable);
      if(enable>0)
        m_gvs_enabled_android = true;
      else
        m_gvs_enabled_android = false;
    }

    public void ProvideCPlusPlusSuppressionLog(String suppressLog, String placementLocation){
        log.entry(suppressLog, placementLocation);
    }

    /**
     * True from API 15 upward; below that, notifyFacebookUser shows its alert.
     */
    public boolean canUseFacebook() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    // Prompt the user to update their OS to 4.0.3 or higher
    private void notifyFacebookUser() {
        // The alert is triggered from an AsyncTask background thread. Whether it appears depends
        // on the OS check and the "fbdontshow" preference.
        final SharedPreferences prefs = mContext.getSharedPreferences("blammo", 0);
        new AsyncTask<Void, Void, Void>() {
            AlertCallback fbCallback = new AlertCallback() {

                @Override
                public void onAlertButtonClicked(int button) {
                    // The positive, negative and neutral buttons are OK, OS Version and Do not
                    // show again. "Do not show again" is saved to the "blammo" preferences under
                    // "fbdontshow".
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        // ignore
                    } else if (button == DialogInterface.BUTTON_NEGATIVE) {
                        // open UI
                        Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
                        Blammo.instance.startActivity(intent);
                    } else if (button == DialogInterface.BUTTON_NEUTRAL) {
                        // never show again
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("fbdontshow", true);
                        edit.commit();
                    }
                }
            };

            @Override
            protected Void doInBackground(Void... params) {

                // A missing key reads as false, so the alert is shown until the user picks the
                // neutral button.
                boolean neverShow = prefs.getBoolean("fbdontshow", false);

                // Both conditions must hold: an OS below API 15, and no earlier "do not show
                // again" choice.
                if (!canUseFacebook() && !neverShow) {
                    Blammo.mUI.showAlert(fbCallback, "Facebook Not Supported",
                        "To use Facebook features in Kim Kardashian: Hollywood please update your device's Android OS to Version 4.0.3 or higher. " +
                                "Current OS is " + Build.VERSION.RELEASE + ".", "OK", "OS Version", "Do not show again");
                }

                return null;
            }
        
            protected void onPostExecute(Void result) {

                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * Sends plain text with the app name as subject through a system chooser, so the user picks
     * the target app each time.
     */
    private void openShareSheet(String shareMessage) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mAppName);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        Blammo.instance.startActivity(Intent.createChooser(sendIntent, "Choose an app"));
    }

    /**
     * Builds a short dynamic link around the referral URL with the given title, body and image.
     * Completion is reported to native code: SetMyReferralLink on success, then LinkGeneratedCb
     * with the result in every case.
     */
    public void GenerateReferralLink(String referrerCode, String title, String body, String imageUrl) {

        String referralLink = "https://www.publisher.example/games/kim-kardashian-hollywood/?referrerCode=" + referrerCode;
        String domainPrefix = "https://links.example";

        // Minimum Android app version code
        int minVersionCodeAndroid = 1290;

        // Minimum iOS app version and App Store ID
        String minVersionIOS = "12.9.0";
        String appStoreIdIOS = "YOUR_APP_STORE_ID";

        // The listener is registered with Blammo.instance as its activity, so it is bound to that
        // activity's lifecycle.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(referralLink))
                .setDomainUriPrefix(domainPrefix)
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder()
                        .setMinimumVersion(minVersionCodeAndroid)
                        .build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("com.nordanix.stardomkim")
                        .setAppStoreId(appStoreIdIOS)
                        .setMinimumVersion(minVersionIOS)
                        .build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(title)
                                .setDescription(body)
                                .setImageUrl(Uri.parse(imageUrl))
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(Blammo.instance, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        // The short link is stored only on success. A failed task skips straight
                        // to the native callback with false.
                        if (task.isSuccessful()) {
                            Uri shortLink = task.getResult().getShortLink();
                            log.debug("The short URL is: " + shortLink.toString());
                            SetMyReferralLink(shortLink.toString());
                        }
                        // Called on success and failure alike, so native code always learns the
                        // outcome.
                        LinkGeneratedCb(task.isSuccessful());
                    }
                });

    }

    public static native void SetReferrerCode(String referrerCode);
    public static native void LinkGeneratedCb(boolean success);
    public static native void SetMyReferralLink(String myReferralLink);

    /**
     * Native resume, the viewPaused change and deep-link handling all wait until AppCreate has
     * run. The keyboard is resumed regardless.
     */
    public void onResume() {
        if (Blammo.mHasCalledCreate) {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Runs on the GL thread, where mHasTextureLost is read and cleared, keeping
                    // the flag on the same thread as rendering.
                    AppResume(mHasTextureLost); // Handle textures!
                    mHasTextureLost = false;
                }
            });
            viewPaused = false;
            // Called on each resume after create, so a link that arrives while backgrounded is
            // handled when the game returns.
            deepLink();
        }
        Blammo.blammoKeyboard.onResume();
    }

    /**
     * AppPause is queued even before AppCreate has run, unlike AppResume in onResume.
     */
    public void onPause() {
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                AppPause();
            }
        });
        viewPaused = true;
        Blammo.blammoKeyboard.onPuase();
    }

    /**
     * Consumes the launch URI and maps its text to a native deep-link code. "offerwall" gives 1,
     * "getfree" gives 2 and "kimbot" gives 4. They are tested in that order, so the first match
     * wins.
     */
    public void deepLink() {
        if (Blammo.mHasCalledCreate && Blammo.mUtil != null) {
            // consume means the URI is taken once. A later resume with no new link finds it empty
            // and sends nothing.
            String appLinkData = Blammo.mUtil.consumeLaunchUriString();
            if (!appLinkData.isEmpty()) {
                int dl_in = 0;

                if (appLinkData.contains("offerwall")) {
                    dl_in = 1;
                } else if (appLinkData.contains("getfree")) {
                    dl_in = 2;
                } else if (appLinkData.contains("kimbot")) {
                    // Each "kimbot_qvarN" maps to 4 plus 8 times N. qvar1 gives 12, qvar9 gives 76
                    // and qvar16 gives 132. A bare "kimbot" keeps 4.
                    dl_in = 4;
                    // qvar10..16 are checked before qvar1 since "kimbot_qvar1" is a prefix of them
                    if (appLinkData.contains("kimbot_qvar10")) {
                        dl_in = 84;
                    } else if (appLinkData.contains("kimbot_qvar11")) {
                        dl_in = 92;
                    } else if (appLinkData.contains("kimbot_qvar12")) {
                        dl_in = 100;
                    } else if (appLinkData.contains("kimbot_qvar13")) {
                        dl_in = 108;
                    } else if (appLinkData.contains("kimbot_qvar14")) {
                        dl_in = 116;
                    } else if (appLinkData.contains("kimbot_qvar15")) {
                        dl_in = 124;
                    } else if (appLinkData.contains("kimbot_qvar16")) {
                        dl_in = 132;
                    } else if (appLinkData.contains("kimbot_qvar1")) {
                        dl_in = 12;
                    } else if (appLinkData.contains("kimbot_qvar2")) {
                        dl_in = 20;
                    } else if (appLinkData.contains("kimbot_qvar3")) {
                        dl_in = 28;
                    } else if (appLinkData.contains("kimbot_qvar4")) {
                        dl_in = 36;
                    } else if (appLinkData.contains("kimbot_qvar5")) {
                        dl_in = 44;
                    } else if (appLinkData.contains("kimbot_qvar6")) {
                        dl_in = 52;
                    } else if (appLinkData.contains("kimbot_qvar7")) {
                        dl_in = 60;
                    } else if (appLinkData.contains("kimbot_qvar8")) {
                        dl_in = 68;
                    } else if (appLinkData.contains("kimbot_qvar9")) {
                        dl_in = 76;
                    }
                }
                // Code 0 means no known keyword matched, so nothing is sent.
                if (dl_in > 0) {
                    DeepLink(dl_in);
                }
            }
        }
    }



    /**
     * The order matters: device ID setup must run before the null and empty check, and every
     * pendingTouchEvents slot is filled before the first frame can read it.
     */
    public BlammoRenderer(Context context, GLSurfaceView view, String appName, String versionName, String deviceID,
                          String dataDir, String cacheDir, String extCacheDir, String extFilesDir, int icon) {
        mContext = context;
        mView = view;
        // Any earlier renderer stops being the static instance as soon as a new one is
        // constructed.
        mRenderer = this;
        mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mPackageName = context.getPackageName();

        mAppName = appName;
        mAppVersion = versionName;
        mDataDir = dataDir;
        mCacheDir = cacheDir;
        mExternalCacheDir = extCacheDir;
        mExternalFilesDir = extFilesDir;
        mLocale = Blammo.mDeviceInfo.getDeviceCountry();
        mIcon = icon;

        assetManager = mContext.getAssets();

        proceed = false;

        // Starts an AsyncTask that may show the unsupported-OS alert.
        notifyFacebookUser();

        // Reads or creates id.txt and sets the static mDeviceId that is checked just below.
        setupDeviceID();

        // Get a list of all devices that use Sony Xperia devices
        String[] sonyXperiaDevicesList = context.getResources().getStringArray(R.array.sony_device_list);
        String currentDevice = Build.MODEL;

        // Check if this device is one of the Sony Xperia devices
        mSonyXperiaDevice = Arrays.asList(sonyXperiaDevicesList).contains(currentDevice);

        // Construction fails loudly instead of continuing without an ID, because onSurfaceChanged
        // passes it to AppCreate.
        if (mDeviceId == null) {
            throw new RuntimeException("Device ID is null!!");
        } else if (mDeviceId.isEmpty()) {
            throw new RuntimeException("Device ID is empty!!");
        }

        // Restores the override flag saved by OverrideLTV; a missing key reads as false.
        mOverrideLTV = mContext.getSharedPreferences("blammo", 0).getBoolean("oltv", false);

        // All 64 slots are pre-allocated once and reused. Producers fill fields in place instead
        // of creating new objects.
        for (int i = 0; i < kMaxPendingTouchEvents; ++i) {
            pendingTouchEvents[i] = new BlammoTouchEvent();
        }

        keyboardIsShowing = false;

        // attestManager is created only on the Google market. GetAttestationData depends on it
        // being set.
        if (Blammo.m_marketType == Blammo.MARKET_TYPE_GOOGLE)
            attestManager = new AttestationManager(mContext);
    }

    /**
     * Static and assigned only by the constructor on the Google market type. On other markets it
     * stays null.
     */
    public static AttestationManager attestManager;

    /**
     * Hands the nonce and the native callback pointer straight to the attestation manager.
     */
    public void GetAttestationData(String nonce, long callback) {
        attestManager.GetAttestationData(nonce, callback);
    }

    /**
     * Shuts the native app down only if it was created, then ends the process.
     */
    public void onDestory() {
        if (Blammo.mHasCalledCreate)
            AppDestroy();
        // System.exit ends the whole process, so no code after this runs.
        System.exit(0);
    }

    /**
     * Marks the GL context as lost. The next onResume passes true to AppResume and then clears the
     * flag.
     */
    public void onSurfaceLost() {
        mHasTextureLost = true;
    }

    /**
     * Runs on the GL thread with a current context, which glGetString needs to read the vendor and
     * renderer strings.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Blammo.initializeAnalytics(gl.glGetString(GL10.GL_VENDOR), gl.glGetString(GL10.GL_RENDERER));
    }

    /**
     * Portrait sizes are ignored entirely, including the viewport. A 1080 by 1920 change returns
     * at once, while 1920 by 1080 proceeds.
     */
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        if (width < height) {
            return;
        }
        // AppCreate runs at most once per process, and only with a non-empty device ID. A later
        // landscape size change just updates the viewport.
        if (!Blammo.mHasCalledCreate && !getDeviceID().isEmpty()) {
            final String androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // firstLaunch is always passed as true here.
            AppCreate(width, height, mAppName, mAppVersion, getDeviceID(), mDataDir, mCacheDir,
                    mExternalCacheDir, mExternalFilesDir, true, mLocale, androidID, Build.VERSION.SDK_INT);

            // A referral code that arrived before create is handed over once, right after
            // AppCreate, then cleared so it is not sent again.
            if (Blammo.mSetReferralCode) {
                SetReferrerCode(Blammo.mReferralCode);
                Blammo.mSetReferralCode = false;
                Blammo.mReferralCode = null;
            }

            Blammo.mHasCalledCreate = true;
            log.debug("Cids mHasCalledCreate!");
        }

        // Runs on every landscape change, so the viewport follows the new surface size.
        GLES20.glViewport(0, 0, width, height);

        // A 800 by 480 surface has 480 as its smaller side, below 580, so it counts as WVGA.
        isWVGA = Math.min(width, height) < 580;
    }

    /**
     * Runs on the GL thread each frame. Touch events queued since the last frame go to native code
     * first, then the native update and render run.
     */
    public void onDrawFrame(GL10 unused) {
        for (int i = 0; i < numPendingTouchEvents; ++i) {
            // Only entries below numPendingTouchEvents are read; older data in later slots is
            // ignored.
            switch (pendingTouchEvents[i].type) {
                case kBlammoTouchEvent_Down:
                    // Down and up send only the first point of each event. The index field is
                    // passed as pressure, and for up events tapCount is passed as flags.
                    AppTouchDown(pendingTouchEvents[i].x[0], pendingTouchEvents[i].y[0], pendingTouchEvents[i].id[0],
                            pendingTouchEvents[i].index);
                    break;
                case kBlammoTouchEvent_Up:
                    AppTouchUp(pendingTouchEvents[i].x[0], pendingTouchEvents[i].y[0], pendingTouchEvents[i].id[0],
                            pendingTouchEvents[i].index, pendingTouchEvents[i].tapCount);
                    break;
                case kBlammoTouchEvent_Move:
                    AppTouchMove(pendingTouchEvents[i].numPoints, pendingTouchEvents[i].x, pendingTouchEvents[i].y,
                            pendingTouchEvents[i].id);
                    break;
            }
        }

        // Reset after dispatch so each queued event reaches native code exactly once.
        numPendingTouchEvents = 0;

        // Update runs before render, so the frame draws the state after this frame's touches.
        AppUpdate();
        AppRender();
    }
}
