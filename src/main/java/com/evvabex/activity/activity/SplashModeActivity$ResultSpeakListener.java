/*
 * Same pairing for the translated result: synthesis start plays the result read-aloud animation
 * and completion stops it. The result speak button uses that animation to tell whether playback is
 * running.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.interpreter.Listener.SynthesizerListener;

public final class SplashModeActivity$ResultSpeakListener implements SynthesizerListener {
    final SplashModeActivity activity;

    SplashModeActivity$ResultSpeakListener(SplashModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted() {
        this.activity.getSpeakAnimation().stop();
    }

    @Override
    public void onSpeakBegin() {
        this.activity.getSpeakAnimation().play();
    }
}
