/*
 * Hosts a translating web page together with its address bar, bottom bar, chat view, editing view
 * and popups, and routes user actions from them to the web view. Most public entry points return
 * early until the `initialized` flag is set. reloadWeb2 is the shared reload path used after
 * login, mode changes and menu changes: it clears the page content and translation mode, then
 * serves a cached copy or loads the URL. The web menu is built fresh on each call from the current
 * state, and its listener sends choices back to web view setters and reloads. destroyWeb cancels
 * the coroutine job and tears the web view down in a fixed order.
 */
package com.evvabex.activity.view.webtranslate

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.activity.reader.entry.BrowserReaderProbe
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.UserInfo
import com.evvabex.activity.popupwindow.AIGlossaryGeneratingPopupWindow
import com.evvabex.activity.popupwindow.WebBuyVipWindow
import com.evvabex.activity.popupwindow.WebMenuWindow
import com.evvabex.activity.utils.Ao3HostManager
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ShareUtils
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.WebArchiveResolver
import com.evvabex.activity.utils.WebUaUtils
import com.evvabex.activity.view.CustomInputView

import org.json.JSONObject

import popup.AccessStatus
import popup.GetQuotaPopup
import popup.GlossaryPicker
import popup.LoginPromptPopup
import popup.VipTipPopup
import popup.WebAiStatusHolder
import popup.WebEditPanel
import popup.WebLoginPanel

import app.network.ApiUrls

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CompletableJob

/**
 * Fields are filled in during setup. Callers should check `initialized` or use the public methods,
 * which guard on it, before relying on the lateinit views.
 */
class WebTranslateLayoutV2 : FrameLayout {

    /**
     * Posts to the main looper. clearCallbacks drops every message queued on it, while
     * onDetachedFromWindow removes only the show and hide runnables.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var webAddressBar: WebAddressBarView
    private lateinit var webBottomBar: WebBottomBarView

    private var webLoadingLayout: View? = null

    private var iconView: ImageView? = null

    private lateinit var webChatView: WebChatView

    private lateinit var webTranslationEditingView: WebTranslationEditingView

    private var contentLayout: LinearLayout? = null

    // WebView
    lateinit var webView: TranslateWebView

    private var promotionClick: TextView? = null

    private var callback: EditCallback? = null
    private var customInputView: CustomInputView? = null

    /**
     * Guard checked at the top of most public methods. While false, calls such as reloadWeb2,
     * showWebMenu and handleBackPress do nothing or return a neutral value.
     */
    private var initialized = false

    private var loginPanel: WebLoginPanel? = null
    private var dataSource: WebEditPanel? = null
    private var isAutoTranslate: Boolean = false

    /**
     * Written by setNightMode and passed to WebMenuWindow when the menu is built.
     */
    private var isFirstLoad = false

    private var pendingRunnable: Runnable? = null

    private var scheduledRunnable: Runnable? = null

    private var autoReadMode: Boolean = false

    private var lastLoadTime = 0L

    private var cachedCutUrl: String? = null

    private val handler = Handler()
    private val showRunnable: Runnable
    private val hideRunnable: Runnable

    private var lastUrl2: String? = null

    private var isLoaded: Boolean = false

    private var hasStyleChange = false

    private var isBackPressed = false

    private var historyEnabled = false
    private var hasOfflineMode = false

    /**
     * Replaced by a new window on every showWebMenu call.
     */
    private var popupWindow: WebMenuWindow? = null
    private var chatPanel: GlossaryPicker? = null
    private var AiAskStatus: WebAiStatusHolder? = null
    /**
     * A null value is passed to the menu as AccessStatus.LOADING. onAiAskClick branches on it.
     */
    private var availabilityState: AccessStatus? = null
    private var userId = ""

    private var dictName: String? = null

    private var originalUrl: String = ""

    private var networkReceiver: BroadcastReceiver? = null

    /**
     * Checked by both showPremiumDialog and showVipDialog, so neither opens while this dialog
     * reports it is showing.
     */
    private var premiumDialog: WebBuyVipWindow? = null

