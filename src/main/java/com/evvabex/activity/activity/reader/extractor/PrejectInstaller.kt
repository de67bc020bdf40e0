/*
 * Registers the optional script to run at document start in a WebView, at most once per WebView.
 * install marks the view under a lock first, then loads the script off the main thread and
 * registers it back on the main dispatcher. If the script is blank or registration throws, the
 * mark is removed so a later call can try again.
 */
package com.evvabex.activity.activity.reader.extractor

import android.content.Context
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.evvabex.activity.utils.Logger
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PrejectInstaller {

    private const val TAG = "PrejectInstaller"

    /**
     * SupervisorJob keeps one failed install from cancelling the others, and Main.immediate runs
     * the WebView call on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // WebViews that already got the script; weakly held so destroyed views drop out
    private val installed: MutableSet<WebView> = Collections.newSetFromMap(WeakHashMap())

    private val ALLOWED_ORIGINS = setOf("*")

    fun install(webView: WebView, context: Context) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Logger.d(TAG, "install skip: DOCUMENT_START_SCRIPT unsupported")
            return
        }
        synchronized(installed) {
            // The view is added before the async work starts, so a second call made while loading
            // is still running returns here instead of registering twice.
            if (!installed.add(webView)) return
        }
        val contextAppContext = context.applicationContext
        scope.launch {
            val script = withContext(Dispatchers.IO) {
                ExtractorScript.getPrejectScript(contextAppContext)
            }
            if (script.isNullOrBlank()) {
                synchronized(installed) { installed.remove(webView) }
                Logger.d(TAG, "install skip: preject script unavailable")
                return@launch
            }
            try {
                WebViewCompat.addDocumentStartJavaScript(webView, script, ALLOWED_ORIGINS)
                Logger.d(TAG, "install ok scriptLen=${script.length}")
            } catch (e: Exception) {
                synchronized(installed) { installed.remove(webView) }
                Logger.e(TAG, "install err=${e.message}")
            }
        }
    }
}
