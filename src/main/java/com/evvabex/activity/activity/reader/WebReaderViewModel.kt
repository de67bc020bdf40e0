/*
 * Drives a web-based chapter reader. It holds the route set by initWith and publishes UI state as
 * private MutableLiveData with public read-only views. Display and chapter commands reach the page
 * through HaloReaderCommands. loadDisplayConfig must run before initWith, because it supplies
 * appContext, which initWith needs to read stored progress and the resume record. initWith must
 * run before bindRuntime, because bindRuntime reads workId, type and canClip once when it builds
 * the coordinator. Coordinator callbacks arrive through ReaderEvents on any thread and are moved
 * to the main thread before they touch LiveData. onCleared reports the read session and tears down
 * the coordinator and the bridge.
 */
package com.evvabex.activity.activity.reader

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvabex.activity.activity.reader.bridge.HaloReaderCommands
import com.evvabex.activity.activity.reader.bridge.XyAppNativeBridge
import com.evvabex.activity.activity.reader.coordinator.ReaderCoordinator
import com.evvabex.activity.activity.reader.data.ChapterRef
import com.evvabex.activity.activity.reader.data.ReaderEvents
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.activity.reader.data.ReadingPosition
import com.evvabex.activity.activity.reader.data.WorkInfo
import com.evvabex.activity.activity.reader.init.ReaderInitParams
import com.evvabex.activity.activity.reader.progress.ReaderProgressStore
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.HttpHelper
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.view.webtranslate.TranslateMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.io.File
import kotlin.math.roundToInt

/**
 * Implements ReaderEvents so that bindRuntime can pass this instance to ReaderCoordinator as its
 * event sink.
 */
class WebReaderViewModel : ViewModel(), ReaderEvents {

    /**
     * The state starts as LOADING, initWith resets it to LOADING, and bindRuntime switches it to
     * READING.
     */
    enum class PageState { READING, LOADING, ERROR }

    /**
     * Built by captureResumePrompt from the stored progress record; url is the current route's
     * navigateUrl, not a value stored with the record.
     */
    data class ResumeInfo(
        val chapterId: String,
        val label: String?,
        val translatedLabel: String?,
        val url: String,
    )

    // ---- route ----
    var supported: ReadingModeResult.Supported? = null
        /**
         * Only initWith and resolveRawJson replace the route, so the derived properties below
         * follow it.
         */
        private set
    /**
     * Before initWith, these return an empty string or null; ReaderCoordinator copies workId and
     * type when it is created, so later route changes do not reach it.
     */
    val workId: String get() = supported?.workId ?: ""
    val type: String get() = supported?.type ?: ""
    val chapterUrl: String? get() = supported?.chapterUrl
    val navigateUrl: String? get() = supported?.navigateUrl

    // ---- UI state ----
    private val _pageState = MutableLiveData(PageState.LOADING)
    val pageStateLiveData: LiveData<PageState> = _pageState
    private val _barVisible = MutableLiveData(true)
    val barVisibleLiveData: LiveData<Boolean> = _barVisible
    private val _workInfo = MutableLiveData<WorkInfo?>()
    val workInfoLiveData: LiveData<WorkInfo?> = _workInfo
    private val _chapterList = MutableLiveData<List<ChapterRef>>(emptyList())
    val chapterListLiveData: LiveData<List<ChapterRef>> = _chapterList
    private val _workMeta = MutableLiveData<WorkMeta?>()
    val workMetaLiveData: LiveData<WorkMeta?> = _workMeta
    private val _translatedChapterMap = MutableLiveData<Map<String, String>>(emptyMap()) // chapterPath -> translatedLabel
    val translatedChapterMapLiveData: LiveData<Map<String, String>> = _translatedChapterMap

