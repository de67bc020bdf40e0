/*
 * Keeps the process-wide current host that most server endpoints are built from, together with the
 * alternate and business hosts and a set of fixed CDN config URLs. The single instance restores
 * the host from the "api_domain_type" preference when it is built and records the current network
 * type. It then registers a connectivity receiver that runs measureDomainSpeed when the network
 * type changes or a VPN appears. measureDomainSpeed races two translator requests whose callbacks
 * call setBaseUrl with the faster host, while setDomainType sets and persists a host directly.
 * Every URL is computed on each read, so callers see a host switch immediately.
 */
package com.evvabex.activity.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.text.TextUtils
import app.core.AppInitializer
import app.network.ApiClient
import app.network.ApiUrls
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.interpreter.util.SdkUtil
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

class UrlManager {

    companion object {
        /**
         * The instance is taken from SingletonHolder when the companion initializes. The first use
         * of either accessor therefore constructs the manager and runs init, including the
         * receiver registration.
         */
        private val sharedInstance = SingletonHolder.getManager()
        @JvmStatic
        fun getInstance(): UrlManager = sharedInstance

        fun instance(): UrlManager = sharedInstance

        /**
         * Exposes the companion object itself as a static field for Java callers.
         */
        @JvmField
        val COMPANION = this
    }

    private object SingletonHolder {
        private val shortInstance = UrlManager()
        fun getManager(): UrlManager = shortInstance
    }

    interface SpeedListener {
        fun onSpeedTestStarted()
        /**
         * oldTime is the apiBaseUrl probe's time and newTime the lingoCloudUrl probe's, with 99999
         * for a failed probe. baseUrl is the host after the switch.
         */
        fun onSpeedResult(baseUrl: String, oldTime: Long, newTime: Long)
    }

    private var baseUrl: String = ApiUrls.apiBaseUrl
    private var speedListener: SpeedListener? = null
    /**
     * -1 means no available network; any other value is a ConnectivityManager network type.
     */
    private var networkType: Int = -1
    /**
     * The initial 1 is always replaced in init by the stored preference, which defaults to 0.
     */
    private var domainType: Int = 1

    init {
        domainType = PreferenceHelper.get(AppInitializer.context, "api_domain_type", 0)  // 0接口 1灵犀
        // Any stored value other than 1 keeps apiBaseUrl.
        if (domainType == 1) baseUrl = ApiUrls.lingoCloudUrl


        try {
            val manager = AppInitializer.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = manager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isAvailable) {
                // With no available network the field stays -1, so the first broadcast that has a
                // network counts as a change and starts a speed test.
                networkType = networkInfo.type
            }
        } catch (e: Exception) { }


