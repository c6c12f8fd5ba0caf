package com.nordanix.plugins.astats;

import android.os.Environment;

import java.io.File;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AStats {

	/* Holds the AStats debug log */
	private static final XLogger log = XLoggerFactory.getXLogger(AStats.class);
	
	/* Whether debug logging should be enabled */
	private static boolean debug;
	
	/**
	 * Until this runs, isDebug returns false. Passing false still enables debug when a .gludebug
	 * entry exists on external storage.
	 */
	public static void init(boolean debug) {
		log.info("AStats Version: {}", BuildConfig.VERSION_NAME);
		
		/* If debug mode isn't explicitly enabled, check for the existence of a debug file on the
		   file system. */
		AStats.debug = debug || new File(Environment.getExternalStorageDirectory(), ".gludebug").exists();
	}
	
	public static void log(String msg) {
		log.debug(msg);
	}
	
	public static boolean isDebug() {
		return debug;
	}
	
}
