/*
 * Wraps the SponsorPay publisher and advertiser library in a Guava service that manages one or
 * more offer walls. The constructor zips its parallel lists into one record per wall. init() runs
 * doStart, which registers three broadcast receivers and loads each wall's last known reward
 * transaction ID from shared preferences. startSession() then stores a credential token per wall,
 * which launching a wall and querying rewards both pass to the library. queryRewards() sends one
 * coin request per wall under a semaphore, and each QueryRewardsListener persists the newest
 * transaction ID and passes rewards on through Callbacks.
 */
package com.nordanix.plugins.aads.sponsorpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.nordanix.blammo.Blammo;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.Service;
import com.sponsorpay.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * SponsorPay wrapper.
 * The purpose of this class is to manage the com.sponsorpay library, in particular start session,
 * launch offerwall, advertiser API and finally views other IntentFilter.
 */
public class SponsorPay
        extends AbstractService
{

    /**
     * SponsorPayBroadcastReceiver maps these actions to launching walls: the first wall, the wall
     * whose ID is "cash", and the wall whose ID is "stars". A cash or stars broadcast fails in
     * launchOfferWall's argument check when no wall has that ID.
     */
    public static final String ACTION_LAUNCH_OFFER_WALL = "com.nordanix.plugins.aads.sponsorpay.LAUNCH_OFFER_WALL";
    public static final String ACTION_LAUNCH_OFFER_WALL_CASH = "com.nordanix.plugins.aads.sponsorpay.LAUNCH_OFFER_WALL_CASH";
    public static final String ACTION_LAUNCH_OFFER_WALL_STARS = "com.nordanix.plugins.aads.sponsorpay.LAUNCH_OFFER_WALL_STARS";

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Callbacks mCallbacks;
    /**
     * Kept in the order of the constructor lists; index 0 is the default wall for
     * launchOfferWall() and the target of the single-ID migration in doStart.
     */
    private final List<SponsorPayOfferWallData> mOfferWalls;
    private final String mUserId;
    private LocalBroadcastManagerUtil.Disposable mDisposer;
    private LocalBroadcastManagerUtil.Disposable mDisposer_cash;
    private LocalBroadcastManagerUtil.Disposable mDisposer_stars;
    /**
     * Holds one permit per wall, so a full round of queryRewards takes all of them and each
     * listener answer returns one.
     */
    private final Semaphore mQueryRewardsSemaphore;

    /**
     * Older format holding one transaction ID; doStart migrates it and then deletes it.
     */
    private static final String PROPERTY_LATEST_REWARDS_TRANSACTION_ID = "com.nordanix.plugins.aads.sponsorpay.LATEST_REWARDS_TRANSACTION_ID";
    /**
     * Current format: a JSON object whose keys are app IDs and whose values are the latest
     * transaction IDs, written by setLatestRewardsTransactionId.
     */
    private static final String PROPERTY_LATEST_REWARDS_TRANSACTION_IDS = "com.nordanix.plugins.aads.sponsorpay.LATEST_REWARDS_TRANSACTION_IDS";

    public SponsorPay(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, List<String> offerWallIds, List<String> appIds, List<String> securityTokens, List<String> currencyNames, String userId)
    {
        // Security tokens are left out of the trace log
        mLog.entry(platformEnvironment, callbacks, offerWallIds, appIds, currencyNames, userId);

        mPlatformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
        mCallbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");

        Preconditions.checkNotNull(offerWallIds, "offerWallIds == null");
        // At least one wall is required because launchOfferWall() and the migration in doStart
        // read element 0.
        Preconditions.checkArgument(offerWallIds.size() > 0, "offerWallIds.size() == 0");
        Preconditions.checkNotNull(appIds, "appIds == null");
        Preconditions.checkArgument(appIds.size() == offerWallIds.size(),
                "appIds.size() != offerWallIds.size()");
        Preconditions.checkNotNull(securityTokens, "securityTokens == null");
        Preconditions.checkArgument(securityTokens.size() == offerWallIds.size(),
                "securityTokens.size() != offerWallIds.size()");
        Preconditions.checkNotNull(currencyNames, "currencyNames == null");
        Preconditions.checkArgument(currencyNames.size() == offerWallIds.size(),
                "currencyNames.size() != offerWallIds.size()");

        // Populate list of offer walls
        mOfferWalls = new ArrayList<SponsorPayOfferWallData>();

        // Entry i takes element i of each list, so offerWallIds ["cash","stars"] with appIds
        // ["a1","a2"] pairs "cash" with "a1" and "stars" with "a2"; the size checks above
        // guarantee every index exists.
        for (int i = 0; i < offerWallIds.size(); i++) {
            SponsorPayOfferWallData owd = new SponsorPayOfferWallData(offerWallIds.get(i), appIds.get(i), securityTokens.get(i), currencyNames.get(i));
            mOfferWalls.add(owd);
        }

        mQueryRewardsSemaphore = new Semaphore(mOfferWalls.size());

        // Not null-checked here; it is passed unchanged to the library's start call for every
        // wall.
        mUserId = userId;
    }

    public void init()
    {
        mLog.entry();

        // Throws IllegalStateException on a second call, since the service leaves NEW on the first
        // start; startAndWait blocks until doStart has called notifyStarted.
        Preconditions.checkState(state() == Service.State.NEW, "Can initialize only once");
        startAndWait();
    }

    public void destroy()
    {
        mLog.entry();
        // Blocks until doStop has disposed the receivers and called notifyStopped.
        stopAndWait();
    }

    public void reportActionCompletion(String actionId)
    {
        mLog.entry(actionId);
        // Every public operation except init and destroy requires the RUNNING state that
        // notifyStarted sets.
        assertRunning();
        SponsorPayAdvertiser.reportActionCompletion(actionId);
    }

    public void startSession()
    {
        mLog.entry();
        assertRunning();

        for (SponsorPayOfferWallData owd : mOfferWalls) {
            // The returned credential token is stored on the wall; until this runs the token is
            // null, and launchOfferWallImpl and queryRewards pass that null to the library.
            String token = com.sponsorpay.SponsorPay.start(owd.appId, mUserId, owd.securityToken, mPlatformEnvironment.getCurrentActivity());
            owd.setCredentialToken(token);
        }
    }

    public void launchOfferWall(String offerWallId)
    {
        mLog.entry(offerWallId);
        assertRunning();

        Preconditions.checkNotNull(offerWallId, "offerWallId == null");

        SponsorPayOfferWallData owd = getOfferWall(offerWallId);
        // getOfferWall returns null for an unknown ID, which turns into an
        // IllegalArgumentException here.
        Preconditions.checkArgument(owd != null, "No offerwall with ID: " + offerWallId);

        launchOfferWallImpl(owd);
    }

    public void launchOfferWall()
    {
        mLog.entry();
        assertRunning();

        launchOfferWallImpl(mOfferWalls.get(0));
    }

    public void queryRewards()
    {
        mLog.entry();
        assertRunning();

        int count = mOfferWalls.size();

        // tryAcquire(count) succeeds only when every permit is free, meaning all listeners from
        // the previous round have answered. With two walls, a round takes 2 permits; after one
        // answer only 1 is free, so a new call returns here without sending requests.
        if (!mQueryRewardsSemaphore.tryAcquire(count)) {
            mLog.info("Running queryRewards() - ignore");
            return;
        }

        try {
            // Turns off the library's own toast so reward feedback comes only through Callbacks.
            SPVirtualCurrencyConnector.shouldShowToastNotification(false);

            for (SponsorPayOfferWallData owd : mOfferWalls) {
                // The library's cached ID is only carried into the listener for its debug log;
                // reward decisions use the wall's own stored ID.
                String usedTransactionId = SPVirtualCurrencyConnector.fetchLatestTransactionId(mPlatformEnvironment.getCurrentActivity(), owd.getCredentialToken());
                SPCurrencyServerListener listener = new QueryRewardsListener(owd, usedTransactionId);
                // Asks for new coins in this wall's currency; the answer arrives in the listener,
                // which releases one permit whichever method the library calls.
                SponsorPayPublisher.requestNewCoins(owd.getCredentialToken(), mPlatformEnvironment.getCurrentActivity(), listener, null, null, owd.currencyName);
            }

        } catch (RuntimeException e) {
            // Returns the permits taken above before rethrowing, so a round that throws while
            // sending does not block later calls.
            mQueryRewardsSemaphore.release(count);
            throw e;
        } catch (Error e) {
            mQueryRewardsSemaphore.release(count);
            throw e;
        }
    }

    @Override
    protected void doStart()
    {
        // Ensure that we're not already setup
        LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(getClass());
        // Drops receivers left under this class's key from an earlier start before registering
        // fresh ones.
        lbm.unregisterAll();

        // Register an intent receiver for IntentFilter
        mDisposer = lbm.registerReceiver(mPlatformEnvironment.getCurrentActivity(), new SponsorPayBroadcastReceiver(), new IntentFilter(ACTION_LAUNCH_OFFER_WALL));
        mDisposer_cash = lbm.registerReceiver(mPlatformEnvironment.getCurrentActivity(), new SponsorPayBroadcastReceiver(), new IntentFilter(ACTION_LAUNCH_OFFER_WALL_CASH));
        mDisposer_stars = lbm.registerReceiver(mPlatformEnvironment.getCurrentActivity(), new SponsorPayBroadcastReceiver(), new IntentFilter(ACTION_LAUNCH_OFFER_WALL_STARS));

        // Retrieve the latest transaction ID, that we use to validate a reward
        boolean hasNewIds = false;
        SharedPreferences preferences = getSharedPreferences();

        // When the current key exists, the old single-ID key below is only deleted and not
        // migrated.
        if (preferences.contains(PROPERTY_LATEST_REWARDS_TRANSACTION_IDS)) {
            hasNewIds = true;
            String value = preferences.getString(PROPERTY_LATEST_REWARDS_TRANSACTION_IDS, null);
            mLog.debug("Loaded latest transaction IDs: {}", value);

            if (value != null) {
                try {
                    JSONObject json = new JSONObject(value);
                    Iterator<String> it = json.keys();

                    // Keys are app IDs; an ID that matches no configured wall is logged and
                    // skipped, so a stale entry does not stop the others from loading.
                    while(it.hasNext()) {
                        String appId = it.next();
                        String transactionId = json.getString(appId);
                        SponsorPayOfferWallData owd = findOfferWallByAppId(appId);

                        if (owd != null) {
                            owd.setLatestTransactionId(transactionId);
                        } else {
                            mLog.warn("Could not find offer wall with app ID '{}' when loading latest transaction IDS - ignoring", appId);
                        }
                    }
                } catch (JSONException e) {
                    // Walls set before the parse error keep their IDs; the rest stay unset and
                    // their next answer will not be rewarded.
                    String m = String.format("Failed to parse latest transactions from '%s'", value);
                    mLog.error(m, e);
                }
            }
        }

        // Remove the old transactionId
        if (preferences.contains(PROPERTY_LATEST_REWARDS_TRANSACTION_ID)) {
            // Migrate from PROPERTY_LATEST_REWARDS_TRANSACTION_ID
            if (!hasNewIds) {
                // Only the first wall gets the migrated ID, and setLatestRewardsTransactionId
                // immediately writes it under the new key.
                String transactionId = preferences.getString(PROPERTY_LATEST_REWARDS_TRANSACTION_ID, null);
                mLog.debug("Found single transaction ID: {} - migrating", transactionId);
                setLatestRewardsTransactionId(mOfferWalls.get(0), transactionId);
            }

            // The old key is removed whether or not it was migrated, so this block runs at most
            // once per stored preference.
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(PROPERTY_LATEST_REWARDS_TRANSACTION_ID);
            editor.commit();
        }

        // Moves the service to RUNNING; without this call startAndWait would not return and
        // assertRunning would fail.
        notifyStarted();
    }

    @Override
    protected void doStop()
    {
        // Unregister intent receiver
        if (mDisposer != null) {
            // Nulling each disposer after use keeps a second stop from disposing it twice.
            mDisposer.dispose();
            mDisposer = null;
        }
        if (mDisposer_cash != null) {
            mDisposer_cash.dispose();
            mDisposer_cash = null;
        }
        if (mDisposer_stars != null) {
            mDisposer_stars.dispose();
            mDisposer_stars = null;
        }
        
        notifyStopped();
    }

    private void assertRunning()
    {
        // Throws IllegalStateException before start and after stop.
        Preconditions.checkState(isRunning(), "Not running");
    }

    /**
     * Updates the wall in memory, then rewrites the whole JSON object from all walls, so one
     * change persists every wall's current ID.
     */
    private void setLatestRewardsTransactionId(SponsorPayOfferWallData owd, String transactionId)
    {
        owd.setLatestTransactionId(transactionId);

        // If building the JSON fails, "{}" is stored, which replaces every persisted ID with an
        // empty object.
        String value = "{}";
        try {
            JSONStringer json = new JSONStringer().object();

            for (SponsorPayOfferWallData owd_ : mOfferWalls) {
                // A null field means the ID was never set and the wall is left out; a cleared ID
                // is an absent Optional, which is non-null, so its key is still written with
                // orNull().
                if (owd_.getLatestTransactionId() != null) {
                    json.key(owd_.appId).value(owd_.getLatestTransactionId().orNull());
                }
            }

            json.endObject();
            value = json.toString();
        } catch (JSONException e) {
            mLog.error("Failed to convert latest transaction IDs to JSON", e);
        }

        // Store the transaction ID
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PROPERTY_LATEST_REWARDS_TRANSACTION_IDS, value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private SharedPreferences getSharedPreferences()
    {
        // The preferences come from the current activity, so loading and saving IDs fail with
        // IllegalStateException when there is none.
        if (mPlatformEnvironment.getCurrentActivity() == null) {
            throw new IllegalStateException("currentActivity == null");
        }

        // Private "aads" preference file holding both transaction-ID keys.
        return mPlatformEnvironment.getCurrentActivity().getSharedPreferences("aads", Context.MODE_PRIVATE);
    }

    /**
     * Linear search returning the first wall whose ID matches, or null; id must be non-null, which
     * launchOfferWall checks first.
     */
    private SponsorPayOfferWallData getOfferWall(String id)
    {
        for (SponsorPayOfferWallData owd : mOfferWalls) {
            if (id.equals(owd.id)) {
                return owd;
            }
        }

        return null;
    }

    /**
     * Same search by app ID, used when restoring persisted IDs whose keys are app IDs.
     */
    private SponsorPayOfferWallData findOfferWallByAppId(String appId)
    {
        for (SponsorPayOfferWallData owd : mOfferWalls) {
            if (appId.equals(owd.appId)) {
                return owd;
            }
        }

        return null;
    }

    private void launchOfferWallImpl(SponsorPayOfferWallData owd)
    {
        // Builds the library's offer wall intent from this wall's credential token and currency
        // name, then starts it from the current activity.
        Intent offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(owd.getCredentialToken(), mPlatformEnvironment.getCurrentActivity(), true, owd.currencyName, null);
        mPlatformEnvironment.getCurrentActivity().startActivity(offerWallIntent);
    }

    /** Callback interface for received rewards */
    public interface Callbacks
    {
        void onSponsorPayRewardReceived(Reward reward);
    }

    /**
     * Per-wall configuration plus two mutable values: the credential token from startSession and
     * the last seen transaction ID.
     */
    private static class SponsorPayOfferWallData
    {
        public final String id;
        public final String appId;
        public final String securityToken;
        public final String currencyName;
        /**
         * Null until startSession stores the token returned by the library.
         */
        private String mCredentialToken;

        /**
         * Three states: null when never set, absent when cleared after an invalid-ID error, and
         * present once an answer or stored value supplied one. Only the present state lets a
         * reward through.
         */
        private Optional<String> mLatestTransactionId;

        public SponsorPayOfferWallData(String id, String appId, String securityToken, String currencyName)
        {
            // currencyName is not checked and may be null.
            Preconditions.checkNotNull(id);
            Preconditions.checkNotNull(appId);
            Preconditions.checkNotNull(securityToken);

            this.id = id;
            this.appId = appId;
            this.securityToken = securityToken;
            this.currencyName = currencyName;
        }

        public Optional<String> getLatestTransactionId()
        {
            return mLatestTransactionId;
        }

        public void setLatestTransactionId(String transactionId)
        {
            mLatestTransactionId = Optional.fromNullable(transactionId);
        }

        public String getCredentialToken()
        {
            return mCredentialToken;
        }

        public void setCredentialToken(String credentialToken)
        {
            mCredentialToken = credentialToken;
        }

    }

    private class SponsorPayBroadcastReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each check runs on its own, so one intent launches at most the wall matching its
            // action.
            if (Objects.equal(intent.getAction(), ACTION_LAUNCH_OFFER_WALL)) {
                launchOfferWall();
            }
            if (Objects.equal(intent.getAction(), ACTION_LAUNCH_OFFER_WALL_CASH)) {
                launchOfferWall("cash");
            }
            if (Objects.equal(intent.getAction(), ACTION_LAUNCH_OFFER_WALL_STARS)) {
                launchOfferWall("stars");
            }
        }
    }

    private class QueryRewardsListener
            implements SPCurrencyServerListener
    {
        private final SponsorPayOfferWallData mOwd;
        private final String mUsedTransactionId;

        public QueryRewardsListener(SponsorPayOfferWallData owd, String usedTransactionId)
        {
            mOwd = owd;
            mUsedTransactionId = usedTransactionId;
        }

        @Override
        public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response)
        {
            try {
                mLog.debug("onSPCurrencyDeltaReceived(), offerWallId={}, coins={}, usedTId={}, cachedLatestTId={}, responseLatestTId={}", mOwd.id, response.getDeltaOfCoins(), mUsedTransactionId, mOwd.getLatestTransactionId(), response.getLatestTransactionId());

                // May be null; setLatestRewardsTransactionId turns null into an absent Optional.
                String latestTransactionId = response.getLatestTransactionId();
                // Coins are rewarded only when a latest ID was known before this answer; the first
                // answer for a wall, or the one after the ID was cleared, is ignored.
                Optional<String> knownTransactionId = mOwd.getLatestTransactionId();
                // Saved before deciding on the reward, so the next round has a baseline even when
                // this answer is ignored.
                setLatestRewardsTransactionId(mOwd, latestTransactionId);

                double pointCount = response.getDeltaOfCoins();

                // Example: a wall with stored ID "t5" gets an answer with 3.0 coins and ID "t6",
                // so "t6" is saved and a reward of 3 is delivered. A wall with no stored ID saves
                // "t6" and drops the 3 coins.
                if (knownTransactionId != null && knownTransactionId.isPresent()) {
                    if (pointCount > 0) {
                        // Casting to int truncates fractional coins, so 2.7 becomes a reward of 2.
                        Reward reward = new SimpleReward("sponsorpay", (int)pointCount, mOwd.id);
                        mCallbacks.onSponsorPayRewardReceived(reward);
                    }
                } else {
                    if (pointCount > 0) {
                        mLog.debug("Ignore transaction. User hasn't received {} credits", pointCount);
                    }
                }
            }
            catch (Exception e) {
                // Any failure, including one thrown by the reward callback, is logged and counted
                // here and is not passed back to the library.
                mLog.error("Exception onSpCurrencyServerError", e);

                // Capture message stat
                if(Blammo.kontagent != null)
                {
                    // Event is only sent when the analytics client exists.
                    Blammo.kontagent.logEvent("EXCEPTION_ON_SP_CURRENCY_DELTA_RECEIVED",
                            new String[] { "st1", "AErrors", "st2", "AAds", "st3", "SponsorPay" },
                            new String[] { "message", e.getMessage() });
                }
            }
            finally {
                // Returns this wall's single permit whether the answer was handled or failed, so a
                // later queryRewards can run once every wall has answered.
                mQueryRewardsSemaphore.release();
            }
        }

        @Override
        public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response)
        {
            try {
                mLog.error("Response or Request Error code={}, message={}", response.getErrorCode(), response.getErrorMessage());

                // An invalid latest-ID error clears the stored ID to absent, so the next
                // successful answer only sets a new baseline and pays no reward.
                if (response.getErrorCode() != null && response.getErrorCode().equals("ERROR_INVALID_LTID")) {
                    setLatestRewardsTransactionId(mOwd, null);
                }
            }
            catch (Exception e) {
                mLog.error("Exception onSpCurrencyServerError", e);

                // Capture message stat
                if(Blammo.kontagent != null)
                {
                    Blammo.kontagent.logEvent("EXCEPTION_ON_SP_CURRENCY_SERVER_ERROR",
                            new String[] { "st1", "AErrors", "st2", "AAds", "st3", "SponsorPay" },
                            new String[] { "message", e.getMessage() });
                }
            }
            finally {
                // Releases the permit on errors too; every wall's answer must arrive through one
                // of the two methods before the next round can start.
                mQueryRewardsSemaphore.release();
            }
        }
    }

}
