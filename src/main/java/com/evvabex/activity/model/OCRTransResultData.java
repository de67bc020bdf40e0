/*
 * Keeps the result for one picture as a LitePal row, each field a column. The translated image
 * sits inside the row as bytes, while the source picture and the exported image are kept as file
 * paths.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

/**
 * 一张图片的 OCR 翻译结果，存在 LitePal；time 与所属 Information 相同。
 */
public class OCRTransResultData extends DataSupport {
    private long time;
    private String name;
    private String originalPath;// 原图路径
    private byte[] transImage;// 译图
    private String transPath;// 导出的译图路径
    private String language;
    /**
     * Both hold one entry per line, so an entry containing its own line break would shift every
     * later line out of step with its partner in the other field.
     */
    private String text;// 原文，每行一条
    private String trans;// 译文，每行一条
    /**
     * A row where setError was never called reads 0; a failing rc of 3 is stored as -3.
     */
    private int error;// 失败时为 -rc

    public void setTime(long time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public byte[] getTransImage() {
        return transImage;
    }

    public void setTransImage(byte[] transImage) {
        this.transImage = transImage;
    }

    public String getTransPath() {
        return transPath;
    }

    public void setTransPath(String transPath) {
        this.transPath = transPath;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTrans() {
        return trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
