/*
 * Stores each reported purchase as a row in a local database through SqlHelper, then on the shared
 * scheduled pool turns each pending row into a revenue event handed to the event handler. A row is
 * priced either from the values stored with it or from a validation server's answer (one-time
 * transactions or subscription renewals), and its USD value comes either from the stored price or
 * from a currency conversion endpoint. Once published, or judged final, the row's ID moves from
 * the unreported table to the reported one, which also stops duplicates. The constructor queues
 * table creation first, and report and onQueryProducts each queue a scan of pending rows.
 */
package csdk.gluiap.revenue;

import android.content.Context;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.network.NetworkResponse;
import csdk.gluiap.network.NetworkUtils;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.SqlHelper;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

/**
 * class RevenueManager is used to save revenue data, query transaction information from GVS/GSS
 * and product price in USD from GCC, and publish revenue events.
 * <p>
 * {@link #TABLE_REV} table:
 * stores unreported revenue data. Revenue data includes transaction ID, product ID, user ID, extra data,
 * USD price, is subscription or not, is free trial or not. Revenue data is added when a new purchase is
 * reported, and removed once its revenue event has been published.
 * <p>
 * {@link #TABLE_REV_REPORTED} table:
 * store reported revenue transaction id. Repeat revenue data will not be published to event server.
 */
@SuppressWarnings("WeakerAccess")
public class RevenueManager {

    // ---------------------------------------------------------------------------------------------

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    // ---------------------------------------------------------------------------------------------

    // Those fields are set in constructor method
    private ScheduledExecutorService mThreadPool;
    /**
     * Weak references, so this class does not keep the purchase implementation or event handler
     * alive; once cleared, product lookups yield null and rows stay pending.
     */
    private WeakReference<IInAppPurchaseImpl> mIapImpl;
    /**
     * Defaults to the package name; it is part of the subscription URL and is required for
     * subscription server queries.
     */
    private String mAppID;
    private String mStore;
    /**
     * When true, every scan prices rows from stored data only and never calls the validation
     * servers; defaults to false.
     */
    private boolean mDisableQueryRevenue;
    /**
     * Defaults to true, so currency conversion is opt-in; while true, queryUsdPrice returns the
     * stored USD price unchanged.
     */
    private boolean mDisableQueryUsdPrice;
    /**
     * The first two endpoints serve one-time purchases and subscriptions; if either is null or
     * empty, isServerSupport rejects that kind of purchase.
     */
    private String mGvsEndpoint;
    private String mGssEndpoint;
    private String mGccEndpoint;
    /**
     * Request timeout in milliseconds, derived from the configured seconds in the constructor.
     */
    private int mTimeout;

    private WeakReference<GluIAPEventHandler> mEventHandler;
    /**
     * Assigned inside a pool task rather than in the constructor, so volatile makes the new
     * instance visible to later tasks that read it.
     */
    private volatile SqlHelper mDB;

    // ---------------------------------------------------------------------------------------------

    private static final String TABLE_REV = "REV", TABLE_REV_REPORTED = "REVREPORTED";
    /**
     * Short column keys; their order matches the value array written in report, and the two
     * boolean columns are read back by comparing with Long 1.
     */
    private static final String COLUMN_TRANSACTION_ID = "t", COLUMN_PRODUCT_ID = "p",
            COLUMN_USER_ID = "u", COLUMN_EXTRA = "e", COLUMN_USD_PRICE = "uP",
            COLUMN_IS_SUB = "iS", COLUMN_IS_FREE_TRIAL = "iF";

    // ---------------------------------------------------------------------------------------------

