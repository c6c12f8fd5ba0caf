/*
 * Common base for the MAX ad managers: it implements IAdvertising with empty defaults and holds
 * the state shared between a manager proxy and the per-type managers it creates. The public
 * constructor builds the activity, the listener reference, the frequency controller, the
 * placement-to-ad-unit map with its "*" default, and the ad-unit-to-listener map. The copy
 * constructor hands these same objects to a new manager, so a listener or mapping set through one
 * instance is seen by all. Every event passes through sendPlacementEvent, which logs it and
 * forwards a PlacementEvent to the current IAdvertisingListener. The class also builds the revenue
 * listeners and maps test placement names to MAX test network ids.
 */
package csdk.gluads.max;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAMaxManagerBase implements IAdvertising {
    /**
     * These placement names, compared in lower case, switch a load to a MAX test network. Each one
     * has a matching case in getTestNetwork.
     */
    final Set<String> testPlacementNames = new HashSet<>(Arrays.asList(
        "adcolony",
        "admob",
        "applovin",
        "facebook",
        "fan",
        "googleadmanager",
        "gam",
        "ironsource",
        "mintegral",
        "tapjoy",
        "unity",
        "vungle"
    ));

    /**
     * One listener per ad unit. It remembers which placements are waiting for that unit's load
     * result.
     */
    protected class EAMaxListener extends EAPlacementListener {
        /**
         * Every event this listener sends carries this map, which tags it with mediationNetwork
         * "max".
         */
        final Map<String, Object> mExtra = Common.createMap();
        private final List<String> mLoadingPlacements;

        EAMaxListener() {
            mExtra.put("mediationNetwork", "max");
            mLoadingPlacements = new ArrayList<>();
        }

        public void addLoadingPlacement(String placement) {
            // A placement is kept only once, so one load callback sends it one event even if load
            // was called for it twice.
            synchronized (mLoadingPlacements) {
                if (!mLoadingPlacements.contains(placement)) {
                    mLoadingPlacements.add(placement);
                }
            }
        }

        public void clearLoadingPlacements() {
            synchronized (mLoadingPlacements) {
                mLoadingPlacements.clear();
            }
        }

        protected void sendLoadPlacementEvent(String event, Throwable error) {
            // The lock is held while events are sent, so a concurrent addLoadingPlacement or
            // clearLoadingPlacements cannot change the list during iteration.
            synchronized (mLoadingPlacements) {
                for (String p : mLoadingPlacements) {
                    sendSinglePlacementEvent(p, event, error);
                }
            }
        }

        protected void sendSinglePlacementEvent(String placement, String event, Throwable error) {
            EAMaxManagerBase.this.sendPlacementEvent(placement, event, error, mExtra);
        }
    }

    /**
     * Not copied by the copy constructor; only the package constructor sets it, so a manager made
     * with the public constructor returns null from getSdk.
     */
    private AppLovinSdk mSdk;

    protected final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Activity mActivity;
    /**
     * Shared by reference between the proxy and the managers built from it, so a listener set on
     * any of them reaches all.
     */
    private final AtomicReference<IAdvertisingListener> mListener;
    private final AtomicReference<FrequencyController> mFrequencyController;
    private final Map<String, String> mPlacementToAdUnitId;
    private final Map<String, EAMaxListener> mAdUnitIdToListener;
    /**
     * Holds the ad unit from the "*" entry, which getAdUnitId uses for placements without their
     * own mapping.
     */
    private final AtomicReference<String> mDefaultAddUnitId;

    /**
     * Copies references, not contents, so both instances read and write the same maps and atomic
     * references.
     */
    public EAMaxManagerBase(EAMaxManagerBase other) {
        mActivity = other.mActivity;
        mListener = other.mListener;
        mFrequencyController = other.mFrequencyController;
        mPlacementToAdUnitId = other.mPlacementToAdUnitId;
        mAdUnitIdToListener = other.mAdUnitIdToListener;
        mDefaultAddUnitId = other.mDefaultAddUnitId;
    }

    public EAMaxManagerBase(final String adType, final Callable<Activity> activityProvider,
                            final Map<String, String> placementToAdUnitId,
                            final Map<String, Object> frequencyParameters) {
        mActivity = Common.call(activityProvider);
        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        mFrequencyController = new AtomicReference<>(new FrequencyController(
                adType, mActivity.getApplicationContext(), frequencyParameters));
        mPlacementToAdUnitId = new ConcurrentHashMap<>();
        mAdUnitIdToListener = new ConcurrentHashMap<>();
        mDefaultAddUnitId = new AtomicReference<>();

        if (placementToAdUnitId != null) {
            // "*" is the ad unit used for placements without their own mapping
            String defaultAdUnitId = placementToAdUnitId.remove("*");
            if (!TextUtils.isEmpty(defaultAdUnitId)) {
                mDefaultAddUnitId.set(defaultAdUnitId);
            }

            synchronized (mPlacementToAdUnitId) {
                mPlacementToAdUnitId.putAll(placementToAdUnitId);
            }
        }
    }

    /*package*/ EAMaxManagerBase(final AppLovinSdk sdk,
                                 final EAMaxManagerBase sharedStates) {
        // Used by the per-type managers: they share the proxy's state and add the now-available
        // SDK.
        this(sharedStates);
        mSdk = sdk;
    }

    protected boolean isCapped(final String placement) {
        return frequencyController().isLimitReached(placement);
    }

    protected void addListenerForAdUnitId(EAMaxListener listener, final String adUnitId) {
        synchronized (mAdUnitIdToListener) {
            mAdUnitIdToListener.put(adUnitId, listener);
        }
    }

    protected EAMaxListener getListenerForAdUnitId(final String adUnitId) {
        synchronized (mAdUnitIdToListener) {
            return mAdUnitIdToListener.get(adUnitId);
        }
    }

    /*package*/ AppLovinSdk getSdk() {
        return mSdk;
    }

    /*package*/ Activity getActivity() {
        return mActivity;
    }

    protected IAdvertisingListener listener() {
        return mListener.get();
    }

    /*package*/ FrequencyController frequencyController() {
        return mFrequencyController.get();
    }

    /*package*/ String getAdUnitId(String placement) {
        // Example: with {"level_end": "a1"} and default "d1", "level_end" gives "a1" and "menu"
        // gives "d1". Without a "*" entry, "menu" gives null.
        String adUnitId = mPlacementToAdUnitId.get(placement);
        if (TextUtils.isEmpty(adUnitId)) {
            return mDefaultAddUnitId.get();
        }
        return adUnitId;
    }

    /*package*/ MaxAdRevenueListener makeRevenueListener(
            final String placement, final Map<String, Object> executionExtra,
            final boolean sendImpressionData) {
        // Each paid revenue callback sends showStarted with the impression extras, then a
        // singularAdRevenueReport event, but the second only when impression data is enabled.
        return new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                sendImpressionInternal(placement, executionExtra, ad);
                sendImpressionSingular(placement, ad);
            }

            private void sendImpressionInternal(
                    final String placement,
                    final Map<String, Object> executionExtra,
                    MaxAd ad) {
                // The execution extras are copied into a new map so the caller's map is not
                // changed. "network" is written after the copy and overrides any key of that name.
                Map<String, Object> extra = Common.createMap();
                if (executionExtra != null) {
                    extra.putAll(executionExtra);
                }
                extra.put("network", "max");
                if (sendImpressionData) {
                    extra.put("servedByAdNetwork", ad.getNetworkName());
                    extra.put("publisher_revenue", ad.getRevenue());
                    extra.put("precision", ad.getRevenuePrecision());
                    extra.put("max_show_placement", ad.getPlacement());
                    if (!TextUtils.isEmpty(ad.getCreativeId())) {
                        extra.put("creativeId", ad.getCreativeId());
                    }
                }
                EAMaxManagerBase.this.sendPlacementEvent(placement, "showStarted", null, extra);
            }

            private void sendImpressionSingular(final String placement, final MaxAd ad)
            {
                // The singular report uses the same impression-data switch as the revenue fields
                // above, so both are sent or both are left out.
                if (!sendImpressionData) {
                    return;
                }

                Map<String, Object> params = Common.createMap();
                params.put("ad_platform", "AppLovin");
                params.put("ad_currency", "USD");
                params.put("ad_revenue", ad.getRevenue());
                params.put("withAdUnitId", ad.getAdUnitId());
                params.put("withNetworkName", ad.getNetworkName());
                params.put("withAdType", ad.getFormat().getLabel());

                EAMaxManagerBase.this.sendPlacementEvent(placement, "singularAdRevenueReport", null, params);
            }
        };
    }

    protected void sendPlacementEvent(final String placement, final String event,
                                      final Throwable err, final Map<String, Object> extra) {
        // Errors are logged at error level without the extras, and other events at debug level
        // with them. The event reaches the listener in both cases.
        if (err != null) {
            mLog.e(adType() + "." + event,
                    "n", placement,
                    "l", "max",
                    "error", err);
        } else {
            mLog.d(adType() + "." + event,
                    "n", placement,
                    "l", "max",
                    "extra", extra);
        }
        listener().onPlacementEvent(new PlacementEvent(adType(), placement, event, err, extra));
    }

    boolean isTestPlacement(final String placement) {
        // Locale.US keeps the lower-casing the same on every device locale, so the match against
        // the fixed names does not depend on the user's language settings.
        return testPlacementNames.contains(placement.toLowerCase(Locale.US));
    }

    /**
     * Both "facebook" and "fan", and both "googleadmanager" and "gam", map to one network each. An
     * unknown name falls back to APPLOVIN_NETWORK, but load only calls this after isTestPlacement
     * has matched.
     */
    String getTestNetwork(final String placement) {
        String testNetwork = null;
        switch (placement.toLowerCase(Locale.US)) {
            case "adcolony" : {
                testNetwork = "ADCOLONY_NETWORK";
                break;
            }
            case "admob" : {
                testNetwork = "ADMOB_NETWORK";
                break;
            }
            case "applovin" : {
                testNetwork = "APPLOVIN_NETWORK";
                break;
            }
            case "facebook" :
            case "fan" : {
                testNetwork = "FACEBOOK_NETWORK";
                break;
            }
            case "googleadmanager" :
            case "gam" : {
                testNetwork = "GOOGLE_AD_MANAGER_NETWORK";
                break;
            }
            case "ironsource" : {
                testNetwork = "IRONSOURCE_NETWORK";
                break;
            }
            case "mintegral" : {
                testNetwork = "MINTEGRAL_BIDDING";
                break;
            }
            case "tapjoy" : {
                testNetwork = "TAPJOY_NETWORK";
                break;
            }
            case "unity" : {
                testNetwork = "UNITY_NETWORK";
                break;
            }
            case "vungle" : {
                testNetwork = "VUNGLE_NETWORK";
                break;
            }
            default:{
                testNetwork = "APPLOVIN_NETWORK";
                break;
            }
        }

        return testNetwork;
    }

    // IAdvertising
    @Override
    public void setAdvertisingListener(final IAdvertisingListener listener) {
        // A null listener is replaced by NullAdvertisingListener, so listener() never returns null
        // and sendPlacementEvent can always call it.
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void internal_updateAdsFrequency(final Map<String, Object> parameters) {
        frequencyController().update(parameters);
    }

    /**
     * The base type has no ad type, so subclasses override this to name their event and log tags.
     */
    protected String adType() {
        return null;
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

    }

    /**
     * The ad operations below do nothing here; only the per-type managers and the proxy give them
     * behaviour.
     */
    @Override
    public void load(String type, final String placement, final Map<String, Object> executionExtra) {

    }

    @Override
    public boolean isLoaded(final String type, final String placement, final Map<String, Object> executionExtra) {
        return false;
    }

    @Override
    public Reward getReward(String type, String placement) {
        return null;
    }

    @Override
    public void show(final String type, final String placement, final Map<String, Object> executionExtra) {

    }

    @Override
    public void discard(final String type, final String placement, final Map<String, Object> executionExtra) {
    }

    @Override
    public void setUserIdentifier(String userIdentifier, final Map<String, Object> executionExtra) {
    }

    @Override
    public void internal_setGemsData(String data, final Map<String, Object> executionExtra) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void setCustomProperties(final Map<String, Object> customProps) {
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> rewardList) {

    }

    @Override
    public void internal_updateCrossPromotion(
        String packageName,
        Map<String, Object> extra,
        Map<String, Object> executionExtra
    ) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onAdvertisementImpression(
        String network,
        String placement,
        Map<String, Object> extra
    ) {

    }

    @Override
    public void onAdvertisementClick(
        String network,
        String placement,
        Map<String, Object> extra
    ) {

    }

    @Override
    public void internal_onNewSession() {

    }
}
