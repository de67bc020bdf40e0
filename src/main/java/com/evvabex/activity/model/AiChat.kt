/*
 * Describes one chat entry whose type, message and meta may be null, while created_at and status
 * are required.
 */
package com.evvabex.activity.model

data class AiChat(
        var type: String?,
        var created_at: Long,
        var message: AiChatMessage?,
        var meta: AiChatMeta?,
        var status: Int)
