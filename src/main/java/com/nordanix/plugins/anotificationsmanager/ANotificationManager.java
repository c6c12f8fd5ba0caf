/*
 * Schedules local notifications and a repeating server-check alarm through AlarmManager, all
 * delivered as broadcasts to NotificationReceiver. Init must run first: it stores the platform
 * environment, opens the SharedPreferences file, persists configuration, clears shown
 * notifications and starts the check if enabled. Every other method reaches the Activity through
 * platformEnvironment, so calls before Init fail, some silently inside catch blocks.
 * Game-scheduled alarms are appended to the LOG preference so that ClearScheduledNotifications can
 * rebuild matching PendingIntents and cancel them. The ENABLED preference, true when unset, gates
 * scheduling and decides which logged alarms are cancelled.
 */
package com.nordanix.plugins.anotificationsmanager;

import static com.nordanix.plugins.anotificationmanager.ANotificationManager.toLogField;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.nordanix.plugins.anotificationmanager.NotificationReceiver;

import java.io.File;

public class ANotificationManager
{
	//----------------------------------------------------------
	//----------.----------.----------.----------.----------.'
	private static boolean DEBUG = false;
	/**
	 * TRUE_DEBUG is only the caller's flag and is what gets persisted; DEBUG is also turned on by
	 * a marker file and controls logging and the check period.
	 */
	private static boolean TRUE_DEBUG = false;
	
	/**
	 * Periods in milliseconds; the one-minute values replace the normal ones when DEBUG is set.
	 */
	public static final long DEBUG_S3_CHECK_FREQUENCY = 60*1000L; // 1 min
	public static final long DEBUG_GWALLET_CHECK_FREQUENCY = 60*1000L; // 1 min
	public static final long DEBUG_GWALLET_FRQ_CHECK_FREQUENCY = 60*1000L; // 1 min
	
	/**
	 * 60*60*1000 = 3,600,000 ms, one hour.
	 */
	public static final long S3_CHECK_FREQUENCY = 60*60*1000L; // 1 hour
	public static final long GWALLET_CHECK_FREQUENCY = 24*60*60*1000L; // 24 hours
	public static final long GWALLET_FRQ_CHECK_FREQUENCY = 60*60*1000L; // 1 hour
	
	/**
	 * PendingIntent request codes; an alarm is identified by code plus intent, so cancelling must
	 * reuse the same code.
	 */
	public static final int INDEX_LEGACY = 0;
	public static final int INDEX_S3 = 1;
	public static final int INDEX_GWALLET = 2;
	public static final int INDEX_GWALLET_FRQ = 3;
	
	public static final String SHAREDPREF_NAME = "anm";
	
	public static final String SHAREDPREF_KEY_LAST_UPDATE = "LAST_UPDATE";
	public static final String SHAREDPREF_KEY_ENABLED = "ENABLED";
	public static final String SHAREDPREF_KEY_LOG = "LOG";
	public static final String SHAREDPREF_KEY_SERVERURL = "SERVERURL";
	public static final String SHAREDPREF_KEY_DEBUG = "DEBUG";
	public static final String SHAREDPREF_KEY_BUILD_TYPE = "BUILD_TYPE";
	public static final String SHAREDPREF_KEY_GW_STORE = "GW_STORE";
	public static final String SHAREDPREF_KEY_GW_SKU = "GW_SKU";
	public static final String SHAREDPREF_KEY_GW_URL = "GW_URL";
	
	public static final String SHAREDPREF_KEY_GW_LAST_UPDATE = "GW_LAST_UPDATE";
	public static final String SHAREDPREF_KEY_GW_FREQUENCY = "GW_FREQUENCY";
	
	/**
	 * Created lazily; each entry point re-checks for null because any of them may run before Init.
	 */
	private static SharedPreferences sprefs;
	private static ANotificationsManagerPlatformEnvironment platformEnvironment;
	
	private static final String VERSION = "2.2.3";
	
