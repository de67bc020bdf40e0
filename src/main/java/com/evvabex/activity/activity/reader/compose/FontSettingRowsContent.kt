package com.evvabex.activity.activity.reader.compose

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.ReaderDisplayConfig
import com.evvabex.activity.activity.reader.ReaderDisplayState

// Source font, target font and "restore theme font" rows of the display settings sheet.
private class FontSettingRowsContent(
    private val config: ReaderDisplayConfig,
    private val state: ReaderDisplayState,
    private val onAction: (DisplayAction) -> Unit,
    private val fontCustomized: Boolean,
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Bits value 2 means no parameter changed, so the whole group can be skipped when the
        // composer allows it.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-464973375, changed, -1, "com.evvabex.activity.activity.reader.compose.ReaderDisplaySettingsSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ReaderDisplaySettingsSheet.kt:116)")
        }

        SettingPopupRow(
            label = stringResource(R.string.reader_display_source_font),
            valueText = config.font(state.sourceFontId)?.display.orEmpty(),
            options = remember(config) {
                config.sourceFonts().map { DisplayOption(it.id, it.display) }
            },
            selectedId = state.sourceFontId,
            onSelect = { onAction(DisplayAction.SetSourceFont(it)) },
        )
        SettingDivider()
        SettingPopupRow(
            label = stringResource(R.string.reader_display_target_font),
            valueText = config.font(state.targetFontId)?.display.orEmpty(),
            options = remember(config) {
                config.targetFonts().map { DisplayOption(it.id, it.display) }
            },
            selectedId = state.targetFontId,
            onSelect = { onAction(DisplayAction.SetTargetFont(it)) },
        )
        SettingDivider()
        // Enabled only while fontCustomized is true; clicking sends RestoreThemeDefaults rather
        // than a font-specific action.
        RestoreThemeFontRow(
            enabled = fontCustomized,
            onClick = {
                onAction(DisplayAction.RestoreThemeDefaults)
            },
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
