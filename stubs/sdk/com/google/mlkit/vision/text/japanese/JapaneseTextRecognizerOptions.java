/*
 * Stand-in for ML Kit's Japanese text recognition options (com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions; the
 * com.google.mlkit:text-recognition-japanese artifact is not served here). It asks the real
 * TextRecognition.getClient for the Japanese script through the Google Play services OCR module (thin
 * client, language hint "ja"); where the device's module has no Japanese model, the recognizer's task
 * fails with ML Kit's own exception, i.e. Japanese recognition is reported as not available.
 */
package com.google.mlkit.vision.text.japanese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.util.concurrent.Executor;

public class JapaneseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private final Executor executor;

    private JapaneseTextRecognizerOptions(Executor executor) {
        this.executor = executor;
    }

    @Override
    public int getLoggingEventId() {
        return 0;
    }

    @Override
    public int getLoggingLanguageOption() {
        return LATIN_AND_JAPANESE;
    }

    @Override
    public String getConfigLabel() {
        return "ja";
    }

    @Override
    public String getLanguageHint() {
        return "ja";
    }

    @Override
    public String getLoggingLibraryName() {
        return "play-services-mlkit-text-recognition-japanese";
    }

    @Override
    public String getLoggingLibraryNameForOptionalModule() {
        return "optional-module-text-japanese";
    }

    @Override
    public String getModuleId() {
        return "com.google.android.gms.vision.ocr";
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public boolean getIsThickClient() {
        return false;
    }

    public static class Builder {
        private Executor executor;

        public Builder() {
        }

        public JapaneseTextRecognizerOptions build() {
            return new JapaneseTextRecognizerOptions(executor);
        }
    }
}
