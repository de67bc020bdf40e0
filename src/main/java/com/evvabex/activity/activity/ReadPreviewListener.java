/*
 * Handles the last-page preview tip. Closing it sets previewTipDismissed so ReaderCallback won't
 * show it again; a click does nothing.
 */
package com.evvabex.activity.activity;

import android.view.View;

class ReadPreviewListener implements FileReadActivity.PopupListener {
    final ReaderCallback callback;

    ReadPreviewListener(ReaderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClose() {
        callback.runnable.task.activity.previewTipDismissed = true;
    }

    @Override
    public void onClick(View v) {
    }
}
