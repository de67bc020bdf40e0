/*
 * Applies the reader's own day or night look, whatever the system setting. ReaderTheme picks
 * DayColors or NightColors and a matching Material color scheme, then nests four layers. First
 * come a Context and Configuration forced to the reader's night mode, then the palette in
 * LocalReaderColors, then MaterialTheme, then ripple-free indication. ReaderResourceOverride
 * repeats only the first layer, using the palette already provided, for subtrees that need that
 * configuration applied again.
 */
package com.evvabex.activity.activity.reader.compose

import android.content.res.Configuration
import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

// Kotlin form of ReaderThemeKt.java (kept out of the build: its body calls obfuscated Composer members).

/** Reading this local outside ReaderTheme throws at once instead of silently giving a default palette. */
@JvmField
val LocalReaderColors: ProvidableCompositionLocal<ReaderColors> =
    compositionLocalOf { throw IllegalStateException("ReaderColors not provided") }

/**
 * The arguments are positional, so both sets must follow the ReaderColors constructor order
 * exactly; only the final Boolean differs in kind, false here and true for NightColors.
 */
private val DayColors = ReaderColors(
    Color(4294440172L), Color(4294638330L), Color(4294967295L), Color(2130706432), Color(4294967295L),
    Color(4294967295L), Color(4294638330L), Color(4294967295L), Color(4279179796L), Color(4282402628L),
    Color(4285954680L), Color(4292927712L), Color(4278238552L), Color(4294967295L), Color(427325568), false,
)
private val NightColors = ReaderColors(
    Color(4279308561L), Color(4280229663L), Color(4280953387L), Color(3003121664L), Color(4280163871L),
    Color(4280756009L), Color(4280756009L), Color(4280690214L), Color(4294967295L), Color(4290822848L),
    Color(4285954680L), Color(4281808952L), Color(4278238552L), Color(4281545523L), Color(4280427042L), true,
)

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
/** Wraps content in the reader's night-mode context and configuration, then its palette, then a Material theme. */
@Composable
fun ReaderTheme(readerNight: Boolean, content: @Composable () -> Unit) {
    // Only accent, pageBg, sheetBg and textPrimary reach the Material scheme; every other slot
    // keeps Material's defaults.
    val colors = if (readerNight) NightColors else DayColors
    val scheme = if (readerNight) {
        darkColorScheme(primary = colors.accent, background = colors.pageBg, surface = colors.sheetBg, onSurface = colors.textPrimary)
    } else {
        lightColorScheme(primary = colors.accent, background = colors.pageBg, surface = colors.sheetBg, onSurface = colors.textPrimary)
    }
    // The resources layer is outermost, so everything below, MaterialTheme included, resolves
    // resources in the reader's night mode.
    ProvideReaderResources(readerNight) {
        CompositionLocalProvider(LocalReaderColors provides colors) {
            MaterialTheme(colorScheme = scheme) {
                // Provided inside MaterialTheme so it overrides the indication MaterialTheme sets.
                // A null LocalRippleConfiguration turns off Material 3 ripples, and foundation
                // clickables get NoRippleIndication.INSTANCE.
                CompositionLocalProvider(LocalIndication provides NoRippleIndication.INSTANCE, LocalRippleConfiguration provides null, content = content)
            }
        }
    }
}

/** Reapplies the reader's night-mode configuration for content below the reader tree. */
@Composable
fun ReaderResourceOverride(content: @Composable () -> Unit) {
    // isNight comes from the nearest LocalReaderColors, so calling this outside ReaderTheme
    // throws.
    ProvideReaderResources(ReaderColorPalette.current.isNight, content)
}

/** Provides a Context and Configuration whose night-mode bits match the reader, whatever the system setting is. */
@Composable
private fun ProvideReaderResources(isNight: Boolean, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // A copy is made so the original context's configuration is left as it is; keyed on isNight
    // and context, it is rebuilt only when either changes.
    val configuration = remember(isNight, context) {
        Configuration(context.resources.configuration).also {
            // -49 is ~48, which clears Configuration's night-mode bits; 32 is UI_MODE_NIGHT_YES
            // and 16 is UI_MODE_NIGHT_NO. For example, uiMode 33 with isNight false becomes (33
            // and -49) or 16 = 17.
            it.uiMode = (it.uiMode and -49) or (if (isNight) 32 else 16)
        }
    }
    // The configuration context resolves night-qualified resources by the forced mode; because it
    // is remembered on configuration, it is recreated only when that copy changes.
    val themedContext = remember(configuration) { context.createConfigurationContext(configuration) }
    CompositionLocalProvider(LocalConfiguration provides configuration, LocalContext provides themedContext, content = content)
}
