/*
 * Runs an extractor script inside a WebView to read a work's chapter list and work info, then
 * loads each chosen chapter in a background crawler and saves its full page HTML for offline
 * reading. Work data, the table of contents and per-chapter status are recorded in ReaderClipMeta.
 * A clip first fetches chapters, then work info and metadata, then the table of contents, and then
 * saves each target chapter. A foreground view is tried first with a bounded wait before falling
 * back to the crawler. checkUpdate only compares remote chapter ids with the stored list.
 * lastWorkTitle carries the title from persistWork to the bean that clipInternal returns.
 */
package com.evvabex.activity.activity.reader.clip

import android.content.Context
import android.webkit.WebView

import com.evvabex.activity.activity.reader.data.ChapterRef
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.activity.reader.data.WorkInfo
import com.evvabex.activity.activity.reader.extractor.CrawlerWebViewHost
import com.evvabex.activity.activity.reader.extractor.PromiseEval
import com.evvabex.activity.model.WebChapterBean
import com.evvabex.activity.model.WebWorkBean
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.OfflinePages

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

import java.net.URL

/**
 * 后台离线 clip 入库：通过前台 WebView 或 [CrawlerWebViewHost] 运行 extractor 拿章节列表 / 作品信息，
 * 逐章抓 HTML 存入 [OfflinePages]，元数据写 [ReaderClipMeta]。
 *
 * 入口 API：
 * - [checkUpdate]：已 clip 过的 workId 拉远端章节列表，找出本地没有的章节，不写磁盘
 * - [clip]：完整流程，[Scope] 决定抓 All / Current / 某些具体章节；workId 为空或远端 chapters 为空 → return null
 *
 * 两个入口都在 Dispatchers.IO 上运行；clip 的 onProgress 回调切回 Main。
 */
class ExtractorClipDownloader(context: Context) {

    companion object {
        private const val TAG = "ExtractorClipDownloader"
        /**
         * Each expression runs inside the page. The three extractor calls return JSON text that
         * the parse helpers below decode.
         */
        private const val GET_CHAPTERS_JS = "window.__halo__extractor.getChapters()"
        private const val GET_WORK_INFO_JS = "window.__halo__extractor.getWorkInfo()"
        private const val GET_CHAPTER_CONTENT_JS = "window.__halo__extractor.getChapterContent({autoCrawl:false})"
        private const val HTML_JS = "document.documentElement.outerHTML"
        /**
         * This wait applies only to PromiseEval on the foreground view. Crawler evaluations are
         * not given this limit here.
         */
        private const val FOREGROUND_TIMEOUT_MS = 5000L
    }

    /** [clip] 的抓取范围：全部 / 当前章节 / 指定的某些章节。 */
    sealed class Scope {
        object All : Scope()
        object Current : Scope()
        /**
         * Matching is by resolved chapterId, not by object equality. A ref whose id resolves to
         * null never selects anything.
         */
        data class Only(val chapters: List<ChapterRef>) : Scope()
    }

    /** [checkUpdate] 的结果：[work] 的 chapters 只含新增章节的 bean，[chapters] 为对应的远端章节引用。 */
    class UpdateResult(
        val work: WebWorkBean,
        val chapters: List<ChapterRef>
    )

    /**
     * OfflinePages storage calls use the application context, while the crawler is built from the
     * context passed in.
     */
    private val appContext = context.applicationContext
    /** 后台抓取用的 WebView，[destroy] 时释放。 */
    private val crawler = CrawlerWebViewHost(context)

    /** 最近一次 persistWork 抓到的 work title，clip 返回的 [WebWorkBean] 标题用。 */
    private var lastWorkTitle: String? = null

    // ================================================
    //  chapters / work 抓取 + parse
    // ================================================

    /** 拿 chapters 列表。优先复用 [supported.chapters]，否则 foreground 优先（调用方 [foregroundView] 若给出），
     *  再退到后台 crawler 打开 navigateUrl；失败返回空列表。 */
    private suspend fun fetchChapters(
        supported: ReadingModeResult.Supported,
        foregroundView: WebView?
    ): List<ChapterRef> {
        // Inline chapters from the detection result skip any script evaluation.
        if (supported.chapters.isNotEmpty()) {
            Logger.d(TAG, "fetchChapters: use inline chapters size=${supported.chapters.size}")
            return supported.chapters
        }
        val fgView = foregroundView
        if (fgView != null) {
            // If the foreground result is null, not JSON or an empty array, fgList is empty and
            // control falls through to the crawler.
            val fgRaw = PromiseEval.eval(fgView, GET_CHAPTERS_JS, FOREGROUND_TIMEOUT_MS)
            val fgList = parseChapters(fgRaw)
            if (fgList.isNotEmpty()) {
                Logger.d(TAG, "fetchChapters: from foreground size=${fgList.size}")
                return fgList
            }
            Logger.d(TAG, "fetchChapters: foreground empty, fallback to ${supported.navigateUrl}")
        }
        // The crawler navigates to navigateUrl. An empty result here makes both callers stop
        // early.
        val raw = crawler.runOn(supported.navigateUrl) { crawler.evalAsync(GET_CHAPTERS_JS) }
        return parseChapters(raw)
    }

