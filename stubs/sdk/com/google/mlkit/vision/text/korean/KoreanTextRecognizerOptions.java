/*
 * Stand-in for ML Kit's Korean text recognition options (com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions; the
 * com.google.mlkit:text-recognition-korean artifact is not served here). It asks the real
 * TextRecognition.getClient for the Korean script through the Google Play services OCR module (thin
 * client, language hint "ko"); where the device's module has no Korean model, the recognizer's task
 * fails with ML Kit's own exception, i.e. Korean recognition is reported as not available.
 */
package com.google.mlkit.vision.text.korean;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.util.concurrent.Executor;

public class KoreanTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private final Executor executor;

    private KoreanTextRecognizerOptions(Executor executor) {
        this.executor = executor;
    }

    @Override
    public int getLoggingEventId() {
        return 0;
    }

    @Override
    public int getLoggingLanguageOption() {
        return LATIN_AND_KOREAN;
    }

    @Override
    public String getConfigLabel() {
        return "ko";
    }

    @Override
    public String getLanguageHint() {
        return "ko";
    }

    @Override
    public String getLoggingLibraryName() {
        return "play-services-mlkit-text-recognition-korean";
    }

    @Override
    public String getLoggingLibraryNameForOptionalModule() {
        return "optional-module-text-korean";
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

        public KoreanTextRecognizerOptions build() {
            return new KoreanTextRecognizerOptions(executor);
        }
    }
}