    // 当前阅读章节ID
    private val _currentChapterId = MutableLiveData<String?>()
    val currentChapterIdLiveData: LiveData<String?> = _currentChapterId
    // “继续阅读”入口：本地进度
    private val _lastReadProgress = MutableLiveData<LastReadProgress?>(null)
    val lastReadProgressLiveData: LiveData<LastReadProgress?> = _lastReadProgress
    /**
     * percent is the stored fractional progress scaled to 0..100, computed in initWith.
     */
    data class LastReadProgress(
        val chapterId: String,
        val percent: Int,
    )
    private val _currentChapterUrl = MutableLiveData<String?>()
    val currentChapterUrlLiveData: LiveData<String?> = _currentChapterUrl
    private val _translateConfig = MutableLiveData<ReaderTranslateConfig>()
    val translateConfigLiveData: LiveData<ReaderTranslateConfig> = _translateConfig
    /** 原文/译文显示模式 */
    private val _showTransMode = MutableLiveData(TranslateMode.ORIGINAL)
    val showTransModeLiveData: LiveData<TranslateMode> = _showTransMode
    private val _finishReader = MutableLiveData(false)
    val finishReaderLiveData: LiveData<Boolean> = _finishReader
    private val _openExternalUrl = MutableLiveData<String?>(null)
    val openExternalUrlLiveData: LiveData<String?> = _openExternalUrl
    private val _displayConfig = MutableLiveData<ReaderDisplayConfig?>()
    val displayConfigLiveData: LiveData<ReaderDisplayConfig?> = _displayConfig
    private val _displayState = MutableLiveData<ReaderDisplayState?>()
    val displayStateLiveData: LiveData<ReaderDisplayState?> = _displayState
    private val _packageDir = MutableLiveData<File?>()
    val packageDirLiveData: LiveData<File?> = _packageDir
    /**
     * Held in LiveData so the Activity can attach the bridge to its WebView whenever it observes
     * it; onCleared destroys it and resets it to null.
     */
    private val _nativeBridge = MutableLiveData<XyAppNativeBridge?>()
    val nativeBridgeLiveData: LiveData<XyAppNativeBridge?> = _nativeBridge
    /**
     * A non-null value means the continue-reading overlay should be shown; onResumeContinue and
     * dismissResumePrompt both reset it to null.
     */
    private val _resumePrompt = MutableLiveData<ResumeInfo?>(null)
    val resumePromptLiveData: LiveData<ResumeInfo?> = _resumePrompt

    private var coordinator: ReaderCoordinator? = null
    private var commands: HaloReaderCommands? = null
    private var readingProgress: ReadingPosition? = null
    /**
     * When true, no resume prompt is offered, and the flag is forwarded to the page in the init
     * payload.
     */
    private var applyReadingProgress = false
    /**
     * Captured at construction; trackReadSession subtracts it, so the reported duration covers the
     * whole ViewModel lifetime.
     */
    private val readerSessionStartMillis = HttpHelper.nowMillis()
    /**
     * A value above zero marks a reader opened from a web-translation WebView session, as
     * isFromWebTranslation checks.
     */
    private var sourceWebViewSessionId = 0L
    /**
     * Set only by loadDisplayConfig; while it is null, progress lookups and progress writes are
     * silently skipped.
     */
    private var appContext: Context? = null

    // 机翻：元信息（标题/作者/简介）与章节名。
    private val mainHandler = Handler(Looper.getMainLooper())
    private val metaTranslator = ReaderMetaTranslator()
    private var metaTransJob: Job? = null
    private var chapterTransJob: Job? = null

    companion object {
        private const val TAG = "WebReaderViewModel"
        // 超过 30s 仍未取到 raw json 时，用组装的 payload 继续 dispatch。
        private const val RESOLVE_INIT_TIMEOUT_MS = 30_000L
    }

