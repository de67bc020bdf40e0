/*
 * A LitePal record holding one address string. The id field has no accessor here, so the url
 * getter and setter are the only way this class is used.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

/** Stored through LitePal: one site the browser does not translate (the list of WebNoTransActivity). */
public class WebNoTrans extends DataSupport {
    private long id;
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
