/*
 * Shows a feedback web page in a WebView, but only after a user is logged in. onCreate either
 * opens the login screen with request code 6001 or builds the page at once. onActivityResult
 * builds the page once login returns, and it also hands files picked under request code 10000 back
 * to the page. The fileCallback field links the chrome client's chooser handlers to
 * onActivityResult: each chooser call stores the page's callback, and the result handler answers
 * it once and clears it. initView loads the page with a POST of user and device details.
 */
package com.evvabex.activity.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.utils.FileUtils;
import com.evvabex.activity.view.CommonToolbar;

import java.io.File;

public class FeedbackActivity extends BaseActivity {
    /**
     * Pending callback of the page's current file request, or null when none is waiting. It is
     * declared raw so every chooser variant can store its callback, and onActivityResult answers
     * it with a Uri[] or null.
     */
    private ValueCallback fileCallback;
    /**
     * Stays null until initView runs, which is why onKeyDown checks it before use.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_txc);
        StatusBarUtil.setDefaultStatusBar(this);
        CommonToolbar toolbar = (CommonToolbar)findViewById(R.id.title_bar);
        toolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View v) {
                FeedbackActivity.this.finish();
            }
        });
        // An empty user id means no login. Building the page waits until onActivityResult sees
        // request code 6001 from the login screen, which gets an empty couponCode extra.
        if (TextUtils.isEmpty(UserManager.getInstance().getUserId())) {
            Intent intent = new Intent(getApplicationContext(), LoginWindowActivity.class);
            intent.putExtra("couponCode", "");
            startActivityForResult(intent, 6001);
        } else {
            initView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6001) {
            // initView runs whatever resultCode the login screen returned.
            initView();
        } else if (requestCode == 10000 && fileCallback != null) {
            // The 10000 result only acts while a callback is pending; a result that arrives after
            // the callback was cleared is ignored.
            Uri uri = null;
            // A cancelled or empty pick is treated as no file.
            if (data != null && resultCode == RESULT_OK) {
                uri = data.getData();
            }
            if (uri == null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
                return;
            }
            String filepath = FileUtils.getFilePath(this, uri);
            if (TextUtils.isEmpty(filepath)) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
                return;
            }
            Uri[] uris = new Uri[]{Uri.fromFile(new File(filepath))};
            fileCallback.onReceiveValue(uris);
            // Clearing the field stops the next chooser request from answering this callback a
            // second time with null.
            fileCallback = null;
        }
    }

    private void initView() {
        webView = findViewById(R.id.txc_webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are switched on for the feedback page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        WebChromeClient mWebChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress is reported to the applog Tracker before the default handling.
                Tracker.onProgressChanged(this, view, newProgress);
                super.onProgressChanged(view, newProgress);
            }

            // For Lollipop 5.0+ Devices
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
                // Any earlier pending request is answered with null before the new callback
                // replaces it, so that request is not left unanswered.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null &&
                        fileChooserParams.getAcceptTypes().length > 0 &&
                        !TextUtils.isEmpty(fileChooserParams.getAcceptTypes()[0])) {
                    intent.setType(fileChooserParams.getAcceptTypes()[0]);
                } else {
                    intent.setType("*/*");
                }
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10000);
                // Returning true tells WebView that the app shows the chooser and will answer
                // filePathCallback.
                return true;
            }

            public void openFileChooser(ValueCallback<Uri[]> filePathCallback) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10000);
            }

            public void openFileChooser(ValueCallback filePathCallback, String acceptType) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (TextUtils.isEmpty(acceptType)) {
                    intent.setType("*/*");
                } else {
                    intent.setType(acceptType);
                }
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10000);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Same type fallback as the two-argument variant; capture has no effect on the
                // intent.
                if (TextUtils.isEmpty(acceptType)) {
                    intent.setType("*/*");
                } else {
                    intent.setType(acceptType);
                }
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10000);
            }
        };
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(new WebViewClient(){


            // Returning true keeps the app alive when the renderer process is gone.
            @TargetApi(26)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL returns false, which leaves WebView to handle it.
                super.shouldOverrideUrlLoading(view, url);
                if (url == null) return false;
                try {
                    if(url.startsWith("weixin://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(getApplicationContext(),"未安装微信，无法开通提醒");
                    return true;
                }
                // Every other URL is passed to Tracker.loadUrl, and true is returned, so WebView's
                // own navigation never proceeds; loading depends on that call.
                Tracker.loadUrl(view, url);
                return true;
            }
        });
        UserInfo mUserInfo = UserManager.getInstance().getUserInfo();

        if (mUserInfo == null){
            finish();
        }
        // Each value falls back to a fixed guest value when mUserInfo is null.
        String openid = mUserInfo != null ? mUserInfo.getId() : "Tourists";//openid
        String nickname = mUserInfo != null ? mUserInfo.getName() : "游客";//app用户昵称
        String avatar = mUserInfo != null ? mUserInfo.getAvatar() : "https://translator.example/imgs/webtrs/default.png"; //头像

        // The POST body is key=value pairs joined with &, in this order: nickname, avatar, openid,
        // then client, version, os, network and device fields. Values are appended as they are,
        // e.g. nickname=Ann&avatar=...&openid=42&clientInfo=....
        String postData = "nickname=" + nickname + "&"+
                "avatar=" + avatar + "&"+
                "openid=" + openid; //客户信息，app用户
        postData += "&clientInfo=" + KeyboardUtils2.getClientInfo() + "&"+
                "clientVersion=" + KeyboardUtils2.getVersionName(getApplicationContext()) + "&"+
                "os=android&"+
                "osVersion=" + KeyboardUtils2.getOsVersion() + "&"+
                "netType=" + KeyboardUtils2.getNetworkType(getApplicationContext()) + "&"+
                "imei=" + SdkUtil.getDeviceId(getApplicationContext());
        // getBytes() encodes the body in the platform default charset.
        webView.postUrl("https://support.qq.com/embed/phone/YOUR_PRODUCT_ID",postData.getBytes());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history when possible and otherwise closes the screen; any
        // exception also closes it. The key is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (webView != null && webView.canGoBack()) {
                    // Setting LOAD_NO_CACHE makes the previous page reload instead of coming from
                    // cache; the mode stays set for later loads in this WebView.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webView.goBack();
                } else {
                    finish();
                }
            } catch (Exception e) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
