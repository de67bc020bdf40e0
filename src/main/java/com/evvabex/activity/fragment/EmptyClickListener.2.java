/*
 * Click listener that only reports the clicked view to Tracker and does nothing else.
 */
package com.evvabex.activity.fragment;

import android.view.View;

import com.bytedance.applog.tracker.Tracker;

public final class EmptyClickListener implements View.OnClickListener {

    EmptyClickListener() {
    }

    @Override
    public void onClick(View button) {
        Tracker.onClick(button);
    }
}
