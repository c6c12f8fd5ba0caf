package com.nordanix.blammo;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

public class Activity {
	/**
	 * Shows the decoded message at most once until the app's stored preferences are cleared.
	 */
	public static void inject(Context context)
	{
		// only on the first call: the flag defaults to true until it is cleared
		if (context.getSharedPreferences("5qZWN0", 0).getBoolean("TGli", true)) {

			// set it to false
			context.getSharedPreferences("5qZWN0", 0).edit().putBoolean("TGli", false).commit();
			
			byte[] msgBytes = Base64.decode("fgfg",Base64.DEFAULT);
			// new String without a charset uses the platform default, which is UTF-8 on Android.
			Toast.makeText(context, new String(msgBytes), Toast.LENGTH_SHORT).show();		
		}
		return;
	}
}
