package csdk.glumarketing.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import csdk.glumarketing.DynamicLinkEvent;
import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reports view intents as dynamic link events. Whitelisted scheme/host links are reported
 * directly; all others go through Firebase Dynamic Links. The remaining IMarketing calls do
 * nothing.
 */
public class DynamicLinkImpl implements IMarketing, IMarketingInternal {
    private final Activity mActivity;
    private final String mType;
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Starts as, and is reset by a null listener to, the no-op listener, so events raised without a
     * listener are dropped rather than failing.
     */
    private IMarketingListener mListener = NullMarketingListener.INSTANCE;
    /**
     * Last intent seen on the activity. onActivityResume compares against it by reference, not by
     * content.
     */
    private Intent mIntent;
    private Map<String, Set<String>> mWhitelistedDeepLinks;

    /**
     * Static, so an Intent already queried by any instance is skipped by all of them. Held weakly
     * so it does not keep the Intent alive; once collected, the next query always goes through.
     */
    private static WeakReference<Intent> mLastIntent;

    public DynamicLinkImpl(final Activity activity, String type) {
        mActivity = activity;

        // Captured here so the first onActivityResume with the launch intent does not query. The
        // launch intent is queried when a listener is set.
        mIntent = activity.getIntent();
        mType = type;

        // Initialize the whitelisted deep link map.
        mWhitelistedDeepLinks = new HashMap<>();
    }

    @Override
    public void init(IMarketingInternalCallback callback) {
    }

    @Override
    public void onActivityResume() {
        // getIntent keeps returning the same object until setIntent is called, for example by
        // MarketingSubscriber on a new dynamic link intent.
        Intent intent = mActivity.getIntent();
        // 1. do nothing if intent hasn't changed
        if (intent == mIntent) {
            return;
        }

        // 2. save the new intent
        mIntent = intent;
        // 3. and query
        query();
    }

    @Override
    public void setMarketingListener(IMarketingListener listener) {
        mListener = (listener != null ? listener : NullMarketingListener.INSTANCE);

        // A null listener skips the query. Repeated calls are deduplicated by query(), so the same
        // intent is not reported twice.
        if (listener != null) {
            query();
        }
    }

    @Override
    public void onApplicationResume() {
        // DO NOTHING
    }

