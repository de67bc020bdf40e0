/*
 * Initializes the TbsReaderEngine, then on success posts ReaderOpenRunnable to contentContainer's
 * UI-thread queue, where the container's height is read. On failure it shows load error 1 through
 * runOnUiThread.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;

import com.evvabex.activity.utils.TbsReaderEngine;

class ReaderOpenTask implements Runnable {
    final FileReadActivity activity;
    final Bundle bundle;

    ReaderOpenTask(FileReadActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        if (TbsReaderEngine.getInstance().initEngine()) {
            activity.contentContainer.post(new ReaderOpenRunnable(this));
        } else {
            activity.runOnUiThread(new ReaderFailRunnable(this));
        }
    }
}
