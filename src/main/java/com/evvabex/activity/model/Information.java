/*
 * Persistent record built on LitePal's DataSupport base class, so each instance maps to a database
 * row that LitePal saves and queries. It carries an int type, a long time value and an int named
 * evaluated, alongside references to five payload objects. It offers only plain getters and
 * setters, with no checks or derived values.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

public class Information extends DataSupport {
    private int type;
    private long time;
    private int evaluated;

    /**
     * Nothing in this class ties a payload to the type value, so any combination can be stored,
     * including all five left null.
     */
    private TranslateData translateData;
    private ImageTextData imageTextData;
    private FileData fileData;
    private DictionaryData dictionaryData;
    private ImageTranslateData imageTranslateData;

    public DictionaryData getDictionaryData() {
        return dictionaryData;
    }

    public int getEvaluated() {
        return evaluated;
    }

    public FileData getFileData() {
        return fileData;
    }

    public ImageTextData getImageTextData() {
        return imageTextData;
    }

    public ImageTranslateData getImageTranslateData() {
        return imageTranslateData;
    }

    public long getTime() {
        return time;
    }

    public TranslateData getTranslateData() {
        return translateData;
    }

    public int getType() {
        return type;
    }

    public void setDictionaryData(DictionaryData dictionaryData) {
        this.dictionaryData = dictionaryData;
    }

    public void setEvaluated(int evaluated) {
        this.evaluated = evaluated;
    }

    public void setFileData(FileData fileData) {
        this.fileData = fileData;
    }

    public void setImageTextData(ImageTextData imageTextData) {
        this.imageTextData = imageTextData;
    }

    public void setImageTranslateData(ImageTranslateData imageTranslateData) {
        this.imageTranslateData = imageTranslateData;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTranslateData(TranslateData translateData) {
        this.translateData = translateData;
    }

    public void setType(int type) {
        this.type = type;
    }
}
