/*
 * Drives the green read-aloud button from synthesizer callbacks, playing it when speaking begins
 * and stopping it when speech completes.
 */
package com.evvabex.activity.fragment;

import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.view.ReadAloudButton;

public final class GreenPlaybackListener implements SynthesizerListener {

    final TextSetFragment fragment;

    GreenPlaybackListener(TextSetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted() {
        // The button is looked up again on each callback through the fragment's static accessor; a
        // null button means the callback does nothing.
        ReadAloudButton greenReadAloudButton = TextSetFragment.getGreenReadAloudButton(fragment);
        if (greenReadAloudButton != null) {
            greenReadAloudButton.stop();
        }
    }

    @Override
    public void onSpeakBegin() {
        ReadAloudButton greenReadAloudButton = TextSetFragment.getGreenReadAloudButton(fragment);
        if (greenReadAloudButton != null) {
            greenReadAloudButton.play();
        }
    }
}
