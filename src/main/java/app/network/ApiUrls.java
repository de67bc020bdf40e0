/*
 * Holds the app's endpoint and web page addresses as public, non-final static strings, so any code
 * can read them and reassign them while the app runs. RequestSigner, for example, compares the
 * active biz URL with bizDevelopUrl to choose a signing key. Several page addresses are built from
 * siteUrl when the class is initialised, and getPrivacyUrl picks a policy page by language code.
 */
package app.network;

import com.evvabex.activity.common.AppConstant;

/** Central URL registry for API endpoints and web pages. */
public abstract class ApiUrls {
    /** Base URL of the translation API gateway. */
    public static String apiBaseUrl = "https://translate.api.example";
    /** Secondary service domain. */
    public static String lingoCloudUrl = "https://portal.site.example";
    /** Main API domain (develop environment) */
    public static String apiDevelopUrl = "https://translate-develop.dev.example";
    public static String adUrl = "https://ad.site.example/";
    public static String bizUrl = "https://biz.site.example/";
    public static String bizDevelopUrl = "https://biz-develop.dev.example/";
    public static String siteUrl = "https://site.example";
    /**
     * Concatenated once during class initialisation, so assigning a new siteUrl later does not
     * change this field or the other siteUrl-based fields.
     */
    public static String aboutUsUrl = siteUrl + "/app/aboutus_v2.html";

    public static String aboutCloudUrl = siteUrl + "/app/about_cloud.html";
    public static String fancyTranslationUrl =
            "http://www.site.example/fancy_translation/?ostype=android&from=submit#/god";

    public static String mvpUrl = siteUrl + "/app/mvp.html?ostype=android";

    /**
     * Ends with its query key and an empty value, so a value must be appended to form a usable
     * link. shareWatchUrl, shareUploaderUrl and the lang-suffixed pages below have the same shape.
     */
    public static String readingShareUrl = siteUrl + "/app/reading_share.html?u=";
    public static String deactivateAccountUrl =
            "https://cdn-web.site.example/flying-blade/formal/pages/account/deactivate_account.html";

    public static String helpWikiUrl =
            "https://docs.example/wiki/Kvy8wyDCIiZSGVkQYmtcmF9GnFh?from=from_copylink";

    public static String vipProtocolUrl = siteUrl + "/app/vipprotocal.html";

    public static String shareWatchUrl =
            "https://fanyi.site.example/shareH5/watch.html?id=";
    public static String shareUploaderUrl = "https://fanyi.site.example/shareH5/uploader.html?id=";

    public static String dictUrl = "https://fanyi.site.example/dict/?dict=TEXT&lang=";

    public static String defaultLinkImageUrl = "http://www.site.example/imgs/link_default_img.png";
    public static String userPrivacyUrl =
            "https://cdn-web.site.example/flying-blade/formal/pages/app/agreement/zh-cn/user_privacy.html";

    public static String userUsageUrl = "https://site.example/app/user_usage.html";

    public static String vipPayRuleUrl = "http://www.site.example/app/vip_pay_rule.html?lang=";

    public static String pcDocTranslateUrl = "http://www.site.example/app/pc_doc_trs.html?lang=";

    public static String openDocAppUrl = "http://www.site.example/app/open_doc_app.html?lang=";

    public static String accountingRulesUrl = "http://www.site.example/app/doc_accounting_rules.html?lang=";

    public static String bingSearchUrl = "https://cn.bing.com/search?setlang=en&cc=cn&q=";

    public static String ttsUrl = "https://tts.api.example/tts";

    /** Returns the privacy policy URL for the given language code. */
    public static String getPrivacyUrl(String lang) {
        // Because equals is called on the constant, a null lang throws no exception and falls
        // through to the default. For example, LANG_EN gives the global English page, while null
        // or an unmatched code gives the zh-cn page.
        if (AppConstant.LANG_ZH.equals(lang)) {
            return "https://cdn-web.site.example/flying-blade/formal/pages/app/agreement/zh-cn/user_privacy.html";
        }
        if (AppConstant.LANG_EN.equals(lang)) {
            return "https://cdn-web.site.example/flying-blade/formal/pages/global/agreement/en/user_privacy.html";
        }
        if (AppConstant.LANG_JP.equals(lang)) {
            return "https://cdn-web.site.example/flying-blade/formal/pages/global/agreement/ja/user_privacy.html";
        }
        // Default for any other code; it is the same text as the LANG_ZH page and as
        // userPrivacyUrl.
        return "https://cdn-web.site.example/flying-blade/formal/pages/app/agreement/zh-cn/user_privacy.html";
    }

    /** TTS endpoint (develop environment) */
    public static String ttsDevelopUrl = "https://tts-develop.dev.example/tts";
}
