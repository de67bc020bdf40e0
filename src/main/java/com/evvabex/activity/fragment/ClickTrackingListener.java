/*
 * Click listener whose only action is reporting the clicked view to Tracker's click hook.
 */
package com.evvabex.activity.fragment;

import android.view.View;

import com.bytedance.applog.tracker.Tracker;

public final class ClickTrackingListener implements View.OnClickListener {
    ClickTrackingListener() {
    }

    @Override
    public void onClick(View view) {
        Tracker.onClick(view);
    }
}
