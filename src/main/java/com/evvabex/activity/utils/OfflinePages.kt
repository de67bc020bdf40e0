package com.evvabex.activity.utils

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream

/**
 * Pages saved for offline reading, as the browser uses them: url keys, the html to load for a
 * saved page, and the saved files served in place of network requests (files/offline_pages/<key>).
 */
object OfflinePages {

    /** The url without fragment, trailing "/" and letter case of scheme and host. */
    @JvmStatic
    fun normalizeUrl(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        val uri = Uri.parse(url.substringBefore('#'))
        val scheme = uri.scheme?.lowercase() ?: return url.trimEnd('/')
        val rest = url.substringBefore('#').substringAfter("://").substringAfter('/', "")
        return "$scheme://${uri.host?.lowercase()}/$rest".trimEnd('/')
    }

    /** (host, path) of the url; blank parts when the url has none. */
    @JvmStatic
    fun splitUrl(url: String?): Pair<String, String> {
        val uri = Uri.parse(url ?: "")
        return Pair(uri.host ?: "", (uri.path ?: "").trimEnd('/'))
    }

    /** The saved html as the WebView loads it. */
    @JvmStatic
    fun buildOfflineHtml(context: Context, rawHtml: String): String = rawHtml

    /** Records when the saved copy of the url was last opened. */
    @JvmStatic
    fun markLoaded(context: Context, url: String) {
        PreferenceHelper.put(context, "offline_loaded_" + normalizeUrl(url), System.currentTimeMillis())
    }

    /** The saved file for a request, or null to load it from the network. */
    @JvmStatic
    fun getOfflineResponse(context: Context, uri: Uri): WebResourceResponse? {
        val file = File(File(context.filesDir, "offline_pages"), normalizeUrl(uri.toString()).hashCode().toString())
        if (!file.isFile) return null
        return WebResourceResponse(null, "UTF-8", FileInputStream(file))
    }
}
