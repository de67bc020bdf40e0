/*
 * Hosts a web page inside a frame layout and drives its loading, address bar and reading aids.
 * setWebUrl2 normalizes the target URL and resets per-page state. It then stores any saved read
 * position in readPosition and lastUrlPath, and loads either a cached copy or the URL.
 * scheduleReadPositionRestore later uses that same pair to scroll the page back once the matching
 * URL has loaded. Address bar placement and its right button come from preferences, and
 * updateBottomMargin keeps a bottom address bar above the bottom toolbar. On normal screens the
 * reader-mode helpers offer a one-time tip, and on large screens they open the reader directly
 * when the current page is supported.
 */
package com.evvabex.activity.view.webtranslate

import addressbar.AddressBarPosition
import addressbar.RightButtonType
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.activity.WebContainerActivity
import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.activity.reader.entry.ReadingModeState
import com.evvabex.activity.activity.reader.entry.WebReaderEntry
import com.evvabex.activity.popupwindow.AIGlossaryGeneratingPopupWindow
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ReadPositionStore
import com.evvabex.activity.utils.ReadPositionStore.ReadPosition
import com.evvabex.activity.utils.WebArchiveResolver
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.WebDownloadProgressView
import com.evvabex.activity.view.WebViewStyleEditTitle
import com.evvabex.activity.view.TranslateStylePanel
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import popup.DownloadPopup
import popup.VipTipPopup
import popup.WebActionPopup
import popup.WebAiStatusHolder

/**
 * WebView 页面翻译布局（新版）
 */
class WebTranslateLayoutV2(context: Context) : FrameLayout(context) {
    private lateinit var webviewTranslateLayout: ViewGroup
    private lateinit var webAddressBar: WebAddressBarView
    private lateinit var addressBarContainer: LinearLayout
    private lateinit var webLoadingLayout: View
    private lateinit var webBottomBar: WebBottomBarView
    private lateinit var titleText: TextView
    private var webSaveStatusListener: DownloadPopup? = null
    private lateinit var downloadProgressView: WebDownloadProgressView
    private var showClearFavoriteDialog = false
    private lateinit var translationEditingView: WebTranslationEditingView
    private lateinit var styleEditTitle: WebViewStyleEditTitle
    private lateinit var logoView: SimpleDraweeView
    private lateinit var toolbarLayout: LinearLayout
    private lateinit var menuLayout: LinearLayout
    private var contentView: View? = null
    private var webPageListener: WebPageListener? = null
    private var isInitialized = false
    /**
     * Counter that traceLoadingBegin increments once per load attempt and logs as traceId, so the
     * log entries of one load can be grouped.
     */
    private var loadStep = 0
    private var webUrl: String? = null
    /**
     * Held so updateBottomMargin can cancel a running address bar animation before it sets the
     * margin directly.
     */
    private var addressBarAnimator: ValueAnimator? = null
    private var pendingRunnable: Runnable? = null
    private var loadProgress = 0
    /**
     * Saved scroll position to restore for the current load, or null. setWebUrl2 always sets it
     * together with lastUrlPath.
     */
    private var readPosition: ReadPosition? = null
    private var clipDownloader: ExtractorClipDownloader? = null
    /**
     * URL that readPosition belongs to. scheduleReadPositionRestore restores only when the loaded
     * URL matches it, ignoring trailing slashes.
     */
    private var lastUrlPath: String? = null
    private var vipTipPopup: VipTipPopup? = null
    private var glossaryGeneratingPopup: AIGlossaryGeneratingPopupWindow? = null
    private var cachedCutUrl: String? = null
    /**
     * Last reader-mode tip popup, kept so that a second tip is not shown while one is still on
     * screen.
     */
    private var aiAskStatus: WebAiStatusHolder? = null
    private var startTime = 0L
    private var stylePanel: TranslateStylePanel? = null
    /**
     * Bound to the main looper; traceLoadingBegin removes any pending hideRunnable posts from this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val job = SupervisorJob()
    /**
     * Coroutines run on the main thread and start immediately when already on it. SupervisorJob
     * keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + job)
    private val handler = Handler()
    private var browserId = ""
    private var pageId = ""
    private var glossaryId = ""
    private var styleId = ""
    private var sourceLang = ""
    private var targetLang = ""
    private var pageTitle = ""
    /**
     * Reset to -1 by traceLoadingBegin at the start of every load.
     */
    private var dictIndex = -1
    private val hideRunnable: Runnable
    private var cacheWriter: WebArchiveResolver? = null

