/*
 * Copies only the source and target font ids out of a ReaderDisplayState and leaves its other
 * fields behind.
 */
package com.evvabex.activity.activity.reader

data class ThemeDisplayOverride(
    val sourceFontId: String,
    val targetFontId: String,
) {
    companion object {
        fun fromState(state: ReaderDisplayState): ThemeDisplayOverride {
            return ThemeDisplayOverride(
                state.sourceFontId,
                state.targetFontId
            )
        }
    }
}
