package com.evvabex.activity.interpreter.thread;

import java.util.Timer;

/**
 * A Timer that remembers the polling interval it was made for.
 */
public class CTimer extends Timer {
    private final long interval;

    public CTimer(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }
}
