/*
 * Describes one language entry: its codes, display name, accent list and two capability flags
 * stored as strings. The flags are read through isSupportComic and isSupportOCR, which turn the
 * stored text into booleans.
 */
package com.evvabex.activity.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class SupportingLanguage implements Serializable {

  private String abbreviation;
  private String language_code;
  private String language_name;
  private String support_comic;
  private String support_ocr;
  private List<Accent> accent;

  public String getAbbreviation() {
    return abbreviation;
  }

  public List<Accent> getAccent() {
    return accent;
  }

  public String getLanguage_code() {
    return language_code;
  }

  public String getLanguage_name() {
    return language_name;
  }

  public String getSupport_comic() {
    return support_comic;
  }

  /**
   * Returns true for every value except the exact string "false", so a null, empty or "False"
   * value counts as supported. TextUtils.equals treats null and "false" as different.
   */
  public boolean isSupportComic() {
    return !TextUtils.equals(support_comic, "false");
  }

  /**
   * Uses the same rule as isSupportComic, applied to support_ocr: only the exact lowercase "false"
   * yields false.
   */
  public boolean isSupportOCR() {
    return !TextUtils.equals(support_ocr, "false");
  }

  public void setAbbreviation(String abbreviation) {
    this.abbreviation = abbreviation;
  }

  public void setAccent(List<Accent> accent) {
    this.accent = accent;
  }

  public void setLanguage_code(String language_code) {
    this.language_code = language_code;
  }

  public void setLanguage_name(String language_name) {
    this.language_name = language_name;
  }

  public void setSupport_comic(String support_comic) {
    this.support_comic = support_comic;
  }

  public void setSupport_ocr(String support_ocr) {
    this.support_ocr = support_ocr;
  }

  public static class Accent {

    public String name;
    public String value;

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }
}
