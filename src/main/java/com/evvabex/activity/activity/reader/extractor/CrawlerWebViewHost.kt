/*
 * Drives one WebView, barely visible or detached, through a fixed sequence: load a URL or an HTML
 * string, wait for the page to finish, wait for the DOM to be ready, inject an extractor script,
 * then run caller code that evaluates JavaScript against the page. runOn and runOnHtml hold a
 * Mutex for the whole sequence, so only one page is worked on at a time. Loads install a fresh
 * CompletableDeferred in pageLoad and post the WebView call to the main thread, where
 * WebViewClient callbacks complete it. evalSync waits on the evaluateJavascript callback, while
 * evalAsync wraps the script in a Promise and gets its outcome back through JsBridge and the
 * token-keyed asyncRequests map. AO3 cookies are written once at construction and again before
 * each load, and main-frame HTTP errors are kept for collectDiagnostics.
 */
package com.evvabex.activity.activity.reader.extractor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.utils.Ao3HostManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.WebUaUtils

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONTokener

import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 爬虫 WebView 宿主。
 *
 * 在一个几乎不可见的 WebView 中加载页面、注入提取脚本并执行 JS。
 *
 * 通信：同步求值用 evaluateJavascript 回调拿结果；异步求值（Promise）的结果
 * 通过 addJavascriptInterface 注册的 bridge 回传。
 */
class CrawlerWebViewHost(context: Context) {

    /**
     * Used to build the WebView when no Activity was passed, and to load the injected scripts.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Null for a non-Activity context, in which case ensureAttached never adds the WebView to a
     * window.
     */
    private val activity: Activity? = context as? Activity

    /**
     * All WebView calls go through this handler, since a WebView may only be used from the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 串行保护：同一时刻只加载一个 URL
    private val mutex = Mutex()

    /**
     * Initialised before the fields below. This works because createWebView only registers
     * callbacks and the bridge, which read those fields later, when events arrive.
     */
    private val webView: WebView = createWebView()

    /**
     * Becomes true only after ensureAttached adds the view itself and is never reset.
     */
    private var attached = false

    // 当前加载 URL 与页面加载完成信号
    private var pageLoad: CompletableDeferred<Unit>? = null
    /**
     * Stored without the fragment and compared in ensureLoaded to skip reloading. Null after an
     * HTML load, so the next URL load always goes ahead.
     */
    private var currentUrl: String? = null
    // 主线程访问：新加载的 onPageStarted 已到达
    private var pageStarted = false
    // 主线程访问：新加载交给 WebView 的 URL
    private var loadingUrl: String? = null

    // 诊断信息（每次加载前清空）
    // - lastMainFrameHttpStatus：主 frame 最后一次 HTTP 错误的状态码，0 表示无错误
    @Volatile
    private var lastMainFrameHttpStatus: Int = 0
    /**
     * Written on the main thread by onReceivedHttpError and read from the coroutine in
     * collectDiagnostics, hence volatile.
     */
    @Volatile
    private var lastMainFrameHttpReason: String? = null

    // 异步求值请求：token -> Deferred<AsyncResult>
    private val asyncRequests = ConcurrentHashMap<String, CompletableDeferred<AsyncResult>>()
    /**
     * Gives each evalAsync call a distinct token, such as halo_1 and then halo_2, so concurrent
     * bridge replies reach the right waiter.
     */
    private val tokenSeq = AtomicLong(0)
    data class PageDiagnostics(
        val url: String?,
        val httpStatus: Int,
        val httpReason: String?,
        val title: String?,
        val readyState: String?,
        val bodyHead: String?
    ) {
        // 粗判定是否触发站点风控：HTTP 错误码或典型关键词命中
        val looksBlocked: Boolean
            get() {
                // Status 0 means nothing was captured, so it falls through to the keyword check. A
                // 429 or 503 returns true at once.
                if (httpStatus in 400..599) return true
                // Title and body are lower-cased so that the lower-case keywords match regardless
                // of case; a title of "Just a Moment..." hits "just a moment".
                val t = (title ?: "").lowercase()
                val b = (bodyHead ?: "").lowercase()
                return listOf(
                    "just a moment", "retry later", "too many requests",
                    "attention required", "checking your browser", "rate limit",
                ).any { it in t || it in b }
            }
    }