        // 监听网络变化，更换基础域名
        val receiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    if (context != null) {
                        // While either flag is false, broadcasts are ignored and networkType is
                        // not updated, so the first broadcast after enabling compares against a
                        // possibly old type.
                        if (AppInitializer.netAutoChoiceEnabled && AppInitializer.netAutoChoiceChange) {
                            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val networkInfo: NetworkInfo? = manager.activeNetworkInfo
                            if (networkInfo != null && networkInfo.isAvailable) {
                                if (networkType != networkInfo.type) {
                                    networkType = networkInfo.type
                                    measureDomainSpeed()
                                } else if (networkType != ConnectivityManager.TYPE_VPN) {
                                    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                                    // If the network has no capabilities, this throws; the catch
                                    // below swallows it and networkType stays unchanged.
                                    if (capabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                        networkType = ConnectivityManager.TYPE_VPN
                                        measureDomainSpeed()
                                    }
                                }
                            } else {
                                // Resetting to -1 makes the next available network always look
                                // like a change.
                                networkType = -1
                            }
                        }
                    }
                } catch (e: Exception) { }
            }
        }

        try {
            //动态注册广播
            val filter = IntentFilter()
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            AppInitializer.context.registerReceiver(receiver, filter)
        } catch (e: Exception) { }
    }


    /**
     * Does nothing while the develop host is active. Otherwise it always probes both apiBaseUrl
     * and lingoCloudUrl with the same body, whatever the current host is. It returns before either
     * answers, and the second callback to finish makes the choice.
     */
    fun measureDomainSpeed() {
        // 开发版，不测速
        if (baseUrl == ApiUrls.apiDevelopUrl) return

        // The listener is told on the caller's thread, before any request is queued.
        speedListener?.onSpeedTestStarted()

        val body = JSONObject()
        try {
            body.put("trans_type", "en2zh")
            body.put("source", "net speed")
            body.put("replaced", "true")
            body.put("cached", "true")

            // request_id joins the device id with the current milliseconds, so tests started in
            // different milliseconds get distinct ids.
            val device_id = SdkUtil.getDeviceId(AppInitializer.context)
            body.put("device_id", device_id)
            body.put("request_id", device_id + "_" + System.currentTimeMillis())
            body.put("dict", false)
            body.put("media", AppConstant.MEDIA_TEXT)
        } catch (e: JSONException) {
            // A JSON error is only printed; both requests are still sent with the fields put so
            // far.
            e.printStackTrace()
        }

        // 开始测网速                       测试当前域名可能失败
        val call1 = ApiClient.getInstance().postCall(ApiUrls.apiBaseUrl + "/v1/translator",
                body, 5000L)
        // Both slots start at 0, meaning "not finished". They are handed crosswise to the two
        // callbacks, so each writes its own slot and reads the other's.
        val oldTime = Ref.LongRef()
        val startTime1 = Ref.LongRef()
        // Timing runs from just before the request is queued until the callback has parsed the
        // body.
        startTime1.element = System.currentTimeMillis()
        val newTime = Ref.LongRef()

        call1.enqueue(DomainSpeedCallbackPrimary(oldTime, newTime, this, startTime1))



        // 开始测网速                         测试备用域名可能失败
        val call2 = ApiClient.getInstance().postCall(ApiUrls.lingoCloudUrl + "/v1/translator",
                body, 5000L)
        val startTime2 = Ref.LongRef()
        startTime2.element = System.currentTimeMillis()

        // The slots are swapped compared with the primary callback, so newTime is this probe's own
        // slot.
        call2.enqueue(DomainSpeedCallbackSecondary(newTime, oldTime, this, startTime2))

    }


    /**
     * Updates networkType only when a network is available and then always runs a speed test,
     * without the AppInitializer flags that the receiver checks.
     */
    fun refreshNetworkState() {
        try {
            val manager = AppInitializer.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = manager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isAvailable) {
                networkType = networkInfo.type
            }
            measureDomainSpeed()

        } catch (e: Exception) {}
    }


    // getters & setters
    fun setBaseUrl(url: String) {
        // Changes only the current host. Nothing is persisted and domainType is untouched, so a
        // speed-test switch lasts until the process restarts or setDomainType runs.
        this.baseUrl = url
    }

    fun setSpeedListener(speedListener: SpeedListener?) {
        this.speedListener = speedListener
    }

    fun getSpeedListener(): SpeedListener? {
        return speedListener
    }

    /**
     * Type 1 selects lingoCloudUrl, while 0 and any other value select apiBaseUrl. The alternate
     * and business hosts get the same values in every branch. The type is stored as given and read
     * back the next time the manager is built.
     */
    fun setDomainType(type: Int) {
        if (type == 0) {
            baseUrl = ApiUrls.apiBaseUrl
            alternateBaseUrl = ApiUrls.adUrl
            thirdBaseUrl = ApiUrls.bizUrl
        } else if (type == 1) {
            baseUrl = ApiUrls.lingoCloudUrl
            alternateBaseUrl = ApiUrls.adUrl
            thirdBaseUrl = ApiUrls.bizUrl
        } else {
            baseUrl = ApiUrls.apiBaseUrl
            alternateBaseUrl = ApiUrls.adUrl
            thirdBaseUrl = ApiUrls.bizUrl
        }
        PreferenceHelper.put(AppInitializer.context, "api_domain_type", type)
        domainType = type
    }

    fun setNetworkType(type: Int) {
        networkType = type
    }

    fun getNetworkType(): Int {
        return networkType
    }

    fun getDomainType(): Int {
        return domainType
    }

    /** Hosts of the payment services: recharge orders, add-on packs and document payments. */
    fun getConfig(): PayHosts = PayHosts()

    /**
     * As an inner class it reads the manager's hosts each time a method is called, so a host
     * switch shows up here immediately.
     */
    inner class PayHosts {
        fun getOrderUrl(): String = alternateBaseUrl + "v1/orders"
        fun getAdditionBaseUrl(): String = apiVersionUrl
        fun getPayUrl(productId: String): String = "$apiVersionUrl/product/$productId"
    }


    // 后缀服务器地址
    val interpreterBase: String get() = baseUrl

    val searchUrl: String
        get() = "$baseUrl/v1/page/gen_search_url"

    // 获取TRS文件
    val trsScriptUrl: String
        get() = "https://cdn-web.translator.example/trs/trs-app.5.7.0.iife.js"

    val presmartConfigUrl: String
        get() =
            "https://cdn-web.translator.example/flying-blade/formal/config/translate/presmart.js"

    // 可用的模型
    val transModelConfigUrl: String
        get() {
            // Only a negative domainType selects the second file. setDomainType accepts any int,
            // so for example -1 selects it while the host is apiBaseUrl.
            return if (domainType >= 0)
                "https://cdn-web.translator.example/flying-blade/formal/config/translate/xiaoyi_transmodel_android_config_v2.json"
            else
                "https://cdn-web.translator.example/flying-blade/formal/config/translate/xiaoyi_transmodel_ios_config_temp.json"
        }

    // 离线包机器人脚本
    val offlineSavingChapterUrl: String
        get() =
            "https://cdn-web.translator.example/flying-blade/formal/config/translate/xiaoyi_offline_saving_chapter.js"

    // 离线包网站
    val offlineWebsiteUrl: String
        get() =
            "https://cdn-web.translator.example/flying-blade/formal/config/translate/xiaoyi_supporting_offline_website.json"

    // 支持语言
    val supportingLanguagesUrl: String
        get() {
            // This is an exact string match on the develop host; any other host, including one set
            // by a speed test, gets the formal file.
            return if (TextUtils.equals(ApiUrls.apiDevelopUrl, baseUrl))
                "https://cdn-web.translator.example/flying-blade/develop/config/translate/xiaoyi_supporting_languages_android.json"
            else
                "https://cdn-web.translator.example/flying-blade/formal/config/translate/xiaoyi_supporting_languages_android.json"
        }

    // 会员权益
    val members_rights_url: String
        get() {
            return if (TextUtils.equals(ApiUrls.apiDevelopUrl, baseUrl))
                "https://cdn-web.translator.example/flying-blade/formal/config/translate/xiaoyi_members_rights.json"
            else
                "https://cdn-web.translator.example/flying-blade/formal/config/translate/xiaoyi_members_rights.json"
        }

    // 国家区域
    val countryZoneUrl: String
        get() = "https://cdn-web.translator.example/flying-blade/formal/config/translate/contryzone.json"

    // 粉丝榜单
    val fandomListUrl: String
        get() = "https://cdn-web.translator.example/flying-blade/formal/config/translate/fandom_list_config.json"

    val freeformsListUrl: String
        get() = "https://cdn-web.translator.example/flying-blade/formal/config/translate/freeforms_list_config.json"

    // 聊天场景
    val chatSceneUrl: String
        get() =
            "https://cdn-web.translator.example/flying-blade/formal/config/translate/android_chat_scence.json"

    // 备用API
    private var alternateBaseUrl = ApiUrls.adUrl
    /**
     * These two hosts are initialized after the init block because Kotlin runs initializers in
     * declaration order. init does not read them.
     */
    fun getAlternateBaseUrl(): String {
        return alternateBaseUrl
    }

    // 商务API
    private var thirdBaseUrl = ApiUrls.bizUrl
    fun getThirdBaseUrl(): String {
        return thirdBaseUrl
    }

    // 接口域名相关地址

    val speechTranslatorUrl: String
        get() {
            // Only an exact match on one of the three literal hosts picks its wss endpoint. Any
            // other host, such as one with a trailing slash, falls through to the last endpoint.
            if (TextUtils.equals("https://interpreter.service.example", baseUrl))
                return "wss://interpreter.service.example/v1/speech_translator"

            if (TextUtils.equals("https://cloud.translator.example", baseUrl))
                return "wss://cloud.translator.example/v1/speech_translator"

            return if (TextUtils.equals("https://api-interpreter-develop.cluster.example", baseUrl))
                "wss://api-interpreter-develop.cluster.example/v1/speech_translator"
            else
                "wss://api.interpreter.example/v1/speech_translator"

        }


    // mix
    val mixTranslatorUrl: String
        get() = "$baseUrl/v1/translator/mix"

    // dict
    val dictUrl: String
        get() = "$baseUrl/v1/dict"

    // user
    fun getUserUrl(uid: String): String {
        return "$baseUrl/v1/user/$uid"
    }

    // Redeem code
    val redeemUrl: String
        get() = "$baseUrl/v1/user/redeem"

    // 官方vip开通地址
    val vipPageUrl: String
        get() = "https://cdn-web.translator.example/xiaoyi-other/app_vip/index.html?"

    // page
    fun getPageUrl(uid: String): String {
        return "$baseUrl/v1/page/$uid"
    }

    // page/favorite/category
    val favoriteCategoryListUrl: String
        get() = "$baseUrl/v1/page/favorite/category/list?page=0&page_size=0"

    // page/favorite
    val favoriteUrl: String
        get() = "$baseUrl/v1/page/favorite"

    // share
    val shareUrl: String
        get() = "$baseUrl/v1/page/share"


    val apiVersionUrl: String
        get() = "$baseUrl/v1"

    // 用户字典URL
    val userDictUrl: String
        get() = "${baseUrl}/v1/user/dict/"

    /**
     * The id goes into the path as given, without escaping.
     */
    fun getUserDictUrlFor(userId: String): String {
        return "$baseUrl/v1/user/$userId/dict/"
    }

    /**
     * The user id is resolved again on every read.
     */
    val ownUserDictUrl: String
        get() = getUserDictUrlFor(UserManager.getInstance().resolveUserId(AppInitializer.context))

    /*
    * 文档翻译*/
    // 文档查询info
    fun getDocUrl(fileId: String): String {
        return "$baseUrl/v1/doc/$fileId"
    }

    /**
     * Builds the same string as getDocUrl.
     */
    fun getDocFileUrl(fileId: String): String {
        return "$baseUrl/v1/doc/$fileId"
    }

    // 文档转换
    fun getDocConvUrl(fileId: String): String {
        return "$baseUrl/v1/doc_conv/$fileId"
    }

    // 查询翻译结果
    fun getPdfViewUrl(file_id: String, file_type: String): String {
        // Uses a fixed web host that does not depend on baseUrl. Both values are inserted into the
        // path and query without escaping.
        return "https://fanyi.translator.example/#/pdf_view/$file_id?filetype=$file_type"
    }

    fun getRetranslateUrl(fileId: String): String {
        return "$baseUrl/v1/doc/$fileId/retranslate"
    }

    // share link of a translated document (ItemPopupMenu)
    fun getFileShareUrl(fileId: String, fileType: String): String = "$baseUrl/v1/doc/$fileId/share?file_type=$fileType"

    // product
    val productUrl: String
        get() = "$baseUrl/v1/product"

    // Names the callers use for the hosts and URLs above
    val biz_base: String get() = thirdBaseUrl
    /**
     * These aliases return the same hosts as the fields they wrap.
     */
    val interpreter_base: String get() = baseUrl
    val ad_base: String get() = alternateBaseUrl

    fun getBaseUrl(): String = baseUrl
    fun getBaseUrl(uid: String): String = getUserUrl(uid)
    fun getLineUrl(): String = baseUrl
    fun getApiHost(): String = baseUrl
    fun getComicBaseUrl(): String = baseUrl
    fun getTranslateBaseUrl(): String = baseUrl
    /**
     * Only getDefaultUrl and getApiBaseUrl add a trailing slash to the host; the other host
     * aliases return it bare.
     */
    fun getDefaultUrl(): String = "$baseUrl/"
    fun getApiBaseUrl(): String = "$baseUrl/"
    fun getWebUrl(): String = apiVersionUrl
    fun getPageBaseUrl(): String = apiVersionUrl
    fun getAuthBaseUrl(): String = thirdBaseUrl
    fun getBizUrl(): String = thirdBaseUrl
    fun getEnvironment(): Int = domainType
    fun getTranslateUrl(): String = "$baseUrl/v1/translator"
    fun getDocumentUrl(fileId: String): String = getDocUrl(fileId)
    fun getWebPageUrl(pageId: String): String = getPageUrl(pageId)
    fun getDocApiUrl(pageId: String): String = getPageUrl(pageId)
    fun getUserInfoUrl(uid: String): String = getUserUrl(uid)
    fun getUserBaseUrl(uid: String): String = getUserUrl(uid)
    /**
     * A null userId becomes the literal text "null" in the path through the string template.
     */
    fun getUserDictUrl(userId: String?): String = "$baseUrl/v1/user/$userId/dict/"
    fun getVipProductUrl(): String = productUrl
    fun getAddFavoriteUrl(): String = favoriteUrl
    fun getFavCategoryListUrl(): String = favoriteCategoryListUrl
    fun getAiSearchUrl(): String = searchUrl
    fun getCountriesUrl(): String = countryZoneUrl
    fun getFandomsUrl(): String = fandomListUrl
    fun getFreeformsUrl(): String = freeformsListUrl
    fun getLanguageListUrl(): String = supportingLanguagesUrl
    fun getChatQuestionsUrl(): String = chatSceneUrl
    val translateJsUrl: String get() = trsScriptUrl
    val presmartJsUrl: String get() = presmartConfigUrl
    fun getAo3HostConfigUrl(): String = "https://cdn-web.translator.example/flying-blade/formal/config/translate/ao3_host_config.json"
    /**
     * Follows the current host, unlike the CDN config URL above it.
     */
    fun getAo3HostListUrl(): String = "$apiVersionUrl/ao3/host_list"

    /**
     * Ends with a slash, so callers append the glossary path directly.
     */
    val glossaryApiUrl: String
        get() = "$baseUrl/v1/glossary/"
}
