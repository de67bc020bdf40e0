/*
 * Builds a full-screen popup that asks whether an auto-renewal payment went through, shows it
 * centred one second after construction, and reports the answer once the window closes. The
 * constructor does all the work: it inflates the layout, wires the two buttons, and registers a
 * dismiss listener that passes the paid flag to the caller's OnResultListener. Both buttons end by
 * dismissing, so the dismiss listener is the single place the result leaves.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.KeyboardUtils2;

/**
 * the half transparent popup window showing payment result for auto renewal detail
 */

public final class AutoRenewalResultPopupWindow {
    private Activity activity;
    private PopupWindow popupWindow;
    /**
     * Stays false unless the paid button is tapped, so an outside tap or the no-pay button both
     * report false.
     */
    private boolean paid;

    public AutoRenewalResultPopupWindow(Activity activity, View parentView, OnResultListener onEventListener) {
        super();
        this.activity = activity;
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            // When the activity is unavailable the constructor stops here, so the window is never
            // shown and the listener is never called.
            if(!KeyboardUtils2.isActivityAvailable(activity,false))return;
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.popup_anim);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setClippingEnabled(false);
            View view = LayoutInflater.from(this.activity).inflate(R.layout.auto_renewal_result_window, null);
            popupWindow.setContentView(view);

            TextView no_pay = popupWindow.getContentView().findViewById(R.id.no_pay);//未付款
            TextView paid = popupWindow.getContentView().findViewById(R.id.paid);//已付款
            no_pay.setOnClickListener(v -> {
                Tracker.onClick(v);
                popupWindow.dismiss();
            });
            paid.setOnClickListener(v -> {
                Tracker.onClick(v);
                // The this qualifier is needed because the local TextView named paid hides this
                // field.
                this.paid = true;
                popupWindow.dismiss();
            });

            popupWindow.setOnDismissListener(() -> {
                onEventListener.onResult(this.paid);
            });
            // 延迟1秒显示
            new Handler().postDelayed(() -> {
                if (!this.activity.isFinishing() && !this.activity.isDestroyed())
                    this.popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //弹窗结果监听
    public interface OnResultListener {
        void onResult(boolean paid);
    }
}
