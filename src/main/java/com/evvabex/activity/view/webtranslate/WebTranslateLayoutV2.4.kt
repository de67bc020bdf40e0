/*
 * Hosts a translating web page inside a FrameLayout and keeps its toolbars in step with that page.
 * Reading-mode results reported through ReadingModeState drive the address bar's reader button, an
 * optional auto-open of the reader, and a delayed reader tip that can be rescheduled or cancelled.
 * A server call fetches the page's glossary names, resolves them against GlossaryManager, stores
 * them in AppSession and redraws the bottom bar's glossary icons. Style and AI-model helpers read
 * AppSession and push the results to both the bottom bar and the web view. subscribeReadingModeTip
 * must run before scheduleReaderModeTipCheck, because it sets lastLoadTime, which the scheduler
 * measures from.
 */
package com.evvabex.activity.view.webtranslate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.activity.reader.entry.ReadingModeState
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.main.popwindow.TranslationSettingWindow
import com.evvabex.activity.popupwindow.WebMenuWindow
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.GlossaryManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.ReadPositionStore
import com.evvabex.activity.utils.StringUtils
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.WebArchiveResolver
import com.evvabex.activity.view.CustomInputView
import com.evvabex.activity.view.TranslateStylePanel
import app.network.ApiClient3
import app.network.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONException
import org.json.JSONObject
import popup.VipTipPopup
import popup.WebAiStatusHolder
import popup.WebLoadErrorPopup

/**
 * A FrameLayout that owns the address bar, bottom bar, chat view and loading image, and shares
 * mutable page state across its helpers.
 */
class WebTranslateLayoutV2(context: Context) : FrameLayout(context) {
    interface EditCallback {
        fun onClose2()
        fun onDismiss()
        fun onEditConfirmed(oldText: String, newText: String)
    }

    interface WebTranslateCallback {
        fun onAutoTranslateChanged(enabled: Boolean)
        fun onCancel()
        fun onChatCopy(text: String)
        fun onChatOpened()
        fun onChatReply(replyText: String, originText: String)
        fun onChatSend()
        fun onChatTranslate(text: String, targetLang: String)
        fun onDismiss()
    }

