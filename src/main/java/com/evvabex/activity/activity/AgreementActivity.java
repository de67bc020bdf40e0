/*
 * Full-screen page that shows a web page chosen by the caller. The "webview_title" extra becomes
 * the toolbar title, and the "webview_url" extra is loaded into a WebView with JavaScript and DOM
 * storage on. The WebViewClient keeps every navigation inside this WebView, cancels loads that
 * fail certificate checks and reports a lost render process as handled. Touch events are reported
 * to Tracker before normal dispatch.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;

public class AgreementActivity extends Activity {
    private String title;
    private String url;
    private CommonToolbar titleBar;
    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        StatusBarUtil.setDefaultStatusBar(this);
        KeyboardUtils2.disableHiddenApiWarning();
        setupWebView();
    }


    private void setupWebView(){
        Intent intent = getIntent();
        this.title = intent.getStringExtra("webview_title");
        this.url = intent.getStringExtra("webview_url");
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(this.title);
        titleBar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                AgreementActivity.this.finish();
            }
        });
        // The right toolbar view is hidden, leaving only the left action, which closes the page.
        titleBar.getRightView().setVisibility(View.GONE);

        webView = findViewById(R.id.c_webview);
        Tracker.loadUrl(this.webView, this.url);
        WebSettings webSettings = webView.getSettings();
        //让WebView能够执行javaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Mixed content is never allowed, so a secure page will not load plain-HTTP resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new WebViewClient(){
            //当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载，如果应用程序接管，
            //则返回true,不接管则返回false
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Tracker.loadUrl(webView, url);
                // Loading the URL here and returning true keeps each redirect or link in this
                // WebView rather than handing it to another app.
                return true;
            }

            //接收证书错误
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时中止加载
                handler.cancel();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the app has handled the render process loss, so the
                // app process is not ended with it.
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Tracker.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
