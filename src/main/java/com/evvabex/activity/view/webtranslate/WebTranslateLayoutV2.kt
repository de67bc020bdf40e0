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
import com.evvabex.activity.view.TranslateStylePanel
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

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val job: CompletableJob = SupervisorJob()
    /**
     * Main.immediate runs a launch without re-dispatching when already on the main thread. With
     * SupervisorJob, one failed child does not cancel the others.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + job)
    /**
     * This Handler uses the Looper of the constructing thread, unlike mainHandler, which is always
     * bound to the main looper.
     */
    private val handler = Handler()
    private val recentUrls = LinkedHashSet<String>()


    companion object


    private var userId: String = ""  // 用户 ID
    private var browserId: String = ""
    private var originalUrl: String = ""
    private var translateMode: TranslateMode = TranslateMode.ORIGINAL  // 翻译模式
    private var bilingualMode: TranslateMode = TranslateMode.BILINGUAL  // 双语模式
    private var lastSelectedWord: String = ""
    private var lastVisitUrl: String = ""
    private var pendingDeeplink: String = ""
    private var lastError: String = ""

    private var currentDomain: String = ""

    private var dictIndex: Int = -1

    private var cacheWriter: WebArchiveResolver? = null

    private var pendingRunnable: Runnable? = null
    private var scrollOffset: Int = 0
    private var clipDownloader: ExtractorClipDownloader? = null
    private var glossaryPicker: GlossaryPicker? = null
    private var loginPromptPopup: LoginPromptPopup? = null
    private var buyVipWindow: WebBuyVipWindow? = null
    private var webLoginPanel: WebLoginPanel? = null
    private var webMenuWindow: WebMenuWindow? = null
    private var vipTipPopup: VipTipPopup? = null
    private var webLoadErrorPopup: WebLoadErrorPopup? = null
    private var webEditPanel: WebEditPanel? = null
    private var glossaryGeneratingPopup: AIGlossaryGeneratingPopupWindow? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var accessStatus: AccessStatus? = null
    private var readingModeListener: ReadingModeState.Listener? = null
    private var lastActionTime: Long = 0L
    private var delayedRunnable: Runnable? = null
    private var isAnimating: Boolean = false
    private var stylePanel: TranslateStylePanel? = null
    private var secondaryStylePanel: TranslateStylePanel? = null
    private var floatingStylePanel: TranslateStylePanel? = null
    lateinit var webView: TranslateWebView
    private var rootLayout: ViewGroup? = null
    private lateinit var webAddressBar: WebAddressBarView
    private lateinit var addressBarContainer: LinearLayout
    private var statusBarView: View? = null
    private lateinit var webLoadingLayout: View
    private var loadingImageView: ImageView? = null
    private lateinit var webBottomBar: WebBottomBarView
    private var webChatView: WebChatView? = null
    private lateinit var promotionLayout: LinearLayout
    private lateinit var promotionClick: TextView
    private var promotionTitle: TextView? = null
    private var webDownloadProgressView: WebDownloadProgressView? = null
    private var webTranslationEditingView: WebTranslationEditingView? = null
    private var styleEditTitle: WebViewStyleEditTitle? = null
    private var iconDraweeView: SimpleDraweeView? = null
    private var bottomLayout: LinearLayout? = null
    private var topLayout: LinearLayout? = null
    private var customInputView: CustomInputView? = null
    private var maskView: View? = null
    private var shadowView: View? = null
    private var isPageFinished: Boolean = false
    private var webUrl: String? = null
    private var isFirstLoad: Boolean = false
    private var readPosition: ReadPositionStore.Entry? = null
    private var pageTitle: String? = null
    private var faviconUrl: String? = null
    private var pageConfig: JSONObject? = null
    private var hasOfflineMode: Boolean = false
    private var historyEnabled: Boolean = false
    private var isStyleEditing: Boolean = false
    private var isChatOpen: Boolean = false
    private var isBackPressed: Boolean = false
    private var isReadingMode: Boolean = false
    private var isFullScreen: Boolean = false
    private var isOfflinePage: Boolean = false
    private var sourceLanguage: String? = null
    private var targetLanguage: String? = null
    private var lastUrl2: String? = null
    private var isTranslating: Boolean = false
    private var bottomBarHeight: Int = 0
    private var aiStatusHolder: WebAiStatusHolder? = null
    private var isDownloading: Boolean = false
    private var promotionMessage: String? = null
    private var webActionListener: OnWebActionListener? = null
    private var webLayoutListener: OnWebLayoutListener? = null
    private var loadStep: Int = 0
    private var addressBarAnimator: ValueAnimator? = null

    private val hideRunnable = Runnable { this.refreshPageInfo() }
    private val showRunnable = Runnable { this.applyPendingTitle() }

    init {
        try {
            // This is a static WebView setting that must be set before any WebView is created. It
            // allows whole-page capture at the cost of drawing performance.
            WebView.enableSlowWholeDocumentDraw()
            // The archive resolver is created only when the view is inflated from XML, where attrs
            // is non-null. When constructed with null attrs, cacheWriter stays null.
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
        return when (visibility) {
            View.VISIBLE -> "VISIBLE"
            View.GONE -> "GONE"
            View.INVISIBLE -> "INVISIBLE"
            else -> "UNKNOWN($visibility)"
        }
    }

    // 点击后移除覆盖层
    private fun onRemoveOverlayClick(view: View) {
        Tracker.onClick(view)
        try {
            removeOverlayView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 地址栏动画：更新底部外边距
    private fun onAddressBarMarginUpdate(params: FrameLayout.LayoutParams, animator: ValueAnimator) {
        // The animator must produce Int values. Reassigning layoutParams is what triggers the
        // relayout with the new margin.
        params.bottomMargin = animator.animatedValue as Int
        addressBarContainer.layoutParams = params
        updateAddressBarTranslation()
    }

    // 首次使用临时样式时展示提示（只展示一次）
    private fun showFirstUseTmpStyleTipIfNeeded() {
        try {
            // The flag is written only after showFirstUseTip returns. If showing throws, the flag
            // stays false and the tip is tried again next time.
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

    private fun showLoginPrompt(text: String, extra: String) {
        loginPromptPopup = LoginPromptPopup(context, this, text, extra, 2110, object : LoginPromptPopup.Listener {})
    }

    // 根据不翻译名单切换底栏与翻译模式
    private fun checkNoTransUrl(url: String, forceUpdate: Boolean = true) {
        try {
            // Captures the flag before it is overwritten below, so the branch can tell whether the
            // translatable state actually changed.
            val wasTrans = historyEnabled
            var webNoTrans = DataSupport.where("url = ?", url.lowercase(Locale.getDefault()))
                .find(WebNoTrans::class.java, false)
            val lowerUrl = url.lowercase(Locale.getDefault())
            val parts = lowerUrl.split(".")
            val hostPart = parts[if (parts.size > 2) 1 else 0]
            val query = DataSupport.where("url = ?", hostPart)
            val webNoTrans2 = query.find(WebNoTrans::class.java, false)


            // The page counts as blocked if either the exact lowercased URL or the host fragment
            // has a stored WebNoTrans row. Only one match is needed.
            if (webNoTrans != null && !webNoTrans.isEmpty() && webNoTrans[0] != null || webNoTrans2 != null && !webNoTrans2.isEmpty() && webNoTrans2[0] != null) {
                historyEnabled = false
                webBottomBar.setTranslateModeVisibility(View.GONE)
                webBottomBar.setModelContainerVisibility(View.GONE)
                val noTransText: String = resources.getString(R.string.url_in_no_trans)
                webBottomBar.showNoTransText(noTransText)
                // With forceUpdate false, the mode is reset to ORIGINAL only when the page was
                // previously translatable, so repeated checks on a blocked page do not re-apply
                // the mode.
                if (forceUpdate || wasTrans) {
                    setTranslateMode(TranslateMode.ORIGINAL)
                }
            } else {
                historyEnabled = true
                webBottomBar.setModelContainerVisibility(View.VISIBLE)
                webBottomBar.setTranslateModeVisibility(View.VISIBLE)
                webBottomBar.showBottomActionLayout()
                // The mirror case: without forceUpdate, bilingualMode is restored only when coming
                // from a blocked state.
                if (forceUpdate || !wasTrans) {
                    setTranslateMode(bilingualMode)
                }
            }
        } catch (e: Exception) {
        }
    }

    // 查询收藏夹状态
    private fun queryFavoriteState() {
        // After back has been pressed, no favorite lookup is sent, so a late response cannot
        // update a page the user is leaving.
        if (this.isBackPressed) {
            return
        }
        // Reset before the request. It stays false if the request fails or the response lacks
        // "favorite".
        this.hasOfflineMode = false
        val json = JSONObject()
        try {
            json.put("url", this.webUrl)
            json.put("user_id", this.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val baseUrl = UrlManager.getInstance().baseUrl
        ApiClient3.postDefault(baseUrl + "/page/favorite/search", json, object : ApiClient3.ResultCallback() {
            override fun onSuccess(resultJson: JSONObject) {
                super.onSuccess(resultJson)
                try {
                    val favorite = resultJson.getString("favorite")
                    // The server may send the literal text "null" instead of a JSON null. Both
                    // that and an empty string count as not favorited.
                    this@WebTranslateLayoutV2.setFaved(!TextUtils.isEmpty(favorite) && !TextUtils.equals(favorite, "null"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    // 刷新页面
    private fun reloadPage() {
        webView.resetTranslate()
        // Clearing lastUrl2 together with resetTranslate makes the reloaded page be treated as not
        // yet translated.
        lastUrl2 = null

        // Serve from the cached archive when possible; a network reload happens only if no cached
        // copy was used.
        if (!requestCacheWeb()) {
            webView.reload()
        }

        webAddressBar.resetProgress()
    }

    // 使用 Glide 加载动图 WebP
    private fun loadAnimatedWebp(imageView: ImageView?, resId: Int) {
        if (imageView == null) return

        try {
            Glide.with(this)
                .k()
                .load(resId)
                .N0(BrowserRouter.defaultOptions())
                .into(imageView)
        } catch (e: Exception) {
            Logger.e("Failed to load animated WebP with Glide: " + e.message)
            e.printStackTrace()
        }
    }

    private fun openPremiumDialog(activity: Activity) {
        val current = buyVipWindow
        // Only one purchase window at a time; a second request while one is showing is ignored.
        if (current != null && current.isShowing()) {
            return
        }
        // Creating a window on a finishing or destroyed activity would fail to attach, so the
        // request is dropped in that case.
        if (!activity.isFinishing && !activity.isDestroyed) {
            Logger.d("WebTranslateLayoutV2", "showOpeningPremiumDialog")
            buyVipWindow = WebBuyVipWindow(activity, object : WebBuyVipWindow.Listener {}, true)
        }
    }

    // 把译文样式同步到 WebView，并按双语模式重新翻译
    private fun applyTargetStyles() {
        // Every style value is pushed before applyTargetStyle, and the translation mode is
        // re-applied last so the new styles take effect on the re-render.
        webView.setTargetBgColor(lastVisitUrl)
        webView.setTargetTextColor(lastSelectedWord)
        webView.setTargetBgColorAutoColor(lastError)
        webView.setTargetStyle(pendingDeeplink)
        webView.setTrans(historyEnabled)
        webView.applyTargetStyle()
        setTranslateMode(bilingualMode)
    }

    private fun openVipDialog(activity: Activity, text: String) {
        val current = buyVipWindow
        if (current != null && current.isShowing()) {
            return
        }
        if (!activity.isFinishing && !activity.isDestroyed) {
            Logger.d("WebTranslateLayoutV2", "showOpeningVIPDialog text=$text")
            buyVipWindow = WebBuyVipWindow(activity, object : WebBuyVipWindow.Listener {})
        }
    }

    // 输出加载轨迹日志
    private fun logLoadingTrace(event: String, progress: Int? = null, viewUrl: String? = null, title: String? = null) {
        // Missing arguments fall back to the WebView's current url and title. A null from the
        // WebView becomes an empty string so the map never holds null.
        val viewUrl: String = viewUrl ?: webView.url.orEmpty()
        val title = title ?: webView.title.orEmpty()
        val webUrl = this.webUrl.orEmpty()
        // traceId is loadStep, so all events from one load share the same id.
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


    private fun postPromotionUpdate() {
        // Posting to the icon view defers the update until after it is attached and laid out, and
        // runs it on the main thread.
        webBottomBar.modelIconView.post(Runnable { this.updatePromotionText() })
    }

    // 已登录且可离线下载时，更新推广入口文字
    private fun updatePromotionText() {
        try {
            val currentUserId: CharSequence = UserManager.getInstance().getUserId(AppInitializer.getContext())
            // The promotion text is updated only when the user is logged in, a download is
            // available, and the offline-page entry is not already shown.
            if (currentUserId.length > 0 && getWebDownloadingStatus() == WebMenuWindow.ClipboardState.AVAILABLE
                && !EvvaBex.getInstance().isShowOfflineWeb()
            ) {
                // When there is no promotion message, the layout is hidden, yet the link text is
                // still set below.
                if (promotionMessage == null) {
                    promotionLayout.visibility = View.GONE
                }
                val underlined = "<u>" + context.getString(R.string.guide_card_try) + "</u>"
                // The string is wrapped in u tags so Html.fromHtml renders it underlined.
                promotionClick.text = Html.fromHtml(underlined)
            }
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }

    // 记录最近处理过的 URL，已存在时返回 false
    private fun addRecentUrl(url: String): Boolean {
        // LinkedHashSet keeps insertion order, so the first element is always the oldest URL. A
        // repeated URL returns false here and keeps its original position, so re-adding does not
        // refresh its age.
        if (!recentUrls.add(url)) return false // 已存在直接返回
        // 限制集合大小，最多保留 32 条
        if (recentUrls.size > 32) {
            val it = recentUrls.iterator()
            // Removal goes through the iterator rather than recentUrls.remove, because changing
            // the set while iterating it any other way would throw
            // ConcurrentModificationException.
            while (it.hasNext() && recentUrls.size > 32) {
                it.next()
                it.remove()
            }
        }
        return true
    }

}