    private var userId: String = ""
    private var browserId = ""
    private var emptyView: View? = null
    /**
     * Bound to the main looper, so runnables posted through it, such as showRunnable, run on the
     * UI thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val supervisorJob = SupervisorJob()
    /**
     * Main.immediate runs launched work at once when the caller is already on the main thread, and
     * the SupervisorJob keeps one failed child from cancelling its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + supervisorJob)
    private val handler = Handler()

    private lateinit var hideRunnable: Runnable
    private lateinit var showRunnable: Runnable
    private lateinit var webviewTranslateLayout: ViewGroup
    private lateinit var webAddressBar: WebAddressBarView
    private lateinit var webLoadingBg: ImageView
    private lateinit var webBottomBar: WebBottomBarView
    private lateinit var webChatView: WebChatView
    private lateinit var topLayout: LinearLayout
    private lateinit var bottomLayout: LinearLayout
    private lateinit var customInputView: CustomInputView
    private var glossaryJson: JSONObject? = null
    private var contentView: View? = null
    private var callback: EditCallback? = null
    private var lastUrl: String? = null
    private var lastUrlPath: String? = null
    private var isAutoTranslate = false
    /**
     * Starts at -1 before any dictionary has been picked.
     */
    private var dictIndex = -1
    private var dictName: String? = null
    private var isDownloading = false
    private var cachedCutUrl: String? = null
    private var isLoaded = false
    private var hasStyleChange = false
    private var lastTranslatedText: String? = null
    private var pendingRunnable: Runnable? = null
    private var pendingRunnable2: Runnable? = null
    /**
     * Set to the uptime when the reading-mode subscription is made; scheduleReaderModeTipCheck
     * measures its delay from this value.
     */
    private var lastLoadTime = 0L
    private var currentState = 0
    /**
     * Stays true while the page keeps reporting reading-mode support, so the reader icon is shown
     * only once per supported stretch.
     */
    private var isAttached = false
    private var clipDownloader: ExtractorClipDownloader? = null
    private var downloadStatusListener: VipTipPopup? = null
    private var cacheWriter: WebArchiveResolver? = null
    private var bubblePopup: TranslateStylePanel? = null
    private var webMenuWindow: WebMenuWindow? = null
    private var webUrl: String? = null
    private var originalUrl: String = ""
    private var networkReceiver: BroadcastReceiver? = null
    private var translateMode: TranslateMode = TranslateMode.ORIGINAL
    private var webStatusListener: WebLoadErrorPopup? = null
    private var clipCallback: ReadPositionStore.ReadPosition? = null
    private var isBackPressed = false
    private var aiAskStatus: WebAiStatusHolder? = null
    /**
     * Holds the registered listener instance so it can be referred to after registration.
     */
    private var readingModeListener: ReadingModeState.Listener? = null
/**
     * 订阅 ReadingModeState 事件，只处理当前 webView 的结果：
     * - Supported：刷新地址栏阅读模式按钮、尝试自动打开阅读模式、调度 tip 检查、检查更新
     * - NotSupported：刷新地址栏阅读模式按钮、关闭 tip
     */
    private fun subscribeReadingModeTip() {
        // 记录加载起点（用于 tip 调度延迟计算）
        lastLoadTime = SystemClock.uptimeMillis()

        // Events for any web view other than this layout's own webView are dropped by the
        // reference check on the next line.
        val listener = ReadingModeState.Listener { reportedWebView, result ->
            if (reportedWebView !== webView) return@Listener
            val supported = result is ReadingModeResult.Supported
            // Button and flag updates are queued with post, so they run on this view's message
            // queue rather than inside the listener call.
            post {
                // 刷新地址栏阅读模式按钮
                webAddressBar.setReadingModeAvailable(supported)
                if (supported) {
                    // Example: two Supported events in a row call displayAddressReaderIcon only on
                    // the first; an intervening NotSupported resets the flag, so the next
                    // Supported shows the icon again.
                    if (!isAttached) {
                        isAttached = true
                        displayAddressReaderIcon()
                    }
                } else {
                    // 不支持阅读模式：只重置状态位，保证下次 page load 能重新评估。
                    isAttached = false
                }
            }
            if (supported) {
                post { maybeAutoOpenReader() }
                // The tip check is scheduled straight away, but its delay counts from
                // lastLoadTime, not from this event.
                scheduleReaderModeTipCheck()
                post { checkStoryUpdate() }
            } else {
                post { dismissReaderTipNow() }
            }
        }
        readingModeListener = listener
        ReadingModeState.addListener(listener)
        Logger.d("WebTranslateLayoutV2", "subscribeReadingModeTip")
    }

/**
     * 切回原文模式后，延迟记录当前页面的阅读位置。
     */
    private fun saveWebViewState() {
        try {
            // The URL is captured now so that the delayed position capture still uses this page
            // even if webUrl changes before the callback fires.
            val host = webUrl
            if (host.isNullOrEmpty()) return
            // 不是 http(s) 链接时不处理
            if (!host.startsWith("http")) return
            val cmd = TranslateMode.ORIGINAL.value
            // 先发模式切换命令
            webView.evaluateJavascript("javascript:switchTransMode(\"$cmd\")") {
                // 切换完成后延迟 120ms 再记录
                webView.postDelayed({ captureReadPosition(host) }, 120)
            }
            AgentLogger.logMessage("saveWebViewState", mapOf("url" to host))
        } catch (e: Exception) {
            Logger.e("saveWebViewState 失败: ${e.message}")
        }
    }

private fun clearWebLoadingBg() {
        try {
            // Clearing through Glide cancels any pending load into the view before the drawable is
            // removed; errors are only logged.
            Glide.with(this).clear(webLoadingBg)
            webLoadingBg.setImageDrawable(null)
        } catch (e: Exception) {
            Logger.d("clearWebLoadingBg error: ${e.message}")
        }
    }

private fun refreshGlossary() {
        removeWebviewOverlay()
    }

