package com.evvabex.activity.activity.reader.extractor

import android.webkit.WebView
import com.evvabex.activity.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.coroutines.resume

/**
 * Runs a JS expression as a Promise inside a WebView and polls a hidden
 * slot on `window` until the Promise settles.
 */
object PromiseEval {

    const val DEFAULT_TIMEOUT_MS = 5000L
    /**
     * Every call shares this one slot, so overlapping evals on the same WebView read each other's
     * results.
     */
    private const val SLOT = "window.__halo__probe__"
    private const val READ_INTERVAL_MS = 50L

    /**
     * Run [jsExpr] as an awaited Promise inside [webView]; returns the JSON
     * string of the resolved value, or null if it errored / threw / hit the
     * timeout without resolving.
     */
    suspend fun eval(
        webView: WebView,
        jsExpr: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    ): String? {
        // Promise.resolve wraps plain values too, so a non-Promise expression settles on the next
        // microtask. A synchronous throw is caught and written straight into the slot as an error.
        val kick = """
            (function(){
              try {
                var slot = $SLOT = { status: 'pending' };
                Promise.resolve($jsExpr).then(function(v){
                  slot.status = 'ok';
                  slot.value = (v === undefined || v === null) ? null : JSON.stringify(v);
                }, function(e){
                  slot.status = 'error';
                  slot.error = String((e && e.message) || e);
                });
              } catch (e) {
                $SLOT = { status: 'error', error: String((e && e.message) || e) };
              }
            })();
        """.trimIndent()
        withContext(Dispatchers.Main) { evaluate(webView, kick) }

        // On timeout the slot stays on window, and a later eval call overwrites it.
        return withTimeoutOrNull(timeoutMs) {
            // Poll the slot until it flips to ok/error.
            while (isActive) {
                // The slot holds a JS object, so stringify turns it into a JSON string and
                // evaluateJavascript quotes that again; readSettled unwraps one layer before
                // parsing. Before the kick runs, the slot is undefined and "|| null" yields
                // "null", which reads as pending.
                val raw = withContext(Dispatchers.Main) { evaluate(webView, "JSON.stringify($SLOT || null)") }
                val settled = readSettled(raw)
                if (settled != null) return@withTimeoutOrNull settled.value
                delay(READ_INTERVAL_MS)
            }
            null
        }
    }

    private class Settled(val value: String?)

    /**
     * Parse the JSON snapshot of the slot. Returns null while pending; a
     * rejected Promise or an unparsable snapshot settles with a null value.
     */
    private fun readSettled(raw: String?): Settled? {
        val inner = unwrapJsonString(raw) ?: return null
        return try {
            val o = JSONObject(inner)
            when (o.optString("status")) {
                "ok" -> Settled(o.optString("value").ifBlank { null })
                "error" -> {
                    Logger.d(TAG, "rejected err=${o.optString("error")}")
                    Settled(null)
                }
                else -> null
            }
        } catch (e: Exception) {
            Logger.d(TAG, "readSettled parse err=${e.message} raw=${inner.take(200)}")
            Settled(null)
        }
    }

    suspend fun evaluate(view: WebView, js: String): String? =
        suspendCancellableCoroutine { cont ->
            try {
                // The callback runs once on the main thread, and callers switch to
                // Dispatchers.Main before calling this. A throw from evaluateJavascript resumes
                // with null instead of propagating.
                view.evaluateJavascript(js) { raw -> cont.resume(raw) }
            } catch (e: Exception) {
                cont.resume(null)
            }
        }

    /**
     * `evaluateJavascript` encodes its result as a JSON literal. A JS string
     * comes back quoted (`"null"`); `null` / `undefined` come back as the
     * bare tokens. Unwrap quoted strings via the JSON parser (handles escape
     * sequences), and map bare `null` / `undefined` to Kotlin null.
     */
    fun unwrapJsonString(raw: String?): String? {
        if (raw == null || raw == "null" || raw == "undefined") return null
        if (raw.length >= 2 && raw.first() == '"' && raw.last() == '"') {
            return try {
                (JSONTokener(raw).nextValue()?.toString())
            } catch (e: Exception) {
                // A quoted literal the tokener rejects is passed through with its quotes still on.
                raw
            }
        }
        return raw
    }

    private const val TAG = "PromiseEval"
}
