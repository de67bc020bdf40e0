/*
 * Holds one recognizer's result for a speech segment. This includes the recognized text, the
 * translation and originalTranslation, confidence values, source and target languages, an integer
 * volume, optional dictionary data and an untyped payload. SpeechSession stores these keyed by
 * recognizer name. isTransReady only checks whether a translation has been set.
 */
package com.evvabex.activity.interpreter.session;

import java.io.Serializable;

public class SessionWords implements Serializable {
    private String recognizerName;
    private String asrWords;
    private String translation;
    private String originalTranslation;
    /**
     * Boxed Double, so null means no confidence was supplied, unlike 0.0.
     */
    private Double asrConfidence;
    private Double transConfidence;
    /**
     * Untyped payload; callers must cast it to whatever type they stored.
     */
    private Object object;
    private String language;
    private String targetLanguage;
    /**
     * Defaults to 0 until setVolume is called.
     */
    private int volume;

    public String getOriginalTranslation() {
        return originalTranslation;
    }

    public void setOriginalTranslation(String originalTranslation) {
        this.originalTranslation = originalTranslation;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Independent of dictWords: setting one never changes the other, so the flag can be true while
     * dictWords is null.
     */
    private boolean isContainDict = false;
    private DictWords dictWords;

    public SessionWords() {
    }

    /**
     * A non-null translation counts as ready even when it is an empty string.
     */
    public boolean isTransReady() {
        if (translation != null) {
            return true;
        }
        return false;
    }

    /**
     * Languages, volume, dictionary data, originalTranslation and object are left at their
     * defaults.
     */
    public SessionWords(String recognizerName, String asrWords, String translation, Double asrConfidence, Double transConfidence) {
        this.recognizerName = recognizerName;
        this.asrWords = asrWords;
        this.translation = translation;
        this.asrConfidence = asrConfidence;
        this.transConfidence = transConfidence;

    }

    public boolean isContainDict() {
        return isContainDict;
    }

    public DictWords getDictWords() {
        return dictWords;
    }

    public void setContainDict(boolean containDict) {
        isContainDict = containDict;
    }

    public void setDictWords(DictWords dictWords) {
        this.dictWords = dictWords;
    }

    public String getRecognizerName() {
        return recognizerName;
    }

    public String getAsrWords() {
        return asrWords;
    }

    public String getTranslation() {
        return translation;
    }

    public Double getAsrConfidence() {
        return asrConfidence;
    }

    public Double getTransConfidence() {
        return transConfidence;
    }

    public void setRecognizerName(String recognizerName) {
        this.recognizerName = recognizerName;
    }

    public void setAsrWords(String asrWords) {
        this.asrWords = asrWords;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public void setAsrConfidence(Double asrConfidence) {
        this.asrConfidence = asrConfidence;
    }

    public void setTransConfidence(Double transConfidence) {
        this.transConfidence = transConfidence;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public Object getObject() {
        return object;
    }

    public String getLanguage() {
        return language;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }
}
