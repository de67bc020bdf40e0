/*
 * Finds out whether the page in a WebView can enter reading mode by injecting an extractor script
 * and polling its canEnterReadingMode() function, then publishes each result to ReadingModeState.
 * onPageStarted resets the state and injects the script early. onPageFinished and onUrlChanged
 * start a polling coroutine, unless the canonical URL matches the last one probed for that
 * WebView. The pending map keeps one probe job per WebView so that a new probe, a new page or
 * detach can cancel it. Both maps are accessed only inside synchronized blocks.
 */
package com.evvabex.activity.activity.reader.entry

import android.content.Context
import android.os.SystemClock
import android.webkit.WebView
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.activity.reader.extractor.ExtractorScript
import com.evvabex.activity.activity.reader.extractor.PromiseEval
import com.evvabex.activity.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 浏览器内阅读模式探测：注入 [ExtractorScript] 后轮询
 * window.__halo__extractor.canEnterReadingMode()，
 * 结果写入 [ReadingModeState]。
 */
object BrowserReaderProbe {

    private const val TAG = "BrowserReaderProbe"

    // 单页最长轮询时长与间隔。
    private const val POLL_TIMEOUT_MS = 30_000L
    private const val POLL_INTERVAL_MS = 1_000L

    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate runs
     * a launched coroutine at once, without dispatching, when the caller is already on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Entries are removed only through cancelPending, which onPageStarted, startProbe and detach
     * call.
     */
    private val pending = mutableMapOf<WebView, Job>()
    // 记录每个 WebView 上次发起探测的「规范化 URL」（剥掉 #fragment）。
    private val probedUrl = mutableMapOf<WebView, String>()

    /** 注入并在页面就绪后探测阅读模式，命中后更新 [ReadingModeState]。 */
    fun onPageFinished(webView: WebView, context: Context, url: String?) {
        startProbe(webView, context, url, reason = "pageFinished")
    }

    /**
     * Clearing probedUrl makes the next onPageFinished probe again even when the URL is unchanged,
     * as on a reload.
     */
    fun onPageStarted(webView: WebView, context: Context, url: String?) {
        cancelPending(webView)
        synchronized(probedUrl) { probedUrl.remove(webView) }
        ReadingModeState.INSTANCE.update(webView, ReadingModeResult.NotSupported)
        injectExtractor(webView, context)
    }

    fun onUrlChanged(webView: WebView, context: Context, url: String?) {
        startProbe(webView, context, url, reason = "urlChanged")
    }

    /**
     * Call this when the WebView is discarded so that its entries in both maps and its
     * reading-mode state are dropped.
     */
    fun detach(webView: WebView) {
        cancelPending(webView)
        synchronized(probedUrl) { probedUrl.remove(webView) }
        ReadingModeState.INSTANCE.clear(webView)
    }

    private fun startProbe(webView: WebView, context: Context, url: String?, reason: String) {
        val canon = canonicalProbeUrl(url)
        val last = synchronized(probedUrl) { probedUrl[webView] }
        // 规范化 URL 未变化时跳过，避免重复探测。
        if (canon.isNotEmpty() && last == canon) {
            Logger.d(TAG, "probe skip(same url) reason=$reason url=$url")
            return
        }
        // Cancel the old job first so it cannot write results for the previous URL after the new
        // probe starts.
        cancelPending(webView)
        synchronized(probedUrl) { probedUrl[webView] = canon }
        // 重置状态，避免旧页的命中结果残留到新页。
        ReadingModeState.INSTANCE.update(webView, ReadingModeResult.NotSupported)
        // 一次起一个协程；pending 仅用于 cancelPending。
        val job = scope.launch {
            try {
                injectExtractorBlocking(webView, context)
                // If each evaluation returns at once, round n runs at about (n-1)*1000 ms. Round
                // 31 runs at about 30000 ms, meets the deadline and gives up.
                val deadline = SystemClock.uptimeMillis() + POLL_TIMEOUT_MS
                var round = 1
                while (isActive) {
                    val result = probeOnce(webView, url, reason, round)
                    // Each round publishes its result, including misses, so the state always holds
                    // the latest answer.
                    ReadingModeState.INSTANCE.update(webView, result)
                    if (result is ReadingModeResult.Supported) {
                        Logger.d(TAG, "probe hit reason=$reason round=$round url=$url")
                        return@launch
                    }
                    val now = SystemClock.uptimeMillis()
                    if (now >= deadline) {
                        Logger.d(TAG, "probe give up reason=$reason rounds=$round url=$url")
                        return@launch
                    }
                    delay(POLL_INTERVAL_MS)
                    round++
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation working. If it were caught by the handler below,
                // it would reset the state after a newer probe had already written to it.
                throw e
            } catch (e: Exception) {
                Logger.e(TAG, "probe err=${e.message}")
                // 兜底：出错时重置状态，别让旧命中残留污染新页。
                ReadingModeState.INSTANCE.update(webView, ReadingModeResult.NotSupported)
            }
        }
        // If this is called on the main thread, the coroutine has already run up to its first
        // suspension before its job is recorded here.
        synchronized(pending) { pending[webView] = job }
    }

    /**
     * onPageStarted 时尽早注入脚本（不等探测）。
     * 这里只负责注入，不做状态判断，也不写入 ReadingModeState。
     * 失败只输出 debug 日志。
     */
    private fun injectExtractor(webView: WebView, context: Context) {
        // This job is not stored in pending, so cancelPending never cancels it.
        scope.launch {
            try {
                injectExtractorBlocking(webView, context)
            } catch (e: Exception) {
                Logger.d(TAG, "injectExtractor err=${e.message}")
            }
        }
    }

    /**
     * When no script is available this returns without injecting. The probe then keeps polling,
     * and the guarded expression yields null.
     */
    private suspend fun injectExtractorBlocking(webView: WebView, context: Context) {
        val script = ExtractorScript.getScript(context.applicationContext)
        if (script.isNullOrBlank()) {
            Logger.d(TAG, "injectExtractor: extractor script unavailable")
            return
        }
        Logger.d(TAG, "injectExtractor scriptLen=${script.length}")
        // Dispatchers.Main keeps the WebView call on the main thread.
        withContext(Dispatchers.Main) {
            PromiseEval.evaluate(webView, script)
        }
    }

    /** 执行单次探测：调用 window.__halo__extractor.canEnterReadingMode() 并解析结果。 */
    private suspend fun probeOnce(
        webView: WebView,
        url: String?,
        reason: String,
        round: Int,
    ): ReadingModeResult {
        // The expression checks that the extractor object and its function exist, so a missing
        // script yields null rather than a JavaScript error.
        val raw = PromiseEval.eval(
            webView,
            jsExpr = "window.__halo__extractor && window.__halo__extractor.canEnterReadingMode ? window.__halo__extractor.canEnterReadingMode() : null",
        )
        val result = ReadingModeResult.fromJson(raw)
        Logger.d(
            TAG,
            "probe reason=$reason round=$round url=$url " +
                "result=${result::class.simpleName} raw=${raw?.take(300)}",
        )
        return result
    }

    private fun cancelPending(webView: WebView) {
        // The job is removed under the lock and cancelled after the lock is released.
        synchronized(pending) { pending.remove(webView)   }?.cancel()
    }

    /**
     * 规范化探测 URL：剥掉 #fragment 与末尾的 /，保留 ? 查询串。
     */
    private fun canonicalProbeUrl(url: String?): String = (url ?: "").substringBefore('#').trimEnd('/')
}
