/*
 * Wraps the save result with an error code defaulting to zero and an optional message.
 */
package com.evvabex.activity.model

data class AIGlossarySaveResponse(
    val error_code: Int = 0,
    val message: String? = null,
    val data: AIGlossarySaveData? = null,
)
