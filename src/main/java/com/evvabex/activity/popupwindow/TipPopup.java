/*
 * Builds and shows a centered tip popup directly from its constructor, dimming the activity window
 * to half alpha while it is open and restoring full alpha on dismiss. A feedback link opens a
 * FeedbackDialog. Its confirm action closes the dialog, opens customer service through AppUtils
 * and resets the session; its cancel action only closes the dialog.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.CacheCleaner;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.view.DrawableTextView;

public class TipPopup {
    private PopupWindow popupWindow;
    private View contentView;
    private Activity activity;
    /**
     * Holds the feedback dialog so its own button callbacks can close it. It is replaced on each
     * tap of the feedback link.
     */
    private AlertDialog dialog;

    public TipPopup(Context context, CharSequence text, String txcFeedbackMsg) {
        // The context must be an Activity; any other type makes this cast throw
        // ClassCastException.
        activity = (Activity)context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        contentView = layoutInflater.inflate(R.layout.universal_tips_window,null);
        TextView contentTextView = contentView.findViewById(R.id.content);
        contentTextView.setText(text);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                popupWindow.dismiss();
            }
        });

        DrawableTextView txcTextView = contentView.findViewById(R.id.txc_feedback);
        txcTextView.setText(R.string.txc_feedback);
        txcTextView.setLeftDrawable(R.drawable.custom_service_headphone);
        txcTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Tracker.onClick(clickedView);
                dialog = FeedbackDialog.showFeedbackDialog(activity, txcFeedbackMsg, null, new FeedbackDialog.DialogActionListener() {
                    @Override
                    public void onNegativeClick() {
                        // The callbacks read the field assigned from showFeedbackDialog's return
                        // value, hence the null check.
                        if(dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onPositiveClick() {
                        if(dialog != null) {
                            dialog.dismiss();
                            // Customer service is opened, and the session reset, only when the
                            // dialog reference exists.
                            AppUtils.openWechatCustomerService(activity);
                            CacheCleaner.SessionResetter.reset();
                        }
                    }
                });
                // The dialog window's default background is replaced with a transparent color
                // before the dialog is shown.
                if(dialog.getWindow()!=null) {
                    dialog.getWindow().setBackgroundDrawableResource(R.color.transparant);
                }
                dialog.show();
            }
        });

        // Full width, wrapping its content height, and focusable (last argument true).
        popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setContentView(contentView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim_long);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dimming happens before the finishing check. The dismiss listener registered below is
        // what brings alpha back to 1.
        KeyboardUtils2.setWindowAlpha(activity,0.5f);
        // Nothing is shown on a finishing activity. Otherwise the popup is attached to the decor
        // view, centered with no offset.
        if(activity!=null && !activity.isFinishing()) {
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                KeyboardUtils2.setWindowAlpha(activity,1.0f);
            }
        });
    }
}
