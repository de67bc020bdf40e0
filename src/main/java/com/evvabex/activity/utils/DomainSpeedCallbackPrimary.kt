/*
 * Handles the answer to the probe that UrlManager.measureDomainSpeed sends to ApiUrls.apiBaseUrl,
 * racing DomainSpeedCallbackSecondary. The two callbacks share their LongRef slots crosswise: this
 * one writes its elapsed time into ownTime and reads the rival's from otherTime, where 0 means the
 * rival has not finished. The callback that finishes second picks a host through setBaseUrl and
 * reports through the speed listener.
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

class DomainSpeedCallbackPrimary (private val ownTime: Ref.LongRef,
                                  private val otherTime: Ref.LongRef,
                                  private val manager: UrlManager,
                                  private val startTime: Ref.LongRef): Callback {

    override fun onFailure(call: Call, e: IOException) {
        // A failure stores 99999, which is positive, so a rival that succeeds later sees a
        // finished slot and wins the comparison. The host only switches here if the rival already
        // succeeded with a time below 5000.
        ownTime.element = 99999
        if(otherTime.element > 0 && otherTime.element < 5000) {
            manager.setBaseUrl(ApiUrls.lingoCloudUrl)
            manager.getSpeedListener()?.onSpeedResult(manager.interpreterBase, ownTime.element, otherTime.element)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val body = response.body
            // A null body throws here and a missing "target" throws in getString. Both are caught
            // and take the failure path below.
            val json = body!!.string()
            val originalTrans = JSONObject(json)
            val text = originalTrans.getString("target")
            if (!TextUtils.isEmpty(text)) {
                ownTime.element = System.currentTimeMillis() - startTime.element
                if (otherTime.element > 0) {
                    // Example: own 800 and other 300 selects lingoCloudUrl. Equal times keep
                    // apiBaseUrl.
                    if (ownTime.element > otherTime.element) {
                        manager.setBaseUrl(ApiUrls.lingoCloudUrl)
                    } else {
                        manager.setBaseUrl(ApiUrls.apiBaseUrl)
                    }
                    manager.getSpeedListener()?.onSpeedResult(manager.interpreterBase, ownTime.element, otherTime.element)
                }
                return
            }
        } catch (e: Exception) {
        }
        ownTime.element = 99999
        if(otherTime.element > 0 && otherTime.element < 5000) {
            manager.setBaseUrl(ApiUrls.lingoCloudUrl)
            manager.getSpeedListener()?.onSpeedResult(manager.interpreterBase, ownTime.element, otherTime.element)
        }
    }
}
