/*
 * Sends one-way commands from native code to the reader page's JavaScript global. Each public
 * method builds a self-invoking script that calls the matching function on window.__halo_reader__,
 * or logs to the console when it is absent, and hands it to evalSafely. The WebView is fetched
 * from the provider on every call, so a command issued while it is null is dropped, not queued.
 */
package com.evvabex.activity.activity.reader.bridge

import android.webkit.WebView
import com.evvabex.activity.utils.Logger
import org.json.JSONObject

/**
 * Native -> TS 单向调用
 *
 * 风格规约：
 *  - 通过 webView.post 派发到 UI 线程调用 WebView.evaluateJavascript
 *  - JSON 字面量用 Kotlin raw string + interpolation 拼接
 *  - 调用前检查目标函数存在，不存在走 console.log 而不是抛 JS 异常
 */
class HaloReaderCommands(
    private val webViewProvider: () -> WebView?,
) {
    companion object {
        private const val TAG = "HaloReaderCommands"
        /**
         * Interpolated into every script, so all commands target the same global object.
         */
        const val JS_GLOBAL = "window.__halo_reader__"
    }

    /** 把一段 JS 通过 webView.post 派发到 UI 线程执行，WebView 为空时跳过。 */
    private fun evalSafely(js: String) {
        val w = webViewProvider()
        if (w == null) {
            Logger.d(TAG, "evalSafely: webview missing, skip")
            return
        }
        // post moves the evaluation onto the WebView's UI thread; exceptions there are only
        // logged, and the null callback means JS return values are ignored.
        w.post {
            try {
                w.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Logger.e(TAG, "evalSafely err=${e.message}")
            }
        }
    }

    fun init(payload: JSONObject) {
        // The payload's toString() is spliced in as a JS object literal, e.g. {"a":1} yields
        // r.init({"a":1}).
        val js = """
                (function(){
                    var r = $JS_GLOBAL;
                    if (r && typeof r.init === 'function') {
                        r.init($payload);
                    } else {
                        console.log('[halo:native] skip init: __halo_reader__.init missing');
                    }
                })();
            """.trimIndent()
        evalSafely(js)
    }

    fun setConfig(payload: JSONObject) {
        val js = """
                (function(){
                    var r = $JS_GLOBAL;
                    if (r && typeof r.setConfig === 'function') {
                        r.setConfig($payload);
                    } else {
                        console.log('[halo:native] skip setConfig: __halo_reader__.setConfig missing');
                    }
                })();
            """.trimIndent()
        evalSafely(js)
    }

    fun switchChapter(chapterId: String, options: JSONObject? = null) {
        if (chapterId.isBlank()) {
            Logger.d(TAG, "switchChapter ignored: empty chapterId")
            return
        }
        // quote escapes the id into a JS string literal, so quotes inside it cannot break the
        // generated call.
        val cidLiteral = JSONObject.quote(chapterId)
        // With options the call becomes switchChapter("c1", {...}); without them only the id is
        // passed.
        val args = if (options != null) "$cidLiteral, $options" else cidLiteral
        val js = """
                (function(){
                    var r = $JS_GLOBAL;
                    if (r && typeof r.switchChapter === 'function') {
                        r.switchChapter($args);
                    } else {
                        console.log('[halo:native] skip switchChapter: __halo_reader__.switchChapter missing');
                    }
                })();
            """.trimIndent()
        evalSafely(js)
    }

}
