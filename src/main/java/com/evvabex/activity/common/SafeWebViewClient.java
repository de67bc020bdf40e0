/*
 * Tears down a WebView whose renderer process crashed or was killed, and reports the event as
 * handled so the app process keeps running.
 */
package com.evvabex.activity.common;

import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SafeWebViewClient extends WebViewClient {
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The teardown runs only on Android 8.0 and later with a non-null view, and any exception
        // it throws is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && view != null) {
            try {
                view.stopLoading();
                view.onPause();
                view.clearHistory();
                view.removeAllViews();
                view.destroy();
            } catch (Exception e) {
            }
        }
        return true;
    }
}
