package com.evvabex.activity.activity.reader.entry

import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.utils.Logger

/**
 * 把待打开阅读页的启动参数暂存到内存；取出后立即置空。
 *
 * In-memory hand-off for the reader launch payload. [consume] returns the
 * stored payload once and nulls it out.
 */
object ReaderLaunchStore {

    private const val TAG = "ReaderLaunchStore"

    /**
     * Launch parameters for the reader. Calling [consume] more than once is
     * safe and returns null after the first call.
     */
    data class Payload(
        val supported: ReadingModeResult.Supported,
        val sourceWebViewSessionId: Long,
        val applyReadingProgress: Boolean
    )

    /**
     * Holds at most one payload; a second put before consume replaces the first.
     */
    private var payload: Payload? = null

    @Synchronized
    fun put(payload: Payload) {
        // Overwrites any pending payload without consuming it.
        this.payload = payload
        Logger.d(TAG, "payload stored rawJsonChars=${payload.supported.rawJson.length} chapterUrl=${payload.supported.chapterUrl}")
    }

    /**
     * Read and clear happen under the same lock, so two callers never both get the payload.
     */
    @Synchronized
    fun consume(): Payload? {
        val current = payload
        payload = null
        Logger.d(TAG, "payload consumed=${current != null}")
        return current
    }
}
