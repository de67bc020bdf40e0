/*
 * Shows the deactivation information page in a WebView, and for signed-in users a button that
 * opens UnsubscribeActivity. onCreate sets the layout, wires the back button, loads the page URL
 * and configures the WebView settings. The unsubscribe button is wired only when a user id is
 * present.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.common.SafeWebViewClient;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.UserManager;

import app.network.ApiUrls;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class UserInforActivity extends BaseActivity {
    public static final int $stable = 8;
    /**
     * Each view is looked up on first access and cached, so these getters only work after
     * setContentView.
     */
    private final Lazy backButton$delegate;
    private final Lazy unsubscribeButton$delegate;
    private final Lazy webView$delegate;
    private final Lazy webViewOverlay$delegate;

    public UserInforActivity() {
        UserInforActivity userInforActivity = this;

        this.backButton$delegate = LazyKt.lazy(() -> findBackButton(userInforActivity));
        this.unsubscribeButton$delegate = LazyKt.lazy(() -> findUnsubscribeButton(userInforActivity));
        this.webView$delegate = LazyKt.lazy(() -> findWebView(userInforActivity));
        this.webViewOverlay$delegate = LazyKt.lazy(() -> findWebViewOverlay(userInforActivity));
    }

    private static final ImageButton findBackButton(UserInforActivity activity) {
        return (ImageButton) activity.findViewById(R.id.back_bt);
    }

    private final ImageButton getBackButton() {
        return (ImageButton) this.backButton$delegate.getValue();
    }

    private final TextView getUnsubscribeButton() {
        return (TextView) this.unsubscribeButton$delegate.getValue();
    }

    private final WebView getWebView() {
        return (WebView) this.webView$delegate.getValue();
    }

    private static final void onBackClick(UserInforActivity activity, View view) {
        Tracker.onClick(view);
        activity.finish();
    }

    private static final void onUnsubscribeClick(UserInforActivity activity, View view) {
        Tracker.onClick(view);
        activity.startActivity(new Intent(activity, UnsubscribeActivity.class));
    }

    private static final TextView findUnsubscribeButton(UserInforActivity activity) {
        return (TextView) activity.findViewById(R.id.unsubscribe_bt);
    }

    private static final WebView findWebView(UserInforActivity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    private static final View findWebViewOverlay(UserInforActivity activity) {
        return activity.findViewById(R.id.webview_overlay);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        StatusBarUtil.setDefaultNavigationBar(this);
        this.setContentView(R.layout.activity_user_infor);
        this.getBackButton().setOnClickListener((v) -> {
            onBackClick(this, v);
        });
        String baseUrl = ApiUrls.deactivateAccountUrl;
        // The page theme follows the dark_mode_judge string resource: when it equals "1" the URL
        // becomes baseUrl + "?theme=dark", and otherwise the plain URL is used.
        String url = TextUtils.equals(this.getString(R.string.dark_mode_judge), "1") ? baseUrl + "?theme=dark" : baseUrl;
        Tracker.loadUrl(this.getWebView(), url);
        this.getWebView().setWebViewClient(new SafeWebViewClient());
        WebSettings settings = this.getWebView().getSettings();
        // JavaScript and DOM storage are enabled for the page, and mixed content is blocked, so
        // http subresources on an https page are not loaded.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // With an empty user id the button keeps its layout default visibility and gets no click
        // listener.
        if (!TextUtils.isEmpty(UserManager.getInstance().getUserId())) {
            this.getUnsubscribeButton().setVisibility(View.VISIBLE);
            this.getUnsubscribeButton().setOnClickListener((v) -> {
                onUnsubscribeClick(this, v);
            });
        }

    }
}
