/*
 * Mutable holder for a text translation result whose target text may be null.
 */
package com.evvabex.activity.model

data class TextTranslationResult(
    var confidence: Double,
    var isdict: Int,
    var lang: Lang,
    var rc: Int,
    var target: String?,
    var trans_type: String
)
