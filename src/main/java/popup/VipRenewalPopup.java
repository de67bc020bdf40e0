/*
 * Builds and immediately shows a full-screen subscription notice with two panels: a tips panel and
 * an agreement panel holding a WebView. The showTips flag decides which panel is made visible
 * first. From the tips panel, "know_continue" hides the tips and reveals the agreement. "agree_bt"
 * calls AgreeListener.onAgree and then dismisses, while the close and back buttons only dismiss.
 * There is no separate show method: constructing the object is what puts it on screen, unless the
 * activity is already finishing or destroyed.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.SafeWebViewClient;

/**
 * 展示vip用户订阅内容
 * 包含tip页以及协议页
 */
public final class VipRenewalPopup {

    private final Activity activity;
    private final boolean showTips;
    private final AgreeListener listener;
    private View contentView;
    private PopupWindow popupWindow;

    /**
     * onAgree has an empty default body, so a caller can pass an anonymous subclass and override
     * only what it needs.
     */
    public abstract static class AgreeListener {
        /**
         * 用户同意协议时调用此方法
         */
        public void onAgree() {
        }
    }

    public VipRenewalPopup(Activity activity, boolean showTips, AgreeListener listener) {
        this.activity = activity;
        this.showTips = showTips;
        this.listener = listener;
        contentView = LayoutInflater.from(activity).inflate(R.layout.vip_renewal_tips_popwindow, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim);
        // A background drawable is set so that outside touches and the back key can dismiss the
        // window on platform versions that need one.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);

        // Only one panel is switched to VISIBLE here; the other keeps the visibility given in the
        // layout.
        if (showTips) {
            (contentView.findViewById(R.id.tips_layout)).setVisibility(View.VISIBLE);
        } else {
            (contentView.findViewById(R.id.agreement_layout)).setVisibility(View.VISIBLE);
        }

        // The page theme follows the dark_mode_judge string resource: exactly "1" selects the dark
        // query, and any other value selects light.
        if (TextUtils.equals(activity.getString(R.string.dark_mode_judge), "1")) {
            Tracker.loadUrl(((WebView) contentView.findViewById(R.id.tips_webview)), "https://translator.example/auto_renewal_protocal.html?theme=dark");
        } else {
            Tracker.loadUrl(((WebView) contentView.findViewById(R.id.tips_webview)), "https://translator.example/auto_renewal_protocal.html?theme=light");
        }
        ((WebView) contentView.findViewById(R.id.tips_webview)).setWebViewClient(new SafeWebViewClient());
        WebSettings webSettings = ((WebView) contentView.findViewById(R.id.tips_webview)).getSettings();
        // JavaScript and DOM storage are enabled for the loaded protocol page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        (contentView.findViewById(R.id.close_bt)).setOnClickListener(v -> {
            Tracker.onClick(v);
            popupWindow.dismiss();
        });
        (contentView.findViewById(R.id.back_bt)).setOnClickListener(v -> {
            Tracker.onClick(v);
            popupWindow.dismiss();
        });
        (contentView.findViewById(R.id.know_continue)).setOnClickListener(v -> {
            Tracker.onClick(v);
            (contentView.findViewById(R.id.tips_layout)).setVisibility(View.GONE);
            (contentView.findViewById(R.id.agreement_layout)).setVisibility(View.VISIBLE);
        });
        (contentView.findViewById(R.id.agree_bt)).setOnClickListener(v -> {
            Tracker.onClick(v);
            // The listener runs before dismissal, so it sees the popup still showing.
            this.listener.onAgree();
            popupWindow.dismiss();
        });

        // When this check fails, the popup is built but never displayed, and the caller gets no
        // indication of that.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }
}
