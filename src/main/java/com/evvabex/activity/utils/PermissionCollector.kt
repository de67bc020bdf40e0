/*
 * Keeps grant flags and usage counters for several data categories in preferences.
 * getCollectStatus reports them per CollectType as a pair of a granted flag and a count. The set
 * and increment methods only write, and getCollectStatus only reads, so a status reflects whatever
 * calls other code made before it. Counters keep rising whether or not the matching grant flag is
 * set, but a count is reported only when its flag, or for LOGIN the count itself, says granted.
 */
package com.evvabex.activity.utils

import android.content.Context
import com.evvabex.activity.model.CollectType
import kotlin.math.max

/**
 * 权限收集工具类
 *
 * 管理各类数据的授权状态与记录次数
 */
object PermissionCollector {

    /**
     * 获取各权限/数据类型的记录状态
     *
     * @return Pair(是否已授权, 记录次数)
     */
    fun getCollectStatus(context: Context, collectType: CollectType): Pair<Boolean, Int> {
        // The when is the return value and has no else, so each added CollectType value needs its
        // own branch here before this compiles.
        return when (collectType) {
            CollectType.SDK, CollectType.ENVIRONMENT, CollectType.SECURITY -> {
                // 同意过隐私协议即视为已授权
                val agreed = PreferenceHelper.get(context, "privacy_protocol", "")
                // Any non-empty stored value counts as agreed. Example: agreed with a launch count
                // of 0 gives (true, 1), and a launch count of 7 gives (true, 7). Not agreed gives
                // (false, 0) whatever the count.
                if (agreed.isNotEmpty()) {
                    // 用启动次数作为记录次数，至少为1
                    val launchCount = PreferenceHelper.get(context, "permission_collect_app_launch_count", 0)
                    Pair(true, max(1, launchCount))
                } else {
                    Pair(false, 0)
                }
            }
            CollectType.CAMERA -> {
                val granted = PreferenceHelper.get(context, "permission_camera_granted", false)
                // Unlike the first branch there is no minimum, so a granted camera with no
                // translations yet gives (true, 0). Without the flag the stored count is hidden
                // and (false, 0) is returned.
                if (granted) {
                    val count = PreferenceHelper.get(context, "permission_collect_camera_translate_count", 0)
                    Pair(true, count)
                } else {
                    Pair(false, 0)
                }
            }
            // Same rule as CAMERA, using the storage flag and the upload counter.
            CollectType.DOCUMENT -> {
                val granted = PreferenceHelper.get(context, "permission_doc_storage_granted", false)
                if (granted) {
                    val count = PreferenceHelper.get(context, "permission_collect_doc_upload_count", 0)
                    Pair(true, count)
                } else {
                    Pair(false, 0)
                }
            }
            // Same rule as CAMERA, using the microphone flag and the recognition counter.
            CollectType.VOICE -> {
                val granted = PreferenceHelper.get(context, "permission_voice_granted", false)
                if (granted) {
                    val count = PreferenceHelper.get(context, "permission_collect_voice_recognize_count", 0)
                    Pair(true, count)
                } else {
                    Pair(false, 0)
                }
            }
            CollectType.LOGIN -> {
                // 登录次数大于0即视为已授权
                val loginCount = PreferenceHelper.get(context, "permission_collect_login_count", 0)
                // No flag is stored for login, so the status comes from the counter alone: 0 gives
                // (false, 0), and 3 gives (true, 3).
                Pair(loginCount > 0, loginCount)
            }
        }
    }

    // ==================== 记录方法 ====================

    /** 应用启动次数加一 */
    fun incrementAppLaunchCount(context: Context) {
        // Reads and then writes the same key, so each call raises the stored value by exactly one,
        // starting from 0 when the key is absent.
        val count = PreferenceHelper.get(context, "permission_collect_app_launch_count", 0)
        PreferenceHelper.put(context, "permission_collect_app_launch_count", count + 1)
    }

    /** 记录摄像头权限已授予 */
    fun setCameraGranted(context: Context) {
        // Only ever sets true; nothing in this object clears the flag, so once set, the category
        // stays reported as granted.
        PreferenceHelper.put(context, "permission_camera_granted", true)
    }

    /** 拍照翻译次数加一 */
    fun incrementCameraTranslateCount(context: Context) {
        val count = PreferenceHelper.get(context, "permission_collect_camera_translate_count", 0)
        PreferenceHelper.put(context, "permission_collect_camera_translate_count", count + 1)
    }

    /** 记录存储权限已授予 */
    fun setDocStorageGranted(context: Context) {
        PreferenceHelper.put(context, "permission_doc_storage_granted", true)
    }

    /** 文档上传次数加一 */
    fun incrementDocUploadCount(context: Context) {
        val count = PreferenceHelper.get(context, "permission_collect_doc_upload_count", 0)
        PreferenceHelper.put(context, "permission_collect_doc_upload_count", count + 1)
    }

    /** 登录次数加一 */
    fun incrementLoginCount(context: Context) {
        val count = PreferenceHelper.get(context, "permission_collect_login_count", 0)
        PreferenceHelper.put(context, "permission_collect_login_count", count + 1)
    }

    /** 记录麦克风权限已授予 */
    fun setVoiceGranted(context: Context) {
        PreferenceHelper.put(context, "permission_voice_granted", true)
    }

    /** 语音识别次数加一 */
    fun incrementVoiceRecognizeCount(context: Context) {
        val count = PreferenceHelper.get(context, "permission_collect_voice_recognize_count", 0)
        PreferenceHelper.put(context, "permission_collect_voice_recognize_count", count + 1)
    }
}
