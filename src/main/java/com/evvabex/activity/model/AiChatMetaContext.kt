/*
 * Pairs a nullable type string with a nullable body string.
 */
package com.evvabex.activity.model

data class AiChatMetaContext(
    var type: String?,
    var body: String?,
)
