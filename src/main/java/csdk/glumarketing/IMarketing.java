/*
 * Common contract for the marketing services and their wrappers. GluMarketingFactory returns a
 * QueuingMarketing and builds MarketingHandler, BrazeImpl, PenguinImpl, DynamicLinkImpl and
 * DummyMarketing as implementations.
 */
package csdk.glumarketing;

import java.util.Map;

public interface IMarketing {

    void logEvent(String event, Map<String, Object> payload);

    void onActivityPause();

    void onActivityResume();

    void onApplicationPause();

    void onApplicationResume();

    void logInAppPurchaseInUsd(String productId, Double price, Map<String, Object> map);

    void flushData();

    void setUserID(String userID);

    void setUserAttribute(String key, String value);

    void setUserAttribute(String key, Long value);

    void setUserAttribute(String key, Double value);

    void setUserAttribute(String key, Boolean value);

    void setUserAttribute(String key, String[] value);

    /**
     * GluMarketingFactory calls this on the QueuingMarketing when building the real implementation
     * fails.
     */
    void onDestroy();

    /**
     * Set native listener
     */
    void setMarketingListener(IMarketingListener listener);

    /**
     * for content cards
     */
    long getContentCardUnviewedCount();

    void requestContentCardsRefresh();

    /*
     * for email and push opt-in
     */
    void setSubscriptionStatus(String channel, String status);

    ICrossPromoLogic crossPromoLogic(String apiName);

    void setEmail(String email);

    void setUserSocialData(Map<String, Object> userNetworkData, String network);

    void setAlias(String alias, String label);

    void showContentCards(String cardId);
}
