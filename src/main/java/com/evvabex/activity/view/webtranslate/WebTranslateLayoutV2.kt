package com.evvabex.activity.view.webtranslate

import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.activity.reader.entry.ReadingModeState
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.model.WebNoTrans
import com.evvabex.activity.popupwindow.AIGlossaryGeneratingPopupWindow
import com.evvabex.activity.popupwindow.WebBuyVipWindow
import com.evvabex.activity.popupwindow.WebMenuWindow
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ReadPositionStore
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.WebArchiveResolver
import com.evvabex.activity.view.CustomInputView
import com.evvabex.activity.view.WebDownloadProgressView
import com.evvabex.activity.view.WebViewStyleEditTitle
import com.facebook.drawee.view.SimpleDraweeView
import app.core.AppInitializer
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import app.network.ApiClient3
import java.util.LinkedHashSet
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import org.litepal.crud.DataSupport
import popup.AccessStatus
import popup.GlossaryPicker
import popup.LoginPromptPopup
import popup.VipTipPopup
import popup.WebAiStatusHolder
import popup.WebEditPanel
import popup.WebLoadErrorPopup
import popup.WebLoginPanel
import browser.BrowserRouter
import addressbar.AddressBarPosition
import addressbar.RightButtonType
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.activity.WebContainerActivity
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.activity.reader.entry.WebReaderEntry
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.ReadPositionStore.ReadPosition
import popup.DownloadPopup
import android.content.IntentFilter
import android.os.Build
import com.evvabex.activity.activity.reader.data.ChapterRef
import com.evvabex.activity.model.WebWorkBean
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.FileUtils
import com.evvabex.activity.utils.OfflinePages
import com.evvabex.activity.utils.ToastUtils
import popup.ChapterUpdatePopup
import kotlinx.coroutines.launch
import java.io.File
import android.os.SystemClock
import com.evvabex.activity.main.popwindow.TranslationSettingWindow
import com.evvabex.activity.utils.GlossaryManager
import com.evvabex.activity.utils.StringUtils
import app.network.JsonUtils
import android.text.Editable
import android.text.TextWatcher
import com.evvabex.activity.activity.CreateStyleActivity
import com.evvabex.activity.activity.LoginWindowActivity
import com.evvabex.activity.activity.MyHistoryCollectionActivity
import com.evvabex.activity.activity.WebNoTransActivity
import com.evvabex.activity.activity.WebSearchActivity
import com.evvabex.activity.view.CustomInputView.InputMode.AIMODEL
import com.evvabex.activity.view.CustomInputView.InputMode.GLOSSARY
import com.evvabex.activity.view.CustomInputView.InputMode.PUBLIC_STYLE
import com.evvabex.activity.view.CustomInputView.InputMode.STYLE
import addressbar.WebAddressBarListener
import com.evvabex.activity.utils.AiGlossaryTaskManager
import com.evvabex.activity.utils.AiModelRepository
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.KeyboardUtils2
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.evvabex.activity.activity.reader.entry.BrowserReaderProbe
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.Glossary
import com.evvabex.activity.model.TranslationFeedbackPayload
import com.evvabex.activity.popupwindow.AIGlossaryEditorPopupWindow
import com.evvabex.activity.popupwindow.TranslationFeedbackPopup
import com.evvabex.activity.utils.ShareUtils
import com.evvabex.activity.utils.ThreadUtils
import com.evvabex.activity.view.OverlayPopup
import com.google.gson.Gson
import app.dictionary.DictApi
import app.network.ApiUrls
import popup.GetQuotaPopup
import popup.TextTranslatePopup
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.core.app.ActivityCompat
import com.evvabex.activity.activity.AIGlossaryResultEntryActivity
import com.evvabex.activity.utils.ResourceUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ThreeFingerDoubleTapDetector
import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.animation.DecelerateInterpolator
import dialog.SaveOfflineDialog
import android.webkit.CookieManager
import com.evvabex.activity.model.UserInfo
import com.evvabex.activity.utils.Ao3HostManager
import com.evvabex.activity.utils.WebUaUtils

/**
 * Several paths cast context to Activity (menus, dialogs, activity-for-result calls), so the view
 * is meant to be inflated with an Activity context; a non-null attrs is also what creates the
 * offline archive resolver.
 */
