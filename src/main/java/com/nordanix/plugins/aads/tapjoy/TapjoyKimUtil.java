/*
 * Picks an identifier for the device and keeps it in static fields, along with a SHA-256 hex hash
 * of it. getNewTapjoyDeviceID(Activity) tries the telephony ID, then the serial number, then
 * android_id, and stores the result and a label for its source. obtainCarrierInformation first
 * runs that chain, then repeats a similar chain of its own into deviceID, identifyingID and
 * sha2DeviceID. A candidate that is null, empty or a known placeholder such as "0" makes the code
 * try the next source where one remains, and accepted values are lowercased. isPermissionGranted
 * gates the telephony read, and the no-argument getters return what the last run stored, or "" if
 * none has run.
 */
package com.nordanix.plugins.aads.tapjoy;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.nordanix.blammo.Blammo;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TapjoyKimUtil {
	
	private static final XLogger log = XLoggerFactory
			.getXLogger(TapjoyKimUtil.class);
	/**
	 * Holds the package manager fetched by the latest isPermissionGranted call that got past its
	 * null-activity check.
	 */
	private static PackageManager packageManager;
	/**
	 * Identifier chosen by obtainCarrierInformation. It starts as "" and can become null, for
	 * example when the telephony read throws and no android_id fallback runs, or when hashing
	 * throws.
	 */
	private static String deviceID = "";
	/**
	 * Label naming the source of deviceID: "deviceID-telephony", "deviceID-serial" or "androidID".
	 */
	private static String identifyingID = "";
	/**
	 * Result and source label of the getNewTapjoyDeviceID(Activity) chain, kept apart from
	 * deviceID and identifyingID. The labels used are "deviceID-telephony", "deviceID-serial" and
	 * "deviceID-android_id".
	 */
	private static String newTapjoyDeviceID = "";
	private static String newTapjoyIdentifyingID = "";
	/**
	 * Lowercase hex SHA-256 of deviceID, 64 characters long. Only obtainCarrierInformation writes
	 * it, and it is left unchanged when deviceID is null.
	 */
	private static String sha2DeviceID = "";
	// Weak, so that this static field does not keep a destroyed activity and its views.
	private static WeakReference<Activity> instance = null;
	
    /**
     * Tries to obtain the device ID from telephony, the serial number or "android_id"
     */
    public static void getNewTapjoyDeviceID(Activity act__)
    {
    	instance = new WeakReference<Activity>(act__); 
        // 1 means a usable ID is held and 0 means the next source must be tried. It starts at 1,
        // and every failing branch below sets it to 0.
        int is_known_deviceID = 1;
        
        TelephonyManager telephonyManager = (TelephonyManager) act__.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            // Without the manifest permission the telephony read is skipped and the chain moves on
            // to the serial number.
            if(isPermissionGranted("android.permission.READ_PHONE_STATE", act__))
            {
	    		try
	    	    {
	    			
	    			// The label is set before the value is checked, so a rejected telephony ID
	    			// still leaves "deviceID-telephony" in place until a later step overwrites it.
	    			newTapjoyDeviceID = telephonyManager.getDeviceId();
	    			newTapjoyIdentifyingID = "deviceID-telephony";
	    			
	    			log.debug("GetDeviceID", "deviceID: " + newTapjoyDeviceID);
	    			if (newTapjoyDeviceID == null)
	    			{
		                log.error("GetDeviceID", "Telephony Device ID is NULL.");
		                is_known_deviceID = 0; // unknown deviceID
	    			}
	                else if (newTapjoyDeviceID.length() == 0 || newTapjoyDeviceID.equals("000000000000000") || newTapjoyDeviceID.equals("0"))
	                {
	                    log.error("GetDeviceID", "Telephony Device ID is empty or an emulator.");
	                    is_known_deviceID = 0; // unknown deviceID
	                }
	                else
	                {
	                    // Accepted IDs are lowercased with the default locale, so "A1B2" becomes
	                    // "a1b2".
	                    newTapjoyDeviceID = newTapjoyDeviceID.toLowerCase(Locale.getDefault());
	                }
	    	    }
	    		catch (Exception e)
	      	    {
	      	    	log.error("GetDeviceID", "Telephony Device ID error: " + e.toString());
	                // A thrown read clears the value to null rather than leaving a stale one.
	                newTapjoyDeviceID = null;
	      	    	is_known_deviceID = 0; // unknown deviceID
	      	    }
            }
            else
            {
            	log.debug("GetDeviceID", "Telephony Device ID - no permission");
            	is_known_deviceID = 0; // unknown deviceID
            }
        }
        else
        {
        	is_known_deviceID = 0; // unknown deviceID
        }
        
        // trying to get serial number for Android 2.3+ (API level 9+)
        if(is_known_deviceID == 0
        	&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )	// only if device can not get deviceID
    		{
	        	// The serial comes from getNewSerial, which reads Build.SERIAL by reflection and
	        	// returns null on failure. "unknown" is rejected here as well as the telephony
	        	// placeholders.
	        	try
        		{
	        		log.debug("GetDeviceID", "Android SDK version: " + Build.VERSION.SDK_INT);
			        log.debug("GetDeviceID", "Try to get device serial number.");
			        newTapjoyDeviceID = getNewSerial();
			        newTapjoyIdentifyingID = "deviceID-serial";
			        
					if (newTapjoyDeviceID == null)
					{
			            log.error("GetDeviceID", "Device serial number is NULL.");
			            is_known_deviceID = 0; // unknown deviceID
					}
			        else if (newTapjoyDeviceID.length() == 0 ||
			        		newTapjoyDeviceID.equals("000000000000000") ||
			        		newTapjoyDeviceID.equals("0") ||
			        		newTapjoyDeviceID.equals("unknown"))
			        {
		                log.error("GetDeviceID", "Device serial number is empty or an emulator.");
		                is_known_deviceID = 0; // unknown deviceID
			        }
			        else
			        {
		                newTapjoyDeviceID = newTapjoyDeviceID.toLowerCase(Locale.getDefault());
		                // Setting 1 here is what keeps the android_id step from running.
		                is_known_deviceID = 1;
			        }
			    }
	    		catch (Exception e)
	      	    {
	      	    	log.error("GetDeviceID", "Device serial Device ID error: " + e.toString());
	                newTapjoyDeviceID = null;
	      	    }
    		}
        
        // If android_id is null, newTapjoyDeviceID and its label stay as the earlier steps left
        // them, which may be a rejected value or null.
        if(is_known_deviceID == 0)	// only if device can not get deviceID
        {
        	// Get "android_id"
	        try 
	        {
				ContentResolver cr = act__.getContentResolver();
		
				String android_id = Secure.getString(cr,Secure.ANDROID_ID); 
	
			    if (android_id != null)
			    {
			    	newTapjoyDeviceID = android_id.toLowerCase();
			    	newTapjoyIdentifyingID = "deviceID-android_id";
			    }
			} catch (Exception e) {
				log.error("GetDeviceID", "Error getting android_id: " + e.toString());
			    newTapjoyDeviceID = null;
			}
        }
              
    }

    /**
     * Tries to obtain the deviceID and its SHA-256 hash
     */
    public static void obtainCarrierInformation(Activity act)
    {
    	// True while no usable telephony or serial ID is held. It decides whether the serial
    	// replaces deviceID and whether the hash is taken inside the telephony block.
    	boolean doesDeviceUseHashedID = true; // default
    	// The separate chain fills newTapjoyDeviceID first. The steps below do not read its result
    	// and build deviceID on their own.
    	getNewTapjoyDeviceID(act);
    	
    	instance = new WeakReference<Activity>(act);
        TelephonyManager telephonyManager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service, only the telephony step is skipped: the android_id fallback
        // and the hash below still run.
            //
            //Get and store the unique device ID for the current user 
            //and a hashed version of it for tracking actions
            //
        	if(telephonyManager != null)
            {
            	if(isPermissionGranted("android.permission.READ_PHONE_STATE", act))
                {
    	    		try
    	    	    {
    	    			deviceID = telephonyManager.getDeviceId();
    	    			identifyingID = "deviceID-telephony";
    	    			
    	    			log.debug("TapjoyConnect", "deviceID: " + deviceID);
    	    			if (deviceID == null)
    	    			{
    		                log.error("TapjoyConnect", "Device id is null.");
    	                	doesDeviceUseHashedID = true;
    	    			}
    	                else if (deviceID.length() == 0 || deviceID.equals("000000000000000") || deviceID.equals("0"))
    	                {
    	                    log.error("TapjoyConnect", "Device id is empty or an emulator.");
    	                	doesDeviceUseHashedID = true;
    	                }
    	                else
    	                {
    	                	doesDeviceUseHashedID = false;
    	                    deviceID = deviceID.toLowerCase(Locale.getDefault());
    	                }
    	    			
    	                // trying to get serial number for Android 2.3+ (API level 9+)
    	                log.debug("TapjoyConnect", "ANDROID SDK VERSION: " + Build.VERSION.SDK_INT);
    	                // The serial step runs only for API levels 9 through 27 and only inside
    	                // this permission-checked block, so without READ_PHONE_STATE or a
    	                // telephony service no serial is tried here.
    	                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
    	                {
    	                    log.debug("TapjoyConnect", "TRYING TO GET SERIAL OF 2.3+ DEVICE...");
    	                    String serial = getSerial();   
    	                    if(doesDeviceUseHashedID) // if deviceID is not available (empty, etc)
    	                    {	
    	                    	// The serial replaces deviceID only when the telephony ID was
    	                    	// unusable. A valid telephony ID is kept, and so is its label.
    	                    	deviceID = serial;
    	                    	identifyingID = "deviceID-serial";
    	                    }
    	                    
    	                    // When the telephony ID was valid, this re-checks it, already
    	                    // lowercased, and keeps it. When the serial is a placeholder such as
    	                    // "UNKNOWN", the flag stays true and no hash is taken in this block.
    	                    if (deviceID == null)
    	                    {
    	                        log.error("TapjoyConnect", "SERIAL: Device id is null.");
    	                        doesDeviceUseHashedID = true;
    	                    }
    	                    else if (deviceID.length() == 0 ||
    	                    		deviceID.equals("000000000000000") ||
    	                    		deviceID.equals("0") ||
    	                    		deviceID.equals("UNKNOWN") ||
    	                    		deviceID.equals("unknown") ||
    	                    		deviceID.equals("Build#UNKNOWN") ||
    	                    		deviceID.equals("build#unknown"))
    	                    {
    	                        log.error("TapjoyConnect", "SERIAL: Device id is empty or an emulator.");
    	                    }
    	                    else
    	                    {
    	                        doesDeviceUseHashedID = false;
    	                        deviceID = deviceID.toLowerCase(Locale.getDefault());
    	                    }
    	                }
    	                
    	                if(!doesDeviceUseHashedID)
    	                {
    	                	sha2DeviceID = SHA256(deviceID);
    	                }
    	    	    }
    	    		catch (Exception e)
    	      	    {
    	      	    	// Any exception in this block sets deviceID to null, which sends the code
    	      	    	// into the android_id fallback below.
    	      	    	log.error("TapjoyConnect", "Cannot get deviceID. e: " + e.toString());
    	                deviceID = null;
    	      	    }
                }
                else
                {
                	log.debug("TapjoyConnect", "*** ignore deviceID");
                }
            }
            
            // get "android_id" if device ID cannot be obtained
            		if(deviceID == null
            		|| deviceID.isEmpty() 
            		|| deviceID.length() == 0 
            		|| deviceID.equals("000000000000000") 
            		|| deviceID.equals("0")
            		|| deviceID.equals("UNKNOWN")
            		|| deviceID.equals("unknown")
            		|| deviceID.equals("Build#UNKNOWN")
            		|| deviceID.equals("build#unknown"))
            {
	        	// android_id is read through the current activity of
	        	// Blammo.mAJTPlatformEnvironment, not the act argument, and only when that
	        	// environment is set. Otherwise deviceID keeps its value.
	        	if(Blammo.mAJTPlatformEnvironment != null)
	        	{
	        		ContentResolver cr = Blammo.mAJTPlatformEnvironment.getCurrentActivity().getContentResolver();

	    			String android_id = Secure.getString(cr,Secure.ANDROID_ID);
	    			// The android_id value and the "androidID" label are stored even when the
	    			// checks below reject the value. Only an accepted value is lowercased.
	    			deviceID = android_id;
	    			identifyingID ="androidID";
	    	        
	    			if (deviceID == null)
	    			{
	    	            log.error("TapjoyConnect", "SERIAL: Device id is null.");
	    			}
	    	        else if (deviceID.length() == 0 ||
	    	        		deviceID.equals("000000000000000") ||
	    	        		deviceID.equals("0") ||
	    	        		deviceID.equals("unknown"))
	    	        {
	                    log.error("TapjoyConnect", "SERIAL: Device id is empty or an emulator.");
	                    
	    	        }
	    	        else
	    	        {
	                    deviceID = deviceID.toLowerCase(Locale.getDefault());
	    	        }
	        	}
            }
         // Calculate Hash for deviceID
            try 
            {
            		// Any non-null deviceID is hashed here, including a placeholder kept from the
            		// android_id step, so sha2DeviceID can hold the hash of "0". A hash taken at
            		// the earlier step is recomputed over the same value.
            		if(deviceID != null)
            		{
            			sha2DeviceID = SHA256(deviceID);
            		}
    		} catch (Exception e) {
    			log.error("TapjoyConnect", "Cannot get deviceID SHA256. e: " + e.toString());
                // A hashing failure clears deviceID, so getTapjoyDeviceID then returns null while
                // sha2DeviceID keeps its previous value.
                deviceID = null;
    		}
    }

    /**
     * This function hashes the input string message with SHA-256
     * 
     * @param message
     *         - The message to hash
     * @return hex string of the hashed message
     * @throws UnsupportedEncodingException 
     * @throws NoSuchAlgorithmException 
     */ 
    private static String SHA256(String message) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return hashAlgorithm("SHA-256", message);
    }
    
    // Creates the hash value
    private static String hashAlgorithm(String type, String stringToHash) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    	// getInstance throws NoSuchAlgorithmException for an algorithm name the platform lacks,
    	// and obtainCarrierInformation catches and logs it.
    	MessageDigest messageDigest = MessageDigest.getInstance(type);
    	// ISO-8859-1 encodes one byte per char, so the char count from length() equals the byte
    	// count. Chars outside that charset become '?' before hashing.
    	messageDigest.update(stringToHash.getBytes("iso-8859-1"), 0, stringToHash.length());
    	byte[] hash = messageDigest.digest();
    	return convertToHex(hash);
    }
    
 // Converts the byte array to a hex string
    private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            // The byte is sign-extended to int before the shift, and the mask keeps only the high
            // nibble. For byte 0xA5 (-91), the int 0xFFFFFFA5 shifts to 0x0FFFFFFA, which masks to
            // 0xA.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs exactly twice per byte, high nibble then low nibble, because the test
            // sees two_halfs as 0 and then 1. Byte 0xA5 yields "a5", and a 32-byte SHA-256 digest
            // yields 64 lowercase hex chars.
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    }
    
    
    /**
     * Checks to see if app has a permission
     * @param permission
     * @param act
     * @return true if permission is granted; false if not
     */
    public static boolean isPermissionGranted(String permission, Activity act) {
		boolean pmGranted = false;
		
		// A null activity or a null package manager counts as not granted rather than throwing.
		if(act == null)
			return pmGranted;
		
		packageManager = act.getPackageManager();
		
		if(packageManager == null)
			return pmGranted;
		
		// checkPermission looks the permission up by package name, so the answer covers this app's
		// package as a whole.
		if(packageManager.checkPermission(	permission, act.getPackageName() ) == PackageManager.PERMISSION_GRANTED)
		{
			pmGranted = true;
		}
		
		return pmGranted;
    } 
       
    /**
     * Gets the serial number for Android 2.3+
     */
    private static String getSerial() {
    	// Reads the field directly. Within this class only obtainCarrierInformation calls it, and
    	// its version check keeps that call below API 28.
    	return android.os.Build.SERIAL;
    }
    
    /**
     * Reads Build.SERIAL through reflection. Because the field is static, the Build.class argument
     * to get is ignored. Any failure, including a null field value whose toString throws, is
     * logged and yields null.
     */
    public static String getNewSerial() {
    	String serial = null;
    	
    	try {
    		Class<?> c = Class.forName("android.os.Build");
    		Field serialField = c.getDeclaredField("SERIAL");
    		if (!serialField.isAccessible()) {
    			serialField.setAccessible(true);
    		}
    		serial = serialField.get(Build.class).toString();
    		log.debug("TapjoyConnect", "serial: " + serial);
    	} catch (Exception e) {
    		log.error("TapjoyConnect", e.toString());
    	}
    	
    	return serial;
    }
    
    /**
     * Returns "" until obtainCarrierInformation has run. Afterwards it may return null or an
     * android_id that was not lowercased.
     */
    public static String getTapjoyDeviceID() {
    	return deviceID;
    }
    
    /**
     * Has the same name as the chain method but takes no activity. It only returns the stored
     * result, which is "" before any run.
     */
    public static String getNewTapjoyDeviceID() {
    	return newTapjoyDeviceID;
    }
    
    /**
     * Returns the label that goes with getTapjoyDeviceID, not with getNewTapjoyDeviceID.
     */
    public static String getIdentifyingID() {
    	return identifyingID;
    }
}
