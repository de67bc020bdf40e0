/*
 * A java.util.Timer that also stores one interval value given at construction; this class only
 * keeps that value and returns it.
 */
package com.evvabex.activity.interpreter.thread;

import java.util.Timer;

/**
 * A Timer that keeps the period it was made for, so a poll can estimate progress from it.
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
