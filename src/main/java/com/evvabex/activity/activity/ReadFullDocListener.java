/*
 * Handles the last-page full-document tip. A click switches the activity to view mode 4 and calls
 * showStatusTips with no text and style NONE. Closing sets fullDocTipDismissed, so ReaderCallback
 * stops offering the tip.
 */
package com.evvabex.activity.activity;

import android.view.View;

class ReadFullDocListener implements FileReadActivity.PopupListener {
    final ReaderCallback callback;

    ReadFullDocListener(ReaderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.runnable.task.activity.switchViewMode(4);
        callback.runnable.task.activity.showStatusTips(null, FileReadActivity.PopupStyle.NONE, false, null);
    }

    @Override
    public void onClose() {
        callback.runnable.task.activity.fullDocTipDismissed = true;
    }
}
