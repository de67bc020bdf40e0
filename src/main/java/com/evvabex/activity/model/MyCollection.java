/*
 * Uses one mutable type for both row kinds of the favourites lists, so any field may be null
 * depending on which list filled it. created_at, orig and image_url have getters only and keep the
 * parsed values, while the setters let the lists rewrite names, links, folder fields and display
 * text in place.
 */
package com.evvabex.activity.model;

/**
 * A favourite web page (server list "favorite": id, link, name, category_id, content_type,
 * created_at in seconds, orig, image_url) or a favourites folder (list "fav_category_list":
 * category_id, category_name; the default folder has an empty id). The lists also use a folder's
 * link as its expanded mark and a "m" content type for their load-more row; time is the display
 * text they compute.
 */
public class MyCollection {
    private String id;
    private String link;
    private String name;
    private String category_id;
    private String category_name;
    private String content_type;
    /**
     * Whole seconds, so convert to milliseconds before building a Date; 90 seconds becomes 90000
     * ms. A folder row leaves it 0.
     */
    private long created_at;
    /**
     * Text only, filled in by the lists, so it is null until they compute it.
     */
    private String time;
    private String orig;
    private String image_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getOrig() {
        return orig;
    }

    public String getImage_url() {
        return image_url;
    }
}
