/*
 * Tracks whether a video ad is ready for each of two placements by reacting to the video ad
 * manager's callbacks. A preload marks the placement ready, and a failure or a finish clears it. A
 * finish also asks Blammo.starsManager to preload the same placement again, so the flag can come
 * back. Other code reads the two public flags directly.
 */
package com.nordanix.blammo;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.video.VideoAdsManager;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class BlammoVideoAdsCallbacks implements VideoAdsManager.Callbacks
{
    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    public boolean           starsReady = false;
    public boolean           cashReady = false;

    @Override
    public void onVideoPreloaded(final String source, final String placement)
    {
        log.entry(source, placement);
        // Any placement other than "stars" falls to the cash branch here and in the other
        // callbacks, so an unknown name sets or clears cashReady. A null placement throws a
        // NullPointerException from equals.
        if (placement.equals("stars"))
        {
            starsReady = true;
        }
        else    // "cash"
        {
            cashReady = true;
        }
    }

    @Override
    public void onVideoStarted(final String source, final String placement)
    {
        log.entry(source, placement);
    }

    @Override
    public void onVideoFailed(final String source, final String placement, final Throwable failure)
    {
        log.entry(source, placement, failure);
        if (placement.equals("stars"))
        {
            starsReady = false;
        }
        else    // "cash"
        {
            cashReady = false;
        }
    }

    @Override
    public void onVideoFinished(final String source, final String placement, final boolean completed)
    {
        log.entry(source, placement, completed);
        if (placement.equals("stars"))
        {
            starsReady = false;
            Blammo.starsManager.preload("stars");
        }
        else    // "cash"
        {
            cashReady = false;
            Blammo.starsManager.preload("cash");
        }
    }

    @Override
    public void onVideoRewardReceived(final String source,
                                      final String placement,
                                      final Reward reward)
    {
        log.entry(source, placement, reward);
    }
}