    private var downloadStatusListener: VipTipPopup? = null

    private var glossaryStatus: LoginPromptPopup? = null

    private var glossaryPopup: AIGlossaryGeneratingPopupWindow? = null

    private var currentDomain: String = ""

    /**
     * A SupervisorJob lets one failing child coroutine fail without cancelling its siblings.
     * destroyWeb cancels this job, which cancels every coroutine started in coroutineScope.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Dispatchers.Main.immediate runs work at once when the caller is already on the main thread,
     * instead of re-posting it.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(
        Dispatchers.Main
            .immediate
            .plus(job)
    )

    private var clipDownloader: ExtractorClipDownloader? = null

    private var currentState: Int = 0

    private var archiveResolver: WebArchiveResolver? = null

    // ---------------------------------------------- Click Events ----------------------------------------------
    private var callback2: WebTranslateCallback? = null

    /**
     * Returns null before initialization. Otherwise it hides the bottom bar's "more" alert and
     * returns the new menu, leaving it to the caller to show it.
     */
    fun showWebMenu(): WebMenuWindow? {
        if (!initialized) {
            return null
        }

        webBottomBar.setMoreAlertVisibility(View.GONE)

        val webStatus = getWebDownloadingStatus()

        // Current values are passed as constructor arguments, so each menu reflects the state at
        // the moment it is built. The cast requires the view's context to be an Activity.
        popupWindow = WebMenuWindow(context as Activity,
            this,
            webUrl,
            currentDomain,
            webView.readModeOriginalUrl,
            webView.zhTrans,
            isFirstLoad,
            autoReadMode,
            hasOfflineMode,
            historyEnabled,
            availabilityState ?: AccessStatus.LOADING,
            webStatus)


        // Each callback either changes a web view setting directly or triggers a reload through
        // reloadWeb2 or reloadWithUrl.
        popupWindow!!.setListener(object : WebMenuWindow.WebMenuListener {
            override fun onStateChanged(checked: Boolean) {
            }

            override fun onFirstAction() {
                handleMenuAction()
            }

            override fun onButtonClick(buttonType: String) {
                dismissWebMenu()
            }

            // Side panels and the menu are closed before the jump, so the page scrolls with
            // nothing covering it.
            override fun onPositionSelected(position: String) {
                closeSidePanels()
                dismissWebMenu()
                webView.jumpToPosition(position)
            }

            override fun onBgColorChanged(bgPosition: Int) {
                setUrlHint(getDictNameAt(bgPosition))
                webView.setTargetBgColor(getWebTextBg())
            }

            override fun onFontSizeChanged(fontPosition: Int) {
                webView.setWebViewFontSize(fontPosition)
            }

            override fun onStyleChanged(style: String) {
                setSourceText(style)
                webView.setTargetStyle(style)
            }

            // The "no translation" notice appears only when leaving translate mode.
            // setTrans(false) clears historyEnabled, and the translate-mode and model controls are
            // hidden before switching to ORIGINAL.
            override fun onOriginalModeSelected() {
                if (isTranslateMode()) {
                    webBottomBar.showNoTransText(resources.getString(R.string.url_in_no_trans))
                }

                setTrans(false)

                webBottomBar.setTranslateModeVisibility(View.GONE)
                webBottomBar.setModelContainerVisibility(View.GONE)
                switchTranslateMode(TranslateMode.ORIGINAL)
            }

            override fun onCloseClick() {
                callback?.onClose2()
            }

            // For VIP users it sends an analytics event carrying the page URL and user id, then
            // requests the page content. A failure while building the JSON is printed, and the
            // event is still sent. Non-VIP users are sent to VIPCenterActivity with isShowSvip
            // set.
            override fun onGenerateGlossaryClick() {
                if (UserManager.getInstance().isVip()) {
                    val generateAIGlossary = JSONObject()
                    try {
                        generateAIGlossary.put("url", getCurrentUrl())
                        generateAIGlossary.put("user_id", UserManager.getInstance().userId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    DataTrackingUtil.trackEventObject("click_ai_gen_glossary_at_browsermenu", generateAIGlossary)
                    webView.getCurrentWebContent()
                } else {
                    val intent = Intent(context, VIPCenterActivity::class.java)
                    intent.putExtra("isShowSvip", true)
                    context.startActivity(intent)
                }
            }

            override fun onAiAskClick() {
                // Only AVAILABLE and LOAD_COMPLETE open the panel and close the menu. NOT_MEMBER
                // creates a GetQuotaPopup. Every other state, including null, is ignored.
                when (availabilityState) {
                    AccessStatus.AVAILABLE, AccessStatus.LOAD_COMPLETE -> {
                        showAiAskPanel()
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

            override fun onFullscreenToggle() {
                setFullscreen(true)
            }

            // A new translation type needs a full reload so the page is translated again with it.
            override fun onTransTypeChanged(type: String) {
                webView.setTransType(type)
                reloadWeb2(true)
            }

            // Order: reloadWithUrl runs first, then the choice is saved under "web_trans_zh" and
            // applied to the web view. A second reload through reloadWeb2 follows only in
            // translate mode.
            override fun onZhTransChanged(type: String) {

                reloadWithUrl()
                PreferenceHelper.putString(context, "web_trans_zh", type)
                webView.setZhTrans(type)
                if (isTranslateMode()) reloadWeb2(true)
            }

            // Turns on the offline-web flag on the shared EvvaBex instance before refreshing the
            // page state.
            override fun onSaveOfflineClick() {
                DataTrackingUtil.trackSimpleEvent("click_save_offline_menu_btn")
                EvvaBex.getInstance().setShowOfflineWeb(true)
                refreshPageState()
            }


            override fun onTextColorChanged(targetTextColorPosition: Int) {
                setTitleHint(getDictNameAt(targetTextColorPosition))
                webView.setTargetTextColor(getWebLoadingText())
            }

            override fun onBgColorAutoChanged(autoPosition: Int) {
                setLastError(getDictNameAt(autoPosition))
                webView.setTargetBgColorAutoColor(getWebTextColor())
            }

            override fun onFavoriteRemoved() {
                setFaved(false)
            }

            override fun onShareClick() {
                ShareUtils.requestShare(context, getCurrentUrl(), getPageTitle(), webView)
            }
        })

        return popupWindow!!
    }

    /**
     * Shows nothing before initialization, while the dialog is already up, or when the context is
     * not an Activity or that Activity is finishing or destroyed.
     */
    fun showPremiumDialog() {

        if (!initialized) {
            return
        }

        if (premiumDialog != null && premiumDialog!!.isDialogShowing()) {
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


        // Posting defers the dialog to a later pass of the view's message queue, after the current
        // call returns.
        post { showOpeningPremiumDialog(activity) }
    }


    /**
     * A dark_mode_judge resource value of exactly "1" turns night mode on, and any other value
     * turns it off. Applying the target style is posted to the web view's queue. Any exception is
     * logged and swallowed.
     */
    fun loadTranslate() {
        try {
            Logger.d("loadTranslate$webUrl")

            if (TextUtils.equals(context.getString(R.string.dark_mode_judge), "1")) {
                setNightMode(true)
            } else {
                setNightMode(false)
            }
            webView.post { applyTargetStyle() }
        } catch (e: Exception) {
            Logger.d("loadTranslate error" + e.message)
        }

    }


    /**
     * Same guards as showPremiumDialog, including the check on premiumDialog. The source is
     * forwarded to showOpeningVIPDialog.
     */
    fun showVipDialog(source: String?) {


        if (!initialized) {
            return
        }

        if (premiumDialog != null && premiumDialog!!.isDialogShowing()) {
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

        post { showOpeningVIPDialog(activity, source) }
    }

    /**
     * Returns true when the back press was consumed by the editing view, the chat view or the page.
     */
    fun handleBackPress(): Boolean {
        if (!initialized) return false

        // Priority order: a visible editing view is hidden first. Next the chat view may consume
        // the press when shouldPassBack is false. Only then does the web view try to go back.
        if (webTranslationEditingView.visibility == View.VISIBLE) {
            webTranslationEditingView.hide()
            return true
        }
        if (!webChatView.shouldPassBack()) {
            return true
        }
        // The web view decides from its own history and webUrl whether going back is possible.
        // False lets the host handle the press.
        val handled = webView.handleGoBack(true, webUrl)
        if (handled) {
            return true
        }

        return false
    }

    fun openTranslationSetting(type: CustomInputView.InputMode) {
        Logger.d("WebTranslateLayoutV2", "openTranslationSetting type=$type")
        openSettingPage(type)
    }

    /**
     * Clears the pending URLs on every resume once initialized.
     */
    fun onWebResume() {
        if (!initialized) return
        clearPendingUrls()
    }

    /**
     * A null userInfo leaves the stored userId unchanged. After that the page reloads, the chat
     * panel refreshes if it exists, and the bottom bar shows the logged-in state.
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
        if (!initialized) return

        traceLoadingBegin("reloadWeb(isLoad=$isLoad)", webUrl)

        // Page data and content are cleared, and the translate mode is reset, before any load
        // starts, so the new load begins empty.
        webView.setWebdata("")
        webView.resetWebContent()

        resetTranslateMode()

        // With isLoad, state is reset and a cached copy is tried first. A true result from
        // requestCacheWeb ends the load there.
        if (isLoad) {
            resetWebState()

            Logger.d("reloadWeb :$webUrl")
            if (!requestCacheWeb()) {
                // Load the url again when the web view shows another page, otherwise just reload it
                val currentUrl = webView.url
                val targetUrl = webUrl
                val needLoadInBrowser =
                    !targetUrl.isNullOrEmpty() && (currentUrl.isNullOrEmpty() || currentUrl == "about:blank" || currentUrl != targetUrl)
                if (needLoadInBrowser) {
                    // The load goes through Tracker.loadUrl rather than calling loadUrl on the
                    // view directly.
                    Tracker.loadUrl(webView, targetUrl)
                } else {
                    webView.reload()
                }
            } else {
                Logger.d("reloadWeb :\u526a\u85cf")
            }

        } else {
            // Without isLoad, only the cache is tried, and its result is ignored.
            requestCacheWeb()
        }

        // These refreshes run in both branches after the load decision.
        requestFavoriteStatus()

        webAddressBar.refresh()

        getGlossary()
        getStyle()

    }

    /**
     * Removes every queued callback and message on mainHandler, including the show and hide
     * runnables. The separate `handler` is not touched.
     */
    fun clearCallbacks() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Order matters: the receiver, glossary popup, coroutine job, clip downloader and reader probe
     * are released before the web view is destroyed. Any exception from the outer steps is printed
     * and stops the remaining steps.
     */
    fun destroyWeb() {
        try {
            unregisterGlossaryReceiver()

            glossaryPopup?.dismissPopup()
            glossaryPopup = null
            job.cancel()

            clipDownloader?.destroy()
            clipDownloader = null


            BrowserReaderProbe.detach(webView)

            saveWebViewState()

            // Tear down the web view only when it was ever created
            if (::webView.isInitialized) {
                // Callbacks and listeners are cleared before destroy, so nothing calls back into
                // this layout from a dead view.
                webView.releaseTranslation()
                try {
                    webView.setOnTranslateFinishCallback(null)
                    webView.setOnEventListener(null)

                    clearWebCallbacks()

                    // Removing the view from its parent before destroy() keeps the destroyed view
                    // out of the hierarchy.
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
     * Null until a page is set. reloadWeb2 compares it with the web view's current URL.
     */
    private var webUrl: String? = null

    /**
     * Backed by originalUrl.
     */
    val title: String
        get() = originalUrl

    fun getWebUrl(): String? {
        return webUrl
    }

    /**
     * Same as loadWebPage, but with an empty browser id and a final argument of true instead of
     * false.
     */
    fun loadWebUrl(first: String?, url: String) {
        setWebUrl2(first, url, "", true, true)
    }

    /**
     * A checked web address turns style editing off. Otherwise style editing turns on only once a
     * page is loaded, and when none is loaded it stays as it is. The page always reloads, and
     * errors are logged.
     */
    fun setTranslateState(translateChecked: Boolean, webAddrChecked: Boolean) {
        if (!initialized) return
        try {
            updateAiModelButton(translateChecked)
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
     * Pending show and hide runnables are removed so they do not run against a detached view.
     * Listeners are released before the superclass detaches.
     */
    override fun onDetachedFromWindow() {
        mainHandler.removeCallbacks(hideRunnable)
        mainHandler.removeCallbacks(showRunnable)
        dictName = null
        releaseListeners()
        super.onDetachedFromWindow()
    }

    fun loadWebPage(input: String?, webUrl: String, browserId: String, showTransBtn: Boolean) {
        setWebUrl2(input, webUrl, browserId, showTransBtn, false)
    }

    /**
     * hasStyleChange is stored before the load starts, so the load sees the new value.
     */
    fun loadBrowserPage(input: String?, webUrl: String, browserId: String, showTransBtn: Boolean, showAdvLiveSet: Boolean) {
        this.hasStyleChange = showAdvLiveSet
        loadWebPage(input, webUrl, browserId, showTransBtn)
    }

    fun setAutoReadMode(autoMode: Boolean) {
        this.autoReadMode = autoMode
    }


    /**
     * Enables cookies and sets the app source query value. If no hosts are configured, only the
     * fixed fallback host receives it. Otherwise each listed host receives view_adult=true and the
     * same value. flush writes the cookies to persistent storage.
     */
    fun setCookies(webView: WebView) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val cookieValue: String = WebUaUtils.getAppSourceQuery()

        val ao3 = Ao3HostManager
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
     * Writes hasOfflineMode, which showWebMenu passes to the menu. setURLfaved writes the same
     * field.
     */
    fun setFaved(state: Boolean) {
        this.hasOfflineMode = state
    }

    /**
     * Ignored before initialization. The flag is stored in isFirstLoad and forwarded to the web
     * view's night mode.
     */
    fun setNightMode(isFirstLoad: Boolean) {
        if (!initialized) return
        this.isFirstLoad = isFirstLoad
        webView.setNightMode(isFirstLoad)
    }

    /**
     * The stored listener is kept in callback2.
     */
    fun setOnChatActionListener(listener: WebTranslateCallback) {
        callback2 = listener
    }

    /**
     * The menu's close action calls onClose2 on this listener.
     */
    fun setOnWebTranslationListener(listener: EditCallback) {
        callback = listener
    }

    /**
     * Stored as historyEnabled, which the menu receives.
     */
    fun setTrans(historyEnabled: Boolean) {
        this.historyEnabled = historyEnabled
    }

    fun setURLfaved(url: Boolean) {
        this.hasOfflineMode = url
    }

    /**
     * A null user leaves userId as it was.
     */
    fun setUser(user: UserInfo?) {
        if (user != null) {
            this.userId = user.id
        }
    }

    /**
     * Null or empty input is ignored. Text that is not a URL is appended to BING_SEARCH_URL, so
     * "cats" loads BING_SEARCH_URL followed by "cats".
     */
    fun setWebUrl(url: String?) {
        if (url.isNullOrEmpty()) return
        if (SdkUtil.isURL(url)) {
            loadWebPage("", url, "", true)
        } else {
            loadWebPage("", ApiUrls.BING_SEARCH_URL + url, "", true)
        }
    }

    /**
     * Registered with setOnChatActionListener.
     */
    interface WebTranslateCallback {
        fun onChatOpened()

        fun onChatTranslate(text: String?, result: String?)

        fun onChatReply(text: String?, content: String?)

        fun onChatCopy(text: String?)

        fun onChatSend()

        fun onCancel()

        fun onAutoTranslateChanged(x: Boolean)

        fun onDismiss()
    }

    /**
     * Registered with setOnWebTranslationListener.
     */
    interface EditCallback {
        fun onEditConfirmed(content: String, update: String?)

        fun onClose2()

        fun onDismiss()
    }

    companion object
}
