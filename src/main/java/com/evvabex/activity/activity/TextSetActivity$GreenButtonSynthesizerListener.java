/*
 * Speech callbacks that drive the green read-aloud button: onSpeakBegin puts it into its playing
 * state and onCompleted stops it. The button is read from the activity at each callback, and a
 * null field is skipped. The activity creates one of these on each green-button click and passes
 * it to speakTargetText.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.view.ReadAloudButton;

public final class TextSetActivity$GreenButtonSynthesizerListener implements SynthesizerListener {
    final TextSetActivity activity;

    TextSetActivity$GreenButtonSynthesizerListener(TextSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted() {
        ReadAloudButton readAloudButton = this.activity.greenReadAloudButton;
        if (readAloudButton != null) {
            readAloudButton.stop();
        }
    }

    @Override
    public void onSpeakBegin() {
        ReadAloudButton readAloudButton = this.activity.greenReadAloudButton;
        if (readAloudButton != null) {
            readAloudButton.play();
        }
    }
}
