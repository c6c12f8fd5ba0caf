package com.nordanix.plugins.aunityinstaller;

public class BuildConfig
{
    public static String VERSION_NAME = "4.2.0";
}
