package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;

/**
 * Abstract base; subclasses implement loading, showing and lifecycle handling per placement, and
 * report results through Callbacks.
 */
public abstract class VideoAdsManager {

  // Callbacks from the video ad manager
  public interface Callbacks {
    void onVideoLoadFinished(String network, String placement, Throwable t);

    void onVideoStarted(String network, String placement);

    void onVideoShowFinished(String network, String placement, Throwable t);

    void onVideoRewardReceived(Reward reward);
  }

  public abstract void addCallbacks(Callbacks callbacks);

  public abstract void removeCallbacks(Callbacks callbacks);

  public abstract void load(String placement);

  public abstract boolean isLoaded(String placement);

  public abstract void show(String placement);

  /**
   * Variant of show that also takes an extra string, whose meaning is left to each subclass.
   */
  public abstract void show(String placement, String extra);

  public abstract void onResume();

  public abstract void onPause();

  public abstract void destroy();

  public abstract void setUserIdentifier(String userIdentifier);

}
