/*
 * Draws the slider track by passing the current SliderState and two colors from ReaderColors to
 * FontScaleTrack. It first asks the Composer whether the state changed, so an unchanged
 * recomposition can be skipped. The colors are fixed when the object is built.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.Unit

// Track content of the font scale slider, drawn with the reader's accent and divider colors.
private class FontScaleTrackContent(
    private val colors: ReaderColors,
) : kotlin.jvm.functions.Function3<SliderState, Composer, Int, Unit> {

    override fun invoke(sliderState: SliderState, composer: Composer, changed: Int) {
        var changed = changed
        // If the caller has not reported whether sliderState changed, the composer compares it, by
        // equality or by instance depending on bit 8, and records 4 for changed or 2 for
        // unchanged.
        if ((changed and 6) == 0) {
            changed = changed or (if (if ((changed and 8) == 0) composer.changed(sliderState) else composer.changedInstance(sliderState)) 4 else 2)
        }
        // Skips only when the state is known unchanged and the composer allows skipping; the track
        // drawn last time stays as it is.
        if ((changed and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace events surround only the FontScaleTrack call and are recorded only while a trace
        // is running.
        if (isTraceInProgress()) {
            traceEventStart(-2106072667, changed, -1, "com.evvabex.activity.activity.reader.compose.FontScaleSection.<anonymous>.<anonymous>.<anonymous> (ReaderDisplaySettingsSheet.kt:456)")
        }

        FontScaleTrack(
            state = sliderState,
            fillColor = colors.accent,
            railColor = colors.divider,
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
