/*
 * Callback signalled when speech synthesis starts speaking and when it completes.
 */
package com.evvabex.activity.interpreter.Listener;

public interface SynthesizerListener {
    public void onCompleted();
    public void onSpeakBegin();
}
