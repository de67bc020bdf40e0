package com.evvabex.activity.model

// 翻译反馈响应
data class TranslationFeedbackResponse(
    val error_code: Int = 0,
    val message: String? = null
)