    companion object

    interface WebTranslateCallback {
        fun onChatSend()
        fun onChatOpened()
        fun onDismiss()
        fun onCancel()
        fun onChatReply(text: String, target: String)
        fun onChatCopy(text: String)
        fun onChatTranslate(text: String, target: String)
        fun onAutoTranslateChanged(enabled: Boolean)
    }

    /**
     * onUrlChanged receives the current pageId and is only called for non-empty URLs other than
     * about:blank.
     */
    interface WebPageListener {
        fun onUrlChanged(pageId: String, url: String)
        fun onPageStarted()
        fun onPageFinished()
    }

    /**
     * 当前页面支持阅读模式时，显示一次阅读模式入口提示。
     */
    private fun showReaderModeTipIfNeeded() {
        // Any exception from the checks or from showing the popup is caught and logged, so a
        // failing tip does not affect the page.
        try {
            // The popup needs an Activity as host; a non-Activity context, or a finishing or
            // destroyed one, ends the call silently.
            val host = context as? Activity ?: return
            if (host.isFinishing || host.isDestroyed) return

            // Once the user picks either button this flag becomes true and the tip never appears
            // again.
            val alreadyClicked = PreferenceHelper.get(context, "key_reader_mode_tip_clicked", false) as Boolean
            if (alreadyClicked) return

            // Large screens skip the tip; maybeAutoOpenReader handles those screens by opening the
            // reader directly.
            if (ScreenUtils.isLargeScreen(context)) return

            var popup = aiAskStatus
            if (popup != null && popup.isShowing()) return
            // Showing a popup needs a window token, so the view must be attached to a window.
            if (!isAttachedToWindow || windowToken == null) return

            val currentResult = ReadingModeState.current(getWebView())
            // Only a Supported result shows the tip; any other result is logged and skipped.
            if (currentResult !is ReadingModeResult.Supported) {
                Logger.d("WebTranslateLayoutV2", "reader tip skip: current page not supported, result=$currentResult")
                return
            }

            // Both choices set the same preference flag, so either answer suppresses future tips.
            // Only onOpenReader goes on to open the reader.
            popup = WebAiStatusHolder(host, object : WebAiStatusHolder.Listener {
                override fun onOpenReader() {
                    PreferenceHelper.put(context, "key_reader_mode_tip_clicked", true)
                    Logger.d("WebTranslateLayoutV2", "reader tip: try now -> open reader")
                    openReaderFromTip()
                }

                override fun onLater() {
                    PreferenceHelper.put(context, "key_reader_mode_tip_clicked", true)
                    Logger.d("WebTranslateLayoutV2", "reader tip: try later, never show again")
                }
            })
            aiAskStatus = popup

            popup.show()
            Logger.d("WebTranslateLayoutV2", "reader tip popup shown")
        } catch (e: Exception) {
            Logger.e("WebTranslateLayoutV2", "showReaderModeTipIfNeeded err=${e.message}")
        }
    }

