/*
 * Runs ironSource rewarded video ads for placements the host asks for, with this manager driving
 * load and show checks while the inner RVListener turns ironSource callbacks into reward and
 * placement events. load and show both gate on the frequency controller, the stored gems data and
 * ad availability; show then pushes server parameters and a dynamic user ID to ironSource before
 * showing. The placement being shown is held both by the manager's base class and by the listener,
 * and setShowingPlacement keeps the two in step so callbacks can report under it. Gems data and
 * the encoded user ID come from internal_setGemsData or setUserIdentifier, whichever ran last.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.text.TextUtils;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import csdk.gluads.FrequencyController;
import csdk.gluads.GemsDataUtil;
import csdk.gluads.Reward;
import csdk.gluads.max.EAPlacementListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.PlacementInfo;
import csdk.gluads.util.RewardUtil;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public class EAIronSourceRVManager extends EAIronSourceManagerBase {

    /**
     * Reward table keyed by placement name; replaced as a whole by internal_updateRewardList, and
     * every read or write holds its lock.
     */
    private final Map<String, Object> mRewards;
    private final String mSeparator;
    /**
     * "DEFAULT" unless a non-empty rewards map was given to the constructor, then "SDK (client)";
     * passed to RewardUtil.getPlacement as the source of the placement info.
     */
    private final AtomicReference<String> mRewardSource;
    private AtomicReference<RVListener> mListener;
    private boolean mIsLoadedIgnoreFrequencyCapping;
    /**
     * Base64 of the gems JSON, or a raw user ID from setUserIdentifier; an empty or null value
     * makes isLoaded and load fail.
     */
    private AtomicReference<String> mGemsData = new AtomicReference<>();
    /**
     * Base64 of a JSON object holding only playerId, or a raw user ID; stays null until one of
     * those setters supplies a value.
     */
    private AtomicReference<String> mEncodedUserID = new AtomicReference<>();

    @Override
    protected void setShowingPlacement(String name) {
        // The listener's callbacks read their own copy of the placement, so it must be updated
        // along with the base class's.
        RVListener l = mListener.get();
        if (l != null) {
            l.setShowingPlacement(name);
        }
        super.setShowingPlacement(name);
    }

    /**
     * Bridges ironSource rewarded video callbacks to this manager; availability, open, start and
     * end callbacks do nothing, and only reward, show failure, click and close produce events.
     */
    class RVListener extends EAPlacementListener implements RewardedVideoListener {

        private final AtomicReference<FrequencyController> mFrequencyController;

        public RVListener(FrequencyController frequencyController) {
            super();
            this.mFrequencyController = new AtomicReference<>(frequencyController);
        }

        private FrequencyController frequencyController() {
            return mFrequencyController.get();
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean b) {

        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoAdStarted() {

        }

        @Override
        public void onRewardedVideoAdEnded() {

        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            EAIronSourceRVManager.this.mLog.d("REWARDED_INTERSTITIAL.REWARD", "n", showingPlacement(), "reward", placement);
            if (placement == null) {
                // A null placement still yields a reward, named "unknown" with amount 0.
                EAIronSourceRVManager.this.sendReward("unknown", 0, showingPlacement());
            } else {
                EAIronSourceRVManager.this.sendReward(placement.getRewardName(), placement.getRewardAmount(), showingPlacement());
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError error) {
            Exception ex = new IllegalStateException("Failed to show ad: " + error.toString());
            EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement(), "showFinished", ex, null);
            // Inside RVListener this call resolves to the listener's inherited setter, so only the
            // listener's copy is cleared.
            setShowingPlacement("");
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement(), "clicked", null, null);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // The count must be raised before the placement is cleared, since afterwards
            // showingPlacement() would return "".
            frequencyController().increaseCount(false, showingPlacement());
            EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement(), "showFinished", null, null);
            setShowingPlacement("");
        }
    }

    public EAIronSourceRVManager(Callable<Activity> activityProvider, Map<String, String> placementMapping,
                                 Map<String, Object> frequencyConfig, String separator,
                                 Map<String, Object> rewards, boolean sendsImpressionData, boolean isLoadedIgnoreFrequencyCapping) {
        super(activityProvider, placementMapping, frequencyConfig, sendsImpressionData);
        this.mSeparator = separator;
        mRewards = new ConcurrentHashMap<String, Object>();
        mRewardSource = new AtomicReference<>("DEFAULT");
        if (rewards != null) {
            synchronized (mRewards) {
                mRewards.putAll(rewards);
            }
            mRewardSource.set(rewards.isEmpty() ? "DEFAULT" : "SDK (client)");
        }
        // ironSource holds a single rewarded video listener, so constructing another manager
        // replaces this one's registration; destroy() removes it by passing null.
        mListener = new AtomicReference<RVListener>(new RVListener(frequencyController()));
        IronSource.setRewardedVideoListener(mListener.get());
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    private void sendReward(String rewardName, int rewardAmount, String placement) {
        Reward reward = new Reward(Common.uuid(), placement,
                "ironSource", adType(), rewardName, rewardAmount);
        listener().onRewardReceived(reward);
    }

    /**
     * A placement counts as capped if either the local frequency limit or ironSource's own
     * placement capping is reached.
     */
    private boolean isCapped(String placementName) {
        return (frequencyController().isLimitReached(placementName) ||
                IronSource.isRewardedVideoPlacementCapped(placementName));
    }

    @Override
    public void destroy() {
        IronSource.setRewardedVideoListener(null);
        super.destroy();
    }

    @Override
    public Reward getReward(String name, String placementName) {
        synchronized (mRewards) {
            // The name argument is ignored; only a Map entry under the placement name gives a
            // Reward, any other value or a missing key gives null.
            Object rew = mRewards.get(placementName);
            if (rew != null && rew instanceof Map) {
                return RewardUtil.toReward(placementName, rew);
            } else {
                return null;
            }
        }
    }

    @Override
    protected String adType() {
        return "rewardedInterstitial";
    }

    @Override
    public boolean isLoaded(String name, String placementName, Map<String, Object> description) {
        // Ready if an ad is available, gems data is set and the placement is not capped (unless capping is ignored).
        return (IronSource.isRewardedVideoAvailable() && !TextUtils.isEmpty(mGemsData.get())
                && (mIsLoadedIgnoreFrequencyCapping || (!isCapped(placementName))));
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> rewardList) {
        synchronized (mRewards) {
            // Clearing and refilling under the same lock getReward uses means a reader sees either
            // the old table or the new one, never a half-filled one.
            mRewards.clear();
            mRewards.putAll(rewardList);
        }
    }

    @Override
    public void internal_setGemsData(String jsonData, Map<String, Object> options) {
        mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "v", jsonData, "l", "ironSource");
        // A null payload leaves both gems data and the user ID unchanged.
        if (jsonData != null) {
            // Gems data is stored even if parsing below fails; the user ID is only replaced when a
            // non-empty playerId is found, e.g. {"playerId":"p1"} becomes base64 of
            // {"playerId":"p1"}.
            mGemsData.set(GemsDataUtil.base64Encode(jsonData));
            try {
                Map<String, Object> json = JsonUtil.parseJsonObject(jsonData);
                if (json != null) {
                    String playerID = ConfigUtil.getString(json, "playerId", "");
                    if (!TextUtils.isEmpty(playerID)) {
                        Map<String, Object> dynamicUserIDJson = Common.createMap();
                        dynamicUserIDJson.put("playerId", playerID);
                        mEncodedUserID.set(GemsDataUtil.base64Encode(JsonUtil.toJson(dynamicUserIDJson)));
                    }
                }
            } catch (JSONException e) {
                mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "e", e, "l", "ironSource");
            }
        }
    }

    @Override
    public void setUserIdentifier(String userID, Map<String, Object> options) {
        // Both values get the raw, unencoded ID, overwriting anything set from gems data; an empty
        // or null ID is ignored.
        if (!TextUtils.isEmpty(userID)) {
            mGemsData.set(userID);
            mEncodedUserID.set(userID);
        }
    }

    @Override
    public void load(String name, String placementName, Map<String, Object> description) {
        // Nothing is fetched here: the call only reports loadFinished, with the first failing
        // check as the error.
        Exception error;
        // The frequency cap is checked first and regardless of mIsLoadedIgnoreFrequencyCapping, so
        // a capped placement fails load even when isLoaded would report true.
        if (frequencyController().isLimitReached(placementName)) {
            error = new IllegalArgumentException("FrequencyCap limit.");
        } else if (TextUtils.isEmpty(mGemsData.get())) {
            error = new IllegalArgumentException("GemsData is empty.");
        } else if (!isLoaded(name, placementName, description)) {
            error = new IllegalArgumentException("No ads available.");
        } else {
            error = null;
        }
        sendPlacementEvent(placementName, "loadFinished", error, description);
    }

    @Override
    public void show(String name, String placementName, Map<String, Object> description) {
        // Each failure is reported as a showStarted event with an error, and no ad is shown.
        if (frequencyController().isLimitReached(placementName)) {
            Exception ex = new IllegalArgumentException("FrequencyCap limit.");
            sendPlacementEvent(placementName, "showStarted", ex, null);
        } else if (!isLoaded(adType(), placementName, description)) {
            Exception ex = new IllegalStateException("Not ready");
            sendPlacementEvent(placementName, "showStarted", ex, null);
        } else {
            Map<String, Object> param = Common.createMap();
            if (mGemsData != null) {
                param.put("gemsData", mGemsData.get());
            }
            if (description != null) {
                String custData = ConfigUtil.getString(description, "customData");
                if (!TextUtils.isEmpty(custData)) {
                    param.put("gameData", GemsDataUtil.base64Encode(custData));
                }
            }
            // Clearing first keeps a gameData value from an earlier show from staying attached
            // when this call has no customData.
            IronSource.clearRewardedVideoServerParameters();
            IronSource.setRewardedVideoServerParameters(param);

            String dynamicUserID = mEncodedUserID.get();
            // No dynamic user ID is set when the gems data carries no playerId.
            if (dynamicUserID != null) {
                // IDs of 128 characters or more are only logged, and ironSource keeps whatever
                // dynamic user ID it had.
                if (dynamicUserID.length() < 128) {
                    IronSource.setDynamicUserId(dynamicUserID);
                } else {
                    mLog.d("REWARDED_INTERSTITIAL.SHOW", "e", "Dynamic user ID exceeds max length.", "l", "ironSource");
                }
            }

            // Set before resolving and showing so that ironSource callbacks fired during the show
            // can report under the requested placement.
            setShowingPlacement(placementName);
            // The name handed to ironSource is the one resolved from the reward table, description
            // and separator, which can differ from the requested placementName.
            PlacementInfo info = RewardUtil.getPlacement(new PlacementInfo(mRewardSource.get(), placementName),
                    mRewards, description, mSeparator);
            String actualPlacement = info.mName;
            mLog.d("REWARDED_INTERSTITIAL.SHOW", "v", actualPlacement, "source", info.mSource, "l", "ironSource");
            Placement placement = IronSource.getRewardedVideoPlacementInfo(actualPlacement);
            // Without placement info no ad is shown, the error is reported under the requested
            // placement name and the placement is cleared.
            if (placement == null) {
                setShowingPlacement("");
                Exception ex = new Exception("No reward");
                mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", placementName, "l", "ironSource", "e", ex);
                sendPlacementEvent(placementName, "showStarted", ex, description);
            } else {
                mLog.d("REWARDED_INTERSTITIAL.SHOW", "v", actualPlacement, "l", "ironSource");
                IronSource.showRewardedVideo(actualPlacement);
            }
        }
    }
}
