/*
 * LitePal entity for one image-and-text item. It holds its own dataId, an avatar and image
 * address, a role id, source and target versions of the summary and title, a page url and a site
 * name. Only setTitleTarget filters its input; every other setter stores what it is given.
 */
package com.evvabex.activity.model;

import android.text.TextUtils;

import org.litepal.crud.DataSupport;

public class ImageTextData extends DataSupport {
    private String dataId;
    private String avatar;
    private String imageUrl;
    private String roleId;
    private String summarySource;
    private String summaryTarget;
    private String titleSource;
    private String titleTarget;
    private String url;
    private String webName;

    public String getAvatar() {
        return avatar;
    }

    public String getDataId() {
        return dataId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getSummarySource() {
        return summarySource;
    }

    public String getSummaryTarget() {
        return summaryTarget;
    }

    public String getTitleSource() {
        return titleSource;
    }

    public String getTitleTarget() {
        return titleTarget;
    }

    public String getUrl() {
        return url;
    }

    public String getWebName() {
        return webName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setSummarySource(String summarySource) {
        this.summarySource = summarySource;
    }

    public void setSummaryTarget(String summaryTarget) {
        this.summaryTarget = summaryTarget;
    }

    public void setTitleSource(String titleSource) {
        this.titleSource = titleSource;
    }

    public void setTitleTarget(String titleTarget) {
        // The four-letter text "null" is replaced with an empty string, so it never shows as a
        // title. A real null reference is kept as null, because TextUtils.equals(null, "null") is
        // false. For example, setTitleTarget("null") stores "", while setTitleSource("null")
        // stores "null" unchanged.
        if(TextUtils.equals(titleTarget,"null")){
            this.titleTarget = "";
        }else {
            this.titleTarget = titleTarget;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWebName(String webName) {
        this.webName = webName;
    }
}
