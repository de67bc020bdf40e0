/*
 * Keeps two kinds of saved copies under files/offline_pages. The first kind is chapter folders
 * laid out as work/chapter/index.html; the second is flat files named by the hash of a normalized
 * url. saveChapterHtml writes both from the same html. isChapterSaved and the cached-path lookups
 * read the chapter folders, and getOfflineResponse serves the flat files to a WebView in place of
 * a request. Deleting a chapter removes both kinds, and open times go to the preferences under
 * offline_loaded_ plus the normalized url.
 */
package com.evvabex.activity.utils

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream

/**
 * Pages saved for offline reading: url keys, the html to load for a saved page, saved chapters of a
 * work (files/offline_pages/<work>/<chapter>/index.html) and the saved files served in place of network
 * requests (files/offline_pages/<url key>).
 */
object OfflinePages {

    /** The url without fragment, trailing "/" and letter case of scheme and host. */
    @JvmStatic
    fun normalizeUrl(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        val uri = Uri.parse(url.substringBefore('#'))
        // A url with no scheme comes back as given, only without its trailing slashes.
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
        // The time is a Long, so PreferenceHelper stores it with putLong, and it must be read back
        // with a Long default.
        PreferenceHelper.put(context, "offline_loaded_" + normalizeUrl(url), System.currentTimeMillis())
    }

    /** The saved file for a request, or null to load it from the network. */
    @JvmStatic
    fun getOfflineResponse(context: Context, uri: Uri): WebResourceResponse? {
        // The lookup goes through the normalized url, so requests that differ only in fragment,
        // host case or trailing slash share one saved file.
        val file = pageFile(context, uri.toString())
        if (!file.isFile) return null
        // The type is always text/html in UTF-8, which matches the UTF-8 that File.writeText uses
        // when the page is saved.
        return WebResourceResponse("text/html", "UTF-8", FileInputStream(file))
    }

    /** The chapter id in a chapter url (".../chapters/123" gives "123"), else its last path part. */
    @JvmStatic
    fun chapterIdFromUrl(url: String?): String {
        // Example: "/works/5/chapters/77/" is trimmed and gives "77"; "/works/5" has no chapters
        // part and gives "5"; a url with no path gives "".
        val path = Uri.parse(url ?: "").path?.trimEnd('/') ?: return ""
        val match = Regex("/chapters/([^/]+)").find(path)
        return match?.groupValues?.get(1) ?: path.substringAfterLast('/')
    }

    /** (work id, chapter id) of a saved work's url ("/works/1/chapters/2" gives ("1", "2")); blank parts when absent. */
    @JvmStatic
    fun parseArchiveUrl(url: String?): Pair<String, String> {
        // The path is not trimmed, but [^/]+ stops at the next slash. Each part is found on its
        // own, so "/chapters/2" alone gives ("", "2").
        val path = Uri.parse(url ?: "").path ?: ""
        val work = Regex("/works/([^/]+)").find(path)?.groupValues?.get(1) ?: ""
        val chapter = Regex("/chapters/([^/]+)").find(path)?.groupValues?.get(1) ?: ""
        return Pair(work, chapter)
    }

    /** The folder of a saved work, or of one of its chapters (files/offline_pages/<work>/<chapter>). */
    @JvmStatic
    fun getArchivePath(context: Context, workId: String, chapterId: String): String =
        File(File(File(context.filesDir, "offline_pages"), workId), chapterId).absolutePath

    @JvmStatic
    fun isChapterSaved(context: Context, workId: String, chapterId: String): Boolean =
        chapterFile(context, workId, chapterId).isFile

    /** Saves a chapter's html under its work, and under its url for the browser; false when writing fails. */
    @JvmStatic
    fun saveChapterHtml(context: Context, workId: String, chapterId: String, chapterUrl: String, html: String): Boolean {
        // The chapter file is written before the url-keyed copy. If the second write throws, the
        // chapter file stays saved and false is still returned.
        return try {
            val file = chapterFile(context, workId, chapterId)
            // Creates the work and chapter folders; pageFile creates offline_pages by itself.
            file.parentFile?.mkdirs()
            file.writeText(html)
            pageFile(context, chapterUrl).writeText(html)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** (work id, chapter id) of the url, as parseArchiveUrl. */
    @JvmStatic
    fun workIdOf(url: String?): Pair<String, String> = parseArchiveUrl(url)

    @JvmStatic
    fun chapterIdOf(url: String?): String = chapterIdFromUrl(url)

    @JvmStatic
    fun hasCachedChapter(context: Context, workId: String, chapterId: String): Boolean =
        isChapterSaved(context, workId, chapterId)

    @JvmStatic
    fun saveFromHtml(context: Context, workId: String, chapterId: String, url: String, html: String): Boolean =
        saveChapterHtml(context, workId, chapterId, url, html)

    /** The saved html file of the chapter, or null when it is not saved. */
    @JvmStatic
    fun exactCachedHtmlPath(context: Context, workId: String, chapterId: String): String? =
        chapterFile(context, workId, chapterId).takeIf { it.isFile }?.absolutePath

    /** The saved html file of the chapter, else of any saved work holding that chapter id. */
    @JvmStatic
    fun fallbackCachedHtmlPath(context: Context, workId: String, chapterId: String): String? =
        exactCachedHtmlPath(context, workId, chapterId)
            ?: File(context.filesDir, "offline_pages").listFiles()?.map { File(File(it, chapterId), "index.html") }
                ?.firstOrNull { it.isFile }?.absolutePath

    @JvmStatic
    fun markAccessed(context: Context, url: String) = markLoaded(context, url)

    /** Deletes the saved copies of a chapter url (its browser copy and its chapter file). */
    @JvmStatic
    fun deleteChapterFiles(context: Context, url: String?) {
        // Both ids must be found before a folder is deleted. With an empty chapter id,
        // getArchivePath would name the whole work folder, and with both empty it would name
        // offline_pages itself.
        val (workId, chapterId) = parseArchiveUrl(url)
        pageFile(context, url ?: "").delete()
        if (workId.isNotEmpty() && chapterId.isNotEmpty()) {
            File(getArchivePath(context, workId, chapterId)).deleteRecursively()
        }
    }

    /** Deletes every saved chapter of a work. */
    @JvmStatic
    fun deleteWorkFiles(context: Context, workId: String?) {
        if (!workId.isNullOrEmpty()) {
            File(File(context.filesDir, "offline_pages"), workId).deleteRecursively()
        }
    }

    private fun chapterFile(context: Context, workId: String, chapterId: String): File =
        File(getArchivePath(context, workId, chapterId), "index.html")

    private fun pageFile(context: Context, url: String): File {
        val dir = File(context.filesDir, "offline_pages")
        dir.mkdirs()
        // The file name is the decimal hashCode of the normalized url and can be negative, such as
        // "-1234". mkdirs runs on every call, so even a plain lookup creates offline_pages.
        return File(dir, normalizeUrl(url).hashCode().toString())
    }
}