    /** Activity 解析完 intent 后调用，初始化阅读路由。 */
    fun initWith(
        supported: ReadingModeResult.Supported,
        sourceWebViewSessionId: Long = 0L,
        applyReadingProgress: Boolean = false,
    ) {
        // The route, session id and progress flag are stored first, because captureResumePrompt
        // below reads applyReadingProgress.
        this.supported = supported
        this.sourceWebViewSessionId = sourceWebViewSessionId
        this.applyReadingProgress = applyReadingProgress
        // Blank ids become null, so observers see "no current chapter" instead of an empty string.
        _currentChapterId.value = supported.chapterId.takeIf { !it.isNullOrBlank() }
        _currentChapterUrl.value = supported.chapterUrl.takeIf { !it.isNullOrBlank() }
        _pageState.value = PageState.LOADING
        // Depends on appContext; if loadDisplayConfig has not run yet, no prompt is produced.
        captureResumePrompt(supported)
        readingProgress = appContext?.let { ReaderProgressStore.getPosition(it, supported.workId) }
        _lastReadProgress.value = readingProgress?.let {
            // For example, a sourceProgress of 0.734 gives 73.4, which rounds to 73; a value of
            // 1.2 gives 120, which is clamped to 100.
            LastReadProgress(it.chapterId, (it.sourceProgress * 100).roundToInt().coerceIn(0, 100))
        }
    }

    fun isFromWebTranslation(): Boolean = sourceWebViewSessionId > 0L

    /**
     * 注入 ReaderCoordinator + 命令通道。
     *
     * @param webViewProvider 提供当前 WebView
     */
    fun bindRuntime(
        context: Context,
        packageDir: File,
        webViewProvider: () -> WebView?,
    ) {
        // bindRuntime reads workId, type and canClip from the route at call time, so it has to
        // follow initWith.
        _packageDir.value = packageDir
        // 建立 coordinator：事件回调为本 VM（已实现 ReaderEvents）
        coordinator = ReaderCoordinator(
            context = context,
            events = this,
            workId = workId,
            canClip = supported?.canClip == true,
            siteType = type,
        )
        // native bridge
        val coord = coordinator!!
        // The bridge receives the coordinator and this ViewModel together with the WebView
        // provider, so it can route page calls into both.
        val bridge = XyAppNativeBridge(coord, this, webViewProvider)
        _nativeBridge.value = bridge
        // commands
        commands = HaloReaderCommands(webViewProvider)
        // Reported as READING as soon as the runtime is bound, before the page has signalled that
        // it is ready.
        _pageState.value = PageState.READING
    }

    fun setBarVisible(visible: Boolean) {
        // The guard avoids re-emitting an equal value to observers.
        if (_barVisible.value != visible) _barVisible.value = visible
    }

    fun toggleBarVisible() {
        // A null value is treated as visible, so the first toggle hides the bar.
        _barVisible.value = !(_barVisible.value ?: true)
    }

    /**
     * 加载显示配置与用户显示状态。
     */
    fun loadDisplayConfig(context: Context, appNightMode: Boolean) {
        val applicationContext = context.applicationContext
        // The application context is kept, not the caller's context, so that holding it for the
        // ViewModel lifetime does not pin an Activity.
        appContext = applicationContext
        val config = ReaderDisplayRepository.loadConfig(applicationContext)
        val state = ReaderDisplayRepository.loadUserState(applicationContext, config, appNightMode)
        _displayConfig.value = config
        _displayState.value = state
        Logger.d(
            TAG,
            "loadDisplayConfig themes=${config.themes.size}" +
                " sourceFonts=${config.sourceFonts().map { it.id }}" +
                " targetFonts=${config.targetFonts().map { it.id }}" +
                " themeId=${state.themeId} source=${state.sourceFontId}" +
                " target=${state.targetFontId} fontScale=${state.fontScaleId}" +
                " appNightMode=$appNightMode",
        )
    }

    /** 读取当前主题 key（供埋点使用）。缺省退 `none`。 */
    fun currentThemeIdForTracking(): String = _displayState.value?.themeId?.takeUnless { it.isBlank() } ?: "none"

    /**
     * Prefers the chapter URL most recently reported by the page, falls back to the route's
     * chapterUrl, and otherwise returns an empty string.
     */
    fun currentUrlForTracking(): String =
        _currentChapterUrl.value?.takeUnless { it.isBlank() } ?: supported?.chapterUrl.orEmpty()

