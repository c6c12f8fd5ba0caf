/*
 * Implements the purchase backend on the Google Play Billing library and turns its asynchronous
 * callbacks into blocking calls. connect builds a fresh BillingClient and waits on a shared Signal
 * until setup finishes or the service disconnects. queryStoreItemsImpl waits the same way on two
 * SKU detail queries and caches the results in mAvailableSkus and mAvailableProducts.
 * requestPurchase launches the billing flow from those cached details, and onPurchasesUpdated
 * later reports each purchase to the listener, holding pending ones back for a delay when a
 * timeout is set. init must run before connect or any store call, because it creates the maps and
 * the Signal.
 */
package csdk.gluiap.googlev3;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.Signal;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GoogleIAPImpl2 implements IInAppPurchaseImpl, PurchasesUpdatedListener {

    /**
     * Product IDs treated as non-consumable. Every other ID counts as consumable, so these are
     * acknowledged rather than consumed.
     */
    private final Set<String> mNonConsumableProducts;
    /**
     * Delay before a pending purchase is reported. Zero or less reports pending purchases at once,
     * like any other purchase.
     */
    private long mPendingPurchaseTimeout;

    private GluIAPEventHandler mEventHandler;
    private IInAppPurchaseImpl.Listener mListener;
    private Activity mActivity;

    private BillingClient mBillingClient;
    private Map<String, SkuDetails> mAvailableSkus;
    private Map<String, InAppPurchaseProduct> mAvailableProducts;
    /**
     * Purchase tokens that getPurchasedItems saw as acknowledged. consumePurchase skips
     * acknowledging these, and hasBeenConsumed reads this set. Entries are only added, never
     * removed.
     */
    private Set<String> mAcknowledgedPurchases;
    /**
     * Shared by connect and queryStoreItemsImpl to block until their asynchronous callbacks
     * release it.
     */
    private Signal mSignal;
    /**
     * The latest pending purchase waiting for its delayed report. A later update for the same
     * product clears it, and the delayed report is then dropped.
     */
    private PurchasedItem mPendingPurchaseItem;
    /**
     * Product of the last launched billing flow. It names failures whose purchase data can't be
     * parsed and is cleared after each purchase update.
     */
    private String mCurrPurchasedProductId;

    /**
     * MD5 of the user ID. When not empty, it is passed as the account ID of each billing flow.
     */
    private String mObfuscatedUserID;
    private YLogger mLog = YLoggerFactory.getLogger(this.getClass());


    public GoogleIAPImpl2(Set<String> nonConsumableProducts, long pendingPurchaseTimeout) {
        mNonConsumableProducts = nonConsumableProducts;
        mPendingPurchaseTimeout = pendingPurchaseTimeout;
    }

    @Override
    public void init(Activity activity, IInAppPurchaseImpl.Listener listener) {
        mActivity = activity;
        mListener = listener;
        mAvailableSkus = new ConcurrentHashMap<>();
        mAvailableProducts = new ConcurrentHashMap<>();
        mAcknowledgedPurchases = new HashSet<>();
        mSignal = new Signal();
    }

    @Override
    public void destroy() {
        if(mBillingClient != null) {
            mBillingClient.endConnection();
        }

        mSignal.destroy();
    }

    @Override
    public void onGameSetListener() {
    }

    @Override
    public void setEventHandler(GluIAPEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Override
    public void connect() {
        // A ready client is reused. Otherwise any old client is closed and replaced, so each
        // reconnect starts from a new BillingClient.
        if (mBillingClient != null && mBillingClient.isReady()) return;

        try {
            // Reads the billing library's version by reflection for the log only. Any failure logs
            // Unknown instead.
            mLog.d("CONNECT", "V", Class.forName("com.android.billingclient.BuildConfig").getField("VERSION_NAME").get(null));
        } catch (Exception x) {
            mLog.d("CONNECT", "V", "Unknown");
        }

        try {
            if(mBillingClient != null) {
                mBillingClient.endConnection();
            }
        } catch (Exception e) {
            mLog.e("CONNECT", "Exception", e.getMessage());
        }

        // This object is registered as the purchases listener, so purchase results arrive in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        try {
            // One release is expected, from whichever of setup-finished or disconnected comes
            // first. await blocks the calling thread until that release.
            mSignal.create(1);
            mBillingClient.startConnection(new BillingClientStateListener() {
                private boolean isFinished = false;

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    mLog.d("ON.BILLING.SETUP.FINISHED", "Result", getBillingResult(billingResult));
                    // Only a successful setup notifies the listener. A failed setup still releases
                    // the wait, and callers then find isReady() false.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mListener.onConnected();
                    }
                    onFinished();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    mLog.d("ON.BILLING.SERVICE.DISCONNECTED");
                    onFinished();
                }

                // A disconnect can follow a finished setup. The flag makes sure the Signal is
                // released only once per connection attempt.
                private void onFinished() {
                    if(!isFinished) {
                        mSignal.release(null);
                        isFinished = true;
                    }
                }
            });
            mSignal.await();
        } catch (Throwable t) {
            mLog.e("CONNECT", "Exception", t.getMessage());
        }
    }

    @Override
    public void queryProducts(List<String> productIds) {
        // A null result means queryStoreItemsImpl has already sent the error to the listener, so
        // nothing more is sent here.
        List<InAppPurchaseProduct> products = queryStoreItemsImpl(productIds);
        if (products != null) {
            mListener.onQueryProducts(products, null);
        }
    }

    @Override
    public void requestPurchase(InAppPurchaseProduct product, boolean subscribe, PurchasedItem curr) {
        // Reconnects if needed, which can block. If the client is still not ready, the request
        // fails with an error sent to the listener.
        connect();

        if (!mBillingClient.isReady()) {
            Exception error = Common.createError("StoreError", "SERVICE is not connected");
            mListener.onRequestPurchase(product.productId, null, error);
            return;
        }

        // A subscription needs the SUBSCRIPTIONS feature. Replacing an existing one (curr set)
        // also needs SUBSCRIPTIONS_UPDATE.
        if (subscribe) {
            Exception error = null;
            if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() !=
                    BillingClient.BillingResponseCode.OK) {
                error = Common.createError("StoreError", "SUBSCRIPTIONS is not supported");
            } else if (curr != null && mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() !=
                    BillingClient.BillingResponseCode.OK) {
                error = Common.createError("StoreError", "SUBSCRIPTIONS_UPDATE is not supported");
            }
            if (error != null) {
                mListener.onRequestPurchase(product.productId, null, error);
                return;
            }
        }

        // Details come from the cache filled by queryStoreItemsImpl, not from a fresh query.
        SkuDetails details = mAvailableSkus.get(product.productId);
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(details);
        if (!Common.isNullOrEmpty(mObfuscatedUserID)) {
            params.setObfuscatedAccountId(mObfuscatedUserID);
        }

        // The purchase token of the current subscription, kept in curr.transactionId, identifies
        // the subscription being replaced.
        if (curr != null) {
            params.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(curr.transactionId)
                            .build());
        }
        BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, params.build());
        // A successful launch only opens the flow. The purchase result arrives later in
        // onPurchasesUpdated, which is why the product ID is remembered here.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Exception error = Common.createError("StoreError", getBillingResult(billingResult));
            mListener.onRequestPurchase(product.productId, null, error);
        } else {
            mCurrPurchasedProductId = product.productId;
        }
    }

    @Override
    public void consumePurchase(final String productId, final String transactionId, final Runnable onSuccess) {
        connect();

        // Nothing is reported when the client isn't ready or the product is unknown, so onSuccess
        // simply never runs.
        if (!mBillingClient.isReady()) return;

        // getProduct may run a blocking store query when the product is not cached.
        final InAppPurchaseProduct product = getProduct(productId);
        if (product == null) {
            mLog.d("CONSUME.PURCHASE", productId, "is not available");
            return;
        }

        // Consumable one-time products are consumed so they can be bought again. Subscriptions and
        // non-consumable products are acknowledged instead.
        if (isConsumable(productId) && !product.isSubscription()) {
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(transactionId)
                    .build();
            mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult result, String s) {
                    mLog.d("CONSUME.ASYNC",
                            "Result", getBillingResult(result),
                            "TransactionId", transactionId
                    );
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // onSuccess runs only on an OK result. Any other result is logged, and the
                        // callback is not run.
                        onSuccess.run();
                    }
                }
            });
        } else {
            // A token already known to be acknowledged succeeds at once, with no further store
            // call.
            if (mAcknowledgedPurchases.contains(transactionId)) {
                mLog.d("CONSUME.PURCHASE", "Skip", transactionId);
                onSuccess.run();
            } else {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(transactionId)
                        .build();
                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        mLog.d("ACKNOWLEDGE.PURCHASE",
                                "Result", getBillingResult(result),
                                "TransactionId", transactionId
                        );
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            onSuccess.run();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void restorePurchases() {
        // Restores both one-time and subscription purchases. getPurchasedItems stops at the first
        // type that fails and returns the items gathered so far together with the error.
        String[] types = {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS};
        PurchasedItems items = getPurchasedItems(types);
        mListener.onRestorePurchases(items, null);
    }

    @Override
    public InAppPurchaseProduct getProduct(String productId) {
        if (productId == null) return null;

        // Checks the cache first. A miss runs a blocking store query for this one ID, which also
        // fills the cache, and returns its first product.
        InAppPurchaseProduct product = mAvailableProducts.get(productId);
        if (product == null) {
            List<InAppPurchaseProduct> products = queryStoreItemsImpl(Collections.singletonList(productId));
            if (products != null && !products.isEmpty()) {
                product = products.get(0);
            }
        }
        return product;
    }

    @Override
    public PurchasedItems getPurchasedItems(String[] productTypes) {
        PurchasedItems result = new PurchasedItems();

        connect();

        // When the client is not ready, items is never assigned and only the error is set.
        if (mBillingClient.isReady()) {
            result.items = new ArrayList<>();
            for (String type : productTypes) {
                Purchase.PurchasesResult qpr = mBillingClient.queryPurchases(type);
                mLog.d("GET.PURCHASED.ITEMS", type, getBillingResult(qpr.getBillingResult()));
                if (qpr.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    result.error = Common.createError("StoreError", getBillingResult(qpr.getBillingResult()));
                    break;
                }

                // A purchase whose data can't be parsed is logged and left out rather than failing
                // the whole result.
                for (Purchase purchase : qpr.getPurchasesList()) {
                    PurchasedItem item = new PurchasedItem();
                    Exception error = getPurchasedItem(purchase, item);
                    if (error != null) {
                        mLog.d("GET.PURCHASED.ITEM", "Exception", error.getMessage(), "Purchase", purchase);
                        continue;
                    }

                    String productId = item.productId;

                    mLog.d("GET.PURCHASED.ITEMS", "ProductId", productId, "State", getPurchaseState(purchase), "IsAcknowledged", purchase.isAcknowledged());

                    // The acknowledged flag is read from the purchase JSON. Such tokens are
                    // remembered so that consumePurchase can skip them.
                    if (item.jsonData.optBoolean("acknowledged")) {
                        mAcknowledgedPurchases.add(item.transactionId);
                    }

                    result.items.add(item);
                }
            }
            mLog.d("GET.PURCHASED.ITEMS", "Count", result.items.size());
        } else {
            result.error = Common.createError("StoreError", "SERVICE is not connected");
        }
        return result;
    }

    @Override
    public boolean verifyPurchase(String publicKey, String signedData, String signature) {
        return Security.verifyPurchase(publicKey, signedData, signature);
    }

    @Override
    public boolean isConsumable(String productId) {
        // Any ID not listed as non-consumable counts as consumable.
        return !mNonConsumableProducts.contains(productId);
    }

    @Override
    public void setUserID(String userID) {
        // Only the MD5 of the user ID is kept; requestPurchase passes it on when it is not empty.
        mObfuscatedUserID = Common.md5(userID);
    }

    @Override
    public boolean hasBeenConsumed(String transactionId) {
        return mAcknowledgedPurchases.contains(transactionId);
    }

    /**
     * Queries INAPP and SUBS details for the same IDs and blocks until both callbacks have run. It
     * returns the combined products. On any error it calls onQueryProducts with that error itself
     * and returns null.
     */
    private List<InAppPurchaseProduct> queryStoreItemsImpl(List<String> skus) {
        final List<InAppPurchaseProduct> products = new ArrayList<>();
        Exception error = null;

        connect();

        if (!mBillingClient.isReady()) {
            error = Common.createError("StoreError", "SERVICE is not connected");
        } else {
            try {
                String[] types = {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS};
                // The Signal is created with 2, matching the two queries below. Each callback
                // releases once with its error or null, and getError after await returns the error
                // the Signal recorded.
                mSignal.create(2);
                for (String type : types) {
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(skus)
                            .setType(type)
                            .build();
                    mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            Exception error = null;

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (SkuDetails details : list) {
                                    String productId = details.getSku();
                                    // requestPurchase later needs these cached details to launch a
                                    // billing flow.
                                    mAvailableSkus.put(productId, details);

                                    InAppPurchaseProduct.Subscription subscription = null;
                                    if (BillingClient.SkuType.SUBS.equals(details.getType())) {
                                        Double introductoryPriceAmount = null;
                                        // Micros are millionths of the currency unit, so 2990000
                                        // becomes 2.99. Zero means there is no introductory price,
                                        // and the amount stays null.
                                        if (details.getIntroductoryPriceAmountMicros() != 0) {
                                            introductoryPriceAmount = details.getIntroductoryPriceAmountMicros() * 0.000001;
                                        }
                                        subscription = new InAppPurchaseProduct.Subscription(
                                                details.getSubscriptionPeriod(),
                                                details.getFreeTrialPeriod(),
                                                introductoryPriceAmount,
                                                details.getIntroductoryPrice(),
                                                details.getIntroductoryPricePeriod(),
                                                details.getIntroductoryPriceCycles()
                                        );
                                    }

                                    InAppPurchaseProduct product = new InAppPurchaseProduct(
                                            productId,
                                            details.getTitle(),
                                            details.getDescription(),
                                            details.getType(),
                                            getProductPrice(details),
                                            details.getPrice(),
                                            details.getPriceCurrencyCode(),
                                            subscription
                                    );
                                    mAvailableProducts.put(productId, product);
                                    products.add(product);

                                    // When a handler is set, each product found also publishes its
                                    // formatted price on the event bus.
                                    if (mEventHandler != null) {
                                        mEventHandler.publishProductPrice(product.productId, product.priceString);
                                    }
                                }
                            }
                            // BILLING_UNAVAILABLE is not reported as a query error
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK &&
                                billingResult.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                                // So when billing is unavailable for both types, the caller gets
                                // an empty list and no error.
                                error = Common.createError("StoreError", getBillingResult(billingResult));
                            }

                            mSignal.release(error);
                        }
                    });
                }
                mSignal.await();
                error = mSignal.getError();
            } catch (Throwable t) {
                error = Common.createError("UnknownError", "" + t);
            }
        }

        if (error != null) {
            mListener.onQueryProducts(null, error);
            return null;
        }

        return products;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        mLog.d("ON.PURCHASES.UPDATED", "Result", getBillingResult(billingResult));
        // The purchases list is walked only on OK. Any other code is reported once, for the
        // product of the last launched flow.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                PurchasedItem item = new PurchasedItem();
                Exception error = getPurchasedItem(purchase, item);
                if (error != null) {
                    mLog.d("ON.PURCHASES.UPDATED", "Exception", error.getMessage(), "Purchase", purchase);
                    item = null;
                }

                String productId;
                // If the purchase can't be parsed, the last launched product's ID is used in its
                // place, and the error goes to the listener with a null item.
                if (item != null) {
                    productId = item.productId;
                } else {
                    productId = mCurrPurchasedProductId;
                }
                mLog.d("ON.PURCHASES.UPDATED", "Purchase", productId + ": " + getPurchaseState(purchase));

                // With a positive timeout, a parsed PENDING purchase is held, and only the latest
                // one is kept. After the delay it is reported unless a later update for the same
                // product has cleared it. For example, with timeout 5000, a PENDING update
                // followed within the delay by a PURCHASED update for that product gives one
                // report, the PURCHASED one.
                if (error == null && mPendingPurchaseTimeout > 0 && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    mLog.d("ON.PURCHASES.UPDATED", "Purchase", productId, "Delay", mPendingPurchaseTimeout);
                    mPendingPurchaseItem = item;
                    Common.runOnUIThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mPendingPurchaseItem != null) {
                                mListener.onRequestPurchase(mPendingPurchaseItem.productId, mPendingPurchaseItem, null);
                            }
                            mPendingPurchaseItem = null;
                        }
                    }, mPendingPurchaseTimeout);
                    continue;
                } else if (mPendingPurchaseItem != null && productId.equals(mPendingPurchaseItem.productId)) {
                    mPendingPurchaseItem = null;
                }

                mListener.onRequestPurchase(productId, item, error);
            }
        } else {
            Exception error = Common.createError("StoreError", getBillingResult(billingResult));
            mListener.onRequestPurchase(mCurrPurchasedProductId, null, error);
        }
        // Cleared after every update, so failures in the next flow are not named after this
        // product.
        mCurrPurchasedProductId = null;
    }

    /**
     * Scales the original price micros to currency units, so 990000 gives 0.99. Any failure while
     * reading it leaves the price null.
     */
    private Double getProductPrice(SkuDetails details) {
        Double price = null;
        try {
            price = details.getOriginalPriceAmountMicros() * 0.000001;
        } catch (Throwable t) {
            mLog.d("GET.PRODUCT.PRICE", details.getSku() + ": " + details.getPrice(), t.getMessage());
        }
        return price;
    }

    /**
     * Fills item from the purchase and returns null. It returns a ResponseError instead when the
     * purchase has no SKU or its JSON can't be parsed. Only the first SKU is used, and any state
     * other than PURCHASED, PENDING included, is marked purchaseFailed.
     */
    private Exception getPurchasedItem(Purchase purchase, PurchasedItem item) {
        if (purchase.getSkus().isEmpty()) {
            return Common.createError("ResponseError", null);
        }
        try {
            String data = purchase.getOriginalJson();
            item.data = data;
            item.signature = purchase.getSignature();
            item.jsonData = new JSONObject(data);
            item.productId = purchase.getSkus().get(0);
            item.transactionId = purchase.getPurchaseToken();
            item.state = (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) ? null : "purchaseFailed";
            return null;
        } catch (Throwable t) {
            return Common.createError("ResponseError", t.getMessage());
        }
    }

    /**
     * Maps response codes to names for logs and error messages. Codes not listed give
     * BILLING_RESPONSE_RESULT_Unknown.
     */
    private String getBillingResult(BillingResult billingResult) {
        String result;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: result = "SERVICE_TIMEOUT"; break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: result = "SERVICE_DISCONNECTED"; break;
            case BillingClient.BillingResponseCode.ERROR: result = "ERROR"; break;
            case BillingClient.BillingResponseCode.USER_CANCELED: result = "USER_CANCELED"; break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: result = "SERVICE_UNAVAILABLE"; break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: result = "BILLING_UNAVAILABLE"; break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: result = "ITEM_UNAVAILABLE"; break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: result = "DEVELOPER_ERROR"; break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: result = "FEATURE_NOT_SUPPORTED"; break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: result = "ITEM_ALREADY_OWNED"; break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: result = "ITEM_NOT_OWNED"; break;
            case BillingClient.BillingResponseCode.OK: result = "OK"; break;
            default:
                result = "Unknown";
                break;
        }

        return "BILLING_RESPONSE_RESULT_" + result;
    }

    /**
     * Purchase state names, used only in log lines.
     */
    private String getPurchaseState(Purchase purchase) {
        String result;
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.UNSPECIFIED_STATE: result = "UNSPECIFIED_STATE"; break;
            case Purchase.PurchaseState.PENDING: result = "PENDING"; break;
            case Purchase.PurchaseState.PURCHASED: result = "PURCHASED"; break;
            default:
                result = "Unknown";
                break;
        }

        return result;
    }

}
