/*
 * Holds one entry with a type, an icon, and name and description text in four variants (fields
 * suffixed _zh, _en, _ja and _vi), and picks which name or description to show from the language
 * KeyboardUtils2 reports for a Context.
 */
package com.evvabex.activity.model;

import android.content.Context;
import android.text.TextUtils;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.utils.KeyboardUtils2;

public class VipRightBean {
    private String type,icon,desc_zh,desc_en,desc_ja,desc_vi,name_zh,name_en,name_ja,name_vi;

    /**
     * Returns desc_en when the language equals AppConstant.LANG_EN and desc_ja when it equals
     * AppConstant.LANG_JP. Any other value, including null (TextUtils.equals treats null safely),
     * falls back to desc_zh, so no branch here returns desc_vi.
     */
    public String getDesc(Context context){
        if (TextUtils.equals(KeyboardUtils2.getLanguage(context),AppConstant.LANG_EN)){
            return desc_en;
        }else if (TextUtils.equals(KeyboardUtils2.getLanguage(context),AppConstant.LANG_JP)){
            return desc_ja;
        }
        return desc_zh;
    }

    public String getDesc_en() {
        return desc_en;
    }

    public String getDesc_ja() {
        return desc_ja;
    }

    public String getDesc_vi() {
        return desc_vi;
    }

    public String getDesc_zh() {
        return desc_zh;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Uses the same choice as getDesc: name_en for AppConstant.LANG_EN, name_ja for
     * AppConstant.LANG_JP, and name_zh for every other language value, so name_vi is reached only
     * through its own getter.
     */
    public String getName(Context context){
        if (TextUtils.equals(KeyboardUtils2.getLanguage(context),AppConstant.LANG_EN)){
            return name_en;
        }else if (TextUtils.equals(KeyboardUtils2.getLanguage(context),AppConstant.LANG_JP)){
            return name_ja;
        }
        return name_zh;
    }

    public String getName_en() {
        return name_en;
    }

    public String getName_ja() {
        return name_ja;
    }

    public String getName_vi() {
        return name_vi;
    }

    public String getName_zh() {
        return name_zh;
    }

    public String getType() {
        return type;
    }

    public void setDesc_en(String desc_en) {
        this.desc_en = desc_en;
    }

    public void setDesc_ja(String desc_ja) {
        this.desc_ja = desc_ja;
    }

    public void setDesc_vi(String desc_vi) {
        this.desc_vi = desc_vi;
    }

    public void setDesc_zh(String desc_zh) {
        this.desc_zh = desc_zh;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName_en(String name_en) {
        this.name_en = name_en;
    }

    public void setName_ja(String name_ja) {
        this.name_ja = name_ja;
    }

    public void setName_vi(String name_vi) {
        this.name_vi = name_vi;
    }

    public void setName_zh(String name_zh) {
        this.name_zh = name_zh;
    }

    public void setType(String type) {
        this.type = type;
    }
}
