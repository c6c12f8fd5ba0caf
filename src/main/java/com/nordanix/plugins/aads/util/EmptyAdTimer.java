package com.nordanix.plugins.aads.util;

/**
 * Dummy implementation of AdTimer which does nothing but allows to show ads for
 * any placement at any time.
 */
public class EmptyAdTimer implements AdTimer {

    @Override
    public boolean canShow(String placement) {
        // Every placement is always allowed, and no timing state is kept.
        return true;
    }

    @Override
    public void onShown(String placement) {
        // nothing to do
    }
}