    companion object {
        private const val TAG = "CrawlerWebViewHost"
        /**
         * Window property the evalAsync wrapper calls, registered in createWebView under the same
         * name.
         */
        private const val JS_BRIDGE_NAME = "HaloCrawler"

        // evalSync 的单次超时
        private const val EVAL_SYNC_TIMEOUT_MS = 15_000L
    }

    // 异步求值结果：成功载荷或错误信息
    private sealed class AsyncResult {
        /**
         * Holds the JSON text produced by JSON.stringify on the page, or null.
         */
        data class Success(val payload: String?) : AsyncResult()
        data class Error(val message: String) : AsyncResult()
    }

    /**
     * Ends the current wait only once: with no pending load, or when the deferred is already
     * completed, a later finish or error event is ignored and not logged.
     */
    private fun completePageLoad(reason: String, url: String?) {
        val d = pageLoad ?: return
        if (d.isCompleted) return
        Logger.d(TAG, "pageReady reason=$reason url=$url")
        d.complete(Unit)
    }

    /**
     * Builds the WebView, applies its settings, registers the bridge and installs the scripts and
     * cookies. It then wires in the clients whose callbacks complete pageLoad and record HTTP
     * errors.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        // 优先用 Activity context 构造 WebView
        val wv = WebView(activity ?: appContext)
        // 透明背景
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            defaultTextEncodingName = "utf-8"
            // 允许混合内容
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // 不允许 file:// 页面跨域访问
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
        }
        WebUaUtils.stripWebViewMarker(wv.settings)

        // 调试：允许通过 chrome://inspect 调试该 WebView
        try { WebView.setWebContentsDebuggingEnabled(true) } catch (_: Exception) {}

        // Registered before any page load, so every page this WebView later loads can call the
        // bridge.
        wv.addJavascriptInterface(JsBridge(), JS_BRIDGE_NAME)

        PrejectInstaller.install(wv, appContext)

        // 接受 Cookie（含第三方 Cookie）
        try {
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        } catch (_: Exception) {}

        // AO3 需要 view_adult=true 过成人确认页，提前在已知镜像域名下写 cookie
        setupAo3Cookies()

        // Every callback here runs on the main thread, in the same thread as the posted load
        // blocks, so pageStarted and loadingUrl need no locking.
        wv.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // After the new load has started, a finish for any URL counts, including one
                // reached by redirect.
                pageStarted = true
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Logger.d(TAG, "onPageFinished url=$url")
                // Before the new load's onPageStarted only a finish of the URL just requested counts.
                if (!pageStarted && url != loadingUrl) return
                completePageLoad("finished", url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Sub-resource errors are only logged. A main-frame error ends the wait, so runOn
                // carries on with the error page and does not sit out the 60 s timeout.
                val isMain = request?.isForMainFrame == true
                Logger.e(TAG, "onReceivedError url=${request?.url} main=$isMain code=${error?.errorCode} desc=${error?.description}")
                if (isMain) completePageLoad("main-error", request?.url?.toString())
            }

            // HTTP error responses do not complete pageLoad; the wait still ends through
            // onPageFinished.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                // 记录主 frame 的 HTTP 错误，供诊断使用
                if (request?.isForMainFrame == true) {
                    // A missing response is stored as 0, which diagnostics read as no error.
                    lastMainFrameHttpStatus = errorResponse?.statusCode ?: 0
                    lastMainFrameHttpReason = errorResponse?.reasonPhrase
                    Logger.e(TAG, "onReceivedHttpError main url=${request.url} status=${errorResponse?.statusCode} reason=${errorResponse?.reasonPhrase}")
                }
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Logger.d(TAG, "[crawler-console] ${it.messageLevel()} ${it.sourceId()}:${it.lineNumber()} ${it.message()}")
                }
                // Returning true marks every console message as handled, so it only reaches the
                // app log.
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                Tracker.onProgressChanged(this, view, newProgress)
                super.onProgressChanged(view, newProgress)
            }
        }

        return wv
    }

    /**
     * Writes view_adult and the source query as cookies for the main AO3 domain and for each host
     * returned by Ao3HostManager. Failures are only logged, so building the WebView continues.
     */
    private fun setupAo3Cookies() {
        try {
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            val sourceQuery = WebUaUtils.getAppSourceQuery()
            // 对主站及所有已知 AO3 镜像域名写 cookie
            cm.setCookie("https://archiveofourown.org/", "view_adult=true")
            cm.setCookie("https://archiveofourown.org/", sourceQuery)
            val hosts = Ao3HostManager.instance.getHostList()
            for (host in hosts) {
                cm.setCookie(host, "view_adult=true")
                cm.setCookie(host, sourceQuery)
            }
            // Flushes the cookies to persistent storage so the first page request can carry them.
            cm.flush()
            // The +1 counts the main domain, which is written in addition to the listed hosts.
            Logger.d(TAG, "setupAo3Cookies hosts=${hosts.size + 1}")
        } catch (e: Exception) {
            Logger.e(TAG, "setupAo3Cookies err=${e.message}")
        }
    }

