/*
 * Holds a static UrlHandler set by init and cleared by release, and routes URIs through it. Each
 * static wrapper does nothing or returns null while no handler is set. As an Activity, onCreate
 * passes the launching intent's data through the handler when internal routing is enabled, opens
 * the returned URI with ACTION_VIEW, and always finishes. The four-argument makeUrl builds a link
 * from config alone and does not use the handler.
 */
package csdk.glumarketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.util.ConfigUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GluMarketingUrlRouter extends Activity {

    /**
     * Each wrapper copies this field to a local before checking it. A release on another thread
     * between the check and the call therefore cannot leave the wrapper calling through null.
     */
    private static UrlHandler handler;
    /**
     * Both routes start disabled and stay so until their setters pass false.
     */
    private static boolean externalDisabled = true;
    private static boolean internalDisabled = true;

    /**
     * Replaces any earlier handler.
     */
    public static void init(boolean debug, List allowList, Activity activity, GluMarketingCrossPromoHost crossPromoHost) {
        handler = new UrlHandler(debug, allowList, activity, crossPromoHost);
        crossPromoHost.updateParams(activity);
    }

    public static void release() {
        handler = null;
    }

    public static void setExternalDisabled(boolean disabled) {
        externalDisabled = disabled;
    }

    public static void setInternalDisabled(boolean disabled) {
        internalDisabled = disabled;
    }

    public static void setQuery(String value, String key) {
        UrlHandler h = handler;
        if (h != null) {
            h.setQuery(value, key);
        }
    }

    public static ConcurrentHashMap<String, Object> getQueryParams() {
        UrlHandler h = handler;
        return h != null ? h.getQueryParams() : null;
    }

    public static void setCustomData(String value) {
        UrlHandler h = handler;
        if (h != null) {
            h.setCustomData(value);
        }
    }

    /**
     * Returns null when no handler is set or the URI is null.
     */
    private static Uri handleCreate(Uri data) {
        UrlHandler h = handler;
        return h != null && data != null ? h.handle(data) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!internalDisabled) {
            Intent intent = getIntent();
            Uri data = handleCreate(intent != null ? intent.getData() : null);
            if (data != null) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, data);
                viewIntent.setData(data);
                startActivity(viewIntent);
            }
        }
        // Reached on every path, so the activity never stays open, whether routing is disabled or
        // nothing was returned.
        finish();
    }

    /**
     * Gated by externalDisabled; internalDisabled is checked only by onCreate.
     */
    public static Uri handleCreateExternal(Uri uri) {
        return !externalDisabled ? handleCreate(uri) : null;
    }

    public static void openUrl(Uri uri) {
        UrlHandler h = handler;
        if (h != null)
            h.openUrl(uri);
    }

    public static boolean isPackageAvailable(final String packageName) {
        UrlHandler h = handler;
        return packageName != null && h != null && h.isPackageAvailable(packageName);
    }

    public static Uri makeUrl(Map<String, Object> cfg, boolean debug, String crossPromoCustomData) {
        UrlHandler h = handler;
        return h != null ? h.makeUrl(cfg, debug, crossPromoCustomData) : null;
    }

    /**
     * Returns null when firebaseCfg has no "prefix". Otherwise the prefix becomes the host of an
     * https URI, "path" becomes its path, and each "firebaseLink" entry becomes a query parameter,
     * in map order. Only the "link" entry is rebuilt, and only when urlRouterParams is not null.
     * customDataCrossPromo and every router parameter are appended to it, and the result becomes
     * the outer parameter's value. customDataCrossPromo is encoded by URLEncoder before
     * Uri.Builder encodes it again.
     */
    public static Uri makeUrl(Map<String, Object> firebaseCfg, Map<String, Object> urlRouterParams, boolean debug, String crossPromoCustomData) {
        String domain = ConfigUtil.getString(firebaseCfg, "prefix", null);
        if (domain != null) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https");
            builder.authority(domain);

            String path = ConfigUtil.getString(firebaseCfg, "path", null);
            if (path != null) {
                builder.path(path);
            }

            Map<String, Object> params = ConfigUtil.getMap(firebaseCfg, "firebaseLink", null);
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String value = entry.getValue().toString();
                    String key = entry.getKey();

                    if (urlRouterParams != null && key.equals("link")) {
                        Uri.Builder link = Uri.parse(value).buildUpon();

                        if (crossPromoCustomData != null && !TextUtils.isEmpty(crossPromoCustomData)) {
                            try {
                                link.appendQueryParameter("customDataCrossPromo", URLEncoder.encode(crossPromoCustomData, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                // An encoding failure only logs and leaves out
                                // customDataCrossPromo; the link is still built.
                                Log.d("URLROUTER.makeUrl", "makeUrl: not able to encode custom data");
                            }
                        }
                        for (Map.Entry<String, Object> p : urlRouterParams.entrySet()) {
                            link.appendQueryParameter(p.getKey(), p.getValue().toString());
                        }
                        value = link.build().toString();
                    }
                    builder.appendQueryParameter(key, value);
                }
            }

            // Either the caller's debug or the config's "debug" flag adds d=1.
            if (debug || ConfigUtil.getBoolean(firebaseCfg, "debug", false)) {
                builder.appendQueryParameter("d", "1");
            }
            return builder.build();
        }
        return null;
    }
}
