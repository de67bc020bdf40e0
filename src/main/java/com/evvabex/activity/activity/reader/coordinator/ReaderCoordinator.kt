/*
 * Runs page-extractor script methods in a crawler WebView against a chapter URL and builds one
 * JSON result keyed by method name. Saved data is preferred: a saved table of contents from
 * ReaderClipMeta or saved page HTML from OfflinePages, with an online page load otherwise. Each
 * successful result is parsed, kept in lastChapters or lastWorkInfo, and pushed to ReaderEvents.
 * Chapter content fetched online may be saved to OfflinePages, with the chapter and work metadata
 * written afterwards on clipScope. onChaptersUpdated and onWorkInfoUpdated take reported data
 * through the same memory, event and persistence steps, and destroy cancels pending background
 * writes along with the crawler.
 */
package com.evvabex.activity.activity.reader.coordinator

import android.content.Context
import com.evvabex.activity.activity.reader.clip.ClipReadyGate
import com.evvabex.activity.activity.reader.clip.ReaderClipMeta
import com.evvabex.activity.activity.reader.data.ChapterRef
import com.evvabex.activity.activity.reader.data.ReaderEvents
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.activity.reader.data.WorkInfo
import com.evvabex.activity.activity.reader.extractor.CrawlerWebViewHost
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.OfflinePages
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 阅读器爬取编排器：缓存优先查询 + 在线回退 + 抓取内容自动落盘 + 经 events 回调 UI。
 */
