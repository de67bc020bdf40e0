/*
 * Stores and reads reader clip metadata for works and chapters. Reads query LitePal's DataSupport
 * by workId and fall back to 0, an empty list or null when the id is blank or the query throws.
 * Writes go through WebClipDataStore: chapter writes pass a lambda that mutates the chapter row,
 * and work writes pass named fields. Writes are @Synchronized on this object, so they serialize
 * against each other, while reads take no lock. In entries, blank strings and non-positive indexes
 * mean "keep the stored value". Only markChapterUnavailable and upsertSavedChapter change the
 * offline flags.
 */
package com.evvabex.activity.activity.reader.clip

import com.evvabex.activity.model.WebChapterBean
import com.evvabex.activity.model.WebWorkBean
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.WebClipDataStore
import org.litepal.crud.DataSupport

/**
 * reader 剪藏元数据 — 封装"作品/章节记录的写入与读取"：
 *
 * - 写入走 [WebClipDataStore]；读取走 [DataSupport]。均在调用方线程执行。
 * - 所有异常只记日志，不外抛。
 */
object ReaderClipMeta {

  private const val TAG = "ReaderClipMeta"

  /**
   * 章节目录条目。
   * 数据层把 [index]/[host] 当"缺省"哨兵用：[index] <= 0 或 [host] 空白时不覆盖已有字段。
   */
  data class TocEntry(
    val chapterId: String,
    val title: String?,
    val url: String?,
    val index: Int,
    val host: String?,
  )

  // ── 读 ────────────────────────────────────────────────

  /** 目录列表拉取时间（ms），无作品行或出错返 0。 */
  @JvmStatic
  fun getChaptersUpdateTime(workId: String): Long {
    /**
     * A blank id returns before any query, so 0 also covers "never fetched".
     */
    if (workId.isBlank()) return 0L
    return try {
      // A missing work row reaches the elvis through the safe call and yields 0.
      DataSupport.where("workId = ?", workId).findFirst(WebWorkBean::class.java)
        ?.chaptersUpdateTime ?: 0L
    } catch (e: Exception) {
      Logger.e(TAG, "getChaptersUpdateTime err=${e.message}")
      0L
    }
  }

  /** 该作品的章节基本信息列表，按 index 升序（出错返空）。 */
  @JvmStatic
  fun loadChapterList(workId: String): List<WebChapterBean> {
    if (workId.isBlank()) return emptyList()
    return try {
      // The index column is sorted ascending in the query itself, so the list follows the order
      // that upsertChapterList stored.
      DataSupport.where("workId = ?", workId).order("index asc").find(WebChapterBean::class.java)
    } catch (e: Exception) {
      Logger.e(TAG, "loadChapterList err=${e.message}")
      emptyList()
    }
  }

  /** 作品行；不存在或出错返 null。 */
  @JvmStatic
  fun loadWork(workId: String): WebWorkBean? {
    if (workId.isBlank()) return null
    return try {
      DataSupport.where("workId = ?", workId).findFirst(WebWorkBean::class.java)
    } catch (e: Exception) {
      Logger.e(TAG, "loadWork err=${e.message}")
      null
    }
  }

  // ── 写 ────────────────────────────────────────────────

  /** 标记章节内容不可得 — 经 [WebClipDataStore] 在章节行写 offline=false / successOffline=false。 */
  @Synchronized
  fun markChapterUnavailable(workId: String, chapterId: String) {
    if (workId.isBlank() || chapterId.isBlank()) return
    try {
      // The mutator changes only the two flags, and every other chapter field stays as stored.
      WebClipDataStore.updateChapter(workId, chapterId) { chapter ->
        chapter.apply {
          offline = false
          successOffline = false
        }
      }
    } catch (e: Exception) {
      Logger.e(TAG, "markChapterUnavailable err=${e.message}")
    }
  }

  /** 记录章节目录拉取时间（当前时间），同时确保作品行存在。 */
  @Synchronized
  fun recordChaptersUpdateTime(workId: String) {
    if (workId.isBlank()) return
    try {
      // Only the fetch time is named here, so every other work field is left to upsertWork's
      // defaults.
      WebClipDataStore.upsertWork(
        workId,
        chaptersUpdateTime = System.currentTimeMillis()
      )
    } catch (e: Exception) {
      Logger.e(TAG, "recordChaptersUpdateTime err=${e.message}")
    }
  }

  /** 批量写入章节元数据。字段空白或 index <= 0 时不覆盖已有。 */
  @Synchronized
  fun upsertChapterList(workId: String, entries: List<TocEntry>) {
    // An empty list returns without touching the store.
    if (workId.isBlank() || entries.isEmpty()) return
    try {
      // One try wraps the whole loop, so an exception stops the remaining entries while earlier
      // entries stay written.
      entries.forEach { entry ->
        if (entry.chapterId.isBlank()) return@forEach
        WebClipDataStore.updateChapter(workId, entry.chapterId) { chapter ->
          chapter.apply {
            if (!entry.title.isNullOrBlank()) title = entry.title
            if (!entry.url.isNullOrBlank()) url = entry.url
            // If the stored index is 5, an entry with index 0 keeps 5, while an entry with index 3
            // writes 3.
            if (entry.index > 0) index = entry.index
            if (!entry.host.isNullOrBlank()) host = entry.host
          }
        }
      }
    } catch (e: Exception) {
      Logger.e(TAG, "upsertChapterList err=${e.message}")
    }
  }

  /**
   * 单章落盘后写章节行, **显式标 offline=true + successOffline=true**。
   *
   * 与 [upsertChapterList] 的区别: 后者只 upsert 字段不动 offline。
   *
   * 字段空白或 index <= 0 时不覆盖已有 (同 [upsertChapterList])。
   */
  @Synchronized
  fun upsertSavedChapter(
    workId: String,
    chapterId: String,
    title: String?,
    url: String?,
    index: Int,
    host: String?,
  ) {
    if (workId.isBlank() || chapterId.isBlank()) return
    try {
      // The field rules match upsertChapterList, but this path also marks the chapter as saved.
      WebClipDataStore.updateChapter(workId, chapterId) { chapter ->
        chapter.apply {
          if (!title.isNullOrBlank()) this.title = title
          if (!url.isNullOrBlank()) this.url = url
          if (index > 0) this.index = index
          if (!host.isNullOrBlank()) this.host = host
          // Both flags are set unconditionally, even when every other argument is blank or zero.
          this.offline = true
          this.successOffline = true
        }
      }
    } catch (e: Exception) {
      Logger.e(TAG, "upsertSavedChapter err=${e.message}")
    }
  }

  /**
   * 写作品元数据快照。
   *
   * [host] 默认 null；[offline] —— 作品行是否成功落盘，默认 false。
   */
  @JvmOverloads
  @Synchronized
  fun upsertWork(
    workId: String,
    title: String?,
    url: String?,
    author: String?,
    host: String? = null,
    type: String? = null,
    forceCreateTime: Boolean = false,
  ) {
    if (workId.isBlank()) return
    try {
      // Title, url, author and type are passed through as given, nulls included. How nulls
      // merge with stored values is decided by WebClipDataStore.
      WebClipDataStore.upsertWork(
        workId,
        title = title,
        url = url,
        author = author,
        host = host,
        siteType = type,
        forceCreateTime = forceCreateTime,
      )
    } catch (e: Exception) {
      Logger.e(TAG, "upsertWork err=${e.message}")
    }
  }
}
