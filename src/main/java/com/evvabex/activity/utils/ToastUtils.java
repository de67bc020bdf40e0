/*
 * Shows short messages in three ways. Plain system toasts do nothing for a null context. Toasts
 * built from inflated custom layouts include a top slip toast that renders HTML text and an
 * icon-and-text toast centred on an anchor view. Promotional banners are inflated into an
 * activity's decor view, faded in, and faded out after six seconds. The promotional paths format
 * string resources with a points value and a day count, open a web page activity on tap and send
 * tracking events, while many entry points are thin aliases that fix a duration and forward to the
 * shared helpers.
 */
package com.evvabex.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.CommonWebActivity;
import com.evvabex.activity.activity.LoginWindowActivity;

import app.core.AppInitializer;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Abstract and holding only static methods, so it is used through its class name and cannot be
 * instantiated directly.
 */
public abstract class ToastUtils {

    //系统toast
    public static void showToast(Context context, CharSequence text, int duration) {
        // A null context makes the call a no-op instead of throwing; each plain toast helper
        // repeats this guard.
        if (context != null) {
            Toast.makeText(context, text, duration).show();
        }
    }

    //系统toast 长
    public static void showLongToastRes(Context context, int text) {
        // The int overloads take a string resource id, which Toast.makeText resolves against the
        // context.
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }
    public static void showLongToast(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    //系统toast 短
    public static void showShortToastRes(Context context, int text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
    public static void showShortToast(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The context must be non-null here, since getString is called on it before showSlipToast's
     * own null check; the points are turned into text and formatted into share_add_cmoney.
     */
    public static void showSharePointsToast(Context context, int value) {
        String points = "" + value;
        showSlipToast(context, String.format(context.getString(R.string.share_add_cmoney), points));
    }

    public static void showShareAddCmoneyToast(Context context, int value) {
        showSharePointsToast(context, value);
    }

    public static void showNetError(Context context) {
        if (context != null) {
            Toast.makeText(context, context.getString(R.string.net_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Alias that keeps showNetError's null guard and short duration.
     */
    public static void showNetErrorToast(Context context) {
        showNetError(context);
    }

    /**
     * These convenience overloads all forward with LENGTH_SHORT, except showToastWithDuration,
     * which passes the caller's duration through unchanged.
     */
    public static void showToast(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int text) {
        showShortToastRes(context, text);
    }

    public static void showToastText(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(Context context, CharSequence text, int duration) {
        showToast(context, text, duration);
    }

    /**
     * Inflates common_slip without a parent, places it at the top with a 50 dp downward offset
     * converted by DensityUtils, and renders the message as HTML so markup in the formatted
     * resource strings shows as styled text.
     */
    private static void showSlipToast(Context context, String message) {
        if (context != null){
            View layout = LayoutInflater.from(context).inflate(R.layout.common_slip, null);
            Toast toast = new Toast(context);
            toast.setView(layout);
            toast.setGravity(Gravity.TOP, 0, DensityUtils.dpToPx(context, 50));
            ((TextView) layout.findViewById(R.id.toast_tv)).setText(Html.fromHtml(message));
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    //自定义Toast
    public static void showCustomToast(Context context, View anchor, int iconResId, CharSequence text, int type, int duration) {
        // A type of 1 selects the dark style and any other value the light one; an iconResId of 0
        // hides the icon; duration goes straight to Toast.setDuration. All work is inside
        // try/catch, so an inflation or layout failure is only logged and no toast appears.
        if (context == null) return;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.layout_custom_toast, null);

            ImageView iconView = layout.findViewById(R.id.custom_toast_icon);
            TextView textView = layout.findViewById(R.id.custom_toast_text);

            // 1. 设置背景样式 (适配暗黑模式)
            if (type == 1) {
                layout.setBackgroundResource(R.drawable.bg_custom_toast_dark);
                 if(textView != null) textView.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                layout.setBackgroundResource(R.drawable.bg_custom_toast_light);
                if(textView != null) textView.setTextColor(ContextCompat.getColor(context, R.color.web_toast_text));
            }

            // 2. 设置图标
            if (iconView != null) {
                if (iconResId != 0) {
                    iconView.setImageResource(iconResId);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }

            // 3. 设置文字
            if (textView != null) {
                textView.setText(text != null ? text : "");
                // With no icon, the text view's left margin is set to 0; the cast expects
                // MarginLayoutParams, and a ClassCastException would be caught below.
                if (iconResId == 0) {
                    ((android.view.ViewGroup.MarginLayoutParams) textView.getLayoutParams()).leftMargin = 0;
                }
            }

            Toast toast = new Toast(context);
            toast.setView(layout);
            toast.setDuration(duration);

            // 4. 计算位置
            if (anchor != null && anchor.getWidth() > 0 && anchor.getHeight() > 0) {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                
                int centerY = location[1] + anchor.getHeight() / 2;

                // 必须先测量才能拿到 measuredHeight, 否则是 0
                layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                               View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // 设置偏移量: y = 计算出的位置 - 自身高度的一半 => 让 Toast 居中
                toast.setGravity(Gravity.TOP, 0, Math.max(0, centerY - layout.getMeasuredHeight() / 2));
            } else {
                // 回退方案
                toast.setGravity(Gravity.BOTTOM, 0, DensityUtils.dpToPx(context, 75));
            }

            toast.show();

        } catch (Exception e) {
            // Only the message is logged; the exception is not rethrown.
            Logger.d("ToastUtil showCustomToast error: " + e.getMessage());
        }
    }

    /**618活动**/
    public static void show618NoLoginToast(final Context context) {
        // Nothing happens outside a fixed half-open window of epoch milliseconds checked against
        // the device clock, so the device time decides whether the banner appears.
        long now = System.currentTimeMillis();
        if (now < 1717603200000L || now >= 1718726400000L) {
            return;
        }
        // The context is cast to Activity just below, so callers must pass an activity; any other
        // Context type throws a ClassCastException that is not caught here.
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Passing false returns the inflated root, which is then attached to the decor view. The
        // banner is looked up by id inside that root, so this call always gets its own banner.
        ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        View banner = mInflater.inflate(R.layout.oppen_toast_nologin618, decor, false);
        // Attached to the window's decor view, the banner overlays the activity content; it is
        // later only hidden, never removed from the decor.
        decor.addView(banner);
        final View view = banner.findViewById(R.id.open_toast_nologin618_layout);
        // Tapping the banner layout opens CommonWebActivity with a page address and title as
        // extras, then sends a simple tracking event.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                Intent intent = new Intent(context, CommonWebActivity.class);
                intent.putExtra("webview_url", "https://translate.example/h5/clouds_explanation_plan");
                intent.putExtra("webview_title", "积分翻倍计划");
                context.startActivity(intent);
                DataTrackingUtil.trackSimpleEvent("click_point_open_app");
            }
        });
        // Fades in over 200 ms; the listener's callbacks do nothing.
        Animation animation = new AlphaAnimation(0,1);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread. After 6000 ms a 100 ms fade-out runs, and onAnimationEnd
        // clears the animation and sets the view GONE, because without that the view would return
        // to full opacity once the animation ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = new AlphaAnimation(1,0);
                animation.setDuration(100);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.clearAnimation();
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                view.startAnimation(animation);
            }
        },6*1000);
    }

    /**
     * eventName must not be null: a switch on a null String throws NullPointerException, which the
     * catch below swallows, so no toast appears.
     */
    public static void showOpenAppPointsToast(Context context, String eventName, int value) {
        try {
            String points = value + "";
            int days = 0;
            // The dated event names map to a streak of 2 to 7 days; POINT_OPEN_APP_7 shows its own
            // slip toast and returns; any other name leaves days at 0 and falls through to the
            // generic slip toast at the end.
            switch (eventName){
                case "POINT_OPEN_APP_EVENT_20240618_2":
                    days = 2;
                    break;
                case "POINT_OPEN_APP_EVENT_20240618_3":
                    days = 3;
                    break;
                case "POINT_OPEN_APP_EVENT_20240618_4":
                    days = 4;
                    break;
                case "POINT_OPEN_APP_EVENT_20240618_5":
                    days = 5;
                    break;
                case "POINT_OPEN_APP_EVENT_20240618_6":
                    days = 6;
                    break;
                case "POINT_OPEN_APP_EVENT_20240618_7":
                    days = 7;
                    break;
                case "POINT_OPEN_APP_7":
                    String tip = context.getString(R.string.open_app7_add_cmoney);
                    showSlipToast(context,String.format(tip, points));
                    return;
            }
            // Only a day count of 2 or more takes the banner path.
            if (days > 1) {
                Context activityContext = context;
                // When called from LoginWindowActivity, the banner goes onto
                // AppInitializer.currentActivity instead, provided it is set and not destroyed;
                // otherwise the given context is used, and targetContext captures the choice for
                // the click listener.
                if (context instanceof LoginWindowActivity) {
                    if (AppInitializer.currentActivity != null && !AppInitializer.currentActivity.isDestroyed()) {
                        activityContext = AppInitializer.currentActivity;
                    }
                }
                final Context targetContext = activityContext;

                LayoutInflater mInflater = LayoutInflater.from(activityContext);
                ViewGroup decor = (ViewGroup) ((Activity) activityContext).getWindow().getDecorView();
                View banner = mInflater.inflate(R.layout.oppen_toast618, decor, false);
                decor.addView(banner);
                final View view = banner.findViewById(R.id.open_toast_618_layout);
                // For 7 days, a fixed millisecond threshold decides the text: once reached it uses
                // open_app7_add_cmoney618 with (days, points), before that open_app_add_cmoney618
                // with (days, points, days). Below 7 the third argument is days + 1; e.g. days 3
                // and points 10 give "3", "10", "4".
                if (days >= 7) {
                    if (System.currentTimeMillis() >= 1718640000000L) {
                        ((TextView) view.findViewById(R.id.toast_tv)).setText(Html.fromHtml(String.format(activityContext.getString(R.string.open_app7_add_cmoney618), days + "", points)));
                    }else {
                        ((TextView) view.findViewById(R.id.toast_tv)).setText(Html.fromHtml(String.format(activityContext.getString(R.string.open_app_add_cmoney618), days + "", points, days + "")));
                    }
                } else {
                    ((TextView) view.findViewById(R.id.toast_tv)).setText(Html.fromHtml(String.format(activityContext.getString(R.string.open_app_add_cmoney618), days + "", points, (days + 1) + "")));
                }
                // Here only toast_iv inside the banner reacts to taps, not the whole layout, and
                // the activity starts from targetContext.
                view.findViewById(R.id.toast_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        Intent intent = new Intent(targetContext, CommonWebActivity.class);
                        intent.putExtra("webview_url", "https://translate.example/h5/clouds_explanation_plan");
                        intent.putExtra("webview_title", "积分翻倍计划");
                        targetContext.startActivity(intent);
                        DataTrackingUtil.trackSimpleEvent("click_point_open_app");
                    }
                });
                Animation animation = new AlphaAnimation(0, 1);
                animation.setDuration(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                view.startAnimation(animation);
                // Same timed exit as show618NoLoginToast: a 6000 ms wait, a 100 ms fade, then the
                // view is hidden and stays in the decor.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation animation = new AlphaAnimation(1, 0);
                        animation.setDuration(100);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                view.clearAnimation();
                                view.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        view.startAnimation(animation);
                    }
                }, 6 * 1000);
                // Sent only on the banner path; JSONObject.put declares JSONException, which the
                // outer catch absorbs after the banner is already on screen.
                JSONObject properties = new JSONObject();
                properties.put("point", value);
                properties.put("user_id", UserManager.getInstance().getUserId());
                DataTrackingUtil.trackEventObject("point_open_app", properties);
                return;
            }
            // Reached for unknown event names (days 0): the points are formatted into
            // open_app_add_cmoney and shown as a slip toast.
            showSlipToast(context, String.format(context.getString(R.string.open_app_add_cmoney), points));
        } catch (Exception e) {

        }
    }
}
