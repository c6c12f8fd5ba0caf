/*
 * Serves interstitial placements through ironSource's single global interstitial slot. load
 * requests one ad from IronSource and records which placement asked for it. The inner IntListener,
 * registered globally in the constructor, turns SDK callbacks into placement events for that
 * loading or showing placement. Frequency caps from the base class's FrequencyController are
 * checked before loading and, depending on mIsLoadedIgnoreFrequencyCapping, in isLoaded; a show
 * counts toward the cap when the ad closes. destroy unregisters the listener before the base
 * cleanup runs.
 */
package csdk.gluads.ironsource;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import csdk.gluads.max.EAPlacementListener;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceInterstitialManager extends EAIronSourceManagerBase {

    /**
     * The SDK's ready and failed callbacks carry no placement, so their events go to the placement
     * of the latest load; a second load before the first finishes redirects them.
     */
    private AtomicReference<String> mLoadingPlacement = new AtomicReference<>();
    private AtomicReference<IntListener> mListener = new AtomicReference<>(
            new IntListener());
    /**
     * When true, isLoaded reports a ready ad even for a capped placement, although load still
     * refuses once the local cap is reached.
     */
    private boolean mIsLoadedIgnoreFrequencyCapping;

    public EAIronSourceInterstitialManager(Callable<Activity> activityCallable,
                                           Map<String, String> adUnits, Map<String, Object> frequencyData,
                                           boolean shouldSendImpressionData,
                                           boolean isLoadedIgnoreFrequencyCapping) {

        super(activityCallable, adUnits, frequencyData, shouldSendImpressionData);

        IronSource.setInterstitialListener(mListener.get());
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    @Override
    protected void setShowingPlacement(String showingPlacement) {
        // The showing placement is passed to both IntListener and the base impression listener, so
        // clicks, closes and impressions are attributed to the same placement.
        IntListener listener = mListener.get();
        if(listener != null) {
            listener.setShowingPlacement(showingPlacement);
        }
        super.setShowingPlacement(showingPlacement);
    }

    String loadingPlacement() {
        return mLoadingPlacement.get();
    }

    void setLoadingPlacement(String placement) {
        mLoadingPlacement.set(placement);
    }

    private boolean isCapped(String placement) {
        // A placement counts as capped if either the local frequency limit or ironSource's own
        // placement capping says so.
        return frequencyController().isLimitReached(placement) ||
                IronSource.isInterstitialPlacementCapped(placement);
    }

    @Override
    public void destroy() {
        // The global listener is cleared first, so SDK callbacks stop reaching this manager before
        // the base resets its listener.
        IronSource.setInterstitialListener(null);
        super.destroy();
    }

    @Override
    public boolean isLoaded(String rewardId, String placement, Map<String, Object> context) {
        // For example, with an ad ready and a capped placement, the result is true when the flag
        // is set and false when it is not.
        return IronSource.isInterstitialReady() &&
            (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
    }

    @Override
    public void load(String rewardId, String placement, Map<String, Object> context) {
        // The local cap is checked first; an ad that is already loaded gets an immediate
        // loadFinished without a new request, and only otherwise is the placement recorded and an
        // ad requested.
        if (frequencyController().isLimitReached(placement)) {
            sendPlacementEvent(placement, "loadFinished",
                    new IllegalArgumentException("FrequencyCap limit."), context);
        } else if (isLoaded(rewardId, placement, context)) {
            sendPlacementEvent(placement, "loadFinished",
                    null, context);
        } else {
            setLoadingPlacement(placement);
            IronSource.loadInterstitial();
        }
    }

    @Override
    public void show(String rewardId, String placement, Map<String, Object> context) {
        // A not-ready show is reported as showStarted with an error, the same event the SDK's
        // show-failure callback produces.
        if (!isLoaded(adType(), placement, context)) {
            sendPlacementEvent(placement, "showStarted",
                    new IllegalStateException("Not ready"), null);
        } else {
            setShowingPlacement(placement);
            mLog.d("INTERSTITIAL.SHOW", "v",
                    placement,
                    "l", "ironSource");
            IronSource.showInterstitial(placement);
        }
    }

    @Override
    protected String adType() {
        return "interstitial";
    }

    /**
     * Routes the global IronSource interstitial callbacks to this manager's placement events,
     * using the loading placement for load results and the showing placement for show results.
     */
    class IntListener extends EAPlacementListener implements InterstitialListener {

        @Override
        public void onInterstitialAdReady() {
            EAIronSourceInterstitialManager.this.sendPlacementEvent(loadingPlacement(), "loadFinished",
                    null, null);
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            Throwable error = new IllegalStateException("Failed to load ad: " +
                    ironSourceError.toString());
            EAIronSourceInterstitialManager.this.sendPlacementEvent(loadingPlacement(), "loadFinished",
                    error, null);
        }

        @Override
        public void onInterstitialAdOpened() {
            // No-op; showStarted is sent when impression is detected
        }

        @Override
        public void onInterstitialAdClosed() {
            // The cap is counted on close, before showFinished, and the showing placement is then
            // cleared to an empty string so later impressions are not tied to the finished show.
            EAIronSourceInterstitialManager.this.frequencyController().increaseCount(false, showingPlacement());
            EAIronSourceInterstitialManager.this.sendPlacementEvent(showingPlacement(), "showFinished",
                    null, null);
            setShowingPlacement("");
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            // No-op; showStarted is sent when impression is detected
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            Throwable error = new IllegalStateException("Failed to show ad: " +
                    ironSourceError.toString());
            EAIronSourceInterstitialManager.this.sendPlacementEvent(showingPlacement(), "showStarted",
                    error, null);
        }

        @Override
        public void onInterstitialAdClicked() {
            EAIronSourceInterstitialManager.this.sendPlacementEvent(showingPlacement(), "clicked",
                    null, null);
        }
    }

}
