/*
 * Click listener whose only action is to report the clicked view to Tracker.
 */
package com.evvabex.activity.fragment;

import android.view.View;

import com.bytedance.applog.tracker.Tracker;

public final class EmptyClickListener implements View.OnClickListener {
    EmptyClickListener() {}

    @Override
    public void onClick(View v) {
        Tracker.onClick(v);
    }
}
