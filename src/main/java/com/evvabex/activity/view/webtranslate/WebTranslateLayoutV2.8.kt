/*
 * Hosts a web page translation screen inside a FrameLayout: it inflates one layout, binds the
 * address bar, translate web view, bottom bar, chat panel and translation editor, and connects
 * their listeners. initViews must run before anything else because almost every view field is
 * lateinit; it also turns the stored style preferences into CSS colour strings, enables a
 * three-finger gesture and sets the chat panel as the chat callback. After that, chat requests go
 * through refreshChatState, which uses chatStatus and the reparse flag to decide between opening
 * the chat list and asking the page to parse. The event helpers build JSON bodies and log any
 * errors rather than throw them.
 */
package com.evvabex.activity.view.webtranslate

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.AIGlossaryResultEntryActivity
import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.model.WebWorkBean
import com.evvabex.activity.popupwindow.AIGlossaryGeneratingPopupWindow
import com.evvabex.activity.popupwindow.WebMenuWindow
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.AiGlossaryTaskManager
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ReadPositionStore
import com.evvabex.activity.utils.ResourceUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ThreeFingerDoubleTapDetector
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.WebArchiveResolver
import com.evvabex.activity.view.CustomInputView
import com.evvabex.activity.view.WebDownloadProgressView
import com.evvabex.activity.view.WebViewStyleEditTitle
import com.evvabex.activity.view.TranslateStylePanel
import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import org.json.JSONException
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import popup.DownloadPopup
import popup.AccessStatus
import popup.WebEditPanel
import popup.WebLoginPanel
import popup.WebLoadErrorPopup

class WebTranslateLayoutV2 : FrameLayout {

    /**
     * Chat events for the page; initViews assigns webChatView as the receiver, and this class
     * itself calls only onChatTranslate and onChatOpened.
     */
    interface WebTranslateCallback {

        fun onChatTranslate(pageId: String?, url: String?)

        fun onChatReply(reply: String?, sentenceId: String?)

        fun onChatCopy(original: String?)

        fun onChatMore()

        fun onChatOpened()

        fun onChatSend()

        fun onChatDismissed()

        fun onAutoTranslateChanged(isAuto: Boolean)
    }

    /**
     * Translations edited here are passed back to the page through
     * window.trsEditTranslationCallback.
     */
    private lateinit var webTranslationEditingView: WebTranslationEditingView


    private var chatTranslate: String? = null

    /**
     * Stays null until initViews assigns webChatView, so the safe calls before that do nothing.
     */
    private var callback2: WebTranslateCallback? = null


    companion object {
        /**
         * Stored as an int and mapped with TranslateMode.fromValue into bilingualMode; 0 is the
         * default when nothing is saved.
         */
        const val KEY_WEB_TRANSLATION_TYPE = "web_translation_type"


        /**
         * The three colour keys hold packed ARGB ints, and 0 means no colour was chosen;
         * KEY_WEB_TEXT_STYLE holds a string that defaults to "default".
         */
        const val KEY_WEB_TEXT_COLOR = "web_text_color"
        const val KEY_WEB_TEXT_BG = "web_text_bg"
        const val KEY_WEB_AUTO_TEXT_BG = "web_auto_text_bg"
        const val KEY_WEB_TEXT_STYLE = "web_text_style"
    }

    private var addressBarAnimator: ValueAnimator? = null
    /**
     * Set to LOADING just before syncMoreButtonAnimation when a chat parse is requested.
     */
    private var availabilityState: AccessStatus? = null
    private var dialogPopup: TranslateStylePanel? = null
    private var editDialog: TranslateStylePanel? = null
    lateinit var webView: TranslateWebView
    private var cacheWriter: WebArchiveResolver? = null

    private var pendingRunnable: Runnable? = null
    private var retryCount: Int = 0
    private var isLoaded: Boolean = false
    private var initialized: Boolean = false
    /**
     * Once onReparse sets this, refreshChatState opens the chat list and does not start a new
     * translation.
     */
    private var isChatReparsing: Boolean = false

    private var webUrl: String? = null
    private var loginPanel: WebLoginPanel? = null


    // loadStep 用于关联一次页面加载的整个流程
    private var loadStep: Int = 0

    /**
     * translateMode starts at ORIGINAL and resetTranslateMode returns it there; bilingualMode is
     * replaced with the stored preference in initViews.
     */
    private var translateMode: TranslateMode = TranslateMode.ORIGINAL
    private var bilingualMode: TranslateMode = TranslateMode.BILINGUAL


    private lateinit var webLoadingBg: ImageView
    private lateinit var customInputView: CustomInputView
    private lateinit var webStyleEditLoading: SimpleDraweeView
    private lateinit var downloadProgressView: WebDownloadProgressView

    private lateinit var styleEditLoadingLayout: LinearLayout



    private lateinit var overlayView: View
    private lateinit var promotionLayout: LinearLayout
    private var dataSource: WebEditPanel? = null
    private var dictName: String = ""


