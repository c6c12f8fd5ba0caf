/*
 * Keeps the video ads screen's collaborators in static fields that init sets, so they live for the
 * process and each init replaces all three. The screen reads the manager and the callbacks through
 * the getters and opens offer walls by button index. Before init the wall list is empty and the
 * callbacks do nothing, so launchOfferWall only logs.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.OfferWall;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * What the video ads screen works with: the video ads manager (null when there is no video ad
 * provider), the offer walls in the order of the screen's buttons, and the callbacks told when the
 * screen closes.
 */
public class VideoAds {

    public interface Callbacks {
        void onCloseVideoAds();
    }

    private static final XLogger log = XLoggerFactory.getXLogger(VideoAds.class);

    /**
     * Used when no callbacks are given, so getCallbacks never returns null.
     */
    private static final Callbacks NO_CALLBACKS = new Callbacks() {
        @Override
        public void onCloseVideoAds() {
        }
    };

    private static VideoAdsManager sVideoAdsManager;
    private static List<OfferWall> sOfferWalls = new ArrayList<OfferWall>();
    private static Callbacks sCallbacks = NO_CALLBACKS;

    public static void init(VideoAdsManager videoAdsManager, List<OfferWall> offerWalls, Callbacks callbacks) {
        sVideoAdsManager = videoAdsManager;
        // Copying the list stops later changes to the caller's list from shifting the button
        // indices.
        sOfferWalls = offerWalls != null ? new ArrayList<OfferWall>(offerWalls) : new ArrayList<OfferWall>();
        sCallbacks = callbacks != null ? callbacks : NO_CALLBACKS;
    }

    public static VideoAdsManager getVideoAdsManager() {
        return sVideoAdsManager;
    }

    public static Callbacks getCallbacks() {
        return sCallbacks;
    }

    public static void launchOfferWall(int index) {
        // An index outside the list, which is any index when no walls were given, only logs a
        // warning.
        if (index >= 0 && index < sOfferWalls.size()) {
            sOfferWalls.get(index).launchOfferWall();
        } else {
            log.warn("No offer wall at index {}", index);
        }
    }
}