    /** 进入阅读器埋点。 */
    fun trackEnterReader() {
        val data = JSONObject()
            .put("url", currentUrlForTracking())
            .put("theme_id", currentThemeIdForTracking())
        trackReaderEvent("enter_reader", data)
    }

    /**
     * 离开阅读器埋点；阅读时长由 [trackReadSession] 在 [onCleared] 发送。
     */
    fun trackExitReader() {
        val data = JSONObject().put("url", currentUrlForTracking())
        trackReaderEvent("exit_reader", data)
    }

    /** 切换到 [chapterId] 章节；已在该章节且无目标位置时不下发。 */
    fun requestSwitchChapter(chapterId: String, targetPosition: JSONObject? = null) {
        if (chapterId.isBlank()) return
        // Tracking runs before the same-chapter check, so a tap on the chapter already open is
        // still recorded.
        trackClickReaderChapter(chapterId)
        val current = _currentChapterId.value?.takeIf { it.isNotBlank() }
        val isCurrentChapter = current == chapterId
        // The same chapter is re-sent only with a target position; onResumeContinue uses this to
        // seek within the open chapter.
        if (isCurrentChapter && targetPosition == null) return
        // Before bindRuntime, commands is null and the request is dropped.
        commands?.switchChapter(chapterId, targetPosition)
    }

    /** 继续阅读浮层：确认续读。 */
    fun onResumeContinue() {
        val chapterId = _resumePrompt.value?.chapterId
        // The prompt is cleared first, so the overlay closes even when the stored id turns out to
        // be blank.
        _resumePrompt.value = null
        if (chapterId.isNullOrBlank()) return
        // A stored position is forwarded only if it belongs to the chosen chapter; for example,
        // with the prompt on chapter "12" and the position saved for "11", the switch goes to
        // chapter 12 with no target position.
        val position = readingProgress?.takeIf { it.chapterId == chapterId }
        requestSwitchChapter(chapterId, position?.toJson())
    }

    fun dismissResumePrompt() {
        _resumePrompt.value = null
    }

    fun requestOpenExternalUrl(url: String) {
        if (url.isBlank()) {
            Logger.d(TAG, "requestOpenExternalUrl: url blank, ignore")
            return
        }
        // Tracked before the URL is emitted, while currentUrlForTracking still reflects the reader
        // page.
        trackExitReaderByClickTag(url)
        Logger.d(TAG, "requestOpenExternalUrl url=$url")
        // The Activity observes this value and should call consumeOpenExternalUrl, so the URL is
        // not opened again on re-observation.
        _openExternalUrl.value = url
    }

    private fun captureResumePrompt(supported: ReadingModeResult.Supported) {
        if (applyReadingProgress) return
        // No prompt is shown when appContext is still null or when there is no stored record for
        // this work.
        val record = appContext?.let { ReaderProgressStore.get(it, supported.workId) } ?: return
        if (record.chapterId.isBlank()) return
        // The prompt is suppressed when the stored chapter is the one the route already opens.
        if (record.chapterId == supported.chapterId) return
        _resumePrompt.value = ResumeInfo(
            chapterId = record.chapterId,
            label = record.label,
            translatedLabel = record.translatedLabel,
            url = supported.navigateUrl,
        )
    }

    private fun trackClickReaderChapter(chapterId: String) {
        trackReaderEvent(
            "click_reader_chapter",
            JSONObject()
                .put("url", currentUrlForTracking())
                .put("chapter_id", chapterId),
        )
    }

    private fun trackExitReaderByClickTag(targetUrl: String) {
        trackReaderEvent(
            "exit_reader_by_click_tag",
            JSONObject()
                .put("url", currentUrlForTracking())
                .put("target_url", targetUrl),
        )
    }

    fun consumeOpenExternalUrl() {
        if (_openExternalUrl.value != null) _openExternalUrl.value = null
    }