    // Init SqlHelper instance and create database in WorkerThread.
    // Dump all unreported revenue rows if debug logging is enabled.
    //
    public RevenueManager(final Context context, Map<String, Object> config,
                          IInAppPurchaseImpl iapImpl, String store,
                          ScheduledExecutorService threadPool) {
        mThreadPool = threadPool;
        mIapImpl = new WeakReference<>(iapImpl);

        mAppID = ConfigUtil.getString(config,
                "csdk.gluIAP.iapValidation.applicationId", context.getPackageName());

        mDisableQueryRevenue = ConfigUtil.getBoolean(config,
                "csdk.gluIAP.disabled.queryRevenue", false);
        mDisableQueryUsdPrice = ConfigUtil.getBoolean(config,
                "csdk.gluIAP.disabled.currencyConversion", true);

        mGvsEndpoint = ConfigUtil.getString(config,
                "csdk.gluIAP.iapValidation.endpoint");
        mGssEndpoint = ConfigUtil.getString(config,
                "csdk.gluIAP.iapValidation.subscriptionEndpoint");
        mGccEndpoint = ConfigUtil.getString(config,
                "csdk.gluIAP.endpoint.currencyConversion", "https://gcc.example");

        // Capped at 60 seconds with a default of 10, e.g. a configured 120 becomes 60 and then
        // 60000 ms.
        long timeoutInSeconds = Math.min(60,
                ConfigUtil.getLong(config, "csdk.gluIAP.iapValidation.timeout", 10));
        // The cast binds to timeoutInSeconds before the multiply, and the 60 cap keeps the product
        // well inside int range.
        mTimeout = (int) timeoutInSeconds * 1000; // Convert to milliseconds

        // Null, empty and "google" all become "googleplay", the name that isServerSupport checks
        // and that both server URLs embed.
        mStore = Common.isNullOrEmpty(store) || store.equals("google") ? "googleplay" : store;

        // Runs on the pool so table creation stays off the calling thread; report and doReporting
        // queue their work after it.
        Runnable action = new Runnable() {
            @Override public void run() {
                // Init SqlHelper
                mDB = new SqlHelper(context);

                // Create tables if they don't exist
                mDB.createTable(TABLE_REV, new String[]{
                                COLUMN_TRANSACTION_ID, COLUMN_PRODUCT_ID, COLUMN_USER_ID, COLUMN_EXTRA,
                                COLUMN_USD_PRICE, COLUMN_IS_SUB, COLUMN_IS_FREE_TRIAL},
                        new String[]{"TEXT", "TEXT", "TEXT", "TEXT",
                                "DOUBLE", "BOOLEAN", "BOOLEAN"});
                // The reported table keeps only transaction IDs, used by has() to spot rows that
                // were already published.
                mDB.createTable(TABLE_REV_REPORTED, new String[]{COLUMN_TRANSACTION_ID}, new String[]{"TEXT"});

                // Debugging
                if (mLog.isDebugEnabled()) {
                    // Dumps each pending row's ID and subscription flag, so rows that survive
                    // restarts can be seen in debug logs.
                    List<Map<String, Object>> rows = mDB.query(TABLE_REV, null);
                    for (int i = 0; i < rows.size(); i++) {
                        mLog.d("UNREPORTED", "transactionID", rows.get(i).get(COLUMN_TRANSACTION_ID),
                                "isSub", rows.get(i).get(COLUMN_IS_SUB));
                    }
                }
            }
        };

        try {
            mThreadPool.execute(action);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            // If the pool rejects the task, it runs inline on the caller's thread so mDB is still
            // created.
            action.run();
        }
    }

    public void setEventHandler(GluIAPEventHandler eventHandler) {
        // Only a weak reference is kept, so the caller must hold the handler; until one is set,
        // publishing returns false and rows stay pending.
        mEventHandler = new WeakReference<>(eventHandler);
    }

    /**
     * Do reporting when query product information finished.
     */
    public void onQueryProducts() {
        // Product details are now available to getProduct, so rows that could not be priced
        // earlier get another scan.
        doReporting();
    }

