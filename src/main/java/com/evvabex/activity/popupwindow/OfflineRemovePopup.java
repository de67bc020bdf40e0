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

    /**
     * Called only after the popup is dismissed by the confirm button; cancel never calls it.
     */
    public interface ConfirmListener {
        void onConfirm();
    }

    private TextView confirmButton;
    private TextView cancelButton;
    private TextView titleView;
    private TextView tipsView;

    /**
     * Confirmation popup; views missing from the layout are tolerated by the null checks below.
     */
    public OfflineRemovePopup(Activity activity, ConfirmListener onEventListener) {
        super(activity, R.layout.offline_remove_work_window);
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onEventListener, "onEventListener");

        listener = onEventListener;
        this.confirmButton = (TextView) getContentView().findViewById(R.id.confirm);
        this.cancelButton = (TextView) getContentView().findViewById(R.id.cancel);
        this.titleView = (TextView) getContentView().findViewById(R.id.title_tv);
        this.tipsView = (TextView) getContentView().findViewById(R.id.tips_tv);
        TextView textView = this.cancelButton;
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Tracker.onClick(view);
                    dismissWindow();
                }
            });
        }
        TextView textView2 = this.confirmButton;
        if (textView2 != null) {
            textView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Tracker.onClick(view);
                    dismissWindow();
                    // Dismissed first, so the listener runs with the popup already closed.
                    listener.onConfirm();
                }
            });
        }
    }

    public final void dismissWindow() {
        getPopupWindow().dismiss();
    }

    /**
     * Sets the text and shows the popup; null tips hide the tips line, and any non-null value,
     * even empty, shows it.
     */
    public final void setContent(String title, String tips) {
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setText(title);
        }
        if (tips != null) {
            textView = this.tipsView;
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
            textView = this.tipsView;
            if (textView != null) {
                textView.setText(tips);
            }
        } else {
            textView = this.tipsView;
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        super.show();
    }
}
