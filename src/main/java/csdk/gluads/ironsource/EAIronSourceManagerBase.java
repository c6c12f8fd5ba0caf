/*
 * Shared base for the ironSource ad managers. It holds the activity, a swappable
 * IAdvertisingListener, a FrequencyController for the subclass's ad type, and an impression-data
 * listener registered with IronSource. Subclasses override adType(), load, show and isLoaded, and
 * send every event through sendPlacementEvent, which logs it, tags it with the mediation network
 * and forwards a PlacementEvent to the current listener. The constructor calls adType() before
 * subclass fields are initialized, so overrides must return a constant.
 */
package csdk.gluads.ironsource;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.max.EAPlacementListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceManagerBase implements IAdvertising {

  protected final YLogger mLog = YLoggerFactory.getLogger(getClass());
  private final Activity mActivity;
  /**
   * Never holds null: both setAdvertisingListener and destroy put NullAdvertisingListener in place
   * of a missing listener.
   */
  private final AtomicReference<IAdvertisingListener> mListener;
  private final AtomicReference<FrequencyController> mFrequencyController;
  private final Map<String, String> mPlacementToAdUnitId;
  private EAIronSourceImpressionListener mImpressionDataListener;

  EAIronSourceManagerBase(Callable<Activity> activityCallable, Map<String, String> adUnits,
      Map<String, Object> frequencyConfig, boolean shouldSendImpressionData) {
    // The activity is resolved once here and reused by onPause and onResume.
    mActivity = Common.call(activityCallable);
    mListener = new AtomicReference<>(
            NullAdvertisingListener.INSTANCE);
    // The controller is keyed by the subclass's adType(), so interstitial and rewarded managers
    // keep separate counts.
    mFrequencyController =
        new AtomicReference<>(new FrequencyController(adType(),
                mActivity.getApplicationContext(),
            frequencyConfig));
    mPlacementToAdUnitId = new ConcurrentHashMap<>();

    if (adUnits != null) {
      synchronized (mPlacementToAdUnitId) {
        mPlacementToAdUnitId.putAll(adUnits);
      }
    }

    // ironSource ad unit name accepted by the impression listener
    String adType = "";
    // Maps the manager's ad type to the ad unit name carried in impression data; for example,
    // "rewardedInterstitial" becomes "rewarded_video".
    if(adType().equals("interstitial")) {
      adType = "interstitial";
    } else if (adType().equals("rewardedInterstitial")) {
      adType = "rewarded_video";
    }
    mImpressionDataListener = new EAIronSourceImpressionListener(
            shouldSendImpressionData, adType);
    // Each manager adds its own impression listener, and the ad unit filter in that listener keeps
    // one manager from reporting another manager's impressions.
    IronSource.addImpressionDataListener(mImpressionDataListener);
  }

  protected IAdvertisingListener listener() {
    return mListener.get();
  }

  FrequencyController frequencyController() {
    return mFrequencyController.get();
  }

  /**
   * Subclasses override this with a constant that is used for logging, event types and frequency
   * control.
   */
  protected String adType() {
    return null;
  }

  void setShowingPlacement(String showingPlacement) {
    // The impression listener holds the placement that impressions, clicks and closes are
    // attributed to.
    mImpressionDataListener.setShowingPlacement(showingPlacement);
  }

  protected void sendPlacementEvent(String placementName, String eventName, Throwable error,
      Map<String, Object> extra) {
    if (error != null) {
      mLog.e(adType() + "." + eventName, "n", placementName, "l", "ironSource", "error",
              error);
    } else {
      mLog.d(adType() + "." + eventName, "n", placementName, "l", "ironSource", "extra", extra);
    }

    // The extra map is always non-null and carries "mediationNetwork"; caller entries are copied
    // in afterwards, so a caller key with the same name replaces "ironSource".
    Map<String, Object> newExtra = Common.createMap();
    newExtra.put("mediationNetwork", "ironSource");
    if (extra != null) {
      newExtra.putAll(extra);
    }
    listener().onPlacementEvent(
        new PlacementEvent(adType(), placementName, eventName, error, newExtra));
  }

  @Override
  public void internal_updateCrossPromotion(String impression, Map<String, Object> cpData,
      Map<String, Object> initialData) {
  }

  @Override
  public void onAdvertisementImpression(String placementName, String iapProd, Map<String, Object> context) {

  }

  @Override
  public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
  }

  @Override
  public void load(String rewardId, String placementName, Map<String, Object> context) {
  }

  @Override
  public void show(String rewardId, String placementName, Map<String, Object> context) {
  }

  @Override
  public boolean isLoaded(String rewardId, String placementName, Map<String, Object> context) {
    return false;
  }

  @Override
  public void internal_setGemsData(String developerPayload, Map<String, Object> gems) {
  }

  @Override
  public void setCustomProperties(Map<String, Object> customProperties) {
  }

  @Override
  public void setUserIdentifier(String userIdentifier, Map<String, Object> context) {
  }

  @Override
  public void setAdvertisingListener(IAdvertisingListener listener) {
    // A null listener is replaced with NullAdvertisingListener, so sendPlacementEvent never has to
    // check for null.
    mListener.set(listener == null ? NullAdvertisingListener.INSTANCE
            : listener);
  }

  @Override
  public void discard(String rewardId, String placementName, Map<String, Object> context) {
  }

  @Override
  public Reward getReward(String rewardId, String placementName) {
    return null;
  }

  @Override
  public void internal_updateRewardList(Map<String, Object> privacyConfig) {
  }

  @Override
  public void destroy() {
    // After destroy, events go to NullAdvertisingListener and the impression listener is removed
    // from IronSource.
    mListener.set(NullAdvertisingListener.INSTANCE);
    if (mImpressionDataListener != null) {
      IronSource.removeImpressionDataListener(mImpressionDataListener);
      mImpressionDataListener = null;
    }
  }

  @Override
  public void onPause() {
    // The lifecycle calls are forwarded to IronSource with the activity captured at construction.
    IronSource.onPause(mActivity);
  }

  @Override
  public void onResume() {
    IronSource.onResume(mActivity);
  }

  @Override
  public void internal_updateAdsFrequency(Map<String, Object> frequencyConfig) {
    // Frequency updates and new sessions are handed directly to the shared FrequencyController.
    frequencyController().update(frequencyConfig);
  }

  @Override
  public void internal_onNewSession() {
    frequencyController().onNewSession();
  }

  /**
   * Receives every IronSource impression but handles only those whose ad unit matches this
   * manager's, turning each into a showStarted event and an optional revenue report.
   */
  private class EAIronSourceImpressionListener extends EAPlacementListener implements ImpressionDataListener {

      final boolean mSendImpressionData;
      final String mAdUnitAccept;

      EAIronSourceImpressionListener(boolean sendImpressionData, String adUnitAccept) {
          mSendImpressionData = sendImpressionData;
          mAdUnitAccept = adUnitAccept;
      }

      @Override
      public void onImpressionSuccess(ImpressionData impressionData) {
          // An impression for another ad unit returns here, before any event is sent.
          if(!impressionData.getAdUnit().equals(mAdUnitAccept)) {
              return;
          }
          // showStarted is sent before the revenue report for the same impression.
          sendImpressionInternal(impressionData);
          sendImpressionSingular(impressionData);
      }

      private void sendImpressionInternal(ImpressionData impressionData) {
          Map<String, Object> extra = Common.createMap();
          // With sending off, extra stays an empty map; with it on, all impression data is copied
          // and "revenue" is renamed to "publisher_revenue", unless getRevenue returns null, in
          // which case the raw key stays.
          if (mSendImpressionData) {
              extra = JsonUtil.toMap(impressionData.getAllData());
              Double revenue = impressionData.getRevenue();
              if (revenue != null) {
                  extra.put("publisher_revenue", revenue);
                  extra.remove("revenue");
              }
          }

          EAIronSourceManagerBase.this.mLog.d(EAIronSourceManagerBase.this.adType() + ".AD_IMPRESSION", "n",
                  showingPlacement(), "l", "ironSource", "extra", extra);
          // In the interstitial manager, this is the only place a successful showStarted is
          // produced.
          EAIronSourceManagerBase.this.sendPlacementEvent(showingPlacement(), "showStarted", null, extra);
      }

      private void sendImpressionSingular(ImpressionData impressionData) {
          // The revenue report is skipped entirely when impression data sending is off.
          if (!mSendImpressionData) {
              return;
          }

          Map<String, Object> extra = Common.createMap();
          extra.put("ad_platform", "IronSource");
          // The currency is fixed to "USD", and ad_revenue can be null when the impression has no
          // revenue.
          extra.put("ad_currency", "USD");
          extra.put("ad_revenue", impressionData.getRevenue());
          extra.put("withAdUnitId", impressionData.getInstanceId());
          extra.put("withAdUnitName", impressionData.getInstanceName());
          extra.put("withImpressionId", impressionData.getAuctionId());
          extra.put("withNetworkName", impressionData.getAdNetwork());
          extra.put("withAdPlacementName", impressionData.getPlacement());
          extra.put("withAdType", impressionData.getAdUnit());
          EAIronSourceManagerBase.this.sendPlacementEvent(showingPlacement(), "singularAdRevenueReport", null, extra);
      }

  }

  @Override
  public void onAdvertisementClick(String context, String data1, Map<String, Object> data2) {

  }

}
