/*
 * Pairs a word string with its translation. There is no constructor taking values, so both fields
 * stay null until their setters run.
 */
package com.evvabex.activity.model;

public class TransVocabulary {
    private String translation;
    private String words;

    public String getTranslation() {
        return translation;
    }

    public String getWords() {
        return words;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public void setWords(String words) {
        this.words = words;
    }
}
