/*
 * Shared string constants for the marketing SDK: config keys, preference file names, intent action
 * names, user attribute names and subscription values. In the code shown, GluMarketingFactory uses
 * several of them twice: as flag names under the SDK's "disabled" config map, and as keys of the
 * map of service implementations it builds.
 */
package csdk.glumarketing;

// Consts can be shared across different files
public class Consts {
    public static final String SDK_GLU_MARKETING = "gluMarketing";
    //DynamicLink Type
    public static final String DYNAMIC_LINK_FIREBASE = "firebase";
    public static final String DYNAMIC_LINK_SINGULAR = "singular";

    //Data Storage Name
    public static final String SDK_DATA_STORAGE = "glu-marketing";
    /**
     * Both files are opened in private mode on the application context by GluMarketingFactory. The
     * BRAZE_DATA_STORAGE preferences go to both BrazeImpl and MarketingHandler; the
     * SDK_DATA_STORAGE ones go only to MarketingHandler.
     */
    public static final String BRAZE_DATA_STORAGE = "glu-braze";

    /**
     * When either PROFILE_SERVICE or PENGUIN is true under the "disabled" config,
     * GluMarketingFactory uses DummyMarketing in place of PenguinImpl.
     */
    public static final String PROFILE_SERVICE = "profileService";
    public static final String PENGUIN = "penguin";

    public static final String ATTRIBUTE_LANGUAGE = "language";
    public static final String ATTRIBUTE_GLUANALYTICS_ID = "GluAnalyticsID";

    public static final String BRAZE_INIT_ACTION = "com.nordanix.intent.action.BRAZE_INIT";

    public static final String SDK_BRAZE = "braze";
    public static final String BRAZE_NOTIFICATION_KEY = "notifyKey";
    public static final String BRAZE_NOTIFICATION_OPENED_ACTION = "com.nordanix.intent.action.BRAZE_NOTIFICATION_OPENED";

    public static final String NETWORK_FB = "facebook";
    public static final String NETWORK_TWTR = "twitter";

    public static final String SUBSCRIPTION_CHANNEL_EMAIL = "email";
    public static final String SUBSCRIPTION_CHANNEL_PUSH_NOTIFICATION = "pushNotification";
    public static final String SUBSCRIPTION_STATUS_OPTED_IN = "optedIn";
    public static final String SUBSCRIPTION_STATUS_SUBSCRIBED = "subscribed";
    public static final String SUBSCRIPTION_STATUS_UNSUBSCRIBED = "unsubscribed";
    public static final String SUBSCRIPTION_STATUS_OPTED_OUT = "optedOut";

    public static final String DYNAMIC_LINK_NOTIFICATION_NEW_INTENT = "com.nordanix.intent.action.DYNAMIC_LINK_NEW_INTENT";
    public static final String DYNAMIC_LINK = "dynamicLink";

    public static final String ATTRIBUTE_DATE_OF_BIRTH = "dateOfBirth";
    public static final String ATTRIBUTE_REV_ID = "RevID";

    public static final String CONSENT_STATUS = "hasConsent";
    public static final String MONTH_OF_BIRTH = "month_of_birth";

    public static final String CCPA_OPT_OUT = "ccpaOptOut";

    public static final String UNDER_AGE_USER = "underAgeUser";
}
