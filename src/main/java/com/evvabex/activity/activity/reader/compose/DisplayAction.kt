/*
 * Defines a closed set of display-change actions: six carry a caller-chosen string id, two carry a
 * boolean flag, and one carries no data.
 */
package com.evvabex.activity.activity.reader.compose

/**
 * Because the class is sealed, a when expression over these actions can cover every case without
 * an else branch.
 */
sealed class DisplayAction {
    data class SelectTheme(val id: String) : DisplayAction()
    data class SetFontScale(val id: String) : DisplayAction()
    data class SetPageMargin(val id: String) : DisplayAction()
    data class SetLineHeight(val id: String) : DisplayAction()
    data class SetSourceFont(val id: String) : DisplayAction()
    data class SetTargetFont(val id: String) : DisplayAction()
    data class SetFirstLineIndent(val value: Boolean) : DisplayAction()
    data class SetBothEndsAlignment(val value: Boolean) : DisplayAction()
    /**
     * As a data object it has no fields, so its toString is just its name.
     */
    data object RestoreThemeDefaults : DisplayAction()
}
