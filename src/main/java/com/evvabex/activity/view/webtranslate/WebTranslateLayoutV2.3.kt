/*
 * Hosts a translated web page together with its bottom bar, style editing, offline cache loading,
 * read-position capture and chapter downloading. Work runs on the main thread, both through a
 * coroutine scope and through main-looper handlers, and shares mutable fields such as webUrl,
 * isPageActive and isAutoTranslate. Chapter downloads go from downloadChapters or
 * retryFailedChapters through runClipDownload into downloadClips, using one lazily created
 * ExtractorClipDownloader. checkStoryUpdate asks that downloader for updates and shows a popup
 * whose action retries the chapters not yet saved offline. Glossary broadcasts, registered once,
 * toggle a generating indicator on the bottom bar while the page is active.
 */
package com.evvabex.activity.view.webtranslate

import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.activity.reader.data.ChapterRef
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.model.WebWorkBean
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.FileUtils
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.OfflinePages
import com.evvabex.activity.utils.ReadPositionStore
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.WebArchiveResolver
import com.evvabex.activity.view.CustomInputView
import com.evvabex.activity.view.TranslateStylePanel
import com.evvabex.activity.view.WebViewStyleEditTitle
import popup.AccessStatus
import popup.ChapterUpdatePopup
import popup.DownloadPopup
import popup.LoginPromptPopup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

