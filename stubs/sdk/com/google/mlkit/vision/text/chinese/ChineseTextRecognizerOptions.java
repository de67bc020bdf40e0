/*
 * Stand-in for ML Kit's Chinese text recognition options (com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions; the
 * com.google.mlkit:text-recognition-chinese artifact is not served here). It asks the real
 * TextRecognition.getClient for the Chinese script through the Google Play services OCR module (thin
 * client, language hint "zh"); where the device's module has no Chinese model, the recognizer's task
 * fails with ML Kit's own exception, i.e. Chinese recognition is reported as not available.
 */
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.util.concurrent.Executor;

public class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private final Executor executor;

    private ChineseTextRecognizerOptions(Executor executor) {
        this.executor = executor;
    }

    @Override
    public int getLoggingEventId() {
        return 0;
    }

    @Override
    public int getLoggingLanguageOption() {
        return LATIN_AND_CHINESE;
    }

    @Override
    public String getConfigLabel() {
        return "zh";
    }

    @Override
    public String getLanguageHint() {
        return "zh";
    }

    @Override
    public String getLoggingLibraryName() {
        return "play-services-mlkit-text-recognition-chinese";
    }

    @Override
    public String getLoggingLibraryNameForOptionalModule() {
        return "optional-module-text-chinese";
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

    /**
     * Unlike ML Kit's Builder, this one has no setExecutor, so getExecutor always gives null, as a
     * real Builder does when no executor was set.
     */
    public static class Builder {
        private Executor executor;

        public Builder() {
        }

        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions(executor);
        }
    }
}
