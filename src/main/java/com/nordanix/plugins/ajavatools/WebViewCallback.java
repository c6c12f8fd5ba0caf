package com.nordanix.plugins.ajavatools;

/**
 * Handed to {@link AJTInternet#loadWebView}; kept by {@link WebActivity} while the page is shown.
 */
public interface WebViewCallback
{
}
