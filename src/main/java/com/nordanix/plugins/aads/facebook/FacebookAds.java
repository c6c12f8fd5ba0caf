/*
 * Serves Facebook interstitials by placement name, keeping one AdInterstitialWrapper per placement
 * and mapping names to ad ids, with the "*" entry as the fallback id. show and preload first check
 * the mapping on the calling thread and report a missing id straight to listeners. They then
 * switch to the UI thread to create or reuse the wrapper. Wrappers report back through
 * onPlacementStatusChanged, which feeds the ad timer and re-sends each change to the registered
 * listeners with this object as source. init must run before broadcastShow has any effect, since
 * it registers the receiver that turns the broadcast into show; destroy releases the receiver,
 * listeners and wrappers.
 */
package com.nordanix.plugins.aads.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.ads.AdSettings;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.ActivitySubject;
import com.nordanix.plugins.aads.PlacementManager;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FacebookAds
	implements PlacementManager, PlacementManager.ActivityListener
{
	private static final XLogger sLog = XLoggerFactory.getXLogger(FacebookAds.class);

	private final AAdsPlatformEnvironment mPlatformEnvironment;
	private final Map<String, String> mPlacementMapping;
	private final String mDefaultAdId;
	private final String mTestDeviceId;
	private final ActivitySubject mActivitySubject;
	private final Map<String, AdInterstitialWrapper> mAds;

	private LocalBroadcastManagerUtil.Disposable mDisposer;
	private final AdTimer mTimer;

	public FacebookAds(final AAdsPlatformEnvironment platformEnvironment,
					   final String testDeviceId,
					   final Map<String, String> placementMapping,
					   final AdTimer timer)
	{
		sLog.entry(platformEnvironment, testDeviceId, placementMapping, timer);

		mPlatformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
		mAds = new HashMap<String, AdInterstitialWrapper>();
		mTestDeviceId = testDeviceId;
        Preconditions.checkNotNull(placementMapping, "placementMapping == null");
		// The mapping is copied, so later changes to the caller's map have no effect. A mapping
		// with no "*" key leaves mDefaultAdId null, and unmapped placements then fail.
		mPlacementMapping = new HashMap<String, String>(placementMapping);
		mDefaultAdId = mPlacementMapping.get("*");
		mTimer = Preconditions.checkNotNull(timer, "timer == null");
		mActivitySubject = new ActivitySubject();
	}

    // Asks the registered receiver to show the placement via a local broadcast
    public static void broadcastShow(final Context context, final String placement)
    {
        FacebookAdsBroadcastReceiver.sendShow(context, placement);
    }

	public synchronized void init()
	{
		sLog.entry();

		// Remove all receivers registered for this class before registering a new one.
		final LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(getClass());
		// Clearing earlier receivers for this class keeps repeated init calls from leaving several
		// receivers that would each call show for one broadcast.
		lbm.unregisterAll();

		// Register a receiver which will be active until the disposer is disposed.
		mDisposer =
			lbm.registerReceiver(
				mPlatformEnvironment.getCurrentActivity(),
				new FacebookAdsBroadcastReceiver(this),
				new IntentFilter(FacebookAdsBroadcastReceiver.ACTION));

		// Test devices are reset on each init, and one is added only when a non-empty id was
		// given.
		AdSettings.clearTestDevices();
		if (!Strings.isNullOrEmpty(mTestDeviceId))
		{
			AdSettings.addTestDevice(mTestDeviceId);
		}
	}

	public synchronized void destroy()
	{
		sLog.entry();

		if (mDisposer != null)
		{
			mDisposer.dispose();
			mDisposer = null;
		}

		mActivitySubject.destroy();

		for (final Map.Entry<String, AdInterstitialWrapper> p : mAds.entrySet())
		{
			p.getValue().destroy();
		}
		mAds.clear();
	}

	@Override	/* PlacementManager */
	public synchronized void show(final String placement)
	{
		sLog.entry(placement);

		Preconditions.checkNotNull(placement, "placement == null");

		// Ensure we have an id
		try
		{
			// This call only validates; the id is looked up again when the wrapper is created.
			// Example: with mapping {"menu": "A"} and no "*", show("shop") reports FAILED with "No
			// mapping for placement 'shop'" and a null source, and nothing is scheduled.
			mapPlacement(placement);
		}
		catch (final IllegalArgumentException iae)
		{
			mActivitySubject.onPlacementStatusChanged(new StatusChange(null, placement,
																	   new Exception(iae.getMessage())));
			return;
		}

		// The wrapper is created and shown on the UI thread, where doShow takes this object's lock
		// again.
		AndroidUtils.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				doShow(placement);
			}
		});
	}

	@Override	/* PlacementManager */
	public void addActivityListener(final ActivityListener listener)
	{
		mActivitySubject.addListener(listener);
	}

	@Override	/* PlacementManager */
	public void removeActivityListener(final ActivityListener listener)
	{
		mActivitySubject.removeListener(listener);
	}

	@Override	/* ActivityListener */
	public void onPlacementStatusChanged(final StatusChange change)
	{
		// mTimer.onShown runs twice per displayed ad, once at display and once at dismissal;
		// canShow in doShow consults the same timer.
		if (change.getStatus() == Status.STARTED ||
			change.getStatus() == Status.FINISHED)
		{
			mTimer.onShown(change.getPlacement());
		}

		final StatusChange s;
		// A FAILED change is rebuilt with the error constructor so the error travels on, and other
		// statuses are copied. In both cases this object replaces the wrapper's null source.
		if (change.getStatus() == Status.FAILED)
		{
			s = new StatusChange(this, change.getPlacement(), change.getError());
		}
		else
		{
			s = new StatusChange(this, change.getPlacement(), change.getStatus());
		}

		mActivitySubject.onPlacementStatusChanged(s);
	}

	public synchronized void preload(final String placement)
	{
		sLog.entry(placement);

		Preconditions.checkNotNull(placement, "placement == null");

		// Ensure we have an id
		try
		{
			mapPlacement(placement);
		}
		catch (final IllegalArgumentException iae)
		{
			mActivitySubject.onPlacementStatusChanged(new StatusChange(null, placement,
																	   new Exception(iae.getMessage())));
			return;
		}

		AndroidUtils.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				doPreload(placement);
			}
		});
	}

	private synchronized void doShow(final String placement)
	{
		// A refused show is reported as FAILED with a "Timeout is in place" error instead of being
		// queued.
		if (!mTimer.canShow(placement))
		{
			sLog.debug("Placement timeout - ignore {}", placement);
			mActivitySubject.onPlacementStatusChanged(new StatusChange(this, placement, new Exception("Timeout is in place")));
		}
		else
		{
			final AdInterstitialWrapper i = getAdInterstitial(placement);
			i.show();
		}
	}

	private synchronized void doPreload(final String placement)
	{
		final AdInterstitialWrapper i = getAdInterstitial(placement);
		i.preload();
	}

	private AdInterstitialWrapper getAdInterstitial(final String placement)
	{
		// Wrappers are cached per placement name, not per ad id, so two placements mapped to the
		// same id get separate wrappers. Each wrapper is tied to the activity that was current
		// when it was created.
		AdInterstitialWrapper ad = mAds.get(placement);
		if (ad == null)
		{
			final String id = mapPlacement(placement);
			ad = AdInterstitialWrapper.create(mPlatformEnvironment.getCurrentActivity(), placement, id, this);
			mAds.put(placement, ad);
		}
		return ad;
	}

	private String mapPlacement(final String placement)
	{
		// An exact entry wins over the "*" default, and the lookup throws only when both are
		// missing.
		String ret = mPlacementMapping.get(placement);
		if (ret == null)
		{
			ret = mDefaultAdId;
		}

		if (ret == null)
		{
			final String m = String.format("No mapping for placement '%s'", placement);
			throw new IllegalArgumentException(m);
		}

		return ret;
	}

	private static class FacebookAdsBroadcastReceiver
		extends BroadcastReceiver
	{
		public static final String ACTION = "com.nordanix.plugins.aads.facebook.SHOW";

		private static final String KEY_PLACEMENT = "placement";

		private final FacebookAds mAds;

		private FacebookAdsBroadcastReceiver(final FacebookAds ads)
		{
			mAds = ads;
		}

		public static void sendShow(final Context context,
									final String placement)
		{
			final Intent intent = new Intent(ACTION);
			intent.putExtra(KEY_PLACEMENT, placement);
			final LocalBroadcastManager m = LocalBroadcastManager.getInstance(context);
			m.sendBroadcast(intent);
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// A broadcast without the placement extra yields null, which show rejects with a
			// NullPointerException from checkNotNull.
			final String placement = intent.getStringExtra(KEY_PLACEMENT);
			mAds.show(placement);
		}
	}
}
