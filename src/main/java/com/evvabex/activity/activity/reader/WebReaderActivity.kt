/*
 * Shows a chapter in a Compose reading view driven by WebReaderViewModel, opened from a
 * ReadingModeResult.Supported result. start() stores the whole launch payload in ReaderLaunchStore
 * and copies most fields into intent extras. onCreate gets the payload once per ViewModel through
 * handleIntent, using the store first and the extras second. prepareRuntime then waits for the
 * reader package directory and binds the ViewModel to it. The content shows ReaderScreen only once
 * the page is READING and that directory is known. The WebView is kept through a weak holder, so
 * VIP dialogs and activity results can reload it, and LiveData observers either finish the screen
 * or send it to the origin URL.
 */
package com.evvabex.activity.activity.reader

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.evvabex.activity.activity.WebContainerActivity
import com.evvabex.activity.activity.reader.compose.ReaderColorPalette
import com.evvabex.activity.activity.reader.compose.ReaderScreen
import com.evvabex.activity.activity.reader.compose.ReaderTheme
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.activity.reader.entry.ReaderEnterAnimator
import com.evvabex.activity.activity.reader.entry.ReaderLaunchStore
import com.evvabex.activity.activity.reader.pkg.ReaderPackageRepository
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.popupwindow.WebBuyVipWindow
import com.evvabex.activity.utils.AiModelRepository
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ThemeManager
import app.webbridge.TranslateJsBridge
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.launch

class WebReaderActivity : BaseActivity() {

    companion object {

        private const val TAG = "WebReaderActivity"

        /**
         * A result with either request code and RESULT_OK makes onActivityResult reload the reader
         * WebView; no other code path uses these values.
         */
        private const val REQUEST_CODE_OPEN_VIP = 2888
        private const val REQUEST_CODE_VIP_CENTER = 2118

        /**
         * Lives in the companion object, so it outlasts activity recreation but not process death;
         * that is the difference onCreate relies on. Entries are ViewModels whose intent has
         * already been applied. Keys are held weakly, so the set does not keep a cleared ViewModel
         * alive.
         */
        private val initializedViewModels: MutableSet<WebReaderViewModel> =
            Collections.newSetFromMap(WeakHashMap<WebReaderViewModel, Boolean>())

        /**
         * These extras are the fallback handleIntent reads when the store has no payload. start()
         * never writes EXTRA_RAW_JSON, so the raw JSON reaches the reader only through
         * ReaderLaunchStore.
         */
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_WORK_ID = "extra_work_id"
        const val EXTRA_CHAPTER_ID = "extra_chapter_id"
        const val EXTRA_CHAPTER_URL = "extra_chapter_url"
        const val EXTRA_NAVIGATE_URL = "extra_navigate_url"
        const val EXTRA_CAN_CLIP = "extra_can_clip"
        const val EXTRA_RAW_JSON = "extra_raw_json"
        const val EXTRA_SOURCE_WEBVIEW_SESSION_ID = "extra_source_webview_session_id"
        const val EXTRA_APPLY_READING_PROGRESS = "extra_apply_reading_progress"

        /**
         * Uses session id 0, the same value handleIntent falls back to when the extra is missing,
         * and does not apply reading progress.
         */
        @JvmStatic
        fun start(context: Context, supported: ReadingModeResult.Supported) {
            start(context, supported, 0)
        }

        @JvmStatic
        fun start(context: Context, supported: ReadingModeResult.Supported, sourceWebViewSessionId: Long) {
            start(context, supported, sourceWebViewSessionId, false)
        }

        /**
         * Puts the payload into the store before startActivity, so it is already there when the
         * new instance's handleIntent consumes it. The extras carry the same fields (except the
         * raw JSON) in case the store turns out empty.
         */
        @JvmStatic
        fun start(
            context: Context,
            supported: ReadingModeResult.Supported,
            sourceWebViewSessionId: Long,
            applyReadingProgress: Boolean
        ) {
            ReaderLaunchStore.put(
                ReaderLaunchStore.Payload(supported, sourceWebViewSessionId, applyReadingProgress)
            )
            val intent = Intent(context, WebReaderActivity::class.java).apply {
                putExtra(EXTRA_TYPE, supported.type)
                putExtra(EXTRA_WORK_ID, supported.workId)
                putExtra(EXTRA_CHAPTER_ID, supported.chapterId)
                putExtra(EXTRA_CHAPTER_URL, supported.chapterUrl)
                putExtra(EXTRA_NAVIGATE_URL, supported.navigateUrl)
                putExtra(EXTRA_CAN_CLIP, supported.canClip)
                putExtra(EXTRA_SOURCE_WEBVIEW_SESSION_ID, sourceWebViewSessionId)
                putExtra(EXTRA_APPLY_READING_PROGRESS, applyReadingProgress)
            }
            Logger.d(
                TAG,
                "start rawJsonChars=${supported.rawJson.length} " +
                    "chapterUrl=${supported.chapterUrl}"
            )
            // A failed launch is logged, not rethrown, so the caller goes on as if nothing
            // happened.
            try {
                context.startActivity(intent)
            } catch (t: Throwable) {
                // 用 consume 清除 store，避免启动失败后残留旧 payload
                ReaderLaunchStore.consume()
                Logger.e(TAG, "startActivity failed: ${t.message}")
            }
        }
    }

