/*
 * Holds a piece of text with its tts_value for speaking, plus a flag marking whether the text came
 * from speech recognition.
 */
package com.evvabex.activity.interpreter.entity;

public class SpeakText {
    private String text;
    private String tts_value;
    private boolean isAsrRecognizer;

    /**
     * Delegates with isAsrRecognizer set to false; the flag has no setter, so it is fixed at
     * construction.
     */
    public SpeakText(String text, String tts_value) {
        this(text, tts_value, false);
    }

    public String getText() {
        return text;
    }

    public String getTts_value() {
        return tts_value;
    }
    public boolean isAsrRecognizer() {return isAsrRecognizer;}

    public void setText(String text) {
        this.text = text;
    }

    public void setTts_value(String tts_value) {
        this.tts_value = tts_value;
    }

    public SpeakText(String text, String tts_value, boolean isAsrRecognizer) {
        this.text = text;
        this.tts_value = tts_value;
        this.isAsrRecognizer = isAsrRecognizer;
    }
}
