/*
 * Builds JSON property objects for analytics events and hands them to AppLog.onEventV3. Callers
 * choose a helper by the shape of the event: a single key and value, a prebuilt object, or a
 * domain method that reads user, session and language singletons to fill the properties. Failures
 * while filling properties are caught. The AI search and web translation helpers still send
 * whatever was filled, while the others drop the event. Recharge tracking keeps the last product
 * in a static field, so a follow-up call with null reports success for that product.
 */
package com.evvabex.activity.utils;

import android.text.TextUtils;

import com.bytedance.applog.AppLog;
import com.evvabex.activity.interpreter.session.TextWords;
import com.evvabex.activity.model.VIPProduct;

import app.core.AppInitializer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataTrackingUtil {

    /**
     * Wraps one key and value into an object; if the put fails, the event is not sent and only a
     * stack trace is printed.
     */
    public static void trackEvent(String event, String key, String value) {
        try {
            JSONObject object = new JSONObject();
            object.put(key, value);
            AppLog.onEventV3(event, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void trackAiSearchByCondition(String fandom, String includeTags, String excludeTags, String sort,
        String language, String url) {
        // The object is built outside the try, so an exception from any put, such as a failing
        // user lookup, still sends the fields filled before it.
        JSONObject properties = new JSONObject();
        try {
            properties.put("fandom", fandom);
            properties.put("include_tags", includeTags);
            properties.put("exclude_tags", excludeTags);
            properties.put("sort", sort);
            properties.put("language", language);
            properties.put("user_id", UserManager.getInstance().getUserId());
            properties.put("url", url);
        } catch (Exception e) {
            Logger.d("DataTrackingUtil aiSearchByCondition error: " + e.getMessage());
        }
        trackEventObject("ai_search_by_condition", properties);
    }

    public static void trackAiSearchByLanguage(String query, String url) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("query", query);
            properties.put("user_id", UserManager.getInstance().getUserId());
            properties.put("url", url);
        } catch (Exception e) {
            Logger.d("DataTrackingUtil aiSearchByLanguage error: " + e.getMessage());
        }
        trackEventObject("ai_search_by_language", properties);
    }

    public static void trackSimpleEvent(String event) {
        AppLog.onEventV3(event);
    }

    public static void trackEventObject(String event, JSONObject object) {
        AppLog.onEventV3(event, object);
    }

    /**
     * This overload of trackEvent forwards a prebuilt object unchanged to trackEventObject.
     */
    public static void trackEvent(String event, JSONObject object) {
        trackEventObject(event, object);
    }

    public static void trackEventWithParam(String event, String key, String value) {
        trackEvent(event, key, value);
    }

    /**
     * Holds the product from the most recent non-null trackRechargeSuccess call and is shared
     * across calls; it is read when the method is later called with null.
     */
    private static VIPProduct lastVipProduct;

    /**
     * Called with a product when the user taps pay, it stores the product and sends click_pay.
     * Called with null afterwards, it reuses the stored product and sends the success event for
     * that type. With no stored product, the type check throws, the exception is caught and
     * nothing is sent. Type codes 4 and 2 map to svip and vip order names, 5 maps to a quota
     * label, and 3 maps to a one-off price.
     */
    public static void trackRechargeSuccess(VIPProduct vipProduct, String payType) {
        try {
            JSONObject object = new JSONObject();
            String event;
            boolean isSucc = false;
            if (vipProduct == null) {
                vipProduct = lastVipProduct;
                isSucc = true;
            } else {
                lastVipProduct = vipProduct;
            }
            // Auto-renewing takes precedence over coupon, and coupon over duration; a fixed
            // duration other than 30, 90, 180 or 365 leaves order_type unset.
            if ("4".equals(vipProduct.getType())) {
                if (vipProduct.isAuto()) {
                    object.put("order_type", "monthlysvip");
                } else if (vipProduct.isCoupon()) {
                    object.put("order_type", "voucher_svip_" + vipProduct.getDuration());
                } else {
                    if ("30".equals(vipProduct.getDuration())) {
                        object.put("order_type", "monsvip");
                    } else if ("90".equals(vipProduct.getDuration())) {
                        object.put("order_type", "seasonsvip");
                    } else if ("180".equals(vipProduct.getDuration())) {
                        object.put("order_type", "halfyearsvip");
                    } else if ("365".equals(vipProduct.getDuration())) {
                        object.put("order_type", "yearsvip");
                    }
                }
                // Success also fires a separate success_purchase_member event that carries the
                // price.
                if (isSucc) {
                    event = "recharge_vip_success";
                    DataTrackingUtil.trackEvent("success_purchase_member", "amount", vipProduct.getPrice());
                } else {
                    event = "click_pay";
                }
            } else if ("2".equals(vipProduct.getType())) {
                if (vipProduct.isAuto()) {
                    object.put("order_type", "monthlyvip");
                } else if (vipProduct.isCoupon()) {
                    object.put("order_type", "voucher_vip_" + vipProduct.getDuration());
                }else {
                    if ("30".equals(vipProduct.getDuration())) {
                        object.put("order_type", "monvip");
                    } else if ("90".equals(vipProduct.getDuration())) {
                        object.put("order_type", "seasonvip");
                    } else if ("180".equals(vipProduct.getDuration())) {
                        object.put("order_type", "halfyearvip");
                    } else if ("365".equals(vipProduct.getDuration())) {
                        object.put("order_type", "yearvip");
                    }
                }
                if (isSucc) {
                    event = "recharge_vip_success";
                    DataTrackingUtil.trackEvent("success_purchase_member", "amount", vipProduct.getPrice());
                } else {
                    event = "click_pay";
                }
            } else if ("5".equals(vipProduct.getType())) {
                // The quota is divided by 10000 and given a w suffix; with an integral quota,
                // 50000 gives 5w and 15000 truncates to 1w.
                object.put("order_type", (vipProduct.getQuota() / 10000) + "w");
                if (isSucc) {
                    event = "recharge_doc_success";
                } else {
                    event = "click_pay";
                }
            } else if ("3".equals(vipProduct.getType())) {
                // One-off purchases report the price as a string under order_price and send no
                // success_purchase_member event.
                if (isSucc) {
                    event = "once_pay_doc";
                } else {
                    event = "click_pay";
                }
                object.put("order_price", String.valueOf(vipProduct.getPrice()));
            } else {
                // Any other type code sends click_pay, even when the method is called with null.
                event = "click_pay";
            }
            // The payment method is recorded only for success events, and only for the two
            // recognised payType values.
            if (!"click_pay".equals(event)) {
                if ("alipay".equals(payType)) {
                    object.put("pay_type", "alipay");
                } else if ("weixinpay".equals(payType)) {
                    object.put("pay_type", "weixin");
                }
            }
            object.put("amount", vipProduct.getPrice());
            DataTrackingUtil.trackEventObject(event, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the current A/B group to a trial order type and price, defaulting to the 1-yuan vip
     * trial. It then sends the launch success event followed by success_purchase_member. An
     * exception silently drops any event not yet sent.
     */
    public static void trackTrialVipAtLaunch() {
        try {
            JSONObject object = new JSONObject();
            String price;
            if (TextUtils.equals(AppInitializer.abGroup, "experiment3_group")) {
                object.put("order_type", "3yuantrail_vip");
                price = "3";
            } else if (TextUtils.equals(AppInitializer.abGroup, "expirement_vip") ||
                    TextUtils.equals(AppInitializer.abGroup, "stay_vip")) {
                object.put("order_type", "1yuantrail_vip");
                price = "1";
            } else if (TextUtils.equals(AppInitializer.abGroup, "expirement_svip")) {
                object.put("order_type", "1yuantrail_svip");
                price = "1";
            } else if (TextUtils.equals(AppInitializer.abGroup, "experiment5_group")) {
                object.put("order_type", "5yuantrail_vip");
                price = "5";
            } else {
                object.put("order_type", "1yuantrail_vip");
                price = "1";
            }
            object.put("amount", price);
            // Compares the stored A/B config value with the SSID that AppLog reports now. Equal
            // values give "0"; anything else gives "1", including when only one of them is null.
            if (TextUtils.equals(AppInitializer.abConfigValue, AppLog.getSsid())) {
                object.put("ssid_ischanged", "0"); // ssid没变化
            } else {
                object.put("ssid_ischanged", "1"); // ssid变化
            }
            DataTrackingUtil.trackEventObject("recharge_trail_vip_success_at_launch", object);
            DataTrackingUtil.trackEvent("success_purchase_member", "amount", price);
        } catch (Exception e) {
        }
    }

    public static void trackSetDefaultScenario(String scenario) {
        DataTrackingUtil.trackEvent("set_default_scenario", "scenario", scenario);
    }

    public static void setUserUniqueId(String uniqueId) {
        AppLog.setUserUniqueID(uniqueId);
    }

    /**
     * The model is lingocloud when aiType is 0 and llmg otherwise. translate_style is added only
     * for llmg, and only when a text style is set, while prompt is added for either model. Any
     * failure, such as a null textWords, drops the event silently.
     */
    public static void trackTextTranslation(TextWords textWords) {
        try {
            JSONObject object = new JSONObject();
            object.put("source", textWords.getLanguage());
            object.put("target", textWords.getTargetlanguage());
            if (AppSession.Companion.getInstance().getTextStyle() != null) {
                object.put("prompt", AppSession.Companion.getInstance().getTextStyle().getSystem_prompt());
            }
            if (textWords.getAiType() == 0) {
                object.put("model", "lingocloud");
            } else {
                object.put("model", "llmg");
                if (AppSession.Companion.getInstance().getTextStyle() != null) {
                    object.put("translate_style", AppSession.Companion.getInstance().getTextStyle().get_id());
                }
            }
            DataTrackingUtil.trackEventObject("text_translation", object);
        } catch (Exception e) {
        }
    }

    /**
     * Fields are added in order; a failure such as a null web language stops the filling, but the
     * partial object is still sent.
     */
    public static void trackWebTranslation(String path,String url) {
        JSONObject obj=new JSONObject();
        try {
            obj.put("path", path);
            obj.put("url", url);
            if (AppSession.Companion.getInstance().getWebStyle()!= null) {
                obj.put("prompt", AppSession.Companion.getInstance().getWebStyle().getSystem_prompt());
            }
            obj.put("source", LanguageManager.Companion.getInstance().getWebLanguage1().getLanguage_code());
            obj.put("target", LanguageManager.Companion.getInstance().getWebLanguage2().getLanguage_code());

            // Users with no info, or who are not VIP, count as free; among VIPs, only a vip_type
            // of exactly svip reports svip, and anything else reports vip.
            if (UserManager.getInstance().getUserInfo() != null && UserManager.getInstance().getUserInfo().isVIP()) {
                if (UserManager.getInstance().getUserInfo().getVip_type().equals("svip")) {
                    obj.put("user_type", "svip");
                }else {
                    obj.put("user_type", "vip");
                }
            } else {
                obj.put("user_type", "free");
            }
        } catch (Exception e) {
        }
        DataTrackingUtil.trackEventObject("web_translation", obj);
    }
}
