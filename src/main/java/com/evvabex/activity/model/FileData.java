/*
 * Keeps this device's record of one document as a LitePal row: each private field maps to a
 * column, so renaming or retyping a field changes the stored table. Callers fill it through the
 * setters and save or query it through the methods inherited from DataSupport. Nothing here checks
 * any value, and every path is a plain string with no check that its file exists.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

/**
 * Stored through LitePal: one document of this device, with the paths of the files downloaded for
 * it (original, preview, translation; the "2" paths hold the same downloads in another format).
 * state 1 or 6 means a share link is ready.
 */
public class FileData extends DataSupport {
    /**
     * fileId and docQueueId are independent columns that nothing here keeps in step, so a row may
     * hold either, both or neither, and a lookup has to choose which one to match on.
     */
    private String fileId;
    private String docQueueId;
    private String name;
    private String fileType;
    /**
     * The size is text, so sorting or summing sizes needs parsing first.
     */
    private String fileSize;
    private String filePath;
    private String originalUrl;
    private String transType;
    /**
     * transType and transMode are free strings; this class fixes no set of values for them.
     */
    private String transMode;
    private String customdict;
    /**
     * commonDict and commonDictZh sit side by side like Dict.name and Dict.name_zh in MyFile, but
     * each is a single string rather than a list.
     */
    private String commonDict;
    private String commonDictZh;
    /**
     * A primitive int, so a row saved before setState was called holds 0 rather than null.
     */
    private int state;
    /**
     * Each download path stays null until its setter is called, so a null path means that file has
     * not been recorded for this document.
     */
    private String downloadPath;
    private String downloadPath2;
    private String downloadPreviewPath;
    private String downloadTranslationPath;
    private String downloadTranslationPath2;
    private String downloadTranslationPreviewPath;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getDocQueueId() {
        return docQueueId;
    }

    public void setDocQueueId(String docQueueId) {
        this.docQueueId = docQueueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getTransMode() {
        return transMode;
    }

    public void setTransMode(String transMode) {
        this.transMode = transMode;
    }

    public String getCustomdict() {
        return customdict;
    }

    public void setCustomdict(String customdict) {
        this.customdict = customdict;
    }

    public String getCommonDict() {
        return commonDict;
    }

    public void setCommonDict(String commonDict) {
        this.commonDict = commonDict;
    }

    public String getCommonDictZh() {
        return commonDictZh;
    }

    public void setCommonDictZh(String commonDictZh) {
        this.commonDictZh = commonDictZh;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath2() {
        return downloadPath2;
    }

    public void setDownloadPath2(String downloadPath2) {
        this.downloadPath2 = downloadPath2;
    }

    public String getDownloadPreviewPath() {
        return downloadPreviewPath;
    }

    public void setDownloadPreviewPath(String downloadPreviewPath) {
        this.downloadPreviewPath = downloadPreviewPath;
    }

    public String getDownloadTranslationPath() {
        return downloadTranslationPath;
    }

    public void setDownloadTranslationPath(String downloadTranslationPath) {
        this.downloadTranslationPath = downloadTranslationPath;
    }

    public String getDownloadTranslationPath2() {
        return downloadTranslationPath2;
    }

    public void setDownloadTranslationPath2(String downloadTranslationPath2) {
        this.downloadTranslationPath2 = downloadTranslationPath2;
    }

    public String getDownloadTranslationPreviewPath() {
        return downloadTranslationPreviewPath;
    }

    public void setDownloadTranslationPreviewPath(String downloadTranslationPreviewPath) {
        this.downloadTranslationPreviewPath = downloadTranslationPreviewPath;
    }
}
