/*
 * Runs the game as an Android activity. onCreate builds platform helpers from a shared factory,
 * maps a util property to a market type, sets up social, notification and deep-link handling, and
 * loads the native library; the OpenGL view is added later by blammoSetupContentView. Much of the
 * state sits in static fields that outlive one activity instance: some helpers are built only when
 * still null, while onDestroy clears the build tag, user id and instance. Lifecycle callbacks send
 * events 100 and 101 to the renderer and pass pause, resume and stop on to analytics, social and
 * notification managers. Static helpers cover analytics start-up, private file streams, store URLs
 * chosen by BUILD_TYPE, and sharing an image with one matching app.
 */
package com.nordanix.blammo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import androidx.core.content.FileProvider;

import com.nordanix.plugins.aads.tapjoy.TapjoyKimUtil;
import com.nordanix.plugins.ajavatools.AJTBackup;
import com.nordanix.plugins.ajavatools.AJTDeviceInfo;
import com.nordanix.plugins.ajavatools.AJTGameInfo;
import com.nordanix.plugins.ajavatools.AJTInternet;
import com.nordanix.plugins.ajavatools.AJTUI;
import com.nordanix.plugins.ajavatools.AJTUtil;
import com.nordanix.plugins.ajavatools.AJavaToolsFactory;
import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;
import com.nordanix.plugins.ajavatools.IDebugUtil;
import com.nordanix.plugins.ajavatools.PlayerInfo;
import com.nordanix.plugins.ajavatools.permissions.Permissions;
import com.nordanix.plugins.anotificationmanager.ANotificationManager;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.basegameutils.BaseGameUtils;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;
import com.nordanix.plugins.aunityinstaller.logging.LoggingUtils;
import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsFactory;
import com.nordanix.plugins.gluanalytics.GluPerformance;
import com.nordanix.stardomkim.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Blammo extends Activity 
{
	private static final XLogger log = XLoggerFactory.getXLogger(Blammo.class);
	
    public static IDebugUtil mDebugUtil;
    public static AJTUtil mUtil;
    public static AJTGameInfo mGameInfo;
    public static AJTDeviceInfo mDeviceInfo;
    public static AJTInternet mInternet;
    public static AJTUI mUI;
    public static AJTBackup mBackup;
    public static PlayerInfo mPlayerInfo;
    public static Permissions mPermissions;
    public static AJavaToolsFactory mAJTFactory;
    public static AJavaToolsPlatformEnvironment mAJTPlatformEnvironment;

    public static final int MARKET_TYPE_GOOGLE = 0;
    public static final int MARKET_TYPE_AMAZON = 1;
    public static final int MARKET_TYPE_TSTORE = 2;

    private PowerManager pm;
    private PowerManager.WakeLock m_wakeLock = null;    

	/**
	 * Builds the analytics client at most once, because a non-null analytics returns at once. Only
	 * the Google and Amazon markets create it; for the T store it stays null, and onPause,
	 * onResume and onDestroy then skip it. It reads instance, mUtil and mGameInfo, so onCreate
	 * must have run first. The gpuVendor and gpuName arguments are not read.
	 */
	public static void initializeAnalytics(String gpuVendor, String gpuName) {

		if (analytics != null) {
			return;
		}

		// Analytics is only set up here for the Google and Amazon markets.
		if (m_marketType == MARKET_TYPE_GOOGLE || m_marketType == MARKET_TYPE_AMAZON) {
			final String APP_NAME_PROD = "KimHollywood";
			final String PLATFORM_AMAZON_PROD = "Amazon";
			final String PLATFORM_GOOGLEPLAY_PROD = "GooglePlay";

			// For Google the provider key becomes "KimHollywood_ANDROID_PROD" with marketplace
			// "GooglePlay"; for Amazon it becomes "KimHollywood_AMAZON_PROD" with "Amazon".
			String gpsProviderKey;
			String firebaseOverrides;
			String marketPlatform;
			if ( m_marketType == MARKET_TYPE_GOOGLE )
			{
				gpsProviderKey = APP_NAME_PROD + "_ANDROID_PROD";
				// @formatter:off
				firebaseOverrides =
				", \"firebase\": { " +
	            "\"APIKey\": \"YOUR_FIREBASE_API_KEY\", " + 
	            "\"GCMSenderID\": \"YOUR_GCM_SENDER_ID\", " +
	            "\"projectID\": \"YOUR_PROJECT_ID\", " +
	            "\"googleAppID\": \"YOUR_GOOGLE_APP_ID\", " +
	            "\"databaseURL\": \"https://YOUR_PROJECT_ID.firebaseio.com\", " +
	            "\"storageBucket\": \"YOUR_PROJECT_ID.appspot.com\" " +
	            "}";
				// @formatter:on
				marketPlatform = PLATFORM_GOOGLEPLAY_PROD;
			} 
			else if ( m_marketType == MARKET_TYPE_AMAZON )
			{
				gpsProviderKey = APP_NAME_PROD + "_AMAZON_PROD";
				// Amazon gets a firebase entry that is switched off instead of a block of project
				// settings.
				firebaseOverrides = ", \"disabled\": { \"firebase\": true }";
				marketPlatform = PLATFORM_AMAZON_PROD;
			}
			else
			{
				gpsProviderKey = "";
				firebaseOverrides = "";
				marketPlatform = "";
			}

			// @formatter:off
			String overridesJson = 
"{ \"csdk\": { " +
"\"gluAnalytics\": { " +
"\"gluAnalytics\": { " +
"\"applicationName\": \"" + gpsProviderKey + "\" }, " + 
" \"sharedPreferencesAnalytics\": { " +
"\"enabled\": true }, " +
"\"playerProfileService\": { " + 
"\"applicationId\": \"com.nordanix.stardomkim\", " +
"\"marketplace\": \"" + marketPlatform + "\" } " +
firebaseOverrides +
"} }, " +
"\"build\": { " +
"\"development\": false } }" ;
			// @formatter:on

			Map<String, Object> analyticsProperties = new HashMap<String, Object>();
			// firebaseOverrides begins with a comma, so it is spliced in after the
			// playerProfileService object inside gluAnalytics, and an empty value still leaves the
			// JSON well formed. The property map passed along is empty. The first event then
			// carries the install's version code under "version", built as a pair by toMap.
			analytics = new AnalyticsFactory(instance).createAnalytics(overridesJson, analyticsProperties);

			//First Event GLU Analytics
			analytics.logEvent( 
					"EVENT_NATIVE_START", 
					"Android", 
					"Game",
					"start",
					 null,
					 null,
					 toMap(new String[] {"version", String.valueOf(Blammo.mGameInfo.getVersionCode())}) );

			// The restored-data event is logged only when the util reports that data came back
			// from a backup.
			if (mUtil.isDataRestored()) 
			{
				Log.d(TAG, "OBB Kontagent: ANDROID_DATA_RESTORED" );
				analytics.logEvent(
						"ANDROID_DATA_RESTORED", 
						"Android", 
						"CloudSave",
						"restored",
						 null,
						 null,
						 toMap(new String[] {"value", "true"}));

			}
			// This check needs the social environment from onCreate and a BUILD_TYPE property
			// equal to "google". That property is separate from m_marketType, so the two can
			// differ. The sign-in state goes as the string "true" or "false" in the first
			// argument.
			if( sPlatformEnvironment != null && isBuildGoogle() )
			{
				if( sPlatformEnvironment.isConnectedPGSGC() )
				{
					analytics.logEvent(
						"true", 
						"ASocial", 
						"GPGS",
						"IsSignedIn",
						 null,
						 null,
						 null);
				}
				else
				{
					analytics.logEvent(
						"false", 
						"ASocial", 
						"GPGS",
						"IsSignedIn",
						 null,
						 null,
						 null);
				}
			}
		}
	}

	/**
	 * Reads the array as key, value pairs. An odd trailing entry is dropped: for {"a","1","b"} end
	 * is 3 - 1 = 2, so only a=1 is stored. A null array gives an empty map, and a repeated key
	 * keeps its last value.
	 */
	public static Map<String, String> toMap(String[] attributes) {
		Map<String, String> ret = new HashMap<String, String>();
		if (attributes != null) {
			for (int i = 0, end = attributes.length - (attributes.length % 2); i < end; i += 2) {
				ret.put(attributes[i], attributes[i + 1]);
			}
		}
		return ret;
	}

    /**
     * Stays null until initializeAnalytics succeeds for Google or Amazon; every lifecycle use
     * checks it first.
     */
    public static Analytics analytics = null;
    
    
    /**
     * Set in onCreate: BLPK_SDCARD is BLPK_SAVE_FOLDER followed by BLPK_FILE_NAME.
     */
    public static String BLPK_SAVE_FOLDER;
    public static String BLPK_FILE_NAME;
    public static String BLPK_SDCARD;
    public static Context mContext = null;
    public static int mIcon = 0;
    private static String mPayloadContents = null;
    /**
     * Points to the current activity from onCreate until onDestroy. Static helpers such as
     * getDataInputStream, setBuildTag and shareViaApp dereference it, so they need a live
     * activity.
     */
    public static Activity instance = null;
    private static String TAG = "Blammo";
    /**
     * Starts true, turns false in onCreate and onResume, and turns true again in onPause.
     */
    public static boolean m_appPaused = true;


    public boolean downloadComplete = false;

    // Tapjoy Awards Overlay Support - BEGIN
    private static final String TJ_PREFS = "Tapjoy";
    private static final String TJ_FA_RECORD = "FA"; // Featured App
    public static String TJ_APP_ID;
    /**
     * Goes up by one on every onPause. onStop saves it under "FA" in the "Tapjoy" preferences, and
     * onCreate reads it back, so the count carries over across restarts.
     */
    public static int interruptsOccurred; //tally number of OS interruptions
    public static final int TJ_FEATURED_ADS_INTERVAL = 8; // featured ads frequency
    private View bannerView;


    public void setDownloadComplete(boolean bDownloadComplete){
    	downloadComplete = bDownloadComplete;
    }   
    
    // Tapjoy Awards Overlay Support - END

    // AdColony Support - BEGIN 	
    public boolean usingAdColony = false;
    public boolean adColonyConfigured = false;
    
    public static boolean gameIsShowing = false;
    
    /**
     * Read by both dynamic-link handlers. When it is false, the referral code is parked in
     * mReferralCode with mSetReferralCode set to true; when it is true, the code goes straight to
     * the renderer.
     */
    public static boolean mHasCalledCreate = false;
    public static boolean mSetReferralCode = false;
    public static String mReferralCode = null;
    // AdColony Support - END
    
    public static int m_marketType = -1;
    public static String USER_APID = null;
    public static String BUILD_TAG = null;
    
    private static Cipher myCipher = null;
    private static SecretKeySpec skeySpec = null;

    /**
     * Outcome codes for m_purchasingState, which starts at NONE (0).
     */
    static final public int PURCHASING_STATE_NONE 						      = 0;
    static final public int PURCHASING_STATE_PURCHASE_SUCCEEDED = 1;
    static final public int PURCHASING_STATE_PURCHASE_FAILED    = 2;
    static final public int PURCHASING_STATE_PURCHASE_USER_CANCELLED = 3;
    static final public int PURCHASING_STATE_NOT_IN_REGION      = 4;
    static public int m_purchasingState = PURCHASING_STATE_NONE;
    static public int iapAddr;

    /**
     * Placed between the external storage root and the package name to form BLPK_SAVE_FOLDER.
     */
    static private final String EXP_PATH = "/Android/obb/";
    static public boolean goingToDie = false;
    private GLSurfaceView mGLView; 
    private CountDownTimer timer;
    private PowerManager.WakeLock wakeLock;
    private ViewFlipper mFlipper;
    
/**
 * Created in onCreate and passed as both arguments to the Play Games and Facebook wrappers.
 * initializeAnalytics, onResume and onStop check it for null.
 */
static public ASocialBlammoEnvironment sPlatformEnvironment = null;
static public PlayGameServicesGlu sPgsInterface = null;
static public FacebookGlu facebookGlu = null;

    static final public Object ITEM_MANAGEMENT_LOCK = new Object();
    
    public static final int FACEBOOK_SHARE_RESULT = 556;
    public static final int INSTAGRAM_SHARE_RESULT = 557;
    
    /**
     * Built together with the GL view in blammoSetupContentView; its edit text shares the frame
     * with that view.
     */
    public static KeyboardDialog blammoKeyboard;
    
    public static final int AMAZON_FEATURE_ACHIEVEMENTS = 2;
    
    /**
     * The order matters. instance is set before setBuildTag and the factory helpers use it, the
     * native library loads before any native method can run, and mUtil exists before the market
     * type, notification settings and OBB paths are read. Only the T store gets its game view
     * here; the other markets need a later call to blammoSetupContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	GluPerformance.perfSampleLogLaunchOverhead();
    	Log.d( TAG, "Blammo.onCreate()" );
    	
    	
        super.onCreate(savedInstanceState);
        
        // The theme and window flags come before any content view, since requestWindowFeature must
        // be called ahead of setContentView.
        getTheme().applyStyle(R.style.theme_fullscreen, true);      
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
          
        instance = this;
        goingToDie = false;
        
        m_appPaused = false;
        gameIsShowing = false;
        
        usingAdColony = false;
        adColonyConfigured = false;

    	String RUNNING_FROM_IDE_FILENAME = ".gludebug";
        // A ".gludebug" file at the root of external storage switches on debug logging.
        String aglu = Environment.getExternalStorageDirectory().toString() + "/" + RUNNING_FROM_IDE_FILENAME;
        java.io.File runningAsDebug = new java.io.File(aglu);
        LoggingUtils.initLoggers( runningAsDebug.exists() );
        
        
        // Loads the native library, which must happen before any call to the native methods
        // declared below.
        System.loadLibrary("stardomkim");
        mIcon = R.drawable.app_icon;
    	
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        instance.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The environment and factory are only built when still null, so they carry over when the
        // activity is recreated.
        if (mAJTPlatformEnvironment == null) {
        	mAJTPlatformEnvironment = new BlammoAJavaToolsEnvironment();
        }

        if (mAJTFactory == null) {
        	// The quit callback given to the factory calls finish() on the activity that created
        	// the factory.
        	mAJTFactory = new AJavaToolsFactory(mAJTPlatformEnvironment, false, new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "quitGame()");
					finish();
				}});
        }
        
        Blammo.setBuildTag();
        
        // These helpers are rebuilt on every onCreate, while permissions and player info below are
        // built only once.
        mBackup = mAJTFactory.createBackup();
        mDebugUtil = mAJTFactory.createDebugUtil();
        mGameInfo = mAJTFactory.createGameInfo();
        mDeviceInfo = mAJTFactory.createDeviceInfo();
        mInternet = mAJTFactory.createInternet();
        mUI = mAJTFactory.createUI();
        mUtil = mAJTFactory.createUtil();        
        
        if (mPermissions == null) {
        	mPermissions = mAJTFactory.createPermissions(new PermissionCallbacksBlammo());
        }
        
        if (mPlayerInfo == null) {
        	mPlayerInfo = mAJTFactory.createPlayerInfo();
        }
        
        String marketType = mUtil.getProperty("Glu-Market-Type");
        // The anonymous HashMap subclass fills in BUILD_TYPE, PLAYGAMES_APPID and an empty ignore
        // list in its initializer before init receives it.
        ANotificationManager.init(instance, false, new HashMap<String, String>(){{
        	put("BUILD_TYPE", Blammo.mUtil.getProperty("BUILD_TYPE"));
        	put("ANOTIFICATIONMANAGER_SOURCES_IGNORE_IN_FOREGROUND", "");
        	put("PLAYGAMES_APPID", Blammo.mUtil.getProperty("PLAYGAMES_APPID"));
        }});
        
        // "amazon" maps to 1 and "tstore" maps to 2. Any other value, including a missing
        // property, falls through to Google (0).
        if( marketType != null && marketType.equals( "amazon" ) )
        {
        	m_marketType = MARKET_TYPE_AMAZON;
        }   
        else if(marketType != null && marketType.equals( "tstore" )) 
        {
            m_marketType = MARKET_TYPE_TSTORE;
        } 
        else 
        {
        	m_marketType = MARKET_TYPE_GOOGLE;
        }
      
    	final String ASTATS_ADJUST_APP_TOKEN_KEY = "ASTATS_ADJUST_APP_TOKEN";
    	String astatsAdjustAppToken = mUtil.getProperty(ASTATS_ADJUST_APP_TOKEN_KEY);
    	if (astatsAdjustAppToken != null && !astatsAdjustAppToken.equals("none")) {
	    	Map<String, String> configs = new HashMap<String,String>();
	    	configs.put( ASTATS_ADJUST_APP_TOKEN_KEY , astatsAdjustAppToken);
	    	final String ASTATS_ADJUST_EVENT_MAPPING_KEY = "ASTATS_ADJUST_EVENT_MAPPING";
			String astatsAdjustEventMapping = mUtil.getProperty(ASTATS_ADJUST_EVENT_MAPPING_KEY);	    	
	    	configs.put( ASTATS_ADJUST_EVENT_MAPPING_KEY, astatsAdjustEventMapping );
    	}
                          
        // For package p this gives <external storage>/Android/obb/p/, and the OBB_MAIN_FILENAME
        // property is appended to make BLPK_SDCARD.
        BLPK_SAVE_FOLDER  =  Environment.getExternalStorageDirectory().getAbsolutePath() + EXP_PATH + mGameInfo.getPackageName() + "/";
        BLPK_FILE_NAME    =  Blammo.mUtil.getProperty("OBB_MAIN_FILENAME");  
        BLPK_SDCARD       =  BLPK_SAVE_FOLDER + BLPK_FILE_NAME;

        BaseGameUtils.CrashlyticsLog( "Blammo::onCreate" );
        // The social environment is created before PlayGameServicesGlu and FacebookGlu, which both
        // take it.
        Blammo.sPlatformEnvironment = new ASocialBlammoEnvironment();


        final boolean AUTO_CONNECT = false;
        // ASocial is set up with automatic connection turned off.
        ASocial.Init( AUTO_CONNECT );

        sPgsInterface = new PlayGameServicesGlu( Blammo.sPlatformEnvironment, Blammo.sPlatformEnvironment );
        // The Play Games wrapper object exists for every market, but its Init runs only on the
        // Google market.
        if( m_marketType == MARKET_TYPE_GOOGLE )
            PlayGameServicesGlu.Init(ASocialBlammoEnvironment.CLIENT_ALL);
        facebookGlu = new FacebookGlu( Blammo.sPlatformEnvironment, Blammo.sPlatformEnvironment );
        FacebookGlu.init( mUtil.getProperty("FACEBOOK_APPID") );
        
        TapjoyKimUtil.obtainCarrierInformation(instance);
        
        // Tapjoy Awards Overlay Support - BEGIN
        SharedPreferences tapjoyPrefs = getSharedPreferences(TJ_PREFS, MODE_PRIVATE);
        // Defaults to 0 when no count has been saved yet.
        interruptsOccurred = tapjoyPrefs.getInt(TJ_FA_RECORD, 0);
        // Tapjoy Awards Overlay Support - END
        
     if( m_marketType == MARKET_TYPE_AMAZON )
     {
        // this is so that the game doesn't freeze if we fail to get a cloud save timeout from Amazon
        // if we don't get a response before this timeout then the timer onFinish will call blammoSetupContentView
       timer = new CountDownTimer(0, 1000) {

            // onTick logs the remaining time in whole seconds, so 4500 ms shows as 4. With the
            // length of 0 given here, CountDownTimer calls onFinish directly from start() without
            // ticking.
            public void onTick(long millisUntilFinished) 
        	{
            	log.debug("com.nordanix.blammo.ASocialBlammoEnvironment cloud timeout remaining: {}", millisUntilFinished / 1000);
        	}

            public void onFinish()
            {
            	log.debug("com.nordanix.blammo.ASocialBlammoEnvironment cloud timeout reached...proceeding as failed....calling blammoSetupContentView");
            	// blammoSetupContentView posts its work to the main looper, and its calledOnce
            	// guard turns any later call into a warning.
            	blammoSetupContentView();
			}
         }.start();
     }
     // The T store waits for no sign-in and no cloud save: its game view goes in at once.
     if( m_marketType == MARKET_TYPE_TSTORE )
        blammoSetupContentView();

            // Reads the launch intent for a dynamic link and pulls the referrerCode query
            // parameter out of it.
            FirebaseDynamicLinks.getInstance()
	                .getDynamicLink(getIntent())
	                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
	                    @Override
	                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
	                        // Get deep link from result (may be null if no link is found)
	                        Uri deepLink = null;
	                        if (pendingDynamicLinkData != null) {
	                        	deepLink = pendingDynamicLinkData.getLink();
	                        }

	                        if (deepLink != null) {
        						// getQueryParameter returns null when the link has no
        						// referrerCode, and that null is forwarded or stored unchanged.
        						String referrerCode = deepLink.getQueryParameter("referrerCode");
        						if( mHasCalledCreate ) {
        							BlammoRenderer.SetReferrerCode(referrerCode);
        						}
        						else {
        							mSetReferralCode = true;
        							mReferralCode = referrerCode;
        						}
						}
	                    }
	                });

        // shareViaApp uses mContext for FileProvider lookups and URI grants, so sharing needs
        // onCreate to have reached this point.
        mContext = this;          
        mUtil.getProperty("apteligent.appId.PROD");
        
		try 
		{
			// The try only covers creating and starting the thread. verifySignature runs on the
			// new thread, away from the UI thread.
			new Thread()
		    {
		        @Override 
		        public void run()
		        {
		    		mUtil.verifySignature();
		        }
		    }.start();
		} 
		catch (Exception e) 
		{
		}
 		
        // Keeps the display on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    /**
     * timer is assigned only when onCreate takes the Amazon path.
     */
    public void timerCancel()
    {
    	log.entry();
    	timer.cancel();
    }
    
    /**
     * Uses a 6-inch diagonal cutoff: a 5.9-inch screen is not a tablet, while 6.0 inches and up
     * is.
     */
    public boolean isTablet()
    {
    	return mDeviceInfo.getScreenDiagonalInches() >= 6.0;
    }
    
    boolean calledOnce = false;
    /**
     * Can be called from any thread because the view work is posted to the main looper. The
     * loading spinner stops on every call, but only the first call builds the view. calledOnce is
     * set before the post, so a second call logs a warning even if the first post has not run yet.
     */
    public void blammoSetupContentView()
    {
		// hide the loading spinner
    	mUI.stopIndeterminateProgress();

    	if (!calledOnce) 
    	{    		
    		log.debug( "in blammoSetupContentView" );
    		calledOnce = true;    		
    		
    		Handler h = new Handler( Looper.getMainLooper() );
    		h.post(new Runnable()
    		{
				@Override
				public void run()
				{			
			    	log.debug( "in blammoSetupContentView new SurfaceView" );
					// FILL_PARENT makes the frame take the whole window.
					final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					final FrameLayout frame = new FrameLayout(instance);
					frame.setLayoutParams(params);
					mGLView = new BlammoOpenGLES20SurfaceView(instance, mIcon);            		
					blammoKeyboard = new KeyboardDialog( instance, BlammoRenderer.mRenderer, "" );
					mGLView.setId(4242);
					// The edit text is added after the GL view, so it lies above it in the
					// FrameLayout, and focus then goes to the GL view.
					frame.addView(mGLView);	    	
					frame.addView(blammoKeyboard.getEditText());
					setContentView(frame);
					mGLView.requestFocus();
					
				    log.debug( "in blammoSetupContentView finished" );
				}} );
    		
    	}
    	else
    	{
    		log.warn( "called more than once....why?" );
    	}
    }

    /**
     * Uses a "firstrun" marker file in the app's files directory. The first call creates the file
     * and returns true, and later calls return false. If the check or the creation throws, the
     * result is true.
     */
    public boolean isFirstLaunch()
    {
    	try
        {
    		File f = new File(instance.getFilesDir().toString() + "/firstrun");
    		if (f.exists())
    		{
    			return false;
    		}
    		f.createNewFile();
        }catch (Exception e) {}
        return true;
    }

    /**
     * Returns the download plan for the current version code. For code 120, a "dl-uploaded-120"
     * file means "old". Otherwise the plan is the first line of "dl-120", or "a" when that file is
     * missing. Any exception also gives "old".
     */
    public String checkDLFilePlan()
    {
    	String version = Integer.toString(getVersionCode());
        try
        {
        	File uploaded = new File(instance.getFilesDir().toString() + "/dl-uploaded-" + version);
        	if (uploaded.exists())
        	{
        		return "old";
        	}
        	String plan = "a";
        	File f = new File(instance.getFilesDir().toString() + "/dl-" + version);
        	if (f.exists())
        	{
        		BufferedReader reader = null;
        		reader = new BufferedReader( new FileReader (f) );
        		// readLine returns null for an empty file, so the plan can come back as null.
        		plan = reader.readLine();
        		reader.close();
        	}
        	// The marker is written only after the plan has been read, so the next call for the
        	// same version returns "old".
        	uploaded.createNewFile();
        	return plan;
        }catch (Exception e) { return "old"; }
    }
    
    /**
     * Returns 0 when the package info can't be read.
     */
    public int getVersionCode()
    {
        int version = 0;
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionCode;
        }catch (Exception e) {}
        return version;
    }
    
    /**
     * Returns an empty string when the package info can't be read.
     */
    public String getVersionName()
    {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        }catch (Exception e) {}
        return "";
    }

    /**
     * Clearing the field afterwards turns repeated calls into no-ops.
     */
    public void releaseWakeLock() {
        if(m_wakeLock != null) {
        	m_wakeLock.release();
        	m_wakeLock = null;
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    	ASocial.onStart();
    }
    
    /**
     * The GL view resumes when the window gains focus and pauses when it loses focus; before the
     * view exists, only the system UI part runs.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus )
    {
        super.onWindowFocusChanged(hasFocus);
        if( mGLView != null )
        {
	        if( hasFocus == true )
	        {
	            mGLView.onResume();
	        }
	        else
	        {
	            mGLView.onPause();
	        }
        }
        
	    // On KitKat and later, regaining focus re-applies sticky immersive mode, which hides the
	    // navigation and status bars.
	    if(hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        if(mGLView != null){
	        	mGLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
	        			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
	        			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
	        			View.SYSTEM_UI_FLAG_FULLSCREEN |
	        			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	        }
	    }

    }
    /**
     * ASocial writes its state into the bundle before the base class saves the view state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	ASocial.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Counts the interruption, sends event 100 to the renderer and marks the app paused. It then
     * releases the wake lock and pauses Facebook, analytics and notifications; super.onPause runs
     * last.
     */
    @Override
    protected void onPause()
    {
    	log.entry();
        interruptsOccurred++;
    	BlammoRenderer.AndroidEvent(100);
        m_appPaused = true;
       
    	if (wakeLock != null) {
    	 	wakeLock.release();
     	}
        FacebookGlu.onPause();
        if (null != analytics)
        	analytics.onPause();
        
        ANotificationManager.onPause();
        super.onPause();
    }
    
    /**
     * Mirrors onPause after super.onResume. It takes back the wake lock, re-applies immersive
     * flags to the content view, clears the paused flag, and resumes analytics, ASocial and the
     * social environment before sending event 101 to the renderer.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (wakeLock != null)
        {
         	wakeLock.acquire();
        }

	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    View rootView = instance.findViewById(android.R.id.content);
		    rootView.setSystemUiVisibility(
		        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
		        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
		        View.SYSTEM_UI_FLAG_FULLSCREEN |
		        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
        m_appPaused = false;
       
        if (null != analytics)
        	analytics.onResume();
        
        ASocial.onResume();
        if( sPlatformEnvironment != null )
        {
        	sPlatformEnvironment.onResume();
        }
       
    	BlammoRenderer.AndroidEvent(101);
        ANotificationManager.onResume();

        // Same referral handling as in onCreate, run against whatever intent the activity holds
        // now.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
		                    deepLink = pendingDynamicLinkData.getLink();
                        }

                        if (deepLink != null) {
    						String referrerCode = deepLink.getQueryParameter("referrerCode");
    						if( mHasCalledCreate ) {
    							BlammoRenderer.SetReferrerCode(referrerCode);
    						}
    						else {
    							mSetReferralCode = true;
    							mReferralCode = referrerCode;
    						}
					}
                    }
                });
    }
    
    /**
     * Clears USER_APID and BUILD_TAG, so the next onCreate reads the build tag again. The factory,
     * environment, permissions and player info stay in their static fields.
     */
    @Override
    protected void onDestroy()
    {
     	USER_APID = null;
     	BUILD_TAG = null;
        BaseGameUtils.CrashlyticsLog( "Blammo::onDestroy" );
        FacebookGlu.onDestroy();
       
        if (null != analytics)
        	analytics.destroy();

        
        // Once this is null, static helpers that use instance fail until a new onCreate runs.
        instance = null;
        super.onDestroy();
    }
    
    // Tapjoy Awards Overlay Support - BEGIN
    public void hideTapjoyBannerView()
    {
    }
    
    public void showTapjoyBannerView()
    {
    }
    
    /**
     * commit writes the interruption count synchronously before the activity stops, so onCreate
     * can read it later.
     */
    @Override
    protected void onStop() 
    {	
    	SharedPreferences tapjoyPrefs = getSharedPreferences(TJ_PREFS, MODE_PRIVATE);
    	SharedPreferences.Editor tapjoyPrefsEditor = tapjoyPrefs.edit();
    	tapjoyPrefsEditor.putInt(TJ_FA_RECORD, interruptsOccurred);
    	tapjoyPrefsEditor.commit();
    	
        ASocial.onStop();
        if( sPlatformEnvironment != null )
        {
            sPlatformEnvironment.onStop();
        }
        super.onStop();
    }
    
    /**
     * Native entry points. They are usable only after onCreate has loaded the native library.
     */
    public static native void onQueryStoreItemsResponseFail();
    public static native void onQueryStoreItemsResponse(String[] s);
    
    public static native void notifyAsyncAwarded( boolean awarded );
    public static native boolean awardAsyncPurchase( String itemId );
    
    public static native void refreshIAP();
    public static native void dismissPleaseWait();
    
  
    /**
     * The empty body means the back key neither finishes the activity nor reaches the base
     * handling.
     */
    @Override
    public void onBackPressed()
    { 
    }

    /**
     * Every result goes to ASocial first. Code 556 (FACEBOOK_SHARE_RESULT) also goes to the
     * renderer, and the base class runs last.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	ASocial.onActivityResult(requestCode, resultCode, data);
    	if( requestCode == FACEBOOK_SHARE_RESULT ) // facebook share
    	{
    	    BlammoRenderer.onPostActivityResult( requestCode, resultCode, data );
    	}
    	if( requestCode == BlammoRenderer.PLAY_VIDEO ) // social video playback
    	{
    		// VideoActivity.RESULT_OK is 0, the same value as Activity.RESULT_CANCELED, so a
    		// cancelled playback passes true too.
    		BlammoRenderer.onVideoCompleted( resultCode == VideoActivity.RESULT_OK );
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Opens a file in the app's private files directory. It returns null when the file does not
     * exist, so callers must check for null.
     */
    public static DataInputStream getDataInputStream(String p_fileName)
    {
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(instance.openFileInput(p_fileName));
        } catch (FileNotFoundException e) {
            Log.d("Blammo", "cannot open DataInputStream from file: " + p_fileName + " - File not found.");
        }

        return dis;
    }
    
    /**
     * With bAppend true the file opens in MODE_APPEND; with false it uses MODE_PRIVATE, which
     * replaces the old contents. It returns null on any failure.
     */
    public static DataOutputStream getDataOutputStream( String p_fileName, boolean bAppend )
    {
        DataOutputStream dos = null;

        try
        {
             dos = new DataOutputStream( instance.openFileOutput(p_fileName, bAppend? Context.MODE_APPEND : Context.MODE_PRIVATE));
        }
        catch( Exception ex )
        {
        	Log.d( "Blammo", "cannot open DataOutputStream - " + ex.getMessage() );
                
        }

        return dos;
    }
    
    // Reads the build tag from the raw "build" resource.
    private static void setBuildTag()
    {
        // Starts from "LOCAL", so a raw resource with no text keeps that value, while any read
        // failure sets "ERROR". Only the first line of the resource is used.
        BUILD_TAG = "LOCAL";
        InputStreamReader streamReader = null;        
        try
        {
            // Needs instance, which onCreate sets before calling this.
            streamReader = new InputStreamReader( instance.getResources().openRawResource(R.raw.build) ); 
            String s = readLine( streamReader );                	
            if( s != null)
            {
                BUILD_TAG = s;
            }
        } 
        catch (Exception e)
        {
        	Log.i("Stardom", "Failed to get build tag from file.");
            BUILD_TAG = "ERROR";
        }
        finally
        {
        	if( streamReader != null)
        	{
        		try
        		{
        			streamReader.close();
        		}
        		catch (Exception e)
        		{
        		}        		
        	}        		
        }
        
    }
    
    /**
     * Reads characters up to the first '\n' and returns them trimmed. For "abc \nxyz" it returns
     * "abc". At end of stream it returns null only when nothing was read.
     */
    public static String readLine( InputStreamReader fr ) throws Exception
    {       
        StringBuffer buf = new StringBuffer( "" );
        
        while( true )
        {
            int val =  fr.read();
            if( val == -1 )
                break;
            else
            {
                char c = (char)val;                     
                if( c == '\n' )
                {
                    return buf.toString().trim();
                }
                else
                {
                  buf.append( c );
                }
            }        
        }
            
        // The empty check runs before trimming, so a final line of only spaces comes back as ""
        // and not null.
        if( buf.toString().equals("") )
            return null;
  
        
        return buf.toString().trim();
    }
    
     
    public static boolean isRooted() {
		return mDeviceInfo.isDeviceRooted();
    }
    
    /**
     * Returns "UNKNOWN" before onCreate has built mUtil, and when BUILD_TYPE is not set.
     */
    public static String getBuildType()
    {
    	if (mUtil == null) {
    		return "UNKNOWN";
    	}
    	
    	return mUtil.getProperty("BUILD_TYPE", "UNKNOWN");
    }
    
    /**
     * Both checks compare the exact lowercase strings "google" and "amazon".
     */
    public static boolean isBuildGoogle()
    {
    	return getBuildType().equals("google");
    }
    
    public static boolean isBuildAmazon()
    {
    	return getBuildType().equals("amazon");
    }
   
    public static String getGameURL() 
    {
		String gameUrl = "http://m.studio.example";
		if( mUtil.getProperty("BUILD_TYPE").equals("google") )
		{
			gameUrl = "market://details?id=" + mGameInfo.getPackageName();
		}
		else if (mUtil.getProperty("BUILD_TYPE").equals("amazon")) 
		{
			gameUrl = "amzn://apps/android?p=" + mGameInfo.getPackageName();
		}
				
		return gameUrl;
	}
	
	/**
	 * Same choice by BUILD_TYPE as getGameURL. Google gets a store publisher search, and Amazon
	 * gets the package link with "&showAll=1".
	 */
	public static String getMoreGamesURL() 
	{
		String gameUrl = "http://m.studio.example";
		
		if( mUtil.getProperty("BUILD_TYPE").equals("google") )
			gameUrl = "market://search?q=pub:%22Example%20Studio%22";
		else if (mUtil.getProperty("BUILD_TYPE").equals("amazon")) 
		{
			gameUrl = "amzn://apps/android?p=" + mGameInfo.getPackageName() + "&showAll=1";
		}
		
		return gameUrl;
	}

	/**
	 * A returnAct of 0 means a single matching target is started without expecting a result.
	 */
	public static void shareViaApp(String targetApp, String text, String fileName)
	{
		shareViaApp( targetApp, text, fileName, 0 );
	}
	
    /**
     * Finds every activity that accepts an ACTION_SEND of image/jpeg and keeps those whose
     * lowercased package or class name contains targetApp. Because only the candidates are
     * lowercased, targetApp has to be lowercase to match. Nothing happens when no activity handles
     * the share.
     */
    public static void shareViaApp(String targetApp, String text, String fileName, int returnAct)
    {
    	boolean matchedTarget = false;
    	 
    	List<Intent> targetedShareIntents = new ArrayList<Intent>();
    	Intent share = new Intent(android.content.Intent.ACTION_SEND);
    	share.setType("image/jpeg");

    	
    	List<ResolveInfo> resInfo = instance.getPackageManager().queryIntentActivities(share, 0);
    	if (!resInfo.isEmpty())
    	{
    		for (ResolveInfo info : resInfo)
    		{
    			// A fresh intent for each match keeps one target's package, extras and grants
    			// apart from the next.
    			share = new Intent(android.content.Intent.ACTION_SEND);
    			share.setType("image/jpeg");
    			//This is for direct - for sharing where an app cannot be selected
    			if (info.activityInfo.packageName.toLowerCase().contains(targetApp) || info.activityInfo.name.toLowerCase().contains(targetApp))
    			{
    				share.putExtra(Intent.EXTRA_TEXT, text);
    				if (fileName != null)
    				{
    					// The authority is the app package plus ".provider", for example
    					// p.provider. Read access is granted to the matched package, and the
    					// intent also carries the read flag.
    					Uri bmpUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(fileName));
    					share.putExtra(Intent.EXTRA_STREAM, bmpUri);
    					mContext.grantUriPermission( info.activityInfo.packageName, bmpUri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
    				}
    				share.setPackage(info.activityInfo.packageName);
    				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    				targetedShareIntents.add(share);
    				matchedTarget = true;
    			}
    		}
    		
    		// On the Amazon market, a Facebook share that matched nothing is retried against the
    		// unified share activity whose name contains "com.amazon.unifiedsharefacebook".
    		if (m_marketType == MARKET_TYPE_AMAZON && matchedTarget == false && targetApp.contains("facebook"))
    		{
        		for (ResolveInfo info : resInfo)
        		{
        			share = new Intent(android.content.Intent.ACTION_SEND);
        			share.setType("image/jpeg");

        			if (info.activityInfo.packageName.toLowerCase().contains("com.amazon.unifiedsharefacebook") || info.activityInfo.name.toLowerCase().contains("com.amazon.unifiedsharefacebook"))
        			{
        				share.putExtra(Intent.EXTRA_TEXT, text);
        				if (fileName != null)
        				{
        					Uri bmpUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(fileName));
        					share.putExtra(Intent.EXTRA_STREAM, bmpUri);
        					mContext.grantUriPermission( info.activityInfo.packageName, bmpUri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
        				}
        				share.setPackage(info.activityInfo.packageName);
        				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        				targetedShareIntents.add(share);
        			}
        		}
    		}

	    	// With no targets it only logs. With one target it starts that target directly, and
	    	// uses startActivityForResult only when returnAct is positive.
	    	if( targetedShareIntents.size() < 1 )
	    	{
	    		logAJavaTools( "No intents found to share" );
	    	}
	    	else if( targetedShareIntents.size() == 1 )
	        {
	            if( returnAct > 0 )
	            {
	                instance.startActivityForResult(targetedShareIntents.remove(0), returnAct );
	            }
	            else
	            {
	                instance.startActivity( targetedShareIntents.remove(0) );
	            }
	        }
	    	else
	    	{
		    	// With several targets, the first becomes the chooser's base intent and the rest
		    	// are added as initial intents. returnAct is not used on this path.
		    	Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
		    	chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		    	instance.startActivity(chooserIntent);
	    	}
    	}
   }
    
    public static void iapTick(){}
    public static void logAJavaTools( final String msg ) 
    {
    }

    public static void LogDebug( final String tag, final String msg )
    {
    }

    public static void LogError( final String tag, final String msg )
    {
    }

    /**
     * Native purchase callback, callable once onCreate has loaded the native library.
     */
    public static native boolean onPurchaseResponse( boolean bSuccess, String id, String userData );
}
