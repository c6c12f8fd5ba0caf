/*
 * Tracks in a static volatile flag whether a permission request has completed: constructing a
 * callbacks object resets it, and any completion, allowed or denied, sets it for pollers on other
 * threads.
 */
package com.nordanix.blammo;

import com.nordanix.plugins.ajavatools.permissions.Permissions;

public class PermissionCallbacksBlammo implements Permissions.Callback {
	private static volatile boolean mPermissionRequested;
	/** A new request's callbacks: its completion is waited for afresh. */
	public PermissionCallbacksBlammo() {
		mPermissionRequested = false;
	}
	@Override
	public void onPermissionRequestCompleted(final String string, final boolean allowed) {
		// Set whether or not permission was granted; the string and allowed arguments are ignored.
		mPermissionRequested = true;
	}
	public static boolean hasPermissionRequestCompleted() {
		return mPermissionRequested;
	}
}