    /**
     * Fills the extra map in place with amount fields and flags, then hands it to the event
     * handler; returns true only if the handler received the event, and a false result leaves the
     * row pending for a later scan.
     */
    private boolean publishRevenueEvent(String productID, double usdPrice,
                                        Map<String, Object> extra,
                                        boolean isFreeTrial, boolean isIntroEligible,
                                        boolean isTestPurchase) {
        if (Common.isNullOrEmpty(productID)) {
            return false;
        }

        // Null when the purchase implementation has been cleared or does not know this product ID.
        InAppPurchaseProduct product = (mIapImpl != null && mIapImpl.get() != null ?
                mIapImpl.get().getProduct(productID) : null);

        if (product == null) {
            return false;
        }

        // amt usage:
        //
        // Used as revenue
        //
        // catalog_amt usage:
        //
        // This is catalog value of the SKU.
        // For subscription, it`s catalog_amt = price
        // For free trial, it`s catalog_amt = price
        // For intro offer (both free or priced subscription), it`s catalog_amt = price
        //
        extra.put("amt", product.price);
        extra.put("catalog_amt", product.price);

        // The intro price replaces amt only when the product has intro cycles and the caller says
        // the intro applies; catalog_amt keeps the catalog price.
        if (product.subscription != null &&
                product.subscription.introductoryPriceCycles > 0 && isIntroEligible) {

            // If this Purchase is for Intro, then price should be Intro price

            extra.put("amt", product.subscription.introductoryPrice);
        }

        // E.g. a 4.99 product in a free trial ends with catalog_amt 4.99, ft 1, no amt, and a USD
        // value of 0.
        if (isFreeTrial) {
            extra.put("ft", 1); // Set ft to 1 for free trial period.
            extra.remove("amt"); // No revenue amount for free trial.
            usdPrice = 0;
        }

        // Mark test purchases in the `extra` params.
        if (isTestPurchase) {
            extra.put("testPurchase", 1);
        }

        // Checked after extra is filled; a missing handler returns false, so the row is neither
        // deleted nor marked reported.
        if (mEventHandler == null || mEventHandler.get() == null)
            return false;

        mEventHandler.get().trackRevenue(productID, usdPrice, extra);
        mLog.d("PUBLISH", "productID", productID, "v", usdPrice, "extra", extra);

        return true;
    }

    /**
     * Should be called when insert a new transaction item.
     *
     * @param transactionID transaction ID.
     * @param productID     product SKU.
     * @param usdPrice      price with 'USD' as currency.
     * @param extra         optional data.
     * @param isSub         Is subscription or not.
     * @param isFreeTrial   Is free trial or not.
     * @param userID        User ID using in GSS.
     */
    public void report(String transactionID, String productID,
                       double usdPrice, Map<String, Object> extra,
                       boolean isSub, boolean isFreeTrial, String userID) {
        mLog.d("ADD", "transactionID", transactionID, "productID", productID,
                "userID", userID, "usdPrice", usdPrice, "isSub", isSub, "isFreeTrial", isFreeTrial);
        // No row is stored and no scan is queued for a null or empty transaction ID.
        if (Common.isNullOrEmpty(transactionID)) {
            return;
        }

        // Stored as JSON text in a TEXT column; a null map becomes an empty object so later
        // parsing yields a map.
        final String serializedExtra = (extra == null ? "{}" : JsonUtil.toJson(extra));

        // Added on the pool, after the constructor's task has created the database.
        Runnable action = new Runnable() {
            @Override public void run() {
                // Values must follow the column order given to createTable in the constructor.
                mDB.add(TABLE_REV, new Object[]{transactionID, productID,
                        userID, serializedExtra, usdPrice, isSub, isFreeTrial});
            }
        };
        try {
            mThreadPool.execute(action);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            // Runs inline if the pool rejects it; the doReporting call below is then also rejected
            // and only logged.
            action.run();
        }
        // Queued after the add task, so the scan can see the new row.
        doReporting();
    }