    private fun trackReadSession() {
        // Measured from construction, not from bindRuntime or page readiness.
        val exposureMs = HttpHelper.nowMillis() - readerSessionStartMillis
        HttpHelper.reportReadSession(
            exposureMs = exposureMs,
            sourceWebViewSessionId = sourceWebViewSessionId,
            contentContext = currentUrlForTracking(),
            popupsName = AppSession.getInstance().webAiModel?.value.orEmpty(),
            colorMode = currentThemeIdForTracking(),
        )
    }

    private fun trackReaderEvent(eventName: String, data: JSONObject) {
        // Failures in the tracking call are only logged, so analytics errors never interrupt
        // reader actions.
        runCatching { DataTrackingUtil.trackEventObject(eventName, data) }
            .onFailure { Logger.d(TAG, "trackReaderEvent $eventName err=${it.message}") }
    }

    private fun updateState(context: Context, state: ReaderDisplayState) {
        // The order is: publish to observers, persist the state, then push the config to the page.
        _displayState.value = state
        ReaderDisplayRepository.saveUserState(context.applicationContext, state)
        notifyConfigChanged()
    }

    private inline fun updateField(
        context: Context,
        persistThemeOverride: Boolean,
        transform: (ReaderDisplayState) -> ReaderDisplayState,
    ) {
        // Without loaded display state this is a no-op; an unchanged result skips both persistence
        // and the page update.
        val current = _displayState.value ?: return
        val updated = transform(current)
        if (updated == current) return
        updateState(context, updated)
        // Only the font setters pass true, so only font choices are remembered per theme; layout
        // settings are shared across themes.
        if (persistThemeOverride) persistThemeOverride(context, updated)
    }

    /** 选主题：read preset + 恢复该主题单独保存的字体（无记录则 preset 默认）。 */
    fun selectTheme(context: Context, themeId: String) {
        val current = _displayState.value ?: return
        val config = _displayConfig.value ?: return
        val theme = config.theme(themeId) ?: return
        val applicationContext = context.applicationContext
        // A per-theme override that was saved earlier by setSourceFont, setTargetFont or this
        // method wins over the theme preset.
        val override = ReaderDisplayRepository.loadThemeOverride(applicationContext, themeId)
        val preset = ReaderDisplayModelsKt.presetForTheme(ReaderDisplayState.Companion, theme, config)
        // Stored font ids go through sanitizeFontIdForAndroid before use; with no override, the
        // preset's font is used.
        val sourceFontId = override?.sourceFontId?.let { config.sanitizeFontIdForAndroid(it, isSourceFont = true) }
            ?: preset.sourceFontId
        val targetFontId = override?.targetFontId?.let { config.sanitizeFontIdForAndroid(it, isSourceFont = false) }
            ?: preset.targetFontId
        val updated = current.copy(
            themeId = themeId,
            sourceFontId = sourceFontId,
            targetFontId = targetFontId,
        )
        Logger.d(
            TAG,
            "selectTheme themeId=$themeId source=$sourceFontId target=$targetFontId" +
                " fontScale=${current.fontScaleId} lineHeight=${current.lineHeightId}" +
                " pageMargin=${current.pageMarginId} firstLineIndent=${current.firstLineIndent}" +
                " bothEndsAlignment=${current.bothEndsAlignment}",
        )
        // Unlike updateField, this path has no equality check, so reselecting the current theme
        // still persists the state and pushes the config.
        ReaderDisplayRepository.markUserSelectedTheme(applicationContext)
        updateState(context, updated)
    }

    /** 当前选中主题下单独改字体并持久化 per-theme 覆写。 */
    fun setSourceFont(context: Context, id: String) {
        // The change is saved as this theme's override, so selectTheme restores it the next time
        // this theme is picked.
        updateField(context, persistThemeOverride = true) { it.copy(sourceFontId = id) }
    }

