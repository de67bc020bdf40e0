/*
 * Builds the JSON object handed to the reader when it opens. baseJson picks the base: a non-blank
 * rawJson that parses is used as is, otherwise the result's own fields are composed with canEnter
 * set to true. toJson then adds reading progress on top of that base. Callers always get an object
 * back, because a parse failure never propagates.
 */
package com.evvabex.activity.activity.reader.init

import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.activity.reader.data.ReadingPosition
import com.evvabex.activity.utils.Logger
import org.json.JSONObject

/**
 * 打开阅读器时传入的初始化参数：
 * - 优先使用 rawJson；为空或解析失败时按 Supported 的字段拼装（canEnter=true）。
 * - readingProgress（可选）：阅读位置对象，position 为 null 时不写。
 * - applyReadingProgress：仅在 position 不为 null 时随 readingProgress 一起写入。
 */
internal object ReaderInitParams {

    private const val TAG = "ReaderInitParams"

    /**
     * A parsed rawJson wins outright: none of the composed fields are merged into it, so any key
     * it lacks stays absent.
     */
    private fun baseJson(supported: ReadingModeResult.Supported): JSONObject {
        val rawJson = supported.rawJson
        if (!rawJson.isBlank()) {
            try {
                return JSONObject(rawJson)
            } catch (e: Exception) {
                // Parsing falls through to the composed payload instead of throwing.
                Logger.e(TAG, "rawJson parse err=${e.message}, fallback to composed payload")
            }
        }
        return JSONObject()
            .put("canEnter", true)
            .put("canClip", supported.canClip)
            .put("type", supported.type)
            .put("workId", supported.workId)
            .put("chapterId", supported.chapterId)
            .put("chapterUrl", supported.chapterUrl)
            .put("navigateUrl", supported.navigateUrl)
    }

    /**
     * @param applyReadingProgress 仅在 [position] 不为 null 时写入。
     */
    @JvmStatic
    @JvmOverloads
    fun toJson(
        supported: ReadingModeResult.Supported,
        position: ReadingPosition? = null,
        applyReadingProgress: Boolean = false
    ): JSONObject {
        val obj = baseJson(supported)
        if (position != null) {
            // put replaces an existing key, so a readingProgress already inside rawJson is
            // overwritten here.
            obj.put("readingProgress", position.toJson())
            // With a null position the flag is dropped even when true, so the reader never gets
            // applyReadingProgress without a readingProgress object.
            obj.put("applyReadingProgress", applyReadingProgress)
        }
        return obj
    }
}