    /** 先在 foreground 上跑 getWorkInfo，拿不到标题时再用 [workInfoUrl] 找到的章节 URL 后台导航抓。 */
    private suspend fun fetchWorkInfo(
        supported: ReadingModeResult.Supported,
        firstChapter: List<ChapterRef>,
        foregroundView: WebView?
    ): WorkInfo? {
        val fgView = foregroundView
        if (fgView != null) {
            val fgRaw = PromiseEval.eval(fgView, GET_WORK_INFO_JS, FOREGROUND_TIMEOUT_MS)
            val fgWork = parseWorkInfo(fgRaw)
            // A foreground result without a title is rejected even if it has an author, so the
            // background path runs.
            if (fgWork != null && fgWork.workTitle != null) {
                Logger.d(TAG, "fetchWorkInfo: from foreground title=${fgWork.workTitle}")
                return fgWork
            }
            Logger.d(TAG, "fetchWorkInfo: foreground empty, fallback to background")
        }
        val url = workInfoUrl(supported, firstChapter)
        // A null or blank URL means there is neither a usable chapterUrl nor a first chapter, so
        // no work info is fetched.
        if (url == null || url.isBlank()) {
            Logger.e(TAG, "fetchWorkInfo: no chapter url work=${supported.workId}")
            return null
        }
        val raw = crawler.runOn(url) { crawler.evalAsync(GET_WORK_INFO_JS) }
        val work = parseWorkInfo(raw)
        Logger.d(TAG, "fetchWorkInfo: from $url title=${work?.workTitle}")
        return work
    }

    private fun parseWorkInfo(raw: String?): WorkInfo? {
        if (raw == null || raw.isBlank()) return null
        return try {
            // nextValue accepts any JSON value. A non-object such as an array becomes null through
            // as?, and that null is passed to fromJson.
            val parsed = JSONTokener(raw).nextValue()
            WorkInfo.fromJson(parsed as? org.json.JSONObject)
        } catch (e: Exception) {
            Logger.e(TAG, "parseWorkInfo err=${e.message} raw=${raw.take(200)}")
            null
        }
    }

    private fun parseChapters(raw: String?): List<ChapterRef> {
        if (raw == null || raw.isBlank()) return emptyList()
        val arr = try {
            // For example, raw "{}" parses to a JSONObject, the cast yields null and the result is
            // an empty list. Raw "[]" reaches listFromJson as an empty array.
            val parsed = JSONTokener(raw).nextValue()
            parsed as? JSONArray
        } catch (e: Exception) {
            Logger.e(TAG, "parseChapters err=${e.message} raw=${raw.take(200)}")
            null
        }
        if (arr == null) return emptyList()
        return ChapterRef.listFromJson(arr) ?: emptyList()
    }

    // ================================================
    //  持久化辅助
    // ================================================

    /** 把章节目录写入 ReaderClipMeta（跳过解析不到 chapterId 的章节），并记录目录更新时间。 */
    private fun persistToc(workId: String, chapters: List<ChapterRef>) {
        // The position i + 1 is taken before entries are dropped. If the second of three chapters
        // has no id, the stored positions are 1 and 3.
        val entries = chapters.mapIndexedNotNull { i, ref ->
            val url = OfflinePages.normalizeUrl(ref.toChapterUrl())
            val chapterId = ref.resolveChapterId()?.takeIf { it.isNotBlank() } ?: return@mapIndexedNotNull null
            ReaderClipMeta.TocEntry(
                chapterId,
                ref.label.takeIf { it.isNotBlank() },
                url.takeIf { it.isNotBlank() },
                i + 1,
                hostOf(url)
            )
        }
        // The update time is recorded only after the list has been written.
        ReaderClipMeta.upsertChapterList(workId, entries)
        ReaderClipMeta.recordChaptersUpdateTime(workId)
    }

