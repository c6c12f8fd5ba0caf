/*
 * Builds the in-app purchase object for callers and fills in the real implementation in the
 * background. createInAppPurchase returns a QueuingInAppPurchase at once. A worker thread later
 * builds the store implementation and makes the queue delegate to it. The config comes from the
 * event bus, through the configGetter callback, when the bus is connected and updates are enabled;
 * otherwise it comes straight from the JSON passed in. doCreateInAppPurchase reads store,
 * validation and runtime settings, chooses a dummy or real validator, initialises
 * InAppPurchaseImpl and subscribes it to the bus. If building fails, the queue is destroyed and
 * the exception is rethrown on the worker thread, not the caller's.
 */
package csdk.gluiap;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluiap.eventbus.ConfigGetterEventHandler;
import csdk.gluiap.eventbus.GluEventBus;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.gvs.InAppPurchaseValidation;
import csdk.gluiap.impl.DummyInAppPurchase;
import csdk.gluiap.impl.DummyPurchaseValidation;
import csdk.gluiap.impl.InAppPurchaseImpl;
import csdk.gluiap.impl.QueuingInAppPurchase;
import csdk.gluiap.kvstore.StringStore;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.IAction2;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;
import csdk.gluiap.util.log.YLoggers;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

public class GluIAPFactory {

    private final YLogger log = YLoggerFactory.getLogger(getClass());

    public GluIAPFactory() {
        // Logs the SDK name and build tag once for each factory instance.
        YLoggers.sdkVersion(log, "gluIAP", "3.4.0-b049930");
    }

    /**
     * Returns before any real implementation exists, so calls made on the result in the meantime
     * go to QueuingInAppPurchase until delegateTo or destroy is called on it. runtimeConfig is
     * shallow-cloned so that later changes the caller makes to the map do not reach the worker
     * thread. Nested values are still shared.
     */
    public IInAppPurchase createInAppPurchase(final Callable<Activity> activityGetter, final String configJsonStr, Map<String, Object> runtimeConfig) {
        final Map<String, Object> runtimeConfigCopy = Common.shallowClone(runtimeConfig);
        final QueuingInAppPurchase queuingInAppPurchase = new QueuingInAppPurchase();
        // The config getter calls this with a config JSON and its source. Each call starts a new
        // thread that parses the JSON and builds an implementation. A parse failure is thrown on
        // that thread, not on the caller's.
        IAction2<String, String> configGetter = new IAction2<String, String>() {
            @Override public void apply(final String jsonStr, String source) {
                // Upper-casing with Locale.US keeps the logged source the same whatever the device
                // locale is.
                log.d("CONFIG.RECONFIGURE", "sdk", "gluIAP", "source", (source == null) ? null : source.toUpperCase(Locale.US));
                new Thread() {
                    @Override public void run() {
                        try {
                            Map<String, Object> config = JsonUtil.parseJsonObject(jsonStr);
                            doCreateQueuingInAppPurchase(queuingInAppPurchase, activityGetter, config, runtimeConfigCopy);
                        } catch (JSONException e) {
                            throw Common.propagate(e);
                        }
                    }
                }.start();
            }
        };
        Map<String, Object> config;
        String configJson;
        try {
            // Parsing here makes malformed JSON fail at once on the caller's thread. The
            // re-serialised form is what is handed to ConfigGetterEventHandler.subscribe with the
            // callback.
            config = JsonUtil.parseJsonObject(configJsonStr);
            configJson = JsonUtil.toJson(config);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
        boolean disableConfigUpdate = ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.configUpdate", false);
        // Seconds are converted to milliseconds, and the cast drops any fraction. For example, the
        // default 5.0 gives 5000 and 2.5 gives 2500.
        long configUpdateTimeout = (long) (1000 * ConfigUtil.getDouble(config, "csdk.gluIAP.configUpdate.timeoutInSec", 5.0));
        GluEventBus eventBus = eventBus(config);
        // On this path nothing is built here. The implementation is created only when configGetter
        // is invoked after requestConfig.
        if (eventBus.isConnected() && !disableConfigUpdate) {
            ConfigGetterEventHandler configGetterEventHandler =
                    ConfigGetterEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, configGetter, configJson);
            configGetterEventHandler.requestConfig(configUpdateTimeout);
        } else {
            log.d("CONFIG.RECONFIGURE", "sdk", "gluIAP", "source", "APP-NO-EB");
            // Without the bus, the build still runs off the calling thread, using the config
            // parsed above.
            new Thread() {
                @Override public void run() {
                    doCreateQueuingInAppPurchase(queuingInAppPurchase, activityGetter, config, runtimeConfigCopy);
                }
            }.start();
        }
        return queuingInAppPurchase;
    }

