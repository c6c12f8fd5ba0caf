package com.nordanix.plugins.anotificationmanager;

public class BuildConfig {
	public static String VERSION_NAME = "2.2.20 (GCM disabled)";
}
