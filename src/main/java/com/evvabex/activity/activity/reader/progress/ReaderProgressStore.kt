/*
 * Stores the last reading place of each work in a single preference string that holds a JSON
 * object keyed by workId. Every read parses that string again through readRoot. Every write reads
 * the string, changes one entry and saves the whole string back, and the @Synchronized writers
 * serialize those read-modify-write cycles. record and recordPosition share one entry: each sets
 * chapterId and time, and each keeps what the other wrote (labels or position). latestWorkId and
 * Record.time both rely on the stamped time.
 */
package com.evvabex.activity.activity.reader.progress

import android.content.Context
import com.evvabex.activity.activity.reader.data.ReadingPosition
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import org.json.JSONObject
import java.util.HashMap

/**
 * 阅读器"按 workId 缓存最近阅读位置"的存储。
 *
 * 存储结构（JSONObject）：
 * ```
 * {
 *   "<workId>": {
 *     "chapterId": "...",
 *     "label": "...",
 *     "translatedLabel": "...",
 *     "time": 1731234567000L,  // 末次记录时间戳（毫秒）
 *     "position": {...}        // 可选：ReadingPosition.toJson()
 *   },
 *   "<otherWorkId>": {...}
 * }
 * ```
 */
object ReaderProgressStore {

    private const val TAG = "ReaderProgressStore"
    /**
     * The value under this key is the whole serialized map, not one entry.
     */
    private const val SP_KEY = "reader_read_progress"

    /**
     * This is a flattened view of an entry without the position object, which is read separately
     * through getPosition.
     */
    data class Record(
        val workId: String,
        val chapterId: String,
        val label: String?,
        val translatedLabel: String?,
        /** 末次记录的时间戳（毫秒），缺失为 0 */
        val time: Long
    )

