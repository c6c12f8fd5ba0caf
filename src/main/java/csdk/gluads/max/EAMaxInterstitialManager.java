/*
 * Manages AppLovin MAX interstitial ads, keeping one MaxInterstitialAd and one listener per ad
 * unit id. load maps a placement to an ad unit, creates and caches the ad on first use, adds the
 * placement to that unit's loading list and calls loadAd. show checks readiness and the frequency
 * cap, records the showing placement on the unit's listener and calls showAd. SDK callbacks become
 * placement events: a load result goes to every placement waiting on the unit, while hide, click
 * and display failure go to the showing placement. The activity, placement map, listener map and
 * frequency controller come from the shared EAMaxManagerBase passed to the constructor.
 */
package csdk.gluads.max;

import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import csdk.gluads.util.ConfigUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EAMaxInterstitialManager extends EAMaxManagerBase {

    /**
     * Each ad unit gets one instance, so all placements mapped to the same unit share its loading
     * list and its showing placement.
     */
    protected class EAMaxInterstitialListener extends EAMaxListener implements MaxAdListener {
        protected EAMaxInterstitialListener() {
            super();
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            // The success is reported to every placement that asked this unit to load. The list is
            // then emptied, so the next load callback reaches only placements added after this
            // one.
            sendLoadPlacementEvent("loadFinished", null);
            clearLoadingPlacements();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // A finished show is counted against the frequency cap before showFinished is sent.
            // This is the only place in this class where the count grows.
            EAMaxInterstitialManager.this.frequencyController().increaseCount(false, showingPlacement());
            sendSinglePlacementEvent(showingPlacement(), "showFinished", null);
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            sendSinglePlacementEvent(showingPlacement(), "clicked", null);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // A load failure goes to all waiting placements as loadFinished with an error, and the
            // list is then cleared just as on success.
            sendLoadPlacementEvent("loadFinished", new IllegalStateException("Failed to load ad: " + error.toString()));
            clearLoadingPlacements();
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // The error text carries the MAX code, message and waterfall, and it is reported as
            // showFinished, so no separate start and finish pair follows.
            IllegalStateException ex = new IllegalStateException("Failed to show ad: " +
                    String.format("{code:%s, msg:%s, waterfall:%s}", error.getCode(), error.getMessage(), error.getWaterfall()));
            sendSinglePlacementEvent(showingPlacement(), "showFinished", ex);
        }

        /**
         * showStarted is not sent here; the revenue listener set in show sends it when revenue is
         * paid.
         */
        @Override
        public void onAdDisplayed(MaxAd ad) {
        }
    }

    /**
     * Keyed by ad unit id rather than placement, so two placements mapped to one unit share a
     * single ad object.
     */
    private final Map<String, MaxInterstitialAd> mAds = new ConcurrentHashMap<>();
    private boolean mSendImpressionData;
    /**
     * When true, isLoaded reports a ready ad even if the placement has reached its frequency cap.
     */
    private boolean mIsLoadedIgnoreFrequencyCapping;

    EAMaxInterstitialManager(final AppLovinSdk sdk, final EAMaxManagerBase sharedStates, boolean sendImpressionData, boolean isLoadedIgnoreFrequencyCapping) {
        super(sdk, sharedStates);
        mSendImpressionData = sendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    protected MaxInterstitialAd getAdForAdUnitID(final String adUnitId) {
        // getAdUnitId returns null when a placement has no mapping and there is no "*" default.
        // ConcurrentHashMap.get throws on a null key, which is why this guard is needed.
        if (adUnitId == null) {
            return null;
        }
        return mAds.get(adUnitId);
    }

    protected void setAdForAdUnitID(final String adUnitId, MaxInterstitialAd ad) {
        // The listener is registered before the ad is stored, so load can find it through
        // getListenerForAdUnitId right after creating the ad. Any earlier listener for the unit is
        // replaced in the shared map.
        EAMaxInterstitialListener listener = new EAMaxInterstitialListener();
        ad.setListener(listener);
        addListenerForAdUnitId(listener, adUnitId);

        synchronized (mAds) {
            mAds.put(adUnitId, ad);
        }
    }

    @Override
    public boolean isLoaded(final String type, final String placement, final Map<String, Object> executionExtra) {
        String adUnitId = getAdUnitId(placement);
        MaxInterstitialAd ad = getAdForAdUnitID(adUnitId);
        // Example: with a ready ad, a capped placement and the flag false, the result is false.
        // With the flag true, it is true.
        return (ad != null) && ad.isReady() && (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
    }

    @Override
    public void load(final String type, final String placement, final Map<String, Object> executionExtra) {
        // The cap is checked before any SDK work, so a capped placement gets a loadFinished error
        // and no ad object is created.
        if (frequencyController().isLimitReached(placement)) {
            sendPlacementEvent(placement, "loadFinished", new IllegalArgumentException("FrequencyCap limit."), executionExtra);
            return;
        }

        String adUnitId = getAdUnitId(placement);
        // The ad unit id is empty when neither the placement nor "*" has a mapping.
        if (TextUtils.isEmpty(adUnitId)) {
            sendPlacementEvent(placement, "loadFinished", new IllegalArgumentException("No mapping for " + placement + "."), executionExtra);
            return;
        }

        MaxInterstitialAd ad = getAdForAdUnitID(adUnitId);
        if (ad == null) {
            ad = new MaxInterstitialAd(adUnitId, getSdk(), getActivity());
            setAdForAdUnitID(adUnitId, ad);
        } else {
            // An ad that is already ready is reported at once without calling loadAd. The
            // placement is not added to the loading list, so later load callbacks will not reach
            // it.
            if (ad.isReady()) {
                sendPlacementEvent(placement, "loadFinished", null, executionExtra);
                return;
            }
        }

        // The placement is added so the load callback reaches it. addLoadingPlacement ignores
        // duplicates.
        EAMaxListener listener = getListenerForAdUnitId(adUnitId);
        if (listener != null) {
            listener.addLoadingPlacement(placement);
        }

        AppLovinSdkSettings sdkSettings = getSdk().getSettings();
        // A network given in the execution extras wins over one derived from the placement name.
        // For example, a placement named "GAM" sets GOOGLE_AD_MANAGER_NETWORK. The value is
        // written to the settings of the whole SDK.
        String testNetwork = ConfigUtil.getString(executionExtra, "test_mode_network");
        if (testNetwork != null) {
            sdkSettings.setExtraParameter("test_mode_network", testNetwork);
        } else if (isTestPlacement(placement)) {
            sdkSettings.setExtraParameter("test_mode_network", getTestNetwork(placement));
        }

        ad.loadAd();
    }

    @Override
    public void show(final String type, final String placement, final Map<String, Object> executionExtra) {
        // The reserved placement "max_debugger" opens the mediation debugger instead of showing an
        // ad.
        if (TextUtils.equals(placement, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }

        // isLoaded has already proved that the ad is non-null and ready, and that it is uncapped
        // unless capping is ignored, so the ad fetched below can be used without another check.
        if (isLoaded(type, placement, executionExtra)) {
            String adUnitId = getAdUnitId(placement);
            MaxInterstitialAd ad = getAdForAdUnitID(adUnitId);

            mLog.d("INTERSTITIAL.SHOW",
                    "v", placement,
                    "l", "max");

            EAMaxListener listener = getListenerForAdUnitId(adUnitId);
            if (listener != null) {
                // The showing placement must be set before showAd so that the hide, click and
                // display-failure callbacks report against it.
                listener.setShowingPlacement(placement);
            }

            // A new revenue listener is attached for each show, so its impression events carry
            // this placement and these execution extras.
            ad.setRevenueListener(makeRevenueListener(placement, executionExtra, mSendImpressionData));
            ad.showAd(placement);
        } else {
            // A show that is not ready is reported as showStarted with an error, not as
            // showFinished.
            sendPlacementEvent(placement, "showStarted", new IllegalStateException("Not ready"), executionExtra);
        }
    }

    @Override
    protected String adType() {
        return "interstitial";
    }
}
