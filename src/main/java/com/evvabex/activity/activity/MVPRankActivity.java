package com.evvabex.activity.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseShareActivity;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.ShareUtils;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.umeng.analytics.MobclickAgent;

import app.network.ApiUrls;

/**
 * Shows a ranking web page in a WebView, with a toolbar share action. initView builds the page URL
 * from ApiUrls.mvpUrl, the user id and the locale, then loads it. The same URL, plus "&share=1",
 * becomes the shared link. The page supplies the share text through a JavaScript interface named
 * "js". The toolbar back button and the back key both step back through the WebView's history
 * first, and close the screen only when no history is left.
 */
public class MVPRankActivity extends BaseShareActivity {


    /**
     * Stays null until the page calls setShareText, so a share made before that passes null as the
     * text.
     */
    private String shareText;
    private String shareUrl;
    private String userId;
    private CommonToolbar titleBar; //标题栏
    private WebView webView;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.mvp_list);
        titleBar.setOnEventListener(new CommonToolbar.ToolbarListener() {

            @Override
            public void onLeftClick(View v) {
                // Steps back through the WebView's history first. When the screen was opened from
                // a notification, the main activity is started before finishing.
                if (webView.canGoBack()){
                    webView.goBack();
                }else {
                    if (KeyboardUtils2.isFromNotification(getIntent())){
                        KeyboardUtils2.startMainActivity(MVPRankActivity.this);
                    }
                    finish();
                }
            }

            @Override
            public void onRightClick(View v) {
                // "&share=1" is appended with an ampersand, which relies on shareUrl already
                // having a query string.
                ShareUtils.shareCard(MVPRankActivity.this, shareText, "", shareUrl +"&share=1", userId);
                MobclickAgent.onEvent(MVPRankActivity.this, "share_mvp_rank");
            }
        });

        webView = findViewById(R.id.c_webview);
        userId = getIntent().getStringExtra("user_id");
        // The user id falls back in this order: the intent extra, the logged-in user's id, then
        // the stored "uuid" preference, which defaults to "".
        if (userId == null || userId.trim().equalsIgnoreCase("")) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo == null) {
                userId = (String) PreferenceHelper.get(this, "uuid", "");
            } else {
                userId = userInfo.getId();
            }
        }
        shareUrl = "";
        // Only non-Chinese locales add lang=en, so a Chinese locale gets mvpUrl + "&u=" + id.
        if(KeyboardUtils2.isChineseLocale(this)){
            shareUrl = ApiUrls.mvpUrl + "&u=" + userId;
        }else{
            shareUrl = ApiUrls.mvpUrl + "&lang=en" + "&u=" + userId;
        }
        Tracker.loadUrl(webView, shareUrl);
                webView.setWebChromeClient(new ProgressChromeClient());

        WebSettings webSettings = webView.getSettings();
        // 支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 混合内容采用兼容模式（HTTPS页面中可加载图片等HTTP资源，不加载HTTP脚本）
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Methods marked @JavascriptInterface can be called from page script as
        // js.setShareText(...). WebView runs such calls on its own background thread, not the UI
        // thread.
        class ShareJsInterface {
            public ShareJsInterface() {
            }

            @JavascriptInterface
            public void setShareText(String text) {
                shareText = text;
            }

        }

        webView.addJavascriptInterface(new ShareJsInterface(), "js");

        progressBar = findViewById(R.id.c_webview_progressbar);
        progressBar.setMax(100);  //设置 进度条的最大值

        // Returning true cancels the WebView's own navigation and loads the URL through Tracker
        // instead, so links open in this same WebView.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Tracker.loadUrl(webView, url);
                return true;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

                // Returning true tells the system the app has handled the lost renderer, so the
                // app process is not killed. This WebView cannot be used after that, so it is
                // removed and destroyed and the screen is closed.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                view.destroy();
                finish();
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        StatusBarUtil.setDefaultStatusBar(this);
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here. Other keys return false without calling super,
        // leaving them unhandled by this method.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // When opened from a notification, the main activity is started first so that
                // finishing does not leave the user outside the app.
                if (KeyboardUtils2.isFromNotification(getIntent())){
                    KeyboardUtils2.startMainActivity(this);
                    finish();
                }else {
                    finish();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Mirrors load progress, which runs from 0 to 100 to match the bar's maximum, and hides the
     * bar once a load completes.
     */
    private class ProgressChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Tracker.onProgressChanged(this, view, newProgress);

            progressBar.setProgress(newProgress);
            if(newProgress == 100){
                progressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }


}