    @Override
    public void onApplicationPause() {
    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void flushData() {
        // DO NOTHING FOR NOW
    }

    /**
     * Add whitelisted deep links for scheme/host combination. Deep links that match
     * this would go straight through without checking with firebase.
     * @param whitelistedDeepLinks The map of the whitelisted scheme/host
     */
    public void whitelistDeepLinks(Map<String, List<String>> whitelistedDeepLinks) {
        // A null map is ignored. Each key's set is replaced, not merged, so a second call for
        // "host" drops earlier hosts. Only the keys "host" and "scheme" are ever read.
        if (whitelistedDeepLinks != null) {
            for (String key : whitelistedDeepLinks.keySet()) {
                mWhitelistedDeepLinks.put(key, new HashSet<String>());
                for (String value : whitelistedDeepLinks.get(key)) {
                    mWhitelistedDeepLinks.get(key).add(value);
                }
            }
        }
    }

    /**
     * The function will query the type of installer provided during construction.
     * Only 'firebase' is supported ATM.
     */
    public void query() {
        // Read the static field once, so the check and the get() use the same reference.
        final WeakReference<Intent> lastIntentRef = mLastIntent;
        final Intent lastIntent = lastIntentRef == null ? null : lastIntentRef.get();

        // Reference comparison. A null mIntent matches a null or collected last intent, so nothing
        // is queried then.
        if (mIntent != lastIntent) {
            mLastIntent = new WeakReference<>(mIntent);
            query(mIntent);
        } else {
            mLog.d("DynamicLink", "m", "intent is the same as previous one");
        }
    }

    /**
     * The whitelist is checked before the type, so whitelisted links are reported even when the
     * type is unsupported. A null intent produces no event.
     */
    public void query(Intent intent) {
        mLog.d("DynamicLink", "intent", "" + intent);
        // Whitelisted deep links are reported directly without asking firebase.
        if (handleWhitelistedDeepLink(intent)) {
            return;
        }

        if (intent != null) {
            // A null type is treated as "firebase".
            if (mType != null && !"firebase".equals(mType)) {
                // handle the config error here.
                onDynamicLink(null, null, new Exception("ConfigError: Unsupported type"));
            } else {
                queryFirebase(intent, null);
            }
        }
    }


    private void queryFirebase(final Intent intent, Uri launchUri) {
        try {
            Task<PendingDynamicLinkData> pdl = null;

            if (intent != null) {
                // The launch link is the intent data only for ACTION_VIEW. Otherwise it stays
                // null, and events carry no launch link.
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    launchUri = intent.getData();
                }

                pdl = FirebaseDynamicLinks.getInstance().getDynamicLink(intent);
            } else if (launchUri != null) {
                pdl = FirebaseDynamicLinks.getInstance().getDynamicLink(launchUri);
            }

            if (pdl != null) {
                final Uri launchLink = launchUri;
                // Listeners are bound to mActivity, so the Task API drops them when the activity
                // stops, and no event is delivered after that.
                pdl.addOnSuccessListener(mActivity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        Uri deepLink = null;

                        // Data is null when the intent carries no dynamic link. The event is still
                        // sent, so the launch link is reported with deepLink null.
                        if (data != null) {
                            deepLink = data.getLink();
                        }

                        onDynamicLink(launchLink, deepLink, null);
                    }
                }).addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onDynamicLink(launchLink, null, e);
                    }
                });
            }
        } catch (Exception e) {
            // Synchronous failures are reported with whatever launch link was resolved before the
            // throw.
            onDynamicLink(launchUri, null, e);
        }
    }

    private void querySingular(Uri uri) {
    }

    private void onDynamicLink(final Uri launchLink,
                               final Uri deepLink,
                               final Exception e) {
        mListener.onDynamicLinkEvent(new DynamicLinkEvent(launchLink, deepLink, e));
    }

    /**
     * Sorta same as {@link DynamicLinkImpl#queryFirebase(Intent, Uri)} except we don't ask firebase, instead
     * we just send back the link for processing.
     *
     * @param intent The intent to query
     * @return TRUE if the link was found in the mWhitelistedDeepLinks, false otherwise.
     */
    private boolean handleWhitelistedDeepLink(Intent intent) {
        boolean handled = false;

        if (intent != null) {
            // Get the URI from the intent.
            Uri uri = null;
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                uri = intent.getData();
            }

            // Check and see if it is whitelisted.
            if (uri != null) {
                // Host is checked first, then scheme; either match is enough. A URI without a host
                // or scheme matches only if null was whitelisted.
                boolean found = true;
                // Check our host
                found = (mWhitelistedDeepLinks.containsKey("host") &&
                         mWhitelistedDeepLinks.get("host").contains(uri.getHost()));

                // If no host match was found, check the scheme.
                if (!found) {
                    found = (mWhitelistedDeepLinks.containsKey("scheme") &&
                             mWhitelistedDeepLinks.get("scheme").contains(uri.getScheme()));
                }

                if (found) {
                    mLog.d("DynamicLink", "whitelisted", "" + uri);
                    // Notify our onDynamicLink.
                    onDynamicLink(uri, null, null);

                    // Whitelisted links carry no deepLink, so MarketingHandler never publishes
                    // install or launch for them.
                    handled = true;
                }
            }
        }

        // Return whether or not we handled the link.
        return handled;
    }

    // Default: Stub the interfaces for non-instrumented handlers.
    @Override
    public void logEvent(String name, Map<String, Object> data) {}

    @Override
    public void logInAppPurchaseInUsd(String product, Double price, Map<String, Object> data) {}

    @Override
    public void onDestroy() {}

    @Override
    public void setAlias(String alias, String label) {}

    @Override
    public void setEmail(String address) {}

    @Override
    public void setUserSocialData(Map<String, Object> data, String network) {}

    @Override
    public void setSubscriptionStatus(String channel, String status) {}

    @Override
    public void setUserAttribute(String key, String value) {}

    @Override
    public void setUserAttribute(String key, Long value) {}

    @Override
    public void setUserAttribute(String key, Double value) {}

    @Override
    public void setUserAttribute(String key, Boolean value) {}

    @Override
    public void setUserAttribute(String key, String[] value) {}

    @Override
    public void setUserID(String userID) {}

    @Override
    public void showContentCards(String triggerId) {}

    @Override
    public void requestContentCardsRefresh() {}

    @Override
    public long getContentCardUnviewedCount() {
        return 0;
    }

    @Override
    public ICrossPromoLogic crossPromoLogic(String query) { return null; }
}
