/*
 * Feedback data for a page; page_id defaults to 0 and every other field to null.
 */
package com.evvabex.activity.model

data class TranslationFeedbackPayload(
    val page_id: Long = 0,
    val selections: List<TranslationSelectionItem>? = null,
    val pre_sentence: List<String>? = null,
    val after_sentence: List<String>? = null,
    val model: String? = null
)
