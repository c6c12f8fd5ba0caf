package com.nordanix.plugins.asocial;

public class BuildConfig {
    public static String VERSION_NAME = "6.4.2" + " + Twitter + Cloud Save";
}
