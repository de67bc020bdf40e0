/*
 * Speech callbacks that drive the gray read-aloud button: onSpeakBegin puts it into its playing
 * state and onCompleted stops it. The button is read from the activity at each callback, and a
 * null field is skipped. The activity creates one of these on each gray-button click and passes it
 * to speakSourceText.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.view.ReadAloudButton;

public final class TextSetActivity$GrayButtonSynthesizerListener implements SynthesizerListener {
    final TextSetActivity activity;

    TextSetActivity$GrayButtonSynthesizerListener(TextSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted() {
        ReadAloudButton readAloudButton = this.activity.grayReadAloudButton;
        if (readAloudButton != null) {
            readAloudButton.stop();
        }
    }

    @Override
    public void onSpeakBegin() {
        ReadAloudButton readAloudButton = this.activity.grayReadAloudButton;
        if (readAloudButton != null) {
            readAloudButton.play();
        }
    }
}
