/*
 * Holds one text translation item: the source text and its language, the target language, the
 * translation and originalTranslation, confidence, optional dictionary data, an optional WebLink
 * with its flag, a type string, a time value, a style string and an aiType. Three constructors
 * fill different subsets of fields. Every flag is set separately from the data it describes.
 */
package com.evvabex.activity.interpreter.session;

import java.io.Serializable;

public class TextWords implements Serializable {
    private String source;
    private String language;
    private String targetlanguage;
    private String translation;
    private String originalTranslation;
    /**
     * Boxed Double, so null means no confidence was given.
     */
    private Double transConfidence;
    /**
     * Independent of dictWords: neither setter changes the other field.
     */
    private boolean isContainDict = false;
    private DictWords dictWords;
    private String transType;
    /**
     * Boxed Long, so a fresh object returns null rather than 0.
     */
    private Long time;
    private WebLink webLink;
    /**
     * Independent of webLink: setWebLink does not set this flag, and setIsWeblink does not need a
     * link.
     */
    private boolean isWeblink = false;
    private String tmpStyle;
    /**
     * Defaults to 0 until setAiType is called.
     */
    private int aiType;

    public int getAiType() {
        return aiType;
    }

    public void setAiType(int aiType) {
        this.aiType = aiType;
    }

    public String getTmpStyle() {
        return tmpStyle;
    }

    public void setTmpStyle(String tmpStyle) {
        this.tmpStyle = tmpStyle;
    }

    public TextWords() {
    }

    public String getSource() {
        return source;
    }

    public String getLanguage() {
        return language;
    }

    public String getTargetlanguage() {
        return targetlanguage;
    }

    public String getTranslation() {
        return translation;
    }

    public String getOriginalTranslation() {
        return originalTranslation;
    }

    public Double getTransConfidence() {
        return transConfidence;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTargetlanguage(String targetlanguage) {
        this.targetlanguage = targetlanguage;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public void setOriginalTranslation(String originalTranslation) {
        this.originalTranslation = originalTranslation;
    }

    public void setTransConfidence(Double transConfidence) {
        this.transConfidence = transConfidence;
    }

    /**
     * Leaves targetlanguage, originalTranslation and the other optional fields at their defaults.
     */
    public TextWords(String source, String language, String translation, Double transConfidence) {
        this.source = source;
        this.language = language;
        this.translation = translation;
        this.transConfidence = transConfidence;
    }

    /**
     * Only source and language are set, so isTranslation-style checks that rely on getTranslation
     * will see null until setTranslation is called.
     */
    public TextWords(String source, String language) {
        this.source = source;
        this.language = language;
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

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    /**
     * The setter is named setIsWeblink, while the matching getter is isWeblink.
     */
    public void setIsWeblink(boolean isWeblink) {
        this.isWeblink = isWeblink;
    }

    public WebLink getWebLink() {
        return webLink;
    }

    public boolean isWeblink() {
        return isWeblink;
    }

    public void setWebLink(WebLink webLink) {
        this.webLink = webLink;
    }
}
