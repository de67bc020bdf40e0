/*
 * A LitePal record that pairs a web address with a translation mode and a scope type. It has
 * setters only, so rows are written through these and read back elsewhere, if at all.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

/**
 * Stored through LitePal: the translation mode chosen for one web page or site (url), and whether
 * it was chosen for the page or the whole site (type).
 */
public class WebModeData extends DataSupport {
    private String url;
    private String mode;
    private String type;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setType(String type) {
        this.type = type;
    }
}
