/*
 * Handles the answer to the probe that UrlManager.measureDomainSpeed sends to
 * ApiUrls.lingoCloudUrl, mirroring DomainSpeedCallbackPrimary. It is built with the primary's
 * slots swapped, so ownTime is this probe's time and otherTime is the primary's. It reports to the
 * listener with the primary's time first, so both callbacks pass the times in the same order.
 */
package com.evvabex.activity.utils

import android.text.TextUtils
import app.network.ApiUrls
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class DomainSpeedCallbackSecondary (private val ownTime: Ref.LongRef,
                                    private val otherTime: Ref.LongRef,
                                    private val manager: UrlManager,
                                    private val startTime: Ref.LongRef): Callback {

    override fun onFailure(call: Call, e: IOException) {
        // A failure stores 99999 so that a primary that succeeds later wins. If the primary
        // already succeeded with a time below 5000, its host apiBaseUrl is chosen at once.
        ownTime.element = 99999
        if(otherTime.element > 0 && otherTime.element < 5000) {
            manager.setBaseUrl(ApiUrls.apiBaseUrl)
            manager.getSpeedListener()?.onSpeedResult(manager.interpreterBase, otherTime.element, ownTime.element)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val body = response.body
            val json = body!!.string()
            val originalTrans = JSONObject(json)
            val text = originalTrans.getString("target")
            if (!TextUtils.isEmpty(text)) {
                ownTime.element = System.currentTimeMillis() - startTime.element
                if (otherTime.element > 0) {
                    // A tie favours apiBaseUrl here as well. Example: other 300 and own 800 gives
                    // apiBaseUrl; other 900 and own 400 gives lingoCloudUrl.
                    if(otherTime.element <= ownTime.element) {
                        manager.setBaseUrl(ApiUrls.apiBaseUrl)
                    } else {
                        manager.setBaseUrl(ApiUrls.lingoCloudUrl)
                    }
                    manager.getSpeedListener()?.onSpeedResult(manager.interpreterBase, otherTime.element, ownTime.element)
                }
                return
            }
        } catch (e: Exception) {
        }
        // This point is reached when the body is null or unparsable, when "target" is missing, or
        // when "target" is empty.
        ownTime.element = 99999
        if (otherTime.element > 0 && otherTime.element < 5000) {
            manager.setBaseUrl(ApiUrls.apiBaseUrl)
            manager.getSpeedListener()?.onSpeedResult(manager.interpreterBase, otherTime.element, ownTime.element)
        }
    }
}
