/*
 * Holds a user's account data: identity and token, VIP and super-VIP state and expiry, and
 * remaining quotas for comic translation, conversations, downloads and document translation.
 * Almost every member is a plain getter or setter. The one derived value is
 * getTotal_doc_translate_remain_String, which reads the app language through KeyboardUtils2 and
 * AppInitializer's context and formats the remaining document quota in scaled units using string
 * resources. Because the class is Serializable, the whole object can be passed or stored at once.
 */
package com.evvabex.activity.model;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.KeyboardUtils2;

import app.core.AppInitializer;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private String action;
    private long created_at;
    private String email;
    /**
     * token sits in the same Serializable object as the profile fields, so serializing a UserInfo
     * writes it out too.
     */
    private String token;
    private String avatar;
    private String name;
    private String id;
    private String phone_num;
    private String cloud_num;
    /**
     * UserCenter also has page_favorite_count and reading_page_count, where the favorite count is
     * a String. The two classes hold separate values, each set through its own setters.
     */
    private long page_favorite_count;
    private int reading_page_count;
    private boolean has_password;

    /**
     * The take_effect flags are ints, not booleans, so callers compare them against numbers; they
     * default to 0 when never set.
     */
    private int svip_take_effect; // 超级vip是否已生效
    private String svip_time; // 超级会员服务到期时间
    /**
     * Expiry is held both as Strings (svip_time, vip_time) and as longs (xy_svip_expire,
     * xy_vip_expire). Each is set on its own, and nothing here keeps the pairs consistent.
     */
    private long xy_svip_expire; // xy超级vip到期时间
    private int vip_take_effect; // vip是否已生效
    private String vip_time; // vip会员服务到期时间
    private long xy_vip_expire; // xy vip到期时间
    private String vip_type;
    /**
     * The setters for isVIP and isAutoRenewal are setVIP and setAutoRenewal, which drop the
     * field's "is" prefix.
     */
    private boolean isVIP; //是否为vip
    /**
     * The three comic counters are stored apart; nothing here sums comic_translate_free and
     * comic_translate_vip into comic_translate.
     */
    private int comic_translate; // 漫画翻译次数
    private int comic_translate_free; // 免费
    private int comic_translate_vip; // vip
    private boolean isAutoRenewal; // 是否开启了自动续费
    private int translation_count;

    private int free_download_count; // 免费下载
    private int free_download_times_remain; // 免费剩余次数
    /**
     * This raw count is what getTotal_doc_translate_remain_String scales for display. It is a
     * long, unlike the int conversation counters.
     */
    private long total_doc_translate_remain;
    private int free_conversation_times_remain; // 免费对话次数
    private int vip_conversation_remain; // vip对话次数
    private int total_conversation_remain;
    private int total_conversation_addition_remain; // AI对话增加剩余次数
    private long vip_doc_download_remain;
    private long total_doc_addition_remain; // 会员增加剩余
    private long user_quota_update_time;

    /**
     * quota_update_time is a boxed Long and may be null, unlike user_quota_update_time, which
     * defaults to 0. Unboxing a null getQuota_update_time() result throws NullPointerException.
     */
    private Long quota_update_time;

    private int point_effect; //积分服务是否生效

    private String platform_name;

    public String getAction() {
        return action;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCloud_num() {
        return cloud_num;
    }

    public int getComicTranslate() {
        return comic_translate;
    }

    public int getComicTranslateFree() {
        return comic_translate_free;
    }

    public int getComicTranslateVip() {
        return comic_translate_vip;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String getEmail() {
        return email;
    }

    public int getFree_conversation_times_remain() {
        return free_conversation_times_remain;
    }

    public int getFree_download_count() {
        return free_download_count;
    }

    public int getFree_download_times_remain() {
        return free_download_times_remain;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getPage_favorite_count() {
        return page_favorite_count;
    }

    public String getPhone_num() {
        return phone_num;
    }

    public String getPlatform_name() {
        return platform_name;
    }

    public int getPoint_effect() {
        return point_effect;
    }

    public Long getQuota_update_time() {
        return quota_update_time;
    }

    public int getReading_page_count() {
        return reading_page_count;
    }

    public int getSvip_take_effect() {
        return svip_take_effect;
    }

    public String getSvip_time() {
        return svip_time;
    }

    public String getToken() {
        return token;
    }

    public int getTotal_conversation_addition_remain() {
        return total_conversation_addition_remain;
    }

    public int getTotal_conversation_remain() {
        return total_conversation_remain;
    }

    public long getTotal_doc_addition_remain() {
        return total_doc_addition_remain;
    }

    public long getTotal_doc_translate_remain() {
        return total_doc_translate_remain;
    }

    /**
     * Builds a display string for the remaining document quota. It picks a base of 1000 when the
     * app language contains "en" and 10000 otherwise, then shows small counts as they are and
     * larger ones in units of that base with up to two decimals.
     */
    public String getTotal_doc_translate_remain_String() {
        try {
            int base;
            // The language is lowercased so the "en" test ignores case. If getLanguage returns
            // null, toLowerCase throws and the catch below returns the plain count.
            String language = KeyboardUtils2.getLanguage(AppInitializer.getContext()).toLowerCase();
            if (language.contains("en")) {
                base = 1000;
            } else {
                base = 10000;
            }
            // Counts below one hundredth of the base come back as plain digits: with base 10000,
            // 50 gives "50"; with base 1000, 5 gives "5". Negative counts also take this branch.
            if (total_doc_translate_remain < base / 100)
                return total_doc_translate_remain + "";
            // value is the quota in hundredths of a base unit, found by integer division. With
            // base 10000, 12345 gives 1234500 / 10000 = 123, that is 1.23 units, and 150 gives 1,
            // that is 0.01.
            long value = total_doc_translate_remain * 100L / base;
            // A whole number of units skips the decimal format: 30000 with base 10000 gives value
            // 300, shown as 3 followed by the doc_quota_wan text. Otherwise value / 100.0, such as
            // 2.5 for 2500 with base 1000, goes through doc_quota_words_format.
            if (value % 100 == 0)
                return (value / 100) + AppInitializer.getContext().getString(R.string.doc_quota_wan);
            else
                return AppInitializer.getContext().getString(R.string.doc_quota_words_format, value * 1.0 / 100.0)
                        + AppInitializer.getContext().getString(R.string.doc_quota_wan);
        } catch (Exception e) {
            // Any failure while reading the language or resources, or while formatting, falls back
            // to the raw count as a string.
            return total_doc_translate_remain + "";
        }
    }

    public int getTranslation_count() {
        return translation_count;
    }

    public long getUser_quota_update_time() {
        return user_quota_update_time;
    }

    public int getVip_conversation_remain() {
        return vip_conversation_remain;
    }

    public long getVip_doc_download_remain() {
        return vip_doc_download_remain;
    }

    public int getVip_take_effect() {
        return vip_take_effect;
    }

    public String getVip_time() {
        return vip_time;
    }

    public String getVip_type() {
        return vip_type;
    }

    public long getXy_svip_expire() {
        return xy_svip_expire;
    }

    public long getXy_vip_expire() {
        return xy_vip_expire;
    }

    public boolean isAutoRenewal() {
        return isAutoRenewal;
    }

    public boolean isHas_password() {
        return has_password;
    }

    public boolean isVIP() {
        return isVIP;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAutoRenewal(boolean autoRenewal) {
        isAutoRenewal = autoRenewal;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCloud_num(String cloud_num) {
        this.cloud_num = cloud_num;
    }

    public void setComicTranslate(int comic_translate) {
        this.comic_translate = comic_translate;
    }

    public void setComicTranslateFree(int comic_translate_free) {
        this.comic_translate_free = comic_translate_free;
    }

    public void setComicTranslateVip(int comic_translate_vip) {
        this.comic_translate_vip = comic_translate_vip;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFree_conversation_times_remain(int free_conversation_times_remain) {
        this.free_conversation_times_remain = free_conversation_times_remain;
    }

    public void setFree_download_count(int free_download_count) {
        this.free_download_count = free_download_count;
    }

    public void setFree_download_times_remain(int free_download_times_remain) {
        this.free_download_times_remain = free_download_times_remain;
    }

    public void setHas_password(boolean has_password) {
        this.has_password = has_password;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPage_favorite_count(long page_favorite_count) {
        this.page_favorite_count = page_favorite_count;
    }

    public void setPhone_num(String phone_num) {
        this.phone_num = phone_num;
    }

    public void setPlatform_name(String platform_name) {
        this.platform_name = platform_name;
    }

    public void setPoint_effect(int point_effect) {
        this.point_effect = point_effect;
    }

    public void setQuota_update_time(Long quota_update_time) {
        this.quota_update_time = quota_update_time;
    }

    public void setReading_page_count(int reading_page_count) {
        this.reading_page_count = reading_page_count;
    }

    public void setSvip_take_effect(int svip_take_effect) {
        this.svip_take_effect = svip_take_effect;
    }

    public void setSvip_time(String svip_time) {
        this.svip_time = svip_time;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTotal_conversation_addition_remain(int total_conversation_addition_remain) {
        this.total_conversation_addition_remain = total_conversation_addition_remain;
    }

    public void setTotal_conversation_remain(int total_conversation_remain) {
        this.total_conversation_remain = total_conversation_remain;
    }

    public void setTotal_doc_addition_remain(long total_doc_addition_remain) {
        this.total_doc_addition_remain = total_doc_addition_remain;
    }

    public void setTotal_doc_translate_remain(long total_doc_translate_remain) {
        this.total_doc_translate_remain = total_doc_translate_remain;
    }

    public void setTranslation_count(int translation_count) {
        this.translation_count = translation_count;
    }

    public void setUser_quota_update_time(long user_quota_update_time) {
        this.user_quota_update_time = user_quota_update_time;
    }

    public void setVIP(boolean VIP) {
        isVIP = VIP;
    }

    public void setVip_conversation_remain(int vip_conversation_remain) {
        this.vip_conversation_remain = vip_conversation_remain;
    }

    public void setVip_doc_download_remain(long vip_doc_download_remain) {
        this.vip_doc_download_remain = vip_doc_download_remain;
    }

    public void setVip_take_effect(int vip_take_effect) {
        this.vip_take_effect = vip_take_effect;
    }

    public void setVip_time(String vip_time) {
        this.vip_time = vip_time;
    }

    public void setVip_type(String vip_type) {
        this.vip_type = vip_type;
    }

    public void setXy_svip_expire(long xy_svip_expire) {
        this.xy_svip_expire = xy_svip_expire;
    }

    public void setXy_vip_expire(long xy_vip_expire) {
        this.xy_vip_expire = xy_vip_expire;
    }
}
