/*
 * Copies the app's private data folder (the parent of getFilesDir) to a folder named "internal"
 * beside the given external files folder and back again, and logs the signature hash codes of
 * installed packages. pullInternalData and pushInternalData use the same two folders in opposite
 * directions, and both hand off to the recursive copyFolder. That method recreates each directory
 * and streams each file into place. Push does nothing until that external folder exists, so a pull
 * normally comes first. Any IOException is rethrown through Common.propagate, which stops the copy
 * at the first failing file and leaves earlier copies in place.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.nordanix.plugins.acustomersupport.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods intended only for debugging.
 */
class AJTDebugUtil implements IDebugUtil {
  private final Logger mLog = LoggerFactory.getLogger(AJTDebugUtil.class.getName());

  private final Context mContext;
  private final File mExternalDstFilesDir;

  /**
   * Constructs a new instance for the specified Context.
   */
  public AJTDebugUtil(Context context, File externalFilesDir) {
    Common.require(context != null, "context == null");
    Common.require(externalFilesDir != null, "externalFilesDir == null");
    mContext = context.getApplicationContext();

    // Folder "internal" next to the given external files folder.
    mExternalDstFilesDir = new File(externalFilesDir, "../internal");
  }

  @Override
  public void listAllSignatures() {
    mLog.trace("listAllSignatures()");
    final PackageManager pm = mContext.getPackageManager();
    // The installed list is used only for package names; signatures come from a second lookup per
    // package, which throws NameNotFoundException if the package vanished in between.
    for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
      try {
        PackageInfo pinfo = pm.getPackageInfo(pi.packageName, PackageManager.GET_SIGNATURES);
        for (Signature signature : pinfo.signatures) {
          // Only the Signature's hashCode is logged, one line for each signature of each package.
          mLog.debug("Signature: {} -> {}", pi.packageName, signature.hashCode());
        }
      }
      catch (PackageManager.NameNotFoundException e) {
        // Skip packages that can no longer be found.
      }
    }
  }

  @Override
  public void pullInternalData() {
    mLog.trace("pullInternalData()");
    // The parent of getFilesDir is the app's data folder, so folders next to files are copied as
    // well.
    File srcFilesDir = new File(mContext.getFilesDir().getParent());
    File dstFilesDir = mExternalDstFilesDir;
    mLog.debug("Pulling: {} to {}", srcFilesDir, dstFilesDir);
    if (!srcFilesDir.exists()) {
      return;
    }
    if (!dstFilesDir.exists()) {
      // mkdirs also creates missing parent folders, whereas copyFolder's mkdir creates only one
      // level.
      dstFilesDir.mkdirs();
    }
    copyFolder(srcFilesDir, dstFilesDir);
  }

  @Override
  public void pushInternalData() {
    mLog.trace("pushInternalData()");
    File srcFilesDir = mExternalDstFilesDir;
    File dstFilesDir = new File(mContext.getFilesDir().getParent());
    mLog.debug("Pushing: {} to {}", srcFilesDir, dstFilesDir);
    // The destination is not cleared first, so same-named files are overwritten and files missing
    // from the copy are kept.
    if (!srcFilesDir.exists()) {
      return;
    }
    copyFolder(srcFilesDir, dstFilesDir);
  }

  private void copyFolder(File src, File dst) {
    try {
      // Anything that is not a directory is copied byte for byte as a regular file.
      if (src.isDirectory()) {
        if (!dst.exists()) {
          dst.mkdir();
        }
        for (String child : src.list()) {
          copyFolder(new File(src, child), new File(dst, child));
        }
        return;
      }
      // Both streams are closed whether the copy succeeds or throws.
      try (InputStream in = new FileInputStream(src);
           OutputStream out = new FileOutputStream(dst)) {
        int count;
        byte[] buffer = new byte[1024];
        // The loop ends at the first non-positive count, such as -1 at end of stream; a 2500-byte
        // file takes reads of 1024, 1024 and 452 bytes.
        while ((count = in.read(buffer)) > 0) {
          out.write(buffer, 0, count);
        }
      }
      // This is logged only after both streams have closed without error.
      mLog.debug("Copied: {} to {}", src, dst);
    }
    catch (IOException e) {
      // Do *not* ignore this exception silently.
      throw Common.propagate(e);
    }
  }
}
