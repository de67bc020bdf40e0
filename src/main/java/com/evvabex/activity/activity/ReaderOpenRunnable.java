/*
 * Opens the document with TbsFileInterfaceImpl inside the activity's contentContainer. The
 * container's current height is put into the task's bundle first, and a nonzero return shows load
 * error 1.
 */
package com.evvabex.activity.activity;

import com.tencent.tbs.reader.TbsFileInterfaceImpl;

class ReaderOpenRunnable implements Runnable {
    final ReaderOpenTask task;

    ReaderOpenRunnable(ReaderOpenTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.bundle.putInt("set_content_view_height", task.activity.contentContainer.getHeight());
        if (TbsFileInterfaceImpl.getInstance().openFileReader(task.activity, task.bundle, new ReaderCallback(this), task.activity.contentContainer) != 0) {
            task.activity.showLoadError(1);
        }
    }
}
