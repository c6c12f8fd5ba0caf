/*
 * Defines the contract a store-specific purchase backend implements, plus the callback and result
 * types it reports through. A caller runs init with an activity and a Listener, then connect.
 * Product queries, purchases and restores then report back through the Listener methods, each with
 * either data or an Exception. PurchasedItem holds one receipt in raw, JSON and signed forms.
 * PurchasedItems pairs a list with an error, so items gathered before a failure can travel
 * together with it.
 */
package csdk.gluiap;

import android.app.Activity;

import csdk.gluiap.eventbus.GluIAPEventHandler;

import java.util.List;

import org.json.JSONObject;

public interface IInAppPurchaseImpl {
    /**
     * The callbacks may arrive from store callbacks rather than the caller's thread, and each
     * carries either a result or an error.
     */
    interface Listener {
        /**
         * A free-form hook that takes a tag, a message and any extra values.
         */
        void run(String tag, String message, Object ... extras);
        void onConnected();
        void onQueryProducts(List<InAppPurchaseProduct> products, Exception error);
        void onRequestPurchase(String sku, PurchasedItem purchasedItem, Exception error);
        void onRestorePurchases(PurchasedItems purchasedItems, Exception error);
    }

    /**
     * A plain mutable holder; any field left unset by the store backend stays null.
     */
    class PurchasedItem {
        public String data;
        public JSONObject jsonData;
        public String signature;
        public String productId;
        public String transactionId;
        public String userId;
        public String state; // The transaction state
    }

    class PurchasedItems {
        public List<PurchasedItem> items;
        public Exception error;
    }

    /**
     * Must be called before connect and the other methods, because implementations keep the
     * activity and listener for later use.
     */
    void init(Activity activity, Listener listener);
    void destroy();
    void setEventHandler(GluIAPEventHandler eventHandler);
    void connect();

    void onGameSetListener();
    void setUserID(String userID);

    /**
     * Query what products are available for purchase
     *
     * @param productIDs Product IDs
     */
    void queryProducts(List<String> productIDs);

    /**
     * Get available product by productID
     */
    InAppPurchaseProduct getProduct(String productID);

    /**
     * Verify a purchase
     *
     * @param receiptEncoded IAP receipt
     * @param userID User ID
     * @param sku Product SKU
     * @return true if the purchase is valid
     */
    boolean verifyPurchase(String receiptEncoded, String userID, String sku);

    /**
     * Request a purchase
     *
     * @param product A SKU that is available for purchase
     */
    void requestPurchase(InAppPurchaseProduct product, boolean throttled, PurchasedItem purchasedItem);

    /**
     * Tells the SDK if certain item is consumable
     *
     * @param sku
     */
    boolean isConsumable(String sku);

    /**
     * Tells the SDK if certain item has been consumed
     *
     * @param sku
     */
    boolean hasBeenConsumed(String sku);

    /**
     * Fulfillment purchased item
     *
     * @param sku
     */
    void consumePurchase(String sku, String orderId, Runnable consumer);

    /**
     * Restore purchased items
     */
    void restorePurchases();
    /**
     * types holds store category strings such as "inapp" and "subs". A failure is reported in the
     * returned object's error field rather than thrown.
     */
    PurchasedItems getPurchasedItems(String[] types);
}
