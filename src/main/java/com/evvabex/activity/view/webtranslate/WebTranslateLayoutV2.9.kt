/*
 * A FrameLayout that hosts a web page together with its translation controls: an address bar, a
 * bottom bar, a style-edit title and input, and a loading overlay. The refreshAll, postWebUpdate
 * and reloadWithUrl methods do nothing until initialized is true. historyEnabled decides whether
 * setTranslateMode sends the chosen mode or ORIGINAL to the page, and whether the bottom bar shows
 * that mode. Private helpers cover several other jobs: spotting bot-challenge pages, comparing
 * URLs through OfflinePages.splitUrl, sliding a bottom-positioned address bar above the bottom
 * bar, and opening the offline-save dialog.
 */
package com.evvabex.activity.view.webtranslate

import addressbar.AddressBarPosition
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.evvabex.activity.R
import com.evvabex.activity.activity.MyHistoryCollectionActivity
import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.activity.reader.entry.ReadingModeState
import com.evvabex.activity.model.WebWorkBean
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.OfflinePages
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.WebArchiveResolver
import com.evvabex.activity.view.CustomInputView
import com.evvabex.activity.view.WebViewStyleEditTitle
import kotlinx.coroutines.SupervisorJob
import org.json.JSONException
import org.json.JSONObject
import popup.AccessStatus
import popup.LoginPromptPopup
import dialog.SaveOfflineDialog
import popup.WebAiStatusHolder

/**
 * Holds the web view's chrome and translation state; the view references are lateinit, so they
 * must be assigned before any method that touches them runs.
 */
class WebTranslateLayoutV2 : FrameLayout {

    companion object

    /**
     * Set to AVAILABLE by markAvailable.
     */
    private var availabilityState: AccessStatus? = null
    private lateinit var styleEdittext: CustomInputView
    private lateinit var bottomToastLayout: TextView
    /**
     * Guard checked first by refreshAll, postWebUpdate and reloadWithUrl.
     */
    private var initialized = false
    private var isFirstLoad = false
    private lateinit var webLoading: LinearLayout
    private lateinit var webTranslationEditingView: WebTranslationEditingView
    private lateinit var webAddressBar: WebAddressBarView
    private lateinit var webBottomBar: WebBottomBarView
    private lateinit var webViewStyleEditTitle: WebViewStyleEditTitle
    private lateinit var addressBarContainer: LinearLayout
    private lateinit var webviewTranslateLayout: ViewGroup
    private var toolbarRow: LinearLayout? = null
    private var addressBarAnimator: ValueAnimator? = null
    private var webUrl: String? = null
    private var hasOfflineMode = false
    private var emptyView: View? = null
    private var cacheWriter: WebArchiveResolver? = null

    private val job = SupervisorJob()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var glossaryStatus: LoginPromptPopup? = null
    /**
     * Compared against 403 and 503 in isChallengePage.
     */
    private var currentState = 0
    /**
     * Returned by isTranslationEnabled; when false, setTranslateMode sends ORIGINAL to the page
     * but still stores the chosen mode.
     */
    private var historyEnabled = false
    private var aiAskStatus: WebAiStatusHolder? = null

    private val handler = Handler()
    private var pendingRunnable: Runnable? = null
    private var pendingRunnable2: Runnable? = null
    private var isAttached = false
    /**
     * Mirrors the editMode flag last passed to setStyleEditMode.
     */
    private var isLoaded = false
    private var lastLoadTime = 0L
    private var translateMode = TranslateMode.ORIGINAL
    private var bilingualMode = TranslateMode.BILINGUAL

    /**
     * The preference and both mode fields are updated even when translation is off, so the choice
     * survives until translation is turned back on.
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

    /**
     * False both when no reading mode is supported (null) and when canClip is not true.
     */
    private fun canClipCurrentPage(): Boolean = getSupportedReadingMode()?.canClip == true