class WebTranslateLayoutV2(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    interface OnWebLayoutListener {
        fun onStateChanged(enabled: Boolean)

        fun onBack()

        fun onClose()

        fun onShare()

        fun onOpenPage(url: String, title: String)

        fun onRefresh()

        fun onPageInfo(url: String, title: String)

        fun onUrlChanged(url: String)
    }

    interface OnWebActionListener {
        fun onAction(url: String, title: String)

        fun onShow()

        fun onHide()
    }

    /**
     * Handler on the main looper that schedules hideRunnable and showRunnable; clearCallbacks
     * wipes every message on it, while the timers posted on the separate handler below survive
     * that call.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob, so a failure in one launched child, such as a clip download or an update
     * check, does not cancel the others; destroyWeb cancels the job and with it every coroutine
     * still running.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread,
     * so checkStoryUpdate can touch views inside its coroutine without another dispatch.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + job)
    /**
     * Handler bound to the looper of the thread that runs the constructor; it carries the 200 ms
     * page-info refresh from onProgressChanged and the 2 s bottom-toast hide.
     */
    private val handler = Handler()
    /**
     * Insertion-ordered set of URLs already handled for automatic reader opening, capped at 32
     * entries by addRecentUrl; loadInputUrl also adds to it.
     */
    private val recentUrls = LinkedHashSet<String>()
    companion object {
        private const val REQUEST_CODE_JUMP = 2119
        // Broadcast actions for AI glossary generation; registerGlossaryReceiver listens for all
        // three and turns them into starting or re-syncing the bottom bar's loading animation.
        private const val AI_GLOSSARY_GENERATE_STARTED = "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_STARTED"
        private const val AI_GLOSSARY_GENERATE_COMPLETED = "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_COMPLETED"
        private const val AI_GLOSSARY_GENERATE_FAILED = "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_FAILED"
        private const val TAG = "WebTranslateLayoutV2"
        // Preference keys read in initViews; KEY_WEB_TRANSLATION_TYPE is the same string that
        // setTranslateMode writes, so the last chosen mode comes back on the next construction.
        const val KEY_WEB_TRANSLATION_TYPE = "web_translation_type"
        const val KEY_WEB_TEXT_COLOR = "web_text_color"
        const val KEY_WEB_TEXT_BG = "web_text_bg"
        const val KEY_WEB_AUTO_TEXT_BG = "web_auto_text_bg"
        const val KEY_WEB_TEXT_STYLE = "web_text_style"
    }
    /**
     * Filled by setUser and sent as user_id in the favorite and glossary requests; stays empty
     * until a user is set.
     */
    private var userId: String = ""  // 用户 ID
    private var browserId: String = ""
    private var originalUrl: String = ""
    /**
     * Mode currently applied; setTranslateMode writes it together with bilingualMode, while
     * resetTranslateMode sets only this one back to ORIGINAL.
     */
    private var translateMode: TranslateMode = TranslateMode.ORIGINAL  // 翻译模式
    /**
     * Mode to go back to when a page becomes translatable again (checkNoTransUrl,
     * applyTargetStyles); initViews loads it from KEY_WEB_TRANSLATION_TYPE.
     */
    private var bilingualMode: TranslateMode = TranslateMode.BILINGUAL  // 双语模式
    /**
     * This and the next fields hold CSS strings from colorToCss: lastSelectedWord the translated
     * text color, lastVisitUrl its background and lastError the automatic background, while
     * pendingDeeplink holds the text style name; applyTargetStyles pushes all four to the WebView.
     */
    private var lastSelectedWord: String = ""
    private var lastVisitUrl: String? = null
    private var pendingDeeplink: String = ""
    private var lastError: String = ""
    private var currentDomain: String = ""
    private var dictIndex: Int = -1
    /**
     * Created only when the view is inflated with attributes; while null, requestCacheWeb returns
     * false and every load goes to the network.
     */
    private var cacheWriter: WebArchiveResolver? = null
    private var pendingRunnable: Runnable? = null
    private var scrollOffset: Int = 0
    /**
     * Created lazily by getClipDownloader and destroyed in destroyWeb.
     */
    private var clipDownloader: ExtractorClipDownloader? = null
    private var readingModeListener: ReadingModeState.Listener? = null
    private var lastActionTime: Long = 0L
    private var delayedRunnable: Runnable? = null
    private var isAnimating: Boolean = false
    /**
     * Reassigned in onRenderProcessGone when a crashed renderer is replaced, so code should read
     * this property each time instead of keeping an earlier instance.
     */
    lateinit var webView: TranslateWebView
    private var rootLayout: ViewGroup? = null
    private lateinit var webAddressBar: WebAddressBarView
    private lateinit var addressBarContainer: LinearLayout
    private var statusBarView: View? = null
    private lateinit var webLoadingLayout: View
    private var loadingImageView: ImageView? = null
    private lateinit var webBottomBar: WebBottomBarView
    private lateinit var webChatView: WebChatView
    private lateinit var promotionLayout: LinearLayout
    private lateinit var promotionClick: TextView
    private var promotionTitle: TextView? = null
    private lateinit var webTranslationEditingView: WebTranslationEditingView
    private var iconDraweeView: SimpleDraweeView? = null
    private lateinit var bottomLayout: LinearLayout
    private lateinit var topLayout: LinearLayout
    private lateinit var customInputView: CustomInputView
    private var maskView: View? = null
    private var shadowView: View? = null
    private var isPageFinished: Boolean = false
    /**
     * The URL this layout treats as current; setWebUrl2, onSpaNavigation, onPageStarted and
     * shouldOverrideUrlLoading write it, and error handling, favorites, glossary lookups and
     * offline archives all key off it.
     */
    private var webUrl: String? = null
    private var isFirstLoad: Boolean = false
    /**
     * Saved scroll position to restore for lastUrlPath; set in setWebUrl2 and cleared by
     * clearPendingUrls, which also stops the delayed second restore from running.
     */
    private var readPosition: ReadPosition? = null
    private var pageTitle: String? = null
    private var faviconUrl: String? = null
    private var pageConfig: JSONObject? = null
    /**
     * Holds the favorite flag written by queryFavoriteState, setFaved and setURLfaved; it is
     * passed to WebMenuWindow and returned by isPageReady.
     */
    private var hasOfflineMode: Boolean = false
    /**
     * True when the page is not on the no-translate list; while it is false setTranslateMode sends
     * ORIGINAL to the page instead of the chosen mode.
     */
    private var historyEnabled: Boolean = false
    private var isStyleEditing: Boolean = false
    private var isChatOpen: Boolean = false
    private var isBackPressed: Boolean = false
    private var isReadingMode: Boolean = false
    private var isFullScreen: Boolean = false
    private var isOfflinePage: Boolean = false
    private var sourceLanguage: String? = null
    private var targetLanguage: String? = null
    private var lastTranslatedUrl: String? = null
    private var isTranslating: Boolean = false
    private var bottomBarHeight: Int = 0
    /**
     * Set by requestCacheWeb once an archived copy is shown; while true onSpaNavigation ignores
     * URL changes.
     */
    private var isDownloading: Boolean = false
    private var promotionMessage: String? = null
    private var webActionListener: OnWebActionListener? = null
    private var webLayoutListener: OnWebLayoutListener? = null
    private var loadStep: Int = 0
    private var addressBarAnimator: ValueAnimator? = null
    /**
     * Both runnables call refreshPageInfo; hideRunnable is only ever removed (traceLoadingBegin,
     * detach), while showRunnable is the one scheduled by onProgressChanged and postHideTip.
     */
    private val hideRunnable = Runnable { this.refreshPageInfo() }
    private val showRunnable = Runnable { this.refreshPageInfo() }
    private lateinit var webviewTranslateLayout: ViewGroup
    private lateinit var titleText: TextView
    private var webSaveStatusListener: DownloadPopup? = null
    private lateinit var downloadProgressView: WebDownloadProgressView
    private var showClearFavoriteDialog = false
    private lateinit var logoView: SimpleDraweeView
    private lateinit var toolbarLayout: LinearLayout
    private lateinit var menuLayout: LinearLayout
    private var contentView: View? = null
    private var webPageListener: WebPageListener? = null
    private var initialized = false
    private var loadProgress = 0
    private var lastUrlPath: String? = null
    private var lastCheckedWorkId: String? = null
    private var downloadStatusListener: VipTipPopup? = null
    /**
     * Compared by isDifferentPage and onSpaNavigation; while null, isDifferentPage treats every
     * URL as the same page. setWebUrl2 clears it.
     */
    private var cachedCutUrl: String? = null
    /**
     * Reader-mode tip popup currently or last shown; released in releaseListeners.
     */
    private var aiAskStatus: WebAiStatusHolder? = null
    private var startTime = 0L
    private var pageId = ""
    private var glossaryId = ""
    private var styleId = ""
    private var sourceLang = ""
    private var targetLang = ""
    private lateinit var webViewStyleEditTitle: WebViewStyleEditTitle
    private lateinit var styleEditLoadingLayout: LinearLayout
    private lateinit var overlayView: View
    private var webviewOverlay: View? = null
    /**
     * URL that titleSyncRunnable reports if it still equals webUrl; consumed (set to null) on the
     * first run.
     */
    private var pendingSpaUrl: String? = null
    private var glossaryJson: JSONObject? = null
    private var glossaryStatus: LoginPromptPopup? = null
    private var delayedTask: Runnable? = null
    /**
     * Gates the glossary broadcast handling and titleSyncRunnable; neither does anything while it
     * is false.
     */
    private var isPageActive = false
    private var isVip = false
    private var isPageLoaded = false
    private var isSpaNavigating = false
    /**
     * Set while a chapter clip download runs (downloadChapters, retryFailedChapters,
     * setDownloading); getWebDownloadingStatus then reports LOADING and the bottom bar keeps
     * animating.
     */
    private var isAutoTranslate = false
    private var isStyleEditMode = false
    /**
     * Receiver for the glossary broadcasts; non-null means registered, which keeps
     * registerGlossaryReceiver from registering twice.
     */
    private var networkReceiver: BroadcastReceiver? = null
    private var pageLanguage = ""
    private var webTitle = ""
    private var styleName = ""
    private var cutUrl: String? = null
    private var failedUrl: String? = null
    private var lastTranslateUrl: String? = null
    private var lastTranslateTime = 0L
    private var pageProgress = 0
    private var loadState = 0
    /**
     * AI chat availability passed to the menu; resetWebState sets AVAILABLE, onReadGradeChanged
     * and onWebChatAvailable move it between states, and LOADING keeps the more-button animation
     * running.
     */
    private var availabilityState: AccessStatus? = null
    private var bottomBarOffset = 0
    private var selectedPosition = -1
    private var chatCallback: WebTranslateCallback? = null
    private var moreButtonAnimator: ValueAnimator? = null
    /**
     * Reports a history-API URL change once the page is active: the WebView title replaces
     * webTitle only when non-empty and not about:blank, and the URL is passed on only if it still
     * equals webUrl, so a URL overtaken by a later navigation is dropped.
     */
    private val titleSyncRunnable = Runnable {
        try {
            if (isPageActive) {
                val url = pendingSpaUrl
                if (url != null) {
                    pendingSpaUrl = null
                    if (TextUtils.equals(url, webUrl)) {
                        webView.title
                            ?.takeIf { it.isNotEmpty() && !TextUtils.equals(it, "about:blank") }
                            ?.let { webTitle = it }
                        onWebUrlChanged(url)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }
    private var emptyView: View? = null
    private lateinit var webLoadingBg: ImageView
    private var callback: EditCallback? = null
    private var lastUrl: String? = null
    private var dictName: String? = null
    private var isLoaded = false
    private var hasStyleChange = false
    private var lastTranslatedText: String? = null
    private var readerModeTipRunnable: Runnable? = null
    private var lastLoadTime = 0L
    /**
     * Checked against 2 in onReadGradeChanged and against 403 and 503 in isChallengePage.
     */
    private var currentState = 0
    private var isAttached = false
    private var webStatusListener: WebLoadErrorPopup? = null
    private var titleBarLayout: LinearLayout?=null
    private var popupWindow: WebMenuWindow? = null//导航栏menu 弹出菜单按钮
    private var premiumDialog: WebBuyVipWindow? = null
    private var dataSource: WebEditPanel? = null//编辑面板数据源
    private var faviconView: SimpleDraweeView?=null
    private var autoReadMode: Boolean = false
    /**
     * Main-frame HTTP status of the current load, set by onReceivedHttpError and reset to 0 in
     * onPageStarted.
     */
    private var httpStatusCode = 0
    private lateinit var bottomToastLayout: TextView
    private var webErrorLayout: LinearLayout? = null
    private lateinit var webLoading: LinearLayout
    private var stylePrompt: String? = null
    private var translateProgress = 0
    /**
     * Mode applied whenever onPageStarted or shouldOverrideUrlLoading adopts a new URL.
     */
    private var defaultTransShowMode = TranslateMode.BILINGUAL
    /**
     * Last 20% progress bucket logged by onProgressChanged; -1 makes the first callback always
     * log.
     */
    private var lastProgressStep = -1
    private var chatPanel: GlossaryPicker? = null
    private var loginPanel: WebLoginPanel? = null
    private var glossaryPopup: AIGlossaryGeneratingPopupWindow? = null
    private var editSuccessPopup: OverlayPopup? = null
    private var jsLaunchPopup: OverlayPopup? = null
    private var translationEditPopup: OverlayPopup? = null
    private var pendingUrl: String? = null
    private var nightModeEnabled = false
    private var hasChatQuota = false
    /**
     * When set, the next finished (2) or reset (-1) translation grade dismisses the chat panel
     * once and clears the flag.
     */
    private var notifyOnTranslateDone = false
    /**
     * Last value from onWebChatAvailable; quoting page text into chat is allowed only while it is
     * true.
     */
    private var aiAvailable = false
    /**
     * While true, WebView scrolling no longer moves the bottom bar and the address bar.
     */
    private var barsLocked = false
    /**
     * While true, main-frame load errors do not open the error popup.
     */
    private var ignoreLoadError = false
    private var chatTranslate: String? = null
    private var retryCount: Int = 0
    /**
     * Set by the chat view's reparse request; refreshChatState then opens the chat list straight
     * away.
     */
    private var isChatReparsing: Boolean = false
    private lateinit var webStyleEditLoading: SimpleDraweeView
    /**
     * Last grade from onReadGradeChanged; refreshChatState treats 2 as ready and 0 as not started.
     */
    private var chatStatus: Int = 0
    private var hasChangeStyleMode: Boolean = false
    private var toolbarRow: LinearLayout? = null
    private var iconView: ImageView? = null
    private var contentLayout: LinearLayout? = null
    private var scheduledRunnable: Runnable? = null

    /**
     * enableSlowWholeDocumentDraw only takes effect before any WebView is created, so it runs
     * before initViews inflates one. initViews has to precede setupListeners because the listeners
     * are attached to the views it finds. Any Throwable is only logged, leaving initialized false
     * so the public methods that check it do nothing.
     */
    init {
        try {
            WebView.enableSlowWholeDocumentDraw()
            if (attrs != null) {
                this.cacheWriter = WebArchiveResolver(context)
            }
            this.initViews(context)
            this.setupListeners()
            this.subscribeReadingModeTip()
        } catch (e: Throwable) {
            Logger.d("WebTranslateLayoutV2 init failed: " + e.message)
            e.printStackTrace()
        }
    }

    // 格式化 visibility 值
    private fun visibilityToString(visibility: Int): String {
        // Turns a View visibility constant into a readable name for trace logs, e.g. 8 becomes
        // "GONE" and an unexpected 5 becomes "UNKNOWN(5)".
        return when (visibility) {
            View.VISIBLE -> "VISIBLE"
            View.GONE -> "GONE"
            View.INVISIBLE -> "INVISIBLE"
            else -> "UNKNOWN($visibility)"
        }
    }

    // 点击后移除覆盖层
    private fun onRemoveOverlayClick(view: View) {
        // Click handler for the first-use tip's button; removes the tip held in emptyView.
        Tracker.onClick(view)
        try {
            removeOverlayView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 地址栏动画：更新底部外边距
    private fun onAddressBarMarginUpdate(params: FrameLayout.LayoutParams, animator: ValueAnimator) {
        // Update listener for the address-bar animator: the animated Int becomes the bottom
        // margin, the params are set again so the container lays out, and translationY is
        // re-synced with the bottom bar.
        params.bottomMargin = animator.animatedValue as Int
        addressBarContainer.layoutParams = params
        updateAddressBarTranslation()
    }

    // 首次使用临时样式时展示提示（只展示一次）
    private fun showFirstUseTmpStyleTipIfNeeded() {
        // The flag is written only after showFirstUseTip returns, so if that throws the tip is
        // tried again on the next construction; errors are logged, not rethrown.
        try {
            val shown: Boolean = PreferenceHelper.get(this.context, "key_web_tmp_style_first_use_tip_shown", false) as Boolean
            if (shown) {
                Logger.d("WebTranslateLayoutV2: first use tmp style tip already shown, skip")
                return
            }

            this.showFirstUseTip()
            PreferenceHelper.put(this.context, "key_web_tmp_style_first_use_tip_shown", true)
        } catch (e: Exception) {
            AgentLogger.logMessage("WebTranslateLayoutV2: showFirstUseTmpStyleTipIfNeeded error", mapOf("err" to (e.message ?: "")))
        }
    }

    /**
     * The popup is stored so postWebUpdate can tell whether one is already showing.
     */
    private fun showLoginPrompt(text: String, extra: String) {
        glossaryStatus = LoginPromptPopup(context, this, text, extra, 2110, CancelListener())
    }

    // 根据不翻译名单切换底栏与翻译模式
    private fun checkNoTransUrl(url: String, forceUpdate: Boolean = true) {
        try {
            val wasTrans = historyEnabled
            var webNoTrans = DataSupport.where("url = ?", url.lowercase(Locale.getDefault()))
                .find(WebNoTrans::class.java, false)
            val lowerUrl = url.lowercase(Locale.getDefault())
            val parts = lowerUrl.split(".")
            val hostPart = parts[if (parts.size > 2) 1 else 0]
            val query = DataSupport.where("url = ?", hostPart)
            val hostNoTrans = query.find(WebNoTrans::class.java, false)


            // && binds tighter than ||, so either a full-URL match or a host-word match disables
            // translation.
            if (webNoTrans != null && !webNoTrans.isEmpty() && webNoTrans[0] != null || hostNoTrans != null && !hostNoTrans.isEmpty() && hostNoTrans[0] != null) {
                historyEnabled = false
                webBottomBar.setTranslateModeVisibility(View.GONE)
                webBottomBar.setModelContainerVisibility(View.GONE)
                val noTransText: String = resources.getString(R.string.url_in_no_trans)
                webBottomBar.showNoTransText(noTransText)
                // wasTrans true means this call has just turned translation off, so the page is
                // switched back to original text; with forceUpdate false an unchanged state leaves
                // the mode alone.
                if (forceUpdate || wasTrans) {
                    setTranslateMode(TranslateMode.ORIGINAL)
                }
            } else {
                historyEnabled = true
                webBottomBar.setModelContainerVisibility(View.VISIBLE)
                webBottomBar.setTranslateModeVisibility(View.VISIBLE)
                webBottomBar.showBottomActionLayout()
                // !wasTrans means translation has just been turned on, so the remembered
                // bilingualMode is applied.
                if (forceUpdate || !wasTrans) {
                    setTranslateMode(bilingualMode)
                }
            }
        } catch (e: Exception) {
        }
    }

    // 查询收藏夹状态
    private fun queryFavoriteState() {
        // Skipped once a back press has been recorded. The flag is cleared before the request so a
        // previous page's favorite never carries over; it becomes true only when "favorite" is
        // non-empty and not the literal text "null". A missing key throws inside the callback and
        // leaves the flag false.
        if (this.isBackPressed) {
            return
        }
        this.hasOfflineMode = false
        val json = JSONObject()
        try {
            json.put("url", this.webUrl)
            json.put("user_id", this.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val baseUrl = UrlManager.getInstance().getBaseUrl()
        ApiClient3.postDefault(baseUrl + "/page/favorite/search", json, object : ApiClient3.ResultCallback() {
            override fun onSuccess(resultJson: JSONObject) {
                super.onSuccess(resultJson)
                try {
                    val favorite = resultJson.getString("favorite")
                    this@WebTranslateLayoutV2.setFaved(!TextUtils.isEmpty(favorite) && !TextUtils.equals(favorite, "null"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    // 刷新页面
    private fun reloadPage() {
        // The WebView translate state is reset first; an archived copy from requestCacheWeb is
        // preferred over a network reload, and the address bar progress restarts either way.
        webView.resetTranslateState()
        // Clearing lastTranslatedUrl together with resetTranslate makes the reloaded page be
        // treated as not yet translated.
        lastTranslatedUrl = null

        if (!requestCacheWeb()) {
            webView.reload()
        }

        webAddressBar.resetProgress()
    }

    // 使用 Glide 加载动图 WebP
    private fun loadAnimatedWebp(imageView: ImageView?, resId: Int) {
        // A null target is ignored and Glide failures are only logged, so a missing animation
        // never breaks the loading layer.
        if (imageView == null) return

        try {
            Glide.with(this)
                .load(resId)
                .apply(BrowserRouter.defaultOptions())
                .into(imageView)
        } catch (e: Exception) {
            Logger.e("Failed to load animated WebP with Glide: " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Does nothing while a premium window is showing or when the activity is finishing or
     * destroyed; the window is kept in premiumDialog so the check works on the next call.
     */
    private fun openPremiumDialog(activity: Activity) {
        val current = premiumDialog
        if (current != null && current.isShowing()) {
            return
        }
        if (!activity.isFinishing && !activity.isDestroyed) {
            Logger.d("WebTranslateLayoutV2", "showOpeningPremiumDialog")
            premiumDialog = WebBuyVipWindow(activity, PremiumGiveUpListener(this), true)
        }
    }

    // 把译文样式同步到 WebView，并按双语模式重新翻译
    private fun applyTargetStyles() {
        // A null background field is sent as an empty string; the final setTranslateMode sends the
        // saved mode to the page again after the styles.
        webView.setTargetBgColor(lastVisitUrl ?: "")
        webView.setTargetTextColor(lastSelectedWord)
        webView.setTargetBgColorAutoColor(lastError)
        webView.setTargetStyle(pendingDeeplink)
        webView.setTrans(historyEnabled)
        setTranslateMode(bilingualMode)
    }

    /**
     * Same guards as openPremiumDialog; the text is only logged.
     */
    private fun openVipDialog(activity: Activity, text: String) {
        val current = premiumDialog
        if (current != null && current.isShowing()) {
            return
        }
        if (!activity.isFinishing && !activity.isDestroyed) {
            Logger.d("WebTranslateLayoutV2", "showOpeningVIPDialog text=$text")
            premiumDialog = WebBuyVipWindow(activity, PopupAdapter(this))
        }
    }

    // 输出加载轨迹日志
    private fun logLoadingTrace(event: String, progress: Int? = null, viewUrl: String? = null, title: String? = null) {
        // Arguments left null fall back to the WebView's own URL and title. traceId is loadStep,
        // so every event of one load shares the id bumped by traceLoadingBegin.
        val viewUrl: String = viewUrl ?: webView.url.orEmpty()
        val title = title ?: webView.title.orEmpty()
        val webUrl = this.webUrl.orEmpty()
        val params: Map<String, Any> = mapOf(
            "traceId" to this.loadStep,
            "event" to event,
            "progress" to (progress?.toString() ?: "-"),
            "webUrl" to webUrl,
            "viewUrl" to viewUrl,
            "title" to title,
            "loadingVisibility" to visibilityToString(this.webLoadingLayout.visibility)
        )
        AgentLogger.logMessage("LoadingTrace.event", params)
    }

    /**
     * Posting through the model icon view runs the update on the UI thread after the pending
     * layout work.
     */
    private fun postPromotionUpdate() {
        webBottomBar.modelIconView.post(Runnable { this.updatePromotionText() })
    }

    // 已登录且可离线下载时，更新推广入口文字
    private fun updatePromotionText() {
        // Acts only for a logged-in user on a clippable, idle page while the offline promotion has
        // not been seen. The layout is hidden when promotionMessage is null, and the underlined
        // try text is set either way.
        try {
            val currentUserId: CharSequence = UserManager.getInstance().getUserId(AppInitializer.getContext())
            if (currentUserId.length > 0 && getWebDownloadingStatus() == WebMenuWindow.ClipboardState.AVAILABLE
                && !EvvaBex.getInstance().isShowOfflineWeb()
            ) {
                if (promotionMessage == null) {
                    promotionLayout.visibility = View.GONE
                }
                val underlined = "<u>" + context.getString(R.string.guide_card_try) + "</u>"
                promotionClick.text = Html.fromHtml(underlined)
            }
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }

    // 记录最近处理过的 URL，已存在时返回 false
    private fun addRecentUrl(url: String): Boolean {
        // Oldest entries go first because LinkedHashSet iterates in insertion order; adding a 33rd
        // distinct URL drops the first one. Callers read the false result for a duplicate as
        // "already handled".
        if (!recentUrls.add(url)) return false // 已存在直接返回
        // 限制集合大小，最多保留 32 条
        if (recentUrls.size > 32) {
            val it = recentUrls.iterator()
            while (it.hasNext() && recentUrls.size > 32) {
                it.next()
                it.remove()
            }
        }
        return true
    }


    /**
     * Same value as getWebUrl.
     */
    fun getCurrentUrl(): String? = getWebUrl()

    /** The word being looked up; DictLookupCallback shows its result only while it is current. */
    fun getCurrentText(): String = webView.getCurrentSelection()

    /**
     * These internal members expose private behavior to other classes in the same module.
     */
    internal fun disablePremium() = switchAiModelToV4()

    internal fun showBottomToastStatic(text: String) = showBottomToast(text)

    internal fun resetLastTranslated() {
        lastTranslatedUrl = null
    }

    internal fun isVip(): Boolean = isVip

    /**
     * Writes the clip-download flag that getWebDownloadingStatus and syncMoreButtonAnimation read.
     */
    internal fun setDownloading(downloading: Boolean) {
        isAutoTranslate = downloading
    }

    internal fun updateDownloadingView() = syncMoreButtonAnimation()

    /**
     * Shows the download progress view while chapters remain, e.g. done 3 of 10 keeps it visible
     * and 10 of 10 hides it.
     */
    internal fun applyScrollState(done: Int, total: Int) {
        downloadProgressView.visibility = if (done < total) View.VISIBLE else View.GONE
    }

    internal fun applyWorkBean(bean: WebWorkBean) = reportOfflineSaveFinish(bean)

    internal fun onWorkLoaded(bean: WebWorkBean, supported: ReadingModeResult.Supported) = showOfflineSaveDialog(bean, supported)

    /**
     * The selection is stored before the query so the callback can compare it with getCurrentText;
     * the language type is derived by SdkUtil from the word itself.
     */
    private fun lookUpWord(word: String) {
        webView.setCurrentSelection(word)
        val langType = SdkUtil.getTransType(word)
        DictApi().queryDict(word, langType, DictLookupCallback(this, word, word, langType))
    }

    /**
     * Every status change also re-evaluates the more-button animation, which runs while the status
     * is LOADING.
     */
    private fun updateAiStatus(status: AccessStatus) {
        availabilityState = status
        syncMoreButtonAnimation()
    }

    private fun refreshAiEntry() = updateAiStatus(AccessStatus.AVAILABLE)

    /**
     * Shows the current translateMode on the bottom bar.
     */
    private fun refreshTranslateButton() = webBottomBar.setTranslateMode(translateMode)

    /**
     * Chat panel contract; initViews sets webChatView as the implementation, and
     * setOnChatActionListener can replace it.
     */
    interface WebTranslateCallback {
        fun onChatOpened()

        fun onChatTranslate(text: String?, result: String?)

        fun onPageUrlChanged(text: String?, content: String?)

        fun onQuoteText(text: String)

        fun onChatSend()

        fun onCancel()

        fun onAutoTranslateChanged(x: Boolean)

        fun onDismiss()
    }

    /**
     * Set through setOnWebTranslationListener; onClose2 is called when a back press is not
     * consumed or the tab list is requested, onDismiss after each finished page load.
     */
    interface EditCallback {
        fun onEditConfirmed(content: String, update: String?)

        fun onClose2()

        fun onDismiss()
    }

    /**
     * onUrlChanged receives the current pageId with every non-blank URL that onWebUrlChanged
     * reports.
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
        // Guards run cheapest first. Either button of the tip sets the clicked flag, so once the
        // user answers, the tip never returns. Large screens are skipped because
        // maybeAutoOpenReader opens the reader there instead, and a detached view has no window
        // token for a popup.
        try {
            val host = context as? Activity ?: return
            if (host.isFinishing || host.isDestroyed) return

            val alreadyClicked = PreferenceHelper.get(context, "key_reader_mode_tip_clicked", false) as Boolean
            if (alreadyClicked) return

            if (ScreenUtils.isLargeScreen(context)) return

            var popup = aiAskStatus
            if (popup != null && popup.isShowing()) return
            if (!isAttachedToWindow || windowToken == null) return

            val currentResult = ReadingModeState.INSTANCE.current(webView)
            if (currentResult !is ReadingModeResult.Supported) {
                Logger.d("WebTranslateLayoutV2", "reader tip skip: current page not supported, result=$currentResult")
                return
            }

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
        // Runs only on large screens, for a WebContainerActivity host that is still alive, shown
        // and attached to a window.
        if (!ScreenUtils.isLargeScreen(context)) return
        val host = context as? WebContainerActivity ?: return
        if (host.isFinishing || host.isDestroyed || !isShown || windowToken == null) return

        // 优先取 WebView 当前地址，取不到时使用 webUrl
        val currentUrl = webView.url?.takeIf { it.isNotBlank() }
            ?: webUrl?.takeIf { it.isNotBlank() }
            ?: return

        val currentResult = ReadingModeState.INSTANCE.current(webView)
        if (currentResult !is ReadingModeResult.Supported) {
            return
        }
        // addRecentUrl returns false for a URL already in the set, so each URL opens the reader at
        // most once among the last 32, and addresses recorded by loadInputUrl never open it
        // automatically.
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
        removeContentView()

        val view = LayoutInflater.from(context).inflate(R.layout.web_tmp_style_tooltip, null)
        val tvStyleText: TextView = view.findViewById(R.id.tooltip_style_text)
        val tvUndo: TextView = view.findViewById(R.id.tooltip_undo)
        val tvConfirm: TextView = view.findViewById(R.id.tooltip_confirm)

        // Only one tooltip lives in the contentView slot at a time; Undo calls resetTranslation to
        // drop the temporary style, Confirm only removes the tooltip.
        tvStyleText.text = text
        tvUndo.setOnClickListener {
            Tracker.onClick(it)
            try {
                resetTranslation()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        tvConfirm.setOnClickListener {
            Tracker.onClick(it)
            try {
                removeContentView()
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

        webviewTranslateLayout.addView(view, params)
        contentView = view
    }

    /**
     * 根据地址栏位置设置（TOP/BOTTOM），调整地址栏容器的 gravity、padding
     * 与底部间距。
     */
    private fun applyAddressBarPosition() {
        val positionStr = PreferenceHelper.get(context, "browser_address_bar_position", "") as? String ?: ""
        // The string preference wins; otherwise the legacy integer decides, 1 meaning bottom and
        // anything else top. An empty string with legacy 1 gives BOTTOM, with no legacy value TOP.
        val position = when (positionStr) {
            "bottom" -> AddressBarPosition.BOTTOM
            "top" -> AddressBarPosition.TOP
            else -> {
                val legacyValue: Any? = PreferenceHelper.get(context, "web_address_bar_position", 0)
                val i = legacyValue as? Int ?: 0
                if (i == 1) AddressBarPosition.BOTTOM else AddressBarPosition.TOP
            }
        }
        webAddressBar.position = position

        val params = addressBarContainer.layoutParams as LayoutParams
        val topPadding = DensityUtils.dpToPx(context, 12f)

        when (position) {
            AddressBarPosition.TOP -> {
                params.gravity = Gravity.TOP
                params.bottomMargin = 0
                params.topMargin = 0
                addressBarContainer.setPadding(0, topPadding, 0, 0)
            }
            AddressBarPosition.BOTTOM -> {
                params.gravity = Gravity.BOTTOM
                params.topMargin = 0
                addressBarContainer.setPadding(0, 0, 0, 0)
                // A bottom address bar sits above the bottom bar: the bar's height plus 12dp.
                params.bottomMargin = getBottomBarOffsetPx()
            }
        }

        addressBarContainer.layoutParams = params
        AgentLogger.logMessage(
            "applyAddressBarPosition",
            mapOf("position" to position.name, "positionStr" to positionStr)
        )

        // Translation is re-synced after the margins change so the container follows a partly
        // hidden bottom bar.
        updateAddressBarTranslation()
    }

    /**
     * 加载的 URL 与保存阅读位置的 URL 一致（忽略末尾的 '/'）时恢复阅读位置，
     * 并在 1.8 秒后再次校验并恢复。
     */
    private fun scheduleReadPositionRestore(loadUrl: String?) {
        val readPosition = readPosition ?: return
        val targetPath = lastUrlPath ?: return
        if (loadUrl.isNullOrEmpty()) return

        val loadedPath = loadUrl.trimEnd('/')
        val expectedPath = targetPath.trimEnd('/')

        // 与保存阅读位置的 URL 不一致，跳过
        if (loadedPath != expectedPath) return

        restoreReadPosition(readPosition)
        webView.postDelayed({
            if (this.readPosition != null && lastUrlPath == targetPath && isSamePath(webView.url)) {
                restoreReadPosition(readPosition)
                clearPendingUrls()
            }
        }, 1800L)
    }

    /**
     * 根据设置确定地址栏右侧按钮类型，未知配置时使用刷新按钮。
     */
    private fun applyAddressBarRightButton() {
        val buttonKey = PreferenceHelper.get(context, "browser_address_bar_right_button", "refresh") as? String ?: "refresh"
        val buttonType = when (buttonKey) {
            "history_and_favorite" -> RightButtonType.HISTORY
            "create_translation_style" -> RightButtonType.ADJUST_TRANS
            "browser_tags" -> RightButtonType.ALL_TABS
            else -> RightButtonType.REFRESH
        }
        webAddressBar.rightButtonType = buttonType
        AgentLogger.logMessage(
            "applyAddressBarRightButton",
            mapOf("buttonKey" to buttonKey, "buttonType" to buttonType.name)
        )
    }

    /**
     * 通过 JS 把页面滚动到保存的阅读位置。
     */
    private fun restoreReadPosition(position: ReadPosition) {
        // The script comes from ReadPositionStore; failures are only logged and the page stays
        // where it is.
        try {
            webView.evaluateJavascript(ReadPositionStore.INSTANCE.buildRestoreScript(position)) {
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
        // setStyleEditMode calls this both on entering and on leaving, so for a non-SVIP user the
        // prompt appears in both directions and nothing changes.
        if (!UserManager.getInstance().isSvip()) {
            val listener = object : VipTipPopup.Listener {
                override fun close() {}

                override fun next() {
                    val intent = Intent(context, VIPCenterActivity::class.java)
                    intent.putExtra("isShowSvip", true)
                    context.startActivity(intent)
                }
            }
            val popup = VipTipPopup(context, listener)
            downloadStatusListener = popup
            popup.show()
            return false
        }
        return true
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
        // Nothing loads before initViews has finished.
        if (!initialized) return

        try {

            clearPendingUrls()
            // 补全协议前缀
            var safeUrl = url
            if (safeUrl.isNotEmpty()
                && !safeUrl.startsWith("http")
                && !safeUrl.startsWith("file:///")
            ) {
                safeUrl = "https://$safeUrl"
            }
            webUrl = safeUrl
            cachedCutUrl = null
            // A new trace id is taken before anything loads so every later log event of this load
            // shares it.
            traceLoadingBegin("setWebUrl(isClear=$isClear,browserId=$browserId)", webUrl)

            webView.resetTranslateState()
            // 重置网页相关状态
            resetWebState()
            // 需要清空时先加载空白页
            if (isClear) {
                // The blank page is queued first so the previous content is gone before the target
                // URL loads.
                Tracker.loadUrl(webView, "about:blank")
            }
            if (webpageId != null && webpageId.isNotEmpty()) {
                webAddressBar.url = url
            } else {
                webAddressBar.url = url
            }
            // 更新导航按钮状态
            updateNavButtons()

            // Drops refreshes still pending on mainHandler from the previous page.
            clearCallbacks()

            this.browserId = browserId

            // getGlossary and queryFavoriteState answer asynchronously, while getStyle and
            // updateLoginState apply at once from session state.
            getGlossary()
            getStyle()
            updateLoginState(false)
            queryFavoriteState()
            // 从设置中读取历史记录打开方式
            val openHistoryFromLast = PreferenceHelper.get(
                context, "browser_open_history_from_last",
                "last_visit"
            ) as String
            readPosition = null
            lastUrlPath = null
            lastCheckedWorkId = null
            // isFirst restores even when the setting says otherwise; a stored position makes
            // webUrl the path that scheduleReadPositionRestore waits for.
            if (isFirst || openHistoryFromLast == "last_visit") {
                val savedPos = ReadPositionStore.INSTANCE.getPosition(context, webUrl)
                if (savedPos != null) {
                    readPosition = savedPos
                    lastUrlPath = webUrl
                }
            }
            // An archived copy, when there is one, replaces the network load.
            if (!requestCacheWeb()) {
                Tracker.loadUrl(webView, webUrl ?: "")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Needs a WebContainerActivity host; with any other context it only logs.
     */
    private fun openReaderFromTip() {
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

        addressBarAnimator?.cancel()
        addressBarAnimator = null

        val params = addressBarContainer.layoutParams as LayoutParams
        val targetMargin = when {
            webBottomBar.visibility == VISIBLE -> getBottomBarOffsetPx()
            else -> DensityUtils.dpToPx(context, 12f)
        }
        if (params.bottomMargin != targetMargin) {
            params.bottomMargin = targetMargin
            addressBarContainer.layoutParams = params
        }
    }

    /**
     * Starts a new loading trace: loadStep becomes the id every logLoadingTrace call reports, and
     * the pending hideRunnable from the previous load is dropped.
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
                "currentUrl" to (webView.url ?: ""),
                "loadingVisibility" to visibilityToString(webLoadingLayout.visibility)
            )
        )
    }

    /**
     * Bar height plus 12dp; with a 150px bar at density 3 that is 150 + 36 = 186px.
     */
    private fun getBottomBarOffsetPx(): Int = webBottomBar.getBarHeightPx() + DensityUtils.dp2px(context, 12f)

    /**
     * Undoes a temporary style: removes the tooltip and first-use tip, clears the temporary badge,
     * puts the session style's prompt (or none) back on the WebView, refreshes the style icon
     * through getStyle and reloads the translator so the page translates again.
     */
    private fun resetTranslation() {
        removeContentView()
        removeOverlayView()
        lastVisitUrl = null
        webBottomBar.setTmpStyleStatus(false)

        AppSession.getInstance().webStyle?.let { style ->
            webView.setStyle(style.system_prompt)
        } ?: webView.setStyle(null)

        getStyle()
        webView.reloadWebTranslator()
    }

    /**
     * Started for result with REQUEST_CODE_JUMP so the host activity receives the outcome; with a
     * non-Activity context nothing starts. value defaults to the current webUrl.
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
     * Needs a supported reading-mode result; without one a network-error toast is shown and
     * nothing starts. The busy flag and animation are set before the coroutine launches so the
     * menu shows LOADING at once. CURRENT maps to Scope.Current, every other scope to Scope.All.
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
     * Returns true only when an archived copy was found, read and loaded, so callers skip their
     * normal load; a missing resolver, URL or index path, or an empty file, gives false. The URL
     * is passed as both base and history URL so relative links resolve against the original site
     * and the address stays the real URL; history is cleared first.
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
        webView.clearHistory()
        Tracker.loadDataWithBaseURL(webView, url, unpacked, null, "UTF-8", url)
        OfflinePages.markLoaded(context, url)
        return true
    }

    /**
     * Runs only for a clippable supported page. A non-blank workId checked last time is skipped,
     * so moving between chapters of one work asks once, while a blank workId is never remembered.
     * No result, or isVip set, ends the coroutine; otherwise the popup offers retrying the
     * chapters not yet saved offline. Errors while showing it, such as a non-Activity context, are
     * swallowed.
     */
    private fun checkStoryUpdate() {
        val support = getSupportedReadingMode()
        if (support == null || !support.canClip || webUrl == null) return

        // Check each work only once in a row
        val workId = support.workId
        if (!workId.isBlank()) {
            if (TextUtils.equals(lastCheckedWorkId, workId)) return
            lastCheckedWorkId = workId
        }

        coroutineScope.launch {
            val downloader = getClipDownloader()
            val result = downloader.checkUpdate(support, webView) ?: return@launch
            if (isVip) return@launch
            try {
                val analytics = JSONObject()
                analytics.put("url", getWebUrl())
                DataTrackingUtil.trackEventObject("show_story_updated_notify", analytics)
                val localActivity = context as Activity
                val work = result.work
                ChapterUpdatePopup(localActivity, work, object : ChapterUpdatePopup.ChapterUpdateListener {
                    override fun onUpdate() {
                        retryFailedChapters(result.work, support)
                    }

                    override fun onContinue() {
                    }
                })
            } catch (e: Exception) {}
        }

    }

    /**
     * Locks the editor, applies the typed prompt as the page style, re-translates and enables the
     * refresh button. One second later the loading layer goes away and the editor shows either the
     * no-style container (no style or an official one) or the update-style container for a user
     * style.
     */
    private fun showStyleEditLoading() {
        try {
            this.customInputView.setEditTextEnabled(false)
            styleEditLoadingLayout.visibility = View.VISIBLE
            customInputView.isFocusable = false
            webView.setStyle(customInputView.getEditText())
            webView.reloadWebTranslator()
            webViewStyleEditTitle.web_style_edit_refresh.alpha = 1F
            webViewStyleEditTitle.web_style_edit_refresh.isClickable = true
            Handler().postDelayed({
                styleEditLoadingLayout.visibility = View.GONE
                customInputView.setStyleButVisibility(false)
                val style = AppSession.getInstance().webStyle
                if (style == null || style.isOfficial) {
                    customInputView.setEditTranslateNullStyleContainerVisibility(true)
                    customInputView.setTranslateSetContainerVisibility(false)
                } else {
                    customInputView.setUpdateEditTranslateStyleText(resources.getString(R.string.edit_style_update))
                    customInputView.setEditTranslateStyleContainerVisibility(true)
                    customInputView.setTranslateSetContainerVisibility(false)
                }
                customInputView.setFocusBg(false)
            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clearing readPosition also disarms the delayed second restore in
     * scheduleReadPositionRestore, which checks it before running.
     */
    private fun clearPendingUrls() {
        readPosition = null
        failedUrl = null
    }

    private fun hidePromotionLayout() {
        promotionLayout.visibility = View.GONE
    }

    /**
     * Registers once; a second call while networkReceiver is set does nothing. Broadcasts arriving
     * while isPageActive is false are only logged. The overload taking RECEIVER_NOT_EXPORTED
     * exists from API 33, so older versions use the plain call; unregisterGlossaryReceiver in
     * destroyWeb undoes the registration.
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
                        webBottomBar.startLoadingAnimation()
                    }
                    AI_GLOSSARY_GENERATE_COMPLETED,
                    AI_GLOSSARY_GENERATE_FAILED -> {
                        syncMoreButtonAnimation()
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * The downloader is taken before launching so the same instance is reused; isUserTriggered is
     * passed through to downloadClip and is false for automatic retries.
     */
    private fun runClipDownload(supported: ReadingModeResult.Supported, scope: ExtractorClipDownloader.Scope, isUserTriggered: Boolean = true) {
        val downloader = getClipDownloader()
        coroutineScope.launch {
            downloadClip(
                downloader,
                supported,
                scope,
                isUserTriggered
            )
        }
    }

    /**
     * Marks the page as not loaded and the AI entry as available, and tells the chat panel to
     * clear its translation, cancel and dismiss.
     */
    internal fun resetWebState() {
        this.loadState = 0
        this.availabilityState = AccessStatus.AVAILABLE
        chatCallback?.onChatTranslate("", null)
        chatCallback?.onCancel()
        chatCallback?.onDismiss()
    }

    /**
     * The capture script returns JSON; an empty result or the literal "null" means nothing was
     * found and nothing is saved. Missing or empty path and text become null, missing topGap and
     * ratio become 0.0, and the save time is the current clock.
     */
    private fun captureReadPosition(url: String) {
        try {
            webView.evaluateJavascript(ReadPositionStore.INSTANCE.buildCaptureScript(url)) { jsonStr ->
                try {
                    if (jsonStr.isNullOrEmpty() || jsonStr == "null") return@evaluateJavascript
                    val json = JSONObject(jsonStr)
                    val path = if (json.isNull("path")) null else json.optString("path").takeIf { it.isNotEmpty() }
                    val nearestText = if (json.isNull("text")) null else json.optString("text").takeIf { it.isNotEmpty() }
                    val topGap = json.optDouble("topGap", 0.0)
                    val ratio = json.optDouble("ratio", 0.0)
                    ReadPositionStore.INSTANCE.savePosition(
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
     * One downloader per layout, created on first use.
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
     * Retries only chapters not saved offline that have a non-blank id; 10 chapters with 7 saved
     * and one of the other 3 lacking an id gives 2 retries. An empty list only logs. The retry
     * runs as a non-user-triggered download with the busy animation on.
     */
    private fun retryFailedChapters(work: WebWorkBean, support: ReadingModeResult.Supported) {
        val chaptersToRetry = work.chapters.mapNotNull { chapter ->
            if (chapter.successOffline) return@mapNotNull null
            val chapterId = chapter.chapterId?.takeIf { !it.isBlank() } ?: return@mapNotNull null
            ChapterRef(chapter.title ?: "", chapterId, "", "", support.type)
        }

        if (chaptersToRetry.isEmpty()) {
            Logger.d(TAG, "retryFailedChapters: no failed chapters")
            return
        }

        Logger.d(TAG, "retryFailedChapters count=${chaptersToRetry.size}")
        isAutoTranslate = true
        syncMoreButtonAnimation()
        runClipDownload(support, ExtractorClipDownloader.Scope.Only(chaptersToRetry), isUserTriggered = false)
    }

/**
     * 订阅 ReadingModeState 事件，只处理当前 webView 的结果：
     * - Supported：刷新地址栏阅读模式按钮、尝试自动打开阅读模式、调度 tip 检查、检查更新
     * - NotSupported：刷新地址栏阅读模式按钮、关闭 tip
     */
    private fun subscribeReadingModeTip() {
        // 记录加载起点（用于 tip 调度延迟计算）
        lastLoadTime = SystemClock.uptimeMillis()

        // lastLoadTime is assigned only just above, so the 5 s tip delay is counted from
        // construction. Events for other WebViews are ignored. isAttached makes the reader-icon
        // display tracking fire once per run of supported results, and a not-supported result
        // resets it; UI work is posted to the view's queue.
        val listener = ReadingModeState.Listener { reportedWebView, result ->
            if (reportedWebView !== webView) return@Listener
            val supported = result is ReadingModeResult.Supported
            post {
                // 刷新地址栏阅读模式按钮
                webAddressBar.setReadingModeAvailable(supported)
                if (supported) {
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
                scheduleReaderModeTipCheck()
                post { checkStoryUpdate() }
            } else {
                post { dismissReaderTipNow() }
            }
        }
        readingModeListener = listener
        ReadingModeState.INSTANCE.addListener(listener)
        Logger.d("WebTranslateLayoutV2", "subscribeReadingModeTip")
    }

/**
     * 切回原文模式后，延迟记录当前页面的阅读位置。
     */
    private fun saveWebViewState() {
        // The page is switched to original text before capturing so the stored position refers to
        // the untranslated layout. Called from onPageLoaded and destroyWeb; non-http addresses
        // such as file pages are not recorded.
        try {
            val host = webUrl
            if (host.isNullOrEmpty()) return
            // 不是 http(s) 链接时不处理
            if (!host.startsWith("http")) return
            val cmd = TranslateMode.ORIGINAL.value()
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

/**
 * Cancels any Glide request on the background and drops the drawable so the animation is released
 * together with the loading layer.
 */
private fun clearWebLoadingBg() {
        try {
            Glide.with(this).clear(webLoadingBg)
            webLoadingBg.setImageDrawable(null)
        } catch (e: Exception) {
            Logger.d("clearWebLoadingBg error: ${e.message}")
        }
    }

/**
 * Only removes the tooltip held in contentView.
 */
private fun refreshGlossary() {
        removeContentView()
    }

    /**
     * showNew is added only when non-null, and a null url is sent as an empty string.
     */
    private fun createSettingIntent(type: CustomInputView.InputMode, url: String?, showNew: Boolean?): Intent {
        return Intent(context, TranslationSettingWindow::class.java).apply {
            putExtra("type", type)
            putExtra("url", url ?: "")
            putExtra("isFromWeb", true)
            showNew?.let { putExtra("showNew", it) }
        }
    }

/**
 * Only one check is pending at a time. The delay is whatever remains of 5 s since lastLoadTime:
 * 1200 ms elapsed gives 3800 ms, 7000 ms elapsed gives 0.
 */
private fun scheduleReaderModeTipCheck() {
        readerModeTipRunnable?.let { removeCallbacks(it) }
// 计算需要补多少延迟
        val elapsed = SystemClock.uptimeMillis() - lastLoadTime
        val delay = (5000 - elapsed).coerceIn(0, 5000)

        readerModeTipRunnable = Runnable {
            showReaderModeTipIfNeeded()
        }
        Logger.d("WebTranslateLayoutV2", "scheduleReaderModeTipCheck delay=${delay}ms")
        this@WebTranslateLayoutV2.postDelayed(readerModeTipRunnable!!, delay)
    }

/**
     * Returns the current reading mode result of the web view from ReadingModeState
     * when it is supported, otherwise null.
     */
    private fun getSupportedReadingMode(): ReadingModeResult.Supported? =
        ReadingModeState.INSTANCE.current(webView) as? ReadingModeResult.Supported

/**
     * 取消已排队的任务，并在 delayMillis 毫秒后重新执行。
     */
    private fun postHideTip(delayMillis: Long){
        // showRunnable runs refreshPageInfo, so this reschedules the title and URL refresh; calls
        // made within the delay collapse into one run.
        mainHandler.removeCallbacks(showRunnable)
        mainHandler.postDelayed(showRunnable, delayMillis)
    }

    /**
     * Asks the server which glossaries are bound to this page and mirrors the answer into the
     * session and the bottom-bar icon. A response without dict_name keeps the previous
     * glossaryJson.
     */
    private fun getGlossary() {
        val params = JSONObject().apply {
            try {
                put("user_id", userId)
                put("url", webUrl)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        ApiClient3.postDefault(UrlManager.getInstance().getBaseUrl() + "/page/dict/info", params, object : ApiClient3.ResultCallback() {
            override fun onSuccess(resultJson: JSONObject) {
                super.onSuccess(resultJson)
                // The response can arrive after the view's state has changed, so the result is
                // applied only once the view is initialized.
                if (!initialized) return
                try {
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
                        val commonGlossary = GlossaryManager.instance.commonGlossaries.find { TextUtils.equals(it.name, commonName) }
                        if (commonGlossary != null) {
                            AppSession.getInstance().setWebCommonDict(commonGlossary)
                        }
                    } else {
                        AppSession.getInstance().setWebCommonDict(null)
                    }
                    if (customDictArray != null && customDictArray.length() > 0) {
                        val customName = customDictArray[0] as String
                        val customGlossary = GlossaryManager.instance.userGlossaries.find { TextUtils.equals(it.name, customName) }
                        if (customGlossary != null) {
                            AppSession.getInstance().setWebCustomDict(customGlossary)
                        }
                    } else {
                        AppSession.getInstance().setWebCustomDict(null)
                    }

                    // 先处理共用词典图标
                    val commonDict = AppSession.getInstance().getWebCommonDict()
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
                    // A custom dictionary shows its first grapheme as text, rendered through HTML
                    // when a common dictionary is also set.
                    val customIconRes = if (customDict != null) {
                        val first = StringUtils.firstGrapheme(customDict.name1)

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

/**
 * With no session style the default icon is shown and the WebView style is left as it was.
 * Otherwise the emoji, or the first grapheme of the name, is the icon text, and a temporary prompt
 * in lastTranslatedText overrides the style's own prompt and lights the temporary badge.
 */
private fun getStyle() {
        val style = AppSession.getInstance().getWebStyle()
        if (style == null) {
            webBottomBar.setStyleDefaultIcon(R.drawable.icon_web_limit_style)
            return
        }

        webBottomBar.clearStyleIcon()
        if (style.emoji != null)
            webBottomBar.setStyleText(style.emoji)
        else
            webBottomBar.setStyleText(StringUtils.firstGrapheme(style.name))
        lastTranslatedText?.let {
            webView.setStyle(it)
            webBottomBar.setTmpStyleStatus(true);
        } ?: run {
            webView.setStyle(style.system_prompt)
        }
    }

    /** 根据当前页面是否可下载及下载状态计算下载按钮状态。 */
    private fun getWebDownloadingStatus(): WebMenuWindow.ClipboardState {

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

/**
 * Removes the first-use tip held in emptyView.
 */
private fun removeOverlayView(){
        emptyView?.let {
            webviewTranslateLayout.removeView(it)
        }
        emptyView = null
    }

/**
 * With no session model nothing changes. Free remainder plus point remainder decides the icon: a
 * non-VIP user with 0 + 0 sees the lock icon, with 0 + 3 the normal one. The model value and tag
 * setting always go to the WebView.
 */
private fun updateAiModelButton() {
        val aiModel = AppSession.getInstance().getWebAiModel() ?: return

        val count = EvvaBex.getInstance().getFreeTranslateRemain() +
                EvvaBex.getInstance().getPointWebRemain()
        val isVip = UserManager.getInstance().isVip()
        if (!isVip && count == 0) {
            Logger.d("setAiModelBt lockIcon" + " is vip" + UserManager.getInstance().isVip() + "Remain" + count)
            webBottomBar.setModelIcon(aiModel.lockIcon)
        } else {
            webBottomBar.setModelIcon(aiModel.modelIcon)
        }
        webView.setAlgorithmMode(aiModel.value)
        webView.setRetainTag(aiModel.saveTagInParser)
    }

/**
     * 页面不再支持阅读模式时，取消待执行的 tip 检查并关闭已显示的 tip。
     */
    private fun dismissReaderTipNow() {
        readerModeTipRunnable?.let { removeCallbacks(it) }
        readerModeTipRunnable = null
        val holder = aiAskStatus
        if (holder?.isShowing() == true) {
            Logger.d("WebTranslateLayoutV2", "reader tip dismiss: page no longer supported")
            holder.dismiss()
        }
    }

    /**
     * Needs the views found by initViews and is called right after it.
     */
    private fun setupListeners() {
        //绑定底部栏
        webBottomBar.setOnActionListener(object : WebBottomBarView.OnActionListener {
            override fun onBackClicked() {
                pendingUrl = null//箭头一般都要清除
                webView.goBackTo(true, getCurrentUrl());
            }

            // Both arrows are disabled at once and recomputed 800 ms later together with URL,
            // state and favorite, after the WebView has moved to the next entry.
            override fun onForwardClicked() {
                pendingUrl = null
                webView.resetTranslateState()
                webView.goForward()
                setNavigationEnabled(false, false)
                clearPendingUrls()
                removeOverlayView()
                val handler = Handler()
                handler.postDelayed({
                    onWebUrlChanged(webView.getUrl())
                    resetWebState()
                    queryFavoriteState()
                    updateNavButtons()
                }, 800)
            }

            // Acts only while translation is off: a Chinese page without a Chinese translation
            // opens the browser settings in the menu, any other page opens the no-translate list
            // for result.
            override fun onNoTransClicked() {
                if (!isTranslationEnabled()) {
                    if(TextUtils.isEmpty(webView.getZhTrans()) &&
                        TextUtils.equals("zh",webView.getWebLanguage())){
                        showWebMenu()?.showBrowserSettings();
                    }else{
                        (context as? Activity)?.let {
                            val intent = Intent(it, WebNoTransActivity::class.java)
                            it.startActivityForResult(intent, 2116)
                        }
                    }
                }
            }

            override fun onMoreClicked() {
                showWebMenu()  //  显示 WebMenuWindow 菜单
            }

            // Official session styles open the public-style editor, everything else the user-style
            // editor.
            override fun onStyleClicked() {
                //样式按钮点击
                val webStyleModel = AppSession.getInstance().webStyle
                val mode = if(webStyleModel!=null &&
                    webStyleModel.isOfficial)PUBLIC_STYLE else STYLE
                startEditActivity(mode);
            }

            // Long press shows the tooltip only when a temporary prompt exists.
            override fun onStyleLongClicked() {
                lastTranslatedText?.let { url ->
                    showStyleTooltip(url)
                }
            }

            // Moves to the next mode by index; TranslateMode.fromIndex decides what follows the
            // last one.
            override fun onTranslateModeClicked() {
                setTranslateMode(TranslateMode.fromIndex(translateMode.index + 1))
            }

            override fun onGlossaryClicked() {
                startEditActivity(GLOSSARY);
            }

            override fun onModelIconClicked() {
                startEditActivity(AIMODEL);
            }

            override fun onLoginClicked() {
                val intent = Intent(context, LoginWindowActivity::class.java)
                intent.putExtra("couponCode", "")
                (context as? Activity)?.startActivityForResult(intent, 2110)
            }

            // Keeps a bottom address bar above the bottom bar as that bar shows or hides.
            override fun onBarVisibilityChanged(visible: Boolean) {
                animateAddressBar(visible)
            }
        })
        setupWebViewCallbacks() // WebView 事件监听

        webAddressBar.setOnActionListener(object : WebAddressBarListener {
            // Closes the tab through the callback when nothing consumed the back press.
            override fun onLeftButtonClick() {
                if (!handleBackPress()) {
                    callback?.onClose2()
                }
            }

            fun onReloadClick() {
                onWebUrlChanged(webView.getUrl())
                webView.clearCache(true);
                reloadPage();
            }

            override fun onTitleClick(url: String?) {
                WebSearchActivity.launch(context,"translateweb", getCurrentUrl());
            }

            override fun onReadIconClick() {
                clickAddressReaderIcon()
                openReaderFromTip()
            }

            // HISTORY opens only when a user id exists; ADJUST_TRANS enters style edit mode, which
            // itself requires SVIP.
            override fun onRightButtonClick(type: RightButtonType) {
                AgentLogger.logMessage("onRightButtonClick",
                    mapOf("type" to type.name)
                )
                when (type) {
                    RightButtonType.ALL_TABS ->{
                        // 所有标签页
                        callback?.onClose2()
                    }
                    RightButtonType.HISTORY -> {
                        // 历史
                        try {
                            if (UserManager.getInstance().userId != null) {
                                val intent = Intent(context, MyHistoryCollectionActivity::class.java)
                                intent.putExtra("user_id", UserManager.getInstance().userId)
                                intent.putExtra("type", "history")
                                context.startActivity(intent)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    RightButtonType.ADJUST_TRANS ->{
                        // 调整翻译
                        setStyleEditMode(true)
                    }
                    RightButtonType.REFRESH -> {
                        //  刷新
                        reloadPage()
                    }
                }
            }
        });

        promotionLayout.setOnClickListener { onOfflineWebClick(it) }
        promotionClick.setOnClickListener { onOfflineWebButtonClick(it) }

        webViewStyleEditTitle.setOnStyleEditListener(object :
            WebViewStyleEditTitle.OnStyleEditListener {
            override fun onBackClick() {
                setStyleEditMode(false)//关闭调整翻译样式
            }
            override fun onRefreshClick() {
                reloadPage();
            }
        });

        customInputView.setEditTextFocusChangeListener { view, hasFocus ->
            onStyleFocusChanged(view, hasFocus);
        }
        customInputView.setOnStyleEditListener(object : CustomInputView.StyleEditListener {
            override fun onLangClick() {}
            override fun onTypeClick(mode: CustomInputView.InputMode) {
                startEditActivity(mode);
            }
            // Prompts over 200 characters are refused with a toast, so 201 characters applies
            // nothing; otherwise the prompt is sent to tracking and applied through
            // showStyleEditLoading.
            override fun onStyleButClick() {
                val editText = customInputView.getEditText()
                if (editText.length > 200) {
                    ToastUtils.showLongToast(context,
                        resources.getString(R.string.style_prompt_limit))
                    return;
                }
                try {
                    val jsonObj = JSONObject()
                    jsonObj.put("prompt", editText.trim())
                    jsonObj.put("type", "web")
                    jsonObj.put("url", getCurrentUrl())
                    jsonObj.put("user_id", UserManager.getInstance().userId)
                    DataTrackingUtil.trackEventObject("debug_translation_style", jsonObj);
                }catch (e: JSONException) {
                    Logger.d(e.message)
                }
                showStyleEditLoading();
            }
            // Applies the typed prompt for this page only without saving a style, shows the
            // tooltip to undo or keep it, then leaves edit mode.
            override fun onTmpUseStyleClick() {
                DataTrackingUtil.trackSimpleEvent("click_use_once_translation_style_btn")
                webView.setStyle(customInputView.getEditText())
                showStyleTooltip(customInputView.getEditText())
                webBottomBar.setTmpStyleStatus(true)
                setStyleEditMode(false) // 退出全屏
                getStyle(); //刷新状态
            }
            override fun onCreateStyleClick() {
                val intent = Intent(context, CreateStyleActivity::class.java)
                intent.putExtra("prompt", customInputView.getEditText())
                intent.putExtra("formWeb", true)
                (context as? Activity)?.startActivityForResult(intent, REQUEST_CODE_JUMP)
                DataTrackingUtil.trackSimpleEvent("click_save_translation_style_btn")
            }
            // The edited prompt is written into the session style object itself before the object
            // is handed to the create-style screen.
            override fun onUpdateStyleClick() {
                try {
                    DataTrackingUtil.trackSimpleEvent("click_update_translation_style_btn")
                    setStyleEditMode(false);
                    val intent = Intent(context, CreateStyleActivity::class.java)
                    val webStyleModel = AppSession.getInstance().webStyle
                    if (webStyleModel != null) {
                        webStyleModel.system_prompt = customInputView.getEditText()
                    }
                    intent.putExtra("style", webStyleModel)
                    intent.putExtra("formWeb", true)
                    (context as? Activity)?.startActivityForResult(intent, REQUEST_CODE_JUMP)
                }catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Reopens the editor and re-translates with the prompt that was in force: a temporary
            // prompt first, then a non-official session style, else none.
            override fun onResetStyleClick() {
                DataTrackingUtil.trackSimpleEvent("click_retry_translation_style_btn")
                customInputView.setEditTranslateStyleContainerVisibility(false);
                customInputView.setFocusBg(true)
                customInputView.setTranslateSetContainerVisibility(true);
                customInputView.setEditTranslateNullStyleContainerVisibility(false);
                customInputView.setStyleButVisibility(true)
                customInputView.setEditTextEnabled(true)
                val webStyleModel = AppSession.getInstance().webStyle
                if (lastTranslatedText != null) {
                    webView.setStyle(lastTranslatedText)
                } else if (webStyleModel != null && !webStyleModel.isOfficial) {
                    webView.setStyle(webStyleModel.system_prompt);
                } else {
                    webView.setStyle(null)
                }
                webView.reloadWebTranslator()
            }
            // Gives up the edit: stays in edit mode and puts back the session style's prompt, or
            // the temporary prompt when no session style exists.
            override fun onCancelStyleClick() {
                DataTrackingUtil.trackSimpleEvent("click_giveup_translation_style_btn")
                setStyleEditMode(true)
                val webStyleModel = AppSession.getInstance().webStyle
                if (webStyleModel != null) {
                    webView.setStyle(webStyleModel.system_prompt)
                } else {
                    webView.setStyle(lastTranslatedText);
                }
                webView.reloadWebTranslator();
            }
        })
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Replacing the text would call this listener again, so the watcher is detached around
            // setEditText and re-attached; "  abc " becomes "abc" with the cursor at 3.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //文字变动，删除首尾空格
                val input = s?.toString() ?: ""
                val trimmed = input.trim()
                val isNoWhitespace = (input == trimmed)
                if (!isNoWhitespace) {
                    customInputView.removeEditTextWatcher(this);
                    customInputView.setEditText(trimmed)
                    customInputView.setSelection(trimmed.length)
                    customInputView.setEditTextWatcher(this)
                }

                //文字变动，改变hint
                if (s != null && s.isNotEmpty()) {
                    customInputView.setEditTextHint("")
                } else {
                    customInputView.setEditTextHint(context.resources.getString(R.string.edit_style_hint))
                }

                // A model whose styleEnable is not 1 never shows the style button; otherwise it
                // shows while there is text.
                val webAiModel = AppSession.getInstance().webAiModel
                if (webAiModel != null && webAiModel.getStyleEnable() != 1) {
                    customInputView.setStyleButVisibility(false); // 底部按钮栏
                } else {
                    //有输入时显示按钮
                    customInputView.setStyleButVisibility(!(s == null || s.isEmpty()))
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        }
        customInputView.setEditTextWatcher(watcher);
    }

    /**
     * Picks the first model whose value is "model_multi:v4"; if none matches, the session model
     * stays as it was.
     */
    private fun switchAiModelToV4() {
        for (aiModel in AiModelRepository.models) {
            if (TextUtils.equals(aiModel.value, "model_multi:v4")) {
                AppSession.getInstance().setWebAiModel(aiModel)
                Logger.d("WebTranslateLayoutV2", "switchWebAiModeToV4")
                break
            }
        }
    }

    /**
     * Removes the tooltip held in contentView.
     */
    private fun removeContentView() {
        val view = contentView
        if (view != null) {
            webviewTranslateLayout.removeView(view)
        }
        contentView = null
    }

    /**
     * Marks the offline promotion as seen, hides it and opens the menu that holds the save-offline
     * entry.
     */
    private fun onOfflineWebClick(view: View) {
        Tracker.onClick(view)
        EvvaBex.getInstance().setShowOfflineWeb(true)
        promotionLayout.setVisibility(GONE)

        showWebMenu()
    }

    /**
     * translationY follows the bottom bar only for a bottom address bar over a visible bottom bar;
     * otherwise it is reset to 0.
     */
    private fun updateAddressBarTranslation() {
        if (webAddressBar.position != AddressBarPosition.BOTTOM) {
            addressBarContainer.setTranslationY(0f)
            return
        }
        if (webBottomBar.getVisibility() != VISIBLE) {
            addressBarContainer.setTranslationY(0f)
            return
        }
        addressBarContainer.setTranslationY(webBottomBar.getTranslationY())
    }

    /**
     * Only raises the margin to the bar offset, cancelling a running animation first; a margin
     * already at least that large is left alone.
     */
    private fun adjustAddressBarMargin() {
        if (webAddressBar.position == AddressBarPosition.BOTTOM) {
            if (webBottomBar.getVisibility() == VISIBLE) {
                val lp = addressBarContainer.getLayoutParams() as FrameLayout.LayoutParams

                val target = getBottomBarOffsetPx()

                if (lp.bottomMargin < target) {
                    if (addressBarAnimator != null) addressBarAnimator!!.cancel()
                    lp.bottomMargin = target
                    addressBarContainer.setLayoutParams(lp)
                }
            }
        }
    }

    /**
     * Same as onOfflineWebClick, for the text link.
     */
    private fun onOfflineWebButtonClick(view: View) {
        Tracker.onClick(view)
        EvvaBex.getInstance().setShowOfflineWeb(true)
        promotionLayout.setVisibility(View.GONE)

        showWebMenu()
    }

    /**
     * The animation runs while any of three holds: a pending glossary task, AI status LOADING, or
     * a clip download; with all three false it stops. Skipped before initialization.
     */
    private fun syncMoreButtonAnimation() {
        if (!initialized) return

        val hasTask = AiGlossaryTaskManager.hasPendingTask()

        if (!hasTask && availabilityState != AccessStatus.LOADING && !isAutoTranslate) {
            AgentLogger.logAct("WebTranslateLayoutV2: syncMoreButtonAnimationWithTask stop")
            webBottomBar.clearLoadingAnimation()
        } else {
            AgentLogger.logAct("WebTranslateLayoutV2: syncMoreButtonAnimationWithTask start")
            webBottomBar.startLoadingAnimation()
        }
    }

    /**
     * Called at the end of onPageFinished: records the read position through saveWebViewState,
     * calls the page's cyPageMark function and dismisses the edit callback.
     */
    private fun onPageLoaded() {
        KeyboardUtils2.applyLocale(getContext())
        this.saveWebViewState()

        Tracker.loadUrl(webView, "javascript:cyPageMark()")

        callback?.onDismiss()
    }

    /**
     * For a model without style support the focused editor loses focus and the model picker opens
     * instead; styleEnable 1 keeps the focus.
     */
    private fun onStyleFocusChanged(v: View?, hasFocus: Boolean) {
        Tracker.onFocusChange(v, hasFocus)
        if (hasFocus) {
            if (AppSession.getInstance().webAiModel != null) {
                val aiModel = AppSession.getInstance().webAiModel
                if (aiModel != null && aiModel.styleEnable == 1) return

                customInputView.setEditTextFocus(false)
                startEditActivity(CustomInputView.InputMode.AIMODEL, null, false)
            }
        }
    }

    /**
     * Handles URLs from doUpdateVisitedHistory for pages that change address without a full load.
     * Non-http URLs, the current or reader-mode URL, and everything while an archived page is
     * shown are ignored; a different path drops the pending read position. The new URL is adopted
     * without reloading and the title refresh runs after 2.5 s.
     */
    private fun onSpaNavigation(url: String?) {
        if (!initialized) {
            return
        }

        // 跳过无效 URL
        if (url == null || url.length == 0 || !url.startsWith("http")) {
            return
        }

        if (TextUtils.equals(webUrl, url) || TextUtils.equals(webView.getReadModeUrl(), url) || isDownloading) {
            return
        }

        Logger.d("WebTranslateLayoutV2", "syncSpaNavigation " + webUrl + " -> " + url)

        // 路径不同时清除待处理的 URL
        val isSamePath = isSamePath(url)

        if (!isSamePath) {
            clearPendingUrls()
        }

        // 更新当前 URL
        webUrl = url
        webAddressBar.url = url
        updateLoginState(false)
        queryFavoriteState()
        updateNavButtons()

        dictName = url
        postHideTip(2500)

        // 延迟判断是否需要切到缓存正文
        webView.post(Runnable {
            // A later navigation may have changed webUrl before this runs; the result for this URL
            // is then dropped.
            if (!TextUtils.equals(webUrl, url)) return@Runnable

            val finalSavedUrl: String? = cachedCutUrl

            // Already showing the archived copy of this address, compared after normalization.
            if (finalSavedUrl != null
                && (OfflinePages.normalizeUrl(finalSavedUrl) == OfflinePages.normalizeUrl(url))
            ) {
                return@Runnable
            }

            // Showing an archive cancels the pending title refresh.
            if (requestCacheWeb()) {
                Logger.d("WebTranslateLayoutV2", "syncSpaNavigation: 命中本地剪藏，切离线正文 url=" + url)
                mainHandler.removeCallbacks(showRunnable)
                dictName = null
            }
        })
    }

    /**
     * Sets the arrows from the WebView's history around webUrl; goBackTo is called with false here
     * and with true where back is actually pressed.
     */
    private fun updateNavButtons() {
        webBottomBar.setBackEnabled(webView.goBackTo(false, webUrl))
        webBottomBar.setForwardEnabled(webView.goForwardTo(webUrl))
    }

    /**
     * Fills the style editor from session state: languages, model icon, glossary (VIP only,
     * otherwise the limit icon) and style with its prompt. The common dictionary contributes its
     * icon and the custom one its first character; with neither, the limit icon is used.
     */
    private fun refreshStyleInput() {
        val limitGlossaryIcon = R.drawable.icon_setting_limit_glossary
        try {
            customInputView.setEditTextEnabled(true)
            customInputView.setStyleButVisibility(true)
            customInputView.setTranslateSetContainerVisibility(true)
            customInputView.setEditTranslateStyleContainerVisibility(false)
            customInputView.setEditTranslateNullStyleContainerVisibility(false)

            val hint = getContext().getString(R.string.edit_style_hint)
            customInputView.setEditTextHint(hint)

            val fromLanguage = LanguageManager.getInstance().webLanguage1.language_name
            val toLanguage = LanguageManager.getInstance().webLanguage2.language_name
            customInputView.setLangText(fromLanguage, toLanguage)

            // 1. AI大模型 始终显示
            val aiModel = AppSession.getInstance().webAiModel
            if (aiModel != null) {
                customInputView.setModelIcon(aiModel.modelIcon)
            }

            // 2. 限定词库 根据用户是否开通会员
            val isVip = UserManager.getInstance().isVip

            if (isVip) {
                val commonDict = AppSession.getInstance().webCommonDict

                val commonDicticon = if ((commonDict != null)) commonDict.icon else ""

                val customDict = AppSession.getInstance().webCustomDict

                val customDictiname = if ((customDict != null)) customDict.name.substring(0, 1) else ""

                if ((commonDicticon.length == 0) && (customDictiname.length == 0)) customInputView.setGlossary(null, null, limitGlossaryIcon, true)
                else customInputView.setGlossary(commonDicticon, customDictiname, null, true)
            } else {
                customInputView.setGlossary(null, null, limitGlossaryIcon, true)
            }

            // 3. 翻译风格 始终显示

            val style = AppSession.getInstance().webStyle

            if (style == null) {
                customInputView.setStyleText(R.drawable.icon_setting_limit_style, null, null, true)
                customInputView.setEditText("")
            } else {
                customInputView.setStyleText(null, style.emoji, style.name, true)
                val system_prompt = style.system_prompt
                customInputView.setEditText(if ((system_prompt == null)) "" else system_prompt)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Arguments are forward first, then back.
     */
    private fun setNavigationEnabled(forward: Boolean, back: Boolean) {
        webBottomBar.setForwardEnabled(forward)
        webBottomBar.setBackEnabled(back)
    }

    /**
     * Stores the title in originalUrl, which title returns, and reports the URL, preferring the
     * WebView's own address over webUrl when it is set and not about:blank. Only a real title
     * updates the address bar, hides the loading layer and refreshes the arrows; otherwise it only
     * logs and the loading layer waits for a scroll or page finish.
     */
    private fun refreshPageInfo() {
        try {
            if (!initialized) return

            val webView: WebView = this.webView
            val title = webView.getTitle()
            originalUrl = if ((title == null)) "" else title

            // 优先使用 webView.getUrl()，为空或 about:blank 时使用 webUrl
            val retrievedUrl = webView.getUrl()
            val finalUrl = if ((retrievedUrl != null) && retrievedUrl.length > 0 &&
                !TextUtils.equals(retrievedUrl, "about:blank")
            ) retrievedUrl else webUrl
            onWebUrlChanged(finalUrl)

            if (originalUrl.length > 0 && !TextUtils.equals(originalUrl, "about:blank")) {
                // 标题就绪：更新地址栏文字 + 隐藏加载指示
                webAddressBar.url = if ((finalUrl == null)) "" else finalUrl
                hideWebLoading("onProgressChanged titleReady")
                updateNavButtons()
            } else {
                logLoadingTrace("onProgressChanged titleNotReady", null, webView.getUrl(), originalUrl)
            }
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }

    private fun updateLoginState(syncVipState: Boolean) {
        try {
            if (UserManager.getInstance().getUserInfo() == null) {
                webBottomBar.setLoginState(false)
                return
            }
            val url = webUrl
            if (url != null) {
                val domainUrl = url.replace("http://", "").replace("https://", "")
                val domainParts = domainUrl.split(".")
                currentDomain = if (domainParts.size > 2) domainParts[1] else domainParts[0]

                checkNoTransUrl(domainUrl, syncVipState)
            }
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }

    /**
     * Registers the web view's event listener, chrome client and page client.
     */
    private fun setupWebViewCallbacks() {
        // Called again on the new instance after a renderer crash. Each finished translation tries
        // the read-position restore for the current URL.
        webView.setOnTranslateFinishCallback {
            scheduleReadPositionRestore(webView.url)
        }
        webView.setOnEventListener(object : TranslateWebView.OnEventListener {

            // Builds the edit-success toast from the message followed by the highlighted target,
            // 55 dp above the bottom, with a share button.
            private fun showEditSuccessPopup(message: String?, highlight: String?) {
                val view = LayoutInflater.from(context).inflate(R.layout.web_translate_edit_success_popup, null)
                view.findViewById<TextView>(R.id.toast_tv).text =
                    Html.fromHtml(message + "<font color='#F0E325'>" + highlight + "</font>")
                view.findViewById<View>(R.id.share).setOnClickListener { shareTranslatedArticle() }
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                params.bottomMargin = DensityUtils.dp2px(context, 55.0f)
                params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                editSuccessPopup = OverlayPopup()
                    .attach(this@WebTranslateLayoutV2, view, params)
                    .show(R.anim.note_bottom_show, OverlayPopup.defaultDuration())
            }

            // The share text is only logged; the share request itself uses webUrl and browserId.
            private fun shareTranslatedArticle() {
                val text = "\u6211\u53c2\u4e0e\u7ffb\u8bd1\u4e86\u6587\u7ae0\u300a" + pageTitle +
                    "\u300b\uff0c\u5feb\u6765\u4e3a\u6211\u6253call\uff01"
                Logger.d("WebTranslateLayoutV2", text)
                ShareUtils.requestShare(context, webUrl, browserId, webView)
                editSuccessPopup?.dismiss()
            }

            // The toast position argument is 0 for a bottom address bar and 1 otherwise. For
            // non-VIP users below the limit each call counts one translation and saves the count
            // under the user id; reaching the limit exactly opens the buy window, e.g. limit 5
            // with 4 used goes to 5 and opens it, and later calls no longer count.
            private fun showJsLaunchToast(message: String?) {
                ToastUtils.showCustomToast(
                    context, null, R.drawable.icon_web_js_launch, message,
                    if (webAddressBar.position == AddressBarPosition.BOTTOM) 0 else 1, 0
                )
                // Non-members get the buy window once the web translation count reaches its limit
                if (!UserManager.getInstance().isVip && AppInitializer.webTransTimes < AppInitializer.webTransLimit) {
                    if (++AppInitializer.webTransTimes == AppInitializer.webTransLimit) {
                        WebBuyVipWindow(context as Activity, DictPopupAdapter(this@WebTranslateLayoutV2))
                    }
                    PreferenceHelper.putInt(
                        context,
                        UserManager.getInstance().getUserId(context) + "webTransTimes",
                        AppInitializer.webTransTimes
                    )
                }
            }

            override fun onScrollChanged() {
                hideWebLoading("TranslateWebViewCallback.loadingLayoutGone")
            }

            // Scrolling moves the bottom bar by the same delta and the address bar follows, unless
            // barsLocked.
            override fun onScroll(deltaY: Float) {
                if (barsLocked) {
                    return
                }
                webBottomBar.scrollBy(deltaY)
                updateAddressBarTranslation()
            }

            // Lets the bottom bar settle open or closed from the release velocity.
            override fun onActionUpOrCancel(velocity: Float) {
                webBottomBar.settleAfterFling(velocity)
            }

            override fun onActionMove(currentY: Float, startY: Float) {
            }

            override fun onShowAcademicPop() {
            }

            override fun onTranslateClick(text: String?) {
                onTranslateOpen(text)
            }

            // Shows AI loading while the page translates.
            override fun onTranslating() {
                updateAiStatus(AccessStatus.LOADING)
            }

            // Closes any edit popup and opens the inline editor only when a token came with the
            // text.
            override fun onEditClick(text: String, token: String?) {
                translationEditPopup?.dismiss()
                token?.let {
                    webTranslationEditingView.startEditing(text, it)
                }
            }

            // Without AI availability the quota popup opens instead of quoting.
            override fun onWebChatClick(text: String) {
                if (aiAvailable) {
                    chatCallback?.onQuoteText(text)
                    refreshChatState()
                } else {
                    GetQuotaPopup(context)
                }
            }

            // Not available maps to UNAVAILABLE for VIP users and NOT_MEMBER for others, which
            // onAiAsk uses to offer the quota popup.
            override fun onWebChatAvailable(available: Boolean) {
                aiAvailable = available
                if (available) {
                    refreshAiEntry()
                } else {
                    updateAiStatus(if (UserManager.getInstance().isVip) AccessStatus.UNAVAILABLE else AccessStatus.NOT_MEMBER)
                }
            }

            override fun onRefererChanged(referer: String?) {
            }

            // chatStatus always takes the new grade, even when currentState 2 stops the rest. -1
            // resets progress to 0 and the entry to AVAILABLE, 2 marks LOAD_COMPLETE, any other
            // grade means LOADING. Positive grades are kept in translateProgress, and
            // notifyOnTranslateDone turns the next -1 or 2 into a one-time chat dismissal.
            override fun onReadGradeChanged(newLevelGrade: Int, oldLevelGrade: Int, isContentChanged: Boolean) {
                chatStatus = newLevelGrade
                if (currentState == 2) {
                    return
                }
                if (newLevelGrade > 0) {
                    translateProgress = newLevelGrade
                }
                when (newLevelGrade) {
                    -1 -> {
                        translateProgress = 0
                        updateAiStatus(AccessStatus.AVAILABLE)
                        if (notifyOnTranslateDone) {
                            chatCallback?.onDismiss()
                            refreshTranslateButton()
                            notifyOnTranslateDone = false
                        }
                    }
                    2 -> {
                        updateAiStatus(AccessStatus.LOAD_COMPLETE)
                        if (notifyOnTranslateDone) {
                            chatCallback?.onDismiss()
                            notifyOnTranslateDone = false
                        } else {
                            chatCallback?.onAutoTranslateChanged(isContentChanged)
                        }
                        refreshTranslateButton()
                    }
                    else -> {
                        updateAiStatus(AccessStatus.LOADING)
                        refreshTranslateButton()
                    }
                }
            }

            // A Chinese page turns translation off: controls hidden, notice shown and the page
            // switched to original text.
            override fun onZhContentDetected() {
                setTrans(false)
                webBottomBar.setTranslateModeVisibility(View.GONE)
                webBottomBar.setModelContainerVisibility(View.GONE)
                webBottomBar.showNoTransText(resources.getString(R.string.url_zh_no_trans))
                setTranslateMode(TranslateMode.ORIGINAL)
            }

            // A null text shows nothing; a popup that fails to build is only logged.
            override fun onTranslateOpen(text: String?) {
                text?.let {
                    try {
                        TextTranslatePopup(context, this@WebTranslateLayoutV2, it)
                    } catch (e: Exception) {
                        Logger.d(e.message)
                    }
                }
            }

            override fun onShowLoginDialog(text: String?, code: String?) {
                showLoginPrompt(text ?: "", code ?: "")
            }

            override fun onShowPremiumDialog() {
                showPremiumDialog()
            }

            override fun onShowVIPDialog(text: String?) {
                showVipDialog(text)
            }

            // Ignored while a success popup is showing; otherwise it is built on the view's queue.
            override fun onEditSuccess(src: String, target: String) {
                val activePopup = editSuccessPopup
                if (activePopup != null && activePopup.isShowing()) {
                    return
                }
                post { showEditSuccessPopup(src, target) }
            }

            // Ignored while jsLaunchPopup shows; the toast is posted to the view's queue.
            override fun onShowCoinsRemindDialog(src: String, target: String) {
                val activePopup = jsLaunchPopup
                if (activePopup != null && activePopup.isShowing()) {
                    return
                }
                if (context == null) return
                post { showJsLaunchToast(src) }
            }

            override fun onCopySub(text: String) {
                showAiGlossaryPopup(text)
            }

            // Non-VIP users go to the VIP center; VIP users start the glossary editor with the
            // text, recording the custom dictionary id as the target.
            override fun onAiGlossaryExtract(text: String?) {
                if (!UserManager.getInstance().isVip) {
                    val intent = Intent(context, VIPCenterActivity::class.java)
                    intent.putExtra("isShowSvip", true)
                    context.startActivity(intent)
                    return
                }
                val glossaryDetail: Glossary? = AppSession.getInstance().webCustomDict
                AiGlossaryTaskManager.setPendingGlossaryId(glossaryDetail?.id)
                AIGlossaryEditorPopupWindow.startEditorWithContent(context, text, webUrl)
            }

            // setWebUrl decides between loading the text as an address and searching for it.
            override fun onSearchClick(text: String) {
                setWebUrl(text)
            }

            override fun onTranslateRemainChanged() {
                updateAiModelButton()
            }

            override fun onWebContentChanged(pageId: String) {
                chatCallback?.onPageUrlChanged(pageId, webUrl)
            }

            // Empty input, or JSON that Gson cannot parse, only logs. The page URL falls back to
            // the WebView's address when webUrl is blank, and the prompt is stylePrompt or else
            // the session style's prompt.
            override fun onTranslationFeedback(feedback: String?) {
                if (feedback.isNullOrBlank()) {
                    Logger.d("WebTranslateLayoutV2", "sendTranslationFeedback: content is empty")
                    return
                }
                val data: TranslationFeedbackPayload?
                try {
                    data = Gson().fromJson(feedback, TranslationFeedbackPayload::class.java)
                } catch (e: Exception) {
                    Logger.e("WebTranslateLayoutV2", "sendTranslationFeedback parse failed: ${e.message}")
                    return
                }
                if (data == null) {
                    return
                }
                val pageUrl = webUrl?.takeIf { it.isNotBlank() } ?: webView.url
                val prompt = stylePrompt ?: AppSession.getInstance().webStyle?.system_prompt
                TranslationFeedbackPopup(context, data, pageUrl, prompt).show()
            }

            override fun onWordSelected(word: String) {
                lookUpWord(word)
            }
        })

        // Set up Chrome client
        webView.webChromeClient = object : WebChromeClient() {
            // Logs once per 20% bucket and on every call at 98 or more: 0–19 is bucket 0, 20–39
            // bucket 1. At 20% translation starts unless it already started, finished or data was
            // loaded directly. From 70% the page-info refresh is pushed 200 ms ahead on each call;
            // at 98% the progress bar hides.
            override fun onProgressChanged(view: WebView, progress: Int) {
                Tracker.onProgressChanged(this, view, progress)
                val step = progress / 20
                if (step != lastProgressStep || progress >= 98) {
                    lastProgressStep = step
                    logLoadingTrace("onProgressChanged", progress, view.url, view.title)
                }
                // The first progress callback of a load shows the bar and re-applies night mode.
                if (progress > 0 && progress < 98 && !webAddressBar.isProgressVisible()) {
                    webAddressBar.showProgress()
                    setNightMode(nightModeEnabled)
                }
                webAddressBar.progress = progress
                if (progress >= 20 && !webView.isTranslate()
                    && !webView.isFinishedTranslate() && !webView.isLoadData()) {
                    webView.setTrans(isTranslationEnabled())
                    webView.startTranslation()
                }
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

            // Grants every requested resource, on the main thread.
            override fun onPermissionRequest(request: PermissionRequest) {
                ThreadUtils.postToMainThread {
                    grantPermission(request)
                }
            }

            // Acts only when pendingUrl equals webUrl and the title is real, scheduling the
            // page-info refresh 1.5 s later.
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                val pending = pendingUrl
                if (pending != null && TextUtils.equals(pending, webUrl)) {
                    if (title != null && title.isNotEmpty()) {
                        if (TextUtils.equals(title, "about:blank")) {
                            return
                        }
                        postHideTip(1500L)
                    }
                    return
                }
            }

            // Only errors and warnings are logged; the default handling still runs.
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
            // Reloads are ignored; other history changes, including ones made by page scripts, go
            // to onSpaNavigation and the reader probe.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                if (isReload) return
                onSpaNavigation(url)
                BrowserReaderProbe.onUrlChanged(webView, context, url)
            }

            // Translation script injection starts here, before onPageFinished, unless the commit
            // belongs to a stale archived address or a challenge page.
            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
                if (isDifferentPage(url)) {
                    logLoadingTrace("onPageCommitVisible skip(stale cache)", viewUrl = url, title = view.title)
                    return
                }
                if (isChallengePage(view, url)) {
                    logLoadingTrace("onPageCommitVisible skip(challenge)", viewUrl = url, title = view.title)
                    return
                }
                webView.loadTranslationJs()
                logLoadingTrace("onPageCommitVisible", viewUrl = url, title = view.title)
            }

            // Resets the HTTP status and the pending refresh, and stops a load whose URL differs
            // from the archived address. A fixed localStorage entry is written before page scripts
            // run.
            override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
                super.onPageStarted(view, url, bitmap)
                httpStatusCode = 0
                handler.removeCallbacks(showRunnable)
                logLoadingTrace("onPageStarted", viewUrl = url, title = view.title)
                if (isDifferentPage(url)) {
                    logLoadingTrace("onPageStarted skip(stale cache)", viewUrl = url, title = view.title)
                    view.stopLoading()
                    return
                }
                webView.evaluateJavascript("window.localStorage.setItem('accepted_tos','20241119');", null)
                BrowserReaderProbe.onPageStarted(webView, context, url)
                // A new http, https or fttp address that is neither webUrl nor the reader URL,
                // such as a redirect, becomes the current URL: translation and mode are reset, and
                // reloadWeb2(false) only restores an archive, leaving the running load alone.
                if (!TextUtils.equals(webUrl, url) && !TextUtils.equals(webView.getReadModeUrl(), url) && (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("fttp"))) {
                    if (!isSamePath(url)) {
                        clearPendingUrls()
                    }
                    webUrl = url
                    webAddressBar.url = url
                    reloadWeb2(false)
                    webAddressBar.setReadingModeAvailable(false)
                    KeyboardUtils2.refresh(context)
                    webView.resetTranslateState()
                    setTranslateMode(defaultTransShowMode)
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Stale and challenge pages end early; a challenge page still updates the address,
                // arrows and loading layer but gets no translation.
                logLoadingTrace("onPageFinished", viewUrl = url, title = view.title)
                if (isDifferentPage(url)) {
                    logLoadingTrace("onPageFinished skip(stale cache)", viewUrl = url, title = view.title)
                    return
                }
                if (isChallengePage(view, url)) {
                    logLoadingTrace("onPageFinished skip(challenge)", viewUrl = url, title = view.title)
                    val currentRunnable = pendingRunnable
                    if (currentRunnable != null) {
                        handler.removeCallbacks(currentRunnable)
                    }
                    webAddressBar.hideProgress()
                    webAddressBar.url = url
                    onWebUrlChanged(url)
                    updateNavButtons()
                    hideWebLoading("onPageFinished(challenge)")
                    return
                }
                // The flag is cleared below, so its value is kept for choosing the shown URL
                val shouldUseWebUrl = isOfflinePage
                if (isOfflinePage) {
                    webAddressBar.setOfflineIconVisible(true)
                    isOfflinePage = false
                    webView.clearHistory()
                } else {
                    webAddressBar.setOfflineIconVisible(false)
                }
                // For an offline page the address shown is webUrl, falling back to the loaded URL
                // when webUrl is empty.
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
                // Only a real title updates pageTitle and the address bar.
                if (titleText != null && !titleText.isEmpty() && !TextUtils.equals(titleText, "about:blank")) {
                    pageTitle = webView.title ?: ""
                    webAddressBar.url = pageUrl
                }
                onWebUrlChanged(pageUrl)
                DataTrackingUtil.trackSimpleEvent("onPageFinished_loadTranslationJs")
                Logger.d("webview :$url")
                Logger.d("UserAgent", "UserAgent: " + webView.settings.userAgentString)
                // Order: restore position, inject translation, save position through onPageLoaded,
                // refresh an open style editor, then arrows and loading layer.
                scheduleReadPositionRestore(url)
                webView.loadTranslationJs()
                onPageLoaded()
                if (webViewStyleEditTitle.visibility == View.VISIBLE) {
                    refreshStyleInput()
                }
                updateNavButtons()
                hideWebLoading("onPageFinished")

                BrowserReaderProbe.onPageFinished(webView, context, url)
            }

            // Main-frame errors are logged with their code. The popup appears only for a request
            // whose URL exactly equals webUrl and while ignoreLoadError is false; the description
            // text, "" when absent, picks the error type.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request.isForMainFrame) {
                    val code = error?.errorCode?.toString() ?: "null"
                    logLoadingTrace("onReceivedError mainFrame code=$code", viewUrl = request.url?.toString(), title = view.title)
                }
                if (TextUtils.equals(request.url.toString(), webUrl) && !ignoreLoadError) {
                    var errorText = ""
                    if (error != null) {
                        errorText = error.description?.toString() ?: ""
                        Logger.d("WebView error: code=${error.errorCode}, desc=$errorText")
                    }
                    val errorType = WebLoadErrorPopup.classify(errorText)
                    if (webStatusListener == null) {
                        webStatusListener = WebLoadErrorPopup(context, SearchUrlCallback(this@WebTranslateLayoutV2))
                    }
                    if (webUrl != null) {
                        webStatusListener?.showError(webUrl!!, errorType, errorText)
                    }
                }
            }

            // Keeps the main-frame status for this load.
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request.isForMainFrame) {
                    httpStatusCode = errorResponse.statusCode
                    logLoadingTrace("onReceivedHttpError mainFrame status=${errorResponse.statusCode}", viewUrl = request.url?.toString(), title = view.title)
                }
            }

            // Cancelling makes the load fail instead of continuing past the certificate error.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                handler.cancel()
            }

            // Returning true tells the WebView the app handled the renderer loss, so the app
            // process is not killed; before API 26 it only returns true. A loss in another WebView
            // is ignored.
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
                        DataTrackingUtil.trackEvent("onRenderProcessGone_crash", "url", crashedUrl ?: "")
                    } else {
                        DataTrackingUtil.trackEvent("onRenderProcessGone_killed", "url", crashedUrl ?: "")
                    }
                    // The swap is posted outside the callback: the dead view is destroyed, a new
                    // TranslateWebView takes its index and layout params (match-parent when there
                    // were none), callbacks are wired again and the crashed URL reloads. If
                    // recreation throws, the hosting activity is finished.
                    post {
                        try {
                            // Replace the dead web view with a new one at the same place
                            val parent = view.parent as? ViewGroup
                            if (parent != null) {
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
                                webView = TranslateWebView(context)
                                if (params != null) {
                                    webView.layoutParams = params
                                } else {
                                    webView.layoutParams = RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT
                                    )
                                }
                                setupWebViewCallbacks()
                                parent.addView(webView, index)
                                webUrl = crashedUrl
                                reloadWeb2(true)
                                Logger.d("WebView recovered after render process gone")
                            } else {
                                Logger.d("WebView parent is null, cannot recover")
                            }
                        } catch (e: Exception) {
                            Logger.d("Failed to recreate WebView: ${e.message}")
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

            // Archived resources are served locally when available, otherwise the request goes to
            // the network; WebView calls this off the main thread.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                OfflinePages.getOfflineResponse(context, request.url)?.let {
                    return it
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Schemes other than http, https and fttp go to other apps: flag 1 is
            // Intent.URI_INTENT_SCHEME, BROWSABLE is added and component and selector are cleared
            // so only browsable activities can take it. Web URLs become the current URL with
            // translation reset; on a first load the URL is loaded explicitly and true returned,
            // otherwise false lets the WebView navigate itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Non-web schemes are handed to other apps
                if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("fttp")) {
                    try {
                        val intent = Intent.parseUri(url, 1)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        (context as? Activity)?.startActivityForResult(intent, 111)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                val currentUrl = view.url
                val firstLoad = currentUrl == null || currentUrl.isEmpty() || currentUrl == "about:blank" || currentUrl == "about:blank"
                pendingUrl = null
                webUrl = url
                webAddressBar.url = url
                reloadWeb2(false)
                webAddressBar.setReadingModeAvailable(false)
                KeyboardUtils2.refresh(context)
                webView.resetTranslateState()
                setTranslateMode(defaultTransShowMode)
                if (isOfflinePage) {
                    return true
                }
                if (firstLoad) {
                    Tracker.loadUrl(view, url)
                    return true
                }
                return false
            }
        }
    }

    /**
     * A reparse request or status 2 opens the chat list. Status 0 starts page chat translation,
     * shows loading and asks the page for its status; any other status waits.
     */
    private fun refreshChatState() {
        Logger.d("isChatReparsing:" + isChatReparsing)
        Logger.d("chatStatus:" + chatStatus)
        if (isChatReparsing || chatStatus == 2) {
            Logger.d("=========== show chat list")
            chatCallback?.onChatOpened()
            return
        }
        if (chatStatus == 0) {
            chatCallback?.onChatTranslate(webView.getPageId(), webUrl)
            availabilityState = AccessStatus.LOADING
            syncMoreButtonAnimation()
            webView.getWebChatStatus()
        }
    }

    /**
     * webView may be uninitialized when construction failed, hence the check; a blank address
     * falls back to webUrl.
     */
    private fun trackAddressReaderIcon(event: String) {
        try {
            val url = (if (::webView.isInitialized) webView.url else null)
                ?.takeIf { it.isNotBlank() } ?: getWebUrl().orEmpty()
            val body = JSONObject().apply {
                put("url", url)
                put("user_id", UserManager.getInstance().userId ?: "")
            }
            DataTrackingUtil.trackEventObject(event, body)
            Logger.d("WebTranslateLayoutV2", "$event url=$url")
        } catch (e: Exception) {
            Logger.d("WebTranslateLayoutV2", "trackAddressReaderIconEvent $event err=${e.message}")
        }
    }

    /**
     * 0 means "unset" and gives ""; alpha is dropped. Working unsigned keeps the shifts right for
     * negative ARGB ints: 0xFF336699 gives rgb(51,102,153).
     */
    private fun colorToCss(color: Int): String {
        if (color == 0) return ""
        // 按无符号值拆分 RGB 分量
        val realColor = color.toUInt()
        val r = (realColor shr 16) and 0xFFu
        val g = (realColor shr 8) and 0xFFu
        val b = realColor and 0xFFu
        return "rgb($r,$g,$b)"
    }

    private fun clickAddressReaderIcon() {
        trackAddressReaderIcon("click_address_reader_icon")
    }

    private fun onResumeNoop() {
    }

    /**
     * The failed count is total minus saved, so 12 chapters with 9 saved reports 3 failed.
     */
    private fun reportOfflineSaveFinish(bean: WebWorkBean) {
        try {
            val completedCount = bean.chapters.count { ch -> ch.successOffline }
            val body = JSONObject().apply {
                put("url", getWebUrl())
                put("chapter_count", bean.chapters.size)
                put("completed_count", completedCount)
                put("failed_count", bean.chapters.size - completedCount)
            }
            DataTrackingUtil.trackEventObject("save_offline_finish", body)
        } catch (e: JSONException) {
            Logger.d(e.message)
        }
    }

    /**
     * Hiding twice is harmless: the second call only logs a skip. The background animation is
     * released with the layer.
     */
    private fun hideWebLoading(reason: String = "") {


        val previousVisibility = webLoadingLayout.visibility
        if (previousVisibility == View.GONE) {
            AgentLogger.logMessage(
                "LoadingTrace.hideSkipped",
                mapOf("traceId" to loadStep, "reason" to reason, "already" to visibilityToString(previousVisibility))
            )
            return
        }

        webLoadingLayout.visibility = View.GONE
        clearWebLoadingBg()
        AgentLogger.logMessage(
            "LoadingTrace.hide",
            mapOf(
                "traceId" to loadStep,
                "reason" to reason,
                "from" to visibilityToString(previousVisibility),
                "to" to visibilityToString(webLoadingLayout.visibility)
            )
        )
    }

    /**
     * Opened for result; a non-Activity context makes the cast throw and the failure is only
     * logged.
     */
    fun openGlossaryResult(dictGenerateId: String) {
        val intent = Intent(context, AIGlossaryResultEntryActivity::class.java).apply {
            putExtra("extra_dict_generate_id", dictGenerateId)
            putExtra("extra_web_url", webUrl)
        }
        try {
            ActivityCompat.startActivityForResult(context as Activity, intent, 3002, null)
            AgentLogger.logMessage("openResultPage to (dictGenerateId", mapOf("id" to dictGenerateId))
        } catch (e: Exception) {
            AgentLogger.logMessage("openResultPage to ", mapOf("id" to dictGenerateId))
        }
    }

    /**
     * An empty text or an already pending glossary task shows a toast and stops. The previous
     * popup is dismissed, the custom dictionary id is set as target, and the generated id opens
     * openGlossaryResult.
     */
    private fun showAiGlossaryPopup(text: String?) {
        if (text?.isEmpty() == true) {
            ToastUtils.showLongToast(context, context.getString(R.string.ai_glossary_error_submit_failed))
            return
        }
        if (AiGlossaryTaskManager.hasPendingTask()) {
            ToastUtils.showLongToast(context, context.getString(R.string.ai_glossary_extract_pending_toast))
            return
        }
        glossaryPopup?.dismiss()
        glossaryPopup = AIGlossaryGeneratingPopupWindow(context, text!!, webUrl, webviewTranslateLayout)
            .setOnResult { generateId -> openGlossaryResult(generateId) }

        val dict = AppSession.getInstance().getWebCustomDict()
        AiGlossaryTaskManager.setPendingGlossaryId(dict?.id)
        glossaryPopup?.show(webviewTranslateLayout)
    }

    private fun displayAddressReaderIcon() {
        trackAddressReaderIcon("display_address_reader_icon")
    }

    /**
     * Views are found before applyAddressBarPosition because it reads the address bar, container
     * and bottom bar. Saved colors are turned into CSS; a preference of the wrong type throws and
     * the catch resets all four keys to defaults. initialized is set only after everything is
     * wired.
     */
    private fun initViews(b: Context) {
        LayoutInflater.from(b).inflate(R.layout.webview_translate_view_v2, this)

        webAddressBar = findViewById(R.id.web_address_bar)

        webviewTranslateLayout = findViewById(R.id.webview_translate_layout)
        addressBarContainer = findViewById(R.id.address_bar_container)
        overlayView = findViewById(R.id.webview_container)
        webView = findViewById(R.id.translate_webview)
        webLoadingLayout = findViewById(R.id.web_loding_layout)
        webLoadingBg = findViewById(R.id.web_loding_bg)
        webBottomBar = findViewById(R.id.web_bottom_bar)
        webChatView = findViewById(R.id.web_chat_view)
        applyAddressBarPosition()

        applyAddressBarRightButton()



        setNavigationEnabled(false,false);

        webViewStyleEditTitle = findViewById(R.id.web_view_style_edit_title)
        webStyleEditLoading = findViewById(R.id.web_style_edit_loading)

        styleEditLoadingLayout = findViewById(R.id.web_style_edit_loading_layout)
        webLoading = findViewById(R.id.web_loading)
        customInputView = findViewById(R.id.style_edittext)


        // 悬浮点击
        promotionLayout = findViewById(R.id.promotion_layout)
        promotionClick = findViewById(R.id.promotion_click)
        bottomToastLayout = findViewById(R.id.bottom_toast_layout)
        downloadProgressView = findViewById(R.id.web_download_progress)
        webTranslationEditingView=findViewById(R.id.web_translation_editing_view)

        webTranslationEditingView.setOnEventListener(object :WebTranslationEditingView.OnEventListener{
            override fun onTranslationEdited(
                content: String,
                sentenceId: String?,
                key: String?
            ) {
                try {
                    var body=JSONObject().apply {
                        put("key",key)
                        put("sentenceId",sentenceId)
                        put("content",content)
                        put("error",false)
                    }
                    webView.evaluateJavascript("window.trsEditTranslationCallback($body)", null)

                }catch (e: JSONException) {
                    Logger.d(e.message)
                }

            }

        })

        webStatusListener = WebLoadErrorPopup(b, SearchUrlCallback(this))
        dataSource = WebEditPanel(b)



        val json = PreferenceHelper.get(b, KEY_WEB_TRANSLATION_TYPE, 0) as Int

        bilingualMode = TranslateMode.fromValue(json)
        try {
            val webTextColor = PreferenceHelper.get(b, KEY_WEB_TEXT_COLOR, 0) as Int
            val webTextBg = PreferenceHelper.get(b, KEY_WEB_TEXT_BG, 0) as Int
            val dictName = PreferenceHelper.get(b, KEY_WEB_TEXT_STYLE, "default") as String
            this.dictName = dictName
            val webAutoTextBg = PreferenceHelper.get(
                b,
                KEY_WEB_AUTO_TEXT_BG,
                ResourceUtils.resolveColor(
                    b,
                    R.color.web_text_real_bg1
                )
            ) as Int
            // Zero counts as "no custom color" and leaves the field as it was.
            if (webTextColor != 0) {
                lastSelectedWord = colorToCss(webTextColor)
            }
            if (webTextBg != 0) {
                lastVisitUrl = colorToCss( webTextBg)
            }
            if (webAutoTextBg != 0) {
                lastError = colorToCss(webAutoTextBg)
            }
        } catch ( e: Exception) {
            PreferenceHelper.reset(b, KEY_WEB_TEXT_COLOR, 0)
            PreferenceHelper.reset(b, KEY_WEB_TEXT_BG, 0)
            PreferenceHelper.reset(b, KEY_WEB_TEXT_STYLE, "default")
            PreferenceHelper.reset(
                b,
                KEY_WEB_AUTO_TEXT_BG,
                ResourceUtils.resolveColor(
                    b,
                    R.color.web_text_real_bg1
                )
            )
            dictName = "default"
            lastError = colorToCss(
                ResourceUtils.resolveColor(
                    b,
                    R.color.web_text_real_bg1
                )
            )
        }

        showFirstUseTmpStyleTipIfNeeded()

        // Remote debugging is enabled only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
            (b.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )

        setCookies(webView)


        // A three-finger double tap opens the style editor, subject to the SVIP check.
        val desto = object : ThreeFingerDoubleTapDetector() {
            override fun onThreeFingerDoubleTap() {
                Logger.d("onThreeFingerDoubleTap")
                setStyleEditMode(true)
            }
        }

        // The click listener makes the overlay consume taps while it covers the dimmed page during
        // style editing.
        webLoading.setOnClickListener { view -> Tracker.onClick(view) }

        val uri: Uri = Uri.Builder()
            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
            .path(R.drawable.web_load.toString())
            .build()
        val controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build()

        webStyleEditLoading.controller = controller

        if (webLoadingLayout.visibility == View.VISIBLE) {
            loadAnimatedWebp(webLoadingBg, R.drawable.web_loding_bg)
        }
        // Every touch first goes to the three-finger detector, and its return value decides
        // whether the WebView still handles the event.
        webView.setOnTouchListener { v, event -> desto.handleTouchEvent(event) }
        // The chat view is the chat callback by default.
        chatCallback=webChatView
        webChatView.setOnEventListener(object :WebChatView.OnEventListener{
            override fun onReparse() {

                isChatReparsing = true
                webView.getWebChatStatus()

            }

            override fun onClose() {
                KeyboardUtils2.hideKeyboard(b)
                StatusBarUtil.setStatusBarColorRes(b as Activity, R.color.web_address_bar_container_bg)
                webChatView.hideChatList()
            }
        })

        // From here on the public methods stop returning early.
        initialized = true


        registerGlossaryReceiver()
        syncMoreButtonAnimation()
    }

    private fun trackSaveOffline(scope: DownloadPopup.ExportScope) {
        try {
            val body = JSONObject().apply {
                put("url", getWebUrl())
                put("type", if (scope == DownloadPopup.ExportScope.CURRENT) "current_chapter" else "all_chapters")
            }
            DataTrackingUtil.trackEventObject("click_submit_save_offline", body)
        } catch (e: JSONException) {
            Logger.d(e.message)
        }
    }

    private fun hideBottomToast() {
        bottomToastLayout.text = ""
        bottomToastLayout.visibility = View.GONE
    }

    /**
     * Hides after 2 s through handler, which clearCallbacks does not touch.
     */
    private fun showBottomToast(text: String) {
        bottomToastLayout.text = text
        bottomToastLayout.visibility = View.VISIBLE
        handler.postDelayed({
            hideBottomToast()
        }, 2000)
    }

    /**
     * Only translateMode is reset; bilingualMode keeps the mode to restore.
     */
    private fun resetTranslateMode() {
        translateMode = TranslateMode.ORIGINAL
        webBottomBar.setTranslateMode(translateMode)
    }

    /**
     * The mode is saved and recorded even while translation is off; then ORIGINAL is sent to the
     * page and the bottom bar keeps its state, and the recorded mode is what checkNoTransUrl
     * restores once translation is enabled.
     */
    private fun setTranslateMode(mode: TranslateMode) {
        PreferenceHelper.put(context, "web_translation_type", mode.key())
        translateMode = mode
        bilingualMode = mode
        val target = if (historyEnabled) mode.value() else TranslateMode.ORIGINAL.value()
        val script = "javascript:switchTransMode(\"$target\")"
        if (historyEnabled) {
            webBottomBar.setTranslateMode(mode)
        }
        webView.evaluateJavascript(script) { value -> Logger.d("evaluateJavascript onReceiveValue$value") }
    }

    private fun canClipCurrentPage(): Boolean = getSupportedReadingMode()?.canClip == true

    /**
     * Saving retries only the chapters not yet saved offline; the list option opens the offline
     * collection.
     */
    private fun showOfflineSaveDialog(bean: WebWorkBean, supported: ReadingModeResult.Supported) {
        val activity = context as Activity
        SaveOfflineDialog(activity, bean, object : SaveOfflineDialog.Listener {
            override fun onSave() {
                retryFailedChapters(bean, supported)
            }

            override fun onOpenList() {
                DataTrackingUtil.trackSimpleEvent("enter_save_offline_list")
                val intent = Intent(context, MyHistoryCollectionActivity::class.java)
                intent.putExtra("user_id", UserManager.getInstance().userId)
                intent.putExtra("type", "offline")
                context.startActivity(intent)
            }

            override fun onContinue() = Unit
        })
    }

    /**
     * Compares against lastUrlPath ignoring trailing slashes; no saved path, or a null or empty
     * argument, gives false.
     */
    private fun isSamePath(path: String?): Boolean {
        val currentPath = lastUrlPath ?: return false
        return path?.takeIf { it.isNotEmpty() }?.trimEnd('/') == currentPath.trimEnd(
            '/'
        )
    }

    private fun onLayoutSizeChanged(width: Int, height: Int) = Unit

    /**
     * Failures are only logged and the field is cleared in any case, so a later register works
     * again.
     */
    private fun unregisterGlossaryReceiver() {
        networkReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (e: Exception) {
                AgentLogger.logMessage(
                    "WebTranslateLayoutV2: unregisterGlossaryTaskBroadcastReceiver error",
                    mapOf("msg" to (e.message ?: ""))
                )
            }
        }
        networkReceiver = null
    }

    /**
     * A challenge-platform path, a title containing one of the listed phrases (compared
     * lowercased), or currentState 403 or 503 with no real title counts as a challenge page.
     */
    private fun isChallengePage(view: WebView, url: String?): Boolean {
        if (url?.contains("/cdn-cgi/challenge-platform/") == true) {
            return true
        }
        val title = view.title?.trim()?.lowercase().orEmpty()
        if (title.isNotEmpty()) {
            val hit = title.contains("just a moment") ||
                title.contains("attention required") ||
                title.contains("checking your browser") ||
                title.contains("\u8bf7\u7a0d\u5019") ||
                title.contains("\u6b63\u5728\u9a8c\u8bc1") ||
                title.contains("\u5b89\u5168\u9a8c\u8bc1") ||
                title.contains("\u8bf7\u7a0d\u7b49")
            if (hit) {
                return true
            }
        }
        if (currentState == 403 || currentState == 503) {
            return title.isEmpty() || title == "about:blank".lowercase()
        }
        return false
    }

    /**
     * Both directions require SVIP. Editing hides the bottom bar and address bar and shows the
     * editor, and isLoaded remembers the mode for setTranslateState. When the model cannot apply
     * styles, the page is dimmed and the overlay shown. An official style's prompt is suspended
     * while editing and restored on exit.
     */
    private fun setStyleEditMode(editMode: Boolean) {
        if (!checkSvip()) {
            return
        }
        webBottomBar.visibility = if (editMode) View.GONE else View.VISIBLE
        webViewStyleEditTitle.visibility = if (editMode) View.VISIBLE else View.GONE
        customInputView.visibility = if (editMode) View.VISIBLE else View.GONE
        webAddressBar.visibility = if (editMode) View.GONE else View.VISIBLE
        isLoaded = editMode
        if (editMode) {
            onResumeNoop()
            customInputView.setFocusBg(true)
            try {
                val params = JSONObject().apply {
                    put("from", "web_translation")
                }
                DataTrackingUtil.trackEventObject("enter_debug_translation_style", params)
            } catch (e: JSONException) {
                Logger.d(e.message)
            }
            hidePromotionLayout()
            webViewStyleEditTitle.web_style_edit_refresh.alpha = 0.4f
            webViewStyleEditTitle.web_style_edit_refresh.isClickable = false
            val style = AppSession.getInstance().webAiModel
            if (style != null && style.styleEnable != 1) {
                webViewStyleEditTitle.setEditEnabled(true)
                webView.alpha = 0.4f
                webLoading.visibility = View.VISIBLE
            } else {
                webViewStyleEditTitle.setEditEnabled(false)
                webView.alpha = 1f
                webLoading.visibility = View.GONE
            }
            refreshStyleInput()
            val officialStyle = AppSession.getInstance().webStyle
            if (officialStyle?.isOfficial == true) {
                webView.setStyle(null)
            }
        } else {
            webLoading.visibility = View.GONE
            webView.alpha = 1f
            syncMoreButtonAnimation()
            val officialStyle = AppSession.getInstance().webStyle
            if (officialStyle?.isOfficial == true) {
                webView.setStyle(officialStyle.system_prompt)
            }
        }
    }

    /**
     * Removes this view's listener from the ReadingModeState singleton, cancels a pending tip
     * check and releases the popup; isAttached resets so the icon tracking fires again later.
     */
    private fun releaseListeners() {
        readingModeListener?.let { listener -> ReadingModeState.INSTANCE.removeListener(listener) }
        readingModeListener = null
        readerModeTipRunnable?.let { removeCallbacks(it) }
        readerModeTipRunnable = null
        aiAskStatus?.release()
        aiAskStatus = null
        isAttached = false
    }

    /**
     * With no archived address nothing counts as different. Equal strings are the same page;
     * otherwise both are split by OfflinePages.splitUrl, any blank part counts as different, and
     * else the pairs are compared.
     */
    private fun isDifferentPage(url: String?): Boolean {
        val current = cachedCutUrl ?: return false
        return if (url?.isNotEmpty() == true &&
            (url.contains("http:") || url.contains("https:") || url.contains("fttp"))
        ) {
            if (!TextUtils.equals(current, url)) {
                val current = OfflinePages.splitUrl(current)
                val incoming = OfflinePages.splitUrl(url)
                if (current.first.isBlank() ||
                    current.second.isBlank() ||
                    incoming.first.isBlank() ||
                    incoming.second.isBlank()
                ) {
                    true
                } else current != incoming
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Uses the emptyView slot, placed bottom-end above the bottom bar with 12 dp side margins.
     */
    private fun showFirstUseTip() {
        removeOverlayView()
        val inflater = LayoutInflater.from(context)
        val tipView = inflater.inflate(R.layout.web_tmp_style_first_use_tip, null)
        val gotIt = tipView.findViewById<TextView>(R.id.btn_got_it)
        gotIt?.setOnClickListener {
            onRemoveOverlayClick(it)
        }
        val params = LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.END or Gravity.BOTTOM
        params.bottomMargin = webBottomBar.barHeightPx
        params.leftMargin = DensityUtils.dpToPx(context, 12f)
        params.rightMargin = DensityUtils.dpToPx(context, 12f)
        webviewTranslateLayout.addView(tipView, params)
        emptyView = tipView
        Logger.d("WebTranslateLayoutV2: showFirstUseTmpStyleTip displayed")
    }

    /**
     * animate true means the bottom bar is becoming visible: the margin grows to the bar offset
     * over 200 ms, while hiding snaps straight to 12 dp. An ended or cancelled animation still
     * re-syncs translationY.
     */
    private fun animateAddressBar(animate: Boolean) {
        if (webAddressBar.position != AddressBarPosition.BOTTOM) return
        val params = addressBarContainer.layoutParams as LayoutParams
        val startMargin = params.bottomMargin
        val endMargin = if (animate) getBottomBarOffsetPx() else DensityUtils.dpToPx(context, 12f)
        if (startMargin == endMargin) {
            updateAddressBarTranslation()
            return
        }

        addressBarAnimator?.cancel()
        if (!animate) {
            params.bottomMargin = endMargin
            addressBarContainer.layoutParams = params
            updateAddressBarTranslation()
            return
        }

        val animator = ValueAnimator.ofInt(startMargin, endMargin).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addUpdateListener { onAddressBarMarginUpdate(params, it) }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = updateAddressBarTranslation()

                override fun onAnimationCancel(animation: Animator) = updateAddressBarTranslation()
            })
        }
        animator.start()
        addressBarAnimator = animator
    }

    fun isTranslationEnabled(): Boolean = historyEnabled

    /**
     * Returns the favorite flag.
     */
    fun isPageReady(): Boolean = hasOfflineMode

    /**
     * getGlossary and the model icon always refresh; flag true also reapplies the style and drops
     * any temporary style.
     */
    fun refreshAll(flag: Boolean) {
        if (!initialized) return
        getGlossary()
        if (flag) {
            getStyle()
            resetTranslation()
        }
        updateAiModelButton()
    }

    /**
     * Ignored while a login prompt shows; otherwise the bar switches to logged-out and the prompt
     * is posted.
     */
    fun postWebUpdate(y: String, uuid: String) {
        if (!initialized) return
        val dialog = glossaryStatus
        if (dialog != null && dialog.isShowing()) {
            return
        }
        webBottomBar.setLoginState(false)
        post { showLoginPrompt(y, uuid) }
    }

    /**
     * Rechecks the no-translate list with a forced mode update and reloads only when the enabled
     * state flipped.
     */
    fun reloadWithUrl() {
        if (!initialized) return
        try {
            val previousEnabled = historyEnabled
            val url = webUrl
            if (url != null) {
                val cleaned = url.replace("http://", "").replace("https://", "")
                checkNoTransUrl(cleaned)
                if (previousEnabled != historyEnabled) {
                    reloadWeb2(true)
                }
            }
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }

    fun markAvailable() {
        availabilityState = AccessStatus.AVAILABLE
    }

    /**
     * A new window is built from current state on every call, so the context must be an Activity;
     * the more-alert dot is cleared first.
     */
    fun showWebMenu(): WebMenuWindow? {
        if (!initialized) {
            return null
        }

        webBottomBar.setMoreAlertVisibility(View.GONE)

        val webStatus = getWebDownloadingStatus()

        popupWindow = WebMenuWindow(context as Activity,
            this,
            webUrl,
            currentDomain,
            webView.getReadModeOriginalUrl(),
            webView.getZhTrans(),
            isFirstLoad,
            autoReadMode,
            hasOfflineMode,
            historyEnabled,
            availabilityState ?: AccessStatus.LOADING,
            webStatus)


        popupWindow!!.setListener(object : WebMenuWindow.WebMenuListener {
            override fun onAutoReadingStarted() {
                setAutoReadMode(true)
            }

            override fun onRefresh() {
                reloadPage()
            }

            override fun onPageTitleChanged(title: String) {
                originalUrl = title
            }

            // Remembered so applyTargetStyles can send it again.
            override fun onTextStyleChanged(style: String) {
                pendingDeeplink = style
                webView.setTargetStyle(style)
            }

            override fun onFontSizeChanged(fontSize: Int) {
                webView.setWebViewFontSize(fontSize)
            }

            override fun onTagsView() {
                callback?.onClose2()
            }

            // Non-VIP users are sent to the VIP center.
            override fun onGlossaryRequested() {
                if (UserManager.getInstance().isVip()) {
                    val generateAIGlossary = JSONObject()
                    try {
                        generateAIGlossary.put("url", getCurrentUrl())
                        generateAIGlossary.put("user_id", UserManager.getInstance().userId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    DataTrackingUtil.trackEventObject("click_ai_gen_glossary_at_browsermenu", generateAIGlossary)
                    webView.currentWebContent
                } else {
                    val intent = Intent(context, VIPCenterActivity::class.java)
                    intent.putExtra("isShowSvip", true)
                    context.startActivity(intent)
                }
            }

            override fun onCustomPromptRequested() {
                setStyleEditMode(true)
            }

            // Each color change is stored as CSS for later reapplication and sent to the page at
            // once.
            override fun onAutoTextBgChanged(color: Int) {
                lastError = colorToCss(color)
                webView.setTargetBgColorAutoColor(lastError)
            }

            override fun onTextBgChanged(color: Int) {
                val css = colorToCss(color)
                lastVisitUrl = css
                webView.setTargetBgColor(css)
            }

            override fun onTextColorChanged(color: Int) {
                lastSelectedWord = colorToCss(color)
                webView.setTargetTextColor(lastSelectedWord)
            }

            // The popup's third argument tells whether reading mode is supported; the chosen scope
            // is tracked and the download starts.
            override fun onSaveArticle() {
                DataTrackingUtil.trackSimpleEvent("click_save_offline_menu_btn")
                EvvaBex.getInstance().setShowOfflineWeb(true)
                postPromotionUpdate()
                // 选择剪藏当前章节或全部章节，确定后保存到离线
                val activity = context as? Activity ?: return
                webSaveStatusListener = DownloadPopup(activity, true, getSupportedReadingMode() != null) { scope ->
                    trackSaveOffline(scope)
                    downloadChapters(context.getString(R.string.offline_clipboard_loading), scope)
                }
            }

            override fun onShare() {
                ShareUtils.requestShare(context, getCurrentUrl(), originalUrl, webView)
            }

            // The page's next requests carry the browser's new language pair.
            override fun onSourceChanged(newSource: String) {
                webView.setTransType(LanguageManager.getInstance().webLanguagePair)
                reloadWeb2(true)
            }

            override fun onTargetChanged(newTarget: String) {
                webView.setTransType(LanguageManager.getInstance().webLanguagePair)
                reloadWeb2(true)
            }

            // Language and type changes reload fully so translation runs with the new setting.
            override fun onTransTypeChanged(type: String) {
                webView.setTransType(type)
                reloadWeb2(true)
            }

            override fun onDarkModeChanged(isDarkMode: Boolean) {
                setNightMode(isDarkMode)
            }

            // AVAILABLE or LOAD_COMPLETE opens chat, NOT_MEMBER offers the quota popup, other
            // states do nothing.
            override fun onAiAsk() {
                when (availabilityState) {
                    AccessStatus.AVAILABLE, AccessStatus.LOAD_COMPLETE -> {
                        refreshChatState()
                        DataTrackingUtil.trackSimpleEvent("click_web_ai_ask_btn")
                        popupWindow?.dismissMenu()
                    }
                    AccessStatus.NOT_MEMBER -> {
                        GetQuotaPopup(context)
                    }
                    else -> {
                    }
                }

            }

            override fun onFavoriteChanged() {
                setFaved(false)
            }
        })

        return popupWindow!!
    }

    /**
     * Guards run before posting and openPremiumDialog repeats them, since the activity may finish
     * before the post runs.
     */
    fun showPremiumDialog() {

        if (!initialized) {
            return
        }

        if (premiumDialog != null && premiumDialog!!.isShowing()) {
            return
        }


        val activity = if (context is Activity) context as Activity else null

        if (activity != null) {
            if (activity.isFinishing || activity.isDestroyed) {
                Logger.d("WebTranslateLayoutV2", "showOpeningPremiumDialog skipped, activity finishing")
                return
            }
        } else {
            return
        }


        post { openPremiumDialog(activity) }
    }

    /**
     * dark_mode_judge is a string resource; "1" turns night mode on. Style application is posted
     * to the WebView's queue.
     */
    fun loadTranslate() {
        try {
            Logger.d("loadTranslate$webUrl")

            if (TextUtils.equals(context.getString(R.string.dark_mode_judge), "1")) {
                setNightMode(true)
            } else {
                setNightMode(false)
            }
            webView.post { applyTargetStyles() }
        } catch (e: Exception) {
            Logger.d("loadTranslate error" + e.message)
        }

    }

    /**
     * Same guards and posting as showPremiumDialog; a null source is passed as an empty string.
     */
    fun showVipDialog(source: String?) {


        if (!initialized) {
            return
        }

        if (premiumDialog != null && premiumDialog!!.isShowing()) {
            return
        }

        val activity = if (context is Activity) context as Activity else null

        if (activity != null) {
            if (activity.isFinishing || activity.isDestroyed) {
                Logger.d("WebTranslateLayoutV2", "showOpeningVIPDialog skipped, activity finishing")
                return
            }
        } else {
            return
        }

        post { openVipDialog(activity, source ?: "") }
    }

    /**
     * Returns true when the back press was consumed by the editing view, the chat view or the page.
     */
    fun handleBackPress(): Boolean {
        // The inline translation editor is closed first; page history is used only after the chat
        // check.
        if (!initialized) return false

        if (webTranslationEditingView.visibility == View.VISIBLE) {
            webTranslationEditingView.hide()
            return true
        }
        if (!webChatView.isChatListVisible()) {
            return true
        }
        val handled = webView.goBackTo(true, webUrl)
        if (handled) {
            return true
        }

        return false
    }

    fun openTranslationSetting(type: CustomInputView.InputMode) {
        Logger.d("WebTranslateLayoutV2", "openTranslationSetting type=$type")
        startEditActivity(type)
    }

    /**
     * Drops the pending read position so resuming never restores an old one.
     */
    fun onWebResume() {
        if (!initialized) return
        clearPendingUrls()
    }

    /**
     * A null user keeps the previous id; the page reloads so it runs with the logged-in state.
     */
    fun onUserLogin(userInfo: UserInfo?) {
        if (!initialized) return
        setUser(userInfo)
        reloadWeb2(true)
        chatPanel?.refresh()
        webBottomBar.setLoginState(true)
    }

    /**
     * Resets the translation state and reloads the page.
     *
     * @param isLoad true to load the page again, false to only restore a cached copy
     */
    fun reloadWeb2(isLoad: Boolean) {
        // Clears injected data and translation state and shows the original mode before anything
        // loads.
        if (!initialized) return

        traceLoadingBegin("reloadWeb(isLoad=$isLoad)", webUrl)

        webView.setWebdata("")
        webView.resetTranslateState()

        resetTranslateMode()

        if (isLoad) {
            resetWebState()

            Logger.d("reloadWeb :$webUrl")
            if (!requestCacheWeb()) {
                // Load the url again when the web view shows another page, otherwise just reload it
                val currentUrl = webView.url
                val targetUrl = webUrl
                // about:blank or another address in the WebView leads to loadUrl; the same address
                // leads to reload.
                val needLoadInBrowser =
                    !targetUrl.isNullOrEmpty() && (currentUrl.isNullOrEmpty() || currentUrl == "about:blank" || currentUrl != targetUrl)
                if (needLoadInBrowser) {
                    Tracker.loadUrl(webView, targetUrl)
                } else {
                    webView.reload()
                }
            } else {
                Logger.d("reloadWeb :\u526a\u85cf")
            }

        } else {
            requestCacheWeb()
        }

        queryFavoriteState()

        webAddressBar.url = webUrl

        getGlossary()
        getStyle()

    }

    /**
     * Only mainHandler is cleared; posts on handler survive.
     */
    fun clearCallbacks() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Order matters: the receiver and coroutines stop first, the read position is saved while the
     * WebView still exists, then listeners are cleared, a plain client is set so late callbacks do
     * not reach this layout, and the view leaves its parent before being destroyed.
     */
    fun destroyWeb() {
        try {
            unregisterGlossaryReceiver()

            glossaryPopup?.dismiss()
            glossaryPopup = null
            job.cancel()

            clipDownloader?.destroy()
            clipDownloader = null


            BrowserReaderProbe.detach(webView)

            saveWebViewState()

            // Tear down the web view only when it was ever created
            if (::webView.isInitialized) {
                webView.resetTranslateState()
                try {
                    webView.setOnTranslateFinishCallback(null)
                    webView.setOnEventListener(null)

                    webView.webViewClient = WebViewClient()

                    val parent = webView.parent as? ViewGroup
                    parent?.removeView(webView)

                    webView.stopLoading()
                    webView.onPause()
                    webView.clearHistory()
                    webView.removeAllViews()
                    webView.destroy()
                } catch (e: Exception) {
                    Logger.e("destroy webView error: " + e.message)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadInputUrl(input: String?) {
        if (input == null) {
            return
        }
        val url: String? = input.trim().toString()
        if (url != null) {
            if (url.isNotEmpty()) {
                addRecentUrl(url)
                // Also try the https form when the input has no scheme
                if (!url.startsWith("http")) {
                    addRecentUrl("https://$url")
                }
            }
        }
    }

    /**
     * Page title as stored in originalUrl by refreshPageInfo or the menu.
     */
    val title: String
        get() = originalUrl

    fun getWebUrl(): String? {
        return webUrl
    }

    /**
     * Clears to a blank page first and always tries the saved read position.
     */
    fun loadWebUrl(first: String?, url: String) {
        setWebUrl2(first, url, "", true, true)
    }

    /**
     * webAddrChecked leaves style edit mode; otherwise an open editor is re-entered to refresh it.
     * Always ends with a full reload.
     */
    fun setTranslateState(translateChecked: Boolean, webAddrChecked: Boolean) {
        if (!initialized) return
        try {
            updateAiModelButton()
            if (webAddrChecked) {
                setStyleEditMode(false)
            } else if (isLoaded) {
                setStyleEditMode(true)
            }
            reloadWeb2(true)
        } catch (e: Exception) {
            Logger.e(e.message)
        }
    }

    /**
     * Pending page-info refreshes are dropped; the WebView itself is destroyed only by destroyWeb.
     */
    override fun onDetachedFromWindow() {
        mainHandler.removeCallbacks(hideRunnable)
        mainHandler.removeCallbacks(showRunnable)
        dictName = null
        releaseListeners()
        super.onDetachedFromWindow()
    }

    /**
     * showTransBtn is passed as isClear.
     */
    fun loadWebPage(input: String?, webUrl: String, browserId: String, showTransBtn: Boolean) {
        setWebUrl2(input, webUrl, browserId, showTransBtn, false)
    }

    /**
     * Stores showAdvLiveSet, then loads like loadWebPage.
     */
    fun loadBrowserPage(input: String?, webUrl: String, browserId: String, showTransBtn: Boolean, showAdvLiveSet: Boolean) {
        this.hasStyleChange = showAdvLiveSet
        loadWebPage(input, webUrl, browserId, showTransBtn)
    }

    fun setAutoReadMode(autoMode: Boolean) {
        this.autoReadMode = autoMode
    }

    /**
     * With no known hosts, one fallback domain gets the source cookie; otherwise every host gets
     * an adult-view cookie and the source cookie. flush writes them to storage.
     */
    fun setCookies(webView: WebView) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val cookieValue: String = WebUaUtils.getAppSourceQuery()

        val ao3 = Ao3HostManager.instance
        if (ao3.getHostList().isEmpty()) {
            cookieManager.setCookie("aoya.moe", cookieValue)
        } else {
            for (host in ao3.getHostList()) {
                cookieManager.setCookie(host, "view_adult=true")
                cookieManager.setCookie(host, cookieValue)
            }
        }
        cookieManager.flush()
    }

    /**
     * Writes the same favorite flag as setURLfaved.
     */
    fun setFaved(state: Boolean) {
        this.hasOfflineMode = state
    }

    /**
     * The value is kept in isFirstLoad and passed to the menu.
     */
    fun setNightMode(isFirstLoad: Boolean) {
        if (!initialized) return
        this.isFirstLoad = isFirstLoad
        webView.setNightMode(isFirstLoad)
    }

    fun setOnChatActionListener(listener: WebTranslateCallback) {
        chatCallback = listener
    }

    fun setOnWebTranslationListener(listener: EditCallback) {
        callback = listener
    }

    /**
     * Sets the translation-enabled flag without touching the page; setTranslateMode reads it on
     * its next call.
     */
    fun setTrans(historyEnabled: Boolean) {
        this.historyEnabled = historyEnabled
    }

    fun setURLfaved(url: Boolean) {
        this.hasOfflineMode = url
    }

    /**
     * A null user keeps the previous id.
     */
    fun setUser(user: UserInfo?) {
        if (user != null) {
            this.userId = user.id
        }
    }

    /**
     * SdkUtil.isURL decides; any other text is appended as is to the search base URL from ApiUrls.
     */
    fun setWebUrl(url: String?) {
        if (url.isNullOrEmpty()) return
        if (SdkUtil.isURL(url)) {
            loadWebPage("", url, "", true)
        } else {
            loadWebPage("", ApiUrls.bingSearchUrl + url, "", true)
        }
    }
}