    fun setTargetFont(context: Context, id: String) {
        updateField(context, persistThemeOverride = true) { it.copy(targetFontId = id) }
    }

    /** 恢复当前主题的默认字体方案（删除该主题的持久化覆写） */
    fun restoreThemeDefaults(context: Context) {
        val current = _displayState.value ?: return
        val config = _displayConfig.value ?: return
        val theme = config.theme(current.themeId) ?: return
        // The override is deleted even when the resulting fonts already match the preset and the
        // method returns early.
        ReaderDisplayRepository.clearThemeOverride(context.applicationContext, current.themeId)
        val preset = ReaderDisplayModelsKt.presetForTheme(ReaderDisplayState.Companion, theme, config)
        val updated = current.copy(sourceFontId = preset.sourceFontId, targetFontId = preset.targetFontId)
        if (updated == current) return
        Logger.d(TAG, "restoreThemeDefaults themeId=${current.themeId} source=${updated.sourceFontId} target=${updated.targetFontId}")
        updateState(context, updated)
    }

    fun setFontScale(context: Context, id: String) {
        updateField(context, persistThemeOverride = false) { it.copy(fontScaleId = id) }
    }

    fun setLineHeight(context: Context, id: String) {
        updateField(context, persistThemeOverride = false) { it.copy(lineHeightId = id) }
    }

    fun setPageMargin(context: Context, id: String) {
        updateField(context, persistThemeOverride = false) { it.copy(pageMarginId = id) }
    }

    fun setFirstLineIndent(context: Context, enabled: Boolean) {
        updateField(context, persistThemeOverride = false) { it.copy(firstLineIndent = enabled) }
    }

    fun setBothEndsAlignment(context: Context, enabled: Boolean) {
        updateField(context, persistThemeOverride = false) { it.copy(bothEndsAlignment = enabled) }
    }

    private fun notifyConfigChanged() {
        val state = _displayState.value ?: return
        // Does nothing until both bindRuntime and loadDisplayConfig have run.
        commands?.setConfig(ReaderDisplayModelsKt.toIdPayload(state))
    }

    private fun persistThemeOverride(context: Context, state: ReaderDisplayState) {
        ReaderDisplayRepository.saveThemeOverride(
            context.applicationContext,
            state.themeId,
            ThemeDisplayOverride.fromState(state),
        )
    }

    /**
     * Called when the page reports ready. If the route already carries raw JSON, init is sent at
     * once; otherwise the JSON is resolved first.
     */
    fun onReaderPageReady() {
        val cmd = commands ?: run {
            Logger.d(TAG, "onReaderPageReady: commands not ready, skip")
            return
        }
        val route = supported ?: run {
            Logger.d(TAG, "onReaderPageReady: supported missing, skip")
            return
        }
        if (route.rawJson.isNotBlank()) {
            dispatchInit(cmd, route)
            return
        }
        // Runs in viewModelScope, so a pending resolve is cancelled if the ViewModel is cleared
        // before it finishes.
        viewModelScope.launch {
            val resolved = resolveRawJson(route)
            dispatchInit(cmd, resolved)
        }
    }

    /**
     * page_ready 后先 init，再下发显示配置。
     */
    private fun dispatchInit(
        cmd: HaloReaderCommands,
        route: ReadingModeResult.Supported,
    ) {
        // init must reach the page before setConfig; the payload carries the stored reading
        // position and the applyReadingProgress flag.
        cmd.init(ReaderInitParams.toJson(route, readingProgress, applyReadingProgress))
        val state = _displayState.value
        if (state != null) {
            cmd.setConfig(ReaderDisplayModelsKt.toIdPayload(state))
        } else {
            // If display state arrives later, updateState and notifyConfigChanged push it then.
            Logger.d(TAG, "onReaderPageReady: displayState not loaded yet, skip setConfig")
        }
    }

