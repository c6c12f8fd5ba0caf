/*
 * Opens a link only when its host matches an allow-list entry, ignoring case. An allowed link gets
 * every stored query parameter appended and is viewed through an ACTION_VIEW intent; any other
 * link is dropped and, in debug builds, logged. The parameter map is shared: setQuery and
 * setCustomData change it, getQueryParams hands out the live map, and makeUrl passes it on to the
 * router.
 */
package csdk.glumarketing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The URL router's state: the hosts that may be opened, and the query parameters added to each
 * link that is opened.
 */
class UrlHandler {
    private static final String TAG = "URLROUTER";

    private final boolean mDebug;
    private final List mAllowList;
    private final Activity mActivity;
    /**
     * ConcurrentHashMap rejects null values, which is why setQuery removes the key instead of
     * storing null.
     */
    private final ConcurrentHashMap<String, Object> mQueryParams = new ConcurrentHashMap<>();

    UrlHandler(boolean debug, List allowList, Activity activity, GluMarketingCrossPromoHost crossPromoHost) {
        mDebug = debug;
        mAllowList = allowList;
        mActivity = activity;
    }

    /**
     * A null value removes the parameter.
     */
    void setQuery(String value, String key) {
        // Note the argument order: the value comes first, then the key.
        if (value != null) {
            mQueryParams.put(key, value);
        } else {
            mQueryParams.remove(key);
        }
    }

    ConcurrentHashMap<String, Object> getQueryParams() {
        return mQueryParams;
    }

    void setCustomData(String value) {
        setQuery(value, "customDataCrossPromo");
    }

    /**
     * The link to open for the given one: when its host is on the allow list, the link with the
     * query parameters added; otherwise null.
     */
    Uri handle(Uri uri) {
        if (!isAllowed(uri)) {
            if (mDebug) {
                Log.d(TAG, "not on the allow list: " + uri);
            }
            return null;
        }
        Uri.Builder builder = uri.buildUpon();
        for (Map.Entry<String, Object> entry : mQueryParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
        }
        return builder.build();
    }

    void openUrl(Uri uri) {
        Uri target = handle(uri);
        if (target != null) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, target));
        }
    }

    boolean isPackageAvailable(String packageName) {
        try {
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    Uri makeUrl(Map<String, Object> cfg, boolean debug, String crossPromoCustomData) {
        return GluMarketingUrlRouter.makeUrl(cfg, mQueryParams, debug, crossPromoCustomData);
    }

    private boolean isAllowed(Uri uri) {
        String host = uri.getHost();
        // A link without a host, or a missing allow list, is never allowed; hosts must match
        // exactly, so a subdomain of an allowed host fails.
        if (host == null || mAllowList == null) {
            return false;
        }
        for (Object allowed : mAllowList) {
            if (host.equalsIgnoreCase(String.valueOf(allowed))) {
                return true;
            }
        }
        return false;
    }
}
