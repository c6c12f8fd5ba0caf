/*
 * Provides the shared base for customer support implementations: it holds the activity, debug
 * flag, listener, event handler and user fields, and builds the metadata and tag set sent with
 * support requests. The constructor resolves the activity and reads the debug flag and the ltv
 * tier thresholds from the config map. init then supplies the event handler that destroy later
 * notifies. getMetadata first reads tags and ltv from its inputs and turns them into a lowercase
 * tag set with a store tag and a tier tag. Only then does it fill the metadata map with identity
 * values from StringStore and the user fields.
 */
package csdk.glucustomersupport.impl;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.IGluCustomerSupportListener;
import csdk.glucustomersupport.eventbus.GluEventHandler;
import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.StringStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class GluImplBase implements IGluCustomerSupport {
    protected boolean                   mIsDebug;
    protected Activity                  mActivity;
    protected GluEventHandler           mEventHandler;
    private String                      mLogName;
    /**
     * Ascending ltv thresholds; updateTags counts how many of them a value reaches to pick its
     * tier tag, so with the eight defaults the tags run from tier0 to tier8.
     */
    private List<Object>                ltvTiers;
    protected IGluCustomerSupportListener mListener;
    protected String                    mUserID;
    protected String                    mUserEmail;
    protected String                    mUserName;

    /**
     * The activity comes from calling activityGetter once here; getStore dereferences it outside
     * its try block, so it must be non-null before tags are built.
     */
    protected GluImplBase(Callable<Activity> activityGetter, Map<String, Object> data, String logName) {
        mActivity = GluUtil.call(activityGetter);
        mIsDebug = ConfigUtil.getBoolean(data, "csdk.gluCustomerSupport.debug.all", false);
        mLogName = logName;
        // Config may replace the default thresholds; updateTags copies the list into a Double
        // array, so its elements are expected to be Double.
        ltvTiers = ConfigUtil.getList(data, "csdk.gluCustomerSupport.ltvTiers",
                Arrays.asList(new Object[]{0.01, 50., 100., 500., 2000., 10000., 25000., 50000.}));
    }

    @Override
    public void init(GluEventHandler eventHandler) {
        mEventHandler = eventHandler;
        // A null handler is allowed; then no init event is sent, and destroy also skips its event.
        if (null != mEventHandler)
            mEventHandler.onInit("2.1.3-dbe5749");
    }

    @Override
    public void destroy() {
        log("m", "destroy");
        if (null != mEventHandler)
            mEventHandler.onDestroy();
        StringStore.destroy();
    }

    @Override
    public void setListener(IGluCustomerSupportListener listener) {
        mListener = listener;
    }

    @Override
    public void close() {
        log("m", "close");
    }

    protected void log(Object... plist) {
        GluUtil.log(mIsDebug, mLogName, plist);
    }

    /**
     * Returns the updated metadata and the tag set as a pair; either argument may be null, and a
     * null metadata yields a fresh map.
     */
    protected Pair<Map<String, Object>, Set<String>> getMetadata(Map<String, Object> metadata, List<Object> tagsList) {
        // An explicit tags list wins; only when it is null are tags taken from the metadata's
        // hs-tags entry, which counts only if it is a List.
        if (null == tagsList)
            tagsList = null != metadata ? toList(metadata.get("hs-tags")) : null;
        // An ltv that is neither a Double nor a Long, for example an Integer, reads as null and
        // adds no tier tag.
        Double ltv = null != metadata ? toDouble(metadata.get("ltv")) : null;
        Set<String> tags = updateTags(tagsList, ltv);

        // Runs after tags and ltv are read because it removes hs-tags from the same map; it writes
        // into the caller's map rather than a copy.
        metadata = updateMetadata(metadata);
        return Pair.create(metadata, tags);
    }

    private Map<String, Object> updateMetadata(Map<String, Object> metadata) {
        if (null == metadata)
            metadata = new HashMap<String, Object>();

        // These keys are always overwritten, so values the caller passed under them are replaced
        // by the StringStore entries and user fields.
        metadata.put("analytics_id", StringStore.get(StringStore.Key.ANALYTICS_ID));
        metadata.put("player_id", mUserID);
        metadata.put("user_name", mUserName);
        metadata.put("country_code", StringStore.get(StringStore.Key.LOCATION_ISO_CODE));
        metadata.put("identity_pin", StringStore.get(StringStore.Key.IDENTITY_PIN));
        metadata.put("under_age_user", StringStore.get(StringStore.Key.UNDER_AGE_USER));
        metadata.put("preexisting_under_age_user", StringStore.get(StringStore.Key.PREEXISTING_UNDER_AGE_USER));

        // The tags travel separately in the returned set, so they are dropped from the metadata.
        metadata.remove("hs-tags");

        // A missing ltv is only logged; the map is still returned.
        if (!metadata.containsKey("ltv"))
            log("m", "ltv is missing");

        return metadata;
    }

    private Set<String> updateTags(List<Object> tagsList, Double ltv) {
        Set<String> tags = new HashSet<String>();
        // Non-string entries are dropped and the rest lowercased, so Google and google collapse
        // into one set entry.
        if (null != tagsList)
            for (Object objTag : tagsList) {
                String stringTag = toString(objTag);
                if (null != stringTag)
                    tags.add(stringTag.toLowerCase());
            }

        // The check runs after lowercasing, so a caller tag naming either store skips the
        // installer lookup in getStore.
        if (!tags.contains("google") && !tags.contains("amazon"))
            tags.add(getStore());

        if (null != ltv) {
            Double[] tiers = ltvTiers.toArray(new Double[0]);
            int i;

            // The tier index is the number of thresholds the ltv reaches
            for (i = 0; i < tiers.length; i++)
                if (ltv < tiers[i])
                    break;

            // With the default thresholds an ltv of 75 reaches 0.01 and 50 but not 100, so i is 2
            // and the tag is tier2; 0 gives tier0 and 50000 or more gives tier8.
            tags.add("tier" + i);
        }

        return tags;
    }

    /**
     * Accepts a Boolean or the exact strings true and false, case-sensitive; anything else,
     * including null, gives null.
     */
    protected Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if ("true".equals(value)) {
            return true;
        } else if ("false".equals(value)) {
            return false;
        }
        return null;
    }

    protected String toString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    protected Integer toInteger(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return null;
    }

    /**
     * Converts Double and Long values; other numeric types such as Integer yield null rather than
     * a converted value.
     */
    protected Double toDouble(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Long) {
            return new Double((Long) value);
        }
        return null;
    }

    protected List<Object> toList(Object value) {
        if (value instanceof List<?>) {
            return (List<Object>) value;
        } else {
            return null;
        }
    }

    /**
     * Defaults to google and switches to amazon only when the installer package name equals the
     * one value checked below; a null installer keeps the default.
     */
    protected String getStore() {
        String store = "google";
        PackageManager packageManager = mActivity.getPackageManager();

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), 0);
            String installer;

            // getInstallSourceInfo exists from API level R; older devices use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(applicationInfo.packageName);
                installer = installSourceInfo.getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(applicationInfo.packageName);
            }

            if ("com.amazon.venezia".equals(installer)) {
                store = "amazon";
            }
        } catch (Exception e) {
            // Any lookup failure, such as the package not being found, is logged and leaves the
            // default store.
            log("Exception", e);
        }

        return store;
    }
}
