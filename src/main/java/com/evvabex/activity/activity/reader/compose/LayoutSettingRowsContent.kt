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

// Line height, page margin, first-line indent and both-ends alignment rows of the display settings sheet.
private class LayoutSettingRowsContent(
    private val config: ReaderDisplayConfig,
    private val state: ReaderDisplayState,
    private val onAction: (DisplayAction) -> Unit,
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Bits value 2 means no parameter changed, so the rows are skipped when the composer
        // allows it.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1300486008, changed, -1, "com.evvabex.activity.activity.reader.compose.ReaderDisplaySettingsSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ReaderDisplaySettingsSheet.kt:157)")
        }

        SettingPopupRow(
            label = stringResource(R.string.reader_display_line_height),
            valueText = config.lineHeight(state.lineHeightId)?.display.orEmpty(),
            options = remember(config) {
                config.lineHeights.map { DisplayOption(it.id, it.display) }
            },
            selectedId = state.lineHeightId,
            onSelect = { onAction(DisplayAction.SetLineHeight(it)) },
        )
        SettingDivider()
        SettingPopupRow(
            label = stringResource(R.string.reader_display_page_margin),
            valueText = config.pageMargin(state.pageMarginId)?.display.orEmpty(),
            options = remember(config) {
                config.pageMargins.map { DisplayOption(it.id, it.display) }
            },
            selectedId = state.pageMarginId,
            onSelect = { onAction(DisplayAction.SetPageMargin(it)) },
        )
        SettingDivider()
        // The switch shows state.firstLineIndent and only reports the new value through onAction;
        // the state changes elsewhere.
        SettingSwitchRow(
            label = stringResource(R.string.reader_display_first_line_indent),
            checked = state.firstLineIndent,
            onCheckedChange = { onAction(DisplayAction.SetFirstLineIndent(it)) },
        )
        SettingDivider()
        // The switch shows state.bothEndsAlignment and reports toggles through onAction instead of
        // changing state itself.
        SettingSwitchRow(
            label = stringResource(R.string.reader_display_both_ends_alignment),
            checked = state.bothEndsAlignment,
            onCheckedChange = { onAction(DisplayAction.SetBothEndsAlignment(it)) },
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
