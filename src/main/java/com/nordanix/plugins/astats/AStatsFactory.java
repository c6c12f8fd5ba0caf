package com.nordanix.plugins.astats;

import android.os.Environment;

import com.nordanix.plugins.ajavatools.AJavaTools;
import com.nordanix.plugins.astats.adx.AdX;
import com.nordanix.plugins.astats.kontagent.Kontagent;
import com.nordanix.plugins.astats.nanigans.GluNanigans;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Creates the analytics clients, each bound to the one platform environment given at construction.
 * Kontagent creation runs through three overloads: a Properties copy becomes a map, device facts
 * are collected into session-start and event maps, and the last overload resolves test mode,
 * constructs the client and calls init before returning it. AdX and Nanigans are set up only
 * through their own static init calls.
 */
public class AStatsFactory {

	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
	
	private static final String GLUDEBUG_KEY_KONTAGENT_MODE = "KONTAGENT_MODE";
	
	private final AStatsPlatformEnvironment mPlatformEnvironment;

	/**
	 * Rejects null at once, because every create method passes this environment on.
	 */
	public AStatsFactory(AStatsPlatformEnvironment platformEnvironment) {
		if (platformEnvironment == null) {
			throw new NullPointerException("platformEnvironment == null");
		}
		mPlatformEnvironment = platformEnvironment;
	}
		
	private static File getGluDebugFile() {
		return new File(Environment.getExternalStorageDirectory(), ".gludebug");
	}
	
	/**
	 * Returns null when the debug file is missing, is not a regular file, or lacks KONTAGENT_MODE;
	 * read errors propagate as IOException, and the stream is closed in finally either way.
	 */
	private static String readModeOverride() throws IOException {
		// Grab the mode override from .gludebug file
		String mode = null;
		final File f = getGluDebugFile();
		if (f.exists() && f.isFile()) {
			final Properties p = new Properties();
			final InputStream gluDebug = new FileInputStream(f);
			try {
				p.load(gluDebug);
				mode = p.getProperty(GLUDEBUG_KEY_KONTAGENT_MODE);
			} finally {
				gluDebug.close();
			}
		}
		return mode;
	}
	
	public Kontagent createKontagent(Properties propertiesObj, boolean debug, Boolean testMode, boolean rootedDevice) {
		final Map<String, String> map = new HashMap<String, String>((Map) propertiesObj);
		return createKontagent(map, debug, testMode, rootedDevice);
	}
	
	/**
	 * Collects device facts with a builder bound to the current activity, then hands its
	 * session-start and event maps to the final overload.
	 */
	public Kontagent createKontagent(Map<String, String> properties, boolean debug, Boolean testMode, boolean rootedDevice) {
		
		// Check for .gludebug debugging override file
		final boolean gluDevice = getGluDebugFile().exists();

		// Build the data to be used for KT session start
		final KontagentDataBuilder kdb = new KontagentDataBuilder(mPlatformEnvironment.getCurrentActivity());
		
		kdb.setRootedDevice(rootedDevice);
		kdb.setGluDevice(gluDevice);
		kdb.setAdvertisingId(AJavaTools.getAdvertisingID());
		return createKontagent(properties, debug, testMode, kdb.buildSessionStartData(), kdb.buildEventData());
	}
	
	public Kontagent createKontagent(
			Map<String, String> properties,
			boolean debug,
			Boolean testMode,
			Map<String, String> sessionStartData,
			Map<String, String> eventData)
	{
		final String key = properties.get("ASTATS_KONTAGENT_KEY");
		
		// If test mode has not been explicitly set, check the .gludebug file
		if (testMode == null) {
			// An explicit testMode always wins; only a null value consults the debug file, and a
			// read failure is logged and treated as no override.
			String override = null;
			try {
				override = readModeOverride();
			} catch (IOException e) {
				mLog.warn("Failed to read mode override", e);
			}
			// Only a trimmed value of exactly "test" enables test mode, so " test " does, while
			// "TEST" or "live" leave testMode null, which becomes false below.
			if (override != null && override.trim().equals("test")) {
				testMode = true;
				mLog.debug("Using .gludebug Kontagent Mode override: {}", override);
			}
		}
		
		final Kontagent ret = new Kontagent(
				mPlatformEnvironment, key, debug, testMode != null ? testMode : false,
						sessionStartData, eventData);
		ret.init();
		return ret;
	}
	
	public void createAdX(boolean isFirstLaunch, boolean isDebug) {
		AdX.init(mPlatformEnvironment, isFirstLaunch, isDebug);
	}
	
	public void createNanigans(String facebookAppId,
			String uid,
			boolean isFirstLaunch,
			boolean isDebug)
	{
		GluNanigans.init(mPlatformEnvironment, facebookAppId, uid, isFirstLaunch, isDebug);
	}
}
