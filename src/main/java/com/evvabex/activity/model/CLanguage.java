/*
 * Holds a chosen language and accent as five strings, built either from a JSON string or from a
 * SupportingLanguage. toJSONString writes them back out under the same five keys that the string
 * constructor reads. Its output can therefore be passed to that constructor to rebuild an object
 * with the same values.
 */
package com.evvabex.activity.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.JsonUtils;

/**
 * 选中语言
 */
public class CLanguage {
    private String language_name;//语言name
    private String language_code;//语言编号
    private String abbreviation;
    private String accent_name;//语言的口音选择
    private String accent_value;

    public CLanguage(String info) {
        this.language_name = JsonUtils.parseString(info, "language_name");
        this.language_code = JsonUtils.parseString(info, "language_code");
        this.abbreviation = JsonUtils.parseString(info, "abbreviation");
        this.accent_name = JsonUtils.parseString(info, "accent_name");
        this.accent_value = JsonUtils.parseString(info, "accent_value");
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getAccent_name() {
        return accent_name;
    }

    public String getAccent_value() {
        return accent_value;
    }


    public String getLanguage_code() {
        return language_code;
    }

    public String getLanguage_name() {
        return language_name;
    }


    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setAccent_name(String accent_name) {
        this.accent_name = accent_name;
    }

    public void setAccent_value(String accent_value) {
        this.accent_value = accent_value;
    }

    public void setLanguage_code(String language_code) {
        this.language_code = language_code;
    }

    public void setLanguage_name(String language_name) {
        this.language_name = language_name;
    }

    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("language_name", language_name);
            jsonObject.put("language_code", language_code);
            jsonObject.put("accent_name", accent_name);
            jsonObject.put("accent_value", accent_value);
            jsonObject.put("abbreviation", abbreviation);
        } catch (JSONException e) {
            // org.json reports failures with a checked JSONException; wrapping it keeps
            // toJSONString free of a throws clause.
            throw new RuntimeException(e);
        }
        return jsonObject.toString();
    }

    /**
     * Name and code are copied before the try block, so they are set even when later steps fail.
     * Abbreviation and the first accent are read inside the try, and any exception there is
     * dropped; for example, an empty accent list makes get(0) throw. Fields not yet reached when
     * that happens stay null. Only the first accent is kept.
     */
    public CLanguage(SupportingLanguage supportingLanguage) {
        this.language_name = supportingLanguage.getLanguage_name();
        this.language_code = supportingLanguage.getLanguage_code();

        try {
            this.abbreviation = supportingLanguage.getAbbreviation();
            SupportingLanguage.Accent accent = (SupportingLanguage.Accent) supportingLanguage.getAccent().get(0);
            this.accent_name = accent.name;
            this.accent_value = accent.value;
        } catch (Exception e) {
        }
    }
}