    /**
     * Report unreported transactions.
     */
    private void doReporting() {
        try {
            mThreadPool.execute(new Runnable() {
                @Override public void run() {
                    // A null result is treated as no rows to process.
                    List<Map<String, Object>> rows = mDB.queryIfHasNew(TABLE_REV, null);
                    for (int i = 0; rows != null && i < rows.size(); i++) {
                        // Stops mid-list once the pool shuts down; the remaining rows stay stored
                        // for a later scan.
                        if (mThreadPool.isShutdown())
                            return;

                        if (mDisableQueryRevenue) {
                            reportWithLocalInfo(rows.get(i));
                        } else {
                            reportWithServerInfo(rows.get(i));
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
        }
    }

    /**
     * Should be called when a transaction is reported.
     */
    private void onCompleteReport(String transactionID) {
        // Moving the ID keeps it out of future scans, and the has() checks drop any row later
        // re-added with the same ID.
        mDB.delete(TABLE_REV, transactionID);
        mDB.add(TABLE_REV_REPORTED, new Object[]{transactionID});
    }

    /**
     * Prices a row from its stored price and flags without contacting the validation servers; any
     * exception is logged and the row stays pending.
     */
    private void reportWithLocalInfo(Map<String, Object> row) {
        try {
            String transactionID = ConfigUtil.getString(row, COLUMN_TRANSACTION_ID);
            String productID = ConfigUtil.getString(row, COLUMN_PRODUCT_ID);
            Map<String, Object> extra = JsonUtil.parseJsonObject(
                    ConfigUtil.getString(row, COLUMN_EXTRA));
            double usdPrice = ConfigUtil.getDouble(row, COLUMN_USD_PRICE);
            // Booleans come back from the database as Long, so only 1 counts as true.
            boolean isFreeTrial = (Long.valueOf(1).equals(row.get(COLUMN_IS_FREE_TRIAL)));

            // An already-published ID is removed from the pending table without publishing a
            // second event.
            if (mDB.has(TABLE_REV_REPORTED, transactionID)) {
                onCompleteReport(transactionID);
                return;
            }

            // Intro eligibility comes only from the caller's extra map, and only when that key
            // holds Boolean TRUE.
            boolean isUserEligibleForIntroductoryPrice =
                    Boolean.TRUE.equals(extra.get("isUserEligibleForIntroductoryPrice"));

            mLog.d("REPORT", "transactionID", transactionID, "productID", productID,
                    "isUserEligibleForIntroductoryPrice", isUserEligibleForIntroductoryPrice,
                    "isFreeTrial", isFreeTrial, "usdPrice", usdPrice);

            // Null means no USD price could be found; the row is left for a later scan.
            Double usd = queryUsdPrice(productID, isUserEligibleForIntroductoryPrice, usdPrice);

            if (usd != null) {
                if (publishRevenueEvent(productID, usd, extra, isFreeTrial,
                        isUserEligibleForIntroductoryPrice, false /* default for isTestPurchase */)) {
                    onCompleteReport(transactionID);
                }
            }
        } catch (Exception e) {
            mLog.d("REPORT", "Exception", e.getMessage());
        }
    }

    /**
     * Prices a row from the validation server's record of the transaction, falling back to local
     * data when the store or configuration does not support the query.
     */
    private void reportWithServerInfo(Map<String, Object> row) {
        try {
            String transactionID = ConfigUtil.getString(row, COLUMN_TRANSACTION_ID);
            String userID = ConfigUtil.getString(row, COLUMN_USER_ID);
            Map<String, Object> extra = JsonUtil.parseJsonObject(
                    ConfigUtil.getString(row, COLUMN_EXTRA));
            double usdPrice = ConfigUtil.getDouble(row, COLUMN_USD_PRICE);
            boolean isSub = (Long.valueOf(1).equals(row.get(COLUMN_IS_SUB)));

            // E.g. a subscription bought on "amazon" is not supported here and is priced from its
            // stored data instead.
            boolean isSupport = isServerSupport(isSub);
            if(!isSupport) {
                reportWithLocalInfo(row);
                return;
            }

            if (mDB.has(TABLE_REV_REPORTED, transactionID)) {
                onCompleteReport(transactionID);
                return;
            }

            mLog.d("REPORT", "transactionID", transactionID, "userID", userID, "isSub", isSub, "usdPrice", usdPrice);

            // Null on missing configuration, an empty user ID for subscriptions, a network failure
            // or a non-200 status; the row then stays pending.
            Map<String, Object> map = queryTransaction(transactionID, isSub, userID);
            if (map == null) {
                return;
            }

            boolean isTestPurchase = false;
            String productID = null;
            boolean isFreeTrial = false, isInIntroPeriod = false;

            if (isSub) {
                // Without a renewal object, productID stays null, so publishing returns false and
                // the row is retried.
                Map<String, Object> renewal = ConfigUtil.getMap(map, "renewal");
                if (renewal != null) {
                    // If query subscription renewal on server, then check renewal`s status first
                    if (!isRenewalValid(renewal, userID)) {
                        onCompleteReport(transactionID);
                        return;
                    }

                    isTestPurchase = ConfigUtil.getBoolean(renewal, "isTestPurchase");
                    productID = ConfigUtil.getString(renewal, "productId");
                    isFreeTrial = ConfigUtil.getBoolean(renewal, "isFreeTrial");
                    isInIntroPeriod = ConfigUtil.getBoolean(renewal, "isInIntroPeriod");
                }
            } else {
                // A one-time purchase is read only when the call succeeded and exactly one receipt
                // came back; otherwise productID stays null.
                boolean success = ConfigUtil.getBoolean(map, "success");

                List<Object> receipts;
                if (success && (receipts = ConfigUtil.getList(map, "iapReceipts")) != null &&
                        receipts.size() == 1) {
                    Map item = (Map) receipts.get(0);

                    isTestPurchase = ConfigUtil.getBoolean(item, "isTestPurchase");
                    productID = ConfigUtil.getString(item, "productId");
                }
            }

            // Any error code leaves the row pending, except the single combination below, which is
            // treated as final and marked reported.
            String errorCode = ConfigUtil.getString(map, "errorCode");
            if (!Common.isNullOrEmpty(errorCode)) {
                String errorDescription = ConfigUtil.getString(map, "errorDescription");

                mLog.d("REPORT", "transactionID", transactionID, "errorCode", errorCode,
                        "errorDescription", errorDescription);

                if (errorCode.equals("UNKNOWN_ERROR") &&
                        errorDescription.equals("Exception while getting renewals for a " +
                                "renewalId - java.lang.NullPointerException")) {
                    onCompleteReport(transactionID);
                }

                return;
            }

            if (isSub) {
                mLog.d("REPORT", "transactionID", transactionID, "productID", productID,
                        "isTestPurchase", isTestPurchase, "isInIntroPeriod", isInIntroPeriod,
                        "isFreeTrial", isFreeTrial);
            } else {
                mLog.d("REPORT", "transactionID", transactionID, "productID", productID,
                        "isTestPurchase", isTestPurchase);
            }

            // The server's intro flag drives both the USD lookup and the amt choice, so the two
            // prices agree.
            Double usd = queryUsdPrice(productID, isInIntroPeriod, usdPrice);

            if (usd != null) {
                if (publishRevenueEvent(productID, usd, extra, isFreeTrial, isInIntroPeriod, isTestPurchase)) {
                    onCompleteReport(transactionID);
                }
            }
        } catch (Exception e) {
            mLog.d("REPORT", "Exception", e.getMessage());
        }
    }

    /**
     * Query transaction/renewal information from GVS/GSS.
     */
    private Map<String, Object> queryTransaction(String transactionID, boolean isSub, String userID) {
        // Required configuration is checked before any URL is built, so a bad setup logs and
        // returns null without a request.
        if (isSub) {
            if (Common.isNullOrEmpty(mGssEndpoint) || Common.isNullOrEmpty(mAppID)) {
                mLog.d("QUERY.TRANSACTION", "Exception", "iapValidation.subscriptionEndpoint and iapValidation.applicationId can't be null.");
                return null;
            }
            if (Common.isNullOrEmpty(userID)) {
                mLog.d("QUERY.TRANSACTION", "Exception", "userID can't be null or empty.");
                return null;
            }
        } else {
            if (Common.isNullOrEmpty(mGvsEndpoint)) {
                mLog.d("QUERY.TRANSACTION", "Exception", "iapValidation.endpoint can't be null.");
                return null;
            }
        }

        String gvsUrl = String.format("%s/gvs/v2/receipt/%s/ids/%s", mGvsEndpoint, mStore, transactionID);
        String gssUrl = String.format("%s/v2/subscription/renewal/game/%s/store/%s/user/%s/renewalId/%s",
                mGssEndpoint, mAppID, mStore, userID, transactionID);

        try {
            NetworkResponse response = NetworkUtils.sendRequest("GET", new URL(isSub ? gssUrl : gvsUrl),
                    null, null, mTimeout);

            if (response.throwable != null) {
                mLog.d("QUERY.TRANSACTION", "Exception", response.throwable.getMessage());
            } else {
                if (response.code == 200) { /* Successful */
                    // The body bytes are decoded with the platform default charset and parsed as a
                    // JSON object.
                    return JsonUtil.parseJsonObject(new String(response.body));
                } else {
                    mLog.d("QUERY.TRANSACTION", "statusCode", response.code);
                }
            }
        } catch (Exception e) {
            mLog.d("QUERY.TRANSACTION", "Exception", e.getMessage());
        }

        return null;
    }

    /**
     * Returns the USD value for a product, or null when the product is unknown or the conversion
     * call fails.
     */
    private Double queryUsdPrice(String productID, boolean isInIntroPeriod,
                                 double usdPrice) {
        // Currency conversion disabled: use the stored USD price
        if (mDisableQueryUsdPrice) {
            // Returns the stored price as is, even when it is 0 or the purchase is in an intro
            // period.
            return usdPrice;
        }

        InAppPurchaseProduct product = (mIapImpl != null && mIapImpl.get() != null ?
                mIapImpl.get().getProduct(productID) : null);

        Double usd = null;
        if (product != null) {
            String currencyCode = product.currencyCode; // Local currency code, e.g. "EUR"
            double price = product.price;     // The price of this product
            // Uses the same intro rule as publishRevenueEvent, so the converted value matches the
            // amt sent.
            if (product.subscription != null && product.subscription.introductoryPriceCycles > 0
                    && isInIntroPeriod) {
                price = product.subscription.introductoryPrice;
            }

            // If the local is USD, no need to convert price
            if ("USD".equals(currencyCode)) {
                // A USD price is used as is, without the rounding that converted amounts get.
                usd = price;
                mLog.d("QUERY.PRICE", "Locale", currencyCode, "Price", usd);
            } else {
                // %f writes six decimals with a dot whatever the device locale, e.g. EUR 4.99 is
                // sent as foreignCurrencyAmount=4.990000.
                String url = String.format(Locale.US, "%s/gcc/v2/currency?foreignCurrencyCode=%s&foreignCurrencyAmount=%f",
                        mGccEndpoint, currencyCode, price);

                mLog.d("QUERY.PRICE", "Url", url);

                try {
                    NetworkResponse response = NetworkUtils.sendRequest("GET",
                            new URL(url), null, null, mTimeout);

                    if (response.throwable != null) {
                        mLog.d("QUERY.PRICE", "Exception", response.throwable.getMessage());
                    } else {
                        if (response.code != 200) { /* Not successful */
                            mLog.d("QUERY.PRICE", "statusCode", response.code);
                        } else { /* Successful */
                            Map<String, Object> map = JsonUtil.parseJsonObject(new String(response.body));

                            // An error message in a 200 response also counts as failure and leaves
                            // usd null.
                            String errorMessage = ConfigUtil.getString(map, "errorMessage");
                            if (Common.isNullOrEmpty(errorMessage)) {
                                String localCurrencyCode = ConfigUtil.getString(map, "localCurrencyCode");
                                // The amount returned under this key is taken as the USD value.
                                double localCurrencyAmount = ConfigUtil.getDouble(map, "localCurrencyAmount");

                                usd = roundPrice(localCurrencyAmount);

                                mLog.d("QUERY.PRICE", "Locale", localCurrencyCode, "Price", usd);
                            } else {
                                mLog.d("QUERY.PRICE", "Error", errorMessage);
                            }
                        }
                    }
                } catch (Exception e) {
                    mLog.d("QUERY.PRICE", "Exception", e.getMessage());
                }
            }
        } else {
            // An unknown product returns null, so the row waits for a later scan, such as one
            // after onQueryProducts.
            mLog.d("QUERY.PRICE", "Invalid productId", productID);
        }

        return usd;
    }

    /**
     * Subscriptions need "googleplay" plus a subscription endpoint and app ID; one-time purchases
     * need "googleplay" or "amazon" plus the transaction endpoint.
     */
    private boolean isServerSupport(boolean isSub) {
        boolean isSupport = true;

        if (isSub && (!mStore.equals("googleplay") // Only support google play subscription
                || Common.isNullOrEmpty(mGssEndpoint) || Common.isNullOrEmpty(mAppID))) {
            isSupport = false;
        } else if (!isSub && ((!mStore.equals("googleplay") && !mStore.equals("amazon")) // Only support google play and amazon
                || Common.isNullOrEmpty(mGvsEndpoint))) {
            isSupport = false;
        }

        return isSupport;
    }

    // Rounds the price to two decimal places.
    private double roundPrice(double price) {
        // E.g. 1.236 becomes 123.6, rounds to 124, and returns 1.24.
        return Math.round(price * 100.0) / 100.0;
    }

    private boolean isRenewalValid(Map<String, Object> renewal, String userID) {
        String renewalStatus = ConfigUtil.getString(renewal, "renewalStatus");
        // A missing or empty status counts as valid, as does SUCCESS; any other status fails.
        boolean isValid = Common.isNullOrEmpty(renewalStatus) || renewalStatus.equals("SUCCESS");

        // The renewal must belong to the given user, if the renewal names one.
        if (isValid) {
            String refUserID = ConfigUtil.getString(renewal, "userId");
            // A renewal without a user ID passes; one naming a different user fails.
            isValid = Common.isNullOrEmpty(refUserID) || refUserID.equals(userID);
        }

        return isValid;
    }

    public void destroy() {

    }
}
