/*
 * Reports facts about the running app: its package name, its version from PackageInfo (read once
 * in the constructor) and storage paths, which InternalUtil resolves again on each call. The
 * constructor also derives the main OBB file name from the config map, and getObbPath uses that
 * name. Path getters return null when InternalUtil returns no File.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nordanix.plugins.acustomersupport.util.Common;
import com.nordanix.plugins.ajavatools.util.InternalUtil;

import java.io.File;
import java.util.Map;

/**
 * Provides access to information about the game.
 */
public class AJTGameInfo {
  private final Context mContext;
  private final PackageInfo mPackageInfo;

  private final String mMainObbName;

  /**
   * Initializes a new instance for the specified Context.
   */
  public AJTGameInfo(Context context, final Map<String,Object> config) {
    mContext = context.getApplicationContext();

    // This is worked out once at construction, and the config map itself is not stored.
    mMainObbName = InternalUtil.mainObbFileName(config);

    try {
      // Flag 0 asks only for basic fields such as versionName and versionCode; a failed lookup of
      // the app's own package is rethrown, so construction fails.
      mPackageInfo = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
    }
    catch (PackageManager.NameNotFoundException e) {
      throw Common.propagate(e);
    }
  }

  public String getPackageName() {
    return mContext.getPackageName();
  }

  public String getVersionName() {
    return mPackageInfo.versionName;
  }

  public int getVersionCode() {
    return mPackageInfo.versionCode;
  }

  public String getFilesPath() {
    return InternalUtil.getFilesDir(mContext).getPath();
  }

  public String getExternalFilesPath() {
    File dir = InternalUtil.getExternalFilesDir(mContext);
    return dir != null ? dir.getPath() : null;
  }

  public String getApkPath() {
    File file = InternalUtil.getApkPath(mContext);
    return file != null ? file.getAbsolutePath() : null;
  }

  public String getObbPath(String obbId) {
    // The 'obbId' parameter is currently ignored.
    File path = InternalUtil.getObbPath(mContext, mMainObbName);
    return path != null ? path.getAbsolutePath() : null;
  }
}