    private fun showOfflineSaveDialog(bean: WebWorkBean, supported: ReadingModeResult.Supported) {
        // The context must be an Activity, or this cast throws ClassCastException.
        val activity = context as Activity
        SaveOfflineDialog(activity, bean, object : SaveOfflineDialog.Listener {
            override fun onSave() {
                onWorkLoaded(bean, supported)
            }

            override fun onOpenList() {
                DataTrackingUtil.trackSimpleEvent("enter_save_offline_list")
                val intent = Intent(context, MyHistoryCollectionActivity::class.java)
                // The extra named user_id is filled from the current input text.
                intent.putExtra("user_id", getInputText())
                intent.putExtra("type", "offline")
                context.startActivity(intent)
            }

            override fun onContinue() = Unit
        })
    }

    private var pendingDeeplink = ""
    private var lastUrlPath: String? = null
    private var networkReceiver: BroadcastReceiver? = null
    /**
     * Baseline URL for isDifferentPage; while it is null, no URL counts as different.
     */
    private var cachedCutUrl: String? = null
    private var readingModeListener: ReadingModeState.Listener? = null

    interface WebTranslateCallback {
        fun onDismiss()

        fun onCancel()

        fun onAutoTranslateChanged(enabled: Boolean)

        fun onChatCopy(text: String)

        fun onChatReply(source: String, target: String)

        fun onChatOpened()

        fun onChatTranslate(source: String, target: String)

        fun onChatSend()
    }

    private var clipDownloader: ExtractorClipDownloader? = null

    /**
     * Trailing slashes are ignored, so "/a/" matches "/a". A null or empty path never matches, and
     * neither does any path while lastUrlPath is null.
     */
    private fun isSamePath(path: String?): Boolean {
        val currentPath = lastUrlPath ?: return false
        return path?.takeIf { it.isNotEmpty() }?.trimEnd('/') == currentPath.trimEnd(
            '/'
        )
    }

    private fun onLayoutSizeChanged(width: Int, height: Int) = Unit

