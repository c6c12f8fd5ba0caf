/*
 * Fans one placement status change out to every registered listener, so a placement manager can
 * report through a single ActivityListener to many observers.
 */
package com.nordanix.plugins.aads;

import com.nordanix.plugins.aads.util.Exceptions;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ActivitySubject
    implements PlacementManager.ActivityListener
{
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    /**
     * In this copy-on-write set, adding a listener twice keeps one entry, and listeners added or
     * removed during a dispatch do not change the iteration in progress.
     */
    private final Collection<PlacementManager.ActivityListener> mListeners =
            new CopyOnWriteArraySet<PlacementManager.ActivityListener>();

    public ActivitySubject()
    {
    }

    public void destroy()
    {
        mListeners.clear();
    }

    public void addListener(final PlacementManager.ActivityListener listener)
    {
        mListeners.add(listener);
    }

    public void removeListener(final PlacementManager.ActivityListener listener)
    {
        mListeners.remove(listener);
    }

    @Override
    public void onPlacementStatusChanged(final PlacementManager.StatusChange change)
    {
        for (final PlacementManager.ActivityListener listener : mListeners)
        {
            try
            {
                listener.onPlacementStatusChanged(change);
            }
            catch (final Throwable t)
            {
                // A throwing listener does not stop the loop: after Exceptions.throwIfFatal
                // returns, the failure is logged and the remaining listeners are still called.
                Exceptions.throwIfFatal(t);
                mLog.warn("onPlacementStatusChanged failed", t);
            }
        }
    }
}
