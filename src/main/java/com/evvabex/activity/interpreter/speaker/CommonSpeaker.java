/*
 * Picks the accent configured for a language code and hands the text to a MicrosoftTtsSpeaker that
 * it creates and owns; stop acts on that same speaker.
 */
package com.evvabex.activity.interpreter.speaker;

import android.content.Context;
import android.text.TextUtils;

import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.utils.LanguageManager;

public final class CommonSpeaker {

    private MicrosoftTtsSpeaker speaker;

    public CommonSpeaker(Context context) {
        speaker = new MicrosoftTtsSpeaker(context);
    }

    public final void speak(String speakText, String languageCode, String accent, final SynthesizerListener listener) {
        // Use the accent configured for whichever of the two selected languages matches
        if (TextUtils.equals(languageCode, LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code())) {
            accent = LanguageManager.Companion.getInstance().getLanguageMode1().getAccent_value();
        } else if (TextUtils.equals(languageCode, LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code())) {
            accent = LanguageManager.Companion.getInstance().getLanguageMode2().getAccent_value();
        }
        // The accent is sent as the lang field of the synthesis request; when languageCode matches
        // neither selected language, the caller's accent passes through unchanged.
        speaker.requestVoice(speakText, accent, listener);
    }

    public final void stop() {
        speaker.stopSpeaking();
    }
}
