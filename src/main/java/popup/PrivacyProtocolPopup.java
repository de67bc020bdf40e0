/*
 * Shows a full-screen privacy consent dialog, built in the constructor and displayed 1.5 seconds
 * later over the anchor view. The body text contains two tappable titles that open the privacy
 * policy and the service agreement in AgreementActivity. Declining finishes the activity.
 * Accepting stores the consent flag, increases the app launch count, calls the optional callback
 * and closes the window.
 */
package popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.AgreementActivity;
import com.evvabex.activity.utils.PermissionCollector;
import com.evvabex.activity.utils.PreferenceHelper;

import app.network.ApiUrls;

public class PrivacyProtocolPopup {

    private Activity activity;
    private PopupWindow popupWindow;
    private View contentView;
    private View anchorView;

    public PrivacyProtocolPopup(Activity activity, View anchorView, DismissCallback callback) {
        this.activity = activity;
        this.anchorView = anchorView;
        contentView = LayoutInflater.from(activity).inflate(R.layout.privacy_protocol_popwindow, null);

        contentView.findViewById(R.id.privacy_protocol_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Declining closes the host activity rather than just the window.
                activity.finish();
            }
        });

        contentView.findViewById(R.id.privacy_protocol_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // The value "1" under the "privacy_protocol" key records consent. The callback
                // runs before the window is dismissed.
                PreferenceHelper.put(activity, "privacy_protocol", "1");
                PermissionCollector.INSTANCE.incrementAppLaunchCount(activity);
                // The callback is optional, and a null one simply skips the notification.
                if (callback != null) {
                    callback.onDismiss();
                }
                popupWindow.dismiss();
            }
        });


        TextView contentTextView = contentView.findViewById(R.id.content_textview);
        String totalText = "欢迎使用晨光助手，我们非常重视您的个人信息和隐私保护。在您使用晨光助手服务之前，请您仔细阅读《隐私政策》《服务协议》，我们将严格按照经您同意的各项条款使用您的个人信息，以便为您提供更好的服务。";
        SpannableString stringSpan = new SpannableString(totalText);
        // Span ranges come from indexOf on totalText, so each bracketed title must appear there
        // exactly as written. A missing title gives -1, and setSpan rejects that range. Only the
        // first occurrence of each title is linked.
        stringSpan.setSpan(new ClickableSpan() {   //《隐私政策》
                               @Override
                               public void onClick(View widget) {
                                   Intent intent = new Intent(activity, AgreementActivity.class);
                                   intent.putExtra("webview_url", ApiUrls.userPrivacyUrl);
                                   intent.putExtra("webview_title", activity.getString(R.string.privacy_clause_title));
                                   activity.startActivity(intent);
                               }
                           }, totalText.indexOf("《隐私政策》")
                , totalText.indexOf("《隐私政策》") + "《隐私政策》".length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#00BD58"))
                , totalText.indexOf("《隐私政策》")
                , totalText.indexOf("《隐私政策》") + "《隐私政策》".length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringSpan.setSpan(new ClickableSpan() { //《服务协议》
                               @Override
                               public void onClick(View widget) {
                                   Intent intent = new Intent(activity, AgreementActivity.class);
                                   intent.putExtra("webview_url", ApiUrls.userUsageUrl);
                                   // This title is a fixed literal, unlike the privacy link, which
                                   // reads its title from a string resource.
                                   intent.putExtra("webview_title", "服务协议");
                                   activity.startActivity(intent);
                               }
                           }, totalText.indexOf("《服务协议》")
                , totalText.indexOf("《服务协议》") + "《服务协议》".length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#00BD58"))
                , totalText.indexOf("《服务协议》")
                , totalText.indexOf("《服务协议》") + "《服务协议》".length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentTextView.setText(stringSpan);
        // LinkMovementMethod routes taps on the text to the ClickableSpan handlers; without it,
        // the titles would not respond.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The final true makes the window focusable, so it receives key events while it is shown.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setContentView(contentView);
        // With outside touches disabled, taps around the content do not dismiss the window.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.popup_anim_long);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setClippingEnabled(false);// 忽略状态栏和导航栏
        // 使用 Handler 延迟显示
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    try {
                        if (anchorView != null && anchorView.getWindowToken() != null) {
                            popupWindow.showAtLocation(anchorView
                                    , Gravity.CENTER, 0, 0);
                        }

                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1500);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    public interface DismissCallback {
        void onDismiss();
    }

}
