// Stand-in for the Facebook SDK's FacebookSdk: keeps the app id and settings that the app hands it.
package com.facebook;

public final class FacebookSdk {
    private static String applicationId;
    private static boolean legacyTokenUpgradeSupported;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setLegacyTokenUpgradeSupported(boolean supported) {
        legacyTokenUpgradeSupported = supported;
    }
}