class WebTranslateLayoutV2 @JvmOverloads internal constructor(
    context: Context,
) : FrameLayout(context) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Main.immediate runs a launched block at once when the caller is already on the main thread.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.Main.immediate + job)

    /**
     * Listener held in callback2; resetWebState calls onChatTranslate with an empty text and null
     * language, then onCancel, then onDismiss.
     */
    interface WebTranslateCallback {
        fun onAutoTranslateChanged(isEnabled: Boolean)
        fun onChatOpened()
        fun onCancel()
        fun onChatSend()
        fun onChatTranslate(text: String, targetLang: String?)
        fun onDismiss()
        fun onChatReply(text: String, reply: String)
        fun onChatCopy(text: String)
    }

    private lateinit var webViewStyleEditTitle: WebViewStyleEditTitle
    private lateinit var webStyleEditLoadingLayout: LinearLayout
    private lateinit var styleEdittext: CustomInputView
    private lateinit var webBottomBar: WebBottomBarView
    private lateinit var promotionLayout: LinearLayout
    private var overlayView: View? = null
    private var webviewOverlay: View? = null
    private var lastUrlPath: String? = null
    private var lastCheckedWorkId: String? = null
    /**
     * Set before titleSyncRunnable runs, and cleared by it on its first run while the page is
     * active.
     */
    private var pendingSpaUrl: String? = null

    private var glossaryJson: JSONObject? = null
    private var glossaryStatus: LoginPromptPopup? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var delayedTask: Runnable? = null

    /**
     * While false, titleSyncRunnable and the glossary receiver do nothing.
     */
    private var isPageActive = false
    private var isVip = false
    private var isPageLoaded = false
    private var isSpaNavigating = false
    private var isAutoTranslate = false
    private var isDownloading = false
    private var isStyleEditMode = false

    /**
     * Holds the glossary receiver; a non-null value makes registerGlossaryReceiver return without
     * registering again.
     */
    private var networkReceiver: BroadcastReceiver? = null
    private var cacheWriter: WebArchiveResolver? = null
    private var clipDownloader: ExtractorClipDownloader? = null
    private var webUrl: String? = null
    private var pageLanguage = ""
    private var webTitle = ""
    private var styleName = ""
    /**
     * Set by requestCacheWeb to the url whose archived copy was loaded.
     */
    private var cutUrl: String? = null
    private var failedUrl: String? = null
    private var lastTranslateUrl: String? = null
    private var lastVisitUrl: String? = null
    private var lastTranslateTime = 0L
    private var pendingReadPosition: ReadPositionStore.ReadPosition? = null
    private var pageProgress = 0
    private var loadState = 0
    private var availabilityState: AccessStatus? = null
    private var displayMode = TranslationDisplayMode.BILINGUAL
    private var bottomBarOffset = 0
    private var selectedPosition = -1
    private var stylePanel: TranslateStylePanel? = null
    private var editCallback: EditCallback? = null
    private var callback2: WebTranslateCallback? = null
    private var moreButtonAnimator: ValueAnimator? = null

    // Reports the pending SPA url once its page is the current one, picking up the page title if it has one
    private val titleSyncRunnable = Runnable {
        try {
            if (isPageActive) {
                val url = pendingSpaUrl
                if (url != null) {
                    // Cleared before the comparison, so a pending url is handled at most once,
                    // even when it no longer matches.
                    pendingSpaUrl = null
                    // If webUrl has moved on since the url was queued, it is dropped without a
                    // notification.
                    if (TextUtils.equals(url, webUrl)) {
                        // Keeps the previous webTitle when the page title is null, empty or
                        // about:blank.
                        getWebView().title
                            ?.takeIf { it.isNotEmpty() && !TextUtils.equals(it, "about:blank") }
                            ?.let { webTitle = it }
                        notifyUrlChanged(url)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }
    private var pendingRunnable: Runnable? = null

    /**
     * Bar height plus a 12dp gap converted to pixels.
     */
    private fun getBottomBarOffsetPx(): Int = webBottomBar.getBarHeightPx() + DensityUtils.dp2px(context, 12f)

    /**
     * Removes both overlays, forgets the last visited url, clears the temporary style flag,
     * reapplies the session style's prompt, then reloads styles and retranslates the page.
     */
    private fun resetTranslation() {
        removeWebviewOverlay()
        removeOverlayView()
        lastVisitUrl = null
        webBottomBar.setTmpStyleStatus(false)

        // With no session style, the cast passes a null typed as String? so the String overload of
        // setStyle receives null.
        AppSession.getInstance().webStyle?.let { style ->
            getWebView().setStyle(style.system_prompt)
        } ?: getWebView().setStyle(null as? String)

        getStyle()
        getWebView().refreshTranslation()
    }
    private var bubblePopup: TranslateStylePanel? = null

    companion object {
        /**
         * Request code passed to startActivityForResult, so the returning result can be matched to
         * this screen.
         */
        private const val REQUEST_CODE_JUMP = 2119
        /**
         * Glossary actions listened for by registerGlossaryReceiver.
         */
        private const val AI_GLOSSARY_GENERATE_STARTED = "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_STARTED"
        private const val AI_GLOSSARY_GENERATE_COMPLETED = "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_COMPLETED"
        private const val AI_GLOSSARY_GENERATE_FAILED = "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_FAILED"
        private const val TAG = "WebTranslateLayoutV2"
    }

    /**
     * Opens the settings screen only when the context is an Activity; otherwise the as? cast gives
     * null and nothing starts. Exceptions while building the intent are logged.
     */
    private fun startEditActivity(inputMode: CustomInputView.InputMode, value: String? = webUrl, isVisitByUser: Boolean? = null) {
        try {
            val intent = createSettingIntent(inputMode, value, isVisitByUser)
            context.let { it ->
                (it as? Activity)?.startActivityForResult(intent, REQUEST_CODE_JUMP)
            }
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }

    /**
     * Without a supported reading mode it shows the net_error toast and stops. Otherwise it turns
     * on auto-translate and its button animation, then maps CURRENT to Scope.Current and any other
     * export scope to Scope.All.
     */
    private fun downloadChapters(downloadText: String, exportScope: DownloadPopup.ExportScope) {
        val support = getSupportedReadingMode()
        if (support == null) {
            ToastUtils.showLongToast(
                context,
                context.getString(R.string.net_error)
            )
            return
        }

        isAutoTranslate = true
        syncMoreButtonAnimation()

        val scope = if (exportScope == DownloadPopup.ExportScope.CURRENT) {
            ExtractorClipDownloader.Scope.Current
        } else {
            ExtractorClipDownloader.Scope.All
        }

        runClipDownload(support, scope)
    }

    /**
     * Returns false when there is no resolver, no url, no archive path or an empty cached file.
     * Otherwise it shows the archived HTML instead of fetching the page and returns true.
     */
    private fun requestCacheWeb(): Boolean {
        val resolver = cacheWriter ?: return false
        val url = webUrl ?: return false
        val cachePath = resolver.resolveArchiveIndex(url)
        if (cachePath.isNullOrEmpty()) return false

        val rawHtml = FileUtils.readFileToString(File(cachePath))
        if (rawHtml.isNullOrEmpty()) {
            Logger.d(TAG, "requestCacheWeb: empty cache file, path=$cachePath")
            return false
        }
        val unpacked = OfflinePages.buildOfflineHtml(context, rawHtml)

        isDownloading = true
        cutUrl = url
        // History is cleared first, so back navigation does not return to pages from before the
        // cached copy.
        getWebView().clearHistory()
        // The url serves as both base and history url, so relative links in the cached HTML
        // resolve against the original page.
        Tracker.loadDataWithBaseURL(getWebView(), url, unpacked, null, "UTF-8", url)
        OfflinePages.markLoaded(context, url)
        return true
    }

    /**
     * Runs only for pages that can be clipped and have a url.
     */
    private fun checkStoryUpdate() {
        val support = getSupportedReadingMode()
        if (support == null || !support.canClip || webUrl == null) return

        // Check each work only once in a row
        val workId = support.workId
        // A blank work id skips the repeat check, so that page is checked every time. Example: ids
        // "a", "a", "b", "a" trigger checks on the first, third and fourth calls.
        if (!workId.isBlank()) {
            if (TextUtils.equals(lastCheckedWorkId, workId)) return
            lastCheckedWorkId = workId
        }

        coroutineScope.launch {
            val downloader = getClipDownloader()
            // A null result means there is nothing to report.
            val result = downloader.checkUpdate(support, getWebView()) ?: return@launch
            // VIP users get no update popup or analytics event.
            if (isVip) return@launch
            try {
                val analytics = JSONObject()
                analytics.put("url", getWebUrl())
                DataTrackingUtil.trackEventObject("show_story_updated_notify", analytics)
                // Any exception in this block, including a context that is not an Activity, is
                // caught and ignored.
                val localActivity = context as Activity
                val result2 = result.work
                // Confirming the popup retries the chapters of the updated work that are not yet
                // saved offline.
                ChapterUpdatePopup(localActivity, result2) {
                    retryFailedChapters(result.work, support)
                }
            } catch (e: Exception) {}
        }

    }

    /**
     * Locks the input, applies the typed style text and retranslates, then enables the refresh
     * button.
     */
    private fun showStyleEditLoading() {
        try {
            this.styleEdittext.setEditTextEnabled(false)
            webStyleEditLoadingLayout.visibility = View.VISIBLE
            styleEdittext.isFocusable = false
            getWebView().setStyle(styleEdittext.getEditText())
            getWebView().refreshTranslation()
            webViewStyleEditTitle.getWeb_style_edit_refresh().alpha = 1F
            webViewStyleEditTitle.getWeb_style_edit_refresh().isClickable = true
            // After one second, the loading view hides and the panel shows the null-style
            // container for a missing or official style, or the edit container with the update
            // label for a custom style.
            Handler().postDelayed({
                webStyleEditLoadingLayout.visibility = View.GONE
                styleEdittext.setStyleButVisibility(false)
                val style = AppSession.getInstance().webStyle
                if (style == null || style.isOfficial) {
                    styleEdittext.setEditTranslateNullStyleContainerVisibility(true)
                    styleEdittext.setTranslateSetContainerVisibility(false)
                } else {
                    styleEdittext.setUpdateEditTranslateStyleText(resources.getString(R.string.edit_style_update))
                    styleEdittext.setEditTranslateStyleContainerVisibility(true)
                    styleEdittext.setTranslateSetContainerVisibility(false)
                }
                styleEdittext.setFocusBg(false)
            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun clearPendingUrls() {
        pendingReadPosition = null
        failedUrl = null
    }

    private fun hidePromotionLayout() {
        promotionLayout.visibility = View.GONE
    }

    /**
     * Registers on the context at most once; events arriving while the page is inactive are logged
     * and ignored.
     */
    private fun registerGlossaryReceiver() {
        if (networkReceiver != null) return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent == null) return

                val action = intent.action ?: return
                AgentLogger.logMessage("WebTranslateLayoutV2: glossaryTaskBroadcastReceiver onReceive", mapOf("action" to action))
                if (!isPageActive) return

                when (action) {
                    AI_GLOSSARY_GENERATE_STARTED -> {
                        webBottomBar.showGlossaryGenerating()
                    }
                    // Success and failure both end the generating indicator.
                    AI_GLOSSARY_GENERATE_COMPLETED,
                    AI_GLOSSARY_GENERATE_FAILED -> {
                        webBottomBar.hideGlossaryGenerating()
                    }
                }
            }
        }

        networkReceiver = receiver
        val filter = IntentFilter().apply {
            addAction(AI_GLOSSARY_GENERATE_STARTED)
            addAction(AI_GLOSSARY_GENERATE_COMPLETED)
            addAction(AI_GLOSSARY_GENERATE_FAILED)
        }

        // From API 33 a dynamic receiver must declare an export flag; not-exported means only this
        // app or the system can deliver these actions.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * The downloader is fetched before launching, so every download shares the one lazily created
     * instance. isUserTriggered defaults to true and is false for retries.
     */
    private fun runClipDownload(supported: ReadingModeResult.Supported, scope: ExtractorClipDownloader.Scope, isUserTriggered: Boolean = true) {
        val downloader = getClipDownloader()
        coroutineScope.launch {
            downloadClips(
                downloader = downloader,
                supported = supported,
                scope = scope,
                layout = this@WebTranslateLayoutV2,
                isUserTriggered = isUserTriggered
            )
        }
    }

    /**
     * Resets load state to 0 and availability to AVAILABLE, then clears and closes the chat panel
     * through the callback.
     */
    private fun resetWebState() {
        this.loadState = 0
        this.availabilityState = AccessStatus.AVAILABLE
        callback2?.onChatTranslate("", null)
        callback2?.onCancel()
        callback2?.onDismiss()
    }

    /**
     * The inner try covers the callback, which runs later after the script returns, and the outer
     * one covers the evaluateJavascript call itself.
     */
    private fun captureReadPosition(url: String) {
        try {
            getWebView().evaluateJavascript(ReadPositionStore.buildCaptureScript(url)) { jsonStr ->
                try {
                    // The script's result arrives as JSON text, and a JavaScript null comes back
                    // as the string "null".
                    if (jsonStr.isNullOrEmpty() || jsonStr == "null") return@evaluateJavascript
                    val json = JSONObject(jsonStr)
                    // A missing key, a JSON null or an empty string all give null. topGap and
                    // ratio fall back to 0.0.
                    val path = if (json.isNull("path")) null else json.optString("path").takeIf { it.isNotEmpty() }
                    val nearestText = if (json.isNull("text")) null else json.optString("text").takeIf { it.isNotEmpty() }
                    val topGap = json.optDouble("topGap", 0.0)
                    val ratio = json.optDouble("ratio", 0.0)
                    ReadPositionStore.savePosition(
                        context,
                        url,
                        ReadPositionStore.ReadPosition(
                            path,
                            nearestText,
                            topGap,
                            ratio,
                            System.currentTimeMillis()
                        )
                    )
                } catch (e: Exception) {
                    Logger.d("captureReadPosition parse error: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Logger.d("captureReadPosition error: ${e.message}")
        }
    }

    /**
     * Created on first use and reused after that.
     */
    private fun getClipDownloader(): ExtractorClipDownloader {
        var existing = clipDownloader
        if (existing == null) {
            existing = ExtractorClipDownloader(context)
            clipDownloader = existing
        }
        return existing
    }

    /**
     * Skips chapters already saved offline and those with a null or blank id, using an empty title
     * when it is null. Example: three chapters, one saved offline and one with a blank id, give
     * one retry.
     */
    private fun retryFailedChapters(work: WebWorkBean, support: ReadingModeResult.Supported) {
        val chaptersToRetry = work.chapters.mapNotNull { chapter ->
            if (chapter.successOffline) return@mapNotNull null
            val chapterId = chapter.chapterId?.takeIf { !it.isBlank() } ?: return@mapNotNull null
            ChapterRef(chapter.title ?: "", chapterId, "", "", support.type)
        }

        // With nothing to retry, auto-translate and the animation stay as they were.
        if (chaptersToRetry.isEmpty()) {
            Logger.d(TAG, "retryFailedChapters: no failed chapters")
            return
        }

        Logger.d(TAG, "retryFailedChapters count=${chaptersToRetry.size}")
        isAutoTranslate = true
        syncMoreButtonAnimation()
        runClipDownload(support, ExtractorClipDownloader.Scope.Only(chaptersToRetry), isUserTriggered = false)
    }



}
