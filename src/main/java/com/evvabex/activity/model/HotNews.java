/*
 * Plain holder for one news entry: an image address and image type, a target title, a numeric type
 * with a type name, a url, an orig string and a browser id. It has no logic; every member reads or
 * writes one field. The two int fields read 0 until set, and the strings read null.
 */
package com.evvabex.activity.model;

public class HotNews {

    private String image_url;
    private String title_target;
    private int type;
    private int image_type;
    private String url;
    private String orig;
    private String type_name;
    private String browser_id;

    public String getBrowser_id() {
        return browser_id;
    }

    public int getImage_type() {
        return image_type;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getOrig() {
        return orig;
    }

    public String getTitle_target() {
        return title_target;
    }

    public int getType() {
        return type;
    }

    public String getType_name() {
        return type_name;
    }

    public String getUrl() {
        return url;
    }

    public void setBrowser_id(String browser_id) {
        this.browser_id = browser_id;
    }

    public void setImage_type(int image_type) {
        this.image_type = image_type;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setOrig(String orig) {
        this.orig = orig;
    }

    public void setTitle_target(String title_target) {
        this.title_target = title_target;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
