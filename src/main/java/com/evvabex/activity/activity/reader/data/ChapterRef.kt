/*
 * Describes one chapter link read from JSON and derives a chapter ID and a full URL from its
 * stored fields. listFromJson builds the list, and resolveChapterId prefers the explicit ID,
 * falling back to parsing the path.
 */
package com.evvabex.activity.activity.reader.data

import org.json.JSONArray

data class ChapterRef(
    val label: String,
    val chapterId: String,
    val chapterPath: String,
    val domain: String,
    val type: String
) {
    fun resolveChapterId(): String? =
        chapterId.takeIf { it.isNotBlank() } ?: chapterIdFromPath()

    /**
     * Tries the /works/N/chapters/M pattern first, then /s/N/M, and returns the last number:
     * "/s/12/3" yields "3", while a path matching neither gives null.
     */
    fun chapterIdFromPath(): String? =
        CHAPTER_ID_REGEX.find(chapterPath)?.groupValues?.getOrNull(1)
            ?: FANFICTION_CHAPTER_REGEX.find(chapterPath)?.groupValues?.getOrNull(1)

    /**
     * Strips trailing slashes from the domain and adds one slash before the path only if it lacks
     * one, so domain "d/" and path "s/1/2" give "d/s/1/2".
     */
    fun toChapterUrl(): String =
        domain.trimEnd('/') + (if (chapterPath.startsWith('/')) chapterPath else "/" + chapterPath)

    companion object {
        private val CHAPTER_ID_REGEX = Regex("""/works/\d+/chapters/(\d+)""")
        private val FANFICTION_CHAPTER_REGEX = Regex("""/s/\d+/(\d+)""")

        @JvmStatic
        fun listFromJson(array: JSONArray?): List<ChapterRef>? {
            if (array == null) return null
            // An element that is not an object makes the whole result null instead of a partial
            // list, and missing keys become empty strings through optString.
            return runCatching {
                buildList {
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        add(
                            ChapterRef(
                                label = obj.optString("label"),
                                chapterId = obj.optString("chapterId"),
                                chapterPath = obj.optString("chapterPath"),
                                domain = obj.optString("domain"),
                                type = obj.optString("type")
                            )
                        )
                    }
                }
            }.getOrNull()
        }
    }
}
