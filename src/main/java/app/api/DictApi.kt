/*
 * Looks up a word by sending the source text and translation type to the base URL plus /dict,
 * along with device and user identifiers. It asks for detailed output and a new-word check, and
 * gives ApiClient the DictBean type for the reply.
 */
package app.api

import app.network.ApiClient
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager

/**
 * 查词 API 封装（/dict）
 */
class DictApi {
    suspend fun fetchDict(source: String, transType: String): Any? {
        val url = UrlManager.getInstance().getBaseUrl() + "/dict"
        val did = SdkUtil.getDeviceId(EvvaBex.getInstance().getContext())
        // request_id joins the device ID and the current epoch milliseconds. For example, device
        // ID "d1" gives "d1_" followed by the millis. A missing user ID is sent as an empty
        // string.
        val body = mapOf(
            "source" to source,
            "trans_type" to transType,
            "device_id" to did,
            "request_id" to "${did}_${System.currentTimeMillis()}",
            "detailed" to true,
            "check_new_word" to true,
            "user_id" to (UserManager.getInstance().getUserId() ?: "")
        )
        return ApiClient.instance().request(url, body, DictBeanType().type)
    }
}
