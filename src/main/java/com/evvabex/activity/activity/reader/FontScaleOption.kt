/*
 * A selectable font scale option with label, float value and default flag.
 */
package com.evvabex.activity.activity.reader

data class FontScaleOption(
    val id: String,
    val display: String,
    val value: Float,
    val default: Boolean = false
)