    /**
     * 为 AO3（含镜像）URL 的 host 单独补写 cookie。
     */
    private fun ensureAo3Cookie(url: String) {
        // A URL that fails to parse lands in the catch; one without a host, such as about:blank,
        // returns early.
        try {
            val host = URI(url).host ?: return
            if (host.contains("archiveofourown.org") || Ao3HostManager.instance.isAo3Url(url)) {
                val cm = CookieManager.getInstance()
                cm.setAcceptCookie(true)
                cm.setCookie("https://$host/", "view_adult=true; Path=/")
                cm.setCookie("https://$host/", WebUaUtils.getAppSourceQuery())
                cm.flush()
                Logger.d(TAG, "ensureAo3Cookie host=$host readback=${cm.getCookie(url)}")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "ensureAo3Cookie err=${e.message}")
        }
    }

    /**
     * Called inside posted main-thread blocks just before each load.
     */
    private fun ensureAttached() {
        if (attached) return
        // A WebView that already has a parent is left where it is, and attached stays false.
        if (webView.parent != null) return
        val content = activity?.findViewById<ViewGroup>(android.R.id.content)
        if (content == null) {
            // 无 Activity 时无法附着到窗口，以未附着状态使用 WebView
            Logger.d(TAG, "ensureAttached: no content view; use detached webview")
            return
        }
        // 几乎透明且不可交互
        webView.alpha = 0.01f
        webView.visibility = View.VISIBLE
        webView.isClickable = false
        webView.isFocusable = false
        webView.isFocusableInTouchMode = false
        // 放在最底层（index 0）
        val lp = ViewGroup.LayoutParams(120, 120)
        content.addView(webView, 0, lp)
        attached = true
        Logger.d(TAG, "ensureAttached: crawler webview attached")
    }