    /**
     * Bound explicitly to the main looper, unlike handler below, which uses the looper of the
     * thread that builds this view.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private lateinit var webLoading: LinearLayout
    private lateinit var promotionClick: TextView
    private var glossaryPopup: AIGlossaryGeneratingPopupWindow? = null
    private var isDownloading: Boolean = false
    private var isAutoTranslate: Boolean = false
    /**
     * refreshChatState acts on only two values: 0 requests a parse and 2 opens the chat list; any
     * other value does nothing.
     */
    private var chatStatus: Int = 0


    private lateinit var bottomToastLayout: TextView

    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the others, and
     * Main.immediate runs work at once when the caller is already on the main thread.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.Main.immediate + job)


    private var bubblePopup: TranslateStylePanel? = null
    private lateinit var webLoadingLayout: View
    /**
     * Used by showBottomToast to hide the toast after a delay.
     */
    private val handler: Handler = Handler()


    private var popupWindow: WebMenuWindow? = null

    private var hasChangeStyleMode: Boolean = false


    /**
     * initViews fills these four with CSS strings from colorToCss: lastSelectedWord with the text
     * colour, lastVisitUrl with the text background and lastError with the auto text background.
     * Each keeps "" while its colour is 0.
     */
    private var lastError = ""
    private var lastSelectedWord = ""
    private var lastTranslatedText: String? = null
    private var lastVisitUrl = ""

    private lateinit var webAddressBar: WebAddressBarView
    private lateinit var addressBarContainer: LinearLayout
    private lateinit var webviewTranslateLayout: ViewGroup
    private lateinit var webBottomBar: WebBottomBarView
    private lateinit var webChatView: WebChatView
    private lateinit var webViewStyleEditTitle: WebViewStyleEditTitle
    private var webStatusListener: WebLoadErrorPopup? = null
    private var clipDownloader: ExtractorClipDownloader? = null
    private var clipCallback: ReadPositionStore.ReadPosition? = null
    private var cachedCutUrl: String? = null
    private var lastLoadTime = 0L
    private var pendingDeeplink: String? = null


    /**
     * A reparse in progress or chatStatus 2 only reopens the chat list; status 0 starts a fresh
     * parse of the current page.
     */
    private fun refreshChatState() {
        Logger.d("isChatReparsing:" + isChatReparsing)
        Logger.d("chatStatus:" + chatStatus)
        if (isChatReparsing || chatStatus == 2) {
            Logger.d("=========== show chat list")
            callback2?.onChatOpened()
            return
        }
        // The fresh parse passes "0" to requestChatParse, while the chat panel's reparse passes
        // "1".
        if (chatStatus == 0) {
            callback2?.onChatTranslate(webView.pageId, webUrl)
            availabilityState = AccessStatus.LOADING
            syncMoreButtonAnimation()
            webView.requestChatParse("0")
        }
    }


    /**
     * Sends one tracking event with the current page URL and user id. Failures are logged and
     * never thrown to the caller.
     */
    private fun trackAddressReaderIcon(event: String) {
        try {
            // The isInitialized check avoids touching the lateinit webView before initViews; a
            // blank or missing WebView URL falls back to getWebUrl(), or "" if that is null.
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
     * Drops the alpha byte and returns "" for 0. Example: 0xFF336699 gives r = 0x33 = 51, g = 0x66
     * = 102 and b = 0x99 = 153, so the result is "rgb(51,102,153)". Opaque black 0xFF000000 is not
     * 0, so it still gives "rgb(0,0,0)".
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
     * Failed chapters are counted as total minus successful. For example, 5 chapters with 3
     * successOffline flags report completed_count 3 and failed_count 2. Only a JSONException is
     * caught here.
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
     * Calling this more than once is harmless: if the layout is already GONE, it logs a skip and
     * returns without clearing the background again. The log records the loadStep trace id and the
     * visibility before and after.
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
     * Starts the result screen with request code 3002, so the host Activity receives the result.
     * If context is not an Activity, the cast throws, and the exception is only logged.
     */
    private fun openGlossaryResult(dictGenerateId: String) {
        val intent = Intent(context, AIGlossaryResultEntryActivity::class.java).apply {
            putExtra("extra_dict_generate_id", dictGenerateId)
            putExtra("extra_web_url", webUrl)
        }
        try {
            ActivityCompat.startActivityForResult(context as Activity, intent, 3002, null)
            AgentLogger.logMessage("openResultPage to (dictGenerateId")
        } catch (e: Exception) {
            AgentLogger.logMessage("openResultPage to ")
        }
    }



    private fun showAiGlossaryPopup(text: String?) {
        // A null or empty text is rejected here with an error toast.
        if (text.isNullOrEmpty()) {
            ToastUtils.showLongToast(context, context.getString(R.string.ai_glossary_error_submit_failed))
            return
        }
        // Only one glossary task may be pending at a time; a second request just shows a toast.
        if (AiGlossaryTaskManager.hasPendingTask()) {
            ToastUtils.showLongToast(context, context.getString(R.string.ai_glossary_extract_pending_toast))
            return
        }
        // Any popup still open is dismissed before a new one replaces the reference.
        glossaryPopup?.dismiss()
        glossaryPopup = AIGlossaryGeneratingPopupWindow(context, text!!, webUrl, webviewTranslateLayout)
            .setOnResultListener { generateId -> openGlossaryResult(generateId) }

        // The pending task id comes from the current custom web dictionary and is null when there
        // is none.
        val dict = AppSession.getInstance().getWebCustomDict()
        AiGlossaryTaskManager.setPendingGlossaryId(dict?.id)
        glossaryPopup?.show(webviewTranslateLayout)
    }

    private fun displayAddressReaderIcon() {
        trackAddressReaderIcon("display_address_reader_icon")
    }

    /**
     * The layout must be inflated before any findViewById call, and every lateinit view must be
     * bound here before other methods use it. initialized becomes true only after the listeners
     * are attached.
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



        // Navigation starts with both flags false.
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

        // Sends the edit back to the page as a JSON object literal with error false. In org.json,
        // put with a null value removes the key, so a null key or sentenceId is left out of the
        // body.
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

        webStatusListener = WebLoadErrorPopup(b)
        dataSource = WebEditPanel(b)



        // The as casts below throw if a preference was saved with a different type.
        val json = PreferenceHelper.get(b, KEY_WEB_TRANSLATION_TYPE, 0) as Int

        bilingualMode = TranslateMode.fromValue(json)
        // If any stored style value has the wrong type, the catch resets all four keys to their
        // defaults and uses the default auto background colour.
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
            // A stored 0 leaves the matching field at "", so no colour is applied.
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
            // The dictName declared inside try is out of scope here, so this line sets the field.
            dictName = "default"
            lastError = colorToCss(
                ResourceUtils.resolveColor(
                    b,
                    R.color.web_text_real_bg1
                )
            )
        }

        showFirstUseTmpStyleTipIfNeeded()

        // Remote WebView debugging is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
            (b.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )

        setCookies(webView)


        // A three-finger double tap on the WebView switches to fullscreen.
        val desto = object : ThreeFingerDoubleTapDetector() {
            override fun onThreeFingerDoubleTap() {
                Logger.d("onThreeFingerDoubleTap")
                setFullscreen(true)
            }
        }

        // Having a click listener makes the loading view clickable, so it takes taps that would
        // otherwise reach the views beneath; the tap is only reported to Tracker.
        webLoading.setOnClickListener { view -> Tracker.onClick(view) }

        val uri: Uri = Uri.Builder()
            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
            .path(R.drawable.web_load.toString())
            .build()
        val controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build()

        webStyleEditLoading.controller = controller

        // The animated background is loaded only if the loading layout is visible when inflated.
        if (webLoadingLayout.visibility == View.VISIBLE) {
            loadAnimatedWebP(webLoadingBg, R.drawable.web_loding_bg)
        }
        // The listener returns the detector's result; when it returns true, the WebView does not
        // get that touch event.
        webView.setOnTouchListener { v, event -> desto.handleTouchEvent(event) }
        callback2=webChatView
        webChatView.setOnEventListener(object :WebChatView.OnEventListener{
            // Sets the reparse flag first, so later chat button presses open the list instead of
            // starting another translation.
            override fun onReparse() {

                isChatReparsing = true
                webView.requestChatParse("1")

            }

            // Closing hides the keyboard, restores the address bar status bar colour and hides the
            // panel; b must be an Activity for the cast to work.
            override fun onClose() {
                KeyboardUtils2.hideKeyboard(b)
                StatusBarUtil.setStatusBarColor(b as Activity, R.color.web_address_bar_container_bg)
                webChatView.hide()
            }
        })

        initialized = true


        registerGlossaryReceiver()
        syncMoreButtonAnimation()
    }

    /**
     * CURRENT is reported as current_chapter, and every other scope as all_chapters.
     */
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
     * The text hides itself 2000 ms after it is shown.
     */
    private fun showBottomToast(s1: String) {
        bottomToastLayout.text = s1
        bottomToastLayout.visibility = View.VISIBLE
        handler.postDelayed({
            hideBottomToast()
        }, 2000)
    }

    /**
     * Sets the mode back to ORIGINAL and updates the bottom bar to match.
     */
    private fun resetTranslateMode() {
        translateMode = TranslateMode.ORIGINAL
        webBottomBar.setTranslateMode(translateMode)
    }


    /**
     * Callbacks for the sentence edit flow: a confirmed edit with its sentence id, a close, and a
     * dismiss.
     */
    interface EditCallback {

        fun onEditConfirmed(text: String?, sentenceId: String?)

        fun onClose2()
        fun onDismiss()
    }

}
