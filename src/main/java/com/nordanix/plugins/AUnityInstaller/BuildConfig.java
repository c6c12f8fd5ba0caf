package com.nordanix.plugins.AUnityInstaller;

public class BuildConfig
{
    public static String VERSION_NAME = "4.2.0";
}
