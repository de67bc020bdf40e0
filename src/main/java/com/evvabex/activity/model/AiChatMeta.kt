/*
 * Holds an integer status together with an optional, nullable context.
 */
package com.evvabex.activity.model

data class AiChatMeta(
    var context: AiChatMetaContext?,
    var status: Int,
)