    /** 抓 work info 并写 work 元数据（workUrl 由 [ReadingModeResult.workUrlOf] 按 siteType 还原）；标题记到 [lastWorkTitle]。 */
    private suspend fun persistWork(
        supported: ReadingModeResult.Supported,
        chapters: List<ChapterRef>,
        foregroundView: WebView?
    ) {
        val info = fetchWorkInfo(supported, chapters, foregroundView)
        // This is overwritten with null when info is missing, so the returned work title then
        // falls back to workId.
        lastWorkTitle = info?.workTitle
        // originOf may return null on a malformed URL, and that null is passed on to workUrlOf
        // unchanged.
        val origin = originOf(supported.navigateUrl)
        ReaderClipMeta.upsertWork(
            supported.workId,
            info?.workTitle,
            ReadingModeResult.workUrlOf(origin, supported.workId, supported.type),
            info?.author?.text,
            hostOf(supported.navigateUrl),
            supported.type,
            true
        )
    }

    /** 取 [url] 的 host；解析失败或为空返回 null。 */
    private fun hostOf(url: String?): String? {
        if (url == null) return null
        return try {
            URL(url).host?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    // ================================================
    //  章节入库
    // ================================================

    /** 构建一个最小化 [WebChapterBean]（workId/chapterId/title/url/index 填充，offline=true）；
     *  chapterId 解析不到时从 URL 推；离线落盘失败时 [WebChapterBean.successOffline] 由 saveChapter 置 false。 */
    private fun newChapterBean(workId: String, chapter: ChapterRef, index: Int): WebChapterBean {
        // Normalising here keeps bean URLs in the same form as those written by persistToc.
        val url = OfflinePages.normalizeUrl(chapter.toChapterUrl())
        return WebChapterBean().apply {
            this.workId = workId
            // A blank or missing resolved id falls back to an id derived from the normalised URL.
            this.chapterId = chapter.resolveChapterId()?.takeIf { it.isNotBlank() } ?: OfflinePages.chapterIdFromUrl(url)
            this.title = chapter.label
            this.url = url
            this.index = index
            // offline is set on every bean. successOffline carries the real outcome.
            offline = true
        }
    }

    /** 单章抓取 + 存：页面就绪且 extractor 能取到正文时 dump document.documentElement.outerHTML，
     *  通过 OfflinePages.saveChapterHtml 落盘；skipDedupeIfMissing=true 且本地已存时不发请求、按成功处理。
     *  成功写 ReaderClipMeta.upsertSavedChapter，失败标记 markChapterUnavailable。 */
    private suspend fun saveChapter(
        workId: String,
        chapter: ChapterRef,
        index: Int,
        skipDedupeIfMissing: Boolean
    ): WebChapterBean {
        val bean = newChapterBean(workId, chapter, index)
        val chapterUrl = bean.url ?: ""
        // With a blank id the bean is returned with successOffline never set by this method, and
        // no ReaderClipMeta write happens.
        val chapterId = bean.chapterId ?: ""
        if (chapterId.isBlank()) {
            Logger.e(TAG, "saveChapter: cannot resolve chapterId url=$chapterUrl")
            return bean
        }
        // The saved-page check runs only when skipDedupeIfMissing is true. When it is false, the
        // chapter is always loaded and saved again.
        val ok = if (skipDedupeIfMissing && OfflinePages.isChapterSaved(appContext, workId, chapterId)) {
            Logger.d(TAG, "saveChapter cached, skip work=$workId chapter=$chapterId")
            true
        } else {
            // The lambda's value becomes html. null means the page was not ready or the extractor
            // found no content.
            val html = crawler.runOn(chapterUrl) {
                // 页面未就绪或 extractor 取不到正文时不 dump HTML
                if (!ClipReadyGate.await(crawler)) return@runOn null
                // The content probe runs only after the ready gate passes. The HTML is then read
                // with a synchronous evaluation.
                if (!jsHasChapterContent(crawler)) null
                else crawler.evalSync(HTML_JS)
            }
            if (html.isNullOrBlank()) {
                Logger.e(TAG, "saveChapter: no html url=$chapterUrl")
                false
            } else {
                // Whatever saveChapterHtml returns becomes the chapter's success flag.
                OfflinePages.saveChapterHtml(appContext, workId, chapterId, chapterUrl, html)
            }
        }
        // Each path that reaches here writes exactly one ReaderClipMeta record: a saved chapter or
        // an unavailable mark.
        bean.successOffline = ok
        if (ok) {
            ReaderClipMeta.upsertSavedChapter(
                workId, chapterId, bean.title, chapterUrl, index, hostOf(chapterUrl)
            )
        } else {
            ReaderClipMeta.markChapterUnavailable(workId, chapterId)
        }
        return bean
    }

    /** 本地 extractor `getChapterContent({autoCrawl:false})` 判空，解析 `{contents:[...]}` 非空才 true。
     *  raw=null/空/非 JSON/`contents` 缺失/长度 0 均 false → saveChapter 跳过落盘。 */
    private suspend fun jsHasChapterContent(host: CrawlerWebViewHost): Boolean {
        val raw = host.evalAsync(GET_CHAPTER_CONTENT_JS)
        // The literal text "null" is treated as empty alongside a real null or blank result.
        if (raw == null || raw.isBlank() || raw == "null") {
            Logger.d(TAG, "getChapterContent empty")
            return false
        }
        val ok = try {
            // JSONObject throws when raw is an array or not JSON. The catch returns false from the
            // whole method, not just from the try.
            val obj = JSONObject(raw)
            val arr = obj.optJSONArray("contents")
            arr != null && arr.length() > 0
        } catch (e: Exception) {
            Logger.e(TAG, "getChapterContent parse err=${e.message} raw=${raw.take(200)}")
            return false
        }
        if (!ok) {
            Logger.d(TAG, "getChapterContent no contents raw=${raw.take(200)}")
        }
        return ok
    }

    /** 找一个能拉 work info 的 chapter URL：[ReadingModeResult.Supported.chapterUrl] 非空且不等于 navigateUrl 时用它，
     *  否则取列表第一项的 URL。 */
    private fun workInfoUrl(
        supported: ReadingModeResult.Supported,
        chapters: List<ChapterRef>
    ): String? {
        // If chapterUrl is blank or equals navigateUrl, the first listed chapter is used. With an
        // empty list, the result is null.
        val cand = supported.chapterUrl.takeIf { it.isNotBlank() && it != supported.navigateUrl }
        if (cand != null) return cand
        return chapters.firstOrNull()
            ?.let { OfflinePages.normalizeUrl(it.toChapterUrl()) }
            ?.takeIf { it.isNotBlank() }
    }

    /** 取 `scheme://host[:port]`，用于拼 workUrl。null 表示解析失败。 */
    private fun originOf(url: String): String? {
        return try {
            val u = URL(url)
            buildString {
                append(u.protocol)
                append("://")
                append(u.host)
                if (u.port != -1) append(":").append(u.port)
            }
        } catch (_: Exception) {
            null
        }
    }

    // ================================================
    //  入口 API：checkUpdate / clip
    // ================================================

    /** 已 clip 过（本地有离线成功章节）的 work 拉远端章节列表，返回本地没有的新章节；
     *  未 clip 过、远端为空或无新章时返回 null。整段 IO。 */
    suspend fun checkUpdate(
        supported: ReadingModeResult.Supported,
        foreground: WebView?
    ): UpdateResult? = withContext(Dispatchers.IO) {
        val workId = supported.workId
        if (workId.isBlank()) return@withContext null
        val chapterSet = ReaderClipMeta.loadChapterList(workId)
        // A work counts as clipped only if at least one stored chapter has successOffline set.
        if (!chapterSet.any { it.successOffline }) {
            Logger.d(TAG, "checkUpdate skip: work=$workId not clipped yet")
            return@withContext null
        }
        val raw = fetchChapters(supported, foreground)
        if (raw.isEmpty()) return@withContext null

        // Ids are taken from every stored chapter, including failed ones, so a chapter that failed
        // earlier is not reported as new.
        val localIds = chapterSet.mapNotNull { it.chapterId?.takeIf { id -> id.isNotBlank() } }.toHashSet()
        // withIndex runs before filtering, so each new chapter keeps its remote position. With ten
        // remote chapters and the first eight known, indices 8 and 9 become bean indices 9 and 10.
        val fresh = raw.withIndex().filter { (_, ref) ->
            val id = ref.resolveChapterId()
            id != null && id.isNotBlank() && id !in localIds
        }
        if (fresh.isEmpty()) return@withContext null
        Logger.d(TAG, "checkUpdate work=$workId local=${localIds.size} remote=${raw.size} new=${fresh.size}")

        // Stored work data is preferred. When it is absent, the title falls back to workId and the
        // site type to the detected type.
        val work = ReaderClipMeta.loadWork(workId)
        UpdateResult(
            WebWorkBean().apply {
                this.workId = workId
                this.title = work?.title ?: workId
                this.siteType = work?.siteType ?: supported.type
                this.chapters = fresh.map { (index, ref) -> newChapterBean(workId, ref, index + 1) }.toMutableList()
            },
            fresh.map { it.value }
        )
    }

    /** clip 主流程：拉章节 → 持久化 work 元数据与目录 → 按 [Scope] 选章逐个 [saveChapter]，每章后回调 onProgress。
     *  workId 为空、章节为空或没有目标章时返回 null。
     *  @return 本次 clip 的 work，chapters 为各章 [saveChapter] 后的 bean（含 successOffline）。 */
    private suspend fun clipInternal(
        supported: ReadingModeResult.Supported,
        scope: Scope,
        foregroundView: WebView?,
        skipDedupeIfMissing: Boolean,
        onProgress: suspend (Int, Int) -> Unit
    ): WebWorkBean? {
        val workId = supported.workId
        if (workId.isBlank()) {
            Logger.e(TAG, "clip: blank workId")
            return null
        }
        // The same chapter list feeds work info, the table of contents and the targets, so all of
        // them agree on order.
        val rawChapters = fetchChapters(supported, foregroundView)
        if (rawChapters.isEmpty()) {
            Logger.e(TAG, "clip: empty chapters work=$workId navigate=${supported.navigateUrl}")
            return null
        }
        // work info 在 persistWork 内另起一次抓，可能与 chapter list 来源不同
        persistWork(supported, rawChapters, foregroundView)
        // The full table of contents is written before any chapter is saved, whatever the scope.
        persistToc(workId, rawChapters)

        // 按 scope 过滤 target：
        //   All：全部章节
        //   Current：按 [supported.chapterId|URL] 反查当前章
        //   Only：chapterId 在选中章节里的章（顺序随列表）
        val indexed = rawChapters.withIndex().toList()
        val targets: List<IndexedValue<ChapterRef>> = when (scope) {
            Scope.All -> indexed
            // Current always yields exactly one target, because rawChapters is non-empty at this
            // point.
            Scope.Current -> listOf(pickCurrentChapter(indexed, supported))
            is Scope.Only -> {
                // Ids that resolve to null are dropped, and remote chapters with a null id never
                // match.
                val chosen = scope.chapters.mapNotNull { it.resolveChapterId() }.toHashSet()
                indexed.filter { it.value.resolveChapterId() in chosen }
            }
        }
        if (targets.isEmpty()) {
            Logger.e(TAG, "clip: no target chapter work=$workId scope=$scope")
            return null
        }
        Logger.d(TAG, "clip start work=$workId scope=$scope total=${targets.size}")

        val saved = ArrayList<WebChapterBean>(targets.size)
        // done starts at 0. Progress is reported after every chapter, whether it succeeded or
        // failed.
        targets.forEachIndexed { done, (index, ref) ->
            saved.add(saveChapter(workId, ref, index + 1, skipDedupeIfMissing))
            onProgress(done + 1, targets.size)
        }
        val okCount = saved.count { it.successOffline }
        Logger.d(TAG, "clip done work=$workId saved=$okCount/${targets.size}")
        return WebWorkBean().apply {
            this.workId = workId
            // This reads the title stored by persistWork earlier in the same call.
            this.title = lastWorkTitle ?: workId
            this.siteType = supported.type
            this.chapters = saved
        }
    }

    /** 在 IO 上跑 [clipInternal]，进度回调切到 Main。 */
    suspend fun clip(
        supported: ReadingModeResult.Supported,
        scope: Scope,
        foreground: WebView?,
        skipCached: Boolean = true,
        onProgress: (Int, Int) -> Unit
    ): WebWorkBean? = withContext(Dispatchers.IO) {
        // withContext suspends until the Main callback returns, so the next chapter starts only
        // after the progress update has run.
        clipInternal(supported, scope, foreground, skipCached) { done, total ->
            withContext(Dispatchers.Main) { onProgress(done, total) }
        }
    }

    // ================================================
    //  scope 辅助
    // ================================================

    /** [Scope.Current] 反查当前章：按 chapterId（缺失时从 chapterUrl 推）在 [chapters] 里找，找不到退第一项。 */
    private fun pickCurrentChapter(
        chapters: List<IndexedValue<ChapterRef>>,
        supported: ReadingModeResult.Supported
    ): IndexedValue<ChapterRef> {
        // A blank chapterId falls back to an id derived from chapterUrl.
        val targetId = supported.chapterId.takeIf { it.isNotBlank() }
            ?: OfflinePages.chapterIdFromUrl(supported.chapterUrl)
        chapters.find { it.value.resolveChapterId() == targetId }?.let { return it }
        Logger.d(TAG, "pickCurrentChapter fallback to first, chapterId=$targetId")
        // The fallback is the first remote chapter, not the current one, and it is only logged.
        return chapters.first()
    }

    fun destroy() {
        // Releases the background WebView that fetchChapters, fetchWorkInfo and saveChapter all
        // use.
        crawler.destroy()
    }
}
