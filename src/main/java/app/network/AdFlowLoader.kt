/*
 * A single shared loader posts the base request parameters plus the position code to the opevent
 * route and passes the answer's result array to the listener. Only onSuccess calls the listener,
 * and an answer without a result array calls nothing, so the listener may never be called.
 */
package app.network

import android.content.Context
import com.evvabex.activity.utils.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the promotion entries of the Me page: the operation events of position Y006, each
 * {msg, target, img, extraImg, group, isShare}; the listener gets them on the main thread.
 */
class AdFlowLoader private constructor() {

    interface AdFlowListener {
        fun onAdsLoaded(jsonArray: JSONArray)
    }

    fun load(context: Context, listener: AdFlowListener) {
        val params = ApiClient3.buildBaseParams(context)
        params.put("code", "Y006")
        // The API base URL is joined to v1/opevent without a separator, so the base must end with
        // a slash.
        ApiClient3.postJson(UrlManager.getInstance().getApiBaseUrl() + "v1/opevent", params, object : ApiClient3.ResultCallback() {
            override fun onSuccess(result: JSONObject) {
                val entries = result.optJSONArray("result") ?: return
                listener.onAdsLoaded(entries)
            }
        })
    }

    companion object {
        private val instance = AdFlowLoader()

        @JvmStatic
        fun getInstance(): AdFlowLoader = instance
    }
}
