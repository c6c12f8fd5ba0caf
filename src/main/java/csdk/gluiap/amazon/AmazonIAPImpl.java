/*
 * Backs the purchase interface with the PurchasingService IAP library. Each service call is
 * asynchronous: this class issues a request, and the service answers through the
 * PurchasingListener methods. The blocking methods queryStoreItemsImpl and getPurchasedItems wait
 * on mSignal until the matching callback releases it. Data crosses between them in mQueriedItems,
 * mRestoredItems and mRestoreTypes. connect registers the listener and asks for user data. A
 * successful answer sets mUser, which marks the service connected for requestPurchase,
 * consumePurchase and restorePurchases, and supplies the marketplace used for locale, currency and
 * price parsing.
 */
package csdk.gluiap.amazon;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.kvstore.StringStore;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.Signal;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AmazonIAPImpl implements IInAppPurchaseImpl, PurchasingListener {

    /**
     * For example, 250 IDs become requests of 100, 100 and 50.
     */
    private static final int MAX_SKU_PER_GET_PRODUCT_DATA = 100;

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private Activity mActivity;
    private Listener mListener;
    /**
     * Filled by onProductDataResponse, and read by getProduct to avoid a new store query.
     */
    private Map<String, InAppPurchaseProduct> mAvailableProducts;
    private UserData mUser;
    /**
     * Maps a request id to its SKU. Responses set the entry to null instead of removing it.
     */
    private Map<String, String> mPurchaseRequests;
    private List<InAppPurchaseProduct> mQueriedItems;
    /**
     * Raw store products that isConsumable reads. Subscriptions are never stored here.
     */
    private Map<String, Product> mAmazonProducts;
    private String mCurrencyCode;
    /**
     * A one-shot latch shared by product queries and restores. Both waiting methods are
     * synchronized on this instance, so only one of them waits at a time.
     */
    private Signal mSignal;
    /**
     * Together with mRestoreTypes, this is set only while getPurchasedItems is running, and the
     * finally block clears it.
     */
    private PurchasedItems mRestoredItems;
    private Set<String> mRestoreTypes;
    private GluIAPEventHandler mEventHandler;

    @Override
    public void init(Activity activity, Listener listener) {
        // connect reads mActivity and the callbacks use these collections, so init must come
        // first.
        mActivity = activity;
        mListener = listener;
        mAvailableProducts = new ConcurrentHashMap<String, InAppPurchaseProduct>();
        mPurchaseRequests = new HashMap<String, String>();
        mAmazonProducts = new HashMap<String, Product>();
        mSignal = new Signal();
    }

    @Override
    public void onGameSetListener() {

    }

    @Override
    public void setUserID(String userID) {

    }

    @Override
    public void destroy() {
        mSignal.destroy();
    }

    @Override
    public void setEventHandler(GluIAPEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Override
    public void connect() {
        mLog.d("CONNECT", "V", "2.0.76.4", "Sandbox", PurchasingService.IS_SANDBOX_MODE);
        // Products converted before user data arrives carry a null currency code until
        // onUserDataResponse sets one.
        mCurrencyCode = null;
        PurchasingService.registerListener(mActivity.getApplicationContext(), this);
        // The answer arrives in onUserDataResponse. Until it succeeds, mUser stays null.
        PurchasingService.getUserData();
    }

    @Override
    public void queryProducts(List<String> thePassedProductIDs) {
        // On error, queryStoreItemsImpl has already sent the error to onQueryProducts and returns
        // null. Either way the listener is called exactly once.
        List<InAppPurchaseProduct> results = queryStoreItemsImpl(thePassedProductIDs);
        if (results != null) {
            mListener.onQueryProducts(results, null);
        }
    }

    @Override
    public boolean verifyPurchase(String receiptEncoded, String userID, String sku) {
        // Valid as long as a user ID is present
        return (userID != null && userID.length() > 0);
    }

    @Override
    public void requestPurchase(InAppPurchaseProduct product, boolean throttled, PurchasedItem purchasedItem) {
        // Before user data succeeds, the request fails at once through the listener without
        // reaching the store.
        if (mUser == null) {
            Exception error = Common.createError("UnknownError", "Service is not connected yet");
            mListener.onRequestPurchase(product.productId, null, error);
        } else {
            String requestId = PurchasingService.purchase(product.productId).toString();
            // Keeping the SKU lets onPurchaseResponse report which product failed when no receipt
            // comes back.
            mPurchaseRequests.put(requestId, product.productId);
        }
    }

    @Override
    public boolean isConsumable(String sku) {
        Product pd = mAmazonProducts.get(sku);
        // Returns false for SKUs that were never queried and for ENTITLED products.
        return (pd != null && pd.getProductType() == ProductType.CONSUMABLE);
    }

    @Override
    public boolean hasBeenConsumed(String sku) {
        return false;
    }

    @Override
    public void consumePurchase(String sku, String orderId, Runnable consumer) {
        if (mUser == null) {
            mLog.d("CONSUME.PURCHASE", "Exception", "Service is not connected yet");
        } else {
            // orderId is passed to notifyFulfillment as the receipt id. consumer runs straight
            // after, without waiting for any store answer. When not connected, consumer never
            // runs.
            PurchasingService.notifyFulfillment(orderId, FulfillmentResult.FULFILLED);
            consumer.run();
        }
    }

    @Override
    public void restorePurchases() {
        if (mUser == null) {
            Exception error = Common.createError("UnknownError", "Service is not connected yet");
            mListener.onRestorePurchases(null, error);
        } else {
            // Both categories are asked for, so every receipt that is not canceled and has a known
            // product type is restored.
            String[] types = new String[] {
                "inapp",
                "subs"
            };
            // Blocks until all pages of purchase updates have arrived.
            PurchasedItems items = getPurchasedItems(types);
            mListener.onRestorePurchases(items, null);
        }
    }

    @Override
    public InAppPurchaseProduct getProduct(String productID) {
        // Checks the cache first. On a miss it makes a blocking one-ID query, which also fills the
        // cache. A failure there is still sent to onQueryProducts.
        if (productID == null)
            return null;
        InAppPurchaseProduct product;
        product = mAvailableProducts.get(productID);
        if (product == null) {
            List<InAppPurchaseProduct> results =
                queryStoreItemsImpl(Collections.singletonList(productID));
            product = (results != null && !results.isEmpty()) ?
                results.get(0) : null;
        }
        return product;
    }

    @Override
    public synchronized PurchasedItems getPurchasedItems(String[] types) {
        PurchasedItems result = null;
        try {
            result = new PurchasedItems();
            result.items = new ArrayList<PurchasedItem>();
            mRestoredItems = result;
            mRestoreTypes = new HashSet<String>(Arrays.asList(types));
            mSignal.create(1);
            // true asks for the purchase history from the start. Later pages are fetched with
            // false inside the callback, and the latch is released only after the last page.
            PurchasingService.getPurchaseUpdates(true);
            mSignal.await();
        } catch (Throwable e) {
            mLog.d("GET.PURCHASED.ITEMS", "Exception", e.getMessage());
            // A wait failure is recorded only if the callback has not already stored a store
            // error.
            if (mRestoredItems.error == null)
                mRestoredItems.error = Common.createError("UnknownError", "" + e);
        } finally {
            mRestoreTypes = null;
            mRestoredItems = null;
        }
        // The result is returned even when error is set, so callers must check the error field.
        mLog.d("GET.PURCHASED.ITEMS", "Count", result.items.size());
        return result;
    }


    private synchronized List<InAppPurchaseProduct> queryStoreItemsImpl(List<String> productIDs) {
        Exception error = null;
        List<InAppPurchaseProduct> results = new ArrayList<InAppPurchaseProduct>();
        try {
            // Query in batches of at most MAX_SKU_PER_GET_PRODUCT_DATA SKUs.
            int from = 0;
            // An empty list makes no requests and returns an empty list, not null.
            while (from < productIDs.size()) {
                int to = from + MAX_SKU_PER_GET_PRODUCT_DATA;
                if (to > productIDs.size())
                    to = productIDs.size();
                mSignal.create(1);
                // getProductData takes a Set, so duplicate IDs in a batch collapse into one.
                PurchasingService.getProductData(new HashSet<String>(productIDs.subList(from, to)));
                mSignal.await();
                if (mQueriedItems != null)
                    results.addAll(mQueriedItems);
                // This is the error onProductDataResponse passed to release, or null on success.
                error = mSignal.getError();
                if (error != null) {
                    break;
                }
                from = to;
            }
        } catch (Throwable e) {
            error = Common.createError("UnknownError", "" + e);
        } finally {
            // Cleared so the next query starts without stale items.
            mQueriedItems = null;
        }

        if (error != null) {
            mListener.onQueryProducts(null, error);
            return null;
        }

        return results;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Exception error = null;
        // Cleared first, so a failed status leaves null and the waiting loop adds nothing.
        mQueriedItems = null;

        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        if (status == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            for (String sku : response.getUnavailableSkus()) {
                mLog.d("QUERY.PRODUCTS", "Unavailable Sku", sku);
            }
            mQueriedItems = new ArrayList<InAppPurchaseProduct>();
            final Map<String, Product> products = response.getProductData();
            for (String sku : products.keySet()) {
                Product product = products.get(sku);

                // Subscriptions are left out of the cache, the results and mAmazonProducts.
                if (product.getProductType() == ProductType.SUBSCRIPTION) {
                    mLog.d("QUERY.PRODUCTS", "Subscription is not supported", sku);
                    continue;
                }

                mAmazonProducts.put(sku, product);
                // The price is passed both parsed as a Double (null if parsing fails) and as the
                // raw store string. The currency code is null until user data has arrived.
                InAppPurchaseProduct resultItem = new InAppPurchaseProduct(
                        product.getSku(),
                        product.getTitle(),
                        product.getDescription(),
                        convertProductType(product.getProductType()),
                        getProductPrice(product),
                        product.getPrice(),
                        getCurrencyCode(),
                        null
                );

                mAvailableProducts.put(sku, resultItem);
                mQueriedItems.add(resultItem);

                if (mEventHandler != null)
                    mEventHandler.publishProductPrice(resultItem.productId, resultItem.priceString);
            }
        } else {
            error = Common.createError("StoreError", status.toString());
        }
        // Releases on success and on failure alike, so queryStoreItemsImpl never waits on a
        // response that has already arrived.
        mSignal.release(error);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        String productId = null;
        if (response.getRequestId() != null) {
            // put returns the SKU stored by requestPurchase and leaves the key mapped to null, so
            // a repeated response with the same id yields no SKU from the map.
            productId = mPurchaseRequests.put(response.getRequestId().toString(), null);
        }

        Exception error = null;
        PurchasedItem result = null;

        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Receipt receipt = response.getReceipt();
            // On success the receipt's SKU replaces the one from the map.
            productId = receipt.getSku();
            if (receipt.isCanceled()) {
                error = Common.createError("StoreError", "CANCELED");
            } else {
                result = new PurchasedItem();
                result.data = receipt.toString();
                result.jsonData = receipt.toJSON();
                result.productId = receipt.getSku();
                result.transactionId = receipt.getReceiptId();
                result.userId = mUser.getUserId();
            }
        } else {
            error = Common.createError("StoreError", status.toString());
        }

        // The listener is called exactly once per response, with either a result or an error set.
        mListener.onRequestPurchase(productId, result, error);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        if (status == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            final List<Receipt> receipts = response.getReceipts();
            for (Receipt receipt : receipts) {
                if (receipt.isCanceled()) {
                    mLog.d("RESTORE.PURCHASES", "Canceled", receipt.getSku());
                    continue;
                }
                String purchaseType = convertProductType(receipt.getProductType());
                // convertProductType returns null for unknown types, and such a receipt is skipped
                // unless types contained null.
                if (mRestoreTypes.contains(purchaseType)) {
                    PurchasedItem product = new PurchasedItem();
                    product.data = receipt.toString();
                    product.jsonData = receipt.toJSON();
                    product.productId = receipt.getSku();
                    product.transactionId = receipt.getReceiptId();
                    product.userId = mUser.getUserId();
                    mRestoredItems.items.add(product);
                }
            }
            if (response.hasMore()) {
                // More pages remain: the next page is requested and the method returns without
                // releasing, so getPurchasedItems keeps waiting.
                PurchasingService.getPurchaseUpdates(false);
                return;
            }
        } else {
            // Items already gathered from earlier pages stay alongside this error.
            mRestoredItems.error = Common.createError("StoreError", status.toString());
        }

        // The release carries null because errors travel in mRestoredItems.
        mSignal.release(null);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        mLog.d("USERDATA.RESPONSE", "Status", status.toString());
        // Only SUCCESSFUL sets mUser and calls onConnected. Any other status is only logged, and
        // the service stays unconnected.
        switch (status) {
        case SUCCESSFUL:
            mUser = response.getUserData();
            mListener.onConnected();
            break;
        }
        if (status == UserDataResponse.RequestStatus.SUCCESSFUL) {
            try {
                if (mUser != null) {
                    mLog.d("USERDATA.RESPONSE", "MarketPlace", mUser.getMarketplace());
                }
                // Takes the language from the system and the country from the marketplace. For
                // example, a system locale of en_US with marketplace "DE" gives en_DE, whose
                // currency is EUR. If Currency.getInstance rejects the country, the error is
                // logged and the currency stays null.
                Locale locale = getLocale();
                StringStore.set(StringStore.Key.LOCALE, locale.toString());
                mCurrencyCode = Currency.getInstance(locale).getCurrencyCode();
                mLog.d("USERDATA.RESPONSE", "CurrencyCode", mCurrencyCode, "Locale", locale);
            } catch (Exception e) {
                mLog.d("USERDATA.RESPONSE", "Exception", e.getMessage());
            }
        }
    }

    /**
     * Consumable and entitled products both map to "inapp", and any other type maps to null.
     */
    private String convertProductType(ProductType productType) {
        if (productType == ProductType.CONSUMABLE) {
            return "inapp";
        } else if (productType == ProductType.ENTITLED) {
            return "inapp";
        } else if (productType == ProductType.SUBSCRIPTION) {
            return "subs";
        } else {
            return null;
        }
    }

    private Double getProductPrice(Product product) {
        Double result = null;
        try {
            String price = product.getPrice();
            // Keeps only digits, dots and commas, then parses with the marketplace locale. For
            // example, "$1,234.99" becomes "1,234.99", which en_US parses to 1234.99. Any failure
            // is logged and leaves null.
            price = price.replaceAll("[^\\d.,]", "");
            result = NumberFormat.getInstance(getLocale()).parse(price).doubleValue();
        } catch (Throwable e) {
            mLog.d("GET.PRODUCT.PRICE", product.getSku() + ": " + product.getPrice(), e.getMessage());
        }
        return result;
    }

    private String getCurrencyCode() {
        return mCurrencyCode;
    }

    private Locale getLocale() {
        Locale locale;
        // API 24 and later use the first entry of the locale list; older versions use the single
        // configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        // Before user data arrives, the plain system locale is used.
        if (mUser != null)
            locale = new Locale(locale.getLanguage(), mUser.getMarketplace());

        return locale;
    }

}
