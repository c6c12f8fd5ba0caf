/*
 * Loads the intent's data URI into a WebView built in code. On destroy it removes the matching
 * entry from a static map that other code fills.
 */
package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the page of a VIEW intent from {@link AJTInternet#loadWebView} in a WebView. The callback
 * registered under the intent's "id" extra is dropped when the activity is destroyed.
 */
public class WebActivity extends Activity
{
    /**
     * Keyed by the intent's "id" extra; being static, entries outlive any one activity until
     * onDestroy removes them.
     */
    static final Map<String, WebViewCallback> sCallbacks = new ConcurrentHashMap<String, WebViewCallback>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getDataString());
    }

    @Override
    protected void onDestroy()
    {
        String id = getIntent().getStringExtra("id");
        if (id != null)
        {
            sCallbacks.remove(id);
        }
        super.onDestroy();
    }
}
