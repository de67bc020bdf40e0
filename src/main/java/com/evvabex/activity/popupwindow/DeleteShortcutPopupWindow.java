/*
 * Confirmation dialog for removing a portal shortcut, built on the two-button popup. Either
 * showNearAnchor or showConfirm stores the shortcut, restyles the buttons and puts its name in the
 * tips line. Confirm then removes the shortcut through the shared PortalShortcutManager, notifies
 * the OnShortcutDeleteListener and dismisses.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.PortalShortcut;
import com.evvabex.activity.utils.PortalShortcutManager;

/**
 * the half transparent popup window for deleting a shortcut
 */

public final class DeleteShortcutPopupWindow extends DoubleButtonPopupWindow {
    private final OnShortcutDeleteListener listener;
    private Activity activity;
    /**
     * Set by each show method and read when confirm is tapped; null until the first show.
     */
    private PortalShortcut shortcut;


    //构造方法
    public DeleteShortcutPopupWindow(@NonNull Activity mActivity, @NonNull OnShortcutDeleteListener onEventListener) {
        super(mActivity);
        this.activity = mActivity;
        this.listener = onEventListener;
    }

    @Override
    protected void onInit() {
        ((TextView) getContentView().findViewById(R.id.title_tv)).setText(R.string.confirm_deletion_shortcut);
        ((TextView) getContentView().findViewById(R.id.tips_tv1)).setVisibility(View.VISIBLE);

        TextView cancel = getContentView().findViewById(R.id.cancel);
        TextView confirm = getContentView().findViewById(R.id.confirm);

        cancel.setOnClickListener(v -> {
            Tracker.onClick(v);
            getPopupWindow().dismiss();
        });
        confirm.setOnClickListener(v -> {
            Tracker.onClick(v);
            // The listener is told of the deletion even when no shortcut was set and nothing was
            // removed.
            PortalShortcut current = shortcut;
            if (current != null) {
                PortalShortcutManager.Companion.getInstance().removeShortcut(current);
            }
            listener.onShortcutDelete();
            getPopupWindow().dismiss();
        });
    }

    // 在锚点所在窗口居中显示确认弹窗
    public final void showNearAnchor(@NonNull PortalShortcut shortcut, @NonNull View anchorView) {
        this.shortcut = shortcut;
        applyButtonStyle(true, activity);
        ((TextView) getContentView().findViewById(R.id.tips_tv1)).setText(shortcut.getName());
        // Shows centred in the anchor's window rather than beside the anchor. If the popup is
        // already showing, only the text and styling are refreshed, and a failed show is dropped
        // without any log.
        if (!getPopupWindow().isShowing()) {
            try {
                if (!activity.isFinishing() && !activity.isDestroyed())
                    getPopupWindow().showAtLocation(anchorView, Gravity.CENTER, 0, 0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same setup as showNearAnchor, but the superclass's show decides placement.
     */
    public final void showConfirm(@NonNull PortalShortcut shortcut) {
        this.shortcut = shortcut;
        applyButtonStyle(true, activity);
        ((TextView) getContentView().findViewById(R.id.tips_tv1)).setText(shortcut.getName());
        super.show();
    }

    //监听删除动作
    public interface OnShortcutDeleteListener {
        void onShortcutDelete();
    }
}
