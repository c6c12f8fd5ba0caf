// Stand-in for Google Play services' GoogleApiAvailability (play-services-base, served only as an AAR). It answers
// from the device's package manager: SUCCESS when the Google Play services app is installed and new enough,
// SERVICE_VERSION_UPDATE_REQUIRED when it is older than this client (or than the version the caller asks for),
// SERVICE_MISSING when it is absent.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return isGooglePlayServicesAvailable(context, GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /** As above, with the lowest Google Play services version code the caller accepts. */
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Only presence and version are checked, unlike the real class, which also reports a
        // Google Play services app that is disabled (SERVICE_DISABLED) or fails its signature
        // check (SERVICE_INVALID).
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.getLongVersionCode() < minApkVersion
                    ? ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED : ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** Shows the error's dialog when the player can resolve it; returns whether a dialog was shown. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        GoogleApiAvailabilityLight light = GoogleApiAvailabilityLight.getInstance();
        if (!light.isUserResolvableError(errorCode)) {
            return false;
        }
        // A plain alert with only an OK button, and requestCode goes unused; the real class shows
        // a dialog fragment whose button starts the fix (install, update or enable) and reports
        // back under requestCode.
        new AlertDialog.Builder(activity).setMessage(light.getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null).show();
        return true;
    }
}