    /**
     * Failures such as unregistering a receiver that was never registered are logged. The field is
     * cleared either way, so later calls do nothing.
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
     * Three checks run in order: a challenge-platform URL segment, then the trimmed, lowercased
     * title against known English and escaped phrases. Only after those does a bare status check
     * apply. For example, status 503 with an empty title returns true, and status 200 with an
     * empty title returns false.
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
            // Under 403 or 503, a blank or about:blank title is taken as an interstitial page that
            // has not finished rendering.
            return title.isEmpty() || title == "about:blank".lowercase()
        }
        return false
    }

    /**
     * Does nothing unless ensureVipAccess passes. Edit mode swaps the bottom bar and address bar
     * for the style title and input.
     */
    private fun setStyleEditMode(editMode: Boolean) {
        if (!ensureVipAccess()) {
            return
        }
        webBottomBar.visibility = if (editMode) View.GONE else View.VISIBLE
        webViewStyleEditTitle.visibility = if (editMode) View.VISIBLE else View.GONE
        styleEdittext.visibility = if (editMode) View.VISIBLE else View.GONE
        webAddressBar.visibility = if (editMode) View.GONE else View.VISIBLE
        isLoaded = editMode
        if (editMode) {
            onResumeNoop()
            styleEdittext.focusBg = true
            try {
                val params = JSONObject().apply {
                    put("from", "web_translation")
                }
                DataTrackingUtil.trackEventObject("enter_debug_translation_style", params)
            } catch (e: JSONException) {
                Logger.d(e.message)
            }
            hidePromotionLayout()
            // The refresh action is dimmed and made unclickable for as long as editing lasts.
            webViewStyleEditTitle.web_style_edit_refresh.alpha = 0.4f
            webViewStyleEditTitle.web_style_edit_refresh.isClickable = false
            val style = AppSession.getInstance().webAiModel
            // Editing is enabled only when an AI model is present and its styleEnable is not 1. In
            // that case the page is dimmed to 0.4 behind the loading overlay.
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
                // The official style is removed from the page while editing, then restored from
                // its system_prompt when edit mode ends.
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
     * Undoes the attach-time wiring: the reading-mode listener, the pending runnable and the AI
     * status holder are each released and nulled.
     */
    private fun releaseListeners() {
        readingModeListener?.let { listener -> ReadingModeState.removeListener(listener) }
        readingModeListener = null
        pendingRunnable2?.let { removeCallbacks(it) }
        pendingRunnable2 = null
        aiAskStatus?.release()
        aiAskStatus = null
        isAttached = false
    }

    /**
     * Returns false when there is no cached URL, when the incoming URL is empty or has none of the
     * scheme markers, or when the two strings are equal. Otherwise both URLs are split into pairs;
     * if any part is blank the pages count as different, and if not the two pairs are compared.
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

    private fun showFirstUseTip() {
        // Any previous overlay is removed first, so only one tip is shown at a time.
        removeOverlayView()
        val inflater = LayoutInflater.from(context)
        val tipView = inflater.inflate(R.layout.web_tmp_style_first_use_tip, null)
        val gotIt = tipView.findViewById<TextView>(R.id.btn_got_it)
        gotIt?.setOnClickListener {
            onHomeClick(this, it)
        }
        val params = LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.END or Gravity.BOTTOM
        // The tip sits at the bottom-end corner, lifted by the bottom bar's height, with 12dp side
        // margins.
        params.bottomMargin = webBottomBar.barHeightPx
        params.leftMargin = DensityUtils.dpToPx(context, 12f)
        params.rightMargin = DensityUtils.dpToPx(context, 12f)
        webviewTranslateLayout.addView(tipView, params)
        // The inflated tip is stored as the current overlay view.
        emptyView = tipView
        Logger.d("WebTranslateLayoutV2: showFirstUseTmpStyleTip displayed")
    }

    private fun animateAddressBar(animate: Boolean) {
        // Only a bottom-positioned address bar moves. When animate is true its bottom margin
        // targets getBottomBarOffsetPx(); otherwise it returns to 12dp.
        if (webAddressBar.position != AddressBarPosition.BOTTOM) return
        val params = addressBarContainer.layoutParams as LayoutParams
        val startMargin = params.bottomMargin
        val endMargin = if (animate) getBottomBarOffsetPx() else DensityUtils.dpToPx(context, 12f)
        if (startMargin == endMargin) {
            updateAddressBarTranslation()
            return
        }

        // A running animation is cancelled so two animators never write to the same shared params
        // object.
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
            addUpdateListener { updateAddressBarMargin(params, this@WebTranslateLayoutV2, it) }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                // End and cancel both refresh the translation, so the bar settles even when a
                // newer call cuts this animation short.
                override fun onAnimationEnd(animation: Animator) = updateAddressBarTranslation()

                override fun onAnimationCancel(animation: Animator) = updateAddressBarTranslation()
            })
        }
        animator.start()
        addressBarAnimator = animator
    }

    fun isTranslationEnabled(): Boolean = historyEnabled

    /**
     * Reports hasOfflineMode.
     */
    fun isPageReady(): Boolean = hasOfflineMode

    /**
     * The glossary and the AI model button are refreshed on every call. The style is reloaded and
     * the translation reset only when flag is true.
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

    fun postWebUpdate(y: String, uuid: String) {
        if (!initialized) return
        val dialog = glossaryStatus
        // Nothing happens while the login prompt popup is showing.
        if (dialog != null && dialog.isShowing()) {
            return
        }
        webBottomBar.setLoginState(false)
        // Posted to the view's queue, so the session is created after the current call returns.
        post { createWebDialogSession(this, y, uuid) }
    }

    fun reloadWithUrl() {
        if (!initialized) return
        try {
            val previousEnabled = historyEnabled
            val url = webUrl
            if (url != null) {
                val cleaned = url.replace("http://", "").replace("https://", "")
                loadUrl(cleaned)
                // If loadUrl changed historyEnabled, the page is reloaded again through
                // reloadWeb2(true) so that it matches the new setting.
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
}
