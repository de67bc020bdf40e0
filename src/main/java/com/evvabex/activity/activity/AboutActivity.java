/*
 * Shows the about page in a WebView and passes page actions back into the app. initView builds the
 * page URL from the locale check, the app version and a theme string resource, then loads it. The
 * installed client keeps about-page links inside the WebView and sends every other link to an
 * external viewer. ProgressChromeClient drives the progress bar, which the link handler shows
 * again for each in-page load. The back key steps through WebView history before closing the
 * screen. Page script reaches JsInterface under the name "js" to open a store listing, show the
 * feedback dialog or change the toolbar title.
 */
package com.evvabex.activity.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.popupwindow.FeedbackDialog;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.CacheCleaner;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.PermissionChecker;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.view.CommonToolbar;

import java.util.HashMap;

import app.network.ApiUrls;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity{
    private CommonToolbar toolbar;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Holds the dialog created in feedback() so that dialog's own button listeners can dismiss it;
     * it stays null until the page first calls feedback.
     */
    AlertDialog dialog = null;

    private void initView() {
        toolbar = (CommonToolbar) findViewById(R.id.title_bar);
        toolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.c_webview);
        String url;
        // Example: with isChineseLocale false and version string V, the URL becomes
        // aboutUsUrl?ostype=android&lang=en&version=V; otherwise the lang parameter is left out. A
        // theme parameter is appended next in both cases.
        if (!KeyboardUtils2.isChineseLocale(this)) {
            url = ApiUrls.aboutUsUrl + "?ostype=android&lang=en&version=" + PermissionChecker.getAppVersion(this);
        } else {
            url = ApiUrls.aboutUsUrl + "?ostype=android&version=" + PermissionChecker.getAppVersion(this);
        }
        // Only the exact resource value "1" selects the dark theme; any other value, including an
        // empty one, yields theme=light.
        String themeMode = getString(R.string.dark_mode_judge);
        if (TextUtils.equals(themeMode, "1")) {
            url += "&theme=dark";
        } else {
            url += "&theme=light";
        }
        Tracker.loadUrl(webView, url);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script calls the JsInterface methods through the global object named js, which
        // needs JavaScript enabled to work.
        webView.addJavascriptInterface(new JsInterface(), "js");
        webView.setWebViewClient(new WebViewClient() {

            // Returning true tells WebView the app handled the renderer loss, so the app process
            // is not killed. This WebView must not be used again afterwards, so it is removed and
            // destroyed and the screen is closed.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                //当WebView处于不可用状态时系统会调用这个方法(WebView渲染进程死亡),在这里面我们可以做一些UI操作
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                view.destroy();
                finish();
                return true;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both branches return true, so the WebView never navigates on its own. URLs
                // containing the about path are loaded here and the bar is shown again. All other
                // URLs go to the system as a VIEW intent.
                if(url.contains("app.example/about")){
                    try{
                        Tracker.loadUrl(view, url, new HashMap<>());
                        progressBar.setVisibility(View.VISIBLE);
                    }catch (Exception e){
                        Logger.d("shouldOverrideUrlLoading error = " + e);
                    }
                    return true;
                }else{
                    // When no installed app can handle the URL, startActivity throws
                    // ActivityNotFoundException and only a toast is shown.
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        ToastUtils.showLongToast(AboutActivity.this, "跳转失败");
                    }
                    return true;
                }
            }
        });
        // Client callbacks arrive on the main thread, which stays busy in initView until it
        // returns, so progressBar is set before any callback reads it.
        progressBar = (ProgressBar) findViewById(R.id.c_webview_progressbar);
        // Max 100 matches the 0 to 100 range of newProgress in ProgressChromeClient.
        progressBar.setMax(100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        KeyboardUtils2.disableHiddenApiWarning();
        StatusBarUtil.setDefaultNavigationBar(this);
        initView();
    }

    /**
     * Back steps through WebView history first and closes the screen only when there is nothing to
     * go back to; returning true consumes the key in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the bar once a load reaches 100; shouldOverrideUrlLoading makes it visible again for
     * the next in-page load.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Tracker.onProgressChanged(this, view, newProgress);
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * @ClassName: JsInterface
     * @Description: jsInterface类
     */
    class JsInterface {
        public JsInterface() {
        }

        /**
         * @return void
         * @Description: 点评
         */
        @JavascriptInterface
        public void praise() {
            // Tries the market: scheme first. If nothing resolves it, the same intent is pointed
            // at a web page for the package. If that also finds no handler, nothing happens.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + AboutActivity.this.getPackageName()));
            if (intent.resolveActivity(AboutActivity.this.getPackageManager()) != null) {//可以接收
                AboutActivity.this.startActivity(intent);
            } else {//没有应用市场，尝试豌豆荚页面
                intent.setData(Uri.parse("http://www.wandoujia.com/apps/" + AboutActivity.this.getPackageName()));
                if (intent.resolveActivity(AboutActivity.this.getPackageManager()) != null) {
                    //有豌豆荚应用商店
                    AboutActivity.this.startActivity(intent);
                }
            }
        }

        /**
         * @return void
         * @Description: 反馈
         */
        @JavascriptInterface
        public void feedback() {
            // The listeners read the dialog field at click time, after this assignment has
            // completed. The positive button dismisses the dialog, opens customer service and then
            // resets the session.
            dialog = FeedbackDialog.showFeedbackDialog(AboutActivity.this, null, null, new FeedbackDialog.DialogActionListener() {
                @Override
                public void onPositiveClick() {
                    if (dialog != null) dialog.dismiss();
                    AppUtils.openWechatCustomerService(AboutActivity.this);
                    CacheCleaner.SessionResetter.reset();
                }

                @Override
                public void onNegativeClick() {
                    if (dialog != null) dialog.dismiss();
                }
            });
            if(dialog.getWindow()!=null)
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparant);
            dialog.show();


        }

        /**
         * @return void
         * @Description: 设置标题
         */
        @JavascriptInterface
        public void setTitle(final String title) {
            // Bridge methods are invoked off the main thread, so the toolbar change is posted to
            // the UI thread.
            runOnUiThread(() -> toolbar.setTitle(title));
        }
    }
}
