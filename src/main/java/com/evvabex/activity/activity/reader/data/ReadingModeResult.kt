/*
 * Parses a reading-mode JSON payload into NotSupported or a Supported record, and builds work-page
 * and table-of-contents URLs from a host, a work id and a site type. fromJson returns NotSupported
 * when the input is blank, when canEnter is false or absent, when parsing throws, or when workId
 * or the fragment-stripped navigateUrl is blank. siteTypeOfHost maps a host to one of the site
 * constants. navigateUrlOf is built on workUrlOf, so every null from workUrlOf is passed on
 * unchanged.
 */
package com.evvabex.activity.activity.reader.data

import com.evvabex.activity.utils.Logger
import org.json.JSONObject

/**
 * 阅读模式解析结果。字段按 JSON 键用 optX 取；
 * 缺字段走兜底而不抛异常。
 */
sealed class ReadingModeResult {
    /** 不支持 / 解析失败 */
    object NotSupported : ReadingModeResult()

    /**
     * @param type 归一化站点：pixiv | ao3 | ao3_mirror | fanfiction | other
     * @param workId 作品 ID（pixiv 独立作品为 workid_ 前缀 id）
     * @param chapterId 当前章标识
     * @param chapterUrl 当前章 URL（已去掉 # 锚点）
     * @param navigateUrl 进目录的 URL（已去掉 # 锚点）
     * @param chapters 章节列表
     * @param rawJson 原始 JSON
     */
    data class Supported @JvmOverloads constructor(
        val type: String,
        val workId: String,
        val chapterId: String,
        val chapterUrl: String,
        val navigateUrl: String,
        val canClip: Boolean = false,
        val chapters: List<ChapterRef> = emptyList(),
        val rawJson: String = ""
    ) : ReadingModeResult() {
        /**
         * The comparison is exact and case-sensitive, so "Pixiv" is not treated as pixiv.
         */
        val isPixiv: Boolean get() = type == SITE_PIXIV
    }

    companion object {
        private const val TAG = "ReadingModeResult"

        const val SITE_PIXIV = "pixiv"
        const val SITE_AO3 = "ao3"                 // archiveofourown.org 官址
        const val SITE_AO3_MIRROR = "ao3_mirror"   // AO3 镜像域名
        const val SITE_FANFICTION = "fanfiction"
        const val SITE_OTHER = "other"

        // ============ URL 启发式 ============
        private const val HOST_AO3 = "archiveofourown.org"
        private const val HOST_PIXIV = "pixiv.net"
        private const val HOST_FANFICTION = "fanfiction.net"
        private const val PIXIV_STANDALONE_PREFIX = "workid_"

        @JvmStatic
        fun fromJson(json: String?): ReadingModeResult {
            if (json.isNullOrBlank()) return NotSupported
            return try {
                val o = JSONObject(json)
                // A payload without canEnter counts as false and is rejected.
                if (!o.optBoolean("canEnter", false)) return NotSupported
                val type = o.optString("type")
                val workId = o.optString("workId")
                // 剥 # anchor，避免片段进入 url 字段。
                val chapterUrl = o.optString("chapterUrl").substringBefore('#')
                val navigateUrl = o.optString("navigateUrl").substringBefore('#')
                // optString gives "" for absent keys, so chapterId and chapterUrl may be empty,
                // but a blank workId or navigateUrl turns the whole result into NotSupported.
                Supported(
                    type = type,
                    workId = workId,
                    chapterId = o.optString("chapterId"),
                    chapterUrl = chapterUrl,
                    navigateUrl = navigateUrl,
                    canClip = o.optBoolean("canClip", false),
                    chapters = ChapterRef.listFromJson(o.optJSONArray("chapters")) ?: emptyList(),
                    rawJson = json
                ).takeIf { it.workId.isNotBlank() && it.navigateUrl.isNotBlank() } ?: NotSupported
            } catch (e: Exception) {
                // Only the first 200 characters of the raw input are logged.
                Logger.d(TAG, "fromJson parse err=${e.message} raw=${json.take(200)}")
                NotSupported
            }
        }

        /** host（含可能的端口）→ 归一化站点类型。按子串匹配；空 host 归 ao3。 */
        @JvmStatic
        fun siteTypeOfHost(host: String?): String {
            if (host.isNullOrBlank()) return SITE_AO3
            return when {
                host.contains(HOST_PIXIV) -> SITE_PIXIV
                host.contains(HOST_FANFICTION) -> SITE_FANFICTION
                host.contains(HOST_AO3) -> SITE_AO3
                else -> SITE_AO3_MIRROR  // 其余 host 兜底归 ao3_mirror
            }
        }

        /** 拼作品首页 URL。ao3 及未知类型走 /works/<id>。 */
        @JvmStatic
        fun workUrlOf(host: String?, workId: String, siteType: String?): String? {
            // The host becomes the URL prefix as given, with only its trailing '/' characters
            // removed, so "h/" and "h" give the same result.
            val h = host?.takeIf { it.isNotBlank() } ?: return null
            val base = h.trimEnd('/')
            if (workId.isBlank()) return null
            return when (siteType) {
                SITE_PIXIV -> {
                    val pure = workId.removePrefix(PIXIV_STANDALONE_PREFIX)
                    // For example, "workid_123" gives "h/novel/show.php?id=123", while "456",
                    // which has no prefix, gives "h/novel/series/456".
                    if (pure != workId) "$base/novel/show.php?id=$pure" else "$base/novel/series/$workId"
                }
                SITE_FANFICTION -> "$base/s/$workId"
                SITE_AO3, SITE_AO3_MIRROR -> "$base/works/$workId"      // /works/<id> 默认首页，不带 view_full_work
                // Only SITE_OTHER yields no URL. A null siteType or an unknown one falls through
                // to the /works/ form.
                SITE_OTHER -> null
                else -> "$base/works/$workId"
            }
        }

        /** 进目录 URL。pixiv / fanfiction 直接用作品首页；其他站点在作品首页后追加 /navigate。 */
        @JvmStatic
        fun navigateUrlOf(host: String?, workId: String, siteType: String?): String? {
            // For example, host "h", id "7" and ao3 give "h/works/7/navigate", while fanfiction
            // gives "h/s/7" with no suffix.
            val workUrl = workUrlOf(host, workId, siteType) ?: return null
            return when (siteType) {
                SITE_PIXIV, SITE_FANFICTION -> workUrl
                else -> "$workUrl/navigate"
            }
        }
    }
}
