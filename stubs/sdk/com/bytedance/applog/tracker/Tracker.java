/*
 * Stand-in for the ByteDance AppLog auto-tracking hooks (com.bytedance.applog.tracker.Tracker; the
 * SDK is not on Maven Central). The app calls these static hooks from its listeners; with no
 * analytics backend the hooks record nothing. The WebView hooks wrap the real call: loadUrl and
 * loadDataWithBaseURL load into the given WebView.
 */
package com.bytedance.applog.tracker;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import java.util.Map;

public final class Tracker {
    private Tracker() {
    }

    public static void onClick(View view) {
    }

    public static void onClick(DialogInterface dialog, int which) {
    }

    public static void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public static void onFocusChange(View view, boolean hasFocus) {
    }

    public static void onCheckedChanged(CompoundButton button, boolean isChecked) {
    }

    public static void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    public static void onProgressChanged(WebChromeClient client, WebView view, int newProgress) {
    }

    public static void onStopTrackingTouch(SeekBar seekBar) {
    }

    public static void dispatchTouchEvent(MotionEvent event) {
    }

    public static void onResume(Fragment fragment) {
    }

    public static void onPause(Fragment fragment) {
    }

    public static void onHiddenChanged(Fragment fragment, boolean hidden) {
    }

    public static void setUserVisibleHint(Fragment fragment, boolean isVisibleToUser) {
    }

    public static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public static void loadUrl(WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        webView.loadUrl(url, additionalHttpHeaders);
    }

    public static void loadDataWithBaseURL(WebView webView, String baseUrl, String data, String mimeType,
                                           String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
