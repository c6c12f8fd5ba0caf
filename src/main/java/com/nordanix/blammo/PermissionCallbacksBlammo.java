package com.nordanix.blammo;

import com.nordanix.plugins.ajavatools.permissions.Permissions;

public class PermissionCallbacksBlammo implements Permissions.Callback {
	private static boolean mPermissionRequested;
	@Override
	public void onPermissionRequestCompleted(final String string, final boolean allowed) {
		mPermissionRequested = true;
	}
	public static boolean hasPermissionRequestCompleted() {
		return mPermissionRequested;
	}
}
