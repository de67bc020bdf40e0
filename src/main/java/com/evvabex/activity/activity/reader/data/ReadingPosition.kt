/*
 * Holds a reader's place in a chapter and round-trips it through org.json using the same six keys.
 * toJson writes every field, and fromJson reads them back with defaults of "" for strings and 0
 * for numbers. fromJson returns null when the object is null, when chapterId is missing or blank,
 * or when reading throws.
 */
package com.evvabex.activity.activity.reader.data

import com.evvabex.activity.utils.Logger
import org.json.JSONObject

/**
 * 阅读位置。
 *
 * 承载字段：sourceReadChars / sourceTotalChars / sourceProgress / chapterId / workId / chapterUrl。
 */
data class ReadingPosition(
    val workId: String,
    val chapterId: String,
    val chapterUrl: String,
    val sourceReadChars: Int,
    val sourceTotalChars: Int,
    val sourceProgress: Double,
) {
    /**
     * The keys here match what fromJson reads. org.json throws JSONException if sourceProgress is
     * NaN or infinite.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("workId", workId)
        .put("chapterId", chapterId)
        .put("chapterUrl", chapterUrl)
        .put("sourceReadChars", sourceReadChars)
        .put("sourceTotalChars", sourceTotalChars)
        .put("sourceProgress", sourceProgress)

    companion object {
        private const val TAG = "ReadingPosition"

        @JvmStatic
        fun fromJson(obj: JSONObject?): ReadingPosition? {
            if (obj == null) return null
            return try {
                // chapterId is the only required key, so a blank workId or chapterUrl still yields
                // a position.
                val chapterId = obj.optString("chapterId").takeIf { it.isNotBlank() }
                    ?: return null
                ReadingPosition(
                    workId = obj.optString("workId"),
                    chapterId = chapterId,
                    chapterUrl = obj.optString("chapterUrl"),
                    sourceReadChars = obj.optInt("sourceReadChars", 0),
                    sourceTotalChars = obj.optInt("sourceTotalChars", 0),
                    sourceProgress = obj.optDouble("sourceProgress", 0.0)
                )
            } catch (e: Exception) {
                // Only the first 200 characters of the serialized object are logged.
                Logger.d(TAG, "fromJson err=${e.message} raw=${obj.toString().take(200)}")
                null
            }
        }
    }
}
