/*
 * Hosts a TranslateWebView and connects its page-loading, browser-chrome and page-bridge events to
 * the address bar, the bottom bar, the popups and the translation state. setupWebViewCallbacks
 * registers three listeners. Page lifecycle events (onPageStarted, then onProgressChanged, then
 * onPageCommitVisible and onPageFinished) drive URL bookkeeping, the start of translation and
 * injection of the translation script. Bridge events sent from the page drive popups, bar
 * scrolling and AI status. Fields such as webUrl, pendingRunnable, isOfflinePage and currentState
 * are shared between these paths. The render-process handler swaps in a new web view and calls
 * setupWebViewCallbacks again, so that method must work on a fresh webView.
 */
package com.evvabex.activity.view.webtranslate

import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.activity.reader.entry.BrowserReaderProbe
import com.evvabex.activity.activity.reader.entry.ReadingModeState
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.Glossary
import com.evvabex.activity.model.TranslationFeedbackPayload
import com.evvabex.activity.popupwindow.AIGlossaryEditorPopupWindow
import com.evvabex.activity.popupwindow.AIGlossaryGeneratingPopupWindow
import com.evvabex.activity.popupwindow.TranslationFeedbackPopup
import com.evvabex.activity.popupwindow.WebBuyVipWindow
import com.evvabex.activity.popupwindow.WebMenuWindow
import com.evvabex.activity.utils.AiGlossaryTaskManager
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.OfflinePages
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ReadPositionStore
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.ShareUtils
import com.evvabex.activity.utils.ThreadUtils
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.WebArchiveResolver
import com.evvabex.activity.view.CustomInputView
import com.evvabex.activity.view.OverlayPopup
import com.evvabex.activity.view.WebDownloadProgressView
import com.evvabex.activity.view.WebViewStyleEditTitle
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import addressbar.AddressBarPosition
import app.core.AppInitializer
import app.dictionary.DictApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import app.network.ApiUrls
import app.network.JsonUtils
import org.json.JSONObject
import popup.AccessStatus
import popup.GetQuotaPopup
import popup.GlossaryPicker
import popup.LoginPromptPopup
import popup.SelectWordTranslatePopup
import popup.SentenceTranslatePopup
import popup.TextTranslatePopup
import popup.VipTipPopup
import popup.WebAiStatusHolder
import popup.WebEditPanel
import popup.WebLoadErrorPopup
import popup.WebLoginPanel

/**
 * Several handlers cast context to Activity for sharing, the buy window and crash recovery, so the
 * layout must be built with an Activity context or those paths throw ClassCastException.
 */
class WebTranslateLayoutV2(context: Context) : FrameLayout(context) {

    /**
     * Reassigned when the render process dies, so any reference cached outside this class keeps
     * pointing at the destroyed instance.
     */
    lateinit var webView: TranslateWebView

    private lateinit var webAddressBar: WebAddressBarView
    private var addressBarContainer: LinearLayout? = null
    private var overlayView: View? = null
    private lateinit var webBottomBar: WebBottomBarView
    private var promotionLayout: LinearLayout? = null
    private var promotionClick: TextView? = null
    /**
     * Reset to 0 at every page start and set only from main-frame HTTP errors, so 0 means no error
     * status has been seen for the current load.
     */
    private var httpStatusCode = 0
    private var bottomToastLayout: TextView? = null
    private var availabilityState: AccessStatus? = null