    private suspend fun resolveRawJson(
        route: ReadingModeResult.Supported,
    ): ReadingModeResult.Supported {
        // Without a coordinator, the route is returned unchanged and the composed payload is used.
        val coord = coordinator ?: return route
        // A timeout yields null, which falls through to the composed payload.
        val raw = withTimeoutOrNull(RESOLVE_INIT_TIMEOUT_MS) {
            coord.resolveReadingModeJson(route.chapterUrl)
        }
        if (raw.isNullOrBlank()) {
            Logger.d(TAG, "resolveRawJson miss, use composed payload work=${route.workId}")
            return route
        }
        // The resolved route also replaces supported, so later reads of the route see the raw
        // JSON.
        return route.copy(rawJson = raw).also { supported = it }
    }

    // ============ ReaderEvents ============

    override fun onWorkInfoFetched(work: WorkInfo) = runOnMain {
        _workInfo.value = work
        // 同时映射 WorkMeta 给 VM 层使用（标题/作者/简介翻译共用）
        val existing = _workMeta.value
        // 只在译名尚未填充时覆盖（原始数据）
        if (existing?.translatedTitle.isNullOrBlank()) {
            // The overwrite is skipped once translatedTitle is set, so a later refetch does not
            // discard the translated title.
            _workMeta.value = ReaderModelsKt.toWorkMeta(work)
        }
    }

    override fun onChaptersFetched(chapters: List<ChapterRef>) = runOnMain {
        _chapterList.value = chapters
        // 目录变更时清空旧翻译
        if (!_translatedChapterMap.value.isNullOrEmpty()) {
            // Cancelling the running job stops an old translation map from being written over the
            // new chapter list.
            chapterTransJob?.cancel()
            chapterTransJob = null
            _translatedChapterMap.value = emptyMap()
        }
    }

    override fun onChapterChanged(chapterId: String, chapterUrl: String) = runOnMain {
        // Blank values from the page leave the current chapter id and URL as they were.
        if (chapterId.isNotBlank()) _currentChapterId.value = chapterId
        if (chapterUrl.isNotBlank()) _currentChapterUrl.value = chapterUrl
        // Receives the raw chapterId; recordReadingProgress itself returns when that id is blank.
        recordReadingProgress(chapterId)
    }

    override fun onReadingPositionChanged(position: ReadingPosition) = runOnMain {
        if (position.chapterId.isNotBlank()) _currentChapterId.value = position.chapterId
        if (position.chapterUrl.isNotBlank()) _currentChapterUrl.value = position.chapterUrl
        // Positions are persisted only once appContext and a non-blank workId are available.
        val ctx = appContext ?: return@runOnMain
        val workId = this.workId
        if (workId.isBlank()) return@runOnMain
        ReaderProgressStore.recordPosition(ctx, workId, position)
    }

    private fun recordReadingProgress(chapterId: String) {
        val ctx = appContext ?: return
        val workId = this.workId
        if (workId.isBlank() || chapterId.isBlank()) return
        // Chapters are matched by resolveChapterId; if the list is not loaded yet, the label and
        // the translated label are stored as null.
        val chapter = _chapterList.value?.firstOrNull { it.resolveChapterId() == chapterId }
        val label = chapter?.label
        val translatedLabel = chapter
            ?.let { _translatedChapterMap.value?.get(it.chapterPath) }
        ReaderProgressStore.record(ctx, workId, chapterId, label, translatedLabel)
    }

    // ============ 机翻：元信息 & 章节名 ============

    /** 后台机翻元信息。 */
    fun ensureMetaTranslation() {
        val meta = _workMeta.value ?: return
        if (!meta.translatedTitle.isNullOrBlank()) return
        // An active job is left to finish, so repeated calls do not start parallel translations.
        if (metaTransJob?.isActive == true) return
        Logger.d(TAG, "ensureMetaTranslation start title=${meta.title}")
        metaTransJob = viewModelScope.launch {
            val translated = metaTranslator.translateWorkMeta(meta)
            // A reference check: if the translator returns the same instance, nothing changed and
            // observers are not notified.
            if (translated !== meta) {
                _workMeta.value = translated
                Logger.d(TAG, "ensureMetaTranslation done")
            }
        }
    }

