/*
 * Shortens names for display. A null name stays null, and a trimmed name of six characters or
 * fewer comes back whole.
 */
package com.evvabex.activity.utils

/** Short display forms of names (the glossary button of the text page). */
object TextHelper {
    private const val MAX_NAME_LENGTH = 6

    /** The name trimmed and cut to its first six characters; the button adds "..." itself. */
    @JvmStatic
    fun formatName(name: String?): String? = name?.trim()?.take(MAX_NAME_LENGTH)
}
