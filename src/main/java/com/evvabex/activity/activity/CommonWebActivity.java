/*
 * Hosts a web page named by intent extras and gives it a JavaScript bridge named "js". Through the
 * bridge the page can read user and device data, open native screens, start login, share or save
 * images and call a remote endpoint. onCreate copies the extras into fields, then initView adds a
 * theme query parameter, loads the URL, and installs CommonWebViewClient and JsBridge. Bridge
 * methods can store funcName, which onResume later calls in the page. Login results return through
 * onActivityResult, which reloads url so the page sees the refreshed userId.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.ImageUtils;
import com.evvabex.activity.utils.ShareUtils;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient;
import app.network.JsonUtils;

import popup.LoginPromptPopup;

public class CommonWebActivity extends BaseActivity {
    private WebView webView;
    private CommonToolbar titleBar;
    private ProgressBar progressBar;

    /**
     * Starts as the webview_url extra; initView appends the theme parameter, and reloads, view
     * recreation and host checks all use that suffixed value.
     */
    private String title;
    private String url;
    private String shareContent;
    private String userId;
    /**
     * Taken from the invite_uid extra and sent only by inviteReceive.
     */
    private String inviteUid;

    private boolean hideTitle = false;
    private boolean canShare;
    private String group;
    /**
     * Page function stored by toPage or loginCallback; while it is empty, onResume calls nothing.
     * It is written from the bridge thread and read on the UI thread.
     */
    private String funcName = "";

    /**
     * Used only when hideTitle is set; it lets content draw beneath a clear status bar, and
     * initView pairs it by turning off fitsSystemWindows on the root.
     */
    private void setTransparentStatusBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * True only when the extras hold "from" equal to "notify", ignoring case; the back paths use
     * it to start the main screen before finishing.
     */
    private boolean isFromNotify() {
        return (getIntent() != null && getIntent().getExtras() != null)
                && getIntent().getExtras()
                .containsKey("from")
                && getIntent().getStringExtra("from")
                .equalsIgnoreCase("notify");
    }

    /**
     * Called after the render process dies. It puts a new WebView into the same parent slot, with
     * the same layout params, and reloads url; without a ViewGroup parent it only logs.
     */
    private void recreateWebView(final WebView brokenWebView) {
        if (brokenWebView == null || brokenWebView.getParent() == null || !(brokenWebView.getParent() instanceof ViewGroup)) {
            Logger.i("应用需要重启");
            return;
        }
        final ViewGroup viewGroup = (ViewGroup) brokenWebView.getParent();
        // Index and params are read before removal so the new view takes exactly the old position
        // and size.
        final int webViewIndex = viewGroup.indexOfChild(brokenWebView);
        final ViewGroup.LayoutParams layoutParams = brokenWebView.getLayoutParams();
        viewGroup.removeView(brokenWebView);
        brokenWebView.destroy();
        final WebView newWebView = new WebView(viewGroup.getContext());
        newWebView.setLayoutParams(layoutParams);
        viewGroup.addView(newWebView, webViewIndex);
        Tracker.loadUrl(newWebView, url);
        // The field is reassigned so back navigation, onResume and later bridge callbacks address
        // the new view.
        webView = newWebView;
        webView.setWebViewClient(new CommonWebViewClient());
    }

    /**
     * Needs title, url, hideTitle and canShare already set by onCreate; a null url throws at
     * contains, which onCreate catches.
     */
    private void initView() {
        progressBar = (ProgressBar) findViewById(R.id.c_webview_progressbar);
        progressBar.setMax(100);
        titleBar = (CommonToolbar) findViewById(R.id.title_bar);
        titleBar.setTitle(title);
        titleBar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                // Same notify rule as the back key, but the main screen is started through
                // KeyboardUtils2.
                if (isFromNotify()) {
                   KeyboardUtils2.startMainActivity(CommonWebActivity.this);
                }
                finish();
            }

            @Override
            public void onRightClick(View view) {
                //由js执行分享
                Tracker.loadUrl(webView, "javascript:appShareMethod()");
            }
        });
        // With the title hidden, the root stops fitting system windows, so the page fills the
        // transparent status bar area; the progress bar is hidden as well.
        if (hideTitle) {
            findViewById(R.id.root_layout).setFitsSystemWindows(false);
            progressBar.setVisibility(View.GONE);
            titleBar.setVisibility(View.GONE);
        }else {
            titleBar.setVisibility(View.VISIBLE);
        }

        if (!canShare) {
            titleBar.getRightView().setVisibility(View.GONE);//右侧分享
        }
        //通知h5当前模式
        if (TextUtils.equals(getString(R.string.dark_mode_judge), "1")){
            if (url.contains("?")) {
                url += "&theme=dark";
            }else {
                url += "?theme=dark";
            }
        }else {
            if (url.contains("?")) {
                url += "&theme=light";
            }else {
                url += "?theme=light";
            }
        }
        webView = findViewById(R.id.c_webview);
        Tracker.loadUrl(webView, url);
        webView.setWebViewClient(new CommonWebViewClient());
        WebSettings mWebSettings = webView.getSettings();
        // The page and the bridge need JavaScript and DOM storage; mixed content is refused, so
        // HTTP resources do not load inside an HTTPS page.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Exposes JsBridge as window.js; the page can reach only the methods marked
        // @JavascriptInterface.
        webView.addJavascriptInterface(new JsBridge(), "js");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2110 is the code handed to the popup by showLoginDialog, and 2111 is used by toLogin and
        // loginDialog. Both branches reload url after a successful login, with the refreshed
        // userId that getUserId returns.
        if (requestCode == 2110) {
            if (resultCode == Activity.RESULT_OK) {
                userId = UserManager.getInstance().resolveUserId(this);
                //重新加载，用新的userid
                Tracker.loadUrl(webView, url);
                // Clearing is put off by 1000 ms, after the reload has begun, so the back key does
                // not return to pages from before login.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.clearHistory();
                    }
                },1000);
            }
        } else if (requestCode == 2111){
            if (resultCode == Activity.RESULT_OK) {
                userId = UserManager.getInstance().resolveUserId(this);
                //重新加载
                Tracker.loadUrl(webView, url);
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.clearHistory();
                    }
                },1000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setup step is wrapped, so a failure such as a missing URL is only printed and the
        // activity stays open.
        try {
            Intent intent = getIntent();
            title = intent.getStringExtra("webview_title");
            url = intent.getStringExtra("webview_url");
            hideTitle = intent.getBooleanExtra("hideTitle", false);
            canShare = intent.getBooleanExtra("canShare", false);
            shareContent = intent.getStringExtra("shareContent");
            userId = UserManager.getInstance().resolveUserId(this);
            inviteUid = intent.getStringExtra("invite_uid");
            group = intent.getStringExtra("group");
            if(hideTitle) {
                setTransparentStatusBar();
            }else {
                StatusBarUtil.setDefaultNavigationBar(this);
            }
            setContentView(R.layout.activity_webview);
            KeyboardUtils2.disableHiddenApiWarning();
            initView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through page history and leaves only when none remains. The back key is
        // always consumed; other keys return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    if (isFromNotify()) {
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //从其他页面返回时，通知js调用之前传入的函数
        if (!TextUtils.isEmpty(funcName)) {
            webView.evaluateJavascript("window." + funcName +"()", null);
        }
    }

    public class CommonWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.e("onReceivedError called! code=" + error.getErrorCode() + " ,desc=" + error.getDescription());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load; it never proceeds.
            handler.cancel();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Logger.e("onRenderProcessGone called!");
            recreateWebView(view);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            if (host != null && !TextUtils.equals(host, Uri.parse(CommonWebActivity.this.url).getHost())) {
                KeyboardUtils2.openUrl(url, CommonWebActivity.this);
                return true;
            }
            Tracker.loadUrl(webView, url);
            return true;
        }
    }

    /**
     * WebView calls these methods on a background bridge thread; that is why the methods that
     * touch views post to runOnUiThread.
     */
    class JsBridge {
        public JsBridge() {
        }

        /**
         * JavaScript直接调用getUserId()就可以获得Android得到的userId
         *
         * @return userId
         */
        @JavascriptInterface
        public String getUserId() {
            return userId;
        }

        /**
         * param is JSON with "view" and "funcName". Only three view names map to screens; any
         * other name starts nothing, but its funcName is still stored.
         */
        @JavascriptInterface
        public void toPage(String param) {
            String page = JsonUtils.parseString(param, "view");
            funcName = JsonUtils.parseString(param, "funcName");
            Class clazz = null;
            if (TextUtils.equals(page, "payVip")) {
                clazz = VIPCenterActivity.class;
            } else if (TextUtils.equals(page, "cloudsExplanation")) {
                clazz = CMoneyDetailsActivity.class;
            } else if (TextUtils.equals(page, "payPackage")) {
                clazz = DosageActivity.class;
            }
            if (clazz != null) {
                Intent intent = new Intent(CommonWebActivity.this, clazz);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public String getUserData() {
            String language = getResources().getConfiguration().locale.getLanguage();
            UserInfo userinfo = UserManager.getInstance().getUserInfo();
            String name = "";
            String avatar = "";
            String accesstoken = "";
            if (userinfo!=null){
                name = UserManager.getInstance().getUserInfo().getName();
                avatar = UserManager.getInstance().getUserInfo().getAvatar();
                if (UserManager.getInstance().getAccessToken()!= null && UserManager.getInstance().getAccessToken().getAccess_token()!= null){
                    accesstoken = "Bearer " + UserManager.getInstance().getAccessToken().getAccess_token();
                }
            }
            String json =  "{\"device_id\": " + "\"" + SdkUtil.getDeviceId(CommonWebActivity.this) + "\"," +
                    "\"lang\": " + "\"" + language + "\"," +
                    "\"user\": {\"username\":" + "\"" + name + "\""+ ", " +
                    "\"avatar_url\":" + "\"" + avatar +
                    "\"," + "\"_id\":" + "\"" + UserManager.getInstance().resolveUserId(CommonWebActivity.this) + "\"," +
                    "\"ostype\":\"android\"," +
                    "\"token\":" + "\"" + accesstoken + "\"}" +
                    "}";
            return json;
        }

        @JavascriptInterface
        public void toLogin() {
            Intent intent = new Intent(CommonWebActivity.this, LoginWindowActivity.class);
            startActivityForResult(intent, 2111);
        }

        @JavascriptInterface
        public void showLoginDialog(String content) {
            CommonWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new LoginPromptPopup(CommonWebActivity.this, findViewById(R.id.root_layout), content, 2110);
                }
            });
        }

        @JavascriptInterface
        public void toOfficeAccountPage(String param) {
        }

        @JavascriptInterface
        public void loginDialog(String content) {
            CommonWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new LoginPromptPopup(CommonWebActivity.this, findViewById(R.id.root_layout), content, 2111);
                }
            });
        }

        @JavascriptInterface
        public void loginCallback(String param) {
            String name = JsonUtils.parseString(param, "funcName");
            funcName = name;
            Intent intent = new Intent(CommonWebActivity.this, LoginWindowActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void inviteReceive() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("invite_uid", inviteUid);
                        params.put("invitee_uid", userId);
                        params.put("device_id", SdkUtil.getDeviceId(CommonWebActivity.this));
                        params.put("app_name", "xiaoyi");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String response = ApiClient.getInstance().postJsonSync(UrlManager.Companion.getInstance().getThirdBaseUrl() + "v1/invite/receive", params);
                    // The response goes to the page's appGetReceive as a single-quoted string
                    // argument, which must run on the UI thread; the broadcast is sent afterwards
                    // from the worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Tracker.loadUrl(webView, "javascript:appGetReceive(" + "\'" + response + "\'" + ")");
                        }
                    });
                    Intent intent = new Intent();
                    intent.setAction("com.evvabex.drawerExtend");
                    sendBroadcast(intent);
                }
            }).start();
        }

        @JavascriptInterface
        public void close() {
            finish();
        }

        @JavascriptInterface
        public void toBrowser(String url) {
            KeyboardUtils2.openUrl(url, CommonWebActivity.this);
        }

        @JavascriptInterface
        public String getUserAgent() {
            return "{\"ostype\":\"android\"}";
        }

        @JavascriptInterface
        public void shareImage(String url, String param) {
            CommonWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = ImageUtils.decodeBase64Bitmap(url);
                    File f = ImageUtils.saveBitmapToCache(bmp, System.currentTimeMillis() + "s.png");
                    if ("share".equals(param)) {
                        KeyboardUtils2.shareImage(CommonWebActivity.this, f);
                    } else {
                        MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "dalvodex", "caiyunshare");
                        Uri uri = Uri.fromFile(f);
                        ToastUtils.showToastWithDuration(CommonWebActivity.this, getString(R.string.pic_save_success), 1);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    }
                }
            });
        }

        @JavascriptInterface
        public void share(String title, String text, String target, String image) {
            CommonWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareUtils.shareCardWithIcon(CommonWebActivity.this, text, target, title, "", image);
                }
            });
        }

        @JavascriptInterface
        public int getVersionCode() {
            return KeyboardUtils2.getVersionCode(CommonWebActivity.this);
        }

        @JavascriptInterface
        public void jumpToWebTrans(String url) {
            Intent intent = new Intent(CommonWebActivity.this, WebContainerActivity.class);
            intent.putExtra("web_url", url);
            startActivity(intent);
        }
    }
}