	public static void Init( ANotificationsManagerPlatformEnvironment env, boolean debug, String buildType, String gwStore, String gwSKU, String gwURL, String serverURL )
	{
		TRUE_DEBUG = debug;
		// Debug output can also be forced by a marker file in external storage, without the caller
		// passing debug.
		DEBUG = ( TRUE_DEBUG || ( new File( Environment.getExternalStorageDirectory().toString()+"/.gludebug") ).exists() );
		
		platformEnvironment = env;
		// Opened only once; later Init calls keep the existing instance.
		if ( sprefs == null )
		{ sprefs = platformEnvironment.getCurrentActivity().getSharedPreferences( SHAREDPREF_NAME, Context.MODE_PRIVATE ); }
		
		Log( "Init( "+debug+", "+buildType+", "+gwStore+", "+gwSKU+", "+gwURL+", "+serverURL+" )" );
		Log( "ANotificationManager Version: "+VERSION);
		
		String deviceId = Settings.Secure.getString( platformEnvironment.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID );
		Log( "ANDROID_ID: "+deviceId);
		
		SharedPreferences.Editor edit = sprefs.edit();
		// The debug key is stored only when true and removed otherwise, so a reader sees its
		// absence as false.
		if ( TRUE_DEBUG )
		{ edit.putBoolean( SHAREDPREF_KEY_DEBUG, TRUE_DEBUG ); }
		else
		{ edit.remove( SHAREDPREF_KEY_DEBUG ); }
		edit.putString( SHAREDPREF_KEY_BUILD_TYPE, buildType );
		edit.putString( SHAREDPREF_KEY_GW_STORE, gwStore );
		edit.putString( SHAREDPREF_KEY_GW_SKU, gwSKU );
		edit.putString( SHAREDPREF_KEY_GW_URL, gwURL );
		
		// The override is stored only when versionName is not "1.0.0" and versionCode exceeds 100:
		// "1.2.0" with code 120 stores it, "1.0.0" or code 90 ignores it. If the package lookup
		// throws, including a null versionName, it is stored anyway. A null or empty serverURL
		// removes any earlier override.
		if ( serverURL != null && !serverURL.equals( "" ) )
		{
			// check to see if this is the first release, in which case serverURL should be ignored
			try {
				if ( !platformEnvironment.getCurrentActivity().getPackageManager().getPackageInfo( platformEnvironment.getCurrentActivity().getPackageName(), 0 ).versionName.equals( "1.0.0" ) &&
					 platformEnvironment.getCurrentActivity().getPackageManager().getPackageInfo( platformEnvironment.getCurrentActivity().getPackageName(), 0 ).versionCode > 100 )
				{
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					LogError( "**********                WARNING                **********" );
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					LogError( "Using legacy URL override.");
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					
					edit.putString( SHAREDPREF_KEY_SERVERURL, serverURL );
				}
				else
				{
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					LogError( "**********                WARNING                **********" );
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					LogError( "Attempted to use URL override on initial release, ignoring.");
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
					LogError( "***********************************************************" );
				}
			} catch (Exception e) {
				if ( DEBUG ) { e.printStackTrace(); }
				edit.putString( SHAREDPREF_KEY_SERVERURL, serverURL );
			}
		}
		else
		{ edit.remove( SHAREDPREF_KEY_SERVERURL ); }
		// Committed synchronously so the stored configuration is in place before alarms are
		// scheduled below.
		edit.commit();
		
		// Every Init dismisses notifications currently shown for the app.
		ClearActiveNotifications();
		
		if ( sprefs.getBoolean( SHAREDPREF_KEY_ENABLED, true ) )
		{ ScheduleServerChecks(); }
	}
	
	//----------------------------------------------------------
	//----------.----------.----------.----------.----------.'
	// [S-] Schedule Notifications
	public static void ScheduleNotificationSecFromNow( int sec, String message, String url )
	{
		Log( "ScheduleNotificationSecFromNow( "+sec+", "+message+", "+url+" )" );
		// The 1000L literal makes the product a long, so large values do not overflow int; sec =
		// 3600 schedules 3,600,000 ms ahead.
		ScheduleNotificationMillisFromEpoch( System.currentTimeMillis() + (sec*1000L), message, url );
	}
	
