/*
 * Wraps the Braze SDK behind the marketing interfaces. init configures and starts the SDK,
 * registers this object as the in-app message listener and opens the first session. The other
 * methods forward events, purchases and profile data to the current Braze user. The alias, email,
 * social, subscription and attribute setters return early when the SDK has no current user.
 * Several setters consult a SharedPreferences cache through SharedPreferencesUtil before sending
 * and cache the value when they send it; setUserID clears that cache when switching away from a
 * non-empty user, carrying over only the consent flag.
 */
package csdk.glumarketing.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appboy.enums.Gender;
import com.appboy.enums.Month;
import com.appboy.enums.NotificationSubscriptionType;
import com.appboy.models.outgoing.FacebookUser;
import com.appboy.models.outgoing.TwitterUser;
import com.appboy.ui.activities.AppboyContentCardsActivity;
import com.braze.Braze;
import com.braze.BrazeUser;
import com.braze.IBrazeDeeplinkHandler;
import com.braze.configuration.BrazeConfig;
import com.braze.models.inappmessage.IInAppMessage;
import com.braze.models.outgoing.BrazeProperties;
import com.braze.support.BrazeLogger;
import com.braze.ui.BrazeDeeplinkHandler;
import com.braze.ui.actions.NewsfeedAction;
import com.braze.ui.actions.UriAction;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.InAppMessageOperation;
import com.braze.ui.inappmessage.listeners.DefaultInAppMessageManagerListener;

