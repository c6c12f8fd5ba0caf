/*
 * Forwards most marketing calls to the registered handlers in a concurrent map. It also acts as
 * their listener, so link, notification and in-app message events pass through here before
 * reaching one app-supplied listener. init must run first: it records the activity, subscribes to
 * broadcasts under a random key, initializes handlers that accept the internal callback, and
 * routes application and activity lifecycle events into the matching forwarding methods. A link
 * event is logged as a click and dispatched by host to callback commands or onLinkOpen. A resolved
 * deep link then publishes an install or a launch, chosen by a flag kept in the marketing
 * preferences. onDestroy removes the subscription, the handlers and the lifecycle hook.
 */
package csdk.glumarketing.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import csdk.glumarketing.DynamicLinkEvent;
import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.GluActivityLifecycleCallbacks;
import csdk.glumarketing.util.IAction2;
import csdk.glumarketing.util.broadcastmanager.IBroadcastManger;
import csdk.glumarketing.util.broadcastmanager.ISubscriber;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class MarketingHandler implements IMarketing, IMarketingListener
{
    /**
     * Preference key whose true value means an event has already gone through onDynamicLinkEvent,
     * so later deep links publish a launch instead of an install.
     */
    private static final String KEY_APP_INSTALL_EVENT_IS_HANDLED = "appInstallEventIsHandled";

    /**
     * Handlers are keyed by name. The concurrent map lets the loops below iterate while entries
     * change without throwing ConcurrentModificationException. onDestroy clears it, so any later
     * forwarding call reaches no handler.
     */
    private final ConcurrentHashMap<String, IMarketing>
                                   mHandlers          = new ConcurrentHashMap<>();
    private final IBroadcastManger mBroadcastManager;
    /**
     * Random key for this instance: the subscriber is registered under it in init and removed with
     * it in onDestroy.
     */
    private final UUID             mSubscriberKey;

    private ISubscriber mSubscriber;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences mMarketingPreferences;

    /**
     * Starts as the no-op listener, so events that arrive before setMarketingListener are dropped.
     * The atomic reference makes a replaced listener visible to whichever thread delivers the next
     * event.
     */
    private final AtomicReference<IMarketingListener>
                                    mListener = new AtomicReference<>(NullMarketingListener.INSTANCE);
    private IMarketingInternalCallback      mCallback;
    private Uri                     mAppLaunchUrl;
    private Activity                mActivity;

    // When set, the respective publish install / publish launch event is not sent for links.
    private boolean disablePublishInstallFromLink;
    private boolean disablePublishLaunchFromLink;
    private GluActivityLifecycleCallbacks mGluActivityLifecycleCallbacks;

    /**
     * The entries of the given map are copied, so later changes to the caller's map do not reach
     * this instance. Both publish switches start off.
     */
    public MarketingHandler(final Map<String, IMarketing> handlers,
                            final IBroadcastManger broadcastmanager,
                            final SharedPreferences sharedPreferences,
                            final SharedPreferences marketingPreferences)
    {
        mHandlers.putAll(handlers);
        mBroadcastManager = broadcastmanager;
        mSharedPreferences = sharedPreferences;
        mMarketingPreferences = marketingPreferences;

        // setup the subscriberkey
        mSubscriberKey = UUID.randomUUID();
        disablePublishInstallFromLink = false;
        disablePublishLaunchFromLink = false;
    }

    /**
     * Call before any event or onDestroy. onDynamicLinkEvent uses the activity and callback stored
     * here, and onDestroy uses the lifecycle hook created here.
     */
    public void init(final Activity activity, IMarketingInternalCallback callback) {
        mActivity = activity;
        Intent intent = activity.getIntent();
        // The launch link is the intent's data only for an ACTION_VIEW intent; a null intent or
        // any other action gives null.
        mAppLaunchUrl = ((intent == null) ? null : (Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null));

        // setup the broadcast connection
        mSubscriber = MarketingSubscriber.subscribe(activity,
                                                    mBroadcastManager,
                                                    mSubscriberKey,
                                                    this,
                                                    mSharedPreferences);

        // Only handlers that also implement IMarketingInternal receive the callback; the others
        // are left as they were constructed.
        for (IMarketing handler : mHandlers.values()) {
            if (handler instanceof IMarketingInternal) {
                ((IMarketingInternal)handler).init(callback);
            }
        }

        mCallback = callback;
        // The callback is stored and told init is done only after every handler has been
        // initialized.
        mCallback.onInit("3.4.0-d9483f0");

        // Application events go to every handler. Activity events are passed on only when they
        // concern the activity given to init, so other activities in the app trigger neither
        // resume nor pause.
        mGluActivityLifecycleCallbacks = new GluActivityLifecycleCallbacks(activity,
                new IAction2<String, Activity>() {

                    @Override
                    public void apply(String eventName, Activity eventActivity) {
                        if ("onApplicationResumed".equals(eventName)) {
                            onApplicationResume();
                        }
                        else if ("onApplicationPaused".equals(eventName)) {
                            onApplicationPause();
                        }
                        else if ("onActivityResumed".equals(eventName)) {
                            if (mActivity != null && mActivity.equals(eventActivity)) {
                                onActivityResume();
                            }
                        }
                        else if ("onActivityPaused".equals(eventName)) {
                            if (mActivity != null && mActivity.equals(eventActivity)) {
                                onActivityPause();
                            }
                        }
                    }});
    }

    /**
     * These two switches only turn on; nothing in this class turns them off again.
     */
    public void disablePublishInstallFromLink() {
        disablePublishInstallFromLink = true;
    }

    public void disablePublishLaunchFromLink() {
        disablePublishLaunchFromLink = true;
    }

    @Override
    public void onDestroy()
    {
        // Unsubscribes first so broadcasts stop reaching this listener, then destroys each handler
        // before clearing the map. Call once, after init: the lifecycle hook is used here and then
        // set to null.
        mBroadcastManager.unsubscribe(mSubscriberKey);

        for (IMarketing handler : mHandlers.values()) {
            handler.onDestroy();
        }

        mHandlers.clear();
        if (mCallback != null) {
            mCallback.onDestroy();
        }

        mGluActivityLifecycleCallbacks.destroy();
        mGluActivityLifecycleCallbacks = null;
        mActivity = null;
    }

    @Override
    public void onApplicationPause() {
        for (IMarketing handler : mHandlers.values()) {
            handler.onApplicationPause();
        }
    }

    @Override
    public void onApplicationResume() {
        for (IMarketing handler : mHandlers.values()) {
            handler.onApplicationResume();
        }
    }

    @Override
    public void onActivityPause() {
        for (IMarketing handler : mHandlers.values()) {
            handler.onActivityPause();
        }
    }

    @Override
    public void onActivityResume()
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.onActivityResume();
        }
    }

    @Override
    public void flushData()
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.flushData();
        }
    }

    @Override
    public void logEvent(String name, Map<String, Object> data)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.logEvent(name, data);
        }
    }

    @Override
    public void logInAppPurchaseInUsd(String product, Double price, Map<String, Object> data)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.logInAppPurchaseInUsd(product, price, data);
        }
    }

    @Override
    public void setAlias(String alias, String label)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.setAlias(alias, label);
        }
    }

    @Override
    public void setEmail(String address)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.setEmail(address);
        }

        if (mCallback != null) {
            mCallback.onSetEmail(address);
        }
    }

    @Override
    public void setUserSocialData(Map<String, Object> data, String network)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.setUserSocialData(data, network);
        }
    }

    @Override
    public void setSubscriptionStatus(String channel, String status)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.setSubscriptionStatus(channel, status);
        }
    }

    @Override
    public void setUserAttribute(String key, String value)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(String key, Long value)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(String key, Double value)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(String key, Boolean value)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(String key, String[] value)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserID(String userID)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.setUserID(userID);
        }
    }

    @Override
    public void showContentCards(String triggerId)
    {
        for (IMarketing handler : mHandlers.values()) {
            handler.showContentCards(triggerId);
        }
    }

    @Override
    public void requestContentCardsRefresh() {
        for (IMarketing handler : mHandlers.values()) {
            handler.requestContentCardsRefresh();
        }
    }

    @Override
    public long getContentCardUnviewedCount()
    {
        // Only the braze handler is asked for the count.
        long answer = 0;
        if (mHandlers.containsKey("braze"))
        {
            // With no handler under that key the count stays 0.
            answer = mHandlers.get("braze").getContentCardUnviewedCount();
        }

        return answer;
    }

    @Override
    public ICrossPromoLogic crossPromoLogic(String placementId)
    {
        // Answered by the callback rather than by the handlers; null before init.
        return (mCallback != null ? mCallback.crossPromoLogic(placementId) : null);
    }

    @Override
    public void setMarketingListener(IMarketingListener listener)
    {
        mListener.set((listener != null ? listener : NullMarketingListener.INSTANCE));

        for (IMarketing handler : mHandlers.values()) {
            // Handlers get this object, not the app listener, so their events pass through the
            // methods below before being forwarded. A null listener detaches the handlers. A
            // non-null one makes a link handler query its current intent again.
            handler.setMarketingListener(listener != null ? this : null);
        }
    }

    @Override
    public void onNotificationClicked(Map<String, Object> data)
    {
        // A null data map is replaced with one from Common.createMap() before it is forwarded.
        mListener.get().onNotificationClicked((data == null ? Common.createMap() : data));
    }

    @Override
    public void onDynamicLinkEvent(DynamicLinkEvent event)
    {
        // Expects a non-null event. A launch link is logged, then dispatched by host; a resolved
        // deep link then publishes an install or a launch.
        if (event.launchLink != null) {

            Map<String,Object> params = new HashMap<>();
            // An opaque link, e.g. "myapp:" or "mailto:x", has no query parameters to read.
            Object[] queryParameterName = event.launchLink.isHierarchical() ?
                    event.launchLink.getQueryParameterNames().toArray() : new Object[0];
            for (int i=0;i<queryParameterName.length;++i) {
                String key = (String)queryParameterName[i];
                String value = event.launchLink.getQueryParameter(key);
                // Parameters with an empty name, as in "?=v", are left out.
                if (key.isEmpty()==false)
                    params.put("query."+key, value);
            }
            params.put("fullUrl",event.launchLink.toString());
            params.put("scheme",event.launchLink.getScheme());
            params.put("host",event.launchLink.getHost());
            params.put("path",event.launchLink.getPath());

            // Sent through this class's logEvent, so every handler receives the click.
            logEvent("click_dynamic_link", params);

            // The host is matched without regard to case. Three hosts are commands to the
            // callback; any other host, or none, is offered to onLinkOpen.
            if ("purchaseIAP".equalsIgnoreCase(event.launchLink.getHost()))
            {
                if (mCallback != null){
                    // prod_name is null when the link has no product parameter and is passed on
                    // unchanged.
                    String prod_name = event.launchLink.getQueryParameter("product");
                    mCallback.onPurchaseIAP(prod_name);
                }
            }
            else if ("showConsent".equalsIgnoreCase(event.launchLink.getHost()))
            {
                if (mCallback != null){
                    mCallback.onShowConsent(event.launchLink.getQueryParameter("placement"));
                }
            }
            else if ("showOfferwall".equalsIgnoreCase(event.launchLink.getHost())) // crosspromo offerwall
            {
                if (mCallback != null) {
                    // The offerwall is always requested with this fixed placement; the link's
                    // parameters are not used.
                    mCallback.onShowOfferwall("rewarded.interstitial");
                }
            }
            else if (mCallback != null) // deepLink
            {
                // onLinkOpen hands back a URI it did not handle. That URI is opened with a new
                // view intent and the method returns at once. This skips the publish step, the
                // flag write and forwarding to the listener. A null return falls through.
                Uri unprocessedURL = mCallback.onLinkOpen(event.launchLink);
                if (unprocessedURL != null){
                    Intent intent = new Intent(Intent.ACTION_VIEW, unprocessedURL);
                    mActivity.startActivity(intent);
                    return;
                }
            }
        }

        if (event.deepLink != null) {
            // An install is published only if install publishing is enabled and the flag is not
            // yet true; otherwise a launch is published unless launches are disabled. Example:
            // first event with a deep link and both switches off gives onPublishInstall, and the
            // next gives onPublishLaunch. mCallback is used unchecked here, so init must have run.
            if (disablePublishInstallFromLink == true
                    || mMarketingPreferences.getBoolean(KEY_APP_INSTALL_EVENT_IS_HANDLED,
                                                        false) == true) {
                if (disablePublishLaunchFromLink == false) {
                    // Publish launch
                    Log.d("GluMarketing", "Publish launch event");
                    mCallback.onPublishLaunch(event);
                }
            } else {
                Log.d("GluMarketing", "Publish install event");
                mCallback.onPublishInstall(event);
            }
        }

        // Written for every event that reaches this point, even one without a deep link, so only
        // the first such event can publish an install. apply updates memory at once and writes to
        // disk in the background.
        mMarketingPreferences.edit().putBoolean(KEY_APP_INSTALL_EVENT_IS_HANDLED, true).apply();

        // this forwards the listener.
        if (event.launchLink != null || event.deepLink != null) {
            mListener.get().onDynamicLinkEvent(event);
        }
    }

    @Override
    public void onInAppMessageShow(Map<String,Object> data)
    {
        // Null data is handled the same way as for notification clicks.
        mListener.get().onInAppMessageShow((data == null ? Common.createMap() : data));
    }
}
