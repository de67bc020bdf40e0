/*
 * Feedback request for a page: evaluation, page_id and url are required, while the remaining
 * fields default to null.
 */
package com.evvabex.activity.model

data class TranslationFeedbackRequest(
    val evaluation: List<Int>,
    val page_id: Long,
    val additional: String? = null,
    val url: String,
    val selections: List<TranslationSelectionItem>? = null,
    val pre_sentence: List<String>? = null,
    val after_sentence: List<String>? = null,
    val style: String? = null,
    val model: String? = null
)
