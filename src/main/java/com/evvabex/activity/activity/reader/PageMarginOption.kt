/*
 * A selectable page margin option with label, float value and default flag.
 */
package com.evvabex.activity.activity.reader

data class PageMarginOption(
    val id: String,
    val display: String,
    val value: Float,
    val default: Boolean = false
)
