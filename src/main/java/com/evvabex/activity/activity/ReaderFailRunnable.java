/*
 * Shows load error 1 on the activity; ReaderOpenTask runs it when engine initialization fails.
 */
package com.evvabex.activity.activity;

class ReaderFailRunnable implements Runnable {
    final ReaderOpenTask task;

    ReaderFailRunnable(ReaderOpenTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showLoadError(1);
    }
}
