/*
 * Holds a chat message's type and body as required, mutable strings.
 */
package com.evvabex.activity.model

data class AiChatMessage(
        var type: String,
        var body: String)
