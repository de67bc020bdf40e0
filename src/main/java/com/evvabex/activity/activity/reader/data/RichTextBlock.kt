package com.evvabex.activity.activity.reader.data

/**
 * 一段内容：类型与文本。
 */
data class RichTextBlock(
    val type: String,
    val text: String
)