    /**
     * 大屏上当前页面支持阅读模式时，自动打开阅读器。
     */
    private fun maybeAutoOpenReader() {
        if (!ScreenUtils.isLargeScreen(context)) return
        // Auto-open works only inside WebContainerActivity, because WebReaderEntry.openReader is
        // given that host.
        val host = context as? WebContainerActivity ?: return
        // isShown is false when any ancestor is hidden, so an invisible layout never opens the
        // reader.
        if (host.isFinishing || host.isDestroyed || !isShown || windowToken == null) return

        // 优先取 WebView 当前地址，取不到时使用 webUrl
        val currentUrl = getWebView().url?.takeIf { it.isNotBlank() }
            ?: webUrl?.takeIf { it.isNotBlank() }
            ?: return

        val currentResult = ReadingModeState.current(getWebView())
        if (currentResult !is ReadingModeResult.Supported) {
            return
        }
        // When addRecentUrl returns false the URL counts as already handled and the reader is not
        // opened again.
        if (!addRecentUrl(currentUrl)) {
            Logger.d("WebTranslateLayoutV2", "auto reader skip(handled) url=$currentUrl")
            return
        }
        Logger.d("WebTranslateLayoutV2", "auto reader open url=$currentUrl")

        WebReaderEntry.openReader(host)
    }
    /**
     * 显示临时样式的提示气泡，可撤销或确认。
     */
    private fun showStyleTooltip(text: String) {
        // 若已有提示浮窗则先移除
        removeWebviewOverlay()

        // Inflated without a parent, so the params built below decide the tooltip's size and
        // placement.
        val view = LayoutInflater.from(context).inflate(R.layout.web_tmp_style_tooltip, null as ViewGroup?)
        val tvStyleText: TextView = view.findViewById(R.id.tooltip_style_text)
        val tvUndo: TextView = view.findViewById(R.id.tooltip_undo)
        val tvConfirm: TextView = view.findViewById(R.id.tooltip_confirm)

        tvStyleText.text = text
        // Both buttons report the click to the tracker first. Exceptions from undo or confirm are
        // printed and swallowed inside the click handler.
        tvUndo.setOnClickListener {
            Tracker.onClick(it)
            try {
                undoTmpStyle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        tvConfirm.setOnClickListener {
            Tracker.onClick(it)
            try {
                confirmTmpStyle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            // 按底栏实际高度定位提示气泡
            bottomMargin = webBottomBar.getBarHeightPx()
            leftMargin = DensityUtils.dpToPx(context, 12f)
            rightMargin = DensityUtils.dpToPx(context, 12f)
        }

        // contentView records the tooltip as the current overlay on the translate layout.
        webviewTranslateLayout.addView(view, params)
        contentView = view
    }

    /**
     * 根据地址栏位置设置（TOP/BOTTOM），调整地址栏容器的 gravity、padding
     * 与底部间距。
     */
    private fun applyAddressBarPosition() {
        // The newer string preference wins. Any other value, including the empty default, falls
        // back to the legacy integer key.
        val positionStr = PreferenceHelper.get(context, "browser_address_bar_position", "") as? String ?: ""
        val position = when (positionStr) {
            "bottom" -> AddressBarPosition.BOTTOM
            "top" -> AddressBarPosition.TOP
            else -> {
                val legacyValue: Any? = PreferenceHelper.get(context, "web_address_bar_position", 0)
                // Legacy value 1 means bottom; 0, any other number or a non-Int value means top.
                val i = legacyValue as? Int ?: 0
                if (i == 1) AddressBarPosition.BOTTOM else AddressBarPosition.TOP
            }
        }
        webAddressBar.position = position

        // Cast to FrameLayout.LayoutParams, so the container must sit directly in a FrameLayout.
        val params = addressBarContainer.layoutParams as LayoutParams
        val topPadding = DensityUtils.dpToPx(context, 12f)

        when (position) {
            AddressBarPosition.TOP -> {
                params.gravity = Gravity.TOP
                params.bottomMargin = 0
                params.topMargin = 0
                // At the top, the 12dp gap is padding inside the container rather than a margin.
                addressBarContainer.setPadding(0, topPadding, 0, 0)
            }
            AddressBarPosition.BOTTOM -> {
                params.gravity = Gravity.BOTTOM
                params.topMargin = 0
                addressBarContainer.setPadding(0, 0, 0, 0)
                // At the bottom, the container is lifted by the bottom bar offset so it does not
                // cover the toolbar.
                params.bottomMargin = getBottomBarOffsetPx()
            }
        }

        addressBarContainer.layoutParams = params
        AgentLogger.logMessage(
            "applyAddressBarPosition",
            mapOf("position" to position.name, "positionStr" to positionStr)
        )

        // Runs last so the translation is recomputed against the new gravity and margins.
        updateAddressBarTranslation()
    }

    /**
     * 加载的 URL 与保存阅读位置的 URL 一致（忽略末尾的 '/'）时恢复阅读位置，
     * 并在 1.8 秒后再次校验并恢复。
     */
    private fun scheduleReadPositionRestore(loadUrl: String?) {
        // Needs both a saved position and its URL; if either is missing there is nothing to
        // restore.
        val readPosition = readPosition ?: return
        val targetPath = lastUrlPath ?: return
        if (loadUrl.isNullOrEmpty()) return

        val loadedPath = loadUrl.trimEnd('/')
        val expectedPath = targetPath.trimEnd('/')

        // 与保存阅读位置的 URL 不一致，跳过
        if (loadedPath != expectedPath) return

        restoreReadPosition(readPosition)
        // A second attempt follows after 1800 ms. It runs only if the same restore is still
        // pending and the WebView is still on a matching URL, and then finishReadPositionRestore
        // ends the restore.
        getWebView().postDelayed({
            if (this.readPosition != null && lastUrlPath == targetPath && isReadPositionUrl(getWebView().url)) {
                restoreReadPosition(readPosition)
                finishReadPositionRestore()
            }
        }, 1800L)
    }

    /**
     * 根据设置确定地址栏右侧按钮类型，未知配置时使用刷新按钮。
     */
    private fun applyAddressBarRightButton() {
        // Example: "browser_tags" maps to ALL_TABS; a missing, non-String or unknown value maps to
        // REFRESH.
        val buttonKey = PreferenceHelper.get(context, "browser_address_bar_right_button", "refresh") as? String ?: "refresh"
        val buttonType = when (buttonKey) {
            "history_and_favorite" -> RightButtonType.HISTORY
            "create_translation_style" -> RightButtonType.ADJUST_TRANS
            "browser_tags" -> RightButtonType.ALL_TABS
            else -> RightButtonType.REFRESH
        }
        webAddressBar.setRightButtonType(buttonType)
        AgentLogger.logMessage(
            "applyAddressBarRightButton",
            mapOf("buttonKey" to buttonKey, "buttonType" to buttonType.name)
        )
    }

    /**
     * 通过 JS 把页面滚动到保存的阅读位置。
     */
    private fun restoreReadPosition(position: ReadPosition) {
        try {
            // ReadPositionStore builds the script. The callback only logs the JS result, so a
            // scroll that fails is not retried here.
            getWebView().evaluateJavascript(ReadPositionStore.buildRestoreScript(position)) {
                Logger.d("restoreReadPosition=$it")
            }
        } catch (e: Exception) {
            Logger.d("applyReadPosition error: ${e.message}")
        }
    }

    /**
     * 网页地址变化时通知监听者（忽略空地址和 about:blank）。
     */
    private fun onWebUrlChanged(url: String?) {
        if (url != null && url.isNotEmpty() && !TextUtils.equals(url, "about:blank")) {
            webPageListener?.onUrlChanged(pageId, url)
        }
    }

    /**
     * 非 SVIP 用户弹出开通提示并返回 false。
     */
    private fun checkSvip(): Boolean {
        // SVIP users get true straight away. Others see the popup and get false, so the caller
        // should stop its action.
        if (!UserManager.getInstance().isSvip()) {
            val listener = object : VipTipPopup.Listener {
                override fun close() {}

                // Continuing opens the VIP center with isShowSvip set; closing does nothing.
                override fun next() {
                    val intent = Intent(context, VIPCenterActivity::class.java)
                    intent.putExtra("isShowSvip", true)
                    context.startActivity(intent)
                }
            }
            val popup = VipTipPopup(context, listener)
            vipTipPopup = popup
            popup.show()
            return false
        }
        return true
    }

    /**
     * 为当前网页弹出操作类型选择框。
     */
    private fun showWebActionPopup() {
        // Nothing happens when there is no current URL.
        val url = getWebUrl() ?: return
        // Unchecked cast: the layout must be created with an Activity context, or this line
        // throws.
        val activity = context as Activity
        WebActionPopup(activity, true, true, object : WebActionPopup.Listener {
            // The URL was captured when the popup was built, so the action runs on that URL even
            // if the page changes in the meantime.
            override fun onTypeSelected(type: WebActionPopup.Type) {
                trackWebAction(type)
                runWebAction(url, type)
            }
        })
    }

    /**
     * 加载网页内容。
     * 规范化 URL（补全 https），重置加载状态，按设置准备恢复阅读位置后启动 WebView 加载。
     *
     * @param webpageId 网页 ID
     * @param url       目标 URL
     * @param browserId 浏览器记录 ID
     * @param isClear   是否先加载空白页清空 WebView
     * @param isFirst   为 true 时不论设置都尝试恢复上次阅读位置
     */
    private fun setWebUrl2(
        webpageId: String?,
        url: String,
        browserId: String,
        isClear: Boolean,
        isFirst: Boolean
    ) {
        // Calls made before initialization are ignored, so the views must be set up first.
        if (!isInitialized) return

        // Any exception during setup or loading is printed and swallowed, and the method simply
        // returns.
        try {

            prepareForNewUrl()
            // 补全协议前缀
            var safeUrl = url
            if (safeUrl.isNotEmpty()
                && !safeUrl.startsWith("http")
                && !safeUrl.startsWith("file:///")
            ) {
                safeUrl = "https://$safeUrl"
            }
            webUrl = safeUrl
            // Cleared so that no cut URL from the previous page carries over.
            cachedCutUrl = null
            traceLoadingBegin("setWebUrl(isClear=$isClear,browserId=$browserId)", webUrl)

            getWebView().clearState()
            // 重置网页相关状态
            resetWebState()
            // 需要清空时先加载空白页
            if (isClear) {
                Tracker.loadUrl(getWebView(), "about:blank")
            }
            if (webpageId != null && webpageId.isNotEmpty()) {
                // The address bar shows the URL as passed in, not the normalized webUrl.
                webAddressBar.setUrl(url)
            } else {
                webAddressBar.setUrl(url)
            }
            // 更新导航按钮状态
            setNavigationEnabled()

            clearCallbacks()

            this.browserId = browserId

            getGlossary()
            getStyle()
            loadWebConfig()
            // 从设置中读取历史记录打开方式
            val openHistoryFromLast = PreferenceHelper.get(
                context, "browser_open_history_from_last",
                "last_visit"
            ) as String
            // Both are reset first, so a position from the previous page is never restored on this
            // one.
            readPosition = null
            lastUrlPath = null
            // With isFirst the saved position is used regardless of the setting. Otherwise it is
            // used only when the setting is "last_visit", which is also the default.
            if (isFirst || openHistoryFromLast == "last_visit") {
                val savedPos = ReadPositionStore.getPosition(context, webUrl)
                if (savedPos != null) {
                    readPosition = savedPos
                    lastUrlPath = webUrl
                }
            }
            // When requestCacheWeb returns false the URL is loaded directly; a null webUrl would
            // load an empty string.
            if (!requestCacheWeb()) {
                Tracker.loadUrl(getWebView(), webUrl ?: "")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openReaderFromTip() {
        // Like maybeAutoOpenReader, this only opens the reader from a WebContainerActivity; any
        // other host is logged and skipped.
        val host = context as? WebContainerActivity
        if (host == null) {
            Logger.d("WebTranslateLayoutV2", "openReaderFromTip: host is not WebContainerActivity, skip")
            return
        }
        WebReaderEntry.openReader(host)
    }

    /**
     * 地址栏在底部时，取消进行中的地址栏动画，并按底栏可见性设置地址栏容器的 bottomMargin：
     * - 底栏可见时位于底栏上方
     * - 底栏隐藏时距底部 12dp
     */
    private fun updateBottomMargin() {
        if (webAddressBar.position != AddressBarPosition.BOTTOM) return

        // Cancelled so that a running animation cannot overwrite the margin set below.
        addressBarAnimator?.cancel()
        addressBarAnimator = null

        val params = addressBarContainer.layoutParams as LayoutParams
        val targetMargin = when {
            webBottomBar.visibility == VISIBLE -> getBottomBarOffsetPx()
            else -> DensityUtils.dpToPx(context, 12f)
        }
        // The layout params are reassigned only when the margin changes, which avoids an extra
        // layout request.
        if (params.bottomMargin != targetMargin) {
            params.bottomMargin = targetMargin
            addressBarContainer.layoutParams = params
        }
    }

    /**
     * Starts a loading trace: it bumps loadStep as the trace id, resets dictIndex, and cancels any
     * pending hideRunnable. It then logs the target URL, webUrl, the WebView's current URL and the
     * loading layout visibility. setWebUrl2 calls it after setting webUrl, so targetUrl and webUrl
     * hold the same value in that log.
     */
    private fun traceLoadingBegin(reason: String, targetUrl: String?) {
        loadStep++
        dictIndex = -1
        mainHandler.removeCallbacks(hideRunnable)
        AgentLogger.logMessage(
            "LoadingTrace.begin",
            mapOf(
                "traceId" to loadStep,
                "trigger" to reason,
                "targetUrl" to (targetUrl ?: ""),
                "webUrl" to (webUrl ?: ""),
                "currentUrl" to (getWebView().url ?: ""),
                "loadingVisibility" to visibilityToString(webLoadingLayout.visibility)
            )
        )
    }
}