    /**
     * 加载 URL 并等待 onPageFinished（或主 frame 错误），超时抛异常。
     *
     * [forceReload]：true 时即使 URL 与已加载一致也强制重新 load，并以 LOAD_NO_CACHE 加载。
     */
    private suspend fun ensureLoaded(url: String, forceReload: Boolean = false) {
        val target = url.substringBefore('#')
        // Skips only if the same page's wait already completed. After a timeout the deferred is
        // still open, so the same URL is loaded again.
        val alreadyLoaded = !forceReload && currentUrl == target && pageLoad?.isCompleted == true
        if (alreadyLoaded) return

        // AO3 每次加载都补写 cookie
        ensureAo3Cookie(target)

        // A new deferred replaces pageLoad before posting the load; onPageFinished counts only
        // after onPageStarted of the new load or for the new URL, so a late finish from the
        // stopped load is ignored.
        val d = CompletableDeferred<Unit>()
        pageLoad = d
        currentUrl = target
        // Cleared so collectDiagnostics reports only errors from this load.
        lastMainFrameHttpStatus = 0
        lastMainFrameHttpReason = null

        // AO3 URL 追加 view_adult 参数
        val finalUrl = Ao3HostManager.instance.addViewAdultParam(target)
        Logger.d(TAG, "loadUrl url=$finalUrl (raw=$url)")

        // The posted block resets pageStarted and loadingUrl in the same main-thread run that
        // starts the load, so only an onPageStarted arriving after it can count.
        mainHandler.post {
            try {
                ensureAttached()
                // forceReload 时不使用缓存
                webView.settings.cacheMode =
                    if (forceReload) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
                webView.stopLoading()
                pageStarted = false
                loadingUrl = finalUrl
                Tracker.loadUrl(webView, finalUrl)
            } catch (e: Exception) {
                // A failure here fails the deferred, so await throws at once instead of waiting
                // out the timeout.
                d.completeExceptionally(e)
            }
        }

        // On timeout an IllegalStateException is thrown, which runOn catches and turns into a null
        // result.
        val ok = withTimeoutOrNull(60_000L) { d.await() }
        if (ok == null) {
            Logger.e(TAG, "loadUrl timeout url=$target")
            throw IllegalStateException("page load timeout: $target")
        }
    }

    /**
     * 用 loadDataWithBaseURL 加载 [html]，以去掉 fragment 的 [baseUrl] 作为 baseUrl。
     *
     * 与 [ensureLoaded] 不同：这里 currentUrl 设为 null，后续 ensureLoaded 总会重新 load。
     */
    private suspend fun ensureLoadedHtml(baseUrl: String, html: String) {
        // Same fragment rule as ensureLoaded; the stripped base URL also serves as loadingUrl and
        // as the history URL.
        val target = baseUrl.substringBefore('#')
        ensureAo3Cookie(target)

        val d = CompletableDeferred<Unit>()
        pageLoad = d
        // Null makes the diagnostics URL null and stops the next ensureLoaded from treating any
        // page as already loaded.
        currentUrl = null
        lastMainFrameHttpStatus = 0
        lastMainFrameHttpReason = null

        Logger.d(TAG, "loadDataWithBaseURL base=$target htmlLen=${html.length}")

        mainHandler.post {
            try {
                ensureAttached()
                webView.stopLoading()
                pageStarted = false
                loadingUrl = target
                Tracker.loadDataWithBaseURL(webView, target, html, "text/html", "utf-8", target)
            } catch (e: Exception) {
                d.completeExceptionally(e)
            }
        }

        val ok = withTimeoutOrNull(60_000L) { d.await() }
        if (ok == null) {
            Logger.e(TAG, "loadDataWithBaseURL timeout base=$target")
            throw IllegalStateException("data load timeout: $target")
        }
    }

    /** 注入提取脚本到当前页面。 */
    private suspend fun injectExtractor() {
        // With no script the method returns, and runOn still goes on to run its block on the page
        // without the extractor.
        val script = ExtractorScript.getScript(appContext)
        if (script.isNullOrBlank()) {
            Logger.e(TAG, "injectExtractor: script unavailable")
            return
        }
        // The result of the injection itself is ignored; only the version probe below is logged.
        evalSync(script)
        // 读取注入后的提取器版本
        val probe = evalSync("JSON.stringify((window.__halo__extractor||{}).version||null)")
        Logger.d(TAG, "injectExtractor version=$probe")
    }

    /** 等待 document.readyState >= interactive，超时后继续。 */
    private suspend fun waitForDomReady() {
        // Polls every 100 ms for up to 10 s. A null from evalSync, e.g. on failure, keeps polling,
        // and the outer timeout also cuts off a slow evalSync.
        val deadline = 10_000L
        withTimeoutOrNull(deadline) {
            while (true) {
                val ready = evalSync("document.readyState")
                if (ready == "interactive" || ready == "complete") break
                delay(100)
            }
        }
            ?: Logger.d(TAG, "waitForDomReady timeout; continue anyway")
    }

