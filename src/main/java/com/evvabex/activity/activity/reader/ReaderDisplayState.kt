/*
 * Holds the reader's chosen display settings as string ids plus two on/off text-layout flags.
 */
package com.evvabex.activity.activity.reader

data class ReaderDisplayState(
    val themeId: String,
    val fontScaleId: String,
    val sourceFontId: String,
    val targetFontId: String,
    val lineHeightId: String,
    val pageMarginId: String,
    val firstLineIndent: Boolean,
    val bothEndsAlignment: Boolean
) {
    companion object
}
