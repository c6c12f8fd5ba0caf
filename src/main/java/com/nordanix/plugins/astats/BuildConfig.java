package com.nordanix.plugins.astats;

/**
 * Static build information for this library.
 */
public class BuildConfig {
	
	public static String VERSION_NAME = "2.7.13 Blammo";

}
