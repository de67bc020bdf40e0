/*
 * Immutable holder of one integer service status, fixed at construction and read back through
 * getStatus.
 */
package com.evvabex.activity.interpreter.entity;

/**
 * Service state passed to InterpreterListener.onServiceStatus, e.g. AppConstant.FEEDBACK_MODE_ON.
 */
public class CServiceStatus {
    private final int status;

    public CServiceStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