class ReaderCoordinator(
    context: Context,
    private val events: ReaderEvents,
    private val workId: String = "",
    /** 是否自动落盘抓取到的正文（OfflinePages）。 */
    private val canClip: Boolean = false,
    /** 站点类型：ao3 / fanfiction / pixiv；未传时按目录中的 type 推断，无法推断才按 ao3 兜底 */
    private val siteType: String = "",
) {
    /**
     * The application context is used for every OfflinePages call, so background saves do not keep
     * the caller's context alive.
     */
    private val appContext = context.applicationContext
    private val crawler = CrawlerWebViewHost(context)
    /**
     * A SupervisorJob means one failing background save does not cancel the other launched writes;
     * destroy cancels the whole job.
     */
    private val clipJob: CompletableJob = SupervisorJob()
    /**
     * Disk writes launched here run on Dispatchers.Default, off the caller's thread.
     */
    private val clipScope = CoroutineScope(Dispatchers.Default + clipJob)

    /** 最近一次抓到的目录。 */
    @Volatile private var lastChapters: List<ChapterRef>? = null
    /** 最近一次抓到的作品元信息。 */
    @Volatile private var lastWorkInfo: WorkInfo? = null
    /** 去重：上次落盘 toc 的指纹（size/firstId/lastId），翻页重复抓同份不再写 */
    @Volatile private var persistedTocKey: String? = null

    /** 把刚抓到的方法结果同步进内存 + 经 events 推 UI。swallow 异常，避免某方法解析失败 block 主回调。 */
    private fun captureForUi(method: String, data: Any?) {
        // Failures are logged and dropped, so a bad payload never removes the result runMethod has
        // already put into the response.
        try {
            when (method) {
                "getChapters", "getChaptersOnline" -> {
                    // Non-array or unparsable data returns silently; an empty list leaves the
                    // previous lastChapters in place and sends no event.
                    val list = ChapterRef.listFromJson(data as? org.json.JSONArray) ?: return
                    if (list.isNotEmpty()) {
                        lastChapters = list
                        events.onChaptersFetched(list)
                    }
                }
                "getWorkInfo" -> {
                    val info = WorkInfo.fromJson(data as? org.json.JSONObject) ?: return
                    lastWorkInfo = info
                    events.onWorkInfoFetched(info)
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "captureForUi $method err=${e.message}")
        }
    }

    /** 把目录 url 转成 chapterPath（绝对 URL 提 path/query；纯 id 按站点拼模板）。 */
    private fun chapterPathFrom(url: String?, id: String, type: String?): String {
        if (!url.isNullOrBlank()) {
            try {
                val u = java.net.URL(url)
                val path = u.path
                if (!path.isNullOrBlank()) {
                    val q = u.query
                    return if (!q.isNullOrBlank()) "$path?$q" else path
                }
            } catch (_: Exception) { }
        }
        // Templates use this coordinator's workId, not the entry's own; e.g. type "fanfiction",
        // workId "42", id "7" gives "/s/42/7", and any unknown type gets the ao3 form.
        return when (type) {
            "pixiv" -> "/novel/show.php?id=$id"
            "fanfiction" -> "/s/$workId/$id"
            else -> "/works/$workId/chapters/$id"
        }
    }

    /** 优先用入参 siteType，其次当前目录首项的 type，兜底 ao3 */
    private fun currentSiteType(): String {
        // Without a constructor siteType, the answer can change once a chapter list arrives,
        // because it reads the first entry of lastChapters.
        if (siteType.isNotBlank()) return siteType
        return lastChapters?.firstOrNull()?.type?.takeIf { it.isNotBlank() } ?: "ao3"
    }

    /**
     * 取 url 的协议/host/端口，按站点类型拼出作品主页 url。
     * 调用参数 url 是当前正文页 url，只用来提 domain。失败返回 null。
     */
    private fun guessWorkUrl(url: String): String? {
        return try {
            val u = java.net.URL(url)
            val domain = "${u.protocol}://${u.host}${if (u.port != -1) ":${u.port}" else ""}"
            ReadingModeResult.workUrlOf(domain, workId, currentSiteType())
        } catch (_: Exception) { null }
    }

    /**
     * Returns null both for a malformed URL and for a blank host, so callers treat the two cases
     * alike.
     */
    private fun hostOf(url: String): String? {
        return try {
            val u = java.net.URL(url)
            u.host?.takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }
    }

    /** 从 ReaderClipMeta 读取已保存的目录，转换成 getChapters 结果的 JSON 格式 */
    private fun loadCachedChapterList(): CachedChapterList? {
        // Rebuilds the saved table of contents into the same JSON shape the extractor's
        // getChapters returns, so runCrawlTask can serve it in place of a page load.
        if (workId.isBlank()) return null
        val updateTs = ReaderClipMeta.getChaptersUpdateTime(workId)
        val list = ReaderClipMeta.loadChapterList(workId)
        if (list.isEmpty()) return null
        val arr = JSONArray()
        for (toc in list) {
            // Entries without a chapter id are skipped, so the array can be shorter than the saved
            // list.
            val id = toc.chapterId?.takeIf { it.isNotBlank() } ?: continue
            val domain = if (!toc.host.isNullOrBlank()) "https://${toc.host}/" else ""
            val type = ReadingModeResult.siteTypeOfHost(toc.host)
            val path = chapterPathFrom(toc.url, id, type)
            arr.put(JSONObject()
                .put("label", toc.title ?: "")
                .put("chapterId", id)
                .put("chapterPath", path)
                .put("domain", domain)
                .put("type", type))
        }
        // If every entry was skipped, null is returned so the caller falls back to fetching the
        // list.
        if (arr.length() == 0) return null
        Logger.d(TAG, "loadCachedChapterList hit work=$workId size=${arr.length()} ts=$updateTs")
        return CachedChapterList(arr, updateTs)
    }

    /** 打印方法结果摘要，仅用于日志 */
    private fun logMethodResult(method: String, data: Any?) {
        try {
            when (method) {
                "getChapters", "getChaptersOnline" -> {
                    val arr = data as? JSONArray ?: return
                    val n = arr.length()
                    // Only the first three entries are sampled, so large lists keep the log line
                    // short.
                    val sample = (0 until minOf(n, 3)).joinToString("; ") { i ->
                        val o = arr.optJSONObject(i)
                        if (o == null) "?" else "${o.optString("id", "?")}|${o.optString("title", "?")}"
                    }
                    Logger.d(TAG, "result $method chapters=$n sample=[$sample]")
                }
                "getChapterContent" -> {
                    val o = data as? JSONObject ?: return
                    val id = o.optString("chapterId", "")
                    val title = o.optString("chapterTitle", "")
                    val pre = o.optString("chapterSummaryPre", "").length
                    val notesPre = o.optString("chapterNotesPre", "").length
                    val notesEnd = o.optString("chapterNoteEnd", "").length
                    val arr = o.optJSONArray("contents")
                    val cnt = arr?.length() ?: 0
                    Logger.d(TAG, "result $method id=$id title=$title summaryLen=$pre notesPreLen=$notesPre notesEndLen=$notesEnd contents=$cnt")
                    if (arr != null && cnt > 0) {
                        val first = arr.optJSONObject(0)
                        if (first != null) {
                            val keys = first.keys().asSequence().toList()
                            Logger.d(TAG, "result $method contents[0].keys=$keys")
                            Logger.d(TAG, "result $method contents[0].head=${first.toString().take(600)}")
                        } else {
                            Logger.d(TAG, "result $method contents[0]=${arr.opt(0)?.toString()?.take(600)}")
                        }
                    }
                }
                "getWorkInfo" -> {
                    val o = data as? JSONObject ?: return
                    val keys = o.keys().asSequence().toList()
                    Logger.d(TAG, "result $method keys=$keys")
                    Logger.d(TAG, "result $method payload=${o.toString().take(600)}")
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "logMethodResult $method err=${e.message}")
        }
    }

    /**
     * 全局静默缓存：抓到正文后自动落盘到 OfflinePages。
     * 只允许当前 workId 的正文落盘，避免 WebView 残留页面把别的作品写进来。
     */
    private suspend fun maybeAutoClip(url: String, data: Any?) {
        // Auto-saving needs both a known workId and canClip enabled.
        if (workId.isBlank()) return
        if (!canClip) return
        // A blank work id from the URL passes, because it cannot be checked; only a different
        // non-blank id is rejected.
        val urlWorkId = OfflinePages.workIdOf(url).first
        if (urlWorkId.isNotBlank() && urlWorkId != workId) {
            Logger.e(TAG, "maybeAutoClip workId mismatch expected=$workId actual=$urlWorkId url=$url")
            return
        }
        val chapterId = OfflinePages.chapterIdOf(url)
        if (chapterId.isBlank()) return
        // An already saved chapter returns here, before the DOM is awaited or read.
        if (OfflinePages.hasCachedChapter(appContext, workId, chapterId)) return

        // Waits on ClipReadyGate for the crawler page; when it reports not ready, nothing is
        // saved.
        val ready = ClipReadyGate.await(crawler)
        if (!ready) {
            Logger.d(TAG, "maybeAutoClip: dom not ready, skip url=$url")
            return
        }
        // The HTML is read on this coroutine, inside the crawler session that runMethod is part
        // of; only the save itself moves to the background.
        val html = crawler.evalSync("document.documentElement.outerHTML")
        if (html.isNullOrBlank()) {
            Logger.d(TAG, "maybeAutoClip: empty outerHTML, skip url=$url")
            return
        }
        val capturedData = data as? JSONObject
        clipScope.launch {
            val saved = OfflinePages.saveFromHtml(appContext, workId, chapterId, url, html)
            if (!saved) {
                Logger.d(TAG, "maybeAutoClip: saveFromHtml failed url=$url")
                // After a failed save, the chapter is marked unavailable only if no cached copy
                // exists, so a chapter that already has a copy is never marked.
                if (!OfflinePages.hasCachedChapter(appContext, workId, chapterId)) {
                    ReaderClipMeta.markChapterUnavailable(workId, chapterId)
                }
                return@launch
            }
            // Metadata is written only after a successful save, so the index never lists a chapter
            // that has no stored page.
            persistClipMeta(url, chapterId, capturedData)
            Logger.d(TAG, "maybeAutoClip done workId=$workId chapterId=$chapterId")
        }
    }

    /**
     * The meta object tells consumers whether a result came from the cache (with its timestamp) or
     * from the network.
     */
    private fun metaCache(ts: Long) = JSONObject().put("from", "cache").put("cacheTimestamp", ts)
    private fun metaOnline() = JSONObject().put("from", "online")

    private fun methodFailure(msg: String) = JSONObject().put("ok", false).put("error", msg)

    /**
     * Only a JSON object or array counts as a payload; a bare string, number or null becomes null,
     * which runMethod reports as "parse failed".
     */
    private fun parsePayload(raw: String): Any? = try {
        val v = org.json.JSONTokener(raw).nextValue()
        when (v) {
            is JSONObject -> v
            is org.json.JSONArray -> v
            else -> null
        }
    } catch (e: Exception) {
        Logger.e(TAG, "parsePayload err=${e.message} raw=${raw.take(120)}")
        null
    }

    /** 把抓到的章节目录写进 ReaderClipMeta（按指纹去重） */
    private fun persistChapterList(chapters: List<ChapterRef>) {
        // The fingerprint is size:firstId:lastId, e.g. 12 chapters from "a" to "b" give "12:a:b";
        // a list with the same fingerprint is not written again, even if its middle entries
        // differ.
        if (workId.isBlank() || chapters.isEmpty()) return
        val key = "${chapters.size}:${chapters.firstOrNull()?.resolveChapterId()}:${chapters.lastOrNull()?.resolveChapterId()}"
        if (key == persistedTocKey) return
        persistedTocKey = key
        // The index is the 1-based position in the original list, so entries skipped for a missing
        // id or a foreign workId leave gaps in the numbering.
        val entries = chapters.mapIndexedNotNull { idx, ref ->
            val id = ref.resolveChapterId()?.takeIf { it.isNotBlank() } ?: return@mapIndexedNotNull null
            val url = ref.toChapterUrl()
            val urlWorkId = OfflinePages.workIdOf(url).first
            if (urlWorkId.isNotBlank() && urlWorkId != workId) {
                Logger.e(TAG, "persistChapterList skip mismatched chapter expected=$workId actual=$urlWorkId chapterId=$id url=$url")
                return@mapIndexedNotNull null
            }
            ReaderClipMeta.TocEntry(
                chapterId = id,
                title = ref.label.takeIf { it.isNotBlank() },
                url = url.takeIf { it.isNotBlank() }?.let { OfflinePages.normalizeUrl(it) },
                index = idx + 1,
                host = hostOf(url),
            )
        }
        // Only the upsert runs in the background; the fingerprint is already updated above, so a
        // later call with the same list skips even while this write is pending.
        clipScope.launch {
            ReaderClipMeta.upsertChapterList(workId, entries)
        }
    }

    /** 抓取成功且已落盘缓存：补写章节记录 + 作品显示信息 */
    private fun persistClipMeta(url: String, chapterId: String, obj: JSONObject?) {
        // The chapter index is the 1-based position in lastChapters, or 0 when the chapter is not
        // in the list; the content's chapterTitle wins over the list label.
        val chapters = lastChapters
        val chapterIdx = chapters?.indexOfFirst { it.resolveChapterId() == chapterId }?.takeIf { it >= 0 }
        val chapterTitleFromList = chapterIdx?.let { chapters?.getOrNull(it)?.label }
        val title = obj?.optString("chapterTitle")?.takeIf { it.isNotBlank() } ?: chapterTitleFromList
        val host = hostOf(url)
        ReaderClipMeta.upsertSavedChapter(
            workId = workId,
            chapterId = chapterId,
            title = title,
            url = OfflinePages.normalizeUrl(url),
            index = chapterIdx?.plus(1) ?: 0,
            host = host,
        )
        val info = lastWorkInfo
        // The work URL always comes from the page URL's domain through guessWorkUrl, whether or
        // not work info is known.
        val workUrl = info?.workTitle.let { guessWorkUrl(url) }
        ReaderClipMeta.upsertWork(
            workId = workId,
            title = info?.workTitle,
            url = workUrl,
            author = info?.author?.text,
            host = host,
            type = currentSiteType(),
        )
    }

    /**
     * 读取磁盘上缓存的页面 HTML。
     * `cleared` 为 true 时取当前作品+章节的精确缓存路径，否则取兜底缓存路径。
     */
    private fun readCachedHtml(url: String, cleared: Boolean): CachedPage? {
        // With no workId on the coordinator, the work id is taken from the URL itself.
        val workId = if (this.workId.isBlank()) OfflinePages.workIdOf(url).first else this.workId
        val chapterId = OfflinePages.chapterIdOf(url)
        // cleared picks the exact cache path for this work and chapter; otherwise the fallback
        // path is tried.
        val path = if (cleared) OfflinePages.exactCachedHtmlPath(appContext, workId, chapterId) else OfflinePages.fallbackCachedHtmlPath(appContext, workId, chapterId)
        if (path == null) {
            Logger.d(TAG, "readCachedHtml miss url=$url work=$workId chapter=$chapterId exact=$cleared")
            return null
        }
        try {
            Logger.d(TAG, "readCachedHtml hit url=$url path=$path")
            // The page is marked as accessed before reading, so a read that fails afterwards still
            // counts as an access.
            OfflinePages.markAccessed(appContext, url)
            val f = java.io.File(path)
            val html = f.readText(Charsets.UTF_8)
            // The file's modification time is the cache timestamp, with 0 when it cannot be read.
            val ts = runCatching { f.lastModified() }.getOrDefault(0L)
            return CachedPage(html, ts)
        } catch (e: Exception) {
            Logger.e(TAG, "readCachedHtml err=${e.message} path=$path")
            return null
        }
    }

    /** 命中缓存的目录 / 页面 HTML 及其时间戳 */
    private class CachedChapterList(val data: JSONArray, val timestamp: Long)
    private class CachedPage(val html: String, val timestamp: Long)

    /**
     * 在 crawler WebView 上执行单个提取方法，把结果写入 result[method]。
     * 入参 url 用于 maybeAutoClip 判断落盘目标。
     * fromCache 决定 meta 字段的来源，并在缓存页上跳过自动落盘。
     */
    private suspend fun runMethod(method: String, result: JSONObject, url: String, fromCache: Boolean, cacheTimestamp: Long) {
        try {
            // Each known method maps to one extractor script call; an unknown name records a
            // failure without touching the page.
            val raw = when (method) {
                "getChapters" -> crawler.evalAsync("window.__halo__extractor.getChapters({autoCrawl:false})")
                "getChaptersOnline" -> crawler.evalAsync("window.__halo__extractor.getChaptersOnline({autoCrawl:false})")
                "getChapterContent" -> crawler.evalAsync("window.__halo__extractor.getChapterContent({autoCrawl:false})")
                "getWorkInfo" -> crawler.evalAsync("window.__halo__extractor.getWorkInfo()")
                else -> { result.put(method, methodFailure("unknown method: $method")); return }
            }
            if (raw.isNullOrBlank()) {
                // Page diagnostics are collected so an empty result can be reported as a site
                // block, with HTTP status and title, rather than just "returns empty".
                val diag = crawler.collectDiagnostics()
                val msg = "runMethod $method empty raw; blocked=${diag.looksBlocked} http=${diag.httpStatus} reason=${diag.httpReason} title=${diag.title} readyState=${diag.readyState} url=${diag.url} bodyHead=${diag.bodyHead}"
                Logger.e(TAG, msg)
                result.put(method, methodFailure(
                    if (diag.looksBlocked) "$method blocked by site (http=${diag.httpStatus} title=${diag.title})"
                    else "$method returns empty"
                ))
                return
            }
            val data = parsePayload(raw)
            if (data == null) { result.put(method, methodFailure("$method parse failed")); return }
            logMethodResult(method, data)
            // Chapter-list results always carry online meta; only content and work info reflect
            // whether the page came from cache.
            val meta = when (method) {
                "getChapters", "getChaptersOnline" -> metaOnline()
                "getChapterContent", "getWorkInfo" ->
                    if (fromCache) metaCache(cacheTimestamp) else metaOnline()
                else -> null
            }
            // Success shape is {ok:true, data, meta?}; failures use {ok:false, error} from
            // methodFailure.
            result.put(method, JSONObject().put("ok", true).put("data", data).also { if (meta != null) it.put("meta", meta) })
            captureForUi(method, data)
            // Only content loaded online is auto-saved, so a page read from cache is never written
            // back.
            if (method == "getChapterContent" && !fromCache) {
                maybeAutoClip(url, data)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "runMethod $method err=${e.message}")
            // An exception with no message is reported as "internal error".
            result.put(method, methodFailure(e.message ?: "internal error"))
        }
    }

    /**
     * 判断当前 url 是否支持阅读模式（缓存 HTML 优先，否则在线加载后执行 canEnterReadingMode）。
     * 支持时返回原始 JSON；结果为空或不支持时返回 null。
     */
    suspend fun resolveReadingModeJson(url: String): String? {
        if (url.isBlank()) return null
        // 命中缓存时直接在缓存 HTML 上跑查询
        val cache = readCachedHtml(url, true)
        // Uses the exact cache path; on a miss, the page is loaded online and the same script is
        // evaluated.
        val raw = if (cache != null) {
            crawler.runOnHtml(url, cache.html) {
                crawler.evalAsync("window.__halo__extractor.canEnterReadingMode()")
            }
        } else {
            crawler.runOn(url) {
                crawler.evalAsync("window.__halo__extractor.canEnterReadingMode()")
            }
        }
        if (raw.isNullOrBlank()) {
            Logger.d(TAG, "resolveReadingModeJson empty url=$url fromCache=${cache != null}")
            return null
        }
        // The raw string is returned unchanged, and only when it parses as Supported; anything
        // else yields null.
        val parsed = ReadingModeResult.fromJson(raw)
        if (parsed is ReadingModeResult.Supported) {
            Logger.d(TAG, "resolveReadingModeJson ok url=$url fromCache=${cache != null}")
            return raw
        }
        Logger.d(TAG, "resolveReadingModeJson not supported url=$url raw=${raw.take(200)}")
        return null
    }

    /**
     * 按 methods 执行提取方法，结果按方法名写入返回的 JSON。
     * 未要求在线目录时 getChapters 优先读目录缓存；页面加载失败时未写入结果的方法记为失败。
     */
    suspend fun runCrawlTask(url: String, methods: JSONArray): JSONObject {
        val result = JSONObject()
        // The method names are read once, and their order is the order runMethod runs them in.
        val methodList = (0 until methods.length()).map { methods.getString(it) }

        // Requesting getChaptersOnline disables both the saved table of contents and the saved
        // page for this call.
        val requestOnline = methodList.contains("getChaptersOnline")
        var chaptersFromCache = false
        if (!requestOnline && methodList.contains("getChapters")) {
            val cached = loadCachedChapterList()
            if (cached != null) {
                result.put("getChapters", JSONObject()
                    .put("ok", true).put("data", cached.data)
                    .put("meta", metaCache(cached.timestamp)))
                logMethodResult("getChapters", cached.data)
                captureForUi("getChapters", cached.data)
                chaptersFromCache = true
            }
        }

        // E.g. [getChapters, getChapterContent] with a saved table of contents leaves only
        // getChapterContent to run on a page.
        val needCallMethods = methodList.filter { !(it == "getChapters" && chaptersFromCache) }

        if (needCallMethods.isEmpty()) {
            Logger.d(TAG, "runCrawlTask url=$url served all from cache methods=$methods")
            return result
        }

        var pageCached = true
        val hasContentMethod = methodList.contains("getChapterContent")
        val hasTocMethod = methodList.contains("getChapters")
        val needsListFetch = hasTocMethod && !chaptersFromCache
        // 要求在线目录，或需要抓目录但不取正文时，强制在线加载页面
        val refetch = requestOnline || (needsListFetch && !hasContentMethod)
        // refetch is true when the online list is asked for, or a list is needed without content;
        // e.g. [getChapters] with no saved list skips the page cache, while [getChapters,
        // getChapterContent] reads the exact cache path because content is requested.
        val cache = if (refetch) null else readCachedHtml(url, hasContentMethod)
        val cachedHtml = cache?.html
        // pageCached becomes false when the page will be loaded online; runMethod uses it to pick
        // the meta source and to allow auto-saving.
        if (cachedHtml == null) pageCached = false
        val cacheTimestamp = cache?.timestamp ?: 0L
        Logger.d(TAG, "runCrawlTask url=$url hasContent=$hasContentMethod needsListFetch=$needsListFetch forcePageOnline=$refetch fromCache=$pageCached pageCacheTs=$cacheTimestamp servedChaptersFromCache=$chaptersFromCache methods=$methods")
        var completed = false
        try {
            val done = if (cachedHtml != null) {
                crawler.runOnHtml(url, cachedHtml) {
                    needCallMethods.forEach { m ->
                        runMethod(m, result, url, pageCached, cacheTimestamp)
                    }
                }
            } else {
                crawler.runOn(url, refetch) {
                    needCallMethods.forEach { m ->
                        runMethod(m, result, url, pageCached, cacheTimestamp)
                    }
                }
            }
            // A null return from runOnHtml or runOn is treated as a failed page load, just like an
            // exception.
            completed = done != null
        } catch (e: Exception) {
            Logger.e(TAG, "runCrawlTask runOn err=${e.message}")
        }
        // Only methods that wrote no result get "page load failed"; results already stored,
        // including a cached getChapters, are kept.
        if (!completed) {
            methodList.forEach { m ->
                if (!result.has(m)) result.put(m, methodFailure("page load failed"))
            }
        }
        return result
    }

    /**
     * Cancelling clipJob stops pending background saves and metadata writes, and later launches on
     * clipScope are cancelled at once, so this should be the last call.
     */
    fun destroy() {
        clipJob.cancel()
        crawler.destroy()
    }

    // ---------- 外部主动上报 ----------

    /**
     * 接收上报的章节目录：{ chapters: [...], workId }。
     * 更新内存目录并推给 events，记录目录更新时间并落盘目录。
     */
    fun onChaptersUpdated(payload: JSONObject) {
        // A missing or empty chapters array leaves lastChapters and the UI unchanged.
        val list = ChapterRef.listFromJson(payload.optJSONArray("chapters"))
        if (list == null || list.isEmpty()) {
            Logger.d(TAG, "onChaptersUpdated: empty chapters, skip")
            return
        }
        lastChapters = list
        events.onChaptersFetched(list)
        // The payload's workId wins over the coordinator's own for the update time;
        // persistChapterList below still uses the coordinator's workId and does nothing when that
        // is blank.
        val workId = payload.optString("workId").ifBlank { this.workId }
        if (workId.isBlank()) return
        Logger.d(TAG, "onChaptersUpdated work=$workId size=${list.size}")
        // The update time is recorded in the background, separately from the list write.
        clipScope.launch {
            ReaderClipMeta.recordChaptersUpdateTime(workId)
        }
        persistChapterList(list)
    }

    /**
     * 接收上报的作品元信息：{ workInfo, workId, origin, siteType? }。
     * 解析后推 events + 补写 work 索引（按 siteType/origin 推导 workUrl）
     */
    fun onWorkInfoUpdated(payload: JSONObject) {
        // Unparsable work info is dropped before any state or UI change.
        val info = WorkInfo.fromJson(payload.optJSONObject("workInfo"))
        if (info == null) {
            Logger.d(TAG, "onWorkInfoUpdated: parse failed, skip")
            return
        }
        lastWorkInfo = info
        events.onWorkInfoFetched(info)
        val workId = payload.optString("workId").ifBlank { this.workId }
        if (workId.isBlank()) return
        Logger.d(TAG, "onWorkInfoUpdated work=$workId title=${info.workTitle}")
        // A blank origin gives a null host and is passed as-is to workUrlOf; the site type comes
        // from the payload first, then from currentSiteType.
        val origin = payload.optString("origin")
        val type = payload.optString("siteType").takeIf { it.isNotBlank() }
            ?: currentSiteType()
        clipScope.launch {
            val host = if (origin.isBlank()) null else hostOf(origin)
            ReaderClipMeta.upsertWork(
                workId = workId,
                title = info.workTitle,
                url = ReadingModeResult.workUrlOf(origin, workId, type),
                author = info.author?.text,
                host = host,
                type = type,
            )
        }
    }

    companion object {
        private const val TAG = "ReaderCoordinator"
    }
}
