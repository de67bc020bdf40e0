/*
 * Resolves reader display options from lists of fonts, font scales, line heights, page margins and
 * themes. Lookups by id return null on a miss. The default getters pick the entry flagged as
 * default and otherwise the first entry, so they throw on an empty list. Font ids are checked
 * against the Android side (source or target) and replaced through a fallback chain when unusable.
 */
package com.evvabex.activity.activity.reader

data class ReaderDisplayConfig(
    val fontScales: List<FontScaleOption>,
    val fonts: List<FontOption>,
    val lineHeights: List<LineHeightOption>,
    val pageMargins: List<PageMarginOption>,
    val themes: List<ThemePreset>
) {
    fun defaultTheme(isNight: Boolean): ThemePreset {
        // Night mode picks the first theme flagged nightDefault, and day mode the first flagged
        // lightDefault; without one, the theme with id "default" is used, then the first theme.
        return themes.firstOrNull { if (isNight) it.nightDefault else it.lightDefault }
            ?: theme("default")
            ?: themes.first()
    }

    fun defaultFontScale(): FontScaleOption {
        return fontScales.firstOrNull { it.default } ?: fontScales.first()
    }

    fun defaultFontScaleId(): String {
        return defaultFontScale().id
    }

    fun defaultLineHeight(): LineHeightOption {
        return lineHeights.firstOrNull { it.default } ?: lineHeights.first()
    }

    fun defaultLineHeightId(): String {
        return defaultLineHeight().id
    }

    fun defaultPageMargin(): PageMarginOption {
        return pageMargins.firstOrNull { it.default } ?: pageMargins.first()
    }

    fun defaultPageMarginId(): String {
        return defaultPageMargin().id
    }

    fun theme(themeId: String): ThemePreset? {
        return themes.firstOrNull { it.id == themeId }
    }

    fun font(fontId: String): FontOption? {
        return fonts.firstOrNull { it.id == fontId }
    }

    fun fontScale(fontScaleId: String): FontScaleOption? {
        return fontScales.firstOrNull { it.id == fontScaleId }
    }

    fun isNightTheme(themeId: String): Boolean {
        // An unknown theme id counts as not night.
        return theme(themeId)?.isNightColorScheme() == true
    }

    fun lineHeight(lineHeightId: String): LineHeightOption? {
        return lineHeights.firstOrNull { it.id == lineHeightId }
    }

    fun pageMargin(pageMarginId: String): PageMarginOption? {
        return pageMargins.firstOrNull { it.id == pageMarginId }
    }

    fun sanitizeFontIdForAndroid(fontId: String, isSourceFont: Boolean): String {
        val selectedFont = font(fontId)
        // The font is kept only when it exists and is marked both for Android and for the
        // requested side.
        if (selectedFont != null && isAvailableForAndroidSide(selectedFont, isSourceFont)) {
            return selectedFont.id
        }
        // Fall back to the "system" font, then the first side font, then any font, then the given id
        val availableFonts = if (isSourceFont) sourceFonts() else targetFonts()
        return availableFonts.firstOrNull { it.id == "system" }?.id
            ?: availableFonts.firstOrNull()?.id
            ?: fonts.firstOrNull()?.id
            ?: fontId
    }

    fun sourceFonts(): List<FontOption> {
        // A font marked for both source and target appears in both lists.
        return fonts.filter { it.isForAndroid() && it.isForSource() }
    }

    fun targetFonts(): List<FontOption> {
        return fonts.filter { it.isForAndroid() && it.isForTarget() }
    }

    private fun isAvailableForAndroidSide(font: FontOption, isSourceFont: Boolean): Boolean {
        return font.isForAndroid() && if (isSourceFont) font.isForSource() else font.isForTarget()
    }
}
