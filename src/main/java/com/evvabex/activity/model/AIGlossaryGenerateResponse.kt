/*
 * Wraps the generated dictionary data with an error code that defaults to zero and an optional
 * message.
 */
package com.evvabex.activity.model

data class AIGlossaryGenerateResponse(
    val error_code: Int = 0,
    val message: String? = null,
    val data: AIGlossaryGenerateData? = null,
)
