/*
 * Reacts to a URL added in the add window by putting the new entry at the top of the activity's
 * shared list, refreshing the empty state and adapter, and setting RESULT_OK.
 */
package com.evvabex.activity.activity;

import android.app.Activity;

import com.evvabex.activity.model.WebNoTrans;
import com.evvabex.activity.popupwindow.WebAddNoTransWindow;

public final class AddItemListener implements WebAddNoTransWindow.OnUrlAddedListener {
    final WebNoTransActivity activity;

    AddItemListener(WebNoTransActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUrlAdded(WebNoTrans webNoTrans) {
        activity.historyItems.add(0, webNoTrans);
        activity.updateEmptyState();
        activity.getAdapter().notifyItemInserted(0);
        activity.setResult(Activity.RESULT_OK);
    }
}
