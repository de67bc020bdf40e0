/*
 * LitePal entity caching one dictionary item as flat columns: the item text, its explanations and
 * pronunciation as strings, a translation type, and an integer background type that is 0 until
 * set. Every member is a direct getter or setter with no checks.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

public class DictionaryData extends DataSupport {
    private int bgType;
    private String explainations;
    private String item;
    private String pron;
    private String transType;

    public int getBgType() {
        return bgType;
    }

    public String getExplainations() {
        return explainations;
    }

    public String getItem() {
        return item;
    }

    public String getPron() {
        return pron;
    }

    public String getTransType() {
        return transType;
    }

    public void setBgType(int bgType) {
        this.bgType = bgType;
    }

    public void setExplainations(String explainations) {
        this.explainations = explainations;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setPron(String pron) {
        this.pron = pron;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }
}