    /**
     * Holds the reader WebView only weakly. Neither this activity nor the supplier lambda given to
     * bindRuntime keeps the view alive once Compose lets it go; callers must therefore handle a
     * null webView.
     */
    internal class WebViewHolder {
        private var ref: WeakReference<WebView>? = null

        val webView: WebView?
            get() = ref?.get()

        fun setWebView(view: WebView?) {
            // Passing null clears the reference, as onDestroy does.
            ref = if (view == null) null else WeakReference(view)
        }
    }

    /**
     * Assigned in onCreate; onBackPressed checks isInitialized before touching it.
     */
    internal lateinit var viewModel: WebReaderViewModel

    /**
     * The most recent VIP or premium window. Both dialog methods check it so a second one is not
     * built while one is showing.
     */
    private var webBuyVIPWindow: WebBuyVipWindow? = null

    internal val webViewHolder = WebViewHolder()

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate savedInstanceState=${savedInstanceState != null}")
        ThemeManager.getInstance(this).applyTheme()
        super.onCreate(savedInstanceState)
        configureSystemBars()
        // The provider returns the same ViewModel across configuration changes, which is what
        // makes the initializedViewModels check below work.
        viewModel = ViewModelProvider(this).get(WebReaderViewModel::class.java)
        viewModel.loadDisplayConfig(this, isNightTheme())
        viewModel.loadInitialTransMode(this)
        viewModel.loadTranslateConfig(this)
        // Intent handling runs once per ViewModel, so a ViewModel rebuilt after the process was
        // killed is filled again from the intent; the enter event runs only on a fresh create.
        // After a configuration change the ViewModel already holds its state, and consuming the
        // store again would return null or another launch's payload.
        if (initializedViewModels.add(viewModel)) {
            handleIntent()
        }
        // savedInstanceState is null only on a fresh create, so recreation and process restore do
        // not count as a new entry.
        if (savedInstanceState == null) {
            viewModel.trackEnterReader()
        }
        // The flag is consumed before finish() is called. The external URL observer below follows
        // the same consume-then-act order.
        viewModel.finishReaderLiveData.observe(
            this,
            Observer { shouldFinish: Boolean ->
                if (shouldFinish == true) {
                    viewModel.consumeFinishReader()
                    finish()
                }
            }
        )
        // Null or blank URLs are ignored and leave the value in place.
        viewModel.openExternalUrlLiveData.observe(
            this,
            Observer { url: String? ->
                if (url != null && !url.isBlank()) {
                    viewModel.consumeOpenExternalUrl()
                    openOriginUrl(url)
                }
            }
        )
        setContent {
            val config by viewModel.displayConfigLiveData.observeAsState()
            val state by viewModel.displayStateLiveData.observeAsState()
            // A missing config or state gives false; a missing state checks an empty theme id.
            val readerNight = config?.isNightTheme(state?.themeId.orEmpty()) == true
            ReaderTheme(readerNight = readerNight) {
                ReaderDisplayContent(readerNight)
            }
        }
        // A failure in the entry overlay is only logged, so the rest of onCreate still runs.
        try {
            ReaderEnterAnimator.playSnapshotOverlay(this)
        } catch (t: Throwable) {
            Logger.e(TAG, "playSnapshotOverlay failed: ${t.message}")
        }
        // Starts only after the content and observers are in place, because its result feeds the
        // LiveData the content reads.
        prepareRuntime()
    }

    override fun onResume() {
        super.onResume()
        // Rereads the translate settings each time the screen comes back to the front, not just at
        // creation.
        viewModel.loadTranslateConfig(this)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Guards the case where back is pressed before onCreate has assigned the ViewModel. Unlike
        // the in-screen back action, this path syncs the URL but tracks no exit event.
        if (::viewModel.isInitialized) {
            viewModel.requestSyncCurrentUrlToBrowser()
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Drops the weak reference so the supplier given to bindRuntime returns null from now on.
        webViewHolder.setWebView(null)
        super.onDestroy()
    }

    @Composable
    private fun ReaderDisplayContent(readerNight: Boolean) {
        val colors = ReaderColorPalette.current
        val pageBg = colors.pageBg.toArgb()
        // Keyed on both values, so the bars are restyled whenever the theme flips or the page
        // colour changes.
        LaunchedEffect(readerNight, pageBg) {
            applyReaderBarAppearance(readerNight, pageBg)
        }
        Box(modifier = Modifier.fillMaxSize().background(colors.pageBg)) {
            val pageState by viewModel.pageStateLiveData.observeAsState(WebReaderViewModel.PageState.LOADING)
            val packageDir by viewModel.packageDirLiveData.observeAsState()
            // Until the page state becomes READING and the package directory is set, only the
            // background box is drawn. The state starts as LOADING.
            if (pageState == WebReaderViewModel.PageState.READING && packageDir != null) {
                ReaderScreen(
                    model = viewModel,
                    onWebViewCreated = { webViewHolder.setWebView(it) },
                    translateJsBridgeFactory = { buildTranslateJsBridge(it) },
                    onBack = {
                        viewModel.requestSyncCurrentUrlToBrowser()
                        viewModel.trackExitReader()
                        finish()
                    }
                )
            }
        }
    }

    /**
     * Light icons are used on a dark page and dark icons on a light page. Nav-bar icon appearance
     * needs API 26, contrast settings need API 29, and the divider colour needs API 28. The window
     * background and nav bar take the page colour so no other colour shows around the content.
     */
    private fun applyReaderBarAppearance(readerNight: Boolean, pageBg: Int) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = !readerNight
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            controller.isAppearanceLightNavigationBars = !readerNight
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        window.setBackgroundDrawable(ColorDrawable(pageBg))
        window.navigationBarColor = pageBg
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.navigationBarDividerColor = pageBg
        }
        Logger.d(
            TAG,
            "applyReaderBarAppearance isNight=$readerNight pageBg=#${Integer.toHexString(pageBg)}"
        )
    }

    /**
     * Every value is passed as a lambda, so the bridge reads the current model, URL, theme id,
     * prompt, language pair and direction each time it asks, not their values at creation.
     * "reader" labels the calling screen. The three empty lambdas leave those callbacks doing
     * nothing here, and the last two open the VIP and premium dialogs.
     */
    private fun buildTranslateJsBridge(view: WebView): TranslateJsBridge {
        val appContext = applicationContext
        return TranslateJsBridge(
            this,
            view,
            {
                // An empty string is passed when no AI model is selected.
                AppSession.getInstance().getSelectedAiModel()?.value ?: ""
            },
            { viewModel.currentUrlForTracking() },
            { viewModel.currentThemeIdForTracking() },
            "reader",
            {
                AppSession.getInstance().getTextStyle()?.system_prompt
            },
            { LanguageManager.getInstance().webLanguagePair },
            {
                // A missing or non-String preference falls back to "zh2auto".
                PreferenceHelper.get(
                    appContext,
                    "web_trans_zh",
                    "zh2auto"
                ) as? String ?: "zh2auto"
            },
            { },
            { },
            { },
            { text: String? -> showOpeningVIPDialog(text.orEmpty()) },
            { showOpeningPremiumDialog() }
        )
    }

    /**
     * Checks once before posting and again inside the post, because the activity may finish or
     * another window may appear in between. Posting to the decor view creates the window on the
     * main thread, whatever thread the bridge calls from. The text is only logged.
     */
    private fun showOpeningVIPDialog(text: String) {
        val window1 = webBuyVIPWindow
        if (window1 != null && window1.isShowing) return
        if (isFinishing || isDestroyed) return
        window.decorView.post {
            if (isFinishing || isDestroyed) return@post
            val window2 = webBuyVIPWindow
            if (window2 != null && window2.isShowing) return@post
            Logger.d(TAG, "showOpeningVIPDialog text=$text")
            val listener = object : WebBuyVipWindow.GiveUpListener() {
                override fun onReload() {
                    reloadReaderWebView()
                }
            }
            webBuyVIPWindow = WebBuyVipWindow(this, listener)
        }
    }

    /**
     * Same guards as showOpeningVIPDialog, but it builds the premium variant (the true flag) with
     * a give-up action.
     */
    private fun showOpeningPremiumDialog() {
        val window1 = webBuyVIPWindow
        if (window1 != null && window1.isShowing) return
        if (isFinishing || isDestroyed) return
        window.decorView.post {
            if (isFinishing || isDestroyed) return@post
            val window2 = webBuyVIPWindow
            if (window2 != null && window2.isShowing) return@post
            Logger.d(TAG, "showOpeningPremiumDialog")
            val listener = object : WebBuyVipWindow.GiveUpListener() {
                override fun onGiveUpPremium() {
                    // 放弃高级模型时切回 v4 模型
                    for (item in AiModelRepository.getAiModelList()) {
                        if (TextUtils.equals(item.value, "model_multi:v4")) {
                            AppSession.getInstance().setWebAiModel(item)
                            Logger.d(TAG, "switchWebAiModeToV4")
                            break
                        }
                    }
                    DataTrackingUtil.trackSimpleEvent("continue_use_lingocloud_v4")
                    reloadReaderWebView()
                }

                override fun onReload() {
                    reloadReaderWebView()
                }
            }
            webBuyVIPWindow = WebBuyVipWindow(this, listener, true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, or any other request code, leave the page as it is.
        if ((requestCode == REQUEST_CODE_OPEN_VIP || requestCode == REQUEST_CODE_VIP_CENTER) && resultCode == RESULT_OK) {
            // VIP 状态变化后重新加载网页
            reloadReaderWebView()
        }
    }

    /**
     * Does nothing if the WebView has not been created yet or has already been collected.
     */
    internal fun reloadReaderWebView() {
        Logger.d(TAG, "reloadReaderWebView after vip state changed")
        webViewHolder.webView?.reload()
    }

    /**
     * Either branch ends by finishing the reader. The URL goes to the existing translation page if
     * there is one, otherwise to a new WebContainerActivity.
     */
    private fun openOriginUrl(url: String) {
        if (viewModel.isFromWebTranslation()) {
            Logger.d(TAG, "openOriginUrl: reuse existing web translation page url=$url")
            // The URL is handed to the shared pending-action object for the existing translation
            // page to load, and no new activity is started.
            WebReaderPendingAction.INSTANCE.requestLoadUrl(url)
        } else {
            Logger.d(TAG, "openOriginUrl: no web translation page in stack, start a new one url=$url")
            val intent = Intent(this, WebContainerActivity::class.java).apply {
                putExtra("web_url", url)
                putExtra("from", "offline")
                putExtra("type", "1")
            }
            startActivity(intent)
        }
        finish()
    }

    private fun handleIntent() {
        // The payload is consumed here and nowhere else in this class, guarded in onCreate so it
        // runs once per ViewModel. After a process restore the store yields null, so the extras
        // rebuild the request, with an empty rawJson.
        val launchPayload = ReaderLaunchStore.consume()
        val supported = launchPayload?.supported ?: ReadingModeResult.Supported(
            type = intent.getStringExtra(EXTRA_TYPE) ?: "",
            workId = intent.getStringExtra(EXTRA_WORK_ID) ?: "",
            chapterId = intent.getStringExtra(EXTRA_CHAPTER_ID) ?: "",
            chapterUrl = intent.getStringExtra(EXTRA_CHAPTER_URL) ?: "",
            navigateUrl = intent.getStringExtra(EXTRA_NAVIGATE_URL) ?: "",
            canClip = intent.getBooleanExtra(EXTRA_CAN_CLIP, false),
            rawJson = intent.getStringExtra(EXTRA_RAW_JSON) ?: ""
        )
        // Values from the store win over extras; with no extra at all the defaults are 0 and
        // false.
        val sourceWebViewSessionId = launchPayload?.sourceWebViewSessionId
            ?: intent.getLongExtra(EXTRA_SOURCE_WEBVIEW_SESSION_ID, 0L)
        val applyReadingProgress = launchPayload?.applyReadingProgress
            ?: intent.getBooleanExtra(EXTRA_APPLY_READING_PROGRESS, false)
        viewModel.initWith(supported, sourceWebViewSessionId, applyReadingProgress)
        Logger.d(
            TAG,
            "handleIntent fromStore=${launchPayload != null} rawJsonChars=${supported.rawJson.length} " +
                "type=${supported.type} workId=${supported.workId} chapterId=${supported.chapterId} " +
                "chapterUrl=${supported.chapterUrl} navigateUrl=${supported.navigateUrl} " +
                "sourceWebViewSessionId=$sourceWebViewSessionId applyReadingProgress=$applyReadingProgress"
        )
    }

    private fun prepareRuntime() {
        // Runs in lifecycleScope, so it is cancelled if the activity is destroyed before the
        // package is ready. If no directory comes back, the page state is left unchanged and
        // ReaderScreen never appears.
        lifecycleScope.launch {
            val context = applicationContext
            val packageDir = ReaderPackageRepository.ensureReady(context)
            if (packageDir == null) {
                Logger.e(TAG, "prepareRuntime: package not ready")
                return@launch
            }
            // Display config is loaded again with the current night flag before binding. The
            // WebView is supplied as a lambda, so bindRuntime reads the holder whenever it needs
            // the view, not once here.
            viewModel.loadDisplayConfig(this@WebReaderActivity, isNightTheme())
            viewModel.bindRuntime(this@WebReaderActivity, packageDir) { webViewHolder.webView }
        }
    }

    /**
     * 按应用的主题设置判断当前是否为夜间模式；跟随系统时读取系统 uiMode。
     */
    private fun isNightTheme(): Boolean {
        // Example: with SYSTEM mode, uiMode's night bits are masked out and compared with
        // UI_MODE_NIGHT_YES, giving true when the device is in dark mode.
        val mode = ThemeManager.getInstance(this).getThemeMode()
        return when (mode) {
            ThemeManager.ThemeMode.DARK -> true
            ThemeManager.ThemeMode.LIGHT -> false
            ThemeManager.ThemeMode.SYSTEM -> {
                val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                uiMode == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    /**
     * 配置窗口"沉浸"基线：
     * - 关闭 contrast enforced（API 29+）；
     * - 透明状态栏 / 导航栏；外观明暗由 setContent 内的 LaunchedEffect 按主题驱动。
     */
    private fun configureSystemBars() {
        // 内容延伸到系统栏下方
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Translucent flags are cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added, because
        // the window only uses the status and nav bar colours set below while that flag is on.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }

        // Only the swipe behaviour is set here; light or dark icons are set later by
        // applyReaderBarAppearance.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // 系统栏隐藏时可滑动临时呼出
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        Logger.d(TAG, "configureSystemBars contrastEnforced=false")
    }
}
