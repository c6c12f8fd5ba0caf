/*
 * Declares an abstract video ad manager that loads, checks and shows ads per placement, with a
 * callback interface whose default methods turn combined load and show results into separate
 * success and failure notifications.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;

public abstract class VideoAdsManager {

  // Callbacks from the video ad manager
  public interface Callbacks {
    // The newer callbacks, which the managers call, are told to the older ones, which the
    // callbacks implement.
    default void onVideoLoadFinished(String network, String placement, Throwable t) {
      // A null throwable means the load succeeded; any non-null one is reported as a failure
      // instead.
      if (t == null) onVideoPreloaded(network, placement); else onVideoFailed(network, placement, t);
    }

    void onVideoStarted(String network, String placement);

    default void onVideoShowFinished(String network, String placement, Throwable t) {
      // A show without error is always reported as completed, so it is never passed as false here.
      if (t == null) onVideoFinished(network, placement, true); else onVideoFailed(network, placement, t);
    }

    default void onVideoRewardReceived(Reward reward) {
      // The reward is forwarded with null source and placement.
      onVideoRewardReceived(null, null, reward);
    }

    void onVideoPreloaded(String source, String placement);

    void onVideoFailed(String source, String placement, Throwable failure);

    void onVideoFinished(String source, String placement, boolean completed);

    void onVideoRewardReceived(String source, String placement, Reward reward);
  }

  // The older calls, on the newer ones.
  public void preload(String placement) { load(placement); }

  /**
   * The resume and pause calls only delegate to the abstract hooks.
   */
  public void resume() { onResume(); }

  public void pause() { onPause(); }

  public abstract void addCallbacks(Callbacks callbacks);

  public abstract void removeCallbacks(Callbacks callbacks);

  public abstract void load(String placement);

  public abstract boolean isLoaded(String placement);

  public abstract void show(String placement);

  public abstract void show(String placement, String extra);

  public abstract void onResume();

  public abstract void onPause();

  public abstract void destroy();

  public abstract void setUserIdentifier(String userIdentifier);

}
