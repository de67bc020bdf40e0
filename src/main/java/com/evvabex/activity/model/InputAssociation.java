/*
 * Mutable holder of six strings with no checks, so any field may be null. Which pair carries the
 * content depends on the row kind, so readers branch on icon before reading src/tgt or url/title.
 */
package com.evvabex.activity.model;

/**
 * One row of the input suggestions: a word with its translation (src/tgt), or a link (url/title);
 * icon tells the row kind ("dictionary", "fullscreen", "bing", "clip", or an image URL).
 */
public class InputAssociation {
    private String src;
    private String tgt;
    private String icon;
    private String url;
    private String title;
    /**
     * type is separate from icon, and this class fixes no set of values for it.
     */
    private String type;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getTgt() {
        return tgt;
    }

    public void setTgt(String tgt) {
        this.tgt = tgt;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
