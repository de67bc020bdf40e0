/*
 * Confirmation dialog for deleting one entry, built on the two-button popup. showForIndex records
 * which entry is meant, and the confirm button passes that index to the OnEntryDeleteListener
 * before dismissing.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

/**
 * the half transparent popup window for deleting entry
 */

public final class DeleteEntryPopupWindow extends DoubleButtonPopupWindow {
    private final OnEntryDeleteListener listener;
    /**
     * Holds the index from the latest showForIndex call and stays 0 if confirm fires before any
     * such call.
     */
    private int selectedIndex = 0;
    private Activity activity;


    public DeleteEntryPopupWindow(@NonNull Activity mActivity, @NonNull OnEntryDeleteListener onEventListener) {
        super(mActivity);
        this.activity = mActivity;
        this.listener = onEventListener;
    }

    @Override
    protected void onInit() {
        ((TextView) getContentView().findViewById(R.id.title_tv)).setText(R.string.sure_delete_entry);

        TextView cancel = getContentView().findViewById(R.id.cancel);
        TextView confirm = getContentView().findViewById(R.id.confirm);

        cancel.setOnClickListener(v -> {
            Tracker.onClick(v);
            getPopupWindow().dismiss();
        });
        confirm.setOnClickListener(v -> {
            Tracker.onClick(v);
            // The listener runs before the dismiss, while cancel dismisses without calling it.
            listener.onEntryDelete(selectedIndex);
            getPopupWindow().dismiss();
        });
    }

    public final void showForIndex(int index) {
        this.selectedIndex = index;
        // Restyles the buttons on each show with the web theme, giving confirm a translucent
        // background and the title colour.
        applyButtonStyle(true, activity);
        super.show();
    }

    //监听删除动作
    public interface OnEntryDeleteListener {
        void onEntryDelete(int index);
    }
}
