/*
 * Pairs a style name with a second, non-null name_zh string.
 */
package com.evvabex.activity.model

data class AiStyle(
    var name: String,
    var name_zh: String
)
