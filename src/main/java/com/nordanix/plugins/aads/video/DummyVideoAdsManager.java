package com.nordanix.plugins.aads.video;

import java.util.Collection;
import java.util.HashSet;

public class DummyVideoAdsManager extends VideoAdsManager {
    
    /**
     * A HashSet, so adding the same callbacks twice still gets one notification per event.
     */
    private final Collection<Callbacks> mCallbacks = new HashSet<Callbacks>();

    @Override
    public void addCallbacks(final Callbacks pCallbacks) {
        if (pCallbacks != null) {
            this.mCallbacks.add(pCallbacks);
        }
    }

    @Override
    public void destroy() {
        this.mCallbacks.clear();
    }

    @Override
    public boolean isLoaded(final String pZone) {
        return false;
    }

    @Override
    public void load(final String pZone) {
        for (final Callbacks callbacks : this.mCallbacks) {
            // Failure is delivered synchronously, before load returns.
            callbacks.onVideoLoadFinished("dummy", pZone, new IllegalStateException("Dummy."));
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void removeCallbacks(final Callbacks pCallbacks) {
        if (pCallbacks != null) {
            this.mCallbacks.remove(pCallbacks);
        }
    }

    @Override
    public void setUserIdentifier(final String pUserId) {
    }

    @Override
    public void show(final String pZone) {
        for (final Callbacks callbacks : this.mCallbacks) {
            callbacks.onVideoShowFinished("dummy", pZone, new IllegalStateException("Dummy."));
        }
    }

    @Override
    public void show(final String pZone, final String pReason) {
        // The reason is ignored, so this acts exactly like show(pZone).
        this.show(pZone);
    }

}
