/*
 * Holds the application's version name as a public, mutable static string.
 */
package com.nordanix.blammo;

public class TemplateBuildConfig {
	/** Application version */
	public static String VERSION_NAME = "BLAMMO";
}
