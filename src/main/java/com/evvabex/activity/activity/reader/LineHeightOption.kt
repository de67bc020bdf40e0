/*
 * A selectable line height option with label, float value and default flag.
 */
package com.evvabex.activity.activity.reader

data class LineHeightOption(
    val id: String,
    val display: String,
    val value: Float,
    val default: Boolean = false
)
