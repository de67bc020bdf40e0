/*
 * Shows a confirmation popup with a title, an optional tip, and cancel and confirm buttons; both
 * buttons close the popup, and confirm then calls the listener. setContent fills the texts and
 * shows the popup, so it is the call that displays it.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * 离线删除确认弹窗
 */
public final class OfflineRemovePopup extends BasePopup {
    private final ConfirmListener listener;

    public interface ConfirmListener {
        void onConfirm();
    }

    private TextView confirmButton;
    private TextView cancelButton;
    private TextView titleView;
    private TextView tipsView;

    public OfflineRemovePopup(Activity activity, ConfirmListener onEventListener) {
        super(activity, R.layout.offline_remove_work_window);
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onEventListener, "onEventListener");

        listener = onEventListener;
        // Each view may be missing from the layout, so every use below is null-checked and a
        // missing button just gets no listener.
        this.confirmButton = getContentView().findViewById(R.id.confirm);
        this.cancelButton = getContentView().findViewById(R.id.cancel);
        this.titleView = getContentView().findViewById(R.id.title_tv);
        this.tipsView = getContentView().findViewById(R.id.tips_tv);
        if (this.cancelButton != null) {
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Tracker.onClick(view);
                    dismissWindow();
                }
            });
        }
        if (this.confirmButton != null) {
            this.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Tracker.onClick(view);
                    // The popup is closed before the listener runs, so the listener can open
                    // another window without this one on top.
                    dismissWindow();
                    listener.onConfirm();
                }
            });
        }
    }

    public final void dismissWindow() {
        getPopupWindow().dismiss();
    }

    public final void setContent(String title, String tips) {
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
        // A null tip hides the tip view entirely, while an empty string keeps it visible with no
        // text.
        if (tips != null) {
            if (this.tipsView != null) {
                this.tipsView.setVisibility(View.VISIBLE);
            }
            if (this.tipsView != null) {
                this.tipsView.setText(tips);
            }
        } else {
            if (this.tipsView != null) {
                this.tipsView.setVisibility(View.GONE);
            }
        }
        super.show();
    }
}
