/*
 * Describes one purchasable VIP plan: prices, durations, quota, discount, background settings and
 * selection flags. Besides the plain accessors, three methods build display text from string
 * resources and from the app language, read through KeyboardUtils2 and AppInitializer.
 * getDiscountName turns the discount fraction into a label, getFirstDiscountDesc picks a
 * first-period offer text by first_duration, and getQuotaByUnit scales the quota. Each language
 * check asks whether the lowercased language contains "en".
 */
package com.evvabex.activity.model;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.KeyboardUtils2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import app.core.AppInitializer;

public class VIPProduct implements Serializable {

  private float discount;
  private String discount_label;
  private String discount_label_background;
  private String discount_price;
  private String duration;
  private int first_duration;
  private String first_price;
  private boolean hot;
  private String id;
  private String name;
  private String price;
  private String original_price;
  private int quota;
  private String type;
  private boolean is_special_price;//保存是否是优惠价格
  private String price_box_background;
  private String price_box_unselected_background;
  private boolean auto;
  private boolean selected;
  private boolean isCoupon;

  public float getDiscount() {
    return discount;
  }

  /**
   * In English the label shows the percentage taken off; other languages show the fraction times
   * ten with at most one decimal. Both append discount_name.
   */
  public String getDiscountName() {
    String language = KeyboardUtils2.getLanguage(AppInitializer.getContext()).toLowerCase();
    if (language.contains("en")) {
      // A discount of 0.8 yields 100 - 80 = 20. The int cast truncates toward zero, so float error
      // just below a whole number drops to the lower integer.
      int discount = (int) (100 - this.discount * 100);
      return discount + AppInitializer.getContext().getString(R.string.discount_name);
    } else {
      // new BigDecimal(float) takes the float's exact binary value, and "#.#" rounds the product
      // to one decimal: 0.8 gives 8 and 0.85 gives 8.5.
      BigDecimal bigDecimal = new BigDecimal(discount);
      BigDecimal divide = bigDecimal.multiply(new BigDecimal(10));

      DecimalFormat df = new DecimalFormat("#.#");

      String discountValue = df.format(divide);
      return discountValue + AppInitializer.getContext().getString(R.string.discount_name);
    }
  }

  public String getDiscount_label() {
    return discount_label;
  }

  public String getDiscount_label_background() {
    return discount_label_background;
  }

  public String getDiscount_price() {
    return discount_price;
  }

  public String getDuration() {
    return duration;
  }

  /**
   * Chooses a template by first_duration. A value of 30 uses the monthly text with first_price, a
   * plan label and the regular price; 90 and 365 use the quarterly and yearly texts with
   * first_price only. Any other value, including an unset 0, uses the limited-time text.
   */
  public String getFirstDiscountDesc() {
    if (first_duration == 30) {
      // Only a type of exactly "2" gives "VIP"; every other value, null included, gives "SVIP".
      String vipType = "2".equals(type) ? "VIP" : "SVIP";
      return String.format(AppInitializer.getContext().getResources().getString(R.string.first_month_discount), first_price,
          vipType, price);
    } else if (first_duration == 90) {
      return String.format(AppInitializer.getContext().getResources().getString(R.string.first_quarter_discount), first_price);
    } else if (first_duration == 365) {
      return String.format(AppInitializer.getContext().getResources().getString(R.string.first_year_discount), first_price);
    } else {
      return String.format(AppInitializer.getContext().getString(R.string.limited_time_offer), first_price);
    }
  }

  public int getFirst_duration() {
    return first_duration;
  }

  public String getFirst_price() {
    return first_price;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getOriginal_price() {
    return original_price;
  }

  public String getPrice() {
    return price;
  }

  public String getPrice_box_background() {
    return price_box_background;
  }

  public String getPrice_box_unselected_background() {
    return price_box_unselected_background;
  }

  public int getQuota() {
    return quota;
  }

  /**
   * Returns "0" for a zero quota, and the quota plus doc_quota_unit when it is below base.
   * Otherwise it returns quota / base with at most one decimal, followed by doc_quota_wan and
   * doc_quota_unit: with base 10000, 15000 gives 1.5 and 12345 gives 1.2.
   */
  public String getQuotaByUnit(long base) {  // 英文语言中以千为单位
    if (quota == 0) return "0";
    String language = KeyboardUtils2.getLanguage(AppInitializer.getContext()).toLowerCase();
    // In English the caller's base is ignored and 1000 is used, so 2500 becomes 2.5 units.
    if (language.contains("en")) {
      base = 1000;
    }
    BigDecimal bigDecimal = new BigDecimal(quota);
    // BigDecimal.divide with no scale throws ArithmeticException when base is 0 or the quotient
    // never terminates, as with base 3. The division runs before the quota < base check, so it
    // throws even for small quotas.
    BigDecimal divide = bigDecimal.divide(new BigDecimal(base));

    DecimalFormat df = new DecimalFormat("#.#");

    if (quota < base) {
      String docQuota = quota + AppInitializer.getContext().getString(R.string.doc_quota_unit);
      return docQuota;
    }

    String quotaValue = df.format(divide);
    String docQuota = quotaValue + AppInitializer.getContext().getString(R.string.doc_quota_wan) +
        AppInitializer.getContext().getString(R.string.doc_quota_unit);
    return docQuota;
  }

  public String getType() {
    return type;
  }

  public boolean isAuto() {
    return auto;
  }

  public boolean isCoupon() {
    return isCoupon;
  }

  /**
   * A discount of 0 (the default when never set) or any negative value counts as no discount.
   */
  public boolean isDiscount() {
    return discount > 0;
  }

  public boolean isHot() {
    return hot;
  }

  public boolean isIs_special_price() {
    return is_special_price;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setAuto(boolean auto) {
    this.auto = auto;
  }

  public void setCoupon(boolean coupon) {
    isCoupon = coupon;
  }

  public void setDiscount(float discount) {
    this.discount = discount;
  }

  public void setDiscount_label(String discount_label) {
    this.discount_label = discount_label;
  }

  public void setDiscount_label_background(String discount_label_background) {
    this.discount_label_background = discount_label_background;
  }

  public void setDiscount_price(String discount_price) {
    this.discount_price = discount_price;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public void setFirst_duration(int first_duration) {
    this.first_duration = first_duration;
  }

  public void setFirst_price(String first_price) {
    this.first_price = first_price;
  }

  public void setHot(boolean hot) {
    this.hot = hot;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setIs_special_price(boolean is_special_price) {
    this.is_special_price = is_special_price;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setOriginal_price(String original_price) {
    this.original_price = original_price;
  }

  public void setPrice(String price) {
    this.price = price;
  }

  public void setPrice_box_background(String price_box_background) {
    this.price_box_background = price_box_background;
  }

  public void setPrice_box_unselected_background(String price_box_unselected_background) {
    this.price_box_unselected_background = price_box_unselected_background;
  }

  public void setQuota(int quota) {
    this.quota = quota;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setType(String type) {
    this.type = type;
  }
}
