/*
 * Turns a platform WebView into a page translator that talks to scripts running inside the page.
 * The constructor configures settings, registers JsBridge as window.js and hooks image-translation
 * results, and loadTranslationJs injects two translator scripts taken from memory, preferences or
 * the network. It runs on the first touch-driven scroll of a page or when startTranslation is
 * called. Page scripts call back through JsBridge on a WebView background thread, so many bridge
 * methods post to the view before touching listeners, while some call the listener directly.
 * Translation requests flow from the page through sendPost to sendTranslateRequest on a worker
 * thread, and the result returns to a page function named by the caller. Flags such as
 * scrollHandled, translating and finishedTranslate describe one page and are cleared by
 * resetTranslateState or loadLocalHtml.
 */
package com.evvabex.activity.view.webtranslate

import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.content.ContextCompat

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.AddGlossaryEntryActivity
import com.evvabex.activity.activity.LoginWindowActivity
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.activity.WebContainerActivity
import com.evvabex.activity.activity.reader.entry.WebReaderEntry
import com.evvabex.activity.activity.reader.extractor.PrejectInstaller
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.NewWord
import com.evvabex.activity.model.WebImageTranslateResult
import com.evvabex.activity.popupwindow.WebErrorFeedbackWindow
import com.evvabex.activity.popupwindow.WebMenuWindow
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.AiGlossaryTaskManager
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.HttpHelper
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ThreadUtils
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.WebUaUtils
import com.umeng.analytics.MobclickAgent
import dialog.ActivityLauncher
import app.network.ApiClient
import app.network.JsonUtils
import app.translate.WebImageViewModel
import app.dictionary.WordbookManager
import java.net.URLEncoder
import java.util.ArrayList
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TranslateWebView : WebView {
    constructor(context: Context) : this(context, null)
    /**
     * Secondary constructor bodies run after the property initializers, so vipHelper, transType
     * and the touch fields already hold their initial values here. zhTrans is then overwritten
     * from preferences, defaulting to "zh2auto".
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setBackgroundColor(context.getColor(R.color.web_contain_count_bg))
        val webSettings = settings
        webSettings.javaScriptEnabled = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.mediaPlaybackRequiresUserGesture = false
        webChromeClient = PermissionChromeClient()
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        applyWebSettings()
        setWebContentsDebuggingEnabled(true)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        // Page scripts reach this object as window.js. Only members marked @JavascriptInterface
        // are visible to them, and those members run on a WebView background thread rather than
        // the UI thread.
        addJavascriptInterface(JsBridge(), "js")
        PrejectInstaller.install(this, context)
        // Publishes the interpreter base URL as a page global. sendPost later accepts only actions
        // starting with this same base plus "/". Window globals do not survive a navigation, so
        // loadTranslationJs sets the global again before it injects scripts.
        evaluateJavascript(" window.__CyXyInterpreterHost = '" + UrlManager.getInstance().interpreterBase + "';"
        ) { }
        zhTrans = PreferenceHelper.get(context, "web_trans_zh", "zh2auto") as String
        // getSavedTextZoom already returns a value on the 5-step grid, so the second rounding
        // inside setWebViewFontSize leaves it unchanged.
        setWebViewFontSize(getSavedTextZoom(context))
        // 图片翻译图片结果监听
        vipHelper?.setCallback(object : WebImageViewModel.ResultCallback {
            // jsParam is the JSON the page passed to translateImage. getString throws
            // JSONException when "funcName" or "key" is absent, so both must be present for any
            // reply to reach the page. The key is echoed back unchanged in every reply, success or
            // error.
            override fun onSuccess(result: WebImageTranslateResult, jsParam: JSONObject){
                val funcName = jsParam.getString("funcName").orEmpty()
                val key = jsParam.getString("key").orEmpty()
                // URLEncoder turns characters such as ':', '/' and '?' into %XX forms and spaces
                // into '+'. This keeps the URL from breaking the double-quoted JSON string built
                // next.
                val imageUrl = URLEncoder
                    .encode(result.result_image_url.orEmpty(),
                    "UTF-8"
                )
                // 图片地址经 URL 编码后传给回调函数，由回调函数解码
                val callbackData = """{"code":0,"message":"success","result_image_url":"$imageUrl","key":"$key"}"""
                Logger.d("webImageViewModel", "onTranslateResult: $imageUrl")
                handleToJs(funcName, callbackData)
            }

            // Every branch replies through handleToJs with the original key. Code 1002 is used for
            // the login and VIP outcomes that also start a host action. Code -1 carries a
            // localized message taken from a string resource.
            override fun onError(errCode: String, jsParam: JSONObject) {
                val funcName = jsParam.getString("funcName").orEmpty()
                val key = jsParam.getString("key").orEmpty()
                when (errCode) {
                    WebImageViewModel.ErrorCode.CODE_400004 -> {
                        val callbackData = """{"code":1002,"message":"fail","key":"$key"}"""
                        handleToJs(funcName, callbackData)
                        // Only this code routes to the host's login dialog, passing a null text
                        // and an empty code.
                        onEventListener?.apply {
                            onShowLoginDialog(null, "")
                        }
                    }
                    WebImageViewModel.ErrorCode.CODE_400001 -> {
                        val callbackData = """{"code":1002,"message":"fail","key":"$key"}"""
                        handleToJs(funcName, callbackData)
                        // context must be an Activity here, or the cast throws ClassCastException
                        // before anything starts.
                        ActivityLauncher(context as Activity) {
                            (context as Activity).startActivity(Intent(context, VIPCenterActivity::class.java))
                        }
                    }
                    WebImageViewModel.ErrorCode.CODE_400005 -> {
                        val tips = context.getString(R.string.insufficient_manga_translation_quota)
                        val callbackData = """{"code":1002,"message":"$tips","key":"$key"}"""
                        handleToJs(funcName, callbackData)
                        ActivityLauncher(context as Activity) {
                            (context as Activity).startActivity(Intent(context, VIPCenterActivity::class.java))
                        }
                    }
                    WebImageViewModel.ErrorCode.CODE_400003 -> {
                        val tips = context.getString(R.string.file_size_exceed)
                        val callbackData = """{"code":-1,"message":"$tips","key":"$key"}"""
                        handleToJs(funcName, callbackData)
                    }
                    WebImageViewModel.ErrorCode.CODE_400002 -> {
                        val tips = context.getString(R.string.invalid_image_file)
                        val callbackData = """{"code":-1,"message":"$tips","key":"$key"}"""
                        handleToJs(funcName, callbackData)
                    }
                    "430001" -> {
                        val tips = context.getString(R.string.failed_page)
                        val callbackData = """{"code":-1,"message":"$tips","key":"$key"}"""
                        handleToJs(funcName, callbackData)
                    }
                    "430004" -> {
                        val tips = context.getString(R.string.failed_type)
                        val callbackData = """{"code":-1,"message":"$tips","key":"$key"}"""
                        handleToJs(funcName, callbackData)
                    }
                    "429429" -> {
                        val tips = context.getString(R.string.translation_frequency_limit)
                        val callbackData = """{"code":-1,"message":"$tips","key":"$key"}"""
                        handleToJs(funcName, callbackData)
                    }
                    else -> {
                        val tips = context.getString(R.string.translation_error)
                        val callbackData = """{"code":-1,"message":"$tips","key":"$key"}"""
                        handleToJs(funcName, callbackData)
                    }
                }
            }
        })
    }

    /**
     * Injects the translator at most once per page. scrollAllowed is true only from ACTION_DOWN
     * until ACTION_UP or ACTION_CANCEL, and also before the first touch. scrollHandled stays true
     * until resetTranslateState or loadLocalHtml clears it. Scrolling that continues after the
     * finger lifts, such as a fling, therefore does not start translation, and nothing happens
     * while no listener is set.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (this.onEventListener != null && scrollAllowed && !scrollHandled) {
            scrollHandled = true
            loadTranslationJs()
            onEventListener?.onScrollChanged()
        }
    }

    // 处理触摸滑动，回调滑动距离和抬起时的速度
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = this.onEventListener
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                this.touchStartY = event.y
                this.lastTouchY = event.y
                scrollAllowed = true
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().apply { addMovement(event) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                // deltaY is measured from the previous event and is positive when the finger moves
                // up: lastTouchY 500 and event.y 480 give 20. onActionMove instead receives the
                // absolute current and start positions.
                val deltaY = this.lastTouchY - event.y
                this.lastTouchY = event.y
                // An exact float match skips the callback, so a MOVE that lands back on the start
                // point reports nothing.
                if (event.y != this.touchStartY) {
                    listener?.onActionMove(event.y, this.touchStartY)
                }
                if (deltaY != 0f) {
                    listener?.onScroll(deltaY)
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                velocityTracker?.addMovement(event)
                // computeCurrentVelocity(1000) gives pixels per second, and a negative yVelocity
                // means an upward fling. Without a tracker, for example when no DOWN was seen, the
                // velocity falls back to 0.
                velocityTracker?.computeCurrentVelocity(1000)
                val velocity = velocityTracker?.yVelocity ?: 0f
                listener?.onActionUpOrCancel(velocity)
                velocityTracker?.recycle()
                velocityTracker = null
                scrollAllowed = false
            }
        }
        // The base WebView still handles every event, so the listener only observes touches and
        // never consumes them.
        return super.onTouchEvent(event)
    }
    /**
     * 开启翻译
     */
    fun loadTranslationJs() {
        // setTrans(false) stops both onScrollChanged and startTranslation from injecting, and the
        // host global below is also skipped.
        if (!transEnabled) return
        evaluateJavascript(" window.__CyXyInterpreterHost = '" + UrlManager.getInstance().interpreterBase + "';"
        ) { }
        // 优先从内存取，缺失再从磁盘取
        if (TextUtils.isEmpty(UserManager.getInstance().getTranslateJs())) {
            // Restores both scripts from preferences into UserManager but still starts a network
            // fetch below. The restored copies are used only by later calls, which then take the
            // injectCachedJs branch.
            try {
                val cachedTranslate = PreferenceHelper.get(context, AppConstant.KEY_TRANSLATE_JS, "") as String?
                if (cachedTranslate != null && !TextUtils.isEmpty(cachedTranslate)) {
                    UserManager.getInstance().setTranslateJs(cachedTranslate)
                }
                val cachedPresmart = PreferenceHelper.get(context, AppConstant.KEY_PRESMART_JS, "") as String?
                if (cachedPresmart != null && !TextUtils.isEmpty(cachedPresmart)) {
                    UserManager.getInstance().setPresmartJs(cachedPresmart)
                }
            } catch (e: Exception) {
                Logger.d("loadTranslationJs cache error $e")
            }
            AgentLogger.log("js.fetch start", url)
            // The fetches block, so they run on a new plain thread. A new thread is started on
            // every call that finds the in-memory script empty.
            Thread(Runnable { fetchTranslationJs() }).start()
        } else {
            // post runs the injection on the UI thread after the current event, as the network
            // path also does.
            post { injectCachedJs() }
        }
    }

    /**
     * Runs off the UI thread. Success depends only on translateJS, and presmartJS is stored even
     * when empty. Injection order is presmart, then translate, then the address-bar padding.
     * injectCachedJs uses the opposite order and applies the padding in the translate script's
     * callback. An empty result is tracked and shown as a toast on the UI thread.
     */
    private fun fetchTranslationJs() {
        val translateJS = ApiClient.getInstance().fetch(UrlManager.getInstance().translateJsUrl)
        val presmartJS = ApiClient.getInstance().fetch(UrlManager.getInstance().presmartJsUrl)
        if (!TextUtils.isEmpty(translateJS)) {
            UserManager.getInstance().setTranslateJs(translateJS)
            UserManager.getInstance().setPresmartJs(presmartJS)
            post {
                try {
                    evaluateJavascript("javascript:$presmartJS") { }
                    evaluateJavascript("javascript:$translateJS") { }
                    applyAddressBarFromPrefs()
                    AgentLogger.log("js.inject ok", "from=network")
                } catch (e: Exception) {
                    AgentLogger.log("js.inject fail", "from=network ex=" + e.message)
                }
            }
        } else {
            try {
                post {
                    AgentLogger.log("js.fetch fail", "empty translateJS")
                    DataTrackingUtil.trackSimpleEvent("LoadTranslationJsFail")
                    ToastUtils.showToast(context, context.getString(R.string.translate_js_error))
                }
            } catch (e: Exception) {
                AgentLogger.log("js.fetch fail", "ex=" + e.message)
            }
        }
    }

    /**
     * Runs on the UI thread through post. applyAddressBarFromPrefs waits for the translate
     * script's result callback, so the padding style is written after that script has been
     * evaluated.
     */
    private fun injectCachedJs() {
        evaluateJavascript("javascript:${UserManager.getInstance().getTranslateJs()}") {
            applyAddressBarFromPrefs()
        }
        evaluateJavascript("javascript:${UserManager.getInstance().getPresmartJs()}") {}
        AgentLogger.log("js.inject ok", "from=cache")
    }

    fun applyAddressBarFromPrefs() {
        // If the stored value is not a String, as? falls back to "top". Any unknown string is also
        // treated as top by applyAddressBarPosition.
        val position = PreferenceHelper.get(context, "browser_address_bar_position", "top") as? String ?: "top"
        this.applyAddressBarPosition(position)
    }

    /**
     * Pads the page by 72 px on one side. "bottom" gives padding-top 0 and padding-bottom 72, and
     * every other value gives 72 and 0.
     */
    fun applyAddressBarPosition(addressBarPosition: String) {
        val paddingTop: Int
        val paddingBottom: Int
        val statusBarHeight = 72
        val navBarHeight = 0

        when (addressBarPosition) {
            "top" -> {
                paddingTop = statusBarHeight
                paddingBottom = navBarHeight
            }
            "bottom" -> {
                paddingTop = navBarHeight
                paddingBottom = statusBarHeight
            }
            else -> {
                paddingTop = statusBarHeight
                paddingBottom = navBarHeight
            }
        }

        val bgColor = ContextCompat.getColor(context, R.color.web_address_bar_container_bg)
        // Masking with 0xFFFFFF drops the alpha byte so CSS gets a six-digit hex value: a color of
        // 0xFF336699 becomes "#336699".
        val bgHex = String.format("#%06X", bgColor and 0xFFFFFF)

        // The script reuses one style element found by id, so repeated calls replace the rule
        // instead of stacking new ones. !important lets it override the page's own html padding
        // and background.
        val css = """
            (function() {
                var styleId = 'cyxy-web-padding-style';
                var style = document.getElementById(styleId);
                if (!style) {
                    style = document.createElement('style');
                    style.id = styleId;
                    document.head.appendChild(style);
                }
                style.innerHTML = 'html { padding-top: ${paddingTop}px !important; padding-bottom: ${paddingBottom}px !important; background-color: ${bgHex} !important; }';
            })();
        """.trimIndent()

        evaluateJavascript(css, null)
    }

    fun applyAddressBarBackground() {
        setBackgroundColor(ContextCompat.getColor(context, R.color.web_address_bar_container_bg))
    }

    /**
     * Unlike the scroll path, this call ignores scrollHandled and scrollAllowed; only transEnabled
     * still applies.
     */
    fun startTranslation() {
        loadTranslationJs()
    }

    /*******************************************
     * setters and getters
     *******************************************/

    fun getWebdata(): String? {
        return webdata
    }

    fun setWebdata(webdata: String?) {
        this.webdata = webdata
    }

    fun setLoadData(loadData: Boolean) {
        this.loadingData = loadData
    }

    fun getStyle(): String? {
        return style
    }

    fun setStyle(style: String?) {
        this.style = style
    }

    fun setStartLoadingJS(startLoadingJs: Boolean) {
        this.startLoadingJs = startLoadingJs
    }


    fun setTransType(transType: String) {
        this.transType = transType
    }

    fun getPageId(): String? {
        return pageId
    }

    fun setPageId(pageId: String?) {
        this.pageId = pageId
    }

    fun setAlgorithmMode(algorithmMode: String) {
        this.algorithmMode = algorithmMode
    }


    /**
     * Callbacks from this view to its host. Touch callbacks arrive from onTouchEvent on the UI
     * thread, and bridge-driven ones arrive on the UI thread when the bridge method posts.
     * showSpendCMoney, showLoginDialog, showOpeningPremiumDialog, showOpeningVIPDialog and
     * showEditSuccess call the listener straight from the bridge thread.
     */
    interface OnEventListener {
        fun onScrollChanged()
        fun onScroll(deltaY: Float)
        fun onActionUpOrCancel(velocity: Float)
        fun onActionMove(currentY: Float, startY: Float)
        fun onShowAcademicPop()
        fun onTranslateClick(text: String?)
        fun onTranslating()
        fun onEditClick(text: String, token: String?)
        fun onWebChatClick(text: String)
        fun onWebChatAvailable(available: Boolean)
        fun onRefererChanged(referer: String?)
        /**
         * Filled by sendWebChatStatus from the page's "status", "progress" and
         * "is_content_changed" fields, in that order.
         */
        fun onReadGradeChanged(newLevelGrade: Int, oldLevelGrade: Int, isContentChanged: Boolean)
        fun onZhContentDetected()
        fun onTranslateOpen(text: String?)
        fun onShowLoginDialog(text: String?, code: String?)
        fun onShowPremiumDialog()
        fun onShowVIPDialog(text: String?)
        fun onEditSuccess(src: String, target: String)
        fun onShowCoinsRemindDialog(src: String, target: String)
        fun onCopySub(text: String)
        fun onAiGlossaryExtract(text: String?)
        fun onSearchClick(text: String)
        fun onTranslateRemainChanged()
        fun onWebContentChanged(pageId: String)
        fun onTranslationFeedback(feedback: String?)
        fun onWordSelected(word: String)
        /**
         * Receives View.VISIBLE when the page reports 0 and View.GONE for any other value. The
         * empty default body lets hosts ignore it.
         */
        fun hideTranslateButton(visibility: Int) {}
    }

    /**
     * 重新加载网页翻译器
     */
    fun reloadWebTranslator() {
        evaluateJavascript("window.reloadWebTranslator()", null)
    }

    /**
     * 把结果回传给 H5 的回调函数（切到主线程执行），funcName 为空时只记日志。
     */
    private fun handleToJs(funcName: String, data: String) {
        if (funcName.isNullOrEmpty()) {
            Logger.e("webImageViewModel", "图片翻译回调方法名为空，无法回传结果 | data=$data")
            return
        }
        // data is a JSON object literal, so the evaluated text is a plain call such as
        // cb({"code":0,"message":"success","key":"k1"}) that passes the object directly, not as a
        // string.
        val logInfo = "$funcName($data)"
        Logger.d("webImageViewModel", "javascript: $logInfo")
        post { evaluateJavascript(logInfo, null) }
    }

    /**
     * data is placed inside double quotes without escaping, so callers must pass text free of
     * unescaped quotes, backslashes and line breaks. Every call also records a tracking event with
     * the current URL.
     */
    fun sendWebContentToJs(data: String) {
        val js = "javascript:window.getWebContent(\"$data\")"
        evaluateJavascript(js, null)

        val json = JSONObject().apply {
            put("url", url)
            put("user_id", UserManager.getInstance().getUserId())
        }
        DataTrackingUtil.trackEventObject("vector_webpage", json)
    }

    /*******************************************
     * setters
     *******************************************/

    fun setOnEventListener(listener: OnEventListener?) {
        onEventListener = listener
    }

    fun setTranslate(isTranslate: Boolean) {
        translating = isTranslate
    }

    fun isTranslate(): Boolean {
        return translating
    }

    fun setFinishedTranslate(finished: Boolean) {
        finishedTranslate = finished
    }

    fun isLoadData(): Boolean {
        return this.loadingData
    }
    fun isFinishedTranslate():Boolean{
        return finishedTranslate
    }

    fun setReadModeOriginalUrl(reader: String?) {
        this.readModeOriginalUrl = reader
    }

    fun setReadModeUrl(localHtml: String?) {
        this.readModeUrl = localHtml
    }

    fun setTrans(openTrans: Boolean) {
        transEnabled = openTrans
    }

    fun getTransType(): String {
        return transType
    }

    /**
     * 重置所有翻译状态标志
     */
    fun resetTranslateState() {
        // goBackTo calls this after a history jump. Clearing scrollHandled lets the next touch
        // scroll inject the translator again on the page it returns to.
        translating = false
        finishedTranslate = false
        loadingData = false
        lineDrawingSupported = false
        startLoadingJs = false
        scrollHandled = false
    }

    /**
     * 根据历史记录位置进行前进/后退操作
     * @param step 负数表示后退的步数，-1 时直接调用 history.back()
     */
    private fun jsGoBackOrForward(step: Int) {
        if (step == -1) {
            evaluateJavascript("history.back()", null)
        } else {
            evaluateJavascript("history.go($step)", null)
        }
    }

    fun getZhTrans(): String {
        return this.zhTrans
    }

    fun setZhTrans(zhTrans: String) {
        this.zhTrans = zhTrans
    }

    fun getWebLanguage(): String? {
        return this.webLanguage
    }

    fun setWebLanguage(webLanguage: String?) {
        this.webLanguage = webLanguage
    }

    fun getOnEventListener(): OnEventListener? {
        return onEventListener
    }

    fun setOnTranslateFinishCallback(callback: (() -> Unit)?) {
        this.onTranslateFinishCallback = callback
    }

    fun getOnTranslateFinishCallback(): (() -> Unit)? {
        return onTranslateFinishCallback
    }

    fun openAddGlossary() {
        val intent = Intent(context, AddGlossaryEntryActivity::class.java)
        intent.putExtra("source", glossarySource)
        (context as Activity).startActivity(intent)
    }

    /**
     * 后退到最近的有效网页
     * @param reverse 是否进行后退操作
     */
    fun goBackTo(reverse: Boolean, url: String?): Boolean {
        // 查看当前历史记录，若为空或向回滚退无法滚退，返回 false
        if (!canGoBack()) return false
        val webBackForwardList = copyBackForwardList() ?: return false
        val size = webBackForwardList.size
        if (size <= 1) return false
        val currentIndex = webBackForwardList.currentIndex
        // Index 0 means no entry lies behind the current one.
        if (currentIndex <= 0) return false

        // 获取当前历史记录项中的URL
        val currentItem = webBackForwardList.currentItem
        val currentItemUrl = currentItem?.url

        // 遍历历史记录，找到最近的有效网页
        for (i in currentIndex - 1 downTo 0) {
            val currentItemAtIndex = webBackForwardList.getItemAtIndex(i)
            val itemUrl = currentItemAtIndex?.url

            // The current URL is rejected as a target, so repeated entries of the same page are
            // stepped over in one jump.
            if (isValidReferer(itemUrl, currentItemUrl)) {
                // steps is negative. With currentIndex 4 and the nearest valid entry at 2, steps
                // is -2 and the page runs history.go(-2). An entry directly behind gives -1, which
                // uses history.back().
                val steps = i - currentIndex
                if (canGoBackOrForward(steps)) {
                    // With reverse false the method only reports whether such an entry exists,
                    // without navigating, notifying or resetting state.
                    if (reverse) {
                        onEventListener?.onRefererChanged(itemUrl)
                        jsGoBackOrForward(steps)
                        resetTranslateState()
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * 判断能否前进到有效网页
     */
    fun goForwardTo(url: String?): Boolean {
        // 查看当前历史记录，若为空或无法前进，返回 false
        if (!canGoForward()) return false
        // Only checks and never navigates. Unlike goBackTo, index 0 is accepted here because
        // entries may still lie ahead.
        val webBackForwardList = copyBackForwardList() ?: return false
        val size = webBackForwardList.size
        if (size <= 1) return false
        val currentIndex = webBackForwardList.currentIndex
        if (currentIndex < 0) return false

        // 获取当前历史记录项中的URL
        val currentItem = webBackForwardList.currentItem
        val currentItemUrl = currentItem?.url

        // 遍历历史记录，找到有效网页
        for (i in currentIndex + 1 until size) {
            val currentItemAtIndex = webBackForwardList.getItemAtIndex(i)
            val itemUrl = currentItemAtIndex?.url
            if (isValidReferer(itemUrl, currentItemUrl)) {
                return true
            }
        }
        return false
    }

    /**
     * Rejects blank URLs, about:blank, the empty base64 HTML data URL, both reader-mode URLs and
     * the target itself. An empty target accepts any URL that passes the earlier checks. A null
     * readModeUrl never matches, because url is non-null at that point.
     */
    private fun isValidReferer(url: String?, target: String?): Boolean {
        if (url.isNullOrEmpty() || TextUtils.equals(url, "about:blank")) return false
        if (TextUtils.equals(url, "data:text/html;charset=utf-8;base64,")) return false
        if (TextUtils.equals(url, readModeUrl)) return false
        if (TextUtils.equals(url, readModeOriginalUrl)) return false
        return target.isNullOrEmpty() || !TextUtils.equals(url, target)
    }

    /*******************************************
     * 内部类
     *******************************************/

    private class PermissionChromeClient : WebChromeClient() {
        /**
         * Grants exactly the resources the page requested, on the main thread through ThreadUtils.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            ThreadUtils.postToMainThread {
                val resources = request.resources
                request.grant(resources)
            }
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Tracker sees the progress before the base client handles it.
            Tracker.onProgressChanged(this, view, newProgress)
            super.onProgressChanged(view, newProgress)
        }
    }

    /**
     * Declared inner so each bridge member reads this view's fields, listener and context.
     */
    inner class JsBridge {
        /**
         * The JSON is built with string templates and no escaping. When user info is missing,
         * username and avatar become the literal text null inside quotes.
         */
        @get:JavascriptInterface
        val userData: String
            get() {
                if (null != context) {
                    val configuration = context.resources.configuration
                    return """{"device_id": "${SdkUtil.getDeviceId(context)}","lang": "${configuration.locale.language}","trans_type": "${transType}","user": {"username":"${UserManager.getInstance().getUserInfo()?.name}", "avatar_url":"${UserManager.getInstance().getUserInfo()?.avatar}","_id":"${UserManager.getInstance().getUserId()}","ostype":"android"}}"""
                }
                return ""
            }

        @JavascriptInterface
        fun getVersionCode(): Int = KeyboardUtils2.getVersionCode(context)

        @get:JavascriptInterface
        val userAgent: String
            get() = "{\"ostype\":\"android\"}"

        /**
         * rc "0" reports chat as available and error_code "422005" reports it unavailable. Any
         * other response leaves the listener untouched.
         */
        @JavascriptInterface
        fun checkWebChat(json: String) {
            if (TextUtils.equals("0", JsonUtils.parseString(json, "rc"))) {
                post {
                    onEventListener?.onWebChatAvailable(true)
                }
            } else if (TextUtils.equals(JsonUtils.parseString(json, "error_code"), "422005")) {
                post {
                    onEventListener?.onWebChatAvailable(false)
                }
            }
        }

        @JavascriptInterface
        fun selTranslate(src: String?) {
            if (TextUtils.isEmpty(src)) return
            post {
                onEventListener?.onTranslateClick(src)
            }
        }

        /**
         * 翻译
         */
        @JavascriptInterface
        fun selTranslateV2(src: String?) {
            Logger.d("selTranslateV2 $src")
            // Without a token the selection is dropped and LoginWindowActivity opens with request
            // code 2110, which the host Activity's onActivityResult receives. The cast requires
            // context to be an Activity.
            if (TextUtils.isEmpty(UserManager.getInstance().getToken(context))) {
                (context as Activity).startActivityForResult(
                    Intent(context, LoginWindowActivity::class.java),
                    2110
                )
                return
            }
            if (!TextUtils.isEmpty(src)) {
                post {
                    onEventListener?.onTranslateOpen(src)
                }
            }
        }

        /**
         * 获得当前用户选中的词
         */
        @JavascriptInterface
        fun getCurrentWord(text: String) {
            post {
                onEventListener?.onWordSelected(text)
                MobclickAgent.onEvent(context, "click_word_at_web")
            }
        }

        @JavascriptInterface
        fun showToast(text: String?) {
            if (!TextUtils.isEmpty(text)) {
                ToastUtils.showToast(context, text)
            }
        }

        /**
         * Progress from 50 to 99 sets translating and calls onTranslating once; reports of 60 then
         * 80 notify only on 60. 100 marks the page finished, and values below 50 change nothing.
         */
        @JavascriptInterface
        fun changeProgress(progress: Int) {
            post {
                if (progress in 50..99 && !isTranslate()) {
                    setTranslate(true)
                    onEventListener?.onTranslating()
                } else if (progress == 100) {
                    setFinishedTranslate(true)
                }
            }
        }

        /**
         * Reports that carry a page_id other than the current pageId are ignored, so late reports
         * from a replaced page do not reach the host.
         */
        @JavascriptInterface
        fun sendWebChatStatus(status: String?) {
            if (status != null) {
                val `object` = JSONObject(status)
                val pageId = JsonUtils.optString(`object`, "page_id")
                if (!TextUtils.equals(pageId, getPageId())) {
                    return
                }
                post {
                    onEventListener?.onReadGradeChanged(
                        JsonUtils.optInt(`object`, "status"),
                        JsonUtils.optInt(`object`, "progress"),
                        JsonUtils.optBoolean(`object`, "is_content_changed")
                    )
                }
            }
        }

        @JavascriptInterface
        fun sendPageID(id: String) {
            // Unlike sendWebContentChange, this only records the id and notifies nobody.
            setPageId(id)
        }

        @JavascriptInterface
        fun sendWebContentChange(id: String) {
            setPageId(id)
            post {
                onEventListener?.onWebContentChanged(id)
            }
        }

        /**
         * Only a WebContainerActivity host can open the reader; any other host just logs and
         * skips.
         */
        @JavascriptInterface
        fun openReader() {
            post {
                val activity = KeyboardUtils2.findActivity(context)
                val host = activity as? WebContainerActivity
                if (host == null) {
                    Logger.d("TranslateWebView", "openReader: host is not WebContainerActivity, skip")
                    return@post
                }
                WebReaderEntry.openReader(host)
            }
        }

        @JavascriptInterface
        fun copyText(selectStr: String?) {
            if (!TextUtils.isEmpty(selectStr)) {
                KeyboardUtils2.copyToClipboard(context, selectStr)
                ToastUtils.showToast(context, R.string.copy_complete)
                MobclickAgent.onEvent(context, "click_copy_from_web_select")
            }
        }

        /**
         * The listener call is posted, but the analytics event is sent at once on the bridge
         * thread.
         */
        @JavascriptInterface
        fun searchText(selectStr: String?) {
            if (selectStr == null || TextUtils.isEmpty(selectStr)) return
            post {
                onEventListener?.onSearchClick(selectStr)
            }
            MobclickAgent.onEvent(context, "click_search_from_web_select")
        }

        /**
         * params must parse as a JSON object. Any exception, including a malformed params value,
         * is dropped without logging.
         */
        @JavascriptInterface
        fun trackEvent(dataStr: String?) {
            try {
                if (TextUtils.isEmpty(dataStr)) return
                val params = JsonUtils.parseString(dataStr, "params")
                val action = JsonUtils.parseString(dataStr, "action")
                if (TextUtils.isEmpty(params)) {
                    DataTrackingUtil.trackSimpleEvent(action)
                } else {
                    DataTrackingUtil.trackEventObject(action, JSONObject(params))
                }
            } catch (e: Exception) {
            }
        }

        @JavascriptInterface
        fun appLog(logMsg: String?) {
            if (logMsg != null) {
                Logger.i("jsLog", logMsg)
            }
        }

        /**
         * VIP users open the entry screen at once. Otherwise login (2113) or the VIP center (2114)
         * starts with the text saved in glossarySource, so a later call to the public
         * openAddGlossary can prefill it. The analytics event is sent in all three cases.
         */
        @JavascriptInterface
        fun addGlossary(selectStr: String?) {
            if (!TextUtils.isEmpty(selectStr)) {
                if (UserManager.getInstance().isVip()) {
                    glossarySource = selectStr!!
                    openAddGlossary()
                } else if (TextUtils.isEmpty(UserManager.getInstance().getToken(context))) {
                    (context as Activity).startActivityForResult(Intent(context, LoginWindowActivity::class.java), 2113)
                    glossarySource = selectStr!!
                } else {
                    (context as Activity).startActivityForResult(Intent(context, VIPCenterActivity::class.java), 2114)
                    glossarySource = selectStr!!
                }
                DataTrackingUtil.trackEvent("press_words_add_glossary", "words", selectStr)
            }
        }

        /**
         * Saves the raw selection JSON for wordbookBo's onChecked and checks the word with a pair
         * key. Selection language "en" with webLanguage2 "zh" gives "en2zh", while language "zh"
         * with webLanguage1 "en" gives "zh2en". The answer arrives later through onChecked.
         */
        @JavascriptInterface
        fun addNotebook(selection: String?) {
            if (!TextUtils.isEmpty(selection)) {
                setCurrentSelection(selection!!)
                val word = JsonUtils.parseString(selection, "word")
                val language = JsonUtils.parseString(selection, "language")
                val targetLanguage = LanguageManager.getInstance().webLanguage2.language_code
                val toLanguage = if (TextUtils.equals(language, LanguageManager.getInstance().webLanguage2.language_code))
                    LanguageManager.getInstance().webLanguage1.language_code
                else targetLanguage
                wordbookBo.checkWordExists(word, language + "2" + toLanguage)
            }
        }

        /**
         * Uses runOnUiThread instead of post, so context must be an Activity.
         */
        @JavascriptInterface
        fun editTranslation(src: String?, target: String?) {
            if (!TextUtils.isEmpty(src)) {
                (context as Activity).runOnUiThread {
                    onEventListener?.onEditClick(src!!, target)
                }
            }
        }

        @JavascriptInterface
        fun copySentence(targetStr: String?) {
            if (!TextUtils.isEmpty(targetStr)) {
                KeyboardUtils2.copyToClipboard(context, targetStr)
                ToastUtils.showToast(context, R.string.copy_complete)
                MobclickAgent.onEvent(context, "click_select_sentence_from_web_select")
            }
        }

        /**
         * Runs once per stored page copy: while webdata is non-empty, later calls return at once.
         * The url argument is used only as the base URL for the fetched HTML.
         */
        @JavascriptInterface
        fun loadLocalHtml(url: String?) {
            if (!TextUtils.isEmpty(getWebdata())) return
            post {
            // getUrl is read inside post because WebView methods must run on the UI thread, and
            // the blocking fetch then runs on its own thread.
            val pageUrl = getUrl()
            Thread{
                val htmlStr = ApiClient.getInstance().fetch(pageUrl)
                if (null != getContext() && !TextUtils.isEmpty(htmlStr)) {
                    setWebdata(htmlStr)
                    post {
                        settings.defaultTextEncodingName = "UTF-8"
                        setTranslate(false)
                        setFinishedTranslate(false)
                        setLoadData(true)
                        // History is cleared and the fetched HTML is loaded with the page-supplied
                        // base so relative links resolve against it. Clearing scrollHandled lets
                        // the next touch scroll inject the translator into the new document.
                        clearHistory()
                        Tracker.loadDataWithBaseURL(this@TranslateWebView, url, getWebdata()!!, "text/html", "UTF-8", null)
                        scrollHandled = false
                    }
                }
            }.start()
            }
        }

        /**
         * Only strings starting with "javascript:" are run, through Tracker.loadUrl on the UI
         * thread.
         */
        @JavascriptInterface
        fun loadJS(jsStr: String?) {
            if (!TextUtils.isEmpty(jsStr) && jsStr!!.startsWith("javascript:")) {
                post {
                    Tracker.loadUrl(this@TranslateWebView, jsStr!!)
                }
            }
        }

        @JavascriptInterface
        fun sendPost(action: String?, dataStr: String?, method: String, key: String?) {
            // 只发往应用自己的接口地址（即交给页面脚本的 __CyXyInterpreterHost）
            if (action == null || !action.startsWith(UrlManager.getInstance().interpreterBase + "/")) return
            // method names the page function that receives the result (resType in
            // sendTranslateRequest). Each request gets its own thread.
            Thread(Runnable { sendTranslateRequest(dataStr, action, this@TranslateWebView, key, method) })
                .start()
        }

        @JavascriptInterface
        fun showSpendCMoney(text1: String, text2: String) {
            onEventListener?.onShowCoinsRemindDialog(text1, text2)
        }

        @JavascriptInterface
        fun showAcademic() {
            post {
                onEventListener?.onShowAcademicPop()
            }
        }

        /**
         * Returns the raw field, which may be empty. Requests and page-stay reports use
         * getEffectiveAlgorithmMode instead.
         */
        @JavascriptInterface
        fun getAlgorithmMode(): String {
            return algorithmMode
        }

        /**
         * Only responses named "getCurrentWebContent" are handled, matched by name alone. A
         * non-zero rc, blank content or unparsable JSON shows the same failure toast. Otherwise
         * the trimmed content goes to onCopySub.
         */
        @JavascriptInterface
        fun onJsResponseHandler(dataStr: String?) {
            if (dataStr == null || dataStr.isBlank()) return
            try {
                val root = JSONObject(dataStr)
                val name = root.optString("name")
                if (!TextUtils.equals(name, "getCurrentWebContent")) return
                val rc = root.optInt("rc", -1)
                if (rc != 0) {
                    post {
                        ToastUtils.showToast(context, context.getString(R.string.ai_glossary_error_submit_failed))
                    }
                    return
                }
                val data = root.optJSONObject("data")
                val content = data?.optString("content").orEmpty()
                val cleanContent = content.trim()
                if (cleanContent.isEmpty()) {
                    post {
                        ToastUtils.showToast(context, context.getString(R.string.ai_glossary_error_submit_failed))
                    }
                    return
                }
                post {
                    onEventListener?.onCopySub(cleanContent)
                }
            } catch (e: Exception) {
                Logger.d("onJsResponseHandler error:" + e.message)
                post {
                    ToastUtils.showToast(context, context.getString(R.string.ai_glossary_error_submit_failed))
                }
            }
        }

        /**
         * Reuses onScrollChanged to tell the host that loading ended.
         */
        @JavascriptInterface
        fun cancelLoading() {
            post {
                onEventListener?.onScrollChanged()
            }
        }

        @JavascriptInterface
        fun closeView() {
            if (context != null) {
                ((this@TranslateWebView.context) as Activity).finish()
            }
        }

        /**
         * The work moves to the UI thread. trackTranslateImage starts the translation, and the
         * result returns through the callback set in the constructor.
         */
        @JavascriptInterface
        fun translateImage(paramsString: String?) {
            post {
                trackTranslateImage(paramsString)
            }
        }

        @JavascriptInterface
        fun hideTranslateButton(finishTrans: Int) {
            post { onEventListener?.hideTranslateButton(if (finishTrans == 0) VISIBLE else GONE) }
        }

        /**
         * zhTrans defaults to "zh2auto", so onZhContentDetected fires only after the host has set
         * it empty and the page reports "zh".
         */
        @JavascriptInterface
        fun WebContentLanguage(language: String?) {
            if (!TextUtils.isEmpty(language)) {
                setWebLanguage(language)
                if (TextUtils.isEmpty(getZhTrans()) && TextUtils.equals("zh", language)) {
                    post {
                        onEventListener?.onZhContentDetected()
                    }
                }
            }
        }

        /**
         * "zh2auto" expands using the second web language, for example "zh2en" when that code is
         * "en". Any other stored value is returned as is.
         */
        @JavascriptInterface
        fun getZhTransType(): String {
            return if (getZhTrans() == "zh2auto") "zh2" + LanguageManager.getInstance().webLanguage2.language_code
            else getZhTrans()
        }

        /**
         * Only sets a flag, which resetTranslateState clears again.
         */
        @JavascriptInterface
        fun isSupportLineDrawing() {
            lineDrawingSupported = true
        }

        @JavascriptInterface
        fun sendQuoteSentenceWebChat(sentence: String) {
            post {
                onEventListener?.onWebChatClick(sentence)
            }
        }

        @JavascriptInterface
        fun sendTranslationFeedback(feedback: String?) {
            post {
                onEventListener?.onTranslationFeedback(feedback)
            }
        }

        /**
         * The finished flag is set on the bridge thread, while the host callback runs on the UI
         * thread.
         */
        @JavascriptInterface
        fun TranslateFinish() {
            setFinishedTranslate(true)
            post {
                onTranslateFinishCallback?.invoke()
            }
        }

        /**
         * Posting ensures the lazily created feedback window is first built on the UI thread.
         */
        @JavascriptInterface
        fun showErrorFeedbackDialog(text: String?, token: String? ) {
            post {
                AgentLogger.log("error feedback", "title=$text tips=$token url=$url")
                if (context != null) {
                    webErrorFeedbackWindow.show(text, token, url, transType)
                }
            }
        }

        /**
         * The bridge picks an overload by argument count, so one-argument calls land here with an
         * empty code.
         */
        @JavascriptInterface
        fun showLoginDialog(text: String?) {
            val uid = UserManager.getInstance().getUserId()
            AgentLogger.log("blocked login", "user_id=" + uid.ifEmpty { "EMPTY" } + " text=" + text)
            onEventListener?.onShowLoginDialog(text, "")
        }

        @JavascriptInterface
        fun showLoginDialog(text: String?, token: String?) {
            val uid = UserManager.getInstance().getUserId()
            AgentLogger.log("blocked login", "code=" + token + " user_id=" + uid.ifEmpty { "EMPTY" } + " text=" + text)
            onEventListener?.onShowLoginDialog(text, token)
        }

        @JavascriptInterface
        fun showOpeningPremiumDialog() {
            AgentLogger.log("blocked premium")
            onEventListener?.onShowPremiumDialog()
        }

        @JavascriptInterface
        fun showOpeningVIPDialog(text: String?) {
           AgentLogger.log("blocked vip", "text=" + text)
            onEventListener?.onShowVIPDialog(text)
        }

        @JavascriptInterface
        fun showEditSuccess(text1: String, text2: String) {
            onEventListener?.onEditSuccess(text1, text2)
        }

        @JavascriptInterface
        fun toOfficeAccountPage(status: String?) {
        }

        @JavascriptInterface
        fun extractGlossaryByAI(text: String?) {
            // AI 提取术语按钮点击：上报埋点，没有进行中的任务时交给监听处理
            post {
                val json = JSONObject()
                try {
                    json.put("url", this@TranslateWebView.url)
                    json.put("user_id", UserManager.getInstance().getUserId())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                DataTrackingUtil.trackEventObject("click_ai_gen_glossary_at_pressmenu", json)
                if (!AiGlossaryTaskManager.hasPendingTask()) {
                    onEventListener?.onAiGlossaryExtract(text)
                } else {
                    ToastUtils.showToast(this@TranslateWebView.context, this@TranslateWebView.context.getString(R.string.ai_glossary_error_multiple))
                }
            }
        }
    }

    /**
     * 发送统计埋点
     */
    private fun trackTranslateImage(paramsString: String?) {
        // type 1 is reported as a manga translation and any other value as a picture translation.
        // user_type is "svip", "vip" or "free" depending on the stored user info. The coroutine
        // then asks vipHelper to translate, with the current URL or "".
        if (paramsString != null) {
            val jsParam = JSONObject(paramsString)
            val data = JSONObject()
            val type = JsonUtils.optInt(jsParam, "type")
            try {
                val imgUrl = JsonUtils.optString(jsParam, "ocr_image_url")
                val type = JsonUtils.optInt(jsParam, "type")
                data.put("page_url", this.url)
                data.put("image_url", imgUrl)
                data.put("user_id", UserManager.getInstance().getUserId())
                data.put("type", type)
                val userInfo = UserManager.getInstance().getUserInfo()
                if (userInfo != null && userInfo.isVIP) {
                    data.put("user_type", if (userInfo.vip_type == "svip") "svip" else "vip")
                } else {
                    data.put("user_type", "free")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (type == 1) {
                DataTrackingUtil.trackEventObject("web_manga_translation", data)
            } else {
                DataTrackingUtil.trackEventObject("web_pic_translation", data)
            }
            // 图片翻译请求
            CoroutineScope(Dispatchers.Main).launch { vipHelper?.translateImage(jsParam, url ?: "") }
        }
    }

    /**
     * 发送翻译请求，并把结果回传给 H5
     */
    private fun sendTranslateRequest(
        dataStr: String?,
        action: String?,
        webView: TranslateWebView,
        key: String?,
        resType: String
    ) {
        // Runs on the thread started by sendPost. Auth requests get the effective model and a
        // tracking event. A set style is added to every request and, for translator requests, is
        // also reported together with the selected glossary names.
        try {
            val `object` = JSONObject(dataStr)
            if (action != null && action.contains("page/auth")) {
                val mode = webView.getEffectiveAlgorithmMode()
                `object`.put("model", mode)
                webView.trackWebTranslationPageAuth(mode)
            }
            if (webView.getStyle() != null) {
                `object`.put("style", webView.getStyle())
                if (null != action && action.contains("page/translator")) {
                    webView.post {
                        val trackObject = JSONObject()
                        trackObject.put("url", url)
                        trackObject.put("user_id", UserManager.getInstance().getUserId())
                        trackObject.put("prompt", webView.getStyle())
                        // The common dictionary name is listed first and the web glossary name
                        // second; null names are left out.
                        val multiDictList: MutableList<String?> = ArrayList()
                        val translationSettings = AppSession.getInstance()
                        val selectedWebGlossary =
                            translationSettings.selectedWebGlossary
                        val webDictName = selectedWebGlossary?.name1
                        val selectedCommonGlossary =
                            translationSettings.webCommonDict
                        val commonDictName = selectedCommonGlossary?.name1
                        if (commonDictName != null) {
                            multiDictList.add(commonDictName)
                        }
                        if (webDictName != null) {
                            multiDictList.add(webDictName)
                        }
                        trackObject.put("dict_name", multiDictList)
                        DataTrackingUtil.trackEventObject("web_page_translate_with_prompt", trackObject)
                    }
                }
            }

            // dict_name is always attached, even as an empty object when no glossary is selected.
            // The web glossary goes under common_dict and the text glossary under custom_dict.
            val calledSettings = AppSession.getInstance()
            val calledSelectedWebGlossary = calledSettings.selectedWebGlossary
            val calledWebGlossaryName = calledSelectedWebGlossary?.nameRequest
            val calledSelectedTextGlossary = AppSession.getInstance().selectedTextGlossary
            val calledTextGlossaryName = calledSelectedTextGlossary?.nameRequest
            val dictObject = JSONObject()
            if (null != calledWebGlossaryName) {
                dictObject.put("common_dict", JSONArray().put(calledWebGlossaryName))
            }
            if (null != calledTextGlossaryName) {
                dictObject.put("custom_dict", JSONArray().put(calledTextGlossaryName))
            }
            `object`.put("dict_name", dictObject)
            // A blocking post. An empty result falls through to the retry branch.
            val result = ApiClient.getInstance().post(
                "token YOUR_API_TOKEN",
                action ?: "", `object`
            )
            val userId = UserManager.getInstance().getUserId().let { it.ifEmpty { "EMPTY" } }
            if (!TextUtils.isEmpty(result)) {
                val resultObject = JSONObject(result)
                val rc = resultObject.optString("rc", "")
                // A missing rc counts as success, and only a non-empty rc other than "0" marks a
                // failure.
                val isTransFail = rc.isNotEmpty() && rc != "0"
                if (action != null && action.contains("page/auth")) {
                    // The three remaining counters are stored only when the premium field is
                    // present. Hosts then refresh through onTranslateRemainChanged.
                    if (resultObject.has("premium_model_translate_remain")) {
                        EvvaBex.getInstance().premiumModelTranslateRemain =
                            resultObject.getInt("premium_model_translate_remain")
                        EvvaBex.getInstance().freeTranslateRemain =
                            resultObject.getInt("free_translate_remain")
                        EvvaBex.getInstance().pointRemain =
                            resultObject.getInt("point_remain")
                        post {
                            onEventListener?.onTranslateRemainChanged()
                        }
                        AgentLogger.log("auth ok", "user_id=$userId premium=" + resultObject.optInt("premium_model_translate_remain") + " free=" + resultObject.optInt("free_translate_remain") + " point=" + resultObject.optInt("point_remain"))
                    } else {
                        AgentLogger.log("auth fail", "user_id=$userId rc=$rc error_code=" + resultObject.optString("error_code", "") + " resp=$result")
                    }
                } else if (action != null && action.contains("page/translator") && isTransFail) {
                    AgentLogger.log("translate fail", "user_id=$userId rc=$rc error_code=" + resultObject.optString("error_code", "") + " resp=$result")
                }
                // The page's key is added so the response can be matched to its request. The whole
                // object is then passed as the argument of resType on the UI thread.
                resultObject.put("key", key)
                val js = "javascript:$resType($resultObject)"
                post { Tracker.loadUrl(webView, js) }
            } else {
                // The request goes back to the page's sendPosts function with its original
                // arguments instead of being retried here.
                post { retryPostTranslate(webView, action, dataStr, resType, key) }
                AgentLogger.log("send retry", "empty resp url=$action")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AgentLogger.log("send fail", "url=$action ex=" + e.message)
        }
    }

    /**
     * A blank field falls back to the selected AI model's value, or "" when none is selected.
     */
    private fun getEffectiveAlgorithmMode(): String {
        var mode = this.algorithmMode
        if (mode.isBlank()) {
            mode = AppSession.getInstance().selectedAiModel?.value ?: ""
        }
        return mode
    }

    /**
     * Called from the worker thread, so the URL is read inside post on the UI thread.
     */
    private fun trackWebTranslationPageAuth(model: String) {
        post {
            try {
                val json = JSONObject()
                json.put("url", url ?: "")
                json.put("theme_id", "none")
                json.put("model", model)
                json.put("read_vehicle_type", "webview")
                DataTrackingUtil.trackEventObject("web_translation_page_auth", json)
            } catch (e: Exception) {
                Logger.d("trackWebTranslationPageAuth err=" + e.message)
            }
        }
    }

    private fun retryPostTranslate(
        webView: TranslateWebView,
        action: String?,
        dataStr: String?,
        resType: String,
        key: String?
    ) {
        // Arguments are placed in single-quoted JS strings without escaping, and a null action or
        // key becomes the text 'null'.
        Tracker.loadUrl(webView,"javascript:sendPosts('$action','$dataStr','$resType','$key')")
        val json = JSONObject().apply {
            put("url", url)
            put("user_id", UserManager.getInstance().getUserId())
        }
        DataTrackingUtil.trackEventObject("web_translate_retry", json)
    }

    private fun applyWebSettings() {
        val settings = settings
        WebUaUtils.stripWebViewMarker(settings)
    }

    fun setNightMode(isNight: Boolean) {
        if (isNight) {
            // Each set… method writes the value field of a window.__CyXy… object. The `|| {}`
            // keeps an object the page already created, so other fields on it survive.
            evaluateJavascript(
                "window.__CyXyDarkMode = window.__CyXyDarkMode || {}; window.__CyXyDarkMode.value = true;"
            ) {}
            return
        }
        evaluateJavascript(
            "window.__CyXyDarkMode = window.__CyXyDarkMode || {}; window.__CyXyDarkMode.value = false;"
        ) {}
    }

    fun setTranslationShow(showTransMode: String) {
        evaluateJavascript(
            "window.__CyXyTransMode = window.__CyXyTransMode || {}; window.__CyXyTransMode.value = '" + showTransMode + "';"
        ) {}
    }

    fun setRetainTag(retainTag: Int) {
        // The number is sent as a string: 1 becomes '1'.
        evaluateJavascript(
            "window.__CyXyRetainTag = window.__CyXyRetainTag || {}; window.__CyXyRetainTag.value = '" + retainTag + "';"
        ) {}
    }

    fun setTargetStyle(style: String) {
        evaluateJavascript(
            "window.__CyXyTargetStyle = window.__CyXyTargetStyle || {}; window.__CyXyTargetStyle.value = '" + style + "';"
        ) {}
    }

    fun setTargetBgColor(rgba: String) {
        evaluateJavascript(
            "window.__CyXyTargetBgColor = window.__CyXyTargetBgColor || {}; window.__CyXyTargetBgColor.value = '" + rgba + "';"
        ) {}
    }

    fun setTargetBgColorAuto(isAuto: Boolean) {
        // The flag is sent as the string '1' or '0', not as a boolean.
        evaluateJavascript(
            "window.__CyXyEnableSimilarLangStyle = window.__CyXyEnableSimilarLangStyle || {}; " +
                    "window.__CyXyEnableSimilarLangStyle.value = '" + (if (isAuto) "1" else "0") + "';"
        ) {}
    }

    /**
     * 在主线程设置相近语言的背景色
     */
    fun setTargetBgColorAutoColor(rgba: String) {
        // Posting lets callers on any thread use this, since evaluateJavascript must run on the UI
        // thread.
        post { applySimilarLangBgColor(rgba) }
    }

    private fun applySimilarLangBgColor(bgColor: String) {
        evaluateJavascript(
            "window.__CyXySimilarLangBgColor = window.__CyXySimilarLangBgColor || {}; " +
                    "window.__CyXySimilarLangBgColor.value = '" + bgColor + "';"
        ) {}
    }

    fun setTargetTextColor(rgba: String) {
        evaluateJavascript(
            "window.__CyXyTargetTextColor = window.__CyXyTargetTextColor || {}; window.__CyXyTargetTextColor.value = '" + rgba + "';"
        ) {}
    }

    /**
     * 按 5% 的步长换算后设置 WebView textZoom（80-160%）。
     */
    fun setWebViewFontSize(fontLevel: Int) {
        // The level is rounded onto the zoom grid, so 112 becomes 110 and 300 becomes 160.
        settings.setSupportZoom(true)
        settings.textZoom = toTextZoomStep(fontLevel)
    }

    /**
     * Reading this property sends a request to the page, and the answer comes back through
     * onJsResponseHandler. The random request_id is sent but not checked on return.
     */
    val currentWebContent: Unit
        get() {
            val requestId = UUID.randomUUID().toString()
            evaluateJavascript("getCurrentWebContent({request_id:'$requestId'})", null)
    }

    fun getWebChatStatus() {
        evaluateJavascript("window.getWebChatStatus()", null)
    }

    fun getCurrentSelection(): String = currentSelection

    fun setCurrentSelection(selection: String) {
        this.currentSelection = selection
    }

    private var algorithmMode: String = ""
    /**
     * Holds the raw selection JSON from addNotebook, which onChecked parses again.
     */
    private var currentSelection = ""
    private var glossarySource = ""
    private var onEventListener: OnEventListener? = null
    private var onTranslateFinishCallback: (() -> Unit)? = null
    /**
     * A non-empty value makes loadLocalHtml return early.
     */
    private var webdata: String? = null
    private var loadingData = false
    private var translating = false
    private var finishedTranslate = false
    private var style: String? = null
    private var startLoadingJs = false
    /**
     * Set by onScrollChanged and cleared by resetTranslateState and loadLocalHtml, limiting
     * injection to once per page.
     */
    private var scrollHandled = false
    private var readModeUrl: String? = null
    private var readModeOriginalUrl: String? = null
    private var lineDrawingSupported = false
    /**
     * Both values are fixed when the view is created, so one view equals one reading session for
     * reportPageStay.
     */
    val readSessionId: Long = HttpHelper.newReadSessionId()
    private val sessionStartTime: Long = HttpHelper.now()
    /**
     * Guards reportPageStay so an explicit call followed by destroy reports only once.
     */
    private var pageStayReported = false

    override fun destroy() {
        // The report runs before super.destroy, while url can still be read.
        reportPageStay()
        super.destroy()
    }

    fun reportPageStay() {
        if (pageStayReported) return
        pageStayReported = true
        // The duration is measured with HttpHelper.now from construction to the first report.
        val duration = HttpHelper.now() - sessionStartTime
        HttpHelper.reportPageStay(duration, readSessionId, url ?: "", getEffectiveAlgorithmMode())
    }

    fun getReadModeUrl(): String? {
        return readModeUrl
    }

    fun getReadModeOriginalUrl(): String? {
        return readModeOriginalUrl
    }


    /** 成员变量，首次调用时初始化 */
    val wordbookBo: WordbookManager by lazy {
        // Created on first use, normally the first addNotebook call. context must be an Activity.
        WordbookManager(context as Activity, object : WordbookManager.WordbookListener {
            override fun onRemoved() {
                ToastUtils.showToast(context, "已移除")
            }

            override fun onAdded(newWord: NewWord) {
                ToastUtils.showToast(context, "已添加")
            }

            // Answers checkWordExists. A word already collected is removed; otherwise it is added
            // with the same pair-key rule as addNotebook.
            override fun onChecked(collected: Boolean, wordId: String) {
                try {
                    val selection = JSONObject(getCurrentSelection())
                    val word = JsonUtils.optString(selection, "word")
                    val language = JsonUtils.parseString(getCurrentSelection(), "language")
                    var toLanguage = LanguageManager.getInstance().webLanguage2.language_code
                    if (TextUtils.equals(language, LanguageManager.getInstance().webLanguage2.language_code)) {
                        toLanguage = LanguageManager.getInstance().webLanguage1.language_code
                    }
                    if (collected) {
                        wordbookBo.removeWord(wordId)
                        MobclickAgent.onEvent(context, "rm_wordbook_from_web")
                        return
                    }
                    val text = JsonUtils.optString(selection, "text")
                    // Without sentence text the word is saved alone with empty context and offsets
                    // 0 and 0.
                    if (TextUtils.isEmpty(text)) {
                        wordbookBo.addWord(word, language + "2" + toLanguage, "", "", "", 0, 0)
                    } else {
                        // offset must hold at least two integers, read as the start and end
                        // positions. A missing array throws, and the catch below only logs it.
                        val offset = JsonUtils.optJSONArray(selection, "offset")
                        wordbookBo.addWord(
                            word, language + "2" + toLanguage, text,
                            JsonUtils.optString(selection, "orig_url"), JsonUtils.optString(selection, "id"),
                            offset.getInt(0), offset.getInt(1)
                        )
                    }
                    MobclickAgent.onEvent(context, "add_wordbook_from_web_select")
                } catch (e: Exception) {
                    Logger.d(e.message)
                }
            }
        })
    }
    /** 成员变量，首次调用时初始化 */
    val webErrorFeedbackWindow: WebErrorFeedbackWindow by lazy {
        // Built on first use. showErrorFeedbackDialog reaches it inside post, so it is created on
        // the UI thread.
        val activity = context as Activity
        WebErrorFeedbackWindow(activity)
    }

    /**
     * Starts empty and is replaced by sendPageID or sendWebContentChange.
     */
    private var pageId: String? = ""

    private var zhTrans = ""

    private var webLanguage: String? = ""
    /**
     * Read once at construction and changed only by setTransType. userData sends it to the page as
     * trans_type.
     */
    private var transType: String = LanguageManager.getInstance().webLanguagePair
    private var vipHelper: WebImageViewModel? = WebImageViewModel()
    // 全文翻译是否允许加载 translationJs，默认开启
    private var transEnabled = true
    // 主线程触摸状态（仅 onTouchEvent 访问）
    private var touchStartY = 0f
    private var lastTouchY = 0f
    private var scrollAllowed = true
    private var velocityTracker: VelocityTracker? = null

    companion object {
        /**
         * Zoom percent for font levels 0 to 4; every entry already lies on the 5-step grid.
         */
        private val TEXT_ZOOM_LEVELS = intArrayOf(80, 85, 100, 115, 130)

        /**
         * 读取保存的 textZoom；没有保存时按字号档位（0-4）换算，结果与保存值不同时写回。
         */
        fun getSavedTextZoom(context: Context): Int {
            // A stored -1 means no zoom has been saved. The old font level, default 2, is clamped
            // to 0–4 and mapped, so level 2 gives 100 and level 7 gives 130.
            val saved = PreferenceHelper.get(context, "WEB_VIEW_TEXT_ZOOM", -1) as Int
            val zoom = if (saved == -1) {
                val level = (PreferenceHelper.get(context, WebMenuWindow.KEY_FONT_LEVEL, 2) as Int).coerceIn(0, 4)
                TEXT_ZOOM_LEVELS[level]
            } else {
                toTextZoomStep(saved)
            }
            // Writes back only when the value changed, so a stored 103 is saved as 105 and a
            // stored 100 is left alone.
            if (zoom != saved) {
                PreferenceHelper.put(context, "WEB_VIEW_TEXT_ZOOM", zoom)
            }
            return zoom
        }

        /**
         * 限制在 80-160 之间并按 5 取整
         */
        fun toTextZoomStep(zoom: Int): Int {
            // Clamps to 80–160 and rounds to the nearest multiple of 5. 82 gives (82−78)/5 = 0, so
            // 80; 83 gives 1, so 85; 160 gives 16, so 160; 40 is clamped to 80.
            return ((zoom.coerceIn(80, 160) - 78) / 5).coerceIn(0, 16) * 5 + 80
        }
    }

}
