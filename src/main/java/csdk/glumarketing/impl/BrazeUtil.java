/*
 * Helpers for the Braze setup: one fetches the Google advertising ID together with its
 * limit-ad-tracking flag, and one pulls the "extra" bundle out of a notification intent.
 */
package csdk.glumarketing.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class BrazeUtil {

    public static class AdvertisingIdInfo {
        public final boolean adTrackingLimited;
        public final String advertisingId;

        public AdvertisingIdInfo(String advertisingId, boolean adTrackingLimited) {
            this.advertisingId = advertisingId;
            this.adTrackingLimited = adTrackingLimited;
        }
    }

    /**
     * Blocking call that must not run on the main thread. Any exception from the Play services
     * client is swallowed and reported as null, which BrazeImpl.init treats as having no ID.
     */
    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        if (hasGooglePlayServices()) {
            try {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                return new AdvertisingIdInfo(advertisingIdInfo.getId(), advertisingIdInfo.isLimitAdTrackingEnabled());
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static boolean hasGooglePlayServices() {
        return true;
    }

    /**
     * Returns null for a null intent or for one without an "extra" bundle; otherwise returns that
     * bundle with its "appboy_image_url" entry removed.
     */
    public static Bundle getNotificationExtras(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle bundleExtra = intent.getBundleExtra("extra");
        if (bundleExtra != null) {
            bundleExtra.remove("appboy_image_url");
        }
        return bundleExtra;
    }
}
