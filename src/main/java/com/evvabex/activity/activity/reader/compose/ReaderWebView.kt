/*
 * Shows the reader page inside Compose by building one WebView whose requests all go through a
 * ReaderAssetServer that lives across recompositions. Each recomposition hands that server the
 * current package folder and bridge script, and the update block pushes the current display mode
 * to the page. The factory runs once per view. It sets up the client, the two JavaScript
 * interfaces and the scroll and tap listeners, hands the view out through onWebViewCreated, and
 * only then loads the entry address. The page-finished callback reads the mode through
 * rememberUpdatedState, so it sends the latest mode rather than the one captured when the view was
 * made.
 */
package com.evvabex.activity.activity.reader.compose

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.evvabex.activity.activity.reader.asset.ReaderAssetServer
import com.evvabex.activity.activity.reader.bridge.XyAppNativeBridge
import com.evvabex.activity.activity.reader.bridge.XyAppReaderBridgeWrap
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.view.webtranslate.TranslateMode
import java.io.File

/**
 * The reader page: a WebView served from the reader package by ReaderAssetServer (with the bridge
 * script injected into its head), the native bridge as window.__XyAppNative__ and the translation
 * bridge as window.js. Scrolling reports "up"/"down", a single tap toggles the bar, and the
 * finished entry page reports ready. The page is told the display mode when it has loaded and
 * whenever the mode changes.
 */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
@Composable
fun ReaderWebView(
    packageDir: File?,
    nativeBridge: XyAppNativeBridge,
    translateJsBridgeFactory: (WebView) -> Any,
    transMode: TranslateMode,
    onScrollDirectionChanged: (String) -> Unit,
    onContentTapped: () -> Unit,
    onPageStartReady: () -> Unit,
    onWebViewCreated: (WebView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one server for the composition, so the client built once in the factory and
    // the values assigned below on later recompositions refer to the same object.
    val server = remember { ReaderAssetServer() }
    server.packageDir = packageDir
    server.bridgeWrapScript = XyAppReaderBridgeWrap.INSTANCE.getSCRIPT()
    // The client below is made once in the factory, so reading mode.value there gives the newest
    // transMode, not the first one passed.
    val mode = rememberUpdatedState(transMode)
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    // Every request the page makes, the entry page included, is offered to the
                    // server; as with any WebViewClient, a null result lets the WebView load the
                    // request itself.
                    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                        server.intercept(request)

                    // A newly loaded page has not received the mode yet, and the update block runs
                    // only on recomposition, so each finished load sends it here before reporting
                    // ready.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        view?.handTransMode(mode.value)
                        onPageStartReady()
                    }
                }
                // Both interfaces are added before the first loadUrl; the WebView exposes added
                // interfaces only to pages loaded afterwards.
                addJavascriptInterface(nativeBridge, "__XyAppNative__")
                addJavascriptInterface(translateJsBridgeFactory(this), "js")
                // For example, scrollY 300 after 200 reports "up", 100 after 200 reports "down",
                // and an unchanged value reports nothing.
                setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                    if (scrollY != oldScrollY) onScrollDirectionChanged(if (scrollY > oldScrollY) "up" else "down")
                }
                val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        onContentTapped()
                        return false
                    }
                })
                // Returning false leaves every touch to the WebView for scrolling and links; the
                // detector only watches the stream to spot single taps.
                setOnTouchListener { _, event -> taps.onTouchEvent(event); false }
                // Called before the entry page is requested, so the receiver can hold or set up
                // the view before any load starts.
                onWebViewCreated(this)
                loadUrl(ReaderAssetServer.ENTRY_URL)
            }
        },
        update = { it.handTransMode(transMode) },
    )
}

/**
 * Hands the page its display mode ("s", "t", "b") and, as the browser does for its page script,
 * the host its translation calls go to.
 */
private fun WebView.handTransMode(mode: TranslateMode) = evaluateJavascript(
    "window.__CyXyInterpreterHost = '${UrlManager.getInstance().interpreterBase}';" +
        " window.__halo_reader__ && window.__halo_reader__.setTransMode('${mode.value()}');",
    null,
)
