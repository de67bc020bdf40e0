/*
 * Groups a chapter's ID, optional title, summary and notes with its rich text blocks, which
 * default to an empty list.
 */
package com.evvabex.activity.activity.reader.data

data class ChapterContent(
    val chapterId: String,
    val chapterTitle: String?,
    val chapterSummaryPre: String?,
    val chapterNotesPre: String?,
    val chapterNoteEnd: String?,
    val contents: List<RichTextBlock> = emptyList()
)
