package com.evvabex.activity.model

/**
 * 翻译词典词汇项
 */
data class TranslationDictWord(
    val source: String? = null, // 词汇
    val target: String? = null  // 翻译
)
