/*
 * Collects device and app facts into two string maps, one for session start and one for event
 * data, filling most entries in the constructor and letting callers change single entries through
 * chained setters. The build methods return the builder's own maps rather than copies, so setter
 * calls made after building also change what was returned. Each constructor lookup is guarded
 * separately, so a failing source is logged and only leaves its own key unset or at its earlier
 * value.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class KontagentDataBuilder {

	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
	
	private final Map<String, String> mSessionStartData = new HashMap<String, String>();
	private final Map<String, String> mEventData = new HashMap<String, String>();
	
	
	public KontagentDataBuilder(Context context) {
		init(context);
	}	
	
	/**
	 * Reads the version name of this app's own package and throws NameNotFoundException if the
	 * package manager cannot find it.
	 */
	private static String getPackageVersionName(Context context) throws PackageManager.NameNotFoundException {
		final PackageManager manager = context.getPackageManager();
		final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		return info.versionName;
	}
	
	public Map<String, String> buildSessionStartData() {
		return mSessionStartData;
	}
	
	public Map<String, String> buildEventData() {
		return mEventData;
	}
	
	public KontagentDataBuilder setRootedDevice(boolean rootedDevice) {
		mEventData.put("jb", rootedDevice ? "1" : "0");
		return this;
	}
	
	public KontagentDataBuilder setPackageVersionName(String versionName) {
		mEventData.put("ver", versionName);
		return this;
	}
		
	public KontagentDataBuilder setDeviceModel(String deviceModel) {
		mEventData.put("device_version", deviceModel);
		return this;
	}
	
	public KontagentDataBuilder setOSVersion(String osVersion) {
		mEventData.put("os_version", osVersion);
		return this;
	}
	
	/**
	 * False removes the key instead of storing "0", so the entry is present only for flagged
	 * devices.
	 */
	public KontagentDataBuilder setGluDevice(boolean gluDevice) {
		if (gluDevice) {
			mSessionStartData.put("glu_device", "1");
		} else {
			mSessionStartData.remove("glu_device");
		}
		return this;
	}
	
	public KontagentDataBuilder setCountry(String country) {
		mSessionStartData.put("country", country);
		return this;
	}
	
	public KontagentDataBuilder setLanguage(String language) {
		mSessionStartData.put("language", language);
		return this;
	}
	
	public KontagentDataBuilder setAndroidId(String androidId) {
		mSessionStartData.put("aid", androidId);
		return this;
	}
	
	public KontagentDataBuilder setDeviceId(String deviceId) {
		mSessionStartData.put("device_id", deviceId);
		return this;
	}
	
	/**
	 * A null or empty ID removes any earlier idfa entry rather than storing an empty value.
	 */
	public KontagentDataBuilder setAdvertisingId(String advertisingId) {
		if (advertisingId == null || advertisingId.isEmpty()) {
			mSessionStartData.remove("idfa");
		} else {
			mSessionStartData.put("idfa", advertisingId);
		}
		return this;
	}
	
	private void init(Context context) {
		
		try {
			// A missing package or any other failure is logged and leaves "ver" unset.
			setPackageVersionName(getPackageVersionName(context));
		} catch (Exception e) {
			mLog.error("Failed to get app version", e);
		}
		
		try {
			final String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			setAndroidId(androidId);
		} catch (Exception e) {
			mLog.error("Failed to get android ID", e);
		}

		// setup a default country if one isn't found...
		setCountry(Locale.getDefault().getCountry());
		setLanguage(Locale.getDefault().getLanguage());
		
		// Without a telephony service the locale country stays in place. Network ISO beats SIM
		// ISO, and a null or empty value falls through: network "" with SIM "fr" gives "fr", and
		// both empty keep the locale's country.
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			
			/* Order of Locale preference:
			 *   1. Network Registration
			 *   2. SIM Card
			 *   3. Device Region
			 */
			
			// Get the device ID
			try {
				// The device ID is read only when READ_PHONE_STATE is granted; otherwise device_id
				// is never set.
				if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					setDeviceId(telephonyManager.getDeviceId());
				}
			} catch (Exception e) {
				mLog.error("Failed to get device ID", e);
			}

			String networkCountryIso = null;
			try {
				networkCountryIso = telephonyManager.getNetworkCountryIso();
			} catch (Exception e) {
				mLog.error("Failed to get network country ISO", e);
			}

			String simCountryIso = null;
			try {
				simCountryIso = telephonyManager.getSimCountryIso();
			} catch (Exception e) {
				mLog.error("Failed to get SIM country ISO", e);
			}
			
			// Select network country first
			if (networkCountryIso != null && networkCountryIso.length() > 0) {
				setCountry(networkCountryIso);
			} else if (simCountryIso != null && simCountryIso.length() > 0) {
				setCountry(simCountryIso);
			}
		}

        // OS version and model go into event data rather than session-start data, each guarded so
        // a failure is logged without stopping construction.
        try {
			setOSVersion(Build.VERSION.RELEASE);
		} catch (Exception e) {
			mLog.error("Failed to get OS version", e);
		}

        try {
			setDeviceModel(Build.MODEL);
		} catch (Exception e) {
			mLog.error("Failed to get device version", e);
		}
	}
}
