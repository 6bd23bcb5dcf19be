/*
 * Hands each URL the WebView tries to load to the system as an ACTION_VIEW intent, started from
 * the held activity.
 */
package com.jalnorel.struiknature.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens a tapped link outside the app, through the given activity.
 */
public class CustomWebViewClient extends WebViewClient {

    private final Activity activity;

    public CustomWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // Returning true tells the WebView the load was handled, so it never navigates itself.
        return true;
    }
}
