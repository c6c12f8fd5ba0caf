/*
 * Builds the ironSource mediation setup and its two ad managers from a config map.
 * createIronSource checks three gates in order: a disabled flag, API availability, and a non-empty
 * app key. If any gate fails, it marks networks disabled through AdvertisingUtil and returns the
 * disabled future. Otherwise it registers a privacy callback for ironSource and a no-op callback
 * for the other networks in Consts.SDK_ARRAY_AD_NETWORKS, and IronSource.init runs inside that
 * callback rather than here. The two manager factories read placement mappings, frequency caps and
 * flags from the same config, and return DummyAdvertising when ironSource is disabled.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.ads.AdSettings;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.Tapjoy;

import csdk.gluads.Consts;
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

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class EAIronSource {

  private static final YLogger log = YLoggerFactory.getLogger(EAIronSource.class);

  public static Future<?> createIronSource(final Callable<Activity> activityCallable,
      Map<String, Object> extraData, final boolean validateIntegration,
      final PrivacyStatus privacyStatus, final AdvertisingImpl advertisingImpl, final boolean disableAdAds) {
    // check if it's disabled or not
    Map<String, Object> configDisabled = ConfigUtil.configDisabled(extraData);

    // The activity is resolved before any gate because every exit path, including the disabled
    // ones, passes it to updatePrivacyInfoAndBroadcast.
    final Activity activity = Common.call(activityCallable);
    // The disabled flag comes from the disabled section of extraData, while the app key below
    // comes from the sdk section.
    if (ConfigUtil.getBoolean(configDisabled, "ironSource")) {
      YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
      AdvertisingUtil.updatePrivacyInfoAndBroadcast(
          activity,
          "ironSource",
          "disabled",
          null,
          advertisingImpl);
      return GluAdsFactory.disabledFuture();
    }

    // check if our APIs are disabled or not
    if (!AdvertisingUtil.isAPIEnabled()) {
      YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false,
          "DISABLE", "API", "v", Build.VERSION.SDK_INT);

      // When disableAdAds is set, an unavailable API sends the disabled stage to every listed ad
      // network, not only to ironSource.
      if (disableAdAds) {
        for (String network : Consts.SDK_ARRAY_AD_NETWORKS) {
          AdvertisingUtil.updatePrivacyInfoAndBroadcast(
              activity,
              network,
              "disabled",
              null,
              advertisingImpl);
        }
      } else {
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(
            activity,
            "ironSource",
            "disabled",
            null,
            advertisingImpl);
      }
      return GluAdsFactory.disabledFuture();
    }


    // The stage is marked started before the app key is checked, so a missing key moves ironSource
    // from started to disabled.
    advertisingImpl.updatePrivacyStage("ironSource", "started");
    Map<String, Object> config = ConfigUtil.configSdk(extraData);
    final String appKeyMediation = ConfigUtil.getString(config, "ironSource.appKey");
    if (TextUtils.isEmpty(appKeyMediation)) {
      YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "v",
          "IronSource AppKey is null or empty");

      AdvertisingUtil.updatePrivacyInfoAndBroadcast(
          activity,
          "ironSource",
          "disabled",
          null,
          advertisingImpl);
      return GluAdsFactory.disabledFuture();
    }
    // Shared by every call of the callback below, so only an apply that still sees false calls
    // IronSource.init; later applies with a changed PrivacyStatus only refresh the privacy
    // settings.
    final AtomicBoolean isIronSourceInitialized = new AtomicBoolean(false);
    // All metadata and consent calls come before IronSource.init, so on the first apply the SDK
    // starts with these privacy values already set.
    final IAction1<PrivacyStatus> execPrivacyWithMediationChild = new IAction1<PrivacyStatus>() {

      @Override
      public void apply(PrivacyStatus privacyStatus) {
        // Integration validation and adapter debug logging are switched on only when the caller
        // asked for validation.
        if (validateIntegration) {
          IntegrationHelper.validateIntegration(activity);
          IronSource.setAdaptersDebug(true);
        }

        // Each COPPA-style key gets "true" or "false" from underAgeUser; for example, an under-age
        // user yields "true" for the AdColony, both AdMob, AppLovin, META, UnityAds and Vungle
        // keys.
        IronSource.setMetaData("AdColony_COPPA", privacyStatus.underAgeUser ? "true" : "false");
        // set Admob tagForChildDirectedTreatment
        IronSource.setMetaData("AdMob_TFCD",
            privacyStatus.underAgeUser ? "true" : "false");

        // set Admob tagForUnderAgeOfConsent
        IronSource.setMetaData("AdMob_TFUA",
            privacyStatus.underAgeUser ? "true" : "false");
        // For applovin COPPA
        IronSource.setMetaData("AppLovin_AgeRestrictedUser",
            privacyStatus.underAgeUser ? "true" : "false");

        // For GDPR
        if (privacyStatus.gdprApplies) {
          // Consent is set only when GDPR applies; otherwise this callback leaves the SDK's
          // consent state untouched.
          IronSource.setConsent(privacyStatus.hasConsent);
        }

        // For CCPA
        if (privacyStatus.ccpaApplies) {
          // do_not_sell is sent only under CCPA, while is_child_directed just below is sent on
          // every apply.
          IronSource.setMetaData("do_not_sell", Boolean.toString(privacyStatus.ccpaOptOut));
        }
        IronSource.setMetaData("is_child_directed",
            Boolean.toString(privacyStatus.underAgeUser));
        // Limited data use for Facebook Audience Network
        if (privacyStatus.ccpaOptOut) {
          // The opt-out flag is checked whether or not CCPA applies, and the empty-array branch
          // clears LDU again on a later apply where the user is no longer opted out.
          AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
        } else {
          AdSettings.setDataProcessingOptions(new String[]{});
        }
        IronSource.setMetaData("META_Mixed_Audience",
            privacyStatus.underAgeUser ? "true" : "false");

        TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
        if (privacyStatus.gdprApplies) {
          // setSubjectToGDPR is only ever called with true here, so a later status where GDPR no
          // longer applies does not reset it.
          privacyPolicy.setSubjectToGDPR(true);
        }

        privacyPolicy.setBelowConsentAge(privacyStatus.underAgeUser);

        // Uses the application context so the opt-out call does not hold onto the activity.
        Tapjoy.optOutAdvertisingID(activity.getApplicationContext(), privacyStatus.underAgeUser);

        IronSource.setMetaData("UnityAds_coppa", privacyStatus.underAgeUser ? "true" : "false");
        IronSource.setMetaData("Vungle_coppa", privacyStatus.underAgeUser ? "true" : "false");

        if(!isIronSourceInitialized.get()) {
          isIronSourceInitialized.set(true);
          IronSource.init(activity, appKeyMediation);
          log.d("SDK.VERSION", "ironSource", IronSourceUtils.getSDKVersion(), "m", "onSdkInitialized");
        }
      }
    };

    // Given to every network except ironSource, so those networks get the added stage without any
    // SDK work.
    final IAction1<PrivacyStatus> noOpPrivacy = new IAction1<PrivacyStatus>() {
      @Override
      public void apply(PrivacyStatus privacyStatus) {
      }
    };

    // Only the entry equal to "ironSource" receives the real callback, so initialization depends
    // on that name being present in the network list.
    for (String network : Consts.SDK_ARRAY_AD_NETWORKS) {
      AdvertisingUtil.updatePrivacyInfoAndBroadcast(
          activity,
          network,
          "added",
          TextUtils.equals(network, "ironSource") ? execPrivacyWithMediationChild : noOpPrivacy,
          advertisingImpl);
    }

    // The future succeeds immediately: init has only been deferred to the privacy callback, so
    // success here does not mean the SDK is already initialized.
    log.d("SDK.VERSION", "ironSource", IronSourceUtils.getSDKVersion(), "m", "Initialization delayed");
    YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", true);

    return Futures.successful("ironSource");
  }

  /**
   * Returns DummyAdvertising when ironSource is disabled; otherwise it builds the rewarded manager
   * from the sdk section of the config.
   */
  public static IAdvertising createIronSourceRewardedInterstitialManager(final Callable<Activity> activityCallable,
      final Map<String, Object> mediationConfig, boolean isBarrierOn) {
    Map<String, Object> configDisabled = ConfigUtil.configDisabled(mediationConfig);
    if (ConfigUtil.getBoolean(configDisabled, "ironSource")) {
      YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
      return new DummyAdvertising();
    }

    Map<String, Object> config = ConfigUtil.configSdk(mediationConfig);
    // isBarrierOn selects which variant of the placement mapping is read, with null as the
    // fallback.
    Map<String, String> adUnits = Common.mapSSFromConfig(
            ConfigUtil.getConfigMapVariant(config,
                    "ironSource.rewardedInterstitialPlacementMapping", isBarrierOn, null));

    Map<String, Object> frequencyData = ConfigUtil.getMap(config,
        "frequency.rewardedInterstitial", null);

    // Rewarded placements use "," as the separator unless the config sets another one.
    String separator = ConfigUtil.getString(config, "ironSource.placementRewardSeparator", ",");
    Map<String, Object> reward = ConfigUtil.getMap(config, "ironSource.rewards");
    // This flag is read from the disabled section and defaults to true, so isLoaded ignores
    // frequency caps unless the config turns it off.
    boolean isLoadedFlag = ConfigUtil.getBoolean(configDisabled,
            "isLoadedIgnoreFrequencyCapping", true);

    return new EAIronSourceRVManager(activityCallable, adUnits,
        frequencyData, separator, reward,
            ConfigUtil.shouldSendImpressionData(configDisabled),
            isLoadedFlag);
  }

  /**
   * Same pattern as the rewarded factory but with interstitial keys, and without a separator or
   * reward map.
   */
  public static IAdvertising createIronSourceInterstitialManager(final Callable<Activity> activityCallable,
                                                                final Map<String, Object> mediationConfig, boolean isBarrierOn) {
    Map<String, Object> configDisabled = ConfigUtil.configDisabled(mediationConfig);
    if (ConfigUtil.getBoolean(configDisabled, "ironSource")) {
      YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
      return new DummyAdvertising();
    }

    Map<String, Object> config = ConfigUtil.configSdk(mediationConfig);
    Map<String, String> adUnits = Common.mapSSFromConfig(
            ConfigUtil.getConfigMapVariant(config, "ironSource.interstitialPlacementMapping", isBarrierOn, null));
    Map<String, Object> frequencyData = ConfigUtil.getMap(config,
        "frequency.interstitial", null);
    boolean isLoadedFlag = ConfigUtil.getBoolean(configDisabled,
            "isLoadedIgnoreFrequencyCapping", true);

    return new EAIronSourceInterstitialManager(activityCallable,
            adUnits, frequencyData,
            ConfigUtil.shouldSendImpressionData(configDisabled),
            isLoadedFlag);
  }

}
