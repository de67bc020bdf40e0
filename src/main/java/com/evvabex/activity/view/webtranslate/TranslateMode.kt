/*
 * Maps each display mode to a saved number and a script letter. fromValue falls back to BILINGUAL
 * for unknown numbers. fromIndex wraps by the entry count, so 4 gives ORIGINAL; -1 stays -1 and
 * falls back.
 */
package com.evvabex.activity.view.webtranslate

/**
 * How a translated page shows: value is the index saved in "web_translation_type", command the
 * argument of the page script's switchTransMode ("b", "s", "t", as WebTranslateLayout sends).
 */
enum class TranslateMode(val value: Int, private val command: String) {
    BILINGUAL(0, "b"),
    ORIGINAL(1, "s"),
    TRANSLATED(2, "t");

    val index: Int
        get() = value

    fun key(): Int = value

    /**
     * The Int property value and this String function share a name: value reads the number, while
     * value() returns the letter.
     */
    fun value(): String = command

    companion object {
        fun fromValue(value: Int): TranslateMode = entries.firstOrNull { it.value == value } ?: BILINGUAL

        fun fromIndex(index: Int): TranslateMode = fromValue(index % entries.size)

        fun fromCycleValue(value: Int): TranslateMode = fromIndex(value)
    }
}
