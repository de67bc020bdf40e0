/*
 * Receives calls from the page through the __XyAppNative__ interface and forwards them to the
 * coordinator or the event sink. Event callbacks parse their JSON where WebView invokes them and
 * drop empty or malformed input. runCrawlTaskAsync returns at once and runs the crawl in a Default
 * coroutine; the outcome, wrapped as ok plus data or ok plus error, goes back through resolveJs
 * under the caller's token. destroy cancels crawls still running.
 */
package com.evvabex.activity.activity.reader.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.evvabex.activity.activity.reader.coordinator.ReaderCoordinator
import com.evvabex.activity.activity.reader.data.ReaderEvents
import com.evvabex.activity.activity.reader.data.ReadingPosition
import com.evvabex.activity.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * JS 桥：window.__XyAppNative__.*
 *
 * 负责：
 * 1. WebView 事件回调：onChapterChanged / onReadingPositionChanged / onChaptersUpdated / onWorkInfoUpdated
 * 2. JS->Native 异步请求：runCrawlTaskAsync -> ReaderCoordinator.runCrawlTask -> __XyAppReaderBridgeResolve__
 *
 * 职责边界：只做"薄转发"，把业务判断交给 [ReaderCoordinator] 或 [ReaderEvents]。
 */
class XyAppNativeBridge(
    private val coordinator: ReaderCoordinator,
    private val events: ReaderEvents,
    private val webViewProvider: () -> WebView?,
) {
    companion object {
        private const val TAG = "XyAppNativeBridge"
        const val INTERFACE_NAME = "__XyAppNative__"
    }

    /**
     * Needed because crawl results arrive on a Default thread while the WebView must be used on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cancelling this job in destroy stops every pending crawl; as a SupervisorJob, one failed
     * child does not cancel the others.
     */
    private val job: Job = SupervisorJob()
    private val coordinatorScope = CoroutineScope(Dispatchers.Default + job)

    /** 标准错误响应。 */
    private fun errorPayload(msg: String): String =
        JSONObject()
            .put("ok", false)
            .put("error", msg)
            .toString()

    /** JSON 字符串 -> JSONObject，空值或解析失败返回 null。 */
    private fun parsePayload(tag: String, raw: String?): JSONObject? {
        // Null, empty and whitespace-only input counts as no payload and logs nothing.
        if (raw.isNullOrBlank()) return null
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            Logger.e(TAG, "$tag parse err=${e.message}")
            null
        }
    }

    /**
     * 调用 window.__XyAppReaderBridgeResolve__(token, payload) 把结果回传给 JS 侧的 Promise。
     * 主线程投递，WebView 空态直接丢弃。
     */
    private fun resolveJs(token: String, payload: String) {
        val tokenLit = JSONObject.quote(token)
        // The payload travels as a quoted JS string, so JS receives text, e.g. {"ok":true} arrives
        // as "{\"ok\":true}" and must be parsed there.
        val payloadLit = JSONObject.quote(payload)
        // The && guard makes a missing resolver a no-op rather than a JS error.
        val js = "window.__XyAppReaderBridgeResolve__ && window.__XyAppReaderBridgeResolve__($tokenLit, $payloadLit);"
        mainHandler.post {
            try {
                // The WebView is looked up when the posted block runs, so one removed between post
                // and run is caught here.
                val wv = webViewProvider() ?: run {
                    Logger.e(TAG, "resolveJs token=$token webView null, drop")
                    return@post
                }
                wv.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Logger.e(TAG, "resolveJs token=$token err=${e.message}")
            }
        }
    }

    fun destroy() {
        job.cancel()
    }

    @JavascriptInterface
    fun onChapterChanged(chapterId: String?, detailUrl: String?) {
        Logger.d(TAG, "onChapterChanged chapterId=$chapterId chapterUrl=$detailUrl")
        // Nulls become empty strings; what an empty id means is left to events.
        events.onChapterChanged(chapterId ?: "", detailUrl ?: "")
    }

    @JavascriptInterface
    fun onChaptersUpdated(payload: String?) {
        Logger.d(TAG, "onChaptersUpdated len=${payload?.length ?: 0}")
        val obj = parsePayload("onChaptersUpdated", payload) ?: return
        coordinator.onChaptersUpdated(obj)
    }

    @JavascriptInterface
    fun onReadingPositionChanged(payload: String?) {
        Logger.d(TAG, "onReadingPositionChanged payload=$payload")
        if (payload.isNullOrBlank()) return
        // A parse failure or a null result from fromJson drops the update.
        val pos = try {
            ReadingPosition.fromJson(JSONObject(payload))
        } catch (e: Exception) {
            Logger.e(TAG, "onReadingPositionChanged parse err=${e.message}")
            null
        } ?: return
        events.onReadingPositionChanged(pos)
    }

    @JavascriptInterface
    fun onWorkInfoUpdated(payload: String?) {
        Logger.d(TAG, "onWorkInfoUpdated len=${payload?.length ?: 0}")
        val obj = parsePayload("onWorkInfoUpdated", payload) ?: return
        coordinator.onWorkInfoUpdated(obj)
    }

    @JavascriptInterface
    fun runCrawlTaskAsync(token: String?, url: String?, methodsJson: String?): String {
        // Without a token nothing can be resolved, so the error is only returned synchronously.
        if (token.isNullOrBlank()) return "missing-token"
        if (url.isNullOrBlank() || methodsJson.isNullOrBlank()) {
            // Missing url or methods are reported through the async resolve path, so the JS
            // Promise still settles.
            resolveJs(token, errorPayload("missing url/methods"))
            return "ok"
        }
        Logger.d(TAG, "runCrawlTaskAsync token=$token url=$url methods=$methodsJson")
        coordinatorScope.launch {
            val payload: String = try {
                // Parsing inside the try turns invalid JSON into an error payload instead of an
                // uncaught exception.
                val methods = JSONArray(methodsJson)
                val result = coordinator.runCrawlTask(url, methods)
                JSONObject()
                    .put("ok", true)
                    .put("data", result)
                    .toString()
            } catch (e: Exception) {
                Logger.e(TAG, "runCrawlTaskAsync token=$token err=${e.message}")
                errorPayload(e.message ?: "unknown error")
            }
            resolveJs(token, payload)
        }
        // ok only means the task was accepted; the result arrives later through resolveJs.
        return "ok"
    }

}