import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.SharedPreferencesUtil;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BrazeImpl extends DefaultInAppMessageManagerListener implements IMarketing, IMarketingInternal {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Preferences key under which setEmail caches the hash that Common.sha2 produces from the
     * email; the email text itself is not cached here.
     */
    private static final String HASH_KEY = "##HASH##";
    /**
     * Used for opening and closing sessions, for registering the in-app message manager and for
     * starting the content cards screen; the SDK singleton is always fetched with the application
     * context derived from it.
     */
    private final Activity mActivity;
    private final Context mContext;
    private final String mApiKey;
    private final String mApiEndpoint;
    private final String mFcmSenderID;
    private DynamicLinkImpl mDynamicLink;
    private IMarketingListener mListener;
    /**
     * Assigned only in init. setUserID calls it without a null check, so init must run before
     * setUserID; beforeInAppMessageDisplayed tolerates it being null.
     */
    private IMarketingInternalCallback mMarketingCallback;
    private final SharedPreferences mSharedPreferences;
    private final boolean mIsDebug;

    public BrazeImpl(Activity activity, String apiKey, String apiEndpoint, String fcmSenderID, SharedPreferences sharedPreferences, boolean isDebug) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        mApiKey = apiKey;
        mApiEndpoint = apiEndpoint;
        mFcmSenderID = fcmSenderID;
        mSharedPreferences = sharedPreferences;
        mIsDebug = isDebug;

        mDynamicLink = null;
        // Starts with a listener that does nothing, so beforeInAppMessageDisplayed can always call
        // mListener. setMarketingListener puts it back when given null.
        mListener = NullMarketingListener.INSTANCE;
        mMarketingCallback = null;
    }

    /**
     * Stores the dynamic link handler and at once whitelists three deep link hosts; the argument
     * must be non-null because it is dereferenced immediately.
     */
    public void setDynamicLinkImpl(final DynamicLinkImpl dynamicLinkImpl) {
        mDynamicLink = dynamicLinkImpl;

        // The double-brace initialiser builds an anonymous HashMap subclass with one entry, key
        // "host" mapped to the three allowed host names.
        mDynamicLink.whitelistDeepLinks(new HashMap<String, List<String>>() {{
            put("host", Arrays.asList("purchaseIAP", "showConsent", "showOfferwall"));
        }});
    }

    @Override
    public ICrossPromoLogic crossPromoLogic(String crossPromoV2Placement) {
        return null;
    }

    @Override
    public void init(IMarketingInternalCallback callback) {
        mMarketingCallback = callback;

        // News feed and URI actions are simply executed in the given context, and intent flags
        // come from a fresh default handler, so the results match the SDK defaults.
        BrazeDeeplinkHandler.setBrazeDeeplinkHandler(new BrazeDeeplinkHandler() {
            @Override
            public void gotoNewsFeed(Context context, NewsfeedAction action) {
                action.execute(context);
            }

            @Override
            public void gotoUri(Context context, UriAction action) {
                action.execute(context);
            }

            @Override
            public int getIntentFlags(IBrazeDeeplinkHandler.IntentFlagPurpose purpose) {
                return new BrazeDeeplinkHandler().getIntentFlags(purpose);
            }
        });

        BrazeConfig.Builder builder = new BrazeConfig.Builder();

        builder.setApiKey(mApiKey);

        final String DEFAULT_ENDPOINT = "sdk.iad-03.braze.com";
        String endpoint = mApiEndpoint;
        // A null or empty endpoint falls back to the fixed default host above.
        if (TextUtils.isEmpty(endpoint)) {
            endpoint = DEFAULT_ENDPOINT;
        }

        builder.setCustomEndpoint(endpoint);

        // Firebase messaging registration and automatic push deep link handling are switched on
        // only when a sender ID is given; otherwise push setup is left at the SDK defaults.
        if (!TextUtils.isEmpty(mFcmSenderID)) {
            builder.setIsFirebaseCloudMessagingRegistrationEnabled(true);
            builder.setFirebaseCloudMessagingSenderIdKey(mFcmSenderID);
            builder.setHandlePushDeepLinksAutomatically(true);
        }

        BrazeConfig config = builder.build();

        if (mIsDebug) BrazeLogger.setLogLevel(Log.VERBOSE);

        // configure has to come before every Braze.getInstance use below, including the session
        // opened by onApplicationResume, so that the SDK starts with this config.
        Braze.configure(mContext, config);

        //init braze for IAM Component
        BrazeInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(mContext);
        // Routes every in-app message through beforeInAppMessageDisplayed.
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(this);

        // Opens a session and registers the message manager right away, exactly as a later
        // application resume would.
        onApplicationResume();

        mLog.d("BRAZE", "USER_ID", null, "id", getBrazeUser() != null ? getBrazeUser().getUserId() : "");

        // Local broadcast telling in-process receivers that the SDK has been configured.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.nordanix.intent.action.BRAZE_INIT"));

        //force collect Google Advertising ID
        new Thread() {
            @Override
            public void run() {
                // Runs on its own thread because the advertising ID lookup blocks and the Play
                // services client refuses to run on the main thread. A null result, meaning the
                // lookup failed, leaves the SDK without an ID.
                BrazeUtil.AdvertisingIdInfo adInfo = BrazeUtil.getAdvertisingIdInfo(mContext);
                if (adInfo != null) {
                    getBrazeSdk().setGoogleAdvertisingId(adInfo.advertisingId, adInfo.adTrackingLimited);
                }
            }
        }.start();
    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onApplicationResume() {
        getBrazeSdk().openSession(mActivity);

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                BrazeInAppMessageManager.getInstance().registerInAppMessageManager(mActivity);
            }
        });
    }

    @Override
    public void onApplicationPause() {
        getBrazeSdk().closeSession(mActivity);

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(mActivity);
            }
        });
    }

    @Override
    public void onDestroy() {
        onApplicationPause();
    }

    @Override
    public void flushData() {
        getBrazeSdk().requestImmediateDataFlush();
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> extra) {
        mLog.d("BRAZE", "CUSTOM", "EVENT",
                "eventName", eventName,
                "extra", extra);

        if (TextUtils.isEmpty(eventName)) {
            return;
        }

        BrazeProperties eventProperties = getBrazeEventExtras(extra);
        getBrazeSdk().logCustomEvent(eventName, eventProperties);
    }

    @Override
    public void logInAppPurchaseInUsd(String productName, Double localPriceUsd, Map<String, Object> extra) {
        mLog.d("BRAZE", "PURCHASE", "EVENT",
                "productId", productName,
                "price", localPriceUsd,
                "extra", extra);

        if (TextUtils.isEmpty(productName) || (localPriceUsd == null)) {
            return;
        }

        BrazeProperties brazeEventExtras = getBrazeEventExtras(extra);

        getBrazeSdk().logPurchase(productName, "USD", BigDecimal.valueOf(localPriceUsd), brazeEventExtras);

        //NOTE: we force flushing right away
        getBrazeSdk().requestImmediateDataFlush();
    }

    @Override
    public void setAlias(String label, String alias) {
        mLog.d("BRAZE", "SET", "ALIAS",
                "name", label,
                "value", alias);

        if (TextUtils.isEmpty(label) || TextUtils.isEmpty(alias)) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        getBrazeUser().addAlias(alias, label);
    }

    @Override
    public void setEmail(String email) {
        mLog.d("BRAZE", "SET", "EMAIL",
                "email", email);

        if (TextUtils.isEmpty(email)) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        String value = Common.sha2(email);
        boolean canSet = SharedPreferencesUtil.canSetValue(mSharedPreferences, HASH_KEY, value);
        if (canSet) {
            SharedPreferencesUtil.cacheValue(mSharedPreferences, HASH_KEY, value);

            getBrazeUser().setEmail(email);
        }
    }

    @Override
    public void setUserSocialData(Map<String, Object> userData, String socialProvider) {
        mLog.d("BRAZE", "SET", "SOCIAL.DATA",
                "network", socialProvider,
                "data", userData);

        if (TextUtils.isEmpty(socialProvider)) {
            mLog.e("BRAZE", "SET", "SOCIAL.DATA", "e", "social network is null or empty.");
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        if (socialProvider.equalsIgnoreCase("facebook")) {
            // Fields passed as null are left unset. Gender text is mapped by
            // convertGenderToBrazeType, which turns anything other than male or female into
            // UNKNOWN.
            getBrazeUser().setFacebookData(new FacebookUser(
                    ConfigUtil.getString(userData, "id"),
                    ConfigUtil.getString(userData, "first_name"),
                    ConfigUtil.getString(userData, "last_name"),
                    ConfigUtil.getString(userData, "email"),
                    null,
                    null,
                    convertGenderToBrazeType(ConfigUtil.getString(userData, "gender")),
                    null,
                    null,
                    ConfigUtil.getString(userData, "birthday")));
        } else if (socialProvider.equalsIgnoreCase("twitter")) {
            // The id and the three counts are read as integers, the remaining fields as strings.
            getBrazeUser().setTwitterData(new TwitterUser(
                    ConfigUtil.getInteger(userData, "id"),
                    ConfigUtil.getString(userData, "screen_name"),
                    ConfigUtil.getString(userData, "name"),
                    ConfigUtil.getString(userData, "description"),
                    ConfigUtil.getInteger(userData, "followers_count"),
                    ConfigUtil.getInteger(userData, "friends_count"),
                    ConfigUtil.getInteger(userData, "statuses_count"),
                    ConfigUtil.getString(userData, "profile_image_url")));
        } else {
            mLog.e("BRAZE", "SET", "SOCIAL.DATA", "e", "Unsupported social network.");
        }
    }

    @Override
    public void setSubscriptionStatus(String channel, String status) {
        mLog.d("BRAZE", "UPDATE", "SUBSCRIPTION",
                "channel", channel,
                "status", status);

        NotificationSubscriptionType subscriptionType = convertSubscriptionStatusToBrazeType(status);

        if (subscriptionType == null) {
            mLog.e("BRAZE", "UPDATE", "SUBSCRIPTION", "v", "failed", "m", "unsupported status message");
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        if (TextUtils.equals(channel, "pushNotification")) {
            getBrazeUser().setPushNotificationSubscriptionType(subscriptionType);

            flushData();
        }

        if (TextUtils.equals(channel, "email")) {
            getBrazeUser().setEmailNotificationSubscriptionType(subscriptionType);

            flushData();
        }
    }

    @Override
    public void setUserAttribute(String name, String value) {
        mLog.d("BRAZE", "SET", "ATTRIBUTE",
                "key", name,
                "value", value);

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        if (TextUtils.equals(name, "GluAnalyticsID") || TextUtils.equals(name, "RevID")) {
            String key = name + "2";

            if (SharedPreferencesUtil.canSetValue(mSharedPreferences, key, value)) {
                SharedPreferencesUtil.cacheValue(mSharedPreferences, key, value);
                getBrazeUser().setCustomUserAttribute(name, value);
            }
        } else if (TextUtils.equals(name, "language")) {
            setLanguage(value);
        } else if (TextUtils.equals(name, "dateOfBirth")) {
            setBirthDate(value);
        } else {
            getBrazeUser().setCustomUserAttribute(name, value);
        }
    }

    @Override
    public void setUserAttribute(String name, Long value) {
        mLog.d("BRAZE", "SET", "ATTRIBUTE",
                "key", name,
                "value", value);

        if (TextUtils.isEmpty(name) || (value == null)) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        if (TextUtils.equals(name, "month_of_birth")) {
            String valueToCompare = String.valueOf(value);
            boolean canSet = SharedPreferencesUtil.canSetValue(mSharedPreferences, name, valueToCompare);
            if (canSet) {
                SharedPreferencesUtil.cacheValue(mSharedPreferences, name, valueToCompare);

                getBrazeUser().setCustomUserAttribute(name, value.longValue());
            }
        } else {
            getBrazeUser().setCustomUserAttribute(name, value.longValue());
        }
    }

    @Override
    public void setUserAttribute(String name, Double value) {
        mLog.d("BRAZE", "SET", "ATTRIBUTE",
                "key", name,
                "value", value);

        if (TextUtils.isEmpty(name) || (value == null)) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        getBrazeUser().setCustomUserAttribute(name, value.doubleValue());
    }

    @Override
    public void setUserAttribute(String name, Boolean value) {
        mLog.d("BRAZE", "SET", "ATTRIBUTE",
                "key", name,
                "value", value);

        if (TextUtils.isEmpty(name) || (value == null)) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        if (TextUtils.equals(name, "hasConsent") || TextUtils.equals(name, "ccpaOptOut") || TextUtils.equals(name, "underAgeUser")) {
            String valueToCompare = String.valueOf(value);
            boolean canSet = SharedPreferencesUtil.canSetValue(mSharedPreferences, name, valueToCompare);
            if (canSet) {
                SharedPreferencesUtil.cacheValue(mSharedPreferences, name, valueToCompare);

                doSetBooleanUserAttribute(name, value);
            }
        } else {
            doSetBooleanUserAttribute(name, value);
        }
    }

    /**
     * Callers have already checked that the user exists and that the value is non-null.
     */
    private void doSetBooleanUserAttribute(String name, Boolean value) {
        getBrazeUser().setCustomUserAttribute(name, value.booleanValue());
    }

    @Override
    public void setUserAttribute(String name, String[] value) {
        mLog.d("BRAZE", "SET", "ATTRIBUTE",
                "key", name,
                "value", value);

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        getBrazeUser().setCustomAttributeArray(name, value);
    }

    /**
     * Reached through setUserAttribute with "language". The value is cached only after it was
     * handed to a live user, so when there is no user nothing is cached and a later call can still
     * set it.
     */
    private void setLanguage(String languageString) {
        boolean canDo = SharedPreferencesUtil.canSetValue(mSharedPreferences, "language", languageString);
        if (canDo) {
            BrazeUser brazeUser = getBrazeUser();
            if (brazeUser != null) {
                brazeUser.setLanguage(languageString);
                SharedPreferencesUtil.cacheValue(mSharedPreferences, "language", languageString);
            }
        }
    }

    /**
     * Parses day/month/year text: "25/12/1990" gives year 1990, Calendar month 11 (months are
     * zero-based) and day 25, and that month index is passed to Month.getMonth. Text that fails to
     * parse is only logged at debug level, and the birth date stays as it was. The formatter is
     * lenient by default, so "31/02/1990" rolls over to 3 March 1990.
     */
    private void setBirthDate(String birthday) {
        final BrazeUser brazeUser = getBrazeUser();
        if (brazeUser != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            Date date;
            try {
                date = format.parse(birthday);
                final Calendar cal = new GregorianCalendar();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                Month brazeMonth = Month.getMonth(month);
                brazeUser.setDateOfBirth(year, brazeMonth, day);
            } catch (Exception e) {
                mLog.d("BRAZE", "SET", "BirthDate", "error", e);
            }
        }
    }

    @Override
    public void setUserID(String userId) {
        mLog.d("BRAZE", "SET", "USER_ID",
                "id", userId);

        if (getBrazeUser() != null) {
            if (TextUtils.equals(getBrazeUser().getUserId(), userId)) {
                return;
            }
        }

        String oldUserId = (getBrazeUser() != null) ? getBrazeUser().getUserId() : null;

        //post any queued data to Braze
        getBrazeSdk().requestImmediateDataFlush();

        getBrazeSdk().changeUser(userId);

        // The cache is reset only when moving away from a user with a non-empty ID; the first
        // identification of a user without an ID keeps the cached values.
        if (!TextUtils.isEmpty(oldUserId)) {
            //force update "hasConsent" for the new user
            String hasConsent = SharedPreferencesUtil.getCachedValue(mSharedPreferences, "hasConsent");

            // hasConsent was read before this wipe, which would otherwise lose it. Afterwards it
            // is sent again through the Boolean overload, which checks and caches it anew;
            // Boolean.valueOf turns "true" into true and any other text into false.
            SharedPreferencesUtil.clearCache(mSharedPreferences);

            //force set hasConsent for new user
            if (!TextUtils.isEmpty(hasConsent)) {
                setUserAttribute("hasConsent", Boolean.valueOf(hasConsent));
            }
        }

        mMarketingCallback.onSetMarketingUserID(userId);
    }

    @Override
    public void setMarketingListener(IMarketingListener listener) {
        mListener = (listener != null ? listener : NullMarketingListener.INSTANCE);
    }

    @Override
    public void showContentCards(String placement) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, AppboyContentCardsActivity.class);
                mActivity.startActivity(intent);
            }
        });
    }

    @Override
    public void requestContentCardsRefresh() {
        // Only asks the SDK for a refresh; getContentCardUnviewedCount reports whatever count the
        // SDK currently holds.
        getBrazeSdk().requestContentCardsRefresh(false);
    }

    @Override
    public long getContentCardUnviewedCount() {
        return getBrazeSdk().getContentCardUnviewedCount();
    }

    /**
     * Matches case-sensitively: "optedIn" gives OPTED_IN, "subscribed" gives SUBSCRIBED, and
     * "optedOut" or "unsubscribed" give UNSUBSCRIBED. Null, empty or any other text (such as
     * "OptedIn") gives null, which setSubscriptionStatus reports as unsupported.
     */
    private static NotificationSubscriptionType convertSubscriptionStatusToBrazeType(String status) {
        if (!TextUtils.isEmpty(status)) {
            if (TextUtils.equals(status, "optedIn")) {
                return NotificationSubscriptionType.OPTED_IN;
            } else if (TextUtils.equals(status, "subscribed")) {
                return NotificationSubscriptionType.SUBSCRIBED;
            } else if (TextUtils.equals(status, "optedOut") || TextUtils.equals(status, "unsubscribed")) {
                return NotificationSubscriptionType.UNSUBSCRIBED;
            }
        }

        return null;
    }

    @Override
    public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage) {
        Map<String, String> iamExtra = inAppMessage.getExtras();

        if (iamExtra != null) {
            String crossPromoV2Placement = ConfigUtil.getString(iamExtra, "crosspromov2data", null);
            if (crossPromoV2Placement != null) {
                //CHECK IAMs prerequisites
                if (mMarketingCallback != null) {
                    // handleIAM runs before the impression is logged; crossPromoLogic for the
                    // placement may be null, in which case no impression is recorded.
                    if (mMarketingCallback.allCrossPromoV2KeysPresent(crossPromoV2Placement, iamExtra)) {
                        //proceed to force register
                        mMarketingCallback.handleIAM(crossPromoV2Placement, iamExtra, "BRAZE");

                        //simulate IAM show for event logging
                        ICrossPromoLogic crossPromoLogic = mMarketingCallback.crossPromoLogic(crossPromoV2Placement);
                        if (crossPromoLogic != null) {
                            crossPromoLogic.logImpression();
                        }
                    } else {
                        mLog.d("BRAZE", "beforeInAppMessageDisplayed: discard", null, "crossPromoV2Placement", crossPromoV2Placement);
                        return InAppMessageOperation.DISCARD;
                    }
                }
            }
        }

        //notify the listener
        Map<String, Object> callbackExtra = Common.createMap();
        // The listener receives the message text under "message" and, when present, the raw extras
        // map under "extra"; the display decision itself is left to the parent listener's default.
        callbackExtra.put("message", inAppMessage.getMessage());
        if (iamExtra != null) {
            callbackExtra.put("extra", iamExtra);
        }

        mListener.onInAppMessageShow(callbackExtra);

        return super.beforeInAppMessageDisplayed(inAppMessage);
    }

    private Braze getBrazeSdk() {
        return Braze.getInstance(mContext);
    }

    private BrazeUser getBrazeUser() {
        return getBrazeSdk().getCurrentUser();
    }

    /**
     * Copies only String, Long, Double, Boolean and Date values and drops any other type silently,
     * so an Integer 5 is skipped while 5L is kept. A null map yields empty properties.
     */
    private BrazeProperties getBrazeEventExtras(Map<String, Object> extra) {
        BrazeProperties extras = new BrazeProperties();
        if (extra != null) {
            Iterator<Map.Entry<String, Object>> iter = extra.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    extras.addProperty(key, (String) value);
                } else if (value instanceof Long) {
                    extras.addProperty(key, (Long) value);
                } else if (value instanceof Double) {
                    extras.addProperty(key, (Double) value);
                } else if (value instanceof Boolean) {
                    extras.addProperty(key, (Boolean) value);
                } else if (value instanceof Date) {
                    extras.addProperty(key, (Date) value);
                }
            }
        }

        return extras;
    }

    /**
     * Matching ignores case; null, empty or unrecognised text such as "other" stays UNKNOWN.
     */
    private Gender convertGenderToBrazeType(String gender) {
        Gender brazeGender = Gender.UNKNOWN;

        if (!TextUtils.isEmpty(gender)) {
            if (gender.equalsIgnoreCase("male")) {
                brazeGender = Gender.MALE;
            } else if (gender.equalsIgnoreCase("female")) {
                brazeGender = Gender.FEMALE;
            }
        }

        return brazeGender;
    }
}
