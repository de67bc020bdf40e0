/*
 * Keeps one shortcut as a LitePal row, each field a column, so renaming a field changes the stored
 * table. The icon can come from imageUrl or imageId; nothing here requires either, and imageId
 * reads 0 when never set.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

/** A site shortcut of the web home, stored with LitePal: its name, address, icon address and icon id. */
public class PortalShortcut extends DataSupport {
    private String name;
    private String url;
    private String imageUrl;
    private int imageId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
