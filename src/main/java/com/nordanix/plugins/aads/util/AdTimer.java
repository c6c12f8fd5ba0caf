/*
 * Keyed by a placement string: canShow asks, and onShown reports a display.
 */
package com.nordanix.plugins.aads.util;

/**
 * Decides when an ad may be shown for a placement.
 */
public interface AdTimer {

    boolean canShow(String placement);

    void onShown(String placement);
}