    /**
     * A null url becomes an empty extra; showNew is added only when non-null, so the receiver can
     * tell it was not passed.
     */
    private fun createSettingIntent(type: CustomInputView.InputMode, url: String?, showNew: Boolean?): Intent {
        return Intent(context, TranslationSettingWindow::class.java).apply {
            putExtra("type", type)
            putExtra("url", url ?: "")
            putExtra("isFromWeb", true)
            showNew?.let { putExtra("showNew", it) }
        }
    }

private fun scheduleReaderModeTipCheck() {
        // Any earlier pending tip check is cancelled first, so only one check is ever queued.
        pendingRunnable2?.let { removeCallbacks(it) }
// 计算需要补多少延迟
        val elapsed = SystemClock.uptimeMillis() - lastLoadTime
        // The tip appears about 5 s after lastLoadTime. Example: 1800 ms elapsed gives a 3200 ms
        // delay; 7000 ms elapsed gives -2000, clamped to 0, so it runs on the next pass.
        val delay = (5000 - elapsed).coerceIn(0, 5000)

        pendingRunnable2 = Runnable {
            showReaderModeTipIfNeeded()
        }
        Logger.d("WebTranslateLayoutV2", "scheduleReaderModeTipCheck delay=${delay}ms")
        this@WebTranslateLayoutV2.postDelayed(pendingRunnable2!!, delay)
    }

/**
     * Returns the current reading mode result of the web view from ReadingModeState
     * when it is supported, otherwise null.
     */
    private fun getSupportedReadingMode(): ReadingModeResult.Supported? =
        ReadingModeState.current(webView) as? ReadingModeResult.Supported

/**
     * 取消已排队的任务，并在 delayMillis 毫秒后重新执行。
     */
    private fun postHideTip(delayMillis: Long){
        // Any queued showRunnable is removed first, so repeated calls restart the countdown
        // instead of stacking runs.
        mainHandler.removeCallbacks(showRunnable)
        mainHandler.postDelayed(showRunnable, delayMillis)
    }

