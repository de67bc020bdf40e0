/*
 * Holds one chapter's optional id, position, English and translated titles.
 */
package com.evvabex.activity.activity.reader

data class ChapterIndex(
    val id: String?,
    val index: Int,
    val englishTitle: String,
    val translatedTitle: String?
)
