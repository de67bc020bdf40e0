/*
 * Describes a selectable reader theme: its fonts, whether it is the light or night default, and
 * its color scheme.
 */
package com.evvabex.activity.activity.reader

data class ThemePreset(
    val id: String,
    val displayName: String,
    val displayIcon: String,
    val sourceFontId: String,
    val targetFontId: String,
    val lightDefault: Boolean = false,
    val nightDefault: Boolean = false,
    val colorScheme: String = COLOR_SCHEME_LIGHT,
) {
    /**
     * Matching ignores case, so "Dark" counts as night; any other value, including the light
     * default, does not.
     */
    fun isNightColorScheme(): Boolean = colorScheme.equals(COLOR_SCHEME_DARK, ignoreCase = true)

    companion object {
        const val COLOR_SCHEME_LIGHT = "light"
        const val COLOR_SCHEME_DARK = "dark"
    }
}
