/*
 * Stand-in for the iFlytek MSC speech synthesizer (com.iflytek.cloud.SpeechSynthesizer; not on Maven
 * Central). It hands the text on to the device's own engine, android.speech.tts.TextToSpeech, and
 * reports its progress through the iFlytek-style SynthesizerListener on the main thread. The
 * "speed", "pitch" (0..100, 50 = normal) and "volume" (0..100) parameters are applied; the
 * iFlytek voice names have no counterpart on the device engine, which picks its voice by language.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SpeechSynthesizer {
    private static final int ERROR_ENGINE = 20999;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private final TextToSpeech tts;
    private boolean ready;
    private boolean initFailed;
    private String pendingText;
    private SynthesizerListener pendingListener;
    private int utteranceCount;
    private String currentId;
    private SynthesizerListener currentListener;
    private int currentLength;
    private volatile boolean speaking;

    private SpeechSynthesizer(Context context, final InitListener initListener) {
        tts = new TextToSpeech(context.getApplicationContext(), status -> main.post(() -> {
            ready = status == TextToSpeech.SUCCESS;
            initFailed = !ready;
            if (initListener != null) {
                initListener.onInit(ready ? 0 : ERROR_ENGINE);
            }
            if (pendingText != null) {
                String text = pendingText;
                SynthesizerListener listener = pendingListener;
                pendingText = null;
                pendingListener = null;
                startSpeaking(text, listener);
            }
        }));
        tts.setOnUtteranceProgressListener(new Progress());
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        return new SpeechSynthesizer(context, initListener);
    }

    public boolean setParameter(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        if (initFailed) {
            if (listener != null) {
                final SynthesizerListener l = listener;
                main.post(() -> l.onCompleted(new SpeechError(ERROR_ENGINE, "text-to-speech engine not available")));
            }
            return ERROR_ENGINE;
        }
        if (!ready) {
            pendingText = text;
            pendingListener = listener;
            speaking = true;
            return 0;
        }
        tts.setSpeechRate(level("speed") / 50f);
        tts.setPitch(level("pitch") / 50f);
        tts.setLanguage(text.matches(".*[\u4E00-\u9FAF].*") ? Locale.CHINA : Locale.getDefault());
        Bundle bundle = new Bundle();
        if (params.containsKey("volume")) {
            bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, level("volume") / 100f);
        }
        currentId = "utterance-" + (++utteranceCount);
        currentListener = listener;
        currentLength = text.length();
        speaking = true;
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, currentId);
        if (result != TextToSpeech.SUCCESS) {
            speaking = false;
            currentId = null;
            return ERROR_ENGINE;
        }
        return 0;
    }

    public void stopSpeaking() {
        pendingText = null;
        pendingListener = null;
        currentId = null;
        speaking = false;
        tts.stop();
    }

    /** The device engine has no pause, so there is never a paused synthesis to resume. */
    public void resumeSpeaking() {
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public boolean destroy() {
        stopSpeaking();
        tts.shutdown();
        return true;
    }

    private int level(String key) {
        try {
            return Integer.parseInt(params.get(key).trim());
        } catch (RuntimeException e) {
            return 50;
        }
    }

    private class Progress extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            main.post(() -> {
                if (utteranceId.equals(currentId) && currentListener != null) {
                    currentListener.onSpeakBegin();
                }
            });
        }

        @Override
        public void onRangeStart(String utteranceId, int start, int end, int frame) {
            main.post(() -> {
                if (utteranceId.equals(currentId) && currentListener != null && currentLength > 0) {
                    currentListener.onSpeakProgress(Math.min(99, start * 100 / currentLength), start, end);
                }
            });
        }

        @Override
        public void onDone(String utteranceId) {
            main.post(() -> finish(utteranceId, null));
        }

        @Override
        public void onError(String utteranceId) {
            main.post(() -> finish(utteranceId, new SpeechError(ERROR_ENGINE, "text-to-speech engine error")));
        }

        private void finish(String utteranceId, SpeechError error) {
            if (!utteranceId.equals(currentId)) {
                return;
            }
            SynthesizerListener listener = currentListener;
            currentId = null;
            currentListener = null;
            speaking = false;
            if (listener != null) {
                if (error == null) {
                    listener.onSpeakProgress(100, currentLength, currentLength);
                }
                listener.onCompleted(error);
            }
        }
    }
}
