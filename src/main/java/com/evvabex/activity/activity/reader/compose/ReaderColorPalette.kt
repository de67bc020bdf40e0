/*
 * Gives reader composables one place to read the active ReaderColors and to pick a color for day
 * or night. Both members read LocalReaderColors, so they only work under ReaderTheme or another
 * provider of it.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Kotlin form of ReaderColorPalette.java (kept out of the build): Kotlin callers read `current` as a
// composable property and call color(day, night), which a hand-lowered Java class cannot offer.
object ReaderColorPalette {
    /** The nearest LocalReaderColors provider decides which palette applies. */
    val current: ReaderColors
        @Composable get() = LocalReaderColors.current

    /** nightColor when the current reader colors are in night mode, dayColor otherwise. */
    @Composable
    fun color(dayColor: Color, nightColor: Color): Color = if (current.isNight) nightColor else dayColor
}
