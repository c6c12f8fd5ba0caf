/*
 * Adapts an AdColony V4VC video ad to the VideoAdsManager lifecycle. initCore builds the ad
 * listener and creates the ad on the UI thread, keeping the resulting future; resume, pause,
 * preload and show then run their work only once that future has succeeded. Ad start and finish
 * events and readiness checks are reported through the base class callbacks, tagged with the
 * source name and the placement last given to preloadCore. initCore must run before the other Core
 * methods, since they dereference mInitializedFuture and mAd.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Video Ad provider implementation for AdColony.
 */
public class AdColonyManager extends VideoAdsManager {

    private static final String SOURCE = "adcolony";
    private final XLogger mLog = getLogger();

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final String mAppId;
    private final String mAdZone;
    private final String mCustomId;
    /**
     * Set by initCore and completes after the ad object is created on the UI thread; later
     * operations chain on it instead of touching mAd directly.
     */
    private ListenableFuture<?> mInitializedFuture;
    private AdColonyV4VCAd mAd;
    private AdColonyAdListener mAdColonyAdListener;
    private AdColonyAdAvailabilityListener mAvailibilityLisitener;
    private static AdColonyV4VCListener sAdColonyRewardListener;
    /**
     * Set only in preloadCore, so events raised after showCore report the placement of the last
     * preload, not the one passed to show.
     */
    private String mPlacement;

    private static XLogger getLogger() {
        return XLoggerFactory.getXLogger(AdColonyManager.class);
    }
    
    public AdColonyManager(AAdsPlatformEnvironment platformEnvironment,
            String appId, String adZone, String customId) {
        super(getLogger());
        mPlatformEnvironment = platformEnvironment;
        mAppId = appId;
        mAdZone = adZone;
        mCustomId = customId;
    }

    
    @Override
    protected void destroyCore() {
        mLog.entry();
    }

    @Override
    protected void initCore() {
        mAdColonyAdListener = new AdColonyAdListener() {

            @Override
            public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
                // The ad's shown() result is forwarded as the completed flag.
                onVideoFinished(SOURCE, mPlacement, ad.shown());
            }

            @Override
            public void onAdColonyAdStarted(AdColonyAd ad) {
                onVideoStarted(SOURCE, mPlacement);
            }
        };
        // mAd is assigned inside this runnable, so it stays null until the future completes.
        mInitializedFuture = AndroidUtils.runFutureOnUIThread(new Runnable() {

            @Override
            public void run() {
                mAd = new AdColonyV4VCAd(mAdZone);
                mAd.withListener(mAdColonyAdListener);
            }
        });
    }

    @Override
    protected void resumeCore() {
        // The function runs only if initialization succeeded; its null result is discarded, and a
        // failed future skips the resume.
        Futures.transform(mInitializedFuture, new Function<Object, Object>() {
            @Override
            public Object apply(Object input) {
                AdColony.resume(mPlatformEnvironment.getCurrentActivity());
                return null;
            }});
    }
    
    @Override
    protected void pauseCore() {
        Futures.transform(mInitializedFuture, new Function<Object, Object>() {
            @Override
            public Object apply(Object input) {
                AdColony.pause();
                return null;
            }});
    }
    
    public boolean isVideoAvailable() {
        // Reads mAd without waiting on mInitializedFuture, so this depends on initialization
        // having already completed.
        return mAd.isReady();
    }
    
    /**
     * Reports only for V4VC zones: e.g. ready with 3 available views gives preloaded, ready with 0
     * views gives failed, and an ad that is not ready reports nothing.
     */
    private void onVideoIsReady() {
        if (!AdColony.isZoneV4VC(mAdZone)) {
            String message = String.format("Not paid zone: %s", mAdZone);
            mLog.warn(message);
            onVideoFailed(SOURCE, mPlacement, new Exception(message));
            return;
        }

        mLog.debug("Check AdColony zone {}, available={}", mAdZone, mAd.getAvailableViews());
        if (mAd.isReady() && mAd.getAvailableViews() > 0) {
            onVideoPreloaded(SOURCE, mPlacement);
        } else if (mAd.isReady()) {
            onVideoFailed(SOURCE, mPlacement, new Exception("No ads available....yet"));
        }
    }
    
    @Override
    protected void preloadCore(String placement) {
        mPlacement = placement;

        Futures.addCallback(mInitializedFuture, new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                mLog.debug("doPreload");
                // A not-ready ad produces no callback on this path, so the caller hears nothing
                // from this preload.
                if( !mAd.isReady() ) {
                    mLog.warn( "video not yet ready....fallback to listener." );
                } else {
                    onVideoIsReady();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLog.warn("Failed to preload AdColony", t);
                // An initialization failure is passed straight through as the failure cause.
                onVideoFailed(SOURCE, mPlacement, t);
            }
        });
    }

    @Override
    protected void showCore(String placement) {
        Futures.addCallback(mInitializedFuture, new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                mLog.debug("showCore {} isReady {}", mAdZone, mAd.isReady());
                // Shows without checking isReady; the outcome comes back through
                // mAdColonyAdListener.
                mAd.show();
            }

            @Override
            public void onFailure(Throwable t) {
                mLog.entry(mAdZone);
                onVideoFailed(SOURCE, mPlacement, t);
            }
        });
    }

    /**
     * Falls back to an empty string when the package info lookup throws NameNotFoundException.
     */
    private String getPackageVersionName() {
        Context context = mPlatformEnvironment.getCurrentActivity();
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo( context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mLog.warn("Couldn't get package name", e);
            versionName = "";
        }
        return versionName;
    }
}
