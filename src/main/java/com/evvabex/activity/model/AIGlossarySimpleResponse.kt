/*
 * Reports only an error code and a message, for replies that carry no data.
 */
package com.evvabex.activity.model

data class AIGlossarySimpleResponse(
    val error_code: Int = 0,
    val message: String? = null,
)
