package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives VIEW intents, stores the launch URI for later consumption and finishes immediately.
 */
public class DeepLinkLauncher extends Activity
{
    private final Logger mLog =
            LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.DeepLinkLauncher");
    /**
     * Holds the URI of the last VIEW intent until it is consumed. A later deep link overwrites it,
     * and consuming clears it, so each link is handed out once.
     */
    private static String sLaunchUriString;

    public static String consumeLaunchUriString()
    {
        String rv = sLaunchUriString;
        sLaunchUriString = null;
        return rv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // finish() only schedules the activity to close after onCreate returns, so the rest of
        // this method still runs.
        finish();
        Intent intent = getIntent();
        // Anything other than a VIEW intent is logged and ignored, leaving sLaunchUriString
        // unchanged.
        if ((intent == null)
                || !TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW))
        {
            if(intent == null){
                mLog.debug("Intent is null");
            }else
            {
                mLog.debug("Intent's action: '{}' doesn't match '{}'", 
                    intent.getAction(),
                        Intent.ACTION_VIEW);
            }
            return;
        }
        Uri data = intent.getData();
        // A VIEW intent without a URI has no link to hand on, and is ignored the same way.
        if (data == null)
        {
            mLog.debug("Intent has no data");
            return;
        }
        mLog.debug("Path: {}, PathSegments: {}, UriToString: {}",
                data.getPath(), data.getPathSegments(), data.toString());
        sLaunchUriString = data.toString();

        // If we are the task root then launch the app's main activity
        if (isTaskRoot())
        {
            // Delegate to app's main activity
            startActivity(getPackageManager().getLaunchIntentForPackage(
                    getPackageName()));
        }
    }
}