    private fun getGlossary() {
        val params = JSONObject().apply {
            try {
                put("user_id", userId)
                put("url", webUrl)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // Posts user_id and the current webUrl; the response is handled only while isWFlagSet()
        // holds.
        ApiClient3.postDefault(UrlManager.getInstance().getBaseUrl() + "/page/dict/info", params, object : ApiClient3.ResultCallback() {
            override fun onSuccess(resultJson: JSONObject) {
                super.onSuccess(resultJson)
                if (!isWFlagSet()) return
                try {
                    // When the response lacks dict_name, glossaryJson keeps its value from the
                    // previous call.
                    if (resultJson.has("dict_name")) {
                        glossaryJson = resultJson.getJSONObject("dict_name")
                        Logger.d("getGlossary: $glossaryJson")
                    }
                    webBottomBar.setGlossaryDefaultIcon(R.drawable.icon_setting_limit_glossary)
                    val commonDictArray = JsonUtils.optArray(glossaryJson, "common_dict")
                    val customDictArray = JsonUtils.optArray(glossaryJson, "custom_dict")
                    // 有名称但找不到对应词典时保持原设置
                    if (commonDictArray != null && commonDictArray.length() > 0) {
                        val commonName = commonDictArray[0] as String
                        val commonGlossary = GlossaryManager.getInstance().commonGlossaries.find { TextUtils.equals(it.name, commonName) }
                        if (commonGlossary != null) {
                            AppSession.getInstance().setWebCommonDict(commonGlossary)
                        }
                    } else {
                        AppSession.getInstance().setWebCommonDict(null)
                    }
                    if (customDictArray != null && customDictArray.length() > 0) {
                        val customName = customDictArray[0] as String
                        val customGlossary = GlossaryManager.getInstance().userGlossaries.find { TextUtils.equals(it.name, customName) }
                        if (customGlossary != null) {
                            AppSession.getInstance().setWebCustomDict(customGlossary)
                        }
                    } else {
                        AppSession.getInstance().setWebCustomDict(null)
                    }

                    // 先处理共用词典图标
                    val commonDict = AppSession.getInstance().getWebCommonDict()
                    // The common dictionary's icon string is shown in its own slot, and the main
                    // glossary text and icon are cleared; the string is kept for the final
                    // comparison.
                    val commonIconRes = if (commonDict != null) {
                        val drawable = commonDict.icon
                        webBottomBar.setPublicGlossaryIcon(drawable)
                        webBottomBar.clearGlossaryIcon()
                        webBottomBar.setGlossaryText("")
                        webBottomBar.setPublicGlossaryIconVisibility(View.VISIBLE)
                        drawable
                    } else {
                        webBottomBar.setPublicGlossaryIconVisibility(View.GONE)
                        ""
                    }

// 再处理自定义词典图标
                    val customDict = AppSession.getInstance().getWebCustomDict()
                    val customIconRes = if (customDict != null) {
                        // The custom dictionary is shown by the first emoji of name1, using HTML
                        // text when a common dictionary is also set.
                        val first = StringUtils.getFirstEmojiCompat(customDict.name1)

                        if (commonDict != null) {
                            webBottomBar.setGlossaryTextHtml(first)
                        } else {
                            webBottomBar.setGlossaryText(first)
                        }
                        webBottomBar.clearGlossaryIcon()
                        first
                    } else {
                        ""
                    }

// 收尾：两个都设置时用组合图标，两个都没设置时用默认图标
                    if (customIconRes.length > 0 && commonIconRes.length > 0) {
                        // 两个都有值：显示组合图标
                        webBottomBar.setPublicGlossaryIconVisibility(View.GONE)
                        webBottomBar.setGlossaryText("")
                        webBottomBar.setGlossaryDefaultIcon(R.drawable.icon_web_all_glossary)
                    } else if (customIconRes.length == 0 && commonIconRes.length == 0) {
                        webBottomBar.setGlossaryDefaultIcon(R.drawable.icon_web_limit_glossary)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

private fun getStyle() {
        val style = AppSession.getInstance().getWebStyle()
        // With no web style in AppSession, only the default icon is set, and the web view's style
        // is left unchanged.
        if (style == null) {
            webBottomBar.setStyleDefaultIcon(R.drawable.icon_web_limit_style)
            return
        }

        webBottomBar.clearStyleIcon()
        // An explicit emoji is preferred; otherwise the first emoji of the style name is shown.
        if (style.emoji != null)
            webBottomBar.setStyleText(style.emoji)
        else
            webBottomBar.setStyleText(StringUtils.getFirstEmojiCompat(style.name))
        // A non-null lastTranslatedText takes priority over the style's system_prompt and marks
        // the bottom bar as using a temporary style.
        lastTranslatedText?.let {
            webView.setStyle(it)
            webBottomBar.setTmpStyleStatus(true);
        } ?: run {
            webView.setStyle(style.system_prompt)
        }
    }

    /** 根据当前页面是否可下载及下载状态计算下载按钮状态。 */
    private fun getWebDownloadingStatus(): WebMenuWindow.ClipboardState {

        // UNAVAILABLE when the page cannot be clipped; otherwise LOADING while isAutoTranslate is
        // true, else AVAILABLE.
        return if (canClipCurrentPage()) {
            if (isAutoTranslate) {
                WebMenuWindow.ClipboardState.LOADING
            } else {
                WebMenuWindow.ClipboardState.AVAILABLE
            }
        } else {
            WebMenuWindow.ClipboardState.UNAVAILABLE
        }
    }

private fun removeOverlayView(){
        // The field is nulled after removal, so calling this again is a no-op.
        emptyView?.let {
            webviewTranslateLayout.removeView(it)
        }
        emptyView = null
    }

private fun updateAiModelButton() {
        // Nothing changes when no AI model is set in AppSession.
        val aiModel = AppSession.getInstance().getWebAiModel() ?: return

        // Example: free remaining 0 plus point remaining 3 gives 3, so the normal icon shows; both
        // at 0 shows the lock icon for non-VIP users only.
        val count = EvvaBex.getInstance().getFreeTranslateRemain() +
                EvvaBex.getInstance().getPointWebRemain()
        val isVip = UserManager.getInstance().isVip()
        if (!isVip && count == 0) {
            Logger.d("setAiModelBt lockIcon" + " is vip" + UserManager.getInstance().isVip() + "Remain" + count)
            webBottomBar.setModelIcon(aiModel.lockIcon)
        } else {
            webBottomBar.setModelIcon(aiModel.modelIcon)
        }
        // The model's mode and tag-retention setting go to the web view whichever icon is shown.
        webView.setAlgorithmMode(aiModel.value)
        webView.setRetainTag(aiModel.saveTagInParser)
    }

/**
     * 页面不再支持阅读模式时，取消待执行的 tip 检查并关闭已显示的 tip。
     */
    private fun dismissReaderTipNow() {
        // The reference is nulled as well, so a later schedule call has nothing stale to cancel.
        pendingRunnable2?.let { removeCallbacks(it) }
        pendingRunnable2 = null
        val holder = aiAskStatus
        if (holder?.isShowing() == true) {
            Logger.d("WebTranslateLayoutV2", "reader tip dismiss: page no longer supported")
            holder.dismiss()
        }
    }

}// end of class
