/*
 * Sets up AppLovin MAX mediation: a static table maps network codes to MAX adapter class names,
 * and createMAX fills the set of disabled adapters that adapter code checks through the
 * adapterDisabled guards. createMAX also builds the SDK settings, and the privacy callback it
 * registers applies consent flags, obtains the SDK instance, swaps each EAMaxManagerProxy handler
 * for a real manager and starts SDK initialization. createRVManager and createInterstitialManager
 * read placement, frequency and reward options from config and return an EAMaxManagerProxy, or a
 * DummyAdvertising when MAX is disabled. createMAX must run before any guard, since the disabled
 * set is only created there.
 */
package csdk.gluads.max;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AdSettings;

import csdk.gluads.Consts;
import csdk.gluads.CustomSettings;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class EAMax {

    private static final YLogger log = YLoggerFactory.getLogger(EAMax.class);
    /**
     * Holds adapter class names, not network codes, so guards must be passed the full class name;
     * null until createMAX runs.
     */
    private static Set<String> mDisabledAdapters;
    private static Map<String, String> mAdapterNames = new HashMap<String, String>();

    static {
        mAdapterNames.put("adColony", "com.applovin.mediation.adapters.AdColonyMediationAdapter");
        mAdapterNames.put("facebookAudienceNetwork", "com.applovin.mediation.adapters.FacebookMediationAdapter");
        mAdapterNames.put("adMob", "com.applovin.mediation.adapters.GoogleMediationAdapter");
        mAdapterNames.put("gam", "com.applovin.mediation.adapters.GoogleAdManagerMediationAdapter");
        mAdapterNames.put("ironSource", "com.applovin.mediation.adapters.IronSourceMediationAdapter");
        mAdapterNames.put("mintegral", "com.applovin.mediation.adapters.MintegralMediationAdapter");
        mAdapterNames.put("tapjoy", "com.applovin.mediation.adapters.TapjoyMediationAdapter");
        mAdapterNames.put("unityAds", "com.applovin.mediation.adapters.UnityAdsMediationAdapter");
        mAdapterNames.put("vungle", "com.applovin.mediation.adapters.VungleMediationAdapter");
    }

    public static boolean isAdapterDisabled(String adapterName) {
        return mDisabledAdapters.contains(adapterName);
    }

    /**
     * Each adapterDisabled overload returns true and reports failure to the given listener when
     * the adapter is disabled, so the caller can stop; a null listener is skipped but true is
     * still returned.
     */
    public static boolean adapterDisabled(String adapterName, MaxAdapter.OnCompletionListener listener) {
        if (isAdapterDisabled(adapterName)) {
            if (listener != null) {
                listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, null);
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean adapterDisabled(String adapterName, MaxInterstitialAdapterListener listener) {
        if (isAdapterDisabled(adapterName)) {
            if (listener != null) {
                listener.onInterstitialAdLoadFailed(null);
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean adapterDisabled(String adapterName, MaxRewardedInterstitialAdapterListener listener) {
        if (isAdapterDisabled(adapterName)) {
            if (listener != null) {
                listener.onRewardedInterstitialAdLoadFailed(null);
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean adapterDisabled(String adapterName, MaxRewardedAdapterListener listener) {
        if (isAdapterDisabled(adapterName)) {
            if (listener != null) {
                listener.onRewardedAdLoadFailed(null);
            }
            return true;
        } else {
            return false;
        }
    }


    public static boolean adapterDisabled(String adapterName, MaxSignalCollectionListener listener) {
        if (isAdapterDisabled(adapterName)) {
            if (listener != null) {
                // Only the signal collection failure carries a message; the other overloads pass
                // null to their failure callbacks.
                listener.onSignalCollectionFailed(adapterName + " is disabled");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set only when at least one proxy handler was turned into a manager and the SDK is about to
     * be initialized.
     */
    private static AppLovinSdk mSdk;

    public static Future<?> createMAX(Callable<Activity> activityProvider, final Map<String, Object> config,
                                     CustomSettings customSettings, boolean isDebugBuild, PrivacyStatus privacyStatus, AdvertisingImpl advertising) {
        // Rebuilt on each call, so adapters disabled by an earlier config do not stay disabled.
        mDisabledAdapters = new HashSet<>();
        Map<String, Object> disabled = GluAdsFactory.configDisabled(config);

        final Activity activity = Common.call(activityProvider);
        IAction1<PrivacyStatus> emptyCb = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus v) {

            }
        };

        // Save disabled adapters from child networks.
        for (String child : Consts.SDK_ARRAY_AD_NETWORKS) {
            if (ConfigUtil.getBoolean(disabled, child)) {
                mDisabledAdapters.add(getAdapterClassName(child));
            }
            // Every child network is broadcast as "added", whether or not its adapter was just
            // marked disabled.
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, child, "added", emptyCb, advertising);
        }
        // gam is checked on its own, outside the child network loop.
        if (ConfigUtil.getBoolean(disabled, "gam")) {
            mDisabledAdapters.add(getAdapterClassName("gam"));
        }

        final String sdkKey = ConfigUtil.getString(ConfigUtil.configSdk(config), "appLovin.sdkKey");
        // Without a key no settings are built, no privacy callback is registered, and appLovin is
        // broadcast as disabled.
        if (TextUtils.isEmpty(sdkKey)) {
            // Disable the SDK
            YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", false, "v", "AppLovin SDK key is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "appLovin", "disabled", null, advertising);
            return GluAdsFactory.disabledFuture();
        }

        final AppLovinSdkSettings settings = new AppLovinSdkSettings(activity);
        settings.setVerboseLogging(isDebugBuild);
        // Verbose logging follows the build type, and the creative debugger is switched off only
        // for release builds.
        if (!isDebugBuild) {
            settings.setCreativeDebuggerEnabled(false);
        }

        // Check if the test mode is activated
        if (ConfigUtil.getBoolean(ConfigUtil.configSdk(config), "debug.maxTestMode")) {
            String gaid = Common.getGAID(activity);
            // The device's advertising ID becomes a test device only when test mode is on and an
            // ID could be read.
            if (!TextUtils.isEmpty(gaid)) {
                List<String> devices = new ArrayList<>();
                devices.add(gaid);
                settings.setTestDeviceAdvertisingIds(devices);
            }
        }

        // Everything after this point that touches the SDK runs inside the privacy callback, so
        // the SDK is only created once privacy status is known.
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "appLovin", "added", new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus v) {
                // GDPR and CCPA flags are set only when the matching regulation applies, while the
                // age restriction flag is always set.
                if (v.gdprApplies) {
                    settings.setExtraParameter("consent_dialog_state", "applies");
                    settings.setExtraParameter("huc", Boolean.toString(v.hasConsent));
                    AppLovinPrivacySettings.setHasUserConsent(v.hasConsent, activity);
                }
                if (v.ccpaApplies) {
                    settings.setExtraParameter("dns", Boolean.toString(v.ccpaOptOut));
                    AppLovinPrivacySettings.setDoNotSell(v.ccpaOptOut, activity);
                }
                AppLovinPrivacySettings.setIsAgeRestrictedUser(v.underAgeUser, activity);
                // Opting out sets data processing options to "LDU" with 0, 0; otherwise an empty
                // options array is set.
                if (v.ccpaOptOut) {
                    AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
                } else {
                    AdSettings.setDataProcessingOptions(new String[0]);
                }

                AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, settings, activity);
                // A missing instance broadcasts appLovin as disabled and leaves every handler as
                // it was.
                if (sdk == null) {
                    log.e("max", "Cannot acces AppLovinSdk instance");
                    AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "appLovin", "disabled", null, advertising);
                    return;
                }
                Map<String, IAdvertising> componentHandlers = advertising.getComponentHandlers();
                boolean allDisabled = true;
                for (Map.Entry<String, IAdvertising> e : componentHandlers.entrySet()) {
                    IAdvertising m = e.getValue();
                    // Null handlers are skipped, and handlers that are not an EAMaxManagerProxy
                    // stay in place because the cast fails and is ignored.
                    if (m != null) {
                        // Ensure that we don't put null objects to the internal list
                        try {
                            EAMaxManagerProxy mgr = (EAMaxManagerProxy) m;
                            IAdvertising impl = mgr.createManager(sdk);
                            componentHandlers.put(e.getKey(), impl);
                            allDisabled = false;
                        } catch (ClassCastException e1) {

                        }
                    }
                }
                // If no proxy was converted, the SDK is neither given a mediation provider nor
                // initialized, and mSdk keeps its previous value.
                if (!allDisabled) {
                    sdk.setMediationProvider("max");
                    mSdk = sdk;

                    log.d("SDK.VERSION", "appLovin", AppLovinSdk.VERSION, "m", "sdkInitialize begin");
                    mSdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
                        @Override
                        public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
                            log.d("SDK.VERSION", "appLovin", AppLovinSdk.VERSION, "m", "onSdkInitialized");
                        }
                    });
                }
            }
        }, advertising);
        YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", true);
        // The future is built as already successful and does not wait for the privacy callback or
        // SDK initialization.
        return Futures.successful("max");
    }

    public static IAdvertising createRVManager(final Callable<Activity> activityProvider, final Map<String, Object> config, final boolean isBarrierOn) {
        Map<String, Object> disabled = ConfigUtil.configDisabled(config);
        // With max disabled a DummyAdvertising stands in, so the proxy swap in createMAX never
        // sees this handler.
        if (ConfigUtil.getBoolean(disabled, "max")) {
            YLoggers.sdkConfiguration(log, "max", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }
        Map<String, Object> inputConfig = ConfigUtil.configSdk(config);

        Map<String, String> placementMapping = Common.mapSSFromConfig(ConfigUtil.getConfigMapVariant(inputConfig, "max.rewardedInterstitialPlacementMapping", isBarrierOn, null));
        Map<String, Object> frequencyConfig = ConfigUtil.getMap(inputConfig, "frequency.rewardedInterstitial", null);
        // The separator defaults to ",", and the rewards map comes from max.rewards.
        String separator = ConfigUtil.getString(inputConfig, "max.placementRewardSeparator", ",");
        Map<String, Object> rewards = ConfigUtil.getMap(inputConfig, "max.rewards");
        // This flag is read from the disabled section, not the SDK section, and defaults to true
        // when absent.
        boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(disabled, "isLoadedIgnoreFrequencyCapping", true);
        return new EAMaxManagerProxy("rewardedInterstitial", activityProvider, placementMapping, frequencyConfig, separator, rewards, ConfigUtil.shouldSendImpressionData(disabled), isLoadedIgnoreFrequencyCapping);
    }

    public static IAdvertising createInterstitialManager(final Callable<Activity> activityProvider, final Map<String, Object> config, final boolean isBarrierOn) {
        Map<String, Object> disabled = ConfigUtil.configDisabled(config);
        if (ConfigUtil.getBoolean(disabled, "max")) {
            YLoggers.sdkConfiguration(log, "max", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }
        Map<String, Object> inputConfig = ConfigUtil.configSdk(config);

        Map<String, String> placementMapping = Common.mapSSFromConfig(ConfigUtil.getConfigMapVariant(inputConfig, "max.interstitialPlacementMapping", isBarrierOn, null));
        Map<String, Object> frequencyConfig = ConfigUtil.getMap(inputConfig, "frequency.interstitial", null);
        boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(disabled, "isLoadedIgnoreFrequencyCapping", true);
        // Same as the rewarded manager but with no separator or reward table, and with
        // interstitial placement and frequency keys.
        return new EAMaxManagerProxy("interstitial", activityProvider, placementMapping, frequencyConfig, ConfigUtil.shouldSendImpressionData(disabled), isLoadedIgnoreFrequencyCapping);
    }

    private static String getAdapterClassName(String networkCode) {
        // Returns null for a network code not in the table.
        return mAdapterNames.get(networkCode);
    }
}