    private var downloadProgressView: WebDownloadProgressView? = null
    private lateinit var webViewStyleEditTitle: WebViewStyleEditTitle
    private var faviconView: SimpleDraweeView? = null
    private var webErrorLayout: LinearLayout? = null
    private var webLoading: LinearLayout? = null
    private var customInputView: CustomInputView? = null
    private var stylePrompt: String? = null
    private var contentView: View? = null
    private var callback: EditCallback? = null
    private var emptyView: View? = null
    private var callback2: WebTranslateCallback? = null
    private var initialized = false
    /**
     * Holds the last positive state reported by onTranslateState and drops back to 0 when the
     * state is -1; it is never lowered by states 0 or below.
     */
    private var translateProgress = 0
    private var webUrl: String? = null
    private var addressBarAnimator: ValueAnimator? = null
    /**
     * Removed from handler in both onPageFinished branches, so whatever it holds is cancelled once
     * a page or challenge page finishes.
     */
    private var pendingRunnable: Runnable? = null
    private var hasStyleChange = false
    /**
     * While this equals 2, onTranslateState ignores every update, including progress.
     */
    private var currentState = 0
    private var cacheWriter: WebArchiveResolver? = null
    private var clipCallback: ReadPositionStore.ReadPosition? = null
    private var clipDownloader: ExtractorClipDownloader? = null
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings. Main.immediate
     * runs work at once when the caller is already on the main thread.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.Main.immediate + job)

    /**
     * Bound explicitly to the main looper. handler below takes the looper of the thread that
     * builds the layout, and it carries the showRunnable debounce.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val handler = Handler()
    private var pageTitle = ""
    private var originalUrl = ""
    /**
     * translateMode starts as ORIGINAL. defaultTransShowMode, BILINGUAL unless changed, is pushed
     * to the page by onIsTranslate and on each navigation.
     */
    private var translateMode = TranslateMode.ORIGINAL
    private var defaultTransShowMode = TranslateMode.BILINGUAL
    private var lastSelectedWord = ""
    private var lastError = ""
    private var currentDomain = ""
    /**
     * Starts at -1, which no progress step can equal, so the first progress event of a session is
     * always logged.
     */
    private var lastProgressStep = -1

    // ---- Interfaces ----

    interface WebTranslateCallback {
        /**
         * Called when a translation reaches state -1 or 2 while notifyOnTranslateDone is set, and
         * then the flag is cleared.
         */
        fun onDismiss()
        fun onCancel()
        fun onAutoTranslateChanged(autoOn: Boolean)
        fun onChatOpened()
        fun onChatSend()
        fun onChatReply(text: String, text2: String?)
        fun onChatCopy(text: String)
        fun onChatTranslate(tooltip1: String, tooltip2: String)
    }

    interface EditCallback {
        fun onEditConfirmed(original: String, edited: String)
        fun onClose2()
        fun onDismiss()
    }

    /**
     * Posted 200 ms after progress reaches 70 and cancelled at every page start, so it runs only
     * for the load that scheduled it.
     */
    private val showRunnable: Runnable
    private var glossaryStatus: LoginPromptPopup? = null
    private var downloadStatusListener: VipTipPopup? = null
    private var premiumDialog: WebBuyVipWindow? = null
    private var popupWindow: WebMenuWindow? = null
    private var chatPanel: GlossaryPicker? = null
    private var loginPanel: WebLoginPanel? = null
    private var dataSource: WebEditPanel? = null
    private var glossaryPopup: AIGlossaryGeneratingPopupWindow? = null
    private var errorView: WebLoadErrorPopup? = null
    private var networkReceiver: BroadcastReceiver? = null
    private var aiAskStatus: WebAiStatusHolder? = null
    private var readingModeListener: ReadingModeState.Listener? = null
    private var lastLoadTime: Long = 0L
    private var pendingRunnable2: Runnable? = null
    private var isAttached = false
    private var editSuccessPopup: OverlayPopup? = null
    private var jsLaunchPopup: OverlayPopup? = null
    private var translationEditPopup: OverlayPopup? = null
    /**
     * Cleared by every overridden navigation. onReceivedTitle acts only while it equals webUrl.
     */
    private var pendingUrl: String? = null
    private var glossaryJson: JSONObject? = null
    /**
     * Read once and cleared in onPageFinished, so it affects a single finished load.
     */
    private var isOfflinePage = false
    private var nightModeEnabled = false
    private var hasChatQuota = false
    /**
     * One-shot flag. onTranslateState clears it the first time the state reaches -1 or 2.
     */
    private var notifyOnTranslateDone = false
    private var aiAvailable = false
    /**
     * While set, both scroll handlers and onSizeChanged return at once, so the bars stay where
     * they are.
     */
    private var barsLocked = false
    /**
     * When set, main-URL load errors no longer open the error popup. The error is still logged.
     */
    private var ignoreLoadError = false

    /**
     * Registers the web view's event listener, chrome client and page client.
     */
    private fun setupWebViewCallbacks() {
        // Registered before the event listener so that a finished translation always resumes any
        // pending read position.
        webView.setOnTranslateFinishCallback {
            resumePendingRead()
        }
        webView.setOnEventListener(object : TranslateWebView.OnEventListener {

            // Joins message and highlight into one HTML string, with the highlight wrapped in a
            // coloured font tag. A null value is joined by Kotlin as the text "null".
            private fun showEditSuccessPopup(message: String?, highlight: String?) {
                val view = LayoutInflater.from(context).inflate(R.layout.web_translate_edit_success_popup, null)
                view.findViewById<TextView>(R.id.toast_tv).text =
                    Html.fromHtml(message + "<font color='#F0E325'>" + highlight + "</font>")
                view.findViewById<View>(R.id.share).setOnClickListener { shareTranslatedArticle() }
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // The popup is pinned bottom-centre, 55 dp above the bottom edge, and is kept in
                // editSuccessPopup so onEditSuccess can skip duplicates while it shows.
                params.bottomMargin = DensityUtils.dp2px(context, 55.0f)
                params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                editSuccessPopup = OverlayPopup()
                    .attach(this@WebTranslateLayoutV2, view, params)
                    .show(R.anim.note_bottom_show, OverlayPopup.defaultDuration())
            }

            // Builds a fixed share sentence around pageTitle and shares it with a screenshot of
            // the current webView and originalUrl. The popup is dismissed afterwards.
            private fun shareTranslatedArticle() {
                val text = "\u6211\u53c2\u4e0e\u7ffb\u8bd1\u4e86\u6587\u7ae0\u300a" + pageTitle +
                    "\u300b\uff0c\u5feb\u6765\u4e3a\u6211\u6253call\uff01"
                ShareUtils.shareImage(
                    context,
                    text,
                    ScreenUtils.captureWebView(context as Activity, webView),
                    originalUrl
                )
                editSuccessPopup?.dismiss()
            }

            // The last-but-one argument is 0 when the address bar sits at the bottom and 1
            // otherwise, which picks where the toast appears.
            private fun showJsLaunchToast(message: String?) {
                ToastUtils.showCustomToast(
                    context, null, R.drawable.icon_web_js_launch, message,
                    if (webAddressBar.position == AddressBarPosition.BOTTOM) 0 else 1, 0
                )
                // Non-members get the buy window once the web translation count reaches its limit
                if (!UserManager.getInstance().isVip && AppInitializer.webTransTimes < AppInitializer.webTransLimit) {
                    // Example: with a limit of 3 and a count of 2, the count becomes 3 and equals
                    // the limit, so the buy window opens. On the next call 3 < 3 fails, so the
                    // count stops at the limit and the window opens only once.
                    if (++AppInitializer.webTransTimes == AppInitializer.webTransLimit) {
                        WebBuyVipWindow(context as Activity, WebBuyVipListener(this@WebTranslateLayoutV2))
                    }
                    // The count is saved under the user id followed by "webTransTimes", so each
                    // user keeps a separate count.
                    PreferenceHelper.putInt(
                        context,
                        UserManager.getInstance().getUserId(context) + "webTransTimes",
                        AppInitializer.webTransTimes
                    )
                }
            }

            // Non-VIP users are sent to the VIP centre with isShowSvip set and nothing else
            // happens.
            override fun onGlossaryWords(text: String?) {
                if (!UserManager.getInstance().isVip) {
                    val intent = Intent(context, VIPCenterActivity::class.java)
                    intent.putExtra("isShowSvip", true)
                    context.startActivity(intent)
                    return
                }
                // The current custom glossary id, which may be null, is stored before the editor
                // opens, so the editor can pick up the pending id.
                val glossaryDetail: Glossary? = AppSession.getInstance().webCustomDict
                AiGlossaryTaskManager.setPendingGlossaryId(glossaryDetail?.id)
                AIGlossaryEditorPopupWindow.startEditorWithContent(context, text, webUrl)
            }

            override fun onLookUpWord(word: String?) {
                lookUpWord(word)
            }

            // Without chat quota, a quota popup is shown instead and onSentenceHandled is not
            // called.
            override fun onSentence(sentence: String) {
                if (hasChatQuota) {
                    callback2?.onChatCopy(sentence)
                    onSentenceHandled()
                } else {
                    GetQuotaPopup(context)
                }
            }

            override fun onLoadingLayoutGone() {
                hideLoadingLayout("TranslateWebViewCallback.loadingLayoutGone")
            }

            // The page needs no translation. Translation is switched off, the mode and model
            // controls are hidden, a tip is shown, and ORIGINAL is pushed to the page so page and
            // bar agree.
            override fun onNoTranslationNeeded() {
                setTrans(false)
                webBottomBar.setTranslateModeVisibility(View.GONE)
                webBottomBar.setModelContainerVisibility(View.GONE)
                webBottomBar.showTip(resources.getString(R.string.url_zh_no_trans))
                syncTranslateMode(TranslateMode.ORIGINAL)
            }

            override fun onShare(text: String?, extra: String?) {
                sharePage(text, extra)
            }

            override fun onOpenPath(path: String?) {
                // The path is appended to WEB_PREFIX with no separator added, and the same string
                // is passed as both URL arguments.
                val finalUrl = ApiUrls.WEB_PREFIX + path
                loadWebPage(finalUrl, finalUrl, "", true)
            }

            // A toast already showing makes this a no-op. Otherwise the work is queued with post
            // so it runs on the view's UI thread.
            override fun onJsLaunch(message: String?, extra: String?) {
                val activePopup = jsLaunchPopup
                if (activePopup != null && activePopup.isShowing()) {
                    return
                }
                if (context == null) return
                post { showJsLaunchToast(message) }
            }

            // Both bars are moved first. The padding and floating views are updated after that, so
            // both calls run once the bars have their new positions.
            override fun onScrollUp(offset: Float) {
                if (barsLocked) {
                    return
                }
                webBottomBar.onScrollUp(offset)
                webAddressBar.onScrollUp(offset)
                onBarsExpanded()
                updateContentPadding()
                updateFloatingViews()
            }

            override fun onSelectWord(selection: String?) {
                handleSelectWord(selection)
            }

            // Any open translation-edit popup is dismissed first. A null content stops there.
            override fun onTranslationEdit(data: String, content: String?) {
                translationEditPopup?.dismiss()
                content?.let {
                    webTranslationEditingView.startEditing(data, it)
                }
            }

            // When AI becomes unavailable, VIP users see UNAVAILABLE and others see NOT_MEMBER.
            override fun onAiAvailabilityChanged(available: Boolean) {
                aiAvailable = available
                if (available) {
                    refreshAiEntry()
                } else {
                    updateAiStatus(if (UserManager.getInstance().isVip) AccessStatus.UNAVAILABLE else AccessStatus.NOT_MEMBER)
                }
            }

            override fun onScriptReady() {
                handleScriptReady()
            }

            override fun onShowTextPopup(text: String?) {
                text?.let {
                    try {
                        TextTranslatePopup(context, this@WebTranslateLayoutV2, it)
                    } catch (e: Exception) {
                        Logger.d(e.message)
                    }
                }
            }

            // Keeps the Kotlin field, the bottom bar and the page script on the same default mode.
            override fun onIsTranslate() {
                translateMode = defaultTransShowMode
                webBottomBar.setTranslateMode(defaultTransShowMode)
                Logger.d("WebTranslateLayoutV2: isTranslate callback, sync defaultTransShowMode=" + defaultTransShowMode + " to JS")
                syncTranslateMode(defaultTransShowMode)
            }

            // Example: state 45 stores 45 and shows LOADING. State -1 resets progress to 0 and
            // shows AVAILABLE. State 2 is also stored as progress and shows LOAD_COMPLETE. State 0
            // shows LOADING without touching translateProgress.
            override fun onTranslateState(state: Int, extra: Int, autoTranslated: Boolean) {
                if (currentState == 2) {
                    return
                }
                if (state > 0) {
                    translateProgress = state
                }
                when (state) {
                    -1 -> {
                        translateProgress = 0
                        updateAiStatus(AccessStatus.AVAILABLE)
                        if (notifyOnTranslateDone) {
                            callback2?.onDismiss()
                            refreshTranslateButton()
                            notifyOnTranslateDone = false
                        }
                    }
                    2 -> {
                        updateAiStatus(AccessStatus.LOAD_COMPLETE)
                        // A pending one-shot dismissal replaces the auto-translate notice, so only
                        // one of the two callbacks fires for a completion.
                        if (notifyOnTranslateDone) {
                            callback2?.onDismiss()
                            notifyOnTranslateDone = false
                        } else {
                            callback2?.onAutoTranslateChanged(autoTranslated)
                        }
                        refreshTranslateButton()
                    }
                    else -> {
                        updateAiStatus(AccessStatus.LOADING)
                        refreshTranslateButton()
                    }
                }
            }

            // Skips a second popup while one is visible. The show is posted so the view work runs
            // on the UI thread.
            override fun onEditSuccess(message: String?, highlight: String?) {
                val activePopup = editSuccessPopup
                if (activePopup != null && activePopup.isShowing()) {
                    return
                }
                post { showEditSuccessPopup(message, highlight) }
            }

            override fun onChatReply(id: String) {
                callback2?.onChatReply(id, webUrl)
            }

            // Blank content, JSON that Gson cannot parse, or JSON that parses to null all end the
            // call without a popup.
            override fun onSendTranslationFeedback(content: String?) {
                if (content.isNullOrBlank()) {
                    Logger.d("WebTranslateLayoutV2", "sendTranslationFeedback: content is empty")
                    return
                }
                val data: TranslationFeedbackPayload?
                try {
                    data = Gson().fromJson(content, TranslationFeedbackPayload::class.java)
                } catch (e: Exception) {
                    Logger.e("WebTranslateLayoutV2", "sendTranslationFeedback parse failed: ${e.message}")
                    return
                }
                if (data == null) {
                    return
                }
                // A null or blank webUrl falls back to the web view's own URL. A null stylePrompt
                // falls back to the session's web style system_prompt.
                val pageUrl = webUrl?.takeIf { it.isNotBlank() } ?: webView.url
                val prompt = stylePrompt ?: AppSession.getInstance().webStyle?.system_prompt
                TranslationFeedbackPopup(context, data, pageUrl, prompt).show()
            }

            override fun onShowStyleOptions() {
                showStyleOptions()
            }

            override fun onSelectWordTranslate(text: String?) {
                text?.let {
                    try {
                        SelectWordTranslatePopup(context, this@WebTranslateLayoutV2, it)
                    } catch (e: Exception) {
                        Logger.d(e.message)
                    }
                }
            }

            // The address bar receives the bottom bar's current offset, so the bottom bar must
            // move first.
            override fun onScrollDown(offset: Float) {
                if (barsLocked) {
                    return
                }
                webBottomBar.onScrollDown(offset)
                webAddressBar.onScrollDown(offset, webBottomBar.currentOffset())
                updateContentPadding()
                updateFloatingViews()
            }

            // Clears page flags and adopts the link as the current URL before popups and the
            // bottom bar are reset.
            override fun onOpenLink(url: String?) {
                resetPageFlags()
                updateUrl(url)
                reloadWeb2()
                updateReaderEntry(false, false)
                dismissPopups()
                resetBottomBar()
            }

            override fun onFontSizeSet() {
            }

            // An empty or missing "word" ends the call. A "sentence" type opens the sentence popup
            // with the "en2zh" direction. Any other type looks the word up in the dictionary, with
            // the language type taken from SdkUtil.
            override fun onWordDetail(json: String?) {
                json?.let {
                    val selectedWord = JsonUtils.getString(it, "word")
                    if (!TextUtils.isEmpty(selectedWord)) {
                        lastSelectedWord = selectedWord
                        if (TextUtils.equals("sentence", JsonUtils.getString(it, "type"))) {
                            SentenceTranslatePopup(context, this@WebTranslateLayoutV2, it, null, "en2zh", "")
                        } else {
                            val langType = SdkUtil.getTransType(lastSelectedWord)
                            DictApi().queryDict(
                                lastSelectedWord,
                                langType,
                                DictLookupCallback(this@WebTranslateLayoutV2, selectedWord, it, langType)
                            )
                        }
                    }
                }
            }

            override fun onSizeChanged(width: Float, height: Float) {
                if (barsLocked) {
                    return
                }
            }
        })

        // Set up Chrome client
        webView.webChromeClient = object : WebChromeClient() {
            // Logging is throttled to 20-point bands. Example: progress 35 gives step 1 and 41
            // gives step 2, so 41 logs and 38 would not. Any value of 98 or more always logs.
            override fun onProgressChanged(view: WebView, progress: Int) {
                Tracker.onProgressChanged(this, view, progress)
                val step = progress / 20
                if (step != lastProgressStep || progress >= 98) {
                    lastProgressStep = step
                    logLoadingTrace("onProgressChanged", progress, view.url, view.title)
                }
                // The bar shows progress only between 1 and 97, and night mode is reapplied each
                // time the bar appears.
                if (progress > 0 && progress < 98 && !webAddressBar.isProgressVisible()) {
                    webAddressBar.showProgress()
                    setNightMode(nightModeEnabled)
                }
                webAddressBar.setProgress(progress)
                // From 20 % on, translation starts once per page unless it has started, is paused
                // or is blocked.
                if (progress >= 20 && !webView.hasStartedTranslate()
                    && !webView.isTranslatePaused() && !webView.isTranslateBlocked()) {
                    webView.setTrans(isTranslateOn())
                    webView.startTranslate()
                }
                // Every event at 70 or more restarts the 200 ms delay, so showRunnable runs 200 ms
                // after the last such event.
                if (progress >= 70) {
                    handler.removeCallbacks(showRunnable)
                    handler.postDelayed(showRunnable, 200)
                }
                if (progress >= 98) {
                    webAddressBar.hideProgress()
                }
                super.onProgressChanged(view, progress)
            }

            private fun grantPermission(request: PermissionRequest) {
                request.grant(request.resources)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                ThreadUtils.postToMainThread {
                    grantPermission(request)
                }
            }

            // Acts only while pendingUrl matches webUrl and the title is neither empty nor
            // about:blank, and then schedules a title refresh after 1500 ms.
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                val pending = pendingUrl
                if (pending != null && TextUtils.equals(pending, webUrl)) {
                    if (title != null && title.isNotEmpty()) {
                        if (TextUtils.equals(title, "about:blank")) {
                            return
                        }
                        postTitleRefresh(1500L)
                    }
                    return
                }
            }

            // Only ERROR and WARNING messages are logged, with their source and line. The base
            // result is still returned.
            override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                if (message != null) {
                    val level = message.messageLevel()
                    if (level == ConsoleMessage.MessageLevel.ERROR || level == ConsoleMessage.MessageLevel.WARNING) {
                        Logger.d("BrowserConsole", "[${level}] ${message.sourceId()}:${message.lineNumber()} ${message.message()}")
                    }
                }
                return super.onConsoleMessage(message)
            }
        }

        // Set up Page client
        webView.webViewClient = object : WebViewClient() {
            // Reloads are ignored, so only real URL changes reach onVisitedUrlChanged and the
            // reader probe.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                if (isReload) return
                onVisitedUrlChanged(url)
                BrowserReaderProbe.onUrlChanged(webView, context, url)
            }

            // Injects the translation script as soon as content is visible, skipping stale cache
            // and challenge pages. onPageFinished injects it again, so loadTranslationJs may run
            // twice for one load.
            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
                if (isStaleCacheUrl(url)) {
                    logLoadingTrace("onPageCommitVisible skip(stale cache)", url = url, title = view.title)
                    return
                }
                if (isChallengePage(view, url)) {
                    logLoadingTrace("onPageCommitVisible skip(challenge)", url = url, title = view.title)
                    return
                }
                loadTranslationJs()
                logLoadingTrace("onPageCommitVisible", url = url, title = view.title)
            }

            // The status code and the pending showRunnable are reset before anything else, so
            // values from the previous load cannot leak into this one.
            override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
                super.onPageStarted(view, url, bitmap)
                httpStatusCode = 0
                handler.removeCallbacks(showRunnable)
                logLoadingTrace("onPageStarted", url = url, title = view.title)
                // A stale cache URL is stopped at once, and none of the bookkeeping below runs for
                // it.
                if (isStaleCacheUrl(url)) {
                    logLoadingTrace("onPageStarted skip(stale cache)", url = url, title = view.title)
                    view.stopLoading()
                    return
                }
                webView.evaluateJavascript("window.localStorage.setItem('accepted_tos','20241119');", null)
                BrowserReaderProbe.onPageStarted(webView, context, url)
                // A start for a web URL that is neither webUrl nor the reading-mode URL is adopted
                // here. State is cleared only when isSamePage says it is a different page.
                if (!TextUtils.equals(webUrl, url) && !TextUtils.equals(webView.readModeUrl, url) && (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("fttp"))) {
                    if (!isSamePage(url)) {
                        clearPageState()
                    }
                    updateUrl(url)
                    reloadWeb2()
                    updateReaderEntry(false, false)
                    KeyboardUtils2.refresh(context)
                    prepareTranslation(false)
                    syncTranslateMode(defaultTransShowMode)
                }
            }

            // Stale cache loads are ignored. Challenge pages update only the bar, the URL and
            // navigation, and they skip history and script injection.
            override fun onPageFinished(view: WebView, url: String) {
                logLoadingTrace("onPageFinished", url = url, title = view.title)
                if (isStaleCacheUrl(url)) {
                    logLoadingTrace("onPageFinished skip(stale cache)", url = url, title = view.title)
                    return
                }
                if (isChallengePage(view, url)) {
                    logLoadingTrace("onPageFinished skip(challenge)", url = url, title = view.title)
                    val currentRunnable = pendingRunnable
                    if (currentRunnable != null) {
                        handler.removeCallbacks(currentRunnable)
                    }
                    webAddressBar.hideProgress()
                    webAddressBar.setUrl(url)
                    onUrlLoaded(url)
                    updateNavigationButtons()
                    hideLoadingLayout("onPageFinished(challenge)")
                    return
                }
                // The flag is cleared below, so its value is kept for choosing the shown URL
                val shouldUseWebUrl = isOfflinePage
                // For an offline page, the offline icon is shown, the flag is cleared and the back
                // history is wiped. Other pages are recorded in history instead.
                if (isOfflinePage) {
                    webAddressBar.setOfflineIconVisible(true)
                    isOfflinePage = false
                    webView.clearHistory()
                } else {
                    webAddressBar.setOfflineIconVisible(false)
                    recordHistory()
                }
                val pageUrl = if (shouldUseWebUrl) {
                    webUrl?.takeIf { it.isNotEmpty() } ?: url
                } else {
                    url
                }
                val currentRunnable = pendingRunnable
                if (currentRunnable != null) {
                    handler.removeCallbacks(currentRunnable)
                }
                webAddressBar.hideProgress()
                val titleText = view.title
                // The title and the bar URL change only for a real title. onUrlLoaded below gets
                // pageUrl in every case.
                if (titleText != null && !titleText.isEmpty() && !TextUtils.equals(titleText, "about:blank")) {
                    pageTitle = webView.title ?: ""
                    webAddressBar.setUrl(pageUrl)
                }
                onUrlLoaded(pageUrl)
                DataTrackingUtil.trackEvent("onPageFinished_loadTranslationJs")
                Logger.d("webview :$url")
                Logger.d("UserAgent", "UserAgent: " + webView.settings.userAgentString)
                handlePageLoaded(url)
                loadTranslationJs()
                webView.onPageLoaded()
                // The style-edit title is refreshed only while it is visible.
                if (webViewStyleEditTitle.visibility == View.VISIBLE) {
                    updateStyleEditTitle()
                }
                updateNavigationButtons()
                hideLoadingLayout("onPageFinished")

                BrowserReaderProbe.onPageFinished(webView, context, url)
            }

            // The popup appears only when the failing request URL equals webUrl exactly and errors
            // are not ignored. A subresource that fails is logged at most.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request.isForMainFrame) {
                    val code = error?.errorCode?.toString() ?: "null"
                    logLoadingTrace("onReceivedError mainFrame code=$code", url = request.url?.toString(), title = view.title)
                }
                if (TextUtils.equals(request.url.toString(), webUrl) && !ignoreLoadError) {
                    var errorText = ""
                    if (error != null) {
                        errorText = error.description?.toString() ?: ""
                        Logger.d("WebView error: code=${error.errorCode}, desc=$errorText")
                    }
                    val errorType = WebLoadErrorPopup.getErrorType(errorText)
                    // Created lazily and reused, so later errors update the same popup.
                    if (errorView == null) {
                        errorView = WebLoadErrorPopup(context, SearchUrlCallback(this@WebTranslateLayoutV2))
                    }
                    if (webUrl != null) {
                        errorView?.show(webUrl!!, errorType, errorText)
                    }
                }
            }

            // Only main-frame errors set httpStatusCode. Failing subresources leave it unchanged.
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request.isForMainFrame) {
                    httpStatusCode = errorResponse.statusCode
                    logLoadingTrace("onReceivedHttpError mainFrame status=${errorResponse.statusCode}", url = request.url?.toString(), title = view.title)
                }
            }

            // Every SSL error cancels that load, and no error page or popup is shown from here.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                handler.cancel()
            }

            // Returning true tells WebView the app has handled the loss, so the app process is not
            // killed. Before API 26 nothing more happens, and a view other than webView is left
            // alone.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return true
                }
                try {
                    if (view != webView) {
                        return true
                    }
                    val crashedUrl = webUrl
                    if (detail != null && detail.didCrash()) {
                        DataTrackingUtil.trackEventWithParam("onRenderProcessGone_crash", "url", crashedUrl ?: "")
                    } else {
                        DataTrackingUtil.trackEventWithParam("onRenderProcessGone_killed", "url", crashedUrl ?: "")
                    }
                    // Recovery is posted so the dead view is removed and replaced outside this
                    // callback.
                    post {
                        try {
                            // Replace the dead web view with a new one at the same place
                            val parent = view.parent as? ViewGroup
                            if (parent != null) {
                                // The index and layout params are saved before removal, so the new
                                // view goes back at the same stacking position and size.
                                val index = parent.indexOfChild(view)
                                val params = view.layoutParams
                                parent.removeView(view)
                                try {
                                    view.stopLoading()
                                    view.onPause()
                                    view.clearHistory()
                                    view.removeAllViews()
                                    view.destroy()
                                } catch (ignored: Exception) {}
                                // The clients refer to the webView field, so setupWebViewCallbacks
                                // must run after this assignment to attach them to the new
                                // instance.
                                webView = TranslateWebView(context)
                                if (params != null) {
                                    webView.layoutParams = params
                                } else {
                                    // With no saved params, match-parent RelativeLayout params are
                                    // used.
                                    webView.layoutParams = RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT
                                    )
                                }
                                setupWebViewCallbacks()
                                parent.addView(webView, index)
                                // The URL captured before the crash is restored and translation is
                                // prepared again with true.
                                updateUrl(crashedUrl)
                                prepareTranslation(true)
                                Logger.d("WebView recovered after render process gone")
                            } else {
                                Logger.d("WebView parent is null, cannot recover")
                            }
                        } catch (e: Exception) {
                            Logger.d("Failed to recreate WebView: ${e.message}")
                            // If recreation throws and the context is an Activity, the Activity is
                            // finished.
                            if (context is Activity) {
                                (context as Activity).finish()
                            }
                        }
                    }
                } catch (t: Throwable) {
                    Logger.d(t.message)
                }
                return true
            }

            // Offline pages are served from OfflinePages first. Any URL it does not answer goes
            // through the default handling.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                OfflinePages.getOfflineResponse(context, request.url)?.let {
                    return it
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Non-web schemes are parsed as intents and handed off, and true is returned so the
            // WebView never loads them.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Non-web schemes are handed to other apps
                if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("fttp")) {
                    try {
                        val intent = Intent.parseUri(url, 1)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing component and selector makes Android resolve the intent from
                        // its action, data and BROWSABLE category rather than from a target named
                        // in the URI.
                        intent.component = null
                        intent.selector = null
                        (context as? Activity)?.startActivityForResult(intent, 111)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                val currentUrl = view.url
                // firstLoad is true when the view has no URL yet, is empty or shows about:blank.
                val firstLoad = currentUrl == null || currentUrl.isEmpty() || currentUrl == "about:blank" || currentUrl == "about:blank"
                pendingUrl = null
                updateUrl(url)
                reloadWeb2()
                updateReaderEntry(false, false)
                KeyboardUtils2.refresh(context)
                resetPageFlags()
                prepareTranslation(false)
                syncTranslateMode(defaultTransShowMode)
                // For an offline page, or a first load, true is returned, so the WebView does not
                // load the URL by itself. A first load hands it to Tracker.loadUrl instead.
                if (isOfflinePage) {
                    return true
                }
                if (firstLoad) {
                    Tracker.loadUrl(view, url)
                    return true
                }
                // Otherwise false lets the WebView load the URL normally, after the bookkeeping
                // above has run.
                return false
            }
        }
    }

}
