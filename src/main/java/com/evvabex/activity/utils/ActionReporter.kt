/*
 * Builds a JSON event describing the device and app, and posts it to the API host's
 * /api/v1/actionupload path. reportActivation reads two preference values to choose the event. It
 * sends "activate" on its first call, then "retention_day1" at most once within the next 48 hours.
 * Both events go through reportAction. Callers get nothing back; the server's answer reaches only
 * ActionUploadCallback, which logs successful responses.
 */
package com.evvabex.activity.utils

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import app.core.AppInitializer
import app.network.ApiClient3
import com.bytedance.applog.AppLog
import com.evvabex.activity.interpreter.util.SdkUtil
import org.json.JSONObject
import java.util.Locale

abstract class ActionReporter {
    companion object {
        /**
         * user_id, oaid and ua fall back to an empty string instead of being left out. android_id
         * is added only when it is non-empty, so the receiver must accept that key being absent.
         */
        fun reportAction(mContext: Context, conversionType: String, order_id: String?) {
            val jsonObject = JSONObject()
            jsonObject.put("app_name", "xiaoyi")
            jsonObject.put("os_type", "android")
            jsonObject.put(
                "user_id", UserManager.instance.userId ?: ""
            )
            // GET OAID
            val oaid = SdkUtil.getOaid()
            jsonObject.put("oaid", oaid ?: "")
            val imei = ""
            if (imei.isNotEmpty()) {
                jsonObject.put("hash_imei", CryptoUtils.hasher.md5Hex(imei))
                jsonObject.put("encode_imei", CryptoUtils.hasher.encodeBase64(imei))
            }
            val androidId: String = KeyboardUtils2.getAndroidId(mContext) ?: ""
            if (androidId.isNotEmpty()) {
                jsonObject.put("android_id", androidId)
            }
            jsonObject.put("app_version", KeyboardUtils2.getAppVersion())
            jsonObject.put("device_id", SdkUtil.getUUID(mContext))
            jsonObject.put("app_packagename", mContext.packageName)
            jsonObject.put("conversion_type", conversionType)
            jsonObject.put("brand", android.os.Build.MANUFACTURER.lowercase(Locale.getDefault()))
            var ua: String = ""
            // Any Throwable from the user-agent lookup is printed and swallowed, so the event is
            // still sent with ua as an empty string. The lookup uses the context from
            // AppInitializer, not mContext.
            try {
                ua = WebSettings.getDefaultUserAgent(AppInitializer.getContext())
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
            jsonObject.put("ua", ua)
            jsonObject.put("model", android.os.Build.MODEL)
            jsonObject.put("volcengine_device_id", AppLog.getDid())
            jsonObject.put("app_channel", KeyboardUtils2.getChannel(mContext))
            // Only preOrder events carry conversion_extend. With a null order_id, org.json's put
            // removes the key, so the nested object is sent empty.
            if (conversionType == "preOrder") {
                val conversion_extend = JSONObject()
                conversion_extend.put("order_id", order_id)
                jsonObject.put("conversion_extend", conversion_extend)
            }
            // This method gives its caller no result; whatever the server answers goes only to
            // ActionUploadCallback.
            ApiClient3.postDefault(
                UrlManager.getInstance().getApiHost() + "/api/v1/actionupload",
                jsonObject,
                ActionUploadCallback()
            )
        }


        /**
         * Stored times are whole seconds since the epoch, because currentTime divides milliseconds
         * by 1000; 172800 seconds is 48 hours.
         */
        fun reportActivation(mContext: Context) {
            val activationTime = PreferenceHelper.get(mContext, "fistAction", 0L)
            val currentTime = System.currentTimeMillis() / 1000

            val timeDifference = currentTime - activationTime
            val retention_day1=PreferenceHelper.get(mContext, "retention_day1", false)
            // A stored 0 means no activation has been recorded. The time is saved right after
            // reportAction is called, not from the callback, so a failed upload is never resent
            // from here.
            if (activationTime == 0L) {
                reportAction(mContext, "activate",null)
                PreferenceHelper.put(mContext, "fistAction", currentTime)
            } else if (timeDifference < 172800 && retention_day1==false) {
                reportAction(mContext, "retention_day1",null)
                PreferenceHelper.put(mContext, "retention_day1", true)
            }
        }

        /**
         * Failures and errors go straight to the base class; the only addition is a debug log of
         * the response body on success.
         */
        private class ActionUploadCallback : ApiClient3.ResultCallback() {
            override fun onFailure2() {
                super.onFailure2()
            }

            override fun onError(e: String) {
                super.onError(e)
            }

            override fun onSuccess(resultJson: JSONObject) {
                try {
                    Logger.d(resultJson.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                super.onSuccess(resultJson)

            }
        }
    }


}
