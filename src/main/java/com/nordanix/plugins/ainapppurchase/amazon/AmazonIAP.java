/*
 * Implements the in-app purchase interface with bodies that do nothing. The constructor keeps
 * neither its activity getter nor its callbacks, so no purchase event can ever be reported. Each
 * void method returns at once, and each query gives a fixed answer: nothing is supported, the user
 * ID is empty and the user is never promo eligible.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import android.app.Activity;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.StoreCapability;

import java.util.List;
import java.util.concurrent.Callable;

public class AmazonIAP implements AInAppPurchase {

    public AmazonIAP(Callable<Activity> mainActivityGetter, Callbacks mCallbacks) {
    }

    @Override
    public void validateSkus(List<String> skus) {
    }

    @Override
    public boolean isSupported(StoreCapability storeCapability) {
        // Every StoreCapability value gives false, including any value added to the enum later.
        return false;
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public boolean isUserPromoEligible() {
        return false;
    }

    @Override
    public void init() {
    }

    @Override
    public void launchRateTheGame() {
    }

    @Override
    public void launchGetMoreGames() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void queryStoreItems(List<String> skus) {
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
    }

    @Override
    public void confirm(String transactionId, String sku, InAppPurchaseType developerPayload) {
    }

    @Override
    public void queryOwnedItems() {
    }
}