    /**
     * 收集当前页诊断信息：URL、最后一次主 frame HTTP 错误、title、readyState、body 前 300 字符。
     *
     * 字段语义：
     * - [PageDiagnostics.url]：最后一次 ensureLoaded 的 URL（loadDataWithBaseURL 后为 null）。
     * - [PageDiagnostics.httpStatus] / [PageDiagnostics.httpReason]：onReceivedHttpError 的主 frame 捕获，0/null 表示无错误。
     * - [PageDiagnostics.bodyHead]：body 文本前 300 字符。
     */
    internal suspend fun collectDiagnostics(): PageDiagnostics {
        // These three fields are read before the evaluations below, so they describe the latest
        // load.
        val url = currentUrl
        val status = lastMainFrameHttpStatus
        val reason = lastMainFrameHttpReason
        // Each field is null when its evaluation fails or times out.
        val title = evalSync("document.title")
        val readyState = evalSync("document.readyState")
        val bodyHead = evalSync("((document.body && document.body.innerText) || '').slice(0, 300)")
        return PageDiagnostics(url, status, reason, title, readyState, bodyHead)
    }

    /**
     * Pending evalAsync callers get an Error at once and return null. The WebView teardown is
     * posted to the main thread and runs after them.
     */
    fun destroy() {
        asyncRequests.values.forEach { it.complete(AsyncResult.Error("destroyed")) }
        asyncRequests.clear()
        mainHandler.post {
            try {
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView.stopLoading()
                Tracker.loadUrl(webView, "about:blank")
                webView.removeAllViews()
                webView.destroy()
            } catch (_: Exception) {}
        }
    }

    // ---------------- JS 求值 ----------------

    /**
     * 运行异步 JS 表达式，返回其 JSON 字符串结果。
     *
     * 由于 evaluateJavascript 回调拿不到 Promise 的结果，async 表达式经 bridge 回传结果。
     *
     * - 成功 → 结果 JSON 字符串
     * - 脚本异常/reject → null（记录错误）
     * - 超时 → null
     */
    internal suspend fun evalAsync(script: String, timeoutMs: Long = 60_000L): String? {
        // Registered in the map before the script is posted, so even a reply that arrives
        // immediately finds its waiter.
        val token = "halo_${tokenSeq.incrementAndGet()}"
        val tcs = CompletableDeferred<AsyncResult>()
        asyncRequests[token] = tcs

        // 用 Promise 包一层，失败时通过 onError 回传
        val wrapped = """
            (function(){
                try {
                    Promise.resolve($script).then(function(v){
                        try {
                            window.$JS_BRIDGE_NAME.onResult('$token', JSON.stringify(v));
                        } catch (se) {
                            window.$JS_BRIDGE_NAME.onError('$token', 'stringify err: ' + (se && se.message));
                        }
                    }, function(e){
                        window.$JS_BRIDGE_NAME.onError('$token', String(e && e.message ? e.message : e));
                    });
                } catch (e) {
                    window.$JS_BRIDGE_NAME.onError('$token', String(e && e.message ? e.message : e));
                }
            })();
        """.trimIndent()

        mainHandler.post {
            try {
                // No callback is passed here; the result arrives only through the bridge.
                webView.evaluateJavascript(wrapped, null)
            } catch (e: Exception) {
                Logger.e(TAG, "evalAsync dispatch err=${e.message}")
                tcs.complete(AsyncResult.Error(e.message ?: "dispatch err"))
            }
        }

        val result = withTimeoutOrNull(timeoutMs) { tcs.await() }
        // Removing the token here also drops it after a timeout, so a late bridge reply finds
        // nothing and completes nothing.
        asyncRequests.remove(token)
        return when (result) {
            is AsyncResult.Success -> result.payload
            is AsyncResult.Error -> {
                Logger.e(TAG, "evalAsync token=$token err=${result.message}")
                null
            }
            null -> {
                Logger.e(TAG, "evalAsync token=$token timeout=${timeoutMs}ms")
                null
            }
        }
    }