    /**
     * The same flag is read again when subscribing the implementation, so both uses agree on
     * DISCONNECTED versus SHARED.
     */
    private static GluEventBus eventBus(Map<String, Object> config) {
        return ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.eventBus", false) ?
                GluEventBus.DISCONNECTED : GluEventBus.SHARED;
    }

    /**
     * On a RuntimeException the queue is destroyed before the rethrow, so the object handed to the
     * caller is torn down rather than left without a delegate.
     */
    private void doCreateQueuingInAppPurchase(QueuingInAppPurchase queuingInAppPurchase, Callable<Activity> activityGetter,
                                              Map<String, Object> config, Map<String, Object> runtimeConfig) {
        try {
            queuingInAppPurchase.delegateTo(doCreateInAppPurchase(activityGetter, config, runtimeConfig));
        } catch (RuntimeException e) {
            queuingInAppPurchase.destroy();
            throw Common.propagate(e);
        }
    }

    private IInAppPurchase doCreateInAppPurchase(Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig) {
        // When this flag is true, a DummyInAppPurchase is returned without touching StringStore,
        // validation or the event bus.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluIAP")) {
            YLoggers.sdkConfiguration(log, "gluIAP", "enabled", false);
            return new DummyInAppPurchase();
        }

        // Must run before the RECEIPT_ENVIRONMENT value is stored below.
        StringStore.init();

        String store = ConfigUtil.getString(config, "csdk.gluIAP.store", "google");
        String uid, deviceId, deviceToken, pushToken, applicationName, environment;
        // The flag defaults to true, so uid is taken from runtime config userIdentifier only when
        // the flag is explicitly false; otherwise it stays null.
        uid = !ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.setUIDFromRTConf", true) ?
                ConfigUtil.getString(runtimeConfig, "userIdentifier") : null;
        deviceId = ConfigUtil.getString(runtimeConfig, "analyticsDeviceId");
        deviceToken = ""; //ignored
        pushToken = ""; //ignored
        applicationName = ConfigUtil.getString(runtimeConfig, "analyticsApplicationName");
        environment = ConfigUtil.getString(runtimeConfig, "analyticsEnvironment");

        boolean disabledIapValidation = ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.iapValidation", false);
        // Java evaluates the default argument first, so activityGetter is called on the worker
        // thread even when the key is set.
        String gvsApplicationId = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.applicationId", Common.call(activityGetter).getPackageName());
        String receiptEnvironment = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.receiptEnvironment");
        String validationBaseUrl = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.endpoint");
        String subscriptionValidationBaseUrl = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.subscriptionEndpoint");
        long validationTimeout = ConfigUtil.getLong(config, "csdk.gluIAP.iapValidation.timeout", 10L);

        StringStore.set(StringStore.Key.RECEIPT_ENVIRONMENT, receiptEnvironment);

        IPurchaseValidation purchaseValidation;
        if (disabledIapValidation) {
            purchaseValidation = new DummyPurchaseValidation();
        } else {
            // With validation on, an empty application id or endpoint throws here, and
            // doCreateQueuingInAppPurchase then destroys the queue. The subscription endpoint may
            // be null.
            if (TextUtils.isEmpty(gvsApplicationId) || TextUtils.isEmpty(validationBaseUrl)) {
                throw new IllegalArgumentException("GVS application ID and base URL can't be null or empty.");
            }
            purchaseValidation = new InAppPurchaseValidation(gvsApplicationId, validationBaseUrl, subscriptionValidationBaseUrl,
                    store, validationTimeout);
        }

        InAppPurchaseImpl impl = new InAppPurchaseImpl(activityGetter, uid, deviceId, deviceToken, pushToken,
                applicationName, environment, purchaseValidation, store, config);
        // init runs before the implementation is subscribed. subscribe needs impl, and the handler
        // it returns is then attached back to impl, so these three steps must keep this order.
        impl.init();
        boolean disabledEventBus = ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.eventBus", false);
        GluIAPEventHandler eventHandler = GluIAPEventHandler.subscribe(disabledEventBus ?
                GluEventBus.DISCONNECTED : GluEventBus.SHARED, GluEventBus.GLOBAL_TOKEN, impl);
        impl.setEventHandler(eventHandler);
        return impl;
    }
}
