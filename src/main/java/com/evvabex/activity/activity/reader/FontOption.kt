package com.evvabex.activity.activity.reader

import java.util.Locale

/**
 * display_locales: optional locale-specific name (key = locale, e.g. "zh_tw", "en", "ja").
 * support / support_platform: which sides and platforms the font applies to.
 * bundle_font_files: optional list of font file paths.
 */
data class FontOption(
    val id: String,
    val display: String,
    val fontFamily: String,
    val displayLocales: Map<String, String> = emptyMap(),
    val support: Set<String> = SUPPORT_ALL,
    val supportPlatform: Set<String> = SUPPORT_PLATFORM_ALL,
    val bundleFontFiles: List<String>? = null,
    /** Local files for this font. */
    val fonts: List<LocalFontInfo>? = null
) {
    companion object {
        const val SUPPORT_TARGET = "target"
        const val SUPPORT_SOURCE = "source"
        const val SUPPORT_PLATFORM_ANDROID = "android"
        const val SUPPORT_PLATFORM_IOS = "ios"
        /** Id of the "system default" option. */
        const val SYSTEM_DEFAULT_ID = "system"
        /**
         * Default support: the font applies to both source and target text.
         */
        val SUPPORT_ALL = setOf(SUPPORT_SOURCE, SUPPORT_TARGET)
        val SUPPORT_PLATFORM_ALL = setOf(SUPPORT_PLATFORM_ANDROID, SUPPORT_PLATFORM_IOS)
    }

    /**
     * Maps a locale to a displayLocales key. Traditional Chinese regions (TW, HK, MO) share
     * "zh_tw"; other zh regions get no key.
     */
    private fun localeKey(locale: Locale): String {
        val lang = locale.language?.lowercase(Locale.ROOT) ?: ""
        val country = locale.country?.uppercase(Locale.ROOT) ?: ""
        // The empty key means "no localized name"; callers then fall back to display.
        return when {
            lang == "zh" && (country == "TW" || country == "HK" || country == "MO") -> "zh_tw"
            lang == "ja" -> "ja"
            lang == "ko" -> "ko"
            lang == "en" -> "en"
            else -> ""
        }
    }

    /**
     * Falls back to display when the locale maps to no key, or its entry is missing or blank.
     */
    fun displayFor(locale: Locale): String {
        val key = localeKey(locale)
        val value = displayLocales[key]
        return if (!value.isNullOrBlank()) value else display
    }

    fun isForAndroid(): Boolean = supportPlatform.contains(SUPPORT_PLATFORM_ANDROID)
    fun isForSource(): Boolean = support.contains(SUPPORT_SOURCE)
    fun isForTarget(): Boolean = support.contains(SUPPORT_TARGET)
}
