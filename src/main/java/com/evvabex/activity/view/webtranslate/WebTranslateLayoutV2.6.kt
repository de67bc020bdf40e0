/*
 * Hosts a web page inside a FrameLayout together with an address bar, a bottom bar and a
 * translation-style input, and keeps the page's state in its own fields. SPA navigation events
 * update webUrl, the address bar, login state, favorites and navigation buttons, then post a
 * deferred check that may switch to a cached offline copy. refreshPageInfo reads the title and URL
 * back from the web view and hides the loading indicator only once a real title exists. When the
 * address bar sits at the bottom, its offset and margin follow the bottom bar. Several methods
 * return early until `initialized` is true, so that flag must be set before they have any effect.
 */
package com.evvabex.activity.view.webtranslate

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.AiGlossaryTaskManager
import com.evvabex.activity.utils.AiModelRepository
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.OfflinePages
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.WebArchiveResolver
import com.evvabex.activity.view.CustomInputView
import com.evvabex.activity.view.TranslateStylePanel
import addressbar.AddressBarPosition
import popup.AccessStatus
import popup.WebEditPanel

class WebTranslateLayoutV2 : FrameLayout {
    private var dataSource: WebEditPanel? = null
    private var contentView: View? = null
    private var callback: EditCallback? = null
    private var availabilityState: AccessStatus? = null
    private var initialized: Boolean = false
    private var webUrl: String? = null
    private var addressBarAnimator: ValueAnimator? = null
    private var currentState: Int = 0
    private var hasOfflineMode: Boolean = false
    private var historyEnabled: Boolean = false
    private var isFirstLoad: Boolean = false
    private var autoReadMode: Boolean = false
    private var isBackPressed: Boolean = false
    private var isSpaNavigating: Boolean = false
    private var isAutoTranslate: Boolean = false
    private var isDownloading: Boolean = false
    /**
     * Compared, after OfflinePages.normalizeUrl, with the URL reached by SPA navigation; a match
     * means this page is already the cached one, so no cache switch is tried.
     */
    private var cachedCutUrl: String? = null
    /**
     * Set to the navigated URL in onSpaNavigation and reset to null once a cached copy is used
     * instead.
     */
    private var dictName: String? = null
    private var lastLoadTime: Long = 0
    private var userId: String = ""
    /**
     * Holds the page title, not a URL; refreshPageInfo stores "" for a null title and treats "" or
     * about:blank as title not ready.
     */
    private var originalUrl: String = ""
    private var lastSelectedWord: String = ""
    private var lastVisitUrl: String = ""
    private var pendingDeeplink: String = ""
    private var lastError: String = ""
    private var currentDomain: String = ""
    private var cacheWriter: WebArchiveResolver? = null
    private var webChatView: WebChatView? = null
    private lateinit var styleEdittext: CustomInputView
    private var webLoadingBg: ImageView? = null
    private lateinit var webAddressBar: WebAddressBarView
    private lateinit var webBottomBar: WebBottomBarView
    private lateinit var addressBarContainer: LinearLayout
    private lateinit var webviewTranslateLayout: ViewGroup
    private lateinit var promotionLayout: LinearLayout
    private var lastTranslatedText: String? = null
    private var editDialog: TranslateStylePanel? = null
    private var bubblePopup: TranslateStylePanel? = null
    /**
     * Bound to the main looper so showRunnable and hideRunnable run on the UI thread;
     * onSpaNavigation removes showRunnable from it when it switches to a cached page.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val hideRunnable: Runnable
    private val showRunnable: Runnable

    companion object

    interface EditCallback {
        fun onEditConfirmed(url: String?, text: String?)
        fun onClose2()
        fun onDismiss()
    }

    /**
     * Scans the models in order and selects the first whose value is "model_multi:v4"; if none
     * matches, the current web model is left unchanged.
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
     * Clears the field even when no view was attached, so a later call does nothing.
     */
    private fun removeContentView() {
        val view = contentView
        if (view != null) {
            webviewTranslateLayout.removeView(view)
        }
        contentView = null
    }

    /**
     * Sets the global offline-web flag before it hides the promotion and opens the menu.
     */
    private fun onOfflineWebClick(view: View) {
        Tracker.onClick(view)
        EvvaBex.getInstance().setShowOfflineWeb(true)
        promotionLayout.setVisibility(GONE)

        showWebMenu()
    }