    /** 后台翻译章节标题。 */
    fun ensureChapterTranslations() {
        val chapters = _chapterList.value.orEmpty()
        if (chapters.isEmpty()) return
        // Once any translations exist, no new run starts until onChaptersFetched clears the map.
        if (_translatedChapterMap.value.orEmpty().isNotEmpty()) return
        if (chapterTransJob?.isActive == true) return
        Logger.d(TAG, "ensureChapterTranslations start count=${chapters.size}")
        chapterTransJob = viewModelScope.launch {
            val translatedLabels = metaTranslator
                .translateChapterLabels(chapters.map { it.label })
            val transMap = HashMap<String, String>()
            // Results are matched to chapters by index. With 3 chapters and 2 labels returned, at
            // most the first 2 get entries, and blank results are skipped.
            chapters.forEachIndexed { index, chapter ->
                translatedLabels.getOrNull(index)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { transMap[chapter.chapterPath] = it }
            }
            // If no label was translated, the map stays empty, so a later call can try again.
            if (transMap.isNotEmpty()) _translatedChapterMap.value = transMap
            Logger.d(TAG, "ensureChapterTranslations done translated=${transMap.size}")
        }
    }

    private fun runOnMain(block: () -> Unit) {
        // Off the main thread, the block is posted and runs later, not before the caller returns.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    // ============ 切换原文/译文 ============

    /** 循环切换显示模式，并写入偏好。 */
    fun cycleTransMode(context: Context) {
        val current = _showTransMode.value ?: TranslateMode.ORIGINAL
        // Passes the next numeric value to TranslateMode.fromCycleValue, which decides how the
        // value wraps.
        setTransMode(context, TranslateMode.fromCycleValue(current.value + 1))
    }

    fun setTransMode(context: Context, mode: TranslateMode) {
        // The mode is written to the same preference key that loadInitialTransMode reads.
        PreferenceHelper.put(context.applicationContext, "web_translation_type", mode.value)
        _showTransMode.value = mode
    }

    // ============ 动作入口 ============

    fun requestSyncCurrentUrlToBrowser() {
        val url = currentUrlForTracking()
        if (url.isBlank()) {
            Logger.d(TAG, "requestSyncCurrentUrlToBrowser: url blank, skip")
            return
        }
        Logger.d(TAG, "requestSyncCurrentUrlToBrowser url=$url")
        // The URL is handed to the shared WebReaderPendingAction instead of being opened here.
        WebReaderPendingAction.INSTANCE.requestLoadUrl(url)
    }

    /** 阅读中修改译文配置：请求显示翻译设置并关闭阅读器。 */
    fun requestModifyTranslateConfig() {
        WebReaderPendingAction.INSTANCE.requestShowTranslateSetting()
        // The Activity observes this flag and should reset it through consumeFinishReader.
        _finishReader.value = true
    }

    fun consumeFinishReader() {
        if (_finishReader.value == true) _finishReader.value = false
    }

    override fun onCleared() {
        // Tracking runs before teardown, while the current URL and theme are still available.
        trackReadSession()
        coordinator?.destroy()
        coordinator = null
        // The bridge is destroyed, then its LiveData is reset to null so observers release it.
        _nativeBridge.value?.destroy()
        _nativeBridge.value = null
        commands = null
        super.onCleared()
    }

    fun loadTranslateConfig(context: Context) {
        _translateConfig.value = ReaderTranslateConfig.fromTranslateSet(context)
    }

    /** 从偏好 web_translation_type 初始化 showTransMode。 */
    fun loadInitialTransMode(context: Context) {
        val fallback = TranslateMode.BILINGUAL.value
        val saved = PreferenceHelper.get(
            context.applicationContext, "web_translation_type", fallback,
        ) as? Int
        _showTransMode.value = TranslateMode.fromValue(saved ?: fallback)
    }
}
