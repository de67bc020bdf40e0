package com.evvabex.activity.model

// 翻译结果项
data class TranslationSelectionItem(
    val source: String? = null,
    val target: String? = null,
    val trans_type: String? = null,
    val dict_words: List<TranslationDictWord>? = null
)
