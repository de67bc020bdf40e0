/*
 * Wraps two text endpoints and returns ApiClient's result unchanged. fetchInterpretation sends a
 * sentence with its preceding and following text and a target language to the base URL plus
 * /interpretation, and expects an InterpretationResult. translate builds a looser parameter map
 * for the configured translate URL and expects a string-keyed map. That map turns multi-line input
 * into a list of lines and adds dictionary names. Both calls stamp the request with the device ID,
 * a request_id made of that ID and the current milliseconds, and the user ID.
 */
package app.api

import app.network.ApiClient
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import org.json.JSONException

/**
 * 解读与翻译相关接口：
 * - fetchInterpretation：获取解读
 * - translate：翻译（含自定义词典/模型/风格等扩展字段）
 */
class InterpretationApi {

    /**
     * url: baseUrl + "/interpretation"
     */
    suspend fun fetchInterpretation(
        text: String,
        preText: String,
        nextText: String,
        targetLanguage: String
    ): Any? {
        val url = UrlManager.getInstance().getBaseUrl() + "/interpretation"
        val did = SdkUtil.getDeviceId(EvvaBex.getInstance().getContext())
        // A missing user ID becomes an empty string here, unlike in translate, which puts the
        // value as returned.
        val body = mapOf(
            "text" to text,
            "pre_text" to preText,
            "next_text" to nextText,
            "target_language" to targetLanguage,
            "device_id" to did,
            "request_id" to "${did}_${System.currentTimeMillis()}",
            "user_id" to (UserManager.getInstance().getUserId() ?: "")
        )
        return ApiClient.instance().request(url, body, InterpretationResultType().type)
    }

    /**
     * 翻译接口，url 为 UrlManager 提供的翻译地址。
     */
    suspend fun translate(
        source: String,
        lang: HashMap<String, String>,
        model: String,
        style: String,
        customDict: String?,                  // 自定义词典
        commonDict: String?                   // 常用词典
    ): Any? {
        // When no translate URL is configured, the null is replaced by an empty string rather than
        // stopping the call.
        val url = UrlManager.getInstance().getTranslateUrl() ?: ""

        // 多行 source 按行拆分后以数组发送
        val param = HashMap<String, Any?>()
        try {
            try {
                // Input containing a newline is sent as a list of lines, and trailing empty pieces
                // are kept. For example, "a\nb\n" yields ["a", "b", ""]. Input without a newline
                // is sent as the plain string.
                param["source"] = if (source.contains("\n")) {
                    val lines = ArrayList<String>()
                    for (line in source.split(Regex("\n"))) {
                        lines.add(line)
                    }
                    lines
                } else {
                    source
                }
            } catch (ex: Exception) {
              // If building the line list throws, the raw string is sent instead.
              param["source"] = source
            }
            param["lang"] = lang
            param["replaced"] = "true"
            param["cached"] = "true"
            param["os_type"] = "android"
            val did = SdkUtil.getDeviceId(EvvaBex.getInstance().getContext())
            param["device_id"] = did
            param["request_id"] = "${did}_${System.currentTimeMillis()}"
            param["media"] = AppConstant.MEDIA_TEXT
            param["dict"] = true
            // This value is not defaulted, so user_id may be null in this request.
            param["user_id"] = UserManager.getInstance().getUserId()
            param["model"] = model
            param["style"] = style

            // common_dict / custom_dict 只放入非空的词典，dict_name 总会发送
            val map = HashMap<String, List<String>>()
            if (commonDict != null) {
                map["common_dict"] = listOf(commonDict)
            }
            if (customDict != null) {
                map["custom_dict"] = listOf(customDict)
            }
            param["dict_name"] = map
        } catch (e: JSONException) {
            e.printStackTrace()
            Logger.e(e.message)
        }
        // The reply is parsed against MapResultType, a Map of String to Any?.
        return ApiClient.instance().request(url, param, MapResultType().type)
    }

    /**
     * 解读接口的返回类型。
     */
    abstract class InterpretationResult

}
