package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the network link and associated services.
 */
public class AJTInternet {
  private final Logger mLog = LoggerFactory.getLogger(AJTInternet.class.getName());

  /**
   * Indicates that the network is not currently reachable.
   */
  public static final int REACHABILITY_NOT_REACHABLE = 0;

  /**
   * Indicates that a cellular (mobile) connection is currently available.
   */
  public static final int REACHABILITY_MOBILE = 1;

  /**
   * Indicates that a WiFi (802.11) connection is currently available.
   */
  public static final int REACHABILITY_WIFI = 2;

  /**
   * Indicates that some connection other than WiFi and cellular (mobile) is currently available.
   * Examples include Bluetooth and Ethernet.
   */
  public static final int REACHABILITY_OTHER = 3;

  private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
  private final Context mContext;

  /**
   * Initializes a new instance.
   *
   * @param platformEnvironment The platform environment; must not be null.
   */
  public AJTInternet(final AJavaToolsPlatformEnvironment platformEnvironment) {
    mPlatformEnvironment = platformEnvironment;
    // The current activity must be non-null when this is constructed; only its application context
    // is kept.
    mContext = platformEnvironment.getCurrentActivity().getApplicationContext();
  }

  /**
   * Returns a value indicating the current reachability of the network (via any interface).
   * <p>
   * On Android this requires the permission {@code android.permission.ACCESS_NETWORK_STATE}.
   *
   * @return one of the {@code REACHABILITY_} constants.
   */
  public int getNetworkReachability() {
    int result = REACHABILITY_NOT_REACHABLE;
    try {
      ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo active = cm.getActiveNetworkInfo();
      if (active != null && active.isConnected()) {
        // The count depends on the constant values: WiFi falls through to two increments, giving
        // 2; mobile gets one, giving 1. Renumbering NOT_REACHABLE, MOBILE or WIFI breaks this.
        switch (active.getType()) {
        case ConnectivityManager.TYPE_WIFI:
          ++result;
          // fall through
        case ConnectivityManager.TYPE_MOBILE:
          ++result;
          break;
        default:
          result = REACHABILITY_OTHER;
          break;
        }
      }
    }
    catch (Exception e) {
      // Any failure, including a missing permission, is logged and reported as not reachable.
      mLog.warn("android.permission.ACCESS_NETWORK_STATE not available?", e);
    }
    return result;
  }

  /**
   * Loads a web page into a native Android WebView.
   *
   * @param url      The URL of the page to display.
   * @param callback An object to receive update notifications.
   *
   * @see WebViewCallback
   */
  public void loadWebView(final String url, final WebViewCallback callback) {
    mLog.trace("loadWebView({}, {})", url, callback);
    // Object.toString gives the class name plus the identity hash in hex. It serves as the key
    // tying the intent to its callback.
    String id = new Object().toString();
    Intent intent = new Intent(mContext, WebActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url))
                        .putExtra("id", id);
    // The callback is registered before the activity starts so that it can be found by "id". It is
    // removed again if the start throws, so no stale entry remains.
    WebActivity.sCallbacks.put(id, callback);
    try {
      mPlatformEnvironment.getCurrentActivity().startActivity(intent);
    }
    catch (RuntimeException e) {
      WebActivity.sCallbacks.remove(id);
      throw e;
    }
  }

}