    /**
     * Only a bottom address bar with a visible bottom bar copies the bar's translationY, so the
     * two slide together; every other case resets it to 0 so no stale offset remains.
     */
    private fun updateAddressBarTranslation() {
        if (webAddressBar.getPosition() != AddressBarPosition.BOTTOM) {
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
     * Only ever raises the bottom margin: with margin 0 and a target of 56 px it becomes 56, while
     * a margin of 80 is kept. Any running animator is cancelled first so it cannot overwrite the
     * new margin.
     */
    private fun adjustAddressBarMargin() {
        if (webAddressBar.getPosition() == AddressBarPosition.BOTTOM) {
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
     * Same flow as onOfflineWebClick: set the offline flag, hide the promotion, show the menu.
     */
    private fun onOfflineWebButtonClick(view: View) {
        Tracker.onClick(view)
        EvvaBex.getInstance().setShowOfflineWeb(true)
        promotionLayout.setVisibility(View.GONE)

        showWebMenu()
    }

    private fun syncMoreButtonAnimation() {
        if (!initialized) return

        val hasTask = AiGlossaryTaskManager.hasPendingTask()

        // The loading animation stops only when there is no pending glossary task, availability is
        // not LOADING and auto-translate is off; any one of these keeps it running.
        if (!hasTask && availabilityState != AccessStatus.LOADING && !isAutoTranslate) {
            AgentLogger.logAct("WebTranslateLayoutV2: syncMoreButtonAnimationWithTask stop")
            webBottomBar.clearLoadingAnimation()
        } else {
            AgentLogger.logAct("WebTranslateLayoutV2: syncMoreButtonAnimationWithTask start")
            webBottomBar.startLoadingAnimation()
        }
    }

    /**
     * Runs in a fixed order: reapply the keyboard locale, save the web view state, inject the
     * page-mark script, then notify the callback's onDismiss.
     */
    private fun onPageLoaded() {
        KeyboardUtils2.applyLocale(getContext())
        this.saveWebViewState()

        Tracker.loadUrl(webView, "javascript:cyPageMark()")

        callback?.onDismiss()
    }

    private fun onStyleFocusChanged(v: View?, hasFocus: Boolean) {
        Tracker.onFocusChange(v, hasFocus)
        // If the selected model allows styles (styleEnable == 1), focus stays; otherwise focus is
        // dropped and the input switches to AI-model mode. With no model, nothing happens.
        if (hasFocus) {
            if (AppSession.getInstance().webAiModel != null) {
                val aiModel = AppSession.getInstance().webAiModel
                if (aiModel != null && aiModel.styleEnable == 1) return

                styleEdittext.setEditTextFocus(false)
                updateInputMode(CustomInputView.InputMode.AIMODEL, null, false)
            }
        }
    }

    private fun onSpaNavigation(url: String?) {
        if (!initialized) {
            return
        }

        // 跳过无效 URL
        if (url == null || url.length == 0 || !url.startsWith("http")) {
            return
        }

        // Skips the current URL, the read-mode URL and any navigation during a download, so the
        // address bar and state are not refreshed twice for one page.
        if (TextUtils.equals(webUrl, url) || TextUtils.equals(webView.getReadModeUrl(), url) || isDownloading) {
            return
        }

        Logger.d("WebTranslateLayoutV2", "syncSpaNavigation " + webUrl + " -> " + url)

        // 路径不同时清除待处理的 URL
        val isSamePath = isSamePath(url)

        // Pending URLs are kept when only the query or fragment differs and are cleared once the
        // path changes.
        if (!isSamePath) {
            clearPendingUrls()
        }

        // 更新当前 URL
        webUrl = url
        webAddressBar.setUrl(url)
        updateLoginState(false)
        requestFavoriteStatus()
        updateNavButtons()

        dictName = url
        postHideTip(2500)

        // 延迟判断是否需要切到缓存正文
        webView.post(Runnable {
            // Drops a stale run: after a quick A→B navigation, A's runnable sees webUrl == B and
            // returns.
            if (!TextUtils.equals(webUrl, url)) return@post

            val finalSavedUrl: String? = cachedCutUrl

            if (finalSavedUrl != null
                && (OfflinePages.normalizeUrl(finalSavedUrl) == OfflinePages.normalizeUrl(url))
            ) {
                return@post
            }

            // A true result means the offline copy was used, so the pending show runnable is
            // cancelled and dictName cleared.
            if (requestCacheWeb()) {
                Logger.d("WebTranslateLayoutV2", "syncSpaNavigation: 命中本地剪藏，切离线正文 url=" + url)
                mainHandler.removeCallbacks(showRunnable)
                dictName = null
            }
        })
    }

    private fun updateNavButtons() {
        webBottomBar.setBackEnabled(webView.canGoBack(false, webUrl))
        webBottomBar.setForwardEnabled(webView.canGoForward(webUrl))
    }

    /**
     * Applies in order: enable and visibility flags, hint, language pair, model icon, glossary,
     * style. An exception is printed and skips every later step.
     */
    private fun refreshStyleInput() {
        val limitGlossaryIcon = R.drawable.icon_setting_limit_glossary
        try {
            styleEdittext.setEditTextEnabled(true)
            styleEdittext.setStyleButVisibility(true)
            styleEdittext.setTranslateSetContainerVisibility(true)
            styleEdittext.setEditTranslateStyleContainerVisibility(false)
            styleEdittext.setEditTranslateNullStyleContainerVisibility(false)

            val hint = getContext().getString(R.string.edit_style_hint)
            styleEdittext.setEditTextHint(hint)

            val fromLanguage = LanguageManager.getInstance().webLanguage1.language_name
            val toLanguage = LanguageManager.getInstance().webLanguage2.language_name
            styleEdittext.setLanguagePair(fromLanguage, toLanguage)

            // 1. AI大模型 始终显示
            val aiModel = AppSession.getInstance().webAiModel
            if (aiModel != null) {
                styleEdittext.setModelIcon(aiModel.modelIcon)
            }

            // 2. 限定词库 根据用户是否开通会员
            val isVip = UserManager.getInstance().isVip

            if (isVip) {
                val commonDict = AppSession.getInstance().webCommonDict

                val commonDicticon = if ((commonDict != null)) commonDict.icon else ""

                val customDict = AppSession.getInstance().webCustomDict

                // Keeps only the first character, e.g. "Medical" gives "M"; an empty name throws
                // here and the catch skips the style section.
                val customDictiname = if ((customDict != null)) customDict.name.substring(0, 1) else ""

                // Falls back to the limit icon when neither dictionary gives an icon or initial;
                // non-VIP users always get it.
                if ((commonDicticon.length == 0) && (customDictiname.length == 0)) styleEdittext.setGlossaryInfo(null, null, limitGlossaryIcon, true)
                else styleEdittext.setGlossaryInfo(commonDicticon, customDictiname, null, true)
            } else {
                styleEdittext.setGlossaryInfo(null, null, limitGlossaryIcon, true)
            }

            // 3. 翻译风格 始终显示

            val style = AppSession.getInstance().webStyle

            // With no style, shows the limit-style icon and an empty prompt; otherwise shows emoji
            // and name, and the system prompt or "" if it is null.
            if (style == null) {
                styleEdittext.setStyleInfo(R.drawable.icon_setting_limit_style, null, null, true)
                styleEdittext.setEditText("")
            } else {
                styleEdittext.setStyleInfo(null, style.emoji, style.name, true)
                val system_prompt = style.system_prompt
                styleEdittext.setEditText(if ((system_prompt == null)) "" else system_prompt)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Parameters run forward first, then back, the reverse of the bottom bar's usual back/forward
     * pairing.
     */
    private fun setNavigationEnabled(forward: Boolean, back: Boolean) {
        webBottomBar.setForwardEnabled(forward)
        webBottomBar.setBackEnabled(back)
    }

    private fun refreshPageInfo() {
        try {
            if (!initialized) return

            val webView: WebView = this.webView
            val title = webView.getTitle()
            originalUrl = if ((title == null)) "" else title

            // 优先使用 webView.getUrl()，为空或 about:blank 时使用 webUrl
            val retrievedUrl = webView.getUrl()
            // An empty, null or about:blank result from getUrl falls back to webUrl, which can
            // itself be null.
            val finalUrl = if ((retrievedUrl != null) && retrievedUrl.length > 0 &&
                !TextUtils.equals(retrievedUrl, "about:blank")
            ) retrievedUrl else webUrl
            notifyUrlChanged(finalUrl)

            // Only a real title hides the loading indicator and refreshes the address bar and
            // navigation; otherwise the state is only logged.
            if (originalUrl.length > 0 && !TextUtils.equals(originalUrl, "about:blank")) {
                // 标题就绪：更新地址栏文字 + 隐藏加载指示
                webAddressBar.setUrl(if ((finalUrl == null)) "" else finalUrl)
                hideWebLoading("onProgressChanged titleReady")
                updateNavButtons()
            } else {
                invokeLogLoadingTrace("onProgressChanged titleNotReady", null, webView.getUrl(), originalUrl)
            }
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }

    private fun updateLoginState(syncVipState: Boolean) {
        try {
            // With no user info, the bar shows logged out and the domain and translate mode stay
            // as they were.
            if (UserManager.getInstance().getUserInfo() == null) {
                webBottomBar.setLoginState(false)
                return
            }
            val url = webUrl
            if (url != null) {
                val domainUrl = url.replace("http://", "").replace("https://", "")
                val domainParts = domainUrl.split(".")
                currentDomain = if (domainParts.size > 2) domainParts[1] else domainParts[0]

                updateTranslateModeForUrl(domainUrl, syncVipState)
            }
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }
}
