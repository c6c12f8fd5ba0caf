/*
 * Implements the in-app purchase interface with no behaviour of its own: every void method returns
 * at once, the boolean queries all answer false, and getProduct and getPurchasedItems return null,
 * so callers must cope with null results.
 */
package csdk.gluiap.googlev3;

import android.app.Activity;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;

import java.util.List;
import java.util.Set;

public class GoogleIAPImpl implements IInAppPurchaseImpl {
    /**
     * Request code that OnActivityResultHelperActivity passes, together with RESULT_CANCELED, when
     * it is destroyed before any result arrived.
     */
    public static final int REQUEST_CODE_PURCHASE = 1001;

    /**
     * The constructor arguments are not stored, so isConsumable ignores the consumable set.
     */
    public GoogleIAPImpl(String publicKey, Set<String> consumableProducts, boolean allowLoss) {

    }

    @Override
    public void requestPurchase(InAppPurchaseProduct product, boolean qualifiesForSale, PurchasedItem purchasedItem) {

    }

    @Override
    public boolean isConsumable(String productId) {
        return false;
    }

    @Override
    public boolean hasBeenConsumed(String productId) {
        return false;
    }

    @Override
    public boolean verifyPurchase(String signedData, String signature, String fallbackProductId) {
        return false;
    }

    @Override
    public void consumePurchase(final String productId, final String developerPayload, final Runnable onFinished) {

    }

    @Override
    public void setEventHandler(GluIAPEventHandler eventHandler) {

    }

    @Override
    public void connect() {

    }

    @Override
    public void queryProducts(List<String> productsToQuery) {

    }

    @Override
    public InAppPurchaseProduct getProduct(String productId) {
        // Callers get null for every product id, including ids that were queried.
        return null;
    }

    @Override
    public void init(Activity activity, Listener listener) {

    }

    @Override
    public void setUserID(String actualUser) {

    }

    @Override
    public void restorePurchases() {

    }

    @Override
    public PurchasedItems getPurchasedItems(String[] invalidProductIds) {
        return null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void onGameSetListener() {

    }
}
