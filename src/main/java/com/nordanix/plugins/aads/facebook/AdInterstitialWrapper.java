/*
 * Wraps one Facebook interstitial for one placement in a small state machine, so show and preload
 * requests can arrive in any order. show loads the ad if needed and displays it once loaded, while
 * preload loads without displaying. Ad callbacks move the state and report PRELOADED, STARTED,
 * FINISHED or a failure to the listener with a null source. After dismissal or an error the state
 * returns to INITIAL, so the next request loads a fresh ad.
 */
package com.nordanix.plugins.aads.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.nordanix.blammo.Blammo;
import com.nordanix.plugins.aads.PlacementManager;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class AdInterstitialWrapper
	implements InterstitialAdListener
{
    private final XLogger mLog = XLoggerFactory.getXLogger(AdInterstitialWrapper.class);

	private final InterstitialAd mAd;
	private final String mPlacement;
	private final PlacementManager.ActivityListener mListener;

	private State mState;

	private AdInterstitialWrapper(final Context context,
								  final String placement,
								  final String id,
								  final PlacementManager.ActivityListener listener)
	{
		mAd = new InterstitialAd(context, id);
		mAd.setAdListener(this);
		mPlacement = placement;
		mState = State.INITIAL;
		mListener = listener;
	}

	public static AdInterstitialWrapper create(final Context context,
												final String placement,
												final String id,
												final PlacementManager.ActivityListener listener)
	{
		return new AdInterstitialWrapper(context, placement, id, listener);
	}

	@Override	/* InterstitialAdListener */
	public void onInterstitialDisplayed(final Ad ad)
	{
		mLog.entry(ad);
		mListener.onPlacementStatusChanged(new PlacementManager.StatusChange(null, getPlacement(), PlacementManager.Status.STARTED));
	}

	@Override	/* InterstitialAdListener */
	public void onInterstitialDismissed(final Ad ad)
	{
		mLog.entry(ad);
		mState = State.INITIAL;
		mListener.onPlacementStatusChanged(new PlacementManager.StatusChange(null, getPlacement(), PlacementManager.Status.FINISHED));
	}

	@Override	/* InterstitialAdListener */
	public void onError(final Ad ad, final AdError error)
	{
		mLog.error("onError({}, {}, {})", ad, error.getErrorCode(), error.getErrorMessage());
		mState = State.INITIAL;
		mListener.onPlacementStatusChanged(new PlacementManager.StatusChange(null, getPlacement(), new Exception(error.getErrorMessage())));
	}

	@Override	/* InterstitialAdListener */
	public void onAdLoaded(final Ad ad)
	{
		mLog.entry(ad);
		mListener.onPlacementStatusChanged(new PlacementManager.StatusChange(null, getPlacement(), PlacementManager.Status.PRELOADED));
		// If a show was requested while loading, the ad is displayed at once when
		// Blammo.globalAdTimer allows it. Otherwise, including a show request the timer refuses,
		// the loaded ad is kept as PRELOADED for a later show.
		if (mState == State.SHOWING && Blammo.globalAdTimer.canShow(getPlacement()))
		{
			// We needed this ad - show it immediately.
			Blammo.globalAdTimer.onShown(getPlacement());
			mAd.show();
		}
		else
		{
			mState = State.PRELOADED;
		}
	}

	@Override	/* InterstitialAdListener */
	public void onAdClicked(final Ad ad)
	{
		mLog.entry(ad);
	}

	public String getPlacement()
	{
		return mPlacement;
	}

	public void show()
	{
		switch (mState)
		{
			case INITIAL:
				mAd.loadAd();
				// SHOWING makes onAdLoaded display the ad when loading completes.
				mState = State.SHOWING;
				break;
			case PRELOADING:
				// A load is already in flight, so there is no second loadAd; marking SHOWING turns
				// the pending preload into a show.
				mState = State.SHOWING;
				break;
			case PRELOADED:
				// Show it now
				Blammo.globalAdTimer.onShown(mPlacement);
				mAd.show();
				mState = State.SHOWING;
				break;
			case SHOWING:
			case DESTROYED:
				break;
		}
	}

	public void preload()
	{
		switch (mState)
		{
			case INITIAL:
				mAd.loadAd();
				mState = State.PRELOADING;
				break;
			case PRELOADING:
				// Nothing to do until onAdLoaded is called
				break;
			case PRELOADED:
				// We already have the ad loaded
				mListener.onPlacementStatusChanged(new PlacementManager.StatusChange(null, getPlacement(), PlacementManager.Status.PRELOADED));
				break;
			case SHOWING:
				// we cant preload, we're already trying to show it
				break;
			case DESTROYED:
				break;
		}
	}

	public void destroy()
	{
		mAd.destroy();
		// In DESTROYED, later show and preload calls fall into empty cases and do nothing.
		mState = State.DESTROYED;
	}

	private enum State
	{
		INITIAL,
		PRELOADING,
		PRELOADED,
		SHOWING,
		DESTROYED,
	}
}
