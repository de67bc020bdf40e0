/*
 * Ties speech of the input text to the editor's read-aloud animation, which plays when synthesis
 * begins and stops when it completes. It is handed to the view model's speak call by the editor
 * speak button.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.interpreter.Listener.SynthesizerListener;

public final class SplashModeActivity$InputSpeakListener implements SynthesizerListener {
    final SplashModeActivity activity;

    SplashModeActivity$InputSpeakListener(SplashModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted() {
        this.activity.getEditSpeakAnimation().stop();
    }

    @Override
    public void onSpeakBegin() {
        this.activity.getEditSpeakAnimation().play();
    }
}
