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
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.evvabex.activity.activity.reader.asset.ReaderAssetServer
import com.evvabex.activity.activity.reader.bridge.XyAppNativeBridge
import com.evvabex.activity.activity.reader.bridge.XyAppReaderBridgeWrap
import com.evvabex.activity.view.webtranslate.TranslateMode
import java.io.File

/**
 * The reader page: a WebView served from the reader package by ReaderAssetServer (with the bridge
 * script injected into its head), the native bridge as window.__XyAppNative__ and the translation
 * bridge as window.js. Scrolling reports "up"/"down", a single tap toggles the bar, and the
 * finished entry page reports ready.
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
    val server = remember { ReaderAssetServer() }
    server.packageDir = packageDir
    server.bridgeWrapScript = XyAppReaderBridgeWrap.INSTANCE.getSCRIPT()
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                        server.intercept(request)

                    override fun onPageFinished(view: WebView?, url: String?) {
                        onPageStartReady()
                    }
                }
                addJavascriptInterface(nativeBridge, "__XyAppNative__")
                addJavascriptInterface(translateJsBridgeFactory(this), "js")
                setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                    if (scrollY != oldScrollY) onScrollDirectionChanged(if (scrollY > oldScrollY) "up" else "down")
                }
                val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        onContentTapped()
                        return false
                    }
                })
                setOnTouchListener { _, event -> taps.onTouchEvent(event); false }
                onWebViewCreated(this)
                loadUrl(ReaderAssetServer.ENTRY_URL)
            }
        },
    )
}
