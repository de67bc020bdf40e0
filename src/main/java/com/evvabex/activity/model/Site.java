/*
 * Holds a type name paired with a site-list string; the constructor sets both fields, and the
 * setters can replace them later with no checks.
 */
package com.evvabex.activity.model;

public class Site {
    private String type_name;//类名

    private String site_list; //链接

    public Site(String type_name,String site_list){
        this.type_name = type_name;
        this.site_list = site_list;
    }

    public String getSite_list() {
        return site_list;
    }

    public String getType_name() {
        return type_name;
    }

    public void setSite_list(String site_list) {
        this.site_list = site_list;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }
}
