/*
 * Builds the marketing object the app talks to. createMarketing parses the JSON config, creates
 * the cross-promo host and URL router on the calling thread, and returns a QueuingMarketing at
 * once. The real implementation is built later on a worker thread and handed over through
 * delegateTo; its config comes either straight from the app or over the event bus through
 * ConfigGetterEventHandler. createMarketingImpl creates one IMarketing per service, using
 * DummyMarketing for each one that config disables. It wraps them in a MarketingHandler and
 * subscribes that handler to the event bus.
 */
package csdk.glumarketing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import csdk.glumarketing.eventbus.ConfigGetterEventHandler;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.eventbus.GluMarketingEventHandler;
import csdk.glumarketing.impl.BrazeImpl;
import csdk.glumarketing.impl.DummyMarketing;
import csdk.glumarketing.impl.DynamicLinkImpl;
import csdk.glumarketing.impl.MarketingHandler;
import csdk.glumarketing.impl.PenguinImpl;
import csdk.glumarketing.impl.QueuingMarketing;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.IAction2;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.StringStore;
import csdk.glumarketing.util.broadcastmanager.DummyBroadcastManger;
import csdk.glumarketing.util.broadcastmanager.GluBroadcastManager;
import csdk.glumarketing.util.broadcastmanager.IBroadcastManger;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;
import csdk.glumarketing.util.log.YLoggers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class GluMarketingFactory {
    
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * Chooses the bus by the "disabled.eventBus" flag in the SDK config map: true gives
     * GluEventBus.DISCONNECTED, while false or missing gives SHARED.
     */
    private static GluEventBus eventBus(Map<String, Object> config) {
        return ConfigUtil.getBoolean(configSdk(config), "disabled.eventBus", false) ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
    }

    /**
     * Reads the "csdk.gluMarketing" entry of the full config; most lookups below take their keys
     * relative to this map.
     */
    private static Map<String, Object> configSdk(Map<String, Object> config) {
        return ConfigUtil.getMap(config, "csdk.gluMarketing");
    }

    /**
     * Flag map read by createPenguin, createBraze and createDynamicLink, each of which checks one
     * service key in it.
     */
    private static Map<String, Object> configDisabled(Map<String, Object> config) {
        return ConfigUtil.getMap(configSdk(config), "disabled");
    }

    private static void putIfNotNull(Map<String, IMarketing> map, String key, IMarketing value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Returns before any service exists, so the caller holds the QueuingMarketing while the
     * implementation is built on another thread. An invalid configJson fails here, on the calling
     * thread, through Common.propagate.
     */
    public IMarketing createMarketing(final Activity activity, String configJson, final Map<String, Object> localConfig) {
        YLoggers.sdkVersion(mLog, Consts.SDK_GLU_MARKETING, "3.4.0-d9483f0");
        // Both worker-thread paths below build from this copy rather than from localConfig.
        Map<String, Object> localConfigCopy = Common.shallowClone(localConfig);
        final QueuingMarketing ret = new QueuingMarketing();
        // Receives the config JSON and its source from the event-bus request. The source is logged
        // upper-cased (null stays null). The JSON is parsed and used on a new thread, so a parse
        // error surfaces on that thread rather than in apply's caller.
        final
        IAction2<String, String> configCallback = new IAction2<String, String>() {
            @Override
            public void apply(String json, String source) {
                mLog.d("CONFIG.RECONFIGURE"
                        , "sdk", Consts.SDK_GLU_MARKETING
                        , "source", source == null ? null : source.toUpperCase(Locale.US)
                );
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, Object> config;
                        try {
                            config = JsonUtil.parseJsonObject(json);
                        } catch (JSONException e) {
                            throw Common.propagate(e);
                        }
                        doCreateQueuingMarketing(ret, activity, config, localConfigCopy);
                    }
                }.start();
            }
        };

        final Map<String, Object> config;
        String serializedConfig;
        try {
            config = JsonUtil.parseJsonObject(configJson);
            // The parsed config is serialized again and sent with the event-bus config request
            // below.
            serializedConfig = JsonUtil.toJson(config);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        // The cross-promo host uses the same bus as the config request below: "disabled.eventBus"
        // inside csdk.gluMarketing.
        GluEventBus eventBus = eventBus(config);
        Map<String, Object> csdkCfg = configSdk(config);
        // Set before any worker thread starts or the event-bus request is made, so
        // doCreateQueuingMarketing can read ret.crossPromoHost. It is null when
        // "disabled.urlRouter" is true.
        ret.crossPromoHost = createCrossPromoHost(csdkCfg, eventBus, activity);

        boolean disableConfigUpdate = ConfigUtil.getBoolean(csdkCfg, "disabled.configUpdate", false);
        // Converts seconds to milliseconds: the default 5.0 gives 5000 and a value of 2.5 gives
        // 2500. The cast drops any fraction of a millisecond.
        long timeout = (long) (1000 * ConfigUtil.getDouble(csdkCfg, "configUpdate.timeoutInSec", 5.0));
        // Gives the same result as eventBus above, since it reads the same flag from the same
        // config.
        GluEventBus sdkEventBus = eventBus(config);
        // The event-bus path is taken only when the bus is connected and config updates are not
        // disabled. Otherwise the app's config is used as is, and the log names the source
        // APP-NO-EB.
        if (sdkEventBus.isConnected() && !disableConfigUpdate) {
            // The handler is created with configCallback and the serialized config, then asked for
            // a config with the millisecond timeout.
            ConfigGetterEventHandler.subscribe(sdkEventBus, GluEventBus.GLOBAL_TOKEN, configCallback, serializedConfig).requestConfig(timeout);
        } else {
            mLog.d("CONFIG.RECONFIGURE"
                    , "sdk", Consts.SDK_GLU_MARKETING
                    , "source", "APP-NO-EB"
            );
            new Thread() {
                @Override
                public void run() {
                    doCreateQueuingMarketing(ret, activity, config, localConfigCopy);
                }
            }.start();
        }
        return ret;
    }

    /**
     * Attaches the built implementation to the QueuingMarketing. If building throws, the
     * QueuingMarketing is destroyed first and the exception is rethrown on the worker thread.
     */
    private void doCreateQueuingMarketing(QueuingMarketing ret, final Activity activity, final Map<String, Object> config, final Map<String, Object> localConfigCopy) {
        try {
            ret.delegateTo(createMarketingImpl(activity, config, localConfigCopy, ret.crossPromoHost));
        } catch (RuntimeException ex) {
            ret.onDestroy();
            throw Common.propagate(ex);
        }
    }

    private IMarketing createMarketingImpl(Activity activity, Map<String, Object> config, Map<String, Object> localConfig, final GluMarketingCrossPromoHost crossPromoHost) {

        // The top-level "csdk.disabled.gluMarketing" flag is read from the full config. When true,
        // it skips every service, both preference files and the event-bus subscription.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluMarketing")) {
            YLoggers.sdkConfiguration(mLog, Consts.SDK_GLU_MARKETING, "enabled", false);
            return new DummyMarketing();
        }

        // The same preferences object goes to BrazeImpl and to MarketingHandler.
        SharedPreferences brazePrefs = activity.getApplicationContext().getSharedPreferences(Consts.BRAZE_DATA_STORAGE, Context.MODE_PRIVATE);

        // createBraze throws when the API key is missing, which ends the build before the other
        // services are created.
        IMarketing braze = createBraze(activity, config, localConfig, brazePrefs);
        IMarketing penguin = createPenguin(activity, config, localConfig);
        IMarketing dynamicLink = createDynamicLink(activity, config, localConfig);

        // Linked only when both are real implementations; a DummyMarketing on either side skips
        // this.
        if (braze instanceof BrazeImpl && dynamicLink instanceof DynamicLinkImpl) {
            ((BrazeImpl) braze).setDynamicLinkImpl((DynamicLinkImpl)dynamicLink);
        }

        // Keys are the Consts service names. None of the three creators returns null, so all three
        // entries are present.
        Map<String, IMarketing> marketingsMap = Common.createMap();
        putIfNotNull(marketingsMap, Consts.SDK_BRAZE, braze);
        putIfNotNull(marketingsMap, Consts.PENGUIN, penguin);
        putIfNotNull(marketingsMap, Consts.DYNAMIC_LINK, dynamicLink);
        IBroadcastManger broadcastManger = GluBroadcastManager.isSupported() ?
                GluBroadcastManager.getInstance(activity.getApplicationContext()) : DummyBroadcastManger.INSTANCE;
        SharedPreferences marketingPrefs = activity.getApplicationContext().getSharedPreferences(Consts.SDK_DATA_STORAGE, Context.MODE_PRIVATE);
        MarketingHandler marketingHandler = new MarketingHandler(marketingsMap, broadcastManger,brazePrefs, marketingPrefs);

        Map<String, Object> csdkCfg = configSdk(config);
        GluEventBus eventBus = ConfigUtil.getBoolean(csdkCfg, "disabled.eventBus", false) ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
        GluMarketingEventHandler handler = GluMarketingEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, marketingHandler);

        // The disable calls are made only when a flag is set to true; both flags default to false.
        if (ConfigUtil.getBoolean(csdkCfg, "disabled.publishInstallFromLink", false)) {
            marketingHandler.disablePublishInstallFromLink();
        }
        if (ConfigUtil.getBoolean(csdkCfg, "disabled.publishLaunchFromLink", false)) {
            marketingHandler.disablePublishLaunchFromLink();
        }

        // Set on the event handler before init, which receives this handler.
        handler.crossPromoHost = crossPromoHost;

        // Called last, after the link flags and the cross-promo host are in place.
        marketingHandler.init(activity, handler);
        return marketingHandler;
    }

    /**
     * Returns null when "disabled.urlRouter" is true. Otherwise it builds the host and sets up the
     * static GluMarketingUrlRouter in this order: the disable flags, then init with the host, then
     * the appID and optional userID query parameters, then the optional placement mapping. Only
     * after all of that does it signal that cross-promo is ready.
     */
    private GluMarketingCrossPromoHost createCrossPromoHost(Map<String, Object> cfg, GluEventBus eventBus, Activity activity) {
        if (!ConfigUtil.getBoolean(cfg, "disabled.urlRouter", false)) {
            boolean debug = ConfigUtil.getBoolean(cfg, "debug.all");
            boolean disableInternalAPI = ConfigUtil.getBoolean(cfg, "disabled.urlRouterInternalAPI", false);
            boolean disableExternalAPI = ConfigUtil.getBoolean(cfg, "disabled.urlRouterExternalAPI", false);
            boolean autoFetchCrossPromoConfigs = !ConfigUtil.getBoolean(cfg, "disabled.autoFetchCrossPromoConfigs", false);
            List<Object> allowList = ConfigUtil.getList(cfg, "urlRouter.allowList", null);
            
            // Both cool-downs default to 10 seconds when absent.
            Long impressionCoolDown = ConfigUtil.getLong(cfg, "crossPromo.impressionCoolDownInSec", 10L);
            Long installCheckCoolDown = ConfigUtil.getLong(cfg, "crossPromo.installCheckCoolDownInSec", 10L);
            
            final GluMarketingCrossPromoHost crossPromoHost = new GluMarketingCrossPromoHost(
                    eventBus, autoFetchCrossPromoConfigs,
                    impressionCoolDown, installCheckCoolDown, debug);
            // The router flags are static, so they govern every GluMarketingUrlRouter entry point,
            // including its onCreate.
            GluMarketingUrlRouter.setExternalDisabled(disableExternalAPI);
            GluMarketingUrlRouter.setInternalDisabled(disableInternalAPI);
            GluMarketingUrlRouter.init(debug, allowList, activity, crossPromoHost);
            // The value comes first and the key second, matching setQuery's parameter order.
            GluMarketingUrlRouter.setQuery(activity.getPackageName(), "appID");
            String userId = StringStore.get(StringStore.Key.USER_ID);
            // An empty or missing stored user ID adds no userID parameter.
            if (userId != null && !userId.isEmpty()) {
                GluMarketingUrlRouter.setQuery(userId, "userID");
            }
            Map<String, Object> linkInfo = ConfigUtil.getMap(cfg, "crossPromoPlacementMapping", null);
            if (linkInfo != null) {
                crossPromoHost.updateLinkInfo(linkInfo);
            }
            // Runs after updateLinkInfo, so any placement mapping from config is applied before
            // the ready signal.
            crossPromoHost.signalCrossPromoIsReady();
            return crossPromoHost;
        }
        return null;
    }

    private IMarketing createPenguin(Activity activity, Map<String, Object> config, Map<String, Object> localConfig) {
        Map<String, Object> disabled = configDisabled(config);
        // Either the PROFILE_SERVICE flag or the PENGUIN flag disables it.
        if (ConfigUtil.getBoolean(disabled, Consts.PROFILE_SERVICE) || ConfigUtil.getBoolean(disabled, Consts.PENGUIN)) {
            YLoggers.sdkConfiguration(mLog, "penguin", "l", Consts.SDK_GLU_MARKETING, "enabled", false);
            return new DummyMarketing();
        } else {
            PenguinImpl penguin = new PenguinImpl();
            YLoggers.sdkConfiguration(mLog, "penguin", "l", Consts.SDK_GLU_MARKETING, "enabled", true);
            return penguin;
        }
    }

    /**
     * Checks run in order: the disabled flag, then the API level, and only then the API key. So a
     * missing key throws IllegalArgumentException only when the service is enabled and the device
     * is at API 16 or later.
     */
    private IMarketing createBraze(Activity activity, Map<String, Object> config, Map<String, Object> localConfig, SharedPreferences pref) {
        Map<String, Object> disabled = configDisabled(config);
        boolean supportApi16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        String brazeApiKey = ConfigUtil.getString(configSdk(config), "braze.apiKey");
        if (ConfigUtil.getBoolean(disabled, Consts.SDK_BRAZE)) {
            YLoggers.sdkConfiguration(mLog, "braze", "l", Consts.SDK_GLU_MARKETING, "enabled", false);
            return new DummyMarketing();
        } else if (!supportApi16) {
            YLoggers.sdkConfiguration(mLog, "braze", "l", Consts.SDK_GLU_MARKETING, "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return new DummyMarketing();

        } else if (TextUtils.isEmpty(brazeApiKey)) {
            throw new IllegalArgumentException("Braze API key is null or empty.");
        } else {
            String brazeApiEndpoint = ConfigUtil.getString(configSdk(config), "braze.apiEndpoint");
            String fcmSenderId = ConfigUtil.getString(configSdk(config), "fcm.senderID");
            boolean debug = ConfigUtil.getBoolean(configSdk(config), "debug.all");
            BrazeImpl braze = new BrazeImpl(activity, brazeApiKey, brazeApiEndpoint, fcmSenderId, pref, debug);
            YLoggers.sdkConfiguration(mLog, "braze", "l", Consts.SDK_GLU_MARKETING, "enabled", true);
            return braze;
        }
    }


    private IMarketing createDynamicLink(Activity activity, Map<String, Object> config, Map<String, Object> localConfig) {
        Map<String, Object> disabled = configDisabled(config);
        if (ConfigUtil.getBoolean(disabled, Consts.DYNAMIC_LINK)) {
            YLoggers.sdkConfiguration(mLog, Consts.DYNAMIC_LINK, "l", Consts.SDK_GLU_MARKETING, "enabled", false);
            return new DummyMarketing();
        } else {
            String dynamicLinkType = ConfigUtil.getString(configSdk(config), "dynamicLink.type");
            DynamicLinkImpl dynamicLink = new DynamicLinkImpl(activity, dynamicLinkType);
            YLoggers.sdkConfiguration(mLog, Consts.DYNAMIC_LINK, "l", Consts.SDK_GLU_MARKETING, "enabled", true);
            return dynamicLink;
        }
    }
}
