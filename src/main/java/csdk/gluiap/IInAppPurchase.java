/*
 * Declares what callers hand the purchase SDK: analytics identity, revision and session ids, the
 * user id, and a purchase request by SKU.
 */
package csdk.gluiap;

/**
 * The in-app purchase SDK as the event bus drives it (see GluIAPEventHandler).
 */
public interface IInAppPurchase {
    void internal_setAnalyticsData(String analyticsDeviceId, String analyticsApplicationName, String analyticsEnvironment);

    void internal_setRevID(String revID);

    void internal_setSessionID(String sessionID);

    void setUserID(String userID);

    void requestPurchase(String sku);
}
