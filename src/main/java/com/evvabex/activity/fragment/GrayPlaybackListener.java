/*
 * Keeps the gray read-aloud button in step with speech synthesis: the button starts playing when
 * speaking begins and stops when speech completes.
 */
package com.evvabex.activity.fragment;

import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.view.ReadAloudButton;

public final class GrayPlaybackListener implements SynthesizerListener {

    final TextSetFragment fragment;

    GrayPlaybackListener(TextSetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted() {
        // The button is fetched through the fragment's static accessor on each callback, and
        // nothing happens when the fragment holds no gray button.
        ReadAloudButton grayReadAloudButton = TextSetFragment.getGrayReadAloudButton(fragment);
        if (grayReadAloudButton != null) {
            grayReadAloudButton.stop();
        }
    }

    @Override
    public void onSpeakBegin() {
        ReadAloudButton grayReadAloudButton = TextSetFragment.getGrayReadAloudButton(fragment);
        if (grayReadAloudButton != null) {
            grayReadAloudButton.play();
        }
    }
}