    /** 全量读取所有作品的最近阅读位置，key=workId */
    @JvmStatic
    fun all(context: Context): Map<String, Record> {
        val root = readRoot(context)
        val out = HashMap<String, Record>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val workId = keys.next()
            // Entries whose value is not a JSON object are skipped silently.
            val node = root.optJSONObject(workId) ?: continue
            out[workId] = node.toRecord(workId)
        }
        return out
    }

    /** 取单个作品的最近阅读位置；不存在返回 null */
    @JvmStatic
    fun get(context: Context, workId: String): Record? {
        if (workId.isBlank()) return null
        val root = readRoot(context)
        val node = root.optJSONObject(workId) ?: return null
        return node.toRecord(workId)
    }

    /**
     * 读取统一阅读位置（按 workId 索引）。
     */
    @JvmStatic
    fun getPosition(context: Context, workId: String): ReadingPosition? {
        if (workId.isBlank()) return null
        val root = readRoot(context)
        val node = root.optJSONObject(workId) ?: return null
        // An entry written only by record has no position key, so optJSONObject passes null here.
        return ReadingPosition.fromJson(node.optJSONObject("position"))
    }

    /** 取历史记录里 time 最大的 workId；没有记录时返回 null。 */
    @JvmStatic
    fun latestWorkId(context: Context): String? {
        val root = readRoot(context)
        var bestId: String? = null
        // Starting at Long.MIN_VALUE lets entries with time 0 or no time still win. Any non-empty
        // store therefore yields an id. Because the comparison is strict, a tie keeps the key
        // iterated first.
        var bestTime = Long.MIN_VALUE
        val keys = root.keys()
        while (keys.hasNext()) {
            val id = keys.next()
            // A non-object entry or a missing time counts as 0.
            val ts = root.optJSONObject(id)?.optLong(KEY_TIME, 0L) ?: 0L
            if (ts > bestTime) { bestTime = ts; bestId = id }
        }
        return bestId
    }

    private fun readRoot(context: Context): JSONObject {
        val raw =
            PreferenceHelper.get(context.applicationContext, SP_KEY, "") as? String
        if (raw.isNullOrBlank()) return JSONObject()
        // Corrupt JSON reads as empty, and the next write then replaces the stored string,
        // dropping the old entries.
        return try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
    }

    /**
     * 写入/更新某 workId 的最近阅读位置；
     * - 仅 [workId]/[chapterId] 都非空才会落盘，避免脏数据；
     * - [label]/[translatedLabel] 允许 null。
     */
    @Synchronized
    @JvmStatic
    fun record(
        context: Context,
        workId: String,
        chapterId: String,
        label: String?,
        translatedLabel: String?
    ) {
        if (workId.isBlank() || chapterId.isBlank()) return
        try {
            val root = readRoot(context)
            // Reusing the existing entry keeps any position written by recordPosition.
            val existing = root.optJSONObject(workId) ?: JSONObject()
            existing.put(KEY_CHAPTER_ID, chapterId)
                .put(KEY_LABEL, label ?: "")
                .put(KEY_TRANSLATED, translatedLabel ?: "")
                .put(KEY_TIME, System.currentTimeMillis())
            root.put(workId, existing)
            PreferenceHelper.put(context.applicationContext, SP_KEY, root.toString())
        } catch (e: Exception) {
            Logger.e(TAG, "record err=${e.message}")
        }
    }

    /**
     * 写入统一阅读位置，并同步写入 chapterId/time；[workId] 为空时改用 position 自带的 workId。
     * 该 workId 已有的 label/translatedLabel 保留不变。
     */
    @Synchronized
    @JvmStatic
    fun recordPosition(context: Context, workId: String, position: ReadingPosition) {
        // Example: with workId "" and position.workId "w1", the entry is keyed "w1".
        val resolvedWorkId = workId.takeIf { it.isNotBlank() } ?: position.workId
        if (resolvedWorkId.isBlank() || position.chapterId.isBlank()) return
        try {
            val root = readRoot(context)
            val existing = root.optJSONObject(resolvedWorkId) ?: JSONObject()
            val payload = position.toJson().apply {
                // The payload gets the resolved id only when the position has none of its own.
                if (position.workId.isBlank()) put("workId", resolvedWorkId)
            }
            existing.put(KEY_POSITION, payload)
            // 同步写入 chapterId/time，get / latestWorkId 依赖这两项。
            existing.put(KEY_CHAPTER_ID, position.chapterId)
            // Refreshing time makes this work the result of latestWorkId.
            existing.put(KEY_TIME, System.currentTimeMillis())
            root.put(resolvedWorkId, existing)
            PreferenceHelper.put(context.applicationContext, SP_KEY, root.toString())
        } catch (e: Exception) {
            Logger.e(TAG, "recordPosition err=${e.message}")
        }
    }

    /** 从统一阅读历史中移除单个作品。 */
    @Synchronized
    @JvmStatic
    fun remove(context: Context, workId: String) {
        if (workId.isBlank()) return
        try {
            val root = readRoot(context)
            // An absent key returns early, so unchanged data is not rewritten.
            if (!root.has(workId)) return
            root.remove(workId)
            PreferenceHelper.put(context.applicationContext, SP_KEY, root.toString())
        } catch (e: Exception) {
            Logger.e(TAG, "remove err=${e.message}")
        }
    }

    /**
     * optString yields "" for a missing key, so chapterId can be "" here, while blank labels
     * become null.
     */
    private fun JSONObject.toRecord(workId: String): Record = Record(
        workId = workId,
        chapterId = optString(KEY_CHAPTER_ID),
        label = optString(KEY_LABEL).takeIf { it.isNotBlank() },
        translatedLabel = optString(KEY_TRANSLATED).takeIf { it.isNotBlank() },
        time = optLong(KEY_TIME, 0L)
    )

    private const val KEY_CHAPTER_ID = "chapterId"
    private const val KEY_LABEL = "label"
    private const val KEY_TRANSLATED = "translatedLabel"
    private const val KEY_TIME = "time"
    private const val KEY_POSITION = "position"
}
