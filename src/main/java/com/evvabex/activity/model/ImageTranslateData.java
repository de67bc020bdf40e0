/*
 * Keeps one batch of translated pictures as a LitePal row, each field a column, with the cover
 * thumbnail stored inside the row as bytes rather than as a file path. Nothing here links the
 * batch to its per-picture rows; the link rests on callers giving both the same time value before
 * saving.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

/**
 * 图片翻译记录，存在 LitePal；time 与 Information 及其 OCRTransResultData 相同。
 */
public class ImageTranslateData extends DataSupport {
    private long time;
    private String transType;
    private byte[] cover;// 封面缩略图
    private int number;// 图片数量
    private String txtPath;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public byte[] getCover() {
        return cover;
    }

    public void setCover(byte[] cover) {
        this.cover = cover;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTxtPath() {
        return txtPath;
    }

    public void setTxtPath(String txtPath) {
        this.txtPath = txtPath;
    }
}
