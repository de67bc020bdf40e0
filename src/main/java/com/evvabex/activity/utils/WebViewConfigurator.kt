package com.evvabex.activity.utils

import android.webkit.WebSettings

/** WebView settings shared by the browser. */
object WebViewConfigurator {
    /** Drops the "; wv" WebView marker from the user agent, so sites serve their normal pages. */
    @JvmStatic
    fun stripWebViewMarker(settings: WebSettings) {
        settings.userAgentString = settings.userAgentString?.replace("; wv", "")
    }
}
