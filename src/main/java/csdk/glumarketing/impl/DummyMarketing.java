/*
 * Implements both marketing interfaces with methods that do nothing, so callers can use it
 * wherever a marketing backend is expected while no SDK call is made. Nothing is stored: listeners
 * and callbacks passed in are dropped, and the only values returned are null from crossPromoLogic
 * and 0 from getContentCardUnviewedCount.
 */
package csdk.glumarketing.impl;

import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;

import java.util.Map;

public class DummyMarketing implements IMarketing, IMarketingInternal {
    @Override
    public ICrossPromoLogic crossPromoLogic(String placement) {
        return null;
    }

    @Override
    public void init(IMarketingInternalCallback callback) {
        //empty
    }

    @Override
    public void onApplicationResume() {
        //empty
    }

    @Override
    public void onApplicationPause() {
        //empty
    }

    @Override
    public void onActivityResume() {
        //empty
    }

    @Override
    public void onActivityPause() {
        //empty
    }

    @Override
    public void onDestroy() {
        //empty
    }

    @Override
    public void flushData() {
        //empty
    }

    @Override
    public void logEvent(String eventID, Map<String, Object> additionalData) {
        //empty
    }

    @Override
    public void logInAppPurchaseInUsd(String productID, Double localPrice, Map<String, Object> additionalData) {
        //empty
    }

    @Override
    public void setAlias(String aliasLabel, String aliasValue) {
        //empty
    }

    @Override
    public void setEmail(String email) {
        //empty
    }

    @Override
    public void setUserSocialData(Map<String, Object> socialData, String socialProvider) {
        //empty
    }

    @Override
    public void setSubscriptionStatus(String marketingChannel, String status) {
        //empty
    }

    @Override
    public void setUserAttribute(String attributeID, String value) {
        //empty
    }

    @Override
    public void setUserAttribute(String attributeID, Long value) {
        //empty
    }

    @Override
    public void setUserAttribute(String attributeID, Double value) {
        //empty
    }

    @Override
    public void setUserAttribute(String attributeID, Boolean value) {
        //empty
    }

    @Override
    public void setUserAttribute(String attributeID, String[] value) {
        //empty
    }

    @Override
    public void setUserID(String userID) {
        //empty
    }

    @Override
    public void setMarketingListener(IMarketingListener listener) {
        //empty
    }

    @Override
    public void showContentCards(String placement) {
        //empty
    }

    @Override
    public void requestContentCardsRefresh() {
        //empty
    }

    @Override
    public long getContentCardUnviewedCount() {
        return 0;
    }
}