    /** 在 Main 线程执行 evaluateJavascript，并挂起等待结果；超时返回 null。 */
    internal suspend fun evalSync(script: String): String? {
        val d = CompletableDeferred<String?>()
        mainHandler.post {
            try {
                // The callback runs on the main thread with the JSON-encoded value of the
                // expression.
                webView.evaluateJavascript(script) { result ->
                    d.complete(unwrapJsonString(result))
                }
            } catch (e: Exception) {
                Logger.e(TAG, "evalSync err=${e.message}")
                d.complete(null)
            }
        }
        val r = withTimeoutOrNull(EVAL_SYNC_TIMEOUT_MS) { d.await() }
        // A null r means either a timeout or a null result from the script; isCompleted tells the
        // two apart, so only real timeouts are logged.
        if (r == null && !d.isCompleted) {
            Logger.e(TAG, "evalSync timeout=${EVAL_SYNC_TIMEOUT_MS}ms js=${script.take(80)}")
        }
        return r
    }

    /** evaluateJavascript 返回 JSON 编码值；"null"/"undefined" 视为 null，带引号的字符串解码为原文。 */
    private fun unwrapJsonString(raw: String?): String? {
        if (raw == null || raw == "null" || raw == "undefined") return null
        // Example: the raw text "a\nb", quotes included, decodes to a and b on two lines. Numbers
        // and object JSON such as 42 or {"k":1} are returned unchanged.
        return if (raw.length >= 2 && raw.first() == '"' && raw.last() == '"') {
            // 用 JSONTokener 解码转义
            try {
                JSONTokener(raw).nextValue()?.toString()
            } catch (_: Exception) {
                // If decoding fails, the raw text is returned with its quotes kept.
                raw
            }
        } else raw
    }

    // ---------------- JS Bridge ----------------

    private inner class JsBridge {
        /**
         * Android calls interface methods on a WebView background thread, not the main thread,
         * which is why asyncRequests is a concurrent map.
         */
        @JavascriptInterface
        fun onResult(token: String, json: String?) {
            Logger.d(TAG, "JsBridge.onResult token=$token len=${json?.length ?: 0}")
            // remove makes each token complete only once; a repeated or unknown token does
            // nothing.
            asyncRequests.remove(token)?.complete(AsyncResult.Success(json))
        }

        @JavascriptInterface
        fun onError(token: String, message: String?) {
            Logger.e(TAG, "JsBridge.onError token=$token msg=$message")
            asyncRequests.remove(token)?.complete(AsyncResult.Error(message ?: "unknown"))
        }
    }

    // ---------------- 任务调度接口 ----------------

    /**
     * 加载 URL → 等待 DOM → 注入提取脚本 → 执行 [block]；出错时返回 null。
     * 通过 Mutex 串行化，同一时刻只处理一个 URL。
     */
    suspend fun <T> runOn(
        url: String,
        forceReload: Boolean = false,
        block: suspend () -> T
    ): T? {
        // The lock stays held while block runs, and Mutex is not reentrant, so block must not call
        // runOn or runOnHtml on the same host. A null result can mean either a failure or a block
        // that returned null.
        mutex.withLock {
            return try {
                ensureLoaded(url, forceReload)
                waitForDomReady()
                injectExtractor()
                block()
            } catch (e: Exception) {
                Logger.e(TAG, "runOn url=$url err=${e.message}")
                null
            }
        }
    }

    /**
     * 类似 [runOn]，但用 loadDataWithBaseURL 加载 [html]（baseUrl = [baseUrl]）。
     */
    suspend fun <T> runOnHtml(
        baseUrl: String,
        html: String,
        block: suspend () -> T
    ): T? {
        // Same sequence and locking as runOn, except that the load is the HTML string and no
        // forced reload is offered.
        mutex.withLock {
            return try {
                ensureLoadedHtml(baseUrl, html)
                waitForDomReady()
                injectExtractor()
                block()
            } catch (e: Exception) {
                Logger.e(TAG, "runOnHtml url=$baseUrl err=${e.message}")
                null
            }
        }
    }
}
