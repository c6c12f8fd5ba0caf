/*
 * Answers IAdvertising calls while the AppLovin SDK is still initializing: load and show fail at
 * once with "SDK is initializing." events, isLoaded is false, and most other calls do nothing. It
 * stores the ad type, reward settings, impression and capping flags, and the latest user id or
 * gems data. Once an AppLovinSdk is available, createManager builds the manager for the ad type,
 * passes itself as the shared state so the new manager uses the same maps, listener and frequency
 * controller, and replays the stored identifier.
 */
package csdk.gluads.max;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.DummyAdvertising;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAMaxManagerProxy extends EAMaxManagerBase {
    /**
     * This value sets both the tag on events and the branch createManager takes.
     */
    private final String mAdType;
    private final String mSeparator;
    /**
     * This map is null when built with the constructor that has no rewards, and it is passed
     * unchanged to the rewarded manager.
     */
    private final Map<String, Object> mRewards;
    /**
     * The user id and the gems data exclude each other: setting one sets the other to an empty
     * string. After either call both are non-null, and createManager replays both, the user id
     * first.
     */
    private AtomicReference<String> mUserId;
    private AtomicReference<String> mGemsData;
    private final boolean mShouldSendImpressionData;
    private boolean mIsLoadedIgnoreFrequencyCapping;

    public EAMaxManagerProxy(final String adType,
                             final Callable<Activity> activityProvider,
                             final Map<String, String> placementToAdUnitId,
                             final Map<String, Object> frequencyParameters,
                             final String separator,
                             final Map<String, Object> rewards,
                             boolean sendImpressionData,
                             boolean isLoadedIgnoreFrequencyCapping
                             ) {
        super(adType, activityProvider, placementToAdUnitId, frequencyParameters);
        mAdType = adType;
        mSeparator = separator;
        // The caller's rewards are copied into a map owned by this object, so later changes to the
        // caller's map are not seen.
        mRewards = new ConcurrentHashMap<>();
        if (rewards != null) {
            synchronized (mRewards) {
                mRewards.putAll(rewards);
            }
        }
        mUserId = new AtomicReference<>();
        mGemsData = new AtomicReference<>();
        mShouldSendImpressionData = sendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    @Override
    protected String adType() {
        return mAdType;
    }

    /**
     * For ad types without rewards: the separator and rewards are null, which only matters if
     * createManager takes the rewarded branch.
     */
    public EAMaxManagerProxy(final String adType,
                             final Callable<Activity> activityProvider,
                             final Map<String, String> placementToAdUnitId,
                             final Map<String, Object> frequencyParameters,
                             boolean sendImpressionData,
                             boolean isLoadedIgnoreFrequencyCapping) {
        super(adType, activityProvider, placementToAdUnitId, frequencyParameters);
        mAdType = adType;
        mSeparator = null;
        mRewards = null;
        mUserId = new AtomicReference<>();
        mGemsData = new AtomicReference<>();
        mShouldSendImpressionData = sendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    public IAdvertising createManager(final AppLovinSdk sdk) {
        // A type other than "interstitial" or "rewardedInterstitial" gets a DummyAdvertising,
        // which shares none of this object's state.
        switch (adType()) {
            case "interstitial":
                // Passing this proxy means the new manager reads the placement map, the listener
                // and the frequency controller built in this proxy's constructor.
                return new EAMaxInterstitialManager(sdk, this, mShouldSendImpressionData, mIsLoadedIgnoreFrequencyCapping);
            case "rewardedInterstitial":
                EAMaxRVManager rv = new EAMaxRVManager(sdk, this, mSeparator, mRewards, mShouldSendImpressionData, mIsLoadedIgnoreFrequencyCapping);
                // The identifier stored during initialization is passed to the new manager with
                // null execution extras.
                String userId = mUserId.get();
                if (userId != null) {
                    rv.setUserIdentifier(userId, null);
                }
                String gemsData = mGemsData.get();
                if (gemsData != null) {
                    rv.internal_setGemsData(gemsData, null);
                }
                return rv;
            default:
                return new DummyAdvertising();
        }
    }

    @Override
    public void load(String type, final String placement, final Map<String, Object> executionExtra) {
        // Any load during initialization fails at once. The caller gets no event later and must
        // call load again on the manager returned by createManager.
        sendPlacementEvent(placement, "loadFinished",
                new IllegalArgumentException("SDK is initializing."),
                executionExtra);
    }

    @Override
    public void show(String type, final String placement, final Map<String, Object> executionExtra) {
        // A show during initialization is reported as showFinished with an error, unlike the
        // not-ready case in the interstitial manager, which reports showStarted.
        sendPlacementEvent(placement, "showFinished",
                new IllegalArgumentException("SDK is initializing."),
                executionExtra);
    }

    @Override
    public void setUserIdentifier(String userId, Map<String, Object> executionExtra) {
        mGemsData.set("");
        mUserId.set(userId);
    }

    @Override
    public void internal_setGemsData(String data, final Map<String, Object> executionExtra) {
        mUserId.set("");
        mGemsData.set(data);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void discard(final String type, final String placement, final Map<String, Object> executionExtra) {
    }

    @Override
    public Reward getReward(String type, String placement) {
        return null;
    }

    @Override
    public void internal_onNewSession() {
    }

    /**
     * Frequency updates made through the proxy are dropped, even though the frequency controller
     * is shared with the managers created later.
     */
    @Override
    public void internal_updateAdsFrequency(final Map<String, Object> parameters) {
    }

    @Override
    public void internal_updateCrossPromotion(String packageName, Map<String, Object> extra, Map<String, Object> executionExtra) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> rewardList) {
    }

    /**
     * Always false while initializing, which matches load and show failing at once.
     */
    @Override
    public boolean isLoaded(final String type, final String placement, final Map<String, Object> executionExtra) {
        return false;
    }

    @Override
    public void onAdvertisementClick(String network, String placement, Map<String, Object> extra) {
    }

    @Override
    public void onAdvertisementImpression(String network, String placement, Map<String, Object> extra) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setCustomProperties(final Map<String, Object> customProps) {
    }
}