	public static void ScheduleNotificationMillisFromEpoch( long mills, String message, String url )
	{
		Log( "ScheduleNotificationMillisFromEpoch( "+mills+", "+message+", "+url+" )" );
		// Does nothing, without reporting it, when disabled or when no Activity is available.
		if ( IsEnabled() && platformEnvironment.getCurrentActivity() != null )
		{
			// build alarm
			Intent iAlarm = new Intent( platformEnvironment.getCurrentActivity(), NotificationReceiver.class );
			iAlarm.putExtra( "time", mills );
			iAlarm.putExtra( "message", message );
			iAlarm.putExtra( "url", url );
			iAlarm.putExtra( "source", "game");
			// The request code is the time cast to int, keeping only its low 32 bits; two
			// notifications for the same millisecond share a PendingIntent, and
			// FLAG_UPDATE_CURRENT makes the later extras replace the earlier ones.
			PendingIntent pi = PendingIntent.getBroadcast( platformEnvironment.getCurrentActivity(), (int) mills, iAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
			AlarmManager am = (AlarmManager) platformEnvironment.getCurrentActivity().getSystemService( Context.ALARM_SERVICE );
			am.set( AlarmManager.RTC_WAKEUP, mills, pi );
			
			// log alarm
			if ( sprefs == null )
			{ sprefs = platformEnvironment.getCurrentActivity().getSharedPreferences( SHAREDPREF_NAME, Context.MODE_PRIVATE ); }
			// Each entry is appended as "time|message|url|game;", e.g. "5000|hi|u|game;", where
			// time is later parsed back into the request code.
			String log = sprefs.getString( SHAREDPREF_KEY_LOG, "" );
			log += mills+"|"+toLogField( message )+"|"+toLogField( url )+"|game;";
			SharedPreferences.Editor edit = sprefs.edit();
			edit.putString( SHAREDPREF_KEY_LOG, log );
			edit.commit();
		}
	}
	// [E-] Schedule Notifications
	//----------------------------------------------------------
	//----------.----------.----------.----------.----------.'
	// [S-] Clear
	public static void ClearActiveNotifications()
	{
		Log( "ClearActiveNotifications()" );
		try
		{
			// Exceptions are swallowed so that Init continues even when the Activity or service is
			// unavailable.
			NotificationManager nm = (NotificationManager) platformEnvironment.getCurrentActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			nm.cancelAll();
		}
		catch( Exception e )
		{}
	}
	
	public static void ClearScheduledNotifications()
	{
		Log( "ClearScheduledNotifications()" );
		try
		{
			if ( sprefs == null )
			{ sprefs = platformEnvironment.getCurrentActivity().getSharedPreferences( SHAREDPREF_NAME, Context.MODE_PRIVATE ); }
			
			// PendingIntent matching ignores extras, so this bare intent matches the alarms
			// scheduled with message and url extras.
			Intent in = new Intent( platformEnvironment.getCurrentActivity(), NotificationReceiver.class );
			AlarmManager am = (AlarmManager) (platformEnvironment.getCurrentActivity().getSystemService( Context.ALARM_SERVICE) );
			
			String log = sprefs.getString( SHAREDPREF_KEY_LOG, null );
			if ( log != null )
			{
				int iDiv;
				long time;
				String newLog = "";
				// Any malformed entry throws in the parsing below; the outer catch then abandons
				// the pass before the log is rewritten, so the stored log stays unchanged.
				String[] aLog = log.split( ";" );
				for ( int ii = 0; ii < aLog.length; ii++ )
				{
					iDiv = aLog[ii].indexOf( "|" );
					time = Long.parseLong( aLog[ii].substring( 0, iDiv ) );
					// While enabled, only entries not ending in "game" are kept; game entries are
					// always cancelled, and when disabled every entry is cancelled.
					if ( sprefs.getBoolean( SHAREDPREF_KEY_ENABLED, true ) && !aLog[ii].endsWith( "game" ) )
					{
						newLog += aLog[ii]+";";
					}
					else
					{
						// now we can finally cancel the PendingIntent
						PendingIntent pi = PendingIntent.getBroadcast( platformEnvironment.getCurrentActivity(), (int) time, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
						am.cancel(pi);
					}
				}
				
				SharedPreferences.Editor edit = sprefs.edit();
				// When nothing remains the key is removed, so the next read returns null and skips
				// parsing.
				if ( newLog.equals( "" ) )
				{ edit.remove( SHAREDPREF_KEY_LOG ); }
				else
				{ edit.putString( SHAREDPREF_KEY_LOG, newLog ); }
				edit.commit();

			}
		}
		catch ( Exception e )
		{ }
	}
	// [E-] Clear
	//----------------------------------------------------------
	//----------.----------.----------.----------.----------.'
	// [S-] Enable/Disable
	public static boolean IsEnabled()
	{
		Log( "IsEnabled()" );
		if ( sprefs == null )
		{ sprefs = platformEnvironment.getCurrentActivity().getSharedPreferences( SHAREDPREF_NAME, Context.MODE_PRIVATE ); }
		// Notifications count as enabled until SetEnabled(false) has been stored.
		return sprefs.getBoolean( SHAREDPREF_KEY_ENABLED, true );
	}
	
	public static void SetEnabled( boolean value )
	{
		Log( "SetEnabled("+value+")" );
		if ( sprefs == null )
		{ sprefs = platformEnvironment.getCurrentActivity().getSharedPreferences( SHAREDPREF_NAME, Context.MODE_PRIVATE ); }
		
		// XOR is true only when the stored value differs: stored true and value false gives true
		// and triggers cancellation; repeating the same value only rewrites the flag.
		boolean stateChanging = ( sprefs.getBoolean( SHAREDPREF_KEY_ENABLED, true ) ^ value );
		
		SharedPreferences.Editor edit = sprefs.edit();
		edit.putBoolean( SHAREDPREF_KEY_ENABLED, value );
		edit.commit();
		
		if ( stateChanging )
		{
			if ( value )
			{ ScheduleServerChecks(); }
			else
			{
				// The false flag is already committed, so ClearScheduledNotifications cancels
				// every logged alarm rather than keeping any.
				CancelServerChecks();
				ClearScheduledNotifications();
			}
		}
	}
	// [E-] Enable/Disable
	//----------------------------------------------------------
	//----------.----------.----------.----------.----------.'
	// [S-] Server Checks
	private static void ScheduleServerChecks()
	{
		Log( "ScheduleServerChecks()" );
		// First fires about one second from now and then repeats every period; AlarmManager
		// replaces an existing alarm for an equal PendingIntent, so calling Init on each launch
		// keeps a single check alarm.
		AlarmManager am = (AlarmManager) (platformEnvironment.getCurrentActivity().getSystemService( Context.ALARM_SERVICE ));
		
		Intent iAlarm = new Intent( platformEnvironment.getCurrentActivity(), NotificationReceiver.class );
		iAlarm.putExtra( "message", "s3check" );
		PendingIntent pi = PendingIntent.getBroadcast( platformEnvironment.getCurrentActivity(), INDEX_S3, iAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
		am.setInexactRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000, ( DEBUG ? DEBUG_S3_CHECK_FREQUENCY : S3_CHECK_FREQUENCY ), pi );
		// 3600000 is one hour
	}
	
	private static void CancelServerChecks()
	{
		Log( "CancelServerChecks()" );
		Intent iAlarm = new Intent( platformEnvironment.getCurrentActivity(), NotificationReceiver.class );
		AlarmManager am = (AlarmManager) (platformEnvironment.getCurrentActivity().getSystemService( Context.ALARM_SERVICE ));
		
		PendingIntent pi;
		
		
		// Cancels both request code 0 and INDEX_S3; the extras-free intent still matches the alarm
		// scheduled with the "s3check" extra.
		pi = PendingIntent.getBroadcast( platformEnvironment.getCurrentActivity(), INDEX_LEGACY, iAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE ); // legacy intent
		am.cancel( pi );
		
		pi = PendingIntent.getBroadcast( platformEnvironment.getCurrentActivity(), INDEX_S3, iAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE ); // s3check alarm
		am.cancel( pi );
	}
	// [E-] Server Checks
	//----------------------------------------------------------
	//----------.----------.----------.----------.----------.'
	// [S-] Logging
	private static void Log( String msg )
	{ if ( DEBUG ) { Log.d( "ANotificationManager", msg ); } }
	
	/**
	 * Error output is also gated by DEBUG, so the warning banners in Init appear only in debug
	 * runs.
	 */
	private static void LogError( String msg )
	{ if ( DEBUG ) { android.util.Log.e( "ANotificationManager", msg ); } }
	// [E-] Logging
	//----------------------------------------------------------
}
